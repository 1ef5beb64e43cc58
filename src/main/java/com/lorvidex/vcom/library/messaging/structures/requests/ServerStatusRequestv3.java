package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.nio.ByteBuffer;

/**
 * SERVER_STATUS_REQUEST payload for servers from 3.1.1.7 up to 4.0.0.23, 24 bytes: the 18 bytes of
 * ServerStatusRequestv2, then
 * <pre>
 * 18  max jitter          i16  ms since the previous request
 * 20  jitter buffer size  i16  ms
 * 22  battery level        u8  percent
 * 23  battery state        u8  LorlelioDefines.BatteryState value
 * </pre>
 */
public class ServerStatusRequestv3 extends ServerStatusRequestv2
{
	//Message Structure Fields
	protected short wMaxJitterInMs;
	protected short wJitterBufferSizeInMs;
	protected byte ucBatteryLevel;
	protected LorlelioDefines.BatteryState ucBatteryState;

	public ServerStatusRequestv3(int uiCumulativePacketsReceived, int uiCumulativeReceivePacketsLost,
			int uiCumulativeReceiveBytesBeforeDecoding, int uiCumulativeSendBytesAfterEncoding,
			byte ucSystemLoad, byte ucProcessLoad, short wMaxJitterInMs, short wJitterBufferSizeInMs,
			byte ucBatteryLevel, LorlelioDefines.BatteryState ucBatteryState)
	{
		super(uiCumulativePacketsReceived, uiCumulativeReceivePacketsLost, uiCumulativeReceiveBytesBeforeDecoding,
				uiCumulativeSendBytesAfterEncoding, ucSystemLoad, ucProcessLoad);
		this.wMaxJitterInMs = wMaxJitterInMs;
		this.wJitterBufferSizeInMs = wJitterBufferSizeInMs;
		this.ucBatteryLevel = ucBatteryLevel;
		this.ucBatteryState = ucBatteryState;
	}

	@Override
	protected int sizeOf()
	{
		return(super.sizeOf() + 6);
	}

	@Override
	protected void putFields(ByteBuffer dataBuffer)
	{
		super.putFields(dataBuffer);
		dataBuffer.putShort(wMaxJitterInMs);
		dataBuffer.putShort(wJitterBufferSizeInMs);
		dataBuffer.put(ucBatteryLevel);
		dataBuffer.put(ucBatteryState.toByte());
	}
}
