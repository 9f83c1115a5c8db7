/*
 * Wraps a licensing web service. An endpoint URL is first obtained from a fixed gateway and then
 * cached in the inherited url field. Every licensing operation logs its start, puts its named
 * string arguments in a map and hands them, with a numeric method code, to the base class's
 * executeMethod. It then turns the raw response into a typed value for its own callback interface.
 * Whatever the outcome, each operation reports a neutral default (false, -1 or "") rather than an
 * exception, which gives callers a single code path.
 */
package es.pelladex.signature.dfsignature.ws;

import android.content.Context;
import android.os.AsyncTask;

import es.pelladex.signature.dfsignature.helpers.FileLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each operation pairs a method code constant with a callback interface. Results arrive
 * asynchronously through that callback, never as return values.
 */
public class LicenseWS extends WebServiceBase {

    /**
     * Static and mutable, so reassigning it redirects every later endpoint lookup in the process,
     * not just this instance's.
     */
    public static String gatewayURL = "https://ws.license-gateway.example/Gateway/V1/WS.asmx";

    //region CONSTRUCTOR

    public LicenseWS (Context p_context, String p_url, CargarURLCallback cb) {
        // The base constructor runs first, so c and url are set before they are logged or checked
        // below.
        super(p_context, p_url);

        FileLog.EscribirLog(p_context, "LICENCIAS - Instanciando servicio web...");

        // p_url must be non-null. When it is non-empty, cb is never invoked by the constructor, so
        // callers passing a known URL should not wait on it.
        if (p_url.isEmpty()) {
            CargarURL(cb);
        }
    }

    /**
     * These four public string fields are sent as the gateway's eVersionProducto, eServicioTipo,
     * eVersionUri and eTest arguments. Changing them only affects lookups started afterwards.
     */
    public String GATEversionProducto = "400";
    public String GATEservicioTipo = "4";
    public String GATEversionUri = "3";
    public String GATEtest = "0";

    /**
     * Obtiene la URL del servicio y llama al callback cuando finalice.
     * @param cb Función que será llamada cuando se finalice el proceso de obtención de la URL del servicio web.
     */
    public void CargarURL (final CargarURLCallback cb) {

        // Once a URL is cached, the callback fires synchronously on the calling thread and no
        // request is made.
        if (!this.url.isEmpty()) {
            cb.done(this.url);
            return;
        }

        FileLog.EscribirLog(c, "LICENCIAS - Iniciada la obtención de la URL del servicio...");

        HashMap<String, String> mapArgumentos = new HashMap<>();
        mapArgumentos.put("eVersionProducto", GATEversionProducto);
        mapArgumentos.put("eServicioTipo", GATEservicioTipo);
        mapArgumentos.put("eVersionUri", GATEversionUri);
        mapArgumentos.put("eTest", GATEtest);

        // The gateway is called directly with the method name "ObtenerEndPoint" rather than
        // through executeMethod, because the service URL that call would rely on is not known yet.
        SimpleExecuteMethodTask task = new SimpleExecuteMethodTask(c, gatewayURL, "ObtenerEndPoint", mapArgumentos, new ExecuteMethodCallback() {
            @Override
            public void success(WebServiceResponse p_datosRespuesta) {
                try {
                    // The response body must be a JSON object. A malformed body throws and lands
                    // in the catch below, which reports "".
                    JSONObject jArr = new JSONObject(p_datosRespuesta.Contenido);
                    if (jArr.has("URI")) {
                        // String.replace removes every exact "?WSDL" substring, so "X?WSDL"
                        // becomes "X". It is case-sensitive, so "?wsdl" would be kept.
                        String p_url = jArr.getString("URI").replace("?WSDL","");
                        // Caching only on success means a failed or empty lookup leaves url empty,
                        // so the next CargarURL call retries the gateway.
                        url = p_url;
                        FileLog.EscribirLog(c, "LICENCIAS - Se ha obtenido la URL del servicio (" + p_url + ").");
                        cb.done(p_url);
                    } else {
                        FileLog.EscribirLog(c, "LICENCIAS - La obtención de la URL del servicio no ha devuelto una URL.");
                        // An empty string is the only failure signal the callback receives.
                        // Callers must check for it rather than expect an exception.
                        cb.done("");
                    }
                } catch (Exception e) {
                    FileLog.EscribirLog(c, "LICENCIAS - La deserialización de la respuesta de obtencion de la URL del servicio ha fallado.", e);
                    cb.done("");
                }
            }

            @Override
            public void failed(Exception p_excepcion) {
                FileLog.EscribirLog(c, "LICENCIAS - La obtencion de la URL del servicio ha fallado.", p_excepcion);
                cb.done("");
            }
        });
        // SERIAL_EXECUTOR runs this task after any AsyncTasks already queued on that shared
        // executor, one at a time.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    /**
     * Receives the resolved service URL, or "" when the lookup failed or returned no URI.
     */
    public interface CargarURLCallback {
        void done (String p_url);
    }

    //endregion

    //region ClienteExiste

    public static final int METH_LIC_ClienteExiste = 4000;

    /**
     * Receives true only when the service confirmed the client exists.
     */
    public interface ClienteExisteCallback {
        void done (Boolean p_existe);
    }

    public void ClienteExiste (String p_identificador, final ClienteExisteCallback cb) {

        FileLog.EscribirLog(c, "LICENCIAS - Iniciada ejecución de ClienteExiste...");

        ExecuteMethodCallback p_callback = new ExecuteMethodCallback() {
            @Override
            public void success(WebServiceResponse p_datosRespuesta) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de ClienteExiste se ha ejecutado correctamente. " + p_datosRespuesta.Contenido);
                // A response marked Fallido still arrives through success, so the flag must be
                // checked here. The comparison is exact and case-sensitive: "true" yields true,
                // but "True" or "1" yield false.
                cb.done(!p_datosRespuesta.Fallido && p_datosRespuesta.Contenido.equals("true"));
            }
            @Override
            public void failed(Exception p_excepcion) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de ClienteExiste ha fallado.", p_excepcion);
                cb.done(false);
            }
        };

