// Стенд: owo-lib UIContainers (создание контейнеров) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.core.Sizing;

public final class UIContainers {
    private UIContainers() {}

    public static FlowLayout verticalFlow(Sizing horizontal, Sizing vertical) { return new FlowLayout(horizontal, vertical, true); }

    public static FlowLayout horizontalFlow(Sizing horizontal, Sizing vertical) { return new FlowLayout(horizontal, vertical, false); }

    public static GridLayout grid(Sizing horizontal, Sizing vertical, int rows, int columns) {
        return new GridLayout(horizontal, vertical, rows, columns);
    }
}
