/*
 * Builds shared styled components for the SPTour screens and lets code activate them by label
 * text. window, label, button, buttons, tile and rowTile create owo components using the color
 * constants. tile and rowTile also record each box's click action and title in two weak-keyed
 * maps. press walks a screen's owo adapters depth first. It fires either an active button whose
 * label contains the text, or the recorded action of a box whose title contains it. Tiles also
 * keeps one refresher per status label so callers can update statuses in place.
 */
package ru.obdevel.sptour.client.gui;

import io.wispforest.owo.ui.component.ButtonComponent;
import io.wispforest.owo.ui.component.LabelComponent;
import io.wispforest.owo.ui.component.UIComponents;
import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.container.GridLayout;
import io.wispforest.owo.ui.container.UIContainers;
import io.wispforest.owo.ui.core.Color;
import io.wispforest.owo.ui.core.CursorStyle;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.ParentUIComponent;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.UIComponent;
import io.wispforest.owo.ui.core.VerticalAlignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_364;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Кирпичики стиля: тёмные панели с тонкой окантовкой, бирюзовый акцент,
 * плитки с иконкой, центрированные окна.
 */
@Environment(EnvType.CLIENT)
public final class SptourUi {
    /**
     * The color constants are ARGB ints passed to Color.ofArgb, Surface.flat and Surface.outline.
     */
    public static final int PANEL = 0xEE101418;
    public static final int TILE = 0xE6171B21; // полупрозрачные плитки — фон под ними просвечивает
    public static final int TILE_HOVER = 0xF01E242C;
    public static final int BORDER = 0xFF3C4752;
    public static final int ACCENT = 0xFF4FD1C5;   // бирюзовый акцент
    public static final int TEXT = 0xFFE6E9EE;
    public static final int MUTED = 0xFF8B95A3;
    public static final int WARN = 0xFFF2706B;
    public static final int OK = 0xFF7EE2A8;

    private SptourUi() {}

    /** Действия и заголовки плиток, по которым press() находит плитку. */
    private static final Map<UIComponent, Runnable> ACTIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Uses the same keys as ACTIONS, and press needs an entry in both maps. Weak keys let an entry
     * go once its component is otherwise unreachable. The synchronized wrapper serializes each
     * individual map call.
     */
    private static final Map<UIComponent, String> TITLES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Обходит дерево OWO-адаптеров экрана и «нажимает» первую кнопку/плитку по заголовку. */
    public static boolean press(class_437 screen, String text) {
        // The search stops at the first adapter whose tree contains a match. It returns false when
        // nothing matches.
        for (class_364 child : screen.method_25396()) {
            // Only children that are OwoUIAdapter instances are searched.
            if (child instanceof OwoUIAdapter<?> adapter && press(adapter.rootComponent, text)) return true;
        }
        return false;
    }

    /**
     * For each component the order is: an active matching button, then a registered box with a
     * matching title, then its children. The first hit ends the search.
     */
    private static boolean press(UIComponent c, String text) {
        if (c instanceof ButtonComponent b && b.active()
                && b.method_25369().getString().contains(text)) {
            // The button is activated by passing a class_11908 built from GLFW_KEY_ENTER to
            // method_25306, not by calling its action directly.
            b.method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            return true;
        }
        String title = TITLES.get(c);
        var action = ACTIONS.get(c);
        // Matching is by substring, so the text "Сайт" matches a tile titled "Сайт гидов".
        if (title != null && action != null && title.contains(text)) {
            action.run();
            return true;
        }
        if (c instanceof ParentUIComponent p) {
            // The loop walks a copy of the children list rather than the live one.
            for (UIComponent child : new ArrayList<>(p.children())) {
                if (press(child, text)) return true;
            }
        }
        return false;
    }

    public static Surface panel() {
        // A flat PANEL fill with a BORDER outline drawn over it. window uses this surface.
        return Surface.flat(PANEL).and(Surface.outline(BORDER));
    }

    public static LabelComponent label(String text, int color) {
        var l = UIComponents.label(class_2561.method_43470(text));
        l.color(Color.ofArgb(color));
        // Text shadow is turned off for every label this method builds.
        l.shadow(false);
        return l;
    }

