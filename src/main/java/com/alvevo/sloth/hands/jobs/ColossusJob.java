/*
 * Runs a charged slam as a phase machine driven by tick. While charging, grow pulls extra hands
 * into coming, absorbs each one into eaten when it reaches the main hand, and swells main toward
 * size(). Release moves to WINDUP, which lifts the hand, and then to SLAM, which drives it down to
 * the aim point. When SLAM completes it sets impact, and afterMove consumes that flag to crush,
 * plan the crater, and then either hand the fist off to a grip or move to SIT. SPLIT then flies
 * the eaten hands out and returns every hand with a cooldown, while the crater keeps opening one
 * ring per tick until done.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.authcore.world.FxNetwork;
import com.alvevo.authcore.world.TempBlocks;
import com.alvevo.sloth.Devotion;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Charged;
import com.alvevo.sloth.hands.Formations;
import com.alvevo.sloth.hands.HandFrames;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Strike;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * THE COLOSSUS — the main hand swells as it swallows the others and hovers over the aim point
 * (slowing the bearer), then on release winds up and slams down, crushing everything nearby and
 * opening a round crater. A living target close to the centre is gripped; otherwise the hand sits
 * on the ground, then splits back into the swallowed hands, which fly off as wings.
 */
public final class ColossusJob extends HandJob implements Charged {

    /**
     * Tick lengths: one new hand is requested every GROW ticks while charging, and WINDUP, SLAM,
     * SIT and SPLIT are phase durations. REST is added to the current time as each returned hand's
     * cooldown.
     */
    private static final int GROW = 3;
    private static final int WINDUP = 9;
    private static final int SLAM = 10;
    private static final int SIT = 18;
    private static final int SPLIT = 10;
    private static final int REST = 100;
    /**
     * REACH is both the look distance for aiming and the drop distance of the fallback ground
     * probe. HOVER is the base height kept above the aim point while charging.
     */
    private static final double REACH = 16.0;
    private static final double HOVER = 3.0;
    /**
     * Size model: START_SIZE, plus PER_HAND for each eaten hand, plus SWELL per held tick up to
     * SWELL_FOR ticks. For example, 4 eaten hands and 120 held ticks give 2 + 2 + 3 = 7.
     */
    private static final float START_SIZE = 2.0f;
    private static final float PER_HAND = 0.5f;
    private static final float SWELL = 0.025f;
    private static final float HAND_SIZE = 0.8f;
    private static final int SWELL_FOR = 120;

    /** Crater radius per unit of hand size. */
    private static final double CRATER_PER_SIZE = 0.75;
    /**
     * Crater limits: the bowl is at most DEEPEST deep, planning stops at MOST_BLOCKS positions,
     * and the crater is spread over OPENS_OVER rings.
     */
    private static final int DEEPEST = 5;
    private static final int MOST_BLOCKS = 1400;
    private static final int OPENS_OVER = 7;
    private static final int DEBRIS_MOST = 160;

    private enum Phase { GROW, WINDUP, SLAM, SIT, SPLIT }

    /**
     * The most hands the job holds, main included; the constructor and cap(int) never let it fall
     * below 1.
     */
    private int cap;
    private Phase phase = Phase.GROW;
    /**
     * main swells and strikes. Hands in coming are still flying toward it, and eaten hands sit at
     * main's position with size 0 until the split.
     */
    private Hands.Hand main;
    private final List<Hands.Hand> eaten = new ArrayList<>();
    private final List<Hands.Hand> coming = new ArrayList<>();
    /**
     * aim is the ground point the fist hovers over and lands on. from is the start of the current
     * move, which SLAM interpolates from.
     */
    private Vec3 aim = Vec3.f_82478_;
    private Vec3 from = Vec3.f_82478_;
    /**
     * Ticks within the current phase; it is reset to 0 at each phase change.
     */
    private int age;
    /**
     * Hands in the strike (eaten plus main). crush multiplies damage by it and the impact effect
     * reports it.
     */
    private int count = 1;
    /**
     * Ticks reported through held(); size() reads it for the swell.
     */
    private int held;
    /** Set on the tick the fist actually strikes — drives the crater. */
    private boolean impact;
    /** Rings still to open, closest-to-centre first. */
    private final List<List<BlockPos>> rings = new ArrayList<>();
    /**
     * Index of the next crater ring to open, or -1 when no crater is pending.
     */
    private int ringAt = -1;

