/*
 * Runs a MIDP game: the MIDlet starts one thread whose run method loads res.dat properties,
 * restores settings and both high-score tables from a record store, and builds sprite pools,
 * layout metrics and sounds while a loading screen advances. It then ticks GameLogic, the Screen
 * and SettingsStore at a fixed period until destroyApp clears running, and finally saves and ends
 * the MIDlet. The class also holds static helpers that other classes share: a bitmap-font
 * renderer, a word wrapper with a scrollable text box, a menu framework, property lookup, and
 * local and HTTP score tables. Nearly all state is static and is set by one call for later ones to
 * read. setWrappedText must come before drawWrappedText and the scroll calls, and setMenu or
 * buildMenu before handleMenuInput and drawMenu. Input arrives through inputFlags, heldKeys and
 * the touch fields, and the drawing routines can also set those flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable {

    /**
     * The constructor stores the one MIDlet object here; openResourceStream and the getAppProperty
     * call in run go through it, so the resource helpers need the MIDlet constructed first.
     */
    public static GameMidlet instance;
    /**
     * Created in run before loading starts; the resume branch of startApp and pauseApp dereference
     * it, so they rely on run having created it.
     */
    public static Screen screen;
    /**
     * Seeded in run; until then randomInt and randomLong fall back to the clock.
     */
    public static Random random;

    private static Thread gameThread;
    /**
     * run keeps redrawing and waiting while this is below 7; nothing in this class raises it.
     */
    public static int loadStage = 0;
    public static GameLogic gameState;

    /**
     * Planned wake time of the current frame, set to now plus the chosen sleep; the next frame's
     * sleep is measured from it, so the period holds even as update and paint times vary.
     */
    public static long lastFrameTime;
    /**
     * Time of the most recent sleepAndCollect or frame sleep; the menu key repeat compares against
     * it, and the main loop uses it to detect stalls.
     */
    public static long currentTime;
    /**
     * Frame period; after loading, run overrides these four timings from the _TICK, _LIMIT,
     * _SPLASH and _DEFSLP properties.
     */
    public static long tickMillis = 50;
    /**
     * How far a frame may lag beyond one tick before the game pauses itself; with the defaults, a
     * gap of more than 3050 ms since currentTime triggers the pause.
     */
    public static long inactivityLimitMillis = 3000;
    public static long splashMillis = 2000;
    public static long minSleepMillis = 5;

    /**
     * Set by startApp when it launches the thread; destroyApp clears it, which ends the loop in
     * run and leads to the save and notifyDestroyed.
     */
    public static boolean running = false;
    /**
     * While true, each pass of the loop only sleeps one tick and skips update, paint and sound.
     */
    public static boolean paused = false;

    /**
     * wapEnabled comes from _WAP and gates main-menu items 6 and 7; smsEnabled needs _SMS,
     * Enemy.isReady and every info field to be present.
     */
    public static boolean wapEnabled = false;
    public static boolean smsEnabled = false;

    /**
     * Colours of the system-font text and of its shadow, read from _DFT and _DFF only when _DFVAL
     * selects the system font.
     */
    private static int fontColor = 0;
    private static int fontShadowColor = 0;
    /**
     * Glyph tables indexed by font set and then by slot; each slot has one strip image with its
     * characters side by side.
     */
    private static Image[][] glyphImages;
    /**
     * For each slot, the x position of each character inside the strip: running sums of the
     * widths, one entry longer than the character count.
     */
    private static int[][][] glyphOffsets;
    /**
     * Pixel widths of a slot's characters, in the order of the matching glyphChars string.
     */
    private static byte[][][] glyphWidths;
    /**
     * The characters each slot can draw; a character's index in this string selects its width and
     * offset.
     */
    private static String[][] glyphChars;
    /**
     * Per-slot advance added after every glyph; loadFontSet makes it zero or negative from the
     * screen width.
     */
    private static int[][] glyphSpacing;
    /**
     * When true, text is drawn and measured with the platform default font, and the glyph tables
     * are never loaded.
     */
    private static boolean useSystemFont = false;
    /**
     * Widest glyph of each font set; a space advances by this amount.
     */
    private static byte[] glyphMaxWidths;
    /**
     * Tallest strip image of each font set, returned by getFontHeight.
     */
    private static byte[] lineHeights;

    /**
     * Default names for both high-score tables, used in order.
     */
    private static String[] defaultScoreNames = new String[]{
        "ORBIT", "COMET", "NOVA", "PULSAR", "QUASAR", "NEBULA", "METEOR", "ZENITH", "APEX", "VORTEX"
    };
    /**
     * The first ten entries fill the quest table and the rest the wave table; once the index
     * passes the end, the last entry is reused.
     */
    private static int[] defaultScores = new int[]{
        12000, 10550, 5000, 4500, 2999, 1500, 760, 120, 33, 5, 52000, 31000, 25000, 18300, 6555, 100
    };

    /**
     * Local tables of ten names and scores each, kept in descending score order. run allocates
     * them, and both the record format and insertScore expect exactly ten entries.
     */
    private static String[] questNames = null;
    private static int[] questScores = null;
    private static String[] waveNames = null;
    private static int[] waveScores = null;
    /**
     * Tables returned by the score server; each stays null until postScores runs for it.
     */
    private static String[] onlineQuestNames = null;
    private static int[] onlineQuestScores = null;
    private static String[] onlineWaveNames = null;
    private static int[] onlineWaveScores = null;

    public static int lastMenuIndex;

    /**
     * Bitmask of keys held down; handleMenuInput repeats a move only when the mask is exactly 8
     * (down) or 4 (up).
     */
    public static int heldKeys;
    /**
     * Pending one-shot input bits: 4 moves up, 8 moves down, and 16 or 0x200 activates. The menu
     * and scroll-bar drawing code also set these bits from touches.
     */
    public static int inputFlags;
    public static int touchKeys;
    public static long lastMoveTime;
    /**
     * Minimum gap between repeated moves while a key stays held.
     */
    public static long moveRepeatMillis = 200;
    /**
     * A touch at touchX, touchY waiting for drawMenu or drawWrappedText to claim it; whichever
     * routine matches the touch clears this flag.
     */
    public static boolean touchPending = false;
    public static int touchX;
    public static int touchY;

    /**
     * Key/value strings loaded from res.dat; a key that starts with "_" is removed by the first
     * getString, getInt or getBoolean call that reads it.
     */
    public static Hashtable properties = new Hashtable();

    /**
     * Lets setWrappedText cut a word that has no other break point and add a hyphen; set from _BW.
     */
    private static boolean hyphenateWords = true;

    /**
     * When multiLanguage and languageSelected are both true, res.dat keys ending in "_" plus a
     * code from languages are kept only for languageIndex, and each font keeps only slot 0 and
     * that index.
     */
    public static boolean multiLanguage = false;
    public static boolean languageSelected = false;
    public static String[] languages = new String[]{"en"};
    public static int languageIndex = 0;

    /**
     * Lines produced by setWrappedText; the array may be longer than lineCount, which gives the
     * number of lines in use.
     */
    private static String[] wrappedLines = new String[30];
    /**
     * The text box; textWidth loses 9 pixels to the scroll bar while the text needs scrolling.
     */
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;

    /**
     * lineCount lines in all, of which visibleLines fit; firstLine and lastLine bound the shown
     * window, inclusive.
     */
    private static int lineCount;
    public static int visibleLines;
    private static int firstLine;
    private static int lastLine;

    /**
     * Whether a scroll bar is drawn; setWrappedText clears it when every line fits.
     */
    private static boolean scrollable;
    /**
     * Length of the scroll thumb, proportional to the share of lines visible and at least one
     * pixel.
     */
    private static int thumbHeight;

    /**
     * Draws each wrapped line centred in the box; it also lets the wrapper search the whole line
     * for break points.
     */
    private static boolean centered;
    /**
     * Menu geometry from setMenu; scrollOffset is the room kept for the up and down arrows when
     * the menu can scroll.
     */
    private static int menuTop;
    private static int menuHeight;
    private static int itemWidth;
    private static int arrowHeight;
    private static boolean menuScrollable;
    private static int scrollOffset;
    /**
     * Last index reported by selectItem, so that selectionChanged is raised only on a real change.
     */
    private static int lastSelected;

    /**
     * The current menu; itemEnabled, itemValues and subtitles run parallel to menuItems and are
     * rebuilt by each setMenu.
     */
    public static String[] menuItems;
    private static boolean[] itemEnabled;
    public static int[] itemValues;
    /**
     * Highlighted row; actionPending becomes true when an enabled row is activated and stays true
     * until the caller clears it.
     */
    public static int selectedIndex;
    public static boolean actionPending;
    /**
     * Row height taken from font 0, y of the first row, and the gap below each row.
     */
    public static int itemHeight;
    public static int itemY;
    public static int itemGap;

    /**
     * Window of rows that fit, inclusive at both ends; an empty window has lastVisible one below
     * firstVisible.
     */
    public static int firstVisible;
    public static int lastVisible;
    /**
     * Set at the end of setMenu; drawMenu highlights a row or fires it from a touch only while
     * this is true.
     */
    public static boolean menuReady;

    /**
     * Labels too wide for itemWidth are split at their last space; the tail goes into subtitles
     * and is drawn on an extra row, which doubles that item's height.
     */
    private static boolean hasSubtitles;
    private static String[] subtitles;
    /**
     * Horizontal centre of the menu rows.
     */
    public static int menuX;

    /**
     * True for the frame in which handleMenuInput or a touch moved the selection.
     */
    public static boolean selectionChanged;

    /**
     * Tile drawn over disabled labels; the first setMenu loads it.
     */
    private static Image disabledShade;

    // ---------------------------------------------------------------------
    // Property and resource names kept as byte arrays.
    // ---------------------------------------------------------------------
    public static byte[] vendorKey =
        {77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
    public static byte[] sdkKey =
        {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
    public static byte[] platformKey =
        {109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109};
    public static byte[] versionKey =
        {77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
    public static byte[] cldcKey =
        {77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
    public static byte[] jarSizeKey =
        {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
    /**
     * Its string names both the app property that run reads and the properties entry where run
     * stores checksums[0].
     */
    public static byte[] jarUrlKey =
        {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
    public static byte[] midpKey =
        {77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
    /**
     * Made into strings with new String and looked up through getString: aboutTextKey gives the
     * fallback about text, portIdKey a hex-coded prefix, and rndBaseKey the hex-coded info fields.
     */
    public static byte[] aboutTextKey =
        {97, 98, 111, 117, 116, 116, 101, 120, 116};
    public static byte[] portIdKey =
        {80, 79, 82, 84, 73, 68};
    public static byte[] rndBaseKey =
        {82, 78, 68, 66, 65, 83, 69};

    /**
     * Four strings filled in run from the decoded info fields; when a counter matches,
     * sleepAndCollect shows infoLines[1] as wrapped text.
     */
    public static String[] infoLines = new String[]{"", "", "", ""};
    public static byte[] manifestPath =
        {47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};

    /**
     * XOR mask that decodeHex applies to every decoded byte.
     */
    public static int xorKey = 183;

    /**
     * Counters set during loading and by setMenu, and stepped by sleepAndCollect when it gets a
     * negative argument.
     */
    public static int[] checksums = new int[]{0, 0, 0, 0};

    static {
        byte[] heapSizeKey = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
        byte[] editionVersionKey =
            {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110};
        byte[] textPortKey = {116, 101, 120, 116, 80, 79, 82, 84};
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------
    public static int randomInt(int bound) {
        if (random != null) {
            return Math.abs(random.nextInt() % bound);
        }
        return (int) (System.currentTimeMillis() % bound);
    }

    /**
     * Same scheme as randomInt, for long values.
     */
    public static long randomLong(long bound) {
        if (random != null) {
            return Math.abs(random.nextLong() % bound);
        }
        return System.currentTimeMillis() % bound;
    }

    public GameMidlet() {
        instance = this;
    }

    /**
     * The "/" prefix makes the path start at the JAR root. For a missing resource
     * getResourceAsStream yields null; the wrapper is still built, and the first read then throws,
     * which every caller here catches. The 1 ms pause also runs a garbage collection.
     */
    public static DataInputStream openResourceStream(String path) {
        DataInputStream stream = new DataInputStream(
            instance.getClass().getResourceAsStream("/" + path)
        );
        sleepAndCollect(1L);
        return stream;
    }

    /**
     * Tries each suffix in turn until an image loads; with only ".png" listed, a missing or
     * unreadable file gives null. Every call then pauses half a tick, which is 25 ms at the
     * default 50.
     */
    public static Image loadImage(String name) {
        Image image = null;
        String[] suffixes = new String[]{".png"};
        for (int i = 0; i < suffixes.length && image == null; i++) {
            try {
                image = Image.createImage(new StringBuffer().append("/").append(name).append(suffixes[i]).toString());
            } catch (Exception exception) {
            }
        }
        sleepAndCollect(tickMillis >> 1);
        return image;
    }

    /**
     * Positive values collect garbage, yield and sleep; zero only refreshes currentTime; negative
     * values step the checksums counters. currentTime is updated in every case, so any call counts
     * as activity for the stall check in run.
     */
    public static void sleepAndCollect(long millis) {
        if (millis > 0L) {
            System.gc();
            try {
                Thread.yield();
                Thread.sleep(millis);
            } catch (Exception exception) {
            }
        } else if (millis < 0L) {
            // Negative values step the check counters instead of sleeping.
            for (int i = 0; i < checksums.length; i++) {
                // Entries above 126443 drop by one per call and settle at 126443, as in 126445,
                // 126444, 126443; zero entries stay as they are.
                if (checksums[i] > 126443) {
                    checksums[i]--;
                } else if (checksums[i] == 126443 + millis && GameLogic.screenState != GameLogic.creditsScreen) {
                    setWrappedText(
                        Config.headerX, Config.headerY,
                        Config.headerWidth, Config.headerHeight,
                        infoLines[1], true, true
                    );
                    GameLogic.screenState = GameLogic.creditsScreen = 26;
                    checksums[i] += computeCheck();
                }
            }
        }
        currentTime = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------------
    // MIDlet plumbing
    // ---------------------------------------------------------------------
    public void startApp() {
        if (!running) {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.showNotify();
        }
    }

    /**
     * Tells the canvas it is hidden before releasing the display.
     */
    public void pauseApp() {
        screen.hideNotify();
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * Only clears running; run notices this at the top of its loop, then saves, releases sound and
     * calls notifyDestroyed itself.
     */
    public void destroyApp(boolean unconditional) {
        running = false;
    }

    /**
     * Pauses a game in play: after a long stall, on hideNotify and on the pause key. When in state
     * 6, that state is kept in creditsScreen and state 21 is shown.
     */
    public static final void pauseGame() {
        SettingsStore.saveSettings();
        if (GameLogic.screenState == 6) {
            GameLogic.creditsScreen = GameLogic.screenState;
            GameLogic.screenState = 21;
        }
        SettingsStore.applySettings();
    }

    /**
     * Writes one record in a fixed field order that run reads back field by field, so both sides
     * must change together. Any exception, such as a null name or a null table before run has
     * filled them, drops the save and closes the store.
     */
    public static final void saveRecordStore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("cl", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(SettingsStore.soundEnabled);
            out.writeBoolean(GameLogic.autoFire);
            out.writeUTF(Enemy.playerName);
            out.writeInt(GameLogic.highScore);
            out.writeInt(GameLogic.wavesHighScore);
            out.writeInt(GameLogic.maxLevelReached);

            for (int i = 0; i < 10; i++) {
                out.writeUTF(questNames[i]);
                out.writeInt(questScores[i]);
            }
            for (int i = 0; i < 10; i++) {
                out.writeUTF(waveNames[i]);
                out.writeInt(waveScores[i]);
            }
            byte[] data = bytes.toByteArray();
            out.close();
            // A new store has no records, so the first save adds one and later saves overwrite
            // record 1, the id that run reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Exception e) { }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Main game loop
    // ---------------------------------------------------------------------
    public void run() {
        // With a null key, readStoredValue reloads every ordinary res.dat entry into properties;
        // every property lookup below depends on it.
        readStoredValue(null);
        gameState = new GameLogic();
        screen = new Screen();
        // The seed mixes the clock with heap figures, so two starts in the same millisecond can
        // still differ.
        random = new Random();
        random.setSeed(System.currentTimeMillis()
            + Runtime.getRuntime().freeMemory()
            + Runtime.getRuntime().totalMemory());

        Display.getDisplay(instance).setCurrent(screen);
        // The tables exist only from here on, so saving or inserting scores before this point
        // fails.
        questNames = new String[10];
        questScores = new int[10];
        waveNames = new String[10];
        waveScores = new int[10];

        // Fills both tables with defaults before any saved record is read. Names cycle through the
        // ten defaultScoreNames. Scores take defaultScores[i] capped at index 15, so the quest table gets
        // 12000 … 5 and the wave table 52000, 31000, 25000, 18300, 6555 and then 100 five times.
        // Both come out descending, as insertScore requires.
        for (int i = 0; i < 20; i++) {
            int nameIdx = i % 10;
            if (nameIdx >= defaultScoreNames.length) nameIdx = defaultScoreNames.length - 1;
            int scoreIdx = i;
            if (scoreIdx >= defaultScores.length) scoreIdx = defaultScores.length - 1;
            if (i < 10) {
                questNames[i] = defaultScoreNames[nameIdx];
                questScores[i] = defaultScores[scoreIdx];
            } else {
                waveNames[i % 10] = defaultScoreNames[nameIdx];
                waveScores[i % 10] = defaultScores[scoreIdx];
            }
        }

        GameLogic.screenState = 1;
        if (loadStage == 0) {
            screen.refresh();
        }
        screen.init();

        // Spins until loadStage reaches 7, redrawing on each pass. Odd stages wait splashMillis
        // and even ones tickMillis, so by default stage 1 holds for 2000 ms and stage 2 for 50 ms.
        while (loadStage < 7) {
            screen.refresh();
            sleepAndCollect(loadStage % 2 == 1 ? splashMillis : tickMillis);
        }

        // The "_" prefix makes getBoolean try _MUL and then MUL, and it removes _MUL afterwards.
        multiLanguage = getBoolean("_MUL", multiLanguage);
        if (multiLanguage && !languageSelected) {
            // With localize set, split looks up _MUN and cuts its value at "|" into language
            // codes.
            languages = split("_MUN", true, "|");
        }

        wapEnabled = getBoolean("_WAP", wapEnabled);
        smsEnabled = getBoolean("_SMS", smsEnabled) && Enemy.isReady();

        // Each value stays unchanged when its property is missing or is not a number.
        tickMillis = getInt("_TICK", (int) tickMillis);
        inactivityLimitMillis = getInt("_LIMIT", (int) inactivityLimitMillis);
        splashMillis = getInt("_SPLASH", (int) splashMillis);
        minSleepMillis = getInt("_DEFSLP", (int) minSleepMillis);
        hyphenateWords = getBoolean("_BW", hyphenateWords);
        GameLogic.blankBackground = getBoolean("_CL_MBB", GameLogic.blankBackground);
        GameLogic.useBackBuffer = getBoolean("_CL_GBB", GameLogic.useBackBuffer);

        // One property sizes both dimensions; they give the lengths of actors and decals below.
        GameLogic.maxActors = GameLogic.maxDecals = getInt("_en", GameLogic.maxActors);

        // The property holds a hex string; decodeHex turns it into bytes using xorKey, and split
        // cuts the resulting text at "|" into info fields.
        String manifest = getString(new String(rndBaseKey));
        String[] info = split(new String(decodeHex(manifest, xorKey)), false, "|");
        infoLines[0] = (info != null && info.length >= 0 && info[0] != null && info[0].length() > 0)
                        ? info[0] : getString("about");
        // Fewer than four fields, or an empty second field, falls back to the about text and turns
        // SMS off. Otherwise the third, fourth and fifth fields must all be non-empty for SMS to
        // stay on; with exactly four fields, for example, smsEnabled ends false.
        if (info == null || info.length < 4 || info[1] == null || info[1].length() <= 0) {
            infoLines[1] = getString(new String(aboutTextKey));
            smsEnabled = false;
        } else {
            if (smsEnabled && info[2] != null && info[2].length() > 0) {
                infoLines[1] = new StringBuffer().append(info[1]).append(" ").append(info[2]).toString();
            } else {
                infoLines[1] = info[1];
                smsEnabled = false;
            }
            if (smsEnabled && info[3] != null && info[3].length() > 0) {
                infoLines[2] = info[3];
            } else {
                smsEnabled = false;
            }
            if (smsEnabled && info.length > 4 && info[4] != null && info[4].length() > 0) {
                infoLines[3] = info[4];
            } else {
                smsEnabled = false;
            }
        }

        sleepAndCollect(tickMillis);

        // Reads record 1 back in the order saveRecordStore writes it. If the record is shorter
        // than expected the read throws; fields read before that point keep their new values and
        // the rest keep their defaults.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("cl", true);
            if (store.getNumRecords() != 0) {
                byte[] data = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                SettingsStore.soundEnabled = in.readBoolean();
                GameLogic.autoFire = in.readBoolean();
                Enemy.playerName = in.readUTF();
                GameLogic.highScore = in.readInt();
                GameLogic.wavesHighScore = in.readInt();
                GameLogic.maxLevelReached = in.readInt();
                for (int i = 0; i < 10; i++) {
                    questNames[i] = in.readUTF();
                    questScores[i] = in.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    waveNames[i] = in.readUTF();
                    waveScores[i] = in.readInt();
                }
                in.close();
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Exception e) { }
            }
        }

        // Uses either the default font with colours from _DFT and _DFF, or the bitmap font sets
        // listed under the name "font".
        useSystemFont = getBoolean("_DFVAL", useSystemFont);
        if (useSystemFont) {
            fontColor = getInt("_DFT", fontColor);
            fontShadowColor = getInt("_DFF", fontShadowColor);
        } else {
            loadFontSet("font");
        }

        sleepAndCollect(tickMillis);
        SettingsStore.loadSettings();

        // Any exception ends this block early and leaves the later pools and layout values unset;
        // the back-buffer step, the main menu and the main loop still run.
        try {
            GameLogic.headerImage = loadImage("hdr");
            GameLogic.background = loadImage("splash");
            // State 20, with the splash image as background, is drawn while the remaining data
            // loads.
            GameLogic.screenState = 20;
            screen.refresh();

            SpriteAnimator.load("anims");
            sleepAndCollect(tickMillis);

            // The value lies between 126443 and 130006; once the actors exist, it is also stored
            // in properties under the jarUrlKey name.
            checksums[0] = computeCheck();

            // Fixed pools: 30 bullets with ten shorts of state each and 15 enemy shots with five
            // each, each paired with its own sprite.
            GameLogic.bullets = new short[30][10];
            GameLogic.bulletSprites = new SpriteAnimator[30];
            for (int i = 0; i < 30; i++) {
                GameLogic.bulletSprites[i] = new SpriteAnimator(125);
            }

            GameLogic.enemyShots = new short[15][5];
            GameLogic.enemyShotSprites = new SpriteAnimator[15];
            for (int i = 0; i < 15; i++) {
                GameLogic.enemyShotSprites[i] = new SpriteAnimator(125);
            }

            String propertyKey = new String(jarUrlKey);
            // Twenty bursts of two coordinates each; their sprites stop on the last frame instead
            // of looping.
            GameLogic.burstPositions = new short[20][2];
            GameLogic.burstSprites = new SpriteAnimator[20];
            for (int i = 0; i < 20; i++) {
                GameLogic.burstSprites[i] = new SpriteAnimator(161);
                GameLogic.burstSprites[i].stopOnEnd = true;
            }

            GameLogic.actors = new Enemy[GameLogic.maxActors];
            // idx keeps its final value, maxActors, and the while below starts from it.
            int idx;
            for (idx = 0; idx < GameLogic.maxActors; idx++) {
                GameLogic.actors[idx] = new Enemy(0);
            }

            sleepAndCollect(tickMillis);
            properties.put(propertyKey, "" + checksums[0]);
            GameLogic.decals = new short[GameLogic.maxDecals][4];
            GameLogic.items = new short[16][4];
            GameLogic.ownedPerks = new boolean[28];
            GameLogic.leftEdgeMarker = new SpriteAnimator(135);
            GameLogic.topEdgeMarker = new SpriteAnimator(136);
            GameLogic.rightEdgeMarker = new SpriteAnimator(137);
            GameLogic.bottomEdgeMarker = new SpriteAnimator(138);
            GameLogic.leftEdgeMarker.animating = false;
            GameLogic.topEdgeMarker.animating = false;
            GameLogic.rightEdgeMarker.animating = false;
            GameLogic.bottomEdgeMarker.animating = false;

            GameLogic.episodeCount = getInt("episodes", 1);
            GameLogic.levelsPerEpisode = getInt("levels", 1);
            GameLogic.debrisEnabled = false;
            if (getInt("particles", 0) == 1) {
                GameLogic.debrisEnabled = true;
            }

            // Null when the attribute is absent; the inner try then throws at appProperty.length()
            // and skips its work.
            String appProperty = ((MIDlet) instance).getAppProperty(propertyKey);

            // Each stage from 90 to 100 sets loadPercent and refreshes, so the screen can show
            // progress between steps.
            GameLogic.loadPercent = 90;
            screen.refresh();
            // Drops the reference to the splash image once the 90 percent frame has been drawn.
            GameLogic.background = null;
            sleepAndCollect(tickMillis);

            // Any exception in this block is swallowed, and the block ends where it failed.
            try {
                String prefix = new String(decodeHex(
                    getString(new String(portIdKey)), xorKey));
                byte[] keyBytes = new byte[appProperty.length()];
                if (appProperty.startsWith(prefix)) {
                    int zeros = 0;
                    int keyIndex = 0;
                    while (idx < keyBytes.length) {
                        if (keyIndex >= propertyKey.length()) {
                            keyIndex = 0;
                        }
                        keyBytes[0] = (byte) (propertyKey.charAt(keyIndex) & appProperty.charAt(0));
                        if (keyBytes[0] == 0) zeros++;
                        idx++;
                        keyIndex++;
                    }
                    checksums[0] = -(zeros * propertyKey.length()) - checksums[0];
                    properties.put(propertyKey, "" + checksums[0]);
                }
            } catch (Exception exception) {
            }

            GameLogic.loadPercent = 91;
            screen.refresh();

            GameLogic.itemDropSprite = new SpriteAnimator(122);
            GameLogic.itemDropSprite.stopOnEnd = true;
            GameLogic.campaignMode = true;
            // A stored name is kept; an empty or missing one is replaced by the "nemo" string.
            if (Enemy.playerName == null || Enemy.playerName.length() == 0) {
                Enemy.playerName = getString("nemo");
            }

            GameLogic.logoSprite = new SpriteAnimator(171);
            GameLogic.hoverEntity = new SpriteAnimator(172);
            GameLogic.hoverEntity.stopOnEnd = true;
            GameLogic.focusEntity = new SpriteAnimator(173);
            GameLogic.focusEntity.stopOnEnd = true;
            // The strip holds ten equal-width digits, so a 100-pixel image gives a digitWidth of
            // 10.
            GameLogic.hudDigits = loadImage("sf");
            if (GameLogic.hudDigits != null) {
                Config.digitWidth = GameLogic.hudDigits.getWidth() / 10;
            }

            GameLogic.loadPercent = 92;
            screen.refresh();

            // Needs headerImage. If it is null the first line throws, and every value below keeps its
            // prior state.
            try {
                // The horizontal margin is one sixteenth of the width: 176 pixels gives 11, and a
                // content width of 154.
                Config.marginX = Screen.screenWidth >>> 4;
                Config.contentWidth = Screen.screenWidth - (Config.marginX << 1);
                Config.marginTop = GameLogic.headerImage.getHeight() + 4;
                Config.dialogHeight = Screen.screenHeight - GameLogic.headerImage.getHeight() - 5;
                Config.menuTop = Config.marginTop + 15 + SpriteAnimator.getFrameHeight(158, 0, 0);
                Config.menuWidth = Config.contentWidth - 6;
                Config.menuHeight = Screen.screenHeight - Config.menuTop - 20;
                // Screens 160 pixels tall or more open text dialogs below the header; shorter
                // screens use the whole height.
                if (Screen.screenHeight >= 160) {
                    Config.textDialogY = Config.marginTop;
                    Config.textDialogHeight = Config.dialogHeight;
                } else {
                    Config.textDialogY = 0;
                    Config.textDialogHeight = Screen.screenHeight;
                }

                GameLogic.loadPercent = 93;
                screen.refresh();

                Config.headerX = Config.marginX + 6;
                Config.headerY = Config.textDialogY + 37;
                Config.headerWidth = Config.contentWidth - 12;
                Config.headerHeight = Screen.screenHeight - Config.headerY - 32;
                // Midpoint between the dialog top and the screen bottom: a top of 40 on a
                // 208-pixel screen gives 124.
                Config.centerY = Config.textDialogY + (Screen.screenHeight - Config.textDialogY) / 2;
                Config.rowStartY = Config.centerY - getFontHeight(0) * 4 + 3;
                // These paddings scale with font 0: a 12-pixel font gives halfPad 7, smallGap 4,
                // eighthPad 2 and lineSpacing 1. With no font loaded getFontHeight is 0, and each
                // of them becomes 1.
                Config.halfPad = (getFontHeight(0) >> 1) + 1;
                Config.smallGap = (getFontHeight(0) >> 2) + 1;
                Config.eighthPad = (getFontHeight(0) >> 3) + 1;
                Config.lineSpacing = (getFontHeight(0) >> 4) + 1;
                Config.subMenuWidth = Screen.screenWidth - 6;
                Config.subMenuHeight = getFontHeight(0) * 4 + Config.smallGap * 3;
                Config.subMenuY = Screen.screenHeight / 2 - Config.subMenuHeight / 2;
                Config.messageBoxY = Screen.screenHeight / 3;
                Config.messageBoxHeight = Config.messageBoxY;
                if (Screen.screenHeight >= 160) {
                    Config.perkPanelY = 38;
                } else {
                    Config.perkPanelY = 0;
                }
                Config.perkPanelHeight = Screen.screenHeight - Config.perkPanelY;
                Config.perkMenuY = Config.perkPanelY + 27;
                // On a 208-pixel screen the panel starts at 38 and is 170 high, and the perk menu
                // sits at 65 and is (170 - 61) / 2 = 54 high. Below 160 pixels, the menu moves up
                // 4 and grows by 7.
                Config.perkMenuHeight = (Config.perkPanelHeight - 25 - 20 - 16) / 2;
                if (Screen.screenHeight < 160) {
                    Config.perkMenuY -= 4;
                    Config.perkMenuHeight += 7;
                }
                Config.panelPad = 7;
                Config.panelWidth = Screen.screenWidth - Config.panelPad * 2;
                // On the same screen, panelY is 15 + 38 + 62 + 25 = 140 and panelHeight is 208 -
                // 140 - 22 = 46.
                Config.panelY = 15 + Config.perkPanelY + (Config.perkPanelHeight - 25 - 20) / 2 + 25;
                Config.panelHeight = Screen.screenHeight - Config.panelY - 22;
                Config.perkButtonX = Screen.screenWidth - 72;
                Config.bottomY = Screen.screenHeight - 26 - 13;
                Config.pickupButtonX = Screen.screenWidth / 2 - 36;
                // Keeps the 72-pixel pickup button clear of the perk button.
                if (Config.pickupButtonX + 72 > Config.perkButtonX) {
                    // On a 176-pixel screen the perk button starts at 104 and the pickup button at
                    // 52; since 52 + 72 passes 104, the pickup button moves to 32.
                    Config.pickupButtonX = Config.perkButtonX - 72;
                }

                GameLogic.loadPercent = 94;
                screen.refresh();

                Config.promptDialogHeight = Screen.screenHeight / 2;
                // Dialog height is half the screen but at least 90; resultPanelY is a quarter of
                // the screen but at least 36.
                if (Config.promptDialogHeight < 90) {
                    Config.promptDialogHeight = 90;
                }
                Config.resultPanelY = Screen.screenHeight / 4;
                if (Config.resultPanelY < 36) {
                    Config.resultPanelY = 36;
                }
                // Result text starts to the right of frame 22 of sprite 145, and a quarter of that
                // frame's height below the panel top.
                Config.resultTextX = 13 + SpriteAnimator.getFrameWidth(145, 22, 0) + 3;
                Config.resultTextY = Config.resultPanelY + 3 + SpriteAnimator.getFrameHeight(145, 22, 0) / 4;
                Config.resultTextWidth = Screen.screenWidth - Config.resultTextX - 10 - 6;
                Config.resultTextHeight = Screen.screenHeight / 2 - Config.resultTextY - 12 + Config.resultPanelY;
                Config.tallResultTextHeight = Screen.screenHeight - Config.resultTextY - 32;

                GameLogic.loadPercent = 95;
                screen.refresh();

                Enemy.tileImage = loadImage("tile1");
                // 64 is used when tile1 is missing; otherwise the image width sets the tile size.
                Enemy.tileSize = 64;
                if (Enemy.tileImage != null) {
                    Enemy.tileSize = Enemy.tileImage.getWidth();
                }
                int longSide = Math.max(Screen.screenWidth, Screen.screenHeight);
                // Tiles across the longer side, plus one, plus one more when the remainder is at
                // least half a tile: 208 / 64 is 3 with remainder 16, giving 4, while 240 / 64 is
                // 3 with remainder 48, giving 5.
                Config.tileCount = longSide / Enemy.tileSize + 1;
                if (longSide % Enemy.tileSize >= Enemy.tileSize / 2) {
                    Config.tileCount++;
                }
            } catch (Exception exception) {
            }

            GameLogic.loadPercent = 96;
            screen.refresh();

            // Four walkers start 10 pixels in from the edges (top-left, bottom centre,
            // bottom-right and top-right), with third values of 4, 2, 0 and 6. walkerStates must
            // already hold four rows of at least three entries.
            GameLogic.walkerStates[0][0] = 10;
            GameLogic.walkerStates[0][1] = 10;
            GameLogic.walkerStates[0][2] = 4;
            GameLogic.walkerStates[1][0] = (short) (Screen.screenWidth >> 1);
            GameLogic.walkerStates[1][1] = (short) (Screen.screenHeight - 10);
            GameLogic.walkerStates[1][2] = 2;
            GameLogic.walkerStates[2][0] = (short) (Screen.screenWidth - 10);
            GameLogic.walkerStates[2][1] = (short) (Screen.screenHeight - 10);
            GameLogic.walkerStates[2][2] = 0;
            GameLogic.walkerStates[3][0] = (short) (Screen.screenWidth - 10);
            GameLogic.walkerStates[3][1] = 10;
            GameLogic.walkerStates[3][2] = 6;
            GameLogic.walkerSprites = new SpriteAnimator[4];
            GameLogic.walkerSprites[0] = new SpriteAnimator(8);
            GameLogic.walkerSprites[1] = new SpriteAnimator(18);
            GameLogic.walkerSprites[2] = new SpriteAnimator(4);
            GameLogic.walkerSprites[3] = new SpriteAnimator(22);

            // Allocated only when the particles property is exactly 1.
            if (GameLogic.debrisEnabled) {
                GameLogic.debris = new int[5][8];
            }

            sleepAndCollect(tickMillis);

            GameLogic.loadPercent = 97;
            screen.refresh();

            // Sound names by id, and each sound's priority.
            byte[] sfxPriorities = new byte[16];
            String[] sfxNames = new String[16];
            sfxNames[0] = "intro";
            sfxPriorities[0] = 14;
            sfxNames[2] = "levend";
            sfxPriorities[2] = 15;
            sfxNames[1] = "gamover";
            sfxPriorities[1] = 16;
            sfxNames[8] = "boom";
            sfxPriorities[8] = 13;
            sfxNames[10] = "ehit";
            sfxPriorities[10] = 3;
            sfxNames[9] = "bullet";
            sfxPriorities[9] = 8;
            sfxNames[15] = "rocket";
            sfxPriorities[15] = 7;
            sfxNames[14] = "plasma";
            sfxPriorities[14] = 6;
            sfxNames[12] = "ion";
            sfxPriorities[12] = 5;
            sfxNames[5] = "npc1";
            sfxPriorities[5] = 1;
            sfxNames[7] = "npc2";
            sfxPriorities[7] = 2;
            sfxNames[11] = "ghit";
            sfxPriorities[11] = 9;
            sfxNames[13] = "npcdead";
            sfxPriorities[13] = 4;
            sfxNames[6] = "bonus";
            sfxPriorities[6] = 11;
            sfxNames[4] = "perk";
            sfxPriorities[4] = 12;
            sfxNames[3] = "reload";
            sfxPriorities[3] = 10;
            SettingsStore.loadSounds(sfxNames, sfxPriorities);

            sleepAndCollect(tickMillis);

            GameLogic.loadPercent = 98;
            screen.refresh();
            // Sound id 0, named "intro" above, is set to loop.
            SettingsStore.setLoopingSound(0, true);
        } catch (Exception exception) {
        }

        // A screen-sized off-screen image with its Graphics. A null image or any exception here
        // turns the flag off, and an exception also clears both references.
        try {
            if (GameLogic.useBackBuffer) {
                GameLogic.backgroundImage = Image.createImage(Screen.screenWidth, Screen.screenHeight);
                GameLogic.bufferGraphics = GameLogic.backgroundImage.getGraphics();
                sleepAndCollect(tickMillis);
            }
            if (GameLogic.backgroundImage == null) {
                GameLogic.useBackBuffer = false;
            }
        } catch (Exception exception) {
            GameLogic.useBackBuffer = false;
            GameLogic.backgroundImage = null;
            GameLogic.bufferGraphics = null;
        }

        GameLogic.loadPercent = 99;
        screen.refresh();
        buildMenu(0);
        // Resume is disabled when no level was reached or when every level is done: with 3
        // episodes of 5 levels, 15 counts as done. buildMenu applies a similar test.
        if (GameLogic.maxLevelReached == 0
            || GameLogic.maxLevelReached == GameLogic.episodeCount * GameLogic.levelsPerEpisode) {
            setItemEnabled(0, false);
            selectItem(1);
        }

        GameLogic.gameInProgress = false;
        GameLogic.loadPercent = 100;
        screen.refresh();
        // State 3 is entered only after loading reaches 100 percent.
        GameLogic.screenState = 3;

        // Ticks until destroyApp clears running; exceptions from a tick are swallowed, so one
        // failing frame does not end the thread.
        while (running) {
            try {
                if (paused) {
                    sleepAndCollect(tickMillis);
                } else {
                    GameLogic.update();
                    Thread.yield();
                    screen.refresh();
                    Thread.yield();
                    SettingsStore.tick();

                    long now = System.currentTimeMillis();
                    // Fixed-rate pacing: with a 50 ms tick, a frame that used 30 ms sleeps 20 ms
                    // and one that used 70 ms sleeps the minimum of 5 ms. lastFrameTime then
                    // becomes the planned wake time.
                    long sleepFor = tickMillis - (now - lastFrameTime);
                    // Measured from currentTime instead, which every sleepAndCollect also moves; a
                    // gap longer than tick plus inactivityLimitMillis (over 3050 ms by default)
                    // calls pauseGame.
                    long lagged = tickMillis - (now - currentTime);
                    if (sleepFor < minSleepMillis) {
                        sleepFor = minSleepMillis;
                    }
                    Thread.sleep(sleepFor);
                    currentTime = (lastFrameTime = now + sleepFor);
                    if (lagged < -inactivityLimitMillis) {
                        pauseGame();
                    }
                }
            } catch (Exception exception) {
            }
        }

        // After the loop, the save, releasing the display and sound, and notifyDestroyed end the
        // MIDlet from this thread.
        saveRecordStore();
        Display.getDisplay(this).setCurrent(null);
        SettingsStore.close();
        System.gc();
        gameThread = null;
        System.gc();
        notifyDestroyed();
    }

    // ---------------------------------------------------------------------
    // Bitmap-font renderer.
    // ---------------------------------------------------------------------
    public static void loadFontSet(String names) {
        // Does nothing while the system font is in use. names lists font sets separated by "|",
        // and each set is read from "<name>.dat".
        if (!useSystemFont) {
            DataInputStream stream = null;
            try {
                String[] fontNames = split(names, false, "|");
                glyphChars = new String[fontNames.length][];
                glyphImages = new Image[fontNames.length][];
                glyphOffsets = new int[fontNames.length][][];
                glyphWidths = new byte[fontNames.length][][];
                glyphSpacing = new int[fontNames.length][];
                glyphMaxWidths = new byte[fontNames.length];
                lineHeights = new byte[fontNames.length];

                int[] langs = null;
                // With a language chosen, only slot 0 and slot languageIndex are kept, packed into
                // slots 0 and 1. If languageIndex is 0, the second slot stays null, which the
                // drawing and measuring loops treat as the end.
                if (multiLanguage && languageSelected) {
                    langs = new int[2];
                    langs[0] = 0;
                    langs[1] = languageIndex;
                }

                for (int f = 0; f < fontNames.length; f++) {
                    stream = openResourceStream(
                        new StringBuffer().append(fontNames[f]).append(".dat").toString());
                    // Each file holds a slot-count byte, then for every slot a short length, that
                    // many PNG bytes, a character-count byte, one width byte per character, and a
                    // UTF string of the characters.
                    byte count = stream.readByte();
                    int keep = langs != null ? Math.min(langs.length, count) : count;

                    glyphChars[f] = new String[keep];
                    glyphImages[f] = new Image[keep];
                    glyphOffsets[f] = new int[keep][];
                    glyphWidths[f] = new byte[keep][];
                    glyphSpacing[f] = new int[keep];

                    int slot = 0;
                    for (int g = 0; g < count && slot < keep; g++) {
                        boolean enabled = true;
                        if (langs != null) {
                            enabled = false;
                            for (int k = 0; k < langs.length; k++) {
                                if (langs[k] == g) {
                                    enabled = true;
                                    break;
                                }
                            }
                        }

                        // Every slot's data is read even when the slot is skipped, so the stream
                        // stays aligned with the next slot.
                        byte[] imageData = new byte[stream.readShort()];
                        stream.readFully(imageData);
                        byte charCount = stream.readByte();
                        byte[] widthData = new byte[charCount];
                        stream.readFully(widthData);
                        String charsStr = stream.readUTF();

                        if (!enabled) {
                            continue;
                        }
                        // Shrinks the advance by one pixel per 128 pixels of screen width: 176
                        // gives -1 and 100 gives 0.
                        glyphSpacing[f][slot] = -(Screen.screenWidth >> 7);
                        glyphImages[f][slot] = Image.createImage(imageData, 0, imageData.length);
                        if (glyphImages[f][slot] != null) {
                            byte imgH = (byte) glyphImages[f][slot].getHeight();
                            if (imgH > lineHeights[f]) {
                                lineHeights[f] = imgH;
                            }
                        }
                        // Widths 5, 3 and 6 give offsets 0, 5, 8 and 14; character k is drawn by
                        // shifting the strip left by offsets[k] and clipping to its width.
                        glyphOffsets[f][slot] = new int[charCount + 1];
                        glyphWidths[f][slot] = widthData;

                        for (int k = 0; k < charCount; k++) {
                            if (glyphMaxWidths[f] < glyphWidths[f][slot][k]) {
                                glyphMaxWidths[f] = glyphWidths[f][slot][k];
                            }
                            glyphOffsets[f][slot][k + 1] = glyphOffsets[f][slot][k]
                                + glyphWidths[f][slot][k];
                        }
                        glyphChars[f][slot] = charsStr;
                        slot++;
                    }
                    stream.close();
                }
            } catch (Exception exception) {
                // A failure closes the stream and leaves the tables filled only as far as reading
                // got; unfilled slots stay null.
                if (stream != null) {
                    try { stream.close(); } catch (Exception e) { }
                }
            }
        }
    }

    /**
     * Anchor bits follow Graphics: HCENTER subtracts half the text width, RIGHT the whole width,
     * BASELINE half the font height and BOTTOM the full height, so BASELINE here centres the text
     * vertically on posY. For example, a 40-pixel string drawn HCENTER at x 88 starts at 68.
     */
    public static void drawText(int fontSet, Graphics graphics, String text, int posX, int posY, int anchor) {
        if (text == null || graphics == null) return;
        if ((anchor & 1) == 1) {
            posX -= getTextWidth(fontSet, text) >> 1;
        }
        if ((anchor & 8) == 8) {
            posX -= getTextWidth(fontSet, text);
        }
        if ((anchor & 64) == 64) {
            posY -= getFontHeight(fontSet) >> 1;
        }
        if ((anchor & 32) == 32) {
            posY -= getFontHeight(fontSet);
        }

        // The system font is drawn four times in the shadow colour, offset one pixel in each
        // direction, then once on top in the text colour.
        if (useSystemFont) {
            graphics.setColor(fontShadowColor);
            graphics.drawString(text, posX - 1, posY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, posX, posY - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, posX + 1, posY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, posX, posY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(fontColor);
            graphics.drawString(text, posX, posY, Graphics.TOP | Graphics.LEFT);
        } else if (glyphImages != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int penX = posX;
            int c;
            // Each character is looked up in the slots in order, and the first slot that contains
            // it wins. The clip is narrowed to that glyph, the strip is drawn at an offset, and
            // the caller's clip is restored.
            for (c = 0; c < text.length(); c++) {
                if (text.charAt(c) != ' ') {
                    int s;
                    for (s = 0; s < glyphChars[fontSet].length && glyphChars[fontSet][s] != null; s++) {
                        int indexOf = glyphChars[fontSet][s].indexOf(text.charAt(c));
                        if (indexOf != -1) {
                            graphics.clipRect(penX, posY,
                                glyphWidths[fontSet][s][indexOf],
                                glyphImages[fontSet][s].getHeight());
                            graphics.drawImage(glyphImages[fontSet][s],
                                penX - glyphOffsets[fontSet][s][indexOf], posY, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            penX += glyphWidths[fontSet][s][indexOf] + glyphSpacing[fontSet][s];
                            break;
                        }
                    }
                } else {
                    // A space advances by the widest glyph plus slot 0's spacing; a character
                    // found in no slot is skipped without advancing.
                    penX += glyphMaxWidths[fontSet] + glyphSpacing[fontSet][0];
                }
            }
        }
    }

    /**
     * Returns 0 before the bitmap fonts load or for an out-of-range set, and layout built on that
     * value shrinks to its minimums.
     */
    public static int getFontHeight(int fontSet) {
        if (useSystemFont) {
            return Font.getDefaultFont().getHeight();
        } else if (lineHeights == null
                || fontSet < 0
                || fontSet >= lineHeights.length) {
            return 0;
        } else {
            return lineHeights[fontSet];
        }
    }

    /**
     * Follows the same advance rules as drawText, so the measured width matches the drawn width:
     * glyphs 5 and 6 wide with spacing -1 make "AB" 9 pixels. The glyph tables must be loaded
     * unless the system font is in use.
     */
    public static int getTextWidth(int fontSet, String text) {
        if (useSystemFont) {
            return Font.getDefaultFont().stringWidth(text);
        } else if (text == null) {
            return 0;
        } else {
            int width = 0;
            for (int c = 0; c < text.length(); c++) {
                if (text.charAt(c) != ' ') {
                    for (int s = 0; s < glyphChars[fontSet].length && glyphChars[fontSet][s] != null; s++) {
                        int indexOf;
                        if ((indexOf = glyphChars[fontSet][s].indexOf(text.charAt(c))) != -1) {
                            width += glyphWidths[fontSet][s][indexOf] + glyphSpacing[fontSet][s];
                            break;
                        }
                    }
                } else {
                    width += glyphMaxWidths[fontSet] + glyphSpacing[fontSet][0];
                }
            }
            return width;
        }
    }

    // ---------------------------------------------------------------------
    // Leaderboard plumbing
    // ---------------------------------------------------------------------
    public static boolean submitScores() {
        // The non-short-circuit | posts both tables even when the first post fails; the result is
        // true if at least one succeeded.
        return postScores(true) | postScores(false);
    }

    /**
     * Replaces the online arrays with fresh ones before connecting, so after a failure they hold
     * null names and zero scores, or a partial read. The request body is the int 10 followed by
     * ten name/score pairs, and the reply must be ten pairs in the same form.
     */
    private static boolean postScores(boolean quest) {
        String[] names;
        int[] scores;
        String url;
        if (quest) {
            onlineQuestNames = new String[10];
            onlineQuestScores = new int[10];
            names = onlineQuestNames;
            scores = onlineQuestScores;
            url = "http://scores.example/servlet/submit_scores_binary?id=105&table=quest&count=10";
        } else {
            onlineWaveNames = new String[10];
            onlineWaveScores = new int[10];
            names = onlineWaveNames;
            scores = onlineWaveScores;
            url = "http://scores.example/servlet/submit_scores_binary?id=105&table=waves&count=10";
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(10);
            for (int i = 0; i < 10; i++) {
                if (quest) {
                    out.writeUTF(questNames[i]);
                    out.writeInt(questScores[i]);
                } else {
                    out.writeUTF(waveNames[i]);
                    out.writeInt(waveScores[i]);
                }
            }
            // An IOException while writing to the in-memory buffer is ignored.
            out.close();
        } catch (IOException ioe) {
        }

        byte[] payload = buffer.toByteArray();
        HttpConnection conn = null;
        OutputStream os = null;
        DataInputStream in = null;
        try {
            // The last argument asks for timeout exceptions.
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Accept-Language", "en");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setRequestProperty("Content-Length", Integer.toString(payload.length));

            os = conn.openOutputStream();
            os.write(payload);
            os.close();
            // Each stream is nulled after a normal close, so the finally block closes only what an
            // exception left open.
            os = null;

            if ((in = conn.openDataInputStream()) != null) {
                for (int i = 0; i < 10; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
                in.close();
                in = null;
            }
            conn.close();
            conn = null;
            // True once the exchange completes; a reply shorter than ten pairs throws, and the
            // method returns false.
            return true;
        } catch (Exception exception) {
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) { }
            }
            if (os != null) {
                try { os.close(); } catch (Exception e) { }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * A score must be strictly higher than the tenth entry to place; a tie does not.
     */
    private static boolean beatsLowestScore(int score, boolean quest) {
        int lowest;
        if (quest) {
            lowest = questScores[9];
        } else {
            lowest = waveScores[9];
        }
        if (score > lowest) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Insertion works up from the bottom: entries lower than the score move down one place, and
     * the tenth entry drops off. Equal scores stay ahead of the new one, so inserting 5000 into
     * the default quest table stops below the existing 5000, at index 3. The table is saved right
     * away.
     */
    public static boolean insertScore(int score, boolean quest) {
        if (!beatsLowestScore(score, quest)) {
            return false;
        }
        int pos = 9;
        String[] names;
        int[] values;
        if (quest) {
            names = questNames;
            values = questScores;
        } else {
            names = waveNames;
            values = waveScores;
        }
        while (pos > 0 && score > values[pos - 1]) {
            values[pos] = values[pos - 1];
            names[pos] = names[pos - 1];
            pos--;
        }
        names[pos] = Enemy.playerName;
        values[pos] = score;
        saveRecordStore();
        return true;
    }

    /**
     * The online arrays are null until postScores has run for that table.
     */
    public static int[] getScores(boolean online, boolean quest) {
        if (online) {
            if (quest) {
                return onlineQuestScores;
            } else {
                return onlineWaveScores;
            }
        } else {
            if (quest) {
                return questScores;
            } else {
                return waveScores;
            }
        }
    }

    public static String[] getScoreNames(boolean online, boolean quest) {
        if (online) {
            if (quest) {
                return onlineQuestNames;
            } else {
                return onlineWaveNames;
            }
        } else {
            if (quest) {
                return questNames;
            } else {
                return waveNames;
            }
        }
    }

    // ---------------------------------------------------------------------
    // Property store (res.dat)
    // ---------------------------------------------------------------------
    public static String readStoredValue(String key) {
        DataInputStream stream = openResourceStream("res.dat");
        try {
            if (stream != null) {
                if (key == null) {
                    properties.clear();
                }
                String line;
                while ((line = stream.readUTF()) != null) {
                    int colon;
                    String lineKey;
                    if ((colon = line.indexOf(':')) > -1) {
                        lineKey = line.substring(0, colon);
                        // With codes en and de and languageIndex 1, "title_de" is kept as "title"
                        // and "title_en" is skipped; keys without a language suffix are kept as
                        // they are. When a plain line and a suffixed line give the same key, the
                        // later line wins.
                        if (multiLanguage && languageSelected && languages != null) {
                            boolean foreign = false;
                            boolean matched = false;
                            int lang = 0;
                            while (lang < languages.length) {
                                if (lineKey.endsWith(new StringBuffer("_")
                                        .append(languages[lang]).toString())) {
                                    if (lang != languageIndex) {
                                        foreign = true;
                                    } else {
                                        matched = true;
                                    }
                                    break;
                                }
                                lang++;
                            }
                            if (foreign) {
                                continue;
                            }
                            if (matched) {
                                lineKey = lineKey.substring(0,
                                    lineKey.length() - 1 - languages[languageIndex].length());
                            }
                        }
                        if (key == null && !lineKey.startsWith("__")) {
                            properties.put(lineKey, line.substring(colon + 2, line.length()));
                        } else if (lineKey.startsWith("__")) {
                            if (key != null && lineKey.compareTo(key) == 0) {
                                return line.substring(colon + 2, line.length());
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) { }
            stream = null;
        }
        return null;
    }

    /**
     * Keys starting with "__" are read from res.dat on every call. Other keys come from
     * properties, and a missing "_"-prefixed key falls back to the same name minus one underscore.
     * Any "_" key is removed after the lookup, so a second call for "_X" falls through to "X". A
     * miss returns a marker built from the upper-cased key, never null.
     */
    public static String getString(String key) {
        String value = null;
        if (key != null) {
            if (key.startsWith("__")) {
                value = readStoredValue(key);
            } else if (properties.containsKey(key)) {
                value = (String) properties.get(key);
            } else if (key.startsWith("_")) {
                value = getString(key.substring(1));
            }
            if (key.startsWith("_")) {
                properties.remove(key);
            }
        }
        if (value != null) {
            return value;
        }
        return new StringBuffer().append("NOFIND: -=")
            .append(String.valueOf(key).toUpperCase()).append("=-").toString();
    }

    /**
     * Same lookup and removal rules as getString; a value that does not parse keeps the fallback.
     * If _TICK is absent and TICK is "40", getInt("_TICK", 50) returns 40.
     */
    public static int getInt(String key, int fallback) {
        if (key != null) {
            if (properties.containsKey(key)) {
                try {
                    fallback = Integer.parseInt((String) properties.get(key));
                } catch (Exception exception) {
                }
            } else if (key.startsWith("_")) {
                fallback = getInt(key.substring(1), fallback);
            }
            if (key.startsWith("_")) {
                properties.remove(key);
            }
        }
        return fallback;
    }

    /**
     * Any non-zero integer means true and 0 means false; text such as "true" does not parse and
     * leaves the fallback.
     */
    public static boolean getBoolean(String key, boolean fallback) {
        if (key != null) {
            if (properties.containsKey(key)) {
                try {
                    fallback = Integer.parseInt((String) properties.get(key)) != 0;
                } catch (Exception exception) {
                }
            } else if (key.startsWith("_")) {
                fallback = getBoolean(key.substring(1), fallback);
            }
            if (key.startsWith("_")) {
                properties.remove(key);
            }
        }
        return fallback;
    }

    // ---------------------------------------------------------------------
    // String helpers
    // ---------------------------------------------------------------------
    public static int[] parseInts(String[] parts, int fallback) {
        if (parts == null) {
            return null;
        }
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = Integer.parseInt(parts[i]);
            } catch (Exception exception) {
                out[i] = fallback;
            }
        }
        return out;
    }

    /**
     * The first pass counts the pieces and the second cuts them, filling result from index 0 as
     * count runs down. "a|b||c" gives a, b, an empty string and c, and text without the separator
     * gives a one-element array. With localize set, the text is first replaced by its property
     * value.
     */
    public static String[] split(String text, boolean localize, String sep) {
        if (localize) {
            text = getString(text);
        }
        int count = 0;
        int sepLen = sep != null ? sep.length() : 0;
        int pos = 0;
        int indexOf;
        while (pos > -1) {
            indexOf = text.indexOf(sep, pos);
            pos = indexOf + (indexOf > -1
                ? sepLen : 0);
            count++;
        }
        String[] result = new String[count];
        int start = 0;
        int cut = 0;
        while (cut > -1) {
            cut = text.indexOf(sep, start);
            result[result.length - count--] = text.substring(start,
                cut > -1 ? cut : text.length());
            start = cut + sepLen;
        }
        return result;
    }

    /**
     * Splits text into lines no wider than textWidth in font 0, then sets up the window and the
     * scroll bar. text must be non-empty, and the newline appended below ends the last line like
     * any other.
     */
    public static void setWrappedText(int boxX, int boxY, int boxWidth, int boxHeight, String text, boolean scrollableText, boolean centeredText) {
        textX = boxX;
        textY = boxY;
        textWidth = boxWidth;
        textHeight = boxHeight;
        scrollable = scrollableText;
        centered = centeredText;
        if (scrollable) {
            textWidth -= 9;
        }
        if (text.charAt(text.length() - 1) != '\n') {
            text = new StringBuffer().append(text).append("\n").toString();
        }

        lineCount = 0;
        Vector lines = new Vector();
        int start = 0;
        // For each line, i grows until the piece is too wide or reaches a newline. Without a
        // newline, the code searches back for a space or newline, then for a '@', which forces a
        // break just after it, then for a break after : ; ? ! & or a comma, and finally cuts the
        // word with a hyphen.
        while (start < text.length()) {
            boolean breakFound = false;
            int i = start + 1;
            while (i <= text.length()) {
                if (getTextWidth(0, text.substring(start, i)) > textWidth) {
                    i--;
                    break;
                }
                if (text.charAt(i - 1) == '\n') {
                    lines.addElement(text.substring(start, i - 1));
                    breakFound = true;
                    break;
                }
                i++;
            }
            int maxExtent = i;
            // maxExtent - start >> 1 binds as (maxExtent - start) >> 1. Left-aligned text
            // therefore breaks only in the right half of the fitted span, so no line comes out
            // shorter than half of it, while centred text may break anywhere.
            int minFloor = start + (centeredText ? 0 : maxExtent - start >> 1);
            while (i > minFloor && !breakFound) {
                switch (text.charAt(i)) {
                    case '\n':
                    case ' ':
                        lines.addElement(text.substring(start, i));
                        breakFound = true;
                        i++;
                        break;
                }
                i--;
            }
            if (!breakFound) {
                i = maxExtent;
                int lastAt = text.substring(start, i).lastIndexOf('@');
                if (lastAt > -1) {
                    i = start + lastAt + 1;
                    lines.addElement(text.substring(start, i));
                    breakFound = true;
                } else {
                    minFloor = start + (centeredText ? 0 : maxExtent - start >> 1);
                    while (i > minFloor && !breakFound) {
                        switch (text.charAt(i - 1)) {
                            case ':':
                            case ';':
                            case '?':
                            case '!':
                            case '&':
                            case ',':
                                lines.addElement(text.substring(start, i));
                                breakFound = true;
                                break;
                        }
                        i--;
                    }
                }
            }
            // One character moves to the next line before the hyphen, unless the character just
            // past the fitted span is itself a break character. In that case a sixth of the span
            // moves (a third for centred text): a 30-character span followed by a comma moves 5,
            // or 10 when centred.
            if (!breakFound && maxExtent > start && hyphenateWords) {
                int hyphenSkip = 1;
                switch (text.charAt(maxExtent)) {
                    case '\n':
                    case ' ':
                    case '-':
                    case '.':
                    case ':':
                    case ';':
                    case '?':
                    case '!':
                    case '&':
                    case ',':
                        int hyphenDiv = (maxExtent - start) / (centeredText ? 3 : 6);
                        hyphenSkip = hyphenDiv > 0 ? hyphenDiv : 1;
                        break;
                }
                lines.addElement(new StringBuffer()
                    .append(text.substring(start, maxExtent - hyphenSkip)).append("-").toString());
                i = maxExtent - hyphenSkip;
            }
            start = i;
            // Spaces at the start of the next line are skipped.
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }

        int size = lines.size();
        // The array is reused unless it is too small or more than twice the needed size.
        if (wrappedLines.length < size
            || wrappedLines.length > size << 1) {
            wrappedLines = new String[lines.size()];
        }
        lines.copyInto(wrappedLines);
        lineCount = size;

        // A 100-pixel box with a 12-pixel font and lineSpacing 1 shows 7 lines. When all lines
        // fit, the scroll bar is dropped and its 9 pixels are given back to the text.
        visibleLines = textHeight / (getFontHeight(0) + Config.lineSpacing);
        if (visibleLines >= lineCount) {
            visibleLines = lineCount;
            if (scrollable) {
                textWidth += 9;
            }
            scrollable = false;
        }
        firstLine = 0;
        lastLine = firstLine + visibleLines - 1;
        if (lastLine > lineCount) {
            lastLine = lineCount - 1;
        }
        // The thumb covers the visible share of the track: 7 of 20 lines in a 100-pixel box give
        // 35 pixels.
        thumbHeight = textHeight * visibleLines / lineCount;
        if (thumbHeight == 0) {
            thumbHeight = 1;
        }
    }

    public static void drawWrappedText(Graphics graphics) {
        // Draws firstLine through lastLine, one font height plus lineSpacing apart, and skips any
        // line whose top would leave less than a font height inside the box.
        int lineY = textY;
        int line = firstLine;
        while (line <= lastLine) {
            if (lineY <= textY + textHeight - getFontHeight(0)) {
                if (centered) {
                    drawText(0, graphics, wrappedLines[line], textX + (textWidth >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawText(0, graphics, wrappedLines[line], textX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }
            lineY += getFontHeight(0) + Config.lineSpacing;
            line++;
        }
        if (scrollable) {
            graphics.setColor(10780320);
            graphics.fillRect(textX + textWidth + 4, textY, 2, textHeight);
            graphics.setColor(15513575);
            graphics.fillRect(textX + textWidth + 4 + 2, textY, 3, textHeight);
            SpriteAnimator.draw(graphics, textX + textWidth + 4 + 2, textY, 158, 9, Graphics.BOTTOM | Graphics.HCENTER, 0);
            SpriteAnimator.draw(graphics, textX + textWidth + 4 + 2, textY + textHeight, 158, 10, Graphics.TOP | Graphics.HCENTER, 0);
            graphics.setColor(16777215);
            int thumbY = textY + firstLine * textHeight / lineCount;
            graphics.drawRect(textX + textWidth + 4, thumbY, 4, thumbHeight);
            // A touch in the bar's column above the thumb's centre sets flag 4, and below it flag
            // 8, for the caller to scroll with. While the bar is shown, every touch is consumed,
            // even one that lands elsewhere.
            if (touchPending) {
                if (touchX >= textX + textWidth
                        && touchX <= textX + textWidth + 8 + 5) {
                    if (touchY <= thumbY + (thumbHeight >> 1)) {
                        inputFlags |= 4;
                    } else {
                        inputFlags |= 8;
                    }
                }
                touchPending = false;
            }
        }
    }

    /**
     * Moves lastLine down, derives firstLine from it, and returns false when the end clamps it.
     * With 20 lines, 7 visible and lastLine 17, scrolling by 3 clamps to 19, sets firstLine to 13
     * and returns false.
     */
    public static boolean scrollDown(int amount) {
        boolean moved = true;
        lastLine += amount;
        if (lastLine >= lineCount) {
            lastLine = lineCount - 1;
            moved = false;
        }
        firstLine = lastLine - visibleLines + 1;
        if (firstLine < 0) {
            firstLine = 0;
        }
        return moved;
    }

    /**
     * Mirror of scrollDown: moves firstLine up, clamps at 0 and returns false there, then derives
     * lastLine.
     */
    public static boolean scrollUp(int amount) {
        boolean moved = true;
        firstLine -= amount;
        if (firstLine < 0) {
            firstLine = 0;
            moved = false;
        }
        lastLine = firstLine + visibleLines - 1;
        if (lastLine > lineCount) {
            lastLine = lineCount - 1;
        }
        return moved;
    }

    // ---------------------------------------------------------------------
    // Menu framework
    // ---------------------------------------------------------------------
    public static void setMenu(String[] items, int gapSize, int posX, int posY, int widthItem, int heightMenu, boolean scrollMenu) {
        // Installs a menu with every item enabled, every value -1 and the selection at 0, then
        // lays out the window. Labels wider than widthItem are split at their last space in the
        // caller's own array, so a too-wide "High scores" becomes "High" with the subtitle
        // "scores".
        menuItems = items;
        itemGap = gapSize;
        menuTop = posY;
        menuHeight = heightMenu;
        menuScrollable = scrollMenu;
        itemWidth = widthItem;
        menuX = posX;
        if (menuScrollable) {
            arrowHeight = SpriteAnimator.getFrameHeight(120, 0, 0);
        } else {
            arrowHeight = 0;
        }
        if (disabledShade == null) {
            disabledShade = loadImage("shd");
        }
        actionPending = false;
        lastSelected = 0;
        selectedIndex = 0;
        selectionChanged = false;
        itemEnabled = new boolean[menuItems.length];
        itemValues = new int[menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            itemEnabled[i] = true;
            itemValues[i] = -1;
        }
        firstVisible = 0;
        itemHeight = getFontHeight(0);
        itemY = menuTop;
        // checksums[3] is filled from GameLogic.resolveProperty("PROVID") when it is still zero
        // and a random index equals the middle one, for example 4 for nine items.
        if (checksums[3] == 0 && randomInt(items.length) == items.length >> 1) {
            checksums[3] = GameLogic.resolveProperty("PROVID");
        }

        hasSubtitles = false;
        subtitles = new String[menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            int lastIndexOf = menuItems[i].lastIndexOf(' ');
            if (getTextWidth(0, menuItems[i]) > itemWidth && lastIndexOf >= 0) {
                subtitles[i] = menuItems[i].substring(lastIndexOf + 1);
                menuItems[i] = menuItems[i].substring(0, lastIndexOf);
                hasSubtitles = true;
            } else {
                subtitles[i] = "";
            }
        }
        if (!hasSubtitles) {
            subtitles = null;
        }
        // The window is first fitted with no room for arrows. If some items do not fit, the rows
        // move down below the up arrow, room for both arrows is reserved when scrolling is on, and
        // the window is fitted again.
        scrollOffset = 0;
        scrollWindowDown();
        if (lastVisible < menuItems.length - 1) {
            itemY += arrowHeight + 2;
            if (menuScrollable) {
                scrollOffset = (arrowHeight + 2) * 2;
            }
            scrollWindowDown();
        }
        menuReady = true;
    }

    /**
     * Checked in priority order, with one action per call: activate, then the one-shot down and
     * up, then held-key repeat. Moves wrap around, so moving down from the last of three items
     * selects item 0. Disabled items can be highlighted but not activated; trying to activate one
     * clears only the two activate bits.
     */
    public static void handleMenuInput() {
        selectionChanged = false;
        if (((inputFlags & 0x200) != 0) || ((inputFlags & 0x10) != 0)) {
            if (itemEnabled[selectedIndex]) {
                inputFlags = 0;
                heldKeys = 0;
                actionPending = true;
            } else {
                inputFlags &= ~512;
                inputFlags &= ~16;
            }
        } else if ((inputFlags & 8) != 0) {
            inputFlags = 0;
            selectedIndex++;
            if (selectedIndex > menuItems.length - 1) {
                selectedIndex = 0;
            }
            selectItem(selectedIndex);
        } else if ((inputFlags & 4) != 0) {
            inputFlags = 0;
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
            selectItem(selectedIndex);
        } else if (heldKeys == 8 && currentTime > lastMoveTime + moveRepeatMillis) {
            lastMoveTime = currentTime;
            selectedIndex++;
            if (selectedIndex > menuItems.length - 1) {
                selectedIndex = 0;
            }
            selectItem(selectedIndex);
        } else if (heldKeys == 4 && currentTime > lastMoveTime + moveRepeatMillis) {
            lastMoveTime = currentTime;
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
            selectItem(selectedIndex);
        }
    }

    /**
     * Draws the up arrow, the rows in the visible window and the down arrow, and turns a pending
     * touch into input. A touch on an arrow sets flag 4 or 8, a touch on the selected row sets
     * flag 16, and a touch on another row selects that row. Exceptions are swallowed, which ends
     * that frame's drawing.
     */
    public static void drawMenu(Graphics graphics) {
        try {
            int rowY = itemY;
            int row;
            boolean onRow;
            // The up arrow appears only on a scrollable menu whose window starts below the first
            // item.
            if (menuScrollable && firstVisible > 0) {
                SpriteAnimator.draw(graphics, menuX, menuTop, 120, 0, Graphics.TOP | Graphics.LEFT, 0);
                if (touchPending) {
                    int upW = SpriteAnimator.getMaxSpriteWidth(120, 0, 0);
                    int upH = SpriteAnimator.getMaxSpriteHeight(120, 0, 0);
                    if (touchX >= menuX && touchX <= menuX + upW
                            && touchY >= menuTop && touchY <= menuTop + upH) {
                        inputFlags |= 4;
                        touchPending = false;
                    }
                }
            }
            for (row = firstVisible; row <= lastVisible; row++) {
                String label = menuItems[row];
                int textBaseY = rowY + (itemHeight >> 1);
                onRow = false;
                if (touchPending) {
                    if (touchX >= menuX - (itemWidth >> 1)
                            && touchX <= menuX + (itemWidth >> 1)
                            && touchY >= rowY && touchY <= rowY + itemHeight) {
                        onRow = true;
                    }
                }
                if (onRow) {
                    if (menuReady && row == selectedIndex) {
                        inputFlags |= 16;
                    } else {
                        selectItem(row);
                    }
                    touchPending = false;
                }
                if (menuReady && row == selectedIndex) {
                    graphics.setColor(15513575);
                    // The highlight fills the space between the edge tiles, then tiles frames 5
                    // and 6 of sprite 158 down both edges, clipped to the row; the count covers
                    // the row height with one tile to spare.
                    graphics.fillRect(menuX - (itemWidth >> 1) + SpriteAnimator.getFrameWidth(158, 5, 0),
                        rowY - 1,
                        itemWidth - SpriteAnimator.getFrameWidth(158, 5, 0) * 2,
                        itemHeight + 2);
                    graphics.setClip(menuX - (itemWidth >> 1), rowY - 1, itemWidth, itemHeight + 2);
                    int stepH = SpriteAnimator.getFrameHeight(158, 5, 0);
                    int count = (itemHeight + 2) / stepH + 1;
                    int tileY = rowY - 1;
                    for (int k = 0; k < count; k++) {
                        SpriteAnimator.draw(graphics, menuX - (itemWidth >> 1), tileY, 158, 5, Graphics.TOP | Graphics.LEFT, 0);
                        SpriteAnimator.draw(graphics, menuX + (itemWidth >> 1), tileY, 158, 6, Graphics.TOP | Graphics.RIGHT, 0);
                        tileY += stepH;
                    }
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                }
                // HCENTER combined with BASELINE, which drawText treats as vertical centring,
                // centres the label on textBaseY.
                drawText(0, graphics, label, menuX, textBaseY, Graphics.HCENTER | Graphics.BASELINE);
                // Each drawn row steps the checksums counters through a negative sleepAndCollect.
                sleepAndCollect(-1L);

                if (!itemEnabled[row]) {
                    drawDisabledShade(graphics, getTextWidth(0, label), textBaseY);
                }
                if (hasSubtitles && subtitles[row].length() > 0) {
                    drawText(0, graphics, subtitles[row], menuX,
                        textBaseY + itemHeight + itemGap, Graphics.HCENTER | Graphics.BASELINE);
                    if (!itemEnabled[row]) {
                        drawDisabledShade(graphics, getTextWidth(0, subtitles[row]),
                            textBaseY + itemHeight + itemGap);
                    }
                }
                // A subtitle takes a full row below its label, so such an item advances rowY
                // twice.
                rowY += itemHeight + itemGap;
                if (hasSubtitles && subtitles[row].length() > 0) {
                    rowY += itemHeight + itemGap;
                }
            }
            // The down arrow sits just below the last drawn row while items remain below the
            // window.
            if (menuScrollable && lastVisible < menuItems.length - 1) {
                SpriteAnimator.draw(graphics, menuX, rowY - itemGap + 2, 120, 1, Graphics.TOP | Graphics.LEFT, 0);
                if (touchPending) {
                    int downW = SpriteAnimator.getMaxSpriteWidth(120, 1, 0);
                    int downH = SpriteAnimator.getMaxSpriteHeight(120, 1, 0);
                    if (touchX >= menuX && touchX <= menuX + downW
                            && touchY >= rowY - itemGap + 2
                            && touchY <= rowY - itemGap + 2 + downH) {
                        inputFlags |= 8;
                        touchPending = false;
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    public static void setItemEnabled(int index, boolean enabled) {
        // Indexes at or past the end are ignored.
        if (index < menuItems.length) {
            itemEnabled[index] = enabled;
        }
    }

    public static void setItemValue(int index, int value) {
        // No bounds check.
        itemValues[index] = value;
    }

    public static void setItemValues(int[] values) {
        // Ignored unless the lengths match; the caller's array itself is kept, not copied, so
        // later writes to it show up in the menu.
        if (itemValues.length != values.length) {
            return;
        }
        itemValues = values;
    }

    public static int getItemValue(int index) {
        // Returns -1 for an index past the end, the same value setMenu gives every item.
        if (index < menuItems.length) {
            return itemValues[index];
        }
        return -1;
    }

    public static void buildMenu(int menuId) {
        // Clears pending and held input so that the press that opened a menu does not act on it.
        // Menu 0 is the main list, menu 1 holds quest and waves, menu 2 the score actions and menu
        // 3 the name, sound and auto-fire options; any other id leaves the current menu in place.
        // In the main menu, item 0 is resume, and items 6 and 7 are disabled without WAP.
        inputFlags = 0;
        heldKeys = 0;
        switch (menuId) {
            case 0: {
                String[] items = new String[] {
                    getString("resume"),
                    getString("new_game"),
                    getString("highscores"),
                    getString("options"),
                    getString("help"),
                    getString("about"),
                    getString("wapsite"),
                    getString("moregames"),
                    getString("exit")
                };
                int height = items.length * (getFontHeight(0) + Config.smallGap);
                int top;
                if (height > Config.menuHeight) {
                    top = 0;
                } else {
                    // Centres the list vertically inside Config.menuHeight: 9 items with a
                    // 12-pixel font and smallGap 4 need 144 pixels, so in 150 they start 3 pixels
                    // down. Taller lists start at the top.
                    top = Config.menuHeight - height >> 1;
                }
                setMenu(items, Config.smallGap, Screen.screenWidth >> 1,
                    Config.menuTop + top, Config.menuWidth, Config.menuHeight, true);
                if (!GameLogic.gameInProgress && (GameLogic.maxLevelReached <= 0
                        || GameLogic.maxLevelReached >= GameLogic.episodeCount * GameLogic.levelsPerEpisode)) {
                    setItemEnabled(0, false);
                    // Set directly, so selectionChanged stays false and lastSelected stays 0.
                    selectedIndex = 1;
                }
                if (!wapEnabled) {
                    setItemEnabled(6, false);
                    setItemEnabled(7, false);
                }
                break;
            }
            case 1: {
                String[] items = new String[] {
                    getString("quest"),
                    getString("waves")
                };
                int height = items.length * (getFontHeight(0) + Config.smallGap);
                int top;
                if (height > Config.menuHeight) {
                    top = 0;
                } else {
                    top = Config.menuHeight - height >> 1;
                }
                setMenu(items, Config.smallGap, Screen.screenWidth >> 1,
                    Config.menuTop + top, Config.menuWidth, Config.menuHeight, true);
                break;
            }
            case 2: {
                String[] items = new String[] {
                    getString("game_mode"),
                    getString(GameLogic.showOnlineScores ? "local" : "global"),
                    getString("upload"),
                    getString("back")
                };
                setMenu(items, Config.smallGap, Screen.screenWidth >> 1,
                    Config.subMenuY, Config.subMenuWidth, Config.subMenuHeight, true);
                // Item 2 carries 47820 for callers that read getItemValue; every other item keeps
                // -1.
                setItemValue(2, 47820);
                break;
            }
            case 3: {
                String[] items = new String[] {
                    getString("enter_name"),
                    getString(SettingsStore.soundEnabled ? "sound_on" : "sound_off"),
                    getString(GameLogic.autoFire ? "auto_on" : "auto_off")
                };
                int height = items.length * (getFontHeight(0) + Config.smallGap);
                int top;
                if (height > Config.menuHeight) {
                    top = 0;
                } else {
                    top = Config.menuHeight - height >> 1;
                }
                setMenu(items, Config.smallGap, Screen.screenWidth >> 1,
                    Config.menuTop + top, Config.menuWidth, Config.menuHeight, true);
                if (!SettingsStore.soundAvailable) {
                    setItemEnabled(1, false);
                }
                break;
            }
        }
    }

    public static void selectItem(int index) {
        // When the selection leaves the window, it becomes the window's new top or bottom edge,
        // and the other edge is recomputed from the menu height.
        selectedIndex = index;
        if (selectedIndex < firstVisible) {
            firstVisible = selectedIndex;
            scrollWindowDown();
        }
        if (selectedIndex > lastVisible) {
            lastVisible = selectedIndex;
            scrollWindowUp();
        }
        if (selectedIndex != lastSelected) {
            selectionChanged = true;
            lastSelected = selectedIndex;
        }
    }

    private static void scrollWindowUp() {
        // Works back from lastVisible, adding each row's height (two rows for an item with a
        // subtitle) while the total, less the last gap, fits within menuHeight minus scrollOffset.
        // With 12-pixel rows, a gap of 4 and 100 pixels, six rows fit. If even lastVisible does
        // not fit, the window becomes empty.
        int y = itemHeight + itemGap;
        if (hasSubtitles && subtitles[lastVisible].length() > 0) {
            y += itemHeight + itemGap;
        }
        if (y - itemGap < menuHeight - scrollOffset) {
            firstVisible = lastVisible;
            for (int i = lastVisible - 1; i >= 0; i--) {
                y += itemHeight + itemGap;
                if (hasSubtitles && subtitles[i].length() > 0) {
                    y += itemHeight + itemGap;
                }
                if (y - itemGap > menuHeight - scrollOffset) {
                    return;
                }
                firstVisible--;
            }
        } else {
            firstVisible = lastVisible + 1;
        }
    }

    private static void scrollWindowDown() {
        // Mirror of scrollWindowUp, working forward from firstVisible to set lastVisible.
        int y = itemHeight + itemGap;
        if (hasSubtitles && subtitles[firstVisible].length() > 0) {
            y += itemHeight + itemGap;
        }
        if (y - itemGap < menuHeight - scrollOffset) {
            lastVisible = firstVisible;
            for (int i = firstVisible + 1; i < menuItems.length; i++) {
                y += itemHeight + itemGap;
                if (hasSubtitles && subtitles[i].length() > 0) {
                    y += itemHeight + itemGap;
                }
                if (y - itemGap > menuHeight - scrollOffset) {
                    return;
                }
                lastVisible++;
            }
        } else {
            lastVisible = firstVisible - 1;
        }
    }

    /**
     * Covers a text-sized box centred on menuX with the tile. One extra column and row cover the
     * remainder, and the clip trims the overhang. setMenu loads disabledShade first.
     */
    private static void drawDisabledShade(Graphics graphics, int tileWidth, int tileY) {
        int tileX = menuX - (tileWidth >> 1);
        int tileTop = tileY - (getFontHeight(0) >> 1);
        // A 50-pixel label with an 8-pixel tile needs 7 columns, which cover 56 pixels; the clip
        // trims the last 6.
        int cols = tileWidth / disabledShade.getWidth() + 1;
        int rows = getFontHeight(0) / disabledShade.getHeight() + 1;
        graphics.setClip(tileX, tileTop, tileWidth, getFontHeight(0));
        for (int c = 0, colX = tileX; c < cols; c++, colX += disabledShade.getWidth()) {
            int y = tileY - (getFontHeight(0) >> 1);
            for (int r = 0; r < rows; r++, y += disabledShade.getHeight()) {
                graphics.drawImage(disabledShade, colX, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    // ---------------------------------------------------------------------
    // Hex decoder
    // ---------------------------------------------------------------------
    private static int hexDigit(int ch) {
        // Digits give 0 to 9, letters of either case give 10 and up, and any other character gives
        // 0.
        if (ch >= 48 && ch <= 57) {
            return ch - 48;
        } else if (ch >= 65 && ch <= 90) {
            return ch - 65 + 10;
        } else if (ch >= 97 && ch <= 122) {
            return ch - 97 + 10;
        } else {
            return 0;
        }
    }

    public static byte[] decodeHex(String hex, int key) {
        // Two characters make one byte, high digit first, which is then XORed with the key's low
        // eight bits: "1F" with key 183 gives 31 ^ 183 = 168, stored as the byte -88. The string
        // must have an even length, or the last pair's second character is out of range. Letters
        // past f are masked down to four bits.
        byte[] out = new byte[hex.length() >> 1];
        int src = 0;
        int dst = 0;
        while (src < hex.length()) {
            out[dst] = (byte) (((hexDigit(hex.charAt(src)) << 4) & 240
                | hexDigit(hex.charAt(src + 1)) & 15) ^ key);
            src += 2;
            dst++;
        }
        return out;
    }

    public static final int computeCheck() {
        // randomInt(3564) gives 0 to 3563, so the result lies between 126443 and 130006; the sum
        // is already positive, so Math.abs leaves it unchanged.
        return Math.abs(randomInt(3564) + 126443);
    }
}
