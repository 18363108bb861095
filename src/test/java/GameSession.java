import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

    protected void press(String button) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(button)) {
                input.buttonPressed(b, '\0');
                input.buttonReleased(b, '\0');
                Thread.sleep(150);
                return;
            }
        }
        fail("no button " + button);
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

    /** Selects the highlighted menu entry and waits until the wipe has carried out the choice. */
    protected void select() throws Exception {
        int menu = i("menuId");
        press("SELECT");
        waitUntil("choice carried out", 5000, () -> i("screen") != 71 && (i("screen") != 70 || i("menuId") != menu));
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
