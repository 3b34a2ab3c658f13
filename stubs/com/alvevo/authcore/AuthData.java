/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: what each player
 * holds of the authorities (sin, virtues, worn variants, madness, cooldowns, wheel position,
 * suppression), kept in the player's Forge data under PlayerPersisted, so it survives relog and death.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.CooldownsResetEvent;
import com.alvevo.authcore.api.Variant;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public final class AuthData {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String TAG = "AuthCore";

    private AuthData() {
    }

    // -------- storage --------

    /** The player's AuthCore compound for reading; a detached empty one when there is none. */
    private static CompoundTag read(Player player) {
        return player.getPersistentData().m_128469_(PERSISTED).m_128469_(TAG);
    }

    /** The player's AuthCore compound, attached, for writing. */
    private static CompoundTag write(Player player) {
        CompoundTag forge = player.getPersistentData();
        CompoundTag root = forge.m_128469_(PERSISTED);
        forge.m_128365_(PERSISTED, root);
        CompoundTag data = root.m_128469_(TAG);
        root.m_128365_(TAG, data);
        return data;
    }

    private static CompoundTag child(CompoundTag parent, String key) {
        CompoundTag child = parent.m_128469_(key);
        parent.m_128365_(key, child);
        return child;
    }

    private static List<ResourceLocation> virtueIds(Player player) {
        ListTag list = read(player).m_128437_("virtues", Tag.TAG_STRING);
        List<ResourceLocation> ids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) ids.add(id);
        }
        return ids;
    }

    private static ResourceLocation sinId(Player player) {
        String sin = read(player).m_128461_("sin");
        return sin.isEmpty() ? null : ResourceLocation.m_135820_(sin);
    }

    // -------- binding --------

    /**
     * Binds the player to the authority: a virtue joins a bound sin as a held virtue; anything else
     * becomes the player's only authority, its sin, and madness and cooldowns start over.
     */
    public static void bind(Player player, Authority authority) {
        Authority sin = getSin(player);
        if (authority.isVirtue() && sin != null && sin != authority) {
            CompoundTag data = write(player);
            ListTag virtues = data.m_128437_("virtues", Tag.TAG_STRING);
            if (!virtueIds(player).contains(authority.id())) virtues.add(StringTag.m_129297_(authority.id().toString()));
            data.m_128365_("virtues", virtues);
        } else {
            unbind(player);
            write(player).m_128359_("sin", authority.id().toString());
        }
        AuthNetwork.changed(player);
    }

    /** Clears everything the player held; false when there was nothing. */
    public static boolean unbind(Player player) {
        boolean held = sinId(player) != null || !virtueIds(player).isEmpty();
        CompoundTag root = player.getPersistentData().m_128469_(PERSISTED);
        if (root.m_128441_(TAG)) root.m_128473_(TAG);
        Abilities.forget(player);
        AuthNetwork.changed(player);
        return held;
    }

    /** The player's sin, or null. */
    public static Authority getSin(Player player) {
        return AuthorityRegistry.get(sinId(player));
    }

    /** Every authority the player holds: the sin first, then the virtues. */
    public static List<Authority> all(Player player) {
        List<Authority> all = new ArrayList<>();
        Authority sin = getSin(player);
        if (sin != null) all.add(sin);
        for (ResourceLocation id : virtueIds(player)) {
            Authority virtue = AuthorityRegistry.get(id);
            if (virtue != null && !all.contains(virtue)) all.add(virtue);
        }
        return all;
    }

    /** The authorities on the ability wheel, in wheel order: the same as all. */
    public static List<Authority> wheel(Player player) {
        return all(player);
    }

    public static boolean carries(Player player, ResourceLocation id) {
        return id.equals(sinId(player)) || virtueIds(player).contains(id);
    }

    /** Carried and not suppressed. */
    public static boolean awake(Player player, ResourceLocation id) {
        return carries(player, id) && !suppressed(player);
    }

    /** Held as a virtue, or bound as the player's only (sin) authority while being a virtue. */
    public static boolean hasVirtue(Player player, Authority authority) {
        return virtueIds(player).contains(authority.id())
                || authority.isVirtue() && authority.id().equals(sinId(player));
    }

    /** Whoever carries an authority sees what is unseen. */
    public static boolean canSeeUnseen(Player player) {
        return !all(player).isEmpty();
    }

    public static boolean suppressed(Player player) {
        return read(player).m_128471_("suppressed");
    }

    // -------- variants --------

    /** The variant of the authority the player wears: the chosen one, else the authority's default. */
    public static Variant wornVariant(Player player, Authority authority) {
        String chosen = read(player).m_128469_("worn").m_128461_(authority.id().toString());
        Variant v = chosen.isEmpty() ? null : authority.variant(ResourceLocation.m_135820_(chosen));
        return v != null ? v : authority.defaultVariant();
    }

    /** The variant of the player's sin, or null without one. */
    public static Variant getVariant(Player player) {
        Authority sin = getSin(player);
        return sin == null ? null : wornVariant(player, sin);
    }

    /** The variant worn of an authority the player holds besides the sin; null otherwise. */
    public static Variant getExtraSinVariant(Player player, Authority authority) {
        if (authority.id().equals(sinId(player)) || !virtueIds(player).contains(authority.id())) return null;
        return wornVariant(player, authority);
    }

    /** Puts on the variant, for whichever held authority has it; true when the worn variant changed. */
    public static boolean swapVariant(Player player, ResourceLocation variantId) {
        for (Authority authority : all(player)) {
            Variant v = authority.variant(variantId);
            if (v == null) continue;
            if (wornVariant(player, authority) == v) return false;
            child(write(player), "worn").m_128359_(authority.id().toString(), variantId.toString());
            AuthNetwork.changed(player);
            return true;
        }
        return false;
    }

    // -------- wheel --------

    static int storedActive(Player player) {
        return read(player).m_128451_("active");
    }

    // -------- madness --------

    public static double getMadness(Player player) {
        return read(player).m_128459_("madness");
    }

    /** Adds (or takes) madness, within 0..Madness.MAX, while the player holds an authority and madness is on. */
    public static void addMadness(Player player, double amount) {
        if (amount == 0 || all(player).isEmpty() || !Madness.on(player)) return;
        double was = getMadness(player);
        double now = setMadness(player, was + amount);
        Madness.moved(player, was, now);
    }

    /** Stores the madness, clamped; returns what was stored. */
    static double setMadness(Player player, double madness) {
        double clamped = Math.max(0, Math.min(Madness.MAX, madness));
        write(player).m_128347_("madness", clamped);
        return clamped;
    }

    // -------- cooldowns --------

    private static long now(Player player) {
        return player.m_9236_().m_46467_();
    }

    /** Ticks left on the cooldown kept under key. */
    public static int cooldownLeft(Player player, ResourceLocation key) {
        CompoundTag cd = read(player).m_128469_("cd");
        return (int) Math.max(0, cd.m_128454_(key.toString()) - now(player));
    }

    public static void setCooldown(Player player, ResourceLocation key, int ticks) {
        child(write(player), "cd").m_128356_(key.toString(), now(player) + Math.max(0, ticks));
        AuthNetwork.changed(player);
    }

    /** Ends every cooldown of the player and posts CooldownsResetEvent. */
    public static void clearCooldowns(Player player) {
        CompoundTag data = read(player);
        data.m_128473_("cd");
        AuthNetwork.changed(player);
        MinecraftForge.EVENT_BUS.post(new CooldownsResetEvent(player));
    }
}
