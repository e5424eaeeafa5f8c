package unnamed;

/**
 * Plays the game as a player would, through keys: reads the screen it is on and presses what
 * that screen asks for.
 */
public class Player
{
	public static Object game() throws Exception
	{
		return Emulator.get("GameMain.game");
	}

	public static Object panel() throws Exception
	{
		return Emulator.get(game(), "panel");
	}

	public static int gameInt(String field) throws Exception
	{
		return ((Number) Emulator.get(game(), field)).intValue();
	}

	public static boolean gameFlag(String field) throws Exception
	{
		return ((Boolean) Emulator.get(game(), field)).booleanValue();
	}

	public static int screen() throws Exception
	{
		return gameInt("screen");
	}

	public static int state() throws Exception
	{
		return Emulator.getInt("GameMain.state");
	}

	public static void press(int key) throws Exception
	{
		Emulator.key(key);
		Emulator.frames(2);
	}

	public static void waitScreen(final int screen) throws Exception
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return screen() == screen && Emulator.getInt("GameMain.pendingState") < 0 && gameInt("pendingScreen") < 0;
			}
		}, 30000);
		Emulator.frames(2);
	}

	public static void waitState(final int state) throws Exception
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return state() == state && Emulator.getInt("GameMain.pendingState") < 0;
			}
		}, 30000);
		Emulator.frames(2);
	}

	/**
	 * Closes notices (dialogs without a choice) with 5.
	 */
	public static void closeNotices() throws Exception
	{
		for (int i = 0; i < 10 && gameFlag("dialogOpen") && !gameFlag("dialogChoice"); i++) press(53);
	}

	public static String dialog() throws Exception
	{
		if (!gameFlag("dialogOpen")) return null;
		String[] lines = (String[]) Emulator.get(game(), "dialogLines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) text.append(lines[i]);
		return text.toString();
	}

	/**
	 * Moves the map cursor to a tile with the given code next to the road, nearest first.
	 */
	public static void cursorTo(int code) throws Exception
	{
		Object map = Emulator.get(Emulator.get(game(), "mapView"), "tileMap");
		int[] tiles = (int[]) Emulator.get(map, "tiles");
		int cols = ((Integer) Emulator.get(map, "columns")).intValue();
		int rows = ((Integer) Emulator.get(map, "rows")).intValue();
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		for (int r = 1; r < rows - 3; r++)
		{
			for (int c = 0; c < cols - 1; c++)
			{
				if (tiles[r * cols + c] != code) continue;
				boolean nearRoad = false;
				for (int i = 0; i < 9; i++)
				{
					int rr = r + i / 3 - 1;
					int cc = c + i % 3 - 1;
					if (rr >= 0 && rr < rows && cc >= 0 && cc < cols && tiles[rr * cols + cc] == 1) nearRoad = true;
				}
				int distance = Math.abs(r - gameInt("cursorRow")) + Math.abs(c - gameInt("cursorCol"));
				if (nearRoad && distance < bestDistance)
				{
					bestDistance = distance;
					best = r * cols + c;
				}
			}
		}
		for (int i = 0; i < 80 && (gameInt("cursorCol") != best % cols || gameInt("cursorRow") != best / cols); i++)
		{
			int col = gameInt("cursorCol");
			int row = gameInt("cursorRow");
			press(col < best % cols ? -4 : col > best % cols ? -3 : row < best / cols ? -2 : -1);
		}
	}

	/**
	 * On the battle map, out of the fight: opens the deploy menu on a free tile, picks the first
	 * general not yet deployed and places him there. Returns false when there is nothing to
	 * deploy or no gold for it.
	 */
	public static boolean deployOne() throws Exception
	{
		cursorTo(-1);
		press(53);
		waitScreen(2);
		Emulator.frames(6);
		for (int i = 0; i < 3; i++)
		{
			Object general = ((Object[]) Emulator.get(game(), "generals"))[((int[]) Emulator.get(game(), "recruitIds"))[((Integer) Emulator.get(panel(), "selectedIndex")).intValue()]];
			if (!((Boolean) Emulator.get(general, "deployed")).booleanValue()) break;
			press(-4);
		}
		press(53);
		if (gameFlag("dialogOpen") || !gameFlag("placing"))
		{
			closeNotices();
			if (screen() == 2) press(-7);
			waitScreen(1);
			return false;
		}
		waitScreen(1);
		press(53);
		return !gameFlag("placing");
	}

	/**
	 * Moves the cursor onto placed unit i.
	 */
	public static void cursorToUnit(int i) throws Exception
	{
		Object unit = ((Object[]) Emulator.get(game(), "units"))[i];
		Object map = Emulator.get(Emulator.get(game(), "mapView"), "tileMap");
		int col = ((Integer) Emulator.get(unit, "worldX")).intValue() / ((Integer) Emulator.get(map, "tileWidth")).intValue();
		int row = ((Integer) Emulator.get(unit, "worldY")).intValue() / ((Integer) Emulator.get(map, "tileHeight")).intValue();
		for (int k = 0; k < 80 && (gameInt("cursorCol") != col || gameInt("cursorRow") != row); k++)
		{
			int c = gameInt("cursorCol");
			int r = gameInt("cursorRow");
			press(c < col ? -4 : c > col ? -3 : r < row ? -2 : -1);
		}
	}

	/**
	 * The purchase offers that playStage has backed out of.
	 */
	public static int offersDeclined;

	/**
	 * Plays on from the current scene until the stage is won or lost (screen 14, or 39 to
	 * subjugate a general, or 15), deploying
	 * up to units generals before the waves, answering the tutorial and every notice.
	 */
	public static int playStage(int units) throws Exception
	{
		long end = System.currentTimeMillis() + 300000;
		while (System.currentTimeMillis() < end)
		{
			Emulator.frames(2);
			int screen = screen();
			int state = state();
			if (state == 38)
			{
				press(53);
				press(53);
				continue;
			}
			if (state == 17)
			{
				offersDeclined++;
				press(-7);
				continue;
			}
			if (state != 6 || gameInt("pendingScreen") >= 0) continue;
			if (screen == 14 || screen == 15 || screen == 39) return screen;
			if (gameFlag("dialogOpen"))
			{
				press(53);
				continue;
			}
			if (gameFlag("scriptWait") || ((Boolean) Emulator.get("GameScreen.fullCourageActive")).booleanValue())
			{
				press(53);
				continue;
			}
			if (gameFlag("bubbleVisible") && screen == 1)
			{
				int mode = gameInt("bubbleMode");
				if (mode == 3) press(42);
				else if (mode == 6) press(49);
				else if (mode == 7)
				{
					cursorToUnit(gameInt("unitCount") - 1);
					press(53);
				}
				else if (mode == 2 || mode == 4)
				{
					cursorTo(-1);
					press(53);
				}
				else press(53);
				continue;
			}
			switch (screen)
			{
				case 6:
					press(-5);
					press(-7);
					break;
				case 8:
					for (int i = 0; i < 3; i++) press(-2);
					press(53);
					break;
				case 2:
					Emulator.frames(6);
					if (gameFlag("bubbleVisible"))
					{
						// the tutorial may have chosen the card
						press(53);
						if (!gameFlag("dialogOpen")) break;
						closeNotices();
					}
					// tap a card of a general not yet deployed twice: select, then deploy
					for (int i = 0; i < 3; i++)
					{
						Object general = ((Object[]) Emulator.get(game(), "generals"))[((int[]) Emulator.get(game(), "recruitIds"))[i]];
						if (((Boolean) Emulator.get(general, "deployed")).booleanValue()) continue;
						Emulator.tap(55 + 63 * i, 170);
						Emulator.tap(55 + 63 * i, 170);
						break;
					}
					if (gameFlag("dialogOpen"))
					{
						// not affordable yet: back to the map to earn gold
						closeNotices();
						press(-7);
						Emulator.frames(40);
					}
					break;
				case 18:
					press(53);
					break;
				case 1:
					if (gameFlag("placing"))
					{
						cursorTo(-1);
						press(53);
					}
					else if (!gameFlag("fightActive"))
					{
						if (gameInt("unitCount") < units && !deployOne()) units = gameInt("unitCount");
						if (gameInt("unitCount") >= units) press(42);
					}
					break;
				case 7:
				case 9:
				case 20:
				case 23:
					break;
				default:
					press(53);
					break;
			}
		}
		throw new AssertionError("stage not finished");
	}

	/**
	 * On the victory tally: waits for its count, continues (-7) and waits for stage select.
	 */
	public static void continueFromTally() throws Exception
	{
		waitScreen(14);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return ((Integer) Emulator.get(panel(), "selectedIndex")).intValue() >= 3;
			}
		}, 30000);
		press(-7);
		waitScreen(12);
	}

	/**
	 * On stage select: picks stage n and opens it, past its story intro, to the preparation
	 * screen (or to the map for stage 1).
	 */
	public static void openStage(int n) throws Exception
	{
		waitScreen(12);
		claimDailyGift();
		// after stage 1, the stage select page has tutorial lines of its own
		while (gameFlag("dialogOpen") || Emulator.getInt("GameScreen.unlockedStage") == 2 && gameInt("stageNumber") == 1 && gameInt("scriptStep") > 20) press(53);
		while (((Integer) Emulator.get(panel(), "selectedIndex")).intValue() > n - 1) press(-3);
		while (((Integer) Emulator.get(panel(), "selectedIndex")).intValue() < n - 1) press(-4);
		press(53);
		waitScreen(6);
		press(-5);
		press(-7);
		Emulator.frames(10);
		closeNotices();
	}

	/**
	 * From the splash of a started emulator: sound off, stages 1 to n unlocked, fast frames, and
	 * through continue to stage select.
	 */
	public static void continueWithStages(int n) throws Exception
	{
		Emulator.toTitle();
		Emulator.set("GameScreen.unlockedStage", Integer.valueOf(n));
		Emulator.key(53);
		Emulator.fast();
		continueGame();
	}

	/**
	 * On the battle map: starts the waves with a base that has one hit left, so that the first
	 * enemy to arrive takes it, and waits for the defeat (screen 15).
	 */
	public static void loseTheBattle() throws Exception
	{
		Emulator.set(game(), "baseHealth", Integer.valueOf(2));
		press(42);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return screen() == 15;
			}
		}, 240000);
		Emulator.frames(10);
	}

	/**
	 * From the main menu to stage select through the continue item.
	 */
	public static void continueGame() throws Exception
	{
		Object controller = Emulator.get("GameCanvas.controller");
		Emulator.frames(10);
		while (((Integer) Emulator.get(controller, "selectedItem")).intValue() != 6)
		{
			press(-4);
			Emulator.frames(9);
		}
		press(53);
		waitScreen(12);
	}

	/**
	 * From preparation to the battle map, past the map preview and the deploy menu it opens.
	 */
	public static void toBattle() throws Exception
	{
		waitScreen(8);
		while (((Integer) Emulator.get(panel(), "menuCursor")).intValue() != 3) press(-2);
		press(53);
		waitScreen(2);
		// the deploy menu takes keys once it has slid in
		Emulator.frames(10);
		press(-7);
		waitScreen(1);
	}

	/**
	 * From the battle map through the pause menu back to the main menu.
	 */
	public static void quitToMainMenu() throws Exception
	{
		press(-6);
		waitScreen(3);
		Emulator.frames(10);
		press(-1);
		press(53);
		press(53);
		waitState(2);
	}

	/**
	 * The daily gift page opens on stage select after a result on a new day: claims it and
	 * closes it.
	 */
	public static void claimDailyGift() throws Exception
	{
		Emulator.frames(6);
		if (state() != 38) return;
		press(53);
		press(53);
		waitState(6);
	}
}
