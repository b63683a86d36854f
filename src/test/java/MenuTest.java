/*
 * Tests the demo's menus in name order on one GameScreen that startToMenu makes in test a; each
 * later test begins on the main menu, screen 8. The helpers read fields through Phone.get: items
 * and selectedRow give the list, screenText the MenuPanel shown, and caption and bottomText the
 * two soft-key labels. choose presses down to the wanted label and then fires. MenuFullTest and
 * MenuExitTest use these helpers too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus of the demo as a player goes through them, the text they show and its font. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameScreen game;

    static String[] items() throws Exception {
        return (String[]) Phone.get(game, "items");
    }

    /** Moves the list to the row that reads label and selects it. */
    static void choose(String label, int screen) throws Exception {
        // At most 12 down presses; the assertion after the loop then names the missing label
        // instead of looping forever.
        for (int i = 0; i < 12 && !items()[(Integer) Phone.get(game, "selectedRow")].equals(label); i++)
            Phone.press(Phone.DOWN);
        assertEquals(label, items()[(Integer) Phone.get(game, "selectedRow")]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(screen, 5000);
    }

    static MenuPanel text() throws Exception {
        return (MenuPanel) Phone.get(game, "screenText");
    }

    static String soft(String side) throws Exception {
        return (String) Phone.get(game, side);
    }

    /** Starts the MIDlet and answers the sound prompt; full: past the demo check, as the full version. */
    static void startToMenu(boolean music, boolean full) throws Exception {
        // expertMode is cleared only once screen 4 is up, before the sound prompt on screen 6, for
        // the full-version runs.
        game = Phone.start();
        Phone.waitForScreen(4, 20000);
        if (full)
            MenuScreen.expertMode = false;
        Phone.waitForScreen(6, 10000);
        assertEquals(Phone.string(game, 0), text().lines[0]);
        assertEquals("Yes", soft("caption"));
        assertEquals("No", soft("bottomText"));
        Phone.press(music ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        Phone.waitForScreen(5, 5000);
        // selected holds the answer: 0 with music on, -1 with it off.
        assertEquals(music ? 0 : -1, game.selected);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8, 5000);
    }

    /** Every row of the list on screen fits its width (nothing cut to "..."). */
    static void rowsFit() throws Exception {
        int width = (Integer) Phone.get(game, "listWidth");
        for (String s : items())
            assertTrue(s, game.textWidth(s, 0) < width);
    }

    @Test
    public void a_startAsksForMusicThenShowsTheDemoMenu() throws Exception {
        startToMenu(true, false);
        assertEquals(Arrays.asList("New game", "Options", "Help", "About", "Buy full game", "Exit"), Arrays.asList(items()));
        rowsFit();
        assertEquals(0, game.selected);
    }

    @Test
    public void b_optionsSwitchMusicAndHintsAndKeepHintsAcrossStarts() throws Exception {
        choose("Options", 9);
        assertEquals(Arrays.asList("Music: On", "Hints: On"), Arrays.asList(items()));
        // Fire on the music row flips both its label and selected between 0 and -1.
        Phone.press(Phone.FIRE);
        assertEquals("Music: Off", items()[0]);
        assertEquals(-1, game.selected);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.selected);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Hints: Off", items()[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
        // Leaving options saved record 1 of the store named save; byte 8*4 = 32 starts the ninth
        // four-byte value, whose 0x40 bit must be clear with hints off.
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(0, saved[8 * 4] & 0x40);
        // the next start reads the record back, with the hints off
        assertEquals(0, new GameScreen().values[8] & 1 << 30);
    }

    @Test
    public void c_aboutShowsNameVersionAndVendor() throws Exception {
        choose("About", 13);
        MenuPanel about = text();
        assertEquals("KINGDOMS", about.lines[0]);
        assertEquals("Version 1.0.0", about.lines[1]);
        assertTrue(Arrays.asList(about.lines).toString().indexOf("ACME STUDIO") > 0);
        assertEquals(0, about.pages.length);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
    }

    @Test
    public void d_helpPagesFitTheScreenAndTurnWithUpAndDown() throws Exception {
        choose("Help", 14);
        assertEquals(7, items().length);
        rowsFit();
        choose("Mini-games", 76);
        MenuPanel help = text();
        // pages holds where each page after the first begins, so pageIndex runs 0..last; with
        // three entries, down presses give 1, 2, 3, 3.
        int last = help.pages.length;
        assertTrue(last > 0);
        for (String line : help.lines)
            assertTrue(line, game.textWidth(line, 0) <= GameState.screenWidth - 10);
        // The two measured parts together must fit the screen height less barHeight.
        assertTrue(help.measure(true) + help.measure(false) <= GameState.screenHeight - game.barHeight);
        for (int page = 1; page <= last + 1; page++) {
            Phone.press(Phone.DOWN);
            assertEquals(Math.min(page, last), help.pageIndex);
        }
        // On the last page, the first line shown is where that page begins.
        assertEquals(help.pages[last - 1], help.firstLine);
        Phone.press(Phone.UP);
        assertEquals(last - 1, help.pageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(14, 5000);
        // Reopening the topic starts again at page 0.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(76, 5000);
        assertEquals(0, text().pageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(14, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
    }

    @Test
    public void e_fontHasEveryCharacterOfTheStringsAndAGoldColour() throws Exception {
        byte[] widths = (byte[]) Phone.get(game, "glyphWidths");
        // Strings 0 to 216 need a glyph width above zero for every character except spaces and
        // codes from 245 up.
        for (int i = 0; i < 217; i++) {
            String s = Phone.string(game, i);
            for (int k = 0; k < s.length(); k++)
                assertTrue(i + ": " + s, s.charAt(k) == ' ' || s.charAt(k) >= 245 || widths[s.charAt(k)] > 0);
        }
        // Style 12 must leave the 0x123456 background on the same pixels as style 8, yet colour
        // more than five of its ink pixels differently.
        int[] normal = pixels(8), gold = pixels(12);
        int ink = 0;
        for (int i = 0; i < normal.length; i++) {
            assertEquals(normal[i] == 0x123456, gold[i] == 0x123456);
            if (normal[i] != 0x123456 && normal[i] != gold[i])
                ink++;
        }
        assertTrue(ink > 5);
        // the character map gives each upper-case letter its glyph
        DataReader ch = game.openData("CH");
        // CH starts with an entry count, then one int per entry whose top 16 bits are a character
        // code.
        for (int n = ch.readUnsigned(); n > 0; n--)
            assertTrue(widths[ch.readInt() >>> 16] > 0);
    }

    /** "W" drawn in a style on a flat background. */
    private static int[] pixels(int style) {
        // The 0x123456 fill tells background from ink in the copied pixels.
        Image img = Image.createImage(12, MenuScreen.lineHeight);
        Graphics g = img.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 12, MenuScreen.lineHeight);
        game.drawText(g, "W", 0, 0, 0, style, 0, 0);
        int[] px = new int[12 * MenuScreen.lineHeight];
        img.getRGB(px, 0, 12, 0, 0, 12, MenuScreen.lineHeight);
        // getRGB returns alpha in the top byte; dropping it lets pixels compare as plain RGB.
        for (int i = 0; i < px.length; i++)
            px[i] &= 0xffffff;
        return px;
    }

    @Test
    public void f_typedTextTurnsItsPagesAsItIsTypedThenFinishes() throws Exception {
        MenuPanel panel = new MenuPanel(game);
        String ending = Phone.string(game, 176);
        panel.layoutText(ending, 5, 60, 166, 40, 8, 0, 1, 1);
        assertTrue(panel.pages.length > 0);
        assertEquals(0, panel.pageIndex);
        // One update per character types the text through, and the pages must have turned to the
        // end by then; finished comes only with later updates, within 200.
        for (int i = 0; i < ending.length(); i++)
            panel.update();
        assertEquals(panel.pages.length, panel.pageIndex);
        assertFalse(panel.finished);
        for (int i = 0; i < 200 && !panel.finished; i++)
            panel.update();
        assertTrue(panel.finished);
    }

    @Test
    public void g_buyFromTheMenuShowsThePitchAndOpensTheShop() throws Exception {
        // The pitch from the menu offers Buy and Back; Back returns to the menu, and the second
        // visit takes Buy.
        choose("Buy full game", 67);
        assertEquals("Buy", soft("caption"));
        assertEquals("Back", soft("bottomText"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
        choose("Buy full game", 67);
        Phone.press(Phone.LEFT_SOFT);
        // the headless phone cannot open the URL: the game ends
        Phone.waitFor("the MIDlet to end", 5000, () -> !(Boolean) Phone.get(game, "running"));
    }
}
