/*
 * Encrypts and decrypts strings with AES-128 in CBC mode with PKCS5 padding, passing ciphertext as
 * Base64 without line breaks. Both directions build their cipher through getCipher. getCipher
 * takes the IV from the UTF-8 bytes of a string and the key from generateKey, a PBKDF2-HMAC-SHA1
 * derivation over the password, salt and iteration count. Decrypt recovers the text only with the
 * same password, IV, salt and iterations that were used to encrypt it. The overloads without a
 * salt pass an empty one.
 */
package es.pelladex.signature.dfsignature.crypto;

import android.util.Base64;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES
{
	public static String Encrypt(String plainText, String password, String iv, Integer iterations) throws Exception
	{
		 return Encrypt(plainText,password,iv,"",iterations);
	}
	public static String Encrypt(String plainText, String password, String iv, String salt, Integer iterations) throws Exception
	{
        Cipher c= getCipher(Cipher.ENCRYPT_MODE, password, iv, salt, iterations);
		byte[] plainTextBytes = plainText.getBytes("UTF-8");
		byte[] encryptedBytes = c.doFinal(plainTextBytes);
		
		return new String(Base64.encode(encryptedBytes,Base64.NO_WRAP));
	}
    private static Cipher getCipher(int mode, String password, String iv, String salt, Integer iterations) throws Exception
    {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV string must encode to exactly 16 UTF-8 bytes, the AES block size, or init throws.
        byte[] ivb = iv.getBytes("UTF-8");
		IvParameterSpec ivSpec = new IvParameterSpec(ivb);
        
		Key key = generateKey(password, salt, iterations);
        c.init(mode, key, ivSpec);
        return c;

    }

    public static String Decrypt(String cipherText, String password, String iv, Integer iterations) throws Exception
    {
        return Decrypt(cipherText,password,iv,"",iterations);
    }
    public static String Decrypt(String cipherText, String password, String iv, String salt, Integer iterations) throws Exception
    {
    	byte[] encryptedBytes = Base64.decode(cipherText,Base64.NO_WRAP);
    	Cipher c= getCipher(Cipher.DECRYPT_MODE, password, iv, salt, iterations);
        byte[] decryptedBytes = c.doFinal(encryptedBytes);
        // Decoded with the platform default charset, which on Android is UTF-8 and so matches the
        // encoding in Encrypt.
        return new String(decryptedBytes);
    }
    
    private static Key generateKey(String secretKey,String salt, Integer iterations) throws Exception
    {
       int keyLen=128;
       // PBKDF2WithHmacSHA1, first block, written out because PBEKeySpec refuses the empty salt
       Mac mac = Mac.getInstance("HmacSHA1");
       mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
       mac.update(salt.getBytes("UTF-8"));
       byte[] u = mac.doFinal(new byte[]{0, 0, 0, 1});
       byte[] key = u.clone();
       // Each round feeds the previous HMAC output back in and XORs it into the running key; with
       // iterations 3 the key is U1 xor U2 xor U3, and an iteration count of 1 or less leaves U1
       // alone.
       for (int i = 1; i < iterations; i++) {
           u = mac.doFinal(u);
           for (int j = 0; j < key.length; j++) key[j] ^= u[j];
       }
       // HMAC-SHA1 yields 20 bytes, and the first 16 form the 128-bit AES key.
       return new SecretKeySpec(Arrays.copyOf(key, keyLen / 8), "AES");


    }
}
