package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.nio.ByteBuffer;

/**
 * APPLICATION_ID payload (server to client, optional), 8 bytes, little-endian:
 * <pre>
 * 0  application identifier  i32  the server's application id
 * 4  application version     i32  Version.getVersion(String) packing
 * </pre>
 */
public class ApplicationId
{
	//Message Structure Fields
	private int applicationIdentifer;
	private int applicationVersion;

	//Construct the message object by parsing incoming data
	public ApplicationId(byte[] messageData)
	{
		ByteBuffer wrappedData = NetworkBuffer.newByteBuffer(messageData);
		this.applicationIdentifer = wrappedData.getInt();
		this.applicationVersion = wrappedData.getInt();
	}

	public int getApplicationIdentifer()
	{
		return(applicationIdentifer);
	}

	public int getApplicationVersion()
	{
		return(applicationVersion);
	}
}
