/*
 * Sets up the Sloth authority and its virtue, Providence of the Hand, and wires every Sloth
 * ability to its handler in the Reach, Palm, Strike, Legs and SpringKey code. Abilities are built
 * once as static fields. register() then attaches their damage figures, builds every madness-stage
 * variant from the Faces enums, and hands both authorities to AuthorityRegistry. The strike
 * handlers call back into strike(), spent() and spentWhole() to charge cooldowns against whichever
 * ability is worn for the current stage and second-hand state. The isSloth queries read AuthData
 * and the ability wheel so other code can tell whether the hands are available.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.Abilities;
import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.Madness;
import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.Variant;
import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.Charged;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Legs;
import com.alvevo.sloth.hands.MassGrab;
import com.alvevo.sloth.hands.Palm;
import com.alvevo.sloth.hands.Reach;
import com.alvevo.sloth.hands.SpringKey;
import com.alvevo.sloth.hands.Strike;
import com.alvevo.sloth.hands.jobs.BarrageJob;
import com.alvevo.sloth.hands.jobs.LegionJob;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Registers the Sloth authority, its virtue Providence of the Hand, and
 *  all of their abilities and variants. */
public final class SlothAuthority {

    /**
     * The id of the Sloth authority itself. isSloth, isSlothActive and the wheel lookup all
     * compare against it.
     */
    public static final ResourceLocation SLOTH = id("sloth");
    /**
     * The id of the virtue. register() links Sloth to it through virtue(), and isProvidence looks
     * it up again in the registry.
     */
    public static final ResourceLocation PROVIDENCE = id("providence_hand");

    public static final ResourceLocation UNSEEN_HANDS = id("unseen_hands");

    /** The variant before any madness; the same id as UNSEEN_HANDS. */
    public static final ResourceLocation SANE = UNSEEN_HANDS;

    /**
     * Manual ids for the three madness stages. They are not used in this class; the stage variants
     * take their ids from Faces.id.
     */
    public static final ResourceLocation MAD_1 = id("unseen_hands_mad1");
    public static final ResourceLocation MAD_2 = id("unseen_hands_mad2");
    public static final ResourceLocation MAD_3 = id("unseen_hands_mad3");

    /** Mass of Hands. */
    public static final ResourceLocation MASS_FACE = id("unseen_hands_mass");

    /**
     * Both Providence abilities pass this id to Ability.sharing along with PROVIDENCE_COOLDOWN.
     */
    private static final ResourceLocation PROVIDENCE_TIRED = id("providence_exhaustion");

    /** Cooldown shared by the Providence abilities, in ticks. */
    private static final int PROVIDENCE_COOLDOWN = 4200;
    /**
     * Uppercut only finds a target through LastTarget within this distance.
     */
    private static final double UPPERCUT_REACH = 5.0;
    /**
     * This is the base figure. The real hit goes through Hands.damage, but the figure declared for
     * display is this raw value.
     */
    private static final float UPPERCUT_DAMAGE = 12.0F;

