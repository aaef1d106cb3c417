package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game draws on: painting, keys, size and
 * hide/show all go to Display2.
 */
final class GameCanvas extends Canvas {

	GameCanvas() {
		// Full-screen mode can change the canvas size, so the size is read after it is set.
		// sizeChanged passes on any later change.
		setFullScreenMode(true);
		Display2.initScreenSize(getWidth(), getHeight());
	}

	protected void paint(Graphics g) {
		Display2.renderFrame(g);
	}

	protected void keyPressed(int keyCode) {
		Display2.onKeyEvent(keyCode);
	}

	protected void keyReleased(int keyCode) {
		Display2.releaseKey(keyCode);
	}

	protected void sizeChanged(int w, int h) {
		Display2.initScreenSize(w, h);
	}

	protected void showNotify() {
		Display2.touchTimer();
	}

	protected void hideNotify() {
		Display2.onHide();
	}
}
