package unnamed;

/**
 * An enemy soldier. It walks the road tiles from its spawn point to the base, turning where the
 * road turns, and costs the base health when it arrives. Its type is the row of
 * GameData.battleSlots it is drawn from: slots 1 to 4 walk down, up, left and right.
 */
public class Enemy
{
	public static SpriteImage[] spriteCache = new SpriteImage[64];

	/**
	 * Speed in pixels a frame and health at stage 1, by kind: 1 infantry, 2 cavalry, 3 archers.
	 */
	private static final int[] kindSpeeds = { 0, 2, 4, 2 };

	private static final int[] kindHealth = { 0, 100, 50, 70 };

	public int type;

	public int kind;

	public boolean boss;

	public int hp;

	public int maxHp;

	public int posX;

	public int posY;

	/**
	 * Pixels walked; towers aim at the enemy furthest along.
	 */
	public int progress;

	public boolean escaped;

	public boolean frozen;

	public boolean slowed;

	public int slowTimer;

	public boolean stunned;

	public int stunTimer;

	public boolean poisoned;

	public int poisonTimer;

	public boolean burning;

	public int burnTimer;

	public boolean revealed;

	private GameScreen game;

	private int facing;

	private Animation[] walkAnims = new Animation[4];

	public Enemy(int type, int facing, GameScreen game)
	{
		this.type = type;
		this.facing = facing;
		this.game = game;
		int row = type;
		for (int i = 1; i <= 4; i++)
		{
			if (row * 10 + i >= GameData.battleSlots.length || GameData.battleSlots[row * 10 + i] == null) row = 0;
		}
		// walk slots 1..4 are down, up, left, right; facing is 0 up, 1 down, 2 left, 3 right
		walkAnims[0] = GameData.battleSlots[row * 10 + 2].copy();
		walkAnims[1] = GameData.battleSlots[row * 10 + 1].copy();
		walkAnims[2] = GameData.battleSlots[row * 10 + 3].copy();
		walkAnims[3] = GameData.battleSlots[row * 10 + 4].copy();
		switch (row)
		{
			case 8:
			case 21:
			case 24:
				kind = 2;
				break;
			case 9:
			case 10:
			case 16:
			case 22:
			case 26:
				kind = 3;
				break;
			default:
				kind = 1;
				break;
		}
		boss = type == 11 || type == 12 || type == 21;
		maxHp = kindHealth[kind] * (game.stageNumber + 4) / 5;
		if (game.endlessMode) maxHp = maxHp * game.challengePower / 1000;
		if (boss) maxHp *= 10;
		hp = maxHp;
	}

	/**
	 * Places the enemy at a spawn point, on the middle line of its road tile.
	 */
	public void setPosition(int x, int y)
	{
		int tw = game.mapView.tileMap.tileWidth;
		int th = game.mapView.tileMap.tileHeight;
		posX = x;
		posY = y;
		if (facing < 2) posX = x / tw * tw + tw / 2;
		else posY = y / th * th + th / 2;
	}

	private boolean isRoad(int col, int row)
	{
		MapView.TileMap map = game.mapView.tileMap;
		if (col < 0 || row < 0 || col >= map.columns || row >= map.rows) return false;
		int tile = map.tiles[row * map.columns + col];
		// 10 is a supply unit standing on the road
		return tile == 1 || tile == 2 || tile == 10;
	}

	private static int stepX(int dir)
	{
		return dir == 2 ? -1 : dir == 3 ? 1 : 0;
	}

	private static int stepY(int dir)
	{
		return dir == 0 ? -1 : dir == 1 ? 1 : 0;
	}

	public void update()
	{
		if (game.paused || hp <= 0) return;
		if (poisonTimer > 0 && --poisonTimer == 0) poisoned = false;
		if (poisoned) hp -= 1;
		if (burnTimer > 0 && --burnTimer == 0) burning = false;
		if (burning) hp -= 2;
		if (slowTimer > 0 && --slowTimer == 0) slowed = false;
		if (stunTimer > 0 && --stunTimer == 0) stunned = false;
		if (frozen && game.freezeTicks <= 0) frozen = false;
		if (frozen || stunned) return;
		int speed = slowed ? kindSpeeds[kind] / 2 : kindSpeeds[kind];
		if (speed < 1) speed = 1;
		MapView.TileMap map = game.mapView.tileMap;
		for (int step = 0; step < speed; step++)
		{
			posX += stepX(facing);
			posY += stepY(facing);
			progress++;
			int col = posX / map.tileWidth;
			int row = posY / map.tileHeight;
			if (posX < 0 || posY < 0 || col >= map.columns || row >= map.rows) continue;
			if ((posX - map.tileWidth / 2) % map.tileWidth != 0 || (posY - map.tileHeight / 2) % map.tileHeight != 0) continue;
			// at the middle of a tile: arrive at the base, or follow the road
			if (map.tiles[row * map.columns + col] == 2)
			{
				escaped = true;
				hp = 0;
				game.baseHealth -= boss ? 10 : 2;
				game.baseHitFlash = true;
				return;
			}
			if (isRoad(col + stepX(facing), row + stepY(facing))) continue;
			int left = facing < 2 ? 2 : 0;
			int right = facing < 2 ? 3 : 1;
			if (isRoad(col + stepX(left), row + stepY(left))) facing = left;
			else if (isRoad(col + stepX(right), row + stepY(right))) facing = right;
		}
	}

	public void draw()
	{
		Animation walk = walkAnims[facing];
		if (walk.position > walk.start + walk.length - 1) walk.position = walk.start;
		DataCache frames = Tower.dataCache;
		frames.setFrame(walk.position);
		int x = MapView.toScreenX(posX);
		int y = MapView.toScreenY(posY);
		frames.drawTransformed(x - (frames.getFrameWidth() - frames.getAnchorX()), y - frames.getAnchorY(), 0, walk.transform, frozen ? 100 : -1);
		if (!game.paused && !frozen && !stunned) walk.position++;
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(x - 9, y - frames.getAnchorY() - 5, 18, 3);
		GameCanvas.screenGraphics.setColor(boss ? 16750848 : 16711680);
		GameCanvas.screenGraphics.fillRect(x - 8, y - frames.getAnchorY() - 4, hp > 0 ? 16 * hp / maxHp : 0, 1);
	}

	public SpriteImage getSprite(int type, int id)
	{
		return game.imageCache.loadSprite(type, id);
	}

	/**
	 * Reads the frame tables of the units, enemies and effects, once.
	 */
	public void loadResources()
	{
		if (Tower.dataCache == null) Tower.dataCache = new DataCache(game.imageCache, "npcdata", 40);
		if (Effects.cache == null) Effects.cache = new DataCache(game.imageCache, "effects", 40);
	}

	/**
	 * Drops the image packs; they are read again when next drawn.
	 */
	public static void releaseResources()
	{
		for (int i = 0; i < spriteCache.length; i++) spriteCache[i] = null;
	}
}
