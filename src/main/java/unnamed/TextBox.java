package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text broken into lines: at '\n', at the separator and wrap characters, and to the
 * wrap width. Drawing reveals it a few characters a frame; a key shows the rest at once. Text
 * between “ and ” is drawn in the highlight colour.
 */
public class TextBox
{
	public int lineCount;

	private String text = "";

	private String[] lines = new String[0];

	private int width;

	private int height;

	private int lineGap;

	private int color;

	private int highlight;

	private char separator = '\n';

	private char wrapChar = '\n';

	private int shown;

	private int total;

	public void setText(String text)
	{
		this.text = text;
		shown = 0;
		layout();
	}

	public void load(byte[] data) throws IOException
	{
		setText(new String(data, "UTF-8"));
	}

	public String getString(int index)
	{
		return lines[index];
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		layout();
	}

	public void setLineGap(int gap)
	{
		lineGap = gap;
	}

	public void setColors(int color, int highlight)
	{
		this.color = color;
		this.highlight = highlight;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public void setSeparator(char separator)
	{
		this.separator = separator;
		layout();
	}

	public void setWrap(int width, char wrapChar)
	{
		this.width = width;
		this.wrapChar = wrapChar;
		layout();
	}

	private void layout()
	{
		String breaks = "\n" + separator + wrapChar;
		Vector all = new Vector();
		int from = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			if (i == text.length() || breaks.indexOf(text.charAt(i)) >= 0)
			{
				wrap(text.substring(from, i), width, all);
				from = i + 1;
			}
		}
		lines = new String[all.size()];
		all.copyInto(lines);
		lineCount = lines.length;
		total = 0;
		for (int i = 0; i < lineCount; i++) total += lines[i].length();
	}

	private static void wrap(String line, int width, Vector out)
	{
		Font font = GameCanvas.font;
		int from = 0;
		int used = 0;
		for (int i = 0; i < line.length(); i++)
		{
			int w = font.charWidth(line.charAt(i));
			if (width > 0 && used + w > width && i > from)
			{
				out.addElement(line.substring(from, i));
				from = i;
				used = 0;
			}
			used += w;
		}
		out.addElement(line.substring(from));
	}

	public void draw(int x, int y, Graphics g)
	{
		draw(x, y, g, 0, 20);
	}

	/**
	 * Draws from line first down, the lines anchored at x as anchor says (1 centres them), and
	 * reveals two more characters. A null g draws on the screen.
	 */
	public void draw(int x, int y, Graphics g, int first, int anchor)
	{
		if (g == null) g = GameCanvas.screenGraphics;
		if (shown < total) shown += 2;
		Font font = g.getFont();
		int left = shown;
		boolean quoted = false;
		for (int i = 0; i < first && i < lineCount; i++) left -= lines[i].length();
		for (int i = first; i < lineCount && left > 0; i++)
		{
			int top = y + (i - first) * (font.getHeight() + lineGap);
			if (height > 0 && top + font.getHeight() > y + height) break;
			int cx = (anchor & 1) != 0 ? x - font.stringWidth(lines[i]) / 2 : x;
			for (int c = 0; c < lines[i].length() && left > 0; c++, left--)
			{
				char ch = lines[i].charAt(c);
				if (ch == '\u201c') quoted = true;
				g.setColor(quoted ? highlight : color);
				g.drawChar(ch, cx, top, Graphics.TOP | Graphics.LEFT);
				if (ch == '\u201d') quoted = false;
				cx += font.charWidth(ch);
			}
		}
	}

	/**
	 * Any key but the no-key value shows the whole text. Returns whether all of it is shown.
	 */
	public boolean handleKey(int key)
	{
		if (key != GameCanvas.noKey) shown = total;
		return isVisible();
	}

	public boolean isVisible()
	{
		return shown >= total;
	}

	public static String[] splitLines(String text, char separator, int width)
	{
		TextBox box = new TextBox();
		box.separator = separator;
		box.width = width;
		box.setText(text);
		return box.lines;
	}

	/**
	 * Wraps text to width, counting spacing pixels after each character. Entry 0 of the result
	 * is the line count and entry k the length of line k.
	 */
	public static byte[] lineBreaks(String text, int width, int spacing)
	{
		Vector lengths = new Vector();
		int used = 0;
		int from = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int w = GameCanvas.font.charWidth(text.charAt(i)) + spacing;
			if (used + w > width && i > from)
			{
				lengths.addElement(new Integer(i - from));
				from = i;
				used = 0;
			}
			used += w;
		}
		lengths.addElement(new Integer(text.length() - from));
		byte[] result = new byte[lengths.size() + 1];
		result[0] = (byte) lengths.size();
		for (int i = 0; i < lengths.size(); i++) result[i + 1] = (byte) ((Integer) lengths.elementAt(i)).intValue();
		return result;
	}
}
