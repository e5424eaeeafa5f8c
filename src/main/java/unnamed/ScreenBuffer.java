package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An off-screen image of a set size.
 */
public class ScreenBuffer
{
	public Image image;

	public void setSize(int width, int height)
	{
		image = Image.createImage(width, height);
	}
}
