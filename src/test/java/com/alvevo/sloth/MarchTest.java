/*
 * Drives the march and the Mass with key lines in a Mad-path world at a chosen stage, then checks
 * positions, hand counts, printed lines and the blocks left standing. fresh clears the Legs maps
 * before each new world, and the AfterEach sets the path back to automatic. wall builds stone or
 * dirt across x -4..4 ahead of the spawn, and zombie summons a foe a set distance along z from dev
 * and returns the newest enemy by m_19879_. The tests depend on exact tick counts between presses,
 * so any change to a move's timing must be matched here.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.hands.Legs;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** B8: the march of the stage faces, and the mass of stage 3 with its leap, stomp, maul, grab and plough. */
class MarchTest {

    /** The path a test forces is kept per player id; later tests start from the automatic one. */
    @AfterEach
    void autoPath() {
        // Runs after each test even when an assertion fails, so a failed test still leaves the
        // path automatic.
        Host.play("/sloth test path auto");
    }

    @Test
    void theMarchWalksOverGroundAndUpTwoBlocks() {
        ServerPlayer dev = fresh(1);
        // A two-block stone step from z 8 to 20, whose top is y 66: the march must climb it and
        // end above that.
        wall(Blocks.STONE, 8, 20, 2);
        Host.play("key key.reauthcore.slot4", "tick 3");
        assertTrue(Legs.marching(dev));
        // Stage 1 gives four legs, all in the SPRINT state.
        assertEquals(4, Hands.withState(dev, Hands.SPRINT).size(), "four legs at stage 1");
        Host.play("key key.forward down", "tick 40", "key key.forward up");
        assertTrue(dev.m_20189_() > 10, "walked to z " + dev.m_20189_());
        assertTrue(dev.m_20186_() > 66, "stands on the step, at y " + dev.m_20186_());

        // A second slot4 press stands dev up and takes the legs away.
        Host.play("key key.reauthcore.slot4", "tick 3");
        assertEquals(1, Host.printed("You stand up.").size());
        assertFalse(Legs.marching(dev));
        assertTrue(Hands.withState(dev, Hands.SPRINT).isEmpty());
    }

    @Test
    void theMassRisesLeapsStompsMaulsGrabsAndFalls() {
        ServerPlayer dev = fresh(3);
        // The second strike's key (slot 4) is used before the Mass, whose Frenzy then takes that key.
        Host.play("key key.reauthcore.slot4 down", "tick 8", "key key.reauthcore.slot4 up", "tick 60");
        // Holding slot5 for 10 ticks forms the Mass; a tap marches instead, as the last test
        // shows.
        Host.play("key key.reauthcore.slot5 down", "tick 10", "key key.reauthcore.slot5 up", "tick 5");
        assertTrue(Legs.massed(dev));
        assertTrue(Moveset.wearsMass(dev));
        // m_20205_ is 2.7 while massed and 0.6 once the Mass falls apart.
        assertEquals(2.7F, dev.m_20205_());
        assertEquals(8, Hands.withState(dev, Hands.SPRINT).size());

        // look 0 -20 aims upward for the leap; after 20 ticks dev is above y 68 and past z 4.
        Host.play("look 0 -20", "key key.reauthcore.slot5", "tick 20");
        assertTrue(dev.m_20186_() > 68 && dev.m_20189_() > 4, "the leap flies, at " + dev.m_20182_());
        // Twenty-five more ticks to land, and look 0 0 levels the view again for the foes ahead.
        Host.play("tick 25", "look 0 0");
        assertEquals(1, Host.printed("Leap!").size());
        assertTrue(dev.m_20186_() < 65, "landed, at y " + dev.m_20186_());

        // A new zombie is summoned for each move, so each check reads a foe that only that move
        // touched.
        LivingEntity zombie = zombie(dev, 5);
        Host.play("key key.reauthcore.slot2", "tick 25");
        assertTrue(zombie.m_21223_() < 20, "stomped");
        zombie = zombie(dev, 5);
        Host.play("key key.reauthcore.slot3", "tick 40");
        assertTrue(zombie.m_21223_() < 20, "mauled");
        zombie = zombie(dev, 7);
        // Slot1, then attack held for 20 ticks, grabs the zombie 7 blocks ahead and holds it 4
        // blocks in front of dev; the right click then crushes it.
        Host.play("key key.reauthcore.slot1", "tick 2", "key key.attack down", "tick 20", "key key.attack up",
                "tick 2");
        assertEquals(dev.m_20189_() + 4.0, zombie.m_20189_(), 0.3, "held out in front");
        Host.play("click right", "tick 35");
        assertTrue(zombie.m_21223_() < 20, "crushed");
        zombie = zombie(dev, 4);
        // Massed, slot4 is the Frenzy's key, held here for 8 ticks.
        Host.play("key key.reauthcore.slot4 down", "tick 8", "key key.reauthcore.slot4 up", "tick 10");
        assertTrue(zombie.m_21223_() < 20, "the Frenzy's fists");

        // A second long hold of slot5 ends the Mass.
        Host.play("key key.reauthcore.slot5 down", "tick 10", "key key.reauthcore.slot5 up", "tick 3");
        assertFalse(Legs.massed(dev));
        assertEquals(0.6F, dev.m_20205_());
        assertEquals(1, Host.printed("The Mass falls apart.").size());
    }

