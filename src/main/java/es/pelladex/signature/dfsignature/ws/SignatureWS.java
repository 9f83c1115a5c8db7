package es.pelladex.signature.dfsignature.ws;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;

import es.pelladex.signature.dfsignature.helpers.FileLog;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureDocumento;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Client for the signature web service. Each public method logs, builds a string-to-string
 * parameter map and passes it to executeMethod with one of the codes below. The result goes to a
 * typed callback, with a fixed fallback value when the response is marked Fallido or the call
 * fails.
 */
public class SignatureWS extends WebServiceBase {
        //Codigos de métodos
        public final static int METH_SIG_UsuarioIdentificadorObtener            = 7100;

        /**
         * Each method passes one of these codes to executeMethod as the only thing that selects
         * the operation, so two methods must never share a code.
         */
        public final static int METH_SIG_VisoresObtener                         = 7200;
        public final static int METH_SIG_VisorObtener                           = 7201;
        public final static int METH_SIG_DocumentosObtener                      = 7202;
        public final static int METH_SIG_DocumentoDescargar                     = 7203;
        public final static int METH_SIG_DocumentoMarcarDescargado              = 7204;
        public final static int METH_SIG_ComprobarQueDocumentosLocalesBorrar    = 7205;
        public final static int METH_SIG_DocumentoDesmarcarDescargado           = 7206;
        public final static int METH_SIG_DocumentosDesmarcarDescargados         = 7207;
        public final static int METH_SIG_ObtenerMiniatura                       = 7208;
        public final static int METH_SIG_DocumentoDescargarMobile               = 7209;
        public final static int METH_SIG_DocumentoSubir                         = 7210;
        public final static int METH_SIG_DocumentoDescartar                     = 7211;
        /**
         * DocumentoSubirImagen sends this code, not one named after the method itself.
         */
        public final static int METH_SIG_DocumentoSubirFoto                     = 7212;


        /**
         * Clase para el webservice de signature.
         * @param context: Contexto para el que pedimos el servicio web
         * @param URL: URL del servicio web
         */
        public SignatureWS(Context context, String URL) {
                super(context, URL);
                FileLog.EscribirLog(context, "SIGNATURE - Instanciando servicio web...");
        }

        /**
         * Método para obtener el identificador de usuario según usuario y clave.
         * @param Usuario: Usuario
         * @param Clave: Clave de identificación del dispositivo
         * @param cb Callback que devuelve el ID de usuario. -1 si ocurre cualquier error
         */
        public void UsuarioIdentificadorObtener(String Usuario, String Clave, final UsuarioIdentificadorObtenerCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de UsuarioIdentificadorObtener...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                // A Fallido response gives -1, the same as a transport failure, so
                                // callers cannot tell the two apart. Only the non-Fallido branch
                                // writes the success log.
                                if (response.Fallido) {
                                        cb.done(-1);
                                } else {
                                        FileLog.EscribirLog(c, "SIGNATURE - La ejecución de UsuarioIdentificadorObtener se ha ejecutado correctamente. " + response.Contenido);
                                        // Contenido must be a plain decimal integer such as "42",
                                        // because Integer.parseInt throws NumberFormatException
                                        // for anything else.
                                        cb.done(Integer.parseInt(response.Contenido));
                                }
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de UsuarioIdentificadorObtener ha fallado.", ex);
                                cb.done(-1);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario", Usuario);
                params.put("Clave", Clave);

                //Ejecutar
                super.executeMethod(METH_SIG_UsuarioIdentificadorObtener, params, callbackExecute);
        }

        /**
         * Método para obtener los visores de un usuario
         * @param Usuario: Usuario
         * @param cb Callback que contendrá los visores, o un array vacío si ocurre algún error.
         */
        public void VisoresObtener(String Usuario, final VisoresObtenerCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de VisoresObtener...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de VisoresObtener se ha ejecutado correctamente. " + response.Contenido);
                                // The log above runs before this check, so "correctamente" only
                                // means the call returned. Fallido decides whether the content is
                                // used.
                                if (!response.Fallido) {
                                        // Contenido is read as a JSON array of visors.
                                        SignatureVisor[] visores = SignatureVisor.fromArrayJSONObject(response.Contenido);
                                        cb.done(visores);
                                } else {
                                        // A new zero-length array is passed rather than null, so
                                        // callers can iterate the result without a null check.
                                        cb.done(new SignatureVisor[0]);
                                }
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de VisoresObtener ha fallado.", ex);
                                cb.done(new SignatureVisor[0]);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario", Usuario);

                //Ejecutar
                super.executeMethod(METH_SIG_VisoresObtener, params, callbackExecute);
        }

