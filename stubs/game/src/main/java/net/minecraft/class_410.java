// Стенд: net.minecraft.class_410 (диалог да/нет) — простая замена для запуска мода, не сама игра.
package net.minecraft;

/**
 * Only records the title and message text at x 0, unlike Minecraft, which draws them centred on
 * the screen.
 */
public class class_410 extends class_437 {
    private final Callback callback;
    private final class_2561 message, yes, no;

    public class_410(Callback callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void method_25426() {
        method_25396().add(class_4185.method_46430(yes, b -> callback.accept(true)).method_46434(WIDTH / 2 - 155, 120, 150, 20).method_46431());
        method_25396().add(class_4185.method_46430(no, b -> callback.accept(false)).method_46434(WIDTH / 2 + 5, 120, 150, 20).method_46431());
    }

    @Override
    public void render(class_332 g) {
        g.method_51433(field_22787.field_1772, title.getString(), 0, 70, 0xFFFFFFFF, true);
        g.method_51433(field_22787.field_1772, message.getString(), 0, 90, 0xFFFFFFFF, true);
    }

    /** Ответ: да или нет. */
    public interface Callback {
        void accept(boolean yes);
    }
}
