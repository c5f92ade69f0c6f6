package ru.obdevel.sptour.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Настройки мода, хранятся в {@code config/sptour/config.json}.
 *
 * <p>Поля {@link #project}, {@link #siteUrl} и {@link #servers} задаются проектом через {@link #apply};
 * {@link SptourClient#isOnAllowedServer()} сравнивает адрес сервера со списком {@link #servers}
 * по нормализованному виду (без порта и регистра).
 */
@Environment(EnvType.CLIENT)
public final class SptourConfig {

    /** Локальный dev-сервер сайта. */
    public static final String LOCAL_SITE_URL = "http://localhost:3000";

    /**
     * HTML escaping is off so characters such as < and = stay readable in the saved file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Ключ проекта, с которым работает мод. */
    public String project = Project.SPM.key;

    /** Базовый URL сайта проекта. */
    public String siteUrl = Project.SPM.site();

    /** Серверы, на которых мод работает (адреса как в serverlist). По умолчанию — набор проекта. */
    public List<String> servers = new ArrayList<>(Project.SPM.servers);

    /** Ближние точки. По умолчанию выключены. */
    public boolean pointsNearby = false;

    /** Видимость всех точек (переключается {@link SptourClient#togglePoints()}). Дефолт — показаны. */
    public boolean pointsVisible = true;

    /** Рисовать HUD точек. Дефолт — включено. */
    public boolean pointsHud = true;

    public int pointsMaxDistance = 3000;

    /** Участвовать в наполнении карты. Дефолт — включено. */
    public boolean mapContribute = true;

    /** Отсылать ли позицию анонимно; {@code null} — выбор ещё не сделан. */
    public Boolean anonymousLocation = null;

    /** Версия раскладки клавиш, до которой донесена миграция ({@link SptourKeys#migrate}); 0 — миграции ещё не было. */
    public int keysVersion = 0;

    /**
     * The field is transient so Gson neither writes the path into the JSON nor reads it back.
     */
    private transient Path file;

    public static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("sptour");
    }

    /** Загружает конфиг с диска или создаёт новый с адресами по умолчанию. */
    public static SptourConfig load() {
        Path file = dir().resolve("config.json");
        SptourConfig cfg = null;
        // A missing file, a parse error or an empty file (Gson returns null) all fall back to
        // defaults.
        if (Files.isRegularFile(file)) {
            try {
                cfg = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), SptourConfig.class);
            } catch (Exception e) {
                SptourClient.LOGGER.warn("Не удалось прочитать {}, использую значения по умолчанию", file, e);
            }
        }
        if (cfg == null) cfg = new SptourConfig();
        // A blank or absent project key falls back to SPM.
        if (cfg.project == null || cfg.project.isBlank()) cfg.project = Project.SPM.key;
        cfg.file = file;
        // siteUrl and servers from the file are always overwritten by the project's values.
        // Because apply saves, every load rewrites the file.
        cfg.apply(Project.byKey(cfg.project)); // сайт и серверы всегда берутся из проекта
        return cfg;
    }

    /** Проект, сохранённый в конфиге. */
    public Project project() {
        return Project.byKey(project);
    }

    /** Переключает сайт и серверы на проект и сохраняет. */
    public synchronized void apply(Project p) {
        project = p.key;
        siteUrl = p.site();
        // The list is copied, so editing servers never changes the project's own list.
        servers = new ArrayList<>(p.servers);
        save();
    }

    public synchronized void save() {
        try {
            // The directory is created on the first save.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SptourClient.LOGGER.warn("Не удалось сохранить {}", file, e);
        }
    }
}
