/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): one named piece of render state, with the
 * shards and shard kinds the mod builds render types from.
 */
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

public abstract class RenderStateShard {
    /** RENDERTYPE_LINES_SHADER */
    protected static final ShaderStateShard f_173095_ = new ShaderStateShard("rendertype_lines");
    /** TRANSLUCENT_TRANSPARENCY */
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency");
    /** COLOR_WRITE */
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard("color_write");
    /** NO_CULL */
    protected static final CullStateShard f_110110_ = new CullStateShard("no_cull");
    /** NO_DEPTH_TEST */
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("no_depth_test");

    protected final String f_110133_;

    /** Nothing is drawn, so the setup and clear actions are not kept. */
    public RenderStateShard(String name, Runnable setup, Runnable clear) {
        f_110133_ = name;
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    protected static class ShaderStateShard extends RenderStateShard {
        ShaderStateShard(String name) {
            super(name, null, null);
        }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        TransparencyStateShard(String name) {
            super(name, null, null);
        }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        WriteMaskStateShard(String name) {
            super(name, null, null);
        }
    }

    protected static class CullStateShard extends RenderStateShard {
        CullStateShard(String name) {
            super(name, null, null);
        }
    }

    protected static class DepthTestStateShard extends RenderStateShard {
        DepthTestStateShard(String name) {
            super(name, null, null);
        }
    }

    protected static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]", null, null);
        }
    }
}
