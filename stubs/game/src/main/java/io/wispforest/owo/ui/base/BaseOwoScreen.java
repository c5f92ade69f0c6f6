// Стенд: owo-lib BaseOwoScreen (экран на компонентах owo) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.ParentUIComponent;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** При каждом открытии создаёт адаптер, кладёт его в дочерние элементы экрана и строит дерево. */
public abstract class BaseOwoScreen<R extends ParentUIComponent> extends class_437 {
    protected OwoUIAdapter<R> uiAdapter;

    protected BaseOwoScreen(class_2561 title) { super(title); }

    protected abstract OwoUIAdapter<R> createAdapter();

    protected abstract void build(R rootComponent);

    @Override
    protected void method_25426() {
        uiAdapter = createAdapter();
        method_25396().add(uiAdapter);
        build(uiAdapter.rootComponent);
    }

    @Override
    public void removed() { uiAdapter = null; }
}
