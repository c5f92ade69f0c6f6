// Стенд: net.fabricmc.loader.api.Version (версия мода, Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
