/*
 * Runs in name order on the GameScreen that test a starts through MenuTest.startToMenu as the full
 * version with music off, so each later test begins on the main menu, screen 8, where the one
 * before it ended. Test b goes from a practice game's rules into the pause menu, screen 19. Test c
 * checks how the side description wraps and scrolls, and test d ends the MIDlet from the exit
 * pitch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The full version's menus: practice mini-games, the pause menu and its help, the side's description, exit with buy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFullTest {

    @Test
    public void a_fullMenuOffersTheMiniGames() throws Exception {
        MenuTest.startToMenu(false, true);
        assertEquals(Arrays.asList("New game", "Mini-games", "Options", "Help", "About", "Buy full game", "Exit"),
                Arrays.asList(MenuTest.items()));
        MenuTest.rowsFit();
        // Music was declined at start, hence -1.
        assertEquals(-1, MenuTest.game.selected);
    }

    @Test
    public void b_pauseMenuOpensHelpAndReturnsToTheGame() throws Exception {
        GameScreen game = MenuTest.game;
        MenuTest.choose("Mini-games", 35);
        MenuTest.rowsFit();
        MenuTest.choose(Phone.string(game, 159), 64);
        // stateStep 10 and up means the rules are laid out; pageIndex then already equals the page
        // count.
        Phone.waitFor("the rules", 5000, () -> (Integer) Phone.get(game, "stateStep") >= 10);
        assertEquals(Phone.string(game, 159), game.bodyPainter.lines[0]);
        assertEquals(game.bodyPainter.pages.length, game.bodyPainter.pageIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(19, 5000);
        assertEquals(Arrays.asList("Resume", "Music: Off", "Help", "Quit"), Arrays.asList(MenuTest.items()));
        MenuTest.choose("Help", 14);
        MenuTest.choose("Battles", 73);
        assertEquals(Phone.string(game, 198), MenuTest.text().lastText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(14, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(19, 5000);
        // Back from help keeps the pause menu on its Help row.
        assertEquals("Help", MenuTest.items()[(Integer) Phone.get(game, "selectedRow")]);
        MenuTest.choose("Quit", 30);
        assertEquals("Do you really want to quit?", MenuTest.text().lines[0]);
        // Declining quit stays paused; Resume returns to the game on screen 11.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(19, 5000);
        MenuTest.choose("Resume", 11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(19, 5000);
        MenuTest.choose("Quit", 30);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(8, 5000);
    }

    @Test
    public void c_sideDescriptionScrollsToItsEndAndBack() throws Exception {
        GameScreen game = MenuTest.game;
        MenuTest.choose("New game", 46);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the question", 5000, () -> Phone.string(game, 38).equals(game.bodyPainter.lastText));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(32, 5000);
        MenuPanel side = MenuTest.text();
        // Lines must wrap inside the screen less 10 pixels, and there must be more lines than
        // visibleLines so scrolling can be tried.
        int box = GameState.screenWidth - 10;
        for (String line : side.lines)
            assertTrue(line, game.textWidth(line, 0) < box);
        int end = side.lines.length - side.visibleLines;
        assertTrue(end > 0);
        // Two presses past the end check that scrolling stops at the last full view, end, with
        // scrollOffset back at 0; the sleeps let the panel update between presses.
        for (int i = 0; i < end + 2; i++) {
            Phone.press(Phone.DOWN);
            Thread.sleep(60);
        }
        assertEquals(end, side.firstLine);
        assertEquals(0, side.scrollOffset);
        for (int i = 0; i < end + 2; i++)
            Phone.press(Phone.UP);
        Thread.sleep(60);
        // After the up presses the text is back at its start.
        assertEquals(0, side.firstLine + side.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
    }

    @Test
    public void d_exitOffersTheFullGameAndOpensTheShop() throws Exception {
        GameScreen game = MenuTest.game;
        MenuTest.choose("Exit", 30);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(66, 5000);
        assertEquals("Buy full game", MenuTest.soft("caption"));
        assertEquals("Exit", MenuTest.soft("bottomText"));
        // As in MenuTest, the headless phone cannot open the shop, so the MIDlet ends.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", 5000, () -> !(Boolean) Phone.get(game, "running"));
    }
}
