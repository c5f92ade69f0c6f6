// Стенд: net.fabricmc.loader.api.MappingResolver (Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.loader.api;

public interface MappingResolver {
    /** У стенда всегда "intermediary": классы игры названы как class_310. */
    String getCurrentRuntimeNamespace();
}
