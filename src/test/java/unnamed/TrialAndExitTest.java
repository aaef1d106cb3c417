/*
 * Plays one demo round past floor fifty, then checks that the purchase text appears and the game
 * closes itself after a short splash.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The unpaid copy's limits and leaving the game; runs last, as it ends the game. */
public class TrialAndExitTest {

	@BeforeClass
	public static void startGame() {
		Game.start();
	}

	@Test
	public void demoRoundPastFloorFiftyLeadsToTheBuyScreenThenTheShortExitSplash() {
		assertEquals("the demo's row of the main menu shows", 1, GameController.levelLayers[0][8][4]);
		Game.startRound(0);
		Game.climb(1);
		// Places the player 51 row pitches (row height plus gap) above the bottom, one past fifty,
		// without climbing there.
		PlayerMotion.position = Terrain.getBottom() - 51 * (Terrain.getRowHeight() + Terrain.getRowGap())
				- PlayerMotion.bottomMargin;
		Game.waitForScreen(27);
		assertTrue(ResourceManager.getText(25).indexOf(ResourceManager.getText(153)) >= 0);
		Game.waitForScreen(7, 8000);
		// Taken once screen 7 shows, so the elapsed time covers only the splash.
		long splash = System.currentTimeMillis();
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return !Display2.running;
			}
		}, 8000);
		// The 8000 ms wait only bounds the test, so this 4000 ms limit is what tells the short
		// splash apart.
		assertTrue("the demo's exit splash is the short one", System.currentTimeMillis() - splash < 4000);
		assertFalse(Display2.running);
	}
}
