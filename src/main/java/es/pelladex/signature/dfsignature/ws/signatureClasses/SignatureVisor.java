/*
 * Builds viewer configurations from JSON, each with an id, name, description, some behaviour flags
 * and its list of signing profiles parsed through SignaturePerfil. fromArrayJSONObject turns a
 * JSON array into viewers by calling fromJSONObject on each element, and Gson converts one viewer
 * to and from JSON using the field names as keys. Of the flags, the hand-written parser reads only
 * BotonEnviarCorreoEstado and UltimaFirmaMoverDocumentoSalida; Version and the other flags keep
 * their defaults on that path.
 */
package es.pelladex.signature.dfsignature.ws.signatureClasses;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureVisor {
    public Integer Version = -1;
    public String Nombre = null;
    public String Descripcion = null;
    public Integer Id = null;
    public boolean FirmaGuardadoAutomatico = false;
    public boolean UltimaFirmaMoverDocumentoSalida = false;
    public boolean UltimaFirmaMostrarImprimirOCorreo = false;
    public boolean UltimoDocumentoCerrarVisor = false;
    public boolean BotonEnviarCorreoEstado = false;
    public List<SignaturePerfil> Perfiles = new ArrayList<>();

    public static SignatureVisor fromJSONObject(String valor)
    {
        SignatureVisor result = null;
        JSONObject json;
        String id, nombre, descripcion, ultimaFirmaMoverDocumentoSalida, botonEnviarCorreoEstado;

        try
        {
            json = new JSONObject(valor);

            if (json.has("Nombre")) nombre=json.getString("Nombre");
            else nombre="";
            if (json.has("Descripcion")) descripcion=json.getString("Descripcion");
            else descripcion="";

            if (json.has("Id")) id=json.getString("Id");
            else id="";

            if (json.has("BotonEnviarCorreoEstado")) botonEnviarCorreoEstado = json.getString("BotonEnviarCorreoEstado");
            else botonEnviarCorreoEstado="";

            if (json.has("UltimaFirmaMoverDocumentoSalida")) ultimaFirmaMoverDocumentoSalida = json.getString("UltimaFirmaMoverDocumentoSalida");
            else ultimaFirmaMoverDocumentoSalida="";

            // Id, Descripcion and Nombre are required; any one absent or empty returns null.
            if (id==null || id.equals("") || descripcion==null || descripcion.equals("") || nombre==null || nombre.equals(""))
                return result;

            result = new SignatureVisor();

            result.Nombre = nombre;
            result.Id = Integer.valueOf(id);
            result.Descripcion = descripcion;

            // Absent flags keep false; present ones are true only for "true" or "1".
            if (!botonEnviarCorreoEstado.equals("")) result.BotonEnviarCorreoEstado = botonEnviarCorreoEstado.equals("true") || botonEnviarCorreoEstado.equals("1");
            if (ultimaFirmaMoverDocumentoSalida!=null && !ultimaFirmaMoverDocumentoSalida.equals("")) result.UltimaFirmaMoverDocumentoSalida = ultimaFirmaMoverDocumentoSalida.equals("true") || ultimaFirmaMoverDocumentoSalida.equals("1");

            result.Perfiles = new ArrayList<>();
            if (json.has("Perfiles")){
                JSONArray jsonArray = json.getJSONArray("Perfiles");
                for (int i=0;i<jsonArray.length();i++) {
                    SignaturePerfil perfil = SignaturePerfil.fromJSONObject(jsonArray.get(i).toString());
                    // Profiles that SignaturePerfil rejects are skipped, so the list can be
                    // shorter than the JSON array.
                    if (perfil!=null) result.Perfiles.add(perfil);
                }
            }
        }
        catch (Exception e){}

        // Exceptions are swallowed, so the caller gets null if one happens before result is
        // created, or a partly filled viewer afterwards; for example, a non-numeric Id leaves Id
        // null and Descripcion unset.
        return result;
    }

    public static SignatureVisor[] fromArrayJSONObject(String valor)
    {
        List<SignatureVisor> subres = new ArrayList<>();
        JSONArray json;

        try
        {
            json = new JSONArray(valor);

            for (int i=0;i<json.length();i++) {
                SignatureVisor visor = SignatureVisor.fromJSONObject(json.get(i).toString());
                // Invalid entries are dropped rather than failing the whole array.
                if (visor!=null) subres.add(visor);
            }
        }
        catch (Exception cast)
        {}

        // Never returns null: input that is not a JSON array yields an empty array, and a failure
        // midway keeps the viewers collected so far.
        return subres.toArray(new SignatureVisor[0]);
    }

    public String serializar(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static SignatureVisor deserializar(String valor){
        Gson gson = new Gson();
        return gson.fromJson(valor, SignatureVisor.class);
    }
}
