/*
 * Checks a server manifest for a newer client mod build and installs it in the background.
 * checkAsync starts a daemon thread running check, which verifies the manifest signature through
 * TrustedKey, compares the Minecraft version and build time, and keeps the accepted manifest in
 * available. installAsync then runs install on that manifest, which downloads the jar, matches its
 * SHA-256 to the signed hash and replaces the mod's own jar, deferring the swap to after exit when
 * the old jar cannot be removed. Progress is published through the volatile state and message
 * fields, which the public getters return to any thread.
 */
package ru.obdevel.sptour.client.security;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

import ru.obdevel.sptour.client.SptourClient;

/**
 * Самообновление мода: запрашивает описание обновления, проверяет подпись, версию Minecraft и время сборки,
 * скачивает jar и ставит его вместо старого. Новая версия начинает работать после перезапуска игры.
 */
@Environment(EnvType.CLIENT)
public final class ClientUpdater {

    /**
     * Lifecycle: IDLE goes to CHECKING, then to UP_TO_DATE, AVAILABLE or ERROR; AVAILABLE goes to
     * INSTALLING, then to INSTALLED or ERROR, and INSTALLED blocks further checks.
     */
    @Environment(EnvType.CLIENT)
    public enum State { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, INSTALLING, INSTALLED, ERROR }

    /**
     * Written by the background threads and read by the getters, hence volatile; message carries
     * the text for the latest outcome.
     */
    private static volatile State state = State.IDLE;
    private static volatile String message = "";
    /**
     * The signature-checked manifest of a newer build, set only by check and read by installAsync;
     * null until an update is found.
     */
    private static volatile JsonObject available;
    /**
     * Filled from the bundled build stamp; they stay "dev" and 0 when the stamp is missing, so any
     * signed manifest with a positive buildTime then counts as newer.
     */
    private static String ownVersion = "dev";
    private static long ownBuildTime;

    static {
        // Runs once on class load; a parse failure or missing key leaves the defaults, though a
        // version read before a failing buildTime stays set.
        try (InputStream in = SptourClient.class.getResourceAsStream("/sptour-build.json")) {
            if (in != null) {
                JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                ownVersion = o.get("version").getAsString();
                ownBuildTime = o.get("buildTime").getAsLong();
            }
        } catch (Exception ignored) {
            // штамп сборки не прочитан — остаются значения по умолчанию
        }
    }

    private ClientUpdater() {}

    public static State state() { return state; }
    public static String message() { return message; }
    /**
     * Null until check has accepted a newer build.
     */
    public static String availableVersion() { return available == null ? null : available.get("version").getAsString(); }
    public static String ownVersion() { return ownVersion; }

