package unnamed;

public class MenuText
{
    /**
     * The y of the main menu's item name, computed once at class initialization; a lineHeight of 14
     * gives 259-7-1 = 251.
     */
    public static final int menuItemY = 259 - (GameCanvas.lineHeight >> 1) - 1;
    
    public static final String[] menuLabels = new String[]{
        "\u7ee7\u7eed\u6e38\u620f", "\u6b66\u5c06\u4e00\u89c8", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355", "QQ\u793e\u533a"
    };
    public static int menuSelection;
    /**
     * The screen layout variant of the device model, set at the first loading step; the panels
     * switch on it.
     */
    public static int deviceType;
}
