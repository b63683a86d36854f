import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * The mini-games of screen 11, and the confirm burst of the selectors (draw).
 * Games: 0 Exact Sum, 1 Treasure Rain, 2 Tally, 3 Round-up, 4 Tug of War, 5 Harvest,
 * 6 Quick Match, 7 Battle; the lessons 9, 10 and 11 of the tutorial are gentle versions of
 * 7, 5 and 6 that show their rules first. Time runs in game steps, 25 a second at the normal pace.
 * frames: [1] GCUR net (2 frames), [2] EX burst (3), [3] BS (7) or R (6) symbols, [4] PUP bubble,
 * [19] HIL cell, [20] HIR pointer (2), [27]/[28] the sides' portraits, [29] small icon strip,
 * [30] UN units (6), [31] BA1 meter, [32] BA2/BH status bar (= icon); frameHeights[k] = frame height of k.
 * Result: choice 1 won (side 0 won), 0 lost (2: the battle lost), 3 harvest kept; score 0..100.
 */
public final class EffectPlayer {

    public int itemId, selectedIndex, choice, score, progress;
    public int[] counts = new int[6], unitKinds, frameHeights = new int[33];
    public Image icon;

    /**
     * SEC is steps per second. MAX is the room for moving things.
     */
    private static final int SEC = 25, MAX = 12;
    /** Frames per picture in frames[] (0: square frames stacked, as wide as the picture). */
    private static final byte[] STRIP = {1, 2, 3, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0, 6, 1, 1};
    private static final int[] SUM_VALUES = {5, 10, 20, 30, 40, 50};
    private static final int[] COLORS = {0xe03030, 0x30a0e0, 0xe0c020, 0x40c040, 0xc050e0, 0xf08020};
    /**
     * The eight directions run clockwise from up. The even indices (dir * 2) are up, right, down
     * and left.
     */
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1}, DY = {-1, -1, 0, 1, 1, 1, 0, -1};

    private final GameScreen owner;
    private Image[] fr;
    private int w, h, top, bot;
    /** The game (lessons use their game's number, with tut) and the state the games share. */
    private int game, tick, time, length, goal, total, need, lives, sel, turn, wait, cool, arg, dir, pick;
    private boolean tut, dialog, unitPics, sound;
    /** Keys come as one step each (a held key repeats): an arrow moves on for a few steps (push). */
    private int pushX, pushY, guardSteps;
    /** Moving things: place (1/8 px in the Round-up), speed, kind, value. */
    private int n;
    private final int[] ox = new int[MAX], oy = new int[MAX], vx = new int[MAX], vy = new int[MAX], kind = new int[MAX], val = new int[MAX];
    /** Bursts: place, points, age (shown while 1..15). */
    private final int[] bx = new int[4], by = new int[4], bv = new int[4], ba = new int[4];
    private int bn;
    private int[] seq, marks = new int[6], ripe = new int[6];
    private Combatant[] side;

    public EffectPlayer(GameScreen owner) {
        this.owner = owner;
    }

    /** Prepares a new game on a screen of w x h with the pictures loaded for it. */
    public void setup(int w, int h, Image[] frames) {
        this.w = w;
        this.h = h;
        fr = frames;
        // One instance runs every game, so everything the last one left behind is reset here.
        itemId = selectedIndex = choice = score = progress = 0;
        counts = new int[6];
        marks = new int[6];
        tick = time = length = total = need = lives = sel = turn = wait = cool = n = pick = bn = dir = 0;
        tut = dialog = unitPics = false;
        pushX = pushY = guardSteps = 0;
        ba[0] = ba[1] = ba[2] = ba[3] = 0;
        side = null;
        sound = true;
        for (int k = 0; k < 33; k++) {
            Image f = frames[k];
            // Frame height is the picture height divided by its frame count, or the width for a
            // strip of square frames. For example, 2 frames in a 40 px picture give 20.
            frameHeights[k] = f == null ? 0 : STRIP[k] == 0 ? f.getWidth() : f.getHeight() / STRIP[k];
        }
        icon = frames[32];
        top = icon != null ? frameHeights[32] : MenuScreen.lineHeight + 6;
        // bot is the lowest row of play, 2 px above the owner's bar.
        bot = h - owner.barHeight - 2;
    }

    // ---------------------------------------------------------------- the games' setups

    /** Exact Sum (b 0) or Treasure Rain (b 1..3 bubbles): a = the target, 100..199. */
    public void play(int a, int b) {
        goal = a;
        lives = b;
        if (b == 0) {
            game = 0;
            seq = shuffle(6);
            length = 45 * SEC;
            // wait is the number of steps per turn of the wheel.
            wait = 9;
        } else {
            game = 1;
            pick = w >> 1;
            length = 40 * SEC;
            if (MenuScreen.mode != 35) // an event: R (6 frames) was loaded, not BS
                setStrip(6);
        }
    }

    /** Tally: the two slots holding 10..27 are the symbols to count and how often they come. */
    public void setValues(int[] v) {
        game = 2;
        int a = -1, b = -1;
        for (int i = 0; i < 6; i++)
            if (v[i] > 0)
                if (a < 0)
                    a = i;
                else
                    b = i;
        marks[0] = a;
        marks[1] = b;
        goal = v[a];
        need = v[b];
        // The first goal places get a, the next need places get b, and the extra half are other
        // symbols. For example, goal 10 and need 12 give 33 symbols, 11 of them others.
        int[] order = shuffle(goal + need + (goal + need) / 2);
        seq = new int[order.length];
        for (int i = 0; i < seq.length; i++) {
            int o = order[i];
            seq[i] = o < goal ? a : o < goal + need ? b : other(a, b);
        }
        // One symbol comes every 13 steps, plus 4 s for the last ones to fly off.
        length = seq.length * 13 + 4 * SEC;
    }

    /** Round-up: the slot holding 5..13 says how many of its kind (unitKinds: unit or -1) to catch. */
    public void setupRoundUp(int[] v) {
        game = 3;
        for (int i = 0; i < 6; i++)
            if (v[i] > 0) {
                need = v[i];
                unitPics = unitKinds != null && unitKinds[i] >= 0;
                // If more than one slot is above 0, the last one is used.
                pick = unitPics ? unitKinds[i] : i;
            }
        length = 45 * SEC;
        sel = w >> 1;
        turn = (top + bot) >> 1;
        for (n = 0; n < 9; n++) {
            // << binds after +, so the whole place is in 1/8 px.
            ox[n] = 10 + random(w - 20) << 3;
            oy[n] = top + 12 + random(bot - top - 24) << 3;
            // The first four are the kind to catch, and the other five are random other kinds.
            kind[n] = n < 4 ? pick : other(pick, pick);
        }
    }

    /** Tug of War: the knot may run a/2 px either way; the rival pulls towards dir; c the best score. */
    public void setRange(int a, int b, int c) {
        game = 4;
        arg = a;
        dir = b;
        goal = c;
        length = 30 * SEC;
        // The green zone's centre is 20..79 on the 0..100 meter.
        pick = 20 + random(60);
    }

    /** Harvest: a steps (times 2) of play, b crows, share c % (shown, it is used after the game). */
    public void setupHarvest(int a, int b, int c) {
        game = 5;
        length = a * 2;
        arg = c;
        setStrip(6); // R
        seq = new int[6];
        for (int i = 0; i < 6; i++) {
            // At 4..7 a step from 0, a field is ripe after 86..150 steps.
            seq[i] = 4 + random(4); // ripening a step: ripe at 600..1000, rotten at 1300
            ripe[i] = random(500);
        }
        for (n = 0; n < b && n < MAX; n++) { // crows: start x, field (-1 none), timer
            ox[n] = random(w);
            kind[n] = -1;
            // The first flight starts after 60..119 steps.
            val[n] = 60 + random(60);
        }
    }

    /** The Harvest lesson: the crows are slow and nothing rots. */
    public void setupHarvestLesson(int a, int b, int c) {
        tut = true;
        setupHarvest(a, b, c);
    }

    /** Quick Match: six rounds of t[i] * 5 * a / 100 steps each (a 0: no limit), s of them to win. */
    public void start(int a, int[] t, int s) {
        game = 6;
        arg = a;
        seq = t;
        need = s;
        nextRound();
    }

    /** The Quick Match lesson: no time limit, and a wrong arrow may be tried again. */
    public void start(int a) {
        tut = true;
        // Zero times make the limit 0, which means no time limit, and one match wins.
        start(a, new int[6], 1);
    }

    /** The Battle: the player's side is moves[1] when l (the computer's side attacked), else moves[0]. */
    public void start(Combatant[] moves, boolean l) {
        duel(moves[l ? 1 : 0], moves[l ? 0 : 1], false);
    }

    /** The Battle lesson: moves[0] is the player's; the computer is slow, weak and cannot win. */
    public void start(Combatant[] moves) {
        tut = true;
        duel(moves[0], moves[1], true);
    }

    private void duel(Combatant a, Combatant b, boolean gentle) {
        game = 7;
        side = new Combatant[] {a, b};
        a.panel = b.panel = this;
        // The player stands at a quarter of the width facing right. Only the computer's side can
        // be gentle.
        a.enter(w / 4, 1, false, false);
        b.enter(w - w / 4, -1, true, gentle);
        length = 60 * SEC;
    }

    /** Runs the game: its clock and soft keys; a lesson shows its rules first. */
    public void begin() {
        time = length;
        if (tut) {
            dialog = true;
            owner.showDialog(-10 - game % 6, owner.getString(159 + game), owner.getString(182 + game), false);
        } else
            softKeys();
    }

    private void setStrip(int frames) {
        // The symbol strip holds 6 frames when R is loaded instead of BS's 7.
        frameHeights[3] = fr[3] == null ? 0 : fr[3].getHeight() / frames;
    }

    // ---------------------------------------------------------------- one step of play

    /**
     * One game step with the keys pressed in it (each press counts once; a held key repeats);
     * true when they were used.
     */
    public boolean handleInput(boolean l, boolean r, boolean u, boolean d, boolean ok, boolean fire) {
        if (fr == null || selectedIndex > 0)
            return false;
        // Bursts age here, so they also fade behind a lesson's text and the result.
        for (int i = 0; i < 4; i++)
            if (ba[i] > 0 && ++ba[i] > 15)
                ba[i] = 0;
        if (dialog) { // a lesson's rules: FIRE turns the pages, then starts the game
            MenuPanel text = owner.bodyPainter;
            text.update();
            if (!ok && !fire)
                return false;
            if (text.pageIndex < text.pages.length)
                text.pageIndex++;
            else {
                dialog = false;
                MenuScreen.activeIndex = MenuScreen.NONE_SELECTED;
                softKeys();
            }
            return true;
        }
        if (itemId == 19) { // the result is shown; Back does not pause here
            // The result closes by itself after 3 s. OK only closes it after half a second, so
            // that a key still held from play does not skip it.
            if (++wait > 3 * SEC || wait > SEC / 2 && (ok || fire))
                selectedIndex = 1;
            return ok || fire;
        }
        if (tut && fire && MenuScreen.mode == 49 && !owner.fromLessonMenu) { // 'Skip' in the lesson sequence
            end(true, 100);
            return true;
        }
        // From here on, FIRE and OK act alike.
        ok |= fire;
        tick++;
        // This gives five ticks, at 4, 3, 2, 1 and 0 s left.
        if (length > 0 && --time < 5 * SEC && time % SEC == 0 && time >= 0)
            sound(84, 40); // the last seconds tick
        // an arrow pushes on for 6 steps, so that taps move and held (repeating) keys glide
        if (l || r) {
            pushX = r ? 6 : -6;
        } else
            pushX -= pushX > 0 ? 1 : pushX < 0 ? -1 : 0;
        if (u || d)
            pushY = d ? 6 : -6;
        else
            pushY -= pushY > 0 ? 1 : pushY < 0 ? -1 : 0;
        // Down keeps the guard up for 8 steps after its last repeat, so a held key stays guarding
        // between repeats.
        if (d)
            guardSteps = 8;
        else if (guardSteps > 0)
            guardSteps--;
        switch (game) {
        case 0:
            return stepSum(ok, d);
        case 1:
            stepRain(pushX < 0, pushX > 0);
            break;
        case 2:
            return stepTally(l, r, ok | d);
        case 3:
            stepRoundUp(pushX < 0, pushX > 0, pushY < 0, pushY > 0, ok);
            break;
        case 4:
            stepTug(ok);
            break;
        case 5:
            return stepHarvest(l, r, u, d, ok);
        case 6:
            return stepMatch(l, r, u, d);
        default:
            stepDuel(pushX < 0, pushX > 0, guardSteps > 0, ok, u);
        }
        // The games that return their own result above do not get here.
        return ok || l || r || u || d;
    }

    /** Exact Sum: FIRE takes the value on the wheel, down stops; past the target loses. */
    private boolean stepSum(boolean take, boolean stop) {
        if (++cool >= wait) {
            cool = 0;
            sel = (sel + 1) % 6;
        }
        if (take) {
            int v = SUM_VALUES[seq[sel]];
            total += v;
            // turn counts the takes, and the game ends at 6 because marks holds six.
            marks[turn++] = seq[sel];
            burst(w >> 1, (top + bot) / 2 - 10, v, true);
            // This gives 9 steps after one take, 8 after two, 7 after four and never fewer than 5.
            wait = Math.max(5, 9 - turn / 2); // the wheel turns faster after each take
        }
        progress = Math.min(100, total * 100 / goal);
        if (total > goal)
            end(false, 0);
        else if (stop || turn == 6 || time <= 0)
            end(goal - total < 10, 100 - (goal - total));
        return take || stop;
    }

    /** Treasure Rain: catch the falling treasures up to the target; a rock bursts a bubble. */
    private void stepRain(boolean l, boolean r) {
        pick = Math.max(14, Math.min(w - 14, pick + (r ? 4 : 0) - (l ? 4 : 0)));
        if (--cool <= 0 && n < MAX) {
            // A new thing falls every 16 steps, coming down to every 8 after 1200 steps.
            cool = 16 - Math.min(8, tick / 150);
            int k = random(10) < 7 ? random(6) : -1; // -1 a rock
            ox[n] = 10 + random(w - 20);
            oy[n] = top;
            // Falling speed is 2..3 px, plus 1 px per 400 steps played.
            vy[n] = 2 + tick / 400 + random(2);
            kind[n] = k;
            // A treasure is worth 5..30. A rock gets 0.
            val[n++] = (k + 1) * 5;
        }
        int y = bot - 18;
        // The loop runs backwards because remove moves the last thing into slot i, and that thing
        // has already been stepped.
        for (int i = n; --i >= 0; ) {
            oy[i] += vy[i];
            // The catch band is from 6 px above to 7 px below the bucket line, within 18 px either
            // side.
            if (oy[i] >= y - 6 && oy[i] < y + 8 && Math.abs(ox[i] - pick) < 18) {
                burst(ox[i], y - 10, kind[i] < 0 ? 0 : val[i], kind[i] >= 0);
                if (kind[i] >= 0)
                    total += val[i];
                else if (lives > 0)
                    lives--;
                else
                    end(false, total * 100 / goal);
                remove(i);
            } else if (oy[i] > bot)
                remove(i);
        }
        progress = Math.min(100, total * 100 / goal);
        if (total >= goal)
            end(true, 100);
        else if (time <= 0)
            end(false, progress);
    }

    /** Tally: left and right count the two symbols as they fly past; down or FIRE takes one back. */
    private boolean stepTally(boolean a, boolean b, boolean undo) {
        if (sel < seq.length && tick % 13 == 1 && n < MAX) {
            ox[n] = w + 12;
            // Three lanes.
            oy[n] = top + 22 + random(3) * ((bot - top - 96) / 2);
            kind[n++] = seq[sel++];
        }
        for (int i = n; --i >= 0; )
            if ((ox[i] -= 3) < -12)
                remove(i);
        if (a || b) {
            // dir remembers the side counted last, and an undo takes from that side.
            dir = a ? 0 : 1;
            counts[dir]++;
            sound(a ? 67 : 71, 60);
        } else if (undo && counts[dir] > 0)
            counts[dir]--;
        progress = sel * 100 / seq.length;
        if (time <= 0 || sel == seq.length && n == 0) {
            int err = Math.abs(counts[0] - goal) + Math.abs(counts[1] - need);
            // One wrong count still wins. Each wrong count costs 10, so an error of 3 scores 70.
            end(err <= 1, 100 - err * 10);
        }
        return a || b || undo;
    }

    /** Round-up: the net follows the arrows; FIRE catches what is under it. */
    private void stepRoundUp(boolean l, boolean r, boolean u, boolean d, boolean net) {
        sel = Math.max(8, Math.min(w - 8, sel + (r ? 3 : 0) - (l ? 3 : 0)));
        turn = Math.max(top + 8, Math.min(bot - 8, turn + (d ? 3 : 0) - (u ? 3 : 0)));
        // << binds after -, so these are the field bounds in 1/8 px, 8 or 10 px in from the edges.
        int left = 8 << 3, right = w - 8 << 3, up = top + 10 << 3, down = bot - 10 << 3, targets = 0;
        for (int i = 0; i < n; i++) {
            int dx = ox[i] - (sel << 3), dy = oy[i] - (turn << 3);
            if (kind[i] == pick) {
                targets++;
                // Within 40 px of the net, counted as x plus y distance, a thing to catch runs
                // diagonally away at 14/8 px a step.
                if (Math.abs(dx) + Math.abs(dy) < 40 << 3) { // the runaways flee the net
                    vx[i] = dx > 0 ? 14 : -14;
                    vy[i] = dy > 0 ? 14 : -14;
                }
            }
            // Every 30 steps, each thing at its own phase gets a new random speed of -10..10,
            // which also ends a flight.
            if ((tick + i * 7) % 30 == 0) {
                vx[i] = random(21) - 10;
                vy[i] = random(21) - 10;
            }
            ox[i] += vx[i];
            oy[i] += vy[i];
            // A thing bounces off the bounds and is then clamped inside them.
            if (ox[i] <= left || ox[i] >= right)
                vx[i] = -vx[i];
            if (oy[i] <= up || oy[i] >= down)
                vy[i] = -vy[i];
            ox[i] = Math.max(left, Math.min(right, ox[i]));
            oy[i] = Math.max(up, Math.min(down, oy[i]));
        }
        if (cool > 0)
            cool--;
        else if (net) {
            // A cast waits 8 steps before the next. The net is drawn in frame 1 for the first 4 of
            // them.
            cool = 8;
            // A cast catches the nearest thing within 14 px.
            int best = -1, bd = 14 << 3;
            for (int i = 0; i < n; i++) {
                int dd = Math.abs(ox[i] - (sel << 3)) + Math.abs(oy[i] - (turn << 3));
                if (dd < bd) {
                    bd = dd;
                    best = i;
                }
            }
            if (best >= 0) {
                boolean correct = kind[best] == pick;
                burst(sel, turn, correct ? 1 : 0, correct);
                if (correct)
                    total++;
                else
                    time -= 3 * SEC; // a wrong catch costs time
                // it goes, and another one comes in at an edge
                kind[best] = targets <= 3 ? pick : other(pick, pick);
                ox[best] = random(2) == 0 ? left : right;
            }
        }
        progress = total * 100 / need;
        if (total >= need || time <= 0) {
            // counts[0] is the catch in tenths of need, 0..10.
            counts[0] = Math.min(10, total * 10 / need);
            end(total >= need, progress);
        }
    }

    /** Tug of War: FIRE pulls when the marker is in the green zone and slips outside it. */
    private void stepTug(boolean pull) {
        // At 4 a step, the marker crosses the meter in 25 steps.
        sel += turn == 0 ? 4 : -4; // the marker sweeps the meter 0..100
        if (sel >= 100 || sel <= 0)
            turn ^= 1;
        // total is in 1/16 px, and a positive total pulls the knot left. The rival's force is 4 +
        // tick / 150, so 9 after 30 s.
        total += dir * (4 + tick / 150); // the rival pulls harder and harder (1/16 px a step)
        if (cool > 0)
            cool--;
        else if (pull) {
            cool = 4;
            if (Math.abs(sel - pick) <= 12) {
                // A pull in the zone gains 14 px. A pull outside it slips back 3 px.
                total += 14 << 4;
                // Zone centres of 12..88 keep the 25-wide zone on the meter.
                pick = 12 + random(77);
                burst(w >> 1, (top + bot) / 2 - 16, 0, true);
            } else
                total -= 3 << 4;
        }
        // The end lies a/2 px away in 1/16 px, so a = 80 gives 640.
        int half = arg << 3;
        // This maps -half..half to 0..goal, so a centred knot gives goal / 2.
        progress = Math.max(0, Math.min(goal, (total + half) * goal / (half << 1)));
        if (total >= half || total <= -half || time <= 0)
            end(total > 0, progress);
    }

    /** Harvest: the arrows choose a field, FIRE reaps it; the crows eat ripe fields. */
    private boolean stepHarvest(boolean l, boolean r, boolean u, boolean d, boolean reap) {
        if (l || r)
            sel = sel / 3 * 3 + (sel % 3 + (r ? 1 : 2)) % 3;
        if (u || d)
            sel = (sel + 3) % 6;
        for (int i = 0; i < 6; i++)
            if ((ripe[i] += seq[i]) > 1300)
                ripe[i] = tut ? 1300 : 0; // rotten
        if (reap) {
            // Unripe fields give 0..2, ripe ones 4..8 (850 gives 6), and over 1000 gives 2.
            int v = ripe[sel], gain = v < 600 ? v / 200 : v <= 1000 ? 4 + (v - 600) / 100 : 2;
            counts[sel] += gain;
            total += gain;
            ripe[sel] = 0;
            burst(sel % 3 * (w / 3) + w / 6, top + 4 + sel / 3 * ((bot - top - 8) / 2) + 20, gain, gain >= 4);
        }
        for (int c = 0; c < n; c++) { // crows
            if (kind[c] >= 0 && ripe[kind[c]] < 600)
                kind[c] = -1; // reaped before it came
            // val is each crow's timer.
            if (--val[c] > 0)
                continue;
            if (kind[c] < 0) {
                int best = -1;
                for (int i = 0; i < 6; i++)
                    if (ripe[i] >= 600 && (best < 0 || ripe[i] > ripe[best]) && !aimed(i))
                        best = i;
                kind[c] = best;
                // Its flight time must match the span that drawHarvest uses.
                val[c] = best < 0 ? 10 : tut ? 100 : 45; // its flight
            } else {
                ripe[kind[c]] = 0; // eaten
                kind[c] = -1;
                val[c] = (tut ? 120 : 40) + random(40);
                sound(40, 80);
            }
        }
        // 150 points is full progress.
        progress = Math.min(100, total * 100 / 150);
        if (time <= 0)
            end(total > 0, progress);
        return l || r || u || d || reap;
    }

    private boolean aimed(int field) {
        for (int c = 0; c < n; c++)
            if (kind[c] == field)
                return true;
        return false;
    }

    /** Quick Match: the arrow towards the twin of the middle symbol, before the bar runs out. */
    private boolean stepMatch(boolean l, boolean r, boolean u, boolean d) {
        // The same order as dir.
        int key = u ? 0 : r ? 1 : d ? 2 : l ? 3 : -1;
        if (wait > 0) { // the pause between rounds
            if (--wait > 0)
                return false;
            if (++turn < 6)
                nextRound();
            else
                end(tut || total >= need, total * 100 / 6);
            return false;
        }
        // For example, t 20 with a 100 gives 100 steps, or 4 s. A limit of 0 never times out.
        int limit = seq[turn] * 5 * arg / 100;
        // Timing out counts as a wrong answer, because key -1 never equals dir.
        if (key >= 0 || limit > 0 && ++cool >= limit) {
            boolean right = key == dir;
            // In the lesson, a wrong arrow only shows the hint.
            if (right || !tut) {
                marks[turn] = right ? 1 : 2;
                if (right)
                    total++;
                int s = cell() + 10;
                burst((w >> 1) + DX[dir * 2] * s, (top + bot) / 2 + DY[dir * 2] * s, 0, right);
                wait = 15;
            } else
                pick = 1; // the lesson points at the twin
        }
        progress = total * 100 / 6;
        return key >= 0;
    }

    private void nextRound() {
        cool = pick = 0;
        dir = random(4); // up, right, down, left
        goal = random(6); // the middle symbol; kind[0..3] the four around it
        for (int i = 0; i < 4; i++) {
            int k = goal;
            // The slot at dir keeps the middle symbol. Each other slot differs from it and from
            // the slots before it, so all four are different.
            while (i != dir && (k == goal || used(k, i)))
                k = random(6);
            kind[i] = k;
        }
    }

    private boolean used(int k, int upTo) {
        for (int i = 0; i < upTo; i++)
            if (kind[i] == k)
                return true;
        return false;
    }

    /** Battle: left/right walk, FIRE strikes, down guards, up lets the charged special go. */
    private void stepDuel(boolean l, boolean r, boolean d, boolean strike, boolean special) {
        Combatant me = side[0], cpu = side[1];
        me.step(cpu, l ? 1 : 0, r ? 1 : 0, d, strike, special, 12, w - 12);
        cpu.think(me, 12, w - 12);
        for (int i = 0; i < 2; i++)
            side[i].x = Math.max(12, Math.min(w - 12, side[i].x));
        progress = me.hp * 100 / Math.max(1, me.get(19));
        if (me.hp <= 0 || cpu.hp <= 0 || time <= 0) {
            // at the end of the time the healthier side (by share of its health) wins; a lesson is won
            boolean won = cpu.hp <= 0 || tut || me.hp > 0 && me.hp * cpu.get(19) >= cpu.hp * me.get(19);
            me.leave();
            cpu.leave();
            end(won, progress);
            // A lost battle is reported as 2, not end's 0.
            choice = won ? 1 : 2;
        }
    }

    /** Ends the game: the result shows for a while, then state 51 takes it. */
    private void end(boolean won, int s) {
        // Only the first end counts.
        if (itemId == 19)
            return;
        choice = won ? game == 5 ? 3 : 1 : 0;
        score = Math.max(0, Math.min(100, s));
        itemId = 19;
        wait = 0;
        owner.setOptions(3, -1, -1, false); // OK goes on; Back does not pause here
        sound(won ? 76 : 52, 300);
    }

    /** A burst at (x, y) with the points v (0 none); good picks its tone. */
    void burst(int x, int y, int v, boolean good) {
        bx[bn] = x;
        by[bn] = y;
        bv[bn] = v;
        ba[bn] = 1;
        // There are four slots used in turn, so a fifth burst replaces the oldest.
        bn = (bn + 1) & 3;
        sound(good ? 79 : 48, 60);
    }

    /** A hit (or miss, dmg 0) of the battle at x. */
    void struck(int x, int dmg, boolean landed) {
        burst(x, bot - 36, dmg, landed);
    }

    // ---------------------------------------------------------------- drawing

    public void paint(Graphics g) {
        if (fr == null)
            return;
        g.setClip(0, 0, w, h);
        g.setColor(game == 5 ? 0x4a6a2a : game == 7 ? 0x303848 : 0x1c2c40);
        g.fillRect(0, 0, w, h);
        g.setColor(0x101010);
        g.fillRect(0, bot + 1, w, h - bot);
        int cx = w >> 1, cy = (top + bot) >> 1;
        switch (game) {
        case 0:
            drawSum(g, cx, cy);
            break;
        case 1:
            for (int i = 0; i < n; i++)
                if (kind[i] >= 0)
                    symbol(g, kind[i], ox[i], oy[i]);
                else
                    ball(g, ox[i], oy[i], 7, 0x808080);
            int y = bot - 18;
            if (lives > 0) {
                g.setColor(0x80c0ff);
                g.drawArc(pick - 22, y - 18, 44, 36, 0, 180);
            }
            g.setColor(0x8a5a20);
            g.fillTriangle(pick - 16, y, pick + 16, y, pick + 10, y + 12);
            g.fillTriangle(pick - 16, y, pick - 10, y + 12, pick + 10, y + 12);
            for (int i = 0; i < lives; i++)
                bubble(g, 10 + i * 16, bot - 8);
            break;
        case 2:
            g.setColor(0x2c3c50);
            g.fillRect(0, top + 8, w, bot - top - 64);
            for (int i = 0; i < n; i++)
                symbol(g, kind[i], ox[i], oy[i]);
            for (int i = 0; i < 2; i++) {
                int x = i == 0 ? w / 4 : w - w / 4;
                symbol(g, marks[i], x, bot - 38);
                text(g, (i == 0 ? "< " : "") + counts[i] + (i == 0 ? "" : " >"), x - 24, bot - 22, 48);
            }
            break;
        case 3:
            for (int i = 0; i < n; i++)
                creature(g, kind[i], ox[i] >> 3, oy[i] >> 3);
            if (!frame(g, 1, cool > 4 ? 1 : 0, sel, turn, 0)) {
                g.setColor(cool > 4 ? 0xffff00 : 0xffffff);
                g.drawArc(sel - 12, turn - 12, 24, 24, 0, 360);
            }
            break;
        case 4:
            drawTug(g, cx, cy);
            break;
        case 5:
            drawHarvest(g);
            break;
        case 6:
            drawMatch(g, cx, cy);
            break;
        default:
            drawDuel(g);
        }
        for (int i = 0; i < 4; i++)
            if (ba[i] > 0) {
                // Ages 1..4, 5..9 and 10..15 show frames 0, 1 and 2.
                if (!frame(g, 2, Math.min(2, ba[i] / 5), bx[i], by[i], 0)) {
                    g.setColor(bv[i] > 0 || game == 4 ? 0xffe040 : 0xff4020);
                    int r = 4 + ba[i];
                    g.drawArc(bx[i] - r, by[i] - r, r * 2, r * 2, 0, 360);
                }
                if (bv[i] > 0 && game != 3)
                    text(g, (game == 7 ? "-" : "+") + bv[i], bx[i] + 6, by[i] - 10 - ba[i]);
            }
        hud(g, 0);
        if (itemId == 19)
            drawResult(g, cx, cy);
        if (dialog) {
            owner.paintScreen(g);
            if (icon != null) // the status bar shows under the lesson's text
                hud(g, h - h / 5 - top - 2);
        }
        g.setClip(0, 0, w, h);
    }

    private void drawSum(Graphics g, int cx, int cy) {
        int s = cell();
        for (int k = -1; k <= 1; k++) {
            // The + 6 keeps the index for k = -1 from going negative.
            int v = seq[(sel + 6 + k) % 6], y = cy - 10 + k * (s + 6);
            g.setColor(k == 0 ? 0xf0e0a0 : 0x506070);
            g.fillRect(cx - s, y - s / 2, s * 2, s);
            symbol(g, v, cx - s / 2, y);
            text(g, "" + SUM_VALUES[v], cx + 2, y - MenuScreen.lineHeight / 2);
        }
        g.setColor(0xffffff);
        g.drawRect(cx - s - 2, cy - 10 - s / 2 - 2, s * 2 + 3, s + 3);
        pointer(g, cx - s - 12, cy - 10, 0, 0);
        for (int i = 0; i < turn; i++)
            small(g, marks[i], 10 + i * 16, bot - 10);
    }

    private void drawTug(Graphics g, int cx, int cy) {
        // The knot moves total / 16 px left, and the lines at ±arg / 2 px are where stepTug ends
        // the game.
        int half = arg >> 1, knot = cx - (total >> 4);
        g.setColor(0x806030);
        g.fillRect(16, cy - 2, w - 32, 4);
        g.setColor(0xffffff);
        g.drawLine(cx, cy - 14, cx, cy + 14);
        g.setColor(0x40c040);
        g.drawLine(cx - half, cy - 10, cx - half, cy + 10);
        g.setColor(0xe04040);
        g.drawLine(cx + half, cy - 10, cx + half, cy + 10);
        ball(g, knot, cy, 6, 0xe02020);
        person(g, 0, 14, cy + 30);
        person(g, 1, w - 14, cy + 30);
        int mx = (w - 100) >> 1, my = bot - 24, mh = Math.max(10, frameHeights[31]);
        if (fr[31] != null)
            g.drawRegion(fr[31], 0, 0, Math.min(100, fr[31].getWidth()), frameHeights[31], Sprite.TRANS_NONE, mx, my, 20);
        else {
            g.setColor(0x404040);
            g.fillRect(mx, my, 100, mh);
        }
        g.setColor(0x30d030);
        // 25 px wide, matching the |sel - pick| <= 12 test.
        g.fillRect(mx + pick - 12, my, 25, mh);
        g.setColor(0xffffff);
        g.fillRect(mx + sel - 1, my - 3, 3, mh + 6);
        pointer(g, mx + sel, my - 12, 1, cool > 0 ? 1 : 0);
    }

    private void drawHarvest(Graphics g) {
        int fw = w / 3, fh = (bot - top - 8) / 2;
        for (int i = 0; i < 6; i++) {
            int x = i % 3 * fw, y = top + 4 + i / 3 * fh, v = ripe[i];
            int mh = Math.max(6, Math.min(10, frameHeights[31])), my = y + fh - mh - 8;
            g.setColor(0x6a4a2a);
            g.fillRect(x + 3, y + 3, fw - 6, fh - 6);
            if (v >= 300)
                symbol(g, i, x + fw / 2, y + (fh - mh) / 2);
            g.setColor(0x303030);
            g.fillRect(x + 7, my, fw - 14, mh);
            g.setColor(v < 600 ? 0xd0c040 : v <= 1000 ? 0x30e030 : 0xd03030);
            g.fillRect(x + 7, my, (fw - 14) * Math.min(1000, v) / 1000, mh);
            if (i == sel) {
                g.setColor(0xffffff);
                g.drawRect(x + 1, y + 1, fw - 3, fh - 3);
                g.drawRect(x + 2, y + 2, fw - 5, fh - 5);
            }
        }
        for (int c = 0; c < n; c++) { // the crows fly from the top edge to their field
            int f = kind[c], x = ox[c], y = top + 6;
            if (f >= 0) {
                // t counts down from span to 0, so the crow moves from its start at the top to the
                // field's centre.
                int t = Math.max(0, val[c]), span = tut ? 100 : 45, fx = f % 3 * fw + fw / 2, fy = top + 4 + f / 3 * fh + fh / 2;
                x = fx + (x - fx) * t / span;
                y = fy + (y - fy) * t / span;
            }
            g.setColor(0x101010);
            g.drawLine(x - 7, y - 4 + (tick >> 2 & 1) * 3, x, y);
            g.drawLine(x, y, x + 7, y - 4 + (tick >> 2 & 1) * 3);
            g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
        }
    }

    private void drawMatch(Graphics g, int cx, int cy) {
        int s = cell();
        if (!frame(g, 19, 0, cx, cy, 0)) {
            g.setColor(0xf0e0a0);
            g.fillRect(cx - s / 2, cy - s / 2, s, s);
        }
        symbol(g, goal, cx, cy);
        for (int i = 0; i < 4; i++) {
            int x = cx + DX[i * 2] * (s + 10), y = cy + DY[i * 2] * (s + 10);
            g.setColor(0x506070);
            g.fillRect(x - s / 2, y - s / 2, s, s);
            symbol(g, kind[i], x, y);
            if (i == dir && (pick > 0 || wait > 0)) {
                g.setColor(0xffff00);
                g.drawRect(x - s / 2 - 2, y - s / 2 - 2, s + 3, s + 3);
                if (pick > 0)
                    pointer(g, x - s / 2 - 10, y, 0, 1);
            }
        }
        // turn reaches 6 after the last round while this is still drawn.
        int limit = seq[Math.min(5, turn)] * 5 * arg / 100;
        if (limit > 0)
            meter(g, cx - 50, bot - 12, 100, wait > 0 ? 0 : 100 - cool * 100 / limit);
        for (int i = 0; i < 6; i++) {
            g.setColor(marks[i] == 1 ? 0x30e030 : marks[i] == 2 ? 0xe03030 : 0x808080);
            g.fillArc(cx - 42 + i * 14, bot - 26, 8, 8, 0, 360);
        }
    }

    private void drawDuel(Graphics g) {
        int ground = bot - 6;
        g.setColor(0x504030);
        g.fillRect(0, ground, w, bot - ground + 1);
        for (int i = 0; i < 2; i++) {
            Combatant c = side[i];
            boolean busy = c.act == Combatant.STRIKE || c.act == Combatant.SPECIAL;
            g.setColor(c.color()); // the side's colour on the ground under it
            g.fillRect(c.x - 10, ground + 1, 20, 3);
            person(g, i, c.x + (c.act == Combatant.RECOVER ? c.face * 4 : 0), ground - (busy ? 3 : 0));
            if (c.act == Combatant.GUARD) {
                g.setColor(0xc0c0ff);
                g.fillRect(c.x + c.face * 14 - 2, ground - 30, 4, 24);
            }
            if (c.act == Combatant.SPECIAL || c.charged()) {
                g.setColor((tick & 2) == 0 ? 0xffff60 : 0xff8000);
                g.drawArc(c.x - 18, ground - 40, 36, 40, 0, 360);
            }
            if (busy) {
                g.setColor(0xffffff);
                // The line grows as the wind-up timer runs down.
                g.drawLine(c.x, ground - 20, c.x + c.face * c.reach(c.act == Combatant.SPECIAL) * (16 - c.timer) / 16, ground - 18);
            }
        }
    }

    /** The status bar: its picture (icon), the game's numbers and time left over it, at y. */
    private void hud(Graphics g, int y) {
        g.setClip(0, y, w, top);
        if (icon != null)
            for (int x = 0; x < w; x += icon.getWidth())
                g.drawImage(icon, x, y, 20);
        else {
            g.setColor(0x0c1824);
            g.fillRect(0, y, w, top);
        }
        int ty = y + (top - MenuScreen.lineHeight) / 2;
        if (game == 7) {
            for (int i = 0; i < 2; i++) {
                Combatant c = side[i];
                int x = i == 0 ? 2 : w / 2 + 2, bw = w / 2 - 30;
                text(g, i == 0 ? "1UP" : "CPU", x, ty);
                meter(g, x + 24, y + 2, bw, c.hp * 100 / Math.max(1, c.get(19)));
                g.setColor(0xffd020);
                g.fillRect(x + 24, y + top - 5, bw * c.charge / Math.max(1, c.get(22)), 2);
            }
        } else {
            String s = game == 0 || game == 1 ? total + "/" + goal : game == 3 || game == 6 ? total + "/" + need : game == 5 ? total + "  " + arg + "%" : "";
            int x = 4;
            if (game == 3) {
                creature(g, pick, 10, y + top / 2);
                x = 20;
            }
            text(g, s, x, ty);
            if (length > 0 && !(game == 6 && arg == 0)) {
                // Seconds are rounded up: 26 steps show 2 and 25 show 1.
                String t = "" + Math.max(0, (time + SEC - 1) / SEC);
                text(g, t, w - 4 - owner.textWidth(t, 0), ty);
            }
        }
        // A Quick Match without a time limit shows no clock.
        if (length > 0 && !(game == 6 && arg == 0)) {
            g.setColor(0xffffff);
            g.fillRect(0, y + top - 2, w * Math.max(0, time) / length, 1);
        }
        g.setClip(0, 0, w, h);
    }

    private void drawResult(Graphics g, int cx, int cy) {
        boolean won = choice == 1 || choice == 3;
        g.setColor(0);
        g.fillRect(cx - 40, cy - 34, 80, 68);
        g.setColor(won ? 0x30e030 : 0xe03030);
        g.drawRect(cx - 40, cy - 34, 79, 67);
        if (won) {
            g.fillTriangle(cx - 20, cy - 6, cx - 12, cy - 12, cx - 6, cy + 10);
            g.fillTriangle(cx - 12, cy + 4, cx + 20, cy - 24, cx - 6, cy + 10);
        } else
            for (int k = -2; k <= 2; k++) {
                g.drawLine(cx - 16 + k, cy - 24, cx + 16 + k, cy + 8);
                g.drawLine(cx + 16 + k, cy - 24, cx - 16 + k, cy + 8);
            }
        text(g, game == 5 ? total + " x " + arg + "%" : score + "%", cx - 40, cy + 14, 80);
    }

    // ---------------------------------------------------------------- shared pictures

    /** Frame f of frames[k] centred on (x, y), turned by transform; false when there is none. */
    private boolean frame(Graphics g, int k, int f, int x, int y, int transform) {
        Image img = fr[k];
        int fh = frameHeights[k];
        if (img == null || fh <= 0)
            return false;
        // f is kept within the strip's frames.
        f = Math.max(0, Math.min(f, img.getHeight() / fh - 1));
        g.drawRegion(img, 0, f * fh, img.getWidth(), fh, transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
        return true;
    }

    /** The size of a symbol's cell. */
    private int cell() {
        return Math.max(26, frameHeights[3] + 8);
    }

    /** A symbol 0..5 (BS or R frame), or a coloured ball when the picture is missing. */
    private void symbol(Graphics g, int k, int x, int y) {
        if (!frame(g, 3, k, x, y, 0))
            ball(g, x, y, 9, COLORS[k % 6]);
    }

    /** A small icon of the icon strip (BSSM, RSM or UNSM). */
    private void small(Graphics g, int k, int x, int y) {
        if (!frame(g, 29, k, x, y, 0))
            ball(g, x, y, 5, COLORS[k % 6]);
    }

    /** A creature of the Round-up: a unit (UN, else UNSM) or a symbol. */
    private void creature(Graphics g, int k, int x, int y) {
        if (!unitPics)
            symbol(g, k, x, y);
        else if (!frame(g, 30, k, x, y, 0))
            small(g, k, x, y);
    }

    private void bubble(Graphics g, int x, int y) {
        if (!frame(g, 4, 0, x, y, 0)) {
            g.setColor(0x80c0ff);
            g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
        }
    }

    /** The pointer (HIR, frame f) at (x, y), pointing right (d 0) or down (d 1), with an arrow head. */
    private void pointer(Graphics g, int x, int y, int d, int f) {
        frame(g, 20, f, x, y, d == 0 ? 0 : Sprite.TRANS_ROT90);
        g.setColor(f == 0 ? 0xffffff : 0xffff00);
        if (d == 0)
            g.fillTriangle(x + 8, y, x, y - 5, x, y + 5);
        else
            g.fillTriangle(x, y + 8, x - 5, y, x + 5, y);
    }

    /**
     * A side's picture standing on (x, bottom): its portrait, else its unit or map-object sprite
     * (fighterIds and the GameScreen renderers), else a figure in its colour. Side 1 faces left.
     */
    private void person(Graphics g, int s, int x, int bottom) {
        Image img = fr[27 + s];
        int id = owner.fighterIds == null ? -1 : owner.fighterIds[s];
        ClipRegion c = id >= 100 ? owner.objectSprites : id >= 0 ? owner.unitSprites : null;
        if (img != null)
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), s == 1 ? Sprite.TRANS_MIRROR : 0, x, bottom, Graphics.BOTTOM | Graphics.HCENTER);
        else if (c != null) {
            // Sprite frame is id - 100 for ids from 100 up, and id - 6 for the others.
            int f = id - (id >= 100 ? 100 : 6);
            // The sprite is held to the play area.
            c.setRegion(g, 0, top, w, bot + 1);
            c.drawSprite(g, x - c.widthOf(f) / 2, bottom - c.heightOf(f), f, 0);
            g.setClip(0, 0, w, h);
        } else {
            g.setColor(side != null ? side[s].color() : s == 0 ? 0x3050d0 : 0xd03030);
            g.fillRect(x - 6, bottom - 22, 12, 22);
            g.fillArc(x - 5, bottom - 32, 10, 10, 0, 360);
        }
        if (side != null && side[s].hurt > 0) {
            g.setColor(0xff0000);
            g.drawRect(x - 12, bottom - 36, 24, 36);
        }
    }

    private void ball(Graphics g, int x, int y, int r, int color) {
        g.setColor(color);
        g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
        g.setColor((color >> 1) & 0x7f7f7f);
        g.drawArc(x - r, y - r, r * 2 - 1, r * 2 - 1, 0, 360);
    }

    /** A bar filled to pct %, green to red. */
    private void meter(Graphics g, int x, int y, int width, int pct) {
        int bh = Math.max(4, Math.min(8, frameHeights[31]));
        g.setColor(0x202020);
        g.fillRect(x, y, width, bh);
        g.setColor(pct > 50 ? 0x30d030 : pct > 25 ? 0xe0c020 : 0xe03030);
        g.fillRect(x, y, width * Math.max(0, Math.min(100, pct)) / 100, bh);
    }

    private void text(Graphics g, String s, int x, int y) {
        owner.drawText(g, s, x, y, 0, 0, 0, 0);
        g.setClip(0, 0, w, h);
    }

    private void text(Graphics g, String s, int x, int y, int width) {
        owner.drawText(g, s, x, y, 0, 0, 1, width);
        g.setClip(0, 0, w, h);
    }

    // ---------------------------------------------------------------- helpers

    private void remove(int i) {
        // The last thing moves into slot i, so the order is not kept.
        n--;
        ox[i] = ox[n];
        oy[i] = oy[n];
        vx[i] = vx[n];
        vy[i] = vy[n];
        kind[i] = kind[n];
        val[i] = val[n];
    }

    /** A symbol other than a and b. */
    private int other(int a, int b) {
        int o;
        do
            o = random(6);
        while (o == a || o == b);
        return o;
    }

    private int[] shuffle(int len) {
        int[] a = new int[len];
        for (int i = 0; i < len; i++)
            a[i] = i;
        // Fisher-Yates: each place swaps with a random one at or below it.
        for (int i = len; --i > 0; ) {
            int j = random(i + 1), t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
        return a;
    }

    int random(int k) {
        return owner.random(k);
    }

    /** Menu on the right soft key; in the lesson sequence Skip on the left. */
    private void softKeys() {
        owner.setOptions(tut && MenuScreen.mode == 49 && !owner.fromLessonMenu ? 102 : -1, 15, -1, false);
    }

    /** A short tone when the sound is on; a phone without tones stays silent. */
    void sound(int note, int ms) {
        if (sound && owner.soundEnabled)
            try {
                Manager.playTone(note, ms, 40);
            } catch (Throwable e) {
                // After the first failure, tones stay off until the next setup.
                sound = false;
            }
    }

    /** Stops the game's own sounds: the tones and the ticking of its last seconds. */
    public void stopSounds() {
        // Until the next setup.
        sound = false;
    }

    /** The confirm burst around a selected item: rays and a ring growing with t (0..320). */
    public void draw(Graphics g, int x, int y, int t, int size) {
        // The ring grows by t / 8 and the rays start at t / 20. The diagonals use 7/10 because a
        // diagonal step of DX/DY is about 1.4 times as long as a straight one.
        int r = (size >> 1) + t / 8, in = (size >> 1) + t / 20;
        g.setColor(t < 160 ? 0xfff0a0 : 0xffa020);
        for (int k = 0; k < 8; k++) {
            int s = (k & 1) == 0 ? 10 : 7;
            g.drawLine(x + DX[k] * in * s / 10, y + DY[k] * in * s / 10, x + DX[k] * r * s / 10, y + DY[k] * r * s / 10);
        }
        // The ring goes out for the last part, from t 288.
        if (t < 288)
            g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
    }
}
