// Stands for the services' side of the app's crypto classes (crypto/AES, crypto/MD5, crypto/RSA):
// AES/CBC/PKCS5 with a PBKDF2-HMAC-SHA1 key from the token's key (IV = its first 16 characters,
// empty salt, the configured iterations, 128 bits), Base64 without line breaks; hex MD5 of UTF-8
// text; RSA/ECB/PKCS1 with a key pair made at start, the public half sent as Base64 modulus and
// exponent in an RSAKeyValue document.
package services;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private Crypto() { }

    static String aesEncrypt(String plain, String password, int iterations) throws Exception {
        Cipher c = aes(Cipher.ENCRYPT_MODE, password, iterations);
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String aesDecrypt(String base64, String password, int iterations) throws Exception {
        Cipher c = aes(Cipher.DECRYPT_MODE, password, iterations);
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static Cipher aes(int mode, String password, int iterations) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = pbkdf2HmacSha1(password.getBytes(StandardCharsets.UTF_8), new byte[0], iterations, 16);
        c.init(mode, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(password.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /**
     * PBKDF2 (RFC 8018) with HMAC-SHA1, written out because the JDK's PBEKeySpec refuses the empty
     * salt the app uses; for a non-empty salt it gives what SecretKeyFactory PBKDF2WithHmacSHA1 gives.
     */
    static byte[] pbkdf2HmacSha1(byte[] password, byte[] salt, int iterations, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(password, "HmacSHA1"));
        byte[] out = new byte[length];
        for (int block = 1, done = 0; done < length; block++) {
            mac.update(salt);
            byte[] u = mac.doFinal(new byte[]{(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++) t[j] ^= u[j];
            }
            int n = Math.min(t.length, length - done);
            System.arraycopy(t, 0, out, done, n);
            done += n;
        }
        return out;
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static KeyPair newRsaKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String rsaKeyValue(KeyPair keys) {
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        return "<RSAKeyValue><Modulus>" + unsigned(pub.getModulus()) + "</Modulus><Exponent>"
                + unsigned(pub.getPublicExponent()) + "</Exponent></RSAKeyValue>";
    }

    static String rsaDecrypt(String base64, KeyPair keys) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static String unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) b = java.util.Arrays.copyOfRange(b, 1, b.length);
        return Base64.getEncoder().encodeToString(b);
    }
}
