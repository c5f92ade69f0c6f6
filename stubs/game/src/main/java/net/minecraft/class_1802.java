// Стенд: net.minecraft.class_1802 (предметы игры) — простая замена для запуска мода, не сама игра.
package net.minecraft;

/** Только предметы, которые берёт мод; имена — по тому, для чего мод их берёт. */
public final class class_1802 {
    public static final class_1792 field_8449 = new class_1792("значок меток");
    public static final class_1792 field_8857 = new class_1792("значок «ещё»");
    public static final class_1792 field_8895 = new class_1792("значок сайта");
    public static final class_1792 field_8788 = new class_1792("значок клавиш");
    public static final class_1792 field_8674 = new class_1792("значок инструкции");
    public static final class_1792 field_8077 = new class_1792("значок выхода");

    private class_1802() {}
}