    /**
     * Центрированное окно с заголовком «◆ SPTour · heading».
     * @return вертикальный контейнер для содержимого
     */
    public static FlowLayout window(FlowLayout root, String heading, int width) {
        // Centering the root on both axes puts the window in the middle of the screen.
        root.horizontalAlignment(HorizontalAlignment.CENTER);
        root.verticalAlignment(VerticalAlignment.CENTER);
        // The width is fixed by the caller and the height follows the content.
        var win = UIContainers.verticalFlow(Sizing.fixed(width), Sizing.content());
        win.surface(panel());
        win.padding(Insets.of(10));
        win.gap(8);
        win.horizontalAlignment(HorizontalAlignment.CENTER);

        var head = UIContainers.horizontalFlow(Sizing.fill(100), Sizing.content());
        head.gap(4);
        head.child(label("◆ SPTour", ACCENT));
        // With a null or empty heading, only the accent "◆ SPTour" label is shown.
        if (heading != null && !heading.isEmpty()) head.child(label("· " + heading, TEXT));
        win.child(head);

        root.child(win);
        return win;
    }

    /** Данные плитки: иконка, подпись, (живой) статус, действие. */
    @Environment(EnvType.CLIENT)
    public record Tile(class_1792 icon, String title,
                       Supplier<String> status, Runnable action) {}

    /** Реестр живых плиток: {@link #refresh()} в тики обновляет статусы без rebuild окна. */
    @Environment(EnvType.CLIENT)
    public static final class Tiles {
        /**
         * Holds one entry per tile built with a non-null status. refresh runs them in insertion
         * order.
         */
        private final List<Runnable> refreshers = new ArrayList<>();

        /** Обновить статусы всех плиток. */
        public void refresh() { for (var r : refreshers) r.run(); }

        /** Сетка плиток с заданным числом колонок. */
        public GridLayout grid(List<Tile> tiles, int columns, int tileW, int tileH) {
            // Rows are the ceiling of size over columns. For example, 5 tiles in 3 columns give (5
            // + 2) / 3 = 2 rows, and 0 tiles still give 1 row because of Math.max.
            int rows = Math.max(1, (tiles.size() + columns - 1) / columns);
            var grid = UIContainers.grid(Sizing.content(), Sizing.content(), rows, columns);
            for (int i = 0; i < tiles.size(); i++) {
                // Tile i goes to row i / columns and column i % columns. With 3 columns, tile 4
                // lands in row 1, column 1.
                grid.child(tile(tiles.get(i), tileW, tileH).margins(Insets.of(3)),
                        i / columns, i % columns);
            }
            return grid;
        }

        /** Плитка: иконка, подпись, живой статус; клик — звук и действие. */
        public FlowLayout tile(Tile t, int w, int h) {
            var box = UIContainers.verticalFlow(Sizing.fixed(w), Sizing.fixed(h));
            var normal = Surface.flat(SptourUi.TILE).and(Surface.outline(SptourUi.BORDER));
            var hover = Surface.flat(SptourUi.TILE_HOVER).and(Surface.outline(SptourUi.ACCENT));
            box.surface(normal);
            box.padding(Insets.of(5));
            box.gap(3);
            box.horizontalAlignment(HorizontalAlignment.CENTER);
            box.verticalAlignment(VerticalAlignment.CENTER);
            box.child(UIComponents.item(new class_1799(t.icon())));
            var title = SptourUi.label(t.title(), SptourUi.TEXT);
            // Title and status are both capped at w - 8 wide and centered.
            title.maxWidth(w - 8);
            title.horizontalTextAlignment(HorizontalAlignment.CENTER);
            box.child(title);
            if (t.status() != null) {
                // The status label starts empty and is filled at once by r.run. Later refreshes
                // re-read the supplier, and a null result shows as an empty string.
                var status = SptourUi.label("", SptourUi.MUTED);
                status.maxWidth(w - 8);
                status.horizontalTextAlignment(HorizontalAlignment.CENTER);
                Runnable r = () -> { String s = t.status().get(); status.text(class_2561.method_43470(s == null ? "" : s)); };
                r.run();
                refreshers.add(r);
                box.child(status);
            }
            // Registering the box here lets press find it by title.
            SptourUi.ACTIONS.put(box, t.action());
            SptourUi.TITLES.put(box, t.title());
            box.cursorStyle(CursorStyle.HAND);
            // Hover swaps the fill and outline to the accent look, and leaving restores the normal
            // surface.
            box.mouseEnter().subscribe(() -> box.surface(hover));
            box.mouseLeave().subscribe(() -> box.surface(normal));
            // A mouse press plays class_3417.field_15015 through the sound manager and then runs
            // the action. Returning true marks the press as handled.
            box.mouseDown().subscribe((click, doubled) -> {
                class_310.method_1551().method_1483()
                        .method_4873(class_1109.method_47978(class_3417.field_15015, 1f));
                t.action().run();
                return true;
            });
            return box;
        }
    }

