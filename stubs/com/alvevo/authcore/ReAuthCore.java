/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the mod class.
 * Its constructor registers the common config (reauthcore-common.toml), the client menu config
 * (reauthcore-client.toml, MenuConfig), the network channel and the player ragdoll entity type.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.client.MenuConfig;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod(ReAuthCore.MOD_ID)
public class ReAuthCore {
    public static final String MOD_ID = "reauthcore";

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.f_256939_, MOD_ID);

    /** reauthcore:player_ragdoll, a limp player body that can be carved and pinned. */
    public static final RegistryObject<EntityType<PlayerRagdollEntity>> PLAYER_RAGDOLL =
            ENTITIES.register("player_ragdoll", () -> EntityType.Builder
                    .<PlayerRagdollEntity>m_20704_(PlayerRagdollEntity::new, MobCategory.MISC)
                    .m_20699_(0.6f, 1.8f).m_20702_(10)
                    .m_20712_("player_ragdoll"));

    public ReAuthCore(FMLJavaModLoadingContext context) {
        ENTITIES.register(context.getModEventBus());
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CoreConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, MenuConfig.SPEC);
        AuthNetwork.register();
    }
}
