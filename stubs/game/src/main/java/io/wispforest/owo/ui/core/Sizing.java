// Стенд: owo-lib Sizing (размер компонента) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

/** Способ задать размер: fixed — пиксели, fill — проценты, content — по содержимому. */
public record Sizing(String method, int value) {
    public static Sizing fixed(int pixels) { return new Sizing("fixed", pixels); }

    public static Sizing fill(int percent) { return new Sizing("fill", percent); }

    public static Sizing content() { return new Sizing("content", 0); }
}
