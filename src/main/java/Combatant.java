public final class Combatant {
    public EffectPlayer panel;
    private final int[] stats;
    public Combatant(boolean forward, int kind, int[] stats, byte defSlot) { this.stats = stats; }
    public int get(int i) { return stats[i]; }
    public void set(int i, int v) { stats[i] = v; }
}
