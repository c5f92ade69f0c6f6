// Стенд: net.fabricmc.api.ModInitializer (точка входа "main" в Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
