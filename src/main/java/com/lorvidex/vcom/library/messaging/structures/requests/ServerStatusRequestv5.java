package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.nio.ByteBuffer;

/**
 * SERVER_STATUS_REQUEST payload for servers from 4.0.0.23, 46 bytes: the 24 bytes of
 * ServerStatusRequestv3, then
 * <pre>
 * 24  geo position  22 B  GeoMappingPosition.toByteArray(): latitude f64, longitude f64,
 *                         altitude i16 (m), heading i16 (degrees), speed i16 (m/s)
 * </pre>
 */
public class ServerStatusRequestv5 extends ServerStatusRequestv3
{
	//Message Structure Fields
	protected GeoMappingPosition geoMappingPosition;

	public ServerStatusRequestv5(int uiCumulativePacketsReceived, int uiCumulativeReceivePacketsLost,
			int uiCumulativeReceiveBytesBeforeDecoding, int uiCumulativeSendBytesAfterEncoding,
			byte ucSystemLoad, byte ucProcessLoad, short wMaxJitterInMs, short wJitterBufferSizeInMs,
			byte ucBatteryLevel, LorlelioDefines.BatteryState ucBatteryState, GeoMappingPosition geoMappingPosition)
	{
		super(uiCumulativePacketsReceived, uiCumulativeReceivePacketsLost, uiCumulativeReceiveBytesBeforeDecoding,
				uiCumulativeSendBytesAfterEncoding, ucSystemLoad, ucProcessLoad, wMaxJitterInMs, wJitterBufferSizeInMs,
				ucBatteryLevel, ucBatteryState);
		this.geoMappingPosition = geoMappingPosition;
	}

	@Override
	protected int sizeOf()
	{
		return(super.sizeOf() + GeoMappingPosition.STRUCT_SIZE);
	}

	@Override
	protected void putFields(ByteBuffer dataBuffer)
	{
		super.putFields(dataBuffer);
		dataBuffer.put(geoMappingPosition.toByteArray());
	}
}
