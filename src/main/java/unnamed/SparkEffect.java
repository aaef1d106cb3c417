package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the timing meter, the small rotating line.
 * Also shows a scrolling warning banner text.
 */

public final class SparkEffect {

	private static int   faceImage;
	private static int   sparkLength;
	private static int   offsetX, offsetY;
	private static int   anchorX, anchorY;

	private static boolean active;
	private static boolean wobble;

	// computed screen coordinates for the line endpoints
	private static int startX, startY, endX, endY;

	private static int bannerY;
	private static int bannerHeight;

	/** Loads spark position values for the current player. */
	public static final void loadLayout() {
		faceImage = (GameController2.playerIndex == 0) ? 32 : 46;
		sparkLength = ResourceManager.getPixel(76, GameController2.playerIndex, 0);
		offsetX = ResourceManager.getPixel(76, GameController2.playerIndex, 1);
		offsetY = ResourceManager.getPixel(76, GameController2.playerIndex, 2);
		anchorX = ResourceManager.getPixel(76, GameController2.playerIndex, 3);
		anchorY = ResourceManager.getPixel(76, GameController2.playerIndex, 4);
	}

	/** Resets all spark display flags to their initial state. */
	public static final void resetFlags() {
		wobble = false;
		active = false;
	}

	// precomputes the two endpoints of the spark line from current elapsed time and the
	// sine table (resource 78; a quarter turn on gives the cosine). offset shifts the line when wobble is active.
	private static final void computeLine(int offset) {
		int tableLen = ResourceManager.getImageArea(78);
		// The line advances one table step per 100 units of lastUpdateTime. An empty table makes
		// the modulo throw.
		int rawTick = (int)(GameController2.lastUpdateTime / 100L);
		int sinIdx = rawTick % tableLen;
		int sinVal = ResourceManager.getIntArray(78)[sinIdx];
		int cosIdx = (rawTick + tableLen / 4) % tableLen;
		int cosVal = ResourceManager.getIntArray(78)[cosIdx];
		int dx = sparkLength * sinVal;
		int dy = -sparkLength * cosVal;
		startX = offsetX + anchorX + offset;
		startY = offsetY + anchorY + offset;
		// Shifting by 10 divides by 1024, so sparkLength 20 and a table value of 512 give 10 px.
		// dy is negated so a positive value at cosIdx points the line up.
		endX = offsetX + anchorX + offset + (dx >> 10);
		endY = offsetY + anchorY + offset + (dy >> 10);
	}

	/** Renders the spark line at the computed start/end coordinates. */
	private static final void drawSpark() {
		Graphics g = Display2.getGraphics();
		g.setColor(0xFF0000);
		g.drawLine(startX, startY, endX, endY);
		// Two extra lines shifted by 1 px thicken the line.
		g.drawLine(startX + 1, startY, endX + 1, endY);
		g.drawLine(startX, startY + 1, endX, endY + 1);
	}

	private static void scrollBanner() {
		if (active) {
			bannerY -= 6;
		}
	}

	/** Starts the warning banner at the bottom of the screen. */
	public static final void startBanner() {
		active = true;
		wobble = true;
		// The banner starts just below the bottom edge and moves up 6 px per update.
		bannerY = Display2.getHeight() + 1;
	}

	/** Draws the warning banner text if it is currently active. */
	public static final void drawBanner() {
		if (active) {
			int w1 = TextUtil.measureWidth(ResourceManager.getText(97));
			// bannerHeight is set only here, so it stays 0 until the banner is first drawn.
			bannerHeight = TextUtil.getLineHeight();
			int y = bannerY;
			TextUtil.drawText(Display2.getGraphics(), ResourceManager.getText(97), (Display2.getWidth() - w1) >> 1, y - TextUtil.getLineHeight());
			int w2 = TextUtil.measureWidth(ResourceManager.getText(98));
			TextUtil.drawText(Display2.getGraphics(), ResourceManager.getText(98), (Display2.getWidth() - w2) >> 1, y);
		}
	}

	/** Scrolls the warning banner upward. */
	public static final void updateBanner() {
		scrollBanner();
	}

	// draws the clock face image at an optionally jittered position, then the moving line
	// (recomputed if drawLine is true), and stops the banner once it has scrolled off screen.
	private static void drawClock(boolean drawLine) {
		int jitter = 0;
		if (wobble) {
			// Jitter is -1, 0 or 1, applied equally to x and y of both the face and the line.
			jitter = Math.abs(GameController2.random.nextInt() % 3) - 1;
		}
		Display2.drawImage(faceImage, anchorX + jitter, anchorY + jitter, 0);
		// When frozen, or when drawLine is false, the last computed endpoints are redrawn.
		if (!GameController2.frozen && drawLine) {
			computeLine(jitter);
		}
		drawSpark();
		// The banner ends once bannerY is more than one line height above the top edge.
		if (active && bannerY < -bannerHeight) {
			active = false;
			wobble = false;
		}
	}

	/** Renders the spark anchor and the spark line. */
	public static final void renderSpark() {
		if (GameController2.timing) {
			drawClock(true);
			return;
		}
		// Below this line the face may still jitter, but the line holds its last position.
		if (PlayerMotion.getPosition() > Display2.getHeight() - PlayerMotion.bottomMargin) {
			drawClock(false);
			return;
		}
		Display2.drawImage(faceImage, anchorX, anchorY, 0);
		Display2.getGraphics().setColor(0xFF0000);
		// Otherwise a fixed line, 2 px wide, points straight up for sparkLength px.
		Display2.getGraphics().drawLine(offsetX + anchorX, offsetY + anchorY, offsetX + anchorX, (offsetY + anchorY) - sparkLength);
		Display2.getGraphics().drawLine((offsetX + anchorX) + 1, offsetY + anchorY, (offsetX + anchorX) + 1, (offsetY + anchorY) - sparkLength);
	}
}
