/*
 * Decides when a slot key press opens a move wheel. register() collects the ability name keys for
 * strikes (every stage), moves and second strikes, and hooks each through SlotIntercept to press
 * with role 0, 1 or 2. press records a single pending role, slot and start tick when shift is held
 * and a matching slot is held down. onTick then opens MoveWheelScreen after OPEN_AFTER ticks, or
 * sends a tap on an early release. accept mirrors the server's wheel choices into public statics,
 * and onScroll turns scrolling while a strike key is held into a direction input.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.client.ClientSlots;
import com.alvevo.authcore.client.Keybinds;
import com.alvevo.authcore.client.SlotIntercept;
import com.alvevo.sloth.Faces;
import com.alvevo.sloth.SlothMod;
import com.alvevo.sloth.SlothNetwork;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Move wheel triggers. Shift held with a strike, move or second-strike slot
 * key opens its wheel once held long enough; a quick tap is forwarded to the
 * server instead. Plain presses are left to the key's own binding.
 *
 * The server remains the authority; the client only picks which move the
 * existing keybinds will fire.
 */
@SuppressWarnings({"null", "removal"})
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientWheel {

    // The public fields mirror the last WheelMsg; strike2 stays -1 until the first one arrives.
    public static int stage;
    public static int strike;
    public static int move;
    public static int strike2 = -1;
    // One entry per Faces.Strike value.
    public static int[] power = new int[Faces.Strike.values().length];

    private ClientWheel() {}

    public static void accept(SlothNetwork.WheelMsg msg) {
        stage = msg.stage();
        strike = msg.strike();
        move = msg.move();
        // Only the overlapping length is copied, so entries the message lacks keep their old
        // values and extra entries are ignored.
        for (int i = 0; i < power.length && i < msg.power().length; i++) {
            power[i] = msg.power()[i];
        }
        strike2 = msg.strike2();
    }

    // The key sets are filled only here, so until it runs heldSlot matches nothing and no
    // intercepts exist.
    public static void register() {
        for (Faces.Strike s : Faces.Strike.values()) {
            // Every stage's key, not just the current choice.
            for (int stage = 0; stage <= 3; stage++) {
                // Stages 0 to 3 are all added, so a slot bound to any stage's name still counts as
                // a strike key.
                STRIKE_KEYS.add("ability.reauthsloth." + s.abilityName(stage));
            }
        }
        for (Faces.Move m : Faces.Move.values()) {
            MOVE_KEYS.add("ability.reauthsloth." + m.key());
        }
        // The second-strike keys.
        for (Faces.Strike s : Faces.Strike.values()) {
            // Second-strike names are the stage-2 name with a "_2" suffix.
            STRIKE2_KEYS.add("ability.reauthsloth." + s.abilityName(2) + "_2");
        }
        for (String key : STRIKE_KEYS) {
            SlotIntercept.register(key, () -> press(0));
        }
        for (String key : MOVE_KEYS) {
            SlotIntercept.register(key, () -> press(1));
        }
        for (String key : STRIKE2_KEYS) {
            SlotIntercept.register(key, () -> press(2));
        }
        // Only the strike and move counts are logged.
        AutoLogs.info(SlothMod.LOGGER, "[wheel] intercepting {} strike and {} move keys", STRIKE_KEYS.size(), MOVE_KEYS.size());
    }

    /**
     * Intercepted slot key press for a role (0 strike, 1 move, 2 second
     * strike). Returns true when the press is taken as a pending wheel open.
     */
    private static boolean press(int role) {
        Minecraft mc = Minecraft.m_91087_();
        boolean shift = Screen.m_96638_();
        // The matching held slot is looked up first, using the key set for this role.
        int slot = heldSlot(role == 0 ? STRIKE_KEYS
                : (role == 2 ? STRIKE2_KEYS : MOVE_KEYS));

        // Only shift with the key opens a wheel; plain presses fall through
        // to the key's own binding.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !shift) {
            return false;
        }
        // While ClientMass.on reports true for the player's entity id, presses also fall through.
        if (ClientMass.on(mc.f_91074_.m_19879_())) {
            return false;
        }
        // No held slot is bound to one of this role's keys.
        if (slot < 0) {
            return false;
        }
        // Held long enough, the wheel opens; a quick tap is forwarded on
        // release (see onTick).
        pendingRole = role;
        pendingSlot = slot;
        // The start is measured in world game ticks, the same clock onTick compares against.
        pendingSince = mc.f_91073_.m_46467_();
        return true;
    }

    /** The first held control slot bound to one of these keys, or -1. */
    private static int heldSlot(Set<String> keys) {
        List<AuthNetwork.Slot> slots = ClientSlots.slots();
        // Both the slot list and the keybind array bound the scan. A slot counts only when its
        // name key is in the set and its keybind reports m_90857_ true.
        for (int i = 0; i < slots.size() && i < Keybinds.SLOTS.length; i++) {
            if (Keybinds.SLOTS[i] != null && keys.contains(slots.get(i).nameKey()) && Keybinds.SLOTS[i].m_90857_()) {
                return i;
            }
        }
        return -1;
    }

    // -- the open trigger ------------------------------------------------

    private static final Set<String> STRIKE_KEYS = new HashSet<>();
    // Filled once in register and read by press, heldSlot and onScroll.
    private static final Set<String> MOVE_KEYS = new HashSet<>();
    /** Ticks a key must be held before its wheel opens. */
    private static final int OPEN_AFTER = 5;
    /** Exactly one wheel may be waiting at a time; a quick tap clears it. */
    private static int pendingRole = -1;
    // Index into Keybinds.SLOTS of the key that started the pending wheel.
    private static int pendingSlot = -1;
    private static long pendingSince;
    /** The second-strike keys. */
    private static final Set<String> STRIKE2_KEYS = new HashSet<>();

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Works only at the end of the client tick, and only while a press is pending.
        if (event.phase != TickEvent.Phase.END || pendingRole < 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // With no player or level the pending press is dropped and nothing is sent.
            pendingRole = -1;
            return;
        }
        // The slot index is range-checked before the keybind is read.
        boolean down = pendingSlot < Keybinds.SLOTS.length && Keybinds.SLOTS[pendingSlot] != null
                && Keybinds.SLOTS[pendingSlot].m_90857_();
        long held = mc.f_91073_.m_46467_() - pendingSince;
        if (!down) {
            // Released before the wheel opened: forward a single tap.
            if (held < OPEN_AFTER) {
                // A press at tick 100 seen released at tick 103 has held 3, which is below 5, so
                // one tap with the role is sent. A release at 5 or more sends nothing.
                SlothNetwork.sendInput(SlothNetwork.ACTION_ALT, pendingRole);
            }
            pendingRole = -1;
        } else if (held >= OPEN_AFTER && mc.f_91080_ == null) {
            // The wheel opens only when no screen is shown; otherwise the press keeps waiting
            // while the key stays down.
            mc.m_91152_(new MoveWheelScreen(pendingRole, pendingSlot));
            pendingRole = -1;
        }
    }

    /**
     * Scrolling while a strike key is held (without shift, with portaSloth
     * on) is sent to the server as a direction instead of scrolling normally.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Scrolling is left alone with no player, with a screen open, with shift held, or when
        // SlothKeys.portaSloth() is false.
        if (mc.f_91074_ == null || mc.f_91080_ != null || Screen.m_96638_() || !SlothKeys.portaSloth()) {
            return;
        }
        if (heldSlot(STRIKE_KEYS) < 0 && heldSlot(STRIKE2_KEYS) < 0) {
            return;
        }
        // Scrolling counts only while a strike or second-strike key is held, and then the normal
        // scroll is cancelled.
        event.setCanceled(true);
        // Only the sign of the scroll is sent: positive or negative 1, or 0 for no movement.
        SlothNetwork.sendInput(SlothNetwork.ACTION_WHEEL_POWER, Math.signum(event.getScrollDelta()));
    }
}
