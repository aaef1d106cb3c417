/*
 * Runs one round of the game and the menus around it, all as static state. Each tick, update
 * applies any pending hint, waits out the start pause, then reads keys (or, while restoring,
 * replays the inputs held in Recording) and calls updateGame. updateGame moves the player, starts
 * a millisecond clock once the player climbs above the top quarter of the screen, updates terrain
 * and effects, and when the player drops off the bottom it saves results or leaves the replay.
 * render draws the layers back to front. startGame must run before update and render, because it
 * seeds Rng, initialises the subsystems and resets the round state; the remaining helpers build
 * menu text, gate menu items and count down screen timers in 55 ms steps.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static members; the private constructor stops instances from being made.
 */
public final class GameController2 {
	public static int gameMode;
	public static long lastUpdateTime;
	/**
	 * Tick of the last replayed press entry; replayRecording compares it with
	 * Recording.lastRecordTick() to set newRecord.
	 */
	private static int lastStepTick = 0;
	private static boolean menuBuilt = false;
	/**
	 * Millisecond countdowns set by enterMenu and lowered by 55 on each tickTimers call.
	 */
	private static int exitTimer = 0;
	private static int pauseTimer = 0;
	/**
	 * -1 means no action is waiting; while another value is set, update only applies it and render
	 * draws nothing.
	 */
	private static int pendingAction = -1;
	private static boolean suspended = false;
	/**
	 * Set by renderOverlayMessage in demo mode once the player is high enough; from then on
	 * updateGame switches to screen 27 on every tick.
	 */
	private static boolean pendingGameOver = false;
	public static int hazardLevel = 0;
	public static Random random;
	public static int savedSeed;
	public static long pauseStart;
	public static int scoreBonus;
	public static long gameClock;
	public static int cursorOffset;
	public static int cursorIndex;
	/**
	 * Direction flags stay true while a direction is held; updatePlayer reads them, and flushHeld
	 * clears them while recording the release.
	 */
	public static boolean leftHeld;
	public static boolean inputEnabled = true;
	/**
	 * While true, handleInput is skipped and inputs come from Recording through replayRecording.
	 */
	public static boolean restoring = false;
	public static boolean frozen;
	public static boolean newRecord;
	public static int seed = 0;
	public static int score;
	public static boolean finished;
	public static int screenHeight;
	public static boolean lowTime;
	public static boolean rightHeld;
	public static boolean skipHeld;
	public static long startTick;
	
	/**
	 * Set by a jump press and consumed once by updatePlayer.
	 */
	public static boolean actionHeld;
	public static boolean timing;
	public static int tickCounter;
	/**
	 * A live round starts paused and stays so until one of the five game keys is down.
	 */
	private static boolean paused;
	public static int frameCount;
	public static int playerIndex = 0;
	/**
	 * Index into ComboDisplay.scoreThresholds; it starts at the last entry and wraps from 0 back
	 * to the last.
	 */
	private static int menuCursor;
	public static int modeSingle = 0;
	public static int modeMulti = 1;
	
	private GameController2() {
		
	}

	/**
	 * The inverse of paused; menu item 17 uses it.
	 */
	private static boolean isRunning() {
		if(!paused) return true;
		return false;
	}
	
	/**
	 * Nothing is drawn while a pending action waits. Otherwise the background goes first, then
	 * effects, player, combo text, sprites and spark, then the foreground over them, with the
	 * banner and combo on top, and the soft-key labels and HUD last.
	 */
	public final static void render(Graphics g) {
		if(pendingAction != -1) return;
		// Resets the clip to the whole display so clipping left from earlier drawing does not cut
		// off the layers.
		g.setClip(0, 0, Display2.getWidth(), Display2.getHeight());

		Terrain.drawBackground(g);
		
		Effects.draw();
		PlayerMotion.render();
		ComboDisplay.drawText();
		Sprites.draw();
		SparkEffect.renderSpark();
		
		Terrain.drawForeground(g);
		SparkEffect.drawBanner();
		ComboDisplay.drawCombo();
		
		if(Display2.hasFlag(4)) drawCenteredMessages();

		renderLevelNames();
		renderHud(g);
	}

	private final static void renderHud(Graphics g) {
		if(!Display2.hasFlag(2)) return;
		
		g.setFont(Display2.plainFont);
		g.setColor(0x000000);
		// The black box is the text width plus 2 px and one font line high, so the white text sits
		// on a solid backing.
		g.fillRect(0, 0, Display2.stringWidth("HOM            ")+2, Display2.getFontHeight());
		g.setColor(0xffffff);
		g.drawString("HOM            ", 1, 0, 0);
	}
	
