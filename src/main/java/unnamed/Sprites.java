package unnamed;

import java.util.Vector;

public final class Sprites {
  private static Vector particles;
  private static int initialLife;
  private static int velocity;
  private static int gravity;
  private static int jitter;

  public static void init() {
    particles = new Vector();
    initialLife = ResourceManager.getPixel(63, GameController2.playerIndex, 0);
    jitter = ResourceManager.getPixel(63, GameController2.playerIndex, 3);
    velocity = ResourceManager.getPixel(63, GameController2.playerIndex, 1);
    gravity = ResourceManager.getPixel(63, GameController2.playerIndex, 2);
  }

  public static void reset() {
    if (particles != null) particles.removeAllElements();
  }

  public static void spawn(int x, int y) {
    if (particles != null) {
      int offset = GameController2.random.nextInt() % initialLife;
      particles.addElement(new Scroller(x, y, offset));
    }
  }

  public static void update() {
    if (particles != null && particles.size() > 0) {
      for (int i = 0; i < particles.size(); i++) {
        Scroller scroller = (Scroller) particles.elementAt(i);
        scroller.advance(velocity);
        scroller.maxHeight = Math.abs(GameController2.random.nextInt() % jitter);
        if (scroller.y > Display2.getCanvasHeight()) particles.removeElementAt(i--);
      }
    }
  }

  public static void draw() {
    if (particles != null)
      for (int i = 0; i < particles.size(); i++)
        ((Scroller) particles.elementAt(i)).render(gravity);
  }
}
