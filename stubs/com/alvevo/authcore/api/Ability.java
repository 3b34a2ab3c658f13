/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: one ability of
 * an authority, with its key handlers, cooldown, madness cost and declared damage.
 */
package com.alvevo.authcore.api;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class Ability {
    /** A key handler: the player and the variant the ability was used from. */
    @FunctionalInterface
    public interface Action {
        void run(ServerPlayer player, Variant variant);
    }

    private final ResourceLocation sharedId;
    private final ResourceLocation id;
    private final String nameKey;
    private final int cooldown;
    private final int madness;
    private final boolean selfCharged;
    private final Action press;
    private final Action held;
    private final Action release;
    private Supplier<Float> damage;
    private String damageNote;

    private Ability(ResourceLocation sharedId, ResourceLocation id, String nameKey, int cooldown, int madness,
            boolean selfCharged, Action press, Action held, Action release) {
        this.sharedId = sharedId;
        this.id = id;
        this.nameKey = nameKey;
        this.cooldown = cooldown;
        this.madness = madness;
        this.selfCharged = selfCharged;
        this.press = press;
        this.held = held;
        this.release = release;
    }

    /** A press-only ability; a press charges its cooldown and madness. */
    public static Ability of(ResourceLocation id, String nameKey, int cooldown, int madness, Action press) {
        return new Ability(null, id, nameKey, cooldown, madness, false, press, null, null);
    }

    /** Pressed, then stepped once a tick while the key stays down. */
    public static Ability held(ResourceLocation id, String nameKey, int cooldown, int madness, Action press,
            Action held) {
        return new Ability(null, id, nameKey, cooldown, madness, false, press, held, null);
    }

    /** Like held, but the press charges nothing: the ability charges itself through Abilities.charge. */
    public static Ability selfCharged(ResourceLocation id, String nameKey, int cooldown, int madness, Action press,
            Action held) {
        return new Ability(null, id, nameKey, cooldown, madness, true, press, held, null);
    }

    /** An ability whose cooldown is kept under sharedId, shared with every ability naming it. */
    public static Ability sharing(ResourceLocation sharedId, ResourceLocation id, String nameKey, int cooldown,
            int madness, Action press, Action release) {
        return new Ability(sharedId, id, nameKey, cooldown, madness, false, press, null, release);
    }

    public ResourceLocation id() { return id; }

    public String nameKey() { return nameKey; }

    /** The base cooldown in ticks, before CoreConfig.COOLDOWN_MULTIPLIER. */
    public int cooldown() { return cooldown; }

    public int madness() { return madness; }

    public boolean selfCharged() { return selfCharged; }

    /** The id the cooldown is kept under: the shared id, else the ability's own. */
    public ResourceLocation cooldownKey() { return sharedId != null ? sharedId : id; }

    public void press(ServerPlayer player, Variant variant) {
        if (press != null) press.run(player, variant);
    }

    /** Whether the key is followed while down (a held step or a release). */
    public boolean followsKey() { return held != null || release != null; }

    public void held(ServerPlayer player, Variant variant) {
        if (held != null) held.run(player, variant);
    }

    public void release(ServerPlayer player, Variant variant) {
        if (release != null) release.run(player, variant);
    }

    public Ability damage(Supplier<Float> hp, String noteKey) {
        damage = hp;
        damageNote = noteKey;
        return this;
    }

    public Ability damage(float hp, String noteKey) {
        return damage(() -> hp, noteKey);
    }

    /** Declares that the ability deals no damage. */
    public Ability noDamage() {
        damage = null;
        damageNote = null;
        return this;
    }

    public boolean damageDeclared() { return damage != null; }

    /** The declared damage in half-hearts, read now; 0 without a declaration. */
    public float damageHp() {
        Float hp = damage == null ? null : damage.get();
        return hp == null ? 0f : hp;
    }

    public String damageNote() { return damageNote; }

    @Override
    public String toString() { return id.toString(); }
}