    /** Фоновая проверка обновлений через /download/sptour.json (только вне среды разработки). */
    public static void checkAsync() {
        // Skipped in the development environment and while a check or install is running or
        // finished; from IDLE, UP_TO_DATE, AVAILABLE or ERROR a fresh check starts.
        if (FabricLoader.getInstance().isDevelopmentEnvironment() || state == State.CHECKING || state == State.INSTALLING || state == State.INSTALLED) return;
        state = State.CHECKING;
        Thread t = new Thread(ClientUpdater::check, "SPTour-Update");
        // Daemon, so a pending check or download does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    private static void check() {
        try {
            JsonObject m = SptourClient.auth().api().get("/download/sptour.json");
            // The signed text joins a fixed prefix and four manifest fields with newlines, e.g.
            // version 1.2, buildTime 5, sha256 ab, signedAt 7 gives
            // "sptour-client-v1\n1.2\n5\nab\n7"; a missing field throws and ends in fail.
            String canon = "sptour-client-v1\n" + m.get("version").getAsString() + "\n" + m.get("buildTime").getAsLong()
                    + "\n" + m.get("sha256").getAsString() + "\n" + m.get("signedAt").getAsLong();
            // Format must be exactly 1 and the signature must verify before any other field is
            // used; the sha256 covered here is what install later compares the download against.
            if (!m.has("format") || m.get("format").getAsInt() != 1 || !TrustedKey.verify(canon, m.get("signature").getAsString())) {
                fail("Подпись обновления не прошла проверку — обновление отклонено");
                SptourClient.LOGGER.error("Неверная подпись обновления мода с {}", SptourClient.config().siteUrl);
                return;
            }
            // Empty string when no minecraft container is found, so any non-null required version
            // then mismatches.
            String mcCurrent = FabricLoader.getInstance().getModContainer("minecraft")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
            // A build for another Minecraft version is reported as UP_TO_DATE, not AVAILABLE, so
            // it is never offered for install; an absent or JSON null field means no constraint.
            if (m.has("minecraft") && !m.get("minecraft").isJsonNull() && !m.get("minecraft").getAsString().equals(mcCurrent)) {
                state = State.UP_TO_DATE;
                message = "Новая версия мода — для Minecraft " + m.get("minecraft").getAsString();
                return;
            }
            // наличие обновления определяем по времени сборки
            if (m.get("buildTime").getAsLong() <= ownBuildTime) {
                state = State.UP_TO_DATE;
                message = "Установлена последняя версия (" + ownVersion + ")";
                return;
            }
            // Stored before state becomes AVAILABLE, so installAsync finds the manifest once the
            // state announces it.
            available = m;
            state = State.AVAILABLE;
            message = "Доступна версия " + m.get("version").getAsString();
            SptourClient.LOGGER.info("Доступно обновление мода: {} (сейчас {})", m.get("version").getAsString(), ownVersion);
        } catch (Exception e) {
            // Network, parse and missing-field errors all end here.
            fail("Не удалось проверить обновления: " + e.getMessage());
        }
    }

    /** Скачивание и установка найденного обновления в фоне. */
    public static void installAsync() {
        // Read once into a local so the install thread works on one manifest even if check
        // replaces available meanwhile.
        JsonObject m = available;
        // Does nothing until check has found an update; only INSTALLING blocks a second start.
        if (m == null || state == State.INSTALLING) return;
        state = State.INSTALLING;
        message = "Скачиваю обновление…";
        Thread t = new Thread(() -> install(m), "SPTour-Update");
        t.setDaemon(true);
        t.start();
    }

