package com.lorvidex.vcom.library.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * a wrapper class for ByteBuffer used for handling all network messages
 *
 */
public class NetworkBuffer {
	
	/**
	 * @return a new ByteBuffer with the specified size and byte order set to LITTLE_ENDIAN
	 */
	public static ByteBuffer newByteBuffer(int size) {
		// Heap buffer, zero-filled, with position 0 and limit equal to size.
		ByteBuffer bb = ByteBuffer.allocate(size);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb;
	}
	
	/**
	 * @return a new ByteBuffer filled with the contents of buffer, has byte order set to LITTLE_ENDIAN
	 */
	public static ByteBuffer newByteBuffer(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.allocate(buffer.length);
		bb.put(buffer);
		// Byte order does not affect put(byte[]), so setting it afterwards is fine. Position is
		// then reset so reads start at the first copied byte.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) bb).position(0);
		return bb;
	}
	
	/**
	 * @return a new ByteBuffer filled with the contents of buffer, has byte order set to LITTLE_ENDIAN
	 */
	public static ByteBuffer newByteBuffer(byte[] buffer, int start, int length) {
		// Copies length bytes from start. It throws IndexOutOfBoundsException if that range runs
		// past the array.
		ByteBuffer bb = ByteBuffer.allocate(length);
		bb.put(buffer, start, length);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) bb).position(0);
		return bb;
	}

}
