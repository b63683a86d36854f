import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One campaign in the full version, played as a player would: a new campaign, recruiting,
 * moves, stacks, details, the overview, the end of a turn, saving and continuing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    static GameScreen game;
    static int faction;
    /**
     * Tile of the recruited stack: -1 until b_ sets it, and d_ moves it along with the stack. It
     * is static because JUnit builds a new instance for each test method.
     */
    static byte placed = -1;

    /**
     * Reads the gold of whichever side has the turn, so it is the player's only while it is the
     * player's turn.
     */
    static int gold() {
        return MenuScreen.gold[MenuScreen.playerSide];
    }

    @BeforeClass
    public static void newCampaign() throws Exception {
        game = Phone.mainMenu(true, true);
        Phone.newCampaign(game, 1);
        // The faction highlighted when the campaign starts is the one a_ expects the player to
        // hold.
        faction = (Integer) Phone.get(game, "selectedIndex");
    }

    @Test
    public void a_newCampaignGivesEachSideACastleAndThePlayerItsChoice() throws Exception {
        Phone.toPlayerTurn(game);
        assertEquals(faction, MenuScreen.factions[MenuScreen.playerSide]);
        // castleTiles keeps the tile in its low byte, hence the & 255.
        for (int side = 0; side < 4; side++)
            assertEquals(side, game.occupied[MenuScreen.castleTiles[side] & 255]);
        // Bit 0 of values[6] is set while a campaign runs; g_ checks it again after loading, and
        // DefeatTest expects it cleared after a loss.
        assertEquals(1, game.values[6] & 1);
    }

    @Test
    public void b_recruitingAtTheCastlePlacesTheTroopsNextToIt() throws Exception {
        Phone.toPlayerTurn(game);
        int home = MenuScreen.castleTiles[MenuScreen.playerSide] & 255;
        int before = gold();
        Phone.cursorTo(game, home);
        Phone.press(Phone.KEY_5);
        Phone.waitForScreen(43, 5000);
        // Waits until animState is 0 before selectedIndex is read, because the recruit list is
        // still sliding in until then. The troop kind is the index plus 14, and the price table is
        // indexed by kind minus 14.
        Phone.waitFor("the troops to slide in", 5000, () -> (Integer) Phone.get(game, "animState") == 0);
        int kind = 14 + (Integer) Phone.get(game, "selectedIndex");
        Phone.press(Phone.FIRE);
        assertEquals(23, MenuScreen.activeIndex);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(44, 5000);
        byte[] targets = (byte[]) Phone.get(game, "targetTiles");
        // Scans from the end down to index 1 and keeps overwriting, so placed ends as the free
        // target with the lowest index from 1 up. With targets {a, b, c, d} where b and d are
        // free, placed becomes d, then b. Index 0 is never picked.
        for (int i = targets.length - 1; i > 0; i--)
            if (game.slots[targets[i]] == null)
                placed = targets[i];
        Phone.cursorTo(game, placed);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the troops to arrive", 10000, () -> game.slots[placed] != null);
        assertEquals(kind, game.slots[placed].kind);
        assertEquals(2, game.slots[placed].totalHeads);
        // After the troops arrive, the game may be on the recruiting screen or on the map. The
        // gold check holds in both cases, and only the recruiting screen needs RIGHT_SOFT to get
        // back to screen 44.
        Phone.waitFor("the recruiting screen or the map", 10000, () -> GameState.screenId == 43 || MenuScreen.category == 0);
        // a village pays its 100 gold to the troops that move in
        assertEquals(before - 2 * (MenuScreen.prices[kind - 14] & 0xffffff) + (MenuScreen.types[placed] == 10 ? 100 : 0), gold());
        if (GameState.screenId == 43) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForScreen(44, 5000);
        }
    }

    @Test
    public void c_endingTheTurnLetsTheComputerSidesPlay() throws Exception {
        int turn = MenuScreen.count;
        int side = MenuScreen.playerSide;
        // the player's events wait (a countdown byte a side), so that none costs the turn or the army
        game.values[13] |= 255 << (side << 3);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(22, MenuScreen.activeIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("another side's turn", 5000, () -> MenuScreen.playerSide != side);
        Phone.toPlayerTurn(game);
        assertEquals(side, MenuScreen.playerSide);
        assertEquals(turn + 1, MenuScreen.count);
        // A rest of 0 means the stack may move again on the new turn.
        assertEquals(0, game.slots[placed].rest);
        // Ends up to six more turns, each the same way, until some computer side has a stack on
        // one of the 41 tiles.
        for (int t = 0; t < 6 && !computerArmies(); t++) {
            Phone.press(Phone.LEFT_SOFT);
            Phone.press(Phone.LEFT_SOFT);
            Phone.toPlayerTurn(game);
        }
        assertTrue(computerArmies());
    }

    static boolean computerArmies() {
        for (int t = 0; t < 41; t++)
            if (game.slots[t] != null && game.slots[t].owner != -1 && game.slots[t].owner != MenuScreen.playerSide)
                return true;
        return false;
    }

    @Test
    public void d_anArmyMovesToAFreeNeighbour() throws Exception {
        Phone.toPlayerTurn(game);
        Unit army = game.slots[placed];
        // Only a neighbour that is empty and has a type of -1 is chosen.
        int to = Phone.neighbour(placed, t -> game.slots[t] == null && MenuScreen.types[t] == -1);
        assertTrue(to != -1);
        final byte dest = (byte) to;
        Phone.cursorTo(game, placed);
        Phone.press(Phone.KEY_5);
        assertEquals(1, MenuScreen.category);
        Phone.cursorTo(game, dest);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the army to arrive", 10000, () -> game.slots[dest] == army && MenuScreen.category == 0);
        assertNull(game.slots[placed]);
        assertEquals(MenuScreen.playerSide, game.occupied[dest]);
        // A nonzero rest records the move: either 50 or origin minus destination.
        assertTrue(army.rest != 0);
        placed = dest;
    }

    @Test
    public void e_detailsShowTheArmyAndDismissRemovesHeads() throws Exception {
        Phone.toPlayerTurn(game);
        Unit army = game.slots[placed];
        Phone.cursorTo(game, placed);
        Phone.press(Phone.STAR);
        Phone.waitFor("the details", 5000, () -> MenuScreen.category == 4);
        Phone.waitFor("the details to open", 5000, () -> (Integer) Phone.get(game, "animState") == 0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(23, MenuScreen.activeIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // The stack had two heads from b_, so dismissing one leaves one.
        assertEquals(1, army.totalHeads);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the map", 5000, () -> MenuScreen.category == 0);
    }

    static int[] cursor() throws Exception {
        // The cursor position less the map offset. f_ only compares the signs of the differences
        // between two readings.
        return new int[] {(Integer) Phone.get(game, "centerX") - game.offsetX, (Integer) Phone.get(game, "centerY") - game.offsetY};
    }

    @Test
    public void f_theCursorMovesEightWaysAndTheMapScrollsAndShowsWhole() throws Exception {
        Phone.toPlayerTurn(game);
        int middle = 0, w = (Integer) Phone.get(game, "mapWidth"), h = (Integer) Phone.get(game, "mapHeight");
        // Finds the tile closest to the map's middle by Manhattan distance, so the cursor has room
        // to move in all eight directions.
        for (int t = 0; t < 41; t++)
            if (Math.abs(MenuScreen.posX[t] - w / 2) + Math.abs(MenuScreen.posY[t] - h / 2)
                    < Math.abs(MenuScreen.posX[middle] - w / 2) + Math.abs(MenuScreen.posY[middle] - h / 2))
                middle = t;
        Phone.cursorTo(game, middle);
        int[][] ways = {{Phone.KEY_1, -1, -1}, {Phone.KEY_3, 1, -1}, {Phone.KEY_9, 1, 1}, {Phone.KEY_7, -1, 1},
            {Phone.UP, 0, -1}, {Phone.RIGHT, 1, 0}, {Phone.DOWN, 0, 1}, {Phone.LEFT, -1, 0}};
        for (int[] way : ways) {
            int[] from = cursor();
            Phone.hold(way[0], 4);
            int[] to = cursor();
            assertEquals(way[1], Integer.signum(to[0] - from[0]));
            assertEquals(way[2], Integer.signum(to[1] - from[1]));
        }
        int x = game.offsetX;
        // Holding RIGHT long enough scrolls the map, which lowers offsetX. KEY_0 switches to
        // category 5, where LEFT raises it again.
        Phone.hold(Phone.RIGHT, 80);
        assertTrue(game.offsetX < x);
        Phone.press(Phone.KEY_0);
        assertEquals(5, MenuScreen.category);
        x = game.offsetX;
        Phone.hold(Phone.LEFT, 3);
        assertTrue(game.offsetX > x);
        Phone.press(Phone.KEY_0);
        assertEquals(0, MenuScreen.category);
    }

    @Test
    public void g_saveAndQuitThenContinueRestoresTheCampaign() throws Exception {
        Phone.toPlayerTurn(game);
        int turn = MenuScreen.count;
        Unit army = game.slots[placed];
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(19, 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Screen 44 with activeIndex 20 is the save question. LEFT_SOFT answers it and leads to
        // screen 8, where the highlighted entry must be string 7.
        Phone.waitFor("the save question", 5000, () -> GameState.screenId == 44 && MenuScreen.activeIndex == 20);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(8, 5000);
        assertEquals(1, game.values[6] & 1);
        String[] items = (String[]) Phone.get(game, "items");
        assertEquals(Phone.string(game, 7), items[game.selectedRow]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(44, 15000);
        assertEquals(turn, MenuScreen.count);
        Unit back = game.slots[placed];
        assertNotNull(back);
        assertEquals(army.kind, back.kind);
        // totalHeads is rebuilt after loading, so a match shows the per-kind counts came back too.
        assertEquals(army.totalHeads, back.totalHeads);
        assertEquals(army.owner, back.owner);
        assertEquals(army.hp, back.hp);
    }

    @Test
    public void h_helpFromThePauseMenuAfterTheRecruitScreenReturnsToTheMap() throws Exception {
        Phone.toPlayerTurn(game);
        Phone.cursorTo(game, MenuScreen.castleTiles[MenuScreen.playerSide] & 255);
        Phone.press(Phone.KEY_5);
        Phone.waitForScreen(43, 5000);
        Phone.waitFor("the troops to slide in", 5000, () -> (Integer) Phone.get(game, "animState") == 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(44, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(19, 5000);
        // The MenuTest helpers work on MenuTest's own static game, so it must point to this one
        // first.
        MenuTest.game = game;
        MenuTest.choose("Help", 14);
        assertEquals(Phone.string(game, 190), MenuTest.items()[game.selectedRow]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(70, 5000);
        // Screen 70 goes back to 14, then to the pause menu 19, one RIGHT_SOFT each.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(14, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(19, 5000);
        MenuTest.choose("Resume", 44);
        Phone.waitFor("the map", 5000, () -> MenuScreen.category == 0);
    }
}
