package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job, played through the game's canvas in the emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	private static int floorReached;

	private static int scoreReached;

	@BeforeClass
	public static void startGame() {
		Game.start();
	}

	static byte[] storedRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	static int storedSetting(int index) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(storedRecord("opt")));
		in.skipBytes(index * 4);
		return in.readInt();
	}

	private static void playRoundToItsEnd() {
		Game.choose(0);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return GameController.getGameState() == 2 || GameController.currentScreen == 33;
			}
		}, 5000);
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
	}

	@Test
	public void test01StartUpAsksLanguageAndSoundThenShowsMainMenu() throws Exception {
		assertTrue(Game.startScreens.toString(), Game.startScreens.toString().startsWith("31 "));
		assertTrue(Game.startScreens.toString(), Game.startScreens.toString().indexOf("32 ") > 0);
		assertEquals(0, GameController.currentScreen);
		assertEquals("Play", ResourceManager.getText(40));
		assertEquals(0, storedSetting(2));
		assertEquals(50, storedSetting(0));
	}

	@Test
	public void test02RoundClimbsFloorsAndEndsWithResults() {
		playRoundToItsEnd();
		floorReached = Terrain.getLevel();
		scoreReached = GameController2.score;
		assertTrue(floorReached >= 5);
		assertTrue(scoreReached >= floorReached * 10);
		assertTrue(GameController2.finished);
		assertTrue(ResourceManager.getText(12).indexOf("" + floorReached) >= 0);
		assertTrue(ResourceManager.getText(13).indexOf("" + scoreReached) >= 0);
	}

	@Test
	public void test03NameEntryFillsTheHighScoreTables() throws Exception {
		assertEquals(34, GameController.currentScreen);
		Game.leftSoft();
		assertEquals("an empty name is refused", 34, GameController.currentScreen);
		Game.key('2');
		Game.key('2');
		Game.sleep(900);
		Game.key('6');
		Game.key('6');
		Game.key('6');
		Game.sleep(900);
		Game.key('2');
		Game.key('2');
		Game.sleep(900);
		assertEquals("BOB", GameController.inputText.toString());
		Game.leftSoft();
		Game.waitForScreen(18);
		byte[] tables = storedRecord("his");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(tables));
		in.skipBytes(3 * 5 * 10);
		assertEquals("BOB", "" + in.readChar() + in.readChar() + in.readChar());
		assertEquals(floorReached, in.readInt());
		in.skipBytes(4 * 10);
		assertEquals("the score table of the same game mode", "BOB", "" + in.readChar() + in.readChar() + in.readChar());
		assertEquals(scoreReached, in.readInt());
		Game.choose(0);
		Game.waitForScreen(35);
		String[] rows = (String[]) Game.field(GameController.class, "labelCache");
		assertEquals("BOB", rows[0]);
		assertEquals("an empty place", ResourceManager.getText(167), rows[1]);
		Game.rightSoft();
		Game.waitForScreen(18);
	}

	@Test
	public void test04ReplayEndsOnTheSameFloorWithTheSameScore() throws Exception {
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
}
