// Стенд: net.minecraft.class_442 (главный экран) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Minecraft")); }

    /** Главный экран не закрывается по Esc. */
    @Override
    public void method_25419() {
    }
}
