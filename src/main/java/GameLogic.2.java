import javax.microedition.lcdui.Image;

public final class GameLogic {

    public SpriteAnimator introScreen = null;
    public static boolean godMode = false;
    public static boolean musicOn = false;
    /**
     * Selects the branch update runs. 3 is the main menu, 5 the status screen and 6 playing. 8 and
     * 9 end a round and 10 to 13 are choice screens. 14 to 19 cover name, status options and
     * upload, 22 and 24 are confirmations, and 23 is the pre-wave info. 0 and 1 do nothing here.
     */
    public static int screenState;
    public static Image background;
    public static Enemy[] actors;
    public static int actorCount;
    public static short[][] spawns;
    public static int shapeCount;
    /**
     * Row layout: [0] weapon row, [1] x, [2] y, [3] and [4] the error increments, [5] the
     * axis-select flag, [6] and [7] per-axis steps, [8] the error term, [9] steps taken. A
     * negative [9] stops movement.
     */
    public static short[][] bullets;
    public static int bulletCount;
    public static SpriteAnimator[] bulletSprites;
    private static int shotCooldown;
    public static int weapon;
    private static int ammo;
    /**
     * Positive values count a reload down. -1 refills on the next frame and -2 means idle.
     */
    private static int reloadTimer;
    public static boolean campaignMode;
    public static int score;
    public static int highScore;
    public static int highestLevel;
    private static boolean lastCampaignMode;
    private static int[] cellIndices;
    private static String[] itemNames;
    public static short[][] crates;
    public static int crateCount;
    public static SpriteAnimator[] crateSprites;
    private static int waveDelay;
    public static int wave;
    public static int dropCount;
    public static int dropX;
    public static int dropY;
    public static SpriteAnimator bossEntity;
    public static SpriteAnimator bulletEntity;
    public static int difficulty;
    /**
     * Row layout: [0] and [1] the waypoint, [2] and [3] packed enemy groups. A non-zero [2] makes
     * the waypoint a checkpoint.
     */
    public static int[][] path;
    public static int pathIndex;
    /**
     * Row layout: [0] and [1] the rectangle origin, [2] and [3] its size, [4] and [5] packed
     * groups, [6] and [7] the trigger point. [6] at 0 or below means spent.
     */
    public static int[][] enemyMap;
    private static boolean levelDone;
    /**
     * Row layout: [0] kind, whose sign is ignored, [1] x, [2] y, [3] age in frames, expiring at
     * 250.
     */
    public static short[][] items;
    public static int itemCount;
    public static int killCount;
    /**
     * -1 means not frozen.
     */
    public static int freezeTimer;
    /**
     * Divides crate movement and, halved, bullet steps. 1 means normal speed.
     */
    public static int slowFactor;
    public static int speedFactor = 1;
    private static int slowTimer;
    public static int shieldTimer;
    private static int speedTimer;
    public static int killTimer;
    private static int powerTimer;
    public static int boostTimer;
    private static int targetItem;
    private static boolean headingToItem;
    private static boolean checkpointSpawned;
    private static int killsAtCheckpoint;
    private static int perkThreshold;
    private static boolean perkAvailable;
    public static boolean[] perks;
    public static long frameCount;
    private static int perkGrowth;
    private static int extraPerks;
    public static int minEnemies;
    public static int zoneCount;
    public static int episodeCount;
    public static int levelsPerEpisode;
    private static int currentLevel;
    public static int maxLevelReached = 0;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int bgScrollSpeed;
    public static short bonusSpawnType;
    public static int bonusSpawnInterval;
    /**
     * Per kind 0 and 1: [0] the shot timer and [1] the bonusTable row.
     */
    public static short[][] bonusParams = new short[2][2];
    private static int bonusSpawnCounter;
    public static int stageTime;
    private static boolean invertControls;
    public static boolean playsAmbience;
    public static boolean playsAlarm;
    private static int visibleItem;
    private static int visibleItemCount;
    public static int boundsMinX;
    public static int boundsMinY;
    public static int boundsMaxX;
    public static int boundsMaxY;
    private static int bombTimer;
    public static Image hudImage;
    public static SpriteAnimator[] hudEntities;
    public static boolean leftPressed = false;
    public static boolean blankBackground = false;
    public static boolean canAdvance = true;
    public static SpriteAnimator logoSprite;
    private static int checkpointEnemies;
    public static int returnState;
    /**
     * Row layout: [0] and [1] the trigger (x negated once spawned), [2] and [3] the spawn point,
     * [4] and [5] bit-packed settings.
     */
    public static short[][] bonusSpawns;
    public static boolean autoFire;
    private static int infoTimer;
    private static boolean nameChanged;
    private static boolean atCheckpoint;
    private static boolean frameReady;
    /**
     * Stops new perk offers at 28. One-shot perks are counted and then uncounted again.
     */
    private static byte perkCount;
    private static short speedPerkTimer;
    public static boolean gameInProgress;
    public static Image pausedImage;
    private static boolean perkSoundPlayed;
    private static byte[] perkBuffer;
    public static boolean showOnline;
    private static boolean uploaded;
    public static boolean menuDirty;
    private static int flashColor;
    /**
     * Row layout: [0] kind, or -1 once expired, [1] frames left, [2] kept through compaction.
     */
    private static short[][] timedEffects;
    private static byte effectCount;
    public static int startDelay = 50;
    public static int minDelay = 50;

