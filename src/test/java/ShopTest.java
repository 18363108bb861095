import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest extends GameSession {
    private void step(String button, int slot) throws Exception {
        press(button);
        assertEquals(35, i("screen"));
        assertEquals(slot, i("shopSlot"));
    }

    @Test
    public void shopStepsShowsInfoBuysRefusesAndLeaves() throws Exception {
        boot();
        debugStart(0, 1);
        assertEquals(0, i("shopSlot"));

        // left and right step through the nine slots and wrap around
        step("LEFT", 8);
        step("RIGHT", 0);
        step("RIGHT", 1);
        // +1 life is not offered with no life lost
        assertFalse(((boolean[]) get("itemAvail"))[1]);
        step("RIGHT", 2);
        buy(6);
        assertEquals(10000 - 6 * 500, i("score"));
        assertEquals(9, i("maxLives"));
        assertEquals(9, i("lives"));
        assertFalse(((boolean[]) get("itemAvail"))[2]);

        // the info softkey opens the rifle's description, back returns
        step("RIGHT", 3);
        assertEquals(1, i("curWeapon"));
        press("SOFT2");
        assertEquals(36, i("screen"));
        press("SOFT2");
        assertEquals(35, i("screen"));
        assertEquals(3, i("shopSlot"));
        assertEquals(1, i("heldMask") & 1);
        buy(1);
        assertEquals(7000 - 1500, i("score"));
        assertTrue(((boolean[]) get("shopBought"))[1]);
        assertEquals(50, ((int[]) get("ammo"))[1]);
        assertTrue(((boolean[]) get("itemBlocked"))[3]);
        assertTrue(((boolean[]) get("itemAvail"))[6]);

        step("RIGHT", 4);
        step("RIGHT", 5);
        buy(7);
        assertEquals(7, ((int[]) get("ammo"))[3]);
        assertEquals(2700, i("score"));

        // the cannon costs 3000, more than the score: no buy softkey, and select buys nothing
        step("LEFT", 4);
        assertEquals(0, i("heldMask") & 1);
        press("SELECT");
        press("SOFT1");
        assertEquals(2700, i("score"));
        assertFalse(((boolean[]) get("shopBought"))[2]);

        // Main menu leaves the shop, Continue comes back to it, Next stage starts the stage
        for (int slot = 3; slot >= -1; slot--) {
            step("LEFT", (slot + 9) % 9);
        }
        shopToMainMenu();
        choose(0);
        assertEquals(35, i("screen"));
        assertEquals(0, i("shopSlot"));
        nextStage();
        assertEquals(0, i("screen"));
        assertEquals(1, i("stage"));
        assertEquals(2700, i("score"));
    }
}