    private static void install(JsonObject m) {
        try {
            // Resolved before downloading, so a run without a jar file fails without network
            // traffic.
            Path current = ownJar();
            if (current == null) { fail("Не нашёл jar мода — обновите вручную по ссылке с сайта"); return; }

            // The download is requested with a cap of 33,554,432 bytes (32 MiB).
            byte[] jar = SptourClient.auth().api().getBytes("/download/sptour.jar", 32 * 1024 * 1024);
            // HexFormat.of() gives lowercase hex, so the signed sha256 must be lowercase to match.
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
            if (!sha.equals(m.get("sha256").getAsString())) {
                fail("Скачанный файл не совпадает с подписью — обновление отклонено");
                return;
            }
            Path mods = current.getParent();
            // Lowercases the version and turns every character outside a-z, 0-9, '.', '+' and '-'
            // into '_', e.g. "1.2 Beta/X" becomes "1.2_beta_x", giving sptour-1.2_beta_x.jar.
            String safeVer = m.get("version").getAsString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.+-]", "_");
            Path target = mods.resolve("sptour-" + safeVer + ".jar");
            // имя совпало с текущим jar — берём уникальное
            if (target.equals(current)) target = mods.resolve("sptour-" + safeVer + "-" + System.currentTimeMillis() + ".jar");
            // Пишем во временный .pending, чтобы недописанный файл не лежал в модах как .jar.
            Path pending = mods.resolve(target.getFileName() + ".pending");
            Files.write(pending, jar);
            // Re-reads the file from disk and hashes it again, so a short or altered write is
            // caught before the old jar is touched.
            String writtenSha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pending)));
            if (!sha.equals(writtenSha)) {
                Files.deleteIfExists(pending);
                fail("Файл повредился при записи — обновление отменено");
                return;
            }

            // An IOException from either the delete or the move leads to the deferred swap below.
            try {
                // Сначала пробуем сразу удалить старый jar и переименовать новый.
                Files.delete(current);
                // ATOMIC_MOVE makes the new .jar appear in the mods folder complete or not at all.
                Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE);
                state = State.INSTALLED;
                message = "Обновление " + m.get("version").getAsString() + " установлено — перезапустите игру";
            } catch (IOException lockedByGame) {
                // Старый jar занят — проверенный файл ждёт рядом, замена выполнится после выхода из игры.
                scheduleSwapAfterExit(current, pending, target);
                state = State.INSTALLED;
                message = "Обновление " + m.get("version").getAsString() + " проверено и установится после выхода из игры";
            }
            SptourClient.LOGGER.info("Обновление мода: {} -> {}", current.getFileName(), target.getFileName());
        } catch (Exception e) {
            fail("Не удалось установить обновление: " + e.getMessage());
        }
    }

    /** Подменяет уже проверенный jar после завершения игры. Шаг живёт вне JVM клиента, поэтому не держит файл. */
    private static void scheduleSwapAfterExit(Path oldJar, Path pending, Path target) {
        // The helper waits on this PID, so the swap starts only after the game process has ended.
        long clientPid = ProcessHandle.current().pid();
        // Wraps a path in PowerShell single quotes, doubling embedded quotes, e.g.
        // C:\mods\it's.jar becomes 'C:\mods\it''s.jar', so -LiteralPath gets it without wildcard
        // or variable expansion.
        Function<Path, String> literal = path -> {
            var escaped = path.toAbsolutePath().toString().replace("'", "''");
            return "'" + escaped + "'";
        };
        // After exit and a 1 s pause, tries deleting the old jar up to 20 times 500 ms apart, and
        // moves pending onto target only once the old jar is gone, so both jars do not end up
        // loaded together.
        String script = "Wait-Process -Id " + clientPid + " -ErrorAction SilentlyContinue; "
                + "Start-Sleep -Seconds 1; "
                + "for ($i = 0; $i -lt 20; $i++) { try { Remove-Item -LiteralPath " + literal.apply(oldJar)
                + " -Force -ErrorAction Stop; break } catch { Start-Sleep -Milliseconds 500 } }; "
                + "if (-not (Test-Path -LiteralPath " + literal.apply(oldJar) + ")) { "
                + "Move-Item -LiteralPath " + literal.apply(pending) + " -Destination " + literal.apply(target) + " -Force }";
        // A shutdown hook starts the helper as the JVM exits; it only launches the process and
        // does not wait for it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                List<String> command = List.of("powershell", "-NoProfile", "-NonInteractive",
                        "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass", "-Command", script);
                // Output is discarded so the helper cannot block on a full pipe.
                new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            } catch (Exception e) {
                SptourClient.LOGGER.error("Не удалось запланировать замену jar мода", e);
            }
        }, "SPTour-Update-Swap"));
    }

    /** Путь к jar этого мода или null. */
    private static Path ownJar() {
        ModContainer c = FabricLoader.getInstance().getModContainer(SptourClient.MOD_ID).orElse(null);
        // Only a PATH origin points at real files; any other origin kind, or no container, means
        // there is no jar to replace.
        if (c == null || c.getOrigin().getKind() != ModOrigin.Kind.PATH) return null;
        // Takes the first regular .jar file among the origin paths; a directory origin yields
        // null.
        for (Path p : c.getOrigin().getPaths()) if (Files.isRegularFile(p) && p.getFileName().toString().endsWith(".jar")) return p;
        return null;
    }

    /**
     * Shared by every failure path; ERROR lets checkAsync try again.
     */
    private static void fail(String msg) {
        state = State.ERROR;
        message = msg;
        SptourClient.LOGGER.warn("[update] {}", msg);
    }
}
