/*
 * Computes when each leg of a many-legged walker steps and where each boot is during a swing, as
 * pure data with no world access. The static helpers turn a walking speed into a swing length
 * (span), half of it (ahead), and the distance the home moves in that half (lead). lifts uses that
 * lead plus a per-index stagger to decide when a planted leg starts a step, and the caller
 * supplies whether the other set from set is busy. Each Leg holds one boot: track is fed the home
 * position every tick, lift or emerge starts a swing, and swing is called once per tick until the
 * boot plants. reset returns a leg to before its first step, so waits and emerge apply again.
 */
package com.alvevo.sloth;

/**
 * A MASS's legs, as pure data: which set a leg belongs to, how long a swing lasts,
 * when a planted leg should lift, and where a swinging boot is on each tick.
 *
 * <p>Legs are split into two alternating sets by {@link #set(int)}. A planted leg lifts
 * once it is far enough from its home, staggered by index, and only while the other
 * set is down, unless it has fallen so far behind that it must lift regardless.</p>
 */
public final class MassGait {
  private MassGait() {}

  public static final double SNAP = 16.0;

  /**
   * Takes the low bit of the index's Gray code, giving the repeating pattern 0, 1, 1, 0 for
   * indices 0 to 3 and again for 4 to 7.
   */
  public static int set(int index) {
    return (index ^ (index >> 1)) & 1;
  }

  /** Swing length in ticks: the faster the walk, the shorter the step. */
  public static int span(double speed) {
    // Both tests are strict, so a speed of exactly 0.3 gets 6 ticks and exactly 0.12 gets 8.
    return speed > 0.3 ? 5 : speed > 0.12 ? 6 : 8;
  }

  /** Half a swing, in ticks. */
  public static double ahead(double speed) {
    return span(speed) * 0.5;
  }

  /**
   * How far the home moves during half a swing; at speed 0.2 the span is 6, ahead is 3 and lead is
   * 0.6.
   */
  public static double lead(double speed) {
    return speed * ahead(speed);
  }

  private static final double REST = 0.8;
  private static final double LATE = 2.5;
  private static final double STAGGER = 0.14;

  /**
   * Whether a planted leg this far from its home should lift: always once it is far
   * overdue, otherwise only while the other set is down and past its staggered lead.
   */
  public static boolean lifts(double off, double speed, int index, boolean busy) {
    // The lead is floored at REST, so at speed 0.2 the lead of 0.6 becomes 0.8.
    double l = Math.max(REST, lead(speed));
    // At speed 0.2 the overdue limit is 0.8 + 2.5 + 0.2 × 6 = 4.5, and past it a leg lifts even
    // while the other set is busy.
    if (off > l + LATE + speed * span(speed)) return true;
    // index % 4 adds 0, 0.14, 0.28 or 0.42, so legs at the same distance lift on different ticks;
    // index 3 at speed 0.2 needs more than 1.22.
    return !busy && off > l + (index % 4) * STAGGER;
  }

  /** Ticks of delay per leg index before its first step, and that step's length in ticks. */
  private static final int EMERGE_STAGGER = 2;
  private static final int EMERGE_SPAN = 12;
  /** Arc height of the first step. */
  private static final double EMERGE_RISE = 3.0;

  /**
   * One boot swinging from plant to plant. Position-in-flight only — curls,
   * clearance and carrying-as-a-body are the renderer's business.
   */
  public static final class Leg {
    public double x;
    public double y;
    public double z;
    /** Horizontal motion of the home over the run, in world units per tick. */
    public double vx;
    public double vz;
    public boolean planted;
    /** Ticks into the current swing (0 = grounded). */
    public int air;
    /** Whether the boot has landed once since the last reset; until then {@link #size()} grows it with the swing. */
    private boolean out;

    /**
     * Start point of the current swing, which swing interpolates from, so lift must set it before
     * the first swing call.
     */
    private double fromX;
    private double fromY;
    private double fromZ;
    private double lastX;
    private double lastZ;
    /**
     * Fixed arc height of an emerge step; 0 makes swing derive the arc from the step length
     * instead.
     */
    private double rise;
    private boolean tracked;
    private int span;
    /**
     * Calls to waits since the last reset.
     */
    private int waited;

