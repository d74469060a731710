/**
 * Screen layout values. GameMidlet.run() computes them once, after the font and the header image
 * are loaded, from the screen size.
 */
public final class Config {
    public static int digitWidth;
    public static int marginX;
    public static int contentWidth;
    public static int marginTop;
    public static int marginBottom;
    public static int menuTop;
    public static int menuWidth;
    public static int menuHeight;
    public static int topY;
    public static int bottomLimit;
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
    public static int subMenuTop;
    public static int subMenuHeight;
    public static int subMenuWidth;
    public static int sideX;
    public static int sideY;
    public static int titleHeight;
    public static int contentHeight;
    public static int lineY;
    public static int panelX;
    public static int panelPad;
    public static int panelWidth;
    public static int panelY;
    public static int panelHeight;
    public static int scrollLimit;
    public static int bottomY;
    public static int listY;
    public static int dialogWidth;
    public static int dialogY;
    public static int dialogTop;
    public static int dialogTextHeight;
    public static int hintY;
    public static int hintTop;
    public static int hintWidth;
    public static int tileCount;
}
