/*
 * Drives the player's extra hands through three chores, each run once per call: fetching loose
 * items nearby, digging the blocks that Digs has marked, and filling the holes it reports. Each
 * chore finds its hands by a state number (9, 10 or 12), first releases them all if the mode or
 * the hand authority is off, then trims or tops up the crew to a fixed size. It sends each hand to
 * a target through HandPool and only acts once the hand is close enough. Digging shares one break
 * path, chew, with direct mining, and stopMining resets both the crack overlay and the progress.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Builds;
import com.alvevo.sloth.Digs;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.Tools;
import com.alvevo.sloth.entity.UnseenHandEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Labour {
    /**
     * Largest number of hands fetching items at once.
     */
    public static final int GATHERERS = 3;
    public static final int DIGGERS = 4;
    /**
     * Radius by which the player's box is grown when looking for items; only items that
     * Hands.canSee reports as visible are kept.
     */
    public static final double GATHER_RANGE = 12.0;
    /**
     * Radius of the pickup sweep around a fetching hand once it has arrived.
     */
    public static final double GATHER_SWEEP = 3.0;

    public static void keepGathering(ServerPlayer player) {
        // hand state 9: fetching loose items
        List<Hands.Hand> fetchers = Hands.withState(player, Hands.GATHER);
        if (!HandModes.gathering(player) || !SlothAuthority.hasHands(player)) {
            for (Hands.Hand fetcher : fetchers) Hands.release(fetcher);
            return;
        }

        List<ItemEntity> loose = new ArrayList<>();
        for (ItemEntity item : player.m_9236_().m_45976_(ItemEntity.class,
                player.m_20191_().m_82400_(GATHER_RANGE))) {
            if (Hands.canSee(player, item.m_20182_().m_82520_(0, 0.2, 0))) {
                loose.add(item);
            }
        }
        // Nearest first, so fresh hands and hands without a target claim the closest item.
        loose.sort(Comparator.comparingDouble(item -> item.m_20280_(player)));

        // One hand per item up to GATHERERS: with 5 visible items this is 3, and with 1 item two
        // existing fetchers are released from the end of the list.
        int wanted = Math.min(GATHERERS, loose.size());
        while (fetchers.size() > wanted) Hands.release(fetchers.remove(fetchers.size() - 1));
        while (fetchers.size() < wanted) {
            Hands.Hand fresh = Hands.free(player, 1);
            // No free hand left, so the crew stays smaller this tick.
            if (fresh == null) break;
            fresh.state = Hands.GATHER;
            fresh.slot = Hands.slotOf(player, fresh);
            fresh.size = 0.9f;
            // -1 means no item claimed; the targeting loop below then picks one.
            fresh.markId = -1;
            HandMotion.put(fresh, UnseenHandEntity.shoulderOf(player, fresh.slot));
            fetchers.add(fresh);
        }

        for (Hands.Hand fetcher : fetchers) {
            ItemEntity mark = null;
            // Keeps the previous target only while that entity still exists in the level as an
            // item and its own check still passes, so a hand does not switch items every tick.
            if (fetcher.markId >= 0
                    && player.m_9236_().m_6815_(fetcher.markId) instanceof ItemEntity still
                    && still.m_6084_()) {
                mark = still;
            }
            if (mark == null) {
                for (ItemEntity item : loose) {
                    // Skips items another hand has already claimed, so two fetchers do not chase
                    // the same one.
                    if (Hands.busy(player, fetcher, item.m_19879_())) continue;
                    mark = item;
                    break;
                }
            }
            fetcher.markId = mark == null ? -1 : mark.m_19879_();
            if (mark == null) {
                // Every visible item is taken by another hand, so this one goes back to the pool.
                Hands.release(fetcher);
                continue;
            }
            Vec3 over = mark.m_20182_().m_82520_(0, 0.4, 0);
            HandPool.of(player).place(fetcher, over, HandMotion.Profile.TRAVEL, 0.5);
            // Still farther than the 9.0 threshold from the point above the item; it keeps
            // travelling and does not pull yet.
            if (fetcher.pos.m_82557_(over) > 9.0) continue;
            // once close, pull in everything around the hand
            for (ItemEntity item : player.m_9236_().m_45976_(ItemEntity.class,
                    new AABB(fetcher.pos, fetcher.pos).m_82400_(GATHER_SWEEP))) {
                // Every item inside the sweep box is handled, including ones no hand claimed.
                item.m_32010_(0);
                item.m_6123_(player);
            }
        }
    }

    /**
     * Largest number of hands filling holes at once; LAY_TICKS is roughly how many lay calls one
     * block takes.
     */
    public static final int BUILDERS = 4;
    public static final int LAY_TICKS = 6;

    public static void mineTick(ServerPlayer player, Hands.Hand hand) {
        // Casts a ray from the player's eye position out to 20 times the look vector, stopping at
        // block outlines and ignoring fluids.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20154_().m_82490_(20.0)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Missing or hitting no solid block clears any crack and progress, so a turned-away player
        // does not resume half-broken work.
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            stopMining(player, hand);
            return;
        }
        BlockPos target = hit.m_82425_();
        BlockState state = player.m_9236_().m_8055_(target);
        if (state.m_60795_()) {
            stopMining(player, hand);
            return;
        }
        // Moves the hand to the exact hit point before breaking.
        HandMotion.put(hand, hit.m_82450_());
        chew(player, hand, target, state);
    }

    /**
     * Advances breaking of one block by a hand and finishes it once progress reaches 1.0. A change
     * of target first clears the old block's crack and progress, so progress never carries over
     * from one block to another.
     */
    public static void chew(ServerPlayer player, Hands.Hand hand,
                            BlockPos target, BlockState state) {
        if (!target.equals(hand.mining)) {
            stopMining(player, hand);
            hand.mining = target;
        }
        int selected = player.m_150109_().f_35977_;
        int best = bestToolFor(player, state);
        // Records the item of the best tool for the hand's look, even when tool gating then stops
        // the work.
        hand.tool = Item.m_41393_(Tools.stackAt(player, best).m_41720_());
        if (HandModes.toolGated(player) && !enough(Tools.stackAt(player, best), state)) {
            stopMining(player, hand);
            // Cleared again after stopMining so a gated hand holds no target.
            hand.mining = null;
            return;
        }

        // temporarily hold the best tool so progress and drops use it
        if (best != selected) Tools.exchange(player, selected, best);
        float before = hand.progress;
        // Progress per call depends on the tool now held, which is why the swap comes first.
        hand.progress += state.m_60625_(player, player.m_9236_(), target);
        boolean through = hand.progress >= 1.0f;
        if (through) {
            player.f_8941_.m_9280_(target);
        }
        if (through) {
            player.m_9236_().m_46796_(2001, target, Block.m_49956_(state));
        } else if ((int) (before * 4) != (int) (hand.progress * 4)) {
            SoundType voice = state.m_60827_();
            player.m_9236_().m_5594_(null, target, voice.m_56778_(),
                    SoundSource.BLOCKS, voice.m_56773_() * 0.35f, voice.m_56774_() * 0.8f);
        }
        if (best != selected) Tools.exchange(player, selected, best);

        if (through) {
            // Marks the current position as the rest point before the finishing blow animation.
            hand.restPos = hand.pos;
            Blows.aimBlow(player, hand, Vec3.m_82512_(target), 12, 0.9);
            stopMining(player, hand);
        } else {
            // Crack stage is tenths of progress minus one: progress 0.35 gives stage 2, and
            // progress below 0.1 gives -1.
            player.m_9236_().m_6801_(breakerId(player, hand),
                    target, (int) (hand.progress * 10.0f) - 1);
        }
    }

    /**
     * Keeps up to DIGGERS hands breaking the marked blocks. Blocks the player cannot mine are
     * dropped from the work list, and an empty list ends the dig.
     */
    public static void keepDigging(ServerPlayer player) {
        // hand state 10: digging marked blocks
        List<Hands.Hand> diggers = Hands.withState(player, Hands.DIGGING);
        if (!HandModes.breaking(player) || !SlothAuthority.hasHands(player)) {
            for (Hands.Hand digger : diggers) {
                stopMining(player, digger);
                Hands.release(digger);
            }
            return;
        }
        if (!Digs.working(player)) {
            for (Hands.Hand digger : diggers) {
                stopMining(player, digger);
                Hands.release(digger);
            }
            return;
        }

        List<BlockPos> marked = Digs.blocks(player);
        List<BlockPos> vein = new ArrayList<>(marked.size());
        boolean refused = false;
        for (BlockPos at : marked) {
            // With tool gating on, blocks that lack a good enough tool are refused here instead of
            // being half-broken.
            if (minable(player, player.m_9236_().m_8055_(at))) vein.add(at);
            else refused = true;
        }
        if (vein.isEmpty()) {
            for (Hands.Hand digger : diggers) {
                stopMining(player, digger);
                Hands.release(digger);
            }
            // Tells the player only when blocks were present but refused; it stays silent when
            // every marked block is already gone.
            if (refused) Hands.say(player, "reauthsloth.dig.wrong_tool");
            // Nothing minable is left, so the marks are cleared and the dig ends.
            Digs.clear(player);
            return;
        }

        for (Hands.Hand digger : diggers) {
            BlockState still = digger.mining == null
                    ? null : player.m_9236_().m_8055_(digger.mining);
            // A hand needs a new block when it had none, its block turned to air, or its block is
            // no longer in the vein.
            if (still == null || still.m_60795_() || !vein.contains(digger.mining)) {
                stopMining(player, digger);
                BlockPos claim = null;
                for (BlockPos candidate : vein) {
                    if (Hands.busy(player, digger, candidate)) continue;
                    claim = candidate;
                    break;
                }
                if (claim == null) {
                    Hands.release(digger);
                    continue;
                }
                digger.mining = claim;
            }
            workBlock(player, digger);
        }
        // Reread because hands released above have dropped out of state 10.
        diggers = Hands.withState(player, Hands.DIGGING);
        while (diggers.size() < DIGGERS) {
            BlockPos claim = null;
            for (BlockPos candidate : vein) {
                // No hand is excluded here, since this block is for a hand not yet taken.
                if (Hands.busy(player, null, candidate)) continue;
                claim = candidate;
                break;
            }
            // Stops adding hands as soon as no unclaimed block or no free hand is left.
            if (claim == null) return;
            Hands.Hand fresh = Hands.free(player, 1);
            if (fresh == null) return;
            fresh.state = Hands.DIGGING;
            fresh.slot = Hands.slotOf(player, fresh);
            fresh.size = 1.0f;
            fresh.markId = -1;
            fresh.mining = claim;
            fresh.progress = 0.0f;
            HandMotion.put(fresh, UnseenHandEntity.shoulderOf(player, fresh.slot));
            diggers.add(fresh);
            workBlock(player, fresh);
        }
    }

    /**
     * Keeps up to BUILDERS hands placing the material from Builds into the holes that Digs
     * reports, in the same pattern as keepDigging.
     */
    public static void keepBuilding(ServerPlayer player) {
        // hand state 12: filling marked holes
        List<Hands.Hand> masons = Hands.withState(player, Hands.BUILDING);
        if (!HandModes.building(player) || !SlothAuthority.hasHands(player)) {
            for (Hands.Hand mason : masons) { mason.mining = null; Hands.release(mason); }
            return;
        }
        if (!Digs.working(player)) {
            for (Hands.Hand mason : masons) { mason.mining = null; Hands.release(mason); }
            return;
        }

        List<BlockPos> todo = Digs.holes(player);
        if (todo.isEmpty()) {
            for (Hands.Hand mason : masons) { mason.mining = null; Hands.release(mason); }
            Digs.clear(player);
            return;
        }
        // Without a material no hand can lay, so all masons are released and the player is told.
        Item block = Builds.material(player);
        if (block == null) {
            for (Hands.Hand mason : masons) { mason.mining = null; Hands.release(mason); }
            Hands.say(player, "reauthsloth.build.nothing");
            return;
        }

        for (Hands.Hand mason : masons) {
            if (mason.mining == null || !todo.contains(mason.mining)) {
                // Progress is reset with every new claim, so a partial lay never carries over to
                // another hole.
                mason.mining = claim(player, mason, todo);
                mason.progress = 0f;
                if (mason.mining == null) { Hands.release(mason); continue; }
            }
            lay(player, mason, block);
        }
        masons = Hands.withState(player, Hands.BUILDING);
        while (masons.size() < BUILDERS) {
            BlockPos claim = claim(player, null, todo);
            if (claim == null) return;
            Hands.Hand fresh = Hands.free(player, 1);
            if (fresh == null) return;
            fresh.state = Hands.BUILDING;
            fresh.slot = Hands.slotOf(player, fresh);
            fresh.size = 1.0f;
            fresh.markId = -1;
            fresh.mining = claim;
            fresh.progress = 0.0f;
            HandMotion.put(fresh, UnseenHandEntity.shoulderOf(player, fresh.slot));
            masons.add(fresh);
            lay(player, fresh, block);
        }
    }

    /**
     * Returns the first hole in list order that no other hand holds, or null when all are taken; a
     * null mine is passed for a hand not yet created.
     */
    public static BlockPos claim(ServerPlayer player, Hands.Hand mine, List<BlockPos> todo) {
        for (BlockPos candidate : todo) {
            if (Hands.busy(player, mine, candidate)) continue;
            return candidate;
        }
        return null;
    }

    public static void lay(ServerPlayer player, Hands.Hand mason, Item block) {
        Vec3 middle = Vec3.m_82512_(mason.mining);
        Vec3 toward = player.m_146892_().m_82546_(middle);
        // Aims 0.7 from the block centre toward the player's eye; when the eye is almost at the
        // centre (squared length below 1e-6) it uses the centre so that no zero vector is
        // normalised.
        Vec3 face = toward.m_82556_() < 1.0e-6 ? middle
                : middle.m_82549_(toward.m_82541_().m_82490_(0.7));
        HandPool.of(player).place(mason, face, HandMotion.Profile.TRAVEL, 0.5);
        // Laying only counts while the hand is within the 1.2 threshold of the face point.
        if (mason.pos.m_82557_(face) > 1.2) return;

        // In replace mode, a block that Builds.free rejects is broken first, unless it is the
        // material that another mason has just laid; this runs on every close tick until the place.
        if (HandModes.replacing(player) && !Builds.free(player.m_9236_(), mason.mining)
                && !Builds.holds(player.m_9236_(), mason.mining, block)) {
            player.f_8941_.m_9280_(mason.mining);
        }

        // Each close call adds 1/6, so a block goes down after about six calls; float rounding
        // decides whether the sixth call or a seventh reaches 1.0.
        mason.progress += 1f / LAY_TICKS;
        if (mason.progress < 1.0f) return;
        BlockPos where = mason.mining;
        // The target is cleared before placing, so the next keepBuilding call claims a new hole
        // for this hand.
        mason.mining = null;
        mason.progress = 0f;
        Builds.place(player, where, block);
    }

    public static void workBlock(ServerPlayer player, Hands.Hand digger) {
        if (digger.mining == null) return;
        BlockState state = player.m_9236_().m_8055_(digger.mining);
        if (state.m_60795_()) { stopMining(player, digger); return; }
        Vec3 middle = Vec3.m_82512_(digger.mining);
        Vec3 toward = player.m_146892_().m_82546_(middle);
        Vec3 face = toward.m_82556_() < 1.0e-6 ? middle
                : middle.m_82549_(toward.m_82541_().m_82490_(0.7));
        HandPool.of(player).place(digger, face, HandMotion.Profile.TRAVEL, 0.5);
        // The same 0.7 face point and 1.2 threshold as lay; chew only runs once the hand is in
        // place.
        if (digger.pos.m_82557_(face) > 1.2) return;
        chew(player, digger, digger.mining, state);
    }

    /**
     * Clears the crack at the old block with stage -1, drops the target and zeroes progress; it is
     * safe to call on a hand with no target.
     */
    public static void stopMining(ServerPlayer player, Hands.Hand hand) {
        if (hand.mining != null) {
            player.m_9236_().m_6801_(breakerId(player, hand), hand.mining, -1);
            hand.mining = null;
        }
        hand.progress = 0.0f;
    }

    // negative breaker id per player and hand slot, apart from real entity ids
    public static int breakerId(Player player, Hands.Hand hand) {
        // Player id 5 with slot 2 gives -(320 + 2) - 1 = -323; slots 0 to 63 keep ids from
        // different players apart.
        return -(player.m_19879_() * 64 + hand.slot) - 1;
    }

    public static boolean enough(ItemStack tool, BlockState state) {
        // A block that needs no particular tool always passes, whatever tool is held.
        return !state.m_60834_() || tool.m_41735_(state);
    }

    public static boolean minable(ServerPlayer player, BlockState state) {
        if (state.m_60795_() || state.m_60734_() instanceof LiquidBlock) return false;
        if (!HandModes.toolGated(player)) {
            // With tool gating off, any block whose value at the origin is not negative passes.
            return state.m_60800_(player.m_9236_(), BlockPos.f_121853_) >= 0.0f;
        }
        return enough(Tools.stackAt(player, bestToolFor(player, state)), state);
    }

    public static int bestToolFor(ServerPlayer player, BlockState state) {
        return Tools.best(player, state, false);
    }

    private Labour() {}
}
