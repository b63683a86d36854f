/**
 * One side of a battle: its unit kind, its stats (MenuScreen.createMove) and, during the
 * duel of the EffectPlayer, its place and action. Stats: 0 health, 1 attack, 2 defence,
 * 3 charge (worn down by the duel and carried into the next round; 19..22 their maxima),
 * 4 reach, 5 speed, 6 hit power %, 7 special power %, 8 guard %, 9 hit damage taken %,
 * 10 special damage taken %, 11 charge gain %, 12 pierce %, 13 drain %, 14 evasion %,
 * 15 special strength %, 16 guard time, 17 stagger dealt, 18 reaction time (both ms).
 */
public final class Combatant {

    /** Actions: standing or walking, striking, charging the special, recovering, staggered, guarding. */
    static final int IDLE = 0, STRIKE = 1, SPECIAL = 2, RECOVER = 3, STAGGER = 4, GUARD = 5;

    public EffectPlayer panel;
    public final boolean forward;
    public final int kind;
    public final byte faction;
    private final int[] stats;

    /** Duel state: place, facing (1 right, -1 left), action and its timer, worn stats. */
    int x, face, act, timer, hp, atk, def, charge, guard, evade, hurt, seen, plan, walk;
    boolean cpu, gentle;

    public Combatant(boolean forward, int kind, int[] stats, byte faction) {
        this.forward = forward;
        this.kind = kind;
        this.stats = stats;
        this.faction = faction;
    }

    public int get(int i) {
        return stats[i];
    }

    public void set(int i, int v) {
        stats[i] = v;
    }

    /** The side's colour: its faction's, or blue/red. */
    int color() {
        // Kinds below 6 take their own colour slot, and the others take their faction's.
        int f = kind < 6 ? kind : faction;
        // The top byte of the table colour is dropped. A negative faction or a missing table falls
        // back to blue for the forward side and red for the other.
        return f >= 0 && MenuScreen.factionColors != null ? MenuScreen.factionColors[f] & 0xffffff : forward ? 0x3050d0 : 0xd03030;
    }

    /** Takes the stats into the duel, standing at x and facing face. */
    void enter(int x, int face, boolean cpu, boolean gentle) {
        this.x = x;
        this.face = face;
        this.cpu = cpu;
        this.gentle = gentle;
        // Clamped on entry: health and attack are at least 1, defence is not negative, and charge
        // is at most its maximum (22).
        hp = Math.max(1, stats[0]);
        atk = Math.max(1, stats[1]);
        def = Math.max(0, stats[2]);
        charge = Math.min(stats[3], stats[22]);
        act = IDLE;
        guard = evade = hurt = seen = plan = walk = timer = 0;
    }

    /** Writes the worn stats back, so that the next round starts with them. */
    void leave() {
        set(0, hp);
        set(1, atk);
        set(2, def);
        set(3, charge);
    }

    int speed() {
        // Speed 1..20.
        return Math.max(1, Math.min(20, stats[5]));
    }

    int reach(boolean special) {
        // The reach stat is clamped to 0..20, which gives 22..62 px. The special doubles it, so a
        // stat of 10 gives 42 px, or 84 px for the special.
        return (22 + Math.max(0, Math.min(20, stats[4])) * 2) * (special ? 2 : 1);
    }

    boolean charged() {
        // A side whose charge maximum is 0 never gets its special.
        return stats[22] > 0 && charge >= stats[22];
    }

    /** Whether the guard may be up: raised once recovered, held for the guard time (steps of 40 ms). */
    boolean canGuard() {
        // Guard time is in ms and turned into steps. For example, 400 ms gives 10 steps, and under
        // 40 ms there is no guard at all. guard counts up while guarding and back down while not,
        // so once the guard is lowered it can only be raised again after the count has fallen to
        // 0.
        int limit = stats[16] / 40;
        return limit > 0 && (guard == 0 || act == GUARD && guard < limit);
    }

    /** One game step with the side's intents: walk left/right, guard, strike, special. */
    void step(Combatant foe, int left, int right, boolean guardKey, boolean strike, boolean special, int minX, int maxX) {
        if (hurt > 0)
            hurt--;
        if (act != GUARD && guard > 0)
            guard--;
        // Nothing is taken from the intents during the wind-up and the 8 steps of recovery that
        // follow the blow.
        if (act == STRIKE || act == SPECIAL) {
            if (--timer <= 0) {
                hit(foe, act == SPECIAL);
                act = RECOVER;
                timer = 8;
            }
            return;
        }
        if (act == RECOVER || act == STAGGER) {
            if (--timer <= 0)
                act = IDLE;
            return;
        }
        if (guardKey && canGuard()) {
            act = GUARD;
            guard++;
            return;
        }
        act = IDLE;
        if (special && charged()) {
            act = SPECIAL;
            timer = 14;
            // The charge is spent when the special starts, even if it then misses.
            charge = 0;
            panel.sound(60, 150);
        } else if (strike) {
            act = STRIKE;
            // Wind-up is 13 - speed / 2 steps, with a minimum of 4. Speed 1 gives 13 steps and
            // speed 20 gives 4.
            timer = Math.max(4, 13 - speed() / 2);
        } else {
            // The walking step is 1 px at speed 1..6, 2 px at 7..13 and 3 px at 14..20.
            int d = (right - left) * (1 + speed() / 7);
            int nx = Math.max(minX, Math.min(maxX, x + d));
            // A move is kept only if the side stays on the same side of the foe and at least 18 px
            // from it, so the two never pass through each other.
            if ((nx - foe.x) * (x - foe.x) > 0 && Math.abs(nx - foe.x) >= 18)
                x = nx;
        }
    }

