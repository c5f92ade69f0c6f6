// Стенд: net.fabricmc.loader.api.FabricLoader (Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import stubs.client.Loader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Loader.INSTANCE;
    }

    /** Мод по id: найденный по fabric.mod.json или "minecraft" (сама игра-стенд). */
    Optional<ModContainer> getModContainer(String id);

    /** <каталог игры>/config. */
    Path getConfigDir();

    /** Свойство fabric.development, читается при каждом вызове. */
    boolean isDevelopmentEnvironment();

    MappingResolver getMappingResolver();
}
