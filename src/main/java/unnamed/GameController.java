/*
 * Runs the game's front end as shared static state: a stepwise startup sequence, a table-driven
 * menu system, multi-tap entry of a three-letter name, key rebinding, high-score tables, and the
 * hand-off into and out of play run by GameController2. The canvas side calls paint and tick, and
 * both branch on gameState: 0 runs the startup steps counted by stepIndex, 1 shows a menu screen
 * and 2 is play. Each menu screen has a header in levelCells (title text, screen type, icon, left
 * and right soft-key actions) and a list of rows in levelLayers (text index, tile, command,
 * argument, enabled flag, enable condition). A chosen row or soft key passes a command number to
 * handleCommand, which mostly ends in switchScreen; switchScreen records the parent screen and
 * cursor, then redoes labels, layout and soft keys. Settings live in the 24-int gameVariables
 * array saved as record 0, high scores in record 1 and a replay in record 3.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import tinbrain.Midlet;

public final class GameController implements CommandListener {

	private static String languageName;

	/**
	 * Player, difficulty, tower style and auto-jump captured by commands 33 and 34 before a replay
	 * starts, and put back when the replay is left, so a replay does not change the player's own
	 * settings.
	 */
	public static int savedPlayerIndex;

	public static int savedDifficulty;

	public static int savedTowerStyle;

	public static int savedAutoJump;

	/**
	 * Set by command 34 and cleared by command 33; when a replay is left from the pause path, true
	 * leads to screen 0 and false to screen 18.
	 */
	public static boolean restoreSavedGame = false;

	/**
	 * Which control screen 21 is rebinding, 0 to 4; bindKey writes the pressed key into
	 * KeyState.flags at this index, and any other value goes to slot 3.
	 */
	private static int settingIndex;

	/**
	 * True once a replay record has been loaded or stored; rows whose condition is 4 are enabled
	 * only while it holds.
	 */
	private static boolean hasProfile;

	/**
	 * While set, choosing a player with command 29 goes straight to screen 0 through command 27
	 * instead of backing out to the parent screen.
	 */
	private static boolean returnToMenu;

	/**
	 * Read from GameController2.getPlayerName; when it is null, the row with text 23 is removed
	 * from screen 0, and sendMessage passes it to GraphicsUtil.launchUrl.
	 */
	private static String playerName;

	/**
	 * Default for gameVariables[0] (volume 50 or 0) when settings are created fresh.
	 */
	private static boolean defaultSoundOn;

	/**
	 * Default for gameVariables[1] when settings are created fresh.
	 */
	private static boolean defaultMusicOn;

	/**
	 * False when the SOUNDNOTPRESENT property is nonzero; then the row with text 4 is removed from
	 * screen 15 and startup step 14 skips screen 32.
	 */
	private static boolean soundPresent;

	/**
	 * MIDlet name, vendor and version, filled by loadAppProperties.
	 */
	private static String[] appInfo = new String[3];

	/**
	 * One header per screen: [0] title text index, [1] screen type, [2] title icon image, [3] and
	 * [4] left and right soft-key actions, each -1 for none.
	 */
	public static byte[][] levelCells;

	/**
	 * Rows per screen: [0] text index, [1] tile index or negative, [2] command, [3] argument, [4]
	 * enabled flag computed on entry, [5] enable condition for canEnterState.
	 */
	public static byte[][][] levelLayers;

	/**
	 * Sprite ids looked up through tileTable[index][0].
	 */
	public static byte[] tileMap;

	/**
	 * Per tile: [0] an index into tileMap, [1] the sprite frame to draw.
	 */
	public static byte[][] tileTable;

	/**
	 * Time the current splash timer started, from Display2.getElapsedTime.
	 */
	private static long lastInputTime;

	private static int timeoutMs;

	/**
	 * Splash shown by the startup timer, 0 to 3, or -1 while no timer runs; mapLevelIndex turns it
	 * into a resource slot.
	 */
	private static int timerLevel = -1;

	private static int elapsed;

	private static int animTick;

	/**
	 * 0 startup, 1 menu screen, 2 play; changed only through setGameMode.
	 */
	public static int gameState;

	/**
	 * Current startup step, 0 to 15; see updateState.
	 */
	private static int stepIndex;

	/**
	 * Screen shown in menu state; switchScreen sets it after applyScreenEffects has seen the old
	 * value.
	 */
	public static int currentScreen = 6;

	/**
	 * Selected row; on text-entry screens it also picks the buffer: row 0 edits inputText, other
	 * rows altText.
	 */
	public static int cursorIndex;

	/**
	 * On type 1 screens, the cursor's position counted among enabled rows only, since disabled
	 * rows are not drawn there.
	 */
	public static int scrollIndex;

	/**
	 * Target list offset in pixels, 0 or negative, never below -maxScroll after layout.
	 */
	public static int scrollOffset;

	/**
	 * Drawn list offset in 10-bit fixed point, eased toward scrollOffset << 10 by setLayout.
	 */
	public static int scrollPosition;

	/**
	 * Per screen, the screen to return to on command 24, written by switchScreen when remember is
	 * true; 254 means return to play. canEnterState reads screenStates[15] to tell where screen 15
	 * was opened from.
	 */
	private static byte[] screenStates;

	/**
	 * Cursor to restore when a screen is entered again; applyScreenEffects overrides it for
	 * screens that preselect the current setting.
	 */
	private static byte[] savedCursors;

	/**
	 * Per row of the current screen, label width plus icon indent, from measureSlotLabels;
	 * updateRightCell uses it to decide whether the selected label scrolls.
	 */
	private static int[] rowWidths;

	/**
	 * Set by onHide so one hide pauses only once; cleared when play resumes in setGameMode(2).
	 */
	private static boolean menuRequested;

	public static int contentTop;

	private static int contentBottom;

	private static int viewHeight;

	/**
	 * Total list height minus the visible height; scrollOffset is kept within -maxScroll..0.
	 */
	private static int maxScroll;

	private static boolean showTopArrow;

	private static boolean showBottomArrow;

	private static boolean softKeyLeft;

	private static boolean softKeyRight;

	/**
	 * Rows built by buildScreenTexts for type 2 screens, one per wrapped line, each a copy of the
	 * screen's first row with a new text index.
	 */
	private static byte[][] tempLayer;

	/**
	 * Screen to open when pendingDelay counts down to zero; pendingDelay is negative while nothing
	 * is pending.
	 */
	private static int pendingScreen;

	private static int pendingDelay;

	/**
	 * Fitted name text and score text of the five rows on the score screen, filled by
	 * fillScoreTable; a null value marks an empty row.
	 */
	private static String[] labelCache;

	private static String[] valueCache;

	/**
	 * Six score tables of five entries each, best first, read by loadHighScores and written by
	 * saveHighScores.
	 */
	private static String[][] slotNames;

	private static int[][] slotScores;

	/**
	 * Table index and score recorded by setSlotValue when a result places, so insertScore can
	 * place it after the name is entered.
	 */
	private static int selAIndex;

	private static int selAValue;

	private static int selBIndex;

	private static int selBValue;

	private static int selCIndex;

	private static int selCValue;

	/**
	 * Multi-tap mode: 0 upper-case letters, 1 lower-case letters, 2 the digit alone; textModeNext
	 * is the mode command 62 last chose for row 0.
	 */
	private static int textMode = 0;

	private static int textModeNext = textMode;

	/**
	 * Cursor in the active buffer, kept between 0 and textLength by shiftCursor.
	 */
	private static int textCursor;

	/**
	 * Index of the first space in the active buffer, so the count of letters before it.
	 */
	private static int textLength;

	/**
	 * Name being entered, three characters padded with spaces.
	 */
	public static StringBuffer inputText;

	private static StringBuffer altText;

	/**
	 * Last name confirmed or loaded, offered again when the stored name is empty.
	 */
	private static String lastText;

	public static int menuTop;

	private static int menuBottom;

	private static int footerTop;

	private static int footerBottom;

	public static int labelWidth;

	public static int menuEnd;

	public static int labelPad;

	private static int contentRight;

	private static String loadingMessage;

	/**
	 * Image drawn above the list, or -1; switchScreen clears it on every switch, so callers set it
	 * after switching.
	 */
	private static int overlayImage;

	private static int overlayYOff;

	private static boolean overlayLeft;

	/**
	 * Marquee state for labels too wide to fit: [0] the title, [1] the selected row. Elements: [0]
	 * active, [1] position and [2], [3] bounds in 10-bit fixed point, [4] start delay in ticks,
	 * [5] direction +1 or -1.
	 */
	private static final int[][] rowSizes = new int[2][6];

	public static int[] gameVariables;

	/**
	 * While true, paint draws only the loading screen and tick returns at once; volatile, so a
	 * thread calling paint or tick sees a change made on another thread.
	 */
	private static volatile boolean loadingActive;

	private static int loadingFrames;

	/**
	 * True while the looping menu sound is started; switchScreen starts it when screen 0 opens
	 * only if it is false.
	 */
	private static boolean soundStarted = false;

	/**
	 * Time screen 32 was entered; elapsedTime counts from it and ends the screen at 9999 ms.
	 */
	private static long levelStartTime;

	private static int elapsedTime;

	private static SoundPlayer soundPlayer;

	/**
	 * The single instance, needed because a TextBox takes a CommandListener object while every
	 * other member is static.
	 */
	private static GameController commandListener = new GameController();

	/**
	 * While 0, entering a text-entry screen reloads the name from gameVariables 19 to 21.
	 */
	public static int menuFlag;

	/**
	 * Font for wrapped text screens, set by buildScreenTexts.
	 */
	private static Font headerFont = Display2.plainFont;

	/**
	 * Ticks left before a pending multi-tap letter is committed; 12 after a digit key, -1 or below
	 * while none is pending.
	 */
	private static int keyTimer;

	/**
	 * Letter shown for the current multi-tap, '\0' when none.
	 */
	private static char lastChar;

	private static int charIndex;

	private static int lastKey;

	// characters cycled through by the phone keys 0-9
	private static char[][] keyChars = {{'0'},
					    {'_', '1'},
					    {'a', 'b', 'c', '2'},
					    {'d', 'e', 'f', '3'},
					    {'g', 'h', 'i', '4'},
					    {'j', 'k', 'l', '5'},
					    {'m', 'n', 'o', '6'},
					    {'p', 'q', 'r', 's', '7'},
					    {'t', 'u', 'v', '8'},
					    {'w', 'x', 'y', 'z', '9'}
	};

	/**
	 * Total of the loading bar; barValue is the progress toward it, both set while resources load.
	 */
	private static int barMax = 80;

	private static int barValue;

	private static TextBox textBox;

	private static Command okCommand;

	private static Command cancelCommand;

	/**
	 * Whether the last result placed in each of the three score tables; checked by command 38
	 * before inserting.
	 */
	public static boolean slotHasA;

	public static boolean slotHasB;

	public static boolean slotHasC;

	/**
	 * Set by applySlots after it updates gameVariables 9 and 10; saveGameVariables clears it, and
	 * tick saves before a scheduled switch while it is set.
	 */
	public static boolean dirty;

	/**
	 * Rank of the last result in each table, 0-based, or -1 if it did not place; drawn as rank + 1
	 * beside the label.
	 */
	public static int selectA;

	public static int selectB;

	public static int selectC;

	/**
	 * When false, the scroll arrows above and below the list are not drawn.
	 */
	private static boolean showOverlays = true;

	private GameController() {
	}

	/**
	 * Display2 is the Runnable; its thread drives the repeated calls to tick and paint.
	 */
	public static void startRunner() {
		new Thread(new Display2()).start();
	}

	/**
	 * Acts only while Display2.running is true, so a second call does nothing; shows message 142,
	 * flushes all records and stops sound before clearing the flag.
	 */
	public static void stopGame() {
		if (Display2.running) {
			showLoadingScreen(142);
			flushStorage();
			stopSound();
			Display2.running = false;
		}
	}

	private static void flushStorage() {
		ResourceManager.flushAll();
	}

	/**
	 * The overlay message is drawn last so it stays above whatever the current state drew; the
	 * loading screen replaces everything, overlay included.
	 */
	public static final void paint(Graphics graphics) {
		if (loadingActive) {
			drawLoadingScreen(graphics);
			return;
		}

		switch (gameState) {
			case 0:
				drawLevelBackground(graphics);

				break;
			case 1:
				drawScreen(graphics, currentScreen);

				break;
			case 2:
				GameController2.render(graphics);

				break;
			default:
				break;
		}

		GameController2.renderOverlayMessage(graphics);
	}

	/**
	 * One startup step per tick while gameState is 0. Most steps call advanceStep; step 2 starts
	 * loading and is left by onResourcesLoaded; step 5 waits for the splash that
	 * setLoadingProgress started; steps 11 to 13 each show a 2000 ms splash; step 6 opens language
	 * screen 31 when none is stored, and command 45 moves on from there; step 14 opens screen 32
	 * when sound is present; step 15 opens the main menu.
	 */
	private static final void updateState() {
		switch (stepIndex) {
			case 0:
				timerLevel = -1;
				advanceStep();

				return;
			case 1:
				loadGameData();
				Menu.init();
				advanceStep();

				return;
			case 2:
				// Loading is started only while no resource is loaded yet; leaving this step is
				// left to onResourcesLoaded.
				if (ResourceManager.getResourceCount() == 0) {
					ResourceManager.loadResources();

					return;
				}

				break;
			case 3:
				Display2.updateSpriteBounds();
				initGame();
				advanceStep();

				return;
			case 4:
				GameController2.maybeShowHint();
				advanceStep();

				return;
			case 5:
				checkTimer(isActionPressed());

				return;
			case 6:
				// A stored language of 5 means none was chosen, so the language screen opens and
				// the sequence waits in menu state until command 45 moves stepIndex on.
				if (gameVariables[2] == 5) {
					switchScreen(31, false);

					return;
				}

				advanceStep();

				return;
			case 7:
				advanceStep();

				return;
			case 8:
				// Two steps at once, so from step 8 the sequence passes over step 9, which only
				// waits.
				advanceStep();
				advanceStep();

				return;
			case 9:
				return;
			case 10:
				advanceStep();

				return;
			case 11:
				// The first tick of each of steps 11 to 13 starts splash n; later ticks wait for a
				// key or the timeout, and finishTimer then advances the step and resets timerLevel
				// to -1 for the next step.
				if (timerLevel >= 0) {
					checkTimer(isActionPressed());

					return;
				}

				startTimer(1, 2000);

				return;
			case 12:
				if (timerLevel >= 0) {
					checkTimer(isActionPressed());

					return;
				}

				startTimer(2, 2000);

				return;
			case 13:
				if (timerLevel >= 0) {
					checkTimer(isActionPressed());

					return;
				}

				startTimer(3, 2000);

				return;
			case 14:
				if (soundPresent) {
					// The label is filled before the switch so screen 32 shows its text from the
					// first frame; the countdown itself runs in tick.
					showTimeLabel();

					levelStartTime = Display2.getElapsedTime();

					switchScreen(32, false);

					return;
				}

				advanceStep();

				return;
			case 15:
				switchScreen(0, false);

				break;
			default:
				break;
		}
	}

	private static final boolean isActionPressed() {
		return Display2.consumeAnyKey();
	}

	/**
	 * Begins a splash: records the start, releases the previous splash image and touches this one.
	 * Example: timerValue 2 releases slot 2 (mapLevelIndex(1)) and touches slot 3; timerValue 0
	 * releases nothing because mapLevelIndex(-1) is -1.
	 */
	private static final void startTimer(int timerValue, int timeout) {
		lastInputTime = Display2.getElapsedTime();
		timeoutMs     = timeout;
		timerLevel    = timerValue;

		int slot;

		if ((slot = mapLevelIndex(timerLevel - 1)) >= 0) {
			ResourceManager.releaseResource(slot);
		}

		ResourceManager.touchResource(mapLevelIndex(timerLevel));
		Display2.repaintCanvas();
	}

	/**
	 * A key press ends the splash at once; otherwise it ends on the first tick whose elapsed time
	 * exceeds timeoutMs.
	 */
	private static final void checkTimer(boolean expired) {
		if (expired) {
			finishTimer();

			return;
		}

		elapsed = (int) (Display2.getElapsedTime() - lastInputTime);

		if (elapsed > timeoutMs) {
			finishTimer();
		}
	}

	/**
	 * Guarded by timerLevel so a call with no timer running neither advances the step nor releases
	 * an image.
	 */
	private static void finishTimer() {
		if (timerLevel >= 0) {
			advanceStep();

			int slot;

			if ((slot = mapLevelIndex(timerLevel)) >= 0) {
				ResourceManager.releaseResource(slot);
			}

			timerLevel = -1;
		}
	}

	/**
	 * One frame of logic. Order matters: soft keys and GameController2 timers come first and can
	 * use up the tick; in play a scheduled switch is counted down; in menus the cursor keys, text
	 * entry or key capture run depending on the screen.
	 */
	public static final void tick() {
		if (loadingActive) {
			return;
		}

		if (gameState == 0) {
			updateState();

			return;
		}

		if (soundPlayer != null) {
			soundPlayer.update();
		}

		// A handled soft key or a running GameController2 timer ends the tick, so the same frame
		// does not also move the cursor or update play.
		if (handleKeys() || GameController2.tickTimers()) {
			return;
		}

		if (gameState == 2) {
			// While no switch is pending, play updates normally. During the countdown set by
			// scheduleScreen, play is frozen except that the player keeps moving for a new record
			// while PlayerMotion.position is within the canvas height; at zero, unsaved settings
			// are written before the switch.
			if (pendingDelay < 0) {
				GameController2.update();
			} else if (--pendingDelay == 0) {
				if (dirty) {
					saveGameVariables();
				}

				switchScreen(pendingScreen, false);
			} else if (GameController2.newRecord && (PlayerMotion.position <= Display2.getCanvasHeight())) {
				GameController2.updatePlayer();
			}
		}

		if (gameState == 1) {
			// Type 3 screens take text entry and screen 21 captures a key to bind; on other
			// screens up and down move the cursor with wrapping and select runs the row's command.
			if ((getScreenType(currentScreen) != 3) && (currentScreen != 21)) {
				if (Display2.consumeUpKey()) {
					layoutScreen(currentScreen, cursorIndex - 1, -1, false);
				}

				if (Display2.consumeDownKey()) {
					layoutScreen(currentScreen, cursorIndex + 1, 1, false);
				}

				if (Display2.consumeSelectKey()) {
					confirmCell();
				}

				if (currentScreen == 32) {
					// Screen 32 counts down: once 9999 ms have passed, the startup sequence moves
					// to step 15 and returns to startup state, which then opens the main menu.
					elapsedTime = (int) (Display2.getElapsedTime() - levelStartTime);

					if (elapsedTime >= 9999) {
						stepIndex++;
						setGameMode(0);

						return;
					}

					showTimeLabel();
					refreshSelection();

					return;
				}
			} else if (currentScreen != 21) {
				handleNameEntryKeys();

				if (currentScreen == 34) {
					// On the name screen the left soft key is offered only while the name has a
					// non-space character.
					if (!isBlank(activeInput().toString())) {
						Display2.setSoftKeyLabels(levelCells[currentScreen][3],
								levelCells[currentScreen][4]);

						return;
					}

					Display2.setSoftKeyLabels(-1, levelCells[currentScreen][4]);

					return;
				}
			} else if (currentScreen == 21) {
				readKeyToBind();
			}
		}
	}

	/**
	 * Writes the key bit into slot settingIndex, keeping the fixed low bits of slots 0, 1 and 4
	 * (8, 2 and 1), then clears that key from every other slot so one key drives one control.
	 * Example: binding 64 to slot 0 gives flags[0] = 72 and removes 64 from slot 2, which holds 64
	 * by default.
	 */
	private static void bindKey(int key) {
		switch (settingIndex) {
		case 0:
			KeyState.flags[0] = 8 | key;

			break;
		case 1:
			KeyState.flags[1] = 2 | key;

			break;
		case 2:
			KeyState.flags[2] = key;

			break;
		case 4:
			KeyState.flags[4] = 1 | key;

			break;
		default:
			KeyState.flags[3] = key;

			break;
		}

		// a key can only be bound to one setting
		for (int i = 0; i < KeyState.flags.length; i++) {
			if ((i != settingIndex) && ((KeyState.flags[i] & key) == key)) {
				KeyState.flags[i] &= ~key;
			}
		}
	}

	/**
	 * Takes the first of the listed key bits that was pressed, checking 65536 before 32768. After
	 * binding, all five slots are copied back to gameVariables 11 to 15 (slot 4 to 15, slots 2 and
	 * 3 to 13 and 14) and saved, then command 24 backs out.
	 */
	private static void readKeyToBind() {
		int flag = 0;

		if (Display2.consumeKey(32)) {
			flag = 32;
		} else if (Display2.consumeKey(64)) {
			flag = 64;
		} else if (Display2.consumeKey(128)) {
			flag = 128;
		} else if (Display2.consumeKey(256)) {
			flag = 256;
		} else if (Display2.consumeKey(512)) {
			flag = 512;
		} else if (Display2.consumeKey(1024)) {
			flag = 1024;
		} else if (Display2.consumeKey(2048)) {
			flag = 2048;
		} else if (Display2.consumeKey(4096)) {
			flag = 4096;
		} else if (Display2.consumeKey(8192)) {
			flag = 8192;
		} else if (Display2.consumeKey(16384)) {
			flag = 16384;
		} else if (Display2.consumeKey(65536)) {
			flag = 65536;
		} else if (Display2.consumeKey(32768)) {
			flag = 32768;
		}

		if (flag != 0) {
			bindKey(flag);
			gameVariables[11] = KeyState.flags[0];
			gameVariables[12] = KeyState.flags[1];
			gameVariables[15] = KeyState.flags[4];
			gameVariables[13] = KeyState.flags[2];
			gameVariables[14] = KeyState.flags[3];
			saveGameVariables();
			showScreen(24);
		}
	}

	/**
	 * Multi-tap entry. Key bits 1 and 4 move between rows, 8 and 2 move the text cursor, and 32768
	 * runs command 62 to change mode. Digit keys are bits 32 << 0 to 32 << 9. The same digit
	 * pressed again cycles its characters; a different digit first commits the pending letter by
	 * moving right. Example: digit 2 twice gives 'a' then 'b', shown as 'B' in mode 0 and as '2'
	 * in mode 2.
	 */
	private static void handleNameEntryKeys() {
		if (Display2.consumeKey(1)) {
			layoutScreen(currentScreen, cursorIndex - 1, -1, false);
		}

		if (Display2.consumeKey(4)) {
			layoutScreen(currentScreen, cursorIndex + 1, 1, false);
		}

		if (Display2.consumeKey(32768)) {
			showScreen(62);
		}

		if (Display2.consumeKey(8)) {
			shiftCursor(-1);
		}

		if (Display2.consumeKey(2)) {
			shiftCursor(1);
		}

		for (int i = 0; i <= 9; i++) {
			if (Display2.consumeKey(32 << i)) {
				keyTimer = 12;

				// In mode 2 the digit never changes, so each press starts a new character instead
				// of cycling.
				if ((i == lastKey) && (textMode != 2)) {
					charIndex++;
					charIndex %= keyChars[i].length;
				} else {
					if (lastChar != '\0') {
						shiftCursor(1);
					}

					lastKey   = i;
					charIndex = 0;
				}

				lastChar = keyChars[i][charIndex];

				if (textMode == 0) {
					lastChar = Character.toUpperCase(lastChar);
				} else if (textMode == 2) {
					lastChar = keyChars[i][keyChars[i].length - 1];
				}

				setInputCharAt(lastChar);
			}
		}

		// Twelve ticks after the last digit the letter is committed; while idle keyTimer only
		// counts further below zero, so this fires once per letter.
		if (--keyTimer == 0) {
			shiftCursor(1);
			resetInput();
		}
	}

	/**
	 * Draws the title, then a box as wide as three 'W' characters plus 5 px beside it, with the
	 * value centred in the box and shifted left by scroll; the clip keeps the value inside x, y,
	 * w, h.
	 */
	private static final void drawInfoBox(Graphics graphics, Font font, String title, String value, int scroll, int x, int y, int w, int h) {
		int keyWidth = font.charWidth('W') * 3;

		drawShadowText(graphics, font, -11295068, title, x, y, 20);

		int gap = font.stringWidth(title) + 3;

		graphics.setColor(-11295068);
		graphics.drawRect(x + gap, y, keyWidth + 5, h + 0);
		Display2.resetClip();
		Display2.clipIntersects(x, y, w, h + 0);
		graphics.setColor(-11295068);
		graphics.drawString(value, x + 1 + 0 + (((font.charWidth('W') * 3) + 5
						- font.stringWidth(value)) >> 1) - scroll + gap, y + 1 + 0, 20);
		Display2.popClipOnCanvas();
	}

	/**
	 * Name screen: three result lines with rank icons, then the name box with a blinking cursor,
	 * the mode label at lower right and a count such as "2/3" at lower left. The plain font is
	 * replaced by titleFont when fewer than seven plain lines fit between menuTop and menuBottom.
	 */
	private static final void drawTextEntry(Graphics graphics, StringBuffer buffer, int screen, int maxLen) {
		Font font = Display2.plainFont;

		if (((menuBottom - menuTop) - (6 * (Display2.plainFontHeight + 2)))
				< (Display2.plainFontHeight + 2)) {
			font = Display2.titleFont;
		}

		graphics.setFont(font);

		int lineHeight = graphics.getFont().getHeight() + 2;
		int top;

		// Centres six lines in the menu area but never starts at or above menuTop.
		if ((top = (menuTop + ((menuBottom - menuTop
						- (6 * lineHeight)) >> 1))) <= menuTop) {
			top = (menuTop + 1);
		}

		int rightEdge = (contentRight - 1);
		int iconW = ResourceManager.getImageWidth(22);
		int iconH = ResourceManager.getImageHeight(22);
		int iconOff;

		// Half the height difference, whichever is taller, centres icon and text against each
		// other.
		if (font.getHeight() > iconH) {
			iconOff = (0 + ((font.getHeight() - iconH) >> 1));
		} else {
			iconOff = (0 + ((iconH - font.getHeight()) >> 1));
		}

		ResourceManager.formatText(12, ("" + Terrain.getCount()));
		ResourceManager.formatText(13, ("" + GameController2.score));
		ResourceManager.formatText(14, ("" + GameController2.scoreBonus));

		int maxLabel;
		int maxLabel1;

		// Width of the widest of the three labels, so all rank icons line up in one column.
		int maxLabel2 = Math.max(maxLabel1 = Math.max(maxLabel = Math.max(0,
										       font.stringWidth(ResourceManager.getText(12))),
							      font.stringWidth(ResourceManager.getText(13))),
					 font.stringWidth(ResourceManager.getText(14)));

		drawShadowText(graphics, font, -11295068, ResourceManager.getText(12), 4, top,
				20);

		// A rank icon is drawn only for a result that placed (selectA >= 0) and is above zero.
		if ((selectA >= 0) && (Terrain.getCount() > 0)) {
			Display2.drawImage(22, ((4 + maxLabel2) + 0 + 2), top
					+ iconOff, 20);
			drawShadowText(graphics, font, -11295068, ("" + (selectA + 1)), (4
							       + maxLabel2 + 0 + 4 + iconW), top + 0, 20);
		}

		top += lineHeight;

		drawShadowText(graphics, font, -11295068, ResourceManager
				.getText(13), 4, top, 20);

		if ((selectB >= 0) && (GameController2.score > 0)) {
			Display2.drawImage(22, ((4 + maxLabel2) + 0 + 2), top
					+ iconOff, 20);
			drawShadowText(graphics, font, -11295068, ("" + (selectB + 1)), (4
							       + maxLabel2 + 0 + 4 + iconW), top + 0, 20);
		}

		top += lineHeight;

		drawShadowText(graphics, font, -11295068, ResourceManager
				.getText(14), 4, top, 20);

		if ((selectC >= 0) && (GameController2.scoreBonus > 0)) {
			Display2.drawImage(22, ((4 + maxLabel2) + 0 + 2), top
					+ iconOff, 20);
			drawShadowText(graphics, font, -11295068, ("" + (selectC + 1)), (4
							       + maxLabel2 + 0 + 4 + iconW), top + 0, 20);
		}

		// With the plain font an extra blank line separates the results from the name box.
		if (font != Display2.titleFont) {
			top += (lineHeight + lineHeight);
		} else {
			top += lineHeight;
		}

		String text = buffer.toString().trim();
		// charAt(textCursor) needs the cursor inside the buffer; shiftCursor keeps it at most
		// textLength, which firstSpaceIndex caps at length - 1.
		char current = buffer.charAt(textCursor);
		int width = 0;

		for (int i = 0; i < textCursor; i++) {
			width += ResourceManager.measureChar(buffer.charAt(i), font);
		}

		int scroll = 0;
		int x = (4 + width + 1);
		int charW;

		// While a multi-tap letter is pending the cursor is as wide as that letter, otherwise as
		// wide as the character under it.
		if (keyTimer < 0) {
			charW = ResourceManager.measureChar(buffer.charAt(textCursor), font);
		} else {
			charW = ResourceManager.measureChar(lastChar, font);
		}

		// Shifts the text left just enough that the cursor's right edge stays at rightEdge.
		if ((x + charW) > rightEdge) {
			scroll = ((charW + x) - rightEdge);
		}

		int textX = (x - scroll);

		int rowY = top;
		// Same centring as drawInfoBox uses for the value, so the cursor lines up with the drawn
		// text.
		int offset = ((((font.charWidth('W') * 3) + 5)
			       - font.stringWidth(text)) >> 1);
		String prefix = ResourceManager.getText(182);
		int cursorX = (textX + (font.stringWidth(prefix) + 3));

		// blinking cursor
		if ((Display2.getFrameCount() & 3) != 0) {
			graphics.setColor(-16119286);

			// On a space the cursor is a thin line, on a letter a filled block of the letter's
			// width.
			if (current == ' ') {
				graphics.drawLine(cursorX + offset, rowY, (cursorX + offset),
						(rowY + lineHeight));
			} else {
				graphics.fillRect(cursorX + offset, rowY, charW, lineHeight);
			}
		}

		drawInfoBox(graphics, font, prefix, text, scroll, 4, top
				+ 0, rightEdge, lineHeight);

		drawShadowText(graphics, font, -11295068, ResourceManager
				.getText(168), (Display2.screenWidth - 4) + 0, (menuBottom
						- lineHeight) + 0, 24);
		drawShadowText(graphics, font, -11295068, (text.length()
					+ "/" + maxLen), 4, (menuBottom
							      - lineHeight) + 0, 20);
	}

	/**
	 * Three label lines centred in the menu area. During a replay (GameController2.restoring) each
	 * value comes from the replay and falls back to the live value when the replay's value is
	 * zero, and rank icons are left out.
	 */
	private static final void drawStatusLabels(Graphics graphics) {
		Font font = Display2.plainFont;

		if (((menuBottom - menuTop) - (6 * (Display2.plainFontHeight + 2)))
				< (Display2.plainFontHeight + 2)) {
			font = Display2.titleFont;
		}

		graphics.setFont(font);

		int lineHeight = graphics.getFont().getHeight() + 2;
		int top        = (menuTop + ((menuBottom - menuTop
					      - (3 * lineHeight)) >> 1));
		int iconW      = ResourceManager.getImageWidth(22);
		int iconH      = ResourceManager.getImageHeight(22);
		int iconOff;

		if (font.getHeight() > iconH) {
			iconOff = (0 + ((font.getHeight() - iconH) >> 1));
		} else {
			iconOff = (0 + ((iconH - font.getHeight()) >> 1));
		}

		if (!GameController2.restoring) {
			ResourceManager.formatText(12, ("" + Terrain.getCount()));
			ResourceManager.formatText(13, ("" + GameController2.score));
			ResourceManager.formatText(14, ("" + GameController2.scoreBonus));
		} else {
			int valueA = ((GameController2.frameCount > 0)
				?
				GameController2.frameCount
				: Terrain.getCount());

			int valueB = ((GameController2.cursorIndex > 0)
				?
				GameController2.cursorIndex
				: GameController2.score);
			int valueC = ((GameController2.savedSeed > 0)
				?
				GameController2.savedSeed
				: GameController2.scoreBonus);

			ResourceManager.formatText(12, ("" + valueA));
			ResourceManager.formatText(13, ("" + valueB));
			ResourceManager.formatText(14, ("" + valueC));
		}

		int maxLabel;
		int maxLabel1;

		int maxLabel2 = Math.max(maxLabel1 = Math.max(maxLabel = Math.max(0,
										       font.stringWidth(ResourceManager.getText(12))),
							      font.stringWidth(ResourceManager.getText(13))),
					 font.stringWidth(ResourceManager.getText(14)));

		drawShadowText(graphics, font, -11295068, ResourceManager.getText(12), 4, top,
				20);

		if ((selectA >= 0) && (Terrain.getCount() > 0)
				&& !GameController2.restoring) {
			Display2.drawImage(22, ((4 + maxLabel2) + 0 + 2), top
					+ iconOff, 20);
			Display2.getGraphics().drawString((""
					+ (selectA + 1)), 4 + maxLabel2 + 0 + 4
					+ iconW, top + 0, 20);
		}

		top += lineHeight;

		drawShadowText(graphics, font, -11295068, ResourceManager
				.getText(13), 4, top, 20);

		if ((selectB >= 0) && (GameController2.score > 0)
				&& !GameController2.restoring) {
			Display2.drawImage(22, ((4 + maxLabel2) + 0 + 2), top
					+ iconOff, 20);
			Display2.getGraphics().drawString((""
					+ (selectB + 1)), 4 + maxLabel2 + 0 + 4
					+ iconW, top + 0, 20);
		}

		top += lineHeight;

		drawShadowText(graphics, font, -11295068, ResourceManager
				.getText(14), 4, top, 20);

		if ((selectC >= 0) && (GameController2.scoreBonus > 0)
				&& !GameController2.restoring) {
			Display2.drawImage(22, ((4 + maxLabel2) + 0 + 2), top
					+ iconOff, 20);
			Display2.getGraphics().drawString((""
					+ (selectC + 1)), 4 + maxLabel2 + 0 + 4
					+ iconW, top + 0, 20);
		}
	}

	/**
	 * Length of a name, 3 characters; used for buffers, trimming and the saved score layout.
	 */
	private static final int getCenterBlock() {
		return 3;
	}

	private static final boolean isInputEmpty() {
		if (trimName(inputText.toString(), false).length() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Clears pending keys so the key that ended one step does not also end the next.
	 */
	private static final void advanceStep() {
		Display2.clearKeys();
		stepIndex++;
	}

	/**
	 * Restores default settings and pushes them into KeyState, PlayerMotion, Terrain and
	 * GameController2. The array is created only when missing. Default key flags already carry the
	 * fixed bits bindKey keeps: 520 is 512|8, 2050 is 2048|2, 129 is 128|1. With fresh, the
	 * language is marked unset (5) and volume and gameVariables[1] come from the property
	 * defaults.
	 */
	private static final void initGameState(boolean fresh) {
		if (gameVariables == null) {
			gameVariables = new int[24];
		}

		if (fresh) {
			gameVariables[2] = 5;
		}

		gameVariables[16] = 1;

		int[] vars1 = gameVariables;

		KeyState.flags[0] = 520;
		vars1[11]         = 520;

		int[] vars2 = gameVariables;

		KeyState.flags[1] = 2050;
		vars2[12]         = 2050;

		int[] vars3 = gameVariables;

		KeyState.flags[4] = 129;
		vars3[15]         = 129;

		int[] vars4 = gameVariables;

		KeyState.flags[2] = 64;
		vars4[13]         = 64;

		int[] vars5 = gameVariables;

		KeyState.flags[3] = 256;
		vars5[14]         = 256;
		gameVariables[5]  = 0;
		gameVariables[6]  = 0;
		gameVariables[7]  = 0;
		gameVariables[8]  = 0;
		gameVariables[9]  = 0;
		gameVariables[10] = 0;
		GameController2.playerIndex = 0;
		PlayerMotion.difficulty = 0;
		Terrain.selected = 0;
		Terrain.counts[0] = 0;
		Terrain.counts[1] = 0;

		if (fresh) {
			gameVariables[16] = 1;
			gameVariables[11] = 520;
			gameVariables[12] = 2050;
			gameVariables[15] = 129;
			gameVariables[13] = 64;
			gameVariables[14] = 256;
			gameVariables[5]  = 0;
			gameVariables[6]  = 0;
			gameVariables[7]  = 0;
			gameVariables[8]  = 0;
			gameVariables[9]  = 0;
			gameVariables[10] = 0;
			gameVariables[0]  = (defaultSoundOn ? 50
					     : 0);
			gameVariables[1]  = (defaultMusicOn ? 1
					     : 0);
			inputText = padText("   ", 19, 0);
		}
	}

	public static final int getFlag(int index) {
		return gameVariables[index];
	}

	public static final void setFlag(int index, int value) {
		gameVariables[index] = value;
	}

	/**
	 * Returns text padded with spaces to length, or cut to it; when start > 0 each character is
	 * also stored as an int in gameVariables from start on. Example: padText("AB", 19, 3) gives
	 * "AB " and stores 'A', 'B', ' ' into 19 to 21.
	 */
	private static final StringBuffer padText(String text, int start, int length) {
		StringBuffer buffer;

		(buffer = new StringBuffer(length)).insert(0, text);
		buffer.setLength(length);

		for (int i = text.length(); i < length; i++) {
			buffer.setCharAt(i, ' ');
		}

		if (start > 0) {
			int end = start + length;

			for (int i = start; i < end; i++) {
				gameVariables[i] = buffer.charAt(i - start);
			}
		}

		return buffer;
	}

	/**
	 * Names the record stores, loads the replay, then settings from record 0. A read error, or a
	 * record that is not 24 ints, rebuilds defaults; in the second case the record is also cleared
	 * and marked dirty. The settings are then pushed to the other classes. A language found from
	 * the properties wins and is stored; otherwise the saved index is used, with 5 (unset) read as
	 * 0 while the stored value stays 5.
	 */
	private static final void loadGameData() {
		String[] names;

		(names = new String[4])[0] = "opt";
		names[1] = "his";
		names[2] = "num";
		names[3] = "rep1";
		ResourceManager.setRecordStoreNames(names);
		loadProfileData();
		gameVariables = ResourceManager.getRecordAsInts(0);

		if (ResourceManager.takeRecordError() == 1) {
			initGameState(true);
		} else if (gameVariables.length != 24) {
			ResourceManager.clearRecord(0);
			initGameState(true);
			ResourceManager.markDirty(0);
		}

		loadHighScores();
		GameController2.playerIndex = gameVariables[5];
		PlayerMotion.difficulty     = gameVariables[6];

		// Tower style is kept per player: index 7 for player 0, index 8 for any other.
		if (GameController2.playerIndex == 0) {
			Terrain.selected = gameVariables[7];
		} else {
			Terrain.selected = gameVariables[8];
		}

		Terrain.counts[0] = gameVariables[9];
		Terrain.counts[1] = gameVariables[10];
		KeyState.enabled  = gameVariables[16];
		KeyState.flags[0] = gameVariables[11];
		KeyState.flags[1] = gameVariables[12];
		KeyState.flags[2] = gameVariables[13];
		KeyState.flags[3] = gameVariables[14];
		KeyState.flags[4] = gameVariables[15];

		int savedValue = gameVariables[2];

		if (languageName != null) {
			ResourceManager.loadLanguage(languageName);

			gameVariables[2] = ResourceManager.languageIndex;

			return;
		}

		if (savedValue == 5) {
			savedValue = 0;
		}

		ResourceManager.selectLanguage(savedValue);
	}

	/**
	 * The profile counts as present only when record 3 reads without error and holds data.
	 */
	private static final void loadProfileData() {
		Recording.reset();

		byte[] data = ResourceManager.getRecord(3, false);

		if ((ResourceManager.takeRecordError() == 0) && (data != null)) {
			Recording.load(data);
			hasProfile = true;

			return;
		}

		hasProfile = false;
	}

	/**
	 * Each entry is three chars then an int, 10 bytes, so six tables of five take 300 bytes. On a
	 * read error the tables stay fresh, with null names and zero scores; a stream failure part way
	 * keeps the entries read so far.
	 */
	private static final void loadHighScores() {
		slotNames  = new String[6][5];
		slotScores = new int[6][5];

		byte[] nameChars = new byte[3];
		byte[] data = ResourceManager.getRecord(1, false);

		if (ResourceManager.takeRecordError() != 1) {
			DataInputStream stream = ResourceManager.openByteStream(data);

			try {
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 5; j++) {
						char[] chars = new char[nameChars.length];

						for (int k = 0; k < nameChars.length; k++) {
							chars[k] = stream.readChar();
						}

						slotNames[i][j] = new String(chars);
						slotScores[i][j] = stream.readInt();
					}
				}
			} catch (Exception e) {
				return;
			} finally {
				ResourceManager.closeQuietly(stream);
			}
		}
	}

	/**
	 * Reverse of padText: builds a buffer from gameVariables[start] onward, each zero becoming a
	 * space.
	 */
	private static final StringBuffer buildBuffer(int start, int length) {
		StringBuffer buffer;

		(buffer = new StringBuffer(length)).setLength(length);

		int end = (start + length);

		for (int i = start; i < end; i++) {
			if (gameVariables[i] != 0) {
				buffer.setCharAt(i - start, (char) gameVariables[i]);
			} else {
				buffer.setCharAt(i - start, ' ');
			}
		}

		return buffer;
	}

	/**
	 * Keeps at most the first 3 characters and trims the ends; characters past the text stay '\0',
	 * which trim removes. Example: "AB" gives "AB". Null gives "", and so does an all-space text
	 * when trimOnly is true.
	 */
	private static final String trimName(String text, boolean trimOnly) {
		int lastNonSpace = 0;
		StringBuffer buffer = null;
		int size = getCenterBlock();

		if (text != null) {
			(buffer = new StringBuffer(size)).setLength(size);

			int min = Math.min(size, text.length());

			for (int i = 0; i < min; i++) {
				char c;

				if ((c = text.charAt(i)) != ' ') {
					lastNonSpace = (i + 1);
					buffer.setCharAt(i, c);
				} else {
					buffer.setCharAt(i, ' ');
				}
			}
		}

		if ((trimOnly && (lastNonSpace == 0)) || (buffer == null)) {
			return "";
		}

		return buffer.toString().trim();
	}

	/**
	 * Called when the app is hidden: stops sound and clears keys every time, but pauses only once
	 * until play resumes. resumeScreen acts only during play, and the startup state and screen 32
	 * are excluded here.
	 */
	public static final void onHide() {
		Display2.clearKeys();
		stopSound();

		if (menuRequested) {
			return;
		}

		menuRequested = true;

		if ((!((gameState == 0))
				&& !((gameState == 1) && (currentScreen == 32)))
				&& ((gameState == 2) || (getScreenType(currentScreen)
				!= 4))) {
			resumeScreen(true);
		}
	}

	/**
	 * During a replay, a soft key (fromMenu false) toggles the freeze and swaps soft-key label 9
	 * and 11; a hide restores the saved settings and leaves to screen 0 or 18. Outside a replay, a
	 * scheduled switch happens at once, otherwise pause screen 9 opens.
	 */
	private static void resumeScreen(boolean fromMenu) {
		if (gameState == 2) {
			if (GameController2.restoring) {
				if (!fromMenu) {
					if (GameController2.frozen) {
						GameController2.advanceClock(System
								.currentTimeMillis());

						GameController2.frozen = false;

						Display2.setSoftKeyLabels(14, 9);

						return;
					}

					GameController2.frozen    = true;
					GameController2.pauseStart = System
							.currentTimeMillis();

					Display2.setSoftKeyLabels(14, 11);

					return;
				}

				GameController2.pauseStart = System
						.currentTimeMillis();
				GameController2.playerIndex = savedPlayerIndex;
				PlayerMotion.difficulty = savedDifficulty;
				Terrain.selected = savedTowerStyle;
				KeyState.enabled = savedAutoJump;

				if (restoreSavedGame) {
					switchScreen(0, false);

					return;
				}

				switchScreen(18, false);

				return;
			}

			if (pendingDelay > 0) {
				pendingDelay = -1;

				switchScreen(pendingScreen, false);

				return;
			}

			GameController2.pauseStart = System
					.currentTimeMillis();

			switchScreen(9, false);
		}
	}

	/**
	 * Index of the first space, or length - 1 when there is none, so the result is a valid index
	 * for a non-empty buffer. Example: "AB " gives 2 and "ABC" also gives 2.
	 */
	private static final int firstSpaceIndex(StringBuffer buffer) {
		int count = 0;
		int length = buffer.length();

		for (int i = 0; (i < length) && (buffer.charAt(i) != ' '); i++) {
			count++;
		}

		if (count < length) {
			return count;
		}

		return (length - 1);
	}

	private static final void resetInput() {
		keyTimer  = -1;
		lastChar  = '\0';
		charIndex = -1;
		lastKey   = 0;
	}

	private static final StringBuffer activeInput() {
		if (cursorIndex == 0) {
			return inputText;
		}

		return altText;
	}

	/**
	 * Deletes at the cursor by shifting later characters left and padding with a space; a pending
	 * letter is committed first. When the cursor sits on the space after the text it steps back
	 * first, so the last letter goes. Example: "AB " with the cursor at 2 becomes "A  " with the
	 * cursor at 1.
	 */
	private static final void deleteChar() {
		StringBuffer buffer;
		int spaceBefore = ((((buffer
						= activeInput())
				.charAt(textCursor) == ' ') && (textCursor
				> 0)) ? 1 : 0);

		if (keyTimer >= 0) {
			if (textCursor == textLength) {
				shiftCursor(1);
			}

			resetInput();
		}

		int last = (buffer.length() - 1);

		if (spaceBefore != 0) {
			shiftCursor(-1);
		}

		for (int i = textCursor; i < last; i++) {
			buffer.setCharAt(i, buffer.charAt(i + 1));
		}

		buffer.setCharAt(last, ' ');
		shiftCursor(-1);

		if (spaceBefore != 0) {
			shiftCursor(1);
		}
	}

	/**
	 * Recomputes textLength first, so the cursor can reach the first space (one past the text) but
	 * never beyond it.
	 */
	private static final void shiftCursor(int delta) {
		textLength = firstSpaceIndex(activeInput());
		textCursor = Math.max(0, Math.min((textCursor + delta), textLength));
	}

	private static final void setInputCharAt(char c) {
		StringBuffer buffer;

		(buffer = activeInput()).setCharAt(textCursor, c);

		// Placing a letter on the first space lengthens the text, so textLength is recomputed.
		textLength = firstSpaceIndex(buffer);
	}

	private static final int contentHeight() {
		return (measureHeader() + labelPad);
	}

	/**
	 * Height of the title area plus overlayYOff and, when an overlay image is set, its height plus
	 * 4 px.
	 */
	private static int measureHeader() {
		int height = (labelWidth + overlayYOff);

		if (overlayImage >= 0) {
			height += ResourceManager.getImageHeight(overlayImage);

			height += 4;
		}

		return height;
	}

	private static int getScreenType(int screen) {
		return levelCells[screen][1];
	}

	/**
	 * Bytes are read as 0 to 254, with -1 kept as "no title".
	 */
	private static final int getScreenTitle(int screen) {
		byte value;

		if ((value = levelCells[screen][0]) != -1) {
			return value & 0xff;
		}

		return -1;
	}

	/**
	 * Type 2 screens hold wrapped text lines, so their command always comes from row 0; a negative
	 * cursor backs out with command 24.
	 */
	private static void confirmCell() {
		if (cursorIndex >= 0) {
			int type;
			int cell = ((((type
					= getScreenType(currentScreen)) == 2)
			) ? 0 : cursorIndex);

			byte[] cellData;

			handleCommand((cellData
					= levelLayers[currentScreen][cell])[2]
					& 0xff, cellData[3] & 0xff);

			return;
		}

		showScreen(24);
	}

	/**
	 * Flips gameVariables[index] between 0 and 50 and reapplies the volume from index 0;
	 * soundPlayer must already exist. Toggling index 0 restarts the menu loop, except on screen 15
	 * opened from pause screen 9.
	 */
	private static final void toggleFlag(int index) {
		int old = gameVariables[index];
		int other = ((index == 0) ? 1 : 0);

		gameVariables[index] = ((old == 0) ? 50 : 0);

		soundPlayer.setVolume(gameVariables[0], gameVariables[0]);

		if ((other != 0) && ((currentScreen != 15)
				|| (screenStates[15] != 9))) {
			playSound(true);
		}

		refreshSelection();
	}

	/**
	 * Slot 4 shows text 101 while volume is nonzero and text 102 while it is zero;
	 * updateAutoJumpLabel does the same for slot 5 from KeyState.enabled.
	 */
	private static final void updateSoundLabel() {
		String label;

		if (gameVariables[0] == 0) {
			label = ResourceManager.getText(102);
		} else {
			label = ResourceManager.getText(101);
		}

		ResourceManager.formatText(4, label);
	}

	private static final void updateAutoJumpLabel() {
		if (KeyState.enabled == 0) {
			ResourceManager.formatText(5, ResourceManager.getText(102));

			return;
		}

		ResourceManager.formatText(5, ResourceManager
				.getText(101));
	}

	/**
	 * Runs handleCommand with argument -1; callers pass command numbers such as 24, which backs
	 * out.
	 */
	public static final void showScreen(int screen) {
		handleCommand(screen, -1);
	}

	/**
	 * Slot 26 gets the sound state and the seconds part of 10999 ms minus elapsedTime; at 3000 ms
	 * elapsed that is getSecondsPart(7999).
	 */
	private static final void showTimeLabel() {
		String label = ResourceManager.getText(102);

		if (gameVariables[0] != 0) {
			label = ResourceManager.getText(101);
		}

		ResourceManager.formatText(26, label, String
				.valueOf(Display2.getSecondsPart((10999 - elapsedTime))));
	}

	/**
	 * Key names go into slot 20 in the order of slots 0, 1, 4, 2, 3. Text 139 is swapped for text
	 * 138 when wider than contentRight.
	 */
	private static void buildMenuLabels() {
		String[] labels;

		(labels = new String[6])[0] = KeyState
				.getLabel(KeyState.flags[0]);
		labels[1] = KeyState.getLabel(KeyState.flags[1]);
		labels[2] = KeyState.getLabel(KeyState.flags[4]);
		labels[3] = KeyState.getLabel(KeyState.flags[2]);
		labels[4] = KeyState.getLabel(KeyState.flags[3]);

		String label;
		int width;

		if ((width = ResourceManager
				.measureSubstring((label = ResourceManager
						.getText(139)), 0, label.length(),
				headerFont)) > contentRight) {
			label = ResourceManager.getText(138);
		}

		labels[5] = label;

		ResourceManager.formatText(20, labels);

		String[] labels2;

		(labels2 = new String[2])[0] = ResourceManager.getText(133);
		labels2[1] = ResourceManager.getText(132);
		ResourceManager.formatText(21, labels2);
	}

	/**
	 * Central dispatcher for command numbers from rows, soft keys and code; arg is the row's
	 * argument byte or -1. The switch covers navigation and settings; the if chain after it covers
	 * replays, language, name entry and score tables. Commands that reach the end go to
	 * GameController2.onSoftKey.
	 */
	private static final void handleCommand(int command, int arg) {
		switch (command) {
			case 1:
				if (GameController2.playerIndex == 0) {
					switchScreen(29, true);
				} else {
					switchScreen(30, true);
				}

				// The chosen screen's parent is set to 15 instead of the screen it was opened
				// from.
				screenStates[currentScreen] = 15;

				return;
			case 4:
				// A native TextBox holding at most 3 characters; commandAction copies its text
				// back into inputText.
				textBox = new TextBox(null,
						inputText.toString().trim(), 3, 0);
				okCommand     = new Command(ResourceManager
						.getText(77), 4, 0);
				cancelCommand = new Command(ResourceManager
						.getText(38), 2, 0);
				textBox.addCommand(okCommand);
				textBox.addCommand(cancelCommand);
				textBox.setCommandListener(commandListener);
				Midlet.display.setCurrent(textBox);

				return;
			case 5:
				// The tower style is saved for the current player only.
				Terrain.selected = arg;

				if (GameController2.playerIndex == 0) {
					gameVariables[7] = arg;
				} else {
					gameVariables[8] = arg;
				}

				saveGameVariables();
				showScreen(24);

				return;
			case 6:
				switchScreen(18, true);

				return;
			case 7:
				if (GameController2.restoring) {
					switchScreen(0, false);

					return;
				}

				switchScreen(18, true);

				return;
			case 11:
				buildMenuLabels();
				switchScreen(1, true);

				return;
			case 12:
				settingIndex = 0;
				ResourceManager.formatText(6, ResourceManager.getText(36));
				switchScreen(21, true);

				return;
			case 13:
				settingIndex = 1;
				ResourceManager.formatText(7, ResourceManager.getText(36));
				switchScreen(21, true);

				return;
			case 15:
				returnToMenu = false;
				switchScreen(0, false);

				return;
			case 16:
				if (KeyState.enabled == 0) {
					gameVariables[16] = 1;
					KeyState.enabled  = 1;
				} else {
					gameVariables[16] = 0;
					KeyState.enabled  = 0;
				}

				saveGameVariables();
				updateAutoJumpLabel();
				refreshSelection();

				return;
			case 17:
				settingIndex = 2;
				ResourceManager.formatText(8, ResourceManager.getText(36));
				switchScreen(21, true);

				return;
			case 18:
				settingIndex = 3;
				ResourceManager.formatText(9, ResourceManager.getText(36));
				switchScreen(21, true);

				return;
			case 19:
				settingIndex = 4;
				ResourceManager.formatText(10, ResourceManager.getText(36));
				switchScreen(21, true);

				return;
			case 20:
				confirmCell();

				return;
			case 21:
				PlayerMotion.difficulty = arg;
				gameVariables[6] = arg;
				saveGameVariables();
				showScreen(24);

				return;
			case 22:
				if (GameController2.playerIndex == 0) {
					switchScreen(17, true);
				} else {
					switchScreen(16, true);
				}

				screenStates[currentScreen] = 15;

				return;
			case 23:
				showScreen(24);

				return;
			case 24:
				// 254 marks a screen without a parent to return to
				if (screenStates[currentScreen] != (byte) 254) {
					switchScreen(screenStates[currentScreen], false);

					return;
				}

				// With no parent (254), command 25 returns to play.
				showScreen(25);

				return;
			case 25:
				Display2.setSoftKeyLabels(-1, 9);
				setGameMode(2);

				return;
			case 26:
				switchScreen(arg, true);

				return;
			case 27:
				returnToMenu = false;
				switchScreen(arg, false);

				return;
			case 28:
				try {
					// 0 starts single play and 1 multi play; any other value keeps the current
					// mode.
					if (arg == 0) {
						GameController2.gameMode = GameController2.modeSingle;
					} else if (arg == 1) {
						GameController2.gameMode = GameController2.modeMulti;
					}

					GameController2.restoring = false;

					GameController2.startGame(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				setGameMode(2);

				return;
			case 29:
				GameController2.playerIndex = arg;

				if (arg == 0) {
					Terrain.selected = gameVariables[7];
				} else {
					Terrain.selected = gameVariables[8];
				}

				gameVariables[5] = arg;
				saveGameVariables();

				if (returnToMenu) {
					handleCommand(27, 0);

					return;
				}

				showScreen(24);

				return;
			case 37:
				stopGame();

				return;
			case 46:
				// Clears stored data, restores default settings without touching gameVariables 0
				// to 2 or the name, forgets the replay and reloads the now empty score tables.
				showLoadingScreen(143);
				ResourceManager.clearAll();
				initGameState(false);
				hasProfile = false;
				loadHighScores();
				endLoading();
				showScreen(24);

				return;
			default:
				break;
		}

		// 34 replays the stored record 3; 33 below replays the current recording. Both capture the
		// player's settings first so resumeScreen and handleKeys can restore them.
		if (command == 34) {
			stopSound();

			restoreSavedGame  = true;
			savedPlayerIndex  = GameController2.playerIndex;
			savedTowerStyle   = Terrain.selected;
			savedAutoJump     = KeyState.enabled;
			savedDifficulty   = PlayerMotion.difficulty;

			loadProfileData();
			GameController2.beginReplay();
			GameController2.startGame(true);
			Display2.setSoftKeyLabels(9, 10);
			setGameMode(2);

			return;
		}

		if (command == 33) {
			stopSound();

			restoreSavedGame  = false;
			savedPlayerIndex  = GameController2.playerIndex;
			savedTowerStyle   = Terrain.selected;
			savedAutoJump     = KeyState.enabled;
			savedDifficulty   = PlayerMotion.difficulty;
			GameController2.beginReplay();
			GameController2.startGame(true);
			Display2.setSoftKeyLabels(9, 10);
			setGameMode(2);

			return;
		}

		// Stores the current recording as the replay and returns to screen 0.
		if (command == 14) {
			Recording.store();

			hasProfile = true;

			handleCommand(27, 0);
		}

		// Selects a language and saves it. After startup it backs out; during startup it advances
		// the step and returns to startup state, running one tick at once.
		if (command == 45) {
			ResourceManager.selectLanguage(arg);
			showLoadingScreen(141);
			gameVariables[2] = ResourceManager.languageIndex;
			saveGameVariables();
			loadAppInfo();
			endLoading();

			if (stepIndex >= 15) {
				showScreen(24);

				return;
			}

			stepIndex++;
			setGameMode(0);
			tick();

			return;
		}

		// Cycles the mode 0, 1, 2 for row 0 only; other rows stay in digit mode.
		if (command == 62) {
			if (cursorIndex == 0) {
				textModeNext = ((textModeNext + 1) % 3);
				ResourceManager.setText(168, ResourceManager.getText((169
								    + textModeNext)));
				textMode = textModeNext;
				resetInput();
			}

			return;
		}

		// Confirms the name: names of only spaces are refused, the name is stored in gameVariables
		// 19 to 21, and each result that placed is inserted. Example: in gameMode 1 a placed first
		// result goes to table 3.
		if (command == 38) {
			lastText = inputText.toString();

			if (isBlank(lastText)) {
				return;
			}

			padText(lastText, 19, 3);
			saveGameVariables();

			if (slotHasA) {
				insertScore((0
						+ (GameController2.gameMode * 3)));
			}

			if (slotHasB) {
				insertScore((1
						+ (GameController2.gameMode * 3)));
			}

			if (slotHasC) {
				insertScore((2
						+ (GameController2.gameMode * 3)));
			}

			switchScreen(18, false);

			return;
		}

		if (command == 39) {
			deleteChar();

			if (isBlank(activeInput().toString())) {
				Display2.setSoftKeyLabels(-1,
						levelCells[currentScreen][4]);
			}

			return;
		}

		// Tables 0 and 3 share title text 69, 1 and 4 text 70, 2 and 5 text 71; a negative
		// argument shows table 0.
		if (command == 44) {
			if (arg < 0) {
				arg = 0;
			}

			fillScoreTable(slotNames[arg], slotScores[arg]);

			switch (arg) {
				case 0:
				case 3:
					ResourceManager.formatText(15, ResourceManager
							.getText(69));
					switchScreen(35, true);

					return;
				case 1:
				case 4:
					ResourceManager.formatText(15, ResourceManager
							.getText(70));
					switchScreen(35, true);

					return;
				case 2:
				case 5:
					ResourceManager.formatText(15, ResourceManager
							.getText(71));
					switchScreen(35, true);

					break;
				default:
					break;
			}

			return;
		}

		if (command == 47) {
			toggleFlag(arg);

			return;
		}

		if (command == 30) {
			// Turning sound on keeps a volume that is already nonzero.
			if (gameVariables[0] == 0) {
				gameVariables[0] = 50;
			}

			switchScreen(0, false);
			saveGameVariables();

			return;
		}

		if (command == 31) {
			gameVariables[0] = 0;
			switchScreen(0, false);
			saveGameVariables();

			return;
		}

		if (command == 48) {
			toggleSound();

			return;
		}

		if (command == 2) {
			sendMessage();

			return;
		}

		if (command == 3) {
			return;
		}

		GameController2.onSoftKey(command);
	}

	/**
	 * Null, "" and all-space texts count as blank.
	 */
	private static final boolean isBlank(String text) {
		if (text == null) {
			return true;
		}

		boolean blank = true;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != ' ') {
				blank = false;

				break;
			}
		}

		return blank;
	}

	/**
	 * OK replaces the name with the box's text padded or cut to 3 characters; OK and cancel both
	 * return to the canvas. The references are dropped so the next command 4 builds new ones.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			inputText.delete(0, inputText.length());

			if (textBox != null) {
				inputText.append(padText(textBox.getString(), -1, getCenterBlock()));
			}

			Midlet.display.setCurrent(Display2.getCanvas());
		}

		if (command == cancelCommand) {
			Midlet.display.setCurrent(Display2.getCanvas());
		}

		textBox = null;
		okCommand = null;
		cancelCommand = null;
	}

	/**
	 * Clears the display, stops the game and calls launchUrl with playerName; if that throws, the
	 * canvas is shown again.
	 */
	private static final void sendMessage() {
		Display.getDisplay((Midlet.instance))
				.setCurrent(null);

		try {
			stopGame();
			GraphicsUtil.launchUrl((Midlet.instance),
					playerName);
		} catch (Exception e) {
			Display.getDisplay((Midlet.instance))
					.setCurrent((Display2.getCanvas()));
		}
	}

	/**
	 * Rebuilds the current screen (labels, enabled flags, layout), then restores the cursor. On
	 * types 2 and 5 it is always restored; elsewhere only if the row still exists and is enabled,
	 * otherwise switchScreen's own choice stays.
	 */
	public static final void refreshSelection() {
		if (gameState == 1) {
			int savedIndex = cursorIndex;

			switchScreen(currentScreen, false);

			int ok    = 1;
			int type;

			if (((type = getScreenType(currentScreen))
					!= 2) && (type != 5)) {
				ok = (((savedIndex
						< levelLayers[currentScreen]
								.length) && (levelLayers[currentScreen]
						[savedIndex][4] != 0)) ? 1 : 0);
			}

			if (ok != 0) {
				layoutScreen(currentScreen, savedIndex,
						0, false);
			}
		}
	}

	/**
	 * Flips gameVariables[1] between 0 and 1; nothing is saved here.
	 */
	private static final void toggleSound() {
		int value;
		int next = (((value = gameVariables[1])
			== 0) ? 1 : 0);

		gameVariables[1] = next;

		refreshSelection();
	}

	/**
	 * Maps splash 0 to 3 onto resource slots 1 to 4; anything else gives -1, which callers treat
	 * as "no slot".
	 */
	private static final int mapLevelIndex(int index) {
		switch (index) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			default:
				return -1;
		}
	}

	/**
	 * Startup screen: white fill before step 13, the menu colour after, the current splash image
	 * centred, then a loading bar during steps 2 to 5 or text 164 during splash steps 11 to 13.
	 */
	private static final void drawLevelBackground(Graphics graphics) {
		graphics
				.setColor(((stepIndex < 13) ? -1
						: -11075584));
		graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);

		if ((timerLevel >= 0) && (timerLevel <= 3)) {
			if (timerLevel == 3) {
				// The last splash also draws image 25 under it.
				Display2.drawImage(25, (Display2.screenWidth >> 1),
						(Display2.screenHeight >> 1), 3);
			}

			int slot;

			if (ResourceManager.isLoaded((slot = mapLevelIndex(timerLevel)))) {
				Display2.drawImage(slot, (Display2.screenWidth >> 1),
						(Display2.screenHeight >> 1), 3);
			}
		}

		int showLabels = ((((stepIndex != 11) && (stepIndex != 12)
			&& (stepIndex != 13)) || loadingActive) ? 0 : 1);

		if (((stepIndex >= 2) && (stepIndex <= 5))
				&& (showLabels == 0)) {
			// loading progress bar
			int barW    = ((Display2.screenWidth * 819) >> 10);
			int barH    = ((Display2.screenHeight * 16) >> 10);
			int barX    = ((Display2.screenWidth * 102) >> 10);
			int barY    = ((Display2.screenHeight * 1000) >> 10);
			int fillW   = ((Display2.screenWidth * 798) >> 10);
			int fillH   = ((Display2.screenHeight * 20) >> 10);

			if ((barW & 1) != 0) {
				barW--;
			}

			if ((barH & 1) != 0) {
				barH--;
			}

			if ((fillW & 1) != 0) {
				fillW--;
			}

			if ((fillH & 1) != 0) {
				fillH--;
			}

			if ((barW - fillW) < 2) {
				fillW = (barW - 2);
			}

			if ((barH - fillH) < 2) {
				fillH = (barH - 2);
			}

			if (barH < 4) {
				barH = 4;
				fillH = 2;
			}

			int fillX         = (barX
				+ ((barW - fillW) >> 1));
			int fillY         = (barY
				+ ((barH - fillH) >> 1));
			int pixels;
			// Pixels per unit in 10-bit fixed point, times progress. Example: fillW 186, barMax
			// 80, barValue 40 gives 2380 * 40 >> 10 = 92, about half.
			int fillPixels = ((((pixels
					= ((fillW << 10) / barMax))
					* barValue)) >> 10);

			graphics.setColor(-4144960);
			graphics.fillRect(barX, barY, barW, barH);
			graphics.setColor(-864252);
			graphics.fillRect(fillX, fillY, fillPixels, fillH);
		} else if (showLabels != 0) {
			int y = ((Display2.getCanvasHeight() - Display2.titleFont
					.getHeight()) - 5);

			graphics.setFont(Display2.titleFont);

			drawCenteredMessage(graphics,
					ResourceManager.getText(164), (Display2.getCanvasWidth()
							      >> 1), y, 17);
		}

		animTick++;
	}

	private static void drawCenteredMessage(Graphics graphics, String text,
						int x, int y, int anchor) {
		Menu.drawText(graphics, text, x, y, anchor, -91354, 0);
	}

	/**
	 * Title area is the label font height plus 3, or image 26's height on screen 0. Screens 16 and
	 * 17 add room for half of sprite 5 plus padding, which drawRows fills. The footer sits above
	 * image 13 at the bottom of the screen.
	 */
	private static final void computeLayout() {
		labelPad = (Display2.getSpriteHeight(0)
			+ 3);
		labelWidth = ((2 + Display2.labelFontHeight)
			      + 1);

		if (currentScreen == 0) {
			labelWidth = ResourceManager.getImageHeight(26);
		}

		if ((currentScreen == 16) || (currentScreen == 17)) {
			labelWidth += ((Display2.getSpriteHeight(5) >> 1)
				       + labelPad);
		}

		menuTop = (labelWidth + labelPad);
		footerBottom = ((Display2.screenHeight
				 - ResourceManager.getImageHeight(13)) - 2 - 1);
		footerTop = footerBottom;
		menuBottom = (footerTop - labelPad);
		menuEnd    = menuBottom;
		contentRight = (Display2.screenWidth - 8);
	}

	/**
	 * Sizes the per-screen arrays from levelCells, sets screen 0's parent to 26 and removes rows
	 * that do not apply. Screen 35 gets five copies of its first row, one per score entry.
	 */
	private static final void initGame() {
		computeLayout();
		screenStates = new byte[levelCells.length];
		screenStates[0] = 26;
		savedCursors = new byte[levelCells.length];
		rowWidths = new int[24];

		if (languageName != null) {
			removeEntry(15, 99);
		}

		if (!soundPresent) {
			removeEntry(15, 4);
		}

		int missingName;

		if ((missingName = (playerName == null ? 1
				   : 0)) != 0) {
			removeEntry(0, 23);
		}

		loadAppInfo();

		byte[] template = levelLayers[35][0];
		byte[][] rows = new byte[5][6];

		for (int i = 0; i < 5; i++) {
			System.arraycopy(template, 0, rows[i], 0, 6);
		}

		levelLayers[35] = rows;

		createSoundPlayer();
	}

	private static final void loadAppInfo() {
		ResourceManager.formatText(1, appInfo[0], appInfo[2]);

		boolean flip;
		String first = ((flip = Display2.swapSoftKeys)
			? ResourceManager.getText(7)
			: ResourceManager.getText(6));
		String second = (flip ? ResourceManager
				 .getText(6)
				 : ResourceManager.getText(7));

		ResourceManager.formatText(19, new String[] { first, second });

		playerName = GameController2.getPlayerName();

		GameController2.loadProfile();
	}

	/**
	 * Removes only the first row whose text index equals value; nothing changes when none matches.
	 */
	private static final void removeEntry(int index, int value) {
		byte[][] rows;

		int length = (rows = levelLayers[index]).length;
		int found = -1;

		for (int i = 0; i < length; i++) {
			if (firstByte(rows[i]) == value) {
				found = i;

				break;
			}
		}

		if (found >= 0) {
			byte[][] kept = new byte[length - 1][];
			int n = 0;

			for (int i = 0; i < length; i++) {
				if (i != found) {
					kept[n++] = rows[i];
				}
			}

			levelLayers[index] = kept;
		}
	}

	private static final void createSoundPlayer() {
		soundPlayer = new SoundPlayer();
	}

	private static void playSound(boolean on) {
		// Sound 8 with loop set, the menu loop started when screen 0 opens.
		playSoundEffect(8, true, on);

		soundStarted = true;
	}

	/**
	 * Volume is reapplied before each play; a negative sound only reapplies the volume.
	 */
	private static void playSoundEffect(int sound, boolean loop,
					    boolean repeat) {
		if (soundPlayer != null) {
			updateSoundVolume();

			if (sound >= 0) {
				soundPlayer.play(sound, loop, repeat);
			}
		}
	}

	/**
	 * Failures while stopping are ignored, so soundStarted is always cleared.
	 */
	public static final void stopSound() {
		try
		{
			if (soundPlayer != null) {
				soundPlayer.stop();
			}
		} catch (Exception e) {}

		soundStarted = false;
	}

	private static final void updateSoundVolume() {
		if (soundPlayer != null) {
			soundPlayer.setVolume(gameVariables[0], gameVariables[0]);
		}
	}

	/**
	 * Records a finished game's three results. setSlotValue marks each one that would place, but a
	 * zero value never counts even though an empty slot accepts it. Then screen 34 (name entry) is
	 * scheduled 30 ticks later if any placed, otherwise screen 10.
	 */
	public static final void applySlots(int aIndex, int aValue, byte[] aBytes,
					    int bIndex, int bValue, byte[] bBytes,
					    int cIndex, int cValue, byte[] cBytes) {
		gameVariables[9]  = Terrain.counts[0];
		gameVariables[10] = Terrain.counts[1];
		dirty            = true;

		if (setSlotValue(aIndex, aValue, aBytes)) {
			slotHasA = true;
		} else {
			slotHasA = false;
		}

		if (setSlotValue(bIndex, bValue, bBytes)) {
			slotHasB = true;
		} else {
			slotHasB = false;
		}

		if (setSlotValue(cIndex, cValue, cBytes)) {
			slotHasC = true;
		} else {
			slotHasC = false;
		}

		if (aValue == 0) {
			slotHasA = false;
		}

		if (bValue == 0) {
			slotHasB = false;
		}

		if (cValue == 0) {
			slotHasC = false;
		}

		if (!slotHasA && !slotHasB && !slotHasC) {
			scheduleScreen(10);

			return;
		}

		scheduleScreen(34);
	}

	/**
	 * Slots 6 to 10 get the key names of flag slots 0 to 4.
	 */
	private static void storeKeyNames() {
		ResourceManager.formatText(6, KeyState.getLabel(KeyState.flags[0]));
		ResourceManager.formatText(7, KeyState.getLabel(KeyState.flags[1]));
		ResourceManager.formatText(8, KeyState.getLabel(KeyState.flags[2]));
		ResourceManager.formatText(9, KeyState.getLabel(KeyState.flags[3]));
		ResourceManager.formatText(10, KeyState.getLabel(KeyState.flags[4]));
	}

	/**
	 * Tables 0 and 3 feed selectA, 1 and 4 selectB, 2 and 5 selectC; the select value becomes -1
	 * when the result does not place, and the stored table and score are kept only when it does.
	 */
	private static final boolean setSlotValue(int index, int value,
						  byte[] bytes) {
		boolean found = (findSlot(index, value) >= 0);

		switch (index) {
			case 0:
			case 3:
				selectA = findSlot(index, value);

				if (found) {
					selAIndex = index;
					selAValue = value;
				}

				break;
			case 1:
			case 4:
				selectB = findSlot(index, value);

				if (found) {
					selBIndex = index;
					selBValue = value;
				}

				break;
			case 2:
			case 5:
				selectC = findSlot(index, value);

				if (found) {
					selCIndex = index;
					selCValue = value;
				}

				break;
			default:
				break;
		}

		return found;
	}

	/**
	 * First rank whose stored score is zero or not above value, so an equal score goes above the
	 * old one. Example: with 500, 300, 0, 0, 0, value 300 gives 1 and 100 gives 2; with 500, 400,
	 * 300, 200, 150, value 100 gives -1.
	 */
	private static int findSlot(int index, int value) {
		int result = -1;
		int target = (value * 1);

		for (int i = 0; i < 5; i++) {
			int stored;

			if (((stored = (slotScores[index][i] * 1))
					== 0) || (stored <= target)) {
				result = i;

				break;
			}
		}

		return result;
	}

	/**
	 * Finds the rank again from the stored table and score, shifts entries from that rank down by
	 * one (dropping the fifth), writes the score and name there (text 166 for an empty name) and
	 * saves all tables.
	 */
	private static final int insertScore(int slotKind) {
		int index = 0;
		int value = 0;
		int pos = 0;

		switch (slotKind) {
			case 0:
			case 3:
				index = selAIndex;
				value = selAValue;
				pos = findSlot(index, value);

				break;
			case 1:
			case 4:
				index = selBIndex;
				value = selBValue;
				pos = findSlot(index, value);

				break;
			case 2:
			case 5:
				index = selCIndex;
				value = selCValue;
				pos = findSlot(index, value);

				break;
			default:
				break;
		}

		int[] scores = slotScores[index];
		String[] names = slotNames[index];

		if (pos >= 0) {
			// shift lower entries down to make room
			for (int i = 3; i >= pos; i--) {
				scores[i + 1] = scores[i];
				names[i + 1] = names[i];
			}

			scores[pos] = value;

			if (!isInputEmpty()) {
				names[pos] = inputText.toString();
			} else {
				names[pos] = ResourceManager
						.getText(166);
			}

			saveHighScores();
		}

		return pos;
	}

	/**
	 * Rows with a score of zero or less show text 167 and no value; others show the name fitted
	 * into the space left after the score and 8 px.
	 */
	private static final boolean fillScoreTable(String[] names,
						    int[] scores) {
		if ((names == null) || (scores == null)) {
			return false;
		}

		if (labelCache == null) {
			labelCache       = new String[5];
			valueCache      = new String[5];
		}

		int length = scores.length;

		for (int i = 0; i < 5; i++) {
			String valueText;

			if ((i >= length) || (scores[i] <= 0)) {
				labelCache[i]      = ResourceManager.getText(167);
				valueCache[i] = null;
			} else {
				int width
						= ResourceManager.measureText((valueText = String
						.valueOf(scores[i])), Display2.plainFont);

				ResourceManager.fitText(trimName(names[i], true), i,
						(contentRight - width) - 8,
						Display2.plainFont);
				labelCache[i]      = ResourceManager.getFittedText(i);
				valueCache[i] = valueText;
			}
		}

		return true;
	}

	/**
	 * Loading screen: the background fill with the message near the bottom; it replaces the rest
	 * of the frame while loadingActive is set.
	 */
	private static final void drawLoadingScreen(Graphics graphics) {
		graphics.setColor(-11075584);
		graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
		loadingFrames++;

		if (loadingMessage != null) {
			drawShadowText(graphics,
					Display2.titleFont, -1, loadingMessage, 5, (Display2.screenHeight
					- Display2.plainFontHeight - 5), 20);
		}
	}

	/**
	 * Type 2 screens draw their wrapped lines from tempLayer instead of their stored rows.
	 */
	private static final byte[][] getScreenLayer(int screen) {
		if (getScreenType(screen) != 2) {
			return levelLayers[screen];
		}

		return tempLayer;
	}

	private static final int countVisible(int screen, byte[][] rows) {
		int count = 0;

		for (int i = 0; i < rows.length; i++) {
			if (isRowVisible(screen, rows, i)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Only type 1 screens hide disabled rows; elsewhere disabled rows are drawn dimmed.
	 */
	private static final boolean isRowVisible(int screen, byte[][] rows,
						  int row) {
		int enabled = ((rows[row][4] != 0) ? 1
			       : 0);

		if ((getScreenType(screen) == 1)
				&& (enabled == 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Menu screen: background, GameController2's menu part, overlay image, title icon and title
	 * (scrolling when too wide), then the rows clipped to the list area and drawn by type, then
	 * scroll arrows.
	 */
	private static final void drawScreen(Graphics graphics, int screen) {
		graphics.setColor(-11075584);
		graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);

		int type = getScreenType(screen);
		byte[] header = levelCells[screen];
		byte[][] rows;

		if ((rows = getScreenLayer(screen)) == null) {
			return;
		}

		int rowCount = rows.length;

		GameController2.renderMenu(screen, cursorIndex, 4,
				(menuEnd - 4));

		if (overlayImage >= 0) {
			int y = ((measureHeader()
					- ResourceManager.getImageHeight(overlayImage)) - 4);
			int x;

			if (overlayLeft) {
				x = 4;
			} else {
				x = ((Display2.screenWidth
						- ResourceManager.getImageWidth(overlayImage)) - 4);
			}

			graphics.drawImage(ResourceManager.getImage(overlayImage), x, y,
					20);
		}

		graphics.setColor(-12091801);
		graphics.setColor(-13936562);

		int title = getScreenTitle(screen);
		int titleX = 2;
		byte iconByte;

		if ((iconByte = header[2]) > 0) {
			titleX = (2 + (ResourceManager
				       .getImageWidth(iconByte) + 1));
			drawTile(iconByte, 2, 2);
		}

		if (title != -1) {
			if (rowSizes[0][0] != 0) {
				titleX = (Display2.screenWidth
					- animatedValue(rowSizes[0]));
			}

			drawShadowText(graphics, Display2.labelFont, -3355444,
					ResourceManager.getText(title), titleX, 2, 20);
		}

		if (rowCount > 0) {
			setLayout(currentScreen, true, false);

			// Rounds the fixed-point offset to the nearest pixel: -2816 (-2.75 px) gives (-2816 +
			// 512) >> 10 = -3.
			int yOffset = ((scrollPosition + 512) >> 10) + contentTop;

			Display2.pushClip(graphics);
			Display2.intersectClip(graphics, 4, contentTop,
					contentRight, viewHeight);

			switch (type) {
				case 3: {
					drawTextEntry(graphics, inputText, 34, 3);

					break;
				}
				case 6: {
					drawStatusLabels(graphics);

					break;
				}
				default: {
					if (type == 5) {
						drawScoreRows(graphics, yOffset);
					} else if (screen == 6) {
						drawFooterRows(graphics, rows,
								rowCount, yOffset);
					} else if ((screen != 29) && (screen != 30)) {
						// A tile in row 0 marks a list of icon rows drawn from a shared left edge;
						// without one, rows are centred text.
						if (rows[0][1] >= 0) {
							drawSelectableRows(graphics,
									screen, rows, rowCount, yOffset);
						} else {
							drawRows(graphics, screen,
									rows, rowCount, yOffset);
						}
					}
					else
					{
						drawIconRows(graphics, screen, rows, rowCount,
								yOffset);
					}
				}
			}

			Display2.popClip(graphics);

			if (showOverlays && showTopArrow) {
				Display2.drawSpriteOnCanvas(0, (Display2.screenWidth >> 1),
						measureHeader() + 2, 0);
			}

			if (showOverlays && showBottomArrow) {
				Display2.drawSpriteOnCanvas(0, (Display2.screenWidth >> 1),
						menuEnd + 2, 1);
			}
		}
	}

	/**
	 * Rows start at a shared x so the widest label plus tile is centred, never closer to the left
	 * than tile width + 8. The selected row gets the highlight colour and, if its label is too
	 * wide, scrolls with the marquee instead of using the fitted text; disabled rows are dimmed.
	 */
	private static final void drawSelectableRows(Graphics graphics, int screen,
						     byte[][] rows, int count, int y) {
		int rowY = y;
		int rh;
		int textY = ((rh
			      = rowHeight(rows[0]))
			     - Display2.plainFontHeight) >> 1;
		int type = getScreenType(screen);
		byte iconByte;

		int tileId;
		int tileW = Display2.getSpriteWidth((tileId
						  = getTileId((iconByte = rows[0][1]))));
		int tileH = Display2.getSpriteHeight(tileId);

		int iconOff = 0;

		if (tileH < rh) {
			iconOff = ((rh - tileH) >> 1);
		}

		int x = ((rowWidth(type, rows) - tileW) - 4);
		int rowX = ((Display2.screenWidth - x) >> 1);
		int minX = (tileW + 8);

		if (rowX < minX) {
			rowX = minX;
		}

		int[] marquee = rowSizes[1];

		boolean drawn = true;

		for (int i = 0; i < count; i++) {
			if ((type == 1) && !isRowVisible(screen, rows, i)) {
				continue;
			}

			// Rows at or above the top edge are skipped but still advance rowY; drawing stops
			// below the clip.
			if (rowY > 0) {
				byte[] row;
				int nameIdx = firstByte((row = rows[i]));
				int enabled = ((rows[i][4] != 0) ? 1
					       : 0);

				if (drawn = isRowVisible(screen, rows, i)) {
					byte rowIcon;

					if ((rowIcon = row[1]) >= 0) {
						drawTile(rowIcon, rowX - 4,
								rowY + iconOff);
					}

					int colorA
							= ((i == cursorIndex)
							? -1 : -11295068);
					int color = ((enabled != 0) ? colorA
						     : -13883095);
					int drawX = rowX;

					if ((i == cursorIndex) && (marquee[0]
							!= 0)) {
						int hx
								= Display2.screenWidth
								- animatedValue(marquee);

						drawShadowText(graphics,
								Display2.plainFont, color,
								ResourceManager.getText(nameIdx), hx,
								rowY + textY, 20);
					} else {
						drawShadowText(graphics,
								Display2.plainFont, color,
								ResourceManager.getFittedText(i), drawX,
								(rowY + textY), 20);
					}
				}
			}

			if (rowY > (graphics.getClipY()
					+ graphics.getClipHeight())) {
				return;
			}

			if (drawn) {
				rowY += rh;
			}
		}
	}

	/**
	 * Centred text rows; type 2 screens use headerFont and string-table entries with no highlight.
	 * Drawing stops past contentBottom. On screens 16 and 17, frame playerIndex * 3 + cursorIndex
	 * of sprite 5 is drawn above the list, so player 1 with cursor 2 shows frame 5.
	 */
	private static final void drawRows(Graphics graphics, int screen,
					   byte[][] rows, int length, int y) {
		int centerX = (Display2.screenWidth >> 1);

		int rowY = y;
		int type;
		Font font;
		int height = ((font = ((((type
						= getScreenType(screen)) != 2)
				)
				? Display2.plainFont : headerFont))
				.getHeight());
		int[] marquee = rowSizes[1];

		for (int i = 0; i < length; i++) {
			if ((type == 1) && !isRowVisible(screen, rows, i)) {
				continue;
			}

			byte[] row = rows[i];
			int enabled = ((rows[i][4] != 0) ? 1
				       : 0);
			boolean visible;

			if (visible = isRowVisible(screen, rows, i)) {
				int nameIdx;

				if (((rowY > 0)
						&& ((nameIdx = firstByte(row))
						!= -1))) {
					int selColor
							= (((i == cursorIndex)
							&& (type != 2) && (type
							!= 5)
							) ? -1 : -11295068);
					int color = ((enabled != 0) ? selColor
						     : -13883095);

					if (type != 2) {
						if ((i == cursorIndex) && (marquee[0]
								!= 0)) {
							int x
									= (Display2.screenWidth
									- animatedValue(marquee));

							drawShadowText(graphics,
									font, GameController2.rowColor(color, nameIdx),
									ResourceManager.getText(nameIdx), x, rowY,
									20);
						} else {
							int x
									= (centerX - (ResourceManager
									.measureText(ResourceManager.getFittedText(i),
											font) >> 1));

							drawShadowText(graphics,
									font, GameController2.rowColor(color, nameIdx),
									ResourceManager.getFittedText(i), x, rowY, 20);
						}
					} else {
						GameController2.drawText(graphics,
								headerFont, color,
								ResourceManager.getStringTableEntry(nameIdx), centerX, rowY, 17);
					}
				}

				rowY += height;

				rowY += 2;
			}

			if (rowY > contentBottom) {
				break;
			}
		}

		if ((currentScreen == 16) || (currentScreen == 17)) {
			int index = ((GameController2.playerIndex
				      * 3) + cursorIndex);

			Display2.resetClip();

			int clipY;

			if (y < graphics.getClipY()) {
				clipY = graphics.getClipY();
			} else {
				clipY = y;
			}

			graphics.setClip(0, 0, Display2.getCanvasWidth(),
					Display2.getCanvasHeight());
			Display2.drawSpriteOnCanvas(5, ((Display2.getCanvasWidth()
					- Display2.getSpriteWidth(5)) >> 1), (clipY
							- labelPad) - Display2.getSpriteHeight(5), index);
			Display2.popClipOnCanvas();
		}
	}

	/**
	 * Widest label among the rows, leaving out disabled rows on type 1 screens.
	 */
	private static final int rowWidth(int type, byte[][] rows) {
		int width = 0;

		int length = rows.length;

		for (int i = 0; i < length; i++) {
			int nameIdx;
			int textW;

			if (((type != 1) || (rows[i][4] != 0))
					&& ((nameIdx = firstByte(rows[i])) != -1)
					&& ((textW = ResourceManager.getTextWidth(nameIdx,
							Display2.plainFont)) > width)) {
				width = textW;
			}
		}

		return width;
	}

	/**
	 * Puts the cursor's row at the top, then clamps into -maxScroll..0. Example: row height 20,
	 * cursor 3, maxScroll 40 gives -60, clamped to -40.
	 */
	private static final void clampScroll(int amount) {
		if (getScreenType(currentScreen) == 1) {
			scrollOffset = (-scrollIndex * amount);
		} else {
			scrollOffset = (-cursorIndex * amount);
		}

		if (scrollOffset < -maxScroll) {
			scrollOffset = -maxScroll;
		}

		if (scrollOffset > 0) {
			scrollOffset = 0;
		}
	}

	/**
	 * When all rows fit, they are centred. Otherwise the view is cut to whole rows and centred,
	 * and the offset moves one row when the cursor nears or leaves the visible rows. Example:
	 * viewHeight 110 with rows of 20 gives 5 rows, a 100 px view and contentTop 5 px lower.
	 */
	private static final void setLayout(int screen, boolean animate,
					    boolean clamp) {
		showTopArrow = false;
		showBottomArrow = false;

		int type = getScreenType(screen);
		byte[][] rows;

		if ((rows = getScreenLayer(screen)) == null) {
			return;
		}

		int count = rows.length;

		if (screen == -1) {
			count = (5 * tempLayer.length);
		}

		int available    = menuBottom - contentHeight() - 4;
		int total     = computeRowsHeight(screen);
		int rh        = rowHeight(rows[0]);

		// Screens 29 and 30 list Terrain.counts + 1 entries, not their stored rows.
		if (screen == 29) {
			int n;

			total = ((n = (Terrain.counts[0] + 1)) * rh);
		} else if (screen == 30) {
			int n;

			total = ((n = (Terrain.counts[1] + 1)) * rh);
		}

		contentTop  = (contentHeight() + 2);
		viewHeight  = ((menuBottom - 2) - contentTop);

		if (available >= total) {
			scrollOffset   = ((available - total) >> 1);
			scrollPosition = (scrollOffset << 10);
			maxScroll      = (total - viewHeight);
		} else {
			int rh2 = rowHeight(rows[0]);
			int oldView = viewHeight;
			int n;

			viewHeight = (((n = (viewHeight / rh2)) * rh2));
			contentTop += ((oldView
				- viewHeight) / 2);
			maxScroll = (total - viewHeight);

			if ((type != 2) && (type != 5)) {
				if (clamp) {
					clampScroll(rh2);
				}

				int target;

				if (type == 1) {
					target = scrollIndex;
				} else {
					target = cursorIndex;
				}

				int scrollAmt;
				int first;
				int lastTarget
						= ((first = (scrollAmt = (-scrollOffset))
						/ rh2) + n);

				// With more than two visible rows the list scrolls one row early. Example: first 2
				// and n 5 give lastTarget 7, so a cursor at 2 scrolls up and one at 6 scrolls
				// down.
				if (n > 2) {
					if (target <= first) {
						scrollAmt -= rh2;
					}

					if (target >= (lastTarget - 1)) {
						scrollAmt += rh2;
					}
				} else {
					if (target < first) {
						scrollAmt -= rh2;
					}

					if (target > (lastTarget - 1)) {
						scrollAmt += rh2;
					}
				}

				if (scrollAmt > maxScroll) {
					scrollAmt = maxScroll;
				}

				if (scrollAmt < 0) {
					scrollAmt = 0;
				}

				scrollOffset = -scrollAmt;
			} else {
				// On types 2 and 5 the cursor is the first visible line, kept at most count - n so
				// the last page stays full.
				if (cursorIndex > (count - n)) {
					cursorIndex = (count - n);
				}

				clampScroll(rh2);
			}

			// ease the drawn position towards the target
			if (animate) {
				int delta;

				// Moves a quarter of the remaining distance per frame, and the whole of it once
				// within 3 units.
				if (((delta = ((scrollOffset << 10)
						- scrollPosition)) >= -3)
						&& (delta <= 3)) {
					scrollPosition += delta;
				} else {
					scrollPosition += (delta / 4);
				}
			} else {
				scrollPosition = (scrollOffset << 10);
			}

			showTopArrow = (scrollOffset < 0);

			// The top arrow is hidden when every row above the cursor is disabled, since none of
			// them can be selected.
			if (cursorIndex > 0) {
				int allFalse = 1;

				for (int i = 0; i < cursorIndex; i++) {
					allFalse = ((allFalse != 0)
						&& (rows[i][4] == 0)) ? 1
							: 0;
				}

				if (allFalse != 0) {
					showTopArrow = false;
				}
			}

			showBottomArrow = (scrollOffset > -maxScroll);
		}

		contentBottom = (contentTop + viewHeight);
	}

	/**
	 * Screens 29 and 30 draw frames 0 to counts of sprite 8 or 9, one per row; other screens draw
	 * each row's tile. Image 30 marks the cursor's row on the left.
	 */
	private static final void drawIconRows(Graphics graphics, int screen,
					       byte[][] rows, int length, int y) {
		int count = length;
		int tileId;

		if (screen == 29) {
			tileId = 8;
			count = Terrain.counts[0] + 1;
		} else if (screen == 30) {
			tileId = 9;
			count = Terrain.counts[1] + 1;
		} else {
			byte iconByte;

			tileId = getTileId(iconByte = rows[0][1]);
		}

		int rowY = y;
		int rh = rowHeight(rows[0]);
		int markerW = ResourceManager.getImageWidth(30);
		int tileW = Display2.getSpriteWidth(tileId);
		int markerH = ResourceManager.getImageHeight(30);
		int tileH = Display2.getSpriteHeight(tileId);
		int iconOff = 0;

		if (tileH < rh) {
			iconOff = ((rh - tileH) >> 1);
		}

		int rowX = ((Display2.screenWidth - (tileW + 8 + markerW)) >> 1);
		int minX = (tileW + 8);

		if (rowX < minX) {
			rowX = minX;
		}

		for (int i = 0; i < count; i++) {
			if (rowY > 0) {
				if ((screen != 29) && (screen != 30)) {
					byte[] row;
					byte rowIcon;

					if ((rowIcon = (row = rows[i])[1]) >= 0) {
						drawTile(rowIcon, rowX + markerW + 8, rowY + iconOff);
					}
				} else {
					Display2.drawSpriteOnCanvas(tileId, rowX + markerW + 8, rowY + iconOff, i);
				}

				if (i == cursorIndex) {
					Display2.drawImage(30, rowX + 0, rowY + iconOff
							+ ((tileH - markerH) >> 1) + 0, 0);
				}
			}

			if (rowY > (graphics.getClipY()
					+ graphics.getClipHeight())) {
				return;
			}

			rowY += rh;
		}
	}

	/**
	 * Draws screen 6's lines centred. The last three of length + 1 passes draw images 19 and 20,
	 * one row apart, and do not advance rowY, so all three draw at one place over the blank lines
	 * buildScreenTexts adds to this screen.
	 */
	private static final void drawFooterRows(Graphics graphics, byte[][] rows,
						 int length, int y) {
		int color  = -11295068;
		int startX = (Display2.screenWidth >> 1);
		int limit  = length;

		limit++;

		int rowY   = y;
		int rh     = rowHeight(rows[0]);

		for (int i = 0; i < limit; i++) {
			if (rowY > 0) {
				if (i > (limit - 4)) {
					graphics.drawImage(ResourceManager.getImage(19),
							startX, rowY - rh, 17);
					graphics.drawImage(ResourceManager.getImage(20),
							startX, rowY, 17);
					rowY -= rh;
				} else {
					byte[] row;
					int nameIdx;

					if ((nameIdx = firstByte((row
							= rows[i]))) != -1) {
						GameController2.drawText(graphics,
								headerFont, color,
								ResourceManager.getStringTableEntry(nameIdx), startX, rowY,
								17);
					}
				}
			}

			if (rowY > (graphics.getClipY()
					+ graphics.getClipHeight())) {
				return;
			}

			rowY += rh;
		}
	}

	// scrolls a too-wide label back and forth, state in 10-bit fixed point
	private static final int animatedValue(int[] state) {
		int value;

		int result = ((value = state[1]) >> 10);

		// state[4] holds the first move back for 20 ticks after setRowBounds. Then each tick moves
		// 0x600 (1.5 px) in direction state[5], turning at either bound; the value returned is
		// from before the move.
		if (--state[4] < 0) {
			int max = state[2];
			int min = state[3];
			int next = (value + (0x600
				* state[5]));

			state[1] = next;

			if ((next >= max) || (next < min)) {
				state[5] *= -1;
			}
		}

		return result;
	}

	private static final void drawScoreRows(Graphics graphics, int y) {
		int rowY = y;
		Font font = Display2.plainFont;
		String none = ResourceManager.getText(167);

		for (int i = 0; i < 5; i++) {
			String value;

			// An empty row is recognised by reference equality with the text 167 object, the same
			// getText call fillScoreTable stored.
			if ((value = labelCache[i]) == none) {
				drawShadowText(graphics, font, -11295068, value,
						(Display2.screenWidth >> 1), rowY, 17);
			} else {
				drawShadowText(graphics, font, -11295068, value, 8,
						rowY, 20);
				drawShadowText(graphics, font, -11295068,
						valueCache[i],
						(Display2.screenWidth - 4)
						+ 0, rowY, 24);
			}

			rowY += Display2.plainFontHeight;

			rowY += 2;
		}
	}

	/**
	 * Shadow 1 px down and right, then the text; the font and colour stay set to the text's.
	 */
	public static final void drawShadowText(Graphics graphics, Font font,
						int color, String text, int x, int y, int anchor) {
		graphics.setFont(font);
		graphics.setColor(-16119286);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private static final void setFirstByte(byte[] bytes, int value) {
		bytes[0] = ((byte) value);
	}

	/**
	 * Reads the byte as 0 to 254, keeping -1 as "none"; a byte of -56 gives 200.
	 */
	private static final int firstByte(byte[] bytes) {
		byte value;

		if ((value = bytes[0]) != -1) {
			return (value & 0xff);
		}

		return -1;
	}

	/**
	 * 0 name, 1 vendor, 2 version; other indexes give null.
	 */
	public static String getMenuLabel(int index) {
		if (index < 3) {
			return appInfo[index];
		}

		return null;
	}

	public static final int getScreenId() {
		return currentScreen;
	}

	private static final int getTileId(int index) {
		return tileMap[tileTable[index][0]];
	}

	private static final void drawTile(int index, int x, int y) {
		Display2.drawSpriteOnCanvas(tileMap[tileTable[index][0]], x, y,
				tileTable[index][1]);
	}

	/**
	 * Tile height, at least the font height when the row has text, plus 2; without a tile, font
	 * height plus 2. Callers measure only row 0, so all rows of a screen share one height.
	 */
	private static int rowHeight(byte[] row) {
		int index = firstByte(row);
		byte iconByte;
		int h;

		if ((iconByte = row[1]) >= 0) {
			h = Display2.getSpriteHeight(getTileId(iconByte));

			if (index != -1) {
				h = Math.max(Display2.plainFontHeight, h);
			}
		} else {
			h = Display2.plainFontHeight;
		}

		return (h + 2);
	}

	/**
	 * Type 1 screens count only enabled rows; a screen with no rows counts as one font line.
	 */
	private static final int computeRowsHeight(int screen) {
		byte[][] rows;

		if (((rows = getScreenLayer(screen)) != null) && (rows.length > 0))
		{
			if (getScreenType(screen) != 1) {
				if (screen == -1) {
					return (rowHeight(rows[0])
						* (5 + tempLayer.length));
				}

				return (rowHeight(rows[0]) * rows.length);
			}

			int length = rows.length;
			int rh     = rowHeight(rows[0]);
			int total  = 0;

			for (int i = 0; i < length; i++) {
				if (rows[i][4] != 0) {
					total += rh;
				}
			}

			return total;
		}

		return Display2.plainFontHeight;
	}

	/**
	 * Fits each label into the width left after row 0's tile (or 4 px) and stores the full width
	 * plus that indent in rowWidths, which decides whether the selected label scrolls.
	 */
	private static final void measureSlotLabels(int screen) {
		byte[][] rows;

		int length = (rows = levelLayers[screen]).length;

		for (int i = 0; i < length; i++) {
			byte[] row = rows[i];
			int textW = 4;
			byte iconByte;

			if ((iconByte = rows[0][1]) >= 0) {
				textW = (Display2.getSpriteWidth(getTileId(iconByte)) + 4);
			}

			String label;

			ResourceManager.fitText((label = ResourceManager
					.getText(firstByte(row))), i, (contentRight
					- textW), Display2.plainFont);

			int totalW = textW + ResourceManager.measureText(label, Display2.plainFont);

			rowWidths[i] = totalW;
		}
	}

	/**
	 * In menus, bit 131072 takes header action 3 and 262144 action 4; 524288 also takes action 4
	 * unless a type 2 screen has no right action. The action indexes Display2.spriteTable, whose
	 * entry [3] is the command. In play, 262144 or 524288 pauses or freezes, and 131072 during a
	 * replay ends it. Returns true whenever a soft key was read in menu or play.
	 */
	private static boolean handleKeys() {
		int keys;

		if ((keys = Display2.takeSoftKeyBits()) != 0) {
			switch (gameState) {
				case 1: {
					int index = -1;

					if ((keys == 131072) && softKeyLeft) {
						index = 3;
					}

					if ((keys == 262144) && softKeyRight) {
						index = 4;
					}

					if ((keys == 524288) && softKeyRight) {
						index = 4;

						if ((getScreenType(currentScreen)
								== 2) && (levelCells[currentScreen]
								[4] < 0)) {
							index = 3;
						}
					}

					byte action;
					byte command;

					if (((index >= 0) && ((action
							= levelCells[currentScreen][index])
							>= 0))) {
						showScreen((command
								= Display2.spriteTable[action][3]));
					}

					break;
				}
				case 2:
					if ((keys == 262144)
							|| (keys == 524288)) {
						resumeScreen(false);
					}

					if ((keys == 131072)
							&& GameController2.restoring) {
						GameController2.playerIndex = savedPlayerIndex;
						PlayerMotion.difficulty = savedDifficulty;
						Terrain.selected = savedTowerStyle;
						KeyState.enabled = savedAutoJump;

						switchScreen(currentScreen, false);
					}

					break;
				default:
					return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Mode 2 resumes play: clock advanced, one pause allowed again, sound resumed or sound 9
	 * started. Mode 1 stops play, keeping sound when suspended. Mode 0 clears the soft keys. Keys
	 * are cleared first so none carry into the new state.
	 */
	private static final void setGameMode(int mode) {
		Display2.clearKeys();

		if (mode == 2) {
			GameController2.advanceClock(System.currentTimeMillis());

			menuRequested = false;

			if (GameController2.isSuspended()) {
				GameController2.setSuspended(false);
			} else {
				stopSound();
				playSoundEffect(9, false, true);
			}

			softKeyLeft  = true;
			softKeyRight = true;

			updateGameState(true);
		} else if (mode == 1) {
			if (gameState == 2) {
				if (!GameController2.isSuspended()) {
					stopSound();
				}

				updateGameState(false);
			}
		} else if (mode == 0) {
			Display2.setSoftKeyLabels(-1, -1);
		}

		Display2.hudReady = ((mode == 2) || (mode == 0));

		gameState = mode;
	}

	private static final void updateGameState(boolean flag) {
		GameController2.onResume(flag);
	}

	private static void scheduleScreen(int screen) {
		// 30 ticks of the countdown tick runs in play.
		pendingScreen = screen;
		pendingDelay  = 30;
	}

	/**
	 * Sets up dialog screen 33: title in text 180, message in text 181, and its soft-key actions.
	 */
	private static final void setEntry(String title, String message, int leftAction, int rightAction) {
		ResourceManager.setText(180, title);
		ResourceManager.setText(181, message);
		levelCells[33][3] = ((byte) leftAction);
		levelCells[33][4] = ((byte) rightAction);
	}

	private static final void setEntryWithFlag(String title, String message, int leftAction,
						   int rightAction, int command) {
		ResourceManager.setText(180, title);
		ResourceManager.setText(181, message);
		levelCells[33][3] = ((byte) leftAction);
		levelCells[33][4] = ((byte) rightAction);
		// Also sets the command of the dialog's first row.
		levelLayers[33][0][2] = ((byte) command);
	}

	private static final void setEntryWithTimer(String title, String message, int leftAction,
						    int rightAction, int state) {
		setEntry(title, message, leftAction, rightAction);
		setScreenState(33, state);
	}

	private static final void setEntryWithTimerFlag(String title, String message,
							int leftAction, int rightAction, int state, int command) {
		setEntryWithFlag(title, message, leftAction, rightAction, command);
		setScreenState(33, state);
	}

	/**
	 * Opens dialog screen 33 with parent 254, so backing out returns to play. Without flag, the
	 * dialog's row command is also set to 0.
	 */
	public static final void startTransition(int textA, int textB, int leftAction,
					     int rightAction, boolean flag) {
		if (flag) {
			setEntryWithTimer(ResourceManager.getText(textA),
					ResourceManager.getText(textB), leftAction, rightAction, 254);

			return;
		}

		setEntryWithTimerFlag(ResourceManager.getText(
				textA), ResourceManager.getText(textB
				), leftAction, rightAction, 254, 0);
	}

	private static void setScreenState(int screen, int state) {
		switchScreen(screen, false);

		// Written after switchScreen, which does not set a parent when remember is false.
		screenStates[screen] = ((byte) state);
	}

	/**
	 * While Menu is open, switchScreen values 8 and 12 run commands instead: 8 starts single play
	 * and 12 opens screen 13.
	 */
	private static final boolean handleMenuCommand(int command) {
		switch (command) {
			case 8:
				handleCommand(28, 0);

				return true;
			case 12: {
				handleCommand(26, 13);

				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Remember stores the cursor and sets the parent; otherwise the cursor is kept only when the
	 * same screen is entered again, never on type 4 screens. applyScreenEffects runs before
	 * setGameMode(1) and before currentScreen changes, so it sees the old screen. Then text,
	 * layout, cursor and soft keys are redone, and screen 0 starts the menu sound.
	 */
	public static final void switchScreen(int screen, boolean remember) {
		if (Menu.isOpen() && handleMenuCommand(screen)) {
			return;
		}

		Display2.clearKeys();
		overlayImage = -1;
		overlayYOff = 0;
		overlayLeft = false;

		if (remember) {
			if (getScreenType(currentScreen) != 2) {
				savedCursors[currentScreen] = ((byte) cursorIndex);
			}

			if (screen != currentScreen) {
				screenStates[screen] = (byte) currentScreen;
			}
		} else {
			byte keep = ((byte) ((currentScreen
					      != screen) ? 0 : cursorIndex));

			if (levelCells[currentScreen][1] == 4) {
				keep = 0;
			}

			savedCursors[currentScreen] = keep;
		}

		if (screen == 20) {
			storeKeyNames();
		}

		// Leaving screen 26 resets the main screen's cursor.
		if (currentScreen == 26) {
			savedCursors[0] = 0;
		}

		boolean changed = ((screen != currentScreen) || (gameState != 1));

		applyScreenEffects(currentScreen, screen);

		if (gameState != 1) {
			setGameMode(1);
		}

		int wasMain = ((screen == 0) ? 1 : 0);

		tempLayer = null;
		ResourceManager.initStringTable(0);

		// Type 2 text is rewrapped on every entry; screens 1 and 6 show the loading screen while
		// it runs.
		if (getScreenType(screen) == 2) {
			boolean useAlt = ((screen
					== 1) || (screen == 6));

			buildScreenTexts(screen, Display2.plainFont, contentRight, useAlt);
		}

		currentScreen = screen;
		computeLayout();
		measureSlotLabels(screen);
		layoutScreen(screen, savedCursors[screen], 0, changed);
		setLayout(screen, false, false);

		if (screen == 34) {
			byte[] cell = levelCells[screen];

			if (!isBlank(activeInput().toString())) {
				Display2.setSoftKeyLabels(cell[3], cell[4]);
			} else {
				Display2.setSoftKeyLabels(-1, cell[4]);
			}
		}

		updateLeftCell(screen);

		if ((wasMain != 0) && !soundStarted) {
			playSound(true);
		}
	}

	public static final void setOverlayImage(int image) {
		setOverlayImage(image, false);
	}

	public static final void setOverlayImage(int image, boolean left) {
		overlayImage = image;
		overlayLeft  = left;
	}

	/**
	 * Preselects the cursor from the current setting (language, tower style, key slot, player,
	 * difficulty), refreshes labels, reloads the name for text entry, computes each row's enabled
	 * flag, then lets GameController2 adjust.
	 */
	private static final void applyScreenEffects(int from, int to) {
		if ((languageName == null) && (to == 31)
				&& (ResourceManager.languageIndex != 5)) {
			savedCursors[31] = ((byte) ResourceManager.languageIndex);
		}

		if (to == 0) {
			ResourceManager.formatText(15, ResourceManager.getText(107));
			ResourceManager.formatText(22, ResourceManager.getText(-1));
		}

		if (to == 18) {
			savedCursors[18] = 0;
		}

		if (to == 9) {
			savedCursors[9] = 0;
		}

		if (to == 29) {
			savedCursors[29] = ((byte) Terrain.selected);
		}

		if (to == 30) {
			savedCursors[30] = ((byte) Terrain.selected);
		}

		if (to == 21) {
			savedCursors[21] = ((byte) settingIndex);
		}

		if (to == 11) {
			savedCursors[11] = ((byte) GameController2.playerIndex);
		}

		if (to == 17) {
			savedCursors[17] = ((byte) PlayerMotion.difficulty);
		}

		if (to == 16) {
			savedCursors[16] = ((byte) PlayerMotion.difficulty);
		}

		int type = getScreenType(to);

		// Returning from options screen 15 to the screen it came from saves the settings.
		if ((from == 15) && (to == screenStates[15])) {
			saveGameVariables();
		}

		if (to == 15) {
			updateSoundLabel();
		}

		if (to == 15) {
			updateAutoJumpLabel();
		}

		if ((menuFlag == 0) && (type == 3)) {
			resetInput();

			textMode = 0;
			inputText = buildBuffer(19, getCenterBlock());

			// An empty stored name falls back to the last name; otherwise the stored one becomes
			// the last name.
			if (isInputEmpty() && (lastText != null)) {
				inputText = padText(lastText, -1,
						getCenterBlock());
			} else {
				lastText = inputText.toString();
			}
		}

		byte[][] rows;
		int length = (rows = levelLayers[to]).length;

		// row[5] is the condition and row[3] its argument, such as the table for condition 3; the
		// result goes into row[4], which navigation and drawing read.
		for (int i = 0; i < length; i++) {
			byte[] row;
			int enabled
					= canEnterState((row
					= rows[i])[5],
					row[3] & 0xff) ? 1 : 0;

			row[4] = ((byte) enabled);
		}

		GameController2.enterMenu(to);
	}

	private static final void flushRecord(int index) {
		ResourceManager.flushRecord(index);
	}

	/**
	 * Writes and flushes record 0 at once; clearing dirty stops tick from saving again before a
	 * scheduled switch.
	 */
	private static void saveGameVariables() {
		ResourceManager.setRecord(0, gameVariables);
		flushRecord(0);
		dirty = false;
	}

	public static final void saveReplay(byte[] data) {
		ResourceManager.setRecord(3, data);
		flushRecord(3);
	}

	public static final int readStorageValue(int index) {
		return ResourceManager.getRecordStoreFreeSpace(index);
	}

	/**
	 * Same layout loadHighScores reads: per entry, three chars (padded with spaces, a null name as
	 * three spaces) then the int score. On failure the record is left unchanged.
	 */
	private static final void saveHighScores() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);

		int size;
		int length;
		byte[] blank = new byte[size = getCenterBlock()];

		for (int i = 0; i < size; i++) {
			blank[i] = 32;
		}

		try {
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 5; j++) {
					String name;

					if ((name = slotNames[i][j]) == null) {
						for (int k = 0; k < size; k++) {
							stream.writeChar(32);
						}
					} else {
						length = name.length();

						for (int k = 0; k < length; k++) {
							stream.writeChar(name
									.charAt(k));
						}

						for (int k = length; k < size; k++) {
							stream.writeChar(32);
						}
					}

					stream.writeInt(slotScores[i][j]);
				}
			}

			stream.close();
			ResourceManager.setRecord(1, byteStream.toByteArray());
			flushRecord(1);
		} catch (Exception e) {
			return;
		} finally {
			ResourceManager.closeQuietly(stream);
		}
	}

	/**
	 * 2: screen 15 was opened from screen 0; 3: the table given by the argument has a first score;
	 * 4: a replay is stored; 9: as 2 and Menu is not open. Other conditions are decided by
	 * GameController2.
	 */
	private static final boolean canEnterState(int state, int index) {
		switch (state) {
			case 2:
				if (screenStates[15] == 0) {
					return true;
				}

				return false;
			case 3:
				if (slotScores[index][0] != 0) {
					return true;
				}

				return false;
			case 4:
				return hasProfile;
			case 9:
				if ((screenStates[15] == 0) && !Menu.isOpen()) {
					return true;
				}

				return false;
			default:
				return GameController2.isMenuItemEnabled(state);
		}
	}

	public static final void setCellFlags(int row, int flagA, int flagB) {
		byte[] cell;

		(cell = levelCells[row])[3] = ((byte) flagA);
		cell[4] = ((byte) flagB);
	}

	/**
	 * Moves the cursor to cursor: out-of-range values wrap on row screens and clamp on types 2 and
	 * 5. Disabled rows are skipped in the step direction; when animate is false and the search
	 * runs off an end, the old cursor is kept. Example: four rows, cursor 0, up gives -1, wrapped
	 * to 3; if row 3 is disabled the next step gives 2.
	 */
	private static final void layoutScreen(int screen, int cursor, int step,
					       boolean animate) {
		byte[][] rows = levelLayers[screen];

		int target = -1;
		int type = getScreenType(screen);

		if (!animate) {
			target = cursorIndex;
		} else if (type == 1) {
			scrollIndex = 0;

			for (int i = 0; i < cursor; i++) {
				if (isRowVisible(screen, rows, i)) {
					scrollIndex++;
				}
			}
		}

		if (type == 2) {
			rows = tempLayer;
		}

		int length = rows.length;

		if (screen == 29) {
			length = (Terrain.counts[0] + 1);
		} else if (screen == 30) {
			length = (Terrain.counts[1] + 1);
		}

		int clamped;

		if ((clamped = ((((type != 2)
			&& (type != 5))
			&& ((cursor < 0) || (cursor >= length)))
			? 1 : 0)) != 0) {
			if (cursor < 0) {
				cursor = (length - 1);
			}

			if (cursor >= length) {
				cursor = 0;
			}
		} else {
			if (cursor < 0) {
				cursor = 0;
			}

			if (cursor >= length) {
				cursor = (length - 1);
			}
		}

		// On type 1 screens scrollIndex steps among enabled rows and wraps the same way.
		if (type == 1) {
			int visible = countVisible(screen, rows);
			int idx;

			if ((idx = (scrollIndex
					+ step)) < 0) {
				idx = (visible - 1);
			}

			if (idx >= visible) {
				idx = 0;
			}

			scrollIndex = idx;
		}

		// skip disabled rows
		if ((type != 2) && (cursor >= 0)) {
			while (rows[cursor][4] == 0) {
				if (step == 0) {
					step = 1;
				}

				if ((cursor += step) < 0) {
					if (!animate) {
						cursor = target;

						break;
					}

					cursor = 0;
					step  = -step;
				}

				if (cursor >= length) {
					if (animate) {
						cursor = 0;
						step  = -step;

						continue;
					}

					cursor = target;

					break;
				}
			}
		}

		cursorIndex = cursor;

		if ((clamped != 0) || animate) {
			setLayout(screen, false, true);
		}

		softKeyLeft  = true;
		softKeyRight = true;

		// On language screen 31 the right soft key is offered only when its parent is screen 15.
		if ((screen == 31) && (screenStates[screen] != 15)) {
			softKeyRight = false;
		}

		byte[] cell = levelCells[screen];

		Display2.setSoftKeyLabels(softKeyLeft ? (int) cell[3]
				     : -1, softKeyRight ? (int) cell[4] : -1);
		updateRightCell(screen);

		// Row 0 of a text-entry screen uses the chosen mode, other rows digits only; the cursor
		// starts at the beginning.
		if (type == 3) {
			if (cursorIndex == 0) {
				textMode = textModeNext;
			} else {
				textMode = 2;
			}

			ResourceManager.setText(168, ResourceManager.getText((169 + textMode)));

			resetInput();
			textCursor = 0;
			textLength = firstSpaceIndex(activeInput());
		}
	}

	/**
	 * Sets up the title marquee from the title's width and the space the icon takes; no title
	 * turns it off.
	 */
	private static final void updateLeftCell(int screen) {
		int rowType;

		if ((rowType = getScreenTitle(screen)) != -1) {
			int size = 2;
			byte iconByte;

			if ((iconByte = levelCells[screen][2]) >= 0) {
				size = (2
					+ (ResourceManager
						.getImageWidth(iconByte) + 1));
			}

			int width = ResourceManager
					.getTextWidth(rowType, Display2.labelFont);

			setRowBounds(rowSizes[0], width, size);

			return;
		}

		rowSizes[0][0] = 0;
	}

	/**
	 * Sets up the selected row's marquee from its stored width and the tile's space; type 2
	 * screens never scroll rows.
	 */
	private static final void updateRightCell(int screen) {
		if (getScreenType(screen) != 2) {
			int size = 4;
			byte iconByte;

			if ((iconByte = levelLayers[screen][0][1]) >= 0) {
				size = (4
					+ Display2.getSpriteWidth(getTileId(iconByte)));
			}

			setRowBounds(rowSizes[1], rowWidths[cursorIndex],
					size);

			return;
		}

		rowSizes[1][0] = 0;
	}

	/**
	 * Activates only when width exceeds contentRight. Precedence makes the bounds ((width + 10) -
	 * size) << 10 and ((screenWidth - 4) - size) << 10, starting at the second. Example: screen
	 * 176, contentRight 168, width 200, size 4: the label starts at x 8 and pans until x -30,
	 * where its right end sits at 170.
	 */
	private static final void setRowBounds(int[] bounds, int width, int size) {
		bounds[0] = 0;

		if (width > contentRight) {
			bounds[0] = 1;
			bounds[2] = ((width + 2 + 8) - size << 10);
			bounds[3] = ((Display2.screenWidth - 4) - size << 10);
			bounds[4] = 20;
			bounds[1] = bounds[3];
			bounds[5] = 1;
		}
	}

	/**
	 * Gives the paint thread 50 ms after the repaint request before the caller's blocking work.
	 */
	public static final void showLoadingScreen(int messageId) {
		loadingActive = true;
		loadingMessage = ResourceManager.getText(messageId);
		Display2.setSoftKeyLabels(-1, -1);
		Display2.hudReady = true;
		loadingFrames = 0;

		if (gameState == 2) {
			updateGameState(false);
		}

		Display2.repaintCanvas();

		try {
			Thread.sleep(50L);
		} catch (Exception e) {}
	}

	/**
	 * Like resumeAfterLoad, but in menu state it also refreshes the current screen.
	 */
	private static final void endLoading() {
		loadingActive = false;

		Display2.clearKeys();

		Display2.hudReady = (gameState == 2);

		if (gameState == 2) {
			updateGameState(true);

			return;
		}

		refreshSelection();
	}

	public static final void resumeAfterLoad() {
		loadingActive = false;

		Display2.hudReady = (gameState == 2);

		Display2.clearKeys();

		if (gameState == 2) {
			updateGameState(true);
		}
	}

	/**
	 * Finds where a line starting at start ends within maxWidth. It grows word by word, keeps a
	 * space followed by '!', '?' or ':' with the word before it, and stops at a newline. A first
	 * word wider than maxWidth is cut character by character. Returns the index after the break,
	 * or -1 when start is at the end.
	 */
	private static final int findWrapIndex(int start, String text, Font font,
					       int maxWidth) {
		int pos = start;
		int length = text.length();

		if (start >= length) {
			return -1;
		}

		int lineStart = start;

		while (true) {
			if (pos < length)
			{
				if (text.charAt(pos) > ' ') {
					pos++;

					continue;
				}

				char next;

				// keep punctuation after a space on the same line
				if (((pos < (length - 1))
						&& (((next
						= text
						.charAt((pos + 1)))
						== '!') || (next
						== '?')
						|| (next == ':')))) {
					pos += 2;

					continue;
				}
			}

			int lineW
					= ResourceManager.measureSubstring(text, lineStart,
					(pos - lineStart), font);

			if ((start == lineStart) && (lineW > maxWidth)) {
				do
				{
					pos--;
				} while (ResourceManager.measureSubstring(text,
						lineStart, (pos - lineStart), font) > maxWidth);

				start = pos;

				break;
			}

			if (lineW <= maxWidth) {
				start = pos;
			}

			if ((lineW > maxWidth) || (pos >= length)
					|| (text.charAt(pos) == '\n')) {
				break;
			}

			pos++;
		}

		if (start >= length) {
			return start;
		}

		start++;

		return start;
	}

	/**
	 * Wraps each row's text into lines, one tempLayer row per line copied from row 0. A blank line
	 * separates paragraphs, at most one blank line follows another, trailing blanks are dropped,
	 * and screen 6 gets four " " rows for drawFooterRows.
	 */
	private static final void buildScreenTexts(int screen, Font font,
						   int maxWidth, boolean flag) {
		if (flag) {
			showLoadingScreen(141);
		}

		headerFont = font;

		Vector vector = new Vector();
		byte[][] rows;
		int length = (rows = levelLayers[screen]).length;
		int lastLen = 0;

		for (int i = 0; i < length; i++) {
			String text = ResourceManager.getText(firstByte(rows[i]));
			int next;
			int start = 0;

			while ((start >= 0) && ((next
					= findWrapIndex(start, text, font, maxWidth))
					>= 0)) {
				String piece;
				int pieceLen;

				// An empty piece is kept only right after a non-empty one, which prevents runs of
				// blank lines.
				if (((pieceLen = (piece
						= text.substring(start, next).trim())
						.length()) > 0) || (lastLen > 0)) {
					vector.addElement(piece);
				}

				lastLen = pieceLen;
				start   = next;
			}

			if (lastLen > 0) {
				vector.addElement("");

				lastLen = 0;
			}
		}

		byte[] template;
		int width = (template = levelLayers[screen][0]).length;
		int size;

		// drop trailing empty lines
		for (int i = ((size = vector.size())
				- 1); i >= 0; i--) {
			String s;

			if ((s = (String) vector.elementAt(i)).length() > 0) {
				size = (i + 1);

				break;
			}
		}

		int extra = 0;

		if (screen == 6) {
			extra += 4;
		}

		byte[][] rows2
				= new byte[size + extra][width];

		ResourceManager.initStringTable((size + extra));

		for (int i = 0; i < size; i++) {
			byte[] row = rows2[i];

			System.arraycopy(template, 0, row, 0, width);
			setFirstByte(row,
					ResourceManager.addString((String) vector
							.elementAt(i)));
		}

		if (screen == 6) {
			for (int i = 0; i < extra; i++) {
				int spaceIdx = ResourceManager.addString(" ");

				setFirstByte(rows2[(size + i)],
						spaceIdx);
			}
		}

		tempLayer = rows2;

		if (flag) {
			resumeAfterLoad();
		}
	}

	public static final void setLoadingTotal(int value) {
		barMax = value;
		Display2.repaintCanvas();
	}

	/**
	 * Called while resources load. Once loading passes slot 1, the first splash (timer 0) starts
	 * for step 5 to wait on; the screen is repainted every 32nd tick.
	 */
	public static final void setLoadingProgress(int tick) {
		barValue = tick;

		if ((ResourceManager.getResourceIndex() > mapLevelIndex(
				0)) && (timerLevel < 0)) {
			startTimer(0, 2000);
		}

		if ((tick & 0x1f) == 0) {
			Display2.repaintCanvas();
		}

		Display2.touchTimer();
	}

	/**
	 * Ends startup step 2, which waits for this call.
	 */
	public static final void onResourcesLoaded() {
		advanceStep();
	}

	/**
	 * Reads the MIDlet properties; a missing one becomes the text "null". Sound is on by default
	 * only when SOUNDDEFAULTOFF reads as 0 or "N"; SOUNDNOTPRESENT absent means sound is present.
	 * FORCEDSCREENWIDTH and FORCEDSCREENHEIGHT override the real size, and SOFTKEYSWAP swaps
	 * soft-key labels.
	 */
	public static final void loadAppProperties() {
		appInfo[0] = (getAppProperty("MIDlet-Name")
			      + "");
		appInfo[1] = (getAppProperty("MIDlet-Vendor")
			      + "");
		appInfo[2] = (getAppProperty("MIDlet-Version")
			      + "");

		int index;

		if ((index = Menu.findLanguage()) != -1) {
			languageName = Menu.languages[index];
		} else {
			languageName = null;
		}

		int width = Display2.screenWidth;
		int height = Display2.screenHeight;

		playerName       = GameController2.getPlayerName();
		defaultSoundOn = (readIntProperty("SOUNDDEFAULTOFF", 1)
				== 0);
		soundPresent     = (readIntProperty("SOUNDNOTPRESENT", 0)
				== 0);

		Display2
				.setScreenSize(readIntProperty("FORCEDSCREENWIDTH", width),
				readIntProperty("FORCEDSCREENHEIGHT", height));
		Display2.swapSoftKeys = (readIntProperty("SOFTKEYSWAP",
						       0) != 0);
	}

	public static final String getAppProperty(String name) {
		String value;

		if ((value = Midlet.instance.getAppProperty(name)) != null) {
			value = value.trim();
		}

		return value;
	}

	/**
	 * "Y" reads as 1 and "N" as 0; a missing or other unparsable value gives fallback.
	 */
	private static int readIntProperty(String name, int fallback) {
		String s = getAppProperty(name);
		int result = fallback;

		if (s != null) {
			try {
				result = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				if (s.equals("Y")) {
					result = 1;
				} else if (s.equals("N")) {
					result = 0;
				}
			}
		}

		return result;
	}

	public static int getGameState()
	{
		return gameState;
	}

	public static void setCellValue(int row, int col, byte value)
	{
		levelCells[row][col] = value;
	}

	public static void setShowOverlays(boolean show)
	{
		showOverlays = show;
	}

	// drops the keys pressed for the menu being left
	public static void clearMenu()
	{
		Display2.clearKeys();
	}

	/**
	 * Sets the cursor without layout or soft-key updates.
	 */
	public static void selectMenuItem(int index)
	{
		cursorIndex = index;
	}
}
