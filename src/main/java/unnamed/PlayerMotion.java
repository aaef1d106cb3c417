package unnamed;

/**
 * Handles the player's character movement, position and state on the screen.
 * The character can move left/right, jump with the input keys and glide onto platforms.
 * It switches between several animation sprites depending on its state.
 */

public final class PlayerMotion {

	/**
	 * Falling mode. Modes 4, 5 and 6 are rising, 0 is standing still and 1 is moving on a segment.
	 */
	public static final int MODE_GLIDE = 7;

	// current state of the character, selects its sprite (7 = falling)
	private static int mode;

	// X position on screen (pixels from left)
	private static int centerX;

	// horizontal padding between the character edge and the sprite bitmap edge (from ResourceManager)
	private static int margin;

	// width of the character sprite in pixels
	private static int sideSize;

	// current horizontal speed in pixels per tick
	public static int velocity;

	// horizontal speed added per step while on the ground
	private static int speedLow;

	// horizontal speed added per step while in the air
	private static int speedHigh;

	// maximum horizontal speed cap (from ResourceManager)
	private static int maxSpeed;

	// right boundary for player movement
	private static int limitRight;

	// left boundary for player movement
	private static int limitLeft;

	// current Y position on screen
	public static int position;

	// slowdown per tick used when velocity exceeds threshold
	private static int accelFast;

	// slowdown per tick used when velocity is at or below threshold
	private static int slowAccel;

	// velocity threshold that decides which slowdown to apply
	private static int threshold;

	// step by which the rising speed shrinks each tick
	private static int step;

	// fall speed gained per tick while falling
	private static int bounce;

	// vertical speed at the start of the last jump, caps the fall speed
	private static int lastCarry;

	// vertical speed used for short jumps (from ResourceManager)
	private static int holdLimit;

	// velocity cap applied when the character turns around
	private static int velocityCap;

	// velocity at or above which the player enters fast/leapjump state
	private static int bigThresh;

	// velocity at or above which a jump spawns sparks
	private static int midThresh;

	// factor (in tenths) that turns the velocity into the jump speed
	private static int scale;

	// horizontal pixel margin near platform edges (triggers turn-around)
	private static int edgeMargin;

	// true when the jump velocity reached midThresh; sparks are spawned along the way
	private static boolean bigHit;

	/**
	 * 1 moves left (x decreases) and 2 moves right. Any other value leaves x unchanged in moveX.
	 */
	private static int direction;

	// current vertical speed of a jump or fall
	public static int carry;

	private static boolean stuck;

	private static boolean pendingFlag;

	/** Selects which of the three size variants of the character is used. */
	public static int difficulty;

	/**
	 * Counts landings that follow a jump started outside restoring.
	 */
	private static int failCount;

	// animation sprites for each player state.
	private static Sprite idleSprite;
	private static Sprite leftSprite;
	private static Sprite rightSprite;
	private static Sprite jumpSprite;
	private static Sprite fallSprite;
	private static Sprite landSprite;
	private static Sprite hurtSprite;
	private static Sprite climbSprite;
	private static Sprite dropSprite;
	private static Sprite fastSprite;

	private static int columnA;
	private static int columnB;
	public static int bottomMargin;

	// true when the character is currently in the fast (leapjump) state.
	private static boolean fastMode = false;

	/** Loads all configuration values and creates the sprites. */
	public static final void loadConfig() {

		columnA = selectColumnA();
		columnB = selectColumnB();
		margin = selectOffsetA();
		maxSpeed = ResourceManager.getPixel(59, GameController2.playerIndex, 3);

		// The movement limits are the screen edges inset by the width of this player's side image.
		if (GameController2.playerIndex == 0) {
			limitLeft = ResourceManager.getImageWidth(42);
			limitRight = Display2.getWidth() - ResourceManager.getImageWidth(42);
		} else {
			limitLeft = ResourceManager.getImageWidth(54);
			limitRight = Display2.getWidth() - ResourceManager.getImageWidth(54);
		}

		sideSize = selectSize();
		bottomMargin = Display2.getSpriteHeight(columnA);
		speedLow = ResourceManager.getPixel(59, GameController2.playerIndex, 0);
		accelFast = ResourceManager.getPixel(59, GameController2.playerIndex, 4);
		slowAccel = ResourceManager.getPixel(59, GameController2.playerIndex, 5);
		threshold = ResourceManager.getPixel(59, GameController2.playerIndex, 6);
		step = ResourceManager.getPixel(59, GameController2.playerIndex, 7);
		bounce = ResourceManager.getPixel(59, GameController2.playerIndex, 8);
		holdLimit = ResourceManager.getPixel(59, GameController2.playerIndex, 9);
		velocityCap = ResourceManager.getPixel(59, GameController2.playerIndex, 10);
		speedHigh = ResourceManager.getPixel(59, GameController2.playerIndex, 1);
		bigThresh = ResourceManager.getPixel(69, GameController2.playerIndex, 6);
		midThresh = ResourceManager.getPixel(69, GameController2.playerIndex, 5);
		edgeMargin = ResourceManager.getPixel(69, GameController2.playerIndex, 7);
		friction = ResourceManager.getPixel(59, GameController2.playerIndex, 11);
		scale = ResourceManager.getPixel(59, GameController2.playerIndex, 12);

		createSprites();

	}

