/*
 * Turns one effect message into client-only visuals at the message's position, choosing the effect
 * by msg.kind() and reading its numbers from msg.p(), where a missing entry falls back to a
 * per-case default. Most cases first ask CoreFx for a richer effect and spawn plain world
 * particles only when it reports it did not draw. Effects such as shake, decal and hit are issued
 * either way. The private dust, ink and blood helpers supply those fallbacks, and the whole
 * message is dropped when no level is loaded.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.client.fx.CoreFx;
import com.alvevo.authcore.client.slice.SlicedBodies;
import com.alvevo.sloth.SlothNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Client-side visuals for Sloth's effect messages: particles, decals, trails and camera shake. */
public final class SlothFx {

    /** Effect colours (RGB). */
    private static final int VIOLET    = 0x8A3CD8;
    private static final int DUST      = 0x6B5A48;
    private static final int CRACK     = 0x221C18;
    private static final int SMOKE     = 0x2A1838;

    private SlothFx() {}

    public static void play(SlothNetwork.FxMsg msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        if (world == null) return;
        Vec3 at = new Vec3(msg.x(), msg.y(), msg.z());
        float[] p = msg.p();
        // True when the local player's entity id equals the message's bearer; FX_PIERCE adds a zoom
        // blur only for that player, and FX_DELIRIUM leaves out its vortex for them.
        boolean mine = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.bearer();

        // CoreFx calls report whether they were drawn; vanilla particles stand in when they were not.
        switch (msg.kind()) {

            case SlothNetwork.FX_SLAM -> {
                // With the default r of 1.5, the shockwave radius is 3.3, the decal radius 1.2 and
                // the shake 0.325; the decal and shake run even when the shockwave falls back to
                // dust.
                float r = p.length > 0 ? p[0] : 1.5f;
                boolean drawn = CoreFx.shockwave(at, r * 2.2f, DUST, 0.70f, 14);
                CoreFx.decal(at.m_82520_(0, 0.05, 0), r * 0.80f, CRACK, 240);
                CoreFx.shake(at, 0.25f + r * 0.05f, 18);
                if (drawn) break;
                dust(world, at, r, 14);
            }

            case SlothNetwork.FX_SWEEP -> {
                float yaw = p.length > 0 ? p[0] : 0f;
                float range = p.length > 1 ? p[1] : 4f;
                float arc = p.length > 2 ? p[2] : 160f;
                List<Vec3> pts = new ArrayList<>();
                // Thirteen points sweep from yaw + arc/2 down to yaw - arc/2 at 0.8 of the range
                // and 0.2 below the origin; with yaw 0, arc 160 and range 4 they run from 80 to
                // -80 degrees at radius 3.2, the middle one at (0, -0.2, 3.2).
                for (int i = 0; i <= 12; i++) {
                    double a = Math.toRadians(yaw + arc / 2f - arc * i / 12.0);
                    pts.add(at.m_82520_(-Math.sin(a) * range * 0.8, -0.2, Math.cos(a) * range * 0.8));
                }
                boolean drawn = CoreFx.wind(pts, range * 0.35f, 0.40f, 0.50f,
                        VIOLET, 1.2f, 0.6f, 9);
                if (drawn) break;
                for (Vec3 q : pts) world.m_7106_(ParticleTypes.f_123766_,
                        q.f_82479_, q.f_82480_, q.f_82481_, 0, 0, 0);
            }

            case SlothNetwork.FX_PIERCE -> {
                // The direction is normalized only when all three components are present; with
                // fewer entries, Vec3.f_82478_ is used as it is.
                Vec3 dir = p.length >= 3 ? new Vec3(p[0], p[1], p[2]).m_82541_() : Vec3.f_82478_;
                float range = p.length > 3 ? p[3] : 24f;
                List<Vec3> line = List.of(at.m_82549_(dir.m_82490_(1.5)),
                        at.m_82549_(dir.m_82490_(range * 0.5)),
                        at.m_82549_(dir.m_82490_(range)));
                boolean drawn = CoreFx.trail(line, 0.22f, VIOLET, 1.3f, 7);
                if (mine) CoreFx.zoomBlur(0.18f, 5);
                CoreFx.shake(at, 0.20f, 12);
                if (drawn) break;
                // The fallback places one violet dust every 2 blocks from 2 up to just below
                // range, so the default range of 24 gives 11 particles, at 2 through 22.
                for (int i = 2; i < range; i += 2) {
                    Vec3 q = at.m_82549_(dir.m_82490_(i));
                    world.m_7106_(new DustParticleOptions(
                            new Vector3f(0.54f, 0.24f, 0.85f), 1.2f),
                            q.f_82479_, q.f_82480_, q.f_82481_, 0, 0, 0);
                }
            }

            case SlothNetwork.FX_PIERCED -> {
                // p[0] carries an entity id as a float and is cast back; unless the lookup yields
                // a LivingEntity this case draws nothing, and blood appears only when
                // SlicedBodies.pierce returns false.
                Entity e = p.length > 0 ? world.m_6815_((int) p[0]) : null;
                Vec3 dir = p.length >= 4 ? new Vec3(p[1], p[2], p[3]) : Vec3.f_82478_;
                if (e instanceof LivingEntity le
                        && !SlicedBodies.pierce(le, at, dir, 0.24f, 220))
                    blood(world, at, dir, 18);
            }

            case SlothNetwork.FX_CUT -> {
                float g = p.length > 2 ? p[2] : 1f;
                CoreFx.ring(at, 0.70f * g, VIOLET, 0.8f, 6);
                CoreFx.hit(at, 0.45f, 24);
                ink(world, at, 18, 0.35f);
            }

            case SlothNetwork.FX_SMOKE -> {
                float g = p.length > 0 ? p[0] : 1f;
                // a held cloud is released again after 30 ticks
                String id = "reauthsloth:smoke:" + Math.round(
                        at.f_82479_ * 7 + at.f_82481_ * 13 + at.f_82480_);
                if (CoreFx.cloudHeld(id, at.m_82520_(0, 0.3, 0), 1.2f * g, 1.6f * g, 0.6f, SMOKE))
                    CoreFx.after(30, () -> CoreFx.release(id));
                else
                    for (int i = 0; i < 16; i++)
                        world.m_7106_(ParticleTypes.f_123755_,
                                at.f_82479_ + (Math.random() - 0.5) * g,
                                at.f_82480_ + Math.random() * 0.5,
                                at.f_82481_ + (Math.random() - 0.5) * g,
                                0, 0.04, 0);
                ink(world, at, 10, 0.25f * g);
            }

            case SlothNetwork.FX_NICK -> ink(world, at, 4, 0.20f);

            case SlothNetwork.FX_COLOSSUS -> {
                float g = p.length > 0 ? p[0] : 3f;
                float r = p.length > 1 ? p[1] : 3f;
                boolean drawn = CoreFx.shockwave(at, r * 2.4f, DUST, 1.0f, 22);
                CoreFx.quake(at, r * 1.6f, VIOLET, 0.55f, 18);
                CoreFx.decal(at.m_82520_(0, 0.05, 0), r * 1.05f, CRACK, 600);
                // The shake grows with g and is capped: g 3 gives 0.64, while g 12 would give 1.36
                // and is held at 1.3; the hit is g/10 capped at 1.
                CoreFx.shake(at, Math.min(1.3f, 0.4f + g * 0.08f), 64);
                CoreFx.hit(at, Math.min(1.0f, g / 10f), 48);
                if (drawn) break;
                world.m_7106_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 0, 0, 0);
                dust(world, at, r, 40);
            }

            case SlothNetwork.FX_LOVE -> {
                Entity e = p.length > 0 ? world.m_6815_((int) p[0]) : null;
                // p[1] is a float read as true above 0.5; crush is tried only when it is set,
                // while the shake runs either way.
                boolean dead = p.length > 1 && p[1] > 0.5f;
                if (dead && e instanceof LivingEntity le
                        && !SlicedBodies.crush(le, 1.0f, 0.10f, 12, 220, true))
                    blood(world, at, Vec3.f_82478_, 24);
                CoreFx.shake(at, 0.15f, 16);
            }

            case SlothNetwork.FX_DELIRIUM -> {
                float r = p.length > 0 ? p[0] : 5f;
                int ticks = p.length > 1 ? (int) p[1] : 100;
                // not drawn for the bearer themselves
                if (!mine) CoreFx.vortex(at, 0.12f, 1.2f, r, VIOLET, ticks);
            }
            case SlothNetwork.FX_LEGION -> {
                // Any other value, a missing p[0] included, takes the ring branch, whose ink runs
                // only if the ring was not drawn.
                if (p.length > 0 && p[0] > 0.5f) {
                    // from above: lands with a shockwave
                    boolean drawn = CoreFx.shockwave(at, 2.6f, DUST, 0.5f, 10);
                    CoreFx.decal(at.m_82520_(0, 0.05, 0), 0.9f, CRACK, 200);
                    if (drawn) break;
                    dust(world, at, 1.2f, 8);
                } else {
                    boolean drawn = CoreFx.ring(at, 0.8f, VIOLET, 0.5f, 5);
                    if (!drawn) ink(world, at, 5, 0.3f);
                }
            }

            case SlothNetwork.FX_GROW -> {
                float g = p.length > 0 ? p[0] : 2f;
                boolean drawn = CoreFx.ring(at, g * 0.9f, VIOLET, 0.35f, 8);
                if (drawn) break;
                ink(world, at, 6, g * 0.4f);
            }
            case SlothNetwork.FX_VOLLEY -> {
                // p[0] and p[1] form a horizontal vector whose length, capped at 10, is the wind's
                // reach; under 0.5 nothing is drawn and there is no fallback. For (3, 4) the
                // points sit at 0, 2.5 and 5 along its unit direction.
                Vec3 dir = p.length >= 2 ? new Vec3(p[0], 0, p[1]) : Vec3.f_82478_;
                double len = Math.min(10, dir.m_82553_());
                if (len > 0.5) {
                    Vec3 u = dir.m_82541_();
                    CoreFx.wind(List.of(at, at.m_82549_(u.m_82490_(len * 0.5)),
                                    at.m_82549_(u.m_82490_(len))),
                            1.2f, 0.3f, 0.35f, VIOLET, 1.5f, 0.8f, 8);
                }
            }
            case SlothNetwork.FX_FLAT -> {
                Entity e = p.length > 0 ? world.m_6815_((int) p[0]) : null;
                float squash = p.length > 1 ? p[1] : 0.9f;
                // Unlike FX_LOVE, crush is tried for any living entity with no death flag, with
                // squash defaulting to 0.9; blood follows only when it returns false.
                if (e instanceof LivingEntity le && !SlicedBodies.crush(le, 0.15f, squash, 4, 260))
                    blood(world, at, Vec3.f_82478_, 20);
            }
            default -> { }
        }
    }

    /**
     * Each of the n particles gets a random angle and a random distance up to r, sits 0.2 above
     * the centre, and is given 0.05 outward along that angle and 0.02 upward in its last three
     * arguments.
     */
    private static void dust(ClientLevel world, Vec3 at, float r, int n) {
        for (int i = 0; i < n; i++) {
            double a = Math.random() * Math.PI * 2;
            double d = Math.random() * r;
            world.m_7106_(ParticleTypes.f_123777_,
                    at.f_82479_ + Math.cos(a) * d, at.f_82480_ + 0.2, at.f_82481_ + Math.sin(a) * d,
                    Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05);
        }
    }

    /**
     * Every particle starts exactly at at; the random offsets go in the last three arguments
     * instead, up to spread/2 sideways and 0.6 of spread upward. One in three (i = 0, 3, 6 …) is
     * violet dust of size 0.9.
     */
    private static void ink(ClientLevel world, Vec3 at, int n, float spread) {
        for (int i = 0; i < n; i++) {
            double dx = (Math.random() - 0.5) * spread;
            double dy = Math.random() * spread * 0.6;
            double dz = (Math.random() - 0.5) * spread;
            world.m_7106_(i % 3 == 0
                            ? new DustParticleOptions(new Vector3f(0.54f, 0.24f, 0.85f), 0.9f)
                            : ParticleTypes.f_123765_,
                    at.f_82479_, at.f_82480_, at.f_82481_, dx, dy, dz);
        }
    }

    /**
     * Sideways motion is dir's x and z scaled by 0.3 plus up to ±0.15 of jitter, and upward motion
     * is random in 0 to 0.2; dir's y is never read.
     */
    private static void blood(ClientLevel world, Vec3 at, Vec3 dir, int n) {
        for (int i = 0; i < n; i++)
            world.m_7106_(new DustParticleOptions(new Vector3f(0.64f, 0.06f, 0.11f), 1.1f),
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    dir.f_82479_ * 0.3 + (Math.random() - 0.5) * 0.3,
                    Math.random() * 0.2,
                    dir.f_82481_ * 0.3 + (Math.random() - 0.5) * 0.3);
    }
}