	/**
	 * Centres two lines for the threshold at menuCursor, with the label one line above the
	 * sub-label. It also clears paused.
	 */
	private static void drawCenteredMessages() {
		paused = false;
		int comboLen=0;
		int subLabelLen=0;
		int comboX=0;
		int subX=0;
		int totalHeight;
		int startY;
		String label1 = ComboDisplay.textForCombo(ComboDisplay.scoreThresholds[menuCursor]);
		String label2 = ComboDisplay.subtextForCombo(ComboDisplay.scoreThresholds[menuCursor]);
		comboLen = TextUtil.measureWidth(label1);
		subLabelLen = TextUtil.measureWidth(label2);
		// Shift binds looser than minus, so this is (width - len) / 2; for example, width 240 and
		// len 100 give 70.
		comboX = Display2.getWidth() - comboLen >> 1;
		subX = Display2.getWidth() - subLabelLen >> 1;
		
		totalHeight = TextUtil.getLineHeight();

		// Puts the sub-label at the vertical middle; for example, height 320 and line height 16
		// give 152, and label1 is drawn at 136.
		startY = (Display2.getHeight() - totalHeight);
		startY = startY >> 1;
		
		TextUtil.drawText(Display2.getGraphics(), label1, comboX, startY-TextUtil.getLineHeight());
		TextUtil.drawText(Display2.getGraphics(), label2, subX, startY);
	}
	
	/**
	 * Moves gameClock forward by the time since pauseStart, so time spent away is not counted as
	 * play. blinkStart moves with it unless it is 0. For example, pauseStart 1000 and totalTime
	 * 4000 add 3000.
	 */
	public static void advanceClock(long totalTime) {
		int gameTime = (int)(totalTime-pauseStart);
		gameClock += gameTime;
		if(ComboDisplay.blinkStart != 0) ComboDisplay.blinkStart+=gameTime;
	}

	/**
	 * 0 selects the plain font, 1 the label font, and any other value the title font.
	 */
	public static Font selectFont(int font) {
		switch(font) {
		case 0:
			return Display2.plainFont;
		case 1: return Display2.labelFont;
		default: return Display2.titleFont;
		}
	}
	
	private static boolean anyKeyPressed() {
		if(Display2.isKeyDown(KeyState.flags[4]) ||
				Display2.isKeyDown(KeyState.flags[0]) ||
				Display2.isKeyDown(KeyState.flags[1]) ||
				Display2.isKeyDown(KeyState.flags[3]) ||
				Display2.isKeyDown(KeyState.flags[2])) return true;
		return false;
	}
	
	// Records an input for the current tick, merging it into the last entry when that entry has the same tick
	private final static void queueAction(int action, boolean found) {
		// With no entries there is nothing to merge into, so the first action is always appended.
		if(Recording.writePos > 0) {
			boolean exists = false;
			// found chooses what the current tick is compared against: the tick stored at
			// writePos-1, or Recording.lastRecordTick().
			if(found?Recording.tickAt(Recording.writePos-1) == tickCounter:Recording.lastRecordTick() == tickCounter) exists = true;
			if(!exists) {
				Recording.record(action, tickCounter);
			} else if(exists) {
				// A second action in the same tick goes into the existing last slot instead of
				// adding another entry.
				Recording.recordAt(Recording.replayBase, action, Recording.writePos-1);
			}
		} else {
			Recording.record(action, tickCounter);
		}	
	}
	
