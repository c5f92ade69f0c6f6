// Стенд: net.fabricmc.loader.api.ModContainer (найденный мод, Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();
}
