/*
 * Checks the pause cycle: when the host shows another displayable the round pauses with screen 80,
 * remembers screen 0 and freezes its spawn timer. Showing the canvas again and pressing 0 resumes
 * play, and from there the right softkey opens the main menu with the paused title and Continue as
 * its first entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends GameSession {
    @Test
    public void hidingPausesRoundKeyZeroResumesAndContinueReturnsFromMainMenu() throws Exception {
        boot();
        choose(1);
        choose(34);
        playFirstStage();

        // The host shows another displayable: the round pauses and stands still.
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("call"));
        waitUntil("paused", 3000, () -> i("screen") == 80);
        assertEquals(0, i("savedScreen"));
        int spawnTimer = i("spawnTimer");
        // The spawn timer still at the same value after 400 ms shows the game loop stops updating
        // the round while paused.
        Thread.sleep(400);
        assertEquals(80, i("screen"));
        assertEquals(spawnTimer, i("spawnTimer"));

        display.setCurrent((Displayable) game);
        waitUntil("canvas shown", 3000, () -> display.getCurrent() == game);
        // The key is pressed only once the canvas is current again, so it reaches the game rather
        // than the form.
        press("0");
        waitUntil("resumed", 3000, () -> i("screen") == 0);
        assertTrue((Boolean) get("roundActive"));

        // The right softkey opens the main menu with the paused title and Continue on top.
        press("SOFT2");
        waitUntil("main menu, paused title", 3000,
                () -> i("screen") == 70 && i("menuId") == 0 && i("titleIndex") == 14);
        assertSame(menu(0), ((Object[]) get("items"))[0]);
        choose(0);
        assertEquals(0, i("screen"));
        assertTrue((Boolean) get("roundActive"));
    }
}
