package com.alvevo.sloth;

/**
 * Providence's clock. Holding a hand out first uses up grace ticks, then builds strain;
 * when strain reaches its ceiling the bearer is blinded for a while. With hands in,
 * strain recovers a few points per tick.
 */
public final class ProvidenceClock {

	/** Grace ticks granted on reaching. */
	public static final int GRACE = 200;

	/** The strain ceiling; reaching it starts blindness. */
	public static final int BLIND_AT = 60;

	/** Ticks of blindness once the ceiling is reached. */
	public static final int BLIND_FOR = 50;

	/** Strain recovered per tick with no hand out. */
	public static final int RECOVERS = 3;

	/** Where a player stands against their clock. Immutable; a tick produces the next. */
	public record State(int left, int strain, int blind) {
		public static final State CLEAR = new State(0, 0, 0);

		/** The client-facing answer: 0 is no strain, 1 is blind. */
		public float fade() {
			return blind > 0 ? 1.0F : Math.min(1.0F, strain / (float) BLIND_AT);
		}

		/** Nothing left to remember; not worth a map entry. */
		public boolean quiet() {
			return left == 0 && strain == 0 && blind == 0;
		}
	}

	private ProvidenceClock() {
	}

	/**
	 * Spends ticks out of the remaining grace. What grace cannot cover is added to strain,
	 * which may start blindness. Nothing is spent while blind.
	 */
	public static State spend(State was, int ticks) {
		if (was.blind() > 0) return was;

		int left = was.left() - ticks;
		if (left >= 0) return new State(left, was.strain(), 0);

		// Over budget: the deficit becomes strain.
		int strain = Math.min(BLIND_AT, was.strain() - left);
		return strain >= BLIND_AT ? new State(0, BLIND_AT, BLIND_FOR) : new State(0, strain, 0);
	}

	/** Refills grace, keeping strain and blindness. */
	public static State reached(State was) {
		return new State(GRACE, was.strain(), was.blind());
	}

	/** One tick, given whether a hand is out. */
	public static State step(State was, boolean handOut) {
		if (was.blind() > 0) {
			int blindLeft = was.blind() - 1;
			// Strain stays at the ceiling until blindness ends, then everything clears.
			return blindLeft > 0 ? new State(0, BLIND_AT, blindLeft) : State.CLEAR;
		}

		if (handOut && was.left() > 0) return new State(was.left() - 1, was.strain(), 0);
		if (handOut) {
			int strain = was.strain() + 1;
			return strain >= BLIND_AT ? new State(0, BLIND_AT, BLIND_FOR) : new State(0, strain, 0);
		}

		int strain = Math.max(0, was.strain() - RECOVERS);
		return strain == 0 ? State.CLEAR : new State(0, strain, 0);
	}
}
