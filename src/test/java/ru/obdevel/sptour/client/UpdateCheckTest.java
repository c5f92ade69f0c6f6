/*
 * Runs the mod's update check against a fake site, with a client launched outside the development
 * environment. Each check() serves a freshly signed description of version 1.0.1, waits out
 * earlier update threads, starts a check and returns the message once the SPTour-Update thread
 * ends. refusals() goes through bad signatures, another Minecraft version, the same and a newer
 * build, and an install whose jar does not match the signed hash.
 */
package ru.obdevel.sptour.client;

import static org.junit.jupiter.api.Assertions.*;
import static ru.obdevel.sptour.client.Play.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.obdevel.sptour.client.security.ClientUpdater;

/** Проверка обновления вне среды разработки: сайт https://guide-one.example — тестовый на 443. */
class UpdateCheckTest {
    static KeyPair dev;
    static FakeSite fake;

    @BeforeAll
    static void start() throws Exception {
        dev = SiteRulesTest.devKey();
        fake = new FakeSite(true);
        launch(false, (String[]) null);
    }

    /** Ждёт конца фоновой проверки или установки и отдаёт сообщение. */
    static String done() throws Exception {
        // Joins every thread named SPTour-Update alive at this moment, so a running check or
        // install ends before the message is read. With none running, it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("SPTour-Update")) t.join();
        return ClientUpdater.message();
    }

    /** Проверка описания 1.0.1 с полями extra и подписью key (null — ключ сайта). */
    static String check(String extra, long build, KeyPair key) throws Exception {
        // The signed text carries the same version, build, hash and signedAt 1 as the JSON below.
        // The hash is of a single zero byte.
        String sha = FakeSite.sha256(new byte[1]), text = "sptour-client-v1\n1.0.1\n" + build + "\n" + sha + "\n1";
        fake.answer("/download/sptour.json", 200, "{" + extra + "\"version\":\"1.0.1\",\"buildTime\":" + build + ",\"sha256\":\""
                + sha + "\",\"signedAt\":1,\"signature\":\"" + FakeSite.sign(key, text) + "\"}");
        // Waits out any earlier update thread first, so its message cannot overwrite this check's
        // result.
        done();
        ClientUpdater.checkAsync();
        return done();
    }

    @Test // отказы и «последняя версия»; ключ sptour.devKey вне dev не в счёт; скачанный jar не по подписи
    void refusals() throws Exception {
        long own = JsonParser.parseString(new String(SptourClient.class.getResourceAsStream("/sptour-build.json").readAllBytes()))
                .getAsJsonObject().get("buildTime").getAsLong();
        String refused = "Подпись обновления не прошла проверку — обновление отклонено";
        assertEquals(refused, check("\"format\":1,", own + 1, dev));
        assertEquals(refused, check("", own + 1, null));
        assertEquals("Новая версия мода — для Minecraft 1.20.1", check("\"format\":1,\"minecraft\":\"1.20.1\",", own + 1, null));
        assertEquals("Установлена последняя версия (1.0.0)", check("\"format\":1,", own, null));
        assertEquals("Доступна версия 1.0.1", check("\"format\":1,", own + 1, null));
        // The served jar is two zero bytes, while the signed hash is of one. Installing the last
        // checked 1.0.1 must therefore be refused, and the old jar must stay in mods.
        fake.answers.put("/download/sptour.jar", new FakeSite.Answer(200, new byte[2]));
        ClientUpdater.installAsync();
        assertEquals("Скачанный файл не совпадает с подписью — обновление отклонено", done());
        assertTrue(Files.exists(GAME.resolve("mods/sptour-1.0.0.jar")));
    }
}
