package ru.obdevel.sptour.client.module;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Загрузчик классов модуля из скачанного jar прямо в памяти: файлы jar читаются в карту,
 * классы модуля определяются из неё, классы мода и игры приходят от родителя.
 */
@Environment(EnvType.CLIENT)
final class InMemoryClassLoader extends ClassLoader {
    private final Map<String, byte[]> entries = new HashMap<>();

    InMemoryClassLoader(byte[] jar, ClassLoader parent) throws IOException {
        super(parent);
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                if (!e.isDirectory()) entries.put(e.getName(), in.readAllBytes());
            }
        }
    }

    /** Содержимое файла из jar модуля или {@code null}. */
    byte[] resource(String name) {
        return entries.get(name);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] b = entries.get(name.replace('.', '/') + ".class");
        if (b == null) throw new ClassNotFoundException(name);
        return defineClass(name, b, 0, b.length);
    }
}
