package net.lorlavio.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/**
	 * The key's UTF-8 bytes are the AES key, so it must be 16, 24 or 32 bytes long.
	 */
	public static String decryptString(byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("decrypt fail", e);
		}
	}
}
