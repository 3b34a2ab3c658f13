/*
 * Stand-in for Forge 1.20.1 (not served): the context of the mod being loaded.
 */
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    /** Every config registered so far, in order; the loader loads them after construction. */
    static final List<ModConfig> CONFIGS = new ArrayList<>();

    private String activeModId;
    private Object extension;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** The language-specific context of the active mod (an FMLJavaModLoadingContext). */
    @SuppressWarnings("unchecked")
    public <T> T extension() {
        return (T) extension;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        if (activeModId == null) {
            throw new IllegalStateException("registerConfig called while no mod is loading");
        }
        CONFIGS.add(new ModConfig(type, spec, activeModId));
    }

    static void setActive(String modId, Object context) {
        INSTANCE.activeModId = modId;
        INSTANCE.extension = context;
    }
}
