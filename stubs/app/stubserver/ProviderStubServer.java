// Stand-in for the provider's API server: a small HTTP(S) server on loopback that answers from its data folder (stubs/server-data).
package app.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Endpoints (the same on the HTTP and the HTTPS listener):
 * <ul>
 *   <li>{@code GET /servers}: the server list, a JSON array built from {@code regions/*.properties};</li>
 *   <li>{@code POST /regions/{id}/provision}: a tunnel config from {@code tunnel.conf} with a fresh
 *       client key;</li>
 *   <li>{@code POST /regions/{id}/register}: {@code {"uuid": ...}}, a fresh id for the install;</li>
 *   <li>{@code GET /regions/{id}/info}: {@code {"id", "name", "flag"}} of the region;</li>
 *   <li>{@code GET /session}: the data check, {@code {"ip": ...}}, the address the request came from;</li>
 *   <li>{@code GET /strings}: {@code strings.json};</li>
 *   <li>{@code GET /update}: {@code update.json} (or, when present, {@code update.json} of the state
 *       folder) with this server's address and the SHA-256 of the update APK filled in;</li>
 *   <li>{@code GET /update/app.apk}: the update APK, a zip built from the data folder's {@code update.json}.</li>
 * </ul>
 * Regions with {@code tls=true} are provisioned over the HTTPS listener, whose self-signed certificate
 * (made once with the JDK's keytool, kept in the state folder) is published as {@code tlsSha256}.
 * Run it: {@code java stubs/app/stubserver/ProviderStubServer.java [port] [data folder]}.
 */
public final class ProviderStubServer {
    public static final int DEFAULT_PORT = 8780;
    private static final String HOST = "127.0.0.1";
    private static final String STORE_PASS = "provider-stub";
    private static final Pattern REGION_PATH = Pattern.compile("/regions/([A-Za-z0-9_-]+)/(provision|register|info)");

    private final File dataDir;
    private final File stateDir;
    private final Map<String, KeyPair> regionKeys = new ConcurrentHashMap<>();
    private final AtomicInteger peers = new AtomicInteger();
    private HttpServer http;
    private HttpsServer https;
    private String tlsSha256 = "";

    public ProviderStubServer() {
        this(new File("stubs/server-data"));
    }

    public ProviderStubServer(File dataDir) {
        this(dataDir, new File(System.getProperty("java.io.tmpdir"), "provider-stub"));
    }

    /** stateDir holds the TLS key store; a new folder means a new certificate. */
    public ProviderStubServer(File dataDir, File stateDir) {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
    }

    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        return start(port, 0);
    }

    /** Starts the HTTP listener on port and the HTTPS one on tlsPort (0: any free port); returns the HTTP port. */
    public synchronized int start(int port, int tlsPort) throws IOException {
        InetAddress loopback = InetAddress.getByName(HOST);
        SSLContext tls = tlsContext();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        https = HttpsServer.create(new InetSocketAddress(loopback, tlsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        http.start();
        https.start();
        return http.getAddress().getPort();
    }

    public synchronized int tlsPort() {
        return https.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ProviderStubServer server = new ProviderStubServer(new File(args.length > 1 ? args[1] : "stubs/server-data"));
        server.start(port, port + 1);
        System.out.println("Provider stub on http://" + HOST + ":" + port + "/ (HTTPS on " + server.tlsPort()
            + ", certificate SHA-256 " + server.tlsSha256 + ")");
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher region = REGION_PATH.matcher(path);
            if (method.equals("GET") && path.equals("/servers")) {
                send(exchange, 200, "application/json", serverList());
            } else if (method.equals("GET") && path.equals("/session")) {
                send(exchange, 200, "application/json", "{\"ip\":" + quote(exchange.getRemoteAddress().getAddress().getHostAddress()) + "}");
            } else if (method.equals("GET") && region.matches() && region.group(2).equals("info")) {
                Properties values = region(region.group(1));
                if (values == null) {
                    send(exchange, 404, "text/plain", "no such region\n");
                } else {
                    send(exchange, 200, "application/json", "{\"id\":" + quote(region.group(1)) + ",\"name\":"
                        + quote(values.getProperty("name", region.group(1))) + ",\"flag\":" + quote(values.getProperty("flag", "")) + "}");
                }
            } else if (method.equals("GET") && path.equals("/strings")) {
                send(exchange, 200, "application/json", read(new File(dataDir, "strings.json")));
            } else if (method.equals("GET") && path.equals("/update")) {
                send(exchange, 200, "application/json", updateDescriptor());
            } else if (method.equals("GET") && path.equals("/update/app.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", updateApk());
            } else if (method.equals("POST") && region.matches() && !region.group(2).equals("info")) {
                Properties values = region(region.group(1));
                if (values == null) {
                    send(exchange, 404, "text/plain", "no such region\n");
                } else if (region.group(2).equals("provision")) {
                    send(exchange, 200, "text/plain", tunnelConfig(region.group(1), values));
                } else {
                    send(exchange, 200, "application/json", "{\"uuid\":\"" + UUID.randomUUID() + "\"}");
                }
            } else {
                send(exchange, 404, "text/plain", "not found\n");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e + "\n");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String base() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    private String tlsBase() {
        return "https://" + HOST + ":" + https.getAddress().getPort() + "/";
    }

    // ---- answers computed from the data folder ----

    private List<String> regionIds() {
        List<String> ids = new ArrayList<>();
        File[] files = new File(dataDir, "regions").listFiles((dir, name) -> name.endsWith(".properties"));
        if (files != null) for (File f : files) ids.add(f.getName().replace(".properties", ""));
        ids.sort(Comparator.comparingInt((String id) -> Integer.parseInt(region(id).getProperty("order", "0"))).thenComparing(id -> id));
        return ids;
    }

    private Properties region(String id) {
        File file = new File(dataDir, "regions/" + id + ".properties");
        if (!file.isFile()) return null;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** host:port of a region's tunnel endpoint; without endpointPort it is this server's own port (it accepts TCP). */
    private String endpoint(Properties p) {
        String port = p.getProperty("endpointPort", "").trim();
        return HOST + ":" + (port.isEmpty() ? String.valueOf(http.getAddress().getPort()) : port);
    }

    private String serverList() throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String id : regionIds()) {
            Properties p = region(id);
            boolean tls = Boolean.parseBoolean(p.getProperty("tls", "false"));
            if (json.length() > 1) json.append(',');
            json.append("\n{\"id\":").append(quote(id))
                .append(",\"name\":").append(quote(p.getProperty("name", id)))
                .append(",\"flag\":").append(quote(p.getProperty("flag", "")))
                .append(",\"endpoint\":").append(quote(endpoint(p)))
                .append(",\"udpProbe\":").append(quote(p.getProperty("udpProbe", "")))
                .append(",\"vless\":");
            if (p.getProperty("vless.port") == null) {
                json.append("null");
            } else {
                json.append("{\"port\":").append(Integer.parseInt(p.getProperty("vless.port").trim()))
                    .append(",\"sni\":").append(quote(p.getProperty("vless.sni", "")))
                    .append(",\"shortId\":").append(quote(p.getProperty("vless.shortId", "")))
                    .append(",\"publicKey\":").append(quote(Base64.getUrlEncoder().withoutPadding().encodeToString(rawPublic(regionKey("vless/" + id)))))
                    .append(",\"flow\":").append(quote(p.getProperty("vless.flow", "")))
                    .append('}');
            }
            json.append(",\"provisionUrl\":").append(quote((tls ? tlsBase() : base()) + "regions/" + id + "/provision"))
                .append(",\"configVersion\":").append(Integer.parseInt(p.getProperty("configVersion", "1").trim()))
                .append(",\"tlsSha256\":").append(quote(tls ? tlsSha256 : ""))
                .append('}');
        }
        return json.append("\n]\n").toString();
    }

    /** tunnel.conf with the region's values, its endpoint and server key, and a fresh client key and address. */
    private String tunnelConfig(String id, Properties p) throws Exception {
        Base64.Encoder b64 = Base64.getEncoder();
        Map<String, String> values = new java.util.HashMap<>();
        for (String key : p.stringPropertyNames()) values.put(key, p.getProperty(key).trim());
        values.put("privateKey", b64.encodeToString(rawPrivate(newKey())));
        values.put("serverPublicKey", b64.encodeToString(rawPublic(regionKey(id))));
        values.put("address", p.getProperty("subnet", "10.8.0").trim() + "." + (2 + peers.getAndIncrement() % 250) + "/32");
        values.put("endpoint", endpoint(p));
        StringBuilder out = new StringBuilder();
        for (String line : read(new File(dataDir, "tunnel.conf")).split("\n")) {
            if (line.startsWith("#")) continue;
            Matcher m = Pattern.compile("\\{([A-Za-z0-9.]+)\\}").matcher(line);
            StringBuilder filled = new StringBuilder();
            while (m.find()) {
                String value = values.get(m.group(1));
                if (value == null) throw new IllegalStateException("region " + id + " has no value for " + m.group(1));
                m.appendReplacement(filled, Matcher.quoteReplacement(value));
            }
            m.appendTail(filled);
            out.append(filled).append('\n');
        }
        return out.toString();
    }

    /** The update descriptor; a state-folder update.json stands in for the data folder's one. */
    private String updateDescriptor() throws Exception {
        File override = new File(stateDir, "update.json");
        String text = read(override.isFile() ? override : new File(dataDir, "update.json"));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(updateApk())) hex.append(String.format("%02x", b));
        return text.replace("{base}", base()).replace("{sha256}", hex.toString());
    }

    /** The update APK: a zip holding the data folder's update.json, the same bytes on every call. */
    private byte[] updateApk() throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("assets/update.json");
            entry.setTime(315532800000L);
            zip.putNextEntry(entry);
            zip.write(Files.readAllBytes(new File(dataDir, "update.json").toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---- keys and certificate ----

    private KeyPair regionKey(String id) {
        return regionKeys.computeIfAbsent(id, k -> newKey());
    }

    private static KeyPair newKey() {
        try {
            return KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The PKCS#8 and X.509 encodings of an X25519 key end with the 32 raw key bytes.
    private static byte[] rawPrivate(KeyPair pair) {
        byte[] enc = pair.getPrivate().getEncoded();
        return java.util.Arrays.copyOfRange(enc, enc.length - 32, enc.length);
    }

    private static byte[] rawPublic(KeyPair pair) {
        byte[] enc = pair.getPublic().getEncoded();
        return java.util.Arrays.copyOfRange(enc, enc.length - 32, enc.length);
    }

    /** Loads the key store from the state folder, making it with keytool first if absent; sets tlsSha256. */
    private SSLContext tlsContext() throws IOException {
        File store = new File(stateDir, "tls.p12");
        try {
            if (!store.isFile()) {
                stateDir.mkdirs();
                Process keytool = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASS,
                    "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST + ",dns:localhost")
                    .redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, STORE_PASS.toCharArray());
            }
            Certificate cert = keys.getCertificate("stub");
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) hex.append(String.format("%02x", b));
            tlsSha256 = hex.toString();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASS.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
