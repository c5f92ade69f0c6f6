// Стенд: net.minecraft.class_304 (привязка клавиши) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    /** Стенд: все зарегистрированные привязки и они же по коду клавиши (пересчитывает method_1426). */
    public static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private static final Map<Integer, List<class_304>> BY_CODE = new ConcurrentHashMap<>();

    public final String name;
    public final class_11900 category;
    private final class_3675.class_306 def;
    public class_3675.class_306 bound;
    private int presses;

    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) {
        this.name = name;
        this.category = category;
        def = bound = type.method_1447(code);
    }

    /** Было ли нажатие: каждый вызов забирает одно накопленное. */
    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    public class_3675.class_306 method_1429() { return def; }

    public void method_1422(class_3675.class_306 key) { bound = key; }

    /** Название назначенной клавиши. */
    public class_2561 method_16007() {
        int c = bound.method_1444();
        return class_2561.method_43470(c == 32 ? "Пробел" : c == 256 ? "Esc" : c == 257 ? "Enter"
                : c >= 290 && c <= 314 ? "F" + (c - 289) : c > 32 && c < 97 ? String.valueOf((char) c) : "Клавиша " + c);
    }

    /** Пересобирает привязки по кодам клавиш. */
    public static void method_1426() {
        BY_CODE.clear();
        for (class_304 k : ALL) BY_CODE.computeIfAbsent(k.bound.method_1444(), c -> new ArrayList<>()).add(k);
    }

    /** Стенд: одно нажатие клавиши с кодом code. */
    public static void press(int code) {
        for (class_304 k : BY_CODE.getOrDefault(code, List.of())) k.presses++;
    }

    /** Категория привязок. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
