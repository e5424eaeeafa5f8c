package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font. The resource /font names it in three bytes: face, style and size, as
 * Font.getFont takes them.
 */
public class BitmapFont
{
	private Font font = GameCanvas.font;

	public void load(InputStream in) throws IOException
	{
		font = Font.getFont(in.read(), in.read(), in.read());
		in.close();
	}

	public void drawText(Graphics g, String text, int x, int y)
	{
		drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * anchor takes Graphics anchor bits; 0 means top-left.
	 */
	public void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		Font previous = g.getFont();
		g.setFont(font);
		g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		g.setFont(previous);
	}

	public int textWidth(String text)
	{
		return font.stringWidth(text);
	}
}
