/*
 * Picks hand modes by clicking fixed points of the works key's mode wheel and marks boxes with
 * attack-key grips while looking at set angles. It then runs ticks and checks the blocks,
 * inventory counts, dropped items and dig stage. The tests cover building, breaking and gathering,
 * the replace mode, dropping a box and the tool gate, the tool drawer across relog and its
 * lending, and the drawer's toggles, whose private label method is reached by reflection.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.ToolsScreen;
import com.alvevo.sloth.hands.HandModes;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** B9 hand modes and labour, B15 the tool drawer, J6 the drawer's screen. */
class WorksTest {
    // The bases of the mode wheel's digits on the 640x360 screen, which stay put while it opens.
    private static final String BREAK = "336.64 245.44", BUILD = "341.6 214.4", TOOLS = "312.51 213.44",
            GATHER = "298.4 215.68";

    /** The works key opens the mode wheel, and a click on a digit picks its mode. */
    private static void wheel(String digit, String button) {
        // The works key is tapped, three ticks let the wheel open, and three more follow the click
        // before the caller checks the mode.
        Host.play("key key.reauthcore.slot5", "tick 3", "mouse " + digit, "click " + button, "tick 3");
    }

    /** A grip marks a corner, a drag across the floor and a release fix the floor, a second grip the height. */
    private static void box(String first, String floor, String height) {
        // Each grip holds the attack key for two ticks. The first grip's release comes only after
        // the look has moved across the floor, so the floor spans both looks.
        Host.play("look " + first, "key key.attack down", "tick 2", "look " + floor, "tick 2", "key key.attack up",
                "tick 2", "look " + height, "key key.attack down", "tick 2", "key key.attack up", "tick 1");
    }

    private static Block at(int x, int y, int z) {
        return Host.level().m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    private static int count(Item item) {
        int n = 0;
        // Sums stack sizes, so split stacks of one item count together.
        for (ItemStack s : Host.player().m_150109_().f_35974_) if (s.m_41720_() == item) n += s.m_41613_();
        return n;
    }

    @Test
    void handsBuildAWallBreakItAndGatherTheStoneBack() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/give Dev minecraft:stone 64",
                "/give Dev minecraft:diamond_pickaxe", "tick 2");
        wheel(BUILD, "left");
        assertTrue(HandModes.building(Host.player()));
        // The box covers x 0 to 2 and y 64 to 65 at z 2, which is six cells.
        box("0 39", "-45 21.6", "-45 2.43");
        Host.play("tick 50");
        for (int x = 0; x <= 2; x++) for (int y = 64; y <= 65; y++) assertEquals(Blocks.STONE, at(x, y, 2));
        // Six cells of one stone each leave 64 minus 6, which is 58.
        assertEquals(58, count(Items.STONE));

        wheel(BREAK, "left");
        assertFalse(HandModes.building(Host.player()));
        box("0 36.7", "-45 21.6", "-45 2.43");
        Host.play("tick 50");
        for (int x = 0; x <= 2; x++) for (int y = 64; y <= 65; y++) assertEquals(Blocks.AIR, at(x, y, 2));
        // Each broken cell leaves one dropped item.
        assertEquals(6, Host.all(ItemEntity.class).size());

