/*
 * Holds the fields of one web service reply and parses them from JSON text. Keys missing from the
 * JSON keep their defaults: RESP_OK for Operacion and Resultado, false for Fallido and "" for the
 * strings.
 */
package es.pelladex.signature.dfsignature.ws;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceResponse {
    public class WebServiceResponses {
        public static final int RESP_ERR_TOKEN_INVALIDO = -100;
        public static final int RESP_ERR_TOKEN_CADUCADO = -101;
        public static final int RESP_OK = 1;
    }

    public Integer Operacion = WebServiceResponses.RESP_OK;
    public String Identificador = "";
    public Boolean Fallido = false;
    public String Contenido = "";
    public Integer Resultado = WebServiceResponses.RESP_OK;

    public static WebServiceResponse fromJSON(String jsonS) {
        WebServiceResponse serv = null;
        try {
            // Text that is not a JSON object throws before serv is created, so fromJSON returns
            // null. A wrongly typed value, such as a non-numeric Operacion, throws after serv
            // exists, so the object comes back holding only the keys read before that point.
            JSONObject json = new JSONObject(jsonS);
            serv = new WebServiceResponse();
            if (json.has("Identificador")) {
                serv.Identificador = json.getString("Identificador");
            }
            if (json.has("Contenido")) {
                serv.Contenido = json.getString("Contenido");
            }
            if (json.has("Operacion")) {
                serv.Operacion = json.getInt("Operacion");
            }
            if (json.has("Fallido")) {
                serv.Fallido =json.getBoolean("Fallido");
            }
            if (json.has("Resultado")) {
                serv.Resultado = json.getInt("Resultado");
            }
        } catch (JSONException e) {
            System.out.print("Ha ocurrido un error al deserializar una respuesta del servicio web");
            e.printStackTrace();
        }
        return serv;
    }

}
