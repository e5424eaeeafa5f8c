package unnamed;

/**
 * A run of frames: length frames from start, the frame now shown in position, and id, the
 * transform the frames are drawn with (2 mirrors them).
 */
public class Animation
{
	public int start;
	public int length;
	public int position;
	public int id;

	public Animation(int start, int length)
	{
		this(start, length, 0);
	}

	public Animation(int start, int length, int id)
	{
		this.start = start;
		this.length = length;
		this.id = id;
		position = start;
	}

	public Animation copy()
	{
		return new Animation(start, length, id);
	}
}
