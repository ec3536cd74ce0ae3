/*
 * Decrypts Base64 text that was encrypted with AES in GCM mode under a key derived from a built-in
 * passphrase and salt. decrypt asks getCipher for a cipher in decrypt mode, then decodes and
 * decrypts the input in one step. getCipher derives the key and sets the IV afresh on every call,
 * so no state is kept between calls.
 */
package obvatia.rest.apigateway.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ABSAES256MobileEncryption {
	
	private static final String SECRET_KEY = "<SECRET_KEY_PLACEHOLDER>";
	private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String ENCRYPTION_ALGORITHM = "AES";
	private static final String TRANSFORMATION = ENCRYPTION_ALGORITHM + "/GCM/NoPadding";
	private static final String SALT = "<SALT_PLACEHOLDER>";
	/**
	 * Passed to PBKDF2 in bits, so the derived key is 32 bytes and AES runs as AES-256.
	 */
	private static final int KEY_LENGTH = 256; // AES key size
	private static final int ITERATION_COUNT = 2048; // Number of iterations
	/**
	 * GCM appends a 128-bit, 16-byte tag, so a decoded ciphertext of 48 bytes yields 32 bytes of
	 * plaintext.
	 */
	private static final int TAG_LENGTH_BIT = 128;

	private ABSAES256MobileEncryption() {
		super();
	}

	public static String decrypt(String strToDecrypt) throws 
	InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
		// doFinal checks the tag before returning anything; a wrong key, IV or altered input
		// throws AEADBadTagException, a BadPaddingException, and the resulting bytes become a
		// String in the platform default charset.
		return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)));
	}
	
	/*
	 * Initialize IV and secret key
	 */
	private static Cipher getCipher(int cipherMode) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		// The same 16-byte IV is used for every call, so only data encrypted with this exact IV
		// and key decrypts.
		byte[] iv = { 9, 1, 3, 5, 0, 8, 0, 9, 0, 1, 1, 0, 9, 9, 9, 0 };

		// create secret key
		SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		// The key is re-derived with 2048 PBKDF2 rounds on each call; SALT.getBytes uses the
		// default charset, which must match the side that encrypted.
		KeySpec spec = new PBEKeySpec(SECRET_KEY.toCharArray(), SALT.getBytes(), ITERATION_COUNT,
				KEY_LENGTH);
		SecretKeySpec skeySpec = new SecretKeySpec(factory.generateSecret(spec).getEncoded(),
				ENCRYPTION_ALGORITHM);
		
		// Get Cipher Instance
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);

		// Create GCMParameterSpec
		GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);

		// Initialize Cipher for the requested mode
		cipher.init(cipherMode, skeySpec, gcmParameterSpec);

		return cipher;
	}
}
