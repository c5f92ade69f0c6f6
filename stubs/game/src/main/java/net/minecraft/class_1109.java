// Стенд: net.minecraft.class_1109 (проигрываемый звук) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public record class_1109(String id, float pitch) {
    public static class_1109 method_47978(class_3417 sound, float pitch) { return new class_1109(sound.id(), pitch); }
}
