import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds the game's screen state and draws its menus, dialogs and loading screens.
public final class GameLogic {
    public SpriteAnimator introScreen = null;
    public static boolean musicOn = false;
    public static boolean leftPressed = false;
    public static int screenState;
    public static Image background;
    public static Enemy[] actors;
    public static int actorCount;
    public static short[][] items;
    public static int coordCount;
    public static short[][] crates;
    public static int shapeCount;
    public static SpriteAnimator[] crateSprites;
    private static int bonusTimer;
    public static int pathIndex;
    private static int delayTicks;
    private static int flashTicks;
    public static boolean campaignMode;
    public static int elapsedTime;
    public static int highScore;
    public static int highestLevel;
    private static boolean lastCampaignMode;
    private static int[] cellIndices;
    private static String[] itemNames;
    public static short[][] labelPositions;
    public static int animTicks;
    public static SpriteAnimator[] entities;
    private static int visibleLimit;
    public static int perkLevel;
    public static int ammo;
    public static int coins;
    public static int hitCount;
    public static int comboCount;
    public static SpriteAnimator playerEntity;
    public static SpriteAnimator bossEntity;
    public static SpriteAnimator bulletEntity;
    public static SpriteAnimator bottomEffect;
    public static int moveStep;
    public static int[][] levelMap;
    public static int scrollX;
    public static int[][] enemyMap;
    private static boolean isRunning;
    public static short[][] angleTable;
    public static int scrollForward;
    public static int scrollRight;
    public static int freezeTimer;
    public static int offsetY;
    public static int speedFactor = 1;
    private static int scrollY;
    public static int bgOffsetX;
    private static int pressDuration;
    public static int bgOffsetY;
    private static int seedValue;
    public static int drawWidth;
    private static int fadeLevel;
    private static boolean isPaused;
    private static boolean isDragging;
    private static int bonusDecay;
    private static int clickAccum;
    private static boolean isDirty;
    public static boolean[] keyStates;
    public static long prevTick;
    private static int shotCooldown;
    private static int speedMultiplier;
    public static int drawHeight;
    private static short[][] outlineSegments = {{-32, -79, 20, -9, 32, -79, -20, -9}, {32, -79, 20, 8, 84, -34, -8, -18},
            {84, -34, 7, 19, 84, 34, 7, -19}, {84, 34, -8, 18, 32, 79, 20, -8}, {32, 79, -20, 9, -32, 79, 20, 9},
            {-32, 79, -20, -8, -84, 34, 8, 18}, {-84, 34, -7, -19, -84, -34, -7, 19},
            {-84, -34, 8, -18, -32, -79, -20, 8}};
    public static short[][] particles;
    public static SpriteAnimator[] heroSprites;
    public static int gridRight;
    public static int gridWidth;
    public static int gridHeight;
    private static int currentIndex;
    public static int gamerState = 0;
    public static int menuOffset;
    public static Image backgroundImage = null;
    public static Graphics screenGraphics = null;
    public static int clipLeft;
    public static int buttonWidth;
    private static int animFrame;
    private static int loadProgress;
    private static int pendingSlot;
    public static short activeEffect;
    public static int buttonHeight;
    /**
     * Allocated up front, so readers can index [0..1][0..1] before anything else fills it.
     */
    public static short[][] hitboxes = new short[2][2];
    private static int nearestItemIndex;
    public static int buttonY;
    public static SpriteAnimator hoverEntity;
    private static boolean insidePanel;
    public static boolean touchTrigger;
    public static boolean autoFire;
    private static int bonusDefense;
    private static int animCounter;
    public static int levelTime;
    public static int hudOffset;
    public static int skillPoints;
    public static int scrollLock;
    private static int bonusTimer3;
    public static Image hudImage;
    /**
     * Allocated up front as four rows of three.
     */
    public static short[][] spriteState = new short[4][3];
    public static SpriteAnimator[] bossSprites;
    public static boolean exitRequested = false;
    public static boolean blankBackground = false;
    public static boolean canAdvance = true;
    public static boolean drawEnabled = true;
    public static SpriteAnimator focusEntity;
    public static SpriteAnimator logoSprite;
    public static SpriteAnimator cursorEntity;
    private static int animDuration;
    public static byte loadPercent;
    public static int creditsScreen;
    public static short[][] spawns;
    public static boolean isMuted;
    private static int frameWindow;
    public static Image cursorImage;
    private static boolean isLocked;
    private static boolean checkMode;
    private static boolean nearestItemFound;
    private static byte perkCount;
    private static short shakeDuration;
    public static boolean isShaking;
    public static Image hudDigits;
    private static boolean levelDone;
    private static byte[] saveBuffer;
    public static boolean updateRequired;
    private static boolean gameEnd;
    public static int[][] colorTable;
    private static short alphaValue;
    public static boolean hasPendingBanner;
    private static int flashHold;
    private static short[][] hudEntities;
    private static byte effectCount;
    public static int cellWidth = 50;
    public static int cellHeight = 50;
    /**
     * Twelve rows of seven values, the same row count as levelTable, perkTable and slotOffsets.
     */
    public static final int[][] screenLayouts = {{125, 18, 30, 100, 12, 0, 14}, {126, 2, 30, 20, 25, 0, 14},
            {126, 21, 48, 150, 12, 1, 14}, {160, 8, 30, 130, 20, 0, 10}, {160, 3, 33, 60, 30, 0, 10},
            {160, 12, 78, 300, 8, 1, 10}, {148, 10, 35, 140, 8, 0, 10}, {148, 3, 45, 50, 20, 0, 10},
            {148, 21, 48, 200, 10, 1, 10}, {162, 19, 38, 300, 5, 0, 8}, {162, 3, 45, 80, 16, 0, 8},
            {162, 46, 45, 300, 5, 1, 8}};
    public static final int[][] levelTable = {{4, 1, 1, 50, 12, 5, 50, 0}, {16, 2, 1, 40, 25, 5, 50, 12},
            {28, 1, 1, 120, 25, 10, 150, 24}, {40, 1, 1, 400, 50, 20, 500, 36}, {52, 1, 1, 50, 50, 10, 60, 48},
            {64, 1, 1, 200, 50, 15, 150, 60}, {76, 2, 1, 80, 12, 15, 75, 72}, {88, 1, 1, 250, 25, 25, 200, 84},
            {100, 2, 1, 100, 25, 10, 100, 96}, {112, 2, 1, 500, 50, 40, 500, 108}, {154, 0, 0, 300, 0, 0, 500, 153},
            {157, 0, 0, 500, 0, 0, 800, 156}};
    /**
     * Rows differ in length: one holds three values and the last two hold a single 0. Code reading
     * this table must respect each row's own length.
     */
    public static final byte[][] perkTable = {{1, 2, 4, 8}, {3, 4, 5, 6}, {1, 3, 6, 7}, {1, 6, 7, 8}, {3, 4, 5},
            {1, 3, 4, 8}, {1, 2, 5, 8}, {2, 3, 7, 8}, {2, 4, 5, 6}, {2, 5, 6, 7}, {0}, {0}};
    public static final byte[][] slotOffsets = {{0, 16, -1, 0, -1, -1, -1, 16}, {-1, -1, 0, 0, 0, 16, -1, -1},
            {0, -1, 0, -1, -1, 20, 8, -1}, {17, -1, -1, -1, -1, 2, 12, 0}, {-1, -1, 0, 0, 0, -1, -1, -1},
            {0, -1, 16, 17, -1, -1, -1, 0}, {16, 0, -1, -1, 0, -1, -1, 0}, {-1, 0, 16, -1, -1, -1, 8, 20},
            {-1, 0, -1, 0, 4, 16, -1, -1}, {-1, 0, -1, -1, 0, 12, 17, -1}, {1, -1, -1, -1, -1, -1, -1, -1},
            {1, -1, -1, -1, -1, -1, -1, -1}};
    public static final byte[][] perkLevels = {{18, 19, 20, 21, 22, 24}, {14, 15, 16, 17, 31}, {25, 26, 27, 28, 29, 30}};

