// Стенд: net.minecraft.class_638 (мир на клиенте) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_638 extends class_1937 {
    private static final Key OVERWORLD = new Key(class_2960.method_60655("minecraft", "overworld"));
    /** Стенд: игроки в мире — свой и добавленные командой spawn. */
    public final List<class_1297> players = new CopyOnWriteArrayList<>();

    public class_638() { super(true); }

    public Key method_27983() { return OVERWORLD; }

    /** Ключ измерения. */
    public record Key(class_2960 id) {
        public class_2960 method_29177() { return id; }
    }
}
