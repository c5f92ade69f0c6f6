// Стенд: owo-lib OwoUIAdapter (корень дерева компонентов на экране) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

import java.util.function.BiFunction;

import net.minecraft.class_364;
import net.minecraft.class_437;

public final class OwoUIAdapter<R extends ParentUIComponent> implements class_364 {
    public final R rootComponent;

    private OwoUIAdapter(R rootComponent) { this.rootComponent = rootComponent; }

    public static <R extends ParentUIComponent> OwoUIAdapter<R> create(class_437 screen, BiFunction<Sizing, Sizing, R> rootFactory) {
        return new OwoUIAdapter<>(rootFactory.apply(Sizing.fill(100), Sizing.fill(100)));
    }
}
