package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Tracks player combos and their visual effects (combo count + combo text).
 *
 * Each landing reports the tier that was reached, and consecutive
 * climbs are grouped together into combos. The more tiers climbed,
 * the higher the combo count goes. When the combo ends, the
 * accumulated score is awarded and a phrase for the combo count
 * is shown on screen.
 */
public final class ComboDisplay {

    // combo thresholds that control which phrase is shown to the player
    public static int[] scoreThresholds = { 200, 140, 100, 70, 50, 35, 25, 15, 7, 4 };

    public static long blinkStart;
    public static long lastTick;

    public static int lastInput;
    private static int currentInput;
    
    private static String currentText;
    private static String currentSubText;
    private static int textX1;
    private static int textX2;
    private static int textY;
    
    private static boolean showing;
    public static boolean flashing;
    
    public static int combo;
    public static int blinkCounter;
    
    private static int displayCount;
    
    public static boolean hitActive;

    public static boolean newInput = true;
    static public boolean firstRound = true;
    static public boolean pendingCombo = false;
    static public boolean comboFlag = false;
    static public boolean pendingBonus = false;
    static public int lastRaw = 0;

    // text ids for the phrase strings shown at each combo tier
    private static final int[] textIdsA = { 127, 125, 123, 121, 119, 117, 115, 113, 111, 109 };
    /**
     * All three tables are read at the same index, so textIdsA, textIdsB and scoreThresholds must
     * keep the same length and the same descending tier order.
     */
    private static final int[] textIdsB = { 128, 126, 124, 122, 120, 118, 116, 114, 112, 110 };

    /** Called when the player lands on a platform, so the combo tracker knows which tier was hit. */
    public static final void setInput(int value) {
        currentInput = value;
        hitActive = processInput();
        lastRaw = value;
    }

    /** Checks if the combo window has expired and resets. */
    public static final void update() {
        // A combo lapses once more than 28 ticks have passed since the last climb of two or more
        // tiers.
        if (GameController2.tickCounter - lastTick > 28L) {
            if (pendingCombo) {
                if (GameController2.scoreBonus < combo) {
                    GameController2.scoreBonus = combo;
                }
                newInput = true;
                pendingCombo = false;
                hitActive = false;
                // Only combos of 4 or more are paid on timeout, as the combo squared: a combo of 6
                // adds 36.
                if (combo >= 4) {
                    Terrain.addScore(combo * combo);
                    refreshText();
                }
                if (combo < 4 || !showing) {
                    flashing = false;
                }
                combo = 0;
            }
            if (!showing) {
                flashing = false;
                combo = 0;
                newInput = true;
                hitActive = false;
            }
            firstRound = false;
        }
        if (hitActive) {
            Effects.start();
        } else {
            Effects.reset();
        }
        if (showing) {
            updateBlink();
        }
    }

    // decides how to handle a new input, continue the combo, or start fresh.
    // Returns true if hitActive should be set (combo is continuing).
    private static boolean processInput() {
        // diff is the number of tiers climbed since the last landing. It is negative when the
        // player lands lower.
        int diff = currentInput - lastInput;
        // Climbing fewer than two tiers ends the combo. Landing on the same tier ends it only when
        // no combo is running. Otherwise it falls through, keeping the combo without restarting
        // the window.
        if (diff < 2 && (diff != 0 || newInput)) {
            if (hitActive) {
                if (pendingCombo) {
                    pendingBonus = true;
                    if (GameController2.scoreBonus < combo) {
                        GameController2.scoreBonus = combo;
                    }
                }
                newInput = true;
                if (!pendingBonus) {
                    flashing = false;
                }
                pendingCombo = false;
            }
            hitActive = false;
            // Unlike the timeout path, this pays the square for any count, so a combo of 3 still
            // adds 9.
            Terrain.addScore(combo * combo);
            // Moves the window start back by its full length of 28 ticks.
            lastTick -= 28L;
            Effects.reset();
            lastInput = currentInput;
            refreshText();
            if (combo < 4) {
                flashing = false;
            }
            combo = 0;
            return false;
        }
        if (diff >= 2) {
            lastTick = GameController2.tickCounter;
            // firstRound is true only for the first climb after a fresh start, so the check below
            // marks a combo pending from the second climb on.
            firstRound = newInput;
            newInput = false;
        }
        if (!newInput && !firstRound && currentInput - lastRaw > 0) {
            pendingCombo = true;
            comboFlag = true;
            pendingBonus = true;
        }
        // For example, landing on tier 9 after tier 6 adds 3 to the combo.
        combo += diff;
        displayCount = combo;
        flashing = true;
        lastInput = currentInput;
        return true;
    }

