/*
 * Checks the single rules behind the jobs by calling the game's classes directly while the game,
 * started by Game.start(), waits on its main menu. The tests set shared static state such as
 * GameController2.score and tickCounter themselves before each check. Recording and
 * ResourceManager tests write to the same record stores the game uses. JUnit fixes no order here,
 * so each test sets up what it reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the game's own classes while it waits in its main menu. */
public class RulesTest {

	@BeforeClass
	public static void startGame() {
		Game.start();
		// TextUtil's font stays null until init(), so it is set before any test draws or measures
		// combo texts.
		TextUtil.init();
	}

	@Test
	public void comboAddsTheFloorsOfEachJumpAndScoresItsSquareWhenItEnds() {
		ComboDisplay.reset();
		GameController2.score = 0;
		GameController2.tickCounter = 100;
		// After reset, setInput() takes floor numbers, so jumps to floors 2 and 5 climb 2 and 3
		// floors and the combo is 5.
		ComboDisplay.setInput(2);
		ComboDisplay.setInput(5);
		assertEquals(5, ComboDisplay.combo);
		// A jump of one floor ends the combo, which scores its square: 5 × 5 = 25.
		ComboDisplay.setInput(6);
		assertEquals("a one-floor jump ends the combo", 0, ComboDisplay.combo);
		assertEquals(25, GameController2.score);

		ComboDisplay.reset();
		GameController2.score = 0;
		GameController2.scoreBonus = 0;
		ComboDisplay.setInput(2);
		ComboDisplay.setInput(4);
		// Tick 120 is 20 ticks after the last jump at 100, so the combo still holds. At 129, 29
		// ticks have passed and it ends, scoring 4 × 4 = 16 and adding 4 to scoreBonus.
		GameController2.tickCounter = 120;
		ComboDisplay.update();
		assertEquals("the combo lasts 28 ticks after its last jump", 4, ComboDisplay.combo);
		GameController2.tickCounter = 129;
		ComboDisplay.update();
		assertEquals(0, ComboDisplay.combo);
		assertEquals(16, GameController2.score);
		assertEquals(4, GameController2.scoreBonus);
	}

	@Test
	public void comboPhrasesStartAtFour() {
		// Combos below 4 have no phrase; 500 gets the last phrase, text 127.
		assertEquals("", ComboDisplay.textForCombo(3));
		assertEquals(ResourceManager.getText(109), ComboDisplay.textForCombo(4));
		assertEquals(ResourceManager.getText(110), ComboDisplay.subtextForCombo(6));
		assertEquals(ResourceManager.getText(127), ComboDisplay.textForCombo(500));
	}

	/**
	 * Rebuilds the tower from a seed and returns each floor's x and width in pairs, floor n at
	 * 2n-2 and 2n-1.
	 */
	private static int[] buildTower(int seed, int floors) {
		Rng.setSeed(seed);
		Terrain.init();
		Terrain.reset();
		int[] places = new int[floors * 2];
		for (int n = 1; n <= floors; n++) {
			NumberedTile floor = Terrain.getSegment(n);
			assertEquals(n, floor.number);
			places[2 * n - 2] = floor.x;
			places[2 * n - 1] = floor.mWidth;
		}
		return places;
	}

	@Test
	public void aBounceOffTheWallTakesTheFrictionShareOfTheSpeed() throws Exception {
		// loadConfig() sets the friction share, which decelerate() needs: 9 less one step gives 8,
		// and 50% of that gives 4.
		PlayerMotion.loadConfig();
		PlayerMotion.velocity = 9;
		Method decelerate = PlayerMotion.class.getDeclaredMethod("decelerate", new Class[0]);
		decelerate.setAccessible(true);
		assertEquals("speed 9 less one step, then 50% of it", 4, ((Integer) decelerate.invoke(null, new Object[0])).intValue());
	}

