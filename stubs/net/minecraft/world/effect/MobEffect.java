/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an effect kind; some change an attribute
 * per level while they last.
 */
package net.minecraft.world.effect;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record MobEffect(String id, Attribute attribute, double perLevel, AttributeModifier.Operation operation) {
    public UUID modifierId() {
        return UUID.nameUUIDFromBytes(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
