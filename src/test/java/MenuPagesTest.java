/*
 * Drives the running game by key presses and checks the state fields it reads back, covering the
 * four help topics, the about page and the credits. Each test boots, picks entries by menu string
 * index, waits for the screen and title codes to change, and ends by pressing the right softkey
 * and checking which entry is highlighted in which menu. The about test reads MIDlet-Version from
 * the manifest of target/game.jar, so that jar has to exist before the test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.jar.JarFile;

import org.junit.Test;

public class MenuPagesTest extends GameSession {
    /**
     * The help test expects 2 at the top of a long page and 3 once it has scrolled down a line.
     */
    private int scrollState() throws Exception {
        return (Integer) call("getScrollState");
    }

    @Test
    public void helpHasFourTopicPagesThatScrollAndGoBackToTheirTopic() throws Exception {
        boot();
        choose(2);
        assertEquals(1, i("menuId"));
        assertEquals(4, ((Object[]) get("items")).length);
        // Topic 0 is highlighted on entering help, so it opens with the left softkey, while the
        // others are chosen by menu strings 28 to 30; title is 27 plus the topic and the page text
        // is misc string 29 plus the topic.
        for (int topic = 0; topic < 4; topic++) {
            if (topic == 0) {
                // In a menu, select is on the left softkey too.
                assertSame(menu(27), ((Object[]) get("items"))[i("menuIndex")]);
                press("SOFT1");
            } else {
                choose(27 + topic);
            }
            int title = 27 + topic;
            waitUntil("help page", 10000, () -> i("screen") == 72 && i("titleIndex") == title);
            assertEquals(topic, i("pageId"));
            assertSame(misc(29 + topic), get("text"));
            if (topic == 0) {
                // The first page is longer than the box: down scrolls one line, up comes back.
                assertEquals(2, scrollState());
                int line = i("scrollOffset");
                press("DOWN");
                waitUntil("scrolled down", 3000, () -> i("scrollOffset") > line);
                assertEquals(3, scrollState());
                press("UP");
                waitUntil("scrolled up", 3000, () -> i("scrollOffset") == line);
                assertEquals(2, scrollState());
                // A page has only back, on the right softkey: the left one does nothing.
                press("SOFT1");
                assertEquals(72, i("screen"));
            }
            press("SOFT2");
            // Back lands in menu 1 with the topic just read highlighted, which is where the next
            // turn of the loop starts.
            waitHighlighted(1, 27 + topic);
        }
    }

    @Test
    public void aboutShowsTheVersionOfTheJar() throws Exception {
        boot();
        String version;
        try (JarFile jar = new JarFile("target/game.jar")) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        choose(7);
        waitUntil("about page", 3000, () -> i("screen") == 72 && i("titleIndex") == 7);
        assertEquals(4, i("pageId"));
        String text = (String) get("text");
        // The page text must carry the jar's version with the %version% placeholder already
        // replaced.
        assertTrue(text, text.contains("Version " + version));
        assertFalse(text.contains("%version%"));
        press("SOFT2");
        waitHighlighted(0, 7);
    }

    @Test
    public void creditsCycleThroughFourPagesAndGoBackToOptions() throws Exception {
        boot();
        choose(3);
        choose(15);
        waitUntil("credits", 3000, () -> i("screen") == 30 && i("titleIndex") == 15);
        assertEquals(0, i("creditIdx"));
        // The pages advance without any key, and ending on 0 shows they wrap back to the first;
        // each page gets up to 10 seconds.
        for (int page : new int[] {1, 2, 3, 0}) {
            waitUntil("credits page " + page, 10000, () -> i("creditIdx") == page);
        }
        press("SOFT2");
        waitHighlighted(2, 15);
    }
}
