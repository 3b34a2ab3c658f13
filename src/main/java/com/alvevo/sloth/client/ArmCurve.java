/*
 * Builds the polyline a sloth arm is drawn along, rebuilt each frame from the shoulder's offset,
 * the hand's slot and how crowded the bearer's surroundings are. points() turns the bearer's game
 * time and a cached, smoothed block scan into an openness from 0 to 1, then hands off to walk().
 * walk() steps out of the shoulder, blends its heading toward the hand, sways the middle with
 * writhe() and returns the points hand-first. lag() is a separate pass that callers run on a
 * finished curve; it carries a per-caller memory array between frames so the middle trails behind.
 * The PROBES map is static state shared by every caller, keyed by bearer UUID, and forget()
 * empties it.
 */
package com.alvevo.sloth.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Shape of a sloth arm, as a list of points from the hand (at the origin) back to the shoulder.
 *
 * <p>The arm leaves the shoulder in a straight line, then keeps bending toward the hand until it
 * gets there. How tightly it bends depends on how close the nearest block is to the bearer and on
 * how long the arm is.
 */
public final class ArmCurve
{
	/** Length of one step of the walk, in blocks. Lower values produce more points. */
	private static final double STEP = 0.06;
	/** Distance walked straight out of the shoulder before the arm starts bending toward the hand. */
	private static final double STRAIGHT_FOR = 0.6;
	/** Share of the previous step's direction kept each step when hemmed in by blocks. */
	private static final double BALANCE_TIGHT = 0.93;
	/** Share of the previous step's direction kept each step with room all around. */
	private static final double BALANCE_OPEN = 0.96;
	/** Arms shorter than this bend tighter, however open the space around them. */
	private static final double SHORT_REACH = 3.0;
	/** Blocks out to this far are considered when sizing the reach. */
	private static final int PROBE = 4;
	/** Distance reported when nothing solid lies inside {@link #PROBE}. */
	private static final double OPEN_AT = 5.0;

	/** Most steps an arm is split into; longer arms take longer steps instead. */
	private static final int MAX_SEGMENTS = 150;
	/** Baseline side-to-side whip, in blocks. Peak amplitude mid-arm, zero at both ends. */
	private static final double WRITHE = 0.16;
	/** Upper bound on the writhe amplitude; the effective amplitude scales with arm length underneath this. */
	private static final double WRITHE_MOST = 0.28;
	/** Amplitude grows with arm length at this ratio before the {@link #WRITHE_MOST} cap. */
	private static final double WRITHE_PER_BLOCK = 0.04;
	/** Phase, in radians, across the arm's length. */
	private static final double WRITHE_ALONG = 3.2;
	/** Radians per second. */
	private static final double WRITHE_SPEED = 6.0;

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private ArmCurve() {
	}

	/**
	 * The curve for a hand of {@code bearer}, opened up by how far the nearest block is from its
	 * body.
	 *
	 * @param shoulder   the shoulder's offset from the hand.
	 * @param outward    the direction the arm leaves the shoulder, or null to pick a side by slot.
	 * @param partial    render partial tick, for a smooth writhe between ticks.
	 * @param liveliness scale of the writhe; at or below 0.01 the arm does not writhe.
	 * @return the points from the hand to the shoulder.
	 */
	public static Vec3[] points(Vec3 shoulder, Vec3 outward, int slot, Player bearer, float partial,
			float liveliness)
	{
		// Game time in ticks plus the partial tick, divided by 20 ticks per second, gives a
		// continuous clock that drives the writhe phase. For openness, a nearest block 3.5 away
		// gives (3.5 - 2) / 3 = 0.5.
		double seconds = (bearer.m_9236_().m_46467_() + (double) partial) / 20d;
		/* Openness rises from 0 with a block two away to 1 with the nearest block five away. */
		return walk(shoulder, outward, slot, Math.min(1, Math.max(0, (nearestBlock(bearer) - 2) / 3)), seconds,
				liveliness);
	}

	/** {@link #walk(Vec3, Vec3, int, double, double, float)} at full liveliness. */
	public static Vec3[] walk(Vec3 shoulder, Vec3 outward, int slot, double openness, double seconds)
	{
		return walk(shoulder, outward, slot, openness, seconds, 1.0f);
	}

