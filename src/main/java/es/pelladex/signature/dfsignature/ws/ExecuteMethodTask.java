package es.pelladex.signature.dfsignature.ws;

import android.content.Context;
import android.os.AsyncTask;

import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.crypto.AES;
import es.pelladex.signature.dfsignature.crypto.MD5;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Authenticated method call: EjecutarMetodo with the token, the method id, the parameters as a JSON
 * object (AES-encrypted when the token's config lists the method in PeticionesEncriptadas) and the
 * CRC of that JSON. A listed reply (RespuestasEncriptadas) is decrypted before success. When the
 * service does not know the token (-100) or finds it expired (-101), the token is dropped, a new one
 * negotiated and the call repeated once. doInBackground does the network work; cb is answered in
 * onPostExecute.
 */
public class ExecuteMethodTask extends AsyncTask<Void, Void, Object> {
    private static final String SOAP_ACTION = ConfigManager.WSNamespace;

    private final Context c;
    private final WebServiceBase[] ws;
    private final int method;
    private final HashMap<String, String> params;
    private final ExecuteMethodCallback cb;
    /** Set on the repeated call, so a token is renewed at most once per call. */
    private boolean renewed = false;

    public ExecuteMethodTask(Context c, WebServiceBase[] ws, int method, HashMap<String, String> params, ExecuteMethodCallback cb) {
        super();
        this.c = c;
        this.ws = ws;
        this.method = method;
        this.params = params != null ? params : new HashMap<String, String>();
        this.cb = cb;
    }

    /**
     * Returns the WebServiceResponse, an Exception, or null when there is no token to send (it was
     * dropped by another call meanwhile), which onPostExecute treats like an unknown token.
     */
    @Override
    protected Object doInBackground(Void... voids) {
        try {
            Token t = ws[0].token;
            if (t == null || t.token == null)
                return null;

            String json = new JSONObject(params).toString();
            HashMap<String, String> input = new HashMap<>();
            input.put("eToken", t.token);
            input.put("eMetodo", String.valueOf(method));
            input.put("eParametros", t.encryptOut.contains(method)
                    ? AES.Encrypt(json, t.clave, t.clave.substring(0, 16), t.config.Iteraciones) : json);
            input.put("eCRC", t.config.CRCUsar ? MD5.hash(json) : "");

            Object r = SimpleExecuteMethodTask.getResponse(c, ws[0].url, SOAP_ACTION, "EjecutarMetodo", input, 30000);
            // As in SimpleExecuteMethodTask, a reply without Contenido is a failure.
            if (r == null || !new JSONObject(r.toString()).has("Contenido"))
                return new Exception("WS response does not contain Contenido");
            WebServiceResponse resp = WebServiceResponse.fromJSON(r.toString());
            if (resp == null)
                return new Exception("WS response could not be read");

            if (!tokenRejected(resp) && t.decryptIn.contains(method) && resp.Contenido != null && !resp.Contenido.isEmpty())
                resp.Contenido = AES.Decrypt(resp.Contenido, t.clave, t.clave.substring(0, 16), t.config.Iteraciones);
            return resp;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object r) {
        if (r instanceof Exception) {
            cb.failed((Exception) r);
            return;
        }
        WebServiceResponse resp = (WebServiceResponse) r;
        if ((resp == null || tokenRejected(resp)) && !renewed) {
            ws[0].token = null;
            ws[0].doTokenBussines(new WebServiceBase.DoTokenBussinesCallBack() {
                @Override
                public void done(boolean isOk) {
                    if (isOk) {
                        ExecuteMethodTask again = new ExecuteMethodTask(c, ws, method, params, cb);
                        again.renewed = true;
                        again.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        cb.failed(new Exception("Could not renew the token."));
                    }
                }
            });
            return;
        }
        if (resp == null)
            cb.failed(new Exception("No token to call the method with."));
        else
            cb.success(resp);
    }

    private static boolean tokenRejected(WebServiceResponse resp) {
        int res = resp.Resultado != null ? resp.Resultado : WebServiceResponse.WebServiceResponses.RESP_OK;
        return res == WebServiceResponse.WebServiceResponses.RESP_ERR_TOKEN_INVALIDO
                || res == WebServiceResponse.WebServiceResponses.RESP_ERR_TOKEN_CADUCADO;
    }
}
