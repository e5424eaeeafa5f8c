/*
 * Holds static unit and shop tables that run no code. Some are fixed tables: tip strings, unit
 * names, sides, flags and levels. Int and short arrays without initializers stay null until
 * assigned, and reading them earlier throws NullPointerException. Tables are linked only by a
 * shared index: unitNames and unitLevelsTable both hold 92 entries. final fixes only the array
 * reference, so elements of the fixed tables can still be overwritten.
 */
package unnamed;

public class UnitTable
{
    /**
     * waveEnemies and waveTimes have no initializers, so they are null until assigned.
     */
    public static short[][] waveEnemies;
    public static short[][] waveTimes;
    /**
     * Holds twenty strings, so any index must lie in 0 to 19.
     */
    public static final String[] tipTexts = new String[]{
        "\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u63d0\u9ad8\u6e38\u620f\u6d41\u7545\u6027", "\u91d1\u94b1\u4e0d\u8db3\u53ef\u4ee5\u5728\u5927\u672c\u8425\u6362\u53d6", "\u6536\u670d\u7684\u6b66\u5c06\u53ef\u4ee5\u5927\u5e45\u5ea6\u63d0\u9ad8\u9635\u8425\u9632\u5b88\u80fd\u529b", "\u6fc0\u52b1\u6b66\u5c06\u53ef\u4ee5\u5927\u5e45\u5ea6\u63d0\u9ad8\u6b66\u5c06\u80fd\u529b", "\u5927\u672c\u8425\u635f\u574f\u540e\u53ef\u4ee5\u4fee\u590d",
        "\u5347\u7ea7\u5927\u672c\u8425\u540e\u53ef\u4ee5\u5927\u5e45\u5ea6\u63d0\u9ad8\u8010\u4e45\u503c", "\u6b66\u5c06\u4f69\u6234\u5b9d\u7269\u53ef\u4ee5\u5728\u5546\u5e97\u8d2d\u4e70", "\u88c5\u5907\u5b9d\u7269\u53ef\u4ee5\u63d0\u9ad8\u6b66\u5c06\u80fd\u529b", "\u91ca\u653e\u5b9d\u7389\u6280\u80fd\u9700\u8981\u6709\u8db3\u591f\u7684\u58eb\u6c14", "\u6b66\u5c06\u8f6c\u804c\u540e\u53ef\u4ee5\u4e60\u5f97\u65b0\u6280\u80fd",
        "\u5408\u7406\u4f7f\u7528\u5b9d\u7389\u53ef\u4ee5\u77ac\u95f4\u626d\u8f6c\u6218\u5c40", "\u5143\u5b9d\u4e0d\u8db3\u65f6\u53ef\u4ee5\u53bb\u4e4b\u524d\u7684\u7b80\u5355\u5173\u5361\u6253\u6253\u94b1", "\u611f\u89c9\u56f0\u96be\u65f6\u53ef\u4ee5\u53bb\u4e4b\u524d\u7684\u7b80\u5355\u5173\u5361\u7ec3\u7ec3\u7ea7", "\u6709\u7684\u5173\u5361\u4f1a\u6709\u4e24\u4e2a\u51fa\u5175\u53e3", "\u6b66\u5c06\u7684\u6b63\u786e\u6446\u4f4d\u53ef\u4ee5\u8ba9\u6218\u6597\u4e8b\u534a\u529f\u500d",
        "\u8f8e\u91cd\u53ef\u4ee5\u4f7f\u5468\u8fb9\u6b66\u5c06\u5feb\u901f\u5347\u7ea7", "\u821e\u5a18\u53ef\u4ee5\u4f7f\u5468\u8fb9\u6b66\u5c06\u6218\u529b\u5927\u589e", "\u8f8e\u91cd\u53ef\u4ee5\u711a\u70e7\u8def\u8fc7\u7684\u654c\u4eba", "\u821e\u5a18\u53ef\u4ee5\u5ef6\u7f13\u654c\u4eba\u7684\u79fb\u52a8\u901f\u5ea6", "\u6295\u77f3\u7cfb \u8c0b\u58eb\u7cfb\u6280\u80fd\u53ef\u4ee5\u653b\u51fb\u4e00\u7fa4\u654c\u4eba"
    };
    /**
     * baseDefenses and stageGold get no length here; both stay null until some code assigns them.
     */
    public static int[] baseDefenses;
    public static int[] stageGold;
    /**
     * Holds thirty entries, each 0, 1 or 2.
     */
    public static final int[] unitSides = new int[]{
        0, 1, 1, 1, 0, 1, 1, 2, 0, 2, 
        1, 0, 2, 1, 0, 0, 2, 2, 1, 0, 
        0, 0, 0, 0, 2, 2, 0, 2, 2, 2
    };
    /**
     * baseRanges and maxRanges are both null until assigned, and neither length is set here.
     */
    public static int[] baseRanges;
    public static int[] maxRanges;
    
