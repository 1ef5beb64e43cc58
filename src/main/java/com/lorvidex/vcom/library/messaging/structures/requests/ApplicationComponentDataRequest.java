package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * APPLICATION_COMPONENT_DATA_REQUEST payload, 8 bytes, little-endian:
 * <pre>
 * 0  application identifier  i32
 * 4  component               i16  0-based component index
 * 6  block                   i16  0-based block index within the component
 * </pre>
 */
public class ApplicationComponentDataRequest
{
	//Message Structure Fields
	public int applicationIdentifer;
	public short component;
	public short block;

	//Methods to generate the raw network data for the request
	public final byte[] toByteArray()
	{
		ByteBuffer dataBuffer = ByteBuffer.allocate(8);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		dataBuffer.putInt(applicationIdentifer);
		dataBuffer.putShort(component);
		dataBuffer.putShort(block);
		return(dataBuffer.array());
	}
}