	/**
	 * Turns key state into held flags, logging each press through queueAction and each release
	 * through flushHeld. The action codes are 1 for left, 2 for right and 4 for action, the same
	 * bits replayRecording tests. flags[2] and flags[3] each press a direction and the action
	 * together, while flags[0] and flags[1] press a direction alone.
	 */
	private final static void handleInput() {
		// A jump registers only on a fresh press while input is enabled; skipHeld is cleared so
		// this counts as a plain jump.
		if(Display2.isKeyDown(KeyState.flags[4]) && actionHeld == false && inputEnabled) {
			queueAction(4, true);
			skipHeld = false;
			actionHeld = true;
		}
		// flags[2] counts only without flags[3]. It sets both left and action and marks skipHeld.
		// A direction is released only when neither of its two keys is down, since either one
		// keeps it held.
		if(Display2.isKeyDown(KeyState.flags[2]) && !Display2.isKeyDown(KeyState.flags[3])) {
			if(leftHeld == false) {
				if(inputEnabled) {
					queueAction(1, false);
					leftHeld = true;
				}
			}
			if(actionHeld == false) {
				if(inputEnabled) {
					queueAction(4, false);
					skipHeld = true;
					actionHeld = true;
				}
			}
		} else if(!Display2.isKeyDown(KeyState.flags[0])) leftHeld = flushHeld(1, leftHeld);
		// Unlike the combined keys, the plain direction keys are not gated by inputEnabled.
		if(Display2.isKeyDown(KeyState.flags[0]) && !Display2.isKeyDown(KeyState.flags[1])) {
			if(leftHeld == false) {
				queueAction(1, true);
				leftHeld = true;
			}
		} else if(!Display2.isKeyDown(KeyState.flags[2])) leftHeld = flushHeld(1, leftHeld);
		if(Display2.isKeyDown(KeyState.flags[3]) && !Display2.isKeyDown(KeyState.flags[2])) {
			if(rightHeld == false) {
				if(inputEnabled) {
					queueAction(2, false);
					rightHeld = true;
				}
			}
			if(actionHeld == false) {
				if(inputEnabled) {
					queueAction(4, false);
					skipHeld = true;
					actionHeld = true;
				}
			}
		} else if(!Display2.isKeyDown(KeyState.flags[1])) rightHeld = flushHeld(2, rightHeld);
		if(Display2.isKeyDown(KeyState.flags[1]) && !Display2.isKeyDown(KeyState.flags[0])) {
			if(rightHeld == false) {
				queueAction(2, true);
				rightHeld = true;
			}
		} else if(!Display2.isKeyDown(KeyState.flags[3])) rightHeld = flushHeld(2,rightHeld);
		
		// An explicit release event of either key for a direction also records that direction's
		// release.
		if(Display2.wasReleased(KeyState.flags[0]) || Display2.wasReleased(KeyState.flags[2])) leftHeld = flushHeld(1,leftHeld);
		if(Display2.wasReleased(KeyState.flags[4]) || Display2.wasReleased(KeyState.flags[2]) || Display2.wasReleased(KeyState.flags[3])) inputEnabled = true;
		if(Display2.wasReleased(KeyState.flags[1]) || Display2.wasReleased(KeyState.flags[3])) rightHeld = flushHeld(2,rightHeld);
		if(Display2.hasFlag(3)) {
			// With display flag 3, each tick that key 32768 or 65536 is down moves cursorOffset by
			// one.
			if(Display2.isKeyDown(32768)) {
				cursorOffset--;
			}
			if(Display2.isKeyDown(65536)) {
				cursorOffset++;
			}
		}
		// With display flag 4, key 65536 steps menuCursor back one entry; clearKeys makes one
		// press move exactly one step.
		if(Display2.hasFlag(4) && Display2.isKeyDown(65536)) {
			if(menuCursor > 0) {
				menuCursor--;
			} else {
				menuCursor = ComboDisplay.scoreThresholds.length-1;
			}
			Display2.clearKeys();
		}
		Display2.clearHeldKeys();
	}
	
	/**
	 * Order matters. A pending action takes the whole tick; the start pause waits for a key; then
	 * input is read, and the game steps only when not frozen. tickCounter is bumped after the
	 * step, so inputs logged in handleInput carry the same tick the step runs on.
	 */
	public final static void update() {
		if(pendingAction != -1) {
			applyPendingAction();
			return;
		}
		if(paused) {
			PlayerMotion.drawSprite();
			if(anyKeyPressed()) {
				paused = false;
			}
		}
		// This is checked again so the tick on which a key ends the pause goes on to play
		// normally.
		if(paused) return;
		if(restoring==false) handleInput();
		if(frozen==false) {
			updateGame();
			tickCounter++;
		}
	}
	
	// Records the release of a held input, merging it into the last playback entry when that entry has the same tick
	private static boolean flushHeld(int mask, boolean held) {
		// Does nothing unless the direction is held. Releases go to the separate playback list
		// (playPos, play) rather than the press list. Callers must store the returned false.
		if(held == true) {
			if(Recording.playPos > 0) {
				if(Recording.playbackAt(Recording.playPos - 1) == tickCounter) {
					Recording.recordAt(Recording.playMode, mask, Recording.playPos - 1);
				} else {
					Recording.play(mask, tickCounter);
				}
			} else Recording.play(mask, tickCounter);
			held = false;
		}
		return held;
	}
	
	/**
	 * The jump is consumed once per press; a nonzero KeyState.enabled lets it fire even while
	 * input is disabled. Right is applied after left, so it wins if both are held, and
	 * PlayerMotion.tick runs only when neither direction is held.
	 */
	public static void updatePlayer() {
		if(actionHeld) {
			if(KeyState.enabled != 0 || inputEnabled) {
				PlayerMotion.jump();
			}
			actionHeld = false;
		}
		PlayerMotion.rise();
		if(leftHeld) PlayerMotion.setDirection(1);
		if(rightHeld) PlayerMotion.setDirection(2);
		if(leftHeld == false && rightHeld == false) {
			PlayerMotion.tick();
		}
		PlayerMotion.handleLanding();
	}
	
