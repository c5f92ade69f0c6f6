// Стенд: owo-lib ButtonComponent (кнопка) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.UIComponent;

import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_2561;

public class ButtonComponent extends UIComponent {
    protected final class_2561 text;
    protected final Consumer<ButtonComponent> onPress;
    protected boolean active = true;

    protected ButtonComponent(class_2561 text, Consumer<ButtonComponent> onPress) {
        super(Sizing.content(), Sizing.content());
        this.text = text;
        this.onPress = onPress;
    }

    public class_2561 method_25369() { return text; }

    public boolean active() { return active; }

    public ButtonComponent active(boolean active) {
        this.active = active;
        return this;
    }

    /** Клавиша на кнопке: Enter, пробел или Enter цифрового блока нажимают активную кнопку. */
    public boolean method_25306(class_11908 input) {
        if (!active || input.key() != 257 && input.key() != 32 && input.key() != 335) return false;
        onPress.accept(this);
        return true;
    }
}
