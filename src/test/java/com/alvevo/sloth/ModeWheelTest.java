/*
 * Opens the mode wheel with the works key and clicks on it. It then checks both the client's
 * screen and the server's flags in HandModes. A left click and a right click on the thumb do
 * different things. Which slot holds works depends on the path and the stage.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.ClientModes;
import com.alvevo.sloth.client.ModeWheelScreen;
import com.alvevo.sloth.hands.HandModes;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J5: the works ability opens the mode wheel; a click on a digit turns its mode on. */
class ModeWheelTest {

    /** The thumb's root, where the break mode sits whatever the opening animation has reached. */
    private static final String THUMB = "mouse 343 237";

    /** The path a test forces is kept per player id; later tests start from the automatic one. */
    @AfterEach
    void autoPath() {
        Host.play("/sloth test path auto");
    }

    @Test
    void theWorksKeyOpensTheWheelAndAClickTurnsBreakOn() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2", "key key.reauthcore.slot5", "tick 2");
        assertInstanceOf(ModeWheelScreen.class, Host.GAME.client.f_91080_);
        // A left click on the thumb both turns break on and closes the wheel.
        Host.play(THUMB, "tick 1", "click left", "tick 2");
        assertNull(Host.GAME.client.f_91080_);
        assertTrue(HandModes.breaking(dev));
        assertTrue(ClientModes.isOn(0), "the server echoes the flags to the client");
    }

    @Test
    void aRightClickSetsTheOptionAndTheWorksKeyClosesAtEveryStage() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2", "key key.reauthcore.slot5", "tick 2", THUMB,
                "click right", "tick 2");
        assertFalse(HandModes.toolGated(dev), "the break mode's tool gate, on at first, turns off");
        assertFalse(HandModes.breaking(dev));
        assertInstanceOf(ModeWheelScreen.class, Host.GAME.client.f_91080_, "a right click keeps it open");
        // The corner at 20, 20 lies outside every digit of the wheel.
        Host.play("mouse 20 20", "click left", "tick 1");
        assertInstanceOf(ModeWheelScreen.class, Host.GAME.client.f_91080_, "a click on no digit does nothing");
        Host.play("key key.reauthcore.slot5", "tick 1");
        assertNull(Host.GAME.client.f_91080_);

        // On the Mad path at stage 2, works moves to slot6, and pressing it again closes the wheel
        // just as slot5 did.
        Host.play("/sloth test path mad", "/sloth test stage 2", "tick 2", "key key.reauthcore.slot6", "tick 2");
        assertInstanceOf(ModeWheelScreen.class, Host.GAME.client.f_91080_, "works is the sixth slot with two strikes");
        Host.play("key key.reauthcore.slot6", "tick 1");
        assertNull(Host.GAME.client.f_91080_);
    }
}
