/*
 * Static encryption helpers. rsaEncrypt encrypts text in chunks with a public key built from
 * embedded Base64 modulus and exponent strings. The AES pair encrypts and decrypts with either a
 * built-in key or the raw bytes of a caller-supplied key string, using Base64 for the ciphertext.
 * The non-private methods return null on any failure. Hashing helpers produce hex or Base64
 * digests, and deriveKey turns a hex digest into key text.
 */
package t5.sdk;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Protector {

	/**
	 * The same transformation string is used for both encryption and decryption, so the provider's
	 * default mode and padding apply to both directions.
	 */
	private static final String algorithm = "AES";

	// Encrypts the message with the built-in public key.
	protected static String rsaEncrypt(String message) {

		try {
			byte[] modulusBytes = Base64.decode(T5BillOptionTypes.decodeString(""));
			byte[] exponentBytes = Base64.decode(T5BillOptionTypes.decodeString(""));

			// Signum 1 reads the bytes as an unsigned magnitude, so a leading byte with its high
			// bit set does not make the value negative.
			BigInteger modulus = new BigInteger(1, modulusBytes);
			BigInteger exponent = new BigInteger(1, exponentBytes);

			RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory fact = KeyFactory.getInstance(T5BillOptionTypes.decodeString(""));
			PublicKey publicKey = fact.generatePublic(rsaPubKey);

			// get the cipher object
			final Cipher cipher = Cipher.getInstance(T5BillOptionTypes.decodeString(""));

			// encrypt the plain text using the public key
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// Encrypts the bytes of the String in blocks of at most 117 bytes
			// and joins the Base64 of each encrypted block in the same order.
			byte[] cipherText = null;
			byte[] plainTextBytes = message.getBytes("");
			int inputLen = plainTextBytes.length;
			int maxLength = 117;// maximum length allowed to Encrypt at a time
			int offSet = 0;// Offset from where the string is picked
			String encryptedString = "";// initiallizing our encrypted string

			// The plaintext is cut into 117-byte chunks, each encrypted and Base64-encoded
			// separately, and the pieces are concatenated with no separator. For example, 250
			// bytes give chunks of 117, 117 and 16. An empty message skips the loop and returns
			// the empty string.
			while (inputLen - offSet > 0) {
				// The comparison uses >=, so a remainder of exactly 117 bytes goes through this
				// full-chunk branch.
				if ((inputLen - offSet) >= maxLength) {
					byte[] tData = new byte[maxLength];// Temporary byte array to hold the bytes to encrypt.
					System.arraycopy(plainTextBytes, offSet, tData, 0,
							tData.length);
					cipherText = cipher.doFinal(tData);
					offSet += tData.length;
					encryptedString = encryptedString
							+ Base64.encodeBytes(cipherText);// Append to the encrypted String.
				} else {
					int siz = inputLen - offSet;
					byte[] tData = new byte[siz];
					System.arraycopy(plainTextBytes, offSet, tData, 0,
							tData.length);
					cipherText = cipher.doFinal(tData);

					offSet += tData.length;

					encryptedString = encryptedString
							+ Base64.encodeBytes(cipherText);
				}
			}
			return encryptedString;

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Returns the lowercase hex form of the digest, two characters per byte, or null if the
	 * algorithm is unavailable. The input is encoded with the platform default charset.
	 */
	private static String digestHex(final String password) {
		try {
			MessageDigest digest = MessageDigest
					.getInstance(T5BillOptionTypes.decodeString(""));
			digest.reset();
			digest.update(password.getBytes());
			byte[] mdbytes = digest.digest();
			int i = 0;
			String pas = "";
			while (i < mdbytes.length) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
				// example, byte 0x0a becomes 266, which is "10a", which becomes "0a".
				pas += Integer.toString((mdbytes[i++] & 0xff) + 0x100, 16)
						.substring(1);
			}

			return pas;

		} catch (NoSuchAlgorithmException e) {
			LogHelper.error(Protector.class.getSimpleName(), T5BillOptionTypes.decodeString(""), e);
		}
		return null;
	}

	/**
	 * The key string's default-charset bytes are used directly as the AES key. AES accepts only
	 * 16, 24 or 32 bytes, so any other length fails in init and yields null.
	 */
	protected static String aesDecrypt(String encryptedString, String key) {
		String decryptedStr = null;
		try {
			Key keySpec = keyFromString(key);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			byte[] output = cipher.doFinal(Base64.decode(encryptedString));

			// Decrypted bytes are decoded with the platform default charset, matching the
			// getBytes() call in aesEncrypt.
			decryptedStr = new String(output);

		} catch (Exception e) {
			LogHelper.error(Protector.class.getSimpleName(), T5BillOptionTypes.decodeString(""), e);
		}

		return decryptedStr;
	}

	protected static String aesDecrypt(String encryptedString) {
		String decryptedStr = null;
		try {
			Key keySpec = defaultKey();
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			byte[] output = cipher.doFinal(Base64.decode(encryptedString));

			decryptedStr = new String(output);

		} catch (Exception e) {
			LogHelper.error(Protector.class.getSimpleName(), T5BillOptionTypes.decodeString(""), e);
		}

		return decryptedStr;
	}

	/**
	 * Encrypts with the built-in key, so the output can be reversed only by the one-argument
	 * aesDecrypt.
	 */
	protected static String aesEncrypt(String data) {
		String encryptedStr = null;

		try {

			Key keySpec = defaultKey();

			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] output = cipher.doFinal(data.getBytes());

			encryptedStr = Base64.encodeBytes(output);

		} catch (Exception e) {
			LogHelper.error(Protector.class.getSimpleName(), T5BillOptionTypes.decodeString(""), e);
		}

		return encryptedStr;

	}

	protected static String aesEncrypt(String data, String key) {

		String encryptedStr = null;

		try {

			Key keySpec = keyFromString(key);

			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] output = cipher.doFinal(data.getBytes());

			encryptedStr = Base64.encodeBytes(output);

		} catch (Exception e) {
			LogHelper.error(Protector.class.getSimpleName(), T5BillOptionTypes.decodeString(""), e);
		}

		return encryptedStr;
	}

	/**
	 * Trims the input, hashes it and Base64-encodes the digest. If hashing fails, the trimmed
	 * input is returned unhashed rather than null.
	 */
	private static String hashToBase64(String securityKey)
	{
		String returnKey = securityKey.trim();
		try
		{
			MessageDigest digest = MessageDigest.getInstance(T5BillOptionTypes.decodeString(""));
			digest.update(returnKey.getBytes());
			returnKey = Base64.encodeBytes(digest.digest());
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return returnKey;
    }

	private static String deriveKey(String marketKey, String networkKey) {
		// A null key is treated as an empty string
		marketKey = marketKey == null ? "" : marketKey;
		networkKey = networkKey == null ? "" : networkKey;
		// Keeps the first 16 hex characters, which are 16 ASCII bytes and thus a 16-byte AES key
		// when passed to keyFromString. For example, a null marketKey and networkKey "abc" hash
		// "abc". A null digest makes substring throw.
		return digestHex(marketKey + networkKey).substring(0, 16);

	}

	/**
	 * The key is the default-charset bytes of the decoded string, so its length must be a valid
	 * AES key size or cipher initialisation fails.
	 */
	private static Key defaultKey() throws Exception {
		// Built-in key
		byte[] keyBytes = T5BillOptionTypes.decodeString("")
				.getBytes();
		return new SecretKeySpec(keyBytes, algorithm);
	}

	private static Key keyFromString(String key) {
		return new SecretKeySpec(key.getBytes(), algorithm);
	}

}
