package unnamed;

/**
 * The frame table of the battle effects (level up, class change, buffs, hits).
 */
public class Effects
{
	public static DataCache cache;
}
