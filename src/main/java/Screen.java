import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: forwards painting to GameMidlet.gameState and turns key and pointer
 * events into the game's input bits (GameMidlet.heldKeys, inputFlags, touchKeys, touch fields).
 */
public class Screen extends Canvas {

    public static int screenWidth;
    public static int screenHeight;
    public static Graphics canvasGraphics;

    /** Debug-cheat switch read by GameLogic.update. Nothing sets it, so it stays false. */
    public static boolean cheatsEnabled = false;
    /** Game bit per key index: 0..9 = NUM0..NUM9, 10 = '*', 11 = '#'. Filled in init(). */
    public static int[] keyMasks;
    /** Debug bits, one per key index, set only while cheatsEnabled. */
    public static int cheatKeys;

    /** refresh() calls survived by the pending touch. */
    private static int touchAge;

    public Screen() {
        setFullScreenMode(true);
    }

    /**
     * Runs after the first refresh(), when the full-screen size is known.
     */
    public void init() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // '0' and '#' reload, '*' walks to an item, '5' fires, the others are the eight directions.
        keyMasks = new int[]{0x2000, 64, 4, 128, 1, 0x10, 2, 16384, 8, 32768, 0x1000, 0x2000};
    }

    /**
     * Synchronous repaint, once per frame. A touch that nobody consumed is dropped once it has
     * survived two calls, so it gets at least one full update and paint but cannot hit something
     * in a later state.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
        if (GameMidlet.touchPending) {
            if (++touchAge >= 2) {
                GameMidlet.touchPending = false;
            }
        } else {
            touchAge = 0;
        }
    }

    /**
     * The screen is never cleared here: the game relies on the canvas keeping its content. The
     * window system may paint from its own thread while the game loop repaints, so paints are
     * taken one at a time.
     */
    protected synchronized void paint(Graphics g) {
        canvasGraphics = g;
        if (GameMidlet.gameState != null) {
            try {
                GameMidlet.gameState.paint(g);
            } catch (Throwable t) {
            }
        }
    }

    /** Called by the runtime and by GameMidlet.startApp, so it must be idempotent. */
    public void showNotify() {
        GameMidlet.heldKeys = 0;
        GameMidlet.inputFlags = 0;
        GameLogic.canAdvance = true;
        repaint();
    }

    /**
     * Called by the runtime and by GameMidlet.pauseApp. Releases that happen while hidden never
     * arrive, so held input is cleared. Play is paused; the second call finds state 21 already.
     */
    public void hideNotify() {
        GameMidlet.heldKeys = 0;
        GameMidlet.touchKeys = 0;
        GameMidlet.touchPending = false;
        if (GameLogic.screenState == 6) {
            GameMidlet.pauseGame();
        }
    }

    /**
     * Returns true when the MIDlet must exit before the request is served. Input is cleared so a
     * pending "ok" cannot reopen the link from the menu.
     */
    public static boolean openUrl(String url) {
        GameMidlet.inputFlags = 0;
        GameMidlet.heldKeys = 0;
        try {
            return GameMidlet.instance.platformRequest(url);
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Keys
    // ---------------------------------------------------------------------
    private static int keyIndex(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) return code - KEY_NUM0;
        if (code == KEY_STAR) return 10;
        if (code == KEY_POUND) return 11;
        return -1;
    }

    /**
     * Digits first, because MicroEmulator gives no game action for NUM2/4/6/8; then the soft keys;
     * everything else through getGameAction.
     */
    private int mask(int code) {
        int index = keyIndex(code);
        if (index >= 0) {
            return keyMasks != null ? keyMasks[index] : 0;
        }
        if (code == -6) return 0x100;
        if (code == -7) return 0x200;
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (Throwable t) {
        }
        switch (action) {
            case LEFT: return 1;
            case RIGHT: return 2;
            case UP: return 4;
            case DOWN: return 8;
            case FIRE: return 0x10;
        }
        return 0;
    }

    /**
     * heldKeys holds the keys currently down; inputFlags gets the one-shot kinds. During play
     * directions (and fire in campaign mode) stay held-only, since state 6 never consumes them
     * and they would act in the next state.
     */
    protected void keyPressed(int code) {
        int m = mask(code);
        GameMidlet.heldKeys |= m;
        int oneShot = 0x331F;
        if (GameLogic.screenState == 6) {
            oneShot = GameLogic.campaignMode ? 0x3300 : 0x3310;
        }
        GameMidlet.inputFlags |= m & oneShot;
        // The menu repeat waits moveRepeatMillis from here, so a press is one step.
        if ((m & 12) != 0) {
            GameMidlet.lastMoveTime = System.currentTimeMillis();
        }
        if (cheatsEnabled) {
            int index = keyIndex(code);
            if (index >= 0) {
                cheatKeys |= 1 << index;
            }
        }
    }

    /** inputFlags is left alone, so a quick tap is still seen once. */
    protected void keyReleased(int code) {
        GameMidlet.heldKeys &= ~mask(code);
    }

    /** The game makes its own repeat from heldKeys and lastMoveTime. */
    protected void keyRepeated(int code) {
    }

    // ---------------------------------------------------------------------
    // Pointer
    // ---------------------------------------------------------------------
    protected void pointerPressed(int x, int y) {
        GameMidlet.touchX = x;
        GameMidlet.touchY = y;
        GameMidlet.touchPending = true;
        touchAge = 0;
        GameMidlet.touchKeys = touchDirection(x, y);
    }

    protected void pointerDragged(int x, int y) {
        GameMidlet.touchKeys = touchDirection(x, y);
    }

    protected void pointerReleased(int x, int y) {
        GameMidlet.touchKeys = 0;
    }

    /**
     * During play, the single direction bit from the player towards the touch: 0 within 8 pixels
     * of the player and in the bottom corner zones, which are the pause and menu buttons.
     */
    private static int touchDirection(int x, int y) {
        if (GameLogic.screenState != 6) return 0;
        int w = screenWidth;
        if (y >= screenHeight - w / 9 && (x <= w / 6 || x >= w - w / 6)) return 0;
        int dx = x - (Enemy.playerX - Enemy.cameraX);
        int dy = y - (Enemy.playerY - Enemy.cameraY);
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax < 8 && ay < 8) return 0;
        if (5 * ay < 2 * ax) return dx < 0 ? 1 : 2;
        if (5 * ax < 2 * ay) return dy < 0 ? 4 : 8;
        if (dy < 0) return dx < 0 ? 64 : 128;
        return dx < 0 ? 16384 : 32768;
    }
}
