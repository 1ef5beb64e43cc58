package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

/**
 * Nothing in this class assigns its fields. Until other code sets them they hold Java defaults (0,
 * false and null), and eAutomaticFailbackType is null rather than UNKNOWN.
 */
public class SystemOptions {
    protected AutomaticFailbackType eAutomaticFailbackType;
    protected int wAutomaticFailbackTimeHours;
    protected int wAutomaticFailbackTimeMinutes;
    protected byte cAudioOutputLevelGainStep;
    protected int wFailoverActivationDelay;          // Delay before failover is activated when the server cannot be reached.
    /**
     * Ports are held as int, so any value from 0 to 65535 stays positive.
     */
    protected int wIpPortForData;
    protected int wIpPortForAudio;
    protected int wIpPortForFailoverData;
    protected int wIpPortForMasterVcomTrunkingServerData;
    protected int wIpPortForSecondaryServerData;   // Secondary Server Data Port.
    protected int wIpPortForSecondaryServerAudio;  // Secondary Server Audio Port.
    protected int   wIpPortForRtpAudioBase;   // Specifies base RTP port for audio RTP streams.
    protected int wIpPortForSip;
    /**
     * Colors and addresses are held as long, wide enough for any unsigned 32-bit value without
     * turning negative.
     */
    protected long dwVoiceActivityIndicationTextColor;
    protected long dwVoiceActivityIndicationBackgroundColor;
    protected int wAudioMixSampleRateInHz;
    protected String szSipDomainName;
    protected int wIpPortForDelecOratisData;     // IP port for data to Delec-Oratis Transmitter hosts.
    protected int                wIpPortForTelexTrunkMasterMain;     // IP port for Telex-Trunk master messages.
    protected int                wIpPortForTelexTrunkMasterBackup;   // IP port for Telex-Trunk backup master messages.

    protected int                wIpPortForVcomVideoRouterRtsp;
    protected int                wIpPortForVcomVideoRouterRtspAndRtpOverHttp;

    protected long            dwIpAddress;
    protected long          dwIpAddressForSecondaryServer;                       //  IP Address of Secondary Server.
    protected long            dwIpAddressOfNatForPrimaryServer;                    //  IP Address of NAT for Primary Server.
    protected long            dwIpAddressOfNatForSecondaryServer;                  //  IP Address of NAT for Secondary Server.
    protected long          dwIpAddressOfInterfaceForTelexTrunkMaster;           //  IP Address of local interface to bind to for Telex-Trunk Master.
    protected long          dwIpAddressForTelexTrunkMasterMain;                  //  IP Address of Telex-Trunk master.
    protected long            dwIpAddressOfInterfaceForDelecOratis;                //  IP Address of local interface to bind to for Delec-Oratis Transmitters.
    protected long          dwIpAddressForDelecOratis;                           //  IP Address of Delec-Oratis Transmitter hosts.
    protected long            dwIpAddressForMasterVcomTrunkingServer;              //  IP Address for Master VCOM Trunking Server.

    protected long            dwIpAddressForVcomVideoRouter;                       // IP Address of vCOM video Router server

    protected long          dwIpAddressForTelexTrunkMasterBackup;                // IP Address of Telex-Trunk backup master.
    protected int               wIpPortForGeoMappingServer;
    protected long          dwIpAddressForGeoMappingServer;
    protected String          szGeoMappingMissionName;                              // Mission name used by the GEO mapping server.
    /**
     * These flags are package-private and have no getter; only code in this package can read them.
     */
    boolean bIgnoreExternalNameLong;

    boolean bSipDomainAuthenticationState;

    boolean   bLatchDisableAllTalkSelectorAssignments;
    boolean bAllowSelectorAssignmentForSelf;

    public int getwIpPortForAudio() {
        return wIpPortForAudio;
    }
    public int getwAudioMixSampleRateInHz() {
        return wAudioMixSampleRateInHz;
    }
    public long getDwVoiceActivityIndicationTextColor() {
        return dwVoiceActivityIndicationTextColor;
    }
    public long getDwVoiceActivityIndicationBackgroundColor() {
        return dwVoiceActivityIndicationBackgroundColor;
    }
    public int getwIpPortForData() {
        return wIpPortForData;
    }
    public long getDwIpAddress() {
        return dwIpAddress;
    }

    public int getwIpPortForSecondaryServerData() {
        return wIpPortForSecondaryServerData;
    }
    public long getDwIpAddressForSecondaryServer() {
        return dwIpAddressForSecondaryServer;
    }

