/*
 * Tests whether a point, or the local player's position, lies in the square around the origin
 * where |x| and |z| are at most 640. outside() returns false when there is no player.
 */
package ru.obdevel.sptour.client.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Особая зона: квадрат вокруг начала координат, |x| и |z| не больше {@link #LIMIT}.
 */
@Environment(EnvType.CLIENT)
public final class SpecialZone {
    public static final int LIMIT = 640;

    private SpecialZone() {}

    public static boolean contains(double x, double z) {
        // Both bounds are inclusive: x = 640 is inside, 640.5 is not.
        return Math.abs(x) <= LIMIT && Math.abs(z) <= LIMIT;
    }

    public static boolean outside() {
        class_746 player = class_310.method_1551().field_1724;
        return player != null && !contains(player.method_23317(), player.method_23321());
    }
}
