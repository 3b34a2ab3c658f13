/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): one entity's attribute: a base value and
 * its modifiers, combined as Minecraft does (additions, then base multipliers, then total ones).
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public double m_22115_() { return base; }

    public AttributeInstance copy() {
        AttributeInstance copy = new AttributeInstance(attribute, base);
        copy.modifiers.putAll(modifiers);
        return copy;
    }

    public void m_22125_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void m_22120_(UUID id) { modifiers.remove(id); }

    public double m_22135_() {
        double value = base;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADDITION) value += m.amount();
        double result = value;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.amount();
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1 + m.amount();
        // A NaN result stays NaN here, whereas Minecraft's ranged attribute turns NaN into the
        // minimum before clamping.
        return Math.max(attribute.min(), Math.min(attribute.max(), result));
    }
}
