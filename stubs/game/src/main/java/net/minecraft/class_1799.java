// Стенд: net.minecraft.class_1799 (стопка предметов) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public class class_1799 {
    public final class_1792 item;

    public class_1799(class_1792 item) { this.item = item; }

    @Override
    public String toString() { return item.toString(); }
}
