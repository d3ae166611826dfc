import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static l canvas;
    private static Display display;
    public S() {
    	// The display is fetched before the canvas is built; if construction throws, the exception
    	// is only printed and canvas stays null.
    	display = Display.getDisplay(this);
        
        try {
            canvas = new l(this);
            l.a_22.start();
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
    }

    
    public final void startApp() {
        display.setCurrent(canvas);
        // l.a_20 is cleared on every start and set again in pauseApp.
        l.a_20 = false;
    }

    public final void pauseApp() {
        // The canvas is told it is hidden before the platform is notified of the pause.
        canvas.hideNotify();
        notifyPaused();
        l.a_20 = true;
    }

    /**
     * The application is destroyed: releases the canvas, clears the display and notifies the platform.
     */
    public final void destroyApp(boolean unconditional) {

        // l.a_8 runs only when a canvas exists; nulling both fields afterwards makes a repeated
        // destroy skip these calls.
        if ( canvas != null ) {
        	l.a_8();
        }
        
        canvas = null;
        if ( display != null ) {
        	display.setCurrent(null);
        }
        
        display = null;
        notifyDestroyed();
    }
}
