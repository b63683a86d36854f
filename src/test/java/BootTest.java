/*
 * Starts the game as the phone would and waits for screens 4, 3 and 6 in turn, each wait with its
 * own time limit, then checks what loading leaves behind: the table lengths, alignments within
 * 1..3, seven sounds present, a positive line height and a non-empty first string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: loading, the two logos, then the sound prompt, as the phone starts the MIDlet. */
public class BootTest {

    @Test
    public void startRunsLoadingAndLogosToTheSoundPrompt() throws Exception {
        GameScreen game = Phone.start();
        Phone.waitForScreen(4, 20000);
        Phone.waitForScreen(3, 5000);
        Phone.waitForScreen(6, 5000);
        assertEquals(25, MenuScreen.statBits.length);
        assertEquals(11, MenuScreen.prices.length);
        assertEquals(16, MenuScreen.weights.length);
        assertEquals(6, MenuScreen.factionColors.length);
        // Only six alignments are checked, one for each of the six faction colours counted above.
        for (int i = 0; i < 6; i++)
            assertTrue(MenuScreen.alignments[i] >= 1 && MenuScreen.alignments[i] <= 3);
        Object[] sounds = (Object[]) Phone.get(game, "sounds");
        for (int i = 0; i < 7; i++)
            assertTrue(sounds[i] != null);
        assertTrue(MenuScreen.lineHeight > 0);
        assertEquals(1, game.values[0]);
        assertTrue(MenuScreen.expertMode);
        assertTrue(Phone.string(game, 0).length() > 0);
    }
}
