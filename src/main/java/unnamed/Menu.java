package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's languages (the codes of the texts in /res/text.lng, in the order
 * of the language screen), their match with the phone's locale, and the
 * outlined text that menus and the round draw.
 */
public final class Menu {

	public static final String[] languages = { "en", "de", "fr", "it", "es" };

	private static boolean open;

	public static final void init() {
		open = false;
	}

	public static final boolean isOpen() {
		return open;
	}

	/** Index of the language that the phone's locale names, or -1. */
	public static final int findLanguage() {
		String locale = System.getProperty("microedition.locale");
		if (locale != null) {
			locale = locale.toLowerCase();
			for (int i = 0; i < languages.length; i++) {
				if (locale.startsWith(languages[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
