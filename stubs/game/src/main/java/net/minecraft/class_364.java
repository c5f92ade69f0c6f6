// Стенд: net.minecraft.class_364 (элемент экрана) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public interface class_364 {
}
