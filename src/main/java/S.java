/*
 * MIDlet lifecycle shell: the constructor builds one l canvas and calls l.a_22.start(); startApp
 * shows the canvas and clears l.a_20, pauseApp sets it, destroyApp calls l.a() and drops both
 * static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
	
	
	public static Display display;
	private static l canvas;
	
	public S() 
	{
		
		
		display = Display.getDisplay(this );
		try
		{
			canvas = new l(this );
			l.a_22.start();	
		}
		catch (Exception throwable)
		{
			throwable.printStackTrace();
		}
	}
	
	public final void startApp() {
		display.setCurrent(canvas);
		l.a_20 = false;
	}
	
	
	public final void pauseApp() {
		canvas.hideNotify();
		super.notifyPaused();
		l.a_20 = true;
	}
	
	
	public final void destroyApp(boolean unconditional) {
		// l.a() is skipped when construction never produced a canvas.
		if(canvas!=null) {
			l.a();
		}
		canvas = null;
		if(display!=null)
		display.setCurrent(null);
		display = null;
		super.notifyDestroyed();
	}

}
