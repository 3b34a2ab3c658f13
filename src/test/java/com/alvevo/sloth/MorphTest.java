package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.LimbDecay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** B14, C7, J12: a bearer who woke in a mob wears its body, its passives and its power, and is drawn as it. */
class MorphTest {
    /** What the last frame drew: the right-arm scale of each humanoid model, and whether the player was drawn. */
    private static final List<Float> RIGHT_ARM = new ArrayList<>();
    private static final List<Boolean> PLAYER_HIDDEN = new ArrayList<>();

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderLivingEvent.Pre.class, e -> {
            if (e.getRenderer().m_7200_() instanceof HumanoidModel<?> model) RIGHT_ARM.add(model.f_102811_.f_233553_);
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderPlayerEvent.Pre.class,
                e -> PLAYER_HIDDEN.add(e.isCanceled()));
    }

    /** Sloth plants a finger in a mob of that type two blocks ahead, then dies and wakes in it. */
    private static ServerPlayer wear(String type) {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:" + type + " 2.5 64 0.5", "look -90 40",
                "tick 1", "key key.sneak down", "tick 1", "key key.use", "key key.sneak up", "tick 1",
                "/kill Dev", "look -90 0", "tick 2");
        assertEquals("minecraft:" + type, Morph.typeIdOf(dev));
        return dev;
    }

    @Test
    void thePowerKeyFiresTheWornBodysTrick() {
        wear("blaze");
        Host.play("key key.reauthcore.power", "tick 2");
        assertEquals(1, Host.all(SmallFireball.class).size());
        Host.play("key key.reauthcore.power", "tick 2");   // within the 40-tick cooldown
        assertEquals(1, Host.all(SmallFireball.class).size());
    }

    @Test
    void aCreepersBlastHurtsOthersAndCostsItsWearerEight() {
        ServerPlayer dev = wear("creeper");
        Host.play("/summon minecraft:zombie 2.5 64 0.5", "/summon minecraft:zombie -1.5 64 0.5", "tick 20",
                "key key.reauthcore.power", "tick 2");          // past the hurt time that /kill left
        for (Monster zombie : Host.all(Monster.class)) assertTrue(zombie.m_21223_() < 20F, "blasted: " + zombie.m_21223_());
        assertEquals(dev.m_21233_() - 8F, dev.m_21223_(), 1e-4);
    }

    @Test
    void anUndeadBodyBurnsInDaylight() {
        ServerPlayer dev = wear("zombie");
        Host.play("tick 41");
        assertTrue(dev.m_21223_() < dev.m_21233_(), "burnt: " + dev.m_21223_());
    }

    @Test
    void aTrickThatFindsNothingCostsNoCooldown() {
        wear("bee");
        Host.play("key key.reauthcore.power", "tick 2");   // nobody in front to sting
        Host.play("/summon minecraft:zombie 4.5 64 0.5", "tick 1", "key key.reauthcore.power", "tick 2");
        Monster zombie = Host.all(Monster.class).get(0);
        assertEquals(18F, zombie.m_21223_());
        assertNotNull(zombie.effect(MobEffects.f_19614_));
    }

    @Test
    void theWornBodyIsKeptUpUntilARealDeath() {
        ServerPlayer dev = wear("bat");
        LocalPlayer me = Host.GAME.client.f_91074_;
        assertEquals(6F, dev.m_21233_());                 // the bat's health is lent
        assertTrue(dev.m_150110_().f_35936_);              // a flying body may fly
        assertEquals(0.5F, me.m_20205_());                 // the client wears its shape
        assertEquals(0.9F, me.m_20206_());

        Host.play("tick 10", "/kill Dev", "tick 2");       // no finger left: a real death
        assertFalse(dev.m_6084_());
        assertFalse(Morph.is(dev));
        assertFalse(dev.m_150110_().f_35936_);
        assertEquals(20F, dev.m_21233_());
        assertEquals(1.8F, me.m_20206_());
    }

    @Test
    void lostLimbsAndWornBodiesAreDrawn() {
        wear("blaze");
        Host.play("/summon minecraft:zombie 0.5 64 3.5", "tick 1");
        Monster zombie = Host.all(Monster.class).get(0);
        Host.play("/auth limb take right_arm " + zombie.m_20148_(), "key key.togglePerspective", "tick 1");
        RIGHT_ARM.clear();
        PLAYER_HIDDEN.clear();
        Host.play("tick 1");
        assertEquals(List.of(0F), RIGHT_ARM);              // the zombie without its arm
        assertEquals(List.of(true), PLAYER_HIDDEN);        // the player drawn as the blaze it wears
        Host.play("key key.togglePerspective", "key key.togglePerspective"); // back to first person
    }

    /** The host's model parts hold no cubes, so a severed limb's decay is fed one here: 2 x 2 x 2 voxels. */
    @Test
    void aDecayingLimbShedsItsVoxels() {
        LimbDecay.Box box = new LimbDecay.Box();
        box.begin();
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                for (int corner = 0; corner < 4; corner++) {
                    float[] at = new float[3], normal = new float[3];
                    at[axis] = side / 8F;
                    at[(axis + 1) % 3] = corner == 1 || corner == 2 ? 1 / 8F : 0;
                    at[(axis + 2) % 3] = corner >= 2 ? 1 / 8F : 0;
                    normal[axis] = side * 2 - 1;
                    box.vertex(at[0], at[1], at[2], corner % 2, corner / 2, normal[0], normal[1], normal[2]);
                }
            }
        }
        int[] quads = new int[2];
        LimbDecay.draw(box, LimbDecay.START, 7, 6000, 0, -1, 0, true, (c, u, v, shade, x, y, z) -> quads[0]++);
        LimbDecay.draw(box, 6000, 7, 6000, 0, -1, 0, true, (c, u, v, shade, x, y, z) -> quads[1]++);
        assertEquals(24, quads[0]);                        // whole: only the outer faces of the 8 voxels
        assertEquals(0, quads[1]);                         // at the end of its life: all gone
    }
}