        /**
         * Método para obtener los datos del visor
         * @param Usuario: Identificador de usuario de Signature
         * @param Visor: Código del visor
         * @param cb Callback que contendrá el visor, o un visor vacío si ocurre algún error.
         */
        public void VisorObtener(String Usuario, String Visor, final VisorObtenerCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de VisorObtener...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de VisorObtener se ha ejecutado correctamente. " + response.Contenido);
                                if (!response.Fallido) {
                                        // Contenido is read as a single JSON object.
                                        SignatureVisor visor = SignatureVisor.fromJSONObject(response.Contenido);
                                        cb.done(visor);
                                } else {
                                        // An empty SignatureVisor is passed on failure rather than
                                        // null, so callers must detect failure from its fields.
                                        cb.done(new SignatureVisor());
                                }
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de VisorObtener ha fallado.", ex);
                                cb.done(new SignatureVisor());
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario", Usuario);
                params.put("Visor", Visor);

                //Ejecutar
                super.executeMethod(METH_SIG_VisorObtener, params, callbackExecute);
        }

        /**
         * Método para obtener la lista de documentos.
         * @param Usuario: Usuario
         * @param Perfil: Código de perfil
         * @param cb Callback que contendrá los documentos, o un array vacío si ocurre algún error.
         */
        public void DocumentosObtener(String Usuario, String Perfil, final DocumentosObtenerCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de DocumentosObtener...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentosObtener se ha ejecutado correctamente. " + response.Contenido);
                                if (!response.Fallido) {
                                        // Contenido is read as a JSON array of documents.
                                        SignatureDocumento[] documentos = SignatureDocumento.fromArrayJSONObject(response.Contenido);
                                        cb.done(documentos);
                                } else {
                                        // A zero-length array is passed rather than null, so "no
                                        // documents" and "request failed" look the same to the
                                        // caller.
                                        cb.done(new SignatureDocumento[0]);
                                }
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentosObtener ha fallado.", ex);
                                cb.done(new SignatureDocumento[0]);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario", Usuario);
                params.put("Perfil", Perfil);

                //Ejecutar
                super.executeMethod(METH_SIG_DocumentosObtener, params, callbackExecute);
        }

        /**
         * Método para marcar como descargado un documento
         * @param Usuario: Usuario
         * @param Perfil: Código de perfil
         * @param Documento: Código del documento
         * @param cb Callback que contendrá false si ocurre algún error, o true si se ha marcado correctamente.
         */
        public void DocumentoMarcarDescargado(String Usuario, String Perfil, String Documento, final DocumentoMarcarDescargadoCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de DocumentoMarcarDescargado...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoMarcarDescargado se ha ejecutado correctamente. " + response.Contenido);
                                // Only the text "true" counts as success, in any letter case
                                // ("TRUE" and "True" also pass). Bodies such as "1", "yes" or ""
                                // give false.
                                if (!response.Fallido && response.Contenido.toLowerCase().equals("true")) {
                                        cb.done(true);
                                } else {
                                        cb.done(false);
                                }
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoMarcarDescargado ha fallado.", ex);
                                cb.done(false);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario",       Usuario);
                params.put("Perfil",        Perfil);
                params.put("Documento",     Documento);

                //Ejecutar
                super.executeMethod(METH_SIG_DocumentoMarcarDescargado, params, callbackExecute);
        }

        /**
         * Método para desmarcar como descargado un documento
         * @param Usuario: Usuario
         * @param Perfil: Código de perfil
         * @param Documento: Código del documento
         * @param cb Callback que contendrá false si ocurre algún error, o true si se ha desmarcado correctamente.
         */
        public void DocumentoDesmarcarDescargado(String Usuario, String Perfil, String Documento, final DocumentoMarcarDescargadoCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de DocumentoDesmarcarDescargado...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoDesmarcarDescargado se ha ejecutado correctamente. " + response.Contenido);
                                // Same rule as DocumentoMarcarDescargado: only a case-insensitive
                                // "true" counts as success.
                                if (!response.Fallido && response.Contenido.toLowerCase().equals("true")) {
                                        cb.done(true);
                                } else {
                                        cb.done(false);
                                }
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoDesmarcarDescargado ha fallado.", ex);
                                cb.done(false);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario",       Usuario);
                params.put("Perfil",        Perfil);
                params.put("Documento",     Documento);

                //Ejecutar
                super.executeMethod(METH_SIG_DocumentoDesmarcarDescargado, params, callbackExecute);
        }

