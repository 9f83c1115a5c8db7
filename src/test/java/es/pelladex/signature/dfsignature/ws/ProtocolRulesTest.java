/*
 * Checks the pieces that the licence and token handshake use: the device serial format, MD5
 * output, token generation from seed and date, AES and TripleDES round trips, a negotiation ended
 * by a failed configuration call, and refusal of a signature entry without ink colour. answering()
 * starts a loopback HTTP server that gives every request the same SOAP reply. stopServers closes
 * every such server after each test.
 */
package es.pelladex.signature.dfsignature.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.crypto.AES;
import es.pelladex.signature.dfsignature.crypto.MD5;
import es.pelladex.signature.dfsignature.crypto.TripleDES;
import es.pelladex.signature.dfsignature.helpers.SerialManager;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureFirma;

/** The rules the licence and the token handshake rest on. */
public class ProtocolRulesTest extends AppTest {
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer s : servers) s.stop(0);
    }

    /** A service URL whose every SOAP call gets reply (a WebServiceResponse as JSON) as its result. */
    private String answering(String reply) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the returned
        // URL.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only & and < are escaped, which is enough for the JSON to sit as text inside the result
        // element.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><ObtenerConfiguracionResponse xmlns=\"https://ws.service.example/\"><ObtenerConfiguracionResult>"
                + reply.replace("&", "&amp;").replace("<", "&lt;") + "</ObtenerConfiguracionResult></ObtenerConfiguracionResponse></soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        // A context on "/" matches every path, so the /WS.asmx path in the returned URL reaches
        // this handler.
        s.createContext("/", ex -> {
            // The request is read fully but never inspected, so every operation gets the same
            // reply.
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        s.start();
        servers.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/WS.asmx";
    }

    @Test
    public void serialIsFourStableHexGroups() {
        String serial = SerialManager.ObtenerSerialNum(context);
        // The serial must be four groups of four upper-case hex digits joined by hyphens, and a
        // second call must return the same value.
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
        // Besides returning the token, GenerarTokenDeFecha sets t.clave to 24 lower-case letters.
        assertTrue(t.clave, t.clave.matches("[a-z]{24}"));
    }

    @Test
    public void aesWithTheEmptySaltRoundTrips() throws Exception {
        String clave = "abcdefghijklmnopqrstuvwx";
        String plain = "{\"Usuario\":\"demo\",\"Clave\":\"1234\"}";
        // The key's first 16 characters are passed as the third argument. The test only checks
        // that the text changes and that it decrypts back with the same arguments.
        String cipher = AES.Encrypt(plain, clave, clave.substring(0, 16), 1000);
        assertNotEquals(plain, cipher);
        assertEquals(plain, AES.Decrypt(cipher, clave, clave.substring(0, 16), 1000));
    }

    @Test
    public void tripleDesDecryptReadsWhatEncryptWrites() throws Exception {
        String clave = "abcdefghijklmnopqrstuvwx";
        assertEquals("texto", TripleDES.Decrypt(TripleDES.Encrypt("texto", clave), clave));
    }

    @Test
    public void failedConfigurationEndsTheNegotiationInFailure() throws Exception {
        SignatureWS ws = new SignatureWS(context, answering("{\"Fallido\":true,\"Contenido\":\"Semilla no válida\"}"));
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // doTokenBussines reports false once the configuration reply has Fallido true. The test
        // waits up to 10 s for that answer.
        ws.doTokenBussines(ok::set);
        idleUntil(() -> ok.get() != null, 10000);
        assertFalse(ok.get());
    }

    @Test
    public void signatureEntryWithoutInkColourIsRefused() {
        // The JSON has every field shown but no ink colour, and fromJSONObject must return null
        // instead of a partly filled entry.
        assertNull(SignatureFirma.fromJSONObject("{\"Version\":1,\"Identificador\":\"1\",\"Nombre\":\"Firma del cliente\",\"FirmTrazoGrosor\":1.5,\"TipoOrigenTSA\":0}"));
    }
}
