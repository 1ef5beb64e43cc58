package com.lorvidex.vcom.library.common;

public class Common {
	
	/**
	 * Determines if an element in a bit field is set or not.
	 * 
	 * @param bits - existing bits in bit field.
	 * @param bitToCheck - bit element to check.
	 * @return true if element is set in bit field, otherwise false.
	 */
	public static boolean isBitSet(int bits, int bitToCheck) {
		// The 1L shift covers bitToCheck 31. For 32..63 the result is the sign bit of bits,
		// because bits is sign-extended to long.
		return ((1L << bitToCheck) & bits) != 0L;
	}
	
	/**
	 * Set or clear the bit value at bitToSetOrClear.
	 * 
	 * @param currentValue - bit field to modify.
	 * @param bitToSetOrClear - bit element to modify.
	 * @param setBit  Set the bit if true, clear if false.
	 * @return Updated bit field.
	 */
	public static byte setBit(byte currentValue, int bitToSetOrClear, boolean setBit) {
		// bitToSetOrClear should be 0..7, since higher bits are lost in the byte cast. For
		// example, setBit(0x01, 3, true) gives 0x09.
		byte result = (byte)(currentValue & 0x000000FF);
		result = setBit? (byte)(result | (1 << bitToSetOrClear)) :
						(byte)(result & ~(1 << bitToSetOrClear));
		return (byte)(result & 0x000000FF);
	}
	/**
	 * Set the bit if true, else leave as is.
	 * 
	 * @param setBit  Set the bit if true, else leave as is.
	 * @param currentValue - bit field to modify.
	 * @param bitToSet - bit element to set.
	 * @return Updated bit field.
	 */
	public static byte setBitIgnoreFalseState(boolean setBit, byte currentValue, int bitToSet) {
		byte result = currentValue;
		// A false setBit never clears the bit; the value is returned unchanged.
		if( setBit ) {
			result = (byte)( (1 << bitToSet) | result);			
		}
		return result;
	}

	public enum Branding {
		LORLELIO,
		RTS
	}
	
	public enum LoginType {
		NORMAL,
		AUTO,
		RECOVERY
	}
}
