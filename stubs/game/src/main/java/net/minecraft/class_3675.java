// Стенд: net.minecraft.class_3675 (ввод: типы и клавиши) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    /** Тип ввода; field_1668 — клавиатура. */
    public enum class_307 {
        field_1668;

        public class_306 method_1447(int code) { return new class_306(this, code); }
    }

    /** Клавиша: тип и код GLFW. */
    public record class_306(class_307 type, int code) {
        public int method_1444() { return code; }
    }
}
