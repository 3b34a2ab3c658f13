/*
 * Keeps each body's lost, bent and twisted parts in its persistent data and turns them into
 * effects. Loss and bend are int masks with one bit per Ragdoll.Part ordinal. Twist is an int
 * array of degrees indexed the same way, and a long holds the game time of the latest loss. Every
 * change goes through take, give, restore, bend or addTwist; each writes the data and then sends
 * the limbs through SlothNetwork, and loss changes also pass through set and VoxelBridge. tick,
 * called per living body, grows parts back after the configured delay and applies posture and
 * status effects.
 */
package com.alvevo.sloth;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Lost, twisted and bent limbs, kept in the entity's persistent data as
 * per-part bit masks and twist angles, and the effects they have on the
 * body.
 */
public final class Limbs {
    private Limbs() {}

    /**
     * This tag is absent on a whole body, because set removes it instead of storing 0; that lets
     * tick return before any other read.
     */
    private static final String TAG = "SlothLost";

    /** The twist of each part, in degrees. */
    private static final String TWIST = "SlothTwist";

    /** One bit per part, by {@code Ragdoll.Part.ordinal()}. */
    public static int lostBy(Entity body) {
        // A missing tag reads as 0, so a body that was never touched has lost nothing. The mask is
        // an int, so only ordinals 0 to 31 fit.
        return body.getPersistentData().m_128451_(TAG);
    }

    public static boolean hasLost(Entity body, Ragdoll.Part part) {
        return (lostBy(body) & (1 << part.ordinal())) != 0;
    }

    public static boolean anyLost(Entity body) {
        return lostBy(body) != 0;
    }

    /** the game time of the latest loss — growing back measures from it. */
    private static final String LOST_AT = "SlothLostAt";

    /** Take a part off, recording when, and hand it to {@code VoxelBridge.tore}. */
    public static void take(Entity body, Ragdoll.Part part) {
        take(body, part, Vec3.f_82478_);
    }

    /**
     * The impulse is passed on to VoxelBridge as given; the two-argument take uses zero.
     */
    public static void take(Entity body, Ragdoll.Part part, Vec3 impulse) {
        // The time is stamped on every loss. A later loss therefore restarts the grow-back wait,
        // and restore gives every part back together.
        body.getPersistentData().m_128356_(LOST_AT, body.m_9236_().m_46467_());
        set(body, lostBy(body) | (1 << part.ordinal()));
        VoxelBridge.tore(body, part, impulse);
    }

    /** Give a part back, clearing its twist and its bend. */
    public static void give(Entity body, Ragdoll.Part part) {
        // twistsOf pads a short array to the full part count, so clearing by ordinal stays in
        // bounds, and the array stored afterwards has one slot per part.
        int[] twists = twistsOf(body);
        twists[part.ordinal()] = 0;
        body.getPersistentData().m_128385_(TWIST, twists);
        body.getPersistentData().m_128405_(BENT, bentBy(body) & ~(1 << part.ordinal()));
        set(body, lostBy(body) & ~(1 << part.ordinal()));
        VoxelBridge.gave(body, part);
    }

    /** Everything back at once. */
    public static void restore(Entity body) {
        // Removing the tags instead of zeroing them returns the body to tick's earliest exit.
        body.getPersistentData().m_128473_(TWIST);
        body.getPersistentData().m_128473_(BENT);
        set(body, 0);
        VoxelBridge.whole(body);
    }

    private static void set(Entity body, int lost) {
        CompoundTag data = body.getPersistentData();
        // Example: losing and then giving back the left leg sets its bit, then leaves 0, and both
        // tags are removed instead of holding zero.
        if (lost == 0) {
            data.m_128473_(TAG);
            data.m_128473_(LOST_AT);
        } else {
            data.m_128405_(TAG, lost);
        }
        // The size is refreshed on every loss change, since losing or regaining both legs changes
        // what crawlingSize gives; sendLimbs then passes the new state on.
        body.m_6210_();
        SlothNetwork.sendLimbs(body);
    }

    /** The part's twist in degrees, 0 when none is recorded. */
    public static int twistOf(Entity body, Ragdoll.Part part) {
        int[] twists = body.getPersistentData().m_128465_(TWIST);
        // The stored array may be empty or shorter than the part list, so a missing slot reads as
        // no twist.
        return twists.length <= part.ordinal() ? 0 : twists[part.ordinal()];
    }

    /** From this twist, either way, a part counts as twisted. */
    public static final int TWISTED_AT = 90;