    public ColossusJob(int cap) {
        this.cap = Math.max(1, cap);
    }

    @Override public Priority priority() { return Priority.ATTACK; }
    @Override public int minimum() { return 0; }

    /**
     * Open crater rings keep the job alive even after every hand is returned, so openCrater still
     * runs.
     */
    @Override public boolean done() { return hands.isEmpty() && ringAt < 0; }

    @Override public int count() { return count; }
    @Override public int cap() { return cap; }
    @Override public void cap(int hands) { this.cap = Math.max(1, hands); }
    /**
     * Charging requires a main hand, so a start that got no hand never reports charging.
     */
    @Override public boolean charging() { return phase == Phase.GROW && main != null; }
    @Override public void held(ServerPlayer bearer, int ticks) { this.held = ticks; }

    @Override
    public void start(HandPool pool, ServerPlayer bearer, long now) {
        // If the pool has no hand, main stays null, and the first tick returns everything and
        // stops.
        main = pool.take(bearer, this, 0);
        if (main == null) return;
        main.state = Hands.COLOSSUS;
        main.pose = 8;
        main.size = START_SIZE;
        aim = aim(bearer);
    }

    @Override
    public int release(ServerPlayer bearer) {
        // Only a charging job with a main hand can release. The returned count counts eaten hands
        // plus main, so 3 eaten give 4; hands still in coming are not counted and are sent back
        // during WINDUP.
        if (phase != Phase.GROW || main == null) return 0;
        phase = Phase.WINDUP;
        age = 0;
        from = main.pos;
        count = eaten.size() + 1;
        return count;
    }

    @Override
    public void onHandLost(HandPool pool, ServerPlayer bearer, Hands.Hand hand) {
        eaten.remove(hand);
        coming.remove(hand);
        if (hand == main) main = null;
    }

    private float size() {
        return START_SIZE + eaten.size() * PER_HAND + Math.min(held, SWELL_FOR) * SWELL;
    }

    @Override
    public void tick(HandPool pool, ServerPlayer bearer, long now) {
        // The crater advances before the main-hand check so it keeps opening after main is gone.
        age++;
        openCrater(bearer);
        // Losing main outside SPLIT aborts the job and returns every hand. After a grip, main is
        // nulled inside SPLIT on purpose, so the wing flight continues.
        if (main == null && phase != Phase.SPLIT) {
            for (Hands.Hand hand : new ArrayList<>(hands)) pool.give(this, hand);
            eaten.clear();
            coming.clear();
            return;
        }

        switch (phase) {
            case GROW -> grow(pool, bearer, now);
            case WINDUP -> {
                // Height eases out from HOVER + 1.2·size to HOVER + 1.8·size along 1−(1−t)². With
                // size 4 and t 0.5 that is 3 + 4.8 + 2.4·0.75 = 9.6.
                double t = Math.min(1.0, age / (double) WINDUP);
                double up = HOVER + main.size * 1.2 + main.size * 0.6 * (1.0 - (1.0 - t) * (1.0 - t));
                pool.place(main, aim.m_82520_(0, up, 0), HandMotion.Profile.HEAVY, 0);
                hideEaten(pool);
                // Hands not yet absorbed are returned to the pool on every windup tick.
                sendBackThoseComing(pool);
                if (age >= WINDUP) {
                    phase = Phase.SLAM;
                    age = 0;
                    from = main.pos;
                    main.pose = 4;
                }
            }
            case SLAM -> {
                // The fist travels from the wind-up point to 0.3·size above aim along t³, so it is
                // slow at first and fastest at the end. At t 0.5 it has covered an eighth of the
                // way.
                double t = Math.min(1.0, age / (double) SLAM);
                Vec3 ground = aim.m_82520_(0, main.size * 0.3, 0);
                pool.place(main, from.m_82549_(ground.m_82546_(from).m_82490_(t * t * t)), HandMotion.Profile.PLANT, 0);
                hideEaten(pool);
                plough(bearer);
                // The phase stays SLAM until afterMove consumes impact and switches to SIT or
                // SPLIT.
                if (age >= SLAM) impact = true;
            }
            case SIT -> {
                // Hold the hand where it landed.
                pool.pin(main, main.pos);
                hideEaten(pool);
                if (age >= SIT) {
                    phase = Phase.SPLIT;
                    age = 0;
                }
            }
            case SPLIT -> split(pool, bearer, now);
        }
    }

