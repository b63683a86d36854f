/*
 * Checks moves on the map in one fresh campaign: besideType finds two neighbouring regions from
 * MenuScreen.pairs, and army writes a player's Unit straight into slots and occupied. move picks
 * up the army and drops it on the target with the cursor and key 5. Each test first returns to the
 * player's turn, and the tests share the campaign in name order, so regions filled earlier are no
 * longer free. EndingTest reuses these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of a move on the map, in a campaign of the full version: each test sets an
 * army of the player's next to a region, then moves it there with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRulesTest {

    static GameScreen game;

    @BeforeClass
    public static void newCampaign() throws Exception {
        game = Phone.newCampaign();
    }

    @Before
    public void playerTurn() throws Exception {
        Phone.toPlayerTurn(game);
    }

    static int gold() {
        return MenuScreen.gold[MenuScreen.playerSide];
    }

    static boolean free(int t) {
        // A free region has no army and type -1, a plain one.
        return game.slots[t] == null && MenuScreen.types[t] == -1;
    }

    /** A free plain region next to a free region of the given type (-2: any free plain one). */
    static int[] besideType(int type) {
        for (int p = 0; p < MenuScreen.pairs.length; p++)
            for (int side = 0; side < 2; side++) {
                // Each pair packs two region ids in its low two bytes, and both orders are tried:
                // 0x0503 gives a 3 and b 5, then a 5 and b 3.
                int a = MenuScreen.pairs[p] >> (side << 3) & 0xff, b = MenuScreen.pairs[p] >> (8 - (side << 3)) & 0xff;
                if (free(a) && game.slots[b] == null && (type == -2 ? free(b) : MenuScreen.types[b] == type))
                    return new int[] {a, b};
            }
        throw new AssertionError("no free region next to type " + type);
    }

    /** Puts an army of the player's on region t. */
    static Unit army(int t, int kind, int heads) {
        Unit u = new Unit(kind, heads, MenuScreen.playerSide);
        // occupied is set along with slots so the region counts as the player's.
        game.occupied[t] = MenuScreen.playerSide;
        game.slots[t] = u;
        return u;
    }

    static void move(int from, int to) throws Exception {
        Phone.cursorTo(game, from);
        Phone.press(Phone.KEY_5);
        // Category 1 shows the army is picked up before the target is chosen.
        assertEquals(1, MenuScreen.category);
        Phone.cursorTo(game, to);
        Phone.press(Phone.KEY_5);
    }

    @Test
    public void a_movingOntoAnOwnArmyJoinsThemAfterAsking() throws Exception {
        int[] r = besideType(-2);
        army(r[0], 14, 2);
        Unit other = army(r[1], 15, 3);
        move(r[0], r[1]);
        // With 2 and 3 heads, question 25 comes up; left soft accepts, and the target ends with 5
        // heads and two item ids.
        assertEquals(25, MenuScreen.activeIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the join", 10000, () -> other.totalHeads == 5 && MenuScreen.category == 0);
        assertNull(game.slots[r[0]]);
        assertEquals(2, other.itemIds.length);
    }

    @Test
    public void b_armiesTooBigToJoinStayApart() throws Exception {
        int[] r = besideType(-2);
        Unit mover = army(r[0], 16, 5);
        army(r[1], 16, 4);
        move(r[0], r[1]);
        // With 5 and 4 heads, prompt 26 comes instead, and fire leaves both armies where they
        // were.
        assertEquals(26, MenuScreen.activeIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the map", 5000, () -> MenuScreen.category <= 1);
        assertEquals(mover, game.slots[r[0]]);
        assertEquals(4, game.slots[r[1]].totalHeads);
    }

    @Test
    public void c_aVillagePaysOneHundredGold() throws Exception {
        int[] r = besideType(10);
        int before = gold();
        Unit u = army(r[0], 14, 1);
        move(r[0], r[1]);
        Phone.waitFor("the village", 10000, () -> gold() == before + 100);
        assertEquals(u, game.slots[r[1]]);
        assertEquals(MenuScreen.playerSide, game.occupied[r[1]]);
    }

    @Test
    public void d_aSpecialPlaceAsksBeforeItsTrial() throws Exception {
        int[] r = besideType(2);
        int before = gold();
        Unit u = army(r[0], 14, 1);
        move(r[0], r[1]);
        Phone.waitFor("the question", 10000, () -> MenuScreen.activeIndex == 102);
        // Right soft declines question 102: the army still enters the type-2 region, and no gold
        // is gained.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the map", 5000, () -> MenuScreen.category == 0);
        assertEquals(u, game.slots[r[1]]);
        assertEquals(before, gold());
    }

    @Test
    public void e_anEventWithoutATrialPaysAtOnce() throws Exception {
        int before = gold();
        // Setting bit 18 raises event 18 with no move; after fire it pays 1500 gold and clears the
        // bit.
        game.pendingMask |= 1 << 18;
        Phone.waitFor("the event", 5000, () -> MenuScreen.activeIndex == 18);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the gold", 5000, () -> gold() == before + 1500);
        assertTrue((game.pendingMask & 1 << 18) == 0);
    }
}
