package com.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.types.LorlelioDefines.BatteryState;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device load and battery figures for the server's status requests. Each load is measured since
 * the previous call (the counters of the previous call are kept), so nothing waits.
 */
public class AndroidProcessorStatistics extends AbstractProcessorStatistics
{
	private final Context mContext;

	// /proc/stat counters of the previous call; 0 at first, so the first load is the one since boot
	private long mLastBusyTicks;
	private long mLastTotalTicks;

	// this process's CPU time and the wall clock at the previous call, in ms
	private long mLastCpuTimeMillis;
	private long mLastWallTimeMillis;

	public AndroidProcessorStatistics(Context context)
	{
		mContext = context.getApplicationContext();
		mLastCpuTimeMillis = Process.getElapsedCpuTime();
		mLastWallTimeMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * @return the share of the device's CPU time that was busy since the previous call; 0 when
	 * /proc/stat cannot be read (apps may not read it from Android 8 on)
	 */
	@Override
	public float getSystemLoad()
	{
		long busy = 0;
		long total = 0;
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
			try
			{
				// "cpu  user nice system idle iowait irq softirq steal ..."
				String[] toks = reader.readLine().trim().split("\\s+");
				for (int i = 1; i < toks.length && i <= 8; i++)
				{
					long ticks = Long.parseLong(toks[i]);
					total += ticks;
					if (i != 4 && i != 5) // idle, iowait
						busy += ticks;
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			return 0;
		}

		long busyDelta = busy - mLastBusyTicks;
		long totalDelta = total - mLastTotalTicks;
		mLastBusyTicks = busy;
		mLastTotalTicks = total;
		return totalDelta > 0 ? (float) busyDelta / totalDelta : 0;
	}

	/**
	 * @return this process's share of all the processors' time since the previous call
	 */
	@Override
	public float getProcessorLoad()
	{
		long cpuTime = Process.getElapsedCpuTime();
		long wallTime = SystemClock.elapsedRealtime();
		long cpuDelta = cpuTime - mLastCpuTimeMillis;
		long wallDelta = wallTime - mLastWallTimeMillis;
		mLastCpuTimeMillis = cpuTime;
		mLastWallTimeMillis = wallTime;
		if (wallDelta <= 0)
			return 0;
		return (float) cpuDelta / wallDelta / Runtime.getRuntime().availableProcessors();
	}

	@Override
	public byte getBatteryLevel()
	{
		Intent battery = getBatteryIntent();
		if (battery == null)
			return 0;
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0)
			return 0;
		return (byte) (level * 100 / scale);
	}

	@Override
	public BatteryState getBatteryState()
	{
		Intent battery = getBatteryIntent();
		int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		switch (status)
		{
			case BatteryManager.BATTERY_STATUS_CHARGING:
				return BatteryState.BATTERY_STATE_CHARGING;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				return BatteryState.BATTERY_STATE_DISCHARGING;
			case BatteryManager.BATTERY_STATUS_FULL:
				return BatteryState.BATTERY_STATE_FULL;
			default:
				return BatteryState.BATTERY_STATE_UNKNOWN;
		}
	}

	/**
	 * The last battery broadcast, kept by the system (sticky): reading it registers no receiver.
	 */
	private Intent getBatteryIntent()
	{
		return mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
