/*
 * Registers the mod's client key bindings through Fabric's KeyBindingHelper under one shared
 * category and keeps them in static fields that other code reads. register must run before any
 * other method here, because migrate, name and drainModuleKeys all read the fields it fills, which
 * are null until then. migrate is a one-time pass guarded by the config's keysVersion. name builds
 * a short label for a binding, and drainModuleKeys consumes the queued presses of the module keys.
 */
package ru.obdevel.sptour.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class SptourKeys {
    /**
     * Filled once by register and null before that, like every binding field here.
     */
    public static class_304 MENU;
    public static class_304 TOGGLE_POINTS;

    /**
     * drainModuleKeys empties the keys from NAVIGATOR down to TOUR_IMAGE_FULL; MENU and
     * TOGGLE_POINTS are not in that list.
     */
    public static class_304 NAVIGATOR;
    public static class_304 TOUR_NEXT;
    public static class_304 TOUR_PREV;
    public static class_304 TOUR_MARK;
    public static class_304 TOUR_SHOT;
    public static class_304 TOUR_FINISH;
    public static class_304 TOUR_IMAGES;
    public static class_304 TOUR_IMAGE_FULL;

    private SptourKeys() {}

    static void register() {
        // Every binding below is created with this one category, built from the mod's "main" id.
        class_304.class_11900 category =
                class_304.class_11900.method_74698(SptourClient.id("main"));
        MENU = key("key.sptour.menu", GLFW.GLFW_KEY_J, category);
        TOGGLE_POINTS = key("key.sptour.toggle_points", GLFW.GLFW_KEY_H, category);

        NAVIGATOR = key("key.sptour.navigator", GLFW.GLFW_KEY_N, category);
        // GLFW's bracket key codes equal the ASCII codes of '[' and ']', and name relies on this
        // to print them as characters.
        TOUR_NEXT = key("key.sptour.tour_next", GLFW.GLFW_KEY_RIGHT_BRACKET, category);
        TOUR_PREV = key("key.sptour.tour_prev", GLFW.GLFW_KEY_LEFT_BRACKET, category);
        TOUR_MARK = key("key.sptour.tour_mark", GLFW.GLFW_KEY_G, category);
        TOUR_SHOT = key("key.sptour.tour_shot", GLFW.GLFW_KEY_Y, category);
        TOUR_FINISH = key("key.sptour.tour_finish", GLFW.GLFW_KEY_U, category);
        TOUR_IMAGES = key("key.sptour.tour_images", GLFW.GLFW_KEY_I, category);
        TOUR_IMAGE_FULL = key("key.sptour.tour_image_full", GLFW.GLFW_KEY_Z, category);
    }

    /** Однократный перенос биндов со старых клавиш по умолчанию на новые. */
    static void migrate(class_310 mc, SptourConfig config) {
        // Returns early if the migration already ran (keysVersion 1 or higher) or mc.field_1690 is
        // null. In the null case keysVersion is not written, so a later call tries again.
        if (config.keysVersion >= 1 || mc.field_1690 == null) return;
        boolean changed = moveFrom(TOUR_SHOT, GLFW.GLFW_KEY_K);
        // Uses |= rather than || so the second move still runs when the first one already returned
        // true.
        changed |= moveFrom(TOUR_IMAGE_FULL, GLFW.GLFW_KEY_O);
        if (changed) {
            // These two calls run only when at least one binding was actually moved.
            class_304.method_1426();
            mc.field_1690.method_1640();
        }
        // The version is written and saved even when nothing moved, so bindings the player later
        // puts on K or O are never moved by this code.
        config.keysVersion = 1;
        config.save();
    }

    /** Если бинд стоит на клавише {@code oldCode}, возвращаем его на клавишу по умолчанию. */
    private static boolean moveFrom(class_304 key, int oldCode) {
        // A binding is changed only if it sits on exactly oldCode; any other key the player chose
        // is left alone.
        if (KeyBindingHelper.getBoundKeyOf(key).method_1444() != oldCode) {
            return false;
        }
        key.method_1422(key.method_1429());
        return true;
    }

    /** Короткое имя клавиши: буквы, цифры и скобки — самим символом. */
    public static String name(class_304 key) {
        int code = KeyBindingHelper.getBoundKeyOf(key).method_1444();
        // The cast works because these GLFW codes match ASCII. For example, GLFW_KEY_A is 65, and
        // (char) 65 is 'A'; the digit keys 48 to 57 give '0' to '9'.
        if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z
                || code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9
                || code == GLFW.GLFW_KEY_LEFT_BRACKET || code == GLFW.GLFW_KEY_RIGHT_BRACKET) {
            return String.valueOf((char) code);
        }
        // Прочие клавиши — локализованное название
        return key.method_16007().getString();
    }

    private static class_304 key(String name, int code, class_304.class_11900 category) {
        return KeyBindingHelper.registerKeyBinding(new class_304(name, class_3675.class_307.field_1668, code, category));
    }

    /**
     * Сбрасывает накопленные нажатия клавиш модулей.
     *
     * @return {@code true}, если хоть одно нажатие было
     */
    static boolean drainModuleKeys() {
        boolean any = false;
        // For each module key, the inner while keeps calling method_1436 until it returns false,
        // so every queued press is consumed, not just one. any becomes true if any of those calls
        // returned true.
        for (class_304 k : new class_304[]{NAVIGATOR, TOUR_NEXT, TOUR_PREV,
                TOUR_MARK, TOUR_SHOT, TOUR_FINISH, TOUR_IMAGES, TOUR_IMAGE_FULL}) {
            while (k.method_1436()) any = true;
        }
        return any;
    }
}
