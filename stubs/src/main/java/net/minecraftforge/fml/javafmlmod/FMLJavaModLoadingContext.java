// Stand-in for Forge's FMLJavaModLoadingContext: handed to a mod's constructor.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private final String modId;
    private final IEventBus modEventBus = IEventBus.create();
    private final List<ModConfig> configs = new ArrayList<>();

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
    }

    /**
     * Only adds the config to the list that getConfigs returns; Forge also hands each new
     * ModConfig to its config tracker, which loads the file.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
