/*
 * Holds one system's type, index, long name and short name, either set one at a time or read in a
 * fixed order from a ByteBuffer. The buffer constructor consumes exactly one 80-byte record and
 * advances the buffer's position past it. The short name has no setter, so it is filled only from
 * a buffer.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata.system;

import com.lorvidex.vcom.library.types.LorlelioMessages;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class Settings implements Serializable
{
    private short systemIndex;
    private String systemNameLong;
    private String systemNameShort;
    private LabelInfo.SystemType systemType;

    public short getSystemIndex() {
        return systemIndex;
    }

    public String getSystemNameLong() {
        return systemNameLong;
    }

    public String getSystemNameShort() {
        return systemNameShort;
    }

    public LabelInfo.SystemType getSystemType() {
        return systemType;
    }

    public void setSystemNameLong(String systemNameLong) {
        this.systemNameLong = systemNameLong;
    }

    public void setSystemIndex(short systemIndex) {
        this.systemIndex = systemIndex;
    }

    public void setSystemType(LabelInfo.SystemType systemType) {
        this.systemType = systemType;
    }

    public Settings() {
    }

    public Settings(ByteBuffer bf) {
        systemType = LabelInfo.SystemType.get(bf.get());
        // Masking with 0xff reads the byte as unsigned, so 0xFF becomes 255 instead of -1, giving
        // a range of 0 to 255.
        systemIndex = (short)(bf.get()&0xff);
        byte[] longNameArray = new byte[42];
        bf.get(longNameArray);
        try {
            // The 42-byte field is decoded, then passed to truncateToNull; if decoding throws, the
            // stack trace is printed and the long name stays null.
            systemNameLong = LorlelioMessages.truncateToNull(new String(longNameArray, LorlelioMessages.DEFAULT_CHARSET));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] shortNameArray = new byte[18];
        bf.get(shortNameArray);
        try {
            // The short name follows the same rule as the long name, over an 18-byte field.
            systemNameShort = LorlelioMessages.truncateToNull(new String(shortNameArray, LorlelioMessages.DEFAULT_CHARSET));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Skipping these bytes keeps the buffer aligned for the next read: 1 + 1 + 42 + 18 + 18 =
        // 80 bytes per record.
        bf.get(new byte[18]); // skip the remaining 18 bytes of the record
    }
}
