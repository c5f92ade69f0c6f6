// Стенд: сайт SPTour (guide-one.example и др.) — простая замена сайта для запуска мода, не сам сайт.
// Вход по коду, /me, обслуживание, подписанный модуль, присутствие, обновление мода; состояние только в памяти.
package stubs.site;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.*;

import javax.net.ssl.*;

/**
 * Binds an HTTP server, plus HTTPS when --https-port is given, to the loopback address and sends
 * every request through one handler, which routes it while holding the instance lock that console
 * commands also take. Linking runs in order: link/start issues a code and poll secret; GET /link
 * attaches the user set by the last login command; poll then swaps the code for a bearer token,
 * which the other /api/mod routes require. The module manifest and update descriptor carry Ed25519
 * signatures over newline-joined fields. A Fail becomes its own status and any other
 * RuntimeException becomes 400, each with a JSON error body.
 */
public final class Site {
    private static final SecureRandom RND = new SecureRandom();
    private static final Set<String> OPTIONS = Set.of("port", "https-port", "module", "mod-jar", "key", "minecraft");

    /** Каждая строка, которую напечатал сайт, и последняя позиция по uuid из /api/public/presence — для тестов. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JsonObject> presence = new ConcurrentHashMap<>();

    private record User(String id, String name, String role) {}

    private static final class Link {
        final String secret = random(16);
        final long expires = System.currentTimeMillis() + 600_000;
        User user;
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final long signedAt = System.currentTimeMillis() / 1000;
    private final PrivateKey key;
    private byte[] module;
    private byte[] modJar;
    private String moduleSha;
    private String moduleVersion;
    private JsonObject update;
    private String loginName = "Гид";
    private String loginRole = "guide";
    private String maintenance;
    private boolean agreement;
    private volatile boolean stopped;
    private final HttpServer http;
    private HttpServer https;

    private Site(Map<String, String> o) throws Exception {
        key = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(
                Files.readString(Path.of(o.getOrDefault("key", "stubs/site/signing-key.pk8"))).trim())));
        Path mod = Path.of(o.getOrDefault("module", "stubs/module/target/sptour-module.jar"));
        if (Files.isRegularFile(mod)) {
            module = Files.readAllBytes(mod);
            moduleSha = sha256(module);
            JsonObject d = entry(module, "sptour-module.json");
            moduleVersion = d != null && d.has("version") ? d.get("version").getAsString() : "1";
        }
        if (o.containsKey("mod-jar")) {
            modJar = Files.readAllBytes(Path.of(o.get("mod-jar")));
            JsonObject b = entry(modJar, "sptour-build.json");
            if (b == null) throw new IOException("Нет sptour-build.json в " + o.get("mod-jar"));
            String version = b.get("version").getAsString();
            long buildTime = b.get("buildTime").getAsLong();
            String sha = sha256(modJar);
            update = obj("format", 1, "version", version, "buildTime", buildTime, "sha256", sha, "signedAt", signedAt);
            if (o.containsKey("minecraft")) update.addProperty("minecraft", o.get("minecraft"));
            update.addProperty("signature", sign("sptour-client-v1\n" + version + "\n" + buildTime + "\n" + sha + "\n" + signedAt));
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(o.getOrDefault("port", "3000"))), 0);
        if (o.containsKey("https-port")) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, Integer.parseInt(o.get("https-port"))), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl()));
            https = s;
        }
        for (HttpServer s : https == null ? List.of(http) : List.of(http, https)) {
            s.createContext("/", this::handle);
            s.start();
        }
        print("Сайт SPTour: порт " + port() + (https != null ? ", https " + https.getAddress().getPort() : "") + ", модуль "
                + (module != null ? moduleVersion : "нет") + ", обновление мода " + (update != null ? update.get("version").getAsString() : "нет"));
    }

    /** Запустить сайт; параметры как в командной строке: --port, --https-port, --module, --mod-jar, --key, --minecraft. */
    public static Site start(String... args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            String name = args[i].replaceFirst("^--", "");
            if (!OPTIONS.contains(name) || i + 1 >= args.length) throw new IllegalArgumentException("Неизвестный параметр: " + args[i]);
            o.put(name, args[i + 1]);
        }
        return new Site(o);
    }

    public static void main(String[] args) throws Exception {
        Site site = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Конец ввода сайт не останавливает, только команда quit.
        for (String line; !site.stopped && (line = in.readLine()) != null; ) {
            site.command(line);
        }
    }

    /** TLS сайта: ключ и сертификат на имена сайтов проектов и localhost — в site.p12 внутри jar. */
    public static SSLContext ssl() throws Exception {
        char[] pass = "sptour".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Site.class.getResourceAsStream("/site.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Порт HTTP (фактический, если задан --port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        http.stop(0);
        if (https != null) https.stop(0);
    }

    /** Одна консольная команда (как строка из консоли сайта). */
    public synchronized void command(String line) {
        String[] a = line.trim().split("\\s+", 3);
        String arg = a.length > 1 ? a[1] : "";
        String rest = a.length > 2 ? a[2] : "";
        switch (a[0].equals("login") ? "login" : String.join(" ", a[0], arg).trim()) {
            case "maintenance on" -> {
                maintenance = rest;
                print("Обслуживание включено: " + rest);
            }
            case "maintenance off" -> {
                maintenance = null;
                print("Обслуживание выключено");
            }
            case "login" -> {
                loginName = arg.isEmpty() ? "Гид" : arg;
                loginRole = rest.isEmpty() ? "guide" : rest;
                print("Следующий код подтвердит: " + loginName + " (" + loginRole + ")");
            }
            case "agreement on", "agreement off" -> {
                agreement = arg.equals("on");
                print("Соглашение: " + (agreement ? "не принято, /api/mod/me отвечает 451" : "принято"));
            }
            case "revoke" -> {
                tokens.clear();
                print("Все входы отозваны");
            }
            case "quit" -> stop();
            case "" -> { }
            default -> print("Команды: maintenance on [текст] | maintenance off | login <имя> [роль] | agreement on|off"
                    + " | revoke | quit");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int status = 200;
        Object res;
        try {
            synchronized (this) {
                res = route(ex, request);
            }
        } catch (Fail f) {
            status = f.status;
            res = obj("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            res = obj("error", String.valueOf(e));
        }
        byte[] out = res instanceof byte[] b ? b : res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", res instanceof byte[] ? "application/java-archive"
                : res instanceof JsonElement ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out);
        }
        print(request + " " + status);
    }

    private Object route(HttpExchange ex, String request) throws IOException {
        switch (request) {
            case "POST /api/mod/link/start" -> {
                body(ex);
                String code = random(0);
                links.put(code, new Link());
                return obj("code", code, "pollSecret", links.get(code).secret, "interval", 1, "expiresIn", 600, "verifyUrl",
                        (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host")
                                + "/link?code=" + code);
            }
            case "GET /link" -> {
                // Здесь гид вошёл бы на сайт и подтвердил код; подтверждает текущий login сайта.
                String code = param(ex, "code");
                link(code, 404).user = new User(ids.computeIfAbsent(loginName, n -> String.valueOf(ids.size() + 1)),
                        loginName, loginRole);
                return "<!doctype html><meta charset=utf-8><p>Код " + code + " подтверждён: " + loginName
                        + ". Вернитесь в игру.";
            }
            case "POST /api/mod/link/poll" -> {
                JsonObject b = body(ex);
                Link l = link(str(b, "code"), 410);
                if (!l.secret.equals(str(b, "pollSecret"))) throw new Fail(410, "Неверный секрет");
                if (l.user == null) return obj("status", "pending");
                links.remove(str(b, "code"));
                String token = random(32);
                tokens.put(token, l.user);
                return obj("status", "ok", "token", token);
            }
            case "GET /api/mod/me" -> {
                User u = auth(ex);
                if (agreement) throw new Fail(451, "Примите пользовательское соглашение");
                return obj("user", obj("id", u.id, "displayName", u.name, "role", u.role));
            }
            case "POST /api/mod/logout" -> {
                auth(ex);
                tokens.remove(bearer(ex));
                return new JsonObject();
            }
            case "GET /api/mod/maintenance" -> {
                User u = auth(ex);
                return obj("on", maintenance != null, "message", maintenance == null ? "" : maintenance,
                        "bypass", u.role.equals("admin"));
            }
            case "GET /api/mod/module/manifest", "GET /api/mod/module/download" -> {
                auth(ex);
                String ns = param(ex, "ns");
                if (ns == null || ns.isEmpty()) throw new Fail(400, "Нет ns");
                if (module == null) throw new Fail(404, "Модуля нет");
                if (request.endsWith("download")) return module;
                return obj("format", 2, "version", moduleVersion, "sha256", moduleSha, "signedAt", signedAt, "signature",
                        sign("sptour-module-v2\n" + ns + "\n" + moduleSha + "\n" + moduleVersion + "\n" + signedAt));
            }
            case "POST /api/public/presence" -> {
                JsonObject b = body(ex);
                presence.put(str(b, "uuid"), b);
                print("[presence] " + b);
                return new JsonObject();
            }
            case "GET /download/sptour.json", "GET /download/sptour.jar" -> {
                if (update == null) throw new Fail(404, "Обновления нет");
                return request.endsWith("json") ? update : modJar;
            }
            default -> throw new Fail(404, "Нет такой страницы");
        }
    }

    private Link link(String code, int status) {
        Link l = code == null ? null : links.get(code);
        if (l == null || l.expires < System.currentTimeMillis()) {
            if (l != null) links.remove(code);
            throw new Fail(status, "Код не найден или истёк");
        }
        return l;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private User auth(HttpExchange ex) {
        User u = tokens.get(bearer(ex));
        if (u == null) throw new Fail(401, "Нет входа или он отозван");
        return u;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static String param(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add((String) kv[i], e);
            else if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    /** Случайный токен из {@code bytes} байт, а при 0 — код вида ABCD-2345. */
    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        if (bytes > 0) return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 9; i++) s.append(i == 4 ? '-' : "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RND.nextInt(32)));
        return s.toString();
    }

    private String sign(String text) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(key);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /** JSON-файл {@code name} из jar или null. */
    private static JsonObject entry(byte[] jar, String name) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) return JsonParser.parseString(new String(z.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        return null;
    }

    private void print(String line) {
        System.out.println(line);
        log.add(line);
    }
}
