/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a player's game mode and block breaking.
 */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType mode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() { return mode; }

    public void setMode(GameType mode) { this.mode = mode; }

    /** destroyBlock: Forge's BreakEvent, then the block goes and, outside creative, drops itself. */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_60800_(level, pos) < 0 || mode == GameType.SPECTATOR) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player))) return false;
        level.m_46597_(pos, Blocks.AIR.m_49966_());
        boolean drops = !state.m_60834_() || player.m_21205_().m_41735_(state);
        if (mode != GameType.CREATIVE && drops) {
            // Drops here are one stack for each block item whose block is the broken one, made at
            // the block's centre. Minecraft instead drops what the block's loot table gives.
            for (Item item : Items.ALL) {
                if (item instanceof BlockItem block && block.m_40614_() == state.m_60734_()) {
                    ItemEntity drop = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.25, pos.m_123343_() + 0.5, new ItemStack(item));
                    level.m_7967_(drop);
                }
            }
        }
        return true;
    }
}
