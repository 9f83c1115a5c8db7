/*
 * Holds one acceptance entry, built from JSON in two ways: fromJSONObject reads each key as a
 * string and converts it, while serializar and deserializar round-trip through Gson using the
 * field names as keys.
 */
package es.pelladex.signature.dfsignature.ws.signatureClasses;

import com.google.gson.Gson;

import org.json.JSONObject;

public class SignatureAceptacion {
    public Integer Version = -1;
    public String Identificador = null;
    public String TextoCorto = null;
    public String TextoLargo = null;
    public Boolean Obligatoria = false;
    public String Grupo = null;
    public Integer Tamanho = 15;

    public String serializar() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static SignatureAceptacion fromJSONObject(String jsonS) {
        SignatureAceptacion ret = null;
        try {

            JSONObject self = new JSONObject(jsonS);

            // Version is read but not stored
            if (self.has("Version"))
                self.getString("Version");
            String tamanho = "";
            if (self.has("Tamanho"))
                tamanho = self.getString("Tamanho");
            String ID = "";
            if (self.has("Identificador"))
                ID = self.getString("Identificador");
            String TextoCorto = "";
            if (self.has("TextoCorto"))
                TextoCorto = self.getString("TextoCorto");
            String TextoLargo = "";
            if (self.has("TextoLargo"))
                TextoLargo = self.getString("TextoLargo");
            String Obligatoria = "";
            if (self.has("Obligatoria"))
                Obligatoria = self.getString("Obligatoria");
            String Grupo = "";
            if (self.has("Grupo"))
                Grupo = self.getString("Grupo");

            // Identificador, Tamanho and Obligatoria must be present and non-empty, or null is
            // returned; TextoCorto, TextoLargo and Grupo may be absent and then become "".
            if (ID == null || ID.isEmpty() || TextoCorto == null || TextoLargo == null || tamanho == null || tamanho.isEmpty() || Obligatoria == null || Obligatoria.isEmpty() || Grupo == null) {
                return ret;
            }
            ret = new SignatureAceptacion();
            try {
                // A non-numeric Tamanho such as "15px" throws here before any other field is set;
                // the inner catch swallows it and a non-null object holding only default values is
                // returned.
                ret.Tamanho = Integer.valueOf(tamanho);
                ret.Identificador = ID;
                ret.TextoCorto = TextoCorto;
                ret.TextoLargo = TextoLargo;
                // Only the exact strings "true" or "1" give true; a JSON boolean true reaches this
                // line through getString as "true", while "True" or "yes" give false.
                ret.Obligatoria = Obligatoria.equals("true") || Obligatoria.equals("1");

                ret.Grupo = Grupo;
            } catch (Exception ex) {

            }

        } catch (Exception ex) {
        }
        return ret;
    }

    public static SignatureAceptacion deserializar(String serialized) {
        Gson gson = new Gson();
        return gson.fromJson(serialized, SignatureAceptacion.class);
    }
}
