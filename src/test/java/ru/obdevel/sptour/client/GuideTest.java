/*
 * Runs end-to-end ordered tests on one client with the stub site. Each method relies on the state
 * the ones before it left behind: signed in after the first, signed out after the sixth, and the
 * site stopped during the seventh. The client is driven with text console commands through run,
 * whose returned output is matched line by line, and through until, which ticks the game until a
 * condition holds. The checks cover sign-in and module loading, special-zone messages, refusals of
 * hotkeys, the highlight module API, sign-out with token revocation, cancelling a sign-in, and the
 * UI helpers.
 */
package ru.obdevel.sptour.client;

import static org.junit.jupiter.api.Assertions.*;
import static ru.obdevel.sptour.client.Play.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.wispforest.owo.ui.container.UIContainers;
import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.UIComponent;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.obdevel.sptour.client.api.Maintenance;
import ru.obdevel.sptour.client.api.ModuleContext;
import ru.obdevel.sptour.client.api.SpecialZone;
import ru.obdevel.sptour.client.api.TourHighlight;
import ru.obdevel.sptour.client.gui.SptourUi;
import ru.obdevel.sptour.client.net.ApiClient;
import stubs.client.Game;

/** Гид в dev-окружении с сайтом-стендом: один клиент на сервере СПм, методы идут по порядку. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuideTest {
    /**
     * The exact action-bar line that several tests expect when a key is pressed outside the zone.
     */
    static final String ZONE_HINT = "[actionbar] SPTour не работает вне спец-зоны (±640 блоков от спавна)";

    /**
     * launch(true) with no site arguments passes an empty array, not null, so the stub site starts
     * too.
     */
    @BeforeAll
    static void start() throws Exception {
        launch(true);
        SptourClient.config().anonymousLocation = false; // без диалога анонимного присутствия
        run("join spm.spworlds.ru");
    }

    /** Запись входа СПм из auth.json или null. */
    static JsonObject token() throws Exception {
        // Gson returns null when the "spm" key is missing, so after sign-out this gives null and
        // not an exception.
        return JsonParser.parseString(Files.readString(GAME.resolve("config/sptour/auth.json")))
                .getAsJsonObject().getAsJsonObject("tokens").getAsJsonObject("spm");
    }

    static void maintenance(boolean on) throws Exception {
        site.command(on ? "maintenance on" : "maintenance off");
        // A check is requested on every iteration, and ticking continues until blocked matches the
        // wanted state.
        until(() -> {
            Maintenance.checkSoon();
            return Maintenance.blocked() == on;
        });
    }

    /** Состояние входа по имени: типы мода в сигнатурах (и в лямбдах) ломают поиск тестов в JVM Maven. */
    static boolean in(String state) {
        // The state is compared by its name as text, per the comment above.
        return SptourClient.auth().state().name().equals(state);
    }

    static List<String> bars(String out) {
        // Keeps only action-bar lines; chat and screen lines are dropped.
        return out.lines().filter(l -> l.startsWith("[actionbar]")).toList();
    }

    static String logout() {
        // Opens the menu with J, then More, then Sign out; the two ticks after the click let
        // sign-out finish before the screen is printed.
        return run("key J", "tick", "click Ещё", "tick", "click Выйти", "tick", "tick", "screen");
    }

    @Test
    @Order(1)
    void signInThroughMenuLoadsModules() throws Exception {
        String out = run("key J", "tick", "screen");
        assertTrue(out.contains("[кнопка] Войти через Discord") && out.contains("Проект: СПм · localhost:3000"), out);
        // The key must be eight groups of four uppercase hex digits joined by colons, optionally
        // followed by more lines; (?s) lets .* cross line breaks.
        assertTrue(out.matches("(?s).*Ключ: [0-9A-F]{4}(:[0-9A-F]{4}){7}(\n.*)?"), out);
        synchronized (site) { // сайт занят — вход застывает на запросе кода
            out = run("click Войти через Discord", "tick", "tick", "screen");
        }
        assertTrue(out.contains("Проверяю вход…"), out);
        until(() -> in("WAITING_BROWSER"));
        String code = SptourClient.auth().linkCode();
        // Holding the site again keeps the link from completing, so the screen still shows the
        // code and Cancel.
        synchronized (site) {
            out = run("tick", "tick", "screen");
        }
        assertTrue(out.contains(code) && out.contains("[кнопка] Отмена"), out);
        until(() -> Game.LOG.contains("[browser] http://localhost:3000/link?code=" + code)); // браузер открыт после смены состояния
        // Modules load only after sign-in succeeds, so this wait also covers the sign-in itself.
        until(() -> SptourClient.modules().isLoaded());
        out = run("tick", "screen");
        assertTrue(Game.LOG.contains("[chat] [SPTour] Вы вошли как Гид"));
        // The saved token records the site it was issued for.
        assertEquals("http://localhost:3000", token().get("site").getAsString());
        assertTrue(out.contains("[плитка] Подсветка · отмечено: 0") && out.contains("[кнопка] Снять подсветку")
                && out.contains("[плитка] Метки") && out.contains("Модули загружены"), out);
        out = run("click Ещё", "tick", "screen");
        assertTrue(out.contains("[плитка] Выйти · из аккаунта") && !out.contains("Подсветка"), out);
        assertTrue(run("click Назад", "tick", "screen").contains("[плитка] Подсветка"));
        // модуль пришёл только с сайта: его классы — из памяти, системному загрузчику не видны
        var action = SptourClient.modules().menuTiles().get(0).action();
        assertEquals("InMemoryClassLoader", action.getClass().getClassLoader().getClass().getSimpleName());
        assertThrows(ClassNotFoundException.class,
                () -> Class.forName("stubs.module.TourModule", false, ClassLoader.getSystemClassLoader()));
        run("esc");
    }

    @Test
    @Order(2)
    void zoneMessagesOnlyForGuideOnAllowedServer() {
        // The bounds are inclusive on both axes: exactly ±640 is inside, and 640.5 is outside.
        assertTrue(SpecialZone.contains(640, -640) && SpecialZone.contains(-640, 640));
        assertFalse(SpecialZone.contains(640.5, 0) || SpecialZone.contains(0, -640.5));
        // Moving to x=700 leaves the zone and prints ZONE_LEFT. Moving to (640, -640) is back
        // inside, because the bounds are inclusive, and prints ZONE_BACK.
        String out = run("pos 700 64 0", "tick", "tick", "pos 640 64 -640", "tick");
        // § colour codes are stripped because the chat log holds plain text.
        assertEquals(List.of("[chat] " + SptourClient.ZONE_LEFT.replaceAll("§.", ""),
                "[chat] " + SptourClient.ZONE_BACK.replaceAll("§.", "")), out.lines().filter(l -> l.startsWith("[chat]")).toList());
        // On a server that is not allowed, leaving the zone produces no zone message.
        out = run("join example.org", "pos 700 64 0", "tick", "join spm.spworlds.ru", "tick");
        assertFalse(out.contains("спец-зон"), out);
    }

    @Test
    @Order(3)
    void pointsHotkeySavesAndRefusesInOrder() throws Exception {
        // H toggles point visibility, and the new value is saved to config.json at once.
        assertEquals(List.of("[actionbar] Точки: скрыты"), bars(run("key H", "tick")));
        assertTrue(Files.readString(GAME.resolve("config/sptour/config.json")).contains("\"pointsVisible\": false"));
        // From here the player is off the allowed server and outside the zone, so each press meets
        // several refusals. With maintenance on, the maintenance message is shown. After it ends,
        // the press at x=700 shows the zone hint. At x=0, the press shows the server message. The
        // expected order therefore fixes the priority as maintenance, then zone, then server.
        run("join example.org", "pos 700 64 0");
        maintenance(true);
        String out = run("key H", "tick");
        maintenance(false);
        out += "\n" + run("key H", "tick", "pos 0 64 0", "key H", "tick", "join spm.spworlds.ru");
        assertEquals(List.of("[actionbar] SPTour: идут технические работы — мод временно выключен", ZONE_HINT,
                "[actionbar] SPTour: метки работают только на spm.spworlds.ru, spm.spworlds.org"), bars(out));
    }

    @Test
    @Order(4)
    void moduleKeyHintOnlyOnPressWhileBlocked() {
        // Inside the zone on an allowed server, N produces no hint.
        assertTrue(bars(run("key N", "tick")).isEmpty());
        assertTrue(SptourKeys.NAVIGATOR.method_1436()); // модули есть, блока нет — нажатие ждёт модуль
        // Only the press made outside the zone produces the hint; the ticks before and after it
        // stay silent.
        String out = run("pos 700 64 0", "tick", "tick", "key N", "tick", "pos 0 64 0", "tick");
        assertEquals(List.of(ZONE_HINT), bars(out));
        // After the refused press, method_1436 returns false, unlike the true returned above.
        assertFalse(SptourKeys.NAVIGATOR.method_1436());
    }

    @Test
    @Order(5)
    void highlightAndModuleApi() throws Exception {
        // The owner of the first menu tile is the module's context.
        var ctx = (ModuleContext) SptourClient.modules().menuTiles().get(0).owner();
        assertTrue(ctx.isActive() && ctx.isOnAllowedServer());
        // Requests go through the context's ApiClient with the signed-in token.
        assertEquals("Гид", ctx.api().get("/api/mod/me").getAsJsonObject("user").get("displayName").getAsString());
        String me = "Guide " + class_310.method_1551().method_1548().method_44717();
        // The two entity lines expected with and without the highlight outline.
        String lit = me + " outline=true colour=0x3A7BFF", plain = me + " outline=false colour=0xFFFFFF";
        String out = run("key J", "tick", "click Подсветка", "tick", "screen", "entities");
        assertTrue(out.contains("[плитка] Подсветка · отмечено: 1") && out.contains(lit), out);
        // Leaving the zone turns the outline off and makes the context inactive.
        assertTrue(run("pos 700 64 0", "entities").contains(plain));
        assertFalse(ctx.isActive());
        run("pos 0 64 0");
        // Maintenance and setEnabled(false) each turn the outline off on their own, even inside
        // the zone.
        maintenance(true);
        assertTrue(run("entities").contains(plain));
        maintenance(false);
        TourHighlight.setEnabled(false);
        assertTrue(run("entities").contains(plain));
        TourHighlight.setEnabled(true);
        // After Clear highlight, the last entity line printed must be the plain one.
        out = run("entities", "click Снять подсветку", "entities", "esc");
        assertTrue(out.contains(lit) && out.endsWith(plain), out);
    }

    @Test
    @Order(6)
    void signOutRevokesTokenAndUnloadsModules() throws Exception {
        // The old token is kept so the test can show that the site itself rejects it after
        // sign-out.
        String old = token().get("token").getAsString();
        String out = logout();
        assertTrue(out.contains("[chat] [SPTour] Вы вышли из аккаунта") && out.contains("[кнопка] Войти через Discord")
                && !out.contains("Подсветка"), out);
        assertFalse(SptourClient.modules().isLoaded());
        assertNull(token());
        // The revocation reaches the site asynchronously, so the test waits for it in the site
        // log.
        until(() -> site.log.contains("POST /api/mod/logout 200"));
        var e = assertThrows(ApiClient.ApiException.class,
                () -> new ApiClient(() -> "http://localhost:3000", () -> old, "t").get("/api/mod/me"));
        assertEquals(401, e.status);
        // без входа и модулей: нажатия клавиш модулей сброшены, точки — отказ, о зоне молчим
        out = run("esc", "pos 700 64 0", "key N", "key H", "tick", "pos 0 64 0");
        assertFalse(SptourKeys.NAVIGATOR.method_1436());
        assertEquals(List.of("[actionbar] SPTour: сначала войдите (клавиша J)"), bars(out));
        assertFalse(out.contains("спец-зон"), out);
    }

    @Test
    @Order(7)
    void cancelStaysOutAndSignOutWorksOffline() throws Exception {
        run("key J", "tick", "click Войти через Discord");
        until(() -> in("WAITING_BROWSER"));
        // «браузер» подтвердил код сразу; опрос через 1 с вошёл бы, если бы не «Отмена»
        String out = run("tick", "tick", "click Отмена", "wait 1500", "screen");
        assertTrue(in("LOGGED_OUT"));
        assertNull(token());
        assertTrue(out.contains("[кнопка] Войти через Discord"), out);
        run("esc");
        // Signs in again so that sign-out can be checked while the site is unreachable.
        signIn();
        until(() -> SptourClient.modules().isLoaded());
        // With the site stopped, sign-out must still clear the local token and unload the modules.
        site.stop();
        assertTrue(logout().contains("[кнопка] Войти через Discord"));
        assertFalse(SptourClient.auth().isAuthorized() || SptourClient.modules().isLoaded());
        assertNull(token());
    }

    @Test
    @Order(8)
    void uiPressAndButtonRow() throws Exception {
        List<String> hit = new ArrayList<>();
        // The first button is inactive, and the row is 324 pixels wide for three buttons.
        var row = SptourUi.buttons(324, SptourUi.button("Сохранить черновик", () -> hit.add("off")).active(false),
                SptourUi.button("Сохранить", () -> hit.add("on")), SptourUi.button("Отмена", () -> {}));
        // Reflection is used because the sizing field cannot be read from outside the class.
        Field w = UIComponent.class.getDeclaredField("horizontalSizing");
        w.setAccessible(true);
        for (var b : row.children()) assertEquals(Sizing.fixed(105), w.get(b)); // (324 - 2·4) / 3
        var screen = new class_437(class_2561.method_43470("Тест")) {};
        var adapter = OwoUIAdapter.create(screen, UIContainers::verticalFlow);
        // The adapter is added as a child of the screen, so press can find the components.
        screen.method_25396().add(adapter);
        adapter.rootComponent.child(row)
                .child(new SptourUi.Tiles().tile(new SptourUi.Tile(class_1802.field_8895, "Сайт гидов", null,
                        () -> hit.add("tile")), 100, 62))
                .child(SptourUi.rowTile(class_1802.field_8895, "Тур у фонтана", "", null, false, 300, () -> hit.add("row")));
        // press matches by substring. "Сохран" fits both save buttons, but only the active one
        // fires, so "off" never shows up in hit.
        assertTrue(SptourUi.press(screen, "Сохран") && SptourUi.press(screen, "гидов") && SptourUi.press(screen, "фонтан"));
        // When no component text matches, press returns false and nothing fires.
        assertFalse(SptourUi.press(screen, "Выйти"));
        assertEquals(List.of("on", "tile", "row"), hit);
    }
}
