/*
 * Takes rival castles in one shared campaign: storm places a strong army beside a side's castle
 * and moves it in with the keys. It then steers the siege and the battle, pressing fire on screen
 * 64 and playing any mini-game through MiniGameTest. The tests run in name order on the same
 * campaign, so test b starts from the map that test a left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Castles change hands in battle: a side that loses its last castle is out, and the player
 * who takes the fourth castle wins the campaign.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

    static GameScreen game;

    @BeforeClass
    public static void newCampaign() throws Exception {
        game = MiniGameTest.game = MapRulesTest.game = Phone.newCampaign();
    }

    static int castle(int side) {
        // Only the low byte holds a side's first castle; the player's later castles go in bits 8
        // and 16 up.
        return MenuScreen.castleTiles[side] & 0xff;
    }

    /** Sets a strong army of the player's beside the castle of side and attacks it; plays the battle. */
    static void storm(int side) throws Exception {
        Phone.toPlayerTurn(game);
        // The castle's own slot is emptied so the attack meets no defending army.
        int target = castle(side), from = Phone.neighbour(target, t -> MenuScreen.types[t] != 11);
        game.slots[target] = null;
        MapRulesTest.army(from, 13, 7);
        MapRulesTest.move(from, target);
        // Either the siege prompt, activeIndex 111, shows on screen 44 and takes fire, or the game
        // has already left screen 44.
        Phone.waitFor("the siege", 10000, () -> MenuScreen.activeIndex == 111 || GameState.screenId != 44);
        if (GameState.screenId == 44)
            Phone.press(Phone.FIRE);
        Phone.waitFor("the battle's end", 120000, () -> {
            if (GameState.screenId == 64 && game.ready)
                Phone.press(Phone.FIRE);
            else if (GameState.screenId == 11 && game.ready && MiniGameTest.playing())
                MiniGameTest.play(7, true);
            return GameState.screenId == 44 && game.ready || GameState.screenId == 50;
        });
    }

    @Test
    public void a_aSideThatLosesItsLastCastleIsOut() throws Exception {
        Phone.toPlayerTurn(game);
        // Adding before masking wraps sides modulo 4: player 3 attacks side (3+1)&3 = 0.
        int side = MenuScreen.playerSide + 1 & 3, target = castle(side);
        // A second region of that side checks that it passes to the player when the castle falls.
        int far = MapRulesTest.besideType(-2)[0];
        game.slots[far] = new Unit(15, 2, side);
        game.occupied[far] = (byte) side;
        storm(side);
        assertEquals(MenuScreen.playerSide, game.occupied[target]);
        assertEquals(3, MenuScreen.sideControl[side]);
        assertEquals(MenuScreen.playerSide, game.slots[far].owner);
        assertEquals(target, MenuScreen.castleTiles[MenuScreen.playerSide] >> 8 & 0xff);
    }

    @Test
    public void b_takingTheFourthCastleWinsTheCampaign() throws Exception {
        Phone.toPlayerTurn(game);
        int me = MenuScreen.playerSide, third = me + 2 & 3, last = me + 3 & 3;
        // The third side is put out by hand, and its castle is added to the player's in bits 16
        // up, so storming the last side takes the fourth.
        game.occupied[castle(third)] = (byte) me;
        MenuScreen.castleTiles[me] += castle(third) << 16;
        MenuScreen.castleTiles[third] = 0;
        MenuScreen.sideControl[third] = 3;
        storm(last);
        Phone.waitForScreen(50, 10000);
        assertEquals(0, game.values[6] & 1);
        int face = MenuScreen.alignments[MenuScreen.factions[me]];
        assertEquals(face, game.selected);
        assertEquals(Phone.string(game, 172 + face), Phone.get(game.bodyPainter, "lastText"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8, 20000);
    }
}
