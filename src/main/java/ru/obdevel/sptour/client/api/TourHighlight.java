package ru.obdevel.sptour.client.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Подсветка отмеченных игроков — общий набор для ядра и модулей.
 */
@Environment(EnvType.CLIENT)
public final class TourHighlight {
    /** Цвет подсветки отмеченного игрока. RGB. */
    public static final int COLOR = 0x3A7BFF;

    /**
     * A concurrent set, because the core and the modules may touch it from different threads.
     */
    private static final Set<UUID> PLAYERS = ConcurrentHashMap.newKeySet();
    private static volatile boolean enabled = true;

    private TourHighlight() {}

    /** Подсвечиваем, только пока подсветка включена, игрок в особой зоне и обслуживание не блокирует. */
    public static boolean isHighlighted(UUID id) {
        return enabled && !PLAYERS.isEmpty() && PLAYERS.contains(id)
                && !SpecialZone.outside() && !Maintenance.blocked();
    }

    /** true — добавили, false — убрали. */
    public static boolean toggle(UUID id) {
        // remove() reports whether the id was present, and that decides the direction of the
        // toggle.
        if (PLAYERS.remove(id)) return false;
        PLAYERS.add(id);
        return true;
    }

    public static void add(UUID id) {
        PLAYERS.add(id);
    }

    public static void remove(UUID id) {
        PLAYERS.remove(id);
    }

    public static void clear() {
        PLAYERS.clear();
    }

    public static Set<UUID> players() {
        // Returns an immutable snapshot, so later changes to the set are not reflected in it.
        return Set.copyOf(PLAYERS);
    }

    public static int count() {
        return PLAYERS.size();
    }

    /** Включить или выключить подсветку целиком. */
    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
