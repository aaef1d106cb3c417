package unnamed;

/**
 * Held-key mode of the jump and landing rules: 0 lets a jump block the input
 * until a key is released, and stops the run on landing.
 */
public final class Input {

	public static int held;
}
