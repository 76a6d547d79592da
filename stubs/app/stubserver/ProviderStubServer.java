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
 *   <li>{@code GET /subscription/plans}: the plans, from {@code subscription/plans/*.properties};</li>
 *   <li>{@code GET /subscription/account|status|devices?hwid=..}: the subscription that lists the device
 *       {@code hwid}; 404 "no active subscription" when none does;</li>
 *   <li>{@code POST /subscription/link?hwid=..&sid=..&name=..}: adds the device to the subscription whose
 *       code is {@code sid}; 404 when there is none.</li>
 *   <li>{@code GET /ru-ips.txt}, {@code GET /exclude-apps.txt}: the split-tunnel lists (the ranges that
 *       bypass the tunnel, the packages that do), and each with {@code .sig}: the base64 SHA256withECDSA
 *       signature of its normalized lines, made with the key pair in {@code list-signing.key} (made once
 *       in the data folder; its public half, {@code list-signing.pub}, is the app's
 *       {@code list_signing_keys} setting).</li>
 * </ul>
 * Subscriptions are billing state, so none exists until someone writes one into the state folder:
 * {@code subscriptions/{sid}.properties} with {@code plan}, {@code expires} (unix seconds),
 * {@code devices} (hwids, comma-separated) and {@code name.{hwid}}.
 * Regions with {@code tls=true} are provisioned over the HTTPS listener, whose self-signed certificate
 * (made once with the JDK's keytool, kept in the state folder) is published as {@code tlsSha256}.
 * Run it: {@code java stubs/app/stubserver/ProviderStubServer.java [port] [data folder]}.
 */
public final class ProviderStubServer {
    public static final int DEFAULT_PORT = 8780;
    private static final String HOST = "127.0.0.1";
    private static final String STORE_PASS = "provider-stub";
    private static final Pattern REGION_PATH = Pattern.compile("/regions/([A-Za-z0-9_-]+)/(provision|register|info)");

    private static final Pattern LISTS = Pattern.compile("/(ru-ips|exclude-apps)\\.txt(\\.sig)?");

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

    /** stateDir holds the TLS key store (a new folder means a new certificate), the subscriptions and an optional update.json. */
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
            Matcher regionPath = REGION_PATH.matcher(path);
            if (method.equals("GET") && path.equals("/servers")) {
                send(exchange, 200, "application/json", serverList());
            } else if (method.equals("GET") && path.equals("/session")) {
                send(exchange, 200, "application/json", "{\"ip\":" + quote(exchange.getRemoteAddress().getAddress().getHostAddress()) + "}");
            } else if (method.equals("GET") && regionPath.matches() && regionPath.group(2).equals("info")) {
                Properties values = region(regionPath.group(1));
                if (values == null) {
                    send(exchange, 404, "text/plain", "no such region\n");
                } else {
                    send(exchange, 200, "application/json", "{\"id\":" + quote(regionPath.group(1)) + ",\"name\":"
                        + quote(values.getProperty("name", regionPath.group(1))) + ",\"flag\":" + quote(values.getProperty("flag", "")) + "}");
                }
            } else if (method.equals("GET") && path.equals("/strings")) {
                send(exchange, 200, "application/json", read(new File(dataDir, "strings.json")));
            } else if (method.equals("GET") && path.equals("/update")) {
                send(exchange, 200, "application/json", updateDescriptor());
            } else if (method.equals("GET") && LISTS.matcher(path).matches()) {
                String list = read(new File(dataDir, path.substring(1).replace(".sig", "")));
                send(exchange, 200, "text/plain", path.endsWith(".sig") ? sign(list) : list);
            } else if (method.equals("GET") && path.equals("/update/app.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", updateApk());
            } else if (path.startsWith("/subscription/")) {
                subscription(exchange, method + " " + path.substring("/subscription/".length()), query(exchange));
            } else if (method.equals("POST") && regionPath.matches() && !regionPath.group(2).equals("info")) {
                Properties values = region(regionPath.group(1));
                if (values == null) {
                    send(exchange, 404, "text/plain", "no such region\n");
                } else if (regionPath.group(2).equals("provision")) {
                    send(exchange, 200, "text/plain", tunnelConfig(regionPath.group(1), values));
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

    // ---- subscriptions: plans from the data folder, accounts from the state folder ----

    private void subscription(HttpExchange exchange, String call, Map<String, String> q) throws Exception {
        if (call.equals("GET plans")) {
            send(exchange, 200, "application/json", planList());
            return;
        }
        String hwid = q.getOrDefault("hwid", "");
        if (call.equals("POST link")) {
            File file = subscriptionFile(q.getOrDefault("sid", ""));
            if (file == null) {
                send(exchange, 404, "text/plain", "no such code\n");
                return;
            }
            Properties sub = load(file);
            List<String> devices = devices(sub);
            if (!devices.contains(hwid)) devices.add(hwid);
            sub.setProperty("devices", String.join(",", devices));
            sub.setProperty("name." + hwid, q.getOrDefault("name", ""));
            try (java.io.Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                sub.store(out, null);
            }
            send(exchange, 200, "application/json", "{\"sid\":" + quote(sid(file)) + "}");
            return;
        }
        File file = subscriptionOf(hwid);
        if (file == null || !call.startsWith("GET ")) {
            send(exchange, 404, "text/plain", "no active subscription\n");
            return;
        }
        Properties sub = load(file);
        String sid = sid(file);
        long expires = Long.parseLong(sub.getProperty("expires", "0").trim());
        boolean active = expires > System.currentTimeMillis() / 1000;
        switch (call) {
            case "GET account":
                send(exchange, 200, "application/json", "{\"sid\":" + quote(sid) + "}");
                break;
            case "GET status": {
                Properties plan = plan(sub.getProperty("plan", ""));
                send(exchange, 200, "application/json", "{\"sid\":" + quote(sid)
                    + ",\"plan\":" + quote(sub.getProperty("plan", ""))
                    + ",\"active\":" + active + ",\"expires\":" + expires
                    + ",\"speedMbps\":" + Integer.parseInt(plan.getProperty("speedMbps", "0").trim())
                    + ",\"trafficGb\":" + Integer.parseInt(plan.getProperty("trafficGb", "0").trim())
                    + ",\"devices\":" + devices(sub).size() + "}");
                break;
            }
            case "GET devices": {
                StringBuilder json = new StringBuilder("[");
                for (String device : devices(sub)) {
                    String key = sha256Hex(sid + "/" + device).substring(0, 32);
                    if (json.length() > 1) json.append(',');
                    json.append("\n{\"hwid\":").append(quote(device))
                        .append(",\"name\":").append(quote(sub.getProperty("name." + device, "")))
                        .append(",\"thisDevice\":").append(device.equals(hwid))
                        .append(",\"active\":").append(active)
                        .append(",\"expService\":").append(quote(String.valueOf(expires)))
                        .append(",\"key\":").append(quote(key))
                        .append(",\"authCode\":").append(quote(key.substring(0, 6).toUpperCase()))
                        .append('}');
                }
                send(exchange, 200, "application/json", json.append("\n]\n").toString());
                break;
            }
            default:
                send(exchange, 404, "text/plain", "not found\n");
        }
    }

    private String planList() throws IOException {
        List<String> ids = new ArrayList<>();
        File[] files = new File(dataDir, "subscription/plans").listFiles((dir, name) -> name.endsWith(".properties"));
        if (files != null) for (File f : files) ids.add(f.getName().replace(".properties", ""));
        ids.sort(Comparator.comparingInt((String id) -> Integer.parseInt(plan(id).getProperty("order", "0").trim())).thenComparing(id -> id));
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            Properties p = plan(id);
            if (json.length() > 1) json.append(',');
            json.append("\n{\"id\":").append(quote(id))
                .append(",\"popular\":").append(Boolean.parseBoolean(p.getProperty("popular", "false").trim()))
                .append(",\"save\":").append(Boolean.parseBoolean(p.getProperty("save", "false").trim()))
                .append('}');
        }
        return json.append("\n]\n").toString();
    }

    private Properties plan(String id) {
        File file = new File(dataDir, "subscription/plans/" + id + ".properties");
        try {
            return file.isFile() && id.matches("[A-Za-z0-9_-]+") ? load(file) : new Properties();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private File subscriptionFile(String sid) {
        File file = new File(stateDir, "subscriptions/" + sid + ".properties");
        return sid.matches("[A-Za-z0-9_-]{8,64}") && file.isFile() ? file : null;
    }

    private File subscriptionOf(String hwid) throws IOException {
        File[] files = new File(stateDir, "subscriptions").listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null || hwid.isEmpty()) return null;
        for (File f : files) if (devices(load(f)).contains(hwid)) return f;
        return null;
    }

    private static String sid(File file) {
        return file.getName().replace(".properties", "");
    }

    private static List<String> devices(Properties sub) {
        List<String> list = new ArrayList<>();
        for (String d : sub.getProperty("devices", "").split(",")) if (!d.trim().isEmpty()) list.add(d.trim());
        return list;
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new java.util.HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- keys and certificate ----

    /** The list's lines as the app checks them: comments and blanks dropped, each line trimmed. */
    private static String normalize(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            String entry = line.split("#", -1)[0].trim();
            if (!entry.isEmpty()) lines.add(entry);
        }
        return String.join("\n", lines);
    }

    private String sign(String list) throws Exception {
        java.security.Signature signature = java.security.Signature.getInstance("SHA256withECDSA");
        signature.initSign(listKey().getPrivate());
        signature.update(normalize(list).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign()) + "\n";
    }

    /** The list-signing key pair from the data folder, made (EC P-256) and kept there when absent. */
    private synchronized KeyPair listKey() throws Exception {
        File priv = new File(dataDir, "list-signing.key");
        File pub = new File(dataDir, "list-signing.pub");
        java.security.KeyFactory ec = java.security.KeyFactory.getInstance("EC");
        if (!priv.isFile() || !pub.isFile()) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
            KeyPair pair = gen.generateKeyPair();
            Files.write(priv.toPath(), (Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n").getBytes(StandardCharsets.UTF_8));
            Files.write(pub.toPath(), (Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        Base64.Decoder b64 = Base64.getDecoder();
        return new KeyPair(
            ec.generatePublic(new java.security.spec.X509EncodedKeySpec(b64.decode(read(pub).trim()))),
            ec.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(b64.decode(read(priv).trim()))));
    }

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
