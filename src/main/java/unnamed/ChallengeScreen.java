package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChallengeScreen {

    public int spare;
    public int cursorY;
    /**
     * Shared game state and helpers; every screen reads heroes, units, images and flags through it
     * and changes state with game.setState.
     */
    private GamePlay game;
    /**
     * Per-screen progress counter. The deploy tutorial moves it from 5 to 6. The enhance and
     * promotion popups refresh unit stats while it is 4. The option list waits until it reaches 5.
     * The ending bar fills as it runs from 0 to 100.
     */
    public int phase;
    /**
     * Shared cursor reused by several screens: the deploy card 0 to 2, the victory tally stage 0
     * to 3, the defeat and result menu row 0 or 1, the selected map stage, the card within a
     * hero-list page, and the option-list row.
     */
    public int selectedSlot = 0;
    /**
     * Second shared counter: the first hero shown on the deploy roster, the frame count inside a
     * victory tally stage, the stage-map banner step 0 to 4, and the hero-list page 0 to 5.
     */
    public int step;
    private final int leftOffset = -25;
    private final int topOffset = -85;
    private final int unitLimit = -30;
    private final int rightOffset = -50;
    /**
     * Loaded on first use by drawEnhanceScreen and also drawn by drawHeroInfo for the two highest
     * inspire levels; it stays null if that load fails.
     */
    public Image starImage;
    /**
     * Hero index whose promotion drawPromotionScreen shows; promotedUnit is the index of the unit
     * found for that hero while phase is 4.
     */
    public int promotedHero = 31;
    public int promotedUnit = 0;
    /**
     * Added to every x (dxOffset) and every y (dyOffset) on the promotion popup, so the whole
     * layout moves together.
     */
    private int dxOffset = -25;
    private int dyOffset = -60;
    /**
     * 0, 1 or 2 selects the troop described by drawTroopInfo; any other value leaves className and
     * the loaded portrait from the previous frame.
     */
    public int troopType;
    private final int barOffset = -30;
    private final int barY = -52;
    /**
     * Reward computed once when resultPending is set; drawVictoryScreen shows it only in the last
     * tally stage.
     */
    public int goldGain;
    /**
     * Copies of base HP and money that the victory tally counts down to zero for its animation;
     * the real values in game and GamePlay are not changed.
     */
    public int shownBaseHp;
    public int shownMoney;
    /**
     * Score built up by the victory tally: zeroed when stage 0 ends, then increased once by baseHp
     * / 10 and once by money / 100.
     */
    public int totalScore;
    /**
     * Frame cycle stepped during the victory tally; frame wraps back to start after reaching start
     * + length - 1.
     */
    private AnimCycle animCycle = new AnimCycle(61, 4);
    public final int bannerY = -28;
    private final int leftMargin = -40;
    /**
     * Set before the victory screen opens; drawVictoryScreen clears it on its first frame, so the
     * rewards are worked out only once per victory.
     */
    public static boolean resultPending = false;
    private static int titleOffset = -30;
    public int numberValue;
    /**
     * Header image for the online result, chosen by loadNetResult and dropped by releaseNetResult.
     * drawNetResult reads its height, so loadNetResult has to run first.
     */
    public static Image netResultImage;
    public Image unitImg = null;
    public Image extraImg = null;
    public static final String[] menuLabels1 = {"武将一览", "宝物商店", "宝物仓库", "全军出阵"};
    /**
     * Row 0 to 3 highlighted in drawPrepareMenu, used as an index into menuLabels1.
     */
    public int prepareSelection = 0;
    private final int iconX = -22;
    private final int iconY = -45;
    /**
     * Wrapped item description shared by the shop and storage grids; it is created on first use
     * and refilled only when the item under the cursor changes.
     */
    public TextBlock itemText;
    /**
     * Item id whose name and text are cached in unitName and itemText; it is compared each frame
     * so the text is not parsed and laid out again.
     */
    public int shownItem;
    /**
     * Name part of the cached item text, drawn one character per line down the right edge; null
     * forces a rebuild.
     */
    public String unitName;
    /**
     * Index of the first visible row of the 5-wide item grid; the item in a cell is (row +
     * scrollRow) * 5 + column.
     */
    public int scrollRow = 0;
    /**
     * Absolute cell index in the item grid, not relative to scrollRow: its row is cursorIndex / 5
     * and its column cursorIndex % 5.
     */
    public int cursorIndex = 0;
    private final int cardOffsetX = -18;
    private final int cardOffsetY = 29;
    /**
     * Three-bit frame counter (0 to 7) for the map sparkle, the selection blink, the rescue screen
     * and the drawDiaochan overlays; each method that increments it masks it with & 7.
     */
    private int animTick;
    private final int hpX = -32;
    private final int attackX = -94;
    private final int rangeX = -39;
    private final int raceX = -52;
    private int detailPage = 0;
    private int detailIndex = 0;
    public int spareX;
    public int spareY;
    /**
     * Hero index shown by drawHeroInfo and drawExpBar.
     */
    public int unitIdx = 0;
    /**
     * Scratch integer overwritten by many methods: arrow press offsets, number x positions, the
     * unlocked skill slot and stat bonuses.
     */
    public int temp;
    /**
     * Class title chosen from classType and level; subClassName holds the title of the tier below,
     * shown as the old title on the promotion popup.
     */
    public String className;
    public String subClassName;
    public static boolean enabled = true;
    /**
     * Horizontal shift added to the stat labels, values, skill names and skill cursor in
     * drawHeroInfo.
     */
    public static int labelShift = -20;
    /**
     * Key of the cached detailText in drawHeroInfo: the skill id minus 3 on skill tabs, and the
     * item id or -1 on item tabs.
     */
    public int lastItemId;
    /**
     * Focus in drawHeroInfo: 0 to 2 are the three skill rows and 3 to 5 the three item slots.
     */
    public int selectedTab;
    public TextBlock detailText;
    /**
     * Three-bit counter for blinking hints: a hint shows while the counter is below 4, so it is on
     * for four frames and off for four. drawSettings reuses it as a press offset.
     */
    private int blinkTick;
    private final int gaugeX = -71;
    private final int gaugeY = 0;
    public boolean dirty;
    private static int slideStart = -120;
    /**
     * Top-left corner of the laid-out text in game.main.textBox; the open methods set it and the
     * draw methods use it.
     */
    public static int textX;
    public static int textY;
    /**
     * Growth step of the animated window; the drawn height is 40 + 20 * openStep until the target
     * height is reached.
     */
    public static int openStep;
    /**
     * When true, openWindow animates the window open over several frames; when false, the window
     * appears at full size at once.
     */
    public static boolean simpleMode = true;
    /**
     * Turns true once the window is fully open. Screens draw their contents only after that, or at
     * once when simpleMode is false. resetWindow clears it.
     */
    public static boolean pendingText;
    /**
     * Tip-window phase for skins 1, 2, 3 and 6: 0 plays the timed intro, and any other value shows
     * the text.
     */
    public static int menuState = -1;
    /**
     * Frames elapsed in the tip intro; once it passes 30 the tip moves on to the text.
     */
    private int introTimer = 0;
    /**
     * Three-bit counter that blinks the caption in drawTipWindow.
     */
    private int introTick = 0;
    public static Image headTitleImage;
    public static final String[] shopTabs = {"宝物商店", "天降三千元宝", "超能五次激励", "无限召唤神兽"};
    public final int listRows = 4;
    public final int listCols = 15;
    public final int listBase = 0;
    public final int listWidth = 130;
    public final int listHeight = 33;
    public Image titleImage;
    public static final String[] challengeTabs = {"个人挑战", "联网挑战", "玩家信息"};
    /**
     * Menu state filled by setupMenu and read by drawMenuItems and handleMenuKeys. These fields
     * are static, so only one such menu can be active at a time.
     */
    private static int menuCount;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuItemHeight;
    private static String[] menuItems;
    private static int menuSelected;
    /**
     * Final top-left corner of the first menu item, centred from the width and the total item
     * height and then moved by the x and y offsets.
     */
    private static int menuDrawX;
    private static int menuDrawY;
    private static Image menuIcon;
    private static int menuAnimFrames;
    /**
     * Menu index confirmed in this frame, or -1; handleMenuKeys resets it at the start of every
     * call.
     */
    public static int menuAction;
    /**
     * Slide-in progress, counted up to menuAnimLimit by drawMenuItems; menuSlideStep is how many
     * pixels one step moves an item.
     */
    private static int menuAnimStep;
    private static int menuAnimLimit;
    private static int menuSlideStep;
    /**
     * Added to the score as waveCount / 100 by calcScore.
     */
    public static int waveCount;
    /**
     * Player-info status: 0 while waiting, 1 when the data is shown, and 2 when retry is offered.
     * It picks both the soft keys and the keys that are handled.
     */
    public static int resultState;
    public Image playerInfoImage;
    /**
     * Number of ingots chosen for exchange; it starts at all held ingots and moves in steps of 10.
     */
    private int savedYuanbao;
    private final int boxWidth = 50;
    private final int boxHeight = 20;
    private final int ingotBoxX = 73;
    private final int ingotBoxY = 98;
    private final int moneyBoxX = 73;
    private final int moneyBoxY = 167;
    private final int iconLeft = 133;
    private final int ingotIconY = 98;
    private final int moneyIconY = 167;
    private int imageX = 0;
    private int imageY = 0;
    private int imageBaseY = 0;
    /**
     * Image with two frames for the exchange window; imageX, imageY and imageBaseY place those
     * frames and are computed in initExchange.
     */
    public Image exchangeImage;
    /**
     * Switches between 0 and 1 on each drawExchange call; handleExchangeKeys acts only when it is
     * 0, so held keys repeat every other frame.
     */
    private int exchangeFrame;

    ChallengeScreen(GamePlay game) {
        this.game = game;
    }

    /**
     * Draws the roster for choosing a hero to deploy: three consecutive owned heroes starting at
     * step, a marker on selectedSlot, and the selected hero's cost next to current money.
     */
    public void drawDeployScreen() {
        Draw.fillAlpha(0, 0, 176, 220, 0, 50);
        drawPanel(0, 35, 176, 130);
        // Translucent strip behind the soft-key labels at the bottom 18 px.
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);

        // Tutorial hooks on the first stage at guide steps 8 and 13, while phase is 5. Each one
        // highlights the second or third card, forces the selection onto it, and moves phase to 6
        // so the hook fires only once.
        if (GamePlay.unlockedStage == 1 && game.tutorialStep == 8 && phase == 5) {
            game.showGuideFrame(59, 38, 57, 79, 4);
            game.showGuideText(game.guideTexts.getLine(game.tutorialStep), 235, 1);
            selectedSlot = 1;
            step = 0;
            phase = 6;
        } else if (GamePlay.unlockedStage == 1 && game.tutorialStep == 13 && phase == 5) {
            game.showGuideFrame(115, 38, 57, 79, 4);
            selectedSlot = 2;
            step = 0;
            phase = 6;
        }
        // temp becomes 2 while the left key is held (code -3, or 52, the '4' key), moving the
        // arrow and its button 2 px outward as press feedback.
        temp = 0;
        if (GameCanvas.heldKey == -3 || GameCanvas.heldKey == 52) {
            temp = 2;
        }

        Draw.drawTransformed(game.uiImages.get(39), 15 - temp - 2, 140, 7);
        game.drawKeyButton(52, 0 - temp, 150);

        temp = 0;
        // Same press feedback for the right key (code -4, or 54, the '6' key).
        if (GameCanvas.heldKey == -4 || GameCanvas.heldKey == 54) {
            temp = 2;
        }
        Draw.drawTransformed(game.uiImages.get(39), 176 + temp - 15 - game.uiImages.get(39).getHeight() + 5, 140, 4);
        game.drawKeyButton(54, 217 - temp, 150);

        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so these labels sit on the bottom
        // edge at y 220.
        Draw.drawOutlined(GameCanvas.graphics, "出阵", 3, 220, 36, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 173, 220, 40, 16777215, 0);
        // Slot 0 is step itself and is not checked for ownership. The next two slots are found by
        // walking forward through owned heroes with wrap-around. With owned heroes 0, 3 and 7 and
        // step 3, the slots are 3, 7 and 0.
        game.deploySlots[0] = step;
        game.deploySlots[1] = nextOwnedHero(game.deploySlots[0]);
        game.deploySlots[2] = nextOwnedHero(game.deploySlots[1]);

        drawHeroCard(game.deploySlots[0], 3, 40);
        drawHeroCard(game.deploySlots[1], 59, 40);
        drawHeroCard(game.deploySlots[2], 115, 40);
        // Cards are 56 px apart (x 3, 59 and 115), so the marker moves 56 px per selected slot.
        GameCanvas.graphics.drawImage(game.uiImages.get(38), 26 + selectedSlot * 56 - 25, 47, 0);
        GameCanvas.addTouchArea(48, 64, 89, 117, 33);
        // The hint shows on four of every eight frames, while blinkTick is below 4.
        if (!game.hideKeyHints && blinkTick < 4) {
            GamePlay.drawFancyText("0键", 33, 145, 16777215, 16757172, 16730442, 16711680, 0);
            Draw.drawOutlined(GameCanvas.graphics, "查看武将信息", 56, 145, 0, 16777215, 0);
        }

        blinkTick++;
        blinkTick &= 7;
        GameCanvas.graphics.setColor(7085832);
        // Labels for the selected hero's cost on the left and the money held on the right, each
        // followed by image 35 and a right-aligned number.
        GameCanvas.graphics.drawString("花费", 21, 119, 0);
        GameCanvas.graphics.drawString("当前", 89, 119, 0);
        GameCanvas.graphics.drawImage(game.uiImages.get(35), 53, 123, 0);
        drawNumberSmall(game.heroes[game.deploySlots[selectedSlot]].cost, 82, 125);
        GameCanvas.graphics.drawImage(game.uiImages.get(35), 120, 123, 0);
        drawNumberSmall(GamePlay.money, 156, 125);
    }

    /**
     * Popup shown while inspiring a unit. It draws the unit's card, one stat before and after the
     * next inspire level, and the current level as marks. Confirming sets inspired on the unit and
     * returns to state 1.
     */
    public void drawEnhanceScreen() {
        drawPanel(0, 50, 176, 90);
        // While phase is 4, the unit's stats are recomputed each frame before they are shown.
        if (phase == 4) {
            game.units[game.selectedUnit].refreshStats();
        }
        drawHeroCard(game.units[game.selectedUnit].heroIndex, 6, 62);

        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawString("武将能力提高", 76, 66, 0);
        GameCanvas.graphics.drawString("激励", 92, 122, 0);
        // Unit types 6 and 7 show sight instead of attack, with each sight step being 24 px: sight
        // 3 shows 72 -> 96.
        if (game.units[game.selectedUnit].unitType == 6 || game.units[game.selectedUnit].unitType == 7) {
            GameCanvas.graphics.drawString("视野", 74, 84, 0);
            GameCanvas.graphics.drawString("" + 24 * game.units[game.selectedUnit].sight, 108, 84, 0);
            GameCanvas.graphics.drawString("" + 24 * (game.units[game.selectedUnit].sight + 1), 148, 84, 0);

        } else {
            GameCanvas.graphics.drawString("攻击", 74, 84, 0);
            GameCanvas.graphics.drawString("" + (game.units[game.selectedUnit].stats.attack + game.units[game.selectedUnit].attackBonus), 108, 84, 0);

            // The right-hand value adds the change in base-attack multiple for the next level.
            // With attack 100 and no bonus it reads 150, 170, 180, 200 and 200 for inspire levels
            // 0 to 4; level 5 and above show no value.
            if (game.units[game.selectedUnit].inspireLevel == 0) {
                GameCanvas.graphics.drawString("" + (game.units[game.selectedUnit].stats.attack + (game.units[game.selectedUnit].stats.attack >> 1) + game.units[game.selectedUnit].attackBonus), 148, 84, 0);
            } else if (game.units[game.selectedUnit].inspireLevel == 1) {
                GameCanvas.graphics.drawString("" + (game.units[game.selectedUnit].stats.attack + (game.units[game.selectedUnit].stats.attack * 6 / 5) - (game.units[game.selectedUnit].stats.attack >> 1) + game.units[game.selectedUnit].attackBonus),
                    148, 84, 0);
            } else if (game.units[game.selectedUnit].inspireLevel == 2) {
                GameCanvas.graphics.drawString("" + (game.units[game.selectedUnit].stats.attack + (game.units[game.selectedUnit].stats.attack << 1) - (game.units[game.selectedUnit].stats.attack * 6 / 5) + game.units[game.selectedUnit].attackBonus),
                    148, 84, 0);

            } else if (game.units[game.selectedUnit].inspireLevel == 3) {
                GameCanvas.graphics.drawString("" + (game.units[game.selectedUnit].stats.attack + (game.units[game.selectedUnit].stats.attack * 3) - (game.units[game.selectedUnit].stats.attack << 1) + game.units[game.selectedUnit].attackBonus),
                    148, 84, 0);

            } else if (game.units[game.selectedUnit].inspireLevel == 4) {
                GameCanvas.graphics.drawString("" + (game.units[game.selectedUnit].stats.attack + (game.units[game.selectedUnit].stats.attack << 2) - (game.units[game.selectedUnit].stats.attack * 3) + game.units[game.selectedUnit].attackBonus),
                    148, 84, 0);

            }

        }
        GameCanvas.graphics.drawString("->", 137, 84, 17);
        // The star image loads on the first frame that needs it. A failed load only prints a
        // message and leaves the field null, so each later frame tries again.
        if (starImage == null) {
            try {
                starImage = Image.createImage("/challenge/0001.png");
            } catch (IOException ex) {
                System.out.println("imgstar is null");
            }
        }
        // The cases fall through. inspireLevel + 1 of 1, 2 or 3 draws that many image-82 marks
        // from x 122 rightwards; 4 and 5 draw one or two starImage marks. For example,
        // inspireLevel 2 draws marks at 142, 132 and 122.
        switch (game.units[game.selectedUnit].inspireLevel + 1) {
            case 3:
                GameCanvas.graphics.drawImage(game.uiImages.get(82), 142, 122, 0);
            case 2:
                GameCanvas.graphics.drawImage(game.uiImages.get(82), 132, 122, 0);
            case 1:
                GameCanvas.graphics.drawImage(game.uiImages.get(82), 122, 122, 0);
                break;
            case 5:
                GameCanvas.graphics.drawImage(starImage, 132, 122, 0);
            case 4:
                GameCanvas.graphics.drawImage(starImage, 122, 122, 0);
                break;
            default:
                break;
        }
        // 53 is the '5' key code and, together with -5, confirms. The popup closes by returning to
        // state 1 and clearing popupOpen.
        if (GameCanvas.pressedKey == 53 || GameCanvas.pressedKey == -5) {
            game.units[game.selectedUnit].inspired = true;
            game.setState(1);
            game.popupOpen = false;
        }
        // Touch area id 53 is the same value as the confirm key code tested above; the area covers
        // the panel.
        GameCanvas.addTouchArea(53, 0, 90, 176, 130);

    }

    /**
     * Popup announcing a class change for promotedHero. It shows the old and new class titles, the
     * old and new sight, and the skill that opens at the new tier.
     */
    public void drawPromotionScreen() {
        drawPanel(0, 50, 176, 90);
        // While phase is 4, finds the first unit built from promotedHero and refreshes it; if none
        // matches, promotedUnit keeps its previous value.
        if (phase == 4) {
            for (int i = 0; i < game.unitCount; i++) {
                if (game.units[i].heroIndex == promotedHero) {
                    promotedUnit = i;
                    break;
                }
            }
            game.units[promotedUnit].refreshStats();
        }
        drawHeroCard(promotedHero, 36 + dxOffset, 112 + dyOffset);
        Draw.drawOutlined(GameCanvas.graphics, "恭喜转职", 148 + dxOffset, 117 + dyOffset, 17, 16777215, 0);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawString("视野", 100 + dxOffset, 156 + dyOffset, 0);
        // Unit type 4 reads sightAlt and the others read sight. Values are shown as (sight - 1) *
        // 24 -> sight * 24, so sight 4 shows 72 -> 96.
        if (game.units[promotedUnit].unitType == 4) {
            GameCanvas.graphics.drawString("" + ((game.units[promotedUnit].sightAlt - 1) * 24), 128 + dxOffset, 156 + dyOffset, 0);
            GameCanvas.graphics.drawString("" + (game.units[promotedUnit].sightAlt * 24), 164 + dxOffset, 156 + dyOffset, 0);

        } else {
            GameCanvas.graphics.drawString("" + ((game.units[promotedUnit].sight - 1) * 24), 128 + dxOffset, 156 + dyOffset, 0);
            GameCanvas.graphics.drawString("" + (game.units[promotedUnit].sight * 24), 164 + dxOffset, 156 + dyOffset, 0);

        }
        GameCanvas.graphics.drawString("->", 161 + dxOffset, 156 + dyOffset, 24);
        GameCanvas.graphics.drawString("->", 161 + dxOffset, 134 + dyOffset, 24);

        // Class titles depend on classType and level. Types 1 to 5 have three tiers split at
        // levels 15 and 30, and subClassName gets the tier below. At level 14 or less only
        // className is set, so subClassName keeps its last value. Types 0, 6 and 7 have one title
        // used for both.
        switch (game.heroes[promotedHero].classType) {
            case 0:
                className = GameData.classNames[11];
                subClassName = className;
                break;
            case 1:
                if (game.heroes[promotedHero].level > 29) {
                    className = GameData.classNames[26];
                    subClassName = GameData.classNames[1];
                } else if (game.heroes[promotedHero].level > 14) {
                    className = GameData.classNames[1];
                    subClassName = GameData.classNames[3];
                } else {
                    className = GameData.classNames[3];
                }
                break;
            case 2:
                if (game.heroes[promotedHero].level > 29) {
                    className = GameData.classNames[8];
                    subClassName = GameData.classNames[31];
                } else if (game.heroes[promotedHero].level > 14) {
                    className = GameData.classNames[31];
                    subClassName = GameData.classNames[17];
                } else {
                    className = GameData.classNames[17];
                }
                break;
            case 3:
                if (game.heroes[promotedHero].level > 29) {
                    className = GameData.classNames[9];
                    subClassName = GameData.classNames[15];
                } else if (game.heroes[promotedHero].level > 14) {
                    className = GameData.classNames[15];
                    subClassName = GameData.classNames[5];
                } else {
                    className = GameData.classNames[5];
                }
                break;
            case 4:
                if (game.heroes[promotedHero].level > 29) {
                    className = GameData.classNames[16];
                    subClassName = GameData.classNames[4];
                } else if (game.heroes[promotedHero].level > 14) {
                    className = GameData.classNames[4];
                    subClassName = GameData.classNames[19];
                } else {
                    className = GameData.classNames[19];
                }
                break;
            case 5:
                if (game.heroes[promotedHero].level > 29) {
                    className = GameData.classNames[10];
                    subClassName = GameData.classNames[30];
                } else if (game.heroes[promotedHero].level > 14) {
                    className = GameData.classNames[30];
                    subClassName = GameData.classNames[14];
                } else {
                    className = GameData.classNames[14];
                }
                break;
            case 6:
                className = "舞娘";
                subClassName = className;
                break;
            case 7:
                className = GameData.classNames[25];
                subClassName = className;

                break;
            default:
                break;
        }
        // Old title on the left and new title on the right, on either side of the '->' drawn at x
        // 161 + dxOffset with anchor 24 (TOP|RIGHT).
        GameCanvas.graphics.drawString(subClassName, 100 + dxOffset, 134 + dyOffset, 0);
        GameCanvas.graphics.drawString(className, 164 + dxOffset, 134 + dyOffset, 0);

        // temp picks the skill slot opened by the current tier: 2 above level 29 and 1 from level
        // 15 to 29. A slot past the end of the hero's skill list becomes 0, which hides the skill
        // line.
        if (game.heroes[promotedHero].level > 29) {
            temp = 2;
        } else if (game.heroes[promotedHero].level > 14) {
            temp = 1;
        }
        if (temp > game.heroes[promotedHero].skills.length - 1) {
            temp = 0;
        }
        if (temp > 0) {
            GameCanvas.graphics.drawString("开启技能", 100 + dxOffset, 178 + dyOffset, 0);
            // Skill ids are 3 above their entries in skillNames; drawHeroInfo uses the same
            // mapping.
            GameCanvas.graphics.drawString(game.skillNames[game.heroes[promotedHero].skills[temp] - 3], 164 + dxOffset, 178 + dyOffset, 0);
        }

        if (GameCanvas.pressedKey == 53 || GameCanvas.pressedKey == -5) {
            game.setState(1);
            game.popupOpen = false;

        }

    }

    /**
     * Describes one of three troop types, chosen by troopType, with a portrait, three lines of
     * text and a name plate. The '5' key or -5 closes it back to state 1.
     */
    public void drawTroopInfo() {
        drawPanel(0, 50, 176, 100);
        GameCanvas.graphics.setColor(7085832);
        switch (troopType) {
            case 0:
                className = "步兵";
                // Loads the portrait sprite for the chosen troop; the draw call after the switch
                // uses whatever sprite was loaded last.
                PortraitSprite.instance.load(70);
                GameCanvas.graphics.drawString("此兵种移动", 70, 74, 0);
                GameCanvas.graphics.drawString("速度慢", 70, 90, 0);
                GameCanvas.graphics.drawString("生命值较高。", 70, 106, 0);
                break;
            case 1:
                PortraitSprite.instance.load(527);
                className = "弓兵";

                GameCanvas.graphics.drawString("此兵种移动", 70, 74, 0);
                GameCanvas.graphics.drawString("速度慢", 70, 90, 0);
                GameCanvas.graphics.drawString("生命值一般。", 70, 106, 0);

                break;
            case 2:
                PortraitSprite.instance.load(475);
                className = "骑兵";
                GameCanvas.graphics.drawString("此兵种移动", 70, 74, 0);
                GameCanvas.graphics.drawString("速度快", 70, 90, 0);
                GameCanvas.graphics.drawString("生命值较低。", 70, 106, 0);

                break;
        }
        GameCanvas.graphics.setColor(7829367);
        GameCanvas.graphics.drawString("5键关闭", 70, 122, 0);
        // The portrait is clipped to its 48 px frame, and the clip is reset to the full 176×220
        // screen right after so later drawing is not cut off.
        GameCanvas.graphics.setClip(11, 65, 48, 48);
        PortraitSprite.instance.draw(64 - (PortraitSprite.instance.getWidth() - PortraitSprite.instance.getOffsetX()) - 30, 162 - PortraitSprite.instance.getHeight() - 52, 0);
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        GameCanvas.graphics.setColor(16246944);
        // Name plate: a filled box with a light border, and the name centred at x 34 with anchor
        // 17 (TOP|HCENTER).
        GameCanvas.graphics.fillRect(6, 118, 55, 18);
        GameCanvas.graphics.setColor(16777130);
        GameCanvas.graphics.drawRect(6, 118, 55, 18);
        GameCanvas.graphics.setColor(7085832);
        GameCanvas.graphics.drawString(className, 34, 120, 17);

        if (GameCanvas.pressedKey == 53 || GameCanvas.pressedKey == -5) {
            game.setState(1);
            game.popupOpen = false;

        }

    }

    /**
     * Returns the next owned hero index after index, wrapping from 34 to 0, so hero indices run
     * from 0 to 34. With owned heroes 2 and 5, starting from 5 it checks 6 to 34, then 0 and 1,
     * and returns 2. It returns index itself only when that is the only owned hero, and at least
     * one hero must be owned or the loop never ends.
     */
    public int nextOwnedHero(int index) {
        do {
            if (index < 34) {
                index++;
            } else {
                index = 0;
            }
        } while (!game.heroOwned[index]);

        return index;
    }

    /**
     * Mirror of nextOwnedHero: it steps down, wraps from 0 to 34, and also needs at least one
     * owned hero to stop.
     */
    public int prevOwnedHero(int index) {
        do {
            if (index > 0) {
                index--;
            } else {
                index = 34;
            }
        } while (!game.heroOwned[index]);

        return index;
    }

    /**
     * Draws a level from 0 to 99 using the 6×7 digit strip in image 36, where digit d sits at
     * source x d * 6. A one-digit value goes in the right position, x + 17. For 23, the '2' is cut
     * from x 12 and drawn at x + 11, and the '3' from x 18 at x + 17.
     */
    public void drawSmallLevel(int value, int x, int y) {
        if (value > 9) {
            Draw.drawRegion(game.uiImages.get(36), x + 11, y, value / 10 * 6, 0, 6, 7, 0);
            Draw.drawRegion(game.uiImages.get(36), x + 17, y, value % 10 * 6, 0, 6, 7, 0);

        } else {
            Draw.drawRegion(game.uiImages.get(36), x + 17, y, value % 10 * 6, 0, 6, 7, 0);

        }

    }

    /**
     * Right-aligned number from the same 6×7 strip. Anchor 24 (TOP|RIGHT) makes x the right edge
     * of the ones digit, and each higher digit moves 6 px left. Values above 99999 are clamped.
     * 1234 draws 4, 3, 2 and 1 ending at x, x - 6, x - 12 and x - 18, and 0 draws a single zero.
     */
    public void drawNumberSmall(int value, int x, int y) {
        if (value > 99999) {
            value = 99999;
        }
        Draw.drawRegion(game.uiImages.get(36), x, y, value % 10 * 6, 0, 6, 7, 24);
        if (value > 9) {
            Draw.drawRegion(game.uiImages.get(36), x - 6, y, value / 10 % 10 * 6, 0, 6, 7, 24);
        }
        if (value > 99) {
            Draw.drawRegion(game.uiImages.get(36), x - 12, y, value / 100 % 10 * 6, 0, 6, 7, 24);
        }
        if (value > 999) {
            Draw.drawRegion(game.uiImages.get(36), x - 18, y, value / 1000 % 10 * 6, 0, 6, 7, 24);
        }
        if (value > 9999) {
            Draw.drawRegion(game.uiImages.get(36), x - 24, y, value / 10000 % 10 * 6, 0, 6, 7, 24);
        }

    }

    /**
     * Large right-aligned number from an 8×10 digit strip, clamped to 99999. highlight selects
     * image 80 instead of 75; drawShop passes true when the ingots held are below the price under
     * the cursor.
     */
    public void drawNumberLarge(int value, int x, int y, boolean highlight) {
        if (value > 99999) {
            value = 99999;
        }

        // loading the digit strip leaves it in uiImages.last
        if (highlight) {
            game.uiImages.get(80);
        } else {
            game.uiImages.get(75);
        }
        // Digits step 8 px to the left: 305 draws the 5 ending at x, the 0 at x - 8 and the 3 at x
        // - 16.
        Draw.drawRegion(game.uiImages.last, x, y, value % 10 * 8, 0, 8, 10, 24);
        if (value > 9) {
            Draw.drawRegion(game.uiImages.last, x - 8, y, value / 10 % 10 * 8, 0, 8, 10, 24);
        }
        if (value > 99) {
            Draw.drawRegion(game.uiImages.last, x - 16, y, value / 100 % 10 * 8, 0, 8, 10, 24);
        }
        if (value > 999) {
            Draw.drawRegion(game.uiImages.last, x - 24, y, value / 1000 % 10 * 8, 0, 8, 10, 24);
        }
        if (value > 9999) {
            Draw.drawRegion(game.uiImages.last, x - 32, y, value / 10000 % 10 * 8, 0, 8, 10, 24);
        }

    }

    /**
     * Looks up the name, portrait sprite, level and cost for heroId and passes them to
     * drawHeroCardAt, which does the drawing.
     */
    public void drawHeroCard(int heroId, int x, int y) {
        drawHeroCardAt(heroId, game.heroes[heroId].name, game.heroes[heroId].spriteId, game.heroes[heroId].level, game.heroes[heroId].cost, x, y);

    }

    /**
     * Draws a 56 px wide card at (x, y): a 48×48 clipped portrait at (x + 5, y + 5), a name strip
     * at y + 53 and, for owned heroes, the level. Owned heroes show their portrait, met heroes
     * show it through effect 100, and unknown heroes get a placeholder image and '???'.
     */
    public void drawHeroCardAt(int heroId, String heroName, int spriteId, int level, int cost, int x, int y) {

        GameCanvas.graphics.setClip(5 + x, y + 5, 48, 48);

        if (game.heroOwned[heroId]) {
            // The portrait is placed using the loaded sprite's width minus offsetX, so that it
            // lines up on x + 28 with its bottom at y + 50.
            PortraitSprite.instance.load(spriteId);
            // Heroes 24 and 0 are drawn through drawWithEffect even when owned, with effect values
            // 45 and 46.
            if (heroId == 24) {
                PortraitSprite.instance.drawWithEffect(5 + x + 23 - (PortraitSprite.instance.getWidth() - PortraitSprite.instance.getOffsetX()), y + 5 + 45 - PortraitSprite.instance.getHeight(), 0, 0, 45);
            } else if (heroId == 0) {
                PortraitSprite.instance.drawWithEffect(5 + x + 23 - (PortraitSprite.instance.getWidth() - PortraitSprite.instance.getOffsetX()), y + 5 + 45 - PortraitSprite.instance.getHeight(), 0, 0, 46);
            } else {
                PortraitSprite.instance.draw(5 + x + 23 - (PortraitSprite.instance.getWidth() - PortraitSprite.instance.getOffsetX()), y + 5 + 45 - PortraitSprite.instance.getHeight(), 0);
            }

        } else if (game.heroMet[heroId]) {
            PortraitSprite.instance.load(spriteId);

            PortraitSprite.instance.drawWithEffect(5 + x + 23 - (PortraitSprite.instance.getWidth() - PortraitSprite.instance.getOffsetX()), y + 5 + 45 - PortraitSprite.instance.getHeight(), 0, 0, 100);

        } else {
            GameCanvas.graphics.drawImage(game.uiImages.get(40), 5 + x + 17, 20 + y, 0);

        }
        // The clip must be reset before the name strip, which lies outside the portrait clip.
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        GameCanvas.graphics.setColor(16246944);
        GameCanvas.graphics.fillRect(x, y + 53, 50 + 6, 18);
        GameCanvas.graphics.setColor(7085832);
        if (game.heroOwned[heroId] || game.heroMet[heroId]) {
            // In state 2 (the deploy roster), heroes already on the field show '已出阵' in red
            // instead of their name.
            if (game.state == 2 && game.heroes[heroId].deployed) {
                GameCanvas.graphics.setColor(0xff0000);
                GameCanvas.graphics.drawString("已出阵", x + 5 + 23, y + 54, 17);
            } else {
                GameCanvas.graphics.drawString(heroName, 5 + x + 23, y + 54, 17);
            }
        } else {
            GameCanvas.graphics.drawString("???", 5 + x + 23, y + 54, 17);
        }

        // Only owned heroes show a level. drawSmallLevel at x - 11 puts its digits at x and x + 6,
        // over the lower left corner of the portrait.
        if (game.heroOwned[heroId]) {
            drawSmallLevel(level, x + 27 - 43 + 5, y + 5 + 45 - 4);
        }
    }

    /**
     * Victory summary that counts up over several frames. Stage 0 pauses, stage 1 drains the shown
     * base HP into the score, stage 2 drains the shown money, and stage 3 adds the stage reward.
     * selectedSlot holds the stage and step counts frames within it, so both need to start at 0.
     */
    public void drawVictoryScreen() {
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "继续", 173, 204, 24, 16777215, 0);
        drawPanel(18, 20, 150, 170);

        // Runs once per victory. The stage reward counts only when the stage just won is the
        // highest unlocked one. The perfect reward counts only the first time the stage is won
        // with the base at full HP, and that stage is then marked as claimed. The shown HP and
        // money copies start from the real values.
        if (resultPending) {
            resultPending = false;
            goldGain = 0;
            if (game.currentStage == GamePlay.unlockedStage) {
                goldGain += GameData.stageReward[game.currentStage - 1];
            }
            if (!game.perfectBonusClaimed[game.currentStage - 1] && game.baseHp == game.baseHpMax) {
                goldGain += GameData.perfectReward[game.currentStage - 1];
                game.perfectBonusClaimed[game.currentStage - 1] = true;
            }
            shownBaseHp = game.baseHp;
            shownMoney = GamePlay.money;
        }
        // '完美' is shown when the base is at full HP, and '胜利' otherwise.
        if (game.baseHp == game.baseHpMax) {
            GameCanvas.graphics.setColor(0xff0000);
            GamePlay.drawFancyText("完    美", 88, 34, 16711680, 16751001, 16755370, 16776960, 17);

        } else {
            GameCanvas.graphics.setColor(0xff0000);
            GamePlay.drawFancyText("胜    利", 88, 34, 16711680, 16751001, 16755370, 16776960, 17);
        }

        GameCanvas.graphics.setColor(0xff0000);
        Draw.drawOutlined(GameCanvas.graphics, "大本营", 32, 65, 0, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "金钱", 32, 100, 0, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "奖励", 32, 135, 0, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "总计", 32, 167, 0, 16777215, 0);

        GameCanvas.graphics.setColor(0xff0000);
        // The HP bar is shownBaseHp * 55 / baseHpMax pixels wide inside a 59 px frame, so it
        // shrinks as the tally drains; baseHpMax must not be zero. With 150 of 200 HP it is 41 px.
        GameCanvas.graphics.fillRect(92, 63, shownBaseHp * 55 / game.baseHpMax, 16);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRect(92, 63, 59, 16);
        Draw.drawOutlined(GameCanvas.graphics, Integer.toString(shownBaseHp), 119, 63, 17, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, Integer.toString(shownMoney), 119, 98, 17, 16777215, 0);
        GameCanvas.graphics.drawImage(game.uiImages.get(74), 144, 167, 0);

        // Stage 0 holds for six frames showing 0, then resets totalScore and moves to stage 1.
        if (selectedSlot == 0) {

            step++;
            if (step > 5) {
                selectedSlot++;
                step = 0;
                totalScore = 0;
            }
            drawRedNumber(0, 119, 162, 1);

        } else if (selectedSlot == 1) {
            // Base HP drains by 10 per frame. A value that drops below zero is set to 0 on the
            // next frame, and only then does the 9-frame score phase start. For example, 95 goes
            // 85, ..., 5, -5, 0.
            if (shownBaseHp > 0) {
                shownBaseHp -= 10;
            } else {
                shownBaseHp = 0;
            }
            if (shownBaseHp == 0) {
                step++;
                if (step < 5) {
                    // The cycle advances only during the first four frames after reaching zero,
                    // wrapping back to start.
                    animCycle.frame++;

                    if (animCycle.frame == animCycle.start + animCycle.length) {
                        animCycle.frame = animCycle.start;
                    }
                    // On the first frame at zero, baseHp / 10 is added once (150 adds 15). Drawing
                    // at y 163 on that frame and at 165 afterwards makes the total drop 2 px into
                    // place.
                    if (step == 1) {
                        totalScore += game.baseHp / 10;
                        drawRedNumber(totalScore, 119, 163, 1);
                    } else {
                        drawRedNumber(totalScore, 119, 165, 1);
                    }

                } else {
                    drawRedNumber(totalScore, 119, 165, 1);
                    // Once step passes 8, the tally moves on to the money stage with step reset.
                    if (step > 8) {
                        step = 0;
                        selectedSlot++;
                    }
                }
            } else {
                drawRedNumber(totalScore, 119, 165, 1);

            }
        } else if (selectedSlot == 2) {

            // Money drains by 100 per frame, clamped at 0, while a tinted counter shows how many
            // hundreds have passed. At zero, money / 100 is added once; 1250 adds 12 on the
            // thirteenth frame of draining.
            shownMoney -= 100;
            if (shownMoney < 0) {
                shownMoney = 0;
            }
            if (shownMoney == 0) {
                step++;
                if (step < 5) {
                    animCycle.frame++;

                    if (animCycle.frame == animCycle.start + animCycle.length) {
                        animCycle.frame = animCycle.start;
                    }
                    if (step == 1) {
                        totalScore += GamePlay.money / 100;
                        drawRedNumber(totalScore, 119, 163, 1);
                    } else {
                        drawRedNumber(totalScore, 119, 165, 1);
                    }

                } else {
                    drawRedNumber(totalScore, 119, 165, 1);
                    if (step > 8) {
                        step = 0;
                        selectedSlot++;
                    }
                }
            } else {
                // (money - shownMoney) / 100 rises from 1 toward money / 100 as the copy drains;
                // anchor 4 places it from x 112.
                drawTintedNumber((GamePlay.money - shownMoney) / 100, 112, 170, 4, 100);
                drawRedNumber(totalScore, 119, 165, 1);
            }
        } else if (selectedSlot == 3) {
            // Final stage: the reward line shows goldGain, and the total shows the tally plus
            // goldGain.
            drawRedNumber(goldGain, 119, 135, 1);
            drawRedNumber(totalScore + goldGain, 119, 165, 1);
            GameCanvas.graphics.drawImage(game.uiImages.get(74), 144, 138, 0);

        }
    }

    /**
     * Asks whether to pay ingots to recruit a hero. The name shown comes from game.recruitTarget,
     * while the cost comes from GameData.recruitCosts[heroId].
     */
    public void drawRecruitScreen(int heroId) {
        drawPanel(0, 38, 176, 130);
        Draw.drawOutlined(GameCanvas.graphics, "收服武将", 88, 50, 17, 16711680, 0);
        GamePlay.drawFancyText(StageData.heroNames[game.recruitTarget], 88, 75, 16711680, 16751001, 16755370, 16776960, 17);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "需花费" + GameData.recruitCosts[heroId] + "元宝", 88, 100, 17, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "是否收服？", 88, 120, 17, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "是", 3, 204, 0, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "否", 173, 204, 24, 16777215, 0);
    }

    /**
     * Shows the captive image with a caption and a continue label; it reads no keys and only
     * advances animTick.
     */
    public void drawRescueScreen() {
        drawPanel(0, 0, 176, 235);
        GameCanvas.graphics.drawImage(game.storyImages.get(2), 88, 30, 17);
        GamePlay.drawFancyText("貂蝉妹妹等待你的营救", 88, 3, 16777215, 16770821, 16770821, 16770821, 17);
        animTick++;
        animTick &= 7;
        GameCanvas.graphics.setColor(0);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "继续", 3, 203, 0, 16777215, 0);

    }

    /**
     * Draws a leading glyph (image 73) followed by up to three digits from image 71, all tinted
     * with tint. If anchor bit 4 (LEFT) is set, drawing starts at x. If bit 1 (HCENTER) is set,
     * the number is centred using a width of 16, 24 or 32 for one to three digits, glyph included.
     * With value 42 centred at 112, the glyph goes at 100, the 4 at 108 and the 2 at 116.
     */
    public void drawTintedNumber(int value, int x, int y, int anchor, int tint) {
        // numberValue keeps the original value for the digit tests, while value is reduced one
        // digit at a time.
        numberValue = value;

        // If neither anchor bit is set, the previous contents of temp are used as x.
        if (4 == (anchor & 4)) {
            temp = x;
        } else if (1 == (anchor & 1)) {
            if (value > 99) {
                temp = 32;
            } else if (value > 9) {
                temp = 24;
            } else {
                temp = 16;
            }
            temp = x - (temp >> 1);
        }
        GameCanvas.graphics.drawImage(game.effectImages.getTinted(73, (byte) -1, tint), temp, y, 0);
        temp = temp + 8;
        // Values must be below 1000, because the hundreds digit indexes the strip directly.
        if (numberValue > 99) {
            Draw.drawRegion(game.effectImages.getTinted(71, (byte) -1, tint), temp, y, value / 100 * 8, 0, 8, 10, 0);
            value = value % 100;
            temp = temp + 8;
        }
        if (numberValue > 9) {
            Draw.drawRegion(game.effectImages.getTinted(71, (byte) -1, tint), temp, y, value / 10 * 8, 0, 8, 10, 0);
            value = value % 10;
            temp = temp + 8;
        }
        Draw.drawRegion(game.effectImages.getTinted(71, (byte) -1, tint), temp, y, value * 8, 0, 8, 10, 0);

    }

    /**
     * Red number with a black outline at (x, y), anchored top-left.
     */
    public void drawRedNumber(int num, int x, int y, int h) {
        GameCanvas.graphics.setColor(16711680);
        Draw.drawOutlined(GameCanvas.graphics, num + "", x, y, 0, 16711680, 0);

    }

    /**
     * In challenge mode this shows the score screen instead. Otherwise it shows a defeat panel
     * with 'retry stage' and 'main menu' options, touch areas 1000 and 1001, and a cursor that
     * moves 20 px per row between y 114 and 134.
     */
    public void drawDefeatScreen() {
        if (game.challengeMode == true) {

            drawChallengeResult();
        } else {

            Draw.fillAlpha(0, 0, 176, 220, 0, 50);
            drawPanel(0, 54, 176, 100);
            GameCanvas.graphics.setColor(16761619);
            GamePlay.drawFancyText("失     败", 88, 74, 16711680, 16751001, 16755370, 16776960, 17);
            Draw.drawOutlined(GameCanvas.graphics, "重新本关游戏", 88, 114, 17, 16777215, 0);
            Draw.drawOutlined(GameCanvas.graphics, "返回主菜单", 88, 134, 17, 16777215, 0);
            GameCanvas.addTouchArea(1000, 59, 143, 123, 60);
            GameCanvas.addTouchArea(1001, 59, 203, 123, 60);
            GameCanvas.graphics.drawImage(game.uiImages.get(38), 28, 114 + selectedSlot * 20, 0);

            // A skip-stage soft key is offered when GameMain.skipEnabled is set, except on stage
            // 30.
            if (GameMain.skipEnabled && game.currentStage != 30) {
                drawSoftKeys("", "跳过此关");
            }
        }
    }

    /**
     * End-of-challenge summary: waves beaten, calcScore, and the retry or main-menu choice. Skins
     * 0 to 6 all open the same window; any other skin value draws only the backdrop.
     */
    public void drawChallengeResult() {
        game.main.drawBackdrop();
        switch (UiState.skin) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                openWindow(180, 240, 0, "", "");
                // When simpleMode animates the window, the contents wait until it has finished
                // opening.
                if (simpleMode && !pendingText) {
                } else {
                    // Skins 0, 1, 2, 3 and 6 get a text title; skins 4 and 5 use image 78.
                    if (UiState.skin == 6 || UiState.skin == 1 || UiState.skin == 2 || UiState.skin == 3 || UiState.skin == 0) {
                        GamePlay.drawFancyText("战      绩", 88, 20, 16711680, 16751001, 16755370, 16776960, 17);
                    } else {
                        GameCanvas.graphics.drawImage(game.effectImages.get(78), 88, 20, 17);
                    }
                    // wavesDefeated is shown in red, and calcScore runs again on every frame.
                    Draw.drawOutlined(GameCanvas.graphics, "击败 " + game.wavesDefeated + " 波", 88, 60, 17, 16711680, 0);
                    GameCanvas.graphics.setColor(GameMain.textColor);
                    GameCanvas.graphics.drawString("获得积分" + this.calcScore(), 88,
                        97, 17);
                    Draw.drawOutlined(GameCanvas.graphics, "重新进行挑战", 88, 169, 17, 0, 16777215);
                    Draw.drawOutlined(GameCanvas.graphics, "返回主菜单", 88, 187, 17, 0, 16777215);
                    // The cursor sits 25 px left of the centred retry label and moves 18 px per
                    // row, matching the rows at 169 and 187.
                    GameCanvas.graphics.drawImage(game.uiImages.get(38), 88 - (GameCanvas.font.stringWidth("重新进行挑战") >> 1) - 25, 169 + selectedSlot * 18, 0);
                }
                break;
        }
    }

    /**
     * Writes the '5' key code into pressedKey, so any handler that reads it later in the same
     * frame treats it as a confirm press.
     */
    public void pressConfirm() {
        GameCanvas.pressedKey = 53;
    }

    /**
     * Keys for the challenge result. Up ('2' or -1) selects retry, and down ('8' or -2) selects
     * main menu. Confirming retry switches to screen 6 and state 0; in challenge mode it first
     * stores wavesDefeated in lastWaves and saves. Confirming main menu opens a confirmation tip
     * with action 2 instead of leaving directly.
     */
    public void handleResultKeys() {
        game.main.clearInput();
        switch (GameCanvas.pressedKey) {
            case 50:
            case -1:
                GameMain.playSound("choose");
                game.challengeScreen.selectedSlot = 0;
                break;
            case -2:
            case 56:
                game.challengeScreen.selectedSlot = 1;
                GameMain.playSound("choose");
                break;
            case 53:
            case -5:
                if (game.challengeScreen.selectedSlot == 0) {
                    game.main.setScreen(6);
                    game.setState(0);
                    if (game.challengeMode == true) {
                        GamePlay.lastWaves = game.wavesDefeated;
                        game.saveRecord();
                    }

                } else {
                    // The tip text is split at newlines and wrapped to 143 px; tipConfirm and
                    // tipAction 2 decide what happens when the player accepts it.
                    game.main.tipLines = TextBlock.split("确定返回主菜单", '\n', 143);
                    game.main.tipAutoClose = false;
                    game.main.tipVisible = true;
                    game.main.tipConfirm = true;
                    game.main.tipAction = 2;
                    Logger.log("open tip goto mainmenu  from challenge menu");
                }
                // Runs for both choices, after the branch above.
                game.saveRecord();
                break;
        }
    }

    /**
     * Picks the online result header: 0003 when this session's score beats the player's best, and
     * 0002 otherwise. Any exception is logged and swallowed, leaving netResultImage as it was. The
     * ingot reward is then added, and this happens on every call, so calling it twice for one
     * result credits twice.
     */
    public void loadNetResult() {
        try {
            if (GamePlay.netChallenge == true) {
                if (game.main.net.session.result.score > game.main.net.session.player.bestScore) {
                    netResultImage = Image.createImage("/challenge/0003.png");
                } else {
                    netResultImage = Image.createImage("/challenge/0002.png");
                }
            }
        } catch (Exception ex) {
            Logger.log("cant find net challenge result image MAYBE");
        }

        GamePlay.ingots += calcIngotReward();

    }

    public void releaseNetResult() {
        netResultImage = null;
    }

    /**
     * Online result window, drawn only for skins 0, 4 and 5. The score and ingot lines sit below
     * the header at y = height + 80 and height + 98, so a 30 px header puts them at 110 and 128.
     * calcIngotReward is recomputed every frame for display only.
     */
    public void drawNetResult() {
        game.main.drawBackdrop();
        switch (UiState.skin) {
            case 0:
            case 4:
            case 5:
                openWindow(180, 240, 0, "上传积分", "");
                if (simpleMode && !pendingText) {
                } else {
                    GameCanvas.graphics.drawImage(netResultImage, 88, 20, 17);
                    Draw.drawOutlined(GameCanvas.graphics, "击败 " + game.wavesDefeated + " 波", 88, 60, 17, 16711680, 0);

                    GameCanvas.graphics.setColor(GameMain.textColor);
                    GameCanvas.graphics.drawString("获得积分" + this.calcScore(), 88,
                        15 + netResultImage.getHeight() + 10 + 17 + 20 + 18, 17);
                    GameCanvas.graphics.drawString("获得元宝" + this.calcIngotReward(), 88,
                        15 + netResultImage.getHeight() + 10 + 17 + 20 + 36, 17);

                    Draw.drawOutlined(GameCanvas.graphics, "重新进行挑战", 88, 169, 17, 0, 16777215);
                    Draw.drawOutlined(GameCanvas.graphics, "返回主菜单", 88, 187, 17, 0, 16777215);
                    GameCanvas.graphics.drawImage(game.uiImages.get(38), 88 - (GameCanvas.font.stringWidth("重新进行挑战") >> 1) - 25, 169 + selectedSlot * 18, 0);
                }
                break;
        }
    }

    /**
     * Option dialog 150 px tall, so its top is at (220 - 150) / 2 = 35. For the first five frames
     * it only counts phase up; after that it draws four rows at y 65, 95, 125 and 155, with the
     * selected row in red.
     */
    public void drawOptionList() {
        int h = 150;
        Draw.fillAlpha(0, 0, 176, 220, 0, 50);
        game.main.drawDialog(120, h);

        if (phase < 5) {
            phase++;

        } else {
            drawSoftKeys("确定", "返回");

            // each entry's option index is packed as a 4-bit field of optionOrder
            for (int i = 0; i < 4; i++) {
                // Row i reads bits 4i to 4i + 3, so row 2 uses (optionOrder >> 8) & 0xf as its
                // index into UiState.optionNames.
                if (i == selectedSlot) {
                    Draw.drawOutlined(GameCanvas.graphics, UiState.optionNames[game.optionOrder >> (i << 2) & 0xf], 88, (220 - h >> 1) + 30 + 30 * i, 17, 16711680, 0);
                } else {
                    Draw.drawOutlined(GameCanvas.graphics, UiState.optionNames[game.optionOrder >> (i << 2) & 0xf], 88, (220 - h >> 1) + 30 + 30 * i, 17, 16777215, 0);
                }
            }
        }
    }

    /**
     * Restarts the window animation and restores the default packed order that drawOptionList
     * reads.
     */
    public void resetOptionOrder() {
        resetWindow();
        game.optionOrder = 17168;
    }

    public void releaseUnitImages() {
        unitImg = null;
        extraImg = null;
    }

    /**
     * Pre-battle menu of the four menuLabels1 entries, 33 px apart starting at y 45. The row at
     * prepareSelection is drawn 5 px further left, with an extra marker (image 7) at x 4.
     */
    public void drawPrepareMenu() {
        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 176, 16);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("战 前 准 备", 88, 0, 17);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "确定", 5, 204, 0, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 173, 204, 24, 16777215, 0);
        for (int i = 0; i < 4; i++) {
            if (i == prepareSelection) {
                // drawBlinkingIcon is given 20 middle tiles, so every row bar has the same length.
                drawBlinkingIcon(game.uiImages.get(5), game.uiImages.get(6),
                    28, 90 + i * 33 - 45, 20, false);
                Draw.drawOutlined(GameCanvas.graphics, menuLabels1[i], 93, 90 + 2 + i * 33 - 45, 17, 16777215, 0);
                GameCanvas.graphics.drawImage(game.uiImages.get(7), 4, 90 + i * 33 - 45, 0);
            } else {
                drawBlinkingIcon(game.uiImages.get(5), game.uiImages.get(6),
                    33, 90 + i * 33 - 45, 20, false);
                Draw.drawOutlined(GameCanvas.graphics, menuLabels1[i], 98, 90 + 2 + i * 33 - 45, 17, 16777215, 0);
            }
        }
    }

    /**
     * Shop view: the ingots held, the item grid drawn by drawShopGrid, and the price for cursor
     * positions 0 to 34.
     */
    public void drawShop() {

        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 176, 16);

        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("宝 物 商 店", 88, 0, 17);

        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "购买", 5, 204, 0, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 173, 204, 24, 16777215, 0);
        GameCanvas.graphics.setColor(16776184);
        GameCanvas.graphics.fillRect(5, 130 + 10, 166, 60);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawString("持有", 12, 124, 0);

        // The ingot count is drawn with the highlight strip when buying the item under the cursor
        // would leave a negative balance.
        if (GamePlay.ingots - GameData.itemPrices[cursorIndex] < 0) {
            drawNumberLarge(GamePlay.ingots, 77, 129, true);
        } else {
            drawNumberLarge(GamePlay.ingots, 77, 129, false);
        }
        drawShopGrid();

        // Prices exist for grid positions below 35, matching the 35 icons the grid can show.
        if (cursorIndex < 35) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawString("价格", 80, 124, 0);
            drawNumberLarge(GameData.itemPrices[cursorIndex], 80 + 65, 129, false);

        }

    }

    /**
     * Storage view over the player's inventory. When it was opened from state 11, a blinking hint
     * is shown in the soft-key bar.
     */
    public void drawStorage() {
        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 176, 16);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("宝 物 仓 库", 88, 0, 17);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 173, 204, 24, 16777215, 0);

        GameCanvas.graphics.setColor(16776184);
        // Description box: a light outer rectangle with a white inside, 1 px smaller on each side.
        GameCanvas.graphics.fillRect(5, 130, 166, 60);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect(6, 131, 164, 58);
        GameCanvas.graphics.setClip(0, 0, 176, 220);

        drawStorageGrid();
        if (game.lastState == 11) {
            if (blinkTick < 4) {
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawString("0键卸下装备", 2, 204, 0);

            }
            blinkTick++;
            blinkTick &= 7;

        }

    }

    /**
     * Draws a 5×3 window of the item grid starting at scrollRow. The cell at column i, row j is
     * item (j + scrollRow) * 5 + i, at screen x 8 + 29i and y 30 + 33j. Icons come from image 41,
     * an atlas 8 cells wide of 24 px icons, so item 13 is cut from (120, 24).
     */
    public void drawShopGrid() {
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 5; i++) {

                // State 4 is the shop, where owned items are drawn faded with overlay 42. State 17
                // shows unowned items as empty slots and marks equipped ones with overlay 76.
                if (game.state == 4 && game.itemOwned[(j + scrollRow) * 5 + i]) {
                    Draw.drawRegion(game.itemImages.getFaded(41, (byte) 100), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, ((j + scrollRow) * 5 + i) % 8 * 24, ((j + scrollRow) * 5 + i) / 8 * 24, 24, 24, 0);
                    GameCanvas.graphics.drawImage(game.itemImages.get(42), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, 0);
                } else if (game.state == 17 && !game.itemOwned[(j + scrollRow) * 5 + i]) {
                    GameCanvas.graphics.drawImage(game.itemImages.get(0), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, 0);
                } else {
                    Draw.drawRegion(game.itemImages.get(41), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, ((j + scrollRow) * 5 + i) % 8 * 24, ((j + scrollRow) * 5 + i) / 8 * 24, 24, 24, 0);
                    if (game.state == 17 && game.itemEquipped[(j + scrollRow) * 5 + i]) {
                        GameCanvas.graphics.drawImage(game.uiImages.get(76), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, 0);
                    }
                }

                // In the shop, overlay 76 also marks unowned items the player cannot afford.
                if (game.state == 4 && !game.itemOwned[(j + scrollRow) * 5 + i]) {
                    if (GamePlay.ingots - GameData.itemPrices[(j + scrollRow) * 5 + i] < 0) {
                        GameCanvas.graphics.drawImage(game.uiImages.get(76), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, 0);
                    }

                }

            }
        }
        // The cursor position is relative to scrollRow: x = 29 * column - 2 and y = 33 * (row -
        // scrollRow) + 35. scrollRow has to keep the cursor's row within the three visible rows.
        GameCanvas.graphics.drawImage(game.uiImages.get(38), cursorIndex % 5 * 29 + 34 - 18 - 18, (cursorIndex / 5 - scrollRow) * 33 + 76 - 37 + 17 + 29 - 50, 0);

        // Rebuilds the name and description only when the cursor has moved or nothing is cached,
        // so the text is not laid out again every frame.
        if (shownItem != cursorIndex || unitName == null) {
            shownItem = cursorIndex;

            // item texts are "name：description"
            String description = game.itemTexts.getLine(shownItem);
            // Every item line needs the full-width colon; without it indexOf returns -1 and
            // substring(0, -1) throws.
            int splitDesc = description.indexOf("：");
            unitName = description.substring(0, splitDesc);
            String description1 = description.substring(splitDesc + 1);
            if (itemText == null) {
                itemText = new TextBlock();
            }
            itemText.setText(description1);
            itemText.layout(160, 80);
            itemText.setLineGap(3);

        }
        if (!game.guideActive) {

            GameCanvas.graphics.setColor(0);
            // In state 17, an unowned item shows '未获得' instead of its details.
            if (game.state == 17 && !game.itemOwned[cursorIndex]) {

                GameCanvas.graphics.drawString("未获得", 88, 32, 17);
            } else {
                // The name is drawn vertically, one character per font line, centred on x 165.
                for (int i = 0; i < unitName.length(); i++) {
                    GameCanvas.graphics.drawString("" + unitName.charAt(i), 165, 36 + i * (GameCanvas.fontHeight - 1), 17);
                }
                itemText.draw(10, 140, null);
            }

        }

        // The up ('2' or -1) and down ('8' or -2) arrows move 2 px outward while their key is
        // held.
        temp = 0;
        if (GameCanvas.heldKey == -1 || GameCanvas.heldKey == 50) {
            temp = 2;
        }

        Draw.drawTransformed(game.uiImages.get(39), 157, 20 - temp, 3);
        game.drawKeyButton(50, 107, 50 - temp);
        temp = 0;
        if (GameCanvas.heldKey == -2 || GameCanvas.heldKey == 56) {
            temp = 2;
        }
        Draw.drawTransformed(game.uiImages.get(39), 157, 124 + temp, 0);
        game.drawKeyButton(56, 107, 177 + temp);
    }

    /**
     * Like drawShopGrid, but over the inventory: slot s shows item inventory[s], slots at or past
     * itemCount are empty, and equipped items get overlay 76. The text cache is keyed by item id,
     * not by slot.
     */
    public void drawStorageGrid() {
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 5; i++) {
                // Cells past the last inventory entry are drawn as empty frames.
                if ((j + scrollRow) * 5 + i > (game.itemCount - 1)) {
                    GameCanvas.graphics.drawImage(game.itemImages.get(0), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, 0);
                } else {
                    Draw.drawRegion(game.itemImages.get(41), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, game.inventory[i + (j + scrollRow) * 5] % 8 * 24, game.inventory[i + (j + scrollRow) * 5] / 8 * 24, 24, 24, 0);
                    if (game.itemEquipped[game.inventory[(j + scrollRow) * 5 + i]]) {
                        GameCanvas.graphics.drawImage(game.uiImages.get(76), 26 + i * 29 - 18, 76 + j * 33 - 25 + 29 - 50, 0);
                    }
                }
            }
        }

        GameCanvas.graphics.drawImage(game.uiImages.get(38), cursorIndex % 5 * 29 + 34 - 18 - 18, (cursorIndex / 5 - scrollRow) * 33 + 76 - 37 + 17 + 29 - 50, 0);

        // Past the last inventory slot, no description is rebuilt or drawn.
        if (cursorIndex < game.itemCount) {
            if (shownItem != game.inventory[cursorIndex] || unitName == null) {
                shownItem = game.inventory[cursorIndex];
                String description = game.itemTexts.getLine(shownItem);
                int splitDesc = description.indexOf("：");
                unitName = description.substring(0, splitDesc);
                String description1 = description.substring(splitDesc + 1);
                if (itemText == null) {
                    itemText = new TextBlock();
                }
                itemText.setText(description1);
                itemText.layout(150, 80);
                itemText.setLineGap(3);
                unitName.length();
            }
        }

        if (!game.guideActive) {
            GameCanvas.graphics.setColor(0);
            if (cursorIndex < game.itemCount) {
                for (int i = 0; i < unitName.length(); i++) {
                    GameCanvas.graphics.drawString("" + unitName.charAt(i), 165, 40 + i * GameCanvas.fontHeight, 17);
                }

                itemText.draw(10, 130, null);
            }
        }
        temp = 0;
        if (GameCanvas.heldKey == -1 || GameCanvas.heldKey == 50) {
            temp = 2;
        }

        Draw.drawTransformed(game.uiImages.get(39), 157, 20 - temp, 3);
        game.drawKeyButton(50, 107, 50 - temp);
        temp = 0;
        if (GameCanvas.heldKey == -2 || GameCanvas.heldKey == 56) {
            temp = 2;
        }
        // The down arrow here sits at y 110, higher than in the shop, because the storage
        // description box starts 10 px higher.
        Draw.drawTransformed(game.uiImages.get(39), 157, 110 + temp, 0);
        game.drawKeyButton(56, 107, 177 + temp);
    }

    public void drawHelp() {
        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 176, 16);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("游 戏 帮 助", 88, 0, 17);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 173, 204, 24, 16777215, 0);
    }

    /**
     * Campaign map. It shows cleared stages, the next stage to play, a blinking highlight on the
     * selected stage with a bouncing pointer above it, and a name banner that unrolls over the
     * first four frames after step is set to 0.
     */
    public void drawStageSelect() {
        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 176, 16);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("关 卡 选 择", 88, 0, 17);
        drawPanel(0, 18, 176, 130);
        GameCanvas.graphics.drawImage(game.uiImages.get(73), 8, 25, 0);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "确定", 5, 202, 0, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 173, 202, 24, 16777215, 0);

        // unlockedStage counts from 1 and names the next playable stage; its marker is drawn only
        // while it is below 31.
        if (GamePlay.unlockedStage < 31) {
            GameCanvas.graphics.drawImage(game.uiImages.get(72), StageData.mapX[GamePlay.unlockedStage - 1] - 39, StageData.mapY[GamePlay.unlockedStage - 1] - 52, 0);
        }
        // Every stage before it is cleared. Stages won perfectly get a sparkle that cycles images
        // 66, 67 and 68 over animTick 0-1, 2-3 and 4-7. Map points are shifted by (-39, -52) to
        // screen coordinates.
        for (int i = 0; i < GamePlay.unlockedStage - 1; i++) {
            GameCanvas.graphics.drawImage(game.uiImages.get(70), StageData.mapX[i] - 39, StageData.mapY[i] - 52, 0);
            if (game.perfectBonusClaimed[i]) {
                if (animTick < 2) {
                    GameCanvas.graphics.drawImage(game.uiImages.get(66), StageData.mapX[i] + 5 - 39, StageData.mapY[i] + 5 - 52, 33);
                } else if (animTick < 4) {
                    GameCanvas.graphics.drawImage(game.uiImages.get(67), StageData.mapX[i] + 5 - 39, StageData.mapY[i] + 5 - 52, 33);
                } else {
                    GameCanvas.graphics.drawImage(game.uiImages.get(68), StageData.mapX[i] + 5 - 39, StageData.mapY[i] + 5 - 52, 33);
                }
            }
        }
        int bounce = 0;
        // During animTick 4 to 7, the selected stage is highlighted (image 71 for the newest
        // stage, 69 for cleared ones) and the pointer drops 2 px, which makes both blink and
        // bounce.
        if (animTick > 3) {
            bounce = 2;
            if (selectedSlot == GamePlay.unlockedStage - 1) {
                GameCanvas.graphics.drawImage(game.uiImages.get(71), StageData.mapX[selectedSlot] - 39, StageData.mapY[selectedSlot] - 52, 0);
            } else if (selectedSlot < GamePlay.unlockedStage - 1) {
                GameCanvas.graphics.drawImage(game.uiImages.get(69), StageData.mapX[selectedSlot] - 39, StageData.mapY[selectedSlot] - 52, 0);
            }
        }

        animTick++;

        animTick &= 7;

        // While the stage-2 tutorial guide is active (tutorial step above 20 with guide texts
        // loaded), the pointer is hidden and the guide drawn at the end takes its place.
        if ((GamePlay.unlockedStage == 2) && (game.currentStage == 1) && (game.tutorialStep > 20) && (game.guideTexts != null)) {} else {
            GameCanvas.graphics.drawImage(game.uiImages.get(61), StageData.mapX[selectedSlot] - 3 - 39, StageData.mapY[selectedSlot] - 25 + bounce - 52, 0);
        }

        // temp ends up as 1 or 4, so the side arrows pulse 3 px in step with animTick.
        if (animTick < 3) {
            temp = 0;
        } else {

            temp = 3;
        }
        temp++;

        Draw.drawTransformed(game.uiImages.get(39), 20 - temp - 32 + 20 - 2, 161, 7);
        game.drawKeyButton(52, 20 - temp, 250);
        Draw.drawTransformed(game.uiImages.get(39), 197 + temp - 32 - 20 + 8, 161, 4);
        game.drawKeyButton(54, 197 - temp, 250);

        // Steps 0 to 3 unroll the banner: each frame widens it with more image-63 tiles and draws
        // image 62 at both ends, the second time through uiImages.last. From step 4 onward, the
        // full banner and 'number·name' are drawn.
        if (step < 4) {

            switch (step) {
                case 0:
                    GameCanvas.graphics.drawImage(game.uiImages.get(62), 73, 149, 0);
                    Draw.drawTransformed(game.uiImages.last, 80, 149, 2);
                    break;
                case 1:
                    GameCanvas.graphics.drawImage(game.uiImages.get(63), 76, 157, 0);
                    GameCanvas.graphics.drawImage(game.uiImages.get(62), 66, 149, 0);
                    Draw.drawTransformed(game.uiImages.last, 90, 149, 2);

                    break;
                case 2:
                    for (int i = 0; i < 4; i++) {
                        GameCanvas.graphics.drawImage(game.uiImages.get(63), 80 + 14 + i * 15 - 5 - 32, 157, 0);
                    }
                    GameCanvas.graphics.drawImage(game.uiImages.get(62), 66 - 11, 149, 0);
                    Draw.drawTransformed(game.uiImages.last, 111, 149, 2);
                    break;
                case 3:
                    for (int i = 0; i < 8; i++) {
                        GameCanvas.graphics.drawImage(game.uiImages.get(63), 48 + 14 + i * 15 - 5 - 32, 157, 0);
                    }
                    GameCanvas.graphics.drawImage(game.uiImages.get(62), 14 + 11, 149, 0);
                    Draw.drawTransformed(game.uiImages.last, 140, 149, 2);
                    break;
            }
            step++;
        } else {
            for (int i = 0; i < 8; i++) {
                GameCanvas.graphics.drawImage(game.uiImages.get(63), 48 + 14 + i * 15 - 5 - 32, 157, 0);
            }
            GameCanvas.graphics.drawImage(game.uiImages.get(62), 14 + 11, 149, 0);
            Draw.drawTransformed(game.uiImages.last, 140, 149, 2);

            GameCanvas.graphics.setColor(0);
            // The stage number shown counts from 1, while selectedSlot counts from 0.
            GameCanvas.graphics.drawString((selectedSlot + 1) + "·" + StageData.stageNames[selectedSlot], 88, 164, 17);
        }
        if ((GamePlay.unlockedStage == 2) && (game.currentStage == 1) && (game.tutorialStep > 20) && (game.guideTexts != null)) {
            game.showGuide(game.tutorialStep);
        }

    }

    /**
     * Experience line for hero unitIdx: 'exp / level * 1000' in small digits and a 48 px bar. Each
     * level spans 1000 points, so the bar width is (exp - (level * 1000 - 1000)) * 48 / 1000;
     * level 3 with 2500 exp gives 24 px.
     */
    public void drawExpBar(int drawX, int drawY) {
        GameCanvas.graphics.drawImage(game.uiImages.get(81), drawX, 6 + drawY, 0);
        drawNumberSmall(game.heroes[unitIdx].exp, 37 + drawX, drawY);
        // A five-digit threshold (level 10 and up) moves its right edge 6 px right to make room.
        if (game.heroes[unitIdx].level * 1000 < 10000) {
            drawNumberSmall(game.heroes[unitIdx].level * 1000, 66 + drawX, drawY);
        } else {
            drawNumberSmall(game.heroes[unitIdx].level * 1000, 72 + drawX, drawY);
        }
        // Glyph cell 10 of the digit strip (source x 60) is drawn just right of the exp value as a
        // separator.
        Draw.drawRegion(game.uiImages.get(36), 37 + drawX, drawY, 60, 0, 6, 7, 0);
        // The bar is 24 copies of image 47 spaced 2 px apart, and the clip width cuts it to the
        // filled length.
        GameCanvas.graphics.setClip(drawX + 25, 14 + drawY, (game.heroes[unitIdx].exp - (game.heroes[unitIdx].level * 1000 - 1000)) * 48 / 1000, 2);
        for (int i = 0; i < 24; i++) {
            GameCanvas.graphics.drawImage(game.uiImages.get(47), drawX + (i << 1) + 25, 14 + drawY, 0);
        }
        GameCanvas.graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Detail page for hero unitIdx. It shows name, cost, class title, attack, attack speed, sight
     * and splash with bonuses, inspire marks, experience, three item slots, up to three skills,
     * and a description box for whichever of the six targets selectedTab points at.
     */
    public void drawHeroInfo() {

        // On stage-2 tutorial step 3, guideActive is set, which hides the description box.
        if (GamePlay.unlockedStage == 2 && game.currentStage == 2 && game.tutorialStep == 3) {
            game.guideActive = true;
        }

        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 176, 16);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("武 将 信 息", 88, 0, 17);
        // The '整备' soft key appears only when an item slot (tab 3 to 5) is focused.
        if (selectedTab > 2) {
            Draw.drawOutlined(GameCanvas.graphics, "整备", 9, 204, 0, 16777215, 0);
        }
        Draw.drawOutlined(GameCanvas.graphics, "返回", 145, 204, 0, 16777215, 0);
        GameCanvas.graphics.setColor(16776184);
        GameCanvas.graphics.fillRect(5 + 2, 150 - 4 + 2 - 3, 160, 61 - 2);
        GameCanvas.graphics.setColor(11184895);
        GameCanvas.graphics.fillRect(5 + 2 + 2, 150 + 2 - 4 + 2 - 3, 160 - 4, 61 - 4 - 2);

        // Cost line: image 35 with the cost right-aligned at x 38.
        GameCanvas.graphics.drawImage(game.uiImages.get(35), -16 + 19, 6 + 37 + 80 - 30 - 14 + 3, 0);
        drawNumberSmall(game.heroes[unitIdx].cost, -16 + 19 + 35, 6 + 37 + 80 - 30 - 14 + 4);

        GameCanvas.graphics.setColor(7085832);
        GameCanvas.graphics.drawString(game.heroes[unitIdx].name, -16 + 19 + 26 - 4, 6 + 5 + 13 - 5, 17);
        drawExpBar(-16 + 102 + 56 - 33 - 18 - 85, 6 + 5 + 98 + 5 + 8);

        GameCanvas.graphics.drawString("武力", -16 + 102 + 56 - 80 + labelShift, 6 + 40 - 10, 0);
        GameCanvas.graphics.drawString("攻速", -16 + 102 + 56 - 80 + labelShift, 6 + 60 - 17 + 2, 0);
        GameCanvas.graphics.drawString("视野", -16 + 102 + 56 - 80 + labelShift, 6 + 80 - 24 + 4, 0);
        GameCanvas.graphics.drawString("群伤", -16 + 102 + 56 - 80 + labelShift, 6 + 100 - 31 + 6, 0);

        // Same class-title rules as drawPromotionScreen, with tiers at levels 15 and 30 for types
        // 1 to 5; only className is set here.
        switch (game.heroes[unitIdx].classType) {
            case 0:
                className = GameData.classNames[11];
                break;
            case 1:
                if (game.heroes[unitIdx].level > 29) {
                    className = GameData.classNames[26];
                } else if (game.heroes[unitIdx].level > 14) {
                    className = GameData.classNames[1];
                } else {
                    className = GameData.classNames[3];
                }
                break;
            case 2:
                if (game.heroes[unitIdx].level > 29) {
                    className = GameData.classNames[8];
                } else if (game.heroes[unitIdx].level > 14) {
                    className = GameData.classNames[31];
                } else {
                    className = GameData.classNames[17];
                }
                break;
            case 3:
                if (game.heroes[unitIdx].level > 29) {
                    className = GameData.classNames[9];
                } else if (game.heroes[unitIdx].level > 14) {
                    className = GameData.classNames[15];
                } else {
                    className = GameData.classNames[5];
                }
                break;
            case 4:
                if (game.heroes[unitIdx].level > 29) {
                    className = GameData.classNames[16];
                } else if (game.heroes[unitIdx].level > 14) {
                    className = GameData.classNames[4];
                } else {
                    className = GameData.classNames[19];
                }
                break;
            case 5:
                if (game.heroes[unitIdx].level > 29) {
                    className = GameData.classNames[10];
                } else if (game.heroes[unitIdx].level > 14) {
                    className = GameData.classNames[30];
                } else {
                    className = GameData.classNames[14];
                }
                break;
            case 6:
                className = "舞娘";
                break;
            case 7:

                className = GameData.classNames[25];
                break;
        }
        // A deployed hero takes its bonus from the matching unit (the last one, if several match);
        // other heroes get it from game.attackBonusOf. Speed and range below follow the same
        // pattern, each time through temp.
        if (game.heroes[unitIdx].deployed) {
            for (int i = 0; i < game.unitCount; i++) {
                if (game.units[i].heroIndex == unitIdx) {
                    temp = game.units[i].attackBonus;
                }
            }
        } else {
            temp = game.attackBonusOf(unitIdx);
        }
        GameCanvas.graphics.setColor(7085832);
        GameCanvas.graphics.drawString(Integer.toString(game.heroes[unitIdx].attack + temp), -16 + 102 + 56 + 50 - 80 + labelShift + 5, 6 + 40 - 10, 24);

        if ((className).length() == 4) {
            Draw.drawOutlined(GameCanvas.graphics, "近卫连弩", -16 + 147 - 12, 6 + 5 + 13 - 5, 24, 16777215, 0);
        } else if ((className).length() == 3) {
            Draw.drawOutlined(GameCanvas.graphics, className, -16 + 83 + 45 + 10 - 12, 6 + 5 + 13 - 5, 24, 16777215, 0);
        } else {
            Draw.drawOutlined(GameCanvas.graphics, className, -16 + 83 + 45 + 10 - 12, 6 + 5 + 13 - 5, 24, 16777215, 0);
        }

        Draw.drawOutlined(GameCanvas.graphics, "激励", -16 + 75 + 70 - 30 - 87, 6 + 65 + 22 + 6, 0, 0xffffff, 0);

        if (game.heroes[unitIdx].deployed) {
            for (int i = 0; i < game.unitCount; i++) {
                if (game.units[i].heroIndex == unitIdx) {
                    temp = game.units[i].speedBonus;
                }
            }
        } else {
            temp = game.speedBonusOf(unitIdx);
        }

        GameCanvas.graphics.setColor(7085832);
        GameCanvas.graphics.drawString(Integer.toString(game.heroes[unitIdx].attackSpeed + temp), -16 + 102 + 56 + 50 - 80 + labelShift + 5, 6 + 60 - 17 + 1, 24);
        // For a deployed hero, the range loop also draws inspire marks. Level 1 draws one icon at
        // 43; level 2 draws icons at 53 and 43; level 3 at 63, 53 and 43. Level 4 draws a
        // starImage at 112 and level 5 adds another at 122, with continue skipping the icon at 43.
        // Level 0 draws nothing.
        if (game.heroes[unitIdx].deployed) {
            for (int i = 0; i < game.unitCount; i++) {
                if (game.units[i].heroIndex == unitIdx) {
                    temp = game.units[i].rangeBonus;
                    switch (game.units[i].inspireLevel) {
                        case 1:
                            break;
                        case 3:
                            GameCanvas.graphics.drawImage(game.uiImages.get(82), 63, 101, 0);
                        case 2:
                            GameCanvas.graphics.drawImage(game.uiImages.get(82), 53, 101, 0);
                            break;
                        case 5:
                            GameCanvas.graphics.drawImage(starImage, 122, 101, 0);
                        case 4:
                            GameCanvas.graphics.drawImage(starImage, 112, 101, 0);
                            continue;
                        default:
                            continue;
                    }
                    GameCanvas.graphics.drawImage(game.uiImages.get(82), 43, 101, 0);
                }

            }
        } else {
            temp = game.rangeBonusOf(unitIdx);
        }

        GameCanvas.graphics.setColor(7085832);
        // Range is shown in pixels, 24 per unit, so range 3 plus a bonus of 1 shows 96.
        GameCanvas.graphics.drawString(Integer.toString((game.heroes[unitIdx].range + temp) * 24), -16 + 102 + 56 + 50 - 80 + labelShift + 5, 6 + 80 - 24 + 3, 24);
        GameCanvas.graphics.drawString(Integer.toString(game.heroes[unitIdx].splash), -16 + 102 + 56 + 50 - 80 + labelShift + 5, 6 + 100 - 31 + 6, 24);

        GameCanvas.graphics.setColor(16246944);
        GameCanvas.graphics.fillRect(119 + 6, 85 + 5 + 8, 55, 18);
        GameCanvas.graphics.setColor(7085832);
        GameCanvas.graphics.drawString("宝物", 119 + 32, 85 + 5 + 4 + 5, 17);
        // -1 marks an empty item slot, drawn as the empty frame; other ids are cut from the 8-wide
        // icon atlas.
        if (game.heroes[unitIdx].firstItem == -1) {
            GameCanvas.graphics.drawImage(game.itemImages.get(0), 78 + 25 - 17, 85 + 25 + 8, 0);
        } else {
            Draw.drawRegion(game.itemImages.get(41), 78 + 25 - 17, 85 + 25 + 8, game.heroes[unitIdx].firstItem % 8 * 24, game.heroes[unitIdx].firstItem / 8 * 24, 24, 24, 0);
        }

        if (game.heroes[unitIdx].secondItem == -1) {
            GameCanvas.graphics.drawImage(game.itemImages.get(0), 78 + 75 - 17 - 20, 85 + 25 + 8, 0);
        } else {
            Draw.drawRegion(game.itemImages.get(41), 78 + 75 - 17 - 20, 85 + 25 + 8, game.heroes[unitIdx].secondItem % 8 * 24, game.heroes[unitIdx].secondItem / 8 * 24, 24, 24, 0);

        }
        if (game.heroes[unitIdx].thirdItem == -1) {
            GameCanvas.graphics.drawImage(game.itemImages.get(0), 78 + 125 - 17 - 40, 85 + 25 + 8, 0);
        } else {
            Draw.drawRegion(game.itemImages.get(41), 78 + 125 - 17 - 40, 85 + 25 + 8, game.heroes[unitIdx].thirdItem % 8 * 24, game.heroes[unitIdx].thirdItem / 8 * 24, 24, 24, 0);
        }

        GameCanvas.graphics.setColor(16246944);
        GameCanvas.graphics.fillRect(119 + 6, 15 + 11 - 6, 55, 18);

        GameCanvas.graphics.setColor(7085832);
        GameCanvas.graphics.drawString("技能", 119 + 32, 15 + 5 + 4 - 2 - 1, 17);

        // Open skills are drawn in white and locked ones in red, 17 px apart.
        if (game.heroes[unitIdx].skills != null) {
            for (int i = 0; i < game.heroes[unitIdx].skills.length; i++) {
                if (game.isSkillOpen(unitIdx, game.heroes[unitIdx].skills[i])) {
                    Draw.drawOutlined(GameCanvas.graphics, game.skillNames[game.heroes[unitIdx].skills[i] - 3], 119 + 30 - 21 + labelShift + 5, 15 + 50 - 23 + i * 17, 0, 0xffffff, 0);
                } else {
                    Draw.drawOutlined(GameCanvas.graphics, game.skillNames[game.heroes[unitIdx].skills[i] - 3], 119 + 30 - 21 + labelShift + 5, 15 + 50 - 23 + i * 17, 0, 0xff0000, 0);
                }
            }

            // rebuild the description when the selected skill or item changed
            if ((selectedTab < 3 && lastItemId != game.heroes[unitIdx].skills[selectedTab] - 3)
                || (selectedTab == 5 && lastItemId != game.heroes[unitIdx].thirdItem) || (selectedTab == 4 && lastItemId != game.heroes[unitIdx].secondItem)
                || (selectedTab == 3 && lastItemId != game.heroes[unitIdx].firstItem)
                || detailText == null) {
                // Rebuilds the cached description when the focused skill or item differs from
                // lastItemId, or on first use.
                if (detailText == null) {
                    detailText = new TextBlock();
                }

                if (selectedTab < 3) {
                    lastItemId = game.heroes[unitIdx].skills[selectedTab] - 3;
                    detailText.setText(game.skillDescriptions[game.heroes[unitIdx].skills[selectedTab] - 3]);
                } else {
                    if (selectedTab == 3) {
                        lastItemId = game.heroes[unitIdx].firstItem;
                    } else if (selectedTab == 4) {
                        lastItemId = game.heroes[unitIdx].secondItem;
                    } else if (selectedTab == 5) {
                        lastItemId = game.heroes[unitIdx].thirdItem;
                    }
                    // An empty item slot gives an empty description; otherwise the text after the
                    // full-width colon is used.
                    if (lastItemId == -1) {
                        detailText.setText("");
                    } else {

                        String description = game.itemTexts.getLine(lastItemId);
                        String description1 = description.substring(description.indexOf("：") + 1);
                        detailText.setText(description1);
                    }
                }
                detailText.layout(150, 90);
                detailText.setLineGap(3);
            }
            if (!game.guideActive) {
                // Adding 3 back to lastItemId turns it into a skill id. A locked skill shows
                // '转职后开放' instead of its text, while item tabs always show theirs.
                if (game.isSkillOpen(unitIdx, (lastItemId + 3)) || selectedTab > 2) {
                    detailText.draw(5 + 8 + 35 - 41 + 4, 150 - 4 + 2 - 3, null);
                } else if (selectedTab < 3) {
                    GameCanvas.graphics.drawString("转职后开放", 5 + 8 + 35 - 41 + 6, 150 - 4 + 2 + 2 - 3, 0);
                }
            }

            // The cursor sits beside the skill row (rows 17 px apart) or under the item slot
            // (slots 30 px apart).
            if (selectedTab < 3) {
                GameCanvas.graphics.drawImage(game.uiImages.get(38), 119 + 5 - 11 + labelShift + 5, 15 + 50 - 20 + selectedTab * 17, 0);
            } else {
                GameCanvas.graphics.drawImage(game.uiImages.get(38), 78 + 5 + 10 + (selectedTab - 3) * 30 - 17, 85 + 32 + 4, 0);
            }
        }

    }

    /**
     * Story text page. Key code -7 skips ahead to a state that depends on progress, and the
     * confirm keys are passed to storyText.
     */
    public void drawStory() {
        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 240, 24);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawString("剧 情 介 绍", 88, 1, 17);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        game.storyText.setColor(10240553);
        game.storyText.draw(15, 30, null);

        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "跳过", 173, 204, 24, 16777215, 0);
        if (GameCanvas.pressedKey == -7) {

            // Skip target: on stage 1 it goes straight to state 1. When unlockedStage and
            // currentStage are both 2, it goes to state 8 with the guide active. Otherwise
            // introStage is set to 3 before state 8.
            if (GamePlay.unlockedStage == 1) {
                game.setState(1);
            } else if (GamePlay.unlockedStage == 2 && game.currentStage == 2) {
                game.setState(8);
                game.guideActive = true;
            } else {
                game.introStage = 3;
                game.setState(8);
            }
        } else {
            if (GameCanvas.pressedKey == -5 || GameCanvas.pressedKey == 53) {
                game.storyText.handleKey(GameCanvas.pressedKey);
            }

        }
    }

    public void drawAbout() {
        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 240, 24);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawString("游 戏 关 于", 88, 6, 17);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 173, 204, 24, 16777215, 0);
    }

    /**
     * Paged grid of all 35 heroes, six per page in 3 columns and 2 rows. step is the page (0 to 5)
     * and selectedSlot the card on it, so the selected hero is selectedSlot + step * 6.
     */
    public void drawHeroList() {
        // Stage-2 tutorial step 2 forces the second card.
        if (GamePlay.unlockedStage == 2 && game.currentStage == 2 && game.tutorialStep == 2) {
            selectedSlot = 1;
        }

        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 240, 24);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("武 将 一 览", 88, 1, 17);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 173, 204, 24, 16777215, 0);

        // the last page shows only five heroes
        for (int i = 0; i < 6 && (step != 5 || i != 5); i++) {
            // The last page holds heroes 30 to 34. Touch ids are 1300 plus the card's position on
            // the page.
            drawHeroCard(i + step * 6, 5 + 53 * (i % 3), 30 + 80 * (i / 3));
            GameCanvas.addTouchArea(1300 + i, 23 + 68 * (i % 3), 30 + 77 * (i / 3), 55, 75);
        }

        temp = 0;

        if (GameCanvas.heldKey == -3 || GameCanvas.heldKey == 52) {
            temp = 2;
        }
        Draw.drawTransformed(game.uiImages.get(39), 5, 114, 5);
        game.drawKeyButton(52, 0 - temp, 137);
        temp = 0;
        if (GameCanvas.heldKey == -4 || GameCanvas.heldKey == 54) {
            temp = 2;
        }
        Draw.drawTransformed(game.uiImages.get(39), 171 - game.uiImages.get(39).getWidth(), 114, 6);
        game.drawKeyButton(54, 217 - temp, 137);

        // The cursor moves 53 px between columns and 77 px between rows.
        GameCanvas.graphics.drawImage(game.uiImages.get(38), 6 + selectedSlot % 3 * 53, 30 + 77 * (selectedSlot / 3) + 7 + 25, 0);

        if (!game.hideKeyHints && blinkTick < 4) {
            // A hero who has been met but is not owned gets the recruit hint instead of the info
            // hint.
            if (!game.heroOwned[selectedSlot + step * 6] && game.heroMet[selectedSlot + step * 6]) {
                Draw.drawOutlined(GameCanvas.graphics, "收服该武将", 98, 292, 0, 16777215, 0);
            } else {
                Draw.drawOutlined(GameCanvas.graphics, "5键查看武将信息", 88, 292, 17, 16777215, 0);
            }

        }

        blinkTick++;
        blinkTick &= 7;
    }

    /**
     * Volume page: up to three bars, lit when volume is above 1, above 59 and above 99, plus left
     * and right arrows that shift 2 px while held. blinkTick is used here as the press offset,
     * which also resets it for screens that blink with it.
     */
    public void drawSettings() {
        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.setColor(156, 66, 41);
        GameCanvas.graphics.fillRect(0, 0, 240, 24);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("游 戏 设 置", 88, 1, 17);
        Draw.fillAlpha(0, 202, 176, 18, 13798400, 100);
        Draw.drawOutlined(GameCanvas.graphics, "返回", 174, 204, 24, 16777215, 0);

        GameCanvas.graphics.drawImage(game.uiImages.get(18), 15, 62, 0);
        GameCanvas.graphics.drawImage(game.uiImages.get(88), 57, 117, 0);
        GameCanvas.graphics.drawImage(game.uiImages.get(89), 76, 112, 0);
        GameCanvas.graphics.drawImage(game.uiImages.get(90), 97, 105, 0);

        if (GameCanvas.volume > 1) {
            GameCanvas.graphics.drawImage(game.uiImages.get(91), 59, 119, 0);
        }
        if (GameCanvas.volume > 59) {
            GameCanvas.graphics.drawImage(game.uiImages.get(92), 78, 114, 0);
        }
        if (GameCanvas.volume > 99) {
            GameCanvas.graphics.drawImage(game.uiImages.get(93), 99, 107, 0);
        }
        blinkTick = 0;
        if (GameCanvas.heldKey == -3 || GameCanvas.heldKey == 52) {
            blinkTick = 2;
        }

        Draw.drawTransformed(game.uiImages.get(39), 99 - blinkTick - 71, 119, 5);
        game.drawKeyButton(52, 99 - blinkTick, 119);
        blinkTick = 0;
        if (GameCanvas.heldKey == -4 || GameCanvas.heldKey == 54) {
            blinkTick = 2;
        }
        Draw.drawTransformed(game.uiImages.get(39), 195 + blinkTick - 71, 119, 6);
        game.drawKeyButton(54, 195 + blinkTick, 119);

    }

    /**
     * Fills the shared text box with the ending text, wrapped to 156×210 in white, before
     * drawEnding runs.
     */
    public void initEnding() {
        game.main.textBox.setText("农民日出而作，日落而息，丰衣足食。商人的生意渐入佳境，市场有序，经济繁荣。司马家族登基之后，执政有方，使得国泰民安，天下的百姓终于远离了这连年的纷争,过着平和、安静的生活。。。");
        game.main.textBox.wrap(156, 210, '\n');
        game.main.textBox.setColor(16777215);
    }

    /**
     * Shows the ending text with a red progress line along the bottom that grows by 1% per frame;
     * phase 50 gives 88 px. When phase reaches 100, state 52 is queued as pendingState and the
     * state changes to 9. phase has to start at 0 for the full run.
     */
    public void drawEnding() {

        GameCanvas.graphics.setColor(0x000000);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);

        GameCanvas.graphics.setColor(0xFF0000);
        GameCanvas.graphics.fillRect(0, 217, 176 * phase / 100, 3);
        game.main.textBox.draw(5, 5, null);
        if (phase < 100) {
            phase++;
        } else {

            game.pendingState = 52;
            game.setState(9);
        }

    }

    /**
     * Same as drawHeaderColored with a fixed frame colour.
     */
    public static void drawHeader(Image image, int x, int y, int w, int h) {
        drawHeaderColored(image, 14794389, x, y, w, h);
    }

    /**
     * Frame made of two nested rectangles, with the corner image drawn at all four corners;
     * transforms 1, 2 and 3 are used for bottom-left, top-right and bottom-right.
     */
    public static void drawHeaderColored(Image drawImage, int color, int x, int y, int w, int h) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawRect(x, y, w, h);
        GameCanvas.graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        GameCanvas.graphics.drawImage(drawImage, x, y, 0);
        Draw.drawTransformed(drawImage, x, (y + h) - drawImage.getHeight(), 1);
        Draw.drawTransformed(drawImage, (x + w) - drawImage.getWidth(), y, 2);
        Draw.drawTransformed(drawImage, (x + w) - drawImage.getWidth(), (y + h) - drawImage.getHeight(), 3);

    }

    /**
     * Bar built from images 5 and 6 across width pixels, with the label centred 3 px below its
     * top.
     */
    public void drawButton(int x, int y, int width, boolean vertical, String text) {
        drawTiledBar(game.uiImages.get(5), game.uiImages.get(6), x, y, width, vertical);
        Draw.drawOutlined(GameCanvas.graphics, text, x + (width >> 1), y + 3, 17, 16777215, 0);

    }

    /**
     * Standard panel: a filled box with a yellow inner border and image 42 at each corner.
     */
    public void drawPanel(int x, int y, int w, int h) {
        drawTiledBarReverse(game.uiImages.get(42), game.uiImages.get(43), game.uiImages.get(44), x, y, w, h);
    }

    /**
     * The yellow border is drawn under a clip matching the box so it stays inside it; the corners
     * are placed as in drawHeaderColored.
     */
    public void drawTiledBarReverse(Image drawImage, Image tileImage, Image endImage, int x, int y, int w, int h) {
        GameCanvas.graphics.setColor(15840616);
        GameCanvas.graphics.fillRect(x, y, w, h);
        GameCanvas.graphics.setClip(x, y, w, h);
        GameCanvas.graphics.setColor(0xffff00);
        GameCanvas.graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        GameCanvas.graphics.drawImage(drawImage, x, y, 0);
        Draw.drawTransformed(drawImage, x, (y + h) - drawImage.getHeight(), 1);
        Draw.drawTransformed(drawImage, (x + w) - drawImage.getWidth(), y, 2);
        Draw.drawTransformed(drawImage, (x + w) - drawImage.getWidth(), (y + h) - drawImage.getHeight(), 3);

    }

    /**
     * Draws a bar tileCount pixels long: an end cap (tileImage) at each end and as many middle
     * tiles (cornerLeftTop) as fit, n = tileCount / tile width. A 176 px bar with 8 px tiles draws
     * 22 tiles starting from x plus the cap width.
     */
    public static void drawTiledBar(Image tileImage, Image cornerLeftTop, int x, int y, int tileCount, boolean vertical) {

        int n = tileCount / cornerLeftTop.getWidth();
        if (vertical) {
            // The middle tiles are clipped to tileCount - 3 so they stop before the far cap.
            // clipRect intersects with the current clip, and the clip is then reset to the full
            // screen.
            GameCanvas.graphics.clipRect(x, y, 176, tileCount - 3);
            for (int j = 0; j < n; j++) {
                Draw.drawTransformed(cornerLeftTop, x, y + tileImage.getWidth() + j * cornerLeftTop.getWidth(), 5);
            }
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            Draw.drawTransformed(tileImage, x, y, 5);
            Draw.drawTransformed(tileImage, x, y + tileCount - tileImage.getWidth(), 7);
        } else {
            GameCanvas.graphics.clipRect(x, y, tileCount - 3, 220);
            for (int j = 0; j < n; j++) {
                GameCanvas.graphics.drawImage(cornerLeftTop, (x + tileImage.getWidth()) + j * cornerLeftTop.getWidth(), y, 0);
            }
            GameCanvas.graphics.setClip(0, 0, 176, 220);

            GameCanvas.graphics.drawImage(tileImage, x, y, 0);
            Draw.drawTransformed(tileImage, x + tileCount - tileImage.getWidth(), y, 2);
        }

    }

    /**
     * Unlike drawTiledBar, tileCount here is a count: the first cap, tileCount middle tiles, and
     * then the end cap after them, with no clipping.
     */
    public static void drawBlinkingIcon(Image first, Image leftOrTop, int x, int y, int tileCount, boolean vertical) {
        int n = tileCount;
        if (vertical) {
            Draw.drawTransformed(first, x, y, 5);
            Draw.drawTransformed(first, x, y + first.getWidth() + (n) * leftOrTop.getWidth(), 7);
            for (int j = 0; j < n; j++) {
                Draw.drawTransformed(leftOrTop, x, y + first.getWidth() + j * leftOrTop.getWidth(), 5);
            }
        } else {
            GameCanvas.graphics.drawImage(first, x, y, 0);
            Draw.drawTransformed(first, (x + first.getWidth()) + (n) * leftOrTop.getWidth(), y, 2);
            for (int j = 0; j < n; j++) {
                GameCanvas.graphics.drawImage(leftOrTop, (x + first.getWidth()) + j * leftOrTop.getWidth(), y, 0);
            }

        }
    }

    /**
     * Draws the text eight times, offset by one pixel in every direction, in outlineColor, then
     * once in color on top.
     */
    public static void drawOutlinedText(Graphics graphicsPort, String text, int x, int y, int anchor, int color, int outlineColor) {

        graphicsPort.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x + 1, y + 1, anchor);
        graphicsPort.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x - 1, y + 1, anchor);
        graphicsPort.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x + 1, y - 1, anchor);
        graphicsPort.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x - 1, y - 1, anchor);
        graphicsPort.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x, y + 1, anchor);
        graphicsPort.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x, y - 1, anchor);
        graphicsPort.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x + 1, y, anchor);
        graphicsPort.setColor(outlineColor);
        GameCanvas.graphics.drawString(text, x - 1, y, anchor);
        graphicsPort.setColor(color);
        GameCanvas.graphics.drawString(text, x, y, anchor);

    }

    /**
     * Lays out text in the shared text box at 136×170 and places it. With more than nine lines it
     * starts at y 20; otherwise it is lowered by (9 - lines) * 2 / 5 * 18 using integer division,
     * so 4 lines start at 56, 6 lines at 38, and 7 or more at 20. It then restarts the window
     * animation.
     */
    public void openTextWindow(String text) {
        game.main.textBox.setColor(0);
        game.main.textBox.setText(text);
        game.main.textBox.layout(136, 170);
        textX = 20;
        if (game.main.textBox.lineCount > 9) {
            textY = 20;
        } else {
            textY = 20 + (9 - game.main.textBox.lineCount) * 2 / 5 * 18;
        }
        resetWindow();
    }

    /**
     * Same placement, but the line limit is height / 18 (10 lines at 180, 11 at 200); below that
     * limit the offset still counts from nine lines.
     */
    public void openTextWindowSized(String text, int height) {
        game.main.textBox.setText(text);
        game.main.textBox.setColor(0);
        game.main.textBox.layout(136, height);
        textX = 20;
        if (game.main.textBox.lineCount > height / 18) {
            textY = 20;
        } else {
            textY = 20 + (9 - game.main.textBox.lineCount) * 2 / 5 * 18;
        }
        resetWindow();
    }

    /**
     * Draws the background, the window with two soft labels, and the text once the window is open.
     */
    public void drawTextWindow(String leftLabel, String rightLabel) {
        fillBackground();
        openWindow(176, 220, 0, leftLabel, rightLabel);
        if (!simpleMode || pendingText) {
            game.main.textBox.setColor(0);
            game.main.textBox.draw(textX, textY, null);
        }
    }

    /**
     * Offer text for the ingot pack, shown through the shared text window. drawIngotOfferKeys
     * draws it, and handleIngotOfferKeys reacts only to -7, returning to lastState.
     */
    public void showIngotOffer() {

        openTextWindow("乱世三国，只有元宝才能成就真豪杰！立即天降3000元宝，挥斥方遒，只需支付信息费1元，需发送1条短信，1元/条（不含通信费）");
    }

    public void drawIngotOfferKeys() {
        drawTextWindow("是", "否");
    }

    public void handleIngotOfferKeys() {

        switch (GameCanvas.pressedKey) {

            case -7:
                game.setState(game.lastState);
                break;

        }
    }

    /**
     * Same flow as the ingot offer, with its own text.
     */
    public void showInspireOffer() {
        openTextWindow("快让我们的小宇宙一起爆发吧！每个武将可激励至五层境界，只需支付信息费1元，需发送1条短信，1元/条（不含通信费）");
    }

    public void drawInspireOfferKeys() {
        drawTextWindow("是", "否");
    }

    public void handleInspireOfferKeys() {

        switch (GameCanvas.pressedKey) {

            case -7:

                game.setState(game.lastState);
                break;

        }
    }

    /**
     * Same flow as the ingot offer, with its own text.
     */
    public void showSummonOffer() {
        openTextWindow("我军始终保持高昂士气，青龙、白虎、朱雀、玄武四大神兽技能无限释放，战场成为你家的收割场，只需支付信息费2元，需发送1条短信，2元/条（不含通信费）");
    }

    public void drawSummonOfferKeys() {
        drawTextWindow("是", "否");
    }

    public void handleSummonOfferKeys() {

        switch (GameCanvas.pressedKey) {
            case -7:
                game.setState(game.lastState);
                break;
        }
    }

    /**
     * The next openWindow call starts the opening animation from the smallest height and hides the
     * contents until it finishes.
     */
    public void resetWindow() {
        openStep = 0;
        pendingText = false;

    }

    /**
     * Draws the window frame for the current skin. For skins 0, 4, 5 and 6 in simpleMode, the
     * height is min(y, 40 + 20 * openStep) and openStep grows each frame until it covers y; a 220
     * px window opens fully on the tenth frame. Without simpleMode, and for skins 1 to 3, the
     * frame is full size at once. Other skins draw nothing and leave pendingText unchanged.
     */
    public void openWindow(int x, int y, int anchor, String s1, String s2) {
        switch (UiState.skin) {
            case 0:
            case 4:
            case 5:
            case 6:
                if (simpleMode) {
                    // the window grows by 20 pixels per frame until it reaches full height
                    game.main.openWindowAnimated(x, y < 40 + openStep * 20 ? y : 40 + openStep * 20, anchor, s1, s2, pendingText);
                    // The frame that first reaches y also sets pendingText, so the contents appear
                    // on that same frame.
                    if (y > 40 + openStep * 20) {
                        openStep++;
                    } else {
                        pendingText = true;
                    }

                } else {
                    game.main.drawWindow(x, y, anchor, s1, s2);
                    pendingText = true;
                }
                break;
            case 1:
            case 2:
            case 3:
                pendingText = true;
                game.main.drawPlainWindow(x, y, anchor, s1, s2);

                break;

        }
        return;
    }

    /**
     * Lays out game.main.texts[0] for the tip window, 200 px high for skins 0, 4 and 5 and 180 px
     * for skins 1, 2, 3 and 6, and sets menuState to 1; the second group also zeroes introTimer.
     */
    public void openTipText() {
        switch (UiState.skin) {
            case 0:
            case 4:
            case 5:
                openTextWindowSized(game.main.texts[0], 200);
                menuState = 1;
                break;
            case 1:
            case 2:
            case 3:
            case 6:
                menuState = 1;
                introTimer = 0;
                openTextWindowSized(game.main.texts[0], 180);

                break;

        }

    }

    /**
     * For skins 0, 4 and 5, draws a full window with the captive image, a blinking caption and the
     * text below the image; the left '确认' label appears only when the text box is at its end. For
     * skins 1, 2, 3 and 6, menuState 0 plays a 30-frame intro with a bar that grows by 176/30 px
     * per frame, then shows the text window with '是' only at the end of the text.
     */
    public void drawTipWindow() {

        switch (UiState.skin) {
            case 0:
            case 4:
            case 5:
                if (game.main.textBox.isAtEnd()) {
                    game.main.drawWindow(176, 220, 0, "确认", "返回");
                } else {
                    game.main.drawWindow(176, 220, 0, "", "返回");
                }

                pendingText = true;
                drawDiaochan(88, 30);

                if (introTick < 4) {
                    GamePlay.drawFancyText("貂蝉妹妹等待你的营救", 88, game.storyImages.get(2).getHeight() + 10, 16777215, 16770821, 16770821, 16770821, 17);

                }

                introTick++;
                introTick &= 7;
                GameCanvas.graphics.setColor(0);
                // The text starts 32 px below the image height, leaving room for the caption
                // placed 10 px below the image.
                game.main.textBox.draw(15, game.storyImages.get(2).getHeight() + 10 + 4 + 18, null);

                break;
            case 1:
            case 2:
            case 3:
            case 6:
                if (menuState == 0) {
                    openWindow(176, 218, -1, "", "");

                    drawDiaochan(88, 30);
                    GameCanvas.graphics.setColor(-16777216);
                    GameCanvas.graphics.fillRect(0, 218, 176 * introTimer / 30, 2);

                    if (introTimer > 30) {
                        menuState = 1;
                    }

                    introTimer++;
                } else {
                    if (game.main.textBox.isAtEnd()) {
                        drawTextWindow("是", "否");
                    } else {
                        drawTextWindow("", "否");
                    }
                }
                break;
        }
    }

    /**
     * Draws storyImages 2 centred at x. Skins 0, 1, 2, 4, 5 and 6 add overlay 3 and, while
     * animTick is 0 to 2, overlay 4; skin 3 draws only the base image. animTick advances on every
     * call.
     */
    public void drawDiaochan(int x, int y) {

        switch (UiState.skin) {
            case 0:
            case 1:
            case 5:
            case 6:
                GameCanvas.graphics.drawImage(game.storyImages.get(2), x, y, 17);
                if (animTick < 3) {
                    GameCanvas.graphics.drawImage(game.storyImages.get(4), x - 10, y + 46, 0);
                    GameCanvas.graphics.drawImage(game.storyImages.get(3), x + 15 - 1, y + 18, 0);
                } else {
                    GameCanvas.graphics.drawImage(game.storyImages.get(3), x + 15 - 1, y + 18, 0);
                }
                break;
            case 2:
            case 4:
                GameCanvas.graphics.drawImage(game.storyImages.get(2), x, y, 17);
                if (animTick < 3) {
                    GameCanvas.graphics.drawImage(game.storyImages.get(4), x - 10, y + 46, 0);
                    GameCanvas.graphics.drawImage(game.storyImages.get(3), x + 15 - 1, y + 18, 0);
                } else {
                    GameCanvas.graphics.drawImage(game.storyImages.get(3), x + 15 - 1, y + 18, 0);
                }
                break;
            case 3:
                GameCanvas.graphics.drawImage(game.storyImages.get(2), x, y, 17);
                break;
        }

        animTick++;
        animTick &= 7;
    }

    public void drawTitle(Image image, String title) {

        GameCanvas.graphics.drawImage(image, 88, 20 - 16, 17);

    }

    /**
     * Four-item menu, 130 px wide with 33 px items, offset 15 px right; setupMenu centres it at x
     * 38, y 44. A failed header image load is logged and leaves headTitleImage null.
     */
    public void initShopMenu() {
        setupMenu(4, 15, 0, 130, 33, shopTabs, 0, game.uiImages.get(7));

        try {
            headTitleImage = Image.createImage("/challenge/0011.png");
        } catch (IOException ex) {
            Logger.log("cant find headshop title");
        }
    }

    public void releaseShopMenu() {
        headTitleImage = null;
    }

    /**
     * Drawing order matters: background, title bar and header first, then the soft keys, then the
     * sliding items on top.
     */
    public void drawShopMenu() {
        fillBackground();
        drawTitleBar();
        drawTitle(headTitleImage, "商店");
        drawSoftKeys("确定", "返回");
        drawMenuItems();
    }

    /**
     * Acts on this frame's menuAction. 0 opens the item shop (state 4). 1 to 3 switch to screen 17
     * and request purchase 1, 2 or 3, except that 2 and 3 show a notice when that feature is
     * already unlocked. -1 does nothing.
     */
    public void applyShopChoice() {
        switch (menuAction) {
            case 0:
                game.setState(4);
                break;
            case 1:
                game.main.setScreen(17);
                game.main.requestPurchase((byte) 0, (byte) 1);
                break;
            case 2:

                if (GameMain.inspireUnlocked) {
                    game.showMessage("该功能已开启");
                    break;
                }
                game.main.setScreen(17);
                game.main.requestPurchase((byte) 0, (byte) 2);

                break;
            case 3:
                if (GameMain.summonUnlocked) {
                    game.showMessage("该功能已开启");
                    break;
                }

                game.main.setScreen(17);
                game.main.requestPurchase((byte) 0, (byte) 3);

                break;
        }
    }

    /**
     * handleMenuKeys runs first so menuAction reflects this frame's key. -7 closes the menu, and
     * because -7 is not a confirm key, applyShopChoice then sees -1.
     */
    public void handleShopMenuKeys() {
        handleMenuKeys(GameCanvas.pressedKey);
        switch (GameCanvas.pressedKey) {

            case -7:

                game.setState(1);
                game.popupOpen = false;

                break;

        }
        applyShopChoice();
    }

    /**
     * Three items 40 px tall, placed 20 px above centre; setupMenu gives x 23, y 30.
     */
    public void initChallengeMenu() {

        setupMenu(3, 0, -20, 130, 40, challengeTabs, 0, game.uiImages.get(7));

        try {
            titleImage = Image.createImage("/challenge/0007.png");
        } catch (IOException ex) {
            Logger.log("cant find challenge menu title img");
        }
    }

    public void releaseChallengeMenu() {
        titleImage = null;
    }

    public void drawChallengeMenu() {

        fillBackground();
        drawTitleBar();
        drawTitle(titleImage, "挑战");
        drawSoftKeys("确定", "返回");
        drawMenuItems();
    }

    /**
     * -7 returns to the previous state and screen. Choice 0 starts a local challenge
     * (challengeMode on, netChallenge off, state 0), choice 1 an online one (state 29), and choice
     * 2 opens player info (state 37).
     */
    public void handleChallengeMenuKeys() {
        handleMenuKeys(GameCanvas.pressedKey);
        switch (GameCanvas.pressedKey) {

            case -7:

                game.setState(game.lastState);
                game.main.setScreen(GameMain.previousScreen);

                break;

        }
        switch (menuAction) {
            case 0:
                game.challengeMode = true;
                game.setState(0);
                GamePlay.netChallenge = false;

                break;
            case 1:
                GamePlay.netChallenge = true;
                game.setState(29);
                Logger.log("gm.gs.qqnetcode is null");
                break;
            case 2:
                game.setState(37);
                Logger.log("gm.gs.qqnetcode is null");
                break;

        }

    }

    /**
     * Stores the menu in the static fields and centres it: menuDrawX = x + (176 - width) / 2 and
     * menuDrawY = y + (220 - itemHeight * count) / 2. It also clears menuAction and restarts the
     * slide.
     */
    public void setupMenu(int count, int x, int y, int width, int itemHeight, String s[], int selectedIndex,
        Image selectedIcon) {
        menuCount = count;
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuItemHeight = itemHeight;
        menuItems = s;
        menuSelected = selectedIndex;
        menuIcon = selectedIcon;
        menuAction = -1;
        menuDrawX = x + (176 - width >> 1);

        menuDrawY = y + (220 - itemHeight * count >> 1);

        menuAnimFrames = 20;

        menuAnimStep = 0;

        // Each item needs five steps to arrive and item i starts i steps later, so count + 5 steps
        // covers the last one.
        menuAnimLimit = count + 5;
        // One slide step is a fifth of the distance from the right edge to menuDrawX, e.g. (176 -
        // 38) / 5 = 27 px.
        menuSlideStep = (176 - menuDrawX) / 5;
        System.out.println("imgPoint==" + (selectedIcon == null ? "null" : "not null ") + selectedIcon);
    }

    public void drawMenuItems() {
        // items slide in from the right edge, one step apart
        for (int i = 0; i < menuCount; i++) {
            // Item i is drawn at 176 + (i - menuAnimStep) * menuSlideStep, clamped to menuDrawX.
            // With a 27 px step on animation step 2, item 0 is at 122 and item 1 at 149.
            if (menuAnimStep < menuAnimLimit) {
                drawMenuItem(176 + i * menuSlideStep - menuAnimStep * menuSlideStep > menuDrawX ? 176 + i * menuSlideStep
                    - menuAnimStep * menuSlideStep : menuDrawX, menuDrawY + i * menuItemHeight, menuWidth, menuItems[i], 3, menuSelected == i, menuIcon);
            } else {
                drawMenuItem(menuDrawX, menuDrawY + i * menuItemHeight, menuWidth, menuItems[i], 3, menuSelected == i, menuIcon);
            }
        }
        if (menuAnimStep < menuAnimLimit) {
            menuAnimStep++;
        }

    }

    /**
     * Resets menuAction on every call, then sets it to menuSelected on a confirm key (53, -5 or
     * -6). Up and down move menuSelected through GameCanvas.prevIndex and nextIndex with the wrap
     * flag set, and play a sound.
     */
    public void handleMenuKeys(int keyCode) {
        menuAction = -1;

        switch (GameCanvas.pressedKey) {
            case 53:
            case -5:
            case -6:
                menuAction = menuSelected;

                break;

            case 50:
            case -1:
                menuSelected = GameCanvas.prevIndex(menuSelected, menuCount, true);
                GameMain.playSound("choose");

                break;

            case 56:
            case -2:
                menuSelected = GameCanvas.nextIndex(menuSelected, menuCount, true);
                GameMain.playSound("choose");

                break;

        }
    }

    /**
     * Skins 0, 2, 4, 5 and 6 draw a button; the selected one is 5 px further left, with the icon
     * anchored TOP|RIGHT at x - 8 so it sits beside the button. Skins 1 and 3 draw only the text,
     * in red when selected.
     */
    public void drawMenuItem(int x, int y, int w, String text, int anchor, boolean isSelected, Image icon) {
        switch (UiState.skin) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
                if (isSelected) {
                    drawButton(x - 5, y, w, false, text);

                    GameCanvas.graphics.drawImage(icon, x - 8, y + 5, 24);

                } else {
                    drawButton(x, y, w, false, text);
                }
                break;
            case 1:
            case 3:
                if (isSelected) {

                    Draw.drawOutlined(GameCanvas.graphics, text, x + (w >> 1), y, 17, 16711680, 0);
                } else {
                    Draw.drawOutlined(GameCanvas.graphics, text, x + (w >> 1), y, 17, 16777215, 0);
                }
                break;
        }

    }

    public void fillBackground() {
        GameCanvas.graphics.setColor(16761619);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
    }

    public void drawTitleBar() {
        GameCanvas.graphics.setColor(156, 66, 41);

        GameCanvas.graphics.fillRect(0, 0, 176, 24);

        ChallengeScreen.drawHeader(game.uiImages.get(3), 0, 0, 176, 23);
    }

    public void drawSoftKeys(String leftLabel, String rightLabel) {

        drawSoftKeyBar();

        // Left label anchored BOTTOM|LEFT at x 2, right label BOTTOM|RIGHT at x 174, both on the
        // bottom edge.
        Draw.drawOutlined(GameCanvas.graphics, leftLabel, 2, 220, 36, 16777215, 0);
        Draw.drawOutlined(GameCanvas.graphics, rightLabel, 174, 220, 40, 16777215, 0);
    }

    public void drawSoftKeyBar() {
        switch (UiState.skin) {
            case 0:
            case 4:
                // Java evaluates arguments left to right, so uiImages.last here is image 2, and
                // the bar sits flush with the bottom edge.
                drawTiledBar(game.uiImages.get(1), game.uiImages.get(2), 0, 220 - game.uiImages.last.getHeight(), 176, false);
                break;
            case 1:
            case 2:
            case 3:
                GameCanvas.graphics.setColor(13798400);
                GameCanvas.graphics.fillRect(0, 200, 176, 20);
                GameCanvas.graphics.setColor(12303291);
                GameCanvas.graphics.drawLine(0, 202, 176, 202);
                break;
            case 6:
                GameCanvas.graphics.setColor(13798400);
                GameCanvas.graphics.fillRect(0, 200, 176, 20);
                GameCanvas.graphics.setColor(12303291);
                GameCanvas.graphics.drawLine(0, 202, 176, 202);

                break;

        }

    }

    public int countOwnedHeroes() {
        int ret = 0;
        for (int i = 0; i < game.heroOwned.length; i++) {
            if (game.heroOwned[i]) {
                ret += 1;
            }
        }
        return ret;
    }

    /**
     * Counts owned heroes whose GameData.recruitCosts entry is not zero.
     */
    public int countRecruitedHeroes() {
        int ret = 0;
        for (int i = 0; i < game.heroOwned.length; i++) {
            if (game.heroOwned[i] && GameData.recruitCosts[i] != 0) {
                ret += 1;
            }
        }
        return ret;
    }

    public int getWaveCount() {
        return waveCount;
    }

    /**
     * owned * waves + waveCount / 100 + recruited * unlockedStage * waves. For example, 10 owned,
     * 3 recruited, stage 5, 20 waves and waveCount 0 give 200 + 0 + 300 = 500.
     */
    public int calcScore() {
        return countOwnedHeroes() * game.wavesDefeated + getWaveCount() / 100 + countRecruitedHeroes() * GamePlay.unlockedStage * game.wavesDefeated;
    }

    /**
     * Returns 0 whenever networkReady is false. loadNetResult and drawNetResult use the result as
     * it is.
     */
    public int calcIngotReward() {
        // '+' binds tighter than '>>', so the better-score branch is ((waves + recruited + stage)
        // >> 2) + 10. With 20, 3 and 5 that is 7 + 10 = 17, while the other branch gives 28 + 10 =
        // 38.
        if (GameMain.networkReady == true) {

            if (this.game.main.net.session.result.score > this.game.main.net.session.player.bestScore) {
                return ((game.wavesDefeated + countRecruitedHeroes()) + GamePlay.unlockedStage >> 2) + 10;
            } else {
                return (game.wavesDefeated + countRecruitedHeroes()) + GamePlay.unlockedStage + 10;
            }

        } else {
            return 0;
        }

    }

    /**
     * Mode 0 puts the session in mode 1. If there is no player data yet, it sends request 1001 and
     * shows a connecting message; if there is, it sets resultState to 1 and shows the profile.
     * Mode 1 shows the profile without changing resultState, and mode 2 shows an error message.
     * The header image loads only once.
     */
    public void loadPlayerInfo(int mode) {
        GameMain.prepareScreen();
        if (playerInfoImage == null) {
            try {
                playerInfoImage = Image.createImage("/challenge/0006.png");
            } catch (Exception ex) {
                Logger.log("cant find  challenge menu title");
            }
        }
        switch (mode) {
            case 0:
                game.main.net.session.mode = 1;
                if (game.main.net.session.player == null) {
                    NetClient client = this.game.main.net.session.client;
                    client.request(1001);
                    openTextWindow("网络连接中");
                    break;
                }

                resultState = 1;

                // gender 1 shows '女', and any other value shows '男'.
                openTextWindowSized("\n昵称:    " + game.main.net.session.player.nickname
                    + "\n年龄:    " + game.main.net.session.player.age
                    + "\n姓别:    " + ((game.main.net.session.player.gender == 1) ? "女" : "男")
                    + "\n最高分数: " + game.main.net.session.player.bestScore
                    + "\n武将人数：" + countOwnedHeroes()
                    + "\n收服武将：" + countRecruitedHeroes()
                    + "\n元宝：    " + GamePlay.ingots, 180);

                break;
            case 1:
                openTextWindowSized("\n昵称:    " + game.main.net.session.player.nickname
                    + "\n年龄:    " + game.main.net.session.player.age
                    + "\n姓别:    " + ((game.main.net.session.player.gender == 1) ? "女" : "男")
                    + "\n最高分数: " + game.main.net.session.player.bestScore
                    + "\n武将人数：" + countOwnedHeroes()
                    + "\n收服武将：" + countRecruitedHeroes()
                    + "\n元宝：    " + GamePlay.ingots, 180);

                break;
            case 2:
                openTextWindow("网络连接错误。");
                break;
        }
    }

    public void releasePlayerInfo() {
        playerInfoImage = null;
    }

    /**
     * resultState selects the soft keys: none for 0, back for 1, and retry plus back for 2; the
     * second drawSoftKeys call paints over the first. The text is drawn 23 px below textY to clear
     * the title bar.
     */
    public void drawPlayerInfo() {
        fillBackground();
        drawTitleBar();
        drawTitle(playerInfoImage, "玩家信息");
        drawSoftKeys("确认", "返回");

        switch (resultState) {
            case 0:

                openWindow(176, 170, 0, "", "");
                drawSoftKeys("", "");

                break;
            case 1:
                openWindow(176, 170, 0, "", "");
                drawSoftKeys("", "返回");

                break;
            case 2:
                openWindow(176, 170, 0, "", "");
                drawSoftKeys("重试", "返回");

                break;

        }

        if (!simpleMode || pendingText) {

            GameCanvas.graphics.setColor(0);
            game.main.textBox.draw(textX, textY + 23, null);

        }
    }

    /**
     * In state 1, only -7 is handled, leaving to screen 2. In state 2, -7 also sets state 28, and
     * a confirm key retries loadPlayerInfo(0). State 0 ignores keys.
     */
    public void handlePlayerInfoKeys() {

        switch (resultState) {
            case 1:
                switch (GameCanvas.pressedKey) {

                    case -7:
                        game.main.setScreen(2);
                        break;
                }

                break;

            case 2:

                switch (GameCanvas.pressedKey) {

                    case -7:
                        game.main.setScreen(2);
                        game.setState(28);

                        break;

                    case -5:
                    case 53:
                    case -6:
                        loadPlayerInfo(0);
                        break;
                    default:
                        break;
                }

                break;

        }

    }

    /**
     * Starts the exchange with all held ingots selected, marks the popup as open and restarts the
     * window animation. The image frames are centred on x 98: one ends 5 px above y 98 and the
     * other starts at y 123.
     */
    public void initExchange() {

        savedYuanbao = GamePlay.ingots;
        game.popupOpen = true;
        resetWindow();

        try {
            this.exchangeImage = Image.createImage("/challenge/0010.png");
        } catch (IOException ex) {
            System.out.println("cant find /challenge/0010.png");
        }
        imageX = 98 - (this.exchangeImage.getWidth() >> 1);

        imageY = 98 - this.exchangeImage.getHeight() - 5;

        imageBaseY = 98 + 25;

    }

    public void releaseExchange() {
        game.popupOpen = false;
        this.exchangeImage = null;
    }

    /**
     * Exchange window showing the ingots to spend and the money they give, at 10 money per ingot,
     * so 35 ingots show 350. The contents wait for the window to finish opening.
     */
    public void drawExchange() {

        exchangeFrame++;

        if (exchangeFrame > 1) {
            exchangeFrame = 0;
        }

        Draw.fillAlpha(0, 0, 176, 220, 0, 50);

        openWindow(160, 200, 0, "兑换", "返回");

        if (simpleMode && !pendingText) {
            Logger.log("opening canvas");
        } else {

            Draw.drawOutlined(GameCanvas.graphics, "元宝兑换金钱", 88, 35, 17, GameMain.textColor, GameMain.outlineColor);

            Draw.drawOutlined(GameCanvas.graphics, "所用元宝", 33, 52, 0, GameMain.textColor, GameMain.outlineColor);
            Draw.drawOutlined(GameCanvas.graphics, "所得金钱", 33, 144, 0, GameMain.textColor, GameMain.outlineColor);

            GameMain.drawFrame(exchangeImage, 1, 0, imageX, imageY);

            GameMain.drawFrame(exchangeImage, 1, 1, imageX, imageBaseY);

            GameCanvas.graphics.drawImage(game.uiImages.get(74), 133, 98, 0);
            GameCanvas.graphics.setColor(GameMain.textColor);

            GameCanvas.graphics.fillRect(73, 98, 50, 20);
            GameCanvas.graphics.setColor(0xffffff);
            // Both amounts are centred at x 98, in the 50×20 boxes that start at x 73.
            GameCanvas.graphics.drawString("" + savedYuanbao, 98, 98, 17);

            GameCanvas.graphics.drawImage(game.effectImages.get(76), 133, 167, 0);
            GameCanvas.graphics.setColor(GameMain.textColor);

            GameCanvas.graphics.fillRect(73, 167, 50, 20);

            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.graphics.drawString("" + savedYuanbao * 10, 98, 167, 17);

        }
    }

    /**
     * Reads heldKey rather than pressedKey, so holding a key repeats, but only on frames where
     * exchangeFrame is 0.
     */
    public void handleExchangeKeys() {

        if (exchangeFrame != 0)
            return;

        switch (GameCanvas.heldKey) {

            case -7:

                game.setState(1);

                break;

            // -6 commits the exchange: ingots go down by savedYuanbao and money goes up by ten
            // times that amount, the record is saved, and the previous state returns.
            case -6:
                GamePlay.ingots -= savedYuanbao;

                GamePlay.money += savedYuanbao * 10;

                game.saveRecord();

                game.setState(game.lastState);
                game.showMessage("兑换成功");

                break;

            case -2:
            case 56:
                // Down adds 10 and wraps. With 35 ingots, 30 becomes 35 (clamped), and 35 becomes
                // 0 because 45 equals ingots + 10.
                savedYuanbao += 10;
                if (savedYuanbao == GamePlay.ingots + 10) {
                    savedYuanbao = 0;
                } else if (savedYuanbao > GamePlay.ingots) {
                    savedYuanbao = GamePlay.ingots;
                }

                break;
            case -1:
            case 50:
                // Up subtracts 10 and wraps: 0 becomes the full ingot count, and 5 becomes 0.
                savedYuanbao -= 10;
                if (savedYuanbao == -10) {
                    savedYuanbao = GamePlay.ingots;
                } else if (savedYuanbao < 0) {
                    savedYuanbao = 0;
                }

                break;

        }
    }

}