	/**
	 * Feeds recorded input back in. When tickCounter reaches the next press entry, its bits set
	 * the held flags (1 left, 2 right, 4 action), and a direction bit together with bit 4 sets
	 * skipHeld, mirroring how handleInput logs the combined keys. The release side clears left and
	 * right the same way.
	 */
	private static void replayRecording() {
		if(Recording.writePos < 512 && tickCounter == Recording.lastRecordTick()) {
			lastStepTick = tickCounter;
			if((Recording.valueAt(Recording.writePos) & 1) == 1) {
				leftHeld = true;
			}
			
			if((Recording.valueAt(Recording.writePos) & 1) == 1 && (Recording.valueAt(Recording.writePos) & 4) == 4) {
				skipHeld = true;
			}
			
			if((Recording.valueAt(Recording.writePos) & 2) == 2) {
				rightHeld = true;
			}
			if((Recording.valueAt(Recording.writePos) & 2) == 2 && (Recording.valueAt(Recording.writePos) & 4) == 4) {
				skipHeld = true;
			}
			
			if((Recording.valueAt(Recording.writePos) & 4) == 4) {
				actionHeld = true;
			}
			// Both cursors wrap at 512, bumping their cycle count, and the next entry is prepared
			// so the following comparison sees it.
			Recording.writePos++;
			if(Recording.writePos == 512) {
				Recording.writePos=0;
				Recording.writeCycles++;
			}
			if(Recording.writePos < 512) Recording.prepareRecord(Recording.writePos);
		}
		if(Recording.playPos < 512 && tickCounter == Recording.getWriteCycles()) {
			if((Recording.playValueAt(Recording.playPos) & 1) == 1) {
				leftHeld = false;
			}
			
			if((Recording.playValueAt(Recording.playPos) & 2) == 2) {
				rightHeld = false;
			}
			
			Recording.playPos++;
			if(Recording.playPos == 512) {
				 Recording.playPos=0;
				 Recording.playCycles++;
			}
			if(Recording.playPos < 512) Recording.preparePlayback(Recording.playPos);
		}
		// Marks the replay as having reached its final recorded press; a zero tick does not count.
		if(lastStepTick == Recording.lastRecordTick() && lastStepTick != 0) {
			newRecord = true;
		}
	}
	
	private final static void updateGame() {
		// Processing still continues for the rest of this tick after the screen switch.
		if(pendingGameOver) {
			GameController.switchScreen(27,false);
		}
		if(restoring) replayRecording();
		updatePlayer();
		// The clock starts on the first tick the player's position is below a quarter of the
		// height (80 for a height of 320), storing the start tick and the wall-clock base.
		if(PlayerMotion.getPosition() < Display2.getHeight()/4 && timing==false) {
			startTick = tickCounter;
			gameClock = System.currentTimeMillis();
			lastUpdateTime = 0;
			timing = true;
		}
		// lastUpdateTime is the elapsed ms since gameClock. In the negative-frameDelta branch it
		// grows by 55 per tick, and if wall time has run ahead, gameClock is moved up to drop the
		// surplus. For example, gameClock 0, lastUpdateTime 1000 and now 1200 give gameClock 200
		// and lastUpdateTime 1055.
		if(timing) {
			if(Display2.frameDelta < 0) {
				if(Display2.frameDelta > 55) {
					lastUpdateTime += Display2.frameDelta;
				} else {
					if(System.currentTimeMillis()-gameClock-lastUpdateTime >= 0) {
						gameClock = System.currentTimeMillis()-lastUpdateTime;
						lastUpdateTime+=55;
					} else {
						lastUpdateTime = System.currentTimeMillis()-gameClock;
					}
				}
			} else {
				lastUpdateTime = System.currentTimeMillis()-gameClock;
			}
		}
		if(PlayerMotion.getPosition() < Display2.getHeight()/4) {
			lowTime = true;
		} else lowTime = false;
		// The column height under the player is passed to Terrain.setLevel after the terrain has
		// updated.
		hazardLevel = Terrain.getColumnHeight(PlayerMotion.getPosition());
		PlayerMotion.drawSprite();
		// Terrain scrolling and distance only advance once the clock has started.
		if(timing) {
			Terrain.update(startTick, lowTime);
			PlayerMotion.addDistance(startTick, lowTime);
		}
		Terrain.setLevel(hazardLevel);
		
		ComboDisplay.update();
		Sprites.update();
		SparkEffect.updateBanner();
		
		// Display flag 5 sets both counts to 10, the same cap used below.
		if(Display2.hasFlag(5)) {
			Terrain.counts[0] = 10;
			Terrain.counts[1] = 10;
		}
		// The round ends when the player passes the bottom margin, unless display flag 3 is set;
		// the player then switches to glide.
		if(!Display2.hasFlag(3) && PlayerMotion.getPosition() > Display2.getHeight() - PlayerMotion.bottomMargin) {  
			finished=true;
			PlayerMotion.setMode(PlayerMotion.MODE_GLIDE);
			if(restoring==false) {
				timing = false;
				// Keeps score/100 as the count if it is higher, capped at 10; for example, a score
				// of 1250 gives 12, which is stored as 10. Single mode writes level, score and
				// bonus into slots 0, 1 and 2, and other modes use 3, 4 and 5.
				if(score/100 > Terrain.counts[playerIndex]) {
					Terrain.counts[playerIndex] = score/100;
					if(Terrain.counts[playerIndex] > 10) Terrain.counts[playerIndex] = 10;
				}
				if(gameMode == modeSingle) {
					GameController.applySlots(0, Terrain.getLevel(), null, 1, score, null, 2, scoreBonus, null);
				} else {
					GameController.applySlots(3, Terrain.getLevel(), null, 4, score, null, 5, scoreBonus, null);
				}
			} else if(newRecord) {
				timing = false;
				if(PlayerMotion.getPosition() > Display2.getHeight()) {
					playerIndex = GameController.savedPlayerIndex;
					PlayerMotion.difficulty = GameController.savedDifficulty;
					Terrain.selected = GameController.savedTowerStyle;
					KeyState.enabled = GameController.savedAutoJump;
					if(GameController.restoreSavedGame) {
						GameController.switchScreen(10, false);
					} else GameController.switchScreen(18,true);
				}
			}
		}
	}
	
