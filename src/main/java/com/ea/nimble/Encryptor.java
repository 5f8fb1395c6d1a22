/*
 * Turns persistence bytes into an AES block prefixed with its IV, and back again, using a key
 * fixed per application package. encrypt draws a fresh IV on every call and puts it in the first
 * 16 bytes; decrypt takes the IV from there and deciphers the rest, so both sides must keep that
 * layout.
 */
package com.ea.nimble;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts persistence bytes with AES (CBC, PKCS5 padding, a random IV ahead of the
 * cipher text). The key is derived from the application's package name, so only this application
 * reads its persistences back.
 */

public class Encryptor
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec m_key;

	public Encryptor()
	{
		// Needs ApplicationEnvironment registered first; without it, getComponent returns null and
		// construction fails.
		String packageName = ApplicationEnvironment.getComponent().getApplicationContext().getPackageName();
		byte[] digest;

		try
		{
			digest = MessageDigest.getInstance("SHA-256").digest(packageName.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("No key for the persistence encryption", e);
		}

		// SHA-256 gives 32 bytes, and the first 16 of them make an AES-128 key.
		m_key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException
	{
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, m_key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);

		// Example: 20 bytes of input pad to 32 bytes of cipher text, so the result is 16 + 32 = 48
		// bytes.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, m_key, new IvParameterSpec(data, 0, IV_LENGTH));
		// Input shorter than 16 bytes holds no full IV, and the IvParameterSpec constructor
		// rejects it.
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}
}
