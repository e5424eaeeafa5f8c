package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A recolouring: either pairs of colours swapped one for one, or one colour for every opaque
 * pixel. GameMain.palettes holds the table that tint indexes refer to.
 */
public class Palette
{
	private int[] from;
	private int[] to;
	private int color;

	public Palette(int[] from, int[] to)
	{
		this.from = from;
		this.to = to;
	}

	public Palette(int color)
	{
		this.color = color;
	}

	private int map(int argb)
	{
		int rgb = argb & 0xffffff;
		if (from == null) return argb & 0xff000000 | color;
		for (int i = 0; i < from.length && i < to.length; i++)
		{
			if (from[i] == rgb) return argb & 0xff000000 | to[i];
		}
		return argb;
	}

	/**
	 * Returns img recoloured by tint and faded to alpha percent. A tint below 0 keeps the colours,
	 * one past the end of GameMain.palettes turns the image grey, and a null entry keeps them.
	 */
	public static Image apply(Image img, int tint, int alpha)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		int[] argb = new int[w * h];
		img.getRGB(argb, 0, w, 0, 0, w, h);
		Palette palette = tint >= 0 && tint < GameMain.palettes.length ? GameMain.palettes[tint] : null;
		for (int i = 0; i < argb.length; i++)
		{
			int p = argb[i];
			if (palette != null) p = palette.map(p);
			else if (tint >= GameMain.palettes.length)
			{
				int grey = ((p >> 16 & 0xff) * 30 + (p >> 8 & 0xff) * 59 + (p & 0xff) * 11) / 100;
				p = p & 0xff000000 | grey << 16 | grey << 8 | grey;
			}
			if (alpha < 100) p = (p >>> 24) * alpha / 100 << 24 | p & 0xffffff;
			argb[i] = p;
		}
		return Image.createRGBImage(argb, w, h, true);
	}
}
