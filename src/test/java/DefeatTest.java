import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A computer side takes the player's last castle: the campaign ends lost. */
public class DefeatTest {

    @Test
    public void losingTheLastCastleEndsTheCampaignLost() throws Exception {
        GameScreen game = MiniGameTest.game = Phone.newCampaign();
        Phone.toPlayerTurn(game);
        int me = MenuScreen.playerSide, enemy = me + 1 & 3, home = MenuScreen.castleTiles[me] & 0xff;
        for (int t = 0; t < 41; t++)
            game.slots[t] = null;
        int from = Phone.neighbour(home, t -> MenuScreen.types[t] != 11);
        // the computer may move elsewhere first: each of the player's turns puts the stack back beside the castle;
        // the dialogs are confirmed and the games (the siege, or an event's) are played standing still
        Phone.waitFor("the defeat", 240000, () -> {
            int screen = GameState.screenId;
            // Keys are pressed only once the game is ready for them.
            if (!game.ready)
                return false;
            // Dialogs are confirmed: the map's category 3, and screens 64 and 42.
            if (screen == 44 && MenuScreen.category == 3 || screen == 64 || screen == 42)
                Phone.press(Phone.FIRE);
            else if (screen == 30)
                Phone.press(Phone.LEFT_SOFT);
            else if (screen == 11 && MiniGameTest.playing())
                MiniGameTest.play(7, false);
            else if (screen == 44 && MenuScreen.category == 0 && MenuScreen.playerSide == me
                    && MenuScreen.humanTurn && game.pendingMask == 0) {
                // A full stack of 7 heads of kind 13 for the next side, put back before each end
                // of turn.
                game.slots[from] = new Unit(13, 7, enemy);
                game.occupied[from] = (byte) enemy;
                Phone.press(Phone.LEFT_SOFT);
                Phone.press(Phone.LEFT_SOFT);
            }
            // Screen 50 ends the campaign.
            return screen == 50;
        });
        Phone.waitForScreen(50, 5000);
        // Losing clears the campaign flag and shows text 176 with selection 3.
        assertEquals(0, game.values[6] & 1);
        assertEquals(3, game.selected);
        assertEquals(Phone.string(game, 176), Phone.get(game.bodyPainter, "lastText"));
    }
}
