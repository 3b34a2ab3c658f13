/*
 * Declares the mod's sound events in a DeferredRegister under MOD_ID, which SlothMod attaches to
 * the mod event bus during construction.
 */
package com.alvevo.sloth;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Reauth Sloth's own sound events. */
public final class SlothSounds {

    private SlothSounds() {}

    /**
     * Static fields initialise in the order they are written, so SOUNDS must stay above the fields
     * that call register, or those calls would find it null.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, SlothMod.MOD_ID);

    public static final RegistryObject<SoundEvent> MY_MIND_TREMBLES =
            register("my_mind_trembles");

    public static final RegistryObject<SoundEvent> ROMANEE_CONTI =
            register("romanee_conti");

    private static RegistryObject<SoundEvent> register(String name) {
        // Each name becomes the id MOD_ID:name, and the event is only created when the register
        // fires.
        return SOUNDS.register(name,
                () -> SoundEvent.m_262824_(new ResourceLocation(SlothMod.MOD_ID, name)));
    }

    /** Hook into the mod event bus from {@link SlothMod}'s constructor. */
    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }
}
