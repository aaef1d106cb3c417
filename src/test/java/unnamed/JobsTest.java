/*
 * Plays the game through its canvas, one test per job, on the single emulator instance that
 * Game.start() launches. The tests run in name order and depend on each other. test02 ends a round
 * on the name-entry screen 34 that test03 starts from. test02 stores the floor and score reached,
 * which test03 and test04 compare against. Most tests begin and end on the main menu, screen 0, so
 * the next test finds the game where it expects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job, played through the game's canvas in the emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * Set by test02 and read by test03 and test04, so those tests only pass when run after test02
	 * in the same class run.
	 */
	private static int floorReached;

	private static int scoreReached;

	/**
	 * Game.start() returns at once if the game already runs, so this class and RulesTest share one
	 * game and its record stores.
	 */
	@BeforeClass
	public static void startGame() {
		Game.start();
	}

	/**
	 * With false the store is not created, so a store the game never wrote fails the test with an
	 * exception; it is closed even if getRecord throws.
	 */
	static byte[] storedRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * The settings record is read as consecutive 4-byte ints, so index 2 skips 8 bytes and reads
	 * the third int.
	 */
	static int storedSetting(int index) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(storedRecord("opt")));
		in.skipBytes(index * 4);
		return in.readInt();
	}

	/**
	 * Screen 33 can appear during the round and is left with the left soft key, as Game.climb()
	 * also does. The round counts as over on screen 34 or 10, within 120 seconds.
	 */
	private static void playRoundToItsEnd() {
		Game.startRound(0);
		Game.climb(5);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				if (GameController.getGameState() == 1 && GameController.currentScreen == 33) {
					Game.leftSoft();
				}
				return GameController.getGameState() == 1
						&& (GameController.currentScreen == 34 || GameController.currentScreen == 10);
			}
		}, 120000);
		// Two more painted frames ensure the screen reached has been drawn completely after the
		// switch, since a frame under way at the switch may have started earlier.
		final int painted = Display2.getFrameCount() + 2;
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return Display2.getFrameCount() >= painted;
			}
		}, 5000);
	}

	static TextBox openTextBox(Method command) throws Exception {
		// Runs the private command handler with 4 and -1, then waits, because the display only
		// shows the TextBox later.
		command.invoke(null, new Object[] { 4, -1 });
		final TextBox box = (TextBox) Game.field(GameController.class, "textBox");
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return tinbrain.Midlet.display.getCurrent() == box;
			}
		}, 5000);
		return box;
	}

	/**
	 * Calls the game's command listener directly with its OK command, as a press of that command
	 * would, without going through the emulator's command menu.
	 */
	static void confirmTextBox(TextBox box, String text) {
		box.setString(text);
		Command ok = (Command) Game.field(GameController.class, "okCommand");
		((GameController) Game.field(GameController.class, "commandListener")).commandAction(ok, box);
	}

	@Test
	public void test01StartUpAsksLanguageAndSoundThenShowsMainMenu() throws Exception {
		// Screen 31 is the first one Game.start() saw, and 32 comes after it.
		assertTrue(Game.startScreens.toString(), Game.startScreens.toString().startsWith("31 "));
		assertTrue(Game.startScreens.toString(), Game.startScreens.toString().indexOf("32 ") > 0);
		assertEquals(0, GameController.currentScreen);
		assertEquals("Play", ResourceManager.getText(40));
		// Game.start() picked the first language, index 0; setting 0 holds 50, the value test09
		// shows for sound on.
		assertEquals(0, storedSetting(2));
		assertEquals(50, storedSetting(0));
	}

	@Test
	public void test02RoundClimbsFloorsAndEndsWithResults() {
		playRoundToItsEnd();
		floorReached = Terrain.getLevel();
		scoreReached = GameController2.score;
		assertTrue(floorReached >= 5);
		// Each new floor scores 10 in Terrain.setLevel(), and combos only add to it, so 5 floors
		// give at least 50.
		assertTrue(scoreReached >= floorReached * 10);
		assertTrue(GameController2.finished);
		assertTrue(ResourceManager.getText(12).indexOf("" + floorReached) >= 0);
		assertTrue(ResourceManager.getText(13).indexOf("" + scoreReached) >= 0);
	}

	@Test
	public void test03NameEntryFillsTheHighScoreTables() throws Exception {
		assertEquals(34, GameController.currentScreen);
		Game.leftSoft();
		// With no letter entered, the left soft key leaves the screen unchanged.
		assertEquals("an empty name is refused", 34, GameController.currentScreen);
		Game.key('2');
		Game.key('2');
		// The pause lets the letter typed by repeated presses close, so the next press of the same
		// key starts a new letter: two '2's, three '6's, two '2's give "BOB".
		Game.sleep(900);
		Game.key('6');
		Game.key('6');
		Game.key('6');
		Game.sleep(900);
		Game.key('2');
		Game.key('2');
		Game.sleep(900);
		assertEquals("BOB", GameController.inputText.toString());

		Method command = GameController.class.getDeclaredMethod("handleCommand", new Class[] { int.class, int.class });
		command.setAccessible(true);
		TextBox box = openTextBox(command);
		assertEquals("BOB", box.getString());
		// A one-letter name is padded with spaces to the three places of the entry.
		confirmTextBox(box, "A");
		assertEquals("a shorter name fills the entry's places", "A  ", GameController.inputText.toString());
		confirmTextBox(openTextBox(command), "ANN");
		assertEquals("ANN", GameController.inputText.toString());
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return tinbrain.Midlet.display.getCurrent() == Display2.getCanvas();
			}
		}, 5000);
		Game.leftSoft();
		Game.waitForScreen(18);
		// Read as the test expects the high-score record. After 150 bytes comes a three-char name
		// and the floor as an int; 40 bytes further on come the name and the score.
		byte[] tables = storedRecord("his");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(tables));
		in.skipBytes(3 * 5 * 10);
		assertEquals("ANN", "" + in.readChar() + in.readChar() + in.readChar());
		assertEquals(floorReached, in.readInt());
		in.skipBytes(4 * 10);
		assertEquals("the score table of the same game mode", "ANN", "" + in.readChar() + in.readChar() + in.readChar());
		assertEquals(scoreReached, in.readInt());
		Game.choose(0);
		Game.waitForScreen(35);
		String[] rows = (String[]) Game.field(GameController.class, "labelCache");
		assertEquals("ANN", rows[0]);
		assertEquals("an empty place", ResourceManager.getText(167), rows[1]);
		Game.rightSoft();
		Game.waitForScreen(18);
	}

	@Test
	public void test04ReplayEndsOnTheSameFloorWithTheSameScore() throws Exception {
		// Row 6 of the main menu plays the recording of test02's round. Reaching the same floor
		// and score shows that seed and inputs rebuild the round exactly.
		Game.choose(6);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return GameController.getGameState() == 2;
			}
		}, 5000);
		assertTrue(GameController2.restoring);
		Game.waitForScreen(18, 120000);
		assertEquals(floorReached, Terrain.getLevel());
		assertEquals(scoreReached, GameController2.score);

		// From screen 18 row 8 saves the replay, and the same replay is then run again from the
		// saved record.
		Game.choose(8);
		Game.waitForScreen(0);
		assertTrue(storedRecord("rep1").length > 8);
		Game.choose(6);
		Game.waitForScreen(10, 120000);
		assertEquals(floorReached, Terrain.getLevel());
		assertEquals(scoreReached, GameController2.score);
		Game.rightSoft();
		Game.waitForScreen(0);
	}

	@Test
	public void test05OptionsKeysAndLanguageAreKept() throws Exception {
		Game.choose(4);
		Game.waitForScreen(15);
		// Row 2 flips the value, whatever it was before, and the new value must be stored at once
		// as setting 16.
		int autoJump = KeyState.enabled;
		Game.choose(2);
		assertEquals(1 - autoJump, KeyState.enabled);
		assertEquals(KeyState.enabled, storedSetting(16));

		Game.choose(3);
		Game.waitForScreen(20);
		Game.choose(4);
		Game.waitForScreen(21);
		// Pressing '0' on screen 21 binds that key to row 4's action, which keeps its own key (1)
		// and gains '0' (32).
		Game.key('0');
		Game.waitForScreen(20);
		assertEquals("jump keeps up and gets 0", 1 | 32, KeyState.flags[4]);
		assertEquals(1 | 32, storedSetting(15));
		Game.choose(3);
		Game.waitForScreen(21);
		// Binding '0' to row 3 removes it from row 4, so each key serves one action.
		Game.key('0');
		Game.waitForScreen(20);
		assertEquals("a key is bound to one action only", 1, KeyState.flags[4]);
		assertEquals(32, KeyState.flags[3]);
		Game.rightSoft();
		Game.waitForScreen(15);

		Game.choose(6);
		Game.waitForScreen(17);
		Game.choose(2);
		Game.waitForScreen(15);
		assertEquals(2, PlayerMotion.difficulty);
		assertEquals(2, storedSetting(6));

		Game.choose(5);
		Game.waitForScreen(29);
		// The row chosen is Terrain.counts[0], and the selected style and setting 7 must equal it.
		Game.choose(Terrain.counts[0]);
		Game.waitForScreen(15);
		assertEquals(Terrain.counts[0], Terrain.selected);
		assertEquals(Terrain.counts[0], storedSetting(7));

		Game.choose(4);
		Game.waitForScreen(31);
		Game.choose(0);
		Game.waitForScreen(0);
		assertEquals("en", ResourceManager.currentLanguage);
		assertEquals(0, storedSetting(2));
	}

	@Test
	public void test06CharacterChoiceAndControlsText() throws Exception {
		Game.choose(2);
		Game.waitForScreen(11);
		Game.choose(1);
		Game.waitForScreen(0);
		assertEquals(1, GameController2.playerIndex);
		assertEquals(1, storedSetting(5));

		Game.choose(5);
		Game.waitForScreen(1);
		// Text 20 is built with the label of the key bound to flags[0], and tempLayer holds its
		// wrapped lines.
		assertTrue(ResourceManager.getText(20).indexOf(KeyState.getLabel(KeyState.flags[0])) >= 0);
		byte[][] lines = (byte[][]) Game.field(GameController.class, "tempLayer");
		assertTrue("the texts are wrapped into lines", lines.length > 2);
		Game.rightSoft();
		Game.waitForScreen(0);
	}

	@Test
	public void test07PauseAndResumeKeepTheRound() {
		Game.startRound(0);
		Game.climb(1);
		int floor = Terrain.getLevel();
		Game.rightSoft();
		Game.waitForScreen(9);
		Game.choose(0);
		assertEquals(2, GameController.getGameState());
		assertEquals(floor, Terrain.getLevel());
		// Hiding the canvas during a round brings the pause screen 9 back.
		Game.canvas().hideNotify();
		Game.waitForScreen(9);
		Game.choose(3);
		Game.waitForScreen(0);
	}

	@Test
	public void test08CheatSequenceTogglesAFeature() {
		// The same five-key sequence on the main menu turns flag 1 on and then off again.
		assertFalse(Display2.hasFlag(1));
		Game.key('#');
		Game.key('2');
		Game.key('0');
		Game.key('0');
		Game.key('2');
		assertTrue(Display2.hasFlag(1));
		Game.key('#');
		Game.key('2');
		Game.key('0');
		Game.key('0');
		Game.key('2');
		assertFalse(Display2.hasFlag(1));
	}

	@Test
	public void test09SoundSettingStartsAndStopsTheMenuTune() {
		Object sounds = Game.field(GameController.class, "soundPlayer");
		Game.choose(4);
		Game.waitForScreen(15);
		// Sound starts on, so the first choice turns it off. Volume 0 makes SoundPlayer close its
		// player, and the second choice turns it back on at 50.
		Game.choose(0);
		// The sleep lets the game loop call SoundPlayer.update(), which creates the player for the
		// pending tune.
		Game.sleep(300);
		assertEquals(0, GameController.gameVariables[0]);
		assertEquals(null, field(sounds, "player"));
		Game.choose(0);
		Game.sleep(300);
		assertEquals(50, GameController.gameVariables[0]);
		Player player = (Player) field(sounds, "player");
		assertEquals(Player.STARTED, player.getState());
		assertEquals(8, ((Integer) field(sounds, "current")).intValue());
		Game.rightSoft();
		Game.waitForScreen(0);
	}

	/**
	 * Reads an instance field by reflection, whereas Game.field() reads static fields only.
	 */
	private static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
