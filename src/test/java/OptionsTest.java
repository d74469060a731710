/*
 * Tests the options menu (state 16): name entry and the reset question, the sound and auto-fire
 * switches, auto fire during play, and which settings survive an exit and relaunch. Methods run in
 * name order on shared game state. Test e exits the MIDlet and starts it again in the same JVM,
 * where Phone keeps the record stores in the same home folder, so the relaunch reads what the
 * earlier run saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

/** Options: name entry and the reset question, sound, auto fire, and what a restart keeps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @Rule
    public TestRule game = Phone.game();

    static void openOptions() {
        Phone.toMainMenu();
        Phone.choose(3);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 16, 2000));
    }

    static void enterName() {
        openOptions();
        Phone.choose(0);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 14, 2000));
    }

    @Test
    public void aNameIsEditedWithTheArrowsAndKeptWithinItsLimits() {
        enterName();
        String abc = GameMidlet.getString("abc");
        String name = Enemy.playerName;
        // Right appends the first letter of abc, and down steps that last letter to abc's second.
        // Up twice then steps back past the start and wraps to abc's last letter.
        Phone.press(Phone.RIGHT);
        assertEquals(name + abc.charAt(0), Enemy.playerName);
        Phone.press(Phone.DOWN);
        assertEquals(name + abc.charAt(1), Enemy.playerName);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(name + abc.charAt(abc.length() - 1), Enemy.playerName);
        // Twelve rights stop at the 10-letter limit, and twelve lefts delete only down to one
        // letter, so the name never becomes empty.
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(10, Enemy.playerName.length());
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(name.substring(0, 1), Enemy.playerName);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 24, 2000));
        // This best is set just before answering no, and it is expected to head the local campaign
        // table under the edited name.
        GameLogic.highScore = 60000;
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 16, 2000));
        assertEquals(60000, GameMidlet.getScores(false, true)[0]);
        assertEquals(Enemy.playerName, GameMidlet.getScoreNames(false, true)[0]);
    }

    @Test
    public void bYesToTheResetQuestionClearsProgressAndBests() {
        GameLogic.maxLevelReached = 2;
        GameLogic.highScore = 5000;
        GameLogic.wavesHighScore = 700;
        enterName();
        // Left deletes one letter before leaving, and yes at the question then zeroes the progress
        // and both bests set above.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 24, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 16, 2000));
        assertEquals(0, GameLogic.maxLevelReached);
        assertEquals(0, GameLogic.highScore);
        assertEquals(0, GameLogic.wavesHighScore);
    }

    @Test
    public void cSoundAndAutoFireToggleTheirLabels() {
        openOptions();
        assertTrue(SettingsStore.soundAvailable);
        assertTrue(SettingsStore.soundEnabled);
        // Switching sound off stops all sound, so current is -1. The selection stays on item 1, so
        // fire switches it back on, which restarts the menu music as sound id 0.
        Phone.choose(1);
        Phone.frames(2);
        assertFalse(SettingsStore.soundEnabled);
        assertEquals(GameMidlet.getString("sound_off"), GameMidlet.menuItems[1]);
        assertEquals(-1, SettingsStore.current);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue(SettingsStore.soundEnabled);
        assertEquals(GameMidlet.getString("sound_on"), GameMidlet.menuItems[1]);
        assertEquals("the menu music plays", 0, SettingsStore.current);
        Phone.choose(2);
        Phone.frames(2);
        // Auto fire starts off here, so one toggle turns it on.
        assertTrue(GameLogic.autoFire);
        assertEquals(GameMidlet.getString("auto_on"), GameMidlet.menuItems[2]);
    }

    @Test
    public void dWithAutoFireWavesStartAtOnceAndAimByThemselves() {
        GameLogic.autoFire = true;
        Phone.toMainMenu();
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 7, 2000));
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 2000));
        int ammo = GameLogic.ammo;
        // No key is pressed, so ammo falling or the score rising within 20 s is the sign that the
        // game fires by itself.
        assertTrue(Phone.waitFor(() -> GameLogic.ammo < ammo || GameLogic.score > 0, 20000));
        GameLogic.autoFire = false;
    }

    @Test
    public void eARestartKeepsNameSwitchesProgressAndTables() {
        openOptions();
        Phone.choose(2);
        Phone.frames(2);
        boolean autoFire = GameLogic.autoFire;
        GameLogic.maxLevelReached = 1;
        // This score goes into the other mode's local table, which is checked after the relaunch.
        GameMidlet.insertScore(99999, false);
        String name = Enemy.playerName;
        Phone.toMainMenu();
        Phone.choose(8);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 22, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> !GameMidlet.running, 5000));
        // The pause gives the exiting MIDlet time to finish before the fields are set to other
        // values and it is launched again.
        Phone.sleep(500);
        // A new process would start with the defaults.
        Enemy.playerName = null;
        GameLogic.autoFire = !autoFire;
        GameLogic.maxLevelReached = 0;
        Phone.start();
        assertEquals(name, Enemy.playerName);
        assertEquals(autoFire, GameLogic.autoFire);
        assertEquals(1, GameLogic.maxLevelReached);
        assertEquals(99999, GameMidlet.getScores(false, false)[0]);
        // Sound is on here because test c switched it back on.
        assertTrue(SettingsStore.soundEnabled);
    }
}
