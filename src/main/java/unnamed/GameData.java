/*
 * Holds the game's constant tables as public static arrays that are read by index. The tables
 * cover stage base and spawn points, a second spawn set, general stats, item counts and levels,
 * name lists, stage icon points and a grid of Animation objects. Parallel arrays share one index:
 * a stage index 0 to 29 reads the stageBase, stageSpawn and stageIcon tables and battleNames, and
 * a general index 0 to 34 reads the six general tables. Only baseAttacks, baseLevels and
 * frameDelay are non-final, and the first two stay null until assigned. final fixes only the array
 * reference, so elements can still be written.
 */
package unnamed;

public class GameData
{
	/**
	 * stageBaseX, stageBaseY, stageSpawnX, stageSpawnY and stageSpawnFacing each hold 30 entries, so
	 * an index valid in one is valid in all five.
	 */
	public static final int[] stageBaseX = new int[]{
        388, 22, 124, 412, 143, 404, 476, 518, 546, 570, 
        195, 460, 558, 547, 175, 160, 556, 511, 460, 534, 
        388, 523, 28, 17, 292, 390, 212, 100, 172, 214
    };
    
    /**
     * Read with the same index as stageBaseX, this gives one base point per stage: stage 0 is
     * (388, 52). Values run from 24 to 873.
     */
    public static final int[] stageBaseY = new int[]{
        52, 583, 580, 54, 556, 272, 224, 32, 296, 54, 
        364, 24, 270, 30, 413, 873, 44, 294, 96, 78, 
        220, 268, 150, 581, 25, 292, 102, 124, 524, 150
    };
    
    /**
     * Read with the same index as stageSpawnY, this gives one spawn point per stage: stage 2 is
     * (238, 71) and stage 6 is (564, 1).
     */
    public static final int[] stageSpawnX = new int[]{
        1, 1, 238, 1, 1, 1, 564, 84, 623, 60, 
        1, 132, 1, 1, 1, 36, 12, 35, 1, 60, 
        60, 107, 1, 60, 1, 1, 60, 1, 1, 60
    };
    
    public static final int[] stageSpawnY = new int[]{
        143, 47, 71, 95, 71, 71, 1, 1, 35, 431, 
        59, 1, 71, 143, 911, 1, 1, 1, 35, 1, 
        1, 1, 935, 1, 311, 71, 1, 335, 47, 1
    };
    
    /**
     * Holds codes 0 to 3. Stage 9 is the only entry with 0, and stages 2 and 8 are the only ones
     * with 2.
     */
    public static final int[] stageSpawnFacing = new int[]{
        3, 3, 2, 3, 3, 3, 1, 1, 2, 0, 
        3, 1, 3, 3, 3, 1, 1, 1, 3, 1, 
        1, 1, 3, 1, 3, 3, 1, 3, 3, 1
    };
    
    /**
     * secondSpawnX, secondSpawnY and secondSpawnFacing each hold 6 entries.
     */
    public static final int[] secondSpawnX = new int[]{
        1, 623, 623, 564, 623, 60
    };
    
    /**
     * There are only six entries, so an index here must stay in 0 to 5. A stage index above 5
     * would throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] secondSpawnY = new int[]{
        239, 335, 311, 407, 60, 407
    };
    
    /**
     * Uses the same 0 to 3 codes as stageSpawnFacing, though only 0, 2 and 3 occur here.
     */
    public static final int[] secondSpawnFacing = new int[]{
        3, 2, 2, 0, 2, 0
    };
    
    /**
     * generalNames, unitTypes, baseSpeeds, attackIntervals, generalSkills and generalImageIds each
     * hold 35 entries.
     */
    public static final String[] generalNames = new String[]{
        "\u66f9\u64cd", "\u590f\u4faf\u60c7", "\u590f\u4faf\u6e0a", "\u4e50\u8fdb", "\u674e\u5178", "\u66f9\u4ec1", "\u66f9\u6d2a", "\u5178\u97e6", "\u8340\u5f67", "\u8340\u6538", 
        "\u4e8e\u7981", "\u5218\u6654", "\u8bb8\u891a", "\u5f90\u6643", "\u6ee1\u5ba0", "\u8c82\u8749", "\u90ed\u5609", "\u7a0b\u6631", "\u5415\u5e03", "\u8d3e\u8be9", 
        "\u5f20\u8fbd", "\u5173\u7fbd", "\u5f20\u90c3", "\u66f9\u4e15", "\u7504\u59ec", "\u8d75\u4e91", "\u5468\u745c", "\u5f20\u98de", "\u8bf8\u845b\u4eae", "\u5e9e\u7edf", 
        "\u53f8\u9a6c\u61ff", "\u5e9e\u5fb7", "\u9a6c\u8d85", "\u66f9\u5f70", "\u9ec4\u5fe0"
    };
    
