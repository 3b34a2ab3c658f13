package com.alvevo.sloth;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;
import com.alvevo.sloth.entity.LimbEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Wringing - a body held in the bearer's hand becomes a ragdoll: a working
 * hand can grip a limb and twist it, and when a limb tears off it detaches and
 * flies as an entity.
 *
 * <p>The physics runs server-side in {@link Ragdoll}; the doll's joint
 * positions are sent to clients through {@link SlothNetwork}. While the bearer
 * holds the body its torso is pinned to the holding hand; once they let go it
 * goes limp, settles during the last ticks of a grace period and then closes.
 */
public final class Wring {

    /** Ticks the doll survives after the bearer lets go, before it closes. */
    private static final int LET_GO_GRACE = 40;
    /** The final ticks of the grace period, over which the doll settles. */
    private static final int SETTLING = 12;

    /** How far, relative to the doll's spread, a limb may be from a hand and still be caught. */
    private static final double CATCH = 1.15;
    /** MAX_HEALTH fraction a limb costs when it's pulled off. */
    private static final float LIMB_COST = 0.34f;

    /** Degrees a single twist advances one limb. */
    public static final int TWIST_STEP = 30;

    /** A wrung body. */
    public static final class Held {
        public final Ragdoll doll;
        /** The bearer's UUID. */
        public final UUID bearer;
        /** The limb currently in a hand, or {@code null}. */
        public Ragdoll.Part gripped;
        /** Slot of the bearer's hand that holds {@link #gripped}, or {@code -1}. */
        public int grippedBy = -1;
        /** The bearer's entity id. */
        public final int bearerId;
        /** Where the world colliders were last sampled, or {@code null}. */
        public Vec3 groundAt;
        /** The joint positions last sent to clients. */
        public final float[] sent = new float[18];
        /** Ticks since the last send ({@code MAX}: never sent). */
        public int silent = Integer.MAX_VALUE;
        /** Consecutive ticks since the bearer was last holding the body. */
        public int loose;

        Held(Ragdoll doll, ServerPlayer bearer) {
            this.doll = doll;
            this.bearer = bearer.getUUID();
            this.bearerId = bearer.getId();
        }
    }

    /** entity id -> wrung body. Server-only. */
    private static final Map<Integer, Held> HELD = new HashMap<>();

    private Wring() {}

    /**
     * Turn a body the bearer is holding into a ragdoll.
     *
     * @return {@code true} if the body is now wrung by this bearer (newly or already)
     */
    public static boolean begin(ServerPlayer bearer, Entity victim) {
        if (!(victim instanceof ServerPlayer) && !dummy(victim)) {
            bearer.displayClientMessage(
                    Component.translatable("reauthsloth.wring.not_a_body")
                            .withStyle(ChatFormatting.DARK_GRAY), true);
            return false;
        }
        var hand = Hands.holderOf(bearer, victim);
        // State 3: the hand is holding the body.
        if (hand == null || hand.state != 3) return false;

        if (HELD.containsKey(victim.getId())) {
            return HELD.get(victim.getId()).bearer.equals(bearer.getUUID());
        }

        // Build the doll at the body's actual size, seeded with any limb already lost.
        var doll = new Ragdoll(victim.getX(),
                victim.getY() + victim.getBbHeight() * 0.625,
                victim.getZ(),
                victim.getBbWidth(), victim.getBbHeight());
        // Recover the body's last posture - a twisted neck stays twisted.
        int[] twists = Limbs.twistsOf(victim);
        for (Ragdoll.Part p : Ragdoll.Part.values()) {
            if (Limbs.hasLost(victim, p)) doll.markTorn(p);
            doll.setTwist(p, twists[p.ordinal()]);
        }
        // The torso is pinned to where the bearer holds the body.
        doll.pin(Ragdoll.Part.TORSO);
        HELD.put(victim.getId(), new Held(doll, bearer));
        // Send at once rather than waiting for the first tick.
        SlothNetwork.sendRagdoll(victim, HELD.get(victim.getId()));
        AutoLogs.info(SlothMod.LOGGER,
                "[wring] laid out {} - doll built, packet sent",
                victim.getName().getString());
        return true;
    }

    /**
     * Drop the body entirely and tell clients the doll is gone.
     */
    public static void end(Entity victim) {
        Held h = HELD.remove(victim.getId());
        if (h == null) return;
        h.doll.close();
        SlothNetwork.sendRagdollEnd(victim);
    }

    /**
     * Close a doll by entity id; clients are notified if the entity can still
     * be found in the given level.
     */
    private static void drop(int victimId, Level level) {
        Held h = HELD.remove(victimId);
        if (h == null) return;
        h.doll.close();
        var entity = level.getEntity(victimId);
        if (entity != null) SlothNetwork.sendRagdollEnd(entity);
    }

