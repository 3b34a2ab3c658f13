/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the frame renderer, holding the main camera
 * and the current post effect.
 */
package net.minecraft.client.renderer;

import com.alvevo.sloth.client.Blackout;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameRenderer.class);
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    private final Camera mainCamera = new Camera();
    private PostChain postEffect;

    public GameRenderer() {
    }

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    /** getPositionTexColorShader */
    public static ShaderInstance m_172820_() {
        return POSITION_TEX_COLOR;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** currentEffect */
    public PostChain m_109149_() {
        return postEffect;
    }

    /** loadEffect */
    public void m_109128_(ResourceLocation id) {
        m_109086_();
        Minecraft mc = Minecraft.m_91087_();
        try {
            postEffect = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(), id);
        } catch (IOException | JsonSyntaxException failed) {
            LOGGER.warn("Failed to load shader: {}", id, failed);
            postEffect = null;
        }
    }

    /** shutdownEffect */
    public void m_109086_() {
        if (postEffect != null) postEffect.close();
        postEffect = null;
    }

    // Host entry: called once per frame.
    public void render(float partialTick, long nanoTime, boolean renderLevel) {
        if (postEffect != null) postEffect.m_110023_(partialTick);
        // The host applies no mixin, so render ends with what BlackoutMixin injects at its TAIL.
        Blackout.draw();
    }
}