    /**
     * Holds types 0 to 7, and the type fixes generalImageIds at every index: 0 gives 608, 1 gives
     * 52, 2 gives 413, 3 gives 503, 4 gives 900, 5 gives 542, 6 gives 1017 and 7 gives 1326. Types
     * 6 and 7 occur only at indexes 9, 15, 17 and 24, the indexes whose base speed is 0.
     */
    public static final int[] unitTypes = new int[]{
        0, 2, 3, 1, 1, 1, 1, 1, 5, 7, 
        3, 4, 1, 2, 4, 6, 5, 7, 2, 4, 
        2, 2, 2, 2, 6, 2, 5, 2, 5, 5, 
        5, 2, 2, 4, 3
    };
    /**
     * Has no initializer and no fixed length here, so reading it before assignment throws
     * NullPointerException.
     */
    public static int[] baseAttacks;
    
    /**
     * A base speed of 0 always pairs with an attack interval of 140 (indexes 9, 15, 17 and 24), and
     * generalImageIds there is 1326 or 1017. Index 11 has 10 in both tables.
     */
    public static final int[] baseSpeeds = new int[]{
        30, 30, 30, 30, 30, 30, 30, 25, 20, 0, 
        30, 10, 30, 30, 10, 0, 20, 0, 30, 10, 
        30, 30, 30, 30, 0, 30, 25, 30, 30, 25, 
        25, 30, 30, 10, 30
    };
    
    /**
     * At every index the interval follows from baseSpeeds: 30 gives 6, 25 gives 7, 20 gives 8, 10
     * gives 10 and 0 gives 140. For example, index 7 has speed 25 and interval 7.
     */
    public static final int[] attackIntervals = new int[]{
        6, 6, 6, 6, 6, 6, 6, 7, 8, 140, 
        6, 10, 6, 6, 10, 140, 8, 140, 6, 10, 
        6, 6, 6, 6, 140, 6, 7, 6, 6, 7, 
        7, 6, 6, 10, 6
    };
    /**
     * Stays null until assigned, like baseAttacks.
     */
    public static int[] baseLevels;
    /**
     * Rows are jagged and hold one to three values between 3 and 38. Index 33 holds only {20}, so
     * code must bound its loops by each row's length; a loop that assumes three entries would
     * throw ArrayIndexOutOfBoundsException.
     */
    public static final int[][] generalSkills = new int[][]{
        {25,37,17}, {24,25,27}, {16,14,18}, {10,12}, {11,13}, {9,11,12}, {9,13}, {11,10,12}, {30,37}, {6,7,8}, 
        {15,17}, {19,20,23}, {9,11,13}, {24,25,27}, {20,22}, {4,5}, {32,38}, {6,7,8}, {24,25,26}, {19,21}, 
        {24,25,27}, {24,25,27}, {24,25,27}, {24,25,26}, {3,5}, {24,25,27}, {32,38,37}, {24,25,27}, {34,38,37}, {36,38,37}, 
        {31,38,37}, {24,25,27}, {24,25,27}, {20}, {15,16,17}
    };
    
    /**
     * Follows unitTypes at every index, so a general's type and image id must be changed together
     * to keep that pairing.
     */
    public static final int[] generalImageIds = new int[]{
        608, 413, 503, 52, 52, 52, 52, 52, 542, 1326, 
        503, 900, 52, 413, 900, 1017, 542, 1326, 413, 900, 
        413, 413, 413, 413, 1017, 413, 542, 413, 542, 542, 
        542, 413, 413, 900, 503
    };
    
    /**
     * Has eight entries, read with the same index as itemLevels, and the counts run from 1 to 3.
     */
    public static final int[] itemCounts = new int[]{
        3, 2, 3, 2, 1, 3, 3, 3
    };
    
    /**
     * The first five entries are level 1 and indexes 5 to 7 are level 2.
     */
    public static final int[] itemLevels = new int[]{
        1, 1, 1, 1, 1, 2, 2, 2
    };
    /**
     * It is public and non-final, so any code may change it at run time; it starts at 100.
     */
    public static int frameDelay = 100;
    
