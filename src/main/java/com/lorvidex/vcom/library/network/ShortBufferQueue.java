/*
 * Holds shorts in a fixed-size circular buffer shared between threads. Writers advance tail under
 * one semaphore and readers advance head under another, while a third guards updates to count. A
 * single writer and a single reader can therefore copy data at the same time. clear takes all
 * three. An interrupt while waiting on any of them makes the call return without changing the
 * queue.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class ShortBufferQueue {
	private short[] shortBuffer;
	private volatile int head;
	private volatile int tail;
	private volatile int size;
	private volatile int count;
	private Semaphore semaphoreAppend;
	private Semaphore semaphoreRead;
	private Semaphore semaphoreCount;

	public ShortBufferQueue(int size) {
		this.semaphoreAppend = new Semaphore(1, true);
		this.semaphoreRead = new Semaphore(1, true);
		this.semaphoreCount = new Semaphore(1, true);

		this.shortBuffer = new short[size];
		this.size = size;
		this.head = 0;
		this.tail = 0;
		this.count = 0;

	}

	public void clear( )
	{
		try {
			// Acquires the locks in the order read, append, count, releasing those already held if
			// a later acquire is interrupted.
			this.semaphoreRead.acquire();
			try {
				this.semaphoreAppend.acquire();
			} catch (InterruptedException e) {
				this.semaphoreRead.release();
				return;
			}
			try {
				this.semaphoreCount.acquire();
			} catch (InterruptedException e) {
				this.semaphoreAppend.release();
				this.semaphoreRead.release();
				return;
			}

			Arrays.fill(this.shortBuffer, (short) 0);
			this.head = 0;
			this.tail  = 0;
			this.count = 0;

			this.semaphoreRead.release();
			this.semaphoreAppend.release();
			this.semaphoreCount.release();

		} catch (InterruptedException e) {
			return;
		}
	}
	
	public int getCount( )
	{
		return this.count;
	}
	
	public void append(short[] inbuf) {
		if (inbuf != null) {
			append(inbuf, 0, inbuf.length);
		}
	}

	public void append(short[] inbuf, int offset, int len) {
		if (inbuf == null)
			return;

		// An out-of-range offset plus length is only logged, and the copy carries on.
		if (inbuf.length < (offset + len)) {
			Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
		}

		try {
			this.semaphoreAppend.acquire();

			// Input beyond the free space is dropped. With size 8 and count 6, appending 5 stores
			// only 2.
			if (len > this.size - this.count) {
				Debug.outputDebugMessage("Critical error in BufferQueue: buffer overflow error");
				len = this.size - this.count;
			}
			for (int idx = 0; idx < len; ++idx) {
				// Slots wrap around the end of the array: with tail 6, size 8 and len 3, the
				// writes go to 6, 7 and 0, and tail becomes 1.
				this.shortBuffer[(this.tail + idx) % this.size] = inbuf[idx+offset];
			}

			try {
				this.semaphoreCount.acquire();
			} catch (InterruptedException e) {
				this.semaphoreAppend.release();
				return;
			}
			this.tail = (this.tail + len) % this.size;
			this.count += len;
			this.semaphoreCount.release();

			this.semaphoreAppend.release();
		} catch (InterruptedException e) {
			return;
		}
	}

	public int read(short[] outbuf) {
		if (outbuf != null) {
			return read(outbuf, 0, outbuf.length);
		}
		return 0;
	}

	public int read(short[] outbuf, int offset, int len) {
		if (outbuf == null)
			return 0;

		if (outbuf.length < (offset + len)) {
			Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
		}

		int idx = 0;
		int return_len = 0;
		try {
			this.semaphoreRead.acquire();

			for (idx = 0; idx < len; ++idx) {
				// Stops at the current count, so the return value is min(len, count).
				if (idx == this.count) {
					break;
				}

				outbuf[idx+offset] = this.shortBuffer[(this.head + idx) % this.size];
				++return_len;
			}

			// If interrupted here, data has already been copied to outbuf but is not consumed, and
			// 0 is returned.
			try {
				this.semaphoreCount.acquire();
			} catch (InterruptedException e) {
				this.semaphoreRead.release();
				return 0;
			}
			this.head = (this.head + return_len) % this.size;
			this.count -= return_len;
			this.semaphoreCount.release();

			this.semaphoreRead.release();

		} catch (InterruptedException e) {
			return 0;
		}

		return return_len;
	}

	public int peek(short[] outbuf) {
		if (outbuf != null) {
			return peek(outbuf, 0, outbuf.length);
		}
		return 0;
	}

	/**
	 * Same copy as read but leaves head and count unchanged, so the same data can be read again.
	 */
	public int peek(short[] outbuf, int offset, int len) {
		if (outbuf == null)
			return 0;

		if (outbuf.length < (offset + len)) {
			Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
		}

		int idx = 0;
		int return_len = 0;
		try {
			this.semaphoreRead.acquire();
			for (idx = 0; idx < len; ++idx) {
				if (idx == this.count) {
					break;
				}

				outbuf[idx+offset] = this.shortBuffer[(this.head + idx) % this.size];
				++return_len;
			}

			this.semaphoreRead.release();
		} catch (InterruptedException e) {
			return 0;
		}

		return return_len;
	}

	/**
	 * Consumes len items without copying them, typically after peek. It does not check len against
	 * count and always returns 0.
	 */
	public int markRead(int len) {
		try {
			semaphoreRead.acquire();
			try {
				this.semaphoreCount.acquire();
			} catch (InterruptedException e) {
				semaphoreRead.release();
				return 0;
			}
			head = (head + len) % size;
			this.count -= len;
			this.semaphoreCount.release();

			semaphoreRead.release();

		} catch (InterruptedException e) {
			return 0;
		}

		return 0;
	}

	public int getCapacity() {
		return this.size;
	}
}
