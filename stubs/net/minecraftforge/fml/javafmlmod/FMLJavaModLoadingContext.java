/*
 * Stand-in for Forge 1.20.1 (not served): the Java mod context, which carries the mod's event bus.
 */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private final IEventBus modEventBus;

    /** Made by ModLoader for each mod. */
    public FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    /** The context of the mod being loaded (null outside mod loading and mod bus events). */
    public static FMLJavaModLoadingContext get() {
        return ModLoadingContext.get().extension();
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
