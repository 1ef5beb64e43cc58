package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.nio.ByteBuffer;

/**
 * CLIENT_LOGIN_REJECTED payload (server to client), 1 byte:
 * <pre>
 * 0  login response code  u8  LorlelioMessages.LoginResponseCode value (1 unknown user,
 *                             2 duplicate login, 3 incompatible version, 4 suspended,
 *                             5 incorrect client type, 7 insufficient licences, ...)
 * </pre>
 */
public class ClientLoginRejectedMessage
{
	//Message Structure Fields
	private LorlelioMessages.LoginResponseCode loginResponseCode;

	//Construct the message object by parsing the incoming buffer from its current position
	public ClientLoginRejectedMessage(ByteBuffer wrappedData)
	{
		this.loginResponseCode = LorlelioMessages.LoginResponseCode.get(wrappedData.get());
	}

	public LorlelioMessages.LoginResponseCode getLoginResponseCode()
	{
		return(loginResponseCode);
	}
}
