// Stands for the three web services the app talks to, which are not to be had here: the licence
// gateway, the licence service (which refuses every licence) and the signature service (which does
// the real work on the data in stubs/data). One HTTP server on 127.0.0.1 serves all three:
//   <base>/Gateway/WS.asmx     licence gateway  (SOAP ObtenerEndPoint)
//   <base>/Licencias/WS.asmx   licence service  (SOAP handshake + EjecutarMetodo 4000-4603)
//   <base>/Firma/WS.asmx       signature service (SOAP handshake + EjecutarMetodo 7100-7212,
//                              GET .../DocumentoDescargarMobile?eToken&eIdUsuario&eIdPerfil&eIdDocumento)
// A GET on a service URL answers a small page (the app's availability check).
// In-process use (tests): ServiceStandIns.start(port, dataDir) -> Running (URLs, expireTokens(),
// forgetTokens(), stop()). From the shell: stubs/start-services [port] [data dir].
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServiceStandIns {
    /** Prints one line per call; main turns it on, or -Dstubs.verbose=true. */
    static volatile boolean verbose = Boolean.getBoolean("stubs.verbose");

    private ServiceStandIns() { }

    /** The running stand-ins. */
    public static final class Running {
        /** Value for LicenseWS.gatewayURL. */
        public final String gatewayUrl;
        /** What the gateway hands out (without "?WSDL"). */
        public final String licenceUrl;
        /** Value for the config's ServiceURL. */
        public final String signatureUrl;
        /** The working copy of the data folder (deleted by stop). */
        public final File workDir;
        public final int port;

        private final HttpServer server;
        private final ExecutorService executor;
        private final LicenceService licence;
        private final SignatureService signature;

        private Running(HttpServer server, ExecutorService executor, Path work, LicenceService licence, SignatureService signature) {
            this.server = server;
            this.executor = executor;
            this.port = server.getAddress().getPort();
            String base = "http://127.0.0.1:" + port;
            this.gatewayUrl = base + "/Gateway/WS.asmx";
            this.licenceUrl = base + "/Licencias/WS.asmx";
            this.signatureUrl = base + "/Firma/WS.asmx";
            this.workDir = work.toFile();
            this.licence = licence;
            this.signature = signature;
        }

        /** Ages every established token past TokenCaducidad: its next call gets -101. */
        public void expireTokens() {
            licence.expireTokens();
            signature.expireTokens();
        }

        /** Forgets every token: its next call gets -100. */
        public void forgetTokens() {
            licence.forgetTokens();
            signature.forgetTokens();
        }

        public void stop() {
            server.stop(0);
            executor.shutdownNow();
            try {
                DataStore.deleteTree(workDir.toPath());
            } catch (IOException ignored) {
                // left for the system's temp cleaning
            }
        }
    }

    /**
     * Copies dataDir into a new temporary working folder and serves it on 127.0.0.1:port (0 picks a
     * free port). dataDir itself is never written.
     */
    public static Running start(int port, File dataDir) throws IOException {
        if (!new File(dataDir, "usuarios.json").isFile())
            throw new IOException("Not a data folder (no usuarios.json): " + dataDir.getAbsolutePath());
        Path work = Files.createTempDirectory("stub-services");
        DataStore.copyTree(dataDir.toPath(), work);
        DataStore store = new DataStore(work);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        LicenceService licence = new LicenceService(store.serviceSettings("Licencias"));
        SignatureService signature = new SignatureService(store);
        LicenceGateway gateway = new LicenceGateway(base + "/Licencias/WS.asmx");

        server.createContext("/Gateway/WS.asmx", ex -> handle(ex, "/Gateway/WS.asmx", gateway, null));
        server.createContext("/Licencias/WS.asmx", ex -> handle(ex, "/Licencias/WS.asmx", licence, null));
        server.createContext("/Firma/WS.asmx", ex -> handle(ex, "/Firma/WS.asmx", signature, signature));
        server.createContext("/", ex -> send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-services");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return new Running(server, executor, work, licence, signature);
    }

    private static void handle(HttpExchange ex, String path, Soap.Service service, SignatureService files) throws IOException {
        try {
            String sub = ex.getRequestURI().getPath().substring(path.length()).replaceAll("^/+", "/");
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && (sub.isEmpty() || sub.equals("/"))) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + path
                        + "</h1><p>Stand-in web service. Operations are called with SOAP 1.1 POST.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && files != null && sub.equals("/DocumentoDescargarMobile")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                if (!files.validToken(q.get("eToken"))) {
                    send(ex, 403, "text/plain", "Token no válido".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] pkg = files.download(q.get("eToken"), q.get("eIdUsuario"), q.get("eIdPerfil"), q.get("eIdDocumento"));
                if (pkg == null) send(ex, 404, "text/plain", "Documento no disponible".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/octet-stream", pkg);
            } else if ("POST".equals(method) && (sub.isEmpty() || sub.equals("/"))) {
                Soap.Request req;
                try {
                    req = Soap.parse(ex.getRequestBody().readAllBytes());
                } catch (Exception e) {
                    send(ex, 500, "text/xml; charset=utf-8", Soap.fault("Client", "Petición SOAP no válida: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Soap.Reply reply = service.call(req.operation, req.params);
                if (reply == null)
                    send(ex, 500, "text/xml; charset=utf-8", Soap.fault("Client", "Operación desconocida: " + req.operation).getBytes(StandardCharsets.UTF_8));
                else
                    send(ex, 200, "text/xml; charset=utf-8", Soap.reply(req.operation, reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/xml; charset=utf-8", Soap.fault("Server", String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** args: [port] [data folder]; or -Dstubs.port / -Dstubs.data. Defaults 8585 and stubs/data. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.port", "8585"));
        File data = new File(args.length > 1 ? args[1] : System.getProperty("stubs.data", "stubs/data"));
        verbose = true;
        Running r = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(r::stop));
        System.out.println("Service stand-ins on 127.0.0.1:" + r.port + " (data copied to " + r.workDir + ")");
        System.out.println("  licence gateway    " + r.gatewayUrl + "   (LicenseWS.gatewayURL)");
        System.out.println("  licence service    " + r.licenceUrl);
        System.out.println("  signature service  " + r.signatureUrl + "   (config ServiceURL)");
        System.out.println("Ctrl-C stops them.");
        Thread.currentThread().join();
    }
}
