/*
 * Finds a block item a player can build with and places one of it into the world. material prefers
 * an item in either hand, then the inventory's largest stack, and accepts only items that pass
 * solid. place checks the spot with free and a collision test, finds a matching slot, and sets the
 * block. Only after that does it take one item and play the block's sound.
 */
package com.alvevo.sloth;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Block placement helpers. */
public final class Builds {
    private Builds() {}

    /** Whether the position can be built into: replaceable and without fluid. */
    public static boolean free(Level level, BlockPos where) {
        return level.m_8055_(where).m_247087_() && level.m_6425_(where).m_76178_();
    }

    /** Whether the position already holds the block that the item places. */
    public static boolean holds(Level level, BlockPos where, Item block) {
        return block instanceof BlockItem item && level.m_8055_(where).m_60713_(item.m_40614_());
    }

    /** The block item to build with: a held one, else the largest stack in the inventory. */
    public static Item material(ServerPlayer player) {
        // Hands are checked in InteractionHand order, so a suitable main-hand item wins over the
        // off hand.
        for (InteractionHand hand : InteractionHand.values()) {
            Item held = solid(player, player.m_21120_(hand));
            if (held != null) return held;
        }
        Item best = null;
        int most = 0;
        Inventory bag = player.m_150109_();
        for (int slot = 0; slot < bag.m_6643_(); slot++) {
            ItemStack stack = bag.m_8020_(slot);
            // Sizes are compared per stack, not as totals per item, so one stack of 64 beats two
            // of 40. The strict > keeps the earlier slot on ties, and the method returns null when
            // no stack qualifies.
            if (solid(player, stack) != null && stack.m_41613_() > most) {
                most = stack.m_41613_();
                best = stack.m_41720_();
            }
        }
        return best;
    }

    /** The stack's item if it places a block with a full collision shape, else null. */
    private static Item solid(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof BlockItem item)) return null;
        BlockState state = item.m_40614_().m_49966_();
        // Tested at the fixed position BlockPos.f_121853_ with the block's default state, so the
        // answer never depends on where the block will go.
        return state.m_60838_(player.m_9236_(), BlockPos.f_121853_) ? item : null;
    }

    /** Places the block, taking one from the inventory unless creative. */
    public static boolean place(ServerPlayer player, BlockPos where, Item block) {
        Level level = player.m_9236_();
        if (!free(level, where)) return false;

        // block must be a BlockItem, as material returns; any other Item throws ClassCastException
        // here.
        BlockState state = ((BlockItem) block).m_40614_().m_49966_();
        if (!level.m_45752_(state, where, CollisionContext.m_82749_())) return false;    // not inside an entity

        // -1 means no slot: creative players spend nothing, while for others it means the item is
        // not in the inventory.
        int slot = player.m_7500_() ? -1 : slotOf(player, block);
        if (!player.m_7500_() && slot < 0) return false;

        // If setting the block fails, nothing has been taken from the inventory yet.
        if (!level.m_46597_(where, state)) return false;

        if (slot >= 0) {
            player.m_150109_().m_8020_(slot).m_41774_(1);
            player.f_36096_.m_38946_();    // sync the inventory to the client
        }
        // A null player means the sound is sent to everyone nearby, the placer included, at pitch
        // 0.9.
        level.m_5594_(null, where, state.m_60827_().m_56777_(), SoundSource.BLOCKS, 1, 0.9f);
        return true;
    }

    private static int slotOf(ServerPlayer player, Item block) {
        Inventory bag = player.m_150109_();
        for (int slot = 0; slot < bag.m_6643_(); slot++) {
            ItemStack stack = bag.m_8020_(slot);
            // The first matching slot wins, whatever its size.
            if (!stack.m_41619_() && stack.m_41720_() == block) return slot;
        }
        return -1;
    }
}
