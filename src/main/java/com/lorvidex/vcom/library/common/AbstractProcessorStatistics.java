package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.types.LorlelioDefines;

/**
 * Device load and battery figures reported to the server in each status request.
 * Called once a second on the connection thread: implementations must not block.
 */
public abstract class AbstractProcessorStatistics
{
	/** @return the whole system's processor load, 0..1 */
	public abstract float getSystemLoad();

	/** @return this process's processor load, 0..1 */
	public abstract float getProcessorLoad();

	/** @return the battery level in percent, 0..100 */
	public abstract byte getBatteryLevel();

	public abstract LorlelioDefines.BatteryState getBatteryState();
}
