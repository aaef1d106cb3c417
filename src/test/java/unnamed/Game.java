package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator, in this process, and
 * plays it through its canvas as a player would.
 */
final class Game {

	interface Condition {
		boolean holds();
	}

	/**
	 * All test classes share one emulator in one process. Later classes find the game on whatever
	 * screen earlier ones left it.
	 */
	private static boolean started;

	private Game() {
	}

	/** Screens shown while starting, in order. */
	static final StringBuffer startScreens = new StringBuffer();

	/**
	 * Starts the game and goes through its start-up steps as a player does:
	 * picks the first language, skips the intro images and turns the sound on.
	 */
	static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		// The MIDlet goes through the system class loader, so the tests see the same static fields
		// the game uses.
		Headless.main(new String[] { "--usesystemclassloader", "tinbrain.Midlet" });
		long end = System.currentTimeMillis() + 60000;
		// Main menu means state 1 and screen 0. Each menu screen met on the way is logged and
		// confirmed with fire.
		while (GameController.getGameState() != 1 || GameController.currentScreen != 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("start-up did not reach the main menu: " + startScreens);
			}
			if (GameController.getGameState() == 1) {
				startScreens.append(GameController.currentScreen).append(' ');
				fire();
			} else {
				sleep(100);
				// Before the menus, fire is pressed once resources are loaded, to skip the intro
				// images.
				if (ResourceManager.getResourceCount() > 0) {
					key(action(Canvas.FIRE));
				}
			}
		}
	}

	/** Moves the cursor of the current screen to a row and selects it. */
	static void choose(int row) {
		// At most 30 moves, so a row the cursor never reaches fails instead of looping.
		for (int i = 0; i < 30 && GameController.cursorIndex != row; i++) {
			if (GameController.cursorIndex < row) {
				down();
			} else {
				up();
			}
		}
		if (GameController.cursorIndex != row) {
			throw new AssertionError("row " + row + " cannot be selected on screen " + GameController.currentScreen);
		}
		fire();
	}

	static void waitFor(Condition condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	static void waitForScreen(int screen) {
		waitForScreen(screen, 10000);
	}

	static void waitForScreen(final int screen, long timeoutMs) {
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.getGameState() == 1 && GameController.currentScreen == screen;
			}
		}, timeoutMs);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display2.getCanvas();
	}

	/** Presses and releases a key, each held for a few ticks of the game loop. */
	static void key(int keyCode) {
		// Holding 120 ms and waiting 120 ms after release lets the game loop see both the press
		// and the release.
		hold(keyCode, 120);
	}

	static void hold(int keyCode, long ms) {
		canvas().keyPressed(keyCode);
		sleep(ms);
		canvas().keyReleased(keyCode);
		sleep(120);
	}

	static int action(int gameAction) {
		return canvas().getKeyCode(gameAction);
	}

	static void up() {
		key(action(Canvas.UP));
	}

	static void down() {
		key(action(Canvas.DOWN));
	}

	static void fire() {
		key(action(Canvas.FIRE));
	}

	static void leftSoft() {
		key(-6);
	}

	static void rightSoft() {
		key(-7);
	}

	/** Starts a round from the main menu's row. */
	static void startRound(int row) {
		choose(row);
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.getGameState() == 2 || GameController.currentScreen == 33;
			}
		}, 5000);
	}

	/** A private field of the game, as the screen would show it. */
	static Object field(Class owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int playerX() {
		return ((Integer) field(PlayerMotion.class, "centerX")).intValue();
	}

	/** Climbs floor by floor: walks to where the next floor hangs over this one, then jumps straight up. */
	static void climb(int floors) {
		int target = Terrain.getLevel() + floors;
		long end = System.currentTimeMillis() + 60000;
		while (Terrain.getLevel() < target && System.currentTimeMillis() < end) {
			// Outside state 2 the round is over or interrupted: a finished round ends the climb,
			// and screen 33 is left with the left soft key.
			if (GameController.getGameState() != 2) {
				if (GameController2.finished) {
					return;
				}
				if (GameController.currentScreen == 33) {
					leftSoft();
				}
				sleep(20);
				continue;
			}
			NumberedTile here = Terrain.getSegment(GameController2.hazardLevel);
			NumberedTile next = Terrain.getSegment(GameController2.hazardLevel + 1);
			// Overlap of this floor and the next, e.g. here x 10 width 40 and next x 30 width 40
			// give left 30, width 20, middle 34.
			int left = Math.max(here.x, next.x);
			int width = Math.min(here.x + here.mWidth, next.x + next.mWidth) - left;
			int middle = left + (width >> 1) - 6;
			int x = playerX();
			// Jumps only within a quarter of the overlap from its middle, 5 pixels in the example.
			if (Math.abs(x - middle) > (width >> 2)) {
				int key = action(x < middle ? Canvas.RIGHT : Canvas.LEFT);
				canvas().keyPressed(key);
				// Short 60 ms taps step without running past the overlap.
				sleep(60);
				canvas().keyReleased(key);
				sleep(120);
			} else {
				key(action(Canvas.UP));
				// Gives the jump time to land before the next position is read.
				sleep(900);
			}
		}
	}
}
