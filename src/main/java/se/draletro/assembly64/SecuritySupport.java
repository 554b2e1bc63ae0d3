/*
 * Hashes a token with SALT appended, using the "SHA" MessageDigest.
 */
package se.draletro.assembly64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecuritySupport {

	private static final String SALT = "<SALT_PLACEHOLDER>";
	
	public static String encrypt(String token) {
		MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA");
            messageDigest.update((token + SALT).getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // BigInteger reads the digest as signed, so the hex text can start with '-' and loses
        // leading zeros.
        return new BigInteger(messageDigest.digest()).toString(16);
	}
}
