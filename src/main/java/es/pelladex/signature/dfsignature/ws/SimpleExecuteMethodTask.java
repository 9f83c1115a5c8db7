package es.pelladex.signature.dfsignature.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import es.pelladex.signature.dfsignature.config.ConfigManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * doInBackground runs the SOAP call on a background thread, and onPostExecute hands the result to
 * cb on the main thread.
 */
public class SimpleExecuteMethodTask extends AsyncTask<Void, Void, Object> {
    private Context c = null;
    private String WSUrl = null;
    private ExecuteMethodCallback cb;
    private Exception failed = null;
    private String method;
    private HashMap<String, String> parameters;

    public SimpleExecuteMethodTask(Context c, String URL, String method, HashMap<String, String> parameters, ExecuteMethodCallback cb) {
        super();
        this.method = method;
        this.parameters = parameters;
        this.WSUrl = URL;
        this.cb = cb;
        this.c = c;
    }

    @Override
    protected Object doInBackground(Void... params) {
        //Prepare a Looper for this thread if it has none
        if(Looper.myLooper() == null)
            Looper.prepare();
        Object r = null;
        //Service namespace
        String SOAP_ACTION = ConfigManager.WSNamespace;
        try {
            // The timeout is 30000 ms, that is 30 seconds. On IOException or
            // XmlPullParserException, r stays null and failed keeps the cause for onPostExecute.
            r = getResponse(c, WSUrl, SOAP_ACTION, method, parameters, 30000);
        } catch (IOException e) {
            failed = e;
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            failed = e;
            e.printStackTrace();
        }

        return r;
    }

    @Override
    protected void onPostExecute(final Object r) {
        if (r != null) {
            if (r.toString() != null && r.toString().length() > 0) {
                try {
                    // The body must be a JSON object with a Contenido key, or cb gets failed
                    // instead of success.
                    JSONObject j = new JSONObject(r.toString());
                    if(j.has("Contenido")) {
                        WebServiceResponse resp = WebServiceResponse.fromJSON(r.toString());
                        cb.success(resp);
                    }else{
                        cb.failed(new Exception("WS response does not contain Contenido"));
                    }

                } catch (Exception e) {
                    cb.failed(e);
                }
            } else {
                // failed can be null here, because no exception is recorded when the call returned
                // a result with empty text.
                cb.failed(failed);
            }
        }
        // This branch handles only r == null: either the call threw and failed holds the cause, or
        // the reply had no result and failed is null. Non-null results were reported above.
        if (cb != null && r == null)
            cb.failed(failed);
    }

    /**
     * Método que realiza una llamada SOAP a un WebService y devuelve la respuesta en un objeto
     * @param c Context
     * @param url              URL principal del WebService
     * @param SOAP_ACTION      URL con espacio de nombres de .NET para ejecutar un método
     * @param method           Método de WebService que se va a ejecutar
     * @param parameters       Parámetros y sus valores a llevar al WebService
     * @param TimeOut          Timeout
     * @return Objeto de respuesta
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static Object getResponse(Context c, String url, String SOAP_ACTION, String method, HashMap<String, String> parameters, int TimeOut) throws IOException, XmlPullParserException {
        SoapObject request = new SoapObject(SOAP_ACTION, method);
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        //Find the parameters of the method and set the properties with the values
        if(parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String key = entry.getKey();
                PropertyInfo propertyArg = new PropertyInfo();
                propertyArg.setName(key);
                propertyArg.setValue(entry.getValue());
                // Every parameter is declared as a String, whatever its content.
                propertyArg.setType(String.class);
                request.addProperty(propertyArg);
            }
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // This ksoap2 flag selects .NET-style serialization of the envelope.
        envelope.dotNet = true;
        HttpTransportSE androidHttpTransport = new HttpTransportSE(url, TimeOut);
        androidHttpTransport.debug = true;
        androidHttpTransport.call(SOAP_ACTION + method, envelope);
        Object r = envelope.getResponse();
        // The whole response text is written to the debug log.
        Log.d("WSTEST", String.valueOf(r));
        return r;
    }
}