	/**
	 * Difficulty 0 and 1 each read their own group of four columns in table 62, and any other
	 * value uses the third group. Within a group the columns are column A, column B, margin, size.
	 */
	private static final int selectSize() {
		switch (difficulty) {
		case 0:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 3);
		case 1:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 7);
		default:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 11);
		}
	}

	private static final int selectOffsetA() {
		switch (difficulty) {
		case 0:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 2);
		case 1:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 6);
		default:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 10);
		}
	}

	private static final int selectColumnA() {
		switch (difficulty) {
		case 0:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 0);
		case 1:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 4);
		default:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 8);
		}
	}

	private static final int selectColumnB() {
		switch (difficulty) {
		case 0:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 1);
		case 1:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 5);
		default:
			return ResourceManager.getPixel(62, GameController2.playerIndex, 9);
		}
	}

	/** Resets all movement state for a new round, placing the player at screen center. */
	public static final void resetRound() {
		fastMode = false;
		velocity = 0;
		carry = 0;
		mode = 0;
		bigHit = false;
		stuck = false;
		// Centers the sprite horizontally and stands it bottomMargin plus one sprite height above
		// the bottom edge.
		centerX = (Display2.getWidth() - sideSize) >> 1;
		position = Display2.getHeight() - bottomMargin - Display2.getSpriteHeight(ResourceManager.getPixel(64, GameController2.playerIndex, 0));
	}

	// ---------------------------------------------------------------
	// Sprite creation
	// ---------------------------------------------------------------

	private static final void createSprites() {
		idleSprite = new Sprite(columnA, ResourceManager.getPixel(66, 0), ResourceManager.getPixel(66, 1), ResourceManager.getPixel(65, 3));
		rightSprite = new Sprite(columnA, ResourceManager.getPixel(66, 4), ResourceManager.getPixel(66, 5), ResourceManager.getPixel(65, 1));
		leftSprite = new Sprite(columnA, ResourceManager.getPixel(66, 2), ResourceManager.getPixel(66, 3), ResourceManager.getPixel(65, 1));
		jumpSprite = new Sprite(columnA, ResourceManager.getPixel(66, 6), ResourceManager.getPixel(66, 7), ResourceManager.getPixel(65, 0));
		fallSprite = new Sprite(columnA, ResourceManager.getPixel(66, 8), ResourceManager.getPixel(66, 9), ResourceManager.getPixel(65, 0));
		landSprite = new Sprite(columnA, ResourceManager.getPixel(66, 10), ResourceManager.getPixel(66, 11), ResourceManager.getPixel(65, 4));
		hurtSprite = new Sprite(columnA, ResourceManager.getPixel(66, 12), ResourceManager.getPixel(66, 13), ResourceManager.getPixel(65, 5));
		climbSprite = new Sprite(columnA, ResourceManager.getPixel(66, 14), ResourceManager.getPixel(66, 15), ResourceManager.getPixel(65, 6));
		dropSprite = new Sprite(columnA, ResourceManager.getPixel(66, 16), ResourceManager.getPixel(66, 17), ResourceManager.getPixel(65, 6));
		fastSprite = new Sprite(columnB, ResourceManager.getPixel(66, 18), ResourceManager.getPixel(66, 19), ResourceManager.getPixel(65, 7));
	}

	// ---------------------------------------------------------------
	// Mode / direction control
	// ---------------------------------------------------------------

	public static final void setMode(int m) {
		mode = m;
	}

	private static final void checkBounds() {
		// Only a standing character is checked. It turns to face the edge it overhangs by more
		// than edgeMargin: direction 2 past the right edge, 1 past the left.
		if (mode == 0) {
			int idx = Terrain.getSegmentIndex(position);
			NumberedTile seg = Terrain.getSegment(idx);
			if (centerX + margin > seg.x + seg.mWidth - edgeMargin) {
				direction = 2;
				mode = 2;
			} else if (centerX + margin < seg.x - sideSize + edgeMargin) {
				direction = 1;
				mode = 2;
			}
		}
	}

	// ---------------------------------------------------------------
	// Position / state queries
	// ---------------------------------------------------------------

	public static final int getPosition() {
		return position;
	}

	/**
	 * Returns the next velocity, not a position. It adds speedLow on the ground and speedHigh in
	 * the air, capped at maxSpeed, or one more while a combo is running.
	 */
	private static final int computeNextX() {
		int added = (!isHolding() && !isFalling()) ? speedLow : speedHigh;
		if (velocity + added < maxSpeed) {
			return velocity + added;
		} else if (ComboDisplay.hitActive) {
			return maxSpeed + 1;
		} else {
			return maxSpeed;
		}
	}

	// friction percentage used when the character bounces off a side boundary
	private static int friction;

	private static final int decelerate() {
		int next;
		// speedLow comes off before friction. For example, velocity 20, speedLow 2 and friction 25
		// give 18, then 18 - 4 = 14.
		velocity = velocity - speedLow;
		if ((velocity * friction) / 100 > 0) {
			next = velocity - (velocity * friction) / 100;
		} else {
			// When the friction share rounds down to 0 the speed still drops by 1, so repeated
			// bounces always reach 0.
			next = velocity - 1;
		}
		if (next < 0) {
			next = 0;
		}
		return next;
	}

	// ---------------------------------------------------------------
	// Per-frame update
	// ---------------------------------------------------------------

	// extra tolerance at the segment edges
	private static final int sideMargin = 0;

	private static final int moveX(int dir) {
		if (dir == 1) {
			if (centerX - velocity + margin <= limitLeft) {
				// The overshoot is mirrored back inside the limit. For example, limitLeft 10,
				// margin 2, centerX 12 and velocity 6 overshoot by 2, which puts the edge at 12.
				// The overflow uses the speed before decelerate, and the direction flips.
				int overflow = limitLeft - (centerX - velocity + margin);
				velocity = decelerate();
				direction = 2;
				return limitLeft + overflow - margin;
			}
			return centerX - velocity;
		} else if (dir == 2) {
			if (centerX + velocity >= limitRight - sideSize - margin) {
				int overflow = centerX + velocity - (limitRight - sideSize - margin);
				velocity = decelerate();
				direction = 1;
				return (limitRight - sideSize - margin) - overflow;
			}
			return centerX + velocity + 0;
		}
		return centerX;
	}

	private static final boolean overlapsSegment(int segIdx) {
		// Once the game is finished nothing overlaps, so the character keeps falling.
		if (GameController2.finished) {
			return false;
		}
		NumberedTile seg = Terrain.getSegment(segIdx);
		return centerX + margin + sideSize >= seg.x - sideMargin
				&& centerX + margin < seg.x + seg.mWidth + sideMargin;
	}

	private static final int pickAccel() {
		if (velocity > threshold) {
			return accelFast;
		}
		return slowAccel;
	}

	/** Slows the character down and advances its horizontal position. */
	public static final void tick() {
		// velocity never goes below 0.
		if (velocity - pickAccel() > 0) {
			velocity -= pickAccel();
		} else {
			velocity = 0;
		}
		centerX = moveX(direction);
		if (!isHolding() && !isFalling()) {
			// Walking off the segment at hazardLevel starts a fall.
			if (!overlapsSegment(GameController2.hazardLevel)) {
				mode = MODE_GLIDE;
			}
			// This runs after the fall check, so a character that stops in the same tick ends up
			// idle instead.
			if (velocity == 0) {
				mode = 0;
				checkBounds();
			}
		}
	}

	/** Changes the horizontal direction of movement, caps velocity when turning around. */
	public static final void setDirection(int dir) {
		// Turning around caps the speed at velocityCap before accelerating again.
		if (direction != dir && velocity > velocityCap) {
			velocity = velocityCap;
		}
		direction = dir;
		// In the air the mode is kept, so steering does not interrupt a jump or fall.
		if (!isHolding() && !isFalling()) {
			mode = 1;
			fastMode = false;
		}
		velocity = computeNextX();
		centerX = moveX(direction);
		if (!isHolding() && !isFalling() && !overlapsSegment(GameController2.hazardLevel)) {
			mode = MODE_GLIDE;
		}
	}

	/** Accumulates the scroll distance from the terrain. */
	public static final void addDistance(long delta, boolean advance) {
		position += Terrain.advance(advance);
		// Reaching the bottom edge, counting this tick's fall speed, ends the game and clears the
		// combo.
		if (position + bottomMargin + carry >= Display2.getHeight()) {
			ComboDisplay.combo = 0;
			GameController2.finished = true;
			setMode(MODE_GLIDE);
		} else if (mode == 0 && position > 3 * Display2.getHeight() / 4) {
			mode = 3;
		}
	}

	/** Returns true if the character is in one of the rising states. */
	public static final boolean isHolding() {
		if (mode == 6 || mode == 4 || mode == 5) {
			return true;
		}
		return false;
	}

	/** Returns true if the character is currently falling. */
	public static final boolean isFalling() {
		if (mode == MODE_GLIDE) {
			return true;
		}
		return false;
	}

	/** Starts a jump whose strength depends on the current velocity. */
	public static final void jump() {
		if (!isHolding() && !isFalling()) {
			if (!GameController2.restoring && Input.held == 0) {
				GameController2.inputEnabled = false;
			}
			// Jump speed is velocity times scale in tenths: velocity 12 and scale 15 give 18.
			int jumpHeight = (velocity * scale) / 10;
			if (jumpHeight > holdLimit) {
				// Mode 6 needs a velocity of at least bigThresh. Sparks also need midThresh, a
				// test that only runs inside this branch.
				if (velocity >= bigThresh) {
					mode = 6;
					fastMode = true;
					if (velocity >= midThresh) {
						bigHit = true;
					}
					carry = jumpHeight;
				} else {
					mode = 5;
					carry = jumpHeight;
					fastMode = false;
				}
			} else {
				// A skipHeld jump uses mode 5 and consumes the flag. Otherwise it uses mode 4 with
				// stuck set, which keeps the hurt sprite through the fall until landing clears it.
				if (GameController2.skipHeld) {
					mode = 5;
					GameController2.skipHeld = false;
				} else {
					mode = 4;
					stuck = true;
				}
				// In single mode a standing jump uses percentOf(holdLimit, 120) instead of
				// holdLimit.
				if (GameController2.gameMode == GameController2.modeSingle && velocity == 0) {
					carry = GameController2.percentOf(holdLimit, 120);
				} else {
					carry = holdLimit;
				}
				fastMode = false;
			}
			// lastCarry caps the fall speed in handleLanding.
			lastCarry = carry;
			if (!GameController2.restoring) {
				pendingFlag = true;
			}
		}
	}

	/** Moves the character upward while it is rising, then switches it to falling. */
	public static final void rise() {
		if (isHolding()) {
			if (carry > 0) {
				if (bigHit && ComboDisplay.lastInput > 0 && ComboDisplay.hitActive) {
					Sprites.spawn(centerX + margin + (sideSize >> 1), position);
				}
				// carry is first cut to a multiple of step, then reduced by step per tick, so the
				// starting value is never moved. For example, carry 17 with step 5 moves up 15, 10
				// and 5, then 0, and the next tick switches to falling.
				if (carry > step) {
					if (carry % step != 0) {
						carry -= carry % step;
					} else {
						carry -= step;
					}
				} else {
					carry = 0;
				}
				position -= carry;
			} else {
				carry = 0;
				mode = MODE_GLIDE;
			}
		}
	}

	/** Moves the falling character down and detects whether it has landed on a platform. */
	public static final void handleLanding() {
		if (isFalling()) {
			if (bigHit) {
				if (ComboDisplay.lastInput > 0 && ComboDisplay.hitActive) {
					Sprites.spawn(centerX + margin + (sideSize >> 1), position + bottomMargin);
				}
			}
			// hazardLevel is used as a segment index, so it is clamped to at least 0.
			if (GameController2.hazardLevel < 0) {
				GameController2.hazardLevel = 0;
			}
			// Fall speed grows by bounce per tick, up to the jump's starting speed.
			if (carry < lastCarry) {
				if (carry + bounce <= lastCarry) {
					carry += bounce;
				} else {
					carry = lastCarry;
				}
			}
			NumberedTile seg = Terrain.getSegment(GameController2.hazardLevel);
			int segTop = 0;
			if (seg != null) {
				segTop = seg.number;
			}
			// Screen Y of the segment top: the terrain bottom, less the part of the play area
			// below the screen, less one row height plus gap per segment number.
			int segScreenY = Terrain.getBottom() - (GameController2.screenHeight - Display2.getHeight()) - segTop * (Terrain.getRowHeight() + Terrain.getRowGap());
			// Tests two fall steps ahead of the feet, and landing snaps the feet onto the segment
			// top. With no segment the character keeps falling.
			if (position + (carry << 1) + bottomMargin > segScreenY && seg != null) {
				// Outside the segment horizontally, or after the game is finished, the fall
				// continues.
				if (centerX + margin + sideSize < seg.x || centerX + margin >= seg.x + seg.mWidth || GameController2.finished) {
					position += carry;
				} else {
					// The segment number is reported as the tier reached, which drives the combo.
					ComboDisplay.setInput(segTop);
					position = segScreenY - bottomMargin;
					carry = 0;
					if (velocity == 0) {
						mode = 0;
					} else {
						mode = 1;
					}
					// With no key held, the left and right held flags are cleared.
					if (Input.held == 0) {
						GameController2.leftHeld = false;
						GameController2.rightHeld = false;
					}
					stuck = false;
					bigHit = false;
					checkBounds();
					if (!GameController2.restoring && pendingFlag) {
						pendingFlag = false;
						failCount++;
						// Only the third counted landing triggers action 1, and only while flag 1
						// is unset.
						if (failCount == 3 && !GameController2.isFlagSet(1)) {
							GameController2.setPendingAction(1);
							return;
						}
					}
				}
			} else {
				position += carry;
			}
		}
	}

	// ---------------------------------------------------------------
	// Rendering
	// ---------------------------------------------------------------

	/** Draws the character's sprite on screen according to its current state. */
	public static final void drawSprite() {
		// drawSprite and getSpriteWidth must map each mode and direction to the same sprite. Mode
		// 7 reuses the sprite chosen by stuck, fastMode or direction.
		switch (mode) {
		case 0:
			idleSprite.draw();
			break;
		case 1:
			if (direction == 1) {
				leftSprite.draw();
			} else {
				rightSprite.draw();
			}
			break;
		case 2:
			if (direction == 1) {
				jumpSprite.draw();
			} else {
				fallSprite.draw();
			}
			break;
		case 3:
			landSprite.draw();
			break;
		case 4:
			hurtSprite.draw();
			break;
		case 5:
			if (direction == 1) {
				climbSprite.draw();
			} else {
				dropSprite.draw();
			}
			break;
		case 6:
			fastSprite.draw();
			break;
		case 7:
			if (stuck) {
				hurtSprite.draw();
			} else if (fastMode) {
				fastSprite.draw();
			} else if (direction == 1) {
				climbSprite.draw();
			} else {
				dropSprite.draw();
			}
			break;
		default:
			break;
		}
	}

	private static final int getSpriteWidth() {
		int w = 0;
		switch (mode) {
		case 0:
			w = idleSprite.getWidth();
			break;
		case 1:
			if (direction == 1) {
				w = leftSprite.getWidth();
			} else {
				w = rightSprite.getWidth();
			}
			break;
		case 2:
			if (direction == 1) {
				w = jumpSprite.getWidth();
			} else {
				w = fallSprite.getWidth();
			}
			break;
		case 3:
			w = landSprite.getWidth();
			break;
		case 4:
			w = hurtSprite.getWidth();
			break;
		case 5:
			if (direction == 1) {
				w = climbSprite.getWidth();
			} else {
				w = dropSprite.getWidth();
			}
			break;
		case 6:
			w = fastSprite.getWidth();
			break;
		case 7:
			if (stuck) {
				w = hurtSprite.getWidth();
			} else if (fastMode) {
				w = fastSprite.getWidth();
			} else if (direction == 1) {
				w = climbSprite.getWidth();
			} else {
				w = dropSprite.getWidth();
			}
			break;
		default:
			break;
		}
		return w;
	}

	/** Draws the character's image block at the player's position. */
	public static final void render() {
		// The fast states draw from columnB, 2 px further left. Every state is drawn 2 px below
		// position.
		if (mode == 6 || (mode == 7 && fastMode)) {
			Display2.drawSpriteOnCanvas(columnB, centerX - 2, position + 2, getSpriteWidth());
		} else {
			Display2.drawSpriteOnCanvas(columnA, centerX, position + 2, getSpriteWidth());
		}
	}
}
