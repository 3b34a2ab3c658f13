/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: an authority (a
 * sin or a virtue), its variants and the figures the madness loop and the key slots read.
 */
package com.alvevo.authcore.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class Authority {
    private final ResourceLocation id;
    private final String nameKey;
    private final ChatFormatting colour;
    private final int threshold;
    private final int madnessPerUse;
    private final String refusal;
    private final List<List<String>> voices;
    private final List<Variant> variants;
    private final boolean isVirtue;

    private Authority(Builder b) {
        id = b.id;
        nameKey = b.nameKey;
        colour = b.colour;
        threshold = b.threshold;
        madnessPerUse = b.madnessPerUse;
        refusal = b.refusal;
        voices = b.voices;
        variants = List.copyOf(b.variants);
        isVirtue = b.isVirtue;
    }

    public static Builder builder(ResourceLocation id, String nameKey) {
        return new Builder(id, nameKey);
    }

    public ResourceLocation id() { return id; }

    /** The translated name, in the authority's colour when it has one. */
    public Component name() {
        return colour == null ? Component.m_237115_(nameKey) : Component.m_237115_(nameKey).m_130940_(colour);
    }

    /** The colour of the authority's name and voice, or null for plain. */
    public ChatFormatting colour() { return colour; }

    /** Madness above which the authority may lapse; 100 (the cap) means never. */
    public int threshold() { return threshold; }

    /** Madness every charged use adds on top of the ability's own. */
    public int madnessPerUse() { return madnessPerUse; }

    /** Translation key shown when the authority refuses its bearer, or null. */
    public String refusal() { return refusal; }

    /** Voice lines by madness stage: voices().get(stage - 1). */
    public List<List<String>> voices() { return voices; }

    public List<Variant> variants() { return variants; }

    public boolean isVirtue() { return isVirtue; }

    public Variant variant(ResourceLocation variantId) {
        for (Variant v : variants) if (v.id().equals(variantId)) return v;
        return null;
    }

    /** The variant worn when none was chosen: the automatic one of lowest rank, else the first. */
    public Variant defaultVariant() {
        return variants.stream().filter(v -> !v.manual()).min(Comparator.comparingInt(Variant::rank))
                .orElse(variants.isEmpty() ? null : variants.get(0));
    }

    @Override
    public String toString() { return id.toString(); }

    public static final class Builder {
        private final ResourceLocation id;
        private final String nameKey;
        private ChatFormatting colour;
        private int threshold = 100;
        private int madnessPerUse;
        private String refusal;
        private List<List<String>> voices = List.of();
        private final List<Variant> variants = new ArrayList<>();
        private boolean isVirtue;

        private Builder(ResourceLocation id, String nameKey) {
            this.id = id;
            this.nameKey = nameKey;
        }

        public Builder colour(ChatFormatting colour) { this.colour = colour; return this; }

        public Builder threshold(int threshold) { this.threshold = threshold; return this; }

        public Builder madnessPerUse(int madness) { this.madnessPerUse = madness; return this; }

        public Builder refusal(String key) { this.refusal = key; return this; }

        public Builder voices(List<String>[] byStage) {
            this.voices = Arrays.stream(byStage).map(List::copyOf).toList();
            return this;
        }

        public Builder variants(Variant... variants) {
            this.variants.addAll(Arrays.asList(variants));
            return this;
        }

        /** The virtue bound together with this sin: nothing in the stand-in asks for it, so it is not kept. */
        public Builder virtue(ResourceLocation virtue) { return this; }

        public Builder asVirtue() { this.isVirtue = true; return this; }

        public Authority build() {
            if (variants.isEmpty()) throw new IllegalStateException("Authority " + id + " has no variant");
            return new Authority(this);
        }
    }
}
