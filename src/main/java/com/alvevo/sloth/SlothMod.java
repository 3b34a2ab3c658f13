/*
 * Sets up the mod: the constructor registers a madness predicate and a borrowed-madness callback
 * with authcore, then attaches the entity, menu and sound registers, the configs, networking and
 * GeckoLib. Common setup queues more authcore registrations, and Sonar deafness for certain
 * morphs, to run later on the main thread. The registered types and menu are exposed as static
 * RegistryObjects that other classes resolve once registration has run.
 */
package com.alvevo.sloth;

import com.mojang.logging.LogUtils;
import com.alvevo.authcore.api.BladeCut;
import com.alvevo.authcore.api.BorrowedMadness;
import com.alvevo.authcore.api.Mind;
import com.alvevo.authcore.sonar.Sonar;
import com.alvevo.sloth.entity.LimbEntity;
import com.alvevo.sloth.entity.UnseenHandEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

import software.bernie.geckolib.GeckoLib;

@Mod(SlothMod.MOD_ID)
public class SlothMod {

    public static final String MOD_ID = "reauthsloth";
    public static final Logger LOGGER = LogUtils.getLogger();

    // -------- Registries --------
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.f_256939_, MOD_ID);

    /**
     * Each builder is a supplier, so the type is only built when the deferred register fires. The
     * unseen hand is a MISC entity with a 0.5 by 0.5 box.
     */
    public static final RegistryObject<EntityType<UnseenHandEntity>> UNSEEN_HAND =
            ENTITIES.register("unseen_hand", () -> EntityType.Builder
                    .<UnseenHandEntity>m_20704_(UnseenHandEntity::new, MobCategory.MISC)
                    .m_20699_(0.5f, 0.5f).m_20702_(10).m_20717_(3)
                    .m_20698_().m_20716_().m_20719_()
                    .m_20712_("unseen_hand"));

    /** The severed limb entity. */
    public static final RegistryObject<EntityType<LimbEntity>> LIMB =
            ENTITIES.register("limb", () -> EntityType.Builder
                    .<LimbEntity>m_20704_(LimbEntity::new, MobCategory.MISC)
                    .m_20699_(0.4f, 0.4f).m_20702_(8).m_20717_(3)
                    .m_20698_().m_20712_("limb"));

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.f_256798_, MOD_ID);

    /** Menu type for the tools screen. */
    public static final RegistryObject<MenuType<ToolsMenu>> TOOLS_MENU =
            MENUS.register("tools", () -> IForgeMenuType.create((id, inventory, buf) -> new ToolsMenu(id, inventory)));

    public SlothMod(FMLJavaModLoadingContext context) {
        // A body counts as unbearable for Mind only when it is a ServerPlayer and Moveset.mad is
        // true.
        Mind.registerUnbearable(body ->
                body instanceof ServerPlayer player && Moveset.mad(player));
        BorrowedMadness.onLend(MOD_ID, (host, taken) -> {
            // One of two pose names is chosen from the host's random boolean, and then a sound
            // plays at the host's position with pitch 0.6.
            SlothNetwork.sendPose(host,
                    host.m_217043_().m_188499_() ? "fingereat" : "fingereat2");
            host.m_9236_().m_5594_(null, host.m_20183_(),
                    SoundEvents.f_11912_,
                    SoundSource.PLAYERS, 1f, 0.6f);
        });
        IEventBus bus = context.getModEventBus();

        // Deferred registers must be attached to the mod bus here, in the constructor, before the
        // registry events fire.
        ENTITIES.register(bus);
        MENUS.register(bus);
        SlothSounds.register(bus);
        bus.addListener(this::setup);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SlothConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SlothClientConfig.SPEC);

        SlothNetwork.register();
        GeckoLib.initialize();
    }

    private void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers these registrations until after the parallel setup phase, so they run
        // serially rather than alongside other mods' setup.
        event.enqueueWork(() -> {
            SlothAuthority.register();
            BladeCut.register(Severing::hurtAlong);
            // Sonar treats a body as deaf only when it is morphed into one of the two listed
            // entity types.
            Sonar.deafWhen(body -> Morph.is(body)
                    && (Morph.typeOf(body) == EntityType.f_217015_ || Morph.typeOf(body) == EntityType.f_20549_));
        });
        LOGGER.info("Sloth is available to anyone unlucky enough to fit it.");
    }
}
