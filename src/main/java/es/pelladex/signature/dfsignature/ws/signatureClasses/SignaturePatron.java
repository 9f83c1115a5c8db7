/*
 * Builds a signature pattern (id, name, description and its list of SignatureFirma entries) from a
 * JSON object, and converts it to and from JSON with Gson. The hand-written parser rejects
 * incomplete input by returning null, while the Gson pair maps the public fields by their own
 * names.
 */
package es.pelladex.signature.dfsignature.ws.signatureClasses;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignaturePatron {
    public Integer Id = -1;
    public String Nombre = null;
    public String Descripcion = null;

    public List<SignatureFirma> Firmas = null;

    public static SignaturePatron fromJSONObject(String valor)
    {
        SignaturePatron result = null;
        JSONObject json;
        String nombre, descripcion, id;

        try{
            json = new JSONObject(valor);

            if (json.has("Nombre")) nombre= json.getString("Nombre");
            else nombre="";
            if (json.has("Descripcion")) descripcion= json.getString("Descripcion");
            else descripcion="";

            if (json.has("Id")) id= json.getString("Id");
            else id="";

            // Id, Descripcion and Nombre are all required; a missing key becomes "" above, so any
            // absent or empty one yields null.
            if (id==null || id.equals("") || descripcion==null || descripcion.equals("") || nombre==null || nombre.equals(""))
                return result;

            result = new SignaturePatron();

            result.Nombre = nombre;
            // A non-numeric Id throws here after result exists, so the catch returns an object
            // with only Nombre set and Id still -1.
            result.Id = Integer.valueOf(id);
            result.Descripcion = descripcion;

            result.Firmas = new ArrayList<>();
            if (json.has("Firmas")){
                JSONArray jsonArray = json.getJSONArray("Firmas");
                for (int i=0;i<jsonArray.length();i++) {
                    SignatureFirma firma = SignatureFirma.fromJSONObject(jsonArray.get(i).toString());
                    // Entries that SignatureFirma rejects are dropped; Firmas stays an empty list
                    // when the key is absent.
                    if (firma!=null) result.Firmas.add(firma);
                }
            }
        }
        catch (Exception cast)
        {
            return result;
        }

        return result;
    }

    public String serializar(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static SignaturePatron deserializar(String valor){
        Gson gson = new Gson();
        return gson.fromJson(valor, SignaturePatron.class);
    }
}