        wheel(GATHER, "left");
        Host.play("tick 40");
        assertEquals(0, Host.all(ItemEntity.class).size());
        // Gathering picks up all six drops, so 58 plus 6 gives the full 64 again.
        assertEquals(64, count(Items.STONE));
    }

    @Test
    void replacingHandsFillABoxOverGrassAndAirAndStop() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/give Dev minecraft:dirt 64", "tick 2");
        wheel(BUILD, "right");                                    // the wheel stays open for the left click
        // The left click at the same point picks build, so replacing and building both hold.
        Host.play("click left", "tick 3");
        assertTrue(HandModes.replacing(Host.player()) && HandModes.building(Host.player()));
        box("0 39", "-18.43 19.5", "-18.43 33.84");
        Host.play("tick 100");
        // The box is two cells on each side, eight cells over grass and air, so eight dirt leave
        // 56.
        for (int x = 0; x <= 1; x++) for (int y = 63; y <= 64; y++) for (int z = 2; z <= 3; z++) assertEquals(Blocks.DIRT, at(x, y, z));
        assertEquals(Digs.NOTHING, Digs.of(Host.player()).stage);
        assertTrue(Host.printed("Nothing to build with.").isEmpty());
        assertEquals(56, count(Items.DIRT));                       // one dirt a cell, none broken out again
        assertTrue(Host.all(ItemEntity.class).stream().noneMatch(e -> e.m_32055_().m_41720_() == Items.DIRT));
    }

    @Test
    void aRightClickDropsTheBoxAndTheToolGateRefusesStone() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2");
        wheel(BREAK, "left");
        // A grip released without moving the look only marks a corner and leaves the dig at its
        // floor stage.
        Host.play("look 0 28.37", "key key.attack down", "tick 2", "key key.attack up", "tick 2");
        assertEquals(Digs.FLOOR, Digs.of(Host.player()).stage);
        Host.play("key key.use", "tick 2");
        assertEquals(Digs.NOTHING, Digs.of(Host.player()).stage);

        // The same look for the corner and the floor makes a one-cell column. Digging bare-handed
        // stops at stone, so y 60 is cleared, y 59 stays, and one refusal is printed.
        box("0 28.37", "0 28.37", "0 63.88");
        Host.play("tick 60");
        assertEquals(Blocks.AIR, at(0, 60, 3));
        assertEquals(Blocks.STONE, at(0, 59, 3));
        assertEquals(1, Host.printed("No tool for these blocks.").size());
        assertEquals(Digs.NOTHING, Digs.of(Host.player()).stage);

        // A right click on break flips the tool gate off.
        wheel(BREAK, "right");
        assertFalse(HandModes.toolGated(Host.player()));
    }

    @Test
    void theDrawerKeepsAPickaxeAndLendsItToABarePunch() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/give Dev minecraft:diamond_pickaxe", "/give Dev minecraft:stone",
                "tick 2");
        wheel(BUILD, "left");
        // Corner, floor and height on the same look build the single stone at 0 64 2 that is
        // punched later.
        box("0 39", "0 29.25", "0 29.25");
        Host.play("tick 30");
        wheel(BUILD, "left");
        assertEquals(Blocks.STONE, at(0, 64, 2));

        wheel(TOOLS, "left");
        assertTrue(Host.GAME.client.f_91080_ instanceof ToolsScreen);
        // The two clicks carry the pickaxe into the drawer. Reopening after the relog shows it
        // still in slot 0, so the drawer outlasts the session.
        Host.play("mouse 245 245", "click left", "mouse 245 119", "click left", "tick 2", "key key.escape", "tick 2");
        assertEquals(null, Host.GAME.client.f_91080_);
        Host.play("relog", "tick 2");
        wheel(TOOLS, "left");
        ToolsMenu menu = ((ToolsScreen) Host.GAME.client.f_91080_).m_6262_();
        assertEquals(Items.DIAMOND_PICKAXE, menu.f_38839_.get(0).m_7993_().m_41720_());
        assertEquals(Items.DIAMOND_PICKAXE, Tools.of(Host.player()).m_8020_(0).m_41720_());

        // Row y 149 is the third toggle (105 plus 22 times 2), swap. With swap on, a bare punch on
        // the stone lends the drawer's pickaxe to the main hand and empties slot 0.
        Host.play("mouse 420 149", "click left", "tick 2", "key key.escape", "look 0 36.7", "tick 2", "key key.attack",
                "tick 2");
        assertEquals(Items.DIAMOND_PICKAXE, Host.player().m_21205_().m_41720_());
        assertTrue(Tools.of(Host.player()).m_8020_(0).m_41619_());
        // After these ticks the hand is bare again and the pickaxe is back in slot 0.
        Host.play("tick 62");
        assertTrue(Host.player().m_21205_().m_41619_());
        assertEquals(Items.DIAMOND_PICKAXE, Tools.of(Host.player()).m_8020_(0).m_41720_());
    }

    @Test
    void eachToggleOnTheDrawerFlipsItsFlagAndLabel() throws Exception {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2");
        wheel(TOOLS, "left");
        ToolsScreen screen = (ToolsScreen) Host.GAME.client.f_91080_;
        Method label = ToolsScreen.class.getDeclaredMethod("label", int.class);
        label.setAccessible(true);
        // The labels each toggle should show after one flip from a fresh player.
        String[] after = {"Most durable tool", "Silk touch: on", "Swap: on"};
        for (int flag = 0; flag < 3; flag++) {
            boolean was = Tools.flag(Host.player(), flag);
            // Toggle rows sit 22 px apart from y 105, all at x 420.
            Host.play("mouse 420 " + (105 + 22 * flag), "click left", "tick 2");
            assertEquals(!was, Tools.flag(Host.player(), flag));
            // The flip shows both in the player's stored flags and in the open menu's copy.
            assertEquals(!was, screen.m_6262_().flag(flag));
            assertEquals(after[flag], ((Component) label.invoke(screen, flag)).getString());
        }
    }
}
