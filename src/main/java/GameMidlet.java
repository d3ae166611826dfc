import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  private static Display display;
  private static GameCanvas game;
	
  public void startApp() {
		display.setCurrent(game);
		GameCanvas.paused = false; 
	}

	public void pauseApp() {
		game.hideNotify();
		notifyPaused();
		GameCanvas.paused = true;
	}

	public void destroyApp(boolean e) {
		// Shutdown runs only if construction succeeded; an exception in the constructor leaves
		// game null.
		if (game!= null) {
			GameCanvas.shutdown();
		}
		game = null;
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	}

	public GameMidlet() {
		display = Display.getDisplay(this);
		try {
			game = new GameCanvas(this);
			// The thread starts here, before startApp is first called.
			GameCanvas.thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
