/*
 * Shows an SPTour update card, with an install button, on two kinds of screen. On each AFTER_INIT
 * of a `class_442` or `class_500` screen, a button that calls `ClientUpdater.installAsync` is
 * added with `field_22764` false, and an after-render callback is registered for that screen.
 * Every frame, `render` reads `ClientUpdater.state()`, sets the button flag, and draws the card
 * text for that state. The `y` chosen at init is captured by both the button and the renderer, so
 * they stay aligned.
 */
package ru.obdevel.sptour.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_442;
import net.minecraft.class_500;

import ru.obdevel.sptour.client.security.ClientUpdater;

/**
 * Карточка с уведомлением об обновлении мода и кнопкой установки на главном экране
 * и на экране сетевой игры. Сама установка — внутри {@link ClientUpdater}.
 */
@Environment(EnvType.CLIENT)
public final class UpdateNotice {
    /**
     * Left margin shared by the button and the card; the card background and strip start 3 px
     * further left.
     */
    private static final int X = 6;

    private UpdateNotice() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Только главный экран и экран сетевой игры.
            if (!(screen instanceof class_442) && !(screen instanceof class_500)) {
                return;
            }
            // На главном экране — внизу слева, на экране сетевой игры — сверху.
            boolean splash = screen instanceof class_442;
            // With h = 240 on `class_442`, y = 170: the card spans 167..194 and the button starts
            // at y + 26 = 196, just below the card's bottom edge at y + 24.
            final int y = splash ? h - 70 : 6;
            class_4185 button = class_4185.method_46430(class_2561.method_43470("Обновить SPTour"),
                            b -> ClientUpdater.installAsync())
                    .method_46434(X, y + 26, 120, 18)
                    .method_46431();
            // The flag starts false and is rewritten on every `render` call from the updater
            // state, so it stays false until the first frame is drawn.
            button.field_22764 = false;
            Screens.getButtons(screen).add(button);
            ScreenEvents.afterRender(screen).register((s, g, mx, my, pt) -> render(g, button, y));
        });
    }

    private static void render(class_332 g, class_4185 button, int y) {
        ClientUpdater.State st = ClientUpdater.state();
        // The card is shown in three states, but the button flag is true only for AVAILABLE.
        // During INSTALLING and INSTALLED the card has no install button.
        boolean show = st == ClientUpdater.State.AVAILABLE || st == ClientUpdater.State.INSTALLING
                || st == ClientUpdater.State.INSTALLED;
        // Кнопка видна только когда есть обновление.
        button.field_22764 = st == ClientUpdater.State.AVAILABLE;
        if (!show) {
            return;
        }
        class_327 font = class_310.method_1551().field_1772;
        String title;
        // Any other state has already returned above, so `default` here covers only AVAILABLE.
        switch (st) {
            case INSTALLING -> title = "§bSPTour: §fустанавливаю обновление…";
            case INSTALLED -> title = "§bSPTour: §aобновление установлено";
            default -> title = "§bSPTour: §eобновите мод";
        }
        String sub;
        switch (st) {
            case INSTALLING -> sub = "§7" + ClientUpdater.message();
            case INSTALLED -> sub = "§7перезапустите игру";
            default -> sub = "§7новая версия " + ClientUpdater.availableVersion();
        }
        // The card is as wide as the wider text line plus 8 px. For lines of 150 and 90 px, width
        // = 158 and the background ends at X + 158 = 164.
        int width = Math.max(font.method_1727(title), font.method_1727(sub)) + 8;
        int height = 24;
        // Тёмный фон карточки и цветная полоса слева.
        g.method_25294(X - 3, y - 3, X + width, y + height, 0xB0101418);
        // The strip is 2 px wide (X-3 to X-1); it takes one colour for INSTALLED and another for
        // AVAILABLE and INSTALLING.
        g.method_25294(X - 3, y - 3, X - 1, y + height, st == ClientUpdater.State.INSTALLED ? 0xFF5AD787 : 0xFFFFD25A);
        g.method_51433(font, title, X + 2, y, 0xFFFFFFFF, true);
        // The subtitle sits 12 px below the title, inside the 24 px card height. The last argument
        // is true for the title and false here.
        g.method_51433(font, sub, X + 2, y + 12, 0xFFFFFFFF, false);
    }
}
