package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.Abilities;
import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.Compatibility;
import com.alvevo.sloth.client.ClientPossession;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * B4: Dev caught by another player's Love Act struggles with the prompted keys. The host has one
 * client, Dev's, so the second player, Bearer, joins on its own connection and its strike key is
 * pressed on the server, where its client's slot packets would land.
 */
class LoveActTest {
    private static final String[] KEYS = {"key.forward", "key.left", "key.back", "key.right", "key.jump"};

    /** Bearer joins 5 blocks ahead of Dev, facing him, wearing the Love Act at stage 2 on the Mad path. */
    private static ServerPlayer bearer() {
        ServerPlayer b = Host.join("Bearer");
        Host.play("/auth bind Bearer reauthsloth:sloth");
        Compatibility.shift(b, SlothAuthority.SLOTH, -20); // unfit: the Mad path
        Faces.choose(b, Faces.Strike.LOVE_ACT, null);
        AuthData.swapVariant(b, Faces.faceFor(b, 2));
        b.m_6021_(0.5, 64, 5.5);
        b.m_146922_(180);
        b.m_5616_(180);
        return b;
    }

    /** Bearer holds its Love Act key (slot 3) for 20 ticks and lets go. */
    private static void loveAct(ServerPlayer b) {
        Abilities.key(b, 2, true);
        Host.play("tick 20");
        Abilities.key(b, 2, false);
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
        loveAct(bearer());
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
    void tooSlowIsFatal() throws Exception {
        ServerPlayer dev = Host.fresh();
        loveAct(bearer());
        Host.play("tick 20");
        assertEquals(2, shown().phase(), "prompted");
        Host.play("tick 20");
        assertTrue(dev.m_21224_());
    }
}