	@Test
	public void oneSeedBuildsOneTowerWithEveryFloorBetweenTheWalls() {
		// Building twice from seed 1234 must give the same places, while seed 4321 gives others.
		int[] first = buildTower(1234, 120);
		int[] again = buildTower(1234, 120);
		assertTrue(java.util.Arrays.equals(first, again));
		assertFalse(java.util.Arrays.equals(first, buildTower(4321, 120)));
		int margin = Terrain.getEdgeMargin();
		for (int n = 1; n <= 120; n++) {
			int x = first[2 * n - 2];
			int width = first[2 * n - 1];
			assertTrue("floor " + n + " at " + x, x >= margin);
			assertTrue("floor " + n + " at " + x, x + width <= Display2.getWidth() - margin);
		}
		// Floor 50 is built with size 3 and not placed near the floor below, so it spans the full
		// width between the walls.
		assertEquals("every 50th floor spans the tower", Display2.getWidth() - 2 * margin, first[2 * 50 - 1]);
		// Floor 120 gets size 2 - min(2, 120 / 100) = 1, narrower than floor 1's size 2.
		assertTrue("floors get narrower higher up", first[2 * 120 - 1] < first[1]);
		// With 120 floors built and 16 kept, getSegment() returns null for numbers up to 104.
		assertEquals("floors too far below are gone", null, Terrain.getSegment(100));
	}

	@Test
	public void floorUnderThePlayerScrollingAndFloorScore() {
		buildTower(99, 1);
		int pitch = Terrain.getRowHeight() + Terrain.getRowGap();
		// At this y, getColumnHeight() divides 0 by the pitch and gives floor 0. Three pitches
		// higher gives 3, 5 pixels higher still rounds down to 3, and 5 pixels lower gives 2.
		int standing = Terrain.getBottom() - PlayerMotion.bottomMargin;
		assertEquals(0, Terrain.getColumnHeight(standing));
		assertEquals(3, Terrain.getColumnHeight(standing - 3 * pitch));
		assertEquals("just above floor 3", 3, Terrain.getColumnHeight(standing - 3 * pitch - 5));
		assertEquals("just below floor 3", 2, Terrain.getColumnHeight(standing - 3 * pitch + 5));

		int bottom = Terrain.getBottom();
		int moved = 0;
		// Starting from fraction 0, 20 ticks at 512 add 10240, exactly 10 pixels.
		for (int i = 0; i < 20; i++) {
			moved += Terrain.advance(false);
		}
		assertEquals(bottom + moved, Terrain.getBottom());
		int catchUp = 0;
		// With the catch-up, 20 × 2560 = 51200 gives 50 pixels.
		for (int i = 0; i < 20; i++) {
			catchUp += Terrain.advance(true);
		}
		assertTrue("the tower follows a player near the top", catchUp > moved);
		// Clearing the banner flag first makes the check below prove that this update() started
		// it.
		SparkEffect.resetFlags();
		// At tick 546 one turn has passed, so stage goes to 1. Speed becomes 512 + 384 = 896, and
		// 20 ticks give 17920, that is 17 pixels.
		GameController2.tickCounter = 546;
		Terrain.update(0, false);
		assertEquals("the hurry-up banner starts", Boolean.TRUE, Game.field(SparkEffect.class, "active"));
		int faster = 0;
		for (int i = 0; i < 20; i++) {
			faster += Terrain.advance(false);
		}
		assertTrue("each turn of the clock scrolls faster", faster > moved);

		GameController2.score = 0;
		// Floor 3 from 0 scores 30; the lower floor 2 afterwards changes neither level nor score.
		Terrain.setLevel(3);
		Terrain.setLevel(2);
		assertEquals(3, Terrain.getLevel());
		assertEquals(30, GameController2.score);
	}

