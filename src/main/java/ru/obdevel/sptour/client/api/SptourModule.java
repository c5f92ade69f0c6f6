package ru.obdevel.sptour.client.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Подключаемый модуль. Получает от ядра {@link ModuleContext}.
 */
@Environment(EnvType.CLIENT)
public interface SptourModule {
    /** Подключить модуль. */
    void onEnable(ModuleContext context);

    /** Модуль отключён. */
    default void onDisable() {}
}
