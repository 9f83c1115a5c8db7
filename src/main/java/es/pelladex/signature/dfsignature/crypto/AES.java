package es.pelladex.signature.dfsignature.crypto;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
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
        String plainText = new String(decryptedBytes);
        return plainText;
    }
    
    private static Key generateKey(String secretKey,String salt, Integer iterations) throws Exception
    {
       int keyLen=128;
       SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

       char[] password = secretKey.toCharArray();
       byte[] saltBytes=salt.getBytes("UTF-8");
       PBEKeySpec spec = new PBEKeySpec(password, saltBytes, iterations, keyLen);
       byte[] key = kf.generateSecret(spec).getEncoded();
       return new SecretKeySpec(key, "AES");


    }
}
