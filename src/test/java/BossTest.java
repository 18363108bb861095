import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BossTest extends GameSession {
    /** A monster in the pool that is a boss (boosted). */
    private Object boss() throws Exception {
        Object[] pool = (Object[]) stat("Monster", "pool");
        for (int n = (Integer) stat("Monster", "count"); --n >= 0;) {
            if ((Boolean) get(pool[n], "boosted")) {
                return pool[n];
            }
        }
        return null;
    }

    /** The boss's health, shown as its bar. */
    private int health() throws Exception {
        return (Integer) stat("Monster", "boostLeft");
    }

    /** The boss when it carries a key no hunter is on yet; while the boss carries none, such a harmful minion. */
    private Object freeTarget() throws Exception {
        Object[] pool = (Object[]) stat("Monster", "pool");
        Object minion = null;
        Object boss = null;
        for (int n = (Integer) stat("Monster", "count"); --n >= 0;) {
            Object m = pool[n];
            boolean free = (Integer) get(m, "targetIndex") >= 0 && get(m, "target") == null;
            if ((Boolean) get(m, "boosted")) {
                boss = m;
            } else if (free && !(Boolean) get(m, "friendly")) {
                minion = m;
            }
        }
        if (boss != null && (Integer) get(boss, "targetIndex") >= 0) {
            return get(boss, "target") == null ? boss : null;
        }
        return minion;
    }

    /** Presses the keys on the boss, and on minions while the boss has none, until done. */
    private void fightUntil(String what, Check done) throws Exception {
        while (!done.holds()) {
            waitUntil("a key to press", 30000, () -> freeTarget() != null || done.holds());
            Object m = freeTarget();
            if (m == null) {
                continue;
            }
            int key = (Integer) get(m, "targetIndex");
            press(String.valueOf(key));
            waitUntil("key taken", 5000, () -> get(m, "target") != null || (Integer) get(m, "targetIndex") != key);
        }
    }

    /** Debug start at level 1 stage 4: the boss comes with health 9 and a 50 s clock. */
    @Test
    public void fourthStageBringsBossWithHealthAndClockAndItsFallLeadsToNextLevel() throws Exception {
        boot();
        debugStart(0, 3);
        nextStage();
        assertEquals(50, i("bossSeconds"));
        assertEquals(9, health());
        waitUntil("boss on the field", 20000, () -> boss() != null);
        assertEquals(0, get(boss(), "type"));
        int clock = i("bossTimeMs");
        waitUntil("clock runs", 3000, () -> i("bossTimeMs") < clock);
        fightUntil("boss down", () -> health() <= 0);
        // the spawn list, which loops in boss stages, stops with the boss
        waitUntil("spawning stopped", 3000, () -> (Boolean) get("timeStopped"));
        assertEquals(i("spawnCount"), i("spawnPos"));
        fightUntil("field clear", () -> i("screen") != 0);
        skipTally();
        // the clock stopped at the clear and pays 25 per whole second left
        assertEquals(0, i("bossSeconds"));
        assertTrue(i("bossTimeMs") > 0);
        assertEquals(25 * (i("bossTimeMs") / 1000), ((int[]) get("roundBonuses"))[6]);
        assertEquals(1, i("level"));
        assertEquals(0, i("stage"));
        next(35);
    }

    /** Debug start at the last boss of difficulty 1; its fall wins the game. */
    @Test
    public void lastBossFallLeadsToResultsEndingParadeFinalTextAndHighScore() throws Exception {
        boot();
        // difficulty 1 has LEVELS_PER_DIFFICULTY[1] = 4 levels: the last boss is level 4 stage 4
        debugStart(3, 3);
        nextStage();
        assertEquals(26, health());
        waitUntil("boss on the field", 20000, () -> boss() != null);
        assertEquals(3, get(boss(), "type"));
        // 26 hits take minutes of real time: the shared health of the twin bosses is lowered to 2,
        // and the last two hits are keys
        field(gameClass("Monster"), "boostLeft").set(null, 2);
        fightUntil("boss down", () -> health() <= 0);
        fightUntil("field clear", () -> i("screen") != 0);
        skipTally();
        assertTrue((Boolean) get("gameWon"));
        int score = i("score");
        // won: the progress gain is (4 levels * 4) * 250 + 1000, and the table row is the first
        assertEquals(5000, i("stageGain"));
        assertEquals(0, i("highRank"));
        assertEquals(score, ((int[]) get("highScores"))[0]);
        assertEquals(15, ((int[]) get("highStages"))[0]);
        next(40);
        assertEquals(33, i("titleIndex"));
        next(50);
        assertEquals(0, i("paradeIndex"));
        next(51);
        Set<Integer> types = new HashSet<>();
        waitUntil("parade done", 120000, () -> {
            if (i("screen") == 51) {
                types.add((Integer) get(get("paradeMonster"), "type"));
            }
            return i("screen") == 52;
        });
        assertEquals(9, types.size());
        assertEquals(9, i("paradeIndex"));
        // difficulty 1 (not Hard): the final text is misc 37
        assertEquals(1, i("difficulty"));
        next(31);
        assertEquals(16, i("titleIndex"));
        next(70);
        assertEquals(0, i("menuId"));
        assertEquals(5, i("highRank"));
    }
}
