import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet as a player does: target/game.jar started in MicroEmulator (headless, memory record
 * store) through its own MIDlet class loader, keys sent as the device sends them, and the game's own
 * state read back by reflection, since its classes live in the MIDlet class loader.
 */
public abstract class GameSession {
    protected MIDlet midlet;
    protected Object game;

    public interface Check {
        boolean holds() throws Exception;
    }

    /** A fresh emulator with an empty record store. */
    protected void start() throws Exception {
        Headless.main(new String[] {"--device", "src/device/device.xml", "target/game.jar"});
        started();
    }

    /** The same jar started again in the same emulator, so the record store is kept. */
    protected void restart() throws Exception {
        stopGame();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
    }

    private void started() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull("MIDlet started", midlet);
        game = get(midlet, "screen");
        waitUntil("loop running", 3000, () -> Boolean.TRUE.equals(get("running")));
    }

    /** First start: English, sound on, then the loader runs to the main menu. */
    protected void boot() throws Exception {
        start();
        waitUntil("language menu", 5000, () -> i("screen") == 70 && i("menuId") == 11);
        press("SELECT");
        finishLoading();
    }

    /** Answers the sound question and waits for the main menu. */
    protected void finishLoading() throws Exception {
        waitUntil("sound question", 20000, () -> i("screen") == 70 && i("menuId") == 5);
        press("SELECT");
        waitUntil("main menu", 10000, () -> i("screen") == 70 && i("menuId") == 0 && (Boolean) get("loaded"));
    }

    /**
     * Presses and releases a button once the game takes keys (graceTimer over) and its loop is idle,
     * then waits until the loop has taken the key and finished that pass. The loop clears all key
     * bits at the end of a pass, so a key arriving while a pass is busy would be lost, and two
     * keys in one pass would merge.
     */
    protected void press(String button) throws Exception {
        waitUntil("keys taken", 10000, () -> i("graceTimer") <= 0 && loopIdle());
        sendKey(button);
        waitUntil(button + " taken", 10000, () -> i("newlyPressed") == 0 && i("pressedKeys") == 0);
        waitUntil("loop idle after " + button, 10000, this::loopIdle);
    }

    /** Presses and releases a button as the device does, and waits until the canvas has received both. */
    protected void sendKey(String button) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(button)) {
                input.buttonPressed(b, '\0');
                // The press goes through the display's event queue; this runs after it.
                CountDownLatch delivered = new CountDownLatch(1);
                Display.getDisplay(midlet).callSerially(delivered::countDown);
                assertTrue(button + " delivered", delivered.await(10, TimeUnit.SECONDS));
                // The device has repeat events, so MicroEmulator sends the release 50 ms later
                // (none reaches a game that has quit).
                input.buttonReleased(b, '\0');
                waitUntil(button + " released", 5000, () -> i("heldKeys") == 0 || get("thread") == null);
                return;
            }
        }
        fail("no button " + button);
    }

    /** The loop sleeps in Game.tickTimer between passes (or has ended). */
    private boolean loopIdle() throws Exception {
        Thread loop = (Thread) get("thread");
        return loop == null || Arrays.stream(loop.getStackTrace()).anyMatch(e -> e.getMethodName().equals("tickTimer"));
    }

    /** Moves the menu highlight to the entry showing menuStrings[entry] and selects it. */
    protected void choose(int entry) throws Exception {
        String text = menu(entry);
        waitUntil("menu open", 5000, () -> i("screen") == 70);
        Object[] items = (Object[]) get("items");
        for (int n = 0; n < items.length && items[i("menuIndex")] != text; n++) {
            press("DOWN");
        }
        assertTrue("menu shows " + text, items[i("menuIndex")] == text);
        select();
    }

    /** Waits for menu menuId with menuStrings[entry] highlighted. */
    protected void waitHighlighted(int menuId, int entry) throws Exception {
        waitUntil("menu " + menuId + " with " + menu(entry) + " highlighted", 5000, () -> i("screen") == 70
                && i("menuId") == menuId && ((Object[]) get("items"))[i("menuIndex")] == menu(entry));
    }

    /** Selects the highlighted menu entry and waits until the wipe has carried out the choice. */
    protected void select() throws Exception {
        int menu = i("menuId");
        press("SELECT");
        waitUntil("choice carried out", 10000, () -> i("screen") != 71 && (i("screen") != 70 || i("menuId") != menu));
        waitUntil("loop idle after the choice", 10000, this::loopIdle);
    }

    /** The left softkey (ok, next), then waits for the screen it leads to. */
    protected void next(int screen) throws Exception {
        press("SOFT1");
        waitUntil("screen " + screen, 10000, () -> i("screen") == screen);
    }

    /** Keys 1, 0, 0, 4 on the main menu (KeyCodes.keySequences) unlock the Debug entry. */
    protected void unlockDebug() throws Exception {
        for (String key : new String[] {"1", "0", "0", "4"}) {
            press(key);
        }
        waitUntil("debug unlocked", 5000, () -> (Boolean) get("debugUnlocked"));
    }

    /**
     * Debug (unlocked first if needed) > Start level/stage, where left and right step level and stage
     * as one count (0-based here): the shop opens there with 10000 points.
     */
    protected void debugStart(int level, int stage) throws Exception {
        if (!(Boolean) get("debugUnlocked")) {
            unlockDebug();
        }
        choose(22);
        int target = level * 4 + stage;
        for (int n = 0; n < 20 && i("debugLevel") * 4 + i("debugStage") != target; n++) {
            press(i("debugLevel") * 4 + i("debugStage") < target ? "RIGHT" : "LEFT");
        }
        assertEquals(target, i("debugLevel") * 4 + i("debugStage"));
        select();
        waitUntil("shop", 10000, () -> i("screen") == 35);
        assertEquals(level, i("level"));
        assertEquals(stage, i("stage"));
        assertEquals(10000, i("score"));
    }

    /** New game at level 1 stage 1: the help hint, the left softkey, the round running. */
    protected void playFirstStage() throws Exception {
        waitUntil("help hint", 20000, () -> i("screen") == 32);
        press("SOFT1");
        waitUntil("round", 20000, () -> i("screen") == 0 && (Boolean) get("roundActive"));
    }

    /** Steps the shop (left or right, the shorter way) to a slot. */
    protected void shopTo(int slot) throws Exception {
        for (int n = 0; n < 9 && i("shopSlot") != slot; n++) {
            press((slot - i("shopSlot") + 9) % 9 <= 4 ? "RIGHT" : "LEFT");
        }
        assertEquals(slot, i("shopSlot"));
    }

    /** Buys the shop slot on screen, times times, each for its price. */
    protected void buy(int times) throws Exception {
        int price = ((int[]) stat("Game", "prices"))[i("shopSlot")];
        for (int n = 0; n < times; n++) {
            int score = i("score");
            press("SELECT");
            waitUntil("bought", 5000, () -> i("score") == score - price);
        }
    }

    /** Shop slot 0 (Next stage), then waits for the round (or the help hint before the first stage). */
    protected void nextStage() throws Exception {
        leaveShop(0);
        waitUntil("round", 20000, () -> i("screen") == 0 || i("screen") == 32);
    }

    /** Shop slot 8 (Main menu), then waits for the main menu. */
    protected void shopToMainMenu() throws Exception {
        leaveShop(8);
        waitUntil("main menu", 10000, () -> i("screen") == 70 && i("menuId") == 0);
    }

    /**
     * Slots 0 and 8 act only once the score counter has stopped rolling (Game.buySelected). The
     * counter's update clears its flag before it looks at the digits, so it is read between passes.
     */
    private void leaveShop(int slot) throws Exception {
        shopTo(slot);
        waitUntil("score counted", 10000, () -> loopIdle() && !(Boolean) get(get("hud"), "dirty") && loopIdle());
        press("SELECT");
    }

    /** Waits for the tally, skips its lines with key 0 and waits for its end. */
    protected void skipTally() throws Exception {
        waitUntil("tally", 30000, () -> i("screen") >= 12 && i("screen") <= 14);
        if (i("screen") != 14) {
            press("0");
        }
        waitUntil("tally done", 30000, () -> i("screen") == 14);
    }

    /** From the shop: Next stage, no key until the lives are gone, then results and the high score table. */
    protected void loseGame() throws Exception {
        nextStage();
        waitUntil("round failed", 90000, () -> i("screen") == 15);
        next(40);
        next(31);
    }

    protected String menu(int index) throws Exception {
        return (String) Array.get(get("menuStrings"), index);
    }

    protected String misc(int index) throws Exception {
        return (String) Array.get(get("miscStrings"), index);
    }

    protected void waitUntil(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertLoopAlive();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + i("screen") + ", subState " + i("subState") + ")");
            }
            Thread.sleep(20);
        }
    }

    protected void assertLoopAlive() throws Exception {
        Thread thread = (Thread) get("thread");
        assertTrue("game loop thread alive", thread == null || thread.isAlive());
    }

    protected Object get(String name) throws Exception {
        return get(game, name);
    }

    protected int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    protected void set(String name, Object value) throws Exception {
        field(game.getClass(), name).set(game, value);
    }

    /** A static field of one of the game's classes, e.g. Monster.count. */
    protected Object stat(String className, String name) throws Exception {
        return field(gameClass(className), name).get(null);
    }

    protected Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    /** Calls a method of the game (or of target, or of a class for static ones) by name and arity. */
    protected Object call(String name, Object... args) throws Exception {
        return invoke(game, game.getClass(), name, args);
    }

    protected Object invoke(Object target, String name, Object... args) throws Exception {
        return invoke(target, target.getClass(), name, args);
    }

    protected Object invoke(Object target, Class<?> type, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Ends the game's loop, checking first that no exception ended it. */
    protected void stopGame() throws Exception {
        if (game == null) {
            return;
        }
        Thread thread = (Thread) get("thread");
        if (thread != null) {
            assertTrue("game loop thread alive", thread.isAlive());
            call("quit");
            thread.join(3000);
            assertTrue("game loop ended", !thread.isAlive());
        }
        game = null;
    }

    @After
    public void stop() throws Exception {
        stopGame();
    }
}
