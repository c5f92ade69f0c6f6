// Стенд: owo-lib FlowLayout (ряд или столбец компонентов) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.core.ParentUIComponent;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.UIComponent;

public class FlowLayout extends ParentUIComponent {
    public final boolean vertical;
    protected int gap;

    protected FlowLayout(Sizing horizontal, Sizing vertical, boolean isVertical) {
        super(horizontal, vertical);
        this.vertical = isVertical;
    }

    public FlowLayout child(UIComponent child) {
        children.add(child);
        return this;
    }

    public FlowLayout gap(int gap) {
        this.gap = gap;
        return this;
    }
}
