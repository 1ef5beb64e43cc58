package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.LorlelioDefines;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * CLIENT_LOGIN_ACCEPTED payload (server to client), 212 bytes, little-endian:
 * <pre>
 *   0  client id                 i16  the client's label index (audio packets, UDP test packet)
 *   2  reserved                  i16
 *   4  server software version   u32  Version.getVersion(String) packing, e.g. 5.0.0.0 = 0x50000000
 *   8  talk label description   102 B  UTF-16LE, NUL-terminated or zero-padded
 * 110  listen label description 102 B  UTF-16LE, NUL-terminated or zero-padded
 * </pre>
 */
public class ClientLoginAcceptedMessage
{
	private static final int DESCRIPTION_FIELD_SIZE = 2 * (LorlelioDefines.MAX_LABEL_DESCRIPTION_LENGTH + 1);

	//Message Structure Fields
	private short siClientId;
	private int dwSoftwareVersion;
	private String talkLabelDescription;
	private String listenLabelDescription;

	//Construct the message object by parsing the incoming buffer from its current position
	public ClientLoginAcceptedMessage(ByteBuffer wrappedData) throws UnsupportedEncodingException
	{
		this.siClientId = wrappedData.getShort();
		wrappedData.getShort(); // reserved
		this.dwSoftwareVersion = wrappedData.getInt();
		byte[] descriptionBytes = new byte[DESCRIPTION_FIELD_SIZE];
		wrappedData.get(descriptionBytes);
		this.talkLabelDescription = LorlelioMessages.truncateToNull(new String(descriptionBytes, LorlelioMessages.DEFAULT_CHARSET));
		wrappedData.get(descriptionBytes);
		this.listenLabelDescription = LorlelioMessages.truncateToNull(new String(descriptionBytes, LorlelioMessages.DEFAULT_CHARSET));
	}

	public short getClientId()
	{
		return(siClientId);
	}

	public int getDwSoftwareVersion()
	{
		return(dwSoftwareVersion);
	}

	public String getTalkLabelDescription()
	{
		return(talkLabelDescription);
	}

	public String getListenLabelDescription()
	{
		return(listenLabelDescription);
	}
}
