import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RoundTest extends GameSession {
    @Test
    public void newGameAsksDifficultyThenIntroAndRoundAndConfirmsWhileAGameRuns() throws Exception {
        boot();
        choose(1);
        assertEquals(9, i("menuId"));
        assertEquals(37, i("titleIndex"));
        assertArrayEquals(new Object[] {menu(34), menu(35), menu(36)}, (Object[]) get("items"));
        assertEquals(1, i("menuIndex"));
        choose(36);
        assertTrue(i("screen") == 10 || i("screen") == 20);
        assertEquals(2, i("difficulty"));
        playFirstStage();
        assertEquals(4, i("spawnGap"));

        // a game runs: New game asks first; No keeps it, Yes leads to the difficulty menu
        press("SOFT2");
        waitUntil("main menu", 3000, () -> i("screen") == 70 && i("menuId") == 0);
        assertEquals(14, i("titleIndex"));
        choose(1);
        assertEquals(4, i("menuId"));
        assertEquals(misc(4), get("subtitle"));
        choose(9);
        assertEquals(0, i("menuId"));
        assertEquals(menu(1), ((Object[]) get("items"))[i("menuIndex")]);
        assertTrue((Boolean) get("roundActive"));
        choose(1);
        choose(8);
        assertEquals(9, i("menuId"));
        choose(34);
        assertEquals(0, i("difficulty"));
        playFirstStage();
        assertEquals(6, i("spawnGap"));
        assertEquals(0, i("score"));
        assertEquals(3, i("lives"));
    }

    /** Monsters on the field that carry a key, no hunter yet, and room to run before the key is let go. */
    private List<Object> keyed(int room) throws Exception {
        List<Object> found = new ArrayList<>();
        Object pool = stat("Monster", "pool");
        int count = (Integer) stat("Monster", "count");
        for (int n = 0; n < count; n++) {
            Object m = Array.get(pool, n);
            int x = (Integer) get(m, "x");
            int left = (Integer) get(m, "lane") == 1 ? x - 150 : 1050 - x;
            if ((Integer) get(m, "targetIndex") > 0 && get(m, "target") == null && (Integer) get(m, "state") < 6 && left > room) {
                found.add(m);
            }
        }
        return found;
    }

    /** Fallen, or running off with no key and no hunter. */
    private boolean gone(Object monster) throws Exception {
        return (Integer) get(monster, "state") >= 6 || get(monster, "target") == null && (Integer) get(monster, "targetIndex") < 0;
    }

    /** Armed (Hunter.isArmed) and not busy (Hunter.isBusy), read from the fields those test. */
    private boolean ready(String hunter) throws Exception {
        Object h = get(hunter);
        int state = (Integer) get(h, "state");
        return state != 2 && state != -1 && get(h, "follower") == null && get(h, "path") == null;
    }

    @Test
    public void playRoundToClearWithTallyAndGoOnToTheShop() throws Exception {
        boot();
        debugStart(0, 0);
        // shop: four max lives, the cannon (both hunters armed), two special shots
        shopTo(2);
        buy(4);
        shopTo(4);
        buy(1);
        shopTo(5);
        buy(2);
        assertEquals(2, ((int[]) get("ammo"))[3]);
        nextStage();
        playFirstStage();
        int startScore = i("score");
        assertEquals(7, i("lives"));

        // an empty key: no monster carries it, so a hunter swings at nothing
        for (int n = 0; n < 3 && (Boolean) get("noMiss"); n++) {
            press(freeKey());
        }
        assertFalse((Boolean) get("noMiss"));
        assertEquals(1, i("attemptCount"));
        assertEquals(0, i("hitCount"));

        // the first monster with a key: a hunter goes for it, it falls, the score rolls up
        waitUntil("monster with a key", 10000, () -> !keyed(300).isEmpty());
        Object first = keyed(300).get(0);
        int key = (Integer) get(first, "targetIndex");
        assertTrue(key >= 1 && key <= 9 && key != 5);
        int points = (Integer) get(first, "points");
        press("" + key);
        waitUntil("monster falls", 5000, () -> (Integer) get(first, "state") >= 6);
        assertEquals(startScore + points, i("score"));
        Object hud = get("hud");
        waitUntil("score rolling", 2000, () -> (Boolean) get(hud, "dirty"));
        waitUntil("score rolled up", 5000, () -> String.format("%05d", i("score")).equals(new String((char[]) get(hud, "currentDigits"))));
        // a hunter's hit: it counts for accuracy and starts a chain
        assertEquals(1, i("hitCount"));
        assertEquals(2, i("attemptCount"));
        assertEquals(1, i("maxCombo"));

        // pairs of monsters: two keys at once make a chain, then key 0 throws the special shot at
        // both; singles run off and cost lives; from two lives left on, every monster is hunted
        while (i("screen") == 0) {
            boolean pairsDone = i("maxCombo") >= 2 && i("bestMultiKill") >= 2;
            boolean shot = i("maxCombo") >= 2 && ((int[]) get("ammo"))[3] > 0 && i("curWeapon") != 3;
            List<Object> free = keyed(i("lives") <= 2 ? 0 : shot ? 220 : 150);
            if (i("lives") > 2 && !pairsDone && (shot || i("maxCombo") < 2) && free.size() >= 2 && ready("leftLane") && ready("rightLane")) {
                Object a = free.get(0);
                Object b = free.get(1);
                if (shot) {
                    press("0");
                } else {
                    press("" + get(a, "targetIndex"));
                    press("" + get(b, "targetIndex"));
                }
                waitUntil("pair done", 5000, () -> gone(a) && gone(b));
            } else if (i("lives") <= 2 && !free.isEmpty() && (ready("leftLane") || ready("rightLane"))) {
                press("" + get(free.get(0), "targetIndex"));
            }
            Thread.sleep(20);
        }
        int lost = 7 - i("lives");
        assertTrue(lost >= 1);
        assertTrue(i("maxCombo") >= 2);
        assertTrue(i("bestMultiKill") >= 2);

        // cleared: the tally shows the chain and multi-kill bonuses, and key 0 skips its roll
        waitUntil("bonus line", 15000, () -> i("screen") == 12);
        assertTrue(lost <= (Integer) get("totalEscaped"));
        assertArrayEquals(new int[] {0, 0, 0, 0, 50 * i("maxCombo"), 50 * i("bestMultiKill"), 0}, (int[]) get("roundBonuses"));
        press("0");
        assertTrue((Boolean) get("skipPressed"));
        waitUntil("tally done", 10000, () -> i("screen") == 14);
        assertEquals(0, i("bonusTotal"));
        assertEquals(1, i("stage"));

        // on to the shop
        next(35);
        assertEquals(0, i("shopSlot"));
    }

    /** A number key that no monster (Monster.findByKey) and no projectile (Projectile.findByKey) carries. */
    private String freeKey() throws Exception {
        List<Integer> used = new ArrayList<>();
        for (String[] c : new String[][] {{"Monster", "targetIndex"}, {"Projectile", "labelId"}}) {
            Object pool = stat(c[0], "pool");
            for (int n = (Integer) stat(c[0], "count"); --n >= 0;) {
                used.add((Integer) get(Array.get(pool, n), c[1]));
            }
        }
        for (int key : new int[] {1, 2, 3, 4, 6, 7, 8, 9}) {
            if (!used.contains(key)) {
                return "" + key;
            }
        }
        throw new AssertionError("all keys taken");
    }
}
