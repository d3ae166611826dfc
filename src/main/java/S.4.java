/*
 * Runs the MIDlet lifecycle: the constructor gets the Display and builds the screen, startApp
 * shows it and clears a static flag, pauseApp hides it and sets that flag, and destroyApp releases
 * both references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{
    public static Display display;
    public S()
    {
        display = Display.getDisplay(this);
        try
        {
            canvas = new l(this);
            l.a_23.start();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void startApp()
    {
        display.setCurrent(canvas);
        l.a_21 = false;
    }

    public final void pauseApp()
    {
        canvas.hideNotify();
        notifyPaused();
        l.a_21 = true;
    }

    
    public final void destroyApp(boolean destroyed)
    {
        if (canvas != null)
            l.a();
        // Nulling the screen after cleanup makes a repeated destroyApp call skip l.a().
        canvas = null;
        if (display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    
    private static l canvas;
}
