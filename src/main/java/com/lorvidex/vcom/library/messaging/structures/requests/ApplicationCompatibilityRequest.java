package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * APPLICATION_COMPATIBILITY_REQUEST payload, 8 bytes, little-endian:
 * <pre>
 * 0  application identifier  i32  LorlelioDefines.ApplicationID value
 * 4  application version     i32  Version.getVersion() packing
 * </pre>
 */
public class ApplicationCompatibilityRequest
{
	//Message Structure Fields
	public int applicationIdentifer;
	public int applicationVersion;

	//Methods to generate the raw network data for the request
	public final byte[] toByteArray()
	{
		ByteBuffer dataBuffer = ByteBuffer.allocate(8);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		dataBuffer.putInt(applicationIdentifer);
		dataBuffer.putInt(applicationVersion);
		return(dataBuffer.array());
	}
}
