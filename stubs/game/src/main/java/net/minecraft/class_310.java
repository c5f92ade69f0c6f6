// Стенд: net.minecraft.class_310 (клиент Minecraft) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import stubs.client.Game;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690;
    public final class_327 field_1772 = new class_327();
    /** Стенд: запись сервера, на котором игрок, и признак одиночного мира — их выставляет консоль. */
    public class_642 server;
    public boolean singleplayer;
    private final class_320 session;
    private final Sounds sounds = new Sounds();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(Path gameDir, String username) {
        field_1690 = new class_315(gameDir);
        session = new class_320(username);
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Закрывает старый экран и открывает новый (null — без экрана). */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.removed();
        field_1755 = screen;
        if (screen != null) screen.init(this);
    }

    /** Задача выполнится в начале следующего тика. */
    public void execute(Runnable task) { tasks.add(task); }

    public class_320 method_1548() { return session; }

    public class_642 method_1558() { return server; }

    public boolean method_1496() { return singleplayer; }

    public Sounds method_1483() { return sounds; }

    /** Рисовать ли контур сущности: своё значение игры — флаг свечения. */
    public boolean method_27022(class_1297 entity) { return entity.glowing; }

    /** Стенд: один тик — задачи из очереди, END_CLIENT_TICK, тик экрана. */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (field_1755 != null) field_1755.method_25393();
    }

    /** Звуки: вместо звука — строка в консоли. */
    public static final class Sounds {
        public void method_4873(class_1109 sound) { Game.print("[sound] " + sound.id()); }
    }
}
