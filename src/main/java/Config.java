/**
 * Screen layout values. GameMidlet.run() computes them once, after the font and the header image
 * are loaded, from the screen size.
 */
public final class Config {
    /**
     * Each field is a static int with no initializer, so it reads 0 until the layout is computed,
     * and any code that reads it earlier gets zero sizes and positions.
     */
    public static int digitWidth;
    public static int marginX;
    public static int contentWidth;
    public static int marginTop;
    public static int dialogHeight;
    public static int menuTop;
    public static int menuWidth;
    public static int menuHeight;
    public static int textDialogY;
    public static int textDialogHeight;
    public static int headerX;
    public static int headerY;
    public static int headerWidth;
    public static int headerHeight;
    public static int centerY;
    public static int rowStartY;
    public static int halfPad;
    public static int smallGap;
    public static int eighthPad;
    public static int lineSpacing;
    public static int subMenuWidth;
    public static int subMenuHeight;
    public static int subMenuY;
    public static int messageBoxY;
    public static int messageBoxHeight;
    public static int perkPanelY;
    public static int perkPanelHeight;
    public static int perkMenuY;
    public static int perkMenuHeight;
    public static int panelPad;
    public static int panelWidth;
    public static int panelY;
    public static int panelHeight;
    public static int perkButtonX;
    public static int bottomY;
    public static int pickupButtonX;
    public static int promptDialogHeight;
    public static int resultPanelY;
    public static int resultTextX;
    public static int resultTextY;
    public static int resultTextWidth;
    public static int resultTextHeight;
    public static int tallResultTextHeight;
    /**
     * None of these fields is final, and all are public, so a later write from any class changes
     * the layout for every reader that shares it.
     */
    public static int tileCount;
}
