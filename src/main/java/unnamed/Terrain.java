package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tower: the numbered floors, built from Rng as they come into view, the
 * scrolling that starts once the player has climbed and gets faster every
 * turn of the clock, the floor reached and the score, and the drawing of the
 * background, the floors and the walls. It also keeps each character's best
 * score (in hundreds, up to 10), which unlocks the tower styles, and the
 * selected style.
 */
public final class Terrain {

	// the selected tower style
	public static int selected;

	// best score in hundreds per character
	public static int[] counts = new int[2];

	// floors kept at once
	private static final int FLOORS = 16;

	// pixels between the top of a floor and the bottom of the next
	private static final int ROW_GAP = 32;

	// scroll speed in 1/1024 pixel per tick, and what each turn of the clock adds
	private static final int SPEED = 512;
	private static final int SPEED_STEP = 384;
	private static final int MAX_STAGE = 8;

	// extra speed while the player is in the top quarter of the screen
	private static final int CATCH_UP = 2048;

	// ticks of one turn of the clock (30 seconds)
	private static final int TURN_TICKS = 546;

	private static NumberedTile[] floors;

	private static int built;

	private static int scroll;

	private static int fraction;

	private static int stage;

	private static int level;

	public static final void init() {
		if (floors == null) {
			floors = new NumberedTile[FLOORS];
			for (int i = 0; i < FLOORS; i++) {
				floors[i] = new NumberedTile(3, 0, 0);
			}
		}
	}

	public static final void reset() {
		scroll = 0;
		fraction = 0;
		stage = 0;
		level = 0;
		floors[0].setup(3, 0, 0);
		built = 0;
	}

	// builds the floors up to number n, each placed within reach of the one below
	private static void buildTo(int n) {
		while (built < n) {
			int number = ++built;
			int size = 2 - Math.min(2, number / 100);
			if (number % 50 == 0) {
				size = 3;
			}
			NumberedTile floor = floors[number % FLOORS];
			floor.setup(size, (number / 100) % 4, number);
			if (size != 3) {
				floor.placeNear(floors[(number - 1) % FLOORS], 20);
			}
		}
	}

	/** The floor with number n, or null once it has left the kept floors. */
	public static final NumberedTile getSegment(int n) {
		if (n < 0) {
			return null;
		}
		buildTo(n);
		if (n <= built - FLOORS) {
			return null;
		}
		return floors[n % FLOORS];
	}

	/** Number of the floor under the player whose top is at y. */
	public static final int getColumnHeight(int y) {
		int n = (getBottom() - (y + PlayerMotion.bottomMargin)) / getPitch();
		return (n < 0) ? 0 : n;
	}

	public static final int getSegmentIndex(int y) {
		return getColumnHeight(y);
	}

	private static int getPitch() {
		return getRowHeight() + ROW_GAP;
	}

	public static final int getRowHeight() {
		return Display2.getSpriteHeight(ResourceManager.getPixel(64, GameController2.playerIndex, 0));
	}

	public static final int getRowGap() {
		return ROW_GAP;
	}

	/** Screen y of the top of floor 0. */
	public static final int getBottom() {
		return Display2.getHeight() - getRowHeight() + scroll;
	}

	public static final int getEdgeMargin() {
		return ResourceManager.getImageWidth(GameController2.playerIndex == 0 ? 42 : 54);
	}

	/** Speeds the scrolling up at each turn of the clock, with the hurry-up banner. */
	public static final void update(long startTick, boolean lowTime) {
		int turns = (int) ((GameController2.tickCounter - startTick) / TURN_TICKS);
		if (turns > stage && stage < MAX_STAGE) {
			stage = turns;
			SparkEffect.startBanner();
		}
	}

	/** Scrolls the tower and returns by how many pixels it moved down. */
	public static final int advance(boolean lowTime) {
		fraction += SPEED + stage * SPEED_STEP + (lowTime ? CATCH_UP : 0);
		int pixels = fraction >> 10;
		fraction &= 1023;
		scroll += pixels;
		return pixels;
	}

	/** Takes the floor the player is on: each new floor scores 10. */
	public static final void setLevel(int n) {
		if (n > level) {
			addScore((n - level) * 10);
			level = n;
		}
	}

	public static final int getLevel() {
		return level;
	}

	public static final int getCount() {
		return level;
	}

	public static final void addScore(int points) {
		GameController2.score += points;
	}

	public static final void drawBackground(Graphics g) {
		int sprite = 8 + GameController2.playerIndex;
		int w = Display2.getSpriteWidth(sprite);
		int h = Display2.getSpriteHeight(sprite);
		int y = ((scroll >> 1) % h) - h;
		for (; y < Display2.getHeight(); y += h) {
			for (int x = 0; x < Display2.getWidth(); x += w) {
				Display2.drawSpriteFrame(g, sprite, x, y, selected);
			}
		}
		int pitch = getPitch();
		int bottom = getBottom();
		int first = Math.max(0, (bottom - Display2.getHeight()) / pitch);
		int last = (bottom + getRowHeight()) / pitch;
		for (int n = first; n <= last; n++) {
			NumberedTile floor = getSegment(n);
			if (floor != null) {
				floor.paint(g, bottom - n * pitch);
			}
		}
	}

	public static final void drawForeground(Graphics g) {
		int wall = GameController2.playerIndex == 0 ? 42 : 54;
		int h = ResourceManager.getImageHeight(wall);
		int right = Display2.getWidth() - ResourceManager.getImageWidth(wall);
		for (int y = (scroll % h) - h; y < Display2.getHeight(); y += h) {
			Display2.drawImage(wall, 0, y, Graphics.TOP | Graphics.LEFT);
			Display2.drawImage(wall, right, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
