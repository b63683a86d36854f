import java.lang.reflect.Field;
import java.util.function.IntPredicate;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, presses its keys and reads the
 * game's own state. One MIDlet a JVM: the build forks one JVM a test class.
 */
final class Phone {

    /**
     * Key codes as the headless display takes them: negative codes for the soft and arrow keys,
     * ASCII codes for the digits and star.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, KEY_7 = 55, KEY_9 = 57, STAR = 42;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    /** Starts the MIDlet as the phone does and waits for the game screen. */
    static GameScreen start() throws Exception {
        // Set before the MIDlet starts. press and hold size their sleeps in steps of this value,
        // so at 10 ms a press waits 70 ms after release.
        GameState.tickMillis = 10;
        // The system class loader makes the static fields read here, such as GameScreen.instance,
        // those of the running MIDlet. The jad path comes from the jad system property.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", System.getProperty("jad"), "GameMIDlet"});
        waitFor("the game screen", 10000, () -> GameScreen.instance != null);
        return GameScreen.instance;
    }

    /** Starts the MIDlet and goes to the main menu: music on or off, the full version (behind the demo check) or the demo. */
    static GameScreen mainMenu(boolean music, boolean full) throws Exception {
        GameScreen game = start();
        waitForScreen(4, 20000);
        // The flag is cleared after the first wait and before the second, where the demo check
        // falls. For the demo it is left as it is.
        if (full)
            MenuScreen.expertMode = false;
        waitForScreen(6, 20000);
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitForScreen(5, 5000);
        press(FIRE);
        waitForScreen(8, 5000);
        return game;
    }

    /** From the main menu of the full version: New game, the story, the sides (moves times right), the map. */
    static void newCampaign(GameScreen game, int moves) throws Exception {
        press(FIRE);
        waitForScreen(46, 5000);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitForScreen(32, 5000);
        // The right presses are sent only once animState is back to 0.
        waitFor("the sides to slide in", 5000, () -> (Integer) get(game, "animState") == 0);
        for (int i = 0; i < moves; i++)
            press(RIGHT);
        press(FIRE);
        waitForScreen(44, 15000);
    }

    /** Starts the MIDlet with the music on and a new campaign of the full version. */
    static GameScreen newCampaign() throws Exception {
        GameScreen game = mainMenu(true, true);
        newCampaign(game, 0);
        return game;
    }

    /** Presses and releases a key once the game has read it, then lets a few steps pass. */
    static void press(int keyCode) throws Exception {
        GameScreen game = GameScreen.instance;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 1000;
        // Waits up to a second for the game to see the press. If it never does, the code goes on
        // and the next wait passes at once.
        while (!game.anyKey && System.currentTimeMillis() < end)
            Thread.sleep(1);
        // Release comes only after the game has cleared the flag, so a short press cannot end
        // before it is read.
        waitFor("the key to be read", 20000, () -> !game.anyKey);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // Five steps and 20 ms more let the game run on before the next key.
        Thread.sleep(GameState.tickMillis * 5L + 20);
    }

    /** Holds a key down for a number of game steps: the phone repeats it each step. */
    static void hold(int keyCode, int steps) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // This sends one press and steps minus one repeats, a step apart. A steps value of 1 or
        // less gives just a press and release.
        for (int i = 1; i < steps; i++) {
            Thread.sleep(GameState.tickMillis);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(keyCode);
        }
        Thread.sleep(GameState.tickMillis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // Two steps and 10 ms, which is 30 ms at 10 ms a step.
        Thread.sleep(GameState.tickMillis * 2L + 10);
    }

