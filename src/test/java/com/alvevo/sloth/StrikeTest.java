/*
 * Plays each strike from its keys on a fresh host and checks the damage, knockback, effects,
 * broken floor and cooldowns it leaves. bearer binds Dev and sets his path, pick chooses an entry
 * on the strike wheel, strike holds a key and lets it go, and cooling reads the cooldown left in
 * AuthData under the reauthsloth namespace. Most tests summon mobs ahead of the player, strike,
 * and then read health, position or blocks. The crater tests also wait TempBlocks.RESTORE_TICKS to
 * see the ground come back.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.world.TempBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** B3: each strike, played from its key: the foes it hurts and what else it leaves behind. */
class StrikeTest {

    /** Dev bound to Sloth: Sane at stage 0, else on the Mad path at that stage. */
    private static ServerPlayer bearer(int stage) {
        ServerPlayer dev = Host.fresh();
        // Stage 0 is set up only through the Sane path; any other stage forces the Mad path and
        // then sets the stage explicitly.
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path " + (stage == 0 ? "sane" : "mad"));
        if (stage > 0) Host.play("/sloth test stage " + stage);
        Host.play("tick 2");
        return dev;
    }

    /** Picks strike entry i on the wheel that shift and the strike key (slot 3) open. */
    private static void pick(int i) {
        // Entries are placed an eighth of a circle apart, starting straight up: i 0 is at angle
        // -pi/2 and i 2 at 0. The cursor is put 60 pixels from 320,180, so pick(2) clicks at
        // 380,180 and pick(4) at 320,240.
        double a = -Math.PI / 2 + Math.PI * i / 4;
        // The click lands while sneak and slot 3 are both held; both keys are released only after
        // it.
        Host.play("key key.sneak down", "key key.reauthcore.slot3 down", "tick 6",
                "mouse " + (320 + 60 * Math.cos(a)) + " " + (180 + 60 * Math.sin(a)), "click left",
                "key key.reauthcore.slot3 up", "key key.sneak up", "tick 2");
    }

    /** Holds the key for the ticks, lets go, then waits. */
    private static void strike(String key, int hold, int after) {
        Host.play("key " + key + " down", "tick " + hold, "key " + key + " up", "tick " + after);
    }

    private static List<Monster> zombies() {
        return Host.all(Monster.class);
    }

    private static int cooling(ServerPlayer dev, String ability) {
        // Cooldowns are keyed by ability id; the tests read 0 as no cooldown charged.
        return AuthData.cooldownLeft(dev, new ResourceLocation("reauthsloth", ability));
    }

    private static boolean air(int x, int y, int z) {
        // Reports whether the block at that spot is air; the tests use it to see the floor at y 63
        // break and come back.
        return Host.level().m_8055_(new BlockPos(x, y, z)).m_60795_();
    }

    @Test
    void volleyChargesSlowlyThrowsFistsAndCools() {
        ServerPlayer dev = bearer(0);
        Host.play("/summon minecraft:zombie 0.5 64 3", "/summon minecraft:zombie 2.5 64 4", "tick 2",
                "key key.reauthcore.slot3 down", "tick 8");
        // Eight ticks into the charge, the effect's amplifier is 0, its lowest level.
        assertEquals(0, dev.effect(MobEffects.f_19597_).m_19564_());
        Host.play("key key.reauthcore.slot3 up", "tick 30");
        for (Monster z : zombies()) assertTrue(z.m_21223_() < 20, "every zombie is struck");
        assertTrue(zombies().get(0).m_20189_() > 4, "the fists knock the zombie back");
        assertTrue(cooling(dev, "volley") > 0);
        assertEquals(0.0, AuthData.getMadness(dev), "a Volley adds no madness");
        // A second press straight after the strike is refused with the cooling message instead of
        // striking again.
        Host.play("key key.reauthcore.slot3", "tick 2");
        assertFalse(Host.printed("Volley is cooling down").isEmpty());
    }

    @Test
    void sweepSwingsItsRowAcrossTheFront() {
        ServerPlayer dev = bearer(1);
        pick(1);
        Host.play("/summon minecraft:zombie -1.5 64 2.5", "/summon minecraft:zombie 2.5 64 2.5", "tick 2");
        // Each zombie's starting x is recorded so the swing can be shown to move every one more
        // than a block toward lower x.
        double[] x = zombies().stream().mapToDouble(Monster::m_20185_).toArray();
        strike("key.reauthcore.slot3", 12, 16);
        for (int i = 0; i < x.length; i++) {
            assertTrue(zombies().get(i).m_21223_() < 20);
            assertTrue(zombies().get(i).m_20185_() < x[i] - 1, "flung along the swing, right to left");
        }
        assertTrue(cooling(dev, "sweep") > 0);
        // A Sweep at stage 1 raises madness by exactly 4.
        assertEquals(4.0, AuthData.getMadness(dev), 1e-9);
    }

