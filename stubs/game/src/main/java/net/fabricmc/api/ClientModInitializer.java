// Стенд: net.fabricmc.api.ClientModInitializer (точка входа "client" в Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
