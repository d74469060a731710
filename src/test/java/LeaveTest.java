/*
 * Checks the ways the game hands control to the phone: the WAP menu items and the info screen's
 * link, both seen through the URLs MicroEmulator logs when asked to open one. It also checks the
 * pause that a phone interruption causes during play, and a text message sent through the
 * emulator's SMS connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.microemu.log.Logger;

/** Leaving the game: the WAP links, the info screen's link, and interruptions by the phone. */
public class LeaveTest {
    /** What the phone was asked to open, from its own log. */
    static final List<String> requests = new Vector<>();

    static {
        // The appender runs on whatever thread logs, such as the game loop's, which is why
        // requests is a synchronized Vector; the URL is the message's last space-separated word.
        Logger.addAppender(event -> {
            String message = event.getMessage();
            if (message != null && message.contains("handle the following URL")) {
                requests.add(message.substring(message.lastIndexOf(' ') + 1));
            }
        });
    }

    @Rule
    public TestRule game = Phone.game();

    @Test
    public void withWapTheWebSiteAsksAndOkOpensItsLink() {
        // The switch enables the main menu's items 6 and 7, which stay closed without it, and it
        // is put back at the end so later tests see the default.
        GameMidlet.wapEnabled = true;
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 3, 2000));
        Phone.choose(6);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 27, 2000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 3, 2000));
        Phone.choose(7);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 28, 2000));
        // Cleared just before the press, so only this press's URL is compared.
        requests.clear();
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> requests.size() > 0, 5000));
        assertEquals(GameMidlet.getString("URLI"), requests.get(0));
        // This phone serves the link without the MIDlet leaving first, so the game goes on.
        assertTrue(GameMidlet.running);
        assertEquals(3, GameLogic.screenState);
        GameMidlet.wapEnabled = false;
    }

    @Test
    public void theInfoScreenOfTheChecksOpensTheLinkAndTheGameLeaves() {
        Phone.toMainMenu();
        assertTrue(Phone.waitFor(Phone::infoScreenShown, 60000));
        assertEquals(GameMidlet.infoLines[0], GameMidlet.getString("about"));
        requests.clear();
        Phone.press(Phone.SOFT_RIGHT);
        // Here the MIDlet exits, as openUrl's true result requires, and the URL is still opened
        // afterwards.
        assertTrue(Phone.waitFor(() -> !GameMidlet.running, 5000));
        assertTrue(Phone.waitFor(() -> requests.size() > 0, 5000));
        assertEquals(GameMidlet.getString("URLI"), requests.get(0));
    }

    @Test
    public void anInterruptionDuringPlayPausesAndOkContinues() {
        QuestTest.startLevel(0);
        Phone.frames(5);
        // pauseApp pauses play into state 21, and startApp must not resume it by itself; only the
        // player's ok returns to play, with the player still alive.
        GameMidlet.instance.pauseApp();
        assertEquals(21, GameLogic.screenState);
        GameMidlet.instance.startApp();
        Phone.frames(5);
        assertEquals(21, GameLogic.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> GameLogic.screenState == 6, 2000));
        assertFalse(Enemy.playerHealth <= 0);
    }

    @Test
    public void aTextMessageGoesOutThroughThePhonesMessaging() {
        assertTrue(Enemy.isReady());
        Enemy.sendSms("5550100", "hello");
        assertEquals("5550100: hello", org.microemu.cldc.sms.Connection.sent.lastElement());
    }
}
