// Стенд: net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint (точка входа "fabric-datagen") — простая замена для запуска мода, не сам Fabric API.
package net.fabricmc.fabric.api.datagen.v1;

public interface DataGeneratorEntrypoint {
    void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator);
}
