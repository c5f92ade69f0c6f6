// Стенд: owo-lib Color (цвет) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

public record Color(int argb) {
    public static Color ofArgb(int argb) { return new Color(argb); }
}
