package com.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as shown in the call history.
 */
public class SmartDateTimeUtil
{
	/**
	 * @return the local date and time as "yyyy-MM-dd HH:mm:ss": short, and its strings sort in
	 * time order (the call history is sorted by this text)
	 */
	public static String getDateString_shortAndSmart(Date date)
	{
		// SimpleDateFormat is not thread-safe: a new one per call
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}
}
