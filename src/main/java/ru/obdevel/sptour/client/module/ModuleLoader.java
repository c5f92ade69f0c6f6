/*
 * Fetches a module jar for the current mapping namespace, checks it, and runs its entrypoints
 * inside the game. `loadAsync` starts a daemon thread that reads a signed manifest and checks the
 * signature with `TrustedKey`. It rejects a `signedAt` older than the one stored in `ModuleState`,
 * downloads the jar with a size cap and compares its SHA-256. It then reads `sptour-module.json`,
 * checks the required API level and instantiates the listed classes from memory. The client thread
 * then unloads the previous set, calls `onEnable` on each module, records it in `loaded`, and
 * stores `signedAt`. Modules add menu items through `Context`, which is also their owner key for
 * removal; `status` is a volatile text that others read.
 */
package ru.obdevel.sptour.client.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.obdevel.sptour.client.SptourClient;
import ru.obdevel.sptour.client.SptourConfig;
import ru.obdevel.sptour.client.api.Maintenance;
import ru.obdevel.sptour.client.api.ModuleContext;
import ru.obdevel.sptour.client.api.SpecialZone;
import ru.obdevel.sptour.client.api.SptourModule;
import ru.obdevel.sptour.client.auth.AuthManager;
import ru.obdevel.sptour.client.net.ApiClient;
import ru.obdevel.sptour.client.security.TrustedKey;

/**
 * Загружает модули панели SPTour с сайта.
 *  • Подпись манифеста проверяется через {@link TrustedKey}, скачанный модуль — по SHA-256.
 *  • На диск модуль НЕ пишется: классы грузятся из памяти через {@link InMemoryClassLoader}.
 *  • Модуль, требующий API новее {@link #API}, не загружается.
 */
@Environment(EnvType.CLIENT)
public final class ModuleLoader {

    /**
     * Жёсткий потолок на размер принимаемого модуля, чтобы сервер не заставил
     * клиент скачать/захэшировать произвольное количество данных.
     */
    private static final int MAX_MODULE_SIZE = 32 * 1024 * 1024;

    /** Версия API модулей, которую поддерживает эта версия мода. */
    public static final int API = 4;

    /** Пункт боковой панели меню, добавленный модулем. */
    @Environment(EnvType.CLIENT)
    public record MenuEntry(Object owner, String label, Runnable action) {}

    /** Плитка меню, добавленная модулем, с порядком {@code order}. */
    @Environment(EnvType.CLIENT)
    public record MenuTile(Object owner, int order, class_1792 icon, String title,
                           Supplier<String> status,
                           Runnable action) {}

    private final AuthManager auth;
    private final SptourConfig config;
    private final PublicKey signingKey;

    /**
     * These are copy-on-write lists returned live to callers, so callers can iterate while modules
     * add items or `unloadCurrent` removes them.
     */
    private final List<MenuEntry> menuEntries = new CopyOnWriteArrayList<>();
    private final List<MenuTile> menuTiles = new CopyOnWriteArrayList<>();
    private volatile String status = "Модули не загружены";
    /**
     * `loadedSha` and `loaded` are set together on the client thread; `deactivate` clears
     * `loadedSha` and `unloadCurrent` clears `loaded`.
     */
    private volatile String loadedSha;
    private volatile Loaded loaded;
    /**
     * Set by `loadAsync` and cleared in the `finally` of `load` on every exit path, including the
     * early returns.
     */
    private volatile boolean busy;

    @Environment(EnvType.CLIENT)
    private record Loaded(String sha, String version, Context ctx, List<SptourModule> modules) {}

    public ModuleLoader(AuthManager auth, SptourConfig config) {
        this.auth = auth;
        this.config = config;
        this.signingKey = readPublicKey();
    }

    public String status() {
        return status;
    }

    public List<MenuEntry> menuEntries() {
        return menuEntries;
    }

