/*
 * Stand-in for the app's server: HTTPS on 127.0.0.1:443, for the host names that the build's hosts
 * file (stubs/server/tls.sh) sends there, with the certificate the test JVM trusts. It runs in the
 * test JVM; the tests and the start example start and stop it. Requests come as the app's
 * BaseHttpClient sends them ({"pf","data"}), answers go as its callers read them:
 * <ul>
 * <li>/api/sp (plain): {"p": this server's RSA public key} for KeyRegistry;
 * <li>/api/gk (SDD_W: Base64 JSON {"k" packages, "o" word order, "p" the app's public key PEM}):
 * per known package, its key RSA-encrypted with the app's key and its name and zip MD5
 * AES-encrypted with the package key, under the field names a/b/c the word order gives;
 * <li>/api/appver, /api/user/get_user_by_ukey and page services /api/&lt;api_name&gt; (SDD_A: AES
 * under the key of the package ?pt= names): answers AES-encrypted under the same key;
 * <li>GET the offered packages (/packages/), the OAID certificate (KSC.OAID_C) and stubs/server/files.
 * </ul>
 * Packages: the build's bundled one (target/assets) and any added with addPackage/addNewerPackage;
 * a package's key is the hex MD5 of "package.secret/sdd_p_time" (stubs/server/server.properties),
 * as stubs/packer/Packer.java encrypts it. Users (page service user/login) live in memory.
 */
