package unnamed;

/**
 * A run of frames: length frames from start, the frame now shown in position, and the
 * transform the frames are drawn with (2 mirrors them).
 */
public class Animation
{
	public int start;
	public int length;
	public int position;
	public int transform;

	public Animation(int start, int length)
	{
		this(start, length, 0);
	}

	public Animation(int start, int length, int transform)
	{
		this.start = start;
		this.length = length;
		this.transform = transform;
		position = start;
	}

	public Animation copy()
	{
		return new Animation(start, length, transform);
	}
}