    private SlothAuthority() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.m_135820_("reauthsloth:" + path);
    }

    private static final Ability REACH =
            Ability.held(id("reach"), "ability.reauthsloth.reach", 0, 0,
                    (player, variant) -> Reach.reachPressed(player),
                    (player, variant) -> Reach.reachHeld(player));

    /**
     * Second argument after the cooldown is 1 here and 2 for UPPERCUT. The release handler is
     * null, so only the press does anything.
     */
    private static final Ability PROVIDENCE_REACH =
            Ability.sharing(PROVIDENCE_TIRED, id("providence_reach"),
                    "ability.reauthsloth.reach", PROVIDENCE_COOLDOWN, 1, (player, variant) -> {
                        // A second press dismisses the hand that is already out.
                        if (Reach.working(player) != null) {
                            Reach.dismissWorking(player);
                            return;
                        }
                        // summon fails when the player has no hand left to send. In that case the
                        // player is told so and Providence.reached is not called.
                        if (!Reach.summon(player, 1f)) {
                            say(player, "reauthsloth.hand.none_left");
                            return;
                        }
                        // The new hand is fetched again after summon because summon reports only
                        // success. A null result is tolerated, and then no belly motion is set.
                        Hands.Hand grown = Reach.working(player);
                        if (grown != null) {
                            grown.belly = true;
                            HandMotion.put(grown,
                                    UnseenHandEntity.bellyOf(player, player.m_20182_(), player.f_20883_));
                        }
                        // Runs only after a successful summon, never when a second press dismisses
                        // the hand.
                        Providence.reached(player);
                    }, null);

    private static final double BARRAGE_RANGE = 6.0;
    private static final double BARRAGE_CONE = 2.0;

    /** Releases a charged strike or fires a held barrage; a barrage held
     *  for Legion is handed over to a new LegionJob instead. */
    public static void strike(ServerPlayer player) {
        HandPool pool = HandPool.of(player);
        long now = player.m_9236_().m_46467_();

        Charged charged = Strike.charging(pool);
        if (charged != null) {
            int went = charged.release(player);
            // A release that used no hands charges no cooldown.
            if (went > 0) spent(player, went);
            return;
        }

        BarrageJob held = BarrageJob.charging(pool);
        if (held != null && held.count() != 0) {
            // A Legion hand-over charges no cooldown here. The new job is started first, the held
            // hands are moved into it, and only then is the barrage job stopped as FINISHED.
            if (held.forLegion()) {
                // Legion hits for half the barrage hit, the same figure LEGION declares in
                // declareDamage.
                LegionJob legion = new LegionJob(held.count(), Strike.barrageHit() * 0.5f);
                pool.start(player, legion, now);
                pool.transfer(held, legion);
                pool.stop(player, held, HandJob.EndReason.FINISHED);
                return;
            }
            // fire returns how many hands went, and spent ignores a count of zero or less.
            spent(player, held.fire(player));
            return;
        }
    }

    /** Puts the spring jump on cooldown for the given ticks. */
    public static void springSpent(ServerPlayer player, int ticks) {
        // Overrides SPRING_JUMP's own 200-tick cooldown with whatever length the caller passes.
        Abilities.charge(player, SPRING_JUMP, ticks, 0);
    }

    /** Charges the cooldown of a strike that used {@code count} hands,
     *  scaled by the share of the stage's cap, but never below 30%. */
    public static void spent(ServerPlayer player, int count) {
        if (count <= 0) return;
        int stage = Moveset.stageOf(player);
        boolean second = Strike.second(player);
        Faces.Strike move = Faces.worn(player, stage, second);
        // While the legs are massed, the cooldown always lands on FRENZY, whatever face is worn.
        Ability used = Legs.massed(player)
                ? SlothAuthority.FRENZY : strikeAbility(move, stage, second);
        int full = SlothConfig.BARRAGE_COOLDOWN.get();
        int ticks = Math.max(full * 3 / 10, full * count / Math.max(1, Faces.cap(stage)));
        // At stage 0 the last argument is 0 and no Moveset amount is added. From stage 1 on it is
        // 4 and 4.0 is added.
        Abilities.charge(player, used, ticks, stage == 0 ? 0 : 4);
        if (stage != 0) Moveset.add(player, 4.0);
    }

    /** Charges the cooldown of a whole strike by the given share of the
     *  full cooldown, but never below 30%. */
    public static void spentWhole(ServerPlayer player, Faces.Strike move, double share) {
        int stage = Moveset.stageOf(player);
        int full = SlothConfig.BARRAGE_COOLDOWN.get();
        Abilities.charge(player, strikeAbility(move, stage, Strike.second(player)),
                (int) Math.max(full * 0.3, full * share), 4);
        Moveset.add(player, 4.0);
    }

    /** The ability behind each strike shape; a barrage is Volley before
     *  any madness and Swarm after. */
    public static Ability strikeAbility(Faces.Strike move, int stage) {
        return switch (move) {
            case BARRAGE -> stage == 0 ? VOLLEY : SWARM;
            case SWEEP -> SWEEP;
            case SLAM -> SLAM;
            case COLOSSUS -> COLOSSUS;
            case LOVE_ACT -> LOVE_ACT;
            case PIERCE -> PIERCE;
            case LEGION -> LEGION;
            case DELIRIUM -> DELIRIUM;
        };
    }

    public static Ability strikeAbility(Faces.Strike move, int stage, boolean second) {
        // When second is true, stage is ignored. SECOND is filled for every strike in the static
        // block, so the lookup never returns null.
        return second ? SECOND.get(move) : strikeAbility(move, stage);
    }

    /** The second-hand version of each strike shape. */
    private static final Map<Faces.Strike, Ability> SECOND = new EnumMap<>(Faces.Strike.class);

    /** Madness lapse resistance while Sloth is active. */
    private static final double LAPSE_FACTOR = 0.12;

    static {
        // Builds the second-hand ability for each strike. These handlers pass true to barrageDown
        // and barrageHeld, while the first-hand ones use the overloads without it. The cooldown
        // comes from the config once, when the class initialises.
        for (Faces.Strike s : Faces.Strike.values()) {
            String name = s.abilityName(2) + "_2";
            SECOND.put(s, Ability.selfCharged(id(name),
                    "ability.reauthsloth." + name, SlothConfig.BARRAGE_COOLDOWN.get(), 4,
                    (player, variant) -> Strike.barrageDown(player, true),
                    (player, variant) -> Strike.barrageHeld(player, true)));
        }
    }

    /**
     * Only Volley passes 0 as madness; every later strike passes 4. The config cooldown is read
     * once here, while spent and spentWhole read it again on every call.
     */
    private static final Ability VOLLEY = strike("volley", 0);
    private static final Ability SWARM = strike("swarm", 4);
    private static final Ability COLOSSUS = strike("colossus", 4);
    private static final Ability LEGION = strike("legion", 4);
    private static final Ability FRENZY = strike("frenzy", 4);
    private static final Ability SWEEP = strike("sweep", 4);
    private static final Ability SLAM = strike("slam", 4);
    private static final Ability LOVE_ACT = strike("love_act", 4);
    private static final Ability PIERCE = strike("pierce", 4);
    private static final Ability DELIRIUM = strike("delirium", 4);

    private static final Ability SPRING_JUMP =
            Ability.selfCharged(id("spring"), "ability.reauthsloth.spring", 200, 0,
                    (player, variant) -> SpringKey.springDown(player),
                    (player, variant) -> SpringKey.springHeld(player));
    private static final Ability WORKS =
            Ability.of(id("works"), "ability.reauthsloth.works", 0, 0,
                    (player, variant) -> SlothNetwork.sendMove(player, SlothNetwork.MOVE_OPEN_WHEEL, 0f));

    private static final Ability MARCH =
            Ability.of(id("march"), "ability.reauthsloth.march", 0, 0,
                    (player, variant) -> Legs.marchPressed(player));
    private static final Ability MASS =
            Ability.held(id("mass"), "ability.reauthsloth.mass", 0, 0,
                    (player, variant) -> Legs.movePressed(player),
                    (player, variant) -> Legs.moveHeld(player));

    private static final Ability MASS_REACH =
            Ability.held(id("mass_reach"), "ability.reauthsloth.mass_reach", 0, 0,
                    (player, variant) -> Legs.massReachPressed(player),
                    (player, variant) -> Legs.massReachHeld(player));
    private static final Ability MASS_GRAB =
            Ability.of(id("mass_grab"), "ability.reauthsloth.mass_grab", 0, 0,
                    (player, variant) -> MassGrab.pressed(player));
    /**
     * The only non-Providence ability here with a fixed cooldown of its own, 160 ticks.
     */
    private static final Ability MAUL =
            Ability.of(id("maul"), "ability.reauthsloth.maul", 160, 0,
                    (player, variant) -> Legs.maul(player));

    private static final Ability PALM =
            Ability.held(id("palm"), "ability.reauthsloth.palm", 0, 0,
                    (player, variant) -> Palm.palmPressed(player),
                    (player, variant) -> Palm.palmHeld(player));

    // Hits the last target within reach and launches it upward.
    private static final Ability UPPERCUT =
            Ability.sharing(PROVIDENCE_TIRED, id("uppercut"), "ability.reauthsloth.uppercut",
                    PROVIDENCE_COOLDOWN, 2, (player, variant) -> {
                        // When nobody is within UPPERCUT_REACH, the player gets a message and
                        // nothing else happens, including no sound.
                        LivingEntity target = LastTarget.of(player, UPPERCUT_REACH);
                        if (target == null) {
                            say(player, "reauthsloth.uppercut.nobody");
                            return;
                        }
                        Reach.uppercut(player, target);
                        target.m_6469_(SlothDamage.by(player.m_9236_(), player), Hands.damage(player, UPPERCUT_DAMAGE));
                        Vec3 lift = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.25);
                        // Only the x and z of lift are used, so the push away from the player is
                        // scaled to 0.25 while the vertical part is fixed at 1.15.
                        target.m_20334_(lift.f_82479_, 1.15, lift.f_82481_);
                        target.f_19864_ = true;
                        sound(player, SoundEvents.f_12313_, 1f, 0.6f);
                    }, null);

    private static Ability moveAbility(Faces.Move move) {
        return switch (move) {
            case SPRING -> SPRING_JUMP;
            case MARCH -> MARCH;
            case MASS -> MASS;
        };
    }

    /**
     * Shared factory for the first-hand strike abilities. They all use the same barrage handlers
     * and differ only in id, key and madness value.
     */
    private static Ability strike(String name, int madness) {
        return Ability.selfCharged(id(name), "ability.reauthsloth." + name,
                SlothConfig.BARRAGE_COOLDOWN.get(), madness,
                (player, variant) -> Strike.barrageDown(player),
                (player, variant) -> Strike.barrageHeld(player));
    }

    /** Shows a grey message above the player's hotbar. */
    private static void say(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_GRAY), true);
    }

    private static void sound(Player player, SoundEvent sound, float volume, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * The figures are suppliers, so most are read from Strike.barrageHit when asked rather than
     * fixed here.
     */
    private static void declareDamage() {
        REACH.damage(() -> 8f, "ability.reauthsloth.reach.damage");
        PROVIDENCE_REACH.damage(() -> 4.5f, "ability.reauthsloth.providence_reach.damage");

        VOLLEY.damage(() -> Strike.barrageHit() * 0.5f, "ability.reauthsloth.volley.damage");
        SWARM.damage(() -> Strike.barrageHit(), "ability.reauthsloth.swarm.damage");
        COLOSSUS.damage(() -> Strike.barrageHit() * 0.6f, "ability.reauthsloth.colossus.damage");
        LEGION.damage(() -> Strike.barrageHit() * 0.5f, "ability.reauthsloth.legion.damage");
        SWEEP.damage(() -> Strike.barrageHit() * 0.4f, "ability.reauthsloth.sweep.damage");
        SLAM.damage(() -> Strike.barrageHit() * 0.6f, "ability.reauthsloth.slam.damage");
        LOVE_ACT.damage(() -> 15f, "ability.reauthsloth.love_act.damage");
        PIERCE.damage(() -> Strike.barrageHit() * 2.5f, "ability.reauthsloth.pierce.damage");
        DELIRIUM.damage(() -> Strike.barrageHit() * 0.5f, "ability.reauthsloth.delirium.damage");
        SPRING_JUMP.noDamage();
        WORKS.noDamage();
        MARCH.noDamage();
        MASS.damage(() -> Strike.barrageHit() * 0.5f, "ability.reauthsloth.mass.damage");
        MASS_REACH.damage(() -> Strike.barrageHit() * 3f, "ability.reauthsloth.mass_reach.damage");
        MAUL.damage(() -> Strike.barrageHit() * 0.5f, "ability.reauthsloth.maul.damage");
        FRENZY.damage(() -> Strike.barrageHit() * 0.8f, "ability.reauthsloth.frenzy.damage");
        PALM.noDamage();
        UPPERCUT.damage(UPPERCUT_DAMAGE, null);

        // Each second-hand strike shows the damage of its stage-two first-hand version.
        for (Faces.Strike s : Faces.Strike.values()) {
            // Stage 2 is used so a second-hand barrage shows Swarm's figure rather than Volley's.
            // The damage note is copied from that same ability.
            Ability first = strikeAbility(s, 2);
            SECOND.get(s).damage(first::damageHp, first.damageNote());
        }
        MASS_GRAB.damage(() -> 14f, "ability.reauthsloth.mass_grab.damage");
    }

    public static void register() {
        // Damage is declared before any variant is built, so every ability already has its figures
        // by the time it is registered.
        declareDamage();
        // While Sloth is active the factor is 0.12, and 1.0 at every other time.
        Madness.registerLapseResistance(player -> isSlothActive(player) ? LAPSE_FACTOR : 1.0);

        Dissection.register();

        // The sane variant is placed first in the list and the Mass variant last, with all stage
        // faces between them.
        Variant unseenHands = Variant.of(SANE, "variant.reauthsloth.unseen_hands", 1,
                List.of(REACH, PALM, VOLLEY, SPRING_JUMP, WORKS));
        Variant massFace = Variant.manual(MASS_FACE, "variant.reauthsloth.mass",
                List.of(MASS_GRAB, MASS_REACH, MAUL, FRENZY, MASS));

        // One variant per madness stage and combination of strike, second
        // strike (from stage two on) and move available at that stage.
        List<Variant> faces = new ArrayList<>();
        faces.add(unseenHands);
        for (int stage = 1; stage <= 3; stage++) {
            for (Faces.Strike strike : Faces.Strike.values()) {
                // A strike only appears from its own from stage onward. The same rule applies to
                // second strikes and moves.
                if (strike.from > stage) continue;
                for (Faces.Strike second : Faces.Strike.values()) {
                    boolean two = stage >= 2;
                    // From stage two a face needs a second strike that is already unlocked and
                    // differs from the first.
                    if (two && (second.from > stage || second == strike)) continue;
                    // Without a second hand the inner loop runs only once.
                    if (!two && second.ordinal() > 0) break;
                    for (Faces.Move move : Faces.Move.values()) {
                        if (move.from > stage) continue;
                        faces.add(Variant.manual(Faces.id(stage, strike, two ? second : null, move),
                                "variant.reauthsloth.mad" + stage, two
                                        ? List.of(REACH, PALM, strikeAbility(strike, stage),
                                                SECOND.get(second), moveAbility(move), WORKS)
                                        : List.of(REACH, PALM, strikeAbility(strike, stage),
                                                moveAbility(move), WORKS)));
                    }
                }
            }
        }
        faces.add(massFace);
        // Madness per use is 0, and the threshold is 60. There is one voice list for each of the
        // three keyed groups.
        AuthorityRegistry.register(Authority.builder(SLOTH, "authority.reauthsloth.sloth")
                .colour(ChatFormatting.DARK_PURPLE).threshold(60).madnessPerUse(0)
                .refusal("authority.reauthsloth.sloth.refusal")
                .voices(new List[] {
                        List.of("reauthsloth.voice.1.a", "reauthsloth.voice.1.b", "reauthsloth.voice.1.c"),
                        List.of("reauthsloth.voice.2.a", "reauthsloth.voice.2.b", "reauthsloth.voice.2.c"),
                        List.of("reauthsloth.voice.3.a", "reauthsloth.voice.3.b", "reauthsloth.voice.3.c") })
                .variants(faces.toArray(new Variant[0]))
                .virtue(PROVIDENCE)
                .build());

        // Registered right after Sloth, whose builder already names this id through virtue(). It
        // has a single variant holding the two Providence abilities.
        AuthorityRegistry.register(Authority.builder(PROVIDENCE, "authority.reauthsloth.providence_hand")
                .colour(ChatFormatting.GOLD).madnessPerUse(0)
                .asVirtue()
                .variants(Variant.of(id("providence"), "variant.reauthsloth.providence", 1,
                        List.of(PROVIDENCE_REACH, UPPERCUT)))
                .build());
    }

    // ---- queries ---------------------------------------------------

    /** Whether Sloth is the authority currently in use: false while
     *  suppressed; with at most one authority on the wheel, whether Sloth
     *  is awake; otherwise whether the active wheel slot is Sloth. */
    public static boolean isSlothActive(Player player) {
        if (AuthData.suppressed(player)) return false;
        List<Authority> ruota = AuthData.wheel(player);
        // With an empty wheel or a single slot, there is no active index to check, so being awake
        // decides.
        if (ruota.size() <= 1) return AuthData.awake(player, SLOTH);
        int i = Abilities.activeIndex(player);
        // An active index past the end of the wheel counts as not active rather than throwing.
        return i < ruota.size() && ruota.get(i).id().equals(SLOTH);
    }

    /** Whether Sloth is awake in this player at all, whichever slot is active. */
    public static boolean isSloth(Player player) {
        return AuthData.awake(player, SLOTH);
    }

    /** Whether the player holds Providence of the Hand as a virtue. */
    public static boolean isProvidence(Player player) {
        // The registry lookup returns null if register() has not run yet, and in that case the
        // answer is false.
        Authority worn = AuthorityRegistry.get(PROVIDENCE);
        return worn != null && AuthData.hasVirtue(player, worn);
    }

    /** Whether the player has either Sloth or Providence. */
    public static boolean hasHands(Player player) {
        return isSloth(player) || isProvidence(player);
    }
}
