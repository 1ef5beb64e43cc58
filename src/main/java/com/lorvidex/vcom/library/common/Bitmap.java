package com.lorvidex.vcom.library.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wrapper for a byte array used as a bit field indexed by client index,
 * designed to make checking the state of specific clients easy.
 * 
 */
public class Bitmap implements Serializable{

	private static final long serialVersionUID = -7517275185589289690L;
	protected byte[] data;
	public Bitmap(byte[] data) {
		this.data = data;
	}

	public int size() {
		return data.length;
	}
	
	public String toString() {
		return Arrays.toString(data);
	}

	/**
	 * This method checks to see whether or not the bit inside of the array of bytes
	 * has been set to 1.
	 * <pre>
	 * public void handleDndChange(Bitmap dndBitmap) {
	 *     short clientIndex = 30;
	 *     
	 *     if(dndBitmap.isSet(clientIndex)) {
	 *         // DND enabled
	 *         // do stuff
	 *     } else {
	 *         // DND disabled
	 *         // do stuff
	 *     }
	 * }
	 * </pre>
	 * @param clientIndex clientIndex of specific client
	 * @return true if clientIndex bit is set to 1
	 * @return false if clientIndex bit is set to 0
	 */
	public boolean isSet(short clientIndex) {
		// Bit N lives in byte N/8 at bit N%8, least significant bit first, e.g. clientIndex 30
		// gives byteIndex 3, bitIndex 6. A negative index widens to an int with high bits set, so
		// >>> yields a huge byteIndex.
		int byteIndex = clientIndex >>> 3;
		int bitIndex = clientIndex & 0x07;
		
		// An index past the array, negative ones included, is reported as not set rather than
		// throwing.
		if(byteIndex >= this.data.length) {
			System.err.println(String.format("clientIndex %d maps to byteIndex %d in Bitmap of max length %d", 
					clientIndex, byteIndex, this.data.length));
			return false;
		}
		// The byte is sign-extended by >>, but & 0x01 keeps only the wanted bit, so bit 7 reads
		// correctly.
		return (((data[byteIndex] >> bitIndex) & 0x01) == 1) ? true : false;
	}
}
