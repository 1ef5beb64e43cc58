package com.lorvidex.vcom.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CTR audio frame encryption for AudioTx and AudioRx, looked up by reflection in
 * NetworkEventHandler. Every frame starts from a 16 zero-byte counter, so decrypting is the same
 * operation as encrypting. The key is 16 or 32 bytes.
 */
public class CryptoManager
{
	private static final byte[] ZERO_COUNTER = new byte[16];

	public byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException
	{
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	public byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException
	{
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(ZERO_COUNTER));
		return cipher.doFinal(data);
	}
}