	@Test
	public void recordingMergesInputsOfOneTickAndComesBackFromItsRecordStore() throws Exception {
		Recording.reset();
		// Presses at ticks 5 and 9. recordAt() ORs 4 into entry 0, so it holds 1 | 4 = 5. The
		// release at tick 12 gets 2 ORed into it, giving 3.
		Recording.record(1, 5);
		Recording.record(2, 9);
		Recording.recordAt(Recording.replayBase, 4, 0);
		Recording.play(1, 12);
		Recording.recordAt(Recording.playMode, 2, 0);
		Recording.seed = 77;
		Recording.store();
		Recording.reset();
		// The bytes are read back from record store rep1, where store() had them saved, so loading
		// covers the stored format.
		RecordStore store = RecordStore.openRecordStore("rep1", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		Recording.load(saved);

		assertEquals(77, Recording.seed);
		// clear() rewinds the positions but keeps the counts, so the loaded entries can be
		// prepared for playback.
		Recording.clear();
		Recording.prepareRecord(0);
		assertEquals(5, Recording.lastRecordTick());
		assertEquals(1 | 4, Recording.valueAt(0));
		Recording.prepareRecord(1);
		assertEquals(9, Recording.lastRecordTick());
		// Index 2 is not below the count 2, so prepareRecord() keeps tick 9.
		Recording.prepareRecord(2);
		assertEquals("past the last press its tick stays", 9, Recording.lastRecordTick());
		Recording.preparePlayback(0);
		assertEquals(12, Recording.getWriteCycles());
		assertEquals(1 | 2, Recording.playValueAt(0));
		// Index 1 is not below the release count 1, so the tick becomes -1.
		Recording.preparePlayback(1);
		assertEquals(-1, Recording.getWriteCycles());
	}

	@Test
	public void recordingGoesOnPastOneCycleOf512Inputs() {
		Recording.reset();
		// Entry 512 wraps writePos to 0 and raises writeCycles to 1; the last 88 presses leave
		// writePos at 88.
		for (int tick = 0; tick < 600; tick++) {
			Recording.record(4, tick);
		}
		assertEquals(600 - 512, Recording.writePos);
		assertEquals(1, Recording.writeCycles);
		Recording.clear();
		// With writeCycles 1, position 0 maps to index 512, which was recorded at tick 512.
		Recording.writeCycles = 1;
		Recording.prepareRecord(0);
		assertEquals(512, Recording.lastRecordTick());
	}

	@Test
	public void recordStoresReportWhatIsMissingAndWriteOnlyChanges() throws Exception {
		ResourceManager.clearRecord(2);
		// takeRecordError() returns the pending error and clears it, so the first call empties it
		// before the check, and the second call after "not found" gives 0.
		ResourceManager.takeRecordError();
		assertEquals(null, ResourceManager.getRecord(2, false));
		assertEquals("not found", 1, ResourceManager.takeRecordError());
		assertEquals(0, ResourceManager.takeRecordError());

		byte[] data = { 1, 2, 3 };
		ResourceManager.setRecord(2, data);
		ResourceManager.flushRecord(2);
		RecordStore store = RecordStore.openRecordStore("num", false);
		assertEquals(3, store.getRecord(1).length);
		store.closeRecordStore();

		// After the store is deleted, flushing the same bytes writes nothing, so the store stays
		// missing. Changing one byte makes the next flush write again.
		RecordStore.deleteRecordStore("num");
		ResourceManager.setRecord(2, new byte[] { 1, 2, 3 });
		ResourceManager.flushRecord(2);
		try {
			RecordStore.openRecordStore("num", false);
			throw new AssertionError("an unchanged record was written again");
		} catch (RecordStoreNotFoundException expected) {
		}
		ResourceManager.setRecord(2, new byte[] { 1, 2, 4 });
		ResourceManager.flushRecord(2);
		store = RecordStore.openRecordStore("num", false);
		assertEquals(4, store.getRecord(1)[2]);
		store.closeRecordStore();
		// Record 2 is cleared again so the other tests find it empty.
		ResourceManager.clearRecord(2);
	}

	@Test
	public void placeholdersAreFilledAndLongTextsAreCut() {
		ResourceManager.formatText(26, "On", "7");
		assertEquals("Sound On (7)", ResourceManager.getText(26));
		// A null argument fills its placeholder with nothing.
		ResourceManager.formatText(26, new String[] { "Off", null });
		assertEquals("Sound Off ()", ResourceManager.getText(26));

		Font font = Display2.plainFont;
		String text = "A text far too long to stand in one narrow row";
		// The cut text ends in "..." and fits in the 60 pixels; a text that fits already comes
		// back as it was.
		ResourceManager.fitText(text, 23, 60, font);
		String cut = ResourceManager.getFittedText(23);
		assertTrue(cut.endsWith("..."));
		assertTrue(font.stringWidth(cut) <= 60);
		ResourceManager.fitText("Short", 23, 60, font);
		assertEquals("Short", ResourceManager.getFittedText(23));
	}

	@Test
	public void rectanglesIntersectAndDrawingIsClipped() {
		int[] rect = new int[4];
		ResourceManager.setRect(rect, 0, 0, 10, 10);
		// The result keeps the left edge 5 and holds 10 in slot 2, the right edge both rectangles
		// reach.
		ResourceManager.intersectRect(rect, 5, 5, 10, 10);
		assertEquals(5, rect[0]);
		assertEquals(10, rect[2]);
		assertFalse(ResourceManager.isRectEmpty(rect));
		ResourceManager.intersectRect(rect, 20, 20, 5, 5);
		assertTrue(ResourceManager.isRectEmpty(rect));

		Image image = Image.createImage(8, 8);
		Graphics g = image.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 8, 8);
		g.setClip(0, 0, 4, 8);
		int[] red = new int[16];
		for (int i = 0; i < 16; i++) {
			red[i] = 0xFFFF0000;
		}
		// Anchored at its right at x 6, the 4-pixel-wide block covers x 2 to 5 and rows 2 to 5,
		// and the clip stops it before x 4.
		GraphicsUtil.drawRgbClipped(g, red, 6, 2, 4, 4, 4, false, Graphics.RIGHT | Graphics.TOP);
		int[] pixels = new int[64];
		image.getRGB(pixels, 0, 8, 0, 0, 8, 8);
		assertEquals(0xFF0000, pixels[2 * 8 + 2] & 0xFFFFFF);
		assertEquals(0xFF0000, pixels[5 * 8 + 3] & 0xFFFFFF);
		assertEquals("outside the clip", 0x0000FF, pixels[2 * 8 + 4] & 0xFFFFFF);
		assertEquals("below the drawn rows", 0x0000FF, pixels[6 * 8 + 2] & 0xFFFFFF);
	}