    /** The strike lands when the foe is in reach: damage, wear, drain, charge and stagger. */
    private void hit(Combatant foe, boolean special) {
        int dist = Math.abs(foe.x - x);
        if (dist > reach(special)) {
            panel.struck(x + face * reach(special), 0, false);
            return;
        }
        boolean guarded = foe.act == GUARD;
        // Evasion builds up on every blow aimed at the foe, guarded ones included, but it only
        // dodges an unguarded blow. The surplus is kept: at 30 %, the 4th blow is dodged, then the
        // 7th.
        foe.evade += foe.stats[14];
        if (foe.evade >= 100 && !guarded) {
            foe.evade -= 100;
            foe.x += foe.face * -6;
            panel.struck(foe.x, 0, false);
            return;
        }
        int base = atk * stats[6] / 100;
        if (special)
            base = base * stats[15] / 100 * stats[7] / 100;
        int pierce = base * stats[12] / 100;
        int cover = foe.def * foe.stats[8] / 100 * (guarded && !special ? 3 : 1);
        // With attack 50, hit power 100 %, pierce 20 %, foe defence 20, guard 50 % and damage
        // taken 100 %: base 50, pierce 10, cover 10, giving (10 + 40 * 40 / 60) * 100 / 200 = 18.
        // A guard against a plain strike triples the cover.
        int dmg = (pierce + (base - pierce) * 40 / (50 + cover)) * foe.stats[special ? 10 : 9] / 200;
        if (gentle)
            dmg >>= 1;
        // Every blow that lands does at least 1.
        if (dmg < 1)
            dmg = 1;
        if (guarded) {
            // a guarded blow wears the guard and blunts the weapon
            foe.def = Math.max(0, foe.def - 1 - dmg / 4);
            atk = Math.max(1, atk - 1);
        } else if (stats[17] >= 40) {
            foe.act = STAGGER;
            // Stagger lasts stats[17] / 40 steps, so 200 ms gives 5 steps. A guarded blow never
            // staggers.
            foe.timer = stats[17] / 40;
        }
        foe.hp -= dmg;
        if (gentle && foe.hp < 1)
            foe.hp = 1; // the lesson's side cannot win
        if (foe.hp < 0)
            foe.hp = 0;
        // Drain heals the striker by a share of the damage, up to its health maximum (19).
        hp = Math.min(stats[19], hp + dmg * stats[13] / 100);
        // For each landed blow, the striker gains a fifth of charge-gain % of its charge maximum,
        // and the foe gains a tenth, each at least 1. For example, a maximum of 100 at 100 % gives
        // 20 and 10.
        charge = Math.min(stats[22], charge + Math.max(1, stats[22] * stats[11] / 500));
        foe.charge = Math.min(foe.stats[22], foe.charge + Math.max(1, foe.stats[22] * foe.stats[11] / 1000));
        foe.hurt = 6;
        // The knockback may push the foe past the walking bounds. stepDuel clamps it back.
        foe.x -= foe.face * (special ? 12 : 5);
        panel.struck(foe.x, dmg, true);
    }

    /**
     * The computer's play: it sees a strike coming only after its reaction time, then guards;
     * it strikes when in reach, walks in otherwise and uses its special when charged.
     */
    void think(Combatant foe, int minX, int maxX) {
        // Reaction time becomes steps: 300 ms gives 5 steps, with a minimum of 2. The lesson's
        // side takes twice as long.
        int react = Math.max(2, stats[18] / 60) * (gentle ? 2 : 1);
        boolean coming = foe.act == STRIKE || foe.act == SPECIAL;
        // seen counts the steps that the foe's wind-up has lasted so far.
        seen = coming ? seen + 1 : 0;
        int dist = Math.abs(foe.x - x);
        boolean guardNow = coming && seen >= react && dist <= foe.reach(foe.act == SPECIAL) + 6 && canGuard();
        boolean strike = false, special = false;
        // The computer decides only while idle and once every react steps. In between it keeps
        // walking the way it chose, but it only strikes on a deciding step.
        if (!guardNow && act == IDLE && --plan <= 0) {
            plan = react;
            walk = 0;
            // It attacks only from a few px inside its reach.
            if (charged() && dist <= reach(true) - 4)
                special = true;
            else if (dist <= reach(false) - 2)
                strike = !gentle || panel.random(3) == 0;
            else
                walk = foe.x > x ? 1 : -1;
            // Below a quarter of its health, it backs off while the foe recovers.
            if (hp * 4 < stats[19] && foe.act == RECOVER)
                walk = foe.x > x ? -1 : 1;
        }
        step(foe, walk < 0 ? 1 : 0, walk > 0 ? 1 : 0, guardNow, strike, special, minX, maxX);
    }
}
