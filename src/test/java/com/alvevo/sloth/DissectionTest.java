/*
 * Drives the Dissection scene end to end. The helper held grabs a mob with the reach hand and
 * opens the scene with use, and aim turns Dev's view from the scene camera toward one body part.
 * The tests tear off an arm and twist a leg, bend a leg and check the effect it leaves, and get
 * refusals for an empty hand, a chicken and a scene broken off by an arrow. The last test checks
 * on the client that the held model's arms are posed and that the camera sits close to the chest
 * until the scene ends.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.cinema.Interactive;
import com.alvevo.sloth.entity.LimbEntity;
import com.alvevo.sloth.hands.Reach;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** B12 and J13: a held humanoid taken apart in the Dissection scene, and what the bearer's client shows. */
class DissectionTest {

    /** Binds Dev, grabs the mob summoned ahead with the reach hand and right-clicks. */
    private static Mob held(String mob) {
        // The mob stands 4.5 blocks straight ahead at a level look; slot 1 is held for 10 ticks to
        // reach and grab it, and use then opens the scene.
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:" + mob + " 0.5 64 4.5", "look 0 0", "tick 5",
                "key key.reauthcore.slot1 down", "tick 10", "key key.reauthcore.slot1 up", "tick 10",
                "key key.use", "tick 3");
        // Each caller summons a single mob after a fresh start, so index 0 is the one being held.
        return Host.all(Mob.class).get(0);
    }

    /** Dev looks at the part from the scene's camera. */
    private static void aim(ServerPlayer dev, Entity body, Ragdoll.Part part) {
        // Both the part's point and the camera position depend on the body's standing height, and
        // the view direction runs from the camera to that point.
        double h = Limbs.standingHeight(body);
        Vec3 to = DissectionPose.point(body.m_20182_(), h, dev.m_146892_(), part)
                .m_82546_(DissectionPose.camera(dev.m_146892_(), body.m_20182_(), h));
        // Yaw is atan2(-x, z) in degrees and pitch is minus atan2(y, horizontal length); a point 1
        // block up and 1 block along +z gives yaw 0 and pitch -45, looking up.
        Host.play("look " + Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_))
                + " " + -Math.toDegrees(Math.atan2(to.f_82480_, Math.sqrt(to.m_165925_()))), "tick 2");
    }

    @Test
    void aHeldZombieIsTornTwistedAndLetGo() {
        ServerPlayer dev = Host.fresh();
        Mob zombie = held("zombie");
        assertEquals(Dissection.SCENE, Interactive.active(dev));

        aim(dev, zombie, Ragdoll.Part.LEFT_ARM);
        // Left button held while the yaw turns 60 degrees pulls on the aimed arm, and 20 ticks let
        // it come off.
        Host.play("click left down", "tick 2", "look " + (dev.m_146908_() + 60) + " " + dev.m_146909_(), "tick 20");
        assertTrue(Limbs.hasLost(zombie, Ragdoll.Part.LEFT_ARM));
        assertEquals(1, Host.all(LimbEntity.class).size());
        // Losing the arm leaves the zombie 66 percent of its 20 health, 13.2.
        assertEquals(20.0F * 0.66F, zombie.m_21223_(), 1e-4);
        assertEquals(1, Host.printed("loses the left arm.").size());

        Host.play("click left up", "tick 10");
        aim(dev, zombie, Ragdoll.Part.RIGHT_LEG);
        // One scroll step twists the right leg by 30 and costs one more point, leaving 12.2
        // health.
        Host.play("scroll 1", "tick 2");
        assertEquals(30, Limbs.twistOf(zombie, Ragdoll.Part.RIGHT_LEG));
        assertEquals(20.0F * 0.66F - 1.0F, zombie.m_21223_(), 1e-4);

        // Click 2 ends the scene, yet the reach hand still holds the zombie.
        Host.play("click 2", "tick 2");
        assertNull(Interactive.active(dev));
        assertTrue(Reach.holds(dev, zombie));
    }

    @Test
    void aSnappedLegDragsTheBody() {
        ServerPlayer dev = Host.fresh();
        Mob zombie = held("zombie");
        aim(dev, zombie, Ragdoll.Part.LEFT_LEG);
        // Right button held for 14 ticks bends the left leg; the scene is then closed with click
        // 2.
        Host.play("click right down", "tick 14", "click right up", "click 2", "tick 2");
        assertTrue(Limbs.isBent(zombie, Ragdoll.Part.LEFT_LEG));
        assertNotNull(zombie.effect(MobEffects.f_19597_));
    }

    @Test
    void wrongBodiesAndArrowsStopIt() {
        Host.fresh();
        // The reach goes out with nothing to grab, so use only prints that no body is held.
        Host.play("/auth bind Dev reauthsloth:sloth", "key key.reauthcore.slot1", "tick 20");
        Host.play("key key.use", "tick 3");
        assertEquals(1, Host.printed("No body in your hands.").size());
        Host.fresh();
        held("chicken");
        assertEquals(1, Host.printed("That body cannot be dissected.").size());

        // An arrow falls past the holding hand, just clear of the body; with severing on, the
        // hands' arms would stop it first.
        Host.fresh();
        Mob zombie = held("zombie");
        // 0.6 blocks from the zombie toward the player puts the arrow just clear of the body,
        // dropped from height 70.
        Vec3 way = DissectionPose.flat(Host.player().m_20182_().m_82546_(zombie.m_20182_()));
        Vec3 at = zombie.m_20182_().m_82549_(way.m_82490_(0.6));
        // HAND_HEALTH is set back to 20 in finally so later tests keep severing on.
        SlothConfig.HAND_HEALTH.set(0.0);
        try {
            Host.play("/summon minecraft:arrow " + at.f_82479_ + " 70 " + at.f_82481_, "tick 30");
        } finally {
            SlothConfig.HAND_HEALTH.set(20.0);
        }
        assertNull(Interactive.active(Host.player()));
        assertEquals(1, Host.printed("The dissection is broken off.").size());
        // Once a scene has been broken off, a new one is refused while its cooldown runs.
        Host.play("key key.use", "tick 3");
        assertEquals(1, Host.printed("Dissection is cooling down").size());
    }

    @Test
    void theBearersClientPosesTheBodyAndPullsTheCameraIn() {
        Host.fresh();
        Mob zombie = held("zombie");
        // 25 more ticks let the pose and camera reach the client before the model is read.
        Host.play("tick 25");
        Entity seen = Host.GAME.client.f_91073_.m_6815_(zombie.m_19879_());
        HumanoidModel<?> model = (HumanoidModel<?>) ((LivingEntityRenderer<?, ?>) Host.GAME.client.m_91290_().m_114382_(seen)).m_7200_();
        // While the scene runs, one arm part is rolled to pi/2 and the other to -pi/2.
        assertEquals(Math.PI / 2, model.f_102811_.f_104205_, 1e-4);
        assertEquals(-Math.PI / 2, model.f_102812_.f_104205_, 1e-4);
        // The chest point is 0.62 of the standing height above the feet; the camera must sit
        // CAMERA_CLOSE from it, within 0.05.
        Vec3 chest = seen.m_20182_().m_82520_(0, Limbs.standingHeight(seen) * 0.62, 0);
        assertEquals(DissectionPose.CAMERA_CLOSE, Host.GAME.client.f_91063_.m_109153_().m_90583_().m_82554_(chest), 0.05);

        Host.play("click 2", "tick 2");
        // After the scene ends, the same model part is back at 0 and the camera is at least 2
        // blocks from the chest.
        assertEquals(0.0F, model.f_102811_.f_104205_);
        assertFalse(Host.GAME.client.f_91063_.m_109153_().m_90583_().m_82554_(chest) < 2.0);
    }
}
