/*
 * Keeps one dig selection per player on the server, as a box or an ore vein, and moves it through
 * the stages NOTHING, DRAGGING, FLOOR and WORKING as presses, drags and releases arrive. A first
 * press marks a corner, drag follows the look across that corner's layer, release fixes the floor,
 * and a second press reads the height from the look and starts work; a quick second press on the
 * same ore skips all of that and selects the connected vein. Look rays are turned into cells by
 * intersecting them with axis planes. blocks and holes then list the current cells to break or to
 * fill, and changes are sent to the client with SlothNetwork.sendDigBox.
 */
package com.alvevo.sloth;

import com.alvevo.sloth.hands.HandModes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Server-side dig boxes per player: a box dragged out on the floor and raised
 * to a height, or an ore vein picked by pressing the same ore twice, plus the
 * pushed aim distance used when marking in the air.
 */
public final class Digs {
    /**
     * How far the look ray reaches when marking.
     */
    public static final double MARK_REACH = 40.0;
    /**
     * Most blocks a box side may reach away from its first corner.
     */
    private static final int MAX_SIDE = 32;
    /**
     * Hard cap on a marked box's cells.
     */
    private static final int MAX_BLOCKS = 4096;
    /**
     * How many ticks apart two presses count as a double-press.
     */
    private static final int DOUBLE_TICKS = 8;
    /**
     * How many connected blocks a vein walk may collect, and how many it may
     * look at.
     */
    private static final int VEIN_MOST = 128;
    /**
     * The search cap counts every polled cell, including those that fail the test, so a walk
     * through a sparse area still ends after this many cells.
     */
    private static final int VEIN_SEARCH = 2048;
    /**
     * What each player last looked at when pressing, and when.
     */
    private static final Map<UUID, BlockPos> LAST_AT = new HashMap<>();
    /**
     * Game time of the last press, paired with LAST_AT; twice overwrites both on every press.
     */
    private static final Map<UUID, Long> LAST_WHEN = new HashMap<>();
    /**
     * No box.
     */
    public static final int NOTHING = 0;
    /**
     * Swinging the second corner out across the ground.
     */
    public static final int DRAGGING = 1;
    /**
     * The floor is chosen; the height isn't.
     */
    public static final int FLOOR = 2;
    /**
     * The box or vein is complete and being worked on.
     */
    public static final int WORKING = 3;

    /**
     * One player's selection: first and second are opposite floor corners on the same layer, top
     * is the y of the opposite face, and stage holds one of the constants above. A non-null vein
     * means a vein selection, whose list replaces the box cells in blocks and makes holes empty.
     */
    public static final class Box {
        public int stage = NOTHING;
        public BlockPos first;
        public BlockPos second;
        public int top;
        public List<BlockPos> vein;
    }

    /**
     * Entries are created by of and stay until forget, so clear resets a Box in place instead of
     * removing it.
     */
    private static final Map<UUID, Box> BOXES = new HashMap<>();
    private static final double PUSH_STEP = 1.0;
    private static final double PUSH_MIN = 1.5;
    /**
     * A player with no entry is treated as pushed to 4.0 by both push and pushedOf.
     */
    private static final Map<UUID, Double> PUSHED = new HashMap<>();

    private Digs() {}

    /**
     * The player's dig box, created blank on first ask.
     */
    public static Box of(ServerPlayer player) {
        // Never returns null, and every caller for the same player gets the same Box object, so
        // changes made through it persist.
        return BOXES.computeIfAbsent(player.m_20148_(), id -> new Box());
    }

    /**
     * The player left; drop whatever they had.
     */
    public static void forget(ServerPlayer player) {
        // All four maps are cleared so a returning player starts with a blank box, no pending
        // double-press and the default push.
        BOXES.remove(player.m_20148_());
        LAST_AT.remove(player.m_20148_());
        LAST_WHEN.remove(player.m_20148_());
        PUSHED.remove(player.m_20148_());
    }

