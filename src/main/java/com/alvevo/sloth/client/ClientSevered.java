/*
 * Two client jobs for sloth hands. cut() records a severing on a ClientHands.Hand: it gives the
 * hand a deterministic spin axis and splits its arm-ink polyline into a piece that flies off and a
 * stump stored relative to the bearer's body. onAttack intercepts attack key presses and casts the
 * reach ray against other players' fresh hands, testing a palm sphere and each arm segment with
 * Severing.closest. If a hand lies nearer than whatever the crosshair already hit, the attack is
 * cancelled and the bearer, slot and position along the arm are sent packed into one number.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.Severing;
import com.alvevo.sloth.SlothNetwork;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Severed-hand bookkeeping and client-side hit detection of swings
 * against sloth hands.
 */
@SuppressWarnings({"null", "removal"})
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientSevered {

    // The arm radius is fixed, while the palm radius is scaled by the hand's size.
    private static final double ARM_RADIUS = 0.3;
    private static final double HAND_RADIUS = 0.45;

    private ClientSevered() {}

    /**
     * The server cut this hand: capture the piece that flies off and the
     * stump that stays behind.
     */
    public static void cut(UUID bearerId, ClientHands.Hand hand, float along) {
        Minecraft mc = Minecraft.m_91087_();
        hand.cut = along;
        // The game time of the cut, or 0 when there is no level.
        hand.cutTick = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        hand.tumble = 0.0f;
        // Seeded from the bearer's UUID hash and the slot, so every client derives the same spin
        // axis for the same hand.
        Random random = new Random(bearerId.hashCode() * 31L + hand.slot);
        // The vertical part is limited to 0 to 0.3, so the axis leans mostly horizontal and never
        // points downward.
        Vec3 axis = new Vec3(random.nextDouble() - 0.5, random.nextDouble() * 0.3, random.nextDouble() - 0.5);
        hand.spin = axis.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : axis.m_82541_();
        int n = hand.armPoints;
        Player bearer = mc.f_91073_ == null ? null : mc.f_91073_.m_46003_(bearerId);
        // Without at least three ink points, a position and a loaded bearer the ink cannot be
        // split, so a two-point default piece is used instead.
        if (hand.armInk == null || n < 3 || hand.drawnAt == null || bearer == null) {
            // No usable arm ink or bearer: a small default piece and no stump.
            hand.piece = new Vec3[] {Vec3.f_82478_, new Vec3(0, 0.5, 0.25)};
            hand.stump = null;
            return;
        }
        // Split the ink: points up to k fly off as the piece, the rest stays
        // as the stump.
        int k = Math.max(1, Math.min(n - 2, Math.round((1.0f - along) * (n - 1))));
        hand.piece = new Vec3[k + 1];
        // The piece keeps the ink's own offsets.
        for (int i = 0; i <= k; i++) {
            hand.piece[i] = point(hand, i);
        }
        Vec3 body = bearer.m_20182_();
        hand.stump = new Vec3[n - k];
        // Stump points are turned into offsets from the bearer's position at the moment of the
        // cut.
        for (int i = k; i < n; i++) {
            // world point -> body-relative
            hand.stump[i - k] = hand.drawnAt.m_82549_(point(hand, i)).m_82546_(body);
        }
    }

    private static Vec3 point(ClientHands.Hand hand, int i) {
        // armInk is a flat array of x, y, z triples; point i is read from indices 3i to 3i+2.
        return new Vec3(hand.armInk[i * 3], hand.armInk[i * 3 + 1], hand.armInk[i * 3 + 2]);
    }

    /**
     * A player swing that crosses another player's sloth hand -- the palm or
     * the arm behind it -- is cancelled and sent to the server as a hand hit
     * instead of whatever the swing would have hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack triggers not already cancelled are handled; HIGH priority runs this ahead of
        // normal-priority listeners.
        if (!event.isAttack() || event.isCanceled()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91072_ == null) {
            return;
        }
        double reach = mc.f_91072_.m_105286_();
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 look = mc.f_91074_.m_20252_(1.0f);
        // The ray runs from the eye along the look for the full reach length.
        Vec3 far = eye.m_82549_(look.m_82490_(reach));
        // Anything solid closer than the hand keeps priority -- block or
        // living entity, it was going to be struck first.
        double best = reach;
        // When the crosshair already targets something, its distance becomes the bar a hand must
        // beat.
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() != HitResult.Type.MISS) {
            best = mc.f_91077_.m_82450_().m_82554_(eye);
        }
        int bearerId = -1;
        int slot = -1;
        float along = 0.0f;
        for (Map.Entry<UUID, ClientHands.Set> e : ClientHands.all().entrySet()) {
            // The player's own hands and sets that are not fresh are never targets.
            if (e.getKey().equals(mc.f_91074_.m_20148_()) || !e.getValue().fresh()) {
                continue;
            }
            Player bearer = mc.f_91073_.m_46003_(e.getKey());
            if (bearer == null) {
                continue;
            }
            for (ClientHands.Hand hand : e.getValue().hands()) {
                // Hands without a drawn position, hands in state 28 and hands smaller than 0.3 are
                // skipped.
                if (hand.drawnAt == null || hand.state == 28 || hand.size < 0.3f) {
                    continue;
                }
                int n = hand.armPoints;
                // The palm is its own target.
                double[] palm = Severing.closest(hand.drawnAt, hand.drawnAt, eye, far);
                // The palm is tested as a zero-length segment at drawnAt. Its hit radius is 0.45
                // times size, so 0.45 at size 1. The distance compared is eye to palm centre, and
                // a palm hit always records along as 0.93.
                if (palm[1] < HAND_RADIUS * hand.size) {
                    double d = hand.drawnAt.m_82554_(eye);
                    if (d < best) {
                        best = d;
                        bearerId = bearer.m_19879_();
                        slot = hand.slot;
                        along = 0.93f;
                    }
                }
                // An arm needs at least two ink points to form a segment.
                if (hand.armInk == null || n < 2) {
                    continue;
                }
                // distance from the ray to each arm segment
                for (int i = 0; i + 1 < n; i++) {
                    Vec3 a = hand.drawnAt.m_82549_(point(hand, i));
                    Vec3 b = hand.drawnAt.m_82549_(point(hand, i + 1));
                    // hit[0] is the position along segment a to b and hit[1] is the distance
                    // between ray and segment.
                    double[] hit = Severing.closest(a, b, eye, far);
                    if (hit[1] > ARM_RADIUS) {
                        continue;
                    }
                    // the nearest point on the segment, then its distance
                    // from the eye along the look direction
                    Vec3 on = a.m_82549_(b.m_82546_(a).m_82490_(hit[0]));
                    // The distance is measured along the look. Points behind the eye are rejected,
                    // and a segment must be strictly nearer than the best so far.
                    double d = on.m_82546_(eye).m_82526_(look);
                    if (d < 0 || d >= best) {
                        continue;
                    }
                    best = d;
                    bearerId = bearer.m_19879_();
                    slot = hand.slot;
                    // Arm position mapped to along: with n = 5, segment i = 1 and t = 0.5, along =
                    // 1 - 1.5 / 4 = 0.625. Point 0 maps to 1 and the last point to 0, matching the
                    // split in cut.
                    along = 1.0f - (float) ((i + hit[0]) / (n - 1));
                }
            }
        }
        // No hand beat the crosshair target, so the attack proceeds normally.
        if (bearerId < 0) {
            return;
        }
        // The swing is spent on the hand: no block breaking, no attack.
        event.setCanceled(true);
        // The swing is still shown although the attack itself is cancelled.
        event.setSwingHand(true);
        mc.f_91074_.m_36334_();
        // Packed as bearer * 10000 + slot * 100 + round(along * 99). For example, id 42, slot 1
        // and along 0.625 give 420000 + 100 + 62 = 420162. The fields stay separate only while
        // slot is below 100.
        long code = bearerId * 10000L + slot * 100L + Math.round(Math.max(0.0f, Math.min(1.0f, along)) * 99.0f);
        SlothNetwork.sendInput(SlothNetwork.ACTION_ARM_HIT, code);
    }
}
