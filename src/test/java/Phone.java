import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's headless device inside the test JVM
 * (one JVM per test class), and presses keys through Screen's own key handlers.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Starts the MIDlet, as a phone launches it, and waits for the main menu. The phone keeps its
     * record stores in files under a home folder of this test JVM's own, so a restart finds them.
     */
    public static void start() {
        Object before = GameMidlet.instance;
        if (before == null) {
            try {
                System.setProperty("user.home", Files.createTempDirectory("phone").toString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        System.setProperty("java.awt.headless", "true");
        Thread phone = new Thread(() -> Headless.main(new String[] {
            "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet"}));
        phone.setDaemon(true);
        phone.start();
        if (!waitFor(() -> GameMidlet.instance != before && GameMidlet.running && GameLogic.screenState == 3, 60000)) {
            throw new AssertionError("no main menu; state " + GameLogic.screenState);
        }
    }

    /**
     * The game's own check may put up its info screen at any time in the menus, and its only way
     * on is to leave the game. A test that meets it leaves the game the same way, starts it
     * again and runs once more.
     */
    public static TestRule game() {
        return (base, description) -> new Statement() {
            public void evaluate() throws Throwable {
                for (int run = 1;; run++) {
                    if (!GameMidlet.running || GameMidlet.instance == null) {
                        start();
                    }
                    try {
                        base.evaluate();
                        return;
                    } catch (Throwable failure) {
                        if (!infoScreenShown() || run == 3) {
                            throw failure;
                        }
                        press(SOFT_RIGHT);
                        waitFor(() -> !GameMidlet.running, 5000);
                        sleep(500);
                    }
                }
            }
        };
    }

    public static boolean infoScreenShown() {
        int state = GameLogic.screenState;
        return state == GameLogic.creditsScreen && (state == 4 || state == 25 || state == 26);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(5);
        }
        return true;
    }

    /** Waits for n turns of the game loop. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long stamp = GameMidlet.lastFrameTime;
            waitFor(() -> GameMidlet.lastFrameTime != stamp, 2000);
        }
    }

    /** A short press, seen by the next frame. */
    public static void press(int key) {
        hold(key);
        release(key);
        frames(2);
    }

    public static void hold(int key) {
        GameMidlet.screen.keyPressed(key);
    }

    public static void release(int key) {
        GameMidlet.screen.keyReleased(key);
    }

    /** Backs out of whatever screen is up, as a player would, to the main menu. */
    public static void toMainMenu() {
        for (int i = 0; i < 10 && GameLogic.screenState != 3; i++) {
            switch (GameLogic.screenState) {
                case 5: case 8: case 9: case 21: case 29:
                    press(SOFT_RIGHT);
                    break;
                default:
                    press(SOFT_LEFT);
            }
            frames(2);
        }
        if (GameLogic.screenState != 3) {
            throw new AssertionError("no way back to the main menu from state " + GameLogic.screenState);
        }
    }

    /** Moves the menu selection to the item and opens it with select. */
    public static void choose(int item) {
        for (int i = 0; GameMidlet.selectedIndex != item; i++) {
            if (i == 20) {
                throw new AssertionError("cannot select item " + item + " in state " + GameLogic.screenState);
            }
            press(GameMidlet.selectedIndex < item ? DOWN : UP);
        }
        press(FIRE);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
