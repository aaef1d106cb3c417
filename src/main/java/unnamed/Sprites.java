/*
 * Manages a falling particle effect whose parameters come from row playerIndex of resource 63:
 * drift range, fall speed, sprite and frame count. spawn adds a Scroller, update moves each one
 * down by the fall speed, picks a random frame and removes those below the canvas, and draw
 * renders them with the sprite. Before init, every method does nothing because particles is null.
 */
package unnamed;

import java.util.Vector;

public final class Sprites {
  private static Vector particles;
  private static int driftRange;
  private static int fallSpeed;
  private static int sprite;
  private static int frames;

  public static void init() {
    particles = new Vector();
    driftRange = ResourceManager.getPixel(63, GameController2.playerIndex, 0);
    frames = ResourceManager.getPixel(63, GameController2.playerIndex, 3);
    fallSpeed = ResourceManager.getPixel(63, GameController2.playerIndex, 1);
    sprite = ResourceManager.getPixel(63, GameController2.playerIndex, 2);
  }

  public static void reset() {
    if (particles != null) particles.removeAllElements();
  }

  public static void spawn(int x, int y) {
    if (particles != null) {
      // The remainder of nextInt can be negative, so offset falls in (-driftRange, driftRange); a
      // driftRange of 0 throws ArithmeticException.
      int offset = GameController2.random.nextInt() % driftRange;
      particles.addElement(new Scroller(x, y, offset));
    }
  }

  public static void update() {
    if (particles != null && particles.size() > 0) {
      for (int i = 0; i < particles.size(); i++) {
        Scroller scroller = (Scroller) particles.elementAt(i);
        scroller.advance(fallSpeed);
        // abs of the remainder gives a frame in 0..frames-1.
        scroller.frame = Math.abs(GameController2.random.nextInt() % frames);
        // Stepping i back keeps the element shifted into slot i from being skipped.
        if (scroller.y > Display2.getCanvasHeight()) particles.removeElementAt(i--);
      }
    }
  }

  public static void draw() {
    if (particles != null)
      for (int i = 0; i < particles.size(); i++)
        ((Scroller) particles.elementAt(i)).render(sprite);
  }
}
