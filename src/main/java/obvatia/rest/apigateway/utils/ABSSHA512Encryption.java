package obvatia.rest.apigateway.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ABSSHA512Encryption {

	private ABSSHA512Encryption() {
		super();
	}

	/**
	 * The SHA-512 of the UTF-8 password as lower-case hex, the form of the passwords in the
	 * server's user list.
	 */
	public static String encrypt(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-512").digest(password.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
