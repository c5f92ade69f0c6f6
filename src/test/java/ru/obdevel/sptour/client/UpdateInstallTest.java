/*
 * Serves, from a test site, a copy of the mod rewritten as version 1.0.1, then plays the update as
 * a player would. The client reaches AVAILABLE, announces it in chat on joining a server, and
 * shows an update button on the title screen. After the click it reaches INSTALLED, with the 1.0.1
 * jar replacing the 1.0.0 one in mods. restore() then puts the original jar back.
 */
package ru.obdevel.sptour.client;

import static org.junit.jupiter.api.Assertions.*;
import static ru.obdevel.sptour.client.Play.*;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.obdevel.sptour.client.security.ClientUpdater;

/** 14: обновление мода вне среды разработки с сайта-стенда (https на 443), как у игрока. */
class UpdateInstallTest {
    static final Path MODS = GAME.resolve("mods"), MOD = Path.of(System.getProperty("sptour.modJar"));
    @TempDir
    static Path tmp;

    @BeforeAll
    static void start() throws Exception {
        // сайт раздаёт копию мода новее: версия 1.0.1, сборка позже
        Path jar = tmp.resolve("sptour.jar");
        Files.copy(MOD, jar);
        // The jar is opened as a zip file system, and the rewritten build file is stored when it
        // closes. The new build time is meant to be later than the mod's own.
        try (FileSystem fs = FileSystems.newFileSystem(jar)) {
            Files.writeString(fs.getPath("sptour-build.json"), "{\"version\": \"1.0.1\", \"buildTime\": 20991231235959}");
        }
        launch(false, "--https-port", "443", "--mod-jar", jar.toString());
    }

    @AfterAll // следующие JVM грузят мод из run/mods
    static void restore() throws Exception {
        Files.copy(MOD, MODS.resolve("sptour-1.0.0.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(MODS.resolve("sptour-1.0.1.jar"));
    }

    @Test
    void update() throws Exception {
        // Waits for the background check before joining, since the chat notice is asserted right
        // after the first tick.
        until(() -> ClientUpdater.state() == ClientUpdater.State.AVAILABLE);
        assertTrue(run("join spm.spworlds.ru", "tick").contains("[chat] [SPTour] Доступна версия 1.0.1 — обновить: меню J"));
        String title = run("title", "screen");
        assertTrue(title.contains("SPTour: обновите мод") && title.contains("[кнопка] Обновить SPTour"), title);
        run("click Обновить SPTour");
        until(() -> ClientUpdater.state() == ClientUpdater.State.INSTALLED);
        assertTrue(Files.exists(MODS.resolve("sptour-1.0.1.jar")));
        assertFalse(Files.exists(MODS.resolve("sptour-1.0.0.jar")));
    }
}