        /**
         * Método para desmarcar como descargados los documentos de un usuario
         * @param Usuario: Usuario
         * @param cb Callback que contendrá false si ocurre algún error, o true si se han desmarcado correctamente.
         */
        public void DocumentosDesmarcarDescargados(String Usuario, final DocumentoMarcarDescargadoCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de DocumentosDesmarcarDescargados...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentosDesmarcarDescargados se ha ejecutado correctamente. " + response.Contenido);
                                // Same rule as DocumentoMarcarDescargado: only a case-insensitive
                                // "true" counts as success.
                                if (!response.Fallido && response.Contenido.toLowerCase().equals("true")) {
                                        cb.done(true);
                                } else {
                                        cb.done(false);
                                }
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentosDesmarcarDescargados ha fallado.", ex);
                                cb.done(false);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario",       Usuario);

                //Ejecutar
                super.executeMethod(METH_SIG_DocumentosDesmarcarDescargados, params, callbackExecute);
        }

        /**
         * Método para subir un documento
         * @param Usuario: Usuario
         * @param cb Callback que contendrá false si ocurre algún error al subir, o true si se ha subido correctamente.
         */
        public void DocumentoSubir(String Usuario, String Perfil, String Documento, String PDFS, String Hash, final DocumentoSubirCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de DocumentoSubir...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoSubir se ha ejecutado correctamente. " + response.Contenido);
                                // Unlike the mark and unmark methods, any non-Fallido response
                                // counts as a successful upload, whatever Contenido holds.
                                cb.done(!response.Fallido);
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoSubir ha fallado.", ex);
                                cb.done(false);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario",       Usuario);
                params.put("Perfil",        Perfil);
                params.put("Documento",     Documento);
                // PDFS and Hash are sent unchanged as SOAP string properties, so the caller must
                // supply them in their final form.
                params.put("PDFS",          PDFS);
                params.put("Hash",          Hash);


                //Ejecutar
                super.executeMethod(METH_SIG_DocumentoSubir, params, callbackExecute);
        }

        /**
         * Método para subir una imagen
         * @param Usuario: Usuario
         * @param cb Callback que contendrá false si ocurre algún error al subir, o true si se ha subido correctamente.
         */
        public void DocumentoSubirImagen(String Usuario, String Perfil, String Imagen, String Hash, String Nombre, final DocumentoSubirCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de DocumentoSubirImagen...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoSubirImagen se ha ejecutado correctamente. " + response.Contenido);
                                // As in DocumentoSubir, any non-Fallido response counts as
                                // success, whatever Contenido holds.
                                cb.done(!response.Fallido);
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoSubirImagen ha fallado.", ex);
                                cb.done(false);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario",       Usuario);
                params.put("Perfil",        Perfil);
                // The parameter names differ from DocumentoSubir: Nombre and Imagen take the place
                // of Documento and PDFS.
                params.put("Nombre",        Nombre);
                params.put("Imagen",        Imagen);
                params.put("Hash",          Hash);


                //Ejecutar
                super.executeMethod(METH_SIG_DocumentoSubirFoto, params, callbackExecute);
        }

