// Стенд: net.minecraft.class_746 (игрок на клиенте) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import stubs.client.Game;

public class class_746 extends class_1297 {
    public class_746(class_638 world, class_320 session) {
        super(world, session.method_1676(), session.method_44717());
    }

    /** Сообщение игроку: в чат или над хотбаром. */
    public void method_7353(class_2561 text, boolean overlay) {
        Game.print((overlay ? "[actionbar] " : "[chat] ") + text.getString());
    }
}
