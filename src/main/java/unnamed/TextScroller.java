package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A description box: the text wrapped to the box width and, when it is taller than the box,
 * scrolled up a pixel a frame and round again.
 */
public class TextScroller
{
	private String[] lines = new String[0];

	private String text = "";

	private int width;

	private int height;

	private int align;

	private int scroll;

	public void setText(String text)
	{
		this.text = text;
		scroll = 0;
		lines = TextBox.splitLines(text, '\n', width);
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		setText(text);
	}

	/**
	 * Takes Graphics anchor bits: 1 centres each line in the box width.
	 */
	public void setAlign(int align)
	{
		this.align = align;
	}

	public void draw(int x, int y, Graphics g)
	{
		if (g == null) g = GameCanvas.screenGraphics;
		int lineHeight = g.getFont().getHeight();
		int textHeight = lines.length * lineHeight;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		for (int i = 0; i < lines.length; i++)
		{
			int top = y + i * lineHeight - scroll;
			if ((align & 1) != 0) g.drawString(lines[i], x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
			else g.drawString(lines[i], x, top, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
		if (textHeight > height && ++scroll > textHeight) scroll = -height;
	}
}
