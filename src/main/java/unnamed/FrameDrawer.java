package unnamed;

/**
 * Loads the "npcNN" image packs on demand into Enemy.spriteCache for the frame tables and
 * the skill animations.
 */
public class FrameDrawer implements Updatable
{
	public SpriteImage loadSprite(int type, int id)
	{
		if (type != 3) return null;
		if (Enemy.spriteCache[id] == null)
		{
			try
			{
				SpriteImage pack = new SpriteImage("npc" + (id < 10 ? "0" + id : "" + id), true);
				pack.close();
				Enemy.spriteCache[id] = pack;
			} catch (Exception e)
			{
				Logger.log(e);
			}
		}
		return Enemy.spriteCache[id];
	}

	/**
	 * Drops the decoded images of the cached packs; they are decoded again when drawn.
	 */
	public static void release()
	{
		for (int i = 0; i < Enemy.spriteCache.length; i++)
		{
			if (Enemy.spriteCache[i] != null) Enemy.spriteCache[i].clear();
		}
	}
}
