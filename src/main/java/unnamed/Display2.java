/*
 * Runs a MIDP game's frame loop, key input and drawing helpers, with all state held in static
 * fields shared by the loop thread and the key and paint callbacks. run calls tick repeatedly:
 * tick latches keys, steps the game controller, forces a synchronous repaint and sleeps to keep
 * frames near 55 ms apart. The repaint path, renderFrame then drawFrame, paints the controller's
 * scene, then soft-key labels, an optional FPS readout and a timed centre message. Key events
 * become bit masks in keyState, and game code reads the lastKeyState snapshot through isKeyDown
 * and the consume methods. A small clip stack, sprite-frame drawing from resource 61 and
 * fixed-point arithmetic round it out.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import tinbrain.Midlet;

public final class Display2 implements Runnable {
  /**
   * The loop in run continues while this is true; once it is cleared the loop ends and the MIDlet
   * is destroyed.
   */
  public static volatile boolean running;
  private static int frameCount;
  /**
   * Seeded with the wall clock when run starts, then grows only by gaps between paints that are
   * under 880 ms while the canvas is shown, so long stalls are not counted.
   */
  private static long elapsedTime;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Set once setScreenSize applies a change; from then on initScreenSize ignores its arguments.
   */
  private static boolean sizeLocked;
  /**
   * Copy of releasedKeys taken at the most recent release; it stays set until clearHeldKeys,
   * unlike releasedKeys, which latchKeys empties.
   */
  private static int heldKeys;
  private static int releasedKeys;
  /**
   * Bits: 1 up, 2 right, 4 down, 8 left, 16 fire, 32 to 16384 the digits 0 to 9, 32768 star, 65536
   * pound; soft keys go to softKeyBits as 131072 and 262144 instead.
   */
  public static int keyState;
  /**
   * Snapshot taken before released keys are removed, so a key pressed and released within one tick
   * still reads as down for that tick.
   */
  private static int lastKeyState;
  private static Canvas canvas;
  private static Graphics graphics;
  /**
   * Face 64 is proportional, style 1 bold and size 0 medium; plainFont uses plain style and size
   * 8, small.
   */
  public static final Font titleFont = Font.getFont(64, 1, 0);
  public static final Font labelFont = Font.getFont(64, 1, 0);
  public static final Font plainFont = Font.getFont(64, 0, 8);
  public static final int titleFontHeight = ResourceManager.getFontHeight(titleFont),
      labelFontHeight = ResourceManager.getFontHeight(labelFont),
      plainFontHeight = ResourceManager.getFontHeight(plainFont);
  private static int softKeyBits;
  /**
   * Row per soft-key label: a negative byte 2 means bytes 0 and 1 hold a text id as a short,
   * otherwise byte 2 is the image id to draw.
   */
  public static byte[][] spriteTable;
  public static int leftSoftKeyIndex = -1;
  public static int rightSoftKeyIndex = -1;
  public static Font currentFont = plainFont;
  public static boolean hudReady;
  public static boolean swapSoftKeys;
  /**
   * Holds at most 8 nested saves; clipDepth -1 means the stack is empty.
   */
  private static final int[][] clipStack = new int[8][4];
  private static int clipDepth = -1;
  private static final int[] currentClip = new int[4];
  private static final int[] clipTemp = new int[4];
  /**
   * Time from the end of the previous sleep to the start of this one, which covers the logic step
   * and the repaint.
   */
  public static long frameDelta;
  private static long lastFpsTime;
  private static long lastPaintTime;
  private static int fpsCountdown = 16;
  private static String fpsText;
  private static String messageText;
  private static int messageTimer;
  /**
   * Bits toggled by the key sequence; bit 1 turns on the FPS readout.
   */
  private static int featureFlags;
  // key masks that, entered in this order, arm the feature toggles
  private static final int[] cheatSequence = new int[] {65536, 128, 32, 32};
  /**
   * Number of cheatSequence entries matched so far.
   */
  private static int cheatIndex;
  private static long loopStartTime, lastSleepEnd;
  private static long sleepMs;
  private static boolean paused;

  static {
    new Random();
  }

  /**
   * After one change is applied, a further call with different sizes does nothing, since
   * initScreenSize is locked.
   */
  public static final void setScreenSize(int width, int height) {
    if (width != screenWidth || height != screenHeight) {
      initScreenSize(width, height);
      sizeLocked = true;
    }
  }

  public static final void initScreenSize(int width, int height) {
    if (!sizeLocked) {
      screenWidth = width;
      screenHeight = height;
    }
  }

  public static final void show(MIDlet dlet) {
    canvas = new GameCanvas();
    Display.getDisplay(dlet).setCurrent(canvas);
  }

  private static final void latchKeys() {
    lastKeyState = keyState;
    // Keys released since the last latch are dropped only now, after the snapshot, so short taps
    // are not lost.
    keyState = keyState & ~releasedKeys;
    releasedKeys = 0;
  }

  public static final void clearKeys() {
    softKeyBits = 0;
    releasedKeys = 0;
    keyState = 0;
    lastKeyState = 0;
  }

  public static final int takeSoftKeyBits() {
    int bits = softKeyBits;
    softKeyBits = 0;
    return bits;
  }

  public static final void renderFrame(Graphics g) {
    graphics = g;
    // Drawing holds the Graphics monitor for the whole frame.
    synchronized (g) {
      drawFrame();
    }
  }

  private static void drawFrame() {
    // Resets the clip to the full screen, since earlier clip-stack calls may have left it
    // narrowed.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    try {
      // Errors from the scene painter are swallowed so the overlays still draw and frameCount
      // still advances.
      GameController.paint(graphics);
    } catch (Throwable e1) {
    }
    if (!hudReady) drawSoftKeyLabels();

    long now = System.currentTimeMillis();
    if (hasFlag(1)) {
      // Every 16 frames: elapsed >> 4 gives ms per frame, and 1024000 / perFrame is fps times
      // 1024, rounded by +512 >> 10; e.g. 800 ms gives 50, then 20480, then 20992 >> 10 = 20 fps.
      // A perFrame of 0 is skipped to avoid dividing by zero.
      if (--fpsCountdown == 0) {
        fpsCountdown = 16;
        int elapsed = (int) (now - lastFpsTime);
        lastFpsTime = now;
        int perFrame;
        if ((perFrame = elapsed >> 4) > 0)
          fpsText = Integer.toString(((1024000 / perFrame) + 512) >> 10);
      }

      if (fpsText != null) {
        graphics.setColor(-1);
        graphics.setFont(plainFont);
        // Anchor 20 is TOP | LEFT.
        graphics.drawString(fpsText, 20, 20, 20);
      }
    }

    accumulateTime(now);
    if (messageTimer > 0) {
      // Black band under white text; anchor 17 is TOP | HCENTER, and the message stays for 30
      // painted frames.
      graphics.setColor(-16777216);
      graphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, plainFontHeight + 4);
      graphics.setColor(-1);
      graphics.setFont(plainFont);
      graphics.drawString(messageText, screenWidth >> 1, screenHeight >> 1, 17);
      messageTimer--;
    }

    ++frameCount;
    // Clearing paused lets the next tick step game logic again, so logic advances at most once per
    // completed paint; if no paint happens, ticks only retry the repaint.
    paused = false;
  }

  private static final void accumulateTime(long now) {
    if (canvas.isShown()) {
      long delta;
      // abs guards against the clock stepping backwards, and gaps of 880 ms or more, such as while
      // hidden, are dropped.
      if ((delta = Math.abs(now - lastPaintTime)) < 880L) elapsedTime += delta;
      lastPaintTime = now;
    }
  }

  private static void drawSoftKeyLabels() {
    graphics.setFont(currentFont);
    // offset stays 0 here; labels sit 3 px in from either side, bottom-anchored at the last row.
    int offset = 0;
    int baseY = screenHeight - 1;
    if (leftSoftKeyIndex != -1) {
      byte code;
      if ((code = spriteTable[leftSoftKeyIndex][2]) < 0) {
        int textId = ResourceManager.readShort(spriteTable[leftSoftKeyIndex], 0);
        GameController2.drawTextLine(
            graphics, 3, baseY + offset + 0, ResourceManager.getText(textId), true);
      } else drawSpriteAligned(code, 3, baseY - offset, true, Graphics.LEFT | Graphics.BOTTOM);
    }

    if (rightSoftKeyIndex != -1) {
      byte code;
      if ((code = spriteTable[rightSoftKeyIndex][2]) < 0) {
        int textId = ResourceManager.readShort(spriteTable[rightSoftKeyIndex], 0);
        GameController2.drawTextLine(
            graphics,
            screenWidth - 3,
            baseY + offset + 0,
            ResourceManager.getText(textId),
            false);
      } else
        drawSpriteAligned(
            code, screenWidth - 3, baseY - offset, true, Graphics.RIGHT | Graphics.BOTTOM);
    }
  }

  public static final boolean hasFlag(int bit) {
    return (featureFlags & (1 << bit)) != 0;
  }

  private static void showMessage(String text) {
    // Repaints and yields at once so the message shows even before the next frame.
    messageText = text;
    messageTimer = 30;
    repaintCanvas();
    Thread.yield();
  }

  public static final long getElapsedTime() {
    return elapsedTime;
  }

  private static void tick() {
    // Key latching and the controller step run only when the previous repaint has finished; their
    // errors are swallowed so the loop keeps going.
    if (!paused) {
      try {
        latchKeys();
        GameController.tick();
      } catch (Throwable e1) {
      }
      paused = true;
    }

    if (paused) repaintCanvas();

    loopStartTime = System.currentTimeMillis();
    frameDelta = Math.abs(loopStartTime - lastSleepEnd);
    // Sleep fills the rest of a 55 ms frame, clamped to 2..55; e.g. 20 ms of work sleeps 35, and
    // 60 ms of work still sleeps 2.
    sleepMs = clampLong(55L - frameDelta, 2L, 55L);
    try {
      Thread.sleep(sleepMs);
    } catch (InterruptedException e1) {
    }
    lastSleepEnd = System.currentTimeMillis();
  }

  public static final void repaintCanvas() {
    if (canvas != null) {
      canvas.repaint();
      canvas.serviceRepaints();
    }
  }

  public static final void touchTimer() {
    accumulateTime(System.currentTimeMillis());
  }

  public static final void onKeyEvent(int keyCode) {
    int mask = gameActionToMask(keyCode);
    // The key sequence is tracked only outside game state 0; once fully matched, the next key is
    // checked against 6 masks in resource 7 column 0, a match toggles that feature, and the index
    // resets.
    if (GameController.getGameState() != 0) {
      if (cheatIndex == cheatSequence.length) {
        for (int i2 = 0; i2 < 6; i2++)
          if (mask == ResourceManager.getPixel(7, i2, 0)) {
            toggleFeature(i2);
            break;
          }
        cheatIndex = 0;
      }

      // After a reset, this same key is compared with the first entry, so it can start a new
      // match.
      if (cheatSequence[cheatIndex] == mask) ++cheatIndex;
      else cheatIndex = 0;
    }

    if (mask != 0) {
      keyState |= mask;
    } else {
      // -6 and -7 are the soft key codes
      if (keyCode == -6) softKeyBits |= swapSoftKeys ? 262144 : 131072;
      if (keyCode != -7) return;
      softKeyBits |= swapSoftKeys ? 131072 : 262144;
    }
  }

  private static void toggleFeature(int index) {
    int bit = 1 << index, msg;
    if ((featureFlags & bit) != 0) {
      featureFlags &= ~bit;
      // Text 102 is shown on disable and 101 on enable, after the feature's name text from
      // resource 7 column 1.
      msg = 102;
    } else {
      featureFlags |= bit;
      msg = 101;
    }

    showMessage(
        new StringBuffer()
            .append(ResourceManager.getText(ResourceManager.getPixel(7, index, 1)))
            .append(" ")
            .append(ResourceManager.getText(msg))
            .toString());
    GameController.refreshSelection();
  }

  public static final void releaseKey(int keyCode) {
    releasedKeys |= gameActionToMask(keyCode);
    // heldKeys becomes every key released since the last latch, not just this one.
    heldKeys = releasedKeys;
  }

  public static final boolean wasReleased(int mask) {
    return (heldKeys & mask) != 0;
  }

  public static final void clearHeldKeys() {
    heldKeys = 0;
  }

  private static boolean hasPendingKeys() {
    return keyState != 0;
  }

  public static final boolean consumeAnyKey() {
    // Checks keyState rather than the snapshot, so any unconsumed key, or failing that any soft
    // key, counts and is cleared.
    if (hasPendingKeys()) {
      clearKeys();
      return true;
    }

    return takeSoftKeyBits() != 0;
  }

  public static final boolean isKeyDown(int mask) {
    // Reads the per-tick snapshot; consume methods clear keyState instead, so a consumed key is
    // gone from the next snapshot unless pressed again.
    return (lastKeyState & mask) != 0;
  }

  private static boolean checkUpKey() {
    // 0x81 is up or digit 2; 0x2004 below is down or digit 8, and 0x410 is fire or digit 5.
    return (0x81 & lastKeyState) != 0;
  }

  private static boolean checkDownKey() {
    return (0x2004 & lastKeyState) != 0;
  }

  private static boolean checkSelectKey() {
    return (0x410 & lastKeyState) != 0;
  }

  public static final boolean consumeKey(int mask) {
    if (isKeyDown(mask)) {
      keyState &= ~mask;
      return true;
    }
    return false;
  }

  public static final boolean consumeUpKey() {
    if (checkUpKey()) {
      keyState &= ~0x81;
      return true;
    }
    return false;
  }

  public static final boolean consumeDownKey() {
    if (checkDownKey()) {
      keyState &= ~0x2004;
      return true;
    }
    return false;
  }

  public static final boolean consumeSelectKey() {
    if (checkSelectKey()) {
      keyState &= ~0x410;
      return true;
    }
    return false;
  }

  private static final int keyCodeToMask(int keyCode) {
    switch (keyCode) {
      case 35:
        return 65536;
      case 42:
        return 32768;
      case 48:
        return 32;
      case 49:
        return 64;
      case 50:
        return 128;
      case 51:
        return 256;
      case 52:
        return 512;
      case 53:
        return 1024;
      case 54:
        return 2048;
      case 55:
        return 4096;
      case 56:
        return 8192;
      case 57:
        return 16384;
      default:
        return 0;
    }
  }

  private static final int gameActionToMask(int keyCode) {
    int mask;
    // Digit, star and pound codes map directly and never reach getGameAction.
    if ((mask = keyCodeToMask(keyCode)) != 0) return mask;

    // Soft keys return 0 so onKeyEvent routes them to softKeyBits.
    if (keyCode == -6 || keyCode == -7) return 0;

    int action = 0;
    try {
      // A code getGameAction rejects leaves action 0, giving mask 0.
      action = canvas.getGameAction(keyCode);
    } catch (Exception e2) {
    }

    switch (action) {
      case Canvas.LEFT:
        return 8;
      case Canvas.DOWN:
        return 4;
      case Canvas.UP:
        return 1;
      case Canvas.RIGHT:
        return 2;
      case Canvas.FIRE:
        return 16;
    }

    return 0;
  }

  public static final void onHide() {
    try {
      GameController.onHide();
    } catch (Exception e1) {
    }
  }

  public final void run() {
    running = true;
    // All timers start at now so the first frame and time deltas are small.
    long now = System.currentTimeMillis();
    lastSleepEnd = now;
    lastPaintTime = now;
    elapsedTime = now;
    while (running) tick();
    Midlet.instance.notifyDestroyed();
  }

  public static final void setSoftKeyLabels(int left, int right) {
    boolean swap;
    // With swapSoftKeys, the two label indexes change sides.
    leftSoftKeyIndex = (swap = swapSoftKeys) ? right : left;
    rightSoftKeyIndex = swap ? left : right;
  }

  public static final void drawImage(int id, int x, int y, int anchor) {
    drawTile(graphics, id, x, y, true, anchor);
  }

  public static final void drawSpriteAligned(int id, int x, int y, boolean flip, int anchor) {
    drawTile(graphics, id, x, y, flip, anchor);
  }

  private static void drawTile(Graphics g, int id, int x, int y, boolean flip, int anchor) {
    int type;
    // Type 1 is an Image, type 4 a raw ARGB int array drawn with its width as scan length; type 5
    // and any other type draw nothing.
    if ((type = ResourceManager.getResourceType(id)) == 1) {
      g.drawImage(ResourceManager.getImage(id), x, y, anchor);
      return;
    }
    if (type == 4) {
      int width = ResourceManager.getImageWidth(id);
      GraphicsUtil.drawRgbClipped(
          g,
          ResourceManager.getIntArray(id),
          x,
          y,
          width,
          ResourceManager.getImageHeight(id),
          width,
          flip,
          anchor);
      return;
    }
    if (type == 5) return;
  }

  public static final void drawSpriteOnCanvas(int spriteId, int x, int y, int frame) {
    drawSpriteFrame(graphics, spriteId, x, y, frame);
  }

  // Each sprite entry in resource 61 is 5 bytes: image, frame count, anchor x, anchor y, frame height
  public static final void updateSpriteBounds() {
    // Rewrites each entry in place, skipping those with a negative image byte: byte 4 becomes
    // image height / frame count, and x anchor -2 or -3 becomes half or full width, y anchor -2 or
    // -5 half or full frame height. E.g. 40x96, 3 frames, -2, -5 gives 32, 20, 32. drawSpriteFrame
    // relies on these resolved values.
    byte[] bs = ResourceManager.getBytes(61);
    for (int i1 = 0; i1 < 21; ++i1) {
      int i2 = i1 * 5;
      byte b1;
      if ((b1 = bs[i2 + 0]) >= 0) {
        byte b2 = bs[i2 + 2];
        byte b3 = bs[i2 + 3];
        byte b4 = bs[i2 + 1];
        int width = ResourceManager.getImageWidth(b1);
        int imageHeight,
            h = (imageHeight = ResourceManager.getImageHeight(b1)) / b4,
            offsetX,
            offsetY;
        if (b2 == -2) offsetX = width >> 1;
        else if (b2 == -3) offsetX = width;
        else offsetX = b2;
        if (b3 == -2) offsetY = h >> 1;
        else if (b3 == -5) offsetY = h;
        else offsetY = b3;
        bs[i2 + 4] = (byte) h;
        bs[i2 + 2] = (byte) offsetX;
        bs[i2 + 3] = (byte) offsetY;
      }
    }
  }

  public static final void drawSpriteFrame(Graphics g, int spriteId, int x, int y, int frame) {
    byte[] bs = ResourceManager.getBytes(61);
    // Frames are stacked vertically; the image is shifted up by frame * frame height inside a
    // one-frame clip window, so frame 2 of height 32 draws 64 px higher.
    int i5 = spriteId * 5,
        b1 = bs[i5 + 0],
        b2 = bs[i5 + 2],
        b3 = bs[i5 + 3],
        b4 = bs[i5 + 4],
        width = ResourceManager.getImageWidth(b1),
        i6 = x - b2,
        i7 = y - b3;
    // For a different Graphics, the clip is narrowed with clipRect and then restored; anchor 16 |
    // 4 is TOP | LEFT.
    if (g != graphics) {
      pushClip(g);
      g.clipRect(i6, i7, width, b4);
      drawTile(g, b1, i6, i7 - frame * b4, true, 16 | 4);
      popClip(g);
      return;
    }

    resetClip();
    // On the canvas, the frame is drawn only if its window overlaps the saved clip.
    if (clipIntersects(i6, i7, width, b4))
      drawImage(b1, i6, i7 - (frame * b4), Graphics.LEFT | Graphics.TOP);
    popClipOnCanvas();
  }

  public static final int getSpriteWidth(int i1) {
    // Width of the whole image, which equals the frame width since frames are stacked vertically.
    return ResourceManager.getImageWidth(ResourceManager.getPixel(61, i1, 0));
  }

  public static final int getSpriteHeight(int i1) {
    return ResourceManager.getPixel(61, i1, 4);
  }

  public static final int getSpriteFrameCount(int i1) {
    return ResourceManager.getPixel(61, i1, 1);
  }

  // fixed point with 10 fractional bits
  public static final int multiplyFixed(int a, int b) {
    // Values carry 10 fractional bits, and the long product avoids overflow: 1.5 (1536) times 2.0
    // (2048) gives 3072, which is 3.0. In divideFixed, b of 0 throws ArithmeticException.
    return (int) ((long) a * b >> 10);
  }

  public static final int divideFixed(int a, int b) {
    return (int) (((long) a << 10) / b);
  }

  private static long clampLong(long value, long low, long high) {
    if (value < low) return low;
    if (value > high) return high;
    return value;
  }

  public static final int getSecondsPart(int ms) {
    // Seconds within the current minute, e.g. 125000 ms gives 5.
    return (ms % 60000) / 1000;
  }

  public static final Canvas getCanvas() {
    return canvas;
  }

  public static final Graphics getGraphics() {
    return graphics;
  }

  public static final int getFrameCount() {
    return frameCount;
  }

  public static final int getWidth() {
    return screenWidth;
  }

  public static final int getHeight() {
    return screenHeight;
  }

  public static final int getCanvasHeight() {
    return screenHeight;
  }

  public static final int getCanvasWidth() {
    return screenWidth;
  }

  public static final void resetClip() {
    pushClip(graphics);
  }

  public static final void pushClip(Graphics g) {
    int[] saved;
    ResourceManager.setRect(
        saved = clipStack[++clipDepth], g.getClipX(), g.getClipY(), g.getClipWidth(),
        g.getClipHeight());
  }

  public static final boolean clipIntersects(int x, int y, int w, int h) {
    return intersectClip(graphics, x, y, w, h);
  }

  // Narrows the clip to the saved clip intersected with the rectangle; true if anything remains
  public static final boolean intersectClip(Graphics g, int x, int y, int w, int h) {
    // Starts from the saved clip on top of the stack rather than the current one, so repeated
    // calls after one push do not compound.
    int[] saved = clipStack[clipDepth];
    ResourceManager.copyRect(currentClip, saved);
    intersectRect(currentClip, x, y, w, h);
    setClipFromRect(g, currentClip);
    return !ResourceManager.isRectEmpty(currentClip);
  }

  public static final void popClip(Graphics g) {
    // Restores the top saved clip and removes it from the stack.
    setClipFromRect(g, clipStack[clipDepth--]);
  }

  public static final void popClipOnCanvas() {
    popClip(graphics);
  }

  private static void intersectRect(int[] rect, int x, int y, int w, int h) {
    ResourceManager.setRect(clipTemp, x, y, w, h);
    ResourceManager.intersectRect(rect, clipTemp);
  }

  private static void setClipFromRect(Graphics g, int[] rect) {
    int x = rect[0], y = rect[1];
    // Rectangles hold left, top, right and bottom, converted back to width and height here.
    setClipRect(g, x, y, rect[2] - x, rect[3] - y);
  }

  public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  public static final int stringWidth(String s) {
    // Both text helpers use the Graphics from the last renderFrame, so they need a paint to have
    // happened first.
    return ResourceManager.measureText(s, graphics.getFont());
  }

  public static final int getFontHeight() {
    return graphics.getFont().getHeight();
  }
}
