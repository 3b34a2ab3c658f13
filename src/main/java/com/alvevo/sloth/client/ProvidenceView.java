/*
 * Turns a strain value and a blackout flag, pushed in through accept, into a screen that greys and
 * blurs, plus grain, a vignette and a periodic heartbeat. Each client tick eases shown toward the
 * target. Without a shaderpack, wear loads the post chain into the game renderer and sets its
 * uniforms. With one, wear drops that chain, and onGuiPre builds, sizes and draws a private copy
 * instead. Both paths read the same shown value. forget resets the shared state whenever the
 * player or level is absent.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.alvevo.authcore.client.Shaders;
import com.alvevo.authcore.client.fx.CoreFx;
import com.alvevo.sloth.SlothMod;
import com.alvevo.sloth.mixin.PostChainAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Greys and blurs the screen as the Providence strain rises, and adds a heartbeat with camera
 * shake and vignette.
 *
 * <p>Without a shaderpack the post chain is loaded into the game renderer; with one, an own copy
 * of the chain is drawn before the HUD.</p>
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ProvidenceView {

    /**
     * Both the game-renderer path and the private chain load this same file.
     */
    private static final ResourceLocation CHAIN =
            new ResourceLocation("reauthsloth", "shaders/post/providence.json");

    /** Strain below which the heartbeat stays quiet. */
    private static final float PALE_AT = 0.15F;
    /**
     * Shown strain at which saturation reaches 0.
     */
    private static final float GREY_BY = 0.70F;
    /** Strain at which the blur starts. */
    private static final float BLUR_FROM = 0.45F;
    /**
     * Blur radius reached at a shown strain of 1.
     */
    private static final float MAX_RADIUS = 14.0F;

    /** How quickly the shown strain follows the target each tick. */
    private static final float EASE = 0.08F;

    /** The heart at its laziest, in ticks between beats. */
    private static final int SLOWEST = 26;
    /** The heart at its fastest - used while blind. */
    private static final int FASTEST = 7;

    /**
     * Raw target set by accept. The heartbeat reads this value directly, not the eased one, so it
     * reacts at once.
     */
    private static float strain;
    /**
     * While set, the eased target is 1 and the heart beats every FASTEST ticks.
     */
    private static boolean blind;
    private static float shown;
    /**
     * True while this class has loaded its chain into the game renderer. drop only acts on this
     * flag.
     */
    private static boolean wearing;
    /**
     * Reset only once shown fades to 0.003 or below.
     */
    private static boolean loadFailed;
    /**
     * Ticks counted since the last beat.
     */
    private static int beat;

    /** Own chain, used while an external shaderpack is in use. */
    private static PostChain own;
    /**
     * Size the private chain was built for. A main target of any other size forces a rebuild.
     */
    private static int ownWidth;
    private static int ownHeight;
    /** Set once the own chain failed to load, so it is not rebuilt every frame. */
    private static boolean ownBroken;

    private ProvidenceView() {
    }

    /**
     * Stores the values as given, without clamping.
     */
    public static void accept(float value, boolean blackout) {
        strain = value;
        blind = blackout;
    }

    public static boolean blind() {
        return blind;
    }

    public static float strain() {
        return strain;
    }

    /**
     * The heartbeat counter is not touched here; heartbeat resets it itself once strain is low.
     */
    public static void forget() {
        strain = 0.0F;
        blind = false;
        shown = 0.0F;
        drop();
        closeOwn();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so easing and the beat count advance once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            forget();
            return;
        }
        wear(mc);
        heartbeat(mc);

        // Grain and a dark vignette scale with the shown strain.
        if (shown > 0.05F) {
            float k = shown;
            CoreFx.sustain("reauthsloth:providence", (t, s, p) -> {
                s.grain += 0.6F * k;
                s.addVignette(0x050308, 0.55F * k);
            });
        }
    }

    private static void wear(Minecraft mc) {
        float target = blind ? 1.0F : strain;
        // Each tick closes 8% of the remaining gap. Going from 0 toward 1 gives 0.08, then 0.1536.
        // Inside 0.002 of the target, shown snaps to it.
        shown += (target - shown) * EASE;
        if (Math.abs(target - shown) < 0.002F) {
            shown = target;
        }

        // At near zero, both chains are released and a past load failure is forgotten, so the next
        // rise tries to load again.
        if (shown <= 0.003F) {
            loadFailed = false;
            drop();
            closeOwn();
            return;
        }
        // With a shaderpack in use, the own chain is drawn in onGuiPre instead.
        if (Shaders.inUse()) {
            drop();
            return;
        }
        // Reached when no shaderpack is in use, so a private chain left from an earlier shaderpack
        // session is closed.
        closeOwn();

        // A chain that failed to load is not retried until the effect has faded out.
        if (loadFailed) {
            return;
        }
        // The chain is loaded the first time, and again if the renderer no longer holds one.
        if (!wearing || mc.f_91063_.m_109149_() == null) {
            mc.f_91063_.m_109128_(CHAIN);
            wearing = true;
        }
        PostChain chain = mc.f_91063_.m_109149_();
        if (chain == null) {
            loadFailed = true;
            return;
        }

        set(chain, "Saturation", 1.0F - smooth(0.0F, GREY_BY, shown));
        set(chain, "Radius", MAX_RADIUS * smooth(BLUR_FROM, 1.0F, shown));
    }

    private static void set(PostChain chain, String name, float value) {
        // Every pass of the chain gets the same named uniform value.
        for (PostPass pass : ((PostChainAccessor) chain).reauthsloth$passes()) {
            pass.m_110074_().m_108960_(name).m_5985_(value);
        }
    }

    /** Draws the own chain before the HUD while a shaderpack is in use. */
    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre event) {
        // Only runs while a shaderpack is in use and the effect is visible. Once ownBroken is set,
        // nothing in this class clears it.
        if (ownBroken || shown <= 0.003F || !Shaders.inUse()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        RenderTarget main = mc.m_91385_();
        // A resized window changes the main target's size, so the chain is rebuilt and sized to
        // match.
        if (own == null || ownWidth != main.f_83915_ || ownHeight != main.f_83916_) {
            closeOwn();
            try {
                own = new PostChain(mc.m_91097_(), mc.m_91098_(),
                        main, CHAIN);
                own.m_110025_(main.f_83915_, main.f_83916_);
                ownWidth = main.f_83915_;
                ownHeight = main.f_83916_;
            } catch (Exception refused) {
                SlothMod.LOGGER.error("[Sloth] la catena della Provvidenza non si carica sopra lo shaderpack",
                        refused);
                closeOwn();
                ownBroken = true;
                return;
            }
        }
        set(own, "Saturation", 1.0F - smooth(0.0F, GREY_BY, shown));
        set(own, "Radius", MAX_RADIUS * smooth(BLUR_FROM, 1.0F, shown));

        // Blend and depth test are turned off before the full-screen chain runs, and the state
        // calls after it prepare for the HUD.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        own.m_110023_(event.getPartialTick());
        // Clear the shader the chain left bound before the HUD is drawn.
        ShaderInstance hud = GameRenderer.m_172811_();
        if (hud != null) {
            hud.m_173362_();
        }
        RenderSystem.clear(256, Minecraft.f_91002_);
        main.m_83947_(true);
    }

    private static void closeOwn() {
        if (own != null) {
            own.close();
        }
        own = null;
    }

    /**
     * Smoothstep: value is clamped to 0..1 across from..to, then eased as t²(3 − 2t). For example,
     * t = 0.25 gives 0.15625.
     */
    private static float smooth(float from, float to, float value) {
        float t = Math.max(0.0F, Math.min(1.0F, (value - from) / (to - from)));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Does nothing unless this class loaded the chain, so calling it every tick costs nothing.
     */
    private static void drop() {
        if (!wearing) {
            return;
        }
        wearing = false;
        Minecraft.m_91087_().f_91063_.m_109086_();
    }

    /** Plays a heartbeat with shake and vignette, faster as the strain rises. */
    private static void heartbeat(Minecraft mc) {
        // Below 0.15 the heart stays silent unless blind, and the counter restarts from 0.
        if (strain < PALE_AT && !blind) {
            beat = 0;
            return;
        }
        // The interval shrinks from 26 toward 7 ticks. For example, strain 0.5 gives 26 − 9.5 =
        // 16.5, which rounds to 17, and strain 0.15 gives 23.
        int every = blind
                ? FASTEST
                : Math.round(SLOWEST - (SLOWEST - FASTEST) * Math.min(1.0F, strain));

        if (++beat < Math.max(FASTEST, every)) {
            return;
        }
        beat = 0;
        // Pitch rises with raw strain; strain 0.5 gives 0.65. Shake and vignette strength cap once
        // strain reaches 1.
        mc.f_91074_.m_5496_(SoundEvents.f_215762_, 1.2F, 0.55F + strain * 0.2F);
        CoreFx.shake(0.12F + 0.12F * Math.min(1.0F, strain));
        CoreFx.vignette(0x5A0610, 0.35F + 0.3F * Math.min(1.0F, strain), 6);
    }
}
