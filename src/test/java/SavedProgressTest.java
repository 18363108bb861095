/*
 * Boots once, loses a game to set a high score, leaves a second game in the shop and switches the
 * language, then restarts. It checks that the locale, menu strings, sound, vibration, high scores
 * and the game between stages all come back, and that the first main-menu item reopens the shop at
 * the saved level, stage and score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedProgressTest extends GameSession {
    @Test
    public void settingsHighScoresAndGameBetweenStagesComeBackAndContinueOpensTheShop() throws Exception {
        boot();
        debugStart(4, 2);
        loseGame();
        int[] scores = (int[]) get("highScores");
        assertEquals(14500, scores[0]);
        press("SOFT1");
        waitUntil("main menu", 3000, () -> i("screen") == 70 && i("menuId") == 0);

        // A game between stages: level 2 stage 3 in the shop, left there through Main menu.
        debugStart(1, 2);
        shopToMainMenu();
        // After leaving the shop, the first main-menu item is menu(0), which select later uses to
        // return to the shop.
        assertSame(menu(0), ((Object[]) get("items"))[0]);

        choose(3);
        choose(19);
        choose(6);
        waitHighlighted(2, 19);
        choose(38);
        choose(40);
        waitHighlighted(2, 38);
        choose(41);
        // DOWN moves to the second language; selecting it sets localeCode to de, and the German
        // strings are kept for comparison after the restart.
        press("DOWN");
        waitUntil("second language", 3000, () -> i("menuIndex") == 1);
        select();
        assertEquals("de", get("localeCode"));
        String[] german = (String[]) get("menuStrings");

        restart();
        waitUntil("sound question", 20000, () -> i("screen") == 70 && i("menuId") == 5);
        assertEquals("de", get("localeCode"));
        assertArrayEquals(german, (String[]) get("menuStrings"));
        // The sound question opens with item 6 highlighted, and selecting it leaves soundVolume at
        // 0.
        waitHighlighted(5, 6);
        press("SELECT");
        waitUntil("main menu", 10000, () -> i("screen") == 70 && i("menuId") == 0 && (Boolean) get("loaded"));
        assertEquals(0, i("soundVolume"));
        assertFalse((Boolean) get("vibrationEnabled"));
        assertArrayEquals(scores, (int[]) get("highScores"));
        assertEquals(18, ((int[]) get("highStages"))[0]);
        assertEquals(1, i("level"));
        assertEquals(2, i("stage"));
        assertEquals(10000, i("score"));
        waitHighlighted(0, 0);
        select();
        waitUntil("shop", 10000, () -> i("screen") == 35);
        assertTrue((Boolean) get("shopOpen"));
        assertEquals(1, i("level"));
        assertEquals(2, i("stage"));
        assertEquals(10000, i("score"));
    }
}
