/*
 * Steps a frame index from start through count frames by wall-clock time; draw advances the index,
 * and getWidth wraps and returns it.
 */
package unnamed;

public final class Sprite {
  private int start;
  private int count;
  private int index;
  private long frameDuration;
  private long cycleDuration;
  private long elapsed;
  private long startTime;

  public Sprite(int unused, int start, int count, int frameDuration) {
    this.start = start;
    this.count = count;
    this.frameDuration = frameDuration;
    cycleDuration = this.frameDuration * this.count;
    elapsed = 0L;
    restartCycle();
  }

  private void restartCycle() {
    index = start;
    startTime = System.currentTimeMillis();
  }

  public final void draw() {
    long now = System.currentTimeMillis() - startTime;
    if (count > 0) {
      elapsed = now;
      if (elapsed >= cycleDuration) {
        elapsed %= cycleDuration;
        restartCycle();
      }

      // This advances at most one frame per call, so with 100 ms frames the index becomes start +
      // 1 after more than 100 ms have passed.
      if (elapsed > (index - start + 1) * frameDuration) {
        index++;
      }
    }
  }

  public final int getWidth() {
    if (index >= start + count) index = start;
    return index;
  }
}
