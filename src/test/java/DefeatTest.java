import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A computer side takes the player's last castle: the campaign ends lost. */
public class DefeatTest {

    @Test
    public void losingTheLastCastleEndsTheCampaignLost() throws Exception {
        GameScreen game = MiniGameTest.game = Phone.newCampaign();
        Phone.toPlayerTurn(game);
        int me = MenuScreen.playerSide, enemy = me + 1 & 3, home = MenuScreen.startValues[me] & 0xff, from = -1;
        for (int t = 0; t < 41; t++)
            game.slots[t] = null;
        for (int p = 0; p < MenuScreen.pairs.length && from == -1; p++) {
            int a = MenuScreen.pairs[p] & 0xff, b = MenuScreen.pairs[p] >> 8 & 0xff, t = a == home ? b : b == home ? a : -1;
            if (t != -1 && MenuScreen.types[t] != 11)
                from = t;
        }
        game.slots[from] = new Unit(13, 7, enemy);
        game.occupied[from] = (byte) enemy;
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the siege of the player's castle", 120000, () -> {
            if (GameState.screenId == 44 && game.ready && MenuScreen.category == 3)
                Phone.press(Phone.FIRE);
            return GameState.screenId == 64;
        });
        Phone.waitFor("the defeat", 120000, () -> {
            if (GameState.screenId == 64 && game.ready)
                Phone.press(Phone.FIRE);
            else if (GameState.screenId == 11 && game.ready && MiniGameTest.playing())
                MiniGameTest.play(7, false);
            return GameState.screenId == 50;
        });
        Phone.waitForScreen(50, 5000);
        assertEquals(0, game.values[6] & 1);
        assertEquals(3, game.selected);
        assertEquals(Phone.string(game, 176), Phone.get(game.bodyPainter, "lastIndex"));
    }
}
