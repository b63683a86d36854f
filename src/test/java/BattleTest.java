import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles and events of a campaign (full version) reach the mini-games and take their results:
 * an attack fought round by round, a battle given up from the pause menu, an event's harvest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    static GameScreen game;
    static Unit own, enemy;

    @BeforeClass
    public static void newCampaign() throws Exception {
        // MiniGameTest's helpers act on this same campaign.
        game = MiniGameTest.game = Phone.newCampaign();
    }

    /** The winner of a round keeps its worn stats for the next; the stack that loses all its heads loses its tile. */
    @Test
    public void a_anAttackIsFoughtRoundByRoundAndTheWinnerKeepsItsWounds() throws Exception {
        // A single head of kind 13 against two heads of kind 16, so the battle takes two rounds.
        int tile = attack(13, 16, 2);
        MiniGameTest.rules();
        Combatant[] first = (Combatant[]) Phone.get(MiniGameTest.panel(), "side");
        Phone.waitFor("a blow", 20000, () -> first[0].hp < first[0].get(19));
        MiniGameTest.play(7, true);
        assertEquals(1, MiniGameTest.panel().choice);
        int wounds = first[0].hp;
        // A new side array means the second round has begun.
        Phone.waitFor("the second round", 8000, () -> GameState.screenId == 11 && Phone.get(MiniGameTest.panel(), "side") != first);
        Combatant[] second = (Combatant[]) Phone.get(MiniGameTest.panel(), "side");
        // The first round cost the enemy one of its two heads.
        assertEquals(1, enemy.totalHeads);
        // The winner enters the next round with the hp it ended on, while the fresh enemy head
        // starts at its full value.
        assertEquals(wounds, second[0].get(0));
        assertEquals(second[1].get(19), second[1].get(0));
        MiniGameTest.play(7, true);
        Phone.waitFor("the winner to move in", 10000, () -> GameState.screenId == 44 && game.slots[tile] != null);
        assertEquals(13, game.slots[tile].kind);
        assertEquals(MenuScreen.playerSide, game.occupied[tile]);
    }

    /** Giving up from the pause menu counts as a lost battle: the attacking stack is gone. */
    @Test
    public void b_givingUpABattleLosesIt() throws Exception {
        int tile = attack(17, 16, 1);
        MiniGameTest.rules();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(19, 5000);
        Phone.press(Phone.DOWN);
        // The second row of the pause menu has id 51, the row that gives the battle up.
        assertEquals(51, ((int[]) Phone.get(game, "ids"))[game.selectedRow]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(30, 5000); // 'end the mini-game now?'
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the result", 5000, () -> GameState.screenId != 30);
        assertEquals(2, MiniGameTest.panel().choice);
        assertEquals(0, MiniGameTest.panel().progress);
        Phone.waitForScreen(44, 10000);
        assertSame(enemy, game.slots[tile]);
        // The attacking stack is left on none of the 41 tiles.
        for (int t = 0; t < 41; t++)
            assertTrue(game.slots[t] != own);
    }

    /** The harvest event (19) pays the crops reaped times the share of the land shown in the game. */
    @Test
    public void c_theHarvestEventPaysItsCropsTimesTheShare() throws Exception {
        Phone.toPlayerTurn(game);
        int gold = MenuScreen.gold[MenuScreen.playerSide];
        // Bit 19 of pendingMask is set to force the harvest event.
        Phone.set(game, "pendingMask", 1 << 19);
        Phone.waitFor("the event", 5000, () -> MenuScreen.activeIndex == 19);
        Phone.press(Phone.FIRE);
        MiniGameTest.rules();
        EffectPlayer p = MiniGameTest.panel();
        int share = MiniGameTest.num(p, "arg");
        MiniGameTest.play(5, true);
        int crops = 0;
        for (int i = 0; i < 6; i++)
            crops += p.counts[i];
        assertTrue(crops > 0 && share > 0);
        Phone.waitForScreen(44, 10000);
        assertEquals(gold + crops * share, MenuScreen.gold[MenuScreen.playerSide]);
    }

    /**
     * On the player's turn, puts a stack of kind mine beside the player's castle and one of a
     * computer side (kind theirs, heads) next to it, and moves the first onto the second.
     * Returns the tile attacked.
     */
    private static int attack(int mine, int theirs, int heads) throws Exception {
        Phone.toPlayerTurn(game);
        own = new Unit(mine, 1, MenuScreen.playerSide);
        // "+" binds tighter than "&": this is the next side, and side 3 wraps to 0.
        enemy = new Unit(theirs, heads, MenuScreen.playerSide + 1 & 3);
        int home = MenuScreen.castleTiles[MenuScreen.playerSide] & 255;
        // Any neighbour of the castle that is not type 11 and holds no stack of the enemy's side.
        int tile = Phone.neighbour(home, t -> MenuScreen.types[t] != 11 && (game.slots[t] == null || game.slots[t].owner != enemy.owner));
        game.slots[home] = own;
        game.slots[tile] = enemy;
        game.occupied[tile] = enemy.owner;
        Phone.cursorTo(game, home);
        Phone.press(Phone.FIRE);
        assertEquals(1, MenuScreen.category);
        Phone.cursorTo(game, tile);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the battle", 10000, () -> MenuScreen.activeIndex == 27 || GameState.screenId == 64);
        // If the map still shows a dialog, it is confirmed to start the battle.
        if (GameState.screenId == 44)
            Phone.press(Phone.FIRE);
        return tile;
    }
}
