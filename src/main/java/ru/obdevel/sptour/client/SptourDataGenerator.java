/*
 * Fabric data generation entrypoint, loaded only on the client, that creates one pack and adds no
 * providers to it.
 */
package ru.obdevel.sptour.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

@Environment(EnvType.CLIENT)
public class SptourDataGenerator implements DataGeneratorEntrypoint {

    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // The returned pack is not kept, so nothing is registered on it.
        fabricDataGenerator.createPack();
    }
}
