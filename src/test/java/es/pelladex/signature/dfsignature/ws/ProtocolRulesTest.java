package es.pelladex.signature.dfsignature.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.crypto.AES;
import es.pelladex.signature.dfsignature.crypto.MD5;
import es.pelladex.signature.dfsignature.helpers.SerialManager;

/** The rules the licence and the token handshake rest on. */
public class ProtocolRulesTest extends AppTest {

    @Test
    public void serialIsFourStableHexGroups() {
        String serial = SerialManager.ObtenerSerialNum(context);
        assertTrue(serial, serial.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
        assertEquals(serial, SerialManager.ObtenerSerialNum(context));
    }

    @Test
    public void md5IsLowerCaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hash("abc"));
    }

    @Test
    public void tokenComesFromSeedAndDate() {
        Token t = new Token();
        t.semilla = "K47Q";
        t.date = "1~2~3~4~5~6~7";
        // 47 + 28 = 75: six characters picked from MD5("K75Q") = 9D1A85A5344D7F93A02F3F718FEA2DAF
        assertEquals("D27A79", GetNewTokenBussines.GenerarTokenDeFecha(t));
        assertTrue(t.clave, t.clave.matches("[a-z]{24}"));
    }

    @Test
    public void aesWithTheEmptySaltRoundTrips() throws Exception {
        String clave = "abcdefghijklmnopqrstuvwx";
        String plain = "{\"Usuario\":\"demo\",\"Clave\":\"1234\"}";
        String cipher = AES.Encrypt(plain, clave, clave.substring(0, 16), 1000);
        assertNotEquals(plain, cipher);
        assertEquals(plain, AES.Decrypt(cipher, clave, clave.substring(0, 16), 1000));
    }
}
