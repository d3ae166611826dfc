/*
 * Drives the MIDlet lifecycle around one static canvas: the constructor builds it and starts e.b,
 * startApp shows it, pauseApp sets e.a and startApp clears it, and destroyApp releases it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class S extends MIDlet {
  private static e canvas;
  private static Display display ;

 

  public void startApp() {
    display.setCurrent(canvas);
    e.a = false;
  }

  public void pauseApp() {
    canvas.hideNotify();
    notifyPaused();
    e.a = true;
  }

  public void destroyApp(boolean unconditional) {
   if (canvas != null) {
        e.a();
      
    }
    canvas = null;
    if (display != null) {
      display.setCurrent(null);
    }
    display = null;
    notifyDestroyed();
  }

  public S() {
    // Fetched first because startApp later shows the canvas through this static reference.
    display  = Display.getDisplay(this);
    try {
      canvas = new e(this);
	  e.b.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
