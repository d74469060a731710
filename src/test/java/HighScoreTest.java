/*
 * Drives the high-score screens through key presses on the running MIDlet: the table, its options
 * menu, the upload question and the global table that an upload fills. Methods run in name order
 * on one game run and its record store. The failed upload in a therefore comes before the server
 * is started in c, and c comes before the table edits in d. The score server only exists from c
 * until the class ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

/** High scores: the tables, their options, and uploads to the score-server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    /**
     * The score server's process, started only by test c and stopped after the class, so it stays
     * null if c never ran.
     */
    static Process server;

    @Rule
    public TestRule game = Phone.game();

    /** Starts stubs/score-server.py on a free loopback port and points the game's HTTP at it. */
    static void startServer() throws Exception {
        // The port argument 0 lets the script pick a free port, and stderr is merged so the first
        // line read is its first output of either kind.
        server = new ProcessBuilder("python3", new File("stubs/score-server.py").getAbsolutePath(), "0")
            .redirectErrorStream(true).start();
        // readLine blocks until the script prints its first line, and the text after that line's
        // last colon is the port; the proxy properties then route the game's HTTP requests to it.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(':') + 1).trim());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    static void openTable() {
        Phone.toMainMenu();
        Phone.choose(2);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 5, 2000));
    }

    /** High scores options, Upload, and the question answered with the given soft key. */
    static void upload(int answer) {
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 15, 2000));
        Phone.choose(2);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 17, 2000));
        Phone.press(answer);
    }

    @Test
    public void aFailedUploadShowsTheErrorAndOkReturns() {
        // The proxy on loopback port 9 is expected to make the upload fail, and the 20 s wait
        // covers the connection attempt before the error screen, state 19.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        openTable();
        upload(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 19, 20000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 5, 2000));
        assertFalse(GameLogic.showOnlineScores);
    }

    @Test
    public void bTheTableShowsTheModeAndTheOptionsSwitchIt() {
        openTable();
        assertTrue(GameLogic.campaignMode);
        // The local campaign table's top score, 12000, is what c later expects at the head of the
        // merged global table.
        assertEquals(GameMidlet.getScores(false, true)[0], 12000);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 15, 2000));
        Phone.choose(1);
        Phone.frames(3);
        assertEquals("local/global is off before an upload", 15, GameLogic.screenState);
        Phone.choose(0);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 5, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 3, 2000));
    }

    @Test
    public void cAnUploadShowsTheMergedGlobalTable() throws Exception {
        startServer();
        openTable();
        upload(Phone.SOFT_RIGHT);
        // A successful upload returns straight to the table (state 5) with the global view on, and
        // fills the global table of the other mode as well.
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 5, 20000));
        assertTrue(GameLogic.showOnlineScores);
        int[] global = GameMidlet.getScores(true, true);
        assertEquals(12000, global[0]);
        assertEquals(GameMidlet.getScoreNames(false, true)[0], GameMidlet.getScoreNames(true, true)[0]);
        assertEquals(52000, GameMidlet.getScores(true, false)[0]);
    }

    @Test
    public void dAScoreTiedWithAnEntryGoesBelowItAndTheLastDropsOut() {
        // The arrays are read before the insert and checked after it, so the assertions expect
        // them to be the game's own tables rather than copies.
        String[] names = GameMidlet.getScoreNames(false, true);
        int[] scores = GameMidlet.getScores(false, true);
        String tied = names[6];
        assertEquals(760, scores[6]);
        assertTrue(GameMidlet.insertScore(760, true));
        assertEquals(tied, names[6]);
        assertEquals(Enemy.playerName, names[7]);
        assertEquals(760, scores[7]);
        assertEquals(33, scores[9]);
        // Equal to the last row's 33, the score would go below it and fall off the table, so
        // insertScore reports that it did not enter.
        assertFalse(GameMidlet.insertScore(33, true));
    }

    @Test
    public void eNoToTheUploadQuestionThenBackShowsTheTableAgain() {
        openTable();
        // The table's scroll position and text height, which answering No and then Back must
        // restore unchanged.
        int top = GameMidlet.textY;
        int height = GameMidlet.textHeight;
        upload(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 15, 2000));
        Phone.choose(3);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 5, 2000));
        assertEquals(top, GameMidlet.textY);
        assertEquals(height, GameMidlet.textHeight);
    }
}
