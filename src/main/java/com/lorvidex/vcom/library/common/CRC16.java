package com.lorvidex.vcom.library.common;

/***********************************************************************************************
 *  CRC16 calculation code (polynomial 0xA001, reflected):
 * <pre>
 *
 *	<b>CRC_16 - Compute the CRC-16 for the data buffer</b>
 *	 It gets a 16-bit wide result.
 *	 
 *
 *		Start with the data to be encoded and the initial value:
 *
 *		*w_CRC = InitCRCValue ;
 *		For each byte b to be encoded:
 *		{
 *			do the following eight times
 *			{
 *				exclusive or the low-order bit of b with the low-order bit of w_CRC;
 *				right shift 1 bit the 16-bit w_CRC;
 *				if the xor result was 1, {
 *					exclusive or w_CRC with the polynomial code 0xa001 ;
 *				}
 *				right shift 1 bit b;
 *			}
 *		}
 * 
 *    The initial w_CRC is given as an argument to computeCRC16().
 * </pre>
 *********************************************************************************************
 */


public class CRC16 {
	
	/**
	 * An empty buffer returns the seed unchanged.
	 */
	public static final short w_CRC_SEED_VALUE	= 0;
	
	/**
	 * Compute CRC16 for the buffer with the initial width CRC (use 0 as the initial CRC)
	 * 
	 * @param w_CRC initial CRC value
	 * @param byteBuffer data to compute the CRC over
	 * @return the computed 16-bit CRC
	 */
	public static short computeCRC16(int w_CRC, byte[] byteBuffer) {		
		// The seed should lie in 0..0xFFFF. A negative int seed keeps its sign bits through >> and
		// gives a different result.
		for(int buffloop=0; buffloop < byteBuffer.length; buffloop++) {			
			// The byte is sign-extended, e.g. 0x80 becomes 0xFF80, but only the low eight bits are
			// ever tested.
			short w_CRC_Loop = byteBuffer[buffloop];
			for (int byteloop = 0; byteloop < 8 ; byteloop++, w_CRC_Loop>>=1) {
				w_CRC = ((((byte)w_CRC ^ w_CRC_Loop) & 0x01) > 0) ? (w_CRC>>1) ^ 0xA001 : w_CRC>>1;
				w_CRC &= 0xFFFF;
			}
		}
		// Values above 0x7FFF come back negative; mask with 0xFFFF to use them unsigned.
		return (short)w_CRC;
	}
	
}
