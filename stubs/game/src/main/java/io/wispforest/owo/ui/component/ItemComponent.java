// Стенд: owo-lib ItemComponent (иконка предмета) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.UIComponent;

import net.minecraft.class_1799;

public class ItemComponent extends UIComponent {
    public final class_1799 stack;

    protected ItemComponent(class_1799 stack) {
        super(Sizing.content(), Sizing.content());
        this.stack = stack;
    }
}
