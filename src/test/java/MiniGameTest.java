import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Quick battle (full version): each of the eight mini-games chosen on screen 35, its rules (64),
 * played with keys to its end (11), its result (51) and the 'again?' message (30). The players
 * below read the screen's state and press keys; BattleTest uses them too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

    /**
     * Set in test a. b and c run after it (name order) on the same MIDlet. LessonMenuTest may
     * replace it.
     */
    static GameScreen game;

    @Test
    public void a_eachGamePlaysToItsEndAndOffersAnotherRound() throws Exception {
        game = Phone.mainMenu(false, true);
        Thread.sleep(400);
        for (int g = 0; g < 8; g++) {
            quickBattle(g);
            if (g == 7) { // both fighters are chosen: a strong one for the player, a weak one for the computer
                fighter(13);
                fighter(17);
            }
            rules();
            EffectPlayer p = panel();
            // The targets are read before play, to check the result against them afterwards.
            int goal = num(p, "goal"), need = num(p, "need");
            play(g, true);
            // choice 1 is a win. Test b reads 2 as a loss.
            int total = num(p, "total"), won = p.choice == 1 ? 1 : 0;
            // each game's result follows its rule from how it was played
            if (g == 0)
                assertEquals(total <= goal && goal - total < 10 ? 1 : 0, won);
            else if (g == 1)
                assertEquals(total >= goal ? 1 : 0, won);
            else if (g == 2)
                assertEquals(Math.abs(p.counts[0] - goal) + Math.abs(p.counts[1] - need) <= 1 ? 1 : 0, won);
            else if (g == 3)
                assertEquals(p.counts[0] == 10 ? 1 : 0, won);
            else if (g == 4)
                assertEquals(total > 0 ? 1 : 0, won);
            else if (g == 5) // the harvest is kept: its crops are counted per field
                assertTrue(p.choice == 3 && total == p.counts[0] + p.counts[1] + p.counts[2] + p.counts[3] + p.counts[4] + p.counts[5]);
            else if (g == 6)
                assertEquals(total >= need ? 1 : 0, won);
            else
                assertEquals(1, won);
            backToMenu();
        }
    }

    /** The battle goes to the better played side: standing still loses, fighting back wins the same match. */
    @Test
    public void b_theBattleGoesToTheBetterPlayedSide() throws Exception {
        quickBattle(7);
        fighter(16);
        fighter(16);
        rules();
        play(7, false);
        // Between equal fighters (16 against 16), standing still loses.
        assertEquals(2, panel().choice);
        Phone.waitForScreen(30, 8000);
        Phone.press(Phone.LEFT_SOFT); // again, with fresh fighters
        rules();
        play(7, true);
        assertEquals(1, panel().choice);
        backToMenu();
    }

    /** A tally after a tug of war (whose rival pulls left): down before any count takes nothing back. */
    @Test
    public void c_aTallyAfterATugOfWarStartsWithNothingToTakeBack() throws Exception {
        quickBattle(4);
        rules();
        play(4, true);
        backToMenu();
        quickBattle(2);
        rules();
        EffectPlayer p = panel();
        Phone.press(Phone.DOWN);
        int tick = num(p, "tick");
        // Once the tally has run on, the DOWN pressed before any count has taken nothing away.
        Phone.waitFor("the tally to go on", 5000, () -> num(p, "tick") > tick + 5);
        assertEquals(0, p.counts[0] + p.counts[1]);
        play(2, true);
        Phone.waitForScreen(30, 8000);
    }

    // ---------------------------------------------------------------- the player

    /** Quick battle from the main menu: mini-game g (0..7). */
    static void quickBattle(int g) throws Exception {
        pick(35);
        Phone.waitForScreen(35, 5000);
        Thread.sleep(400);
        // Games 0 to 7 need at most 8 DOWN presses.
        for (int i = 0; num(game, "selectedRow") != g; i++) {
            assertTrue(i < 8);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Declines 'again?' (30): back to the main menu. */
    static void backToMenu() throws Exception {
        Phone.waitForScreen(30, 8000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
        Thread.sleep(300);
    }

    /** Chooses the main menu's item id. */
    static void pick(int id) throws Exception {
        int[] ids = (int[]) Phone.get(game, "ids");
        for (int i = 0; ids[num(game, "selectedRow")] != id; i++) {
            // The search gives up after ids.length presses, so an absent id fails instead of
            // cycling.
            assertTrue("no item " + id, i < ids.length);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Chooses the unit kind on screen 42. */
    static void fighter(int kind) throws Exception {
        Phone.waitForScreen(42, 5000);
        Thread.sleep(600);
        int[] ids = (int[]) Phone.get(game, "ids");
        // selectedIndex is read after each RIGHT, with at most 25 presses.
        for (int i = 0; ids[num(game, "selectedIndex")] != kind; i++) {
            assertTrue("no fighter " + kind, i < 25);
            Phone.press(Phone.RIGHT);
            Thread.sleep(100);
        }
        Thread.sleep(200);
        Phone.press(Phone.FIRE);
    }

    /** Reads the rules (64) and starts the game (11). */
    static void rules() throws Exception {
        Phone.waitForScreen(64, 8000);
        // FIRE is pressed only after stateStep has passed 12.
        Phone.waitFor("the rules", 5000, () -> num(game, "stateStep") > 12);
        Phone.press(Phone.FIRE);
        started();
    }

    static void started() throws Exception {
        Phone.waitForScreen(11, 8000);
        // itemId 0 marks a game under way. playing() treats 19 as its end.
        Phone.waitFor("the game", 5000, () -> Phone.get(game, "panel") != null && panel().itemId == 0);
        Thread.sleep(300);
    }

    static EffectPlayer panel() throws Exception {
        return (EffectPlayer) Phone.get(game, "panel");
    }

    static int num(Object o, String field) throws Exception {
        // Going through Number accepts a field of any numeric type.
        return ((Number) Phone.get(o, field)).intValue();
    }

    static int[] ints(String field) throws Exception {
        return (int[]) Phone.get(panel(), field);
    }

    static void key(int code, boolean down) {
        if (down)
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        else
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A key held through this step (a held key repeats each step); 0 none. */
    static void push(int code) {
        if (code != 0)
            key(code, true);
    }

    static void tap(int code) throws Exception {
        // Held for one step, then released for one, so the game sees a single press.
        key(code, true);
        step();
        key(code, false);
        step();
    }

    static void step() throws Exception {
        Thread.sleep(GameState.tickMillis);
    }

    static boolean playing() throws Exception {
        // itemId 19 ends play even while the screen is still 11.
        return GameState.screenId == 11 && panel().itemId != 19;
    }

    /** Plays game g (0..7) to its end; well, or (the battle) standing still. */
    static void play(int g, boolean well) throws Exception {
        EffectPlayer p = panel();
        // In game 2, told counts the symbols already answered, so each one gets a single key
        // press.
        int told = 0;
        while (playing()) {
            int sel = num(p, "sel"), total = num(p, "total"), n = num(p, "n");
            int[] ox = ints("ox"), oy = ints("oy"), kind = ints("kind");
            if (g == 0) { // take the biggest number that fits, stop less than 10 below the target
                int left = num(p, "goal") - total, v = new int[] {5, 10, 20, 30, 40, 50}[ints("seq")[sel]];
                // For left 37 the best value is 30. FIRE only while that value is offered and cool
                // is still below wait - 4.
                int best = left >= 50 ? 50 : left >= 40 ? 40 : left >= 30 ? 30 : left >= 20 ? 20 : left >= 10 ? 10 : 5;
                if (left < 10)
                    Phone.press(Phone.DOWN);
                else if (v == best && num(p, "cool") < num(p, "wait") - 4)
                    tap(Phone.FIRE);
            } else if (g == 1) { // under the lowest treasure, away from rocks
                int x = num(p, "pick"), want = x;
                // The largest oy is the lowest item on screen. kind below 0 marks a rock.
                for (int i = 0, low = -1; i < n; i++)
                    if (kind[i] >= 0 && oy[i] > low) {
                        low = oy[i];
                        want = ox[i];
                    }
                for (int i = 0; i < n; i++)
                    if (kind[i] < 0 && oy[i] > 120 && Math.abs(ox[i] - x) < 26)
                        want = ox[i] < x ? x + 30 : x - 30;
                // Within 3 px of the target, no key is held.
                push(want > x + 3 ? Phone.RIGHT : want < x - 3 ? Phone.LEFT : 0);
            } else if (g == 2) { // count the two symbols as they come in
                int[] seq = ints("seq"), marks = ints("marks");
                while (told < sel) {
                    int k = seq[told++];
                    if (k == marks[0] || k == marks[1])
                        Phone.press(k == marks[0] ? Phone.LEFT : Phone.RIGHT);
                }
            } else if (g == 3) { // chase the nearest runaway, net it when over it
                int x = sel, y = num(p, "turn"), best = -1, bd = 1 << 20;
                for (int i = 0; i < n; i++) {
                    // >> 3 brings positions to the scale of sel and turn: ox 96 gives 12.
                    int d = Math.abs((ox[i] >> 3) - x) + Math.abs((oy[i] >> 3) - y);
                    if (kind[i] == num(p, "pick") && d < bd) {
                        bd = d;
                        best = i;
                    }
                }
                if (best >= 0) {
                    int tx = ox[best] >> 3, ty = oy[best] >> 3;
                    push(tx > x + 2 ? Phone.RIGHT : tx < x - 2 ? Phone.LEFT : 0);
                    push(ty > y + 2 ? Phone.DOWN : ty < y - 2 ? Phone.UP : 0);
                    if (bd < 10)
                        tap(Phone.FIRE);
                }
            } else if (g == 4) { // pull when the marker comes into the green zone
                // The marker moves 4 per step, in a direction set by turn. FIRE when its next
                // place is within 8 of pick and cool is 0.
                int next = sel + (num(p, "turn") == 0 ? 4 : -4);
                if (Math.abs(next - num(p, "pick")) <= 8 && num(p, "cool") == 0)
                    tap(Phone.FIRE);
            } else if (g == 5) { // reap the ripest green field
                int[] ripe = ints("ripe");
                int best = -1;
                for (int i = 0; i < 6; i++)
                    if (ripe[i] >= 750 && ripe[i] <= 1000 && (best < 0 || ripe[i] > ripe[best]))
                        best = i;
                if (best >= 0) {
                    // Fields sit in two rows of three. For best 4, press RIGHT until sel % 3 is 1,
                    // then DOWN from 1 to 4.
                    while (playing() && num(p, "sel") % 3 != best % 3)
                        Phone.press(Phone.RIGHT);
                    if (num(p, "sel") != best)
                        Phone.press(Phone.DOWN);
                    Phone.press(Phone.FIRE);
                }
            } else if (g == 6) { // the arrow towards the twin
                if (num(p, "wait") == 0)
                    Phone.press(new int[] {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT}[num(p, "dir")]);
            } else if (well) // guard what comes, strike back in reach, the special when charged
                fight();
            step();
        }
    }

    private static void fight() throws Exception {
        Combatant[] side = (Combatant[]) Phone.get(panel(), "side");
        Combatant me = side[0], cpu = side[1];
        int dist = Math.abs(cpu.x - me.x);
        boolean coming = cpu.act == Combatant.STRIKE || cpu.act == Combatant.SPECIAL;
        // Guard against a strike or special that reaches within 6 px of its range. Otherwise, when
        // idle, use the special 4 px inside its reach, or else move right or strike.
        if (coming && dist <= cpu.reach(cpu.act == Combatant.SPECIAL) + 6 && me.act == Combatant.IDLE && me.canGuard())
            tap(Phone.DOWN);
        else if (me.act == Combatant.IDLE && !coming)
            if (me.charged() && dist <= me.reach(true) - 4)
                tap(Phone.UP);
            else
                tap(dist > me.reach(false) - 2 ? Phone.RIGHT : Phone.FIRE);
    }
}
