// Java-агент клиента-стенда: один раз на JVM, до загрузки первого класса net.minecraft, подключает jar-файлы
// из <каталог игры>/mods, запускает Mixin (сторона — клиент) и вплетает миксины модов в классы игры.
// Запускается сам при java -jar (Launcher-Agent-Class) или через -javaagent (Premain-Class).
package stubs.client;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Agent {
    private static boolean started;

    public static void premain(String args, Instrumentation inst) throws IOException {
        agentmain(args, inst);
    }

    public static synchronized void agentmain(String args, Instrumentation inst) throws IOException {
        if (started) return;
        started = true;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Loader.gameDir().resolve("mods"), "*.jar")) {
            for (Path jar : jars) inst.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
        } catch (NoSuchFileException ignored) {
            // Каталога mods нет — моды только на пути классов.
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Loader.mixinConfigs().forEach(Mixins::addConfiguration);
        IMixinTransformer mixer = ClientMixinService.transformer();
        ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Классы, загруженные во время вплетения, идут как есть: Mixin не вызывается повторно.
                if (name == null || !name.startsWith("net/minecraft/") || redefined != null || busy.get()) return null;
                busy.set(true);
                try {
                    String dotted = name.replace('/', '.');
                    return mixer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable e) {
                    // JVM молча проглотила бы ошибку и загрузила класс без миксинов; как и в игре, это падение.
                    System.err.println("Не удалось применить миксины к " + name);
                    e.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                } finally {
                    busy.set(false);
                }
            }
        });
    }
}
