// Стенд: net.minecraft.class_327 (шрифт) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public class class_327 {
    /** Ширина текста: 6 пикселей на видимый символ (коды «§x» не считаются). */
    public int method_1727(String text) { return text.replaceAll("§.", "").length() * 6; }
}
