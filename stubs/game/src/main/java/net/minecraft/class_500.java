// Стенд: net.minecraft.class_500 (экран сетевой игры) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public class class_500 extends class_437 {
    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43470("Сетевая игра"));
        this.parent = parent;
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