    // looks up the phrases for the current combo count and centers them on screen.
    private static final void refreshText() {
        if (textForCombo(combo) != "") {
            currentText    = textForCombo(combo);
            currentSubText = subtextForCombo(combo);
            if (pendingBonus) {
                showing      = true;
                blinkCounter = 0;
                pendingBonus = false;
            }
            // Shifting by 1 halves the leftover space to center each line. The main text is drawn
            // one line height plus 5 px above textY.
            textY  = (Display2.getHeight() - Display2.plainFont.getHeight()) >> 1;
            textX1 = (Display2.getWidth() - TextUtil.measureWidth(currentText))    >> 1;
            textX2 = (Display2.getWidth() - TextUtil.measureWidth(currentSubText)) >> 1;
        }
    }

    public static final long getLastTick() {
        return lastTick;
    }

    /**
     * Returns the phrase for the highest threshold reached. Counts below 4 give an empty string.
     */
    public static final String textForCombo(int count) {
        for (int i = 0; i < textIdsA.length; i++) {
            if (count >= scoreThresholds[i]) {
                return ResourceManager.getText(textIdsA[i]);
            }
        }
        return "";
    }

    public static final String subtextForCombo(int count) {
        for (int i = 0; i < textIdsB.length; i++) {
            if (count >= scoreThresholds[i]) {
                return ResourceManager.getText(textIdsB[i]);
            }
        }
        return "";
    }

    public static final void reset() {
        Effects.reset();
        newInput     = true;
        firstRound   = true;
        pendingCombo = false;
        comboFlag    = false;
        pendingBonus = false;
        combo        = 0;
        lastTick     = 28L;
        showing      = false;
        flashing     = false;
        blinkStart   = 0L;
        lastInput    = 0;
        currentInput = 0;
        lastRaw      = 0;
        hitActive    = false;
    }

    private static void updateBlink() {
        if (showing) {
            if (blinkStart == 0L) {
                blinkStart = System.currentTimeMillis();
            }
            // After more than a second the text hides, but only on a count that is a multiple of
            // 4, which drawText treats as an off frame.
            if (System.currentTimeMillis() - blinkStart > 1000L && (blinkCounter % 4) == 0) {
                showing    = false;
                flashing   = false;
                blinkStart = 0L;
            }
        }
    }

    /** Draws the current combo count number in the top-right of the screen. */
    public static final void drawCombo() {
        if (flashing) {
            Font comboFont = GameController2.selectFont(1);
            Graphics g = Display2.getGraphics();
            g.setColor(0xFFFFFF);
            g.setFont(comboFont);
            String num = "" + displayCount;
            int w = comboFont.stringWidth(num);
            // Centers icon 28 vertically against the font height. The number sits 1 px from the
            // right edge, and the icon 2 px left of it.
            int h = (comboFont.getHeight() - ResourceManager.getImageHeight(28)) >> 1;
            Display2.drawImage(28, Display2.getWidth() - w - ResourceManager.getImageWidth(28) - 3, h, 0);
            g.drawString(num, 0 + Display2.getWidth() - w - 1, 0, 0);
        }
    }

    /** Draws the combo phrase text (blinks for about a second then disappears). */
    public static final void drawText() {
        blinkCounter++;
        // Every fourth frame is skipped, which makes the text blink.
        if (showing && blinkCounter % 4 != 0 && !GameController2.finished) {
            Graphics g = Display2.getGraphics();
            TextUtil.drawText(g, currentText, textX1, textY - TextUtil.getLineHeight() - 5);
            TextUtil.drawText(g, currentSubText, textX2, textY);
        }
    }
}
