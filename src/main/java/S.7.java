/*
 * Connects the game to the MIDlet lifecycle. The constructor builds the k canvas and starts its
 * static worker, startApp shows it and clears k.paused, pauseApp sets k.paused, and destroyApp
 * releases everything.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class for the game.
 */
public final class S extends MIDlet {
	private static Display display;
	private static k canvas;

	public S() {
		display = Display.getDisplay(this);

		try {
			canvas = new k(this);
			k.worker.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startApp() {
		display.setCurrent(canvas);
		k.paused = false;
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		k.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		// Release is skipped if construction failed and left canvas null.
		if (canvas != null) {
			k.release();
		}

		canvas = null;

		if (display != null) {
			display.setCurrent(null);
		}

		display = null;
		notifyDestroyed();
	}

}
