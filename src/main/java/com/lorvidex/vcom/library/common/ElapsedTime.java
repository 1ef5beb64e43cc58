/*
 * Timer that reports whether more than a set number of milliseconds have passed since a wall-clock
 * start.
 */
package com.lorvidex.vcom.library.common;

public class ElapsedTime {
	 
	private long startTimeInMs;
	private int timeSpanInMs;
	 
	/**
	 * Start and span both stay 0, so isElapsed is true.
	 */
	public ElapsedTime() {
	}
	 
	public ElapsedTime(int timeSpanInMs) {
		this.timeSpanInMs = timeSpanInMs;
		startTimeInMs = System.currentTimeMillis();
	}
	 
	public ElapsedTime(int timeSpanInMs, boolean expiredInitially) {
		this.timeSpanInMs = timeSpanInMs;
		if (expiredInitially) {
			// Moving the start back by the span plus 100 ms makes isElapsed true at once.
			startTimeInMs = System.currentTimeMillis() - timeSpanInMs - 100;
		}
		else {
			startTimeInMs = System.currentTimeMillis();
		}
	}
	 
	public void set(int timeSpanInMs) {
		this.timeSpanInMs = timeSpanInMs;
		startTimeInMs = System.currentTimeMillis();
	}
	 
	public void reset() {
		startTimeInMs = System.currentTimeMillis();
	}
	 
	public boolean isElapsed() {
		// The test is strictly greater: with a span of 500, it turns true only at 501 ms.
		return timeSpanInMs < (System.currentTimeMillis() - startTimeInMs);
	}
	 
}
