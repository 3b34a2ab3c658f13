/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an item kind, with its numeric id, its
 * durability and, for tools, the blocks it digs and how fast.
 */
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;

public class Item {
    public final String id;
    private final int maxDamage;
    private final int maxStack;

    public Item(String id, int maxDamage) {
        this.id = id;
        this.maxDamage = maxDamage;
        this.maxStack = maxDamage > 0 ? 1 : 64;
    }

    /** getId */
    public static int m_41393_(Item item) { return Items.ALL.indexOf(item); }

    /** byId */
    public static Item m_41445_(int id) { return id >= 0 && id < Items.ALL.size() ? Items.ALL.get(id) : Items.f_41852_; }

    /** getDescriptionId */
    public String m_5524_() {
        String[] key = id.split(":");
        return (this instanceof BlockItem ? "block." : "item.") + key[0] + "." + key[1];
    }

    public int maxDamage() { return maxDamage; }

    public int maxStack() { return maxStack; }

    public float speedOn(BlockState state) { return 1f; }

    public boolean digs(BlockState state) { return false; }

    public boolean can(ToolAction action) { return false; }

    @Override
    public String toString() { return id; }

    /** A tool: digs the blocks of its mineable tag at its speed. */
    public static class Digger extends Item {
        private final TagKey<Block> mines;
        private final float speed;
        private final ToolAction action;

        public Digger(String id, int maxDamage, TagKey<Block> mines, float speed, ToolAction action) {
            super(id, maxDamage);
            this.mines = mines;
            this.speed = speed;
            this.action = action;
        }

        @Override
        public float speedOn(BlockState state) { return state.m_204336_(mines) ? speed : 1f; }

        @Override
        public boolean digs(BlockState state) { return state.m_204336_(mines); }

        @Override
        public boolean can(ToolAction action) { return this.action == action; }
    }
}
