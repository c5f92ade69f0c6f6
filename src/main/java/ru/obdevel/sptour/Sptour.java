/*
 * Fabric's common entry point for the mod; its initialization step does nothing.
 */
package ru.obdevel.sptour;

import net.fabricmc.api.ModInitializer;

public class Sptour implements ModInitializer {
    @Override
    public void onInitialize() {
    }
}
