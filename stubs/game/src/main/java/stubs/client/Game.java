// Стенд: игровая сторона клиента Minecraft (тики, экраны, консоль) — простая замена для запуска мода, не сама игра.
package stubs.client;

import io.wispforest.owo.ui.component.ButtonComponent;
import io.wispforest.owo.ui.component.LabelComponent;
import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.ParentUIComponent;
import io.wispforest.owo.ui.core.UIComponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_11908;
import net.minecraft.class_1297;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;

/** Клиент без графики: 20 тиков в секунду, экраны и ввод — через консольные команды. */
public final class Game {
    /** Всё, что напечатано через {@link #print}, по порядку. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static final long TICK_NS = 50_000_000L;
    private static final String HELP = "Команды: join <адрес>, single, leave, pos <x> <y> <z>, key <клавиша>, tick [n], "
            + "wait <мс>, screen, click <текст>, esc, title, multiplayer, entities, spawn <ник> <uuid>, quit";
    private static class_310 mc;

    private Game() {}

    /** Печатает то, что увидел бы игрок (без кодов «§x»), и добавляет строку в LOG. */
    public static void print(String line) {
        String s = line.replaceAll("§.", "");
        System.out.println(s);
        LOG.add(s);
    }

    /** Создаёт клиент (он же синглтон class_310) без мира. */
    public static class_310 create(Path gameDir, String username) {
        return mc = new class_310(gameDir, username);
    }

    /** Клиент запущен: CLIENT_STARTED, затем главный экран. */
    public static void started() {
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        mc.method_1507(new class_442());
    }

    public static void tick() { mc.tick(); }

