// Stand-in for Forge's ModConfig: a mod's config spec and the file it lives in.
package net.minecraftforge.fml.config;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    /**
     * Relative to the config folder of the game directory.
     */
    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
