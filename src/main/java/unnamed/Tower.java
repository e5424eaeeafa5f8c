/*
 * Models one placed unit on the battle map. It picks an enemy inside its tile range, plays
 * directional attack animations, applies damage and status effects, and earns experience and
 * levels. The constructor sets the shared statics; initByType then picks animations and stats by
 * type and ends in recalcStats. recalcStats derives bonuses and attack interval and, for roles
 * other than 4, rebuilds the diamond range map via setPosition, buildRangeCircle and
 * updateRangeTiles. update sends each tick to one routine per role, sharing target, attacking,
 * cooldown and attackFrame. render draws the unit and its effects and advances every animation
 * position and the cooldown.
 */
package unnamed;

/**
 * Both update and render must run each frame. render is the only place that advances
 * currentAnim.position and cooldown, and the role routines called from update read those values to
 * decide when an attack starts, lands or ends. update returns at once while game.paused is set;
 * render still draws then but advances nothing.
 */
public class Tower implements Updatable {

    /**
     * Created by whichever Tower is constructed first, with that tower as its first argument, and
     * then shared by every tower through the static field. render and the cannon and crossbow code
     * call setFrame on it right before each draw, so its current frame only means something
     * directly after such a call.
     */
    public static DataCache dataCache = null;
    /**
     * Taken from the first constructor call only; later game_ref arguments are ignored while this
     * is non-null. initByType reads game.generals through it, so it has to be set before
     * initByType runs, which the constructor does.
     */
    public static GameScreen game = null;
    /**
     * The same General object as game.generals[typeId], not a separate one. Changes this class
     * makes to level, exp, attack, skills[0], imageId and range are seen by anything else that
     * reads that array entry.
     */
    public General stats = null;
    /**
     * Directional animation sets picked by initByType. The lunge set is assigned only for the
     * group that includes types 1, 13 and 18, and updateMelee plays it while lunging. currentAnim
     * is whichever one render draws and advances; code that switches it generally resets its
     * position to start as well.
     */
    public Animation idleAnim, walkLeftAnim, walkDownAnim, walkUpAnim, walkRightAnim,
            attackLeftAnim, attackDownAnim, attackUpAnim, attackRightAnim,
            lungeLeftAnim, lungeDownAnim, lungeUpAnim,
            lungeRightAnim, deathAnim, currentAnim;
    /**
     * facing follows the switches below: 0 up, 1 down, 2 left, 3 right, and updateMelee writes 9
     * once the unit is back home. drawX and drawY are where the unit is drawn and move during a
     * melee chase; worldX and worldY are its home pixel position. range counts tiles from the home
     * tile to the edge of the diamond.
     */
    public int facing, drawX, drawY, moveSpeed,
            promotionLevel, range;
    /**
     * tier is set only for types 19, 33, 11 and 14, from the same level thresholds 15 and 30, and
     * decides how many cell sets buildTierMap marks. role selects the routine in update and many
     * branches in render and recalcStats; type 0 is fixed at 2, the others copy stats.unitClass.
     */
    public int tier, role;
    public int typeId, worldX, worldY;
    /**
     * Once true, setPosition stops moving the home and draw positions and only recomputes the tile
     * origin. render also requires it before showing the burn effect of a role 7 unit.
     */
    public boolean ready = false;
    /**
     * Set by findTarget and cleared by the role routines when an attack ends. findTarget only
     * swaps it for an enemy with greater progress, so a chosen enemy stays the target after
     * leaving range until an attack routine clears it.
     */
    private Enemy target = null;
    private boolean attacking = false;
    /**
     * cooldown counts unpaused render calls since the last attack reset it, capped at
     * attackInterval, and every role routine starts an attack only when cooldown has reached
     * attackInterval.
     */
    private int attackInterval, cooldown = 0;
    /**
     * Grid of cell codes: 0 outside range, 1 in range, 2 in range but behind a blocking map tile,
     * 3 splash. Roles other than 4 use the (2*range+1)-square diamond from buildRangeCircle,
     * indexed col + row * (2*range+1); role 4 reads it as the 12-by-11 grid buildTierMap fills,
     * indexed col + row * 12.
     */
    private int[] tileMap;
    public boolean showRange;
    /**
     * Map tile coordinates of cell (0, 0) of tileMap, set by setPosition. Adding a cell's column
     * or row gives its map tile; subtracting the origin from an enemy's tile gives the cell to
     * look up.
     */
    public int tileOriginX;
    public int tileOriginY;
    /**
     * Projectile animation that render draws at shotX, shotY while non-null. updateCrossbow sets
     * it to one of the four shot animations by facing and clears it on impact; updateCannon draws
     * its shots itself and only borrows shotX and shotY.
     */
    public Animation activeShot;
    public Animation shotSmall, shotLarge,
            shotFast, shotMagic;
    public int shotX, shotY;
    public Animation explosionAnim;
    /**
     * How many tiles out from the home tile drawRange currently reveals. It moves one step per
     * drawRange call, toward range while showRange is set and toward 0 otherwise, which animates
     * showing and hiding the range.
     */
    private int rangeExpand = 0;
    /**
     * Effect animations drawn from Effects.cache by render. initByType recreates all of them on
     * every call, including the rerun during ascension.
     */
    private Animation attackBuffEffect,
            speedBuffEffect, expBuffEffect, expBuffGlow,
            burnEffect, levelUpEffect, levelUpGlow;
    /**
     * The ascension pair is created in the constructor, not in initByType, because render reruns
     * initByType partway through the ascension animation; recreating them there would replace the
     * animations while they play.
     */
    private Animation evolveEffect, evolveGlow,
            ascendEffect, ascendGlow;
    /**
     * Flags that make render play an effect. gainExp sets levelingUp or ascending, and render
     * clears each when its glow animation runs past its last frame, applying the promotion or
     * ascension on the way. render clears boosted once game.boostTicks reaches 0.
     */
    public boolean levelingUp, promoting, boosted,
            ascending;
    /**
     * bonusDamage, bonusSpeed and bonusRange are rebuilt from zero by recalcStats. roll is shared
     * scratch: render stores a vertical offset in it, and the attack routines store a random
     * percentage, an area radius or an experience reward in it, so its value only holds inside the
     * block that set it.
     */
    public int bonusDamage, bonusSpeed, bonusRange, roll;
    /**
     * Buffs set on this unit by support towers in updateDancer and updateTrap. The first three act
     * only through recalcStats; expBuff also adds a tenth to each kill reward and shows its effect
     * in render.
     */
    public boolean attackBuff = false, speedBuff = false,
            expBuff = false, rangeBuff = false;
    /**
     * Counts updates spent in the idle animation by the dancer and trap routines. It stops rising
     * while the attack animation plays and is reset to 0 when that animation finishes.
     */
    private int behaviourTimer = 0;
    /**
     * Impact animations for the cannon. Their frame is start + attackFrame - 8 from attackFrame 8
     * onward, with hitHigh used from level 30.
     */
    private Animation hitLow = new Animation(229, 3),
            hitHigh = new Animation(226, 3);
    /**
     * updateCannon counts the flight and impact of a shot with it, from 1 up to 10. updateTrap
     * reuses it to count finished passes of its attack animation. Each routine returns it to 0
     * when done.
     */
    private int attackFrame = 0;
    /**
     * Pixel position of the bombard's target, copied when the attack starts, so the explosion
     * lands where the enemy was then rather than following it.
     */
    private int targetX, targetY;

    /**
     * Created on the first bombard attack and kept only so that its getSprite can supply the two
     * explosion images.
     */
    private Enemy effectSprite;
    /**
     * Armed by updateCrossbow when an attack starts and a skill roll succeeds; applied to the
     * target and cleared when the arrow lands.
     */
    public boolean poisonShotFlag = false, stunShotFlag = false;
    /**
     * True while updateMelee plays a lunge, which hits three times with no skill effects instead
     * of the normal strike.
     */
    private boolean lunging = false;

    /**
     * Order matters here: game must be set before initByType, which reads game.generals, and
     * typeId before it too, because initByType ends in recalcStats, which passes typeId to game's
     * per-type bonus calculations.
     */
    public Tower(int unitType, int facing, GameScreen game_ref) {
        if (dataCache == null) {
            dataCache = new DataCache(this, "npcdata", 0x28);
        }
        if (game == null) {
            game = game_ref;
        }
        this.facing = facing;
        typeId = unitType;
        ascendEffect = new Animation(0x4d, 0xb);
        ascendGlow = new Animation(0x58, 0xb);
        initByType(unitType);
    }

