import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;

public final class GameLogic
{
    public static int screenState;
    public static int actorCount;
    public static int elapsedTime;
    public static int[][] colorTable;
    private static short alphaValue;
    private static short[][] keyTable;
    private static byte effectCount;

    public static void addPiece(int x, int y) {
        // Capacity is five entries, and further calls are dropped silently.
        if (alphaValue == 5) {
            return;
        }
        GameLogic.colorTable[GameLogic.alphaValue][0] = x;
        GameLogic.colorTable[GameLogic.alphaValue][1] = y;
        GameLogic.colorTable[GameLogic.alphaValue][2] = 5;
        // Slots 3..7 hold random offsets packed as (dx << 8) + dy
        for (int i = 3; i < 8; ++i) {
            // Java's remainder keeps the dividend's sign, so each offset is in -3..3.
            byte nextInt = (byte)(GameMidlet.random.nextInt() % 4);
            byte nextInt2 = (byte)(GameMidlet.random.nextInt() % 4);
            // Doubling ±1 leaves only magnitudes 0, 2 and 3.
            if (nextInt == 1 || nextInt == -1) {
                nextInt *= 2;
            }
            if (nextInt2 == 1 || nextInt2 == -1) {
                nextInt2 *= 2;
            }
            // Replacing (0, 0) means no slot is a zero offset.
            if (nextInt == 0 && nextInt2 == 0) {
                nextInt = 2;
            }
            // Masking stores negative offsets as unsigned bytes. dx = -2, dy = 3 packs to (0xFE <<
            // 8) + 3 = 65027, so readers must sign-extend each byte.
            GameLogic.colorTable[GameLogic.alphaValue][i] = ((nextInt & 0xFF) << 8) + (nextInt2 & 0xFF);
        }
        ++GameLogic.alphaValue;
    }

    private static void storeEntry(short key, short value) {
        // A known key updates both value slots without growing the table.
        for (int i = 0; i < GameLogic.effectCount; ++i) {
            if (GameLogic.keyTable[i][0] == key) {
                final short[] array = GameLogic.keyTable[i];
                GameLogic.keyTable[i][2] = value;
                array[1] = value;
                return;
            }
        }
        // Recomputed only while checksums[2] is at most 2.
        if (GameMidlet.checksums[2] <= 2) {
            GameMidlet.checksums[2] = checkLevelConfig();
        }
        // Distinct keys must stay below keyTable's length, since no bound is checked.
        GameLogic.keyTable[GameLogic.effectCount][0] = key;
        final short[] array2 = GameLogic.keyTable[GameLogic.effectCount];
        GameLogic.keyTable[GameLogic.effectCount][2] = value;
        array2[1] = value;
        ++GameLogic.effectCount;
    }

