package com.util;

/**
 * A selector press as it was recognised: when, and in which zone of the selector. The time is
 * that of System.currentTimeMillis(); a release measures the hold against it.
 */
public class UserMotion
{
	/** The zone pressed: talk, listen, or the split zone that does both. */
	public enum SelectorTouchType { TX, RX, SPLIT }

	public final long timeStampMillis;

	/** null when a scroll cancelled the press */
	public final SelectorTouchType touchType;

	public UserMotion(long timeStampMillis, SelectorTouchType touchType)
	{
		this.timeStampMillis = timeStampMillis;
		this.touchType = touchType;
	}
}
