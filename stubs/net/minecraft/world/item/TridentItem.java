/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an item kind the mod tests for.
 */
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(String id) {
        super(id, 0);
    }
}
