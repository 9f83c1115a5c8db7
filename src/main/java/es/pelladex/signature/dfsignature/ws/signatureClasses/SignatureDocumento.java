/*
 * Describes one document received from the web service and tracks its local signing state.
 * fromJSONObject and fromArrayJSONObject parse documents from JSON, and Gson handles serializing
 * them. The signature counts call SignatureFirma's file checks for each entry of the profile's
 * PatronFirmado.Firmas. A pendingUpload.tmp marker file in the document folder from
 * SignatureStorage records whether the document is pending upload.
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

public class SignatureDocumento {
    public Integer Id = -1;
    public String Nombre = null;
    public Integer Tamanho = -1;
    public Integer Paginas = -1;
    public String FMod = "";

    public String serializar() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static SignatureDocumento deserializar(String serialized) {
        Gson gson = new Gson();
        return gson.fromJson(serialized, SignatureDocumento.class);
    }

    public static SignatureDocumento fromJSONObject(String jsonS) {
        SignatureDocumento ret = null;
        try {

            JSONObject self = new JSONObject(jsonS);

            String nombre = "";
            String tamanho="";
            String paginas="";
            String id="";
            String fmod="";
            if (self.has("Nombre"))
                nombre = self.getString("Nombre");

            if (self.has("Tamanho"))
                tamanho = self.getString("Tamanho");

            if (self.has("Paginas"))
                paginas = self.getString("Paginas");

            if (self.has("Id"))
                id = self.getString("Id");

            if (self.has("FMod"))
                fmod = self.getString("FMod");

            // All five keys must be present and non-empty, or null is returned; numbers arrive
            // through getString as text, so 12 becomes "12".
            if (id == null || id.isEmpty() ||  fmod == null || fmod.isEmpty() ||  nombre == null || nombre.isEmpty() || paginas == null || paginas.isEmpty() || tamanho == null || tamanho.isEmpty() ) {
                return ret;
            }
            ret = new SignatureDocumento();

            try {
                // Fields are set in order, so a non-numeric Id such as "7a" leaves Nombre set, Id,
                // Tamanho and Paginas at -1 and FMod at ""; the inner catch still returns that
                // object.
                ret.Nombre = nombre;
                ret.Id = Integer.valueOf(id);
                ret.Tamanho = Integer.valueOf(tamanho);
                ret.Paginas = Integer.valueOf(paginas);

                ret.FMod = fmod;
            } catch (Exception ex) {

            }

        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Returns an array, not null: entries that fail to parse are dropped, and text that is not a
     * JSON array gives an empty array.
     */
    public static SignatureDocumento[] fromArrayJSONObject(String jsonS) {
        List<SignatureDocumento> arr = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonS);
            for (int i = 0; i < jsonArray.length(); i++) {
                SignatureDocumento Jdoc = SignatureDocumento.fromJSONObject(jsonArray.get(i).toString());
                if (Jdoc != null) {
                    arr.add(Jdoc);
                }
            }

        } catch (Exception ex) {
        }
        return arr.toArray(new SignatureDocumento[0]);
    }

    public Boolean todoFirmado(Context c, Integer Usuario, SignaturePerfil per) {

        // The Integer count is unboxed and compared numerically with the list size; for example, 2
        // applied out of 3 signatures gives false.
        return this.firmasAplicadas(c, Usuario, per) == per.PatronFirmado.Firmas.size();
    }

    public Boolean pendienteDeSubir(Context c, Integer Usuario, Integer PatronFirmado) {
        File fold = SignatureStorage.ObtenerRutaDocumento(c, Usuario, PatronFirmado, this.Id);
        // The document counts as pending exactly while this marker file exists; its contents are
        // never read.
        File lock = new File(fold, "pendingUpload.tmp");
        return lock.exists();
    }

    public Integer firmasAplicadas(Context c, Integer Usuario, SignaturePerfil per) {
        Integer ret = 0;
        for (SignatureFirma firm : per.PatronFirmado.Firmas) {
            // per.Id is passed as the PatronFirmado argument; aplicada counts a signature found by
            // either the remote or the local check.
            if (SignatureFirma.aplicada(c, Usuario, per.Id, Id, firm.Identificador)) {
                ret += 1;
            }
        }
        return ret;
    }

    public Integer firmasAplicadasLocal(Context c, Integer Usuario, SignaturePerfil per) {
        Integer ret = 0;
        for (SignatureFirma firm : per.PatronFirmado.Firmas) {
            // Counts only signatures whose file is in the local out folder, skipping the remote
            // check.
            if (SignatureFirma.aplicadaLocal(c, Usuario, per.Id, Id, firm.Identificador)) {
                ret += 1;
            }
        }
        return ret;
    }

    public Boolean marcarPendienteDeSubir(Context c, Integer Usuario, Integer PatronFirmado) {
        File fold = SignatureStorage.ObtenerRutaDocumento(c, Usuario, PatronFirmado, this.Id);
        File lock = new File(fold, "pendingUpload.tmp");
        if (!lock.exists()) {
            try {
                lock.createNewFile();
            } catch (Exception ex) {
            }
        }
        // The result is re-read from disk, so a failed createNewFile, whose exception is ignored,
        // shows up as false.
        return this.pendienteDeSubir(c, Usuario, PatronFirmado);
    }

    public Boolean desmarcarPendienteDeSubir(Context c, Integer Usuario, Integer PatronFirmado) {
        File fold = SignatureStorage.ObtenerRutaDocumento(c, Usuario, PatronFirmado, this.Id);
        File lock = new File(fold, "pendingUpload.tmp");
        if (lock.exists()) {
            try {
                lock.delete();
            } catch (Exception ex) {
            }
        }
        // Returns true once the marker is gone, including when it never existed.
        return !this.pendienteDeSubir(c, Usuario, PatronFirmado);
    }
}
