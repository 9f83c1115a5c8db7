/*
 * Holds the web service settings with their defaults and fills them from JSON text.
 */
package es.pelladex.signature.dfsignature.ws;

import org.json.JSONException;
import org.json.JSONObject;

public class WSConfig {
    public int Version = 1;
    public Boolean TokenUsar = true;
    public int TokenCaducidad = 24;
    public Boolean EncriptacionUsar = true;
    public Boolean CRCUsar = true;
    public Boolean LogUsar = false;
    public int Iteraciones = 65536;

    /**
     * Returns null only when the text is not a JSON object; a missing or mistyped required key
     * stops parsing there, so that field and those after it keep their defaults (a missing CRCUsar
     * leaves CRCUsar, LogUsar and Iteraciones unchanged).
     */
    public static WSConfig fromJSON(String json) {
        WSConfig c = null;
        try {
            JSONObject j = new JSONObject(json);
            c = new WSConfig();
            c.Version = j.getInt("Version");
            c.TokenUsar = j.getBoolean("TokenUsar");
            c.TokenCaducidad = j.getInt("TokenCaducidad");
            c.EncriptacionUsar = j.getBoolean("EncriptacionUsar");
            c.CRCUsar = j.getBoolean("CRCUsar");
            c.LogUsar = j.getBoolean("LogUsar");
            // Iteraciones is optional: when it is absent, 65536 stays.
            try {
                c.Iteraciones = j.getInt("Iteraciones");
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        } catch (JSONException ignored) {

        }
        return c;
    }
}
