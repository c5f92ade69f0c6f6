// Стенд: owo-lib LabelComponent (надпись) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.Color;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.UIComponent;

import net.minecraft.class_2561;

public class LabelComponent extends UIComponent {
    protected class_2561 text;
    protected Color color = Color.ofArgb(0xFFFFFFFF);
    protected boolean shadow;
    protected int maxWidth = Integer.MAX_VALUE;
    protected HorizontalAlignment horizontalTextAlignment = HorizontalAlignment.LEFT;

    protected LabelComponent(class_2561 text) {
        super(Sizing.content(), Sizing.content());
        this.text = text;
    }

    public class_2561 text() { return text; }

    /**
     * Only replaces the text. In owo-lib this setter also asks the parent to lay the label out
     * again.
     */
    public LabelComponent text(class_2561 text) {
        this.text = text;
        return this;
    }

    public LabelComponent color(Color color) {
        this.color = color;
        return this;
    }

    public LabelComponent shadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public LabelComponent maxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public LabelComponent horizontalTextAlignment(HorizontalAlignment alignment) {
        horizontalTextAlignment = alignment;
        return this;
    }
}
