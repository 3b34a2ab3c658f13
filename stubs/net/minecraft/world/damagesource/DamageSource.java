/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): one hit's damage type and who dealt it.
 */
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causing;

    /** The direct entity is not kept: the stand-in asks a source only for who caused it. */
    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) {
        this.type = type;
        this.causing = causing;
    }

    public Entity m_7639_() { return causing; }

    /** is(ResourceKey) */
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.is(key); }

    /** is(TagKey) */
    public boolean m_269533_(TagKey<DamageType> tag) { return DamageTypeTags.contains(tag, type.key()); }
}
