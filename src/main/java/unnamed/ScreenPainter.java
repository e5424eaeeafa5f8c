/*
 * Paints most of the game's menu and overlay screens onto GameCanvas.screenGraphics at a fixed
 * 240x320 size, and turns their key codes into scene changes on the owning GameScreen. Each paint
 * method runs once per frame: it draws, registers that frame's touch areas with
 * GameCanvas.addButton, and many overlays first spend several calls growing their frame with
 * animStep before showing content. Touch ids 1000 and up stand for options, while soft-key codes
 * such as 53 or -7 stand for keys. The instance fields are shared scratch state, so selectedIndex,
 * subStep, drawOffset, blinkFrame and blinkCounter mean different things on different screens. One
 * static menu (setupMenu, drawMenuList, handleChoice) and one growing dialog (showPayDialog with
 * tapCount and dialogShown) serve several screens. Content is drawn only after that dialog reports
 * it is shown.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ScreenPainter {

    public int offsetX;
    public int offsetY;
    /**
     * Owning screen. Every painter reads sheets, hero tables, units and scene requests through it.
     */
    private GameScreen game;
    /**
     * Opening-animation counter shared by the overlay painters. Each paint call adds one until it
     * reaches 5 (7 in paintStoryIntro, 100 in drawStoryText), and only then is the content drawn.
     * If it is left at its end value, the next overlay skips its opening frames.
     */
    public int animStep;
    /**
     * The screen that general list and shop return to on the right soft key: 3 pause menu, 8
     * preparation, 1 battle.
     */
    public int returnScreen;
    /**
     * The deploy menu's card index and first hero, kept while another screen is open.
     */
    public int savedDeployIndex;
    public int savedDeployHero;
    /**
     * The screen that general info returns to.
     */
    public int prevScreen;
    public boolean showEnding;
    /**
     * Cursor shared by several screens. It is the card slot 0 to 2 on the deploy panel, the tally
     * phase 0 to 3 in drawWin, the option 0 or 1 on game over and challenge results, the pause row
     * 0 to 4, the stage index on stage select and the card 0 to 8 in drawGeneralList.
     */
    public int selectedIndex = 0;
    /**
     * Secondary counter whose meaning depends on the screen. It is the first hero id of the deploy
     * row, the frame count inside a drawWin phase, the page of nine in drawGeneralList and the
     * scroll-build step on stage select.
     */
    public int subStep;
    /**
     * Loaded lazily by drawPromote. paintHeroInfo draws it too, for promotion levels 4 and 5.
     */
    public Image starImage;
    /**
     * Hero id whose class change drawClassChange shows. It indexes game.generals and is matched
     * against each unit's typeId.
     */
    public int targetHeroId = 31;
    /**
     * Slot in game.units found for targetHeroId when drawClassChange reaches animStep 4. If no
     * unit matches, it keeps its previous value.
     */
    public int targetIndex = 0;
    /**
     * Selects one of three preview entries (0, 1 or 2) in drawWaveTip. Any other value leaves
     * classLabel and the sprite frame as they were.
     */
    public int soldierType;
    /**
     * Stage reward computed once, at animStep 1 of drawWin, and shown in the final tally phase.
     */
    public int stageReward;
    /**
     * Copies of base health and gold taken at animStep 1 of drawWin, then counted down to zero
     * during the tally phases.
     */
    public int tallyHealth;
    public int tallyGold;
    /**
     * Running total of the win tally. Each finished phase adds the health and gold it converted.
     */
    public int displayedTotal;
    /**
     * Only position, start and length of this Animation are used here. drawWin steps position by
     * one and wraps it back to start.
     */
    private Animation frameTimer = new Animation(61, 4);
    /**
     * Full value passed to drawFloatingNumber, kept while the local num is reduced digit by digit.
     */
    public int amount;
    /**
     * Result banner chosen by loadResultImage and drawn by paintNetChallengeResult. It is static,
     * so it survives between painter instances until clearResultImage.
     */
    public static Image netResultImage;
    public Image panelImage = null;
    public Image cachedImage = null;
    /**
     * Labels for the four rows of paintPrepareScreen. Index i matches menuCursor and touch id 1200
     * + i.
     */
    public static final String[] menuLabels = new String[]{"武将一览", "宝物商店", "宝物仓库", "全军出阵"};
    public int menuCursor = 0;
    /**
     * Cache for the item description panel. itemText holds the wrapped body, itemTitle the part
     * before the colon, and lastTextId the text index they were built from.
     */
    public TextScroller itemText;
    public int lastTextId;
    public String itemTitle;
    /**
     * Number of grid rows scrolled away. A visible cell at row r and column c stands for item (r +
     * scrollOffset) * 5 + c.
     */
    public int scrollOffset = 0;
    /**
     * Absolute index of the selected cell in the item grids, counted from the top of the full
     * list, not the visible window.
     */
    public int selectedCell = 0;
    /**
     * Frame counter kept in 0 to 7 by masking with 7. Stage select, the story intro and
     * drawCardRow all advance it, so it is shared between them.
     */
    private int blinkCounter;
    public int rowIndex;
    public int columnIndex;
    /**
     * Hero id shown by paintHeroInfo and paintExpBar.
     */
    public int heroIndex = 0;
    /**
     * General-purpose scratch int. It holds a 2-pixel press nudge for arrows, a skill slot in
     * drawClassChange, a stat bonus in paintHeroInfo and the x cursor in drawFloatingNumber. Each
     * user sets it before reading it.
     */
    public int drawOffset;
    /**
     * Class names resolved by drawClassChange and paintHeroInfo. prevClassLabel is the left-hand
     * name on the class change panel.
     */
    public String classLabel;
    public String prevClassLabel;
    /**
     * Cache key for equipText. It is a skill's itemNames index (skill id minus 3) when infoMode is
     * 0 to 2, and an equipped treasure id or -1 for modes 3 to 5.
     */
    public int lastEquipId;
    /**
     * Cursor on the hero info screen. Values 0 to 2 are skill rows and 3 to 5 are the three
     * equipment slots.
     */
    public int infoMode;
    public TextScroller equipText;
    /**
     * Blink counter cycled 0 to 7 by several list screens, with hint text shown on 0 to 3.
     * paintGameSettings reuses it as an arrow nudge and stage select increments it without
     * masking.
     */
    private int blinkFrame;
    public boolean netMode;
    private static int hintOffset = -120;
    /**
     * Text origin set by showMessage and showMessageAt, and used by showDialog and paintPlayerInfo
     * to draw controller.ui.
     */
    public static int textX;
    public static int textY;
    /**
     * Growth step of showPayDialog. The panel is 40 + 20 * tapCount pixels tall until it reaches
     * full height.
     */
    public static int tapCount;
    /**
     * When true, showPayDialog grows its panel over several frames. When false, it draws a confirm
     * panel at once.
     */
    public static boolean canInteract = true;
    /**
     * Set once the dialog from showPayDialog has reached full size. Painters draw their text only
     * when this is set or canInteract is false.
     */
    public static boolean dialogShown;
    /**
     * Phase of paintMessageSequence on device types 1 to 3. Phase 0 shows a progress bar and phase
     * 1 shows the yes/no dialog.
     */
    public static int pendingMode = -1;
    /**
     * Progress-bar frame for paintMessageSequence. It counts up to 31, then the sequence moves on.
     */
    private int shotCounter = 0;
    /**
     * Blink counter for the message sequence hint, cycled 0 to 7.
     */
    private int loginFrame = 0;
    public static Image shopTitleImage;
    /**
     * Four labels of the shop menu built by loadShopTitle. handleShopChoice maps indexes 0 to 3 to
     * the shop scene and three offers.
     */
    public static final String[] shopItemNames = new String[]{"宝物商店", "天降三千元宝", "超能五次激励", "无限召唤神兽"};
    /**
     * These values equal the count, x offset, y offset, width and item height that loadShopTitle
     * passes to setupMenu as literals.
     */
    public final int cardWidth = 4,  cardHeight = 15,  cardGap = 0,  titleX = 130,  headerHeight = 33;
    public Image challengeTitle;
    /**
     * Labels of the three-item challenge menu. handleChallengeMenuKey maps 0 to a local endless
     * run, 1 to scene 29 and 2 to scene 37.
     */
    public static final String[] challengeNames = new String[]{"个人挑战", "联网挑战", "玩家信息"};
    /**
     * State of the single static menu configured by setupMenu. Because it is static, only one such
     * menu can be live at a time.
     */
    private static int menuCount,  menuX,  menuY,  menuWidth,  menuItemHeight;
    private static String[] menuItems;
    private static int menuSelected,  menuStartX,  menuStartY;
    private static Image menuIcon;
    private static int itemTextHeight;
    /**
     * Menu index confirmed in this frame, or -1. handleChoice resets it on each call, so a choice
     * is acted on in one frame only.
     */
    public static int pendingChoice;
    /**
     * Slide-in animation of drawMenuList. It lasts slideFrames frames, and items move left
     * slideStepPx pixels per frame.
     */
    private static int slideProgress,  slideFrames,  slideStepPx;
    /**
     * Gold figure used by getChallengeScore through getGold.
     */
    public static int goldTotal;
    /**
     * Phase of the player info panel. It picks the bottom buttons: 0 none, 1 back only, 2 retry
     * and back.
     */
    public static int detailState;
    public Image playerInfoTitle;
    /**
     * Ingots the player will convert on the exchange panel, always between 0 and the current
     * GameScreen.ingot.
     */
    private int exchangeAmount;
    private final int itemX = 50,  itemY = 20,  colA = 105,  colB = 148,  colC = 105,  colD = 217,  colE = 165,  colF = 148,  colG = 217;
    /**
     * Positions of the two bouncing arrows on the exchange panel, computed from exchangeImage's
     * size by loadExchangeImage.
     */
    private int arrowX = 0,  upArrowY = 0,  downArrowY = 0;
    public Image exchangeImage;
    /**
     * Toggles 0 and 1 on every paintExchange call. handleExchangeKey acts only when it is 0, which
     * halves the repeat rate of held keys.
     */
    private int animFrame;

    ScreenPainter(GameScreen game) {
        this.game = game;
    }

    /**
     * Deploy overlay. The first five calls only unfold the frame; from animStep 5 on it draws
     * three hero cards, the scroll arrows, the info hint and the cost and gold figures.
     */
    public void paintDeployPanel() {
        DrawUtil.fillAlpha(0, 0, 240, 320, 0, 50);
        int i;
        // Each opening step adds one more tile on both sides of the centre. At step i, tiles sit
        // at (4 - i) and (5 + i) times the tile image height, so after five steps columns 0 to 9
        // are covered.
        for (i = 0; i < animStep; i++) {
            GameCanvas.drawImageAnchored(game.frameSheet.getImage(17), (4 - i) * game.frameSheet.image.getHeight(), 104, 5);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (5 + i) * game.frameSheet.image.getHeight(), 104, 5);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (4 - i) * game.frameSheet.image.getHeight(), 90 + game.frameSheet.image.getWidth() + 14, 7);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (5 + i) * game.frameSheet.image.getHeight(), 90 + game.frameSheet.image.getWidth() + 14, 7);
        }
        // The side bars start displaced by (5 - animStep) steps and land at animStep 5. The first
        // bar ends at x 0 and the second at 240 minus the bar image height.
        drawFramedBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), (5 - animStep) * game.frameSheet.getImage(17).getHeight() - (5 - animStep) * game.iconSheet.image.getHeight() / 5, 90, 28, true, true);
        drawFramedBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 240 - game.iconSheet.image.getHeight() - (5 - animStep) * game.frameSheet.image.getHeight() + (5 - animStep) * game.iconSheet.image.getHeight() / 5, 90, 28, true, false);
        // Scripted guide on the first stage. At script step 8 only card 1 gets a button and is
        // forced selected with a bubble. At step 13 only card 2 does, so the player must tap the
        // marked card. subStep 0 makes the row start at hero 0.
        if (GameScreen.unlockedStage == 1 && game.scriptStep == 8 && animStep == 4) {
            game.highlightArea(91, 125, 56, 78, 4);
            game.showBubble(game.dialogText.getString(game.scriptStep), 235, 1);
            selectedIndex = 1;
            subStep = 0;
            GameCanvas.addButton(1001, 90, 125, 56, 95);
        } else if (GameScreen.unlockedStage == 1 && game.scriptStep == 13 && animStep == 4) {
            game.highlightArea(154, 125, 56, 78, 4);
            selectedIndex = 2;
            subStep = 0;
            GameCanvas.addButton(1002, 153, 124, 56, 95);
        } else {
            // Normal case: touch ids 1000 to 1002 map to card slots 0 to 2.
            GameCanvas.addButton(1000, 27, 124, 56, 95);
            GameCanvas.addButton(1001, 90, 124, 56, 95);
            GameCanvas.addButton(1002, 153, 124, 56, 95);
        }
        if (animStep < 5) {
            animStep++;
        } else {
            drawOffset = 0;
            // Holding left (key -3 or 52) nudges the left arrow 2 pixels outward as press
            // feedback. The right arrow does the same for -4 or 54.
            if (GameCanvas.currentKey == -3 || GameCanvas.currentKey == 52) {
                drawOffset = 2;
            }
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(39), -drawOffset, 150, 0);
            game.addArrowButton(52, -drawOffset, 150);
            drawOffset = 0;
            if (GameCanvas.currentKey == -4 || GameCanvas.currentKey == 54) {
                drawOffset = 2;
            }
            GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 217 + drawOffset, 150, 2);
            game.addArrowButton(54, 217 - drawOffset, 150);
            GameScreen.showLeftBanner("出阵", 53);
            GameScreen.showRightBanner("返回", -7);
            // The row shows subStep followed by the next two recruited ids, found with wrap-around
            // by nextHeroIndex. recruitIds[selectedIndex] is the hero whose cost is shown below.
            game.recruitIds[0] = subStep;
            game.recruitIds[1] = nextHeroIndex(game.recruitIds[0]);
            game.recruitIds[2] = nextHeroIndex(game.recruitIds[1]);
            drawHeroCard(game.recruitIds[0], 28, 125);
            drawHeroCard(game.recruitIds[1], 91, 125);
            drawHeroCard(game.recruitIds[2], 154, 125);
            // Cursor x is 26 + 63 * slot, matching the card x positions 28, 91 and 154.
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 26 + selectedIndex * 63, 132, 0);
            // Touch id 48 covers the hint area above the cards.
            GameCanvas.addButton(48, 64, 89, 117, 33);
            // The hint blinks with blinkFrame 0 to 3 out of 8 and is hidden while a bubble is
            // open.
            if (!game.bubbleVisible && blinkFrame < 4) {
                GameScreen.drawGradientText("点此", 74, 107, 16777215, 16757172, 16730442, 16711680, 0);
                GameMain.drawShadowText(GameCanvas.screenGraphics, "查看武将信息", 102, 107, 0, 16777215, 0);
            }
            blinkFrame++;
            blinkFrame = blinkFrame & 7;
            GameCanvas.screenGraphics.setColor(7085832);
            GameScreen.font.drawText(GameCanvas.screenGraphics, "花费", 50, 208);
            GameScreen.font.drawText(GameCanvas.screenGraphics, "当前", 115, 208);
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(35), 78, 208, 0);
            drawNumber(game.generals[game.recruitIds[selectedIndex]].cost, 111, 210);
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(35), 145, 208, 0);
            drawNumber(GameScreen.gold, 185, 210);
        }
    }

    /**
     * Promotion overlay for game.units[game.selectedUnit]. After the five-step opening it shows
     * the hero card, the current and next attack (or vision for roles 6 and 7) and the stars for
     * the next level. OK (53 or -5) marks the unit as promoting, requests scene 1 and unpauses.
     */
    public void drawPromote() {
        for (int i = 0; i < animStep; i++) {
            GameCanvas.drawImageAnchored(game.frameSheet.getImage(17), (4 - i) * game.frameSheet.image.getHeight(), 107, 5);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (5 + i) * game.frameSheet.image.getHeight(), 107, 5);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (4 - i) * game.frameSheet.image.getHeight(), 126, 7);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (5 + i) * game.frameSheet.image.getHeight(), 126, 7);
        }
        // animStep passes 4 only once per opening, so the unit's stats are recalculated exactly
        // once, before the numbers are shown.
        if (animStep == 4) {
            game.units[game.selectedUnit].recalcStats();
        }
        drawFramedBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), (5 - animStep) * game.frameSheet.getImage(17).getHeight() - (5 - animStep) * game.iconSheet.image.getHeight() / 5, 93, 18, true, true);
        drawFramedBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 240 - game.iconSheet.image.getHeight() - (5 - animStep) * game.frameSheet.image.getHeight() + (5 - animStep) * game.iconSheet.image.getHeight() / 5, 93, 18, true, false);
        if (animStep < 5) {
            animStep++;
        } else {
            drawHeroCard(game.units[game.selectedUnit].typeId, 36, 112);
            GameCanvas.screenGraphics.setColor(0);
            GameScreen.font.drawText(GameCanvas.screenGraphics, "武将能力提高", 116, 116, 0);
            GameScreen.font.drawText(GameCanvas.screenGraphics, "激励", 122, 172, 0);
            // Unit roles 6 and 7 preview vision instead of attack. Vision is shown multiplied by
            // 24, and the next level adds one range step, so range 3 shows 72 -> 96.
            if (game.units[game.selectedUnit].role != 6 && game.units[game.selectedUnit].role != 7) {
                GameScreen.font.drawText(GameCanvas.screenGraphics, "攻击", 104, 134, 0);
                GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[game.selectedUnit].stats.attack + game.units[game.selectedUnit].bonusDamage), 138, 134, 0);
                if (game.units[game.selectedUnit].promotionLevel == 0) {
                    // Each preview adds the step from the current level's cumulative bonus to the
                    // next level's bonus. The bonuses are 1/2, 6/5, 2, 3 and 4 times the base
                    // attack. For attack 100 at level 1 the preview is 100 + 120 - 50 +
                    // bonusDamage. Level 4 is the last one with a preview, so levels 5 and above
                    // leave the right-hand column empty.
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[game.selectedUnit].stats.attack + (game.units[game.selectedUnit].stats.attack >> 1) + game.units[game.selectedUnit].bonusDamage), 178, 134, 0);
                } else if (game.units[game.selectedUnit].promotionLevel == 1) {
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[game.selectedUnit].stats.attack + game.units[game.selectedUnit].stats.attack * 6 / 5 - (game.units[game.selectedUnit].stats.attack >> 1) + game.units[game.selectedUnit].bonusDamage), 178, 134, 0);
                } else if (game.units[game.selectedUnit].promotionLevel == 2) {
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[game.selectedUnit].stats.attack + (game.units[game.selectedUnit].stats.attack << 1) - game.units[game.selectedUnit].stats.attack * 6 / 5 + game.units[game.selectedUnit].bonusDamage), 178, 134, 0);
                } else if (game.units[game.selectedUnit].promotionLevel == 3) {
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[game.selectedUnit].stats.attack + game.units[game.selectedUnit].stats.attack * 3 - (game.units[game.selectedUnit].stats.attack << 1) + game.units[game.selectedUnit].bonusDamage), 178, 134, 0);
                } else if (game.units[game.selectedUnit].promotionLevel == 4) {
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[game.selectedUnit].stats.attack + (game.units[game.selectedUnit].stats.attack << 2) - game.units[game.selectedUnit].stats.attack * 3 + game.units[game.selectedUnit].bonusDamage), 178, 134, 0);
                }
            } else {
                GameScreen.font.drawText(GameCanvas.screenGraphics, "视野", 104, 134, 0);
                GameScreen.font.drawText(GameCanvas.screenGraphics, "" + game.units[game.selectedUnit].range * 24, 138, 134, 0);
                GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[game.selectedUnit].range + 1) * 24, 178, 134, 0);
            }
            GameScreen.font.drawText(GameCanvas.screenGraphics, "->", 167, 134, 17);
            // The star image is loaded on first use and kept. On a load failure it stays null and
            // only a message is printed.
            if (starImage == null) {
                try {
                    starImage = Image.createImage("/challenge/0001.png");
                } catch (IOException e) {
                    System.out.println("imgstar is null");
                }
            }
            // Stars for the level reached after promotion, and the cases fall through. Next level
            // 1 to 3 draws that many icon-82 stars, at x 152, 162 and 172 from the left. Levels 4
            // and 5 draw one or two starImage icons. Any other value draws none.
            switch (game.units[game.selectedUnit].promotionLevel + 1) {
                case 3:
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), 172, 172, 0);
                case 2:
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), 162, 172, 0);
                case 1:
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), 152, 172, 0);
                    break;
                case 5:
                    GameCanvas.screenGraphics.drawImage(starImage, 162, 172, 0);
                case 4:
                    GameCanvas.screenGraphics.drawImage(starImage, 152, 172, 0);
                    break;
                default:
                    break;
            }
            // Confirm with key 53 or the select key -5. scene 1 is requested and pause cleared, so
            // play resumes.
            if (GameCanvas.pressedKeyPending == 53 || GameCanvas.pressedKeyPending == -5) {
                game.units[game.selectedUnit].promoting = true;
                game.requestScene(1);
                game.paused = false;
            }
        }
        // The full-width button is registered from the first frame on, so a tap during the opening
        // also maps to key 53.
        GameCanvas.addButton(53, 0, 90, 240, 130);
    }

    /**
     * Class change overlay for targetHeroId. It finds and refreshes the matching unit, then shows
     * the old and new class name, the vision change and, from the second tier on, the newly opened
     * skill. OK returns to scene 1 unpaused.
     */
    public void drawClassChange() {
        for (int i = 0; i < animStep; i++) {
            GameCanvas.drawImageAnchored(game.frameSheet.getImage(17), (4 - i) * game.frameSheet.image.getHeight(), 107, 5);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (5 + i) * game.frameSheet.image.getHeight(), 107, 5);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (4 - i) * game.frameSheet.image.getHeight(), 126, 7);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (5 + i) * game.frameSheet.image.getHeight(), 126, 7);
        }
        if (animStep == 4) {
            for (int i = 0; i < game.unitCount; i++) {
                if (game.units[i].typeId == targetHeroId) {
                    targetIndex = i;
                    break;
                }
            }
            game.units[targetIndex].recalcStats();
        }
        drawFramedBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), (5 - animStep) * game.frameSheet.getImage(17).getHeight() - (5 - animStep) * game.iconSheet.image.getHeight() / 5, 93, 18, true, true);
        drawFramedBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 240 - game.iconSheet.image.getHeight() - (5 - animStep) * game.frameSheet.image.getHeight() + (5 - animStep) * game.iconSheet.image.getHeight() / 5, 93, 18, true, false);
        // Returning here skips the content and the confirm check until the opening has finished.
        if (animStep < 5) {
            animStep++;
            return;
        }
        drawHeroCard(targetHeroId, 36, 112);
        GameMain.drawShadowText(GameCanvas.screenGraphics, "恭喜转职", 148, 117, 17, 16777215, 0);
        GameCanvas.screenGraphics.setColor(0);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "视野", 100, 156, 0);
        // Role 4 shows tier times 24 as its vision pair. Other roles show range - 1 and range,
        // times 24, so range 4 shows 72 -> 96.
        if (game.units[targetIndex].role != 4) {
            GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[targetIndex].range - 1) * 24, 128, 156, 0);
            GameScreen.font.drawText(GameCanvas.screenGraphics, "" + game.units[targetIndex].range * 24, 164, 156, 0);
        } else {
            GameScreen.font.drawText(GameCanvas.screenGraphics, "" + (game.units[targetIndex].tier - 1) * 24, 128, 156, 0);
            GameScreen.font.drawText(GameCanvas.screenGraphics, "" + game.units[targetIndex].tier * 24, 164, 156, 0);
        }
        GameScreen.font.drawText(GameCanvas.screenGraphics, "->", 161, 156, 24);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "->", 161, 134, 24);
        // Class names come from unitClass and the hero level. Classes 0, 6 and 7 have one name, so
        // the old and new names are the same.
        switch (game.generals[targetHeroId].unitClass) {
            case 0:
                classLabel = UnitTable.unitNames[11];
                prevClassLabel = classLabel;
                break;
            case 1:
                // Levels above 29 are the third class tier and levels above 14 the second. For
                // those tiers the left column (prevClassLabel) shows the previous tier's name and the
                // right column the new one.
                if (game.generals[targetHeroId].level > 29) {
                    classLabel = UnitTable.unitNames[26];
                    prevClassLabel = UnitTable.unitNames[1];
                } else if (game.generals[targetHeroId].level > 14) {
                    classLabel = UnitTable.unitNames[1];
                    prevClassLabel = UnitTable.unitNames[3];
                } else {
                    classLabel = UnitTable.unitNames[3];
                }
                break;
            case 2:
                if (game.generals[targetHeroId].level > 29) {
                    classLabel = UnitTable.unitNames[8];
                    prevClassLabel = UnitTable.unitNames[31];
                } else if (game.generals[targetHeroId].level > 14) {
                    classLabel = UnitTable.unitNames[31];
                    prevClassLabel = UnitTable.unitNames[17];
                } else {
                    classLabel = UnitTable.unitNames[17];
                }
                break;
            case 3:
                if (game.generals[targetHeroId].level > 29) {
                    classLabel = UnitTable.unitNames[9];
                    prevClassLabel = UnitTable.unitNames[15];
                } else if (game.generals[targetHeroId].level > 14) {
                    classLabel = UnitTable.unitNames[15];
                    prevClassLabel = UnitTable.unitNames[5];
                } else {
                    classLabel = UnitTable.unitNames[5];
                }
                break;
            case 4:
                if (game.generals[targetHeroId].level > 29) {
                    classLabel = UnitTable.unitNames[16];
                    prevClassLabel = UnitTable.unitNames[4];
                } else if (game.generals[targetHeroId].level > 14) {
                    classLabel = UnitTable.unitNames[4];
                    prevClassLabel = UnitTable.unitNames[19];
                } else {
                    classLabel = UnitTable.unitNames[19];
                }
                break;
            case 5:
                if (game.generals[targetHeroId].level > 29) {
                    classLabel = UnitTable.unitNames[10];
                    prevClassLabel = UnitTable.unitNames[30];
                } else if (game.generals[targetHeroId].level > 14) {
                    classLabel = UnitTable.unitNames[30];
                    prevClassLabel = UnitTable.unitNames[14];
                } else {
                    classLabel = UnitTable.unitNames[14];
                }
                break;
            case 6:
                classLabel = "舞娘";
                prevClassLabel = classLabel;
                break;
            case 7:
                classLabel = UnitTable.unitNames[25];
                prevClassLabel = classLabel;
                break;
            default:
                break;
        }
        GameScreen.font.drawText(GameCanvas.screenGraphics, prevClassLabel, 100, 134, 0);
        GameScreen.font.drawText(GameCanvas.screenGraphics, classLabel, 164, 134, 0);
        // drawOffset is reused as the skill slot opened by the current tier: 2 above level 29, 1
        // above level 14.
        if (game.generals[targetHeroId].level > 29) {
            drawOffset = 2;
        } else if (game.generals[targetHeroId].level > 14) {
            drawOffset = 1;
        }
        // A hero with fewer skill entries than that slot shows no skill line. For example, 2
        // skills and slot 2 resets it to 0, which the next test treats as none.
        if (drawOffset > game.generals[targetHeroId].skills.length - 1) {
            drawOffset = 0;
        }
        if (drawOffset > 0) {
            GameScreen.font.drawText(GameCanvas.screenGraphics, "开启技能", 100, 178, 0);
            // Skill ids are offset by 3 from the game.itemNames table, so skill id 5 shows
            // itemNames[2]. The same offset is used in paintHeroInfo.
            GameScreen.font.drawText(GameCanvas.screenGraphics, game.itemNames[game.generals[targetHeroId].skills[drawOffset] - 3], 164, 178, 0);
        }
        if (GameCanvas.pressedKeyPending == 53 || GameCanvas.pressedKeyPending == -5) {
            game.requestScene(1);
            game.paused = false;
        }
    }

    /**
     * Enemy-type tip between waves. After the opening it shows a portrait frame for soldierType,
     * two lines on its speed and health, and its name. OK returns to scene 1 unpaused.
     */
    public void drawWaveTip() {
        for (int i = 0; i < animStep; i++) {
            GameCanvas.drawImageAnchored(game.frameSheet.getImage(17), (4 - i) * game.frameSheet.image.getHeight(), 107, 5);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (5 + i) * game.frameSheet.image.getHeight(), 107, 5);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (4 - i) * game.frameSheet.image.getHeight(), 126, 7);
            GameCanvas.drawImageAnchored(game.frameSheet.image, (5 + i) * game.frameSheet.image.getHeight(), 126, 7);
        }
        drawFramedBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), (5 - animStep) * game.frameSheet.getImage(17).getHeight() - (5 - animStep) * game.iconSheet.image.getHeight() / 5, 93, 18, true, true);
        drawFramedBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 240 - game.iconSheet.image.getHeight() - (5 - animStep) * game.frameSheet.image.getHeight() + (5 - animStep) * game.iconSheet.image.getHeight() / 5, 93, 18, true, false);
        if (animStep < 5) {
            animStep++;
        } else {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(31), 41, 117, 0);
            GameCanvas.screenGraphics.setColor(7085832);
            // Each case selects the sprite frame in the shared Tower.dataCache before it is drawn
            // below, and sets the name label.
            switch (soldierType) {
                case 0:
                    classLabel = "步兵";
                    Tower.dataCache.setFrame(70);
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "此兵种移动速度慢，", 110, 142);
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "生命值较高。", 110, 156);
                    break;
                case 1:
                    Tower.dataCache.setFrame(527);
                    classLabel = "弓兵";
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "此兵种移动速度慢，", 110, 142);
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "生命值一般。", 110, 156);
                    break;
                case 2:
                    Tower.dataCache.setFrame(475);
                    classLabel = "骑兵";
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "此兵种移动速度快，", 110, 142);
                    GameScreen.font.drawText(GameCanvas.screenGraphics, "生命值较低。", 110, 156);
                    break;
                default:
                    break;
            }
            // Clipping to the 48x48 portrait box keeps the sprite inside the frame. The frame is
            // placed by its width and anchor, so with width 40 and anchorX 20 it is drawn at x 44.
            GameCanvas.screenGraphics.setClip(41, 117, 48, 48);
            Tower.dataCache.draw(64 - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), 162 - Tower.dataCache.getAnchorY(), 0);
            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            drawPanelFrame(game.iconSheet.getImage(29), game.iconSheet.getImage(30), 36, 112, 10, 9);
            GameCanvas.screenGraphics.setColor(16246944);
            GameCanvas.screenGraphics.fillRect(36, 170, 55, 18);
            drawTiledPanel(game.iconSheet.getImage(32), game.iconSheet.getImage(34), game.iconSheet.getImage(33), 36, 170, 21, 3);
            GameCanvas.screenGraphics.setColor(7085832);
            GameScreen.font.drawText(GameCanvas.screenGraphics, classLabel, 64, 174, 17);
            if (GameCanvas.pressedKeyPending == 53 || GameCanvas.pressedKeyPending == -5) {
                game.requestScene(1);
                game.paused = false;
            }
        }
        // The tap area covering the panel maps to key 53, so a tap confirms like OK.
        GameCanvas.addButton(53, 0, 94, 240, 118);
    }

    /**
     * Steps forward from lastId over ids 0 to 34, wrapping 34 to 0, and returns the first
     * recruited id after it. For lastId 34 with hero 0 recruited it returns 0. lastId itself is
     * returned only when it is the sole recruited id. At least one id must be recruited or the
     * loop does not end.
     */
    public int nextHeroIndex(int lastId) {
        do {
            if (lastId < 34) {
                lastId++;
            } else {
                lastId = 0;
            }
        } while (!game.recruited[lastId]);
        return lastId;
    }

    /**
     * Mirror of nextHeroIndex. It steps backwards, wraps 0 to 34, and returns the first recruited
     * id before lastId, so the same precondition holds.
     */
    public int prevHeroIndex(int lastId) {
        do {
            if (lastId > 0) {
                lastId--;
            } else {
                lastId = 34;
            }
        } while (!game.recruited[lastId]);
        return lastId;
    }

    /**
     * Draws a level from the 6x7 digit strip in icon 36, where digit d starts at source x 6d.
     * Two-digit values draw tens at x + 11 and units at x + 17. One digit draws only at x + 17, so
     * units line up in both cases. Only 0 to 99 map to digit cells.
     */
    public void drawSmallNumber(int num, int x, int y) {
        if (num > 9) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), x + 11, y, num / 10 * 6, 0, 6, 7, 0);
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), x + 17, y, num % 10 * 6, 0, 6, 7, 0);
        } else {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), x + 17, y, num % 10 * 6, 0, 6, 7, 0);
        }
    }

    /**
     * Right-aligned number, clamped to 99999. Anchor 24 is TOP|RIGHT in MIDP Graphics, and each
     * higher digit sits 6 pixels further left. For example, 1234 draws 4 at a, 3 at a - 6, 2 at a
     * - 12 and 1 at a - 18.
     */
    public void drawNumber(int value, int a, int b) {
        if (value > 99999) {
            value = 99999;
        }
        GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), a, b, value % 10 * 6, 0, 6, 7, 24);
        if (value > 9) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), a - 6, b, value / 10 % 10 * 6, 0, 6, 7, 24);
        }
        if (value > 99) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), a - 12, b, value / 100 % 10 * 6, 0, 6, 7, 24);
        }
        if (value > 999) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), a - 18, b, value / 1000 % 10 * 6, 0, 6, 7, 24);
        }
        if (value > 9999) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), a - 24, b, value / 10000 % 10 * 6, 0, 6, 7, 24);
        }
    }

    /**
     * Same layout as drawNumber with 8x10 digits stepping 8 pixels left. flag picks sheet frame 80
     * instead of 75, and paintShopScreen passes true when the ingots are short of the selected
     * price.
     */
    public void drawBigNumber(int num, int x, int y, boolean flag) {
        if (num > 99999) {
            num = 99999;
        }
        // selecting the sheet frame makes it the current image
        if (flag) {
            game.iconSheet.getImage(80);
        } else {
            game.iconSheet.getImage(75);
        }
        GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.image, x, y, num % 10 * 8, 0, 8, 10, 24);
        if (num > 9) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.image, x - 8, y, num / 10 % 10 * 8, 0, 8, 10, 24);
        }
        if (num > 99) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.image, x - 16, y, num / 100 % 10 * 8, 0, 8, 10, 24);
        }
        if (num > 999) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.image, x - 24, y, num / 1000 % 10 * 8, 0, 8, 10, 24);
        }
        if (num > 9999) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.image, x - 32, y, num / 10000 % 10 * 8, 0, 8, 10, 24);
        }
    }

    public void drawHeroCard(int heroId, int x, int y) {
        drawHeroSlot(heroId, game.generals[heroId].name, game.generals[heroId].imageId, game.generals[heroId].level, game.generals[heroId].cost, x, y);
    }

    /**
     * Draws one 55-pixel hero card with three looks. A recruited hero shows the face, with ids 24
     * and 0 drawn through drawTransformed. A recruitable hero shows the face through
     * drawTransformed with value 100. Any other hero shows placeholder icon 40 and a question-mark
     * name. On screen 2 a deployed hero's name is replaced by a red deployed label, and only
     * recruited heroes show a level.
     */
    public void drawHeroSlot(int id, String name, int face, int level, int price, int x, int y) {
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(31), x + 5, y + 5, 0);
        GameCanvas.screenGraphics.setClip(x + 5, y + 5, 48, 48);
        if (game.recruited[id]) {
            Tower.dataCache.setFrame(face);
            if (id == 24) {
                Tower.dataCache.drawTransformed(x + 5 + 23 - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), y + 5 + 45 - Tower.dataCache.getAnchorY(), 0, 0, 45);
            } else if (id == 0) {
                Tower.dataCache.drawTransformed(x + 5 + 23 - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), y + 5 + 45 - Tower.dataCache.getAnchorY(), 0, 0, 46);
            } else {
                Tower.dataCache.draw(x + 5 + 23 - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), y + 5 + 45 - Tower.dataCache.getAnchorY(), 0);
            }
        } else if (game.recruitable[id]) {
            Tower.dataCache.setFrame(face);
            Tower.dataCache.drawTransformed(x + 5 + 23 - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), y + 5 + 45 - Tower.dataCache.getAnchorY(), 0, 0, 100);
        } else {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(40), x + 22, y + 20, 0);
        }
        // The clip must be reset before the frame is drawn, or the frame would be cut to the 48x48
        // portrait box.
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        drawPanelFrame(game.iconSheet.getImage(29), game.iconSheet.getImage(30), x, y, 10, 9);
        GameCanvas.screenGraphics.setColor(16246944);
        GameCanvas.screenGraphics.fillRect(x, y + 58, 55, 18);
        drawTiledPanel(game.iconSheet.getImage(32), game.iconSheet.getImage(34), game.iconSheet.getImage(33), x, y + 58, 21, 3);
        GameCanvas.screenGraphics.setColor(7085832);
        if (!game.recruited[id] && !game.recruitable[id]) {
            GameScreen.font.drawText(GameCanvas.screenGraphics, "？？？", x + 28, y + 62, 17);
        } else if (game.screen == 2 && game.generals[id].deployed) {
            GameCanvas.screenGraphics.setColor(16711680);
            GameScreen.font.drawText(GameCanvas.screenGraphics, "已出阵", x + 28, y + 62, 17);
        } else {
            GameScreen.font.drawText(GameCanvas.screenGraphics, name, x + 28, y + 62, 17);
        }
        if (game.recruited[id]) {
            drawSmallNumber(level, x + 27, y + 5);
        }
    }

    /**
     * Victory overlay and gold tally. After the opening it runs four phases in selectedIndex: a
     * short pause, then base health converted at 1 point per 10 health, then gold at 1 point per
     * 100 gold, then the stage reward and grand total. The continue banner appears only in the
     * last phase.
     */
    public void drawWin() {
        DrawUtil.fillAlpha(0, 0, 240, 320, 0, 50);
        for (int i = 0; i < animStep; i++) {
            GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(17), 95, 56 + (5 - animStep + i) * 20, 0);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 32, 56 + (5 - animStep + i) * 20, 0);
            GameCanvas.drawImageAnchored(game.frameSheet.image, 137, 56 + (5 - animStep + i) * 20, 2);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 95, 240 - (5 - animStep + i) * 20, 0);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 32, 240 - (5 - animStep + i) * 20, 0);
            GameCanvas.drawImageAnchored(game.frameSheet.image, 137, 240 - (5 - animStep + i) * 20, 2);
        }
        // Runs once, at animStep 1. The latest unlocked stage adds its unitLevelsTable entry. A
        // first clear at full base health adds the unitCounters entry and marks the stage in
        // clearedStages, so replays do not pay it again. Stage numbers are 1-based, hence the -1.
        if (animStep == 1) {
            stageReward = 0;
            if (game.stageNumber == GameScreen.unlockedStage) {
                stageReward = stageReward + UnitTable.unitLevelsTable[game.stageNumber - 1];
            }
            if (!game.clearedStages[game.stageNumber - 1] && game.baseHealth == game.baseMaxHealth) {
                stageReward += UnitTable.unitCounters[game.stageNumber - 1];
                game.clearedStages[game.stageNumber - 1] = true;
            }
            tallyHealth = game.baseHealth;
            tallyGold = GameScreen.gold;
        }
        drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 21, 40 + (5 - animStep) * 20, 33, false);
        drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 21, 260 - (5 - animStep) * 20, 33, false);
        if (animStep < 5) {
            animStep++;
        } else {
            if (game.baseHealth == game.baseMaxHealth) {
                GameCanvas.screenGraphics.setColor(16711680);
                GameMain.drawShadowText(GameCanvas.screenGraphics, "完      美", 120, 75, 17, 16711680, 0);
            } else {
                GameCanvas.screenGraphics.setColor(16711680);
                GameMain.drawShadowText(GameCanvas.screenGraphics, "胜      利", 120, 75, 17, 16711680, 0);
            }
            GameCanvas.screenGraphics.setColor(16711680);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "大本营", 60, 105, 0, 16777215, 0);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "金钱", 60, 140, 0, 16777215, 0);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "奖励", 60, 175, 0, 16777215, 0);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "总计", 60, 225, 0, 16777215, 0);
            GameCanvas.screenGraphics.setColor(16711680);
            // The bar shrinks as tallyHealth counts down. For example, 300 of 600 health fills 300
            // * 55 / 600 = 27 pixels.
            GameCanvas.screenGraphics.fillRect(120, 113, tallyHealth * 55 / game.baseMaxHealth, 11);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.drawRect(120, 113, 55, 11);
            GameMain.drawShadowText(GameCanvas.screenGraphics, Integer.toString(tallyHealth), 147, 113, 17, 16777215, 0);
            GameMain.drawShadowText(GameCanvas.screenGraphics, Integer.toString(tallyGold), 147, 148, 17, 16777215, 0);
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(74), 185, 232, 0);

            // Phase 0 holds for six frames (subStep 1 to 6) with a total of 0, then resets subStep
            // and the running total.
            if (selectedIndex == 0) {
                subStep++;
                if (subStep > 5) {
                    selectedIndex++;
                    subStep = 0;
                    displayedTotal = 0;
                }
                drawRedNumber(0, 147, 230, 1);
            } else if (selectedIndex == 1) {
                // Phase 1 counts tallyHealth down by 10 per frame while the floating number shows
                // the points converted so far. For example, 600 health takes 60 frames and adds 60
                // points.
                if (tallyHealth > 0) {
                    tallyHealth -= 10;
                } else {
                    tallyHealth = 0;
                }
                // Once health is used up, frames 1 to 4 raise the floating number 2 pixels per
                // frame and fade its palette from 80 to 20. Frame 1 adds the points to the total
                // and draws it 2 pixels higher as a pop. After subStep passes 8 the next phase
                // starts.
                if (tallyHealth == 0) {
                    subStep++;
                    if (subStep < 5) {
                        drawFloatingNumber((game.baseHealth - tallyHealth) / 10, 140, 220 - 2 * subStep, 4, 100 - subStep * 20);
                        // Advances frameTimer by one and wraps it back to its start after
                        // length frames.
                        frameTimer.position++;
                        if (frameTimer.position == frameTimer.start + frameTimer.length) {
                            frameTimer.position = frameTimer.start;
                        }
                        if (subStep == 1) {
                            displayedTotal += game.baseHealth / 10;
                            drawRedNumber(displayedTotal, 147, 228, 1);
                        } else {
                            drawRedNumber(displayedTotal, 147, 230, 1);
                        }
                    } else {
                        drawRedNumber(displayedTotal, 147, 230, 1);
                        if (subStep > 8) {
                            subStep = 0;
                            selectedIndex++;
                        }
                    }
                } else {
                    drawFloatingNumber((game.baseHealth - tallyHealth) / 10, 140, 220, 4, 100);
                    drawRedNumber(displayedTotal, 147, 230, 1);
                }
            } else if (selectedIndex == 2) {
                // Phase 2 repeats the health phase for gold, 100 gold per frame and per point. For
                // example, 2350 gold takes 24 frames and adds 23 points.
                tallyGold -= 100;
                if (tallyGold < 0) {
                    tallyGold = 0;
                }
                if (tallyGold == 0) {
                    subStep++;
                    if (subStep < 5) {
                        drawFloatingNumber((GameScreen.gold - tallyGold) / 100, 140, 220 - 2 * subStep, 4, 100 - subStep * 20);
                        frameTimer.position++;
                        if (frameTimer.position == frameTimer.start + frameTimer.length) {
                            frameTimer.position = frameTimer.start;
                        }
                        if (subStep == 1) {
                            displayedTotal += GameScreen.gold / 100;
                            drawRedNumber(displayedTotal, 147, 228, 1);
                        } else {
                            drawRedNumber(displayedTotal, 147, 230, 1);
                        }
                    } else {
                        drawRedNumber(displayedTotal, 147, 230, 1);
                        if (subStep > 8) {
                            subStep = 0;
                            selectedIndex++;
                        }
                    }
                } else {
                    drawFloatingNumber((GameScreen.gold - tallyGold) / 100, 140, 220, 4, 100);
                    drawRedNumber(displayedTotal, 147, 230, 1);
                }
            } else if (selectedIndex == 3) {
                drawRedNumber(stageReward, 147, 180, 1);
                drawRedNumber(displayedTotal + stageReward, 147, 230, 1);
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(74), 185, 182, 0);
                GameScreen.showRightBanner("继续", -7);
            }
        }
    }

    /**
     * heroId indexes the recruit price in UnitTable.recruitPrices. The name shown comes from
     * game.recruitTarget, so the caller must keep the two in step.
     */
    public void paintRecruitDialog(int heroId) {
        DrawUtil.fillAlpha(0, 0, 240, 320, 0, 50);
        for (int i = 0; i < animStep; i++) {
            GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(17), 95, 56 + (5 - animStep + i) * 20, 0);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 32, 56 + (5 - animStep + i) * 20, 0);
            GameCanvas.drawImageAnchored(game.frameSheet.image, 137, 56 + (5 - animStep + i) * 20, 2);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 95, 240 - (5 - animStep + i) * 20, 0);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 32, 240 - (5 - animStep + i) * 20, 0);
            GameCanvas.drawImageAnchored(game.frameSheet.image, 137, 240 - (5 - animStep + i) * 20, 2);
        }
        drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 21, 40 + (5 - animStep) * 20, 33, false);
        drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 21, 260 - (5 - animStep) * 20, 33, false);
        if (animStep < 5) {
            animStep++;
        } else {
            // Content appears only after the five-step opening. The left soft key (-6) answers yes
            // and the right (-7) answers no.
            GameMain.drawShadowText(GameCanvas.screenGraphics, "收服武将", 120, 90, 17, 16711680, 0);
            GameScreen.drawGradientText(GameData.generalNames[game.recruitTarget], 120, 115, 16711680, 16751001, 16755370, 16776960, 17);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "需花费" + UnitTable.recruitPrices[heroId] + "元宝，是否收服？", 120, 210, 17, 16777215, 0);
            GameScreen.showLeftBanner("是", -6);
            GameScreen.showRightBanner("否", -7);
        }
    }

    /**
     * Story prompt overlay with a seven-step opening of two tile columns per side. The badge and
     * the prompt text show on blinkCounter 0 to 2 of 8, and a lower badge position shows
     * otherwise.
     */
    public void paintStoryIntro() {
        DrawUtil.fillAlpha(0, 0, 240, 320, 0, 50);
        for (int i = 0; i < animStep; i++) {
            GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(17), 115, 20 + (7 - animStep + i) * 20, 0);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(17), 75, 20 + (7 - animStep + i) * 20, 0);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 12, 20 + (7 - animStep + i) * 20, 0);
            GameCanvas.drawImageAnchored(game.frameSheet.image, 157, 20 + (7 - animStep + i) * 20, 2);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 115, 280 - (7 - animStep + i) * 20, 0);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 75, 280 - (7 - animStep + i) * 20, 0);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.image, 12, 280 - (7 - animStep + i) * 20, 0);
            GameCanvas.drawImageAnchored(game.frameSheet.image, 157, 280 - (7 - animStep + i) * 20, 2);
        }
        drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 1, (7 - animStep) * 20, 42, false);
        drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 1, 299 - (7 - animStep) * 20, 42, false);
        if (animStep < 7) {
            animStep++;
        } else {
            GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(2), 120, 30, 17);
            if (blinkCounter < 3) {
                GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(4), 109, 74, 0);
                GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(3), 134, 48, 0);
                GameScreen.drawGradientText("貂蝉妹妹等待你的营救", 68, 200, 16777215, 16770821, 16770821, 16770821, 0);
            } else {
                GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(3), 134, 50, 0);
            }
            blinkCounter++;
            blinkCounter = blinkCounter & 7;
            GameCanvas.screenGraphics.setColor(0);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "继续", 29, 304, 17, 16777215, 0);
        }
    }

    /**
     * Draws sign glyph frame 73, then up to three 8x10 digits from frame 71, both recoloured by
     * palette. With anchor bit 4, x is the left edge. With bit 1, the number is centred on a total
     * width of 16, 24 or 32 for 1, 2 or 3 digits. For example, 57 centred at 140 starts at 128,
     * with the sign at 128, 5 at 136 and 7 at 144.
     */
    public void drawFloatingNumber(int num, int x, int y, int anchor, int palette) {
        // the digit checks use the full value kept in amount, the digits come from num
        amount = num;
        if (4 == (anchor & 4)) {
            drawOffset = x;
        } else if (1 == (anchor & 1)) {
            if (num > 99) {
                drawOffset = 32;
            } else if (num > 9) {
                drawOffset = 24;
            } else {
                drawOffset = 16;
            }
            drawOffset = x - (drawOffset >> 1);
        }
        GameCanvas.screenGraphics.drawImage(game.frameSheet.getPaletteFrame(73, (byte) -1, palette), drawOffset, y, 0);
        drawOffset = drawOffset + 8;
        if (amount > 99) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.frameSheet.getPaletteFrame(71, (byte) -1, palette), drawOffset, y, num / 100 * 8, 0, 8, 10, 0);
            num %= 100;
            drawOffset = drawOffset + 8;
        }
        if (amount > 9) {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.frameSheet.getPaletteFrame(71, (byte) -1, palette), drawOffset, y, num / 10 * 8, 0, 8, 10, 0);
            num %= 10;
            drawOffset = drawOffset + 8;
        }
        GameMain.drawClippedImage(GameCanvas.screenGraphics, game.frameSheet.getPaletteFrame(71, (byte) -1, palette), drawOffset, y, num * 8, 0, 8, 10, 0);
    }

    /**
     * Draws value as plain text in red at the top-left anchor with the current font.
     */
    public void drawRedNumber(int value, int x, int y, int dest) {
        GameCanvas.screenGraphics.setColor(16711680);
        GameCanvas.screenGraphics.drawString("" + value, x, y, 0);
    }

    /**
     * Defeat overlay, or the challenge result in endless mode. After the opening it offers retry
     * (touch 1000) and return to main menu (1001). The cursor sits at y 147 + 73 * selectedIndex.
     */
    public void drawGameOver() {
        if (game.endlessMode) {
            drawChallengeResult();
            return;
        }
        DrawUtil.fillAlpha(0, 0, 240, 320, 0, 50);
        for (int i = 0; i < animStep; i++) {
            GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(17), 50, 56 + (5 - animStep + i) * 20, 0);
            GameCanvas.drawImageAnchored(game.frameSheet.image, 121, 56 + (5 - animStep + i) * 20, 2);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(17), 50, 240 - (5 - animStep + i) * 20, 0);
            GameCanvas.drawImageAnchored(game.frameSheet.image, 121, 240 - (5 - animStep + i) * 20, 2);
        }
        drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 37, 40 + (5 - animStep) * 20, 27, false);
        drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 37, 260 - (5 - animStep) * 20, 27, false);
        // The skip-stage label is shown only when the game is activated, and never on stage 30.
        // Its tap area maps to the right soft key -7.
        if (GameMain.activatedGame && game.stageNumber != 30) {
            GameScreen.font.drawText(GameCanvas.screenGraphics, "跳过此关", 130, 260 - (5 - animStep) * 20 + 3, 0);
        }
        GameCanvas.addButton(-7, 110, 260 - (5 - animStep) * 20 + 3 - 5, 80, 38);
        GameCanvas.addButton(-7, 110, 260 - (5 - animStep) * 20 + 3 - 5, 80, 38);
        if (animStep < 5) {
            animStep++;
        } else {
            GameCanvas.screenGraphics.setColor(16761619);
            GameScreen.drawGradientText("失      败", 120, 80, 16711680, 16751001, 16755370, 16776960, 17);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "重新本关游戏", 83, 144, 0, 16777215, 0);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "返回主菜单", 90, 215, 0, 16777215, 0);
            GameCanvas.addButton(1000, 59, 143, 123, 60);
            GameCanvas.addButton(1001, 59, 203, 123, 60);
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 58, 147 + selectedIndex * 73, 0);
        }
    }

    /**
     * Endless-mode result, drawn only for device types 0 to 6 and only once showPayDialog has
     * finished growing. Types 0, 1, 2, 3 and 6 use a gradient heading and types 4 and 5 use sheet
     * frame 78. The waves beaten and the score from getChallengeScore follow.
     */
    public void drawChallengeResult() {
        game.controller.drawBackdrop();
        switch (MenuText.deviceType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                showPayDialog(180, 240, 0, "", "");
                if (!canInteract || dialogShown) {
                    if (MenuText.deviceType != 6 && MenuText.deviceType != 1 && MenuText.deviceType != 2 && MenuText.deviceType != 3 && MenuText.deviceType != 0) {
                        GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(78), 120, 70, 17);
                    } else {
                        GameScreen.drawGradientText("战      绩", 120, 70, 16711680, 16751001, 16755370, 16776960, 17);
                    }
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "击败 " + game.roundCounter + " 波", 120, 110, 17, 16711680, 0);
                    GameCanvas.screenGraphics.setColor(GameMain.highlightColor);
                    GameCanvas.screenGraphics.drawString("获得积分" + getChallengeScore(), 120, 148, 17);
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "重新进行挑战", 120, 217, 17, 0, 16777215);
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "返回主菜单", 120, 236, 17, 0, 16777215);
                    // The cursor sits 25 pixels left of the first option's text and moves down 19
                    // pixels per option.
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 120 - (GameCanvas.font.stringWidth("重新进行挑战") >> 1) - 25, 217 + selectedIndex * 19, 0);
                    GameCanvas.addButton(1000, 30, 197, 180, 39);
                    GameCanvas.addButton(1001, 30, 236, 180, 39);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fakes a press of key 53, so a tap on the already selected option reuses the OK handling that
     * follows in the same call.
     */
    public void requestOk() {
        GameCanvas.pressedKeyPending = 53;
    }

    /**
     * Input for drawChallengeResult. Touch ids 1000 and up pick an option on the first tap and
     * confirm on a second tap. OK on option 0 restarts via state 6 and scene 0, recording
     * roundCounter as endlessBest in endless mode. OK on option 1 opens a yes/no dialog of type 2
     * asking to return to the main menu. Up and down select 1 or 0.
     */
    public void handleChallengeResultInput() {
        if (GameCanvas.pressedKeyPending > 999 && GameCanvas.pressedKeyPending < 9999) {
            if (GameCanvas.pressedKeyPending - 1000 != selectedIndex) {
                selectedIndex = GameCanvas.pressedKeyPending - 1000;
            } else {
                requestOk();
            }
        }
        game.controller.handleDialogKeys();
        switch (GameCanvas.pressedKeyPending) {
            case -5:
            case 53:
                if (selectedIndex == 0) {
                    game.controller.goToState(6);
                    game.requestScene(0);
                    if (game.endlessMode) {
                        GameScreen.endlessBest = game.roundCounter;
                        game.saveGame();
                    }
                } else {
                    game.controller.dialogText = TextBox.splitLines("确定返回主菜单", '\n', 143);
                    game.controller.dialogYes = false;
                    game.controller.dialogActive = true;
                    game.controller.dialogHasNo = true;
                    game.controller.dialogType = 2;
                    Logger.log("open tip goto mainmenu  from challenge menu");
                }
                game.saveGame();
                break;
            case -2:
            case 56:
                selectedIndex = 1;
                GameMain.playSound("choose");
                break;
            case -1:
            case 50:
                GameMain.playSound("choose");
                selectedIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * In a network challenge, loads banner 0003 when the uploaded score beats the user's stored
     * maximum, and 0002 otherwise. Image load failures are only logged.
     */
    public void loadResultImage() {
        try {
            if (GameScreen.netChallenge) {
                if (game.controller.challenge.net.result.score > game.controller.challenge.net.user.maxScore) {
                    netResultImage = Image.createImage("/challenge/0003.png");
                } else {
                    netResultImage = Image.createImage("/challenge/0002.png");
                }
            }
        } catch (Exception e) {
            Logger.log("cant find net challenge result image MAYBE");
        }
        // The reward is added whether or not a banner loaded. getYuanbaoReward returns 0 when
        // challenges are off.
        GameScreen.ingot += getYuanbaoReward();
    }

    public void clearResultImage() {
        netResultImage = null;
    }

    /**
     * Network challenge result for device types 0, 4 and 5. It draws the banner from
     * loadResultImage and places the score and ingot lines below it by its height. For example, a
     * 40-pixel banner puts them at y 171 and 190.
     */
    public void paintNetChallengeResult() {
        game.controller.drawBackdrop();
        switch (MenuText.deviceType) {
            case 0:
            case 4:
            case 5:
                showPayDialog(180, 240, 0, "上传积分", "");
                if (!canInteract || dialogShown) {
                    GameCanvas.screenGraphics.drawImage(netResultImage, 120, 70, 17);
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "击败 " + game.roundCounter + " 波", 120, 110, 17, 16711680, 0);
                    GameCanvas.screenGraphics.setColor(GameMain.highlightColor);
                    GameCanvas.screenGraphics.drawString("获得积分" + getChallengeScore(), 120, 65 + netResultImage.getHeight() + 10 + 17 + 20 + 19, 17);
                    GameCanvas.screenGraphics.drawString("获得元宝" + getYuanbaoReward(), 120, 65 + netResultImage.getHeight() + 10 + 17 + 20 + 38, 17);
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "重新进行挑战", 120, 217, 17, 0, 16777215);
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "返回主菜单", 120, 236, 17, 0, 16777215);
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 120 - (GameCanvas.font.stringWidth("重新进行挑战") >> 1) - 25, 217 + selectedIndex * 19, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pause menu. The dialog is 210 pixels tall, since anchor 180 + 30. Once it is fully grown it
     * waits five more frames on animStep before showing the five option rows.
     */
    public void drawPauseMenu() {
        int anchor = 180;

        DrawUtil.fillAlpha(0, 0, 240, 320, 0, 50);
        showPayDialog(166, anchor + 30, 12, "", "");
        if (!canInteract || dialogShown) {
            if (animStep < 5) {
                animStep++;
                return;
            }
            showBottomButtons("确定", "返回");
            for (int i = 0; i < 5; i++) {
                if (i == selectedIndex) {
                    // game.menuLayout packs five 4-bit label indexes, and row i reads bits 4i to 4i+3.
                    // With the value 274960 set by resetPauseMenu (0x43210), rows 0 to 4 show
                    // labels 0, 1, 2, 3, 4 in order. The y term parses as ((320 - anchor) >> 1) +
                    // 30 + 30 * i, so with anchor 180 the rows sit at 100, 130, 160 and so on.
                    GameMain.drawShadowText(GameCanvas.screenGraphics, MenuText.menuLabels[(game.menuLayout >> (i << 2)) & 0x0000000f], 120, (320 - anchor >> 1) + 30 + 30 * i, 17, 16711680, 0);
                } else {
                    GameMain.drawShadowText(GameCanvas.screenGraphics, MenuText.menuLabels[(game.menuLayout >> (i << 2)) & 0x0000000f], 120, (320 - anchor >> 1) + 30 + 30 * i, 17, 16777215, 0);
                }
                // Each row's tap area starts 10 pixels above its text and is 30 pixels tall. Touch
                // id 1000 + i stands for row i.
                GameCanvas.addButton(1000 + i, 60, (320 - anchor >> 1) + 30 + 30 * i - 10, 120, 30);
            }
        }
    }

    /**
     * Also restarts the dialog growth, so the next drawPauseMenu opens from its small size.
     */
    public void resetPauseMenu() {
        resetMessageState();
        game.menuLayout = 274960;
    }

    public void clearImages() {
        panelImage = null;
        cachedImage = null;
    }

    /**
     * Preparation menu with four rows 33 pixels apart. The row under menuCursor is drawn 5 pixels
     * further left, has its text centred at 115 instead of 120 and gets pointer icon 7. Touch ids
     * 1200 to 1203 cover the rows.
     */
    public void paintPrepareScreen() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("战 前 准 备", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        GameScreen.showLeftBanner("确定", -6);
        GameScreen.showRightBanner("返回", -7);
        for (int i = 0; i < 4; i++) {
            if (i == menuCursor) {
                drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 50, 90 + i * 33, 20, false);
                GameMain.drawShadowText(GameCanvas.screenGraphics, menuLabels[i], 115, 92 + i * 33, 17, 16777215, 0);
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(7), 21, 90 + i * 33, 0);
            } else {
                drawBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), 55, 90 + i * 33, 20, false);
                GameMain.drawShadowText(GameCanvas.screenGraphics, menuLabels[i], 120, 92 + i * 33, 17, 16777215, 0);
            }
        }
        GameCanvas.addButton(1200, 41, 85, 153, 33);
        GameCanvas.addButton(1201, 41, 118, 153, 33);
        GameCanvas.addButton(1202, 41, 151, 153, 33);
        GameCanvas.addButton(1203, 41, 184, 153, 33);
    }

    /**
     * Shop screen. It draws the common header and banners, the description panel, the ingot total
     * and the item grid, then the price of the selected item.
     */
    public void paintShopScreen() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("宝 物 商 店", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        GameScreen.showLeftBanner("购买", -6);
        GameScreen.showRightBanner("返回", -7);
        GameCanvas.screenGraphics.setColor(16776184);
        GameCanvas.screenGraphics.fillRect(5, 201, 231, 81);
        GameCanvas.screenGraphics.setClip(5, 201, 231, 81);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.fillRect(5, 203, 235, 33);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        drawPanelFrame(game.iconSheet.getImage(42), game.iconSheet.getImage(43), 5, 201, 41, 11);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(74), 157, 188, 0);
        // The ingot total uses the alternate digits (flag true) when buying the selected item
        // would leave a negative balance.
        if (GameScreen.ingot - UnitTable.treasurePrices[selectedCell] < 0) {
            drawBigNumber(GameScreen.ingot, 213, 190, true);
        } else {
            drawBigNumber(GameScreen.ingot, 213, 190, false);
        }
        paintItemGrid();
        // Only cells below 35 show a price.
        if (selectedCell < 35) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(74), 162, 264, 0);
            drawBigNumber(UnitTable.treasurePrices[selectedCell], 213, 266, false);
        }
    }

    /**
     * Warehouse screen listing owned treasures in ownedItems order. When opened from screen 11, a
     * blinking hint offers to unequip (tap mapped to key 48) or equip (key 53) the selected
     * treasure. That path reads ownedItems[selectedCell], so the cursor must be on an owned item.
     */
    public void paintWarehouseScreen() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("宝 物 仓 库", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        GameScreen.showRightBanner("返回", -7);
        GameCanvas.screenGraphics.setColor(16776184);
        GameCanvas.screenGraphics.fillRect(5, 201, 231, 81);
        GameCanvas.screenGraphics.setClip(5, 201, 231, 81);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.fillRect(5, 203, 235, 33);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        drawPanelFrame(game.iconSheet.getImage(42), game.iconSheet.getImage(43), 5, 201, 41, 11);
        paintInventoryGrid();
        if (game.prevScreen == 11) {
            if (blinkFrame < 4) {
                if (game.equippedTreasure[game.ownedItems[selectedCell]]) {
                    // The hint is centred by its full width: (240 - width) >> 1, so a 128-pixel
                    // text starts at 56. The second part follows the first part's width plus 15.
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "点此", 240 - GameScreen.font.textWidth("点此卸下当前装备") >> 1, 290, 0, 16711680, 0);
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "卸下当前装备", (240 - GameScreen.font.textWidth("点此卸下当前装备") >> 1) + GameScreen.font.textWidth("点此") + 15, 290, 0, 16777215, 0);
                    GameCanvas.placeButton(1, 48, 40, 270, 160, 50);
                } else {
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "点此", 240 - GameScreen.font.textWidth("点此装备此宝物") >> 1, 290, 0, 16711680, 0);
                    GameMain.drawShadowText(GameCanvas.screenGraphics, "装备此宝物", (240 - GameScreen.font.textWidth("点此装备此宝物") >> 1) + GameScreen.font.textWidth("点此") + 15, 290, 0, 16777215, 0);
                    GameCanvas.placeButton(1, 53, 40, 270, 160, 50);
                }
            }
            blinkFrame++;
            blinkFrame = blinkFrame & 7;
        }
    }

    /**
     * Draws the 3x5 visible window of the shop or warehouse grid. Icons come from sheet frame 41
     * as 8 columns of 24x24 cells, at source x index % 8 * 24 and y index / 8 * 24, so item 13 is
     * at (120, 24). Touch ids 1600 + col + row * 5 stand for visible positions, not item indexes.
     */
    public void paintItemGrid() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                // Shop (screen 4) owned items use the tinted sheet plus overlay 42. Warehouse
                // (screen 17) items not owned show empty frame 0, and equipped ones get overlay
                // 76.
                if (game.screen == 4 && game.ownedTreasure[(row + scrollOffset) * 5 + col]) {
                    GameMain.drawClippedImage(GameCanvas.screenGraphics, game.treasureSheet.getTintedImage(41, (byte) 100), 34 + col * 37, 76 + row * 33, (col + (row + scrollOffset) * 5) % 8 * 24, (col + (row + scrollOffset) * 5) / 8 * 24, 24, 24, 0);
                    GameCanvas.screenGraphics.drawImage(game.treasureSheet.getImage(42), 34 + col * 37, 76 + row * 33, 0);
                } else if (game.screen == 17 && !game.ownedTreasure[(row + scrollOffset) * 5 + col]) {
                    GameCanvas.screenGraphics.drawImage(game.treasureSheet.getImage(0), 34 + col * 37, 76 + row * 33, 0);
                } else {
                    GameMain.drawClippedImage(GameCanvas.screenGraphics, game.treasureSheet.getImage(41), 34 + col * 37, 76 + row * 33, (col + (row + scrollOffset) * 5) % 8 * 24, (col + (row + scrollOffset) * 5) / 8 * 24, 24, 24, 0);
                    if (game.screen == 17 && game.equippedTreasure[(row + scrollOffset) * 5 + col]) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(76), 34 + col * 37, 76 + row * 33, 0);
                    }
                }
                // In the shop, an item not owned and priced above the current ingots also gets
                // overlay 76.
                if (game.screen == 4 && !game.ownedTreasure[(row + scrollOffset) * 5 + col] && GameScreen.ingot - UnitTable.treasurePrices[(row + scrollOffset) * 5 + col] < 0) {
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(76), 34 + col * 37, 76 + row * 33, 0);
                }
                GameCanvas.addButton(1600 + col + row * 5, 34 + col * 37 - 8, 76 + row * 33 - 6, 35, 33);
            }
        }
        // The cursor row is selectedCell / 5 - scrollOffset, so selectedCell must lie inside the
        // visible three rows.
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), selectedCell % 5 * 37 + 34 - 18, (selectedCell / 5 - scrollOffset) * 33 + 76 + 2, 0);
        // The TextScroller is rebuilt only when the selected cell changes, or on the first paint
        // while itemTitle is still null, so it is not rewrapped every frame.
        if (lastTextId != selectedCell || itemTitle == null) {
            lastTextId = selectedCell;
            String desc = game.itemNameText.getString(lastTextId);
            // Description lines are split at the full-width colon into a title and a body. A line
            // without that colon gives indexOf -1, and substring(0, -1) throws, so every itemNameText
            // line shown here must contain one.
            int colonIndex = desc.indexOf("：");
            itemTitle = desc.substring(0, colonIndex);
            desc = desc.substring(colonIndex + 1);
            if (itemText == null) {
                itemText = new TextScroller();
            }
            itemText.setText(desc);
            itemText.setSize(200, 80);
            itemText.setAlign(3);
        }
        // Text is hidden while a script waits.
        if (!game.scriptWait) {
            GameCanvas.screenGraphics.setColor(0);
            // In the warehouse, an item not owned shows only a not-obtained label.
            if (game.screen != 17 || game.ownedTreasure[selectedCell]) {
                GameScreen.font.drawText(GameCanvas.screenGraphics, itemTitle, 120, 32, 17);
                itemText.draw(20, 210, null);
            } else {
                GameScreen.font.drawText(GameCanvas.screenGraphics, "未获得", 120, 32, 17);
            }
        }
        // The up arrow appears once scrolled, nudged 2 pixels up while up (-1 or 50) is held.
        if (scrollOffset > 0) {
            drawOffset = 0;
            if (GameCanvas.currentKey == -1 || GameCanvas.currentKey == 50) {
                drawOffset = 2;
            }
            GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 107, 5-drawOffset, 5);
            game.addArrowButton(50, 107, 5-drawOffset);
        }
        // the warehouse view scrolls two rows further than the shop
        if (scrollOffset < 3 || (game.screen == 17 && scrollOffset < 5)) {
            drawOffset = 0;
            if (GameCanvas.currentKey == -2 || GameCanvas.currentKey == 56) {
                drawOffset = 2;
            }
            GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 107, 177 + drawOffset, 7);
            game.addArrowButton(56, 107, 177 + drawOffset);
        }
    }

    /**
     * Warehouse grid built from game.ownedItems. Position p shows treasure ownedItems[p], and
     * positions at or beyond ownedCount show the empty frame. The description cache is keyed by
     * the treasure id, not the position, so moving between two copies of the same id does not
     * rebuild it.
     */
    public void paintInventoryGrid() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                if ((row + scrollOffset) * 5 + col > game.ownedCount - 1) {
                    GameCanvas.screenGraphics.drawImage(game.treasureSheet.getImage(0), 34 + col * 37, 76 + row * 33, 0);
                } else {
                    GameMain.drawClippedImage(GameCanvas.screenGraphics, game.treasureSheet.getImage(41), 34 + col * 37, 76 + row * 33, game.ownedItems[col + (row + scrollOffset) * 5] % 8 * 24, game.ownedItems[col + (row + scrollOffset) * 5] / 8 * 24, 24, 24, 0);
                    if (game.equippedTreasure[game.ownedItems[(row + scrollOffset) * 5 + col]]) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(76), 34 + col * 37, 76 + row * 33, 0);
                    }
                }
                GameCanvas.addButton(1600 + col + row * 5, 34 + col * 37 - 8, 76 + row * 33 - 6, 35, 33);
            }
        }
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), selectedCell % 5 * 37 + 34 - 18, (selectedCell / 5 - scrollOffset) * 33 + 76 + 2, 0);
        // The selectedCell < ownedCount check keeps an empty cell from indexing ownedItems.
        if (selectedCell < game.ownedCount && (lastTextId != game.ownedItems[selectedCell] || itemTitle == null)) {
            lastTextId = game.ownedItems[selectedCell];
            String desc = game.itemNameText.getString(lastTextId);
            int colonIndex = desc.indexOf("：");
            itemTitle = desc.substring(0, colonIndex);
            desc = desc.substring(colonIndex + 1);
            if (itemText == null) {
                itemText = new TextScroller();
            }
            itemText.setText(desc);
            itemText.setSize(200, 80);
            itemText.setAlign(3);
        }
        if (!game.scriptWait) {
            GameCanvas.screenGraphics.setColor(0);
            if (selectedCell < game.ownedCount) {
                GameScreen.font.drawText(GameCanvas.screenGraphics, itemTitle, 120, 32, 17);
                itemText.draw(20, 210, null);
            }
        }
        if (scrollOffset > 0) {
            drawOffset = 0;
            if (GameCanvas.currentKey == -1 || GameCanvas.currentKey == 50) {
                drawOffset = 2;
            }
            GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 107, 5-drawOffset, 5);
            game.addArrowButton(50, 107, 5-drawOffset);
        }
        // The down arrow shows while scrollOffset is below 5, whatever the number of owned items.
        if (scrollOffset < 5) {
            drawOffset = 0;
            if (GameCanvas.currentKey == -2 || GameCanvas.currentKey == 56) {
                drawOffset = 2;
            }
            GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 107, 177 + drawOffset, 7);
            game.addArrowButton(56, 107, 177 + drawOffset);
        }
    }

    /**
     * Help screen frame: the header, the back banner and a translucent body panel.
     */
    public void paintHelpScreen() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("游 戏 帮 助", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        GameScreen.showRightBanner("返回", -7);
        DrawUtil.fillAlpha(10, 23, 221, 282, 16045724, 33);
    }

    public void paintStageSelect() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        drawTextBox2(0, 70, 240, 130);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(73), 47, 77, 0);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("关 卡 选 择", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        GameScreen.showLeftBanner("确定", -6);
        GameScreen.showRightBanner("返回", -7);
        // Stages are 1-based and there are 30, so the next-stage marker is drawn only while
        // unlockedStage is below 31. GameData.stageIconX and stageIconY are used here as the x and
        // y of each stage marker.
        if (GameScreen.unlockedStage < 31) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(72), GameData.stageIconX[GameScreen.unlockedStage - 1], GameData.stageIconY[GameScreen.unlockedStage - 1], 0);
        }
        // Stages before unlockedStage are finished ones and get the done marker. Cleared ones add
        // a sparkle that cycles frames 66, 67 and 68 on blinkCounter 0-1, 2-3 and 4-7.
        for (int idx = 0; idx < GameScreen.unlockedStage - 1; idx++) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(70), GameData.stageIconX[idx], GameData.stageIconY[idx], 0);
            if (game.clearedStages[idx]) {
                if (blinkCounter < 2) {
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(66), GameData.stageIconX[idx] + 5, GameData.stageIconY[idx] + 5, 33);
                } else if (blinkCounter < 4) {
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(67), GameData.stageIconX[idx] + 5, GameData.stageIconY[idx] + 5, 33);
                } else {
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(68), GameData.stageIconX[idx] + 5, GameData.stageIconY[idx] + 5, 33);
                }
            }
        }
        // On blinkCounter 4 to 7 the pointer drops 2 pixels and the selected stage gets its
        // highlight frame: 71 for the newest stage, 69 for a finished one.
        int bounceOffset = 0;
        if (blinkCounter > 3) {
            bounceOffset = 2;
            if (selectedIndex == GameScreen.unlockedStage - 1) {
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(71), GameData.stageIconX[selectedIndex], GameData.stageIconY[selectedIndex], 0);
            } else if (selectedIndex < GameScreen.unlockedStage - 1) {
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(69), GameData.stageIconX[selectedIndex], GameData.stageIconY[selectedIndex], 0);
            }
        }
        blinkFrame++;
        blinkCounter++;
        blinkCounter = blinkCounter & 7;
        // The pointer is hidden while the stage 2 script shows its lines past step 20.
        if (!(GameScreen.unlockedStage == 2 && game.stageNumber == 1 && game.scriptStep > 20 && game.dialogText != null)) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(61), GameData.stageIconX[selectedIndex] - 3, GameData.stageIconY[selectedIndex] - 25 + bounceOffset, 0);
        }
        // The side arrows move 3 pixels outward on blinkCounter 3 to 7.
        if (blinkCounter < 3) {
            drawOffset = 0;
        } else {
            drawOffset = 3;
        }
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(39), 2-drawOffset, 250, 0);
        game.addArrowButton(52, 2-drawOffset, 250);
        GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 197 + drawOffset, 250, 2);
        game.addArrowButton(54, 197 - drawOffset, 250);
        // The name scroll opens over four frames with 0, 1, 4 and 8 middle tiles. From subStep 4
        // on it stays fully open and shows the stage number and name.
        if (subStep < 4) {
            switch (subStep) {
                case 0:
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 105, 243, 0);
                    GameCanvas.drawImageAnchored(game.iconSheet.image, 112, 243, 2);
                    break;
                case 1:
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(63), 108, 251, 0);
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 98, 243, 0);
                    GameCanvas.drawImageAnchored(game.iconSheet.image, 122, 243, 2);
                    break;
                case 2:
                    for (int idx = 0; idx < 4; idx++) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(63), 94 + idx * 15 - 5, 251, 0);
                    }
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 87, 243, 0);
                    GameCanvas.drawImageAnchored(game.iconSheet.image, 143, 243, 2);
                    break;
                case 3:
                    for (int idx = 0; idx < 8; idx++) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(63), 62 + idx * 15 - 5, 251, 0);
                    }
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 57, 243, 0);
                    GameCanvas.drawImageAnchored(game.iconSheet.image, 172, 243, 2);
                    break;
                default:
                    break;
            }
            subStep++;
        } else {
            for (int idx = 0; idx < 8; idx++) {
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(63), 62 + idx * 15 - 5, 251, 0);
            }
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(62), 57, 243, 0);
            GameCanvas.drawImageAnchored(game.iconSheet.image, 172, 243, 2);
            GameCanvas.screenGraphics.setColor(0);
            GameScreen.font.drawText(GameCanvas.screenGraphics, (selectedIndex + 1) + "·" + GameData.battleNames[selectedIndex], 120, 258, 17);
        }
        // The touch areas for left, right and OK are withheld while a script waits.
        if (!game.scriptWait) {
            GameCanvas.addButton(52, 0, 236, 55, 65);
            GameCanvas.addButton(54, 185, 236, 55, 65);
            GameCanvas.addButton(53, 60, 236, 112, 65);
        }
        // The script line is drawn last so it sits on top of the map.
        if (GameScreen.unlockedStage == 2 && game.stageNumber == 1 && game.scriptStep > 20 && game.dialogText != null) {
            game.drawScriptLine(game.scriptStep);
        }
    }

    /**
     * Experience line for heroIndex. The next-level threshold is level * 1000, drawn 6 pixels
     * further right once it reaches 10000. Cell 10 of the digit strip is drawn at x 190 between
     * the two numbers.
     */
    public void paintExpBar() {
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(81), 153, 43, 0);
        drawNumber(game.generals[heroIndex].exp, 190, 37);
        if (game.generals[heroIndex].level * 1000 < 10000) {
            drawNumber(game.generals[heroIndex].level * 1000, 219, 37);
        } else {
            drawNumber(game.generals[heroIndex].level * 1000, 225, 37);
        }
        GameMain.drawClippedImage(GameCanvas.screenGraphics, game.iconSheet.getImage(36), 190, 37, 60, 0, 6, 7, 0);
        // The bar shows progress within the current level as a 48-pixel clip. For example, level 3
        // with 2500 exp gives (2500 - 2000) * 48 / 1000 = 24 pixels. The 24 tiles, 2 pixels apart,
        // fill the 48-pixel bar, and the clip trims them.
        GameCanvas.screenGraphics.setClip(178, 51, (game.generals[heroIndex].exp - (game.generals[heroIndex].level * 1000 - 1000)) * 48 / 1000, 2);
        int idx = 0;
        while (idx < 24) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(47), 178 + (idx << 1), 51, 0);
            idx++;
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Hero detail screen for heroIndex. It draws the portrait, class, stats with bonuses, level,
     * experience, cost and three equipment slots. It then lists skills (owned in white, locked in
     * red) and a description panel for the row or slot under infoMode.
     */
    public void paintHeroInfo() {
        // Holds the stage 2 script at step 3 while this screen is open.
        if (GameScreen.unlockedStage == 2 && game.stageNumber == 2 && game.scriptStep == 3) {
            game.scriptWait = true;
        }
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("武 将 信 息", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        // The left soft key is offered only when the cursor is on an equipment slot (infoMode 3 to
        // 5).
        if (infoMode > 2) {
            GameScreen.showLeftBanner("整备", -6);
        }
        GameScreen.showRightBanner("返回", -7);
        GameCanvas.screenGraphics.setColor(15840616);
        GameCanvas.screenGraphics.fillRoundRect(9, 34, 221, 84, 5, 5);
        GameCanvas.screenGraphics.fillRoundRect(9, 121, 90, 84, 5, 5);
        GameCanvas.screenGraphics.fillRoundRect(103, 121, 127, 84, 5, 5);
        GameCanvas.screenGraphics.setColor(16776184);
        GameCanvas.screenGraphics.fillRect(5, 210, 231, 81);
        GameCanvas.screenGraphics.setClip(5, 210, 231, 81);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.fillRect(5, 212, 235, 33);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        drawPanelFrame(game.iconSheet.getImage(42), game.iconSheet.getImage(43), 5, 210, 41, 11);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(31), 22, 42, 0);
        GameCanvas.screenGraphics.setClip(22, 42, 48, 48);
        Tower.dataCache.setFrame(game.generals[heroIndex].imageId);
        if (heroIndex == 24) {
            Tower.dataCache.drawTransformed(22 + 23 - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), 42 + 45 - Tower.dataCache.getAnchorY(), 0, 0, 45);
        } else if (heroIndex == 0) {
            Tower.dataCache.drawTransformed(22 + 23 - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), 42 + 45 - Tower.dataCache.getAnchorY(), 0, 0, 46);
        } else {
            Tower.dataCache.draw(22 + 23 - (Tower.dataCache.getFrameWidth() - Tower.dataCache.getAnchorX()), 42 + 45 - Tower.dataCache.getAnchorY(), 0);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        drawPanelFrame(game.iconSheet.getImage(29), game.iconSheet.getImage(30), 17, 37, 10, 9);
        drawSmallNumber(game.generals[heroIndex].level, 44, 42);
        GameCanvas.screenGraphics.setColor(16246944);
        GameCanvas.screenGraphics.fillRect(84, 37, 55, 18);
        GameCanvas.screenGraphics.fillRect(25, 122, 55, 18);
        GameCanvas.screenGraphics.fillRect(136, 122, 55, 18);
        drawTiledPanel(game.iconSheet.getImage(32), game.iconSheet.getImage(34), game.iconSheet.getImage(33), 84, 37, 21, 3);
        drawTiledPanel(game.iconSheet.getImage(32), game.iconSheet.getImage(34), game.iconSheet.getImage(33), 25, 122, 21, 3);
        drawTiledPanel(game.iconSheet.getImage(32), game.iconSheet.getImage(34), game.iconSheet.getImage(33), 136, 122, 21, 3);
        GameCanvas.screenGraphics.setColor(7085832);
        GameScreen.font.drawText(GameCanvas.screenGraphics, game.generals[heroIndex].name, 112, 41, 17);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "技能", 53, 126, 17);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "宝物", 164, 126, 17);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "武力", 152, 57, 0);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "攻速", 152, 72, 0);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "视野", 152, 87, 0);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "群伤", 152, 102, 0);
        switch (game.generals[heroIndex].unitClass) {
            case 0:
                classLabel = UnitTable.unitNames[11];
                break;
            case 1:
                if (game.generals[heroIndex].level > 29) {
                    classLabel = UnitTable.unitNames[26];
                } else if (game.generals[heroIndex].level > 14) {
                    classLabel = UnitTable.unitNames[1];
                } else {
                    classLabel = UnitTable.unitNames[3];
                }
                break;
            case 2:
                if (game.generals[heroIndex].level > 29) {
                    classLabel = UnitTable.unitNames[8];
                } else if (game.generals[heroIndex].level > 14) {
                    classLabel = UnitTable.unitNames[31];
                } else {
                    classLabel = UnitTable.unitNames[17];
                }
                break;
            case 3:
                if (game.generals[heroIndex].level > 29) {
                    classLabel = UnitTable.unitNames[9];
                } else if (game.generals[heroIndex].level > 14) {
                    classLabel = UnitTable.unitNames[15];
                } else {
                    classLabel = UnitTable.unitNames[5];
                }
                break;
            case 4:
                if (game.generals[heroIndex].level > 29) {
                    classLabel = UnitTable.unitNames[16];
                } else if (game.generals[heroIndex].level > 14) {
                    classLabel = UnitTable.unitNames[4];
                } else {
                    classLabel = UnitTable.unitNames[19];
                }
                break;
            case 5:
                if (game.generals[heroIndex].level > 29) {
                    classLabel = UnitTable.unitNames[10];
                } else if (game.generals[heroIndex].level > 14) {
                    classLabel = UnitTable.unitNames[30];
                } else {
                    classLabel = UnitTable.unitNames[14];
                }
                break;
            case 6:
                classLabel = "舞娘";
                break;
            case 7:
                classLabel = UnitTable.unitNames[25];
                break;
            default:
                break;
        }
        // drawOffset holds the bonus for each stat in turn. A deployed hero takes it from its live
        // unit. Otherwise it comes from game.calcAttackBonus, calcSpeedBonus and
        // calcRangeBonus. If several units had this heroId, the last one found would win.
        if (game.generals[heroIndex].deployed) {
            for (int idx = 0; idx < game.unitCount; idx++) {
                if (game.units[idx].typeId == heroIndex) {
                    drawOffset = game.units[idx].bonusDamage;
                }
            }
        } else {
            drawOffset = game.calcAttackBonus(heroIndex);
        }
        // A four-character class name is replaced by two fixed two-character lines stacked at y 56
        // and 68. Three-character names sit 2 pixels further right.
        if (classLabel.length() == 4) {
            GameScreen.font.drawText(GameCanvas.screenGraphics, "近卫", 144, 56, 24);
            GameScreen.font.drawText(GameCanvas.screenGraphics, "连弩", 144, 68, 24);
        } else if (classLabel.length() == 3) {
            GameScreen.font.drawText(GameCanvas.screenGraphics, classLabel, 146, 62, 24);
        } else {
            GameScreen.font.drawText(GameCanvas.screenGraphics, classLabel, 144, 62, 24);
        }
        // Attack is shown as the base value plus the bonus found above.
        GameScreen.font.drawText(GameCanvas.screenGraphics, Integer.toString(game.generals[heroIndex].attack + drawOffset), 218, 57, 24);
        if (game.generals[heroIndex].deployed) {
            for (int idx = 0; idx < game.unitCount; idx++) {
                if (game.units[idx].typeId == heroIndex) {
                    drawOffset = game.units[idx].bonusSpeed;
                }
            }
        } else {
            drawOffset = game.calcSpeedBonus(heroIndex);
        }
        GameScreen.font.drawText(GameCanvas.screenGraphics, Integer.toString(game.generals[heroIndex].speed + drawOffset), 218, 72, 24);
        if (game.generals[heroIndex].deployed) {
            for (int idx = 0; idx < game.unitCount; idx++) {
                if (game.units[idx].typeId == heroIndex) {
                    drawOffset = game.units[idx].bonusRange;
                    // Fall-through is intended. Levels 1 to 3 draw 1 to 3 icon-82 stars, with the
                    // last one drawn after the switch at x 112. Levels 4 and 5 draw 1 or 2
                    // starImage icons, and continue skips the icon-82 star after the switch. Level
                    // 0 draws nothing. starImage is loaded only by drawPromote, so levels 4
                    // and 5 rely on that having run.
                    switch (game.units[idx].promotionLevel) {
                        case 1:
                            break;
                        case 3:
                            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), 132, 101, 0);
                        case 2:
                            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), 122, 101, 0);
                            break;
                        case 5:
                            GameCanvas.screenGraphics.drawImage(starImage, 122, 101, 0);
                        case 4:
                            GameCanvas.screenGraphics.drawImage(starImage, 112, 101, 0);
                            continue;
                        default:
                            continue;
                    }
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), 112, 101, 0);
                }
            }
        } else {
            drawOffset = game.calcRangeBonus(heroIndex);
        }
        // Vision is shown as (range + bonus) * 24, the same scale as drawPromote.
        GameScreen.font.drawText(GameCanvas.screenGraphics, Integer.toString((game.generals[heroIndex].range + drawOffset) * 24), 218, 87, 24);
        GameScreen.font.drawText(GameCanvas.screenGraphics, Integer.toString(game.generals[heroIndex].secondaryAttack), 218, 102, 24);
        GameScreen.font.drawText(GameCanvas.screenGraphics, Integer.toString(game.generals[heroIndex].level), 123, 80, 0);
        GameMain.drawShadowText(GameCanvas.screenGraphics, "职业", 84, 61, 0, 16777215, 0);
        GameMain.drawShadowText(GameCanvas.screenGraphics, "等级", 84, 79, 0, 16777215, 0);
        GameMain.drawShadowText(GameCanvas.screenGraphics, "激励", 84, 98, 0, 16777215, 0);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(35), 23, 100, 0);
        paintExpBar();
        drawNumber(game.generals[heroIndex].cost, 69, 103);
        // An equipment slot of -1 shows the empty frame. Any other value is a treasure id drawn
        // from the 8-wide icon sheet. Touch ids 1500 to 1502 stand for the three slots.
        if (game.generals[heroIndex].equipSlot1 == -1) {
            GameCanvas.screenGraphics.drawImage(game.treasureSheet.getImage(0), 118, 159, 0);
        } else {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.treasureSheet.getImage(41), 118, 159, game.generals[heroIndex].equipSlot1 % 8 * 24, game.generals[heroIndex].equipSlot1 / 8 * 24, 24, 24, 0);
        }
        GameCanvas.addButton(1500, 112, 153, 36, 36);
        if (game.generals[heroIndex].equipSlot2 == -1) {
            GameCanvas.screenGraphics.drawImage(game.treasureSheet.getImage(0), 154, 159, 0);
        } else {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.treasureSheet.getImage(41), 154, 159, game.generals[heroIndex].equipSlot2 % 8 * 24, game.generals[heroIndex].equipSlot2 / 8 * 24, 24, 24, 0);
        }
        GameCanvas.addButton(1501, 148, 153, 36, 36);
        if (game.generals[heroIndex].equipSlot3 == -1) {
            GameCanvas.screenGraphics.drawImage(game.treasureSheet.getImage(0), 190, 159, 0);
        } else {
            GameMain.drawClippedImage(GameCanvas.screenGraphics, game.treasureSheet.getImage(41), 190, 159, game.generals[heroIndex].equipSlot3 % 8 * 24, game.generals[heroIndex].equipSlot3 / 8 * 24, 24, 24, 0);
        }
        GameCanvas.addButton(1502, 184, 153, 36, 36);
        // Skill rows are 18 pixels apart, starting at y 145, and touch ids 1400 + idx stand for
        // each row. hasSkill decides white (open) or red (locked).
        if (game.generals[heroIndex].skills != null) {
            for (int idx = 0; idx < game.generals[heroIndex].skills.length; idx++) {
                GameCanvas.addButton(1400 + idx, 37, 145 + 18 * idx, 70, 15);
                if (game.hasSkill(heroIndex, game.generals[heroIndex].skills[idx])) {
                    GameMain.drawShadowText(GameCanvas.screenGraphics, game.itemNames[game.generals[heroIndex].skills[idx] - 3], 37, 145 + 18 * idx, 0, 16777215, 0);
                } else {
                    GameMain.drawShadowText(GameCanvas.screenGraphics, game.itemNames[game.generals[heroIndex].skills[idx] - 3], 37, 145 + 18 * idx, 0, 16711680, 0);
                }
            }
            // The description is rebuilt only when the cached id differs from the id for the
            // current infoMode, or before the first build. && binds tighter than ||, so each
            // infoMode test pairs with its own id check.
            if (infoMode < 3 && lastEquipId != game.generals[heroIndex].skills[infoMode] - 3 || infoMode == 5 && lastEquipId != game.generals[heroIndex].equipSlot3 || infoMode == 4 && lastEquipId != game.generals[heroIndex].equipSlot2 || infoMode == 3 && lastEquipId != game.generals[heroIndex].equipSlot1 || equipText == null) {
                if (equipText == null) {
                    equipText = new TextScroller();
                }
                if (infoMode < 3) {
                    lastEquipId = game.generals[heroIndex].skills[infoMode] - 3;
                    equipText.setText(game.itemDescs[game.generals[heroIndex].skills[infoMode] - 3]);
                } else {
                    if (infoMode == 3) {
                        lastEquipId = game.generals[heroIndex].equipSlot1;
                    } else if (infoMode == 4) {
                        lastEquipId = game.generals[heroIndex].equipSlot2;
                    } else if (infoMode == 5) {
                        lastEquipId = game.generals[heroIndex].equipSlot3;
                    }
                    // An empty slot clears the text.
                    if (lastEquipId == -1) {
                        equipText.setText("");
                    } else {
                        String desc = game.itemNameText.getString(lastEquipId);
                        // For a treasure, the text after the full-width colon is shown.
                        desc = desc.substring(desc.indexOf("：") + 1);
                        equipText.setText(desc);
                    }
                }
                equipText.setSize(200, 90);
                equipText.setAlign(3);
            }
            if (!game.scriptWait) {
                // A locked skill row shows a label that it opens after class change. lastEquipId +
                // 3 recovers the skill id.
                if (!game.hasSkill(heroIndex, lastEquipId + 3) && infoMode <= 2) {
                    if (infoMode < 3) {
                        GameScreen.font.drawText(GameCanvas.screenGraphics, "转职后开放", 20, 220);
                    }
                } else {
                    equipText.draw(20, 220, null);
                }
            }
            // The cursor marks a skill row on the left, or an equipment slot 36 pixels apart
            // starting at x 108.
            if (infoMode < 3) {
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 15, 145 + 18 * infoMode, 0);
            } else {
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 108 + 36 * (infoMode - 3), 159, 0);
            }
        }
    }

    /**
     * Story intro page. introText draws the text, and handleKey with noKey is used as a test.
     * While it is false, a blinking hint and a full-screen tap area mapped to key 53 are shown.
     * Once it is true, the right soft key leaves to the next scene.
     */
    public void drawStageIntro() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("剧 情 介 绍", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        DrawUtil.fillAlpha(10, 23, 221, 282, 16045724, 33);
        game.introText.setColor(10240553);
        game.introText.draw(24, 56, null);
        if (!game.introText.handleKey(GameCanvas.noKey)) {
            if (blinkFrame < 4) {
                GameMain.drawShadowText(GameCanvas.screenGraphics, "点击屏幕直接显示", 120, 290, 17, 16777215, 0);
            }
            blinkFrame++;
            blinkFrame = blinkFrame & 7;
            GameCanvas.addButton(53, 0, 0, 240, 290);
        } else {
            GameScreen.showRightBanner("跳过", -7);
        }
        if (game.introText.handleKey(GameCanvas.noKey) && GameCanvas.pressedKeyPending == -7) {
            // When the intro has finished and the right soft key is pressed, the first stage goes
            // straight to scene 1. The stage 2 tutorial opens scene 8 and holds the script. Every
            // other case sets scrollMode 3 before opening scene 8.
            if (GameScreen.unlockedStage == 1) {
                game.requestScene(1);
            } else {
                if (GameScreen.unlockedStage != 2 || game.stageNumber != 2) {
                    game.scrollMode = 3;
                    game.requestScene(8);
                } else {
                    game.requestScene(8);
                    game.scriptWait = true;
                }
            }
        } else if (GameCanvas.pressedKeyPending == -5 || GameCanvas.pressedKeyPending == 53) {
            // OK (-5 or 53) is passed on to the intro text.
            game.introText.handleKey(GameCanvas.pressedKeyPending);
        }
    }

    /**
     * About screen frame: the header, the back banner and a translucent body panel.
     */
    public void paintAboutScreen() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameScreen.font.drawText(GameCanvas.screenGraphics, "游 戏 关 于", 120, 6, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        GameScreen.showRightBanner("返回", -7);
        DrawUtil.fillAlpha(10, 23, 221, 282, 16045724, 33);
    }

    /**
     * Hero roster of nine cards per page, with the page in subStep. Card idx shows hero idx +
     * subStep * 9 at column idx % 3 and row idx / 3. Page 3 stops after 8 cards, so the 35 heroes
     * 0 to 34 fill four pages. Touch ids 1300 + idx stand for each card.
     */
    public void drawGeneralList() {
        int idx;
        // The stage 2 script at step 2 forces the cursor to card 1.
        if (GameScreen.unlockedStage == 2 && game.stageNumber == 2 && game.scriptStep == 2) {
            selectedIndex = 1;
        }
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("武 将 一 览", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        GameScreen.showLeftBanner("确定", 53);
        GameScreen.showRightBanner("返回", -7);
        idx = 0;
        while (idx < 9) {
            if (subStep == 3 && idx == 8) {
                break;
            }
            drawHeroCard(idx + subStep * 9, 23 + 68 * (idx % 3), 30 + 87 * (idx / 3));
            GameCanvas.addButton(1300 + idx, 23 + 68 * (idx % 3), 30 + 87 * (idx / 3), 55, 75);
            idx++;
        }
        drawOffset = 0;
        if (GameCanvas.currentKey == -3 || GameCanvas.currentKey == 52) {
            drawOffset = 2;
        }
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(39), -drawOffset, 137, 0);
        game.addArrowButton(52, -drawOffset, 137);
        drawOffset = 0;
        if (GameCanvas.currentKey == -4 || GameCanvas.currentKey == 54) {
            drawOffset = 2;
        }
        GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 217 + drawOffset, 137, 2);
        game.addArrowButton(54, 217 - drawOffset, 137);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(38), 21 + selectedIndex % 3 * 68, 30 + 87 * (selectedIndex / 3) + 7, 0);
        // A card that is recruitable but not yet recruited shows the recruit hint instead of the
        // view-info hint. Both blink with blinkFrame 0 to 3.
        if (!game.bubbleVisible && blinkFrame < 4) {
            if (!game.recruited[selectedIndex + subStep * 9] && game.recruitable[selectedIndex + subStep * 9]) {
                GameMain.drawShadowText(GameCanvas.screenGraphics, "收服该武将", 98, 292, 0, 16777215, 0);
            } else {
                GameMain.drawShadowText(GameCanvas.screenGraphics, "点击查看武将信息", 120, 292, 17, 16777215, 0);
            }
        }
        blinkFrame++;
        blinkFrame = blinkFrame & 7;
    }

    /**
     * Sound settings. Three volume bars light up above sound level 1, 59 and 99. The arrows
     * register keys 52 and 54, and blinkFrame is reused as a 2-pixel press nudge.
     */
    public void paintGameSettings() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 3, 240, 18);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawString("游 戏 设 置", 120, 3, 17);
        drawPanelFrame(game.iconSheet.getImage(3), game.iconSheet.getImage(4), 0, 0, 56, 2);
        DrawUtil.fillAlpha(0, 306, 240, 14, 13798400, 100);
        GameScreen.showRightBanner("返回", -7);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(18), 40, 122, 0);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(88), 128, 117, 0);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(89), 147, 112, 0);
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(90), 168, 105, 0);
        if (GameCanvas.soundLevel > 1) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(91), 130, 119, 0);
        }
        if (GameCanvas.soundLevel > 59) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(92), 149, 114, 0);
        }
        if (GameCanvas.soundLevel > 99) {
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(93), 170, 107, 0);
        }
        blinkFrame = 0;
        if (GameCanvas.currentKey == -3 || GameCanvas.currentKey == 52) {
            blinkFrame = 2;
        }
        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(39), 99 - blinkFrame, 119, 0);
        game.addArrowButton(52, 99 - blinkFrame, 119);
        blinkFrame = 0;
        if (GameCanvas.currentKey == -4 || GameCanvas.currentKey == 54) {
            blinkFrame = 2;
        }
        GameCanvas.drawImageAnchored(game.iconSheet.getImage(39), 195 + blinkFrame, 119, 2);
        game.addArrowButton(54, 195 + blinkFrame, 119);
    }

    /**
     * Loads the closing story text into controller.ui, 220 by 310 pixels in white.
     */
    public void showStoryText() {
        game.controller.ui.setText("农民日出而作，日落而息，丰衣足食。商人的生意渐入佳境，市场有序，经济繁荣。司马家族登基之后，执政有方，使得国泰民安，天下的百姓终于远离了这连年的纷争,过着平和、安静的生活。。。");
        game.controller.ui.setSize(220, 310);
        game.controller.ui.setColor(16777215);
    }

    /**
     * Closing story page. A red bar along the bottom grows 240 * animStep / 100 pixels, so frame
     * 50 gives 120. After 100 frames it sets pendingScene 52 and requests scene 9.
     */
    public void drawStoryText() {
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(16711680);
        GameCanvas.screenGraphics.fillRect(0, 317, 240 * animStep / 100, 3);
        game.controller.ui.draw(5, 5, null);
        if (animStep < 100) {
            animStep++;
        } else {
            game.pendingScene = 52;
            game.requestScene(9);
        }
    }

    public static void drawBorderedBox(Image image, int x, int y, int width, int height) {
        drawColoredFrame(image, 14794389, x, y, width, height);
    }

    /**
     * Two nested rectangles in color form a 2-pixel outline, with the corner image placed at each
     * corner.
     */
    public static void drawColoredFrame(Image image, int color, int x, int y, int width, int height) {
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.drawRect(x, y, width, height);
        GameCanvas.screenGraphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        GameCanvas.screenGraphics.drawImage(image, x, y, 0);
        // The same corner image is placed at the other three corners with drawImageAnchored
        // transforms 1, 2 and 3, inside a 2-pixel double outline.
        GameCanvas.drawImageAnchored(image, x, y + height - image.getHeight(), 1);
        GameCanvas.drawImageAnchored(image, x + width - image.getWidth(), y, 2);
        GameCanvas.drawImageAnchored(image, x + width - image.getWidth(), y + height - image.getHeight(), 3);
    }

    /**
     * Frame of one corner tile and one edge tile. cols edge tiles run along the top and bottom,
     * and rows tiles down each side. The outer width is 2 * corner width + cols * edge width, so
     * an 8-pixel corner with a 4-pixel edge and cols 56 gives 240. Side tiles step by the edge
     * width, because the same edge image is drawn with transforms 5 and 6 for the sides.
     */
    public static void drawPanelFrame(Image corner, Image edge, int x, int y, int cols, int rows) {
        GameCanvas.screenGraphics.drawImage(corner, x, y, 0);
        GameCanvas.drawImageAnchored(corner, x, y + rows * edge.getWidth() + corner.getHeight(), 1);
        GameCanvas.drawImageAnchored(corner, x + corner.getWidth() + cols * edge.getWidth(), y, 2);
        GameCanvas.drawImageAnchored(corner, x + corner.getWidth() + cols * edge.getWidth(), y + rows * edge.getWidth() + corner.getHeight(), 3);
        for (int idx = 0; idx < cols; idx++) {
            GameCanvas.screenGraphics.drawImage(edge, x + corner.getWidth() + idx * edge.getWidth(), y, 0);
            GameCanvas.drawImageAnchored(edge, x + corner.getWidth() + idx * edge.getWidth(), y + rows * edge.getWidth() + corner.getHeight() * 2 - edge.getHeight(), 3);
        }
        for (int idx = 0; idx < rows; idx++) {
            GameCanvas.drawImageAnchored(edge, x, y + corner.getHeight() + idx * edge.getWidth(), 6);
            GameCanvas.drawImageAnchored(edge, x + cols * edge.getWidth() + 2 * corner.getWidth() - edge.getHeight(), y + corner.getHeight() + idx * edge.getWidth(), 5);
        }
    }

    /**
     * Like drawPanelFrame but with separate edge tiles. hEdge runs along the top and bottom and
     * vEdge down the sides, so the side steps use vEdge's height.
     */
    public static void drawTiledPanel(Image corner, Image hEdge, Image vEdge, int x, int y, int cols, int rows) {
        GameCanvas.screenGraphics.drawImage(corner, x, y, 0);
        GameCanvas.drawImageAnchored(corner, x, y + rows * vEdge.getHeight() + corner.getHeight(), 1);
        GameCanvas.drawImageAnchored(corner, x + corner.getWidth() + cols * hEdge.getWidth(), y, 2);
        GameCanvas.drawImageAnchored(corner, x + corner.getWidth() + cols * hEdge.getWidth(), y + rows * vEdge.getHeight() + corner.getHeight(), 3);
        for (int idx = 0; idx < cols; idx++) {
            GameCanvas.screenGraphics.drawImage(hEdge, x + corner.getWidth() + idx * hEdge.getWidth(), y, 0);
            GameCanvas.drawImageAnchored(hEdge, x + corner.getWidth() + idx * hEdge.getWidth(), y + rows * vEdge.getHeight() + corner.getHeight() * 2 - hEdge.getHeight(), 3);
        }
        for (int idx = 0; idx < rows; idx++) {
            GameCanvas.screenGraphics.drawImage(vEdge, x, y + corner.getHeight() + idx * vEdge.getHeight(), 0);
            GameCanvas.drawImageAnchored(vEdge, x + cols * hEdge.getWidth() + 2 * corner.getWidth() - vEdge.getWidth(), y + corner.getHeight() + idx * vEdge.getHeight(), 2);
        }
    }

    /**
     * Titled bar with its text centred and 3 pixels below the top in white with a shadow.
     */
    public void drawMenuItem2(int x, int y, int width, boolean vertical, String text) {
        drawTitledBar(game.iconSheet.getImage(5), game.iconSheet.getImage(6), x, y, width, vertical);
        GameMain.drawShadowText(GameCanvas.screenGraphics, text, x + (width >> 1), y + 3, 17, 16777215, 0);
    }

    public void drawTextBox2(int x, int y, int w, int h) {
        drawTextBox(game.iconSheet.getImage(42), game.iconSheet.getImage(43), game.iconSheet.getImage(44), x, y, w, h);
    }

    /**
     * Box filled with color 15840616 and edged with tiles, clipped to the box. Each edge uses size
     * / tile size + 1 tiles, so a 240-pixel side with 16-pixel tiles draws 16 tiles, and the clip
     * trims the spare one. Corners are drawn after the clip is reset, so they lie on top of the
     * edge tiles.
     */
    public void drawTextBox(Image topLeft, Image topRight, Image bottomLeft, int x, int y, int w, int h) {
        GameCanvas.screenGraphics.setColor(15840616);
        GameCanvas.screenGraphics.fillRect(x, y, w, h);
        GameCanvas.screenGraphics.setClip(x, y, w, h);
        int hPos;
        for (hPos = 0; hPos < (w / topRight.getWidth()) + 1; hPos++) {
            GameCanvas.screenGraphics.drawImage(topRight, x + topRight.getWidth() * hPos, y, 0);
            GameCanvas.drawImageAnchored(topRight, x + topRight.getWidth() * hPos, y + h - topRight.getHeight(), 3);
        }
        for (hPos = 0; hPos < (h / bottomLeft.getHeight()) + 1; hPos++) {
            GameCanvas.screenGraphics.drawImage(bottomLeft, x, y + bottomLeft.getHeight() * hPos, 0);
            GameCanvas.drawImageAnchored(bottomLeft, x + w - bottomLeft.getWidth(), y + bottomLeft.getHeight() * hPos, 2);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.drawImage(topLeft, x, y, 0);
        GameCanvas.drawImageAnchored(topLeft, x, y + h - topLeft.getHeight(), 1);
        GameCanvas.drawImageAnchored(topLeft, x + w - topLeft.getWidth(), y, 2);
        GameCanvas.drawImageAnchored(topLeft, x + w - topLeft.getWidth(), y + h - topLeft.getHeight(), 3);
    }

    /**
     * Bar of cap, length / fill width fill tiles, and end cap. The fill is clipped to length - 3
     * along the run. clipRect intersects with the current clip, and the clip is then reset to the
     * full screen before the caps are drawn.
     */
    public static void drawTitledBar(Image cap, Image fill, int x, int y, int length, boolean vertical) {
        int len = length / fill.getWidth();
        if (vertical) {
            GameCanvas.screenGraphics.clipRect(x, y, 240, length - 3);
            for (int i = 0; i < len; i++) {
                GameCanvas.drawImageAnchored(fill, x, y + cap.getWidth() + i * fill.getWidth(), 5);
            }
            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            GameCanvas.drawImageAnchored(cap, x, y, 5);
            GameCanvas.drawImageAnchored(cap, x, y + length - cap.getWidth(), 7);
        } else {
            GameCanvas.screenGraphics.clipRect(x, y, length - 3, 320);
            for (int i = 0; i < len; i++) {
                GameCanvas.screenGraphics.drawImage(fill, x + cap.getWidth() + i * fill.getWidth(), y, 0);
            }
            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            GameCanvas.screenGraphics.drawImage(cap, x, y, 0);
            GameCanvas.drawImageAnchored(cap, x + length - cap.getWidth(), y, 2);
        }
    }

    /**
     * With vertical false the run goes along x: cap, count fills, end cap. The total length is 2 *
     * cap width + count * fill width. With vertical true the same run goes along y.
     */
    public static void drawBar(Image edge, Image fill, int x, int y, int count, boolean vertical) {
        int i;
        if (vertical) {
            GameCanvas.drawImageAnchored(edge, x, y, 5);
            GameCanvas.drawImageAnchored(edge, x, y + edge.getWidth() + count * fill.getWidth(), 7);
            for (i = 0; i < count; i++) {
                GameCanvas.drawImageAnchored(fill, x, y + edge.getWidth() + i * fill.getWidth(), 5);
            }
        } else {
            GameCanvas.screenGraphics.drawImage(edge, x, y, 0);
            GameCanvas.drawImageAnchored(edge, x + edge.getWidth() + count * fill.getWidth(), y, 2);
            for (i = 0; i < count; i++) {
                GameCanvas.screenGraphics.drawImage(fill, x + edge.getWidth() + i * fill.getWidth(), y, 0);
            }
        }
    }

    public static void drawFramedBar(Image cap, Image fill, int x, int y, int count, boolean vertical, boolean flipped) {
        // vertical and flipped choose among drawImageAnchored transforms 4/6 and 1/3. Without
        // flipped the call goes to drawBar.
        if (flipped) {
            if (vertical) {
                GameCanvas.drawImageAnchored(cap, x, y, 4);
                GameCanvas.drawImageAnchored(cap, x, y + cap.getWidth() + count * fill.getWidth(), 6);
                for (int i = 0; i < count; i++) {
                    GameCanvas.drawImageAnchored(fill, x, y + cap.getWidth() + i * fill.getWidth(), 6);
                }
            } else {
                GameCanvas.drawImageAnchored(cap, x, y, 1);
                GameCanvas.drawImageAnchored(cap, x + cap.getWidth() + count * fill.getWidth(), y, 3);
                for (int i = 0; i < count; i++) {
                    GameCanvas.drawImageAnchored(fill, x + cap.getWidth() + i * fill.getWidth(), y, 1);
                }
            }
        } else {
            drawBar(cap, fill, x, y, count, vertical);
        }
    }

    /**
     * offset moves the fill tiles across the run: along x for vertical runs and along y for
     * horizontal ones.
     */
    public static void drawFramedBarOffset(Image cap, Image fill, int x, int y, int count, boolean vertical, boolean flipped, int offset) {
        if (offset == 0) {
            // A nonzero offset shifts only the fill tiles, and the caps stay where they are.
            drawFramedBar(cap, fill, x, y, count, vertical, flipped);
        } else if (flipped) {
            int i;
            if (vertical) {
                GameCanvas.drawImageAnchored(cap, x, y, 4);
                GameCanvas.drawImageAnchored(cap, x, y + cap.getWidth() + count * fill.getWidth(), 6);
                for (i = 0; i < count; i++) {
                    GameCanvas.drawImageAnchored(fill, x + offset, y + cap.getWidth() + i * fill.getWidth(), 6);
                }
            } else {
                GameCanvas.drawImageAnchored(cap, x, y, 1);
                GameCanvas.drawImageAnchored(cap, x + cap.getWidth() + count * fill.getWidth(), y, 3);
                for (i = 0; i < count; i++) {
                    GameCanvas.drawImageAnchored(fill, x + cap.getWidth() + i * fill.getWidth(), y + offset, 1);
                }
            }
        } else {
            int i;
            if (vertical) {
                GameCanvas.drawImageAnchored(cap, x, y, 5);
                GameCanvas.drawImageAnchored(cap, x, y + cap.getWidth() + count * fill.getWidth(), 7);
                for (i = 0; i < count; i++) {
                    GameCanvas.drawImageAnchored(fill, x + offset, y + cap.getWidth() + i * fill.getWidth(), 5);
                }
            } else {
                GameCanvas.screenGraphics.drawImage(cap, x, y, 0);
                GameCanvas.drawImageAnchored(cap, x + cap.getWidth() + count * fill.getWidth(), y, 2);
                for (i = 0; i < count; i++) {
                    GameCanvas.screenGraphics.drawImage(fill, x + cap.getWidth() + i * fill.getWidth(), y + offset, 0);
                }
            }
        }
    }

    /**
     * Loads text into the shared controller.ui box, 200 by 270 pixels in black, sets textX and
     * textY for later drawing, and restarts the dialog growth.
     */
    public void showMessage(String text) {
        game.controller.ui.setColor(0);
        game.controller.ui.setText(text);
        game.controller.ui.setSize(200, 270);
        textX = 20;
        // Lines are 19 pixels. Short texts are pushed down by roughly 2/5 of the unused lines out
        // of 14: 4 lines give ((14 - 4) * 2 / 5) * 19 = 76, so textY is 96. Integer division
        // rounds the line count down first.
        if (game.controller.ui.lineCount > 14) {
            textY = 20;
        } else {
            textY = 20 + ((14 - game.controller.ui.lineCount) * 2 / 5) * 19;
        }
        resetMessageState();
    }

    /**
     * rows is the box height in pixels, and the full-height test uses rows / 19 lines. Short texts
     * still get the same offset as showMessage, counted against 14 lines.
     */
    public void showMessageAt(String text, int rows) {
        game.controller.ui.setText(text);
        game.controller.ui.setColor(0);
        game.controller.ui.setSize(200, rows);
        textX = 20;
        if (game.controller.ui.lineCount > rows / 19) {
            textY = 20;
        } else {
            textY = 20 + ((14 - game.controller.ui.lineCount) * 2 / 5) * 19;
        }
        resetMessageState();
    }

    /**
     * Clears the screen, grows a full-screen dialog with the two soft-key labels, and draws the
     * text loaded by showMessage once the dialog is shown.
     */
    public void showDialog(String leftLabel, String rightLabel) {
        clearScreen();
        showPayDialog(240, 320, 0, leftLabel, rightLabel);
        if (!canInteract || dialogShown) {
            game.controller.ui.setColor(0);
            game.controller.ui.draw(textX, textY, null);
        }
    }

    /**
     * Each of the three offer pages loads its fixed text through showMessage. The matching
     * showYesNo draws it with yes and no labels, and handleBack returns to game.prevScreen on the
     * right soft key.
     */
    public void showStoryIntro() {
        showMessage("乱世三国，只有元宝才能成就真豪杰！立即天降3000元宝，挥斥方遒，只需支付信息费1元，需发送1条短信，1元/条（不含通信费）");
    }

    public void showYesNo() {
        showDialog("是", "否");
    }

    public void handleBack() {
        switch (GameCanvas.pressedKeyPending) {
            case -7:
                game.requestScene(game.prevScreen);
                break;
            default:
                break;
        }
    }

    public void showRechargeIntro2() {
        showMessage("快让我们的小宇宙一起爆发吧！每个武将可激励至五层境界，只需支付信息费1元，需发送1条短信，1元/条（不含通信费）");
    }

    public void showYesNo2() {
        showDialog("是", "否");
    }

    public void handleBack2() {
        switch (GameCanvas.pressedKeyPending) {
            case -7:
                game.requestScene(game.prevScreen);
                break;
            default:
                break;
        }
    }

    public void showExchangeIntro() {
        showMessage("我军始终保持高昂士气，青龙、白虎、朱雀、玄武四大神兽技能无限释放，战场成为你家的收割场，只需支付信息费2元，需发送1条短信，2元/条（不含通信费）");
    }

    public void showYesNo3() {
        showDialog("是", "否");
    }

    public void handleBack3() {
        switch (GameCanvas.pressedKeyPending) {
            case -7:
                game.requestScene(game.prevScreen);
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the growth of showPayDialog. It must run before a new dialog opens, or the dialog
     * appears already full size.
     */
    public void resetMessageState() {
        tapCount = 0;
        dialogShown = false;
    }

    /**
     * Dialog frame that depends on device type. Types 0, 4, 5 and 6 grow the panel 20 pixels per
     * frame when canInteract is set. For a 210-pixel height it is 40, 60 and so on, then 210 on
     * the tenth frame, when dialogShown is set. Types 1 to 3 draw a simple panel at once. Other
     * types draw nothing and leave dialogShown unchanged.
     */
    public void showPayDialog(int f_w, int f_h, int anchor, String f_s, String str2) {
        switch (MenuText.deviceType) {
            case 0:
            case 4:
            case 5:
            case 6:
                if (canInteract) {
                    // the dialog grows by 20 pixels a frame until it reaches its full height
                    game.controller.drawFramedPanel(f_w, f_h < 40 + tapCount * 20 ? f_h : 40 + tapCount * 20, anchor, f_s, str2, dialogShown);
                    if (f_h > 40 + tapCount * 20) {
                        tapCount++;
                    } else {
                        dialogShown = true;
                    }
                } else {
                    game.controller.drawConfirmPanel(f_w, f_h, anchor, f_s, str2);
                    dialogShown = true;
                }
                break;
            case 1:
            case 2:
            case 3:
                dialogShown = true;
                game.controller.drawSimplePanel(f_w, f_h, anchor, f_s, str2);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the first SMS text. Types 0 and 4 to 6 go straight to the dialog phase in a 200-pixel
     * box. Types 1 to 3 start the progress-bar phase in a 280-pixel box.
     */
    public void setMessageBoxes() {
        switch (MenuText.deviceType) {
            case 0:
            case 4:
            case 5:
            case 6:
                showMessageAt(game.controller.smsTexts[0], 200);
                pendingMode = 1;
                break;
            case 1:
            case 2:
            case 3:
                pendingMode = 0;
                shotCounter = 0;
                showMessageAt(game.controller.smsTexts[0], 280);
                break;
            default:
                break;
        }
    }

    /**
     * Offer sequence. Types 0 and 4 to 6 show a full-screen confirm panel, whose confirm label
     * appears only while controller.ui is visible, plus badges, a blinking hint and the text.
     * Types 1 to 3 first show a 31-frame progress bar, then a yes/no dialog.
     */
    public void paintMessageSequence() {
        game.controller.drawBackdrop();
        switch (MenuText.deviceType) {
            case 0:
            case 4:
            case 5:
            case 6:
                if (game.controller.ui.isVisible()) {
                    game.controller.drawConfirmPanel(240, 320, 0, "确认", "返回");
                } else {
                    game.controller.drawConfirmPanel(240, 320, 0, "", "返回");
                }
                dialogShown = true;
                drawCardRow(120, 30);
                if (loginFrame < 4) {
                    GameScreen.drawGradientText("貂蝉妹妹等待你的营救", 120, game.badgeSheet.getImage(2).getHeight() + 10, 16777215, 16770821, 16770821, 16770821, 17);
                }
                loginFrame++;
                loginFrame = loginFrame & 7;
                GameCanvas.screenGraphics.setColor(0);
                game.controller.ui.draw(20, game.badgeSheet.getImage(2).getHeight() + 10 + 4 + 19, null);
                break;
            case 1:
            case 2:
            case 3:
                if (pendingMode == 0) {
                    showPayDialog(240, 318, -1, "", "");
                    drawCardRow(120, 30);
                    // setColor(int) in MIDP uses only the low 24 bits, so -16777216 draws black.
                    GameCanvas.screenGraphics.setColor(-16777216);
                    // The bar grows 240 * shotCounter / 30 pixels, so frame 15 gives 120. After
                    // shotCounter passes 30 the dialog phase starts.
                    GameCanvas.screenGraphics.fillRect(0, 318, 240 * shotCounter / 30, 2);
                    if (shotCounter > 30) {
                        pendingMode = 1;
                    }
                    shotCounter++;
                } else if (game.controller.ui.isVisible()) {
                    showDialog("是", "否");
                } else {
                    showDialog("", "否");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Badge group centred on x. Types 0, 1, 2, 4, 5 and 6 draw the base badge and a blinking pair
     * on blinkCounter 0 to 2. Type 3 draws only the base. The blinkCounter it advances is shared
     * with other screens.
     */
    public void drawCardRow(int x, int y) {
        switch (MenuText.deviceType) {
            case 0:
            case 1:
            case 5:
            case 6:
                GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(2), x, y, 17);
                if (blinkCounter < 3) {
                    GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(4), x - 10, y + 46, 0);
                    GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(3), x + 14, y + 18, 0);
                } else {
                    GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(3), x + 14, y + 18, 0);
                }
                break;
            case 2:
            case 4:
                GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(2), x, y, 17);
                if (blinkCounter < 3) {
                    GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(4), x - 10, y + 46, 0);
                    GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(3), x + 14, y + 18, 0);
                } else {
                    GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(3), x + 14, y + 18, 0);
                }
                break;
            case 3:
                GameCanvas.screenGraphics.drawImage(game.badgeSheet.getImage(2), x, y, 17);
                break;
            default:
                break;
        }

        blinkCounter++;
        blinkCounter = blinkCounter & 7;
    }

    /**
     * Centres image at the top of the screen, 4 pixels down.
     */
    public void drawTitleImage(Image image, String title) {
        GameCanvas.screenGraphics.drawImage(image, 120, 4, 17);
    }

    /**
     * Sets up the four-item shop menu. With width 130, x offset 15 and 33-pixel rows it starts at
     * x ((240 - 130) >> 1) + 15 = 70 and y (320 - 132) >> 1 = 94.
     */
    public void loadShopTitle() {
        setupMenu(4, 15, 0, 130, 33, shopItemNames, 0, game.iconSheet.getImage(7));
        try {
            shopTitleImage = Image.createImage("/challenge/0011.png");
        } catch (IOException ex) {
            Logger.log("cant find headshop title");
        }
    }

    public void drawShop() {
        clearScreen();
        drawHeader();
        drawTitleImage(shopTitleImage, "商店");
        showBottomButtons("确定", "返回");
        drawMenuList();
    }

    /**
     * Choice 0 opens the shop scene and choices 1 to 3 open a pay alert. Choices 2 and 3 show a
     * notice instead when their GameMain flag is already set.
     */
    public void handleShopChoice() {
        switch (pendingChoice) {
            case 0:
                game.requestScene(4);
                break;
            case 1:
                game.controller.goToState(17);
                game.controller.setSmsEvent((byte) 0, (byte) 1);
                break;
            case 2:
                if (GameMain.activatedJili) {
                    game.showDialog("该功能已开启");
                } else {
                    game.controller.goToState(17);
                    game.controller.setSmsEvent((byte) 0, (byte) 2);
                }
                break;
            case 3:
                if (GameMain.activatedFullCourage) {
                    game.showDialog("该功能已开启");
                } else {
                    game.controller.goToState(17);
                    game.controller.setSmsEvent((byte) 0, (byte) 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters. handleChoice resets pendingChoice and fills it only on a confirming key or
     * tap, so handleShopChoice acts in that frame only. The right soft key returns to scene 1
     * unpaused.
     */
    public void handleShopInput() {
        handleChoice(GameCanvas.pressedKeyPending);
        switch (GameCanvas.pressedKeyPending) {
            case -7:
                game.requestScene(1);
                game.paused = false;
                break;
            default:
                break;
        }
        handleShopChoice();
    }

    /**
     * Sets up the three-item challenge menu. With width 130 and 40-pixel rows it starts at x 55
     * and y ((320 - 120) >> 1) - 20 = 80.
     */
    public void loadChallengeMenu() {
        setupMenu(3, 0, -20, 130, 40, challengeNames, 0, game.iconSheet.getImage(7));
        try {
            challengeTitle = Image.createImage("/challenge/0007.png");
        } catch (IOException ex) {
            Logger.log("cant find challenge menu title img");
        }
    }

    public void clearChallengeImage() {
        challengeTitle = null;
    }

    public void drawChallengeMenu() {
        clearScreen();
        drawHeader();
        drawTitleImage(challengeTitle, "挑战");
        showBottomButtons("确定", "返回");
        drawMenuList();
    }

    /**
     * The right soft key restores game.prevScreen and GameMain.prevState. A confirmed choice 0
     * starts a local endless run in scene 0. Choice 1 sets netChallenge and opens scene 29. Choice
     * 2 opens scene 37.
     */
    public void handleChallengeMenuKey() {
        handleChoice(GameCanvas.pressedKeyPending);
        switch (GameCanvas.pressedKeyPending) {
            case -7:
                game.requestScene(game.prevScreen);
                game.controller.goToState(GameMain.prevState);
                break;
            default:
                break;
        }
        switch (pendingChoice) {
            case 0:
                game.endlessMode = true;
                game.requestScene(0);
                GameScreen.netChallenge = false;
                break;
            case 1:
                GameScreen.netChallenge = true;
                game.requestScene(29);
                Logger.log("gm.gs.qqnetcode is null");
                break;
            case 2:
                game.requestScene(37);
                Logger.log("gm.gs.qqnetcode is null");
                break;
            default:
                break;
        }
    }

    /**
     * Configures the static menu and centres it. x = ((240 - width) >> 1) + offsetX and y = ((320
     * - itemHeight * count) >> 1) + offsetY. The slide lasts 5 + count frames at (240 - startX) /
     * 5 pixels per frame. For example, 3 items at x 55 move 37 pixels over 8 frames.
     */
    public void setupMenu(int count, int offsetX, int offsetY, int width, int itemHeight, String[] items, int selected, Image icon) {
        menuCount = count;
        menuX = offsetX;
        menuY = offsetY;
        menuWidth = width;
        menuItemHeight = itemHeight;
        menuItems = items;
        menuSelected = selected;
        menuIcon = icon;
        pendingChoice = -1;
        menuStartX = ((240 - width) >> 1) + offsetX;
        menuStartY = ((320 - itemHeight * count) >> 1) + offsetY;
        itemTextHeight = 20;
        slideProgress = 0;
        slideFrames = 5 + count;
        slideStepPx = (240 - menuStartX) / 5;
    }

    /**
     * Item i starts at 240 + i * step and moves left one step per frame, stopping at menuStartX.
     * Later items therefore arrive one frame after the previous one. Each tap area is centred on
     * the 20-pixel text line within its row height.
     */
    public void drawMenuList() {
        for (int i = 0; i < menuCount; i++) {
            if (slideProgress < slideFrames) {
                drawMenuItem(menuStartX > 240 + i * slideStepPx - slideProgress * slideStepPx ? menuStartX : 240 + i * slideStepPx - slideProgress * slideStepPx, menuStartY + i * menuItemHeight, menuWidth, menuItems[i], 3, menuSelected == i, menuIcon);
            } else {
                drawMenuItem(menuStartX, menuStartY + i * menuItemHeight, menuWidth, menuItems[i], 3, menuSelected == i, menuIcon);
            }
            GameCanvas.addButton(1000 + i, menuStartX, menuStartY + i * menuItemHeight - (menuItemHeight - itemTextHeight >> 1), menuWidth, menuItemHeight);
        }
        if (slideProgress < slideFrames) {
            slideProgress++;
        }
    }

    /**
     * Key codes are read from pressedKeyPending. OK (-6, -5 or 53) confirms, and down and up wrap
     * the cursor. The key parameter is used only for touch ids 1000 to 9999: a tap on another item
     * selects it and returns with no choice, and a tap on the selected item confirms it.
     */
    public void handleChoice(int key) {
        pendingChoice = -1;
        switch (GameCanvas.pressedKeyPending) {
            case -6:
            case -5:
            case 53:
                pendingChoice = menuSelected;
                break;
            case -2:
            case 56:
                menuSelected = GameCanvas.wrapIncrement(menuSelected, menuCount, true);
                GameMain.playSound("choose");
                break;
            case -1:
            case 50:
                menuSelected = GameCanvas.wrapDecrement(menuSelected, menuCount, true);
                GameMain.playSound("choose");
                break;
            default:
                break;
        }
        if (key > 999 && key < 10000) {
            if (key - 1000 != menuSelected) {
                menuSelected = key - 1000;
                return;
            }
            pendingChoice = menuSelected;
        }
    }

    /**
     * Types 0, 2, 4, 5 and 6 draw a titled bar, shifted 5 pixels left with icon when selected.
     * Types 1 and 3 draw text only, red when selected and white otherwise.
     */
    public void drawMenuItem(int x, int y, int width, String text, int style, boolean selected, Image icon) {
        switch (MenuText.deviceType) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
                if (selected) {
                    drawMenuItem2(x - 5, y, width, false, text);
                    GameCanvas.screenGraphics.drawImage(icon, x - 8, y + 5, 24);
                } else {
                    drawMenuItem2(x, y, width, false, text);
                }
                break;
            case 1:
            case 3:
                if (selected) {
                    GameMain.drawShadowText(GameCanvas.screenGraphics, text, x + (width >> 1), y, 17, 16711680, 0);
                } else {
                    GameMain.drawShadowText(GameCanvas.screenGraphics, text, x + (width >> 1), y, 17, 16777215, 0);
                }
                break;
            default:
                break;
        }
    }

    public void clearScreen() {
        GameCanvas.screenGraphics.setColor(16761619);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
    }

    public void drawHeader() {
        GameCanvas.screenGraphics.setColor(156, 66, 41);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 24);
        drawBorderedBox(game.iconSheet.getImage(3), 0, 0, 240, 23);
    }

    /**
     * Tap areas are registered only for non-empty labels. The texts are anchored 36 (LEFT|BOTTOM)
     * at x 2 and 40 (RIGHT|BOTTOM) at x 238.
     */
    public void showBottomButtons(String leftLabel, String rightLabel) {
        drawBottomBar();
        if (!leftLabel.equals("")) {
            GameCanvas.addButton(-6, 0, 300, 40, 20);
        }
        if (!rightLabel.equals("")) {
            GameCanvas.addButton(-7, 200, 300, 40, 20);
        }
        GameMain.drawShadowText(GameCanvas.screenGraphics, leftLabel, 2, 320, 36, 16777215, 0);
        GameMain.drawShadowText(GameCanvas.screenGraphics, rightLabel, 238, 320, 40, 16777215, 0);
    }

    /**
     * Types 0 and 4 draw a tiled bar. Types 1, 2, 3 and 6 draw a flat 20-pixel strip with a light
     * line. Type 5 draws nothing.
     */
    public void drawBottomBar() {
        switch (MenuText.deviceType) {
            case 0:
            case 4:
                drawTitledBar(game.iconSheet.getImage(1), game.iconSheet.getImage(2), 0, 320 - game.iconSheet.image.getHeight(), 240, false);
                break;
            case 1:
                GameCanvas.screenGraphics.setColor(13798400);
                GameCanvas.screenGraphics.fillRect(0, 300, 240, 20);
                GameCanvas.screenGraphics.setColor(12303291);
                GameCanvas.screenGraphics.drawLine(0, 302, 240, 302);
                break;
            case 2:
                GameCanvas.screenGraphics.setColor(13798400);
                GameCanvas.screenGraphics.fillRect(0, 300, 240, 20);
                GameCanvas.screenGraphics.setColor(12303291);
                GameCanvas.screenGraphics.drawLine(0, 302, 240, 302);
                break;
            case 3:
                GameCanvas.screenGraphics.setColor(13798400);
                GameCanvas.screenGraphics.fillRect(0, 300, 240, 20);
                GameCanvas.screenGraphics.setColor(12303291);
                GameCanvas.screenGraphics.drawLine(0, 302, 240, 302);
                break;
            case 6:
                GameCanvas.screenGraphics.setColor(13798400);
                GameCanvas.screenGraphics.fillRect(0, 300, 240, 20);
                GameCanvas.screenGraphics.setColor(12303291);
                GameCanvas.screenGraphics.drawLine(0, 302, 240, 302);
                break;
            default:
                break;
        }
    }

    /**
     * Number of true entries in game.recruited.
     */
    public int countHeroes() {
        int count = 0;
        for (int i = 0; i < game.recruited.length; i++) {
            if (game.recruited[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts recruited heroes whose recruit price in UnitTable.recruitPrices is nonzero. That table
     * must be at least as long as game.recruited.
     */
    public int countServedHeroes() {
        int count = 0;
        for (int i = 0; i < game.recruited.length; i++) {
            if (game.recruited[i] && UnitTable.recruitPrices[i] != 0) {
                count++;
            }
        }
        return count;
    }

    public int getGold() {
        return goldTotal;
    }

    /**
     * Score is heroes * rounds + goldTotal / 100 + paid heroes * stage * rounds. For example, 10
     * heroes, 20 rounds, 1500 gold, 3 paid heroes and stage 5 give 200 + 15 + 300 = 515.
     */
    public int getChallengeScore() {
        return countHeroes() * game.roundCounter + getGold() / 100 + countServedHeroes() * GameScreen.unlockedStage * game.roundCounter;
    }

    /**
     * Returns 0 when challenges are disabled. Because + binds tighter than >>, the record case is
     * ((rounds + paid heroes + stage) >> 2) + 10. For 20, 3 and 5 that gives 28 >> 2 = 7, plus 10
     * = 17. Otherwise the sum plus 10 is returned, which is 38 here.
     */
    public int getYuanbaoReward() {
        int result = 0;
        if (GameMain.netReady) {
            if (game.controller.challenge.net.result.score > game.controller.challenge.net.user.maxScore) {
                result = (game.roundCounter + countServedHeroes() + GameScreen.unlockedStage >> 2) + 10;
            } else {
                result = game.roundCounter + countServedHeroes() + GameScreen.unlockedStage + 10;
            }
        }
        return result;
    }

    /**
     * Starts the network setup and loads the title once. Mode 0 sends request 1001 and shows a
     * connecting message when no user is known. Otherwise it sets detailState 1 and lists the
     * user's details. Mode 1 lists the details and needs a non-null user. Mode 2 shows a
     * connection error.
     */
    public void loadPlayerInfo(int mode) {
        GameMain.setupNet();
        if (playerInfoTitle == null) {
            try {
                playerInfoTitle = Image.createImage("/challenge/0006.png");
            } catch (Exception e) {
                Logger.log("cant find  challenge menu title");
            }
        }
        switch (mode) {
            case 0:
                game.controller.challenge.net.state = 1;
                if (game.controller.challenge.net.user == null) {
                    game.controller.challenge.net.requester.send(1001);
                    showMessage("网络连接中");
                } else {
                    detailState = 1;
                    // Gender 1 selects the first label and any other value the second.
                    showMessageAt("\n昵称:    " + game.controller.challenge.net.user.nickname + "\n年龄:    " + game.controller.challenge.net.user.age + "\n姓别:    " + (game.controller.challenge.net.user.gender == 1 ? "女" : "男") + "\n最高分数: " + game.controller.challenge.net.user.maxScore + "\n武将人数：" + countHeroes() + "\n收服武将：" + countServedHeroes() + "\n元宝：    " + GameScreen.ingot, 280);
                }
                break;
            case 1:
                showMessageAt("\n昵称:    " + game.controller.challenge.net.user.nickname + "\n年龄:    " + game.controller.challenge.net.user.age + "\n姓别:    " + (game.controller.challenge.net.user.gender == 1 ? "女" : "男") + "\n最高分数: " + game.controller.challenge.net.user.maxScore + "\n武将人数：" + countHeroes() + "\n收服武将：" + countServedHeroes() + "\n元宝：    " + GameScreen.ingot, 280);
                break;
            case 2:
                showMessage("网络连接错误。");
                break;
            default:
                break;
        }
    }

    public void clearPlayerImage() {
        playerInfoTitle = null;
    }

    /**
     * Header, title and the text from loadPlayerInfo inside a 270-pixel dialog. detailState
     * chooses which bottom buttons are offered. The text is drawn 23 pixels below textY to clear
     * the header.
     */
    public void paintPlayerInfo() {
        clearScreen();
        drawHeader();
        drawTitleImage(playerInfoTitle, "玩家信息");
        showBottomButtons("确认", "返回");
        switch (detailState) {
            case 0:
                showPayDialog(240, 270, 0, "", "");
                showBottomButtons("", "");
                break;
            case 1:
                showPayDialog(240, 270, 0, "", "");
                showBottomButtons("", "返回");
                break;
            case 2:
                showPayDialog(240, 270, 0, "", "");
                showBottomButtons("重试", "返回");
                break;
            default:
                break;
        }
        if (!canInteract || dialogShown) {
            GameCanvas.screenGraphics.setColor(0);
            game.controller.ui.draw(textX, textY + 23, null);
        }
    }

    /**
     * With the details shown (state 1), back returns to state 2. In the error state (2), back
     * returns to state 2 and scene 28, and OK or the left soft key retries with mode 0.
     */
    public void handlePlayerInfoKey() {
        switch (detailState) {
            case 1:
                switch (GameCanvas.pressedKeyPending) {
                    case -7:
                        System.out.println(" out of self info 111111111111111111111111111111   =============" + GameMain.state);
                        game.controller.goToState(2);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (GameCanvas.pressedKeyPending) {
                    case -7:
                        game.controller.goToState(2);
                        game.requestScene(28);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        loadPlayerInfo(0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the exchange with the full ingot balance selected and the game paused. Arrow positions
     * come from the image size, so a 20x10 arrow gives x 120 and an upper y of 133.
     */
    public void loadExchangeImage() {
        exchangeAmount = GameScreen.ingot;
        game.paused = true;
        resetMessageState();
        try {
            exchangeImage = Image.createImage("/challenge/0010.png");
        } catch (IOException e) {
            System.out.println("cant find /challenge/0010.png");
        }
        arrowX = 130 - (exchangeImage.getWidth() >> 1);
        upArrowY = 148 - exchangeImage.getHeight() - 5;
        downArrowY = 173;
    }

    public void clearExchangeImage() {
        game.paused = false;
        exchangeImage = null;
    }

    /**
     * Exchange panel. After the dialog grows, it shows the ingots to spend and the gold to gain at
     * 10 gold per ingot, between two bouncing arrows.
     */
    public void paintExchange() {
        animFrame++;
        if (animFrame > 1) {
            animFrame = 0;
        }
        DrawUtil.fillAlpha(0, 0, 240, 320, 0, 50);
        showPayDialog(160, 200, 0, "兑换", "返回");
        if (canInteract && !dialogShown) {
            Logger.log("opening canvas");
        } else {
            GameMain.drawShadowText(GameCanvas.screenGraphics, "元宝兑换金钱", 120, 85, 17, GameMain.highlightColor, GameMain.shadowColor);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "所用元宝", 65, 102, 0, GameMain.highlightColor, GameMain.shadowColor);
            GameMain.drawShadowText(GameCanvas.screenGraphics, "所得金钱", 65, 194, 0, GameMain.highlightColor, GameMain.shadowColor);
            GameMain.drawBouncing(exchangeImage, 1, 0, arrowX, upArrowY);
            GameMain.drawBouncing(exchangeImage, 1, 1, arrowX, downArrowY);
            GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(74), 165, 148, 0);
            GameCanvas.screenGraphics.setColor(GameMain.highlightColor);
            GameCanvas.screenGraphics.fillRect(105, 148, 50, 20);
            GameCanvas.screenGraphics.setColor(16777215);
            GameCanvas.screenGraphics.drawString("" + exchangeAmount, 130, 148, 17);
            GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(76), 165, 217, 0);
            GameCanvas.screenGraphics.setColor(GameMain.highlightColor);
            GameCanvas.screenGraphics.fillRect(105, 217, 50, 20);
            GameCanvas.screenGraphics.setColor(16777215);
            GameCanvas.screenGraphics.drawString("" + exchangeAmount * 10, 130, 217, 17);
        }
    }

    /**
     * Reads the held key in currentKey, gated by animFrame. Right soft key leaves to scene 1. Left
     * soft key spends the ingots for ten times as much gold, saves, and returns to prevScreen with
     * a notice.
     */
    public void handleExchangeKey() {
        if (animFrame != 0) {
            return;
        }
        switch (GameCanvas.currentKey) {
            case -7:
                game.requestScene(1);
                break;
            case -6:
                GameScreen.ingot -= exchangeAmount;
                GameScreen.gold += exchangeAmount * 10;
                game.saveGame();
                game.requestScene(game.prevScreen);
                game.showDialog("兑换成功");
                break;
            case -2:
            case 56:
                // Down adds 10 and wraps. With 25 ingots, 20 goes to 25 by clamping, and 25 goes
                // to 0 because 35 equals 25 + 10.
                exchangeAmount += 10;
                if (exchangeAmount == GameScreen.ingot + 10) {
                    exchangeAmount = 0;
                } else if (exchangeAmount > GameScreen.ingot) {
                    exchangeAmount = GameScreen.ingot;
                }
                break;
            case -1:
            case 50:
                // Up subtracts 10 and wraps. 0 goes to the full balance, and 5 clamps to 0.
                exchangeAmount -= 10;
                if (exchangeAmount == -10) {
                    exchangeAmount = GameScreen.ingot;
                } else if (exchangeAmount < 0) {
                    exchangeAmount = 0;
                }
                break;
            default:
                break;
        }
    }
}
