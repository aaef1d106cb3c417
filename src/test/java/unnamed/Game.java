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

	private static boolean started;

	private Game() {
	}

	/** Starts the game and waits until its start-up steps are done and a menu shows. */
	static synchronized void start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "tinbrain.Midlet" });
		}
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.getGameState() == 1 && GameController.currentScreen != 6;
			}
		}, 30000);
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

	static void waitForScreen(final int screen) {
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.getGameState() == 1 && GameController.currentScreen == screen;
			}
		}, 10000);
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
}
