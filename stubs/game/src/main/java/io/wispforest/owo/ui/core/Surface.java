// Стенд: owo-lib Surface (фон компонента) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

/** Фон: только описание того, что было бы нарисовано. */
public record Surface(String description) {
    public static Surface flat(int argb) { return new Surface(String.format("flat %08X", argb)); }

    public static Surface outline(int argb) { return new Surface(String.format("outline %08X", argb)); }

    public Surface and(Surface other) { return new Surface(description + " + " + other.description); }
}
