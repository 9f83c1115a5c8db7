// Stands for what the licence service and the signature service share: the token handshake
// (ObtenerConfiguracion, EstablecerToken) and EjecutarMetodo with its encryption, CRC and token
// rules (-100 unknown token, -101 token older than TokenCaducidad hours), as PROTOCOL.md gives them.
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.KeyPair;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

abstract class TokenService implements Soap.Service {
    static final int RESP_ERR_TOKEN_INVALIDO = -100;
    static final int RESP_ERR_TOKEN_CADUCADO = -101;

    private final String name;
    private final JsonObject config;
    private final Set<Integer> encryptedRequests = new TreeSet<>();
    private final Set<Integer> encryptedReplies = new TreeSet<>();
    private final KeyPair keys = Crypto.newRsaKeyPair();

    /** Tokens derived in ObtenerConfiguracion and not yet established. */
    private final Set<String> offered = ConcurrentHashMap.newKeySet();
    /** Established tokens: their key and when they were made (ms). */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final String clave;
        volatile long created = System.currentTimeMillis();

        Session(String clave) { this.clave = clave; }
    }

    /** settings: {"ConfigServidor": {WSConfig}, "PeticionesEncriptadas": [..], "RespuestasEncriptadas": [..]}. */
    TokenService(String name, JsonObject settings) {
        this.name = name;
        this.config = settings.getAsJsonObject("ConfigServidor");
        if (bool("EncriptacionUsar")) {
            for (JsonElement e : settings.getAsJsonArray("PeticionesEncriptadas")) encryptedRequests.add(e.getAsInt());
            for (JsonElement e : settings.getAsJsonArray("RespuestasEncriptadas")) encryptedReplies.add(e.getAsInt());
        }
    }

    /** One method of EjecutarMetodo, its parameters already decrypted and checked. */
    abstract Soap.Reply method(int method, JsonObject params);

    @Override
    public Soap.Reply call(String operation, Map<String, String> p) {
        switch (operation) {
            case "ObtenerConfiguracion": return obtenerConfiguracion(p.get("eSemilla"));
            case "EstablecerToken": return establecerToken(p.get("eToken"), p.get("eClave"));
            case "EjecutarMetodo": return ejecutarMetodo(p.get("eToken"), p.get("eMetodo"), p.get("eParametros"), p.get("eCRC"));
            default: return null;
        }
    }

    /** Makes every established token older than TokenCaducidad hours: its next use gets -101. */
    void expireTokens() {
        long old = System.currentTimeMillis() - (config.get("TokenCaducidad").getAsLong() + 1) * 3_600_000L;
        for (Session s : sessions.values()) s.created = old;
    }

    /** Forgets every token, as a restarted service would: their next use gets -100. */
    void forgetTokens() {
        sessions.clear();
        offered.clear();
    }

    boolean validToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s != null && !expired(s);
    }

    private boolean expired(Session s) {
        return System.currentTimeMillis() - s.created > config.get("TokenCaducidad").getAsLong() * 3_600_000L;
    }

    private boolean bool(String key) {
        return config.has(key) && config.get(key).getAsBoolean();
    }

    private Soap.Reply obtenerConfiguracion(String semilla) {
        if (semilla == null || !semilla.matches("[A-Z][0-9]{2}[A-Z]"))
            return Soap.Reply.failed(1, "Semilla no válida");
        LocalDateTime now = LocalDateTime.now();
        String fecha = now.getYear() + "~" + now.getMonthValue() + "~" + now.getDayOfMonth() + "~" + now.getHour()
                + "~" + now.getMinute() + "~" + now.getSecond() + "~" + now.getNano() / 1_000_000;
        offered.add(tokenFor(semilla, fecha));

        JsonObject c = new JsonObject();
        c.addProperty("Fecha", fecha);
        c.addProperty("ConfigServidor", Soap.json(config));
        c.addProperty("Publica", bool("EncriptacionUsar") ? Crypto.rsaKeyValue(keys) : "");
        JsonArray req = new JsonArray();
        encryptedRequests.forEach(req::add);
        JsonArray rep = new JsonArray();
        encryptedReplies.forEach(rep::add);
        c.add("PeticionesEncriptadas", req);
        c.add("RespuestasEncriptadas", rep);
        log("ObtenerConfiguracion " + semilla);
        return Soap.Reply.ok(1, Soap.json(c));
    }

    /** GetNewTokenBussines.GenerarTokenDeFecha: six characters of the MD5 of seed and date sum. */
    static String tokenFor(String semilla, String fecha) {
        int sum = Integer.parseInt(semilla.substring(1, 3));
        for (String f : fecha.split("~")) sum += Integer.parseInt(f);
        String h = Crypto.md5(semilla.charAt(0) + String.valueOf(sum) + semilla.charAt(3)).toUpperCase();
        return "" + h.charAt(29) + h.charAt(18) + h.charAt(12) + h.charAt(6) + h.charAt(22) + h.charAt(14);
    }

    private Soap.Reply establecerToken(String token, String claveCifrada) {
        if (token == null || !offered.remove(token)) {
            log("EstablecerToken " + token + " -> false (not offered)");
            return Soap.Reply.ok(2, "false");
        }
        String clave = null;
        if (bool("EncriptacionUsar")) {
            try {
                clave = Crypto.rsaDecrypt(claveCifrada, keys);
            } catch (Exception e) {
                clave = null;
            }
            if (clave == null || clave.length() < 16) {
                log("EstablecerToken " + token + " -> false (key not readable)");
                return Soap.Reply.ok(2, "false");
            }
        }
        sessions.put(token, new Session(clave));
        log("EstablecerToken " + token + " -> true");
        return Soap.Reply.ok(2, "true");
    }

    private Soap.Reply ejecutarMetodo(String token, String metodo, String parametros, String crc) {
        int method;
        try {
            method = Integer.parseInt(metodo == null ? "" : metodo.trim());
        } catch (NumberFormatException e) {
            return Soap.Reply.failed(0, "Método no válido");
        }
        Session s = token == null ? null : sessions.get(token);
        if (s == null) {
            log("EjecutarMetodo " + method + " -> -100 (unknown token)");
            Soap.Reply r = Soap.Reply.failed(method, "Token no válido");
            r.resultado = RESP_ERR_TOKEN_INVALIDO;
            return r;
        }
        if (expired(s)) {
            sessions.remove(token);
            log("EjecutarMetodo " + method + " -> -101 (expired token)");
            Soap.Reply r = Soap.Reply.failed(method, "Token caducado");
            r.resultado = RESP_ERR_TOKEN_CADUCADO;
            return r;
        }

        Soap.Reply reply;
        String json = parametros == null ? "" : parametros;
        try {
            if (encryptedRequests.contains(method)) json = Crypto.aesDecrypt(json, s.clave, iterations());
        } catch (Exception e) {
            json = null;
        }
        if (json == null) {
            reply = Soap.Reply.failed(method, "Parámetros no descifrables");
        } else if (bool("CRCUsar") && !Crypto.md5(json).equalsIgnoreCase(crc == null ? "" : crc.trim())) {
            reply = Soap.Reply.failed(method, "CRC incorrecto");
        } else {
            JsonObject params;
            try {
                params = JsonParser.parseString(json).getAsJsonObject();
            } catch (RuntimeException e) {
                params = null;
            }
            reply = params == null ? Soap.Reply.failed(method, "Parámetros no válidos") : method(method, params);
        }
        log("EjecutarMetodo " + method + " -> " + (reply.fallido ? "Fallido: " + reply.contenido : "ok"));
        if (encryptedReplies.contains(method) && !reply.contenido.isEmpty()) {
            try {
                reply.contenido = Crypto.aesEncrypt(reply.contenido, s.clave, iterations());
            } catch (Exception e) {
                return Soap.Reply.failed(method, "Error al cifrar la respuesta");
            }
        }
        return reply;
    }

    private int iterations() {
        return config.has("Iteraciones") ? config.get("Iteraciones").getAsInt() : 65536;
    }

    static String str(JsonObject params, String key) {
        JsonElement e = params.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    void log(String message) {
        if (ServiceStandIns.verbose) System.out.println("[" + name + "] " + message);
    }
}