	@Test
	public void keysGiveTheirMasksUntilReleased() {
		int left = Game.action(Canvas.LEFT);
		Display2.onKeyEvent(left);
		Display2.onKeyEvent('0');
		// LEFT sets mask 8 and '0' sets mask 32 while held.
		assertEquals(8 | 32, Display2.keyState & (8 | 32));
		Display2.releaseKey(left);
		Display2.releaseKey('0');
		// The sleep gives the releases time to clear their masks from keyState.
		Game.sleep(200);
		assertEquals(0, Display2.keyState & (8 | 32));
		assertEquals("0", KeyState.getLabel(1 | 32));
		assertEquals(ResourceManager.getText(35), KeyState.getLabel(8));
	}

	@Test
	public void menuRowConditions() throws Exception {
		Method canEnter = GameController.class.getDeclaredMethod("canEnterState", new Class[] { int.class, int.class });
		canEnter.setAccessible(true);
		byte[] parents = (byte[]) Game.field(GameController.class, "screenStates");
		// The entry is changed only for the two checks and set back afterwards. The answer for
		// condition 2 depends on whether screen 15 was opened from the main menu (0) or from the
		// pause (9).
		byte parent = parents[15];
		parents[15] = 0;
		assertEquals("options opened from the main menu", Boolean.TRUE, canEnter.invoke(null, new Object[] { 2, 0 }));
		parents[15] = 9;
		assertEquals("options opened from the pause", Boolean.FALSE, canEnter.invoke(null, new Object[] { 2, 0 }));
		parents[15] = parent;
		int[][] scores = (int[][]) Game.field(GameController.class, "slotScores");
		// Condition 3 on row 1 holds exactly when the second slot has a nonzero first score.
		assertEquals(scores[1][0] != 0, canEnter.invoke(null, new Object[] { 3, 1 }));
		assertEquals("the demo's rows", Boolean.TRUE, canEnter.invoke(null, new Object[] { 8, 0 }));
		assertEquals("nothing to continue", Boolean.FALSE, canEnter.invoke(null, new Object[] { 6, 0 }));
	}
}
