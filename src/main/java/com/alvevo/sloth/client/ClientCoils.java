/*
 * Tracks hands coiled around other bodies' limbs and shares the HELD map between two jobs. held()
 * stamps a limb as held, and onTick wrings each held body through SlicedBodies, dropping entries
 * not renewed within 3 ticks or whose entity is gone. curve() builds a drawn hand's path: a helix
 * around the limb ends given by LoveActJob.limb, followed by the rest of the arm from
 * ArmCurve.points. A coil value packs the entity id shifted left by 3 with the limb index in the
 * low 3 bits.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.client.slice.SlicedBodies;
import com.alvevo.sloth.hands.jobs.LoveActJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Coils of hands wrapped around the limbs of other bodies, and the wringing of those limbs while
 * they are held.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientCoils
{
	/** Turns of the coil around the limb. */
	private static final double TURNS = 2.5;
	/** Gap between the coil and the limb's surface, in blocks. */
	private static final double OFF_SKIN = 0.09;
	/** Distance between points of the coil, in blocks. */
	private static final double SPACING = 0.07;

	/** Ticks a limb has to be held for its wring to reach full. */
	private static final int WRING_TICKS = 34;
	/** Degrees most held limbs are wrung by at full. */
	private static final float WRUNG = 400f;
	/** Degrees part 1 turns by at full when no held limb wrings it. */
	private static final float WAIST = 70f;

	/** Entity id -> {first tick held, last tick held, bitmask of held limbs}. */
	private static final Map<Integer, long[]> HELD = new HashMap<>();

	private ClientCoils()
	{
	}

	/** Marks limb {@code coil & 7} of entity {@code coil >> 3} as held now. Entries not renewed
	 * for a few ticks are dropped on tick. */
	static void held(int coil)
	{
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null)
			return;

		long now = level.m_46467_();
		// The first tick is set only when an entry is created, so repeated holds keep the original
		// start and the wring keeps growing.
		long[] h = HELD.computeIfAbsent(coil >> 3, k -> new long[] { now, now, 0 });
		h[1] = now;
		// For example, coil 83 marks limb 3 of entity 10.
		h[2] |= 1L << (coil & 7);
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event)
	{
		if (event.phase != TickEvent.Phase.END)
			return;

		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null)
		{
			// Without a level every entry is cleared, so nothing carries over into the next world.
			HELD.clear();
			return;
		}

		/* Wring every held body; drop entries no longer held or whose body is gone. */
		long now = level.m_46467_();
		HELD.entrySet().removeIf(e ->
		{
			long[] h = e.getValue();
			// Drops the entry once more than 3 ticks pass without renewal.
			if (now - h[1] > 3)
				return true;
			Entity entity = level.m_6815_(e.getKey());
			if (!(entity instanceof LivingEntity body))
				return true;

			// t runs from 0 to 1 over WRING_TICKS. In the quantised form below, t = 0.2 gives
			// steps of 1/3, and t = 0.4 gives (1 + 0.6) / 3, about 0.53.
			float t = Math.min(1f, (now - h[0]) / (float) WRING_TICKS);
			/* Quantised: the wring goes up in three quick steps over the hold rather than
			 * gliding. */
			float steps = Math.min(1f, ((float) Math.floor(t * 3) + Math.min(1f, (t * 3 - (float) Math.floor(t * 3)) * 3)) / 3f);

			// Degrees for each of the six parts, indexed by LoveActJob.wringPart.
			float[] degrees = new float[6];
			for (int limb = 0; limb < LoveActJob.LIMBS; limb++)
			{
				if ((h[2] & (1L << limb)) == 0)
					continue;
				/* Even limbs wring one way, odd ones the other. */
				float way = limb % 2 == 0 ? 1f : -1f;
				// Limb 4 wrings up to 120 degrees, limb 5 up to 140, and the others up to WRUNG,
				// all scaled by steps.
				degrees[LoveActJob.wringPart(limb)] = way * (limb == LoveActJob.NECK ? 120.00001f : limb == LoveActJob.WAIST ? 140 : WRUNG) * steps;
			}
			/* Part 1 turns too when no held limb wrings it. */
			if (degrees[1] == 0)
				degrees[1] = WAIST * steps;
			SlicedBodies.wring(body, degrees, 4);
			// Returning false keeps the entry for the next tick.
			return false;
		});
	}

	/** The coil and the arm behind it as points relative to {@code at}, or null when there is
	 * nothing to hang it from. */
	static Vec3[] curve(ClientHands.Hand hand, Vec3 at, Vec3 back, Vec3 outward, Player bearer, float partial)
	{
		// The entity id is recovered from the coil by shifting off the limb bits.
		Entity e = bearer.m_9236_().m_6815_(hand.coil >> 3);
		if (!(e instanceof LivingEntity body))
			return null;

		/* The limb's two ends, as LoveActJob places them. */
		int limb = hand.coil & 7;
		float w = body.m_20205_();
		float h = body.m_20206_();
		// The body's position and an angle are both interpolated by the partial tick, so the coil
		// follows it smoothly between ticks.
		Vec3[] ends = LoveActJob.limb(body.m_20318_(partial), Mth.m_14189_(partial, body.f_20884_, body.f_20883_), w, h, limb);
		Vec3 joint = ends[0];
		Vec3 tip = ends[1];

		// up points from the limb's tip to its joint, and the coil climbs along it.
		Vec3 up = joint.m_82546_(tip);
		double length = up.m_82553_();
		// A zero-length limb has no direction to coil along.
		if (length < 1.0e-3)
			return null;
		up = up.m_82490_(1 / length);

		/* Limb thickness, scaled by the body's size. */
		double d;
		switch (limb)
		{
			case LoveActJob.NECK:
				d = 0.13 * h / 1.8;
				break;
			case LoveActJob.WAIST:
				d = 0.27 * w / 0.6;
				break;
			default:
				// A body 0.6 wide gives d = 0.13, so the coil radius r is 0.13 + 0.09 = 0.22.
				d = 0.13 * w / 0.6;
				break;
		}
		double skin = d;
		double r = skin + OFF_SKIN;

		/* Two axes square to the limb, the first toward the hand. */
		Vec3 off = at.m_82546_(tip);
		// Removing the along-limb part of the hand's offset from the tip leaves a radial
		// direction, so the coil starts on the hand's side.
		Vec3 u = off.m_82546_(up.m_82490_(off.m_82526_(up)));
		// Falls back to a fixed axis when the hand lies on the limb's own line and no radial
		// direction exists.
		if (u.m_82556_() < 1.0e-6)
			u = Math.abs(up.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).m_82537_(up);
		u = u.m_82541_();
		Vec3 v = up.m_82537_(u);

		/* Rises along most of the limb, with points about SPACING apart. */
		double rise = length * 0.85;
		double round = Math.PI * 2 * TURNS * r;
		// For a limb of length 0.75 and r = 0.22, rise is about 0.64 and the path around is about
		// 3.46, so the coil gets about 50 points. Short coils still get at least 8.
		int n = Math.max(8, (int) (Math.sqrt(rise * rise + round * round) / SPACING));
		double way = limb % 2 == 0 ? 1 : -1;

		/* Points are relative to the hand, which is the first point. */
		List<Vec3> points = new ArrayList<>();
		points.add(Vec3.f_82478_);

		Vec3 last = at;
		for (int i = 1; i <= n; i++)
		{
			double k = i / (double) n;
			/* Even and odd limbs wind opposite ways. */
			double angle = way * Math.PI * 2 * TURNS * k;
			last = tip.m_82549_(up.m_82490_(rise * k)).m_82549_(u.m_82490_(Math.cos(angle) * r)).m_82549_(v.m_82490_(Math.sin(angle) * r));
			// Each helix point is stored relative to the hand, matching the first point.
			points.add(last.m_82546_(at));
		}

		/* The rest of the arm, from the coil's end back to the shoulder, laid out by the same rule
		 * a free arm uses. */
		Vec3 shoulder = at.m_82549_(back);
		// The arm is laid from the coil's end to the shoulder at liveliness 0.4. Its first point
		// is the coil's end itself, so the copy below starts from index 1 to avoid a duplicate.
		Vec3[] rest = ArmCurve.points(shoulder.m_82546_(last), outward, hand.slot, bearer, partial, 0.4f);
		for (int i = 1; i < rest.length; i++)
			points.add(last.m_82549_(rest[i]).m_82546_(at));

		return points.toArray(Vec3[]::new);
	}

	public static void forget()
	{
		HELD.clear();
	}
}
