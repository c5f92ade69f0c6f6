package ru.obdevel.sptour.client.api;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;

import org.slf4j.Logger;

import ru.obdevel.sptour.client.SptourConfig;
import ru.obdevel.sptour.client.net.ApiClient;

/**
 * Всё, что ядро даёт подключаемому модулю.
 */
@Environment(EnvType.CLIENT)
public interface ModuleContext {
    /**
     * What the core hands to each module in SptourModule.onEnable.
     */
    String moduleVersion();

    ApiClient api();

    GuideInfo guide();

    boolean isActive();

    SptourConfig config();

    boolean isOnAllowedServer();

    Logger logger();

    /** Добавить пункт в меню. */
    void addMenuEntry(String label, Runnable action);

    /**
     * Добавить плитку в меню; {@code order} определяет её место.
     *
     * @param subtitle поставщик подписи плитки
     */
    void addMenuTile(int order, class_1792 icon, String title, Supplier<String> subtitle, Runnable action);

    @Environment(EnvType.CLIENT)
    record GuideInfo(String id, String displayName, String role) {
        public boolean isAdmin() {
            // The literal comes first, so a null role gives false.
            return "admin".equals(role);
        }
    }
}
