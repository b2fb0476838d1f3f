package com.bp.gccc;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short texts such as the remembered password: AES with a fixed key,
 * stored as Base64 text.
 */
public class StringEncrypter
{
	private static final SecretKeySpec key = new SecretKeySpec("gccc-remembered!".getBytes(), "AES");

	/**
	 * Returns the Base64 form of the encrypted UTF-8 bytes, or null when anything fails, including
	 * null text. A new Cipher is made on each call because Cipher instances hold state.
	 */
	public static String encrypt(String text)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for text that was not made by encrypt.
	 */
	public static String decrypt(String text)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