	/**
	 * applyPendingAction checks flag 17 again, so queuing this twice still shows the hint once.
	 */
	public final static void maybeShowHint() {
		if(GameController.getFlag(17) == 0) {
			setPendingAction(0);
		}
	}

	// Current time truncated to a non-negative int
	private static int timeStamp() {
		long ts = System.currentTimeMillis();
		// Keeps the low 31 bits; startGame uses the result as a fresh seed.
		return (int) (ts & 0x7fffffff);
	}

	/**
	 * Call before startGame, so the seed comes from Recording and both replay cursors start at
	 * entry 0.
	 */
	public final static void beginReplay() {
		restoring = true;
		Recording.clear();
		Recording.prepareRecord(0);
		Recording.preparePlayback(0);
	}

	/**
	 * Rng is seeded before Effects, Terrain and PlayerMotion initialise, so the same seed rebuilds
	 * the same round on replay. hazardLevel is read after resetState because the reset moves the
	 * player.
	 */
	public final static void startGame(boolean resume) {
		if(resume) GameController.showLoadingScreen(141);
		if (random == null) random = new Random();
		TextUtil.init();
		screenHeight = Display2.getHeight();
		Sprites.init();
		SparkEffect.loadLayout();
		
		// A live round stores its new seed in Recording after the reset, so a later replay can
		// reuse it.
		if (restoring) seed = Recording.seed;
		else {
			seed = timeStamp();
			Recording.reset();
			Recording.seed = seed;
		}
		Rng.setSeed(seed);
		Effects.init();
		Terrain.init();
		PlayerMotion.loadConfig();

		resetState();

		hazardLevel = Terrain.getColumnHeight(PlayerMotion.getPosition());
		
		if(resume) GameController.resumeAfterLoad();
	}
	
	/**
	 * A live round starts paused until a key is pressed, while a replay starts at once. The
	 * playback list is cleared only for live rounds, so a replay keeps its recorded releases. The
	 * last Sprites.update brings sprites to the starting state.
	 */
	private static void resetState() {
		if (restoring) Display2.setSoftKeyLabels(0xe, 9);
		else Display2.setSoftKeyLabels(-1, 9);
		newRecord = false;
		lastStepTick = 0;
		lastUpdateTime = 0;
		menuCursor = ComboDisplay.scoreThresholds.length-1;
		cursorOffset = 0;
		inputEnabled = true;
		frozen = false;
		score = 0;
		scoreBonus = 0;
		finished = false;
		if (!restoring) {
			paused = true;
		} else paused = false;
		leftHeld = false;
		rightHeld = false;
		actionHeld = false;
		lowTime = false;
		timing = false;
		tickCounter = 0;
		if (!restoring) Recording.clearPlayback();
		SparkEffect.resetFlags();
		Terrain.reset();
		ComboDisplay.reset();
		PlayerMotion.resetRound();
		Sprites.reset();
		Sprites.update();
	}
	
	public final static void onResume(boolean start) {
		// Records the release of any held direction so it does not stay held after resuming, then
		// reapplies the soft-key labels for live or replay mode.
		if(start) {
			leftHeld = flushHeld(1, leftHeld);
			rightHeld = flushHeld(2, rightHeld);
			inputEnabled = true;
			if (restoring) Display2.setSoftKeyLabels(0xe, 9);
			else Display2.setSoftKeyLabels(-1, 9);
		}
	}