    @Test
    void slamNeedsSomeoneAheadThenBeatsItIntoTheFloor() {
        ServerPlayer dev = bearer(1);
        pick(2);
        // With nobody ahead, the slam refuses and charges no cooldown.
        Host.play("key key.reauthcore.slot3", "tick 2");
        assertFalse(Host.printed("Nobody").isEmpty());
        assertEquals(0, cooling(dev, "slam"));
        Host.play("/summon minecraft:zombie 0.5 64 4.5", "tick 2", "key key.reauthcore.slot3", "tick 45");
        Monster z = zombies().get(0);
        // Three beats of 4.8 each leave at most 20 - 14.4 = 5.6 health; the extra 0.01 allows for
        // float rounding.
        assertTrue(z.m_21223_() <= 20 - 3 * 4.8f + 0.01, "three beats at 0.6 of a fist");
        assertTrue(cooling(dev, "slam") > 0);
        // The floor is checked under the zombie's floored x and z, because the beats may have
        // moved it.
        int x = (int) Math.floor(z.m_20185_()), zz = (int) Math.floor(z.m_20189_());
        assertTrue(air(x, 63, zz), "the floor under it cracked");
        Host.play("tick " + TempBlocks.RESTORE_TICKS);
        assertFalse(air(x, 63, zz), "and came back");
    }

    @Test
    void colossusSwellsSlowsAndCraters() {
        ServerPlayer dev = bearer(2);
        // Pitch 20 looks down at the ground ahead, where the crater is later checked at 0, 63, 5.
        Host.play("look 0 20", "/summon minecraft:zombie 0.5 64 5.5", "/summon minecraft:zombie 1.5 64 6", "tick 2",
                "key key.reauthcore.slot3 down", "tick 30");
        assertNotNull(dev.effect(MobEffects.f_19597_));
        Host.play("key key.reauthcore.slot3 up", "tick 30");
        for (LivingEntity z : zombies()) assertTrue(z.m_21223_() < 20);
        assertTrue(air(0, 63, 5), "the crater opened");
        assertTrue(cooling(dev, "colossus") > 0);
        Host.play("tick " + TempBlocks.RESTORE_TICKS);
        assertFalse(air(0, 63, 5));
    }

    @Test
    void legionHuntsFoesAndItsFocusTakesWhatIsAhead() {
        ServerPlayer dev = bearer(3);
        Host.play("/summon minecraft:pig 0.5 64 5", "tick 2");
        // The 20-tick hold sends the legion out; over the next 40 ticks it leaves the pig at its
        // full 10 health.
        strike("key.reauthcore.slot3", 20, 2);
        Host.play("tick 40");
        Mob pig = Host.all(Mob.class).get(0);
        assertEquals(10, pig.m_21223_(), "the legion leaves a pig alone");
        // A sneak-tap of slot 3 while the legion is out is the focus, which turns it on what lies
        // ahead.
        Host.play("key key.sneak down", "key key.reauthcore.slot3 down", "tick 1", "key key.reauthcore.slot3 up",
                "key key.sneak up", "tick 40");
        assertTrue(pig.m_21223_() < 10, "until the focus points it out");
        // No cooldown is charged while the legion runs; 260 ticks later it has ended and charged
        // one.
        assertEquals(0, cooling(dev, "legion"));
        Host.play("tick 260");
        assertTrue(cooling(dev, "legion") > 0, "the legion charges its cooldown when it ends");
    }

    @Test
    void pierceSpearsEverythingOnTheLine() {
        ServerPlayer dev = bearer(3);
        pick(5);
        Host.play("/summon minecraft:zombie 0.5 64 5", "/summon minecraft:zombie 0.5 64 7.5", "/summon minecraft:zombie 0.5 64 10", "tick 2",
                "key key.reauthcore.slot3 down", "tick 20");
        // After 20 ticks of charging, the amplifier is 1, one level above Volley's after 8 ticks.
        assertEquals(1, dev.effect(MobEffects.f_19597_).m_19564_());
        Host.play("key key.reauthcore.slot3 up", "tick 8");
        // Every zombie on the line, at z 5, 7.5 and 10, must lose more than 8 times 1.5, that is
        // 12 health.
        for (Monster z : zombies()) assertTrue(z.m_21223_() < 20 - 8 * 1.5f);
        assertTrue(cooling(dev, "pierce") > 0);
    }

