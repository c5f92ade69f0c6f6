package ru.obdevel.sptour.client;

import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_746;

import ru.obdevel.sptour.client.api.SpecialZone;

/**
 * Анонимная публикация позиции на сайте для игроков без входа в аккаунт.
 * Пока выбор не сделан, один раз за сессию показывается диалог да/нет
 * (переключатель есть и в меню мода); если разрешено — раз в 5 секунд шлём
 * сайту /api/public/presence.
 */
@Environment(EnvType.CLIENT)
public final class AnonymousPresence {
    private static final long INTERVAL_MS = 5_000L;
    /** Сколько тиков на сервере (~5 с при 20 TPS) ждать, прежде чем спросить. */
    private static final int ASK_AFTER_TICKS = 100;

    /**
     * Posts run on one daemon thread, away from the tick, one at a time, and this thread never
     * keeps the JVM alive at exit.
     */
    private final ExecutorService sender = Executors
            .newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "SPTour-Presence");
                t.setDaemon(true);
                return t;
            });

    private long last;
    private int ticksOnServer;
    private boolean askedThisSession;
    /**
     * This is volatile because the sender thread clears it while the tick thread reads it;
     * together with the check below, at most one post is in flight.
     */
    private volatile boolean sending;

    void tick(class_310 mc) {
        class_746 player = mc.field_1724;
        // Только на «своём» сервере и в пределах 640 блоков от центра по X и Z.
        boolean onServer = player != null && mc.field_1687 != null && !mc.method_1496()
                && SptourClient.isOnAllowedServer()
                && SpecialZone.contains(player.method_23317(), player.method_23321());
        if (!onServer) {
            // Leaving the server or the 640-block square resets the counter, so the delay before
            // asking starts over.
            ticksOnServer = 0;
            return;
        }
        ticksOnServer++;

        // Есть вход в аккаунт и модули загружены — анонимная публикация не нужна.
        if (SptourClient.auth().isAuthorized() && SptourClient.modules().isLoaded()) return;

        SptourConfig cfg = SptourClient.config();
        // Null means no answer yet: both the dialog and sending wait for one.
        if (cfg.anonymousLocation == null) {
            // Спрашиваем один раз за сессию; до первого ответа не шлём
            if (!askedThisSession && mc.field_1755 == null && ticksOnServer > ASK_AFTER_TICKS) {
                // This is set before the dialog opens, so the dialog shows at most once for this
                // instance, even if it is closed without a choice.
                askedThisSession = true;
                ask(mc);
            }
            return;
        }
        // Игрок отказался — ничего не шлём.
        if (!Boolean.TRUE.equals(cfg.anonymousLocation)) return;

        long now = System.currentTimeMillis();
        // Example: with last=10_000, now=14_999 is skipped and now=15_000 sends. A running post
        // also skips without touching last.
        if (sending || now - last < INTERVAL_MS) return;
        last = now;

        // The body is built on the tick thread, so the sender reads no client state.
        JsonObject body = new JsonObject();
        body.addProperty("name", mc.method_1548().method_1676());
        body.addProperty("uuid", mc.method_1548().method_44717().toString());
        body.addProperty("dim", mc.field_1687.method_27983().method_29177().toString());
        body.addProperty("x", player.method_23317());
        body.addProperty("y", player.method_23318());
        body.addProperty("z", player.method_23321());
        body.addProperty("yaw", player.method_36454());

        sending = true;
        sender.execute(() -> {
            try {
                SptourClient.auth().api().post("/api/public/presence", body);
            } catch (Exception e) {
                // Failures are only logged at debug level, with no retry; the next attempt waits
                // for the interval.
                SptourClient.LOGGER.debug("Местоположение не отправлено: {}", e.toString());
            } finally {
                // Cleared even on failure, otherwise sending would stay true and nothing more
                // would go out.
                sending = false;
            }
        });
    }

    private static void ask(class_310 mc) {
        // Expects config servers to hold at least one entry, since the text reads its first
        // element.
        mc.method_1507(new class_410(yes -> {
            // The answer is saved, so later sessions skip the dialog while it stays non-null.
            SptourClient.config().anonymousLocation = yes;
            SptourClient.config().save();
            mc.method_1507(null);
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470(yes
                        ? "§b[SPTour]§r Ваше местоположение видно на карте сайта SPTour. Выключить — меню J."
                        : "§b[SPTour]§r Местоположение не отправляется. Включить — меню J."), false);
            }
        }, class_2561.method_43470("§bSPTour: показывать вас на карте?"),
                class_2561.method_43470("Мод SPTour может показывать гидам сервера, где вы находитесь: пока вы на "
                        + SptourClient.config().servers.get(0)
                        + ", мод раз в несколько секунд отправляет на сайт SPTour ваш ник, координаты и направление взгляда. Хранится только последняя позиция, пока вы на сервере. Мы проверяем код мода, но не несём полной ответственности за возможные ошибки. Решение можно поменять в меню мода (клавиша J)."),
                class_2561.method_43470("Разрешаю"),
                class_2561.method_43470("Не отправлять")));
    }

    /** Текст пункта в меню мода. */
    public static String menuLabel() {
        Boolean v = SptourClient.config().anonymousLocation;
        // An unanswered null shows as off.
        return "Показывать меня на карте сайта: " + (Boolean.TRUE.equals(v) ? "§aвкл" : "§7выкл");
    }

    /** Переключает флаг и сохраняет; отправка начинается/прекращается сама по тикам. */
    public static void toggle() {
        SptourConfig cfg = SptourClient.config();
        // Null or false becomes true, so toggling also counts as an answer and suppresses the
        // dialog.
        cfg.anonymousLocation = !Boolean.TRUE.equals(cfg.anonymousLocation);
        cfg.save();
    }
}