    public static boolean isHeld(Entity victim) {
        return HELD.containsKey(victim.getId());
    }

    public static Held of(Entity victim) {
        return HELD.get(victim.getId());
    }

    /** Whether the entity is a ragdoll dummy. */
    public static boolean dummy(Entity victim) {
        return victim instanceof PlayerRagdollEntity;
    }

    /**
     * Position of the intact limb held by the given hand slot of this bearer,
     * or {@code null} if that hand holds none.
     */
    public static Vec3 limbHeldBy(ServerPlayer bearer, int side) {
        for (var entry : HELD.entrySet()) {
            Held h = entry.getValue();
            if (!h.bearer.equals(bearer.getUUID())) continue;
            if (h.grippedBy != side || h.gripped == null) continue;
            if (h.doll.isTorn(h.gripped)) continue;
            return new Vec3(h.doll.x(h.gripped), h.doll.y(h.gripped),
                    h.doll.z(h.gripped));
        }
        return null;
    }

    /** Entities this bearer is wringing. */
    public static List<Entity> victimsOf(ServerPlayer bearer) {
        List<Entity> out = new ArrayList<>();
        for (var e : HELD.entrySet()) {
            if (!e.getValue().bearer.equals(bearer.getUUID())) continue;
            var v = bearer.level().getEntity(e.getKey());
            if (v != null) out.add(v);
        }
        return out;
    }

    /**
     * A working hand catches the nearest intact limb of a wrung body, if it
     * is close enough.
     */
    public static boolean tryCatchLimb(ServerPlayer bearer, Hands.Hand hand) {
        for (Entity victim : victimsOf(bearer)) {
            var h = HELD.get(victim.getId());
            var part = h.doll.nearestTo(hand.pos.x, hand.pos.y, hand.pos.z, true);
            if (Limbs.hasLost(victim, part)) continue;
            double d = Math.sqrt(sq(h.doll.x(part) - hand.pos.x)
                    + sq(h.doll.y(part) - hand.pos.y)
                    + sq(h.doll.z(part) - hand.pos.z));
            if (d > CATCH * h.doll.spread()) continue;
            if (h.doll.isTorn(part)) continue;
            h.gripped = part;
            h.grippedBy = hand.slot;
            bearer.displayClientMessage(
                    Component.translatable("reauthsloth.wring.caught",
                            Component.translatable(nameOf(part)))
                            .withStyle(ChatFormatting.DARK_GRAY), true);
            return true;
        }
        return false;
    }

    /** Let go of the limb in hand. */
    public static void release(ServerPlayer bearer) {
        for (Entity victim : victimsOf(bearer)) {
            var h = HELD.get(victim.getId());
            h.gripped = null;
            h.grippedBy = -1;
            h.doll.letGo();
        }
    }

    /**
     * Twist the gripped limb by one step. A head or torso twisted far enough
     * takes a killing blow.
     */
    public static boolean twist(ServerPlayer bearer, double direction) {
        for (Entity victim : victimsOf(bearer)) {
            var h = HELD.get(victim.getId());
            if (h.gripped == null) continue;
            int sign = (int) Math.signum(direction) * TWIST_STEP;
            h.doll.twist(h.gripped, sign);
            Limbs.addTwist(victim, h.gripped, sign);

            boolean neck = h.gripped == Ragdoll.Part.HEAD
                    || h.gripped == Ragdoll.Part.TORSO;
            if (neck && Limbs.isTwisted(victim, h.gripped)) {
                // A killing blow.
                wound(bearer, victim, 10f, 0f);
                victim.level().playSound(null, victim.blockPosition(),
                        SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE,
                        1f, 0.4f);
                AuthData.addMadness(bearer, 8);
                return true;
            }
            // A small wrench - bone creaking, nothing more.
            wound(bearer, victim, 0f, 1f);
            victim.level().playSound(null, victim.blockPosition(),
                    SoundEvents.BONE_BLOCK_BREAK, SoundSource.HOSTILE, 0.5f, 1.4f);
            return true;
        }
        return false;
    }

    // ---- per-tick ----

