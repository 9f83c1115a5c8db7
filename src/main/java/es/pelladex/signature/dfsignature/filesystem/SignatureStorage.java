package es.pelladex.signature.dfsignature.filesystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.pelladex.signature.dfsignature.helpers.FileLog;
import es.pelladex.signature.dfsignature.helpers.FileSystemHelper;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureDocumento;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class SignatureStorage {

    /**
     * Any name Double.parseDouble accepts counts as numeric, so "2.5" and "1e3" pass as well as
     * "12". Null is rejected before parsing.
     */
    private static boolean isNumeric(String cadena){

        if (cadena == null)
        {
            return false;
        }

        try {
            Double.parseDouble(cadena);
            return true;
        } catch (NumberFormatException excepcion){
            return false;
        }

    }


    /**
     * Every path hangs off this directory. For visor 3, perfil 7 and documento 12, the input is
     * <external files dir>/structure/3/7/12/IN.pdfs. A null id becomes a folder named "null".
     */
    public static File ObtenerRutaBase(Context context)
    {
        File DF = context.getExternalFilesDir(null);
        return new File(DF, "structure");
    }

    public static File ObtenerRutaVisor(Context context, Integer idVisor)
    {
        File DF = ObtenerRutaBase(context);
        return new File (DF, String.valueOf(idVisor));
    }

    public static File ObtenerRutaPerfil(Context context, Integer idVisor, Integer idPerfil)
    {
        File DF =  ObtenerRutaVisor(context, idVisor);
        return new File(DF, String.valueOf(idPerfil));
    }

    public static File ObtenerRutaDocumento(Context context, Integer idVisor, Integer idPerfil, Integer idDocumento)
    {
        File DF = ObtenerRutaPerfil(context,idVisor,idPerfil);
        return new File(DF, String.valueOf(idDocumento));
    }

    public static File ObtenerRutaInDocumento(Context context, Integer idVisor, Integer idPerfil, Integer idDocumento)
    {
        File DF = ObtenerRutaDocumento(context,idVisor,idPerfil,idDocumento);
        // The packed input. Extraer unpacks it into the sibling "IN" directory.
        return new File(DF,"IN.pdfs");
    }

    public static File ObtenerRutaInDescomprimidoDocumento(Context context, Integer idVisor, Integer idPerfil, Integer idDocumento)
    {
        File DF = ObtenerRutaDocumento(context,idVisor,idPerfil,idDocumento);
        return new File(DF,"IN");
    }

    public static File ObtenerRutaOutDocumento(Context context, Integer idVisor, Integer idPerfil, Integer idDocumento)
    {
        File DF = ObtenerRutaDocumento(context,idVisor,idPerfil,idDocumento);
        return new File(DF,"OUT.pdfs");
    }

    public static File ObtenerRutaOutDescomprimidoDocumento(Context context, Integer idVisor, Integer idPerfil, Integer idDocumento)
    {
        File DF = ObtenerRutaDocumento(context,idVisor,idPerfil,idDocumento);
        return new File(DF,"OUT");
    }

    /**
     * The result has an entry for every visor and every perfil found, with an empty list when
     * nothing is pending. Callers must look at list sizes, not at whether a key is present.
     */
    public static HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> documentosPendientesSubir(Context ctx)
    {
        HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> pendientesPorVisor = new HashMap<>();

        ArrayList<SignatureVisor> visoresCompletos = ObtenerVisores(ctx);

        // Recorrer todos los visores...
        for (SignatureVisor visor : visoresCompletos)
        {
            // Crear una fila de visor.
            pendientesPorVisor.put(visor.Id, new HashMap<Integer, ArrayList<Integer>>());

            HashMap<Integer, ArrayList<Integer>> pendientes = new HashMap<>();

            // Recorrer todos los perfiles...
            for (SignaturePerfil perfil : ObtenerPerfiles(ctx,visor.Id))
            {
                pendientes.put(perfil.Id, new ArrayList<Integer>());

                // Recorrer todos los documentos...
                for (SignatureDocumento documento : ObtenerDocumentos(ctx, visor.Id, perfil.Id))
                {
                    // Whether a document counts as pending is decided by SignatureDocumento, not
                    // by this class.
                    if (documento.pendienteDeSubir(ctx,visor.Id,perfil.Id))
                    {
                        ArrayList<Integer> pendientesLista = pendientes.get(perfil.Id);
                        pendientesLista.add(documento.Id);
                        pendientes.put(perfil.Id,pendientesLista);
                    }
                }

            }

            pendientesPorVisor.put(visor.Id, pendientes);

        }


        // Devolver la lista pendientes por visor.
        return pendientesPorVisor;

    }


    public static ArrayList<SignatureDocumento> ObtenerDocumentos(Context context, Integer idVisor, Integer idPerfil)
    {
        // Variable de salida.
        ArrayList<SignatureDocumento> documentos = new ArrayList<SignatureDocumento>();

        // Obtiene el directorio.
        File DF = ObtenerRutaPerfil(context, idVisor, idPerfil);

        if (!DF.exists())
        {
            // El directorio no existe, devolver la lista vacía.
            return new ArrayList<SignatureDocumento>();
        }

        // El directorio existe, hay que obtener los directorios que contiene con nombre numérico.
        File[] hijos = DF.listFiles();
        for (int i = 0;i < hijos.length;i++)
        {
            File hijo = hijos[i];
            // Only numeric-named subdirectories are considered, so "IN", "OUT" and stray files are
            // ignored.
            if (hijo.isDirectory() && isNumeric(hijo.getName()))
            {
                // Se comprueba que tenga un documento.json.
                SignatureDocumento documento = ObtenerDocumento(hijo);

                // Sólo se añade a la lista si tiene un documento.json.
                if (documento != null)
                {
                    // Se añade al array.
                    documentos.add(documento);
                }

            }


        }


        // Devuelve la salida
        return documentos;

    }

    /**
     * Returns null when the folder or documento.json is missing. If the file exists but cannot be
     * read, it returns an empty SignatureDocumento instead. A file holding only whitespace reaches
     * Gson and comes back as null, and so does a truncated or malformed one.
     */
    public static SignatureDocumento ObtenerDocumento(File directorio)
    {
        // Si el directorio no exite, devuelve null
        if (!directorio.exists()) {
            return null;
        }

        // Se comprueba si existe el documento.json.
        File documentoJson = new File(directorio, "documento.json");
        if (!documentoJson.exists()){
            return null;
        }

        // Lee el contenido del archivo
        String textoJson = "";
        // Read errors are swallowed, which leaves textoJson empty and selects the empty default
        // object below.
        try {
            FileInputStream fIS = new FileInputStream(documentoJson);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIS));
            StringBuilder builder = new StringBuilder();
            String linea;
            while ((linea = reader.readLine()) != null) {
                builder.append(linea).append("\n");
            }
            reader.close();
            fIS.close();

            textoJson = builder.toString();

        } catch (Exception ex){

        }

        // Obtiene el modelo y lo devuelve
        SignatureDocumento salida = new SignatureDocumento();
        if (!textoJson.isEmpty()){
            Gson gson = new Gson();
            try {
                salida = gson.fromJson(textoJson, SignatureDocumento.class);
            } catch (JsonSyntaxException ex) {
                salida = null;
            }
        }



        // Sale de la función
        return salida;

    }

    /**
     * Reads the thumbnail from the extracted IN directory, so a preview exists only after Extraer
     * has run. decodeFile returns null if the file is missing or cannot be decoded.
     */
    public static Bitmap ObtenerVistaPreviaDocumento(Context context, Integer idVisor, Integer idPerfil, Integer idDocumento)
    {
        try
        {
            File DF = ObtenerRutaDocumento(context, idVisor, idPerfil, idDocumento);
            File DFIN = new File(DF, "IN");
            File miniatura = new File(DFIN, "miniatura.png");
            return BitmapFactory.decodeFile(miniatura.getAbsolutePath());
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Also fills each visor's Perfiles from its own subdirectories, so callers get the full
     * visor/perfil tree in one call.
     */
    public static ArrayList<SignatureVisor> ObtenerVisores(Context context)
    {
        // Variable de salida.
        ArrayList<SignatureVisor> listaVisores = new ArrayList<>();

        // Obtiene el directorio.
        File BaseDirectory = ObtenerRutaBase(context);

        // Creates the base directory on first use. If creation fails, the following check returns
        // an empty list.
        if (!BaseDirectory.exists())
        {
            // El directorio no existe, intentar crearlo.
            BaseDirectory.mkdirs();
        }

        if (BaseDirectory.exists())
        {
            // El directorio existe, hay que obtener los directorios que contiene con nombre numérico.
            File[] hijosBase = BaseDirectory.listFiles();
            for (int i = 0;i < hijosBase.length;i++)
            {
                File hijo = hijosBase[i];
                if (hijo.isDirectory() && isNumeric(hijo.getName()))
                {
                    // Se comprueba que tenga un visor.json.
                    SignatureVisor visor = ObtenerVisor(hijo);

                    // Sólo se añade a la lista si tiene un visor.json.
                    if (visor != null)
                    {
                        // Se obtienen los perfiles del visor
                        visor.Perfiles = ObtenerPerfiles(hijo);

                        // Se añade al array.
                        listaVisores.add(visor);

                    }

                }
            }

        }





        // Devuelve la salida
        return listaVisores;
    }

    /**
     * Same contract as ObtenerDocumento: null when the folder or visor.json is missing, and an
     * empty SignatureVisor when reading fails.
     */
    public static SignatureVisor ObtenerVisor(File directorioVisor)
    {
        // Si el directorio no exite, devuelve null
        if (!directorioVisor.exists()) {
            return null;
        }

        // Se comprueba si existe el visor.json.
        File visorJson = new File(directorioVisor, "visor.json");
        if (!visorJson.exists()){
            return null;
        }

        // Lee el contenido del archivo
        String textoJson = "";
        try {
            FileInputStream fIS = new FileInputStream(visorJson);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIS));
            StringBuilder builder = new StringBuilder();
            String linea;
            while ((linea = reader.readLine()) != null) {
                builder.append(linea).append("\n");
            }
            reader.close();
            fIS.close();

            textoJson = builder.toString();

        } catch (Exception ex){

        }

        // Obtiene el modelo y lo devuelve
        SignatureVisor visor = new SignatureVisor();
        if (!textoJson.isEmpty()){
            Gson gson = new Gson();
            try {
                visor = gson.fromJson(textoJson, SignatureVisor.class);
            } catch (JsonSyntaxException ex) {
                visor = null;
            }
        }

        // Sale de la función
        return visor;

    }

    public static ArrayList<SignaturePerfil> ObtenerPerfiles(Context context, Integer idVisor)
    {
        // Obtiene el directorio.
        File DF = ObtenerRutaVisor(context, idVisor);

        // Obtiene los perfiles
        return ObtenerPerfiles(DF);

    }

    /**
     * Returns an empty list when the visor directory does not exist, so an unknown id is not an
     * error.
     */
    public static ArrayList<SignaturePerfil> ObtenerPerfiles(File DF)
    {
        // Crear colección de salida.
        ArrayList<SignaturePerfil> perfiles = new ArrayList<SignaturePerfil>();

        if (!DF.exists())
        {
            // El directorio no existe, devolver la lista vacía.
            return new ArrayList<SignaturePerfil>();
        }

        // El directorio existe, hay que obtener los directorios que contiene con nombre numérico.
        if (DF.exists())
        {
            // El directorio existe, hay que obtener los directorios que contiene con nombre numérico.
            File[] hijosBase = DF.listFiles();
            for (int i = 0;i < hijosBase.length;i++)
            {
                File hijo = hijosBase[i];
                if (hijo.isDirectory() && isNumeric(hijo.getName()))
                {
                    // Se comprueba que tenga un perfil.json.
                    SignaturePerfil perfil = ObtenerPerfil(hijo);

                    // Sólo se añade a la lista si tiene un perfil.json.
                    if (perfil != null)
                    {
                        // Se añade al array.
                        perfiles.add(perfil);

                    }

                }
            }

        }



        // Devolver la colección
        return perfiles;

    }

    /**
     * Same contract as ObtenerDocumento: null when perfil.json is missing, and an empty
     * SignaturePerfil when reading fails.
     */
    public static SignaturePerfil ObtenerPerfil(File directorioPerfil)
    {
        // Si el directorio no exite, devuelve null
        if (!directorioPerfil.exists()) {
            return null;
        }

        // Se comprueba si existe el perfil.json.
        File perfilJson = new File(directorioPerfil, "perfil.json");
        if (!perfilJson.exists()){
            return null;
        }

        // Lee el contenido del archivo
        String textoJson = "";
        try {
            FileInputStream fIS = new FileInputStream(perfilJson);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIS));
            StringBuilder builder = new StringBuilder();
            String linea;
            while ((linea = reader.readLine()) != null) {
                builder.append(linea).append("\n");
            }
            reader.close();
            fIS.close();

            textoJson = builder.toString();

        } catch (Exception ex){

        }

        // Obtiene el modelo y lo devuelve
        SignaturePerfil perfil = new SignaturePerfil();
        if (!textoJson.isEmpty()){
            Gson gson = new Gson();
            try {
                perfil = gson.fromJson(textoJson, SignaturePerfil.class);
            } catch (JsonSyntaxException ex) {
                perfil = null;
            }
        }

        // Sale de la función
        return perfil;

    }

    //region Extracciones

    /**
     * Extrae el PDFS en el directorio correspondiente.
     * @param context Contexto de aplicación.
     * @param idVisor Id del visor.
     * @param idPerfil Id del perfil.
     * @param idDocumento Id del documento.
     * @return Devuelve true si todo correcto.
     */
    public static boolean Extraer(Context context, Integer idVisor, Integer idPerfil, Integer idDocumento)
    {
        FileLog.EscribirLog(context, "Se va a proceder a extraer el PDFS del documento con id " + idDocumento + ".");
        // Rutas de los archivos.
        File DFIn = ObtenerRutaInDocumento(context, idVisor, idPerfil, idDocumento);
        File DFInExtraer = ObtenerRutaInDescomprimidoDocumento(context, idVisor, idPerfil, idDocumento);

        try {
            FileLog.EscribirLog(context, "El PDFS de origen es '" + DFIn.getAbsolutePath() + "'.");
            FileLog.EscribirLog(context, "Se extraerá en '" + DFInExtraer.getAbsolutePath() + "'.");

        } catch (Exception ex){

        }

        // Si existe el directorio DFInExtraer se elimina.
        try {
            // A failure here is ignored, and extraction goes ahead either way.
            if (DFInExtraer.exists()) {
                FileSystemHelper.removeDirectory(DFInExtraer);
            }
        } catch (Exception ex){

        }


        // Acción de extracción.
        if (DFIn.exists()){
            try {
                ZipFile zipFile = new ZipFile(DFIn);
                // Every entry is checked before anything is written. One entry resolving outside
                // the target aborts the whole extraction.
                comprobarEntradas(zipFile, DFInExtraer);
                zipFile.extractAll(DFInExtraer.getPath());
            } catch (ZipException ex) {
                FileLog.EscribirLog(context, "Ha ocurrido un error durante la extracción del PDFS.", ex);
                ex.printStackTrace();
            } catch (IOException ex) {
                FileLog.EscribirLog(context, "Ha ocurrido un error durante la extracción del PDFS.", ex);
                ex.printStackTrace();
            }
        } else {
            FileLog.EscribirLog(context, "No se ha podido extraer porque no se ha encontrado el PDFS de origen.");
        }

        // Devuelve si el directorio existe.
        return DFInExtraer.exists();

    }

    /**
     * Throws if any entry's canonical path lies outside destino. For destino /a/IN, the entry
     * "../OUT/x" resolves to /a/OUT/x, which does not start with "/a/IN/", so the extraction is
     * refused.
     */
    private static void comprobarEntradas(ZipFile zipFile, File destino) throws ZipException, IOException
    {
        String rutaDestino = destino.getCanonicalPath();
        // The trailing separator stops a sibling such as /a/INX from matching the prefix /a/IN.
        String prefijo = rutaDestino.endsWith(File.separator) ? rutaDestino : rutaDestino + File.separator;
        for (Object cabecera : zipFile.getFileHeaders()) {
            String nombre = ((FileHeader) cabecera).getFileName();
            String ruta = new File(destino, nombre).getCanonicalPath();
            // An entry that resolves to destino itself, such as "./", is allowed.
            if (!ruta.equals(rutaDestino) && !ruta.startsWith(prefijo)) {
                throw new ZipException("Entrada fuera del directorio de extracción: " + nombre);
            }
        }
    }

    /**
     * Loads the whole file into memory in 8 KiB reads. Returns null on any IOException, including
     * a missing file.
     */
    public static byte[] File2ByteArray(File FIn) {

        ByteArrayOutputStream bos;
        InputStream inputStream = null;
        try {
            bos = new ByteArrayOutputStream();
            inputStream = new FileInputStream(FIn);


            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            return bos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    //endregion

}
