/*
 * Manages sign-in for the selected project. It reads a stored token per project from a JSON file,
 * checks it against the site, runs a device-code login on one background worker, and reports
 * progress through state and message. Every action that starts or cancels work bumps attempt. Each
 * background task compares its own number with the current one before writing results, so work
 * from a superseded attempt stops or is dropped. onAuthorized and onLoggedOut fire when the
 * signed-in state is entered or left.
 */
package ru.obdevel.sptour.client.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import ru.obdevel.sptour.client.Project;
import ru.obdevel.sptour.client.SptourClient;
import ru.obdevel.sptour.client.SptourConfig;
import ru.obdevel.sptour.client.api.ModuleContext;
import ru.obdevel.sptour.client.net.ApiClient;

/**
 * Авторизация и сетевые вызовы — Device Flow через сайт.
 *
 * Токен в Minecraft не вводится: в игре показывается код, гид
 * подтверждает его в браузере, мод периодически опрашивает
 * сервер и получает токен сам. Токен хранится локально и используется
 * клиентом API. Каждая попытка входа имеет номер —
 * ответы устаревших попыток молча отбрасываются.
 */
@Environment(EnvType.CLIENT)
public final class AuthManager {
    @Environment(EnvType.CLIENT)
    public enum State { LOGGED_OUT, CHECKING, WAITING_BROWSER, AUTHORIZED, ERROR }

    private static final Gson GSON = new Gson();

    /**
     * A single daemon thread runs token checks, the login poll loop and logout revokes in order. A
     * running poll loop therefore delays any task submitted after it until the loop ends.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SPTour-Auth");
        t.setDaemon(true);
        return t;
    });

    /** Токены всех проектов, по ключу проекта. */
    private final Path tokenFile = SptourConfig.dir().resolve("auth.json");

    private final ApiClient api;
    private final SptourConfig config;
    private final Runnable onAuthorized;
    private final Runnable onLoggedOut;

    /**
     * These fields are written by the worker thread and by callers on other threads, so volatile
     * makes each write visible to readers.
     */
    private volatile State state = State.LOGGED_OUT;
    private volatile String message = "";
    private volatile String linkCode;
    private volatile String verifyUrl;
    private volatile String token;
    private volatile ModuleContext.GuideInfo guide;
    /** Номер попытки: каждая новая отменяет старые, их ответы игнорируются. */
    private volatile int attempt;

    public AuthManager(SptourConfig config, String version, Runnable onAuthorized, Runnable onLoggedOut) {
        // The suppliers read config.siteUrl and token on every call. After switchProject or
        // logout, requests use the new site and token without rebuilding the client.
        this.api = new ApiClient(() -> config.siteUrl, () -> token, version);
        this.config = config;
        this.onAuthorized = onAuthorized;
        this.onLoggedOut = onLoggedOut;
        // readToken uses config and api.baseUrl(), so this must come after both are assigned.
        this.token = readToken();
    }

    public ApiClient api() { return api; }
    public State state() { return state; }
    public String message() { return message; }
    public String linkCode() { return linkCode; }
    public String verifyUrl() { return verifyUrl; }
    public ModuleContext.GuideInfo guide() { return guide; }
    public boolean isAuthorized() { return state == State.AUTHORIZED; }

    /**
     * Переключиться на другой проект и проверить сохранённый для него вход.
     *
     * @return {@code false}, если это тот же проект
     */
    public synchronized boolean switchProject(Project project) {
        // A reference comparison; for the same project nothing is changed.
        if (project == config.project()) {
            return false;
        }
        // Номер сменить обязательно: иначе застрявший poll старого проекта
        // подтвердил бы вход прямо в новый.
        attempt++;
        // Captured before state is reset, so onLoggedOut runs only if the user was actually signed
        // in.
        boolean wasAuthorized = state == State.AUTHORIZED;
        // Must come before readToken, which looks up the entry for config.project() and compares
        // its site with the site api now reports.
        config.apply(project);
        guide = null;
        linkCode = null;
        token = readToken();
        state = State.LOGGED_OUT;
        message = "";
        SptourClient.LOGGER.info("[auth] проект {} ({}), вход {}", project.title, config.siteUrl,
                token != null ? "есть" : "нет");
        if (wasAuthorized) {
            onLoggedOut.run();
        }
        // If the new project has no stored token, checkSaved does nothing and the state stays
        // LOGGED_OUT with an empty message, so nothing is posted to chat.
        checkSaved();
        return true;
    }