	/** @see #points(Vec3, Vec3, int, Player, float, float) */
	public static Vec3[] walk(Vec3 shoulder, Vec3 outward, int slot, double openness, double seconds,
			float liveliness)
	{
		// The hand sits at the origin, so the shoulder offset's magnitude is the arm's length.
		double length = shoulder.m_82553_();
		// For arm length 6, 6 / 150 = 0.04 is below STEP, so the step stays 0.06. For length 12
		// the step becomes 0.08, which keeps the walk near MAX_SEGMENTS points.
		double step = Math.max(STEP, length / MAX_SEGMENTS);
		/* Per-unit, so a long arm does not lift faster than a short one. */
		double stretch = step / STEP;
		// Openness 0.5 gives 0.93 + 0.5 * 0.03 = 0.945.
		double open = BALANCE_TIGHT + openness * (BALANCE_OPEN - BALANCE_TIGHT);
		/* Short arms bend tighter, however open the space around them. */
		if (length < SHORT_REACH)
			open = BALANCE_TIGHT + (length / SHORT_REACH) * (open - BALANCE_TIGHT);
		// Raising the per-step share to stretch keeps the bend per block the same whatever the
		// step length. With open 0.945 and step 0.08, stretch is 1.333 and fraction is about
		// 0.927. For arms under SHORT_REACH, the line above first pulls open back toward
		// BALANCE_TIGHT: length 1.5 with open 0.945 becomes 0.9375.
		double fraction = Math.pow(open, stretch);

		/* Without an outward direction, even slots lean to +x and odd ones to -x. Higher slots tip
		 * further from vertical so the hands do not all rise in one plane. */
		Vec3 lead = outward == null ? new Vec3(slot % 2 == 0 ? 1 : -1, 0, 0) : outward;
		// Only the last digit of the slot sets the tilt.
		int ring = slot % 10;
		// Rings 0 and 1 tip 20 degrees, 2 and 3 tip 40, 4 and 5 tip 60, and 6 to 9 tip 80, because
		// ring 8 would give 100 and is capped.
		double tip = Math.min(80, 20 + (ring / 2) * 20);
		double side = Math.toRadians(tip);
		// The first heading is one step long, tipped from straight up toward lead by the tip
		// angle.
		Vec3 growth = new Vec3(0, Math.cos(side), 0).m_82549_(lead.m_82490_(Math.sin(side))).m_82541_().m_82490_(step);

		List<Vec3> walk = new ArrayList<>();
		// The walk runs from the shoulder toward the hand at the origin, so each point doubles as
		// the offset still to cover.
		Vec3 at = shoulder;
		walk.add(at);
		// gone counts the distance walked. Bending starts after STRAIGHT_FOR, which is ten steps
		// at the base step.
		double gone = 0;
		/* Walk straight for a while, then keep bending toward the hand until close to it. */
		for (int i = 0; i < MAX_SEGMENTS + 16; i++)
		{
			if (gone >= STRAIGHT_FOR)
			{
				// Negating the current point gives the direction from it to the hand.
				Vec3 toHand = at.m_82490_(-1);
				// Skips the blend when the point already sits on the hand, where that direction
				// would have no length to scale.
				if (toHand.m_82556_() > 1.0e-8)
				{
					toHand = toHand.m_82541_().m_82490_(step);
					// Keeps fraction of the old heading and adds (1 - fraction) of a step-long
					// pull toward the hand, so the arm curls in gradually rather than turning at
					// once.
					growth = growth.m_82490_(fraction).m_82549_(toHand.m_82490_(1 - fraction));
				}
			}
			at = at.m_82549_(growth);
			gone += step;
			walk.add(at);
			// Stops once within two steps of the hand, since the squared distance is compared with
			// (2 * step)^2. The loop bound caps the walk if it never gets that close; the hand
			// point added afterward closes any remaining gap.
			if (at.m_82556_() <= step * step * 4)
				break;
		}

		/* End exactly at the hand, and writhe before the reversal, so the base is still the
		 * shoulder. */
		walk.add(Vec3.f_82478_);
		// Here the list still runs from the shoulder to the hand, which is the order writhe()
		// expects.
		writhe(walk, slot, seconds, liveliness);
		/* Reversed: from the hand to the shoulder. */
		Vec3[] out = new Vec3[walk.size()];
		// Copies the list back to front so that index 0 is the hand.
		for (int i = 0; i < out.length; i++)
			out[i] = walk.get(walk.size() - 1 - i);
		return out;
	}