    /**
     * Slide this player's aim point out (or in) along the look ray: one block
     * a notch, starting at four, kept between 1.5 and the marking reach.
     */
    public static void push(ServerPlayer player, double notches) {
        double pushed = PUSHED.getOrDefault(player.m_20148_(), 4.0);
        // The result is clamped to the range 1.5 to MARK_REACH. For example, from the default 4.0,
        // a push of -3 notches gives 1.0, which is raised to 1.5, and a push of +50 gives 54,
        // which is cut to 40.
        PUSHED.put(player.m_20148_(), Math.max(PUSH_MIN, Math.min(MARK_REACH, pushed + notches * PUSH_STEP)));
    }

    /**
     * How far along the look this player's aim point sits, in blocks.
     */
    public static double pushedOf(ServerPlayer player) {
        return PUSHED.getOrDefault(player.m_20148_(), 4.0);
    }

    /**
     * The block the look ray hits within reach. When air is wanted, the cell
     * in front of the hit face is used if it lies within the pushed distance;
     * otherwise the cell at the pushed distance along the look.
     */
    public static BlockPos target(Player player, double pushed, boolean air) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // The ray runs from the eye MARK_REACH blocks along the look. It tests block outline
        // shapes and ignores fluids, so it passes through water and lava.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(MARK_REACH)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos found = hit.m_82425_();
            if (air) {
                // In air mode, steps out of the hit block through the struck face, to the cell the
                // player is facing.
                found = found.m_121945_(hit.m_82434_());
            }
            // A solid target is returned at any distance within reach. An air target is used only
            // when its centre lies within the pushed distance; otherwise the pushed point is used.
            if (!air || eye.m_82554_(Vec3.m_82512_(found)) <= pushed) {
                return found;
            }
        }
        if (!air) {
            return null;
        }
        // This is the cell that contains the point pushed blocks along the look. For example, an
        // eye at (0.3, 65.6, 0.3) looking along +X with pushed 4 gives cell (4, 65, 0).
        return BlockPos.m_274446_(eye.m_82549_(look.m_82490_(pushed)));
    }

    /**
     * Whether the player's box is complete and being worked on.
     */
    public static boolean working(ServerPlayer player) {
        return of(player).stage == WORKING;
    }

    // --------------------- presses ---------------------//

    /**
     * Handles a press. A second quick press on the same ore selects its vein;
     * otherwise, with the floor chosen, the press sets the height and starts
     * the work, and in any other stage it starts a new box at the aimed cell.
     */
    public static boolean press(ServerPlayer player) {
        Box box = of(player);
        // twice runs before the stage check so that every press is recorded, even a press that
        // goes on to start an ordinary box.
        BlockPos again = twice(player);
        if (again != null && ore(player, again)) {
            // Each cell is compared with the seed's block type, so the vein collects only that
            // exact block, not any ore-tagged block. Both states are read again on every test.
            List<BlockPos> found = veinFrom(again, at -> player.m_9236_().m_8055_(at).m_60713_(player.m_9236_().m_8055_(again).m_60734_()), VEIN_MOST, VEIN_SEARCH);
            box.first = again;
            box.second = again;
            box.top = again.m_123342_();
            box.vein = found;
            // A vein goes straight to WORKING and skips DRAGGING and FLOOR; first, second and top
            // are set to the seed so the box fields describe a single cell.
            box.stage = WORKING;
            player.m_5661_(Component.m_237110_("reauthsloth.dig.vein", found.size()).m_130940_(ChatFormatting.DARK_GRAY), true);
            SlothNetwork.sendDigBox(player);
            return true;
        }
        switch (box.stage) {
            // A press while working discards the current job and starts a new box. DRAGGING has no
            // case, so a press during a drag changes nothing but still resends the box.
            case NOTHING, WORKING -> {
                // Air can be marked only in building mode; otherwise the press must hit a block.
                BlockPos looked = target(player, pushedOf(player), HandModes.building(player));
                if (looked == null) {
                    say(player, "reauthsloth.dig.nothing_there");
                    return true;
                }
                box.first = looked;
                box.second = looked;
                box.top = looked.m_123342_();
                box.vein = null;
                box.stage = DRAGGING;
            }
            case FLOOR -> {
                Integer up = heightAbove(player.m_146892_(), player.m_20154_(), box.second);
                // If the look misses both vertical planes, the box stays one layer thick.
                // Otherwise the height is clamped to 32 from the floor, so for a floor at y 64 a
                // look at y 100 gives top 96, and one at y 10 gives top 32.
                box.top = clampSide(box.first.m_123342_(), up == null ? box.first.m_123342_() : up);
                box.stage = WORKING;
                // A material is looked up only in building mode, and it chooses which of the two
                // start messages is shown.
                Item with = HandModes.building(player) ? Builds.material(player) : null;
                player.m_5661_(with == null ? Component.m_237110_("reauthsloth.dig.started", cells(box).size()).m_130940_(ChatFormatting.DARK_GRAY) : Component.m_237110_("reauthsloth.dig.started_with", cells(box).size(), Component.m_237115_(with.m_5524_())).m_130940_(ChatFormatting.DARK_GRAY), true);
            }
        }
        // Also reached when the press changed nothing, so the client always gets the current box
        // after a press.
        SlothNetwork.sendDigBox(player);
        return true;
    }

    // --------------------- drag: the floor being chosen ---------------------//

    /**
     * Moves the second corner to where the look crosses the first corner's
     * layer, kept within MAX_SIDE blocks of the first corner on each axis.
     */
    public static void drag(ServerPlayer player) {
        Box box = of(player);
        if (box.stage != DRAGGING) {
            return;
        }
        // When the look does not cross the layer within reach, far is null and the previous second
        // corner is kept.
        BlockPos far = floorCorner(player.m_146892_(), player.m_20154_(), box.first);
        if (far != null) {
            box.second = clampBox(box.first, far);
        }
    }

    /**
     * Ends the drag: the floor is fixed and the height waits for the next
     * press.
     */
    public static void release(ServerPlayer player) {
        Box box = of(player);
        if (box.stage != DRAGGING) {
            return;
        }
        box.stage = FLOOR;
        // top is reset to the floor y, so until the height press the box is a single layer.
        box.top = box.first.m_123342_();
        say(player, "reauthsloth.dig.floor");
        SlothNetwork.sendDigBox(player);
    }

    /**
     * The looked-at block if this press landed on the same block as the
     * previous press within DOUBLE_TICKS, else null.
     */
    private static BlockPos twice(ServerPlayer player) {
        BlockPos looked = looking(player);
        long now = player.m_9236_().m_46467_();
        // put returns the previous entry and stores the current one, so a press that looks at
        // nothing stores null and the next press cannot pair with it.
        BlockPos before = LAST_AT.put(player.m_20148_(), looked);
        Long when = LAST_WHEN.put(player.m_20148_(), now);
        if (looked == null || before == null || when == null) {
            return null;
        }
        // For example, presses at ticks 100 and 108 on the same block pair, but presses at 100 and
        // 109 do not. A paired press also becomes the new baseline, so a third quick press on that
        // block pairs again.
        return before.equals(looked) && now - when <= DOUBLE_TICKS ? looked : null;
    }

    /**
     * Whether the block carries the ore tag.
     */
    private static boolean ore(ServerPlayer player, BlockPos at) {
        return player.m_9236_().m_8055_(at).m_204336_(Tags.Blocks.ORES);
    }

    /**
     * Breadth-first walk over all 26 neighbours from the seed, collecting the
     * cells that pass the test, until most are found or search cells have been
     * looked at.
     */
    public static List<BlockPos> veinFrom(BlockPos seed, Predicate<BlockPos> same, int most, int search) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The seed is marked seen before the loop so that its neighbours never queue it again.
        queue.add(seed);
        seen.add(seed);
        int looked = 0;
        // The walk stops at whichever comes first: an empty queue, most accepted cells, or search
        // polled cells.
        while (!queue.isEmpty() && found.size() < most && looked < search) {
            BlockPos at = queue.poll();
            looked++;
            // Rejected cells use up search budget but are not expanded, so a seed that fails the
            // test gives an empty list.
            if (!same.test(at)) {
                continue;
            }
            found.add(at);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        BlockPos next = at.m_7918_(dx, dy, dz);
                        // seen.add is false for a cell already queued, so each cell is polled at
                        // most once, even though neighbourhoods overlap.
                        if (seen.add(next)) {
                            queue.add(next);
                        }
                    }
                }
            }
        }
        return found;
    }

    // --------------------- state ---------------------//

    /**
     * Drops the player's box.
     */
    public static void clear(ServerPlayer player) {
        Box box = of(player);
        // Returning early avoids sending an update when there is no box to clear.
        if (box.stage == NOTHING) {
            return;
        }
        box.stage = NOTHING;
        box.first = null;
        box.second = null;
        box.top = 0;
        box.vein = null;
        SlothNetwork.sendDigBox(player);
    }

    // --------------------- geometry ---------------------//

    /**
     * Where the look ray crosses a given plane of a given axis, or null when it
     * is parallel to it, behind the eye, or out past the reach.
     */
    public static Vec3 onPlane(Vec3 eye, Vec3 look, Direction.Axis axis, double at) {
        // choose picks the single coordinate along the given axis, so the same code works for the
        // X, Y and Z planes.
        double from = axis.m_6150_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        double along = axis.m_6150_(look.f_82479_, look.f_82480_, look.f_82481_);
        // A look almost parallel to the plane would divide by nearly zero, so it counts as no
        // crossing.
        if (Math.abs(along) < 1.0E-6) {
            return null;
        }
        // far is the multiple of look needed to reach the plane; a player's look vector has unit
        // length, so far is a distance in blocks. For example, with the eye at y 65.6, a plane at
        // 64.5 and look.y -0.5, far is 2.2.
        double far = (at - from) / along;
        if (far < 0.0 || far > MARK_REACH) {
            return null;
        }
        return eye.m_82549_(look.m_82490_(far));
    }

    /**
     * The cell where the look ray crosses the middle of the first corner's
     * layer, or null when it doesn't.
     */
    public static BlockPos floorCorner(Vec3 eye, Vec3 look, BlockPos first) {
        // Intersecting the middle of the layer, not its bottom face, keeps the hit inside the
        // first corner's cell row even after floating-point rounding.
        Vec3 on = onPlane(eye, look, Direction.Axis.Y, first.m_123342_() + 0.5);
        if (on == null) {
            return null;
        }
        // y is taken from first instead of the hit, so the corner always lies exactly on the floor
        // layer.
        return new BlockPos(floor(on.f_82479_), first.m_123342_(), floor(on.f_82481_));
    }

    /**
     * The height at which the look ray passes the second corner's vertical
     * centre line, taken from whichever of the X and Z planes through it is
     * crossed closer to that line. Null when the ray reaches neither.
     */
    public static Integer heightAbove(Vec3 eye, Vec3 look, BlockPos second) {
        double x = second.m_123341_() + 0.5;
        double z = second.m_123343_() + 0.5;
        Vec3 best = null;
        double nearest = Double.MAX_VALUE;
        // One plane may give null when the look runs along it or the crossing is out of range;
        // only non-null crossings compete.
        for (Vec3 hit : new Vec3[]{onPlane(eye, look, Direction.Axis.X, x), onPlane(eye, look, Direction.Axis.Z, z)}) {
            if (hit == null) {
                continue;
            }
            // Squared horizontal distance from the centre line; y is left out because y is the
            // result being looked for.
            double off = (hit.f_82479_ - x) * (hit.f_82479_ - x) + (hit.f_82481_ - z) * (hit.f_82481_ - z);
            if (off < nearest) {
                nearest = off;
                best = hit;
            }
        }
        return best == null ? null : floor(best.f_82480_);
    }

    /**
     * Math.floor is used instead of a plain int cast so that negative values round down: -0.5
     * gives -1, where a cast would give 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * The far corner on the first corner's layer, kept within MAX_SIDE blocks
     * of the first corner on X and Z.
     */
    public static BlockPos clampBox(BlockPos first, BlockPos far) {
        // y always comes from first, so a clamped corner stays on the floor layer.
        return new BlockPos(clampSide(first.m_123341_(), far.m_123341_()), first.m_123342_(), clampSide(first.m_123343_(), far.m_123343_()));
    }

    /**
     * Limits to at most MAX_SIDE from the start, keeping direction: from 10 to 50 gives 42, from
     * 10 to -30 gives -22, and from 10 to 20 stays 20.
     */
    private static int clampSide(int from, int to) {
        int span = to - from;
        if (span > MAX_SIDE) {
            return from + MAX_SIDE;
        }
        if (span < -MAX_SIDE) {
            return from - MAX_SIDE;
        }
        return to;
    }

    // --------------------- the cells themselves ---------------------//

    /**
     * Every cell of the box, at most MAX_BLOCKS of them.
     */
    public static List<BlockPos> cells(Box box) {
        List<BlockPos> found = new ArrayList<>();
        if (box.first == null || box.second == null) {
            return found;
        }
        // Taking the min and max on each axis allows the far corner and top to lie on either side
        // of first, so a box can extend below the floor as well as above it.
        BlockPos low = new BlockPos(Math.min(box.first.m_123341_(), box.second.m_123341_()), Math.min(box.first.m_123342_(), box.top), Math.min(box.first.m_123343_(), box.second.m_123343_()));
        BlockPos high = new BlockPos(Math.max(box.first.m_123341_(), box.second.m_123341_()), Math.max(box.first.m_123342_(), box.top), Math.max(box.first.m_123343_(), box.second.m_123343_()));
        // The range is inclusive on both ends and yields one reused mutable position, so each cell
        // is copied with m_7949_ before it is kept.
        for (BlockPos at : BlockPos.m_121940_(low, high)) {
            // A full box of 33 by 33 by 33 cells is 35937 cells, so large boxes are cut off once
            // 4096 cells have been collected.
            if (found.size() >= MAX_BLOCKS) {
                break;
            }
            found.add(at.m_7949_());
        }
        return found;
    }

    /**
     * The cells of a working box or vein that still hold something to break:
     * neither air nor liquid.
     */
    public static List<BlockPos> blocks(ServerPlayer player) {
        Box box = of(player);
        if (box.stage != WORKING) {
            return List.of();
        }
        List<BlockPos> solid = new ArrayList<>();
        // The vein list is fixed when it is selected, but each cell's state is read again here, so
        // cells already mined drop out of the result.
        for (BlockPos at : box.vein != null ? box.vein : cells(box)) {
            BlockState here = player.m_9236_().m_8055_(at);
            if (here.m_60795_() || here.m_60734_() instanceof LiquidBlock) {
                continue;
            }
            solid.add(at);
        }
        return solid;
    }

    /**
     * The cells of a working box that can be built into: free cells, or when
     * replacing, every breakable cell that does not hold the material yet. Empty for a vein.
     */
    public static List<BlockPos> holes(ServerPlayer player) {
        Box box = of(player);
        // A vein selection never offers cells to build into.
        if (box.stage != WORKING || box.vein != null) {
            return List.of();
        }
        boolean replacing = HandModes.replacing(player);
        Item with = replacing ? Builds.material(player) : null;
        List<BlockPos> empty = new ArrayList<>();
        for (BlockPos at : cells(box)) {
            // When replacing, cells whose destroy speed is negative, meaning unbreakable, and cells
            // that already hold the material are skipped. Otherwise only cells that Builds.free
            // accepts are kept.
            BlockState state = player.m_9236_().m_8055_(at);
            if (replacing ? state.m_60800_(player.m_9236_(), at) < 0 || Builds.holds(player.m_9236_(), at, with) : !Builds.free(player.m_9236_(), at)) {
                continue;
            }
            empty.add(at);
        }
        return empty;
    }

    /**
     * Uses the same ray as target but without the air or push logic, so double-press detection
     * works only on real blocks.
     */
    private static BlockPos looking(Player player) {
        Vec3 eye = player.m_146892_();
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(MARK_REACH)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82425_() : null;
    }

    private static void say(ServerPlayer player, String key) {
        // The true flag shows the message above the hotbar instead of in chat.
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_GRAY), true);
    }
}