    /** Игровой цикл на вызывающем потоке; строки ввода выполняются между тиками. Выход — quit или конец ввода. */
    public static void loop(InputStream in) {
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (var r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(Optional.of(l));
            } catch (IOException ignored) {
                // ввод закрыт — как конец ввода
            }
            lines.add(Optional.empty());
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        try {
            while (true) {
                Optional<String> l = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (l != null) {
                    if (l.isEmpty() || l.get().trim().equals("quit")) return;
                    command(l.get());
                    continue;
                }
                tick();
                // If ticks fall behind, next is reset to now and the missed ticks are dropped,
                // unlike Minecraft, which runs several ticks in a row to catch up.
                next = Math.max(next + TICK_NS, System.nanoTime());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Одна консольная команда на вызывающем (игровом) потоке. */
    public static void command(String line) {
        String[] a = line.trim().split("\\s+");
        String arg = line.trim().substring(a[0].length()).trim();
        try {
            switch (a[0]) {
                case "", "quit" -> { }
                case "join", "single" -> {
                    boolean single = a[0].equals("single");
                    if (!single && arg.isEmpty()) throw new IllegalArgumentException("укажите адрес: join <адрес>");
                    class_638 world = new class_638();
                    class_746 player = new class_746(world, mc.method_1548());
                    // The player always appears at 0, 64, 0, unlike a real join, where the spawn
                    // comes from the world or the server.
                    player.y = 64;
                    world.players.add(player);
                    mc.server = single ? null : new class_642(arg);
                    mc.singleplayer = single;
                    mc.field_1687 = world;
                    mc.field_1724 = player;
                    mc.method_1507(null);
                    print(single ? "Одиночный мир загружен" : "Подключено к серверу " + arg);
                }
                case "leave" -> {
                    mc.field_1724 = null;
                    mc.field_1687 = null;
                    mc.server = null;
                    mc.singleplayer = false;
                    mc.method_1507(new class_442());
                    print("Вы вышли в главное меню");
                }
                case "pos" -> {
                    class_746 p = player();
                    p.x = Double.parseDouble(a[1]);
                    p.y = Double.parseDouble(a[2]);
                    p.z = Double.parseDouble(a[3]);
                    print("Позиция: " + p.x + " " + p.y + " " + p.z);
                }
                case "key" -> class_304.press(arg.length() == 1 ? Character.toUpperCase(arg.charAt(0)) : Integer.parseInt(arg));
                case "tick" -> {
                    for (int n = arg.isEmpty() ? 1 : Integer.parseInt(arg); n > 0; n--) tick();
                }
                case "wait" -> {
                    for (long n = (Long.parseLong(arg) + 49) / 50; n > 0; n--) {
                        Thread.sleep(50);
                        tick();
                    }
                }
                case "screen" -> screen();
                case "click" -> click(arg);
                case "esc" -> {
                    if (mc.field_1755 != null) mc.field_1755.method_25419();
                }
                case "title" -> mc.method_1507(new class_442());
                case "multiplayer" -> mc.method_1507(new class_500(mc.field_1755));
                case "entities" -> {
                    player();
                    for (class_1297 e : mc.field_1687.players) {
                        print(String.format("%s %s outline=%s colour=0x%06X", e.name, e.method_5667(),
                                mc.method_27022(e), e.method_22861()));
                    }
                }
                case "spawn" -> {
                    player();
                    mc.field_1687.players.add(new class_1297(mc.field_1687, a[1], UUID.fromString(a[2])));
                    print("Игрок " + a[1] + " появился рядом");
                }
                default -> print("Неизвестная команда. " + HELP);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Не хватает аргументов. " + HELP);
        } catch (IllegalArgumentException | IllegalStateException e) {
            print("Ошибка: " + e.getMessage());
        } catch (RuntimeException e) {
            print("Ошибка: " + e);
            e.printStackTrace();
        }
    }

    private static class_746 player() {
        if (mc.field_1724 == null) throw new IllegalStateException("нет мира — сначала join <адрес> или single");
        return mc.field_1724;
    }

    /** Один кадр открытого экрана: его собственная отрисовка и обработчики afterRender. */
    private static class_332 render(class_437 s) {
        class_332 g = new class_332();
        s.render(g);
        // Passes mouse 0, 0 and a tick delta of 0, unlike Minecraft, which passes the real cursor
        // position and frame progress.
        ScreenEvents.afterRender(s).invoker().afterRender(s, g, 0, 0, 0f);
        return g;
    }

    /** Печатает открытый экран: имя класса, нарисованные строки, кнопки, дерево owo. */
    private static void screen() {
        class_437 s = mc.field_1755;
        if (s == null) {
            print("Экран закрыт");
            return;
        }
        print(s.getClass().getSimpleName());
        for (String t : render(s).texts) print("  " + t);
        for (class_364 c : s.method_25396()) {
            if (c instanceof OwoUIAdapter<?> a) tree(a.rootComponent, 0);
            else if (c instanceof class_4185 b && b.field_22764) print("  [кнопка] " + b.method_25369().getString());
        }
    }

    /** Дерево owo: надписи, кнопки, плитки; отступ — по вложенности (окно внутри корня — без отступа). */
    private static void tree(UIComponent c, int depth) {
        String indent = "  ".repeat(Math.max(1, depth - 1));
        if (!c.mouseDown().listeners.isEmpty()) print(indent + "[плитка] " + String.join(" · ", labels(c, new ArrayList<>())));
        else if (c instanceof LabelComponent l) print(indent + l.text().getString());
        else if (c instanceof ButtonComponent b) print(indent + "[кнопка] " + b.method_25369().getString() + (b.active() ? "" : " (неактивна)"));
        else if (c instanceof ParentUIComponent p) for (UIComponent child : p.children()) tree(child, depth + 1);
    }

    private static List<String> labels(UIComponent c, List<String> out) {
        if (c instanceof LabelComponent l && !l.text().getString().isEmpty()) out.add(l.text().getString());
        if (c instanceof ParentUIComponent p) for (UIComponent child : p.children()) labels(child, out);
        return out;
    }

    private static void flatten(Object c, List<Object> out) {
        out.add(c);
        if (c instanceof OwoUIAdapter<?> a) flatten(a.rootComponent, out);
        if (c instanceof ParentUIComponent p) for (UIComponent child : p.children()) flatten(child, out);
    }

    private static boolean has(String shown, String text) { return shown.replaceAll("§.", "").contains(text); }

    /** Жмёт первую видимую активную кнопку с таким текстом, иначе первую плитку с такой надписью. */
    private static void click(String text) {
        class_437 s = mc.field_1755;
        List<Object> all = new ArrayList<>();
        if (s != null) {
            render(s);
            for (class_364 c : s.method_25396()) flatten(c, all);
        }
        for (Object o : all) {
            if (o instanceof ButtonComponent b && b.active() && has(b.method_25369().getString(), text)) {
                // The owo button is pressed through a key event with GLFW code 257 (Enter), not
                // through a mouse click as in Minecraft.
                b.method_25306(new class_11908(257, 0, 0));
                return;
            }
            if (o instanceof class_4185 b && b.field_22764 && b.active && has(b.method_25369().getString(), text)) {
                b.press();
                return;
            }
        }
        for (Object o : all) {
            if (o instanceof UIComponent c && !c.mouseDown().listeners.isEmpty()
                    && has(String.join(" · ", labels(c, new ArrayList<>())), text)) {
                // Every listener on the tile gets a click at 0, 0 with button 0, not the real
                // cursor position that Minecraft would pass.
                for (UIComponent.MouseDown l : c.mouseDown().listeners) l.onMouseDown(new UIComponent.Click(0, 0, 0), false);
                return;
            }
        }
        print("нет такой кнопки");
    }
}