	/**
	 * Sways the inner points of the walk sideways, with a phase that runs along the arm. Both ends
	 * stay where they are.
	 *
	 * <p>Mutates {@code walk} in place.
	 */
	private static void writhe(List<Vec3> walk, int slot, double seconds, float liveliness)
	{
		// n is the index of the last point, the hand. At least five points are needed before there
		// is a middle worth swaying.
		int n = walk.size() - 1;
		if (n < 4 || liveliness <= 0.01f)
			return;

		// The span runs from the shoulder (first point) to the hand (last point).
		Vec3 span = walk.get(n).m_82546_(walk.get(0));
		if (span.m_82556_() < 1.0e-6)
			return;

		Vec3 axis = span.m_82541_();
		/* Any perpendicular works; this just picks the one least likely to be degenerate. */
		Vec3 hint = Math.abs(axis.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 sideways = axis.m_82537_(hint).m_82541_();
		// sideways and above are the two directions the points sway along, both square to the arm.
		Vec3 above = axis.m_82537_(sideways);

		// A per-slot phase offset keeps the hands from swaying in step.
		double offset = slot * 1.7;
		/* Longer arms sway wider, within bounds. */
		double most = Math.max(WRITHE, Math.min(WRITHE_MOST, span.m_82553_() * WRITHE_PER_BLOCK));

		for (int i = 1; i < n; i++)
		{
			double t = (double) i / n;
			/* Zero at both ends, 1 mid-arm. */
			double envelope = 4 * t * (1 - t);
			// The phase runs along the arm and with time, so the sway travels down its length.
			double phase = t * WRITHE_ALONG + seconds * WRITHE_SPEED + offset;
			double a = Math.sin(phase);
			// The second axis uses a different rate and offset, so the two sways drift out of step
			// and the point traces loops rather than a line.
			double b = Math.sin(phase * 1.37 + 2.1);
			double amount = most * liveliness * envelope;
			// At mid-arm, t = 0.5 gives an envelope of 1, so the full amplitude times liveliness
			// applies there.
			walk.set(i, walk.get(i).m_82549_(sideways.m_82490_(amount * a)).m_82549_(above.m_82490_(amount * b)));
		}
	}

	// == Trailing lag =========================================================
	//
	// The arm is otherwise rebuilt from scratch each frame. lag() lets its middle trail behind by
	// following sampled positions along it with a spring, capped to a share of the arm's length.

	/** Displacement sample count. Adjacent displacements are interpolated along the arm's length. */
	private static final int BEND_SAMPLES = 24;

	/**
	 * Per-second approach rate. Frame-rate independent, unlike a per-tick fraction, because render
	 * frames do not arrive at even spacing.
	 */
	private static final double BEND_RATE = 5.0;
	/** Cap on the trailing gap, as a fraction of the arm's length. */
	private static final double BEND_LAG_MOST = 0.2;

	/**
	 * Lets the middle of {@code curve} trail behind where it was, following {@link #BEND_SAMPLES}
	 * points along the arm. {@code memory} holds their last positions in world space; the returned
	 * array is what to pass back next time. Bends {@code curve} in place.
	 *
	 * @param hand    world position the curve is relative to.
	 * @param seconds time since the last call.
	 */
	public static double[] lag(double[] memory, Vec3[] curve, Vec3 hand, double seconds)
	{
		// With fewer than three points there is no middle to bend, so the memory comes back
		// untouched.
		int n = curve.length;
		if (n < 3)
			return memory;

		// The curve ends at the shoulder, so the last point's distance from the hand is the arm's
		// straight span.
		double span = curve[n - 1].m_82553_();
		// Holds flattened x, y, z triples for each sample, in world space because the hand offset
		// is added in.
		double[] now = new double[BEND_SAMPLES * 3];
		for (int k = 0; k < BEND_SAMPLES; k++)
		{
			Vec3 at = sample(curve, k / (double) (BEND_SAMPLES - 1)).m_82549_(hand);
			now[k * 3] = at.f_82479_;
			now[k * 3 + 1] = at.f_82480_;
			now[k * 3 + 2] = at.f_82481_;
		}
		/* Nothing to follow yet, or too short to bend. */
		if (memory == null || memory.length != now.length || span < 0.001)
			return now;

		// Exponential approach over the elapsed time, clamped to 0 to 0.1 seconds so a long stall
		// cannot jump the whole way. At 1/60 s the share is about 0.08; at the 0.1 cap it is about
		// 0.39.
		double share = 1 - Math.exp(-BEND_RATE * Math.max(0, Math.min(0.1, seconds)));
		// A span of 4 lets any sample trail at most 0.8 behind.
		double most = span * BEND_LAG_MOST;
		double[] off = new double[now.length];
		for (int k = 0; k < BEND_SAMPLES; k++)
		{
			for (int j = 0; j < 3; j++)
				memory[k * 3 + j] += (now[k * 3 + j] - memory[k * 3 + j]) * share;
			// The trailing offset is where the memory sits relative to where the sample is now.
			double dx = memory[k * 3] - now[k * 3];
			double dy = memory[k * 3 + 1] - now[k * 3 + 1];
			double dz = memory[k * 3 + 2] - now[k * 3 + 2];
			double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
			/* Too far behind to trail: start over from here. */
			if (l > span)
				return now;
			// A sample too far behind is pulled in to exactly the cap, and the pulled-in position
			// is written back so it is remembered next time.
			if (l > most)
			{
				double back = most / l;
				dx *= back;
				dy *= back;
				dz *= back;
				memory[k * 3] = now[k * 3] + dx;
				memory[k * 3 + 1] = now[k * 3 + 1] + dy;
				memory[k * 3 + 2] = now[k * 3 + 2] + dz;
			}
			// Offsets are differences of world positions, so they can be added directly to the
			// hand-relative curve points.
			off[k * 3] = dx;
			off[k * 3 + 1] = dy;
			off[k * 3 + 2] = dz;
		}

		/* Both ends stay put; the middle trails the most. */
		for (int i = 1; i < n - 1; i++)
		{
			// With 50 points, i = 25 gives t of about 0.51, f of about 11.73, k = 11 and w of
			// about 0.73.
			double t = (double) i / (n - 1);
			double f = t * (BEND_SAMPLES - 1);
			double envelope = 4 * t * (1 - t);
			// Capping k at BEND_SAMPLES - 2 keeps k + 1 a valid sample when t reaches 1.
			int k = Math.min(BEND_SAMPLES - 2, (int) f);
			double w = f - k;
			// The offset is blended linearly between samples k and k + 1, then scaled by an
			// envelope that is zero at the hand and the shoulder.
			curve[i] = curve[i].m_82520_(
					(off[k * 3] + (off[k * 3 + 3] - off[k * 3]) * w) * envelope,
					(off[k * 3 + 1] + (off[k * 3 + 4] - off[k * 3 + 1]) * w) * envelope,
					(off[k * 3 + 2] + (off[k * 3 + 5] - off[k * 3 + 2]) * w) * envelope);
		}
		// The memory has been updated in place and must be passed back on the next call.
		return memory;
	}

	/** The point a fraction {@code t} of the way along {@code curve}, by index. */
	private static Vec3 sample(Vec3[] curve, double t)
	{
		// The fractional index runs from 0 at the first point to length - 1 at the last.
		double f = t * (curve.length - 1);
		// Capping i keeps i + 1 inside the array, so t = 1 blends fully onto the last point. The
		// curve needs at least two points.
		int i = Math.min(curve.length - 2, (int) f);
		return curve[i].m_165921_(curve[i + 1], f - i);
	}

	/**
	 * Records the tick a scan was taken, its unsmoothed distance and the smoothed distance handed
	 * out.
	 */
	private record Probe(long tick, double raw, double smoothed)
	{
	}

	/** Last scan per bearer. See {@link #nearestBlock(Player)}. */
	private static final Map<UUID, Probe> PROBES = new HashMap<>();

	/**
	 * Distance from the bearer's waist to the nearest solid block, scanned at most once a tick and
	 * smoothed over ticks, since raw scans jump at block boundaries.
	 */
	private static double nearestBlock(Player bearer)
	{
		long now = bearer.m_9236_().m_46467_();
		// Each bearer keeps its own cache entry, keyed by UUID.
		Probe cached = PROBES.get(bearer.m_20148_());
		// Repeat calls within one tick, such as one per hand or per frame, reuse the smoothed
		// value without rescanning.
		if (cached != null && cached.tick == now)
			return cached.smoothed;

		double raw = scan(bearer);
		// The first scan is used as is. Later ones move the value 15% toward the new reading, so
		// smoothed 5 and raw 2 give 4.55.
		double smoothed = cached == null ? raw : cached.smoothed + (raw - cached.smoothed) * 0.15;
		PROBES.put(bearer.m_20148_(), new Probe(now, raw, smoothed));
		return smoothed;
	}

	private static double scan(Player bearer)
	{
		Level level = bearer.m_9236_();
		// The scan is centred on the bearer's position raised by half its height.
		Vec3 at = bearer.m_20182_().m_82520_(0, bearer.m_20206_() * 0.5, 0);
		BlockPos origin = BlockPos.m_274446_(at);
		double nearest = Double.MAX_VALUE;

		// The scan covers 9 by 9 columns, 5 blocks high, or 405 block lookups per scan.
		for (int dx = -PROBE; dx <= PROBE; dx++)
		for (int dz = -PROBE; dz <= PROBE; dz++)
		/* Only at the waist's height and above. */
		for (int dy = 0; dy <= PROBE; dy++)
		{
			// Distances are measured from the waist to each block's centre.
			BlockPos pos = origin.m_7918_(dx, dy, dz);
			BlockState state = level.m_8055_(pos);
			/* Only blocks with a collision shape count. */
			if (!state.m_60795_() && !state.m_60812_(level, pos).m_83281_())
				nearest = Math.min(nearest, at.m_82554_(Vec3.m_82512_(pos)));
		}
		// With nothing solid in range, OPEN_AT is reported, which points() maps to full openness.
		return nearest == Double.MAX_VALUE ? OPEN_AT : nearest;
	}

	/**
	 * Drops every bearer's cached scan, so the next call scans afresh with no smoothing.
	 */
	public static void forget()
	{
		PROBES.clear();
	}
}
