package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle map. Entries 0 to 29 of the "map" pack are tile sheets and entries 30 to 59 are
 * layouts: columns, rows, tile width and tile height as bytes, then a tile-sheet index per cell
 * and then a logic code per cell (-1 buildable, 1 road, 2 base, 3 blocks range). The view
 * scrolls by offsetX/offsetY; a world point is drawn at its coordinate less the offset.
 */
public class MapView
{
	public static class TileMap
	{
		public int columns;
		public int rows;
		public int tileWidth;
		public int tileHeight;
		public byte[] cells;
		public int[] tiles;
	}

	public static int offsetX;

	public static int offsetY;

	/**
	 * The viewport's top edge on the screen.
	 */
	public static int originY;

	public static int viewHeight;

	private static SpriteImage pack;

	public TileMap tileMap;

	private GameScreen game;

	private Image tileSheet;

	private int viewX;

	private int viewWidth;

	public MapView(GameScreen game)
	{
		this.game = game;
	}

	private static SpriteImage pack() throws IOException
	{
		if (pack == null)
		{
			pack = new SpriteImage("map", 60, 30);
			pack.close();
		}
		return pack;
	}

	public void loadMap(int index)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack().getBytes(index)));
			TileMap map = new TileMap();
			map.columns = in.readUnsignedByte();
			map.rows = in.readUnsignedByte();
			map.tileWidth = in.readUnsignedByte();
			map.tileHeight = in.readUnsignedByte();
			map.cells = new byte[map.columns * map.rows];
			in.readFully(map.cells);
			map.tiles = new int[map.cells.length];
			for (int i = 0; i < map.tiles.length; i++) map.tiles[i] = in.readByte();
			tileMap = map;
		} catch (IOException e)
		{
			Logger.log(e);
		}
	}

	public void loadTiles(int index)
	{
		try
		{
			tileSheet = pack().getImage(index);
		} catch (IOException e)
		{
			Logger.log(e);
		}
	}

	public void setViewport(int x, int y, int width, int height)
	{
		viewX = x;
		originY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Scrolls by dx; with clamp set the view stays inside the map.
	 */
	public void scrollToX(int dx, boolean clamp)
	{
		offsetX += dx;
		if (clamp)
		{
			if (offsetX > mapWidth() - viewWidth - viewX) offsetX = mapWidth() - viewWidth - viewX;
			if (offsetX < -viewX) offsetX = -viewX;
		}
	}

	public void scrollToY(int dy, boolean clamp)
	{
		offsetY += dy;
		if (clamp)
		{
			if (offsetY > mapHeight() - viewHeight - originY) offsetY = mapHeight() - viewHeight - originY;
			if (offsetY < -originY) offsetY = -originY;
		}
	}

	public int mapWidth()
	{
		return tileMap.columns * tileMap.tileWidth;
	}

	public int mapHeight()
	{
		return tileMap.rows * tileMap.tileHeight;
	}

	public int viewportWidth()
	{
		return viewWidth;
	}

	public int viewportHeight()
	{
		return viewHeight;
	}

	public static int toScreenX(int x)
	{
		return x - offsetX;
	}

	public static int toScreenY(int y)
	{
		return y - offsetY;
	}

	/**
	 * Draws the tiles in view, shifted by dx, dy, then the units' tiles and the sprites in depth
	 * order.
	 */
	public void draw(int dx, int dy)
	{
		Graphics g = GameCanvas.screenGraphics;
		int tw = tileMap.tileWidth;
		int th = tileMap.tileHeight;
		int perRow = tileSheet.getWidth() / tw;
		g.setClip(viewX, originY, viewWidth, viewHeight);
		for (int row = Math.max(0, (offsetY + originY) / th); row < tileMap.rows && row * th - offsetY < originY + viewHeight; row++)
		{
			for (int col = Math.max(0, (offsetX + viewX) / tw); col < tileMap.columns && col * tw - offsetX < viewX + viewWidth; col++)
			{
				int cell = tileMap.cells[row * tileMap.columns + col] & 0xff;
				g.drawRegion(tileSheet, cell % perRow * tw, cell / perRow * th, tw, th, 0, col * tw - offsetX + dx, row * th - offsetY + dy, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, 240, 320);
		game.drawUnits();
		game.sortDrawOrder();
	}

	public void release()
	{
		tileMap = null;
		tileSheet = null;
	}

	public static void reset()
	{
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * Drops the map pack; it is read again for the next stage.
	 */
	public static void clearCache()
	{
		pack = null;
	}
}
