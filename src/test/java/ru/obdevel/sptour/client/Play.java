package ru.obdevel.sptour.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.client.Game;
import stubs.client.Main;
import stubs.site.Site;

/**
 * Тестовая обвязка: клиент-стенд с модом из run/mods (агент с миксинами подключён surefire),
 * сайт-стенд на порту 3000 — в этой же JVM; своя JVM на каждый класс тестов.
 */
public final class Play {
    public static final Path ROOT = Path.of(System.getProperty("sptour.root"));
    public static final Path GAME = Path.of(System.getProperty("sptour.gameDir"));
    public static Site site;

    private Play() {}

    /** Чистый конфиг, затем сайт-стенд (если нужен) и клиент, как их запускает Main. */
    public static void launch(boolean dev, String... siteArgs) throws Exception {
        System.setProperty("fabric.development", String.valueOf(dev));
        clean(GAME.resolve("config"));
        if (siteArgs != null) startSite(siteArgs);
        Main.launch("Guide");
    }

    public static Site startSite(String... args) throws Exception {
        List<String> a = new ArrayList<>(List.of("--key", ROOT + "/stubs/site/signing-key.pk8",
                "--module", ROOT + "/stubs/module/target/sptour-module.jar"));
        a.addAll(List.of(args));
        return site = Site.start(a.toArray(String[]::new));
    }

    public static void clean(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Команды консоли клиента по очереди; возвращает всё, что они напечатали. */
    public static String run(String... commands) {
        int from = Game.LOG.size();
        for (String c : commands) Game.command(c);
        synchronized (Game.LOG) {
            return String.join("\n", Game.LOG.subList(from, Game.LOG.size()));
        }
    }

    /** Тикает игру (20 раз в секунду), пока условие не выполнится; 15 с — провал. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("не дождались");
            Game.tick();
        }
    }

    /** Вход через меню: код, «браузер» подтверждает его на сайте, мод опрашивает сайт. */
    public static void signIn() throws InterruptedException {
        run("key J", "tick", "click Войти через Discord");
        until(() -> SptourClient.auth().isAuthorized());
        run("esc");
    }
}
