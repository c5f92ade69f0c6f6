// Стенд: Fabric API KeyBindingHelper (регистрация клавиш) — простая замена для запуска мода, не сам Fabric.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    /** Регистрирует привязку; клавиша, сохранённая в options.txt, применяется сразу. */
    public static class_304 registerKeyBinding(class_304 key) {
        class_310 mc = class_310.method_1551();
        Integer saved = mc == null ? null : mc.field_1690.saved(key.name);
        if (saved != null) key.method_1422(key.bound.type().method_1447(saved));
        class_304.ALL.add(key);
        class_304.method_1426();
        return key;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 key) { return key.bound; }
}
