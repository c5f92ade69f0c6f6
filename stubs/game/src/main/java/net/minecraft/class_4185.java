// Стенд: net.minecraft.class_4185 (кнопка) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public class class_4185 implements class_364 {
    public boolean field_22764 = true;
    /** Стенд: активна ли кнопка, положение и размер. */
    public boolean active = true;
    public int x, y, width, height;
    private final class_2561 text;
    private final Press onPress;

    private class_4185(class_2561 text, Press onPress) {
        this.text = text;
        this.onPress = onPress;
    }

    /**
     * The size stays zero until method_46434 is called, unlike Minecraft, whose builder defaults
     * to 150 by 20.
     */
    public static Builder method_46430(class_2561 text, Press onPress) { return new Builder(new class_4185(text, onPress)); }

    public class_2561 method_25369() { return text; }

    /** Стенд: нажатие кнопки. */
    public void press() {
        if (active) onPress.onPress(this);
    }

    public interface Press {
        void onPress(class_4185 button);
    }

    public static final class Builder {
        private final class_4185 b;

        private Builder(class_4185 b) { this.b = b; }

        public Builder method_46434(int x, int y, int width, int height) {
            b.x = x;
            b.y = y;
            b.width = width;
            b.height = height;
            return this;
        }

        public class_4185 method_46431() { return b; }
    }
}
