package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.Compatibility;
import com.alvevo.sloth.client.ClientPossession;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * B4: Dev caught by another player's Love Act struggles with the prompted keys. The host has one
 * client, Dev's, so the second player, Bearer, joins with none and plays "as" lines; the move wheel
 * that picks the Love Act is a client screen, so its choice is made for Bearer on the server.
 */
class LoveActTest {
    private static final String[] KEYS = {"key.forward", "key.left", "key.back", "key.right", "key.jump"};

    /** Bearer joins at the spawn, wearing the Love Act at stage 2 on the Mad path; Dev walks ahead of him. */
    private static void bearer() {
        ServerPlayer b = Host.join("Bearer");
        Host.play("/auth bind Bearer reauthsloth:sloth");
        Compatibility.shift(b, SlothAuthority.SLOTH, -20); // unfit: the Mad path
        Faces.choose(b, Faces.Strike.LOVE_ACT, null);
        AuthData.swapVariant(b, Faces.faceFor(b, 2));
        Host.walkAhead();
    }

    /** Bearer looks at Dev and holds its Love Act key (slot 3) for 20 ticks. */
    private static void loveAct() {
        Host.play("as Bearer look 0 0", "as Bearer key key.reauthcore.slot3 down", "tick 20",
                "as Bearer key key.reauthcore.slot3 up");
    }

    /** The last struggle message that reached Dev's client. */
    private static SlothNetwork.StruggleMsg shown() throws ReflectiveOperationException {
        Field f = ClientPossession.class.getDeclaredField("state");
        f.setAccessible(true);
        return (SlothNetwork.StruggleMsg) f.get(null);
    }

    @Test
    void answeringEveryPromptEscapesTheFatalCrush() throws Exception {
        ServerPlayer dev = Host.fresh();
        bearer();
        loveAct();
        int answered = 0;
        double top = 0;
        for (int t = 0; t < 40; t++) {
            Host.play("tick 1");
            top = Math.max(top, dev.m_20186_());
            int key = shown().key();
            if (key >= 0) {
                Host.play("key " + KEYS[key]);
                answered++;
            }
        }
        assertTrue(top > 67, "lifted in the coils");
        assertEquals(4, answered);
        assertTrue(dev.m_6084_() && dev.m_21223_() < 20, "a lighter crush: " + dev.m_21223_());
        assertEquals(0, shown().phase(), "the prompt is closed");
    }

    @Test
    void aWrongKeyLosesTheStruggleAndTooSlowIsFatal() throws Exception {
        ServerPlayer dev = Host.fresh();
        bearer();
        loveAct();
        Host.play("tick 20");
        assertEquals(2, shown().phase(), "prompted");
        Host.play("key " + KEYS[(shown().key() + 1) % KEYS.length], "tick 1");
        assertTrue(dev.m_21224_(), "a wrong key loses the struggle: the fatal crush");

        Host.play("tick 200", "respawn");                    // past the Love Act's cooldown
        dev = Host.player();
        Host.walkAhead();
        loveAct();
        Host.play("tick 20");
        assertEquals(2, shown().phase(), "prompted");
        Host.play("tick 20");
        assertTrue(dev.m_21224_());
    }
}
