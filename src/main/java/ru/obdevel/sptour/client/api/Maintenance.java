package ru.obdevel.sptour.client.api;

import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import ru.obdevel.sptour.client.auth.AuthManager;

/**
 * Режим обслуживания на сайте. Состояние периодически опрашивается в фоне.
 */
@Environment(EnvType.CLIENT)
public final class Maintenance {
    /** Как часто опрашивать сервер, мс. */
    public static final long CHECK_MS = 30_000;

    // Пишутся фоновым потоком опроса (см. {@link #tick}), а читаются из игрового потока.
    private static volatile boolean on;
    private static volatile boolean bypass;
    private static volatile String message = "";
    private static volatile long lastCheck;
    private static volatile boolean checking;

    /**
     * A single daemon thread, so at most one check runs at a time and it never keeps the JVM
     * alive.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SPTour-maintenance");
        t.setDaemon(true);
        return t;
    });

    private Maintenance() {}

    /** Обслуживание идёт, и обхода у этого входа нет. */
    public static boolean blocked() {
        return on && !bypass;
    }

    public static boolean on() {
        return on;
    }

    public static String message() {
        return message;
    }

    /** Дёргать каждый клиентский тик: сам не спамит, берёт {@value CHECK_MS} мс паузы. */
    public static void tick(AuthManager auth) {
        // Logging out clears only the "on" flag. The message and bypass stay until the next
        // successful check.
        if (!auth.isAuthorized()) {
            on = false;
            return;
        }
        long now = System.currentTimeMillis();
        // The checking flag stops a new request while one is in flight. lastCheck is set before
        // the request, so a failed check also waits the full CHECK_MS.
        if (checking || now - lastCheck < CHECK_MS) return;
        lastCheck = now;
        checking = true;
        NET.execute(() -> {
            try {
                JsonObject res = auth.api().get("/api/mod/maintenance");
                // A missing or JSON-null message becomes "".
                message = res.has("message") && !res.get("message").isJsonNull()
                        ? res.get("message").getAsString() : "";
                bypass = res.has("bypass") && res.get("bypass").getAsBoolean();
                on = res.has("on") && res.get("on").getAsBoolean();
            } catch (Exception e) {
                // Сетевой сбой не должен ни блокировать игру, ни гасить уже известное состояние —
                // состояние перерешит следующий успешный опрос.
            } finally {
                checking = false;
            }
        });
    }

    /** Перепроверить сразу, не дожидаясь 30-секундного цикла. */
    public static void checkSoon() {
        // The next tick() starts a check, unless one is already running.
        lastCheck = 0;
    }
}
