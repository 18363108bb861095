import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, each group in one method, all on one booted game: a boot takes about
 * 13 s. Every method starts and ends on the main menu; when one leaves the game elsewhere, the
 * next boots a fresh one.
 */
public class RulesTest extends GameSession {
    private static Object sharedGame;
    private static MIDlet sharedMidlet;

    @Before
    public void attach() throws Exception {
        game = sharedGame;
        midlet = sharedMidlet;
        if (game != null && loading()) {
            finishLoading();
        }
        if (game != null && atMainMenu()) {
            return;
        }
        try {
            stopGame();
        } catch (Throwable e) {
            game = null;
        }
        boot();
        sharedGame = game;
        sharedMidlet = midlet;
    }

    private boolean loading() {
        try {
            assertLoopAlive();
            return i("screen") == 90 || i("screen") == 70 && i("menuId") == 5;
        } catch (Throwable e) {
            return false;
        }
    }

    private boolean atMainMenu() {
        try {
            assertLoopAlive();
            return i("screen") == 70 && i("menuId") == 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Keeps the game for the next method instead of GameSession's stop after each test. */
    @Override
    public void stop() {
        sharedGame = game;
        sharedMidlet = midlet;
    }

    @AfterClass
    public static void end() throws Exception {
        RulesTest last = new RulesTest();
        last.game = sharedGame;
        sharedGame = null;
        last.stopGame();
    }

    /** setupStage loads each map's tile and animated strips; a failed load would be swallowed there. */
    @Test
    public void everyMapLoadsItsStrips() throws Exception {
        int forced = i("forcedMap");
        int[][] tileHeights = (int[][]) stat("MapData", "TILE_HEIGHTS");
        try {
            for (int map = 0; map < 5; map++) {
                set("forcedMap", map);
                call("setupStage");
                assertEquals(map, i("mapIdx"));
                javax.microedition.lcdui.Image tiles = (javax.microedition.lcdui.Image) get(get("bgTiles"), "image");
                assertNotNull(tiles);
                assertEquals(Arrays.stream(tileHeights[map]).sum(), tiles.getHeight());
                assertNotNull(get(get("bgAnimTiles"), "image"));
            }
        } finally {
            set("forcedMap", forced);
        }
    }

    /** A resource stream may hand over fewer bytes a read than an image holds; the image is read whole. */
    @Test
    public void readImageReadsAllItsBytesFromAStreamThatGivesOneAtATime() throws Throwable {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeInt(png.size());
        out.write(png.toByteArray());
        InputStream slow = new ByteArrayInputStream(data.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Object old = get("resourceStream");
        try {
            set("resourceStream", new DataInputStream(slow));
            javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) call("readImage");
            assertEquals(7, image.getWidth());
            assertEquals(3, image.getHeight());
        } finally {
            set("resourceStream", old);
        }
    }

    @Test
    public void spawnListPlacesTheStageCountsWithGapsBetweenMonsters() throws Throwable {
        int level = i("level");
        int stage = i("stage");
        int difficulty = i("difficulty");
        int forced = i("forcedMap");
        int[] stageCounts = (int[]) stat("Game", "stageCounts");
        int[] intervals = (int[]) stat("Game", "spawnIntervals");
        try {
            checkSpawnLists(stageCounts, intervals);
        } finally {
            buildSpawnList(level, stage, difficulty, forced);
        }
    }

    private void checkSpawnLists(int[] stageCounts, int[] intervals) throws Throwable {
        // A normal stage with a girl (size 0 only) and zombies (never the last monster).
        int row = 2 * 3 + 2;
        buildSpawnList(2, 2, 2, -1);
        assertEquals(stageCounts[2], i("spawnCount"));
        assertEquals(intervals[2], i("spawnGap"));
        checkSpawnList(((int[][]) stat("Game", "stageItemCounts"))[row], ((int[][]) stat("Game", "stageItemWeights"))[row]);
        // A boss stage: 100 entries, the level's minions, one tick each.
        buildSpawnList(1, 3, 0, -1);
        assertEquals(100, i("spawnCount"));
        assertEquals(intervals[0], i("spawnGap"));
        int[] minion = new int[9];
        minion[((int[]) stat("Game", "minionTypes"))[1]] = 1;
        checkSpawnList(new int[] {((int[]) stat("Game", "minionCounts"))[1], 0, 0}, minion);
        // A forced map: the stage's length, filled with the fallback monsters.
        buildSpawnList(1, 1, 1, 2);
        assertEquals(stageCounts[1], i("spawnCount"));
        checkSpawnList((int[]) stat("Game", "fallbackItems"), (int[]) stat("Game", "fallbackWeights"));
    }

    private void buildSpawnList(int level, int stage, int difficulty, int forcedMap) throws Throwable {
        set("level", level);
        set("stage", stage);
        set("difficulty", difficulty);
        set("forcedMap", forcedMap);
        set("spawnPos", 7);
        call("buildSpawnList");
        assertEquals(0, i("spawnPos"));
        assertEquals(15, i("spawnTimer"));
    }

    /**
     * A monster of size s fills itemWeights[s] entries in a row. The sizes come in the given
     * counts, each weighted type within two entries of its share, every other entry a gap.
     */
    private void checkSpawnList(int[] sizeCounts, int[] typeWeights) throws Exception {
        int count = i("spawnCount");
        int[] kinds = (int[]) get("spawnKinds");
        int[] slots = (int[]) get("spawnSlots");
        int[] ticks = (int[]) stat("Game", "itemWeights");
        boolean[] friendly = (boolean[]) stat("Monster", "IS_FRIENDLY");
        boolean[] special = (boolean[]) stat("Monster", "IS_SPECIAL");
        int[] sizes = new int[3];
        int[] types = new int[9];
        int gaps = 0;
        int last = -1;
        for (int n = 0; n < count;) {
            if (kinds[n] < 0) {
                gaps++;
                n++;
                continue;
            }
            int size = slots[n];
            sizes[size]++;
            for (int k = 0; k < ticks[size]; k++, n++) {
                assertTrue("entry " + n, n < count && kinds[n] >= 0 && slots[n] == size);
                assertTrue("girl of size " + size, !friendly[kinds[n]] || size == 0);
                types[kinds[n]]++;
                last = n;
            }
        }
        assertArrayEquals(sizeCounts, sizes);
        int entries = 0;
        for (int s = 0; s < 3; s++) {
            entries += sizeCounts[s] * ticks[s];
        }
        assertEquals(count - entries, gaps);
        int weightTotal = Arrays.stream(typeWeights).sum();
        for (int t = 0; t < 9; t++) {
            assertEquals("type " + t, entries * typeWeights[t] / (double) weightTotal, types[t], 2);
        }
        assertFalse("special type last", last >= 0 && special[kinds[last]]);
    }

    @Test
    public void pickLaneTakesTheLeastCrowdedAllowedLane() throws Throwable {
        Class<?> monsters = gameClass("Monster");
        invoke(null, monsters, "setDifficulty", 0);
        try {
            Object first = spawn(0, 0);
            spawn(0, 2);
            // A monster falling on lane 1 no longer crowds it.
            field(monsters, "state").set(spawn(0, 1), 6);
            for (int n = 0; n < 10; n++) {
                assertEquals(1, pickLane(0, -1));
            }
            // With lane 1 excluded, the lane whose monster has nearly run through is freer.
            field(monsters, "distance").set(first, field(monsters, "speed").get(first));
            for (int n = 0; n < 10; n++) {
                assertEquals(0, pickLane(0, 1));
            }
            // A zombie (type 7) never shares a lane with another zombie.
            spawn(7, 0);
            spawn(7, 2);
            for (int n = 0; n < 10; n++) {
                assertEquals(1, pickLane(7, -1));
            }
            assertEquals(-1, pickLane(7, 1));
            // A monster placed behind a girl that leaves within one step keeps its own speed.
            Field speed = field(monsters, "speed");
            invoke(null, monsters, "setDifficulty", 0);
            int free = (Integer) speed.get(spawn(0, 0));
            invoke(null, monsters, "setDifficulty", 0);
            Object girl = spawn(8, 0);
            field(monsters, "distance").set(girl, (Integer) speed.get(girl) - 1);
            assertEquals(free, speed.get(spawn(0, 0)));
        } finally {
            invoke(null, monsters, "setDifficulty", 0);
        }
    }

    private Object spawn(int type, int lane) throws Throwable {
        return call("spawnItem", null, type, lane, 0, false);
    }

    private int pickLane(int type, int excluded) throws Throwable {
        return (Integer) invoke(null, gameClass("Monster"), "pickLane", type, 0, excluded, false);
    }

    @Test
    public void keysOneToNineWithoutFiveAreDealtOnceAndFreedOnRelease() throws Throwable {
        // A round deals from a shuffled slot order; here one is set, with every slot free.
        set("slotOrder", new int[] {3, 0, 6, 1, 7, 4, 2, 5});
        Arrays.fill((boolean[]) get("slotUsed"), false);
        set("slotCount", 0);
        set("slotPos", 0);
        Object[] monsters = new Object[9];
        Set<Integer> keys = new HashSet<>();
        for (int m = 0; m < 9; m++) {
            monsters[m] = gameClass("Monster").getDeclaredConstructor().newInstance();
            set(monsters[m], "targetIndex", -1);
            call("assignKey", monsters[m]);
            keys.add(key(monsters[m]));
        }
        // Eight monsters hold the eight keys; the ninth is left without one.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 6, 7, 8, 9, -1)), keys);
        assertEquals(8, i("slotCount"));
        // A released key is free again, and it is the one dealt next.
        call("releaseKey", null, key(monsters[2]), 0);
        assertEquals(7, i("slotCount"));
        call("assignKey", monsters[8]);
        assertEquals(key(monsters[2]), key(monsters[8]));

        // Released by a hunter: result 1 is a hit (chain, hit and attempt), 2 an attempt only, 0
        // neither; the hunter lets go of its target.
        Object hunter = hunter(375);
        invoke(hunter, "attack", monsters[0], 500, 250, 10);
        set("comboHits", 0);
        set("maxCombo", 0);
        int hits = i("hitCount");
        int tries = i("attemptCount");
        call("releaseKey", hunter, key(monsters[0]), 1);
        call("releaseKey", hunter, key(monsters[1]), 1);
        assertEquals(null, get(monsters[0], "target"));
        assertEquals(false, invoke(hunter, "isBusy"));
        call("releaseKey", hunter, key(monsters[3]), 2);
        call("releaseKey", hunter, key(monsters[4]), 0);
        assertEquals(4, i("slotCount"));
        assertEquals(2, i("comboHits"));
        assertEquals(2, i("maxCombo"));
        assertEquals(13, i("comboDecay"));
        assertEquals(hits + 2, i("hitCount"));
        assertEquals(tries + 3, i("attemptCount"));
        // A negative key means no key was held: nothing changes.
        call("releaseKey", hunter, -1, 1);
        assertEquals(4, i("slotCount"));
        assertEquals(2, i("comboHits"));
        assertEquals(tries + 3, i("attemptCount"));
    }

    private int key(Object monster) throws Exception {
        return ((Number) get(monster, "targetIndex")).intValue();
    }

    @Test
    public void pickHunterSendsTheFreeOrNearerHunter() throws Throwable {
        Object left = hunter(375);
        Object right = hunter(825);
        Object[] hunters = setHunters(left, right, right);
        Class<?> monsters = gameClass("Monster");
        Class<?> shots = gameClass("Projectile");
        invoke(null, monsters, "setDifficulty", 0);
        invoke(null, shots, "resetAll");
        try {
            // Both idle: the lower rating acts. Lane 0 runs in from the left, lane 1 from the
            // right, and a shot near the right hunter is nearer to it.
            Object fromLeft = spawn(0, 0);
            Object fromRight = spawn(0, 1);
            assertSame(left, pickHunter(fromLeft, null));
            assertSame(right, pickHunter(fromRight, null));
            Object shot = invoke(null, shots, "create", 0, 3);
            invoke(shot, "launch", 1000, 500, 1000, 500);
            assertSame(right, pickHunter(null, shot));
            // Nothing to rate is a tie, which goes to the right.
            assertSame(right, pickHunter(null, null));
            // Left busy: the idle right one acts.
            invoke(left, "attack", fromLeft, 500, 250, 10);
            assertSame(right, pickHunter(fromLeft, null));
            // Both busy: the right one when the left has less to wait, else the left one.
            invoke(right, "attack", fromRight, 700, 500, 20);
            assertSame(right, pickHunter(null, null));
            invoke(left, "attack", fromLeft, 500, 250, 30);
            assertSame(left, pickHunter(null, null));
            // Only the right one busy: the left acts.
            invoke(left, "clearTargets");
            assertSame(left, pickHunter(fromRight, null));
            // An unarmed left hunter gives the right one.
            invoke(left, "lowerWeapon", false);
            assertSame(right, pickHunter(fromLeft, null));
        } finally {
            setHunters(hunters[0], hunters[1], hunters[2]);
            invoke(null, monsters, "setDifficulty", 0);
            invoke(null, shots, "resetAll");
        }
    }

    /** The two-handed weapon: an unarmed left hunter takes over the right one's target. */
    @Test
    public void twoHandedWeaponHandsTheTargetToTheHunterTakingOver() throws Throwable {
        int weapon = i("curWeapon");
        Object left = hunter(375);
        Object right = hunter(450);
        invoke(left, "lowerWeapon", true);
        Object[] hunters = setHunters(left, right, right);
        Class<?> monsters = gameClass("Monster");
        invoke(null, monsters, "setDifficulty", 0);
        try {
            Object monster = spawn(0, 0);
            invoke(right, "attack", monster, 500, 250, 10);
            call("setWeapon", 2);
            assertSame(left, get(monster, "target"));
            assertEquals(true, invoke(left, "isBusy"));
            assertEquals(false, invoke(right, "isBusy"));
        } finally {
            setHunters(hunters[0], hunters[1], hunters[2]);
            set("curWeapon", weapon);
            invoke(null, monsters, "setDifficulty", 0);
        }
    }

    /** Puts the given hunters in the game's places and returns the ones that stood there. */
    private Object[] setHunters(Object left, Object right, Object spare) throws Exception {
        Object[] old = {get("leftLane"), get("rightLane"), get("spareLane")};
        set("leftLane", left);
        set("rightLane", right);
        set("spareLane", spare);
        return old;
    }

    private Object pickHunter(Object monster, Object shot) throws Throwable {
        return call("pickHunter", monster, shot);
    }

    /** A hunter as a round sets it up: reset, armed with weapon 0 and placed at x. */
    private Object hunter(int x) throws Throwable {
        Object hunter = gameClass("Hunter").getConstructor(game.getClass(), int.class, int.class, int.class, int.class)
                .newInstance(game, 150, 0, 900, 1200);
        invoke(hunter, "reset");
        invoke(hunter, "setWeapon", 0);
        invoke(hunter, "moveTo", x, 500);
        return hunter;
    }

    @Test
    public void buttonsGiveTheirKeyBits() throws Throwable {
        // Number keys carry their key bit (5 recalls, 0 fires), 2/4/6/8 and 5 also a direction
        // or select; the softkeys have bits of their own.
        String[] buttons = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "UP", "DOWN", "LEFT", "RIGHT",
                "SELECT", "SOFT1", "SOFT2"};
        int[] bits = {0x1, 0x2, 0x4 | 0x400, 0x8, 0x10 | 0x1000, 0x20 | 0x4000, 0x40 | 0x2000, 0x80, 0x100 | 0x800,
                0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000};
        holdInput(true);
        try {
            for (int b = 0; b < buttons.length; b++) {
                call("clearKeys");
                assertEquals(buttons[b], bits[b], bitsOf(buttons[b]));
            }
            // The * key has a code the table does not hold: it adds nothing to the 0 after it.
            call("clearKeys");
            sendKey("ASTERISK");
            assertEquals(0x1, bitsOf("0"));
            call("clearKeys");
        } finally {
            holdInput(false);
        }
    }

    /** While pauseTimer runs, the loop takes no keys, so their bits stay to be read. */
    private void holdInput(boolean hold) throws Exception {
        if (hold) {
            set("pauseTimer", 1000000);
            waitUntil("input held", 3000, () -> i("pauseTimer") < 1000000);
        } else {
            // The loop may write back its own count over this one, so it is set until it stays.
            waitUntil("input free", 3000, () -> {
                if (i("pauseTimer") == 0) {
                    return true;
                }
                set("pauseTimer", 0);
                return false;
            });
        }
    }

    /** The key bits a button leaves (pressed and released) while the loop is held. */
    private int bitsOf(String button) throws Exception {
        sendKey(button);
        return i("pressedKeys");
    }

    @Test
    public void shopOffersWhatCanBeBoughtAndTakesItsPrice() throws Throwable {
        debugStart(0, 0);
        int[] prices = (int[]) stat("Game", "prices");
        int[] ammo = (int[]) get("ammo");
        boolean[] owned = (boolean[]) get("shopBought");
        // A new game: no life lost, rifle and cannon not owned, so no ammo for them.
        assertAvailable(true, false, true, true, true, true, false, false, true);
        int score = i("score");
        // The rifle: paid, owned with 50 shots, its slot locked and its ammo offered.
        shopTo(3);
        press("SOFT1");
        assertEquals(score -= prices[3], i("score"));
        assertTrue(owned[1]);
        assertEquals(50, ammo[1]);
        assertAvailable(true, false, true, false, true, true, true, false, true);
        // Bought once, the slot offers no buy softkey and select is refused.
        press("SOFT1");
        press("SELECT");
        assertEquals(score, i("score"));
        // Ammo stops at the cap: 180 and 50 more make 200, and the slot closes.
        ammo[1] = 180;
        call("updateShop");
        shopTo(6);
        buy(1);
        assertEquals(200, ammo[1]);
        assertFalse(available()[6]);
        // A life only once one is lost.
        set("lives", 2);
        call("updateShop");
        shopTo(1);
        buy(1);
        assertEquals(3, i("lives"));
        assertFalse(available()[1]);
        // A score equal to the price buys a bomb.
        set("score", prices[5]);
        shopTo(5);
        buy(1);
        assertEquals(0, i("score"));
        assertEquals(1, ammo[3]);
        shopToMainMenu();
    }

    private boolean[] available() throws Exception {
        return (boolean[]) get("itemAvail");
    }

    private void assertAvailable(boolean... slots) throws Exception {
        assertArrayEquals(slots, available());
    }

    @Test
    public void roundBonusesPayByTheirConditionsIntoScoreAndBonusTotal() throws Throwable {
        // Boss stage: unhurt at one life, no miss, a girl rescued and none caught, a chain of 5
        // (not paid in a boss stage), 3 at once and 37.9 s left on the clock.
        debugStart(0, 3);
        playNextStage();
        int score = endRound(true, 1, true, true, true, 5, 3, 37900);
        assertArrayEquals(new int[] {100, 250, 50, 100, 0, 150, 925}, (int[]) get("roundBonuses"));
        assertEquals(1575, i("bonusTotal"));
        assertEquals(score + 1575, i("score"));
        assertEquals(0, i("bonusIdx"));
        assertTrue(i("level") == 1 && i("stage") == 0);
        tallyToShop();
        // Normal stage: hurt, two lives, a miss, no girl rescued, a chain of 4, 1 at once.
        playNextStage();
        score = endRound(false, 2, false, true, false, 4, 1, 0);
        assertArrayEquals(new int[] {0, 0, 0, 0, 200, 0, 0}, (int[]) get("roundBonuses"));
        assertEquals(200, i("bonusTotal"));
        assertEquals(score + 200, i("score"));
        assertEquals(4, i("bonusIdx"));
        assertTrue(i("level") == 1 && i("stage") == 1);
        tallyToShop();
        shopToMainMenu();
    }

    /** From the shop, Next stage, and the main menu opened from the round that starts. */
    private void playNextStage() throws Exception {
        nextStage();
        press("SOFT2");
        waitUntil("main menu", 5000, () -> i("screen") == 70 && i("menuId") == 0);
    }

    /** Sets how the round went, ends it with its clock run out, and continues into the tally. */
    private int endRound(boolean unhurt, int lives, boolean noMiss, boolean noGirlCaught, boolean girlRescued,
            int chain, int atOnce, int clockMs) throws Exception {
        set("unhurt", unhurt);
        set("lives", lives);
        set("noMiss", noMiss);
        set("noGirlCaught", noGirlCaught);
        set("girlRescued", girlRescued);
        set("maxCombo", chain);
        set("bestMultiKill", atOnce);
        set("bossTimeMs", clockMs);
        set("spawnPos", i("spawnCount"));
        set("timeStopped", true);
        set("timeLeft", 0);
        int score = i("score");
        choose(0);
        waitUntil("stage clear", 5000, () -> i("subState") == 3);
        return score;
    }

    private void tallyToShop() throws Exception {
        skipTally();
        next(35);
        assertEquals(0, i("shopSlot"));
    }

    @Test
    public void saveWritesRecordOneInLoadOrderAndTheNextStartReadsItBack() throws Throwable {
        debugStart(0, 2);
        shopTo(3);
        buy(1);
        // What many rounds and the options would change, each value different so that a swap of
        // two fields shows.
        set("maxLives", 6);
        set("lives", 5);
        ((int[]) get("ammo"))[3] = 7;
        set("totalHunted", 71);
        set("totalEscaped", 72);
        set("totalRescued", 73);
        set("vibrationEnabled", false);
        set("highScores", new int[] {9000, 7000, 5000, 3000, 1000});
        set("highStages", new int[] {19, 14, 9, 4, 1});
        assertTrue((Boolean) call("save"));
        RecordStore store = RecordStore.openRecordStore("RS", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("en", in.readUTF());
        assertEquals(i("soundVolume"), in.readInt());
        assertEquals(false, in.readBoolean());
        // level, stage, difficulty, score, lives, max lives
        for (int value : new int[] {0, 2, 1, 10000 - 1500, 5, 6}) {
            assertEquals(value, in.readInt());
        }
        int[] ammo = {-1, 50, 0, 7};
        boolean[] owned = {true, true, false, true};
        for (int w = 3; w >= 0; w--) {
            assertEquals(ammo[w], in.readInt());
            assertEquals(owned[w], in.readBoolean());
        }
        assertEquals(71, in.readInt());
        assertEquals(72, in.readInt());
        assertEquals(73, in.readInt());
        for (int r = 4; r >= 0; r--) {
            assertEquals(((int[]) get("highScores"))[r], in.readInt());
            assertEquals(((int[]) get("highStages"))[r], in.readInt());
        }
        assertEquals(0, in.available());
        // The next start reads it back in its constructor, before loading.
        String saved = savedFields();
        restart();
        assertEquals(saved, savedFields());
    }

    /** The fields save writes, arrays by content. */
    private String savedFields() throws Exception {
        String[] names = {"localeCode", "soundVolume", "vibrationEnabled", "level", "stage", "difficulty", "score",
                "lives", "maxLives", "ammo", "shopBought", "totalHunted", "totalEscaped", "totalRescued", "highScores", "highStages"};
        Object[] values = new Object[names.length];
        for (int f = 0; f < names.length; f++) {
            values[f] = get(names[f]);
        }
        return Arrays.deepToString(values);
    }
}
