// Стенд: net.minecraft.class_3417 (звуки игры) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public record class_3417(String id) {
    /** Щелчок кнопки. */
    public static final class_3417 field_15015 = new class_3417("ui.button.click");
}
