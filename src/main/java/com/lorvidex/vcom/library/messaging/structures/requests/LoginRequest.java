package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.types.LorlelioDefines;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CLIENT_LOGIN_REQUEST payload, 94 bytes, little-endian:
 * <pre>
 *  0  user name      42 B  UTF-16LE, at most 20 characters, zero-padded (always NUL-terminated)
 * 42  user password  42 B  UTF-16LE, at most 20 characters, zero-padded
 * 84  client type     u8   LabelType value
 * 85  reserved        u8   0
 * 86  login time 1   i32   seconds since 1970 UTC
 * 90  login time 2   i32   0
 * </pre>
 */
public class LoginRequest
{
	private static final int SIZE = 94;
	private static final int NAME_FIELD_SIZE = 2 * (LorlelioDefines.MAX_LOGIN_NAME_LENGTH + 1);
	private static final int PASSWORD_FIELD_SIZE = 2 * (LorlelioDefines.MAX_LOGIN_PASSWORD_LENGTH + 1);

	//Message Structure Fields
	private String userName = "";
	private String userPassword = "";
	private byte clientType;
	private int loginTime1;

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setUserPassword(String userPassword)
	{
		this.userPassword = userPassword;
	}

	public void setClientType(byte clientType)
	{
		this.clientType = clientType;
	}

	public void setLoginTime1(int loginTime1)
	{
		this.loginTime1 = loginTime1;
	}

	//Methods to generate the raw network data for the request
	public final byte[] toByteArray() throws UnsupportedEncodingException
	{
		ByteBuffer dataBuffer = ByteBuffer.allocate(SIZE);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		putString(dataBuffer, userName, LorlelioDefines.MAX_LOGIN_NAME_LENGTH, NAME_FIELD_SIZE);
		putString(dataBuffer, userPassword, LorlelioDefines.MAX_LOGIN_PASSWORD_LENGTH, PASSWORD_FIELD_SIZE);
		dataBuffer.put(clientType);
		dataBuffer.put((byte) 0);
		dataBuffer.putInt(loginTime1);
		dataBuffer.putInt(0);
		return(dataBuffer.array());
	}

	// Writes s, cut to maxChars characters, into a zero-filled field of fieldSize bytes
	private static void putString(ByteBuffer dataBuffer, String s, int maxChars, int fieldSize) throws UnsupportedEncodingException
	{
		if (s.length() > maxChars)
			s = s.substring(0, maxChars);
		byte[] field = new byte[fieldSize];
		byte[] text = s.getBytes(LorlelioMessages.DEFAULT_CHARSET);
		System.arraycopy(text, 0, field, 0, text.length);
		dataBuffer.put(field);
	}
}
