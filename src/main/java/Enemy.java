import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * One pooled actor: an enemy of type 0..9, or a bonus generator of kind 10/11 that emits
 * enemies. The statics hold the player, the camera, the world and its tiled background, and
 * load the campaign levels and the endless arena. Actor stats come from GameLogic.enemyStats:
 * [0] walk anim base (generators: idle anim), [1] speed, [3] hit points, [4] attack interval,
 * [5] attack damage, [6] score, [7] death anim base.
 */
public final class Enemy {

    // ---------------------------------------------------------------------
    // Player, camera and world
    // ---------------------------------------------------------------------
    public static int playerX;
    public static int playerY;
    public static int playerHealth = 100;
    public static int playerSpeed = 2;
    /** Movement heading 0..7, clockwise from up: 0 up, 2 right, 4 down, 6 left. */
    public static int playerDirection;
    /** Aim direction 0..7, same convention; it also picks the player's body anim. */
    public static int facing;
    public static int forwardSpeed;
    public static int sideSpeed;
    /** Set by GameLogic on frames the player moved; drawPlayer reads and clears it. */
    public static boolean playerMoved;
    /** Created by GameLogic on death; game over waits until drawPlayer has played it out. */
    public static SpriteAnimator deadSprite;
    /** Where the player should sit on screen; centerCamera eases towards it. */
    public static int homeX;
    public static int homeY;
    public static int cameraX;
    public static int cameraY;
    public static int prevCameraX;
    public static int prevCameraY;
    public static int worldWidth;
    public static int worldHeight;
    public static Image tileImage;
    /** Never 0: menu code divides by it. */
    public static int tileSize = 64;
    /** Index into colors, the ground fill used when there is no tile image. */
    public static int tileSet;
    public static int[] colors = new int[]{3303460, 5263400, 4210768, 2641978};
    /** Player name, saved in RMS. GameMidlet sets a default when it is still null. */
    public static String playerName;

    private static SpriteAnimator playerSprite = new SpriteAnimator(174);

    /** Per-axis ranges: an enemy touching the player, a bullet hitting, an enemy shot hitting. */
    private static final int CONTACT_RANGE = 16;
    private static final int HIT_RANGE = 12;
    private static final int SHOT_RANGE = 10;
    /** Damage of one enemy shot, kept in the shot's tag. */
    private static final int SHOT_DAMAGE = 5;
    /** Frames between shots of an enemy with flag 1: the interval plus up to the jitter. */
    private static final int SHOT_INTERVAL = 60;
    private static final int SHOT_JITTER = 30;
    private static final int CORPSE_RADIUS = 10;
    private static final int DECORATION_RADIUS = 20;
    /** Sprites overhang their position, so actors are drawn this far outside the screen. */
    private static final int DRAW_MARGIN = 24;
    private static final short FREE_DECAL = -9999;
    /** Direction by (sign(dy) + 1) * 3 + sign(dx) + 1; -1 for no offset. */
    private static final int[] DIRECTIONS = {7, 0, 1, 6, -1, 2, 5, 4, 3};
    private static final int[] DIR_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DIR_Y = {-1, -1, 0, 1, 1, 1, 0, -1};
    /** Used when a level line is missing or malformed: one plain waypoint, which ends it. */
    private static final int[] FALLBACK_LEVEL = {480, 480, 240, 360, 0, 1, 240, 240, 0, 0, 0, 0, 0};

    // ---------------------------------------------------------------------
    // Actor state and spawning
    // ---------------------------------------------------------------------
    public int posX;
    public int posY;
    public int health;
    public int type;
    public boolean onScreen;
    /** Set once the death is over; GameLogic then drops the actor from the pool. */
    public boolean removed;
    public SpriteAnimator sprite;
    /** Materialise effect (anim 151) set by the spawner; the actor is passive while it runs. */
    public SpriteAnimator spawnSprite;
    /** Generators: frames between emitted enemies, 0 for never. Enemies: frames between shots. */
    public int shotTimer;
    /** Generators: type, level and flag of the enemies they emit. */
    public int spawnType;
    public int spawnLevel;
    public int spawnFlag;

