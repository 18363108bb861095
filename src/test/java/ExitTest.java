/*
 * Checks the exit menu: the first record holds an empty locale, Back in the exit menu stays put,
 * and the highlighted entry leads back to the main menu. Choosing the entry above it ends the game
 * loop, saves the locale "en" and destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameSession {
    /** The locale, the first field of the game's record. */
    private static String savedLocale() throws Exception {
        // Opens the existing store without creating it and reads the UTF string at the start of
        // record 1.
        RecordStore store = RecordStore.openRecordStore("RS", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void exitAsksNoReturnsToMainMenuAndYesSavesAndEndsTheMidlet() throws Exception {
        boot();
        // The record written at the first start holds no locale yet.
        assertEquals("", savedLocale());
        choose(4);
        waitHighlighted(3, 9);
        assertEquals(11, i("titleIndex"));
        assertNull(get("subtitle"));
        // Back where there is no parent menu does nothing.
        press("SOFT2");
        assertEquals(70, i("screen"));
        assertEquals(3, i("menuId"));
        assertSame(menu(9), ((Object[]) get("items"))[i("menuIndex")]);
        select();
        waitHighlighted(0, 4);

        choose(4);
        waitHighlighted(3, 9);
        Thread loop = (Thread) get("thread");
        press("UP");
        waitUntil("yes", 3000, () -> i("menuIndex") == 0);
        press("SELECT");
        loop.join(5000);
        assertFalse("game loop ended", loop.isAlive());
        assertFalse((Boolean) get("running"));
        assertEquals("en", savedLocale());
        assertTrue("MIDlet destroyed", (Boolean) get(midlet, "destroyed"));
        // The loop has already ended, so clearing game makes the @After stopGame return at once
        // instead of calling quit.
        game = null;
    }
}