    public GameLogic() {
        // State 0 draws nothing, so paint stays idle until another state is set.
        screenState = 0;
    }

    /**
     * Draws whatever screenState selects; unlisted states draw nothing. Some cases return and
     * others break, which ends the call the same way because nothing follows the switch.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0:
                return;

            case 1:
            {
                Image v_logoBuffer = null;
                int v_fillColor = 0;
                // Loading moves one stage per paint. Stage 0 jumps straight to 2, the provider
                // image leads to 3 or 4, and the logo leads to 5 or 6. Both 5 and 6 end at 8, and
                // stages from 7 up draw nothing here.
                switch (GameMidlet.loadStage) {
                   case 0:
                      // Заливка фона с цветом по умолчанию
                      v_fillColor = 0;
                      Screen.canvasGraphics.setColor(0);
                      // 32767 covers any canvas, so this fill does not depend on the screen size
                      // being known yet.
                      Screen.canvasGraphics.fillRect(0, 0, 32767, 32767);
                      GameMidlet.loadStage = 2;
                   break;

                   case 1:
                   case 2:
                      // Переход к отображению провайдера
                      v_logoBuffer = GameMidlet.loadImage("prov");
                      // The fill colour comes from "_provColor" and is black when that value is
                      // absent.
                      v_fillColor = GameMidlet.getInt("_provColor", 0);
                      GameMidlet.loadStage = (v_logoBuffer != null) ? 3 : 4;
                   break;

                   case 3:
                   case 4:
                      // Инициализация логотипа
                      SpriteAnimator.load("logo");
                      v_fillColor = 0;
                      if (SpriteAnimator.loaded) {
                         introScreen = new SpriteAnimator(0);
                         introScreen.stopOnEnd = true;
                         GameMidlet.loadStage = 6;
                      } else {
                         v_logoBuffer = GameMidlet.loadImage("logo");
                         GameMidlet.loadStage = (v_logoBuffer != null) ? 5 : 6;
                      }
                   break;

                   case 5:
                      GameMidlet.loadStage = 8;
                   break;

                   case 6:
                      // Обработка отображения логотипа
                      if (introScreen != null && !introScreen.active) {
                         GameMidlet.loadStage = 5;
                         introScreen = null;
                         break;
                      }
                      if (introScreen == null) {
                         GameMidlet.loadStage = 8;
                      }
                   break;

                   default:
                   break;
                }

                // v_logoBuffer is local, so a static image is painted only in the call that loaded
                // it.
                if (v_logoBuffer != null) {
                      Screen.canvasGraphics.setColor(v_fillColor);
                      Screen.canvasGraphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                      Screen.canvasGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                      Screen.canvasGraphics.drawImage(
                         v_logoBuffer, 
                         Screen.screenWidth >> 1, 
                         Screen.screenHeight >> 1, 
                         Graphics.HCENTER | Graphics.VCENTER);
                   }
                if (introScreen != null) {
                    Screen.canvasGraphics.setColor(v_fillColor);
                    Screen.canvasGraphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    Screen.canvasGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    // The animation is centred and drawn on g, and the return skips the rest of
                    // paint while it plays.
                    SpriteAnimator.drawAnimated(g, introScreen, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 0, 0);
                    return;
                }
            break;
            }

         case 21:
         {
            drawScene(g);
            
            String v_pause = GameMidlet.getString("pause");
            String v_score = GameMidlet.getString("your_score");
            // Outside campaign mode the line reads like "120 (#3)". In campaign mode it shows the
            // 1-based cell over the grid size: currentIndex 4 on a 3x4 grid gives "120 (5/12)".
            String v_data = "".concat(String.valueOf(elapsedTime));
            if (campaignMode == false) {
               v_data = String.valueOf(v_data) + String.valueOf(
                  String.valueOf(
                        String.valueOf(
                        String.valueOf(
                                 new StringBuffer(" (#").append(perkLevel).append(")")))));                
            } else {
               v_data = String.valueOf(v_data) + String.valueOf(
                 String.valueOf(
                        String.valueOf(
                        String.valueOf(
                                 new StringBuffer(" (").append(currentIndex + 1).append("/").append(gridWidth * gridHeight).append(")")))));
            }

            drawDialog(g, Config.dialogX, Config.dialogY, Config.dialogWidth, Config.dialogHeight, false,
                  GameMidlet.getTextWidth(0, v_pause));
            // + binds before >>, so the title baseline sits (fontHeight+4)/2 below dialogY, e.g. 8
            // pixels for a 12-pixel font. The other dialog titles use the same offset.
            GameMidlet.drawText(0, g, v_pause, Screen.screenWidth >> 1, Config.dialogY + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);                    
            // (screenHeight + dialogY) >> 1 is the midpoint between the dialog top and the screen
            // bottom. The pause text is repeated one font height above it, and the score lines go
            // below.
            GameMidlet.drawText(0, g, v_pause, Screen.screenWidth >> 1, (Screen.screenHeight + Config.dialogY >> 1) - GameMidlet.getFontHeight(0), Graphics.HCENTER | Graphics.BASELINE);                    
            GameMidlet.drawText(0, g, v_score, Screen.screenWidth >> 1, (Screen.screenHeight + Config.dialogY >> 1) + (GameMidlet.getFontHeight(0) >> 1) - 4, Graphics.HCENTER | Graphics.BASELINE);
            GameMidlet.drawText(0, g, v_data, Screen.screenWidth >> 1, (Screen.screenHeight + Config.dialogY >> 1) + (GameMidlet.getFontHeight(0) >> 1) + GameMidlet.getFontHeight(0) - 4, Graphics.HCENTER | Graphics.BASELINE);
         return;
         }

         case 3:
         case 7:
         case 12:
         case 13:
         case 16:
         {
            // While blankBackground is set and no key, input flag or touch is waiting, one repaint
            // is let through. canAdvance then blocks further ones until it is set true again.
            // Cases 4, 14 and 22 open with the same guard.
            if (blankBackground && GameMidlet.keyCode == 0 && GameMidlet.inputFlags == 0 && !GameMidlet.touchPending) {
               if (!canAdvance) {
                  return;
               }
               canAdvance = false;
            }
            drawBackground(g);
            g.drawImage(hudImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            String v_title;
            boolean v_highlight = true;
            // Only the main menu draws its dialog without the highlight; the other menus here use
            // it.
            if (screenState == 3) {
                v_highlight = false;
               v_title = GameMidlet.getString("mmenu");
            } else if (screenState == 12) {
               v_title = GameMidlet.getString("episode");
            } else if (screenState == 13) {
               v_title = String.valueOf(String.valueOf(
                  new StringBuffer(String.valueOf(String.valueOf(
                                 GameMidlet.getString("episode"))))
                           .append(" ").append(GameMidlet.itemValues[0] / gridHeight + 1)));
            } else if (screenState == 16) {
               v_title = GameMidlet.getString("options");
            } else {
               v_title = GameMidlet.getString("game_mode");
            }

            drawDialog(g, Config.dialogX, Config.dialogY, Config.dialogWidth,Config.dialogHeight, v_highlight,
                  GameMidlet.getTextWidth(0, v_title));
            GameMidlet.drawText(0, g, v_title, Screen.screenWidth >> 1, Config.dialogY + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);

            GameMidlet.drawMenu(g);
         return;
         }
            
         case 4:
         case 26:
         case 25:
         case 29:
         {
            if (blankBackground && GameMidlet.keyCode == 0 && GameMidlet.inputFlags == 0 && !GameMidlet.touchPending) {
               if (!canAdvance) {
                  return;
               }
               canAdvance = false;
            }
            String v_title;
            // This check comes before the fixed states, so whichever of these states creditsScreen
            // holds shows the first info line as its title. The dialog is highlighted only on that
            // screen, and only when smsEnabled is set.
            if (screenState == creditsScreen) {
               v_title = GameMidlet.infoLines[0];
            } else if (screenState == 4) {
               v_title = GameMidlet.getString("help");
            } else if (screenState == 29) {
               v_title = String.valueOf(String.valueOf(
                  new StringBuffer(String.valueOf(String.valueOf(
                  GameMidlet.getString("episode"))))
                           .append(" ").append((currentIndex + 1) / gridHeight)));
            } else {
               v_title = GameMidlet.getString("about");
            }
            drawBackground(g);
            g.drawImage(hudImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            drawDialog(g, Config.dialogX, Config.altDialogY, Config.dialogWidth,Config.altDialogHeight, ( (screenState == creditsScreen) && GameMidlet.smsEnabled),
                  GameMidlet.getTextWidth(0, v_title));
            GameMidlet.drawText(0, g, v_title, Screen.screenWidth >> 1, Config.altDialogY + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);
            GameMidlet.drawWrappedText(g);
         return;
         }
         
         case 5:
         {
            drawOverlay(g);
            GameMidlet.drawWrappedText(g);

                // lastCampaignMode picks the value shown as the score: highScore after campaign
                // play, highestLevel otherwise.
                int v_score = lastCampaignMode ? highScore : highestLevel;

                boolean v_noRecord = true;
                int show = 1;
                 // Check if the player already has a record
                for (int u = 0; u < cellIndices.length; u++) {
                    if ( (cellIndices[u] == v_score) && itemNames[u].equals (Enemy.label)) {
                      show = 0;
                      break;
                    }
                }
                
                v_noRecord = show != 0;
                
                if (v_noRecord) {
                    GameMidlet.drawText(0, g, GameMidlet.getString("your_score"), Config.scoreMargin, Screen.screenHeight - ((Config.rowGap + GameMidlet.getFontHeight(0)) * 3) - Config.scoreMargin, Graphics.TOP | Graphics.LEFT);
                    GameMidlet.drawText(0, g, Enemy.label, Config.scoreMargin, Screen.screenHeight - ((Config.rowGap + GameMidlet.getFontHeight(0)) << 1) - Config.scoreMargin, Graphics.TOP | Graphics.LEFT);
                    GameMidlet.drawText(0, g, "".concat(String.valueOf(v_score)), Screen.screenWidth - Config.scoreMargin, Screen.screenHeight - ((Config.rowGap + GameMidlet.getFontHeight(0)) << 1) - Config.scoreMargin, Graphics.TOP | Graphics.RIGHT);
                }

                GameMidlet.drawText(0, g, GameMidlet.getString("menu"), Config.edgeMargin, Screen.screenHeight - Config.rowGap, Graphics.BOTTOM | Graphics.LEFT);
                
                GameMidlet.drawText(0, g, GameMidlet.getString("ok"), Screen.screenWidth - Config.edgeMargin, Screen.screenHeight - Config.rowGap, Graphics.BOTTOM | Graphics.RIGHT);

                if (GameMidlet.touchPending) {
                    int v_ssw = GameMidlet.getTextWidth(0, GameMidlet.getString("menu"));
                    int v_tcyh = GameMidlet.getFontHeight(0);

                    // A touch left of the end of the menu label and no higher than one font height
                    // above its row sets 0x100 and is consumed.
                    if (
                        (GameMidlet.touchX <= (Config.edgeMargin + v_ssw) &&
                        GameMidlet.touchY >= ((Screen.screenHeight - Config.rowGap) - v_tcyh))) {

                        GameMidlet.inputFlags |= 0x100;
                        GameMidlet.touchPending = false;
                    }
                }

                // Reached only if the menu check above did not consume the touch. The ok hit area
                // reaches twice the label width in from the right margin.
                if (GameMidlet.touchPending) {
                    int v_silw = GameMidlet.getTextWidth(0, GameMidlet.getString("ok"));
                    int v_srsnh = GameMidlet.getFontHeight(0);

                    if (
                        GameMidlet.touchX >= (Screen.screenWidth - Config.edgeMargin - (v_silw << 1)) &&
                        GameMidlet.touchY >= (Screen.screenHeight - Config.rowGap - v_srsnh)) {

                        GameMidlet.inputFlags |= 0x200;                        
                        GameMidlet.touchPending = false;
                        return;
                    }
                }
         break;
         }

         case 6:
         case 10:
            drawScene(g);
         break;

         case 8:
         case 9:
         {
            drawScene(g);
            // Inside this case screenState is 8 or 9. The tall panel is drawn only in state 9 on
            // the last cell (currentIndex at or past gridWidth*gridHeight-1); otherwise the panel
            // is half the screen height.
            if (screenState != 8 && (screenState != 9 || currentIndex >= gridWidth * gridHeight - 1)) {
               drawButton(g, 10, Config.panelY, Screen.screenWidth - 20, Screen.screenHeight - Config.panelY - 20, true);
            } else {
               drawButton(g, 10, Config.panelY, Screen.screenWidth - 20, Screen.screenHeight >> 1, true);
            }
            int v_frame;
            if (screenState == 8) {
               v_frame = 22;
            } else {
               v_frame = 23;
            }
            // Frame 22 is used in state 8 and frame 23 in state 9, drawn just inside the panel's
            // top-left corner.
            SpriteAnimator.drawFrame(g, 13, Config.panelY + 3, 145, v_frame, 20, 0);
            GameMidlet.drawWrappedText(g);
         return;
         }

         case 11:
            drawScene(g);
            drawPanel(g, 0, Config.perkBarY, Screen.screenWidth, Config.perkBarHeight);
            GameMidlet.drawText(0, g, GameMidlet.getString("pickperk"), Screen.screenWidth >> 1, Config.perkBarY + 9, Graphics.HCENTER | Graphics.BASELINE);
            GameMidlet.drawMenu(g);
            GameMidlet.drawWrappedText(g);
         return;

         case 14:
         {
            if (blankBackground && GameMidlet.keyCode == 0 && GameMidlet.inputFlags == 0 && !GameMidlet.touchPending) {
               if (!canAdvance) {
                  return;
               }
               canAdvance = false;
            }
            
            String v_title = GameMidlet.getString("enter_name");
            drawBackground(g);
            g.drawImage(hudImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            drawDialog(g, Config.dialogX, Config.altDialogY, Config.dialogWidth, Config.altDialogHeight, false,
                  GameMidlet.getTextWidth(0, v_title));
            GameMidlet.drawText(0, g, v_title, Screen.screenWidth >> 1, Config.altDialogY + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);

            GameMidlet.drawWrappedText(g);
            // The name is centred at nameY; the underline and the touch checks below measure from
            // the right end of this text.
            GameMidlet.drawText(0, g, Enemy.label, Screen.screenWidth >> 1, Config.nameY, Graphics.HCENTER | Graphics.BASELINE);
            // Blinking underline below the last character of the name
            if ((GameMidlet.currentTime / (GameMidlet.splashMillis >> 1)) % 2 == 0L || blankBackground) {
               Screen.canvasGraphics.setColor(0xCCCCCC);
               int v_sw4 = GameMidlet.getTextWidth(0, Enemy.label);
               // Enemy.label must not be empty here, because taking the substring of its last
               // character throws on an empty string.
               int v_cw = GameMidlet.getTextWidth(0, Enemy.label.substring(Enemy.label.length() - 1, Enemy.label.length()));
               Screen.canvasGraphics.drawLine((Screen.screenWidth >> 1) + (v_sw4 >> 1) - v_cw + 1, Config.nameY + (GameMidlet.getFontHeight(0) >> 1),
                     (Screen.screenWidth >> 1) + (v_sw4 >> 1), Config.nameY + (GameMidlet.getFontHeight(0) >> 1));
            }
            if (GameMidlet.touchPending) {
               int v_sw = GameMidlet.getTextWidth(0, Enemy.label);
               int v_cw = GameMidlet.getTextWidth(0, Enemy.label.substring(Enemy.label.length() - 1, Enemy.label.length()));
               int v_tch = GameMidlet.getFontHeight(0);
               if ((GameMidlet.touchX < (Screen.screenWidth >> 1) + (v_sw >> 1)
                     && GameMidlet.touchX > (Screen.screenWidth >> 1) + (v_sw >> 1) - v_cw
                     && GameMidlet.touchY < Config.nameY + (v_tch >> 1)
                     && GameMidlet.touchY > Config.nameY - (v_tch >> 1))
                     || GameMidlet.touchX > (Screen.screenWidth >> 1) + (v_sw >> 1) + v_cw + (v_tch << 2)
                     || GameMidlet.touchX < (Screen.screenWidth >> 1) + (v_sw >> 1) - v_cw - (v_tch << 2)
                     || GameMidlet.touchY > Config.nameY + (v_tch >> 1) + (v_tch << 2)
                     || GameMidlet.touchY < Config.nameY - (v_tch >> 1) - (v_tch << 2)) {
                  // A touch on the last character itself, or more than four font heights outside
                  // the box around it, is skipped and stays pending. touchPending is cleared only
                  // once a direction bit has been set.
                  break;
               }
               // Touch around the cursor is turned into a direction key
               int v_tx = GameMidlet.touchX - (((Screen.screenWidth >> 1) + (v_sw >> 1)) - (v_cw >> 1));
               int v_ty = GameMidlet.touchY - Config.nameY;
               if (v_tx <= 0 && v_ty <= 0) {
                  if (v_tx < v_ty) {
                     GameMidlet.inputFlags |= 1;
                  } else {
                     GameMidlet.inputFlags |= 4;
                  }
               } else if (v_tx > 0 && v_ty <= 0) {
                  if (-v_tx < v_ty) {
                     GameMidlet.inputFlags |= 2;
                  } else {
                     GameMidlet.inputFlags |= 4;
                  }
               }
               if (v_tx <= 0 && v_ty > 0) {
                  if (v_tx < -v_ty) {
                     GameMidlet.inputFlags |= 1;
                  } else {
                     GameMidlet.inputFlags |= 8;
                  }
               }
               if (v_tx > 0 && v_ty > 0) {
                  if (v_tx > v_ty) {
                     GameMidlet.inputFlags |= 2;
                  } else {
                     GameMidlet.inputFlags |= 8;
                  }
               }
               GameMidlet.touchPending = false;
               return;
            }
         break;
         }

         case 15:
            drawOverlay(g);
            GameMidlet.drawWrappedText(g);
            g.setColor(0);
            // The box reaches 10 pixels above and below boxY and boxHeight, and is drawn before
            // the menu so the menu sits on top.
            g.fillRect(3, Config.boxY - 10, Config.boxWidth, Config.boxHeight + 20);
            g.setColor(0xFFFFFF);
            g.drawRect(3, Config.boxY - 10, Config.boxWidth, Config.boxHeight + 20);
            GameMidlet.drawMenu(g);
         return;
         
         case 17:
            drawOverlay(g);
            g.setColor(0xC0C0C0);
            g.fillRect(0, Config.barY, Screen.screenWidth - 1, Config.barHeight);
            g.setColor(0xFF);
            g.drawRect(0, Config.barY, Screen.screenWidth - 1, Config.barHeight);
            GameMidlet.drawWrappedText(g);
            GameMidlet.drawText(0, g, GameMidlet.getString("no"),  5, Screen.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            GameMidlet.drawText(0, g, GameMidlet.getString("yes"), Screen.screenWidth - 5, Screen.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
         return;

         case 18:
            drawOverlay(g);
            g.setColor(0xC0C0C0);
            g.fillRect(0, Config.barY, Screen.screenWidth - 1, Config.barHeight);
            g.setColor(0xFF);
            g.drawRect(0, Config.barY, Screen.screenWidth - 1, Config.barHeight);
            // This screen has no wrapped text or soft keys, only the load label with "..." at the
            // screen centre.
            GameMidlet.drawText(0, g, String.valueOf(String.valueOf(GameMidlet.getString("load"))).concat("..."), Screen.screenWidth >> 1, Screen.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
         return;
         
         case 19:
            drawOverlay(g);
            g.setColor(0xC0C0C0);
            g.fillRect(0, Config.barY, Screen.screenWidth - 1, Config.barHeight);
            g.setColor(0xFF);
            g.drawRect(0, Config.barY, Screen.screenWidth - 1, Config.barHeight);
            GameMidlet.drawWrappedText(g);
            GameMidlet.drawText(0, g, GameMidlet.getString("ok"), Screen.screenWidth - 5, Screen.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
         return;
         
         case 20:
            g.setColor(0);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (background != null) {
               g.drawImage(background, Screen.screenWidth >> 1, Screen.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
               g.drawImage(hudImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);                      
            } else {
               // Without a background, the hud image's bottom edge sits one font height above the
               // screen centre, clear of the loading text.
               g.drawImage(hudImage, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - GameMidlet.getFontHeight(0), Graphics.BOTTOM | Graphics.HCENTER);
            }
              
            // loadPercent is a byte, so values from 101 to 127 hide the text and leave only the
            // background and the hud image.
            if (loadPercent <= 100) {
                  g.setColor(0xFFFFFF);
                  GameMidlet.drawText(0, g, GameMidlet.getString("load"),  Screen.screenWidth / 2, Screen.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                  GameMidlet.drawText(0, g, "".concat(String.valueOf(loadPercent)) + "%", Screen.screenWidth / 2, (Screen.screenHeight / 2) + (GameMidlet.getFontHeight(0) * 2), Graphics.HCENTER | Graphics.BASELINE);
                  return;
            } 
         break;

         case 22:
         case 24:
         case 27:
         case 28:
         {
            if (blankBackground && GameMidlet.keyCode == 0 && GameMidlet.inputFlags == 0 && !GameMidlet.touchPending) {
               if (!canAdvance) {
                  return;
               }
               canAdvance = false;
            }
            String v_title;
            if (screenState == 24) {
               v_title = GameMidlet.getString("scoretitle");
            } else if (screenState == 22) {
               v_title = GameMidlet.getString("exit");
            } else if (screenState == 27) {
               v_title = GameMidlet.getString("wapsite");
            } else {
               v_title = GameMidlet.getString("moregames");
            }
            drawBackground(g);
            g.drawImage(hudImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            drawDialog(g, Config.dialogX, Config.dialogY, Config.dialogWidth,Config.promptDialogHeight, true,
                  GameMidlet.getTextWidth(0, v_title));
            GameMidlet.drawText(0, g, v_title, Screen.screenWidth >> 1, Config.dialogY + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);
            GameMidlet.drawWrappedText(g);
         return;
         }

         case 23:
            drawScene(g);
            GameMidlet.drawWrappedText(g);
         return;

         default:
         break;
     }
   }
}
