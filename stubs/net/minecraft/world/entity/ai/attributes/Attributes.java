/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the attributes the mod reads.
 */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute f_22276_ = new Attribute("max_health", 20, 1, 1024);
    public static final Attribute f_22278_ = new Attribute("knockback_resistance", 0, 0, 1);
    public static final Attribute f_22279_ = new Attribute("movement_speed", 0.7, 0, 1024);
    public static final Attribute f_22281_ = new Attribute("attack_damage", 2, 0, 2048);
    public static final Attribute f_22284_ = new Attribute("armor", 0, 0, 30);

    private Attributes() {
    }
}
