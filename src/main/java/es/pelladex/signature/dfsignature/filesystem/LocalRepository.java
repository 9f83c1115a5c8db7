/*
 * Stores two maps from integer ids to integer lists in one private SharedPreferences file, each
 * turned into JSON by Gson under its own key. Each setter replaces the whole stored map. Each
 * getter parses it back, and the clearing method writes empty maps under both keys. Writes use
 * apply(), which updates the in-memory preferences at once and writes to disk later.
 */
package es.pelladex.signature.dfsignature.filesystem;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalRepository {

    /**
     * Every method opens this file name, so changing it loses access to maps saved under the old
     * one.
     */
    private static final String prefName = "DFSignatureDepStore";

    public static void establecerRelacionesPerfilesVisor(Context context, HashMap<Integer, ArrayList<Integer>> relaciones)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(relaciones);
        // A map such as {5=[1, 2]} is saved as {"5":[1,2]}, because JSON object keys are always
        // strings.
        editor.putString("relacionesPerfilesVisor", json);
        editor.apply();
    }

    public static void establecerRelacionesDocumentosPerfil(Context context, HashMap<Integer, ArrayList<Integer>> relaciones)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(relaciones);
        editor.putString("relacionesDocsPerfil", json);
        editor.apply();
    }

    public static HashMap<Integer, ArrayList<Integer>> obtenerRelacionesPerfilesVisor(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
        // The TypeToken keeps the generic types, so Gson turns key "5" back into Integer 5 and
        // list items into Integer rather than Double.
        Type type = new TypeToken<HashMap<Integer, ArrayList<Integer>>>(){}.getType();
        Gson gson = new Gson();
        // When nothing has been saved yet, the "{}" default gives an empty map rather than null.
        String json = preferences.getString("relacionesPerfilesVisor","{}");
        return gson.fromJson(json, type);

    }

    public static HashMap<Integer, ArrayList<Integer>> obtenerRelacionesDocumentosPerfil(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
        Type type = new TypeToken<HashMap<Integer, ArrayList<Integer>>>(){}.getType();
        Gson gson = new Gson();
        // The key is "relacionesDocsPerfil", which is shorter than the method name; it must match
        // the setter and limpiarRepository.
        String json = preferences.getString("relacionesDocsPerfil","{}");
        return gson.fromJson(json, type);

    }

    public static void limpiarRepository(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // Clears the data by writing "{}" instead of removing the keys, so both getters then
        // return empty maps.
        String json = gson.toJson(new HashMap<Integer, ArrayList<Integer>>());
        editor.putString("relacionesPerfilesVisor", json);
        json = gson.toJson(new HashMap<Integer, ArrayList<Integer>>());
        editor.putString("relacionesDocsPerfil", json);
        editor.apply();

    }

}
