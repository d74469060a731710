import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {

  public static boolean enabled = false;
  public static int screenState;
  public static int elapsedTime;
  public static int highestLevel;
  private static boolean lastCampaignMode;
  private static int[] cellIndices;
  private static String[] itemNames;
  public static short[][] spriteState = new short[4][3];
  public static SpriteAnimator[] hudEntities;
  public static boolean leftPressed = false;
  public static boolean blankBackground = false;
  public static int creditsScreen;
  public static Image cursorImage;
  public static boolean isVisible;

  private static void drawPanel(Graphics g, int x, int y, int w, int h) {
    int backW = SpriteAnimator.getFrameWidth(158, 0, 0);
    int backH = SpriteAnimator.getFrameHeight(158, 0, 0);
    int arrowW = SpriteAnimator.getFrameWidth(158, 3, 0);
    int tintCol = SpriteAnimator.getFrameHeight(158, 3, 0);
    g.setColor(0);
    g.fillRect(x + 3, y + 13 + backH, w - 6, (h / 2) - (13 + backH));
    int tx = x + 3;
    int ty = y + 13;
    // One extra tile makes the row reach past the inner width, and the clip then trims it. For
    // w=100 and backW=20 that gives 94/20+1 = 5 tiles, or 100 pixels covering 94.
    int count = ((w - 6) / backW) + 1;
    g.setClip(tx, ty, w - 6, (h / 2) + backH);
    for(int idx = 0; idx < count; ++idx) {
        SpriteAnimator.draw(g, tx, ty, 158, 0, Graphics.TOP | Graphics.LEFT, 0);
        SpriteAnimator.draw(g, tx, y + (h / 2), 158, 0, Graphics.TOP | Graphics.LEFT, 0);
        tx += backW;
    }
    // The full-screen clip must be restored before the frame lines are drawn, or they would be cut
    // to the tiled strip.
    g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    g.setColor(10526880);
    g.drawLine(x, y + 13, x, y + (h / 2) + backH);
    g.drawLine(x + w - 3, y + 13, x + w - 3, y + (h / 2) + backH);
    g.drawLine(x, y + 13, (x + w) - 2, y + 13);
    g.setColor(7368816);
    g.drawLine(x + 1, y + 13, x + 1, y + (h / 2) + backH);
    g.drawLine(x + w - 2, y + 13, x + w - 2, y + (h / 2) + backH);
    g.drawLine(x, y + 14, (x + w) - 2, y + 14);
    g.setColor(3947580);
    g.drawLine(x + 2, y + 13, x + 2, y + (h / 2) + backH);
    g.drawLine(x + w - 1, y + 13, x + w - 1, y + (h / 2) + backH);
    g.drawLine(x, y + 15, (x + w) - 2, y + 15);

    SpriteAnimator.draw(g, x - 1, y + 12, 158, 1, Graphics.TOP | Graphics.LEFT, 0);
    SpriteAnimator.draw(g, x + w, y + 12, 158, 2, Graphics.TOP | Graphics.RIGHT, 0);
    g.setColor(7368816);
    g.fillRect(x, y + (h / 2) + backH, w, (h / 2) - (tintCol + backH + 2));
    g.setColor(0);
    g.fillRect(x + 6, y + (h / 2) + backH + 6, w - 12, (h / 2) - (backH + tintCol + 14));
    g.setColor(5000268);
    g.fillRect(x + 4, y + (h / 2) + backH + 4, 2, (h / 2) - (backH + tintCol + 11));
    g.fillRect((x + 6), y + (h / 2) + backH + 4, w - 12, 2);
    g.setColor(10526880);
    g.fillRect((x + w) - 6, y + (h / 2) + backH + 4, 2, (h / 2) - (backH + tintCol + 11));
    g.fillRect(x + 6, (y + h) - tintCol - 9, w - 12, 2);
    g.fillRect(x + 5, (y + h) - tintCol - 8, 1, 1);
    g.setColor(5000268);
    g.fillRect((x + w) - 6, y + (h / 2) + backH + 4, 1, 1);
    g.setColor(7368816);
    g.fillRect(x, (y + h) - tintCol - 3, arrowW + 10, tintCol + 3);
    g.fillRect(((x + w) - (arrowW + 10)), (y + h) - tintCol - 3, arrowW + 10, tintCol + 3);
    SpriteAnimator.draw(g, x + 6, (y + h) - tintCol - 2, 158, 4, Graphics.TOP | Graphics.LEFT, 0);
    SpriteAnimator.draw(g, (x + w) - arrowW - 5, (y + h) - tintCol - 2, 158, 3, Graphics.TOP | Graphics.LEFT, 0);
    // A tap near an arrow icon raises its input flag and consumes the tap
    if(Engine.touchPending) {
        int xOff = SpriteAnimator.getMaxSpriteWidth(158, 4, 0);
        int yOff = SpriteAnimator.getMaxSpriteHeight(158, 4, 0);
        // The hit box runs from one icon width left of the icon to two widths right of it, and one
        // height above to two below. Clearing touchPending means one tap raises at most one flag
        // here, with the left arrow tested first.
        if(Engine.touchX >= x + 6 - xOff && Engine.touchX <= x + 6 + (xOff << 1) && Engine.touchY >= ((y + h) - tintCol - 2) - yOff && Engine.touchY <= ((y + h) - tintCol - 2) + (yOff << 1)) {
            Engine.inputFlags |= 1 << 8;
            Engine.touchPending = false;
        }
    }

    if(Engine.touchPending) {
        int xOff = SpriteAnimator.getMaxSpriteWidth(158, 3, 0);
        int yOff = SpriteAnimator.getMaxSpriteHeight(158, 3, 0);
        if(Engine.touchX >= ((x + w) - arrowW - 5) - xOff && Engine.touchX <= ((x + w) - arrowW - 5) + (xOff << 1) && Engine.touchY >= ((y + h) - tintCol - 2) - yOff && Engine.touchY <= ((y + h) - tintCol - 2) + (yOff << 1)) {
            // Bit 9 is the right-arrow flag; bit 8 is the left one.
            Engine.inputFlags |= 1 << 9;
            Engine.touchPending = false;
        }
    }
    g.setColor(3947580);
    g.drawLine(x, y + h, x + arrowW + 10, y + h);
    g.drawLine(x + arrowW + 10, y + h, x + arrowW + 10, (y + h) - tintCol - 3);
    g.drawLine(x + arrowW + 10, (y + h) - tintCol - 3, ((x + w) - (arrowW + 10)), (y + h) - tintCol - 3);
    g.drawLine(((x + w) - (arrowW + 10)), (y + h) - tintCol - 3, (x + w) - (arrowW + 10), y + h);
    g.drawLine(((x + w) - (arrowW + 10)), y + h, (x + w) - 1, y + h);
    int tw = w * 75 / 100;
    g.setColor(0);
    g.fillRect(x + (w >> 1) - (tw >> 1), y, tw, 18);
    g.setColor(3947580);
    g.drawRect(x + (w >> 1) - (tw >> 1), y, tw, 18);
    g.setColor(7368816);
    g.drawRect(x + (w >> 1) - (tw >> 1) + 1, y + 1, tw - 2, 16);
    g.setColor(5000268);
    g.drawRect(x + (w >> 1) - (tw >> 1) + 2, y + 2, tw - 4, 14);
  }

  private static void drawButton(Graphics g, int x, int y, int w, int h, boolean b) {
    int fw = SpriteAnimator.getFrameHeight(158, 3, 0);
    int fh = SpriteAnimator.getFrameHeight(158, 3, 0);
    g.setColor(3947580);
    g.drawRect(x, y, w, h);
    g.drawRect((x + w) - fw * 2 - 1, y + h, fw * 2 + 1, fh - 1);
    g.setColor(7368816);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(5000268);
    g.drawRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(0);
    g.fillRect(x + 3, y + 3, w - 5, h - 5);
    g.setColor(10526880);
    g.drawLine(x + 2, y + h - 2, (x + w) - 4, y + h - 2);
    SpriteAnimator.draw(g, x + w + 1, y + h - 13, 158, 7, Graphics.TOP | Graphics.RIGHT, 0);
    g.setColor(7368816);
    g.fillRect(((x + w) - fw * 2), y + h, fw * 2, fh - 1);
    g.setColor(5000268);
    g.drawLine(((x + w) - fw * 2), y + h + fh - 2, (x + w) - 2, y + h + fh - 2);
    int offsetY = b ? 3 : 8;
    SpriteAnimator.draw(g, ((x + w) - fw * 2) + 3, y + h - 2, 158, offsetY, Graphics.TOP | Graphics.LEFT, 0);
    if(Engine.touchPending) {
        int iconW = SpriteAnimator.getMaxSpriteWidth(158, offsetY, 0);
        int iconH = SpriteAnimator.getMaxSpriteHeight(158, offsetY, 0);
        // The box reaches 4 pixels further up than the other buttons. Bit 512 is the same bit the
        // right arrow raises in drawPanel and drawDialog, so b=true shares that action; b=false
        // raises 4096.
        if(Engine.touchX >= ((x + w) - fw * 2) + 3 - iconW && Engine.touchX <= ((x + w) - fw * 2) + 3 + (iconW << 1) && Engine.touchY >= (y + h - 2) - 4 - iconH && Engine.touchY <= (y + h - 2) + (iconH << 1)) {
            Engine.inputFlags |= b ? 512 : 4096;
            Engine.touchPending = false;
        }
    }
  }

  private static void drawDialog(Graphics g, int x, int y, int w, int h, boolean b, int w_) {
    // Any exception stops drawing part way through and is dropped, so the dialog can appear half
    // drawn with no error.
    try {
        int width = SpriteAnimator.getFrameWidth(158, 0, 0);
        int height = SpriteAnimator.getFrameHeight(158, 0, 0);
        int width_ = SpriteAnimator.getFrameWidth(158, 3, 0);
        int height_ = SpriteAnimator.getFrameHeight(158, 3, 0);
        g.setColor(0);
        g.fillRect(x + 3, y + 13 + height, w - 6, h - (13 + height + height_ + 8));
        int tx = x + 3;
        int ty = y + 15;
        int count = ((w - 6) / width) + 1;
        g.setClip(tx, ty, w - 6, height);
        for(int idx = 0; idx < count; ++idx) {
            SpriteAnimator.draw(g, tx, ty, 158, 0, Graphics.TOP | Graphics.LEFT, 0);
            tx += width;
        }

        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(10526880);
        g.drawLine(x, y + 13, x, (y + h) - height_ - 8);
        g.drawLine(x + w - 3, y + 13, x + w - 3, (y + h) - height_ - 8);
        g.drawLine(x, y + 13, (x + w) - 2, y + 13);
        g.setColor(7368816);
        g.drawLine(x + 1, y + 13, x + 1, (y + h) - height_ - 8);
        g.drawLine(x + w - 2, y + 13, x + w - 2, (y + h) - height_ - 8);
        g.drawLine(x, y + 14, (x + w) - 2, y + 14);
        g.setColor(3947580);
        g.drawLine(x + 2, y + 13, x + 2, (y + h) - height_ - 8);
        g.drawLine(x + w - 1, y + 13, x + w - 1, (y + h) - height_ - 8);
        g.drawLine(x, y + 15, (x + w) - 2, y + 15);
        SpriteAnimator.draw(g, x - 1, y + 12, 158, 1, Graphics.TOP | Graphics.LEFT, 0);
        SpriteAnimator.draw(g, x + w, y + 12, 158, 2, Graphics.TOP | Graphics.RIGHT, 0);
        g.setColor(10526880);
        g.fillRect(x, ((y + h) - (height_ + 8)), w, 2);
        g.setColor(7368816);
        int iconW;
        int iconH;
        // With b the dialog shows both arrows and their hit boxes; without it only the right arrow
        // is shown and can be tapped.
        if(b) {
            g.fillRect(((x + w) - (width_ + 10)), (y + h) - height_ - 6, width_ + 10, height_ + 6);
            g.fillRect(x, (y + h) - height_ - 6, (w - (width_ + 10)), height_ >> 1);
            g.fillRect(x, (y + h) - height_ - 6, width_ + 10, height_ + 6);
            iconW = 0;
            iconH = 0;
            SpriteAnimator.draw(g, x + 5, (y + h) - height_ - 4, 158, 4, Graphics.TOP | Graphics.LEFT, 0);
            if(Engine.touchPending) {
                iconW = SpriteAnimator.getMaxSpriteWidth(158, 4, 0);
                iconH = SpriteAnimator.getMaxSpriteHeight(158, 4, 0);
                if(Engine.touchX >= x + 5 - iconW && Engine.touchX <= x + 5 + (iconW << 1) && Engine.touchY >= (y + h) - height_ - 4 - iconH && Engine.touchY <= (y + h) - height_ - 4 + (iconH << 1)) {
                    Engine.inputFlags |= 1 << 8;
                    Engine.touchPending = false;
                }
            }

            SpriteAnimator.draw(g, ((x + w) - width_ - 5), (y + h) - height_ - 4, 158, 3, Graphics.TOP | Graphics.LEFT, 0);
            if(Engine.touchPending) {
                iconW = SpriteAnimator.getMaxSpriteWidth(158, 3, 0);
                iconH = SpriteAnimator.getMaxSpriteHeight(158, 3, 0);
                if(Engine.touchX >= (x + w - width_ - 5) - iconW && Engine.touchX <= (x + w - width_ - 5) + (iconW << 1) && Engine.touchY >= (y + h) - height_ - 4 - iconH && Engine.touchY <= (y + h) - height_ - 4 + (iconH << 1)) {
                    Engine.inputFlags |= 1 << 9;
                    Engine.touchPending = false;
                }
            }

            g.setColor(3947580);
            g.drawLine(x, y + h, x + width_ + 10, y + h);
            g.drawLine(x + width_ + 10, y + h, x + width_ + 10, ((y + h) - height_ - 6) + (height_ >> 1));
            g.drawLine(x + width_ + 10, ((y + h) - height_ - 6) + (height_ >> 1), (x + w) - (width_ + 10), ((y + h) - height_ - 6) + (height_ >> 1));
            g.drawLine((x + w) - (width_ + 10), ((y + h) - height_ - 6) + (height_ >> 1), ((x + w) - (width_ + 10)), y + h);
            g.drawLine((x + w) - (width_ + 10), y + h, (x + w) - 1, y + h);
        } else {
            g.fillRect(((x + w) - (width_ + 10)), (y + h) - height_ - 6, width_ + 10, height_ + 6);
            g.fillRect(x, (y + h) - height_ - 6, (w - (width_ + 10)), height_ >> 1);
            SpriteAnimator.draw(g, (x + w) - width_ - 5, (y + h) - height_ - 4, 158, 3, Graphics.TOP | Graphics.LEFT, 0);
            if(Engine.touchPending) {
                iconW = SpriteAnimator.getMaxSpriteWidth(158, 3, 0);
                iconH = SpriteAnimator.getMaxSpriteHeight(158, 3, 0);
                if(Engine.touchX >= ((x + w) - width_ - 5) - iconW && Engine.touchX <= ((x + w) - width_ - 5) + (iconW << 1) && Engine.touchY >= ((y + h) - height_ - 4) - iconH && Engine.touchY <= ((y + h) - height_ - 4) + (iconH << 1)) {
                    Engine.inputFlags |= 1 << 9;
                    Engine.touchPending = false;
                }
            }

            g.setColor(3947580);
            g.drawLine(x, (y + h) - height_ - 6 + (height_ >> 1), (x + w) - (width_ + 10), ((y + h) - height_ - 6) + (height_ >> 1));
            g.drawLine((x + w) - (width_ + 10), ((y + h) - height_ - 6) + (height_ >> 1), (x + w) - (width_ + 10), y + h);
            g.drawLine((x + w) - (width_ + 10), y + h, (x + w) - 1, y + h);
        }

        // Title box: three quarters of the dialog, widened to fit the title
        int tw = w * 75 / 100;
        // w_ is the width the title needs. For w=120, tw starts at 90; with w_=100 it grows to
        // 106, keeping 3 pixels of frame on each side.
        if(tw - 6 < w_) {
            tw = 6 + w_;
        }

        // The box is one font line plus 2 pixels above and below.
        int th = Engine.getFontHeight(0) + 4;
        g.setColor(0);
        g.fillRect(x + ((w - tw) >> 1), y, tw, th);
        g.setColor(3947580);
        g.drawRect(x + ((w - tw) >> 1), y, tw, th);
        g.setColor(7368816);
        g.drawRect(x + ((w - tw) >> 1) + 1, y + 1, tw - 2, th - 2);
        g.setColor(5000268);
        g.drawRect(x + ((w - tw) >> 1) + 2, y + 2, tw - 4, th - 4);
    } catch(Exception ex) {
    }
  }

  private static void drawBackground(Graphics g){
      if(blankBackground) {
          g.setColor(3303460);
          g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
          return;
      }

      // This runs once only: the current tile image is kept in cursorImage and tile1 replaces it.
      // If the load gives null, tileSize keeps its old value.
      if(!leftPressed) {
          cursorImage = Enemy.tileImage;
          Enemy.tileImage = Engine.loadImage("tile1");
          if(Enemy.tileImage != null) {
              Enemy.tileSize = Enemy.tileImage.getWidth();
          }

          leftPressed = true;
      }

      // tileSize must be nonzero here or the division throws. The extra column and row cover the
      // remainder, for example 240/16+1 = 16 columns.
      int cols = Screen.screenWidth / Enemy.tileSize + 1;
      int rows = Screen.screenHeight / Enemy.tileSize + 1;
      int px = 0;
      int py = 0;
      for(int row = 0; row < rows; ++row) {
        for(int col = 0; col < cols; ++col) {
            g.drawImage(Enemy.tileImage, px, py, Graphics.TOP | Graphics.LEFT);
            px += Enemy.tileSize;
        }

        px = 0;
        py += Enemy.tileSize;
      }

      int unusedX = 0;
      int unusedY = 0;
      // Four sprites walk around the screen edges, turning at each corner
      for(int i = 0; i < 4; ++i) {
        int speed;
        int animBase;
        int layer;
        if(i % 2 == 0) {
            speed = levelTable[0][1];
            animBase = 4;
            layer = 2;
        } else {
            speed = levelTable[1][1];
            animBase = 16;
            layer = 3;
        }

        // The sprite is drawn before it moves, so what is shown lags its state by one step.
        SpriteAnimator.drawAnimated(g, hudEntities[i], spriteState[i][0], spriteState[i][1], 0, layer);
        // Direction 0 moves up, 2 right, 4 down, 6 left. At each edge the sprite turns
        // anticlockwise, and animIndex is animBase plus the new direction. Any other direction
        // value leaves the sprite still.
        switch(spriteState[i][2]) {
          case 0:
              // The short element takes the int result through the compound assignment's narrowing
              // cast.
              spriteState[i][1] -= speed;
              if(spriteState[i][1] <= 10) {
                  spriteState[i][2] = 6;
                  hudEntities[i].animIndex = animBase + 6;
              }
              break;
          case 2:
              spriteState[i][0] += speed;
              if(spriteState[i][0] >= Screen.screenWidth - 10) {
                  spriteState[i][2] = 0;
                  hudEntities[i].animIndex = animBase;
              }
              break;
          case 4:
              spriteState[i][1] += speed;
              if(spriteState[i][1] >= Screen.screenHeight - 10) {
                  spriteState[i][2] = 2;
                  hudEntities[i].animIndex = animBase + 2;
              }
              break;
          case 6:
              spriteState[i][0] -= speed;
              if(spriteState[i][0] <= 10) {
                  spriteState[i][2] = 4;
                  hudEntities[i].animIndex = animBase + 4;
              }
              break;
          default:
              break;
        }
      }
  }

  private static int[] computeMenuPosition() {
      int[] pos = new int[2];
      int side = Engine.randomInt(4);
      int margin = Engine.randomInt(30);
      int stored;
      // Besides the position, this call may switch screenState and creditsScreen to 4 and show
      // info line 1.
      if((stored = Engine.getInt(new String(Engine.manifestKeyA), 0)) > 0 && Math.abs(stored - Engine.computeCheck()) < Engine.randomInt(Engine.tickMillis << 1)) {
          Engine.setWrappedText(Layout.textX, Layout.textY, Layout.textWidth, Layout.textHeight, Engine.infoLines[1], true, true);
          screenState = 4;
          creditsScreen = 4;
      }
      // Pick a point just outside one of the four screen edges
      switch(side) {
            case 0: {
                pos[0] = Enemy.cameraX - margin;
                pos[1] = Enemy.cameraY + Engine.randomInt(Screen.screenHeight);
                break;
            }
            case 1: {
                pos[0] = Enemy.cameraX + Engine.randomInt(Screen.screenWidth);
                pos[1] = Enemy.cameraY - margin;
                break;
            }
            case 2: {
                pos[0] = Enemy.cameraX + Screen.screenWidth + margin;
                pos[1] = Enemy.cameraY + Engine.randomInt(Screen.screenHeight);
                break;
            }
            default: {
                pos[0] = Enemy.cameraX + Engine.randomInt(Screen.screenWidth);
                pos[1] = Enemy.cameraY + Screen.screenHeight + margin;
                break;
            }
      }

      return pos;
  }

  private static void layoutItemText() {
      GameLogic.cellIndices = Engine.getScores(isVisible, GameLogic.lastCampaignMode);
      GameLogic.itemNames = Engine.getScoreNames(isVisible, GameLogic.lastCampaignMode);
      String text = "";
      // The width leaves pad on both sides and 9 more pixels. For a 240 screen with pad 5 that
      // gives 240-10-9 = 221.
      int maxWidth = Screen.screenWidth - (Layout.pad << 1) - 5 - 4;
      // Only pairs present in both arrays are listed; any extra scores or names are ignored.
      for(int i = 0; i < GameLogic.cellIndices.length && i < GameLogic.itemNames.length; ++i) {
          String suffix = ".".concat(String.valueOf(GameLogic.cellIndices[i]));
          if(Engine.getTextWidth(0, String.valueOf(GameLogic.itemNames[i]).concat(suffix)) < maxWidth) {
              // Pad with dots so the value lines up at the right edge
              while(Engine.getTextWidth(0, new StringBuffer(String.valueOf(GameLogic.itemNames[i])).append(".").append(suffix).toString()) <= maxWidth) {
                  suffix = ".".concat(suffix);
              }

              text = text.concat(new StringBuffer(String.valueOf(GameLogic.itemNames[i])).append(suffix).append("\n").toString());
          }
          else {
              // Shorten the name until it fits with the value
              int length = GameLogic.itemNames[i].length();
              // If no prefix fits, length stops at 0 and the line is only ".." plus the suffix,
              // which can still be wider than maxWidth.
              while(Engine.getTextWidth(0, new StringBuffer(GameLogic.itemNames[i].substring(0, length)).append("..").append(suffix).toString()) > maxWidth && length > 0) {
                  --length;
              }

              text = text.concat(new StringBuffer(GameLogic.itemNames[i].substring(0, length)).append("..").append(suffix).append("\n").toString());
          }
      }

      // The list starts below two font lines, 4 pixels, the panel's top frame and pad. Its height
      // leaves room for three rows of font height plus gap at the bottom.
      int top = (Engine.getFontHeight(0) << 1) + 4 + SpriteAnimator.getFrameHeight(158, 0, 0) + Layout.pad;
      Engine.setWrappedText(Layout.pad, top, Screen.screenWidth - (Layout.pad << 1), Screen.screenHeight - (Layout.gap + Engine.getFontHeight(0)) * 3 - Layout.pad - top, text, true, true);
  }

}
