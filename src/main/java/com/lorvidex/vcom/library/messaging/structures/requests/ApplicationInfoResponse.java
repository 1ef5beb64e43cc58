package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.nio.ByteBuffer;

/**
 * APPLICATION_INFO_RESPONSE payload (server to client), 12 bytes, little-endian:
 * <pre>
 *  0  application version   i32  version of the offered update
 *  4  application size      i32  total bytes of all components
 *  8  number of components  i16
 * 10  prompt                 u8  non-zero = ask the user before updating
 * 11  reserved               u8
 * </pre>
 */
public class ApplicationInfoResponse
{
	//Message Structure Fields
	public int applicationVersion;
	public int applicationSize;
	public short numComponents;
	public boolean prompt;

	//Construct the message object by parsing incoming data
	public ApplicationInfoResponse(byte[] messageData)
	{
		ByteBuffer wrappedData = NetworkBuffer.newByteBuffer(messageData);
		this.applicationVersion = wrappedData.getInt();
		this.applicationSize = wrappedData.getInt();
		this.numComponents = wrappedData.getShort();
		this.prompt = wrappedData.get() != 0;
	}
}