    @Test
    void aStuckMassPloughsThroughAWall() {
        ServerPlayer dev = fresh(3);
        // An eight-high stone wall at z 6..7 keeps the Mass short of z 5 until it ploughs through.
        wall(Blocks.STONE, 6, 7, 8);
        Host.play("key key.reauthcore.slot5 down", "tick 10", "key key.reauthcore.slot5 up", "key key.forward down",
                "tick 25");
        assertTrue(dev.m_20189_() < 5, "held by the wall at z " + dev.m_20189_());
        Host.play("tick 30", "key key.forward up");
        // After 55 ticks of pushing, m_60795_ must hold for the block at 0, 65, 6 inside the wall,
        // and dev must be past z 8.
        assertTrue(Host.level().m_8055_(new BlockPos(0, 65, 6)).m_60795_(), "ploughed");
        assertTrue(dev.m_20189_() > 8, "through, at z " + dev.m_20189_());
    }

    @Test
    void marchRulesOnClimbingCooldownAndSoftBlocks() {
        ServerPlayer dev = fresh(1);
        // A four-high wall at z 4..5: four legs cannot climb it, so dev stays before z 4 and below
        // y 65.
        wall(Blocks.STONE, 4, 5, 4);
        Host.play("key key.reauthcore.slot4", "key key.forward down", "tick 30", "key key.forward up");
        assertTrue(dev.m_20189_() < 4 && dev.m_20186_() < 65, "four legs climb no four blocks, at " + dev.m_20182_());
        // Standing up and pressing again at once does not march, because the ready time set on
        // standing has not passed; 40 ticks later it does.
        Host.play("key key.reauthcore.slot4", "tick 3", "key key.reauthcore.slot4", "tick 3");
        assertFalse(Legs.marching(dev), "40 ticks pass before the march stands again");
        Host.play("tick 40", "key key.reauthcore.slot4", "tick 3");
        assertTrue(Legs.marching(dev));
        // A zombie 1.5 blocks behind dev along z, in reach of a march leg.
        LivingEntity zombie = zombie(dev, -1.5);
        Host.play("tick 40");
        assertTrue(zombie.m_21223_() < 20, "a march leg stomps a foe in reach");

        // The march ends, stage 3 is forced and 45 ticks pass; look 180 0 turns dev toward -z, and
        // a tap of slot5 marches with eight legs.
        Host.play("key key.reauthcore.slot4", "tick 2", "/sloth test stage 3", "tick 45", "look 180 0",
                "key key.reauthcore.slot5", "tick 3");
        assertTrue(Legs.marching(dev) && !Legs.massed(dev), "a tap of the mass key marches");
        assertEquals(8, Hands.withState(dev, Hands.SPRINT).size());
        // A soft dirt wall at z -9..-8 in dev's way, which the Mass walks through past z -10.
        wall(Blocks.DIRT, -9, -8, 8);
        Host.play("key key.reauthcore.slot5 down", "tick 10", "key key.reauthcore.slot5 up", "key key.forward down",
                "tick 30", "key key.forward up");
        assertTrue(Legs.massed(dev));
        assertTrue(dev.m_20189_() < -10, "the mass walks through soft dirt, to z " + dev.m_20189_());
    }

    /**
     * A new world with Dev bound at a stage of the Mad path. The march's ready times and the mass
     * are kept per player id, while each world's clock starts at 0 again.
     */
    private static ServerPlayer fresh(int stage) {
        // All three are cleared before Host.fresh so nothing set for dev in an earlier test
        // carries in.
        Legs.MARCH_READY.clear();
        Legs.MASS_LEAP_READY.clear();
        Legs.MASS_MODE.clear();
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "/sloth test stage " + stage, "look 0 0",
                "tick 2");
        return dev;
    }

    /** A wall across x -4..4 from z0 to z1, height blocks high over the grass. */
    private static void wall(Block block, int z0, int z1, int height) {
        for (int x = -4; x <= 4; x++) {
            for (int z = z0; z <= z1; z++) {
                // Fills y 64 through 64 + height - 1, so a height of 2 makes a step whose top is y
                // 66.
                for (int y = 64; y < 64 + height; y++) Host.level().m_46597_(new BlockPos(x, y, z), block.m_49966_());
            }
        }
    }

    private static LivingEntity zombie(ServerPlayer dev, double ahead) {
        // ahead is added to dev's current m_20189_, so a negative value puts the foe behind him.
        Host.play("/summon minecraft:zombie 0.5 64 " + (dev.m_20189_() + ahead), "tick 1");
        // The highest m_19879_ is taken as the zombie just summoned, since earlier foes may still
        // stand.
        return Host.all(LivingEntity.class).stream().filter(e -> e instanceof Enemy)
                .max(Comparator.comparingInt(LivingEntity::m_19879_)).orElseThrow();
    }
}
