import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    public int top, firstLine, scrollOffset, visibleLines, pageIndex;
    public String[] lines = new String[0];
    public int[] pages = new int[0];
    public boolean finished;
    public Object lastIndex;
    public MenuPanel(GameScreen owner) {}
    public void drawText(String text, int x, int y, int w, int h, int style, int spacing, int align, int typed) {}
    public void setText(String text) {}
    public void update() {}
    public void paint(Graphics g) {}
    public int measure(boolean top) { return 0; }
}
