// Local replacement for the app's backends (a stand-in): one small server on 127.0.0.1, port 80 (http) and 443 (https,
// key pair made at start with keytool, its certificate naming every host), serving every host the app calls from the
// data file stubs/backend/data.json. It issues and checks tokens, pages lists, keeps favourites, play records, play
// tokens and push records in memory, and answers the sign-in services as for a guest (tests may set other replies).
// Tests: Backend.start() (idempotent). By hand: java -cp <classes>:<gson> backend.Backend (keeps running).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend implements HttpHandler {
    /** Every host the app names; the certificate and stubs/backend/hosts name them all. */
    public static final String[] HOSTS = {"media-backend.example", "service.example", "api.service.example",
            "api.video.example", "api.videohost.example", "login.example", "auth-portal.example",
            "config-host.example", "push-server.example"};
    private static final String[][] ROUTES = {
            {HOSTS[0], "/application/getaccesstoken /application/getauthtoken /api/getipcountry /streaming/queryurl "
                    + "/shelf/listVideo /episode/listvideo /channel/queryepg /image/resize /media"},
            {HOSTS[1], "/type/listImage /episodeCategory/listEpisode /shelfCategory/listShelf"},
            {HOSTS[2], "/channelCategory/listChannel /channel/nowplaying"},
            {HOSTS[3], "/type/listVideo /user/listPlayRecord /user/listFavoriteVideo /user/delPlayRecordList "
                    + "/user/delFavoriteVideoList"},
            {HOSTS[4], "/user/queryPlayRecord /user/addFavoriteVideo /user/addPlayRecord /checkrejected"},
            {HOSTS[5], "/auth/AuthCS /authapp/logon.do /authapp/chtauthresp.do"},
            {HOSTS[6], "/pass/AuthCS"},
            {HOSTS[7], "/VideoStoreAPP/streaming_configuration.txt"},
            {HOSTS[8], "/pushclient/register /pushclient/receive /pushclient/read /pushclient/bug"}};
    private static final Map<String, String> HOST_OF = new HashMap<>();
    private static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";
    private static final String PASSWORD = "changeit", SERVERS = "backend.servers";
    private static Backend running;

    static {
        for (String[] r : ROUTES) for (String path : r[1].split(" ")) HOST_OF.put(path, r[0]);
    }

    /** One request as received: host (without port), path, caller address, merged parameters, headers (lower-case names),
     *  and whether it came over https. */
    public static final class Req {
        public final String host, path, remote;
        public final Map<String, String> params, headers;
        public final boolean secure;

        Req(String host, String path, String remote, Map<String, String> params, Map<String, String> headers,
            boolean secure) {
            this.secure = secure;
            this.host = host;
            this.path = path;
            this.remote = remote;
            this.params = params;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return host + path + " " + params;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, Object body) {
            this.code = code;
            this.type = type;
            this.body = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(UTF_8);
        }
    }

    private final JsonObject data;
    private final Map<String, List<JsonObject>> lists = new HashMap<>();
    private final Map<String, JsonObject> videos = new HashMap<>(), channels = new HashMap<>();
    private final Map<String, String> images = new HashMap<>();
    /** Caller address prefix -> country, from the data; a test may change it (the longest matching prefix wins). */
    public final Map<String, String> ipCountries = new ConcurrentHashMap<>();
    /** The sign-in replies: AuthCS result, logon.do JSON (app's logon / WG resend with channelcode=tcc), chtauthresp.do
     *  JSON. They start as the data's guest answers; a test may set them, resetSignIn() restores them. */
    public volatile String authCsResult, logonReply, wgLogonReply, chtAuthRespReply;
    /** Codes taken off the catalogue (a test may add some): entries with such a code are left out of every list, and a
     *  list asked for by such a code (category, shelf, type) answers EV002. */
    public final Set<String> withdrawn = ConcurrentHashMap.newKeySet();
    /** Body of streaming_configuration.txt, from the data; a test may set it. */
    public volatile String streamingConfiguration;
    /** Replies a test puts in place of the data's, by path: the body is answered with 200 as JSON, or, for DROP, the
     *  connection is closed with no reply (a network failure), or, for CUT, answered 200 and closed before its body
     *  (the connection drops while the reply is read). The test removes them again. */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    public static final String DROP = "DROP", CUT = "CUT";
    /** While true the push server is unavailable (every /pushclient call answers 503); a test may set it. */
    public volatile boolean pushServerDown;

    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> authUsers = new ConcurrentHashMap<>();
    private final Map<String, LinkedHashSet<String>> favourites = new HashMap<>();
    private final Map<String, LinkedHashMap<String, String>> playRecords = new HashMap<>();
    private final Map<String, String> playTokenCuid = new ConcurrentHashMap<>(), latestPlayToken = new ConcurrentHashMap<>();
    private final List<Req> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<Map<String, String>>> push = new ConcurrentHashMap<>();

    /** Starts the server once per JVM (creating the key and trust stores first) and returns the running instance. */
    public static synchronized Backend start() {
        try {
            if (running == null) running = new Backend(new File(System.getProperty("backend.data", "stubs/backend/data.json")));
            running.attach(new File(System.getProperty("backend.dir", "target/backend")));
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("backend replacement did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        HttpServer[] servers = (HttpServer[]) System.getProperties().remove(SERVERS);
        if (servers != null) for (HttpServer s : servers) s.stop(0);
        running = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend replacement serving " + String.join(" ", HOSTS) + " on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    private Backend(File file) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("images").entrySet()) images.put(e.getKey(), e.getValue().getAsString());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("ipCountries").entrySet()) ipCountries.put(e.getKey(), e.getValue().getAsString());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("channelCategories").entrySet()) load("channels:" + e.getKey(), e.getValue(), "channelcode", "02", "長簡介");
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("episodeCategories").entrySet()) load("episodes:" + e.getKey(), e.getValue(), "episodecode", "01", "長簡介");
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("shelfCategories").entrySet()) load("shelves:" + e.getKey(), e.getValue(), "shelfcode", "01", "簡介");
        load("types", data.get("types"), "typecode", "01", "長簡介");
        streamingConfiguration = data.get("streamingConfiguration").toString();
        resetSignIn();
    }

    public void resetSignIn() {
        JsonObject s = data.getAsJsonObject("signIn");
        authCsResult = s.get("authCsResult").getAsString();
        logonReply = wgLogonReply = s.get("logon").toString();
        chtAuthRespReply = s.get("chtAuthResp").toString();
    }

    /** Every request received so far, in order. */
    public List<Req> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Parameters of the push calls recorded: /pushclient/register, /receive, /read, /bug. */
    public List<Map<String, String>> registrations() { return pushRecords("register"); }
    public List<Map<String, String>> receipts() { return pushRecords("receive"); }
    public List<Map<String, String>> reads() { return pushRecords("read"); }
    public List<Map<String, String>> bugs() { return pushRecords("bug"); }

    private List<Map<String, String>> pushRecords(String kind) {
        List<Map<String, String>> l = push.getOrDefault(kind, Collections.emptyList());
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }

    /** A user's favourite video codes (oldest first) and play records (video code -> HH:MM:SS). */
    public List<String> favourites(String user) {
        synchronized (favourites) {
            return new ArrayList<>(favourites.getOrDefault(user, new LinkedHashSet<>()));
        }
    }

    public Map<String, String> playRecords(String user) {
        synchronized (favourites) {
            return new LinkedHashMap<>(playRecords.getOrDefault(user, new LinkedHashMap<>()));
        }
    }

    // ---- data ----

    private void load(String key, JsonElement entries, String codeField, String imageType, String despTitle) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : expand(entries)) {
            String code = str(o, codeField);
            l.add(item(o, imageType, despTitle));
            if (o.has("epg")) channels.put(code, o);
            if (o.has("videos")) {
                List<JsonObject> vs = new ArrayList<>();
                for (JsonObject v : expand(o.get("videos"))) {
                    JsonObject vi = item(v, "01", "長簡介");
                    videos.put(str(v, "videocode"), vi);
                    vs.add(vi);
                }
                lists.put("videos:" + code, vs);
            }
        }
        lists.put(key, l);
    }

    /** An entry with "generate": N stands for N entries whose text fields are formatted with 1..N. */
    private static List<JsonObject> expand(JsonElement entries) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : entries.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            int n = o.has("generate") ? o.get("generate").getAsInt() : 0;
            if (n == 0) out.add(o);
            for (int i = 1; i <= n; i++) {
                JsonObject g = new JsonObject();
                for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                    if (f.getKey().equals("generate")) continue;
                    JsonElement v = f.getValue();
                    g.add(f.getKey(), v.isJsonPrimitive() ? new JsonPrimitive(String.format(v.getAsString(), i)) : v);
                }
                out.add(g);
            }
        }
        return out;
    }

    /** The reply shape of a data entry: its plain fields, images [{imagetype, imagecode}], despList [{title, desp}]. */
    private static JsonObject item(JsonObject src, String imageType, String despTitle) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : src.entrySet()) {
            if (e.getValue().isJsonPrimitive() && !e.getKey().equals("imagecode") && !e.getKey().equals("desp")) o.add(e.getKey(), e.getValue());
        }
        JsonObject image = new JsonObject();
        image.addProperty("imagetype", imageType);
        image.addProperty("imagecode", str(src, "imagecode"));
        o.add("images", array(image));
        JsonObject desp = new JsonObject();
        desp.addProperty("title", despTitle);
        desp.addProperty("desp", str(src, "desp"));
        o.add("despList", array(desp));
        return o;
    }

    private static JsonArray epgs(JsonObject channel) {
        JsonArray src = channel.getAsJsonArray("epg"), out = new JsonArray();
        for (int i = 0; i < src.size(); i++) {
            JsonObject g = new JsonObject();
            g.addProperty("name", src.get(i).getAsJsonArray().get(1).getAsString());
            g.addProperty("starttime", src.get(i).getAsJsonArray().get(0).getAsString());
            g.addProperty("endtime", i + 1 < src.size() ? src.get(i + 1).getAsJsonArray().get(0).getAsString() : "23:59:59");
            out.add(g);
        }
        return out;
    }

    // ---- serving ----

    /** The servers are kept JVM-wide (in the system properties): a Backend class loaded again by another class loader
     *  (another Robolectric sandbox) takes them over instead of failing to bind; start() points them at its instance. */
    private void attach(File dir) throws Exception {
        synchronized (System.getProperties()) {
            HttpServer[] servers = (HttpServer[]) System.getProperties().get(SERVERS);
            if (servers == null) System.getProperties().put(SERVERS, servers = listen(dir));
            for (HttpServer s : servers) {
                try {
                    s.removeContext("/");
                } catch (IllegalArgumentException none) {
                    // first start
                }
                s.createContext("/", this);
            }
        }
    }

    private static HttpServer[] listen(File dir) throws Exception {
        File ks = new File(dir, "backend.p12"), ts = new File(dir, "truststore.jks");
        if (!ks.isFile() || !ts.isFile()) makeStores(dir, ks, ts);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Initialise the JDK's TLS tables now, before Robolectric puts Conscrypt first among the providers.
        ssl.createSSLEngine();
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            return t;
        });
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer[] servers = {HttpServer.create(new InetSocketAddress(local, 80), 50), https};
        for (HttpServer server : servers) {
            server.setExecutor(pool);
            server.start();
        }
        return servers;
    }

    /** Key pair whose certificate names every host, and a trust store holding it (plus the JDK's usual authorities). */
    private static void makeStores(File dir, File ks, File ts) throws Exception {
        dir.mkdirs();
        ks.delete();
        File crt = new File(dir, "backend.crt"), tmp = new File(dir, "truststore.tmp");
        crt.delete();
        tmp.delete();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String h : HOSTS) san.append(",dns:").append(h);
        keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "backend", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-file", crt.getPath());
        keytool("-importcert", "-noprompt", "-alias", "backend", "-file", crt.getPath(), "-keystore", tmp.getPath(),
                "-storetype", "JKS", "-storepass", PASSWORD);
        // The trust store replaces the default one in the tests' JVM: keep the usual authorities in it too.
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (cacerts.isFile()) {
            try {
                keytool("-importkeystore", "-noprompt", "-srckeystore", cacerts.getPath(), "-srcstorepass", PASSWORD,
                        "-destkeystore", tmp.getPath(), "-deststoretype", "JKS", "-deststorepass", PASSWORD);
            } catch (IOException ignored) {
                // only the backend's certificate is trusted then
            }
        }
        Files.move(tmp.toPath(), ts.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        File tool = new File(System.getProperty("java.home"), "bin/keytool");
        List<String> cmd = new ArrayList<>();
        cmd.add(tool.isFile() ? tool.getPath() : "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> headers = new HashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            Map<String, String> params = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), params);
            String path = ex.getRequestURI().getPath();
            Req q = new Req(host, path, ex.getRemoteAddress().getAddress().getHostAddress(), params, headers,
                    ex instanceof HttpsExchange);
            requests.add(q);
            String key = path.startsWith("/media/") ? "/media" : path;
            String given = replies.get(key);
            if (DROP.equals(given)) {
                ex.close();
                return;
            }
            if (CUT.equals(given)) {
                ex.sendResponseHeaders(200, 64);
                ex.close();
                return;
            }
            r = given != null ? new Reply(200, JSON, given)
                    : host.equals(HOST_OF.get(key)) ? serve(key, q) : new Reply(404, TEXT, "no such page: " + host + path);
        } catch (Exception e) {
            r = new Reply(500, TEXT, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    /** Raw `k=v&k=v` (the app's own bodies, values as typed) or form-encoded (OkHttp): split on & then the first =. */
    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) into.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    /** Only a value made of form-encoding's characters, with an escape in it, is decoded; any other is kept as sent. */
    private static String decode(String v) {
        if ((v.indexOf('%') < 0 && v.indexOf('+') < 0) || !v.matches("([A-Za-z0-9._*~+-]|%[0-9A-Fa-f]{2})*")) return v;
        return URLDecoder.decode(v, UTF_8);
    }

    private Reply serve(String path, Req q) throws IOException {
        Map<String, String> p = q.params;
        switch (path) {
            case "/application/getaccesstoken": {
                JsonObject c = data.getAsJsonObject("client");
                if (!"authorization_code".equals(p.get("grant_type")) || !str(c, "client_id").equals(p.get("client_id"))
                        || !str(c, "client_secret").equals(p.get("client_secret"))) return new Reply(401, TEXT, "error=invalid_client");
                String t = newToken();
                accessTokens.add(t);
                return new Reply(200, TEXT, "access_token=" + t);
            }
            case "/application/getauthtoken": {
                String user = p.getOrDefault("usercode", "");
                if (!accessTokens.contains(p.get("access_token"))) return new Reply(200, TEXT, "error=EA001");
                if (user.isEmpty() || user.equals("null")) return new Reply(200, TEXT, "error=no usercode");
                String t = newToken();
                authUsers.put(t, user);
                return new Reply(200, TEXT, "auth_token=" + t);
            }
            case "/api/getipcountry": {
                String country = "", best = "";
                for (Map.Entry<String, String> e : ipCountries.entrySet()) {
                    if (q.remote.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                        best = e.getKey();
                        country = e.getValue();
                    }
                }
                return new Reply(200, TEXT, "success:" + country);
            }
            case "/checkrejected": {
                // A play token is rejected once a newer one was issued to the same cuid (or when it is unknown).
                String t = p.getOrDefault("playtoken", ""), cuid = playTokenCuid.get(t);
                return new Reply(200, TEXT, cuid != null && t.equals(latestPlayToken.get(cuid)) ? "accepted" : "rejected");
            }
            case "/media":
                return playTokenCuid.containsKey(p.getOrDefault("play_token", ""))
                        ? new Reply(200, "video/mp4", new byte[0]) : new Reply(403, TEXT, "unknown play_token");
            case "/VideoStoreAPP/streaming_configuration.txt":
                return new Reply(200, TEXT, streamingConfiguration);
            case "/auth/AuthCS":
            case "/pass/AuthCS":
                return new Reply(200, "text/xml; charset=utf-8", "<AuthCS><result>" + authCsResult + "</result></AuthCS>");
            case "/authapp/logon.do":
                // the app's WG resend (WgCallTask) is told apart by channelcode=tcc / ClientAPType OpAppSdkAP
                return new Reply(200, JSON, "tcc".equals(p.get("channelcode")) || "OpAppSdkAP".equals(q.headers.get("clientaptype"))
                        ? wgLogonReply : logonReply);
            case "/authapp/chtauthresp.do":
                return new Reply(200, JSON, chtAuthRespReply);
            case "/pushclient/register":
            case "/pushclient/receive":
            case "/pushclient/read":
            case "/pushclient/bug": {
                if (pushServerDown) return new Reply(503, TEXT, "push server unavailable");
                String kind = path.substring(12), need = kind.equals("register") ? "token" : kind.equals("bug") ? "bug" : "requestNumber";
                JsonObject o = new JsonObject();
                if (p.getOrDefault(need, "").isEmpty()) {
                    o.addProperty("status", "error: " + need + " missing");
                } else {
                    push.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(p);
                    o.addProperty("status", "success");
                }
                return new Reply(200, JSON, o);
            }
            case "/image/resize": {
                if (!accessTokens.contains(p.get("access_token"))) return new Reply(401, TEXT, "unknown access_token");
                String colour = images.get(p.get("imagecode"));
                if (colour == null) return new Reply(404, TEXT, "unknown imagecode");
                int w = Math.max(1, Math.min(2000, num(p.get("width"), 300))), h = Math.max(1, Math.min(2000, num(p.get("height"), 500)));
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                int[] px = new int[w * h];
                Arrays.fill(px, Integer.parseInt(colour.substring(1), 16));
                img.setRGB(0, 0, w, h, px, 0, w);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return new Reply(200, "image/png", out.toByteArray());
            }
        }
        if (!accessTokens.contains(p.get("access_token"))) return status("EA001", "access_token 無效");
        switch (path) {
            case "/channelCategory/listChannel":
                return page(lists.get("channels:" + p.get("categorycode")), p);
            case "/episodeCategory/listEpisode":
                return page(lists.get("episodes:" + p.get("categorycode")), p);
            case "/type/listImage":
                return page(lists.get("types"), p);
            case "/shelfCategory/listShelf":
                return page(lists.get("shelves:" + p.get("categorycode")), p);
            case "/shelf/listVideo":
                return page(lists.get("videos:" + p.get("shelfcode")), p);
            case "/type/listVideo":
                return page(lists.get("videos:" + p.get("typecode")), p);
            case "/episode/listvideo": {
                List<JsonObject> src = lists.get("videos:" + p.get("episodecode"));
                if (src == null) return page(null, p);
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject v : src) l.add(withRecord(v, "00:00:00"));
                if ("1".equals(p.get("sortorder"))) Collections.reverse(l);
                return page(l, p);
            }
            case "/channel/nowplaying": {
                JsonObject ch = channels.get(p.get("channelcode"));
                if (ch == null) return status("EC001", "查無頻道");
                JsonArray res = new JsonArray();
                LocalTime now = LocalTime.now();
                for (JsonElement e : epgs(ch)) {
                    JsonObject g = e.getAsJsonObject();
                    if (!now.isBefore(LocalTime.parse(str(g, "starttime"))) && now.isBefore(LocalTime.parse(str(g, "endtime")))) {
                        JsonObject r = channelHead(ch);
                        r.add("epgs", array(g));
                        res.add(r);
                    }
                }
                return results(res);
            }
            case "/channel/queryepg": {
                JsonObject ch = channels.get(p.get("channelcode"));
                if (ch == null) return status("EC001", "查無頻道");
                JsonArray res = new JsonArray();
                for (LocalDate d = date(p.get("startdate")); !d.isAfter(date(p.get("enddate"))) && res.size() < 7; d = d.plusDays(1)) {
                    JsonObject r = channelHead(ch);
                    r.addProperty("date", d.format(DateTimeFormatter.BASIC_ISO_DATE));
                    r.add("epgs", epgs(ch));
                    res.add(r);
                }
                return results(res);
            }
            case "/streaming/queryurl": {
                String file = p.getOrDefault("filekey", ""), cuid = p.getOrDefault("cuid", "");
                boolean vod = !file.isEmpty() && !file.equals("null");
                String code = vod ? file : p.getOrDefault("channelcode", "");
                if (!(vod ? videos : channels).containsKey(code)) return status("EV001", "查無影片");
                String t = newToken();
                playTokenCuid.put(t, cuid);
                latestPlayToken.put(cuid, t);
                JsonObject u = new JsonObject();
                u.addProperty("url", ("rtsp".equals(p.get("protocol")) ? "rtsp://" + HOSTS[0] + "/" : "http://" + HOSTS[0] + "/media/")
                        + (vod ? "vod/" : "live/") + code + ".mp4?play_token=" + t);
                return results(array(u));
            }
        }
        String user = authUsers.get(p.get("auth_token"));
        if (user == null) return status("EA002", "auth_token 無效");
        synchronized (favourites) {
            return userCall(path, user, p);
        }
    }

    private Reply userCall(String path, String user, Map<String, String> p) {
        LinkedHashSet<String> favs = favourites.computeIfAbsent(user, k -> new LinkedHashSet<>());
        LinkedHashMap<String, String> recs = playRecords.computeIfAbsent(user, k -> new LinkedHashMap<>());
        String code = p.getOrDefault("videocode", "");
        switch (path) {
            case "/user/listFavoriteVideo":
                return page(userList(favs, recs), p);
            case "/user/listPlayRecord":
                return page(userList(recs.keySet(), recs), p);
            case "/user/delFavoriteVideoList":
                return favs.remove(code) ? status("00000", "成功") : status("EU002", "查無資料");
            case "/user/delPlayRecordList":
                return recs.remove(code) != null ? status("00000", "成功") : status("EU002", "查無資料");
        }
        if (!videos.containsKey(code)) return status("EV001", "查無影片");
        switch (path) {
            case "/user/queryPlayRecord": {
                JsonObject r = new JsonObject();
                r.addProperty("videocode", code);
                r.addProperty("playrecord", recs.getOrDefault(code, "00:00:00"));
                return results(array(r));
            }
            case "/user/addFavoriteVideo":
                return favs.add(code) ? status("00000", "成功") : status("EU001", "資料重複");
            case "/user/addPlayRecord": {
                String[] hms = p.getOrDefault("duration", "").split(":");
                if (hms.length != 3 || num(hms[0], -1) < 0 || num(hms[1], -1) < 0 || num(hms[2], -1) < 0) return status("EU003", "duration 格式錯誤");
                recs.remove(code);
                recs.put(code, String.format("%02d:%02d:%02d", num(hms[0], 0), num(hms[1], 0), num(hms[2], 0)));
                return status("00000", "成功");
            }
        }
        return new Reply(404, TEXT, "no such page: " + path);
    }

    /** Newest first, one result per video in the nested `other.videos` shape. */
    private List<JsonObject> userList(Set<String> codes, Map<String, String> recs) {
        List<JsonObject> l = new ArrayList<>();
        for (String c : codes) {
            JsonObject other = new JsonObject(), r = new JsonObject();
            other.add("videos", array(withRecord(videos.get(c), recs.getOrDefault(c, "00:00:00"))));
            r.add("other", other);
            l.add(0, r);
        }
        return l;
    }

    // ---- small helpers ----

    private Reply page(List<JsonObject> all, Map<String, String> p) {
        if (all == null || !Collections.disjoint(withdrawn, p.values())) return status("EV002", "查無資料");
        all = new ArrayList<>(all);
        all.removeIf(o -> o.entrySet().stream().anyMatch(e -> e.getKey().endsWith("code") && withdrawn.contains(e.getValue().getAsString())));
        int start = Math.max(1, num(p.get("start"), 1)), rows = Math.max(0, num(p.get("rows"), all.size()));
        JsonArray res = new JsonArray();
        for (int i = start - 1; i < Math.min(all.size(), start - 1 + rows); i++) res.add(all.get(i));
        return results(res, all.size());
    }

    private static Reply results(JsonArray res) {
        return results(res, res.size());
    }

    private static Reply results(JsonArray res, int numfound) {
        JsonObject o = statusObject("00000", "成功");
        o.addProperty("numfound", numfound);
        o.add("results", res);
        return new Reply(200, JSON, o);
    }

    private static Reply status(String code, String msg) {
        return new Reply(200, JSON, statusObject(code, msg));
    }

    private static JsonObject statusObject(String code, String msg) {
        JsonObject s = new JsonObject(), o = new JsonObject();
        s.addProperty("code", code);
        s.addProperty("msg", msg);
        o.add("status", s);
        return o;
    }

    private static JsonObject channelHead(JsonObject ch) {
        JsonObject r = new JsonObject();
        r.addProperty("channelcode", str(ch, "channelcode"));
        r.addProperty("channelname", str(ch, "channelname"));
        return r;
    }

    private static JsonObject withRecord(JsonObject video, String record) {
        JsonObject c = video.deepCopy();
        c.addProperty("playrecord", record);
        return c;
    }

    private static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return LocalDate.now();
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
