import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DebugTest extends GameSession {
    @Test
    public void keySequenceUnlocksDebugWithStartSoundTestInvincibilityAndParade() throws Exception {
        boot();
        assertFalse(Arrays.asList((Object[]) get("items")).contains(menu(22)));
        unlockDebug();
        assertTrue(Arrays.asList((Object[]) get("items")).contains(menu(22)));
        choose(22);
        assertEquals(8, i("menuId"));
        Object[] items = (Object[]) get("items");
        assertEquals(4, items.length);
        assertEquals(menu(32).replace("%level%", "1").replace("%stage%", "1"), items[0]);
        // start entry: left stays at level 1 stage 1, right steps stage 1..4 then level
        press("LEFT");
        for (int n = 0; n < 5; n++) {
            press("RIGHT");
        }
        waitUntil("level 2 stage 2", 3000, () -> i("debugLevel") == 1 && i("debugStage") == 1);
        assertEquals(menu(32).replace("%level%", "2").replace("%stage%", "2"), ((Object[]) get("items"))[0]);
        // sound test: left wraps 0 to 7, right steps to 1, select plays it and stays in the menu
        press("DOWN");
        press("LEFT");
        waitUntil("sound 7", 3000, () -> i("debugSound") == 7 && i("menuIndex") == 1);
        assertEquals(menu(31).replace("%n%", "7"), ((Object[]) get("items"))[1]);
        press("RIGHT");
        press("RIGHT");
        waitUntil("sound 1", 3000, () -> i("debugSound") == 1);
        press("SELECT");
        waitUntil("sound 1 played", 3000, () -> i("currentSound") == 1);
        assertEquals(70, i("screen"));
        assertEquals(8, i("menuId"));
        // invincibility on, then off
        press("DOWN");
        assertEquals(menu(25), ((Object[]) get("items"))[2]);
        press("SELECT");
        waitUntil("invincible on", 5000, () -> (Boolean) get("invincible") && i("screen") == 70);
        assertEquals(menu(24), ((Object[]) get("items"))[2]);
        // the rebuilt menu highlights the start entry again
        assertEquals(0, i("menuIndex"));
        press("UP");
        press("UP");
        press("SELECT");
        waitUntil("invincible off", 5000, () -> !(Boolean) get("invincible") && i("screen") == 70);
        assertEquals(menu(25), ((Object[]) get("items"))[2]);
        // start at level 2 stage 2 in the shop with 10000 points
        press("SELECT");
        waitUntil("shop", 5000, () -> i("screen") == 35);
        assertEquals(1, i("level"));
        assertEquals(1, i("stage"));
        assertEquals(10000, i("score"));
        assertEquals(1, i("difficulty"));
        // shop slot 8 (Main menu), then Debug again and the parade
        shopToMainMenu();
        choose(22);
        choose(33);
        assertEquals(50, i("screen"));
        assertEquals(0, i("paradeIndex"));
        next(51);
        assertEquals(2, get(get("paradeMonster"), "type"));
    }
}