    public static final String[] cityNames = new String[]{
        "\u590f\u4faf\u6e0a", "\u534e\u96c4", "\u5f20\u98de", "\u5178\u97e6", "\u5f90\u6643", "\u66f9\u4ec1", "\u8881\u672f", "\u5f20\u8fbd", "\u989c\u826f", "\u6587\u4e11", 
        "\u5f20\u90c3", "\u6ee1\u5ba0"
    };
    
    /**
     * brotherNames, rivalNames, wifeNames and horseNames hold 2, 7, 4 and 2 entries, so each one
     * needs its own bound.
     */
    public static final String[] brotherNames = new String[]{
        "\u9ec4\u76d6", "\u9ec4\u5fe0"
    };
    
    public static final String[] rivalNames = new String[]{
        "\u8881\u7ecd", "\u8340\u6538", "\u90ed\u5609", "\u9648\u5bab", "\u66f9\u6602", "\u8bf8\u845b\u4eae", "\u8d3e\u8be9"
    };
    
    public static final String[] wifeNames = new String[]{
        "\u8340\u5f67", "\u9676\u8c26", "\u7a0b\u6631", "\u53f8\u9a6c\u61ff"
    };
    
    public static final String[] horseNames = new String[]{
        "\u63a2\u9a6c", "\u6731\u6853"
    };
    
    /**
     * stageIconX and stageIconY hold 30 entries each, the same count as battleNames.
     */
    public static final int[] stageIconX = new int[]{
        132, 133, 149, 140, 153, 171, 174, 167, 114, 183, 
        197, 189, 153, 173, 125, 133, 151, 163, 107, 47, 
        69, 86, 69, 117, 144, 99, 55, 172, 166, 180
    };
    
    /**
     * Read with the same index as stageIconX: stage 0's icon point is (132, 105).
     */
    public static final int[] stageIconY = new int[]{
        105, 121, 105, 132, 120, 119, 103, 93, 104, 91, 
        122, 112, 87, 77, 139, 157, 147, 135, 128, 90, 
        113, 119, 132, 171, 182, 145, 156, 154, 176, 176
    };
    
    /**
     * Has thirty entries, so one stage index picks a battle name together with its base, spawn and
     * icon points.
     */
    public static final String[] battleNames = new String[]{
        "\u988d\u5ddd\u4e4b\u6218", "\u6c5c\u6c34\u5173\u4e4b\u6218", "\u864e\u7262\u5173\u4e4b\u6218", "\u8463\u5353\u8ffd\u51fb\u6218", "\u9ec4\u5dfe\u8ba8\u4f10\u6218", "\u5f90\u5dde\u590d\u4ec7\u6218", "\u6fee\u9633\u4e4b\u6218", "\u732e\u5e1d\u6551\u51fa\u6218", "\u5f20\u7ee3\u8ba8\u4f10\u6218", "\u8881\u672f\u8ba8\u4f10\u6218", 
        "\u5415\u5e03\u5305\u56f4\u6218", "\u5f90\u5dde\u5165\u4fb5\u6218", "\u5b98\u6e21\u4e4b\u6218", "\u5357\u76ae\u653b\u7565\u6218", "\u535a\u671b\u5761\u4e4b\u6218", "\u957f\u5742\u5761\u4e4b\u6218", "\u8d64\u58c1\u4e4b\u6218", "\u8d64\u58c1\u7a81\u56f4\u6218", "\u5f20\u9c81\u8ba8\u4f10\u6218", "\u9a6c\u817e\u8fce\u51fb\u6218", 
        "\u5b9a\u519b\u5c71\u4e4b\u6218", "\u6c49\u6c34\u4e4b\u6218", "\u659c\u8c37\u4e4b\u6218", "\u6a0a\u57ce\u4e4b\u6218", "\u9ea6\u57ce\u4e4b\u6218", "\u9633\u5e73\u5173\u4e4b\u6218", "\u6210\u90fd\u5165\u4fb5\u6218", "\u900d\u9065\u6d25\u4e4b\u6218", "\u6fe1\u987b\u53e3\u4e4b\u6218", "\u5efa\u4e1a\u5165\u4fb5\u6218"
    };
    
