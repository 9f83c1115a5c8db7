/*
 * Obtains and confirms a session token for the first entry of a web-service array through two
 * chained server calls. doWork sends a random seed to "ObtenerConfiguracion" and reads back a date
 * string, a server configuration, an optional XML RSA public key and two lists of encrypted
 * request and response indices. It stores them in a new Token on WS[0]. GenerarTokenDeFecha then
 * derives a six-character token from the seed and date and attaches a random 24-letter key, which
 * is RSA-encrypted when the configuration asks for it and sent with the token to
 * "EstablecerToken". Both calls run on AsyncTask's serial executor, and the outcome is reported
 * through the DoTokenBussinesCallBack.
 */
package es.pelladex.signature.dfsignature.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import es.pelladex.signature.dfsignature.crypto.MD5;
import es.pelladex.signature.dfsignature.crypto.RSA;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetNewTokenBussines {

    /**
     * Receives the final true or false outcome of doWork.
     */
    private WebServiceBase.DoTokenBussinesCallBack callBack = null;
    /**
     * Only element 0 is read or written; its token field is the state shared between doWork and
     * its callbacks, and the same array is passed to a retry instance.
     */
    private WebServiceBase[] WS = null;
    /**
     * Static, so shared by every instance; set when a fresh request starts and reset before a
     * result is reported.
     */
    private static Boolean GettingToken = false;
    /**
     * Lazily created, process-wide Volley queue handed out by getQueue.
     */
    public static RequestQueue checkConnectionQueue = null;
    private Context context=null;

    /**
     * Exception whose message reports that a token request could not finish because an earlier one
     * was still running.
     */
    public class TokenInProgressException extends Exception {
        @Override
        public String getMessage() {
            return "La petición de obtención de token solicitada no ha podido completarse porque existia una solicitud anterior en curso...";
        }
    }

    /**
     * Only stores the arguments; nothing is sent until doWork is called.
     */
    public GetNewTokenBussines(Context context, WebServiceBase[] web_service_to_test, WebServiceBase.DoTokenBussinesCallBack callBack_cb) {
        callBack = callBack_cb;
        this.context = context;
        WS = web_service_to_test;
    }

    /**
     * Creates the queue on the first call that supplies a non-null context and returns that same
     * instance afterwards; returns null while no context has been given.
     */
    public static RequestQueue getQueue(Context context) {
        if (checkConnectionQueue == null && context!=null)
            checkConnectionQueue = Volley.newRequestQueue(context);

        return checkConnectionQueue;
    }

    /**
     * Derives the token from seed and date: seed characters 1 and 2 form a two-digit number, all
     * seven "~"-separated date fields are added to it, and the MD5 of character 0, the sum and
     * character 3 is upper-cased. Example: seed "K37Q" and date "1~2~3~4~5~6~7" give 37+28 = 65,
     * so the hash input is "K65Q". A date without exactly seven fields leaves the token null.
     */
    public static String GenerarTokenDeFecha(Token to_process)
    {
        String date = "";

        if (to_process != null && to_process.semilla != null)
            date = to_process.date;

        // "(?!^)" splits between every pair of characters without producing an empty first
        // element, so a four-character seed yields four one-character strings.
        String[] split = to_process.semilla.split("(?!^)");
        // Cleared first so a date that fails the checks below leaves null rather than a previous
        // token.
        to_process.token = null;
        if (date != null && !date.equals("")) {
            String[] split2 = date.split("~");
            if (split2.length == 7) {
                // A non-numeric seed character or date field makes parseInt or valueOf throw
                // NumberFormatException.
                Integer temp_token = Integer.parseInt(split[1] + split[2]);
                for (int i = 0, len = split2.length; i < len; i++) {
                    Integer val = Integer.valueOf(split2[i]);
                    temp_token = temp_token + val;
                }
                String hash = MD5.hash(split[0] + temp_token + split[3]).toUpperCase();

                //El token son seis caracteres escogidos del hash
                to_process.token = hash.substring(29, 30) + hash.substring(18, 19) + hash.substring(12, 13) + hash.substring(6, 7) + hash.substring(22, 23) + hash.substring(14, 15);
            }
        }
        // Runs whether or not a token was derived, so every call replaces the key.
        GenerarClaveEncriptacion(to_process);
        return to_process.token;
    }

    /**
     * Sets clave to 24 random lowercase letters; does nothing for a null token.
     */
    public static void GenerarClaveEncriptacion(Token to_process)
    {
        if (to_process != null)
            to_process.clave = GenerarClaveAleatoria(24);
    }

    /**
     * nextFloat is in [0,1), so multiplying by 26 and truncating gives offsets 0 to 25, i.e. 'a'
     * to 'z'. A length of zero returns an empty string.
     */
    public static String GenerarClaveAleatoria(int iLongitud) {
        Random rand = new SecureRandom();
        StringBuilder sb = new StringBuilder(iLongitud);
        for (int z = 0; z < iLongitud; z++) {
            sb.append((char) ('a' + (rand.nextFloat() * ('z' - 'a' + 1))));
        }
        return sb.toString();

    }

    /**
     * A token whose key is already confirmed is reused and success reported at once; otherwise a
     * new one is requested. The results arrive in callbacks after doWork has returned.
     */
    public void doWork() {
        if (WS[0].token == null || !WS[0].token.claveConfirmada) {
            GettingToken = true;

            WS[0].token = new Token();
            // The seed is letter, digit, digit, letter, such as "K37Q", which matches the
            // positions GenerarTokenDeFecha reads: the two digits become the starting number of
            // its sum.
            String pass = GenerarClaveAleatoria(1).toUpperCase() + new Random().nextInt(10) + new Random().nextInt(10) + GenerarClaveAleatoria(1).toUpperCase();
            WS[0].token.semilla = pass;

            HashMap<String, String> input = new HashMap<String, String>();
            input.put("eSemilla", pass);

            // First call: sends the seed and receives the configuration as JSON in Contenido.
            new SimpleExecuteMethodTask(context, WS[0].url, "ObtenerConfiguracion", input, new ExecuteMethodCallback() {
                @Override
                public void success(WebServiceResponse resultado) {
                    // A null, failed or empty response goes to the else branch below and is
                    // reported as failure.
                    if (resultado != null && !resultado.Fallido && resultado.Contenido != null && resultado.Contenido.length() > 0) {
                        String date = "";
                        String ConfigServidor = "";
                        String publica = "";
                        ArrayList<Integer> encryp_out = new ArrayList<>();
                        ArrayList<Integer> decrypt_in = new ArrayList<>();
                        try {
                            JSONObject obj = new JSONObject(resultado.Contenido);

                            // Each field is optional; a missing one stays empty, which the check
                            // further down rejects for the date, and for the key when encryption
                            // is on.
                            if (obj.has("Fecha"))
                                date = obj.getString("Fecha");

                            if (obj.has("ConfigServidor"))
                                ConfigServidor = obj.getString("ConfigServidor");

                            if (obj.has("Publica"))
                                publica = obj.getString("Publica");

                            // A missing index array throws JSONException, which the inner catch
                            // turns into an empty list. Any other error, such as a non-numeric
                            // entry, reaches the outer catch and reports failure.
                            encryp_out = new ArrayList<>();
                            try {
                                JSONArray key_list = obj.getJSONArray("PeticionesEncriptadas");
                                for (int i = 0, size = key_list.length(); i < size; i++)
                                {
                                    encryp_out.add(Integer.parseInt(key_list.get(i).toString()));
                                }
                            }catch (JSONException jerr){}
                            decrypt_in = new ArrayList<>();
                            try
                            {
                                JSONArray key_list = obj.getJSONArray("RespuestasEncriptadas");
                                for (int i = 0, size = key_list.length(); i < size; i++)
                                {
                                    decrypt_in.add(Integer.parseInt(key_list.get(i).toString()));
                                }
                            }catch (JSONException jerr){}
                        }catch(Exception ide)
                        {
                            GettingToken = false;
                            if (callBack != null)
                                callBack.done(false);
                            return;
                        }

                        WSConfig conf = null;
                        // conf stays null when ConfigServidor is absent or empty.
                        if (ConfigServidor!=null && !ConfigServidor.equals(""))
                            conf = WSConfig.fromJSON(ConfigServidor);

                        // Continues only with a date and, when the configuration enables
                        // encryption, a non-empty public key.
                        if (date != null && !date.equals("") && ((conf.EncriptacionUsar && publica != null && !publica.equals("")) || !conf.EncriptacionUsar))
                        {
                            // A fresh Token replaces the placeholder set at the start of doWork
                            // but keeps the same seed.
                            Token tk_res = new Token();
                            tk_res.date = date;
                            tk_res.config = conf;
                            tk_res.semilla = pass;
                            tk_res.encryptOut = encryp_out;
                            tk_res.decryptIn = decrypt_in;

                            String modulus = "";
                            String exponent = "";
                            if (conf.EncriptacionUsar)
                            {
                                try
                                {
                                    // The key arrives as XML; only the text of the first Modulus
                                    // and Exponent elements under the root is read.
                                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                    try {
                                        // DOCTYPE declarations are refused where the parser
                                        // supports this feature, and entity references are not
                                        // expanded, so the received XML is parsed without either.
                                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                    } catch (ParserConfigurationException pce) {
                                        //El parser de la plataforma no admite esta opción
                                    }
                                    dbFactory.setExpandEntityReferences(false);
                                    org.w3c.dom.Document doc = dbFactory.newDocumentBuilder().parse(new InputSource(new StringReader(publica)));
                                    // Searching for elements named like the root returns the root
                                    // itself as item 0.
                                    NodeList nodes = doc.getElementsByTagName(doc.getDocumentElement().getNodeName());
                                    modulus = ((Element)nodes.item(0)).getElementsByTagName("Modulus").item(0).getChildNodes().item(0).getNodeValue();
                                    exponent = ((Element)nodes.item(0)).getElementsByTagName("Exponent").item(0).getChildNodes().item(0).getNodeValue();
                                }
                                catch (Exception objError) {
                                    if (callBack != null) {
                                        GettingToken = false;
                                        callBack.done(false);
                                    }
                                    // After a parse failure the empty modulus makes the check
                                    // before encryption fail, so no second call is made.
                                    modulus = "";
                                    exponent = "";
                                }
                            }
                            // publica carries the modulus and exponente the exponent, both as
                            // text. token and clave are cleared so that GenerarTokenDeFecha fills
                            // them in.
                            tk_res.publica = modulus;
                            tk_res.exponente = exponent;
                            tk_res.token = null;
                            tk_res.clave = null;

                            // Stored before derivation so the token and key are written into the
                            // shared WS[0] entry.
                            WS[0].token = tk_res;

                            GenerarTokenDeFecha(WS[0].token);

                            // Requires a derived token and, when encryption is on, a modulus.
                            if (WS[0].token != null && WS[0].token.token != null && ((WS[0].token.publica != null && !WS[0].token.publica.equals("")) || !tk_res.config.EncriptacionUsar))
                            {
                                String clave = "";
                                if (WS[0].token.config.EncriptacionUsar) {
                                    try {
                                        // The random key is encrypted with the server's RSA public
                                        // key and Base64-encoded without line breaks. Without
                                        // encryption clave stays "" and is sent as it is.
                                        byte[] encriptado = RSA.encryptByPublicKey(WS[0].token.clave.getBytes(Charset.forName("UTF-8")), modulus, exponent);
                                        clave = new String(android.util.Base64.encode(encriptado, android.util.Base64.NO_WRAP), Charset.forName("UTF-8"));
                                    } catch (Exception ex) {
                                        if (callBack != null) {
                                            GettingToken = false;
                                            WS[0].token = null;
                                            if (callBack != null)
                                                callBack.done(false);
                                        }
                                        clave = null;
                                    }
                                }

                                if ((clave != null && clave.length() > 0) || !tk_res.config.EncriptacionUsar) {
                                    HashMap<String, String> input = new HashMap<String, String>();
                                    input.put("eToken", WS[0].token.token);
                                    input.put("eClave", clave);
                                    // Second call: sends the token and key; a response of "true"
                                    // or "1" means the server accepted them.
                                    new SimpleExecuteMethodTask(context,WS[0].url, "EstablecerToken", input, new ExecuteMethodCallback() {
                                        @Override
                                        public void success(WebServiceResponse resultado) {
                                            if (callBack != null) {
                                                if (resultado != null && resultado.Contenido != null && !resultado.Contenido.equals("")) {
                                                    try {
                                                        // Lower-casing first means "TRUE" is also accepted.
                                                        if (resultado.Contenido.toLowerCase().equals("true") || resultado.Contenido.toLowerCase().equals("1")) {
                                                            // claveConfirmada lets later doWork calls skip both
                                                            // requests.
                                                            WS[0].token.claveConfirmada = true;
                                                            GettingToken = false;
                                                            if (callBack != null)
                                                                callBack.done(true);
                                                        } else {
                                                            // On rejection the token is cleared. After one
                                                            // second the Runnable starts a new instance unless a
                                                            // confirmed token has appeared in the meantime, in
                                                            // which case it reports success.
                                                            if (WS[0].token == null || !WS[0].token.claveConfirmada) {
                                                                WS[0].token = null;
                                                                GettingToken = false;
                                                                if (callBack != null) {
                                                                    Runnable checkToken = new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (WS[0].token == null || !WS[0].token.claveConfirmada) {
                                                                                GettingToken = false;
                                                                                new GetNewTokenBussines(context, WS, callBack).doWork();
                                                                            } else {
                                                                                GettingToken = false;
                                                                                callBack.done(true);
                                                                            }
                                                                        }
                                                                    };
                                                                    // Handler() without arguments posts to the Looper of
                                                                    // the thread running this callback.
                                                                    new Handler().postDelayed(checkToken, 1000);
                                                                }
                                                            } else {
                                                                GettingToken = false;
                                                                callBack.done(true);
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        // Any exception while checking the response clears
                                                        // the token and reports failure.
                                                        WS[0].token = null;
                                                        GettingToken = false;
                                                        if (callBack != null)
                                                            callBack.done(false);
                                                    }
                                                } else {
                                                    // A null or empty answer counts as rejection without
                                                    // a retry.
                                                    WS[0].token = null;
                                                    GettingToken = false;
                                                    if (callBack != null)
                                                        callBack.done(false);
                                                }
                                            }
                                        }

                                        @Override
                                        public void failed(Exception ex) {
                                            // A transport failure clears the token so the next
                                            // doWork starts from scratch.
                                            WS[0].token = null;
                                            GettingToken = false;
                                            if (callBack != null)
                                                callBack.done(false);
                                        }
                                    }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            }
                        }
                    } else {
                        // No usable configuration: the placeholder token is cleared and failure
                        // reported.
                        GettingToken = false;
                        WS[0].token = null;
                        if (callBack != null)
                            callBack.done(false);
                    }
                }
                @Override
                public void failed(Exception ex) {
                    // The first call failed, so the placeholder token with only a seed is
                    // discarded.
                    GettingToken = false;
                    WS[0].token = null;
                    if (callBack != null)
                        callBack.done(false);
                }
            }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            // The token is already confirmed, so success is reported without contacting the
            // server.
            GettingToken = false;
            callBack.done(true);
        }
    }
}