    public static void tick(MinecraftServer server) {
        for (int id : new ArrayList<>(HELD.keySet())) {
            Held h = HELD.get(id);
            if (h == null) continue;
            ServerPlayer bearer = server.getPlayerList().getPlayer(h.bearer);
            if (bearer == null) continue;
            Entity victim = bearer.level().getEntity(id);
            // Close by id - the entity may no longer be found.
            if (victim == null || !victim.isAlive()) {
                drop(id, bearer.level());
                continue;
            }

            var hand = Hands.holderOf(bearer, victim);
            if (hand != null && hand.state == 3) {
                h.loose = 0;
                // Keep the torso pinned and move the whole doll to the holding hand.
                h.doll.pin(Ragdoll.Part.TORSO);
                place(h.doll, hand.pos);
            } else {
                // Let go: the doll goes limp and closes after the grace period.
                if (++h.loose > LET_GO_GRACE) {
                    end(victim);
                    continue;
                }
                h.doll.pin(null);
                // Over the last ticks of the grace period the doll settles.
                int left = LET_GO_GRACE - h.loose;
                if (left < SETTLING) {
                    h.doll.settleToward(1.0 / Math.max(1, left));
                }
            }

            // The working hand pulls the caught limb. Without one the doll
            // hangs free.
            var working = Hands.working(bearer);
            if (h.gripped != null && working != null) {
                h.doll.grip(h.gripped, working.restPos.x, working.restPos.y, working.restPos.z);
            } else {
                h.gripped = null;
                h.doll.letGo();
            }

            // Colliders are re-sampled only after the body has moved more than
            // a block from where they were last sampled.
            double floor = floorUnder(victim);
            if (h.groundAt == null || h.groundAt.distanceToSqr(victim.position()) > 1.0) {
                h.groundAt = victim.position();
                h.doll.setWorld(solidsAround(victim));
            }

            Ragdoll.Part came = h.doll.tick();
            if (came != null) {
                tear(bearer, victim, h, came);
                if (!HELD.containsKey(id)) continue;
            } else if (h.gripped != null) {
                showStrain(bearer, victim, h);
            }

            // The working hand follows the grabbed limb.
            if (h.gripped != null && working != null && !h.doll.isTorn(h.gripped)) {
                working.pos = new Vec3(h.doll.x(h.gripped), h.doll.y(h.gripped),
                        h.doll.z(h.gripped));
            }
            follow(victim, h.doll, floor);

            if (worthSending(h)) {
                SlothNetwork.sendRagdoll(victim, h);
            }
        }
    }

    /**
     * Show the gripped limb's strain as a bar on the bearer's action bar, with
     * a cracking sound once it is more than halfway to tearing.
     */
    private static void showStrain(ServerPlayer bearer, Entity victim, Held h) {
        double t = h.doll.tearingOf(h.gripped);
        int filled = (int) Math.round(t * 10);
        var bar = new StringBuilder("\u00a74");
        for (int i = 0; i < 10; i++) {
            if (i == filled) bar.append("\u00a78");
            bar.append('|');
        }
        bearer.displayClientMessage(
                Component.translatable("reauthsloth.wring.straining",
                        Component.translatable(nameOf(h.gripped)), bar.toString()),
                true);
        if (t > 0.5 && victim.level().getGameTime() % 10 == 0) {
            victim.level().playSound(null, victim.blockPosition(),
                    SoundEvents.ITEM_BREAK, SoundSource.HOSTILE,
                    0.4f, 0.6f);
        }
    }

    // ---- wire ----

    /**
     * Whether the doll is worth a packet now: always while a limb is gripped,
     * otherwise when a joint has moved, plus a refresh after 20 quiet ticks.
     */
    private static boolean worthSending(Held h) {
        // Clamp so a never-sent body is sent on its first check.
        if (h.silent > 20) h.silent = 20;
        if (h.gripped == null && ++h.silent <= 20) {
            float[] now = positionsOf(h.doll);
            for (int i = 0; i < now.length; i++) {
                if (Math.abs(now[i] - h.sent[i]) > 0.002f) {
                    System.arraycopy(now, 0, h.sent, 0, now.length);
                    h.silent = 0;
                    return true;
                }
            }
            return false;
        }
        System.arraycopy(positionsOf(h.doll), 0, h.sent, 0, h.sent.length);
        h.silent = 0;
        return true;
    }

    private static float[] positionsOf(Ragdoll doll) {
        float[] v = new float[18];
        for (Ragdoll.Part part : Ragdoll.Part.values()) {
            int i = part.ordinal() * 3;
            v[i] = (float) doll.x(part);
            v[i + 1] = (float) doll.y(part);
            v[i + 2] = (float) doll.z(part);
        }
        return v;
    }

    // ---- physics glue ----

    private static void place(Ragdoll doll, Vec3 at) {
        double dx = at.x - doll.x(Ragdoll.Part.TORSO);
        double dy = at.y - doll.y(Ragdoll.Part.TORSO);
        double dz = at.z - doll.z(Ragdoll.Part.TORSO);
        doll.shift(dx, dy, dz);
    }

