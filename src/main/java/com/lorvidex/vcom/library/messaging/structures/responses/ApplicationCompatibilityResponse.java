package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.nio.ByteBuffer;

/**
 * APPLICATION_COMPATIBILITY_RESPONSE payload (server to client), exactly 12 bytes, little-endian
 * (ServerConnectionUpdateSubHandler treats any other length as incompatible):
 * <pre>
 *  0  application identifier  i32  echoed from the request
 *  4  latest version          i32  newest version the server offers
 *  8  compatible               u8  non-zero = this client version may log in
 *  9  update available         u8  non-zero = an update can be downloaded (desktop only)
 * 10  reserved                2 B
 * </pre>
 */
public class ApplicationCompatibilityResponse
{
	//Message Structure Fields
	private int applicationIdentifer;
	private int applicationVersion;
	private boolean bCompatibleVersion;
	private boolean bUpdateAvailable;

	//Construct the message object by parsing incoming data
	public ApplicationCompatibilityResponse(byte[] messageData)
	{
		ByteBuffer wrappedData = NetworkBuffer.newByteBuffer(messageData);
		this.applicationIdentifer = wrappedData.getInt();
		this.applicationVersion = wrappedData.getInt();
		this.bCompatibleVersion = wrappedData.get() != 0;
		this.bUpdateAvailable = wrappedData.get() != 0;
	}

	public boolean isCompatibleVersion()
	{
		return(bCompatibleVersion);
	}

	public boolean isUpdateAvailable()
	{
		return(bUpdateAvailable);
	}
}
