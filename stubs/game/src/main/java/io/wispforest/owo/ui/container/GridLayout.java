// Стенд: owo-lib GridLayout (сетка компонентов) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.core.ParentUIComponent;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.UIComponent;

import java.util.Arrays;

/** Сетка rows × columns; children() — занятые ячейки построчно. */
public class GridLayout extends ParentUIComponent {
    private final int columns;
    private final UIComponent[] cells;

    protected GridLayout(Sizing horizontal, Sizing vertical, int rows, int columns) {
        super(horizontal, vertical);
        this.columns = columns;
        cells = new UIComponent[rows * columns];
    }

    public GridLayout child(UIComponent child, int row, int column) {
        cells[row * columns + column] = child;
        children.clear();
        for (UIComponent c : cells) if (c != null) children.add(c);
        return this;
    }

    @Override
    public void clearChildren() {
        super.clearChildren();
        Arrays.fill(cells, null);
    }
}
