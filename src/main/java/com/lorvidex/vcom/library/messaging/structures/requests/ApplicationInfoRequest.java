package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * APPLICATION_INFO_REQUEST payload, 4 bytes, little-endian:
 * <pre>
 * 0  application identifier  i32
 * </pre>
 */
public class ApplicationInfoRequest
{
	//Message Structure Fields
	public int applicationIdentifer;

	//Methods to generate the raw network data for the request
	public final byte[] toByteArray()
	{
		ByteBuffer dataBuffer = ByteBuffer.allocate(4);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		dataBuffer.putInt(applicationIdentifer);
		return(dataBuffer.array());
	}
}