    /** Плитки меню от загруженного модуля — живой список, как у {@link #menuEntries()}. */
    public List<MenuTile> menuTiles() {
        return menuTiles;
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    /** Тихо скачать и загрузить модули для текущей версии игры. */
    public void loadAsync() {
        // A second call while a load is running does nothing.
        if (busy) return;
        busy = true;
        Thread t = new Thread(this::load, "SPTour-Modules");
        t.setDaemon(true);
        t.start();
    }

    private void load() {
        try {
            if (!TrustedKey.available()) {
                status = "В сборке нет ключа проверки модулей (module-key.pub)";
                return;
            }
            String ns = FabricLoader.getInstance()
                    .getMappingResolver().getCurrentRuntimeNamespace();
            status = "Проверяю обновления модулей…";
            ApiClient api = auth.api();

            // Gson returns null for a missing member, so a manifest without sha256, version or
            // signature throws a NullPointerException here, which the final Throwable catch turns
            // into a status message.
            JsonObject manifest = api.get("/api/mod/module/manifest?ns=" + ApiClient.enc(ns));
            String sha = manifest.get("sha256").getAsString();
            String version = manifest.get("version").getAsString();
            String signature = manifest.get("signature").getAsString();
            long signedAt = manifest.has("signedAt") ? manifest.get("signedAt").getAsLong() : 0L;
            // format=2 — подпись включает signedAt.
            boolean formatOk = manifest.has("format") && manifest.get("format").getAsInt() == 2;
            // The signed text joins a fixed prefix, ns, sha, version and signedAt with newlines.
            // Changing any of them, including signedAt, invalidates the signature.
            boolean signatureOk = formatOk && TrustedKey.verify(
                    "sptour-module-v2\n" + ns + "\n" + sha + "\n" + version + "\n" + signedAt, signature);
            if (!signatureOk) {
                status = "Подпись модуля не прошла проверку — модуль НЕ загружен";
                SptourClient.LOGGER.error(
                        "Неверная подпись модуля с {} — код не загружен", api.baseUrl());
                return;
            }
            // Защита от отката: модуль старее уже принятого для этого пространства имён
            // не загружается.
            long accepted = ModuleState.lastSignedAt(ns);
            if (signedAt < accepted) {
                status = "Сайт отдаёт модуль старее уже установленного — модуль НЕ загружен";
                SptourClient.LOGGER.error(
                        "Откат модуля: signedAt {} < принятого {} ({})", signedAt, accepted, api.baseUrl());
                return;
            }

            // Уже загружен именно этот модуль — ничего не качаем.
            if (sha.equals(loadedSha) && loaded != null) {
                loaded.ctx.enabled = true;
                status = "Модули загружены (v" + version + ")";
                return;
            }

            status = "Скачиваю модули…";
            byte[] jar = api.getBytes("/api/mod/module/download?ns=" + ApiClient.enc(ns), MAX_MODULE_SIZE);
            // `HexFormat.of()` produces lowercase hex and `equals` is case-sensitive, so the
            // manifest hash must be lowercase to match.
            String actual = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(jar));
            if (!actual.equals(sha)) {
                status = "Контрольная сумма модуля не совпала — модуль НЕ загружен";
                return;
            }

            // Создаём лоадер и тяжёлую грузку классов — в фоне, чтобы не фризить игру.
            InMemoryClassLoader cl = new InMemoryClassLoader(jar, SptourClient.class.getClassLoader());
            byte[] desc = cl.resource("sptour-module.json");
            if (desc == null) throw new IOException("В модуле нет sptour-module.json");
            JsonObject json = JsonParser.parseString(new String(desc, StandardCharsets.UTF_8)).getAsJsonObject();
            // Модуль может потребовать более свежей версии API, чем у этого клиента —
            // тогда понятное сообщение вместо падения.
            int needApi = json.has("api") ? json.get("api").getAsInt() : 1;
            if (needApi > API) {
                status = "Модулям нужна новая версия мода — нажмите «Обновить мод»";
                SptourClient.LOGGER.warn("Модуль v{} требует API {}, у этой версии мода — {}", version, needApi, API);
                return;
            }
            List<SptourModule> modules = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("entrypoints")) {
                // Each entry must name a class with a no-argument constructor that implements
                // `SptourModule`. A failure here reaches the Throwable catch before anything is
                // enabled, so the previous modules stay loaded.
                Class<?> c = Class.forName(e.getAsString(), true, cl);
                modules.add((SptourModule) c.getDeclaredConstructor().newInstance());
            }
            // One context is shared by every module from this jar; it owns all the menu items they
            // add.
            Context ctx = new Context(version);

            // Регистрация и onEnable — на клиентском потоке, сбои ловим модуль за модулем,
            // чтобы упавший модуль не обрушил панель.
            class_310.method_1551().execute(() -> {
                unloadCurrent();
                for (SptourModule m : modules) {
                    try {
                        m.onEnable(ctx);
                    } catch (Throwable t) {
                        SptourClient.LOGGER.error("Модуль {} упал при включении", m.getClass().getName(), t);
                    }
                }
                loaded = new Loaded(sha, version, ctx, modules);
                loadedSha = sha;
                ModuleState.accept(ns, signedAt); // запоминаем принятую метку времени
                status = "Модули загружены (v" + version + ")";
                SptourClient.LOGGER.info("Загружено модулей: {} (v{}, {})", modules.size(), version, ns);
            });
        } catch (ApiClient.ApiException e) {
            // On a 401 the auth manager is told before the message is shown.
            if (e.status == 401) auth.onUnauthorized();
            status = "Сайт: " + e.getMessage();
        } catch (InterruptedException e) {
            // The interrupt flag is restored; status keeps its last value.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            status = "Ошибка загрузки модулей: " + e.getMessage();
            SptourClient.LOGGER.error("Ошибка загрузки модулей", e);
        } finally {
            busy = false;
        }
    }

    /** Выгрузить модули из игры — с клиентского потока. */
    public void deactivate() {
        // Runs on the client thread, like enabling. Clearing `loadedSha` also rules out the
        // same-hash shortcut in `load`.
        class_310.method_1551().execute(() -> {
            unloadCurrent();
            loadedSha = null;
            status = "Модули выключены";
        });
    }

    /**
     * The context is disabled first, then its menu items are removed by identity, then each
     * `onDisable` runs with its errors logged and skipped, and finally `loaded` is cleared.
     */
    private void unloadCurrent() {
        Loaded l = loaded;
        if (l == null) return;
        l.ctx.enabled = false; // isActive() станет false у всех виджетов модуля
        menuEntries.removeIf(m -> m.owner() == l.ctx);
        menuTiles.removeIf(m -> m.owner() == l.ctx);
        for (SptourModule m : l.modules) {
            try {
                m.onDisable();
            } catch (Throwable t) {
                SptourClient.LOGGER.warn("Модуль {} упал при выключении", m.getClass().getName(), t);
            }
        }
        loaded = null;
    }

    private boolean verifySignature(String data, String sigB64) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(signingKey);
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(sigB64));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the resource is missing or cannot be parsed as a Base64 X.509 Ed25519 key.
     */
    private static PublicKey readPublicKey() {
        try (InputStream in = SptourClient.class.getResourceAsStream("/assets/sptour/module-key.pub")) {
            if (in == null) return null;
            String b64 = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (Exception e) {
            SptourClient.LOGGER.error("Не удалось прочитать module-key.pub", e);
            return null;
        }
    }

    /** Контекст, который мод выдаёт коду модуля. */
    @Environment(EnvType.CLIENT)
    private final class Context implements ModuleContext {

        private final String version;
        private final Logger logger = LoggerFactory.getLogger("SPTour/module");
        /**
         * Cleared by `unloadCurrent` and set again by the same-hash path in `load`.
         */
        volatile boolean enabled = true;

        Context(String version) {
            this.version = version;
        }

        @Override
        public String moduleVersion() {
            return version;
        }

        @Override
        public ApiClient api() {
            return auth.api();
        }

        @Override
        public GuideInfo guide() {
            return auth.guide();
        }

        @Override
        public boolean isActive() {
            // True only when this context is enabled, the user is authorized,
            // `SpecialZone.outside()` is false and `Maintenance.blocked()` is false.
            return enabled && auth.isAuthorized() && !SpecialZone.outside() && !Maintenance.blocked();
        }

        @Override
        public SptourConfig config() {
            return config;
        }

        @Override
        public boolean isOnAllowedServer() {
            return SptourClient.isOnAllowedServer();
        }

        @Override
        public Logger logger() {
            return logger;
        }

        @Override
        public void addMenuEntry(String label, Runnable action) {
            // Using `this` as the owner lets `unloadCurrent` remove exactly this module set's
            // entries.
            menuEntries.add(new MenuEntry(this, label, action));
        }

        @Override
        public void addMenuTile(int order, class_1792 icon, String title,
                                Supplier<String> status, Runnable action) {
            menuTiles.add(new MenuTile(this, order, icon, title, status, action));
        }
    }
}
