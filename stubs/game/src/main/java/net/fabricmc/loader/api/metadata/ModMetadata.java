// Стенд: net.fabricmc.loader.api.metadata.ModMetadata (данные fabric.mod.json, Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
