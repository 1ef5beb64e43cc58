package com.lorvidex.vcom.library.common;

/**
 * Logging interface used by the library's audio threads; each platform supplies its own implementation.
 */
public interface VCOMLogger
{
	void debug(String message);
	void trace(String message);
	void error(String message);
}
