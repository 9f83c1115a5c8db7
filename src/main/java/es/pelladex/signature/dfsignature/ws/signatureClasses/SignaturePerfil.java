/*
 * Builds a signing profile from JSON: its id, name, description, two folder flags, an optional
 * parent viewer id and the signature pattern it uses, parsed through SignaturePatron. Invalid
 * input gives null, and Gson converts the public fields to and from JSON under their own names.
 */
package es.pelladex.signature.dfsignature.ws.signatureClasses;

import com.google.gson.Gson;

import org.json.JSONObject;

public class SignaturePerfil {
    public Integer Id = -1;
    public String Nombre = null;
    public String Descripcion = null;
    public Boolean ConCarpetaSalida = false;
    public Boolean ConCarpetaDescarte = false;

    public SignaturePatron PatronFirmado = null;

    public Integer visorPadre = null;

    public static SignaturePerfil fromJSONObject(String valor)
    {
        SignaturePerfil result = null;
        JSONObject json;
        String id, descripcion, nombre, conCarpetaSalida, patronFirmado, conCarpetaDescarte, visorPadre;

        try{
            json = new JSONObject(valor);

            if (json.has("Nombre")) nombre = json.getString("Nombre");
            else nombre="";
            if (json.has("ConCarpetaSalida")) conCarpetaSalida = json.getString("ConCarpetaSalida");
            else conCarpetaSalida="";
            if (json.has("ConCarpetaDescarte")) conCarpetaDescarte = json.getString("ConCarpetaDescarte");
            else conCarpetaDescarte="";
            if (json.has("PatronFirmado")) patronFirmado = json.getString("PatronFirmado");
            else patronFirmado="";

            if (json.has("Id")) id = json.getString("Id");
            else id="";

            if (json.has("visorPadre")) visorPadre = json.getString("visorPadre");
            else visorPadre="";

            if (json.has("Descripcion")) descripcion = json.getString("Descripcion");
            else descripcion="";

            // Id, ConCarpetaSalida, Nombre and PatronFirmado must be present and non-empty;
            // Descripcion may be empty, since a missing key becomes "" rather than null.
            if (id==null || id.equals("") || conCarpetaSalida==null || conCarpetaSalida.equals("") || nombre==null || nombre.equals("") || patronFirmado==null || patronFirmado.equals("") || descripcion==null)
                return result;

            result = new SignaturePerfil();

            result.Nombre = nombre;
            result.Id = Integer.valueOf(id);
            // Only "true" or "1" give true; any other text, such as "yes", gives false.
            result.ConCarpetaSalida = conCarpetaSalida.equals("true") || conCarpetaSalida.equals("1");
            result.Descripcion = descripcion;
            // The pattern arrives as a string that is parsed again; if that parse returns null,
            // the profile is still returned with a null PatronFirmado.
            result.PatronFirmado = SignaturePatron.fromJSONObject(patronFirmado);
            if (conCarpetaDescarte!=null && !conCarpetaDescarte.equals("")) result.ConCarpetaDescarte = conCarpetaDescarte.equals("true") || conCarpetaDescarte.equals("1");
            // A non-numeric visorPadre throws after every other field is set, so the catch returns
            // that filled profile with visorPadre left null.
            if (visorPadre!=null && !visorPadre.equals("")) result.visorPadre = Integer.valueOf(visorPadre);
        }
        catch (Exception cast)
        {return result;}

        return result;
    }

    public String serializar(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static SignaturePerfil deserializar(String valor){
        Gson gson = new Gson();
        return gson.fromJson(valor, SignaturePerfil.class);
    }
}
