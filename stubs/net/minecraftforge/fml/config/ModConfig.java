/*
 * Stand-in for Forge 1.20.1 (not served): one config spec a mod registered, and its file.
 */
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    /** <modid>-<type>.toml; the loader reads it from config/ under the working directory. */
    public String getFileName() {
        return modId + "-" + type.extension() + ".toml";
    }
}