package stubs.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {
    public static final String PACKAGE_URL = "https://openfile.appsite.example/packages/";

    /** One package the server knows: its name (sdd_p_time), key, version and zip. */
    public static class ServedPackage {
        public String name;
        public String key;
        public String version;
        public File zip;
        public String md5;
        public long size;
    }

    private final File projectDir;
    private final File buildDir;
    private final Properties settings;
    private final Properties sdde;
    private final KeyPair keyPair;
    private final Map<String, ServedPackage> packages = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** What /appver offers besides packages; read from server.properties, tests may change them. */
    public volatile int frameVersion;
    public volatile String frameDesc;
    public volatile String frameForceUpdate;
    public volatile String zipForceUpdate;
    private HttpsServer server;
    private ExecutorService executor;

    /** Starts the server for the project in the working directory (where Maven runs the tests). */
    public static ServerStandIn start() throws Exception {
        return start(new File(System.getProperty("user.dir")));
    }

    public static ServerStandIn start(File projectDir) throws Exception {
        ServerStandIn s = new ServerStandIn(projectDir);
        s.listen();
        return s;
    }

    public ServerStandIn(File projectDir) throws Exception {
        this.projectDir = projectDir;
        this.buildDir = new File(System.getProperty("build.dir", new File(projectDir, "target").getPath()));
        this.settings = load(new File(projectDir, "stubs/server/server.properties"));
        this.sdde = load(new File(projectDir, "stubs/sdde/sdde.properties"));
        frameVersion = Integer.parseInt(settings.getProperty("frame.version", "0"));
        frameDesc = settings.getProperty("frame.desc", "");
        frameForceUpdate = settings.getProperty("frame.force_update", "0");
        zipForceUpdate = settings.getProperty("zip.force_update", "0");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keyPair = kpg.generateKeyPair();
        for (String name : new String[]{"release_web_sdd.zip", "web_sdd.zip"}) {
            File zip = new File(buildDir, "assets/" + name);
            if (zip.isFile()) addPackage(zip);
        }
    }

    public void listen() throws Exception {
        String password = settings.getProperty("tls.password");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(buildDir, "server/tls.p12"))) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext tls = tlsContext();
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("server.address", "127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // Its dispatcher thread takes the daemon flag of the thread that starts it: a daemon, so a
        // server left running doesn't keep the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Conscrypt's TLS when it is on the class path (Robolectric brings it and puts it first among
     * the providers, beside which the JDK's own TLS fails its handshakes), else the JDK's. */
    private static SSLContext tlsContext() throws Exception {
        try {
            Provider conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
            return SSLContext.getInstance("TLS", conscrypt);
        } catch (ClassNotFoundException e) {
            return SSLContext.getInstance("TLS");
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** "METHOD host path" of each request so far. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public ServedPackage getPackage(String name) {
        return packages.get(name);
    }

    /** Registers a package zip made by the packer; returns its name (sdd_p_time). */
    public String addPackage(File zip) throws Exception {
        ServedPackage p = new ServedPackage();
        try (ZipFile zf = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
                String entry = e.nextElement().getName();
                int i = entry.indexOf("/mini_app_ver_");
                if (i != -1) {
                    p.name = "sdd_p_" + entry.substring(i + 14, entry.lastIndexOf(".json"));
                    p.key = packageKey(p.name);
                    byte[] plain = aes(Cipher.DECRYPT_MODE, p.key, readAll(zf.getInputStream(zf.getEntry(entry))));
                    p.version = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8))
                            .getAsJsonObject().get("version").getAsString();
                }
            }
        }
        if (p.name == null) throw new IOException("no version file in " + zip);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        p.zip = zip;
        p.md5 = md5Hex(bytes);
        p.size = bytes.length;
        packages.put(p.name, p);
        return p.name;
    }

    /** Builds a package with the packer from src/main/package under a later time, and offers it. */
    public String addNewerPackage(String packageTime, String version) throws Exception {
        File dir = new File(buildDir, "server/packages");
        String zipName = "sdd_p_" + packageTime + ".zip";
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(projectDir, "stubs/packer/Packer.java").getPath(), projectDir.getPath(), dir.getPath(),
                "--time", packageTime, "--version", version, "--zip", zipName).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("packer failed: " + p.exitValue());
        return addPackage(new File(dir, zipName));
    }

    public String packageKey(String packageName) throws Exception {
        return md5Hex((settings.getProperty("package.secret") + "/" + packageName).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + path);
        try {
            if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/api/")) {
                String data = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("data").getAsString();
                String api = path.substring(5);
                JsonObject answer;
                if (api.equals("sp")) {
                    answer = setupInfo();
                } else if (api.equals("gk")) {
                    answer = keyExchange(JsonParser.parseString(decodeText(data)).getAsJsonObject());
                } else {
                    answer = packageRequest(api, query(uri, "pt"), data);
                }
                send(ex, 200, "application/json; charset=utf-8", ascii(gson.toJson(answer)).getBytes(StandardCharsets.US_ASCII));
            } else if ("GET".equals(ex.getRequestMethod())) {
                File file = fileFor(path);
                if (file == null || !file.isFile()) {
                    send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            ex.close();
        }
    }

    private JsonObject setupInfo() {
        byte[] der = keyPair.getPublic().getEncoded();
        // PEM body lines: KeyRegistry puts it between its BEGIN and END lines as it is.
        String p = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der) + "\n";
        JsonObject data = new JsonObject();
        data.addProperty("p", p);
        return result(200, "ok", gson.toJson(data));
    }

    private JsonObject keyExchange(JsonObject c) throws Exception {
        List<String> order = Arrays.asList(c.get("o").getAsString().split(","));
        if (order.size() != 3 || !order.containsAll(Arrays.asList("key", "pt", "md5"))) {
            return result(400, "bad out_order", "");
        }
        PublicKey appKey = appPublicKey(c.get("p").getAsString());
        JsonArray list = new JsonArray();
        for (String name : c.get("k").getAsString().split(",")) {
            ServedPackage p = packages.get(name.trim());
            if (p == null) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty(field(order, "key"), Base64.getEncoder().encodeToString(rsa(appKey, p.key.getBytes(StandardCharsets.US_ASCII))));
            entry.addProperty(field(order, "pt"), Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, p.key, p.name.getBytes(StandardCharsets.UTF_8))));
            entry.addProperty(field(order, "md5"), Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, p.key, p.md5.getBytes(StandardCharsets.UTF_8))));
            list.add(entry);
        }
        if (list.size() == 0) return result(404, "unknown package: " + c.get("k").getAsString(), "");
        return result(200, "ok", gson.toJson(list));
    }

    /** SDD_A requests: data is AES under the key of package sdd_p_{pt}, and so is the answer. */
    private JsonObject packageRequest(String api, String pt, String data) throws Exception {
        ServedPackage pkg = packages.get("sdd_p_" + pt);
        if (pkg == null) return result(403, "unknown package time: " + pt, "");
        JsonObject req = JsonParser.parseString(new String(aes(Cipher.DECRYPT_MODE, pkg.key, Base64.getDecoder().decode(data)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer;
        if (api.equals("appver")) {
            answer = versionInfo(pkg, req);
        } else if (api.equals("user/get_user_by_ukey")) {
            answer = userByKey(req);
        } else if (api.equals("user/login")) {
            answer = new JsonObject();
            byte[] seed = new byte[16];
            new SecureRandom().nextBytes(seed);
            answer.addProperty("ukey", md5Hex(seed).substring(0, 16));
            answer.addProperty("nickname", req.has("nickname") ? req.get("nickname").getAsString() : "");
            users.put(answer.get("ukey").getAsString(), answer);
        } else if (api.equals("echo")) {
            answer = new JsonObject();
            answer.add("params", req);
            answer.addProperty("server_date", LocalDate.now().toString());
        } else {
            return result(404, "unknown api: " + api, "");
        }
        if (answer == null) return result(404, "user not found", "");
        byte[] plain = ascii(gson.toJson(answer)).getBytes(StandardCharsets.US_ASCII);
        return result(200, "ok", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, pkg.key, plain)));
    }

    /** Upgrade data as SplashActivity, UpgradeActivity and MainActivity read it: "upgrade" is 1 for
     * a newer package, 2 for a newer framework, 3 for both, 0 for none. */
    private JsonObject versionInfo(ServedPackage current, JsonElement req) {
        ServedPackage offer = current;
        for (ServedPackage p : packages.values()) {
            if (Long.parseLong(p.name.substring(6)) > Long.parseLong(offer.name.substring(6))) offer = p;
        }
        JsonElement framework = req.getAsJsonObject().get("framework");
        boolean frame = framework != null && Integer.parseInt(framework.getAsString()) < frameVersion;
        JsonObject v = new JsonObject();
        v.addProperty("upgrade", String.valueOf((offer != current ? 1 : 0) + (frame ? 2 : 0)));
        v.addProperty("version", offer.version);
        v.addProperty("package_time", offer.name);
        v.addProperty("size", offer.size);
        v.addProperty("md5", offer.md5);
        v.addProperty("zip", PACKAGE_URL + offer.name + ".zip");
        v.addProperty("zip_desc", "<p>" + offer.version + " (" + offer.name + ")</p>");
        v.addProperty("zip_force_update", zipForceUpdate);
        v.addProperty("frame_desc", frameDesc);
        v.addProperty("force_update", frameForceUpdate);
        return v;
    }

    /** The user the stored user JSON names by its ukey; a guest for none; null for an unknown ukey. */
    private JsonObject userByKey(JsonObject req) {
        String userKey = sdde.getProperty("KSC.G_U_KEY");
        String stored = req.has(userKey) ? req.get(userKey).getAsString() : "";
        if (stored.isEmpty()) {
            JsonObject guest = new JsonObject();
            guest.addProperty("ukey", "");
            return guest;
        }
        JsonElement ukey = JsonParser.parseString(stored).getAsJsonObject().get("ukey");
        JsonObject user = ukey == null ? null : users.get(ukey.getAsString());
        if (user == null) return null;
        JsonObject answer = user.deepCopy();
        answer.addProperty(userKey, gson.toJson(user));
        return answer;
    }

    private File fileFor(String path) throws IOException {
        if (path.startsWith("/packages/") && path.endsWith(".zip")) {
            ServedPackage p = packages.get(path.substring(10, path.length() - 4));
            return p == null ? null : p.zip;
        }
        if (path.equals(URI.create(sdde.getProperty("KSC.OAID_C")).getPath())) {
            return new File(buildDir, "server/oaid_cert.pem");
        }
        File root = new File(projectDir, "stubs/server/files").getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject result(int code, String message, String data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        r.addProperty("data", data);
        return r;
    }

    /** The field name KeyRegistry.mapWordToOrder gives the word: a, b or c by its place. */
    private static String field(List<String> order, String word) {
        return String.valueOf("abc".charAt(order.indexOf(word)));
    }

    /** The app's key: a PEM, or (as KeyStoreManager.getPublicKeyPem gives it) the Base64 of one. */
    private static PublicKey appPublicKey(String p) throws Exception {
        String pem = p.contains("-----") ? p : new String(Base64.getMimeDecoder().decode(p), StandardCharsets.UTF_8);
        String body = pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    /** KSC.KSM_c_t in blocks of 117 bytes, as KeyStoreManager.encryptWithPublicKey. */
    private byte[] rsa(PublicKey key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(sdde.getProperty("KSC.KSM_c_t"));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 117) {
            out.write(cipher.doFinal(data, off, Math.min(117, data.length - off)));
        }
        return out.toByteArray();
    }

    /** KSC.SED_t with the IV in front, as AesCipher; the key is the package key's ASCII bytes. */
    private byte[] aes(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(sdde.getProperty("KSC.SED_t"));
        int bs = cipher.getBlockSize();
        SecretKeySpec spec = new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), sdde.getProperty("KSC.SED_a"));
        if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(mode, spec, new IvParameterSpec(Arrays.copyOf(data, bs)));
            return cipher.doFinal(data, bs, data.length - bs);
        }
        byte[] iv = new byte[bs];
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, spec, new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(data));
        return out.toByteArray();
    }

    private static String decodeText(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String query(URI uri, String name) {
        String q = uri.getRawQuery();
        if (q == null) return "";
        for (String part : q.split("&")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return "";
    }

    /** JSON text with non-ASCII as \\u escapes, so the app reads it in any default charset. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c < 128) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }
}
