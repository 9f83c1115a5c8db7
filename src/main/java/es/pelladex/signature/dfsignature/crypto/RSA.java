/*
 * Runs RSA with PKCS#1 v1.5 padding under a public key given as Base64 modulus and exponent
 * strings. Each call rebuilds the key the same way. The methods then either encrypt data for the
 * holder of the private key or decrypt data that the private key produced. No state is kept
 * between calls.
 */
package es.pelladex.signature.dfsignature.crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSA
{
	public static byte[] decryptByPublicKey(byte[] data,  String pubKeyModulus,  String pubKeyExponent) throws Exception
	{
		byte[] modBytes = Base64.decode(pubKeyModulus.getBytes(),Base64.NO_WRAP);
		byte[] expBytes = Base64.decode(pubKeyExponent.getBytes(), Base64.NO_WRAP);

		// Signum 1 reads the decoded bytes as an unsigned big-endian number, so a high first bit
		// does not make the modulus or exponent negative.
		BigInteger modulus = new BigInteger(1, modBytes);
		BigInteger exponent = new BigInteger(1, expBytes);

		RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
		KeyFactory fact = KeyFactory.getInstance("RSA");
		PublicKey publicKey = fact.generatePublic(rsaPubKey);

	    // get an RSA cipher object
	    final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	
	    // decrypt the data using the public key
	    cipher.init(Cipher.DECRYPT_MODE, publicKey);
	    // Input must be a single modulus-length block; data that does not unpad correctly under
	    // this key makes doFinal throw.
	    return cipher.doFinal(data);
	}

	public static byte[] encryptByPublicKey(byte[] data, String pubKeyModulus, String pubKeyExponent) throws Exception
	{
		byte[] modBytes = Base64.decode(pubKeyModulus.getBytes(),Base64.NO_WRAP);
		byte[] expBytes = Base64.decode(pubKeyExponent.getBytes(), Base64.NO_WRAP);

		BigInteger modulus = new BigInteger(1, modBytes);
		BigInteger exponent = new BigInteger(1, expBytes);

		RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
		KeyFactory fact = KeyFactory.getInstance("RSA");
		PublicKey publicKey = fact.generatePublic(rsaPubKey);

		// get an RSA cipher object
	    final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");

	    // encrypt the plain text using the public key
	    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	    // PKCS#1 padding uses 11 bytes, so a 2048-bit key accepts at most 245 bytes of data;
	    // longer input makes doFinal throw.
	    return cipher.doFinal(data);
	}
}
