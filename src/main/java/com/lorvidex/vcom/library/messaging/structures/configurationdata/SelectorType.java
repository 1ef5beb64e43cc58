/*
 * Maps the type byte of a selector record to enum constants, each holding its wire value and a
 * display name.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public enum SelectorType {

    FORMATTING_SELECTOR((byte)0xFE, "Formatting"),
    UNKNOWN((byte)0xFF, "Unknown Selector Type"),
    TALK((byte)1, "Talk Only"),
    LISTEN((byte)2, "Listen Only"),
    TALK_LISTEN((byte)3, "Talk/Listen");

    private final byte value;
    private final String name;

    public final byte getValue() { return this.value; }
    public final String getName() { return this.name; }

    SelectorType(byte value, String name) {
        this.value = value;
        this.name = name;
    }

    // Map of byte values to enum constants.
    private static final HashMap<Byte, SelectorType> mapping = new HashMap<>();
    static {
        // Filled once at class load from every constant, so get is a single map lookup.
        for (SelectorType type : values()) {
            mapping.put(type.value, type);
        }
    }

    /**
     * An unknown byte logs a debug warning and returns UNKNOWN rather than null.
     */
    public static SelectorType get(byte value) {
        SelectorType type = mapping.get(value);
        if ( type == null ) {
            Debug.outputDebugMessage("Warning: unknown SelectorType");
            return UNKNOWN;
        }
        return type;
    }

    public byte toByte() {
        return this.value;
    }

    /**
     * Returns the display name, such as "Talk/Listen" for TALK_LISTEN; name() still gives the
     * constant's identifier.
     */
    @Override
    public String toString() {
        return this.name;
    }

}
