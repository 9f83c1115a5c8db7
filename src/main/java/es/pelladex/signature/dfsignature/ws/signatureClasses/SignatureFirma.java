/*
 * Describes one signature slot of a signing pattern and answers whether it has been applied to a
 * document. fromJSONObject builds it from JSON, reading each key as a string, converting it, and
 * parsing the nested Aceptaciones list through SignatureAceptacion.fromJSONObject. serializar and
 * deserializar round-trip through Gson by field name. The applied checks look for
 * F_<Identificacion>.xml in the document folders from SignatureStorage, first the in folder, then
 * the out folder. debeMostrarCampos decides from the lock flags whether editable fields are shown.
 */
package es.pelladex.signature.dfsignature.ws.signatureClasses;

import android.content.Context;

import com.google.gson.Gson;

import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureFirma {
    public Integer Version = -1;
    public String Identificador = null;
    public Object Tipo = null;
    public String Nombre = null;
    public Object FirmMapa = null;
    public String FirmFirmante = null;
    public Boolean FirmFirmanteBloqueado = false;
    public String FirmRazon = null;
    public Boolean FirmRazonBloqueado = false;
    public String FirmLocalizacion = null;
    public Boolean FirmLocalizacionBloqueado = false;
    public String FirmInformacion = null;
    public Boolean FirmInformacionBloqueado = false;
    public String FirmNotificacionEmail = null;
    public Boolean FirmNotificacionEmailBloqueado = false;
    public Integer FirmTrazoColor = -1;
    public String FirmTrazoColorWeb = "";
    public double FirmTrazoGrosor = 0.8;
    public Boolean FirmAspectoBloqueado = false;
    public Integer FirmTipoOrigenTSA = -1;
    /**
     * fromJSONObject sets this to a list of the entries that parsed, empty when the key is absent.
     */
    public List<SignatureAceptacion> Aceptaciones = null;
    public Integer CoordenadasManuales = 0;

    public String serializar() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Gson writes each field under its own name; the Object fields Tipo and FirmMapa come back as
     * Gson's generic types, so a Tipo written as 0 is read back as the Double 0.0.
     */
    public static SignatureFirma deserializar(String serialized) {
        Gson gson = new Gson();
        return gson.fromJson(serialized, SignatureFirma.class);
    }

    public Boolean debeMostrarCampos() {
        // Returns false only when FirmFirmanteBloqueado, FirmRazonBloqueado,
        // FirmLocalizacionBloqueado and FirmInformacionBloqueado are all true and both
        // FirmFirmante and FirmRazon are non-empty; FirmNotificacionEmailBloqueado and
        // FirmAspectoBloqueado are not considered. For example, all four locked with FirmRazon ""
        // gives true, and FirmRazonBloqueado false gives true whatever the texts.
        boolean bloqueados = FirmFirmanteBloqueado && FirmRazonBloqueado && FirmLocalizacionBloqueado && FirmInformacionBloqueado;
        boolean sinFirmanteORazon = false;
        if (bloqueados) {
            sinFirmanteORazon = (FirmFirmante == null || FirmFirmante.equals("") || FirmRazon == null || FirmRazon.equals(""));
        }
        if (sinFirmanteORazon) {
            return true;
        } else {
            if (bloqueados) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static SignatureFirma fromJSONObject(String jsonS) {
        SignatureFirma ret = null;
        try {

            JSONObject self = new JSONObject(jsonS);

            // Android's JSONObject.getString turns numbers and booleans into text, so 0.8 is read
            // as "0.8" and true as "true"; each value is converted after the checks below.
            String vers = "";
            if (self.has("Version"))
                vers = self.getString("Version");
            String ID = "";
            if (self.has("Identificador"))
                ID = self.getString("Identificador");
            String tipo = "";
            if (self.has("Tipo"))
                tipo = self.getString("Tipo");
            String nombre = "";
            if (self.has("Nombre"))
                nombre = self.getString("Nombre");
            String FirmMapa = "";
            if (self.has("FirmMapa"))
                FirmMapa = self.getString("FirmMapa");
            String FirmFirmante = "";
            if (self.has("FirmFirmante"))
                FirmFirmante = self.getString("FirmFirmante");
            String FirmFirmanteBlq = "";
            if (self.has("FirmFirmanteBloqueado"))
                FirmFirmanteBlq = self.getString("FirmFirmanteBloqueado");
            String FirmRazon = "";
            if (self.has("FirmRazon"))
                FirmRazon = self.getString("FirmRazon");
            String FirmRazonBlq = "";
            if (self.has("FirmRazonBloqueado"))
                FirmRazonBlq = self.getString("FirmRazonBloqueado");
            String FirmLocalizacion = "";
            if (self.has("FirmLocalizacion"))
                FirmLocalizacion = self.getString("FirmLocalizacion");
            String FirmLocalizacionBlq = "";
            if (self.has("FirmLocalizacionBloqueado"))
                FirmLocalizacionBlq = self.getString("FirmLocalizacionBloqueado");
            String FirmInformacion = "";
            if (self.has("FirmInformacion"))
                FirmInformacion = self.getString("FirmInformacion");
            String FirmInformacionBlq = "";
            if (self.has("FirmInformacionBloqueado"))
                FirmInformacionBlq = self.getString("FirmInformacionBloqueado");
            String FirmNotificacionEmail = "";
            if (self.has("FirmNotificacionEmail"))
                FirmNotificacionEmail = self.getString("FirmNotificacionEmail");
            String FirmNotEmailBlq = "";
            if (self.has("FirmNotificacionEmailBloqueado"))
                FirmNotEmailBlq = self.getString("FirmNotificacionEmailBloqueado");
            String FirmTrazColor = "";
            if (self.has("FirmTrazoColor"))
                FirmTrazColor = self.getString("FirmTrazoColor");
            String FirmTrazColorWeb = "";
            if (self.has("FirmTrazoColorWeb"))
                FirmTrazColorWeb = self.getString("FirmTrazoColorWeb");
            String FirmTrazGros = "";
            if (self.has("FirmTrazoGrosor"))
                FirmTrazGros = self.getString("FirmTrazoGrosor");
            String FirmAspect = "";
            if (self.has("FirmAspectoBloqueado"))
                FirmAspect = self.getString("FirmAspectoBloqueado");
            String FirmTipoOrigen = "";
            if (self.has("TipoOrigenTSA"))
                FirmTipoOrigen = self.getString("TipoOrigenTSA");
            // Aceptaciones is read here but parsed as an array further down
            if (self.has("Aceptaciones"))
                self.getString("Aceptaciones");
            String CoordenadasManuales = "";
            if (self.has("CoordenadasManuales"))
                CoordenadasManuales = self.getString("CoordenadasManuales");

            // Only Nombre, Version and Identificador must be present and non-empty to pass this
            // check; other absent keys leave "" and are judged by the conversions below.
            if (nombre == null || nombre.isEmpty() || vers == null || vers.isEmpty() || ID == null || ID.isEmpty() || tipo == null
                    || FirmMapa == null || FirmFirmante == null || FirmFirmanteBlq == null || FirmRazon == null || FirmRazonBlq == null
                    || FirmLocalizacion == null || FirmLocalizacionBlq == null || FirmInformacion == null || FirmInformacionBlq == null || FirmNotificacionEmail == null || FirmNotEmailBlq == null
                    || FirmTrazColor == null || FirmTrazColorWeb == null || FirmTrazGros == null || FirmAspect == null || FirmTipoOrigen == null) {
                return ret;
            }
            // Once ret exists, any later exception returns null rather than a partly filled
            // entry. For example, a missing FirmTrazoColor gives "" and a NumberFormatException.
            ret = new SignatureFirma();

            // Version is not copied, so ret.Version keeps -1 whatever the JSON holds.
            ret.Nombre = nombre;
            ret.Identificador = ID;
            // Tipo is set to 0 regardless of the JSON value, while FirmMapa stores the JSON value
            // as text.
            ret.Tipo = 0;
            ret.FirmMapa = FirmMapa;
            ret.FirmFirmante = FirmFirmante;
            // Each lock flag is true only for the exact text "true" or "1"; a missing key gives ""
            // and so false.
            ret.FirmFirmanteBloqueado = FirmFirmanteBlq.equals("true") || FirmFirmanteBlq.equals("1");
            ret.FirmRazon = FirmRazon;
            ret.FirmRazonBloqueado = FirmRazonBlq.equals("true") || FirmRazonBlq.equals("1");
            ret.FirmLocalizacion = FirmLocalizacion;
            ret.FirmLocalizacionBloqueado = FirmLocalizacionBlq.equals("true") || FirmLocalizacionBlq.equals("1");
            ret.FirmInformacion = FirmInformacion;
            ret.FirmInformacionBloqueado = FirmInformacionBlq.equals("true") || FirmInformacionBlq.equals("1");
            ret.FirmNotificacionEmail = FirmNotificacionEmail;
            ret.FirmNotificacionEmailBloqueado = FirmNotEmailBlq.equals("true") || FirmNotEmailBlq.equals("1");
            // FirmTrazoColor, FirmTrazoGrosor and TipoOrigenTSA must be present and numeric, or
            // these parses throw and the outer catch returns null; for example, a FirmTrazoGrosor
            // of "1.5" gives 1.5, while "1,5" throws.
            ret.FirmTrazoColor = Integer.valueOf(FirmTrazColor);
            ret.FirmTrazoColorWeb = FirmTrazColorWeb;
            ret.FirmTrazoGrosor = Double.parseDouble(FirmTrazGros);
            ret.FirmAspectoBloqueado = FirmAspect.equals("true") || FirmAspect.equals("1");
            // The JSON key read is TipoOrigenTSA, which differs from the field name
            // FirmTipoOrigenTSA that Gson writes, so text from serializar belongs with
            // deserializar rather than this method.
            ret.FirmTipoOrigenTSA = Integer.parseInt(FirmTipoOrigen);
            ret.Aceptaciones = new ArrayList<>();
            if (self.has("Aceptaciones")) {
                // Throws if Aceptaciones is not an array, which returns null. Entries that fail
                // their own parse are skipped.
                JSONArray jsonArray = self.getJSONArray("Aceptaciones");
                for (int i = 0; i < jsonArray.length(); i++) {
                    SignatureAceptacion Jaceptacion = SignatureAceptacion.fromJSONObject(jsonArray.get(i).toString());
                    if (Jaceptacion != null) {
                        ret.Aceptaciones.add(Jaceptacion);
                    }
                }

            }
            // CoordenadasManuales is optional and keeps 0 when absent, but a present non-numeric
            // value makes the whole parse return null.
            if (self.has("CoordenadasManuales")) {
                ret.CoordenadasManuales = Integer.parseInt(CoordenadasManuales);
            }

        } catch (Exception ex) {
            // The error only goes to standard output; the caller sees nothing but a null result.
            System.out.printf("Deserialization err: " + ex);
            ret = null;
        }
        return ret;
    }

    public static Boolean aplicada(Context c, Integer Usuario, Integer PatronFirmado, Integer Documento, String Identificacion) {
        // Checks the remote copy first and falls back to the local one, so true means the file
        // exists in at least one of the two folders.
        boolean ret = SignatureFirma.aplicadaRemoto(c, Usuario, PatronFirmado, Documento, Identificacion);
        if (!ret) {
            ret = SignatureFirma.aplicadaLocal(c, Usuario, PatronFirmado, Documento, Identificacion);
        }
        return ret;
    }

    public static Boolean aplicadaRemoto(Context c, Integer Usuario, Integer PatronFirmado, Integer Documento, String Identificacion) {
        // Looks in the folder from ObtenerRutaInDescomprimidoDocumento; for Identificacion "A1"
        // the file checked is <folder>/F_A1.xml. A null or missing folder, or an exception while
        // checking, gives false.
        String fProcesados = "";
        File inDesc = SignatureStorage.ObtenerRutaInDescomprimidoDocumento(c, Usuario, PatronFirmado, Documento);
        if (inDesc != null) {
            try {
                if (inDesc.exists()) {
                    fProcesados = inDesc.getPath() + File.separator + "F_" + Identificacion + ".xml";
                    File tf = new File(fProcesados);
                    if (tf.exists()) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    public static Boolean aplicadaLocal(Context c, Integer Usuario, Integer PatronFirmado, Integer Documento, String Identificacion) {
        // Same check as aplicadaRemoto but in the folder from
        // ObtenerRutaOutDescomprimidoDocumento; firmasAplicadasLocal relies on this check alone.
        File outDesc = SignatureStorage.ObtenerRutaOutDescomprimidoDocumento(c, Usuario, PatronFirmado, Documento);
        String fProcesados = "";
        if (outDesc != null) {
            try {
                if (outDesc.exists()) {
                    fProcesados = outDesc.getPath() + File.separator + "F_" + Identificacion + ".xml";
                    File tf = new File(fProcesados);
                    if (tf.exists()) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }
}
