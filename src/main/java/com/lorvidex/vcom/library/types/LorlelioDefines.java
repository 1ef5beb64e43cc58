/*
 * Gathers constants and small enums shared across the library: limits on name and string lengths,
 * counts of labels, clients and systems, port numbers, and the layout of the label ID space.
 * BatteryState and AudioCodec keep a static reverse-lookup map so a byte can be turned back into a
 * constant, falling back to UNKNOWN. The label constants are derived from one another, so changing
 * MAX_CONTROL_PANELS, MAX_PARTY_LINES or MAX_GROUPS shifts PARTY_LINE_1, GROUP_1 and LAST_LABEL_ID
 * with it.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public class LorlelioDefines {

    public final static int MAX_LOGIN_NAME_LENGTH                = 20;
    public final static int MAX_LOGIN_PASSWORD_LENGTH            = 20;
    public final static int MAX_EXTERNAL_NAME_LONG_LENGTH        = 20;
    public final static int MAX_EXTERNAL_NAME_SHORT_LENGTH       = 8;
    public final static int MAX_IP_ADDRESS_LENGTH                = 15;
    public final static int MAX_IP_ADDRESS_NAME_LENGTH           = 50;
    public final static int MAX_LABEL_DESCRIPTION_LENGTH         = 50;
    public final static int MAX_CLIENT_LOGIN_NAME_LENGTH			= 20;
    public final static int MAX_CLIENT_LOGIN_PASSWORD_LENGTH		= 20;
    public final static int MAX_LABEL_SELECTOR_NAME_LENGTH		= 20;
    /**
     * Gain steps run from -3 through 3 inclusive, seven steps in all.
     */
    public final static int MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP	= -3;
    public final static int MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP	= 3;
    public final static int MAX_DTMF_SEQUENCE_LENGTH 			= 25;
    public final static int COMPONENT_DATA_RESPONSE_SIZE 		= 16350;

    /**
     * The short limits feed the label ID arithmetic below, whose results must still fit in a
     * short.
     */
    public final static short MAX_LABELS                  = 300;
    public final static short MAX_PARTY_LINES             = 50;
    public final static short MAX_GROUPS					 = 20;
    public final static short MAX_CONTROL_PANELS				 = 200;
    public final static short MAX_CLIENTS                 = 200;
    public final static short MAX_NON_CLIENTS             = 70;
    public final static int   MAX_VCOM_SYSTEMS				 = 8;
    public final static int MAX_SELECTOR_KEYS				 = 1100;

    /**
     * TCP data and UDP audio both use 1000, which is allowed because TCP and UDP ports are
     * separate; failover data takes 1001.
     */
    public final static int IP_PORT_FOR_FAILOVER_DATA		  = 1001;
    public final static int IP_PORT_FOR_TCP_DATA       	= 1000;
    public final static int IP_PORT_FOR_SIP   				  = 5060;    	// standard sip port
    public final static int IP_PORT_FOR_RTP_AUDIO_BASE  	= 0;
    public final static int IP_PORT_FOR_UDP_AUDIO  	  	 = 1000;


    public final static int FIRST_LABEL_ID               = 0;
    /**
     * MAX_LABEL_ITEMS counts indexes 0 through 270, giving 271.
     */
    public final static int MAX_LABEL_INDEX              = 270;
    public final static int MAX_LABEL_ITEMS			    = MAX_LABEL_INDEX + 1;

    /**
     * Label IDs are laid out in blocks: control panels take 0 through 199 (CONTROL_PANEL_1
     * onward), and party lines start right after them at 200.
     */
    public final static short PARTY_LINE_1	 			  = MAX_CONTROL_PANELS;							//200
    /**
     * Last ID of the group block: 200 + 50 + 20 - 1 = 269. The int sum is a constant expression,
     * so it is accepted into a short without a cast only while its value fits.
     */
    public final static short LAST_LABEL_ID               = PARTY_LINE_1+MAX_PARTY_LINES+MAX_GROUPS-1 ;		//269

    public final static short CONTROL_PANEL_1			  = 0;
    /**
     * Groups follow the party lines at 200 + 50 = 250, so they take 250 through 269.
     */
    public final static short GROUP_1				    = (short)(PARTY_LINE_1 + MAX_PARTY_LINES);					//250

    /**
     * UNKNOWN (-1) is what get returns for a byte with no constant, and it differs from
     * BATTERY_STATE_UNKNOWN (0), which is an ordinary mapped value.
     */
    public enum BatteryState
    {
        UNKNOWN ((byte)-1),
        BATTERY_STATE_UNKNOWN ((byte)0),
        BATTERY_STATE_DISCHARGING ((byte)1),
        BATTERY_STATE_CHARGING ((byte)2),
        BATTERY_STATE_FULL ((byte)3);

        private final byte value;
        BatteryState(byte value){ this.value = value; }
        final byte value() { return this.value; }
        public byte toByte() { return value; }
        /**
         * For example, get((byte)2) returns BATTERY_STATE_CHARGING, while get((byte)7) logs a
         * warning and returns UNKNOWN.
         */
        public static BatteryState get(byte id) {
            BatteryState result = mapping.get(id);
            if (result == null){
                Debug.outputDebugMessage("Warning: unknown BatteryState");
                result = UNKNOWN;
            }
            return result;
        }
        /**
         * This field must be declared before the static block, so that it already exists when the
         * block fills it from values() as the class loads.
         */
        private final static HashMap<Byte, BatteryState> mapping = new HashMap<>();
        static {
            for(BatteryState type : BatteryState.values())
                mapping.put(type.value(), type);
        }
    }

    /**
     * This enum and the value() accessors of the version enums below are package-private, so only
     * this package can read their numbers.
     */
    enum AudioChannelFormat {
        MONO						(0),
        STEREO_LEFT					(1),
        STEREO_RIGHT				(2),
        STEREO						(3);

        private final int value;
        final int value() { return this.value; }
        private AudioChannelFormat (int value) { this.value = value; }
    }

    /**
     * Each application has a fixed int identifier read through getValue. Unlike BatteryState and
     * AudioCodec, no lookup from int back to a constant is defined here.
     */
    public enum ApplicationID {

        LORLELIO_SYSTEM_ADMINISTRATION_APPLICATION_ID 	(1294415343),
        LORLELIO_CONTROL_PANEL_FOR_WINDOWS_APPLICATION_ID (840328048),
        LORLELIO_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID (-1867078342),
        LORLELIO_CONTROL_PANEL_FOR_IOS_APPLICATION_ID 	  (1347179228),
        LORLELIO_CONTROL_PANEL_FOR_DROID_APPLICATION_ID   (1703587181),

        LORLELIO_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID    (2137741427),
        LORLELIO_DEVICE_INTERFACE_APPLICATION_ID 		(1595532918),
        LORLELIO_VIRTUAL_MATRIX_APPLICATION_ID 			(-376264413),

        RTS_SYSTEM_ADMINISTRATION_APPLICATION_ID 		(605042427),
        RTS_CONTROL_PANEL_FOR_WINDOWS_APPLICATION_ID 	(-240538404),
        RTS_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID 	(-2069905512),
        RTS_CONTROL_PANEL_FOR_IOS_APPLICATION_ID  		(1011731572),
        RTS_CONTROL_PANEL_FOR_DROID_APPLICATION_ID 		(309834903),

        RTS_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID    (1195284539),

        RTS_DEVICE_INTERFACE_APPLICATION_ID 		(-2140027155),
        RTS_VIRTUAL_MATRIX_APPLICATION_ID 			(1491796124),

        BRANDX_SYSTEM_ADMINISTRATION_APPLICATION_ID		(684695642),
        BRANDX_CONTROL_PANEL_APPLICATION_ID 		(-620612681),
        BRANDX_DEVICE_INTERFACE_APPLICATION_ID 		(911033858),
        BRANDX_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID (186884461),
        BRANDX_VIRTUAL_MATRIX_APPLICATION_ID (1046246379);

        private final int value;
        public final int getValue(){ return value; }
        private ApplicationID(int value){ this.value = value; }
    };


    //________Version Enum
    enum MajorVersion {
        PRE_RELEASE_VERSION              (0),
        MAJOR_VERSION_1						 (1),
        MAJOR_VERSION_2						 (2),
        MAJOR_VERSION_3						 (3),
        MAJOR_VERSION_4						 (4),
        MAJOR_VERSION_5						 (5);

        private final int value;
        final int  value() { return this.value; }
        private MajorVersion (int value) { this.value = value; }
    }
    enum MinorVersion {
        MINOR_VERSION_0						(0),
        MINOR_VERSION_1						(1),
        MINOR_VERSION_2						(2),
        MINOR_VERSION_3						(3),
        MINOR_VERSION_4						(4),
        MINOR_VERSION_5						(5),
        MINOR_VERSION_6						(6),
        MINOR_VERSION_7						(7),
        MINOR_VERSION_8						(8),
        MINOR_VERSION_9						(9),
        MINOR_VERSION_10						(10),
        MINOR_VERSION_11						(11),
        MINOR_VERSION_12						(12),
        MINOR_VERSION_13						(13),
        MINOR_VERSION_14						(14),
        MINOR_VERSION_15						(15);

        private final int value;
        final int value() { return this.value; }
        private MinorVersion (int value) { this.value = value; }
    }

    enum MicroVersion {
        MICRO_VERSION_0						(0),
        MICRO_VERSION_1						(1),
        MICRO_VERSION_2						(2),
        MICRO_VERSION_3						(3),
        MICRO_VERSION_4						(4),
        MICRO_VERSION_5						(5),
        MICRO_VERSION_6						(6),
        MICRO_VERSION_7						(7),
        MICRO_VERSION_8						(8),
        MICRO_VERSION_9						(9);

        private final int value;
        final int value() { return this.value; }
        private MicroVersion (int value) { this.value = value; }
    }
    /**
     * RELEASE_VERSION is 255 while its ordinal is 8, so value(), not ordinal(), gives the assigned
     * number. In the other version enums the two happen to match.
     */
    enum SpecialVersion {
        DEVELOPMENT_VERSION				(  0),
        BETA_VERSION_1					(  1),
        BETA_VERSION_2					(  2),
        BETA_VERSION_3					(  3),
        BETA_VERSION_4					(  4),
        BETA_VERSION_5					(  5),
        BETA_VERSION_6					(  6),
        BETA_VERSION_7					(  7),
        RELEASE_VERSION					(255);

        private final int value;
        final int value() { return this.value; }
        private SpecialVersion (int value) { this.value = value; }
    }
    //________Version Enum


    //________AudioCodec
    public enum AudioCodec {
        /**
         * Codes follow the declaration order from 0. NUM_AUDIO_CODECS (10) sits one past the last
         * codec.
         */
        UNKNOWN                ((byte)-1),
        PCM_20MS_CODEC             ((byte) 0),
        SPEEX_AUDIO_CODEC          ((byte) 1),
        G722_CODEC                 ((byte) 2),
        iLBC_CODEC                 ((byte) 3),
        G711_ULAW_CODEC            ((byte) 4),
        G711_ALAW_CODEC            ((byte) 5),
        GSM_CODEC                  ((byte) 6),
        PJLIB_SPEEX_CODEC          ((byte) 7),
        PJLIB_G7221_CODEC          ((byte) 8),
        PCM_5MS_CODEC              ((byte) 9),
        NUM_AUDIO_CODECS           ((byte)10);


        private final byte value;
        final byte   value(){ return this.value; }
        private AudioCodec(byte value) { this.value = value; }
        private final static HashMap<Byte, AudioCodec> mapping = new HashMap<>();
        static
        {
            for (AudioCodec type : values()) { mapping.put(type.value(), type); }
        }
        /**
         * For example, get((byte)3) returns iLBC_CODEC, and get((byte)-1) returns UNKNOWN with no
         * warning because -1 is mapped. get((byte)11) logs a warning and returns UNKNOWN, while a
         * byte of 10 yields NUM_AUDIO_CODECS.
         */
        public static AudioCodec get(byte value)
        {
            AudioCodec result = mapping.get(value);
            if (result == null)
            {
                Debug.outputDebugMessage("Warning: unknown AudioCodec");
                result = UNKNOWN;
            }
            return result;
        }
    }//	end AudioCodec
    //________AudioCodec
}
