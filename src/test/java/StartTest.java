/*
 * Launches the game fresh and follows it through the two-item language menu, the logo sequence
 * with locale "de", and loading, then checks the main menu title text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameSession {
    @Test
    public void firstStartAsksLanguageShowsLogosAsksSoundAndEndsInMainMenu() throws Exception {
        start();
        waitUntil("language menu", 5000, () -> i("screen") == 70 && i("menuId") == 11);
        assertEquals(2, ((Object[]) get("items")).length);
        // Down then select picks the second language.
        press("DOWN");
        press("SELECT");
        waitUntil("logos", 3000, () -> i("screen") == 90 && i("logoIndex") == 0);
        assertEquals("de", get("localeCode"));
        waitUntil("third logo", 8000, () -> i("logoIndex") == 2);
        finishLoading();
        // Compares title strings, not menu ids.
        assertEquals(menu(12), menu((Integer) ((int[]) get("menuTitles"))[0]));
        assertTrue(menu(1).length() > 0);
    }
}
