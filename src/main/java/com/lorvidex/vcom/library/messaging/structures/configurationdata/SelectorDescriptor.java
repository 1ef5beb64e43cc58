/*
 * Holds one selector entry as a fixed 10-byte record: label id, type byte, flag bits, hot key, a
 * 4-bit signed gain step and three reserved bytes. The ByteBuffer constructor decodes the record
 * and toByteArray encodes it in little-endian order. A label id of -1 marks a formatting selector,
 * whose type byte is read as a FormattingSelectorType instead of a SelectorType. Labelled
 * selectors are equal when label id and type match; formatting selectors are equal only to
 * themselves.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SelectorDescriptor implements Serializable {

    /**
     * Eight of the ten bytes are written directly here, so the hot key's encoding must take the
     * other two for toByteArray to fill its buffer exactly.
     */
    public static final int NUM_BYTES = 10;

    public short labelId;
    public SelectorType selectorType;
    /**
     * Set only when labelId is -1; stays null for labelled selectors parsed from a buffer.
     */
    public FormattingSelectorType formattingSelectorType;
    public boolean latchDisable;
    public boolean ifbDestination;
    public boolean isoDestination;
    public boolean noSpeakerDim;
    public boolean alwaysOnVisible;
    public boolean alwaysOnInvisible;
    public HotKey hotKey;
    public byte audioReceiveLevelGainStep;
    byte[] ucReserved = new byte[3];


    /**
     * Leaves selectorType and formattingSelectorType null; only hotKey is created.
     */
    public SelectorDescriptor() {
        hotKey = new HotKey();
    }

    /**
     * Reads the record's fields in order from bb's current position, in bb's byte order; a label
     * id of 0xFFFF reads as the short -1.
     */
    public SelectorDescriptor(ByteBuffer bb)
    {
        this.labelId = bb.getShort();
        byte typeByte = bb.get();
        if(labelId == -1) {
            this.selectorType = SelectorType.FORMATTING_SELECTOR;
            this.formattingSelectorType = FormattingSelectorType.get(typeByte);
        }
        else
            this.selectorType = SelectorType.get(typeByte);

        byte ucFlags = bb.get();
        // Bits 0 to 5 map to the six flags; bits 6 and 7 are ignored and come back as zero from
        // toByteArray.
        this.latchDisable = (ucFlags & 1) != 0;
        this.ifbDestination = (ucFlags & 2) != 0;
        this.isoDestination = (ucFlags & 4) != 0;
        this.noSpeakerDim = (ucFlags & 8) != 0;
        this.alwaysOnVisible = (ucFlags & 16) != 0;
        this.alwaysOnInvisible = (ucFlags & 32) != 0;

        this.hotKey = new HotKey(bb);

        byte value = bb.get();
        // Sign extend the 4-bit gain step
        byte newValue = (byte)(value&0xf);
        // Example: 0x0E gives newValue 14, which is above 7, so the stored step is 0xFE, that is
        // -2; 0x05 stays 5.
        if(value > 7)
            this.audioReceiveLevelGainStep = (byte)(newValue | 0xF0);
        else
            this.audioReceiveLevelGainStep = newValue;

        byte reserved[] = new byte[3];
        // The reserved bytes are read only to move bb on to the next record.
        bb.get(reserved);
    }
    /**
     * Builds the record in a new little-endian buffer of NUM_BYTES; a negative gain step is cut to
     * its low four bits, so -2 becomes 0x0E, the reverse of the sign extension in the constructor.
     */
    public byte[] toByteArray()
    {
        ByteBuffer bb = ByteBuffer.allocate(NUM_BYTES);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.putShort(this.labelId);

        // Needs formattingSelectorType to be set when labelId is -1, as the buffer constructor
        // does.
        if(labelId == -1)
            bb.put(this.formattingSelectorType.toByte());
        else
            bb.put(this.selectorType.toByte());

        byte ucFlags = 0;
        ucFlags = (this.latchDisable) ? (byte)(ucFlags | 1) : ucFlags;
        ucFlags = (this.ifbDestination) ? (byte)(ucFlags | 2) : ucFlags;
        ucFlags = (this.isoDestination) ? (byte)(ucFlags | 4) : ucFlags;
        ucFlags = (this.noSpeakerDim) ? (byte)(ucFlags | 8) : ucFlags;
        ucFlags = (this.alwaysOnVisible) ? (byte)(ucFlags | 16) : ucFlags;
        ucFlags = (this.alwaysOnInvisible) ? (byte)(ucFlags | 32) : ucFlags;

        bb.put(ucFlags);
        bb.put(this.hotKey.toByteArray());

        // Send as 4-bit value
        if(this.audioReceiveLevelGainStep < 0)
            bb.put((byte)(this.audioReceiveLevelGainStep & 0xf));
        else
            bb.put(this.audioReceiveLevelGainStep);

        // Reserved bytes always go out as zeros.
        bb.put(new byte[3]);

        return bb.array();
    }

    public boolean isFormatter() {
        return selectorType.equals(SelectorType.FORMATTING_SELECTOR);
    }
    public boolean isSpacer() {
        return selectorType.equals(SelectorType.FORMATTING_SELECTOR) && formattingSelectorType.equals(FormattingSelectorType.FORMATTING_SELECTOR_TYPE_SPACER);
    }
    public boolean isCallNotification() {
        return selectorType.equals(SelectorType.FORMATTING_SELECTOR) && formattingSelectorType.equals(FormattingSelectorType.FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // 65535 is an invalid labelId and marks formatting selectors,
        // which are compared by identity
        if( labelId == -1 )
            return super.equals(o);

        SelectorDescriptor that = (SelectorDescriptor) o;

        // The type is compared too, so one label id used as a talk selector and as a listen
        // selector gives two different selectors.
        if (labelId != that.labelId) return false;
        return selectorType == that.selectorType;
    }

    @Override
    public int hashCode() {
        // Formatting selectors use the identity hash, to match their identity-based equals.
        if( labelId == -1 )
            return super.hashCode();

        // For labelled selectors the hash combines labelId, selectorType and
        // formattingSelectorType with a multiplier of 31.
        int result = labelId;
        result = 31 * result + selectorType.hashCode();
        result = 31 * result + (formattingSelectorType != null ? formattingSelectorType.hashCode() : 0);
        return result;
    }

}