    /** The first neighbour of region tile that fits, or -1. */
    static int neighbour(int tile, IntPredicate fits) {
        for (int p = 0; p < MenuScreen.pairs.length; p++) {
            // Each entry packs two tiles in its low and high bytes: 0x0C12 gives a = 18 and b =
            // 12. The other end of a pair holding tile is the candidate, and pairs are tried in
            // table order.
            int a = MenuScreen.pairs[p] & 0xff, b = MenuScreen.pairs[p] >> 8 & 0xff, t = a == tile ? b : b == tile ? a : -1;
            if (t != -1 && fits.test(t))
                return t;
        }
        return -1;
    }

    /** Steers the map cursor with the arrow keys onto region tile. */
    static void cursorTo(GameScreen game, int tile) throws Exception {
        for (int tries = 0; tries < 400; tries++) {
            // This is the distance from the view centre to the region's point, shifted by the map
            // offset. Within 2 on both axes counts as there.
            int dx = game.offsetX + MenuScreen.posX[tile] - (Integer) get(game, "centerX");
            int dy = game.offsetY + MenuScreen.posY[tile] - 3 - (Integer) get(game, "centerY");
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
                // When the cursor is close but the focus is elsewhere, it nudges left and right in
                // turn until the region is focused, and for a region with an army, its tile too.
                if ((Byte) get(game, "focusRegion") == tile && (game.slots[tile] == null || (Byte) get(game, "focusTile") == tile))
                    return;
                hold((tries & 1) == 0 ? LEFT : RIGHT, 1);
                continue;
            }
            // The cursor moves along the larger axis. More than 8 away holds three steps,
            // otherwise one.
            int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN);
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            hold(key, d > 8 ? 3 : 1);
        }
        throw new AssertionError("cursor did not reach region " + tile + " (category " + MenuScreen.category + ", dialog " + MenuScreen.activeIndex + ")");
    }

    /**
     * Plays on until it is the player's turn on the map with nothing pending: confirms the
     * dialogs, picks the first fighter and gives up the mini-games that events start.
     */
    static void toPlayerTurn(GameScreen game) throws Exception {
        // The whole loop fails after 240 s.
        long end = System.currentTimeMillis() + 240000;
        while (!(GameState.screenId == 44 && game.ready && MenuScreen.humanTurn && MenuScreen.category == 0
                && game.pendingMask == 0)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no player's turn (screen " + GameState.screenId + ", category "
                        + MenuScreen.category + ", dialog " + MenuScreen.activeIndex + ")");
            int screen = GameState.screenId;
            // Each pass takes at most one action, then rechecks. Nothing is pressed while the game
            // is not ready, and other screens are waited out.
            if (!game.ready)
                Thread.sleep(20);
            else if (screen == 44 && MenuScreen.category == 3 && MenuScreen.humanTurn)
                press(FIRE);
            else if (screen == 42 || screen == 64)
                press(FIRE);
            else if (screen == 11) {
                press(RIGHT_SOFT);
                // Giving up may lead to a further screen, where row 1 is chosen and confirmed.
                if (GameState.screenId == 19) {
                    game.selectedRow = 1;
                    press(FIRE);
                    waitForScreen(30, 5000);
                    press(LEFT_SOFT);
                }
            } else if (screen == 30)
                press(LEFT_SOFT);
            else
                Thread.sleep(20);
        }
    }

    static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one already true returns at once. Its
        // exceptions end the wait.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameState.screenId + ", category " + MenuScreen.category + ", dialog " + MenuScreen.activeIndex + ")");
            Thread.sleep(5);
        }
    }

    static void waitForScreen(int id, long millis) throws Exception {
        // The screen counts only once the game is ready on it.
        waitFor("screen " + id, millis, () -> GameState.screenId == id && GameScreen.instance.ready);
    }

    /** Reads string idx as the game's own thread does: the string table has one read position. */
    static String string(GameScreen game, int idx) throws Exception {
        synchronized (get(game, "lock")) {
            return game.getString(idx);
        }
    }

    /** A field of the game, private ones included. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // The search walks up from the runtime class. The first declaration found wins, so a
        // subclass field hides one of the same name above it.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // This opens private fields too.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
