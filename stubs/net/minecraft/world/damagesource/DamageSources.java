/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): makes the level's common damage sources.
 */
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess registries) {
        types = registries.m_175515_(Registries.f_268580_);
    }

    private DamageSource source(ResourceKey<DamageType> key, Entity causing) {
        return new DamageSource(types.m_246971_(key), causing, causing);
    }

    /** generic */
    public DamageSource m_269264_() { return source(DamageTypes.GENERIC, null); }

    /** genericKill */
    public DamageSource m_287172_() { return source(DamageTypes.GENERIC_KILL, null); }

    /** drown */
    public DamageSource m_269063_() { return source(DamageTypes.DROWN, null); }

    public DamageSource fall() { return source(DamageTypes.FALL, null); }

    public DamageSource onFire() { return source(DamageTypes.ON_FIRE, null); }

    /** playerAttack */
    public DamageSource m_269075_(Player attacker) { return source(DamageTypes.f_268722_, attacker); }

    /** mobAttack */
    public DamageSource m_269333_(Entity attacker) { return source(DamageTypes.MOB_ATTACK, attacker); }

    /** explosion */
    public DamageSource m_269036_(Entity direct, Entity causing) {
        // The direct entity is dropped, since source passes the causing entity as both direct and
        // causing. Minecraft keeps the two apart.
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, causing);
    }
}
