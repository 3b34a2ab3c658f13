/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the key slots.
 * Slot i reaches ability i of the variant worn by the active wheel authority: a press runs the
 * ability (refused while cooling, toggled off or suppressed), a held key steps it once a tick, and
 * letting go releases it. Also cooldown charging and the config toggles.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.Variant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class Abilities {
    private static final Map<ResourceLocation, BooleanSupplier> TOGGLES = new ConcurrentHashMap<>();

    /** A slot whose key is down, with what it reached when pressed. */
    private record Held(Ability ability, Variant variant) {
    }

    private static final Map<UUID, Map<Integer, Held>> HELD = new ConcurrentHashMap<>();

    private Abilities() {
    }

    /** The ability with this id refuses while on reads false. */
    public static void registerToggle(ResourceLocation abilityId, BooleanSupplier on) {
        TOGGLES.put(abilityId, on);
    }

    public static boolean enabled(Ability ability) {
        BooleanSupplier on = TOGGLES.get(ability.id());
        return on == null || on.getAsBoolean();
    }

    /** Puts the ability (or its shared cooldown) on ticks of cooldown and adds madness. */
    public static void charge(ServerPlayer player, Ability ability, int ticks, double madness) {
        AuthData.setCooldown(player, ability.cooldownKey(), ticks);
        if (madness > 0) AuthData.addMadness(player, madness);
    }

    public static int cooldownLeft(Player player, Ability ability) {
        return AuthData.cooldownLeft(player, ability.cooldownKey());
    }

    // -------- the wheel --------

    /** The index of the active authority on the player's wheel. */
    public static int activeIndex(Player player) {
        int size = AuthData.wheel(player).size();
        return size == 0 ? 0 : Math.max(0, Math.min(size - 1, AuthData.storedActive(player)));
    }

    public static Authority activeAuthority(Player player) {
        List<Authority> wheel = AuthData.wheel(player);
        return wheel.isEmpty() ? null : wheel.get(activeIndex(player));
    }

    /** The variant the key slots reach now, or null. */
    public static Variant activeVariant(Player player) {
        Authority active = activeAuthority(player);
        return active == null ? null : AuthData.wornVariant(player, active);
    }

    /** The abilities on the key slots now, slot by slot. */
    public static List<Ability> slots(Player player) {
        Variant v = activeVariant(player);
        return v == null ? List.of() : v.abilities();
    }

    // -------- keys --------

    /** A slot key went down (pressed) or up. */
    public static void key(ServerPlayer player, int slot, boolean pressed) {
        if (pressed) press(player, slot);
        else release(player, slot);
    }

    /** Runs the slot's ability, unless it refuses (told on the action bar); true when it ran. */
    public static boolean press(ServerPlayer player, int slot) {
        List<Ability> slots = slots(player);
        if (slot < 0 || slot >= slots.size() || heldOf(player).containsKey(slot)) return false;
        Authority owner = activeAuthority(player);
        Variant variant = activeVariant(player);
        Ability ability = slots.get(slot);
        Component name = Component.m_237115_(ability.nameKey());
        if (AuthData.suppressed(player)) {
            String why = owner.refusal() != null ? owner.refusal() : "reauthcore.ability.suppressed";
            return refuse(player, Component.m_237115_(why));
        }
        if (!enabled(ability)) return refuse(player, Component.m_237110_("reauthcore.ability.disabled", name));
        int left = cooldownLeft(player, ability);
        if (left > 0) {
            return refuse(player, Component.m_237110_("reauthcore.ability.cooling", name,
                    String.format(Locale.ROOT, "%.1f", left / 20.0f)));
        }
        ability.press(player, variant);
        if (!ability.selfCharged()) {
            if (ability.cooldown() > 0) {
                AuthData.setCooldown(player, ability.cooldownKey(),
                        (int) Math.round(ability.cooldown() * CoreConfig.COOLDOWN_MULTIPLIER.get()));
            }
            AuthData.addMadness(player, ability.madness() + owner.madnessPerUse());
        }
        if (ability.followsKey()) heldOf(player).put(slot, new Held(ability, variant));
        return true;
    }

    /** The slot's key came up: its ability, if it was running, is released. */
    public static void release(ServerPlayer player, int slot) {
        Held held = heldOf(player).remove(slot);
        if (held != null) held.ability().release(player, held.variant());
    }

    /** One tick: every held slot steps its ability. */
    static void tickHeld(ServerPlayer player) {
        Map<Integer, Held> held = HELD.get(player.m_20148_());
        if (held == null) return;
        for (Held h : new ArrayList<>(held.values())) h.ability().held(player, h.variant());
    }

    /** Drops the player's held keys without releasing them (unbound, suppressed, gone). */
    static void forget(Player player) {
        HELD.remove(player.m_20148_());
    }

    private static Map<Integer, Held> heldOf(Player player) {
        return HELD.computeIfAbsent(player.m_20148_(), k -> new TreeMap<>());
    }

    private static boolean refuse(ServerPlayer player, MutableComponent why) {
        player.m_5661_(why.m_130940_(ChatFormatting.GRAY), true);
        return false;
    }
}
