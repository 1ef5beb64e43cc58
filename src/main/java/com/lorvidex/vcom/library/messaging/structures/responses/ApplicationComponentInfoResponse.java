package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * APPLICATION_COMPONENT_INFO_RESPONSE payload (server to client), 8 + n bytes, little-endian:
 * <pre>
 * 0  file size        u32  bytes of this component
 * 4  execute status    u8  LorlelioMessages.ExecuteStatus value (0 = do not execute)
 * 5  reserved         3 B
 * 8  file name        n B  UTF-16LE up to the end of the payload (at most 260 characters,
 *                          520 B), NUL-terminated or zero-padded; a plain name, no directories
 * </pre>
 */
public class ApplicationComponentInfoResponse
{
	//Message Structure Fields
	private long dwFileSize;
	private byte ucExecuteStatus;
	private String fileName;

	//Construct the message object by parsing incoming data
	public ApplicationComponentInfoResponse(byte[] messageData)
	{
		ByteBuffer wrappedData = NetworkBuffer.newByteBuffer(messageData);
		this.dwFileSize = wrappedData.getInt() & 0xFFFFFFFFL;
		this.ucExecuteStatus = wrappedData.get();
		wrappedData.get(new byte[3]); // reserved
		byte[] fileNameBytes = new byte[wrappedData.remaining()];
		wrappedData.get(fileNameBytes);
		this.fileName = LorlelioMessages.truncateToNull(new String(fileNameBytes, Charset.forName(LorlelioMessages.DEFAULT_CHARSET)));
	}

	public String getFileName()
	{
		return(fileName);
	}

	public long getFileSize()
	{
		return(dwFileSize);
	}

	public byte getExecuteStatus()
	{
		return(ucExecuteStatus);
	}
}
