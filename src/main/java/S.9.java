/*
 * MIDlet lifecycle hooks around one static h instance: the constructor creates it and starts
 * h.a_20, startApp shows it and clears h.a_18, pauseApp sets h.a_18, and destroyApp calls h.a_8
 * and releases the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S
extends MIDlet {
	private static h game;
	public static Display display;

	public S() {

		display = Display.getDisplay(this);
			try {
				game = new h(this);
				// start the game's worker thread
				h.a_20.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public final void startApp() {

		// The same static instance is shown again on each resume after pauseApp.
		display.setCurrent(game);
		if (h.a_18) {
			h.a_18 = false;
		}
	}
	
	public final void pauseApp()
	{
      game.hideNotify();
      notifyPaused();
      if (!h.a_18)
      {
        h.a_18 = true;
      }
	}
	public final void destroyApp(boolean unconditional)
	{
	    if (game != null) {
	        // h.a_8 runs only if the constructor managed to create game.
	        h.a_8();
	      }
	      game = null;
	      if (display != null) {
	        display.setCurrent(null);
	      }
	      display = null;
	      notifyDestroyed();
	}
}
