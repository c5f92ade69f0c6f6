// Стенд: Fabric API Screens (кнопки экрана) — простая замена для запуска мода, не сам Fabric.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {}

    /** Живой список кнопок экрана: добавленная кнопка становится дочерним элементом экрана. */
    public static List<class_4185> getButtons(class_437 screen) {
        List<class_364> children = screen.method_25396();
        return new AbstractList<>() {
            private List<class_4185> buttons() {
                return children.stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).toList();
            }

            @Override
            public class_4185 get(int i) { return buttons().get(i); }

            @Override
            public int size() { return buttons().size(); }

            @Override
            public void add(int i, class_4185 button) { children.add(button); }

            @Override
            public class_4185 remove(int i) {
                class_4185 b = get(i);
                children.remove(b);
                return b;
            }
        };
    }
}
