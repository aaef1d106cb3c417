package tinbrain;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Display2;
import unnamed.GameController;

/**
 * The MIDlet the phone starts: shows the game's canvas, reads the application
 * properties and starts the game loop; pause and destroy go to the game.
 */
public final class Midlet extends MIDlet {

	public static Midlet instance;

	public static Display display;

	private boolean started;

	public Midlet() {
		instance = this;
	}

	protected void startApp() {
		display = Display.getDisplay(this);
		// startApp runs again after every pause. Only the first call shows the canvas, reads the
		// properties and starts the loop; later calls only bring the canvas back.
		if (started) {
			display.setCurrent(Display2.getCanvas());
			return;
		}
		started = true;
		Display2.show(this);
		GameController.loadAppProperties();
		GameController.startRunner();
	}

	protected void pauseApp() {
		Display2.onHide();
	}

	protected void destroyApp(boolean unconditional) {
		GameController.stopGame();
	}
}