        /**
         * Método para descartar un documento
         * @param Usuario: Usuario
         * @param Perfil: Código de perfil
         * @param Documento: Código del documento
         * @param cb Callback que contendrá la respuesta del servicio, o null si ocurre algún error.
         */
        public void DocumentoDescartar(String Usuario, String Perfil, String Documento, final GenericCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de DocumentoDescartar...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoDescartar se ha ejecutado correctamente. " + response.Contenido);
                                // The whole response is passed through, Fallido ones included.
                                // Only a transport failure yields null, so callers must check both
                                // null and Fallido.
                                cb.done(response);
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de DocumentoDescartar ha fallado.", ex);
                                cb.done(null);
                        }
                };

                //Parámetros
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario",       Usuario);
                params.put("Perfil",        Perfil);
                params.put("Documento",     Documento);

                //Ejecutar
                super.executeMethod(METH_SIG_DocumentoDescartar, params, callbackExecute);
        }

        /**
         * Método para comprobar qué documentos deben ser eliminados en local
         * @param Usuario: Usuario
         * @param Relaciones: Identificadores de documento agrupados por clave
         * @param cb Callback que contendrá los identificadores a borrar, o una lista vacía si ocurre algún error.
         */
        public void ComprobarQueDocumentosLocalesBorrar(String Usuario, HashMap<Integer, ArrayList<Integer>> Relaciones, final ComprobarQueDocumentosLocalesBorrarCallback cb) {
                //Éxito al ejecutar
                FileLog.EscribirLog(c, "SIGNATURE - Iniciada ejecución de ComprobarQueDocumentosLocalesBorrar...");
                ExecuteMethodCallback callbackExecute = new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de ComprobarQueDocumentosLocalesBorrar se ha ejecutado correctamente. " + response.Contenido);
                                if (!response.Fallido) {
                                        ArrayList<Integer> documentos = new ArrayList<>();
                                        try {
                                                JSONArray array = new JSONArray(response.Contenido);
                                                // optInt returns 0 for an element it cannot read as
                                                // a number, so [5,"x",7] becomes [5,0,7]. A 0 in the
                                                // result may therefore stand for an unreadable
                                                // entry.
                                                for(int i=0; i < array.length(); i++)
                                                        documentos.add(array.optInt(i));

                                                // cb.done sits inside the try. An exception thrown
                                                // from the caller's callback is caught below and
                                                // followed by a second call with an empty list.
                                                cb.done(documentos);
                                        } catch (Exception e) {
                                                // Malformed JSON gives an empty list, the same as a
                                                // Fallido response, so a parse error reads as
                                                // "nothing to delete".
                                                cb.done(new ArrayList<Integer>());
                                        }
                                } else {
                                        cb.done(new ArrayList<Integer>());
                                }
                        }

                        @Override
                        public void failed(Exception ex) {
                                FileLog.EscribirLog(c, "SIGNATURE - La ejecución de ComprobarQueDocumentosLocalesBorrar ha fallado.", ex);
                                cb.done(new ArrayList<Integer>());
                        }
                };

                //Parámetros
                HashMap<String, String> relacionesTexto = new HashMap<>();
                // Each key becomes its decimal string and each list a comma-joined string. For
                // example {3:[10,11]} becomes {"3":"10,11"}, and an empty list becomes "".
                for(Integer key : Relaciones.keySet()) {
                        String perfiles = TextUtils.join(",", Relaciones.get(key));
                        relacionesTexto.put(String.valueOf(key), perfiles);
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("Usuario",       Usuario);
                // The map is serialized to JSON with Gson and then Base64-encoded with NO_WRAP, so
                // the parameter is one line with no newlines. The JSON holds only digits, commas
                // and punctuation, so the default charset does not change the bytes. HashMap gives
                // no fixed key order in that JSON.
                params.put("Relaciones",    Base64.encodeToString(new Gson().toJson(relacionesTexto).getBytes(), Base64.NO_WRAP));

                //Ejecutar
                super.executeMethod(METH_SIG_ComprobarQueDocumentosLocalesBorrar, params, callbackExecute);
        }

        //--
        //-- C A L L B A C K S
        //--
        /** Callback que contendrá la respuesta del servicio, o null si ocurre algún error. */
        public interface GenericCallback                        { void done(WebServiceResponse resp); }

        /** Callback que contendrá los documentos, o un array vacío si ocurre algún error. */
        public interface DocumentosObtenerCallback              { void done(SignatureDocumento[] documentos);  }

        /** Callback que contendrá el ID de usuario, o -1 si ocurre algún error. */
        public interface UsuarioIdentificadorObtenerCallback    { void done(Integer ID); }

        /** Callback que contendrá false si ocurre algún error, o true si la operación se ha realizado correctamente. */
        public interface DocumentoMarcarDescargadoCallback      { void done(Boolean ok); }

        /** Callback que contendrá false si ocurre algún error al subir, o true si se ha subido correctamente. */
        public interface DocumentoSubirCallback                 { void done(Boolean ok); }

        /** Callback que contendrá los identificadores a borrar, o una lista vacía si ocurre algún error. */
        public interface ComprobarQueDocumentosLocalesBorrarCallback            { void done(ArrayList<Integer> idsBorrar);  }

        /**
         * Receives the visors, or a zero-length array on any error.
         */
        public interface VisoresObtenerCallback                 { void done(SignatureVisor[] visores);  }

        /**
         * Receives the visor, or an empty SignatureVisor on any error.
         */
        public interface VisorObtenerCallback                   { void done(SignatureVisor visor);  }
}
