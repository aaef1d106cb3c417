package unnamed;

/**
 * Stand-in for the distributor's store / trial SDK that the game was built
 * against, which cannot be had. It answers as an unpaid copy: demo mode,
 * nothing unlocked, nothing to continue, no bonus.
 */
public final class LanguageList {

	// the player's name as the menus show it
	public static String playerName;

	private static String code;

	public static boolean isDemoMode() {
		return true;
	}

	public static boolean canContinue() {
		return false;
	}

	public static void refreshProfile() {
	}

	public static boolean isUnlocked(int item) {
		return false;
	}

	public static boolean hasBonus() {
		return false;
	}

	/** The store the product is sold in: known once the product code is set. */
	public static String getStore() {
		return code;
	}

	public static void setCode(String productCode) {
		code = productCode;
	}

	public static void clearPending() {
	}

	/** The link to the store page where the full game is bought. */
	public static String fetchPlayerName() {
		return "http://localhost/";
	}
}
