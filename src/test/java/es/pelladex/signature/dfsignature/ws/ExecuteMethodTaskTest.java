/*
 * Exercises SignatureWS against the services that AppTest starts. The tests cover token renewal
 * after the service expires or forgets its tokens, decryption of an encrypted reply, and a CRC
 * mismatch reported as a failed response. Every call reports through a callback, so await() turns
 * the callback into a return value by idling until the value arrives.
 */
package es.pelladex.signature.dfsignature.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

/** The protocol rules the jobs rest on, through SignatureWS against the signature stand-in. */
public class ExecuteMethodTaskTest extends AppTest {

    /**
     * Gives the call a setter on an AtomicReference, then idles until the reference is non-null,
     * with a limit of 30000 ms. A callback that delivers null is never seen as done.
     */
    private <T> T await(Consumer<Consumer<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(result::set);
        idleUntil(() -> result.get() != null, 30000);
        return result.get();
    }

    private int userId(SignatureWS ws) {
        // The Integer witness lets the callback pass straight into await. The demo/1234 user is
        // expected to resolve to 1001 in every test here.
        return this.<Integer>await(done -> ws.UsuarioIdentificadorObtener("demo", "1234", done::accept));
    }

    @Test
    public void expiredOrForgottenTokenIsRenewedAndTheCallSucceeds() throws Exception {
        SignatureWS ws = new SignatureWS(context, startServices().signatureUrl);
        assertEquals(1001, userId(ws)); // 7100: request and reply travel encrypted
        String first = ws.getToken();
        // After expireTokens, the next call has to renew the token, so the token text must change.
        // forgetTokens then checks the same for a token the service no longer recognises.
        services.expireTokens();
        assertEquals(1001, userId(ws));
        String second = ws.getToken();
        assertNotEquals(first, second);
        services.forgetTokens();
        assertEquals(1001, userId(ws));
        assertNotEquals(second, ws.getToken());
    }

    @Test
    public void encryptedReplyIsDecrypted() throws Exception {
        SignatureWS ws = new SignatureWS(context, startServices().signatureUrl);
        SignatureVisor[] visores = this.<SignatureVisor[]>await(done -> ws.VisoresObtener("1001", done::accept));
        assertEquals(2, visores.length);
        assertTrue(visores[0].Nombre + visores[1].Nombre, (visores[0].Nombre + visores[1].Nombre).contains("Recepción"));
    }

    @Test
    public void crcMismatchIsAFailure() throws Exception {
        SignatureWS ws = new SignatureWS(context, startServices().signatureUrl);
        userId(ws);
        ws.token.config.CRCUsar = false; // the client now sends no CRC where the service checks one
        HashMap<String, String> params = new HashMap<>();
        params.put("Usuario", "1001");
        // The mismatch arrives through success() with Fallido set. failed() would end the test
        // with an AssertionError.
        WebServiceResponse r = this.<WebServiceResponse>await(done -> ws.executeMethod(SignatureWS.METH_SIG_VisoresObtener, params,
                new ExecuteMethodCallback() {
                    public void success(WebServiceResponse response) { done.accept(response); }
                    public void failed(Exception ex) { throw new AssertionError(ex); }
                }));
        assertTrue(r.Fallido);
    }
}
