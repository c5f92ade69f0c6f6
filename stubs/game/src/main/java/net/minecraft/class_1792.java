// Стенд: net.minecraft.class_1792 (предмет) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public class class_1792 {
    private final String name;

    public class_1792(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
