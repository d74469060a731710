/*
 * Drives the main menu through key presses on the running MIDlet and checks which items open which
 * screens. Methods run in name order on one game run. The z test comes last because exiting ends
 * the MIDlet, and the shared rule would have to start it again for any later test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

/** The jobs of the main menu, pressed through the running MIDlet. Exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Rule
    public TestRule game = Phone.game();

    @Test
    public void startsOnTheMainMenuWithResumeAndWapItemsDisabled() {
        assertEquals(100, GameLogic.loadPercent);
        // There are nine items, with the selection starting on item 1; items 0, 6 and 7 are
        // disabled, so choosing them leaves state 3 unchanged after three frames.
        assertEquals(9, GameMidlet.menuItems.length);
        assertEquals(1, GameMidlet.selectedIndex);
        for (int item : new int[] {0, 6, 7}) {
            Phone.choose(item);
            Phone.frames(3);
            assertEquals("item " + item + " must not open", 3, GameLogic.screenState);
        }
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrap() {
        Phone.choose(0);
        // From item 0, up wraps to the last item, 8, and two downs then go from 8 to 0 to 1.
        Phone.press(Phone.UP);
        assertEquals(8, GameMidlet.selectedIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameMidlet.selectedIndex);
    }

    @Test
    public void helpAndAboutScrollAndOkReturns() {
        for (int item : new int[] {4, 5}) {
            Phone.choose(item);
            assertTrue(Phone.waitFor(() -> GameLogic.screenState == 4 || GameLogic.screenState == 25, 2000));
            int top = GameMidlet.textY;
            // Down then up must bring textY back to where it was, so a scroll step is undone
            // exactly.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.UP);
            assertEquals(top, GameMidlet.textY);
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(Phone.waitFor(() -> GameLogic.screenState == 3, 2000));
        }
    }

    @Test
    public void newGameAndOptionsOpenTheirMenusAndBackReturns() {
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 7, 2000));
        // The new-game menu has two items and the options menu three, and the left soft key backs
        // out of both.
        assertEquals(2, GameMidlet.menuItems.length);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 3, 2000));
        Phone.choose(3);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 16, 2000));
        assertEquals(3, GameMidlet.menuItems.length);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 3, 2000));
    }

    @Test
    public void zExitAsksThenNoReturnsAndYesCloses() {
        Phone.choose(8);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 22, 2000));
        // At the exit question the left soft key answers no and the right one answers yes.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 3, 2000));
        Phone.choose(8);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 22, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> !GameMidlet.running, 2000));
        assertFalse(GameMidlet.running);
    }
}