    /** Move the entity along with the doll's torso. */
    private static void follow(Entity victim, Ragdoll doll, double floor) {
        if (victim instanceof Mob mob) mob.getNavigation().stop();
        double tx = doll.x(Ragdoll.Part.TORSO);
        double tz = doll.z(Ragdoll.Part.TORSO);
        // Height is the lowest *intact* part's reach (a torn limb is already an
        // entity of its own, so it must not hold the body above it).
        double lowest = Double.MAX_VALUE;
        for (Ragdoll.Part p : Ragdoll.Part.values()) {
            if (!doll.isTorn(p)) lowest = Math.min(lowest, doll.y(p));
        }
        double standing = doll.y(Ragdoll.Part.TORSO) - victim.getBbHeight() * 0.625;
        // Never below the floor under the body.
        double liftedTo = Math.min(standing, lowest - 0.1);
        double ty = Math.max(floor, liftedTo);
        if (victim instanceof ServerPlayer sp) {
            sp.connection.teleport(tx, ty, tz, sp.getYRot(), sp.getXRot());
            return;
        }
        victim.setPos(tx, ty, tz);
        victim.setDeltaMovement(Vec3.ZERO);
        victim.fallDistance = 0f;
        victim.hurtMarked = true;
    }

    /** Every solid block around the body, as AABBs the doll can settle onto. */
    private static double[][] solidsAround(Entity victim) {
        List<double[]> out = new ArrayList<>();
        BlockPos mid = victim.blockPosition();
        for (BlockPos bp : BlockPos.betweenClosed(mid.offset(-3, -3, -3), mid.offset(3, 3, 3))) {
            var state = victim.level().getBlockState(bp);
            if (state.isAir()) continue;
            var shape = state.getCollisionShape(victim.level(), bp);
            if (shape.isEmpty()) continue;
            AABB b = shape.bounds().move(bp);
            out.add(new double[]{b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ});
        }
        return out.toArray(new double[0][]);
    }

    private static double floorUnder(Entity victim) {
        Vec3 from = victim.position().add(0, victim.getBbHeight() * 0.625, 0);
        Vec3 to = from.subtract(0, 8, 0);
        var hit = victim.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
        return hit.getType() == HitResult.Type.MISS ? to.y : hit.getLocation().y;
    }

    private static void tear(ServerPlayer bearer, Entity victim, Held h,
                             Ragdoll.Part part) {
        h.gripped = null;
        Vec3 spawn = new Vec3(h.doll.x(part), h.doll.y(part), h.doll.z(part));
        Vec3 flung = spawn.subtract(victim.position()).normalize().scale(0.35).add(0, 0.25, 0);

        // Actually remove the limb.
        Limbs.take(victim, part, flung);
        victim.level().addFreshEntity(LimbEntity.of(victim.level(), victim, part,
                spawn, spawn.subtract(victim.position()).normalize()
                        .scale(0.25).add(0, 0.2, 0)));

        victim.level().playSound(null, victim.blockPosition(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2f, 0.5f);
        boolean head = part == Ragdoll.Part.HEAD;
        // Losing a limb costs about a third of the body's life, losing the
        // head costs all of it.
        wound(bearer, victim, head ? 10f : LIMB_COST, 0f);
        bearer.displayClientMessage(
                Component.translatable(head ? "reauthsloth.wring.beheaded" : "reauthsloth.wring.torn",
                        victim.getDisplayName(),
                        Component.translatable(nameOf(part))).withStyle(ChatFormatting.DARK_RED), true);
        AuthData.addMadness(bearer, head ? 8 : 4);
    }

    /** Lose a fraction of the body's MAX_HEALTH plus a flat amount, by the bearer. */
    private static void wound(ServerPlayer bearer, Entity victim, float maxHealthFrac,
                              float flat) {
        if (!(victim instanceof LivingEntity le)) return;
        float amount = le.getMaxHealth() * maxHealthFrac + flat;
        if (amount > 0f) le.hurt(SlothDamage.by(victim.level(), bearer), amount);
    }

    private static String nameOf(Ragdoll.Part part) {
        return "reauthsloth.limb." + part.name().toLowerCase(java.util.Locale.ROOT);
    }

    private static double sq(double v) {
        return v * v;
    }

    /** Forget a bearer's holds. */
    public static void forget(Player bearer) {
        var it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue().bearer.equals(bearer.getUUID())) {
                e.getValue().doll.close();
                it.remove();
                // Tell the clients too, so they stop rendering the doll.
                var v = bearer.level().getEntity(e.getKey());
                if (v != null) SlothNetwork.sendRagdollEnd(v);
            }
        }
    }
}
