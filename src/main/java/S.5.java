/*
 * Runs the MIDlet lifecycle around an l canvas: the constructor gets the Display, builds the
 * canvas and calls start on l.a_23, while startApp, pauseApp and destroyApp switch the screen and
 * the shared l.a_21 flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

    private static l canvas;
    private static Display display;

    private void start() {
        display = Display.getDisplay(this);
        try {
            canvas = new l(this);
            l.a_23.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
        display.setCurrent(canvas);
        // l.a_21 is cleared on resume and set in pauseApp.
        l.a_21 = false;
    }

    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        l.a_21 = true;
    }

    public final void destroyApp(final boolean unconditional) {
        if (canvas != null) {
            // l.a_8 runs only when construction produced a canvas.
            l.a_8();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public S() {
        start();
    }
}
