/*
 * Draws one black quad over the whole window, with an alpha taken from ProvidenceView's strain and
 * blind state. Every render state it changes (depth test, depth writes, blending, projection and
 * model-view) is set up first and put back afterward, in reverse order, so later drawing sees what
 * it had before.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/** Darkens the screen with strain, and blacks it out entirely when blind. */
public final class Blackout
{
	/** Most the veil darkens the screen short of blindness; strain is squared toward it. */
	private static final float VEIL_MOST = 0.72f;

	private Blackout()
	{
	}

	/** Paints the veil over the whole window. */
	public static void draw()
	{
		float strain = ProvidenceView.strain();
		boolean blind = ProvidenceView.blind();
		// Returns before touching any render state when there is nothing to show.
		if (!blind && strain <= 0.01f)
			return;

		Minecraft mc = Minecraft.m_91087_();
		// Strain 0.5 gives 0.25 * 0.72 = 0.18, and strain 1 gives the full 0.72. Anything above 1
		// is capped at VEIL_MOST.
		float alpha = blind ? 1f : Math.min(VEIL_MOST, strain * strain * VEIL_MOST);
		if (alpha <= 0.004f)
			return;

		// These sizes bound the orthographic projection, so quad corners at (0, 0) and (w, h) land
		// on the window's corners.
		int w = mc.m_91268_().m_85441_();
		int h = mc.m_91268_().m_85442_();
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172811_);
		/* Pixel-space projection for the duration of the draw; the previous one is restored after. */
		Matrix4f projection = new Matrix4f().setOrtho(0f, w, h, 0f, 1000f, 3000f);
		RenderSystem.backupProjectionMatrix();
		RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276633_);
		PoseStack pose = RenderSystem.getModelViewStack();
		// The push here must be matched by the pop after drawing. The -2000 translation puts
		// vertices at z = 0 between the 1000 near and 3000 far planes.
		pose.m_85836_();
		pose.m_166856_();
		pose.m_252880_(0f, 0f, -2000f);
		RenderSystem.applyModelViewMatrix();

		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		/* One quad over the whole window. */
		buffer.m_5483_(0, h, 0).m_85950_(0f, 0f, 0f, alpha).m_5752_();
		buffer.m_5483_(w, h, 0).m_85950_(0f, 0f, 0f, alpha).m_5752_();
		buffer.m_5483_(w, 0, 0).m_85950_(0f, 0f, 0f, alpha).m_5752_();
		buffer.m_5483_(0, 0, 0).m_85950_(0f, 0f, 0f, alpha).m_5752_();
		// Submits the buffered quad for drawing before the state is restored.
		Tesselator.m_85913_().m_85914_();

		// Pops the pose pushed above and reapplies the model-view before the projection is
		// restored.
		pose.m_85849_();
		RenderSystem.applyModelViewMatrix();
		RenderSystem.restoreProjectionMatrix();
		RenderSystem.disableBlend();
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
	}
}