    /**
     * Advances one frame for the current screen state. Each state consumes its own input flags,
     * and cleared flags keep a press from acting twice.
     */
    public static void update() {
        // debug/cheat keys
        if (Screen.inputReady) {
            for (int bit = 1; bit < Screen.keyMasks.length - 2; bit++) {
                int mask = 1 << bit;
                // Each handled key bit is cleared, so a held key acts only once per press.
                if ((Screen.pressedKeys & mask) != 0) {
                    Screen.pressedKeys &= ~mask;
                    switch (bit) {
                        case 1:
                            godMode = !godMode;
                            break;
                        case 2:
                            // Clearing 0x200 stops the same press from opening the perk choice or
                            // pause at once.
                            perkAvailable = true;
                            GameMidlet.inputFlags &= ~0x200;
                            break;
                        case 3:
                            Enemy.playerHealth = 100;
                            break;
                        case 4:
                            // Cycles through weapons 5, 8, 11 and 2. For example, 5 / 3 = 1 gives
                            // (1 + 1) * 3 + 2 = 8, and 11 gives 2.
                            weapon /= 3;
                            weapon = weapon < 3 ? (weapon + 1) * 3 + 2 : 2;
                            break;
                        case 5: // complete the level
                            if (campaignMode) {
                                if (currentLevel < episodeCount * levelsPerEpisode - 1) {
                                    GameMidlet.setWrappedText(Config.dialogX, Config.dialogY, Config.dialogWidth, Config.dialogHeight,
                                            GameMidlet.getString("welldone") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                            true, true);
                                } else {
                                    GameMidlet.setWrappedText(Config.dialogX, Config.dialogY, Config.dialogWidth, Config.dialogHeightEnd,
                                            GameMidlet.getString("gamedone") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                            true, true);
                                }
                                screenState = 9;
                            }
                            break;
                        case 6:
                            musicOn = !musicOn;
                            break;
                        case 7: // unlock perks
                            // Perks 6, 7, 11, 14, 18 and 22 are left out. Flags set here skip the
                            // one-time effects that state 11 applies when a perk is picked.
                            perks[0] = true;
                            perks[1] = true;
                            perks[2] = true;
                            perks[3] = true;
                            perks[4] = true;
                            perks[5] = true;
                            perks[8] = true;
                            perks[9] = true;
                            perks[10] = true;
                            perks[12] = true;
                            perks[13] = true;
                            perks[15] = true;
                            perks[16] = true;
                            perks[17] = true;
                            perks[19] = true;
                            perks[20] = true;
                            perks[21] = true;
                            perks[23] = true;
                            perks[24] = true;
                            perks[25] = true;
                            perks[26] = true;
                            perks[27] = true;
                            weapon = 8;
                            if (!campaignMode) {
                                slowFactor = 3;
                                waveDelay = minDelay;
                                difficulty = 10;
                                // Endless mode skips ahead to just past the next wave boundary.
                                if (wave < 30) wave = 31;
                                else if (wave < 50) wave = 51;
                                else if (wave < 65) wave = 66;
                                else if (wave < 80) wave = 81;
                                else if (wave < 90) wave = 91;
                                else if (wave < 95) wave = 96;
                                else if (wave < 100) wave = 101;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // On a blank background, any key, flag or touch makes advancing possible again.
        if (blankBackground && !canAdvance
                && (GameMidlet.keyCode != 0 || GameMidlet.inputFlags != 0 || GameMidlet.touchPending)) {
            canAdvance = true;
        }
        switch (screenState) {
            case 0:
            case 1:
                return;
            case 3: // main menu
                GameMidlet.handleMenuInput();
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    switch (GameMidlet.selectedIndex) {
                        case 0:
                            // Resuming puts back the saved tile image and drops the paused copy. A
                            // new game instead starts at the furthest level reached.
                            if (gameInProgress) {
                                gameInProgress = false;
                                // With a blank background no image was saved, so there is nothing
                                // to put back.
                                if (!blankBackground) {
                                    Enemy.tileImage = pausedImage;
                                    leftPressed = false;
                                    pausedImage = null;
                                    GameMidlet.sleepAndCollect(1L);
                                }
                            } else {
                                GameMidlet.actionPending = false;
                                currentLevel = maxLevelReached;
                                campaignMode = true;
                                resetLevel();
                                Enemy.playerSpeed = 2;
                                perkThreshold = 0;
                                Enemy.loadLevel(currentLevel);
                                weapon = 0;
                                ammo = weaponTable[weapon][4];
                                gameInProgress = false;
                                checkpointSpawned = false;
                                atCheckpoint = false;
                                headingToItem = false;
                            }
                            SettingsStore.stopSound(true);
                            screenState = 6;
                            break;
                        case 1:
                            GameMidlet.buildMenu(1);
                            screenState = 7;
                            break;
                        case 2:
                            lastCampaignMode = campaignMode;
                            refreshLevelMenu();
                            screenState = 5;
                            break;
                        case 3:
                            GameMidlet.buildMenu(3);
                            screenState = 16;
                            break;
                        case 4:
                            GameMidlet.setWrappedText(Config.panelX, Config.panelY, Config.panelWidth, Config.panelHeight,
                                    GameMidlet.getString("helptext"), true, true);
                            screenState = 4;
                            returnState = 3;
                            break;
                        case 5:
                            GameMidlet.setWrappedText(Config.panelX, Config.panelY, Config.panelWidth, Config.panelHeight,
                                    GameMidlet.getString("abouttext"), true, true);
                            screenState = 25;
                            returnState = 3;
                            break;
                        case 6: {
                            GameMidlet.setWrappedText(Config.panelX,
                                    Config.openY + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0),
                                    Config.panelWidth,
                                    Config.openHeight - SpriteAnimator.getFrameHeight(158, 3, 0) - 9
                                            - (GameMidlet.getFontHeight(0) + 4) - SpriteAnimator.getFrameHeight(158, 0, 0),
                                    GameMidlet.getString("open"), true, true);
                            // Moves the text down by half the unused height so the visible lines
                            // sit centred. For example, height 100 with four lines of 20 shifts it
                            // by 10 and trims it to 90.
                            int h = GameMidlet.textHeight - GameMidlet.visibleLines * (GameMidlet.getFontHeight(0) + Config.lineGap) >> 1;
                            GameMidlet.textY += h;
                            GameMidlet.textHeight -= h;
                            screenState = 27;
                            break;
                        }
                        case 7: {
                            GameMidlet.setWrappedText(Config.panelX,
                                    Config.openY + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0),
                                    Config.panelWidth,
                                    Config.openHeight - SpriteAnimator.getFrameHeight(158, 3, 0) - 9
                                            - (GameMidlet.getFontHeight(0) + 4) - SpriteAnimator.getFrameHeight(158, 0, 0),
                                    GameMidlet.getString("open"), true, true);
                            int h = GameMidlet.textHeight - GameMidlet.visibleLines * (GameMidlet.getFontHeight(0) + Config.lineGap) >> 1;
                            GameMidlet.textY += h;
                            GameMidlet.textHeight -= h;
                            screenState = 28;
                            break;
                        }
                        case 8: {
                            GameMidlet.setWrappedText(Config.panelX,
                                    Config.openY + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0),
                                    Config.panelWidth,
                                    Config.openHeight - SpriteAnimator.getFrameHeight(158, 3, 0) - 9
                                            - (GameMidlet.getFontHeight(0) + 4) - SpriteAnimator.getFrameHeight(158, 0, 0),
                                    GameMidlet.getString("isexit"), true, true);
                            int h = GameMidlet.textHeight - GameMidlet.visibleLines * (GameMidlet.getFontHeight(0) + Config.lineGap) >> 1;
                            GameMidlet.textY += h;
                            GameMidlet.textHeight -= h;
                            screenState = 22;
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Each menu frame counts entries above 122411 down by one. At exactly 122411 a
                // random match opens the about text with returnState 4; the entry is then zeroed
                // so it happens once.
                for (int t = 0; t < GameMidlet.checksums.length; t++) {
                    if (GameMidlet.checksums[t] > 122411) {
                        GameMidlet.checksums[t]--;
                    } else if (GameMidlet.checksums[t] == 122411 && GameMidlet.randomInt(7) == GameMidlet.randomInt(6)) {
                        GameMidlet.setWrappedText(Config.panelX, Config.panelY, Config.panelWidth, Config.panelHeight,
                                GameMidlet.getString("abouttext"), true, true);
                        screenState = 4;
                        // Because returnState equals the text state, confirming in that state
                        // takes the link or SMS branch instead of returning.
                        returnState = 4;
                        GameMidlet.checksums[t] = 0;
                    }
                }
                break;
            case 4:
            case 25:
            case 26:
                if ((GameMidlet.inputFlags & 8) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if ((GameMidlet.inputFlags & 4) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.scrollUp(1);
                    return;
                }
                if (GameMidlet.keyCode == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if (GameMidlet.keyCode == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollUp(1);
                    return;
                }
                // Fall through only on 0x200, or on 0x100 when returnState is this same state. Any
                // other input just keeps the text shown.
                if ((GameMidlet.inputFlags & 0x200) == 0
                        && ((GameMidlet.inputFlags & 0x100) == 0 || screenState != returnState)) {
                    break;
                }
                if (screenState == returnState) {
                    // Which of the two keys opens the link and which sends the SMS depends on
                    // smsEnabled. Both stop the main loop.
                    if (GameMidlet.smsEnabled && (GameMidlet.inputFlags & 0x100) != 0
                            || !GameMidlet.smsEnabled && (GameMidlet.inputFlags & 0x200) != 0) {
                        Screen.openUrl(GameMidlet.getString("URLI"));
                        GameMidlet.running = false;
                    } else if (GameMidlet.smsEnabled && (GameMidlet.inputFlags & 0x200) != 0) {
                        Enemy.sendSms(GameMidlet.infoLines[2], GameMidlet.infoLines[3]);
                        GameMidlet.running = false;
                    }
                } else {
                    screenState = returnState;
                }
                GameMidlet.inputFlags = 0;
                GameMidlet.keyCode = 0;
                return;
            case 5: // status screen
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    GameMidlet.buildMenu(0);
                    screenState = 3;
                    return;
                }
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    GameMidlet.buildMenu(2);
                    if (!uploaded) {
                        GameMidlet.setItemEnabled(1, false);
                    }
                    screenState = 15;
                    return;
                }
                if ((GameMidlet.inputFlags & 8) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if ((GameMidlet.inputFlags & 4) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.scrollUp(1);
                    return;
                }
                if (GameMidlet.keyCode == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if (GameMidlet.keyCode == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollUp(1);
                    return;
                }
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    screenState = 3;
                    return;
                }
                break;
            case 6: { // playing
                // One playing step runs per frameReady. Clearing it stops a second step before the
                // flag is set again.
                if (!frameReady) {
                    return;
                }
                frameReady = false;
                // The bomb lasts 8 frames. After the decrement the counter reads 7 down to 0.
                if (bombTimer > 0) {
                    bombTimer--;
                    if (bombTimer == 0) {
                        // When the counter hits 0, every on-screen actor dies at once.
                        for (int n = 0; n < actorCount; n++) {
                            if (actors[n].onScreen) {
                                actors[n].health = 0;
                                spawnParticles(actors[n].posX, actors[n].posY, 134);
                            }
                        }
                    }
                    // On counter values 6, 3 and 0 the whole frame stops here, which makes a
                    // stutter. Setting the previous camera equal to the current one makes the
                    // camera read as still. frameCount is not advanced on these frames.
                    if (bombTimer % 3 == 0) {
                        Enemy.prevCameraX = Enemy.cameraX;
                        Enemy.prevCameraY = Enemy.cameraY;
                        return;
                    }
                }
                // With the debug input active, god mode keeps the player alive at zero health.
                if (Enemy.playerHealth <= 0 && (!Screen.inputReady || !godMode)) {
                    // The death animation is 182 plus the direction quarter, from 182 to 185. The
                    // game-over dialog waits until the animation stops.
                    if (Enemy.deadSprite == null) {
                        Enemy.deadSprite = new SpriteAnimator(182 + (Enemy.playerDirection >> 1));
                        Enemy.deadSprite.stopOnEnd = true;
                    } else if (!Enemy.deadSprite.active) {
                        clearEntities();
                        SettingsStore.playSound(SettingsStore.isSoundLoaded(1) ? 1 : 2, false);
                        GameMidlet.setWrappedText(Config.dialogX, Config.dialogY, Config.dialogWidth, Config.dialogHeight,
                                GameMidlet.getString("gotyou") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                true, true);
                        screenState = 8;
                    }
                } else {
                    // Both timers stop at -1 and -2, so they never run further negative.
                    if (shotCooldown >= 0) {
                        shotCooldown--;
                    }
                    // A reload counts down to -1. The refill then happens on the following frame
                    // and the timer parks at -2. For example, a timer of 3 runs 2, 1, 0, -1 and
                    // then refills.
                    if (reloadTimer >= 0) {
                        reloadTimer--;
                    } else if (reloadTimer == -1) {
                        // A full clip is column 4 of the weapon row, plus a fifth with perk 0 and
                        // plus 2 with perk 19. For example, 30 becomes 36, then 38. Clearing
                        // 0x2000 drops any reload request made during the reload.
                        ammo = weaponTable[weapon][4];
                        if (perks[0]) {
                            ammo += weaponTable[weapon][4] / 5;
                        }
                        if (perks[19]) {
                            ammo += 2;
                        }
                        reloadTimer = -2;
                        GameMidlet.inputFlags &= ~0x2000;
                    }
                    if (campaignMode) {
                        // the player walks the level path; direction keys only aim
                        if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 1) {
                            // Only a single direction bit counts, so two keys held together
                            // neither aim nor fire. Facing runs 0 to 7 clockwise from up.
                            Enemy.facing = 6;
                            shoot(-1, 0);
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 2) {
                            Enemy.facing = 2;
                            shoot(1, 0);
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 4) {
                            Enemy.facing = 0;
                            shoot(0, -1);
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 8) {
                            Enemy.facing = 4;
                            shoot(0, 1);
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 128) {
                            Enemy.facing = 1;
                            shoot(1, -1);
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 32768) {
                            Enemy.facing = 3;
                            shoot(1, 1);
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 16384) {
                            Enemy.facing = 5;
                            shoot(-1, 1);
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 64) {
                            Enemy.facing = 7;
                            shoot(-1, -1);
                        } else if ((GameMidlet.inputFlags & 0x1000) != 0) {
                            // 0x1000 walks to the only visible item. If several are visible, state
                            // 10 lets the player pick one.
                            GameMidlet.inputFlags &= ~0x1000;
                            if (visibleItemCount > 0) {
                                targetItem = visibleItem;
                                if (visibleItemCount == 1) {
                                    headingToItem = true;
                                } else {
                                    GameMidlet.setWrappedText(5, Screen.screenHeight / 2 - 5, Screen.screenWidth - 10,
                                            Screen.screenHeight / 2, GameMidlet.getString("use_arr"), false, true);
                                    screenState = 10;
                                }
                            }
                        }
                        int targetX;
                        int targetY;
                        // A chosen item overrides the path until it is reached or disappears.
                        if (headingToItem) {
                            targetX = items[targetItem][1];
                            targetY = items[targetItem][2];
                        } else {
                            targetX = path[pathIndex][0];
                            targetY = path[pathIndex][1];
                        }
                        // The target counts as reached when it lies within one step, compared as
                        // squared distances.
                        if ((targetX - Enemy.playerX) * (targetX - Enemy.playerX) + (targetY - Enemy.playerY) * (targetY - Enemy.playerY)
                                < Enemy.playerSpeed * Enemy.playerSpeed) {
                            if (headingToItem) {
                                headingToItem = false;
                            } else if (path[pathIndex][2] != 0) {
                                // checkpoint: wait for the camera, spawn its enemies, then wait until they are killed
                                if (!atCheckpoint) {
                                    // Arriving at a checkpoint first re-centres the home point.
                                    // Enemies come on a later frame, once the camera has settled.
                                    Enemy.homeX = Screen.screenWidth / 2;
                                    Enemy.homeY = Screen.screenHeight / 2;
                                    atCheckpoint = true;
                                } else if (Enemy.cameraX == Enemy.prevCameraX && Enemy.cameraY == Enemy.prevCameraY && freezeTimer == -1) {
                                    // The checkpoint spawns only once the camera has stopped since
                                    // the last frame and no freeze is running (freezeTimer is -1).
                                    if (!checkpointSpawned) {
                                        checkpointSpawned = true;
                                        killsAtCheckpoint = killCount;
                                        // each 6 bits: 3 bits level-1, 3 bits count; negative packs set the flag
                                        int packed = path[pathIndex][2];
                                        int flag = 0;
                                        if (packed < 0) {
                                            packed = -packed;
                                            flag = 1;
                                        }
                                        checkpointEnemies = 0;
                                        int type = 4;
                                        // Groups map to enemy types 4 down to 0, so the lowest 6
                                        // bits always hold type 4. A group holds at most 7
                                        // enemies, so one word yields at most 35.
                                        for (int group = 0; group < 5; group++) {
                                            int level = (packed >> group * 6 & 7) + 1;
                                            int count = packed >> group * 6 + 3 & 7;
                                            for (int n = 0; n < count; n++) {
                                                int[] pos = randomSpawnPoint();
                                                Enemy.spawnEnemy(type, pos[0], pos[1], level, flag);
                                                actors[actorCount - 1].spawnSprite = new SpriteAnimator(151);
                                                actors[actorCount - 1].spawnSprite.stopOnEnd = true;
                                            }
                                            checkpointEnemies += count;
                                            type--;
                                        }
                                        // The second word fills types 9 down to 5 in the same
                                        // layout. It takes the sign flag from the first word.
                                        int type2 = 9;
                                        int packed2 = path[pathIndex][3];
                                        for (int group = 0; group < 5; group++) {
                                            int level = (packed2 >> group * 6 & 7) + 1;
                                            int count = packed2 >> group * 6 + 3 & 7;
                                            for (int n = 0; n < count; n++) {
                                                int[] pos = randomSpawnPoint();
                                                Enemy.spawnEnemy(type2, pos[0], pos[1], level, flag);
                                                actors[actorCount - 1].spawnSprite = new SpriteAnimator(151);
                                                actors[actorCount - 1].spawnSprite.stopOnEnd = true;
                                            }
                                            checkpointEnemies += count;
                                            type2--;
                                        }
                                    } else if (killCount - killsAtCheckpoint >= checkpointEnemies) {
                                        // All enemies spawned here count as dead once killCount
                                        // has risen by checkpointEnemies since the spawn. Kills of
                                        // other enemies count toward it too.
                                        checkpointSpawned = false;
                                        atCheckpoint = false;
                                        pathIndex++;
                                    }
                                }
                            } else if (pathIndex < path.length - 1) {
                                // Plain waypoints advance at once; only the last one ends the
                                // level.
                                pathIndex++;
                            } else {
                                // The level ends only after the last waypoint is reached and every
                                // remaining actor is gone.
                                levelDone = true;
                                if (actorCount == 0) {
                                    // Progress is unlocked only by finishing the furthest level
                                    // reached so far.
                                    if (currentLevel == maxLevelReached && maxLevelReached < episodeCount * levelsPerEpisode) {
                                        maxLevelReached++;
                                    }
                                    if (score > highScore) {
                                        highScore = score;
                                        GameMidlet.insertScore(highScore, true);
                                    }
                                    GameMidlet.saveRecordStore();
                                    SettingsStore.playSound(2, false);
                                    if (currentLevel < episodeCount * levelsPerEpisode - 1) {
                                        GameMidlet.setWrappedText(Config.dialogX, Config.dialogY, Config.dialogWidth, Config.dialogHeight,
                                                GameMidlet.getString("welldone") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                                true, true);
                                    } else {
                                        GameMidlet.setWrappedText(Config.dialogX, Config.dialogY, Config.dialogWidth, Config.dialogHeightEnd,
                                                GameMidlet.getString("gamedone") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                                true, true);
                                    }
                                    screenState = 9;
                                }
                            }
                        } else {
                            // Picks one of eight directions from the sign of each axis difference.
                            // The home point goes to the third of the screen behind the movement.
                            if (Enemy.playerX < targetX) {
                                if (Enemy.playerY < targetY) {
                                    Enemy.playerDirection = 3;
                                    Enemy.homeX = Screen.screenWidth / 3;
                                    Enemy.homeY = Screen.screenHeight / 3;
                                } else if (Enemy.playerY > targetY) {
                                    Enemy.playerDirection = 1;
                                    Enemy.homeX = Screen.screenWidth / 3;
                                    Enemy.homeY = Screen.screenHeight * 2 / 3;
                                } else {
                                    Enemy.playerDirection = 2;
                                    Enemy.homeX = Screen.screenWidth / 3;
                                    Enemy.homeY = Screen.screenHeight >> 1;
                                }
                            } else if (Enemy.playerX > targetX) {
                                if (Enemy.playerY < targetY) {
                                    Enemy.playerDirection = 5;
                                    Enemy.homeX = Screen.screenWidth * 2 / 3;
                                    Enemy.homeY = Screen.screenHeight / 3;
                                } else if (Enemy.playerY > targetY) {
                                    Enemy.playerDirection = 7;
                                    Enemy.homeX = Screen.screenWidth * 2 / 3;
                                    Enemy.homeY = Screen.screenHeight * 2 / 3;
                                } else {
                                    Enemy.playerDirection = 6;
                                    Enemy.homeX = Screen.screenWidth * 2 / 3;
                                    Enemy.homeY = Screen.screenHeight >> 1;
                                }
                            } else if (Enemy.playerY < targetY) {
                                Enemy.playerDirection = 4;
                                Enemy.homeX = Screen.screenWidth >> 1;
                                Enemy.homeY = Screen.screenHeight / 3;
                            } else if (Enemy.playerY > targetY) {
                                Enemy.playerDirection = 0;
                                Enemy.homeX = Screen.screenWidth >> 1;
                                Enemy.homeY = Screen.screenHeight * 2 / 3;
                            }
                            switch (Enemy.playerDirection) {
                                case 0:
                                    Enemy.playerY -= Enemy.playerSpeed;
                                    break;
                                case 1:
                                    Enemy.playerX += Enemy.playerSpeed;
                                    Enemy.playerY -= Enemy.playerSpeed;
                                    break;
                                case 2:
                                    Enemy.playerX += Enemy.playerSpeed;
                                    break;
                                case 3:
                                    Enemy.playerX += Enemy.playerSpeed;
                                    Enemy.playerY += Enemy.playerSpeed;
                                    break;
                                case 4:
                                    Enemy.playerY += Enemy.playerSpeed;
                                    break;
                                case 5:
                                    Enemy.playerX -= Enemy.playerSpeed;
                                    Enemy.playerY += Enemy.playerSpeed;
                                    break;
                                case 6:
                                    Enemy.playerX -= Enemy.playerSpeed;
                                    break;
                                case 7:
                                    Enemy.playerX -= Enemy.playerSpeed;
                                    Enemy.playerY -= Enemy.playerSpeed;
                                    break;
                                default:
                                    break;
                            }
                            // Snapping each axis to the target stops the player from overshooting
                            // and jittering around it.
                            if (Math.abs(Enemy.playerX - targetX) < Enemy.playerSpeed) {
                                Enemy.playerX = targetX;
                            }
                            if (Math.abs(Enemy.playerY - targetY) < Enemy.playerSpeed) {
                                Enemy.playerY = targetY;
                            }
                            Enemy.playerMoved = true;
                        }
                        // spawn zones triggered when the player walks over them
                        for (int zone = 0; zone < enemyMap.length; zone++) {
                            // A zone fires when the player is within 10 px of its trigger point on
                            // both axes.
                            if (enemyMap[zone][6] > 0 && Math.abs(Enemy.playerX - enemyMap[zone][6]) <= 10
                                    && Math.abs(Enemy.playerY - enemyMap[zone][7]) <= 10) {
                                // While frozen, the zone is moved to 20 px beyond the screen edge
                                // ahead of the player. Width or height is subtracted on the top
                                // and left so the whole rectangle stays off screen.
                                if (freezeTimer >= 0) {
                                    // playerDirection >> 1 groups the eight directions into up,
                                    // right, down and left. For example, up-right (1) counts as
                                    // up.
                                    switch ((byte) (Enemy.playerDirection >> 1)) {
                                        case 0:
                                            enemyMap[zone][1] = Enemy.cameraY - enemyMap[zone][3] - 20;
                                            break;
                                        case 1:
                                            enemyMap[zone][0] = Enemy.cameraX + Screen.screenWidth + 20;
                                            break;
                                        case 2:
                                            enemyMap[zone][1] = Enemy.cameraY + Screen.screenHeight + 20;
                                            break;
                                        case 3:
                                            enemyMap[zone][0] = Enemy.cameraX - enemyMap[zone][2] - 20;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Same 6-bit group packing as checkpoints. Enemies land at random
                                // points inside the zone rectangle.
                                int packed = enemyMap[zone][4];
                                int flag = 0;
                                if (packed < 0) {
                                    packed = -packed;
                                    flag = 1;
                                }
                                int type = 4;
                                for (int group = 0; group < 5; group++) {
                                    int level = (packed >> group * 6 & 7) + 1;
                                    int count = packed >> group * 6 + 3 & 7;
                                    for (int n = 0; n < count; n++) {
                                        Enemy.spawnEnemy(type, enemyMap[zone][0] + GameMidlet.randomInt(enemyMap[zone][2]),
                                                enemyMap[zone][1] + GameMidlet.randomInt(enemyMap[zone][3]), level, flag);
                                        actors[actorCount - 1].spawnSprite = new SpriteAnimator(151);
                                        actors[actorCount - 1].spawnSprite.stopOnEnd = true;
                                    }
                                    type--;
                                }
                                int type2 = 9;
                                int packed2 = enemyMap[zone][5];
                                for (int group = 0; group < 5; group++) {
                                    int level = (packed2 >> group * 6 & 7) + 1;
                                    int count = packed2 >> group * 6 + 3 & 7;
                                    for (int n = 0; n < count; n++) {
                                        Enemy.spawnEnemy(type2, enemyMap[zone][0] + GameMidlet.randomInt(enemyMap[zone][2]),
                                                enemyMap[zone][1] + GameMidlet.randomInt(enemyMap[zone][3]), level, flag);
                                        actors[actorCount - 1].spawnSprite = new SpriteAnimator(151);
                                        actors[actorCount - 1].spawnSprite.stopOnEnd = true;
                                    }
                                    type2--;
                                }
                                // A trigger x of -100 fails the positive test, so each zone fires
                                // only once.
                                enemyMap[zone][6] = -100;
                            }
                        }
                    } else {
                        // free movement with inertia
                        int direction = -1;
                        if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 1) {
                            // The home point sits on the side opposite the movement, for example
                            // two thirds across when moving left.
                            Enemy.homeX = Screen.screenWidth * 2 / 3;
                            Enemy.homeY = Screen.screenHeight >> 1;
                            direction = 6;
                            if (!autoFire) {
                                // With inverted controls the player still moves the same way but
                                // fires in the opposite direction.
                                if (!invertControls) {
                                    Enemy.facing = 6;
                                    shoot(-1, 0);
                                } else {
                                    Enemy.facing = 2;
                                    shoot(1, 0);
                                }
                            }
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 2) {
                            Enemy.homeX = Screen.screenWidth / 3;
                            Enemy.homeY = Screen.screenHeight >> 1;
                            direction = 2;
                            if (!autoFire) {
                                if (!invertControls) {
                                    Enemy.facing = 2;
                                    shoot(1, 0);
                                } else {
                                    Enemy.facing = 6;
                                    shoot(-1, 0);
                                }
                            }
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 4) {
                            Enemy.homeX = Screen.screenWidth >> 1;
                            Enemy.homeY = Screen.screenHeight * 2 / 3;
                            direction = 0;
                            if (!autoFire) {
                                if (!invertControls) {
                                    Enemy.facing = 0;
                                    shoot(0, -1);
                                } else {
                                    Enemy.facing = 4;
                                    shoot(0, 1);
                                }
                            }
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 8) {
                            Enemy.homeX = Screen.screenWidth >> 1;
                            Enemy.homeY = Screen.screenHeight / 3;
                            direction = 4;
                            if (!autoFire) {
                                if (!invertControls) {
                                    Enemy.facing = 4;
                                    shoot(0, 1);
                                } else {
                                    Enemy.facing = 0;
                                    shoot(0, -1);
                                }
                            }
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 128) {
                            Enemy.homeX = Screen.screenWidth / 3;
                            Enemy.homeY = Screen.screenHeight * 2 / 3;
                            direction = 1;
                            if (!autoFire) {
                                if (!invertControls) {
                                    Enemy.facing = 1;
                                    shoot(1, -1);
                                } else {
                                    Enemy.facing = 5;
                                    shoot(-1, 1);
                                }
                            }
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 32768) {
                            Enemy.homeX = Screen.screenWidth / 3;
                            Enemy.homeY = Screen.screenHeight / 3;
                            direction = 3;
                            if (!autoFire) {
                                if (!invertControls) {
                                    Enemy.facing = 3;
                                    shoot(1, 1);
                                } else {
                                    Enemy.facing = 7;
                                    shoot(-1, -1);
                                }
                            }
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 16384) {
                            Enemy.homeX = Screen.screenWidth * 2 / 3;
                            Enemy.homeY = Screen.screenHeight / 3;
                            direction = 5;
                            if (!autoFire) {
                                if (!invertControls) {
                                    Enemy.facing = 5;
                                    shoot(-1, 1);
                                } else {
                                    Enemy.facing = 1;
                                    shoot(1, -1);
                                }
                            }
                        } else if ((GameMidlet.keyCode | GameMidlet.touchKeys) == 64) {
                            Enemy.homeX = Screen.screenWidth * 2 / 3;
                            Enemy.homeY = Screen.screenHeight * 2 / 3;
                            direction = 7;
                            if (!autoFire) {
                                if (!invertControls) {
                                    Enemy.facing = 7;
                                    shoot(-1, -1);
                                } else {
                                    Enemy.facing = 3;
                                    shoot(1, 1);
                                }
                            }
                        } else if ((GameMidlet.inputFlags & 0x10) != 0) {
                            // 0x10 toggles inverted firing. It is only checked when no direction
                            // key is held.
                            GameMidlet.inputFlags &= ~0x10;
                            invertControls = !invertControls;
                        }
                        // Inertia works in two parts. forwardSpeed runs along playerDirection, and
                        // sideSpeed runs along the key currently held. A new heading is adopted
                        // only once forwardSpeed has fallen to 0, and the side speed then becomes
                        // the forward speed.
                        if (direction != -1) {
                            if (Enemy.forwardSpeed == 0) {
                                Enemy.playerDirection = direction;
                                Enemy.forwardSpeed = Enemy.sideSpeed;
                                Enemy.sideSpeed = 0;
                            }
                            // Speeds change by 1 every third frame and are capped at playerSpeed +
                            // 1. For example, playerSpeed 2 reaches 3 after nine frames of holding
                            // from a standstill.
                            if (direction == Enemy.playerDirection) {
                                if (frameCount % 3 == 0L && Enemy.forwardSpeed < Enemy.playerSpeed + 1) {
                                    Enemy.forwardSpeed++;
                                }
                                Enemy.sideSpeed = 0;
                            } else {
                                if (frameCount % 3 == 0L && Enemy.forwardSpeed > 0) {
                                    Enemy.forwardSpeed--;
                                }
                                if (frameCount % 3 == 0L && Enemy.sideSpeed < Enemy.playerSpeed + 1) {
                                    Enemy.sideSpeed++;
                                }
                            }
                        } else {
                            // With no key held, both speeds fall by 1 every third frame until the
                            // player stops.
                            if (frameCount % 3 == 0L && Enemy.forwardSpeed > 0) {
                                Enemy.forwardSpeed--;
                            }
                            if (frameCount % 3 == 0L && Enemy.sideSpeed > 0) {
                                Enemy.sideSpeed--;
                            }
                        }
                        if (Enemy.forwardSpeed > 0 || Enemy.sideSpeed > 0) {
                            Enemy.playerMoved = true;
                        }
                        // Each step is allowed only while the player is more than 5 px inside the
                        // world edge in that direction.
                        switch (Enemy.playerDirection) {
                            case 0:
                                if (Enemy.playerY - 5 > 0) {
                                    Enemy.playerY -= Enemy.forwardSpeed;
                                }
                                break;
                            case 1:
                                if (Enemy.playerY - 5 > 0 && Enemy.playerX + 5 < Enemy.worldWidth) {
                                    Enemy.playerX += Enemy.forwardSpeed;
                                    Enemy.playerY -= Enemy.forwardSpeed;
                                }
                                break;
                            case 2:
                                if (Enemy.playerX + 5 < Enemy.worldWidth) {
                                    Enemy.playerX += Enemy.forwardSpeed;
                                }
                                break;
                            case 3:
                                if (Enemy.playerY + 5 < Enemy.worldHeight && Enemy.playerX + 5 < Enemy.worldWidth) {
                                    Enemy.playerX += Enemy.forwardSpeed;
                                    Enemy.playerY += Enemy.forwardSpeed;
                                }
                                break;
                            case 4:
                                if (Enemy.playerY + 5 < Enemy.worldHeight) {
                                    Enemy.playerY += Enemy.forwardSpeed;
                                }
                                break;
                            case 5:
                                if (Enemy.playerY + 5 < Enemy.worldHeight && Enemy.playerX - 5 > 0) {
                                    Enemy.playerX -= Enemy.forwardSpeed;
                                    Enemy.playerY += Enemy.forwardSpeed;
                                }
                                break;
                            case 6:
                                if (Enemy.playerX - 5 > 0) {
                                    Enemy.playerX -= Enemy.forwardSpeed;
                                }
                                break;
                            case 7:
                                if (Enemy.playerY - 5 > 0 && Enemy.playerX - 5 > 0) {
                                    Enemy.playerX -= Enemy.forwardSpeed;
                                    Enemy.playerY -= Enemy.forwardSpeed;
                                }
                                break;
                            default:
                                break;
                        }
                        // The side component moves along the held key direction, not along the
                        // heading.
                        switch (direction) {
                            case 0:
                                if (Enemy.playerY - 5 > 0) {
                                    Enemy.playerY -= Enemy.sideSpeed;
                                }
                                break;
                            case 1:
                                if (Enemy.playerY - 5 > 0 && Enemy.playerX + 5 < Enemy.worldWidth) {
                                    Enemy.playerX += Enemy.sideSpeed;
                                    Enemy.playerY -= Enemy.sideSpeed;
                                }
                                break;
                            case 2:
                                if (Enemy.playerX + 5 < Enemy.worldWidth) {
                                    Enemy.playerX += Enemy.sideSpeed;
                                }
                                break;
                            case 3:
                                if (Enemy.playerY + 5 < Enemy.worldHeight && Enemy.playerX + 5 < Enemy.worldWidth) {
                                    Enemy.playerX += Enemy.sideSpeed;
                                    Enemy.playerY += Enemy.sideSpeed;
                                }
                                break;
                            case 4:
                                if (Enemy.playerY + 5 < Enemy.worldHeight) {
                                    Enemy.playerY += Enemy.sideSpeed;
                                }
                                break;
                            case 5:
                                if (Enemy.playerY + 5 < Enemy.worldHeight && Enemy.playerX - 5 > 0) {
                                    Enemy.playerX -= Enemy.sideSpeed;
                                    Enemy.playerY += Enemy.sideSpeed;
                                }
                                break;
                            case 6:
                                if (Enemy.playerX - 5 > 0) {
                                    Enemy.playerX -= Enemy.sideSpeed;
                                }
                                break;
                            case 7:
                                if (Enemy.playerY - 5 > 0 && Enemy.playerX - 5 > 0) {
                                    Enemy.playerX -= Enemy.sideSpeed;
                                    Enemy.playerY -= Enemy.sideSpeed;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (((GameMidlet.keyCode | GameMidlet.inputFlags) & 0x2000) != 0) {
                        // A reload is requested only when idle (-2) and the clip is not full.
                        // Otherwise the request flag is dropped so it does not linger.
                        if (reloadTimer == -2 && ammo < weaponTable[weapon][4]) {
                            reload();
                        } else {
                            GameMidlet.inputFlags &= ~0x2000;
                        }
                    }
                    // The pause or perk key is 0x200, or a touch in the bottom-right corner: x at
                    // least w - w/6 and y at least h - w/9, both measured from screen width. For
                    // example, on 240x320 that means x >= 200 and y >= 294. While a perk is
                    // waiting, a corner touch does not count; only 0x200 opens it.
                    if (((GameMidlet.keyCode | GameMidlet.inputFlags) & 0x200) == 0
                            && (!GameMidlet.touchPending || perkAvailable
                                    || GameMidlet.touchX < Screen.screenWidth - Screen.screenWidth / 6
                                    || GameMidlet.touchY < Screen.screenHeight - Screen.screenWidth / 9)) {
                        // Back is 0x100, or a touch in the matching bottom-left corner. It returns
                        // to the main menu and keeps the game resumable.
                        if (((GameMidlet.keyCode | GameMidlet.inputFlags) & 0x100) != 0
                                || GameMidlet.touchPending && GameMidlet.touchX <= Screen.screenWidth / 6
                                        && GameMidlet.touchY >= Screen.screenHeight - Screen.screenWidth / 9) {
                            GameMidlet.inputFlags = 0;
                            GameMidlet.keyCode = 0;
                            gameInProgress = true;
                            GameMidlet.buildMenu(0);
                            GameMidlet.selectItem(0);
                            SettingsStore.playSound(0, true);
                            screenState = 3;
                        }
                    } else {
                        GameMidlet.inputFlags = 0;
                        GameMidlet.keyCode = 0;
                        // A pending perk takes priority over pausing. extraPerks is reset so only
                        // the perk-14 path chains choices.
                        if (perkAvailable) {
                            showPerkChoice();
                            extraPerks = 0;
                            screenState = 11;
                        } else {
                            GameMidlet.pauseGame();
                        }
                    }
                    Enemy.updatePlayer();
                    // The first perk comes at 1000 points. Each later one comes at perkThreshold *
                    // perkGrowth / 4, the same value stored when that perk is taken. For example,
                    // threshold 1000 with growth 6 makes the next one due at 1500. No perk is
                    // offered once perkCount reaches 28.
                    if (perkCount < 28 && (perkThreshold == 0 && score >= 1000
                            || perkThreshold > 0 && score >= perkThreshold * perkGrowth / 4)) {
                        perkAvailable = true;
                        // 0x200 is cleared so that a press already held does not open the choice
                        // on the same frame.
                        GameMidlet.inputFlags &= ~0x200;
                        if (!perkSoundPlayed) {
                            SettingsStore.playSound(SettingsStore.isSoundLoaded(4) ? 4 : SettingsStore.isSoundLoaded(6) ? 6 : 3, false);
                            perkSoundPlayed = true;
                        }
                    }
                    // Perk 17 adds one point per 1000 ms of ticks. At 50 ms per tick that is every
                    // 20 frames.
                    if (perks[17] && frameCount % (1000 / GameMidlet.tickMillis) == 3) {
                        score++;
                    }
                }
                // Runs on every playing frame, death included. An empty clip starts a reload with
                // no key press.
                if (reloadTimer == -2 && ammo == 0) {
                    reload();
                }
                Enemy.centerCamera();
                // Bounds start at opposite extremes so that any real coordinate replaces them.
                boundsMinY = 9999;
                boundsMinX = 9999;
                boundsMaxY = -9999;
                boundsMaxX = -9999;
                int nearestDistance = 99999;
                int nearestIndex = -1;
                // Perk 16 kills the first actor of type 0, 1, 4, 6 or 8 every 5000 ms of ticks. At
                // 50 ms per tick that is every 100 frames.
                if (perks[16] && frameCount % (5000 / GameMidlet.tickMillis) == 2) {
                    for (int n = 0; n < actorCount; n++) {
                        int type;
                        if ((type = actors[n].type) == 0 || type == 1 || type == 4 || type == 6 || type == 8) {
                            actors[n].health = 0;
                            break;
                        }
                    }
                }
                for (int n = 0; n < actorCount; n++) {
                    actors[n].update();
                    // After the level end is reached, off-screen actors are dropped. actorCount
                    // can then reach 0 and the level can finish.
                    if (!actors[n].removed && (!levelDone || actors[n].onScreen)) {
                        int distance;
                        // Auto-fire targets only live on-screen actors, in endless mode, and picks
                        // the one with the smallest squared distance.
                        if (!campaignMode && autoFire && actors[n].onScreen && actors[n].health > 0
                                && (distance = (Enemy.playerX - actors[n].posX) * (Enemy.playerX - actors[n].posX)
                                        + (Enemy.playerY - actors[n].posY) * (Enemy.playerY - actors[n].posY)) < nearestDistance) {
                            nearestDistance = distance;
                            nearestIndex = n;
                        }
                    } else {
                        // Removal swaps the last actor into slot n and revisits n. Actor order is
                        // not kept.
                        if (n < actorCount - 1) {
                            Enemy swap = actors[n];
                            actors[n] = actors[actorCount - 1];
                            actors[actorCount - 1] = swap;
                            n--;
                        }
                        actorCount--;
                    }
                }
                // auto aim: find the direction sector containing the nearest enemy
                if (nearestIndex > -1) {
                    // Auto-aim walks the sector table. A row matches when the offset lies on the
                    // non-negative side of two half-planes: through point (row[0], row[1]) with
                    // normal (row[2], row[3]), and through point (row[4], row[5]) with normal
                    // (row[6], row[7]).
                    int dx = actors[nearestIndex].posX - Enemy.playerX;
                    int dy = actors[nearestIndex].posY - Enemy.playerY;
                    int sector;
                    for (sector = 0; sector < directionTable.length; sector++) {
                        int dx1 = dx - directionTable[sector][0];
                        int dy1 = dy - directionTable[sector][1];
                        // A negative dot product means the offset is outside this sector's first
                        // edge.
                        if (dx1 * directionTable[sector][2] + dy1 * directionTable[sector][3] < 0) {
                            continue;
                        }
                        int dx2 = dx - directionTable[sector][4];
                        int dy2 = dy - directionTable[sector][5];
                        if (dx2 * directionTable[sector][6] + dy2 * directionTable[sector][7] < 0) {
                            continue;
                        }
                        break;
                    }
                    // Rows 0 to 7 become the facing, and shoot(0, 0) fires along it. If no row
                    // matches, the loop ends at the table length and the player fires up.
                    if (sector <= 7) {
                        Enemy.facing = (byte) sector;
                        shoot(0, 0);
                    } else if (actorCount > 0) {
                        Enemy.facing = 0;
                        shoot(0, -1);
                    }
                }
                // bullets advance along a Bresenham line
                for (int n = 0; n < bulletCount; n++) {
                    if (bullets[n][9] >= 0) {
                        // Steps per frame come from column 6 of the weapon row.
                        int steps = weaponTable[bullets[n][0]][6];
                        // The divisor is slowFactor / 2 in integer math. Slow factor 3 gives 1, so
                        // no change, and 4 halves the steps.
                        if (slowFactor > 1) {
                            steps /= slowFactor / 2;
                        }
                        // Perk 2 doubles the bullet steps after the slow-down has been applied.
                        if (perks[2]) {
                            steps <<= 1;
                        }
                        for (int step = steps; step > 0; step--) {
                            // Each step moves exactly one axis by one unit. A non-negative error
                            // term steps the axis chosen by [5] and subtracts twice [3]; otherwise
                            // the other axis steps and twice [4] is added.
                            if (bullets[n][8] >= 0) {
                                if (bullets[n][5] != 0) {
                                    bullets[n][1] += bullets[n][6];
                                } else {
                                    bullets[n][2] += bullets[n][7];
                                }
                                bullets[n][8] = (short) (bullets[n][8] - (bullets[n][3] << 1));
                            } else {
                                if (bullets[n][5] != 0) {
                                    bullets[n][2] += bullets[n][7];
                                } else {
                                    bullets[n][1] += bullets[n][6];
                                }
                                bullets[n][8] = (short) (bullets[n][8] + (bullets[n][4] << 1));
                            }
                            bullets[n][9]++;
                        }
                        // Bullets animated with 162 to 169 leave a trail particle on roughly half
                        // of their frames. The random.nextInt() > 0 test is true just under half
                        // the time.
                        if (bulletSprites[n].animIndex >= 162 && bulletSprites[n].animIndex < 170 && GameMidlet.random.nextInt() > 0) {
                            spawnParticles(bullets[n][1], bullets[n][2], 170);
                        }
                    }
                }
                visibleItemCount = 0;
                visibleItem = 0;
                for (int n = 0; n < itemCount; n++) {
                    items[n][3]++;
                    // Items expire after 250 frames. A walk toward the expired item is cancelled.
                    if (items[n][3] >= 250) {
                        if (headingToItem && targetItem == n) {
                            headingToItem = false;
                        }
                        if (n < itemCount - 1) {
                            short[] swap = items[n];
                            items[n] = items[itemCount - 1];
                            items[itemCount - 1] = swap;
                            n--;
                        }
                        itemCount--;
                    } else if ((Enemy.playerX - items[n][1]) * (Enemy.playerX - items[n][1])
                            + (Enemy.playerY - items[n][2]) * (Enemy.playerY - items[n][2]) < 484) {
                        // Pickup radius is 22 px, since the squared distance must be below 484.
                        SettingsStore.playSound(SettingsStore.isSoundLoaded(6) ? 6 : 3, false);
                        // Item kinds may be stored negative; only the magnitude selects the
                        // effect.
                        items[n][0] = (short) Math.abs(items[n][0]);
                        switch (items[n][0]) {
                            case 0:
                                Enemy.playerHealth += 10;
                                if (Enemy.playerHealth > 100) {
                                    Enemy.playerHealth = 100;
                                }
                                break;
                            case 1:
                                score += 500;
                                break;
                            case 2:
                                // Eight bullets of weapon 3 start 100 px out in each of the eight
                                // facings, with the last argument matching each facing index. This
                                // happens only while fewer than 22 bullets are in flight.
                                if (bulletCount < 22) {
                                    addBullet(3, Enemy.playerX, Enemy.playerY - 100, 0);
                                    addBullet(3, Enemy.playerX + 100, Enemy.playerY - 100, 1);
                                    addBullet(3, Enemy.playerX + 100, Enemy.playerY, 2);
                                    addBullet(3, Enemy.playerX + 100, Enemy.playerY + 100, 3);
                                    addBullet(3, Enemy.playerX, Enemy.playerY + 100, 4);
                                    addBullet(3, Enemy.playerX - 100, Enemy.playerY + 100, 5);
                                    addBullet(3, Enemy.playerX - 100, Enemy.playerY, 6);
                                    addBullet(3, Enemy.playerX - 100, Enemy.playerY - 100, 7);
                                    SettingsStore.playSound(SettingsStore.isSoundLoaded(14) ? 14 : 15, false);
                                }
                                break;
                            case 3: // freeze enemies
                                for (int m = 0; m < actorCount; m++) {
                                    actors[m].sprite.active = false;
                                }
                                // Perk 4 makes durations about 1.5 times longer: 125 to 188, 75 to
                                // 113, 175 to 263, 200 to 300, 250 to 375.
                                if (perks[4]) {
                                    freezeTimer = 188;
                                    addTimedEffect((short) 3, (short) 188);
                                } else {
                                    freezeTimer = 125;
                                    addTimedEffect((short) 3, (short) 125);
                                }
                                // 0xFFFFFF flash marks the start of a freeze.
                                flashColor = 16777215;
                                break;
                            case 4:
                                SettingsStore.playSound(SettingsStore.isSoundLoaded(8) ? 8 : 3, false);
                                bombTimer = 8;
                                break;
                            case 5:
                                // Perk 23 deepens the slow from 3 to 4.
                                slowFactor = perks[23] ? 4 : 3;
                                if (perks[4]) {
                                    slowTimer = 113;
                                } else {
                                    slowTimer = 75;
                                }
                                addTimedEffect((short) 0, (short) slowTimer);
                                break;
                            case 6:
                                if (perks[4]) {
                                    shieldTimer = 263;
                                    break;
                                }
                                shieldTimer = 175;
                                break;
                            case 7:
                                // playerSpeed stays doubled while speedTimer or speedPerkTimer is
                                // above 0. It is doubled only on the first start and halved only
                                // when the last one ends.
                                if (speedTimer <= 0 && speedPerkTimer <= 0) {
                                    Enemy.playerSpeed <<= 1;
                                }
                                if (perks[4]) {
                                    speedTimer = 300;
                                } else {
                                    speedTimer = 200;
                                }
                                addTimedEffect((short) 4, (short) speedTimer);
                                break;
                            case 8:
                                if (perks[4]) {
                                    powerTimer = 375;
                                    addTimedEffect((short) 2, (short) 375);
                                    break;
                                }
                                powerTimer = 250;
                                addTimedEffect((short) 2, (short) 250);
                                break;
                            case 9:
                                if (perks[4]) {
                                    boostTimer = 300;
                                    addTimedEffect((short) 1, (short) 300);
                                    break;
                                }
                                boostTimer = 200;
                                addTimedEffect((short) 1, (short) 200);
                                break;
                            default: // weapon pickup
                                // Kinds 10 and up are weapon pickups for weapon kind minus 10,
                                // with a full clip.
                                weapon = items[n][0] - 10;
                                ammo = weaponTable[weapon][4];
                                if (perks[0]) {
                                    ammo += weaponTable[weapon][4] / 5;
                                }
                                if (perks[19]) {
                                    ammo += 2;
                                }
                                reloadTimer = -2;
                                break;
                        }
                        if (headingToItem && targetItem == n) {
                            headingToItem = false;
                        }
                        if (n < itemCount - 1) {
                            short[] swap = items[n];
                            items[n] = items[itemCount - 1];
                            items[itemCount - 1] = swap;
                            n--;
                        }
                        itemCount--;
                    } else if (items[n][1] - Enemy.cameraX >= 0 && items[n][1] - Enemy.cameraX <= Screen.screenWidth
                            && items[n][2] - Enemy.cameraY >= 0 && items[n][2] - Enemy.cameraY <= Screen.screenHeight) {
                        // Counts items inside the camera rectangle and remembers the last one for
                        // the walk-to-item command.
                        visibleItemCount++;
                        visibleItem = n;
                    }
                }
                for (int n = 0; n < crateCount; n++) {
                    crates[n][1] += crates[n][3] * speedFactor / slowFactor;
                    crates[n][2] += crates[n][4] * speedFactor / slowFactor;
                }
                // The next endless wave starts when actors fall to minEnemies, with no freeze and
                // no kill perk running.
                if (!campaignMode && actorCount == minEnemies && freezeTimer < 0 && killTimer <= 0) {
                    wave++;
                    startWave();
                }
                // The freeze counts down past 0 to -1. Sprites restart at 0, and -1 is the "not
                // frozen" value tested elsewhere.
                if (freezeTimer >= 0) {
                    freezeTimer--;
                    if (freezeTimer == 0) {
                        for (int n = 0; n < actorCount; n++) {
                            actors[n].sprite.active = true;
                        }
                        // 0xFF0000 flash marks the end of the freeze.
                        flashColor = 16711680;
                    }
                }
                // While slowed, the clip is refilled every frame, so ammo never runs down.
                if (slowTimer >= 0) {
                    ammo = weaponTable[weapon][4];
                    if (perks[0]) {
                        ammo += weaponTable[weapon][4] / 5;
                    }
                    if (perks[19]) {
                        ammo += 2;
                    }
                    slowTimer--;
                    // When the slow ends, perk 23 keeps a slow factor of 3 instead of the normal
                    // 1.
                    if (slowTimer == 0) {
                        if (perks[23]) {
                            slowFactor = 3;
                        } else {
                            slowFactor = 1;
                        }
                    }
                }
                if (shieldTimer > 0) {
                    shieldTimer--;
                }
                if (speedTimer > 0) {
                    speedTimer--;
                    // Halve only if the perk speed timer is not still holding the doubled speed.
                    if (speedTimer <= 0 && speedPerkTimer <= 0) {
                        Enemy.playerSpeed >>= 1;
                    }
                }
                if (speedPerkTimer > 0) {
                    speedPerkTimer--;
                    // Same rule the other way round: the item speed timer may still be running.
                    if (speedPerkTimer <= 0 && speedTimer <= 0) {
                        Enemy.playerSpeed >>= 1;
                    }
                }
                if (killTimer > 0) {
                    killTimer--;
                    if (killTimer <= 0) {
                        // When the kill perk runs out it is removed and uncounted, so it can be
                        // offered again.
                        if (perks[6]) {
                            perks[6] = false;
                            perkCount--;
                        }
                    } else if (actorCount > 0) {
                        // While the kill timer runs, one random actor dies each frame.
                        actors[GameMidlet.randomInt(actorCount)].health = 0;
                    }
                }
                if (powerTimer > 0) {
                    powerTimer--;
                }
                if (boostTimer > 0) {
                    boostTimer--;
                }
                boolean expired = false;
                // Effects whose frame count reaches 0 are marked -1 and then removed.
                for (int n = 0; n < effectCount; n++) {
                    timedEffects[n][1]--;
                    if (timedEffects[n][1] == 0) {
                        timedEffects[n][0] = -1;
                        expired = true;
                    }
                }
                // Compaction keeps the surviving effects in their original order.
                if (expired) {
                    byte kept = 0;
                    for (int n = 0; n < effectCount; n++) {
                        if (timedEffects[n][0] >= 0) {
                            timedEffects[kept][0] = timedEffects[n][0];
                            timedEffects[kept][1] = timedEffects[n][1];
                            timedEffects[kept][2] = timedEffects[n][2];
                            kept++;
                        }
                    }
                    effectCount = kept;
                }
                if (!campaignMode) {
                    // A bonus spawn is tried every bonusSpawnInterval frames while not frozen, and
                    // succeeds about half the time.
                    if (bonusSpawnType > -1) {
                        bonusSpawnCounter++;
                        if (bonusSpawnCounter >= bonusSpawnInterval && freezeTimer == -1) {
                            bonusSpawnCounter = 0;
                            if (GameMidlet.random.nextInt() > 0) {
                                int spawnType;
                                // Bonus type 2 means a random choice of kind 0 or 1.
                                if ((spawnType = bonusSpawnType) == 2) {
                                    spawnType = GameMidlet.randomInt(2);
                                }
                                if (Enemy.spawnEnemy(10 + spawnType, Enemy.cameraX + GameMidlet.randomInt(Screen.screenWidth),
                                        Enemy.cameraY + GameMidlet.randomInt(Screen.screenHeight), 0, 0)) {
                                    // The kind's row gives the shot timer and a bonusTable row; a
                                    // random entry of that row becomes altSpawnType.
                                    actors[actorCount - 1].shotTimer = bonusParams[spawnType][0];
                                    short tableIndex = bonusParams[spawnType][1];
                                    actors[actorCount - 1].spawnType = tableIndex;
                                    actors[actorCount - 1].altSpawnType = bonusTable[tableIndex][GameMidlet.randomInt(bonusTable[tableIndex].length)];
                                    actors[actorCount - 1].altSpawnMode = GameMidlet.randomInt(2);
                                    if (spawnType == 0) {
                                        actors[actorCount - 1].sprite.animIndex = 152;
                                    } else {
                                        actors[actorCount - 1].sprite.animIndex = 155;
                                    }
                                    actors[actorCount - 1].sprite.stopOnEnd = true;
                                    actors[actorCount - 1].sprite.active = true;
                                }
                            }
                        }
                    }
                } else {
                    // Bonus spawns in campaign mode are placed by the level and trigger when the
                    // player comes within 10 px on both axes.
                    for (int n = 0; n < bonusSpawns.length; n++) {
                        if (bonusSpawns[n][0] > 0 && Math.abs(Enemy.playerX - bonusSpawns[n][0]) <= 10
                                && Math.abs(Enemy.playerY - bonusSpawns[n][1]) <= 10) {
                            // While a freeze runs, the spawn point moves to 20 px beyond the
                            // screen edge that the player is heading toward.
                            if (freezeTimer >= 0) {
                                switch ((byte) (Enemy.playerDirection >> 1)) {
                                    case 0:
                                        bonusSpawns[n][3] = (short) (Enemy.cameraY - 20);
                                        break;
                                    case 1:
                                        bonusSpawns[n][2] = (short) (Enemy.cameraX + Screen.screenWidth + 20);
                                        break;
                                    case 2:
                                        bonusSpawns[n][3] = (short) (Enemy.cameraY + Screen.screenHeight + 20);
                                        break;
                                    case 3:
                                        bonusSpawns[n][2] = (short) (Enemy.cameraX - 20);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Bit 0 of [4] picks the kind, 10 or 11.
                            int kind = bonusSpawns[n][4] & 1;
                            if (Enemy.spawnEnemy(10 + kind, bonusSpawns[n][2], bonusSpawns[n][3], 0, 0)) {
                                // Bits 1 to 9 of [4] hold the shot timer (0 to 511). In [5], bits
                                // 0 to 3 are spawnType, bits 4 to 6 hold altSpawnType minus 1, and
                                // bit 7 is altSpawnMode. For example, [4] = 0x65 gives kind 1 and
                                // timer 50, and [5] = 0xA3 gives spawnType 3, altSpawnType 3 and
                                // mode 1.
                                actors[actorCount - 1].shotTimer = bonusSpawns[n][4] >> 1 & 0x1ff;
                                actors[actorCount - 1].spawnType = bonusSpawns[n][5] & 0xf;
                                actors[actorCount - 1].altSpawnType = (bonusSpawns[n][5] >> 4 & 7) + 1;
                                actors[actorCount - 1].altSpawnMode = bonusSpawns[n][5] >> 7 & 1;
                                if (kind == 0) {
                                    actors[actorCount - 1].sprite.animIndex = 152;
                                } else {
                                    actors[actorCount - 1].sprite.animIndex = 155;
                                }
                                actors[actorCount - 1].sprite.stopOnEnd = true;
                                actors[actorCount - 1].sprite.active = true;
                                // Negating the trigger x makes the spawn fire once, since only
                                // positive x is tested. If spawnEnemy returns false the trigger
                                // stays armed and retries on the next frame.
                                bonusSpawns[n][0] = (short) -bonusSpawns[n][0];
                            }
                        }
                    }
                }
                // About one frame in 50 plays the ambience sound, since nextInt() % 50 == 0.
                if (playsAmbience && GameMidlet.random.nextInt() % 50 == 0) {
                    SettingsStore.playSound(SettingsStore.isSoundLoaded(5) ? 5 : 7, false);
                }
                if (playsAlarm && GameMidlet.random.nextInt() % 50 == 0) {
                    SettingsStore.playSound(7, false);
                }
                // frameCount advances only on completed playing frames. Bomb-stutter frames do not
                // count.
                frameCount += 1L;
                return;
            }
            case 7: // game mode menu
                GameMidlet.handleMenuInput();
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    GameMidlet.buildMenu(0);
                    screenState = 3;
                }
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    switch (GameMidlet.selectedIndex) {
                        case 0:
                            showEpisodeMenu();
                            screenState = 12;
                            return;
                        case 1:
                            campaignMode = false;
                            resetLevel();
                            Enemy.playerSpeed = 2;
                            perkThreshold = 0;
                            Enemy.resetEndless();
                            // Endless mode starts at wave 0, difficulty 1 and the basic weapon.
                            waveDelay = 2;
                            wave = 0;
                            difficulty = 1;
                            weapon = 0;
                            ammo = weaponTable[weapon][4];
                            SettingsStore.stopSound(true);
                            gameInProgress = false;
                            // Without auto-fire, an info text is shown for 40 frames before the
                            // first wave.
                            if (!autoFire) {
                                infoTimer = 40;
                                GameMidlet.setWrappedText(5, Screen.screenHeight / 2 - 5, Screen.screenWidth - 10,
                                        Screen.screenHeight / 2, GameMidlet.getString("info"), false, true);
                                screenState = 23;
                                return;
                            }
                            startWave();
                            screenState = 6;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 8:
            case 9:
            case 29:
                Enemy.prevCameraX = Enemy.cameraX;
                Enemy.prevCameraY = Enemy.cameraY;
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    // After a won level that closes an episode, the episode text ("ep" plus the
                    // episode number, e.g. "ep1" after level 4 with 5 levels per episode) is shown
                    // first. Confirming from state 29 then skips this branch.
                    if (campaignMode && (currentLevel + 1) % levelsPerEpisode == 0 && screenState == 9) {
                        GameMidlet.setWrappedText(Config.panelX, Config.panelY, Config.panelWidth, Config.panelHeight,
                                GameMidlet.getString("ep" + (currentLevel + 1) / levelsPerEpisode), true, true);
                        screenState = 29;
                    } else if (campaignMode && (!campaignMode || currentLevel < episodeCount * levelsPerEpisode - 1)) {
                        // Continues to the next level's menu only in campaign mode with a level
                        // left. Otherwise it goes to the status screen.
                        showLevelMenu(++currentLevel);
                        screenState = 13;
                    } else {
                        lastCampaignMode = campaignMode;
                        refreshLevelMenu();
                        screenState = 5;
                    }
                    SettingsStore.playSound(0, true);
                    return;
                }
                // Scroll flags are cleared one bit at a time, so other pending flags survive.
                if ((GameMidlet.inputFlags & 8) != 0) {
                    GameMidlet.inputFlags &= ~8;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if (GameMidlet.keyCode == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if ((GameMidlet.inputFlags & 4) != 0) {
                    GameMidlet.inputFlags &= ~4;
                    GameMidlet.scrollUp(1);
                    return;
                }
                if (GameMidlet.keyCode == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollUp(1);
                    return;
                }
                break;
            case 10: // choosing an item to walk to
                if (!frameReady) {
                    return;
                }
                frameReady = false;
                Enemy.prevCameraX = Enemy.cameraX;
                Enemy.prevCameraY = Enemy.cameraY;
                // Confirm keys (0x310) start walking to the chosen item.
                if ((GameMidlet.inputFlags & 0x310) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    headingToItem = true;
                    screenState = 6;
                    return;
                }
                if ((GameMidlet.inputFlags & 0xa) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    // Steps through items with wrap-around, skipping any outside the camera
                    // rectangle. 0xa is right or down and 5 is left or up.
                    do {
                        targetItem++;
                        if (targetItem == itemCount) {
                            targetItem = 0;
                        }
                    } while (items[targetItem][1] - Enemy.cameraX < 0 || items[targetItem][1] - Enemy.cameraX > Screen.screenWidth
                            || items[targetItem][2] - Enemy.cameraY < 0 || items[targetItem][2] - Enemy.cameraY > Screen.screenHeight);
                    return;
                }
                if ((GameMidlet.inputFlags & 5) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    do {
                        targetItem--;
                        if (targetItem < 0) {
                            targetItem = itemCount - 1;
                        }
                    } while (items[targetItem][1] - Enemy.cameraX < 0 || items[targetItem][1] - Enemy.cameraX > Screen.screenWidth
                            || items[targetItem][2] - Enemy.cameraY < 0 || items[targetItem][2] - Enemy.cameraY > Screen.screenHeight);
                    return;
                }
                break;
            case 11: // perk choice
                Enemy.prevCameraX = Enemy.cameraX;
                Enemy.prevCameraY = Enemy.cameraY;
                // A scroll only consumes its flag if the text actually scrolled. Otherwise the
                // flag is left for handleMenuInput to move the selection.
                if ((GameMidlet.inputFlags & 8) != 0 && GameMidlet.scrollDown(1)) {
                    GameMidlet.inputFlags &= ~8;
                } else if (GameMidlet.keyCode == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis
                        && GameMidlet.scrollDown(1)) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                } else if ((GameMidlet.inputFlags & 4) != 0 && GameMidlet.scrollUp(1)) {
                    GameMidlet.inputFlags &= ~4;
                } else if (GameMidlet.keyCode == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis
                        && GameMidlet.scrollUp(1)) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                }
                GameMidlet.handleMenuInput();
                // The description text is rebuilt only when the selection changes.
                if (GameMidlet.selectionChanged) {
                    String perkText = GameMidlet.getString("dperk" + GameMidlet.getItemValue(GameMidlet.selectedIndex));
                    GameMidlet.setWrappedText(Config.perkX, Config.perkY, Config.perkWidth, Config.perkHeight, perkText, false, true);
                }
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    // Raises the next perk threshold. Growth shrinks by one per pick but never
                    // below 5, so later thresholds grow more slowly.
                    if (perkThreshold == 0) {
                        perkThreshold = 1000;
                    } else {
                        perkThreshold = perkThreshold * perkGrowth / 4;
                    }
                    if (perkGrowth > 5) {
                        perkGrowth--;
                    }
                    perkAvailable = false;
                    perkSoundPlayed = false;
                    perkBuffer = null;
                    // One-shot perks (7, 18 and 22) are set and counted here, then cleared and
                    // uncounted again below. That keeps them on offer.
                    perks[GameMidlet.getItemValue(GameMidlet.selectedIndex)] = true;
                    perkCount++;
                    switch (GameMidlet.getItemValue(GameMidlet.selectedIndex)) {
                        case 6:
                            // Perk 6 costs a third of current health. It kills a random actor each
                            // frame while killTimer runs, and the perk is removed when the timer
                            // ends.
                            Enemy.playerHealth -= Enemy.playerHealth / 3;
                            killTimer = perks[4] ? 100 : 150;
                            break;
                        case 7:
                            Enemy.playerHealth += 50;
                            if (Enemy.playerHealth > 100) {
                                Enemy.playerHealth = 100;
                            }
                            perks[7] = false;
                            perkCount--;
                            break;
                        case 11:
                            // Half the time this gives 10000 points; otherwise it kills the
                            // player.
                            if (GameMidlet.random.nextInt() > 0) {
                                score += 10000;
                                break;
                            }
                            Enemy.playerHealth = 0;
                            break;
                        case 14:
                            // Sets health to 5 and queues three more perk choices, but only while
                            // the cap leaves room.
                            if (perkCount < 28) {
                                Enemy.playerHealth = 5;
                                extraPerks = 3;
                            }
                            break;
                        case 15:
                            score += 2500;
                            break;
                        case 18:
                            // Doubles speed only if no speed effect is already running, so the two
                            // never stack.
                            if (speedTimer <= 0 && speedPerkTimer <= 0) {
                                Enemy.playerSpeed <<= 1;
                            }
                            if (perks[4]) {
                                speedPerkTimer = 600;
                            } else {
                                speedPerkTimer = 400;
                            }
                            perks[18] = false;
                            perkCount--;
                            break;
                        case 22: {
                            // switch to a random other weapon
                            perks[22] = false;
                            perkCount--;
                            byte newWeapon;
                            // Keeps drawing until the weapon differs from the current one, then
                            // reloads the clip in full.
                            while ((newWeapon = (byte) (1 + GameMidlet.randomInt(11))) == weapon) {
                            }
                            weapon = newWeapon;
                            ammo = weaponTable[weapon][4];
                            if (perks[0]) {
                                ammo += weaponTable[weapon][4] / 5;
                            }
                            if (perks[19]) {
                                ammo += 2;
                            }
                            break;
                        }
                        case 23:
                            // Perk 23 makes the slow factor 3 even without a slow item, or 4 while
                            // one is active.
                            slowFactor = slowTimer > 0 ? 4 : 3;
                            break;
                        case 24:
                            // Perk 24 removes two thirds of health. For example, 90 drops to 30.
                            Enemy.playerHealth -= 2 * Enemy.playerHealth / 3;
                            break;
                        default:
                            break;
                    }
                    // Extra choices from perk 14 are offered one after another until they run out
                    // or the perk cap is reached.
                    if (extraPerks <= 0 || perkCount >= 28) {
                        screenState = 6;
                    } else {
                        extraPerks--;
                        showPerkChoice();
                    }
                }
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    // Backing out skips only the current choice. Any queued extra choices are
                    // still offered.
                    if (extraPerks > 0) {
                        perkBuffer = null;
                        if (perkCount < 28) {
                            extraPerks--;
                            showPerkChoice();
                            return;
                        }
                        screenState = 6;
                        return;
                    }
                    screenState = 6;
                    return;
                }
                break;
            case 12: // episode choice
                GameMidlet.handleMenuInput();
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    GameMidlet.buildMenu(1);
                    screenState = 7;
                }
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    showLevelMenu(GameMidlet.selectedIndex * levelsPerEpisode);
                    screenState = 13;
                    return;
                }
                break;
            case 13: // level choice
                GameMidlet.handleMenuInput();
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    showEpisodeMenu();
                    screenState = 12;
                }
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    currentLevel = GameMidlet.getItemValue(GameMidlet.selectedIndex);
                    campaignMode = true;
                    resetLevel();
                    Enemy.playerSpeed = 2;
                    perkThreshold = 0;
                    Enemy.loadLevel(currentLevel);
                    weapon = 0;
                    ammo = weaponTable[weapon][4];
                    headingToItem = false;
                    checkpointSpawned = false;
                    atCheckpoint = false;
                    gameInProgress = false;
                    SettingsStore.stopSound(true);
                    screenState = 6;
                    return;
                }
                break;
            case 14: // edit player name
                if ((GameMidlet.inputFlags & 0x210) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    // Leaving after an edit asks the reset question. With no edit it goes straight
                    // back to settings.
                    if (nameChanged) {
                        GameMidlet.setWrappedText(Config.panelX,
                                Config.openY + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0),
                                Config.panelWidth,
                                Config.openHeight - SpriteAnimator.getFrameHeight(158, 3, 0) - 9
                                        - (GameMidlet.getFontHeight(0) + 4) - SpriteAnimator.getFrameHeight(158, 0, 0),
                                GameMidlet.getString("zero"), true, true);
                        int h = GameMidlet.textHeight - GameMidlet.visibleLines * (GameMidlet.getFontHeight(0) + Config.lineGap) >> 1;
                        GameMidlet.textY += h;
                        GameMidlet.textHeight -= h;
                        screenState = 24;
                    } else {
                        screenState = 16;
                    }
                } else if ((GameMidlet.inputFlags & 1) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    nameChanged = true;
                    // The name always keeps at least one character, since later edits read the
                    // last one.
                    if (Enemy.label.length() > 1) {
                        Enemy.label = Enemy.label.substring(0, Enemy.label.length() - 1);
                    }
                } else if ((GameMidlet.inputFlags & 2) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    nameChanged = true;
                    // Names are capped at 10 characters. A new character starts as the first
                    // letter of the alphabet.
                    if (Enemy.label.length() < 10) {
                        Enemy.label = Enemy.label + GameMidlet.getString("abc").substring(0, 1);
                    }
                } else if ((GameMidlet.inputFlags & 4) != 0) {
                    GameMidlet.inputFlags = 0;
                    nameChanged = true;
                    // Up and down cycle the last character through the "abc" alphabet. A character
                    // not in it counts as index -1, so up wraps to the last letter and down goes
                    // to the first.
                    int index = GameMidlet.getString("abc").indexOf(Enemy.label.charAt(Enemy.label.length() - 1));
                    if (--index < 0) {
                        index = GameMidlet.getString("abc").length() - 1;
                    }
                    Enemy.label = Enemy.label.substring(0, Enemy.label.length() - 1) + GameMidlet.getString("abc").charAt(index);
                } else if ((GameMidlet.inputFlags & 8) != 0) {
                    GameMidlet.inputFlags = 0;
                    nameChanged = true;
                    int index = GameMidlet.getString("abc").indexOf(Enemy.label.charAt(Enemy.label.length() - 1));
                    index++;
                    if (index > GameMidlet.getString("abc").length() - 1) {
                        index = 0;
                    }
                    Enemy.label = Enemy.label.substring(0, Enemy.label.length() - 1) + GameMidlet.getString("abc").charAt(index);
                }
                // A held key repeats once per moveRepeatMillis.
                if (GameMidlet.keyCode == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    nameChanged = true;
                    int index = GameMidlet.getString("abc").indexOf(Enemy.label.charAt(Enemy.label.length() - 1));
                    if (--index < 0) {
                        index = GameMidlet.getString("abc").length() - 1;
                    }
                    Enemy.label = Enemy.label.substring(0, Enemy.label.length() - 1) + GameMidlet.getString("abc").charAt(index);
                    return;
                }
                if (GameMidlet.keyCode == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    nameChanged = true;
                    int index = GameMidlet.getString("abc").indexOf(Enemy.label.charAt(Enemy.label.length() - 1));
                    index++;
                    if (index > GameMidlet.getString("abc").length() - 1) {
                        index = 0;
                    }
                    Enemy.label = Enemy.label.substring(0, Enemy.label.length() - 1) + GameMidlet.getString("abc").charAt(index);
                    return;
                }
                break;
            case 15: // status options
                GameMidlet.handleMenuInput();
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    switch (GameMidlet.selectedIndex) {
                        case 0:
                            lastCampaignMode = !lastCampaignMode;
                            refreshLevelMenu();
                            screenState = 5;
                            return;
                        case 1:
                            showOnline = !showOnline;
                            refreshLevelMenu();
                            screenState = 5;
                            return;
                        case 2:
                            GameMidlet.setWrappedText(5, Screen.screenHeight / 2 - GameMidlet.getFontHeight(0), Screen.screenWidth - 10,
                                    GameMidlet.getFontHeight(0) * 3, GameMidlet.getString("ask_upload"), false, true);
                            screenState = 17;
                            return;
                        case 3:
                            screenState = 5;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 16: // settings
                GameMidlet.handleMenuInput();
                // In settings, the back key may arrive in keyCode as well as in the flags.
                if (((GameMidlet.inputFlags | GameMidlet.keyCode) & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    GameMidlet.buildMenu(0);
                    screenState = 3;
                }
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    switch (GameMidlet.selectedIndex) {
                        case 0:
                            GameMidlet.setWrappedText(Config.panelX, Config.inputY, Config.panelWidth,
                                    GameMidlet.getFontHeight(0) * 3, GameMidlet.getString("use_arr"), false, true);
                            nameChanged = false;
                            screenState = 14;
                            return;
                        case 1:
                            SettingsStore.soundEnabled = !SettingsStore.soundEnabled;
                            if (SettingsStore.soundEnabled) {
                                GameMidlet.menuItems[1] = GameMidlet.getString("sound_on");
                                SettingsStore.playSound(0, true);
                            } else {
                                GameMidlet.menuItems[1] = GameMidlet.getString("sound_off");
                                SettingsStore.stopSound(true);
                            }
                            GameMidlet.saveRecordStore();
                            return;
                        case 2:
                            autoFire = !autoFire;
                            if (autoFire) {
                                GameMidlet.menuItems[2] = GameMidlet.getString("auto_on");
                            } else {
                                GameMidlet.menuItems[2] = GameMidlet.getString("auto_off");
                            }
                            GameMidlet.saveRecordStore();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 17: // upload confirmation
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    screenState = 15;
                    return;
                }
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    screenState = 18;
                    return;
                }
                break;
            case 18: // upload scores
                if (GameMidlet.submitScores()) {
                    // The online view is enabled only after an upload succeeds; a failure turns it
                    // off and shows the error.
                    uploaded = true;
                    showOnline = true;
                    refreshLevelMenu();
                    screenState = 5;
                    return;
                }
                uploaded = false;
                showOnline = false;
                refreshLevelMenu();
                GameMidlet.setWrappedText(5, Screen.screenHeight / 2 - GameMidlet.getFontHeight(0), Screen.screenWidth - 10,
                        GameMidlet.getFontHeight(0) * 3, GameMidlet.getString("upload_err"), false, true);
                screenState = 19;
                return;
            case 19:
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    refreshLevelMenu();
                    GameMidlet.keyCode = 0;
                    GameMidlet.inputFlags = 0;
                    screenState = 5;
                }
                break;
            case 21:
                if (((GameMidlet.inputFlags | GameMidlet.keyCode) & 0x200) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    screenState = returnState;
                    return;
                }
                break;
            case 22: // exit confirmation
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    SettingsStore.stopSound(true);
                    GameMidlet.running = false;
                    screenState = 0;
                    return;
                }
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    screenState = 3;
                    return;
                }
                break;
            case 23: // info text before the endless game
                Enemy.prevCameraX = Enemy.cameraX;
                Enemy.prevCameraY = Enemy.cameraY;
                if (infoTimer > 0) {
                    infoTimer--;
                    return;
                }
                startWave();
                screenState = 6;
                return;
            case 24: // reset scores confirmation
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    // Confirming the reset clears all stored progress and scores.
                    maxLevelReached = 0;
                    highScore = 0;
                    highestLevel = 0;
                    score = 0;
                    screenState = 16;
                } else if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    // Declining the reset writes the current records back into the score tables.
                    GameMidlet.insertScore(highScore, true);
                    GameMidlet.insertScore(highestLevel, false);
                    screenState = 16;
                }
                GameMidlet.saveRecordStore();
                return;
            case 27:
            case 28:
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    // The main loop stops when openUrl returns true.
                    GameMidlet.running = !Screen.openUrl(GameMidlet.getString(screenState == 27 ? "URLG" : "URLI"));
                    screenState = 3;
                    return;
                }
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.keyCode = 0;
                    screenState = 3;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
