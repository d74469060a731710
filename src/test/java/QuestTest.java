import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Quest mode: New game, quest, episode 1, level 1, played with the keys to its end. */
public class QuestTest {
    /** Phone keys for the eight facings, clockwise from up: 2, 3, 6, 9, 8, 7, 4, 1. */
    static final int[] AIM = {50, 51, 54, 57, 56, 55, 52, 49};

    @Rule
    public TestRule game = Phone.game();

    /** From any screen: main menu, New game, quest, episode 1, the given level of it (0 is the first). */
    static void startLevel(int level) {
        Phone.toMainMenu();
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 7, 2000));
        Phone.choose(0);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 12, 2000));
        Phone.choose(0);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 13, 2000));
        Phone.choose(level);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 2000));
    }

    /** Holds the key that faces the nearest enemy for a few frames, or none when none is near. */
    static void aimAndShoot() {
        Enemy target = null;
        int best = Integer.MAX_VALUE;
        for (int n = 0; n < GameLogic.actorCount; n++) {
            Enemy e = GameLogic.actors[n];
            int d = Math.abs(e.posX - Enemy.playerX) + Math.abs(e.posY - Enemy.playerY);
            if (e.health > 0 && e.onScreen && d < best) {
                best = d;
                target = e;
            }
        }
        if (target == null) {
            Phone.frames(3);
            return;
        }
        double angle = Math.atan2(target.posX - Enemy.playerX, Enemy.playerY - target.posY);
        int key = AIM[(int) Math.round(angle / (Math.PI / 4) + 8) % 8];
        Phone.hold(key);
        Phone.frames(3);
        Phone.release(key);
    }

    @Test
    public void aLevelIsPlayedToWellDoneAndUnlocksTheNext() {
        startLevel(0);
        assertEquals(0, GameLogic.pathIndex);
        Phone.waitFor(() -> {
            aimAndShoot();
            return GameLogic.screenState != 6;
        }, 120000);
        assertEquals("well done", 9, GameLogic.screenState);
        assertTrue(GameLogic.score > 0);
        assertEquals(1, GameLogic.maxLevelReached);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 13, 2000));
        assertEquals(1, GameMidlet.selectedIndex);
    }
}
