package ru.obdevel.sptour.client;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.obdevel.sptour.client.api.Maintenance;
import ru.obdevel.sptour.client.api.SpecialZone;
import ru.obdevel.sptour.client.auth.AuthManager;
import ru.obdevel.sptour.client.gui.SptourScreen;
import ru.obdevel.sptour.client.gui.UpdateNotice;
import ru.obdevel.sptour.client.module.ModuleLoader;
import ru.obdevel.sptour.client.security.ClientUpdater;

/** Клиентская точка входа мода SPTour. */
@Environment(EnvType.CLIENT)
public class SptourClient implements ClientModInitializer {

    public static final String MOD_ID = "sptour";
    public static final Logger LOGGER = LoggerFactory.getLogger("SPTour");

    /** Системное свойство: разрешить мод в одиночных мирах — только в dev-окружении (для отладки). */
    public static final String DEV_ANY_WORLD_PROPERTY = "sptour.devAnyWorld";

    private static SptourConfig config;
    private static AuthManager auth;
    private static ModuleLoader modules;
    private static final AnonymousPresence anonymousPresence = new AnonymousPresence();

    /** Публичный id ресурса мода. */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    public static SptourConfig config() {
        return config;
    }

    public static AuthManager auth() {
        return auth;
    }

    public static ModuleLoader modules() {
        return modules;
    }

