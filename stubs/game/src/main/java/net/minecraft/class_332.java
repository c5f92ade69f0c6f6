// Стенд: net.minecraft.class_332 (контекст рисования) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** Стенд: строки, нарисованные за кадр, по порядку. */
    public final List<String> texts = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) { texts.add(text); }
}
