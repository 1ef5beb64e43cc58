package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public enum EncryptionMethod																			// has extra enum value at the beginning to use negative index for unknown
{
	UNKNOWN                    ((byte)-1),
	NO_ENCRYPTION              ((byte) 0),
	AES_FIXED_128_BIT_KEY      ((byte) 1),
	AES_FIXED_256_BIT_KEY      ((byte) 2),
	NUM_ENCRYPTION_METHODS     ((byte) 3);



	private final byte value;
	private EncryptionMethod(byte value) { this.value = value; }

	// Reverse-lookup map for getting a type from an id
	private static final HashMap<Byte, EncryptionMethod> mapping = new HashMap<>();
	/**
	 * The map is declared above this block. Static initializers run in text order, so it is
	 * already non-null here.
	 */
	static
	{
		for (EncryptionMethod type : values()) { mapping.put(type.value, type); }
	}
	/**
	 * Never returns null: an unmapped byte logs a warning and gives UNKNOWN.
	 * NUM_ENCRYPTION_METHODS is mapped too, so 3 returns it.
	 */
	public static EncryptionMethod get(byte value)
	{
		EncryptionMethod result = mapping.get(value);
		if (result == null)
		{
			Debug.outputDebugMessage("Warning: unknown EncryptionMethod");
			result = UNKNOWN;
		}
		return result;
	}
}//	end EncryptionMethod
