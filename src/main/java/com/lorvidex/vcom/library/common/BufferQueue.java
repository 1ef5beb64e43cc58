/*
 * Fixed-capacity circular byte queue: append copies bytes in at tail, read and peek copy bytes out
 * from head, and markRead drops bytes already peeked. head, tail and count all index one array and
 * wrap modulo size, and count is the number of unread bytes. Three fair semaphores guard the
 * state: one for the append side, one for the read side, and one held only while count changes.
 * This lets one appender and one reader work at the same time.
 */
package com.lorvidex.vcom.library.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class BufferQueue {

	private byte[] byteBuffer;
	
	private volatile int tail = 0;
	private volatile int head = 0;
	
	private volatile int count = 0;
	private volatile int size;
	
	/**
	 * Every method takes its side semaphore first and semaphoreCount last; clear takes read, then
	 * append, then count, in that same order.
	 */
	private Semaphore semaphoreAppend = new Semaphore(1, true);
	private Semaphore semaphoreRead = new Semaphore(1, true);
	private Semaphore semaphoreCount = new Semaphore(1, true);
	
	public BufferQueue(int size) {
		byteBuffer = new byte[size];
		
		this.size = size;
		
		head = 0;
		tail = 0;
		
		count = 0;
	}
	
	public void clear() {
		try {
			semaphoreRead.acquire();
			semaphoreAppend.acquireUninterruptibly();
			semaphoreCount.acquireUninterruptibly();
		} catch (InterruptedException e) {
			return;
		}
		
		Arrays.fill(byteBuffer, (byte) 0);
		
		head = 0;
		tail = 0;
		
		count = 0;
		
		semaphoreRead.release();
		semaphoreAppend.release();
		semaphoreCount.release();
	}
	
	public int getCount() {
		return this.count;
	}
	
	public void append(byte[] buffer) {
		if (buffer != null) {
			append(buffer, 0, buffer.length);		
		}
	}

	public void append(byte[] buffer, int offset, int length) {
		if (buffer == null) {
			return;
		}
		
		if (buffer.length < (offset + length)) {
			Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
		}
		
		try {
			semaphoreAppend.acquire();
		} catch (InterruptedException e) {
			return;
		}
		
		// Example: with size 8 and tail 6, a length of 4 writes slots 6, 7, 0 and 1, and tail
		// becomes 10 % 8 = 2.
		for (int i = 0; i < length; i++) {
			byteBuffer[(tail + i) % size] = buffer[i + offset];
		}
		
		tail = (tail + length) % size;
		
		// count is changed only under semaphoreCount, because a reader on another thread can be
		// lowering it at the same moment.
		semaphoreCount.acquireUninterruptibly();
		
		count += length;
		
		if (count > size) {
			Debug.outputDebugMessage("Critical error in BufferQueue: buffer overflow error: size = " + size + ", count = " + count);
		}
		
		semaphoreCount.release();
		semaphoreAppend.release();
	}
	
	public byte readByte() {
		byte buffer[] = new byte[1];
		
		read(buffer, 0, 1);
		
		return buffer[0];
	}
	
	public int read(byte[] buffer) {
		if (buffer != null) {
			return read(buffer, 0, buffer.length);			
		}
		
		return 0;
	}

	public int read(byte[] buffer, int offset, int length) {		
		if (buffer == null) {
			return 0;
		}
		
		if (buffer.length < (offset + length)) {
			Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
		}
		
		try {
			semaphoreRead.acquire();
		} catch (InterruptedException e) {
			return 0;
		}
		
		int count = 0;
		
		for (int i = 0; i < length; i++) {
			// Copying stops at the number of unread bytes: with count 3 and length 5, only 3 bytes
			// are copied and 3 is returned.
			if (i != this.count) {
				buffer[i + offset] = byteBuffer[(head + i) % size];	
				count++;
			}
			else {
				break;
			}
		}
		
		try {
			semaphoreCount.acquire();
		} catch (InterruptedException e) {
			semaphoreRead.release();
			return 0;
		}
		
		// head advances by the bytes actually copied, not by the requested length.
		head = (head + count) % size;
		
		this.count -= count;
		
		semaphoreCount.release();
		semaphoreRead.release();
		
		return count;
	}
	
	public int peek(byte[] buffer) {
		if (buffer != null) {
			return peek(buffer, 0, buffer.length);		
		}
		
		return 0;
	}
	
	public int peek(byte[] buffer, int offset, int length) {
		if (buffer == null) {
			return 0;
		}
		
		if (buffer.length < (offset + length)) {
			Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
		}
		
		try {
			semaphoreRead.acquire();
		} catch (InterruptedException e) {
			return 0;
		}
		
		int count = 0;
		
		for (int i = 0; i < length; i++) {
			if (i != this.count) {
				buffer[i + offset] = byteBuffer[(head + i) % size];	
				count++;
			}
			else {
				break;
			}
		}
		
		semaphoreRead.release();
		
		return count;
	}
	
	/**
	 * Consumes bytes without copying them, to follow peek: after peek returns n, markRead(n) moves
	 * head and count exactly as read would have. It returns 0 in every case.
	 */
	public int markRead(int length) {
		try {
			semaphoreRead.acquire();
		} catch (InterruptedException e) {
			return 0;
		}
		
		try {
			semaphoreCount.acquire();
		} catch (InterruptedException e) {
			semaphoreRead.release();
			return 0;
		}
		
		head = (head + length) % size;
		
		this.count -= length;
		
		semaphoreCount.release();
		
		semaphoreRead.release();
		
		return 0;
	}
	
	public ByteBuffer readBytes() {		
		// The buffer is sized from the current count and filled through its backing array, so its
		// position stays 0 and it reads from the start in little-endian order.
		ByteBuffer buffer = ByteBuffer.allocate(count);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		try {
			read(buffer.array());
		} catch (Exception e) {
			
		}

		return buffer;
	}
	
	public int getCapacity() {
		return size;
	}
	

}
