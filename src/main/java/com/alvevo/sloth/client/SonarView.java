/*
 * Shows heard sounds as fading dot clouds, but only while the local player is disguised as a
 * warden. heard records echoes: dots on nearby block faces from scatter, and a silhouette from
 * SonarSilhouette when a body id is given, each carrying an expiry tick. Echoes live in one shared
 * queue trimmed from the oldest end. Each frame after particles, onRenderLevel drops expired
 * echoes and draws every remaining point as a small camera-facing square that darkens as its echo
 * ages.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alvevo.authcore.client.fx.CoreFx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Blind vision for a player shaped as a warden: each heard echo leaves fading dots on the blocks
 * around the sound and, when a body made it, a dotted silhouette of that body in its skin's colours.
 */
@EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class SonarView {

    private SonarView() {}

    /**
     * 140 ticks: an echo heard at tick 1000 is dropped at 1140.
     */
    private static final int HOLDS = 2 * 70; // ticks an echo stays visible
    private static final int MOST = 80;      // echoes held at once; the oldest make way for the newest
    private static final int PER_FACE = 3;   // dots per block face touching air
    private static final float DOT = 0.05F;  // half the width of a dot, in blocks
    private static final double FAR = 64.0;  // dots farther than this from the eye are skipped

    /**
     * points holds four floats per dot (x, y, z, brightness); colours is null for room echoes and
     * otherwise one RGB per dot; until is the game tick at which the echo goes.
     */
    private record Echo(float[] points, int[] colours, long until) {}

    /**
     * Oldest at the front: heard appends at the back and trims from the front.
     */
    private static final Deque<Echo> ECHOES = new ArrayDeque<>();

    // close enough to sound blue
    private static final int STAIN = 0x5CEBFF;

    /**
     * True only with a level and player present and a ClientMorphs shape for the player's UUID
     * whose type is the warden.
     */
    public static boolean blind() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;
        ClientMorphs.Shape disguise = ClientMorphs.of(mc.player.getUUID());
        return disguise != null && disguise.type() == EntityType.WARDEN;
    }

    /** An echo heard at the given spot: the room around it and, if given, the body that made it. */
    public static void heard(float x, float y, float z, boolean room, int body) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        CoreFx.ring(new Vec3(x, y, z), 16.0F, 0x9FD8FF, 0.8F, 26);
        long until = mc.level.getGameTime() + HOLDS;
        // Room and body are separate echoes sharing one expiry, so one call can add two.
        if (room) ECHOES.addLast(new Echo(scatter(mc.level, new Vec3(x, y, z)), null, until));

        // A negative id means no body made the sound
        Entity source = body < 0 ? null : mc.level.getEntity(body);
        // The local player's own body is never turned into a silhouette.
        if (source != null && source != mc.player) {
            SonarSilhouette.Cloud cloud = SonarSilhouette.of(source);
            // A null cloud, from a failed render or an all see-through skin, adds nothing; after
            // this the queue is cut back to 80 by dropping the oldest.
            if (cloud != null) ECHOES.addLast(new Echo(cloud.points(), cloud.colours(), until));
        }
        while (ECHOES.size() > MOST) ECHOES.removeFirst();
    }

    /** Drops every held echo. */
    public static void forget() {
        ECHOES.clear();
    }

    /**
     * A few dots on each face touching air of every solid block near the sound; the nearer the
     * block, the brighter its dots.
     */
    private static float[] scatter(ClientLevel level, Vec3 heard) {
        // Seeded from the sound's position, so the same spot scatters the same dots.
        RandomSource rand = RandomSource.create(heard.hashCode());
        List<Float> made = new ArrayList<>();
        BlockPos middle = BlockPos.containing(heard);
        // Scans the 11 by 11 by 11 cube around the sound's block, then keeps only blocks whose
        // centre lies within 5, a sphere.
        int reach = 5;
        for (BlockPos at : BlockPos.betweenClosed(middle.offset(-reach, -reach, -reach),
                middle.offset(reach, reach, reach))) {
            if (level.getBlockState(at).isAir()) continue;
            // A block centre 2.5 away gives brightness 1 - 2.5 / 5 = 0.5; one right at 5 gives 0,
            // which drawing later skips.
            double away = Math.sqrt(at.distToCenterSqr(heard));
            if (away > reach) continue;
            for (Direction face : Direction.values()) {
                // Only faces with air beside them get dots, so buried faces stay dark.
                if (!level.getBlockState(at.relative(face)).isAir()) continue;
                for (int dot = 0; dot < PER_FACE; dot++) {
                    Vec3 spot = onFace(at, face, rand.nextDouble(), rand.nextDouble());
                    made.add((float) spot.x);
                    made.add((float) spot.y);
                    made.add((float) spot.z);
                    // Brighter nearer the sound
                    made.add((float) (1.0 - away / reach));
                }
            }
        }
        float[] flat = new float[made.size()];
        for (int i = 0; i < flat.length; i++) flat[i] = made.get(i);
        return flat;
    }

    private static Vec3 onFace(BlockPos at, Direction face, double one, double two) {
        // Just proud of the face, not inside it
        double edge = 0.002;
        // one and two place the dot across the face's other two axes; the face's own axis is
        // pinned 0.002 outside the block on the side the direction points.
        return switch (face.getAxis()) {
            case X -> new Vec3(at.getX() + (face.getStepX() > 0 ? 1 + edge : -edge),
                    at.getY() + one, at.getZ() + two);
            case Y -> new Vec3(at.getX() + one,
                    at.getY() + (face.getStepY() > 0 ? 1 + edge : -edge), at.getZ() + two);
            case Z -> new Vec3(at.getX() + one, at.getY() + two,
                    at.getZ() + (face.getStepZ() > 0 ? 1 + edge : -edge));
        };
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!blind()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        long now = mc.level.getGameTime();
        // Expired echoes are dropped only here, while drawing.
        ECHOES.removeIf(dead -> now >= dead.until());
        if (ECHOES.isEmpty()) return;

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        // The camera's own axes, so a dot always turns to face you instead of showing its edge
        Quaternionf turn = camera.rotation();
        // Unit x and y turned by the camera and scaled to half a dot, so each square spans 0.1
        // blocks facing the eye.
        Vector3f right = new Vector3f(1, 0, 0).rotate(turn).mul(DOT);
        Vector3f up = new Vector3f(0, 1, 0).rotate(turn).mul(DOT);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer dots = buffers.getBuffer(RenderType.debugQuads());

        pose.pushPose();
        // Points are in world coordinates; shifting by minus the eye makes them relative to the
        // camera.
        pose.translate(-eye.x, -eye.y, -eye.z);
        Matrix4f matrix = pose.last().pose();

        for (Echo echo : ECHOES) {
            // Share of the echo's life still left
            float left = (echo.until() - now) / (float) HOLDS;
            float[] points = echo.points();
            int[] colours = echo.colours();
            for (int at = 0; at + 3 < points.length; at += 4) {
                double dx = points[at] - eye.x, dy = points[at + 1] - eye.y, dz = points[at + 2] - eye.z;
                // Compared squared, so beyond 64 blocks means beyond 4096.
                if (dx * dx + dy * dy + dz * dz > FAR * FAR) continue;
                // Half the life left and a point brightness of 0.6 give 0.3.
                float bright = left * points[at + 3];
                if (bright <= 0.02F) continue;
                // Bodies keep their skin's colours; rooms use the warden's own.
                int colour = colours == null ? STAIN : colours[at / 4];
                quad(dots, matrix, points[at], points[at + 1], points[at + 2], right, up, bright, colour);
            }
        }

        pose.popPose();
        // Flushes the debug quads now, so the dots appear in this stage.
        buffers.endBatch(RenderType.debugQuads());
    }

    private static void quad(VertexConsumer dots, Matrix4f matrix, float x, float y, float z,
                             Vector3f right, Vector3f up, float bright, int colour) {
        // Fading is by darkening, since alpha stays 255: STAIN's red 92 at brightness 0.3 becomes
        // 27.
        int red = (int) ((colour >> 16 & 255) * bright);
        int green = (int) ((colour >> 8 & 255) * bright);
        int blue = (int) ((colour & 255) * bright);
        dots.addVertex(matrix, x - right.x - up.x, y - right.y - up.y, z - right.z - up.z).setColor(red, green, blue, 255);
        dots.addVertex(matrix, x + right.x - up.x, y + right.y - up.y, z + right.z - up.z).setColor(red, green, blue, 255);
        dots.addVertex(matrix, x + right.x + up.x, y + right.y + up.y, z + right.z + up.z).setColor(red, green, blue, 255);
        dots.addVertex(matrix, x - right.x + up.x, y - right.y + up.y, z - right.z + up.z).setColor(red, green, blue, 255);
    }
}
