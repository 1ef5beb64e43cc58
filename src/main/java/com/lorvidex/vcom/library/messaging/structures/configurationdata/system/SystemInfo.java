/*
 * Pairs a system's Settings with a Type block. The buffer constructor reads Settings first and
 * then Type, 100 bytes per system, so the two reads must stay in this order. Sorting places the
 * local system first and orders the rest by long name.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata.system;

import com.lorvidex.vcom.library.types.LabelInfo;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class SystemInfo implements Serializable, Comparable<SystemInfo>
{
    private Settings settings;
    private Type type;

    public SystemInfo() {
        settings = new Settings();
        type = new Type();
    }

    public SystemInfo(ByteBuffer bf) {
        settings = new Settings(bf);
        type = new Type(bf);
    }

    public Settings getSettings() {
        return settings;
    }

    public Type getType() {
        return type;
    }

    /**
     * Only index 0 of type LORLELIO counts as the local system. Index 0 of any other type is a
     * remote system.
     */
    public boolean isLocalSystem() {
        return settings.getSystemIndex() == 0 && settings.getSystemType().equals(LabelInfo.SystemType.LORLELIO);
    }

    @Override
    public String toString() {
        return settings.getSystemNameLong();
    }

    @Override
    public int compareTo(SystemInfo systemInfo) {
        // Checking the local system before comparing names puts it ahead of every other entry,
        // whichever side of the comparison it is on.
        if (isLocalSystem()) {
            return -1;
        }

        if (systemInfo.isLocalSystem()) {
            return 1;
        }
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return settings.getSystemNameLong().compareTo(systemInfo.getSettings().getSystemNameLong());
    }
}