	/**
	 * A negative byte 2 in a soft-key entry means a text label whose id is read as a short from
	 * the start of the entry; otherwise the byte is a sprite id. Anchors 36 and 40 are MIDP
	 * BOTTOM|LEFT and BOTTOM|RIGHT, pinning the labels to the bottom corners.
	 */
	private static void renderLevelNames() {
		Display2.getGraphics().setColor(0xffffff);
		Display2.getGraphics().setFont(Display2.currentFont);
		if(Display2.leftSoftKeyIndex != -1) {
			byte id;
			if((id = Display2.spriteTable[Display2.leftSoftKeyIndex][2]) < 0) {
				int textStateRec = ResourceManager.readShort(Display2.spriteTable[Display2.leftSoftKeyIndex], 0);
				Display2.getGraphics().drawString(ResourceManager.getText(textStateRec), 3, (Display2.getHeight()-1), 36);
			} else Display2.drawSpriteAligned(id, 3, Display2.getHeight()-1,true,36);
		}
		if(Display2.rightSoftKeyIndex != -1) {
			byte id;
			if((id = Display2.spriteTable[Display2.rightSoftKeyIndex][2]) < 0) {
				int textStateRec = ResourceManager.readShort(Display2.spriteTable[Display2.rightSoftKeyIndex], 0);
				Display2.getGraphics().drawString(ResourceManager.getText(textStateRec), Display2.getCanvasWidth()-3, (Display2.getHeight()-1), 40);
			} else Display2.drawSpriteAligned(id, Display2.getCanvasWidth()-3, Display2.getHeight()-1,true,40);
		}
	}
	
	public final static void onSoftKey(int key) {
		// Each key first releases the tile resources. In demo mode keys 8 and 9 go to screen 27;
		// otherwise 8 shows screen 37, and 9 and 10 switch to 7.
		switch(key) {
		case 8:
			resetMessages();
			if(LanguageList.isDemoMode()) {
				GameController.switchScreen(27,false);
			} else GameController.showScreen(37);
			break;
		case 9:
			resetMessages();
			if(LanguageList.isDemoMode()) {
				GameController.switchScreen(27,false);
			} else GameController.switchScreen(7, false);
			break;
		case 10:
			resetMessages();
			GameController.switchScreen(7, false);
			break;
		}
	}
	
	public static final boolean isMenuItemEnabled(int item) {
		// Items 11 to 16 map to unlock indices 0 to 5. Item 7 refreshes the profile before
		// checking, and items not listed are always enabled.
		switch(item) {
		case 6:
			if(LanguageList.isDemoMode()) return false;
			return LanguageList.canContinue();
		case 7:
			if(LanguageList.isDemoMode()) {
				LanguageList.refreshProfile();
				return LanguageList.canContinue();
			}
			return false;
		case 8:
			return LanguageList.isDemoMode();
		case 10:
			if(!LanguageList.isDemoMode()) return true;
			return false;
		case 11:
			return LanguageList.isUnlocked(0);
		case 12:
			return LanguageList.isUnlocked(1);
		case 13:
			return LanguageList.isUnlocked(2);
		case 14:
			return LanguageList.isUnlocked(3);
		case 15:
			return LanguageList.isUnlocked(4);
		case 16:
			return LanguageList.isUnlocked(5);
		case 17:
			return isRunning();
		}
		return true;
	}
	
	private final static void showTitleMenu() {
		// Fills text 2 with four menu labels, using label 0 in three of the slots.
		String[] names = {GameController.getMenuLabel(0), GameController.getMenuLabel(1), GameController.getMenuLabel(0), GameController.getMenuLabel(0)};
		ResourceManager.formatText(2, names);
	}
	
	private final static void showConfirmMenu(boolean playerChange) {
		// Built once unless playerChange forces a rebuild. When continuing is possible, text 16
		// (demo) or 17 is formatted with the name in text 23 and becomes the third entry;
		// otherwise that entry is empty.
		if(menuBuilt && playerChange == false) return;
		menuBuilt = true;
		String[] names = new String[3];
		if(LanguageList.isDemoMode()) {
			if(LanguageList.canContinue()) {
				ResourceManager.formatText(16, ResourceManager.getText(23));
				names[0] = ResourceManager.getText(129);
				names[1] = ResourceManager.getText(130);
				names[2] = ResourceManager.getText(16);
				ResourceManager.formatText(18, names);
			} else {
				names[0] = ResourceManager.getText(129);
				names[1] = ResourceManager.getText(130);
				names[2]="";
				ResourceManager.formatText(18, names);
			}
		} else {
			if(LanguageList.canContinue()) {
				ResourceManager.formatText(17, ResourceManager.getText(23));
				names[0] = ResourceManager.getText(129);
				names[1] = ResourceManager.getText(130);
				names[2] = ResourceManager.getText(17);
				ResourceManager.formatText(18, names);
			} else {
				names[0] = ResourceManager.getText(129);
				names[1] = ResourceManager.getText(130);
				names[2]="";
				ResourceManager.formatText(18, names);
			}
		}
	}
	
