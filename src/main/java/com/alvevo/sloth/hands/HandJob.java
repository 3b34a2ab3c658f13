/*
 * The base class for any job that claims hands. A job starts once, ticks until done() reports
 * true, and ends once with a reason. afterMove runs after each tick's movement, and onHandLost
 * tells the job when one of its hands is taken away.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * One claim on a set of hands, as an object: it starts, ticks until done and ends, and is told when
 * a hand it holds is taken away.
 */
public abstract class HandJob {

    /** A job's rank against other jobs. */
    public enum Priority {
        /**
         * Declared from LABOUR to BODY, so the ordinal rises in that order.
         */
        LABOUR,
        WATCH,
        MOVE,
        ATTACK,
        HOLD,
        BODY
    }

    /** Why a job ended. */
    public enum EndReason { FINISHED, CANCELLED, DEACTIVATED, TOO_FEW }

    /**
     * The job's hands list. hands() returns this same list object, so whoever holds it can change
     * the job's hands.
     */
    protected final List<Hands.Hand> hands = new ArrayList<>();

    public abstract Priority priority();

    /** Fewest hands this job needs. */
    public int minimum() { return 1; }

    /** Once, when the job starts. */
    public void start(HandPool pool, ServerPlayer bearer, long tick) {}

    /** One tick. */
    public abstract void tick(HandPool pool, ServerPlayer bearer, long tick);

    /** Called after the hands have moved this tick. */
    public void afterMove(HandPool pool, ServerPlayer bearer, long tick) {}

    public abstract boolean done();

    /** Once, when the job ends. Default: nothing to do. */
    public void end(HandPool pool, ServerPlayer bearer, EndReason reason) {}

    /** A hand this job held was taken away. */
    public void onHandLost(HandPool pool, ServerPlayer bearer, Hands.Hand hand) {}

    public final List<Hands.Hand> hands() { return hands; }
}
