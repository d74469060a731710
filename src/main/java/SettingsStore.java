import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound (one channel, priority based) and the settings hooks. The sound switch itself is stored
 * in GameMidlet's record, so saving goes through GameMidlet.saveRecordStore().
 */
public class SettingsStore {

    public static boolean soundEnabled = true;
    /** True when at least one sound loaded. */
    public static boolean soundAvailable = false;
    /** The id of the sound last started and still current, or -1. */
    public static int current = -1;

    private static byte[][] sounds;
    private static byte[] priorities;
    private static Player[] players;
    /** When the current one-shot sound has had time to end. */
    private static long endTime;
    private static boolean looping;

    // ---------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------

    /**
     * GameMidlet has just read soundEnabled from its record, so only the sound state is reset.
     */
    public static void loadSettings() {
        stopSound(true);
        endTime = 0L;
        looping = false;
    }

    public static void saveSettings() {
        GameMidlet.saveRecordStore();
    }

    /** After a stall moved the game to pause: silence, and start nothing. */
    public static void applySettings() {
        stopSound(true);
    }

    // ---------------------------------------------------------------------
    // Sound
    // ---------------------------------------------------------------------

    /**
     * Sound initialisation: names[i] + ".wav" is the data of sound id i, prio[i] its priority
     * (1..16). A missing resource just leaves that id unloaded. Never throws.
     */
    public static synchronized void loadSounds(String[] names, byte[] prio) {
        try {
            priorities = prio;
            sounds = new byte[names.length][];
            players = new Player[names.length];
            byte[] buffer = new byte[1024];
            for (int i = 0; i < names.length; i++) {
                try {
                    DataInputStream in = GameMidlet.openResourceStream(
                        new StringBuffer().append(names[i]).append(".wav").toString());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    if (out.size() > 0) {
                        sounds[i] = out.toByteArray();
                        soundAvailable = true;
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }
    }

    public static boolean isSoundLoaded(int id) {
        return sounds != null && id >= 0 && id < sounds.length && sounds[id] != null;
    }

    private static int priority(int id) {
        return priorities != null && id >= 0 && id < priorities.length ? priorities[id] : 0;
    }

    /**
     * A lower priority sound never cuts off the current one. Any failure (no audio device,
     * unreadable data) counts as a finished play; current is still set.
     */
    public static synchronized void playSound(int id, boolean loop) {
        if (!soundEnabled || !isSoundLoaded(id)) return;
        if (current >= 0 && id != current && priority(id) < priority(current)) return;
        stopSound(false);
        current = id;
        looping = loop;
        endTime = System.currentTimeMillis() + length(sounds[id]);
        try {
            // MicroEmulator closes a started player when it stops, so a one-shot player is used
            // once and made again; the looping one (setLoopCount starts it there) is kept.
            if (!loop && players[id] != null) {
                players[id].close();
                players[id] = null;
            }
            if (players[id] == null) {
                players[id] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            }
            if (loop) {
                players[id].setLoopCount(-1);
            } else {
                players[id].start();
            }
        } catch (Throwable t) {
        }
    }

    /** Rewinds after stopping. Every caller passes all = true. */
    public static synchronized void stopSound(boolean all) {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && (all || i == current)) {
                    try {
                        players[i].stop();
                    } catch (Throwable t) {
                    }
                    try {
                        players[i].setMediaTime(0L);
                    } catch (Throwable t) {
                    }
                }
            }
        }
        current = -1;
    }

    /** Called once after loading as (0, true): the looping menu music. */
    public static void setLoopingSound(int id, boolean enabled) {
        if (enabled) {
            playSound(id, true);
        } else if (id == current) {
            stopSound(false);
        }
    }

    /** A WAV's play time from its header (byte rate at offset 28), at most 10 s, else 500 ms. */
    private static long length(byte[] d) {
        if (d.length > 44) {
            int rate = (d[28] & 0xFF) | (d[29] & 0xFF) << 8 | (d[30] & 0xFF) << 16 | (d[31] & 0xFF) << 24;
            if (rate > 0) {
                return Math.min((d.length - 44) * 1000L / rate, 10000L);
            }
        }
        return 500L;
    }

    /** Once per frame: a one-shot sound stops being current once it has had time to end. */
    public static synchronized void tick() {
        if (current >= 0 && !looping && System.currentTimeMillis() >= endTime) {
            current = -1;
        }
    }

    /** At shutdown: stop and close every player. */
    public static synchronized void close() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        players[i].stop();
                    } catch (Throwable t) {
                    }
                    try {
                        players[i].close();
                    } catch (Throwable t) {
                    }
                    players[i] = null;
                }
            }
        }
        current = -1;
    }
}