    public static int checkPortProperty() {
        int n = GameMidlet.computeCheck();
        try {
            final String propKey = new String(GameMidlet.manifestKeyA);
            GameMidlet.properties.put(propKey, "".concat(String.valueOf(String.valueOf(n))));
            String s = ((MIDlet) GameMidlet.instance).getAppProperty(propKey);
            final String s2 = new String(GameMidlet.decodeHex(GameMidlet.getString("PORT"), GameMidlet.xorKey));
            // A missing property makes equals throw. The catch then leaves n unnegated.
            if (!s.equals(s2)) {
                s = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.manifestKeyB));
                if (s.equals(s2)) {
                    GameMidlet.properties.put(propKey, "".concat(String.valueOf(-n)));
                }
            }
            else {
                n = -n;
                GameMidlet.properties.put(propKey, "".concat(String.valueOf(String.valueOf(n))));
                s = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.manifestKeyE));
                if (s.equals("1.1")) {
                    GameMidlet.properties.put(propKey, "1.1");
                }
                else {
                    GameMidlet.properties.put(propKey, "1.0");
                }
                // Overwrites the value stored just above, so the final value depends only on this
                // property.
                s = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.manifestKeyH));
                if (s.equals("1.0")) {
                    GameMidlet.properties.put(propKey, "1.0");
                }
                else {
                    GameMidlet.properties.put(propKey, "2.0");
                }
            }
        }
        catch (Exception ex) {}
        return n;
    }

    public static int checkLevelConfig() {
        int n = GameMidlet.computeCheck();
        boolean b = false;
        try {
            final String s = System.getProperty(new String(GameMidlet.manifestKeyC));
            final String s3 = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.manifestKeyD));
            // The system property wins. The app property is used only when it is null.
            final String s4 = (s == null) ? s3 : s;
            final String[] split = GameMidlet.split(new String(GameMidlet.decodeHex(GameMidlet.getString("LEVCONF"), GameMidlet.xorKey)), false, "@");
            // All entries but the last are prefixes; every entry may also match exactly
            for (int i = 0; i < split.length - 1; ++i) {
                if (s4.startsWith(split[i])) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                for (int j = 0; j < split.length; ++j) {
                    if (split[j].equals(s4)) {
                        b = true;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
        finally {
            // Runs even after an exception, so the property is always written. The value is
            // negated only on a match.
            GameMidlet.properties.put(new String(GameMidlet.manifestKeyC), "".concat(String.valueOf(String.valueOf(n = b ? (-n) : n))));
        }
        return n;
    }

    public static int resolveProperty(final String str) {
        int n = GameMidlet.computeCheck();
        try {
            final String propKey = new String(GameMidlet.manifestKeyF);
            GameMidlet.properties.put(propKey, "".concat(String.valueOf(String.valueOf(n))));
            final String appProperty = ((MIDlet) GameMidlet.instance).getAppProperty(propKey);
            String appProperty2;
            // Lookup order is app property, then system property, then the resource file.
            if ((appProperty2 = ((MIDlet) GameMidlet.instance).getAppProperty(str)) == null) {
                appProperty2 = System.getProperty(str);
            }
            if (appProperty2 == null) {
                // Fall back to scanning "key: value" lines of a resource file
                final DataInputStream dataInputStream = new DataInputStream(GameMidlet.openResourceStream(new String(GameMidlet.manifestKeyL)));
                try {
                    while (true) {
                        String s = "";
                        try {
                            byte b;
                            // Lines end at byte 13. The byte after it is skipped unread. Bytes
                            // become chars one by one, with no charset decoding.
                            while ((b = dataInputStream.readByte()) != 13) {
                                s = String.valueOf(String.valueOf(s)).concat(String.valueOf(String.valueOf((char)b)));
                            }
                            dataInputStream.readByte();
                        }
                        catch (Exception ex) {}
                        final String string = s;
                        // End of stream is caught above and leaves a partial or empty line. An
                        // empty line ends the scan.
                        if (string == null || string.length() == 0) {
                            break;
                        }
                        final int index = string.indexOf(':');
                        if (index <= -1) {
                            continue;
                        }
                        if (string.substring(0, index).equals(str)) {
                            // index + 2 skips the colon and one space, so "Key: ABC" yields "ABC".
                            appProperty2 = string.substring(index + 2, string.length());
                            break;
                        }
                    }
                }
                catch (Exception ex) {}
                dataInputStream.close();
            }
            final byte[] decodeHex = GameMidlet.decodeHex(appProperty2, GameMidlet.xorKey);
            // A missing property gives -1.
            final int n2 = (appProperty == null) ? -1 : Integer.parseInt(appProperty);
            // Reads the first four decoded bytes as a big-endian int. Bytes 00 01 02 03 give
            // 66051.
            final int n3 = ((decodeHex[0] & 0xFF) << 24) + ((decodeHex[1] & 0xFF) << 16) + ((decodeHex[2] & 0xFF) << 8) + (decodeHex[3] & 0xFF);
            final String string2 = new String();
            // A match needs the values to differ by less than 3 and their quarters by less than 2.
            // For n2 = 10 and n3 = 12, the gap is 2 and the quarters are 2 and 3, so it is
            // accepted.
            if (Math.abs(n2 - n3) < 3 && Math.abs((n2 >> 2) - (n3 >> 2)) < 2) {
                n = -GameMidlet.computeCheck();
                GameMidlet.properties.put(propKey, "".concat(String.valueOf(String.valueOf(n))));
            }
            final String s2 = ((MIDlet) GameMidlet.instance).getAppProperty(new String(GameMidlet.manifestKeyH));
            if (s2.equals(string2)) {
                GameMidlet.properties.put(new String(GameMidlet.manifestKeyH), string2);
            }
            else {
                // Build the reversed value to test for a palindrome
                String concat = "";
                for (int i = s2.length() - 1; i >= 0; --i) {
                    concat = String.valueOf(String.valueOf(concat)).concat(String.valueOf(String.valueOf(s2.charAt(i))));
                }
                if (s2.equals(concat)) {
                    // This sets n to 130007 + (value >> 8). For the palindrome "12321", 12321 >> 8
                    // is 48, so n becomes 130055.
                    n -= n - 130007 - (Integer.parseInt(s2) >> 8);
                    // The key is the reversed string, which equals s2 here.
                    GameMidlet.properties.put(concat, "".concat(String.valueOf(String.valueOf(n))));
                }
            }
        }
        catch (Exception ex2) {}
        return n;
    }
}
