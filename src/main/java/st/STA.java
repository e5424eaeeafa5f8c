package st;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Logger;
import unnamed.SplashCanvas;

/**
 * The MIDlet: shows the splash, then hands the display to the game canvas.
 */
public class STA extends MIDlet
{
	public static STA midlet;

	private SplashCanvas splash;

	private GameCanvas canvas;

	public STA()
	{
		midlet = this;
	}

	protected void startApp()
	{
		if (canvas != null)
		{
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		if (splash == null)
		{
			splash = new SplashCanvas(this);
			Display.getDisplay(this).setCurrent(splash);
			new Thread(splash).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Called by the splash when its animation ends: the game canvas takes the display and its
	 * frame loop starts.
	 */
	public void splashFinished()
	{
		splash = null;
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	/**
	 * Asks the platform to open url; with exit set the MIDlet ends afterwards.
	 */
	public static void openUrl(String url, boolean exit)
	{
		try
		{
			if (url != null) midlet.platformRequest(url);
		} catch (Exception e)
		{
			Logger.log(e);
		}
		if (exit) midlet.notifyDestroyed();
	}
}
