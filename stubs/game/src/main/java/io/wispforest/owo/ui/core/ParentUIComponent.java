// Стенд: owo-lib ParentUIComponent (компонент с детьми) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

import java.util.ArrayList;
import java.util.List;

public abstract class ParentUIComponent extends UIComponent {
    protected final List<UIComponent> children = new ArrayList<>();
    /**
     * Null until set, whereas owo-lib starts parent components with a blank surface.
     */
    protected Surface surface;
    protected Insets padding = Insets.of(0);
    protected HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
    protected VerticalAlignment verticalAlignment = VerticalAlignment.TOP;

    protected ParentUIComponent(Sizing horizontal, Sizing vertical) { super(horizontal, vertical); }

    public List<UIComponent> children() { return children; }

    public void clearChildren() { children.clear(); }

    public ParentUIComponent surface(Surface surface) {
        this.surface = surface;
        return this;
    }

    public ParentUIComponent padding(Insets padding) {
        this.padding = padding;
        return this;
    }

    public ParentUIComponent horizontalAlignment(HorizontalAlignment alignment) {
        horizontalAlignment = alignment;
        return this;
    }

    public ParentUIComponent verticalAlignment(VerticalAlignment alignment) {
        verticalAlignment = alignment;
        return this;
    }
}
