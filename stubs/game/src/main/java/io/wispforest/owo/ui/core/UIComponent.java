// Стенд: owo-lib UIComponent (компонент интерфейса) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2561;

/** Компонент: хранит заданные значения; раскладки и отрисовки нет. */
public abstract class UIComponent {
    protected Sizing horizontalSizing, verticalSizing;
    protected Insets margins = Insets.of(0);
    protected CursorStyle cursorStyle = CursorStyle.POINTER;
    protected class_2561 tooltip;
    private final EventSource<Runnable> mouseEnter = new EventSource<>(), mouseLeave = new EventSource<>();
    private final EventSource<MouseDown> mouseDown = new EventSource<>();

    protected UIComponent(Sizing horizontal, Sizing vertical) {
        horizontalSizing = horizontal;
        verticalSizing = vertical;
    }

    public UIComponent margins(Insets margins) {
        this.margins = margins;
        return this;
    }

    public UIComponent horizontalSizing(Sizing sizing) {
        horizontalSizing = sizing;
        return this;
    }

    public UIComponent cursorStyle(CursorStyle style) {
        cursorStyle = style;
        return this;
    }

    public UIComponent tooltip(class_2561 tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public EventSource<Runnable> mouseEnter() { return mouseEnter; }

    public EventSource<Runnable> mouseLeave() { return mouseLeave; }

    public EventSource<MouseDown> mouseDown() { return mouseDown; }

    /** Источник события: подписчики по порядку. */
    public static final class EventSource<T> {
        public final List<T> listeners = new CopyOnWriteArrayList<>();

        /**
         * Returns nothing, unlike owo-lib's EventSource, whose subscribe returns a subscription
         * that can later cancel the listener.
         */
        public void subscribe(T listener) { listeners.add(listener); }
    }

    /** Нажатие мыши на компоненте; true — обработано. */
    public interface MouseDown {
        boolean onMouseDown(Click click, boolean doubled);
    }

    /** Место и кнопка мыши. */
    public record Click(double x, double y, int button) {}
}
