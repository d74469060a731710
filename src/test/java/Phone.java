import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's headless device inside the test JVM
 * (one JVM per test class), and presses keys through Screen's own key handlers.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** Starts the MIDlet once and waits for the main menu. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread phone = new Thread(() -> Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet"}));
            phone.setDaemon(true);
            phone.start();
        }
        if (!waitFor(() -> GameLogic.screenState == 3, 60000)) {
            throw new AssertionError("no main menu; state " + GameLogic.screenState);
        }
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

    /** A short press: down for two frames, then up. */
    public static void press(int key) {
        hold(key);
        frames(2);
        release(key);
        frames(2);
    }

    public static void hold(int key) {
        GameMidlet.screen.keyPressed(key);
    }

    public static void release(int key) {
        GameMidlet.screen.keyReleased(key);
    }

    /** Moves the menu selection to the item and opens it with select. */
    public static void choose(int item) {
        while (GameMidlet.selectedIndex != item) {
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