    /** Проверить сохранённый токен. */
    public void checkSaved() {
        // Without a stored token there is nothing to verify, and the state is left as it is.
        if (token == null) {
            return;
        }
        // Takes a fresh attempt number before submitting, so any earlier check or poll becomes
        // stale.
        int myAttempt = ++attempt;
        set(State.CHECKING, "Проверяю вход…");
        worker.submit(() -> verifyToken(myAttempt));
    }

    private void verifyToken(int myAttempt) {
        try {
            JsonObject user = api.get("/api/mod/me").getAsJsonObject("user");
            // The check comes after the network call because the request can take a while; if
            // another action bumped attempt meanwhile, the result is dropped.
            if (myAttempt != attempt) return;
            guide = new ModuleContext.GuideInfo(
                    user.get("id").getAsString(),
                    user.get("displayName").getAsString(),
                    user.get("role").getAsString());
            set(State.AUTHORIZED, "Вы вошли как " + guide.displayName());
            onAuthorized.run();
        } catch (ApiClient.ApiException e) {
            if (myAttempt != attempt) return;
            // Only 401 and 403 delete the stored token. A 451 or any other status keeps it, so a
            // later checkSaved can try it again.
            if (e.status == 401 || e.status == 403) {
                clearToken();
                set(State.LOGGED_OUT, "Доступ отозван или вход истёк. Войдите снова.");
            } else if (e.status == 451) {
                set(State.ERROR, "Примите пользовательское соглашение на сайте, затем «Повторить проверку»");
            } else {
                // Прочие ответы сайта не стирают сохранённый вход.
                set(State.ERROR, "Ошибка сайта: " + e.getMessage());
            }
        } catch (IOException e) {
            // Network failures keep the token and switch to ERROR, with readable text from
            // describe.
            if (myAttempt == attempt) set(State.ERROR, describe(e));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and leaves the state unchanged.
            Thread.currentThread().interrupt();
        }
    }

