/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the damage type tags the mod asks about.
 */
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268745_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("is_fire"));
    /**
     * Membership here is fixed in code, and is_fire holds on_fire alone. Minecraft loads this tag
     * from data, and there it also lists other fire damage types.
     */
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> MEMBERS = Map.of(f_268745_, Set.of(DamageTypes.ON_FIRE));

    private DamageTypeTags() {
    }

    public static boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        return MEMBERS.getOrDefault(tag, Set.of()).contains(type);
    }
}
