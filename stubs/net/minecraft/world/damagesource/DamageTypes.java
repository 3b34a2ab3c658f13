/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the vanilla damage types the mod and the
 * stand-in host use, and a key for every data/<namespace>/damage_type/*.json on the class path.
 */
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> f_268722_ = key("player_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }

    /** Fills a level's damage type registry: the vanilla types above, then the data packs' jsons, by name. */
    public static void bootstrap(Registry<DamageType> registry) {
        for (ResourceKey<DamageType> key : List.of(GENERIC, GENERIC_KILL, f_268722_, MOB_ATTACK, EXPLOSION,
                PLAYER_EXPLOSION, DROWN, FALL, ON_FIRE)) {
            registry.register(key);
        }
        ResourceManager.DATA.m_214159_("damage_type", ".json").keySet().forEach(id -> {
            String name = id.m_135815_().substring("damage_type/".length(), id.m_135815_().length() - 5);
            registry.register(key(id.m_135827_() + ":" + name));
        });
    }
}
