/*
 * Prints messages to standard output only while debuggingEnabled is true.
 */
package com.lorvidex.vcom.library.common;

public class Debug {
		 
	public static boolean debuggingEnabled = true;
	 
	public static void outputDebugMessage(String message) {
		if (!debuggingEnabled) {
			return;
		}
		System.out.println(message);
	}
	 
}