    public static boolean isTwisted(Entity body, Ragdoll.Part part) {
        // Twist counts by magnitude, so -90 and 90 both qualify while 89 does not; a bent part
        // counts as twisted whatever its angle.
        return Math.abs(twistOf(body, part)) >= TWISTED_AT || isBent(body, part);
    }

    /** Bent parts, one bit per part like the loss mask. */
    private static final String BENT = "SlothBent";

    public static int bentBy(Entity body) {
        return body.getPersistentData().m_128451_(BENT);
    }

    public static boolean isBent(Entity body, Ragdoll.Part part) {
        return (bentBy(body) & (1 << part.ordinal())) != 0;
    }

    /** Sets the part's bent bit; {@code give} and {@code restore} clear it. */
    public static void bend(Entity body, Ragdoll.Part part) {
        // Bending skips set, so the loss time and the size are left alone; only sendLimbs is
        // called.
        body.getPersistentData().m_128405_(BENT, bentBy(body) | (1 << part.ordinal()));
        SlothNetwork.sendLimbs(body);
    }

    public static void addTwist(Entity body, Ragdoll.Part part, int degrees) {
        int[] twists = body.getPersistentData().m_128465_(TWIST);
        // The array is first grown to one slot per part, keeping the values already stored.
        if (twists.length < Ragdoll.Part.values().length)
            twists = Arrays.copyOf(twists, Ragdoll.Part.values().length);
        // Twists add up: 45 then 60 gives 105, which passes TWISTED_AT; a later -60 leaves 45, and
        // the part no longer counts as twisted unless it is bent.
        twists[part.ordinal()] += degrees;
        body.getPersistentData().m_128385_(TWIST, twists);
        SlothNetwork.sendLimbs(body);
    }

    public static int[] twistsOf(Entity body) {
        // Pads to one slot per part; a caller may write into the result and store it back, as give
        // does.
        int[] twists = body.getPersistentData().m_128465_(TWIST);
        return twists.length < Ragdoll.Part.values().length
                ? Arrays.copyOf(twists, Ragdoll.Part.values().length) : twists;
    }

    /** whether any part is bent or twisted past {@link #TWISTED_AT}. */
    public static boolean anyTwisted(Entity body) {
        // The mask is checked first, so a bent body needs no look at the twist array.
        if (bentBy(body) != 0) return true;
        for (int twist : body.getPersistentData().m_128465_(TWIST))
            if (Math.abs(twist) >= TWISTED_AT) return true;
        return false;
    }

    /** lost or twisted — either way, the part is of no use. */
    public static boolean ruined(Entity body, Ragdoll.Part part) {
        return hasLost(body, part) || isTwisted(body, part);
    }

    /** Height of the crawling hitbox, and the least width it gets. */
    private static final float CRAWLING_HEIGHT = 0.6F;

    /**
     * The crawling hitbox for a body that has lost both legs: the type's
     * width, at least {@link #CRAWLING_HEIGHT}, and {@link #CRAWLING_HEIGHT}
     * high. Null while a leg is left.
     */
    public static EntityDimensions crawlingSize(Entity body) {
        if (!legless(body)) return null;
        // Example: a type 0.6 wide gets a 0.6 by 0.6 box; one 1.4 wide gets 1.4 by 0.6.
        float width = Math.max(body.m_6095_().m_20678_(), CRAWLING_HEIGHT);
        return EntityDimensions.m_20395_(width, CRAWLING_HEIGHT);
    }

    /** The type's base height, scaled by the entity's scale when it is a living one. */
    public static double standingHeight(Entity body) {
        // Entities that are not living use a scale of 1.
        return body.m_6095_().m_20679_() * (body instanceof LivingEntity living ? living.m_6134_() : 1.0F);
    }

    /** Slowness amplifier with one leg lost. */
    private static final int ONE_LEG_SLOWNESS = 1;

    /** Slowness amplifiers for one or two twisted legs. */
    private static final int ONE_TWISTED_LEG = 0;
    private static final int TWO_TWISTED_LEGS = 2;

    public static boolean legless(Entity body) {
        return hasLost(body, Ragdoll.Part.LEFT_LEG) && hasLost(body, Ragdoll.Part.RIGHT_LEG);
    }

    public static boolean hobbled(Entity body) {
        // XOR: true for exactly one lost leg, so legless and hobbled never hold at the same time.
        return hasLost(body, Ragdoll.Part.LEFT_LEG) ^ hasLost(body, Ragdoll.Part.RIGHT_LEG);
    }

    /** Weakness and mining fatigue amplifiers for a twisted main arm. */
    private static final int RUINED_ARM_WEAKNESS = 1;
    private static final int RUINED_ARM_FATIGUE = 1;

