/*
 * Checks the options menu: the high score table and its reset behind a confirmation, the sound and
 * vibration switches, and the language switch. The vibration test swaps MicroEmulator's static
 * device for a recording proxy by reflection and puts the original back in a finally block, so a
 * failed assertion cannot leave the proxy in place. The language test compares the game's string
 * arrays with the tables read straight from the jar for the active locale, so any text a switch
 * fails to reload shows up as a mismatch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsTest extends GameSession {
    /**
     * Five ranks, best first, which reset must restore exactly.
     */
    private static final int[] DEFAULT_SCORES = {500, 250, 100, 50, 10};

    @Test
    public void highScoresShowAndResetRestoresDefaultsOnlyAfterYes() throws Exception {
        boot();
        choose(3);
        choose(16);
        waitUntil("high scores", 3000, () -> i("screen") == 31 && i("titleIndex") == 16);
        assertArrayEquals(DEFAULT_SCORES, (int[]) get("highScores"));
        press("SOFT2");
        waitHighlighted(2, 16);
        press("SOFT2");
        waitHighlighted(0, 3);

        // A game lost at level 5 stage 3 (Normal) with 10000 points, plus 18 stages x 250, tops the table.
        debugStart(4, 2);
        loseGame();
        // Rank 0 means the new score went to the top: the defaults shift down one place and 10
        // drops out.
        assertEquals(0, i("highRank"));
        assertArrayEquals(new int[] {14500, 500, 250, 100, 50}, (int[]) get("highScores"));
        assertEquals(18, ((int[]) get("highStages"))[0]);
        press("SOFT1");
        waitHighlighted(0, 1);

        choose(3);
        choose(17);
        // The reset confirmation opens on string 9 in menu 6, and selecting it leaves the table
        // unchanged, as the next check shows.
        waitHighlighted(6, 9);
        assertEquals(18, i("titleIndex"));
        select();
        waitHighlighted(2, 17);
        assertEquals(14500, ((int[]) get("highScores"))[0]);

        choose(17);
        // Choosing string 8 restores the default scores and sets every stage count to zero.
        choose(8);
        waitHighlighted(2, 17);
        assertArrayEquals(DEFAULT_SCORES, (int[]) get("highScores"));
        assertArrayEquals(new int[5], (int[]) get("highStages"));
    }

    @Test
    public void soundAndVibrationSwitchOffAndOnAndVibrationOnVibrates() throws Exception {
        boot();
        choose(3);
        choose(19);
        // The sound menu opens on the entry for the current setting: 5 while sound is on, 6 after
        // it was turned off.
        waitHighlighted(5, 5);
        choose(6);
        assertEquals(0, i("soundVolume"));
        assertFalse("title music stopped", (Boolean) get("soundPlaying"));
        waitHighlighted(2, 19);
        choose(19);
        waitHighlighted(5, 6);
        choose(5);
        assertEquals(100, i("soundVolume"));

        // MicroEmulator's device does nothing on vibrate, so a proxy in its place records the calls.
        Field deviceField = DeviceFactory.class.getDeclaredField("device");
        deviceField.setAccessible(true);
        Device device = DeviceFactory.getDevice();
        List<Integer> vibrations = new ArrayList<>();
        deviceField.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    // Every call, vibrate included, still goes to the real device, so the emulator
                    // behaves as before apart from the recording.
                    return method.invoke(device, args);
                }));
        try {
            choose(38);
            waitHighlighted(10, 39);
            choose(40);
            assertFalse((Boolean) get("vibrationEnabled"));
            waitHighlighted(2, 38);
            choose(38);
            waitHighlighted(10, 40);
            // Turning vibration off does not vibrate; turning it on vibrates exactly once, with
            // 300 as the argument.
            assertTrue(vibrations.isEmpty());
            choose(39);
            assertTrue((Boolean) get("vibrationEnabled"));
            assertEquals(1, vibrations.size());
            assertEquals(300, (int) vibrations.get(0));
        } finally {
            // Restored so later tests in the same JVM use the real device again.
            deviceField.set(null, device);
        }
    }

    /** A text table as the jar holds it: a count, then that many UTF strings. */
    private String[] table(String name) throws Exception {
        // The leading slash makes the name resolve from the jar root, as in /en_menu.bin.
        try (DataInputStream in = new DataInputStream(game.getClass().getResourceAsStream(name))) {
            String[] strings = new String[in.readInt()];
            for (int n = 0; n < strings.length; n++) {
                strings[n] = in.readUTF();
            }
            return strings;
        }
    }

    private void assertTexts(String locale) throws Exception {
        assertEquals(locale, get("localeCode"));
        String[] fields = {"menuStrings", "miscStrings", "creditsStrings", "shopStrings", "infoStrings", "stageNames",
            "monsterNames", "bossNames"};
        String[] files = {"menu", "misc", "credits", "shop", "info", "stages", "monsters", "bosses"};
        for (int n = 0; n < fields.length; n++) {
            String[] expected = table("/" + locale + "_" + files[n] + ".bin");
            // Misc entry 3 holds the %version% placeholder, which the game fills in from the
            // MIDlet-Version property, so the expected text is filled the same way.
            if (n == 1) {
                expected[3] = expected[3].replace("%version%", midlet.getAppProperty("MIDlet-Version"));
            }
            assertArrayEquals(fields[n], expected, (String[]) get(fields[n]));
        }
    }

    @Test
    public void languageSwitchesEveryTextAndReturnsToOptions() throws Exception {
        boot();
        assertTexts("en");
        choose(3);
        choose(41);
        assertEquals(11, i("menuId"));
        // Two languages, English at index 0 and German at index 1, with the menu opening on index
        // 0.
        assertEquals(2, ((Object[]) get("items")).length);
        assertEquals(0, i("menuIndex"));
        press("DOWN");
        waitUntil("second language", 3000, () -> i("menuIndex") == 1);
        select();
        assertTexts("de");
        waitHighlighted(2, 19);

        choose(41);
        assertEquals(0, i("menuIndex"));
        select();
        assertTexts("en");
        waitHighlighted(2, 19);
    }
}
