/*
 * Holds one play session's state and drives it. saveProgress and loadProgress write and read
 * persistent progress through ScreenGraphics' value store, and initStage builds the map, texts,
 * enemy waves and home base for a stage. Screens are integer states: changeState only queues a
 * target, and applyPendingState later runs leaveState for the old state and the entry work for the
 * new one. handleKey passes a key through the tip, the message box and scripted dialogue before a
 * per-state handler. paint draws the state and, through drawHud, spawns enemies from GameData wave
 * tables, pays kill rewards and advances waves. gold, morale and gems are static and shared.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {

    /**
     * Current screen code; paint, handleKey and playStateMusic all switch on it. It is assigned
     * only inside applyPendingState, so calling changeState leaves it unchanged until the queued
     * transition is applied.
     */
    public int state;
    /**
     * State that was current before the last applied transition, -1 until the first one.
     * leaveState releases resources according to this value, and the item bag's -7 key returns to
     * it.
     */
    public int prevState = -1;
    /**
     * Queued transition target; -1 means nothing is pending. setPendingState writes it and
     * applyPendingState resets it to -1 when it applies or drops the request, so if several
     * targets are queued before the next apply, only the last one takes effect.
     */
    public int nextState = -1;
    /**
     * Counters reset on every full transition; scrollTutorial uses waitTicks to end its flashing
     * after 23 frames and frameIndex as a 0-7 blink phase.
     */
    private int waitTicks;
    private int frameIndex;
    GameMain game;
    MapView mapView;
    /**
     * Indices of owned items packed to the front by collectOwnedItems; that call fills only the
     * first selectedCount entries, and the item bag's cursor reads item numbers through this
     * array.
     */
    public int[] unlockedItems;
    /**
     * Map scroll in pixels; moveCursor and the scripted pans change it and pass it, minus
     * MapView's offsets, to mapView.scrollToX and scrollToY.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Cursor cell on the map grid; the value at cells[cursorRow * cols + cursorCol] decides what
     * select does in battle and whether the preview unit may be placed.
     */
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Auto-repeat tracking for handleBattleKey: lastKey remembers ScreenGraphics.repeatKey, and
     * keyRepeat counts the consecutive frames on which it stayed the same.
     */
    private int lastKey = 0;
    private int keyRepeat = 0;
    /**
     * True while the unit at units[unitCount] follows the cursor as a placement preview; that unit
     * is not counted in unitCount until it is confirmed.
     */
    public boolean placingUnit;
    public int unitCount = 0;
    /**
     * Number of live enemies at the front of effects; spawnEnemy appends and removeEnemies
     * compacts.
     */
    public int effectCount;
    /**
     * While true, tick stops battleTimer and the four skill timers; the tutorial, the message
     * boxes and the menus set it to hold the battle.
     */
    public boolean waitingInput = false;
    /**
     * Home base durability. maxHp follows difficulty (1 gives 50, 2 gives 80, 3 gives 120) in
     * loadProgress, initStage and the upgrade choice; once curHp falls to 0 or below, drawHomeBase
     * ends the stage.
     */
    public int curHp;
    public int maxHp;
    public int difficulty;
    /**
     * While true on a scripted stage, paint draws the speech bubble for storyStep and select in
     * handleKey advances it.
     */
    public boolean dialogPending = false;
    /**
     * Position in the scripted tutorial dialogue; tips, placements and kills increase it or set it
     * to a fixed step to move the script on.
     */
    public int storyStep;
    Sprites cache;
    /**
     * Enemy sprites created by spawnEnemy, at most 30; entries 0 to effectCount - 1 are live.
     */
    PortraitSprite[] effects;
    /**
     * Placed player units in entries 0 to unitCount - 1, with units[unitCount] used for the
     * pending preview; initStage rebuilds the array with 35 slots.
     */
    Unit[] units;
    /**
     * Five morale skill slots. switchOn enables a slot (set from owned items 35-39 when battle is
     * entered), switchFlash decides whether drawHud covers the slot with the lock overlay, and
     * switchDone marks slots spent by updateSkillEffect, which leaves slot 2 alone.
     */
    public boolean[] switchOn;
    public boolean[] switchFlash;
    public boolean[] switchDone;
    public int[] switchCooldown;
    /**
     * Indexed by hero number, not by stage: initStage sets entries when certain stages start, and
     * a true entry lets the hero list offer an unjoined hero for gems.
     */
    public boolean[] stageCleared;
    /**
     * The player's roster by hero number; the first three start joined, and joinHeroes, recruiting
     * and loadProgress add the rest.
     */
    public boolean[] heroJoined;
    /**
     * Items bought or granted, 40 slots. Indices 35-39 enable the morale skills and autoplay, and
     * loadProgress grants 30-34 to the players who have certain heroes.
     */
    public boolean[] itemOwned;
    /**
     * Items currently worn by some hero; handleItemBagKey refuses to equip an item twice, and
     * loadProgress rebuilds these flags from the saved equipment.
     */
    public boolean[] itemEquipped;
    public boolean[] skillUnlocked;
    public boolean turnEnded;
    public boolean turnFlag;
    ChallengeScreen menu;
    public static Sound sound;
    public Hero[] heroes;
    public ImageBank uiPack1;
    public ImageBank uiPack2;
    public ImageBank uiPack3;
    public ImageBank uiPack4;
    public ImageBank introRes;
    public ImageBank dialogRes;
    public ImageBank itemRes;
    public TextBlock introText;
    public TextBlock dialogText;
    public TextBlock itemText1;
    public TextBlock itemText2;
    /**
     * Highest stage the player may select; it rises when the newest stage is won or when a stage
     * is skipped for gems.
     */
    public static int unlockedStage;
    /**
     * Battle gold for the current stage, reset by initStage from GameData.stageGold (600 in
     * endless mode) and spent on deploying and raising units.
     */
    public static int gold;
    /**
     * Morale earned from kills, capped at 100 and spent on the skills bound to keys 1, 3, 7 and 9.
     */
    public static int morale;
    /**
     * Premium currency saved by saveProgress; spent on base upgrades, repairs, items, heroes, the
     * gold exchange and stage skips.
     */
    public static int gems;
    /**
     * Saved score; in endless mode handleGameOverKey stores the reached wave count here, and
     * scrollIntro shows its first-time message only while it is 0.
     */
    public static int missionScore;
    /**
     * Three hero numbers offered on the deploy screen; handleDeployInput deploys
     * formation[menu.selectedSlot].
     */
    public int[] formation;
    /**
     * Where spawnEnemy places the next enemy; drawHud switches it between the primary and the
     * alternate entrance on stages that use both.
     */
    public int spawnX;
    public int spawnY;
    public String[] names;
    public String[] descriptions;
    public TextBlock aiText;
    /**
     * Endless mode wave counter, shown in the HUD; from 30 onward drawHud starts alternating
     * entrances.
     */
    public int waveCount;
    /**
     * Primary entrance (from the MapData.spawn tables) and alternate entrance (from
     * MapData.altSpawn); drawHud copies one of the two sets into spawnX, spawnY and spawnDir.
     */
    public int startX;
    public int startY;
    public int startDir;
    public int bossX;
    public int bossY;
    public int bossDir;
    public int selectedCount = 0;
    /**
     * Lets a queued move to the loading state with menuTarget 6 pass applyPendingState; it is
     * reset to false when that move is applied.
     */
    public static boolean returnFromMenu = false;
    /**
     * When false, applyPendingState swaps the state numbers but skips leaveState, the entry switch
     * and the selection bookkeeping; it is set back to true at that point.
     */
    private boolean stateReady = true;
    /**
     * Loading bar progress, reset on entering state 9 and raised by 3 on each drawLoading call.
     */
    private static int progressTick = 0;
    public static boolean loadingDone = false;
    /**
     * Nonzero while a message box should close by itself: paint raises it on each frame the box
     * shows and queues the loading state once it passes 10.
     */
    private int messageTimer = 0;
    public int missionIndex;
    /**
     * Set on entering state 39; paint then shows the recruit offer for missionIndex.
     */
    public boolean firstTurn;
    /**
     * Source of the pause menu actions; handlePauseKey reads the nibble of the selected slot, so
     * slots 0-3 use bits 0-15.
     */
    public int skillBits;
    public boolean flagA = false;
    public boolean flagB = false;
    /**
     * Toggled by the 0 key when item 39 is owned; while it is on in battle, paint sets
     * MapData.gameSpeed to 30 instead of 100.
     */
    public boolean autoPlay = false;
    /**
     * Floating texts, up to 100, kept in insertion order; drawHud drops expired ones from the
     * front.
     */
    FloatText[] floatTexts;
    int floatCount = 0;
    /**
     * Rising reward icons as AnimCycle frames of uiPack2, with their map positions in the parallel
     * arrays; addEffect appends and drawHud drops finished ones from the front.
     */
    AnimCycle[] effectList;
    int[] effectX;
    int[] effectY;
    int effectTotal = 0;
    /**
     * Set by the star key; battleTimer runs and drawHud spawns enemies only after that.
     */
    public boolean battleActive = false;
    /**
     * Frames since the current wave began, compared with GameData.waveTimes to decide spawns.
     */
    public int battleTimer = 0;
    /**
     * Index of the next enemy to spawn in the current wave; waveIndex picks the wave in
     * GameData.waveEnemies.
     */
    public int unitIndex = 0;
    public int waveIndex = 0;
    /**
     * Cycle counters raised by tick: animFrame runs 0-3, animFrame2 0-9, animFrame3 0-1.
     */
    public int animFrame;
    public int animFrame2;
    public int animFrame3;
    /**
     * Indices of enemies killed this frame. paint's loop adds them in ascending order, and
     * removeEnemies depends on that order; the list holds 60.
     */
    public int removeCount;
    public int[] removeList;
    public int spawnDir;
    /**
     * Phase of the opening pan in scrollIntro; it starts at 3 (pan right) and goes through 1, 2
     * and 0 to 5.
     */
    public int scrollState = 3;
    /**
     * Set when the newest stage being played is 8, 12, 17 or 18, and cleared on any other newest
     * stage; replays leave it as it was.
     */
    public boolean needBgFlag = false;
    private int tickCount = 0;
    public int selected = -1;
    private int lastSelected = -1;
    /**
     * Which answer of a yes/no box is highlighted; left selects yes, right selects no, and it goes
     * back to yes after each answer.
     */
    private boolean yesSelected = true;
    public TextBlock msgBox;
    /**
     * Speech bubble cache for drawDialog: bubbleIndex is the line built into msgBox and
     * bubbleTitle its speaker part; bubbleReady holds msgBox's state and decides whether select
     * advances the dialogue.
     */
    private String bubbleTitle;
    private int bubbleIndex = -1;
    public boolean bubbleReady = true;
    public final int minX;
    /**
     * Stage being played, counted from 1; MapData and GameData tables are read at stageNo - 1.
     */
    public int stageNo;
    public int stageTimer;
    /**
     * Where the loading screen goes next: values below 50 are states, and values of 50 or more are
     * GameMain screens offset by 50.
     */
    public int menuTarget;
    /**
     * Map draw offset for this frame; paint resets both to 0 after each battle-screen draw.
     */
    public int shakeX;
    public int shakeY;
    public boolean isEndless;
    public final int clipLeft;
    public final int clipTop;
    /**
     * Unit drawn last with its range, or -1 for none; it is the preview while placing and selUnit
     * while the unit menu is open.
     */
    public int selectedUnit;
    /**
     * Tutorial tip strip: tipText shows at tipY while hasTip is true, and tipMode decides which
     * keys handleKey lets through or uses to close it.
     */
    public boolean hasTip;
    public TextBlock tipText;
    public int tipY;
    public int tipMode;
    /**
     * Tutorial highlight: highlightRect is outlined while a larger animated frame contracts toward
     * it from the side chosen by highlightDir; highlightPhase cycles 0-3.
     */
    public boolean highlightOn;
    public Rect highlightRect;
    public int highlightDir;
    public int highlightPhase;
    /**
     * Index into units of the unit the popup menu acts on; handleBattleKey stores 100 instead when
     * the cursor is on the home base.
     */
    public int selUnit;
    /**
     * Which morale skill updateSkillEffect runs: 0 comes from key 1, 1 from key 3, 2 from key 7
     * and 3 from key 9.
     */
    public int upgradeType;
    public int fadeTick;
    /**
     * Skill durations that tick counts down while waitingInput is false; updateSkillEffect sets
     * them to 199 or 99.
     */
    public int timerA;
    public int timerB;
    public int timerC;
    public int timerD;
    /**
     * Lines of the open message box as wrapped by showMessage; handleKey compares dialogLines[0]
     * to spot the save message shown by handleWinKey.
     */
    public String[] dialogLines;
    public String[] battleLines;
    /**
     * Message box state: whether it shows, whether it is a yes/no box, and choiceKind, the action
     * handleKey runs on yes.
     */
    public boolean msgVisible;
    public boolean msgHasChoice;
    public int choiceKind;
    /**
     * Home base position in map pixels from MapData.homeX and homeY; drawHomeBase converts it to
     * screen coordinates.
     */
    public int tileX;
    public int tileY;
    /**
     * Blink phase 0-7 of the home base marker.
     */
    public int blinkTick;
    /**
     * True during the first three frames of each eight-frame cycle in scrollTutorial.
     */
    public boolean flashOn;
    /**
     * When true, drawHud tints the whole screen once and clears it.
     */
    public boolean showInfo;
    /**
     * Per-frame counts of entries to drop from the front: drawHud fills effectRemoved from the
     * floating texts and floatRemoved from the rising icons.
     */
    int effectRemoved;
    int floatRemoved;
    /**
     * flash1 counts frames after a wave is cleared (jingle near the start, next wave at 50);
     * flashTick and flash3 are 0-7 blink phases for the start prompt and the tip.
     */
    private int flash1;
    private int flashTick;
    private int flash3;
    /**
     * Shared temporary. calcAttack, calcDefense and calcSpeed return their result through it,
     * drawHud leaves the wave banner width in it for drawWaveNumber, and many other methods reuse
     * it, so a value holds only until the next such call.
     */
    private int scratch;
    /**
     * Autoplay indicator animation, drawn by drawHud from uiPack3 starting at frame 51 and running
     * two frames.
     */
    private AnimCycle lightAnim;
    private AnimCycle[] lightFrames;
    private final int homeSlot;
    private final int homeSlotAlt;
    /**
     * Morale skill icons, loaded on demand by loadMagicImages and dropped by releaseMagicImages
     * when battle is left.
     */
    private Image magicImg1;
    private Image magicImg2;
    private Image magicImg3;
    private Image magicImg4;
    /**
     * Screen positions of the skill icons and their lock overlays in the bottom bar.
     */
    private static int magicX1 = 28;
    private static int magicX2 = 60;
    private static int magicX3 = 78;
    private static int magicX4 = 92;
    private static int magicX5 = 124;
    private static int magicY = 178;
    /**
     * Blink phase 0-7 of the map cursor in drawPlacement.
     */
    private int cursorBlink;
    /**
     * Draw order built by drawUnitsSorted. sortNeeded serves as its per-entry "inserted" flag and,
     * in drawHud, as the "every joined hero is deployed" flag.
     */
    public int[] drawOrder;
    public int drawOrderCount;
    public boolean sortNeeded;
    public boolean escapeFlag;
    /**
     * While bossFight is true, paint draws the speech bubble for fullCourageText and handleKey
     * spends select on advancing fullCourageStep; fullCourageDone records that the sequence ended
     * outside stage 17.
     */
    public static boolean bossFight = false;
    public static ImageBank fullCourageRes;
    public TextBlock fullCourageText;
    public static int fullCourageStep;
    public static boolean fullCourageDone;
    public static boolean unusedFlag;

    /**
     * Accepts an event code and a position and does nothing with them.
     */
    public void handleEvent(int code, int x, int y) {}

    /**
     * Sets defaults, creates the menu, sound and sprite helpers, fills the static tables through
     * loadGameData, allocates the progress arrays, builds 35 Hero objects and opens the four UI
     * image banks. Saved progress is not read here; loadProgress fills the arrays afterwards. If
     * opening a bank throws, the error is printed and logged, and the banks not yet created stay
     * null.
     */
    public GameState(final GameMain game) {
        this.minX = -92;
        this.stageNo = 0;
        this.menuTarget = 0;
        this.clipLeft = -34;
        this.clipTop = -60;
        this.selectedUnit = -1;
        this.hasTip = false;
        this.highlightOn = false;
        this.msgVisible = false;
        this.msgHasChoice = false;
        this.choiceKind = 0;
        this.flashOn = false;
        this.showInfo = false;
        this.effectRemoved = 0;
        this.floatRemoved = 0;
        this.flash1 = 0;
        this.flashTick = 0;
        this.flash3 = 0;
        this.scratch = 0;
        this.lightAnim = new AnimCycle(51, 2);
        this.lightFrames = new AnimCycle[] { new AnimCycle(45, 2), new AnimCycle(47, 2), new AnimCycle(43, 2), new AnimCycle(49, 2) };
        this.homeSlot = 2;
        this.homeSlotAlt = 45;
        this.cursorBlink = 0;
        this.sortNeeded = false;
        this.game = game;
        this.menu = new ChallengeScreen(this);
        SpriteDraw.init();
        GameState.sound = new Sound();
        this.cache = new Sprites();
        GameState.unlockedStage = 1;
        GameState.missionScore = 0;
        this.stageNo = 1;
        this.difficulty = 1;
        this.maxHp = 50;
        GameState.gems = 200;
        this.unlockedItems = new int[40];
        // Fills the MapData and GameData tables from /other.dat before any Hero is built below.
        loadGameData();
        this.removeList = new int[60];
        this.floatTexts = new FloatText[100];
        this.effectList = new AnimCycle[100];
        this.effectX = new int[100];
        this.effectY = new int[100];
        this.itemOwned = new boolean[40];
        this.itemEquipped = new boolean[40];
        this.heroJoined = new boolean[35];
        this.stageCleared = new boolean[35];
        this.skillUnlocked = new boolean[30];
        this.heroes = new Hero[35];
        this.formation = new int[3];
        this.switchOn = new boolean[5];
        this.switchFlash = new boolean[5];
        this.switchDone = new boolean[5];
        this.switchCooldown = new int[5];
        // All five morale skill slots start off, without flash, unspent and with cooldown 6;
        // initStage repeats this reset for each stage.
        for (int i = 0; i < 5; ++i) {
            this.switchOn[i] = false;
            this.switchFlash[i] = false;
            this.switchDone[i] = false;
            this.switchCooldown[i] = 6;
        }
        GameState.morale = 0;
        // Heroes 0, 1 and 2 form the starting roster; all others start unjoined.
        for (int j = 0; j < 35; ++j) {
            this.heroes[j] = new Hero(j);
            if (j < 3) {
                this.heroJoined[j] = true;
            }
            else {
                this.heroJoined[j] = false;
            }
        }
        // Each bank is opened with a name and two counts, and its stream is closed once the bank
        // is built.
        try {
            this.uiPack1 = new ImageBank("ui01", 94, 94);
            this.uiPack2 = new ImageBank("ui02", 81, 81);
            this.uiPack3 = new ImageBank("ui03", 53, 53);
            this.uiPack4 = new ImageBank("ui04", 11, 11);
            this.uiPack1.closeStream();
            this.uiPack2.closeStream();
            this.uiPack3.closeStream();
            this.uiPack4.closeStream();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Logger.log("[ERROR]load UI bin  and pf ");
        }
    }
    
    /**
     * Starts the story over. It clears special items 35-39, rebuilds every Hero at its defaults,
     * clears the skill flags, sets unlockedStage to 1 and missionScore to 0, then saves. Heroes
     * whose GameData.heroPrices entry is 0, other than hero 15, lose their stageCleared flag and,
     * from index 3 on, their joined flag; heroes with a price keep both. Items 0-34 and gems are
     * left as they are.
     */
    public void resetProgress() {
        // menuOrderLength must follow menuOrder.
        GameMain.menuOrder = "abcmedf";
        this.game.menuOrderLength = GameMain.menuOrder.length();
        this.itemOwned[39] = false;
        this.itemOwned[38] = false;
        this.itemOwned[37] = false;
        this.itemOwned[36] = false;
        this.itemOwned[35] = false;
        // The loop bound is 40 but only indices below 35 do work; skillUnlocked is cleared only
        // for indices below 30.
        for (int i = 0; i < 40; ++i) {
            if (i < 35) {
                if (i != 15 && !hasStageUnlock(i)) {
                    if (i > 2) {
                        this.heroJoined[i] = false;
                    }
                    this.stageCleared[i] = false;
                }
                this.heroes[i] = new Hero(i);
                if (i < 30) {
                    this.skillUnlocked[i] = false;
                }
            }
        }
        GameState.unlockedStage = 1;
        GameState.missionScore = 0;
        ScreenGraphics.writeValue((byte)30, 5889);
        this.saveProgress();
    }
    
    /**
     * Writes the persistent progress to ScreenGraphics' value store, one key per group with an
     * index for array elements, and flushes at the end; loadProgress must read the same keys.
     * Boolean arrays are stored as 0 or 1, and empty equipment slots (-1) as 100. Experience is
     * stored only as the part above the current level's base, so a level 3 hero with exp 2450
     * stores 450.
     */
    public void saveProgress() {
        for (int i = 0; i < 40; ++i) {
            ScreenGraphics.writeValue(this.itemOwned[i] ? 1 : 0, 1809, i);
        }
        for (int i = 0; i < 35; ++i) {
            ScreenGraphics.writeValue(this.heroJoined[i] ? 1 : 0, 5201, i);
        }
        for (int i = 0; i < 35; ++i) {
            ScreenGraphics.writeValue(this.stageCleared[i] ? 1 : 0, 81, i);
        }
        for (int i = 0; i < 30; ++i) {
            ScreenGraphics.writeValue(this.skillUnlocked[i] ? 1 : 0, 4721, i);
        }
        ScreenGraphics.writeValue((byte)GameState.unlockedStage, 4689);
        for (int i = 0; i < 35; ++i) {
            ScreenGraphics.writeValue(this.heroes[i].level, 4129, i);
        }
        for (int i = 0; i < 35; ++i) {
            // Three consecutive indices per hero: hero 2's slots are stored at 6, 7 and 8.
            ScreenGraphics.writeValue((this.heroes[i].equip1 == -1) ? 100 : this.heroes[i].equip1, 2449, i * 3);
            ScreenGraphics.writeValue((this.heroes[i].equip2 == -1) ? 100 : this.heroes[i].equip2, 2449, i * 3 + 1);
            ScreenGraphics.writeValue((this.heroes[i].equip3 == -1) ? 100 : this.heroes[i].equip3, 2449, i * 3 + 2);
        }
        ScreenGraphics.writeValue(GameState.gems, 5908, 0);
        ScreenGraphics.writeValue((byte)this.difficulty, 65);
        for (int i = 0; i < 35; ++i) {
            // (level - 1) * 1000 is the base experience of the current level; loadProgress adds it
            // back.
            ScreenGraphics.writeValue(this.heroes[i].exp - (this.heroes[i].level - 1) * 1000, 642, i);
        }
        ScreenGraphics.writeValue((byte)ScreenGraphics.screenState, 5889);
        ScreenGraphics.writeValue((byte)GameState.missionScore, 4705);
        // The GameMain counters and flags are written under their own keys and read back under the
        // same keys by loadProgress.
        ScreenGraphics.writeValue(GameMain.activeFlags, 4, 0);
        ScreenGraphics.writeValue(GameMain.smsCount, 5764, 0);
        ScreenGraphics.writeValue((byte)GameMain.savedMode, 5828, 0);
        ScreenGraphics.writeValue(GameMain.lastDay, 5972, 0);
        ScreenGraphics.writeValue(GameMain.missionTeacher, 6033);
        ScreenGraphics.writeValue((byte)GameMain.rewardFlags, 6052, 0);
        ScreenGraphics.writeValue((byte)GameMain.smsSent, 6113);
        ScreenGraphics.flush();
    }
    
    /**
     * Reads back what saveProgress wrote and rebuilds the values derived from it: hero attack from
     * level, the equipped flags from each hero's slots, maxHp from difficulty and full experience
     * from the stored remainder. The Hero objects from the constructor and the tables from
     * loadGameData must already exist.
     */
    public void loadProgress() {
        for (int i = 0; i < 40; ++i) {
            this.itemOwned[i] = (ScreenGraphics.readValue(1809, i) == 1);
        }
        for (int i = 0; i < 35; ++i) {
            this.heroJoined[i] = (ScreenGraphics.readValue(5201, i) == 1);
        }
        // Signature items follow their heroes: hero 18 brings items 30 and 31, hero 21 item 32,
        // hero 27 item 33 and hero 25 item 34, matching the hero-only checks in handleItemBagKey.
        if (this.heroJoined[18]) {
            this.itemOwned[30] = true;
            this.itemOwned[31] = true;
        }
        if (this.heroJoined[21]) {
            this.itemOwned[32] = true;
        }
        if (this.heroJoined[27]) {
            this.itemOwned[33] = true;
        }
        if (this.heroJoined[25]) {
            this.itemOwned[34] = true;
        }
        for (int i = 0; i < 35; ++i) {
            this.stageCleared[i] = (ScreenGraphics.readValue(81, i) == 1);
        }
        for (int i = 0; i < 30; ++i) {
            this.skillUnlocked[i] = (ScreenGraphics.readValue(4721, i) == 1);
        }
        GameState.unlockedStage = ScreenGraphics.readValue(4689);
        for (int i = 0; i < 35; ++i) {
            this.heroes[i].level = ScreenGraphics.readValue(4129, i);
            // Attack grows linearly from the kind's base level: base 40, base level 1 and growth
            // 250 at level 5 give 40 + 4 * 250 / 100 = 50. recalcStats then runs with the new
            // level and attack.
            this.heroes[i].attack = MapData.baseAttack[this.heroes[i].kind] + (this.heroes[i].level - MapData.baseLevel[this.heroes[i].kind]) * GameData.attackGrowth[this.heroes[i].kind] / 100;
            this.heroes[i].recalcStats();
        }
        for (int i = 0; i < 35; ++i) {
            // 100 marks an empty slot and becomes -1; any other value is an item index and is also
            // marked equipped, so that item cannot be worn a second time.
            this.scratch = ScreenGraphics.readValue(2449, i * 3);
            if (this.scratch != 100) {
                this.itemEquipped[this.scratch] = true;
            }
            else {
                this.scratch = -1;
            }
            this.heroes[i].equip1 = this.scratch;
            this.scratch = ScreenGraphics.readValue(2449, i * 3 + 1);
            if (this.scratch != 100) {
                this.itemEquipped[this.scratch] = true;
            }
            else {
                this.scratch = -1;
            }
            this.heroes[i].equip2 = this.scratch;
            this.scratch = ScreenGraphics.readValue(2449, i * 3 + 2);
            if (this.scratch != 100) {
                this.itemEquipped[this.scratch] = true;
            }
            else {
                this.scratch = -1;
            }
            this.heroes[i].equip3 = this.scratch;
        }
        GameState.gems = ScreenGraphics.readValue(5908, 0);
        this.difficulty = ScreenGraphics.readValue(65);
        // A difficulty outside 1-3 leaves maxHp as it was.
        switch (this.difficulty) {
            case 1: {
                this.maxHp = 50;
                break;
            }
            case 2: {
                this.maxHp = 80;
                break;
            }
            case 3: {
                this.maxHp = 120;
                break;
            }
            default: {
                break;
            }
        }
        for (int i = 0; i < 35; ++i) {
            // Inverse of saveProgress: a stored 450 at level 3 gives exp 2450.
            this.heroes[i].exp = (this.heroes[i].level - 1) * 1000 + ScreenGraphics.readValue(642, i);
        }
        GameState.missionScore = ScreenGraphics.readValue(4705);
        GameMain.activeFlags = ScreenGraphics.readValue(4, 0);
        GameMain.smsCount = ScreenGraphics.readValue(5764, 0);
        GameMain.savedMode = ScreenGraphics.readValue(5828, 0);
        GameMain.lastDay = ScreenGraphics.readValue(5972, 0);
        GameMain.missionTeacher = ScreenGraphics.readValue(6033);
        GameMain.rewardFlags = ScreenGraphics.readValue(6052, 0);
        GameMain.smsSent = ScreenGraphics.readValue(6113);
    }
    
    /**
     * Prepares stageNo for play: a fresh MapView, the stage texts, tiles and scroll, the enemy
     * waves, gold, home base and entrances, cleared battle counters and empty unit and enemy
     * lists. Difficulty sets maxHp and the base starts full. paint and drawHud read the mapView,
     * units and wave arrays built here, so this must run before any battle state is shown.
     */
    public void initStage() {
        this.autoPlay = false;
        this.removeCount = 0;
        // Endless mode starts from stage 1's data; nextEndlessWave raises stageNo from there.
        if (this.isEndless) {
            this.stageNo = 1;
        }
        // Releases the previous stage's map before the new one is built.
        if (this.mapView != null) {
            this.mapView.destroy();
            this.mapView = null;
        }
        this.mapView = new MapView(this);
        this.dialogPending = false;
        this.escapeFlag = false;
        this.storyStep = 0;
        this.floatCount = 0;
        try {
            // The text banks are opened, their entries are copied into TextBlocks, and the banks
            // are then closed and disposed so that only the text stays. Entry stageNo - 1 of each
            // bank belongs to the stage.
            this.dialogRes = new ImageBank("dialog", 31, 0);
            this.introRes = new ImageBank("intro", 30, 0);
            this.itemRes = new ImageBank("item", 2, 0);
            if (this.introText == null) {
                this.introText = new TextBlock();
            }
            if (this.dialogText == null) {
                this.dialogText = new TextBlock();
            }
            if (this.itemText1 == null) {
                this.itemText1 = new TextBlock();
            }
            if (this.itemText2 == null) {
                this.itemText2 = new TextBlock();
            }
            if (this.aiText == null) {
                this.aiText = new TextBlock();
            }
            // Scripted dialogue exists only for stages 1-4; later stages leave dialogText with its
            // earlier content.
            if (this.stageNo < 5) {
                this.dialogText.setText(this.dialogRes.readEntry(this.stageNo - 1));
            }
            this.introText.setText(this.introRes.readEntry(this.stageNo - 1));
            System.out.println(new StringBuffer().append("txtIntro==").append(this.introText.getString(0)).toString());
            this.itemText1.setText(this.itemRes.readEntry(0));
            this.itemText2.setText(this.itemRes.readEntry(1));
            this.dialogRes.closeStream();
            this.introRes.closeStream();
            this.itemRes.closeStream();
            this.dialogRes.dispose();
            this.dialogRes = null;
            this.introRes.dispose();
            this.introRes = null;
            this.itemRes.dispose();
            this.itemRes = null;
            this.introText.setSize(146, 150);
            this.introText.setSpacing(20);
            this.dialogText.setColors(0, 16711680);
        }
        catch (Exception ex) {
            // Any failure while loading the texts is printed and setup continues with whatever
            // text was loaded.
            ex.printStackTrace();
        }
        // Built once per session: each of the 36 lines of itemText2 is split at its first
        // full-width colon (U+FF1A) into a name and a description, so every line must contain that
        // character.
        if (this.names == null) {
            this.names = new String[36];
            this.descriptions = new String[36];
            for (int i = 0; i < 36; ++i) {
                this.descriptions[i] = this.itemText2.getString(i);
                int colonIndex = this.descriptions[i].indexOf('\uff1a');
                this.names[i] = this.descriptions[i].substring(0, colonIndex);
                this.descriptions[i] = this.descriptions[i].substring(colonIndex + 1);
            }
        }
        this.scrollX = 0;
        this.scrollY = 0;
        // The cursor starts at column 4, row 5, with the view scrolled to the top-left corner.
        this.cursorCol = 4;
        this.cursorRow = 5;
        if (this.stageNo == GameState.unlockedStage) {
            switch (this.stageNo) {
                case 8:
                case 12:
                case 17:
                case 18: {
                    this.needBgFlag = true;
                    break;
                }
                default: {
                    this.needBgFlag = false;
                    break;
                }
            }
        }
        MapView.resetLayers();
        // The map view sits below the 28-pixel bar that drawHud draws at the top of the screen.
        this.mapView.setViewport(0, 28, 176, 177);
        // Tile sets follow the stage: stage 5 uses sets 34 and 4, and endless mode uses 43 and 13.
        if (this.isEndless) {
            this.mapView.setTileSetA(43);
            this.mapView.setTileSetB(13);
        }
        else {
            this.mapView.setTileSetA(30 + this.stageNo - 1);
            this.mapView.setTileSetB(0 + this.stageNo - 1);
        }
        // Applies the reset scroll with MapView's offsets subtracted, as every scrollTo call in
        // this class does.
        this.mapView.scrollToY(this.scrollY - MapView.offsetYA - MapView.offsetYB, true);
        this.mapView.scrollToX(this.scrollX - MapView.offsetX, true);
        for (int i = 0; i < 5; ++i) {
            this.switchOn[i] = false;
            this.switchFlash[i] = false;
            this.switchDone[i] = false;
            this.switchCooldown[i] = 6;
        }
        // Loads GameData.waveEnemies and waveTimes for this stage, counted from 0.
        loadEnemyWaves(this.stageNo - 1);
        // Starting one of these stages makes the listed heroes recruitable in the hero list; for
        // example, stage 11 opens hero 15 and stage 19 opens heroes 27 and 28.
        switch (this.stageNo) {
            case 3: {
                this.stageCleared[3] = true;
                break;
            }
            case 11: {
                this.stageCleared[15] = true;
                break;
            }
            case 12: {
                this.stageCleared[18] = true;
                break;
            }
            case 13: {
                this.stageCleared[21] = true;
                break;
            }
            case 17: {
                this.stageCleared[25] = true;
                break;
            }
            case 18: {
                this.stageCleared[26] = true;
                break;
            }
            case 19: {
                this.stageCleared[27] = true;
                this.stageCleared[28] = true;
                break;
            }
            case 20: {
                this.stageCleared[29] = true;
                break;
            }
            case 21: {
                this.stageCleared[32] = true;
                break;
            }
            case 22: {
                this.stageCleared[34] = true;
                break;
            }
            default: {
                break;
            }
        }
        switch (this.difficulty) {
            case 1: {
                this.maxHp = 50;
                break;
            }
            case 2: {
                this.maxHp = 80;
                break;
            }
            case 3: {
                this.maxHp = 120;
                break;
            }
            default: {
                break;
            }
        }
        // The base starts every stage at full durability.
        this.curHp = this.maxHp;
        // Endless mode takes the home base and entrance from table entry 13 and starts with 600
        // gold, also copied into ChallengeScreen.totalGold; story stages use entry stageNo - 1 and
        // GameData.stageGold.
        if (this.isEndless) {
            this.tileX = MapData.homeX[13];
            this.tileY = MapData.homeY[13];
            GameState.gold = 600;
            ChallengeScreen.totalGold = 600;
            this.startX = MapData.spawnX[13];
            this.startY = MapData.spawnY[13];
            this.startDir = MapData.spawnDir[13];
            this.waveCount = 0;
        }
        else {
            this.tileX = MapData.homeX[this.stageNo - 1];
            this.tileY = MapData.homeY[this.stageNo - 1];
            GameState.gold = GameData.stageGold[this.stageNo - 1];
            this.startX = MapData.spawnX[this.stageNo - 1];
            this.startY = MapData.spawnY[this.stageNo - 1];
            this.startDir = MapData.spawnDir[this.stageNo - 1];
        }
        GameState.morale = 0;
        this.battleActive = false;
        this.battleTimer = 0;
        this.unitIndex = 0;
        this.waveIndex = 0;
        this.unitCount = 0;
        this.waitingInput = false;
        // No hero counts as deployed at stage start; the deploy screen and drawHud's start prompt
        // test this flag.
        for (int i = 0; i < 35; ++i) {
            this.heroes[i].inBattle = false;
        }
        // Enemies use the primary entrance until drawHud switches them.
        this.spawnX = this.startX;
        this.spawnY = this.startY;
        this.spawnDir = this.startDir;
        // Picks the row of the MapData.altSpawn tables: stages 14, 19, 25, 27, 28 and 30 have
        // their own rows, and every other stage uses row 0.
        switch (this.stageNo) {
            case 14: {
                this.scratch = 0;
                break;
            }
            case 19: {
                this.scratch = 1;
                break;
            }
            case 25: {
                this.scratch = 2;
                break;
            }
            case 27: {
                this.scratch = 3;
                break;
            }
            case 28: {
                this.scratch = 4;
                break;
            }
            case 30: {
                this.scratch = 5;
                break;
            }
            default: {
                this.scratch = 0;
                break;
            }
        }
        this.bossX = MapData.altSpawnX[this.scratch];
        this.bossY = MapData.altSpawnY[this.scratch];
        this.bossDir = MapData.altSpawnDir[this.scratch];
        // The enemy array is allocated once and reused across stages; only effectCount is reset.
        if (this.effects == null) {
            this.effects = new PortraitSprite[30];
        }
        this.effectCount = 0;
        System.gc();
        // A new unit array, so the dispose checks below find empty slots.
        this.units = new Unit[35];
        // On the first play of stage 3, two allied units (heroes 21 and 27) are placed in advance
        // and their cells set to 9, a value handleBattleKey and drawHud treat as "unit here".
        // handleUnitMenuKey refuses to raise these two indices on that stage.
        if (GameState.unlockedStage == this.stageNo && this.stageNo == 3) {
            if (this.units[0] != null) {
                this.units[0].dispose();
            }
            if (this.units[1] != null) {
                this.units[1].dispose();
            }
            this.units[0] = new Unit(21, 9, this);
            this.units[1] = new Unit(27, 9, this);
            this.units[0].setPosition(84, 455);
            this.units[1].setPosition(156, 359);
            this.units[0].placed = true;
            this.units[1].placed = true;
            this.units[0].info.inBattle = true;
            this.units[1].info.inBattle = true;
            this.mapView.data.cells[18 * this.mapView.data.cols + 3] = 9;
            this.mapView.data.cells[14 * this.mapView.data.cols + 6] = 9;
            this.units[0].refreshStats();
            this.units[1].refreshStats();
            this.unitCount = 2;
        }
        this.menu.unitIndexB = 0;
        this.menu.unitIndexA = 0;
        // Loads the boss dialogue text and sets fullCourageStep for this stage.
        this.loadFullCourage();
    }

    /**
     * Reads nine int tables from the /other.dat resource, in this fixed order; each table is a
     * count followed by that many ints. An IOException is printed, and the tables not yet read
     * keep their earlier values.
     */
    public static void loadGameData() {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/other.dat"));
            int i = dataInputStream.readInt();
            MapData.baseAttack = new int[i];
            for (int j = 0; j < i; ++j) {
                MapData.baseAttack[j] = dataInputStream.readInt();
            }
            i = dataInputStream.readInt();
            MapData.baseLevel = new int[i];
            for (int j = 0; j < i; ++j) {
                MapData.baseLevel[j] = dataInputStream.readInt();
            }
            i = dataInputStream.readInt();
            GameData.baseDefense = new int[i];
            for (int j = 0; j < i; ++j) {
                GameData.baseDefense[j] = dataInputStream.readInt();
            }
            i = dataInputStream.readInt();
            GameData.itemPrices = new int[i];
            for (int j = 0; j < i; ++j) {
                GameData.itemPrices[j] = dataInputStream.readInt();
            }
            i = dataInputStream.readInt();
            GameData.stageGold = new int[i];
            for (int j = 0; j < i; ++j) {
                GameData.stageGold[j] = dataInputStream.readInt();
            }
            i = dataInputStream.readInt();
            GameData.baseSpeed = new int[i];
            for (int j = 0; j < i; ++j) {
                GameData.baseSpeed[j] = dataInputStream.readInt();
            }
            i = dataInputStream.readInt();
            GameData.maxSpeed = new int[i];
            for (int j = 0; j < i; ++j) {
                GameData.maxSpeed[j] = dataInputStream.readInt();
            }
            i = dataInputStream.readInt();
            GameData.heroPrices = new int[i];
            for (int j = 0; j < i; ++j) {
                GameData.heroPrices[j] = dataInputStream.readInt();
            }
            i = dataInputStream.readInt();
            GameData.attackGrowth = new int[i];
            for (int j = 0; j < i; ++j) {
                GameData.attackGrowth[j] = dataInputStream.readInt();
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }
    
    /**
     * Loads one stage's waves from /enemy.dat: an int count, that many int offsets, then a block
     * of shorts per stage. offsets[stage] counts 16-bit units from the end of the offset table, so
     * it is doubled for skipBytes. A block holds the wave count, then for each wave its enemy
     * count and enemy kinds. Spawn times are not stored in the file; they are computed below.
     */
    public static void loadEnemyWaves(final int stage) {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/enemy.dat"));
            int i = dataInputStream.readInt();
            final int[] offsets = new int[i];
            for (int j = 0; j < i; ++j) {
                offsets[j] = dataInputStream.readInt();
            }
            dataInputStream.skipBytes(offsets[stage] << 1);
            i = dataInputStream.readShort();
            GameData.waveEnemies = new short[i][];
            GameData.waveTimes = new short[i][];
            for (int j = 0; j < i; ++j) {
                final int enemyCount = dataInputStream.readShort();
                final int timeCount = enemyCount;
                GameData.waveEnemies[j] = new short[enemyCount];
                GameData.waveTimes[j] = new short[timeCount];
                for (int k = 0; k < enemyCount; ++k) {
                    GameData.waveEnemies[j][k] = dataInputStream.readShort();
                    // Kinds in this list come 20 ticks after the previous enemy and all others 30,
                    // counted from the start of the wave: kinds 2, 0, 4 get times 20, 50 and 70.
                    switch (GameData.waveEnemies[j][k]) {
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
                        case 31: {
                            if (k == 0) {
                                GameData.waveTimes[j][k] = 20;
                                break;
                            }
                            GameData.waveTimes[j][k] = (short)(GameData.waveTimes[j][k - 1] + 20);
                            break;
                        }
                        default: {
                            if (k == 0) {
                                GameData.waveTimes[j][k] = 30;
                                break;
                            }
                            GameData.waveTimes[j][k] = (short)(GameData.waveTimes[j][k - 1] + 30);
                            break;
                        }
                    }
                }
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }
    
    /**
     * Moves endless mode to the next wave set. stageNo keeps growing while (stageNo - 1) % 30
     * wraps the wave data, so stageNo 31 loads stage index 0 again; the battle counters restart
     * for the new set.
     */
    public void nextEndlessWave() {
        ++this.stageNo;
        ++this.waveCount;
        loadEnemyWaves((this.stageNo - 1) % 30);
        this.battleTimer = 0;
        this.unitIndex = 0;
        this.waveIndex = 0;
        System.gc();
    }
    
    /**
     * Packs the indices of owned items into unlockedItems in ascending order and stores the count
     * in selectedCount; with items 2 and 7 owned, unlockedItems begins 2, 7 and selectedCount is
     * 2.
     */
    public void collectOwnedItems() {
        int count = 0;
        for (int i = 0; i < 40; ++i) {
            if (this.itemOwned[i]) {
                this.unlockedItems[count] = i;
                ++count;
            }
        }
        this.selectedCount = count;
    }
    
    /**
     * Applies the transition queued by setPendingState. A few targets are intercepted first.
     * Otherwise state takes nextState and, unless stateReady was false, the counters reset,
     * leaveState releases the old state's resources, the switch prepares the new state, music is
     * chosen, and the menu selection fields are restored or cleared.
     */
    public void applyPendingState() {
        if (this.nextState < 0) {
            return;
        }
        // The loading screen headed for state 6 opens only when a stage-start path set
        // returnFromMenu; otherwise the request is dropped.
        if (this.menuTarget == 6 && this.nextState == 9) {
            if (!GameState.returnFromMenu) {
                this.nextState = -1;
                return;
            }
            GameState.returnFromMenu = false;
        }
        // Winning while fullCourageStep is 4 outside stage 17 does not open the win screen: the
        // boss dialogue resumes and missionTeacher is saved as 1. handleKey later advances to step
        // 7 and queues the win again, which then passes here.
        if (this.nextState == 14 && GameState.fullCourageStep == 4 && this.stageNo != 17) {
            GameState.bossFight = true;
            this.waitingInput = true;
            GameMain.missionTeacher = 1;
            this.saveProgress();
            this.nextState = -1;
            return;
        }
        // Losing at that point also saves missionTeacher as 1, but the game-over screen still
        // opens.
        if (this.nextState == 15 && GameState.fullCourageStep == 4 && this.stageNo != 17) {
            GameMain.missionTeacher = 1;
            this.saveProgress();
        }
        this.prevState = this.state;
        this.state = this.nextState;
        this.nextState = -1;
        // A transition queued with stateReady false is applied without leave or entry work; the
        // next transition is handled fully again.
        if (!this.stateReady) {
            this.stateReady = true;
            return;
        }
        // The counters used by scrollTutorial restart with every full transition.
        this.waitTicks = 0;
        this.frameIndex = 0;
        this.leaveState();
        switch (this.state) {
            case 1: {
                this.uiPack1.clearCache();
                this.uiPack2.clearCache();
                this.uiPack3.clearCache();
                this.uiPack4.clearCache();
                // Each owned special item enables its morale slot with a flash: item 35 slot 0, 36
                // slot 1, 39 slot 2, 37 slot 3 and 38 slot 4. Slots that are already on are left
                // alone.
                if (this.itemOwned[39] && !this.switchOn[2]) {
                    this.switchOn[2] = true;
                    this.switchFlash[2] = true;
                    this.switchDone[2] = false;
                }
                if (this.itemOwned[35] && !this.switchOn[0]) {
                    this.switchOn[0] = true;
                    this.switchFlash[0] = true;
                    this.switchDone[0] = false;
                }
                if (this.itemOwned[36] && !this.switchOn[1]) {
                    this.switchOn[1] = true;
                    this.switchFlash[1] = true;
                    this.switchDone[1] = false;
                }
                if (this.itemOwned[37] && !this.switchOn[3]) {
                    this.switchOn[3] = true;
                    this.switchFlash[3] = true;
                    this.switchDone[3] = false;
                }
                if (this.itemOwned[38] && !this.switchOn[4]) {
                    this.switchOn[4] = true;
                    this.switchFlash[4] = true;
                    this.switchDone[4] = false;
                }
                break;
            }
            // These screens hold the battle timers while they are open.
            case 2:
            case 4:
            case 11:
            case 21: {
                this.waitingInput = true;
                break;
            }
            case 3: {
                this.waitingInput = true;
                this.menu.resetBattle();
                break;
            }
            case 5: {
                // Entering state 5 on stage 4 grants items 36-38 and shows a message.
                switch (this.stageNo) {
                    case 4: {
                        this.itemOwned[38] = true;
                        this.itemOwned[36] = true;
                        this.itemOwned[37] = true;
                        this.showMessage("\u83b7\u5f97\u767d\u864e\u3001\u7384\u6b66\u548c\u6731\u96c0\u5b9d\u7389");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 8: {
                this.joinHeroes();
                break;
            }
            case 9: {
                GameState.progressTick = 0;
                // Picks a random loading tip and wraps it to 140 pixels for drawLoading.
                this.battleLines = TextBlock.split(GameData.tips[ScreenGraphics.nextRandom() % GameData.tips.length], '\n', 140);
                break;
            }
            case 12: {
                // A pending notice switches GameMain to screen 38; the map and sprite caches are
                // still cleared afterwards.
                if (GameMain.hasPendingNotice()) {
                    this.game.setScreen(38);
                }
                MapView.refresh();
                PortraitSprite.clearAll();
                Sprites.reset();
                break;
            }
            case 14: {
                this.waitingInput = true;
                GameMain.pendingSkip = true;
                break;
            }
            case 15: {
                this.waitingInput = true;
                this.menu.handleEndKeys();
                GameMain.pendingSkip = true;
                break;
            }
            case 17: {
                this.collectOwnedItems();
                break;
            }
            case 22: {
                this.menu.drawIntroText();
                break;
            }
            case 27: {
                this.menu.loadShopTitle();
                break;
            }
            case 28: {
                this.menu.loadChallengeTitle();
                break;
            }
            case 30: {
                this.menu.showStoryIntro();
                break;
            }
            case 31: {
                this.menu.showHelpTip();
                break;
            }
            case 32: {
                this.menu.showRuleTip();
                break;
            }
            case 37: {
                this.menu.handlePlayerInfo(0);
                break;
            }
            case 38: {
                this.menu.openExchange();
                break;
            }
            default: {
                break;
            }
        }
        this.playStateMusic();
        if (this.prevState == 18) {
            this.selectedUnit = -1;
        }
        this.bubbleIndex = -1;
        if (this.state == 11) {}
        // Coming back from hero info to the hero list reopens the page of the hero shown: unitIdx
        // 14 gives slot 2 on page 2.
        if (this.state == 10 && this.prevState == 11) {
            this.menu.selectedSlot = this.menu.unitIdx % 6;
            this.menu.frameCounter = this.menu.unitIdx / 6;
        }
        else if (this.prevState == 2) {
            this.menu.unitIndexA = this.menu.selectedSlot;
            this.menu.unitIndexB = this.menu.frameCounter;
        }
        else if (this.state == 2) {
            this.menu.selectedSlot = this.menu.unitIndexA;
            this.menu.frameCounter = this.menu.unitIndexB;
        }
        else if (this.state == 39) {
            this.firstTurn = true;
            System.out.println("here  make first true");
        }
        else {
            this.menu.selectedSlot = 0;
            this.menu.frameCounter = 0;
        }
        if (this.state == 14) {
            ChallengeScreen.winFlag = true;
        }
        // Every new state starts at menu phase 5 with menuSelection cleared; the list scroll
        // survives only when coming back from state 13, and the selected tab only when entering
        // the item bag.
        this.menu.phase = 5;
        if (this.prevState != 13) {
            this.menu.scrollRow = 0;
            this.menu.cursorIndex = 0;
        }
        this.menu.menuSelection = 0;
        if (this.state != 17) {
            this.menu.selectedTab = 0;
        }
        // The stage map opens on the newest unlocked stage, at slot unlockedStage - 1.
        if (this.state == 12 && GameState.unlockedStage < 31) {
            this.menu.selectedSlot = GameState.unlockedStage - 1;
        }
    }
    
    /**
     * Releases what the state being left (prevState) loaded: the skill icons and autoplay speed
     * for battle, and player images, portraits and title or exchange images for menus.
     */
    private void leaveState() {
        switch (this.prevState) {
            case 1: {
                this.releaseMagicImages();
                // Autoplay's speed of 30 is put back to 100 when the battle screen is left.
                if (MapData.gameSpeed == 30) {
                    MapData.gameSpeed = 100;
                }
                break;
            }
            case 2: {
                this.menu.releasePlayerImage();
                break;
            }
            case 3: {
                this.menu.clearPortraits();
                break;
            }
            case 27: {
                this.menu.releaseShopTitle();
                break;
            }
            case 28: {
                this.menu.releaseChallengeTitle();
                break;
            }
            case 38: {
                this.menu.releaseExchange();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Queues newState with full leave and entry work. The change happens on the next
     * applyPendingState, so code after this call still sees the old state, and a later call before
     * then replaces the target.
     */
    public void changeState(final int newState) {
        this.setPendingState(newState, true);
    }
    
    /**
     * Queues nextState; with stateReady false, applyPendingState only swaps the state numbers and
     * skips the leave and entry work.
     */
    public void setPendingState(final int nextState, final boolean stateReady) {
        this.stateReady = stateReady;
        this.nextState = nextState;
    }
    
    /**
     * Draws the loading tip screen and advances the bar 3 steps per call. progressTick runs 0, 3,
     * 6 and so on, and the shown value is clamped to 1-100, so caches are cleared at 6, a sprite
     * is preloaded at 9, and the move to target happens once the tick reaches 102, which shows as
     * 100. A target below 50 is a state; 50 or more is GameMain screen target - 50, so 52 opens
     * screen 2.
     */
    public void drawLoading(final int target) {
        int titleY = 26;
        int barY = 32;
        final int titleGap = 3;
        ScreenGraphics.clearBackground(0);
        final int barWidth = 100;
        barY += 134;
        ScreenGraphics.graphics.setColor(598825);
        // (176 - 100) >> 1 is 38, which centers the 100-pixel bar on the 176-pixel screen at y
        // 166.
        ScreenGraphics.graphics.fillRect(176 - barWidth >> 1, barY, barWidth, 4);
        ScreenGraphics.graphics.setColor(281460);
        ScreenGraphics.graphics.drawRect((176 - barWidth >> 1) - 1, barY - 1, barWidth + 2, 6);
        ScreenGraphics.graphics.setColor(3066306);
        int progress = GameState.progressTick;
        if (progress <= 0) {
            progress = 1;
        }
        if (progress > 100) {
            progress = 100;
        }
        ScreenGraphics.graphics.fillRect(176 - barWidth >> 1, barY, barWidth * progress / 100, 5);
        ScreenGraphics.graphics.setColor(1278093);
        ScreenGraphics.graphics.fillRect(176 - barWidth >> 1, barY + 3, barWidth * progress / 100, 2);
        // The tick advances after being read, so this frame still draws the old progress.
        GameState.progressTick += 3;
        if (progress == 6) {
            GameMain.sharedImages.clearCache();
            this.uiPack1.clearCache();
        }
        // Builds one sprite, loads its frames and releases it while the loading screen is up.
        if (progress == 9) {
            final PortraitSprite preload = new PortraitSprite(0, 1, this);
            preload.loadFrames();
            preload.release();
        }
        // From here the transition is queued again on every call until applyPendingState leaves
        // state 9.
        if (progress == barWidth) {
            Sound.cursorAnim.current = Sound.cursorAnim.start;
            if (target < 50) {
                this.changeState(target);
            }
            else {
                this.game.setScreen(target - 50);
            }
            Sound.stop();
        }
        SpriteDraw.drawText(ScreenGraphics.graphics, "\u63d0\u793a", 88, 20, 17, 16777215, 0);
        // A one-line tip sits at y 46; longer tips are stacked from y 46 by the font's line
        // height.
        if (this.battleLines.length == 1) {
            SpriteDraw.drawText(ScreenGraphics.graphics, this.battleLines[0], 88, 46, 17, 16777215, 0);
        }
        else {
            for (int i = 0; i < this.battleLines.length; ++i) {
                SpriteDraw.drawText(ScreenGraphics.graphics, this.battleLines[i], 88, 76 + i * ScreenGraphics.lineHeight - 30, 17, 16777215, 0);
            }
        }
    }
    
    /**
     * Chooses the music for the current state. Story states 1 and 7 pick one of five tracks by
     * stage group, several menu states share one track, the loading screen stops music, and the
     * win and game-over screens play jingles. States not listed leave the current music playing.
     */
    public void playStateMusic() {
        switch (this.state) {
            case 1:
            case 7: {
                switch (this.stageNo) {
                    case 1:
                    case 9:
                    case 10:
                    case 14:
                    case 19:
                    case 28: {
                        GameMain.playMusic("story1");
                        break;
                    }
                    case 3:
                    case 6:
                    case 7:
                    case 11:
                    case 15:
                    case 16: {
                        GameMain.playMusic("story2");
                        break;
                    }
                    case 4:
                    case 13:
                    case 17:
                    case 18:
                    case 24: {
                        GameMain.playMusic("story4");
                        break;
                    }
                    case 5:
                    case 8:
                    case 12:
                    case 20:
                    case 27:
                    case 30: {
                        GameMain.playMusic("story5");
                        break;
                    }
                    // Any stage number not listed above, such as 2 or the high numbers endless
                    // mode reaches, uses this track.
                    default: {
                        GameMain.playMusic("Story3");
                        break;
                    }
                }
                break;
            }
            case 4:
            case 6:
            case 8:
            case 17:
            case 27: {
                GameMain.playMusic("reday");
                break;
            }
            case 9: {
                GameMain.stopMusic();
                break;
            }
            case 12: {
                GameMain.playMusic("map");
                break;
            }
            case 14: {
                GameMain.playJingle("win");
                break;
            }
            case 15: {
                GameMain.playJingle("gameover");
                break;
            }
            case 22: {
                GameMain.playMusic("final");
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Adds the heroes earned by the newest stage; replays add nothing. The message shows only when
     * the first listed hero was not yet joined, while the flags are set on every call, so a second
     * call changes nothing.
     */
    public void joinHeroes() {
        if (GameState.unlockedStage == this.stageNo) {
            switch (this.stageNo) {
                case 3: {
                    if (!this.heroJoined[4]) {
                        this.showMessage("\u674e\u5178\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[4] = true;
                    break;
                }
                case 4: {
                    if (!this.heroJoined[6]) {
                        this.showMessage("\u66f9\u4ec1 \u66f9\u6d2a\u52a0\u5165\u9635\u8425,\u8c82\u8749\u732e\u4e0a\u767d\u864e\u3001\u7384\u6b66\u548c\u6731\u96c0\u5b9d\u7389");
                    }
                    // Stage 4 also grants items 36-38, which turn on morale slots 1, 3 and 4 the
                    // next time battle is entered.
                    this.itemOwned[38] = true;
                    this.itemOwned[36] = true;
                    this.itemOwned[37] = true;
                    this.heroJoined[6] = true;
                    this.heroJoined[5] = true;
                    break;
                }
                case 5: {
                    if (!this.heroJoined[7]) {
                        this.showMessage("\u8340\u5f67 \u8340\u6538 \u5178\u97e6\u52a0\u5165\u9635\u8425");
                    }
                    // Stage 5 adds heroes 6 to 9; hero 6 may already have joined through stage 4.
                    for (int i = 6; i < 10; ++i) {
                        this.heroJoined[i] = true;
                    }
                    break;
                }
                case 6: {
                    if (!this.heroJoined[10]) {
                        this.showMessage("\u5218\u6654 \u4e8e\u7981 \u8bb8\u891a\u52a0\u5165\u9635\u8425");
                    }
                    for (int i = 10; i < 13; ++i) {
                        this.heroJoined[i] = true;
                    }
                    break;
                }
                case 8: {
                    if (!this.heroJoined[13]) {
                        this.showMessage("\u6ee1\u5ba0 \u5f90\u6643\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[13] = true;
                    this.heroJoined[14] = true;
                    break;
                }
                case 10: {
                    if (!this.heroJoined[16]) {
                        this.showMessage("\u90ed\u5609 \u7a0b\u6631\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[16] = true;
                    this.heroJoined[17] = true;
                    break;
                }
                case 12: {
                    if (!this.heroJoined[20]) {
                        this.showMessage("\u5f20\u8fbd \u8d3e\u8be9\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[20] = true;
                    this.heroJoined[19] = true;
                    break;
                }
                case 14: {
                    if (!this.heroJoined[22]) {
                        this.showMessage("\u66f9\u4e15 \u5f20\u90c3\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[22] = true;
                    this.heroJoined[23] = true;
                    break;
                }
                case 15: {
                    if (!this.heroJoined[24]) {
                        this.showMessage("\u7504\u59ec\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[24] = true;
                    break;
                }
                case 19: {
                    if (!this.heroJoined[30]) {
                        this.showMessage("\u53f8\u9a6c\u61ff\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[30] = true;
                    break;
                }
                case 20: {
                    if (!this.heroJoined[31]) {
                        this.showMessage("\u5e9e\u5fb7\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[31] = true;
                    break;
                }
                case 21: {
                    if (!this.heroJoined[33]) {
                        this.showMessage("\u66f9\u5f70\u52a0\u5165\u9635\u8425");
                    }
                    this.heroJoined[33] = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Handles ScreenGraphics.keyCode in layers, and each layer can stop it. An open tutorial tip
     * filters keys by tipMode, an open message box takes every key, the boss dialogue and the
     * scripted tutorial dialogue use select, and only after these does the handler for the current
     * state run.
     */
    public void handleKey() {
        if (this.hasTip) {
            switch (this.tipMode) {
                case 0: {
                    // Mode 0: select (53 or -5) closes the tip and advances the script, and other
                    // keys are swallowed; the closing key then goes on to the handlers below.
                    if (ScreenGraphics.keyCode != 53 && ScreenGraphics.keyCode != -5) {
                        return;
                    }
                    this.hasTip = false;
                    ++this.storyStep;
                    break;
                }
                case 1: {
                    // Mode 1: select or 1001 closes the tip and opens the next script line as a
                    // mode 2 tip.
                    if (ScreenGraphics.keyCode != 53 && ScreenGraphics.keyCode != -5 && ScreenGraphics.keyCode != 1001) {
                        return;
                    }
                    this.hasTip = false;
                    this.highlightOn = false;
                    ++this.storyStep;
                    this.showTip(this.dialogText.getString(this.storyStep), 225, 2);
                    break;
                }
                case 2: {
                    // Mode 2: only -7 is swallowed; every other key passes through and the tip
                    // stays open.
                    if (ScreenGraphics.keyCode != 53 && ScreenGraphics.keyCode != -5 && ScreenGraphics.keyCode == -7) {
                        return;
                    }
                    break;
                }
                case 3: {
                    // Mode 3: only the star key (42), which starts the battle, closes the tip.
                    if (ScreenGraphics.keyCode == 42) {
                        this.hasTip = false;
                        this.highlightOn = false;
                        ++this.storyStep;
                        break;
                    }
                    return;
                }
                case 4: {
                    // Mode 4: soft keys and 1, 3, 7 and 9 are swallowed, and on the deploy screen
                    // only select, 1000 and 1002 get further. Select then passes only when the
                    // cursor cell holds 3 or less and is not the home base (2); other keys that
                    // got this far pass.
                    if (ScreenGraphics.keyCode != -6 && ScreenGraphics.keyCode != -7 && ScreenGraphics.keyCode != 49 && ScreenGraphics.keyCode != 51 && ScreenGraphics.keyCode != 55 && ScreenGraphics.keyCode != 57) {
                        if (this.state == 2 && ScreenGraphics.keyCode != 53 && ScreenGraphics.keyCode != -5 && ScreenGraphics.keyCode != -6 && ScreenGraphics.keyCode != 1002 && ScreenGraphics.keyCode != 1000) {
                            return;
                        }
                        if (ScreenGraphics.keyCode != 53 && ScreenGraphics.keyCode != -5 || this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] <= 3 && this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] != 2) {
                            break;
                        }
                        return;
                    }
                    return;
                }
                case 5: {
                    // Mode 5: only select or 1301 pass; they remove the highlight while the tip
                    // stays.
                    if (ScreenGraphics.keyCode != 53 && ScreenGraphics.keyCode != -5 && ScreenGraphics.keyCode != 1301) {
                        return;
                    }
                    this.highlightOn = false;
                    break;
                }
                case 6: {
                    // Mode 6: only the 1 key (49), the first morale skill, closes the tip.
                    if (ScreenGraphics.keyCode == 49) {
                        this.hasTip = false;
                        ++this.storyStep;
                        break;
                    }
                    return;
                }
                case 7: {
                    // Mode 7: in battle, select passes only on cells of 5 or more and other
                    // non-skill keys pass. In the unit menu the home base lets only -7 through,
                    // while a unit lets select on slot 0 close the tip, or up (50 or -1) pass on
                    // later slots. On the deploy screen only -7 passes.
                    if (ScreenGraphics.keyCode != -6 && ScreenGraphics.keyCode != -7 && ScreenGraphics.keyCode != 49 && ScreenGraphics.keyCode != 51 && ScreenGraphics.keyCode != 55 && ScreenGraphics.keyCode != 57 && this.state == 1) {
                        if (ScreenGraphics.keyCode != 53 && ScreenGraphics.keyCode != -5 || this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] >= 5) {
                            break;
                        }
                        return;
                    }
                    if (this.state == 18) {
                        if (this.selUnit == 100 && ScreenGraphics.keyCode == -7) {
                            break;
                        }
                        if (this.selUnit != 100 && this.menu.selectedSlot == 0 && (ScreenGraphics.keyCode == 53 || ScreenGraphics.keyCode == -5)) {
                            this.hasTip = false;
                            ++this.storyStep;
                            break;
                        }
                        if (this.selUnit != 100 && this.menu.selectedSlot > 0 && (ScreenGraphics.keyCode == 50 || ScreenGraphics.keyCode == -1)) {
                            break;
                        }
                        return;
                    }
                    if (this.state == 2 && ScreenGraphics.keyCode == -7) {
                        break;
                    }
                    return;
                }
                default: {
                    break;
                }
            }
        }
        // An open message box captures all input; the method returns after this block.
        if (this.msgVisible) {
            switch (ScreenGraphics.keyCode) {
                case -5:
                case 53: {
                    // Select answers a yes/no box: yes runs the action for choiceKind and no just
                    // closes it.
                    if (this.msgHasChoice) {
                        if (this.yesSelected) {
                            switch (this.choiceKind) {
                                case 1: {
                                    this.menuTarget = 52;
                                    this.changeState(9);
                                    this.msgVisible = false;
                                    this.waitingInput = false;
                                    break;
                                }
                                case 2: {
                                    // The raise cost doubles per rank up to a factor of 8: cost <<
                                    // min(rank + 1, 3), so a 100-gold hero costs 200, 400 and then
                                    // 800 for every later rank. Too little gold shows a message
                                    // and returns to battle; below rank 5 the gold is taken and
                                    // the upgrade screen (24) is queued.
                                    if (GameState.gold < this.heroes[this.units[this.selUnit].heroIdx].cost << ((this.units[this.selUnit].rank + 1 > 3) ? 3 : (this.units[this.selUnit].rank + 1))) {
                                        this.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01");
                                        this.changeState(1);
                                        break;
                                    }
                                    if (this.units[this.selUnit].rank < 5) {
                                        GameState.gold -= this.heroes[this.units[this.selUnit].heroIdx].cost << ((this.units[this.selUnit].rank + 1 > 3) ? 3 : (this.units[this.selUnit].rank + 1));
                                        this.msgVisible = false;
                                        this.waitingInput = true;
                                        this.changeState(24);
                                    }
                                    break;
                                }
                                case 3: {
                                    // Base upgrade: 500 gems take difficulty 1 to 2 (maxHp 80) and
                                    // 1000 gems take 2 to 3 (maxHp 120), each refilling the base.
                                    // Without enough gems a message shows, or with payments
                                    // enabled a purchase choice of kind 10; the early return keeps
                                    // that new box open.
                                    if (this.difficulty == 1) {
                                        if (GameState.gems < 500) {
                                            if (!GameMain.paymentEnabled) {
                                                this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                            }
                                            else {
                                                this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                            }
                                            return;
                                        }
                                        GameState.gems -= 500;
                                        this.difficulty = 2;
                                        this.maxHp = 80;
                                        this.curHp = this.maxHp;
                                        this.msgVisible = false;
                                        this.waitingInput = false;
                                    }
                                    else if (this.difficulty == 2) {
                                        if (GameState.gems < 1000) {
                                            if (!GameMain.paymentEnabled) {
                                                this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                            }
                                            else {
                                                this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                            }
                                            return;
                                        }
                                        GameState.gems -= 1000;
                                        this.difficulty = 3;
                                        this.maxHp = 120;
                                        this.curHp = this.maxHp;
                                        this.msgVisible = false;
                                        this.waitingInput = false;
                                    }
                                    this.changeState(1);
                                    break;
                                }
                                case 4: {
                                    // Repair refills the base for 300 gems.
                                    if (GameState.gems < 300) {
                                        if (!GameMain.paymentEnabled) {
                                            this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                        }
                                        else {
                                            this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                        }
                                        return;
                                    }
                                    GameState.gems -= 300;
                                    this.curHp = this.maxHp;
                                    this.msgVisible = false;
                                    this.waitingInput = false;
                                    this.changeState(1);
                                    break;
                                }
                                case 5: {
                                    // Exchanges 50 gems for 500 battle gold, which is also added
                                    // to ChallengeScreen.totalGold.
                                    if (GameState.gems < 50) {
                                        if (!GameMain.paymentEnabled) {
                                            this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                        }
                                        else {
                                            this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                        }
                                        return;
                                    }
                                    GameState.gems -= 50;
                                    GameState.gold += 500;
                                    ChallengeScreen.totalGold += 500;
                                    this.showMessage("\u83b7\u5f97500\u91d1\u94b1");
                                    this.waitingInput = false;
                                    this.changeState(1);
                                    break;
                                }
                                case 6: {
                                    // Buys the shop item under the cursor at its
                                    // GameData.itemPrices entry; the flag is set here but not
                                    // saved.
                                    if (GameState.gems < GameData.itemPrices[this.menu.cursorIndex]) {
                                        if (!GameMain.paymentEnabled) {
                                            this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                        }
                                        else {
                                            this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                        }
                                        return;
                                    }
                                    GameState.gems -= GameData.itemPrices[this.menu.cursorIndex];
                                    this.itemOwned[this.menu.cursorIndex] = true;
                                    this.showMessage("\u8d2d\u4e70\u6210\u529f");
                                    break;
                                }
                                case 7: {
                                    // Recruits the hero shown in the hero list for its
                                    // GameData.heroPrices entry.
                                    if (GameState.gems < GameData.heroPrices[this.menu.unitIdx]) {
                                        if (!GameMain.paymentEnabled) {
                                            this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                        }
                                        else {
                                            this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                        }
                                        return;
                                    }
                                    GameState.gems -= GameData.heroPrices[this.menu.unitIdx];
                                    this.heroJoined[this.menu.unitIdx] = true;
                                    this.showMessage("\u6536\u670d\u6210\u529f");
                                    break;
                                }
                                // Returns to the stage map through the loading screen (menuTarget
                                // 12).
                                case 8: {
                                    this.msgVisible = false;
                                    this.waitingInput = false;
                                    this.menuTarget = 12;
                                    this.changeState(9);
                                    break;
                                }
                                // Script branch: yes continues the dialogue at step 20 and no at
                                // step 21.
                                case 9: {
                                    this.msgVisible = false;
                                    this.storyStep = 20;
                                    this.dialogPending = true;
                                    break;
                                }
                                // Kinds 10-12 hand over to GameMain screen 17 with a payment
                                // request; the second byte picks the offer.
                                case 10: {
                                    this.game.setScreen(17);
                                    this.game.startPayment((byte)0, (byte)1);
                                    this.msgVisible = false;
                                    break;
                                }
                                case 11: {
                                    this.game.setScreen(17);
                                    this.game.startPayment((byte)0, (byte)2);
                                    this.msgVisible = false;
                                    Logger.log("in to sms 5jili");
                                    break;
                                }
                                case 12: {
                                    this.game.setScreen(17);
                                    this.game.startPayment((byte)0, (byte)3);
                                    this.msgVisible = false;
                                    this.waitingInput = false;
                                    break;
                                }
                                case 13: {
                                    // Skipping the stage costs 200 gems: the stage counter moves
                                    // on, progress is saved and the stage map reopens through the
                                    // loading screen.
                                    if (GameState.gems < 200) {
                                        if (!GameMain.paymentEnabled) {
                                            this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                        }
                                        else {
                                            this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                        }
                                        return;
                                    }
                                    this.msgVisible = false;
                                    this.waitingInput = false;
                                    ++GameState.unlockedStage;
                                    GameState.gems -= 200;
                                    this.saveProgress();
                                    this.menuTarget = 12;
                                    this.changeState(9);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        else {
                            // Answering no: kinds 1 and 13 keep waitingInput set, and every other
                            // kind releases it.
                            if (this.choiceKind == 9) {
                                this.storyStep = 21;
                                this.dialogPending = true;
                            }
                            this.msgVisible = false;
                            if (this.choiceKind != 1 && this.choiceKind != 13) {
                                this.waitingInput = false;
                            }
                        }
                        this.choiceKind = 0;
                        this.yesSelected = true;
                        this.msgHasChoice = false;
                        break;
                    }
                    // Closing the message that handleWinKey shows after saving queues the loading
                    // screen at once instead of waiting for paint's countdown.
                    if (this.dialogLines[0].equals("\u6e38\u620f\u5df2\u8bb0\u5f55")) {
                        this.changeState(9);
                        this.messageTimer = 1;
                    }
                    this.msgVisible = false;
                    // Closing a plain box resumes the battle unless scripted dialogue is waiting.
                    if (this.state == 1 && !this.dialogPending) {
                        this.waitingInput = false;
                    }
                    ScreenGraphics.consumeKey(53);
                    break;
                }
                // Left and right only move the yes/no highlight.
                case -4:
                case 54: {
                    if (this.msgHasChoice) {
                        this.yesSelected = false;
                    }
                    break;
                }
                case -3:
                case 52: {
                    if (this.msgHasChoice) {
                        this.yesSelected = true;
                    }
                    break;
                }
                // 1100 and 1101 answer yes and no directly, with the same actions as select, and
                // the code is consumed afterwards.
                case 1100: {
                    switch (this.choiceKind) {
                        case 1: {
                            this.menuTarget = 52;
                            this.changeState(9);
                            this.msgVisible = false;
                            this.waitingInput = false;
                            break;
                        }
                        case 2: {
                            if (GameState.gold < this.heroes[this.units[this.selUnit].heroIdx].cost << ((this.units[this.selUnit].rank + 1 > 3) ? 3 : (this.units[this.selUnit].rank + 1))) {
                                this.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01");
                                this.changeState(1);
                                break;
                            }
                            if (this.units[this.selUnit].rank < 5) {
                                GameState.gold -= this.heroes[this.units[this.selUnit].heroIdx].cost << ((this.units[this.selUnit].rank + 1 > 3) ? 3 : (this.units[this.selUnit].rank + 1));
                                this.msgVisible = false;
                                this.waitingInput = true;
                                this.changeState(24);
                            }
                            break;
                        }
                        case 3: {
                            if (this.difficulty == 1) {
                                if (GameState.gems < 500) {
                                    if (!GameMain.paymentEnabled) {
                                        this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                    }
                                    else {
                                        this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                    }
                                    return;
                                }
                                GameState.gems -= 500;
                                this.difficulty = 2;
                                this.maxHp = 80;
                                this.curHp = this.maxHp;
                                this.msgVisible = false;
                                this.waitingInput = false;
                            }
                            else if (this.difficulty == 2) {
                                if (GameState.gems < 1000) {
                                    if (!GameMain.paymentEnabled) {
                                        this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                    }
                                    else {
                                        this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                    }
                                    return;
                                }
                                GameState.gems -= 1000;
                                this.difficulty = 3;
                                this.maxHp = 120;
                                this.curHp = this.maxHp;
                                this.msgVisible = false;
                                this.waitingInput = false;
                            }
                            this.changeState(1);
                            break;
                        }
                        case 4: {
                            if (GameState.gems < 300) {
                                if (!GameMain.paymentEnabled) {
                                    this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                }
                                else {
                                    this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                }
                                return;
                            }
                            GameState.gems -= 300;
                            this.curHp = this.maxHp;
                            this.msgVisible = false;
                            this.waitingInput = false;
                            this.changeState(1);
                            break;
                        }
                        case 5: {
                            if (GameState.gems < 50) {
                                if (!GameMain.paymentEnabled) {
                                    this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                }
                                else {
                                    this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                }
                                return;
                            }
                            GameState.gems -= 50;
                            GameState.gold += 500;
                            ChallengeScreen.totalGold += 500;
                            this.showMessage("\u83b7\u5f97500\u91d1\u94b1");
                            this.waitingInput = false;
                            this.changeState(1);
                            break;
                        }
                        case 6: {
                            if (GameState.gems < GameData.itemPrices[this.menu.cursorIndex]) {
                                if (!GameMain.paymentEnabled) {
                                    this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                }
                                else {
                                    this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                }
                                return;
                            }
                            GameState.gems -= GameData.itemPrices[this.menu.cursorIndex];
                            this.itemOwned[this.menu.cursorIndex] = true;
                            this.showMessage("\u8d2d\u4e70\u6210\u529f");
                            break;
                        }
                        case 7: {
                            if (GameState.gems < GameData.heroPrices[this.menu.unitIdx]) {
                                if (!GameMain.paymentEnabled) {
                                    this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                }
                                else {
                                    this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                }
                                return;
                            }
                            GameState.gems -= GameData.heroPrices[this.menu.unitIdx];
                            this.heroJoined[this.menu.unitIdx] = true;
                            this.showMessage("\u6536\u670d\u6210\u529f");
                            break;
                        }
                        case 8: {
                            this.msgVisible = false;
                            this.waitingInput = false;
                            this.menuTarget = 12;
                            this.changeState(9);
                            break;
                        }
                        case 9: {
                            this.msgVisible = false;
                            this.storyStep = 20;
                            this.dialogPending = true;
                            break;
                        }
                        case 10: {
                            this.game.setScreen(17);
                            this.game.startPayment((byte)0, (byte)1);
                            this.msgVisible = false;
                            break;
                        }
                        case 11: {
                            this.game.setScreen(17);
                            this.game.startPayment((byte)0, (byte)2);
                            this.msgVisible = false;
                            Logger.log("in to sms 5jili");
                            break;
                        }
                        case 12: {
                            this.game.setScreen(17);
                            this.game.startPayment((byte)0, (byte)3);
                            this.msgVisible = false;
                            this.waitingInput = false;
                            break;
                        }
                        case 13: {
                            if (GameState.gems < 200) {
                                if (!GameMain.paymentEnabled) {
                                    this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                                }
                                else {
                                    this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                                }
                                return;
                            }
                            this.msgVisible = false;
                            this.waitingInput = false;
                            ++GameState.unlockedStage;
                            GameState.gems -= 200;
                            this.saveProgress();
                            this.menuTarget = 12;
                            this.changeState(9);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.choiceKind = 0;
                    this.yesSelected = true;
                    this.msgHasChoice = false;
                    ScreenGraphics.consumeKey(1100);
                    break;
                }
                case 1101: {
                    if (this.choiceKind == 9) {
                        this.storyStep = 21;
                        this.dialogPending = true;
                    }
                    this.msgVisible = false;
                    // Unlike no chosen with select, 1101 releases waitingInput for every kind.
                    this.waitingInput = false;
                    this.choiceKind = 0;
                    this.yesSelected = true;
                    this.msgHasChoice = false;
                    ScreenGraphics.consumeKey(1101);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        // During the boss dialogue, select advances fullCourageStep once the bubble has finished;
        // before that the key goes to msgBox to finish the text. Step 4 opens a payment on stage
        // 17 or otherwise sets fullCourageDone and shows a message, and step 7 ends the dialogue
        // and queues the win screen. Other keys are ignored.
        if (GameState.bossFight) {
            if (ScreenGraphics.keyCode == -5 || ScreenGraphics.keyCode == 53) {
                if (this.bubbleReady) {
                    ++GameState.fullCourageStep;
                    if (GameState.fullCourageStep == 4) {
                        GameState.bossFight = false;
                        if (this.stageNo == 17) {
                            this.game.setScreen(17);
                            this.game.startPayment((byte)0, (byte)3);
                            this.waitingInput = false;
                            GameMain.missionTeacher = 1;
                            this.saveProgress();
                        }
                        else {
                            GameState.fullCourageDone = true;
                            this.showMessage("\u4e8e\u5409\u53cc\u624b\u4e00\u6325\uff0c\u6211\u519b\u58eb\u6c14\u65e0\u9650");
                        }
                    }
                    if (GameState.fullCourageStep == 7) {
                        GameState.bossFight = false;
                        this.waitingInput = false;
                        this.changeState(14);
                    }
                }
                else {
                    this.msgBox.update(ScreenGraphics.keyCode);
                }
            }
            return;
        }
        // Scripted dialogue of the first three stages, played as the newest stage. Select advances
        // storyStep, and particular steps close the bubble and open tips, highlights, choices or
        // other states, as listed for each stage below.
        if (GameState.unlockedStage < 4 && this.stageNo == GameState.unlockedStage && !this.isEndless && this.dialogPending) {
            if (ScreenGraphics.keyCode == -5 || ScreenGraphics.keyCode == 53) {
                if (this.bubbleReady) {
                    ++this.storyStep;
                    // Stage 1: steps 7, 11, 13 and 18 end the bubble with tips of mode 1, 3, 4 and
                    // 4, and step 16 hands control back to the player.
                    if (GameState.unlockedStage == 1) {
                        if (this.storyStep == 7) {
                            this.dialogPending = false;
                            this.showTip(this.dialogText.getString(this.storyStep), 225, 1);
                            this.showHighlight(159, 28, 17, 42, 1);
                        }
                        else if (this.storyStep == 11) {
                            this.dialogPending = false;
                            this.showTip(this.dialogText.getString(this.storyStep), 225, 3);
                            this.showHighlight(0, 28, 17, 42, 0);
                        }
                        else if (this.storyStep == 13) {
                            this.dialogPending = false;
                            this.showTip(this.dialogText.getString(this.storyStep), 230, 4);
                        }
                        else if (this.storyStep == 16) {
                            this.dialogPending = false;
                            this.waitingInput = false;
                        }
                        else if (this.storyStep == 18) {
                            this.dialogPending = false;
                            this.showTip(this.dialogText.getString(this.storyStep), 230, 4);
                        }
                    }
                    else if (GameState.unlockedStage == 2 && this.stageNo == 2) {
                        // Stage 2: step 1 opens the hero list, steps 2-9 move the highlight over
                        // its parts, 14 opens the shop, 18 the preparation menu, 19 asks a yes/no
                        // question (kind 9), 21 starts the opening pan and 33 shows a mode 7 tip.
                        if (this.storyStep == 1) {
                            this.changeState(10);
                        }
                        else if (this.storyStep == 2) {
                            this.dialogPending = false;
                            this.showHighlight(58, 32, 56, 78, 4);
                            this.showTip(this.dialogText.getString(this.storyStep), 225, 5);
                        }
                        else if (this.storyStep == 4) {
                            this.showHighlight(60, 36, 54, 15, 4);
                        }
                        else if (this.storyStep == 5) {
                            this.showHighlight(60, 52, 54, 15, 4);
                        }
                        else if (this.storyStep == 6) {
                            this.showHighlight(60, 66, 54, 15, 4);
                        }
                        else if (this.storyStep == 7) {
                            this.showHighlight(60, 81, 54, 15, 4);
                        }
                        else if (this.storyStep == 8) {
                            this.showHighlight(120, 20, 57, 74, 4);
                        }
                        else if (this.storyStep == 9) {
                            this.showHighlight(85, 93, 90, 48, 4);
                        }
                        else if (this.storyStep == 11) {
                            this.highlightOn = false;
                        }
                        else if (this.storyStep == 14) {
                            this.showMessage(this.dialogText.getString(this.storyStep));
                            this.changeState(4);
                            ++this.storyStep;
                        }
                        else if (this.storyStep == 18) {
                            this.changeState(8);
                        }
                        else if (this.storyStep == 19) {
                            this.dialogPending = false;
                            this.showChoice(this.dialogText.getString(this.storyStep), 9);
                        }
                        else if (this.storyStep == 21) {
                            this.dialogPending = false;
                            this.changeState(7);
                        }
                        else if (this.storyStep == 22) {
                            this.dialogPending = false;
                        }
                        else if (this.storyStep == 33) {
                            this.waitingInput = true;
                            this.dialogPending = false;
                            this.showTip(this.dialogText.getString(this.storyStep), 225, 7);
                        }
                        else if (this.storyStep == 35) {
                            this.dialogPending = false;
                            this.waitingInput = false;
                        }
                    }
                    else if (GameState.unlockedStage == 3 && this.stageNo == 3) {
                        // Stage 3: step 8 shows a message and highlights the top bar, step 11
                        // grants item 35, enables morale slot 0 and shows a mode 6 tip that waits
                        // for key 1, and step 14 resumes play.
                        if (this.storyStep == 8) {
                            this.showMessage(this.dialogText.getString(this.storyStep));
                            ++this.storyStep;
                            this.showHighlight(16, 24, 149, 19, 4);
                        }
                        else if (this.storyStep == 9) {
                            this.waitingInput = true;
                        }
                        else if (this.storyStep == 10) {
                            this.highlightOn = false;
                        }
                        else if (this.storyStep == 11) {
                            this.itemOwned[35] = true;
                            this.waitingInput = true;
                            this.dialogPending = false;
                            this.switchOn[0] = true;
                            this.switchFlash[0] = true;
                            this.showTip(this.dialogText.getString(this.storyStep), 225, 6);
                        }
                        else if (this.storyStep == 14) {
                            this.dialogPending = false;
                            this.waitingInput = false;
                        }
                    }
                }
                else {
                    this.msgBox.update(ScreenGraphics.keyCode);
                }
            }
            // While this dialogue runs, every key is replaced with 268435455, a code no handler
            // matches, and the method returns; only 1000-1002 on stage 1 go on to the state
            // handler.
            if (ScreenGraphics.keyCode != 1000 && ScreenGraphics.keyCode != 1001 && ScreenGraphics.keyCode != 1002 || GameState.unlockedStage != 1) {
                ScreenGraphics.keyCode = 268435455;
                return;
            }
        }
        // Per-state handlers; several states hand the key to ChallengeScreen methods, including
        // some named draw.
        switch (this.state) {
            case 1: {
                this.handleBattleKey();
                break;
            }
            case 2: {
                this.handleDeployKey();
                break;
            }
            case 3: {
                this.handlePauseKey();
                break;
            }
            case 4: {
                this.handleShopKey();
                break;
            }
            case 8: {
                this.handlePrepareKey();
                break;
            }
            case 10: {
                this.handleHeroListKey();
                break;
            }
            case 11: {
                this.handleHeroInfoKey();
                break;
            }
            case 12: {
                this.handleStageSelectKey();
                break;
            }
            case 14: {
                this.handleWinKey();
                break;
            }
            case 15: {
                this.handleGameOverKey();
                break;
            }
            case 17: {
                this.handleItemBagKey();
                break;
            }
            case 18: {
                this.handleUnitMenuKey();
                break;
            }
            case 25: {
                this.handleRecruitKey();
                break;
            }
            case 37: {
                this.menu.handlePlayerInfoKey();
                break;
            }
            case 27: {
                this.menu.drawShopItems();
                break;
            }
            case 28: {
                this.menu.drawRewardView();
                break;
            }
            case 30: {
                this.menu.drawStory();
                break;
            }
            case 31: {
                this.menu.drawGeneralInfo();
                break;
            }
            case 32: {
                this.menu.showYesNoThree();
                break;
            }
            case 38: {
                this.menu.handleExchangeKey();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Stage map input. The pound key (35) opens the ending screen. After the stage 1 tutorial a
     * short dialogue runs here first. Otherwise -7 asks to return to the main menu, select starts
     * stage menu.selectedSlot + 1 through the loading screen, and left and right move between
     * unlocked stages.
     */
    private void handleStageSelectKey() {
        switch (ScreenGraphics.keyCode) {
            case 35: {
                this.changeState(22);
                break;
            }
            default: {
                break;
            }
        }
        // Dialogue on the stage map, run only while unlockedStage is 2 and storyStep is above 20:
        // steps 25 and 28 show messages, and 28 ends it by resetting storyStep to 0.
        if (GameState.unlockedStage == 2 && this.stageNo == 1 && this.storyStep > 20 && this.dialogText != null) {
            if (ScreenGraphics.keyCode == -5 || ScreenGraphics.keyCode == 53) {
                if (this.bubbleReady) {
                    ++this.storyStep;
                    if (this.storyStep == 25) {
                        this.showMessage(this.dialogText.getString(this.storyStep));
                        ++this.storyStep;
                    }
                    else if (this.storyStep == 28) {
                        this.showMessage(this.dialogText.getString(this.storyStep));
                        this.storyStep = 0;
                    }
                }
                else {
                    this.msgBox.update(ScreenGraphics.keyCode);
                }
            }
            return;
        }
        switch (ScreenGraphics.keyCode) {
            case -7: {
                this.showChoice("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
                break;
            }
            case -6:
            case -5:
            case 53: {
                System.out.println(new StringBuffer().append("GSPlay.bMission1Test======").append(GameMain.missionDone1).append(",").append(GameMain.missionDone2).append(",").append(GameMain.missionDone3).toString());
                // Without payments enabled and with unlockedStage at 4, each of the first three
                // stages can be replayed once, tracked in GameMain.missionDone1-3 and saved;
                // further attempts and every other stage open the payment screen.
                if (!GameMain.paymentEnabled && GameState.unlockedStage == 4) {
                    if (GameState.unlockedStage == 4 && ((!GameMain.missionDone1 && this.menu.selectedSlot == 0) || (!GameMain.missionDone2 && this.menu.selectedSlot == 1) || (!GameMain.missionDone3 && this.menu.selectedSlot == 2))) {
                        System.out.println("\u7b2c\u4e8c\u79cd\u8fdb\u5165\u65b9\u5f0f");
                        this.stageNo = this.menu.selectedSlot + 1;
                        this.initStage();
                        this.menuTarget = 6;
                        this.changeState(9);
                        GameState.returnFromMenu = true;
                        switch (this.menu.selectedSlot) {
                            case 0: {
                                GameMain.missionDone1 = true;
                                break;
                            }
                            case 1: {
                                GameMain.missionDone2 = true;
                                break;
                            }
                            case 2: {
                                GameMain.missionDone3 = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        System.out.println(new StringBuffer().append("GSPlay.bMission1Test======").append(GameMain.missionDone1).append(",").append(GameMain.missionDone2).append(",").append(GameMain.missionDone3).toString());
                        this.game.saveState();
                        break;
                    }
                    this.game.setScreen(17);
                    this.game.startPayment((byte)0, (byte)0);
                    break;
                }
                System.out.println("\u7b2c\u4e00\u79cd\u8fdb\u5165\u65b9\u5f0f");
                // stageNo must be set before initStage, which builds everything from it;
                // returnFromMenu lets the queued loading transition through applyPendingState.
                this.stageNo = this.menu.selectedSlot + 1;
                this.initStage();
                this.menuTarget = 6;
                this.changeState(9);
                GameState.returnFromMenu = true;
                break;
            }
            case -4:
            case 54: {
                // Right moves only up to the newest unlocked stage and never past slot 29 (stage
                // 30).
                if (this.menu.selectedSlot < GameState.unlockedStage - 1 && this.menu.selectedSlot < 29) {
                    ++this.menu.selectedSlot;
                    this.menu.frameCounter = 0;
                }
                GameMain.logError("choose");
                break;
            }
            case -3:
            case 52: {
                if (this.menu.selectedSlot > 0) {
                    --this.menu.selectedSlot;
                    this.menu.frameCounter = 0;
                }
                GameMain.logError("choose");
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Result screen input, accepted once menu.phase is at least 5 and menu.selectedSlot at least
     * 3. -7 records the win: the newest stage below 30 unlocks the next, stage 30 leads to the
     * ending, gems grow by menu.gemReward + menu.goldGain, progress is saved and a message shows
     * whose messageTimer makes paint move on to the loading screen with the chosen menuTarget.
     */
    private void handleWinKey() {
        if (this.menu.phase >= 5 && this.menu.selectedSlot >= 3) {
            switch (ScreenGraphics.keyCode) {
                case -7: {
                    if (this.stageNo == GameState.unlockedStage && GameState.unlockedStage < 30) {
                        // With payments enabled, stage 3 sets the counter to 4 directly, which for
                        // the newest stage equals the increment in the other branch.
                        if (GameMain.paymentEnabled && this.stageNo == 3) {
                            if (GameState.unlockedStage == 3) {
                                GameState.unlockedStage = 4;
                            }
                        }
                        else {
                            ++GameState.unlockedStage;
                        }
                    }
                    if (this.stageNo == 30) {
                        this.menuTarget = 22;
                        this.menu.dirty = true;
                    }
                    else {
                        this.menuTarget = 12;
                    }
                    GameState.gems += this.menu.gemReward + this.menu.goldGain;
                    this.saveProgress();
                    this.showMessage("\u6e38\u620f\u5df2\u8bb0\u5f55");
                    this.messageTimer = 1;
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
    }
    
    /**
     * Defeat screen input. Up picks slot 0 and down slot 1. Select on slot 0 queues state 0, which
     * paint turns into a new endless run, stage 1 or the stage map; slot 1 asks to return to the
     * main menu. In endless mode the reached wave count becomes missionScore. -7 offers the
     * 200-gem skip when payments are enabled, except on stage 30; 1000 and 1001 act like the two
     * slots.
     */
    private void handleGameOverKey() {
        switch (ScreenGraphics.keyCode) {
            case -7: {
                if (GameMain.paymentEnabled && this.stageNo != 30) {
                    this.showChoice("\u654c\u4eba\u592a\u5389\u5bb3\u4e86\uff0c\u60f3\u60f3\u529e\u6cd5\u901a\u8fc7\u5173\u5361\u3002\u9001\u7ed9\u654c\u4eba\u5c06\u9886200\u5143\u5b9d\uff0c\u4fbf\u53ef\u987a\u5229\u901a\u8fc7\u5173\u5361", 13);
                }
                break;
            }
            case -6:
            case -5:
            case 53: {
                if (this.menu.selectedSlot == 0) {
                    this.changeState(0);
                    if (this.isEndless) {
                        GameState.missionScore = this.waveCount;
                        this.saveProgress();
                    }
                }
                else {
                    this.showChoice("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
                }
                this.saveProgress();
                break;
            }
            case -2:
            case 56: {
                this.menu.selectedSlot = 1;
                GameMain.logError("choose");
                break;
            }
            case -1:
            case 50: {
                GameMain.logError("choose");
                this.menu.selectedSlot = 0;
                break;
            }
            case 1000: {
                this.changeState(0);
                if (this.isEndless) {
                    GameState.missionScore = this.waveCount;
                    this.saveProgress();
                }
                break;
            }
            case 1001: {
                this.showChoice("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
                this.saveProgress();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * State 25: -6 recruits hero 15 and queues the win screen.
     */
    private void handleRecruitKey() {
        switch (ScreenGraphics.keyCode) {
            case -6: {
                this.changeState(14);
                this.heroJoined[15] = true;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Recruit offer after certain stages, called from paint while state 39 shows. -7 declines and
     * goes to the win screen. -6 buys hero missionIndex for its GameData.heroPrices gems and goes
     * to the win screen, or reports too few gems, with a purchase offer when payments are enabled.
     */
    private void handleSurrenderKey() {
        switch (ScreenGraphics.keyCode) {
            case -7: {
                this.changeState(14);
                Logger.log("into win from shou fu \u4e3a\u6536\u670d");
                break;
            }
            case -6: {
                if (GameState.gems < GameData.heroPrices[this.missionIndex]) {
                    if (!GameMain.paymentEnabled) {
                        this.showMessage("\u5143\u5b9d\u4e0d\u8db3");
                        break;
                    }
                    this.showChoice("\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u5143\u5b9d\uff1f", 10);
                    break;
                }
                else {
                    this.showMessage("\u5df2\u6210\u529f\u6536\u670d");
                    this.heroJoined[this.missionIndex] = true;
                    GameState.gems -= GameData.heroPrices[this.missionIndex];
                    this.changeState(14);
                    Logger.log("into win from shou fu \u6210\u529f");
                    break;
                }
            }
            default: {
                break;
            }
        }
    }
    
    private void handleHeroInfoKey() {
        this.handleHeroInfoInput();
    }
    
    /**
     * Hero detail input. selectedTab 0-2 are stepped with up and down within the hero's skill
     * count, and 3-5 are the three equipment slots that handleItemBagKey fills as equip1-3. Select
     * on an equipment slot opens the item bag only when this page was reached from the hero list
     * inside the preparation menu (menu.state 8); elsewhere it shows a message. -7 returns to
     * menu.prevPage.
     */
    private void handleHeroInfoInput() {
        switch (ScreenGraphics.keyCode) {
            case -7: {
                this.changeState(this.menu.prevPage);
                this.waitingInput = false;
                break;
            }
            case -6:
            case -5:
            case 53: {
                if (this.menu.prevPage == 10 && this.menu.state == 8) {
                    if (this.menu.selectedTab > 2) {
                        GameMain.logError("choose");
                        this.changeState(17);
                    }
                    break;
                }
                if (this.menu.selectedTab > 2) {
                    this.showMessage("\u53ea\u53ef\u5728\u6218\u524d\u51c6\u5907\u4e2d\u88c5\u5907\u5b9d\u7269\uff01");
                }
                break;
            }
            case -4:
            case 54: {
                // Right jumps from any of tabs 0-2 to tab 3 and then moves up to tab 5; left from
                // tab 3 goes back to tab 0.
                if (this.menu.selectedTab < 3) {
                    this.menu.selectedTab = 3;
                }
                else if (this.menu.selectedTab < 5) {
                    ++this.menu.selectedTab;
                }
                GameMain.logError("choose");
                break;
            }
            case -3:
            case 52: {
                if (this.menu.selectedTab == 3) {
                    this.menu.selectedTab = 0;
                }
                else if (this.menu.selectedTab > 3) {
                    --this.menu.selectedTab;
                }
                GameMain.logError("choose");
                break;
            }
            case -2:
            case 56: {
                // Down moves only while selectedTab is below skills.length - 1, so a hero with two
                // skills stops at tab 1.
                if (this.menu.selectedTab < this.heroes[this.menu.unitIdx].skills.length - 1) {
                    ++this.menu.selectedTab;
                }
                GameMain.logError("choose");
                break;
            }
            case -1:
            case 50: {
                if (this.menu.selectedTab > 0 && this.menu.selectedTab < 3) {
                    --this.menu.selectedTab;
                }
                GameMain.logError("choose");
                break;
            }
            // Touch codes 1400-1402 and 1500-1502 select tabs 0-5 directly.
            case 1400: {
                this.menu.selectedTab = 0;
                break;
            }
            case 1401: {
                this.menu.selectedTab = 1;
                break;
            }
            case 1402: {
                this.menu.selectedTab = 2;
                break;
            }
            case 1500: {
                this.menu.selectedTab = 3;
                break;
            }
            case 1501: {
                this.menu.selectedTab = 4;
                break;
            }
            case 1502: {
                this.menu.selectedTab = 5;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Hero grid: 3 columns by 2 rows, six heroes per page, six pages. For keys and touches
     * unitIdx = slot + page*6.
     */
    private void handleHeroListKey() {
        // Codes 1300-1399 carry a slot number: touching the highlighted slot acts like select,
        // while touching another slot only moves the highlight, and slot 8 on page 3 is ignored.
        if (ScreenGraphics.keyCode >= 1300 && ScreenGraphics.keyCode < 1400) {
            if (ScreenGraphics.keyCode - 1300 == this.menu.selectedSlot) {
                this.menu.unitIdx = this.menu.selectedSlot + this.menu.frameCounter * 6;
                // During the stage 2 tutorial at step 2 only hero 1 is accepted, and choosing it
                // advances the script.
                if (GameState.unlockedStage == 2 && this.stageNo == 2 && this.storyStep == 2) {
                    if (this.menu.unitIdx != 1) {
                        return;
                    }
                    this.hasTip = false;
                    ++this.storyStep;
                }
                // Joined heroes open their detail page, heroes made available by initStage get a
                // gem purchase offer (choice kind 7), and all others get a message.
                if (this.heroJoined[this.menu.unitIdx]) {
                    this.menu.prevPage = this.state;
                    GameMain.logError("tishi");
                    this.changeState(11);
                }
                else if (this.stageCleared[this.menu.unitIdx]) {
                    this.showChoice(new StringBuffer().append("\u6536\u670d\u8be5\u6b66\u5c06\u9700\u8981").append(GameData.heroPrices[this.menu.unitIdx]).append("\u5143\u5b9d,\u662f\u5426\u6536\u670d\uff1f").toString(), 7);
                }
                else {
                    this.showMessage("\u5c1a\u672a\u53d1\u73b0\u8be5\u6b66\u5c06");
                }
            }
            else if (this.menu.frameCounter != 3 || ScreenGraphics.keyCode - 1300 != 8) {
                this.menu.selectedSlot = ScreenGraphics.keyCode - 1300;
            }
        }
        switch (ScreenGraphics.keyCode) {
            case -7: {
                this.changeState(this.menu.state);
                break;
            }
            case -5:
            case 53: {
                this.menu.unitIdx = this.menu.selectedSlot + this.menu.frameCounter * 6;
                if (GameState.unlockedStage == 2 && this.stageNo == 2 && this.storyStep == 2) {
                    if (this.menu.unitIdx != 1) {
                        return;
                    }
                    this.hasTip = false;
                    ++this.storyStep;
                }
                if (this.heroJoined[this.menu.unitIdx]) {
                    this.menu.prevPage = this.state;
                    GameMain.logError("tishi");
                    this.changeState(11);
                    break;
                }
                if (this.stageCleared[this.menu.unitIdx]) {
                    this.showChoice(new StringBuffer().append("\u6536\u670d\u8be5\u6b66\u5c06\u9700\u8981").append(GameData.heroPrices[this.menu.unitIdx]).append("\u5143\u5b9d,\u662f\u5426\u6536\u670d\uff1f").toString(), 7);
                    break;
                }
                this.showMessage("\u5c1a\u672a\u53d1\u73b0\u8be5\u6b66\u5c06");
                break;
            }
            case -4:
            case 54: {
                // Right moves along a row of three; at the right edge it turns to the next page,
                // wrapping after page 5. Page 5 has only slots 0-4 (heroes 30-34), so slot 5 there
                // is pulled back to 4.
                if (this.menu.selectedSlot % 3 < 2 && (this.menu.selectedSlot != 7 || this.menu.frameCounter != 3)) {
                    ++this.menu.selectedSlot;
                }
                else {
                    this.menu.frameCounter = ScreenGraphics.nextIndex(this.menu.frameCounter, 6, true);
                    if (this.menu.frameCounter == 5 && this.menu.selectedSlot == 5) {
                        this.menu.selectedSlot = 4;
                    }
                }
                if (this.menu.frameCounter == 5 && this.menu.selectedSlot == 5) {
                    this.menu.selectedSlot = 4;
                }
                GameMain.logError("choose");
                break;
            }
            case -3:
            case 52: {
                if (this.menu.selectedSlot % 3 > 0) {
                    --this.menu.selectedSlot;
                }
                else {
                    this.menu.frameCounter = ScreenGraphics.prevIndex(this.menu.frameCounter, 6, true);
                }
                if (this.menu.frameCounter == 5 && this.menu.selectedSlot == 5) {
                    this.menu.selectedSlot = 4;
                }
                GameMain.logError("choose");
                break;
            }
            case -2:
            case 56: {
                // Down moves to the lower row (+3), except from slot 2 on page 5, whose lower slot
                // would be hero 35.
                if (this.menu.selectedSlot < 3 && (this.menu.frameCounter != 5 || this.menu.selectedSlot != 2)) {
                    this.menu.selectedSlot += 3;
                }
                if (this.menu.frameCounter == 5 && this.menu.selectedSlot == 2) {}
                GameMain.logError("choose");
                break;
            }
            case -1:
            case 50: {
                if (this.menu.selectedSlot > 2) {
                    this.menu.selectedSlot -= 3;
                }
                if (this.menu.frameCounter == 5 && this.menu.selectedSlot == 5) {}
                GameMain.logError("choose");
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Preparation menu with four entries: 0 hero list, 1 shop, 2 item bag, 3 the opening pan
     * before battle. Opening an entry stores 8 in menu.state, which those screens use as their way
     * back. -7 asks to return to the stage map (choice kind 8). Touch codes 1200-1203 select an
     * entry on the first touch and open it on the second.
     */
    private void handlePrepareKey() {
        switch (ScreenGraphics.keyCode) {
            case -7: {
                this.showChoice("\u786e\u8ba4\u8fd4\u56de\u9009\u5173\u754c\u9762\uff1f", 8);
                break;
            }
            case -6:
            case -5:
            case 53: {
                switch (this.menu.menuSelection) {
                    case 0: {
                        this.changeState(10);
                        break;
                    }
                    case 1: {
                        this.changeState(4);
                        break;
                    }
                    case 2: {
                        this.changeState(17);
                        break;
                    }
                    case 3: {
                        this.changeState(7);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                GameMain.logError("tishi");
                this.menu.state = 8;
                break;
            }
            case -2:
            case 56: {
                this.menu.menuSelection = ScreenGraphics.nextIndex(this.menu.menuSelection, 4, true);
                GameMain.logError("choose");
                break;
            }
            case -1:
            case 50: {
                this.menu.menuSelection = ScreenGraphics.prevIndex(this.menu.menuSelection, 4, true);
                GameMain.logError("choose");
                break;
            }
            case 1200: {
                if (this.menu.menuSelection == 0) {
                    this.changeState(10);
                    GameMain.logError("tishi");
                    this.menu.state = 8;
                    break;
                }
                this.menu.menuSelection = 0;
                break;
            }
            case 1201: {
                if (this.menu.menuSelection == 1) {
                    this.changeState(4);
                    GameMain.logError("tishi");
                    this.menu.state = 8;
                    break;
                }
                this.menu.menuSelection = 1;
                break;
            }
            case 1202: {
                if (this.menu.menuSelection == 2) {
                    this.changeState(17);
                    GameMain.logError("tishi");
                    this.menu.state = 8;
                    break;
                }
                this.menu.menuSelection = 2;
                break;
            }
            case 1203: {
                if (this.menu.menuSelection == 3) {
                    this.changeState(7);
                    GameMain.logError("tishi");
                    this.menu.state = 8;
                    break;
                }
                this.menu.menuSelection = 3;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Item grid of five columns with three rows visible from menu.scrollRow. When opened from hero
     * info (prevState 11), select equips unlockedItems[cursorIndex] into equipment tab
     * menu.selectedTab (3-5) after a chain of checks; otherwise it does nothing. The 0 key empties
     * the selected slot. Touch codes 1600 and up address cells relative to the scroll: code 1607
     * with scrollRow 2 means cursor 17.
     */
    private void handleItemBagKey() {
        if (ScreenGraphics.keyCode >= 1600 && ScreenGraphics.keyCode < 1700) {
            if (this.menu.scrollRow * 5 + (ScreenGraphics.keyCode - 1600) == this.menu.cursorIndex) {
                if (this.prevState == 11) {
                    // Checks in order: owned, not worn by anyone, index 34 or below, then job or
                    // hero limits: 0-3 job 1, 4-7 job 2, 8-9 job 3, 10-11 job 4, 12-15 job 5, 28
                    // job 7, 29 job 6, 30-31 hero 18, 24 hero 0, 32 hero 21, 33 hero 27 and 34
                    // hero 25. The first failed check shows its message.
                    if (!this.itemOwned[this.unlockedItems[this.menu.cursorIndex]]) {
                        this.showMessage("\u5c1a\u672a\u83b7\u5f97\u6b64\u5b9d\u7269\uff01");
                    }
                    else if (this.itemEquipped[this.unlockedItems[this.menu.cursorIndex]]) {
                        this.showMessage("\u5b9d\u7269\u53ea\u53ef\u88c5\u5907\u4e00\u6b21\uff01");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] > 34) {
                        this.showMessage("\u795e\u517d\u5b9d\u7389\uff0c\u4e0d\u53ef\u88c5\u5907\uff01");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] < 4 && this.heroes[this.menu.unitIdx].job != 1) {
                        this.showMessage("\u6b65\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] > 3 && this.unlockedItems[this.menu.cursorIndex] < 8 && this.heroes[this.menu.unitIdx].job != 2) {
                        this.showMessage("\u9a91\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] > 7 && this.unlockedItems[this.menu.cursorIndex] < 10 && this.heroes[this.menu.unitIdx].job != 3) {
                        this.showMessage("\u5f13\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] > 9 && this.unlockedItems[this.menu.cursorIndex] < 12 && this.heroes[this.menu.unitIdx].job != 4) {
                        this.showMessage("\u6295\u77f3\u8f66\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] > 11 && this.unlockedItems[this.menu.cursorIndex] < 16 && this.heroes[this.menu.unitIdx].job != 5) {
                        this.showMessage("\u8c0b\u58eb\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] == 28 && this.heroes[this.menu.unitIdx].job != 7) {
                        this.showMessage("\u8f8e\u91cd\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] == 29 && this.heroes[this.menu.unitIdx].job != 6) {
                        this.showMessage("\u821e\u5a18\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] > 29 && this.unlockedItems[this.menu.cursorIndex] < 32 && this.menu.unitIdx != 18) {
                        this.showMessage("\u5415\u5e03\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] == 24 && this.menu.unitIdx != 0) {
                        this.showMessage("\u66f9\u64cd\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] == 32 && this.menu.unitIdx != 21) {
                        this.showMessage("\u5173\u7fbd\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] == 33 && this.menu.unitIdx != 27) {
                        this.showMessage("\u5f20\u98de\u4e13\u5c5e\u88c5\u5907");
                    }
                    else if (this.unlockedItems[this.menu.cursorIndex] == 34 && this.menu.unitIdx != 25) {
                        this.showMessage("\u8d75\u4e91\u4e13\u5c5e\u88c5\u5907");
                    }
                    else {
                        // The slot's previous item is freed before the new one is stored, which
                        // keeps itemEquipped in step with the heroes' slots.
                        if (this.menu.selectedTab == 3) {
                            if (this.heroes[this.menu.unitIdx].equip1 > -1) {
                                this.itemEquipped[this.heroes[this.menu.unitIdx].equip1] = false;
                            }
                            this.heroes[this.menu.unitIdx].equip1 = this.unlockedItems[this.menu.cursorIndex];
                        }
                        else if (this.menu.selectedTab == 4) {
                            if (this.heroes[this.menu.unitIdx].equip2 > -1) {
                                this.itemEquipped[this.heroes[this.menu.unitIdx].equip2] = false;
                            }
                            this.heroes[this.menu.unitIdx].equip2 = this.unlockedItems[this.menu.cursorIndex];
                        }
                        else if (this.menu.selectedTab == 5) {
                            if (this.heroes[this.menu.unitIdx].equip3 > -1) {
                                this.itemEquipped[this.heroes[this.menu.unitIdx].equip3] = false;
                            }
                            this.heroes[this.menu.unitIdx].equip3 = this.unlockedItems[this.menu.cursorIndex];
                        }
                        GameMain.logError("drop");
                        this.showMessage("\u88c5\u5907\u6210\u529f");
                        this.itemEquipped[this.unlockedItems[this.menu.cursorIndex]] = true;
                        this.changeState(11);
                        // A hero already on the battlefield has its unit's stats recomputed so the
                        // new gear takes effect at once.
                        if (this.heroes[this.menu.unitIdx].inBattle) {
                            for (int i = 0; i < this.unitCount; ++i) {
                                if (this.units[i].heroIdx == this.menu.unitIdx) {
                                    this.units[i].refreshStats();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else {
                this.menu.cursorIndex = this.menu.scrollRow * 5 + (ScreenGraphics.keyCode - 1600);
            }
        }
        switch (ScreenGraphics.keyCode) {
            case -7: {
                this.changeState(this.prevState);
                break;
            }
            case -6:
            case -5:
            case 53: {
                // Same checks and equipping as the touch path above, for the key path.
                if (this.prevState == 11) {
                    if (!this.itemOwned[this.unlockedItems[this.menu.cursorIndex]]) {
                        this.showMessage("\u5c1a\u672a\u83b7\u5f97\u6b64\u5b9d\u7269\uff01");
                        break;
                    }
                    if (this.itemEquipped[this.unlockedItems[this.menu.cursorIndex]]) {
                        this.showMessage("\u5b9d\u7269\u53ea\u53ef\u88c5\u5907\u4e00\u6b21\uff01");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] > 34) {
                        this.showMessage("\u795e\u517d\u5b9d\u7389\uff0c\u4e0d\u53ef\u88c5\u5907\uff01");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] < 4 && this.heroes[this.menu.unitIdx].job != 1) {
                        this.showMessage("\u6b65\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] > 3 && this.unlockedItems[this.menu.cursorIndex] < 8 && this.heroes[this.menu.unitIdx].job != 2) {
                        this.showMessage("\u9a91\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] > 7 && this.unlockedItems[this.menu.cursorIndex] < 10 && this.heroes[this.menu.unitIdx].job != 3) {
                        this.showMessage("\u5f13\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] > 9 && this.unlockedItems[this.menu.cursorIndex] < 12 && this.heroes[this.menu.unitIdx].job != 4) {
                        this.showMessage("\u6295\u77f3\u8f66\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] > 11 && this.unlockedItems[this.menu.cursorIndex] < 16 && this.heroes[this.menu.unitIdx].job != 5) {
                        this.showMessage("\u8c0b\u58eb\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] == 28 && this.heroes[this.menu.unitIdx].job != 7) {
                        this.showMessage("\u8f8e\u91cd\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] == 29 && this.heroes[this.menu.unitIdx].job != 6) {
                        this.showMessage("\u821e\u5a18\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] > 29 && this.unlockedItems[this.menu.cursorIndex] < 32 && this.menu.unitIdx != 18) {
                        this.showMessage("\u5415\u5e03\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] == 24 && this.menu.unitIdx != 0) {
                        this.showMessage("\u66f9\u64cd\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] == 32 && this.menu.unitIdx != 21) {
                        this.showMessage("\u5173\u7fbd\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] == 33 && this.menu.unitIdx != 27) {
                        this.showMessage("\u5f20\u98de\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.unlockedItems[this.menu.cursorIndex] == 34 && this.menu.unitIdx != 25) {
                        this.showMessage("\u8d75\u4e91\u4e13\u5c5e\u88c5\u5907");
                        break;
                    }
                    if (this.menu.selectedTab == 3) {
                        if (this.heroes[this.menu.unitIdx].equip1 > -1) {
                            this.itemEquipped[this.heroes[this.menu.unitIdx].equip1] = false;
                        }
                        this.heroes[this.menu.unitIdx].equip1 = this.unlockedItems[this.menu.cursorIndex];
                    }
                    else if (this.menu.selectedTab == 4) {
                        if (this.heroes[this.menu.unitIdx].equip2 > -1) {
                            this.itemEquipped[this.heroes[this.menu.unitIdx].equip2] = false;
                        }
                        this.heroes[this.menu.unitIdx].equip2 = this.unlockedItems[this.menu.cursorIndex];
                    }
                    else if (this.menu.selectedTab == 5) {
                        if (this.heroes[this.menu.unitIdx].equip3 > -1) {
                            this.itemEquipped[this.heroes[this.menu.unitIdx].equip3] = false;
                        }
                        this.heroes[this.menu.unitIdx].equip3 = this.unlockedItems[this.menu.cursorIndex];
                    }
                    GameMain.logError("drop");
                    this.showMessage("\u88c5\u5907\u6210\u529f");
                    this.itemEquipped[this.unlockedItems[this.menu.cursorIndex]] = true;
                    this.changeState(11);
                    if (this.heroes[this.menu.unitIdx].inBattle) {
                        for (int i = 0; i < this.unitCount; ++i) {
                            if (this.units[i].heroIdx == this.menu.unitIdx) {
                                this.units[i].refreshStats();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case -4:
            case 54: {
                // The cursor moves over 40 cells, and the view scrolls one row when the cursor
                // leaves rows scrollRow to scrollRow + 2.
                if (this.menu.cursorIndex + 1 < 40) {
                    ++this.menu.cursorIndex;
                }
                if (this.menu.cursorIndex / 5 > this.menu.scrollRow + 2) {
                    ++this.menu.scrollRow;
                }
                GameMain.logError("choose");
                break;
            }
            case -3:
            case 52: {
                if (this.menu.cursorIndex - 1 >= 0) {
                    --this.menu.cursorIndex;
                }
                if (this.menu.cursorIndex / 5 < this.menu.scrollRow) {
                    --this.menu.scrollRow;
                }
                GameMain.logError("choose");
                break;
            }
            case -2:
            case 56: {
                if (this.menu.cursorIndex + 5 < 40) {
                    this.menu.cursorIndex += 5;
                }
                if (this.menu.cursorIndex / 5 > this.menu.scrollRow + 2) {
                    ++this.menu.scrollRow;
                }
                GameMain.logError("choose");
                break;
            }
            case -1:
            case 50: {
                if (this.menu.cursorIndex - 5 >= 0) {
                    this.menu.cursorIndex -= 5;
                }
                if (this.menu.cursorIndex / 5 < this.menu.scrollRow) {
                    --this.menu.scrollRow;
                }
                GameMain.logError("choose");
                break;
            }
            // The 0 key removes the item in the selected equipment slot, freeing it for other
            // heroes, and refreshes a deployed unit's stats.
            case 48: {
                if (this.prevState == 11) {
                    if (this.menu.selectedTab == 3) {
                        if (this.heroes[this.menu.unitIdx].equip1 > -1) {
                            this.itemEquipped[this.heroes[this.menu.unitIdx].equip1] = false;
                        }
                        this.heroes[this.menu.unitIdx].equip1 = -1;
                    }
                    else if (this.menu.selectedTab == 4) {
                        if (this.heroes[this.menu.unitIdx].equip2 > -1) {
                            this.itemEquipped[this.heroes[this.menu.unitIdx].equip2] = false;
                        }
                        this.heroes[this.menu.unitIdx].equip2 = -1;
                    }
                    else if (this.menu.selectedTab == 5) {
                        if (this.heroes[this.menu.unitIdx].equip3 > -1) {
                            this.itemEquipped[this.heroes[this.menu.unitIdx].equip3] = false;
                        }
                        this.heroes[this.menu.unitIdx].equip3 = -1;
                    }
                    if (this.heroes[this.menu.unitIdx].inBattle) {
                        for (int i = 0; i < this.unitCount; ++i) {
                            if (this.units[i].heroIdx == this.menu.unitIdx) {
                                this.units[i].refreshStats();
                                break;
                            }
                        }
                    }
                    this.changeState(11);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Shop grid of 30 items in the same five-column layout as the item bag. Select, or touching
     * the highlighted cell, asks to buy (choice kind 6) unless the item is already owned; the
     * purchase itself runs in handleKey.
     */
    private void handleShopKey() {
        if (ScreenGraphics.keyCode >= 1600 && ScreenGraphics.keyCode < 1700) {
            if (this.menu.scrollRow * 5 + (ScreenGraphics.keyCode - 1600) == this.menu.cursorIndex) {
                if (this.itemOwned[this.menu.cursorIndex]) {
                    this.showMessage("\u5df2\u83b7\u5f97\uff0c\u8bf7\u52ff\u91cd\u590d\u8d2d\u4e70\uff01");
                }
                else {
                    this.showChoice("\u662f\u5426\u8d2d\u4e70\uff1f", 6);
                }
            }
            else {
                this.menu.cursorIndex = this.menu.scrollRow * 5 + (ScreenGraphics.keyCode - 1600);
            }
        }
        switch (ScreenGraphics.keyCode) {
            case -7: {
                // Returns to the screen stored in menu.state; when that is battle (1), the second
                // call replaces the queued target with the store screen 27, since the last queued
                // target wins.
                this.changeState(this.menu.state);
                if (this.menu.state == 1) {
                    this.changeState(27);
                }
                break;
            }
            case -6:
            case -5:
            case 53: {
                if (this.itemOwned[this.menu.cursorIndex]) {
                    this.showMessage("\u5df2\u83b7\u5f97\uff0c\u8bf7\u52ff\u91cd\u590d\u8d2d\u4e70\uff01");
                    break;
                }
                this.showChoice("\u662f\u5426\u8d2d\u4e70\uff1f", 6);
                break;
            }
            case -4:
            case 54: {
                if (this.menu.cursorIndex + 1 < 30) {
                    ++this.menu.cursorIndex;
                }
                if (this.menu.cursorIndex / 5 > this.menu.scrollRow + 2) {
                    ++this.menu.scrollRow;
                }
                GameMain.logError("choose");
                break;
            }
            case -3:
            case 52: {
                if (this.menu.cursorIndex - 1 >= 0) {
                    --this.menu.cursorIndex;
                }
                if (this.menu.cursorIndex / 5 < this.menu.scrollRow) {
                    --this.menu.scrollRow;
                }
                GameMain.logError("choose");
                break;
            }
            case -2:
            case 56: {
                if (this.menu.cursorIndex + 5 < 30) {
                    this.menu.cursorIndex += 5;
                }
                if (this.menu.cursorIndex / 5 > this.menu.scrollRow + 2) {
                    ++this.menu.scrollRow;
                }
                GameMain.logError("choose");
                break;
            }
            case -1:
            case 50: {
                if (this.menu.cursorIndex - 5 >= 0) {
                    this.menu.cursorIndex -= 5;
                }
                if (this.menu.cursorIndex / 5 < this.menu.scrollRow) {
                    --this.menu.scrollRow;
                }
                GameMain.logError("choose");
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Pause menu with four slots cycled by up and down. Select turns the slot into an action code
     * and runs it: 0 resume, 1 hero list, 2 and 3 GameMain screens 4 and 3, 4 ask to return to the
     * main menu, 5 stop music and open game.qqNet. -7 resumes.
     */
    private void handlePauseKey() {
        int action = -1;
        switch (ScreenGraphics.keyCode) {
            case -7: {
                this.changeState(1);
                this.waitingInput = false;
                break;
            }
            case -6:
            case -5:
            case 53: {
                // each menu slot maps to a 4-bit action code
                action = this.skillBits >> (this.menu.selectedSlot << 2) & 0xF;
                this.menu.state = 3;
                break;
            }
            case -2:
            case 56: {
                this.menu.frameCounter = 0;
                GameMain.logError("choose");
                this.menu.selectedSlot = ScreenGraphics.nextIndex(this.menu.selectedSlot, 4, true);
                break;
            }
            case -1:
            case 50: {
                this.menu.frameCounter = 0;
                GameMain.logError("choose");
                this.menu.selectedSlot = ScreenGraphics.prevIndex(this.menu.selectedSlot, 4, true);
                System.out.println(new StringBuffer().append("ig.IM_Count==4ig.setPointer==").append(this.menu.selectedSlot).toString());
                break;
            }
            default: {
                break;
            }
        }
        switch (action) {
            case 0: {
                this.changeState(1);
                this.waitingInput = false;
                break;
            }
            case 1: {
                this.changeState(10);
                break;
            }
            case 2: {
                this.game.setScreen(4);
                break;
            }
            case 3: {
                this.game.setScreen(3);
                break;
            }
            case 4: {
                this.showChoice("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
                break;
            }
            case 5: {
                GameMain.stopMusic();
                System.out.println("QQ\u793e\u533a");
                this.game.qqNet.open(1);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void handleDeployKey() {
        this.handleDeployInput();
    }
    
    /**
     * Deploy screen input, accepted once menu.phase is above 4. Select takes the hero in
     * formation[selectedSlot], refuses it when it is already deployed, unaffordable or still
     * locked by the stage 1 script, then creates its Unit in units[unitCount] and returns to
     * battle in placing mode. -7 goes back to battle, and the 0 key opens the hero's details.
     */
    private void handleDeployInput() {
        if (this.menu.phase > 4) {
            switch (ScreenGraphics.keyCode) {
                case -7: {
                    this.changeState(1);
                    this.waitingInput = false;
                    break;
                }
                case -6:
                case -5:
                case 53: {
                    if (this.heroes[this.formation[this.menu.selectedSlot]].inBattle) {
                        this.showMessage("\u8be5\u6b66\u5c06\u5df2\u51fa\u9635\uff01");
                        break;
                    }
                    // Gold is only checked here; handleBattleKey takes the cost once the unit is
                    // placed.
                    if (GameState.gold - this.heroes[this.formation[this.menu.selectedSlot]].cost < 0) {
                        this.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01");
                        break;
                    }
                    // Stage 1 script: before step 13 only hero 1 can be deployed, and hero 0 stays
                    // locked until step 18.
                    if (GameState.unlockedStage == 1 && this.storyStep < 13 && this.formation[this.menu.selectedSlot] != 1) {
                        this.showMessage("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
                        return;
                    }
                    if (GameState.unlockedStage == 1 && this.storyStep < 18 && this.formation[this.menu.selectedSlot] == 0) {
                        this.showMessage("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
                        return;
                    }
                    // An object already in the preview slot is disposed before being replaced.
                    if (this.units[this.unitCount] != null) {
                        this.units[this.unitCount].dispose();
                    }
                    // The unit is built at the preview index without raising unitCount.
                    this.units[this.unitCount] = new Unit(this.formation[this.menu.selectedSlot], 9, this);
                    this.placingUnit = true;
                    if (GameState.unlockedStage == 1 && this.units[this.unitCount].heroIdx == 2) {
                        this.highlightOn = false;
                    }
                    this.changeState(1);
                    break;
                }
                case -4:
                case 54: {
                    // Left and right move over the three slots and turn the formation page past
                    // either end.
                    if (this.menu.selectedSlot < 2) {
                        ++this.menu.selectedSlot;
                    }
                    else if (this.menu.selectedSlot == 2) {
                        this.menu.frameCounter = this.menu.nextFormationPage(this.menu.frameCounter);
                    }
                    GameMain.logError("choose");
                    break;
                }
                case -3:
                case 52: {
                    if (this.menu.selectedSlot > 0) {
                        --this.menu.selectedSlot;
                    }
                    else if (this.menu.selectedSlot == 0) {
                        this.menu.frameCounter = this.menu.prevFormationPage(this.menu.frameCounter);
                    }
                    GameMain.logError("choose");
                    break;
                }
                case 48: {
                    this.menu.unitIdx = this.formation[this.menu.selectedSlot];
                    this.menu.prevPage = this.state;
                    this.changeState(11);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Popup menu for a unit or the home base. For the home base: 0 upgrade the base, 1 repair it,
     * 2 open the gem exchange. For a unit: 0 raise its rank, 1 open its hero details. Most paths
     * then queue a return to battle while any yes/no box opened here stays on screen for
     * handleKey.
     */
    private void handleUnitMenuKey() {
        switch (ScreenGraphics.keyCode) {
            case -7: {
                this.changeState(1);
                break;
            }
            case -6:
            case -5:
            case 53: {
                // selUnit == 100 means the home base is selected
                if (this.selUnit == 100) {
                    // Home base options stay locked on stage 1 while unlockedStage is at most 2,
                    // and on stage 2 as the newest stage during its first four waves.
                    if (GameState.unlockedStage == 2 && this.stageNo == 2 && this.waveIndex < 4 || GameState.unlockedStage <= 2 && this.stageNo == 1) {
                        this.showMessage("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
                    }
                    else {
                        switch (this.menu.selectedSlot) {
                            case 0: {
                                // Endless mode allows only the repair.
                                if (this.isEndless) {
                                    this.showMessage("\u6311\u6218\u6a21\u5f0f\u4e2d\u53ea\u652f\u6301\u5bf9\u5927\u672c\u8425\u8fdb\u884c\u4fee\u590d");
                                    break;
                                }
                                switch (this.difficulty) {
                                    case 1: {
                                        this.waitingInput = true;
                                        this.showChoice("\u5347\u7ea7\u4f7f\u5927\u672c\u8425\u8010\u4e45\u503c\u523080\uff0c\u9700\u8981500\u5143\u5b9d\uff0c\u662f\u5426\u5347\u7ea7\uff1f", 3);
                                        break;
                                    }
                                    case 2: {
                                        this.waitingInput = true;
                                        this.showChoice("\u5347\u7ea7\u4f7f\u5927\u672c\u8425\u8010\u4e45\u503c\u5230120,\u9700\u89811000\u5143\u5b9d\uff0c\u662f\u5426\u5347\u7ea7\uff1f", 3);
                                        break;
                                    }
                                    case 3: {
                                        this.showMessage("\u5927\u672c\u8425\u5df2\u5347\u81f3\u6ee1\u7ea7\u3002");
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                if (this.curHp == this.maxHp) {
                                    this.showMessage("\u65e0\u9700\u4fee\u590d\u5927\u672c\u8425");
                                    break;
                                }
                                this.waitingInput = true;
                                this.showChoice("\u4fee\u590d\u5927\u672c\u8425\uff0c\u4f7f\u5927\u672c\u8425\u7115\u7136\u4e00\u65b0\u9700\u8981300\u5143\u5b9d\uff0c\u662f\u5426\u4fee\u590d\uff1f", 4);
                                break;
                            }
                            case 2: {
                                if (this.isEndless) {
                                    this.showMessage("\u6311\u6218\u6a21\u5f0f\u4e2d\u53ea\u652f\u6301\u5bf9\u5927\u672c\u8425\u8fdb\u884c\u4fee\u590d");
                                    break;
                                }
                                // The selector is the constant 1, so the exchange branch runs:
                                // with at least 10 gems it opens state 38, otherwise it offers a
                                // purchase or shows a message. It returns instead of breaking, so
                                // the changeState(1) below does not replace state 38.
                                switch (1) {
                                    case 0: {
                                        this.waitingInput = true;
                                        this.showChoice("50\u5143\u5b9d\u5151\u6362500\u91d1\u94b1\uff0c\u91d1\u94b1\u53ea\u80fd\u5728\u672c\u5173\u4f7f\u7528\uff0c\u662f\u5426\u5151\u6362\uff1f", 10);
                                        break;
                                    }
                                    case 1: {
                                        if (GameState.gems > 9) {
                                            this.changeState(38);
                                        }
                                        else if (GameMain.paymentEnabled) {
                                            this.waitingInput = true;
                                            this.showChoice("\u6240\u5269\u5143\u5b9d\u4e0d\u8db3\uff0c\u662f\u5426\u7acb\u5373\u8d2d\u4e70", 10);
                                        }
                                        else {
                                            this.waitingInput = true;
                                            this.showMessage("\u5269\u4f59\u5143\u5b9d\u4e0d\u8db3");
                                        }
                                        Logger.log("access exchange page");
                                        return;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    this.changeState(1);
                    break;
                }
                if (this.menu.selectedSlot == 0) {
                    // On the first play of stage 3, units 0 and 1 are the allied units placed by
                    // initStage and cannot be raised.
                    if (GameState.unlockedStage == this.stageNo && this.stageNo == 3 && this.selUnit < 2) {
                        this.showMessage("\u53cb\u519b\u5355\u4f4d\uff0c\u4e0d\u53ef\u6fc0\u52b1");
                    }
                    else if (this.stageNo == 1 && GameState.unlockedStage <= 2 || GameState.unlockedStage == 2 && this.stageNo == 2 && this.storyStep < 32) {
                        this.showMessage("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
                    }
                    else if (this.units[this.selUnit].rank < 3) {
                        if (this.units[this.selUnit].busy) {
                            return;
                        }
                        // Ranks 0-2 cost cost << (rank + 1), so a 50-gold hero asks 100, 200, 400;
                        // ranks 3 and 4 need GameMain.extraRankUnlocked and cost cost << 3, and
                        // rank 5 is the cap. A busy unit ignores the request. The gold is taken in
                        // handleKey only when the player answers yes.
                        this.scratch = this.heroes[this.units[this.selUnit].heroIdx].cost << this.units[this.selUnit].rank + 1;
                        this.waitingInput = true;
                        this.showChoice(new StringBuffer().append("\u6b64\u64cd\u4f5c\u4f1a\u82b1\u8d39\u91d1\u94b1").append(this.scratch).append("\u63d0\u5347\u8be5\u89d2\u8272\u80fd\u529b\uff0c\u662f\u5426\u7ee7\u7eed\uff1f").toString(), 2);
                    }
                    else if (this.units[this.selUnit].rank < 5 && GameMain.extraRankUnlocked) {
                        if (this.units[this.selUnit].busy) {
                            return;
                        }
                        this.scratch = this.heroes[this.units[this.selUnit].heroIdx].cost << 3;
                        this.waitingInput = true;
                        this.showChoice(new StringBuffer().append("\u6b64\u64cd\u4f5c\u4f1a\u82b1\u8d39\u91d1\u94b1").append(this.scratch).append("\u63d0\u5347\u8be5\u89d2\u8272\u80fd\u529b\uff0c\u662f\u5426\u7ee7\u7eed\uff1f").toString(), 2);
                    }
                    else if (this.units[this.selUnit].rank >= 5) {
                        this.showMessage("\u5df2\u8fbe\u5230\u6700\u9ad8\u6fc0\u52b1\u7b49\u7ea7\u3002");
                    }
                    else if (GameMain.paymentEnabled) {
                        this.showChoice("\u5df2\u8fbe\u5230\u6700\u9ad8\u6fc0\u52b1\u7b49\u7ea7\n\u662f\u5426\u63d0\u5347\u6fc0\u52b1\u7b49\u7ea7\u4e0a\u9650", 11);
                    }
                    else {
                        this.showMessage("\u5df2\u8fbe\u5230\u6700\u9ad8\u6fc0\u52b1\u7b49\u7ea7\u3002");
                    }
                    // Returns to battle while the box stays open; handleKey deals with the answer.
                    this.changeState(1);
                    break;
                }
                this.menu.unitIdx = this.units[this.selUnit].heroIdx;
                this.units[this.selUnit].refreshStats();
                this.menu.prevPage = this.state;
                GameMain.logError("tishi");
                this.changeState(11);
                break;
            }
            case -2:
            case 56: {
                // Down stops at slot 1 for a unit and at slot 2 for the home base.
                if (this.menu.selectedSlot < 1 || this.menu.selectedSlot < 2 && this.selUnit == 100) {
                    ++this.menu.selectedSlot;
                }
                GameMain.logError("choose");
                break;
            }
            case -1:
            case 50: {
                if (this.menu.selectedSlot > 0) {
                    --this.menu.selectedSlot;
                }
                GameMain.logError("choose");
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Battle input in two modes. While placingUnit, arrows move the preview, select places it if
     * paint marked its cell valid, and -7 cancels back to the deploy screen. Otherwise select
     * inspects the cursor cell: a unit opens the unit menu, the home base its own menu and an
     * empty cell the deploy screen; -7 opens the store, -6 pauses, star starts the battle, 0
     * toggles autoplay and 1, 3, 7 and 9 spend morale on skills. Held directions repeat in both
     * modes.
     */
    private void handleBattleKey() {
        if (this.placingUnit) {
            switch (ScreenGraphics.keyCode) {
                case -7: {
                    if (this.units[this.unitCount] != null) {
                        this.units[this.unitCount].dispose();
                    }
                    // Cancelling clears the preview slot, so units[unitCount] is free for the next
                    // deployment.
                    this.units[this.unitCount] = null;
                    this.placingUnit = false;
                    this.selectedUnit = -1;
                    this.changeState(2);
                    break;
                }
                case -5:
                case 53: {
                    if (this.units[this.unitCount].deployed) {
                        // Marks the cell as taken, with 10 for type 7 and 9 for other types; type
                        // 4 also takes the cell to its right. Cell values above 8 are what later
                        // identify a cell holding a unit.
                        if (this.units[this.unitCount].type == 7) {
                            this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] = 10;
                        }
                        else {
                            this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] = 9;
                            if (this.units[this.unitCount].type == 4) {
                                this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol + 1] = 9;
                            }
                        }
                        // Units are anchored at the bottom center of their cell: with 16-pixel
                        // cells, column 3 and row 2 give (56, 47).
                        this.units[this.unitCount].setPosition(this.cursorCol * this.mapView.data.cellWidth + this.mapView.data.cellWidth / 2, this.cursorRow * this.mapView.data.cellHeight + this.mapView.data.cellHeight - 1);
                        this.units[this.unitCount].placed = true;
                        this.selectedUnit = -1;
                        this.placingUnit = false;
                        this.units[this.unitCount].info.inBattle = true;
                        this.units[this.unitCount].refreshStats();
                        // unitCount is raised before the gold is taken, so the new unit is read
                        // back as units[unitCount - 1].
                        ++this.unitCount;
                        GameState.gold -= this.units[this.unitCount - 1].info.cost;
                        this.waitingInput = false;
                        this.turnEnded = true;
                        this.turnFlag = true;
                        // The stage 1 script reacts to which hero was placed: hero 1 resumes the
                        // dialogue, hero 2 opens the tutorial pan (state 20), and hero 0 jumps the
                        // script to step 21.
                        if (GameState.unlockedStage == 1 && this.units[this.unitCount - 1].heroIdx == 1) {
                            this.hasTip = false;
                            ++this.storyStep;
                            this.dialogPending = true;
                        }
                        else if (GameState.unlockedStage == 1 && this.units[this.unitCount - 1].heroIdx == 2) {
                            this.hasTip = false;
                            ++this.storyStep;
                            this.waitingInput = true;
                            this.changeState(20);
                        }
                        else if (GameState.unlockedStage == 1 && this.units[this.unitCount - 1].heroIdx == 0) {
                            this.hasTip = false;
                            this.storyStep = 21;
                            this.dialogPending = false;
                        }
                        // Some heroes, and type 7 units above level 14, announce themselves with
                        // floating text above the unit.
                        if (this.units[this.unitCount - 1].heroIdx == 15) {
                            this.showFloatText(new FloatText("\u4e50\u4e0d\u601d\u8700", this.units[this.unitCount - 1].posX, this.units[this.unitCount - 1].posY - 15, 3, 16777215));
                        }
                        else if (this.units[this.unitCount - 1].heroIdx == 24) {
                            this.showFloatText(new FloatText("\u9b45\u60d1", this.units[this.unitCount - 1].posX, this.units[this.unitCount - 1].posY - 30, 3, 16777215));
                            this.showFloatText(new FloatText("\u8f7d\u6b4c\u8f7d\u821e", this.units[this.unitCount - 1].posX, this.units[this.unitCount - 1].posY - 15, 3, 16777215));
                        }
                        else if (this.units[this.unitCount - 1].type == 7 && this.units[this.unitCount - 1].info.level > 14) {
                            this.showFloatText(new FloatText("\u7cae\u8349\u6ee1\u4ed3", this.units[this.unitCount - 1].posX, this.units[this.unitCount - 1].posY - 15, 3, 16777215));
                        }
                        GameMain.logError("sdown");
                    }
                    break;
                }
                case -4:
                case 54: {
                    this.moveCursor(3);
                    break;
                }
                case -3:
                case 52: {
                    this.moveCursor(2);
                    break;
                }
                case -2:
                case 56: {
                    this.moveCursor(1);
                    break;
                }
                case -1:
                case 50: {
                    this.moveCursor(0);
                    break;
                }
                default: {
                    break;
                }
            }
            // Auto-repeat: a direction held for six consecutive frames moves the cursor again on
            // every following frame, because keyRepeat is pinned at 5 and passes the check each
            // time.
            if (this.lastKey != ScreenGraphics.repeatKey) {
                this.lastKey = ScreenGraphics.repeatKey;
                this.keyRepeat = 0;
            }
            else {
                ++this.keyRepeat;
                if (this.keyRepeat > 5) {
                    this.keyRepeat = 5;
                    switch (ScreenGraphics.repeatKey) {
                        case -4:
                        case 54: {
                            this.moveCursor(3);
                            break;
                        }
                        case -3:
                        case 52: {
                            this.moveCursor(2);
                            break;
                        }
                        case -2:
                        case 56: {
                            this.moveCursor(1);
                            break;
                        }
                        case -1:
                        case 50: {
                            this.moveCursor(0);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        else {
            switch (ScreenGraphics.keyCode) {
                case -7: {
                    // The store is reachable only with payments enabled and outside endless mode.
                    if (!GameMain.paymentEnabled) {
                        this.showMessage("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002");
                        break;
                    }
                    if (this.isEndless) {
                        this.showMessage("\u5546\u5e97\u53ea\u53ef\u4ee5\u5728\u6545\u4e8b\u6a21\u5f0f\u4e0b\u8fdb\u5165\u3002");
                        break;
                    }
                    this.waitingInput = true;
                    this.menu.state = 1;
                    this.changeState(27);
                    break;
                }
                case -6: {
                    this.menu.phase = 0;
                    this.changeState(3);
                    break;
                }
                case -5:
                case 53: {
                    // Cell values above 8 mean a unit stands there. The unit is found first by its
                    // exact anchor and, failing that, as a unit anchored one cell to the left,
                    // which covers the second cell of a two-cell type 4 unit.
                    if (this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] > 8) {
                        for (int i = 0; i < this.unitCount; ++i) {
                            if (this.units[i].posX == this.cursorCol * this.mapView.data.cellWidth + this.mapView.data.cellWidth / 2 && this.units[i].posY == this.cursorRow * this.mapView.data.cellHeight + this.mapView.data.cellHeight - 1) {
                                this.selUnit = i;
                                break;
                            }
                        }
                        if (this.selUnit >= this.unitCount || this.selUnit < this.unitCount && (this.units[this.selUnit].posX != this.cursorCol * this.mapView.data.cellWidth + this.mapView.data.cellWidth / 2 || this.units[this.selUnit].posY != this.cursorRow * this.mapView.data.cellHeight + this.mapView.data.cellHeight - 1)) {
                            for (int i = 0; i < this.unitCount; ++i) {
                                if (this.units[i].posX + this.mapView.data.cellWidth == this.cursorCol * this.mapView.data.cellWidth + this.mapView.data.cellWidth / 2 && this.units[i].posY == this.cursorRow * this.mapView.data.cellHeight + this.mapView.data.cellHeight - 1) {
                                    this.selUnit = i;
                                    break;
                                }
                            }
                        }
                        GameMain.logError("tishi");
                        this.changeState(18);
                        break;
                    }
                    // Value 2 marks the home base, which gets its own menu.
                    if (this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] == 2) {
                        this.selUnit = 100;
                        this.changeState(18);
                        break;
                    }
                    this.menu.phase = 0;
                    this.changeState(2);
                    break;
                }
                case -4:
                case 54: {
                    this.moveCursor(3);
                    break;
                }
                case -3:
                case 52: {
                    this.moveCursor(2);
                    break;
                }
                case -2:
                case 56: {
                    this.moveCursor(1);
                    break;
                }
                case -1:
                case 50: {
                    this.moveCursor(0);
                    break;
                }
                // The star key starts the battle; no enemy spawns before that.
                case 42: {
                    this.battleActive = true;
                    break;
                }
                case 48: {
                    // Autoplay can be toggled only with item 39 owned.
                    if (this.itemOwned[39]) {
                        if (this.autoPlay) {
                            this.autoPlay = false;
                            break;
                        }
                        this.autoPlay = true;
                    }
                    break;
                }
                case 49: {
                    // Skill costs: key 1 takes 30 morale (slot 0), key 3 takes 50 (slot 1), key 7
                    // takes 70 (slot 3) and key 9 takes 100 (slot 4); updateSkillEffect applies
                    // the skill in state 16. With too little morale and GameMain.missionTeacher at
                    // 1, a choice of kind 12 is offered instead.
                    if (this.switchOn[0] && GameState.morale > 29) {
                        GameState.morale -= 30;
                        this.upgradeType = 0;
                        this.changeState(16);
                        this.waitingInput = true;
                        break;
                    }
                    if (this.switchOn[0] && GameState.morale < 30 && GameMain.missionTeacher == 1) {
                        this.waitingInput = true;
                        this.showChoice("\u6211\u65b9\u519b\u961f\u58eb\u6c14\u4e0d\u8db3\uff0c\u662f\u5426\u63d0\u5347\u6211\u519b\u58eb\u6c14\u3002", 12);
                    }
                    break;
                }
                case 51: {
                    if (this.switchOn[1] && GameState.morale > 49) {
                        GameState.morale -= 50;
                        this.upgradeType = 1;
                        this.changeState(16);
                        this.waitingInput = true;
                    }
                    else if (this.switchOn[1] && GameState.morale < 60 && GameMain.missionTeacher == 1) {
                        // For key 3 this offer appears whenever morale is below 50, because the
                        // branch above already took 50 and more.
                        this.waitingInput = true;
                        this.showChoice("\u58eb\u6c14\u4e0d\u8db3\uff0c\u662f\u5426\u63d0\u5347\u58eb\u6c14\u3002", 12);
                    }
                    Logger.log(new StringBuffer().append("\u89e6\u53d1 FCTIP================").append(this.switchOn[0] && GameState.morale < 60 && GameMain.missionTeacher == 1).toString());
                    break;
                }
                case 55: {
                    if (this.switchOn[3] && GameState.morale > 69) {
                        GameState.morale -= 70;
                        this.upgradeType = 2;
                        this.changeState(16);
                        this.waitingInput = true;
                        break;
                    }
                    if (this.switchOn[3] && GameState.morale < 70 && GameMain.missionTeacher == 1) {
                        this.waitingInput = true;
                        this.showChoice("\u58eb\u6c14\u4e0d\u8db3\uff0c\u662f\u5426\u63d0\u5347\u58eb\u6c14\u3002", 12);
                    }
                    break;
                }
                case 57: {
                    if (this.switchOn[4] && GameState.morale > 99) {
                        GameState.morale -= 100;
                        this.upgradeType = 3;
                        this.changeState(16);
                        this.waitingInput = true;
                        break;
                    }
                    if (this.switchOn[4] && GameState.morale < 100 && GameMain.missionTeacher == 1) {
                        this.waitingInput = true;
                        this.showChoice("\u58eb\u6c14\u4e0d\u8db3\uff0c\u662f\u5426\u63d0\u5347\u58eb\u6c14\u3002", 12);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            if (this.lastKey != ScreenGraphics.repeatKey) {
                this.lastKey = ScreenGraphics.repeatKey;
                this.keyRepeat = 0;
            }
            else {
                ++this.keyRepeat;
                if (this.keyRepeat > 5) {
                    this.keyRepeat = 5;
                    switch (ScreenGraphics.repeatKey) {
                        case -4:
                        case 54: {
                            this.moveCursor(3);
                            break;
                        }
                        case -3:
                        case 52: {
                            this.moveCursor(2);
                            break;
                        }
                        case -2:
                        case 56: {
                            this.moveCursor(1);
                            break;
                        }
                        case -1:
                        case 50: {
                            this.moveCursor(0);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Appends a floating text at floatCount, first clearing the content of any older object found
     * in that slot; floatCount must be below 100, the array size.
     */
    void showFloatText(final FloatText text) {
        if (this.floatTexts[this.floatCount] != null) {
            this.floatTexts[this.floatCount].content = null;
        }
        this.floatTexts[this.floatCount] = text;
        ++this.floatCount;
    }
    
    /**
     * Drops the oldest count texts by shifting the rest down: with 5 texts and count 2, entries
     * 2-4 move to 0-2 and floatCount becomes 3. A count of 0, an empty list or a count above
     * floatCount changes nothing.
     */
    void removeFloatTexts(final int count) {
        if (this.floatCount == 0 || count == 0 || this.floatCount < count) {
            return;
        }
        for (int idx = 0; idx < this.floatCount - count; ++idx) {
            if (this.floatTexts[idx] != null) {
                this.floatTexts[idx].content = null;
            }
            this.floatTexts[idx] = this.floatTexts[idx + count];
        }
        this.floatCount -= count;
    }
    
    /**
     * Appends a rising icon at map position (x, y); the three parallel arrays hold 100 entries.
     */
    void addEffect(final AnimCycle effect, final int x, final int y) {
        this.effectList[this.effectTotal] = effect;
        this.effectX[this.effectTotal] = x;
        this.effectY[this.effectTotal] = y;
        ++this.effectTotal;
    }
    
    /**
     * The same front removal as removeFloatTexts, applied to the three parallel effect arrays.
     */
    void removeEffects(final int count) {
        if (this.effectTotal == 0 || count == 0 || this.effectTotal < count) {
            return;
        }
        for (int idx = 0; idx < this.effectTotal - count; ++idx) {
            this.effectList[idx] = this.effectList[idx + count];
            this.effectX[idx] = this.effectX[idx + count];
            this.effectY[idx] = this.effectY[idx + count];
        }
        this.effectTotal -= count;
    }
    
    /**
     * Per-frame counters: battleTimer runs only while the battle is active and not waiting for
     * input, the three animation counters cycle through 0-3, 0-9 and 0-1, and the four skill
     * timers count down to 0 while not waiting.
     */
    public void tick() {
        if (this.battleActive && !this.waitingInput) {
            ++this.battleTimer;
        }
        ++this.animFrame;
        ++this.animFrame2;
        ++this.animFrame3;
        if (this.animFrame > 3) {
            this.animFrame = 0;
        }
        if (this.animFrame2 > 9) {
            this.animFrame2 = 0;
        }
        if (this.animFrame3 > 1) {
            this.animFrame3 = 0;
        }
        if (this.timerA > 0 && !this.waitingInput) {
            --this.timerA;
        }
        if (this.timerC > 0 && !this.waitingInput) {
            --this.timerC;
        }
        if (this.timerB > 0 && !this.waitingInput) {
            --this.timerB;
        }
        if (this.timerD > 0 && !this.waitingInput) {
            --this.timerD;
        }
    }
    
    /**
     * Records a dead enemy's index for removeEnemies; indices must arrive in ascending order, and
     * the list holds 60.
     */
    public void markRemoved(final int index) {
        this.removeList[this.removeCount] = index;
        ++this.removeCount;
    }
    
    /**
     * Releases the marked enemies and compacts effects in place by moving each live run down by
     * the number of removed entries before it. With 6 enemies and removeList 1, 4, the result is
     * enemies 0, 2, 3, 5 and effectCount 4. Needs removeCount above 0 and an ascending list, and
     * clears the list afterwards.
     */
    public void removeEnemies() {
        for (int i = 0; i < this.removeCount; ++i) {
            this.effects[this.removeList[i]].release();
        }
        for (int i = 0; i < this.removeCount - 1; ++i) {
            for (int j = this.removeList[i] - i; j < this.removeList[i + 1] - i - 1; ++j) {
                this.effects[j] = this.effects[j + i + 1];
            }
        }
        for (int i = this.removeList[this.removeCount - 1] - this.removeCount + 1; i < this.effectCount - this.removeCount; ++i) {
            this.effects[i] = this.effects[i + this.removeCount];
        }
        this.effectCount -= this.removeCount;
        this.removeCount = 0;
    }
    
    /**
     * Creates an enemy at the current entrance, facing spawnDir. Wave kinds are first folded onto
     * sprite kinds: 2, 3, 23 and 26 become 1; 4, 16, 19 and 20 become 16; and so on, while
     * unlisted kinds keep their value. effectCount must be below 30.
     */
    public void spawnEnemy(int kind) {
        switch (kind) {
            case 2:
            case 3:
            case 23:
            case 26: {
                kind = 1;
                break;
            }
            case 4:
            case 16:
            case 19: {
                kind = 16;
                break;
            }
            case 5:
            case 7:
            case 9:
            case 15:
            case 22: {
                kind = 9;
                break;
            }
            case 8:
            case 13:
            case 17:
            case 24:
            case 27:
            case 28:
            case 29:
            case 31: {
                kind = 8;
                break;
            }
            case 10:
            case 14:
            case 18:
            case 30:
            case 32: {
                kind = 10;
                break;
            }
            case 20: {
                kind = 16;
                break;
            }
            default: {
                break;
            }
        }
        this.effects[this.effectCount] = new PortraitSprite(kind, this.spawnDir, this);
        this.effects[this.effectCount].setPosition(this.spawnX, this.spawnY);
        ++this.effectCount;
    }
    
    /**
     * Opening pan of state 7 at 10 pixels per frame: right to the map's right edge, down to the
     * bottom, left to 0 and up to 0. Then, in phase 5, the cursor moves toward an entrance lying
     * off the first screen before the deploy screen opens. The map, home base and HUD are drawn on
     * each call.
     */
    public void scrollIntro() {
        this.mapView.drawMap(0, 0);
        this.drawHomeBase();
        this.drawHud();
        switch (this.scrollState) {
            case 0: {
                this.scrollY -= 10;
                if (this.scrollY <= 0) {
                    this.scrollY = 0;
                    this.scrollState = 5;
                }
                this.mapView.scrollToY(this.scrollY - MapView.offsetYA - MapView.offsetYB, true);
                break;
            }
            case 1: {
                this.scrollY += 10;
                if (this.scrollY > this.mapView.mapHeight() - this.mapView.viewHeight()) {
                    this.scrollY = this.mapView.mapHeight() - this.mapView.viewHeight();
                    this.scrollState = 2;
                }
                this.mapView.scrollToY(this.scrollY - MapView.offsetYA - MapView.offsetYB, true);
                break;
            }
            case 2: {
                this.scrollX -= 10;
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                    this.scrollState = 0;
                }
                this.mapView.scrollToX(this.scrollX - MapView.offsetX, true);
                break;
            }
            case 3: {
                this.scrollX += 10;
                if (this.scrollX > this.mapView.viewWidthMax() - this.mapView.viewWidth()) {
                    this.scrollX = this.mapView.viewWidthMax() - this.mapView.viewWidth();
                    this.scrollState = 1;
                }
                this.mapView.scrollToX(this.scrollX - MapView.offsetX, true);
                break;
            }
            case 5: {
                // Entrances beyond x 176 or y 220 lie off the first screen, so the cursor moves
                // one cell per frame toward them first.
                if (this.spawnX > 176 && this.scrollX < this.mapView.viewWidthMax() - 176) {
                    this.moveCursor(3);
                    return;
                }
                if (this.spawnY > 220) {
                    if (this.scrollY < this.mapView.mapHeight() - MapView.marginY) {
                        this.moveCursor(1);
                        return;
                    }
                }
                if (this.isEndless) {
                    this.changeState(2);
                    if (GameState.missionScore == 0) {
                        this.showMessage("\u654c\u4eba\u4f1a\u6e90\u6e90\u4e0d\u65ad\u7684\u5411\u6211\u65b9\u5927\u672c\u8425\u88ad\u6765\uff0c\u60f3\u5c3d\u4e00\u5207\u529e\u6cd5\u6d88\u706d\u66f4\u591a\u7684\u654c\u4eba\uff01");
                    }
                    break;
                }
                this.changeState(2);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the speech bubble for script line index. The TextBlock is rebuilt only when the index
     * changes: the line comes from fullCourageText during the boss dialogue, aiText on the ending
     * screen and dialogText otherwise, and is split at the first full-width colon into speaker
     * title and body. bubbleReady takes msgBox.update's result for the no-key code, and handleKey
     * checks it before advancing.
     */
    public void drawDialog(final int index) {
        if (index != this.bubbleIndex || this.bubbleTitle == null) {
            String line;
            if (GameState.bossFight) {
                line = this.fullCourageText.getString(index);
            }
            else if (this.state == 22) {
                line = this.aiText.getString(index);
            }
            else {
                line = this.dialogText.getString(index);
            }
            this.scratch = line.indexOf('\uff1a');
            this.bubbleTitle = line.substring(0, this.scratch);
            final String body = line.substring(this.scratch + 1);
            this.msgBox = new TextBlock();
            this.msgBox.setText(body);
            this.msgBox.setMarker('|');
            this.msgBox.setColors(0, 16711680);
            this.msgBox.setSize(160, 60);
            this.msgBox.setSpacing(3);
            this.bubbleIndex = index;
            this.bubbleReady = false;
        }
        ScreenGraphics.graphics.setColor(16246944);
        ScreenGraphics.graphics.fillRect(0, 131, 72, 22);
        ScreenGraphics.graphics.fillRect(116, 133, 60, 19);
        ScreenGraphics.graphics.setColor(16776184);
        ScreenGraphics.graphics.fillRect(0, 152, 176, 76);
        ScreenGraphics.graphics.setColor(16777215);
        ScreenGraphics.graphics.fillRect(2, 154, 171, 33);
        ScreenGraphics.graphics.setColor(10240553);
        ScreenGraphics.graphics.drawString("5\u952e\u7ee7\u7eed", 121, 134, 0);
        ScreenGraphics.graphics.drawString(this.bubbleTitle, 36, 134, 17);
        this.msgBox.drawAt(11, 150);
        this.bubbleReady = this.msgBox.update(268435455);
    }
    
    /**
     * Draws one frame for the current state. While a battle-like state shows, it also updates
     * placed units, pays morale and gold for dead enemies and removes them, updates live enemies,
     * moves the placement preview, and lets drawHud spawn enemies and advance waves. After the
     * state's drawing it overlays, in this order, scripted dialogue, the boss dialogue, the
     * tutorial highlight, the tip strip and the message box.
     */
    public void paint(final Graphics graphics) {
        // The boss dialogue and the bought full-morale option keep morale at 100 outside endless
        // mode.
        if ((GameState.bossFight || GameMain.fullMoraleBought) && !this.isEndless) {
            GameState.morale = 100;
        }
        if (this.state == 1 && this.autoPlay) {
            MapData.gameSpeed = 30;
        }
        else {
            MapData.gameSpeed = 100;
        }
        switch (this.state) {
            // State 0 is the entry point: endless mode goes to the opening pan (7) and a new game
            // to stage 1's intro (6), both through the loading screen; otherwise loading leads to
            // the stage map.
            case 0: {
                if (this.isEndless) {
                    this.initStage();
                    this.stageTimer = 1000;
                    this.menuTarget = 7;
                }
                else if (GameState.unlockedStage == 1) {
                    this.stageNo = 1;
                    this.initStage();
                    this.menuTarget = 6;
                    GameState.returnFromMenu = true;
                }
                else {
                    this.menuTarget = 12;
                }
                this.changeState(9);
                break;
            }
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
            case 39: {
                this.mapView.drawMap(this.shakeX, this.shakeY);
                if (this.units != null) {
                    for (int i = 0; i < this.unitCount; ++i) {
                        if (this.units[i] != null && this.units[i].placed) {
                            this.units[i].update();
                        }
                    }
                }
                if (this.effects != null && this.effectCount > 0) {
                    for (int j = 0; j < this.effectCount; ++j) {
                        // Stage 1 script: an enemy passing x 250 before the escape scene has run
                        // switches to the pan toward the home base (state 23).
                        if (GameState.unlockedStage == 1 && !this.escapeFlag && this.effects[j].posX > 250) {
                            this.waitingInput = true;
                            this.changeState(23);
                        }
                        // A kill pays 1 morale, 10 for a boss, doubled while item 24 is equipped,
                        // and adds a rising icon; enemies flagged noReward pay nothing.
                        if (this.effects[j].hp <= 0) {
                            if (!this.effects[j].noReward) {
                                this.scratch = 0;
                                this.scratch += (this.effects[j].isBoss ? 10 : 1);
                                GameState.morale += this.scratch;
                                if (this.itemEquipped[24]) {
                                    GameState.morale += this.scratch;
                                }
                                this.addEffect(new AnimCycle(74, 4), this.effects[j].posX, this.effects[j].posY);
                            }
                            // Kill-triggered script steps: stage 3 once morale exceeds 29, and
                            // stage 2 during wave index 3.
                            if (GameState.unlockedStage == 3 && this.stageNo == 3 && this.storyStep < 4 && GameState.morale > 29) {
                                this.storyStep = 4;
                                this.dialogPending = true;
                                this.waitingInput = true;
                            }
                            else if (GameState.unlockedStage == 2 && this.stageNo == 2 & this.storyStep < 31 && this.waveIndex == 3) {
                                this.storyStep = 31;
                                this.dialogPending = true;
                                this.waitingInput = true;
                            }
                            if (GameState.morale > 100) {
                                GameState.morale = 100;
                            }
                            // Indices are marked in ascending order of j, as removeEnemies needs.
                            this.markRemoved(j);
                            if (!this.effects[j].noReward) {
                                if (this.effects[j].isBoss) {
                                    GameMain.logError("Boss_dead");
                                    // Boss gold grows with the stage: stage 5 pays 20 + 15 * 40 /
                                    // 100 = 26. Units of type 6 or 7 get a bonus of (30 + stage -
                                    // level) / 5, not below 0, so level 20 on stage 5 gives 3.
                                    GameState.gold += 20 + (this.stageNo + 10) * 40 / 100;
                                    ChallengeScreen.totalGold += 20 + (this.stageNo + 10) * 40 / 100;
                                    for (int k = 0; k < this.unitCount; ++k) {
                                        if (this.units[k].type == 6 || this.units[k].type == 7) {
                                            this.scratch = (20 + this.stageNo + 10 - this.units[k].info.level > 0) ? (20 + this.stageNo + 10 - this.units[k].info.level) : 0;
                                            this.scratch /= 5;
                                            this.units[k].addBonus(this.scratch);
                                        }
                                    }
                                }
                                else {
                                    // Ordinary enemies pay 5 plus a share by tier: tier 2 on stage
                                    // 5 gives 5 + 15 * 24 / 100 = 8. Units of type 6 or 7 get (15
                                    // + stage - level) / 5, not below 0.
                                    if (this.effects[j].tier == 2) {
                                        GameState.gold += 5 + (this.stageNo + 10) * 24 / 100;
                                        ChallengeScreen.totalGold += 5 + (this.stageNo + 10) * 24 / 100;
                                    }
                                    else if (this.effects[j].tier == 1) {
                                        GameState.gold += 5 + (this.stageNo + 10) * 22 / 100;
                                        ChallengeScreen.totalGold += 5 + (this.stageNo + 10) * 22 / 100;
                                    }
                                    else if (this.effects[j].tier == 3) {
                                        GameState.gold += 5 + (this.stageNo + 10) * 20 / 100;
                                        ChallengeScreen.totalGold += 5 + (this.stageNo + 10) * 20 / 100;
                                    }
                                    for (int k = 0; k < this.unitCount; ++k) {
                                        if (this.units[k].type == 6 || this.units[k].type == 7) {
                                            this.scratch = (5 + this.stageNo + 10 - this.units[k].info.level > 0) ? (5 + this.stageNo + 10 - this.units[k].info.level) : 0;
                                            this.scratch /= 5;
                                            this.units[k].addBonus(this.scratch);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Removal happens after the scan, so the indices stay valid while the loop
                    // runs.
                    if (this.removeCount > 0) {
                        this.removeEnemies();
                    }
                    for (int j = 0; j < this.effectCount; ++j) {
                        this.effects[j].update();
                    }
                }
                // Decides whether the preview cell is valid: type 7 needs a cell of 1, other types
                // a cell of -1, and type 4 also needs -1 to its right. handleBattleKey places the
                // unit only when deployed is true.
                if (this.placingUnit) {
                    if (this.units[this.unitCount].type == 7) {
                        if (this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] == 1) {
                            this.units[this.unitCount].deployed = true;
                        }
                        else {
                            this.units[this.unitCount].deployed = false;
                        }
                    }
                    else {
                        if (this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] == -1) {
                            this.units[this.unitCount].deployed = true;
                        }
                        else {
                            this.units[this.unitCount].deployed = false;
                        }
                        if (this.units[this.unitCount].type == 4 && this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol + 1] != -1) {
                            this.units[this.unitCount].deployed = false;
                        }
                    }
                    this.units[this.unitCount].setPosition(this.cursorCol * this.mapView.data.cellWidth + this.mapView.data.cellWidth / 2, this.cursorRow * this.mapView.data.cellHeight + this.mapView.data.cellHeight - 1);
                    this.units[this.unitCount].updatePreview();
                    this.selectedUnit = this.unitCount;
                    this.units[this.unitCount].curAnim = this.units[this.unitCount].idleAnim;
                    this.units[this.unitCount].curAnim.current = this.units[this.unitCount].curAnim.start;
                }
                this.shakeX = 0;
                this.shakeY = 0;
                this.drawHud();
                // A placement's turnEnded lasts one extra frame: the first non-waiting frame only
                // clears turnFlag, and the next one clears turnEnded.
                if (!this.waitingInput) {
                    if (this.turnFlag) {
                        this.turnFlag = false;
                    }
                    else {
                        this.turnEnded = false;
                    }
                }
                // Battle-like states draw their own overlay on top of the map and units.
                if (this.state == 14) {
                    this.menu.drawWin();
                    break;
                }
                if (this.state == 15) {
                    this.menu.drawGameOver();
                    break;
                }
                if (this.state == 2) {
                    this.menu.drawDeploy();
                    break;
                }
                if (this.state == 3) {
                    this.menu.drawPauseMenu();
                    break;
                }
                if (this.state == 16) {
                    this.updateSkillEffect();
                    break;
                }
                if (this.state == 18) {
                    this.drawUnitMenu();
                    break;
                }
                if (this.state == 21) {
                    this.menu.drawTutorial();
                    break;
                }
                if (this.state == 24) {
                    this.menu.drawUpgrade();
                    break;
                }
                if (this.state == 26) {
                    this.menu.drawNotice();
                    break;
                }
                if (this.state == 25) {
                    this.menu.drawRecruit();
                    break;
                }
                if (this.state == 38) {
                    this.menu.drawExchange();
                    break;
                }
                // State 39 draws the recruit offer and also reads its keys here through
                // handleSurrenderKey; on stage 18 the next hero's offer shows once firstTurn is
                // false.
                if (this.state == 39) {
                    if (this.firstTurn) {
                        this.menu.drawRecruitOffer(this.missionIndex);
                    }
                    else if (!this.firstTurn && this.stageNo == 18) {
                        this.menu.drawRecruitOffer(this.missionIndex + 1);
                    }
                    this.handleSurrenderKey();
                }
                break;
            }
            case 4: {
                this.menu.drawShop();
                break;
            }
            case 6: {
                this.menu.drawIntro();
                break;
            }
            case 7: {
                this.scrollIntro();
                break;
            }
            case 8: {
                this.menu.drawPrepare();
                break;
            }
            case 9: {
                this.drawLoading(this.menuTarget);
                break;
            }
            case 10: {
                this.menu.drawHeroList();
                break;
            }
            case 11: {
                this.menu.drawHeroInfo();
                break;
            }
            case 12: {
                this.menu.drawStageMap();
                break;
            }
            case 17: {
                this.menu.drawItemBag();
                break;
            }
            case 20: {
                this.scrollTutorial();
                break;
            }
            case 22: {
                this.menu.drawEnding();
                break;
            }
            case 23: {
                this.scrollToHome();
                break;
            }
            case 27: {
                this.menu.drawStore();
                break;
            }
            case 28: {
                this.menu.drawChallenge();
                break;
            }
            case 30: {
                this.menu.drawStoryPage();
                break;
            }
            case 31: {
                this.menu.drawHelpPage();
                break;
            }
            case 32: {
                this.menu.drawRulePage();
                break;
            }
            case 37: {
                this.menu.drawPlayerInfo();
                break;
            }
            default: {
                break;
            }
        }
        // Scripted dialogue for the first three stages played as newest; the first battle frame of
        // stage 1 starts it and may open the purchase prompt first.
        if (GameState.unlockedStage < 4 && this.stageNo == GameState.unlockedStage && !this.isEndless) {
            if (this.storyStep == 0 && GameState.unlockedStage == 1 && this.state == 1) {
                if (GameMain.promptPurchase && !GameMain.paymentEnabled) {
                    this.game.setScreen(17);
                    this.game.startPayment((byte)0, (byte)0);
                    GameMain.purchasePrompted = true;
                }
                this.dialogPending = true;
            }
            if (this.dialogPending) {
                this.drawDialog(this.storyStep);
            }
        }
        this.checkFullCourage();
        if (GameState.bossFight) {
            this.drawDialog(GameState.fullCourageStep);
        }
        // Highlight animation: the second frame is 30 * (3 - phase) pixels larger than the
        // outline, 90 at phase 0 and none at phase 3, so it shrinks onto the rectangle every four
        // frames; direction 4 grows it equally on all sides.
        if (this.highlightOn && this.highlightRect != null) {
            ScreenGraphics.graphics.setColor(16711680);
            ScreenGraphics.graphics.drawRect(this.highlightRect.x, this.highlightRect.y, this.highlightRect.width, this.highlightRect.height);
            ScreenGraphics.graphics.setColor(16777215);
            switch (this.highlightDir) {
                case 0: {
                    ScreenGraphics.graphics.drawRect(this.highlightRect.x, this.highlightRect.y, this.highlightRect.width + 30 * (3 - this.highlightPhase), this.highlightRect.height + 30 * (3 - this.highlightPhase));
                    break;
                }
                case 1: {
                    ScreenGraphics.graphics.drawRect(this.highlightRect.x - 30 * (3 - this.highlightPhase), this.highlightRect.y, this.highlightRect.width + 30 * (3 - this.highlightPhase), this.highlightRect.height + 30 * (3 - this.highlightPhase));
                    break;
                }
                case 2: {
                    ScreenGraphics.graphics.drawRect(this.highlightRect.x, this.highlightRect.y - 30 * (3 - this.highlightPhase), this.highlightRect.width + 30 * (3 - this.highlightPhase), this.highlightRect.height + 30 * (3 - this.highlightPhase));
                    break;
                }
                case 3: {
                    ScreenGraphics.graphics.drawRect(this.highlightRect.x - 30 * (3 - this.highlightPhase), this.highlightRect.y - 30 * (3 - this.highlightPhase), this.highlightRect.width + 30 * (3 - this.highlightPhase), this.highlightRect.height + 30 * (3 - this.highlightPhase));
                    break;
                }
                case 4: {
                    ScreenGraphics.graphics.drawRect(this.highlightRect.x - 15 * (3 - this.highlightPhase), this.highlightRect.y - 15 * (3 - this.highlightPhase), this.highlightRect.width + 30 * (3 - this.highlightPhase), this.highlightRect.height + 30 * (3 - this.highlightPhase));
                    break;
                }
                default: {
                    break;
                }
            }
            ++this.highlightPhase;
            this.highlightPhase &= 0x3;
        }
        if (this.hasTip && this.tipText != null) {
            // Two-line tips get a 40-pixel band and one-line tips 20; the text blinks, visible for
            // four frames out of every eight.
            if (this.tipText.lines.length == 2) {
                SpriteDraw.fillAlpha(0, this.tipY, 176, 40, 0, 60);
            }
            else {
                SpriteDraw.fillAlpha(0, this.tipY, 176, 20, 0, 60);
            }
            if (this.flash3 < 4) {
                this.tipText.draw(88, this.tipY + 2, null, 0, 17);
            }
            ++this.flash3;
            this.flash3 &= 0x7;
        }
        if (this.msgVisible && this.dialogLines != null) {
            ScreenGraphics.graphics.setColor(15840616);
            ScreenGraphics.graphics.fillRect(7, 49, 161, 102);
            ScreenGraphics.graphics.setColor(16777215);
            ScreenGraphics.graphics.drawRect(7, 49, 161, 102);
            ScreenGraphics.graphics.drawRect(9, 51, 157, 98);
            ScreenGraphics.graphics.setColor(10240553);
            for (int l = 0; l < this.dialogLines.length; ++l) {
                // Lines are stacked 18 pixels apart and centered on the box: two lines sit at y 68
                // and 86.
                ScreenGraphics.graphics.drawString(this.dialogLines[l], 87, 140 - this.dialogLines.length * 6 + 18 * l - 60, 17);
            }
            // A messageTimer started by handleWinKey closes the box after ten more frames and
            // queues the loading screen.
            if (this.messageTimer != 0) {
                ++this.messageTimer;
                if (this.messageTimer > 10) {
                    this.messageTimer = 0;
                    this.changeState(9);
                    this.msgVisible = false;
                }
            }
            // Yes/no boxes show a pointer image beside the current answer and a help bar at the
            // bottom of the screen.
            if (this.msgHasChoice) {
                SpriteDraw.drawText(ScreenGraphics.graphics, "\u662f", 50, 130, 0, 16777215, 0);
                SpriteDraw.drawText(ScreenGraphics.graphics, "\u5426", 114, 130, 0, 16777215, 0);
                if (this.yesSelected) {
                    ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(38), 30, 130, 0);
                }
                else {
                    ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(38), 94, 130, 0);
                }
                ScreenGraphics.graphics.setColor(15840616);
                ScreenGraphics.graphics.fillRect(0, 172, 176, 48);
                ScreenGraphics.graphics.setColor(16777215);
                ScreenGraphics.graphics.drawString("\u5de6\u53f3\u65b9\u5411\u952e\u9009\u62e9", 88, 174, 17);
                ScreenGraphics.graphics.drawString("5\u952e\u786e\u5b9a", 88, 198, 17);
            }
            else {
                ScreenGraphics.graphics.setColor(7829367);
                ScreenGraphics.graphics.drawString("5\u952e\u5173\u95ed", 88, 130, 17);
            }
        }
    }
    
    /**
     * Opens a tutorial tip with the given text, wrapped to two lines of the screen's width and
     * shown at y 150. tipMode decides which keys handleKey accepts while it shows.
     */
    public void showTip(final String str, final int height, final int tipMode) {
        this.tipText = new TextBlock();
        this.tipText.setText(str);
        this.tipText.setArea(176, 16);
        this.tipText.setMarker('|');
        this.tipText.setColors(16777215, 16711680);
        this.tipText.setSpacing(2);
        this.tipText.wrap(176, ScreenGraphics.lineHeight * 2, '\n');
        this.tipText.setSpacing(2);
        this.tipY = 150;
        this.tipMode = tipMode;
        this.hasTip = true;
    }
    
    /**
     * Starts the tutorial outline around a rectangle; highlightDir picks the side from which the
     * animated frame grows, and 4 grows it around the center.
     */
    public void showHighlight(final int x, final int y, final int width, final int height, final int highlightDir) {
        this.highlightRect = new Rect(x, y, width, height);
        this.highlightDir = highlightDir;
        this.highlightOn = true;
    }
    
    /**
     * Draws the home base menu (three entries) or the unit menu (two entries); a unit becomes the
     * one drawn on top with its range.
     */
    public void drawUnitMenu() {
        if (this.selUnit == 100) {
            this.drawPopupMenu(3);
        }
        else {
            this.selectedUnit = this.selUnit;
            this.drawPopupMenu(2);
        }
    }
    
    /**
     * Draws "wave/total" in story mode only; x is moved by half the banner width that drawHud left
     * in scratch.
     */
    public void drawWaveNumber(final int wave, final int x, final int y) {
        if (!this.isEndless) {
            SpriteDraw.drawText(ScreenGraphics.graphics, new StringBuffer().append(wave).append("/").append(GameData.waveEnemies.length).toString(), x + this.scratch / 2, y, 17, 16777215, 0);
        }
    }
    
    /**
     * Draws s, then draws it three more times clipped to 3-pixel bands at y+3, y+6 and y+9 in
     * color2, color3 and color4, giving a banded fill; the clip is reset to the full 176 x 220
     * screen afterwards.
     */
    public static void drawGradientText(final String s, final int x, final int y, final int color1, final int color2, final int color3, final int color4, final int anchor) {
        SpriteDraw.drawText(ScreenGraphics.graphics, s, x, y, anchor, color1, 0);
        ScreenGraphics.graphics.setClip(0, y + 3, 176, 3);
        ScreenGraphics.graphics.setColor(color2);
        ScreenGraphics.graphics.drawString(s, x, y, anchor);
        ScreenGraphics.graphics.setClip(0, y + 6, 176, 3);
        ScreenGraphics.graphics.setColor(color3);
        ScreenGraphics.graphics.drawString(s, x, y, anchor);
        ScreenGraphics.graphics.setClip(0, y + 9, 176, 3);
        ScreenGraphics.graphics.setColor(color4);
        ScreenGraphics.graphics.drawString(s, x, y, anchor);
        ScreenGraphics.graphics.setClip(0, 0, 176, 220);
    }
    
    /**
     * Runs in state 16 after a morale skill was paid. The screen flashes on ticks 0, 2 and 4, and
     * on tick 5 the effect applies and battle resumes: 0 freezes enemies, 1 boosts every unit, 2
     * slows enemies for 99 frames, 3 removes half of each enemy's maximum hp. Skills 0-2 also
     * switch off and spend every slot except 2. fadeTick is reset to 0 and then raised, so the
     * next skill starts at 1 and flashes on ticks 2 and 4.
     */
    public void updateSkillEffect() {
        if (this.upgradeType == 0) {
            if (this.fadeTick < 5) {
                if ((this.fadeTick & 0x1) == 0x0) {
                    ScreenGraphics.graphics.setColor(16777215);
                    ScreenGraphics.graphics.fillRect(0, 0, 176, 220);
                }
            }
            else {
                this.fadeTick = 0;
                this.timerB = 199;
                this.timerD = 199;
                for (int i = 0; i < 5; ++i) {
                    if (i != 2) {
                        this.switchOn[i] = false;
                        this.switchDone[i] = true;
                        this.switchFlash[i] = false;
                    }
                }
                if (this.effects != null && this.effectCount > 0) {
                    for (int j = 0; j < this.effectCount; ++j) {
                        this.effects[j].frozen = true;
                    }
                }
                this.changeState(1);
                this.waitingInput = false;
                // The stage 3 script resumes its dialogue after the freeze used at step 12.
                if (GameState.unlockedStage == 3 && this.stageNo == 3 && this.storyStep == 12) {
                    this.waitingInput = true;
                    this.dialogPending = true;
                }
            }
        }
        else if (this.upgradeType == 1) {
            if (this.fadeTick < 5) {
                if ((this.fadeTick & 0x1) == 0x0) {
                    ScreenGraphics.graphics.setColor(16777215);
                    ScreenGraphics.graphics.fillRect(0, 0, 176, 220);
                }
            }
            else {
                this.fadeTick = 0;
                this.timerC = 199;
                this.timerD = 199;
                for (int i = 0; i < 5; ++i) {
                    if (i != 2) {
                        this.switchOn[i] = false;
                        this.switchDone[i] = true;
                        this.switchFlash[i] = false;
                    }
                }
                for (int j = 0; j < this.unitCount; ++j) {
                    this.units[j].boosted = true;
                }
                this.changeState(1);
                this.waitingInput = false;
            }
        }
        else if (this.upgradeType == 2) {
            if (this.fadeTick < 5) {
                if ((this.fadeTick & 0x1) == 0x0) {
                    ScreenGraphics.graphics.setColor(16777215);
                    ScreenGraphics.graphics.fillRect(0, 0, 176, 220);
                }
            }
            else {
                this.fadeTick = 0;
                this.timerA = 99;
                this.timerD = 99;
                for (int i = 0; i < 5; ++i) {
                    if (i != 2) {
                        this.switchOn[i] = false;
                        this.switchDone[i] = true;
                        this.switchFlash[i] = false;
                    }
                }
                if (this.effects != null && this.effectCount > 0) {
                    for (int j = 0; j < this.effectCount; ++j) {
                        this.effects[j].slowed = true;
                        this.effects[j].slowTimer = 99;
                    }
                }
                this.changeState(1);
                this.waitingInput = false;
            }
        }
        else if (this.upgradeType == 3) {
            if (this.fadeTick < 5) {
                if ((this.fadeTick & 0x1) == 0x0) {
                    ScreenGraphics.graphics.setColor(16777215);
                    ScreenGraphics.graphics.fillRect(0, 0, 176, 220);
                }
            }
            else {
                this.fadeTick = 0;
                if (this.effects != null && this.effectCount > 0) {
                    for (int j = 0; j < this.effectCount; ++j) {
                        this.effects[j].hp -= this.effects[j].maxHp >> 1;
                    }
                }
                this.changeState(1);
                this.waitingInput = false;
            }
        }
        ++this.fadeTick;
    }
    
    /**
     * Opens a plain message box with the text split at newlines and wrapped to 143 pixels; any
     * yes/no state is cleared but choiceKind is kept.
     */
    public void showMessage(final String text) {
        this.dialogLines = TextBlock.split(text, '\n', 143);
        this.msgHasChoice = false;
        this.msgVisible = true;
    }
    
    /**
     * Opens a yes/no box with yes highlighted; choiceKind picks the action handleKey runs on yes.
     */
    public void showChoice(final String s, final int choiceKind) {
        this.showMessage(s);
        this.msgHasChoice = true;
        this.yesSelected = true;
        this.choiceKind = choiceKind;
    }
    
    /**
     * Draws the home base at its map position twice, the second copy 32 pixels to the right
     * through SpriteDraw, and ends the stage when durability reaches 0: endless mode switches to
     * GameMain screen 35 and story mode to the game-over state. A bobbing marker shows while the
     * cursor is on the base.
     */
    public void drawHomeBase() {
        // The next two lines draw uiPack2.image, relying on this call to leave image 41 in it.
        this.uiPack2.getImage(41);
        ScreenGraphics.graphics.drawImage(this.uiPack2.image, this.mapView.toScreenX(this.tileX), this.mapView.toScreenY(this.tileY), 0);
        SpriteDraw.drawImageAnchor(this.uiPack2.image, this.mapView.toScreenX(this.tileX + 32), this.mapView.toScreenY(this.tileY), 2);
        if (this.curHp <= 0 && this.state != 15) {
            this.waitingInput = true;
            if (this.isEndless) {
                this.game.setScreen(35);
                Logger.log("\u8fdb\u5165\u6311\u6218\u5931\u8d25status");
            }
            else {
                this.changeState(15);
            }
        }
        if (this.curHp > 0 && this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] == 2) {
            // The marker bobs 3 pixels: offset -20 for three frames, then -17 for five.
            if (this.blinkTick < 3) {
                SpriteDraw.drawImageAnchor(this.uiPack1.getImage(21), MapView.screenX(this.tileX + 24), MapView.screenY(this.tileY - 20), 7);
            }
            else {
                SpriteDraw.drawImageAnchor(this.uiPack1.getImage(21), MapView.screenX(this.tileX + 24), MapView.screenY(this.tileY - 17), 7);
            }
            ++this.blinkTick;
            this.blinkTick &= 0x7;
        }
    }
    
    /**
     * Draws a popup box with separators: kind 3 has three entries 27 pixels apart for the home
     * base, and kind 2 has two entries for a unit. The pointer sits at 82 + 27 * slot or 95 + 27 *
     * slot, and the corner image is drawn four times through SpriteDraw anchors.
     */
    public void drawPopupMenu(final int kind) {
        if (kind == 3) {
            ScreenGraphics.graphics.setColor(15840616);
            ScreenGraphics.graphics.fillRect(66, 69, 43, 82);
            ScreenGraphics.graphics.setColor(16238642);
            ScreenGraphics.graphics.drawRect(67, 70, 41, 80);
            ScreenGraphics.graphics.drawLine(67, 97, 108, 97);
            ScreenGraphics.graphics.drawLine(67, 123, 108, 123);
            ScreenGraphics.graphics.setColor(11094793);
            ScreenGraphics.graphics.drawRect(66, 69, 43, 82);
            ScreenGraphics.graphics.drawLine(66, 96, 109, 96);
            ScreenGraphics.graphics.drawLine(66, 124, 109, 124);
            ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(42), 66, 69, 0);
            SpriteDraw.drawImageAnchor(this.uiPack1.image, 66, 152 - this.uiPack1.image.getHeight(), 1);
            SpriteDraw.drawImageAnchor(this.uiPack1.image, 110 - this.uiPack1.image.getWidth(), 69, 2);
            SpriteDraw.drawImageAnchor(this.uiPack1.image, 110 - this.uiPack1.image.getWidth(), 152 - this.uiPack1.image.getHeight(), 3);
            SpriteDraw.drawText(ScreenGraphics.graphics, "\u5347\u7ea7", 88, 76, 17, 16777215, 0);
            SpriteDraw.drawText(ScreenGraphics.graphics, "\u4fee\u590d", 88, 103, 17, 16777215, 0);
            SpriteDraw.drawText(ScreenGraphics.graphics, "\u5151\u6362", 88, 131, 17, 16777215, 0);
            ScreenGraphics.graphics.drawImage(this.uiPack2.getImage(14), 74, 82 + 27 * this.menu.selectedSlot, 24);
        }
        else if (kind == 2) {
            ScreenGraphics.graphics.setColor(15840616);
            ScreenGraphics.graphics.fillRect(66, 82, 43, 56);
            ScreenGraphics.graphics.setColor(16238642);
            ScreenGraphics.graphics.drawRect(67, 83, 41, 54);
            ScreenGraphics.graphics.drawLine(67, 110, 108, 110);
            ScreenGraphics.graphics.setColor(11094793);
            ScreenGraphics.graphics.drawRect(66, 82, 43, 56);
            ScreenGraphics.graphics.drawLine(66, 109, 109, 109);
            ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(42), 66, 82, 0);
            SpriteDraw.drawImageAnchor(this.uiPack1.image, 66, 139 - this.uiPack1.image.getHeight(), 1);
            SpriteDraw.drawImageAnchor(this.uiPack1.image, 110 - this.uiPack1.image.getWidth(), 82, 2);
            SpriteDraw.drawImageAnchor(this.uiPack1.image, 110 - this.uiPack1.image.getWidth(), 139 - this.uiPack1.image.getHeight(), 3);
            SpriteDraw.drawText(ScreenGraphics.graphics, "\u6fc0\u52b1", 88, 89, 17, 16777215, 0);
            SpriteDraw.drawText(ScreenGraphics.graphics, "\u4fe1\u606f", 88, 116, 17, 16777215, 0);
            ScreenGraphics.graphics.drawImage(this.uiPack2.getImage(14), 74, 95 + 27 * this.menu.selectedSlot, 24);
        }
    }
    
    /**
     * Draws the HUD and runs the wave logic. Rising icons and floating texts advance and expired
     * ones are dropped, and the name of the unit under the cursor is shown. With the battle active
     * it handles a cleared wave, the wave banner, the start text and enemy spawning, then draws
     * the top and bottom bars, morale bar, skill icons, gold and base durability.
     */
    private void drawHud() {
        this.floatRemoved = 0;
        if (this.effectTotal > 0) {
            for (int i = 0; i < this.effectTotal; ++i) {
                // Icons rise 5 pixels per frame from 15 above their point; once any icon finishes,
                // every entry up to it is dropped.
                ScreenGraphics.graphics.drawImage(this.uiPack2.getImage(this.effectList[i].current), MapView.screenX(this.effectX[i]), MapView.screenY(this.effectY[i]) - (this.effectList[i].current - this.effectList[i].start) * 5 - 15, 17);
                ++this.effectList[i].current;
                if (this.effectList[i].current > this.effectList[i].start + this.effectList[i].length - 1) {
                    this.floatRemoved = i + 1;
                }
            }
            if (this.floatRemoved > 0) {
                this.removeEffects(this.floatRemoved);
            }
        }
        this.effectRemoved = 0;
        if (this.floatCount > 0) {
            for (int i = 0; i < this.floatCount; ++i) {
                this.floatTexts[i].update();
                // Texts older than 9 frames expire, and every entry up to the last expired one is
                // removed.
                if (this.floatTexts[i].age > 9) {
                    this.effectRemoved = i + 1;
                }
            }
            if (this.effectRemoved > 0) {
                this.removeFloatTexts(this.effectRemoved);
            }
        }
        // Shows the name of the unit under the cursor, found the same way as in handleBattleKey.
        if (this.mapView.data.cells[this.cursorRow * this.mapView.data.cols + this.cursorCol] > 8) {
            int found = 0;
            for (int i = 0; i < this.unitCount; ++i) {
                if (this.units[i].posX == this.cursorCol * this.mapView.data.cellWidth + this.mapView.data.cellWidth / 2 && this.units[i].posY == this.cursorRow * this.mapView.data.cellHeight + this.mapView.data.cellHeight - 1) {
                    found = i;
                    break;
                }
            }
            if (found >= this.unitCount || (found < this.unitCount && (this.units[found].posX != this.cursorCol * this.mapView.data.cellWidth + this.mapView.data.cellWidth / 2 || this.units[found].posY != this.cursorRow * this.mapView.data.cellHeight + this.mapView.data.cellHeight - 1))) {
                for (int i = 0; i < this.unitCount; ++i) {
                    if (this.units[i].posX + this.mapView.data.cellWidth == this.cursorCol * this.mapView.data.cellWidth + this.mapView.data.cellWidth / 2 && this.units[i].posY == this.cursorRow * this.mapView.data.cellHeight + this.mapView.data.cellHeight - 1) {
                        found = i;
                        break;
                    }
                }
            }
            SpriteDraw.drawText(ScreenGraphics.graphics, this.units[found].info.name, 2, 72, 0, 16777215, 0);
        }
        if (this.showInfo) {
            SpriteDraw.fillAlpha(0, 0, 176, 220, 16711680, 40);
            this.showInfo = false;
        }
        // Before the first wave, the blinking start prompt appears once every joined hero is
        // deployed; sortNeeded is borrowed as the flag.
        if (!this.battleActive && this.waveIndex == 0 && this.unitIndex == 0) {
            this.sortNeeded = true;
            for (int i = 0; i < 35; ++i) {
                if (this.heroJoined[i] && !this.heroes[i].inBattle) {
                    this.sortNeeded = false;
                    break;
                }
            }
            if (this.sortNeeded) {
                if (this.flashTick < 4) {
                    SpriteDraw.drawText(ScreenGraphics.graphics, "*\u952e\u5f00\u59cb\u6e38\u620f", 88, 150, 17, 16777215, 0);
                }
                ++this.flashTick;
                this.flashTick &= 0x7;
            }
        }
        ScreenGraphics.graphics.setColor(16777215);
        ScreenGraphics.graphics.fillRect(0, 0, 176, 28);
        this.scratch = 0;
        if (this.battleActive) {
            ScreenGraphics.graphics.setColor(0);
            // A wave is cleared when all its enemies have spawned and none remain: units switch to
            // their win animation, the jingle plays on an early counted frame, and after 50
            // non-waiting frames the next wave or the end of the stage follows.
            if (this.unitIndex == GameData.waveEnemies[this.waveIndex].length && this.effectCount == 0) {
                for (int i = 0; i < this.unitCount; ++i) {
                    if (this.units[i].curAnim == this.units[i].idleAnim && this.units[i].winAnim != null) {
                        this.units[i].curAnim = this.units[i].winAnim;
                    }
                }
                if (this.flash1 == 1) {
                    GameMain.playJingle("win");
                    ++this.flash1;
                }
                if (!this.waitingInput) {
                    ++this.flash1;
                }
                if (this.flash1 >= 50) {
                    PortraitSprite.clearAll();
                    this.playStateMusic();
                    for (int i = 0; i < this.unitCount; ++i) {
                        this.units[i].curAnim = this.units[i].idleAnim;
                    }
                    // Entering the next wave: stages 14, 19 and 25 send odd waves below index 6
                    // from the alternate entrance and even ones from the primary; stages 27 and 30
                    // do the same below index 2; endless mode alternates from 30 waves on.
                    if (this.waveIndex < GameData.waveEnemies.length - 1) {
                        ++this.waveIndex;
                        if (!this.isEndless) {
                            if (this.stageNo != 14 && this.stageNo != 19 && this.stageNo != 25) {
                                if ((this.stageNo == 27 || this.stageNo == 30) && this.waveIndex < 2) {
                                    if ((this.waveIndex & 0x1) > 0) {
                                        this.spawnX = this.bossX;
                                        this.spawnY = this.bossY;
                                        this.spawnDir = this.bossDir;
                                    }
                                    else {
                                        this.spawnX = this.startX;
                                        this.spawnY = this.startY;
                                        this.spawnDir = this.startDir;
                                    }
                                }
                            }
                            else if (this.waveIndex < 6) {
                                if ((this.waveIndex & 0x1) > 0) {
                                    this.spawnX = this.bossX;
                                    this.spawnY = this.bossY;
                                    this.spawnDir = this.bossDir;
                                }
                                else {
                                    this.spawnX = this.startX;
                                    this.spawnY = this.startY;
                                    this.spawnDir = this.startDir;
                                }
                            }
                        }
                        else if (this.waveCount >= 30) {
                            if ((this.unitIndex & 0x1) > 0) {
                                this.spawnX = this.bossX;
                                this.spawnY = this.bossY;
                                this.spawnDir = this.bossDir;
                            }
                            else {
                                this.spawnX = this.startX;
                                this.spawnY = this.startY;
                                this.spawnDir = this.startDir;
                            }
                        }
                        this.unitIndex = 0;
                        this.battleTimer = 0;
                    }
                    else if (this.isEndless) {
                        // Endless mode loads the next wave set instead of ending.
                        this.nextEndlessWave();
                    }
                    else if (GameState.unlockedStage == this.stageNo) {
                        // Finishing the newest stage: stages 2, 11, 12 and 16-21 offer to recruit
                        // a particular hero (state 39) if not yet joined, stage 3 needs payments
                        // enabled or opens the payment screen, and other stages go straight to the
                        // win screen. Portraits, sprites and UI caches are freed afterwards.
                        if (this.state == 1) {
                            switch (this.stageNo) {
                                case 2: {
                                    this.missionIndex = 3;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                case 3: {
                                    if (GameMain.paymentEnabled) {
                                        this.changeState(14);
                                        break;
                                    }
                                    this.game.setScreen(17);
                                    this.game.startPayment((byte)0, (byte)0);
                                    break;
                                }
                                case 11: {
                                    this.missionIndex = 18;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                case 12: {
                                    this.missionIndex = 21;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                case 16: {
                                    this.missionIndex = 25;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                case 17: {
                                    this.missionIndex = 26;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                case 18: {
                                    this.missionIndex = 27;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                case 19: {
                                    this.missionIndex = 29;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                case 20: {
                                    this.missionIndex = 32;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                case 21: {
                                    this.missionIndex = 34;
                                    if (!this.heroJoined[this.missionIndex]) {
                                        this.changeState(39);
                                        break;
                                    }
                                    this.changeState(14);
                                    break;
                                }
                                default: {
                                    this.changeState(14);
                                    break;
                                }
                            }
                        }
                        for (int i = 0; i < PortraitSprite.portraits.length; ++i) {
                            if (PortraitSprite.portraits[i] != null) {
                                PortraitSprite.portraits[i].release();
                            }
                        }
                        Sprites.clear();
                        this.uiPack1.clearCache();
                        this.uiPack2.clearCache();
                        this.uiPack3.clearCache();
                        this.uiPack4.clearCache();
                        System.gc();
                    }
                    else {
                        // Replays always go to the win screen and free the same caches.
                        this.changeState(14);
                        for (int i = 0; i < PortraitSprite.portraits.length; ++i) {
                            if (PortraitSprite.portraits[i] != null) {
                                PortraitSprite.portraits[i].release();
                            }
                        }
                        Sprites.clear();
                        this.uiPack1.clearCache();
                        this.uiPack2.clearCache();
                        this.uiPack3.clearCache();
                        this.uiPack4.clearCache();
                        System.gc();
                    }
                    this.flash1 = 0;
                }
            }
            // Wave banner between battleTimer 26 and 42: it slides in from the right, holds from
            // 29 to 37 and slides out. With a 72-pixel banner, tick 26 draws at x 124 and ticks
            // 29-37 at x 52; wider numbers add 32 or 64 pixels.
            if (this.battleTimer < 43 && this.battleTimer > 25) {
                if (this.isEndless) {
                    this.scratch = 72;
                    if (this.waveCount + 1 > 99) {
                        this.scratch += 64;
                    }
                    else if (this.waveCount + 1 > 9) {
                        this.scratch += 32;
                    }
                    if (this.battleTimer < 29) {
                        this.drawWaveNumber(this.waveIndex + 1, (176 - this.scratch) / 2 + this.scratch * (29 - this.battleTimer) / 3, 7);
                    }
                    else if (this.battleTimer < 38) {
                        this.drawWaveNumber(this.waveIndex + 1, (176 - this.scratch) / 2, 7);
                    }
                    else if (this.battleTimer < 44) {
                        this.drawWaveNumber(this.waveIndex + 1, (176 - this.scratch) / 2 - this.scratch * (this.battleTimer - 40) / 3 - 35, 7);
                    }
                }
                else {
                    this.scratch = 72;
                    if (this.waveIndex + 1 > 99) {
                        this.scratch += 64;
                    }
                    else if (this.waveIndex + 1 > 9) {
                        this.scratch += 32;
                    }
                    if (this.battleTimer < 29) {
                        this.drawWaveNumber(this.waveIndex + 1, (176 - this.scratch) / 2 + this.scratch * (29 - this.battleTimer) / 3, 7);
                    }
                    else if (this.battleTimer < 38) {
                        this.drawWaveNumber(this.waveIndex + 1, (176 - this.scratch) / 2, 7);
                    }
                    else if (this.battleTimer < 44) {
                        this.drawWaveNumber(this.waveIndex + 1, (176 - this.scratch) / 2 - this.scratch * (this.battleTimer - 40) / 3 - 35, 7);
                    }
                }
            }
            // The first wave of a new battle spells its start text one word per 5 frames; later
            // waves jump straight to tick 25.
            if (this.waveIndex == 0 && this.waveCount == 0 && this.battleTimer < 25) {
                ScreenGraphics.graphics.setClip(0, 0, 176, 220);
                ScreenGraphics.graphics.setColor(11141120);
                if (this.battleTimer < 5) {
                    SpriteDraw.drawText(ScreenGraphics.graphics, "\u6218", 88 - (ScreenGraphics.font.stringWidth("\u6218  \u6597  \u5f00  \u59cb") >> 1), 5, 0, 16711680, 0);
                }
                else if (this.battleTimer < 10) {
                    SpriteDraw.drawText(ScreenGraphics.graphics, "\u6218  \u6597", 88 - (ScreenGraphics.font.stringWidth("\u6218  \u6597  \u5f00  \u59cb") >> 1), 5, 0, 16711680, 0);
                }
                else if (this.battleTimer < 15) {
                    SpriteDraw.drawText(ScreenGraphics.graphics, "\u6218  \u6597  \u5f00", 88 - (ScreenGraphics.font.stringWidth("\u6218  \u6597  \u5f00  \u59cb") >> 1), 5, 0, 16711680, 0);
                }
                else {
                    SpriteDraw.drawText(ScreenGraphics.graphics, "\u6218  \u6597  \u5f00  \u59cb", 88 - (ScreenGraphics.font.stringWidth("\u6218  \u6597  \u5f00  \u59cb") >> 1), 5, 0, 16711680, 0);
                }
            }
            else if (this.battleTimer < 25) {
                this.battleTimer = 25;
            }
            // Enemies due within the next 145 frames appear as icons moving left 2 pixels per
            // frame. The head enemy spawns once battleTimer passes its time + 145, when its icon
            // has reached x 0: for a time of 20 the icon is at x 0 on tick 165 and the enemy
            // spawns on tick 166.
            for (int next = this.unitIndex; next < GameData.waveEnemies[this.waveIndex].length && this.battleTimer + 120 + 25 > GameData.waveTimes[this.waveIndex][next]; ++next) {
                // Icon image by enemy kind; unlisted kinds use image 8.
                switch (GameData.waveEnemies[this.waveIndex][next]) {
                    case 0: {
                        this.scratch = 9;
                        break;
                    }
                    case 1:
                    case 3:
                    case 26: {
                        this.scratch = 5;
                        break;
                    }
                    case 5:
                    case 9:
                    case 15: {
                        this.scratch = 6;
                        break;
                    }
                    case 8:
                    case 17:
                    case 31: {
                        this.scratch = 7;
                        break;
                    }
                    default: {
                        this.scratch = 8;
                        break;
                    }
                }
                ScreenGraphics.graphics.drawImage(this.uiPack2.getImage(this.scratch), 240 - (this.battleTimer - GameData.waveTimes[this.waveIndex][next] - 25) * 2, 7, 0);
                if (this.battleTimer > GameData.waveTimes[this.waveIndex][next] + 120 + 25) {
                    if (!this.isEndless) {
                        // Per-spawn entrance alternation: stage 28 throughout, stages 27 and 30
                        // from wave index 2, stages 14, 19 and 25 from wave index 6, and endless
                        // mode from 30 waves; an odd unitIndex uses the alternate entrance.
                        if (this.stageNo != 14 && this.stageNo != 19 && this.stageNo != 25) {
                            if (this.stageNo != 27 && this.stageNo != 30) {
                                if (this.stageNo == 28) {
                                    if ((this.unitIndex & 0x1) > 0) {
                                        this.spawnX = this.bossX;
                                        this.spawnY = this.bossY;
                                        this.spawnDir = this.bossDir;
                                    }
                                    else {
                                        this.spawnX = this.startX;
                                        this.spawnY = this.startY;
                                        this.spawnDir = this.startDir;
                                    }
                                }
                            }
                            else if (this.waveIndex >= 2) {
                                if ((this.unitIndex & 0x1) > 0) {
                                    this.spawnX = this.bossX;
                                    this.spawnY = this.bossY;
                                    this.spawnDir = this.bossDir;
                                }
                                else {
                                    this.spawnX = this.startX;
                                    this.spawnY = this.startY;
                                    this.spawnDir = this.startDir;
                                }
                            }
                        }
                        else if (this.waveIndex >= 6) {
                            if ((this.unitIndex & 0x1) > 0) {
                                this.spawnX = this.bossX;
                                this.spawnY = this.bossY;
                                this.spawnDir = this.bossDir;
                            }
                            else {
                                this.spawnX = this.startX;
                                this.spawnY = this.startY;
                                this.spawnDir = this.startDir;
                            }
                        }
                    }
                    else if (this.waveCount >= 30) {
                        if ((this.unitIndex & 0x1) > 0) {
                            this.spawnX = this.bossX;
                            this.spawnY = this.bossY;
                            this.spawnDir = this.bossDir;
                        }
                        else {
                            this.spawnX = this.startX;
                            this.spawnY = this.startY;
                            this.spawnDir = this.startDir;
                        }
                    }
                    this.spawnEnemy(GameData.waveEnemies[this.waveIndex][this.unitIndex]);
                    ++this.unitIndex;
                    // Stage 1 script: enemy kind 33 reopens the dialogue, and the first enemy of
                    // each of the first three waves opens the tutorial overlay (state 21).
                    if (!this.isEndless && GameState.unlockedStage == this.stageNo) {
                        if (GameState.unlockedStage == 1 && GameData.waveEnemies[this.waveIndex][this.unitIndex - 1] == 33) {
                            this.waitingInput = true;
                            this.dialogPending = true;
                            this.menu.unitIndexB = 0;
                            this.menu.unitIndexA = 0;
                        }
                        else if (GameState.unlockedStage == 1 && this.unitIndex == 1 && this.waveIndex < 3) {
                            this.menu.tutorialWave = this.waveIndex;
                            this.changeState(21);
                        }
                    }
                }
            }
        }
        ScreenGraphics.graphics.setColor(11094793);
        ScreenGraphics.graphics.drawRect(0, 0, 239, 27);
        ScreenGraphics.graphics.setColor(16238642);
        ScreenGraphics.graphics.drawRect(1, 1, 237, 25);
        ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(42), 0, 0, 0);
        SpriteDraw.drawImageAnchor(this.uiPack1.image, 0, 15, 1);
        SpriteDraw.drawImageAnchor(this.uiPack1.image, 163, 0, 2);
        SpriteDraw.drawImageAnchor(this.uiPack1.image, 163, 15, 3);
        ScreenGraphics.graphics.drawImage(this.uiPack2.getImage(15), 0, 28, 0);
        ScreenGraphics.graphics.drawImage(this.uiPack2.getImage(16), 159, 28, 0);
        // The morale bar shows once stage 3 is reached, and while stage 3 is newest only on stage
        // 3 itself; 50 morale fills 70 of its 140 pixels.
        if (GameState.unlockedStage > 2 && (GameState.unlockedStage != 3 || this.stageNo >= 3)) {
            ScreenGraphics.graphics.setColor(16580604);
            ScreenGraphics.graphics.fillRect(17, 28, 142, 4);
            ScreenGraphics.graphics.setColor(3233651);
            ScreenGraphics.graphics.fillRect(18, 29, 140, 2);
            ScreenGraphics.graphics.setColor(16711680);
            ScreenGraphics.graphics.fillRect(18, 29, GameState.morale * 140 / 100, 2);
        }
        SpriteDraw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        // Soft-key labels depend on the state: the unit menu, placing mode and the default battle
        // view each have their own.
        if (this.state == 18) {
            SpriteDraw.drawText(ScreenGraphics.graphics, "\u9009\u62e9", 5, 202, 0, 16777215, 0);
            SpriteDraw.drawText(ScreenGraphics.graphics, "\u8fd4\u56de", 173, 202, 24, 16777215, 0);
        }
        else if (this.state == 1 && this.placingUnit) {
            SpriteDraw.drawText(ScreenGraphics.graphics, "\u8fd4\u56de", 173, 202, 24, 16777215, 0);
        }
        else {
            ScreenGraphics.graphics.setColor(16777215);
            ScreenGraphics.graphics.drawString("\u83dc\u5355", 5, 202, 0);
            ScreenGraphics.graphics.drawString("\u5546\u5e97", 173, 202, 24);
        }
        this.loadMagicImages();
        // Skill icons appear at 30, 50, 70 and 100 morale, and each slot whose switchFlash is
        // false gets the lock overlay below.
        if (GameState.morale > 29) {
            ScreenGraphics.graphics.drawImage(this.magicImg1, GameState.magicX1, GameState.magicY, 0);
        }
        if (GameState.morale > 49) {
            ScreenGraphics.graphics.drawImage(this.magicImg2, GameState.magicX2, GameState.magicY, 0);
        }
        if (GameState.morale > 69) {
            ScreenGraphics.graphics.drawImage(this.magicImg3, GameState.magicX4, GameState.magicY, 0);
        }
        if (GameState.morale > 99) {
            ScreenGraphics.graphics.drawImage(this.magicImg4, GameState.magicX5, GameState.magicY, 0);
        }
        // The autoplay indicator cycles through its frames while autoplay is on.
        if (this.autoPlay) {
            if (this.lightAnim.current > this.lightAnim.start + this.lightAnim.length - 1) {
                this.lightAnim.current = this.lightAnim.start;
            }
            ScreenGraphics.graphics.drawImage(this.uiPack3.getImage(this.lightAnim.current), 108, 276, 0);
            ++this.lightAnim.current;
        }
        ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(35), 106, 210, 0);
        // Gold is right-aligned by moving x 6 pixels per digit: 5 draws at x 122 and 12345 at x
        // 146.
        if (GameState.gold > 9999) {
            this.menu.drawNumberSmall(GameState.gold, 146, 213);
        }
        else if (GameState.gold > 999) {
            this.menu.drawNumberSmall(GameState.gold, 140, 213);
        }
        else if (GameState.gold > 99) {
            this.menu.drawNumberSmall(GameState.gold, 134, 213);
        }
        else if (GameState.gold > 9) {
            this.menu.drawNumberSmall(GameState.gold, 128, 213);
        }
        else {
            this.menu.drawNumberSmall(GameState.gold, 122, 213);
        }
        ScreenGraphics.graphics.drawImage(this.uiPack2.getImage(3), 35, 205, 0);
        // Base durability is shown as current and maximum values with a separator between them.
        this.menu.drawNumberSmall(this.curHp, 70, 213);
        SpriteDraw.drawAnimation(this.uiPack1.getImage(36), 69, 215, 60, 0, 6, 7, 0);
        this.menu.drawNumberSmall(this.maxHp, 90, 213);
        if (this.isEndless) {
            SpriteDraw.drawText(ScreenGraphics.graphics, new StringBuffer().append("\u7b2c").append(this.waveCount + 1).append("\u6ce2").toString(), 176, 7, 24, 16777215, 0);
        }
        if (!this.switchFlash[0]) {
            ScreenGraphics.graphics.drawImage(this.uiPack3.getImage(0), GameState.magicX1, GameState.magicY, 0);
        }
        if (!this.switchFlash[1]) {
            ScreenGraphics.graphics.drawImage(this.uiPack3.getImage(0), GameState.magicX2, GameState.magicY, 0);
        }
        if (!this.switchFlash[3]) {
            ScreenGraphics.graphics.drawImage(this.uiPack3.getImage(0), GameState.magicX4, GameState.magicY, 0);
        }
        if (!this.switchFlash[4]) {
            ScreenGraphics.graphics.drawImage(this.uiPack3.getImage(0), GameState.magicX5, GameState.magicY, 0);
        }
    }
    
    /**
     * Loads the four skill icons while magicImg1 is null, so a call after releaseMagicImages loads
     * them again; a failure is printed and logged.
     */
    private void loadMagicImages() {
        if (this.magicImg1 == null) {
            try {
                this.magicImg1 = Image.createImage("/magic/0304.png");
                this.magicImg2 = Image.createImage("/magic/0301.png");
                this.magicImg3 = Image.createImage("/magic/0302.png");
                this.magicImg4 = Image.createImage("/magic/0303.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
                Logger.log("can't found magic pic333333333333333333333333333333333333333333333333333333333333");
            }
        }
    }
    
    /**
     * Drops the icon references when battle is left; the next drawHud call loads them again.
     */
    private void releaseMagicImages() {
        this.magicImg1 = null;
        this.magicImg2 = null;
        this.magicImg3 = null;
        this.magicImg4 = null;
        Logger.log("leavePlayMageic ok");
    }
    
    /**
     * Moves the map cursor one cell (0 up, 1 down, 2 left, 3 right) and scrolls the view one cell
     * when the cursor comes within two cells of the edge, clamping the scroll to the map. Rows
     * stay between 1 and rows - 3, columns between 0 and cols - 1.
     */
    private void moveCursor(final int direction) {
        switch (direction) {
            case 0: {
                if (this.cursorRow > 1) {
                    this.cursorRow--;
                }
                if (this.cursorRow * this.mapView.data.cellHeight - MapView.offsetYB < this.mapView.data.cellHeight * 2) {
                    this.scrollY -= this.mapView.data.cellHeight;
                }
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
                this.mapView.scrollToY(this.scrollY - MapView.offsetYA - MapView.offsetYB, true);
                break;
            }
            case 1: {
                if (this.cursorRow < this.mapView.data.rows - 3) {
                    this.cursorRow++;
                }
                if (this.cursorRow * this.mapView.data.cellHeight - MapView.offsetYB > MapView.marginY - this.mapView.data.cellHeight * 2) {
                    this.scrollY += this.mapView.data.cellHeight;
                }
                if (this.scrollY > this.mapView.mapHeight() - MapView.marginY) {
                    this.scrollY = this.mapView.mapHeight() - MapView.marginY;
                }
                this.mapView.scrollToY(this.scrollY - MapView.offsetYA - MapView.offsetYB, true);
                break;
            }
            case 2: {
                if (this.cursorCol > 0) {
                    this.cursorCol--;
                }
                if (this.cursorCol * this.mapView.data.cellWidth - MapView.offsetX < this.mapView.data.cellWidth * 2) {
                    this.scrollX -= this.mapView.data.cellWidth;
                }
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                }
                this.mapView.scrollToX(this.scrollX - MapView.offsetX, true);
                break;
            }
            case 3: {
                if (this.cursorCol < this.mapView.data.cols - 1) {
                    ++this.cursorCol;
                }
                if (this.cursorCol * this.mapView.data.cellWidth - MapView.offsetX > 176 - this.mapView.data.cellWidth * 2) {
                    this.scrollX += this.mapView.data.cellWidth;
                }
                if (this.scrollX > this.mapView.viewWidthMax() - 176) {
                    this.scrollX = this.mapView.viewWidthMax() - 176;
                }
                this.mapView.scrollToX(this.scrollX - MapView.offsetX, true);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * True when skill is among the hero's available skills: the first one below level 15, two
     * below level 30 and three from 30, never more than the hero has. A level 20 hero with skills
     * 4, 17, 9 has 4 and 17.
     */
    public boolean hasSkill(final int index, final int skill) {
        if (this.heroes[index].skills != null) {
            int found = 0;
            int limit;
            if (this.heroes[index].level < 15) {
                limit = 1;
            }
            else if (this.heroes[index].level < 30) {
                limit = 2;
            }
            else {
                limit = 3;
            }
            if (this.heroes[index].skills.length < limit) {
                limit = this.heroes[index].skills.length;
            }
            for (int i = 0; i < limit; ++i) {
                if (this.heroes[index].skills[i] == skill) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks all three equipment slots of the hero for the item.
     */
    public boolean hasEquip(final int index, final int item) {
        if (this.heroes[index].equip1 == item) {
            return true;
        }
        if (this.heroes[index].equip2 == item) {
            return true;
        }
        if (this.heroes[index].equip3 == item) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the attack bonus from gear and skill 17 as a sum of percentages of base attack (10,
     * 13, 15, 16, 17, 18, 20 or 50 percent by item), each rounded down separately; attack 200 with
     * items 1 and 31 gives 30 + 100 = 130. The result is also left in scratch.
     */
    public int calcAttack(final int n) {
        this.scratch = 0;
        if (this.hasEquip(n, 0)) {
            this.scratch += this.heroes[n].attack / 10;
        }
        if (this.hasEquip(n, 10)) {
            this.scratch += this.heroes[n].attack / 10;
        }
        if (this.hasSkill(n, 17)) {
            this.scratch += this.heroes[n].attack / 10;
        }
        if (this.hasEquip(n, 1)) {
            this.scratch += this.heroes[n].attack * 3 / 20;
        }
        if (this.hasEquip(n, 2)) {
            this.scratch += this.heroes[n].attack * 3 / 20;
        }
        if (this.hasEquip(n, 3)) {
            this.scratch += this.heroes[n].attack * 3 / 20;
        }
        if (this.hasEquip(n, 11)) {
            this.scratch += this.heroes[n].attack * 3 / 20;
        }
        if (this.hasEquip(n, 4)) {
            this.scratch += this.heroes[n].attack * 9 / 50;
        }
        if (this.hasEquip(n, 14)) {
            this.scratch += this.heroes[n].attack * 9 / 50;
        }
        if (this.hasEquip(n, 5)) {
            this.scratch += this.heroes[n].attack / 5;
        }
        if (this.hasEquip(n, 6)) {
            this.scratch += this.heroes[n].attack / 5;
        }
        if (this.hasEquip(n, 7)) {
            this.scratch += this.heroes[n].attack / 5;
        }
        if (this.hasEquip(n, 15)) {
            this.scratch += this.heroes[n].attack / 5;
        }
        if (this.hasEquip(n, 8)) {
            this.scratch += this.heroes[n].attack * 13 / 100;
        }
        if (this.hasEquip(n, 12)) {
            this.scratch += this.heroes[n].attack * 13 / 100;
        }
        if (this.hasEquip(n, 9)) {
            this.scratch += this.heroes[n].attack * 4 / 25;
        }
        if (this.hasEquip(n, 13)) {
            this.scratch += this.heroes[n].attack * 17 / 100;
        }
        if (this.hasEquip(n, 31)) {
            this.scratch += this.heroes[n].attack >> 1;
        }
        if (this.hasEquip(n, 32)) {
            this.scratch += this.heroes[n].attack >> 1;
        }
        if (this.hasEquip(n, 33)) {
            this.scratch += this.heroes[n].attack >> 1;
        }
        if (this.hasEquip(n, 34)) {
            this.scratch += this.heroes[n].attack >> 1;
        }
        return this.scratch;
    }
    
    /**
     * Defense bonus of 10, 15, 20, 25 or 100 percent of base defense for items 16, 18, 20, 22 and
     * 30; defense 40 with items 18 and 22 gives 6 + 10 = 16.
     */
    public int calcDefense(final int n) {
        this.scratch = 0;
        if (this.hasEquip(n, 16)) {
            this.scratch += this.heroes[n].defense / 10;
        }
        if (this.hasEquip(n, 18)) {
            this.scratch += this.heroes[n].defense * 3 / 20;
        }
        if (this.hasEquip(n, 20)) {
            this.scratch += this.heroes[n].defense / 5;
        }
        if (this.hasEquip(n, 22)) {
            this.scratch += this.heroes[n].defense >> 2;
        }
        if (this.hasEquip(n, 30)) {
            this.scratch += this.heroes[n].defense;
        }
        return this.scratch;
    }
    
    /**
     * Speed bonus: +1 each for skills 16 and 17 and items 17, 19, 21, 23, 28 and 29, +2 for item
     * 27, then cut so speed plus bonus stays within maxSpeed; speed 3, maxSpeed 5 and a raw bonus
     * of 4 give 2.
     */
    public int calcSpeed(final int n) {
        this.scratch = 0;
        if (this.hasSkill(n, 16)) {
            ++this.scratch;
        }
        if (this.hasEquip(n, 17)) {
            ++this.scratch;
        }
        if (this.hasEquip(n, 19)) {
            ++this.scratch;
        }
        if (this.hasEquip(n, 21)) {
            ++this.scratch;
        }
        if (this.hasEquip(n, 23)) {
            ++this.scratch;
        }
        if (this.hasEquip(n, 28)) {
            ++this.scratch;
        }
        if (this.hasEquip(n, 29)) {
            ++this.scratch;
        }
        if (this.hasSkill(n, 17)) {
            ++this.scratch;
        }
        if (this.hasEquip(n, 27)) {
            this.scratch += 2;
        }
        if (this.heroes[n].speed + this.scratch > this.heroes[n].maxSpeed) {
            this.scratch = this.heroes[n].maxSpeed - this.heroes[n].speed;
        }
        return this.scratch;
    }
    
    /**
     * Marks the cells of placed units (two cells for type 4) with a frame and a translucent fill,
     * turning each anchor back into its cell corner as posX / cellWidth * cellWidth - scrollX,
     * shifted down 28 for the HUD bar. Without a preview, the cursor alternates between two images
     * every four ticks. The selected unit's range and the home base are drawn last.
     */
    public void drawPlacement() {
        for (int i = 0; i < this.unitCount; ++i) {
            if (i != this.selectedUnit) {
                ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(79), this.units[i].posX / this.mapView.data.cellWidth * this.mapView.data.cellWidth - this.scrollX, this.units[i].posY / this.mapView.data.cellHeight * this.mapView.data.cellHeight - this.scrollY + 28, 0);
                SpriteDraw.fillAlpha(this.units[i].posX / this.mapView.data.cellWidth * this.mapView.data.cellWidth - this.scrollX, this.units[i].posY / this.mapView.data.cellHeight * this.mapView.data.cellHeight - this.scrollY + 28, this.mapView.data.cellWidth, this.mapView.data.cellHeight, 65280, 50);
                if (this.units[i].type == 4) {
                    ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(79), (this.units[i].posX / this.mapView.data.cellWidth + 1) * this.mapView.data.cellWidth - this.scrollX, this.units[i].posY / this.mapView.data.cellHeight * this.mapView.data.cellHeight - this.scrollY + 28, 0);
                    SpriteDraw.fillAlpha((this.units[i].posX / this.mapView.data.cellWidth + 1) * this.mapView.data.cellWidth - this.scrollX, this.units[i].posY / this.mapView.data.cellHeight * this.mapView.data.cellHeight - this.scrollY + 28, this.mapView.data.cellWidth, this.mapView.data.cellHeight, 65280, 50);
                }
            }
        }
        if (!this.placingUnit) {
            if (this.cursorBlink < 4) {
                ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(79), this.cursorCol * this.mapView.data.cellWidth - this.scrollX, this.cursorRow * this.mapView.data.cellHeight - this.scrollY + 28, 0);
            }
            else {
                ScreenGraphics.graphics.drawImage(this.uiPack1.getImage(87), this.cursorCol * this.mapView.data.cellWidth - this.scrollX - 3, this.cursorRow * this.mapView.data.cellHeight - this.scrollY + 28 - 3, 0);
            }
            ++this.cursorBlink;
            this.cursorBlink &= 0x7;
        }
        if (this.selectedUnit >= 0) {
            this.units[this.selectedUnit].drawRange();
        }
        this.drawHomeBase();
    }
    
    /**
     * Builds drawOrder by insertion so that lower y is drawn first, then draws in that order,
     * comparing enemies by posY and units by sortY. Each entry goes before the first entry with a
     * larger y, or at the end, so a unit with sortY 100 goes before an enemy at posY 120. The
     * selected unit is drawn once more at the end to stay on top. effectCount + unitCount must fit
     * in 100.
     */
    public void drawUnitsSorted() {
        this.sortNeeded = false;
        if (this.drawOrder == null) {
            this.drawOrder = new int[100];
        }
        this.drawOrderCount = 0;
        // indices from 35 upwards refer to enemies, lower ones to units
        if (this.effects != null && this.effectCount > 0) {
            for (int i = 0; i < this.effectCount; ++i) {
                for (int j = 0; j < this.drawOrderCount; ++j) {
                    if (this.effects[i].posY < ((this.drawOrder[j] < 35) ? this.units[this.drawOrder[j]].sortY : this.effects[this.drawOrder[j] - 35].posY)) {
                        this.insertDrawOrder(i + 35, j);
                        this.sortNeeded = true;
                        break;
                    }
                }
                if (!this.sortNeeded) {
                    this.drawOrder[this.drawOrderCount] = i + 35;
                    ++this.drawOrderCount;
                }
                this.sortNeeded = false;
            }
        }
        for (int i = 0; i < this.unitCount; ++i) {
            for (int j = 0; j < this.drawOrderCount; ++j) {
                if (this.units[i].sortY < ((this.drawOrder[j] < 35) ? this.units[this.drawOrder[j]].sortY : this.effects[this.drawOrder[j] - 35].posY)) {
                    this.insertDrawOrder(i, j);
                    this.sortNeeded = true;
                    break;
                }
            }
            if (!this.sortNeeded) {
                this.drawOrder[this.drawOrderCount] = i;
                ++this.drawOrderCount;
            }
            this.sortNeeded = false;
        }
        for (int i = 0; i < this.drawOrderCount; ++i) {
            if (this.drawOrder[i] < 35) {
                this.units[this.drawOrder[i]].draw();
            }
            else {
                this.effects[this.drawOrder[i] - 35].draw();
            }
        }
        if (this.selectedUnit > -1) {
            this.units[this.selectedUnit].draw();
        }
    }
    
    /**
     * Inserts entry at position and shifts later entries one place right: [a, b, c] with x
     * inserted at 1 becomes [a, x, b, c].
     */
    public void insertDrawOrder(final int entry, final int position) {
        for (int i = this.drawOrderCount; i > position; --i) {
            this.drawOrder[i] = this.drawOrder[i - 1];
        }
        this.drawOrder[position] = entry;
        ++this.drawOrderCount;
    }
    
    /**
     * Scene for state 23: pans right one cell per frame to the right edge, then returns to battle
     * with the dialogue open and escapeFlag set, which keeps paint from starting this scene again.
     */
    public void scrollToHome() {
        this.mapView.drawMap(0, 0);
        this.drawHomeBase();
        this.drawHud();
        if (this.scrollX < this.mapView.viewWidthMax() - 176) {
            this.moveCursor(3);
            return;
        }
        this.changeState(1);
        this.dialogPending = true;
        this.escapeFlag = true;
    }
    
    /**
     * Scene for state 20: pans up to the top, then right to the edge, then lets flashOn blink for
     * 23 frames before returning to battle with the dialogue open.
     */
    public void scrollTutorial() {
        this.mapView.drawMap(0, 0);
        this.drawHomeBase();
        this.drawHud();
        if (this.scrollY > 1) {
            this.moveCursor(0);
            return;
        }
        if (this.scrollX < this.mapView.viewWidthMax() - 176) {
            this.moveCursor(3);
            return;
        }
        if (this.frameIndex < 3) {
            this.flashOn = true;
        }
        else {
            this.flashOn = false;
        }
        ++this.frameIndex;
        this.frameIndex &= 0x7;
        ++this.waitTicks;
        if (this.waitTicks > 22) {
            this.waitTicks = 0;
            this.frameIndex = 0;
            this.flashOn = false;
            this.changeState(1);
            this.dialogPending = true;
        }
    }
    
    /**
     * With payments enabled and full morale not bought, starts the boss dialogue in battle while
     * fullCourageStep is 0: on stages 15 and 16 once the base has taken damage and missionTeacher
     * is 0, and on stage 17 when it is the newest stage.
     */
    public void checkFullCourage() {
        if (GameMain.paymentEnabled && !GameMain.fullMoraleBought) {
            if (GameMain.missionTeacher == 0 && (this.stageNo == 15 || this.stageNo == 16) && this.maxHp != this.curHp && GameState.fullCourageStep == 0 && !this.isEndless && this.state == 1 && GameState.fullCourageStep == 0) {
                this.waitingInput = true;
                GameState.bossFight = true;
            }
            if (GameState.unlockedStage == this.stageNo && this.stageNo == 17 && GameState.fullCourageStep == 0 && !this.isEndless && this.state == 1 && GameState.fullCourageStep == 0) {
                this.waitingInput = true;
                GameState.bossFight = true;
            }
        }
    }
    
    /**
     * Loads the boss dialogue from the "fullcourage" bank, printing any failure, and arms the
     * sequence: fullCourageStep becomes 0 while GameMain.missionTeacher is 0 or on a first play of
     * stage 17, and -1 otherwise, which checkFullCourage does not match. bossFight and
     * fullCourageDone are cleared.
     */
    public void loadFullCourage() {
        try {
            GameState.fullCourageRes = new ImageBank("fullcourage", 1, 0);
            GameState.fullCourageRes.closeStream();
        }
        catch (Exception ex) {
            System.out.println("bin fullcourage  \u4e0d\u5b58\u5728");
        }
        this.fullCourageText = new TextBlock();
        try {
            this.fullCourageText.setText(GameState.fullCourageRes.readEntry(0));
            System.out.println(new StringBuffer().append("txtFCT.getString(1)====").append(this.fullCourageText.getString(1)).toString());
        }
        catch (Exception ex) {
            System.out.println("fullcourage  \u4e0d\u5b58\u5728");
        }
        if (GameMain.missionTeacher == 0) {
            GameState.fullCourageStep = 0;
        }
        else {
            GameState.fullCourageStep = -1;
        }
        if (GameState.unlockedStage == this.stageNo && this.stageNo == 17) {
            GameState.fullCourageStep = 0;
        }
        Logger.log(new StringBuffer().append("GSPlay.iUsed17MissionTeacher===").append(GameMain.missionTeacher).toString());
        GameState.fullCourageDone = false;
        GameState.bossFight = false;
    }
    
    /**
     * True when the hero has a nonzero GameData.heroPrices entry; resetProgress keeps the joined
     * and stageCleared flags of such heroes.
     */
    public static boolean hasStageUnlock(final int index) {
        if (GameData.heroPrices[index] != 0) {
            return true;
        }
        return false;
    }
}
