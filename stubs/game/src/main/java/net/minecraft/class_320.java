// Стенд: net.minecraft.class_320 (сессия игрока) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record class_320(String name) {
    public String method_1676() { return name; }

    /** UUID офлайн-игрока. */
    public UUID method_44717() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
