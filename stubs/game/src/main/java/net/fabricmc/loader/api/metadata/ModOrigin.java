// Стенд: net.fabricmc.loader.api.metadata.ModOrigin (откуда загружен мод, Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    /** jar-файл или каталог, где найден fabric.mod.json мода (для Kind.PATH). */
    List<Path> getPaths();

    enum Kind {
        PATH, NESTED, UNKNOWN
    }
}
