/*
 * Tracks a grudge level between 0 and CAP and a stage from 0 to 3 that follows the level after a
 * delay. add raises the level and resets idle time. tick, called once per game tick, leaks the
 * level after the idle grace, counts calm ticks and works out which stage the level calls for. A
 * different target becomes pending with a WARN. It must stay the same target for SWITCH_DELAY
 * ticks and coincide with CALM_NEEDED calm ticks before a SWITCH commits it. A changed target
 * restarts the wait, and falling back to the current stage drops it.
 */
package com.alvevo.sloth;

/**
 * A grudge meter: offences fill it, idle time drains it, and the stage follows the
 * level after a delay.
 *
 * <p>A pure counter with deterministic ticks, independent of players and entities.</p>
 */
public final class Meter {
  public enum Event { NONE, WARN, SWITCH }

  /** Stage {@code i} is reached when the level climbs past {@code STAGE_AT[i-1]}. */
  public static final double[] STAGE_AT = { 50, 200, 500 };

  public static final double CAP = 700;

  /** Factor on a stage's threshold that the level must fall below to drop back from it. */
  public static final double RELEASE = 1.0;

  /** Ticks a pending stage change waits before it may happen. */
  public static final int SWITCH_DELAY = 3000;

  /** Ticks out of combat needed before a stage change may happen. */
  public static final int CALM_NEEDED = 200;

  /** No fresh offence for this long and the level starts to leak. */
  public static final int IDLE_GRACE = 600;

  /** Per tick, once the idle grace has passed. */
  public static final double DECAY_PER_TICK = 0.025;

  private double level;
  private int stage;

  private int pending = -1;
  private int pendingTicks;
  private int calmTicks;
  private int idleTicks;

  public double level() { return level; }
  public int stage() { return stage; }
  public int pendingStage() { return pending; }
  /**
   * 1500 ticks into the wait gives 0.5.
   */
  public double pendingProgress() { return pending < 0 ? 0 : Math.min(1.0, pendingTicks / (double) SWITCH_DELAY); }

  public void add(double amount) {
    // Zero or negative amounts are ignored, so they neither lower the level nor reset idle time.
    if (amount <= 0) return;
    level = Math.min(CAP, level + amount);
    idleTicks = 0;
  }

  /** For loading a saved grudge without re-running the thresholds it already survived. */
  public void restore(double level, int stage) {
    this.level = Math.max(0, Math.min(CAP, level));
    // The stage is clamped to the range target can return, without checking it against the level,
    // so the next tick may schedule a change.
    this.stage = Math.max(0, Math.min(3, stage));
    pending = -1;
    pendingTicks = 0;
  }

  /**
   * Climbs from the current stage while the level meets the next threshold, then falls while it is
   * below the current one. Level 250 goes from stage 0 up to 2, and from stage 3 down to 2.
   */
  private int target() {
    int t = stage;
    while (t < 3 && level >= STAGE_AT[t]) t++;
    while (t > 0 && level < STAGE_AT[t - 1] * RELEASE) t--;
    return t;
  }

  /** @param inCombat whether there was combat this tick. */
  public Event tick(boolean inCombat) {
    // Leaking starts on the 601st tick after the last add, and at 0.025 per tick a full 700 drains
    // in 28000 further ticks.
    if (++idleTicks > IDLE_GRACE) level = Math.max(0, level - DECAY_PER_TICK);
    calmTicks = inCombat ? 0 : calmTicks + 1;

    int t = target();
    if (t == stage) { pending = -1; return Event.NONE; }

    Event event = Event.NONE;
    // The first tick on a new target only records it and warns, so the delay counts from the tick
    // after.
    if (pending != t) { pending = t; pendingTicks = 0; event = Event.WARN; }
    else pendingTicks++;

    // If combat lasts past the delay, the switch waits for 200 calm ticks while pendingTicks keeps
    // rising.
    if (pendingTicks >= SWITCH_DELAY && calmTicks >= CALM_NEEDED) {
      stage = pending;
      pending = -1;
      return Event.SWITCH;
    }
    return event;
  }

  /** Lets a pending stage change happen on the next tick. */
  public void skipWait() {
    if (pending < 0) return;
    // The next tick then switches if the target is unchanged and that tick has no combat. A
    // different target restarts as a WARN.
    pendingTicks = SWITCH_DELAY;
    calmTicks = CALM_NEEDED;
  }
}
