/*
 * Keeps a per-player drawer of item slots in the player's persistent data, picks the best tool for
 * a block among inventory and drawer, and lends drawer tools to the hand. Drawers sit in a cache
 * keyed by player id, and a listener writes every change back. Slots are addressed by source
 * codes: below CHEST an inventory slot, CHEST and above a drawer slot. punched() opens or extends
 * a loan, worked() keeps it fresh, tick() ends it after idle time and giveBack() moves the tool
 * home; forget() and reborn() drop the cache.
 */
package com.alvevo.sloth;

import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.Reflexes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.network.NetworkHooks;

/**
 * The tool drawer: one hidden 27-slot container per player, kept in the
 * player's persistent data, with three flags. FASTEST is on unless durable
 * has been set, SILK prefers silk touch tools, and SWAP lends the best drawer
 * tool on a bare-handed punch and puts it back once work stops.
 */
public final class Tools {

    /**
     * Drawer slot count, used both for the container and for the saved item list.
     */
    public static final int SIZE = 27;
    /**
     * Flag indices, also used as the ContainerData indices in open().
     */
    public static final int FASTEST = 0;
    public static final int SILK = 1;
    public static final int SWAP = 2;

    /** Source codes at or above this address drawer slots. */
    public static final int CHEST = 100;

    private static final String TAG = "reauthsloth_tools";

    /**
     * Cached drawers by player id; each holds a save listener tied to the player object it was
     * loaded for.
     */
    private static final Map<UUID, SimpleContainer> BOXES = new HashMap<>();

    /** Runtime bookkeeping for the dynamic swap: the lent stack and when it was last used. */
    private static final class Lent {
        ItemStack stack;
        long last;
    }

    /**
     * At most one loan per player; an entry exists only from a lend in punched() until giveBack().
     */
    private static final Map<UUID, Lent> LENT = new HashMap<>();
    /** Idle ticks before a lent tool goes back to the drawer. */
    private static final int GIVE_BACK_AFTER = 60;

    private Tools() {
    }

    /** Picks, axes, shovels, hoes, and shears. */
    public static boolean isTool(ItemStack stack) {
        return !stack.m_41619_() && (stack.canPerformAction(ToolActions.PICKAXE_DIG)
                || stack.canPerformAction(ToolActions.AXE_DIG)
                || stack.canPerformAction(ToolActions.SHOVEL_DIG)
                || stack.canPerformAction(ToolActions.HOE_DIG)
                || stack.canPerformAction(ToolActions.SHEARS_DIG));
    }

    private static CompoundTag data(Player player) {
        // Each fetched tag is put back under the same key, so the whole chain exists in the
        // player's data before the caller writes to it.
        CompoundTag persisted = player.getPersistentData();
        CompoundTag forge = persisted.m_128469_("PlayerPersisted");
        persisted.m_128365_("PlayerPersisted", forge);
        CompoundTag tag = forge.m_128469_(TAG);
        forge.m_128365_(TAG, tag);
        return tag;
    }

    /** The drawer, loaded on first use and cached afterwards. */
    public static SimpleContainer of(ServerPlayer player) {
        // Loaded from saved data the first time per player id, then reused until forget() or
        // reborn() drops it.
        return BOXES.computeIfAbsent(player.m_20148_(), id -> load(player));
    }

    private static SimpleContainer load(ServerPlayer player) {
        SimpleContainer box = new SimpleContainer(SIZE);
        // Reads the saved list into a fixed 27-slot list, then copies it slot by slot into the
        // container.
        NonNullList<ItemStack> items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        ContainerHelper.m_18980_(data(player), items);
        for (int i = 0; i < SIZE; i++) {
            box.m_6836_(i, items.get(i));
        }
        // Every change writes through to the player's data.
        box.m_19164_(changed -> save(player, box));
        return box;
    }

    private static void save(ServerPlayer player, SimpleContainer box) {
        // Writes all 27 slots every time, empty ones included, into the same tag load() reads.
        NonNullList<ItemStack> items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        for (int i = 0; i < SIZE; i++) {
            items.set(i, box.m_8020_(i));
        }
        ContainerHelper.m_18973_(data(player), items);
    }

