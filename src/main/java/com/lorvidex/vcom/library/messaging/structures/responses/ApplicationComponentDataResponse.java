package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.nio.ByteBuffer;

/**
 * APPLICATION_COMPONENT_DATA_RESPONSE payload (server to client), 4 + blockSize bytes,
 * little-endian:
 * <pre>
 * 0  block       i16  0-based block index within the component
 * 2  block size  u16  bytes of data that follow, at most 16350
 * 4  data        blockSize B
 * </pre>
 */
public class ApplicationComponentDataResponse
{
	//Message Structure Fields
	private short wBlock;
	private int wBlockSize;
	private byte[] ucBlockData;

	//Construct the message object by parsing incoming data
	public ApplicationComponentDataResponse(byte[] messageData)
	{
		ByteBuffer wrappedData = NetworkBuffer.newByteBuffer(messageData);
		this.wBlock = wrappedData.getShort();
		this.wBlockSize = wrappedData.getShort() & 0xFFFF;
		// Exactly wBlockSize bytes: the caller writes the whole array to the component file
		this.ucBlockData = new byte[wBlockSize];
		wrappedData.get(ucBlockData);
	}

	public short getwBlock()
	{
		return(wBlock);
	}

	public int getwBlockSize()
	{
		return(wBlockSize);
	}

	public byte[] getUcBlockData()
	{
		return(ucBlockData);
	}
}
