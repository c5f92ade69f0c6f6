// Стенд: Fabric API ScreenEvents (события экранов) — простая замена для запуска мода, не сам Fabric.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    /** События отрисовки у каждого экрана свои и создаются заново при каждом открытии экрана. */
    private static final Map<class_437, Event<AfterRender>> RENDER = Collections.synchronizedMap(new WeakHashMap<>());

    public static final Event<AfterInit> AFTER_INIT = new Event<>(l -> (client, screen, w, h) -> {
        RENDER.put(screen, renderEvent());
        for (AfterInit e : l) e.afterInit(client, screen, w, h);
    });

    private ScreenEvents() {}

    /**
     * For a screen that was never initialised, this stub creates a new event, whereas Fabric API
     * throws an IllegalStateException.
     */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return RENDER.computeIfAbsent(screen, s -> renderEvent());
    }

    private static Event<AfterRender> renderEvent() {
        return new Event<>(l -> (screen, g, mouseX, mouseY, tickDelta) -> {
            for (AfterRender e : l) e.afterRender(screen, g, mouseX, mouseY, tickDelta);
        });
    }

    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
