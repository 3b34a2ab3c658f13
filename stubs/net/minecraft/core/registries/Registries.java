/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the keys of the registries the mod names.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;

/**
 * Only these five registry keys exist here, of the many in Minecraft's Registries.
 */
public final class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.root("block");
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = ResourceKey.root("entity_type");
    public static final ResourceKey<Registry<MenuType<?>>> f_256798_ = ResourceKey.root("menu");
    public static final ResourceKey<Registry<DamageType>> f_268580_ = ResourceKey.root("damage_type");
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = ResourceKey.root("sound_event");

    private Registries() {
    }
}