    /**
     * Each case group takes ten consecutive GameData.battleSlots entries from a base index. The
     * base is idle, base+1 to base+4 are attack down, up, left and right, base+5 to base+8 are
     * walk down, up, left and right, and base+9 is death. For base 80 that makes attackLeftAnim
     * slot 83. render reruns this method during ascension, so everything assigned here is reset
     * then.
     */
    private void initByType(int type) {
        switch (type) {
            case 0:
                idleAnim = GameData.battleSlots[110];
                walkLeftAnim = GameData.battleSlots[117];
                walkRightAnim = GameData.battleSlots[118];
                walkUpAnim = GameData.battleSlots[116];
                walkDownAnim = GameData.battleSlots[115];
                attackLeftAnim = GameData.battleSlots[113];
                attackRightAnim = GameData.battleSlots[114];
                attackUpAnim = GameData.battleSlots[112];
                attackDownAnim = GameData.battleSlots[111];
                deathAnim = GameData.battleSlots[119];
                // Type 0 is the only type whose role is fixed here instead of being taken from
                // stats.unitClass.
                stats = game.generals[type];
                moveSpeed = 10;
                role = 2;
                range = stats.range;
                attackInterval = GameData.attackIntervals[type];
                break;

            case 23:
            case 25:
            case 31:
            case 1:
            case 13:
            case 18:
            case 20:
            case 21:
            case 22:
            case 27:
            case 32:
                stats = game.generals[type];
                idleAnim = GameData.battleSlots[80];
                walkLeftAnim = GameData.battleSlots[87];
                walkRightAnim = GameData.battleSlots[88];
                walkUpAnim = GameData.battleSlots[86];
                walkDownAnim = GameData.battleSlots[85];
                attackLeftAnim = GameData.battleSlots[83];
                attackRightAnim = GameData.battleSlots[84];
                attackUpAnim = GameData.battleSlots[82];
                attackDownAnim = GameData.battleSlots[81];
                deathAnim = GameData.battleSlots[89];
                // Only this group gets lunge animations, which updateMelee plays when skill 27
                // triggers a lunge. The right-facing lunge is built with an extra argument of 2,
                // as shotLarge is below.
                lungeLeftAnim = new Animation(0x1bf, 0xa);
                lungeRightAnim = new Animation(0x1bf, 0xa, 2);
                lungeUpAnim = new Animation(0x1b5, 0xa);
                lungeDownAnim = new Animation(0x1c9, 0xa);
                moveSpeed = 10;
                role = stats.unitClass;
                range = stats.range;
                attackInterval = GameData.attackIntervals[type];
                break;

            case 10:
            case 34:
            case 2:
                stats = game.generals[type];
                idleAnim = GameData.battleSlots[90];
                walkLeftAnim = GameData.battleSlots[97];
                walkRightAnim = GameData.battleSlots[98];
                walkUpAnim = GameData.battleSlots[96];
                walkDownAnim = GameData.battleSlots[95];
                attackLeftAnim = GameData.battleSlots[93];
                attackRightAnim = GameData.battleSlots[94];
                attackUpAnim = GameData.battleSlots[92];
                attackDownAnim = GameData.battleSlots[91];
                deathAnim = GameData.battleSlots[99];
                // updateCrossbow picks one of these four shot animations by facing when its arrow
                // is released.
                shotSmall = new Animation(0x473, 2);
                shotLarge = new Animation(0x473, 2, 2);
                shotFast = new Animation(0x482, 2);
                shotMagic = new Animation(0x491, 2);
                moveSpeed = 20;
                role = stats.unitClass;
                range = stats.range;
                attackInterval = GameData.attackIntervals[type];
                break;

            case 3:
            case 4:
            case 12:
            case 5:
            case 6:
            case 7:
                stats = game.generals[type];
                idleAnim = GameData.battleSlots[10];
                walkLeftAnim = GameData.battleSlots[0x11];
                walkRightAnim = GameData.battleSlots[0x12];
                walkUpAnim = GameData.battleSlots[0x10];
                walkDownAnim = GameData.battleSlots[15];
                attackLeftAnim = GameData.battleSlots[13];
                attackRightAnim = GameData.battleSlots[14];
                attackUpAnim = GameData.battleSlots[12];
                attackDownAnim = GameData.battleSlots[11];
                deathAnim = GameData.battleSlots[0x13];
                moveSpeed = 10;
                role = stats.unitClass;
                range = stats.range;
                attackInterval = GameData.attackIntervals[type];
                break;

            case 16:
            case 26:
            case 8:
            case 28:
            case 29:
            case 30:
                stats = game.generals[type];
                idleAnim = GameData.battleSlots[100];
                walkLeftAnim = GameData.battleSlots[0x6b];
                walkRightAnim = GameData.battleSlots[0x6c];
                walkUpAnim = GameData.battleSlots[0x6a];
                walkDownAnim = GameData.battleSlots[0x69];
                attackLeftAnim = GameData.battleSlots[0x67];
                attackRightAnim = GameData.battleSlots[0x68];
                attackUpAnim = GameData.battleSlots[0x66];
                attackDownAnim = GameData.battleSlots[0x65];
                deathAnim = GameData.battleSlots[0x6d];
                moveSpeed = 20;
                role = stats.unitClass;
                range = stats.range;
                attackInterval = GameData.attackIntervals[type];
                break;

            case 19:
            case 33:
            case 11:
            case 14:
                stats = game.generals[type];
                idleAnim = GameData.battleSlots[160];
                walkLeftAnim = GameData.battleSlots[0xa7];
                walkRightAnim = GameData.battleSlots[0xa8];
                walkUpAnim = GameData.battleSlots[0xa6];
                walkDownAnim = GameData.battleSlots[0xa5];
                attackLeftAnim = GameData.battleSlots[0xa3];
                attackRightAnim = GameData.battleSlots[0xa4];
                attackUpAnim = GameData.battleSlots[0xa2];
                attackDownAnim = GameData.battleSlots[0xa1];
                deathAnim = GameData.battleSlots[0xa9];
                // tier comes from level: above 29 is 3, 15 to 29 is 2, lower is 1, so a level 20
                // unit gets tier 2. buildTierMap reads tier, so it has to run after this.
                if (stats.level > 29) {
                    tier = 3;
                } else if (stats.level > 14) {
                    tier = 2;
                } else {
                    tier = 1;
                }
                // updateCannon draws its shots with the first frames of these two animations.
                shotMagic = new Animation(0x38e, 1);
                shotSmall = new Animation(0x38f, 1);
                role = stats.unitClass;
                moveSpeed = 20;
                buildTierMap();
                attackInterval = GameData.attackIntervals[type];
                break;
            case 24:
            case 15:
                idleAnim = GameData.battleSlots[200];
                walkLeftAnim = GameData.battleSlots[0xcf];
                walkRightAnim = GameData.battleSlots[0xd0];
                walkUpAnim = GameData.battleSlots[0xce];
                walkDownAnim = GameData.battleSlots[0xcd];
                attackLeftAnim = GameData.battleSlots[0xcb];
                attackRightAnim = GameData.battleSlots[0xcc];
                attackUpAnim = GameData.battleSlots[0xca];
                attackDownAnim = GameData.battleSlots[0xc9];
                deathAnim = GameData.battleSlots[0xd1];
                moveSpeed = 10;
                stats = game.generals[type];
                role = stats.unitClass;
                range = stats.range;
                attackInterval = GameData.attackIntervals[type];
                break;
            case 17:
            case 9:
                idleAnim = GameData.battleSlots[250];
                walkLeftAnim = GameData.battleSlots[257];
                walkRightAnim = GameData.battleSlots[258];
                walkUpAnim = GameData.battleSlots[256];
                walkDownAnim = GameData.battleSlots[255];
                attackLeftAnim = GameData.battleSlots[253];
                attackRightAnim = GameData.battleSlots[254];
                attackUpAnim = GameData.battleSlots[252];
                deathAnim = GameData.battleSlots[0x103];
                // This group's attack-down animation is built directly instead of being taken from
                // slot 251.
                attackDownAnim = new Animation(0xfd, 4);
                moveSpeed = 10;
                stats = game.generals[type];
                role = stats.unitClass;
                range = stats.range;
                attackInterval = GameData.attackIntervals[type];
                break;
        }
        // Each non-null animation is replaced by the result of its copy(), and render and the
        // update routines then move the positions of these replacements. Lunge and shot animations
        // are built with new for every tower, so they are not copied.
        if (idleAnim != null) {
            idleAnim = idleAnim.copy();
        }
        if (walkLeftAnim != null) {
            walkLeftAnim = walkLeftAnim.copy();
        }
        if (walkRightAnim != null) {
            walkRightAnim = walkRightAnim.copy();
        }
        if (walkUpAnim != null) {
            walkUpAnim = walkUpAnim.copy();
        }
        if (walkDownAnim != null) {
            walkDownAnim = walkDownAnim.copy();
        }
        if (attackLeftAnim != null) {
            attackLeftAnim = attackLeftAnim.copy();
        }
        if (attackRightAnim != null) {
            attackRightAnim = attackRightAnim.copy();
        }
        if (attackUpAnim != null) {
            attackUpAnim = attackUpAnim.copy();
        }
        if (attackDownAnim != null) {
            attackDownAnim = attackDownAnim.copy();
        }
        if (deathAnim != null) {
            deathAnim = deathAnim.copy();
        }
        // currentAnim restarts on the idle animation on every call, including the rerun during
        // ascension.
        currentAnim = idleAnim;
        // Role 5 units upgrade their first skill by level. From 15 to 29, skill 28, 29 or 30
        // becomes 31, 32 or 33; above 29, either form becomes 34, 35 or 36. The change is written
        // into the shared stats. Since render reruns this method on ascension, a level 20 unit
        // with skill 29 holds 32, and after reaching level 30 holds 35.
        if (role == 5) {
            if (stats.level > 29) {
                switch (stats.skills[0]) {
                    case 28:
                    case 31:
                        stats.skills[0] = 34;
                        break;
                    case 29:
                    case 32:
                        stats.skills[0] = 35;
                        break;
                    case 30:
                    case 33:
                        stats.skills[0] = 36;
                        break;
                }
            } else if (stats.level > 14) {
                switch (stats.skills[0]) {
                    case 28:
                        stats.skills[0] = 31;
                        break;
                    case 29:
                        stats.skills[0] = 32;
                        break;
                    case 30:
                        stats.skills[0] = 33;
                        break;
                }
            }
        }
        // These effect animations are recreated on each call, so after the ascension rerun they
        // are new objects.
        explosionAnim = new Animation(37, 2);
        attackBuffEffect = new Animation(0xf3, 6);
        speedBuffEffect = new Animation(0xe8, 6);
        expBuffEffect = new Animation(0x101, 6);
        expBuffGlow = new Animation(0x107, 6);
        burnEffect = new Animation(0x10d, 8);
        levelUpEffect = new Animation(0x7d, 0xb);
        levelUpGlow = new Animation(0x88, 0xb);
        evolveEffect = new Animation(0x4d, 0xb);
        evolveGlow = new Animation(0x58, 0xb);

        // recalcStats replaces the attackInterval taken from GameData.attackIntervals in the switch,
        // deriving it from stats.speed. For roles other than 4 it also resets range to stats.range
        // and rebuilds the range map.
        recalcStats();
    }

