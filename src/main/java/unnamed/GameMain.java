/*
 * Runs the game's front end as a frame-driven state machine. Each paint call picks a page by the
 * static state value, and that page reads GameCanvas.pressedKeyPending and draws itself. The menu
 * layer, any open dialog and a memory and frame-rate readout are then drawn on top. Pages change
 * by queuing a code with setState or goToState; applyPendingState later swaps it in, running the
 * leave work for the old page and the setup for the new one. runLoadStep builds the shared
 * GameScreen, sprite banks and text boxes in numbered steps. The same object also drives the SMS
 * plan flow (setSmsEvent, handleSmsKeys, onSmsResult), the activation bits kept through
 * GameCanvas, the daily gift and the scrolling recommend page.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

/**
 * The constructor registers this instance as Loader.callback, and GameScreen, SmsRequest and
 * SmsChannelFactory all receive it. Much of its state is static, so pages and helpers elsewhere
 * can read and queue states without holding a reference.
 */
public class GameMain implements GameCallback {
   /**
    * Menu layer. On each full transition applyPendingState calls its leave and enter, and paint
    * calls draw after every page, so it sits above the page but below the dialog.
    */
   SmsRequest menu;
   public GameCanvas canvas;
   /**
    * Created in load step 0 and shared statically. Load steps 5 and 10 and most pages here draw
    * through its panel and sheets, so step 0 must have run before they are used.
    */
   public static GameScreen game;
   /**
    * Sprite bank "raw". Its byte entry 0 fills aboutText, and entry 1 and entries from 2 upward
    * fill helpText. close is called after each batch of reads.
    */
   public static SpriteImage rawBank;
   /**
    * UI image bank read by the title, the menu and the banner animation. It is cleared each time
    * the menu starts the game page.
    */
   public static SpriteImage uiBank;
   /**
    * Current page code. Only applyPendingState changes it after the constructor sets -1, and -1
    * matches no page case, so nothing page-specific draws until a first transition is applied.
    */
   public static int state;
   /**
    * -1 means no transition is queued. setState writes here and applyPendingState consumes it at
    * the start of a later frame, so a state change requested during paint never interrupts the
    * current draw.
    */
   public static int pendingState = -1;
   /**
    * The page left by the last transition. Back keys on several pages return to it through
    * goToState(prevState), and leaveState switches on it to release the old page's resources.
    */
   public static int prevState = -1;
   /**
    * Zeroed on every full transition. The title and help pages advance it and keep only its low
    * three bits. The menu zeroes it again on each left or right move.
    */
   public static int frameCounter;
   /**
    * Zeroed on full transitions. On the recommend page it grows each frame to shrink the black
    * cover squares, and it returns to 0 whenever the shown title changes.
    */
   public static int frameTick;
   /**
    * Name that resumeMusic replays. playJingle overwrites it, and pauseMusic restores sceneMusic
    * into it, so a resume after a jingle restarts the scene track rather than the jingle.
    */
   private static String currentMusic = "";
   private static String sceneMusic = "";
   private static String logBackup = "";
   /**
    * Written by setState. It controls whether the next transition runs the leave/enter work; see
    * applyPendingState.
    */
   private static boolean fullTransition = true;
   private long lastFrameTime;
   /**
    * Indexed by keyBit results and by bit position in GameCanvas.lastHeld on the debug page.
    */
   private String[] keyNames = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "s1", "s2", "s3", "左", "右", "上", "下"};
   private TextBox helpText;
   private TextBox aboutText;
   /**
    * Shared by two pages. On the about page it is the page index and scrollUp is the page count.
    * On the help page both are zeroed each frame and set to 2 only while a scroll key is read, so
    * the arrows shift for that frame.
    */
   private int scrollDown;
   private int scrollUp;
   /**
    * Line count of whichever text box the current page shows. It bounds the row loops in drawHelp
    * and drawAbout.
    */
   private int textLineCount;
   private int selectedTab;
   /**
    * Index of the first help line shown. The up and down keys change it only while it is above 0,
    * or below textLineCount - 5, and every tab change sets it back to 0.
    */
   private int textScroll;
   private String menuTitle;
   private final int clipLeft = -32;
   private final int clipTop = -112;
   private final int clipBottom = 128;
   int[] levelIds;
   int[] bonusIds;
   /**
    * Position in menuOrder, not an item index; menuItemAt converts it. Left and right keys wrap it
    * within menuOrderLength, and applyPendingState sets it when the menu is entered.
    */
   private int selIndex;
   /**
    * Darkening level of the menu background. drawMainMenu passes fadeStep * 5 to
    * DrawUtil.fillAlpha and stops raising it at 8, so the value passed stops at 40. The title page
    * zeroes it before leaving.
    */
   private int fadeStep;
   private int bounceOffset;
   private int animFrame;
   /**
    * Position that was confirmed last on the menu. It is restored when the menu is re-entered from
    * any page other than the game (6) or the title (0).
    */
   private int prevSelIndex;
   private String[] menuItems;
   /**
    * Which choice the dialog marker sits on: true draws it beside the left label, false beside the
    * right. A confirm runs the dialogType action only while this is true.
    */
   public boolean dialogYes;
   /**
    * While true, handleDialogKeys consumes every key press and drawDialog draws the box over the
    * page, so the page underneath keeps drawing but receives no keys.
    */
   public boolean dialogActive;
   /**
    * False makes the dialog a notice: drawDialog shows a close line instead of two choices, and a
    * confirm only closes it.
    */
   public boolean dialogHasNo;
   /**
    * Action run by a yes confirm in handleDialogKeys. 0 restarts story mode, 1 leaves through
    * state 125, 2 returns to the menu, and 3 opens the recommend page.
    */
   public int dialogType;
   public String[] dialogText;
   /**
    * Each letter minus 'a' is an index into menuItems, and the string length is the number of menu
    * positions. For example, 'g' selects item 6 and 'm' item 12. menuOrderLength must be
    * recomputed whenever this string changes.
    */
   public static String menuOrder = "gabcklmedf";
   /**
    * Number of menu positions, which bounds selIndex. The constructor and applyPendingState
    * recompute it right after menuOrder is set.
    */
   public int menuOrderLength;
   private int counterA;
   /**
    * Step of the banner opening animation. drawBanners raises it each frame until it reaches 8,
    * confirm keys are ignored below 8, and each left or right move sets it back to 0 so the
    * animation replays.
    */
   private int introStep;
   private int counterB;
   /**
    * menuItems index for the current position, recomputed at the start of each menu frame.
    */
   private int selectedItem;
   private int bannerX;
   private int bannerY;
   private int bannerTargetX;
   private int bannerTargetY;
   public static int frameTotal = 0;
   public static Palette[] palettes;
   private String bannerText;
   private Image logoImage;
   private Image lastImage;
   /**
    * Read by handleDefault after a successful payment: 2 returns to the menu, and any other value
    * starts the game page at scene 1.
    */
   public static byte pendingAction = -1;
   public static boolean purchaseDone = false;
   public SmsChannel paymentHandler;
   /**
    * Set to 1 and passed to GameCanvas.writeByte with 1777 on a successful payment that was not
    * already active. The failure path sets it to 0 without writing.
    */
   public static byte payState = 0;
   /**
    * Line-break table built by TextBox.lineBreaks for the payment and recharge texts. Entry 0 is
    * the line count that drawWrappedText and drawRechargePage read.
    */
   private byte[] textWidths;
   private int scrollY;
   private int scrollOffset;
   private boolean logoDone;
   private boolean exitDone;
   /**
    * How many copies of the reference glyph fit across 176 pixels; set once in the static block.
    */
   static final int lineWidth;
   public QqNet qqNet;
   public static boolean isTesting = false;
   public static SpriteImage recImage;
   public TextBox ui;
   public String smsTextLong;
   public String smsTextShort;
   public String[] smsTexts;
   /**
    * Messages shown by grantPackOne to grantPackFour, indexed by SMS plan 0 to 3.
    */
   public static final String[] rewardTexts;
   public static int highlightColor;
   public static int sessionIndex;
   private SmsSender smsSender;
   /**
    * Activation bit set in which bit i stands for plan i, mirrored by activatedGame,
    * activated3000, activatedJili and activatedFullCourage. checkActivated reloads it through
    * GameCanvas.readValue(4, 0) before testing a bit.
    */
   public static int activeFlags;
   /**
    * Count of successful sends for plan 0 on sender type 0. onSmsResult adds one per success and
    * reports success once it reaches 2. activateGame shows it as the sent count and 2 - smsCount
    * as the number still needed.
    */
   public static int smsCount;
   public static int smsPlanId;
   public static int smsSent;
   public static boolean activatedGame;
   public static boolean activated3000;
   public static boolean activatedJili;
   public static boolean activatedFullCourage;
   public static boolean netReady;
   public static boolean smsFirstTime;
   /**
    * Bit form of hasReward1, hasReward2 and hasReward3 as 1, 2 and 4. saveActivation packs it and
    * readActivation unpacks it.
    */
   public static int rewardFlags;
   public static boolean hasReward1;
   public static boolean hasReward2;
   public static boolean hasReward3;
   public static boolean dailyRewardDone;
   /**
    * Plan being offered or sent, 0 to 3. It selects the offer text, the message sendSms sends and
    * the reward granted. It stays -1 until setSmsEvent is called with status 0.
    */
   public static byte smsIndex;
   /**
    * Step of the SMS page: 0 offer, 1 sending, 2 one of two sent, 3 failed, 4 succeeded.
    * setSmsEvent sets it and runs that step's entry work, and drawSmsSoftKeys and handleSmsKeys
    * switch on it every frame.
    */
   public static byte smsStatus;
   public static boolean extraFlag;
   private final String[] relationLabels;
   public static int paymentPrice;
   public int scrollX;
   /**
    * Set to 1 after a left press and 2 after a right press on the recommend page. drawBanner moves
    * that side's arrow 5 pixels outward. It is reset before the keys are read, so the nudge shows
    * for one frame only.
    */
   private static int pressDirection;
   private static int defaultPage;
   boolean exitPath;
   /**
    * Recommended title shown, 1 to 3. The title text, the recTexts row (recIndex - 1), the preview
    * image (12 + recIndex - 1) and the app property "Tj" + recIndex + "Url" all follow it.
    */
   private int recIndex;
   private int animPhase;
   private int bannerTimer;
   private final int rowHeight;
   private String[][] recTexts;
   boolean introDone;
   int trackLeft;
   int trackTop;
   int trackRight;
   int trackBottom;
   /**
    * Sixteen two-pixel dots that chase each other around the preview frame. Index 0 is the head,
    * and each step every other dot copies the one ahead of it. The array is built on the first
    * large-screen frame.
    */
   int[][] trailPoints;
   int dirX;
   int dirY;
   final int pageCountA;
   final int pageCountB;
   /**
    * Day code last recorded, read through GameCanvas.readValue(5972, 0) by checkDate. Claiming the
    * gift sets it to today.
    */
   public static int lastDay;
   /**
    * Day code from checkDate, computed as month * 100 + day of month.
    */
   public static int today;
   public static boolean dayChanged;
   public static byte lastAction;
   public static boolean resultShown;
   public static boolean giftClaimed;
   public static byte unusedByte;
   public static byte usedMissionTeacher;
   public static boolean startPromptEnabled;
   public static int shadowColor = 16777215;
   public static NetChallenge challenge = new NetChallenge();
   /**
    * 0 or 2 pixels. tickArrow cycles it, and drawBouncing shifts images by it in their direction.
    */
   public static int shakeOffset;
   public static int shakeTick;
   private Image giftImage;

   /**
    * Only fills tables and defaults here; sprite banks, text boxes and GameScreen come later
    * through runLoadStep. Because state starts at -1, no page draws until a transition is applied.
    */
   public GameMain(GameCanvas canvas) {
      this.levelIds = new int[]{5, 8, 11, 14, 17, 20, 23, 26, 29, 32, 35, 38, 41, 44, 47, 50, 53, 56, 59, 62, 65, 68, 71, 74, 77, 80, 83, 86, 89, 92, 95, 98, 101, 104, 107};
      this.bonusIds = new int[]{3, 7, 15, 11, 19};
      // Indexed through menuItemAt, so this order must stay in step with the letters used in
      // menuOrder.
      this.menuItems = new String[]{"故事模式", "挑战模式", "游戏设置", "游戏关于", "游戏帮助", "退出游戏", "继续游戏", "重新游戏", "QQ积分查询", "更多游戏", "QQ社区", "积分榜单", "QQ游戏中心", "精品游戏推荐"};
      this.menuOrderLength = menuOrder.length();
      this.counterA = 0;
      this.introStep = 0;
      this.counterB = 0;
      this.selectedItem = 0;
      this.bannerX = -32;
      this.bannerY = -112;
      this.bannerTargetX = -32;
      this.bannerTargetY = -50;
      this.bannerText = "哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用" + 12 + "元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";
      this.scrollY = 0;
      this.scrollOffset = 0;
      this.smsTextLong = "";
      this.smsTextShort = "";
      // Entry 0 is the plan 0 text, which activateGame overwrites with the short or long version
      // for the sender type. Entries 1 to 3 are fixed texts that showSmsPlan1 to showSmsPlan3
      // show.
      this.smsTexts = new String[]{this.smsTextLong, "乱世三国，只有元宝才能成就真豪杰！立即天降3000元宝，挥斥方遒，只需支付信息费1元，需发送1条短信，1元/条（不含通信费）", "快让我们的小宇宙一起爆发吧！每个武将可激励至五层境界，只需支付信息费1元，需发送1条短信，1元/条（不含通信费）", "我军始终保持高昂士气，青龙、白虎、朱雀、玄武四大神兽技能无限释放，战场成为你家的收割场，只需支付信息费2元，需发送1条短信，2元/条（不含通信费）"};
      this.relationLabels = new String[]{"好友", "仇家", "相近", "高手"};
      this.scrollX = 142;
      this.exitPath = false;
      this.recIndex = 1;
      this.rowHeight = 22;
      this.recTexts = new String[][]{{"塔防顶尖国际大", "作，最热门即时", "战略游戏！"}, {"黄金、钻石、", "宝物，还有靓丽", "美女，随便抓噢!"}, {"哆啦A梦古巴比", "伦探险！神奇道", "具对抗终极邪恶"}};
      this.introDone = true;
      this.trackLeft = 0;
      this.trackTop = 0;
      this.trackRight = 0;
      this.trackBottom = 0;
      this.dirX = 0;
      this.dirY = 0;
      this.pageCountA = 2;
      this.pageCountB = 3;
      this.canvas = canvas;
      state = -1;
      this.menu = new SmsRequest(this);
      Loader.callback = this;
      logSettings();
   }

   public static void logSettings() {
      Logger.log("");
      Logger.log("/******************* Setting(start) *******************/");
      Logger.log("Current debug pri : " + Logger.levelName((byte)0));
      Logger.log("isGJ : " + false);
      Logger.log("isTB : " + false);
      Logger.log("/******************** Setting(end)  *******************/");
      Logger.log("");
   }

   // Runs one loading step; the step is selected by code / 10.
   public void runLoadStep(int code) throws IOException {
      // Codes are grouped by tens: 0 to 9 run step 0, 10 to 19 step 1, 50 to 59 step 5 and so on.
      // Codes 30 to 49, 70 to 99 and 110 and above match no case and do nothing; for example, code
      // 57 runs step 5.
      switch(code / 10) {
      case 0:
         // the device model code is fixed for this build
         switch(7014243) {
         case 6555144:
         case 7538432:
            MenuText.deviceType = 1;
            break;
         case 6619138:
         case 7014288:
         case 7209075:
         case 7238512:
         case 7434494:
         case 7733256:
            MenuText.deviceType = 0;
            break;
         case 6619142:
         case 6620800:
            MenuText.deviceType = 6;
            break;
         case 6619234:
            MenuText.deviceType = 4;
            break;
         case 7013638:
            MenuText.deviceType = 3;
            break;
         // The switch value 7014243 lands in this group, so in this build deviceType always
         // becomes 2.
         case 7014243:
         case 7239184:
            MenuText.deviceType = 2;
            break;
         case 5134336:
            MenuText.deviceType = 5;
            break;
         default:
            break;
         }

         // Later steps 5 and 10 call into game, so step 0 must run before them.
         game = new GameScreen(this);
         break;
      case 1:
         this.loadResources();
         break;
      case 2:
         this.onResume();
         break;
      case 5:
         // Without a save, this is a first run: it keeps the volume chosen on the splash and
         // writes an initial save.
         if(GameCanvas.hasSaveData) {
            game.loadGame();
            break;
         }

         saveVolume();
         game.saveGame();
         break;
      case 6:
         Logger.log("initQQ");
         this.initGame();
         break;
      case 10:
         // A throwaway Enemy with arguments 0 and 1 is built only so that its loadResources runs;
         // the reference is dropped straight after.
         Enemy portrait = new Enemy(0, 1, game);
         portrait.loadResources();
         break;
      default:
         break;
      }

   }

   public void loadResources() throws IOException {
      Logger.log("loading.....", (byte)1);
      // GameCanvas data is loaded first, before the sprite banks and text boxes are read.
      GameCanvas.loadData();
      this.initLevelTables();
      rawBank = new SpriteImage("raw", 9, 0);
      rawBank.close();
      uiBank = new SpriteImage("ui00", 24, 24);
      uiBank.close();
      System.out.println("binGP new is not null");

      this.helpText = new TextBox();
      // helpText starts with raw entry 1; the help page later replaces it with entry selectedTab +
      // 2.
      this.helpText.load(rawBank.getBytes(1));
      this.aboutText = new TextBox();
      this.aboutText.load(rawBank.getBytes(0));
      if(this.textLineCount % 6 != 0) {
         ++this.scrollUp;
      }

      rawBank.close();
   }

   public void onResume() {
   }

   /**
    * Applies the volume to the sound now playing and stores it in the save record.
    */
   public static void saveVolume() {
      if(GameCanvas.currentSound != null) {
         GameCanvas.currentSound.applyVolume();
      }

      // soundLevel is cast to a byte for GameCanvas.writeByte with 5889; the levels used (0, 1,
      // 30, 60, 100) all fit in a byte.
      GameCanvas.writeByte((byte)GameCanvas.soundLevel, 5889);
      GameCanvas.saveFile();
   }

   /**
    * Plays a scene's music; it is remembered so a pause can resume it.
    */
   public static void playMusic(String name) {
      sceneMusic = name;
      currentMusic = name;
      play(name, false);
   }

   /**
    * Plays a jingle in place of the music until the next scene music.
    */
   public static void playJingle(String name) {
      currentMusic = name;
      play(name, false);
   }

   public static void stopMusic() {
      GameCanvas.stopSound();
   }

   /**
    * Plays a key effect; a sound that is still playing keeps playing.
    */
   public static void playSound(String name) {
      play(name, true);
   }

   private static void play(String name, boolean keepPlaying) {
      // Volume 0 creates no player at all. The callers have already updated currentMusic, so
      // resumeMusic still knows the track once sound is turned back on.
      if(GameCanvas.soundLevel == 0) {
         return;
      }

      try {
         // A failure from startSound is logged and dropped, so a bad sound never stops the frame.
         GameCanvas.startSound(new SoundPlayer(name), keepPlaying);
      } catch (Exception e) {
         Logger.log(e);
      }
   }

   public static void resetState() {
   }

   /**
    * Goes through playMusic, so the resumed name also becomes sceneMusic.
    */
   public void resumeMusic() {
      playMusic(currentMusic);
   }

   public void pauseMusic() {
      currentMusic = sceneMusic;
      stopMusic();
      resetState();
   }

   public void onKeyRelease(int code) {
   }

   public void onKeyRepeat(int code) {
   }

   public void onShow() {
   }

   /**
    * Maps a key code to the bit position that indexes keyNames. '0' to '9' (48 to 57) give 0 to 9,
    * '*' (42) 10, '#' (35) 11, -6, -7 and -5 give 12, 13 and 14, and -3, -4, -1 and -2 give 15 to
    * 18. Any other code gives -1. For example, -4 gives 16, whose keyNames entry is the
    * right-arrow label.
    */
   public int keyBit(int code) {
      if(code >= 48 && code <= 57) {
         return code - 48;
      } else {
         switch(code) {
         case -7:
            return 13;
         case -6:
            return 12;
         case -5:
            return 14;
         case -4:
            return 16;
         case -3:
            return 15;
         case -2:
            return 18;
         case -1:
            return 17;
         case 35:
            return 11;
         case 42:
            return 10;
         default:
            return -1;
         }
      }
   }

   // Switches to the pending state, leaving the old one and preparing the new one.
   public void applyPendingState() {
      // pendingState is reset to -1 below, so a second call in the same frame does nothing.
      if(pendingState >= 0) {
         // prevState is recorded even for a partial transition, so Back keys on the new page
         // return to the page before it.
         prevState = state;
         state = pendingState;
         pendingState = -1;
         // A transition queued with setState(x, false) only swaps the state variables. leaveState,
         // menu.leave/enter, the counter and key reset and the per-state setup are all skipped,
         // and fullTransition goes back to true so the next transition runs in full.
         if(!fullTransition) {
            fullTransition = true;
         } else {
            // Counters restart so each page's frame-based animation begins at zero.
            frameCounter = 0;
            frameTick = 0;
            GameCanvas.clearButtons();
            // leaveState runs before the setup below, so the old page releases recImage, the
            // result image or the gift image before the new page loads anything.
            this.leaveState();
            if(state == 125) {
               // Entering state 125 runs initPayment, whose case for 125 marks the canvas inactive
               // and calls exitGame.
               this.initPayment();
            }

            switch(state) {
            case 0:
               playMusic("opening");
               break;
            case 2:
               // With unlockedStage 1 the menu has seven entries and drops 'g' (continue) along
               // with the QQ entries; 'c' is the settings page.
               if(GameScreen.unlockedStage == 1) {
                  menuOrder = "abcmedf";
               } else {
                  menuOrder = "gabcmedf";
               }

               this.menuOrderLength = menuOrder.length();
               playMusic("opening");
               // Returning from the game (6) or the title page (0) starts at the first item. Any
               // other page restores the item that was confirmed last.
               if(prevState != 6 && prevState != 0) {
                  this.selIndex = this.prevSelIndex;
               } else {
                  this.selIndex = 0;
               }
               break;
            case 3:
               playMusic("map");
               this.selectedTab = 0;
               this.scrollDown = 0;
               this.textScroll = 0;

               // If loading fails, helpText keeps its previous content and lineCount is read from
               // that.
               try {
                  // Help tab 0 is raw entry 2, matching drawHelp's selectedTab + 2.
                  this.helpText.load(rawBank.getBytes(2));
                  this.helpText.setWrap(128, '\n');
               } catch (Exception e) {
                  ;
               }

               this.textLineCount = this.helpText.lineCount;
               // The page count is lines / 6 + 1; for example, 14 lines give 3 pages.
               this.scrollUp = this.helpText.lineCount / 6 + 1;
               break;
            case 4:
               playMusic("map");
               break;
            case 6:
               // The game page gets a frame delay of 100. The check after this switch sets 70 for
               // every page except the game and the title.
               GameData.frameDelay = 100;
               break;
            case 9:
               playMusic("map");

               try {
                  // The about text is reloaded on each entry, which also replaces the gift text
                  // that showGiftBox puts into the same TextBox.
                  this.aboutText.load(rawBank.getBytes(0));
               } catch (Exception e) {
                  Logger.log("cant find binraw.0  for about");
               }

               rawBank.close();
               this.scrollDown = 0;
               this.textLineCount = this.aboutText.lineCount;
               // Pages of six lines: for example, 20 lines give 20 / 6 + 1 = 4 pages, and
               // drawAbout wraps scrollDown within that count.
               this.scrollUp = this.aboutText.lineCount / 6 + 1;
               break;
            case 35:
               // The jingle replaces the music, and pauseMusic can later restore the scene track.
               playJingle("gameover");
               game.panel.loadResultImage();
               break;
            case 37:
               stopMusic();
               // The recommend page starts in silence, with its index, banner timer and scroll
               // reset by initRecommend.
               this.initRecommend();
               break;
            case 38:
               this.showGiftBox();
               break;
            default:
               break;
            }

            // menu.enter runs after the per-state setup, so it sees the menuOrder and selIndex
            // chosen for this page.
            this.menu.enter();
            if(state != 6 && state != 0 && GameData.frameDelay != 70) {
               GameData.frameDelay = 70;
            }

         }
      }
   }

   /**
    * Undoes the setup of prevState. State 2 clears recImage, which the menu's bar used. 35
    * releases the result image and 38 drops the gift image. 17 reactivates the canvas that sendSms
    * deactivates.
    */
   private void leaveState() {
      this.menu.leave();
      switch(prevState) {
      case 0:
         GameCanvas.clearButtons();
         break;
      case 2:
         recImage.clear();
         break;
      case 17:
         GameCanvas.setActive(true);
         break;
      case 35:
         game.panel.clearResultImage();
         break;
      case 38:
         this.hideGiftBox();
         break;
      default:
         break;
      }

   }

   /**
    * Always queues a full transition.
    */
   public void goToState(int newState) {
      setState(newState, true);
   }

   /**
    * Only the last call before the next applyPendingState counts, since pendingState is
    * overwritten. With full false, the switch skips leave/enter work.
    */
   public static void setState(int newState, boolean full) {
      fullTransition = full;
      pendingState = newState;
   }

   /**
    * Drawn at x 6, y 201 with anchor 20 (top-left), so the label grows rightward from the left
    * edge.
    */
   public static void drawLeftSoftKey(String text, int color) {
      GameCanvas.screenGraphics.setColor(color);
      GameCanvas.screenGraphics.drawString(text, 6, 201, 20);
   }

   /**
    * Drawn at x 170, y 201 with anchor 24 (top-right), so the label grows leftward from the right
    * edge.
    */
   public static void drawRightSoftKey(String text, int color) {
      GameCanvas.screenGraphics.setColor(color);
      GameCanvas.screenGraphics.drawString(text, 170, 201, 24);
   }

   public void paint(Graphics graphics) {
      // The shake cycle advances once per frame, before any page draws with shakeOffset.
      tickArrow();
      // States 120 to 125 have no case in the switch below, so this overlay plus the menu layer
      // and dialog are all they show.
      this.drawStateOverlay(graphics);
      // handleDialogKeys runs before the per-state handler and overwrites pressedKeyPending with
      // the no-key value while a dialog is open. The state below therefore never sees a key the
      // dialog used.
      this.handleDialogKeys();
      switch(state) {
      case 0:
         this.drawTitle();
         break;
      case 2:
         this.drawMainMenu(graphics);
         break;
      case 3:
         this.drawHelp(graphics);
         break;
      case 4:
         this.drawSettings();
         break;
      case 6:
         // Each game frame runs any queued scene, then input, then drawing, then timers, in that
         // order.
         game.runPendingScene();
         game.handleInput();
         game.paint(graphics);
         game.tickTimers();
         break;
      case 9:
         this.drawAbout(graphics);
         break;
      case 11:
         this.drawDebug(graphics);
         break;
      case 17:
         // The step's prompt buttons are refreshed before the key is handled, so a step change
         // caused by this key is drawn next frame.
         this.drawSmsSoftKeys();
         // ui is aboutText after initGame, and its visibility is the showAll flag that gates
         // sending.
         this.handleSmsKeys(GameCanvas.pressedKeyPending, this.ui.isVisible());
         break;
      case 35:
         if(!GameScreen.netChallenge) {
            game.panel.drawChallengeResult();
         } else {
            game.panel.paintNetChallengeResult();
         }

         game.panel.handleChallengeResultInput();
         break;
      case 37:
         this.drawRecommendPage(graphics, 176, 220);
         break;
      case 38:
         this.drawDailyGift();
         this.handleDailyGift();
         break;
      default:
         break;
      }

      // Drawn after the page so the menu layer and dialog stay on top.
      this.menu.draw();
      this.drawDialog(this.dialogText);
      graphics.setColor(0);
      // Readout of used heap and total heap at the top-left, drawn on every page.
      graphics.drawString(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() + "," + Runtime.getRuntime().totalMemory(), 0, 0, 0);
      // The check avoids dividing by zero when two frames start in the same millisecond. The rate
      // is 1000 / elapsed ms; for example, 50 ms gives 20.
      if(System.currentTimeMillis() - this.lastFrameTime != 0L) {
         graphics.drawString(Long.toString(1000L / (System.currentTimeMillis() - this.lastFrameTime)), 240, 0, 24);
      }

      this.lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Right keys raise soundLevel one step and left keys lower it, and each change is written at
    * once through saveVolume. Right soft (-7) returns to prevState, and the settings panel draws
    * every frame.
    */
   private void drawSettings() {
      switch(GameCanvas.pressedKeyPending) {
      case -7:
         this.goToState(prevState);
         break;
      case -4:
      case 54:
         // The volume steps are 0/1, 30, 60 and 100; any other value below 100 is left unchanged,
         // although saveVolume still runs.
         if(GameCanvas.soundLevel < 100) {
            if(GameCanvas.soundLevel <= 1) {
               GameCanvas.soundLevel = 30;
            } else if(GameCanvas.soundLevel == 30) {
               GameCanvas.soundLevel = 60;
            } else if(GameCanvas.soundLevel == 60) {
               GameCanvas.soundLevel = 100;
            }

            saveVolume();
            // Only raising the level replays the map music, so the new volume is heard.
            playMusic("map");
         }
         break;
      case -3:
      case 52:
         // Levels 0 and 1 count as silent, so a left press does nothing there. From 30 the level
         // drops straight to 0.
         if(GameCanvas.soundLevel > 1) {
            if(GameCanvas.soundLevel == 100) {
               GameCanvas.soundLevel = 60;
            } else if(GameCanvas.soundLevel == 60) {
               GameCanvas.soundLevel = 30;
            } else if(GameCanvas.soundLevel == 30) {
               GameCanvas.soundLevel = 0;
            }

            saveVolume();
         }
         break;
      default:
         break;
      }

      game.panel.paintGameSettings();
   }

   /**
    * Key test page. It shows the last key code and the names of the keys set in
    * GameCanvas.lastHeld; the '0' key (48) returns to the menu.
    */
   private void drawDebug(Graphics graphics) {
      GameCanvas.fillBackground(0);
      graphics.setColor(16777215);
      graphics.drawString("键值：" + GameCanvas.currentKey, 88, 20, 17);
      String keys = "";

      for(int bit = 0; bit < 20; ++bit) {
         // A bit index here is the same as a keyBit result. keyNames has 19 entries, so bit 19
         // has no name and is skipped by the length check.
         if((GameCanvas.lastHeld >> bit & 1) > 0 && bit < this.keyNames.length) {
            keys = keys + this.keyNames[bit] + ",";
         }
      }

      graphics.drawString(keys, 88, 110, 17);
      switch(GameCanvas.pressedKeyPending) {
      case 48:
         this.goToState(2);
         break;
      default:
         break;
      }

      this.drawOverlay(graphics);
   }

   private void drawTitle() {
      // Any key other than the no-key value leaves the title page. The images still draw this frame.
      if(GameCanvas.pressedKeyPending != GameCanvas.noKey) {
         this.fadeStep = 0;
         this.goToState(2);
      }

      GameCanvas.screenGraphics.drawImage(uiBank.getImage(19), 0, 0, 0);
      GameCanvas.screenGraphics.drawImage(uiBank.getImage(23), 88, 215, 33);
      GameCanvas.screenGraphics.drawImage(uiBank.getImage(22), 98, 5, 17);
      // frameCounter cycles 0 to 7, so the prompt shows for four frames and hides for four.
      if(frameCounter < 4) {
         // Four black copies offset by one pixel in each direction outline the white copy drawn
         // last.
         GameCanvas.screenGraphics.setColor(0);
         GameCanvas.screenGraphics.drawString("按任意键开始", 87, 170, 17);
         GameCanvas.screenGraphics.drawString("按任意键开始", 89, 170, 17);
         GameCanvas.screenGraphics.drawString("按任意键开始", 88, 171, 17);
         GameCanvas.screenGraphics.drawString("按任意键开始", 88, 169, 17);
         GameCanvas.screenGraphics.setColor(16777215);
         GameCanvas.screenGraphics.drawString("按任意键开始", 88, 170, 17);
      }

      ++frameCounter;
      frameCounter &= 7;
   }

   private void drawHelp(Graphics graphics) {
      this.scrollDown = 0;
      this.scrollUp = 0;
      switch(GameCanvas.pressedKeyPending) {
      case -7:
         this.goToState(prevState);
         break;
      case -4:
      case 54:
         // Going right skips tab 2 by turning it into 3, and going left turns it into 1, so the
         // keys never select tab 2.
         this.selectedTab = GameCanvas.wrapIncrement(this.selectedTab, 6, true);
         if(this.selectedTab == 2) {
            this.selectedTab = 3;
         }

         try {
            // A failed load leaves the previous text in helpText, yet textScroll and textLineCount
            // are still reset below.
            this.helpText.load(rawBank.getBytes(this.selectedTab + 2));
            this.helpText.setWrap(128, '\n');
         } catch (Exception e) {
            ;
         }

         this.textScroll = 0;
         this.textLineCount = this.helpText.lineCount;
         break;
      case -3:
      case 52:
         this.selectedTab = GameCanvas.wrapDecrement(this.selectedTab, 6, true);
         if(this.selectedTab == 2) {
            this.selectedTab = 1;
         }

         try {
            this.helpText.load(rawBank.getBytes(this.selectedTab + 2));
            this.helpText.setWrap(128, '\n');
         } catch (Exception e) {
            ;
         }

         this.textScroll = 0;
         this.textLineCount = this.helpText.lineCount;
         break;
      default:
         break;
      }

      // Scrolling reads GameCanvas.currentKey, while the tab keys above read pressedKeyPending.
      switch(GameCanvas.currentKey) {
      case -2:
      case 56:
         if(this.textScroll < this.textLineCount - 6 + 1) {
            this.textScroll = GameCanvas.wrapIncrement(this.textScroll, this.textLineCount - 6 + 2, false);
         }

         this.scrollUp = 2;
         break;
      case -1:
      case 50:
         if(this.textScroll > 0) {
            this.textScroll = GameCanvas.wrapDecrement(this.textScroll, this.textLineCount - 6 + 2, false);
         }

         this.scrollDown = 2;
         break;
      default:
         break;
      }

      game.panel.paintHelpScreen();
      graphics.setColor(10240553);
      if(this.textScroll > 0) {
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 75, 59 - this.scrollDown, 3);
         game.addArrowButton(50, 107, 59 - this.scrollDown);
      }

      if(this.textScroll < this.textLineCount - 6 + 1) {
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 75, 279 + this.scrollUp + 10 - 112, 0);
         game.addArrowButton(56, 107, 279 + this.scrollUp + 10);
      }

      if(GameCanvas.currentKey != -3 && GameCanvas.currentKey != 52) {
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 19, 31, 5);
      } else {
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 17, 31, 5);
         game.addArrowButton(52, 49, 31);
      }

      if(GameCanvas.currentKey != -4 && GameCanvas.currentKey != 54) {
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 134, 31, 6);
      } else {
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 136, 31, 6);
         game.addArrowButton(54, 168, 31);
      }

      int y = 56;
      switch(this.selectedTab) {
      case 0:
         this.menuTitle = "游戏简介";
         break;
      case 1:
         this.menuTitle = "操作说明";
         break;
      case 2:
         this.menuTitle = "兵种介绍";
         break;
      case 3:
         this.menuTitle = "属性介绍";
         break;
      case 4:
         this.menuTitle = "宝物介绍";
         break;
      case 5:
         this.menuTitle = "宝玉介绍";
         break;
      case 6:
         this.menuTitle = "特殊武将";
         break;
      default:
         break;
      }

      GameCanvas.screenGraphics.drawString(this.menuTitle, 88, y - 20 + 3, 17);
      y += 27;
      int hit = -1;
      // Rows and unit pictures are clipped to a 176 x 88 band from y 83; the full clip is restored
      // after the loop.
      graphics.setClip(0, y, 176, 88);
      if(this.selectedTab == 6) {
         this.drawPanel2(y - (this.textScroll - 2) * 18);
      } else if(this.selectedTab == 2) {
         this.drawUnitList(y - this.textScroll * 18);
      }

      int row = this.textScroll;

      // At most six rows are drawn, starting at textScroll and stopping early at the last line.
      for(int line = 0; line < 6 && row < this.textLineCount; ++line, ++row) {
         if(this.selectedTab == 4) {
            for(int k = 0; k < this.levelIds.length; ++k) {
               if(row == this.levelIds[k] + 5) {
                  hit = k;
                  break;
               }
            }

            if(hit > -1) {
               hit = -1;
            }
         } else if(this.selectedTab == 5) {
            for(int k = 0; k < this.bonusIds.length; ++k) {
               if(row == this.bonusIds[k] - 1) {
                  hit = k + 35;
                  break;
               }
            }

            if(hit > -1) {
               hit = -1;
            }
         }

         GameCanvas.screenGraphics.drawString(this.helpText.getString(row), 25, y, 0);
         y += 18;
      }

      graphics.setClip(0, 0, 176, 220);
      ++frameCounter;
      frameCounter &= 7;
   }

   /**
    * Lays out a three-column grid at x 60, 120 and 180, 90 pixels per row from y + 45, with arrows
    * between the columns of the first five rows. The last two entries follow at 108-pixel spacing.
    * drawUnit skips any entry whose y falls outside 0 to 270, which is how scrolling hides rows.
    */
   private void drawUnitList(int y) {
      this.drawUnit(136, UnitTable.unitNames[3], 60, 45 + y);
      this.drawUnit(64, UnitTable.unitNames[1], 120, 45 + y);
      this.drawUnit(1351, UnitTable.unitNames[26], 180, 45 + y);
      this.drawUnit(941, UnitTable.unitNames[17], 60, 45 + y + 90);
      this.drawUnit(1709, UnitTable.unitNames[31], 120, 45 + y + 90);
      this.drawUnit(467, UnitTable.unitNames[8], 180, 45 + y + 90);
      this.drawUnit(212, UnitTable.unitNames[5], 60, 45 + y + 180);
      this.drawUnit(880, UnitTable.unitNames[15], 120, 45 + y + 180);
      this.drawUnit(521, UnitTable.unitNames[9], 180, 45 + y + 180);
      this.drawUnit(1005, UnitTable.unitNames[19], 60, 45 + y + 270);
      this.drawUnit(162, UnitTable.unitNames[4], 120, 45 + y + 270);
      this.drawUnit(912, UnitTable.unitNames[16], 180, 45 + y + 270);
      this.drawUnit(835, UnitTable.unitNames[14], 60, 45 + y + 360);
      this.drawUnit(1639, UnitTable.unitNames[30], 120, 45 + y + 360);
      this.drawUnit(566, UnitTable.unitNames[10], 180, 45 + y + 360);
      this.drawUnit(1042, "舞娘", 60, 45 + y + 450);
      this.drawUnit(1326, UnitTable.unitNames[25], 60, 45 + y + 558);
      this.drawUnit(600, UnitTable.unitNames[11], 60, 45 + y + 666);

      for(int k = 0; k < 5; ++k) {
         GameCanvas.screenGraphics.drawString("->", 87, y + 25 + 90 * k, 0);
         GameCanvas.screenGraphics.drawString("->", 147, y + 25 + 90 * k, 0);
      }

   }

   private void drawPanel2(int y) {
   }

   /**
    * Places frame id of Tower.dataCache at x - (frameWidth - anchorX) and y - anchorY, then
    * centres the label 2 pixels below y.
    */
   private void drawUnit(int id, String text, int x, int y) {
      if(y >= 0 && y <= 270) {
         Tower.dataCache.setFrame(id);
         Tower.dataCache.draw(x - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), y - Tower.dataCache.getAnchorY(), 0);
         GameCanvas.screenGraphics.drawString(text, x, y + 2, 17);
      }
   }

   private void drawMainMenu(Graphics graphics) {
      // First key pass. Up (-1) and down (-2) cycle GameScreen.unlockedStage through 1 to 30, '#'
      // (35) opens the daily gift page (38), and '*' (42) opens the SMS page (17) for plan 0.
      switch(GameCanvas.pressedKeyPending) {
      case -2:
         --GameScreen.unlockedStage;
         if(GameScreen.unlockedStage < 1) {
            GameScreen.unlockedStage = 30;
         }

         System.out.println("maxLevel==" + GameScreen.unlockedStage);
         break;
      case 35:
         this.goToState(38);
         break;
      case -1:
         ++GameScreen.unlockedStage;
         if(GameScreen.unlockedStage > 30) {
            GameScreen.unlockedStage = 1;
         }

         System.out.println("maxLevel==" + GameScreen.unlockedStage);
         break;
      case 42:
         this.goToState(17);
         // setSmsEvent(0, 0) runs activateGame now, which may set unlockedStage to 4; the next
         // line then sets 17, so 17 is what remains.
         this.setSmsEvent((byte)0, (byte)0);
         GameScreen.unlockedStage = 17;
         break;
      default:
         break;
      }

      // The item is resolved through menuOrder before the keys are read. A left or right press
      // moves selIndex for the next frame, while a confirm in this frame acts on the item
      // currently shown.
      this.selectedItem = menuItemAt(this.selIndex);
      int cmd = -1;
      switch(GameCanvas.pressedKeyPending) {
      case -7:
         // The right soft key opens a yes/no dialog of type 3, whose yes opens the recommend page.
         this.dialogText = TextBox.splitLines("部分机型在下载游戏时会退出游戏，确定？", '\n', 143);
         this.dialogYes = false;
         this.dialogActive = true;
         this.dialogHasNo = true;
         this.dialogType = 3;
         break;
      case -6:
      case -5:
      case 53:
         // Confirm keys are ignored until the banner animation reaches step 8. prevSelIndex keeps
         // this position so a return to the menu restores it.
         if(this.introStep >= 8) {
            cmd = this.selectedItem;
            this.prevSelIndex = this.selIndex;
            playSound("anjian");
         }

         System.out.println("isel==" + this.selIndex + "cmd===" + cmd + "prevSel==" + this.prevSelIndex);
         break;
      case -4:
      case 54:
         if(this.dialogActive) {
            this.dialogYes = false;
            break;
         }

         frameCounter = 0;
         this.introStep = 0;
         playSound("anjian");
         // Right moves to the next position and left to the previous, wrapping over
         // menuOrderLength. Both restart the banner animation from step 0.
         this.selIndex = GameCanvas.wrapIncrement(this.selIndex, this.menuOrderLength, true);
         break;
      case -3:
      case 52:
         if(this.dialogActive) {
            this.dialogYes = true;
            break;
         }

         frameCounter = 0;
         this.introStep = 0;
         playSound("anjian");
         this.selIndex = GameCanvas.wrapDecrement(this.selIndex, this.menuOrderLength, true);
         break;
      default:
         break;
      }

      // Dispatches on the menuItems index, not the position. For example, with menuOrder
      // "gabcmedf", position 0 is 'g', item 6, which resumes the game at scene 0 without the
      // restart dialog.
      switch(cmd) {
      case 0:
         // With unlockedStage 1 there is no progress to lose, so story mode starts at once.
         // Otherwise a confirm dialog (type 0) asks first.
         if(GameScreen.unlockedStage == 1) {
            // goToState only queues state 6, while requestScene and the bank clear run at once in
            // this frame.
            this.goToState(6);
            game.endlessMode = false;
            game.requestScene(0);
            uiBank.clear();
            break;
         }

         this.dialogText = TextBox.splitLines("是否删除已有游戏记录并重新开始游戏？", '\n', 143);
         this.dialogYes = false;
         this.dialogActive = true;
         this.dialogHasNo = true;
         this.dialogType = 0;
         break;
      case 1:
         if(activatedGame) {
            ;
         }

         if(activatedGame) {
            // The challenge menu offers the endless run, the network challenge and the player
            // info page.
            this.goToState(6);
            game.requestScene(28);
            uiBank.clear();
            break;
         }

         this.dialogText = TextBox.splitLines("此模式尚未开启,请选择内容精彩的故事模式进入游戏", '\n', 143);
         this.dialogActive = true;
         this.dialogHasNo = false;
         break;
      case 2:
         // Item 2 opens the settings page (4), item 3 the about page (9) and item 4 the help page
         // (3); item numbers and state numbers do not line up.
         this.goToState(4);
         break;
      case 3:
         this.goToState(9);
         break;
      case 4:
         this.goToState(3);
         break;
      case 5:
         this.goToState(37);
         // exitPath true marks the recommend page as the exit path: its right soft key ends the
         // midlet.
         this.exitPath = true;
         stopMusic();
         break;
      case 6:
         this.goToState(6);
         game.endlessMode = false;
         game.requestScene(0);
         uiBank.clear();
         break;
      case 9:
         this.goToState(125);
         stopMusic();
         break;
      case 10:
         stopMusic();
         System.out.println("QQ社区");
         this.qqNet.openCommunity(0);
         break;
      case 11:
         System.out.println("积分榜单");
         stopMusic();
         this.qqNet.openRanking(0);
         break;
      case 12:
         // When Platform.isLimited is set, item 12 does nothing.
         if(Platform.isLimited) {
            break;
         }

         // isEmulator returns false, so this goes straight to state 125 without the dialog.
         if(this.isEmulator()) {
            this.dialogText = TextBox.splitLines("部分机型在连接QQ游戏中心会退出游戏，确定？", '\n', 143);
            this.dialogYes = false;
            this.dialogActive = true;
            this.dialogHasNo = true;
            this.dialogType = 1;
            break;
         }

         stopMusic();
         this.goToState(125);
         break;
      default:
         break;
      }

      // Drawing follows the input so a confirm acts on the item shown last frame. The background
      // comes first, then the fade and the logo.
      GameCanvas.screenGraphics.drawImage(uiBank.getImage(19), 0, 0, 0);
      DrawUtil.fillAlpha(0, 0, 176, 220, 0, this.fadeStep * 5);
      GameCanvas.screenGraphics.drawImage(uiBank.getImage(22), 98, 5, 17);
      if(this.fadeStep < 8) {
         ++this.fadeStep;
      }

      // bounceOffset is 2 for the first three of every eight frames, so the outer arrows in
      // drawBanners jump outward briefly.
      if(this.animFrame < 3) {
         this.bounceOffset = 2;
      } else {
         this.bounceOffset = 0;
      }

      ++this.animFrame;
      this.animFrame &= 7;
      this.drawBanners();
      if(this.introStep >= 8) {
         // The item label appears only after the opening animation, in white with a black outline,
         // centred at MenuText.menuItemY.
         drawShadowText(GameCanvas.screenGraphics, this.menuItems[this.selectedItem], 88, MenuText.menuItemY, 17, this.selectedItem == -1 ? 16711680 : 16777215, 0);
      }

      // This bar draws from recImage, so initRecommend (run from initGame) must have loaded it
      // before the menu shows.
      this.drawMoreGameBar(graphics);
   }

   // Maps a menu position to a menu item through the menu order letters.
   public static int menuItemAt(int position) {
      // For example, position 1 of "gabcklmedf" is 'a', which gives item 0. position must be
      // below menuOrder.length(), or charAt throws.
      return menuOrder.charAt(position) - 97;
   }

   /**
    * Steps 0 and 1 draw the closed centre piece, step 2 the end pieces at the screen edges, and
    * steps 3 to 7 open the bar by introStep / 2 segments each side. From step 8 the final layout
    * adds the bouncing outer arrows.
    */
   private void drawBanners() {
      if(this.introStep < 8) {
         switch(this.introStep) {
         case 0:
         case 1:
            GameCanvas.screenGraphics.drawImage(uiBank.getImage(11), 88, 150, 24);
            GameCanvas.drawImageAnchored(uiBank.image, 88, 150, 2);
            Logger.log("gmain.binU1.getImage(BUi01.UIPICS_UI01_62_PNG===" + game.iconSheet.getImage(62));
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 48, 136, 24);
            GameCanvas.drawImageAnchored(game.iconSheet.image, 48, 136, 2);
            GameCanvas.screenGraphics.drawImage(game.iconSheet.image, 128, 136, 24);
            GameCanvas.drawImageAnchored(game.iconSheet.image, 128, 136, 2);
            break;
         case 2:
            GameCanvas.screenGraphics.drawImage(uiBank.getImage(10), 18, 150, 24);
            GameCanvas.drawImageAnchored(uiBank.image, 18, 150, 2);
            GameCanvas.screenGraphics.drawImage(uiBank.image, 158, 150, 24);
            GameCanvas.drawImageAnchored(uiBank.image, 158, 150, 2);
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 88, 136, 24);
            GameCanvas.drawImageAnchored(game.iconSheet.image, 88, 136, 2);
            break;
         default:
            GameCanvas.screenGraphics.drawImage(uiBank.getImage(10), 88 - 8 * uiBank.image.getWidth(), 150, 24);
            GameCanvas.drawImageAnchored(uiBank.image, 88 - 8 * uiBank.image.getWidth(), 150, 2);
            GameCanvas.screenGraphics.drawImage(uiBank.image, 88 + 8 * uiBank.image.getWidth(), 150, 24);
            GameCanvas.drawImageAnchored(uiBank.image, 88 + 8 * uiBank.image.getWidth(), 150, 2);

            // The bar has introStep / 2 segments on each side; for example, step 6 draws three per
            // side.
            for(int k = 0; k < this.introStep / 2; ++k) {
               GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(63), 88 - k * game.iconSheet.image.getWidth(), 146, 24);
               GameCanvas.drawImageAnchored(game.iconSheet.image, 88 + k * game.iconSheet.image.getWidth(), 146, 0);
            }

            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 88 - this.introStep / 2 * game.iconSheet.getImage(63).getWidth(), 136, 24);
            GameCanvas.drawImageAnchored(game.iconSheet.getImage(62), 88 + this.introStep / 2 * game.iconSheet.getImage(63).getWidth(), 136, 2);
            break;
         }

         // Only incremented here, inside the below-8 branch, so introStep stops at 8.
         ++this.introStep;
      } else {
         GameCanvas.screenGraphics.drawImage(uiBank.getImage(10), 88 - 8 * uiBank.image.getWidth(), 150, 24);
         GameCanvas.drawImageAnchored(uiBank.image, 88 - 8 * uiBank.image.getWidth(), 150, 2);
         GameCanvas.screenGraphics.drawImage(uiBank.image, 88 + 8 * uiBank.image.getWidth(), 150, 24);
         GameCanvas.drawImageAnchored(uiBank.image, 88 + 8 * uiBank.image.getWidth(), 150, 2);

         for(int k = 0; k < this.introStep / 2; ++k) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(63), 88 - k * game.iconSheet.image.getWidth(), 146, 24);
            GameCanvas.drawImageAnchored(game.iconSheet.image, 88 + k * game.iconSheet.image.getWidth(), 146, 0);
         }

         GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
         GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 88 - this.introStep / 2 * game.iconSheet.getImage(63).getWidth(), 136, 24);
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(62), 88 + this.introStep / 2 * game.iconSheet.getImage(63).getWidth(), 136, 2);
         // The outer arrows sit four segment widths plus the end image from the centre, which
         // matches introStep / 2 = 4 at step 8. bounceOffset pushes them 2 pixels further out.
         GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(21), 88 - (4 * game.iconSheet.getImage(63).getWidth() + game.iconSheet.getImage(62).getWidth()) - this.bounceOffset, 146, 24);
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(21), 88 + (4 * game.iconSheet.getImage(63).getWidth() + game.iconSheet.getImage(62).getWidth()) + this.bounceOffset, 146, 2);
      }

   }

   public void handleDialogKeys() {
      if(this.dialogActive) {
         switch(GameCanvas.pressedKeyPending) {
         // '#' and '*' also move the marker, to no and yes.
         case 35:
            this.dialogYes = false;
            break;
         case 42:
            this.dialogYes = true;
            break;
         default:
            break;
         }

         switch(GameCanvas.pressedKeyPending) {
         case -6:
         case -5:
         case 53:
            // A confirm acts only in a yes/no dialog with yes chosen; in any other case it just
            // closes the dialog.
            if(this.dialogYes && this.dialogHasNo) {
               switch(this.dialogType) {
               case 0:
                  // Story restart needs activatedGame. Without it, the dialog turns into a notice
                  // and the method returns early, which skips the close below but still clears the
                  // key.
                  if(activatedGame) {
                     game.initGameState();
                     this.goToState(6);
                     game.endlessMode = false;
                     game.requestScene(0);
                     uiBank.clear();
                     break;
                  }

                  this.dialogText = TextBox.splitLines("此功能尚未开启", '\n', 143);
                  this.dialogActive = true;
                  this.dialogHasNo = false;
                  this.dialogYes = false;
                  GameCanvas.pressedKeyPending = GameCanvas.noKey;
                  Logger.log("tipStr[0]====" + this.dialogText[0]);
                  return;
               case 1:
                  stopMusic();
                  this.goToState(125);
                  Logger.log("进入qq游戏中心");
                  break;
               case 2:
                  this.goToState(2);
                  break;
               // Type 3 opens the recommend page with exitPath false, so its right soft key
               // returns to the menu instead of ending.
               case 3:
                  stopMusic();
                  this.goToState(37);
                  this.exitPath = false;
                  break;
               default:
                  break;
               }
            }

            Logger.log("关闭 gsplay  tip");
            this.dialogActive = false;
            break;
         case -4:
         case 54:
            this.dialogYes = false;
            break;
         case -3:
         case 52:
            this.dialogYes = true;
            break;
         default:
            break;
         }

         // Every key is consumed while a dialog is open, including keys it ignores, so the page
         // drawn afterwards sees none.
         GameCanvas.pressedKeyPending = GameCanvas.noKey;
      }

   }

   /**
    * The box is 136 wide and (lines + 2) * 18 + 10 tall, centred on the 176 x 220 screen. For
    * example, two lines give height 82 and a top at (220 - 82) / 2 = 69. Text starts 18 below the
    * top, and the choice row sits 5 above the bottom. lines must not be null while a dialog is
    * active.
    */
   public void drawDialog(String[] lines) {
      if(this.dialogActive) {
         int x = 136;
         int h = (lines.length + 2) * 18 + 10;
         this.drawPanelBox(x, h);
         GameCanvas.screenGraphics.setColor(10240553);

         for(int index = 0; index < lines.length; ++index) {
            GameCanvas.screenGraphics.drawString(lines[index], 88, (220 - h) / 2 + 18 + 18 * index, 17);
         }

         if(this.dialogHasNo) {
            drawShadowText(GameCanvas.screenGraphics, "是", 48, (220 - h) / 2 + h - 5, 40, 16777215, 0);
            drawShadowText(GameCanvas.screenGraphics, "否", 128, (220 - h) / 2 + h - 5, 36, 16777215, 0);
            if(this.dialogYes) {
               GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 36, (220 - h) / 2 + h - 5, 40);
            } else {
               GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 128, (220 - h) / 2 + h - 5, 40);
            }
         } else {
            GameCanvas.screenGraphics.setColor(7829367);
            GameCanvas.screenGraphics.drawString("按5键关闭", 88, (220 - h) / 2 + h - 5, 33);
            GameCanvas.placeButton(1, 53, 20, 220 - h >> 1, x, h);
         }
      }

   }

   /**
    * Centres a w x h box on the 176 x 220 screen, shifted down by dy, with an outer and an inset
    * border. s is anchored bottom-left (36) and s1 bottom-right (40), 15 pixels in from each side.
    */
   public void drawSimplePanel(int w, int h, int dy, String s, String s1) {
      GameCanvas.screenGraphics.setColor(15840616);
      GameCanvas.screenGraphics.fillRect(176 - w >> 1, (220 - h >> 1) + dy, w, h);
      GameCanvas.screenGraphics.setColor(15790320);
      GameCanvas.screenGraphics.drawRect(176 - w >> 1, (220 - h >> 1) + dy, w, h);
      GameCanvas.screenGraphics.drawRect((176 - w >> 1) + 2, (220 - h >> 1) + 2 + dy, w - 4, h - 4);
      GameCanvas.screenGraphics.setColor(0);
      this.drawString(s, (176 - w >> 1) + 15, (220 - h >> 1) + h + dy - 2, 36);
      this.drawString(s1, (176 - w >> 1) + w - 15, (220 - h >> 1) + h + dy - 2, 40);
   }

   /**
    * Same box without offset or labels. It ends by setting the text colour that drawDialog uses
    * for its lines.
    */
   public void drawPanelBox(int w, int h) {
      GameCanvas.screenGraphics.setColor(15840616);
      GameCanvas.screenGraphics.fillRect(176 - w >> 1, 220 - h >> 1, w, h);
      GameCanvas.screenGraphics.setColor(15790320);
      GameCanvas.screenGraphics.drawRect(176 - w >> 1, 220 - h >> 1, w, h);
      GameCanvas.screenGraphics.drawRect((176 - w >> 1) + 2, (220 - h >> 1) + 2, w - 4, h - 4);
      GameCanvas.screenGraphics.setColor(10240553);
   }

   public void drawConfirmPanel(int w, int h, int dy, String s, String s1) {
      this.drawFramedPanel(w, h, dy, s, s1, true);
   }

   /**
    * Clips to the panel, then tiles frameSheet image 17 in rows reaching up and down from y 110 +
    * dy, with rows = h / tileHeight + 1. Middle tiles step by tileWidth - 10, so they overlap by
    * 10 pixels. End tiles sit 14 pixels in from each side. Title bars go on the top and bottom
    * edges, and the labels on the bottom bar when withText is set.
    */
   public void drawFramedPanel(int w, int h, int dy, String s, String s1, boolean withText) {
      GameCanvas.screenGraphics.setClip(176 - w >> 1, (220 - h >> 1) + dy, w, h);
      // The returned image is not kept; the code below reads frameSheet.image after this call.
      game.frameSheet.getImage(17);
      int rows = h / game.frameSheet.image.getHeight() + 1;
      int cols = w / game.frameSheet.image.getWidth() + 1;

      for(int r = 0; r < rows; ++r) {
         if(cols > 2) {
            for(int col = cols - 2; col > 0; --col) {
               GameCanvas.screenGraphics.drawImage(game.frameSheet.image, (176 - w >> 1) + 14 + col * game.frameSheet.image.getWidth() - col * 10, 110 - game.frameSheet.image.getHeight() - r * game.frameSheet.image.getHeight() + dy, 0);
            }
         }

         GameCanvas.screenGraphics.drawImage(game.frameSheet.image, (176 - w >> 1) + 14, 110 - game.frameSheet.image.getHeight() - r * game.frameSheet.image.getHeight() + dy, 0);
         GameCanvas.drawImageAnchored(game.frameSheet.image, (176 - w >> 1) + w - 14 - game.frameSheet.image.getWidth(), 110 - game.frameSheet.image.getHeight() - r * game.frameSheet.image.getHeight() + dy, 2);
         if(cols > 2) {
            for(int col = cols - 2; col > 0; --col) {
               GameCanvas.screenGraphics.drawImage(game.frameSheet.image, (176 - w >> 1) + 14 + col * game.frameSheet.image.getWidth() - col * 10, 110 + r * game.frameSheet.image.getHeight() + dy, 0);
            }
         }

         GameCanvas.screenGraphics.drawImage(game.frameSheet.image, (176 - w >> 1) + 14, 110 + r * game.frameSheet.image.getHeight() + dy, 0);
         GameCanvas.drawImageAnchored(game.frameSheet.image, (176 - w >> 1) + w - 14 - game.frameSheet.image.getWidth(), 110 + r * game.frameSheet.image.getHeight() + dy, 2);
      }

      ScreenPainter.drawTitledBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 176 - w >> 1, (220 - h >> 1) + dy, w, false);
      ScreenPainter.drawTitledBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 176 - w >> 1, (220 - h >> 1) + h - game.iconSheet.getImage(5).getHeight() + dy, w, false);
      if(withText) {
         GameCanvas.screenGraphics.setColor(16777215);
         this.drawString(s, (176 - w >> 1) + 15, (220 - h >> 1) + h - game.iconSheet.getImage(5).getHeight() + dy + 3, 20);
         this.drawString(s1, (176 - w >> 1) + w - 15, (220 - h >> 1) + h - game.iconSheet.getImage(5).getHeight() + dy + 3, 24);
      }

      // Restores a 240 x 320 clip so later drawing is not limited to the panel.
      GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
   }

   public void drawString(String s, int x, int y, int anchor) {
      GameCanvas.screenGraphics.drawString(s, x, y, anchor);
   }

   public void drawOverlay(Graphics graphics) {
   }

   private void drawAbout(Graphics graphics) {
      switch(GameCanvas.pressedKeyPending) {
      case -7:
         this.goToState(prevState);
         break;
      case -2:
      case 56:
         // Down and up move scrollDown within the page count held in scrollUp.
         this.scrollDown = GameCanvas.wrapIncrement(this.scrollDown, this.scrollUp, false);
         break;
      case -1:
      case 50:
         this.scrollDown = GameCanvas.wrapDecrement(this.scrollDown, this.scrollUp, false);
         break;
      default:
         break;
      }

      game.panel.paintAboutScreen();
      // Only page index 1 shows the up arrow and only page 0 the down arrow; for example, with
      // three pages, page 2 shows neither.
      if(this.scrollDown == 1) {
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 75, 29 - this.scrollDown, 1);
         game.addArrowButton(50, 107, 59 - this.scrollDown);
      }

      if(this.scrollDown == 0) {
         GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 75, 165, 0);
         game.addArrowButton(56, 107, 279 + this.scrollUp + 10);
      }

      graphics.setColor(10240553);
      int y = 56;
      // Page p starts at row p * 6; for example, with 14 lines, page 2 shows only rows 12 and 13.
      int row = this.scrollDown * 6;

      for(int line = 0; line < 6 && row < this.textLineCount; ++line, ++row) {
         graphics.drawString(this.aboutText.getString(row), 24, y, 20);
         y += 18;
      }

   }

   public static void handleGlobalKey(int code) {
      switch(code) {
      default:
         return;
      }
   }

   public void handleKey(int code) {
      switch(code) {
      default:
         return;
      }
   }

   /**
    * Chooses where to go after a successful payment, based on pendingAction.
    */
   private void handleDefault() {
      if(pendingAction == 2) {
         this.goToState(2);
      } else {
         this.goToState(6);
         game.requestScene(1);
      }

   }

   private void initFrame() {
   }

   private void initLevelTables() {
   }

   // Draws text split into lines; widths[0] is the line count, the rest are line lengths.
   public void drawWrappedText(Graphics graphics, String s, int x, int y, int anchor, int color, byte[] widths) {
      graphics.setFont(GameCanvas.font);
      graphics.setColor(color);
      int start = 0;

      // For example, widths {3, 4, 5, 2} on an 11-character string draw characters 0 to 4, then 4
      // to 9, then 9 to 11: each later line starts at the sum of the lengths before it, and the
      // last line runs to the end.
      for(int line = 0; line < widths[0]; ++line) {
         if(line == 0) {
            start = 0;
         } else {
            start += widths[line];
         }

         int length;
         if(line + 1 >= widths[0]) {
            length = s.length();
         } else {
            length = start + widths[line + 1];
         }

         // The clamp keeps substring inside the string when the lengths add up to more than its
         // length.
         if(length >= s.length()) {
            length = s.length();
         }

         // An empty span draws nothing but still uses its 18-pixel row.
         if(start < length) {
            graphics.drawString(s.substring(start, length), x, y + 18 * line, anchor);
         }
      }

   }

   /**
    * Per-state setup for the payment pages. 2 loads the logo once and clears the closing image,
    * and 6 drops the logo. 120 and 122 break their texts into lines for drawWrappedText. 121 fills
    * the request parameters and sends, 123 loads the closing image once, and 125 marks the canvas
    * inactive and runs exitGame.
    */
   private void initPayment() {
      switch(state) {
      case 2:
         this.logoDone = false;
         this.lastImage = null;
         if(this.logoImage == null) {
            try {
               // A failed load leaves logoImage null, and a later entry into state 2 tries again.
               this.logoImage = Image.createImage("/logo/hotG.png");
            } catch (Exception e) {
               ;
            }
         }
         break;
      case 6:
         this.logoImage = null;
         break;
      case 120:
         this.textWidths = TextBox.lineBreaks(this.paymentHandler.getMessage(), 166, 6);
         break;
      case 121:
         this.paymentHandler.clearParams();
         // The parameters are cleared first, so each request carries exactly these four.
         this.paymentHandler.addParam("sender", "202");
         this.paymentHandler.addParam("cpId", "CP_ID_PLACEHOLDER");
         this.paymentHandler.addParam("cpServiceId", "CP_SERVICE_ID_PLACEHOLDER");
         this.paymentHandler.addParam("channelId", "1000");
         this.paymentHandler.send();
         this.scrollY = 0;
         break;
      case 122:
         this.textWidths = TextBox.lineBreaks(this.bannerText, 166, 6);
         break;
      case 123:
         if(this.lastImage == null) {
            try {
               this.lastImage = Image.createImage("/logo/last.png");
            } catch (Exception e) {
               ;
            }
         }
         break;
      case 125:
         GameCanvas.setActive(false);
         this.exitGame();
         break;
      default:
         break;
      }

   }

   private void drawStateOverlay(Graphics graphics) {
      switch(state) {
      case 120:
         this.drawPaymentPage(graphics);
         break;
      case 121:
         this.drawActivatePage(graphics);
         break;
      case 122:
         this.drawRechargePage(graphics);
         break;
      case 123:
         this.drawLastPage(graphics);
         break;
      case 124:
         this.drawConfirmExit(graphics);
         break;
      case 125:
         // Draws only while exitDone is false, that is, when exitGame did not reach
         // notifyDestroyed. Any key then reactivates the canvas and returns to the menu.
         if(!this.isEmulator() && !this.exitDone) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(16777215);
            graphics.drawString("按任意键返回", 88, 110, 17);
            // 268435455 is the no-key value that handleSmsKeys also writes back.
            if(GameCanvas.pressedKeyPending != 268435455) {
               GameCanvas.setActive(true);
               this.initFrame();
               this.goToState(2);
            }
         }
         break;
      default:
         break;
      }

   }

   private void drawPaymentPage(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(16777215);
      this.drawWrappedText(graphics, this.paymentHandler.getMessage(), 88, 90, 17, 16777215, this.textWidths);
      // SmsChannel.success decides both the soft-key labels and what a confirm does.
      if(SmsChannel.success) {
         drawLeftSoftKey("继续", 16777215);
      } else {
         drawLeftSoftKey("返回", 16777215);
         drawRightSoftKey("退出", 16777215);
      }

      switch(GameCanvas.pressedKeyPending) {
      case -7:
         if(!SmsChannel.success) {
            GameCanvas.stopThread();
         }
         break;
      case -6:
      case -5:
      case 53:
         if(SmsChannel.success) {
            purchaseDone = true;
            // An already active result is passed to GameCanvas.writeByte as 1 with 1793. Otherwise
            // payState 1 goes with 1777. The file is saved either way.
            if(this.paymentHandler.alreadyActive) {
               GameCanvas.writeByte((byte)1, 1793);
               GameCanvas.saveFile();
            } else {
               payState = 1;
               GameCanvas.writeByte(payState, 1777);
               GameCanvas.saveFile();
            }

            GameCanvas.setActive(true);
            // The canvas is reactivated before handleDefault queues the next page.
            this.handleDefault();
            break;
         }

         // A confirm after a failure moves to the recharge page (122).
         payState = 0;
         this.goToState(122);
         break;
      default:
         break;
      }

   }

   public void startLogoPage() {
      // Queues the payment page (state 120).
      this.goToState(120);
   }

   private void drawActivatePage(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(16777215);
      int scroll = GameCanvas.lineHeight;
      int x = 88;
      int y = 110 - scroll;
      graphics.drawString("激活中", x, y, 17);
      ++this.scrollY;
      // scrollY cycles 0 to 29, so one dot is added every five frames, up to five. The dots are 8
      // pixels apart and start 17 pixels left of centre.
      this.scrollY %= 30;
      int step = 8;

      for(int k = 0; k < this.scrollY / 5; ++k) {
         graphics.fillRect(x - 1 - 2 * step + k * step, y + scroll + 5, 2, 2);
      }

   }

   private void drawRechargePage(Graphics graphics) {
      byte b = this.textWidths[0];
      // Text height (lines + 1) * 18 picks the layout. Up to 220 the text is centred. Above that
      // it scrolls inside a clip from y 18 that is 184 - 184 % 18 = 180 tall, a whole number of
      // 18-pixel rows.
      int h1 = (b + 1) * 18;
      int h2 = 184;
      int clipH = h2 - h2 % 18;
      int scrollable = h1 > 220?1:0;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(16777215);
      if(scrollable == 0) {
         this.drawWrappedText(graphics, this.bannerText, 88, 110 - b / 2 * 18, 17, 16777215, this.textWidths);
      } else {
         graphics.setClip(0, 18, 176, clipH);
         this.drawWrappedText(graphics, this.bannerText, 88, 18 + this.scrollOffset, 17, 16777215, this.textWidths);
         graphics.setClip(0, 0, 176, 220);
         // The up triangle shows once scrolled down, and the down triangle while lines remain
         // below the clip.
         if(this.scrollOffset < 0) {
            graphics.fillTriangle(88, 2, 82, 6, 94, 6);
         }

         if(this.scrollOffset > clipH - b * 18) {
            graphics.fillTriangle(88, 218, 82, 214, 94, 214);
         }
      }

      drawLeftSoftKey("激活", 16777215);
      drawRightSoftKey("退出", 16777215);
      switch(GameCanvas.pressedKeyPending) {
      case -7:
         GameCanvas.stopThread();
         break;
      case -6:
         // The left soft key marks the canvas inactive and moves to the activating page (121).
         GameCanvas.setActive(false);
         this.goToState(121);
         break;
      case -2:
      case 56:
         // Each down press moves the text up 18 pixels and stops at clipH - lines * 18, where the
         // last line meets the clip bottom; for example, 14 lines stop at 180 - 252 = -72.
         this.scrollOffset -= 18;
         if(this.scrollOffset < clipH - b * 18) {
            this.scrollOffset = clipH - b * 18;
         }
         break;
      case -1:
      case 50:
         this.scrollOffset += 18;
         if(this.scrollOffset > 0) {
            this.scrollOffset = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Always returns false, so every caller takes its non-emulator branch.
    */
   private boolean isEmulator() {
      return false;
   }

   /**
    * Compares two fixed, different literals, so it always returns false.
    */
   private boolean isSamsung() {
      return "sonyericsson".equals("Samsung");
   }

   private void exitGame() {
      // exitDone is set true just before each notifyDestroyed call. A path that skips it leaves
      // exitDone false, and the state 125 page then offers a way back to the menu.
      this.exitDone = false;
      if(this.isEmulator()) {
         try {
            this.openGameCenter();
         } catch (Exception e) {
            ;
         }

         this.exitDone = true;
         STA.midlet.notifyDestroyed();
      } else if(this.isSamsung()) {
         try {
            this.openGameCenter();
         } catch (Exception e) {
            ;
         }

         if(this.logoDone) {
            this.exitDone = true;
            STA.midlet.notifyDestroyed();
         }
      } else if("sonyericsson".equals("sonyericsson")) {
         try {
            this.openGameCenter();
         } catch (Exception e) {
            if(this.logoDone) {
               this.exitDone = true;
               STA.midlet.notifyDestroyed();
            }

            return;
         }

         this.exitDone = true;
         STA.midlet.notifyDestroyed();
      } else {
         try {
            this.openGameCenter();
         } catch (Exception e) {
            ;
         }

         this.exitDone = true;
         STA.midlet.notifyDestroyed();
      }

   }

   private void openGameCenter() throws ConnectionNotFoundException {
      // Asks the platform to open the value of the GameCenterUrl app property. platformRequest can
      // throw ConnectionNotFoundException, which every caller here catches.
      STA.midlet.platformRequest(STA.midlet.getAppProperty("GameCenterUrl"));
   }

   private void drawConfirmExit(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(16777215);
      graphics.drawString("确认退出？", 88, 101, 17);
      drawLeftSoftKey("是", 16777215);
      drawRightSoftKey("否", 16777215);
      // The right soft key returns to the menu; a confirm moves on to the closing page (123).
      switch(GameCanvas.pressedKeyPending) {
      case -7:
         this.goToState(2);
         break;
      case -6:
      case -5:
      case 53:
         this.goToState(123);
         break;
      default:
         break;
      }

   }

   private void drawLastPage(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      if(this.lastImage != null) {
         // Anchor 1|2 is HCENTER|VCENTER, so the image is centred on the screen centre.
         graphics.drawImage(this.lastImage, 88, 110, 1|2);
      }

      graphics.setColor(16777215);
      String moreGames = "更多精彩游戏";
      String channel = "尽在游戏频道";
      graphics.drawString("wap.games.example", 88, 111, 17);
      graphics.drawString(channel, 88, 83, 17);
      graphics.drawString(moreGames, 88, 65, 17);
      drawLeftSoftKey("确认", 16777215);
      drawRightSoftKey("退出", 16777215);
      switch(GameCanvas.pressedKeyPending) {
      case -7:
         GameCanvas.stopThread();
         break;
      case -6:
      case -5:
      case 53:
         // logoDone lets exitGame end the midlet on its conditional paths once state 125 is
         // entered.
         this.logoDone = true;
         this.goToState(125);
         break;
      default:
         break;
      }

   }

   public void initGame() {
      // ui is aliased to aboutText, so the SMS pages, the gift page and the about page share one
      // TextBox.
      this.ui = this.aboutText;
      this.initNet();
      this.initRecommend();
      this.logNet();
      this.initActivation();
      // checkDate fills today and lastDay, which isNewDay and the daily gift then compare.
      this.checkDate();
   }

   public void initNet() {
      if(this.smsSender == null) {
         // The sender is created once and attached to the midlet; later calls keep the same one.
         this.smsSender = SmsChannelFactory.create(this, 3);
         this.smsSender.attach(STA.midlet);
      }

   }

   /**
    * Hands the network client the page that shows its answers.
    */
   public static void setupNet() {
      challenge.net.requester = new NetChallenge.Requester(game.panel);
   }

   public void logNet() {
      Logger.log("initsurportnet qqnetcode is null" + (this.qqNet == null));
   }

   public void initActivation() {
      // Each checkActivated call rereads activeFlags and smsCount through GameCanvas before
      // testing its bit.
      activatedGame = this.checkActivated(0);
      activated3000 = this.checkActivated(1);
      activatedJili = this.checkActivated(2);
      activatedFullCourage = this.checkActivated(3);
      // Decodes rewardFlags as it is now held in memory; nothing is read back from storage here.
      this.readActivation();
      if(smsSent == 0) {
         netReady = false;
      } else {
         netReady = true;
      }

      smsCount = smsCount;
      smsPlanId = smsPlanId;
      Logger.log("GSPlay.isActived==" + activeFlags + "\nGSPlay.bActivedGame==" + activatedGame + "\nGSPlay.bActived3000YB==" + activated3000 + "\nGSPlay.bActived5Jili===" + activatedJili + "\nGSPlay.bActivedFullCourage==" + activatedFullCourage);
   }

   private void activateGame() {
      // The long text shows smsCount as sent and 2 - smsCount as still needed; for example, after
      // one success it reads 1 sent and 1 still needed.
      this.smsTextLong = "爱江山更爱美人，收服美女貂蝉加入我方阵营，并获得白虎、玄武、朱雀三大神兽宝物，后续全部关卡及所有游戏模式自动解锁，附赠500元宝大礼包，只需支付信息费4元，需发送2条短信，2元/条（不含通信费），当前已发送" + smsCount + "条，还需发送" + (2 - smsCount) + "条。";
      this.smsTextShort = "爱江山更爱美人，收服美女貂蝉加入我方阵营，并获得白虎、玄武、朱雀三大神兽宝物，后续全部关卡及所有游戏模式自动解锁，附赠500元宝大礼包，只需支付信息费4元，需发送1条短信，4元/条（不含通信费）";
      // Type 1 gets the one-message text and any other type the two-message text with counts;
      // onSmsResult counts messages only for type 0.
      if(this.smsSender.getType() == 1) {
         this.smsTexts[0] = this.smsTextShort;
      } else {
         this.smsTexts[0] = this.smsTextLong;
      }

      // Except on the first-time prompt, unlockedStage is set to 4 before the save below.
      if(!smsFirstTime) {
         GameScreen.unlockedStage = 4;
      }

      game.panel.setMessageBoxes();
      // smsSent = 1 and netReady = true are saved together with the game by game.saveGame.
      smsSent = 1;
      netReady = true;
      game.saveGame();
   }

   private void showSmsPlan1() {
      game.panel.showMessage(this.smsTexts[1]);
   }

   private void showSmsPlan2() {
      game.panel.showMessage(this.smsTexts[2]);
   }

   private void showSmsPlan3() {
      game.panel.showMessage(this.smsTexts[3]);
   }

   private void showSmsSending() {
      game.panel.showMessage("信息发送中，请稍等");
   }

   private void showSmsSecondPrompt() {
      game.panel.showMessage("已成功发送一条，还需发送一条短信,是否继续发送？");
   }

   private void showSmsFailed() {
      game.panel.showMessage("信息发送失败，是否重新发送？");
   }

   /**
    * Adds 500 ingots, sets recruited[15] and activatedGame, then sets bit 0, which also saves.
    */
   private void grantPackOne() {
      game.panel.showMessage(rewardTexts[0]);
      GameScreen.ingot += 500;
      game.recruited[15] = true;
      activatedGame = true;
      this.setActivation(0, true);
   }

   private void grantPackTwo() {
      // Adds 3000 ingots; refreshActivation then writes all four bits and saves.
      game.panel.showMessage(rewardTexts[1]);
      GameScreen.ingot += 3000;
      activated3000 = true;
      this.refreshActivation();
   }

   private void grantPackThree() {
      game.panel.showMessage(rewardTexts[2]);
      activatedJili = true;
      this.refreshActivation();
   }

   private void grantPackFour() {
      game.panel.showMessage(rewardTexts[3]);
      activatedFullCourage = true;
      this.refreshActivation();
   }

   /**
    * Plan 0 shows a message sequence instead of yes/no buttons.
    */
   private void showSmsInfo() {
      game.panel.paintMessageSequence();
   }

   private void showSmsOptionA() {
      // When ui is hidden, the left label is empty, so only the right choice shows.
      if(this.ui.isVisible()) {
         game.panel.showDialog("是", "否");
      } else {
         game.panel.showDialog("", "否");
      }

   }

   private void showSmsOptionB() {
      if(this.ui.isVisible()) {
         game.panel.showDialog("是", "否");
      } else {
         game.panel.showDialog("", "否");
      }

   }

   private void showSmsOptionC() {
      if(this.ui.isVisible()) {
         game.panel.showDialog("是", "否");
      } else {
         game.panel.showDialog("", "否");
      }

   }

   private void showEmptyPrompt() {
      game.panel.showDialog("", "");
   }

   private void showSmsOptionD() {
      if(this.ui.isVisible()) {
         game.panel.showDialog("是", "否");
      } else {
         game.panel.showDialog("", "否");
      }

   }

   private void showRetryPrompt() {
      game.panel.showDialog("重试", "返回");
   }

   private void showContinuePromptA() {
      game.panel.showDialog("继续", "");
   }

   private void showContinuePromptB() {
      game.panel.showDialog("继续", "");
   }

   private void showContinuePromptC() {
      game.panel.showDialog("继续", "");
   }

   private void showContinuePromptD() {
      game.panel.showDialog("继续", "");
   }

   private void onSmsDone() {
   }

   /**
    * Rewrites every bit from the four booleans, so a cleared boolean also clears its bit. Each
    * setActivation call saves, and one more save follows.
    */
   private void refreshActivation() {
      this.setActivation(0, activatedGame);
      this.setActivation(1, activated3000);
      this.setActivation(2, activatedJili);
      this.setActivation(3, activatedFullCourage);
      game.saveGame();
   }

   /**
    * Sets or clears one bit of activeFlags; for example, index 2 with true ORs in 4. smsCount and
    * smsPlanId are passed to GameCanvas.writeValue, and game.saveGame runs last.
    */
   public void setActivation(int index, boolean enabled) {
      if(enabled) {
         activeFlags |= 1 << index;
      } else {
         activeFlags &= ~(1 << index);
      }

      GameCanvas.writeValue(smsCount, 5764, 0);
      GameCanvas.writeValue((byte)smsPlanId, 5828, 0);
      game.saveGame();
   }

   /**
    * Tests (activeFlags >> index) & 1 after reloading the flags. For example, flags 5 (binary 101)
    * give true for indexes 0 and 2 and false for 1.
    */
   public boolean checkActivated(int index) {
      activeFlags = GameCanvas.readValue(4, 0);
      smsCount = GameCanvas.readValue(5764, 0);
      smsCount = GameCanvas.readValue(5764, 0);
      return (1 & activeFlags >> index) == 1;
   }

   public void saveActivation() {
      // Values 1, 2 and 4 hold the three reward flags; readActivation decodes the same bits.
      rewardFlags = 0;
      if(hasReward1) {
         rewardFlags |= 1;
      }

      if(hasReward2) {
         rewardFlags |= 2;
      }

      if(hasReward3) {
         rewardFlags |= 4;
      }

      game.saveGame();
   }

   /**
    * Inverse of saveActivation: bits 1, 2 and 4 of rewardFlags become the three reward booleans.
    */
   public void readActivation() {
      hasReward1 = (rewardFlags & 1) == 1;
      hasReward2 = (rewardFlags & 2) == 2;
      hasReward3 = (rewardFlags & 4) == 4;
   }

   /**
    * Stores the status and runs its entry work. Status 0 records the plan and shows its text (plan
    * 0 through activateGame). 1 sends and shows the sending note, and 2 and 3 show their follow-up
    * prompts. 4 grants the plan's reward and saves all flags. index is used only for status 0;
    * other statuses keep smsIndex.
    */
   public void setSmsEvent(byte status, byte index) {
      smsStatus = status;
      switch(smsStatus) {
      case 0:
         smsIndex = index;
         // Music stops whenever an offer opens.
         stopMusic();
         switch(smsIndex) {
         case 0:
            this.activateGame();
            break;
         case 1:
            this.showSmsPlan1();
            break;
         case 2:
            this.showSmsPlan2();
            break;
         case 3:
            this.showSmsPlan3();
            break;
         default:
            break;
         }
         break;
      case 1:
         this.sendSms();
         this.showSmsSending();
         break;
      case 2:
         this.showSmsSecondPrompt();
         break;
      case 3:
         this.showSmsFailed();
         break;
      case 4:
         System.out.println("here is smsStatus_Success  smsIndex==" + smsIndex);
         switch(smsIndex) {
         case 0:
            this.grantPackOne();
            this.setActivation(0, true);
            break;
         case 1:
            this.grantPackTwo();
            this.setActivation(1, true);
            System.out.println("here is smsStatus_Success::::::smsIndex1");
            break;
         case 2:
            this.grantPackThree();
            this.setActivation(2, true);
            break;
         case 3:
            this.grantPackFour();
            this.setActivation(3, true);
            break;
         default:
            break;
         }

         // After a grant, all four bits are rewritten from the booleans and saved.
         this.refreshActivation();
         this.onSmsDone();
         break;
      default:
         break;
      }

   }

   /**
    * Runs every frame on the SMS page to refresh the buttons for the current step: offers get
    * yes/no (plan 0 a message sequence), sending shows empty labels, step 2 yes/no, failure
    * retry/back, and success a continue label.
    */
   public void drawSmsSoftKeys() {
      switch(smsStatus) {
      case 0:
         switch(smsIndex) {
         case 0:
            this.showSmsInfo();
            break;
         case 1:
            this.showSmsOptionA();
            break;
         case 2:
            this.showSmsOptionB();
            break;
         case 3:
            this.showSmsOptionC();
            break;
         default:
            break;
         }
         break;
      case 1:
         this.showEmptyPrompt();
         break;
      case 2:
         this.showSmsOptionD();
         break;
      case 3:
         this.showRetryPrompt();
         break;
      case 4:
         switch(smsIndex) {
         case 0:
            this.showContinuePromptA();
            break;
         case 1:
            this.showContinuePromptB();
            break;
         case 2:
            this.showContinuePromptC();
            break;
         case 3:
            this.showContinuePromptD();
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   // Handles the soft keys of the SMS purchase page for the current SMS status.
   public void handleSmsKeys(int key, boolean showAll) {
      // Only real key presses are logged.
      if(key != 268435455) {
         Logger.log("isActived==" + activeFlags + "\n smsStatus==" + smsStatus + "\n bAllShow==" + showAll + "\n gmain.ig.bOpened==" + ScreenPainter.dialogShown + "\n ingame.iTollPage==" + ScreenPainter.pendingMode);
      }

      switch(smsStatus) {
      case 0:
         switch(key) {
         case -7:
            switch(smsIndex) {
            case 0:
               // Back from the plan 0 offer: on the first-time prompt it clears smsFirstTime and
               // goes to the menu. From game screen 9 it returns to the game with pendingScene 12
               // and scene 9. Otherwise it goes back to prevState and requests scene 14.
               if(smsFirstTime) {
                  smsFirstTime = false;
                  this.goToState(2);
                  break;
               }

               if(game.screen == 9) {
                  this.goToState(6);
                  game.pendingScene = 12;
                  game.requestScene(9);
                  break;
               }

               this.checkActivationAll(prevState);
               game.requestScene(14);
               break;
            default:
               this.checkActivationAll(prevState);
               break;
            }
            break;
         case -6:
            // Sending needs the full page shown and ScreenPainter.dialogShown. Plan 0 also needs
            // ScreenPainter.pendingMode 1.
            if(showAll) {
               if(ScreenPainter.dialogShown) {
                  if(smsIndex == 0) {
                     if(ScreenPainter.pendingMode == 1) {
                        System.out.println("into sending");
                        this.setSmsEvent((byte)1, smsIndex);
                     }
                  } else {
                     System.out.println("into sending");
                     this.setSmsEvent((byte)1, smsIndex);
                  }
               }
            }
            break;
         default:
            break;
         }
         break;
      // Keys do nothing while a message is being sent; the key is still cleared at the end.
      case 1:
         switch(key) {
         default:
            break;
         }
         break;
      case 2:
         switch(key) {
         case -7:
            switch(smsIndex) {
            case 0:
               if(smsFirstTime) {
                  smsFirstTime = false;
                  this.goToState(2);
                  break;
               }

               this.goToState(6);
               game.pendingScene = 12;
               game.requestScene(9);
               break;
            default:
               this.checkActivationAll(prevState);
               break;
            }
            break;
         case -6:
            if(showAll) {
               this.setSmsEvent((byte)1, smsIndex);
            }
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(key) {
         case -7:
            // Back from a failure returns to the plan's offer rather than leaving the page.
            this.setSmsEvent((byte)0, smsIndex);
            break;
         case -6:
            if(showAll) {
               this.setSmsEvent((byte)1, smsIndex);
            }
            break;
         default:
            break;
         }
         break;
      case 4:
         switch(key) {
         case -6:
            switch(smsIndex) {
            case 0:
               if(smsFirstTime) {
                  smsFirstTime = false;
                  this.goToState(6);
               }

               if(game.screen == 9) {
                  this.goToState(6);
                  game.pendingScene = 12;
                  game.requestScene(9);
                  break;
               }

               this.checkActivationAll(prevState);
               game.requestScene(14);
               break;
            case 1:
            case 2:
            case 3:
               this.checkActivationAll(prevState);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // The key is cleared after every call, handled or not, so nothing reaches the next frame.
      GameCanvas.pressedKeyPending = 268435455;
   }

   public void sendSms() {
      // The canvas stays inactive until onSmsResult reactivates it.
      GameCanvas.setActive(false);
      switch(smsIndex) {
      case 0:
         // Sender type 0 sends a payment code built from a count and two codes per plan; type 1
         // sends a fixed number and text. When Platform.isLimited or Platform.useDispatch is set,
         // the same content goes through SmsDispatch instead.
         if(this.smsSender.getType() == 0) {
            if(!Platform.isLimited && !Platform.useDispatch) {
               this.smsSender.sendPayment(2, "01", "01");
            } else {
               SmsSenderExt sender = (SmsSenderExt)this.smsSender;
               // buildMessage returns a pair, and its elements 0 and 1 are passed to
               // SmsDispatch.send in that order.
               String[] message = SmsSenderExt.buildMessage(2, "01", "01");
               SmsDispatch.send(message[0], message[1]);
            }
         } else if(this.smsSender.getType() == 1) {
            if(!Platform.isLimited && !Platform.useDispatch) {
               this.smsSender.sendSms("SMS_NUMBER_PLACEHOLDER", "SMS_CODE_PLACEHOLDER_1");
            } else {
               SmsDispatch.send("SMS_NUMBER_PLACEHOLDER", "SMS_CODE_PLACEHOLDER_1");
            }
         }
         break;
      case 1:
         if(this.smsSender.getType() == 0) {
            if(!Platform.isLimited && !Platform.useDispatch) {
               this.smsSender.sendPayment(1, "06", "02");
            } else {
               SmsSenderExt sender = (SmsSenderExt)this.smsSender;
               String[] message = SmsSenderExt.buildMessage(1, "06", "02");
               SmsDispatch.send(message[0], message[1]);
            }
         } else if(this.smsSender.getType() == 1) {
            if(!Platform.isLimited && !Platform.useDispatch) {
               this.smsSender.sendSms("SMS_NUMBER_PLACEHOLDER", "SMS_CODE_PLACEHOLDER_2");
            } else {
               SmsDispatch.send("SMS_NUMBER_PLACEHOLDER", "SMS_CODE_PLACEHOLDER_2");
            }
         }
         break;
      case 2:
         if(this.smsSender.getType() == 0) {
            if(!Platform.isLimited && !Platform.useDispatch) {
               this.smsSender.sendPayment(1, "03", "03");
            } else {
               SmsSenderExt sender = (SmsSenderExt)this.smsSender;
               String[] message = SmsSenderExt.buildMessage(1, "03", "03");
               SmsDispatch.send(message[0], message[1]);
            }
         } else if(this.smsSender.getType() == 1) {
            if(!Platform.isLimited && !Platform.useDispatch) {
               this.smsSender.sendSms("SMS_NUMBER_PLACEHOLDER", "SMS_CODE_PLACEHOLDER_3");
            } else {
               SmsDispatch.send("SMS_NUMBER_PLACEHOLDER", "SMS_CODE_PLACEHOLDER_3");
            }
         }
         break;
      case 3:
         if(this.smsSender.getType() == 0) {
            if(!Platform.isLimited && !Platform.useDispatch) {
               this.smsSender.sendPayment(2, "10", "04");
            } else {
               SmsSenderExt sender = (SmsSenderExt)this.smsSender;
               String[] message = SmsSenderExt.buildMessage(2, "10", "04");
               SmsDispatch.send(message[0], message[1]);
            }
         } else if(this.smsSender.getType() == 1) {
            if(!Platform.isLimited && !Platform.useDispatch) {
               this.smsSender.sendSms("SMS_NUMBER_PLACEHOLDER", "SMS_CODE_PLACEHOLDER_3");
            } else {
               SmsDispatch.send("SMS_NUMBER_PLACEHOLDER", "SMS_CODE_PLACEHOLDER_3");
            }
         }
         break;
      default:
         break;
      }

   }

   public void onSmsResult(int result) {
      // The canvas is reactivated for every result, including ones not handled below.
      GameCanvas.setActive(true);
      switch(result) {
      case -1:
         System.out.println("SmsSendEnd :::::SMS_RESULT_FAILED");
         this.setSmsEvent((byte)3, smsIndex);
         break;
      case 1:
         System.out.println("SmsSendEnd :::::SMS_RESULT_SUCCESS");
         // Plan 0 on type 0 needs two successes. The first raises smsCount from 0 to 1 and moves
         // to step 2; the second reaches 2 and moves to step 4. Any other plan or type goes
         // straight to step 4.
         if(smsIndex == 0 && this.smsSender.getType() == 0) {
            ++smsCount;
            if(smsCount < 2) {
               this.setSmsEvent((byte)2, smsIndex);
               break;
            }

            this.setSmsEvent((byte)4, smsIndex);
            break;
         }

         this.setSmsEvent((byte)4, smsIndex);
         break;
      default:
         break;
      }

   }

   // Draws a w x h part of the image starting at (srcX, srcY), positioned by the anchor.
   public static void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
      // Anchor bits RIGHT (8), BOTTOM (32), HCENTER (1) and VCENTER (2) move the box's top-left.
      // For example, anchor 1|2 with w 4 and h 5 shifts x by 2 and y by 2.
      if((anchor & 8) == 8) {
         x -= w;
      }

      if((anchor & 32) == 32) {
         y -= h;
      }

      if((anchor & 1) == 1) {
         x -= w >> 1;
      }

      if((anchor & 2) == 2) {
         y -= h >> 1;
      }

      graphics.setClip(x, y, w, h);
      // The image is offset by (srcX, srcY) inside the clip, so that source pixel lands at the
      // box's top-left.
      graphics.drawImage(image, x - srcX, y - srcY, 20);
      // The clip is reset to 240 x 320, not to any clip the caller had set.
      graphics.setClip(0, 0, 240, 320);
   }

   public void drawBackdrop() {
      game.panel.clearScreen();
   }

   public void checkActivationAll(int code) {
      this.goToState(code);
   }

   public void drawScrollingImage(Graphics graphics, Image image, int x, int y, int w) {
      graphics.setClip(x, y, w, image.getHeight());
      graphics.setColor(16777215);
      graphics.drawImage(image, this.scrollX, y, 20);
      // The image moves 2 pixels left only while animPhase is 0. Once it has gone past its own
      // width off the left edge, it restarts at x 176.
      if(this.animPhase == 0) {
         this.scrollX -= 2;
      }

      if(this.scrollX < -image.getWidth()) {
         this.scrollX = 176;
      }

      graphics.setClip(0, 0, 240, 320);
   }

   protected void initRecommend() {
      try {
         // The bank is loaded only while recImage is null; later calls just reset the page
         // counters.
         if(recImage == null) {
            recImage = new SpriteImage("moregame", 20, 20);
            recImage.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.recIndex = 1;
      this.bannerTimer = 0;
      this.scrollX = 142;
      Logger.log("here is init REC  ==============init_GameRecommend()");
   }

   protected void drawBanner(Graphics graphics, int leftX, int rightX, int y, int leftAnchor, int rightAnchor) {
      // Image 1 goes at leftX, and its 180-degree rotation (transform 3) at rightX. The two halves
      // of image 0 sit 5 pixels further out. The pressed side moves 5 more pixels outward.
      graphics.drawImage(recImage.getImage(1), leftX - (pressDirection == 1?5:0), y, leftAnchor);
      graphics.drawRegion(recImage.getImage(1), 0, 0, recImage.getImage(1).getWidth(), recImage.getImage(1).getHeight(), 3, rightX + (pressDirection == 2?5:0), y, rightAnchor);
      graphics.drawRegion(recImage.getImage(0), 0, 0, recImage.getImage(0).getWidth() / 2, recImage.getImage(0).getHeight(), 0, leftX - (pressDirection == 1?5:0) - 5, y, leftAnchor);
      graphics.drawRegion(recImage.getImage(0), recImage.getImage(0).getWidth() / 2, 0, recImage.getImage(0).getWidth() / 2, recImage.getImage(0).getHeight(), 0, rightX + (pressDirection == 2?5:0) + 5, y, rightAnchor);
   }

   public static void drawShadowText(Graphics graphics, String s, int x, int y, int anchor, int color, int shadow) {
      // When shadow equals color, the outline is skipped and only the text is drawn, as the
      // recommend page does for its titles.
      if(shadow != color) {
         graphics.setColor(shadow);
         graphics.drawString(s, x - 1, y, anchor);
         graphics.drawString(s, x + 1, y, anchor);
         graphics.drawString(s, x, y - 1, anchor);
         graphics.drawString(s, x, y + 1, anchor);
      }

      graphics.setColor(color);
      graphics.drawString(s, x, y, anchor);
   }

   /**
    * If activation bit 0 is set, dailyRewardDone becomes true and the file is saved.
    */
   private void checkActivation() {
      if(this.checkActivated(0)) {
         dailyRewardDone = true;
         GameCanvas.saveFile();
      }

   }

   protected void drawRecommendPage(Graphics graphics, int w, int h) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, w, h);
      graphics.drawImage(recImage.getImage(3), 0, 0, 20);
      graphics.drawImage(recImage.getImage(2), 0, h, 36);
      // Extra corner pieces are drawn only on screens at least 320 tall.
      if(h >= 320) {
         graphics.drawImage(recImage.getImage(5), w - 1, h - recImage.getImage(2).getHeight(), 40);
         graphics.drawRegion(recImage.getImage(5), 0, 0, recImage.getImage(5).getWidth(), recImage.getImage(5).getHeight(), 2, 1, h - recImage.getImage(2).getHeight(), 36);
         graphics.drawImage(recImage.getImage(11), 1, 22, 17);
         graphics.drawImage(recImage.getImage(11), w - 1, 22, 24);
      }

      this.drawScrollingImage(graphics, recImage.getImage(19), 0, 5, w);
      // bannerTimer stops at 20. Image 15 slides in from the top-left in steps at 5 and 10, after
      // which image 16 shows on every frame except ticks 12 and 15.
      if(this.bannerTimer < 20) {
         ++this.bannerTimer;
      }

      if(this.bannerTimer < 5) {
         graphics.drawImage(recImage.getImage(15), 19, -49, 20);
      } else if(this.bannerTimer < 10) {
         graphics.drawImage(recImage.getImage(15), 4, -34, 20);
      } else {
         graphics.drawImage(recImage.getImage(15), -16, -14, 20);
         if(this.bannerTimer != 12 && this.bannerTimer != 15) {
            graphics.drawImage(recImage.getImage(16), 3, 3, 20);
            graphics.drawImage(recImage.getImage(16), 3, 3, 20);
         }
      }

      ++this.animPhase;
      this.animPhase &= 3;
      // The top or bottom half of image 8 is shown, switching every two frames as animPhase cycles
      // 0 to 3.
      graphics.drawRegion(recImage.getImage(8), 0, this.animPhase < 2?0:recImage.getImage(8).getHeight() / 2, recImage.getImage(8).getWidth(), recImage.getImage(8).getHeight() / 2, 0, 0, h, 36);
      if(h > 160) {
         graphics.drawImage(recImage.getImage(7), 1 + (this.animPhase < 2?0:2), h - 7, 36);
         graphics.drawImage(recImage.getImage(9), 21, h - 6 + (this.animPhase < 2?0:2), 36);
      } else {
         graphics.drawImage(recImage.getImage(9), 2, h - 6 + (this.animPhase < 2?0:2), 36);
      }

      // exitPath selects the right half of image 17 for the corner label instead of the left half.
      graphics.drawRegion(recImage.getImage(17), this.exitPath?recImage.getImage(17).getWidth() / 2:0, 0, recImage.getImage(17).getWidth() / 2, recImage.getImage(17).getHeight(), 0, w - 4, h - 4, 40);
      int titleY = 27;
      drawShadowText(graphics, this.recIndex == 1?"穿越火线-赤色警戒":(this.recIndex == 2?"黄金矿工2":(this.recIndex == 3?"哆啦A梦-道具大作战":"")), w / 2, titleY, 17, 10066329, 10066329);
      int listY = titleY + 18 + 5;
      Image image = null;
      if(h > 160) {
         image = recImage.getImage(12 + this.recIndex - 1);
         graphics.drawImage(image, w / 2, listY, 17);
         graphics.setColor(0);
         GameCanvas.screenGraphics.setClip(10, 10, 156, 170);

         // black squares shrink over time to reveal the preview image
         for(int col = 0; col < 9; ++col) {
            for(int row = 0; row < 11; ++row) {
               // Each 22-pixel cell shows a black square of side col + row + 25 - frameTick,
               // capped at 22 and skipped once negative. The cover therefore clears diagonally
               // from the top-left; for example, cell (0, 0) starts shrinking after frameTick 3
               // and is gone at 25.
               int cellW = col + row + 22 - frameTick + 3;
               int cellH = col + row + 22 - frameTick + 3;
               if(cellW >= 0 && cellH >= 0) {
                  if(cellW > 22) {
                     cellW = 22;
                  }

                  if(cellH > 22) {
                     cellH = 22;
                  }

                  graphics.fillRect((w - image.getWidth()) / 2 + col * 22 + (22 - cellW >> 1), listY + row * 22 + (22 - cellH >> 1), cellW, cellH);
               }
            }
         }

         GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
         // The cover clears twice as fast on screens up to 208 wide; this page is drawn with w
         // 176.
         if(w > 208) {
            ++frameTick;
         } else {
            frameTick += 2;
         }

         // The trail is built on first use with every dot at the frame's top-left, heading down.
         if(this.trailPoints == null) {
            this.trailPoints = new int[16][2];
            this.dirX = 0;
            this.dirY = 2;
            this.trackLeft = (w - image.getWidth()) / 2 - 3;
            this.trackTop = listY - 3;
            this.trackRight = (w + image.getWidth()) / 2;
            this.trackBottom = listY + image.getHeight();

            for(int k = 0; k < this.trailPoints.length; ++k) {
               this.trailPoints[k][0] = (w - image.getWidth()) / 2 - 3;
               this.trailPoints[k][1] = listY - 3;
            }
         }

         // move the trail around the preview frame
         for(int stepCount = 0; stepCount < 3; ++stepCount) {
            // The head runs down the left side, right along the bottom, up the right side and left
            // along the top. Each test switches direction when the head nears the corner where the
            // next side begins.
            if(this.trailPoints[0][0] < this.trackLeft + 2 && this.trailPoints[0][1] < this.trackTop + 10) {
               this.dirX = 0;
               this.dirY = 2;
            } else if(this.trailPoints[0][1] <= this.trackTop && this.trailPoints[0][0] < this.trackRight + 10) {
               this.dirX = -2;
               this.dirY = 0;
            }

            if(this.trailPoints[0][0] >= this.trackRight && this.trailPoints[0][1] > this.trackBottom - 10) {
               this.dirX = 0;
               this.dirY = -2;
            } else if(this.trailPoints[0][1] >= this.trackBottom && this.trailPoints[0][0] > this.trackLeft - 10) {
               this.dirX = 2;
               this.dirY = 0;
            }

            this.trailPoints[0][0] += this.dirX;
            this.trailPoints[0][1] += this.dirY;

            for(int k = this.trailPoints.length - 1; k >= 1; --k) {
               this.trailPoints[k][0] = this.trailPoints[k - 1][0];
               this.trailPoints[k][1] = this.trailPoints[k - 1][1];
            }

            // The tail's position decides how much of the border is filled in solid: the left side
            // up to the tail, then the whole left side plus the bottom, and so on, so the border
            // fills in behind the trail.
            if(this.trailPoints[this.trailPoints.length - 1][0] == this.trackLeft) {
               graphics.setColor(16737843);
               graphics.fillRect(this.trackLeft, this.trackTop, 2, this.trailPoints[this.trailPoints.length - 1][1] - this.trackTop);
            } else if(this.trailPoints[this.trailPoints.length - 1][1] == this.trackBottom + 1) {
               graphics.setColor(16737843);
               graphics.fillRect(this.trackLeft, this.trackTop, 2, this.trackBottom + 1 - this.trackTop);
               graphics.fillRect(this.trackLeft, this.trackBottom + 1, this.trailPoints[this.trailPoints.length - 1][0] - this.trackLeft, 2);
            } else if(this.trailPoints[this.trailPoints.length - 1][0] == this.trackRight + 1) {
               graphics.setColor(16737843);
               graphics.fillRect(this.trackLeft, this.trackTop, 2, this.trackBottom + 1 - this.trackTop);
               graphics.fillRect(this.trackLeft, this.trackBottom + 1, this.trackRight + 3 - this.trackLeft, 2);
               graphics.fillRect(this.trackRight + 1, this.trailPoints[this.trailPoints.length - 1][1], 2, this.trackBottom + 1 - this.trailPoints[this.trailPoints.length - 1][1]);
            } else if(this.trailPoints[this.trailPoints.length - 1][1] == this.trackTop) {
               graphics.setColor(16737843);
               graphics.fillRect(this.trackLeft, this.trackTop, 2, this.trackBottom + 1 - this.trackTop);
               graphics.fillRect(this.trackLeft, this.trackBottom + 1, this.trackRight + 3 - this.trackLeft, 2);
               graphics.fillRect(this.trackRight + 1, this.trackTop, 2, this.trackBottom + 1 - this.trackTop);
               graphics.fillRect(this.trailPoints[this.trailPoints.length - 1][0], this.trackTop, this.trackRight + 3 - this.trailPoints[this.trailPoints.length - 1][0], 2);
            }

            for(int k = 0; k < this.trailPoints.length; ++k) {
               // The colour rises by 4864 every two dots from the tail to the head; the head (k 0)
               // gets 8 * 4864 added.
               graphics.setColor(16737843 + (this.trailPoints.length - k) / 2 * 4864);
               graphics.fillRect(this.trailPoints[k][0], this.trailPoints[k][1], 2, 2);
            }

            // A white double frame flashes while the head is within 18 pixels past the top-left
            // corner.
            if(this.trailPoints[0][0] >= this.trackLeft + 2 && this.trailPoints[0][0] <= this.trackLeft + 20 && this.trailPoints[0][1] < this.trackTop + 10) {
               graphics.setColor(16777215);
               graphics.drawRect((w - image.getWidth()) / 2 - 2, listY - 2, image.getWidth() + 1 + 2, image.getHeight() + 1 + 2);
               graphics.drawRect((w - image.getWidth()) / 2 - 3, listY - 3, image.getWidth() + 5, image.getHeight() + 5);
            }

            // A head at exactly trackLeft + 2 near the top counts as a finished lap: the next
            // title shows and the cover starts over.
            if(this.trailPoints[0][0] == this.trackLeft + 2 && this.trailPoints[0][1] < this.trackTop + 10) {
               this.recIndex = this.recIndex == 3?1:this.recIndex + 1;
               frameTick = 0;
            }
         }

         graphics.setColor(16777215);
         graphics.fillRect(this.trackLeft + 2, this.trackBottom - 10, 56, 10);
         Image digits = recImage.getImage(10);

         // Three index boxes 18 pixels apart. The current one is red with marker image 18, and
         // each takes its 4 x 5 digit from image 10 at source x k * 4.
         for(int k = 0; k < 3; ++k) {
            if(this.recIndex - 1 == k) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(3355443);
            }

            graphics.fillRect(this.trackLeft + k * 18 + 4, this.trackBottom - 9, 17, 8);
            if(this.recIndex - 1 == k) {
               graphics.drawImage(recImage.getImage(18), this.trackLeft + k * 18 + 10, this.trackBottom - 9, 36);
            }

            drawClippedImage(graphics, digits, this.trackLeft + k * 18 + 10, this.trackBottom - 7, k * 4, 0, 4, 5, 20);
         }

         graphics.setColor(16777215);
         graphics.drawRect((w - image.getWidth()) / 2 - 1, listY - 1, image.getWidth() + 1, image.getHeight() + 1);
         graphics.drawRect((w - image.getWidth()) / 2 - 4, listY - 4, image.getWidth() + 7, image.getHeight() + 7);
         this.drawBanner(graphics, (w - image.getWidth()) / 2 - 5, (w + image.getWidth()) / 2 + 5, listY + image.getHeight() / 2, 10, 6);
         listY = listY + recImage.getImage(12).getHeight() + (h >= 220?15:5);
      } else {
         // Small screens show only a digit row and the two arrows instead of the preview.
         graphics.drawRegion(recImage.getImage(10), 20, 0, 4, 5, 0, w >> 1, h - 30 - 2, 33);
         graphics.drawRegion(recImage.getImage(10), 8, 0, 4, 5, 0, (w >> 1) + 8, h - 30 - 2, 33);
         graphics.drawRegion(recImage.getImage(10), 4 * (this.recIndex - 1), 0, 4, 5, 0, (w >> 1) - 8, h - 30 - 2, 33);
         this.drawBanner(graphics, (w - 15) / 2 - 20, (w + 15) / 2 + 20, h - 35, 10, 6);
      }

      for(int line = 0; line < 3; ++line) {
         drawShadowText(graphics, this.recTexts[this.recIndex - 1][line], w / 2, listY, 17, 16777215, 16777215);
         listY = listY + 18 + (h > 220?5:2);
      }

      // Reset before reading the keys, so a left or right nudge is drawn for one frame only.
      pressDirection = 0;
      switch(GameCanvas.pressedKeyPending) {
      case -7:
         if(this.exitPath) {
            STA.midlet.notifyDestroyed();
            break;
         }

         this.goToState(2);
         recImage.clear();
         break;
      case -6:
         this.checkActivation();
         // The left soft key and the confirm keys both open the "Tj" + recIndex + "Url" app
         // property through STA.openUrl, passing exitPath; checkActivation runs first.
         STA.openUrl(STA.midlet.getAppProperty("Tj" + this.recIndex + "Url"), this.exitPath);
         break;
      case -5:
      case 53:
         this.checkActivation();
         STA.openUrl(STA.midlet.getAppProperty("Tj" + this.recIndex + "Url"), this.exitPath);
         break;
      case -4:
      case 54:
         // Right shows the next title (3 wraps to 1), sends the trail head back to the top-left
         // heading down and restarts the cover. image is null on small screens, so the trail reset
         // only runs when h > 160.
         this.recIndex = this.recIndex == 3?1:this.recIndex + 1;
         pressDirection = 2;
         if(h > 160) {
            this.trailPoints[0][0] = (w - image.getWidth()) / 2 - 3;
            this.trailPoints[0][1] = this.trackTop;
            this.dirX = 0;
            this.dirY = 2;
            frameTick = 0;
         }
         break;
      case -3:
      case 52:
         // Left shows the previous title, with 1 wrapping to 3, and resets the trail the same way.
         this.recIndex = this.recIndex == 1?3:this.recIndex - 1;
         pressDirection = 1;
         if(h > 160) {
            this.trailPoints[0][0] = (w - image.getWidth()) / 2 - 3;
            this.trailPoints[0][1] = this.trackTop;
            this.dirX = 0;
            this.dirY = 2;
            frameTick = 0;
         }
         break;
      default:
         break;
      }

   }

   private void drawMoreGameBar(Graphics graphics) {
      // Advances the same animPhase that the recommend page uses, alternating the halves of image
      // 4 at the bottom-right with image 6 bobbing 2 pixels.
      ++this.animPhase;
      this.animPhase &= 3;
      graphics.drawRegion(recImage.getImage(4), 0, this.animPhase < 2?0:recImage.getImage(4).getHeight() / 2, recImage.getImage(4).getWidth(), recImage.getImage(4).getHeight() / 2, 0, 176, 220, 40);
      graphics.drawImage(recImage.getImage(6), 159, 216 + (this.animPhase < 2?0:2), 40);
   }

   public void checkDate() {
      lastDay = GameCanvas.readValue(5972, 0);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date());
      // month * 100 + day of month
      today = calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
      if(lastDay != today) {
         // Only sets dayChanged to true; it is never cleared here.
         dayChanged = true;
      }

   }

   public static boolean isNewDay() {
      // Needs resultShown as well as a changed day; resultShown is set false in the static block.
      return today != lastDay && resultShown;
   }

   /**
    * Loads the gift image and puts the gift text into aboutText at 146 x 220. A failed load leaves
    * giftImage as it was and only prints a note.
    */
   public void showGiftBox() {
      giftClaimed = false;
      try {
         this.giftImage = Image.createImage("/challenge/0004.png");
      } catch (IOException e) {
         System.out.println("imggiftbox is null");
      }

      this.aboutText.setText("带给您游戏乐趣，赠与您温馨礼物。游戏每日玩，惊喜天天送");
      this.aboutText.setSize(146, 220);
   }

   public void hideGiftBox() {
      this.giftImage = null;
   }

   /**
    * Draws five nested rectangles, each inset one pixel: the outer two and the innermost in one
    * colour, the middle two in another.
    */
   public static void drawBorder(int x, int y, int w, int h) {
      GameCanvas.screenGraphics.setColor(11094793);
      GameCanvas.screenGraphics.drawRect(x, y, w, h);
      GameCanvas.screenGraphics.drawRect(x + 1, y + 1, w - 2, h - 2);
      GameCanvas.screenGraphics.setColor(16238642);
      GameCanvas.screenGraphics.drawRect(x + 2, y + 2, w - 4, h - 4);
      GameCanvas.screenGraphics.drawRect(x + 3, y + 3, w - 6, h - 6);
      GameCanvas.screenGraphics.setColor(11094793);
      GameCanvas.screenGraphics.drawRect(x + 4, y + 4, w - 8, h - 8);
   }

   /**
    * The result text replaces the question once giftClaimed is set; it is drawn over a dimmed
    * backdrop with three bordered panels.
    */
   public void drawDailyGift() {
      this.drawBackdrop();
      GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
      DrawUtil.fillAlpha(0, 0, 176, 220, 0, 50);
      drawBorder(0, 0, 176, 220);
      drawBorder(10, 20, 156, 86);
      drawBorder(10, 110, 156, 86);
      GameCanvas.screenGraphics.setColor(highlightColor);
      GameCanvas.screenGraphics.fillRect(20, 5, 80, 30);
      drawBorder(20, 5, 80, 30);
      drawShadowText(GameCanvas.screenGraphics, "每日礼物", 60, 14, 17, 16777215, 0);
      this.aboutText.setColor(16777215);
      this.aboutText.draw(15, 34, null);
      if(!giftClaimed) {
         GameCanvas.screenGraphics.setColor(16777215);
         GameCanvas.screenGraphics.drawString("是否领取每日礼物", 88, 140, 17);
         GameCanvas.screenGraphics.drawString("是", 30, 173, 17);
         GameCanvas.screenGraphics.drawString("否", 146, 173, 17);
      } else {
         GameCanvas.screenGraphics.setColor(16777215);
         GameCanvas.screenGraphics.drawString("领取成功,", 88, 122, 17);
         GameCanvas.screenGraphics.drawString("获得20元宝。", 88, 140, 17);
         GameCanvas.screenGraphics.drawString("祝您游戏愉快！", 88, 158, 17);
         GameCanvas.screenGraphics.setColor(0);
         GameCanvas.screenGraphics.drawString("5键关闭", 88, 176, 17);
      }

   }

   public void handleDailyGift() {
      if(!giftClaimed) {
         switch(GameCanvas.pressedKeyPending) {
         case -7:
            this.goToState(prevState);
            break;
         case -6:
         case -5:
         case 53:
            // Claiming adds 20 ingots and sets lastDay to today, then saves. After the claim, only
            // the '5' key (53) closes the page.
            lastDay = today;
            GameScreen.ingot += 20;
            game.saveGame();
            giftClaimed = true;
            break;
         default:
            break;
         }
      } else {
         switch(GameCanvas.pressedKeyPending) {
         case 53:
            this.goToState(prevState);
            break;
         default:
            break;
         }
      }

   }

   public static void tickArrow() {
      // shakeTick runs 1 to 7. Ticks 1 to 3 give offset 0, and ticks 4 to 6 give 2. Tick 7 resets
      // the counter but keeps the offset, so each cycle is three frames at 0 and four at 2.
      ++shakeTick;
      if(shakeTick < 4) {
         shakeOffset = 0;
      } else if(shakeTick < 7) {
         shakeOffset = 2;
      } else {
         shakeTick = 0;
      }

   }

   public static void drawBouncing(Image image, int facing, int dir, int x, int y) {
      // dir 0 shifts the image up, 1 down, 2 left and 3 right by shakeOffset.
      switch(dir) {
      case 0:
         GameCanvas.drawImageAnchored(image, x, y - shakeOffset, shakeOffsetFor(facing, dir));
         break;
      case 1:
         GameCanvas.drawImageAnchored(image, x, y + shakeOffset, shakeOffsetFor(facing, dir));
         break;
      case 2:
         GameCanvas.drawImageAnchored(image, x - shakeOffset, y, shakeOffsetFor(facing, dir));
         break;
      case 3:
         GameCanvas.drawImageAnchored(image, x + shakeOffset, y, shakeOffsetFor(facing, dir));
         break;
      default:
         break;
      }

   }

   /**
    * Gives 0 when facing equals dir; any other pair in 0 to 3 gives 3, 5 or 6 from the table, for
    * example facing 0 with dir 2 gives 6. The result is the last argument of drawImageAnchored.
    * Values outside 0 to 3 give 0.
    */
   private static int shakeOffsetFor(int facing, int dir) {
      int face = 0;
      switch(facing) {
      case 0:
         switch(dir) {
         case 0:
            face = 0;
            break;
         case 1:
            face = 3;
            break;
         case 2:
            face = 6;
            break;
         case 3:
            face = 5;
            break;
         default:
            break;
         }
         break;
      case 1:
         switch(dir) {
         case 0:
            face = 3;
            break;
         case 1:
            face = 0;
            break;
         case 2:
            face = 5;
            break;
         case 3:
            face = 6;
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(dir) {
         case 0:
            face = 5;
            break;
         case 1:
            face = 6;
            break;
         case 2:
            face = 0;
            break;
         case 3:
            face = 3;
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(dir) {
         case 0:
            face = 6;
            break;
         case 1:
            face = 5;
            break;
         case 2:
            face = 3;
            break;
         case 3:
            face = 0;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      return face;
   }

   static {
      // Palettes are picked by position in this table; several positions hold null, and positions
      // 4 to 6 are built from a single colour each.
      palettes = new Palette[]{new Palette(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new Palette(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new Palette(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new Palette(new int[]{10812, 4892}, new int[]{10812, 4892}), new Palette(16777215), new Palette(16711680), new Palette(65280), null,
            null, null,
            new Palette(new int[]{5792117, 2829117, 10861757, 9149094, 12772837, 15398646, 15180564, 11916, 6371340, 9026547,
            3755519, 14335318, 13465114, 5930495, 10640660, 3997809, 8411946, 14743295, 15645786, 2896823},
            new int[]{13419008, 4941568, 16748898, 16629555, 16760489, 16770782, 16629555, 9199104, 811327, 15974536,
            16771641, 5692104, 1756549, 16768090, 1352296, 7432192, 2785404, 16642026, 5957358, 10972711}),
            new Palette(new int[]{5792117, 2829117, 10861757, 9149094, 12772837, 15398646, 2628922, 11916, 6371340, 9026547,
            3755519, 14335318, 13465114, 5930495, 10640660, 459776, 3997809, 15645786, 2896823, 7162137},
            new int[]{11280792, 6163000, 11499754, 13130200, 13609471, 16446455, 4591924, 9175055, 802145, 15960226,
            16732217, 5669082, 1737677, 16735066, 1470382, 198400, 7407104, 5959286, 8133934, 7290400}),
            new Palette(new int[]{5792117, 2829117, 10861757, 9149094, 16772081, 12772837, 15398646, 11916, 6371340, 9026547,
            3755519, 14335318, 13465114, 5930495, 10640660, 459776, 3997809, 8411946, 14743295, 15645786, 2896823},
            new int[]{5545009, 1397780, 14409093, 10537319, 16777186, 16776361, 14873855, 101376, 6360110, 10089353,
            3800932, 14308968, 13441634, 5963627, 10622030, 262151, 7405637, 6062122, 10612314, 10612314, 2464845}),
            null, null, null, null, null, null, null, null, null,
            new Palette(new int[]{2896437, 8411946, 8060946, 16768602, 10293586, 16711773, 16711258, 7179462, 5337510,
            4472921, 8881574, 12426065, 9332791, 13752046, 10923473, 15791354, 10967622, 2758192, 1969935, 3481876,
            15645844, 2958879, 13669468, 16118228, 7417089, 1377537, 16759074, 10331073, 11082, 16578560, 6975378,
            12998659, 3818062, 2102292, 20102, 2304854, 328194, 5124639, 2236962, 5198963, 6318718, 12043737, 16776347,
            6128383, 534122, 23710, 9746687, 396309, 8216639, 6242087, 16609024, 10914137, 8162469, 2772928, 29123,
            3947034, 4932655, 4079104, 34535, 27575, 13347454, 10774092, 2758925, 9186596, 16494, 16568998, 12876641,
            11941126, 15575151, 16777199, 5184799, 15238227, 6645093, 16094239, 7829367, 12526387, 4473922, 8889512,
            16381435, 4849665, 10354688, 13392699, 14680064, 9306112, 12779520, 4279709, 4285120, 7208960, 10297105,
            4993536, 5263762, 15711578, 9843214, 11993088, 1450096, 1187658, 11736605, 13511218, 7196662, 16711718,
            6705694, 6173487, 2052777, 5676010, 16206393, 8608569, 11184810, 12537388, 16746642, 12303291, 10066329,
            12000000, 6961445, 3809315, 4598571, 10053181, 14540253, 10125646, 5592405, 8079918, 9587241, 5121310,
            9063232, 5384215, 10781803, 7429198},
            new int[]{2830644, 8346153, 7995409, 16768345, 10227793, 16711772, 16710748, 7113669, 5271717, 8601374,
            12158059, 14392089, 12412683, 15128027, 13479082, 16315636, 10901830, 6297601, 1120524, 3283212, 15580051,
            2893086, 13145947, 16052435, 6957824, 4522752, 16758788, 14140600, 4791808, 16643840, 11635562, 14766340,
            8077589, 1120524, 8926208, 6895650, 328193, 5058846, 2170655, 10184766, 10184766, 14140600, 16710748,
            6094074, 485728, 10305792, 10026997, 3283212, 8150590, 6110502, 15955968, 10783067, 11635562, 2736057,
            12800514, 3881241, 4802343, 4013312, 15097856, 11881216, 13216128, 10184766, 6297601, 9120803, 6957824,
            16111280, 12810848, 13317632, 15509358, 16777198, 5315875, 16418387, 10577192, 16356099, 11367991, 12460342,
            4538942, 12165998, 16315636, 8978432, 10289152, 14766340, 14155776, 8978432, 12648448, 2308998, 1986984,
            10878976, 9838090, 8926208, 5197969, 16170015, 9120008, 14155776, 4334604, 3416340, 14030338, 14952713,
            7130869, 16711685, 10441219, 11676673, 5788015, 9930995, 16402700, 8150590, 13608563, 14766340, 16418387,
            14269064, 13145947, 14030338, 6895650, 3743522, 4532778, 10184766, 16111280, 10059853, 9588514, 8145194,
            9588514, 5055517, 8997439, 5318422, 10846070, 8150590}),
            new Palette(new int[]{8411946, 4472921, 16768602, 8881574, 12426065, 9332791, 13752046, 10923473, 15791354,
            10967622, 2758192, 1969935, 3481876, 15645844, 2958879, 16118228, 7417089, 1377537, 16759074, 10331073,
            11082, 16578560, 6975378, 12998659, 3818062, 2102292, 20102, 2304854, 328194, 5124639, 2236962, 5198963,
            6318718, 12043737, 16776347, 6128383, 534122, 23710, 9746687, 396309, 8216639, 2896437, 16609024, 10914137,
            8162469, 2772928, 29123, 4932655, 34535, 27575, 2758925, 9186596, 16494, 12876641, 11941126, 5184799,
            6645093, 16094239, 7829367, 12526387, 4473922, 8889512, 16381435, 4849665, 13392699, 9306112, 12779520,
            4279709, 4285120, 7208960, 10297105, 4993536, 15711578, 9843214, 11993088, 1450096, 1187658, 11736605,
            13511218, 16711718, 6705694, 6173487, 2052777, 5676010, 16206393, 8608569, 11184810, 12537388, 16746642,
            12303291, 10066329, 12000000, 6961445, 14540253, 10125646, 5592405, 9587241, 5121310, 9063232, 5384215,
            7429198},
            new int[]{8477485, 6562937, 16765562, 10643132, 13533298, 11028566, 14534643, 12292827, 16249339, 10967623,
            2236963, 3540260, 5314337, 15710871, 4067133, 16249805, 6827264, 2752771, 16753213, 13283811, 4063306,
            16643329, 10055355, 14300170, 5842542, 2430739, 7274630, 5245551, 393730, 5056795, 2236963, 8342172,
            8342172, 13283811, 16249805, 6145535, 544362, 8585374, 10084863, 3540260, 8151104, 5842542, 16600832,
            10783067, 10055355, 2788800, 10617027, 4670522, 12583143, 9961655, 3540260, 8990766, 5245551, 12874093,
            11997987, 5314337, 8668548, 16283449, 9787285, 12526135, 4670522, 12160959, 16249339, 7012356, 14302299,
            9175040, 12976384, 2052777, 2052777, 9175040, 11997987, 7084544, 16033658, 9185801, 12976384, 3742982,
            2559338, 13044023, 14357584, 16711746, 8990766, 10293586, 4534990, 8088571, 16330072, 8477485, 12160959,
            13643849, 16738732, 13477325, 11697330, 12976384, 7027237, 15126758, 10783067, 7681653, 9259830, 5056795,
            9259830, 5056795, 8151104}),
            new Palette(new int[]{8411946, 16711258, 4472921, 16768602, 8881574, 12426065, 9332791, 13752046, 10923473,
            15791354, 2758192, 1969935, 3481876, 2958879, 7417089, 1377537, 16759074, 10331073, 11082, 16578560,
            6975378, 12998659, 3818062, 2102292, 20102, 2304854, 328194, 5124639, 5198963, 6318718, 12043737, 16776347,
            6128383, 534122, 23710, 9746687, 396309, 8216639, 2896437, 16609024, 10914137, 8162469, 2772928, 29123,
            3947034, 4932655, 4079104, 34535, 27575, 2758925, 16494, 11941126, 5184799, 6645093, 16094239, 7829367,
            12526387, 4473922, 8889512, 16381435, 4849665, 13392699, 14680064, 9306112, 2236962, 4279709, 4285120,
            7208960, 10297105, 4993536, 15711578, 6242087, 9843214, 11993088, 1450096, 1187658, 11736605, 13511218,
            16711718, 6705694, 6173487, 2052777, 5676010, 16206393, 8608569, 11184810, 12537388, 16746642, 12303291,
            10066329, 12000000, 6961445, 14540253, 10125646, 5592405, 9587241, 5121310, 9063232, 5384215, 10781803,
            7429198},
            new int[]{8477485, 16776541, 1212447, 16772640, 4700268, 9226010, 5219084, 11332318, 7000487, 14744311,
            2628922, 1643276, 3742982, 3482133, 6827264, 136960, 16767237, 8642745, 1198592, 16382720, 3980651,
            10392070, 885272, 2102291, 2196737, 1404931, 328450, 5057562, 2335806, 2335806, 8642745, 16776541, 16736605,
            6948877, 2596352, 16751005, 280833, 8151104, 885272, 14135296, 10782815, 3980651, 12593962, 3195648,
            4341804, 4341804, 4341804, 3794688, 3061504, 280833, 1404931, 9006083, 5119006, 2728233, 15450628, 3714616,
            12526135, 4341804, 4705391, 15792882, 1441792, 10392070, 16384005, 8716288, 351749, 2374791, 2052777,
            3080192, 7687426, 1404931, 14736416, 2196737, 9185801, 8716288, 3482133, 88341, 7687426, 10905354, 16384005,
            2789380, 4025089, 299376, 1951703, 15698189, 8477485, 7458929, 10392070, 16759380, 9034377, 6080092,
            8606208, 7027237, 12643776, 10782815, 1872668, 9259830, 5057562, 9259830, 5057562, 10782815, 8151104}),
            null, null, null, null, null, null,
            new Palette(new int[]{4473949, 8618909, 5075320, 15792380, 8430517, 13421791, 14423313, 16080985, 12378095,
            8979476, 13954552, 5197672, 6259091, 1643276, 3743242, 3024158, 2625324, 4213503, 201985, 9026547, 5468415,
            10070271, 6368524, 11033157, 1311747, 8889512, 15465207, 6118009, 399406, 5448709, 16752514, 8734728,
            8302765, 15462394, 11784147, 15823893, 5452037, 11161864, 16743206, 4015432, 593423, 4595460, 6961157,
            9850893, 1970958, 15501649, 12542232, 4016197, 6844531, 3871746, 1908793, 328452, 2431245, 9186596, 4408641,
            7694362, 8735240, 6648950, 13352526, 14810623, 14807295, 16776347, 75565, 11197401, 4408896, 11162376,
            15824661},
            new int[]{11104290, 15456353, 11844152, 16777209, 15269760, 16777155, 16720641, 16752159, 16777184,
            15730434, 16777201, 11960874, 13096021, 6692609, 10170624, 9125124, 1256463, 16774464, 1245461, 15974793,
            16769363, 16773017, 811348, 6827264, 201492, 11045767, 16444398, 7764314, 3021830, 349000, 8585179, 558468,
            11566721, 16447211, 13875123, 1438170, 348243, 567964, 2555872, 4735037, 985609, 280125, 354919, 890512,
            923934, 5369041, 1621934, 4734272, 7564136, 141627, 3749405, 197892, 858405, 2395229, 8602897, 11364355,
            15497728, 13549367, 14990872, 15793663, 16777215, 16776286, 540680, 16777145, 10973968, 16746752, 16761858}),
            new Palette(new int[]{4473949, 8618909, 5075320, 15792380, 8430517, 13421791, 12378095, 13954552, 5197672,
            6259091, 1643276, 3743242, 3024158, 2625324, 4213503, 201985, 9026547, 5468415, 10070271, 6368524, 11033157,
            1311747, 8889512, 15465207, 6118009, 399406, 5448709, 16752514, 8734728, 8302765, 15462394, 11784147,
            15823893, 5452037, 11161864, 16743206, 4015432, 593423, 4595460, 6961157, 9850893, 1970958, 15501649,
            12542232, 4016197, 6844531, 3871746, 1908793, 328452, 2431245, 4408641, 7694362, 8735240, 6648950, 13352526,
            14810623, 14807295, 16776347, 75565, 11197401, 4408896, 11162376, 15824661},
            new int[]{8655514, 12010440, 9188015, 16249341, 11888855, 14984174, 14402551, 15326459, 9312419, 10240450,
            5112107, 7930917, 7079255, 2887453, 11878655, 70924, 10390003, 11031551, 13539839, 802913, 6827264, 1314563,
            8883880, 15463418, 7494265, 984622, 341075, 8577279, 541573, 8295088, 15854586, 11778771, 1413873, 337747,
            549290, 2533887, 4013640, 592399, 273222, 341866, 873366, 1973774, 5354732, 1603263, 4015176, 6842739,
            3881474, 2956601, 328451, 2172173, 8590209, 11348560, 12064030, 10499501, 14978701, 15793151, 15786751,
            16775623, 263787, 13679851, 8590208, 13638430, 16267333}),
            new Palette(new int[]{4473949, 8618909, 5075320, 15792380, 8430517, 13421791, 12378095, 13954552, 5197672,
            6259091, 1643276, 3743242, 3024158, 2625324, 4213503, 201985, 9026547, 5468415, 10070271, 6368524, 11033157,
            1311747, 8889512, 15465207, 6118009, 399406, 5448709, 16752514, 8734728, 8302765, 15462394, 11784147,
            15823893, 5452037, 11161864, 16743206, 4015432, 593423, 4595460, 6961157, 9850893, 1970958, 15501649,
            12542232, 4016197, 6844531, 1908793, 328452, 4408641, 7694362, 2431245, 8735240, 6648950, 13352526,
            14810623, 14807295, 16776347, 75565, 11197401, 4408896, 11162376, 15824661},
            new int[]{1213474, 4437857, 1550904, 14875641, 4246656, 10740931, 9170656, 11597553, 1609258, 2340181,
            147457, 874240, 549124, 994348, 4259667, 1376769, 11269001, 5701459, 10092441, 6360107, 6827264, 459540,
            10463367, 16447979, 5929314, 1191430, 5440800, 16745152, 8718371, 11251838, 15596267, 13292467, 15799643,
            5440787, 11143224, 16721523, 4409405, 855817, 4588570, 6948125, 9833776, 1379870, 15487373, 12523596,
            4736829, 7238504, 1915166, 3072, 1213713, 3580675, 347649, 4557056, 2665527, 10673176, 13106943, 13105151,
            16776542, 25608, 7466169, 1213968, 7442688, 14986754}), null, null, null, null, null, null,
            new Palette(new int[]{666537, 6661627, 5796351, 12040959, 4685746, 2437200, 12175848, 5007544, 2033933, 10298375,
            16776347, 14279414, 3361662, 9547748, 12373999, 4610964, 6261717, 11874816, 4811456, 3758488, 9482728,
            14476792, 16752166, 786447, 16499841, 10007526, 7375290, 13950965, 14476024, 9481962, 10008298, 16753958,
            2835845, 16500865, 7376321, 14148343, 4217251, 11873280, 6392012, 2966143, 14213623, 7310020, 4086954,
            9018839, 10926563, 2176105, 12965617, 1442818, 10926054, 1979249, 2769288, 6195416, 9941739, 2045294,
            3427734, 1253458, 7247580, 1969432, 3361434, 1975333, 6563088, 11027993, 14229253, 15303013, 9117955,
            6562064, 11026201, 15301477, 14226949, 2301477, 1069924, 226187, 1671848, 379097, 1183275, 927029, 1450027,
            1971757, 5726684, 3624080, 5989591, 5793495, 796473, 7637979, 5662943, 4020398, 10662892, 5204428, 10662377,
            7505373, 5400772, 6322123, 5138129, 11913456, 7242465, 4808882, 11913197, 13160690, 4939691, 8426727,
            9939686, 4676533, 132675, 8493027, 2950660, 15791354, 8557787, 8952271, 13621750, 9018074, 7248353,
            13097203, 2689835, 7510749, 1321038, 6451937, 14018291, 9939939, 8692186, 6521296, 6969679, 13688810,
            7175651, 16119805, 6389203, 2431245, 14799560, 12232601, 11877120, 16502401, 8691422, 13884663, 16756518},
            new int[]{11110154, 16497509, 16770648, 16776375, 11696711, 8212249, 16777171, 11774853, 7474945, 16726784,
            16777054, 16777197, 9599806, 16252876, 16777184, 11245142, 13100466, 16732672, 11513489, 10195547, 16187347,
            16777201, 16776966, 4325377, 16777025, 16580559, 14279048, 16777195, 16777201, 16187351, 16580567, 16776966,
            8876613, 16777025, 14280850, 16777199, 10785384, 16730112, 13295779, 9006399, 16777199, 14214039, 10590065,
            15794101, 16777162, 7689771, 16777188, 6293248, 16777167, 7361586, 8743753, 13099191, 16515033, 7493423,
            9731928, 5846298, 14153662, 7345410, 9599581, 7355141, 13450497, 16741122, 16724736, 16765992, 15873536,
            13448705, 16738306, 16763432, 16720896, 8007941, 5277991, 1293644, 6739567, 2031545, 5707527, 4799755,
            6305031, 7349256, 12558526, 9928017, 12887477, 12626101, 4341773, 14542268, 12495811, 10522999, 16777178,
            11972003, 16777173, 14408640, 12233623, 13223074, 11905195, 16777186, 14145223, 11509372, 16777180,
            16777190, 11639923, 15266769, 16515023, 11376256, 789010, 15333578, 8980992, 16777205, 15397820, 15727784,
            16777197, 15793594, 14154951, 16777192, 8589831, 14417344, 6046232, 13352135, 16777192, 16515018, 15466426,
            13423786, 13865496, 16777175, 14077642, 16777211, 13291183, 8202497, 16777117, 16777052, 16736512, 16777025,
            15466433, 16777199, 16776966}),
            new Palette(new int[]{666537, 6661627, 5796351, 12040959, 4685746, 2437200, 12175848, 5007544, 2033933, 10298375,
            16776347, 14279414, 3361662, 9547748, 12373999, 4610964, 6261717, 11874816, 4811456, 3758488, 9482728,
            14476792, 16752166, 786447, 16499841, 10007526, 7375290, 13950965, 14476024, 9481962, 10008298, 16753958,
            2835845, 16500865, 7376321, 14148343, 4217251, 11873280, 6392012, 2966143, 14213623, 7310020, 4086954,
            9018839, 10926563, 2176105, 12965617, 1442818, 10926054, 1979249, 2769288, 6195416, 9941739, 2045294,
            3427734, 1969432, 1253458, 7247580, 3361434, 1975333, 6563088, 11027993, 14229253, 15303013, 9117955,
            6562064, 11026201, 15301477, 14226949, 2301477, 1069924, 226187, 1671848, 379097, 1183275, 927029, 1450027,
            1971757, 5726684, 3624080, 5989591, 5793495, 796473, 7637979, 5662943, 4020398, 10662892, 5204428, 10662377,
            7505373, 5400772, 6322123, 5138129, 11913456, 7242465, 4808882, 11913197, 13160690, 4939691, 8426727,
            9939686, 4676533, 132675, 8493027, 2689835, 2950660, 15791354, 8557787, 8952271, 13621750, 9018074, 7248353,
            13097203, 7510749, 1321038, 6451937, 14018291, 9939939, 8692186, 6521296, 6969679, 13688810, 7175651,
            16119805, 6389203, 2431245, 14799560, 12232601, 11877120, 16502401, 8691422, 13884663, 16756518},
            new int[]{6294185, 9790971, 12343551, 15382527, 6244274, 6359439, 14262003, 9120473, 5832750, 13108506,
            16775623, 15452410, 7476915, 12613873, 14395639, 8790210, 10243305, 14092800, 8924381, 7937989, 12614643,
            15585019, 16736866, 2818100, 16619445, 12943090, 11094746, 15320058, 15583483, 12613620, 12944116, 16739170,
            6886328, 16620981, 11095774, 15386875, 8396748, 14092288, 10308068, 7016884, 15452155, 11029472, 8266192,
            12280298, 13534961, 6032292, 14726392, 4653064, 13534194, 5704362, 6754746, 10177003, 12877045, 5835687,
            7542724, 5701964, 4195473, 10967277, 7476678, 5703009, 10487095, 13570894, 15402003, 16007584, 12321804,
            10486839, 13570126, 16006048, 15401491, 6161505, 3611552, 799932, 5128911, 1285611, 3998057, 3212660,
            4654185, 5702251, 9774573, 7739328, 9971690, 9841130, 2819705, 11291884, 9710318, 8199891, 13336309,
            9317348, 13335540, 11159021, 9513696, 10238180, 9251303, 14130679, 10961648, 8922325, 14130166, 14854904,
            9053137, 11884275, 12874226, 8855767, 2689835, 11885041, 6684777, 7012368, 16247292, 11949804, 12213478,
            15120890, 12279276, 10968304, 14792697, 11165165, 4327053, 10367984, 15323129, 12874737, 12019436, 10437094,
            10755982, 15123444, 10960369, 16445438, 10305000, 6357550, 15773154, 14314950, 14093824, 16623285, 12018414,
            15253243, 16742498}),
            new Palette(new int[]{666537, 6661627, 5796351, 12040959, 4685746, 2437200, 12175848, 5007544, 2033933, 10298375,
            16776347, 14279414, 3361662, 9547748, 12373999, 4610964, 6261717, 11874816, 4811456, 3758488, 9482728,
            14476792, 16752166, 786447, 16499841, 10007526, 7375290, 13950965, 14476024, 9481962, 10008298, 16753958,
            2835845, 16500865, 7376321, 14148343, 4217251, 11873280, 6392012, 2966143, 14213623, 7310020, 4086954,
            9018839, 10926563, 2176105, 12965617, 1442818, 10926054, 1979249, 2769288, 6195416, 9941739, 2045294,
            3427734, 1253458, 7247580, 1969432, 3361434, 1975333, 6563088, 11027993, 14229253, 15303013, 9117955,
            6562064, 11026201, 15301477, 14226949, 2301477, 1069924, 226187, 1671848, 379097, 1183275, 927029, 1450027,
            1971757, 5726684, 3624080, 5989591, 5793495, 796473, 7637979, 5662943, 4020398, 10662892, 5204428, 10662377,
            7505373, 5400772, 6322123, 5138129, 11913456, 7242465, 4808882, 11913197, 13160690, 4939691, 8426727,
            9939686, 4676533, 132675, 8493027, 2950660, 15791354, 8557787, 8952271, 13621750, 9018074, 7248353,
            13097203, 2689835, 7510749, 1321038, 6451937, 14018291, 9939939, 8692186, 6521296, 6969679, 13688810,
            7175651, 16119805, 6389203, 2431245, 14799560, 12232601, 11877120, 16502401, 8691422, 13884663, 16756518},
            new int[]{698707, 6683529, 5832622, 12058596, 4698710, 364057, 8847315, 1560965, 275457, 6388480, 16777054,
            12189677, 700734, 5439436, 9175008, 1295446, 2355890, 8425728, 1430417, 901467, 5373907, 12517361, 16776966,
            65537, 16252737, 6029263, 3272840, 11599851, 12517361, 5373911, 6029271, 16776966, 502341, 16252737,
            3273618, 11927535, 1098088, 8423168, 2486179, 567103, 12058607, 3207575, 1033329, 4915125, 7143370, 300075,
            10026980, 137728, 7143375, 299570, 501065, 2355127, 5898201, 300335, 767064, 95258, 3144638, 279810, 700509,
            293637, 2587905, 7318274, 12153344, 14018856, 5010688, 2585857, 7316226, 14017320, 12148736, 356357, 113447,
            56396, 191087, 65465, 84231, 97547, 160775, 286728, 2017982, 832337, 2149813, 2019253, 98317, 3535548,
            1954243, 1032311, 6815706, 1626787, 6815701, 3402944, 1757591, 2416802, 1626027, 8454114, 3140295, 1427836,
            8454108, 10354662, 1492851, 4258257, 5898191, 1361024, 9490, 4324298, 533760, 14876661, 4389308, 4849064,
            11075565, 4914874, 3145159, 10223592, 474375, 3407552, 164376, 2546631, 11730920, 5898186, 4521914, 2550186,
            2933016, 11206615, 3139018, 15466491, 2483631, 353793, 13107101, 8978268, 8428800, 16252737, 4521921,
            11534319, 16776966}),
            new Palette(new int[]{694020, 5096477, 3573524, 6027122, 10419347, 12316830, 7923308, 2775574, 1139725, 1377793,
            3431213, 984582, 1704193, 1903628, 16759074, 11595170, 5476940, 4857600, 5526020, 10371584, 6268004,
            11789511, 16512512, 7519588, 8796160, 12800512, 13455876, 2437200, 2165007, 16776347, 1184024, 396309,
            15163648, 2165011, 8242568, 12012544, 3830586, 7220736, 1970958, 2431245, 393990, 8203779, 5381668,
            11240528, 4015432, 6844531, 16094239, 15711578, 7171946, 8889512, 3404, 9673881, 16381435, 1793682, 2236962,
            394831, 2303839, 1123962, 1138845, 2987698, 3033244, 3416597, 4737096, 7829367, 341663, 2703009, 3558548,
            879261, 2505604, 6848710, 11184810, 4217516, 1975140, 2643819, 151, 14606046, 4019387, 5533396, 5926832,
            12303291, 12227165, 8954623, 7242430, 331846, 10066329, 1980044, 16764498, 2269375, 7425309, 1583473,
            16185078, 7178216, 6710886, 5467576, 12966143, 2042667, 16768602, 5592405, 4473924},
            new int[]{9926916, 12890141, 8878100, 16249947, 16572307, 15786398, 14542444, 5918998, 6574349, 4523520,
            7559944, 3409408, 5243136, 5573633, 16759045, 13954407, 9540119, 4867072, 8950272, 10391808, 10265639,
            14083227, 16643584, 11189543, 8813312, 12825344, 15028736, 6369305, 6031617, 16776286, 4002050, 1510402,
            15193088, 6031617, 11781449, 12035840, 8024845, 7234816, 5706497, 6363393, 1508096, 11742720, 9510405,
            13730841, 8209684, 10711092, 16421892, 16235808, 10972972, 12231791, 3351, 12754012, 16578039, 5398100,
            6103557, 1508888, 6170403, 3810874, 3825761, 7050876, 7096415, 3420437, 8865812, 11433784, 2178893, 6700646,
            7687254, 3041889, 6437700, 10715290, 13675121, 8411764, 5710631, 6641453, 123, 15654593, 8213641, 9596592,
            9924473, 14334857, 14324258, 12231423, 10977934, 1249299, 13015388, 5715533, 16764442, 6135951, 11160835,
            4991282, 16447213, 10979283, 10577449, 9530757, 14735615, 5843719, 16768544, 9655580, 8668178}),
            new Palette(new int[]{694020, 5096477, 3573524, 6027122, 10419347, 12316830, 7923308, 2775574, 1139725, 1377793,
            3431213, 984582, 1704193, 1903628, 16759074, 11595170, 5476940, 4857600, 5526020, 10371584, 6268004,
            11789511, 16512512, 7519588, 8796160, 12800512, 13455876, 2437200, 2165007, 16776347, 1184024, 0, 396309,
            15163648, 2165011, 8242568, 12012544, 3830586, 7220736, 1970958, 2431245, 393990, 11941126, 16446211,
            8203779, 5381668, 3080708, 4015432, 6844531, 16094239, 15711578, 11240528, 7171946, 8889512, 3404, 5644828,
            9673881, 16381435, 13523254, 1793682, 2236962, 394831, 2303839, 1123962, 1138845, 2987698, 3033244, 4210752,
            12227165, 7829367, 341663, 6513507, 2703009, 3558548, 879261, 2505604, 6848710, 11184810, 4217516, 1975140,
            2643819, 151, 14606046, 4019387, 5533396, 5926832, 12303291, 8954623, 7242430, 331846, 10066329, 1980044,
            16764498, 2269375, 7425309, 1583473, 16185078, 7178216, 6710886, 5467576, 12966143, 2042667, 16768602,
            8618883, 5592405, 4473924},
            new int[]{9503895, 9706948, 6624391, 16210911, 15832060, 13868784, 14314726, 4593242, 6294884, 4521988,
            7544939, 3407895, 5242884, 5570859, 16746077, 13950155, 9524363, 3604554, 5506107, 7733406, 10250656,
            14077153, 16641280, 11177120, 6553734, 9568451, 15014416, 6359439, 6029364, 16775623, 3998028, 4473924,
            1507653, 11337959, 6029376, 11770042, 8978615, 8008826, 5374062, 5701937, 6357550, 1507351, 14093079,
            16574476, 11733004, 9503840, 7143440, 8196999, 10695083, 16406105, 16223383, 13714575, 10956964, 12216783,
            395, 9700692, 12738502, 16575485, 15015797, 5383105, 6096221, 1507470, 6162076, 3802800, 3810504, 7035093,
            7083207, 8392832, 14308506, 11417774, 2166973, 10430111, 6688715, 7673794, 3026120, 6426295, 10698977,
            13660624, 8397009, 5703072, 6626981, 212, 15647214, 8199386, 9580521, 9908436, 14322138, 12216319, 10961628,
            1245574, 12999878, 5704637, 16754321, 6120669, 11147093, 4982698, 16444922, 10962931, 10561953, 9514969,
            14727167, 5834601, 16761239, 12010423, 9641107, 8655492}),
            new Palette(new int[]{15689036, 15096076, 14777088, 8205824, 2883848, 16087398, 16769503, 16699854, 16690078,
            14434592, 11470914, 16772675, 16759074, 15076439, 12074260, 16736316, 16770527, 16767438, 16743260, 8203779,
            15159861, 15139152, 16721803, 16732461, 14558464, 16760749, 16732700, 11470894, 16751740, 16721829,
            16592128, 16756637, 4853004, 16749693, 16530944, 16756892, 16744795, 16770783, 13575168, 15490112, 16738107,
            13579520, 16693934, 16747884, 17528, 15543296, 16753805, 16753549, 16729373, 28853, 1619967, 15480576,
            33248, 1579033, 15478621, 16742035, 16426679, 16743317, 14563986, 10223692, 10813488, 1878015, 5832732,
            14162539, 6873085, 25997, 16221556, 11816217, 16742915, 16447926, 16018059, 3080722, 3737878, 1837578,
            16175528, 13912946, 16767182, 16762814, 9506360, 15171740, 13240912, 7410986, 16764606, 2887716, 13709927,
            11995206, 16736301, 15554428, 21901, 16759726, 16763582, 16154524, 34262, 3391999, 16424116, 11356742,
            11598, 36054, 35279, 12366, 16542995, 33743, 23181, 40391, 1621759, 27552, 13902, 21112, 16421505, 723721,
            3393535, 26263, 39904},
            new int[]{8735983, 825830, 26337, 18301, 76837, 9922293, 14679551, 14405374, 12558078, 6758620, 569204,
            4412671, 2255103, 845466, 1347256, 8862975, 15458303, 14929663, 10181887, 217725, 7747047, 124823, 2621339,
            8138239, 5374174, 11398655, 8396031, 569225, 11959551, 2621312, 6160637, 12819967, 805194, 11435519,
            7405820, 12885247, 10574847, 15523839, 5046479, 8339692, 9321471, 6160591, 13283070, 11169023, 7877632,
            5964013, 12226047, 12226047, 7544319, 11879680, 16736024, 6553836, 14704128, 1644824, 3140797, 7798754,
            10943209, 8126437, 3858054, 40016, 42357, 16741404, 22845, 1759366, 16615016, 9250816, 10450167, 1671092,
            231679, 11974650, 7009491, 143135, 604460, 662556, 14723318, 4969644, 13563391, 13942527, 954727, 8447947,
            707203, 1405276, 12513279, 1059864, 3330460, 571257, 9121279, 5762503, 9254912, 11465471, 12514303, 8386265,
            14045440, 16740403, 10287842, 4630957, 5120256, 14043648, 13583872, 5119488, 1286908, 13585408, 9253632,
            13052416, 16734488, 10499072, 5117952, 7874048, 11174394, 592139, 16739123, 9908480, 14697728}),
            new Palette(new int[]{694020, 5096477, 3573524, 6027122, 10419347, 12316830, 7923308, 2775574, 16707121, 16675842,
            1139725, 1377793, 3431213, 984582, 1704193, 1903628, 16759074, 11595170, 5476940, 4857600, 5526020,
            10371584, 1644568, 6268004, 11789511, 16512512, 7519588, 8796160, 12800512, 13455876, 2437200, 2165007,
            16776347, 14716796, 5644828, 5643804, 16752025, 1184024, 396309, 15163648, 2165011, 8242568, 10639433,
            16753817, 14714748, 10637385, 12012544, 3830586, 7220736, 1970958, 2431245, 393990, 11941126, 16446211,
            9186596, 5381668, 15575151, 8203779, 3080708, 4015432, 6844531, 16094239, 15711578, 11240528, 2269375,
            7171946, 8889512, 3404, 4931638, 9673881, 16381435, 13523254, 1793682, 394831, 2303839, 1123962, 1138845,
            2987698, 3033244, 606092, 12227165, 3416597, 3024158, 341663, 2703009, 3558548, 879261, 2505604, 6848710,
            4217516, 1975140, 2643819, 151, 1179904, 4019387, 5533396, 5926832, 8954623, 7242430, 331846, 1980044,
            16764498, 7425309, 16776960, 1583473, 7178216, 5467576, 12966143, 2042667, 16768602},
            new int[]{25239, 2135473, 25239, 2135473, 5636072, 5636072, 2135473, 25239, 15510016, 15510016, 25239,
            68373, 5975382, 396559, 70682, 792861, 2241023, 15573736, 9587847, 6218, 1442900, 13470, 1579289, 10772366,
            14988228, 3801339, 12412084, 11398, 16579, 281805, 5263397, 598305, 11639807, 8172768, 1851734, 1852758,
            10084863, 1382417, 1381126, 19687, 598301, 12942760, 4816034, 10083071, 8174816, 4818082, 15799, 7551589,
            9326, 922910, 856869, 198148, 416694, 3802106, 2386316, 1985362, 7312621, 209789, 140847, 4735805, 7564904,
            2050805, 5924847, 5267627, 12544034, 7170671, 11047815, 4606976, 3554379, 10261396, 16120821, 3572942,
            9595931, 3952390, 5529379, 7633425, 10318097, 11692589, 10132526, 9205513, 6123194, 1384244, 1975086,
            10458117, 10002729, 9606198, 10314765, 8487974, 13026664, 11185216, 5727262, 7032104, 7444224, 3090,
            11713341, 13489236, 11513946, 16514952, 12500590, 4212229, 8948766, 5396479, 1911921, 4194559, 7041304,
            14936173, 12105555, 16775877, 2826783, 6445823})};
      // No payment action is pending and nothing is paid until the payment page changes these.
      pendingAction = -1;
      purchaseDone = false;
      payState = 0;
      // Class initialisation reads GameCanvas.font, so the font must already be set when
      // GameMain is first loaded. For example, a 12px glyph gives 176 / 12 = 14.
      lineWidth = 176 / GameCanvas.font.stringWidth("\u6b63");
      rewardTexts = new String[]{"\u6536\u670d\u8c82\u8749\u3001\u5f00\u542f\u6240\u6709\u6a21\u5f0f\u548c\u5173\u5361\u6210\u529f\uff0c\u83b7\u5f97500\u5143\u5b9d\uff0c\u6e38\u620f\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002\u5546\u5e97\u5df2\u5f00\u542f\uff0c\u5feb\u53bb\u770b\u770b\u4e3a\u60a8\u63d0\u4f9b\u4e86\u54ea\u4e9b\u529f\u80fd",
            "\u53d1\u9001\u6210\u529f\uff0c\u5df2\u83b7\u5f973000\u5143\u5b9d\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931",
            "\u53d1\u9001\u6210\u529f\uff0c\u5df2\u5f00\u542f\u4e94\u6b21\u6fc0\u52b1\uff0c\u6bcf\u4e2a\u6b66\u5c06\u6fc0\u52b1\u4e0a\u9650\u589e\u52a0\u5230\u4e94\u6b21\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002",
            "\u53d1\u9001\u6210\u529f\uff0c\u5df2\u5f00\u542f\u58eb\u6c14\u65e0\u9650\uff0c\u9752\u9f99\u3001\u767d\u864e\u3001\u6731\u96c0\u3001\u7384\u6b66\u6280\u80fd\u65e0\u9650\u91ca\u653e\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\uff0c\u5feb\u53bb\u8bd5\u8bd5\u5b83\u7684\u5a01\u529b\uff01"};
      highlightColor = 10240553;
      sessionIndex = 0;
      // -1 means no SMS step has started; setSmsEvent with status 0 sets both.
      smsIndex = -1;
      smsStatus = -1;
      extraFlag = false;
      paymentPrice = 12;
      pressDirection = 0;
      defaultPage = 1;
      dayChanged = false;
      lastAction = -1;
      // With resultShown false, isNewDay returns false until something sets it.
      resultShown = false;
      giftClaimed = false;
      unusedByte = 0;
      shakeTick = 0;
   }
}
