/*
 * Runs the game as a state machine on the static screenState. update is called once per tick: it
 * reads the input bits that GameMidlet collects in inputFlags, heldKeys and the touch fields,
 * moves between states, and during play advances the player, actors, bullets, enemy shots, items
 * and timers. paint draws whatever the current state shows. Nearly all state is static and shared
 * with Enemy, GameMidlet, SpriteAnimator and SettingsStore, which read and write these fields
 * directly. During play the frameReady flag pairs each update step with one drawScene call, and
 * the drawing helpers turn taps on their icons into input bits that the next update reads like key
 * presses. The last three methods store signed values derived from GameMidlet.computeCheck in
 * GameMidlet.properties, where reload, addBullet and randomSpawnPoint test them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Holds the game's screen state and draws its menus, dialogs and loading screens.
public final class GameLogic {

    /**
     * Logo animation created in loading stage 3 or 4 when the "logo" sprite set loads. The splash
     * branch of paint draws it on every call and moves on once it is no longer active.
     */
    public SpriteAnimator introScreen = null;
    /**
     * Flipped by cheat key 1. At zero health, play continues and the HUD buttons stay drawn only
     * while both this and Screen.cheatsEnabled are true.
     */
    public static boolean godMode = false;
    /**
     * Flipped by cheat key 6. Together with Screen.cheatsEnabled it stops showEpisodeMenu and
     * showLevelMenu from disabling locked entries.
     */
    public static boolean allLevelsUnlocked = false;
    /**
     * Selects the branch in both paint and update. From the code: 0 idle, 1 splash, 3 main menu,
     * 4, 25 and 26 scrolling text, 5 score list, 6 play, 7 game mode menu, 8 game over, 9 level
     * won, 10 item chooser, 11 perk choice, 12 episode menu, 13 level menu, 14 name editor, 15
     * score options, 16 settings, 17 to 19 upload dialogs, 20 loading, 21 pause, 22 exit prompt,
     * 23 info before endless play, 24 score reset prompt, 27 and 28 link prompts, 29 episode text.
     */
    public static int screenState;
    /**
     * Drawn centred on the loading screen (state 20). When it is null, the header image is drawn
     * above the centre instead.
     */
    public static Image background;
    /**
     * Only the first actorCount entries are live. update removes an entry by swapping it with the
     * last live one and shrinking the count, so order is not kept and indices can change during a
     * loop.
     */
    public static Enemy[] actors;
    public static int actorCount;
    /**
     * Rows read as [0] x, [1] y, [2] frame or packed sprite code, and [3] redraw radius. A value
     * of -9999 in [2] marks a free slot. resetLevel clears the first maxDecals rows, and drawScene
     * walks the same count.
     */
    public static short[][] decals;
    /**
     * Each row holds [0] weapon row, [1] and [2] position, [3] major and [4] minor distance to the
     * target, [5] set to 1 when y is the major axis, [6] and [7] step signs, [8] the line error
     * term, and [9] steps taken. A negative [9] stops the bullet moving; drawScene then draws it
     * once more and removes it.
     */
    public static short[][] bullets;
    public static int bulletCount;
    /**
     * Parallel to bullets. Every removal swap in drawScene swaps both arrays, so row i and sprite
     * i stay paired.
     */
    public static SpriteAnimator[] bulletSprites;
    /**
     * Ticks left before shoot may fire again. shoot needs it below zero and sets it from
     * weaponTable column 1, and each play tick lowers it while it is zero or more.
     */
    private static int shotCooldown;
    /**
     * Row index into weaponTable. The HUD shows sprite 145 frame 10 + weapon, which is the same
     * frame a weapon pickup of kind 10 + weapon uses.
     */
    public static int weapon;
    public static int ammo;
    /**
     * A value of -2 means the gun is ready. reload sets a positive tick count, each play tick
     * lowers it while it is zero or more, and the tick that finds -1 refills ammo and sets -2
     * again. Example: reload sets 12, so the refill lands 14 ticks later.
     */
    public static int reloadTimer;
    /**
     * True while a level path is followed and false in endless wave play. It decides the movement
     * code, the spawn source and which best score is recorded.
     */
    public static boolean campaignMode;
    public static int score;
    /**
     * Best campaign score. Level completion and recordHighScore raise it, and state 24 can set it
     * to zero.
     */
    public static int highScore;
    /**
     * Best endless score, raised by recordHighScore when the player dies outside campaign mode.
     */
    public static int wavesHighScore;
    /**
     * Chooses the campaign list (true) or the endless list (false) for refreshScoreList and for
     * the drawOverlay subtitle.
     */
    private static boolean showQuestScores;
    /**
     * Filled by refreshScoreList. Paint state 5 scans it together with scoreNames to see whether
     * the player's current result is already listed.
     */
    private static int[] scoreValues;
    private static String[] scoreNames;
    /**
     * Each row holds [0] damage, [1] and [2] position, and [3] and [4] velocity per tick.
     * addEnemyShot sets the rows and update moves them.
     */
    public static short[][] enemyShots;
    public static int enemyShotCount;
    /**
     * Parallel sprites for enemyShots. drawScene swaps both arrays together when it drops a shot.
     */
    public static SpriteAnimator[] enemyShotSprites;
    /**
     * Number of enemies the next startWave spawns. The endless setup sets 2, and each wave adds 2
     * until maxActors is reached.
     */
    private static int waveSize;
    /**
     * Endless wave number. It is raised just before each startWave after the first and shown as
     * "#n" on the pause screen.
     */
    public static int wave;
    public static SpriteAnimator rightEdgeMarker;
    public static SpriteAnimator topEdgeMarker;
    /**
     * Exclusive upper bound for the random enemy type in startWave, so 1 allows only type 0. It
     * starts at 1 and grows to at most 10.
     */
    public static int difficulty;
    /**
     * Waypoint rows. [0] is x and [1] is y. [2] packs enemies for types 4 down to 0 and is negated
     * to set the spawn flag. [3] packs enemies for types 9 down to 5. A nonzero [2] makes the row
     * a checkpoint, where the player stops until its enemies are dead.
     */
    public static int[][] path;
    /**
     * Index of the waypoint being walked to. It only grows, and reaching the last row ends the
     * level.
     */
    public static int pathIndex;
    /**
     * Spawn zone rows. [0] to [3] are the area's x, y, width and height, [4] and [5] are packed
     * enemies like path [2] and [3], and [6] and [7] are the trigger point. [6] becomes -100 once
     * the zone fires, and the trigger test needs it above zero.
     */
    public static int[][] enemyMap;
    /**
     * Set when the final waypoint is reached. From then on, off-screen actors are dropped, and the
     * result screen waits for actorCount to reach zero.
     */
    public static boolean levelDone;
    /**
     * Each row holds [0] kind, which is negative while the drop animation plays, [1] and [2]
     * position, and [3] age in ticks. An item disappears at age 250 or when the player comes
     * within 22 units.
     */
    public static short[][] items;
    public static int itemCount;
    /**
     * Compared with killsAtCheckpoint to tell when all enemies spawned at a checkpoint are gone.
     */
    public static int killCount;
    /**
     * -1 when idle. A freeze pickup sets 125 or 188. Each tick lowers it, 0 wakes the actors, and
     * the next tick leaves it at -1, the value that spawning and the wave code wait for.
     */
    public static int freezeTimer;
    /**
     * Divides enemy shot movement and, halved, bullet steps. 1 means normal speed.
     */
    public static int slowFactor;
    /**
     * Multiplies enemy shot velocity in update. resetLevel puts it back to 1.
     */
    public static int speedFactor = 1;
    /**
     * -1 when idle. While it is zero or more, it keeps the magazine full every tick, and reaching
     * 0 restores slowFactor.
     */
    private static int slowTimer;
    /**
     * Shield ticks left from a pickup: 175, or 263 with perk 4. update only counts it down.
     */
    public static int shieldTimer;
    /**
     * Speed pickup ticks. playerSpeed stays doubled while this or speedPerkTimer runs, and is
     * halved back only when both have reached zero.
     */
    private static int speedTimer;
    /**
     * Ticks left of perk 6, during which each tick kills one random actor. When it ends, perk 6 is
     * removed so it can be offered again.
     */
    public static int killTimer;
    /**
     * Power pickup ticks. While it is positive, shoot and reload halve their delays once more.
     */
    private static int powerTimer;
    /**
     * Boost pickup ticks, 200 or 300. update only counts it down.
     */
    public static int boostTimer;
    /**
     * Index into items of the pickup being walked to, or the one highlighted in state 10.
     */
    private static int targetItem;
    /**
     * True while the campaign player walks to items[targetItem] instead of along the path. It is
     * cleared on arrival or when that item disappears.
     */
    private static boolean headingToItem;
    /**
     * Set once a checkpoint's enemies have been spawned, so they spawn only once per stop.
     */
    public static boolean checkpointSpawned;
    /**
     * killCount at the moment the checkpoint spawned. Its difference to killCount counts the kills
     * since then.
     */
    private static int killsAtCheckpoint;
    /**
     * Score at which the last perk was taken, or 0 before the first. The next perk unlocks at
     * perkThreshold * perkGrowth / 4, or at 1000 for the first.
     */
    private static int perkThreshold;
    public static boolean perkAvailable;
    /**
     * Indexed by perk id 0 to 27. resetLevel clears all 28 entries.
     */
    public static boolean[] ownedPerks;
    /**
     * Play ticks since the run started. It gates the every-third-tick inertia steps, the health
     * blink and the periodic perks.
     */
    public static long frameCount;
    /**
     * Numerator over 4 of the threshold growth. It is 11 after resetLevel and drops by one per
     * pick, down to 5. Example: the first pick sets the threshold to 1000 and growth to 10, so the
     * next perk needs 2500. That pick sets 2500 and growth 9, so the next one needs 5625.
     */
    private static int perkGrowth;
    /**
     * Extra perk choices still owed after perk 14. Each one is shown right after the previous
     * pick.
     */
    private static int extraPerks;
    /**
     * In endless mode the next wave starts when actorCount falls to this value. resetLevel sets it
     * to 0.
     */
    public static int minEnemies;
    public static int episodeCount;
    public static int levelsPerEpisode;
    /**
     * Zero-based level index. With episodeCount 3 and levelsPerEpisode 4, levels run from 0 to 11,
     * and 11 is the last.
     */
    public static int currentLevel;
    /**
     * Highest level index the menus unlock. It rises by one when the newest level is finished, up
     * to episodeCount * levelsPerEpisode.
     */
    public static int maxLevelReached = 0;
    /**
     * Wrap-around offset of the camera inside backgroundImage. drawScene keeps it between 0 and
     * screenWidth - 1; bgOffsetY does the same with screenHeight.
     */
    public static int bgOffsetX;
    public static int bgOffsetY;
    /**
     * -1 turns endless bonus spawns off. 0 or 1 picks the kind, and 2 picks either kind at random
     * each time.
     */
    public static short bonusSpawnType;
    /**
     * Ticks between endless bonus spawn rolls. Each roll spawns with a chance of about one half.
     */
    public static int bonusSpawnInterval;
    /**
     * Per kind 0 and 1: [0] the shot timer and [1] the enemyLevels row.
     */
    public static short[][] bonusParams = new short[2][2];
    private static int bonusSpawnCounter;
    /**
     * Endless-mode control swap, toggled by input bit 0x10. While it is set, each direction key
     * fires the opposite way.
     */
    private static boolean invertControls;
    /**
     * Cleared in drawScene before the actors are drawn. While it is set, update plays a random
     * sound with odds of 1 in 50 per tick; playsAlarm works the same way with sound 7.
     */
    public static boolean playsAmbience;
    public static boolean playsAlarm;
    /**
     * Index of the last on-screen item found in the latest play tick. visibleItemCount is how many
     * were found, and the pickup button shows when it is above zero.
     */
    private static int visibleItem;
    private static int visibleItemCount;
    /**
     * Dirty rectangle in world coordinates. update resets it to an empty one (min 9999, max -9999)
     * before the actor loop, and drawScene redraws the background inside it when it is not empty.
     */
    public static int boundsMinX;
    public static int boundsMinY;
    public static int boundsMaxX;
    public static int boundsMaxY;
    /**
     * Bomb ticks, set to 8 by a pickup. At 0 every on-screen actor dies. Whenever the value is a
     * multiple of 3 the play tick stops early, and for the positive multiples drawScene paints a
     * white frame.
     */
    private static int bombTimer;
    public static Image headerImage;
    public static SpriteAnimator[] walkerSprites;
    /**
     * Set once drawBackground has swapped in the menu tile. Clearing it together with
     * savedTileImage restores the level tile.
     */
    public static boolean menuTileLoaded = false;
    /**
     * When set, menus use a flat colour, skip the tile swap, and redraw only after input, using
     * canAdvance.
     */
    public static boolean blankBackground = false;
    /**
     * With blankBackground, one menu frame may be drawn while this is true. paint clears it, and
     * update sets it again when input arrives.
     */
    public static boolean canAdvance = true;
    public static SpriteAnimator logoSprite;
    /**
     * Number of enemies spawned at the current checkpoint. The stop ends when that many kills have
     * been counted.
     */
    private static int checkpointEnemies;
    /**
     * State that the text screens return to; the help and about entries set 3. When it equals the
     * text state being shown, confirming opens a link or sends an SMS instead, and stops the app.
     */
    public static int creditsScreen;
    /**
     * Campaign bonus rows. [0] and [1] are the trigger point, with [0] negated once used. [2] and
     * [3] are the spawn point. [4] holds the kind in bit 0 and the shot timer in bits 1 to 9. [5]
     * packs spawn type, level and flag.
     */
    public static short[][] bonusSpawns;
    /**
     * Saved setting. In endless mode it aims at the nearest enemy automatically, and the direction
     * keys only move.
     */
    public static boolean autoFire;
    /**
     * Ticks the info text stays up in state 23 before the first endless wave.
     */
    private static int infoTimer;
    /**
     * Set by any edit in state 14. Finishing with changes asks whether to reset the scores.
     */
    private static boolean nameChanged;
    /**
     * Set on reaching a checkpoint. The spawn then waits until the camera has stopped.
     */
    private static boolean atCheckpoint;
    private static boolean frameReady;
    /**
     * Number of perks currently counted as owned. Picks stop at 28, and one-shot perks give their
     * count back.
     */
    private static byte perkCount;
    private static short speedPerkTimer;
    /**
     * Set when the player leaves play for the main menu. Main menu entry 0 then resumes the run
     * instead of starting over.
     */
    public static boolean gameInProgress;
    /**
     * Level tile kept while drawBackground shows the menu tile. It is put back when play resumes.
     */
    public static Image savedTileImage;
    private static boolean perkSoundPlayed;
    /**
     * Perk ids offered last time. They are kept so a closed choice reopens with the same options,
     * until a pick or resetLevel clears them.
     */
    private static byte[] perkBuffer;
    public static boolean showOnlineScores;
    /**
     * Set after a successful upload. Until then, the online-list entry of the score options menu
     * is disabled.
     */
    private static boolean uploaded;
    public static boolean debrisEnabled;
    /**
     * Colour of the debris dots: set to white by a freeze pickup and back to red when the freeze
     * ends.
     */
    private static int flashColor;
    /**
     * Up to five rows of [0] icon frame or -1, [1] ticks left and [2] starting ticks, drawn as HUD
     * bars.
     */
    private static short[][] timedEffects;
    private static byte effectCount;
    /**
     * Number of decal slots used by resetLevel and drawScene. decals must have at least this many
     * rows.
     */
    public static int maxDecals = 50;
    /**
     * Cap on waveSize growth in endless mode. Cheat 7 also sets waveSize to it.
     */
    public static int maxActors = 50;
    public static boolean useBackBuffer = true;
    /**
     * Shown as a percentage in state 20. Above 100, only the images are drawn.
     */
    public static byte loadPercent;
    /**
     * Per edge walker: [0] x, [1] y and [2] direction, which is 0, 2, 4 or 6.
     */
    public static short[][] walkerStates = new short[4][3];
    public static SpriteAnimator leftEdgeMarker;
    public static SpriteAnimator bottomEdgeMarker;
    public static SpriteAnimator itemDropSprite;
    public static SpriteAnimator hoverEntity;
    public static SpriteAnimator focusEntity;
    // Edge-marker counters for the left, top, right and bottom screen edges.
    public static int offscreenLeftCount;
    public static int offscreenTopCount;
    public static int offscreenRightCount;
    public static int offscreenBottomCount;
    /**
     * Decal slots below this index are fixed level decoration drawn with sprite set 150. Slots at
     * or above it hold packed sprite codes and are freed once they leave the view.
     */
    public static int decorationCount;
    /**
     * Positions of the 20 burst slots, written round-robin by spawnBurst.
     */
    public static short[][] burstPositions;
    public static SpriteAnimator[] burstSprites;
    public static int nextBurstSlot;
    /**
     * Wrapping off-screen buffer that drawScene copies four times. When it is null, drawScene
     * tiles Enemy.tileImage or fills a flat colour instead.
     */
    public static Image backgroundImage = null;
    /**
     * Graphics of the wrap buffer. drawTilePiece draws nothing while it is null.
     */
    public static Graphics bufferGraphics = null;
    /**
     * Sprite, frame and palette of the decal that drawScene is redrawing. drawTilePiece reads
     * these fields, so they must be set before each call.
     */
    private static int decalAnim;
    private static int decalFrame;
    private static int decalPalette;
    /**
     * Strip of digit cells, each Config.digitWidth wide. The ammo counter clips it to one cell at
     * a time.
     */
    public static Image hudDigits;
    /**
     * Up to five bursts: [0] and [1] origin, [2] remaining life, and [3] to [7] one packed dot
     * each.
     */
    public static int[][] debris;
    private static short debrisCount;
    /**
     * For each facing 0 to 7, two half-planes given as point x, point y, normal x and normal y. A
     * player-relative vector lies in the sector when its offset from each point has a non-negative
     * dot product with that normal. Example: an enemy 100 units straight up gives (32,-21)·(20,-9)
     * = 829 and (-32,-21)·(-20,-9) = 829, both non-negative, so it is in sector 0.
     */
    private static short[][] directionTable = {{-32, -79, 20, -9, 32, -79, -20, -9}, {32, -79, 20, 8, 84, -34, -8, -18},
            {84, -34, 7, 19, 84, 34, 7, -19}, {84, 34, -8, 18, 32, 79, 20, -8}, {32, 79, -20, 9, -32, 79, 20, 9},
            {-32, 79, -20, -8, -84, 34, 8, 18}, {-84, 34, -7, -19, -84, -34, -7, 19},
            {-84, -34, 8, -18, -32, -79, -20, 8}};
    /**
     * Twelve rows of seven values, the same row count as enemyStats, enemyLevels and enemyDrops.
     */
    public static final int[][] weaponTable = {{125, 18, 30, 100, 12, 0, 14}, {126, 2, 30, 20, 25, 0, 14},
            {126, 21, 48, 150, 12, 1, 14}, {160, 8, 30, 130, 20, 0, 10}, {160, 3, 33, 60, 30, 0, 10},
            {160, 12, 78, 300, 8, 1, 10}, {148, 10, 35, 140, 8, 0, 10}, {148, 3, 45, 50, 20, 0, 10},
            {148, 21, 48, 200, 10, 1, 10}, {162, 19, 38, 300, 5, 0, 8}, {162, 3, 45, 80, 16, 0, 8},
            {162, 46, 45, 300, 5, 1, 8}};
    /**
     * Within this class only column 1 of rows 0 and 1 is read, as walker speeds 1 and 2 in
     * drawBackground. The animation bases 4 and 16 used there equal column 0 of the same rows.
     */
    public static final int[][] enemyStats = {{4, 1, 1, 50, 12, 5, 50, 0}, {16, 2, 1, 40, 25, 5, 50, 12},
            {28, 1, 1, 120, 25, 10, 150, 24}, {40, 1, 1, 400, 50, 20, 500, 36}, {52, 1, 1, 50, 50, 10, 60, 48},
            {64, 1, 1, 200, 50, 15, 150, 60}, {76, 2, 1, 80, 12, 15, 75, 72}, {88, 1, 1, 250, 25, 25, 200, 84},
            {100, 2, 1, 100, 25, 10, 100, 96}, {112, 2, 1, 500, 50, 40, 500, 108}, {154, 0, 0, 300, 0, 0, 500, 153},
            {157, 0, 0, 500, 0, 0, 800, 156}};
    /**
     * Levels an enemy may spawn with, one row per table index. startWave indexes it by enemy type,
     * endless bonus spawns by bonusParams[kind][1], and both pick an entry at random.
     */
    public static final byte[][] enemyLevels = {{1, 2, 4, 8}, {3, 4, 5, 6}, {1, 3, 6, 7}, {1, 6, 7, 8}, {3, 4, 5},
            {1, 3, 4, 8}, {1, 2, 5, 8}, {2, 3, 7, 8}, {2, 4, 5, 6}, {2, 5, 6, 7}, {0}, {0}};
    public static final byte[][] enemyDrops = {{0, 16, -1, 0, -1, -1, -1, 16}, {-1, -1, 0, 0, 0, 16, -1, -1},
            {0, -1, 0, -1, -1, 20, 8, -1}, {17, -1, -1, -1, -1, 2, 12, 0}, {-1, -1, 0, 0, 0, -1, -1, -1},
            {0, -1, 16, 17, -1, -1, -1, 0}, {16, 0, -1, -1, 0, -1, -1, 0}, {-1, 0, 16, -1, -1, -1, 8, 20},
            {-1, 0, -1, 0, 4, 16, -1, -1}, {-1, 0, -1, -1, 0, 12, 17, -1}, {1, -1, -1, -1, -1, -1, -1, -1},
            {1, -1, -1, -1, -1, -1, -1, -1}};
    public static final byte[][] perkLevels = {{18, 19, 20, 21, 22, 24}, {14, 15, 16, 17, 31}, {25, 26, 27, 28, 29, 30}};

    /**
     * Starts in state 0, in which paint and update do nothing until another class sets a state.
     */
    public GameLogic() {
        screenState = 0;
    }

    /**
     * Draws the screen for the current state onto g. Several branches also test touchPending
     * against their icons and turn a hit into an input bit for the next update.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0:
                return;

            // Splash sequence: each paint call advances GameMidlet.loadStage by one step. 0 blacks
            // the screen and jumps to 2, 2 shows the provider image, 3 or 4 loads the logo
            // (animated if possible), 6 waits for the animation to end, and 5 moves to 8. Values
            // from 8 on do nothing here.
            case 1:
            {
                Image splashImage = null;
                int fillColor = 0;
                switch (GameMidlet.loadStage) {
                   case 0:
                      // Заливка фона с цветом по умолчанию
                      fillColor = 0;
                      Screen.canvasGraphics.setColor(0);
                      Screen.canvasGraphics.fillRect(0, 0, 32767, 32767);
                      GameMidlet.loadStage = 2;
                   break;

                   case 1:
                   case 2:
                      // Переход к отображению провайдера
                      splashImage = GameMidlet.loadImage("prov");
                      fillColor = GameMidlet.getInt("_provColor", 0);
                      // Both 3 and 4 lead to the logo step on the next call. Only the provider
                      // image is painted in this call.
                      GameMidlet.loadStage = (splashImage != null) ? 3 : 4;
                   break;

                   case 3:
                   case 4:
                      // Инициализация логотипа
                      SpriteAnimator.load("logo");
                      fillColor = 0;
                      // The animated logo is preferred. The static image is the fallback when the
                      // sprite set did not load.
                      if (SpriteAnimator.loaded) {
                         introScreen = new SpriteAnimator(0);
                         // stopOnEnd lets the animation go inactive at its end, which stage 6
                         // checks.
                         introScreen.stopOnEnd = true;
                         GameMidlet.loadStage = 6;
                      } else {
                         splashImage = GameMidlet.loadImage("logo");
                         GameMidlet.loadStage = (splashImage != null) ? 5 : 6;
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
                      // Reached only when neither logo loaded, because loading the static one sets
                      // stage 5 instead of 6.
                      if (introScreen == null) {
                         GameMidlet.loadStage = 8;
                      }
                   break;

                   default:
                   break;
                }

                // splashImage is local, so a static image is painted only in the call that loaded
                // it.
                if (splashImage != null) {
                      Screen.canvasGraphics.setColor(fillColor);
                      Screen.canvasGraphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                      Screen.canvasGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                      Screen.canvasGraphics.drawImage(
                         splashImage, 
                         Screen.screenWidth >> 1, 
                         Screen.screenHeight >> 1, 
                         Graphics.HCENTER | Graphics.VCENTER);
                   }
                // The animated logo is repainted on every call until stage 6 drops it.
                if (introScreen != null) {
                    Screen.canvasGraphics.setColor(fillColor);
                    Screen.canvasGraphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    Screen.canvasGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    SpriteAnimator.drawAnimated(g, introScreen, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 0, 0);
                    return;
                }
            break;
            }

         // Pause screen over the play scene. drawScene draws only while frameReady is clear, and
         // the pause branch of update never clears it, so after at most one frame the scene under
         // the dialog is no longer repainted.
         case 21:
         {
            drawScene(g);
            
            String pauseText = GameMidlet.getString("pause");
            String scoreLabel = GameMidlet.getString("your_score");
            // Outside campaign mode the line reads like "120 (#3)". In campaign mode it shows the
            // 1-based level over the level count: currentLevel 4 of 3 episodes of 4 levels gives
            // "120 (5/12)".
            String scoreText = String.valueOf(score);
            if (campaignMode == false) {
               scoreText = scoreText + new StringBuffer(" (#").append(wave).append(")");
            } else {
               scoreText = scoreText
                     + new StringBuffer(" (").append(currentLevel + 1).append("/").append(episodeCount * levelsPerEpisode).append(")");
            }

            // Without both arrows only the right arrow shows. Tapping it sets 0x200, which update
            // turns into a switch to creditsScreen.
            drawDialog(g, Config.marginX, Config.marginTop, Config.contentWidth, Config.dialogHeight, false,
                  GameMidlet.getTextWidth(0, pauseText));
            // + binds before >>, so the title baseline sits (fontHeight+4)/2 below marginTop, e.g. 8
            // pixels for a 12-pixel font. The other dialog titles use the same offset.
            GameMidlet.drawText(0, g, pauseText, Screen.screenWidth >> 1, Config.marginTop + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);                    
            // (screenHeight + marginTop) >> 1 is the midpoint between the dialog top and the screen
            // bottom. The pause text is repeated one font height above it, and the score lines go
            // below.
            GameMidlet.drawText(0, g, pauseText, Screen.screenWidth >> 1, (Screen.screenHeight + Config.marginTop >> 1) - GameMidlet.getFontHeight(0), Graphics.HCENTER | Graphics.BASELINE);                    
            GameMidlet.drawText(0, g, scoreLabel, Screen.screenWidth >> 1, (Screen.screenHeight + Config.marginTop >> 1) + (GameMidlet.getFontHeight(0) >> 1) - 4, Graphics.HCENTER | Graphics.BASELINE);
            GameMidlet.drawText(0, g, scoreText, Screen.screenWidth >> 1, (Screen.screenHeight + Config.marginTop >> 1) + (GameMidlet.getFontHeight(0) >> 1) + GameMidlet.getFontHeight(0) - 4, Graphics.HCENTER | Graphics.BASELINE);
         return;
         }

         case 3:
         case 7:
         case 12:
         case 13:
         case 16:
         {
            // With blankBackground and no input pending, a menu is drawn once: canAdvance is
            // cleared after the first draw, and later calls return early until update sees input.
            // With input pending, the menu is always redrawn.
            if (blankBackground && GameMidlet.heldKeys == 0 && GameMidlet.inputFlags == 0 && !GameMidlet.touchPending) {
               if (!canAdvance) {
                  return;
               }
               canAdvance = false;
            }
            drawBackground(g);
            g.drawImage(headerImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            String title;
            // highlight becomes drawDialog's bothArrows argument. The main menu shows only the
            // right arrow, and the submenus also show the left one, whose tap sets the back bit
            // 0x100.
            boolean highlight = true;
            if (screenState == 3) {
                highlight = false;
               title = GameMidlet.getString("mmenu");
            } else if (screenState == 12) {
               title = GameMidlet.getString("episode");
            } else if (screenState == 13) {
               // The episode number comes from the first level id in the level menu. Example:
               // itemValues[0] of 8 with 4 levels per episode gives episode 3.
               title = new StringBuffer(GameMidlet.getString("episode"))
                           .append(" ").append(GameMidlet.itemValues[0] / levelsPerEpisode + 1).toString();
            } else if (screenState == 16) {
               title = GameMidlet.getString("options");
            } else {
               title = GameMidlet.getString("game_mode");
            }

            drawDialog(g, Config.marginX, Config.marginTop, Config.contentWidth,Config.dialogHeight, highlight,
                  GameMidlet.getTextWidth(0, title));
            GameMidlet.drawText(0, g, title, Screen.screenWidth >> 1, Config.marginTop + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);

            // drawMenu draws the entries built by buildMenu, showEpisodeMenu or showLevelMenu.
            GameMidlet.drawMenu(g);
         return;
         }
            
         case 4:
         case 26:
         case 25:
         case 29:
         {
            if (blankBackground && GameMidlet.heldKeys == 0 && GameMidlet.inputFlags == 0 && !GameMidlet.touchPending) {
               if (!canAdvance) {
                  return;
               }
               canAdvance = false;
            }
            String title;
            // creditsScreen matches only when the text was opened as the credits screen, whose
            // title comes from infoLines[0].
            if (screenState == creditsScreen) {
               title = GameMidlet.infoLines[0];
            } else if (screenState == 4) {
               title = GameMidlet.getString("help");
            } else if (screenState == 29) {
               // State 29 is entered only when currentLevel + 1 is a multiple of levelsPerEpisode,
               // so the division is exact. Example: currentLevel 7 with 4 levels per episode gives
               // episode 2.
               title = new StringBuffer(GameMidlet.getString("episode"))
                           .append(" ").append((currentLevel + 1) / levelsPerEpisode).toString();
            } else {
               title = GameMidlet.getString("about");
            }
            drawBackground(g);
            g.drawImage(headerImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            // The left arrow, and with it the 0x100 tap, appears only on the credits screen with
            // SMS enabled. update then maps 0x100 to the link and 0x200 to the SMS.
            drawDialog(g, Config.marginX, Config.textDialogY, Config.contentWidth,Config.textDialogHeight, ( (screenState == creditsScreen) && GameMidlet.smsEnabled),
                  GameMidlet.getTextWidth(0, title));
            GameMidlet.drawText(0, g, title, Screen.screenWidth >> 1, Config.textDialogY + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);
            GameMidlet.drawWrappedText(g);
         return;
         }
         
         case 5:
         {
            // drawOverlay paints the list header. drawWrappedText then shows the text that
            // refreshScoreList built.
            drawOverlay(g);
            GameMidlet.drawWrappedText(g);

                // showQuestScores picks the value shown as the score: highScore after campaign
                // play, wavesHighScore otherwise.
                int shownScore = showQuestScores ? highScore : wavesHighScore;

                // The player's own row is added at the bottom unless the list already holds the
                // same score under Enemy.playerName.
                boolean noRecord = true;
                 // Check if the player already has a record
                for (int u = 0; u < scoreValues.length; u++) {
                    if ( (scoreValues[u] == shownScore) && scoreNames[u].equals (Enemy.playerName)) {
                      noRecord = false;
                      break;
                    }
                }

                if (noRecord) {
                    // Rows are smallGap plus one font height tall. The label sits three rows above
                    // the bottom margin, the name and score two rows up, and the soft key labels
                    // on the bottom line.
                    GameMidlet.drawText(0, g, GameMidlet.getString("your_score"), Config.halfPad, Screen.screenHeight - ((Config.smallGap + GameMidlet.getFontHeight(0)) * 3) - Config.halfPad, Graphics.TOP | Graphics.LEFT);
                    GameMidlet.drawText(0, g, Enemy.playerName, Config.halfPad, Screen.screenHeight - ((Config.smallGap + GameMidlet.getFontHeight(0)) << 1) - Config.halfPad, Graphics.TOP | Graphics.LEFT);
                    GameMidlet.drawText(0, g, String.valueOf(shownScore), Screen.screenWidth - Config.halfPad, Screen.screenHeight - ((Config.smallGap + GameMidlet.getFontHeight(0)) << 1) - Config.halfPad, Graphics.TOP | Graphics.RIGHT);
                }

                GameMidlet.drawText(0, g, GameMidlet.getString("menu"), Config.halfPad, Screen.screenHeight - Config.smallGap, Graphics.BOTTOM | Graphics.LEFT);
                
                GameMidlet.drawText(0, g, GameMidlet.getString("ok"), Screen.screenWidth - Config.halfPad, Screen.screenHeight - Config.smallGap, Graphics.BOTTOM | Graphics.RIGHT);

                // Each label's hit area is everything left of the menu label's right edge, or
                // right of a point two ok-label widths from the right margin, below the top of the
                // bottom line. A hit consumes the tap and becomes 0x100 or 0x200.
                if (GameMidlet.touchPending) {
                    int menuLabelWidth = GameMidlet.getTextWidth(0, GameMidlet.getString("menu"));
                    int fontHeight = GameMidlet.getFontHeight(0);

                    if (
                        (GameMidlet.touchX <= (Config.halfPad + menuLabelWidth) &&
                        GameMidlet.touchY >= ((Screen.screenHeight - Config.smallGap) - fontHeight))) {

                        GameMidlet.inputFlags |= 0x100;
                        GameMidlet.touchPending = false;
                    }
                }

                if (GameMidlet.touchPending) {
                    int okLabelWidth = GameMidlet.getTextWidth(0, GameMidlet.getString("ok"));
                    int fontHeight = GameMidlet.getFontHeight(0);

                    if (
                        GameMidlet.touchX >= (Screen.screenWidth - Config.halfPad - (okLabelWidth << 1)) &&
                        GameMidlet.touchY >= (Screen.screenHeight - Config.smallGap - fontHeight)) {

                        GameMidlet.inputFlags |= 0x200;                        
                        GameMidlet.touchPending = false;
                        return;
                    }
                }
         break;
         }

         // Play and the item chooser draw the scene alone, since drawScene itself draws the
         // chooser frame and text in state 10.
         case 6:
         case 10:
            drawScene(g);
         break;

         case 8:
         case 9:
         {
            drawScene(g);
            // Inside this case screenState is 8 or 9. The tall panel is drawn only in state 9 on
            // the last level (currentLevel at or past episodeCount*levelsPerEpisode-1); otherwise the panel
            // is half the screen height.
            if (screenState != 8 && (screenState != 9 || currentLevel >= episodeCount * levelsPerEpisode - 1)) {
               // The result panel fills everything below resultPanelY after the final win and half
               // a screen otherwise. Its confirm icon sets 0x200.
               drawButton(g, 10, Config.resultPanelY, Screen.screenWidth - 20, Screen.screenHeight - Config.resultPanelY - 20, true);
            } else {
               drawButton(g, 10, Config.resultPanelY, Screen.screenWidth - 20, Screen.screenHeight >> 1, true);
            }
            int frame;
            // Frame 22 of sprite set 145 heads the game over panel, and frame 23 heads the level
            // won panel.
            if (screenState == 8) {
               frame = 22;
            } else {
               frame = 23;
            }
            SpriteAnimator.draw(g, 13, Config.resultPanelY + 3, 145, frame, Graphics.TOP | Graphics.LEFT, 0);
            GameMidlet.drawWrappedText(g);
         return;
         }

         case 11:
            drawScene(g);
            // The perk choice is drawn over the last scene frame. Its left and right arrow taps
            // become 0x100 and 0x200.
            drawPanel(g, 0, Config.perkPanelY, Screen.screenWidth, Config.perkPanelHeight);
            GameMidlet.drawText(0, g, GameMidlet.getString("pickperk"), Screen.screenWidth >> 1, Config.perkPanelY + 9, Graphics.HCENTER | Graphics.BASELINE);
            GameMidlet.drawMenu(g);
            GameMidlet.drawWrappedText(g);
         return;

         case 14:
         {
            if (blankBackground && GameMidlet.heldKeys == 0 && GameMidlet.inputFlags == 0 && !GameMidlet.touchPending) {
               if (!canAdvance) {
                  return;
               }
               canAdvance = false;
            }
            
            String title = GameMidlet.getString("enter_name");
            drawBackground(g);
            g.drawImage(headerImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            drawDialog(g, Config.marginX, Config.textDialogY, Config.contentWidth, Config.textDialogHeight, false,
                  GameMidlet.getTextWidth(0, title));
            GameMidlet.drawText(0, g, title, Screen.screenWidth >> 1, Config.textDialogY + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);

            GameMidlet.drawWrappedText(g);
            // The name is centred on Config.centerY. The editor only ever changes its last
            // character.
            GameMidlet.drawText(0, g, Enemy.playerName, Screen.screenWidth >> 1, Config.centerY, Graphics.HCENTER | Graphics.BASELINE);
            // Blinking underline below the last character of the name
            if ((GameMidlet.currentTime / (GameMidlet.splashMillis >> 1)) % 2 == 0L || blankBackground) {
               // Each phase lasts splashMillis / 2, so with 1000 the underline shows for 500 ms
               // and hides for 500 ms. blankBackground keeps it on, since those screens repaint
               // only after input.
               Screen.canvasGraphics.setColor(0xCCCCCC);
               int nameWidth = GameMidlet.getTextWidth(0, Enemy.playerName);
               // Enemy.playerName must not be empty here, because taking the substring of its last
               // character throws on an empty string.
               int lastCharWidth = GameMidlet.getTextWidth(0, Enemy.playerName.substring(Enemy.playerName.length() - 1, Enemy.playerName.length()));
               Screen.canvasGraphics.drawLine((Screen.screenWidth >> 1) + (nameWidth >> 1) - lastCharWidth + 1, Config.centerY + (GameMidlet.getFontHeight(0) >> 1),
                     (Screen.screenWidth >> 1) + (nameWidth >> 1), Config.centerY + (GameMidlet.getFontHeight(0) >> 1));
            }
            // Taps right on the last character, or more than four font heights away from it, are
            // ignored. Any other tap becomes a direction bit relative to the centre of the last
            // character.
            if (GameMidlet.touchPending) {
               int nameWidth = GameMidlet.getTextWidth(0, Enemy.playerName);
               int lastCharWidth = GameMidlet.getTextWidth(0, Enemy.playerName.substring(Enemy.playerName.length() - 1, Enemy.playerName.length()));
               int fontHeight = GameMidlet.getFontHeight(0);
               if ((GameMidlet.touchX < (Screen.screenWidth >> 1) + (nameWidth >> 1)
                     && GameMidlet.touchX > (Screen.screenWidth >> 1) + (nameWidth >> 1) - lastCharWidth
                     && GameMidlet.touchY < Config.centerY + (fontHeight >> 1)
                     && GameMidlet.touchY > Config.centerY - (fontHeight >> 1))
                     || GameMidlet.touchX > (Screen.screenWidth >> 1) + (nameWidth >> 1) + lastCharWidth + (fontHeight << 2)
                     || GameMidlet.touchX < (Screen.screenWidth >> 1) + (nameWidth >> 1) - lastCharWidth - (fontHeight << 2)
                     || GameMidlet.touchY > Config.centerY + (fontHeight >> 1) + (fontHeight << 2)
                     || GameMidlet.touchY < Config.centerY - (fontHeight >> 1) - (fontHeight << 2)) {
                  break;
               }
               // Touch around the cursor is turned into a direction key
               int dx = GameMidlet.touchX - (((Screen.screenWidth >> 1) + (nameWidth >> 1)) - (lastCharWidth >> 1));
               int dy = GameMidlet.touchY - Config.centerY;
               // The tap is sorted by whether dx or dy dominates. Left (1) deletes a character,
               // right (2) appends one, and up (4) and down (8) cycle the letter. Example: dx -30
               // and dy -10 give left, since -30 < -10.
               if (dx <= 0 && dy <= 0) {
                  if (dx < dy) {
                     GameMidlet.inputFlags |= 1;
                  } else {
                     GameMidlet.inputFlags |= 4;
                  }
               } else if (dx > 0 && dy <= 0) {
                  if (-dx < dy) {
                     GameMidlet.inputFlags |= 2;
                  } else {
                     GameMidlet.inputFlags |= 4;
                  }
               }
               if (dx <= 0 && dy > 0) {
                  if (dx < -dy) {
                     GameMidlet.inputFlags |= 1;
                  } else {
                     GameMidlet.inputFlags |= 8;
                  }
               }
               if (dx > 0 && dy > 0) {
                  if (dx > dy) {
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

         // Score options menu over the score list, inside a black box framed in white.
         case 15:
            drawOverlay(g);
            GameMidlet.drawWrappedText(g);
            g.setColor(0);
            g.fillRect(3, Config.subMenuY - 10, Config.subMenuWidth, Config.subMenuHeight + 20);
            g.setColor(0xFFFFFF);
            g.drawRect(3, Config.subMenuY - 10, Config.subMenuWidth, Config.subMenuHeight + 20);
            GameMidlet.drawMenu(g);
         return;
         
         // Yes or no question. update reads 0x100 as no and 0x200 as yes.
         case 17:
            drawOverlay(g);
            g.setColor(0xC0C0C0);
            g.fillRect(0, Config.messageBoxY, Screen.screenWidth - 1, Config.messageBoxHeight);
            g.setColor(0xFF);
            g.drawRect(0, Config.messageBoxY, Screen.screenWidth - 1, Config.messageBoxHeight);
            GameMidlet.drawWrappedText(g);
            GameMidlet.drawText(0, g, GameMidlet.getString("no"),  5, Screen.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            GameMidlet.drawText(0, g, GameMidlet.getString("yes"), Screen.screenWidth - 5, Screen.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
         return;

         // Shown while the state 18 branch of update runs GameMidlet.submitScores.
         case 18:
            drawOverlay(g);
            g.setColor(0xC0C0C0);
            g.fillRect(0, Config.messageBoxY, Screen.screenWidth - 1, Config.messageBoxHeight);
            g.setColor(0xFF);
            g.drawRect(0, Config.messageBoxY, Screen.screenWidth - 1, Config.messageBoxHeight);
            GameMidlet.drawText(0, g, GameMidlet.getString("load") + "...", Screen.screenWidth >> 1, Screen.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
         return;
         
         // Upload error. Only 0x200 leaves it.
         case 19:
            drawOverlay(g);
            g.setColor(0xC0C0C0);
            g.fillRect(0, Config.messageBoxY, Screen.screenWidth - 1, Config.messageBoxHeight);
            g.setColor(0xFF);
            g.drawRect(0, Config.messageBoxY, Screen.screenWidth - 1, Config.messageBoxHeight);
            GameMidlet.drawWrappedText(g);
            GameMidlet.drawText(0, g, GameMidlet.getString("ok"), Screen.screenWidth - 5, Screen.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
         return;
         
         // Loading screen. The header sits above the centre when no background image exists.
         case 20:
            g.setColor(0);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (background != null) {
               g.drawImage(background, Screen.screenWidth >> 1, Screen.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
               g.drawImage(headerImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);                      
            } else {
               g.drawImage(headerImage, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - GameMidlet.getFontHeight(0), Graphics.BOTTOM | Graphics.HCENTER);
            }
              
            // Above 100 the percentage is hidden and only the images stay.
            if (loadPercent <= 100) {
                  g.setColor(0xFFFFFF);
                  GameMidlet.drawText(0, g, GameMidlet.getString("load"),  Screen.screenWidth / 2, Screen.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                  GameMidlet.drawText(0, g, loadPercent + "%", Screen.screenWidth / 2, (Screen.screenHeight / 2) + (GameMidlet.getFontHeight(0) * 2), Graphics.HCENTER | Graphics.BASELINE);
                  return;
            } 
         break;

         // Prompts with both arrows. update reads 0x200 as yes or open, and 0x100 as back.
         case 22:
         case 24:
         case 27:
         case 28:
         {
            if (blankBackground && GameMidlet.heldKeys == 0 && GameMidlet.inputFlags == 0 && !GameMidlet.touchPending) {
               if (!canAdvance) {
                  return;
               }
               canAdvance = false;
            }
            String title;
            if (screenState == 24) {
               title = GameMidlet.getString("scoretitle");
            } else if (screenState == 22) {
               title = GameMidlet.getString("exit");
            } else if (screenState == 27) {
               title = GameMidlet.getString("wapsite");
            } else {
               title = GameMidlet.getString("moregames");
            }
            drawBackground(g);
            g.drawImage(headerImage, Screen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            drawDialog(g, Config.marginX, Config.marginTop, Config.contentWidth,Config.promptDialogHeight, true,
                  GameMidlet.getTextWidth(0, title));
            GameMidlet.drawText(0, g, title, Screen.screenWidth >> 1, Config.marginTop + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);
            GameMidlet.drawWrappedText(g);
         return;
         }

         // Info text over the first endless frame, shown for infoTimer ticks.
         case 23:
            drawScene(g);
            GameMidlet.drawWrappedText(g);
         return;

         default:
         break;
     }
   }

    /**
     * Runs one tick: first the cheat keys, then the wake-up for blankBackground menus, then the
     * branch for screenState. Most branches clear inputFlags and heldKeys after acting, so one
     * press acts only once.
     */
    public static void update() {
        // debug/cheat keys
        if (Screen.cheatsEnabled) {
            // Each set bit from 1 up to keyMasks.length - 3 runs its cheat once and is then
            // cleared.
            for (int bit = 1; bit < Screen.keyMasks.length - 2; bit++) {
                int mask = 1 << bit;
                if ((Screen.cheatKeys & mask) != 0) {
                    Screen.cheatKeys &= ~mask;
                    switch (bit) {
                        case 1:
                            godMode = !godMode;
                            break;
                        case 2:
                            // Offers a perk at once, clearing 0x200 as the normal unlock path in
                            // the play tick also does.
                            perkAvailable = true;
                            GameMidlet.inputFlags &= ~0x200;
                            break;
                        case 3:
                            Enemy.playerHealth = 100;
                            break;
                        case 4:
                            // Cycles the weapon through 2, 5, 8, 11 and back to 2. weapon / 3 is
                            // the group, and groups 0 to 2 jump to index 2 of the next group.
                            // Example: weapon 4 is in group 1 and becomes 8.
                            weapon /= 3;
                            weapon = weapon < 3 ? (weapon + 1) * 3 + 2 : 2;
                            break;
                        case 5: // complete the level
                            // Shows the same text and state 9 as finishing a level, but does not
                            // raise maxLevelReached or save a score.
                            if (campaignMode) {
                                if (currentLevel < episodeCount * levelsPerEpisode - 1) {
                                    GameMidlet.setWrappedText(Config.resultTextX, Config.resultTextY, Config.resultTextWidth, Config.resultTextHeight,
                                            GameMidlet.getString("welldone") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                            true, true);
                                } else {
                                    GameMidlet.setWrappedText(Config.resultTextX, Config.resultTextY, Config.resultTextWidth, Config.tallResultTextHeight,
                                            GameMidlet.getString("gamedone") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                            true, true);
                                }
                                screenState = 9;
                            }
                            break;
                        case 6:
                            allLevelsUnlocked = !allLevelsUnlocked;
                            break;
                        // Marks 22 of the 28 perks as owned. The six left out, 6, 7, 11, 14, 18
                        // and 22, all have effects that are applied when they are picked in the
                        // perk choice branch.
                        case 7: // unlock all perks
                            ownedPerks[0] = true;
                            ownedPerks[1] = true;
                            ownedPerks[2] = true;
                            ownedPerks[3] = true;
                            ownedPerks[4] = true;
                            ownedPerks[5] = true;
                            ownedPerks[8] = true;
                            ownedPerks[9] = true;
                            ownedPerks[10] = true;
                            ownedPerks[12] = true;
                            ownedPerks[13] = true;
                            ownedPerks[15] = true;
                            ownedPerks[16] = true;
                            ownedPerks[17] = true;
                            ownedPerks[19] = true;
                            ownedPerks[20] = true;
                            ownedPerks[21] = true;
                            ownedPerks[23] = true;
                            ownedPerks[24] = true;
                            ownedPerks[25] = true;
                            ownedPerks[26] = true;
                            ownedPerks[27] = true;
                            // In endless mode this also sets the slow factor, full-size waves and
                            // top difficulty, and moves the wave just past the next of 30, 50, 65,
                            // 80, 90, 95 and 100. Example: wave 40 becomes 51.
                            weapon = 8;
                            if (!campaignMode) {
                                slowFactor = 3;
                                waveSize = maxActors;
                                difficulty = 10;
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
        // Any key, flag or tap re-arms one redraw for blankBackground menus.
        if (blankBackground && !canAdvance
                && (GameMidlet.heldKeys != 0 || GameMidlet.inputFlags != 0 || GameMidlet.touchPending)) {
            canAdvance = true;
        }
        switch (screenState) {
            case 0:
            case 1:
                return;
            // handleMenuInput sets actionPending and selectedIndex. The entries are play or
            // resume, game mode, scores, settings, help, about, two link prompts and exit.
            case 3: // main menu
                GameMidlet.handleMenuInput();
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    switch (GameMidlet.selectedIndex) {
                        case 0:
                            // Resume puts the level tile back unless blankBackground skipped the
                            // swap, and state 6 then continues the stored run.
                            if (gameInProgress) {
                                gameInProgress = false;
                                if (!blankBackground) {
                                    Enemy.tileImage = savedTileImage;
                                    menuTileLoaded = false;
                                    savedTileImage = null;
                                    GameMidlet.sleepAndCollect(1L);
                                }
                            } else {
                                // New campaign run at the newest unlocked level. resetLevel clears
                                // the run state before the level loads and the weapon is set.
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
                            // The scores screen opens on the list of the mode played last.
                            showQuestScores = campaignMode;
                            refreshScoreList();
                            screenState = 5;
                            break;
                        case 3:
                            GameMidlet.buildMenu(3);
                            screenState = 16;
                            break;
                        case 4:
                            GameMidlet.setWrappedText(Config.headerX, Config.headerY, Config.headerWidth, Config.headerHeight,
                                    GameMidlet.getString("helptext"), true, true);
                            screenState = 4;
                            // creditsScreen 3 makes the help and about texts return to the main
                            // menu.
                            creditsScreen = 3;
                            break;
                        case 5:
                            GameMidlet.setWrappedText(Config.headerX, Config.headerY, Config.headerWidth, Config.headerHeight,
                                    GameMidlet.getString("abouttext"), true, true);
                            screenState = 25;
                            creditsScreen = 3;
                            break;
                        case 6: {
                            // The text box sits under the dialog title and the top frame strip and
                            // above the arrow row, all measured with sprite 158.
                            GameMidlet.setWrappedText(Config.headerX,
                                    Config.marginTop + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0),
                                    Config.headerWidth,
                                    Config.promptDialogHeight - SpriteAnimator.getFrameHeight(158, 3, 0) - 9
                                            - (GameMidlet.getFontHeight(0) + 4) - SpriteAnimator.getFrameHeight(158, 0, 0),
                                    GameMidlet.getString("open"), true, true);
                            // Centres the wrapped text by halving the unused height, moving the
                            // top down and shrinking the height. Example: textHeight 100 with 3
                            // lines of 14 + 2 pixels leaves 52, so textY grows by 26. The
                            // subtraction binds before >>.
                            int h = GameMidlet.textHeight - GameMidlet.visibleLines * (GameMidlet.getFontHeight(0) + Config.lineSpacing) >> 1;
                            GameMidlet.textY += h;
                            GameMidlet.textHeight -= h;
                            screenState = 27;
                            break;
                        }
                        case 7: {
                            GameMidlet.setWrappedText(Config.headerX,
                                    Config.marginTop + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0),
                                    Config.headerWidth,
                                    Config.promptDialogHeight - SpriteAnimator.getFrameHeight(158, 3, 0) - 9
                                            - (GameMidlet.getFontHeight(0) + 4) - SpriteAnimator.getFrameHeight(158, 0, 0),
                                    GameMidlet.getString("open"), true, true);
                            int h = GameMidlet.textHeight - GameMidlet.visibleLines * (GameMidlet.getFontHeight(0) + Config.lineSpacing) >> 1;
                            GameMidlet.textY += h;
                            GameMidlet.textHeight -= h;
                            screenState = 28;
                            break;
                        }
                        case 8: {
                            GameMidlet.setWrappedText(Config.headerX,
                                    Config.marginTop + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0),
                                    Config.headerWidth,
                                    Config.promptDialogHeight - SpriteAnimator.getFrameHeight(158, 3, 0) - 9
                                            - (GameMidlet.getFontHeight(0) + 4) - SpriteAnimator.getFrameHeight(158, 0, 0),
                                    GameMidlet.getString("isexit"), true, true);
                            int h = GameMidlet.textHeight - GameMidlet.visibleLines * (GameMidlet.getFontHeight(0) + Config.lineSpacing) >> 1;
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
                // random match opens the about text with creditsScreen 4; the entry is then zeroed
                // so it happens once.
                for (int t = 0; t < GameMidlet.checksums.length; t++) {
                    if (GameMidlet.checksums[t] > 122411) {
                        GameMidlet.checksums[t]--;
                    } else if (GameMidlet.checksums[t] == 122411 && GameMidlet.randomInt(7) == GameMidlet.randomInt(6)) {
                        GameMidlet.setWrappedText(Config.headerX, Config.headerY, Config.headerWidth, Config.headerHeight,
                                GameMidlet.getString("abouttext"), true, true);
                        screenState = 4;
                        // Because creditsScreen equals the text state, confirming in that state
                        // takes the link or SMS branch instead of returning.
                        creditsScreen = 4;
                        GameMidlet.checksums[t] = 0;
                    }
                }
                break;
            // A press of down or up scrolls one line, and a held key repeats every
            // moveRepeatMillis.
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
                if (GameMidlet.heldKeys == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if (GameMidlet.heldKeys == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollUp(1);
                    return;
                }
                // Fall through only on 0x200, or on 0x100 when creditsScreen is this same state. Any
                // other input just keeps the text shown.
                if ((GameMidlet.inputFlags & 0x200) == 0
                        && ((GameMidlet.inputFlags & 0x100) == 0 || screenState != creditsScreen)) {
                    break;
                }
                // On the credits screen with SMS enabled, 0x100 opens the link and 0x200 sends the
                // SMS; without SMS, 0x200 opens the link. Either way the app stops running.
                if (screenState == creditsScreen) {
                    if (GameMidlet.smsEnabled && (GameMidlet.inputFlags & 0x100) != 0
                            || !GameMidlet.smsEnabled && (GameMidlet.inputFlags & 0x200) != 0) {
                        Screen.openUrl(GameMidlet.getString("URLI"));
                        GameMidlet.running = false;
                    } else if (GameMidlet.smsEnabled && (GameMidlet.inputFlags & 0x200) != 0) {
                        Enemy.sendSms(GameMidlet.infoLines[2], GameMidlet.infoLines[3]);
                        GameMidlet.running = false;
                    }
                } else {
                    // Any other text screen goes back to creditsScreen, such as 3 for the main
                    // menu.
                    screenState = creditsScreen;
                }
                GameMidlet.inputFlags = 0;
                GameMidlet.heldKeys = 0;
                return;
            // Score list: 0x200 returns to the main menu, 0x100 opens the options, and the up and
            // down keys scroll the list.
            case 5: // status screen
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    GameMidlet.buildMenu(0);
                    screenState = 3;
                    return;
                }
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    GameMidlet.buildMenu(2);
                    // The online list entry stays disabled until an upload has succeeded.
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
                if (GameMidlet.heldKeys == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if (GameMidlet.heldKeys == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollUp(1);
                    return;
                }
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    screenState = 3;
                    return;
                }
                break;
            // The steps run in a fixed order: the bomb, death and the player's input and movement
            // first, then actors, bullets, items, shots, timers and spawns. The block finishes
            // with the frame counter.
            case 6: { // playing
                if (!frameReady) {
                    return;
                }
                frameReady = false;
                // Trace from 8: the ticks at 7, 5, 4, 2 and 1 run normally, 6 and 3 stop early
                // while drawScene flashes white, and 0 kills every on-screen actor with burst 134
                // and also stops early.
                if (bombTimer > 0) {
                    bombTimer--;
                    if (bombTimer == 0) {
                        for (int n = 0; n < actorCount; n++) {
                            if (actors[n].onScreen) {
                                actors[n].health = 0;
                                spawnBurst(actors[n].posX, actors[n].posY, 134);
                            }
                        }
                    }
                    if (bombTimer % 3 == 0) {
                        // Syncing prevCamera with the camera makes drawScene see no scroll, so it
                        // redraws no strips for the stopped tick.
                        Enemy.prevCameraX = Enemy.cameraX;
                        Enemy.prevCameraY = Enemy.cameraY;
                        return;
                    }
                }
                // Death waits for the death animation. The first dead tick creates it (sprite 182
                // plus playerDirection / 2, e.g. 185 for direction 6); once it stops, the score is
                // recorded and the game over screen shows.
                if (Enemy.playerHealth <= 0 && (!Screen.cheatsEnabled || !godMode)) {
                    if (Enemy.deadSprite == null) {
                        Enemy.deadSprite = new SpriteAnimator(182 + (Enemy.playerDirection >> 1));
                        Enemy.deadSprite.stopOnEnd = true;
                    } else if (!Enemy.deadSprite.active) {
                        recordHighScore();
                        // isSoundLoaded picks a fallback: sound 1 if loaded, else 2. The same
                        // pattern appears throughout.
                        SettingsStore.playSound(SettingsStore.isSoundLoaded(1) ? 1 : 2, false);
                        GameMidlet.setWrappedText(Config.resultTextX, Config.resultTextY, Config.resultTextWidth, Config.resultTextHeight,
                                GameMidlet.getString("gotyou") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                true, true);
                        screenState = 8;
                    }
                } else {
                    if (shotCooldown >= 0) {
                        shotCooldown--;
                    }
                    if (reloadTimer >= 0) {
                        reloadTimer--;
                    } else if (reloadTimer == -1) {
                        ammo = weaponTable[weapon][4];
                        // Perk 0 adds a fifth of the magazine and perk 19 adds two more rounds.
                        // Example: a 12-round weapon reloads to 12 + 2 + 2 = 16.
                        if (ownedPerks[0]) {
                            ammo += weaponTable[weapon][4] / 5;
                        }
                        if (ownedPerks[19]) {
                            ammo += 2;
                        }
                        reloadTimer = -2;
                        // Clearing 0x2000 drops any reload request made while the reload ran.
                        GameMidlet.inputFlags &= ~0x2000;
                    }
                    // Only exact key values match: 1 left, 2 right, 4 up, 8 down, 128 up-right,
                    // 32768 down-right, 16384 down-left and 64 up-left, giving facings 6, 2, 0, 4,
                    // 1, 3, 5 and 7. A combination of keys matches none of them.
                    if (campaignMode) {
                        // the player walks the level path; direction keys only aim
                        if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 1) {
                            Enemy.facing = 6;
                            shoot(-1, 0);
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 2) {
                            Enemy.facing = 2;
                            shoot(1, 0);
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 4) {
                            Enemy.facing = 0;
                            shoot(0, -1);
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 8) {
                            Enemy.facing = 4;
                            shoot(0, 1);
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 128) {
                            Enemy.facing = 1;
                            shoot(1, -1);
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 32768) {
                            Enemy.facing = 3;
                            shoot(1, 1);
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 16384) {
                            Enemy.facing = 5;
                            shoot(-1, 1);
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 64) {
                            Enemy.facing = 7;
                            shoot(-1, -1);
                        } else if ((GameMidlet.inputFlags & 0x1000) != 0) {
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
                        // The walk target is the chosen item while headingToItem is set, otherwise
                        // the current waypoint. drawScene draws its dotted trail from the same
                        // choice.
                        if (headingToItem) {
                            targetX = items[targetItem][1];
                            targetY = items[targetItem][2];
                        } else {
                            targetX = path[pathIndex][0];
                            targetY = path[pathIndex][1];
                        }
                        // Arrival is a squared distance below playerSpeed squared. Example: speed
                        // 2 needs the player within 2 units.
                        if ((targetX - Enemy.playerX) * (targetX - Enemy.playerX) + (targetY - Enemy.playerY) * (targetY - Enemy.playerY)
                                < Enemy.playerSpeed * Enemy.playerSpeed) {
                            if (headingToItem) {
                                headingToItem = false;
                            } else if (path[pathIndex][2] != 0) {
                                // checkpoint: wait for the camera, spawn its enemies, then wait until they are killed
                                if (!atCheckpoint) {
                                    Enemy.homeX = Screen.screenWidth / 2;
                                    Enemy.homeY = Screen.screenHeight / 2;
                                    atCheckpoint = true;
                                } else if (Enemy.cameraX == Enemy.prevCameraX && Enemy.cameraY == Enemy.prevCameraY && freezeTimer == -1) {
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
                                        // Group g of the packed value holds level - 1 in bits 6g
                                        // to 6g + 2 and the count in the next three bits, for
                                        // types 4 down to 0. Example: packed 10 (binary 001 010)
                                        // gives one type 4 enemy of level 3.
                                        for (int group = 0; group < 5; group++) {
                                            int level = (packed >> group * 6 & 7) + 1;
                                            int count = packed >> group * 6 + 3 & 7;
                                            for (int n = 0; n < count; n++) {
                                                int[] pos = randomSpawnPoint();
                                                Enemy.spawnEnemy(type, pos[0], pos[1], level, flag);
                                                // Each spawned enemy gets its own spawn animation
                                                // 151, played once.
                                                actors[actorCount - 1].spawnSprite = new SpriteAnimator(151);
                                                actors[actorCount - 1].spawnSprite.stopOnEnd = true;
                                            }
                                            checkpointEnemies += count;
                                            type--;
                                        }
                                        // The second word, path [3], spawns types 9 down to 5 the
                                        // same way, using the flag taken from the sign of [2].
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
                                        checkpointSpawned = false;
                                        atCheckpoint = false;
                                        pathIndex++;
                                    }
                                }
                            } else if (pathIndex < path.length - 1) {
                                pathIndex++;
                            } else {
                                // At the last waypoint, levelDone makes off-screen actors drop
                                // out, and the result waits until actorCount is 0.
                                levelDone = true;
                                if (actorCount == 0) {
                                    // Only finishing the newest unlocked level unlocks the next
                                    // one. maxLevelReached can reach episodeCount *
                                    // levelsPerEpisode, one past the last index.
                                    if (currentLevel == maxLevelReached && maxLevelReached < episodeCount * levelsPerEpisode) {
                                        maxLevelReached++;
                                    }
                                    // A new campaign best is stored and the record store saved.
                                    // The text says "gamedone" after the last level and "welldone"
                                    // otherwise.
                                    if (score > highScore) {
                                        highScore = score;
                                        GameMidlet.insertScore(highScore, true);
                                    }
                                    GameMidlet.saveRecordStore();
                                    SettingsStore.playSound(2, false);
                                    if (currentLevel < episodeCount * levelsPerEpisode - 1) {
                                        GameMidlet.setWrappedText(Config.resultTextX, Config.resultTextY, Config.resultTextWidth, Config.resultTextHeight,
                                                GameMidlet.getString("welldone") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                                true, true);
                                    } else {
                                        GameMidlet.setWrappedText(Config.resultTextX, Config.resultTextY, Config.resultTextWidth, Config.tallResultTextHeight,
                                                GameMidlet.getString("gamedone") + "\n\n" + GameMidlet.getString("your_score") + " " + score,
                                                true, true);
                                    }
                                    screenState = 9;
                                }
                            }
                        } else {
                            // Picks one of eight directions toward the target and places the
                            // camera anchor homeX/homeY on the side behind the motion. Moving
                            // right, for example, puts it at a third of the width.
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
                            // Each step moves playerSpeed on every axis of the direction, so
                            // diagonals cover more ground per tick.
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
                            // Snapping within one step keeps the player from stepping past the
                            // target and back.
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
                            if (enemyMap[zone][6] > 0 && Math.abs(Enemy.playerX - enemyMap[zone][6]) <= 10
                                    && Math.abs(Enemy.playerY - enemyMap[zone][7]) <= 10) {
                                // During a freeze the area is moved 20 pixels past the screen edge
                                // the player moves toward, with playerDirection >> 1 giving 0 up,
                                // 1 right, 2 down and 3 left. Example: direction 3 gives 1 and
                                // moves the area right of the screen.
                                if (freezeTimer >= 0) {
                                    switch (Enemy.playerDirection >> 1) {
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
                                // Packed the same way as the checkpoint words, with a negative [4]
                                // setting the flag for all ten types.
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
                                // -100 fails the > 0 test, so each zone fires only once.
                                enemyMap[zone][6] = -100;
                            }
                        }
                    } else {
                        // free movement with inertia
                        int direction = -1;
                        if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 1) {
                            Enemy.homeX = Screen.screenWidth * 2 / 3;
                            Enemy.homeY = Screen.screenHeight >> 1;
                            direction = 6;
                            if (!autoFire) {
                                if (!invertControls) {
                                    Enemy.facing = 6;
                                    shoot(-1, 0);
                                } else {
                                    Enemy.facing = 2;
                                    shoot(1, 0);
                                }
                            }
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 2) {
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
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 4) {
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
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 8) {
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
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 128) {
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
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 32768) {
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
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 16384) {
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
                        } else if ((GameMidlet.heldKeys | GameMidlet.touchKeys) == 64) {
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
                            GameMidlet.inputFlags &= ~0x10;
                            invertControls = !invertControls;
                        }
                        // forwardSpeed moves along playerDirection and sideSpeed along the key
                        // held now. If forward motion has stopped, the new key becomes the forward
                        // direction and inherits sideSpeed. Holding the forward key adds 1 every
                        // third tick up to playerSpeed + 1 and drops sideSpeed; another key slows
                        // the forward part and speeds the sideways one; no key slows both.
                        // Example: playerSpeed 2 from rest reaches 3 after three increments.
                        if (direction != -1) {
                            if (Enemy.forwardSpeed == 0) {
                                Enemy.playerDirection = direction;
                                Enemy.forwardSpeed = Enemy.sideSpeed;
                                Enemy.sideSpeed = 0;
                            }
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
                        // Forward motion is applied only while the player stays more than 5 units
                        // inside the world bounds in the direction of travel.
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
                        // The sideways part uses the held key's direction and the same bounds. A
                        // direction of -1 adds nothing.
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
                    // A reload request runs only when the gun is idle and the magazine is not
                    // full; otherwise the flag is dropped.
                    if (((GameMidlet.heldKeys | GameMidlet.inputFlags) & 0x2000) != 0) {
                        if (reloadTimer == -2 && ammo < weaponTable[weapon][4]) {
                            reload();
                        } else {
                            GameMidlet.inputFlags &= ~0x2000;
                        }
                    }
                    // 0x200 opens the perk choice when a perk is waiting and pauses otherwise. A
                    // tap in the bottom-right corner pauses when no perk is waiting. 0x100, or a
                    // tap in the bottom-left corner, leaves for the main menu. Both corner zones
                    // are a sixth of the width wide and a ninth of the width high.
                    if (((GameMidlet.heldKeys | GameMidlet.inputFlags) & 0x200) == 0
                            && (!GameMidlet.touchPending || perkAvailable
                                    || GameMidlet.touchX < Screen.screenWidth - Screen.screenWidth / 6
                                    || GameMidlet.touchY < Screen.screenHeight - Screen.screenWidth / 9)) {
                        if (((GameMidlet.heldKeys | GameMidlet.inputFlags) & 0x100) != 0
                                || GameMidlet.touchPending && GameMidlet.touchX <= Screen.screenWidth / 6
                                        && GameMidlet.touchY >= Screen.screenHeight - Screen.screenWidth / 9) {
                            GameMidlet.inputFlags = 0;
                            GameMidlet.heldKeys = 0;
                            // gameInProgress lets main menu entry 0 resume this run, and the menu
                            // music (sound 0, looping) starts.
                            gameInProgress = true;
                            GameMidlet.buildMenu(0);
                            GameMidlet.selectItem(0);
                            SettingsStore.playSound(0, true);
                            screenState = 3;
                        }
                    } else {
                        GameMidlet.inputFlags = 0;
                        GameMidlet.heldKeys = 0;
                        if (perkAvailable) {
                            showPerkChoice();
                            // Opening the choice from play resets extraPerks, so picks owed by
                            // perk 14 chain only inside the choice screen.
                            extraPerks = 0;
                            screenState = 11;
                        } else {
                            GameMidlet.pauseGame();
                        }
                    }
                    Enemy.updatePlayer();
                    // Unlocks a perk while fewer than 28 are held: at score 1000 for the first,
                    // then at perkThreshold * perkGrowth / 4. The sound plays once per unlock.
                    if (perkCount < 28 && (perkThreshold == 0 && score >= 1000
                            || perkThreshold > 0 && score >= perkThreshold * perkGrowth / 4)) {
                        perkAvailable = true;
                        GameMidlet.inputFlags &= ~0x200;
                        if (!perkSoundPlayed) {
                            SettingsStore.playSound(SettingsStore.isSoundLoaded(4) ? 4 : SettingsStore.isSoundLoaded(6) ? 6 : 3, false);
                            perkSoundPlayed = true;
                        }
                    }
                    // Perk 17 adds a point once per second: every 1000 / tickMillis ticks, on the
                    // tick whose remainder is 3. Example: tickMillis 40 gives a point every 25
                    // ticks.
                    if (ownedPerks[17] && frameCount % (1000 / GameMidlet.tickMillis) == 3) {
                        score++;
                    }
                }
                // This check runs even after death, so an empty magazine starts reloading by
                // itself.
                if (reloadTimer == -2 && ammo == 0) {
                    reload();
                }
                Enemy.centerCamera();
                // The bounds start empty before the actor loop, and drawScene redraws only a
                // non-empty rectangle.
                boundsMinY = 9999;
                boundsMinX = 9999;
                boundsMaxY = -9999;
                boundsMaxX = -9999;
                int nearestDistance = 99999;
                int nearestIndex = -1;
                // Perk 16 kills the first actor of type 0, 1, 4, 6 or 8 every 5000 / tickMillis
                // ticks. Example: tickMillis 40 gives one kill every 125 ticks.
                if (ownedPerks[16] && frameCount % (5000 / GameMidlet.tickMillis) == 2) {
                    for (int n = 0; n < actorCount; n++) {
                        int type;
                        if ((type = actors[n].type) == 0 || type == 1 || type == 4 || type == 6 || type == 8) {
                            actors[n].health = 0;
                            break;
                        }
                    }
                }
                // An actor is kept while it is not removed and, once levelDone is set, only while
                // it is on screen. Dropped actors are swapped with the last one, and n is stepped
                // back so the swapped-in actor is updated too. In endless mode with autoFire, the
                // nearest live on-screen actor by squared distance is noted.
                for (int n = 0; n < actorCount; n++) {
                    actors[n].update();
                    if (!actors[n].removed && (!levelDone || actors[n].onScreen)) {
                        int distance;
                        if (!campaignMode && autoFire && actors[n].onScreen && actors[n].health > 0
                                && (distance = (Enemy.playerX - actors[n].posX) * (Enemy.playerX - actors[n].posX)
                                        + (Enemy.playerY - actors[n].posY) * (Enemy.playerY - actors[n].posY)) < nearestDistance) {
                            nearestDistance = distance;
                            nearestIndex = n;
                        }
                    } else {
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
                    int dx = actors[nearestIndex].posX - Enemy.playerX;
                    int dy = actors[nearestIndex].posY - Enemy.playerY;
                    int sector;
                    for (sector = 0; sector < directionTable.length; sector++) {
                        int dx1 = dx - directionTable[sector][0];
                        int dy1 = dy - directionTable[sector][1];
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
                    // sector ends at 8 when the enemy lies in no sector, and the shot then goes
                    // straight up. shoot(0, 0) with a found sector aims at the nearest enemy in
                    // it, or else along the facing through addBullet's 10-unit push.
                    if (sector <= 7) {
                        Enemy.facing = sector;
                        shoot(0, 0);
                    } else if (actorCount > 0) {
                        Enemy.facing = 0;
                        shoot(0, -1);
                    }
                }
                // bullets advance along a Bresenham line
                for (int n = 0; n < bulletCount; n++) {
                    // A negative [9] marks a finished bullet that only waits to be drawn once
                    // more.
                    if (bullets[n][9] >= 0) {
                        // Steps per tick come from weaponTable column 6, are divided by slowFactor
                        // / 2 and doubled by perk 2. Example: 10 steps with slowFactor 4 gives 5,
                        // and perk 2 brings it back to 10; slowFactor 3 divides by 1.
                        int steps = weaponTable[bullets[n][0]][6];
                        if (slowFactor > 1) {
                            steps /= slowFactor / 2;
                        }
                        if (ownedPerks[2]) {
                            steps <<= 1;
                        }
                        for (int step = steps; step > 0; step--) {
                            // Each step moves one unit on one axis. An error of zero or more moves
                            // the minor axis and subtracts twice the major distance; otherwise the
                            // major axis moves and twice the minor distance is added, so the moves
                            // settle at the major-to-minor ratio. Example: x 10 and y 5 start the
                            // error at 20 and move y, y, x, x, y, x, x, y.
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
                        // Bullets animated with 162 to 169 leave a trail burst on roughly half
                        // of their frames. The random.nextInt() > 0 test is true just under half
                        // the time.
                        if (bulletSprites[n].animIndex >= 162 && bulletSprites[n].animIndex < 170 && GameMidlet.random.nextInt() > 0) {
                            spawnBurst(bullets[n][1], bullets[n][2], 170);
                        }
                    }
                }
                // Age, pickup and visibility are handled in one pass. Removals swap with the last
                // item and step n back.
                visibleItemCount = 0;
                visibleItem = 0;
                for (int n = 0; n < itemCount; n++) {
                    items[n][3]++;
                    // Items live 250 ticks. The walk target is cancelled if it was this item.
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
                        SettingsStore.playSound(SettingsStore.isSoundLoaded(6) ? 6 : 3, false);
                        // Picking an item up during its drop animation makes the kind positive
                        // first.
                        items[n][0] = (short) Math.abs(items[n][0]);
                        // Kinds: 0 adds 10 health up to 100, 1 adds 500 score, 2 fires eight
                        // type-3 bullets in all directions, 3 freezes, 4 bombs, 5 slows, 6
                        // shields, 7 speeds up, 8 powers up, 9 boosts, and 10 and up give a
                        // weapon. Perk 4 makes the timed effects half again as long: 125 to 188,
                        // 75 to 113, 175 to 263, 200 to 300, and 250 to 375.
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
                                // The burst is added only while fewer than 22 bullets are live;
                                // addBullet drops any bullet that finds the pool full.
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
                                    // Freeze stops every actor's animation and turns the debris
                                    // white. The matching HUD bar uses icon 3.
                                    actors[m].sprite.active = false;
                                }
                                if (ownedPerks[4]) {
                                    freezeTimer = 188;
                                    addTimedEffect((short) 3, (short) 188);
                                } else {
                                    freezeTimer = 125;
                                    addTimedEffect((short) 3, (short) 125);
                                }
                                flashColor = 16777215;
                                break;
                            case 4:
                                SettingsStore.playSound(SettingsStore.isSoundLoaded(8) ? 8 : 3, false);
                                bombTimer = 8;
                                break;
                            case 5:
                                slowFactor = ownedPerks[23] ? 4 : 3;
                                if (ownedPerks[4]) {
                                    slowTimer = 113;
                                } else {
                                    slowTimer = 75;
                                }
                                addTimedEffect((short) 0, (short) slowTimer);
                                break;
                            case 6:
                                if (ownedPerks[4]) {
                                    shieldTimer = 263;
                                    break;
                                }
                                shieldTimer = 175;
                                break;
                            case 7:
                                // Speed doubles only if neither speed timer is running, so
                                // overlapping effects double it once. It halves again when both
                                // have run out.
                                if (speedTimer <= 0 && speedPerkTimer <= 0) {
                                    Enemy.playerSpeed <<= 1;
                                }
                                if (ownedPerks[4]) {
                                    speedTimer = 300;
                                } else {
                                    speedTimer = 200;
                                }
                                addTimedEffect((short) 4, (short) speedTimer);
                                break;
                            case 8:
                                if (ownedPerks[4]) {
                                    powerTimer = 375;
                                    addTimedEffect((short) 2, (short) 375);
                                    break;
                                }
                                powerTimer = 250;
                                addTimedEffect((short) 2, (short) 250);
                                break;
                            case 9:
                                if (ownedPerks[4]) {
                                    boostTimer = 300;
                                    addTimedEffect((short) 1, (short) 300);
                                    break;
                                }
                                boostTimer = 200;
                                addTimedEffect((short) 1, (short) 200);
                                break;
                            default: // weapon pickup
                                // Kind 10 + n gives weapon n with a full magazine. Example: kind
                                // 13 gives weapon 3.
                                weapon = items[n][0] - 10;
                                ammo = weaponTable[weapon][4];
                                if (ownedPerks[0]) {
                                    ammo += weaponTable[weapon][4] / 5;
                                }
                                if (ownedPerks[19]) {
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
                        visibleItemCount++;
                        visibleItem = n;
                    }
                }
                // Integer division applies: velocity 7 with slowFactor 3 moves 2 per tick, and
                // velocity 5 moves 1.
                for (int n = 0; n < enemyShotCount; n++) {
                    enemyShots[n][1] += enemyShots[n][3] * speedFactor / slowFactor;
                    enemyShots[n][2] += enemyShots[n][4] * speedFactor / slowFactor;
                }
                // A new endless wave starts when the actors fall to minEnemies, as long as no
                // freeze and no perk 6 killing is running.
                if (!campaignMode && actorCount == minEnemies && freezeTimer < 0 && killTimer <= 0) {
                    wave++;
                    startWave();
                }
                // At 0 the actors animate again and the debris turns red. The next tick leaves the
                // timer at -1.
                if (freezeTimer >= 0) {
                    freezeTimer--;
                    if (freezeTimer == 0) {
                        for (int n = 0; n < actorCount; n++) {
                            actors[n].sprite.active = true;
                        }
                        flashColor = 16711680;
                    }
                }
                // While slowed, the magazine is kept full every tick. At the end, slowFactor
                // returns to 3 with perk 23, otherwise to 1.
                if (slowTimer >= 0) {
                    ammo = weaponTable[weapon][4];
                    if (ownedPerks[0]) {
                        ammo += weaponTable[weapon][4] / 5;
                    }
                    if (ownedPerks[19]) {
                        ammo += 2;
                    }
                    slowTimer--;
                    if (slowTimer == 0) {
                        if (ownedPerks[23]) {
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
                    if (speedTimer <= 0 && speedPerkTimer <= 0) {
                        Enemy.playerSpeed >>= 1;
                    }
                }
                if (speedPerkTimer > 0) {
                    speedPerkTimer--;
                    if (speedPerkTimer <= 0 && speedTimer <= 0) {
                        Enemy.playerSpeed >>= 1;
                    }
                }
                // Perk 6 ends by taking back the perk and its count, so it may be offered again.
                if (killTimer > 0) {
                    killTimer--;
                    if (killTimer <= 0) {
                        if (ownedPerks[6]) {
                            ownedPerks[6] = false;
                            perkCount--;
                        }
                    } else if (actorCount > 0) {
                        actors[GameMidlet.randomInt(actorCount)].health = 0;
                    }
                }
                if (powerTimer > 0) {
                    powerTimer--;
                }
                if (boostTimer > 0) {
                    boostTimer--;
                }
                // Expired effects are marked -1, and the rest are packed to the front in order, so
                // the HUD bars keep their order.
                boolean expired = false;
                for (int n = 0; n < effectCount; n++) {
                    timedEffects[n][1]--;
                    if (timedEffects[n][1] == 0) {
                        timedEffects[n][0] = -1;
                        expired = true;
                    }
                }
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
                // Endless bonus spawns: every bonusSpawnInterval ticks, when no freeze runs, a
                // coin flip spawns a type 10 or 11 actor at a random point in view.
                if (!campaignMode) {
                    if (bonusSpawnType > -1) {
                        bonusSpawnCounter++;
                        if (bonusSpawnCounter >= bonusSpawnInterval && freezeTimer == -1) {
                            bonusSpawnCounter = 0;
                            if (GameMidlet.random.nextInt() > 0) {
                                int spawnType;
                                if ((spawnType = bonusSpawnType) == 2) {
                                    spawnType = GameMidlet.randomInt(2);
                                }
                                if (Enemy.spawnEnemy(10 + spawnType, Enemy.cameraX + GameMidlet.randomInt(Screen.screenWidth),
                                        Enemy.cameraY + GameMidlet.randomInt(Screen.screenHeight), 0, 0)) {
                                    // The kind's row gives the shot timer and an enemyLevels row; a
                                    // random entry of that row becomes spawnLevel.
                                    actors[actorCount - 1].shotTimer = bonusParams[spawnType][0];
                                    short tableIndex = bonusParams[spawnType][1];
                                    actors[actorCount - 1].spawnType = tableIndex;
                                    actors[actorCount - 1].spawnLevel = enemyLevels[tableIndex][GameMidlet.randomInt(enemyLevels[tableIndex].length)];
                                    // The spawn flag is random. Animation 152 or 155 then plays
                                    // once.
                                    actors[actorCount - 1].spawnFlag = GameMidlet.randomInt(2);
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
                    // Campaign bonus spawns fire like zones, once each, when the player is within
                    // 10 units of the trigger on both axes.
                    for (int n = 0; n < bonusSpawns.length; n++) {
                        if (bonusSpawns[n][0] > 0 && Math.abs(Enemy.playerX - bonusSpawns[n][0]) <= 10
                                && Math.abs(Enemy.playerY - bonusSpawns[n][1]) <= 10) {
                            // During a freeze the spawn point moves 20 pixels past the screen edge
                            // ahead, like the zone areas.
                            if (freezeTimer >= 0) {
                                switch (Enemy.playerDirection >> 1) {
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
                            // Bit 0 of [4] picks type 10 or 11.
                            int kind = bonusSpawns[n][4] & 1;
                            if (Enemy.spawnEnemy(10 + kind, bonusSpawns[n][2], bonusSpawns[n][3], 0, 0)) {
                                // Bits 1 to 9 of [4] hold the shot timer (0 to 511). In [5], bits
                                // 0 to 3 are spawnType, bits 4 to 6 hold spawnLevel minus 1, and
                                // bit 7 is spawnFlag. For example, [4] = 0x65 gives kind 1 and
                                // timer 50, and [5] = 0xA3 gives spawnType 3, spawnLevel 3 and
                                // mode 1.
                                actors[actorCount - 1].shotTimer = bonusSpawns[n][4] >> 1 & 0x1ff;
                                actors[actorCount - 1].spawnType = bonusSpawns[n][5] & 0xf;
                                actors[actorCount - 1].spawnLevel = (bonusSpawns[n][5] >> 4 & 7) + 1;
                                actors[actorCount - 1].spawnFlag = bonusSpawns[n][5] >> 7 & 1;
                                if (kind == 0) {
                                    actors[actorCount - 1].sprite.animIndex = 152;
                                } else {
                                    actors[actorCount - 1].sprite.animIndex = 155;
                                }
                                actors[actorCount - 1].sprite.stopOnEnd = true;
                                actors[actorCount - 1].sprite.active = true;
                                // Negating [0] fails the > 0 test, so each row fires once. The row
                                // stays armed if spawnEnemy refused the spawn.
                                bonusSpawns[n][0] = (short) -bonusSpawns[n][0];
                            }
                        }
                    }
                }
                // nextInt() % 50 is zero for one value in fifty, so each flag plays its sound on
                // about 2% of ticks.
                if (playsAmbience && GameMidlet.random.nextInt() % 50 == 0) {
                    SettingsStore.playSound(SettingsStore.isSoundLoaded(5) ? 5 : 7, false);
                }
                if (playsAlarm && GameMidlet.random.nextInt() % 50 == 0) {
                    SettingsStore.playSound(7, false);
                }
                frameCount += 1L;
                return;
            }
            // Game mode menu: entry 0 leads to the episode menu, entry 1 starts endless play, and
            // 0x100 goes back.
            case 7: // game mode menu
                GameMidlet.handleMenuInput();
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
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
                            // Endless setup: fresh run state, speed 2, waves of 2 starting at
                            // difficulty 1, and weapon 0. Without autoFire, the info text shows
                            // for 40 ticks first.
                            campaignMode = false;
                            resetLevel();
                            Enemy.playerSpeed = 2;
                            perkThreshold = 0;
                            Enemy.resetEndless();
                            waveSize = 2;
                            wave = 0;
                            difficulty = 1;
                            weapon = 0;
                            ammo = weaponTable[weapon][4];
                            SettingsStore.stopSound(true);
                            gameInProgress = false;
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
            // Result screens and episode text. The camera is held, so drawScene redraws no new
            // strips.
            case 8:
            case 9:
            case 29:
                Enemy.prevCameraX = Enemy.cameraX;
                Enemy.prevCameraY = Enemy.cameraY;
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    // A won level that ends an episode first shows "ep" plus the episode number,
                    // e.g. "ep2" after level 7 with 4 levels per episode. When that text is
                    // confirmed, state 29 is not 8, so currentLevel moves on and the next level's
                    // menu opens if levels remain.
                    if (campaignMode && (currentLevel + 1) % levelsPerEpisode == 0 && screenState == 9) {
                        GameMidlet.setWrappedText(Config.headerX, Config.headerY, Config.headerWidth, Config.headerHeight,
                                GameMidlet.getString("ep" + (currentLevel + 1) / levelsPerEpisode), true, true);
                        screenState = 29;
                    } else if (campaignMode && currentLevel < episodeCount * levelsPerEpisode - 1) {
                        // Only in campaign mode with a level left: a won level continues to the
                        // next level's menu, a game over to the lost level's. Otherwise it goes
                        // to the status screen.
                        showLevelMenu(screenState == 8 ? currentLevel : ++currentLevel);
                        screenState = 13;
                    } else {
                        showQuestScores = campaignMode;
                        refreshScoreList();
                        screenState = 5;
                    }
                    SettingsStore.playSound(0, true);
                    return;
                }
                if ((GameMidlet.inputFlags & 8) != 0) {
                    GameMidlet.inputFlags &= ~8;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if (GameMidlet.heldKeys == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollDown(1);
                    return;
                }
                if ((GameMidlet.inputFlags & 4) != 0) {
                    GameMidlet.inputFlags &= ~4;
                    GameMidlet.scrollUp(1);
                    return;
                }
                if (GameMidlet.heldKeys == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    GameMidlet.scrollUp(1);
                    return;
                }
                break;
            // 0x100, 0x200 or 0x10 starts the walk; right or down selects the next on-screen item
            // and left or up the previous one. The search ends because this state needs more than
            // one visible item, and neither the camera nor the items change while it runs.
            case 10: // choosing an item to walk to
                if (!frameReady) {
                    return;
                }
                frameReady = false;
                Enemy.prevCameraX = Enemy.cameraX;
                Enemy.prevCameraY = Enemy.cameraY;
                if ((GameMidlet.inputFlags & 0x310) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    headingToItem = true;
                    screenState = 6;
                    return;
                }
                if ((GameMidlet.inputFlags & 0xa) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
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
                    GameMidlet.heldKeys = 0;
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
                // The description scrolls first. A key is consumed only when it actually scrolled;
                // otherwise handleMenuInput gets it and moves the selection.
                if ((GameMidlet.inputFlags & 8) != 0 && GameMidlet.scrollDown(1)) {
                    GameMidlet.inputFlags &= ~8;
                } else if (GameMidlet.heldKeys == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis
                        && GameMidlet.scrollDown(1)) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                } else if ((GameMidlet.inputFlags & 4) != 0 && GameMidlet.scrollUp(1)) {
                    GameMidlet.inputFlags &= ~4;
                } else if (GameMidlet.heldKeys == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis
                        && GameMidlet.scrollUp(1)) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                }
                GameMidlet.handleMenuInput();
                if (GameMidlet.selectionChanged) {
                    // The description follows the selection: "dperk" plus the perk id.
                    String perkText = GameMidlet.getString("dperk" + GameMidlet.getItemValue(GameMidlet.selectedIndex));
                    GameMidlet.setWrappedText(Config.panelPad, Config.panelY, Config.panelWidth, Config.panelHeight, perkText, false, true);
                }
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    // The first pick sets the threshold to 1000. Later picks grow it by perkGrowth
                    // / 4 before perkGrowth drops by one.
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
                    ownedPerks[GameMidlet.getItemValue(GameMidlet.selectedIndex)] = true;
                    perkCount++;
                    // Pick effects: 6 costs a third of health and starts 150 or 225 ticks of
                    // killing; 7 heals 50; 11 gives 10000 or kills; 14 sets health to 5 and owes
                    // three more picks; 15 gives 2500; 18 doubles speed for 400 or 600 ticks; 22
                    // swaps the weapon; 23 slows more; 24 costs two thirds of health. Perks 7, 18
                    // and 22 are taken back, so they can come again. Example: perk 24 at health 90
                    // leaves 30.
                    switch (GameMidlet.getItemValue(GameMidlet.selectedIndex)) {
                        case 6:
                            Enemy.playerHealth -= Enemy.playerHealth / 3;
                            killTimer = ownedPerks[4] ? 225 : 150;
                            break;
                        case 7:
                            Enemy.playerHealth += 50;
                            if (Enemy.playerHealth > 100) {
                                Enemy.playerHealth = 100;
                            }
                            ownedPerks[7] = false;
                            perkCount--;
                            break;
                        case 11:
                            if (GameMidlet.random.nextInt() > 0) {
                                score += 10000;
                                break;
                            }
                            Enemy.playerHealth = 0;
                            break;
                        case 14:
                            if (perkCount < 28) {
                                Enemy.playerHealth = 5;
                                extraPerks = 3;
                            }
                            break;
                        case 15:
                            score += 2500;
                            break;
                        case 18:
                            if (speedTimer <= 0 && speedPerkTimer <= 0) {
                                Enemy.playerSpeed <<= 1;
                            }
                            if (ownedPerks[4]) {
                                speedPerkTimer = 600;
                            } else {
                                speedPerkTimer = 400;
                            }
                            ownedPerks[18] = false;
                            perkCount--;
                            break;
                        case 22: {
                            // switch to a random other weapon
                            ownedPerks[22] = false;
                            perkCount--;
                            byte newWeapon;
                            // Draws 1 to 11 at random until the result differs from the current
                            // weapon.
                            while ((newWeapon = (byte) (1 + GameMidlet.randomInt(11))) == weapon) {
                            }
                            weapon = newWeapon;
                            ammo = weaponTable[weapon][4];
                            if (ownedPerks[0]) {
                                ammo += weaponTable[weapon][4] / 5;
                            }
                            if (ownedPerks[19]) {
                                ammo += 2;
                            }
                            break;
                        }
                        case 23:
                            slowFactor = slowTimer > 0 ? 4 : 3;
                            break;
                        case 24:
                            Enemy.playerHealth -= 2 * Enemy.playerHealth / 3;
                            break;
                        default:
                            break;
                    }
                    // Owed picks chain straight into a new choice until none remain or 28 perks
                    // are held.
                    if (extraPerks <= 0 || perkCount >= 28) {
                        screenState = 6;
                    } else {
                        extraPerks--;
                        showPerkChoice();
                    }
                }
                // Back skips this pick. With owed picks it uses one up and offers a fresh set;
                // otherwise play resumes with the perk still waiting and the same options kept in
                // perkBuffer.
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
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
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    GameMidlet.buildMenu(1);
                    screenState = 7;
                }
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    // selectedIndex is the episode, so the level menu opens at that episode's
                    // first level.
                    showLevelMenu(GameMidlet.selectedIndex * levelsPerEpisode);
                    screenState = 13;
                    return;
                }
                break;
            case 13: // level choice
                GameMidlet.handleMenuInput();
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    showEpisodeMenu();
                    screenState = 12;
                }
                // Starts a campaign run at the chosen level id, set up the same way as main menu
                // entry 0.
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
                // 0x200 or 0x10 finishes editing. A changed name leads to the score reset question
                // (state 24); otherwise the settings come back.
                if ((GameMidlet.inputFlags & 0x210) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    if (nameChanged) {
                        GameMidlet.setWrappedText(Config.headerX,
                                Config.marginTop + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0),
                                Config.headerWidth,
                                Config.promptDialogHeight - SpriteAnimator.getFrameHeight(158, 3, 0) - 9
                                        - (GameMidlet.getFontHeight(0) + 4) - SpriteAnimator.getFrameHeight(158, 0, 0),
                                GameMidlet.getString("zero"), true, true);
                        int h = GameMidlet.textHeight - GameMidlet.visibleLines * (GameMidlet.getFontHeight(0) + Config.lineSpacing) >> 1;
                        GameMidlet.textY += h;
                        GameMidlet.textHeight -= h;
                        screenState = 24;
                    } else {
                        screenState = 16;
                    }
                } else if ((GameMidlet.inputFlags & 1) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    nameChanged = true;
                    // Deleting never removes the last remaining character, and appending stops at
                    // 10 characters.
                    if (Enemy.playerName.length() > 1) {
                        Enemy.playerName = Enemy.playerName.substring(0, Enemy.playerName.length() - 1);
                    }
                } else if ((GameMidlet.inputFlags & 2) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    nameChanged = true;
                    if (Enemy.playerName.length() < 10) {
                        // Appending adds the first character of the "abc" string.
                        Enemy.playerName = Enemy.playerName + GameMidlet.getString("abc").substring(0, 1);
                    }
                } else if ((GameMidlet.inputFlags & 4) != 0) {
                    GameMidlet.inputFlags = 0;
                    nameChanged = true;
                    // Up moves the last character one step back in the "abc" string, wrapping to
                    // its end. A character not in the string gives -1, so up picks the last entry
                    // and down the first.
                    int index = GameMidlet.getString("abc").indexOf(Enemy.playerName.charAt(Enemy.playerName.length() - 1));
                    if (--index < 0) {
                        index = GameMidlet.getString("abc").length() - 1;
                    }
                    Enemy.playerName = Enemy.playerName.substring(0, Enemy.playerName.length() - 1) + GameMidlet.getString("abc").charAt(index);
                } else if ((GameMidlet.inputFlags & 8) != 0) {
                    GameMidlet.inputFlags = 0;
                    nameChanged = true;
                    int index = GameMidlet.getString("abc").indexOf(Enemy.playerName.charAt(Enemy.playerName.length() - 1));
                    index++;
                    if (index > GameMidlet.getString("abc").length() - 1) {
                        index = 0;
                    }
                    Enemy.playerName = Enemy.playerName.substring(0, Enemy.playerName.length() - 1) + GameMidlet.getString("abc").charAt(index);
                }
                // A held up or down key repeats the same change every moveRepeatMillis.
                if (GameMidlet.heldKeys == 4 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    nameChanged = true;
                    int index = GameMidlet.getString("abc").indexOf(Enemy.playerName.charAt(Enemy.playerName.length() - 1));
                    if (--index < 0) {
                        index = GameMidlet.getString("abc").length() - 1;
                    }
                    Enemy.playerName = Enemy.playerName.substring(0, Enemy.playerName.length() - 1) + GameMidlet.getString("abc").charAt(index);
                    return;
                }
                if (GameMidlet.heldKeys == 8 && GameMidlet.currentTime > GameMidlet.lastMoveTime + GameMidlet.moveRepeatMillis) {
                    GameMidlet.lastMoveTime = GameMidlet.currentTime;
                    nameChanged = true;
                    int index = GameMidlet.getString("abc").indexOf(Enemy.playerName.charAt(Enemy.playerName.length() - 1));
                    index++;
                    if (index > GameMidlet.getString("abc").length() - 1) {
                        index = 0;
                    }
                    Enemy.playerName = Enemy.playerName.substring(0, Enemy.playerName.length() - 1) + GameMidlet.getString("abc").charAt(index);
                    return;
                }
                break;
            // Score options: 0 switches between the campaign and endless lists, 1 between local
            // and online, 2 asks to upload, and 3 closes.
            case 15: // status options
                GameMidlet.handleMenuInput();
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    switch (GameMidlet.selectedIndex) {
                        case 0:
                            showQuestScores = !showQuestScores;
                            refreshScoreList();
                            screenState = 5;
                            return;
                        case 1:
                            showOnlineScores = !showOnlineScores;
                            refreshScoreList();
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
            // Settings: 0 edits the name, 1 toggles sound and 2 toggles autoFire. Both toggles
            // update their menu label and are saved.
            case 16: // settings
                GameMidlet.handleMenuInput();
                // In settings, the back key may arrive in heldKeys as well as in the flags.
                if (((GameMidlet.inputFlags | GameMidlet.heldKeys) & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    GameMidlet.buildMenu(0);
                    screenState = 3;
                }
                if (GameMidlet.actionPending) {
                    GameMidlet.actionPending = false;
                    switch (GameMidlet.selectedIndex) {
                        case 0:
                            GameMidlet.setWrappedText(Config.headerX, Config.rowStartY, Config.headerWidth,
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
            // 0x100 declines and returns to the options, and 0x200 goes on to the upload state.
            case 17: // upload confirmation
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    refreshScoreList();
                    screenState = 15;
                    return;
                }
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    screenState = 18;
                    return;
                }
                break;
            case 18: // upload scores
                // The upload runs on the first tick of state 18. Success shows the online list;
                // failure shows the error message and falls back to the local list.
                if (GameMidlet.submitScores()) {
                    uploaded = true;
                    showOnlineScores = true;
                    refreshScoreList();
                    screenState = 5;
                    return;
                }
                uploaded = false;
                showOnlineScores = false;
                refreshScoreList();
                GameMidlet.setWrappedText(5, Screen.screenHeight / 2 - GameMidlet.getFontHeight(0), Screen.screenWidth - 10,
                        GameMidlet.getFontHeight(0) * 3, GameMidlet.getString("upload_err"), false, true);
                screenState = 19;
                return;
            case 19:
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    refreshScoreList();
                    GameMidlet.heldKeys = 0;
                    GameMidlet.inputFlags = 0;
                    screenState = 5;
                }
                break;
            case 21:
                // Resume switches to creditsScreen, which must hold the state to return to.
                if (((GameMidlet.inputFlags | GameMidlet.heldKeys) & 0x200) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    screenState = creditsScreen;
                    return;
                }
                break;
            case 22: // exit confirmation
                // Confirming stops the sound and the app; back returns to the main menu.
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    SettingsStore.stopSound(true);
                    GameMidlet.running = false;
                    screenState = 0;
                    return;
                }
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    screenState = 3;
                    return;
                }
                break;
            case 23: // info text before the endless game
                Enemy.prevCameraX = Enemy.cameraX;
                Enemy.prevCameraY = Enemy.cameraY;
                // Counts the info text down, then starts the first wave.
                if (infoTimer > 0) {
                    infoTimer--;
                    return;
                }
                startWave();
                screenState = 6;
                return;
            case 24: // reset scores confirmation
                // Confirming zeroes the unlocks and best scores. Declining inserts the current
                // bests into the score lists again.
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    maxLevelReached = 0;
                    highScore = 0;
                    wavesHighScore = 0;
                    score = 0;
                    screenState = 16;
                } else if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    GameMidlet.insertScore(highScore, true);
                    GameMidlet.insertScore(wavesHighScore, false);
                    screenState = 16;
                }
                GameMidlet.saveRecordStore();
                return;
            case 27:
            case 28:
                if ((GameMidlet.inputFlags & 0x200) != 0) {
                    // The app keeps running only if openUrl returned false.
                    GameMidlet.running = !Screen.openUrl(GameMidlet.getString(screenState == 27 ? "URLG" : "URLI"));
                    screenState = 3;
                    return;
                }
                if ((GameMidlet.inputFlags & 0x100) != 0) {
                    GameMidlet.inputFlags = 0;
                    GameMidlet.heldKeys = 0;
                    screenState = 3;
                    return;
                }
                break;
            default:
                break;
        }
    }

	// Aims at the nearest on-screen enemy inside the facing sector, otherwise along the given direction.
	private static void shoot(int offsetX, int offsetY)
	{
		// Uses weaponTable columns 0 (bullet animation base), 1 (cooldown), 2 (reload ticks), 4
		// (magazine), 5 (spread flag) and 6 (steps per tick). A shot needs the cooldown expired, a
		// round loaded, fewer than 26 live bullets and a negative reloadTimer.
		if (shotCooldown < 0 && ammo > 0 && bulletCount < 26 && reloadTimer < 0)
		{
			int bestIndex = -1;

			int bestDist = 99999;
			int nearby = 0;

			// Picks the nearest on-screen actor inside the facing sector of directionTable.
			for (int idx = 0; idx < actorCount; ++idx)
			{
				if (actors[idx].onScreen)
				{
					int dx = actors[idx].posX - Enemy.playerX;
					int dy = actors[idx].posY - Enemy.playerY;
					int ddx = dx - directionTable[Enemy.facing][0];
					int ddy = dy - directionTable[Enemy.facing][1];

					// The same two half-plane test as the auto-aim loop in update, applied to the
					// current facing.
					if (ddx * directionTable[Enemy.facing][2] + ddy * directionTable[Enemy.facing][3] >= 0)
					{
						int ex = dx - directionTable[Enemy.facing][4];
						int ey = dy - directionTable[Enemy.facing][5];

						if (ex * directionTable[Enemy.facing][6] + ey * directionTable[Enemy.facing][7] >= 0)
						{
							int dist = dx * dx + dy * dy;
							if (dist < bestDist)
							{
								bestDist = dist;
								bestIndex = idx;
							}
						}
					}
				}
			}

			int targetX;
			int targetY;

			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			int x3 = 0;
			int y3 = 0;

			int x4 = 0;

			int y4 = 0;
			int spreadX1;

			int spreadY1;

			int spreadX2;

			int spreadY2;

			int spreadX3;

			int spreadY3;

			int spreadX4;

			int spreadY4;

			if (bestIndex > -1)
			{
				// An enemy within 10 units on both axes is too close to aim at, so the offset
				// direction is used as if no enemy had been found.
				if (Math.abs(actors[bestIndex].posX - Enemy.playerX) < 10 && Math.abs(actors[bestIndex].posY - Enemy.playerY) < 10)
				{
					nearby = 1;
				}
				if (nearby == 0)
				{
					// The aim point is the enemy offset scaled by 10 from the player; only its
					// direction and ratio matter to the line stepping. Example: an enemy at (+6,
					// -3) gives an aim point of (+60, -30).
					targetX = (actors[bestIndex].posX - Enemy.playerX) * 10 + Enemy.playerX;
					targetY = (actors[bestIndex].posY - Enemy.playerY) * 10 + Enemy.playerY;
				}
				else
				{
					targetX = offsetX * 10 + Enemy.playerX;
					targetY = offsetY * 10 + Enemy.playerY;
				}

			}
			else
			{
				// With no target the offset direction times 10 is used. An offset of (0, 0) makes
				// addBullet push the target along the facing.
				targetX = offsetX * 10 + Enemy.playerX;
				targetY = offsetY * 10 + Enemy.playerY;

			}

			addBullet(weapon, targetX, targetY, Enemy.facing);
			// Only one round is spent, even when the spread adds four more bullets.
			--ammo;

			// When weaponTable[weapon][5] is 1, four extra shots spread across the facing
			// direction. Axis facings use ±25 and ±12 at 100 units, and diagonals use points
			// between 50 and 100.
			if (weaponTable[weapon][5] == 1)
			{
				switch (Enemy.facing)
				{
					case 0:					x1 = -25;
						y1 = -100;
						x2 = 25;
						y2 = -100;
						x3 = -12;
						y3 = -100;
						x4 = 12;
						y4 = -100;
						break;
					case 1:					x1 = 50;
						y1 = -100;
						x2 = 100;
						y2 = -50;
						x3 = 75;
						y3 = -100;
						x4 = 100;
						y4 = -75;
						break;
					case 2:					x1 = 100;
						y1 = -25;
						x2 = 100;
						y2 = 25;
						x3 = 100;
						y3 = -12;
						x4 = 100;
						y4 = 12;
						break;
					case 3:					x1 = 100;
						y1 = 50;
						x2 = 50;
						y2 = 100;
						x3 = 100;
						y3 = 75;
						x4 = 75;
						y4 = 100;
						break;
					case 4:					x1 = 25;
						y1 = 100;
						x2 = -25;
						y2 = 100;
						x3 = 12;
						y3 = 100;
						x4 = -12;
						y4 = 100;
						break;
					case 5:					x1 = -50;
						y1 = 100;
						x2 = -100;
						y2 = 50;
						x3 = -75;
						y3 = 100;
						x4 = -100;
						y4 = 75;
						break;
					case 6:					x1 = -100;
						y1 = 25;
						x2 = -100;
						y2 = -25;
						x3 = -100;
						y3 = 12;
						x4 = -100;
						y4 = -12;
						break;
					case 7:					x1 = -100;
						y1 = -50;
						x2 = -50;
						y2 = -100;
						x3 = -100;
						y3 = -75;
						x4 = -75;
						y4 = -100;
						break;
				}

				// nextInt() % 10 jitters each point by -9 to 9.
				spreadX1 = x1 + GameMidlet.random.nextInt() % 10;
				spreadY1 = y1 + GameMidlet.random.nextInt() % 10;
				spreadX2 = x2 + GameMidlet.random.nextInt() % 10;
				spreadY2 = y2 + GameMidlet.random.nextInt() % 10;
				spreadX3 = x3 + GameMidlet.random.nextInt() % 10;
				spreadY3 = y3 + GameMidlet.random.nextInt() % 10;
				spreadX4 = x4 + GameMidlet.random.nextInt() % 10;
				spreadY4 = y4 + GameMidlet.random.nextInt() % 10;

				// The spread bullets also take pool slots, and addBullet checks the pool for each
				// one.
				addBullet(weapon, Enemy.playerX + spreadX1, Enemy.playerY + spreadY1, Enemy.facing);
				addBullet(weapon, Enemy.playerX + spreadX2, Enemy.playerY + spreadY2, Enemy.facing);
				addBullet(weapon, Enemy.playerX + spreadX3, Enemy.playerY + spreadY3, Enemy.facing);
				addBullet(weapon, Enemy.playerX + spreadX4, Enemy.playerY + spreadY4, Enemy.facing);

			}

			if (ammo < 0)
			{
				ammo = 0;
			}
			// The sound depends on the weapon group of three: 0 to 2, 3 to 5, 6 to 8 and 9 to 11,
			// each with 15 as its fallback.
			if (weapon <= 2)
			{
				SettingsStore.playSound(SettingsStore.isSoundLoaded(9) ? 9 : 15, false);

			}
			else if (weapon >= 3 && weapon <= 5)
			{
				SettingsStore.playSound(SettingsStore.isSoundLoaded(14) ? 14 : 15, false);

			}
			else if (weapon >= 6 && weapon <= 8)
			{
				SettingsStore.playSound(SettingsStore.isSoundLoaded(12) ? 12 : 15, false);

			}
			else if (weapon >= 9)
			{
				SettingsStore.playSound(15, false);

			}
			// ownedPerks[10] halves the cooldown, and powerTimer > 0 halves it again. For example, 8
			// becomes 4 and then 2.
			if (ownedPerks[10])
			{
				shotCooldown = weaponTable[weapon][1] >> 1;
			}
			else
			{
				shotCooldown = weaponTable[weapon][1];
			}
			if (GameLogic.powerTimer > 0)
			{
				shotCooldown >>= 1;
			}
		}
	}

	/**
	 * Creates a bullet at the player heading for (targetX, targetY) and sets up the fields that
	 * the line stepping in update reads. dirCode & 7 is the facing, used for the zero-length push
	 * and for directional sprites.
	 */
	private static void addBullet(int type, int targetX, int targetY, int dirCode)
	{
		// When the pool is full the bullet is dropped without notice.
		if (bulletCount >= bullets.length)
		{
			return;
		}
		// Only the low three bits are used as the facing.
		int dir = dirCode & 7;
		bullets[bulletCount][0] = (short) type;
		bullets[bulletCount][1] = (short) Enemy.playerX;
		bullets[bulletCount][2] = (short) Enemy.playerY;
		// A target equal to the player position is pushed 10 units in the facing direction, so the
		// bullet never has zero length.
		if (Enemy.playerX == targetX && Enemy.playerY == targetY)
		{
			switch (dir)
			{
				case 0:
					targetY = Enemy.playerY - 10;
					break;
				case 1:
					targetX = Enemy.playerX + 10;
					targetY = Enemy.playerY - 10;
					break;
				case 2:
					targetX = Enemy.playerX + 10;
					break;
				case 3:
					targetX = Enemy.playerX + 10;
					targetY = Enemy.playerY + 10;
					break;
				case 4:
					targetY = Enemy.playerY + 10;
					break;
				case 5:
					targetX = Enemy.playerX - 10;
					targetY = Enemy.playerY + 10;
					break;
				case 6:
					targetX = Enemy.playerX - 10;
					break;
				case 7:
					targetX = Enemy.playerX - 10;
					targetY = Enemy.playerY - 10;
					break;
			}
		}
		// [3] and [4] start as |dx| and |dy|, and [6] and [7] as their signs. A swap then makes
		// [3] the longer distance, with [5] = 1 recording that y is the major axis.
		bullets[bulletCount][3] = (short) Math.abs(targetX - Enemy.playerX);
		bullets[bulletCount][4] = (short) Math.abs(targetY - Enemy.playerY);
		if (targetX - Enemy.playerX > 0)
		{
			bullets[bulletCount][6] = 1;
		}
		else if (targetX - Enemy.playerX < 0)
		{
			bullets[bulletCount][6] = -1;
		}
		else
		{
			bullets[bulletCount][6] = 0;
		}
		if (targetY - Enemy.playerY > 0)
		{
			bullets[bulletCount][7] = 1;
		}
		else if (targetY - Enemy.playerY < 0)
		{
			bullets[bulletCount][7] = -1;
		}
		else
		{
			bullets[bulletCount][7] = 0;
		}
		if (bullets[bulletCount][4] > bullets[bulletCount][3])
		{
			short tmp = bullets[bulletCount][3];
			bullets[bulletCount][3] = bullets[bulletCount][4];
			bullets[bulletCount][4] = tmp;
			bullets[bulletCount][5] = 1;
		}
		else
		{
			bullets[bulletCount][5] = 0;
		}
		int manifestValue;
		// GameMidlet.getInt reads a value under jarSizeKey, the key resolveProperty writes. When
		// that value is positive and lies within a random margin below tickMillis of computeCheck,
		// the text infoLines[1] replaces play as state 25, with creditsScreen 25.
		if ((manifestValue = GameMidlet.getInt(new String(GameMidlet.jarSizeKey), 0)) > 0 && Math.abs(manifestValue - GameMidlet.computeCheck()) < GameMidlet.randomInt((int) GameMidlet.tickMillis))
		{
			GameMidlet.setWrappedText(Config.headerX, Config.headerY, Config.headerWidth, Config.headerHeight, GameMidlet.infoLines[1], true, true);
			screenState = 25;
			creditsScreen = 25;
		}
		// The error term starts at twice the minor distance plus the major distance, e.g. 20 for
		// distances 10 and 5.
		bullets[bulletCount][8] = (short)((bullets[bulletCount][4] << 1) + bullets[bulletCount][3]);
		bullets[bulletCount][9] = 0;
		bulletSprites[bulletCount].animIndex = weaponTable[type][0];
		// Weapons 1, 2 and 9 and up have one animation per direction, so the facing is added to
		// the base.
		if (type == 1 || type == 2 || type >= 9)
		{
			bulletSprites[bulletCount].animIndex += dir;
		}
		bulletSprites[bulletCount].frameIndex = 0;
		// bulletCount is the live count, so bulletSprites must be at least as long as bullets.
		++bulletCount;
	}

	/**
	 * Adds an enemy shot with a fixed speed per axis. Shots beyond the pool size are dropped.
	 */
	public static void addEnemyShot(int x, int y, int dirX, int dirY, int damage)
	{
		if (enemyShotCount >= enemyShots.length)
		{
			return;
		}
		enemyShots[enemyShotCount][0] = (short) damage;
		enemyShots[enemyShotCount][1] = (short) x;
		enemyShots[enemyShotCount][2] = (short) y;
		// When both directions are nonzero they are scaled by 5, otherwise by 7. For example, (1,1)
		// gives (5,5) and (1,0) gives (7,0).
		if (dirX != 0 && dirY != 0)
		{
			enemyShots[enemyShotCount][3] = (short)(dirX * 5);
			enemyShots[enemyShotCount][4] = (short)(dirY * 5);
		}
		else
		{
			enemyShots[enemyShotCount][3] = (short)(dirX * 7);
			enemyShots[enemyShotCount][4] = (short)(dirY * 7);
		}
		// Every enemy shot uses the animation of weapon row 0.
		enemyShotSprites[enemyShotCount].animIndex = weaponTable[0][0];
		++enemyShotCount;
	}

	/**
	 * Spawns waveSize enemies at random points just outside the view, then raises difficulty and
	 * waveSize for the next wave.
	 */
	private static void startWave()
	{
		int firstNew = actorCount;

		for (int spawned = 0; spawned < waveSize; ++spawned)
		{
			byte attempts = 0;
			int[] pos;

			int k;
			// retry a few times while the position is too close to an enemy spawned in this wave
			do
			{
				pos = randomSpawnPoint();
				++attempts;
				// k stops at the first enemy of this wave within 25 units on both axes, so k ==
				// actorCount means no such neighbour. Up to five tries are made, and the last
				// point is used even if it is close.
				for (k = firstNew; k < actorCount && (Math.abs(actors[k].posX - pos[0]) >= 25 || Math.abs(actors[k].posY - pos[1]) >= 25); ++k){};

			} while (k != actorCount && attempts <= 4);
			int type;
			// The type is random below difficulty, its level is a random entry of that type's
			// enemyLevels row, and the flag is a random 0 or 1.
			Enemy.spawnEnemy(type = GameMidlet.randomInt(difficulty), pos[0], pos[1], enemyLevels[type][GameMidlet.randomInt(enemyLevels[type].length)], GameMidlet.randomInt(2));
			actors[actorCount - 1].spawnSprite = new SpriteAnimator(151);
			actors[actorCount - 1].spawnSprite.stopOnEnd = true;
		}
		// difficulty grows on odd wave values only, up to 10, and it bounds the random enemy
		// type.
		if ((wave + 1) % 2 == 0 && difficulty < 10)
		{
			// Example: the second wave starts with wave 1, so (1 + 1) % 2 == 0 raises difficulty
			// from 1 to 2; wave 2 leaves it unchanged.
			++difficulty;
		}
		// Adds two until maxActors is reached, so an odd gap overshoots by one.
		if (waveSize < maxActors)
		{
			waveSize += 2;
		}
	}

    /**
     * Clears everything a run keeps, so a new campaign level or endless game starts fresh. It does
     * not touch the level data, the weapon or the best scores.
     */
    private static void resetLevel() {
        GameMidlet.heldKeys = 0;
        GameMidlet.inputFlags = 0;
        Enemy.facing = 0;
        Enemy.playerHealth = 100;
        Enemy.deadSprite = null;
		Enemy.forwardSpeed = 0;
        Enemy.sideSpeed = 0;
        actorCount = 0;
        enemyShotCount = 0;
        bulletCount = 0;
        // -2 is the ready state; -1 would trigger a refill on the first tick.
        reloadTimer = -2;
        debrisCount = 0;
        killCount = 0;
        itemCount = 0;
        // decals needs at least maxDecals rows.
        for (int i = 0; i < maxDecals; i++) {
            // -9999 in [2] is the empty-slot marker that drawScene checks.
            decals[i][2] = -9999;
        }
        // ownedPerks needs at least 28 entries. perkCount restarts from zero below.
        for (int i = 0; i < 28; ++i)
        {
            ownedPerks[i] = false;
        }
        // -1 is idle for these two timers, whose tests use >= 0. The other timers use 0 and > 0.
        slowTimer = -1;
        freezeTimer = -1;

        speedFactor = 1;
        slowFactor = 1;
        powerTimer = 0;
        shieldTimer = 0;
        speedTimer = 0;

        speedPerkTimer = 0;
        // The first pick lowers this to 10 before it is ever used, so the second perk needs 1000 *
        // 10 / 4 = 2500.
        perkGrowth = 11;
        extraPerks = 0;
        minEnemies = 0;

        // burstSprites needs 20 entries, the ring size at which spawnBurst wraps.
        for (int i = 0; i < 20; ++i)
        {
            burstSprites[i].active = false;
        }
        nextBurstSlot = 0;
        bonusSpawnCounter = 0;
        score = 0;
        bombTimer = 0;
        frameReady = false;
        perkSoundPlayed = false;
        invertControls = false;
        levelDone = false;
        perkAvailable = false;
        perkBuffer = null;
        perkCount = 0;
        flashColor = 16711680;
        // Five rows, one for each effect key 0 to 4 that update passes to addTimedEffect.
        timedEffects = new short[][]{{-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}};
        effectCount = 0;
    }

    /**
     * Offers up to four random perks the player may take and sets up the menu and the first
     * description. It reuses perkBuffer when a choice was closed without a pick.
     */
    private static void showPerkChoice() {
        int count = 0;
        byte[] perks;

        // The cached choices are shown again on every reopen until resetLevel clears perkBuffer.
        if (perkBuffer != null) {
            count = (perks = perkBuffer).length;
        } else {
            perks = new byte[28];

			for (int i = 0; i < 28; ++i)
			{
				// Skips owned perks and those whose prerequisite is missing: 13 needs 12, 20 needs
				// 8 and 27 needs 26, and in endless mode 22 needs 19, 3 needs 17 and 14 needs 11.
				if (ownedPerks[i] || (i == 13 && !ownedPerks[12]) || (i == 20 && !ownedPerks[8]) || (i == 27 && !ownedPerks[26])
						|| (!campaignMode && i == 22 && !ownedPerks[19])
						|| (!campaignMode && i == 3 && !ownedPerks[17])
						|| (!campaignMode && i == 14 && !ownedPerks[11]))
				{
					continue;
				}
				perks[count] = (byte)i;
				++count;
			}

            // Shuffles with count random swaps. The first four entries then become the offer.
            for (int i = 0; i < count; i++) {
                int a1 = GameMidlet.randomInt(count);
                int a2 = GameMidlet.randomInt(count);
                byte tmp = perks[a1];
                perks[a1] = perks[a2];
                perks[a2] = tmp;
            }
            if (count > 4) {
                count = 4;
            }
            perkBuffer = new byte[count];
            System.arraycopy(perks, 0, perkBuffer, 0, count);
        }

        String[] labels = new String[count];
        int[] ids = new int[count];

        for (int i = 0; i < count; ++i) {
            byte id = perks[i];
            // Menu labels are "perk" plus the id, and the item values hold the ids that update
            // reads back.
            labels[i] = GameMidlet.getString(new StringBuffer().append("perk").append(id).toString());
            ids[i] = id;
        }

        GameMidlet.setMenu(labels, Config.smallGap, Screen.screenWidth >> 1, Config.perkMenuY, Config.panelWidth, Config.perkMenuHeight, true);


        GameMidlet.setItemValues(ids);
        GameMidlet.setWrappedText(Config.panelPad, Config.panelY, Config.panelWidth, Config.panelHeight, GameMidlet.getString(new StringBuffer().append("dperk").append(GameMidlet.getItemValue(0)).toString()), false, true);
    }

	/**
	 * Starts burst sprite `sprite` at a world point in the next of 20 slots, overwriting the
	 * oldest burst when all slots are busy. Slot 0 follows slot 19.
	 */
	public static void spawnBurst(int x, int y, int sprite)
	{
		burstPositions[nextBurstSlot][0] = (short) x;
		burstPositions[nextBurstSlot][1] = (short) y;
		burstSprites[nextBurstSlot].animIndex = sprite;
		burstSprites[nextBurstSlot].frameIndex = 0;
		burstSprites[nextBurstSlot].active = true;
		nextBurstSlot++;
		nextBurstSlot %= 20;
	}

	/**
	 * Builds the episode menu, centres it vertically and disables the locked episodes.
	 */
	private static void showEpisodeMenu()
	{
		String[] labels = new String[episodeCount];
		for (int i = 0; i < episodeCount; ++i)
		{
			labels[i] = new StringBuffer().append(GameMidlet.getString("episode")).append(" ").append(i + 1).toString();
		}

		int total;
		int offset;
		// The list is centred when it fits. Example: menuHeight 200 with 5 entries of 16 + 4
		// pixels gives a total of 100 and an offset of 50. The subtraction binds before >>.
		if ((total = labels.length * (GameMidlet.getFontHeight(0) + Config.smallGap)) > Config.menuHeight)
		{
			offset = 0;
		}
		else
		{
			offset = Config.menuHeight - total >> 1;
		}
		GameMidlet.setMenu(labels, Config.smallGap, Screen.screenWidth >> 1, Config.menuTop + offset, Config.menuWidth, Config.menuHeight, true);
		// Example: levelsPerEpisode 4 and maxLevelReached 5 leave episodes 0 and 1 enabled and
		// select episode 1.
		int selected = episodeCount - 1;
		// Entries are locked unless both cheatsEnabled and allLevelsUnlocked are true.
		if (!Screen.cheatsEnabled || !allLevelsUnlocked)
		{
			// Episode i stays enabled only while i <= maxLevelReached / levelsPerEpisode, and episode 0
			// never locks. The cursor goes to the entry just before the first locked one, or stays
			// on the last entry.
			for (int i = 1; i < episodeCount; ++i)
			{
				if (i <= maxLevelReached / levelsPerEpisode)
				{
					continue;
				}
				if (selected == episodeCount - 1)
				{
					selected = i - 1;
				}
				GameMidlet.setItemEnabled(i, false);
			}
		}
		GameMidlet.selectItem(selected);
	}

	/**
	 * Shows the levels of the episode that contains index, with item values holding absolute level
	 * ids, and disables levels past maxLevelReached.
	 */
	private static void showLevelMenu(int index)
	{
		int base;
		// Clamps to the last level. base is the first level of the episode, so levelsPerEpisode 5 and
		// index 12 give base 10.
		if (index >= episodeCount * levelsPerEpisode)
		{
			index = episodeCount * levelsPerEpisode - 1;

		}
		base = index / levelsPerEpisode * levelsPerEpisode;
		String[] labels = new String[levelsPerEpisode];
		int[] ids = new int[levelsPerEpisode];
		for (int i = 0; i < levelsPerEpisode; ++i)
		{
			labels[i] = new StringBuffer().append(GameMidlet.getString("level")).append(" ").append(i + 1).toString();
			ids[i] = base + i;
		}

		int total;
		int offset;
		if ((total = labels.length * (GameMidlet.getFontHeight(0) + Config.smallGap)) > Config.menuHeight)
		{
			offset = 0;
		}
		else
		{
			offset = Config.menuHeight - total >> 1;
		}
		GameMidlet.setMenu(labels, Config.smallGap, Screen.screenWidth >> 1, Config.menuTop + offset, Config.menuWidth, Config.menuHeight, true);
		GameMidlet.setItemValues(ids);
		// The cursor goes to the level before the first locked one, or else to the last. Example:
		// base 4, maxLevelReached 6 and 4 levels per episode enable ids 4 to 6 and select entry 2.
		int selected = levelsPerEpisode - 1;
		if (!Screen.cheatsEnabled || !allLevelsUnlocked)
		{
			for (int i = 0; i < levelsPerEpisode; ++i)
			{
				if (base + i <= maxLevelReached)
				{
					continue;
				}
				if (selected == levelsPerEpisode - 1)
				{
					selected = i - 1;
				}
				GameMidlet.setItemEnabled(i, false);
			}
		}
		GameMidlet.selectItem(selected);
	}

	/**
	 * Starts a reload of the current weapon. The refill itself happens in update when reloadTimer
	 * reaches -1.
	 */
	private static void reload()
	{
		GameMidlet.inputFlags &= ~0x2000;
		SettingsStore.playSound(3, false);
		// ownedPerks[9] and powerTimer > 0 each halve the delay, the same way shotCooldown is reduced.
		if (ownedPerks[9])
		{
			reloadTimer = weaponTable[weapon][2] >> 1;
		}
		else
		{
			reloadTimer = weaponTable[weapon][2];
		}
		// Example: a delay of 48 ticks halved by perk 9 gives 24, and power makes it 12.
		if (powerTimer > 0)
		{
			reloadTimer >>= 1;
		}
		int value;
		// Same test as in addBullet, here on the value under platformKey, which checkLevelConfig
		// stores, with a margin below 8 * tickMillis. A hit shows infoLines[1] as state 26.
		if ((value = GameMidlet.getInt(new String(GameMidlet.platformKey), 0)) > 0 && Math.abs(value - GameMidlet.computeCheck()) < GameMidlet.randomInt((int) (GameMidlet.tickMillis << 3)))
		{
			GameMidlet.setWrappedText(Config.headerX, Config.headerY, Config.headerWidth, Config.headerHeight, GameMidlet.infoLines[1], true, true);
			screenState = 26;
			creditsScreen = 26;
		}
		// Adds four type-3 bullets 100 units away along the four axes, each with its matching
		// direction code.
		if (ownedPerks[1])
		{
			addBullet(3, Enemy.playerX, Enemy.playerY - 100, 0);
			addBullet(3, Enemy.playerX + 100, Enemy.playerY, 2);
			addBullet(3, Enemy.playerX, Enemy.playerY + 100, 4);
			addBullet(3, Enemy.playerX - 100, Enemy.playerY, 6);
		}
	}

	// Draws a tile wrapped around the screen, splitting it where it crosses the right or bottom edge.
	private static void drawTilePiece(int x, int y, int w, int h, int tileX, int tileY)
	{
		if (bufferGraphics == null)
		{
			return;
		}

		// x and y are buffer coordinates and are first wrapped into the screen-sized range. tileX
		// and tileY place the decal sprite relative to the piece's top-left corner.
		int startX;
		if ((startX = x % Screen.screenWidth) < 0)
		{
			startX += Screen.screenWidth;
		}

		int startY;
		if ((startY = y % Screen.screenHeight) < 0)
		{
			startY += Screen.screenHeight;
		}

		// Example: width 240, startX 230 and w 20 give overflowX 10. That makes a piece at 230 of
		// width 10, then one at 240 that wraps to 0, with tileX 10 smaller.
		int overflowX = startX + w - Screen.screenWidth;
		int overflowY = startY + h - Screen.screenHeight;

		// A piece crossing the right edge is split in two. The overflow is drawn at Screen.screenWidth,
		// which the next call wraps to 0, and its tileX is moved left by the part already drawn so
		// the image continues. Each piece then fits, which ends the recursion.
		if (overflowX > 0)
		{
			drawTilePiece(startX, startY, w - overflowX, h, tileX, tileY);
			drawTilePiece(Screen.screenWidth, startY, overflowX, h, tileX - (w - overflowX), tileY);
			return;
		}
		if (overflowY > 0)
		{
			drawTilePiece(startX, startY, w, h - overflowY, tileX, tileY);
			drawTilePiece(startX, Screen.screenHeight, w, overflowY, tileX, tileY - (h - overflowY));
			return;
		}

		// The clip confines the redraw to the piece, so sprite parts outside it leave the buffer
		// untouched.
		bufferGraphics.setClip(startX, startY, w, h);
		SpriteAnimator.draw(bufferGraphics, startX + tileX, startY + tileY, decalAnim, decalFrame, Graphics.TOP | Graphics.LEFT, decalPalette);
		// Overlay frame 0 is drawn for decalAnim 0-3, 12-15, 48-51 and 72-75, and frame 1 for any
		// other value below 112.
		if (decalAnim < 112)
		{
			if ((decalAnim < 0 || decalAnim > 3) && (decalAnim < 12 || decalAnim > 15) && (decalAnim < 48 || decalAnim > 51) && (decalAnim < 72 || decalAnim > 75))
			{
				SpriteAnimator.draw(bufferGraphics, startX + tileX, startY + tileY, 121, 1, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}
			SpriteAnimator.draw(bufferGraphics, startX + tileX, startY + tileY, 121, 0, Graphics.TOP | Graphics.LEFT, 0);
		}
	}

	/**
	 * Paints the score screen header: a fill in 3303460, the colour blankBackground menus also
	 * use, a full-screen dialog titled "highscores", and the quest or waves subtitle.
	 */
	private static void drawOverlay(Graphics graphics)
	{
		String title = GameMidlet.getString("highscores");
		graphics.setColor(3303460);
		graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		// The height adds the arrow row and 6 pixels, which puts drawDialog's bottom bar at the
		// screen's bottom edge, so no arrow row is visible.
		drawDialog(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight + SpriteAnimator.getFrameHeight(158, 3, 0) + 6, false, GameMidlet.getTextWidth(0, title));
		GameMidlet.drawText(0, graphics, title, Screen.screenWidth >> 1, 0 + (GameMidlet.getFontHeight(0) + 4 >> 1), Graphics.HCENTER | Graphics.BASELINE);
		int y = 0 + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0) + Config.eighthPad;
		if (showQuestScores)
		{
			GameMidlet.drawText(0, graphics, GameMidlet.getString("quest"), Screen.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			GameMidlet.drawText(0, graphics, GameMidlet.getString("waves"), Screen.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void recordHighScore()
	{
		// Only a strictly higher value is recorded, against highScore in campaign mode and
		// wavesHighScore otherwise.
		if (campaignMode)
		{
			if (score > highScore)
			{
				// The assignment updates highScore before insertScore receives it, with
				// campaignMode choosing the list.
				GameMidlet.insertScore(highScore = score, campaignMode);
			}
		}
		else if (score > wavesHighScore)
		{
			GameMidlet.insertScore(wavesHighScore = score, campaignMode);
		}
	}

    /**
     * Draws one whole game frame: the wrapping background buffer, map markers, items, enemy shots,
     * player, actors, bullets, bursts, edge markers and HUD. It runs only once while frameReady
     * stays set. The flag is set before anything is drawn, so a flash frame also counts as drawn.
     */
    private static void drawScene(Graphics g) {
        if (frameReady) {
            return;
        }
        frameReady = true;
        // These locals describe the three strips uncovered by scrolling, each by world position,
        // size and source position in the wrap buffer: col for horizontal scroll, row for vertical
        // scroll, and corner where the two meet. Without scrolling they all stay 0, which disables
        // their decal tests below.
        int spanWidth = 0;
        int spanHeight = 0;
        int colX = 0;
        int colY = 0;
        int colWidth = 0;
        int colHeight = 0;
        int colSrcX = 0;
        int colSrcY = 0;
        int rowX = 0;
        int rowY = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int rowSrcX = 0;
        int rowSrcY = 0;
        int cornerX = 0;
        int cornerY = 0;
        int cornerWidth = 0;
        int cornerHeight = 0;
        int cornerSrcX = 0;
        int cornerSrcY = 0;
        int dirtySrcX = 0;
        int dirtySrcY = 0;

        // Every third positive bombTimer (3, 6, 9, ...) paints the screen white and skips
        // everything else, so nothing in the buffer moves that frame.
        if (bombTimer > 0 && bombTimer % 3 == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            return;
        }
        // The camera movement since the last frame. States that hold the scene copy the camera
        // into prevCamera, so this is zero there.
        int scrollDx = Enemy.cameraX - Enemy.prevCameraX;
        int scrollDy = Enemy.cameraY - Enemy.prevCameraY;
        // The background buffer wraps around; only the strips uncovered by scrolling are redrawn
        if (scrollDx != 0 || scrollDy != 0) {
            // The offset advances by the scroll and wraps. Example: 230 plus 20 on width 240 gives
            // 10.
            bgOffsetX = bgOffsetX + scrollDx;
            bgOffsetX = bgOffsetX % Screen.screenWidth;
            if (bgOffsetX < 0) {
                bgOffsetX += Screen.screenWidth;
            }
            bgOffsetY = bgOffsetY + scrollDy;
            bgOffsetY = bgOffsetY % Screen.screenHeight;
            if (bgOffsetY < 0) {
                bgOffsetY += Screen.screenHeight;
            }
            // Scrolling right and down: the new column is the right strip, scrollDx wide; the new
            // row is the bottom strip; and the corner is where they meet. Their buffer sources sit
            // just before the new offset, in the cells the old left and top edges used. Example:
            // width 240, scrollDx 4 and an offset of now 14 give a column at world x cameraX + 236
            // and buffer x 10.
            if (scrollDx >= 0 && scrollDy >= 0) {
                spanWidth = Screen.screenWidth - scrollDx;
                spanHeight = Screen.screenHeight - scrollDy;
                colX = Enemy.cameraX + spanWidth;
                colY = Enemy.cameraY;
                colWidth = scrollDx;
                colHeight = spanHeight;
                colSrcX = bgOffsetX - colWidth;
                colSrcY = bgOffsetY;
                rowX = Enemy.cameraX;
                rowY = Enemy.cameraY + spanHeight;
                rowWidth = spanWidth;
                rowHeight = Screen.screenHeight - spanHeight;
                rowSrcX = bgOffsetX;
                rowSrcY = bgOffsetY - rowHeight;
                cornerX = Enemy.cameraX + spanWidth;
                cornerY = Enemy.cameraY + spanHeight;
                cornerWidth = Screen.screenWidth - spanWidth;
                cornerHeight = Screen.screenHeight - spanHeight;
                cornerSrcX = bgOffsetX - cornerWidth;
                cornerSrcY = bgOffsetY - cornerHeight;
            } else if (scrollDx >= 0 && scrollDy < 0) {
                spanWidth = Screen.screenWidth - scrollDx;
                spanHeight = Screen.screenHeight + scrollDy;
                colX = Enemy.cameraX + spanWidth;
                colY = Enemy.prevCameraY;
                colWidth = scrollDx;
                colHeight = spanHeight;
                colSrcX = bgOffsetX - colWidth;
                colSrcY = bgOffsetY - colHeight;
                rowX = Enemy.cameraX;
                rowY = Enemy.cameraY;
                rowWidth = spanWidth;
                rowHeight = -scrollDy;
                rowSrcX = bgOffsetX;
                rowSrcY = bgOffsetY;
                cornerX = Enemy.cameraX + spanWidth;
                cornerY = Enemy.cameraY;
                cornerWidth = scrollDx;
                cornerHeight = -scrollDy;
                cornerSrcX = bgOffsetX - cornerWidth;
                cornerSrcY = bgOffsetY;
            } else if (scrollDx < 0 && scrollDy >= 0) {
                spanWidth = Screen.screenWidth + scrollDx;
                spanHeight = Screen.screenHeight - scrollDy;
                colX = Enemy.cameraX;
                colY = Enemy.cameraY;
                colWidth = -scrollDx;
                colHeight = spanHeight;
                colSrcX = bgOffsetX;
                colSrcY = bgOffsetY;
                rowX = Enemy.prevCameraX;
                rowY = Enemy.cameraY + spanHeight;
                rowWidth = spanWidth;
                rowHeight = scrollDy;
                rowSrcX = bgOffsetX - rowWidth;
                rowSrcY = bgOffsetY - rowHeight;
                cornerX = Enemy.cameraX;
                cornerY = Enemy.cameraY + spanHeight;
                cornerWidth = -scrollDx;
                cornerHeight = scrollDy;
                cornerSrcX = bgOffsetX;
                cornerSrcY = bgOffsetY - cornerHeight;
            } else {
                spanWidth = Screen.screenWidth + scrollDx;
                spanHeight = Screen.screenHeight + scrollDy;
                colX = Enemy.cameraX;
                colY = Enemy.prevCameraY;
                colWidth = -scrollDx;
                colHeight = spanHeight;
                colSrcX = bgOffsetX;
                colSrcY = bgOffsetY - colHeight;
                rowX = Enemy.prevCameraX;
                rowY = Enemy.cameraY;
                rowWidth = spanWidth;
                rowHeight = -scrollDy;
                rowSrcX = bgOffsetX - rowWidth;
                rowSrcY = bgOffsetY;
                cornerX = Enemy.cameraX;
                cornerY = Enemy.cameraY;
                cornerWidth = -scrollDx;
                cornerHeight = -scrollDy;
                cornerSrcX = bgOffsetX;
                cornerSrcY = bgOffsetY;
            }
            if (colWidth != 0 && colHeight != 0) {
                Enemy.drawTiles(colSrcX, colSrcY, colX, colY, colWidth, colHeight);
            }
            if (rowWidth != 0 && rowHeight != 0) {
                Enemy.drawTiles(rowSrcX, rowSrcY, rowX, rowY, rowWidth, rowHeight);
            }
            if (cornerWidth != 0 && cornerHeight != 0) {
                Enemy.drawTiles(cornerSrcX, cornerSrcY, cornerX, cornerY, cornerWidth, cornerHeight);
            }
        }
        // Redraw the pending dirty rectangle, clipped to the visible area
        if (boundsMaxX - boundsMinX > 0 && boundsMaxY - boundsMinY > 0) {
            if (boundsMinX < Enemy.cameraX) {
                boundsMinX = Enemy.cameraX;
            }
            if (boundsMinY < Enemy.cameraY) {
                boundsMinY = Enemy.cameraY;
            }
            if (boundsMaxX > Enemy.cameraX + Screen.screenWidth) {
                boundsMaxX = Enemy.cameraX + Screen.screenWidth;
            }
            if (boundsMaxY > Enemy.cameraY + Screen.screenHeight) {
                boundsMaxY = Enemy.cameraY + Screen.screenHeight;
            }
            spanWidth = boundsMaxX - boundsMinX;
            spanHeight = boundsMaxY - boundsMinY;
            if (spanWidth > 0 && spanHeight > 0) {
                dirtySrcX = bgOffsetX + boundsMinX - Enemy.cameraX;
                dirtySrcY = bgOffsetY + boundsMinY - Enemy.cameraY;
                Enemy.drawTiles(dirtySrcX, dirtySrcY, boundsMinX, boundsMinY, spanWidth, spanHeight);
            }
        }
        // maxDecals is used as the number of decal slots. A slot whose [2] is -9999 is empty.
        for (int index = 0; index < maxDecals; ++index) {
            if (decals[index][2] != -9999) {
                int screenX = decals[index][0] - Enemy.cameraX;
                int screenY = decals[index][1] - Enemy.cameraY;
                // The 20-pixel margin keeps markers that overhang the screen edge in play. The
                // same margin is used for items, enemy shots, bullets and bursts below.
                if (screenX >= -20 && screenX <= Screen.screenWidth + 20 && screenY >= -20 && screenY <= Screen.screenHeight + 20) {
                    // A negative radius marks a spawn whose whole area must be redrawn
                    boolean revealed = false;
                    if (decals[index][3] < 0) {
                        revealed = true;
                        decals[index][3] = (short) -decals[index][3];
                    }
                    if (index >= decorationCount) {
                        // For slots at or above decorationCount, [2] packs animation and palette as
                        // animation*10 + palette. Example: 123 gives animation 12 and palette 3.
                        decalAnim = decals[index][2] / 10;
                        decalPalette = decals[index][2] % 10;
                        // Packed slots show the last frame of their animation.
                        decalFrame = SpriteAnimator.frames[decalAnim].length - 1;
                    } else {
                        // Slots below decorationCount always use sprite set 150, with [2] as the frame.
                        decalAnim = 150;
                        decalFrame = decals[index][2];
                        decalPalette = 0;
                    }
                    short decalX = decals[index][0];
                    short decalY = decals[index][1];
                    short radius = decals[index][3];
                    // A revealed decal is redrawn over its whole on-screen box once, and its
                    // radius is stored positive again.
                    if (revealed) {
                        if (screenX >= -radius && screenX <= Screen.screenWidth + radius
                                && screenY >= -radius && screenY <= Screen.screenHeight + radius) {
                            int left = decalX - radius;
                            if (left < Enemy.cameraX) {
                                left = Enemy.cameraX;
                            }
                            int top = decalY - radius;
                            if (top < Enemy.cameraY) {
                                top = Enemy.cameraY;
                            }
                            int right = decalX + radius;
                            if (right > Enemy.cameraX + Screen.screenWidth) {
                                right = Enemy.cameraX + Screen.screenWidth;
                            }
                            int bottom = decalY + radius;
                            if (bottom > Enemy.cameraY + Screen.screenHeight) {
                                bottom = Enemy.cameraY + Screen.screenHeight;
                            }
                            drawTilePiece(bgOffsetX + (left - Enemy.cameraX), bgOffsetY + (top - Enemy.cameraY), right - left, bottom - top, decalX - left, decalY - top);
                        }
                    } else {
                        // A known decal is redrawn only where its box meets a strip or the dirty
                        // rectangle, the areas Enemy.drawTiles has just redrawn. Elsewhere the
                        // buffer still holds it.
                        if (colWidth != 0 && colHeight != 0 && decalX >= colX - radius && decalX <= colX + colWidth + radius
                                && decalY >= colY - radius && decalY <= colY + colHeight + radius) {
                            int left = decalX - radius;
                            if (left < colX) {
                                left = colX;
                            }
                            int top = decalY - radius;
                            if (top < colY) {
                                top = colY;
                            }
                            int right = decalX + radius;
                            if (right > colX + colWidth) {
                                right = colX + colWidth;
                            }
                            int bottom = decalY + radius;
                            if (bottom > colY + colHeight) {
                                bottom = colY + colHeight;
                            }
                            // Each call maps the clipped box back to buffer space through the
                            // strip's source and passes the decal's offset from the box corner as
                            // tileX and tileY.
                            drawTilePiece(colSrcX + (left - colX), colSrcY + (top - colY), right - left, bottom - top, decalX - left, decalY - top);
                        }
                        if (rowWidth != 0 && rowHeight != 0 && decalX >= rowX - radius && decalX <= rowX + rowWidth + radius
                                && decalY >= rowY - radius && decalY <= rowY + rowHeight + radius) {
                            int left = decalX - radius;
                            if (left < rowX) {
                                left = rowX;
                            }
                            int top = decalY - radius;
                            if (top < rowY) {
                                top = rowY;
                            }
                            int right = decalX + radius;
                            if (right > rowX + rowWidth) {
                                right = rowX + rowWidth;
                            }
                            int bottom = decalY + radius;
                            if (bottom > rowY + rowHeight) {
                                bottom = rowY + rowHeight;
                            }
                            drawTilePiece(rowSrcX + (left - rowX), rowSrcY + (top - rowY), right - left, bottom - top, decalX - left, decalY - top);
                        }
                        if (cornerWidth != 0 && cornerHeight != 0 && decalX >= cornerX - radius && decalX <= cornerX + cornerWidth + radius
                                && decalY >= cornerY - radius && decalY <= cornerY + cornerHeight + radius) {
                            int left = decalX - radius;
                            if (left < cornerX) {
                                left = cornerX;
                            }
                            int top = decalY - radius;
                            if (top < cornerY) {
                                top = cornerY;
                            }
                            int right = decalX + radius;
                            if (right > cornerX + cornerWidth) {
                                right = cornerX + cornerWidth;
                            }
                            int bottom = decalY + radius;
                            if (bottom > cornerY + cornerHeight) {
                                bottom = cornerY + cornerHeight;
                            }
                            drawTilePiece(cornerSrcX + (left - cornerX), cornerSrcY + (top - cornerY), right - left, bottom - top, decalX - left, decalY - top);
                        }
                        if (spanWidth > 0 && spanHeight > 0 && decalX >= boundsMinX - radius && decalX <= boundsMaxX + radius
                                && decalY >= boundsMinY - radius && decalY <= boundsMaxY + radius) {
                            int left = decalX - radius;
                            if (left < boundsMinX) {
                                left = boundsMinX;
                            }
                            int top = decalY - radius;
                            if (top < boundsMinY) {
                                top = boundsMinY;
                            }
                            int right = decalX + radius;
                            if (right > boundsMaxX) {
                                right = boundsMaxX;
                            }
                            int bottom = decalY + radius;
                            if (bottom > boundsMaxY) {
                                bottom = boundsMaxY;
                            }
                            drawTilePiece(dirtySrcX + (left - boundsMinX), dirtySrcY + (top - boundsMinY), right - left, bottom - top, decalX - left, decalY - top);
                        }
                    }
                } else if (index >= decorationCount) {
                    // Only slots at or above decorationCount are freed once they leave the view. Lower
                    // slots stay for the whole level.
                    decals[index][2] = -9999;
                }
            }
        }
        if (backgroundImage != null) {
            // The buffer wraps, so four copies are needed to fill the screen. Example: bgOffsetX
            // 30 on width 240 puts copies at x -30 and x 210.
            g.drawImage(backgroundImage, -bgOffsetX, -bgOffsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, Screen.screenWidth - bgOffsetX, -bgOffsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, -bgOffsetX, Screen.screenHeight - bgOffsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, Screen.screenWidth - bgOffsetX, Screen.screenHeight - bgOffsetY, Graphics.TOP | Graphics.LEFT);
        } else if (Enemy.tileImage != null) {
            int tileOffsetX = Enemy.cameraX % Enemy.tileSize;
            int tileOffsetY = Enemy.cameraY % Enemy.tileSize;
            int columns = (tileOffsetX + Screen.screenWidth) / Enemy.tileSize;
            if ((tileOffsetX + Screen.screenWidth) % Enemy.tileSize > 0) {
                ++columns;
            }
            int rows = (tileOffsetY + Screen.screenHeight) / Enemy.tileSize;
            if ((tileOffsetY + Screen.screenHeight) % Enemy.tileSize > 0) {
                ++rows;
            }
            int drawX = -tileOffsetX;
            int drawY = -tileOffsetY;
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < columns; ++col) {
                    g.drawImage(Enemy.tileImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    drawX += Enemy.tileSize;
                }
                drawX = -tileOffsetX;
                drawY += Enemy.tileSize;
            }
            // With no buffer, the fixed decal slots below decorationCount are drawn directly over the
            // tiles.
            for (int index = 0; index < maxDecals; ++index) {
                int screenX = decals[index][0] - Enemy.cameraX;
                int screenY = decals[index][1] - Enemy.cameraY;
                if (screenX >= -20 && screenX <= Screen.screenWidth + 20 && screenY >= -20 && screenY <= Screen.screenHeight + 20 && index < decorationCount) {
                    SpriteAnimator.draw(g, screenX, screenY, 150, decals[index][2], Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        } else {
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (Enemy.colors.length > Enemy.tileSet) {
                g.setColor(Enemy.colors[Enemy.tileSet]);
            } else {
                g.setColor(3303460);
            }
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        if (campaignMode) {
            int pathX;
            int pathY;
            if (headingToItem) {
                pathX = items[targetItem][1];
                pathY = items[targetItem][2];
            } else {
                pathX = path[pathIndex][0];
                pathY = path[pathIndex][1];
            }
            // Dotted trail from the target to the player, one dot every 27 pixels
            while (Math.abs(pathX - Enemy.playerX) > 27 || Math.abs(pathY - Enemy.playerY) > 27) {
                int dotX = pathX - Enemy.cameraX;
                int dotY = pathY - Enemy.cameraY;
                if (dotX >= 0 && dotX <= Screen.screenWidth && dotY >= 0 && dotY <= Screen.screenHeight) {
                    SpriteAnimator.draw(g, dotX, dotY, 159, 0, Graphics.TOP | Graphics.LEFT, 0);
                }
                // Example: a target 100 units right of the player gives dots at 100, 73 and 46 and
                // stops at 19.
                if (pathX < Enemy.playerX - 27) {
                    pathX += 27;
                } else if (pathX > Enemy.playerX + 27) {
                    pathX -= 27;
                } else {
                    pathX = Enemy.playerX;
                }
                if (pathY < Enemy.playerY - 27) {
                    pathY += 27;
                } else if (pathY > Enemy.playerY + 27) {
                    pathY -= 27;
                } else {
                    pathY = Enemy.playerY;
                }
            }

            // path rows are x, y and a flag. A nonzero flag selects frame 1 of sprite set 159
            // instead of frame 0.
            if (!headingToItem && path[pathIndex][2] != 0) {
                SpriteAnimator.draw(g, path[pathIndex][0] - Enemy.cameraX, path[pathIndex][1] - Enemy.cameraY, 159, 1, Graphics.TOP | Graphics.LEFT, 0);
            }
            if (!headingToItem && pathIndex < path.length - 1) {
                int lastIndex;
                // At most the next two waypoints are shown, capped at the last row of path.
                if ((lastIndex = pathIndex + 2) > path.length - 1) {
                    lastIndex = path.length - 1;
                }
                for (int step = 0; step < (lastIndex - pathIndex); ++step) {
                    int nextX = path[pathIndex + step + 1][0];
                    int nextY = path[pathIndex + step + 1][1];
                    if (path[pathIndex + step + 1][2] != 0) {
                        SpriteAnimator.draw(g, nextX - Enemy.cameraX, nextY - Enemy.cameraY, 159, 1, Graphics.TOP | Graphics.LEFT, 0);
                    } else {
                        SpriteAnimator.draw(g, nextX - Enemy.cameraX, nextY - Enemy.cameraY, 159, 0, Graphics.TOP | Graphics.LEFT, 0);
                    }
                    // Dots run from each upcoming waypoint back toward the previous one, in the
                    // same 27-pixel steps.
                    while (Math.abs(nextX - path[pathIndex + step][0]) > 27 || Math.abs(nextY - path[pathIndex + step][1]) > 27) {
                        int dotX = nextX - Enemy.cameraX;
                        int dotY = nextY - Enemy.cameraY;
                        if (dotX >= 0 && dotX <= Screen.screenWidth && dotY >= 0 && dotY <= Screen.screenHeight) {
                            SpriteAnimator.draw(g, dotX, dotY, 159, 0, Graphics.TOP | Graphics.LEFT, 0);
                        }
                        if (nextX < path[pathIndex + step][0] - 27) {
                            nextX += 27;
                        } else if (nextX > path[pathIndex + step][0] + 27) {
                            nextX -= 27;
                        } else {
                            nextX = path[pathIndex + step][0];
                        }
                        if (nextY < path[pathIndex + step][1] - 27) {
                            nextY += 27;
                        } else if (nextY > path[pathIndex + step][1] + 27) {
                            nextY -= 27;
                        } else {
                            nextY = path[pathIndex + step][1];
                        }
                    }
                }
            }
        }

        for (int index = 0; index < itemCount; ++index) {
            int screenX = items[index][1] - Enemy.cameraX;
            int screenY = items[index][2] - Enemy.cameraY;
            if (screenX >= -20 && screenX <= Screen.screenWidth + 20 && screenY >= -20 && screenY <= Screen.screenHeight + 20) {
                // A negative [0] means the cursor animation is still playing on this item. When
                // itemDropSprite goes inactive, the sign is flipped so the item is drawn as a static
                // icon from then on.
                if (items[index][0] < 0) {
                    SpriteAnimator.drawAnimated(g, itemDropSprite, screenX, screenY, 0, 0);
                    if (!itemDropSprite.active) {
                        items[index][0] = (short) (-items[index][0]);
                    }
                } else {
                    // The static icon is the last frame of sprite 122 behind frame items[0] of
                    // sprite 145. Weapon kinds 10 and up share their frames with the HUD weapon
                    // icon.
                    SpriteAnimator.draw(g, screenX, screenY, 122, SpriteAnimator.frames[122].length - 1, Graphics.TOP | Graphics.LEFT, 0);
                    SpriteAnimator.draw(g, screenX, screenY, 145, items[index][0], Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }
        for (int index = 0; index < enemyShotCount; ++index) {
            int screenX = enemyShots[index][1] - Enemy.cameraX;
            int screenY = enemyShots[index][2] - Enemy.cameraY;
            if (screenX >= -20 && screenX <= Screen.screenWidth + 20 && screenY >= -20 && screenY <= Screen.screenHeight + 20) {
                SpriteAnimator.drawAnimated(g, enemyShotSprites[index], screenX, screenY, 0, 0);
            } else {
                // Off screen: swap with the last entry and drop it
                if (index < enemyShotCount - 1) {
                    short[] tmp = enemyShots[index];
                    enemyShots[index] = enemyShots[enemyShotCount - 1];
                    enemyShots[enemyShotCount - 1] = tmp;
                    SpriteAnimator tmpEnt = enemyShotSprites[index];
                    enemyShotSprites[index] = enemyShotSprites[enemyShotCount - 1];
                    enemyShotSprites[enemyShotCount - 1] = tmpEnt;
                    --index;
                }
                --enemyShotCount;
            }
        }

        // The player is drawn after the background, path, items and enemy shots, and before the
        // actors, bullets and bursts.
        Enemy.drawPlayer(g);

        // The sound flags and edge counters are reset right before the actor loop, and the marker
        // code below draws from what the actors leave in the counters.
        playsAlarm = false;
        playsAmbience = false;
        offscreenBottomCount = 0;
        offscreenTopCount = 0;
        offscreenRightCount = 0;
        offscreenLeftCount = 0;
        for (int index = 0; index < actorCount; ++index) {
            actors[index].draw(g);
        }
        // Bullets beyond the 20-pixel margin are removed at once, with both arrays swapped as for
        // enemy shots.
        for (int index = 0; index < bulletCount; ++index) {
            int screenX = bullets[index][1] - Enemy.cameraX;
            int screenY = bullets[index][2] - Enemy.cameraY;
            if (screenX >= -20 && screenX <= Screen.screenWidth + 20 && screenY >= -20 && screenY <= Screen.screenHeight + 20) {
                SpriteAnimator.drawAnimated(g, bulletSprites[index], screenX, screenY, 0, 0);
                // A bullet with [9] below zero is drawn one last time and then removed by the
                // same swap-with-last scheme.
                if (bullets[index][9] < 0) {
                    if (index < bulletCount - 1) {
                        short[] tmp = bullets[index];
                        bullets[index] = bullets[bulletCount - 1];
                        bullets[bulletCount - 1] = tmp;
                        SpriteAnimator tmpEnt = bulletSprites[index];
                        bulletSprites[index] = bulletSprites[bulletCount - 1];
                        bulletSprites[bulletCount - 1] = tmpEnt;
                        --index;
                    }
                    --bulletCount;
                }
            } else {
                if (index < bulletCount - 1) {
                    short[] tmp = bullets[index];
                    bullets[index] = bullets[bulletCount - 1];
                    bullets[bulletCount - 1] = tmp;
                    SpriteAnimator tmpEnt = bulletSprites[index];
                    bulletSprites[index] = bulletSprites[bulletCount - 1];
                    bulletSprites[bulletCount - 1] = tmpEnt;
                    --index;
                }
                --bulletCount;
            }
        }
        // Burst sprites sit in a fixed 20 slots. One that leaves the view is switched off rather
        // than moved.
        for (int index = 0; index < 20; ++index) {
            if (burstSprites[index].active) {
                int screenX = burstPositions[index][0] - Enemy.cameraX;
                int screenY = burstPositions[index][1] - Enemy.cameraY;
                if (screenX >= -20 && screenX <= Screen.screenWidth + 20 && screenY >= -20 && screenY <= Screen.screenHeight + 20) {
                    SpriteAnimator.drawAnimated(g, burstSprites[index], screenX, screenY, 0, 0);
                } else {
                    burstSprites[index].active = false;
                }
            }
        }

        g.setColor(flashColor);

        // Each slot packs offset x, offset y, speed x and speed y as four bytes
        for (int index = 0; index < debrisCount; ++index) {
            // Each of the five dots moves by its speed with byte wraparound, starting from offset
            // 0 as addDebris packs it. [2] starts at 5 and the burst is removed when it drops
            // below 0, so it is drawn six times.
            for (int slot = 3; slot < 8; ++slot) {
                byte dotX = (byte) ((debris[index][slot] & 0xFF000000) >> 24);
                byte dotY = (byte) ((debris[index][slot] & 0xFF0000) >> 16);
                byte dotDx = (byte) ((debris[index][slot] & 0xFF00) >> 8);
                byte dotDy = (byte) (debris[index][slot] & 0xFF);
                g.fillRect(debris[index][0] + dotX - Enemy.cameraX, debris[index][1] + dotY - Enemy.cameraY, 2, 2);
                debris[index][slot] = ((dotX + dotDx) & 0xFF) << 24 | ((dotY + dotDy) & 0xFF) << 16 | (dotDx & 0xFF) << 8 | dotDy & 0xFF;
            }
            --debris[index][2];
            if (debris[index][2] < 0) {
                if (index < debrisCount - 1) {
                    int[] tmp = debris[index];
                    debris[index] = debris[debrisCount - 1];
                    debris[debrisCount - 1] = tmp;
                    --index;
                }
                --debrisCount;
            }
        }
        // The chooser frames the target item with a square as wide as an item icon.
        if (screenState == 10) {
            g.setColor(16777215);
            int frameWidth = SpriteAnimator.getFrameWidth(145, 0, 0);
            g.drawRect(items[targetItem][1] - frameWidth / 2 - Enemy.cameraX, items[targetItem][2] - frameWidth / 2 - Enemy.cameraY, frameWidth, frameWidth);
            GameMidlet.drawWrappedText(g);
        }

        // Edge indicators: up to three markers per screen side
        if (offscreenLeftCount > 0) {
            // One to three hidden actors on a side show one marker, four to six show two, and more
            // show three. The marker is advanced once per frame, so all copies show the same
            // frame.
            if (offscreenLeftCount <= 3) {
                SpriteAnimator.drawAnimated(g, leftEdgeMarker, 0, Screen.screenHeight >> 1, 0, 0);
                SpriteAnimator.advance(leftEdgeMarker);
            } else if (offscreenLeftCount <= 6) {
                SpriteAnimator.drawAnimated(g, leftEdgeMarker, 0, Screen.screenHeight / 3, 0, 0);
                SpriteAnimator.drawAnimated(g, leftEdgeMarker, 0, Screen.screenHeight * 2 / 3, 0, 0);
                SpriteAnimator.advance(leftEdgeMarker);
            } else {
                SpriteAnimator.drawAnimated(g, leftEdgeMarker, 0, Screen.screenHeight >> 2, 0, 0);
                SpriteAnimator.drawAnimated(g, leftEdgeMarker, 0, Screen.screenHeight >> 1, 0, 0);
                SpriteAnimator.drawAnimated(g, leftEdgeMarker, 0, (Screen.screenHeight >> 2) * 3, 0, 0);
                SpriteAnimator.advance(leftEdgeMarker);
            }
        }
        if (offscreenTopCount > 0) {
            if (offscreenTopCount <= 3) {
                SpriteAnimator.drawAnimated(g, topEdgeMarker, Screen.screenWidth >> 1, 36, 0, 0);
                SpriteAnimator.advance(topEdgeMarker);
            } else if (offscreenTopCount <= 6) {
                SpriteAnimator.drawAnimated(g, topEdgeMarker, Screen.screenWidth / 3, 36, 0, 0);
                SpriteAnimator.drawAnimated(g, topEdgeMarker, Screen.screenWidth * 2 / 3, 36, 0, 0);
                SpriteAnimator.advance(topEdgeMarker);
            } else {
                SpriteAnimator.drawAnimated(g, topEdgeMarker, Screen.screenWidth >> 2, 36, 0, 0);
                SpriteAnimator.drawAnimated(g, topEdgeMarker, Screen.screenWidth >> 1, 36, 0, 0);
                SpriteAnimator.drawAnimated(g, topEdgeMarker, (Screen.screenWidth >> 2) * 3, 36, 0, 0);
                SpriteAnimator.advance(topEdgeMarker);
            }
        }
        if (offscreenRightCount > 0) {
            if (offscreenRightCount <= 3) {
                SpriteAnimator.drawAnimated(g, rightEdgeMarker, Screen.screenWidth, Screen.screenHeight >> 1, 0, 0);
                SpriteAnimator.advance(rightEdgeMarker);
            } else if (offscreenRightCount <= 6) {
                SpriteAnimator.drawAnimated(g, rightEdgeMarker, Screen.screenWidth, Screen.screenHeight / 3, 0, 0);
                SpriteAnimator.drawAnimated(g, rightEdgeMarker, Screen.screenWidth, Screen.screenHeight * 2 / 3, 0, 0);
                SpriteAnimator.advance(rightEdgeMarker);
            } else {
                SpriteAnimator.drawAnimated(g, rightEdgeMarker, Screen.screenWidth, Screen.screenHeight >> 2, 0, 0);
                SpriteAnimator.drawAnimated(g, rightEdgeMarker, Screen.screenWidth, Screen.screenHeight >> 1, 0, 0);
                SpriteAnimator.drawAnimated(g, rightEdgeMarker, Screen.screenWidth, (Screen.screenHeight >> 2) * 3, 0, 0);
                SpriteAnimator.advance(rightEdgeMarker);
            }
        }
        if (offscreenBottomCount > 0) {
            if (offscreenBottomCount <= 3) {
                SpriteAnimator.drawAnimated(g, bottomEdgeMarker, Screen.screenWidth >> 1, Screen.screenHeight, 0, 0);
                SpriteAnimator.advance(bottomEdgeMarker);
            } else if (offscreenBottomCount <= 6) {
                SpriteAnimator.drawAnimated(g, bottomEdgeMarker, Screen.screenWidth / 3, Screen.screenHeight, 0, 0);
                SpriteAnimator.drawAnimated(g, bottomEdgeMarker, Screen.screenWidth * 2 / 3, Screen.screenHeight, 0, 0);
                SpriteAnimator.advance(bottomEdgeMarker);
            } else {
                SpriteAnimator.drawAnimated(g, bottomEdgeMarker, Screen.screenWidth >> 2, Screen.screenHeight, 0, 0);
                SpriteAnimator.drawAnimated(g, bottomEdgeMarker, Screen.screenWidth >> 1, Screen.screenHeight, 0, 0);
                SpriteAnimator.drawAnimated(g, bottomEdgeMarker, (Screen.screenWidth >> 2) * 3, Screen.screenHeight, 0, 0);
                SpriteAnimator.advance(bottomEdgeMarker);
            }
        }

        // HUD frame pieces. The second is placed at the first one's width.
        SpriteAnimator.draw(g, 0, 0, 146, 0, Graphics.TOP | Graphics.LEFT, 0);
        SpriteAnimator.draw(g, SpriteAnimator.getExtentWidth(146, 0, 0), 0, 147, 0, Graphics.TOP | Graphics.LEFT, 0);
        // The icon shows whenever reloadTimer is negative. Otherwise it shows on two ticks of every
        // four (remainder 0 or 3).
        if (reloadTimer < 0 || reloadTimer % 4 == 0 || (reloadTimer + 1) % 4 == 0) {
            SpriteAnimator.draw(g, 78, 14, 145, 10 + weapon, Graphics.TOP | Graphics.LEFT, 0);
        }
        // hudDigits holds cells indexed by digit. The clip shows one cell, and the image is
        // shifted left by digit cells. Example: ammo 27 with digitWidth 8 draws the 7 cell at x
        // 109 and the 2 cell at x 100.
        int digit = ammo % 10;
        g.setClip(109, 17, Config.digitWidth, 20);
        g.drawImage(hudDigits, 109 - digit * Config.digitWidth, 17, Graphics.TOP | Graphics.LEFT);
        int tens;
        // The tens digit sits one cell plus one pixel to the left and is drawn only when ammo
        // is 10 or more.
        if ((tens = ammo / 10) > 0) {
            g.setClip(109 - Config.digitWidth - 1, 17, Config.digitWidth, 20);
            g.drawImage(hudDigits, 109 - Config.digitWidth - 1 - tens * Config.digitWidth, 17, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(0);
        // Black covers the missing part of the 35-pixel health bar. Example: health 60 leaves 21
        // pixels and covers 14. Below 30 health the whole bar is covered on alternating spans of 5
        // frames, so it blinks.
        if (Enemy.playerHealth < 30 && (frameCount / 5 % 2 == 0L)) {
            g.fillRect(6, 7, 35, 7);
        } else {
            g.fillRect(6 + Enemy.playerHealth * 35 / 100, 7, 35 - Enemy.playerHealth * 35 / 100, 7);
        }
        int progress;
        if (perkThreshold == 0) {
            // With no bonus running the 67-pixel bar fills over 1000 time units. Example:
            // score 500 gives 33 px.
            progress = 67 * score / 1000;
        } else {
            // Between perks the bar measures the score from the last threshold to the next.
            // Example: threshold 1000 with perkGrowth 10 makes the next one 2500, so a score of
            // 1750 fills 67 * 750 / 1500 = 33 pixels.
            progress = 67 * (score - perkThreshold) / (perkThreshold * perkGrowth / 4 - perkThreshold);
            if (progress < 0) {
                progress = 0;
            }
        }
        g.fillRect(130 + progress, 4, 67 - progress, 2);
        // Each timed effect draws a frame icon, its key's icon from sprite 124 and a 35-pixel bar,
        // stacked 28 pixels apart starting at y 52.
        int effectY = 52;
        for (int effect = 0; effect < effectCount; effect++) {
            SpriteAnimator.draw(g, 24, effectY, 123, 0, Graphics.TOP | Graphics.LEFT, 0);
            SpriteAnimator.draw(g, 24, effectY, 124, timedEffects[effect][0], Graphics.TOP | Graphics.LEFT, 0);
            // timedEffects rows are icon frame, current value and maximum. The maximum must be
            // nonzero. Example: 3 of 6 fills 17 of 35 px.
            int barFill = timedEffects[effect][1] * 35 / timedEffects[effect][2];
            g.fillRect(38 + barFill, effectY + 0, 35 - barFill, 2);
            effectY += 28;
        }
        // Buttons appear only while the player is alive, or while the screen is active and godMode,
        // and never in states 8 to 11.
        if ((Enemy.playerHealth > 0 || (Screen.cheatsEnabled && godMode)) && screenState != 9
                && screenState != 8 && screenState != 10 && screenState != 11) {
            if (perkAvailable) {
                // The perk button's icon sets 0x200 and the pickup button's icon sets 0x1000, the
                // bits the play tick reads.
                drawButton(g, Config.perkButtonX, Config.bottomY, 72, 26, true);
                GameMidlet.drawText(0, g, GameMidlet.getString("pickperk"),
                        Config.perkButtonX + 36, Screen.screenHeight - 28, Graphics.HCENTER | Graphics.BASELINE);
            }
            if (campaignMode && visibleItemCount > 0) {
                drawButton(g, Config.pickupButtonX, Config.bottomY, 72, 26, false);
                GameMidlet.drawText(0, g, GameMidlet.getString("bonus_pickup"),
                        Config.pickupButtonX + 36, Screen.screenHeight - 28, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

  /**
   * Draws the framed perk panel: the top half holds a title bar and a strip of sprite 158 frame 0
   * tiles, the lower half a raised box, and the bottom corners the left and right arrows. A tap
   * near the left arrow sets 0x100, and near the right one 0x200.
   */
  private static void drawPanel(Graphics g, int x, int y, int w, int h) {
    int backW = SpriteAnimator.getFrameWidth(158, 0, 0);
    int backH = SpriteAnimator.getFrameHeight(158, 0, 0);
    int arrowW = SpriteAnimator.getFrameWidth(158, 3, 0);
    int arrowH = SpriteAnimator.getFrameHeight(158, 3, 0);
    g.setColor(0);
    g.fillRect(x + 3, y + 13 + backH, w - 6, (h / 2) - (13 + backH));
    int tx = x + 3;
    int ty = y + 13;
    // One tile more than fits is drawn, so the clipped strip has no gap at its right end.
    int count = ((w - 6) / backW) + 1;
    g.setClip(tx, ty, w - 6, (h / 2) + backH);
    for(int idx = 0; idx < count; ++idx) {
        SpriteAnimator.draw(g, tx, ty, 158, 0, Graphics.TOP | Graphics.LEFT, 0);
        SpriteAnimator.draw(g, tx, y + (h / 2), 158, 0, Graphics.TOP | Graphics.LEFT, 0);
        tx += backW;
    }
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
    g.fillRect(x, y + (h / 2) + backH, w, (h / 2) - (arrowH + backH + 2));
    g.setColor(0);
    g.fillRect(x + 6, y + (h / 2) + backH + 6, w - 12, (h / 2) - (backH + arrowH + 14));
    g.setColor(5000268);
    g.fillRect(x + 4, y + (h / 2) + backH + 4, 2, (h / 2) - (backH + arrowH + 11));
    g.fillRect((x + 6), y + (h / 2) + backH + 4, w - 12, 2);
    g.setColor(10526880);
    g.fillRect((x + w) - 6, y + (h / 2) + backH + 4, 2, (h / 2) - (backH + arrowH + 11));
    g.fillRect(x + 6, (y + h) - arrowH - 9, w - 12, 2);
    g.fillRect(x + 5, (y + h) - arrowH - 8, 1, 1);
    g.setColor(5000268);
    g.fillRect((x + w) - 6, y + (h / 2) + backH + 4, 1, 1);
    g.setColor(7368816);
    g.fillRect(x, (y + h) - arrowH - 3, arrowW + 10, arrowH + 3);
    g.fillRect(((x + w) - (arrowW + 10)), (y + h) - arrowH - 3, arrowW + 10, arrowH + 3);
    SpriteAnimator.draw(g, x + 6, (y + h) - arrowH - 2, 158, 4, Graphics.TOP | Graphics.LEFT, 0);
    SpriteAnimator.draw(g, (x + w) - arrowW - 5, (y + h) - arrowH - 2, 158, 3, Graphics.TOP | Graphics.LEFT, 0);
    // A tap near an arrow icon raises its input flag and consumes the tap
    if(GameMidlet.touchPending) {
        int xOff = SpriteAnimator.getMaxSpriteWidth(158, 4, 0);
        int yOff = SpriteAnimator.getMaxSpriteHeight(158, 4, 0);
        // The hit box reaches one icon size left of and above the icon's corner, and two sizes
        // right and down.
        if(GameMidlet.touchX >= x + 6 - xOff && GameMidlet.touchX <= x + 6 + (xOff << 1) && GameMidlet.touchY >= ((y + h) - arrowH - 2) - yOff && GameMidlet.touchY <= ((y + h) - arrowH - 2) + (yOff << 1)) {
            GameMidlet.inputFlags |= 1 << 8;
            GameMidlet.touchPending = false;
        }
    }

    if(GameMidlet.touchPending) {
        int xOff = SpriteAnimator.getMaxSpriteWidth(158, 3, 0);
        int yOff = SpriteAnimator.getMaxSpriteHeight(158, 3, 0);
        if(GameMidlet.touchX >= ((x + w) - arrowW - 5) - xOff && GameMidlet.touchX <= ((x + w) - arrowW - 5) + (xOff << 1) && GameMidlet.touchY >= ((y + h) - arrowH - 2) - yOff && GameMidlet.touchY <= ((y + h) - arrowH - 2) + (yOff << 1)) {
            GameMidlet.inputFlags |= 1 << 9;
            GameMidlet.touchPending = false;
        }
    }
    g.setColor(3947580);
    g.drawLine(x, y + h, x + arrowW + 10, y + h);
    g.drawLine(x + arrowW + 10, y + h, x + arrowW + 10, (y + h) - arrowH - 3);
    g.drawLine(x + arrowW + 10, (y + h) - arrowH - 3, ((x + w) - (arrowW + 10)), (y + h) - arrowH - 3);
    g.drawLine(((x + w) - (arrowW + 10)), (y + h) - arrowH - 3, (x + w) - (arrowW + 10), y + h);
    g.drawLine(((x + w) - (arrowW + 10)), y + h, (x + w) - 1, y + h);
    // The title bar is three quarters of the panel width and 18 pixels high, centred at the top.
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

  /**
   * Draws a framed button with a tab under its right corner, holding icon 3 when b is true and
   * icon 8 otherwise. A tap near that icon sets 0x200 or 0x1000 respectively and consumes the tap.
   */
  private static void drawButton(Graphics g, int x, int y, int w, int h, boolean b) {
    int fw = SpriteAnimator.getFrameWidth(158, 3, 0);
    int fh = SpriteAnimator.getFrameHeight(158, 3, 0);
    g.setColor(3947580);
    g.drawRect(x, y, w, h);
    // The tab outline is two icon widths wide and hangs below the button's bottom edge.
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
    int iconFrame = b ? 3 : 8;
    SpriteAnimator.draw(g, ((x + w) - fw * 2) + 3, y + h - 2, 158, iconFrame, Graphics.TOP | Graphics.LEFT, 0);
    if(GameMidlet.touchPending) {
        int iconW = SpriteAnimator.getMaxSpriteWidth(158, iconFrame, 0);
        int iconH = SpriteAnimator.getMaxSpriteHeight(158, iconFrame, 0);
        if(GameMidlet.touchX >= ((x + w) - fw * 2) + 3 - iconW && GameMidlet.touchX <= ((x + w) - fw * 2) + 3 + (iconW << 1) && GameMidlet.touchY >= (y + h - 2) - 4 - iconH && GameMidlet.touchY <= (y + h - 2) + (iconH << 1)) {
            GameMidlet.inputFlags |= b ? 512 : 4096;
            GameMidlet.touchPending = false;
        }
    }
  }

  /**
   * Draws the dialog frame used by menus and text screens: a black body, a strip of sprite 158
   * tiles under the title, bevel lines, an arrow row and a title box sized to titleWidth. Arrow
   * taps become 0x100 for the left arrow and 0x200 for the right one.
   */
  private static void drawDialog(Graphics g, int x, int y, int w, int h, boolean bothArrows, int titleWidth) {
    try {
        int width = SpriteAnimator.getFrameWidth(158, 0, 0);
        int height = SpriteAnimator.getFrameHeight(158, 0, 0);
        int arrowW = SpriteAnimator.getFrameWidth(158, 3, 0);
        int arrowH = SpriteAnimator.getFrameHeight(158, 3, 0);
        g.setColor(0);
        // The body fills from below the tile strip to just above the arrow row.
        g.fillRect(x + 3, y + 13 + height, w - 6, h - (13 + height + arrowH + 8));
        int tx = x + 3;
        int ty = y + 15;
        // The tiles are clipped to one row, with one extra tile so the right end is covered.
        int count = ((w - 6) / width) + 1;
        g.setClip(tx, ty, w - 6, height);
        for(int idx = 0; idx < count; ++idx) {
            SpriteAnimator.draw(g, tx, ty, 158, 0, Graphics.TOP | Graphics.LEFT, 0);
            tx += width;
        }

        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(10526880);
        g.drawLine(x, y + 13, x, (y + h) - arrowH - 8);
        g.drawLine(x + w - 3, y + 13, x + w - 3, (y + h) - arrowH - 8);
        g.drawLine(x, y + 13, (x + w) - 2, y + 13);
        g.setColor(7368816);
        g.drawLine(x + 1, y + 13, x + 1, (y + h) - arrowH - 8);
        g.drawLine(x + w - 2, y + 13, x + w - 2, (y + h) - arrowH - 8);
        g.drawLine(x, y + 14, (x + w) - 2, y + 14);
        g.setColor(3947580);
        g.drawLine(x + 2, y + 13, x + 2, (y + h) - arrowH - 8);
        g.drawLine(x + w - 1, y + 13, x + w - 1, (y + h) - arrowH - 8);
        g.drawLine(x, y + 15, (x + w) - 2, y + 15);
        SpriteAnimator.draw(g, x - 1, y + 12, 158, 1, Graphics.TOP | Graphics.LEFT, 0);
        SpriteAnimator.draw(g, x + w, y + 12, 158, 2, Graphics.TOP | Graphics.RIGHT, 0);
        g.setColor(10526880);
        // A 2-pixel bar separates the body from the arrow row.
        g.fillRect(x, ((y + h) - (arrowH + 8)), w, 2);
        g.setColor(7368816);
        int iconW;
        int iconH;
        // With bothArrows the dialog shows both arrows and their hit boxes; without it only the
        // right arrow is shown and can be tapped.
        if(bothArrows) {
            g.fillRect(((x + w) - (arrowW + 10)), (y + h) - arrowH - 6, arrowW + 10, arrowH + 6);
            g.fillRect(x, (y + h) - arrowH - 6, (w - (arrowW + 10)), arrowH >> 1);
            g.fillRect(x, (y + h) - arrowH - 6, arrowW + 10, arrowH + 6);
            iconW = 0;
            iconH = 0;
            SpriteAnimator.draw(g, x + 5, (y + h) - arrowH - 4, 158, 4, Graphics.TOP | Graphics.LEFT, 0);
            if(GameMidlet.touchPending) {
                iconW = SpriteAnimator.getMaxSpriteWidth(158, 4, 0);
                iconH = SpriteAnimator.getMaxSpriteHeight(158, 4, 0);
                if(GameMidlet.touchX >= x + 5 - iconW && GameMidlet.touchX <= x + 5 + (iconW << 1) && GameMidlet.touchY >= (y + h) - arrowH - 4 - iconH && GameMidlet.touchY <= (y + h) - arrowH - 4 + (iconH << 1)) {
                    GameMidlet.inputFlags |= 1 << 8;
                    GameMidlet.touchPending = false;
                }
            }

            SpriteAnimator.draw(g, ((x + w) - arrowW - 5), (y + h) - arrowH - 4, 158, 3, Graphics.TOP | Graphics.LEFT, 0);
            if(GameMidlet.touchPending) {
                iconW = SpriteAnimator.getMaxSpriteWidth(158, 3, 0);
                iconH = SpriteAnimator.getMaxSpriteHeight(158, 3, 0);
                if(GameMidlet.touchX >= (x + w - arrowW - 5) - iconW && GameMidlet.touchX <= (x + w - arrowW - 5) + (iconW << 1) && GameMidlet.touchY >= (y + h) - arrowH - 4 - iconH && GameMidlet.touchY <= (y + h) - arrowH - 4 + (iconH << 1)) {
                    GameMidlet.inputFlags |= 1 << 9;
                    GameMidlet.touchPending = false;
                }
            }

            g.setColor(3947580);
            g.drawLine(x, y + h, x + arrowW + 10, y + h);
            g.drawLine(x + arrowW + 10, y + h, x + arrowW + 10, ((y + h) - arrowH - 6) + (arrowH >> 1));
            g.drawLine(x + arrowW + 10, ((y + h) - arrowH - 6) + (arrowH >> 1), (x + w) - (arrowW + 10), ((y + h) - arrowH - 6) + (arrowH >> 1));
            g.drawLine((x + w) - (arrowW + 10), ((y + h) - arrowH - 6) + (arrowH >> 1), ((x + w) - (arrowW + 10)), y + h);
            g.drawLine((x + w) - (arrowW + 10), y + h, (x + w) - 1, y + h);
        } else {
            g.fillRect(((x + w) - (arrowW + 10)), (y + h) - arrowH - 6, arrowW + 10, arrowH + 6);
            g.fillRect(x, (y + h) - arrowH - 6, (w - (arrowW + 10)), arrowH >> 1);
            SpriteAnimator.draw(g, (x + w) - arrowW - 5, (y + h) - arrowH - 4, 158, 3, Graphics.TOP | Graphics.LEFT, 0);
            if(GameMidlet.touchPending) {
                iconW = SpriteAnimator.getMaxSpriteWidth(158, 3, 0);
                iconH = SpriteAnimator.getMaxSpriteHeight(158, 3, 0);
                if(GameMidlet.touchX >= ((x + w) - arrowW - 5) - iconW && GameMidlet.touchX <= ((x + w) - arrowW - 5) + (iconW << 1) && GameMidlet.touchY >= ((y + h) - arrowH - 4) - iconH && GameMidlet.touchY <= ((y + h) - arrowH - 4) + (iconH << 1)) {
                    GameMidlet.inputFlags |= 1 << 9;
                    GameMidlet.touchPending = false;
                }
            }

            g.setColor(3947580);
            g.drawLine(x, (y + h) - arrowH - 6 + (arrowH >> 1), (x + w) - (arrowW + 10), ((y + h) - arrowH - 6) + (arrowH >> 1));
            g.drawLine((x + w) - (arrowW + 10), ((y + h) - arrowH - 6) + (arrowH >> 1), (x + w) - (arrowW + 10), y + h);
            g.drawLine((x + w) - (arrowW + 10), y + h, (x + w) - 1, y + h);
        }

        // Title box: three quarters of the dialog, widened to fit the title
        int tw = w * 75 / 100;
        // titleWidth is the width the title needs. For w=120, tw starts at 90; with titleWidth=100
        // it grows to 106, keeping 3 pixels of frame on each side.
        if(tw - 6 < titleWidth) {
            tw = 6 + titleWidth;
        }

        // The box is one font height plus 4 tall, which is why callers place title baselines at
        // half of that below y.
        int th = GameMidlet.getFontHeight(0) + 4;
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

  /**
   * Fills the menu background with the menu tile and moves four sprites around the screen edges.
   * With blankBackground it paints a flat colour instead.
   */
  private static void drawBackground(Graphics g){
      if(blankBackground) {
          g.setColor(3303460);
          g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
          return;
      }

      // This runs once only: the current tile image is kept in savedTileImage and tile1 replaces it.
      // If the load gives null, tileSize keeps its old value.
      if(!menuTileLoaded) {
          savedTileImage = Enemy.tileImage;
          Enemy.tileImage = GameMidlet.loadImage("tile1");
          if(Enemy.tileImage != null) {
              Enemy.tileSize = Enemy.tileImage.getWidth();
          }

          menuTileLoaded = true;
      }

      // One extra column and row cover the part the division leaves over.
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

      // Four sprites walk around the screen edges, turning at each corner
      for(int i = 0; i < 4; ++i) {
        int speed;
        int animBase;
        int palette;
        // Even walkers move at speed 1 with animations from 4 and palette 2; odd walkers move at
        // speed 2 with animations from 16 and palette 3.
        if(i % 2 == 0) {
            speed = enemyStats[0][1];
            animBase = 4;
            palette = 2;
        } else {
            speed = enemyStats[1][1];
            animBase = 16;
            palette = 3;
        }

        // Each walker is drawn before it moves, using the palette chosen above.
        SpriteAnimator.drawAnimated(g, walkerSprites[i], walkerStates[i][0], walkerStates[i][1], 0, palette);
        // Direction 0 is up, 2 right, 4 down and 6 left. At 10 pixels from an edge the walker
        // turns, up to left, left to down, down to right and right to up, and its animation
        // becomes animBase plus the new direction.
        switch(walkerStates[i][2]) {
          case 0:
              walkerStates[i][1] -= speed;
              if(walkerStates[i][1] <= 10) {
                  walkerStates[i][2] = 6;
                  walkerSprites[i].animIndex = animBase + 6;
              }
              break;
          case 2:
              walkerStates[i][0] += speed;
              if(walkerStates[i][0] >= Screen.screenWidth - 10) {
                  walkerStates[i][2] = 0;
                  walkerSprites[i].animIndex = animBase;
              }
              break;
          case 4:
              walkerStates[i][1] += speed;
              if(walkerStates[i][1] >= Screen.screenHeight - 10) {
                  walkerStates[i][2] = 2;
                  walkerSprites[i].animIndex = animBase + 2;
              }
              break;
          case 6:
              walkerStates[i][0] -= speed;
              if(walkerStates[i][0] <= 10) {
                  walkerStates[i][2] = 4;
                  walkerSprites[i].animIndex = animBase + 4;
              }
              break;
          default:
              break;
        }
      }
  }

  private static int[] randomSpawnPoint() {
      int[] pos = new int[2];
      int side = GameMidlet.randomInt(4);
      int margin = GameMidlet.randomInt(30);
      int stored;
      if((stored = GameMidlet.getInt(new String(GameMidlet.vendorKey), 0)) > 0 && Math.abs(stored - GameMidlet.computeCheck()) < GameMidlet.randomInt((int) (GameMidlet.tickMillis << 1))) {
          GameMidlet.setWrappedText(Config.headerX, Config.headerY, Config.headerWidth, Config.headerHeight, GameMidlet.infoLines[1], true, true);
          screenState = 4;
          creditsScreen = 4;
      }
      // Pick a point just outside one of the four screen edges
      switch(side) {
            case 0: {
                pos[0] = Enemy.cameraX - margin;
                pos[1] = Enemy.cameraY + GameMidlet.randomInt(Screen.screenHeight);
                break;
            }
            case 1: {
                pos[0] = Enemy.cameraX + GameMidlet.randomInt(Screen.screenWidth);
                pos[1] = Enemy.cameraY - margin;
                break;
            }
            case 2: {
                pos[0] = Enemy.cameraX + Screen.screenWidth + margin;
                pos[1] = Enemy.cameraY + GameMidlet.randomInt(Screen.screenHeight);
                break;
            }
            default: {
                pos[0] = Enemy.cameraX + GameMidlet.randomInt(Screen.screenWidth);
                pos[1] = Enemy.cameraY + Screen.screenHeight + margin;
                break;
            }
      }

      return pos;
  }

  private static void refreshScoreList() {
      GameLogic.scoreValues = GameMidlet.getScores(showOnlineScores, GameLogic.showQuestScores);
      GameLogic.scoreNames = GameMidlet.getScoreNames(showOnlineScores, GameLogic.showQuestScores);
      String text = "";
      int maxWidth = Screen.screenWidth - (Config.halfPad << 1) - 5 - 4;
      for(int i = 0; i < GameLogic.scoreValues.length && i < GameLogic.scoreNames.length; ++i) {
          String suffix = ".".concat(String.valueOf(GameLogic.scoreValues[i]));
          if(GameMidlet.getTextWidth(0, String.valueOf(GameLogic.scoreNames[i]).concat(suffix)) < maxWidth) {
              // Pad with dots so the value lines up at the right edge
              while(GameMidlet.getTextWidth(0, new StringBuffer(String.valueOf(GameLogic.scoreNames[i])).append(".").append(suffix).toString()) <= maxWidth) {
                  suffix = ".".concat(suffix);
              }

              text = text.concat(new StringBuffer(String.valueOf(GameLogic.scoreNames[i])).append(suffix).append("\n").toString());
          }
          else {
              // Shorten the name until it fits with the value
              int length = GameLogic.scoreNames[i].length();
              while(GameMidlet.getTextWidth(0, new StringBuffer(GameLogic.scoreNames[i].substring(0, length)).append("..").append(suffix).toString()) > maxWidth && length > 0) {
                  --length;
              }

              text = text.concat(new StringBuffer(GameLogic.scoreNames[i].substring(0, length)).append("..").append(suffix).append("\n").toString());
          }
      }

      int top = (GameMidlet.getFontHeight(0) << 1) + 4 + SpriteAnimator.getFrameHeight(158, 0, 0) + Config.halfPad;
      GameMidlet.setWrappedText(Config.halfPad, top, Screen.screenWidth - (Config.halfPad << 1), Screen.screenHeight - (Config.smallGap + GameMidlet.getFontHeight(0)) * 3 - Config.halfPad - top, text, true, true);
  }

    public static void addDebris(int x, int y) {
        if (debrisCount == 5) {
            return;
        }
        GameLogic.debris[GameLogic.debrisCount][0] = x;
        GameLogic.debris[GameLogic.debrisCount][1] = y;
        GameLogic.debris[GameLogic.debrisCount][2] = 5;
        // Slots 3..7 hold random offsets packed as (dx << 8) + dy
        for (int i = 3; i < 8; ++i) {
            byte dx = (byte)(GameMidlet.random.nextInt() % 4);
            byte dy = (byte)(GameMidlet.random.nextInt() % 4);
            if (dx == 1 || dx == -1) {
                dx *= 2;
            }
            if (dy == 1 || dy == -1) {
                dy *= 2;
            }
            if (dx == 0 && dy == 0) {
                dx = 2;
            }
            GameLogic.debris[GameLogic.debrisCount][i] = ((dx & 0xFF) << 8) + (dy & 0xFF);
        }
        ++GameLogic.debrisCount;
    }

    private static void addTimedEffect(short key, short value) {
        for (int i = 0; i < GameLogic.effectCount; ++i) {
            if (GameLogic.timedEffects[i][0] == key) {
                GameLogic.timedEffects[i][2] = value;
                GameLogic.timedEffects[i][1] = value;
                return;
            }
        }
        if (GameMidlet.checksums[2] <= 2) {
            GameMidlet.checksums[2] = checkLevelConfig();
        }
        // Distinct keys must stay below timedEffects's length, since no bound is checked.
        GameLogic.timedEffects[GameLogic.effectCount][0] = key;
        GameLogic.timedEffects[GameLogic.effectCount][2] = value;
        GameLogic.timedEffects[GameLogic.effectCount][1] = value;
        ++GameLogic.effectCount;
    }

    public static int checkPortProperty() {
        int n = GameMidlet.computeCheck();
        try {
            final String propKey = new String(GameMidlet.vendorKey);
            GameMidlet.properties.put(propKey, "".concat(String.valueOf(String.valueOf(n))));
            String s = ((MIDlet) GameMidlet.instance).getAppProperty(propKey);
            final String s2 = new String(GameMidlet.decodeHex(GameMidlet.getString("PORT"), GameMidlet.xorKey));
            if (!s.equals(s2)) {
                s = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.sdkKey));
                if (s.equals(s2)) {
                    GameMidlet.properties.put(propKey, "".concat(String.valueOf(-n)));
                }
            }
            else {
                n = -n;
                GameMidlet.properties.put(propKey, "".concat(String.valueOf(String.valueOf(n))));
                s = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.cldcKey));
                if (s.equals("1.1")) {
                    GameMidlet.properties.put(propKey, "1.1");
                }
                else {
                    GameMidlet.properties.put(propKey, "1.0");
                }
                s = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.midpKey));
                if (s.equals("1.0")) {
                    GameMidlet.properties.put(propKey, "1.0");
                }
                else {
                    GameMidlet.properties.put(propKey, "2.0");
                }
            }
        }
        catch (Exception ex) {}
        return n;
    }

    public static int checkLevelConfig() {
        int n = GameMidlet.computeCheck();
        boolean b = false;
        try {
            final String s = System.getProperty(new String(GameMidlet.platformKey));
            final String s3 = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.versionKey));
            final String s4 = (s == null) ? s3 : s;
            final String[] split = GameMidlet.split(new String(GameMidlet.decodeHex(GameMidlet.getString("LEVCONF"), GameMidlet.xorKey)), false, "@");
            // All entries but the last are prefixes; every entry may also match exactly
            for (int i = 0; i < split.length - 1; ++i) {
                if (s4.startsWith(split[i])) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                for (int j = 0; j < split.length; ++j) {
                    if (split[j].equals(s4)) {
                        b = true;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
        finally {
            GameMidlet.properties.put(new String(GameMidlet.platformKey), "".concat(String.valueOf(String.valueOf(n = b ? (-n) : n))));
        }
        return n;
    }

    public static int resolveProperty(final String str) {
        int n = GameMidlet.computeCheck();
        try {
            final String propKey = new String(GameMidlet.jarSizeKey);
            GameMidlet.properties.put(propKey, "".concat(String.valueOf(String.valueOf(n))));
            final String appProperty = ((MIDlet) GameMidlet.instance).getAppProperty(propKey);
            String appProperty2;
            if ((appProperty2 = ((MIDlet) GameMidlet.instance).getAppProperty(str)) == null) {
                appProperty2 = System.getProperty(str);
            }
            if (appProperty2 == null) {
                // Fall back to scanning "key: value" lines of a resource file
                final DataInputStream dataInputStream = new DataInputStream(GameMidlet.openResourceStream(new String(GameMidlet.manifestPath)));
                try {
                    while (true) {
                        String s = "";
                        try {
                            byte b;
                            while ((b = dataInputStream.readByte()) != 13) {
                                s = String.valueOf(String.valueOf(s)).concat(String.valueOf(String.valueOf((char)b)));
                            }
                            dataInputStream.readByte();
                        }
                        catch (Exception ex) {}
                        final String string = s;
                        if (string == null || string.length() == 0) {
                            break;
                        }
                        final int index = string.indexOf(':');
                        if (index <= -1) {
                            continue;
                        }
                        if (string.substring(0, index).equals(str)) {
                            appProperty2 = string.substring(index + 2, string.length());
                            break;
                        }
                    }
                }
                catch (Exception ex) {}
                dataInputStream.close();
            }
            final byte[] decodeHex = GameMidlet.decodeHex(appProperty2, GameMidlet.xorKey);
            final int n2 = (appProperty == null) ? -1 : Integer.parseInt(appProperty);
            final int n3 = ((decodeHex[0] & 0xFF) << 24) + ((decodeHex[1] & 0xFF) << 16) + ((decodeHex[2] & 0xFF) << 8) + (decodeHex[3] & 0xFF);
            final String string2 = new String();
            if (Math.abs(n2 - n3) < 3 && Math.abs((n2 >> 2) - (n3 >> 2)) < 2) {
                n = -GameMidlet.computeCheck();
                GameMidlet.properties.put(propKey, "".concat(String.valueOf(String.valueOf(n))));
            }
            final String s2 = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.midpKey));
            if (s2.equals(string2)) {
                GameMidlet.properties.put(new String(GameMidlet.midpKey), string2);
            }
            else {
                // Build the reversed value to test for a palindrome
                String concat = "";
                for (int i = s2.length() - 1; i >= 0; --i) {
                    concat = String.valueOf(String.valueOf(concat)).concat(String.valueOf(String.valueOf(s2.charAt(i))));
                }
                if (s2.equals(concat)) {
                    n -= n - 130007 - (Integer.parseInt(s2) >> 8);
                    GameMidlet.properties.put(concat, "".concat(String.valueOf(String.valueOf(n))));
                }
            }
        }
        catch (Exception ex2) {}
        return n;
    }
}
