// Стенд: net.minecraft.class_11908 (нажатие клавиши) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public record class_11908(int key, int scancode, int modifiers) {
}
