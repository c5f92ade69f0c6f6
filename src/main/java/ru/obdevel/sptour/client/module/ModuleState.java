package ru.obdevel.sptour.client.module;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import ru.obdevel.sptour.client.SptourConfig;

/**
 * Защита модулей от отката: для каждого пространства имён хранится наибольший
 * принятый signedAt. Запись делается после загрузки модуля; ошибки чтения и
 * записи файла игнорируются.
 */
@Environment(EnvType.CLIENT)
final class ModuleState {

    private static final Path FILE = SptourConfig.dir().resolve("module-state.json");
    private static final Gson GSON = new Gson();

    private ModuleState() {
    }

    /**
     * A missing, unreadable or unparsable file gives an empty object. Every namespace then has a
     * floor of 0.
     */
    private static synchronized JsonObject read() {
        try {
            if (Files.exists(FILE)) {
                JsonObject o = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), JsonObject.class);
                if (o != null) return o;
            }
        } catch (Exception ignored) {
        }
        return new JsonObject();
    }

    /** Наибольший принятый signedAt для этого пространства имён (0 — модуль ещё не ставился). */
    static synchronized long lastSignedAt(String ns) {
        JsonObject o = read();
        return o.has(ns) ? o.get(ns).getAsLong() : 0L;
    }

    /**
     * Synchronized so that two accepts in this process cannot lose each other's read-modify-write.
     */
    static synchronized void accept(String ns, long signedAt) {
        JsonObject o = read();
        // The stored value only ever grows. An equal or lower signedAt changes nothing.
        if (o.has(ns) && o.get(ns).getAsLong() >= signedAt) return;
        o.addProperty(ns, signedAt);
        try {
            // If writing fails, the new floor is not kept. The next lastSignedAt reads the old
            // value from disk.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
