// Stands for the signature service (the ServiceURL of the app's config): users, their viewers with
// profiles and signing patterns, each profile's documents with per-user download marks, the
// document packages, and the uploads of signed documents and photos, all kept in a DataStore.
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class SignatureService extends TokenService {
    static final int USUARIO_IDENTIFICADOR_OBTENER = 7100;
    static final int VISORES_OBTENER = 7200;
    static final int VISOR_OBTENER = 7201;
    static final int DOCUMENTOS_OBTENER = 7202;
    static final int DOCUMENTO_MARCAR_DESCARGADO = 7204;
    static final int COMPROBAR_QUE_DOCUMENTOS_LOCALES_BORRAR = 7205;
    static final int DOCUMENTO_DESMARCAR_DESCARGADO = 7206;
    static final int DOCUMENTOS_DESMARCAR_DESCARGADOS = 7207;
    static final int DOCUMENTO_SUBIR = 7210;
    static final int DOCUMENTO_DESCARTAR = 7211;
    static final int DOCUMENTO_SUBIR_IMAGEN = 7212;

    private static final DateTimeFormatter FMOD = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final DataStore store;

    SignatureService(DataStore store) {
        super("firma", store.serviceSettings("Firma"));
        this.store = store;
    }

    @Override
    synchronized Soap.Reply method(int m, JsonObject p) {
        if (m == USUARIO_IDENTIFICADOR_OBTENER) return usuarioIdentificadorObtener(m, str(p, "Usuario"), str(p, "Clave"));
        JsonObject user = store.user(str(p, "Usuario"));
        if (user == null) return Soap.Reply.failed(m, "Usuario desconocido");
        int userId = user.get("Id").getAsInt();
        try {
            switch (m) {
                case VISORES_OBTENER: {
                    JsonArray a = new JsonArray();
                    for (int v : store.viewerIds(user)) {
                        JsonObject viewer = viewerJson(v);
                        if (viewer != null) a.add(viewer);
                    }
                    return Soap.Reply.ok(m, Soap.json(a));
                }
                case VISOR_OBTENER: {
                    int v = Integer.parseInt(str(p, "Visor").trim());
                    JsonObject viewer = store.viewerIds(user).contains(v) ? viewerJson(v) : null;
                    return viewer == null ? Soap.Reply.failed(m, "Visor desconocido") : Soap.Reply.ok(m, Soap.json(viewer));
                }
                case DOCUMENTOS_OBTENER: {
                    int profile = profile(user, p);
                    JsonArray a = new JsonArray();
                    for (int d : store.documents(profile))
                        if (!store.isDownloaded(userId, d)) a.add(documentJson(profile, d));
                    return Soap.Reply.ok(m, Soap.json(a));
                }
                case DOCUMENTO_MARCAR_DESCARGADO:
                case DOCUMENTO_DESMARCAR_DESCARGADO: {
                    int profile = profile(user, p);
                    int d = Integer.parseInt(str(p, "Documento").trim());
                    if (!store.holds(profile, d)) return Soap.Reply.failed(m, "Documento desconocido");
                    store.markDownloaded(userId, d, m == DOCUMENTO_MARCAR_DESCARGADO);
                    return Soap.Reply.ok(m, "true");
                }
                case DOCUMENTOS_DESMARCAR_DESCARGADOS:
                    store.clearDownloaded(userId);
                    return Soap.Reply.ok(m, "true");
                case COMPROBAR_QUE_DOCUMENTOS_LOCALES_BORRAR:
                    return comprobarQueDocumentosLocalesBorrar(m, user, str(p, "Relaciones"));
                case DOCUMENTO_SUBIR:
                    return documentoSubir(m, user, p);
                case DOCUMENTO_SUBIR_IMAGEN:
                    return documentoSubirImagen(m, user, p);
                case DOCUMENTO_DESCARTAR: {
                    int profile = profile(user, p);
                    int d = Integer.parseInt(str(p, "Documento").trim());
                    if (!store.holds(profile, d)) return Soap.Reply.failed(m, "Documento desconocido");
                    store.move(profile, d, "descartados");
                    return Soap.Reply.ok(m, "true");
                }
                default:
                    return Soap.Reply.failed(m, "Método no disponible");
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            return Soap.Reply.failed(m, "Parámetros no válidos: " + e.getMessage());
        } catch (IOException e) {
            return Soap.Reply.failed(m, "Error de almacenamiento: " + e.getMessage());
        }
    }

    private Soap.Reply usuarioIdentificadorObtener(int m, String name, String pin) {
        for (JsonObject u : store.users())
            if (name != null && pin != null && u.get("Nombre").getAsString().equalsIgnoreCase(name.trim())
                    && u.get("PIN").getAsString().equals(pin))
                return Soap.Reply.ok(m, u.get("Id").getAsString());
        return Soap.Reply.failed(m, "Credenciales no válidas");
    }

    /** The profile named by the Perfil parameter, which must belong to one of the user's viewers. */
    private int profile(JsonObject user, JsonObject p) {
        int profile = Integer.parseInt(str(p, "Perfil").trim());
        if (store.viewerWithProfile(user, profile) == null) throw new IllegalArgumentException("perfil " + profile + " ajeno");
        return profile;
    }

    /**
     * The viewer as SignatureVisor.fromJSONObject reads it: each profile with visorPadre and its
     * PatronFirmado (a pattern id in the data) as the pattern's JSON text.
     */
    private JsonObject viewerJson(int id) {
        JsonObject v = store.viewer(id);
        if (v == null) return null;
        v = v.deepCopy();
        v.addProperty("Id", id);
        JsonArray perfiles = new JsonArray();
        if (v.has("Perfiles")) {
            for (JsonElement e : v.getAsJsonArray("Perfiles")) {
                JsonObject perfil = e.getAsJsonObject().deepCopy();
                JsonElement patron = perfil.get("PatronFirmado");
                JsonObject pattern = patron != null && patron.isJsonPrimitive() ? store.pattern(patron.getAsInt())
                        : patron != null && patron.isJsonObject() ? patron.getAsJsonObject() : null;
                if (pattern == null) continue;
                perfil.addProperty("PatronFirmado", Soap.json(pattern));
                perfil.addProperty("visorPadre", id);
                perfiles.add(perfil);
            }
        }
        v.add("Perfiles", perfiles);
        return v;
    }

    /** A document as SignatureDocumento.fromJSONObject reads it. */
    private JsonObject documentJson(int profile, int d) throws IOException {
        Path dir = store.documentDir(profile, d);
        JsonObject meta = store.readObject(dir.resolve("documento.json"));
        byte[] pdf = Files.readAllBytes(dir.resolve("documento.pdf"));
        JsonObject o = new JsonObject();
        o.addProperty("Id", d);
        o.addProperty("Nombre", meta != null && meta.has("Nombre") ? meta.get("Nombre").getAsString() : "Documento " + d);
        o.addProperty("Tamanho", pdf.length);
        o.addProperty("Paginas", meta != null && meta.has("Paginas") ? meta.get("Paginas").getAsInt() : Packages.countPages(pdf));
        o.addProperty("FMod", meta != null && meta.has("FMod") ? meta.get("FMod").getAsString()
                : FMOD.format(LocalDateTime.ofInstant(Files.getLastModifiedTime(dir.resolve("documento.pdf")).toInstant(), java.time.ZoneId.systemDefault())));
        return o;
    }

    private Soap.Reply comprobarQueDocumentosLocalesBorrar(int m, JsonObject user, String relaciones) {
        JsonObject map = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(relaciones), StandardCharsets.UTF_8)).getAsJsonObject();
        List<Integer> gone = new ArrayList<>();
        for (String key : map.keySet()) {
            int profile = Integer.parseInt(key.trim());
            boolean mine = store.viewerWithProfile(user, profile) != null;
            for (String id : map.get(key).getAsString().split(",")) {
                if (id.trim().isEmpty()) continue;
                int d = Integer.parseInt(id.trim());
                if ((!mine || !store.holds(profile, d)) && !gone.contains(d)) gone.add(d);
            }
        }
        return Soap.Reply.ok(m, Soap.json(DataStore.array(gone)));
    }

    private Soap.Reply documentoSubir(int m, JsonObject user, JsonObject p) throws IOException {
        int profile = profile(user, p);
        int d = Integer.parseInt(str(p, "Documento").trim());
        byte[] pdfs = decode(str(p, "PDFS"));
        if (pdfs == null || !Crypto.md5(pdfs).equalsIgnoreCase(String.valueOf(str(p, "Hash")).trim()))
            return Soap.Reply.failed(m, "El hash no coincide con el paquete");
        List<String> entries = Packages.zipEntries(pdfs);
        if (entries == null) return Soap.Reply.failed(m, "El paquete no es un zip");

        Path out;
        if (store.holds(profile, d)) {
            out = store.move(profile, d, "firmados");
        } else {
            d = store.nextDocumentId();
            out = store.root.resolve("firmados").resolve(String.valueOf(profile)).resolve(String.valueOf(d));
            JsonObject meta = new JsonObject();
            meta.addProperty("Nombre", "Documento firmado " + d);
            meta.addProperty("FMod", FMOD.format(LocalDateTime.now()));
            store.writeObject(out.resolve("documento.json"), meta);
        }
        Files.write(out.resolve("firmado.pdfs"), pdfs);
        store.markDownloaded(user.get("Id").getAsInt(), d, false);
        log("DocumentoSubir " + d + " filed in " + out + " " + entries);
        return Soap.Reply.ok(m, String.valueOf(d));
    }

    private Soap.Reply documentoSubirImagen(int m, JsonObject user, JsonObject p) throws IOException {
        int profile = profile(user, p);
        String name = str(p, "Nombre");
        byte[] image = decode(str(p, "Imagen"));
        if (image == null || !Crypto.md5(image).equalsIgnoreCase(String.valueOf(str(p, "Hash")).trim()))
            return Soap.Reply.failed(m, "El hash no coincide con la imagen");
        if (name == null || name.trim().isEmpty()) name = "Imagen";
        byte[][] doc = Packages.photoDocument(image, name.trim());
        int d = store.nextDocumentId();
        Path dir = store.documentDir(profile, d);
        Files.createDirectories(dir);
        Files.write(dir.resolve("imagen.original"), image);
        Files.write(dir.resolve("documento.pdf"), doc[0]);
        Files.write(dir.resolve("miniatura.png"), doc[1]);
        JsonObject meta = new JsonObject();
        meta.addProperty("Nombre", name.trim());
        meta.addProperty("FMod", FMOD.format(LocalDateTime.now()));
        store.writeObject(dir.resolve("documento.json"), meta);
        log("DocumentoSubirImagen \"" + name + "\" filed as document " + d + " of profile " + profile);
        return Soap.Reply.ok(m, String.valueOf(d));
    }

    private static byte[] decode(String base64) {
        try {
            return base64 == null ? null : Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The package of GET DocumentoDescargarMobile, or null when the user may not have it. */
    synchronized byte[] download(String token, String userId, String profileId, String documentId) throws IOException {
        if (!validToken(token)) return null;
        JsonObject user = store.user(userId);
        int profile, d;
        try {
            profile = Integer.parseInt(profileId.trim());
            d = Integer.parseInt(documentId.trim());
        } catch (RuntimeException e) {
            return null;
        }
        if (user == null || store.viewerWithProfile(user, profile) == null || !store.holds(profile, d)) return null;
        Path dir = store.documentDir(profile, d);
        JsonObject meta = store.readObject(dir.resolve("documento.json"));
        List<String> signed = new ArrayList<>();
        if (meta != null && meta.has("FirmasAplicadas"))
            for (JsonElement e : meta.getAsJsonArray("FirmasAplicadas")) signed.add(e.getAsString());
        log("DocumentoDescargarMobile " + d);
        return Packages.pdfs(dir, signed);
    }
}
