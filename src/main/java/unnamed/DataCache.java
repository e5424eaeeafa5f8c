package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A frame table read from "/name.dat": an int first pack, an int frame count, then each frame's
 * anchor x and y as shorts. Frame f is image f % perPack of pack firstPack + f / perPack, which
 * the loader supplies.
 */
public class DataCache
{
	private Updatable loader;

	private int perPack;

	private int firstPack;

	private short[] anchors;

	private int frame;

	public DataCache(Updatable loader, String name, int perPack)
	{
		this.loader = loader;
		this.perPack = perPack;
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".dat"));
			firstPack = in.readInt();
			anchors = new short[in.readInt() * 2];
			for (int i = 0; i < anchors.length; i++) anchors[i] = in.readShort();
			in.close();
		} catch (IOException e)
		{
			Logger.log(e);
		}
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
	}

	private SpriteImage pack()
	{
		return loader.loadSprite(3, firstPack + frame / perPack);
	}

	public int getFrameWidth()
	{
		return pack().getImage(frame % perPack).getWidth();
	}

	public int getAnchorX()
	{
		return anchors[frame * 2];
	}

	public int getAnchorY()
	{
		return anchors[frame * 2 + 1];
	}

	public void draw(int x, int y, int transform)
	{
		drawTransformed(x, y, 0, transform, -1);
	}

	/**
	 * Draws the frame's image at x, y by anchor, with a Sprite transform and recoloured by
	 * palette (see Palette.apply; -1 keeps the colours).
	 */
	public void drawTransformed(int x, int y, int anchor, int transform, int palette)
	{
		Image img = pack().getTintedImage(frame % perPack, (byte) palette);
		GameCanvas.drawTransformedImage(img, x, y, anchor, transform);
	}
}