    /**
     * Тонкая широкая плитка-строка: иконка + название + статус.
     * {@code selected} — подсветить как выбранную (бирюзовая обводка).
     */
    public static FlowLayout rowTile(class_1792 icon, String title, String status,
                                     String tooltip, boolean selected, int width, Runnable action) {
        // The row height is fixed at 30 and the width is set by the caller.
        var box = UIContainers.horizontalFlow(Sizing.fixed(width), Sizing.fixed(30));
        // A selected row uses the hover surface as its normal one, so hovering it changes nothing
        // visible.
        var normal = Surface.flat(selected ? TILE_HOVER : TILE)
                .and(Surface.outline(selected ? ACCENT : BORDER));
        var hover = Surface.flat(TILE_HOVER).and(Surface.outline(ACCENT));
        box.surface(normal);
        box.padding(Insets.of(4, 4, 6, 6));
        box.gap(6);
        box.verticalAlignment(VerticalAlignment.CENTER);
        box.child(UIComponents.item(new class_1799(icon)));
        var text = UIContainers.verticalFlow(Sizing.fill(100), Sizing.content());
        text.gap(1);
        var t = label(title, TEXT);
        t.maxWidth(width - 40);
        text.child(t);
        // The status and tooltip are added only when non-null and non-empty.
        if (status != null && !status.isEmpty()) {
            var st = label(status, MUTED);
            st.maxWidth(width - 40);
            text.child(st);
        }
        box.child(text);
        if (tooltip != null && !tooltip.isEmpty()) box.tooltip(class_2561.method_43470(tooltip));
        // Registering the box here lets press find it by title.
        ACTIONS.put(box, action);
        TITLES.put(box, title);
        box.cursorStyle(CursorStyle.HAND);
        box.mouseEnter().subscribe(() -> box.surface(hover));
        box.mouseLeave().subscribe(() -> box.surface(normal));
        box.mouseDown().subscribe((click, doubled) -> {
            class_310.method_1551().method_1483()
                    .method_4873(class_1109.method_47978(class_3417.field_15015, 1f));
            action.run();
            return true;
        });
        return box;
    }

    public static ButtonComponent button(String text, Runnable action) {
        // Adapts a plain Runnable to the owo button callback and ignores the button argument.
        return UIComponents.button(class_2561.method_43470(text), b -> action.run());
    }

    /** Ряд кнопок равной ширины, растянутый на width. */
    public static FlowLayout buttons(int width, ButtonComponent... buttons) {
        var row = UIContainers.horizontalFlow(Sizing.fixed(width), Sizing.content());
        row.gap(4);
        // Each button's width is the row width minus the 4-pixel gaps, divided evenly. For
        // example, width 324 with two buttons gives (324 - 4) / 2 = 160, and with three gives (324
        // - 8) / 3 = 105.
        int w = (width - 4 * (buttons.length - 1)) / buttons.length;
        for (var b : buttons) {
            row.child(b.horizontalSizing(Sizing.fixed(w)));
        }
        return row;
    }
}
