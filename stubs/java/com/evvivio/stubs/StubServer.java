// Stands in for the hosts the app talks to (reader.example, api.example, backend.example, an
// OpenAI-style AI host, feeds.example and the default pack's feed sites): one HTTPS server on
// port 443 and one plain HTTP server on port 80 of the address stubs/hosts gives (127.0.0.1),
// both dispatching on the Host header,
// with a self-signed certificate for all names in stubs/hosts made at start. Test hooks are
// static methods here; the JVM finds the names through -Djdk.net.hosts.file=stubs/hosts.
package com.evvivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The stub backend: start it once per JVM with {@link #start()}; test code drives it through the static hooks. */
public final class StubServer {
    private static StubServer running;

    private final List<String> hosts;
    private final Path certificate;

    private StubServer(List<String> hosts, Path certificate) {
        this.hosts = hosts;
        this.certificate = certificate;
    }

    /**
     * Starts the stub (or returns the one already running): makes the TLS key pair and certificate
     * for every name in stubs/hosts, adds the certificate to the trust store named by
     * {@code javax.net.ssl.trustStore} when that is set, then binds ports 443 (HTTPS) and 80
     * (HTTP) of the address stubs/hosts gives the backend's name. Throws {@link IllegalStateException} when a port is taken.
     */
    public static synchronized StubServer start() {
        if (running != null) return running;
        try {
            Path dir = stubsDir();
            List<String> hosts = readHosts(dir.resolve("hosts"));
            Web.init(dir.resolve("data"));
            ContentApi.init(dir.resolve("data"));
            Path tls = System.getProperty("stubs.tls.dir") != null
                    ? Files.createDirectories(Path.of(System.getProperty("stubs.tls.dir")))
                    : Files.createTempDirectory("stubs-tls");
            String pass = Http.randomHex(12);
            Path keyStore = tls.resolve("stub-server.p12");
            Path cert = tls.resolve("stub-server.crt");
            makeCertificate(hosts, keyStore, cert, pass);
            SSLContext ssl = sslContext(keyStore, pass);

            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            });
            HttpsServer https = HttpsServer.create();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            bind(https, 443);
            HttpServer http = HttpServer.create();
            try {
                bind(http, 80);
            } catch (IllegalStateException e) {
                https.stop(0);
                throw e;
            }
            for (HttpServer s : List.of(https, http)) {
                s.createContext("/", StubServer::handle);
                s.setExecutor(pool);
                s.start();
            }
            running = new StubServer(hosts, cert);
            return running;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start: " + e.getMessage(), e);
        }
    }

    /** Runs the stub until the process is killed, printing what it serves and each e-mail code it makes. */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("[stub] serving ports 443 and 80 of " + bindAddress().getHostAddress() + " for: " + String.join(", ", s.hosts));
        System.out.println("[stub] certificate: " + s.certificate);
        System.out.println("[stub] e-mail codes are printed here and readable at https://reader.example/__stub/code?email=...");
        Thread.currentThread().join();
    }

    /** The last e-mail verification code sent to {@code email} (any purpose), or null. */
    public static String lastCode(String email) {
        return AuthApi.lastCode(email);
    }

    /** Marks an order paid, as the payment provider's callback would; its buyer becomes a member. */
    public static void markOrderPaid(String outTradeNo) {
        PayApi.markPaid(outTradeNo);
    }

    /** Adds an item at the top of a served feed; the feed's ETag and Last-Modified change, and its link page is served. */
    public static void addFeedItem(String feedUrl, String title, String link, String descriptionHtml) {
        Web.addItem(feedUrl, title, link, descriptionHtml);
    }

    /** Forgets accounts, codes, tokens, uploaded images, orders, reading records and added feed items. */
    public static void reset() {
        AuthApi.reset();
        PayApi.reset();
        ContentApi.reset();
        Web.reset();
    }

    private static void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
            try {
                if (path.endsWith("/v1/chat/completions")) {
                    AiApi.chat(ex, method);
                } else {
                    switch (host) {
                        case "reader.example" -> reader(ex, method, path);
                        case "api.example" -> ContentApi.catalogue(ex, method, path);
                        case "backend.example" -> AiApi.backend(ex, method, path);
                        // An OpenAI-style host has no other resource, whatever the method.
                        case "ai.example" -> throw Http.status(404, "unknown url: " + path);
                        default -> Web.serve(ex, host, path);
                    }
                }
            } catch (Http.Fail f) {
                if (host.matches("reader\\.example|api\\.example|backend\\.example")) {
                    Http.sendJson(ex, f.status, Http.envelope(f.code, f.getMessage(), null));
                } else {
                    Http.send(ex, f.status, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                Http.sendJson(ex, 500, Http.envelope(500, "stub error: " + e, null));
            }
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }

    private static void reader(HttpExchange ex, String method, String path) throws IOException {
        if (method.equals("GET") && path.equals("/__stub/code")) {
            String code = lastCode(Http.query(ex, "email"));
            if (code == null) throw Http.status(404, "no code sent to that address");
            Http.send(ex, 200, "text/plain; charset=utf-8", code.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!AuthApi.handle(ex, method, path) && !PayApi.handle(ex, method, path) && !ContentApi.handleReader(ex, method, path)) {
            throw Http.status(404, "接口不存在: " + method + " " + path);
        }
    }

    private static void bind(HttpServer server, int port) throws IOException {
        try {
            server.bind(new InetSocketAddress(bindAddress(), port), 0);
        } catch (BindException e) {
            throw new IllegalStateException(bindAddress().getHostAddress() + ":" + port + " is already in use (another stub running?) or not allowed: "
                    + e.getMessage(), e);
        }
    }

    /** The address stubs/hosts gives the backend's name (127.0.0.1 unless a checkout maps it elsewhere), else loopback. */
    private static InetAddress bindAddress() {
        try {
            return InetAddress.getByName("reader.example");
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /** {@code stubs.dir}, else ./stubs, else ../stubs. */
    private static Path stubsDir() {
        String prop = System.getProperty("stubs.dir");
        List<Path> candidates = prop != null ? List.of(Path.of(prop)) : List.of(Path.of("stubs"), Path.of("../stubs"));
        for (Path p : candidates) {
            if (Files.isRegularFile(p.resolve("hosts"))) return p.toAbsolutePath().normalize();
        }
        throw new IllegalStateException("stubs folder with a hosts file not found at " + candidates + " (set -Dstubs.dir)");
    }

    private static List<String> readHosts(Path file) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String l = line.replaceFirst("#.*", "").trim();
            if (l.isEmpty()) continue;
            String[] parts = l.split("\\s+");
            for (int i = 1; i < parts.length; i++) if (!names.contains(parts[i])) names.add(parts[i]);
        }
        return names;
    }

    /** Self-signed key pair with every host as a DNS SAN; the certificate is also put in the trust store when one is named. */
    private static void makeCertificate(List<String> hosts, Path keyStore, Path cert, String pass) throws IOException {
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(cert);
        String san = "SAN=" + String.join(",", hosts.stream().map(h -> "dns:" + h).toList());
        keytool(true, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=" + hosts.get(0) + ", O=Evvivio stub", "-ext", san, "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);
        keytool(true, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", pass, "-file", cert.toString());
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust == null || trust.isBlank()) return;
        String trustPass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        Path trustStore = Path.of(trust).toAbsolutePath();
        // Certificates stored unencrypted and without a MAC, so a JVM that names the store without
        // javax.net.ssl.trustStorePassword still reads them.
        String[] plain = {"-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE"};
        if (Files.exists(trustStore)) {
            keytool(false, plain[0], plain[1], "-delete", "-alias", "evvivio-stub", "-keystore", trust, "-storepass", trustPass);
        } else if (trustStore.getParent() != null) {
            Files.createDirectories(trustStore.getParent());
        }
        keytool(true, plain[0], plain[1], "-importcert", "-noprompt", "-alias", "evvivio-stub", "-file", cert.toString(),
                "-keystore", trust, "-storetype", "PKCS12", "-storepass", trustPass);
    }

    private static void keytool(boolean mustWork, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (p.waitFor() != 0 && mustWork) throw new IOException("keytool " + String.join(" ", args) + " failed: " + out.trim());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
    }

    private static SSLContext sslContext(Path keyStore, String pass) throws IOException {
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e.getMessage(), e);
        }
    }
}
