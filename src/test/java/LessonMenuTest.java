/*
 * Runs the full version's tutorial on one GameScreen shared with MiniGameTest. Test a enters it
 * from the new game's question and skips every lesson until the side choice, screen 32, opens.
 * Test b runs after it by name order, goes back to the main menu and starts row 1 of the lesson
 * menu, screen 49.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tutorial in the full version: from the story's question, and from the lesson menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LessonMenuTest {

    static GameScreen game;

    @Test
    public void a_theStorysQuestionPlaysTheTutorialThenOffersTheSides() throws Exception {
        game = MiniGameTest.game = Phone.mainMenu(false, true);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(46, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(44, 15000);
        assertEquals(49, MenuScreen.mode);
        // Skip goes on to the next lesson, in the map lessons and in the mini-game lessons alike
        Phone.waitFor("the choice of side", 90000, () -> {
            // Fire dismisses screen 43 from index 29 up and the map's category-3 prompts; left
            // soft skips anything else on screen 44 or 11.
            if (game.ready && GameState.screenId == 43 && MenuScreen.activeIndex >= 29)
                Phone.press(Phone.FIRE);
            else if (game.ready && (GameState.screenId == 44 || GameState.screenId == 11))
                Phone.press(GameState.screenId == 44 && MenuScreen.category == 3 ? Phone.FIRE : Phone.LEFT_SOFT);
            return GameState.screenId == 32;
        });
        assertEquals(70, MenuScreen.count);
        assertEquals(2, game.values[6] & 2);
    }

    @Test
    public void b_theLessonMenuStartsALessonAndComesBackToIt() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
        MiniGameTest.pick(49);
        Phone.waitForScreen(49, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the lesson", 15000, () -> GameState.screenId == 11 && game.ready);
        assertEquals(11, Phone.get(game, "gameMode"));
        // Fire closes the opening dialogs; the assertTrue in the loop's update fails the test
        // after 20 presses.
        for (int k = 0; (Boolean) Phone.get(MiniGameTest.panel(), "dialog"); k++, assertTrue(k < 20))
            Phone.press(Phone.FIRE);
        MiniGameTest.play(6, true);
        Phone.waitForScreen(49, 10000);
        // The lesson menu comes back with the lesson just played still selected.
        assertEquals(1, game.selectedRow);
        assertTrue(game.fromLessonMenu);
    }
}
