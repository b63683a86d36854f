/*
 * Plays the demo's tutorial through the headless phone: it opens the main menu with music off,
 * starts New game, and for each map lesson reads the dialogs up to the objective, carries it out
 * with cursor moves and key 5, then waits for that lesson's last dialog. The mini-game lessons
 * hand the same running game to MiniGameTest through its static field. The static game field holds
 * the one MIDlet of this JVM, so the helpers only work after the test has set it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The demo's New game plays the tutorial: five map lessons, three mini-game lessons, then the pitch. */
public class TutorialTest {

    static GameScreen game;

    static int subPhase() throws Exception {
        return (Integer) Phone.get(game, "subPhase");
    }

    /** Reads the lesson's dialogs until the lesson wants the player (subPhase 4, map free). */
    static void toObjective(int count) throws Exception {
        // The condition also confirms dialogs as it polls: map dialogs of category 3 from index
        // 29, and troop-screen dialogs from 42 to 99. Each FIRE press returns only once the game
        // has read the key.
        Phone.waitFor("lesson " + count, 60000, () -> {
            if (GameState.screenId == 44 && MenuScreen.category == 3 && MenuScreen.activeIndex >= 29
                    || GameState.screenId == 43 && MenuScreen.activeIndex >= 42 && MenuScreen.activeIndex < 100)
                Phone.press(Phone.FIRE);
            return GameState.screenId == 44 && MenuScreen.count == count && subPhase() == 4 && MenuScreen.category == 0;
        });
    }

    /** A neighbour of tile that holds no army (free) or one of side owner. */
    static int neighbour(int tile, boolean free, int owner) {
        // Free tiles need no army and a type of -1. Owned tiles must hold an army of that side,
        // and tile 12, where the recruiting lesson opens the troops, is never picked.
        int n = Phone.neighbour(tile, t -> free ? game.slots[t] == null && MenuScreen.types[t] == -1
                : game.slots[t] != null && game.slots[t].owner == owner && t != 12);
        if (n == -1)
            throw new AssertionError("no neighbour of " + tile);
        return n;
    }

    static void move(int from, int to) throws Exception {
        // The first press of 5 picks up the army on from, and the second, after steering to to,
        // sends it there.
        Phone.cursorTo(game, from);
        Phone.press(Phone.KEY_5);
        Phone.cursorTo(game, to);
        Phone.press(Phone.KEY_5);
    }

    /** The lesson is done when its last dialog (subPhase 5) shows. */
    static void done(int count) throws Exception {
        Phone.waitFor("the end of lesson " + count, 20000, () -> subPhase() == 5);
    }

    @Test
    public void newGameInTheDemoPlaysEveryLessonToThePitch() throws Exception {
        game = Phone.mainMenu(false, false);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(44, 15000);
        assertEquals(49, MenuScreen.mode);
        assertEquals(1, MenuScreen.playerSide);

        // 1: look at one region of each kind with *
        toObjective(0);
        // Entries of 41 or more are skipped, so only real region tiles are visited; each visit
        // opens the details with * and closes them with the right soft key.
        byte[] visit = (byte[]) Phone.get(game, "targetTiles");
        for (int k = 0; k < visit.length; k++)
            if (visit[k] < 41) {
                Phone.cursorTo(game, visit[k]);
                Phone.press(Phone.STAR);
                Phone.waitFor("the details", 5000, () -> MenuScreen.category == 4);
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitFor("the map", 5000, () -> MenuScreen.category != 4);
            }
        Phone.waitFor("the end of lesson 0", 5000, () -> MenuScreen.activeIndex == 36);

        // 2: recruit at the castle, after the demonstration
        toObjective(10);
        Phone.cursorTo(game, 12);
        Phone.press(Phone.KEY_5);
        Phone.waitForScreen(43, 5000);
        Phone.waitFor("the troops", 5000, () -> (Integer) Phone.get(game, "animState") == 0);
        // Steps right until selectedIndex reads 3, failing after 11 presses; from index 0 this
        // takes three presses.
        for (int k = 0; (Integer) Phone.get(game, "selectedIndex") != 3; k++, assertTrue(k < 11))
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(44, 5000);
        int at = neighbour(12, true, 0);
        Phone.cursorTo(game, at);
        Phone.press(Phone.KEY_5);
        done(10);
        // The recruited army stands on the free neighbour the cursor chose, so its kind is checked
        // there.
        assertEquals(17, game.slots[at].kind);

        // 3: move an army
        toObjective(20);
        int from = 18, to = neighbour(18, true, 0);
        Unit army = game.slots[from];
        move(from, to);
        done(20);
        assertEquals(army, game.slots[to]);

        // 4: join two armies
        toObjective(30);
        Unit joined = game.slots[16];
        // The total is taken before the move; after the left soft key answers dialog 25, the army
        // on 16 must hold both, for example 5 and 3 heads giving 8.
        int heads = joined.totalHeads + game.slots[19].totalHeads;
        move(19, 16);
        Phone.waitFor("the question", 5000, () -> MenuScreen.activeIndex == 25);
        Phone.press(Phone.LEFT_SOFT);
        done(30);
        assertEquals(heads, joined.totalHeads);

        // 5: attack an enemy army
        toObjective(40);
        move(17, neighbour(17, false, 2));
        done(40);

        // the mini-game lessons: Quick Match, Battle, Harvest (games 6, 7, 5)
        int[] modes = {11, 9, 10}, games = {6, 7, 5};
        MiniGameTest.game = game;
        for (int i = 0; i < 3; i++) {
            final int mode = modes[i];
            Phone.waitFor("mini-game lesson " + mode, 20000, () -> {
                if (GameState.screenId == 44 && MenuScreen.category == 3)
                    Phone.press(Phone.FIRE);
                return GameState.screenId == 11 && game.ready && (Integer) Phone.get(game, "gameMode") == mode;
            });
            // Confirms the panel's opening dialogs until its flag clears, failing after 20
            // presses.
            for (int k = 0; (Boolean) Phone.get(MiniGameTest.panel(), "dialog"); k++, assertTrue(k < 20))
                Phone.press(Phone.FIRE);
            MiniGameTest.play(games[i], true);
            assertTrue(MiniGameTest.panel().choice % 2 == 1);
        }
        // After the last lesson the demo ends on screen 67 with expertMode set and count at 70.
        Phone.waitForScreen(67, 20000);
        assertTrue(MenuScreen.expertMode);
        assertEquals(70, MenuScreen.count);
    }
}