    @Override
    public void onInitializeClient() {
        String version = FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("dev");

        config = SptourConfig.load();
        // The lambdas read the static modules field when they run, not now, so auth can be built
        // before modules exists. ModuleLoader needs auth, so this order is required, and neither
        // callback may fire before the next line assigns modules.
        auth = new AuthManager(config, version, () -> modules.loadAsync(), () -> modules.deactivate());
        modules = new ModuleLoader(auth, config);

        SptourKeys.register();

        // каждый тик: меню, горячие клавиши, статус техработ и спец-зоны, анонимное присутствие, объявление обновления
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SptourKeys.migrate(client, config);
            tickProject(client);
            // The loop consumes every press queued this tick, so several quick presses each open
            // the menu.
            while (SptourKeys.MENU.method_1436()) {
                client.method_1507(new SptourScreen(client.field_1755));
            }
            Maintenance.tick(auth);
            boolean outside = SpecialZone.outside();
            boolean maint = Maintenance.blocked();
            // горячая клавиша точек: по очереди проверяем вход, техработы, зону и сервер
            while (SptourKeys.TOGGLE_POINTS.method_1436()) {
                if (!auth.isAuthorized()) actionBar("§7SPTour: сначала войдите (клавиша J)");
                else if (maint) actionBar(MAINT_HINT);
                else if (outside) actionBar(ZONE_HINT);
                else if (!isOnAllowedServer()) actionBar("§7SPTour: метки работают только на " + String.join(", ", config.servers));
                else togglePoints();
            }
            // Without loaded modules, module key presses are drained and discarded so they do not
            // pile up.
            if (!modules.isLoaded()) {
                SptourKeys.drainModuleKeys();
            } else if (outside || maint) {
                // подсказку показываем ТОЛЬКО на попытку нажать клавишу модуля
                if (SptourKeys.drainModuleKeys() && auth.isAuthorized())
                    actionBar(maint
                            ? MAINT_HINT
                            : ZONE_HINT);
            }
            // Zone messages are muted during maintenance so only one block reason is announced.
            tickZone(client, outside && !maint);
            tickMaintenance(client, maint);
            anonymousPresence.tick(client);
            // The flag keeps the update notice to once per game session. It waits until a player
            // exists to receive it.
            if (!updateAnnounced && client.field_1724 != null
                    && ClientUpdater.state() == ClientUpdater.State.AVAILABLE) {
                updateAnnounced = true;
                client.field_1724.method_7353(
                        class_2561.method_43470("§b[SPTour]§r Доступна версия " + ClientUpdater.availableVersion()
                                + " — обновить: меню §fJ"), false);
            }
        });

        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            auth.checkSaved();
            ClientUpdater.checkAsync();
        });

        UpdateNotice.register();

        LOGGER.info("SPTour {} загружен, сайт: {}", version, config.siteUrl);
    }

    private static boolean updateAnnounced;

    /** Подключён ли игрок к разрешённому серверу (адрес сравнивается как хост, без учёта порта и регистра). */
    public static boolean isOnAllowedServer() {
        class_310 mc = class_310.method_1551();
        // With no world loaded, the player is never on an allowed server.
        if (mc.field_1687 == null) return false;
        if (mc.method_1496()) {
            // одиночный мир не считаем сервером — кроме dev-отладки
            return FabricLoader.getInstance().isDevelopmentEnvironment() && Boolean.getBoolean(DEV_ANY_WORLD_PROPERTY);
        }
        class_642 server = mc.method_1558();
        // An entry with no address never matches.
        if (server == null || server.field_3761 == null) return false;
        String host = normalizeHost(server.field_3761);
        for (String allowed : config.servers) {
            // Both sides are normalized, so "HOST:25565" in the list matches "host" typed in the
            // server list.
            if (host.equals(normalizeHost(allowed))) return true;
        }
        return false;
    }

    /** Следит за сменой сервера: на сервере другого проекта переключает сайт на тот проект и сообщает в чат; в одиночном не трогает. */
    private static void tickProject(class_310 client) {
        // Singleplayer and the menus never change the project.
        if (client.field_1687 == null || client.method_1496()) return;
        class_642 server = client.method_1558();
        Project p = server != null ? Project.byServer(server.field_3761) : null;
        // Only the true result from switchProject produces a chat message, so staying on one
        // project's server stays silent.
        if (p == null || !auth.switchProject(p)) return;
        if (client.field_1724 != null)
            client.field_1724.method_7353(class_2561.method_43470("§b[SPTour] §fСервер проекта §e" + p.title
                    + "§f — мод работает с сайтом §7" + config.siteUrl.replaceFirst("^https?://", "")
                    + (auth.state() == AuthManager.State.CHECKING
                    ? "§f. Проверяю вход…"
                    : "§f. §eВойдите через меню J§f (вход у каждого проекта свой).")), false);
    }

    /** Приводит хост адреса сервера к нижнему регистру без порта и точки на конце. */
    static String normalizeHost(String address) {
        String h = address.trim().toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        // The port is cut only when there is exactly one colon not at the start. An address like
        // "::1" keeps all its colons.
        if (colon > 0 && h.indexOf(':') == colon) h = h.substring(0, colon);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }

    /**
     * This is the last announced zone state, so messages fire only on a change.
     */
    private static boolean wasOutside;

    /** Сообщение при выходе из зоны. */
    static final String ZONE_LEFT = "§b[SPTour] §c⚠ Вы вышли из спец-зоны §7"
            + "(дальше 640 блоков от центра спавна)§c. "
            + "§fМод выключен: §7метки, навигация, подсветка участников, картинки, запись тура и карта не работают. "
            + "§fВернитесь в зону — всё включится само.";
    /** Сообщение при возврате в зону. */
    static final String ZONE_BACK = "§b[SPTour] §aВы снова в спец-зоне — мод работает.";
    /** Подсказка на действие вне спец-зоны. */
    static final String ZONE_HINT = "§cSPTour не работает вне спец-зоны §7(±640 блоков от спавна)";
    /** Подсказка на действие во время техработ. */
    static final String MAINT_HINT = "§6SPTour: идут технические работы — мод временно выключен";

    /**
     * Причина блокировки мода: технические работы имеют приоритет над зоной;
     * {@code null} — блокировки нет.
     */
    public static String blockReason() {
        // Maintenance is checked first, so its reason wins when both apply.
        if (Maintenance.blocked()) return "тех. работы";
        if (SpecialZone.outside()) return "вне зоны";
        return null;
    }

    /**
     * Сообщает в чат о выходе из спец-зоны и о возвращении в неё.
     * {@code outside} приходит уже с учётом техработ: во время них о зоне не сообщается.
     */
    private static void tickZone(class_310 client, boolean outside) {
        // With no player the state resets. After rejoining outside the zone, the left-zone message
        // is shown once again.
        if (client.field_1724 == null) {
            wasOutside = false;
            return;
        }
        // про спец-зону рассказываем только тем, кто реально работает с модом: с входом, на сервере тура;
        // в чужом мире пересечение границы молчит
        boolean guide = auth.isAuthorized() && isOnAllowedServer();
        // When the player is not a signed-in guide, out is forced to false. The state then flips
        // back silently, because guide is false and nothing is sent.
        boolean out = guide && outside;
        if (out == wasOutside) return;
        wasOutside = out;
        if (guide) client.field_1724.method_7353(class_2561.method_43470(out ? ZONE_LEFT : ZONE_BACK), false);
    }

    /** Начало/конец техработ — по сообщению в чат. */
    private static void tickMaintenance(class_310 client, boolean maint) {
        // This is edge-triggered: wasMaintenance starts false, so nothing is announced until
        // maintenance actually begins.
        if (maint == wasMaintenance) return;
        wasMaintenance = maint;
        // техработы кончились — догружаем модули, если ещё не загружены
        if (!maint && auth.isAuthorized() && !modules.isLoaded()) modules.loadAsync();
        if (client.field_1724 != null && auth.isAuthorized()) {
            String msg = Maintenance.message();
            client.field_1724.method_7353(class_2561.method_43470(maint
                    ? "§b[SPTour] §6⚒ Начались технические работы — мод временно выключен: §7метки, навигация, "
                      + "подсветка, запись и карта не работают."
                      + (msg.isBlank() ? "" : " §f" + msg + (msg.matches(".*[.!?…]$") ? "" : "."))
                      + " §7Когда работы закончатся, всё включится само."
                    : "§b[SPTour] §aТехнические работы закончились — мод снова работает."), false);
        }
    }

    private static boolean wasMaintenance;

    /**
     * Переключает отображение точек (действие горячей клавиши) и сохраняет в конфиг;
     * во время техработ и вне спец-зоны только показывает подсказку.
     */
    public static void togglePoints() {
        // The checks are repeated here because this public method can be called from outside the
        // key handler.
        if (Maintenance.blocked()) {
            actionBar(MAINT_HINT);
            return;
        }
        if (SpecialZone.outside()) {
            actionBar(ZONE_HINT);
            return;
        }
        // Every toggle is written to disk at once.
        config.pointsVisible = !config.pointsVisible;
        config.save();
        actionBar(config.pointsVisible ? "§bТочки: §aпоказаны" : "§bТочки: §7скрыты");
    }

    private static void actionBar(String text) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), true);
    }
}
