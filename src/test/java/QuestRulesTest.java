/*
 * Checks single rules of quest play by driving the running game through Phone, with key presses as
 * a player would make them and with direct writes to GameLogic and Enemy static fields to force a
 * case quickly. Each check polls with Phone.waitFor so the game loop keeps running between steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The rules quest play rests on, each from a fresh start of level 1. */
public class QuestRulesTest {
    /**
     * The rule wraps each test together with its Before method, so the game is already running
     * when level is called.
     */
    @Rule
    public TestRule game = Phone.game();

    @Before
    public void level() {
        QuestTest.startLevel(0);
    }

    @Test
    public void theClipEmptiesThenReloadsFull() {
        // Column 4 of the current weapon's row is the ammo the clip starts with and must hold
        // again after a reload.
        int full = GameLogic.weaponTable[GameLogic.weapon][4];
        assertEquals(full, GameLogic.ammo);
        Phone.hold(Phone.UP);
        // Either condition is accepted because a reload may already have begun by the time ammo is
        // read as zero.
        assertTrue(Phone.waitFor(() -> GameLogic.ammo == 0 || GameLogic.reloadTimer >= 0, 20000));
        Phone.release(Phone.UP);
        assertTrue(Phone.waitFor(() -> GameLogic.reloadTimer >= 0, 2000));
        // reloadTimer returns to -2 once the reload has finished, and only then is the ammo
        // compared.
        assertTrue(Phone.waitFor(() -> GameLogic.reloadTimer == -2, 5000));
        assertEquals(full, GameLogic.ammo);
    }

    @Test
    public void theReloadKeyRefillsAPartClip() {
        Phone.hold(Phone.UP);
        // Weapon row 0 is read directly, so this test assumes the starting weapon is index 0.
        assertTrue(Phone.waitFor(() -> GameLogic.ammo < GameLogic.weaponTable[0][4], 5000));
        Phone.release(Phone.UP);
        Phone.press('#');
        assertTrue(Phone.waitFor(() -> GameLogic.reloadTimer >= 0, 2000));
        assertTrue(Phone.waitFor(() -> GameLogic.ammo == GameLogic.weaponTable[0][4], 5000));
    }

    @Test
    public void anItemUnderThePlayerIsPickedUp() {
        int score = GameLogic.score;
        // Appends an item five units below the player and bumps itemCount; the pick-up shows as
        // itemCount returning to 0, which relies on this being the only item.
        GameLogic.items[GameLogic.itemCount++] = new short[] {1, (short) Enemy.playerX, (short) (Enemy.playerY + 5), 0};
        assertTrue(Phone.waitFor(() -> GameLogic.itemCount == 0, 2000));
        assertEquals(score + 500, GameLogic.score);
    }

    @Test
    public void aDeathIsCountedOnceEvenWhenHitAgain() {
        assertTrue(Enemy.spawnEnemy(0, Enemy.cameraX + 40, Enemy.cameraY + 40, 1, 0));
        Enemy enemy = GameLogic.actors[GameLogic.actorCount - 1];
        int kills = GameLogic.killCount;
        int score = GameLogic.score;
        // Health is zeroed again after two frames so the death is seen twice; the kill count and
        // score must still rise only once.
        enemy.health = 0;
        Phone.frames(2);
        enemy.health = 0;
        // The enemy counts as gone when it is flagged removed or no longer sits last in actors.
        assertTrue(Phone.waitFor(() -> enemy.removed || GameLogic.actors[GameLogic.actorCount - 1] != enemy, 5000));
        Phone.frames(2);
        assertEquals(kills + 1, GameLogic.killCount);
        // Column 6 of enemy type 0's stats row is the score its kill must add.
        assertEquals(score + GameLogic.enemyStats[0][6], GameLogic.score);
    }

    @Test
    public void aCheckpointLetsThePlayerOnOnlyWhenItsEnemiesAreDead() {
        assertTrue(Phone.waitFor(() -> GameLogic.checkpointSpawned, 30000));
        int index = GameLogic.pathIndex;
        assertTrue(GameLogic.actorCount > 0);
        // With the checkpoint's enemies alive, 20 frames must pass without pathIndex advancing.
        Phone.frames(20);
        assertEquals(index, GameLogic.pathIndex);
        for (int n = 0; n < GameLogic.actorCount; n++) {
            GameLogic.actors[n].health = 0;
        }
        assertTrue(Phone.waitFor(() -> GameLogic.pathIndex == index + 1, 5000));
        assertFalse(GameLogic.checkpointSpawned);
    }

    @Test
    public void aPerkIsOfferedAt1000PointsAndTheChoiceApplies() {
        // 999 must not trigger the offer and 1000 must, which pins the threshold at exactly 1000.
        GameLogic.score = 999;
        Phone.frames(3);
        assertFalse(GameLogic.perkAvailable);
        GameLogic.score = 1000;
        assertTrue(Phone.waitFor(() -> GameLogic.perkAvailable, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 11, 2000));
        // The selected entry's value is the perk index that FIRE applies.
        int perk = GameMidlet.getItemValue(GameMidlet.selectedIndex);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 2000));
        assertFalse(GameLogic.perkAvailable);
        // For perk values 7, 18 and 22 ownedPerks is not checked.
        if (perk != 7 && perk != 18 && perk != 22) {
            assertTrue("perk " + perk, GameLogic.ownedPerks[perk]);
        }
    }

    @Test
    public void pauseShowsTheDialogAndBackToMenuCanBeResumed() {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 21, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 2000));
        Phone.frames(10);
        int x = Enemy.playerX;
        int y = Enemy.playerY;
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 3, 2000));
        assertEquals(0, GameMidlet.selectedIndex);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 2000));
        // The player must stay within 10 units, counted as the x distance plus the y distance, so
        // the level resumed instead of restarting.
        assertTrue(Math.abs(Enemy.playerX - x) + Math.abs(Enemy.playerY - y) < 10);
    }

    @Test
    public void losingAllHealthPlaysTheDeathThenGotYou() {
        // The game stays on screen 6 while deadSprite plays, and it reaches screen 8 only after
        // that sprite goes inactive.
        Enemy.playerHealth = 0;
        assertTrue(Phone.waitFor(() -> Enemy.deadSprite != null, 2000));
        assertNotNull(Enemy.deadSprite);
        assertEquals(6, GameLogic.screenState);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 8, 5000));
        assertFalse(Enemy.deadSprite.active);
    }

    @Test
    public void aGameOverOnAnEpisodesLastLevelLeadsBackToThatLevel() {
        int last = GameLogic.levelsPerEpisode - 1;
        // Raising maxLevelReached first lets startLevel pick the last level's entry.
        GameLogic.maxLevelReached = last;
        QuestTest.startLevel(last);
        Enemy.playerHealth = 0;
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 8, 7000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 13, 2000));
        assertEquals(last, GameMidlet.getItemValue(GameMidlet.selectedIndex));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 2000));
    }
}
