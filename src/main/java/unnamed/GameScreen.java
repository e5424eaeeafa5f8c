/*
 * Runs one play session of a stage-based tower-defence game: saved progress, the stage and battle
 * loop, and key and touch handling for every screen. A screen change is a two-step handshake:
 * requestScene or setNextScene only records pendingScreen, and runPendingScene later commits it,
 * releases the old screen's images and runs the new screen's setup. paint is the per-frame driver.
 * For battle screens it updates towers, clears dead enemies, pays out gold, morale and experience,
 * and through drawHud spawns each wave on a timetable built by loadEnemyData. handleInput routes
 * the pending key by priority: tutorial bubble, open dialog, full-courage script, tutorial script,
 * then the handler for the current screen. startStage must run before any battle screen is
 * painted, because it creates mapView, the units array and the wave tables that those screens
 * read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 游戏主逻辑：关卡、布阵、战斗与各界面的输入和绘制。
public class GameScreen
{
	/**
	 * Id of the screen being shown. paint and handleInput both switch on it, and only
	 * runPendingScene changes it, by committing pendingScreen.
	 */
	public int screen;
	/**
	 * Screen shown before the last committed switch. onLeaveScene uses it to release that screen's
	 * images, the warehouse equips only when it is 11, and several back keys return to it.
	 */
	public int prevScreen = -1;
	/**
	 * Screen queued for the next runPendingScene, or -1 when nothing is queued. Only one id is
	 * held, so when two requests come in the same frame the later one wins.
	 */
	public int pendingScreen = -1;
	/**
	 * Frame counter for the intro blink in advanceScrollUp. It is reset on every committed screen
	 * change.
	 */
	private int introTicks;
	private int introBlink;
	/**
	 * Owner object. goToState hands control to one of its states: 17 for the event screen, 38 on a
	 * new day, 35 when an endless run is lost, and pendingScene minus 50 after loading.
	 */
	GameMain controller;
	/**
	 * Map for the current stage. startStage releases the old one and builds a new one, and its
	 * tileMap.tiles array also records which tiles towers occupy.
	 */
	MapView mapView;
	/**
	 * Treasure ids the player owns, packed in ascending order by collectOwnedItems. Only the first
	 * ownedCount entries are current, and warehouse cells index into this array.
	 */
	public int[] ownedItems;
	/**
	 * Off-screen buffer sized in the constructor to the 240x320 screen that every coordinate in
	 * this class assumes.
	 */
	public ScreenBuffer surface;
	public ScreenBuffer overlay;
	/**
	 * Map scroll in pixels. moveCursor and the pan routines clamp it to the map, and it reaches
	 * mapView only through scrollToX and scrollToY after MapView's offsets are subtracted.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * Cursor position in tiles. The tile under it is always read as tiles[cursorRow * columns +
	 * cursorCol].
	 */
	private int cursorCol = 0;
	private int cursorRow = 0;
	/**
	 * Key seen on the previous frame, kept with repeatCount to auto-repeat cursor moves while a
	 * direction key is held.
	 */
	private int lastKey = 0;
	/**
	 * Frames the same key has been held. It is capped at 5, and once past that handleMapInput
	 * moves the cursor on every frame.
	 */
	private int repeatCount = 0;
	private Animation idleSprite;
	/**
	 * True while a newly chosen tower sits in units[unitCount] waiting for a position. unitCount
	 * does not grow until the placement is confirmed, so cancelling only has to null the slot.
	 */
	public boolean placing;
	/**
	 * Number of committed towers in units. The slot just past them, units[unitCount], holds the
	 * tower being placed.
	 */
	public int unitCount = 0;
	/**
	 * Number of live enemies. They are kept packed at the front of enemies by compactRemovals.
	 */
	public int enemyCount;
	/**
	 * Freezes the battle clock. While set, tickTimers does not advance fightTicks or the skill
	 * timers, and paint leaves unitPlaced alone.
	 */
	public boolean paused = false;
	/**
	 * Current base hit points. When it reaches zero, drawBaseSprite ends the stage.
	 */
	public int baseHealth;
	/**
	 * Base hit-point cap, derived from baseLevel: 1 gives 50, 2 gives 80 and 3 gives 120.
	 */
	public int baseMaxHealth;
	public int baseLevel;
	/**
	 * While true on a tutorial stage, paint draws dialogText line scriptStep and handleInput
	 * swallows keys, advancing scriptStep on confirm.
	 */
	public boolean scriptWait = false;
	/**
	 * Index of the tutorial line in dialogText. Reaching certain values opens bubbles, highlights
	 * or scene changes in handleInput.
	 */
	public int scriptStep;
	FrameDrawer imageCache;
	/**
	 * Pool of 60 enemy slots, allocated once and reused across stages. Only indexes below
	 * enemyCount are live.
	 */
	Enemy[] enemies;
	/**
	 * One slot per general (35). A fresh array is made in startStage, and on a first play of stage
	 * 3 two allied towers are placed in slots 0 and 1.
	 */
	Tower[] units;
	/**
	 * Skills 0 to 4 that are armed. Entering screen 1 arms a skill when its treasure is owned, and
	 * firing any skill except index 2 disarms them all.
	 */
	public boolean[] skillUnlocked;
	public boolean[] skillPending;
	public boolean[] skillDone;
	public int[] skillCharges;
	/**
	 * Generals that can be bought with ingots (recruit action 7). startStage opens some of them
	 * when their stage is played.
	 */
	public boolean[] recruitable;
	public boolean[] recruited;
	/**
	 * Owned treasures by id (40). Ids 35 to 39 arm skills and are never equippable.
	 */
	public boolean[] ownedTreasure;
	/**
	 * Treasures currently sitting in some general's slot. It is checked so that each treasure is
	 * fitted to only one slot at a time.
	 */
	public boolean[] equippedTreasure;
	/**
	 * Per-stage clear flags (30). They are written and read by saveGame and loadGame.
	 */
	public boolean[] clearedStages;
	/**
	 * Set when a tower is placed. Once play resumes, paint clears placedFlag on the first unpaused
	 * frame and unitPlaced on the second, so unitPlaced stays true for one full unpaused frame.
	 */
	public boolean unitPlaced;
	public boolean placedFlag;
	/**
	 * Painter for most menus. It also holds the cursor state (selectedIndex, subStep, menuCursor,
	 * heroIndex, infoMode) that the input handlers change.
	 */
	ScreenPainter panel;
	public static SaveStore saveStore;
	/**
	 * Persistent record for each of the 35 generals: level, exp, attack, equipment slots and the
	 * deployed flag.
	 */
	public General[] generals;
	/**
	 * UI sheet loaded by the constructor. Its frame 42 serves as the panel corner image in many
	 * draws.
	 */
	public SpriteImage iconSheet;
	public SpriteImage frameSheet;
	public SpriteImage treasureSheet;
	public SpriteImage badgeSheet;
	public SpriteImage introSheet;
	public SpriteImage dialogSheet;
	public SpriteImage itemSheet;
	/**
	 * Story text for the current stage, loaded by startStage from introSheet entry stageNumber -
	 * 1.
	 */
	public TextBox introText;
	/**
	 * Tutorial and dialog lines. Each entry is "speaker" + full-width colon + "body", as
	 * drawScriptLine expects.
	 */
	public TextBox dialogText;
	public TextBox itemNameText;
	public TextBox itemDescText;
	/**
	 * Highest stage the player may start, 1-based. Stage select stops at it, and first-play logic
	 * compares it with stageNumber.
	 */
	public static int unlockedStage;
	/**
	 * Gold for the stage in progress. It is seeded from UnitTable.stageGold (600 in endless mode)
	 * and spent on placing and promoting towers.
	 */
	public static int gold;
	/**
	 * Battle morale from 0 to 100. Kills raise it, the skill keys spend 30, 50, 70 or 100, and the
	 * HUD bar width is morale * 162 / 100.
	 */
	public static int morale;
	/**
	 * Persistent premium currency, spent on base upgrades, repairs, treasures, recruits and stage
	 * skips.
	 */
	public static int ingot;
	/**
	 * Value of roundCounter saved when an endless run ends.
	 */
	public static int endlessBest;
	/**
	 * Set while the endless run is a network challenge.
	 */
	public static boolean netChallenge;
	/**
	 * Ids of the three generals the deploy panel offers. panel.selectedIndex (0 to 2) picks one of
	 * them.
	 */
	public int[] recruitIds;
	public static BitmapFont font;
	/**
	 * Point where spawnEnemy places new enemies. drawHud switches it between the primary and
	 * alternate spawn points on some stages.
	 */
	public int spawnX;
	public int spawnY;
	/**
	 * Treasure names and descriptions split from itemDescText once, the first time startStage
	 * runs, and kept afterwards.
	 */
	public String[] itemNames;
	public String[] itemDescs;
	public TextBox finalText;
	/**
	 * Rounds survived in endless mode. It goes up once per cleared wave and once per nextStage,
	 * and drives the round label and spawn alternation.
	 */
	public int roundCounter;
	public int primarySpawnX;
	public int primarySpawnY;
	public int primarySpawnFacing;
	public int altSpawnX;
	public int altSpawnY;
	public int altSpawnFacing;
	public int ownedCount = 0;
	/**
	 * Gate on the loading screen. A request to load scene 6 is dropped by runPendingScene unless
	 * this flag was set first, and it is cleared when used.
	 */
	public static boolean pendingReturn = false;
	/**
	 * When false, the next runPendingScene commits the screen but skips teardown, per-screen
	 * setup, music and cursor resets, then sets it back to true.
	 */
	private boolean runSceneSetup = true;
	/**
	 * Loading-bar progress in percent. It restarts at 0 when screen 9 is entered and grows by 3 on
	 * each painted frame.
	 */
	private static int progress = 0;
	public static boolean spareFlag = false;
	/**
	 * When non-zero, it counts painted frames while a dialog is open. After 10 frames the dialog
	 * closes and the loading screen is requested.
	 */
	private int dialogTimer = 0;
	public int recruitTarget;
	/**
	 * Set on entering screen 39, where paint uses it to choose which general's recruit dialog to
	 * draw.
	 */
	public boolean firstLoad;
	/**
	 * Packed menu map for the pause menu. Row i maps to action (menuLayout >> 4*i) & 0xF; for
	 * example, row 2 reads bits 8 to 11.
	 */
	public int menuLayout;
	public boolean spareFlag2 = false;
	public boolean spareFlag3 = false;
	/**
	 * Toggled by key 48 once treasure 39 is owned. While on, paint drops GameData.frameDelay from
	 * 100 to 30 on screen 1.
	 */
	public boolean autoFight = false;
	/**
	 * Fixed queue of 100 floating texts, oldest first. Entries are removed from the front only.
	 */
	FloatingText[] floatingTexts;
	int floatingCount = 0;
	/**
	 * Effect animations kept in step with effectX and effectY, also a 100-slot queue with the
	 * oldest first.
	 */
	Animation[] effectSprites;
	int[] effectX;
	int[] effectY;
	int effectCount = 0;
	/**
	 * True once the player starts the battle with key 42. Until then no wave timing or spawning
	 * happens.
	 */
	public boolean fightActive = false;
	/**
	 * Frames since the current wave began, advanced in tickTimers only while fighting and not
	 * paused. The spawn schedule in UnitTable.waveTimes is measured in these ticks.
	 */
	public int fightTicks = 0;
	/**
	 * Index of the next enemy to spawn in the current wave's list.
	 */
	public int waveSpawnIndex = 0;
	/**
	 * Index of the current wave in UnitTable.waveEnemies.
	 */
	public int waveNumber = 0;
	/**
	 * Free-running frame counters wrapped by tickTimers: blinkFrame 0-3, tickFrame 0-9, flashFrame
	 * 0-1.
	 */
	public int blinkFrame;
	public int tickFrame;
	public int flashFrame;
	/**
	 * Enemy indexes queued for removal this frame, in ascending order, and their count.
	 * compactRemovals consumes both.
	 */
	public int removeCount;
	public int[] removeIndexes;
	public int spawnFacing;
	/**
	 * State of the opening camera pan in updateScroll: 3 pans right, 1 down, 2 left, 0 up, and 5
	 * moves on to deployment. It starts at 3.
	 */
	public int scrollMode = 3;
	public boolean bossStage = false;
	private int spareCounter = 0;
	public int spareIndex = -1;
	private int spareIndex2 = -1;
	/**
	 * Which answer of a yes/no dialog is highlighted. True means yes, and confirm runs
	 * dialogAction only when it is true.
	 */
	private boolean dialogOkReady = true;
	/**
	 * Text box for the script line being shown. handleKey reveals more text and reports whether
	 * the whole line is visible.
	 */
	public TextBox choiceBox;
	private String speakerName;
	/**
	 * Script line last loaded into choiceBox, so drawScriptLine rebuilds the box only when the
	 * line changes. It is reset to -1 on every screen switch.
	 */
	private int lastLine = -1;
	/**
	 * Whether the current script line is fully revealed. Confirm advances the script only when it
	 * is set; otherwise the key is sent to choiceBox to reveal more.
	 */
	public boolean lineDone = true;
	/**
	 * Stage being played, 1-based. Map, tile set, spawn tables and enemy data are all indexed by
	 * stageNumber - 1.
	 */
	public int stageNumber = 0;
	/**
	 * Endless-mode strength value. It starts at 1000 and grows by a twentieth per cleared wave, so
	 * 1000 becomes 1050 and then 1102.
	 */
	public int challengePower;
	/**
	 * Where the loading screen goes when its bar fills. Values below 50 are screen ids; 50 and
	 * above mean controller state value - 50, so 52 opens state 2.
	 */
	public int pendingScene = 0;
	public int mapOffsetX;
	public int mapOffsetY;
	public boolean endlessMode;
	/**
	 * Tower whose range is drawn and which sortDrawOrder paints last, or -1 for none.
	 */
	public int focusedUnit = -1;
	public boolean bubbleVisible = false;
	public TextBox bubbleText;
	public int bubbleY;
	/**
	 * Which keys the tutorial bubble accepts; see the bubble switch in handleInput.
	 */
	public int bubbleMode;
	public boolean highlightOn = false;
	Rect highlightRect;
	/**
	 * Which corner the shrinking highlight frame grows from (0-3), or 4 for a frame centred on the
	 * rectangle.
	 */
	public int highlightMode;
	/**
	 * Step 0-3 of the highlight animation. The outer frame is 30 * (3 - pulse) pixels larger than
	 * the rectangle.
	 */
	public int highlightPulse;
	/**
	 * Index into units of the tower whose popup is open, or 100 when the base's popup is open.
	 */
	public int selectedUnit;
	/**
	 * Skill being cast: 0 freeze, 1 boost towers, 2 slow, 3 halve enemy health. playSkillAnimation
	 * reads it.
	 */
	public int moraleType;
	public int skillAnimStep;
	/**
	 * Countdowns in frames for the slow, freeze and boost effects, plus skillTimer for the HUD
	 * countdown. They tick only while not paused.
	 */
	public int slowTicks;
	public int freezeTicks;
	public int boostTicks;
	public int skillTimer;
	/**
	 * Wrapped lines of the open dialog. paint draws them centred on y 150.
	 */
	public String[] dialogLines;
	public String[] tipLines;
	public boolean dialogOpen = false;
	public boolean dialogChoice = false;
	/**
	 * Action code run when a yes/no dialog is accepted. It is reset to 0 after any answer.
	 */
	public int dialogAction = 0;
	/**
	 * Map pixel position of the base sprite, turned into screen coordinates with MapView.toScreenX
	 * and toScreenY.
	 */
	public int baseTileX;
	public int baseTileY;
	public int arrowBlink;
	public boolean tutorialAdvance = false;
	/**
	 * When set, drawHud paints one red full-screen flash and clears it, and drawBaseSprite draws
	 * the base tinted.
	 */
	public boolean baseHitFlash = false;
	int floatRemoveCount = 0;
	int effectRemoveCount = 0;
	/**
	 * Frames since the wave's last enemy died. The win jingle plays at 1, and at 50 the next wave
	 * or the result screen starts.
	 */
	private int winTimer = 0;
	private int startBlink = 0;
	private int bubbleBlink = 0;
	/**
	 * Shared temporary used by many methods, including the bonus calculators and drawWaveLabel,
	 * which reads it as the label width. A caller must not expect it to survive a call into
	 * another method.
	 */
	private int scratch = 0;
	private Animation autoFightAnim = new Animation(51, 2);
	private Animation[] arrowAnims = {new Animation(45, 2), new Animation(47, 2), new Animation(43, 2), new Animation(49, 2)};
	/**
	 * x positions of the skill icons in the bottom bar. skillIconX3 is the slot for the auto-fight
	 * animation.
	 */
	private static int skillIconX1 = 60;
	private static int skillIconX2 = 92;
	private static int skillIconX3 = 108;
	private static int skillIconX4 = 124;
	private static int skillIconX5 = 156;
	private int cursorBlink = 0;
	/**
	 * Indexes in draw order, rebuilt every frame by sortDrawOrder. Values below 35 are towers; 35
	 * and above are enemies offset by 35.
	 */
	public int[] drawOrder;
	public int drawOrderCount;
	/**
	 * Reused with two meanings. drawHud sets it when every recruited general is deployed, and
	 * sortDrawOrder uses it as an "already inserted" flag, leaving it false.
	 */
	public boolean allRecruited = false;
	public boolean scrollShown;
	/**
	 * True while the full-courage script is drawn. It swallows all input except the confirm that
	 * advances fcStep.
	 */
	public static boolean fullCourageActive = false;
	public static SpriteImage fcSheet;
	public TextBox fcText;
	/**
	 * Line of the full-courage script: -1 disabled, 0 ready to trigger, 4 ends the first part, 7
	 * ends the second.
	 */
	public static int fcStep;
	public static boolean fcDone;
	public static boolean fcUnused;

	/**
	 * The touch area is a 40x40 square starting 10 pixels left of and above the given point, so a
	 * 20-pixel arrow sits near its middle.
	 */
	public void addArrowButton(int buttonId, int x, int y)
	{
		GameCanvas.addButton(buttonId, x - 10, y - 10, 40, 40);
	}

	/**
	 * Draws a flat button and registers a touch area 15 pixels wider on each side and 20 taller
	 * above and below, so a 40x20 box at (0, 300) answers taps in (-15, 280, 70, 60).
	 */
	public static void drawBox(int buttonId, int x, int y, int w, int h)
	{
		GameCanvas.screenGraphics.setColor(16761619);
		GameCanvas.screenGraphics.fillRect(x, y, w, h);
		GameCanvas.screenGraphics.setColor(14540253);
		GameCanvas.screenGraphics.drawRect(x, y, w, h);
		GameCanvas.screenGraphics.setColor(16045724);
		GameCanvas.screenGraphics.drawRect(x + 1, y + 1, w - 2, h - 2);
		GameCanvas.addButton(buttonId, x - 15, y - 20, w + 30, h + 40);
	}

	/**
	 * Draws a two-character caption stacked vertically, 19 pixels apart. text must hold at least
	 * two characters or charAt(1) throws. The touch margin is 35 pixels on the top and left and 15
	 * on the other sides.
	 */
	public static void drawLabelBox(int buttonId, String text, int x, int y, int w, int h)
	{
		GameCanvas.screenGraphics.setColor(16761619);
		GameCanvas.screenGraphics.fillRect(x, y, w, h);
		GameCanvas.screenGraphics.setColor(11205884);
		GameCanvas.screenGraphics.drawRect(x, y, w, h);
		GameCanvas.screenGraphics.setColor(16777215);
		GameMain.drawShadowText(GameCanvas.screenGraphics, "" + text.charAt(0), x + (w >> 1), y + 2, 17, 16777215, 0);
		GameMain.drawShadowText(GameCanvas.screenGraphics, "" + text.charAt(1), x + (w >> 1), y + 2 + 19, 17, 16777215, 0);
		GameCanvas.addButton(buttonId, x - 35, y - 35, w + 50, h + 50);
	}

	/**
	 * Left soft-key banner at the bottom-left corner. Its touch area, set by drawBox, maps to
	 * buttonId.
	 */
	public static void showLeftBanner(String label, int buttonId)
	{
		drawBox(buttonId, 0, 300, 40, 20);
		GameMain.drawShadowText(GameCanvas.screenGraphics, label, 20, 305, 17, 16777215, 0);
	}

	public static void showRightBanner(String label, int buttonId)
	{
		drawBox(buttonId, 200, 300, 40, 20);
		GameMain.drawShadowText(GameCanvas.screenGraphics, label, 220, 304, 17, 16777215, 0);
	}

	/**
	 * The order matters: the painter, font and save store come first, and loadStageTables must
	 * fill GameData and UnitTable before any General is created. The four UI sheets are opened and
	 * closed here; if loading fails the error is only logged and the later sheets keep their
	 * default value.
	 */
	public GameScreen(GameMain controller)
	{
		this.controller = controller;
		panel = new ScreenPainter(this);
		font = new BitmapFont();
		DrawUtil.init();
		saveStore = new SaveStore();
		imageCache = new FrameDrawer();
		unlockedStage = 1;
		endlessBest = 0;
		stageNumber = 1;
		baseLevel = 1;
		baseMaxHealth = 50;
		ingot = 200;
		ownedItems = new int[40];
		surface = new ScreenBuffer();
		overlay = new ScreenBuffer();
		surface.setSize(240, 320);
		overlay.setSize(240, 320);
		// Stage tables must be in memory before the General objects below are built from them.
		loadStageTables();
		idleSprite = new Animation(0, 8);
		removeIndexes = new int[60];
		floatingTexts = new FloatingText[100];
		effectSprites = new Animation[100];
		effectX = new int[100];
		effectY = new int[100];
		ownedTreasure = new boolean[40];
		equippedTreasure = new boolean[40];
		recruited = new boolean[35];
		recruitable = new boolean[35];
		clearedStages = new boolean[30];
		generals = new General[35];
		recruitIds = new int[3];
		skillUnlocked = new boolean[5];
		skillPending = new boolean[5];
		skillDone = new boolean[5];
		skillCharges = new int[5];
		// Every skill starts disarmed with 6 charges. startStage repeats this reset for each
		// stage.
		for (int skill = 0; skill < 5; skill++)
		{
			skillUnlocked[skill] = false;
			skillPending[skill] = false;
			skillDone[skill] = false;
			skillCharges[skill] = 6;
		}
		morale = 0;
		// Generals 0 to 2 start recruited; all others must be unlocked by stages or bought.
		for (int i = 0; i < 35; i++)
		{
			generals[i] = new General(i);
			if (i < 3)
				recruited[i] = true;
			else
			{
				recruited[i] = false;
			}
		}
		try
		{
			font.load(getClass().getResourceAsStream("/font"));
			iconSheet = new SpriteImage("ui01", 94, 94);
			frameSheet = new SpriteImage("ui02", 81, 81);
			treasureSheet = new SpriteImage("ui03", 53, 53);
			badgeSheet = new SpriteImage("ui04", 11, 11);
			iconSheet.close();
			frameSheet.close();
			treasureSheet.close();
			badgeSheet.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			Logger.log("[ERROR]load UI bin  and pf ");
		}
	}

	/**
	 * Resets progress for a new game while keeping purchases. Generals with a recruit price, and
	 * general 15, keep their recruitable and recruited flags; general records and stage-clear
	 * flags are rebuilt; unlockedStage returns to 1. It ends by saving.
	 */
	public void initGameState()
	{
		GameMain.menuOrder = "abcmedf";
		// The controller caches the length of the menu-order string.
		controller.menuOrderLength = GameMain.menuOrder.length();

		// Treasures 35 to 39 arm the battle skills, so a new game always starts with them taken
		// away. Treasures 0 to 34 are left as they were.
		ownedTreasure[39] = false;
		ownedTreasure[38] = false;
		ownedTreasure[37] = false;
		ownedTreasure[36] = false;
		ownedTreasure[35] = false;

		for (int i = 0; i < 40; i++)
		{
			if (i < 35)
			{
				// Generals 0 to 2 stay recruited whatever their price.
				if (i != 15 && !isPurchasable(i))
				{
					if (i > 2)
						recruited[i] = false;
					recruitable[i] = false;
				}

				generals[i] = new General(i);
				if (i < 30)
					clearedStages[i] = false;
			}
		}
		unlockedStage = 1;
		endlessBest = 0;
		// Offset 5889 is the slot saveGame later fills with the sound level.
		GameCanvas.writeByte((byte) 30, 5889);

		saveGame();
	}

	/**
	 * Every field goes to a fixed offset of GameCanvas's save buffer, and loadGame reads the same
	 * offsets in the same shapes, so any layout change must be made in both methods. Each flag
	 * array is stored one value per index from its base offset. GameCanvas.saveFile writes the
	 * buffer out at the end.
	 */
	public void saveGame()
	{
		for (int i = 0; i < 40; i++)
		{
			GameCanvas.writeValue(ownedTreasure[i] ? 1 : 0, 1809, i);
		}

		for (int i = 0; i < 35; i++)
		{
			GameCanvas.writeValue(recruited[i] ? 1 : 0, 5201, i);
		}

		for (int i = 0; i < 35; i++)
		{
			GameCanvas.writeValue(recruitable[i] ? 1 : 0, 81, i);
		}

		for (int i = 0; i < 30; i++)
		{
			GameCanvas.writeValue(clearedStages[i] ? 1 : 0, 4721, i);
		}

		GameCanvas.writeByte((byte) unlockedStage, 4689);
		for (int i = 0; i < 35; i++)
		{
			GameCanvas.writeValue(generals[i].level, 4129, i);
		}

		// 三个装备栏，空栏以 100 保存
		for (int i = 0; i < 35; i++)
		{
			GameCanvas.writeValue(generals[i].equipSlot1 == -1 ? 100 : generals[i].equipSlot1, 2449, i * 3);
			GameCanvas.writeValue(generals[i].equipSlot2 == -1 ? 100 : generals[i].equipSlot2, 2449, i * 3 + 1);
			GameCanvas.writeValue(generals[i].equipSlot3 == -1 ? 100 : generals[i].equipSlot3, 2449, i * 3 + 2);
		}

		GameCanvas.writeValue(ingot, 5908, 0);
		GameCanvas.writeByte((byte) baseLevel, 65);
		for (int i = 0; i < 35; i++)
		{
			// Only the experience earned within the current level is stored. Level 3 with exp 2450
			// saves 450, and loadGame rebuilds 2000 + 450.
			GameCanvas.writeValue(generals[i].exp - (generals[i].level - 1) * 1000, 642, i);
		}

		GameCanvas.writeByte((byte) GameCanvas.soundLevel, 5889);
		GameCanvas.writeByte((byte) endlessBest, 4705);

		// Activation and event bookkeeping owned by GameMain is kept in the same save buffer.
		GameCanvas.writeValue(GameMain.activeFlags, 4, 0);
		GameCanvas.writeValue(GameMain.smsCount, 5764, 0);
		GameCanvas.writeValue((byte) GameMain.smsPlanId, 5828, 0);
		GameCanvas.writeValue(GameMain.lastDay, 5972, 0);
		GameCanvas.writeByte(GameMain.usedMissionTeacher, 6033);
		GameCanvas.writeValue((byte) GameMain.rewardFlags, 6052, 0);
		GameCanvas.writeByte((byte) GameMain.smsSent, 6113);

		GameCanvas.saveFile();
	}

	/**
	 * Reads the slots written by saveGame. generals must already exist, because each record is
	 * updated in place. Treasures tied to specific generals are granted whenever those generals
	 * are recruited, and equippedTreasure is rebuilt from the saved slots. Attack and base health
	 * are derived again rather than read.
	 */
	public void loadGame()
	{
		for (int i = 0; i < 40; i++)
		{
			ownedTreasure[i] = GameCanvas.readValue(1809, i) == 1;
		}
		for (int i = 0; i < 35; i++)
		{
			recruited[i] = GameCanvas.readValue(5201, i) == 1;
		}

		// Owning a general implies owning that general's signature treasures: 18 brings 30 and 31,
		// 21 brings 32, 27 brings 33 and 25 brings 34.
		if (recruited[18])
		{
			ownedTreasure[30] = true;
			ownedTreasure[31] = true;
		}

		if (recruited[21])
			ownedTreasure[32] = true;
		if (recruited[27])
			ownedTreasure[33] = true;
		if (recruited[25])
			ownedTreasure[34] = true;
		for (int i = 0; i < 35; i++)
		{
			recruitable[i] = GameCanvas.readValue(81, i) == 1;
		}
		for (int i = 0; i < 30; i++)
		{
			clearedStages[i] = GameCanvas.readValue(4721, i) == 1;
		}
		unlockedStage = GameCanvas.readByte(4689);
		for (int i = 0; i < 35; i++)
		{
			generals[i].level = GameCanvas.readValue(4129, i);
			// Attack grows linearly from the table base: with base 50 at level 1 and unitCounters
			// 300, level 11 gives 50 + 10 * 300 / 100 = 80. updateStats then refreshes the derived
			// stats.
			generals[i].attack = GameData.baseAttacks[generals[i].id] + (generals[i].level - GameData.baseLevels[generals[i].id]) * UnitTable.unitCounters[generals[i].id] / 100;
			generals[i].updateStats();
		}
		for (int i = 0; i < 35; i++)
		{
			scratch = GameCanvas.readValue(2449, i * 3);
			// A stored 100 marks an empty slot and becomes -1; any other id is marked as equipped,
			// so no treasure is shown as free while it sits in a slot.
			if (scratch != 100)
				equippedTreasure[scratch] = true;
			else
				scratch = -1;
			generals[i].equipSlot1 = scratch;

			scratch = GameCanvas.readValue(2449, i * 3 + 1);
			if (scratch != 100)
				equippedTreasure[scratch] = true;
			else
				scratch = -1;
			generals[i].equipSlot2 = scratch;

			scratch = GameCanvas.readValue(2449, i * 3 + 2);
			if (scratch != 100)
				equippedTreasure[scratch] = true;
			else
				scratch = -1;
			generals[i].equipSlot3 = scratch;
		}

		ingot = GameCanvas.readValue(5908, 0);
		baseLevel = GameCanvas.readByte(65);
		// A saved level outside 1 to 3 leaves baseMaxHealth at whatever it held before.
		switch (baseLevel)
		{
			case 1:
				baseMaxHealth = 50;
				break;
			case 2:
				baseMaxHealth = 80;
				break;
			case 3:
				baseMaxHealth = 120;
				break;
			default:
				break;
		}
		for (int i = 0; i < 35; i++)
			generals[i].exp = (generals[i].level - 1) * 1000 + GameCanvas.readValue(642, i);

		endlessBest = GameCanvas.readByte(4705);

		GameMain.activeFlags = GameCanvas.readValue(4, 0);
		GameMain.smsCount = GameCanvas.readValue(5764, 0);
		GameMain.smsPlanId = GameCanvas.readValue(5828, 0);
		GameMain.lastDay = GameCanvas.readValue(5972, 0);
		GameMain.usedMissionTeacher = GameCanvas.readByte(6033);
		GameMain.rewardFlags = GameCanvas.readValue(6052, 0);
		GameMain.smsSent = GameCanvas.readByte(6113);
	}

	/**
	 * Builds everything for stageNumber, or for the fixed endless map. It creates the map view,
	 * loads the stage texts and the wave table, opens recruits, refills base health, seeds gold
	 * and spawn points, clears the battle counters and allocates the tower array. The first play
	 * of stage 3 also gets two pre-placed allied towers. It ends by loading the full-courage
	 * script.
	 */
	public void startStage()
	{
		autoFight = false;
		removeCount = 0;
		// Endless runs always start counting from stage 1; nextStage raises it afterwards.
		if (endlessMode)
			stageNumber = 1;
		if (mapView != null)
		{
			// The previous map is released before a new one is built, so only one map view exists
			// at a time.
			mapView.release();
			mapView = null;
		}
		mapView = new MapView(this);
		scriptWait = false;
		scrollShown = false;
		scriptStep = 0;
		floatingCount = 0;
		try
		{
			dialogSheet = new SpriteImage("dialog", 31, 0);
			introSheet = new SpriteImage("intro", 30, 0);
			itemSheet = new SpriteImage("item", 2, 0);
			introText = new TextBox();
			dialogText = new TextBox();
			itemNameText = new TextBox();
			itemDescText = new TextBox();
			finalText = new TextBox();
			// Only stages 1 to 4 have a dialog script entry. On later stages dialogText holds an
			// empty box.
			if (stageNumber < 5)
				dialogText.setText(dialogSheet.readEntry(stageNumber - 1));
			introText.setText(introSheet.readEntry(stageNumber - 1));
			itemNameText.setText(itemSheet.readEntry(0));
			itemDescText.setText(itemSheet.readEntry(1));
			dialogSheet.close();
			introSheet.close();
			itemSheet.close();
			introText.setSize(192, 200);
			introText.setLineGap(20);
			dialogText.setColors(0, 16711680);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Names are parsed on the first call only and reused for all later stages. Each of the 36
		// entries must contain a full-width colon: the part before it becomes the name and the
		// rest the description.
		if (itemNames == null)
		{
			itemNames = new String[36];
			itemDescs = new String[36];
			for (int i = 0; i < 36; i++)
			{
				itemDescs[i] = itemDescText.getString(i);
				int pos = itemDescs[i].indexOf("\uff1a");
				itemNames[i] = itemDescs[i].substring(0, pos);
				itemDescs[i] = itemDescs[i].substring(pos + 1);
			}
		}

		scrollX = 0;
		scrollY = 0;
		cursorCol = 4;
		cursorRow = 5;
		// bossStage is updated only on a first play; a replay keeps the value left by the previous
		// stage.
		if (stageNumber == unlockedStage)
		{
			switch (stageNumber)
			{
				case 8:
				case 12:
				case 17:
				case 18:
					bossStage = true;
					break;
				default:
					bossStage = false;
					break;
			}
		}
		MapView.reset();
		mapView.setViewport(0, 28, 240, 277);
		if (endlessMode)
		{
			// Endless mode uses map 43 and tile set 13 whatever the stage number.
			mapView.loadMap(43);
			mapView.loadTiles(13);
		}
		else
		{
			// Story stages take map 30 + stage - 1 and tile set stage - 1, so stage 1 uses map 30
			// and tile set 0.
			mapView.loadMap(30 + stageNumber - 1);
			mapView.loadTiles(0 + stageNumber - 1);
		}
		mapView.scrollToY(scrollY - MapView.originY - MapView.offsetY, true);
		mapView.scrollToX(scrollX - MapView.offsetX, true);
		for (int i = 0; i < 5; i++)
		{
			skillUnlocked[i] = false;
			skillPending[i] = false;
			skillDone[i] = false;
			skillCharges[i] = 6;
		}

		loadEnemyData(stageNumber - 1);
		// Playing one of these stages opens the listed generals for purchase. The flags persist
		// once saveGame runs.
		switch (stageNumber)
		{
			case 3:
				recruitable[3] = true;
				break;
			case 11:
				recruitable[15] = true;
				break;
			case 12:
				recruitable[18] = true;
				break;
			case 13:
				recruitable[21] = true;
				break;
			case 17:
				recruitable[25] = true;
				break;
			case 18:
				recruitable[26] = true;
				break;
			case 19:
				recruitable[27] = true;
				recruitable[28] = true;
				break;
			case 20:
				recruitable[29] = true;
				break;
			case 21:
				recruitable[32] = true;
				break;
			case 22:
				recruitable[34] = true;
				break;
			default:
				break;
		}
		switch (baseLevel)
		{
			case 1:
				baseMaxHealth = 50;
				break;
			case 2:
				baseMaxHealth = 80;
				break;
			case 3:
				baseMaxHealth = 120;
				break;
			default:
				break;
		}
		baseHealth = baseMaxHealth;

		// Endless mode reads entry 13 of the per-stage tables and the first alternate spawn point,
		// and starts with 600 gold, also written to the painter's running total.
		if (endlessMode)
		{
			baseTileX = GameData.stageBaseX[13];
			baseTileY = GameData.stageBaseY[13];
			gold = 600;
			ScreenPainter.goldTotal = 600;
			primarySpawnX = GameData.stageSpawnX[13];
			primarySpawnY = GameData.stageSpawnY[13];
			altSpawnX = GameData.secondSpawnX[0];
			altSpawnY = GameData.secondSpawnY[0];
			primarySpawnFacing = GameData.stageSpawnFacing[13];
			altSpawnFacing = GameData.secondSpawnFacing[0];
			roundCounter = 0;
		}
		else
		{
			baseTileX = GameData.stageBaseX[stageNumber - 1];
			baseTileY = GameData.stageBaseY[stageNumber - 1];
			// In story mode, starting gold comes from the stage's entry in UnitTable.stageGold.
			gold = UnitTable.stageGold[stageNumber - 1];
			primarySpawnX = GameData.stageSpawnX[stageNumber - 1];
			primarySpawnY = GameData.stageSpawnY[stageNumber - 1];
			primarySpawnFacing = GameData.stageSpawnFacing[stageNumber - 1];
		}

		morale = 0;

		fightActive = false;
		fightTicks = 0;
		waveSpawnIndex = 0;
		waveNumber = 0;

		unitCount = 0;
		paused = false;
		// No general counts as deployed at the start of a stage, so the deploy panel offers all of
		// them again.
		for (int i = 0; i < 35; i++)
			generals[i].deployed = false;
		spawnX = primarySpawnX;
		spawnY = primarySpawnY;
		spawnFacing = primarySpawnFacing;
		// 第二出兵点所在的表项
		switch (stageNumber)
		{
			case 14:
				scratch = 0;
				break;
			case 19:
				scratch = 1;
				break;
			case 25:
				scratch = 2;
				break;
			case 27:
				scratch = 3;
				break;
			case 28:
				scratch = 4;
				break;
			case 30:
				scratch = 5;
				break;
			default:
				scratch = 0;
				break;
		}
		// Stages not listed in the switch above read alternate-spawn entry 0. Endless mode is
		// rewritten here with that same entry, since its stage number is 1.
		altSpawnX = GameData.secondSpawnX[scratch];
		altSpawnY = GameData.secondSpawnY[scratch];
		altSpawnFacing = GameData.secondSpawnFacing[scratch];

		// The enemy pool is created once and reused; only its live count is reset.
		if (enemies == null)
			enemies = new Enemy[60];
		enemyCount = 0;
		System.gc();
		units = new Tower[35];
		// Stage 3 played for the first time places two allied towers in units 0 and 1 and marks
		// their tiles with 9, the occupied value. handleUpgradeInput refuses to promote these two
		// indexes.
		if (unlockedStage == stageNumber && stageNumber == 3)
		{
			units[0] = new Tower(21, 9, this);
			units[1] = new Tower(27, 9, this);
			units[0].setPosition(84, 455);
			units[1].setPosition(156, 359);
			units[0].ready = true;
			units[1].ready = true;
			units[0].stats.deployed = true;
			units[1].stats.deployed = true;
			mapView.tileMap.tiles[18 * mapView.tileMap.columns + 3] = 9;
			mapView.tileMap.tiles[14 * mapView.tileMap.columns + 6] = 9;
			units[0].recalcStats();
			units[1].recalcStats();

			unitCount = 2;
		}

		// The deploy panel cursor starts again at the first hero for each stage.
		panel.savedDeployHero = 0;
		panel.savedDeployIndex = 0;
		loadFullCourage();
	}

	/**
	 * Reads /other.dat as nine blocks in a fixed order, each an int count followed by that many
	 * ints, into the attack, level, defence, price, gold, range, max range, recruit price and
	 * growth tables. An IOException is only printed, leaving the tables not yet read unassigned.
	 */
	public static void loadStageTables()
	{
		try
		{
			DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/other.dat"));
			int amount = dataInputStream.readInt();
			GameData.baseAttacks = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				GameData.baseAttacks[i] = dataInputStream.readInt();
			}

			amount = dataInputStream.readInt();
			GameData.baseLevels = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				GameData.baseLevels[i] = dataInputStream.readInt();
			}

			amount = dataInputStream.readInt();
			UnitTable.baseDefenses = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				UnitTable.baseDefenses[i] = dataInputStream.readInt();
			}
			amount = dataInputStream.readInt();
			UnitTable.treasurePrices = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				UnitTable.treasurePrices[i] = dataInputStream.readInt();
			}
			amount = dataInputStream.readInt();
			UnitTable.stageGold = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				UnitTable.stageGold[i] = dataInputStream.readInt();
			}

			amount = dataInputStream.readInt();
			UnitTable.baseRanges = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				UnitTable.baseRanges[i] = dataInputStream.readInt();
			}
			amount = dataInputStream.readInt();
			UnitTable.maxRanges = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				UnitTable.maxRanges[i] = dataInputStream.readInt();
			}
			amount = dataInputStream.readInt();
			UnitTable.recruitPrices = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				UnitTable.recruitPrices[i] = dataInputStream.readInt();
			}
			amount = dataInputStream.readInt();
			UnitTable.unitCounters = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				UnitTable.unitCounters[i] = dataInputStream.readInt();
			}
			dataInputStream.close();
		}
		catch (IOException ex)
		{
			System.out.println(ex.toString());
		}
	}

	/**
	 * Builds the wave timetable of one stage from /enemy.dat. The header is an int count and that
	 * many int offsets counted in shorts, so skipping offset * 2 bytes after the header reaches
	 * the stage. There the data is a short wave count, and each wave is a short length followed by
	 * that many short enemy ids.
	 */
	public static void loadEnemyData(int stageIndex)
	{
		try
		{
			DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/enemy.dat"));
			int amount = dataInputStream.readInt();
			int[] offsets = new int[amount];
			for (int i = 0; i < amount; i++)
			{
				offsets[i] = dataInputStream.readInt();
			}
			// Offsets are counted in shorts, so they are doubled into bytes for skipBytes.
			dataInputStream.skipBytes(offsets[stageIndex] << 1);
			short waves = dataInputStream.readShort();
			UnitTable.waveEnemies = new short[waves][];
			UnitTable.waveTimes = new short[waves][];
			for (int i = 0; i < waves; i++)
			{
				short len = dataInputStream.readShort();
				UnitTable.waveEnemies[i] = new short[len];
				UnitTable.waveTimes[i] = new short[len];
				for (int j = 0; j < len; j++)
				{
					UnitTable.waveEnemies[i][j] = dataInputStream.readShort();
					// 出场时刻：这些兵种间隔 20，其余间隔 30
					switch (UnitTable.waveEnemies[i][j])
					{
						case 2:
						case 4:
						case 5:
						case 6:
						case 10:
						case 11:
						case 15:
						case 16:
						case 17:
						case 20:
						case 26:
						case 27:
						case 31:
							if (j == 0)
							{
								UnitTable.waveTimes[i][j] = 20;
								break;
							}
							// Spawn times add up within a wave: ids 2, 1, 4 spawn at 20, 50 (20 +
							// 30) and 70 (50 + 20). drawHud compares them with fightTicks.
							UnitTable.waveTimes[i][j] = (short) (UnitTable.waveTimes[i][j - 1] + 20);
							break;
						default:
							if (j == 0)
							{
								UnitTable.waveTimes[i][j] = 30;
								break;
							}
							UnitTable.waveTimes[i][j] = (short) (UnitTable.waveTimes[i][j - 1] + 30);
							break;
					}
				}
			}

			dataInputStream.close();
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}
	}

	/**
	 * Moves an endless run to the next stage's waves without rebuilding the map. The enemy data
	 * index wraps every 30 stages, so stage 31 reuses index 0.
	 */
	public void nextStage()
	{
		stageNumber++;
		roundCounter++;
		loadEnemyData((stageNumber - 1) % 30);
		fightTicks = 0;
		waveSpawnIndex = 0;
		waveNumber = 0;
		System.gc();
	}

	/**
	 * Packs the owned treasure ids into ownedItems in ascending order and records how many there
	 * are; entries past ownedCount keep old values.
	 */
	public void collectOwnedItems()
	{
		int index = 0;
		for (int i = 0; i < 40; i++)
		{
			if (ownedTreasure[i])
			{
				ownedItems[index] = i;
				index++;
			}
		}

		ownedCount = index;
	}

	/**
	 * Commits the queued screen and runs that screen's one-time setup. Two requests are
	 * intercepted first: loading scene 6 without pendingReturn, and the win screen while the
	 * full-courage script is at step 4, which instead starts its second part and waits for step 7.
	 * Buttons are cleared so the new screen registers its own touch areas, and cursor state is
	 * saved or restored when moving between related screens.
	 */
	public void runPendingScene()
	{
		if (pendingScreen < 0)
		{
			return;
		}

		// A load into scene 6 proceeds only when pendingReturn was set, which stage select and
		// screen 0 do, and the flag is used up by that one load.
		if (pendingScene == 6 && pendingScreen == 9)
		{
			if (!pendingReturn)
			{
				pendingScreen = -1;
				return;
			}
			pendingReturn = false;
		}

		// Reaching the win screen at fcStep 4 outside stage 17 plays the rest of the full-courage
		// script first. The request is dropped and the teacher flag saved; handleInput requests
		// screen 14 again at fcStep 7, when this check no longer matches.
		if (pendingScreen == 14 && fcStep == 4 && stageNumber != 17)
		{
			fullCourageActive = true;
			paused = true;
			GameMain.usedMissionTeacher = 1;
			saveGame();
			pendingScreen = -1;
			return;
		}

		if (pendingScreen == 15 && fcStep == 4 && stageNumber != 17)
		{
			GameMain.usedMissionTeacher = 1;
			saveGame();
		}
		GameCanvas.clearButtons();
		prevScreen = screen;
		screen = pendingScreen;
		pendingScreen = -1;
		// setNextScene(..., false) asked for a bare switch, so only screen and prevScreen change.
		if (!runSceneSetup)
		{
			runSceneSetup = true;
			return;
		}
		introTicks = 0;
		introBlink = 0;
		onLeaveScene();
		switch (screen)
		{
			case 1:
				// Owned beast treasures arm their skills (39 arms 2, 35 arms 0, 36 arms 1, 37 arms
				// 3, 38 arms 4). Because only skillUnlocked is checked, a skill disarmed by
				// playSkillAnimation is armed again on the next entry to screen 1.
				if (ownedTreasure[39] && !skillUnlocked[2])
				{
					skillUnlocked[2] = true;
					skillPending[2] = true;
					skillDone[2] = false;
				}
				if (ownedTreasure[35] && !skillUnlocked[0])
				{
					skillUnlocked[0] = true;
					skillPending[0] = true;
					skillDone[0] = false;
				}
				if (ownedTreasure[36] && !skillUnlocked[1])
				{
					skillUnlocked[1] = true;
					skillPending[1] = true;
					skillDone[1] = false;
				}
				if (ownedTreasure[37] && !skillUnlocked[3])
				{
					skillUnlocked[3] = true;
					skillPending[3] = true;
					skillDone[3] = false;
				}
				if (ownedTreasure[38] && !skillUnlocked[4])
				{
					skillUnlocked[4] = true;
					skillPending[4] = true;
					skillDone[4] = false;
				}
				break;
			case 2:
			case 4:
			case 11:
			case 21:
				paused = true;
				break;
			case 3:
				paused = true;
				panel.resetPauseMenu();
				break;
			case 5:
				// First entry after stage 4 grants the three beast treasures that arm skills 1, 3
				// and 4.
				switch (stageNumber)
				{
					case 4:
						ownedTreasure[38] = true;
						ownedTreasure[36] = true;
						ownedTreasure[37] = true;
						showDialog("\u83b7\u5f97\u767d\u864e\u3001\u7384\u6b66\u548c\u6731\u96c0\u5b9d\u7389");
						break;
					default:
						break;
				}
				break;
			case 8:
				showRecruitHint();
				break;
			case 9:
				progress = 0;
				// A random tip is chosen for the loading screen and wrapped to 180 pixels;
				// drawLoadingBar reads tipLines.
				tipLines = TextBox.splitLines(UnitTable.tipTexts[GameCanvas.nextRandom() % UnitTable.tipTexts.length], '\n', 180);
				break;
			case 12:
				// On a new day the controller takes over with state 38 before stage select is
				// shown. Map, enemy and frame caches are freed in either case.
				if (GameMain.isNewDay())
					controller.goToState(38);
				MapView.clearCache();
				Enemy.releaseResources();
				FrameDrawer.release();
				break;
			case 14:
				paused = true;
				GameMain.resultShown = true;
				break;
			case 15:
				paused = true;
				panel.resetMessageState();
				GameMain.resultShown = true;
				break;
			case 17:
				collectOwnedItems();
				break;
			case 22:
				panel.showStoryText();
				break;
			case 27:
				panel.loadShopTitle();
				break;
			case 28:
				panel.loadChallengeMenu();
				break;
			case 30:
				panel.showStoryIntro();
				break;
			case 31:
				panel.showRechargeIntro2();
				break;
			case 32:
				panel.showExchangeIntro();
				break;
			case 37:
				panel.loadPlayerInfo(0);
				break;
			case 38:
				panel.loadExchangeImage();
				break;
			case 39:
				handleShouFuInput();
				break;
			default:
				break;
		}
		// Music follows the new screen, while prevScreen still names the old one.
		playSceneMusic();
		if (prevScreen == 18)
			focusedUnit = -1;
		lastLine = -1;
		// Going back from general info to the list puts the cursor on the same general: heroIndex
		// 20 gives page 20 / 9 = 2 and cell 20 % 9 = 2.
		if (screen == 10 && prevScreen == 11)
		{
			panel.selectedIndex = panel.heroIndex % 9;
			panel.subStep = panel.heroIndex / 9;
		}
		else if (prevScreen == 2)
		{
			// Leaving the deploy panel remembers its cursor, and entering it again restores the
			// cursor, so the player returns to the same hero.
			panel.savedDeployIndex = panel.selectedIndex;
			panel.savedDeployHero = panel.subStep;
		}
		else if (screen == 2)
		{
			panel.selectedIndex = panel.savedDeployIndex;
			panel.subStep = panel.savedDeployHero;
		}
		else if (screen == 39)
		{
			firstLoad = true;
			System.out.println("here  make first true");
		}
		else
		{
			panel.selectedIndex = 0;
			panel.subStep = 0;
		}
		panel.animStep = 0;
		// Coming from screen 13 keeps the scroll position and selected grid cell.
		if (prevScreen != 13)
		{
			panel.scrollOffset = 0;
			panel.selectedCell = 0;
		}
		panel.menuCursor = 0;
		if (screen != 17)
			panel.infoMode = 0;

		// Stage select opens on the newest unlocked stage, as long as that is within the 30
		// stages.
		if (screen == 12 && unlockedStage < 31)
			panel.selectedIndex = unlockedStage - 1;
	}

	// 离开上一个界面时的清理
	private void onLeaveScene()
	{
		switch (prevScreen)
		{
			case 1:
				// A delay of 30 means auto-fight was running; leaving the battle screen restores
				// the normal 100.
				if (GameData.frameDelay == 30)
				{
					GameData.frameDelay = 100;
				}
				break;
			case 2:
				panel.clearPlayerImage();
				break;
			case 3:
				panel.clearImages();
				break;
			case 28:
				panel.clearChallengeImage();
				break;
			case 38:
				panel.clearExchangeImage();
				break;
			default:
				break;
		}
	}

	/**
	 * Queues a screen change with full setup; it takes effect at the next runPendingScene.
	 */
	public void requestScene(int sceneId)
	{
		setNextScene(sceneId, true);
	}

	public void setNextScene(int nextScene, boolean runSetup)
	{
		this.runSceneSetup = runSetup;
		this.pendingScreen = nextScene;
	}

	/**
	 * Paints one frame of the loading screen and drives it forward. Progress grows by 3 per frame,
	 * and at exactly 6 and 9 it preloads UI images and enemy resources. Once the bar is full it
	 * goes on to pendingScene: screens below 50 are requested directly, and 50 or more opens
	 * controller state value - 50.
	 */
	public void drawLoadingBar(int nextScene)
	{
		int verticalLayout = 82;
		GameCanvas.fillBackground(0);
		int barWidth = 100;
		verticalLayout += 134;
		GameCanvas.screenGraphics.setColor(598825);
		// The bar is 100 pixels wide and centred: (240 - 100) >> 1 = 70.
		GameCanvas.screenGraphics.fillRect(240 - barWidth >> 1, verticalLayout, barWidth, 4);
		GameCanvas.screenGraphics.setColor(281460);
		GameCanvas.screenGraphics.drawRect((240 - barWidth >> 1) - 1, verticalLayout - 1, barWidth + 2, 6);
		GameCanvas.screenGraphics.setColor(3066306);
		int shown = progress;
		// The width is clamped to 1..100, so the first frame still shows a sliver and any
		// overshoot past 100 draws as full.
		if (shown <= 0)
			shown = 1;
		if (shown > 100)
			shown = 100;
		GameCanvas.screenGraphics.fillRect(240 - barWidth >> 1, verticalLayout, barWidth * shown / 100, 5);
		GameCanvas.screenGraphics.setColor(1278093);
		GameCanvas.screenGraphics.fillRect(240 - barWidth >> 1, verticalLayout + 3, barWidth * shown / 100, 2);
		progress += 3;
		// 加载过程中分步预载资源
		if (shown == 6)
		{
			GameMain.uiBank.clear();
			iconSheet.cacheImages();
		}
		if (shown == 9)
		{
			new Enemy(0, 1, this).loadResources();
		}
		// 100 first shows when progress reaches 102. The move is requested and the loading
		// animation and state are reset.
		if (shown == barWidth)
		{
			SaveStore.loadingAnim.position = SaveStore.loadingAnim.start;
			if (nextScene < 50)
			{
				requestScene(nextScene);
			}
			else
				controller.goToState(nextScene - 50);
			SaveStore.resetLoading();
		}
		GameMain.drawShadowText(GameCanvas.screenGraphics, "\u63d0\u793a", 108, 50, 0, 16777215, 0);
		// A single tip line is centred at x 120; longer tips are left-aligned at x 30, 14 pixels
		// apart.
		if (tipLines.length == 1)
			GameMain.drawShadowText(GameCanvas.screenGraphics, tipLines[0], 120, 76, 17, 16777215, 0);
		else
			for (int i = 0; i < tipLines.length; i++)
			{
				GameMain.drawShadowText(GameCanvas.screenGraphics, tipLines[i], 30, 76 + i * 14, 0, 16777215, 0);
			}
	}

	/**
	 * Picks the track for the current screen. Battle and pan screens choose one of five story
	 * tracks by stage, preparation screens share one track, loading stops the music, and win and
	 * game over play jingles.
	 */
	public void playSceneMusic()
	{
		switch (screen)
		{
			case 1:
			case 7:
				switch (stageNumber)
				{
					case 1:
					case 9:
					case 10:
					case 14:
					case 19:
					case 28:
						GameMain.playMusic("story1");
						break;
					case 3:
					case 6:
					case 7:
					case 11:
					case 15:
					case 16:
						GameMain.playMusic("story2");
						break;
					case 4:
					case 13:
					case 17:
					case 18:
					case 24:
						GameMain.playMusic("story4");
						break;
					case 5:
					case 8:
					case 12:
					case 20:
					case 27:
					case 30:
						GameMain.playMusic("story5");
						break;
					default:
						GameMain.playMusic("Story3");
						break;
				}
				break;
			case 4:
			case 6:
			case 8:
			case 17:
			case 27:
				GameMain.playMusic("reday");
				break;
			case 9:
				GameMain.stopMusic();
				break;
			case 12:
				GameMain.playMusic("map");
				break;
			case 14:
				GameMain.playJingle("win");
				break;
			case 15:
				GameMain.playJingle("gameover");
				break;
			case 22:
				GameMain.playMusic("final");
				break;
			default:
				break;
		}
	}

	/**
	 * On the first clear of a stage, entering the preparation screen adds that stage's reward
	 * generals. The announcement shows only if the first listed general was not yet recruited, but
	 * the flags are set either way, so a repeat entry adds nothing new.
	 */
	public void showRecruitHint()
	{
		if (unlockedStage == stageNumber)
			switch (stageNumber)
			{
				case 3:
					if (!recruited[4])
						showDialog("\u674e\u5178\u52a0\u5165\u9635\u8425");
					recruited[4] = true;
					break;
				case 4:
					if (!recruited[6])
						showDialog("\u66f9\u4ec1 \u66f9\u6d2a\u52a0\u5165\u9635\u8425,\u8c82\u8749\u732e\u4e0a\u767d\u864e\u3001\u7384\u6b66\u548c\u6731\u96c0\u5b9d\u7389");
					// Stage 4 also grants the three beast treasures that arm skills 1, 3 and 4 on
					// the next battle.
					ownedTreasure[38] = true;
					ownedTreasure[36] = true;
					ownedTreasure[37] = true;
					recruited[6] = true;
					recruited[5] = true;
					break;
				case 5:
					if (!recruited[7])
						showDialog("\u8340\u5f67 \u8340\u6538 \u5178\u97e6\u52a0\u5165\u9635\u8425");
					for (int i = 6; i < 10; i++)
						recruited[i] = true;
					break;
				case 6:
					if (!recruited[10])
						showDialog("\u5218\u6654 \u4e8e\u7981 \u8bb8\u891a\u52a0\u5165\u9635\u8425");
					for (int i = 10; i < 13; i++)
						recruited[i] = true;
					break;
				case 8:
					if (!recruited[13])
						showDialog("\u6ee1\u5ba0 \u5f90\u6643\u52a0\u5165\u9635\u8425");
					recruited[13] = true;
					recruited[14] = true;
					break;
				case 10:
					if (!recruited[16])
						showDialog("\u90ed\u5609 \u7a0b\u6631\u52a0\u5165\u9635\u8425");
					recruited[16] = true;
					recruited[17] = true;
					break;
				case 12:
					if (!recruited[20])
						showDialog("\u5f20\u8fbd \u8d3e\u8be9\u52a0\u5165\u9635\u8425");
					recruited[20] = true;
					recruited[19] = true;
					break;
				case 14:
					if (!recruited[22])
						showDialog("\u66f9\u4e15 \u5f20\u90c3\u52a0\u5165\u9635\u8425");
					recruited[22] = true;
					recruited[23] = true;
					break;
				case 15:
					if (!recruited[24])
						showDialog("\u7504\u59ec\u52a0\u5165\u9635\u8425");
					recruited[24] = true;
					break;
				case 19:
					if (!recruited[30])
						showDialog("\u53f8\u9a6c\u61ff\u52a0\u5165\u9635\u8425");
					recruited[30] = true;
					break;
				case 20:
					if (!recruited[31])
						showDialog("\u5e9e\u5fb7\u52a0\u5165\u9635\u8425");
					recruited[31] = true;
					break;
				case 21:
					if (!recruited[33])
						showDialog("\u66f9\u5f70\u52a0\u5165\u9635\u8425");
					recruited[33] = true;
					break;
				default:
					break;
			}
	}

	/**
	 * Routes the frame's pending key through the layers in priority order. A visible tutorial
	 * bubble accepts only certain keys, an open dialog takes every key and stops there, the
	 * full-courage script and the tutorial script take confirm, and whatever remains goes to the
	 * current screen's handler. 53 (the '5' key) and -5 count as confirm everywhere, -7 works as
	 * back, and codes of 1000 and up are touch buttons.
	 */
	public void handleInput()
	{
		if (bubbleVisible)
		{
			switch (bubbleMode)
			{
				// Mode 0: only confirm closes the bubble and advances the script; other keys are
				// dropped.
				case 0:
					if (GameCanvas.pressedKeyPending != 53 && GameCanvas.pressedKeyPending != -5)
					{
						return;
					}
					bubbleVisible = false;
					scriptStep++;
					break;
				case 1:
					// Mode 1: confirm or touch button 1001 advances to the next line, which is
					// shown straight away as a mode 2 bubble.
					if (GameCanvas.pressedKeyPending != 53 && GameCanvas.pressedKeyPending != -5 && GameCanvas.pressedKeyPending != 1001)
					{
						return;
					}
					bubbleVisible = false;
					highlightOn = false;
					scriptStep++;
					showBubble(dialogText.getString(scriptStep), 225, 2);
					break;
				case 2:
					// Mode 2: only -7 is swallowed; every other key goes on to normal handling.
					if (GameCanvas.pressedKeyPending != 53 && GameCanvas.pressedKeyPending != -5 && GameCanvas.pressedKeyPending == -7)
					{
						return;
					}
					break;
				case 3:
					// Mode 3: only '*' (42) closes the bubble, and the key then goes on to
					// handleMapInput, where it starts the fight.
					if (GameCanvas.pressedKeyPending == 42)
					{
						bubbleVisible = false;
						highlightOn = false;
						scriptStep++;
						break;
					}
					return;
				case 4:
					// Mode 4: soft keys and the skill keys 1, 3, 7 and 9 are swallowed. On the
					// deploy panel only confirm, -6 and touches 1000 and 1002 pass. On the map,
					// confirm passes only over a free tile (value 3 or less and not the base tile
					// 2), while moves always pass.
					if (GameCanvas.pressedKeyPending != -6 && GameCanvas.pressedKeyPending != -7 && GameCanvas.pressedKeyPending != 49 && GameCanvas.pressedKeyPending != 51 && GameCanvas.pressedKeyPending != 55 && GameCanvas.pressedKeyPending != 57)
					{
						if (screen == 2 && GameCanvas.pressedKeyPending != 53 && GameCanvas.pressedKeyPending != -5 && GameCanvas.pressedKeyPending != -6 && GameCanvas.pressedKeyPending != 1002 && GameCanvas.pressedKeyPending != 1000)
						{
							return;
						}
						if (GameCanvas.pressedKeyPending != 53 && GameCanvas.pressedKeyPending != -5
								|| mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] <= 3 && mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] != 2)
						{
							break;
						}
						return;
					}
					return;
				case 5:
					// Mode 5: confirm or touch 1301 passes and removes the highlight frame.
					if (GameCanvas.pressedKeyPending != 53 && GameCanvas.pressedKeyPending != -5 && GameCanvas.pressedKeyPending != 1301)
					{
						return;
					}
					highlightOn = false;
					break;
				case 6:
					// Mode 6: only '1' (49) passes. It closes the bubble and then fires skill 0
					// through handleMapInput.
					if (GameCanvas.pressedKeyPending == 49)
					{
						bubbleVisible = false;
						scriptStep++;
						break;
					}
					return;
				case 7:
					// Mode 7: on the map, non-soft, non-skill keys pass unless confirm is pressed
					// on an occupied tile (5 or more). On the popup, back passes for the base
					// menu, confirm on the first row advances the script and up passes. On the
					// deploy panel only back passes.
					if (GameCanvas.pressedKeyPending != -6 && GameCanvas.pressedKeyPending != -7 && GameCanvas.pressedKeyPending != 49 && GameCanvas.pressedKeyPending != 51 && GameCanvas.pressedKeyPending != 55 && GameCanvas.pressedKeyPending != 57 && screen == 1)
					{
						if (GameCanvas.pressedKeyPending != 53 && GameCanvas.pressedKeyPending != -5 || mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] >= 5)
						{
							break;
						}
						return;
					}
					if (screen == 18)
					{
						if (selectedUnit == 100 && GameCanvas.pressedKeyPending == -7)
						{
							break;
						}
						if (selectedUnit != 100 && panel.selectedIndex == 0 && (GameCanvas.pressedKeyPending == 53 || GameCanvas.pressedKeyPending == -5))
						{
							bubbleVisible = false;
							scriptStep++;
							break;
						}
						if (selectedUnit != 100 && panel.selectedIndex > 0 && (GameCanvas.pressedKeyPending == 50 || GameCanvas.pressedKeyPending == -1))
						{
							break;
						}
						return;
					}
					if (screen == 2 && GameCanvas.pressedKeyPending == -7)
					{
						break;
					}
					return;
				default:
					break;
			}
		}
		// Any open dialog takes the key and returns at the end. Confirm runs dialogAction when yes
		// is highlighted; left and right move the highlight; touch buttons 1100 and 1101 answer
		// yes and no directly.
		if (dialogOpen)
		{
			switch (GameCanvas.pressedKeyPending)
			{
				case -5:
				case 53:
					if (dialogChoice)
					{
						if (dialogOkReady)
						{
							switch (dialogAction)
							{
								case 1:
									// Action 1: go through the loading screen to controller state
									// 2 (52 - 50).
									pendingScene = 52;
									requestScene(9);
									dialogOpen = false;
									paused = false;
									break;
								case 2:
									// Action 2 promotes the selected tower for cost << min(level +
									// 1, 3): cost 100 at level 0 costs 200, and levels 2 to 4 all
									// cost 800. Level 5 or more is never charged.
									if (gold < generals[units[selectedUnit].typeId].cost << (units[selectedUnit].promotionLevel + 1 > 3 ? 3 : units[selectedUnit].promotionLevel + 1))
									{
										showDialog("\u91d1\u94b1\u4e0d\u8db3\uff01");
										requestScene(1);
										break;
									}
									if (units[selectedUnit].promotionLevel < 5)
									{
										gold -= generals[units[selectedUnit].typeId].cost << (units[selectedUnit].promotionLevel + 1 > 3 ? 3 : units[selectedUnit].promotionLevel + 1);
										dialogOpen = false;
										paused = true;
										requestScene(24);
									}
									break;
								case 3:
									// Action 3 upgrades the base: level 1 to 2 costs 500 ingots
									// and raises health to 80, level 2 to 3 costs 1000 and raises
									// it to 120. Health is refilled each time.
									if (baseLevel == 1)
									{
										if (ingot < 500)
										{
											if (!GameMain.activatedGame)
												showDialog("\u5143\u5b9d\u4e0d\u8db3");
											else
												showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
											// The return skips the reset at the end of this case,
											// so dialogAction 10 set by the follow-up choice
											// dialog stays in place.
											return;
										}
										ingot -= 500;
										baseLevel = 2;
										baseMaxHealth = 80;
										baseHealth = baseMaxHealth;
										dialogOpen = false;
										paused = false;
									}
									else if (baseLevel == 2)
									{
										if (ingot < 1000)
										{
											if (!GameMain.activatedGame)
												showDialog("\u5143\u5b9d\u4e0d\u8db3");
											else
												showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
											return;
										}
										ingot -= 1000;
										baseLevel = 3;
										baseMaxHealth = 120;
										baseHealth = baseMaxHealth;
										dialogOpen = false;
										paused = false;
									}
									requestScene(1);
									break;
								case 4:
									// Action 4 repairs the base to full for 300 ingots.
									if (ingot < 300)
									{
										if (!GameMain.activatedGame)
											showDialog("\u5143\u5b9d\u4e0d\u8db3");
										else
											showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
										return;
									}
									ingot -= 300;
									baseHealth = baseMaxHealth;
									dialogOpen = false;
									paused = false;
									requestScene(1);
									break;
								case 5:
									// Action 5 trades 50 ingots for 500 gold, added to both the
									// stage gold and the painter's running total.
									if (ingot < 50)
									{
										if (!GameMain.activatedGame)
											showDialog("\u5143\u5b9d\u4e0d\u8db3");
										else
											showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
										return;
									}
									ingot -= 50;
									gold += 500;
									ScreenPainter.goldTotal += 500;
									showDialog("\u83b7\u5f97500\u91d1\u94b1");
									paused = false;
									requestScene(1);
									break;
								case 6:
									// Action 6 buys the treasure under the shop cursor, priced
									// from UnitTable.treasurePrices.
									if (ingot < UnitTable.treasurePrices[panel.selectedCell])
									{
										if (!GameMain.activatedGame)
											showDialog("\u5143\u5b9d\u4e0d\u8db3");
										else
											showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
										return;
									}
									ingot -= UnitTable.treasurePrices[panel.selectedCell];
									ownedTreasure[panel.selectedCell] = true;
									showDialog("\u8d2d\u4e70\u6210\u529f");
									break;
								case 7:
									// Action 7 recruits the general under the list cursor, priced
									// from UnitTable.recruitPrices.
									if (ingot < UnitTable.recruitPrices[panel.heroIndex])
									{
										if (!GameMain.activatedGame)
											showDialog("\u5143\u5b9d\u4e0d\u8db3");
										else
											showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
										return;
									}
									ingot -= UnitTable.recruitPrices[panel.heroIndex];
									recruited[panel.heroIndex] = true;
									showDialog("\u6536\u670d\u6210\u529f");
									break;
								case 8:
									// Action 8 returns to stage select through the loading screen.
									dialogOpen = false;
									paused = false;
									pendingScene = 12;
									requestScene(9);
									break;
								case 9:
									dialogOpen = false;
									scriptStep = 20;
									scriptWait = true;
									break;
								case 10:
									// Actions 10 to 12 hand over to controller state 17 with
									// different event ids.
									controller.goToState(17);
									controller.setSmsEvent((byte) 0, (byte) 1);
									dialogOpen = false;
									break;
								case 11:
									controller.goToState(17);
									controller.setSmsEvent((byte) 0, (byte) 2);
									dialogOpen = false;
									Logger.log("in to sms 5jili");
									break;
								case 12:
									controller.goToState(17);
									controller.setSmsEvent((byte) 0, (byte) 3);
									dialogOpen = false;
									paused = false;
									break;
								case 13:
									// Action 13 skips a lost stage for 200 ingots: the next stage
									// is unlocked, progress is saved, and play returns to stage
									// select.
									if (ingot < 200)
									{
										if (!GameMain.activatedGame)
											showDialog("\u5143\u5b9d\u4e0d\u8db3");
										else
											showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
										return;
									}
									dialogOpen = false;
									paused = false;
									unlockedStage++;
									ingot -= 200;
									saveGame();
									pendingScene = 12;
									requestScene(9);
									break;
								default:
									break;
							}
						}
						else
						{
							// No was highlighted: only the tutorial question moves the script.
							// Actions 1 and 13 keep the game paused because their screens are
							// still up.
							if (dialogAction == 9)
							{
								scriptStep = 21;
								scriptWait = true;
							}
							dialogOpen = false;
							if (dialogAction != 1 && dialogAction != 13)
							{
								paused = false;
							}
						}
						dialogAction = 0;
						dialogOkReady = true;
						dialogChoice = false;
						break;
					}
					// The literal compared here is the same notice handleWinInput shows after
					// saving, so closing it early also starts the loading screen.
					if (dialogLines[0].equals("\u6e38\u620f\u5df2\u8bb0\u5f55"))
					{
						requestScene(9);
						dialogTimer = 1;
					}
					dialogOpen = false;
					if (screen == 1 && !scriptWait)
						paused = false;
					// The dialog's confirm touch area is removed so that later taps reach the
					// screen below.
					GameCanvas.removeButton(53);
					break;
				case -4:
				case 54:
					if (dialogChoice)
					{
						dialogOkReady = false;
					}
					break;
				case -3:
				case 52:
					if (dialogChoice)
					{
						dialogOkReady = true;
					}
					break;
				case 1100:
					// Touch yes runs the same actions as confirm with yes highlighted above.
					switch (dialogAction)
					{
						case 1:
							pendingScene = 52;
							requestScene(9);
							dialogOpen = false;
							paused = false;
							break;
						case 2:
							if (gold < generals[units[selectedUnit].typeId].cost << (units[selectedUnit].promotionLevel + 1 > 3 ? 3 : units[selectedUnit].promotionLevel + 1))
							{
								showDialog("\u91d1\u94b1\u4e0d\u8db3\uff01");
								requestScene(1);
								break;
							}
							if (units[selectedUnit].promotionLevel < 5)
							{
								gold -= generals[units[selectedUnit].typeId].cost << (units[selectedUnit].promotionLevel + 1 > 3 ? 3 : units[selectedUnit].promotionLevel + 1);
								dialogOpen = false;
								paused = true;
								requestScene(24);
							}
							break;
						case 3:
							if (baseLevel == 1)
							{
								if (ingot < 500)
								{
									if (!GameMain.activatedGame)
										showDialog("\u5143\u5b9d\u4e0d\u8db3");
									else
										showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
									return;
								}
								ingot -= 500;
								baseLevel = 2;
								baseMaxHealth = 80;
								baseHealth = baseMaxHealth;
								dialogOpen = false;
								paused = false;
							}
							else if (baseLevel == 2)
							{
								if (ingot < 1000)
								{
									if (!GameMain.activatedGame)
										showDialog("\u5143\u5b9d\u4e0d\u8db3");
									else
										showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
									return;
								}
								ingot -= 1000;
								baseLevel = 3;
								baseMaxHealth = 120;
								baseHealth = baseMaxHealth;
								dialogOpen = false;
								paused = false;
							}
							requestScene(1);
							break;
						case 4:
							if (ingot < 300)
							{
								if (!GameMain.activatedGame)
									showDialog("\u5143\u5b9d\u4e0d\u8db3");
								else
									showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
								return;
							}
							ingot -= 300;
							baseHealth = baseMaxHealth;
							dialogOpen = false;
							paused = false;
							requestScene(1);
							break;
						case 5:
							if (ingot < 50)
							{
								if (!GameMain.activatedGame)
									showDialog("\u5143\u5b9d\u4e0d\u8db3");
								else
									showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
								return;
							}
							ingot -= 50;
							gold += 500;
							ScreenPainter.goldTotal += 500;
							showDialog("\u83b7\u5f97500\u91d1\u94b1");
							paused = false;
							requestScene(1);
							break;
						case 6:
							if (ingot < UnitTable.treasurePrices[panel.selectedCell])
							{
								if (!GameMain.activatedGame)
									showDialog("\u5143\u5b9d\u4e0d\u8db3");
								else
									showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
								return;
							}
							ingot -= UnitTable.treasurePrices[panel.selectedCell];
							ownedTreasure[panel.selectedCell] = true;
							showDialog("\u8d2d\u4e70\u6210\u529f");
							break;
						case 7:
							if (ingot < UnitTable.recruitPrices[panel.heroIndex])
							{
								if (!GameMain.activatedGame)
									showDialog("\u5143\u5b9d\u4e0d\u8db3");
								else
									showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
								return;
							}
							ingot -= UnitTable.recruitPrices[panel.heroIndex];
							recruited[panel.heroIndex] = true;
							showDialog("\u6536\u670d\u6210\u529f");
							break;
						case 8:
							dialogOpen = false;
							paused = false;
							pendingScene = 12;
							requestScene(9);
							break;
						case 9:
							dialogOpen = false;
							scriptStep = 20;
							scriptWait = true;
							break;
						case 10:
							controller.goToState(17);
							controller.setSmsEvent((byte) 0, (byte) 1);
							dialogOpen = false;
							break;
						case 11:
							controller.goToState(17);
							controller.setSmsEvent((byte) 0, (byte) 2);
							dialogOpen = false;
							Logger.log("in to sms 5jili");
							break;
						case 12:
							controller.goToState(17);
							controller.setSmsEvent((byte) 0, (byte) 3);
							dialogOpen = false;
							paused = false;
							break;
						case 13:
							if (ingot < 200)
							{
								if (!GameMain.activatedGame)
									showDialog("\u5143\u5b9d\u4e0d\u8db3");
								else
									showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
								return;
							}
							dialogOpen = false;
							paused = false;
							unlockedStage++;
							ingot -= 200;
							saveGame();
							pendingScene = 12;
							requestScene(9);
							break;
						default:
							break;
					}
					dialogAction = 0;
					dialogOkReady = true;
					dialogChoice = false;
					GameCanvas.removeButton(1100);
					break;
				case 1101:
					if (dialogAction == 9)
					{
						scriptStep = 21;
						scriptWait = true;
					}
					dialogOpen = false;
					paused = false;
					dialogAction = 0;
					dialogOkReady = true;
					dialogChoice = false;
					GameCanvas.removeButton(1101);
					break;
				default:
					break;
			}
			return;
		}
		// While the full-courage script runs, confirm reveals the rest of the line or moves to the
		// next one. At step 4 the first part ends: on stage 17 control goes to controller state
		// 17, otherwise fcDone makes paint hold morale at 100. At step 7 the win screen is
		// requested.
		if (fullCourageActive)
		{
			if (GameCanvas.pressedKeyPending == -5 || GameCanvas.pressedKeyPending == 53)
			{
				if (lineDone)
				{
					fcStep++;
					if (fcStep == 4)
					{
						fullCourageActive = false;
						if (stageNumber == 17)
						{
							controller.goToState(17);
							controller.setSmsEvent((byte) 0, (byte) 3);
							paused = false;
							GameMain.usedMissionTeacher = 1;
							saveGame();
						}
						else
						{
							fcDone = true;
							showDialog("\u4e8e\u5409\u53cc\u624b\u4e00\u6325\uff0c\u6211\u519b\u58eb\u6c14\u65e0\u9650");
						}
					}
					if (fcStep == 7)
					{
						fullCourageActive = false;
						paused = false;
						requestScene(14);
					}
				}
				else
				{
					choiceBox.handleKey(GameCanvas.pressedKeyPending);
				}
			}
			return;
		}
		// 前三关的新手引导
		if (unlockedStage < 4 && stageNumber == unlockedStage && !endlessMode && scriptWait)
		{
			// Confirm advances the script once the current line is fully shown. Particular step
			// numbers for each of the first three stages open bubbles, highlights, dialogs or
			// screens.
			if (GameCanvas.pressedKeyPending == -5 || GameCanvas.pressedKeyPending == 53)
			{
				if (lineDone)
				{
					scriptStep++;
					if (unlockedStage == 1)
					{
						// Stage 1, step 7: the bubble points at the right-edge button.
						if (scriptStep == 7)
						{
							scriptWait = false;
							showBubble(dialogText.getString(scriptStep), 225, 0);
							highlightArea(223, 28, 17, 42, 1);
						}
						else if (scriptStep == 11)
						{
							// Step 11 needs '*' (bubble mode 3) and highlights the start button on
							// the left.
							scriptWait = false;
							showBubble(dialogText.getString(scriptStep), 225, 3);
							highlightArea(0, 28, 17, 42, 0);
						}
						else if (scriptStep == 13)
						{
							scriptWait = false;
							showBubble(dialogText.getString(scriptStep), 230, 4);
						}
						else if (scriptStep == 16)
						{
							// Step 16 hands control back to the player until the next scripted
							// stop.
							scriptWait = false;
							paused = false;
						}
						else if (scriptStep == 18)
						{
							scriptWait = false;
							showBubble(dialogText.getString(scriptStep), 230, 4);
						}
					}
					else if (unlockedStage == 2 && stageNumber == 2)
					{
						// Stage 2 walks through the general list (screen 10) and highlights its
						// fields one at a time.
						if (scriptStep == 1)
						{
							requestScene(10);
						}
						else if (scriptStep == 2)
						{
							scriptWait = false;
							highlightArea(91, 30, 56, 78, 4);
							showBubble(dialogText.getString(scriptStep), 225, 5);
						}
						else if (scriptStep == 4)
						{
							highlightArea(150, 56, 70, 14, 4);
						}
						else if (scriptStep == 5)
						{
							highlightArea(150, 71, 70, 14, 4);
						}
						else if (scriptStep == 6)
						{
							highlightArea(150, 86, 70, 14, 4);
						}
						else if (scriptStep == 7)
						{
							highlightArea(150, 101, 70, 14, 4);
						}
						else if (scriptStep == 8)
						{
							highlightArea(9, 121, 90, 84, 4);
						}
						else if (scriptStep == 9)
						{
							highlightArea(103, 121, 127, 84, 4);
						}
						else if (scriptStep == 11)
						{
							highlightOn = false;
						}
						else if (scriptStep == 14)
						{
							// Step 14 shows its line as a dialog, opens the treasure shop and
							// skips one line.
							showDialog(dialogText.getString(scriptStep));
							requestScene(4);
							scriptStep++;
						}
						else if (scriptStep == 18)
						{
							requestScene(8);
						}
						else if (scriptStep == 19)
						{
							scriptWait = false;
							// Step 19 asks a yes/no question; action 9 branches the script to 20
							// or 21.
							showChoiceDialog(dialogText.getString(scriptStep), 9);
						}
						else if (scriptStep == 21)
						{
							scriptWait = false;
							requestScene(7);
						}
						else if (scriptStep == 22)
						{
							scriptWait = false;
						}
						else if (scriptStep == 33)
						{
							// Step 33 pauses the battle and explains the tower popup through
							// bubble mode 7.
							paused = true;
							scriptWait = false;
							showBubble(dialogText.getString(scriptStep), 225, 7);
						}
						else if (scriptStep == 35)
						{
							scriptWait = false;
							paused = false;
						}
					}
					else if (unlockedStage == 3 && stageNumber == 3)
					{
						// Stage 3 introduces morale and the freeze skill.
						if (scriptStep == 8)
						{
							showDialog(dialogText.getString(scriptStep));
							scriptStep++;
							highlightArea(18, 24, 204, 22, 4);
						}
						else if (scriptStep == 9)
						{
							paused = true;
						}
						else if (scriptStep == 10)
						{
							highlightOn = false;
						}
						else if (scriptStep == 11)
						{
							// Step 11 gives the first beast treasure and arms skill 0, then waits
							// for '1' (bubble mode 6).
							ownedTreasure[35] = true;
							paused = true;
							scriptWait = false;
							skillUnlocked[0] = true;
							skillPending[0] = true;
							showBubble(dialogText.getString(scriptStep), 225, 6);
						}
						else if (scriptStep == 14)
						{
							scriptWait = false;
							paused = false;
						}
					}
				}
				else
				{
					choiceBox.handleKey(GameCanvas.pressedKeyPending);
				}
			}
			// While the script is waiting, every key is dropped except touch buttons 1000 to 1002
			// on stage 1, which go on to the screen handler.
			if (GameCanvas.pressedKeyPending != 1000 && GameCanvas.pressedKeyPending != 1001 && GameCanvas.pressedKeyPending != 1002 || unlockedStage != 1)
			{
				GameCanvas.pressedKeyPending = GameCanvas.noKey;
				return;
			}
		}
		switch (screen)
		{
			case 1:
				handleMapInput();
				break;
			case 2:
				handleDeployInput();
				break;
			case 3:
				handlePauseInput();
				break;
			case 4:
				handleTreasureShopInput();
				break;
			case 8:
				handlePrepareInput();
				break;
			case 10:
				handleGeneralListInput();
				break;
			case 11:
				handleGeneralInfoInput();
				break;
			case 12:
				handleSelectInput();
				break;
			case 14:
				handleWinInput();
				break;
			case 15:
				handleGameOverInput();
				break;
			case 17:
				handleWarehouseInput();
				break;
			case 18:
				handleUpgradeInput();
				break;
			case 25:
				handleStoryInput();
				break;
			case 37:
				panel.handlePlayerInfoKey();
				break;
			case 27:
				panel.handleShopInput();
				break;
			case 28:
				panel.handleChallengeMenuKey();
				break;
			case 30:
				panel.handleBack();
				break;
			case 31:
				panel.handleBack2();
				break;
			case 32:
				panel.handleBack3();
				break;
			case 38:
				panel.handleExchangeKey();
				break;
			default:
				break;
		}
	}

	private void handleSelectInput()
	{
		if (unlockedStage == 2 && stageNumber == 1 && scriptStep > 20 && dialogText != null)
		{
			if (GameCanvas.pressedKeyPending == -5 || GameCanvas.pressedKeyPending == 53)
			{
				if (lineDone)
				{
					scriptStep++;
					if (scriptStep == 25)
					{
						showDialog(dialogText.getString(scriptStep));
						scriptStep++;
					}
					else if (scriptStep == 28)
					{
						showDialog(dialogText.getString(scriptStep));
						scriptStep = 0;
					}
				}
				else
				{
					choiceBox.handleKey(GameCanvas.pressedKeyPending);
				}
			}
			return;
		}
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				showChoiceDialog("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
				break;
			case -6:
			case -5:
			case 53:
				System.out.println("GSPlay.bMission1Test======" + GameMain.hasReward1 + "," + GameMain.hasReward2 + "," + GameMain.hasReward3);
				// Without activation, once stage 4 is unlocked each of the first three stages can
				// be replayed once. The reward flags record which ones, and the controller saves
				// them; any other choice goes to controller state 17.
				if (!GameMain.activatedGame && unlockedStage == 4)
				{
					if (unlockedStage == 4 && (!GameMain.hasReward1 && panel.selectedIndex == 0
							|| !GameMain.hasReward2 && panel.selectedIndex == 1
							|| !GameMain.hasReward3 && panel.selectedIndex == 2))
					{
						System.out.println("\u7b2c\u4e8c\u79cd\u8fdb\u5165\u65b9\u5f0f");
						stageNumber = panel.selectedIndex + 1;
						startStage();
						pendingScene = 6;
						requestScene(9);
						pendingReturn = true;
						switch (panel.selectedIndex)
						{
							case 0:
								GameMain.hasReward1 = true;
								break;
							case 1:
								GameMain.hasReward2 = true;
								break;
							case 2:
								GameMain.hasReward3 = true;
								break;
							default:
								break;
						}
						System.out.println("GSPlay.bMission1Test======" + GameMain.hasReward1 + "," + GameMain.hasReward2 + "," + GameMain.hasReward3);
						controller.saveActivation();
						break;
					}
					controller.goToState(17);
					controller.setSmsEvent((byte) 0, (byte) 0);
					break;
				}
				System.out.println("\u7b2c\u4e00\u79cd\u8fdb\u5165\u65b9\u5f0f");
				// Stages are 1-based while the cursor is 0-based.
				stageNumber = panel.selectedIndex + 1;
				startStage();
				pendingScene = 6;
				requestScene(9);
				pendingReturn = true;
				break;
			case -4:
			case 54:
				// The cursor stops at the newest unlocked stage and never passes stage 30 (index
				// 29).
				if (panel.selectedIndex < unlockedStage - 1 && panel.selectedIndex < 29)
				{
					panel.selectedIndex++;
					panel.subStep = 0;
				}
				GameMain.playSound("choose");
				break;
			case -3:
			case 52:
				if (panel.selectedIndex > 0)
				{
					panel.selectedIndex--;
					panel.subStep = 0;
				}
				GameMain.playSound("choose");
				break;
			default:
				break;
		}
	}

	/**
	 * Back accepts the result once the painter's win animation has run (animStep at least 5 and
	 * row at least 3). The next stage is unlocked on a first clear, the ingot reward is added and
	 * saved, and dialogTimer closes the notice into the loading screen 10 frames later.
	 */
	private void handleWinInput()
	{
		if (panel.animStep >= 5 && panel.selectedIndex >= 3)
		{
			switch (GameCanvas.pressedKeyPending)
			{
				case -7:
					// Only a first clear below stage 30 unlocks the next stage.
					if (stageNumber == unlockedStage && unlockedStage < 30)
					{
						if (GameMain.activatedGame && stageNumber == 3)
						{
							if (unlockedStage == 3)
								unlockedStage = 4;
						}
						else
							unlockedStage++;
					}
					// Clearing stage 30 loads the ending text screen instead of stage select.
					if (stageNumber == 30)
					{
						pendingScene = 22;
						panel.showEnding = true;
					}
					else
					{
						pendingScene = 12;
					}
					ingot += panel.displayedTotal + panel.stageReward;
					saveGame();
					showDialog("\u6e38\u620f\u5df2\u8bb0\u5f55");
					dialogTimer = 1;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Game over screen. Up and down pick row 0 (retry from screen 0) or row 1 (main menu prompt);
	 * touch buttons select on the first tap and act on the second. Back offers the paid stage skip
	 * when activated and not on stage 30.
	 */
	private void handleGameOverInput()
	{
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				if (GameMain.activatedGame && stageNumber != 30)
				{
					showChoiceDialog("\u654c\u4eba\u592a\u5389\u5bb3\u4e86\uff0c\u60f3\u60f3\u529e\u6cd5\u901a\u8fc7\u5173\u5361\u3002\u9001\u7ed9\u654c\u4eba\u5c06\u9886200\u5143\u5b9d\uff0c\u4fbf\u53ef\u987a\u5229\u901a\u8fc7\u5173\u5361", 13);
				}
				break;
			case -6:
			case -5:
			case 53:
				if (panel.selectedIndex == 0)
				{
					// Screen 0 is the restart path: paint sends it through loading into the intro
					// or stage select.
					requestScene(0);
					if (endlessMode)
					{
						// An endless run stores its current round count as endlessBest, replacing
						// any earlier value.
						endlessBest = roundCounter;
						saveGame();
					}
				}
				else
				{
					showChoiceDialog("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
				}
				saveGame();
				break;
			case -2:
			case 56:
				panel.selectedIndex = 1;
				GameMain.playSound("choose");
				break;
			case -1:
			case 50:
				GameMain.playSound("choose");
				panel.selectedIndex = 0;
				break;
			case 1000:
				if (panel.selectedIndex == 0)
				{
					requestScene(0);
					if (endlessMode)
					{
						endlessBest = roundCounter;
						saveGame();
					}
					break;
				}
				panel.selectedIndex = 0;
				break;
			case 1001:
				if (panel.selectedIndex == 1)
				{
					showChoiceDialog("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
					saveGame();
					break;
				}
				panel.selectedIndex = 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Screen 25 story: the left soft key closes it into the win screen and recruits general 15.
	 */
	private void handleStoryInput()
	{
		switch (GameCanvas.pressedKeyPending)
		{
			case -6:
				requestScene(14);
				recruited[15] = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Recruit offer after a stage (screen 39), called on entry and on every frame paint draws the
	 * offer. The left soft key buys recruitTarget if enough ingots remain; back skips to the win
	 * screen.
	 */
	private void handleShouFuInput()
	{
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				requestScene(14);
				Logger.log("into win from shou fu \u4e3a\u6536\u670d");
				break;
			case -6:
				if (ingot >= UnitTable.recruitPrices[recruitTarget])
				{
					showDialog("\u5df2\u6210\u529f\u6536\u670d");
					recruited[recruitTarget] = true;
					ingot -= UnitTable.recruitPrices[recruitTarget];
					requestScene(14);
					Logger.log("into win from shou fu \u6210\u529f");
					break;
				}
				if (!GameMain.activatedGame)
				{
					showDialog("\u5143\u5b9d\u4e0d\u8db3");
					break;
				}
				showChoiceDialog("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
				break;
			default:
				break;
		}
	}

	/**
	 * General info screen. Rows 0 to 2 (infoMode) are skills and rows 3 to 5 are the three
	 * equipment slots. Confirm on a slot opens the warehouse only when the list was reached from
	 * the preparation screen.
	 */
	private void handleGeneralInfoInput()
	{
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				requestScene(panel.prevScreen);
				paused = false;
				break;
			case -6:
			case -5:
			case 53:
				// Equipping is allowed only in the chain preparation screen (8), general list
				// (10), info; elsewhere a slot row just shows a notice.
				if (panel.prevScreen == 10 && panel.returnScreen == 8)
				{
					if (panel.infoMode > 2)
					{
						GameMain.playSound("choose");
						requestScene(17);
					}
					break;
				}
				if (panel.infoMode > 2)
				{
					showDialog("\u53ea\u53ef\u5728\u6218\u524d\u51c6\u5907\u4e2d\u88c5\u5907\u5b9d\u7269\uff01");
				}
				break;
			case -4:
			case 54:
				// Right jumps from the skill column to slot row 3, then walks down to 5.
				if (panel.infoMode < 3)
				{
					panel.infoMode = 3;
				}
				else if (panel.infoMode < 5)
				{
					panel.infoMode++;
				}
				GameMain.playSound("choose");
				break;
			case -3:
			case 52:
				if (panel.infoMode == 3)
				{
					panel.infoMode = 0;
				}
				else if (panel.infoMode > 3)
				{
					panel.infoMode--;
				}
				GameMain.playSound("choose");
				break;
			case -2:
			case 56:
				// Down walks the skill rows, bounded by how many skills the general has.
				if (panel.infoMode < generals[panel.heroIndex].skills.length - 1)
				{
					panel.infoMode++;
				}
				GameMain.playSound("choose");
				break;
			case -1:
			case 50:
				if (panel.infoMode > 0 && panel.infoMode < 3)
				{
					panel.infoMode--;
				}
				GameMain.playSound("choose");
				break;
			// Touch codes 1400-1402 select skill rows and 1500-1502 select slot rows.
			case 1400:
				panel.infoMode = 0;
				break;
			case 1401:
				panel.infoMode = 1;
				break;
			case 1402:
				panel.infoMode = 2;
				break;
			case 1500:
				panel.infoMode = 3;
				break;
			case 1501:
				panel.infoMode = 4;
				break;
			case 1502:
				panel.infoMode = 5;
				break;
			default:
				break;
		}
	}

	/**
	 * General list as pages of a 3x3 grid. subStep is the page (0-3) and selectedIndex the cell,
	 * so heroIndex = cell + 9 * page, for example page 2 cell 4 = general 22. The last page holds
	 * only 8 generals (35 = 27 + 8), so cell 8 is never allowed on page 3. Touch codes 1300 + cell
	 * select on the first tap and open on the second.
	 */
	private void handleGeneralListInput()
	{
		if (GameCanvas.pressedKeyPending >= 1300 && GameCanvas.pressedKeyPending < 1400)
		{
			if (GameCanvas.pressedKeyPending - 1300 == panel.selectedIndex)
			{
				panel.heroIndex = panel.selectedIndex + panel.subStep * 9;
				// During stage 2's tutorial step 2 only general 1 may be opened; that opening also
				// advances the script.
				if (unlockedStage == 2 && stageNumber == 2 && scriptStep == 2)
				{
					if (panel.heroIndex != 1)
					{
						return;
					}
					bubbleVisible = false;
					scriptStep++;
				}
				// A recruited general opens its info, a recruitable one gets a buy offer (action
				// 7), and any other gets a not-found notice.
				if (recruited[panel.heroIndex])
				{
					panel.prevScreen = screen;
					GameMain.playSound("tishi");
					requestScene(11);
				}
				else if (recruitable[panel.heroIndex])
				{
					showChoiceDialog("\u6536\u670d\u8be5\u6b66\u5c06\u9700\u8981" + UnitTable.recruitPrices[panel.heroIndex] + "\u5143\u5b9d,\u662f\u5426\u6536\u670d\uff1f", 7);
				}
				else
				{
					showDialog("\u5c1a\u672a\u53d1\u73b0\u8be5\u6b66\u5c06");
				}
			}
			else if (panel.subStep != 3 || GameCanvas.pressedKeyPending - 1300 != 8)
			{
				panel.selectedIndex = GameCanvas.pressedKeyPending - 1300;
			}
		}
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				requestScene(panel.returnScreen);
				break;
			case -5:
			case 53:
				panel.heroIndex = panel.selectedIndex + panel.subStep * 9;
				if (unlockedStage == 2 && stageNumber == 2 && scriptStep == 2)
				{
					if (panel.heroIndex != 1)
					{
						return;
					}
					bubbleVisible = false;
					scriptStep++;
				}
				if (recruited[panel.heroIndex])
				{
					panel.prevScreen = screen;
					GameMain.playSound("tishi");
					requestScene(11);
					break;
				}
				if (recruitable[panel.heroIndex])
				{
					showChoiceDialog("\u6536\u670d\u8be5\u6b66\u5c06\u9700\u8981" + UnitTable.recruitPrices[panel.heroIndex] + "\u5143\u5b9d,\u662f\u5426\u6536\u670d\uff1f", 7);
					break;
				}
				showDialog("\u5c1a\u672a\u53d1\u73b0\u8be5\u6b66\u5c06");
				break;
			case -4:
			case 54:
				// Right moves along the row; from the last column it flips to the next page,
				// wrapping after page 3.
				if (panel.selectedIndex % 3 < 2 && (panel.selectedIndex != 7 || panel.subStep != 3))
				{
					panel.selectedIndex++;
				}
				else
				{
					panel.subStep = GameCanvas.wrapIncrement(panel.subStep, 4, true);
					if (panel.subStep == 3 && panel.selectedIndex == 8)
					{
						panel.selectedIndex = 7;
					}
				}
				if (panel.subStep == 3 && panel.selectedIndex == 8)
				{
					panel.selectedIndex = 7;
				}
				GameMain.playSound("choose");
				break;
			case -3:
			case 52:
				if (panel.selectedIndex % 3 > 0)
				{
					panel.selectedIndex--;
				}
				else
				{
					panel.subStep = GameCanvas.wrapDecrement(panel.subStep, 4, true);
				}
				if (panel.subStep == 3 && panel.selectedIndex == 8)
				{
					panel.selectedIndex = 7;
				}
				GameMain.playSound("choose");
				break;
			case -2:
			case 56:
				// Down adds a row. On page 3 it is refused from cell 5, since cell 8 does not
				// exist there.
				if (panel.selectedIndex < 6 && (panel.subStep != 3 || panel.selectedIndex != 5))
				{
					panel.selectedIndex += 3;
				}
				GameMain.playSound("choose");
				break;
			case -1:
			case 50:
				if (panel.selectedIndex > 2)
				{
					panel.selectedIndex -= 3;
				}
				GameMain.playSound("choose");
				break;
			default:
				break;
		}
	}

	/**
	 * Preparation menu with four entries: general list, treasure shop, warehouse and the opening
	 * map pan (screen 7). returnScreen 8 lets those screens come back here. Back offers a return
	 * to stage select (action 8), and touch codes 1200-1203 select on the first tap and open on
	 * the second.
	 */
	private void handlePrepareInput()
	{
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				showChoiceDialog("\u786e\u8ba4\u8fd4\u56de\u9009\u5173\u754c\u9762\uff1f", 8);
				break;
			case -6:
			case -5:
			case 53:
				switch (panel.menuCursor)
				{
					case 0:
						requestScene(10);
						break;
					case 1:
						requestScene(4);
						break;
					case 2:
						requestScene(17);
						break;
					case 3:
						requestScene(7);
						break;
					default:
						break;
				}
				GameMain.playSound("tishi");
				panel.returnScreen = 8;
				break;
			case -2:
			case 56:
				panel.menuCursor = GameCanvas.wrapIncrement(panel.menuCursor, 4, true);
				GameMain.playSound("choose");
				break;
			case -1:
			case 50:
				panel.menuCursor = GameCanvas.wrapDecrement(panel.menuCursor, 4, true);
				GameMain.playSound("choose");
				break;
			case 1200:
				if (panel.menuCursor == 0)
				{
					requestScene(10);
					GameMain.playSound("tishi");
					panel.returnScreen = 8;
					break;
				}
				panel.menuCursor = 0;
				break;
			case 1201:
				if (panel.menuCursor == 1)
				{
					requestScene(4);
					GameMain.playSound("tishi");
					panel.returnScreen = 8;
					break;
				}
				panel.menuCursor = 1;
				break;
			case 1202:
				if (panel.menuCursor == 2)
				{
					requestScene(17);
					GameMain.playSound("tishi");
					panel.returnScreen = 8;
					break;
				}
				panel.menuCursor = 2;
				break;
			case 1203:
				if (panel.menuCursor == 3)
				{
					requestScene(7);
					GameMain.playSound("tishi");
					panel.returnScreen = 8;
					break;
				}
				panel.menuCursor = 3;
				break;
			default:
				break;
		}
	}

	/**
	 * Warehouse, a grid of 5 columns with 3 visible rows; scrollOffset is the top row. Opened from
	 * general info (prevScreen 11), confirm equips the selected treasure into the slot named by
	 * panel.infoMode after the ownership, single-use, class and owner checks. Key 48 empties that
	 * slot. A deployed tower of that general has its stats recalculated.
	 */
	private void handleWarehouseInput()
	{
		if (GameCanvas.pressedKeyPending >= 1600 && GameCanvas.pressedKeyPending < 1700)
		{
			// Touch cell codes 1600 + visible cell become an absolute cell by adding 5 per
			// scrolled row; for example row offset 2 and code 1603 give cell 13.
			if (panel.scrollOffset * 5 + (GameCanvas.pressedKeyPending - 1600) == panel.selectedCell)
			{
				if (prevScreen == 11)
				{
					if (!ownedTreasure[ownedItems[panel.selectedCell]])
						showDialog("\u5c1a\u672a\u83b7\u5f97\u6b64\u5b9d\u7269\uff01");
					else if (equippedTreasure[ownedItems[panel.selectedCell]])
						showDialog("\u5b9d\u7269\u53ea\u53ef\u88c5\u5907\u4e00\u6b21\uff01");
					else if (ownedItems[panel.selectedCell] > 34)
						showDialog("\u795e\u517d\u5b9d\u7389\uff0c\u4e0d\u53ef\u88c5\u5907\uff01");
					else if (ownedItems[panel.selectedCell] < 4 && generals[panel.heroIndex].unitClass != 1)
						showDialog("\u6b65\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] > 3 && ownedItems[panel.selectedCell] < 8 && generals[panel.heroIndex].unitClass != 2)
						showDialog("\u9a91\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] > 7 && ownedItems[panel.selectedCell] < 10 && generals[panel.heroIndex].unitClass != 3)
						showDialog("\u5f13\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] > 9 && ownedItems[panel.selectedCell] < 12 && generals[panel.heroIndex].unitClass != 4)
						showDialog("\u6295\u77f3\u8f66\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] > 11 && ownedItems[panel.selectedCell] < 16 && generals[panel.heroIndex].unitClass != 5)
						showDialog("\u8c0b\u58eb\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] == 28 && generals[panel.heroIndex].unitClass != 7)
						showDialog("\u8f8e\u91cd\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] == 29 && generals[panel.heroIndex].unitClass != 6)
						showDialog("\u821e\u5a18\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] > 29 && ownedItems[panel.selectedCell] < 32 && panel.heroIndex != 18)
						showDialog("\u5415\u5e03\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] == 24 && panel.heroIndex != 0)
						showDialog("\u66f9\u64cd\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] == 32 && panel.heroIndex != 21)
						showDialog("\u5173\u7fbd\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] == 33 && panel.heroIndex != 27)
						showDialog("\u5f20\u98de\u4e13\u5c5e\u88c5\u5907");
					else if (ownedItems[panel.selectedCell] == 34 && panel.heroIndex != 25)
						showDialog("\u8d75\u4e91\u4e13\u5c5e\u88c5\u5907");
					else
					{
						// A treasure already in this slot is freed before the new one is fitted,
						// keeping equippedTreasure in step with the slots.
						if (panel.infoMode == 3)
						{
							if (generals[panel.heroIndex].equipSlot1 > -1)
								equippedTreasure[generals[panel.heroIndex].equipSlot1] = false;
							generals[panel.heroIndex].equipSlot1 = ownedItems[panel.selectedCell];
						}
						else if (panel.infoMode == 4)
						{
							if (generals[panel.heroIndex].equipSlot2 > -1)
								equippedTreasure[generals[panel.heroIndex].equipSlot2] = false;
							generals[panel.heroIndex].equipSlot2 = ownedItems[panel.selectedCell];
						}
						else if (panel.infoMode == 5)
						{
							if (generals[panel.heroIndex].equipSlot3 > -1)
								equippedTreasure[generals[panel.heroIndex].equipSlot3] = false;
							generals[panel.heroIndex].equipSlot3 = ownedItems[panel.selectedCell];
						}
						GameMain.playSound("drop");
						showDialog("\u88c5\u5907\u6210\u529f");
						equippedTreasure[ownedItems[panel.selectedCell]] = true;
						requestScene(11);
						if (generals[panel.heroIndex].deployed)
						{
							for (int i = 0; i < unitCount; i++)
							{
								if (units[i].typeId == panel.heroIndex)
								{
									units[i].recalcStats();
									break;
								}
							}
						}
					}
				}
			}
			else
			{
				panel.selectedCell = panel.scrollOffset * 5 + (GameCanvas.pressedKeyPending - 1600);
			}
		}
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				requestScene(prevScreen);
				break;
			case -6:
			case -5:
			case 53:
				if (prevScreen == 11)
				{
					if (!ownedTreasure[ownedItems[panel.selectedCell]])
					{
						showDialog("\u5c1a\u672a\u83b7\u5f97\u6b64\u5b9d\u7269\uff01");
						break;
					}
					if (equippedTreasure[ownedItems[panel.selectedCell]])
					{
						showDialog("\u5b9d\u7269\u53ea\u53ef\u88c5\u5907\u4e00\u6b21\uff01");
						break;
					}
					// Id ranges decide who may wear a treasure: 0-3 class 1, 4-7 class 2, 8-9
					// class 3, 10-11 class 4, 12-15 class 5, 28 class 7, 29 class 6. 24, 30-31 and
					// 32-34 belong to single generals, and ids above 34 are beast treasures that
					// cannot be worn.
					if (ownedItems[panel.selectedCell] > 34)
					{
						showDialog("\u795e\u517d\u5b9d\u7389\uff0c\u4e0d\u53ef\u88c5\u5907\uff01");
						break;
					}
					if (ownedItems[panel.selectedCell] < 4 && generals[panel.heroIndex].unitClass != 1)
					{
						showDialog("\u6b65\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] > 3 && ownedItems[panel.selectedCell] < 8 && generals[panel.heroIndex].unitClass != 2)
					{
						showDialog("\u9a91\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] > 7 && ownedItems[panel.selectedCell] < 10 && generals[panel.heroIndex].unitClass != 3)
					{
						showDialog("\u5f13\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] > 9 && ownedItems[panel.selectedCell] < 12 && generals[panel.heroIndex].unitClass != 4)
					{
						showDialog("\u6295\u77f3\u8f66\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] > 11 && ownedItems[panel.selectedCell] < 16 && generals[panel.heroIndex].unitClass != 5)
					{
						showDialog("\u8c0b\u58eb\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] == 28 && generals[panel.heroIndex].unitClass != 7)
					{
						showDialog("\u8f8e\u91cd\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] == 29 && generals[panel.heroIndex].unitClass != 6)
					{
						showDialog("\u821e\u5a18\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] > 29 && ownedItems[panel.selectedCell] < 32 && panel.heroIndex != 18)
					{
						showDialog("\u5415\u5e03\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] == 24 && panel.heroIndex != 0)
					{
						showDialog("\u66f9\u64cd\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] == 32 && panel.heroIndex != 21)
					{
						showDialog("\u5173\u7fbd\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] == 33 && panel.heroIndex != 27)
					{
						showDialog("\u5f20\u98de\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (ownedItems[panel.selectedCell] == 34 && panel.heroIndex != 25)
					{
						showDialog("\u8d75\u4e91\u4e13\u5c5e\u88c5\u5907");
						break;
					}
					if (panel.infoMode == 3)
					{
						if (generals[panel.heroIndex].equipSlot1 > -1)
							equippedTreasure[generals[panel.heroIndex].equipSlot1] = false;
						generals[panel.heroIndex].equipSlot1 = ownedItems[panel.selectedCell];
					}
					else if (panel.infoMode == 4)
					{
						if (generals[panel.heroIndex].equipSlot2 > -1)
							equippedTreasure[generals[panel.heroIndex].equipSlot2] = false;
						generals[panel.heroIndex].equipSlot2 = ownedItems[panel.selectedCell];
					}
					else if (panel.infoMode == 5)
					{
						if (generals[panel.heroIndex].equipSlot3 > -1)
							equippedTreasure[generals[panel.heroIndex].equipSlot3] = false;
						generals[panel.heroIndex].equipSlot3 = ownedItems[panel.selectedCell];
					}
					GameMain.playSound("drop");
					showDialog("\u88c5\u5907\u6210\u529f");
					equippedTreasure[ownedItems[panel.selectedCell]] = true;
					requestScene(11);
					// A general already on the battlefield updates at once, by recalculating the
					// first tower found of that type.
					if (generals[panel.heroIndex].deployed)
					{
						for (int i = 0; i < unitCount; i++)
						{
							if (units[i].typeId == panel.heroIndex)
							{
								units[i].recalcStats();
								break;
							}
						}
					}
				}
				break;
			case -4:
			case 54:
				if (panel.selectedCell + 1 < 40)
					panel.selectedCell++;
				// The visible window follows the cursor: when its row passes scrollOffset + 2 the
				// grid scrolls down by one row.
				if (panel.selectedCell / 5 > panel.scrollOffset + 2)
				{
					panel.scrollOffset++;
				}
				GameMain.playSound("choose");
				break;
			case -3:
			case 52:
				if (panel.selectedCell - 1 >= 0)
					panel.selectedCell--;
				if (panel.selectedCell / 5 < panel.scrollOffset)
				{
					panel.scrollOffset--;
				}
				GameMain.playSound("choose");
				break;
			case -2:
			case 56:
				if (panel.selectedCell + 5 < 40)
				{
					panel.selectedCell += 5;
				}
				if (panel.selectedCell / 5 > panel.scrollOffset + 2)
				{
					panel.scrollOffset++;
				}
				GameMain.playSound("choose");
				break;
			case -1:
			case 50:
				if (panel.selectedCell - 5 >= 0)
				{
					panel.selectedCell -= 5;
				}
				if (panel.selectedCell / 5 < panel.scrollOffset)
				{
					panel.scrollOffset--;
				}
				GameMain.playSound("choose");
				break;
			case 48:
				// 卸下当前装备栏
				if (prevScreen == 11)
				{
					// Emptying a slot frees its treasure for other generals and recalculates a
					// deployed tower of this general.
					if (panel.infoMode == 3)
					{
						if (generals[panel.heroIndex].equipSlot1 > -1)
							equippedTreasure[generals[panel.heroIndex].equipSlot1] = false;
						generals[panel.heroIndex].equipSlot1 = -1;
					}
					else if (panel.infoMode == 4)
					{
						if (generals[panel.heroIndex].equipSlot2 > -1)
							equippedTreasure[generals[panel.heroIndex].equipSlot2] = false;
						generals[panel.heroIndex].equipSlot2 = -1;
					}
					else if (panel.infoMode == 5)
					{
						if (generals[panel.heroIndex].equipSlot3 > -1)
							equippedTreasure[generals[panel.heroIndex].equipSlot3] = false;
						generals[panel.heroIndex].equipSlot3 = -1;
					}
					if (generals[panel.heroIndex].deployed)
					{
						for (int i = 0; i < unitCount; i++)
						{
							if (units[i].typeId == panel.heroIndex)
							{
								units[i].recalcStats();
								break;
							}
						}
					}
					requestScene(11);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Treasure shop over treasures 0 to 29, in the same 5-column, 3-row scrolling grid as the
	 * warehouse. Confirm on an unowned treasure offers purchase action 6.
	 */
	private void handleTreasureShopInput()
	{
		if (GameCanvas.pressedKeyPending >= 1600 && GameCanvas.pressedKeyPending < 1700)
		{
			if (panel.scrollOffset * 5 + (GameCanvas.pressedKeyPending - 1600) == panel.selectedCell)
			{
				if (ownedTreasure[panel.selectedCell])
					showDialog("\u5df2\u83b7\u5f97\uff0c\u8bf7\u52ff\u91cd\u590d\u8d2d\u4e70\uff01");
				else
					showChoiceDialog("\u662f\u5426\u8d2d\u4e70\uff1f", 6);
			}
			else
			{
				panel.selectedCell = panel.scrollOffset * 5 + (GameCanvas.pressedKeyPending - 1600);
			}
		}
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				// When opened from battle (returnScreen 1) the second request replaces the first,
				// because only the last queued screen is kept, so back leads to screen 27.
				requestScene(panel.returnScreen);
				if (panel.returnScreen == 1)
					requestScene(27);
				break;
			case -6:
			case -5:
			case 53:
				if (ownedTreasure[panel.selectedCell])
				{
					showDialog("\u5df2\u83b7\u5f97\uff0c\u8bf7\u52ff\u91cd\u590d\u8d2d\u4e70\uff01");
					break;
				}
				showChoiceDialog("\u662f\u5426\u8d2d\u4e70\uff1f", 6);
				break;
			case -4:
			case 54:
				if (panel.selectedCell + 1 < 30)
					panel.selectedCell++;
				if (panel.selectedCell / 5 > panel.scrollOffset + 2)
				{
					panel.scrollOffset++;
				}
				GameMain.playSound("choose");
				break;
			case -3:
			case 52:
				if (panel.selectedCell - 1 >= 0)
					panel.selectedCell--;
				if (panel.selectedCell / 5 < panel.scrollOffset)
				{
					panel.scrollOffset--;
				}
				GameMain.playSound("choose");
				break;
			case -2:
			case 56:
				if (panel.selectedCell + 5 < 30)
				{
					panel.selectedCell += 5;
				}
				if (panel.selectedCell / 5 > panel.scrollOffset + 2)
				{
					panel.scrollOffset++;
				}
				GameMain.playSound("choose");
				break;
			case -1:
			case 50:
				if (panel.selectedCell - 5 >= 0)
				{
					panel.selectedCell -= 5;
				}
				if (panel.selectedCell / 5 < panel.scrollOffset)
				{
					panel.scrollOffset--;
				}
				GameMain.playSound("choose");
				break;
			default:
				break;
		}
	}

	private void handlePauseInput()
	{
		handlePauseMenuInput();
	}

	/**
	 * Pause menu with five rows. A touch selects a row on the first tap; the second tap maps the
	 * row through menuLayout's 4-bit fields. Keyboard confirm uses the row number itself. Actions:
	 * 0 resume, 1 general list, 2 and 3 controller states 4 and 3, 4 confirm return to main menu.
	 */
	private void handlePauseMenuInput()
	{
		int selectedIndex = -1;
		if (GameCanvas.pressedKeyPending >= 1000 && GameCanvas.pressedKeyPending < 1005)
		{
			if (panel.selectedIndex == GameCanvas.pressedKeyPending - 1000)
			{
				// Row r reads bits 4r to 4r + 3, so row 1 gives (menuLayout >> 4) & 0xF.
				selectedIndex = menuLayout >> (panel.selectedIndex << 2) & 0xf;
				panel.returnScreen = 3;
			}
			else
			{
				panel.selectedIndex = GameCanvas.pressedKeyPending - 1000;
			}
		}
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				requestScene(1);
				paused = false;
				break;
			case -6:
			case -5:
			case 53:
				selectedIndex = panel.selectedIndex;
				panel.returnScreen = 3;
				break;
			case -2:
			case 56:
				panel.subStep = 0;
				panel.selectedIndex = GameCanvas.wrapIncrement(panel.selectedIndex, 5, true);
				break;
			case -1:
			case 50:
				panel.subStep = 0;
				panel.selectedIndex = GameCanvas.wrapDecrement(panel.selectedIndex, 5, true);
				break;
			default:
				break;
		}
		switch (selectedIndex)
		{
			case 0:
				requestScene(1);
				paused = false;
				break;
			case 1:
				requestScene(10);
				break;
			case 2:
				controller.goToState(4);
				break;
			case 3:
				controller.goToState(3);
				break;
			case 4:
				showChoiceDialog("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
				break;
			default:
				break;
		}
	}

	/**
	 * Deploy panel, active once its open animation has passed step 4. Confirm checks that the
	 * chosen general is not already deployed, that gold covers its cost and that the tutorial
	 * allows it. It then builds the tower in the spare slot units[unitCount] and returns to the
	 * map in placing mode. Gold is taken only when handleMapInput confirms the position.
	 */
	private void handleDeployInput()
	{
		if (panel.animStep > 4)
		{
			switch (GameCanvas.pressedKeyPending)
			{
				case -7:
					requestScene(1);
					paused = false;
					break;
				case -6:
				case -5:
				case 53:
					if (generals[recruitIds[panel.selectedIndex]].deployed)
					{
						showDialog("\u8be5\u6b66\u5c06\u5df2\u51fa\u9635\uff01");
						break;
					}
					if (gold - generals[recruitIds[panel.selectedIndex]].cost < 0)
					{
						showDialog("\u91d1\u94b1\u4e0d\u8db3\uff01");
						break;
					}
					if (unlockedStage == 1 && scriptStep < 13 && recruitIds[panel.selectedIndex] != 1)
					{
						showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
						return;
					}
					if (unlockedStage == 1 && scriptStep < 18 && recruitIds[panel.selectedIndex] == 0)
					{
						showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
						return;
					}
					units[unitCount] = new Tower(recruitIds[panel.selectedIndex], 9, this);
					placing = true;
					// In the stage 1 tutorial, picking general 2 removes the highlight that
					// pointed at it.
					if (unlockedStage == 1 && units[unitCount].typeId == 2)
					{
						highlightOn = false;
					}
					requestScene(1);
					break;
				case -4:
				case 54:
					// Left and right move between the three shown heroes; pushing past either end
					// scrolls the hero list through the painter's next and previous helpers.
					if (panel.selectedIndex < 2)
					{
						panel.selectedIndex++;
					}
					else if (panel.selectedIndex == 2)
					{
						panel.subStep = panel.nextHeroIndex(panel.subStep);
					}
					GameMain.playSound("choose");
					break;
				case -3:
				case 52:
					if (panel.selectedIndex > 0)
					{
						panel.selectedIndex--;
					}
					else if (panel.selectedIndex == 0)
					{
						panel.subStep = panel.prevHeroIndex(panel.subStep);
					}
					GameMain.playSound("choose");
					break;
				case 48:
					// Key '0' opens the info screen of the highlighted hero without deploying it.
					panel.heroIndex = recruitIds[panel.selectedIndex];
					panel.prevScreen = screen;
					requestScene(11);
					break;
				// Touch buttons 1000-1002 select a hero on the first tap and deploy it on the
				// second, with the same checks as confirm.
				case 1000:
					if (panel.selectedIndex == 0)
					{
						if (generals[recruitIds[panel.selectedIndex]].deployed)
						{
							showDialog("\u8be5\u6b66\u5c06\u5df2\u51fa\u9635\uff01");
							break;
						}
						if (gold - generals[recruitIds[panel.selectedIndex]].cost < 0)
						{
							showDialog("\u91d1\u94b1\u4e0d\u8db3\uff01");
							break;
						}
						if (unlockedStage == 1 && scriptStep < 13 && recruitIds[panel.selectedIndex] != 1)
						{
							showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
							return;
						}
						if (unlockedStage == 1 && scriptStep < 18 && recruitIds[panel.selectedIndex] == 0)
						{
							showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
							return;
						}
						units[unitCount] = new Tower(recruitIds[panel.selectedIndex], 9, this);
						placing = true;
						if (unlockedStage == 1 && units[unitCount].typeId == 2)
						{
							highlightOn = false;
						}
						requestScene(1);
						break;
					}
					panel.selectedIndex = 0;
					break;
				case 1001:
					if (panel.selectedIndex == 1)
					{
						if (generals[recruitIds[panel.selectedIndex]].deployed)
						{
							showDialog("\u8be5\u6b66\u5c06\u5df2\u51fa\u9635\uff01");
							break;
						}
						if (gold - generals[recruitIds[panel.selectedIndex]].cost < 0)
						{
							showDialog("\u91d1\u94b1\u4e0d\u8db3\uff01");
							break;
						}
						if (unlockedStage == 1 && scriptStep < 13 && recruitIds[panel.selectedIndex] != 1)
						{
							showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
							return;
						}
						if (unlockedStage == 1 && scriptStep < 18 && recruitIds[panel.selectedIndex] == 0)
						{
							showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
							return;
						}
						units[unitCount] = new Tower(recruitIds[panel.selectedIndex], 9, this);
						placing = true;
						if (unlockedStage == 1 && units[unitCount].typeId == 2)
						{
							highlightOn = false;
						}
						requestScene(1);
						break;
					}
					panel.selectedIndex = 1;
					break;
				case 1002:
					if (panel.selectedIndex == 2)
					{
						if (generals[recruitIds[panel.selectedIndex]].deployed)
						{
							showDialog("\u8be5\u6b66\u5c06\u5df2\u51fa\u9635\uff01");
							break;
						}
						if (gold - generals[recruitIds[panel.selectedIndex]].cost < 0)
						{
							showDialog("\u91d1\u94b1\u4e0d\u8db3\uff01");
							break;
						}
						if (unlockedStage == 1 && scriptStep < 13 && recruitIds[panel.selectedIndex] != 1)
						{
							showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
							return;
						}
						if (unlockedStage == 1 && scriptStep < 18 && recruitIds[panel.selectedIndex] == 0)
						{
							showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
							return;
						}
						units[unitCount] = new Tower(recruitIds[panel.selectedIndex], 9, this);
						placing = true;
						if (unlockedStage == 1 && units[unitCount].typeId == 2)
						{
							highlightOn = false;
						}
						requestScene(1);
						break;
					}
					panel.selectedIndex = 2;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Popup for a tower or the base (selectedUnit 100). The base menu offers upgrade, repair and
	 * exchange; the tower menu offers promotion and info. Each action opens a choice dialog whose
	 * answer handleInput processes, and otherwise control returns to the map.
	 */
	private void handleUpgradeInput()
	{
		switch (GameCanvas.pressedKeyPending)
		{
			case -7:
				requestScene(1);
				break;
			case -6:
			case -5:
			case 53:
				if (selectedUnit == 100)
				{
					// The base menu stays locked through stage 1 and the first waves of stage 2's
					// first play.
					if (unlockedStage == 2 && stageNumber == 2 && waveNumber < 4 || unlockedStage <= 2 && stageNumber == 1)
					{
						showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
					}
					else
					{
						switch (panel.selectedIndex)
						{
							case 0:
								if (endlessMode)
								{
									showDialog("\u6311\u6218\u6a21\u5f0f\u4e2d\u53ea\u652f\u6301\u5bf9\u5927\u672c\u8425\u8fdb\u884c\u4fee\u590d");
									break;
								}
								switch (baseLevel)
								{
									case 1:
										paused = true;
										showChoiceDialog("\u5347\u7ea7\u4f7f\u5927\u672c\u8425\u8010\u4e45\u503c\u523080\uff0c\u9700\u8981500\u5143\u5b9d\uff0c\u662f\u5426\u5347\u7ea7\uff1f", 3);
										break;
									case 2:
										paused = true;
										showChoiceDialog("\u5347\u7ea7\u4f7f\u5927\u672c\u8425\u8010\u4e45\u503c\u5230120,\u9700\u89811000\u5143\u5b9d\uff0c\u662f\u5426\u5347\u7ea7\uff1f", 3);
										break;
									case 3:
										showDialog("\u5927\u672c\u8425\u5df2\u5347\u81f3\u6ee1\u7ea7\u3002");
										break;
									default:
										break;
								}
								break;
							case 1:
								if (baseHealth == baseMaxHealth)
								{
									showDialog("\u65e0\u9700\u4fee\u590d\u5927\u672c\u8425");
									break;
								}
								paused = true;
								showChoiceDialog("\u4fee\u590d\u5927\u672c\u8425\uff0c\u4f7f\u5927\u672c\u8425\u7115\u7136\u4e00\u65b0\u9700\u8981300\u5143\u5b9d\uff0c\u662f\u5426\u4fee\u590d\uff1f", 4);
								break;
							case 2:
								if (endlessMode)
								{
									showDialog("\u6311\u6218\u6a21\u5f0f\u4e2d\u53ea\u652f\u6301\u5bf9\u5927\u672c\u8425\u8fdb\u884c\u4fee\u590d");
									break;
								}
								switch (1)
								{
									case 0:
										paused = true;
										showChoiceDialog("50\u5143\u5b9d\u5151\u6362500\u91d1\u94b1\uff0c\u91d1\u94b1\u53ea\u80fd\u5728\u672c\u5173\u4f7f\u7528\uff0c\u662f\u5426\u5151\u6362\uff1f", 10);
										break;
									case 1:
										// Ten or more ingots open the exchange screen. The return
										// keeps requestScene(1) below from replacing that request.
										if (ingot > 9)
										{
											requestScene(38);
										}
										else if (GameMain.activatedGame)
										{
											paused = true;
											showChoiceDialog("\u6240\u5269\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u7acb\u5373\u8d2d\u4e70", 10);
										}
										else
										{
											paused = true;
											showDialog("\u5269\u4f59\u5143\u5b9d\u4e0d\u8db3");
										}
										Logger.log("access exchange page");
										return;
									default:
										break;
								}
								break;
							default:
								break;
						}
					}
					// Any base menu choice that has not returned goes back to the map, so the
					// choice dialog shows over the battle.
					requestScene(1);
					break;
				}
				if (panel.selectedIndex == 0)
				{
					// The two allied towers from stage 3's first play sit in units 0 and 1 and
					// cannot be promoted.
					if (unlockedStage == stageNumber && stageNumber == 3 && selectedUnit < 2)
					{
						showDialog("\u53cb\u519b\u5355\u4f4d\uff0c\u4e0d\u53ef\u6fc0\u52b1");
					}
					else if (stageNumber == 1 && unlockedStage <= 2 || unlockedStage == 2 && stageNumber == 2 && scriptStep < 32)
					{
						showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
					}
					else if (units[selectedUnit].promotionLevel < 3)
					{
						// A tower already in its promotion animation ignores another request.
						if (units[selectedUnit].promoting)
						{
							return;
						}
						scratch = generals[units[selectedUnit].typeId].cost << (units[selectedUnit].promotionLevel + 1);
						paused = true;
						showChoiceDialog("\u6b64\u64cd\u4f5c\u4f1a\u82b1\u8d39\u91d1\u94b1" + scratch + "\u63d0\u5347\u8be5\u89d2\u8272\u80fd\u529b\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", 2);
					}
					else if (units[selectedUnit].promotionLevel < 5 && GameMain.activatedJili)
					{
						if (units[selectedUnit].promoting)
						{
							return;
						}
						scratch = generals[units[selectedUnit].typeId].cost << 3;
						paused = true;
						showChoiceDialog("\u6b64\u64cd\u4f5c\u4f1a\u82b1\u8d39\u91d1\u94b1" + scratch + "\u63d0\u5347\u8be5\u89d2\u8272\u80fd\u529b\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", 2);
					}
					else if (units[selectedUnit].promotionLevel >= 5)
					{
						showDialog("\u5df2\u8fbe\u5230\u6700\u9ad8\u6fc0\u52b1\u7b49\u7ea7\u3002");
					}
					else if (GameMain.activatedGame)
					{
						showChoiceDialog("\u5df2\u8fbe\u5230\u6700\u9ad8\u6fc0\u52b1\u7b49\u7ea7\n\u662f\u5426\u63d0\u5347\u6fc0\u52b1\u7b49\u7ea7\u4e0a\u9650", 11);
					}
					else
					{
						showDialog("\u5df2\u8fbe\u5230\u6700\u9ad8\u6fc0\u52b1\u7b49\u7ea7\u3002");
					}
					requestScene(1);
					break;
				}
				// The info row opens the general's info screen for this tower type, with its stats
				// refreshed first.
				panel.heroIndex = units[selectedUnit].typeId;
				units[selectedUnit].recalcStats();
				panel.prevScreen = screen;
				GameMain.playSound("tishi");
				requestScene(11);
				break;
			case -2:
			case 56:
				// The base menu has three rows and a tower menu two.
				if (panel.selectedIndex < 1 || panel.selectedIndex < 2 && selectedUnit == 100)
					panel.selectedIndex++;
				GameMain.playSound("choose");
				break;
			case -1:
			case 50:
				if (panel.selectedIndex > 0)
					panel.selectedIndex--;
				GameMain.playSound("choose");
				break;
			default:
				break;
		}
	}

	/**
	 * Map input in two modes. While placing, moves drag the pending tower, confirm commits it
	 * where the preview is valid, and back returns it to the deploy panel. Otherwise confirm opens
	 * the popup of the tower or base under the cursor, or the deploy panel on a free tile. Keys 1,
	 * 3, 7 and 9 cast skills for 30, 50, 70 and 100 morale. Held direction keys auto-repeat in
	 * both modes.
	 */
	private void handleMapInput()
	{
		if (placing)
		{
			switch (GameCanvas.pressedKeyPending)
			{
				case -7:
					units[unitCount] = null;
					placing = false;
					focusedUnit = -1;
					requestScene(2);
					break;
				case -5:
				case 53:
					// showRange doubles as the validity flag, set each frame by paint from the
					// tile under the cursor.
					if (units[unitCount].showRange)
					{
						// Role 7 marks its tile 10 and other roles 9; role 4 also takes the tile
						// to its right. Later lookups treat any tile above 8 as occupied.
						if (units[unitCount].role == 7)
						{
							mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] = 10;
						}
						else
						{
							mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] = 9;
							if (units[unitCount].role == 4)
							{
								mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol + 1] = 9;
							}
						}
						// Towers are anchored at the bottom centre of their tile: with 16-pixel
						// tiles, column 3 row 5 gives (56, 95).
						units[unitCount].setPosition(cursorCol * mapView.tileMap.tileWidth + mapView.tileMap.tileWidth / 2, cursorRow * mapView.tileMap.tileHeight + mapView.tileMap.tileHeight - 1);
						units[unitCount].ready = true;
						focusedUnit = -1;
						placing = false;
						units[unitCount].stats.deployed = true;
						units[unitCount].recalcStats();
						unitCount++;
						// The cost is charged after unitCount has moved past the new tower, so the
						// tower is at unitCount - 1.
						gold -= units[unitCount - 1].stats.cost;
						paused = false;
						unitPlaced = true;
						placedFlag = true;
						if (unlockedStage == 1 && units[unitCount - 1].typeId == 1)
						{
							bubbleVisible = false;
							scriptStep++;
							scriptWait = true;
						}
						else if (unlockedStage == 1 && units[unitCount - 1].typeId == 2)
						{
							bubbleVisible = false;
							scriptStep++;
							paused = true;
							requestScene(20);
						}
						else if (unlockedStage == 1 && units[unitCount - 1].typeId == 0)
						{
							bubbleVisible = false;
							scriptStep = 21;
							scriptWait = false;
						}
						// Certain towers announce themselves with floating text: types 15 and 24,
						// and role 7 above level 14.
						if (units[unitCount - 1].typeId == 15)
						{
							addFloatingText(new FloatingText("\u4e50\u4e0d\u601d\u8700", units[unitCount - 1].worldX, units[unitCount - 1].worldY - 15, 3, 16777215));
						}
						else if (units[unitCount - 1].typeId == 24)
						{
							addFloatingText(new FloatingText("\u9b45\u60d1", units[unitCount - 1].worldX, units[unitCount - 1].worldY - 30, 3, 16777215));
							addFloatingText(new FloatingText("\u8f7d\u6b4c\u8f7d\u821e", units[unitCount - 1].worldX, units[unitCount - 1].worldY - 15, 3, 16777215));
						}
						else if (units[unitCount - 1].role == 7 && units[unitCount - 1].stats.level > 14)
						{
							addFloatingText(new FloatingText("\u7cae\u8349\u6ee1\u4ed3", units[unitCount - 1].worldX, units[unitCount - 1].worldY - 15, 3, 16777215));
						}
						GameMain.playSound("sdown");
					}
					break;
				case -4:
				case 54:
					moveCursor(3);
					break;
				case -3:
				case 52:
					moveCursor(2);
					break;
				case -2:
				case 56:
					moveCursor(1);
					break;
				case -1:
				case 50:
					moveCursor(0);
					break;
				default:
					break;
			}
			// 按住方向键时连续移动
			if (lastKey != GameCanvas.currentKey)
			{
				lastKey = GameCanvas.currentKey;
				repeatCount = 0;
			}
			else
			{
				repeatCount++;
				if (repeatCount > 5)
				{
					repeatCount = 5;
					switch (GameCanvas.currentKey)
					{
						case -4:
						case 54:
							moveCursor(3);
							break;
						case -3:
						case 52:
							moveCursor(2);
							break;
						case -2:
						case 56:
							moveCursor(1);
							break;
						case -1:
						case 50:
							moveCursor(0);
							break;
						default:
							break;
					}
				}
			}
		}
		else
		{
			switch (GameCanvas.pressedKeyPending)
			{
				case -7:
					if (!GameMain.activatedGame)
					{
						showDialog("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
						break;
					}
					// The shop opens from battle only in activated story mode.
					if (endlessMode)
					{
						showDialog("\u5546\u5e97\u53ea\u53ef\u4ee5\u5728\u6545\u4e8b\u6a21\u5f0f\u4e0b\u8fdb\u5165\u3002");
						break;
					}
					paused = true;
					panel.returnScreen = 1;
					requestScene(27);
					break;
				case -6:
					panel.animStep = 0;
					requestScene(3);
					break;
				case -5:
				case 53:
					// Tiles above 8 hold a tower. The search first looks for a tower anchored on
					// this tile.
					if (mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] > 8)
					{
						for (int i = 0; i < unitCount; i++)
						{
							if (units[i].worldX == cursorCol * mapView.tileMap.tileWidth + mapView.tileMap.tileWidth / 2 && units[i].worldY == cursorRow * mapView.tileMap.tileHeight + mapView.tileMap.tileHeight - 1)
							{
								selectedUnit = i;
								break;
							}
						}
						// 占两格的单位以左格为准
						if (selectedUnit >= unitCount || selectedUnit < unitCount
								&& (units[selectedUnit].worldX != cursorCol * mapView.tileMap.tileWidth + mapView.tileMap.tileWidth / 2 || units[selectedUnit].worldY != cursorRow * mapView.tileMap.tileHeight + mapView.tileMap.tileHeight - 1))
						{
							for (int i = 0; i < unitCount; i++)
							{
								if (units[i].worldX + mapView.tileMap.tileWidth == cursorCol * mapView.tileMap.tileWidth + mapView.tileMap.tileWidth / 2 && units[i].worldY == cursorRow * mapView.tileMap.tileHeight + mapView.tileMap.tileHeight - 1)
								{
									selectedUnit = i;
									break;
								}
							}
						}
						GameMain.playSound("tishi");
						requestScene(18);
						break;
					}
					// Tile value 2 is the base, whose popup uses the special index 100.
					if (mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] == 2)
					{
						selectedUnit = 100;
						requestScene(18);
						break;
					}
					// Any other tile opens the deploy panel.
					panel.animStep = 0;
					requestScene(2);
					break;
				case -4:
				case 54:
					moveCursor(3);
					break;
				case -3:
				case 52:
					moveCursor(2);
					break;
				case -2:
				case 56:
					moveCursor(1);
					break;
				case -1:
				case 50:
					moveCursor(0);
					break;
				case 42:
					fightActive = true;
					break;
				case 48:
					if (ownedTreasure[39])
					{
						if (autoFight)
						{
							autoFight = false;
							break;
						}
						autoFight = true;
					}
					break;
				case 49:
					// Each skill needs its treasure armed and enough morale, then plays its
					// animation on screen 16. When morale is short and the teacher flag is set, a
					// purchase offer (action 12) is shown instead.
					if (skillUnlocked[0] && morale > 29)
					{
						morale -= 30;
						moraleType = 0;
						requestScene(16);
						paused = true;
						break;
					}
					if (skillUnlocked[0] && morale < 30 && GameMain.usedMissionTeacher == 1)
					{
						paused = true;
						showChoiceDialog("\u6211\u65b9\u519b\u961f\u58eb\u6c14\u4e0d\u8db3\uff0c\u662f\u5426\u63d0\u5347\u6211\u519b\u58eb\u6c14\u3002", 12);
					}
					break;
				case 51:
					if (skillUnlocked[1] && morale > 49)
					{
						morale -= 50;
						moraleType = 1;
						requestScene(16);
						paused = true;
					}
					else if (skillUnlocked[1] && morale < 60 && GameMain.usedMissionTeacher == 1)
					{
						paused = true;
						showChoiceDialog("\u58eb\u6c14\u4e0d\u8db3\uff0c\u662f\u5426\u63d0\u5347\u58eb\u6c14\u3002", 12);
					}
					Logger.log("\u89e6\u53d1 FCTIP================" + (skillUnlocked[0] && morale < 60 && GameMain.usedMissionTeacher == 1));
					break;
				case 55:
					if (skillUnlocked[3] && morale > 69)
					{
						morale -= 70;
						moraleType = 2;
						requestScene(16);
						paused = true;
						break;
					}
					if (skillUnlocked[3] && morale < 70 && GameMain.usedMissionTeacher == 1)
					{
						paused = true;
						showChoiceDialog("\u58eb\u6c14\u4e0d\u8db3\uff0c\u662f\u5426\u63d0\u5347\u58eb\u6c14\u3002", 12);
					}
					break;
				case 57:
					if (skillUnlocked[4] && morale > 99)
					{
						morale -= 100;
						moraleType = 3;
						requestScene(16);
						paused = true;
						break;
					}
					if (skillUnlocked[4] && morale < 100 && GameMain.usedMissionTeacher == 1)
					{
						paused = true;
						showChoiceDialog("\u58eb\u6c14\u4e0d\u8db3\uff0c\u662f\u5426\u63d0\u5347\u58eb\u6c14\u3002", 12);
					}
					break;
				default:
					break;
			}
			if (lastKey != GameCanvas.currentKey)
			{
				lastKey = GameCanvas.currentKey;
				repeatCount = 0;
			}
			else
			{
				repeatCount++;
				if (repeatCount > 5)
				{
					repeatCount = 5;
					switch (GameCanvas.currentKey)
					{
						case -4:
						case 54:
							moveCursor(3);
							break;
						case -3:
						case 52:
							moveCursor(2);
							break;
						case -2:
						case 56:
							moveCursor(1);
							break;
						case -1:
						case 50:
							moveCursor(0);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Appends to the 100-slot queue; the caller must keep floatingCount below 100.
	 */
	void addFloatingText(FloatingText ft)
	{
		floatingTexts[floatingCount] = ft;
		floatingCount++;
	}

	/**
	 * Drops the oldest count entries and shifts the rest down: with 5 entries and count 2, entries
	 * 2-4 move to 0-2 and the count becomes 3. A count larger than the queue is ignored.
	 */
	void removeFloatingText(int count)
	{
		if (floatingCount != 0 && count != 0 && floatingCount >= count)
		{
			for (int i = 0; i < floatingCount - count; i++)
				floatingTexts[i] = floatingTexts[i + count];
			floatingCount -= count;
		}
	}

	void addEffect(Animation animation, int posX, int posY)
	{
		effectSprites[effectCount] = animation;
		effectX[effectCount] = posX;
		effectY[effectCount] = posY;
		effectCount++;
	}

	/**
	 * Same front-trimming as removeFloatingText, applied to the three parallel effect arrays
	 * together.
	 */
	void removeEffects(int count)
	{
		if (effectCount != 0 && count != 0 && effectCount >= count)
		{
			for (int i = 0; i < effectCount - count; i++)
			{
				effectSprites[i] = effectSprites[i + count];
				effectX[i] = effectX[i + count];
				effectY[i] = effectY[i + count];
			}
			effectCount -= count;
		}
	}

	/**
	 * Called once per frame. It advances the cycle counters and, only while unpaused, the fight
	 * clock and skill countdowns, which stop at zero.
	 */
	public void tickTimers()
	{
		if (fightActive && !paused)
		{
			fightTicks++;
		}
		blinkFrame++;
		tickFrame++;
		flashFrame++;
		if (blinkFrame > 3)
			blinkFrame = 0;
		if (tickFrame > 9)
			tickFrame = 0;
		if (flashFrame > 1)
			flashFrame = 0;
		if (slowTicks > 0 && !paused)
			slowTicks--;
		if (boostTicks > 0 && !paused)
			boostTicks--;
		if (freezeTicks > 0 && !paused)
			freezeTicks--;
		if (skillTimer > 0 && !paused)
			skillTimer--;
	}

	/**
	 * Indexes must be queued in ascending order and at most 60 per frame; paint's death scan
	 * visits enemies in index order.
	 */
	public void queueRemoval(int index)
	{
		removeIndexes[removeCount] = index;
		removeCount++;
	}

	// 按已登记的下标从敌人数组中删除，登记的下标按升序排列
	public void compactRemovals()
	{
		// Each gap between removals i and i + 1 is closed by shifting the survivors left by i + 1.
		// Removing [1, 3] from 6 enemies moves 2 into slot 1, the tail loop then moves 4 and 5
		// into slots 2 and 3, and the count becomes 4.
		for (int i = 0; i < removeCount - 1; i++)
		{
			for (int j = removeIndexes[i] - i; j < removeIndexes[i + 1] - i - 1; j++)
			{
				enemies[j] = enemies[j + i + 1];
			}
		}

		// Closes the tail after the last removal. It needs removeCount of at least 1, which paint
		// checks before calling.
		for (int i = removeIndexes[removeCount - 1] - removeCount + 1; i < enemyCount - removeCount; i++)
		{
			enemies[i] = enemies[i + removeCount];
		}

		enemyCount -= removeCount;
		removeCount = 0;
	}

	/**
	 * Maps wave enemy ids onto the smaller set of types the Enemy class is built with (23 becomes
	 * 1, 19 becomes 16; ids not listed keep their value), then places the enemy at the current
	 * spawn point facing spawnFacing. The pool has 60 slots and no bound check.
	 */
	public void spawnEnemy(int type)
	{
		switch (type)
		{
			case 2:
			case 3:
			case 23:
			case 26:
				type = 1;
				break;
			case 4:
			case 16:
			case 19:
				type = 16;
				break;
			case 5:
			case 7:
			case 9:
			case 15:
			case 22:
				type = 9;
				break;
			case 8:
			case 13:
			case 17:
			case 24:
			case 27:
			case 28:
			case 29:
			case 31:
				type = 8;
				break;
			case 10:
			case 14:
			case 18:
			case 30:
			case 32:
				type = 10;
				break;
			case 20:
				type = 16;
				break;
			default:
				break;
		}

		enemies[enemyCount] = new Enemy(type, spawnFacing, this);
		enemies[enemyCount].setPosition(spawnX, spawnY);
		enemyCount++;
	}

	/**
	 * One frame of the opening camera pan on screen 7, 10 pixels per frame: right to the map edge,
	 * down, left, back to the top. State 5 then steps the cursor toward a spawn point that lies
	 * off the first screen before opening the deploy panel.
	 */
	public void updateScroll()
	{
		mapView.draw(0, 0);
		drawBaseSprite();
		drawHud();
		switch (scrollMode)
		{
			case 0:
				scrollY -= 10;
				if (scrollY <= 0)
				{
					scrollY = 0;
					scrollMode = 5;
				}
				mapView.scrollToY(scrollY - MapView.originY - MapView.offsetY, true);
				break;
			case 1:
				scrollY += 10;
				if (scrollY > mapView.mapHeight() - mapView.viewportHeight())
				{
					scrollY = mapView.mapHeight() - mapView.viewportHeight();
					scrollMode = 2;
				}
				mapView.scrollToY(scrollY - MapView.originY - MapView.offsetY, true);
				break;
			case 2:
				scrollX -= 10;
				if (scrollX < 0)
				{
					scrollX = 0;
					scrollMode = 0;
				}
				mapView.scrollToX(scrollX - MapView.offsetX, true);
				break;
			case 3:
				scrollX += 10;
				if (scrollX > mapView.mapWidth() - mapView.viewportWidth())
				{
					scrollX = mapView.mapWidth() - mapView.viewportWidth();
					scrollMode = 1;
				}
				mapView.scrollToX(scrollX - MapView.offsetX, true);
				break;
			case 5:
				// A spawn point beyond the first screen pulls the view over one tile per frame
				// until the scroll limit is reached.
				if (spawnX > 240 && scrollX < mapView.mapWidth() - 240)
				{
					moveCursor(3);
					return;
				}
				if (spawnY > 320 && scrollY < mapView.mapHeight() - MapView.viewHeight)
				{
					moveCursor(1);
					return;
				}
				if (endlessMode)
				{
					requestScene(2);
					if (endlessBest == 0)
						showDialog("\u654c\u4eba\u4f1a\u6e90\u6e90\u4e0d\u65ad\u7684\u5411\u6211\u65b9\u5927\u672c\u8425\u88ad\u6765\uff0c\u60f3\u5c3d\u4e00\u5207\u529e\u6cd5\u6d88\u706d\u66f4\u591a\u7684\u654c\u4eba\uff01");
					break;
				}
				requestScene(2);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the speaker panel and the revealing text box for one script line, taken from the
	 * full-courage, ending or dialog text depending on state. Each entry is "speaker" + full-width
	 * colon + "body", with '|' as the box's separator. lineDone is refreshed every frame from the
	 * box.
	 */
	public void drawScriptLine(int line)
	{
		// The box is rebuilt only when the line changes, so its reveal progress survives between
		// frames.
		if (line != lastLine || speakerName == null)
		{
			String text;
			if (fullCourageActive)
			{
				text = fcText.getString(line);
			}
			else if (screen == 22)
			{
				text = finalText.getString(line);
			}
			else
			{
				text = dialogText.getString(line);
			}
			// 全角冒号前为说话人
			scratch = text.indexOf("\uff1a");
			speakerName = text.substring(0, scratch);
			String body = text.substring(scratch + 1);
			choiceBox = new TextBox();
			choiceBox.setText(body);
			choiceBox.setSeparator('|');
			choiceBox.setColors(0, 16711680);
			choiceBox.setSize(160, 60);
			choiceBox.setLineGap(3);
			lastLine = line;
			lineDone = false;
		}
		GameCanvas.screenGraphics.setColor(16246944);
		GameCanvas.screenGraphics.fillRect(0, 223, 72, 22);
		GameCanvas.screenGraphics.fillRect(180, 225, 60, 19);
		ScreenPainter.drawTiledPanel(iconSheet.getImage(32), iconSheet.getImage(34), iconSheet.getImage(33), 0, 223, 29, 4);
		ScreenPainter.drawTiledPanel(iconSheet.getImage(32), iconSheet.getImage(34), iconSheet.getImage(33), 180, 225, 25, 3);
		GameCanvas.screenGraphics.setColor(16776184);
		GameCanvas.screenGraphics.fillRect(0, 244, 240, 76);
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.fillRect(2, 246, 235, 33);
		ScreenPainter.drawPanelFrame(iconSheet.getImage(42), iconSheet.getImage(43), 0, 244, 43, 10);
		GameCanvas.screenGraphics.setColor(10240553);
		font.drawText(GameCanvas.screenGraphics, "\u70b9\u6b64\u7ee7\u7eed", 187, 229, 0);
		// The bottom area acts as the confirm touch button, unless a dialog already owns the taps.
		if (!dialogOpen)
		{
			GameCanvas.addButton(53, 0, 220, 240, 98);
		}
		font.drawText(GameCanvas.screenGraphics, speakerName, 36, 228, 17);
		choiceBox.draw(41, 250, null);
		// Polling with noKey lets the box report whether the whole line is visible without feeding
		// it a key.
		lineDone = choiceBox.handleKey(GameCanvas.noKey);
	}

	/**
	 * Per-frame driver for every screen. Battle screens draw the map, update towers, pay out and
	 * clear dead enemies, update the rest, preview a tower being placed, draw the HUD and then
	 * their overlay. Afterwards come the tutorial script, the full-courage script, the highlight
	 * frame, the bubble and the dialog, in that order, so the dialog is drawn on top.
	 */
	public void paint(Graphics graphics)
	{
		// Once full courage is granted, story battles keep morale pinned at the cap.
		if ((fcDone || GameMain.activatedFullCourage) && !endlessMode)
		{
			morale = 100;
		}
		if (screen == 1 && autoFight)
		{
			GameData.frameDelay = 30;
		}
		else
		{
			GameData.frameDelay = 100;
		}
		switch (screen)
		{
			// Screen 0 is the entry point. Endless starts at once with strength 1000 and goes to
			// the pan; a new game starts stage 1 into its intro; otherwise stage select. Each
			// route passes through the loading screen.
			case 0:
				requestScene(9);
				if (endlessMode)
				{
					startStage();
					challengePower = 1000;
					pendingScene = 7;
					break;
				}
				if (unlockedStage == 1)
				{
					stageNumber = 1;
					startStage();
					pendingScene = 6;
					pendingReturn = true;
					break;
				}
				pendingScene = 12;
				break;
			case 1:
			case 2:
			case 3:
			case 14:
			case 15:
			case 16:
			case 18:
			case 21:
			case 24:
			case 25:
			case 26:
			case 38:
			case 39:
				mapView.draw(mapOffsetX, mapOffsetY);
				if (units != null)
				{
					for (int i = 0; i < unitCount; i++)
					{
						if (units[i] != null && units[i].ready)
						{
							units[i].update();
						}
					}
				}
				if (enemies != null && enemyCount > 0)
				{
					for (int i = 0; i < enemyCount; i++)
					{
						// On stage 1, the first enemy past x 250 triggers the one-time pan to the
						// right (screen 23); scrollShown stops it repeating.
						if (unlockedStage == 1 && !scrollShown && enemies[i].posX > 250)
						{
							paused = true;
							requestScene(23);
						}
						if (enemies[i].hp <= 0)
						{
							// Kills give 1 morale, or 10 for a boss, doubled while treasure 24 is
							// worn; the cap of 100 is applied after the tutorial checks below.
							if (!enemies[i].escaped)
							{
								scratch = enemies[i].boss ? 10 : 1;
								morale += scratch;
								if (equippedTreasure[24])
								{
									morale += scratch;
								}
								addEffect(new Animation(74, 4), enemies[i].posX, enemies[i].posY);
							}
							// Scripted tutorial stops: stage 3 once morale exceeds 29, and stage 2
							// during its fourth wave.
							if (unlockedStage == 3 && stageNumber == 3 && scriptStep < 4 && morale > 29)
							{
								scriptStep = 4;
								scriptWait = true;
								paused = true;
							}
							else if (unlockedStage == 2 && (stageNumber == 2 & scriptStep < 31) && waveNumber == 3)
							{
								scriptStep = 31;
								scriptWait = true;
								paused = true;
							}
							if (morale > 100)
							{
								morale = 100;
							}
							// Dead enemies are only queued here and removed after the scan, so the
							// indexes stay valid during the loop.
							queueRemoval(i);
							if (!enemies[i].escaped)
							{
								if (enemies[i].boss)
								{
									GameMain.playSound("Boss_dead");
									// Boss gold grows slowly with the stage: stage 5 gives 20 + 15
									// * 40 / 100 = 26.
									gold += 20 + (stageNumber + 10) * 40 / 100;
									ScreenPainter.goldTotal += 20 + (stageNumber + 10) * 40 / 100;
									for (int j = 0; j < unitCount; j++)
									{
										if (units[j].role == 6 || units[j].role == 7)
										{
											// Towers with role 6 or 7 gain (30 + stage - their
											// level) / 5 experience per boss, never below 0: stage
											// 5 and level 20 gives 15 / 5 = 3.
											scratch = 20 + stageNumber + 10 - units[j].stats.level > 0 ? 20 + stageNumber + 10 - units[j].stats.level : 0;
											scratch /= 5;
											units[j].gainExp(scratch);
										}
									}
								}
								else
								{
									if (enemies[i].kind == 2)
									{
										// Normal kills pay 5 plus a share that depends on enemy
										// kind: kind 2 on stage 5 pays 5 + 15 * 24 / 100 = 8.
										gold += 5 + (stageNumber + 10) * 24 / 100;
										ScreenPainter.goldTotal += 5 + (stageNumber + 10) * 24 / 100;
									}
									else if (enemies[i].kind == 1)
									{
										gold += 5 + (stageNumber + 10) * 22 / 100;
										ScreenPainter.goldTotal += 5 + (stageNumber + 10) * 22 / 100;
									}
									else if (enemies[i].kind == 3)
									{
										gold += 5 + (stageNumber + 10) * 20 / 100;
										ScreenPainter.goldTotal += 5 + (stageNumber + 10) * 20 / 100;
									}
									for (int j = 0; j < unitCount; j++)
									{
										if (units[j].role == 6 || units[j].role == 7)
										{
											// Per normal kill, role 6 and 7 towers gain (15 +
											// stage - level) / 5 experience: stage 5 and level 12
											// gives 1.
											scratch = 5 + stageNumber + 10 - units[j].stats.level > 0 ? 5 + stageNumber + 10 - units[j].stats.level : 0;
											scratch /= 5;
											units[j].gainExp(scratch);
										}
									}
								}
							}
						}
					}
					if (removeCount > 0)
					{
						compactRemovals();
					}
					for (int i = 0; i < enemyCount; i++)
					{
						enemies[i].update();
					}
				}
				// Placement preview: role 7 fits only on tile value 1 and other roles only on -1,
				// with role 4 also needing a free tile to its right. The result is stored in
				// showRange, which handleMapInput checks on confirm.
				if (placing)
				{
					if (units[unitCount].role == 7)
					{
						if (mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] == 1)
						{
							units[unitCount].showRange = true;
						}
						else
						{
							units[unitCount].showRange = false;
						}
					}
					else
					{
						if (mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] == -1)
						{
							units[unitCount].showRange = true;
						}
						else
						{
							units[unitCount].showRange = false;
						}
						if (units[unitCount].role == 4 && mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol + 1] != -1)
						{
							units[unitCount].showRange = false;
						}
					}
					units[unitCount].setPosition(cursorCol * mapView.tileMap.tileWidth + mapView.tileMap.tileWidth / 2, cursorRow * mapView.tileMap.tileHeight + mapView.tileMap.tileHeight - 1);
					units[unitCount].updateRangeTiles();
					focusedUnit = unitCount;
					units[unitCount].currentAnim = units[unitCount].idleAnim;
					units[unitCount].currentAnim.position = units[unitCount].currentAnim.start;
				}
				mapOffsetX = 0;
				mapOffsetY = 0;
				drawHud();
				// The two placement flags clear on successive unpaused frames, so unitPlaced is
				// readable for one full frame after a placement.
				if (!paused)
				{
					if (placedFlag)
					{
						placedFlag = false;
					}
					else
					{
						unitPlaced = false;
					}
				}
				// Overlay screens share the battle drawing above and add only their own panel.
				if (screen == 14)
				{
					panel.drawWin();
					break;
				}
				if (screen == 15)
				{
					panel.drawGameOver();
					break;
				}
				if (screen == 2)
				{
					panel.paintDeployPanel();
					break;
				}
				if (screen == 3)
				{
					panel.drawPauseMenu();
					break;
				}
				if (screen == 16)
				{
					playSkillAnimation();
					break;
				}
				if (screen == 18)
				{
					drawUnitMenu();
					break;
				}
				if (screen == 21)
				{
					panel.drawWaveTip();
					break;
				}
				if (screen == 24)
				{
					panel.drawPromote();
					break;
				}
				if (screen == 26)
				{
					panel.drawClassChange();
					break;
				}
				if (screen == 25)
				{
					panel.paintStoryIntro();
					break;
				}
				if (screen == 38)
				{
					panel.paintExchange();
					break;
				}
				if (screen == 39)
				{
					if (firstLoad)
					{
						panel.paintRecruitDialog(recruitTarget);
					}
					else if (!firstLoad && stageNumber == 18)
					{
						panel.paintRecruitDialog(recruitTarget + 1);
					}
					// Screen 39 handles its keys here, on every painted frame.
					handleShouFuInput();
				}
				break;
			case 4:
				panel.paintShopScreen();
				break;
			case 6:
				panel.drawStageIntro();
				break;
			case 7:
				updateScroll();
				break;
			case 8:
				panel.paintPrepareScreen();
				break;
			case 9:
				drawLoadingBar(pendingScene);
				break;
			case 10:
				panel.drawGeneralList();
				break;
			case 11:
				panel.paintHeroInfo();
				break;
			case 12:
				panel.paintStageSelect();
				break;
			case 17:
				panel.paintWarehouseScreen();
				break;
			case 20:
				advanceScrollUp();
				break;
			case 22:
				panel.drawStoryText();
				break;
			case 23:
				advanceScrollRight();
				break;
			case 27:
				panel.drawShop();
				break;
			case 28:
				panel.drawChallengeMenu();
				break;
			case 30:
				panel.showYesNo();
				break;
			case 31:
				panel.showYesNo2();
				break;
			case 32:
				panel.showYesNo3();
				break;
			case 37:
				panel.paintPlayerInfo();
				break;
			default:
				break;
		}
		if (unlockedStage < 4 && stageNumber == unlockedStage && !endlessMode)
		{
			// The first frame of stage 1's battle starts the script. Without activation, with the
			// start prompt enabled, control also goes to controller state 17 once.
			if (scriptStep == 0 && unlockedStage == 1 && screen == 1)
			{
				if (GameMain.startPromptEnabled && !GameMain.activatedGame)
				{
					controller.goToState(17);
					controller.setSmsEvent((byte) 0, (byte) 0);
					GameMain.smsFirstTime = true;
				}
				scriptWait = true;
			}
			if (scriptWait)
			{
				drawScriptLine(scriptStep);
			}
		}
		checkBossEvent();
		if (fullCourageActive)
		{
			drawScriptLine(fcStep);
		}
		if (highlightOn && highlightRect != null)
		{
			GameCanvas.screenGraphics.setColor(16711680);
			GameCanvas.screenGraphics.drawRect(highlightRect.x, highlightRect.y, highlightRect.width, highlightRect.height);
			GameCanvas.screenGraphics.setColor(16777215);
			switch (highlightMode)
			{
				case 0:
					// The outer frame shrinks toward the rectangle over four frames: pulse 0 adds
					// 90 pixels, pulse 3 adds nothing. The mode chooses which corner stays fixed,
					// and mode 4 grows 15 pixels on each side per step.
					GameCanvas.screenGraphics.drawRect(highlightRect.x, highlightRect.y, highlightRect.width + 30 * (3 - highlightPulse), highlightRect.height + 30 * (3 - highlightPulse));
					break;
				case 1:
					GameCanvas.screenGraphics.drawRect(highlightRect.x - 30 * (3 - highlightPulse), highlightRect.y, highlightRect.width + 30 * (3 - highlightPulse), highlightRect.height + 30 * (3 - highlightPulse));
					break;
				case 2:
					GameCanvas.screenGraphics.drawRect(highlightRect.x, highlightRect.y - 30 * (3 - highlightPulse), highlightRect.width + 30 * (3 - highlightPulse), highlightRect.height + 30 * (3 - highlightPulse));
					break;
				case 3:
					GameCanvas.screenGraphics.drawRect(highlightRect.x - 30 * (3 - highlightPulse), highlightRect.y - 30 * (3 - highlightPulse), highlightRect.width + 30 * (3 - highlightPulse), highlightRect.height + 30 * (3 - highlightPulse));
					break;
				case 4:
					GameCanvas.screenGraphics.drawRect(highlightRect.x - 15 * (3 - highlightPulse), highlightRect.y - 15 * (3 - highlightPulse), highlightRect.width + 30 * (3 - highlightPulse), highlightRect.height + 30 * (3 - highlightPulse));
					break;
				default:
					break;
			}
			highlightPulse++;
			highlightPulse &= 3;
		}
		if (bubbleVisible && bubbleText != null)
		{
			DrawUtil.fillAlpha(0, bubbleY, 240, 16, 0, 60);
			// The bubble text shows on 4 of every 8 frames.
			if (bubbleBlink < 4)
			{
				bubbleText.draw(120, bubbleY + 2, null, 0, 17);
			}
			bubbleBlink++;
			bubbleBlink &= 7;
		}
		if (dialogOpen && dialogLines != null)
		{
			GameCanvas.screenGraphics.setColor(15840616);
			GameCanvas.screenGraphics.fillRect(41, 109, 161, 82);
			ScreenPainter.drawTiledPanel(iconSheet.getImage(42), iconSheet.getImage(43), iconSheet.getImage(44), 41, 109, 27, 14);
			GameCanvas.screenGraphics.setColor(10240553);
			for (int i = 0; i < dialogLines.length; i++)
			{
				// Lines are centred vertically on y 150: two lines draw at 138 and 150.
				font.drawText(GameCanvas.screenGraphics, dialogLines[i], 121, 150 - dialogLines.length * 6 + 12 * i, 17);
			}
			// A dialog shown with dialogTimer set closes itself after 10 frames and starts the
			// loading screen.
			if (dialogTimer != 0)
			{
				dialogTimer++;
				if (dialogTimer > 10)
				{
					dialogTimer = 0;
					requestScene(9);
					dialogOpen = false;
				}
			}
			if (dialogChoice)
			{
				GameMain.drawShadowText(GameCanvas.screenGraphics, "\u662f", 84, 170, 0, 16777215, 0);
				GameMain.drawShadowText(GameCanvas.screenGraphics, "\u5426", 148, 170, 0, 16777215, 0);
				// While a choice is open, its two halves become touch buttons 1100 (yes) and 1101
				// (no), replacing 1000 and 1001.
				GameCanvas.removeButton(1000);
				GameCanvas.placeButton(1, 1100, 42, 109, 80, 80);
				GameCanvas.removeButton(1001);
				GameCanvas.placeButton(2, 1101, 122, 109, 80, 80);
				GameCanvas.screenGraphics.setColor(15840616);
				GameCanvas.screenGraphics.fillRect(0, 272, 240, 48);
				GameCanvas.screenGraphics.setColor(16777215);
				GameCanvas.screenGraphics.drawString("\u70b9\u51fb\u201c\u662f\u201d\u786e\u5b9a", 120, 274, 17);
				GameCanvas.screenGraphics.drawString("\u70b9\u51fb\u201c\u5426\u201d\u8fd4\u56de", 120, 298, 17);
			}
			else
			{
				GameCanvas.removeButton(53);
				GameCanvas.placeButton(1, 53, 42, 109, 160, 80);
				GameCanvas.screenGraphics.setColor(7829367);
				GameCanvas.screenGraphics.drawString("\u70b9\u51fb\u5bf9\u8bdd\u6846\u5173\u95ed", 120, 170, 17);
			}
		}
	}

	/**
	 * Opens a one-line tutorial bubble at height y. mode sets which keys handleInput lets through
	 * while it is visible.
	 */
	public void showBubble(String text, int y, int mode)
	{
		bubbleText = new TextBox();
		bubbleText.setText(text);
		bubbleText.setSize(240, 16);
		bubbleText.setSeparator('|');
		bubbleText.setColors(16777215, 16711680);
		bubbleText.setWrap(240, '\n');
		this.bubbleY = y;
		this.bubbleMode = mode;
		bubbleVisible = true;
	}

	/**
	 * Starts the pulsing highlight at its widest step.
	 */
	public void highlightArea(int x, int y, int w, int h, int mode)
	{
		highlightRect = new Rect(x, y, w, h);
		this.highlightMode = mode;
		highlightOn = true;
		highlightPulse = 0;
	}

	/**
	 * The base gets the three-row menu; a tower gets the two-row one and is focused so its range
	 * is drawn.
	 */
	public void drawUnitMenu()
	{
		if (selectedUnit == 100)
		{
			drawPopupMenu(3);
		}
		else
		{
			focusedUnit = selectedUnit;
			drawPopupMenu(2);
		}
	}

	/**
	 * Reads scratch as the label width set by drawHud just before, and centres the "wave/total"
	 * text in it. Endless mode draws nothing here.
	 */
	public void drawWaveLabel(int wave, int x, int y)
	{
		if (!endlessMode)
		{
			GameMain.drawShadowText(GameCanvas.screenGraphics, wave + "/" + UnitTable.waveEnemies.length, x + scratch / 2, y, 17, 16777215, 0);
		}
	}

	/**
	 * Draws the outline text once, then repaints three 3-pixel bands in three colours through clip
	 * rectangles, and restores the full-screen clip so later draws are not cut.
	 */
	public static void drawGradientText(String text, int x, int y, int outlineColor, int color1, int color2, int color3, int anchor)
	{
		GameMain.drawShadowText(GameCanvas.screenGraphics, text, x, y, anchor, outlineColor, 0);
		GameCanvas.screenGraphics.setClip(0, y + 3, 240, 3);
		GameCanvas.screenGraphics.setColor(color1);
		font.drawText(GameCanvas.screenGraphics, text, x, y, anchor);
		GameCanvas.screenGraphics.setClip(0, y + 6, 240, 3);
		GameCanvas.screenGraphics.setColor(color2);
		font.drawText(GameCanvas.screenGraphics, text, x, y, anchor);
		GameCanvas.screenGraphics.setClip(0, y + 9, 240, 3);
		GameCanvas.screenGraphics.setColor(color3);
		font.drawText(GameCanvas.screenGraphics, text, x, y, anchor);
		GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Plays a 50-frame cast animation, three sprites falling from 0 to 580 pixels, then applies
	 * the effect and returns to the battle. Freeze (type 0) lasts 199 ticks, boost (type 1) 199,
	 * slow (type 2) 99, and type 3 takes half of every enemy's maximum health. Types 0 to 2 disarm
	 * every skill except index 2.
	 */
	public void playSkillAnimation()
	{
		if (moraleType == 0)
		{
			if (skillAnimStep < 50)
			{
				// The sprite's y is 580 * step / 50, so step 25 draws it at 290.
				DrawUtil.fillAlpha(0, 0, 240, 320, 175, 50);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 60, 580 * skillAnimStep / 50, 33);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 120, 580 * skillAnimStep / 50 - 20, 33);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 180, 580 * skillAnimStep / 50 - 40, 33);
			}
			else
			{
				skillAnimStep = 0;
				freezeTicks = 199;
				skillTimer = 199;
				for (int i = 0; i < 5; i++)
				{
					if (i != 2)
					{
						skillUnlocked[i] = false;
						skillDone[i] = true;
						skillPending[i] = false;
					}
				}
				if (enemies != null && enemyCount > 0)
				{
					for (int i = 0; i < enemyCount; i++)
					{
						// Every live enemy is frozen; enemies spawned later are not.
						enemies[i].frozen = true;
					}
				}
				requestScene(1);
				paused = false;
				// Stage 3's script resumes after its first freeze.
				if (unlockedStage == 3 && stageNumber == 3 && scriptStep == 12)
				{
					paused = true;
					scriptWait = true;
				}
			}
		}
		else if (moraleType == 1)
		{
			if (skillAnimStep < 50)
			{
				DrawUtil.fillAlpha(0, 0, 240, 320, 0, 50);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 60, 580 * skillAnimStep / 50 - 20, 33);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 120, 580 * skillAnimStep / 50, 33);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 180, 580 * skillAnimStep / 50 - 40, 33);
			}
			else
			{
				skillAnimStep = 0;
				boostTicks = 199;
				skillTimer = 199;
				for (int i = 0; i < 5; i++)
				{
					if (i != 2)
					{
						skillUnlocked[i] = false;
						skillDone[i] = true;
						skillPending[i] = false;
					}
				}
				for (int i = 0; i < unitCount; i++)
				{
					units[i].boosted = true;
				}
				requestScene(1);
				paused = false;
			}
		}
		else if (moraleType == 2)
		{
			if (skillAnimStep < 50)
			{
				DrawUtil.fillAlpha(0, 0, 240, 320, 10526880, 50);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 60, 580 * skillAnimStep / 50 - 40, 33);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 120, 580 * skillAnimStep / 50 - 20, 33);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 180, 580 * skillAnimStep / 50, 33);
			}
			else
			{
				skillAnimStep = 0;
				slowTicks = 99;
				skillTimer = 99;
				for (int i = 0; i < 5; i++)
				{
					if (i != 2)
					{
						skillUnlocked[i] = false;
						skillDone[i] = true;
						skillPending[i] = false;
					}
				}
				if (enemies != null && enemyCount > 0)
				{
					for (int i = 0; i < enemyCount; i++)
					{
						enemies[i].slowed = true;
						enemies[i].slowTimer = 99;
					}
				}
				requestScene(1);
				paused = false;
			}
		}
		else if (moraleType == 3)
		{
			if (skillAnimStep < 50)
			{
				DrawUtil.fillAlpha(0, 0, 240, 320, 16711680, 50);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 60, 580 * skillAnimStep / 50 - 40, 33);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 120, 580 * skillAnimStep / 50, 33);
				GameCanvas.screenGraphics.drawImage(imageCache.loadSprite(3, 47).getImage(2), 180, 580 * skillAnimStep / 50 - 40, 33);
			}
			else
			{
				skillAnimStep = 0;
				if (enemies != null && enemyCount > 0)
				{
					for (int i = 0; i < enemyCount; i++)
					{
						// Enemies may drop to 0 or below here; the next paint collects them as
						// kills.
						enemies[i].hp -= enemies[i].maxHp >> 1;
					}
				}
				requestScene(1);
				paused = false;
			}
		}
		skillAnimStep++;
	}

	/**
	 * Wraps the text to 143 pixels and opens a plain dialog, clearing any choice state.
	 */
	public void showDialog(String text)
	{
		dialogLines = TextBox.splitLines(text, '\n', 143);
		dialogOpen = true;
		dialogChoice = false;
	}

	/**
	 * Opens a yes/no dialog with yes highlighted; action is run in handleInput when yes is
	 * accepted.
	 */
	public void showChoiceDialog(String text, int action)
	{
		showDialog(text);
		dialogChoice = true;
		dialogOkReady = true;
		this.dialogAction = action;
	}

	/**
	 * Draws the base from two copies of frame 41, the second 32 pixels to the right and drawn with
	 * a different anchor mode, tinted while it has been hit. It relies on getImage leaving the
	 * chosen frame in the sheet's image field, which both draws read. It also ends the stage once
	 * base health reaches zero.
	 */
	public void drawBaseSprite()
	{
		frameSheet.getImage(41);
		if (baseHitFlash)
		{
			frameSheet.getTintedImage(41, (byte) 5);
		}
		GameCanvas.screenGraphics.drawImage(frameSheet.image, MapView.toScreenX(baseTileX), MapView.toScreenY(baseTileY), 0);
		GameCanvas.drawImageAnchored(frameSheet.image, MapView.toScreenX(baseTileX + 32), MapView.toScreenY(baseTileY), 2);
		// The screen check makes the loss fire only once; endless runs go to controller state 35
		// instead of the game-over screen.
		if (baseHealth <= 0 && screen != 15)
		{
			paused = true;
			if (endlessMode)
			{
				controller.goToState(35);
				Logger.log("\u8fdb\u5165\u6311\u6218\u5931\u8d25status");
			}
			else
			{
				requestScene(15);
			}
		}
	}

	/**
	 * Draws the popup framed by the corner image. Type 3 has the base's three rows, type 2 a
	 * tower's two rows plus soft-key banners; the pointer moves 27 pixels per selected row.
	 */
	public void drawPopupMenu(int type)
	{
		if (type == 3)
		{
			GameCanvas.screenGraphics.setColor(15840616);
			GameCanvas.screenGraphics.fillRect(98, 119, 43, 82);
			GameCanvas.screenGraphics.setColor(16238642);
			GameCanvas.screenGraphics.drawRect(99, 120, 41, 80);
			GameCanvas.screenGraphics.drawLine(99, 147, 140, 147);
			GameCanvas.screenGraphics.drawLine(99, 173, 140, 173);
			GameCanvas.screenGraphics.setColor(11094793);
			GameCanvas.screenGraphics.drawRect(98, 119, 43, 82);
			GameCanvas.screenGraphics.drawLine(98, 146, 141, 146);
			GameCanvas.screenGraphics.drawLine(98, 174, 141, 174);
			GameCanvas.screenGraphics.drawImage(iconSheet.getImage(42), 98, 119, 0);
			GameCanvas.drawImageAnchored(iconSheet.image, 98, 202 - iconSheet.image.getHeight(), 1);
			GameCanvas.drawImageAnchored(iconSheet.image, 142 - iconSheet.image.getWidth(), 119, 2);
			GameCanvas.drawImageAnchored(iconSheet.image, 142 - iconSheet.image.getWidth(), 202 - iconSheet.image.getHeight(), 3);
			GameMain.drawShadowText(GameCanvas.screenGraphics, "\u5347\u7ea7", 120, 126, 17, 16777215, 0);
			GameMain.drawShadowText(GameCanvas.screenGraphics, "\u4fee\u590d", 120, 153, 17, 16777215, 0);
			GameMain.drawShadowText(GameCanvas.screenGraphics, "\u5151\u6362", 120, 181, 17, 16777215, 0);
			GameCanvas.screenGraphics.drawImage(frameSheet.getImage(14), 106, 132 + 27 * panel.selectedIndex, 24);
		}
		else if (type == 2)
		{
			GameCanvas.screenGraphics.setColor(15840616);
			GameCanvas.screenGraphics.fillRect(98, 132, 43, 56);
			GameCanvas.screenGraphics.setColor(16238642);
			GameCanvas.screenGraphics.drawRect(99, 133, 41, 54);
			GameCanvas.screenGraphics.drawLine(99, 160, 140, 160);
			GameCanvas.screenGraphics.setColor(11094793);
			GameCanvas.screenGraphics.drawRect(98, 132, 43, 56);
			GameCanvas.screenGraphics.drawLine(98, 159, 141, 159);
			GameCanvas.screenGraphics.drawImage(iconSheet.getImage(42), 98, 132, 0);
			GameCanvas.drawImageAnchored(iconSheet.image, 98, 189 - iconSheet.image.getHeight(), 1);
			GameCanvas.drawImageAnchored(iconSheet.image, 142 - iconSheet.image.getWidth(), 132, 2);
			GameCanvas.drawImageAnchored(iconSheet.image, 142 - iconSheet.image.getWidth(), 189 - iconSheet.image.getHeight(), 3);
			GameMain.drawShadowText(GameCanvas.screenGraphics, "\u6fc0\u52b1", 120, 139, 17, 16777215, 0);
			GameMain.drawShadowText(GameCanvas.screenGraphics, "\u4fe1\u606f", 120, 166, 17, 16777215, 0);
			showLeftBanner("\u786e\u5b9a", -6);
			showRightBanner("\u8fd4\u56de", -7);
			GameCanvas.screenGraphics.drawImage(frameSheet.getImage(14), 106, 145 + 27 * panel.selectedIndex, 24);
		}
	}

	// 战斗界面的特效、顶栏与底栏，并按波次刷出敌人
	private void drawHud()
	{
		// Effects rise 5 pixels per frame while they play. Everything up to the last finished
		// entry is removed, which assumes entries finish in the order they were added.
		effectRemoveCount = 0;
		if (effectCount > 0)
		{
			for (int i = 0; i < effectCount; i++)
			{
				GameCanvas.screenGraphics.drawImage(frameSheet.getImage(effectSprites[i].position), MapView.toScreenX(effectX[i]), MapView.toScreenY(effectY[i]) - (effectSprites[i].position - effectSprites[i].start) * 5 - 15, 17);
				effectSprites[i].position++;
				if (effectSprites[i].position > effectSprites[i].start + effectSprites[i].length - 1)
				{
					effectRemoveCount = i + 1;
				}
			}
			if (effectRemoveCount > 0)
			{
				removeEffects(effectRemoveCount);
			}
		}
		floatRemoveCount = 0;
		if (floatingCount > 0)
		{
			for (int i = 0; i < floatingCount; i++)
			{
				floatingTexts[i].draw();
				if (floatingTexts[i].age > 9)
				{
					floatRemoveCount = i + 1;
				}
			}
			if (floatRemoveCount > 0)
			{
				removeFloatingText(floatRemoveCount);
			}
		}
		// Over an occupied tile, the name of the tower there (or of the two-tile tower it belongs
		// to) is shown at the left.
		if (mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] > 8)
		{
			int found = 0;
			for (int i = 0; i < unitCount; i++)
			{
				if (units[i].worldX == cursorCol * mapView.tileMap.tileWidth + mapView.tileMap.tileWidth / 2 && units[i].worldY == cursorRow * mapView.tileMap.tileHeight + mapView.tileMap.tileHeight - 1)
				{
					found = i;
					break;
				}
			}
			if (found >= unitCount || found < unitCount && (units[found].worldX != cursorCol * mapView.tileMap.tileWidth + mapView.tileMap.tileWidth / 2 || units[found].worldY != cursorRow * mapView.tileMap.tileHeight + mapView.tileMap.tileHeight - 1))
			{
				for (int i = 0; i < unitCount; i++)
				{
					if (units[i].worldX + mapView.tileMap.tileWidth == cursorCol * mapView.tileMap.tileWidth + mapView.tileMap.tileWidth / 2 && units[i].worldY == cursorRow * mapView.tileMap.tileHeight + mapView.tileMap.tileHeight - 1)
					{
						found = i;
						break;
					}
				}
			}
			GameMain.drawShadowText(GameCanvas.screenGraphics, units[found].stats.name, 2, 72, 0, 16777215, 0);
		}
		if (baseHitFlash)
		{
			DrawUtil.fillAlpha(0, 0, 240, 320, 16711680, 40);
			baseHitFlash = false;
		}
		// Before the first wave a blinking start hint appears once every recruited general has
		// been deployed.
		if (!fightActive && waveNumber == 0 && this.waveSpawnIndex == 0)
		{
			allRecruited = true;
			for (int i = 0; i < 35; i++)
			{
				if (recruited[i] && !generals[i].deployed)
				{
					allRecruited = false;
					break;
				}
			}
			if (allRecruited)
			{
				if (startBlink < 4)
				{
					GameMain.drawShadowText(GameCanvas.screenGraphics, "\u70b9\u51fb\u5f00\u59cb\u8fdb\u5165\u6218\u6597", 120, 240, 17, 16777215, 0);
				}
				startBlink++;
				startBlink &= 7;
			}
		}
		if (mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] == 2)
		{
			if (arrowBlink < 3)
			{
				GameCanvas.drawImageAnchored(iconSheet.getImage(21), MapView.toScreenX(baseTileX + 24), MapView.toScreenY(baseTileY - 20), 7);
			}
			else
			{
				GameCanvas.drawImageAnchored(iconSheet.getImage(21), MapView.toScreenX(baseTileX + 24), MapView.toScreenY(baseTileY - 17), 7);
			}
			arrowBlink++;
			arrowBlink &= 7;
		}
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.fillRect(0, 0, 240, 28);
		scratch = 0;
		if (fightActive)
		{
			GameCanvas.screenGraphics.setColor(0);
			// A wave is over when its whole list has spawned and no enemy is left. Towers switch
			// from idle to their death animation until winTimer reaches 50, when they go back to
			// idle.
			if (this.waveSpawnIndex == UnitTable.waveEnemies[waveNumber].length && enemyCount == 0)
			{
				for (int i = 0; i < unitCount; i++)
				{
					if (units[i].currentAnim == units[i].idleAnim && units[i].deathAnim != null)
					{
						units[i].currentAnim = units[i].deathAnim;
					}
				}
				if (winTimer == 1)
				{
					GameMain.playJingle("win");
					winTimer++;
				}
				if (!paused)
				{
					winTimer++;
				}
				if (winTimer >= 50)
				{
					playSceneMusic();
					for (int i = 0; i < unitCount; i++)
					{
						units[i].currentAnim = units[i].idleAnim;
					}
					// Move on to the next wave. Spawn points alternate by wave on stages 14, 19
					// and 25 for waves 1 to 5 and on stages 27 and 30 for wave 1; endless runs
					// alternate by round below 30, and strength grows by one twentieth each round.
					if (waveNumber < UnitTable.waveEnemies.length - 1)
					{
						waveNumber++;
						// 部分关卡在两个出兵点之间轮换
						if (!endlessMode)
						{
							if (stageNumber != 14 && stageNumber != 19 && stageNumber != 25)
							{
								if ((stageNumber == 27 || stageNumber == 30) && waveNumber < 2)
								{
									if ((waveNumber & 1) > 0)
									{
										spawnX = altSpawnX;
										spawnY = altSpawnY;
										spawnFacing = altSpawnFacing;
									}
									else
									{
										spawnX = primarySpawnX;
										spawnY = primarySpawnY;
										spawnFacing = primarySpawnFacing;
									}
								}
							}
							else if (waveNumber < 6)
							{
								if ((waveNumber & 1) > 0)
								{
									spawnX = altSpawnX;
									spawnY = altSpawnY;
									spawnFacing = altSpawnFacing;
								}
								else
								{
									spawnX = primarySpawnX;
									spawnY = primarySpawnY;
									spawnFacing = primarySpawnFacing;
								}
							}
						}
						else
						{
							roundCounter++;
							challengePower += challengePower / 20;
							if (roundCounter < 30)
							{
								if ((roundCounter & 1) > 0)
								{
									spawnX = altSpawnX;
									spawnY = altSpawnY;
									spawnFacing = altSpawnFacing;
								}
								else
								{
									spawnX = primarySpawnX;
									spawnY = primarySpawnY;
									spawnFacing = primarySpawnFacing;
								}
							}
						}
						this.waveSpawnIndex = 0;
						fightTicks = 0;
					}
					else if (endlessMode)
					{
						nextStage();
					}
					else if (unlockedStage == stageNumber)
					{
						if (screen == 1)
						{
							// First clears of certain stages offer a reward general (screen 39)
							// unless already recruited: 2 offers 3, 11 offers 18, 12 offers 21, 16
							// offers 25, 17 offers 26, 18 offers 27, 19 offers 29, 20 offers 32,
							// 21 offers 34.
							switch (stageNumber)
							{
								case 2:
									recruitTarget = 3;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								case 3:
									if (GameMain.activatedGame)
									{
										requestScene(14);
										break;
									}
									controller.goToState(17);
									controller.setSmsEvent((byte) 0, (byte) 0);
									break;
								case 11:
									recruitTarget = 18;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								case 12:
									recruitTarget = 21;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								case 16:
									recruitTarget = 25;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								case 17:
									recruitTarget = 26;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								case 18:
									recruitTarget = 27;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								case 19:
									recruitTarget = 29;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								case 20:
									recruitTarget = 32;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								case 21:
									recruitTarget = 34;
									if (!recruited[recruitTarget])
									{
										requestScene(39);
										break;
									}
									requestScene(14);
									break;
								default:
									requestScene(14);
									break;
							}
						}
					}
					else
					{
						requestScene(14);
					}
					winTimer = 0;
				}
			}
			// The wave label slides in from the right over ticks 26 to 28, holds, then slides out.
			// Its width is 72 pixels, plus 32 for a two-digit and 64 for a three-digit wave: wave
			// 12 is 104 wide and holds at x (240 - 104) / 2 = 68.
			if (fightTicks < 43 && fightTicks > 25)
			{
				if (endlessMode)
				{
					scratch = 72;
					if (roundCounter + 1 > 99)
					{
						scratch += 64;
					}
					else if (roundCounter + 1 > 9)
					{
						scratch += 32;
					}
					if (fightTicks < 29)
					{
						drawWaveLabel(waveNumber + 1, (240 - scratch) / 2 + scratch * (29 - fightTicks) / 3, 7);
					}
					else if (fightTicks < 40)
					{
						drawWaveLabel(waveNumber + 1, (240 - scratch) / 2, 7);
					}
					else if (fightTicks < 43)
					{
						drawWaveLabel(waveNumber + 1, (240 - scratch) / 2 - scratch * (fightTicks - 40) / 3 - 55, 7);
					}
				}
				else
				{
					scratch = 72;
					if (waveNumber + 1 > 99)
					{
						scratch += 64;
					}
					else if (waveNumber + 1 > 9)
					{
						scratch += 32;
					}
					if (fightTicks < 29)
					{
						drawWaveLabel(waveNumber + 1, (240 - scratch) / 2 + scratch * (29 - fightTicks) / 3, 7);
					}
					else if (fightTicks < 38)
					{
						drawWaveLabel(waveNumber + 1, (240 - scratch) / 2, 7);
					}
					else if (fightTicks < 44)
					{
						drawWaveLabel(waveNumber + 1, (240 - scratch) / 2 - scratch * (fightTicks - 40) / 3 - 55, 7);
					}
				}
			}
			// The first wave of a run spells out its four-character start banner, one more
			// character every 5 ticks. Later waves jump straight to tick 25.
			if (waveNumber == 0 && roundCounter == 0 && fightTicks < 25)
			{
				GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
				GameCanvas.screenGraphics.setColor(11141120);
				if (fightTicks < 5)
				{
					GameMain.drawShadowText(GameCanvas.screenGraphics, "\u6218", 120 - (font.textWidth("\u6218\u6597\u5f00\u59cb") >> 1), 5, 0, 16711680, 0);
				}
				else if (fightTicks < 10)
				{
					GameMain.drawShadowText(GameCanvas.screenGraphics, "\u6218\u6597", 120 - (font.textWidth("\u6218\u6597\u5f00\u59cb") >> 1), 5, 0, 16711680, 0);
				}
				else if (fightTicks < 15)
				{
					GameMain.drawShadowText(GameCanvas.screenGraphics, "\u6218\u6597\u5f00", 120 - (font.textWidth("\u6218\u6597\u5f00\u59cb") >> 1), 5, 0, 16711680, 0);
				}
				else
				{
					GameMain.drawShadowText(GameCanvas.screenGraphics, "\u6218\u6597\u5f00\u59cb", 120 - (font.textWidth("\u6218\u6597\u5f00\u59cb") >> 1), 5, 0, 16711680, 0);
				}
			}
			else if (fightTicks < 25)
			{
				fightTicks = 25;
			}
			// 顶栏上滚动的来袭敌人图标，到点时刷出
			for (int index = this.waveSpawnIndex; index < UnitTable.waveEnemies[waveNumber].length && fightTicks + 120 + 25 > UnitTable.waveTimes[waveNumber][index]; index++)
			{
				switch (UnitTable.waveEnemies[waveNumber][index])
				{
					case 0:
						scratch = 9;
						break;
					case 1:
					case 3:
					case 26:
						scratch = 5;
						break;
					case 5:
					case 9:
					case 15:
						scratch = 6;
						break;
					case 8:
					case 17:
					case 31:
						scratch = 7;
						break;
					default:
						scratch = 8;
						break;
				}
				GameCanvas.screenGraphics.drawImage(frameSheet.getImage(scratch), 240 - (fightTicks - UnitTable.waveTimes[waveNumber][index] - 25) * 2, 7, 0);
				if (fightTicks > UnitTable.waveTimes[waveNumber][index] + 120 + 25)
				{
					if (!endlessMode)
					{
						if (stageNumber != 14 && stageNumber != 19 && stageNumber != 25)
						{
							// Within a wave, spawns alternate per enemy: always on stage 28, from
							// wave 2 on stages 27 and 30, from wave 6 on stages 14, 19 and 25, and
							// from round 30 in endless mode.
							if (stageNumber != 27 && stageNumber != 30)
							{
								if (stageNumber == 28)
								{
									if ((this.waveSpawnIndex & 1) > 0)
									{
										spawnX = altSpawnX;
										spawnY = altSpawnY;
										spawnFacing = altSpawnFacing;
									}
									else
									{
										spawnX = primarySpawnX;
										spawnY = primarySpawnY;
										spawnFacing = primarySpawnFacing;
									}
								}
							}
							else if (waveNumber >= 2)
							{
								if ((this.waveSpawnIndex & 1) > 0)
								{
									spawnX = altSpawnX;
									spawnY = altSpawnY;
									spawnFacing = altSpawnFacing;
								}
								else
								{
									spawnX = primarySpawnX;
									spawnY = primarySpawnY;
									spawnFacing = primarySpawnFacing;
								}
							}
						}
						else if (waveNumber >= 6)
						{
							if ((this.waveSpawnIndex & 1) > 0)
							{
								spawnX = altSpawnX;
								spawnY = altSpawnY;
								spawnFacing = altSpawnFacing;
							}
							else
							{
								spawnX = primarySpawnX;
								spawnY = primarySpawnY;
								spawnFacing = primarySpawnFacing;
							}
						}
					}
					else if (roundCounter >= 30)
					{
						if ((this.waveSpawnIndex & 1) > 0)
						{
							spawnX = altSpawnX;
							spawnY = altSpawnY;
							spawnFacing = altSpawnFacing;
						}
						else
						{
							spawnX = primarySpawnX;
							spawnY = primarySpawnY;
							spawnFacing = primarySpawnFacing;
						}
					}
					spawnEnemy(UnitTable.waveEnemies[waveNumber][this.waveSpawnIndex]);
					this.waveSpawnIndex++;
					if (!endlessMode && unlockedStage == stageNumber)
					{
						// Stage 1's script pauses on enemy id 33 and shows a wave tip (screen 21)
						// with the first enemy of waves 0 to 2.
						if (unlockedStage == 1 && UnitTable.waveEnemies[waveNumber][this.waveSpawnIndex - 1] == 33)
						{
							paused = true;
							scriptWait = true;
							panel.savedDeployHero = 0;
							panel.savedDeployIndex = 0;
						}
						else if (unlockedStage == 1 && this.waveSpawnIndex == 1 && waveNumber < 3)
						{
							panel.soldierType = waveNumber;
							requestScene(21);
						}
					}
				}
			}
		}
		GameCanvas.screenGraphics.setColor(11094793);
		GameCanvas.screenGraphics.drawRect(0, 0, 239, 27);
		GameCanvas.screenGraphics.setColor(16238642);
		GameCanvas.screenGraphics.drawRect(1, 1, 237, 25);
		GameCanvas.screenGraphics.drawImage(iconSheet.getImage(42), 0, 0, 0);
		GameCanvas.drawImageAnchored(iconSheet.image, 0, 15, 1);
		GameCanvas.drawImageAnchored(iconSheet.image, 227, 0, 2);
		GameCanvas.drawImageAnchored(iconSheet.image, 227, 15, 3);
		drawLabelBox(42, "\u5f00\u59cb", 0, 28, 17, 40);
		if (mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] <= 8 && mapView.tileMap.tiles[cursorRow * mapView.tileMap.columns + cursorCol] != 2)
		{
			drawLabelBox(53, "\u5e03\u9635", 223, 28, 17, 40);
		}
		else
		{
			drawLabelBox(53, "\u64cd\u4f5c", 223, 28, 17, 40);
		}
		// The morale bar appears once stage 3 can be played, and stays hidden on stages 1 and 2
		// while stage 3 is the newest; its width is morale * 162 / 100.
		if (unlockedStage > 2 && (unlockedStage != 3 || stageNumber >= 3))
		{
			ScreenPainter.drawFramedBarOffset(frameSheet.getImage(10), frameSheet.getImage(11), 18, 24, 40, false, false, 4);
			GameMain.drawClippedImage(GameCanvas.screenGraphics, frameSheet.getImage(12), 39, 33, 0, 0, morale * 162 / 100, 4, 0);
		}
		DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
		if (screen == 18)
		{
			showLeftBanner("\u9009\u62e9", -6);
			showRightBanner("\u8fd4\u56de", -7);
		}
		else if (screen == 1 && placing)
		{
			GameMain.drawShadowText(GameCanvas.screenGraphics, "\u8fd4\u56de", 212, 308, 0, 16777215, 0);
			showRightBanner("\u8fd4\u56de", -7);
		}
		else
		{
			showLeftBanner("\u83dc\u5355", -6);
			showRightBanner("\u5546\u5e97", -7);
		}
		// 士气不足时技能图标变灰
		if (morale > 29)
		{
			scratch = -1;
		}
		else
		{
			scratch = 100;
		}
		GameMain.drawClippedImage(GameCanvas.screenGraphics, treasureSheet.getTintedImage(41, (byte) scratch), skillIconX1, 281, 72, 96, 24, 24, 0);
		GameCanvas.addButton(49, skillIconX1 - 4, 277, 32, 32);
		if (morale > 49)
		{
			scratch = -1;
		}
		else
		{
			scratch = 100;
		}
		GameMain.drawClippedImage(GameCanvas.screenGraphics, treasureSheet.getTintedImage(41, (byte) scratch), skillIconX2, 281, 96, 96, 24, 24, 0);
		GameCanvas.addButton(51, skillIconX2 - 4, 277, 32, 32);
		if (morale > 69)
		{
			scratch = -1;
		}
		else
		{
			scratch = 100;
		}
		GameMain.drawClippedImage(GameCanvas.screenGraphics, treasureSheet.getTintedImage(41, (byte) scratch), skillIconX4, 281, 144, 96, 24, 24, 0);
		GameCanvas.addButton(55, skillIconX4 - 4, 277, 32, 32);
		if (morale > 99)
		{
			scratch = -1;
		}
		else
		{
			scratch = 100;
		}
		GameMain.drawClippedImage(GameCanvas.screenGraphics, treasureSheet.getTintedImage(41, (byte) scratch), skillIconX5, 281, 120, 96, 24, 24, 0);
		GameCanvas.addButton(57, skillIconX5 - 4, 277, 32, 32);
		if (autoFight)
		{
			if (autoFightAnim.position > autoFightAnim.start + autoFightAnim.length - 1)
			{
				autoFightAnim.position = autoFightAnim.start;
			}
			GameCanvas.screenGraphics.drawImage(treasureSheet.getImage(autoFightAnim.position), skillIconX3, 276, 0);
			autoFightAnim.position++;
		}
		GameCanvas.screenGraphics.drawImage(iconSheet.getImage(35), 135, 310, 0);
		// The gold figure moves 6 pixels right per extra digit so it ends at a fixed point.
		if (gold > 9999)
		{
			panel.drawNumber(gold, 175, 313);
		}
		else if (gold > 999)
		{
			panel.drawNumber(gold, 169, 313);
		}
		else if (gold > 99)
		{
			panel.drawNumber(gold, 163, 313);
		}
		else if (gold > 9)
		{
			panel.drawNumber(gold, 157, 313);
		}
		else
		{
			panel.drawNumber(gold, 151, 313);
		}
		GameCanvas.screenGraphics.drawImage(frameSheet.getImage(3), 65, 305, 0);
		panel.drawNumber(baseHealth, 100, 313);
		GameMain.drawClippedImage(GameCanvas.screenGraphics, iconSheet.getImage(36), 99, 313, 60, 0, 6, 7, 0);
		panel.drawNumber(baseMaxHealth, 120, 313);
		if (endlessMode)
		{
			GameMain.drawShadowText(GameCanvas.screenGraphics, "\u7b2c" + (roundCounter + 1) + "\u6ce2", 240, 70, 24, 16777215, 0);
		}
		// A skill without an armed charge gets a grey mask over its icon.
		if (!skillPending[0])
		{
			GameCanvas.screenGraphics.drawImage(treasureSheet.getTintedImage(0, (byte) 100), skillIconX1, 281, 0);
		}
		if (!skillPending[1])
		{
			GameCanvas.screenGraphics.drawImage(treasureSheet.getTintedImage(0, (byte) 100), skillIconX2, 281, 0);
		}
		if (!skillPending[3])
		{
			GameCanvas.screenGraphics.drawImage(treasureSheet.getTintedImage(0, (byte) 100), skillIconX4, 281, 0);
		}
		if (!skillPending[4])
		{
			GameCanvas.screenGraphics.drawImage(treasureSheet.getTintedImage(0, (byte) 100), skillIconX5, 281, 0);
		}
		// The remaining skill time shows as skillTimer / 10 + 1: 199 gives 20, drawn as 2 and 0
		// from the digit strip.
		if (skillTimer > 0)
		{
			scratch = skillTimer / 10 + 1;
			if (scratch > 9)
			{
				GameMain.drawClippedImage(GameCanvas.screenGraphics, iconSheet.getImage(77), 107, 70, 13 * (scratch / 10), 0, 13, 16, 0);
				GameMain.drawClippedImage(GameCanvas.screenGraphics, iconSheet.getImage(77), 120, 70, 13 * (scratch % 10), 0, 13, 16, 0);
			}
			else
			{
				GameMain.drawClippedImage(GameCanvas.screenGraphics, iconSheet.getImage(77), 114, 70, 13 * scratch, 0, 13, 16, 0);
			}
		}
	}

	private void moveCursor(int dir)
	{
		switch (dir)
		{
			case 0:
				if (cursorRow > 1)
					cursorRow--;
				// Moving up scrolls once the cursor is within 6 tiles of the top of the view.
				if (cursorRow * mapView.tileMap.tileHeight - MapView.offsetY < mapView.tileMap.tileHeight * 6)
				{
					scrollY -= mapView.tileMap.tileHeight;
				}
				if (scrollY < 0)
					scrollY = 0;
				mapView.scrollToY(scrollY - MapView.originY - MapView.offsetY, true);
				break;
			case 1:
				if (cursorRow < mapView.tileMap.rows - 3 && (unlockedStage != 1 || scriptStep >= 13 || cursorRow <= 9 || screen == 23))
					cursorRow++;
				if (cursorRow * mapView.tileMap.tileHeight - MapView.offsetY > MapView.viewHeight - mapView.tileMap.tileHeight * 5 && (unlockedStage != 1 || scriptStep >= 13 || screen == 23))
				{
					scrollY += mapView.tileMap.tileHeight;
				}
				if (scrollY > mapView.mapHeight() - MapView.viewHeight)
					scrollY = mapView.mapHeight() - MapView.viewHeight;
				mapView.scrollToY(scrollY - MapView.originY - MapView.offsetY, true);
				break;
			case 2:
				if (cursorCol > 0)
					cursorCol--;
				if (cursorCol * mapView.tileMap.tileWidth - MapView.offsetX < mapView.tileMap.tileWidth * 4)
				{
					scrollX -= mapView.tileMap.tileWidth;
				}
				if (scrollX < 0)
					scrollX = 0;
				mapView.scrollToX(scrollX - MapView.offsetX, true);
				break;
			case 3:
				if (cursorCol < mapView.tileMap.columns - 1 && (unlockedStage != 1 || scriptStep >= 13 || cursorCol <= 8 || screen == 23))
					cursorCol++;
				if (cursorCol * mapView.tileMap.tileWidth - MapView.offsetX > 240 - mapView.tileMap.tileWidth * 6 && (unlockedStage != 1 || scriptStep >= 13 || screen == 23))
				{
					scrollX += mapView.tileMap.tileWidth;
				}
				if (scrollX > mapView.mapWidth() - 240)
					scrollX = mapView.mapWidth() - 240;
				mapView.scrollToX(scrollX - MapView.offsetX, true);
				break;
			default:
				break;
		}
	}

	// 武将等级决定已开放的技能数
	public boolean hasSkill(int unit, int id)
	{
		if (generals[unit].skills != null)
		{
			int maxSkills;
			if (generals[unit].level < 15)
				maxSkills = 1;
			else if (generals[unit].level < 30)
				maxSkills = 2;
			else
				maxSkills = 3;
			if (generals[unit].skills.length < maxSkills)
				maxSkills = generals[unit].skills.length;
			for (int i = 0; i < maxSkills; i++)
			{
				if (generals[unit].skills[i] == id)
					return true;
			}
		}
		return false;
	}

	/**
	 * True when id is in any of the general's three slots; an empty slot holds -1 and never
	 * matches a treasure id.
	 */
	public boolean hasEquip(int unit, int id)
	{
		if (generals[unit].equipSlot1 == id)
			return true;
		if (generals[unit].equipSlot2 == id)
			return true;
		if (generals[unit].equipSlot3 == id)
			return true;
		return false;
	}

	/**
	 * Sums percentage bonuses on base attack, each truncated on its own: attack 200 wearing
	 * treasures 1 (15%) and 5 (20%) gains 30 + 40 = 70. Skill 17 adds 10%, and treasures 31 to 34
	 * add half.
	 */
	public int calcAttackBonus(int unit)
	{
		scratch = 0;
		if (hasEquip(unit, 0))
			scratch += generals[unit].attack / 10;
		if (hasEquip(unit, 10))
			scratch += generals[unit].attack / 10;
		if (hasSkill(unit, 17))
			scratch += generals[unit].attack / 10;
		if (hasEquip(unit, 1))
			scratch += generals[unit].attack * 3 / 20;
		if (hasEquip(unit, 2))
			scratch += generals[unit].attack * 3 / 20;
		if (hasEquip(unit, 3))
			scratch += generals[unit].attack * 3 / 20;
		if (hasEquip(unit, 11))
			scratch += generals[unit].attack * 3 / 20;
		if (hasEquip(unit, 4))
			scratch += generals[unit].attack * 9 / 50;
		if (hasEquip(unit, 14))
			scratch += generals[unit].attack * 9 / 50;
		if (hasEquip(unit, 5))
			scratch += generals[unit].attack / 5;
		if (hasEquip(unit, 6))
			scratch += generals[unit].attack / 5;
		if (hasEquip(unit, 7))
			scratch += generals[unit].attack / 5;
		if (hasEquip(unit, 15))
			scratch += generals[unit].attack / 5;
		if (hasEquip(unit, 8))
			scratch += generals[unit].attack * 13 / 100;
		if (hasEquip(unit, 12))
			scratch += generals[unit].attack * 13 / 100;
		if (hasEquip(unit, 9))
			scratch += generals[unit].attack * 4 / 25;
		if (hasEquip(unit, 13))
			scratch += generals[unit].attack * 17 / 100;
		if (hasEquip(unit, 31))
			scratch += generals[unit].attack >> 1;
		if (hasEquip(unit, 32))
			scratch += generals[unit].attack >> 1;
		if (hasEquip(unit, 33))
			scratch += generals[unit].attack >> 1;
		if (hasEquip(unit, 34))
			scratch += generals[unit].attack >> 1;
		return scratch;
	}

	/**
	 * Adds bonuses derived from defence: treasure 22 adds a quarter (80 gives 20), and treasure 30
	 * adds the full defence.
	 */
	public int calcSpeedBonus(int unit)
	{
		scratch = 0;
		if (hasEquip(unit, 16))
			scratch += generals[unit].defense / 10;
		if (hasEquip(unit, 18))
			scratch += generals[unit].defense * 3 / 20;
		if (hasEquip(unit, 20))
			scratch += generals[unit].defense / 5;
		if (hasEquip(unit, 22))
			scratch += generals[unit].defense >> 2;
		if (hasEquip(unit, 30))
			scratch += generals[unit].defense;
		return scratch;
	}

	/**
	 * One tile per matching skill or treasure, two for treasure 27, capped so range + bonus never
	 * exceeds maxRange: range 3, max 5 and four bonuses give 2.
	 */
	public int calcRangeBonus(int unit)
	{
		scratch = 0;
		if (hasSkill(unit, 16))
			scratch++;
		if (hasEquip(unit, 17))
			scratch++;
		if (hasEquip(unit, 19))
			scratch++;
		if (hasEquip(unit, 21))
			scratch++;
		if (hasEquip(unit, 23))
			scratch++;
		if (hasEquip(unit, 28))
			scratch++;
		if (hasEquip(unit, 29))
			scratch++;
		if (hasSkill(unit, 17))
			scratch++;
		if (hasEquip(unit, 27))
			scratch += 2;
		if (generals[unit].range + scratch > generals[unit].maxRange)
			scratch = generals[unit].maxRange - generals[unit].range;
		return scratch;
	}

	/**
	 * Marks every tower's tile with a green overlay (two tiles for role 4), except the focused
	 * one. It then draws the blinking cursor when not placing, the focused range and the base;
	 * screen y adds the 28-pixel top bar.
	 */
	public void drawUnits()
	{
		for (int i = 0; i < unitCount; i++)
		{
			if (i != focusedUnit)
			{
				// Snapping worldX and worldY down to the tile grid turns a tower's bottom-centre
				// anchor back into the top-left of its tile.
				GameCanvas.screenGraphics.drawImage(iconSheet.getImage(79), units[i].worldX / mapView.tileMap.tileWidth * mapView.tileMap.tileWidth - scrollX, units[i].worldY / mapView.tileMap.tileHeight * mapView.tileMap.tileHeight - scrollY + 28, 0);
				DrawUtil.fillAlpha(units[i].worldX / mapView.tileMap.tileWidth * mapView.tileMap.tileWidth - scrollX, units[i].worldY / mapView.tileMap.tileHeight * mapView.tileMap.tileHeight - scrollY + 28, mapView.tileMap.tileWidth, mapView.tileMap.tileHeight, 65280, 50);
				if (units[i].role == 4)
				{
					GameCanvas.screenGraphics.drawImage(iconSheet.getImage(79), (units[i].worldX / mapView.tileMap.tileWidth + 1) * mapView.tileMap.tileWidth - scrollX, units[i].worldY / mapView.tileMap.tileHeight * mapView.tileMap.tileHeight - scrollY + 28, 0);
					DrawUtil.fillAlpha((units[i].worldX / mapView.tileMap.tileWidth + 1) * mapView.tileMap.tileWidth - scrollX, units[i].worldY / mapView.tileMap.tileHeight * mapView.tileMap.tileHeight - scrollY + 28, mapView.tileMap.tileWidth, mapView.tileMap.tileHeight, 65280, 50);
				}
			}
		}
		if (!placing)
		{
			// The cursor alternates between two images every 4 frames; the second is drawn 3
			// pixels up and to the left.
			if (cursorBlink < 4)
				GameCanvas.screenGraphics.drawImage(iconSheet.getImage(79), cursorCol * mapView.tileMap.tileWidth - scrollX, cursorRow * mapView.tileMap.tileHeight - scrollY + 28, 0);
			else
				GameCanvas.screenGraphics.drawImage(iconSheet.getImage(87), cursorCol * mapView.tileMap.tileWidth - scrollX - 3, cursorRow * mapView.tileMap.tileHeight - scrollY + 28 - 3, 0);
			cursorBlink++;
			cursorBlink &= 7;
		}
		if (focusedUnit >= 0)
			units[focusedUnit].drawRange();
		drawBaseSprite();
	}

	// 按纵坐标排序绘制，下标 35 起为敌人
	public void sortDrawOrder()
	{
		allRecruited = false;
		if (drawOrder == null)
			drawOrder = new int[100];
		drawOrderCount = 0;
		if (enemies != null && enemyCount > 0)
		{
			for (int i = 0; i < enemyCount; i++)
			{
				for (int j = 0; j < drawOrderCount; j++)
				{
					if (enemies[i].posY < (drawOrder[j] < 35 ? units[drawOrder[j]].drawY : enemies[drawOrder[j] - 35].posY))
					{
						insertDrawOrder(i + 35, j);
						allRecruited = true;
						break;
					}
				}

				if (!allRecruited)
				{
					drawOrder[drawOrderCount] = i + 35;
					drawOrderCount++;
				}
				allRecruited = false;
			}
		}
		for (int i = 0; i < unitCount; i++)
		{
			for (int j = 0; j < drawOrderCount; j++)
			{
				if (units[i].drawY < (drawOrder[j] < 35 ? units[drawOrder[j]].drawY : enemies[drawOrder[j] - 35].posY))
				{
					insertDrawOrder(i, j);
					allRecruited = true;
					break;
				}
			}

			if (!allRecruited)
			{
				drawOrder[drawOrderCount] = i;
				drawOrderCount++;
			}
			allRecruited = false;
		}

		for (int i = 0; i < drawOrderCount; i++)
		{
			if (drawOrder[i] < 35)
				units[drawOrder[i]].render();
			else
				enemies[drawOrder[i] - 35].draw();
		}
		if (focusedUnit > -1)
			units[focusedUnit].render();
	}

	/**
	 * Shifts entries from index up by one to open a slot; the caller keeps drawOrderCount below
	 * 100.
	 */
	public void insertDrawOrder(int value, int index)
	{
		for (int i = drawOrderCount; i > index; i--)
		{
			drawOrder[i] = drawOrder[i - 1];
		}
		drawOrder[index] = value;
		drawOrderCount++;
	}

	/**
	 * Tutorial pan on screen 23: moves the view right one tile per frame to the map edge, then
	 * resumes the script on the map.
	 */
	public void advanceScrollRight()
	{
		mapView.draw(0, 0);
		drawBaseSprite();
		drawHud();
		if (scrollX < mapView.mapWidth() - 240)
		{
			moveCursor(3);
			return;
		}
		requestScene(1);
		scriptWait = true;
		scrollShown = true;
	}

	/**
	 * Tutorial pan on screen 20: scrolls to the top, then to the right edge, then blinks
	 * tutorialAdvance on 3 of every 8 frames. After 23 frames it returns to the map with the
	 * script waiting.
	 */
	public void advanceScrollUp()
	{
		mapView.draw(0, 0);
		drawBaseSprite();
		drawHud();
		if (scrollY > 0)
		{
			moveCursor(0);
			return;
		}
		if (scrollX < mapView.mapWidth() - 240)
		{
			moveCursor(3);
			return;
		}
		if (introBlink < 3)
			tutorialAdvance = true;
		else
			tutorialAdvance = false;
		introBlink++;
		introBlink &= 7;
		introTicks++;
		if (introTicks > 22)
		{
			introTicks = 0;
			introBlink = 0;
			tutorialAdvance = false;
			requestScene(1);
			scriptWait = true;
		}
	}

	/**
	 * Starts the full-courage script for activated players without full courage. It triggers on
	 * stage 15 or 16 once the base has taken damage and the teacher was never used, or on a first
	 * play of stage 17, and only while fcStep is 0.
	 */
	public void checkBossEvent()
	{
		if (GameMain.activatedGame && !GameMain.activatedFullCourage)
		{
			if (GameMain.usedMissionTeacher == 0 && (stageNumber == 15 || stageNumber == 16) && baseMaxHealth != baseHealth && fcStep == 0 && !endlessMode && screen == 1 && fcStep == 0)
			{
				paused = true;
				fullCourageActive = true;
			}
			if (unlockedStage == stageNumber && stageNumber == 17 && fcStep == 0 && !endlessMode && screen == 1 && fcStep == 0)
			{
				paused = true;
				fullCourageActive = true;
			}
		}
	}

	/**
	 * Loads the full-courage script for the stage. Each failure is only printed; if the sheet
	 * fails to load, fcSheet keeps its previous value and the second try catches the resulting
	 * error. fcStep 0 lets checkBossEvent trigger and -1 blocks it, but a first play of stage 17
	 * always re-enables it.
	 */
	public void loadFullCourage()
	{
		try
		{
			fcSheet = new SpriteImage("fullcourage", 1, 0);
			fcSheet.close();
		}
		catch (Exception err)
		{
			System.out.println("bin fullcourage  \u4e0d\u5b58\u5728");
		}
		fcText = new TextBox();
		try
		{
			fcText.setText(fcSheet.readEntry(0));
			System.out.println("txtFCT.getString(1)====" + fcText.getString(1));
		}
		catch (Exception err)
		{
			System.out.println("fullcourage  \u4e0d\u5b58\u5728");
		}

		if (GameMain.usedMissionTeacher == 0)
			fcStep = 0;
		else
			fcStep = -1;
		if (unlockedStage == stageNumber && stageNumber == 17)
			fcStep = 0;
		Logger.log("GSPlay.iUsed17MissionTeacher===" + GameMain.usedMissionTeacher);
		fcDone = false;
		fullCourageActive = false;
	}

	/**
	 * A general counts as purchasable when its recruit price is not zero; initGameState keeps such
	 * generals' flags on a new game.
	 */
	public static boolean isPurchasable(int index)
	{
		if (UnitTable.recruitPrices[index] != 0)
		{
			return true;
		}
		return false;
	}
}
