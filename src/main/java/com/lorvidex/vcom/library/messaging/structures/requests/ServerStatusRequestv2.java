package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SERVER_STATUS_REQUEST payload for servers older than 3.1.1.7, 18 bytes, little-endian:
 * <pre>
 *  0  cumulative packets received           i32
 *  4  cumulative receive packets lost       i32
 *  8  cumulative receive bytes before decoding  i32
 * 12  cumulative send bytes after encoding  i32
 * 16  system load                            u8  percent
 * 17  process load                           u8  percent
 * </pre>
 * ServerStatusRequestv3 and ServerStatusRequestv5 append their fields after these.
 */
public class ServerStatusRequestv2
{
	//Message Structure Fields
	protected int uiCumulativePacketsReceived;
	protected int uiCumulativeReceivePacketsLost;
	protected int uiCumulativeReceiveBytesBeforeDecoding;
	protected int uiCumulativeSendBytesAfterEncoding;
	protected byte ucSystemLoad;
	protected byte ucProcessLoad;

	public ServerStatusRequestv2(int uiCumulativePacketsReceived, int uiCumulativeReceivePacketsLost,
			int uiCumulativeReceiveBytesBeforeDecoding, int uiCumulativeSendBytesAfterEncoding,
			byte ucSystemLoad, byte ucProcessLoad)
	{
		this.uiCumulativePacketsReceived = uiCumulativePacketsReceived;
		this.uiCumulativeReceivePacketsLost = uiCumulativeReceivePacketsLost;
		this.uiCumulativeReceiveBytesBeforeDecoding = uiCumulativeReceiveBytesBeforeDecoding;
		this.uiCumulativeSendBytesAfterEncoding = uiCumulativeSendBytesAfterEncoding;
		this.ucSystemLoad = ucSystemLoad;
		this.ucProcessLoad = ucProcessLoad;
	}

	protected int sizeOf()
	{
		return(18);
	}

	// Writes this version's fields; subclasses write the base fields first, then their own
	protected void putFields(ByteBuffer dataBuffer)
	{
		dataBuffer.putInt(uiCumulativePacketsReceived);
		dataBuffer.putInt(uiCumulativeReceivePacketsLost);
		dataBuffer.putInt(uiCumulativeReceiveBytesBeforeDecoding);
		dataBuffer.putInt(uiCumulativeSendBytesAfterEncoding);
		dataBuffer.put(ucSystemLoad);
		dataBuffer.put(ucProcessLoad);
	}

	//Methods to generate the raw network data for the request
	public final byte[] toByteArray()
	{
		ByteBuffer dataBuffer = ByteBuffer.allocate(sizeOf());
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		putFields(dataBuffer);
		return(dataBuffer.array());
	}
}