	private final static void showStatusMenu() {
		// Without a store, the cell flags get -1 in place of 25 and the text switches from 153 to
		// 154.
		int statusTextId = 153;
		if(LanguageList.getStore() == null) {
			GameController.setCellFlags(27, -1, 26);
			statusTextId = 154;
		} else {
			GameController.setCellFlags(27, 25, 26);
		}
		ResourceManager.formatText(25, GameController.getMenuLabel(0), ResourceManager.getText(statusTextId));
	}

	public final static void enterMenu(int newScreen) {
		GameController.setOverlayImage(-1, true);
		boolean splash = newScreen == 7;
		// Overlays are hidden only on screen 7.
		GameController.setShowOverlays(!splash);
		switch(newScreen) {
		case 6:
			showTitleMenu();
			break;
		case 7:
			GameController.clearMenu();
			// In demo mode screen 7 waits 2000 ms instead of 5000 ms.
			exitTimer=5000;
			if(LanguageList.isDemoMode()) {
				GameController.setCellValue(7, 3, (byte)-1);
				GameController.setCellValue(7, 4, (byte)-1);
				exitTimer=2000;
			} else if(LanguageList.hasBonus()) {
				GameController.setCellValue(7, 3, (byte)32);
			}
			GameController.selectMenuItem(-1);
			break;
		case 15:
			break;
		case 27:
			pauseTimer=5000;
			// falls through
		case 28:
			showStatusMenu();
			break;
		}
	}
	
	private final static void resetMessages() {
		ResourceManager.releaseResources(ResourceManager.tileIndexB);
		ResourceManager.releaseResources(ResourceManager.tileIndexA);
	}
	
	static {
		// Fields initialise in textual order, so modeMulti is already 1 at this point.
		gameMode = modeMulti;
	}

	public static final void loadProfile() {
		LanguageList.setCode("YOUR_PRODUCT_CODE");
		LanguageList.clearPending();
		// An empty or null name is replaced with text 156 in demo mode or text 145 otherwise. The
		// confirm menu is rebuilt afterwards because it reads text 23.
		if(LanguageList.playerName == null || LanguageList.playerName.length()==0) {
			if(LanguageList.isDemoMode()) {
				LanguageList.playerName = new String(ResourceManager.getText(156));
			} else LanguageList.playerName = new String(ResourceManager.getText(145));
		}
		ResourceManager.formatText(23, LanguageList.playerName);
		showConfirmMenu(true);
	}
	
	public final static void drawText(Graphics graphics, Font curFont, int color, String text, int x, int y, int align) {
		GameController.drawShadowText(graphics, curFont, color, text, x, y, align);
	}

	private final static void renderTitleScreen() {
		Graphics g = Display2.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, Display2.getCanvasWidth(), Display2.getCanvasHeight());
		int offset = 0;
		
		// Image 1 is centred on a white canvas, image 5 is centred at the top, and image 6 sits 1
		// px below image 5.
		Display2.drawImage(1, (Display2.getCanvasWidth()-ResourceManager.getImageWidth(1))>>1, ((Display2.getCanvasHeight()-ResourceManager.getImageHeight(1))>>1)+0, 0);
		
		Display2.drawImage(5, Display2.getCanvasWidth()>>1, offset+0, Graphics.HCENTER | Graphics.TOP);
		
