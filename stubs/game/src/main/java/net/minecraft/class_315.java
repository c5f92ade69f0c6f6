// Стенд: net.minecraft.class_315 (настройки игры, options.txt) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_315 {
    private final Path file;

    public class_315(Path gameDir) { file = gameDir.toAbsolutePath().resolve("options.txt"); }

    /** Сохраняет привязки клавиш строками key_<имя>:<код>. */
    public void method_1640() {
        List<String> lines = new ArrayList<>();
        for (class_304 k : class_304.ALL) lines.add("key_" + k.name + ":" + k.bound.method_1444());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            System.err.println("Не удалось сохранить " + file + ": " + e);
        }
    }

    /** Стенд: код клавиши, сохранённый для привязки, или null. */
    public Integer saved(String name) {
        try {
            for (String l : Files.readAllLines(file)) {
                if (l.startsWith("key_" + name + ":")) return Integer.valueOf(l.substring(name.length() + 5).trim());
            }
        } catch (IOException | NumberFormatException ignored) {
            // нет файла или строка испорчена — клавиша по умолчанию
        }
        return null;
    }
}
