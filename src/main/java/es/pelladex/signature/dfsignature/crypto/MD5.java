/*
 * Hashes text with the platform's MD5 digest and wraps the unlikely missing-algorithm error in an
 * unchecked exception, so callers catch nothing.
 */
package es.pelladex.signature.dfsignature.crypto;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	/**
	 * MD5 of the UTF-8 text as 32 lowercase hex characters.
	 */
	public static String hash(String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			// The sign argument 1 keeps the digest non-negative, and %032x left-pads with zeros,
			// so a digest starting with a zero byte still gives 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
