package com.util;

import android.util.Log;

import com.lorvidex.vcom.library.common.VCOMLogger;

/**
 * VCOMLogger for the library's audio threads, writing to the Android log. Messages may be null
 * (an exception's getMessage()), which Log rejects, so they are passed through String.valueOf.
 */
public class CustomLogger implements VCOMLogger
{
	private static final String LOG_TAG = "VCOM";
	private static final CustomLogger instance = new CustomLogger();

	public static CustomLogger getInstance()
	{
		return instance;
	}

	@Override
	public void debug(String message)
	{
		Log.d(LOG_TAG, String.valueOf(message));
	}

	@Override
	public void trace(String message)
	{
		Log.v(LOG_TAG, String.valueOf(message));
	}

	@Override
	public void error(String message)
	{
		Log.e(LOG_TAG, String.valueOf(message));
	}
}