    /** Back to the state before the first step. */
    public void reset() {
      planted = false;
      air = 0;
      tracked = false;
      out = false;
      waited = 0;
      vx = vz = 0;
    }

    /**
     * Records this boot's resting home and how fast it moves, so a lift can lead the
     * ground it lands on. The first sample, and any jump of more than two units in a
     * tick, reads as still.
     */
    public void track(double hx, double hz) {
      vx = tracked ? hx - lastX : 0;
      vz = tracked ? hz - lastZ : 0;
      // The squared length is compared with 4 to avoid a square root; a move of (1.5, 1.5) gives
      // 4.5 and is zeroed.
      if (vx * vx + vz * vz > 4) vx = vz = 0;
      lastX = hx;
      lastZ = hz;
      tracked = true;
    }

    /** Measured speed, in world units per tick. */
    public double speed() {
      return Math.sqrt(vx * vx + vz * vz);
    }

    /** True while the boot should still hold back before its first step; counts each call. */
    public boolean waits(int index) {
      // The post-increment compares the count from before this call, so leg index 2 waits on its
      // first 4 calls and goes on the fifth, while index 0 never waits.
      return waited++ < index * EMERGE_STAGGER;
    }

    /** Starts this boot's first, longer and higher step from the given point. */
    public void emerge(double x, double y, double z) {
      // lift with speed 0 sets span 8 and rise 0, and both are then overridden, so the first step
      // lasts 12 ticks with a 3-unit arc.
      lift(x, y, z, 0);
      span = EMERGE_SPAN;
      rise = EMERGE_RISE;
    }

    /** How much of the rest size this boot wears right now. */
    public double size() {
      // Until the first landing the size grows from 0.25 with air, so air 6 gives 0.25 + 0.75 ×
      // 0.5 = 0.625. Landing resets air to 0, and out then holds the size at 1.
      return out ? 1 : 0.25 + 0.75 * Math.min(1.0, air / (double) EMERGE_SPAN);
    }

    /** True during the first 60% of a swing. */
    public boolean curled() {
      // With span 6 the bound is 3.6, so ticks 1 to 3 count as curled.
      return air > 0 && air <= span * 0.6;
    }

    /**
     * Moves the boot to the given point at once and starts at air 1. goingToward is a speed and
     * only picks the span, and clearing rise drops any emerge arc.
     */
    public void lift(double fx, double fy, double fz, double speed) {
      planted = false;
      air = 1;
      span = MassGait.span(speed);
      rise = 0;
      fromX = x = fx;
      fromY = y = fy;
      fromZ = z = fz;
    }

    /** Advances one tick of the swing toward the given target. */
    public void swing(double tx, double ty, double tz) {
      // t reaches 1 when air equals span, so a 6-tick swing takes six calls, at air 1 to 6, before
      // it plants.
      double t = Math.min(1.0, air / (double) span);
      // Smoothstep the travel from start to target; the arc is added on top.
      double e = t * t * (3.0 - 2.0 * t);
      double dx = tx - fromX;
      double dy = ty - fromY;
      double dz = tz - fromZ;

      // A first step uses its fixed rise; otherwise the arc grows with the step's
      // horizontal length, capped at 1.5.
      double lift = Math.sin(Math.PI * Math.pow(t, 0.7))
          * (rise > 0 ? rise : Math.min(1.5, 0.6 + 0.22 * Math.sqrt(dx * dx + dz * dz)));

      // sin(π·t^0.7) is 0 at both ends and peaks near t ≈ 0.37, so the boot rises early and
      // settles slowly. A 4-unit step is capped at min(1.5, 0.6 + 0.22 × 4) = 1.48.
      x = fromX + dx * e;
      y = fromY + dy * e + lift;
      z = fromZ + dz * e;

      if (t >= 1.0) {
        // sin(π) in floating point is not exactly 0, so y is set to the target height exactly on
        // landing.
        y = ty;
        planted = true;
        out = true;
        // air 0 marks the boot as grounded, which is what curled and size read.
        air = 0;
        return;
      }
      air++;
    }
  }
}
