/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a named render type with its vertex layout
 * and mode; the factories hand out one object per name and texture.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> MADE = new HashMap<>();

    final VertexFormat format;
    final VertexFormat.Mode mode;

    /**
     * The stub keeps only the name, format and mode; the buffer size, crumbling and sort flags,
     * and the setup and clear actions are dropped, while the real render type stores them and runs
     * the actions around each draw.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format;
        this.mode = mode;
    }

    private static RenderType made(String name, VertexFormat format) {
        // The stub caches by name as the real factories do, but these types carry no state, so
        // they lack the shader, texture, transparency and other shards that the real ones have.
        return MADE.computeIfAbsent(name, key -> new Composite(key, format, VertexFormat.Mode.QUADS, null));
    }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) {
        return made("entity_cutout_no_cull[" + texture + "]", DefaultVertexFormat.f_85812_);
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return made("entity_translucent[" + texture + "]", DefaultVertexFormat.f_85812_);
    }

    /** entityShadow */
    public static RenderType m_110485_(ResourceLocation texture) {
        return made("entity_shadow[" + texture + "]", DefaultVertexFormat.f_85812_);
    }

    /** outline */
    public static RenderType m_110491_(ResourceLocation texture) {
        return made("outline[" + texture + "]", DefaultVertexFormat.f_85812_);
    }

    /** debugQuads */
    public static RenderType m_269166_() {
        return made("debug_quads", DefaultVertexFormat.f_85815_);
    }

    /** gui */
    public static RenderType m_285907_() {
        return made("gui", DefaultVertexFormat.f_85815_);
    }

    /** create */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new Composite(name, format, mode, state);
    }

    private static final class Composite extends RenderType {
        private final CompositeState state;

        Composite(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState state) {
            super(name, format, mode, 256, false, false, null, null);
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + f_110133_ + (state == null ? "" : ":" + state) + "]";
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        /** builder */
        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + shards + ", outline=" + outline + "]";
        }

        public static class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            CompositeStateBuilder() {
            }

            /**
             * Each setter here appends to a list, so a kind that is set twice appears twice and an
             * unset kind is absent; the real builder holds one slot per kind, which a later call
             * replaces and an unset call leaves at its default.
             */
            private CompositeStateBuilder with(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            /** setShaderState */
            public CompositeStateBuilder m_173292_(ShaderStateShard shard) {
                return with(shard);
            }

            /** setTransparencyState */
            public CompositeStateBuilder m_110685_(TransparencyStateShard shard) {
                return with(shard);
            }

            /** setDepthTestState */
            public CompositeStateBuilder m_110663_(DepthTestStateShard shard) {
                return with(shard);
            }

            /** setCullState */
            public CompositeStateBuilder m_110661_(CullStateShard shard) {
                return with(shard);
            }

            /** setWriteMaskState */
            public CompositeStateBuilder m_110687_(WriteMaskStateShard shard) {
                return with(shard);
            }

            /** setLineState */
            public CompositeStateBuilder m_110673_(LineStateShard shard) {
                return with(shard);
            }

            /** createCompositeState */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(List.copyOf(shards), outline);
            }
        }
    }
}
