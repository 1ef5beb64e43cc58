/*
 * Writes debug messages to the Android log under one fixed tag, unless the static debuggingEnabled
 * switch is turned off.
 */
package com.lorlelio.vcom.android.common;

import android.util.Log;

import com.lorvidex.vcom.library.common.Debug;

public class AndroidDebug extends Debug {
	
	public static boolean debuggingEnabled = true;
	
	public static void outputDebugMessage(String message) {
		if (!debuggingEnabled) {
			return;
		}

        Log.d("AndroidVoipLib", message);	
	}   
	
}
