// Стенд: net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator (генератор данных) — простая замена для запуска мода, не сам Fabric API.
// Наборы только учитываются: стенд не пишет файлов.
package net.fabricmc.fabric.api.datagen.v1;

import java.util.List;

public final class FabricDataGenerator {
    private final String modId;
    private final List<String> packs;

    /** packs — общий на запуск список: в него пишется id мода за каждый созданный набор. */
    public FabricDataGenerator(String modId, List<String> packs) {
        this.modId = modId;
        this.packs = packs;
    }

    public Pack createPack() {
        packs.add(modId);
        return new Pack();
    }

    public static final class Pack {
    }
}
