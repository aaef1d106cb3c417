package unnamed;

import java.util.Random;

/**
 * The seeded generator the tower is built from: one seed always gives the
 * same tower, so a replay rebuilds it.
 */
public final class Rng {

	private static Random random = new Random();

	public static final void setSeed(int seed) {
		random = new Random(seed);
	}

	/** Returns a non-negative number. */
	public static final int nextInt() {
		return random.nextInt() >>> 1;
	}
}
