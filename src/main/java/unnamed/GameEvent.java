/*
 * Holds either parallel key and value arrays (kind 1) or a single code (kind 2), chosen by
 * constructor.
 */
package unnamed;

public class GameEvent
{
	public int tag;
	public int code;
	public int[] keys;
	public int[] values;
	public int kind = -1;

	public GameEvent(int[] keys, int[] values)
	{
		this.kind = 1;
		this.keys = keys;
		this.values = values;
	}

	public GameEvent(int code)
	{
		this.kind = 2;
		this.code = code;
	}
}
