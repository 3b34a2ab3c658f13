/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: a variant of an
 * authority, the list of abilities its key slots reach while it is worn.
 */
package com.alvevo.authcore.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class Variant {
    private final ResourceLocation id;
    private final int rank;
    private final boolean manual;
    private final List<Ability> abilities;

    private Variant(ResourceLocation id, int rank, boolean manual, List<Ability> abilities) {
        this.id = id;
        this.rank = rank;
        this.manual = manual;
        this.abilities = List.copyOf(abilities);
    }

    /**
     * A variant worn by default: of an authority's automatic variants, the lowest rank is worn first.
     * Its name is not kept: nothing in the stand-in shows it.
     */
    public static Variant of(ResourceLocation id, String nameKey, int rank, List<Ability> abilities) {
        return new Variant(id, rank, false, abilities);
    }

    /** A variant only ever worn through AuthData.swapVariant. */
    public static Variant manual(ResourceLocation id, String nameKey, List<Ability> abilities) {
        return new Variant(id, Integer.MAX_VALUE, true, abilities);
    }

    public ResourceLocation id() { return id; }

    public int rank() { return rank; }

    public boolean manual() { return manual; }

    /** Slot i reaches abilities().get(i). */
    public List<Ability> abilities() { return abilities; }

    @Override
    public String toString() { return id.toString(); }
}
