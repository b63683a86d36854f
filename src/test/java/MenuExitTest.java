/*
 * Takes the demo's exit path from a fresh start with music on: the first Exit question is declined
 * back to the menu and the second is accepted. The pitch follows on screen 67 with no pages, then
 * the credits on screen 66 after right soft, and the MIDlet stops on its own within five seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Leaving the demo: the question, the pitch for the full game, the credits, then the MIDlet ends. */
public class MenuExitTest {

    @Test
    public void exitAsksThenShowsThePitchAndTheCreditsAndEnds() throws Exception {
        MenuTest.startToMenu(true, false);
        GameScreen game = MenuTest.game;
        MenuTest.choose("Exit", 30);
        assertEquals("Do you really want to exit?", MenuTest.text().lines[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
        MenuTest.choose("Exit", 30);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(67, 5000);
        assertEquals(-1, game.selected);
        assertEquals("Buy", MenuTest.soft("caption"));
        assertEquals("Exit", MenuTest.soft("bottomText"));
        assertEquals(0, MenuTest.text().pages.length);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(66, 5000);
        assertEquals("WWW.ACME.EXAMPLE", MenuTest.text().lines[1]);
        Phone.waitFor("the MIDlet to end", 5000, () -> !(Boolean) Phone.get(game, "running"));
    }
}