    /** Запросить код и дождаться подтверждения в браузере. */
    public void startLogin() {
        int myAttempt = ++attempt;
        set(State.CHECKING, "Запрашиваю код…");
        worker.submit(() -> {
            try {
                JsonObject req = new JsonObject();
                req.addProperty("label", class_310.method_1551().method_1548().method_1676());
                JsonObject res = api.post("/api/mod/link/start", req);
                String code = res.get("code").getAsString();
                String secret = res.get("pollSecret").getAsString();
                // The interval is at least one second: a reported 0 or a negative value becomes 1,
                // that is 1000 ms, and 5 becomes 5000 ms.
                long interval = Math.max(1, res.get("interval").getAsLong()) * 1000L;
                // For example, an expiresIn of 600 puts the deadline ten minutes after now.
                long deadline = System.currentTimeMillis() + res.get("expiresIn").getAsLong() * 1000L;

                // The code and URL are written before the state changes, so a reader that sees
                // WAITING_BROWSER also sees them.
                linkCode = code;
                verifyUrl = res.get("verifyUrl").getAsString();
                set(State.WAITING_BROWSER, "Подтвердите код на сайте");
                openBrowser();

                JsonObject poll = new JsonObject();
                poll.addProperty("code", code);
                poll.addProperty("pollSecret", secret);
                // The loop runs until the deadline passes or attempt changes. It sleeps first, so
                // the first poll happens one interval after the browser opens.
                while (myAttempt == attempt && System.currentTimeMillis() < deadline) {
                    Thread.sleep(interval);
                    // Checked again after the sleep, because cancelLogin or another action may
                    // have bumped attempt while the thread slept.
                    if (myAttempt != attempt) return;
                    try {
                        JsonObject r = api.post("/api/mod/link/poll", poll);
                        if ("ok".equals(r.get("status").getAsString())) {
                            // The token is saved first so that verifyToken's request carries it
                            // through the supplier; verifyToken then sets the final state.
                            saveToken(r.get("token").getAsString());
                            linkCode = null;
                            verifyToken(myAttempt);
                            return;
                        }
                    } catch (ApiClient.ApiException e) {
                        // A 410 ends polling early and falls through to the expired-code message.
                        // A 429 keeps the loop going. Any other API error reaches the outer catch
                        // and ends in ERROR.
                        if (e.status == 410) break;       // код протух
                        if (e.status != 429) throw e;     // 429 — просто ждём дальше
                    } catch (IOException ignored) {
                        // сетевой сбой — попробуем опросить ещё раз
                    }
                }
                // Reached after the deadline or a 410; only the current attempt reports that the
                // code expired.
                if (myAttempt == attempt) {
                    linkCode = null;
                    set(State.LOGGED_OUT, "Код истёк. Нажмите «Войти» ещё раз.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                if (myAttempt == attempt) {
                    linkCode = null;
                    set(State.ERROR, "Не удалось начать вход: " + describe(e));
                }
            }
        });
    }

    /**
     * Понятное объяснение вместо «Connection refused» / «UnresolvedAddressException».
     */
    private String describe(Throwable e) {
        // A ConnectException that arrives as the cause of another exception is treated the same as
        // a direct one.
        if (e instanceof ConnectException
                || e instanceof UnresolvedAddressException
                || e.getCause() instanceof ConnectException) {
            return "Сайт не отвечает (" + api.baseUrl() + ")";
        }
        if (e instanceof HttpTimeoutException) {
            return "Сайт не ответил вовремя (" + api.baseUrl() + ")";
        }
        String m = e.getMessage();
        // Falls back to the class name when the message is null or blank, so an exception without
        // a message still shows its type.
        return (m == null || m.isBlank()) ? e.getClass().getSimpleName() : m;
    }

    public void openBrowser() {
        if (verifyUrl != null) {
            class_156.method_668().method_670(verifyUrl);
        }
    }

    /** Отменить ожидание подтверждения. */
    public void cancelLogin() {
        // Bumping attempt makes the poll loop stop after its current sleep and ignore any result.
        attempt++;
        linkCode = null;
        set(token != null ? State.ERROR : State.LOGGED_OUT, token != null ? "Вход не проверен" : "");
    }

    /**
     * Выйти. Отзыв на сервере идёт в фоне и может не успеть — токен локально сотрём,
     * чтобы «Выйти» работало и без сети.
     */
    public void logout() {
        attempt++;
        String old = token;
        clearToken();
        guide = null;
        linkCode = null;
        set(State.LOGGED_OUT, "Вы вышли из аккаунта");
        onLoggedOut.run();
        // api читает поле token напрямую, а оно уже сброшено,
        // поэтому отзываем на копии в фоне
        if (old != null) {
            worker.submit(() -> {
                // A separate client with a fixed token supplier that still points at the current
                // site; "logout" goes where the main client gets the mod version.
                ApiClient revoke = new ApiClient(api::baseUrl, () -> old, "logout");
                try {
                    revoke.post("/api/mod/logout", new JsonObject());
                } catch (Exception ignored) {}
            });
        }
    }

    /** Доступ отозван на сервере — токен более не действует. */
    public void onUnauthorized() {
        // Acts only in AUTHORIZED, so a second call after the first has no effect and onLoggedOut
        // is not called again.
        if (state != State.AUTHORIZED) return;
        attempt++;
        clearToken();
        guide = null;
        set(State.LOGGED_OUT, "Доступ отозван на сайте");
        onLoggedOut.run();
    }

    private void set(State newState, String msg) {
        // В чат пишем только при переходе в AUTHORIZED и при выходе с непустым сообщением.
        boolean becameAuthorized = newState == State.AUTHORIZED && state != State.AUTHORIZED;
        state = newState;
        message = msg;
        SptourClient.LOGGER.info("[auth] {}: {}", newState, msg);
        class_310 mc = class_310.method_1551();
        if (becameAuthorized || (newState == State.LOGGED_OUT && !msg.isEmpty())) {
            // The chat line is handed to the client thread through execute, because set may run on
            // the worker. If there is no player, the message is only logged.
            mc.execute(() -> {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("§b[SPTour]§r " + msg), false);
                }
            });
        }
    }

    // ── хранение токена ───────────────────────────────────────────────────────

    private synchronized JsonObject readFile() {
        try {
            // A missing file, unreadable content or a JSON null all give an empty object, so
            // callers never get null.
            if (!Files.isRegularFile(tokenFile)) return new JsonObject();
            JsonObject f = GSON.fromJson(Files.readString(tokenFile, StandardCharsets.UTF_8), JsonObject.class);
            return f != null ? f : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private synchronized JsonObject tokens() {
        JsonObject f = readFile();
        // The current format is {"tokens": {projectKey: {"token", "site"}}}.
        if (f.has("tokens") && f.get("tokens").isJsonObject()) {
            return f.getAsJsonObject("tokens");
        }
        // Старый формат с одним токеном считаем входом в SPM.
        JsonObject t = new JsonObject();
        if (f.has("token") && !f.get("token").isJsonNull()) {
            // The whole old file object becomes the SPM entry, so its own token and site fields
            // are read as they are.
            t.add(Project.SPM.key, f);
        }
        return t;
    }

    private String readToken() {
        Project p = config.project();
        // tokens() reads the file again on each call, so this line reads it up to twice.
        JsonObject e = tokens().has(p.key) ? tokens().getAsJsonObject(p.key) : null;
        if (e == null || !e.has("token") || e.get("token").isJsonNull()) {
            return null;
        }
        // Для SPM принимается и вход, сохранённый для прежнего адреса сайта; другой сайт — не вход.
        String site = e.has("site") && !e.get("site").isJsonNull() ? e.get("site").getAsString() : "";
        // An entry is accepted only for the site it was saved with. After the site URL changes,
        // the old entry counts as no login, unless the project is SPM and the stored site equals
        // LEGACY_SPM_SITE.
        boolean same = api.baseUrl().equals(site)
                || (p == Project.SPM && Project.LEGACY_SPM_SITE.equals(site));
        return same ? e.get("token").getAsString() : null;
    }

    private synchronized void writeTokens(JsonObject tokens) {
        try {
            JsonObject f = new JsonObject();
            // Always writes the new format, so an old single-token file is converted on the first
            // save or clear.
            f.add("tokens", tokens);
            Files.createDirectories(tokenFile.getParent());
            Files.writeString(tokenFile, GSON.toJson(f), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SptourClient.LOGGER.warn("Не удалось сохранить токен", e);
        }
    }

    private void saveToken(String t) {
        token = t;
        // Reads, changes and writes back the whole map, so other projects' entries are kept.
        JsonObject tokens = tokens();
        JsonObject e = new JsonObject();
        e.addProperty("token", t);
        e.addProperty("site", api.baseUrl());
        tokens.add(config.project().key, e);
        writeTokens(tokens);
    }

    private void clearToken() {
        token = null;
        JsonObject tokens = tokens();
        // Only the current project's entry is removed; other projects stay signed in.
        tokens.remove(config.project().key);
        writeTokens(tokens);
    }
}
