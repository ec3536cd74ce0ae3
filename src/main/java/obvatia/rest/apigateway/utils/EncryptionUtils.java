package obvatia.rest.apigateway.utils;

import obvatia.rest.apigateway.exceptions.InvalidEncryptedValue;

import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtils {

	private EncryptionUtils() {
		super();
	}

	public static final SignatureAlgorithm ALGORITHM = SignatureAlgorithm.HS512;

	/**
	 * Used as raw UTF-8 bytes, so its length must be 16, 24 or 32 bytes or cipher.init throws.
	 */
	public static final String ABS_AES_KEY = "<AES_KEY_PLACEHOLDER>";
	public static final String ABS_IV_KEY = "<IV_KEY_PLACEHOLDER>";

	/**
	 * Catching Exception also covers runtime errors, such as bad Base64 or a decrypted text
	 * shorter than 10 characters, so callers only ever see InvalidEncryptedValue.
	 */
	public static String decrypt(String encryptedValue) throws InvalidEncryptedValue {
		try {
			return EncryptionUtils.decrypt(encryptedValue, ABS_IV_KEY, ABS_AES_KEY);
		} catch (Exception e) {
			throw new InvalidEncryptedValue();
		}
	}

	private static String decrypt(String encryptedValue, String initializationVector, String aesKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException {

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		GCMParameterSpec spec = new GCMParameterSpec(128,
				initializationVector.getBytes());
		SecretKeySpec keySpec = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8),
				"AES");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
		byte[] decValue = cipher.doFinal(Base64.getDecoder().decode(encryptedValue));
		return getDeobfuscatedText(new String(decValue));
	}

	// Drops a 5-character padding at both ends and keeps every second character
	private static String getDeobfuscatedText(String decryptedText) {
		StringBuilder response = new StringBuilder();
		// Example: "#####h-i-!#####" has 15 characters, substring(5, 10) gives "h-i-!", and the
		// loop keeps positions 0, 2 and 4, giving "hi!"; exactly 10 characters gives an empty
		// result.
		char[] chars = decryptedText.substring(5,decryptedText.length()-5).toCharArray();
		for (int i=0 ; i<chars.length ; i=i+2) {
			response.append(chars[i]);
		}
		return response.toString();
	}

}
