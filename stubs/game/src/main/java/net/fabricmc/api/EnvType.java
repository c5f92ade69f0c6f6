// Стенд: net.fabricmc.api.EnvType (сторона: клиент или сервер, Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.api;

public enum EnvType {
    CLIENT, SERVER
}