        HashMap<String, String> mapArgumentos = new HashMap<>();
        mapArgumentos.put("Identificador", p_identificador);

        super.executeMethod(METH_LIC_ClienteExiste, mapArgumentos, p_callback);

    }

    //endregion

    //region ClienteActivacionesRestantes

    public static final int METH_LIC_ClienteActivacionesRestantes = 4102;

    /**
     * p_exito tells whether p_restantes is meaningful. When it is false, p_restantes is -1.
     */
    public interface ClienteActivacionesRestantesCallback {
        void done (Boolean p_exito, int p_restantes);
    }

    public void ClienteActivacionesRestantes (String p_identificador, String p_numeroSerie, final ClienteActivacionesRestantesCallback cb) {

        FileLog.EscribirLog(c, "LICENCIAS - Iniciada ejecución de ClienteActivacionesRestantes...");

        ExecuteMethodCallback p_callback = new ExecuteMethodCallback() {
            @Override
            public void success(WebServiceResponse p_datosRespuesta) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de ClienteActivacionesRestantes se ha ejecutado correctamente. " + p_datosRespuesta.Contenido);
                if (!p_datosRespuesta.Fallido) {
                    // The body must be a plain decimal integer. For example, "3" gives done(true,
                    // 3). A non-numeric body throws NumberFormatException inside this handler,
                    // which does not catch it.
                    cb.done(true, Integer.valueOf(p_datosRespuesta.Contenido));
                } else {
                    // -1 serves as the "unknown" count, distinct from a real count of 0.
                    cb.done(false, -1);
                }
            }
            @Override
            public void failed(Exception p_excepcion) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de ClienteActivacionesRestantes ha fallado.", p_excepcion);
                cb.done(false, -1);
            }
        };

        HashMap<String, String> mapArgumentos = new HashMap<>();
        mapArgumentos.put("Identificador", p_identificador);
        mapArgumentos.put("NumeroSerie", p_numeroSerie);

        super.executeMethod(METH_LIC_ClienteActivacionesRestantes, mapArgumentos, p_callback);

    }

    //endregion

    //region ClientePermitidoNegativos

    public static final int METH_LIC_ClientePermitidoNegativos = 4203;

    /**
     * Receives whether the client is permitted negatives. Any failure maps to false.
     */
    public interface ClientePermitidoNegativosCallback {
        void done (Boolean p_permitido);
    }

    public void ClientePermitidoNegativos (String p_identificador, final ClientePermitidoNegativosCallback cb) {

        FileLog.EscribirLog(c, "LICENCIAS - Iniciada ejecución de ClientePermitidoNegativos...");

        ExecuteMethodCallback p_callback = new ExecuteMethodCallback() {
            @Override
            public void success(WebServiceResponse p_datosRespuesta) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de ClientePermitidoNegativos se ha ejecutado correctamente. " + p_datosRespuesta.Contenido);
                if (!p_datosRespuesta.Fallido) {
                    // Accepts exactly "true" or "1" with no case folding, unlike
                    // DispositivoEstaActivado, which lowercases first.
                    cb.done(p_datosRespuesta.Contenido.equals("true") || p_datosRespuesta.Contenido.equals("1"));
                } else {
                    cb.done(false);
                }
            }
            @Override
            public void failed(Exception p_excepcion) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de ClientePermitidoNegativos ha fallado.", p_excepcion);
                cb.done(false);
            }
        };

        HashMap<String, String> mapArgumentos = new HashMap<>();
        mapArgumentos.put("Identificador", p_identificador);

        super.executeMethod(METH_LIC_ClientePermitidoNegativos, mapArgumentos, p_callback);

    }

    //endregion

    //region DispositivoEstaActivado

    public static final int METH_LIC_DispositivoEstaActivado = 4600;

    /**
     * Receives whether the device is activated. Errors and unrecognised bodies both map to false.
     */
    public interface DispositivoEstaActivadoCallback {
        void done (Boolean p_activado);
    }

    public void DispositivoEstaActivado (String p_identificador, String p_numeroSerie, final DispositivoEstaActivadoCallback cb) {

        FileLog.EscribirLog(c, "LICENCIAS - Iniciada ejecución de DispositivoEstaActivado...");

        ExecuteMethodCallback p_callback = new ExecuteMethodCallback() {
            @Override
            public void success(WebServiceResponse p_datosRespuesta) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de DispositivoEstaActivado se ha ejecutado correctamente. " + p_datosRespuesta.Contenido);
                // Lowercasing means "TRUE" and "True" count as activated, as does "1". The Fallido
                // check short-circuits, so Contenido is not examined on failed responses.
                if (!p_datosRespuesta.Fallido && (p_datosRespuesta.Contenido.toLowerCase().equals("true") || p_datosRespuesta.Contenido.toLowerCase().equals("1"))) {
                    cb.done(true);
                } else {
                    cb.done(false);
                }
            }
            @Override
            public void failed(Exception p_excepcion) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de DispositivoEstaActivado ha fallado.", p_excepcion);
                cb.done(false);
            }
        };

        HashMap<String, String> mapArgumentos = new HashMap<>();
        mapArgumentos.put("Identificador", p_identificador);
        mapArgumentos.put("NumeroSerie", p_numeroSerie);

        super.executeMethod(METH_LIC_DispositivoEstaActivado, mapArgumentos, p_callback);

    }
    //endregion

    //region DispositivoEstaDesactivado

    public static final int METH_LIC_DispositivoEstaDesactivado = 4601;

    //endregion

    //region DispositivoActivar

    public static final int METH_LIC_DispositivoActivar = 4602;

    /**
     * On success, p_idDispositivoActivacion carries the identifier parsed from the response.
     * Otherwise it is -1.
     */
    public interface DispositivoActivarCallback {
        void done (Boolean p_success, int p_idDispositivoActivacion);
    }

    /**
     * Sends four arguments: the client identifier, the serial number, and the device name and
     * system strings.
     */
    public void DispositivoActivar (String p_identificador, String p_numeroSerie, String p_equipoNombre, String p_equipoSistema, final DispositivoActivarCallback cb) {

        FileLog.EscribirLog(c, "LICENCIAS - Iniciada ejecución de DispositivoActivar...");

        ExecuteMethodCallback p_callback = new ExecuteMethodCallback() {
            @Override
            public void success(WebServiceResponse p_datosRespuesta) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de DispositivoActivar se ha ejecutado correctamente. " + p_datosRespuesta.Contenido);
                if (!p_datosRespuesta.Fallido) {
                    // Integer.parseInt requires a plain integer body. For example, "57" gives
                    // done(true, 57). Any other text throws from within this handler.
                    cb.done(true, Integer.parseInt(p_datosRespuesta.Contenido));
                } else {
                    cb.done(false, -1);
                }
            }
            @Override
            public void failed(Exception p_excepcion) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de DispositivoActivar ha fallado.", p_excepcion);
                cb.done(false, -1);
            }
        };

        HashMap<String, String> mapArgumentos = new HashMap<>();
        mapArgumentos.put("Identificador", p_identificador);
        mapArgumentos.put("NumeroSerie", p_numeroSerie);
        mapArgumentos.put("EquipoNombre", p_equipoNombre);
        mapArgumentos.put("EquipoSistema", p_equipoSistema);

        super.executeMethod(METH_LIC_DispositivoActivar, mapArgumentos, p_callback);

    }

    //endregion

    //region DispositivoDesactivar

    public static final int METH_LIC_DispositivoDesactivar = 4603;

    /**
     * Receives true only when the deactivation result parses to a non-negative number.
     */
    public interface DispositivoDesactivarCallback {
        void done (Boolean p_success);
    }

    public void DispositivoDesactivar (String p_identificador, String p_numeroSerie, final DispositivoDesactivarCallback cb) {

        FileLog.EscribirLog(c, "LICENCIAS - Iniciada ejecución de DispositivoDesactivar...");

        ExecuteMethodCallback p_callback = new ExecuteMethodCallback() {
            @Override
            public void success(WebServiceResponse p_datosRespuesta) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de DispositivoDesactivar se ha ejecutado correctamente. " + p_datosRespuesta.Contenido);
                // Because && short-circuits, a Fallido response never reaches parseInt. Otherwise
                // "0" or "12" count as success, while "-1" counts as failure. A non-numeric body
                // throws NumberFormatException here instead of reporting false.
                if (!p_datosRespuesta.Fallido && Integer.parseInt(p_datosRespuesta.Contenido) >= 0) {
                    cb.done(true);
                } else {
                    cb.done(false);
                }
            }
            @Override
            public void failed(Exception p_excepcion) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de DispositivoDesactivar ha fallado.", p_excepcion);
                cb.done(false);
            }
        };

        HashMap<String, String> mapArgumentos = new HashMap<>();
        mapArgumentos.put("Identificador", p_identificador);
        mapArgumentos.put("NumeroSerie", p_numeroSerie);

        super.executeMethod(METH_LIC_DispositivoDesactivar, mapArgumentos, p_callback);

    }

    //endregion

    //region ClienteUriObtener

    public static final int METH_LIC_ClienteUriObtener = 4252;

    /**
     * Receives the client's URI with double quotes removed, or "" on any failure.
     */
    public interface ClienteUriObtenerCallback {
        void done (String p_uri);
    }

    public void ClienteUriObtener (String p_identificador, final ClienteUriObtenerCallback cb) {

        FileLog.EscribirLog(c, "LICENCIAS - Iniciada ejecución de ClienteUriObtener...");

        ExecuteMethodCallback p_callback = new ExecuteMethodCallback() {
            @Override
            public void success(WebServiceResponse p_datosRespuesta) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de ClienteUriObtener se ha ejecutado correctamente. " + p_datosRespuesta.Contenido);
                if (!p_datosRespuesta.Fallido) {
                    // replace strips every double quote, not just the surrounding pair. A
                    // JSON-quoted body such as "\"abc\"" becomes abc. An empty URI from the
                    // service is indistinguishable from a failure.
                    cb.done(p_datosRespuesta.Contenido.replace("\"",""));
                } else {
                    cb.done("");
                }
            }
            @Override
            public void failed(Exception p_excepcion) {
                FileLog.EscribirLog(c, "LICENCIAS - La ejecución de ClienteUriObtener ha fallado.", p_excepcion);
                cb.done("");
            }
        };

        HashMap<String, String> mapArgumentos = new HashMap<>();
        mapArgumentos.put("Identificador", p_identificador);

        super.executeMethod(METH_LIC_ClienteUriObtener, mapArgumentos, p_callback);

    }

    //endregion

}