    /** The drawer plus its three flags, opened through the mod's own menu. */
    public static void open(ServerPlayer player) {
        SimpleContainer box = of(player);
        // Three values for the menu, read live from the stored flags on each query.
        ContainerData flags = new ContainerData() {
            @Override
            public int m_6413_(int which) {
                // Flags are synced as 0 or 1.
                return flag(player, which) ? 1 : 0;
            }

            @Override
            public void m_8050_(int which, int value) {
                // Read-only; toggle() changes the flags.
            }

            @Override
            public int m_6499_() {
                return 3;
            }
        };
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inventory, who) -> new ToolsMenu(id, inventory, box, flags),
                Component.m_237115_("reauthsloth.tools")));
    }

    public static boolean flag(Player player, int which) {
        CompoundTag tag = data(player);
        return switch (which) {
            // Fastest is on unless durable has been set.
            case FASTEST -> !tag.m_128471_("durable");
            case SILK -> tag.m_128471_("silk");
            // Swap defaults off.
            default -> tag.m_128471_("swap");
        };
    }

    public static void toggle(ServerPlayer player, int which) {
        // Any which other than FASTEST or SILK toggles swap, matching the default branch of
        // flag().
        String key = which == FASTEST ? "durable" : which == SILK ? "silk" : "swap";
        CompoundTag tag = data(player);
        // Flipping a missing key stores true; for FASTEST that turns fastest off.
        tag.m_128379_(key, !tag.m_128471_(key));
        // Turning swap off returns any lent tool.
        if (which == SWAP && !flag(player, SWAP)) {
            giveBack(player);
        }
    }

    /** Sources below CHEST are inventory slots; CHEST and up are drawer slots. */
    public static ItemStack stackAt(ServerPlayer player, int source) {
        // Example: 105 reads drawer slot 5, 8 reads inventory slot 8; inventory slot numbers must
        // stay below 100 for the split to hold.
        return source >= CHEST
                ? of(player).m_8020_(source - CHEST)
                : player.m_150109_().m_8020_(source);
    }

    public static void exchange(ServerPlayer player, int selected, int source) {
        Inventory inv = player.m_150109_();
        // The selected stack is kept first so it survives the overwrite and lands in the source
        // slot.
        ItemStack held = inv.m_8020_(selected);
        // A drawer source swaps across the two containers, and the drawer's listener saves the
        // change.
        if (source >= CHEST) {
            SimpleContainer box = of(player);
            inv.m_6836_(selected, box.m_8020_(source - CHEST));
            box.m_6836_(source - CHEST, held);
            return;
        }
        inv.m_6836_(selected, inv.m_8020_(source));
        inv.m_6836_(source, held);
    }

    /**
     * Picks the best source for the block, weighing the FASTEST and SILK
     * flags against the block actually being mined.
     */
    public static int best(ServerPlayer player, BlockState state, boolean allowReturn) {
        Inventory inv = player.m_150109_();
        SimpleContainer box = of(player);
        List<Integer> codes = new ArrayList<>();
        if (allowReturn) {
            // Only the selected slot and the drawer are candidates here.
            codes.add(inv.f_35977_);
        } else {
            // Without allowReturn every slot of the inventory's f_35974_ list competes, along with
            // the drawer.
            for (int i = 0; i < inv.f_35974_.size(); i++) {
                codes.add(i);
            }
        }
        // Only filled drawer slots are candidates; a tool in drawer slot 3 gets code 103.
        for (int i = 0; i < SIZE; i++) {
            if (!box.m_8020_(i).m_41619_()) {
                codes.add(CHEST + i);
            }
        }
        int count = codes.size();
        float[] speed = new float[count];
        int[] left = new int[count];
        boolean[] silk = new boolean[count];
        boolean[] fits = new boolean[count];
        int keep = 0;
        for (int i = 0; i < count; i++) {
            ItemStack stack = stackAt(player, codes.get(i));
            speed[i] = stack.m_41691_(state);
            // Remaining uses, or MAX_VALUE for a stack without durability so it never loses on
            // wear.
            left[i] = stack.m_41763_() ? stack.m_41776_() - stack.m_41773_() : Integer.MAX_VALUE;
            silk[i] = EnchantmentHelper.m_44843_(Enchantments.f_44985_, stack) > 0;
            // Whether the tool can get drops from a block that needs the right tool.
            fits[i] = !state.m_60834_() || stack.m_41735_(state);
            // keep records where the selected slot sits in the candidate arrays, and is handed to
            // pick().
            if (codes.get(i) == inv.f_35977_) {
                keep = i;
            }
        }
        // pick returns an index into the candidate arrays, which is mapped back to its source
        // code.
        return codes.get(ToolChoice.pick(speed, left, silk, fits, keep, flag(player, FASTEST), flag(player, SILK)));
    }

    /**
     * The dynamic swap: with the flag on, a bare-handed punch at a block
     * brings the best drawer tool into the hand and keeps it lent until the
     * work goes quiet.
     */
    public static void punched(ServerPlayer player, BlockState state) {
        if (!flag(player, SWAP) || HandModes.breaking(player) || !SlothAuthority.hasHands(player)) {
            return;
        }
        Lent lent = LENT.get(player.m_20148_());
        ItemStack held = player.m_21205_();
        // Only a bare hand or a hand still holding the lent tool counts:
        // anything else the player chose to hold is left alone.
        if (lent == null ? !held.m_41619_() : !matches(held, lent.stack)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // Only the selected slot and the drawer are weighed, so a result below CHEST means the
        // hand stays as it is.
        int pick = best(player, state, true);
        if (pick < CHEST) {
            // The held item is already the best: nothing to lend, but an
            // open loan stays active.
            if (lent != null) {
                lent.last = now;
            }
            return;
        }
        // Swaps the drawer tool into the selected slot; the hand's old content, empty or the
        // previous lent tool, goes into that drawer slot, so a better tool replaces a loan without
        // losing the first one.
        exchange(player, player.m_150109_().f_35977_, pick);
        if (lent == null) {
            lent = new Lent();
            LENT.put(player.m_20148_(), lent);
        }
        // Recorded after the swap, so later checks compare against the stack now in hand.
        lent.stack = player.m_21205_();
        lent.last = now;
        // Show the hands bringing the tool.
        Reflexes.bring(player, handOf(player), Item.m_41393_(lent.stack.m_41720_()));
    }

    /** Keeps a loan open while the lent tool is in use. */
    public static void worked(ServerPlayer player) {
        Lent lent = LENT.get(player.m_20148_());
        if (lent != null && matches(player.m_21205_(), lent.stack)) {
            lent.last = player.m_9236_().m_46467_();
        }
    }

    /** Returns the lent tool once it has been idle for GIVE_BACK_AFTER ticks. */
    public static void tick(ServerPlayer player) {
        Lent lent = LENT.get(player.m_20148_());
        // Example: a last use at game time 1000 returns the tool on the first tick at 1061 or
        // later.
        if (lent != null && player.m_9236_().m_46467_() - lent.last > GIVE_BACK_AFTER) {
            giveBack(player);
        }
    }

    /** Puts the lent tool back in the drawer if it is still in the inventory and fits. */
    public static void giveBack(ServerPlayer player) {
        // The loan is removed first, so a tool that can't be found or doesn't fit stays with the
        // player and is not tried again.
        Lent lent = LENT.remove(player.m_20148_());
        if (lent == null) {
            return;
        }
        Inventory inv = player.m_150109_();
        // The selected slot is checked first, then every slot of the f_35974_ list.
        int at = matches(inv.m_8020_(inv.f_35977_), lent.stack)
                ? inv.f_35977_ : -1;
        // The tool may have moved to another slot: look for it there.
        for (int i = 0; at < 0 && i < inv.f_35974_.size(); i++) {
            if (matches(inv.m_8020_(i), lent.stack)) {
                at = i;
            }
        }
        if (at < 0) {
            return;
        }
        ItemStack tool = inv.m_8020_(at);
        SimpleContainer box = of(player);
        // If the drawer refuses the tool, it stays where it is in the inventory.
        if (!box.m_19183_(tool)) {
            return;
        }
        // The slot is emptied before the same stack goes into the drawer.
        inv.m_6836_(at, ItemStack.f_41583_);
        box.m_19173_(tool);
        Reflexes.bring(player, handOf(player), Item.m_41393_(tool.m_41720_()));
    }

    /** Leaving the world returns any loan and drops the cached drawer. */
    public static void forget(ServerPlayer player) {
        // giveBack() must run first, since it needs the drawer, which of() would reload if the
        // entry were already gone.
        giveBack(player);
        BOXES.remove(player.m_20148_());
    }

    /** Drops the cached drawer so it is loaded again for the new player. */
    public static void reborn(Player player) {
        BOXES.remove(player.m_20148_());
    }

    private static boolean matches(ItemStack held, ItemStack lent) {
        // Same object, or a stack that passes the emptiness check and m_150942_ against the lent
        // one.
        return held == lent || (!held.m_41619_() && ItemStack.m_150942_(held, lent));
    }

    /** Approximate position of the player's right hand. */
    private static Vec3 handOf(Player player) {
        // The look is flattened to the horizontal plane, with +Z standing in when that leaves
        // almost nothing, as when looking straight up or down. right is (-z, 0, x), so facing +Z
        // gives (-1, 0, 0). The result lies 0.45 forward, 0.35 right and 0.5 below the point
        // m_146892_ gives.
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        flat = flat.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        Vec3 right = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
        return player.m_146892_().m_82549_(flat.m_82490_(0.45))
                .m_82549_(right.m_82490_(0.35)).m_82520_(0.0, -0.5, 0.0);
    }
}
