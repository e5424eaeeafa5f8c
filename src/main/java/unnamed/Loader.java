package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the controller's loading steps, one a frame, while it draws the loading screen, then
 * queues the controller's first state. It also draws the pause screen.
 */
public class Loader
{
	/**
	 * The next loading code: 0 to 100 in tens, then -1 once loading is done.
	 */
	public static int stage = 0;

	public static GameCallback callback;

	public static void step() throws Exception
	{
		int code = stage;
		stage += 10;
		if (stage > 100)
		{
			stage = -1;
			GameMain.setState(0, true);
		}
		Graphics g = GameCanvas.screenGraphics;
		GameCanvas.fillBackground(0);
		g.setColor(16777215);
		g.drawString("\u8f7d\u5165\u4e2d...", 120, 140, Graphics.TOP | Graphics.HCENTER);
		g.drawRect(69, 170, 101, 6);
		g.fillRect(70, 171, code, 5);
		callback.runLoadStep(code);
	}

	public static void onPause()
	{
		SplashCanvas.drawPaused(GameCanvas.screenGraphics);
	}
}