    @Test
    void deliriumLashesRootedUntilPressedAgain() {
        ServerPlayer dev = bearer(3);
        pick(7);
        Host.play("/summon minecraft:zombie 2.5 64 1.5", "tick 2", "key key.reauthcore.slot3", "tick 30");
        // While Delirium lashes, the bearer's effect amplifier reads 9, and the lashing itself
        // charges no cooldown.
        assertEquals(9, dev.effect(MobEffects.f_19597_).m_19564_());
        assertTrue(zombies().get(0).m_21223_() < 20);
        assertEquals(0, cooling(dev, "delirium"));
        // A second press stops it early, so the cooldown charged is above 0 but under 250.
        Host.play("key key.reauthcore.slot3", "tick 3");
        int left = cooling(dev, "delirium");
        assertTrue(left > 0 && left < 250, "stopped early, it charges only part of the cooldown: " + left);
    }

    @Test
    void loveActLiftsAMobAndCrushesIt() {
        ServerPlayer dev = bearer(2);
        pick(4);
        Host.play("/summon minecraft:zombie 0.5 64 5", "tick 2");
        strike("key.reauthcore.slot3", 20, 15);
        Monster z = zombies().get(0);
        assertTrue(z.m_20186_() > 66, "lifted");
        Host.play("tick 25");
        // At most 5 health is left, meaning the crush dealt at least 15.
        assertTrue(z.m_21223_() <= 20 - 15 + 0.01, "crushed");
        assertTrue(cooling(dev, "love_act") > 0);
    }

    @Test
    void frenzyIsTheBarrageOfTheMass() {
        ServerPlayer dev = bearer(3);
        // Slot 5 is held first so that slot 4 then plays Frenzy instead of its usual strike.
        strike("key.reauthcore.slot5", 10, 20);
        Host.play("/summon minecraft:zombie 0.5 64 5", "/summon minecraft:zombie 1.5 64 6", "tick 2");
        strike("key.reauthcore.slot4", 15, 30);
        for (Monster z : zombies()) assertTrue(z.m_21223_() < 20);
        assertTrue(cooling(dev, "frenzy") > 0);
    }

    @Test
    void theSecondStrikeKeyIgnoresTheFirstAndCoolsOnItsOwn() {
        ServerPlayer dev = bearer(2);
        Host.play("/summon minecraft:zombie 0.5 64 3", "tick 2");
        Monster z = zombies().get(0);
        // Slot 3 is tapped while slot 4 is still charging; only the slot 4 strike, swarm_2 at
        // stage 2, lands and cools.
        Host.play("key key.reauthcore.slot4 down", "tick 4", "key key.reauthcore.slot3", "tick 6",
                "key key.reauthcore.slot4 up", "tick 30");
        assertTrue(z.m_21223_() < 20);
        assertTrue(cooling(dev, "swarm_2") > 0);
        assertEquals(0, cooling(dev, "colossus"), "the first key did nothing while the second charged");
        assertTrue(Host.printed("Colossus").isEmpty());
    }

    @Test
    void scrollingWhileTheKeyIsHeldSetsTheHandsWithinTheirBounds() {
        ServerPlayer dev = bearer(1);
        Host.play("key key.reauthcore.slot3 down", "tick 2", "scroll -1", "scroll -1", "tick 1");
        // Two scroll-downs while the key is held set the stage 1 barrage power to 10, and the
        // charge in progress shows the new cap as 3/10.
        assertEquals(10, Faces.power(dev, Faces.Strike.BARRAGE, 1));
        assertFalse(Host.printed("3/10").isEmpty(), "the charging barrage took the new cap");
        // Twelve more scroll-downs go past the lower bound, and the power stops at BARRAGE.least.
        for (int i = 0; i < 12; i++) Host.play("scroll -1");
        Host.play("tick 1", "key key.reauthcore.slot3 up", "tick 2");
        assertEquals(Faces.Strike.BARRAGE.least, Faces.power(dev, Faces.Strike.BARRAGE, 1));
    }
}
