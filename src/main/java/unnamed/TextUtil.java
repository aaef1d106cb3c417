package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The large outlined text of the round: combo phrases and the hurry-up banner.
 */
public final class TextUtil {

	private static Font font;

	public static final void init() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public static final int measureWidth(String text) {
		return font.stringWidth(text);
	}

	public static final int getLineHeight() {
		return font.getHeight();
	}

	public static final void drawText(Graphics g, String text, int x, int y) {
		g.setFont(font);
		Menu.drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0x000000);
	}
}
