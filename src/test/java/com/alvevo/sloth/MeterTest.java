/*
 * Drives a bound sloth bearer through scripted commands, keys and ticks, then checks the madness
 * meter on both sides. The server side is read through Moveset and AuthData: quests, lost hands
 * and stage. The client side is read through ClientMeter and the Gospel screen's tooltip. Forcing
 * the Mad path is what makes the meter known to the client, and switching to the sane path hides
 * it again.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.client.GospelScreen;
import com.alvevo.sloth.client.ClientMeter;

import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C2, J7, J8: the madness meter of the Mad path, the Gospel's quests, the HUD and the devotion page. */
class MeterTest {

    private static final String MAD = "/sloth test path mad";

    /** The forced path outlives the world: give the next test the automatic one. */
    @AfterEach
    void autoPath() {
        Host.play("/sloth test path auto");
    }

    @Test
    void aHandKillFinishesAQuestAndTheRisenMeterChangesTheFace() {
        ServerPlayer dev = Host.fresh();
        // The crush quest is given before the zombie exists. Level 45 leaves the meter 30 short of
        // the 75 checked at the end.
        Host.play("/auth bind Dev reauthsloth:sloth", MAD, "/sloth test level 45", "/sloth test quests give crush",
                "/summon minecraft:zombie 0.5 64 4.5", "tick 5",
                "key key.reauthcore.slot1 down", "tick 10", "key key.reauthcore.slot1 up", "tick 10");
        Mob zombie = Host.all(Mob.class).get(0);
        // Presses slot3 up to ten times, 40 ticks apart, and stops early once the zombie fails the
        // check. The assertion below confirms that the 400-tick cap was enough.
        for (int i = 0; i < 10 && zombie.m_6084_(); i++) Host.play("key key.reauthcore.slot3", "tick 40");
        assertFalse(zombie.m_6084_());
        assertEquals(1, Host.printed("Done: crush one held.").size());
        assertEquals(1, Host.printed("The madness rises.").size());
        // The meter started at 45, so the kill and the finished quest together raised it by at
        // least 30.
        assertTrue(ClientMeter.level >= 75.0);

        // Three thousand ticks of waiting while the palm keeps the meter from ebbing.
        for (int i = 0; i < 7; i++) Host.play("key key.reauthcore.slot2", "tick 20", "key key.reauthcore.slot2", "tick 460");
        // Seven rounds of 20 plus 460 ticks make 3360 ticks in all. Each round presses slot2
        // twice, 20 ticks apart.
        assertEquals(1, Host.printed("Your hands change.").size());
        assertEquals(1, Moveset.stageOf(dev));
        assertTrue(AuthData.getVariant(dev).id().m_135815_().startsWith("unseen_hands_mad1"));
    }

    @Test
    void aFailedQuestCostsMadnessAndHandsAndTheMadAreHurtMore() {
        ServerPlayer dev = Host.fresh();
        // The order is deliberate. The first level command runs before the Mad path is forced, so
        // it is refused. The level is then raised to 100 before quest 0 fails, so the drop below
        // 100 can be seen.
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test level 10", MAD, "/sloth test quests give nope",
                "/sloth test level 100", "tick 1", "/sloth test quests fail 0", "tick 1");
        assertEquals(1, Host.printed("You are on the Sane path: /sloth test path mad").size());
        assertEquals(1, Host.printed("No such order: nope").size());
        assertEquals(1, Host.printed("Failed: ").size());
        assertTrue(Moveset.lostHands(dev) > 0);
        assertTrue(ClientMeter.level < 100.0);

        Host.play("/sloth test stage 2");
        dev.m_6469_(dev.m_269291_().m_269264_(), 4.0F);
        // At stage 2 on the Mad path the hit is scaled: 4 × 1.3 = 5.2, so health falls from 20 to
        // 14.8.
        assertEquals(20.0F - 4.0F * 1.3F, dev.m_21223_(), 1e-4);
    }

    @Test
    void theGospelNamesAMarkAndItsDeathGivesTheHandsBack() {
        ServerPlayer dev = Host.fresh();
        ServerPlayer rival = Host.join("Rival");
        // Positive z is south in Minecraft, which is the direction the hint below names.
        rival.m_6021_(0.5, 64, 2.5);
        Host.play("/auth bind Dev reauthsloth:sloth", MAD, "/sloth test hands lost 3", "/sloth test bounty Rival",
                "look 0 30", "tick 1");
        assertEquals(1, Host.printed("The Gospel names Rival.").size());
        assertEquals(1, Host.printed("Your mark is south, close.").size());
        for (int i = 0; i < 25 && rival.m_6084_(); i++) Host.play("key key.attack", "tick 11");
        assertFalse(rival.m_6084_());
        assertEquals(1, Host.printed("Done: the bounty.").size());
        // Three hands were taken before the bounty; finishing it brings the count back to 0.
        assertEquals(0, Moveset.lostHands(dev));
    }

    @Test
    void theHudFollowsTheServersMeter() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2");
        assertFalse(ClientMeter.known());
        Host.play(MAD, "/sloth test level 45", "tick 2");
        assertTrue(ClientMeter.known());
        assertEquals(45.0, ClientMeter.level);
        Host.play("key key.reauthcore.slot2", "tick 2");
        // A single slot2 press adds exactly 1 to the meter, and the client sees the change within
        // 2 ticks.
        assertEquals(46.0, ClientMeter.level);
        Host.play("/sloth test path sane", "tick 2");
        assertFalse(ClientMeter.known());
    }

    @Test
    void theGospelShowsTheDevotionPageOnceTheMeterIsKnown() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2", "key key.reauthcore.gospel", "tick 1", "mouse 200 45", "tick 1");
        assertEquals(1, Host.printed("[screen] open GospelScreen").size());
        assertNull(((GospelScreen) Host.GAME.client.f_91080_).nextTooltip);

        Host.play("key key.escape", MAD, "tick 25", "key key.reauthcore.gospel", "tick 1");
        String hint = Component.m_237115_("reauthsloth.devotion.hint."
                + Devotion.ALL.get(Moveset.devotionOf(dev).quest(0)).id()).getString();
        // The tooltip arrives as wrapped lines, so they are joined with single spaces before being
        // compared with the one-line hint.
        String shown = ((GospelScreen) Host.GAME.client.f_91080_).nextTooltip.stream()
                .map(FormattedCharSequence::text).collect(Collectors.joining(" "));
        assertEquals(hint, shown);
    }
}
