/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the core's
 * world and screen effects, for a renderer that is not rebuilt. Nothing is drawn: calls that tell
 * whether they drew return false. after() really runs its action after that many client ticks,
 * partial() is the partial tick of the last frame drawn, and a refraction is kept by id while it is
 * asked for again each tick.
 */
package com.alvevo.authcore.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class CoreFx {
    /** The screen look a sustained effect adds to each frame. */
    public static final class Look {
        public float grain;

        public void addVignette(int colour, float strength) {
        }
    }

    /** A sustained effect: called each frame with the ticks it has run, the frame's look and the partial tick. */
    public interface Sustained {
        void apply(int ticks, Look look, float partial);
    }

    private record Pending(int due, Runnable action) {
    }

    /** A refraction held at a position, and the client tick it was last asked for. */
    public record Refraction(Supplier<Vec3> at, int tick) {
    }

    private static final List<Pending> PENDING = new ArrayList<>();
    // Stand-in reader: the refractions held, by id.
    public static final Map<String, Refraction> REFRACTIONS = new ConcurrentHashMap<>();
    private static int ticks;
    private static volatile float partial;

    private CoreFx() {
    }

    /** Runs action on the client thread after the given number of client ticks. */
    public static synchronized void after(int delay, Runnable action) {
        PENDING.add(new Pending(ticks + Math.max(0, delay), action));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        List<Runnable> due = new ArrayList<>();
        synchronized (CoreFx.class) {
            ticks++;
            PENDING.removeIf(p -> p.due() <= ticks && due.add(p.action()));
            REFRACTIONS.values().removeIf(r -> r.tick() < ticks - 1);
        }
        due.forEach(Runnable::run);
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        partial = event.getPartialTick();
    }

    /** The partial tick of the last frame. */
    public static float partial() {
        return partial;
    }

    public static boolean shockwave(Vec3 at, float radius, int colour, float strength, int ticks) {
        return false;
    }

    public static void decal(Vec3 at, float radius, int colour, int ticks) {
    }

    public static void shake(Vec3 at, float strength, int ticks) {
    }

    /** Shakes the local camera. */
    public static void shake(float strength) {
    }

    public static boolean wind(List<Vec3> path, float width, float speed, float alpha, int colour, float size,
            float spread, int ticks) {
        return false;
    }

    public static boolean trail(List<Vec3> path, float width, int colour, float alpha, int ticks) {
        return false;
    }

    public static void zoomBlur(float strength, int ticks) {
    }

    public static boolean ring(Vec3 at, float radius, int colour, float alpha, int ticks) {
        return false;
    }

    public static void hit(Vec3 at, float strength, int ticks) {
    }

    /** A cloud kept at at until released by id. */
    public static boolean cloudHeld(String id, Vec3 at, float width, float height, float alpha, int colour) {
        return false;
    }

    public static void release(String id) {
    }

    public static void quake(Vec3 at, float radius, int colour, float strength, int ticks) {
    }

    public static void vortex(Vec3 at, float inner, float speed, float radius, int colour, int ticks) {
    }

    /** A refraction by id at a position asked each frame. */
    public static void refractionAt(String id, Supplier<Vec3> at, float radius, float strength, float alpha) {
        REFRACTIONS.put(id, new Refraction(at, ticks));
    }

    /** An effect by id applied each frame while its caller keeps sustaining it. */
    public static void sustain(String id, Sustained effect) {
    }

    public static void vignette(int colour, float strength, int ticks) {
    }
}
