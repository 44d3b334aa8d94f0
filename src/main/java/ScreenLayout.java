/**
 * Derives layout sizes and positions from a 240 by 320 screen. The final fields are computed once,
 * when the class initializes, so later changes to screenWidth or screenHeight do not move them.
 */
public abstract class ScreenLayout {

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static final int playWidth = screenWidth - 4;
    public static final int playHeight = screenHeight - 4;
    public static final int playCenterY = (playHeight >> 1) + 2;
    /**
     * Integer division truncates, for example 236 * 60 / 100 = 141.
     */
    public static final int smallPanelHeight = playWidth * 60 / 100;


    public static final int panelHeight = screenHeight - 27 - 4 - 4;
    public static final int panelWidth = playWidth - 2;
    public static final int leftColumnX = screenWidth - 34;
    public static final int halfColumnX = (screenWidth - 36) >> 1;
    public static final int buttonX = (screenWidth - 2) - 47 - 1;
    public static final int hudX = screenWidth - 82;
    public static final int hudHalfX = (screenWidth - 72) >> 1;
    public static final int rightColumnX = (screenWidth - 2) - 106;
    public static final int bottomColumnX = (screenWidth - 2) - 91;

}
