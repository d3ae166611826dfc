/*
 * MIDlet lifecycle wrapper: the constructor builds one shared h and starts h.a_19, startApp shows
 * it and clears h.a_17, pauseApp sets that flag, and destroyApp calls h.a() before releasing both
 * statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
	private static h game;
	private static Display display;

	public S() {
		display=Display.getDisplay(this);
		try {
			game=new h(this);
			// start the game thread
			h.a_19.start();
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}

	}

	public final void startApp() {

		display.setCurrent(game);
		// resume the game
		h.a_17=false;
	}

	public final void pauseApp() {
		game.hideNotify();
		// mark the game as paused
		h.a_17=true;
	}

	public final void destroyApp(final boolean unconditional) {
		// If the constructor's h creation threw, game stays null, so h.a() is skipped here.
		if(game!=null)h.a();
		game=null;
		if(display!=null)display.setCurrent(null);
		display=null;
		notifyDestroyed();
	}
}
