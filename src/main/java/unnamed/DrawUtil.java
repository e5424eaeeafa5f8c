package unnamed;

/**
 * Translucent fills, drawn from one screen-sized pixel buffer.
 */
public class DrawUtil
{
	private static int[] buffer;

	public static void init()
	{
		buffer = new int[240 * 320];
	}

	/**
	 * Fills the rectangle with rgb at alpha percent (100 is opaque); the part off the 240x320
	 * screen is skipped.
	 */
	public static void fillAlpha(int x, int y, int w, int h, int rgb, int alpha)
	{
		if (buffer == null) init();
		if (x < 0)
		{
			w += x;
			x = 0;
		}
		if (y < 0)
		{
			h += y;
			y = 0;
		}
		if (x + w > 240) w = 240 - x;
		if (y + h > 320) h = 320 - y;
		if (w <= 0 || h <= 0) return;
		int argb = (alpha > 100 ? 255 : alpha * 255 / 100) << 24 | rgb & 0xffffff;
		for (int i = w * h - 1; i >= 0; i--) buffer[i] = argb;
		GameCanvas.screenGraphics.drawRGB(buffer, 0, w, x, y, w, h, true);
	}
}
