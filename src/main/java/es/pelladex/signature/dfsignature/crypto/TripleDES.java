/*
 * Encrypts and decrypts strings with Triple DES in CBC mode, passing ciphertext as Base64 without
 * line breaks. The UTF-8 bytes of the key string are the raw key, and the IV is the first eight
 * characters of another string. The two-argument overloads reuse the key string as the IV source.
 * A round trip needs the same key and IV strings on both sides.
 */
package es.pelladex.signature.dfsignature.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDES {
    public static String ALGO = "DESede/CBC/PKCS7Padding";

    public static String Encrypt(String text, String keyString) throws Exception {
        return Encrypt(text,keyString,keyString);
    }

    public static String Encrypt(String text, String keyString,String iv) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGO);
        // DES works in 8-byte blocks, so only eight characters are kept; with the key string
        // ABCDEFGHIJKLMNOPQRSTUVWX reused as the IV, the IV becomes ABCDEFGH. A string shorter
        // than eight bytes makes init throw.
        if (iv.length() > 8) {
            iv = iv.substring(0, 8);
        }
        IvParameterSpec ivParams = new IvParameterSpec(iv.getBytes("UTF-8"));
        // The key is taken byte for byte from the string, so its UTF-8 length must be one DESede
        // accepts, such as 24 bytes, or init throws.
        Key key = new SecretKeySpec(keyString.getBytes("UTF-8"), "DESede");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

        byte[] plainTextBytes = text.getBytes("UTF-8");
        byte[] encryptedBytes = cipher.doFinal(plainTextBytes);

        return new String(Base64.encode(encryptedBytes, Base64.NO_WRAP), Charset.forName("UTF-8"));
    }

    public static String Decrypt(String textEncrypted, String keyString) throws Exception {
        return Decrypt(textEncrypted,keyString,keyString);
    }

    public static String Decrypt(String textEncrypted, String keyString,String iv) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGO);
        if (iv.length() > 8) {
            iv = iv.substring(0, 8);
        }
        IvParameterSpec ivParams = new IvParameterSpec(iv.getBytes("UTF-8"));
        Key key = new SecretKeySpec(keyString.getBytes("UTF-8"), "DESede");
        cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
        byte[] decryptedTextBytes = cipher.doFinal(Base64.decode(textEncrypted,Base64.NO_WRAP));
        // Decoded as UTF-8, the same encoding that Encrypt used for the plain text.
        return new String(decryptedTextBytes, "UTF-8");
    }

}
