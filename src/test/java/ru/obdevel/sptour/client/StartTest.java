package ru.obdevel.sptour.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Запуск, как у игрока: отдельный процесс клиента-стенда, мод в mods своего каталога игры. */
class StartTest {
    /** Клиент с копией jar мода и свойствами props; на вход — quit; весь вывод. */
    static String play(Path dir, String... props) throws Exception {
        Files.copy(Path.of(System.getProperty("sptour.modJar")), Files.createDirectories(dir.resolve("mods")).resolve("sptour.jar"));
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfabric.development=true", "-Dsptour.gameDir=" + dir));
        cmd.addAll(List.of(props));
        cmd.addAll(List.of("-jar", Play.ROOT + "/stubs/game/target/sptour-client.jar"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().write("quit\n".getBytes());
        p.getOutputStream().close();
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test // 1: мод загружен, конфиг записан
    void modLoads(@TempDir Path dir) throws Exception {
        assertTrue(play(dir).contains("SPTour 1.0.0 загружен, сайт: http://localhost:3000"));
        assertTrue(Files.isRegularFile(dir.resolve("config/sptour/config.json")));
    }

    @Test // 18: генерация данных — один пустой набор
    void dataGeneration(@TempDir Path dir) throws Exception {
        assertTrue(play(dir, "-Dfabric-api.datagen=true").contains("Создано наборов данных: 1 (sptour)"));
    }
}
