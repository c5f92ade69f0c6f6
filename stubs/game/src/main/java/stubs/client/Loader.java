// Загрузчик клиента-стенда вместо Fabric Loader: находит моды по fabric.mod.json на пути классов,
// отдаёт их версии, места, точки входа и конфигурации миксинов.
package stubs.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class Loader implements FabricLoader {
    public static final Loader INSTANCE = new Loader();

    /** Моды по id в порядке нахождения; первым — "minecraft", сама игра-стенд. Ищутся при первом обращении. */
    private Map<String, Mod> mods;

    /** Мод: он же свой ModOrigin (PATH с jar-файлом или каталогом, где найден fabric.mod.json). */
    record Mod(String id, String version, List<Path> paths, JsonObject json) implements ModContainer, ModOrigin {
        @Override
        public ModMetadata getMetadata() {
            return () -> () -> version;
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }

        @Override
        public Kind getKind() {
            return paths.isEmpty() ? Kind.UNKNOWN : Kind.PATH;
        }

        @Override
        public List<Path> getPaths() {
            return paths;
        }
    }

    /** Ищет моды при первом вызове: после того как агент добавил jar-файлы из mods на путь классов. */
    private synchronized Map<String, Mod> mods() {
        if (mods != null) return mods;
        Map<String, Mod> found = new LinkedHashMap<>();
        found.put("minecraft", new Mod("minecraft", "1.21.10", List.of(), new JsonObject()));
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                JsonObject json;
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(r).getAsJsonObject();
                }
                URLConnection c = url.openConnection();
                Path origin = c instanceof JarURLConnection j ? Path.of(j.getJarFileURL().toURI()) : Path.of(url.toURI()).getParent();
                String id = json.get("id").getAsString();
                found.putIfAbsent(id, new Mod(id, json.get("version").getAsString(), List.of(origin), json));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось прочитать fabric.mod.json модов", e);
        }
        return mods = found;
    }

    /** Каталог игры: свойство sptour.gameDir, по умолчанию run. */
    public static Path gameDir() {
        return Path.of(System.getProperty("sptour.gameDir", "run"));
    }

    /** Создаёт точки входа key всех модов (конструктором без аргументов) и отдаёт каждую action вместе с id мода. */
    public static <T> void each(String key, Class<T> type, BiConsumer<String, T> action) {
        for (Mod m : INSTANCE.mods().values()) {
            for (String name : strings(m.json.getAsJsonObject("entrypoints"), key)) {
                try {
                    action.accept(m.id, type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Не удалось создать точку входа " + key + " мода " + m.id + ": " + name, e);
                }
            }
        }
    }

    /** Конфигурации миксинов всех модов (поле "mixins" в fabric.mod.json). */
    static List<String> mixinConfigs() {
        List<String> all = new ArrayList<>();
        for (Mod m : INSTANCE.mods().values()) all.addAll(strings(m.json, "mixins"));
        return all;
    }

    /** Строки массива obj[key]; нет массива — пусто. */
    private static List<String> strings(JsonObject obj, String key) {
        List<String> out = new ArrayList<>();
        if (obj != null && obj.has(key)) obj.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public Path getConfigDir() {
        return gameDir().resolve("config");
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public MappingResolver getMappingResolver() {
        return () -> "intermediary";
    }
}