    /**
     * The number of skill slots checked grows with level: one below 15, two from 15 to 29, three
     * from 30, limited by the array length. With skills {12, 13, 26} at level 20, hasSkill(13) is
     * true and hasSkill(26) is false. A null skills array gives false.
     */
    public boolean hasSkill(int skill) {
        if (stats.skills != null) {
            int n;
            if (stats.level < 15) {
                n = 1;
            } else if (stats.level < 30) {
                n = 2;
            } else {
                n = 3;
            }
            if (stats.skills.length < n) {
                n = stats.skills.length;
            }
            for (int i = 0; i < n; i++) {
                if (stats.skills[i] == skill) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the fixed 12-by-11 grid for tiered units, indexed col + row * 12. The tier cases fall
     * through, so tier 3 marks all three sets of eight cells, tier 2 the last two sets and tier 1
     * only the last; any other tier marks none. Cell 29, for example, is row 2, column 5 and is
     * marked for tiers 1 to 3.
     */
    private void buildTierMap() {
        tileMap = new int[132];
        switch (tier) {
            case 3:
                tileMap[17] = 1;
                tileMap[18] = 1;
                tileMap[49] = 1;
                tileMap[58] = 1;
                tileMap[61] = 1;
                tileMap[70] = 1;
                tileMap[113] = 1;
                tileMap[114] = 1;
            case 2:
                tileMap[41] = 1;
                tileMap[42] = 1;
                tileMap[51] = 1;
                tileMap[56] = 1;
                tileMap[63] = 1;
                tileMap[68] = 1;
                tileMap[89] = 1;
                tileMap[90] = 1;
            case 1:
                tileMap[29] = 1;
                tileMap[30] = 1;
                tileMap[50] = 1;
                tileMap[57] = 1;
                tileMap[62] = 1;
                tileMap[69] = 1;
                tileMap[101] = 1;
                tileMap[102] = 1;
                break;
        }

        // Empty tiles beside a hit tile become splash tiles (3)
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 12; col++) {
                // The two bounds are tested together, so cells in column 11 or row 10 skip the
                // below-or-right test, and cells in column 0 or row 0 skip the above-or-left test.
                // Only cells holding 1 spread splash and only cells holding 0 change, so new 3s do
                // not spread further. With tier 1, cell 17 above cell 29 and cell 28 to its left
                // become 3.
                if (col + 1 < 12 && row + 1 < 11) {
                    if (tileMap[col + (1 + row) * 12] == 1 || tileMap[1 + col + row * 12] == 1) {
                        if (tileMap[col + row * 12] == 0) {
                            tileMap[col + row * 12] = 3;
                        }
                    }
                }
                if (col - 1 >= 0 && row - 1 >= 0 && (tileMap[col + (row - 1) * 12] == 1 || tileMap[col - 1 + row * 12] == 1) && tileMap[col + row * 12] == 0) {
                    tileMap[col + row * 12] = 3;
                }
            }
        }
        // Cells 65 and 66 are row 5, columns 5 and 6. setPosition puts a role 4 unit's home tile
        // at column 5, row 5 of this grid, so these are its own tile and the one to its right.
        // They are set after the splash pass, so they create no splash cells.
        tileMap[65] = 1;
        tileMap[66] = 1;
    }

    /**
     * Builds a diamond of cells whose Manhattan distance from the centre cell (range, range) is at
     * most range, in a square of side 2*range+1. A row r above the centre spans columns range-r to
     * range+r, and rows below mirror it. With range 2 the rows hold 1, 3, 5, 3 and 1 cells, 13 in
     * all; range 0 gives one cell. The array is new, so updateRangeTiles must run afterwards to
     * mark shadowed cells again.
     */
    private void buildRangeCircle() {
        int mapSize = range * 2 + 1;
        tileMap = new int[mapSize * mapSize];
        int row = 0;
        // The do loop with its break at the row bound works as a plain for loop over the rows.
        do {
            if (row >= range * 2 + 1) {
                break;
            }
            for (int col = 0; col < range * 2 + 1; col++) {
                tileMap[col + row * mapSize] = 0;
                if (row < range) {
                    if (col <= range + row && col >= range - row) {
                        tileMap[col + row * mapSize] = 1;
                    }
                } else if (row > range) {
                    if (col <= range + (2 * range - row) && col >= range - (2 * range - row)) {
                        tileMap[col + row * mapSize] = 1;
                    }
                } else {
                    tileMap[col + row * mapSize] = 1;
                }
            }
            row++;
            continue;
        } while (true);
    }

    /**
     * Draws the range map under a clip that animates the reveal. tileOriginX + range is the home
     * column, so the clip is centred on the home tile and spans 1 + 2*rangeExpand tiles each way;
     * its left and top are clamped to 0 without shrinking its size. The clip uses rangeExpand
     * before it steps, so with range 3 the clip is 1, 3, 5, then 7 tiles wide over successive
     * calls while showRange holds.
     */
    public void drawRange() {
        if (role == 4) {
            drawGrid();
            return;
        }
        int tileW = game.mapView.tileMap.tileWidth;
        int tileH = game.mapView.tileMap.tileHeight;
        // The clip grows with rangeExpand to animate the range reveal
        GameCanvas.screenGraphics.setClip(
                MapView.toScreenX((tileOriginX + range - rangeExpand) * tileW) < 0
                ? 0
                : MapView.toScreenX((tileOriginX + range - rangeExpand) * tileW),
                MapView.toScreenY((tileOriginY + range - rangeExpand) * tileH) < 0
                ? 0
                : MapView.toScreenY((tileOriginY + range - rangeExpand) * tileH),
                (1 + rangeExpand * 2) * tileW,
                (1 + rangeExpand * 2) * tileH);
        if (showRange) {
            if (rangeExpand < range) {
                rangeExpand++;
            }
        } else if (rangeExpand > 0) {
            rangeExpand--;
        }
        // With showRange set, in-range cells get a green tint and shadowed cells a red one. While
        // the range is hiding, every nonzero cell is tinted red under the shrinking clip. The clip
        // is reset to the full 240 by 320 area at the end.
        int mapSize = range * 2 + 1;
        for (int row = 0; row < mapSize; row++) {
            for (int col = 0; col < mapSize; col++) {
                if (showRange) {
                    if (tileMap[col + row * mapSize] == 1) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(79),
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight), 0);
                        DrawUtil.fillAlpha(
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight),
                                game.mapView.tileMap.tileWidth,
                                game.mapView.tileMap.tileHeight,
                                0xff00,
                                40);
                    } else if (tileMap[col + row * mapSize] == 2) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(79),
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight), 0);
                        DrawUtil.fillAlpha(
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight),
                                game.mapView.tileMap.tileWidth,
                                game.mapView.tileMap.tileHeight,
                                0xff0000,
                                40);
                    }
                } else if (tileMap[col + row * mapSize] != 0) {
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(79),
                            MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                            MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight), 0);
                    DrawUtil.fillAlpha(
                            MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                            MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight),
                            game.mapView.tileMap.tileWidth,
                            game.mapView.tileMap.tileHeight,
                            0xff0000,
                            40);
                }
            }
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Role 4's version of drawRange over the fixed 12-by-11 grid, with no reveal animation. When
     * showing, cells with 1 are tinted green, 2 red and 3 yellow; otherwise only cells 65 and 66,
     * the unit's own two tiles, are tinted red. It draws under whatever clip is set and resets the
     * clip at the end.
     */
    public void drawGrid() {
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 12; col++) {
                if (showRange) {
                    if (tileMap[col + row * 12] == 1) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(79),
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight), 0);
                        DrawUtil.fillAlpha(
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight),
                                game.mapView.tileMap.tileWidth,
                                game.mapView.tileMap.tileHeight,
                                0xff00,
                                40);
                    } else if (tileMap[col + row * 12] == 2) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(79),
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight), 0);
                        DrawUtil.fillAlpha(
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight),
                                game.mapView.tileMap.tileWidth,
                                game.mapView.tileMap.tileHeight,
                                0xff0000,
                                40);
                    } else if (tileMap[col + row * 12] == 3) {
                        GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(79),
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight), 0);
                        DrawUtil.fillAlpha(
                                MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                                MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight),
                                game.mapView.tileMap.tileWidth,
                                game.mapView.tileMap.tileHeight,
                                0xffff00,
                                40);
                    }
                } else if (row * 12 + col == 65 || row * 12 + col == 66) {
                    GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(79),
                            MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                            MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight), 0);
                    DrawUtil.fillAlpha(
                            MapView.toScreenX((tileOriginX + col) * game.mapView.tileMap.tileWidth),
                            MapView.toScreenY((tileOriginY + row) * game.mapView.tileMap.tileHeight),
                            game.mapView.tileMap.tileWidth,
                            game.mapView.tileMap.tileHeight,
                            0xff0000,
                            40);
                }
            }
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws in layers. The evolve, ascend and level-up effects and the buff effects go behind the
     * body; the body, promotion markers and glows go in front; any crossbow shot goes last. The
     * glows also finish level-up, promotion and ascension when they pass their last frame. Each
     * sprite is offset from the screen position of drawX, drawY by its frame width and anchor
     * values.
     */
    public void render() {
        // The update routines look for position == start + length, the value the increment at the
        // end of the previous render leaves here. Wrapping it now means update must run between
        // two render calls to see an animation end.
        if (currentAnim.position > currentAnim.start + currentAnim.length - 1) {
            currentAnim.position = currentAnim.start;
        }
        if (promoting) {
            if (evolveEffect.position > evolveEffect.start + evolveEffect.length - 1) {
                evolveEffect.position = evolveEffect.start;
            }
            Effects.cache.setFrame(evolveEffect.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    evolveEffect.transform);
            evolveEffect.position++;
        }
        if (ascending) {
            if (ascendEffect.position > ascendEffect.start + ascendEffect.length - 1) {
                ascendEffect.position = ascendEffect.start;
            }
            Effects.cache.setFrame(ascendEffect.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    ascendEffect.transform);
            ascendEffect.position++;
        }
        if (levelingUp) {
            if (levelUpEffect.position > levelUpEffect.start + levelUpEffect.length - 1) {
                levelUpEffect.position = levelUpEffect.start;
            }
            Effects.cache.setFrame(levelUpEffect.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    levelUpEffect.transform);
            levelUpEffect.position++;
        }
        // Roles 0 and 2 get their attack and speed buff effects drawn 4 pixels higher. roll is
        // overwritten here on every render, so no update routine can rely on a value it left in
        // roll.
        if (role != 0 && role != 2) {
            roll = 0;
        } else {
            roll = -4;
        }
        if (attackBuff) {
            if (attackBuffEffect.position > attackBuffEffect.start + attackBuffEffect.length - 1) {
                attackBuffEffect.position = attackBuffEffect.start;
            }
            Effects.cache.setFrame(attackBuffEffect.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) + roll - Effects.cache.getAnchorY(),
                    attackBuffEffect.transform);
            attackBuffEffect.position++;
        }
        if (speedBuff) {
            // speedBuffEffect runs for twice its length but draws only in the first half, so it
            // blinks.
            // With length 6, positions start to start+5 draw and start+6 to start+11 do not.
            if (speedBuffEffect.position > speedBuffEffect.start + (speedBuffEffect.length << 1) - 1) {
                speedBuffEffect.position = speedBuffEffect.start;
            }
            if (speedBuffEffect.position < speedBuffEffect.start + speedBuffEffect.length) {
                Effects.cache.setFrame(speedBuffEffect.position);
                Effects.cache.draw(
                        MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                        MapView.toScreenY(drawY) + roll - Effects.cache.getAnchorY(),
                        speedBuffEffect.transform);
            }
            speedBuffEffect.position++;
        }
        if (expBuff) {
            if (expBuffEffect.position > expBuffEffect.start + expBuffEffect.length - 1) {
                // expBuffEffect stops on its last frame instead of wrapping, so it plays once and
                // then holds while expBuff is set.
                expBuffEffect.position = expBuffEffect.start + expBuffEffect.length - 1;
            }
            Effects.cache.setFrame(expBuffEffect.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    expBuffEffect.transform);
            expBuffEffect.position++;
        }
        // The burn effect shows only for a ready role 7 unit above level 29.
        if (role == 7 && ready) {
            if (stats.level > 29) {
                if (burnEffect.position > burnEffect.start + burnEffect.length - 1) {
                    burnEffect.position = burnEffect.start;
                }
                Effects.cache.setFrame(burnEffect.position);
                Effects.cache.draw(
                        MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                        MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                        burnEffect.transform);
                burnEffect.position++;
            }
        }
        // A role 7 unit in its attack animation takes its frames from Effects.cache instead of
        // dataCache, so currentAnim.position indexes that cache here.
        if (role == 7 && currentAnim == attackDownAnim) {
            Effects.cache.setFrame(currentAnim.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    currentAnim.transform);
        } else {
            dataCache.setFrame(currentAnim.position);
            // Role 4 sprites are shifted half a tile right, centring them over the two tiles the
            // unit covers. Type 24, type 0, and types 21 or 27 while GameScreen.unlockedStage is 3
            // are drawn through drawTransformed with an extra value per type. Every other unit
            // uses a plain draw.
            if (role == 4) {
                dataCache.draw(
                        MapView.toScreenX(drawX + game.mapView.tileMap.tileWidth / 2) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                        MapView.toScreenY(drawY) - dataCache.getAnchorY(),
                        currentAnim.transform);
            } else if (typeId == 24) {
                dataCache.drawTransformed(
                        MapView.toScreenX(drawX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                        MapView.toScreenY(drawY) - dataCache.getAnchorY(),
                        0,
                        currentAnim.transform,
                        45);
            } else if (typeId == 0) {
                dataCache.drawTransformed(
                        MapView.toScreenX(drawX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                        MapView.toScreenY(drawY) - dataCache.getAnchorY(),
                        0,
                        currentAnim.transform,
                        46);
            } else if (typeId == 27 || typeId == 21) {
                if (GameScreen.unlockedStage == 3) {
                    dataCache.drawTransformed(
                            MapView.toScreenX(drawX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                            MapView.toScreenY(drawY) - dataCache.getAnchorY(),
                            0,
                            currentAnim.transform,
                            24);
                } else {
                    dataCache.draw(
                            MapView.toScreenX(drawX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                            MapView.toScreenY(drawY) - dataCache.getAnchorY(),
                            currentAnim.transform);
                }
            } else {
                dataCache.draw(
                        MapView.toScreenX(drawX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                        MapView.toScreenY(drawY) - dataCache.getAnchorY(),
                        currentAnim.transform);
            }
        }
        // Cases fall through. Promotion 3 draws markers at −30, −21 and −12 px, 2 draws two and 1
        // one; 5 draws two game.panel.starImage markers and 4 one.
        switch (promotionLevel) {
            case 3:
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), MapView.toScreenX(drawX - 17), MapView.toScreenY(drawY - 12), 0);
            case 2:
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), MapView.toScreenX(drawX - 17), MapView.toScreenY(drawY - 21), 0);
            case 1:
                GameCanvas.screenGraphics.drawImage(game.iconSheet.getImage(82), MapView.toScreenX(drawX - 17), MapView.toScreenY(drawY - 30), 0);
                break;
            case 5:
                GameCanvas.screenGraphics.drawImage(game.panel.starImage, MapView.toScreenX(drawX - 17), MapView.toScreenY(drawY - 21), 0);
            case 4:
                GameCanvas.screenGraphics.drawImage(game.panel.starImage, MapView.toScreenX(drawX - 17), MapView.toScreenY(drawY - 30), 0);
                break;
            default:
                break;
        }
        if (expBuff) {
            // Like expBuffEffect, this plays once and holds its last frame.
            if (expBuffGlow.position > expBuffGlow.start + expBuffGlow.length - 1) {
                expBuffGlow.position = expBuffGlow.start + expBuffGlow.length - 1;
            }
            Effects.cache.setFrame(expBuffGlow.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    expBuffGlow.transform);
            expBuffGlow.position++;
        }
        if (boosted) {
            GameCanvas.screenGraphics.drawImage(
                    game.imageCache.loadSprite(3, 46).getImage(71),
                    MapView.toScreenX(drawX) + 12,
                    MapView.toScreenY(drawY) - 50,
                    0);
            // The boost works through recalcStats, which adds half of attack while boosted is set.
            // It reruns when game.boostTicks reads 97, and again at 0 to drop the bonus, only while
            // render is called.
            if (game.boostTicks == 97) {
                recalcStats();
            }
            if (game.boostTicks <= 0) {
                boosted = false;
                recalcStats();
                game.boostTicks = 0;
            }
        }
        // Resetting both level-up positions lets the next level-up play its effect and glow from
        // the first frame.
        if (levelingUp) {
            if (levelUpGlow.position > levelUpGlow.start + levelUpGlow.length - 1) {
                levelUpGlow.position = levelUpGlow.start;
            }
            Effects.cache.setFrame(levelUpGlow.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    levelUpGlow.transform);
            levelUpGlow.position++;
            if (levelUpGlow.position > levelUpGlow.start + levelUpGlow.length - 1) {
                levelingUp = false;
                levelUpEffect.position = levelUpEffect.start;
                levelUpGlow.position = levelUpGlow.start;
            }
        }
        if (promoting) {
            if (evolveGlow.position > evolveGlow.start + evolveGlow.length - 1) {
                evolveGlow.position = evolveGlow.start;
            }
            Effects.cache.setFrame(evolveGlow.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    evolveGlow.transform);
            evolveGlow.position++;
            // Promotion takes effect only when evolveGlow finishes. promotionLevel rises before
            // recalcStats so the new bonus applies, and game.unitPlaced has the support towers
            // reapply their bonuses.
            if (evolveGlow.position > evolveGlow.start + evolveGlow.length - 1) {
                promoting = false;
                promotionLevel++;
                recalcStats();
                game.unitPlaced = true;
                // On stage 2 at script step 34, while GameScreen.unlockedStage is 2, finishing a
                // promotion also pauses the game and sets game.scriptWait.
                if (GameScreen.unlockedStage == 2 && game.stageNumber == 2 && game.scriptStep == 34) {
                    game.scriptWait = true;
                    game.paused = true;
                }
            }
        }
        // The ascension glow loops from start while ascending. It drives the ascension itself,
        // which happens partway through the glow rather than at its end.
        if (ascending) {
            if (ascendGlow.position > ascendGlow.start + ascendGlow.length - 1) {
                ascendGlow.position = ascendGlow.start;
            }
            Effects.cache.setFrame(ascendGlow.position);
            Effects.cache.draw(
                    MapView.toScreenX(drawX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                    MapView.toScreenY(drawY) - Effects.cache.getAnchorY(),
                    ascendGlow.transform);
            // The position passes start + 4 once per play, so this block runs once per ascension.
            // Roles 6 and 7 only set game.unitPlaced, so support towers reapply their buffs. Other
            // roles rerun initByType for the new level, picking up tier and role 5 skill changes,
            // and step stats.imageId forward.
            if (ascendGlow.position == ascendGlow.start + 4) {
                if (role == 7 || role == 6) {
                    game.unitPlaced = true;
                } else {
                    initByType(typeId);
                    // Above level 29, both the base and mid value of each pair go to a final
                    // value; from 15 to 29, only the base goes to the mid value. So 126 becomes 52
                    // at level 15 and 1339 at level 30.
                    if (stats.level > 29) {
                        if (stats.imageId == 126 || stats.imageId == 52) {
                            stats.imageId = 1339;
                        } else if (stats.imageId == 809 || stats.imageId == 1613) {
                            stats.imageId = 542;
                        } else if (stats.imageId == 184 || stats.imageId == 862) {
                            stats.imageId = 501;
                        } else if (stats.imageId == 1000 || stats.imageId == 155) {
                            stats.imageId = 900;
                        } else if (stats.imageId == 929 || stats.imageId == 1664) {
                            stats.imageId = 413;
                        }
                    } else if (stats.level > 14) {
                        if (stats.imageId == 126) {
                            stats.imageId = 52;
                        } else if (stats.imageId == 809) {
                            stats.imageId = 1613;
                        } else if (stats.imageId == 184) {
                            stats.imageId = 862;
                        } else if (stats.imageId == 1000) {
                            stats.imageId = 155;
                        } else if (stats.imageId == 929) {
                            stats.imageId = 1664;
                        }
                    }
                }
                // The extra range tile is kept in the shared stats, and the recalcStats call after
                // it resizes the range map to include it.
                if (stats.unitClass != 4) {
                    stats.range++;
                }
                recalcStats();
            }
            ascendGlow.position++;
            // At the end the game pauses and opens scene 26, with game.panel.targetHeroId set to
            // this tower's type.
            if (ascendGlow.position > ascendGlow.start + ascendGlow.length - 1) {
                ascending = false;
                game.panel.targetHeroId = typeId;
                game.paused = true;
                game.requestScene(26);
            }
        }
        // The crossbow arrow loops its animation while it flies; updateCrossbow handles its
        // movement and removal.
        if (activeShot != null) {
            if (activeShot.position > activeShot.start + activeShot.length - 1) {
                activeShot.position = activeShot.start;
            }
            dataCache.setFrame(activeShot.position);
            dataCache.draw(
                    MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                    MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                    activeShot.transform);
            activeShot.position++;
        }
        // cooldown is capped at attackInterval, so with interval 6 an attack becomes possible on
        // the sixth unpaused render after cooldown was reset to 0, and stays possible until one
        // starts.
        if (!game.paused) {
            currentAnim.position++;
            cooldown++;
            if (cooldown > attackInterval) {
                cooldown = attackInterval;
            }
        }
    }

    /**
     * Converts each enemy's pixel position to a cell offset from tileOriginX, tileOriginY and
     * keeps the in-range enemy with the greatest progress in target. Role 4 accepts cells holding
     * 1 or 3 in the 12-by-11 grid; other roles accept only 1, so enemies on shadowed cells are not
     * chosen. With range 2 and origin (8, 4), an enemy on tile (10, 6) maps to the centre cell (2,
     * 2).
     */
    private void findTarget() {
        int enemyOx = -1;
        int enemyOy = -1;
        if (game.enemies != null && game.enemyCount > 0) {
            for (int i = 0; i < game.enemyCount; i++) {
                if (game.enemies[i] != null) {
                    enemyOx = game.enemies[i].posX / game.mapView.tileMap.tileWidth - tileOriginX;
                    enemyOy = game.enemies[i].posY / game.mapView.tileMap.tileHeight - tileOriginY;
                } else {
                    // Empty enemy slots found during the scan are handed to game.queueRemoval.
                    game.queueRemoval(i);
                }
                if (role == 4) {
                    if (game.enemies[i] != null && enemyOx >= 0 && enemyOx < 12 && enemyOy >= 0 && enemyOy < 11) {
                        if (tileMap[enemyOx + enemyOy * 12] == 1 || tileMap[enemyOx + enemyOy * 12] == 3) {
                            if (target == null) {
                                target = game.enemies[i];
                            } else if (game.enemies[i].progress > target.progress) {
                                target = game.enemies[i];
                            }
                        }
                    }
                } else if (game.enemies[i] != null && enemyOx >= 0 && enemyOx < range * 2 + 1 && enemyOy >= 0 && enemyOy < range * 2 + 1) {
                    if (tileMap[enemyOx + enemyOy * (range * 2 + 1)] == 1) {
                        if (target == null) {
                            target = game.enemies[i];
                        } else if (game.enemies[i].progress > target.progress) {
                            target = game.enemies[i];
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while paused. Role 0 and roles above 7 have no routine in this switch.
     */
    public void update() {
        if (game.paused) {
            return;
        }
        switch (role) {
            case 1:
            case 2:
                updateMelee();
                break;
            case 3:
                updateCrossbow();
                break;
            case 4:
                updateCannon();
                break;
            case 5:
                updateBombard();
                break;
            case 6:
                updateDancer();
                break;
            case 7:
                updateTrap();
                break;
        }
    }

    /**
     * Recomputes bonuses and derived values from stats, the buff flags, equipped treasures,
     * promotion level and game's per-type bonuses. For roles other than 4 it then moves the tile
     * origin and rebuilds the range map. It runs on construction, promotion, ascension, boost
     * changes and each time a support tower applies a buff, so every bonus starts again from zero.
     */
    public void recalcStats() {
        // Reset bonuses
        bonusDamage = 0;
        bonusSpeed = 0;
        bonusRange = 0;

        // Base attack interval shrinks as speed grows
        attackInterval = 10 - (stats.speed - 10) / 5;

        if (role != 4) {
            range = stats.range;
        }

        // speedBuff adds 30% speed, attackBuff 30% attack, rangeBuff one range tile and boosted half
        // of attack. Attack 45 with attackBuff gains 13.
        if (speedBuff) {
            bonusSpeed += stats.speed * 3 / 10;
        }
        if (attackBuff) {
            bonusDamage += stats.attack * 3 / 10;
        }
        if (rangeBuff) {
            bonusRange += 1;
        }

        if (boosted) {
            bonusDamage += stats.attack >> 1;
        }

        // While treasure 26 is equipped, every tower that recalculates gains 10% attack; 25 does
        // the same for speed.
        if (game.equippedTreasure[26]) {
            bonusDamage += stats.attack / 10;
        }
        if (game.equippedTreasure[25]) {
            bonusSpeed += stats.speed / 10;
        }

        // Promotion level bonuses
        switch (promotionLevel) {
            case 1:
                bonusDamage += stats.attack >> 1;
                if (role == 7 || role == 6) {
                    bonusRange++;
                }
                break;
            case 2:
                bonusDamage += stats.attack * 6 / 5;
                if (role == 7 || role == 6) {
                    bonusRange += 2;
                }
                break;
            case 3:
                bonusDamage += stats.attack << 1;
                if (role == 7 || role == 6) {
                    bonusRange += 3;
                }
                break;
            case 4:
                bonusDamage += stats.attack * 3;
                if (role == 7 || role == 6) {
                    bonusRange += 3;
                }
                break;
            case 5:
                bonusDamage += stats.attack << 2;
                if (role == 7 || role == 6) {
                    bonusRange += 3;
                }
                break;
        }

        // game's per-type bonuses are added after the local ones, so they also count toward the
        // interval and range adjustments below.
        bonusDamage += game.calcAttackBonus(typeId);
        bonusRange += game.calcRangeBonus(typeId);
        bonusSpeed += game.calcSpeedBonus(typeId);

        // Speed bonus shortens the attack interval
        if (bonusSpeed > 0) {
            // Each 5 points of bonus speed take one update off the interval, floored at 0. Speed
            // 30 with speedBuff gives a bonus of 9, so 6 − 1 = 5.
            attackInterval -= bonusSpeed / 5;
            if (attackInterval < 0) {
                attackInterval = 0;
            }
        }

        // Range bonus is capped at the maximum range
        if (bonusRange > 0 && role != 4) {
            range += bonusRange;
            if (range > stats.maxRange) {
                range = stats.maxRange;
            }
        }

        // setPosition runs first because the tile origin depends on the new range.
        // buildRangeCircle then sizes the map to that range, and updateRangeTiles shadows it using
        // map tiles at that origin. Role 4 keeps the grid buildTierMap made.
        if (role != 4) {
            setPosition(worldX, worldY);
            buildRangeCircle();
            updateRangeTiles();
        }
    }

    /**
     * A support routine. Once its idle count passes 30, it plays attackDownAnim, and the update
     * that sees that animation end resets the count and returns to idle. Separately from the
     * animation, it buffs units in range whenever game.unitPlaced is set, and with skill 3 marks
     * enemies in range as revealed.
     */
    private void updateDancer() {
        if (currentAnim == idleAnim) {
            behaviourTimer++;
        }
        if (behaviourTimer > 30) {
            currentAnim = attackDownAnim;
        }
        // The buff loop turns flags on but never off, and calls recalcStats on each affected unit
        // so the flags take effect.
        if (game.unitPlaced) {
            for (int i = 0; i < game.unitCount; i++) {
                int oX = game.units[i].worldX / game.mapView.tileMap.tileWidth - tileOriginX;
                int oY = game.units[i].worldY / game.mapView.tileMap.tileHeight - tileOriginY;
                // Buffs reach only units on tiles still marked 1, not shadowed ones. Each unit is
                // recalculated on every update while game.unitPlaced.
                if (oX >= 0 && oX < range * 2 + 1 && oY >= 0 && oY < range * 2 + 1) {
                    if (tileMap[oX + oY * (range * 2 + 1)] == 1) {
                        if (hasSkill(5)) {
                            game.units[i].attackBuff = true;
                        }
                        if (hasSkill(4)) {
                            game.units[i].speedBuff = true;
                        }
                        game.units[i].recalcStats();
                    }
                }
            }
        }
        // Unlike the buffs, the reveal checks only the square bounds of the range map, not its
        // cells. Enemies in the corners outside the diamond, or on shadowed cells, are revealed
        // too.
        if (hasSkill(3)) {
            if (game.enemies != null && game.enemyCount > 0) {
                for (int i = 0; i < game.enemyCount; i++) {
                    if (game.enemies[i] == null) {
                        continue;
                    }
                    int oX = game.enemies[i].posX / game.mapView.tileMap.tileWidth - tileOriginX;
                    int oY = game.enemies[i].posY / game.mapView.tileMap.tileHeight - tileOriginY;
                    if (oX >= 0 && oX < range * 2 + 1 && oY >= 0 && oY < range * 2 + 1) {
                        game.enemies[i].revealed = true;
                    }
                }
            }
        }
        // The end is seen as position == start + length, the value left by render's increment,
        // before the next render wraps it.
        if (currentAnim == attackDownAnim && currentAnim.position == currentAnim.start + currentAnim.length) {
            behaviourTimer = 0;
            currentAnim.position = currentAnim.start;
            currentAnim = idleAnim;
        }
    }

    /**
     * A support routine. Whenever game.unitPlaced is set, it buffs units in range. After 360 idle
     * updates it fires if it has skill 6. While firing, on each update it stuns every enemy within
     * 24 pixels of drawX, drawY on both axes for 36.
     */
    private void updateTrap() {
        if (currentAnim == idleAnim) {
            behaviourTimer++;
        }
        // The test is for equality: without skill 6 the count restarts from 0, and with it the
        // animation starts, which stops the count.
        if (behaviourTimer == 360) {
            if (hasSkill(6)) {
                currentAnim = attackDownAnim;
            } else {
                behaviourTimer = 0;
            }
        }
        if (game.unitPlaced) {
            for (int i = 0; i < game.unitCount; i++) {
                int oX = game.units[i].worldX / game.mapView.tileMap.tileWidth - tileOriginX;
                int oY = game.units[i].worldY / game.mapView.tileMap.tileHeight - tileOriginY;
                if (oX >= 0 && oX < range * 2 + 1 && oY >= 0 && oY < range * 2 + 1) {
                    if (tileMap[oX + oY * (range * 2 + 1)] == 1) {
                        // Skill 8 gives units one extra range tile and skill 7 gives expBuff. As
                        // with the dancer, shadowed tiles are excluded.
                        if (hasSkill(8)) {
                            game.units[i].rangeBuff = true;
                        }
                        if (hasSkill(7)) {
                            game.units[i].expBuff = true;
                        }
                        game.units[i].recalcStats();
                    }
                }
            }
        }
        if (currentAnim == attackDownAnim) {
            // The position is still at start on the update that switches to the attack, and
            // attackFrame is 0 only during the first pass, so the floating text appears once per
            // firing.
            if (currentAnim.position == currentAnim.start && attackFrame == 0) {
                game.addFloatingText(new FloatingText("\u711a\u7cae", worldX, worldY - 15, 3, 0xffffff));
            }
            if (game.enemies != null && game.enemyCount > 0) {
                for (int i = 0; i < game.enemyCount; i++) {
                    if (game.enemies[i].posX - drawX > -24 && game.enemies[i].posX - drawX < 24 &&
                            game.enemies[i].posY - drawY > -24 && game.enemies[i].posY - drawY < 24) {
                        game.enemies[i].stunned = true;
                        game.enemies[i].stunTimer = 36;
                    }
                }
            }
            // attackFrame counts the times the animation reaches its end. render wraps the
            // position back to start after each, so the animation replays and the stun stays
            // active through 31 passes before the trap returns to idle.
            if (currentAnim.position == currentAnim.start + currentAnim.length) {
                if (attackFrame < 30) {
                    attackFrame++;
                    return;
                }
                attackFrame = 0;
                behaviourTimer = 0;
                currentAnim.position = currentAnim.start;
                currentAnim = idleAnim;
            }
        }
    }

    /**
     * Adds twice the given amount, but only below level 80 and outside endless mode. Thresholds
     * are cumulative: the level rises while exp is at least level * 1000, and exp is not reduced.
     * So level 5 with 4,900 exp gaining 60 reaches 5,020 and becomes level 6, needing 6,000 next.
     * Bonuses based on attack change only at the next recalcStats.
     */
    public void gainExp(int exp) {
        if (stats.level < 80 && !game.endlessMode) {
            stats.exp += exp << 1;
            while (stats.exp >= stats.level * 1000) {
                stats.level++;
                // With a base attack of 30 at base level 1 and a counter of 250, level 6 gives 30
                // + 5 * 250 / 100 = 42. secondaryAttack is then 4/5 of that, or 2/5 for id 0.
                stats.attack = GameData.baseAttacks[stats.id] + (stats.level - GameData.baseLevels[stats.id]) * UnitTable.unitCounters[stats.id] / 100;
                if (stats.id != 0) {
                    stats.secondaryAttack = stats.attack * 4 / 5;
                } else {
                    stats.secondaryAttack = stats.attack * 2 / 5;
                }
                // These are the same thresholds at which tier, hasSkill's slot count and role 5
                // skills change; reaching them starts ascension instead of the level-up effect.
                if (stats.level != 15 && stats.level != 30) {
                    levelingUp = true;
                    game.addFloatingText(new FloatingText("\u5347\u7ea7", worldX, worldY - 15, 3, 0xffffff));
                } else {
                    ascending = true;
                    game.addFloatingText(new FloatingText("\u8f6c\u804c", worldX, worldY - 15, 3, 0xffffff));
                }
            }
        }
    }

    /**
     * While attacking, runs a sequence driven by the attack animation and attackFrame. At position
     * start + 3 the shot starts one tile above the tower. Each update then moves and draws it
     * straight to the screen, with up to three shots along its path by level. At attackFrame 8,
     * damage hits the area in front once; frames 8 to 10 show the impact, and at 10 the attack
     * ends.
     */
    private void updateCannon() {
        if (attacking) {
            // If the animation ends before a shot has started, the attack ends with no damage. If
            // a shot is in flight, only the body goes back to idle and the shot carries on.
            if (currentAnim != idleAnim && currentAnim.position == currentAnim.start + currentAnim.length) {
                currentAnim = idleAnim;
                currentAnim.position = currentAnim.start;
                if (attackFrame <= 0) {
                    attacking = false;
                    cooldown = 0;
                }
            }
            // The shot's start x depends on facing: the tile centre for up and down, the tower's x
            // for left, and its right edge for right.
            if (currentAnim != idleAnim && currentAnim.position == currentAnim.start + 3) {
                attackFrame = 1;
                shotY = worldY - game.mapView.tileMap.tileHeight;
                switch (facing) {
                    case 0:
                        shotX = worldX + game.mapView.tileMap.tileWidth / 2;
                        break;
                    case 1:
                        shotX = worldX + game.mapView.tileMap.tileWidth / 2;
                        break;
                    case 2:
                        shotX = worldX;
                        break;
                    case 3:
                        shotX = worldX + game.mapView.tileMap.tileWidth;
                        break;
                }
            }
            // Up and down shots move 8 pixels up or 13 down per update until attackFrame 7, using
            // the shotSmall frame for attackFrame 3 to 5 and shotMagic otherwise. From level 15 a
            // second shot is drawn attackFrame * 3 pixels behind the main one, and from level 30 a
            // third ahead of it. Their impacts sit 24 pixels away along the same axis.
            if (attackFrame > 0) {
                switch (facing) {
                    case 0:
                        if (attackFrame >= 3 && attackFrame <= 5) {
                            dataCache.setFrame(shotSmall.start);
                        } else {
                            dataCache.setFrame(shotMagic.start);
                        }
                        if (attackFrame > 7) {
                            if (stats.level < 30) {
                                Effects.cache.setFrame(hitLow.start + attackFrame - 8);
                            } else {
                                Effects.cache.setFrame(hitHigh.start + attackFrame - 8);
                            }
                        } else {
                            shotY -= 8;
                        }
                        dataCache.draw(
                                MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                                currentAnim.transform);

                        if (attackFrame > 7) {
                            Effects.cache.draw(
                                    MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                    MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                                    hitLow.transform);
                        }
                        if (stats.level > 29) {
                            dataCache.draw(
                                    MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                    MapView.toScreenY(shotY - attackFrame * 3) - dataCache.getAnchorY(),
                                    currentAnim.transform);
                            if (attackFrame > 7) {
                                Effects.cache.draw(
                                        MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                        MapView.toScreenY(shotY - 24) - Effects.cache.getAnchorY(),
                                        hitLow.transform);
                            }
                        }
                        if (stats.level > 14) {
                            dataCache.draw(
                                    MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                    MapView.toScreenY(shotY + attackFrame * 3) - dataCache.getAnchorY(),
                                    currentAnim.transform);
                            if (attackFrame > 7) {
                                Effects.cache.draw(
                                        MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                        MapView.toScreenY(shotY + 24) - Effects.cache.getAnchorY(),
                                        hitLow.transform);
                            }
                        }
                        break;
                    case 1:
                        if (attackFrame >= 3 && attackFrame <= 5) {
                            dataCache.setFrame(shotSmall.start);
                        } else {
                            dataCache.setFrame(shotMagic.start);
                        }
                        if (attackFrame > 7) {
                            if (stats.level < 30) {
                                Effects.cache.setFrame(hitLow.start + attackFrame - 8);
                            } else {
                                Effects.cache.setFrame(hitHigh.start + attackFrame - 8);
                            }
                        } else {
                            shotY += 13;
                        }
                        dataCache.draw(
                                MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                                currentAnim.transform);
                        if (attackFrame > 7) {
                            Effects.cache.draw(
                                    MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                    MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                                    hitLow.transform);
                        }
                        if (stats.level > 29) {
                            dataCache.draw(
                                    MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                    MapView.toScreenY(shotY + attackFrame * 3) - dataCache.getAnchorY(),
                                    currentAnim.transform);
                            if (attackFrame > 7) {
                                Effects.cache.draw(
                                        MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                        MapView.toScreenY(shotY + 24) - Effects.cache.getAnchorY(),
                                        hitLow.transform);
                            }
                        }
                        if (stats.level > 14) {
                            dataCache.draw(
                                    MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                    MapView.toScreenY(shotY - attackFrame * 3) - dataCache.getAnchorY(),
                                    currentAnim.transform);
                            if (attackFrame > 7) {
                                Effects.cache.draw(
                                        MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                        MapView.toScreenY(shotY - 24) - Effects.cache.getAnchorY(),
                                        hitLow.transform);
                            }
                        }
                        break;
                    // Left and right shots move 10 pixels sideways per update. They rise 7 pixels
                    // for attackFrame 1 to 3 and drop 7 for 4 to 7, so they travel 70 pixels and
                    // end 7 pixels below their start.
                    case 2:
                        dataCache.setFrame(shotMagic.start);
                        if (attackFrame > 7) {
                            if (stats.level < 30) {
                                Effects.cache.setFrame(hitLow.start + attackFrame - 8);
                            } else {
                                Effects.cache.setFrame(hitHigh.start + attackFrame - 8);
                            }
                        } else {
                            shotX -= 10;
                            if (attackFrame < 4) {
                                shotY -= 7;
                            } else {
                                shotY += 7;
                            }
                        }
                        dataCache.draw(
                                MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                                currentAnim.transform);
                        if (attackFrame > 7) {
                            Effects.cache.draw(
                                    MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                    MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                                    hitLow.transform);
                        }
                        if (stats.level > 29) {
                            dataCache.draw(
                                    MapView.toScreenX(shotX - attackFrame * 3) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                    MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                                    currentAnim.transform);
                            if (attackFrame > 7) {
                                Effects.cache.draw(
                                        MapView.toScreenX(shotX - 24) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                        MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                                        hitLow.transform);
                            }
                        }
                        if (stats.level > 14) {
                            dataCache.draw(
                                    MapView.toScreenX(shotX + attackFrame * 3) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                    MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                                    currentAnim.transform);
                            if (attackFrame > 7) {
                                Effects.cache.draw(
                                        MapView.toScreenX(shotX + 24) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                        MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                                        hitLow.transform);
                            }
                        }
                        break;
                    case 3:
                        dataCache.setFrame(shotMagic.start);
                        if (attackFrame > 7) {
                            if (stats.level < 30) {
                                Effects.cache.setFrame(hitLow.start + attackFrame - 8);
                            } else {
                                Effects.cache.setFrame(hitHigh.start + attackFrame - 8);
                            }
                        } else {
                            shotX += 10;
                            if (attackFrame < 4) {
                                shotY -= 7;
                            } else {
                                shotY += 7;
                            }
                        }
                        dataCache.draw(
                                MapView.toScreenX(shotX) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                                currentAnim.transform);
                        if (attackFrame > 7) {
                            Effects.cache.draw(
                                    MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                    MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                                    hitLow.transform);
                        }
                        if (stats.level > 29) {
                            dataCache.draw(
                                    MapView.toScreenX(shotX + attackFrame * 3) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                    MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                                    currentAnim.transform);
                            if (attackFrame > 7) {
                                Effects.cache.draw(
                                        MapView.toScreenX(shotX + 24) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                        MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                                        hitLow.transform);
                            }
                        }
                        if (stats.level > 14) {
                            dataCache.draw(
                                    MapView.toScreenX(shotX - attackFrame * 3) - (dataCache.getFrameWidth() - dataCache.getAnchorX()),
                                    MapView.toScreenY(shotY) - dataCache.getAnchorY(),
                                    currentAnim.transform);
                            if (attackFrame > 7) {
                                Effects.cache.draw(
                                        MapView.toScreenX(shotX - 24) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                                        MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                                        hitLow.transform);
                            }
                        }
                        break;
                }
                attackFrame++;
            }
            // Damage is dealt once, when attackFrame reaches 8, and a single random roll is shared
            // by every enemy hit in this volley.
            if (attackFrame == 8) {
                int enemyOx = -1;
                int enemyOy = -1;
                if (game.enemies != null && game.enemyCount > 0) {
                    roll = GameCanvas.nextRandom() % 100;
                    for (int i = 0; i < game.enemyCount; i++) {
                        if (game.enemies[i] != null) {
                            enemyOx = game.enemies[i].posX / game.mapView.tileMap.tileWidth - tileOriginX;
                            enemyOy = game.enemies[i].posY / game.mapView.tileMap.tileHeight - tileOriginY;
                        }
                        if (game.enemies[i] != null && enemyOx >= 0 && enemyOx < 12 && enemyOy >= 0 && enemyOy < 11) {
                            // Only the area in front of the cannon is hit
                            if (facing == 0 && enemyOx > 3 && enemyOx < 8 && enemyOy >= 0 && enemyOy < 5
                                    || facing == 1 && enemyOx > 3 && enemyOx < 8 && enemyOy > 5 && enemyOy < 11
                                    || facing == 2 && enemyOx >= 0 && enemyOx < 5 && enemyOy > 2 && enemyOy < 7
                                    || facing == 3 && enemyOx > 6 && enemyOx < 12 && enemyOy > 2 && enemyOy < 7) {
                                // Inside the area, cells holding 1 take full damage and splash
                                // cells holding 3 take 60%, so attack 50 with bonus 10 deals 60 or
                                // 36. The skill effects below test only the area, not the cell
                                // value. Each has its own roll band: skill 19 below 5, 20 from 5
                                // to 9, 21 from 10 to 14, 22 from 15 to 21, and 23 from 22 to 28.
                                if (tileMap[enemyOx + enemyOy * 12] == 1) {
                                    game.enemies[i].hp -= stats.attack + bonusDamage;
                                } else if (tileMap[enemyOx + enemyOy * 12] == 3) {
                                    game.enemies[i].hp -= (stats.attack + bonusDamage) * 6 / 10;
                                }
                                if (hasSkill(19) && roll < 5) {
                                    game.enemies[i].burning = true;
                                    game.enemies[i].burnTimer = 50;
                                    game.addFloatingText(new FloatingText("\u843d\u77f3\u8f70", worldX, worldY - 15, 3, 0xffffff));
                                }
                                if (hasSkill(20) && roll > 4 && roll < 10) {
                                    game.enemies[i].hp -= stats.attack / 5;
                                    game.addFloatingText(new FloatingText("\u88c2\u77f3", worldX, worldY - 15, 3, 0xffffff));
                                }
                                if (hasSkill(21) && roll > 9 && roll < 15) {
                                    game.enemies[i].slowed = true;
                                    game.enemies[i].slowTimer = 30;
                                    game.addFloatingText(new FloatingText("\u5de8\u77f3\u8f70", worldX, worldY - 15, 3, 0xffffff));
                                }
                                if (hasSkill(22) && roll > 14 && roll < 22) {
                                    game.enemies[i].hp -= stats.attack * 3 / 10;
                                    game.addFloatingText(new FloatingText("\u5de8\u77f3", worldX, worldY - 15, 3, 0xffffff));
                                }
                                if (hasSkill(23) && roll > 21 && roll < 29) {
                                    game.enemies[i].stunned = true;
                                    game.enemies[i].stunTimer = 70;
                                    game.addFloatingText(new FloatingText("\u706b\u77f3\u8f70", worldX, worldY - 15, 3, 0xffffff));
                                }
                            }
                            // The kill check sits outside the area test, so it runs for any enemy
                            // in the 12-by-11 grid with hp at or below 0. The reward is 30 + stage
                            // - level for bosses and 15 + stage - level otherwise, floored at 0,
                            // plus a tenth with expBuff; gainExp then doubles it. Stage 3, level
                            // 10 and a boss give 23 + 2 = 25, so 50 exp.
                            if (game.enemies[i].hp <= 0) {
                                if (game.enemies[i].boss) {
                                    if (20 + game.stageNumber + 10 - stats.level > 0) {
                                        roll = 20 + game.stageNumber + 10 - stats.level;
                                    } else {
                                        roll = 0;
                                    }
                                    if (expBuff) {
                                        roll += roll / 10;
                                    }
                                    gainExp(roll);
                                } else {
                                    if (5 + game.stageNumber + 10 - stats.level > 0) {
                                        roll = 5 + game.stageNumber + 10 - stats.level;
                                    } else {
                                        roll = 0;
                                    }
                                    if (expBuff) {
                                        roll += roll / 10;
                                    }
                                    gainExp(roll);
                                }
                            }
                        }
                    }
                }
            }
            if (attackFrame > 7) {
                if (stats.level < 30) {
                    Effects.cache.setFrame(hitLow.start + attackFrame - 8);
                    Effects.cache.draw(
                            MapView.toScreenX(shotX) - (Effects.cache.getFrameWidth() - Effects.cache.getAnchorX()),
                            MapView.toScreenY(shotY) - Effects.cache.getAnchorY(),
                            hitLow.transform);
                }
                // From attackFrame 10 the attack state is cleared and cooldown restarts from 0.
                if (attackFrame >= 10) {
                    attackFrame = 0;
                    attacking = false;
                    target = null;
                    cooldown = 0;
                }
            }
            return;
        }
        findTarget();
        // Facing follows the larger axis distance to the target, with ties going vertical. A tower
        // at (100, 100) and a target at (160, 120) give 60 against 20, so it faces right (3) and
        // plays attackRightAnim.
        if (target != null && cooldown >= attackInterval) {
            int cxDist = 0;
            int cyDist = 0;
            int cHoriz = 0;
            int cVert = 0;
            if (target.posX > worldX) {
                cxDist = target.posX - worldX;
                cHoriz = 3;
            } else {
                cxDist = worldX - target.posX;
                cHoriz = 2;
            }
            if (target.posY > worldY) {
                cyDist = target.posY - worldY;
                cVert = 1;
            } else {
                cyDist = worldY - target.posY;
                cVert = 0;
            }
            if (cxDist > cyDist) {
                facing = cHoriz;
            } else {
                facing = cVert;
            }
            switch (facing) {
                case 0:
                    currentAnim = attackUpAnim;
                    break;
                case 1:
                    currentAnim = attackDownAnim;
                    break;
                case 2:
                    currentAnim = attackLeftAnim;
                    break;
                case 3:
                    currentAnim = attackRightAnim;
                    break;
            }
            currentAnim.position = currentAnim.start;
            attacking = true;
        }
    }

    /**
     * While attacking, explosionAnim.position is stepped here once per update from start, apart
     * from the body animation. The explosion images show at offsets 3 and 4, damage lands at
     * offset equal to its length, and the attack ends after the body animation has finished and
     * the offset has reached length + 8.
     */
    private void updateBombard() {
        if (attacking) {
            if (effectSprite == null) {
                effectSprite = new Enemy(0, 0, game);
            }
            if (explosionAnim.position == explosionAnim.start + 3) {
                GameCanvas.screenGraphics.drawImage(
                        effectSprite.getSprite(3, 3).getImage(37),
                        MapView.toScreenX(targetX),
                        MapView.toScreenY(targetY), 33);
            }
            if (explosionAnim.position == explosionAnim.start + 4) {
                GameCanvas.screenGraphics.drawImage(
                        effectSprite.getSprite(3, 3).getImage(38),
                        MapView.toScreenX(targetX),
                        MapView.toScreenY(targetY), 33);
            }
            // Damage lands once, on every enemy inside a box around targetX and targetY + 20 whose
            // half-width is 20 pixels, 30 from level 15 and 50 from level 30. The radius is set
            // again at the top of each pass because a kill below stores the experience reward in
            // roll.
            if (explosionAnim.position - explosionAnim.start == explosionAnim.length && game.enemies != null && game.enemyCount > 0) {
                for (int i = 0; i < game.enemyCount; i++) {
                    if (stats.level > 29) {
                        roll = 50;
                    } else if (stats.level > 14) {
                        roll = 30;
                    } else {
                        roll = 20;
                    }
                    if (game.enemies[i] != null && Math.abs(game.enemies[i].posX - targetX) < roll &&
                            Math.abs(game.enemies[i].posY - targetY - 20) < roll) {
                        // Damage is attack plus bonus, another fifth from level 15, and three
                        // tenths more with skill 38. Attack 50 at level 20 with skill 38 deals 50
                        // + 10 + 15 = 75.
                        game.enemies[i].hp -= stats.attack + bonusDamage;
                        if (stats.level > 29) {
                            game.enemies[i].hp -= (stats.attack + bonusDamage) / 5;
                        } else if (stats.level > 14) {
                            game.enemies[i].hp -= (stats.attack + bonusDamage) / 5;
                        }
                        if (hasSkill(38)) {
                            game.enemies[i].hp -= (stats.attack + bonusDamage) * 3 / 10;
                        }
                        if (game.enemies[i].hp <= 0) {
                            if (game.enemies[i].boss) {
                                if (20 + game.stageNumber + 10 - stats.level > 0) {
                                    roll = 20 + game.stageNumber + 10 - stats.level;
                                } else {
                                    roll = 0;
                                }
                                if (expBuff) {
                                    roll += roll / 10;
                                }
                                gainExp(roll);
                            } else {
                                if (5 + game.stageNumber + 10 - stats.level > 0) {
                                    roll = 5 + game.stageNumber + 10 - stats.level;
                                } else {
                                    roll = 0;
                                }
                                if (expBuff) {
                                    roll += roll / 10;
                                }
                                gainExp(roll);
                                // Skill 37 adds gold for non-boss kills: 5 + (stage + 10) * 20 /
                                // 100, which is 8 on stage 5.
                                if (hasSkill(37)) {
                                    GameScreen.gold += 5 + (game.stageNumber + 10) * 20 / 100;
                                }
                            }
                        }
                    }
                }
            }
            explosionAnim.position++;
            // Once the body animation ends, its last frame is held by stepping the position back
            // each update. When the explosion offset reaches length + 8, both animations reset and
            // cooldown restarts.
            if (currentAnim.position == currentAnim.start + currentAnim.length) {
                if (explosionAnim.position - explosionAnim.start - 4 < 4 + explosionAnim.length) {
                    currentAnim.position = currentAnim.start + currentAnim.length - 1;
                } else {
                    explosionAnim.position = explosionAnim.start;
                    attacking = false;
                    currentAnim = idleAnim;
                    currentAnim.position = currentAnim.start;
                    target = null;
                    cooldown = 0;
                }
            }
            return;
        }
        findTarget();
        // Facing is chosen as in updateCannon, and the target's current position is stored so the
        // shell lands there.
        if (target != null && cooldown >= attackInterval) {
            int cxDist = 0;
            int cyDist = 0;
            int cHoriz = 0;
            int cVert = 0;
            if (target.posX > worldX) {
                cxDist = target.posX - worldX;
                cHoriz = 3;
            } else {
                cxDist = worldX - target.posX;
                cHoriz = 2;
            }
            if (target.posY > worldY) {
                cyDist = target.posY - worldY;
                cVert = 1;
            } else {
                cyDist = worldY - target.posY;
                cVert = 0;
            }
            if (cxDist > cyDist) {
                facing = cHoriz;
            } else {
                facing = cVert;
            }
            switch (facing) {
                case 0:
                    currentAnim = attackUpAnim;
                    break;
                case 1:
                    currentAnim = attackDownAnim;
                    break;
                case 2:
                    currentAnim = attackLeftAnim;
                    break;
                case 3:
                    currentAnim = attackRightAnim;
                    break;
            }
            currentAnim.position = currentAnim.start;
            attacking = true;
            targetX = target.posX;
            targetY = target.posY;
        }
    }

    /**
     * Facing is chosen as in updateCannon, and a roll at attack start may arm poison or stun. At
     * position start + 6 the arrow appears at the home position with a sprite chosen by facing.
     * Each update then steps it toward the target's current position. On arrival, the armed
     * effect, damage, skill 18 and any kill reward apply, and the attack resets.
     */
    private void updateCrossbow() {
        if (attacking) {
            // This check comes first because the movement and hit code below read target's fields.
            if (target == null) {
                attacking = false;
                cooldown = 0;
                currentAnim = idleAnim;
                currentAnim.position = currentAnim.start;
                return;
            }
            if (currentAnim != idleAnim && currentAnim.position == currentAnim.start + 6) {
                switch (facing) {
                    case 0:
                        activeShot = shotFast;
                        break;
                    case 1:
                        activeShot = shotMagic;
                        break;
                    case 2:
                        activeShot = shotSmall;
                        break;
                    case 3:
                        activeShot = shotLarge;
                        break;
                }
                shotX = worldX;
                shotY = worldY;
            } else if (currentAnim == idleAnim) {
                attacking = false;
            }
            if (currentAnim != idleAnim && currentAnim.position > currentAnim.start + currentAnim.length - 1) {
                currentAnim = idleAnim;
                currentAnim.position = currentAnim.start;
            }
            // Move the arrow toward the target
            if (activeShot != null) {
                if (shotX > target.posX) {
                    shotX -= moveSpeed;
                    if (shotX < target.posX) {
                        shotX = target.posX;
                    }
                } else if (shotX < target.posX) {
                    shotX += moveSpeed;
                    if (shotX > target.posX) {
                        shotX = target.posX;
                    }
                }
                if (shotY > target.posY) {
                    shotY -= moveSpeed;
                    if (shotY < target.posY) {
                        shotY = target.posY;
                    }
                } else if (shotY < target.posY) {
                    shotY += moveSpeed;
                    if (shotY > target.posY) {
                        shotY = target.posY;
                    }
                }
            }
            if (shotX == target.posX && shotY == target.posY) {
                shotX = -1;
                shotY = -1;
                activeShot = null;
                // The flags armed at attack start are spent on this hit: poison lasts 50 and stun
                // 40.
                if (poisonShotFlag) {
                    target.poisoned = true;
                    target.poisonTimer = 50;
                    poisonShotFlag = false;
                }
                if (stunShotFlag) {
                    target.stunned = true;
                    target.stunTimer = 40;
                    stunShotFlag = false;
                }
                target.hp -= stats.attack + bonusDamage;
                GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(59), MapView.toScreenX(target.posX), MapView.toScreenY(target.posY - 10), 33);
                // Skill 18 gives a 5% chance, using a fresh random value, of a second full hit.
                if (hasSkill(18) && GameCanvas.nextRandom() % 100 < 5) {
                    target.hp -= stats.attack + bonusDamage;
                    game.addFloatingText(new FloatingText("\u7bad\u96e8", worldX, worldY - 15, 3, 0xffffff));
                }
                if (target.hp <= 0) {
                    if (target.boss) {
                        if (20 + game.stageNumber + 10 - stats.level > 0) {
                            roll = 20 + game.stageNumber + 10 - stats.level;
                        } else {
                            roll = 0;
                        }
                        if (expBuff) {
                            roll += roll / 10;
                        }
                        gainExp(roll);
                    } else {
                        if (5 + game.stageNumber + 10 - stats.level > 0) {
                            roll = 5 + game.stageNumber + 10 - stats.level;
                        } else {
                            roll = 0;
                        }
                        if (expBuff) {
                            roll += roll / 10;
                        }
                        gainExp(roll);
                    }
                }
                attacking = false;
                cooldown = 0;
                currentAnim = idleAnim;
                currentAnim.position = currentAnim.start;
                target = null;
            }
            return;
        }
        findTarget();
        // Facing is chosen as in updateCannon.
        if (target != null && cooldown >= attackInterval) {
            int cxDist = 0;
            int cyDist = 0;
            int cHoriz = 0;
            int cVert = 0;
            if (target.posX > worldX) {
                cxDist = target.posX - worldX;
                cHoriz = 3;
            } else {
                cxDist = worldX - target.posX;
                cHoriz = 2;
            }
            if (target.posY > worldY) {
                cyDist = target.posY - worldY;
                cVert = 1;
            } else {
                cyDist = worldY - target.posY;
                cVert = 0;
            }
            if (cxDist > cyDist) {
                facing = cHoriz;
            } else {
                facing = cVert;
            }
            switch (facing) {
                case 0:
                    currentAnim = attackUpAnim;
                    break;
                case 1:
                    currentAnim = attackDownAnim;
                    break;
                case 2:
                    currentAnim = attackLeftAnim;
                    break;
                case 3:
                    currentAnim = attackRightAnim;
                    break;
            }
            currentAnim.position = currentAnim.start;
            attacking = true;
            // One roll arms at most one effect: poison with skill 14 below 7, or stun with skill
            // 15 from 7 to 12.
            roll = GameCanvas.nextRandom() % 100;
            if (hasSkill(14) && roll < 7) {
                poisonShotFlag = true;
                game.addFloatingText(new FloatingText("\u6bd2\u7bad", worldX, worldY - 15, 3, 0xffffff));
            }
            if (hasSkill(15) && roll > 6 && roll < 13) {
                stunShotFlag = true;
                game.addFloatingText(new FloatingText("\u706b\u7bad", worldX, worldY - 15, 3, 0xffffff));
            }
        }
    }

    /**
     * The unit walks out from home to the target, attacks while standing on the target's exact
     * pixel position, and walks home once no target remains. A normal strike hits when its
     * animation ends, and also at start + 6 if the animation is longer than 7 frames. A lunge hits
     * at start + 3, start + 6 and the end, with no skill effects.
     */
    private void updateMelee() {
        if (attacking) {
            if (lunging) {
                if (currentAnim.position == currentAnim.start + currentAnim.length ||
                        currentAnim.position == currentAnim.start + 3 ||
                        currentAnim.position == currentAnim.start + 6) {
                    target.hp -= stats.attack + bonusDamage;
                    if (target.hp <= 0) {
                        if (target.boss) {
                            if (20 + game.stageNumber + 10 - stats.level > 0) {
                                roll = 20 + game.stageNumber + 10 - stats.level;
                            } else {
                                roll = 0;
                            }
                            if (expBuff) {
                                roll += roll / 10;
                            }
                            gainExp(roll);
                        } else {
                            if (5 + game.stageNumber + 10 - stats.level > 0) {
                                roll = 5 + game.stageNumber + 10 - stats.level;
                            } else {
                                roll = 0;
                            }
                            if (expBuff) {
                                roll += roll / 10;
                            }
                            gainExp(roll);
                            // Type 0 earns gold on non-boss kills: 5 + (stage + 10) * 20 / 100.
                            if (typeId == 0) {
                                GameScreen.gold += 5 + (game.stageNumber + 10) * 20 / 100;
                            }
                        }
                        attacking = false;
                        lunging = false;
                        cooldown = 0;
                        selectWalkAnim();
                        currentAnim.position = currentAnim.start;
                        target = null;
                        return;
                    }
                    // After the last lunge hit the attack ends, and the walk animation for the
                    // current facing resumes.
                    if (currentAnim.position == currentAnim.start + currentAnim.length) {
                        attacking = false;
                        lunging = false;
                        cooldown = 0;
                        selectWalkAnim();
                        currentAnim.position = currentAnim.start;
                        target = null;
                    }
                }
            } else if (currentAnim.position == currentAnim.start + currentAnim.length ||
                    (currentAnim.length > 7 && currentAnim.position == currentAnim.start + 6)) {
                // Extra damage on this strike: skill 9 adds a fifth against kind 3 and skill 25 a
                // fifth against kind 1. Skill 10 adds one gold per hit. Skill 11 with a roll below
                // 7 adds twice the damage, so a 50 hit becomes 150.
                roll = GameCanvas.nextRandom() % 100;
                target.hp -= stats.attack + bonusDamage;
                GameCanvas.screenGraphics.drawImage(game.frameSheet.getImage(60), MapView.toScreenX(target.posX), MapView.toScreenY(target.posY), 33);
                if (hasSkill(9) && target.kind == 3) {
                    target.hp -= (stats.attack + bonusDamage) / 5;
                }
                if (hasSkill(25) && target.kind == 1) {
                    target.hp -= (stats.attack + bonusDamage) / 5;
                }
                if (hasSkill(10)) {
                    GameScreen.gold++;
                }
                if (hasSkill(11) && roll < 7) {
                    target.hp -= (stats.attack + bonusDamage) * 2;
                    game.addFloatingText(new FloatingText("\u594b\u6218", worldX, worldY - 15, 3, 0xffffff));
                }
                // A target not already slowed is slowed for 30 by skill 12 on roll 7 to 11 or
                // skill 24 on 17 to 23, and for 50 by skill 26 on 24 to 30. The floating text
                // shown depends only on the roll band.
                if (!target.slowed && (
                        (hasSkill(12) && roll < 12 && roll > 6) ||
                                (hasSkill(24) && roll < 24 && roll > 16) ||
                                (hasSkill(26) && roll < 31 && roll > 23))) {
                    target.slowed = true;
                    target.slowTimer = 30;
                    if (roll < 12 && roll > 6) {
                        game.addFloatingText(new FloatingText("\u78be\u538b", worldX, worldY - 15, 3, 0xffffff));
                    } else if (roll < 24 && roll > 16) {
                        game.addFloatingText(new FloatingText("\u91cd\u51fb", worldX, worldY - 15, 3, 0xffffff));
                    } else {
                        game.addFloatingText(new FloatingText("\u7a7f\u8eab\u523a", worldX, worldY - 15, 3, 0xffffff));
                        target.slowTimer = 50;
                    }
                }
                // A burn lasting 50 comes from skill 13 on roll 12 to 16 or skill 26 on 24 to 30,
                // so skill 26 in its band can both slow and burn.
                if (hasSkill(13) && roll < 17 && roll > 11 || hasSkill(26) && roll < 31 && roll > 23) {
                    target.burning = true;
                    target.burnTimer = 50;
                    if (roll < 17 && roll > 11) {
                        game.addFloatingText(new FloatingText("\u5f3a\u529b\u65a9\u51fb", worldX, worldY - 15, 3, 0xffffff));
                    }
                }
                if (target.hp <= 0) {
                    if (target.boss) {
                        if (20 + game.stageNumber + 10 - stats.level > 0) {
                            roll = 20 + game.stageNumber + 10 - stats.level;
                        } else {
                            roll = 0;
                        }
                        if (expBuff) {
                            roll += roll / 10;
                        }
                        gainExp(roll);
                    } else {
                        if (5 + game.stageNumber + 10 - stats.level > 0) {
                            roll = 5 + game.stageNumber + 10 - stats.level;
                        } else {
                            roll = 0;
                        }
                        if (expBuff) {
                            roll += roll / 10;
                        }
                        gainExp(roll);
                        if (typeId == 0) {
                            GameScreen.gold += 5 + (game.stageNumber + 10) * 20 / 100;
                        }
                    }
                    attacking = false;
                    cooldown = 0;
                    selectWalkAnim();
                    currentAnim.position = currentAnim.start;
                    target = null;
                    return;
                }
                // Only the hit at the animation's end finishes the strike; after the mid hit at
                // start + 6 the animation continues.
                if (currentAnim.position == currentAnim.start + currentAnim.length) {
                    attacking = false;
                    cooldown = 0;
                    selectWalkAnim();
                    currentAnim.position = currentAnim.start;
                    target = null;
                }
            }
            return;
        }
        findTarget();
        // Each axis steps moveSpeed pixels toward the target and snaps to it on overshoot. An
        // axis's distance counts only while the unit still moves on it, and is measured from home
        // worldX, worldY, not from drawX, drawY. A new walk animation starts only when the
        // dominant axis points another way; equal distances leave facing as it is.
        if (target != null) {
            int distX = 0;
            int distY = 0;
            if (target.posX > drawX) {
                drawX += moveSpeed;
                distX = target.posX - worldX;
                if (target.posX - drawX < 0) {
                    drawX = target.posX;
                }
            } else if (target.posX != drawX) {
                drawX -= moveSpeed;
                distX = worldX - target.posX;
                if (drawX - target.posX < 0) {
                    drawX = target.posX;
                }
            }
            if (target.posY > drawY) {
                drawY += moveSpeed;
                distY = target.posY - worldY;
                if (target.posY - drawY < 0) {
                    drawY = target.posY;
                }
            } else if (target.posY != drawY) {
                drawY -= moveSpeed;
                distY = worldY - target.posY;
                if (drawY - target.posY < 0) {
                    drawY = target.posY;
                }
            }
            int horizontalFacing;
            if (worldX > target.posX) {
                horizontalFacing = 2;
            } else {
                horizontalFacing = 3;
            }
            int verticalFacing;
            if (worldY > target.posY) {
                verticalFacing = 0;
            } else {
                verticalFacing = 1;
            }
            if (distX > distY && facing != horizontalFacing) {
                facing = horizontalFacing;
                selectWalkAnim();
                currentAnim.position = currentAnim.start;
            } else if (distX < distY && facing != verticalFacing) {
                facing = verticalFacing;
                selectWalkAnim();
                currentAnim.position = currentAnim.start;
            }
            // The attack starts only when the unit stands exactly on the target's position and
            // cooldown is ready. With skill 27, 7% of attacks are lunges, which play the lunge
            // animation for the current facing.
            if (drawX == target.posX && drawY == target.posY && cooldown >= attackInterval) {
                attacking = true;
                if (hasSkill(27)) {
                    if (GameCanvas.nextRandom() % 100 < 7) {
                        lunging = true;
                        game.addFloatingText(new FloatingText("\u8fde\u7a81\u523a", worldX, worldY - 15, 3, 0xffffff));
                    }
                }
                switch (facing) {
                    case 0:
                        if (lunging) {
                            currentAnim = lungeUpAnim;
                        } else {
                            currentAnim = attackUpAnim;
                        }
                        break;
                    case 1:
                        if (lunging) {
                            currentAnim = lungeDownAnim;
                        } else {
                            currentAnim = attackDownAnim;
                        }
                        break;
                    case 2:
                        if (lunging) {
                            currentAnim = lungeLeftAnim;
                        } else {
                            currentAnim = attackLeftAnim;
                        }
                        break;
                    case 3:
                        if (lunging) {
                            currentAnim = lungeRightAnim;
                        } else {
                            currentAnim = attackRightAnim;
                        }
                        break;
                }
                currentAnim.position = currentAnim.start;
            }
        } else if (drawX != worldX || drawY != worldY) {
            // Walk back to the home tile
            int distX = 0;
            // The walk home uses the same stepping and snapping, choosing facing by the larger
            // remaining distance.
            int distY = 0;
            int horizontalFacing = 0;
            int verticalFacing = 0;
            if (drawX > worldX) {
                distX = drawX - worldX;
                drawX -= moveSpeed;
                horizontalFacing = 2;
                if (drawX < worldX) {
                    drawX = worldX;
                }
            } else if (drawX < worldX) {
                distX = worldX - drawX;
                drawX += moveSpeed;
                horizontalFacing = 3;
                if (drawX > worldX) {
                    drawX = worldX;
                }
            }
            if (drawY > worldY) {
                distY = drawY - worldY;
                drawY -= moveSpeed;
                verticalFacing = 0;
                if (drawY < worldY) {
                    drawY = worldY;
                }
            } else if (drawY < worldY) {
                distY = worldY - drawY;
                drawY += moveSpeed;
                verticalFacing = 1;
                if (drawY > worldY) {
                    drawY = worldY;
                }
            }
            if (distX > distY && facing != horizontalFacing) {
                facing = horizontalFacing;
                selectWalkAnim();
                currentAnim.position = currentAnim.start;
            } else if (distX < distY && facing != verticalFacing) {
                facing = verticalFacing;
                selectWalkAnim();
                currentAnim.position = currentAnim.start;
            }
            // facing 9 matches no direction, so the next chase reselects a walk animation unless
            // the two distances are equal.
            if (drawX == worldX && drawY == worldY) {
                facing = 9;
                currentAnim = idleAnim;
                currentAnim.position = currentAnim.start;
            }
        }
    }

    /**
     * Facing values outside 0 to 3, such as 9, leave currentAnim unchanged.
     */
    private void selectWalkAnim() {
        switch (facing) {
            case 0:
                currentAnim = walkUpAnim;
                break;
            case 1:
                currentAnim = walkDownAnim;
                break;
            case 2:
                currentAnim = walkLeftAnim;
                break;
            case 3:
                currentAnim = walkRightAnim;
                break;
        }
    }

    /**
     * Sets the home and draw positions only while ready is false, then derives the tile origin
     * from the home tile. Role 4 gets range 0 and an origin 5 tiles up and left, putting home at
     * column 5, row 5 of the 12-by-11 grid. Other roles put home at cell (range, range): with
     * worldX 160, tile width 16 and range 3, the origin column is 10 - 3 = 7.
     */
    public void setPosition(int pixelX, int pixelY) {
        if (!ready) {
            drawX = pixelX;
            worldX = pixelX;
            drawY = pixelY;
            worldY = pixelY;
        }
        if (role == 4) {
            range = 0;
        }
        if (role == 4) {
            tileOriginX = worldX / game.mapView.tileMap.tileWidth - 5;
            tileOriginY = worldY / game.mapView.tileMap.tileHeight - 5;
        } else {
            tileOriginX = worldX / game.mapView.tileMap.tileWidth - range;
            tileOriginY = worldY / game.mapView.tileMap.tileHeight - range;
        }
    }

    /**
     * For type 3, returns the pack from the static Enemy.spriteCache, loading it on the first
     * request so that later calls for the same id share the cached pack.
     */
    public SpriteImage loadSprite(int type, int id) {
        switch (type) {
            case 3:
                if (Enemy.spriteCache[id] == null) {
                    try {
                        // Ids below 10 are zero-padded, so 7 loads "npc07". If construction
                        // throws, the slot stays null; if cacheImages throws, the pack
                        // stays cached and is returned. Types other than 3 return null.
                        Enemy.spriteCache[id] = new SpriteImage("npc" + (id < 10 ? "0" + id : id + ""), true);
                        Enemy.spriteCache[id].cacheImages();
                    } catch (Exception exception) {
                        System.out.println("create bin npc pic : " + id);
                        exception.printStackTrace();
                    }
                }
                return Enemy.spriteCache[id];
            default:
                return null;
        }
    }

    /**
     * Marks with 2 the cells whose view is blocked by map tiles valued 3, so findTarget and the
     * support routines skip them. Every nonzero cell first goes back to 1, so the method can run
     * again after the origin or map changes. A blocker shadows cells farther out: in a diagonal
     * quadrant, the rectangle to the corner; on an axis, a wedge widening one cell per step. The
     * blocker's own cell becomes 2.
     */
    public void updateRangeTiles() {
        if (role == 4) {
            return;
        }
        for (int i = 0; i < tileMap.length; i++) {
            if (tileMap[i] != 0) {
                tileMap[i] = 1;
            }
        }

        // Tiles of type 3 block the range behind them
        int mapSize = range * 2 + 1;
        for (int row = 0; row < range * 2 + 1; row++) {
            for (int col = 0; col < range * 2 + 1; col++) {
                // Only cells still holding 1 are tested, so a blocker already shadowed by one
                // found earlier in the row-by-row scan casts no shadow of its own. A blocker on
                // the centre cell matches none of the branches below.
                if (tileMap[col + row * mapSize] == 1) {
                    if (tileOriginX + col >= 0 && tileOriginX + col < game.mapView.tileMap.columns &&
                            tileOriginY + row >= 0 && tileOriginY + row < game.mapView.tileMap.rows) {
                        // Only tiles inside the map are tested as blockers. The map is row-major
                        // with game.mapView.tileMap.columns entries per row.
                        if (game.mapView.tileMap.tiles[tileOriginX + col + (tileOriginY + row) * game.mapView.tileMap.columns] == 3) {
                            if (row < range && col < range) {
                                for (int a = 0; a < row + 1; a++) {
                                    for (int b = 0; b < col + 1; b++) {
                                        if (tileMap[b + a * mapSize] == 1) {
                                            tileMap[b + a * mapSize] = 2;
                                        }
                                    }
                                }
                            } else if (row < range && col > range) {
                                for (int a = 0; a < row + 1; a++) {
                                    for (int b = col; b < range * 2 + 1; b++) {
                                        if (tileMap[b + a * mapSize] == 1) {
                                            tileMap[b + a * mapSize] = 2;
                                        }
                                    }
                                }
                            } else if (row > range && col < range) {
                                for (int a = row; a < range * 2 + 1; a++) {
                                    for (int b = 0; b < col + 1; b++) {
                                        if (tileMap[b + a * mapSize] == 1) {
                                            tileMap[b + a * mapSize] = 2;
                                        }
                                    }
                                }
                            } else if (row > range && col > range) {
                                for (int a = row; a < range * 2 + 1; a++) {
                                    for (int b = col; b < range * 2 + 1; b++) {
                                        if (tileMap[b + a * mapSize] == 1) {
                                            tileMap[b + a * mapSize] = 2;
                                        }
                                    }
                                }
                            } else if (row == range && col > range) {
                                for (int a = 0; a < range * 2 + 1; a++) {
                                    for (int b = col; b < range * 2 + 1; b++) {
                                        if (tileMap[b + a * mapSize] == 1 && a >= range - (b - col) && a <= range + (b - col)) {
                                            tileMap[b + a * mapSize] = 2;
                                        }
                                    }
                                }
                            } else if (row == range && col < range) {
                                for (int a = 0; a < range * 2 + 1; a++) {
                                    for (int b = 0; b < col + 1; b++) {
                                        if (tileMap[b + a * mapSize] == 1 && a >= range - (col - b) && a <= range + (col - b)) {
                                            tileMap[b + a * mapSize] = 2;
                                        }
                                    }
                                }
                            } else if (row > range && col == range) {
                                for (int a = row; a < range * 2 + 1; a++) {
                                    for (int b = 0; b < range * 2 + 1; b++) {
                                        if (tileMap[b + a * mapSize] == 1 && b >= range - (a - row) && b <= range + (a - row)) {
                                            tileMap[b + a * mapSize] = 2;
                                        }
                                    }
                                }
                            } else if (row < range && col == range) {
                                for (int a = 0; a < row + 1; a++) {
                                    for (int b = 0; b < range * 2 + 1; b++) {
                                        if (tileMap[b + a * mapSize] == 1 && b >= range - (row - a) && b <= range + (row - a)) {
                                            tileMap[b + a * mapSize] = 2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
