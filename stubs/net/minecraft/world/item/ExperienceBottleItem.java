/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an item kind the mod tests for.
 */
package net.minecraft.world.item;

public class ExperienceBottleItem extends Item {
    public ExperienceBottleItem(String id) {
        super(id, 0);
    }
}