    private void grow(HandPool pool, ServerPlayer bearer, long now) {
        aim = aim(bearer);
        // One more hand is requested while main plus eaten plus coming is below cap, so cap 5
        // pulls at most four extra hands.
        if (age % GROW == 0 && eaten.size() + coming.size() + 1 < cap) {
            Hands.Hand fresh = pool.take(bearer, this, 0);
            if (fresh != null) {
                fresh.state = Hands.COLOSSUS;
                fresh.pose = 1;
                fresh.size = HAND_SIZE;
                coming.add(fresh);
            }
        }

        float want = size();
        // main closes 20% of the gap to the target size each tick instead of jumping to it.
        main.size += (want - main.size) * 0.2f;
        count = eaten.size() + 1;
        // The slowness amplifier is size/4 truncated and capped at 3, so size 7 gives 1. It lasts
        // 3 ticks and is renewed only while charging.
        int slow = Math.min(3, (int) (main.size / 4));
        bearer.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 3, slow, false, false, false));

        pool.place(main, aim.m_82520_(0, HOVER + main.size * 1.2, 0), HandMotion.Profile.HEAVY, 0);
        hideEaten(pool);

        // The loop runs backward so removing by index skips nothing. A hand within 0.8 + 0.4·size
        // of main is absorbed, set to size 0 and announced with an effect; the others keep flying
        // toward main.
        for (int i = coming.size() - 1; i >= 0; i--) {
            Hands.Hand hand = coming.get(i);
            if (hand.pos.m_82554_(main.pos) < 0.8 + main.size * 0.4) {
                coming.remove(i);
                hand.size = 0;
                eaten.add(hand);
                SlothNetwork.sendFx(bearer, SlothNetwork.FX_GROW, main.pos, main.size);
            } else {
                pool.place(hand, main.pos, HandMotion.Profile.TRAVEL, 0);
            }
        }
    }

    /**
     * Absorbed hands are re-placed on main every tick so they travel with it unseen.
     */
    private void hideEaten(HandPool pool) {
        if (main == null) return;
        for (Hands.Hand hand : eaten) pool.place(hand, main.pos, HandMotion.Profile.PLANT, 0);
    }

    private void sendBackThoseComing(HandPool pool) {
        // Iterates over a copy while returning hands, then empties coming.
        for (Hands.Hand hand : new ArrayList<>(coming)) pool.give(this, hand);
        coming.clear();
    }

    /**
     * The fist clears soft blocks around itself as it drives down; the radius tracks
     * {@code main.size}, so the larger the colossus, the wider the gouge.
     */
    private void plough(ServerPlayer bearer) {
        if (!(bearer.m_9236_() instanceof ServerLevel level) || main == null) return;
        // Radius is ceil(0.55·size), so size 4 gives 3. The vertical span runs from r blocks below
        // the fist's block to r/2 above it.
        int r = (int) Math.ceil(main.size * 0.55);
        BlockPos centre = BlockPos.m_274446_(main.pos);
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) continue;     // a round fist shadow, not a square
                for (int dy = -r; dy <= r / 2; dy++) {
                    BlockPos at = centre.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(at);
                    if (!soft(state)) continue;
                    // Only positions whose coordinate sum is a multiple of 5 request break
                    // effects, limiting particles.
                    TempBlocks.breakBlock(level, at, (dx + dz + dy) % 5 == 0);
                }
            }
    }

    /**
     * A block counts as soft if it has any of five block tags or is the one listed block; all
     * others survive the plough.
     */
    private static boolean soft(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13106_)
            || state.m_204336_(BlockTags.f_278394_) || state.m_204336_(BlockTags.f_13041_)
            || state.m_204336_(BlockTags.f_13104_) || state.m_60713_(Blocks.f_50571_);
    }

    private void split(HandPool pool, ServerPlayer bearer, long now) {
        // t goes from 0 to 1 over SPLIT ticks and regrows the eaten hands from 0 to HAND_SIZE as
        // they fly out.
        float t = Math.min(1.0f, age / (float) SPLIT);
        if (main != null) {
            // main shrinks 20% per tick, to about 0.8^10 ≈ 0.11 of its size by the end.
            main.size *= 0.8f;
            pool.pin(main, main.pos);
        }

        // Slot 0 counts wing positions for sides above 0 and slot 1 counts the rest, so each side
        // fills its formation from its own first slot.
        int[] rank = new int[2];
        for (Hands.Hand hand : eaten) {
            int side = Hands.sideOf(hand);
            hand.pose = 1;
            hand.size = HAND_SIZE * t;
            pool.place(hand, HandFrames.body(bearer, Formations.wings(rank[side > 0 ? 0 : 1]++), side), HandMotion.Profile.TRAVEL, 0.5);
        }

        // Every remaining hand, main included, returns with cooldown now + REST. Once rings are
        // also empty, done turns true.
        if (age >= SPLIT) {
            for (Hands.Hand hand : new ArrayList<>(hands)) {
                hand.cooldownUntil = now + REST;
                pool.give(this, hand);
            }
            eaten.clear();
            main = null;
        }
    }

    @Override
    public void afterMove(HandPool pool, ServerPlayer bearer, long now) {
        // Runs once per impact because the flag is cleared before anything else.
        if (!impact || main == null) return;
        impact = false;
        // Radius is 0.75·size + 1, so size 4 gives 4.
        double radius = main.size * CRATER_PER_SIZE + 1.0;
        LivingEntity survivor = crush(bearer, radius);
        planCrater(bearer, radius);
        Vec3 at = main.pos.m_82492_(0, main.size * 0.3, 0);
        // Boom strength is min(4, 0.8 + 0.25·size) and the second value is max(0.35, 0.75 −
        // 0.03·size); size 8 gives 2.8 and 0.51.
        Strike.boom(bearer, at, Math.min((float) 4, 0.8f + main.size * 0.25f), Math.max((float) 0.35, 0.75f - main.size * 0.03f));
        SlothNetwork.sendFx(bearer, SlothNetwork.FX_COLOSSUS, at, main.size, (float) radius, count);

        phase = Phase.SIT;
        age = 0;

        // With a survivor, the main hand leaves this job's hands for the grip and SIT is skipped.
        // The split then moves only the eaten hands.
        if (survivor != null) {
            Hands.Hand grip = main;
            hands.remove(grip);
            main = null;
            Strike.gripFromJob(bearer, grip, survivor);
            phase = Phase.SPLIT;
        }
    }

    /**
     * Base damage is barrageHit × count × 0.6, routed through Hands.damage. It returns the living
     * creature closest to the centre within 0.6·size that is not busy per Hands.busy, or null.
     */
    private LivingEntity crush(ServerPlayer bearer, double radius) {
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        Vec3 centre = main.pos;
        float blow = Hands.damage(bearer, Strike.barrageHit() * count * 0.6f);
        int hit = 0;
        for (LivingEntity struck : bearer.m_9236_().m_45976_(LivingEntity.class,
                new AABB(centre, centre).m_82377_(radius, radius * 0.8 + main.size, radius))) {
            if (struck == bearer) continue;
            double distance = Math.sqrt(struck.m_20238_(centre));
            // The damage share falls from 1 by distance over 1.4·radius, with a floor of 0.35. At
            // radius 4, a creature at distance 2.8 takes 0.5.
            float share = (float) Math.max(0.35, 1.0 - distance / (radius * 1.4));
            hit++;
            // Clearing the invulnerability timer lets the blow land even on a creature hit moments
            // earlier.
            struck.f_19802_ = 0;
            struck.m_6469_(SlothDamage.by(bearer.m_9236_(), bearer), blow * share);
            Vec3 away = struck.m_20182_().m_82546_(centre).m_82542_(1, 0, 1);
            // A creature straight under the centre gets no sideways push, which avoids normalizing
            // a zero vector. Every creature is lifted by 0.35 + 0.4·share.
            away = away.m_82556_() < 0.0001 ? Vec3.f_82478_ : away.m_82541_();
            struck.m_20256_(struck.m_20184_().m_82549_(away.m_82490_(0.6 + share)).m_82520_(0, 0.35 + share * 0.4, 0));
            struck.f_19864_ = true;
            // Creatures killed within 0.8·size of the centre get an extra effect.
            if (!struck.m_6084_() || struck.m_21223_() <= 0F) {
                if (distance < main.size * 0.8) {
                    SlothNetwork.sendFx(bearer, SlothNetwork.FX_FLAT, struck.m_20182_(), struck.m_19879_(), 0.9f);
                }
            }
            if (struck.m_6084_() && distance < best && distance < main.size * 0.6
                && !Hands.busy(bearer, main, struck.m_19879_())) {
                best = distance;
                nearest = struck;
            }
        }
        Moveset.report(bearer, Devotion.Kind.COLOSSUS_TARGETS, hit);
        return nearest;
    }

    /**
     * Lays the crater out in rings from the point of impact outward, so it opens from the centre
     * to the rim, one ring per tick.
     */
    private void planCrater(ServerPlayer bearer, double radius) {
        if (!(bearer.m_9236_() instanceof ServerLevel level)) return;
        // The crater is centred on aim, not on where main came to rest. Depth is 1 + 0.35·size
        // truncated, capped at DEEPEST.
        BlockPos centre = BlockPos.m_274446_(aim);
        int r = (int) Math.ceil(radius);
        int deepest = Math.min(DEEPEST, 1 + (int) (main.size * 0.35));
        rings.clear();
        for (int i = 0; i < OPENS_OVER; i++) rings.add(new ArrayList<>());
        int planned = 0;

        // Both loops stop once MOST_BLOCKS positions are planned, so any cut falls on the columns
        // scanned last, those with higher dx.
        for (int dx = -r; dx <= r && planned < MOST_BLOCKS; dx++)
            for (int dz = -r; dz <= r && planned < MOST_BLOCKS; dz++) {
                // flat runs from 0 at the centre to 1 at the rim. Depth follows 1 − flat², so with
                // deepest 3 a column at flat 0.5 is round(2.25) = 2 deep.
                double flat = Math.sqrt(dx * dx + dz * dz) / radius;
                if (flat > 1.0) continue;
                // Deepest at the centre, feathering to the rim — a bowl, not a plate.
                int depth = (int) Math.round(deepest * (1.0 - flat * flat));
                // Ring index is flat^(5/3)·7, so inner rings cover wider bands: flat 0.5 gives
                // 0.315·7, which lands in ring 2.
                int ring = Math.min(OPENS_OVER - 1, (int) (Math.pow(flat, 5.0 / 3.0) * OPENS_OVER));
                // Each column also clears upward to 1 + 0.3·size truncated, so size 4 clears two
                // blocks above the centre level.
                for (int dy = -depth; dy < 2 + (int) (main.size * 0.3); dy++) {
                    rings.get(ring).add(centre.m_7918_(dx, dy, dz));
                    planned++;
                }
            }
        // Setting 0 starts the opening on the next tick's openCrater call.
        ringAt = 0;
    }

    /** Opens one ring per tick — ordered, not simultaneous, so the crater visibly spreads outward. */
    private void openCrater(ServerPlayer bearer) {
        if (ringAt < 0 || !(bearer.m_9236_() instanceof ServerLevel level)) return;
        // Past the last ring, the crater is finished and the list is released.
        if (ringAt >= rings.size()) {
            ringAt = -1;
            rings.clear();
            return;
        }
        List<BlockPos> gone = new ArrayList<>();
        List<BlockState> was = new ArrayList<>();
        int effects = 0;
        for (BlockPos at : rings.get(ringAt)) {
            BlockState state = level.m_8055_(at);
            if (state.m_60795_()) continue;
            // Only blocks that TempBlocks reports as broken are counted, and every ninth attempt
            // shows break effects. Up to 22 broken blocks per ring, with their prior states, feed
            // the debris effect.
            if (!TempBlocks.breakBlock(level, at, effects++ % 9 == 0)) continue;
            if (gone.size() < 22) {
                gone.add(at);
                was.add(state);
            }
        }
        if (!gone.isEmpty()) {
            FxNetwork.sendDebris(level, gone, was, aim, 96.0, 0, aim.m_82520_(0, -1.0, 0),
                0.55f, 0.6f, 0.9f, 40, 0, false);
        }
        ringAt++;
    }

    private static Vec3 aim(ServerPlayer bearer) {
        Vec3 eye = bearer.m_146892_();
        Vec3 far = eye.m_82549_(bearer.m_20154_().m_82490_(REACH));
        // Fluids are ignored, so the aim passes through water to the block beneath it.
        BlockHitResult hit = bearer.m_9236_().m_45547_(new ClipContext(eye, far,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bearer));
        if (hit.m_6662_() == HitResult.Type.BLOCK) return hit.m_82450_();

        // The look hit nothing — drop straight down from the far point to find ground; failing
        // that, aim at the far point itself.
        BlockHitResult down = bearer.m_9236_().m_45547_(new ClipContext(far, far.m_82520_(0, -REACH, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bearer));
        return down.m_6662_() == HitResult.Type.BLOCK ? down.m_82450_() : far;
    }
}
