import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  private static Display display;
  private static GameScreen game;
	
  public void startApp() {
		// Setting the current canvas again would make MicroEmulator send it hideNotify after
		// showNotify, which pauses the game for good.
		if (display.getCurrent() != game)
			display.setCurrent(game);
		GameScreen.paused = false; 
	}

	public void pauseApp() {
		// game is null after a failed constructor, as in destroyApp.
		if (game != null)
			game.hideNotify();
		notifyPaused();
		GameScreen.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		// Shutdown runs only if construction succeeded; an exception in the constructor leaves
		// game null.
		if (game!= null) {
			GameScreen.stopThread();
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
			game = new GameScreen(this);
			// The thread starts here, before startApp is first called.
			GameScreen.thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
