/*
 * Builds damage sources for the Unseen Hands from one fixed damage type key, which is looked up in
 * the level's registry on every call. SlothCompatibility tests kills against the same key.
 */
package com.alvevo.sloth;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Damage dealt by the Unseen Hands.
 *
 * <p>The source uses the registered {@code reauthsloth:unseen_hands} damage type and is
 * credited to the bearer, as both the direct and the causing entity.
 */
public final class SlothDamage {
    public static final ResourceKey<DamageType> UNSEEN_HANDS = ResourceKey.m_135785_(
            Registries.f_268580_, ResourceLocation.m_135820_("reauthsloth:unseen_hands"));

    private SlothDamage() {
    }

    /**
     * Passes the bearer as both the direct and the causing entity, so kill handlers see the bearer
     * as the attacker.
     */
    public static DamageSource by(Level level, Entity bearer) {
        return new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(UNSEEN_HANDS),
                bearer, bearer);
    }
}
