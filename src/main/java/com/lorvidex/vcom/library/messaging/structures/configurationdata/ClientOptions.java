/*
 * Parses a fixed 26-byte client options record from a ByteBuffer and writes it back out in the
 * same layout. The constructor reads every field in wire order from the buffer's current position
 * and records how many bytes it consumed. toByteArray replays that order into a little-endian
 * array of exactly that size. Most flags are packed eight to a byte, and the reserved bytes and
 * bits are stored so that they round-trip unchanged. Two nested enums give names to the
 * streaming-method code byte and to the bit positions in the function-button bitmask, and only a
 * few fields have getters or setters.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;
import java.util.HashMap;

public class ClientOptions {

    /**
     * The array lengths (1, 1 and 5) set how many bytes the constructor skips over and toByteArray
     * writes back at each reserved spot, so changing a length moves every later field.
     */
    private byte[]
            ucReserved1 = new byte[1],
            ucReserved2 = new byte[1],
            ucReserved3 = new byte[5];

    private boolean bAdministratorPrivileges;
    /**
     * This is a short rather than a byte so that the unsigned wire byte keeps its range of 0 to
     * 255.
     */
    private short ucVoiceActivityDetectionTimeInMs;
    private boolean
            bShowVoiceActivityIndication,
            bShowVoiceActivityIndicationOnListensOnly,
            bRingToneDisable,
            bShowPartyLineAssignmentButton,
            bAutomaticPageSwitchOnCallNotification,
            bComplexSelectorVolumeAdjustment,
            bGeoMappingDisable,
            reserved0_7;
    private boolean
            bHideDisabledSelectors,
            bHideSelectorLegends;
    private short ucAutoAnswerRingCount;
    private boolean
            bSplitSelectorCenterZone,
            bAlwaysRestoreTalksOnReconnect,
            bAlwaysRestoreListensOnReconnect,
            bActivateTalkSelectorOnCallNotification,
            bHideAlwaysOnSelectors,
            bAssignTalkSelectorOnCallNotification,
            reserved1_6,
            reserved1_7;
    // ucReserved1 is after the boolean bitfield
    private int
            wRestoreTalkTimeAfterDisconnect,
            wRestoreListenTimeAfterDisconnect;
    private boolean
            bRestartInBackground,
            bOperateAsBeltpack,
            bDisableIntegratedMicrophoneAndSpeaker,
            reserved2_3,
            reserved2_4,
            reserved2_5,
            reserved2_6,
            reserved2_7;
    // ucReserved2 is after the boolean bitfield
    // ucReserved3 is after wFunctionButtonEnableStates
    private byte[] wFunctionButtonEnableStates;
    /**
     * After construction this is never null, because RtspStreamingMethod.get falls back to
     * UNKNOWN, and toByteArray depends on that when it calls toByte().
     */
    RtspStreamingMethod eRtspStreamingMethod;
    private int
            wVoiceActivityDetectionOnDelayTimeInMs,
            wVoiceActivityDetectionOffDelayTimeInMs
    ;

    /**
     * Bytes read from the record's start to after the last field; toByteArray sizes its output
     * from it. This gives 26, the exact number of bytes written back.
     */
    private int clientOptionsLength;

    /**
     * The codes are the raw values of the single streaming-method byte. UNKNOWN is not a wire
     * code; it stands in for any byte that matches nothing else.
     */
    public enum RtspStreamingMethod {
        UNKNOWN((byte)-1),
        RTSP_WITH_RTP_OVER_RTSP((byte)0),
        RTSP_WITH_RTP_OVER_UDP((byte)1),
        RTSP_AND_RTP_OVER_HTTP((byte)2);

        final byte value() {
            return value;
        }
        private final byte value;

        RtspStreamingMethod(byte value){
            this.value = value;
        }

        public byte toByte() {
            return value;
        }

        private static final HashMap<Byte, RtspStreamingMethod> mapping = new HashMap<Byte, RtspStreamingMethod>();
        static {
            for (RtspStreamingMethod rsm : RtspStreamingMethod.values()) {
                mapping.put(rsm.value, rsm);
            }
        }

        /**
         * A code that is not in the map logs a warning and returns UNKNOWN. For example, a byte of
         * 5 becomes UNKNOWN, and toByteArray then writes it back as -1 (0xFF) rather than 5.
         */
        public static RtspStreamingMethod get(byte code) {
            RtspStreamingMethod rsm = mapping.get(code);
            if (rsm != null)
                return rsm;
            Debug.outputDebugMessage("Warning: unknown RtspSreamingMethod");
            return RtspStreamingMethod.UNKNOWN;
        }
    }

    /**
     * Each value is a bit index into wFunctionButtonEnableStates, read through value() by
     * isFunctionButtonEnabled. Indices 0 to 7 all fall in that array's first byte.
     */
    public enum FunctionButtonEnum {
        PARTY_LINE_ASSIGNMENT_BUTTON((byte)0),
        SELECTOR_VOLUME_ADJUSTMENT_BUTTONS((byte)1),
        DIAL_PAD_BUTTON((byte)2),
        SELECTOR_ASSIGNMENT_BUTTON((byte)3),
        REVEAL_HIDDEN_SELECTORS_BUTTON((byte)4),
        GEO_MAPPING_BUTTON((byte)5),
        SELECTOR_RELOCATION_BUTTON((byte)6),
        NUM_FUNCTION_BUTTONS((byte)7);

        final byte value() {
            return value;
        }
        private final byte value;

        FunctionButtonEnum(byte value){
            this.value = value;
        }

        public byte toByte() {
            return value;
        }

        private static final HashMap<Byte, FunctionButtonEnum> mapping = new HashMap<Byte, FunctionButtonEnum>();

        static {
            for (FunctionButtonEnum fbe : FunctionButtonEnum.values()) {
                mapping.put(fbe.value, fbe);
            }
        }
    }
    /**
     * At least 26 bytes must remain from the current position, or a relative get throws
     * BufferUnderflowException partway through. Shorts are read in the byte order the caller set
     * on b, but toByteArray always writes little-endian, so the round trip matches only for a
     * little-endian buffer.
     */
    public ClientOptions(ByteBuffer b) {

        int start = b.position();
        bAdministratorPrivileges = b.get() != 0;

        // Masking with 0xff reads the byte as unsigned, so 0xC8 gives 200 and not -56.
        ucVoiceActivityDetectionTimeInMs = (short) (b.get() & 0xff);

        // Each flag is read from the same bit index at which toByteArray later packs it.
        byte bits = b.get();
        bShowVoiceActivityIndication = Common.isBitSet(bits, 0);
        bShowVoiceActivityIndicationOnListensOnly = Common.isBitSet(bits, 1);
        bRingToneDisable = Common.isBitSet(bits, 2);
        bShowPartyLineAssignmentButton = Common.isBitSet(bits, 3);
        bAutomaticPageSwitchOnCallNotification = Common.isBitSet(bits, 4);
        bComplexSelectorVolumeAdjustment = Common.isBitSet(bits, 5);
        bGeoMappingDisable = Common.isBitSet(bits, 6);
        reserved0_7 = Common.isBitSet(bits, 7);

        // Any nonzero byte reads as true, but toByteArray writes true as 1, so an input of 0x02
        // comes back as 0x01.
        bHideDisabledSelectors = b.get() != 0;

        bHideSelectorLegends = b.get() != 0;

        ucAutoAnswerRingCount = (short) (b.get() & 0xff);

        bits = b.get();
        bSplitSelectorCenterZone = Common.isBitSet(bits, 0);
        bAlwaysRestoreTalksOnReconnect = Common.isBitSet(bits, 1);
        bAlwaysRestoreListensOnReconnect = Common.isBitSet(bits, 2);
        bActivateTalkSelectorOnCallNotification = Common.isBitSet(bits, 3);
        bHideAlwaysOnSelectors = Common.isBitSet(bits, 4);
        bAssignTalkSelectorOnCallNotification = Common.isBitSet(bits, 5);
        reserved1_6 = Common.isBitSet(bits, 6);
        reserved1_7 = Common.isBitSet(bits, 7);

        // The reserved byte still has to be consumed here so that the two restore-time shorts
        // start at offsets 8 and 10.
        b.get(ucReserved1);

        // Masking with 0xffff makes the value unsigned, so 0xFFFF gives 65535.
        wRestoreTalkTimeAfterDisconnect = b.getShort() & 0xffff;

        wRestoreListenTimeAfterDisconnect = b.getShort() & 0xffff;

        bits = b.get();
        bRestartInBackground = Common.isBitSet(bits, 0);
        bOperateAsBeltpack = Common.isBitSet(bits, 1);
        bDisableIntegratedMicrophoneAndSpeaker = Common.isBitSet(bits, 2);
        reserved2_3 = Common.isBitSet(bits, 3);
        reserved2_4 = Common.isBitSet(bits, 4);
        reserved2_5 = Common.isBitSet(bits, 5);
        reserved2_6 = Common.isBitSet(bits, 6);
        reserved2_7 = Common.isBitSet(bits, 7);

        b.get(ucReserved2);

        // This is a two-byte bitmask, which allows bit indices 0 to 15.
        wFunctionButtonEnableStates = new byte[2];
        b.get(wFunctionButtonEnableStates);

        b.get(ucReserved3);

        eRtspStreamingMethod = RtspStreamingMethod.get(b.get());

        wVoiceActivityDetectionOnDelayTimeInMs = b.getShort()&0xffff;

        wVoiceActivityDetectionOffDelayTimeInMs = b.getShort()&0xffff;

        // For the layout above this is 26, made up of eight single bytes, two shorts, a flag byte,
        // a reserved byte, two mask bytes, five reserved bytes, the method byte and two more
        // shorts.
        clientOptionsLength = b.position() - start;
    }

    public boolean isHideDisabledSelectors() {
        return bHideDisabledSelectors;
    }

    /**
     * This changes the 0 or 1 that toByteArray writes at offset 3.
     */
    public void setHideDisabledSelectors(boolean hideDisabledSelectors) {
        bHideDisabledSelectors = hideDisabledSelectors;
    }

    public boolean isHideSelectorLegends() {
        return bHideSelectorLegends;
    }

    public void setHideSelectorLegends(boolean hideSelectorLegends) {
        bHideSelectorLegends = hideSelectorLegends;
    }

    public short getVoiceActivityDetectionTimeInMs() {
        return ucVoiceActivityDetectionTimeInMs;
    }

    public boolean hasAdministratorPrivileges() {
        return bAdministratorPrivileges;
    }

    public boolean isShowVoiceActivityIndication() {
        return bShowVoiceActivityIndication;
    }

    public boolean isShowVoiceActivityIndicationOnListensOnly() {
        return bShowVoiceActivityIndicationOnListensOnly;
    }

    public boolean isGeoMappingDisable() { return bGeoMappingDisable; }

    public boolean isSplitSelectorCenterZone() { return bSplitSelectorCenterZone; }

    /**
     * BitSet.valueOf maps index n to byte n/8 with mask 1 << (n%8). DIAL_PAD_BUTTON (2) therefore
     * tests mask 0x04 of the first byte. A new BitSet is built on every call.
     */
    public boolean isFunctionButtonEnabled(FunctionButtonEnum fbe){
        return BitSet.valueOf(wFunctionButtonEnableStates).get(fbe.value());
    }

    /**
     * Fields are written in exactly the constructor's read order, so a field added on one side
     * must be added at the same position on the other.
     */
    public byte[] toByteArray() {

        // The buffer is sized from the parsed length, so writing more bytes than were read would
        // throw BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(clientOptionsLength);
        b.order(ByteOrder.LITTLE_ENDIAN);

        byte uByte0 = 0;
        byte flagByte = bAdministratorPrivileges ? (byte) 1 : (byte) 0;
        b.put(flagByte);
        // The cast keeps the low 8 bits, so 200 becomes (byte)-56, which is the original wire byte
        // 0xC8.
        uByte0 = (byte) ucVoiceActivityDetectionTimeInMs;
        b.put(uByte0);
        // The byte starts at zero and each flag is applied at the same index the constructor read
        // it from, including the reserved bits at index 7.
        byte bits0 = 0;
        bits0 = Common.setBitIgnoreFalseState(bShowVoiceActivityIndication, bits0, 0);
        bits0 = Common.setBitIgnoreFalseState(bShowVoiceActivityIndicationOnListensOnly, bits0, 1);
        bits0 = Common.setBitIgnoreFalseState(bRingToneDisable, bits0, 2);
        bits0 = Common.setBitIgnoreFalseState(bShowPartyLineAssignmentButton, bits0, 3);
        bits0 = Common.setBitIgnoreFalseState(bAutomaticPageSwitchOnCallNotification, bits0, 4);
        bits0 = Common.setBitIgnoreFalseState(bComplexSelectorVolumeAdjustment, bits0, 5);
        bits0 = Common.setBitIgnoreFalseState(bGeoMappingDisable, bits0, 6);
        bits0 = Common.setBitIgnoreFalseState(reserved0_7, bits0, 7);
        b.put(bits0);
        flagByte = bHideDisabledSelectors ? (byte) 1 : (byte) 0;
        b.put(flagByte);
        flagByte = bHideSelectorLegends ? (byte) 1 : (byte) 0;
        b.put(flagByte);
        uByte0 = (byte) ucAutoAnswerRingCount;
        b.put(uByte0);
        byte bbits = 0;
        bbits = Common.setBitIgnoreFalseState(bSplitSelectorCenterZone, bbits, 0);
        bbits = Common.setBitIgnoreFalseState(bAlwaysRestoreTalksOnReconnect, bbits, 1);
        bbits = Common.setBitIgnoreFalseState(bAlwaysRestoreListensOnReconnect, bbits, 2);
        bbits = Common.setBitIgnoreFalseState(bActivateTalkSelectorOnCallNotification, bbits, 3);
        bbits = Common.setBitIgnoreFalseState(bHideAlwaysOnSelectors, bbits, 4);
        bbits = Common.setBitIgnoreFalseState(bAssignTalkSelectorOnCallNotification, bbits, 5);
        bbits = Common.setBitIgnoreFalseState(reserved1_6, bbits, 6);
        bbits = Common.setBitIgnoreFalseState(reserved1_7, bbits, 7);
        b.put(bbits);
        b.put(ucReserved1);
        // The int is cut back to its low 16 bits, so 65535 becomes (short)-1, which is 0xFFFF on
        // the wire.
        b.putShort((short) wRestoreTalkTimeAfterDisconnect);
        b.putShort((short) wRestoreListenTimeAfterDisconnect);
        byte bits3 = 0;
        bits3 = Common.setBitIgnoreFalseState(bRestartInBackground, bits3, 0);
        bits3 = Common.setBitIgnoreFalseState(bOperateAsBeltpack, bits3, 1);
        bits3 = Common.setBitIgnoreFalseState(bDisableIntegratedMicrophoneAndSpeaker, bits3, 2);
        bits3 = Common.setBitIgnoreFalseState(reserved2_3, bits3, 3);
        bits3 = Common.setBitIgnoreFalseState(reserved2_4, bits3, 4);
        bits3 = Common.setBitIgnoreFalseState(reserved2_5, bits3, 5);
        bits3 = Common.setBitIgnoreFalseState(reserved2_6, bits3, 6);
        bits3 = Common.setBitIgnoreFalseState(reserved2_7, bits3, 7);
        b.put(bits3);
        b.put(ucReserved2);
        b.put(wFunctionButtonEnableStates);
        b.put(ucReserved3);
        // This writes 0xFF when the parsed code was unknown.
        b.put(eRtspStreamingMethod.toByte());
        b.putShort((short)wVoiceActivityDetectionOnDelayTimeInMs);
        b.putShort((short)wVoiceActivityDetectionOffDelayTimeInMs);
        return b.array();
    }


}
