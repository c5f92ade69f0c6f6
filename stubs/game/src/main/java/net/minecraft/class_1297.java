// Стенд: net.minecraft.class_1297 (сущность) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final class_1937 world;
    private final UUID uuid;
    /** Стенд: имя, позиция, поворот и свечение сущности. */
    public final String name;
    public double x, y, z;
    public float yaw;
    public boolean glowing;

    public class_1297(class_1937 world, String name, UUID uuid) {
        this.world = world;
        this.name = name;
        this.uuid = uuid;
    }

    public UUID method_5667() { return uuid; }

    public class_1937 method_73183() { return world; }

    /** Цвет команды; без команды — белый. */
    public int method_22861() { return 0xFFFFFF; }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public float method_36454() { return yaw; }
}
