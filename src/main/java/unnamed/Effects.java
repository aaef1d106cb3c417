/*
 * Draws a two-pixel frame between the walls that flashes while active; start turns it on and
 * rewinds the counter only when it was off, and reset only turns it off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The combo effect: while a combo runs, a frame inside the walls flashes
 * through a few colours.
 */
public final class Effects {

	private static final int[] colors = { 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0xFF00FF };

	private static boolean active;

	private static int frame;

	public static final void init() {
		active = false;
		frame = 0;
	}

	public static final void start() {
		if (!active) {
			active = true;
			frame = 0;
		}
	}

	public static final void reset() {
		active = false;
	}

	public static final void draw() {
		if (active) {
			Graphics g = Display2.getGraphics();
			int margin = Terrain.getEdgeMargin();
			// Each colour holds for two draws: frame 5 gives 5 >> 1 = 2, which is green.
			g.setColor(colors[(frame++ >> 1) % colors.length]);
			g.drawRect(margin, 0, Display2.getWidth() - (margin << 1) - 1, Display2.getHeight() - 1);
			g.drawRect(margin + 1, 1, Display2.getWidth() - (margin << 1) - 3, Display2.getHeight() - 3);
		}
	}
}