    public static final float LIGHT_THROW_COST = 2.0F;
    public static final float HEAVY_THROW_COST = 6.0F;
    public static final float PLACING_COST = 2.0F;

    // ---- the player's arms, by the hand and which side --------------

    /** The arm on the player's main-hand side. */
    public static Ragdoll.Part mainArmOf(Player player) {
        // For a left-handed player the main arm is the left arm and the off arm the right.
        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        return right ? Ragdoll.Part.RIGHT_ARM : Ragdoll.Part.LEFT_ARM;
    }

    public static Ragdoll.Part offArmOf(Player player) {
        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        return right ? Ragdoll.Part.LEFT_ARM : Ragdoll.Part.RIGHT_ARM;
    }

    public static boolean lostMainArm(Player player) {
        return hasLost(player, mainArmOf(player));
    }

    public static boolean lostOffArm(Player player) {
        return hasLost(player, offArmOf(player));
    }

    /** Twisted or bent, not lost. */
    public static boolean wreckedOffArm(Player player) {
        return isTwisted(player, offArmOf(player));
    }

    public static boolean wreckedMainArm(Player player) {
        return isTwisted(player, mainArmOf(player));
    }

    /** Whether the arm behind the given hand is still attached. */
    public static boolean canUse(Player player, InteractionHand hand) {
        // Only loss counts here; a twisted arm stays usable, weakened by the effects from
        // twistTick.
        return hand == InteractionHand.MAIN_HAND
                ? !lostMainArm(player) : !lostOffArm(player);
    }

    /** Drawing a bow needs both arms. */
    public static boolean canDrawBow(Player player) {
        return !lostMainArm(player) && !lostOffArm(player);
    }

    public static void tick(LivingEntity body) {
        CompoundTag data = body.getPersistentData();
        // Nothing ever recorded: the common case returns at once.
        if (!data.m_128441_(TAG) && !data.m_128441_(TWIST) && !data.m_128441_(BENT)) return;
        // The tags can exist with nothing set, e.g. an all-zero twist array left by give, so the
        // real state is checked as well.
        if (!anyLost(body) && !anyTwisted(body)) return;

        // Growing back: everything at once, once the configured time since
        // the latest loss has passed.
        if (!body.m_9236_().m_5776_()
                && anyLost(body)
                && SlothConfig.LIMBS_GROW_BACK.get()
                && body.m_9236_().m_46467_() - data.m_128454_(LOST_AT)
                >= (long) SlothConfig.GROW_BACK_SECONDS.get() * 20L) {
            // Returning here skips this tick's effects, because the body is now whole.
            restore(body);
            return;
        }

        twistTick(body);

        if (legless(body)) {
            // On her belly, unless Dissection keeps her standing.
            body.m_20124_(Dissection.busy(body) ? Pose.STANDING : Pose.SWIMMING);
            if (body.m_20069_()) {
                // Sink instead of swimming.
                body.m_20256_(body.m_20184_().m_82520_(0.0, -0.04, 0.0));
                body.m_20282_(false);
            }
            // No pathing without legs.
            if (body instanceof Mob mob) mob.m_21573_().m_26573_();
        } else if (hobbled(body)) {
            // The 40-tick effect is renewed every tick while hobbled, so it lasts as long as the
            // state and wears off within 40 ticks after; it is ambient, with particles and icon
            // hidden.
            body.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, ONE_LEG_SLOWNESS, true, false, false));
        }
    }

    /**
     * Slowness for twisted legs while a leg is left, and weakness and
     * mining fatigue for a twisted main arm (the right arm for non-players).
     */
    private static void twistTick(LivingEntity body) {
        // Counts legs that are twisted or bent, from 0 to 2.
        int dragging = (isTwisted(body, Ragdoll.Part.LEFT_LEG) ? 1 : 0)
                + (isTwisted(body, Ragdoll.Part.RIGHT_LEG) ? 1 : 0);
        // A legless body gets no slowness here; one dragging leg gives amplifier 0, two give 2.
        if (dragging > 0 && !legless(body)) {
            body.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40,
                    dragging > 1 ? TWO_TWISTED_LEGS : ONE_TWISTED_LEG, true, false, false));
        }

        // Players go by their main-hand side, so a left-handed player is weakened by a twisted
        // left arm.
        boolean armTwisted = body instanceof Player player
                ? isTwisted(player, mainArmOf(player))
                : isTwisted(body, Ragdoll.Part.RIGHT_ARM);
        if (armTwisted) {
            body.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, RUINED_ARM_WEAKNESS, true, false, false));
            body.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 40, RUINED_ARM_FATIGUE, true, false, false));
        }
    }
}