    /**
     * Holds 31 entries, one more than unitSides, so the two cannot share a single loop bound. Each
     * value is 0, 1 or 2.
     */
    public static final int[] unitFlags = new int[]{
        0, 2, 2, 0, 1, 0, 0, 0, 2, 0, 
        0, 1, 0, 2, 0, 0, 0, 0, 2, 1, 
        0, 1, 2, 0, 1, 0, 1, 0, 2, 0, 
        0
    };
    /**
     * treasurePrices and recruitPrices stay null until assigned.
     */
    public static int[] treasurePrices;
    public static int[] recruitPrices;
    
    /**
     * Holds 92 entries, the same count as unitLevelsTable, so one index reads both a name and its
     * level; for example, index 6 has level 31.
     */
    public static final String[] unitNames = new String[]{
        "\u66f9\u64cd", "\u957f\u5175", "\u5178\u97e6", "\u77ed\u5175", "\u98de\u77f3\u8f66", "\u5f13\u5175", "\u5173\u7fbd", "\u9ec4\u5fe0", "\u864e\u8c79\u9a91", "\u8fd1\u536b\u8fde\u5f29", 
        "\u519b\u5e08", "\u541b\u4e3b", "\u5415\u5e03", "\u9a6c\u8d85", "\u8c0b\u58eb", "\u5f29\u5175", "\u9739\u96f3\u8f66", "\u8f7b\u9a91\u5175", "\u53f8\u9a6c\u61ff", "\u6295\u77f3\u8f66", 
        "\u8c82\u8749", "\u590f\u4faf\u60c7", "\u590f\u4faf\u6e0a", "\u8bb8\u891a", "\u5f90\u6643", "\u8f8e\u91cd", "\u6218\u8f66", "\u5f20\u98de", "\u5f20\u8fbd", "\u8d75\u4e91", 
        "\u667a\u56ca", "\u91cd\u9a91\u5175", "\u8bf8\u845b\u4eae", "\u5f20\u5b9d", "\u5f20\u6881", "\u5f20\u89d2", "\u534e\u96c4", "\u674e\u5112", "\u8463\u5353", "\u7cdc\u7afa", 
        "\u7cdc\u82b3", "\u9648\u5bab", "\u4faf\u6210", "\u9ad8\u987a", "\u90ed\u6c5c", "\u674e\u50ac", "\u80e1\u8f66\u513f", "\u8d3e\u8be9", "\u5f20\u7ee3", "\u7eaa\u7075", 
        "\u8881\u672f", "\u66f9\u6027", "\u6df3\u4e8e\u743c", "\u989c\u826f", "\u6587\u4e11", "\u5f20\u90c3", "\u8881\u7ecd", "\u90ed\u56fe", "\u8f9b\u8bc4", "\u8881\u8c2d", 
        "\u5173\u5e73", "\u5b59\u4e7e", "\u7b80\u96cd", "\u4e01\u5949", "\u7518\u5b81", "\u5f90\u76db", "\u592a\u53f2\u6148", "\u5468\u745c", "\u51cc\u7edf", "\u5415\u8499", 
        "\u5f20\u536b", "\u960e\u5703", "\u5f20\u9c81", "\u97e9\u9042", "\u9a6c\u5cb1", "\u9a6c\u817e", "\u4e25\u989c", "\u5b5f\u8fbe", "\u6cd5\u6b63", "\u9b4f\u5ef6", 
        "\u5ed6\u5316", "\u5173\u5174", "\u5f20\u5305", "\u5218\u5907", "\u59dc\u7ef4", "\u848b\u94a6", "\u6f58\u748b", "\u5468\u6cf0", "\u8bf8\u845b\u747e", "\u9646\u900a", 
        "\u9c81\u8083", "\u5b59\u6743"
    };
    
    /**
     * Levels run from 1, at indexes 1 and 42, up to 31, which appears at indexes such as 6, 12,
     * 27, 28, 29 and 31.
     */
    public static final int[] unitLevelsTable = new int[]{
        11, 1, 3, 3, 4, 5, 31, 9, 8, 9, 
        10, 11, 31, 8, 14, 15, 16, 17, 30, 19, 
        20, 17, 5, 3, 17, 25, 26, 31, 31, 31, 
        30, 31, 10, 3, 5, 17, 17, 14, 11, 14, 
        14, 14, 1, 31, 31, 31, 31, 30, 31, 31, 
        11, 9, 26, 26, 8, 8, 11, 10, 10, 11, 
        8, 26, 10, 26, 26, 26, 26, 10, 26, 26, 
        26, 10, 11, 8, 26, 11, 8, 26, 10, 26, 
        9, 8, 8, 11, 8, 26, 26, 26, 10, 10, 
        10, 11
    };
    /**
     * Stays null until assigned, like the other non-final arrays here.
     */
    public static int[] unitCounters;
}