		int height = ResourceManager.getImage(5).getHeight()+1;
		Display2.drawImage(6, Display2.getCanvasWidth()>>1, height, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Returns true when it switched screens. For example, a 5000 ms timer drops below zero on the
	 * 91st call (5000 - 91 × 55 = -5); screen 7 then moves to 37 and screen 27 to 10.
	 */
	public final static boolean tickTimers() {
		switch(GameController.getScreenId()) {
		case 7:
			exitTimer-=55;
			if(exitTimer < 0) {
				GameController.showScreen(37);
				return true;
			}
			break;
		case 27:
			pauseTimer-=55;
			if(pauseTimer < 0) {
				GameController.showScreen(10);
				return true;
			}
			break;
		}
		return false;
	}
	
	public final static void renderMenu(int menuState, int originX, int originY, int entryHeight) {
		switch(menuState) {
		case 7:
			renderTitleScreen();
			break;
			default:
				renderMenuHeader(menuState);
		}
	}
	
	private static void renderMenuHeader(int menuState) {
		// Image 25 is the backdrop. The timer sprite is drawn for every state except 16 and 17,
		// and state 0 also centres image 26 at y 2.
		Display2.drawImage(25, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch(menuState) {
		case -1:
		case 34:
			renderTimerText();
			break;
		case 0:
			renderTimerText();
			Display2.drawImage(26, ((Display2.getCanvasWidth()-ResourceManager.getImageWidth(26))>>1), 2, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			if(menuState != 16 && menuState != 17) renderTimerText();
		}
	}

	private final static void renderTimerText() {
		int prize = ResourceManager.getImageArea(77);
		// Cycles through int array 77 by frame count. The values are in 10-bit fixed point with
		// labelWidth added, so y = value >> 10; for example, labelWidth 20 and value 512 give
		// 20992 >> 10 = 20.
		int msScore = ResourceManager.getIntArray(77)[(Display2.getFrameCount()%prize)];
		int timeLeft = msScore + (GameController.labelWidth<<10);
		Display2.drawSpriteAligned(27, Display2.getCanvasWidth()-ResourceManager.getImageWidth(27), (timeLeft >> 10), true, 36);
	}

	// Works in fixed point with 10 fractional bits
	public static int percentOf(int value, int percent) {
		value<<=10;
		// The percent becomes a 10-bit fraction, truncated: 25 gives 256 and 33 gives 337.
		return Display2.multiplyFixed(value, (percent<<10) / 100)>>10;
	}
	
	private static void enterScreen(int nextAction) {
		setSuspended(true);
		// pauseStart lets advanceClock later shift gameClock by the time spent on the transition.
		pauseStart = System.currentTimeMillis();
		GameController.startTransition(146,nextAction, 12, -1, false);
	}
	
	public static final void setSuspended(boolean pending) {
		suspended=pending;
	}
	
	public static final boolean isSuspended() {
		return suspended;
	}
	
	public static final void setPendingAction(int newAction) {
		pendingAction=newAction;
	}

	public static final boolean isFlagSet(int flagId) {
		switch(flagId) {
		case 0:
			if(GameController.getFlag(17)==1) return true;
			return false;
		case 1:
			if(GameController.getFlag(18)==1) return true;
			return false;
		}
		return false;
	}
	
	private static void applyPendingAction() {
		// Action 0 shows the flag-17 hint once, with the action key's label in text 24; action 1
		// shows screen 147 once per flag 18. Clearing pendingAction afterwards makes each request
		// run only once.
		switch(pendingAction) {
		case 0:
			if(GameController.getFlag(17) == 0) {
				GameController.setFlag(17, 1);
				String[] names = {KeyState.getLabel(KeyState.flags[4])};
				ResourceManager.formatText(24, names);
				enterScreen(24);
			}
			break;
		case 1:
			if(GameController.getFlag(18) == 0) {
				GameController.setFlag(18, 1);
				enterScreen(147);
			}
			break;
		default:
		}
		pendingAction=-1;
	}
	
	public final static int rowColor(int color, int itemKey) {
		// On screen 7 colours pass through unchanged; item 23 becomes red unless its colour is -1.
		if(GameController.getScreenId() == 7) return color;
		if(itemKey == 23) {
			if(color == -1) {
				return -1;
			} else {
				return 0xffcc0000;
			}
		}
		return color;
	}
	
	public static String getPlayerName() {
		String name = LanguageList.fetchPlayerName();
		return name;
	}
	
	private static boolean isLateStage() {
		// True when the column height under the player is 50 or more.
		if(Terrain.getColumnHeight(PlayerMotion.getPosition()) + 1 > 50) return true;
		return false;
	}
	
	private static void drawBlinkingText(Graphics g) {
		if(GameController.getScreenId() == 7) return;
		// Visible when frameCount % 20 is 11 to 19, so 9 frames in every 20. Black copies at four
		// diagonal offsets outline the yellow text at (1, 1). Nothing is drawn on screen 7.
		if(Display2.getFrameCount()%20 > 10) {
			g.setFont(Display2.plainFont);
			g.setColor(0x000000);
			g.drawString(ResourceManager.getText(151), 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(ResourceManager.getText(151), 2, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(ResourceManager.getText(151), 0, 2, Graphics.TOP | Graphics.LEFT);
			g.drawString(ResourceManager.getText(151), 2, 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffff00);
			g.drawString(ResourceManager.getText(151), 1, 1, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private static void renderWarning(Graphics g) {
		drawBlinkingText(g);
	}
	
	public static void renderOverlayMessage(Graphics g) {
		// Only in demo mode. In game state 2 a late stage ends the game instead of showing the
		// message.
		if(!LanguageList.isDemoMode()) return;
		if(GameController.getGameState() == 2) {
			if(isLateStage()) {
				pendingGameOver = true;
			} else {
				drawBlinkingText(g);
			}
		} else renderWarning(g);
	}
	
	public final static void drawTextLine(Graphics g, int x, int y, String text, boolean left) {
		// Black on screen 7, where renderTitleScreen fills white; white elsewhere. The text is
		// anchored at its bottom.
		if(GameController.getScreenId() == 7) {
			g.setColor(0x000000);
			g.drawString(text, x, y, left?Graphics.BOTTOM | Graphics.LEFT:Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		g.setColor(0xffffff);
		g.drawString(text, x, y, left?Graphics.BOTTOM | Graphics.LEFT:Graphics.BOTTOM | Graphics.RIGHT);
	}
}
