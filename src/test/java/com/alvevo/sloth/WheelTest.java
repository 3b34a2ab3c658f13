/*
 * Drives a simulated client through Host to open the strike and move wheels with shift and a held
 * slot key, aim the mouse at an entry, and check the face the server then makes Dev wear. The
 * helpers build on each other: mad binds Dev on the mad path at a stage, open holds the keys long
 * enough for the wheel to appear, over turns an entry index into screen coordinates, and pick
 * chains these and lets the keys go. The tests cover the opening delay, scrolling and escape,
 * locked entries and raw inputs, and swapping the two strikes.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvevo.authcore.Abilities;
import com.alvevo.authcore.AuthData;
import com.alvevo.sloth.client.ClientWheel;
import com.alvevo.sloth.client.MoveWheelScreen;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** B5 and J4: the strike and move wheels that shift and a held key open, and the faces they pick. */
class WheelTest {

    /**
     * Binds Dev to the sloth, moves it onto the mad path at the given stage with test commands,
     * and runs two ticks before returning.
     */
    private static ServerPlayer mad(int stage) {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "/sloth test stage " + stage, "tick 2");
        return dev;
    }

    /** Shift and the slot key held until the wheel opens. */
    private static void open(int slot) {
        // Six ticks, because the wheel does not open before five ticks of holding.
        Host.play("key key.sneak down", "key key.reauthcore.slot" + slot + " down", "tick 6");
    }

    /** The mouse over entry i of a wheel of n, 60 px out from the middle of the 640x360 screen. */
    private static String over(int i, int n) {
        // The angle starts at minus a quarter turn, straight up on a screen whose y grows
        // downward, and steps clockwise by a full turn over n; entry 0 of 8 gives "mouse 320.0
        // 120.0" and entry 2 of 8 gives "mouse 380.0 180.0".
        double a = -Math.PI / 2 + 2 * Math.PI * i / n;
        return "mouse " + (320 + 60 * Math.cos(a)) + " " + (180 + 60 * Math.sin(a));
    }

    /** Opens the wheel of the slot, clicks entry i of n and lets go of the keys. */
    private static void pick(int slot, int i, int n) {
        open(slot);
        // The click picks the entry and closes the screen, and only then are the slot and shift
        // keys released.
        Host.play(over(i, n), "click left", "key key.reauthcore.slot" + slot + " up", "key key.sneak up", "tick 2");
    }

    /**
     * The path of the sin's variant id, without its namespace, which names the worn strikes and
     * move in order.
     */
    private static String face(ServerPlayer dev) {
        return AuthData.getVariant(dev).id().m_135815_();
    }

    @Test
    void aClickOnTheStrikeWheelWearsThatFace() {
        ServerPlayer dev = mad(1);
        // Four ticks and then two more bracket the five-tick opening threshold.
        Host.play("key key.sneak down", "key key.reauthcore.slot3 down", "tick 4");
        assertNull(Host.GAME.client.f_91080_, "not before five ticks");
        Host.play("tick 2");
        assertInstanceOf(MoveWheelScreen.class, Host.GAME.client.f_91080_);
        Host.play(over(1, 8), "click left");
        assertEquals(1, Host.printed("[screen] close MoveWheelScreen").size());
        Host.play("key key.reauthcore.slot3 up", "key key.sneak up", "tick 2");
        assertEquals("unseen_hands_mad1_sweep_march", face(dev));
        // Slot keys count from one and the slot list from zero, so the slot3 key reaches index 2.
        assertEquals("reauthsloth:sweep", Abilities.slots(dev).get(2).id().toString());
        assertEquals(Faces.Strike.SWEEP.ordinal(), ClientWheel.strike, "the wheel state came back to the client");
    }

    @Test
    void theWheelFollowsTheMouseScrollsTheHandsAndTakesItsKeyOrEscape() {
        ServerPlayer dev = mad(1);
        open(3);
        // Each scroll down takes a hand off the hovered slam. A tap of the wheel's own key takes
        // the hovered entry without a click.
        Host.play(over(2, 8), "tick 1", "scroll -1", "scroll -1", "key key.reauthcore.slot3",
                "key key.reauthcore.slot3 up", "key key.sneak up", "tick 2");
        assertEquals("unseen_hands_mad1_slam_march", face(dev));
        assertEquals(10, Faces.power(dev, Faces.Strike.SLAM, 1), "two hands off the cap of 12");
        open(3);
        Host.play(over(0, 8), "tick 1", "key key.escape", "key key.reauthcore.slot3 up", "key key.sneak up", "tick 2");
        assertNull(Host.GAME.client.f_91080_);
        assertEquals("unseen_hands_mad1_slam_march", face(dev), "escape picks nothing");
        pick(4, 0, 3);
        assertEquals("unseen_hands_mad1_slam_spring", face(dev), "the move wheel of the march key");
        assertEquals("reauthsloth:spring", Abilities.slots(dev).get(3).id().toString());
    }

    @Test
    void lockedEntriesQuickTapsAndForgedPicksChangeNothing() {
        ServerPlayer dev = mad(1);
        // On a wheel of 8, entry 6 is the locked Legion.
        pick(3, 6, 8);
        assertEquals("unseen_hands_mad1", face(dev), "Legion is locked below stage 3");
        // Two ticks of holding stay under the threshold, so the one open counted is the earlier
        // pick's.
        Host.play("key key.sneak down", "key key.reauthcore.slot3 down", "tick 2", "key key.reauthcore.slot3 up",
                "key key.sneak up", "tick 2");
        assertEquals(1, Host.printed("[screen] open").size(), "a quick tap opens no wheel");
        // These raw inputs go straight to the server and skip the wheel screen, so the check is on
        // the server's own refusal.
        SlothNetwork.sendInput(16, 6 * 100);
        SlothNetwork.sendInput(16, 2 * 10000 + 100);
        Host.play("tick 2");
        assertEquals("unseen_hands_mad1", face(dev), "the server refuses picks above the stage");
    }

    @Test
    void pickingTheSecondStrikeAsTheFirstSwapsThem() {
        ServerPlayer dev = mad(2);
        pick(3, 2, 8);
        pick(4, 1, 8);
        assertEquals("unseen_hands_mad2_slam_sweep_march", face(dev));
        // Picking the strike that sits second into the first place swaps the two, and the march
        // move stays last.
        pick(3, 1, 8);
        assertEquals("unseen_hands_mad2_sweep_slam_march", face(dev));
    }
}