    /**
     * Holds 330 slots in rows of ten, where row r covers indexes 10r to 10r+9. Rows 2-5, 7, 13-15,
     * 17-19, 23 and 27-32 are all null, and rows 16, 20, 22 and 25 are partly null, so readers
     * must check for null. Wherever slot 4 is set, it repeats slot 3's two arguments and adds a
     * third argument of 2; slot 8 does the same with slot 7, as in (12,5) and (12,5,2). In row 0,
     * with the distinct pairs sorted by first argument, each first plus second gives the next
     * first: 0+2=2, 2+5=7 and 7+5=12.
     */
    public static final Animation[] battleSlots = new Animation[]{
        new Animation(0, 2), new Animation(2, 5), new Animation(7, 5), new Animation(12, 5), new Animation(12, 5, 2), new Animation(17, 6), new Animation(23, 6), new Animation(29, 6), new Animation(29, 6, 2), new Animation(35, 6), 
        new Animation(64, 2), new Animation(58, 6), new Animation(46, 6), new Animation(52, 6), new Animation(52, 6, 2), new Animation(74, 4), new Animation(66, 4), new Animation(70, 4), new Animation(70, 4, 2), new Animation(41, 5), 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        new Animation(288, 2), new Animation(249, 9), new Animation(231, 9), new Animation(240, 9), new Animation(240, 9, 2), new Animation(302, 6), new Animation(290, 6), new Animation(296, 6), new Animation(296, 6, 2), new Animation(226, 5), 
        null, null, null, null, null, null, null, null, null, null, 
        new Animation(467, 2), new Animation(425, 12), new Animation(401, 12), new Animation(413, 12), new Animation(413, 12, 2), new Animation(481, 6), new Animation(469, 6), new Animation(475, 6), new Animation(475, 6, 2), new Animation(396, 5), 
        new Animation(521, 2), new Animation(510, 8), new Animation(492, 8), new Animation(501, 8), new Animation(501, 8, 2), new Animation(531, 4), new Animation(523, 4), new Animation(527, 4), new Animation(527, 4, 2), new Animation(487, 5), 
        new Animation(566, 2), new Animation(549, 7), new Animation(535, 7), new Animation(542, 7), new Animation(542, 7, 2), new Animation(576, 4), new Animation(568, 4), new Animation(572, 4), new Animation(572, 4, 2), new Animation(556, 5), 
        new Animation(600, 2), new Animation(595, 5), new Animation(585, 5), new Animation(590, 5), new Animation(590, 5, 2), new Animation(614, 6), new Animation(602, 6), new Animation(608, 6), new Animation(608, 6, 2), new Animation(580, 5), 
        new Animation(697, 2), new Animation(653, 14), new Animation(625, 14), new Animation(639, 14), new Animation(639, 14, 2), new Animation(711, 6), new Animation(699, 6), new Animation(705, 6), new Animation(705, 6, 2), new Animation(620, 5), 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        new Animation(912, 1), new Animation(912, 6), new Animation(894, 6), new Animation(900, 6), new Animation(900, 6, 2), null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        new Animation(1042, 2), new Animation(1017, 25), null, null, null, null, null, null, null, new Animation(1012, 5), 
        new Animation(1044, 2), new Animation(1046, 7), new Animation(1053, 7), new Animation(1060, 7), new Animation(1060, 7, 2), new Animation(1097, 6), new Animation(1103, 6), new Animation(1109, 6), new Animation(1109, 6, 2), new Animation(1115, 6), 
        new Animation(1181, 3), new Animation(1156, 13), new Animation(1141, 13), new Animation(1126, 13), new Animation(1126, 13, 2), null, null, null, null, new Animation(1121, 5), 
        null, null, null, null, null, null, null, null, null, null, 
        new Animation(1301, 2), new Animation(1264, 7), new Animation(1250, 7), new Animation(1257, 7), new Animation(1257, 7, 2), new Animation(1315, 6), new Animation(1303, 6), new Animation(1309, 6), new Animation(1309, 6, 2), new Animation(1245, 5), 
        new Animation(1326, 2), null, null, null, null, null, null, null, null, new Animation(1321, 5), 
        new Animation(1351, 2), new Animation(1345, 6), new Animation(1333, 6), new Animation(1339, 6), new Animation(1339, 6, 2), new Animation(1365, 6), new Animation(1353, 6), new Animation(1359, 6), new Animation(1359, 6, 2), new Animation(1328, 5), 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null
    };
}
