// Стенд: net.minecraft.class_437 (экран) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_437 {
    /** Стенд: размер экрана в масштабированных пикселях. */
    public static final int WIDTH = 854, HEIGHT = 480;

    public final class_2561 title;
    protected class_310 field_22787;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) { this.title = title; }

    public List<class_364> method_25396() { return children; }

    /** Стенд: открытие экрана — дети очищены, method_25426, затем ScreenEvents.AFTER_INIT. */
    public final void init(class_310 client) {
        field_22787 = client;
        children.clear();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, WIDTH, HEIGHT);
    }

    /** Стенд: экран закрыт или заменён другим. */
    public void removed() {
    }

    /** Стенд: отрисовка кадра (своё содержимое экрана; кнопки рисуются отдельно). */
    public void render(class_332 g) {
    }

    protected void method_25426() {
    }

    public void method_25393() {
    }

    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25421() { return true; }
}
