/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the core's key
 * mappings. Slot keys (Z X C V B N) go to the server as AuthNetwork.sendSlot unless a SlotIntercept
 * takes the press; taunt and power run the AuthorityKeys action of the active authority's mod;
 * the gospel key opens the GospelScreen. Keys are read once a client tick, never while a screen is open.
 */
package com.alvevo.authcore.client;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.api.AuthorityKeys;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Keybinds {
    private static final String CATEGORY = "key.categories.reauthcore";
    /** GLFW codes of Z X C V B N: six slots, the most abilities a Sloth variant holds. */
    private static final int[] SLOT_CODES = {90, 88, 67, 86, 66, 78};

    public static final KeyMapping[] SLOTS = new KeyMapping[SLOT_CODES.length];
    private static final KeyMapping TAUNT = new KeyMapping("key.reauthcore.taunt", 71, CATEGORY);
    private static final KeyMapping POWER = new KeyMapping("key.reauthcore.power", 82, CATEGORY);
    private static final KeyMapping GOSPEL = new KeyMapping("key.reauthcore.gospel", 75, CATEGORY);

    /** Per slot: the key was down last tick; a press was sent and its release is owed. */
    private static final boolean[] WAS_DOWN = new boolean[SLOT_CODES.length];
    private static final boolean[] SENT = new boolean[SLOT_CODES.length];

    static {
        for (int i = 0; i < SLOTS.length; i++) {
            SLOTS[i] = new KeyMapping("key.reauthcore.slot" + (i + 1), SLOT_CODES[i], CATEGORY);
        }
    }

    private Keybinds() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : SLOTS) event.register(key);
        event.register(TAUNT);
        event.register(POWER);
        event.register(GOSPEL);
    }

    @Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
    public static final class Ticks {
        private Ticks() {
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            boolean free = mc.f_91074_ != null && mc.f_91080_ == null;
            for (int i = 0; i < SLOTS.length; i++) slot(i, free);
            if (clicked(TAUNT) && free) fire(AuthorityKeys.Key.TAUNT);
            if (clicked(POWER) && free) fire(AuthorityKeys.Key.POWER);
            if (clicked(GOSPEL) && free) mc.m_91152_(new GospelScreen());
        }
    }

    /** A slot key that went down since last tick is offered to the interceptors, then sent; its release follows. */
    private static void slot(int i, boolean free) {
        boolean down = SLOTS[i].m_90857_();
        boolean pressed = clicked(SLOTS[i]) || down && !WAS_DOWN[i];
        WAS_DOWN[i] = down;
        if (pressed && free && !SENT[i]) {
            List<AuthNetwork.Slot> slots = ClientSlots.slots();
            if (i >= slots.size() || !SlotIntercept.taken(slots.get(i).nameKey())) {
                AuthNetwork.sendSlot(i, true);
                SENT[i] = true;
            }
        }
        if (SENT[i] && !down) {
            AuthNetwork.sendSlot(i, false);
            SENT[i] = false;
        }
    }

    /** Consumes every click since last tick; true if there was one. */
    private static boolean clicked(KeyMapping key) {
        boolean any = false;
        while (key.m_90859_()) any = true;
        return any;
    }

    /** Runs the key's action for the mod of the active wheel authority, else of the sin. */
    private static void fire(AuthorityKeys.Key key) {
        AuthNetwork.SyncMsg m = ClientMadness.last;
        if (m == null) return;
        ResourceLocation id = m.active() >= 0 && m.active() < m.wheel().size() ? m.wheel().get(m.active()) : m.sin();
        if (id != null) AuthorityKeys.fire(key, id.m_135827_());
    }
}