    public byte getcAudioOutputLevelGainStep() { return cAudioOutputLevelGainStep; }
    public int getwIpPortForSecondaryServerAudio() {
        return wIpPortForSecondaryServerAudio;
    }
    public int getwIpPortForSip() { return wIpPortForSip; }
    public String getSzSipDomainName() { return szSipDomainName; }
 public int getwIpPortForRtpAudioBase() {
        return wIpPortForRtpAudioBase;
    }

    public int getwIpPortForFailoverData() {
        return wIpPortForFailoverData;
    }
    public long getDwIpAddressOfNatForPrimaryServer() { return dwIpAddressOfNatForPrimaryServer; }
    public long getDwIpAddressOfNatForSecondaryServer() { return dwIpAddressOfNatForSecondaryServer; }
    public long getDwIpAddressOfInterfaceForTelexTrunkMaster() { return dwIpAddressOfInterfaceForTelexTrunkMaster; }
    public long getDwIpAddressForTelexTrunkMasterMain() { return dwIpAddressForTelexTrunkMasterMain; }
    public int getwIpPortForTelexTrunkMasterMain() { return wIpPortForTelexTrunkMasterMain; }

    public long getDwIpAddressOfInterfaceForDelecOratis() { return dwIpAddressOfInterfaceForDelecOratis; }
    public long getDwIpAddressForDelecOratis() { return dwIpAddressForDelecOratis; }
    public int getwIpPortForDelecOratisData() { return wIpPortForDelecOratisData; }

    public long getDwIpAddressForMasterVcomTrunkingServer() { return dwIpAddressForMasterVcomTrunkingServer; }
    public int getwIpPortForMasterVcomTrunkingServerData() { return wIpPortForMasterVcomTrunkingServerData; }

    public int getwFailoverActivationDelay() {
        return wFailoverActivationDelay;
    }
    public AutomaticFailbackType geteAutomaticFailbackType() {
        return eAutomaticFailbackType;
    }
    public int getwAutomaticFailbackTimeHours() {
        return wAutomaticFailbackTimeHours;
    }
    public int getwAutomaticFailbackTimeMinutes() {
        return wAutomaticFailbackTimeMinutes;
    }
    public long getDwIpAddressForVcomVideoRouter() { return dwIpAddressForVcomVideoRouter; }
    public int getwIpPortForVcomVideoRouterRtsp() { return wIpPortForVcomVideoRouterRtsp; }
    public int getwIpPortForVcomVideoRouterRtspAndRtpOverHttp() { return wIpPortForVcomVideoRouterRtspAndRtpOverHttp; }
    public long getDwIpAddressForTelexTrunkMasterBackup() { return dwIpAddressForTelexTrunkMasterBackup; }
    public int getwIpPortForTelexTrunkMasterBackup() { return wIpPortForTelexTrunkMasterBackup; }

    public long getDwIpAddressForGeoMappingServer() { return dwIpAddressForGeoMappingServer; }
    public int getwIpPortForGeoMappingServer() { return wIpPortForGeoMappingServer; }

    public boolean getAllowSelectorAssignmentForSelf() {
        return bAllowSelectorAssignmentForSelf;
    }
    public boolean getLatchDisableAllTalkSelectorAssignments() {
        return bLatchDisableAllTalkSelectorAssignments;
    }

    /**
     * UNKNOWN uses 0xFF, so a raw 0xFF and any unmapped byte both come back as UNKNOWN.
     */
    public enum AutomaticFailbackType {
        UNKNOWN((byte)0xFF),
        FAILBACK_OFF((byte) 0),              // No automatic failback to the primary
        FAILBACK_RELATIVE((byte) 1),         // Failback after a given number of hours and/or minutes
        FAILBACK_FIXED((byte) 2);                  // Failback at a fixed time of day

        private final byte value;

        /**
         * Package-private, so only code in this package can read the raw byte.
         */
        final byte value() {
            return this.value;
        }

        AutomaticFailbackType(byte value) {
            this.value = value;
        }

        // Map of byte values to enum constants.
        private static final HashMap<Byte, AutomaticFailbackType> mapping = new HashMap<>();
        static {
            // Built in a static block because constants are constructed before static fields; the
            // constructor could not reach this map.
            for (AutomaticFailbackType type : values()) {
                mapping.put(type.value, type);
            }
        }

        /**
         * Never returns null: unmapped bytes give UNKNOWN after a debug warning.
         */
        public static AutomaticFailbackType get(byte value) {
            AutomaticFailbackType type = mapping.get(value);
            if ( type == null ) {
                Debug.outputDebugMessage("Warning: unknown AutomaticFailbackType");
                return UNKNOWN;
            }
            return type;
        }

    }

}
