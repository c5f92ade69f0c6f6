/*
 * Runs the client against FakeSite on localhost:3000 with fixed answers, checking saved sign-in,
 * code expiry, module refusals, config loading and host parsing. Most tests build their own
 * AuthManager or ModuleLoader, so the answers set just before each call decide the outcome.
 * Methods run in name order: a_ runs first, right after startup, and z_ runs last because it stops
 * the fake site. A fresh Ed25519 key is made before launch and published through sptour.devKey.
 */
package ru.obdevel.sptour.client;

import static org.junit.jupiter.api.Assertions.*;
import static ru.obdevel.sptour.client.Play.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.obdevel.sptour.client.auth.AuthManager;
import ru.obdevel.sptour.client.module.ModuleLoader;
import stubs.client.Main;

/** Правила входа, модулей, настроек и адресов против тестового сайта с заданными ответами (dev). */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SiteRulesTest {
    /**
     * The body returned from /api/mod/me for user Ann.
     */
    static final String USER = "{\"user\":{\"id\":\"1\",\"displayName\":\"Ann\",\"role\":\"guide\"}}";
    static final Path DIR = GAME.resolve("config/sptour");
    /**
     * Signs manifests in d_modules; its public half is the one trusted through sptour.devKey.
     */
    static KeyPair dev;
    static FakeSite fake;

    /** Новый ключ Ed25519; его открытая часть — в sptour.devKey (ставить до старта мода). */
    static KeyPair devKey() throws Exception {
        KeyPair k = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Path f = Files.createTempFile("dev", ".pub");
        f.toFile().deleteOnExit();
        // getEncoded gives the X.509 encoding of the public key, written as Base64 text.
        Files.writeString(f, Base64.getEncoder().encodeToString(k.getPublic().getEncoded()));
        System.setProperty("sptour.devKey", f.toString());
        return k;
    }

    @BeforeAll
    static void start() throws Exception {
        // The key and the dev flag are set first, because the mod reads them when it starts.
        dev = devKey();
        System.setProperty("fabric.development", "true");
        clean(GAME.resolve("config"));
        // старый auth.json с одним токеном, сохранённым для прежнего адреса сайта СПм
        Files.createDirectories(DIR);
        // Legacy layout: one token and the site it belongs to, with no per-project map.
        // a_savedSignIn expects it to sign in without a code.
        Files.writeString(DIR.resolve("auth.json"), "{\"token\":\"t\",\"site\":\"" + Project.LEGACY_SPM_SITE + "\"}");
        fake = new FakeSite(false);
        // Answered before launch so that the startup check of the saved sign-in succeeds.
        fake.answer("/api/mod/me", 200, USER);
        Main.launch("Guide");
    }

    @Test // 6: при старте вход проверен без кода
    void a_savedSignIn() throws Exception {
        until(() -> SptourClient.auth().message().equals("Вы вошли как Ann"));
        assertTrue(SptourClient.auth().isAuthorized());
    }

    // Типы мода — только внутри методов: тесты ищутся в JVM Maven, где мода нет (поэтому и Supplier вместо лямбд с ними).
    /** Сохранённый вход СПм для текущего сайта. */
    static void token() throws Exception {
        // Current layout: tokens grouped under the project key.
        Files.writeString(DIR.resolve("auth.json"), "{\"tokens\":{\"spm\":{\"token\":\"t\",\"site\":\"http://localhost:3000\"}}}");
    }

    /** Проверка сохранённого входа при ответе status: «состояние остался-ли-токен сообщение». */
    static String check(int status) throws Exception {
        // Example result: "LOGGED_OUT false …" means the state, whether "t" is still in auth.json,
        // and the message.
        fake.answer("/api/mod/me", status, USER);
        token();
        AuthManager a = new AuthManager(SptourClient.config(), "t", null, null);
        Supplier<String> m = a::message;
        a.checkSaved();
        // A message ending with an ellipsis means the check is still running.
        until(() -> !m.get().endsWith("…"));
        return a.state() + " " + Files.readString(DIR.resolve("auth.json")).contains("\"t\"") + " " + a.message();
    }

    @Test // 401/403 стирают вход, 451 просит принять соглашение, прочие ответы вход хранят
    void b_answers() throws Exception {
        // 401 and 403 both clear the saved token, which the false in the expected text shows.
        for (int s : new int[] {401, 403}) assertEquals("LOGGED_OUT false Доступ отозван или вход истёк. Войдите снова.", check(s));
        assertEquals("ERROR true Примите пользовательское соглашение на сайте, затем «Повторить проверку»", check(451));
        assertTrue(check(500).startsWith("ERROR true Ошибка сайта: HTTP 500"));
    }

    @Test // 410 при опросе кода
    void c_codeExpired() throws Exception {
        // An interval of 0 makes polling start at once, and the poll then gets 410.
        fake.answer("/api/mod/link/start", 200, "{\"code\":\"C\",\"pollSecret\":\"s\",\"interval\":0,\"expiresIn\":60,"
                + "\"verifyUrl\":\"http://localhost:3000/v\"}");
        fake.answer("/api/mod/link/poll", 410, "");
        AuthManager a = new AuthManager(SptourClient.config(), "t", null, null);
        Supplier<String> m = a::message;
        a.startLogin();
        // Waits for the final code message, then checks that the attempt ended signed out.
        until(() -> m.get().startsWith("Код"));
        assertEquals("Код истёк. Нажмите «Войти» ещё раз.", a.message());
        assertEquals(AuthManager.State.LOGGED_OUT, a.state());
    }

    /** Свой загрузчик модулей на подписанном key манифесте (null — ключ сайта); статус по окончании. */
    static String load(byte[] jar, String sha, int format, long at, KeyPair key) throws Exception {
        // The signed text is five lines: the format tag, "intermediary", the digest, version "1"
        // and signedAt.
        String text = "sptour-module-v2\nintermediary\n" + sha + "\n1\n" + at;
        fake.answer("/api/mod/module/manifest", 200, "{\"format\":" + format + ",\"version\":\"1\",\"sha256\":\"" + sha
                + "\",\"signedAt\":" + at + ",\"signature\":\"" + FakeSite.sign(key, text) + "\"}");
        // The jar is stored as a raw Answer because answer only takes text.
        fake.answers.put("/api/mod/module/download", new FakeSite.Answer(200, jar));
        ModuleLoader m = new ModuleLoader(SptourClient.auth(), SptourClient.config());
        Supplier<String> s = m::status;
        m.loadAsync();
        // Waits until the status neither starts with "Модули не" nor ends with an ellipsis.
        until(() -> !s.get().matches("Модули не.*|.*…"));
        return s.get();
    }

    @Test // отказы загрузчика модулей; ключу sptour.devKey в dev доверяем
    void d_modules() throws Exception {
        // With a stored value of 5, a manifest with signedAt 4 is refused as older, while 5
        // passes.
        Files.writeString(DIR.resolve("module-state.json"), "{\"intermediary\":5}");
        byte[] api5 = FakeSite.jar(Map.of("sptour-module.json", "{\"api\":5}".getBytes())), bare = FakeSite.jar(Map.of("a", new byte[1]));
        String h = FakeSite.sha256(api5);
        // A random key fails the signature check.
        assertTrue(load(api5, h, 2, 5, KeyPairGenerator.getInstance("Ed25519").generateKeyPair()).startsWith("Подпись модуля не прошла"));
        // Format 1 with the site key is also refused with a signature failure.
        assertTrue(load(api5, h, 1, 5, null).startsWith("Подпись модуля не прошла"));
        assertTrue(load(api5, h, 2, 4, null).startsWith("Сайт отдаёт модуль старее"));
        // The bare jar does not match the digest of api5, so the checksum check fails.
        assertTrue(load(bare, h, 2, 5, null).startsWith("Контрольная сумма модуля не совпала"));
        // The dev key passes, and then api 5 asks for a newer mod.
        assertTrue(load(api5, h, 2, 5, dev).startsWith("Модулям нужна новая версия мода"));
        // The right digest lets the bare jar through, but it has no descriptor file.
        assertEquals("Ошибка загрузки модулей: В модуле нет sptour-module.json", load(bare, FakeSite.sha256(bare), 2, 5, null));
    }

    @Test // 2: настройки из файла, но сайт и серверы — всегда проекта; битый файл — значения по умолчанию
    void e_settings() throws Exception {
        Path f = DIR.resolve("config.json");
        // The file asks for SP with a foreign site and server list. The site is replaced with
        // localhost:3000, servers come from SP, and pointsVisible is kept.
        Files.writeString(f, "{\"project\":\"SP\",\"siteUrl\":\"http://x\",\"servers\":[\"x\"],\"pointsVisible\":false}");
        SptourConfig c = SptourConfig.load();
        assertEquals(List.of("sp", "http://localhost:3000", Project.SP.servers, false), List.of(c.project, c.siteUrl, c.servers, c.pointsVisible));
        // A broken file gives the defaults, and the file is rewritten with the project site.
        Files.writeString(f, "{oops");
        c = SptourConfig.load();
        assertEquals(List.of("spm", Project.SPM.servers, true), List.of(c.project, c.servers, c.pointsVisible));
        assertTrue(Files.readString(f).contains("\"siteUrl\": \"http://localhost:3000\""));
    }

    @Test // хост сервера: порт, регистр, точка на конце, IPv6; проект по ключу и по серверу
    void f_hosts() {
        // Trimmed, lowercased, trailing dot and port removed.
        assertEquals("sp.spworlds.ru", SptourClient.normalizeHost(" SP.SPWorlds.RU.:25565"));
        // A bare IPv6 address is kept whole and not cut at a colon as if it had a port.
        assertEquals("::1", SptourClient.normalizeHost("::1"));
        assertEquals(Project.SP, Project.byServer("Sp.SpWorlds.ORG.:25565"));
        assertNull(Project.byServer("spworlds.ru"));
        assertNull(Project.byServer(null));
        assertEquals(Project.SP, Project.byKey("SP"));
        // Null and unknown keys both fall back to SPM.
        assertEquals(Project.SPM, Project.byKey(null));
        assertEquals(Project.SPM, Project.byKey("x"));
    }

    @Test // ответ устаревшей попытки отброшен; остановленный сайт — «Сайт не отвечает (…)»
    void z_staleAndStopped() throws Exception {
        // A raw socket takes port 3000 so the test controls when the reply arrives.
        fake.stop();
        boolean[] authorized = {false};
        token();
        AuthManager a = new AuthManager(SptourClient.config(), "t", () -> authorized[0] = true, null);
        Supplier<String> m = a::message;
        try (ServerSocket ss = new ServerSocket(3000)) {
            a.checkSaved();
            try (Socket s = ss.accept()) {
                // Starts a new attempt while the first request is still waiting for its reply.
                a.cancelLogin(); // новая попытка, пока ответ в пути
                s.getInputStream().read(new byte[4096]);
                // Connection: close and Content-Length let the client read the full 200 reply,
                // which must be discarded as stale.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + USER.length()
                        + "\r\n\r\n" + USER).getBytes());
            }
        }
        // Nothing listens any more, so this attempt ends with "not responding", and authorized
        // stays false.
        a.checkSaved();
        until(() -> m.get().startsWith("Сайт"));
        assertEquals("Сайт не отвечает (http://localhost:3000)", a.message());
        assertFalse(authorized[0]);
    }
}
