/*
 * Starts waves mode from the main menu and checks that clearing a wave brings a larger one, that
 * the player walks right while the camera stays inside the world, and that a best score is stored
 * with the player's name at game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Waves mode: the info text, free movement, waves that follow each other, and the best score. */
public class WavesTest {
    @Rule
    public TestRule game = Phone.game();

    /**
     * Does not wait for the next screen; each caller waits for play itself.
     */
    static void startWaves() {
        Phone.toMainMenu();
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 7, 2000));
        Phone.choose(1);
    }

    @Test
    public void aWaveIsClearedAndALargerOneComes() {
        startWaves();
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 23, 2000));
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 5000));
        assertEquals(0, GameLogic.wave);
        int first = GameLogic.actorCount;
        assertTrue(first > 0);
        // The loop also stops on leaving play, and the assert after it rules that case out.
        assertTrue(Phone.waitFor(() -> {
            QuestTest.aimAndShoot();
            return GameLogic.wave == 1 || GameLogic.screenState != 6;
        }, 90000));
        assertEquals(6, GameLogic.screenState);
        assertTrue(GameLogic.actorCount > first);
        assertTrue(GameLogic.score > 0);
    }

    @Test
    public void theRightKeyMovesThePlayerRightInsideTheWorld() {
        startWaves();
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 5000));
        int x = Enemy.playerX;
        // Key code 54 is '6', the right facing in QuestTest.AIM.
        Phone.hold(54);
        Phone.frames(30);
        assertTrue(Enemy.playerX > x + 20);
        Phone.waitFor(() -> Enemy.playerX + 5 >= Enemy.worldWidth, 20000);
        Phone.release(54);
        // playerX may overshoot worldWidth by one playerSpeed step plus 1.
        assertTrue(Enemy.playerX <= Enemy.worldWidth + Enemy.playerSpeed + 1);
        assertTrue(Enemy.cameraX + Screen.screenWidth <= Enemy.worldWidth);
    }

    @Test
    public void aNewBestIsKeptInTheWavesTableAtGameOver() {
        startWaves();
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 5000));
        // One more than the top stored waves score, so it must become the new best.
        int best = GameMidlet.getScores(false, false)[0] + 1;
        GameLogic.score = best;
        Enemy.playerHealth = 0;
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 8, 5000));
        assertEquals(best, GameLogic.wavesHighScore);
        assertEquals(best, GameMidlet.getScores(false, false)[0]);
        assertEquals(Enemy.playerName, GameMidlet.getScoreNames(false, false)[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 5, 2000));
    }
}
