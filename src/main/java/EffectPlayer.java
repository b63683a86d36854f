import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectPlayer {
    public int itemId, selectedIndex, choice, score, progress;
    public int[] durations = new int[6], counter, layout = new int[33];
    public Image icon;
    public EffectPlayer(GameScreen owner) {}
    public void setup(int w, int h, Image[] frames) {}
    public void play(int a, int b) {}
    public void setValues(int[] v) {}
    public void setCosts(int[] v) {}
    public void setRange(int a, int b, int c) {}
    public void spread(int a, int b, int c) {}
    public void start(int a, int[] t, int s) {}
    public void start(Combatant[] c, boolean l) {}
    public void start(Combatant[] c) {}
    public void scatter(int a, int b, int c) {}
    public void start(int a) {}
    public void finish() {}
    public boolean handleInput(boolean l, boolean r, boolean u, boolean d, boolean ok, boolean fire) { return false; }
    public void paint(Graphics g) {}
    public void stopSelectionSound() {}
    public void draw(Graphics g, int x, int y, int t, int size) {}
}
