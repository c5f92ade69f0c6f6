// Точка входа клиента-стенда: запускает игру-стенд с модами или, с -Dfabric-api.datagen, генерацию данных.
// Классы игры здесь упоминаются только внутри методов: их загрузка идёт после настройки агента.
package stubs.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

public final class Main {
    /** Аргументы: [--username <имя>] (по умолчанию Player). */
    public static void main(String[] args) {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[++i];
        }
        if (System.getProperty("fabric-api.datagen") != null) {
            List<String> packs = new ArrayList<>();
            Loader.each("fabric-datagen", DataGeneratorEntrypoint.class,
                    (id, e) -> e.onInitializeDataGenerator(new FabricDataGenerator(id, packs)));
            System.out.println("Создано наборов данных: " + packs.size() + (packs.isEmpty() ? "" : " (" + String.join(", ", packs) + ")"));
            System.exit(0);
        }
        launch(username);
        Game.loop(System.in);
        System.exit(0);
    }

    /** Создаёт клиент, вызывает точки входа main и client всех модов и сообщает, что клиент запущен. */
    public static void launch(String username) {
        Game.create(Loader.gameDir(), username);
        Loader.each("main", ModInitializer.class, (id, e) -> e.onInitialize());
        Loader.each("client", ClientModInitializer.class, (id, e) -> e.onInitializeClient());
        Game.started();
    }
}
