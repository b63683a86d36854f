import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, presses its keys and reads the
 * game's own state. One MIDlet a JVM: the build forks one JVM a test class.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_0 = 48, KEY_5 = 53, STAR = 42;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    /** Starts the MIDlet as the phone does and waits for the game screen. */
    static GameScreen start() throws Exception {
        GameState.tickMillis = 10;
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", System.getProperty("jad"), "GameMIDlet"});
        waitFor("the game screen", 10000, () -> GameScreen.instance != null);
        return GameScreen.instance;
    }

    /** Presses and releases a key, a few game steps apart. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(GameState.tickMillis * 3L + 20);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(GameState.tickMillis * 3L + 20);
    }

    static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameState.screenId + ")");
            Thread.sleep(5);
        }
    }

    static void waitForScreen(int id, long millis) throws Exception {
        waitFor("screen " + id, millis, () -> GameState.screenId == id);
    }

    /** A field of the game, private ones included. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
