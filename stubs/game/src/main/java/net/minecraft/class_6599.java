// Стенд: net.minecraft.class_6599 (экран управления) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public class class_6599 extends class_437 {
    private final class_437 parent;

    public class_6599(class_437 parent, class_315 options) {
        super(class_2561.method_43470("Управление"));
        this.parent = parent;
    }

    /** Список привязок: имя — клавиша. */
    @Override
    public void render(class_332 g) {
        int y = 30;
        for (class_304 k : class_304.ALL) {
            g.method_51433(field_22787.field_1772, k.name + ": " + k.method_16007().getString(), 10, y += 12, 0xFFFFFFFF, false);
        }
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
