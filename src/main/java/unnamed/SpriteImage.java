package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A pack of entries read from the resource "/name.pak": an int count, then for each entry an int
 * length and that many bytes. The first imageCount entries are PNG images, decoded when first
 * asked for; the others are data, such as UTF-8 text. The entry last drawn from is kept in image.
 */
public class SpriteImage
{
	public Image image;

	private byte[][] entries;

	private Image[] images;

	private Hashtable tinted = new Hashtable();

	private DataInputStream in;

	public SpriteImage(String name, int count, int imageCount) throws IOException
	{
		in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".pak"));
		int stored = in.readInt();
		if (stored < count) throw new IOException(name + ": " + stored + " entries, " + count + " needed");
		entries = new byte[stored][];
		for (int i = 0; i < stored; i++)
		{
			entries[i] = new byte[in.readInt()];
			in.readFully(entries[i]);
		}
		images = new Image[imageCount];
	}

	/**
	 * A pack whose entries are all images when images is set.
	 */
	public SpriteImage(String name, boolean images) throws IOException
	{
		this(name, 0, 0);
		if (images) this.images = new Image[entries.length];
	}

	public Image getImage(int index)
	{
		if (images[index] == null) images[index] = Image.createImage(entries[index], 0, entries[index].length);
		image = images[index];
		return image;
	}

	/**
	 * The image recoloured by tint (see Palette.apply); -1 gives the image itself.
	 */
	public Image getTintedImage(int index, byte tint)
	{
		return getPaletteFrame(index, tint, 100);
	}

	/**
	 * The image recoloured by tint and faded to alpha percent. Each variant is made once.
	 */
	public Image getPaletteFrame(int index, byte tint, int alpha)
	{
		getImage(index);
		if (tint == -1 && alpha >= 100) return image;
		Integer key = new Integer(index << 16 | (tint & 0xff) << 8 | alpha);
		Image variant = (Image) tinted.get(key);
		if (variant == null)
		{
			variant = Palette.apply(image, tint, alpha);
			tinted.put(key, variant);
		}
		image = variant;
		return image;
	}

	public byte[] getBytes(int index)
	{
		return entries[index];
	}

	public String readEntry(int index) throws IOException
	{
		return new String(entries[index], "UTF-8");
	}

	/**
	 * Decodes every image now rather than when first drawn.
	 */
	public void cacheImages()
	{
		for (int i = 0; i < images.length; i++) getImage(i);
	}

	/**
	 * Releases the resource stream; the entries stay.
	 */
	public void close()
	{
		try
		{
			if (in != null) in.close();
		} catch (IOException e)
		{
			Logger.log(e);
		}
		in = null;
	}

	/**
	 * Drops the decoded images; they are decoded again when next drawn.
	 */
	public void clear()
	{
		for (int i = 0; i < images.length; i++) images[i] = null;
		tinted.clear();
		image = null;
	}
}