    /** 1..8 for enemies, where it is also the palette; 0 for generators. */
    private int level;
    /** 1 makes an enemy shoot. */
    private int flag;
    private int heading;
    /** Count up to shotTimer and to the attack interval. */
    private int cooldown;
    private int attackTimer;
    private boolean dying;

    public Enemy(int type) {
        this.type = type;
        sprite = new SpriteAnimator(GameLogic.enemyStats[type][0]);
    }

    /**
     * Appends a fully reset actor at actors[actorCount]; callers then adjust
     * actors[actorCount - 1]. A level that enemyLevels does not list for the type becomes the
     * type's first listed level. Returns false when the pool is full or the type is unknown.
     */
    public static boolean spawnEnemy(int type, int x, int y, int level, int flag) {
        if (GameLogic.actorCount >= GameLogic.actors.length || type < 0 || type >= GameLogic.enemyStats.length) {
            return false;
        }
        GameLogic.actors[GameLogic.actorCount].reset(type, x, y, validLevel(type, level), flag);
        GameLogic.actorCount++;
        return true;
    }

    /** enemyLevels lists each type's levels; generators have only level 0. */
    private static int validLevel(int type, int level) {
        byte[] levels = GameLogic.enemyLevels[type];
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == level) {
                return level;
            }
        }
        return levels[0];
    }

    private void reset(int newType, int x, int y, int newLevel, int newFlag) {
        type = newType;
        posX = x;
        posY = y;
        level = newLevel;
        flag = newFlag;
        health = GameLogic.enemyStats[type][3];
        removed = false;
        dying = false;
        spawnSprite = null;
        spawnType = 0;
        spawnLevel = 0;
        spawnFlag = 0;
        // Staggers the first shot or emission, so a shooter fires before it reaches the player.
        cooldown = GameMidlet.randomInt(SHOT_INTERVAL);
        attackTimer = 0;
        onScreen = isInView(0);
        // Generators get their interval from the caller, which also starts the appear anim.
        shotTimer = type >= 10 ? 0 : SHOT_INTERVAL + GameMidlet.randomInt(SHOT_JITTER);
        heading = direction(playerX - x, playerY - y);
        if (heading < 0) {
            heading = 4;
        }
        setAnim(GameLogic.enemyStats[type][0] + (type >= 10 ? 0 : heading));
        sprite.frameStep = 1;
        sprite.visible = true;
        sprite.animating = true;
        sprite.stopOnEnd = false;
        sprite.active = true;
    }

    /** Restarts the frame too: an index past a shorter anim makes drawAnimated stop silently. */
    private void setAnim(int anim) {
        sprite.animIndex = anim;
        sprite.frameIndex = 0;
        sprite.tickCount = 0;
    }

    // ---------------------------------------------------------------------
    // Per-frame update
    // ---------------------------------------------------------------------
    /**
     * Runs once per playing frame, after centerCamera. A freeze (freezeTimer >= 0) stops
     * movement and attacks; while slowed the actor acts only on every slowFactor-th frame.
     */
    public void update() {
        onScreen = isInView(0);
        // Anims only advance while drawn, so an effect off screen would never end.
        if (spawnSprite != null && (!spawnSprite.active || !onScreen)) {
            spawnSprite = null;
        }
        // Also holds actors that spawn or die during a freeze. When freezeTimer reaches 0,
        // GameLogic reactivates every sprite.
        if (GameLogic.freezeTimer > 0) {
            sprite.active = false;
        }
        if (dying) {
            // An inactive sprite means the death anim has ended only once no freeze holds it.
            if (!onScreen) {
                removed = true;
            } else if (!sprite.active && GameLogic.freezeTimer <= 0) {
                stampCorpse();
                removed = true;
            }
            return;
        }
        checkBulletHits();
        // Bombs and perks zero health directly, so this is checked even without a hit.
        if (health <= 0) {
            die();
            return;
        }
        if (GameLogic.freezeTimer >= 0 || spawnSprite != null
                || GameLogic.frameCount % GameLogic.slowFactor != 0L) {
            return;
        }
        if (type >= 10) {
            updateGenerator();
        } else {
            updateEnemy();
        }
    }

    private void checkBulletHits() {
        for (int n = 0; n < GameLogic.bulletCount && health > 0; n++) {
            short[] bullet = GameLogic.bullets[n];
            if (bullet[9] >= 0 && Math.abs(bullet[1] - posX) < HIT_RANGE && Math.abs(bullet[2] - posY) < HIT_RANGE) {
                int damage = GameLogic.weaponTable[bullet[0]][3];
                // Item 9 doubles the damage while it lasts.
                if (GameLogic.boostTimer > 0) {
                    damage <<= 1;
                }
                health -= damage;
                // A stopped bullet is drawn once more and then dropped by drawScene.
                bullet[9] = -1;
                GameLogic.spawnBurst(bullet[1], bullet[2], 161);
                playSound(10);
            }
        }
    }

    /** Runs exactly once per actor, however it was killed: checkpoints count killCount. */
    private void die() {
        dying = true;
        spawnSprite = null;
        GameLogic.killCount++;
        GameLogic.score += GameLogic.enemyStats[type][6];
        playSound(13);
        // Enemies have one death anim per quarter, like the player's 182 + direction / 2.
        setAnim(GameLogic.enemyStats[type][7] + (type >= 10 ? 0 : heading >> 1));
        sprite.stopOnEnd = true;
        sprite.active = GameLogic.freezeTimer <= 0;
        // enemyDrops holds the item kind each (type, level) may drop, -1 for none. Generators
        // use column 0 and always drop; enemies drop one time in three.
        int kind = GameLogic.enemyDrops[type][level > 0 ? level - 1 : 0];
        if (kind >= 0 && (type >= 10 || GameMidlet.randomInt(3) == 0)
                && GameLogic.itemCount < GameLogic.items.length) {
            short[] item = GameLogic.items[GameLogic.itemCount++];
            // A negative kind shows the drop anim until it ends; kind 0 shows its icon at once.
            item[0] = (short) -kind;
            item[1] = (short) posX;
            item[2] = (short) posY;
            item[3] = 0;
            GameLogic.itemDropSprite.active = true;
            GameLogic.itemDropSprite.frameIndex = 0;
            GameLogic.itemDropSprite.tickCount = 0;
        }
        if (GameLogic.debris != null) {
            GameLogic.addDebris(posX, posY);
        }
    }

    /** The negative radius makes drawScene stamp the last death frame into the background. */
    private void stampCorpse() {
        short[][] decals = GameLogic.decals;
        for (int i = GameLogic.decorationCount; i < decals.length; i++) {
            if (decals[i][2] == FREE_DECAL) {
                decals[i][0] = (short) posX;
                decals[i][1] = (short) posY;
                decals[i][2] = (short) (sprite.animIndex * 10 + level);
                decals[i][3] = (short) -CORPSE_RADIUS;
                return;
            }
        }
    }

    /**
     * Generators stand still. GameLogic starts their appear anim (152/155, stopOnEnd); the idle
     * loop follows it, and then one enemy comes out every shotTimer frames.
     */
    private void updateGenerator() {
        if (sprite.stopOnEnd) {
            if (!sprite.active || !onScreen) {
                setAnim(GameLogic.enemyStats[type][0]);
                sprite.stopOnEnd = false;
                sprite.active = true;
            }
            return;
        }
        if (shotTimer > 0 && spawnType < 10 && ++cooldown >= shotTimer) {
            cooldown = 0;
            if (spawnEnemy(spawnType, posX + GameMidlet.randomInt(21) - 10, posY + GameMidlet.randomInt(21) - 10,
                    spawnLevel, spawnFlag)) {
                Enemy child = GameLogic.actors[GameLogic.actorCount - 1];
                child.spawnSprite = new SpriteAnimator(151);
                child.spawnSprite.stopOnEnd = true;
            }
        }
    }

    /**
     * Walks towards the player in eight directions. In contact it stops and hits every
     * enemyStats[type][4] frames; otherwise an enemy with flag 1 shoots while on screen.
     */
    private void updateEnemy() {
        int dx = playerX - posX;
        int dy = playerY - posY;
        int dir = direction(dx, dy);
        if (dir >= 0 && dir != heading) {
            heading = dir;
            setAnim(GameLogic.enemyStats[type][0] + dir);
        }
        if (Math.abs(dx) < CONTACT_RANGE && Math.abs(dy) < CONTACT_RANGE) {
            if (++attackTimer >= GameLogic.enemyStats[type][4]) {
                attackTimer = 0;
                hurtPlayer(GameLogic.enemyStats[type][5]);
            }
            return;
        }
        attackTimer = 0;
        int step = GameLogic.enemyStats[type][1] * GameLogic.speedFactor;
        posX += DIR_X[heading] * step;
        posY += DIR_Y[heading] * step;
        if (flag == 1 && onScreen && ++cooldown >= shotTimer) {
            cooldown = 0;
            GameLogic.addEnemyShot(posX, posY, DIR_X[heading], DIR_Y[heading], SHOT_DAMAGE);
        }
    }

    /** Eight-way direction of an offset, or -1; an axis counts while at least half the other. */
    private static int direction(int dx, int dy) {
        int stepX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        int stepY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        if (Math.abs(dx) > Math.abs(dy) << 1) {
            stepY = 0;
        } else if (Math.abs(dy) > Math.abs(dx) << 1) {
            stepX = 0;
        }
        return DIRECTIONS[(stepY + 1) * 3 + stepX + 1];
    }

    private boolean isInView(int margin) {
        int x = posX - cameraX;
        int y = posY - cameraY;
        return x >= -margin && x <= Screen.screenWidth + margin
            && y >= -margin && y <= Screen.screenHeight + margin;
    }

    // ---------------------------------------------------------------------
    // Drawing and the player
    // ---------------------------------------------------------------------
    /**
     * Draws and advances the actor's anims; death and appear anims only progress here. A live
     * actor off screen counts towards the edge marker of the side it lies beyond, and a visible
     * one requests the ambience sound (types 0-4) or the alarm (types 5-9).
     */
    public void draw(Graphics g) {
        int x = posX - cameraX;
        int y = posY - cameraY;
        if (isInView(DRAW_MARGIN)) {
            SpriteAnimator.drawAnimated(g, sprite, x, y, GameLogic.slowFactor - 1, level);
            if (spawnSprite != null) {
                SpriteAnimator.drawAnimated(g, spawnSprite, x, y, 0, 0);
                if (!spawnSprite.active) {
                    spawnSprite = null;
                }
            }
        }
        if (dying) {
            return;
        }
        if (isInView(0)) {
            if (type < 5) {
                GameLogic.playsAmbience = true;
            } else if (type < 10) {
                GameLogic.playsAlarm = true;
            }
            return;
        }
        // Distances beyond each edge; at a corner the larger one picks the side.
        int beyondX = x < 0 ? -x : x - Screen.screenWidth;
        int beyondY = y < 0 ? -y : y - Screen.screenHeight;
        if (beyondX >= beyondY && x < 0) {
            GameLogic.offscreenLeftCount++;
        } else if (beyondX >= beyondY) {
            GameLogic.offscreenRightCount++;
        } else if (y < 0) {
            GameLogic.offscreenTopCount++;
        } else {
            GameLogic.offscreenBottomCount++;
        }
    }

    /** Body anim 174 + facing, walking only on frames the player moved; or the death anim. */
    public static void drawPlayer(Graphics g) {
        int x = playerX - cameraX;
        int y = playerY - cameraY;
        if (deadSprite != null) {
            if (deadSprite.active) {
                SpriteAnimator.drawAnimated(g, deadSprite, x, y, 0, 0);
            } else {
                // An ended stopOnEnd anim rests on frame 0, so the last frame is drawn directly.
                SpriteAnimator.draw(g, x, y, deadSprite.animIndex,
                    SpriteAnimator.frames[deadSprite.animIndex].length - 1, Graphics.TOP | Graphics.LEFT, 0);
            }
            return;
        }
        int anim = 174 + (facing & 7);
        if (playerSprite.animIndex != anim) {
            playerSprite.animIndex = anim;
            playerSprite.frameIndex = 0;
            playerSprite.tickCount = 0;
        }
        playerSprite.animating = playerMoved;
        playerMoved = false;
        SpriteAnimator.drawAnimated(g, playerSprite, x, y, 0, 0);
    }

    /** Runs each frame while the player lives: enemy shots that reach the player hurt and vanish. */
    public static void updatePlayer() {
        for (int n = 0; n < GameLogic.enemyShotCount; n++) {
            short[] shot = GameLogic.enemyShots[n];
            if (Math.abs(shot[1] - playerX) <= SHOT_RANGE && Math.abs(shot[2] - playerY) <= SHOT_RANGE) {
                hurtPlayer(shot[0]);
                // Swaps the last shot into slot n (a no-op for the last one) and revisits n.
                int last = --GameLogic.enemyShotCount;
                GameLogic.enemyShots[n] = GameLogic.enemyShots[last];
                GameLogic.enemyShots[last] = shot;
                SpriteAnimator swap = GameLogic.enemyShotSprites[n];
                GameLogic.enemyShotSprites[n] = GameLogic.enemyShotSprites[last];
                GameLogic.enemyShotSprites[last] = swap;
                n--;
            }
        }
    }

    /** No damage while the shield item runs; health stops at 0, as the HUD bar needs. */
    private static void hurtPlayer(int damage) {
        if (GameLogic.shieldTimer > 0 || playerHealth <= 0) {
            return;
        }
        playerHealth -= damage;
        if (playerHealth < 0) {
            playerHealth = 0;
        }
        playSound(11);
    }

    private static void playSound(int id) {
        SettingsStore.playSound(SettingsStore.isSoundLoaded(id) ? id : 3, false);
    }

    // ---------------------------------------------------------------------
    // Camera and background
    // ---------------------------------------------------------------------
    /**
     * Moves a quarter of the way to (player - home) per frame and snaps within 4 px, so it
     * settles (camera == prev), which checkpoints wait for. Steps stay within the screen size.
     */
    public static void centerCamera() {
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        cameraX += easeStep(clampCamera(playerX - homeX, worldWidth, Screen.screenWidth) - cameraX,
            Screen.screenWidth);
        cameraY += easeStep(clampCamera(playerY - homeY, worldHeight, Screen.screenHeight) - cameraY,
            Screen.screenHeight);
    }

    private static int easeStep(int distance, int limit) {
        int step = Math.abs(distance) < 4 ? distance : distance / 4;
        return Math.max(-limit, Math.min(limit, step));
    }

    /** Keeps the screen inside the world; a world smaller than the screen pins it to 0. */
    private static int clampCamera(int value, int worldSize, int screenSize) {
        return Math.max(0, Math.min(value, worldSize - screenSize));
    }

    /**
     * Repaints the world rectangle (x, y, w, h) into the wrapping background buffer at buffer
     * point (srcX, srcY), which is wrapped into the buffer first. A piece crossing the buffer's
     * right or bottom edge continues at its left or top. Tiles sit on a world grid of tileSize;
     * without a tile image the ground colour of tileSet fills the area.
     */
    public static void drawTiles(int srcX, int srcY, int x, int y, int w, int h) {
        Graphics buffer = GameLogic.bufferGraphics;
        int width = Screen.screenWidth;
        int height = Screen.screenHeight;
        if (buffer == null || w <= 0 || h <= 0) {
            return;
        }
        w = Math.min(w, width);
        h = Math.min(h, height);
        int bufferX = wrap(srcX, width);
        int bufferY = wrap(srcY, height);
        if (bufferX + w > width) {
            int first = width - bufferX;
            drawTiles(bufferX, bufferY, x, y, first, h);
            drawTiles(0, bufferY, x + first, y, w - first, h);
            return;
        }
        if (bufferY + h > height) {
            int first = height - bufferY;
            drawTiles(bufferX, bufferY, x, y, w, first);
            drawTiles(bufferX, 0, x, y + first, w, h - first);
            return;
        }
        buffer.setClip(bufferX, bufferY, w, h);
        if (tileImage != null) {
            for (int tileY = y - wrap(y, tileSize); tileY < y + h; tileY += tileSize) {
                for (int tileX = x - wrap(x, tileSize); tileX < x + w; tileX += tileSize) {
                    buffer.drawImage(tileImage, bufferX + tileX - x, bufferY + tileY - y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            buffer.setColor(tileSet >= 0 && tileSet < colors.length ? colors[tileSet] : 3303460);
            buffer.fillRect(bufferX, bufferY, w, h);
        }
        buffer.setClip(0, 0, width, height);
    }

    /** The remainder in 0..size-1, also for negative values: -30 in 240 gives 210. */
    private static int wrap(int value, int size) {
        value %= size;
        return value < 0 ? value + size : value;
    }

    // ---------------------------------------------------------------------
    // Levels
    // ---------------------------------------------------------------------
    /**
     * Starts campaign level 0..episodes*levels-1 (clamped). The level is the res.dat entry
     * "lv" + level, comma-separated integers (tools/levels.txt):
     *
     *   worldW, worldH, startX, startY, tileSet,
     *   nPath,  nPath  x {x, y, packedA, packedB}                    waypoints
     *   nZones, nZones x {x, y, w, h, packedA, packedB, trigX, trigY} spawn zones
     *   nBonus, nBonus x {trigX, trigY, spawnX, spawnY, bits4, bits5}  generators
     *   nDeco,  nDeco  x {x, y, frame, radius}                         anim 150 decorations
     *
     * A waypoint with packedA != 0 is a checkpoint. Packed words hold five 6-bit groups
     * (count << 3 | level - 1); word A's groups are types 4,3,2,1,0 and word B's 9,8,7,6,5, and
     * a negative word A means -A with flag 1. bits4 = kind (0/1 for 10/11) | shotTimer << 1;
     * bits5 = spawnType | (level - 1) << 4 | flag << 7. A missing or malformed line gives a
     * one-waypoint level instead.
     */
    public static void loadLevel(int level) {
        level = Math.max(0, Math.min(level, GameLogic.episodeCount * GameLogic.levelsPerEpisode - 1));
        int[] data = null;
        try {
            String[] parts = GameMidlet.split(new StringBuffer().append("lv").append(level).toString(), true, ",");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
            data = GameMidlet.parseInts(parts, 0);
        } catch (Exception exception) {
        }
        if (!applyLevel(data)) {
            applyLevel(FALLBACK_LEVEL);
        }
    }

    /**
     * Changes nothing unless the whole line parses exactly. The last waypoint must not be a
     * checkpoint: clearing one always moves on to the next waypoint.
     */
    private static boolean applyLevel(int[] data) {
        try {
            int at = 5;
            int[][] waypoints = readRows(data, at, 4);
            at += 1 + waypoints.length * 4;
            int[][] zones = readRows(data, at, 8);
            at += 1 + zones.length * 8;
            int[][] bonus = readRows(data, at, 6);
            at += 1 + bonus.length * 6;
            int[][] decorations = readRows(data, at, 4);
            at += 1 + decorations.length * 4;
            if (at != data.length || waypoints.length < 1 || waypoints[waypoints.length - 1][2] != 0
                    || decorations.length >= GameLogic.decals.length
                    || data[0] < 1 || data[1] < 1 || data[0] > 32000 || data[1] > 32000) {
                return false;
            }
            for (int i = 0; i < zones.length; i++) {
                // The zone size is a random bound, which must not be 0.
                if (zones[i][2] < 1 || zones[i][3] < 1) {
                    return false;
                }
            }
            short[][] generators = new short[bonus.length][6];
            for (int i = 0; i < bonus.length; i++) {
                for (int k = 0; k < 6; k++) {
                    generators[i][k] = (short) bonus[i][k];
                }
            }
            GameLogic.path = waypoints;
            GameLogic.enemyMap = zones;
            GameLogic.bonusSpawns = generators;
            clearDecals();
            for (int i = 0; i < decorations.length; i++) {
                // Negative: drawScene stamps the whole decoration when it first comes into view.
                setDecal(i, decorations[i][0], decorations[i][1], decorations[i][2], -Math.abs(decorations[i][3]));
            }
            GameLogic.decorationCount = decorations.length;
            tileSet = data[4];
            startWorld(data[0], data[1], data[2], data[3]);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /** Reads the count at data[at] and its rows; a bad count throws before allocating. */
    private static int[][] readRows(int[] data, int at, int rowLength) {
        int count = data[at];
        if (count < 0 || count > (data.length - at - 1) / rowLength) {
            throw new IllegalArgumentException();
        }
        int[][] rows = new int[count][rowLength];
        for (int i = 0; i < count; i++) {
            System.arraycopy(data, at + 1 + i * rowLength, rows[i], 0, rowLength);
        }
        return rows;
    }

    /**
     * Starts endless mode: an arena of 3 x 3 screens with a few random decorations and the
     * player in the centre. Generators of both kinds appear, emitting types 0 and 1, and a new
     * wave starts when no actors are left.
     */
    public static void resetEndless() {
        int width = Screen.screenWidth * 3;
        int height = Screen.screenHeight * 3;
        GameLogic.path = new int[][]{{width >> 1, height >> 1, 0, 0}};
        GameLogic.enemyMap = new int[0][8];
        GameLogic.bonusSpawns = new short[0][6];
        clearDecals();
        int decorations = Math.min(6, GameLogic.decals.length / 8);
        for (int i = 0; i < decorations; i++) {
            setDecal(i, GameMidlet.randomInt(width), GameMidlet.randomInt(height), GameMidlet.randomInt(10),
                -DECORATION_RADIUS);
        }
        GameLogic.decorationCount = decorations;
        tileSet = 0;
        GameLogic.minEnemies = 0;
        GameLogic.bonusSpawnType = 2;
        GameLogic.bonusSpawnInterval = 400;
        GameLogic.bonusParams = new short[][]{{120, 0}, {90, 1}};
        startWorld(width, height, width >> 1, height >> 1);
    }

    private static void clearDecals() {
        for (int i = 0; i < GameLogic.decals.length; i++) {
            GameLogic.decals[i][2] = FREE_DECAL;
        }
    }

    private static void setDecal(int slot, int x, int y, int frame, int radius) {
        short[] decal = GameLogic.decals[slot];
        decal[0] = (short) x;
        decal[1] = (short) y;
        decal[2] = (short) frame;
        decal[3] = (short) radius;
    }

    /** Centres the camera on the start and paints the whole buffer; drawScene then scrolls it. */
    private static void startWorld(int width, int height, int startX, int startY) {
        worldWidth = width;
        worldHeight = height;
        playerX = startX;
        playerY = startY;
        playerDirection = 0;
        facing = 0;
        forwardSpeed = 0;
        sideSpeed = 0;
        playerMoved = false;
        homeX = Screen.screenWidth >> 1;
        homeY = Screen.screenHeight >> 1;
        GameLogic.pathIndex = 0;
        cameraX = clampCamera(playerX - homeX, worldWidth, Screen.screenWidth);
        cameraY = clampCamera(playerY - homeY, worldHeight, Screen.screenHeight);
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        GameLogic.bgOffsetX = 0;
        GameLogic.bgOffsetY = 0;
        GameLogic.playsAmbience = false;
        GameLogic.playsAlarm = false;
        drawTiles(0, 0, cameraX, cameraY, Screen.screenWidth, Screen.screenHeight);
    }

    // ---------------------------------------------------------------------
    // Text messages
    // ---------------------------------------------------------------------
    /**
     * Whether the phone has the Wireless Messaging API, so that sendSms can work.
     */
    public static boolean isReady() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Sends a text message at once, because the MIDlet leaves right after. Failures are dropped.
     */
    public static void sendSms(String number, String text) {
        try {
            Sms.send(number, text);
        } catch (Throwable t) {
        }
    }

    /**
     * Holds the messaging calls in a class of their own, loaded only when a message is sent, so
     * that Enemy still loads on a phone without the messaging API.
     */
    private static final class Sms {
        static void send(String number, String text) throws Exception {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
        }
    }
}
