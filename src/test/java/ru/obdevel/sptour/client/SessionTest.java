package ru.obdevel.sptour.client;

import static org.junit.jupiter.api.Assertions.*;
import static ru.obdevel.sptour.client.Play.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_3675;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.obdevel.sptour.client.api.Maintenance;
import stubs.client.Game;

/** Игрок на сервере СПм с сайтом-стендом (dev): клавиши, анонимное присутствие, техработы, смена проекта. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SessionTest {
    static final Path OPTIONS = GAME.resolve("options.txt");

    @BeforeAll
    static void start() throws Exception {
        // привязка «снимок тура» ещё на старой клавише K
        Files.writeString(OPTIONS, "key_key.sptour.tour_shot:75\n");
        launch(true);
    }

    @AfterAll // options.txt читают и следующие JVM
    static void cleanUp() throws Exception {
        Files.deleteIfExists(OPTIONS);
    }

    @Test // 15: K → Y один раз; вернул K сам — остаётся
    void a_keys() {
        run("tick");
        assertEquals(89, SptourKeys.TOUR_SHOT.bound.method_1444());
        assertEquals(1, SptourClient.config().keysVersion);
        SptourKeys.TOUR_SHOT.method_1422(class_3675.class_307.field_1668.method_1447(75));
        run("tick");
        assertEquals(75, SptourKeys.TOUR_SHOT.bound.method_1444());
    }

    @Test // 13: спрашивает один раз после ~100 тиков; шлёт только после согласия, не чаще раза в 5 с
    void b_presence() throws Exception {
        assertTrue(run("join spm.spworlds.ru", "tick 100", "screen").endsWith("Экран закрыт"));
        assertTrue(run("tick", "screen").contains("SPTour: показывать вас на карте?"));
        // закрыт без ответа: больше не спрашивает и ничего не шлёт
        assertTrue(run("wait 300", "esc", "tick 101", "screen").endsWith("Экран закрыт"));
        SptourClient.config().anonymousLocation = false; // отказ
        run("wait 300");
        assertTrue(site.presence.isEmpty());
        AnonymousPresence.toggle(); // разрешил в меню
        until(() -> !site.presence.isEmpty());
        run("wait 1000");
        assertEquals(1, site.log.stream().filter(l -> l.startsWith("[presence]")).count());
    }

    @Test // 9: у админа обход техработ; у гида — сообщения в чат и подсказка на клавишу
    void c_maintenance() throws Exception {
        site.command("maintenance on Обновляем сайт");
        site.command("login Админ admin");
        signIn();
        until(Maintenance::on);
        assertFalse(Maintenance.blocked());
        SptourClient.auth().logout();
        site.command("login Гид");
        signIn();
        Maintenance.checkSoon();
        until(Maintenance::blocked);
        assertTrue(run("key H", "tick").contains("[actionbar] SPTour: идут технические работы — мод временно выключен"));
        site.command("maintenance off");
        Maintenance.checkSoon();
        until(() -> !Maintenance.blocked());
        run("tick");
        // сообщения о начале и конце — в тиках, которые шли и внутри until
        String log = Game.LOG.toString();
        assertTrue(log.contains("[chat] [SPTour] ⚒ Начались технические работы — мод временно выключен: метки, навигация, "
                + "подсветка, запись и карта не работают. Обновляем сайт. Когда работы закончатся, всё включится само."));
        assertTrue(log.contains("[chat] [SPTour] Технические работы закончились — мод снова работает."));
    }

    @Test // 3: сервер другого проекта — его сайт, серверы и свой вход; назад — сохранённый вход проверен сам
    void d_project() throws Exception {
        assertTrue(run("join sp.spworlds.ru", "tick").contains("[chat] [SPTour] Сервер проекта СП — мод работает с сайтом "
                + "localhost:3000. Войдите через меню J (вход у каждого проекта свой)."));
        assertEquals(Project.SP.servers, SptourClient.config().servers);
        assertFalse(SptourClient.auth().isAuthorized());
        assertTrue(run("join spm.spworlds.ru", "tick").contains("Сервер проекта СПм — мод работает с сайтом localhost:3000. Проверяю вход…"));
        until(() -> SptourClient.auth().isAuthorized());
    }
}
