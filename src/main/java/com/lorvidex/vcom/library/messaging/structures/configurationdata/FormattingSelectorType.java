/*
 * Maps one-byte codes to formatting selector kinds with display names. A lookup table built once
 * from values() lets get decode a byte without scanning. Unknown codes decode to the spacer kind
 * after a warning, so get never returns null. getValue and toByte return the same byte.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public enum FormattingSelectorType {
	
	FORMATTING_SELECTOR_TYPE_SPACER((byte)0x00, "Spacer"),
	FORMATTING_SELECTOR_TYPE_ROW_BREAK((byte)0x01, "Row Break"),
	FORMATTING_SELECTOR_TYPE_PAGE_BREAK((byte)0x02, "Page Break"),
	FORMATTING_SELECTOR_TYPE_SPLIT_SCREEN((byte)0x03, "Split Screen"),
	FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION((byte)0x04, "Call Notification");
    
    private final byte value;
    private final String name;
    
    private static final HashMap<Byte, FormattingSelectorType> mapping;
    static {
        // This runs after every constant is constructed. If two constants shared a byte, the later
        // one would win.
        mapping = new HashMap<Byte, FormattingSelectorType>();
        for (FormattingSelectorType type : FormattingSelectorType.values()) {
        	mapping.put(type.value, type);
        }
    }

    public final byte getValue() {
		return value;
	}
    
    public final String getName() {
		return name;
	}

	FormattingSelectorType(byte value, String name) {
        this.value = value;
        this.name = name;
    }

	/**
	 * For example, get((byte)0x02) returns PAGE_BREAK. get((byte)0x07) logs a warning and returns
	 * SPACER, which is indistinguishable from a real spacer.
	 */
	public static FormattingSelectorType get(byte value) {
		FormattingSelectorType type = mapping.get(value);
		if (type == null) {
			Debug.outputDebugMessage("Warning: unknown FormattingSelectorType");
			return FormattingSelectorType.FORMATTING_SELECTOR_TYPE_SPACER;
		}
		else {
			return type;
		}
	}
	
	public byte toByte() {
		return value;
	}
	
	/**
	 * Returns the display name, such as "Row Break", so valueOf(toString()) does not round-trip.
	 */
	public String toString(){
		return name;
	}
}
