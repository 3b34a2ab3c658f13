/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: blocks broken
 * for a while. A broken block comes back after RESTORE_TICKS, unless something else took its place.
 */
package com.alvevo.authcore.world;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TempBlocks {
    /** Ticks a broken block stays away: 10 seconds. */
    public static final int RESTORE_TICKS = 200;
    /** Level event id of a block breaking (particles and sound). */
    private static final int BREAK_EVENT = 2001;

    private record Broken(Level level, BlockPos pos, BlockState was, long back) {
    }

    /** Broken blocks by level and position. */
    private static final Map<String, Broken> BROKEN = new LinkedHashMap<>();

    private TempBlocks() {
    }

    /** Breaks the block for RESTORE_TICKS (particles when effects); false for air, liquid or unbreakable. */
    public static synchronized boolean breakBlock(Level level, BlockPos pos, boolean effects) {
        if (level.f_46443_) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_60800_(level, pos) < 0) return false;
        BlockPos at = pos.m_7918_(0, 0, 0);
        String key = level.m_46472_() + "@" + at.m_123341_() + "," + at.m_123342_() + "," + at.m_123343_();
        if (effects) level.m_46796_(BREAK_EVENT, at, Block.m_49956_(state));
        level.m_46597_(at, Blocks.AIR.m_49966_());
        // A block broken again while away keeps its first state and time.
        BROKEN.putIfAbsent(key, new Broken(level, at, state, level.m_46467_() + RESTORE_TICKS));
        return true;
    }

    /** Puts back every block whose time is up, where the spot is still empty. */
    public static void tick(MinecraftServer server) {
        List<Broken> due = new ArrayList<>();
        synchronized (TempBlocks.class) {
            for (Iterator<Broken> it = BROKEN.values().iterator(); it.hasNext(); ) {
                Broken b = it.next();
                if (b.level().m_46467_() < b.back()) continue;
                due.add(b);
                it.remove();
            }
        }
        for (Broken b : due) {
            if (b.level().m_8055_(b.pos()).m_60795_()) b.level().m_46597_(b.pos(), b.was());
        }
    }
}
