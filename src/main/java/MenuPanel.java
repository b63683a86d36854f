import javax.microedition.lcdui.Graphics;

/**
 * A text box of the game screen: lays a text out in a box (word wrap and "\N" breaks by
 * GameScreen.wrapText), shows it page by page (centred texts) or scrolls it (align 4, the
 * left-aligned descriptions), and can type it in letter by letter. The player pages or
 * scrolls with up and down; the panel reads those keys and leaves every key to the screen.
 */
public final class MenuPanel {

    /** Margin in pixels kept above the first and below the last line inside the box. */
    public int margin = 2;
    /** First line shown (scrolling texts: the line at the top; paged texts: the page's first line). */
    public int firstLine;
    /** Pixels the scrolling text has moved on past firstLine (0 when it rests on a line). */
    public int scrollOffset;
    /** Text lines shown at once. */
    public int visibleLines;
    public String[] lines = new String[0];
    /** Page shown, 0..pages.length: pageIndex == pages.length on the last page (or when all fits). */
    public int pageIndex;
    /** First line of each page after the first; empty when the text fits its box or scrolls. */
    public int[] pages = new int[0];
    /** True once a typed text is all shown and was left a moment for reading (the screen may set it to skip). */
    public boolean finished;
    /** The text last laid out: laying the same text out again keeps the reader's place; null forgets it. */
    public Object lastText;

    private static final int TYPE_HOLD = 100;   // steps a typed text stays before it counts as finished
    private static final int SCROLL_STEP = 3;   // pixels a step while scrolling
    private static final int ARROW_WIDTH = 9;   // room kept right of scrolling text for its arrows
    private static final int ARROW_COLOR = 0xFFC83C;

    private final GameScreen owner;
    private int boxX, boxY, boxWidth, boxHeight, style, spacing, align;
    private boolean typing;
    private int shown, total, hold, direction;
    private boolean upHeld, downHeld;

    public MenuPanel(GameScreen owner) {
        this.owner = owner;
    }

    /**
     * Lays text out in the box (x, y, w, h). style as MenuScreen.drawText (8/16 normal, 12 alternate
     * colour); align 1 centred lines (paged, vertically centred when it fits), 0/2 left/right paged,
     * 4 left-aligned from the top and scrolling; typed 1 types the text in letter by letter.
     */
    public void layoutText(String text, int x, int y, int w, int h, int style, int charSpacing, int align, int typed) {
        // Style and spacing are stored but are not part of the match, so only text, box, align and
        // typing decide whether the reader's place is kept.
        boolean same = text.equals(lastText) && x == boxX && y == boxY && w == boxWidth && h == boxHeight
                && align == this.align && (typed == 1) == typing;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        this.style = style;
        spacing = charSpacing;
        this.align = align;
        typing = typed == 1;
        if (!same)
            setText(text);
    }

    /** A new text in the stored box, shown from its start. */
    public void setText(String text) {
        lastText = text;
        int lh = MenuScreen.lineHeight;
        // Rows that fit between the margins: a box 40 high with margin 2 and line height 12 gives
        // (40 - 4) / 12 = 3. A zero line height or a tiny box still gives one row.
        int rows = lh > 0 ? (boxHeight - (margin << 1)) / lh : 1;
        if (rows < 1)
            rows = 1;
        lines = owner.wrapText(text, boxWidth, spacing);
        pages = new int[0];
        visibleLines = rows;
        if (lines.length > rows) {
            if (align == 4) {
                // Only an overflowing scrolling text is wrapped again, narrower, so the arrows
                // never cover text. A text that fits keeps the full width.
                lines = owner.wrapText(text, boxWidth - ARROW_WIDTH, spacing);
            } else {
                // the last row of the box shows the page marker
                visibleLines = rows > 1 ? rows - 1 : 1;
                pages = new int[(lines.length - 1) / visibleLines];
                for (int i = 0; i < pages.length; i++)
                    pages[i] = (i + 1) * visibleLines;
            }
        }
        // A new text always starts at the top, on page one, with the hold count cleared.
        firstLine = scrollOffset = pageIndex = direction = hold = 0;
        total = 0;
        for (int i = 0; i < lines.length; i++)
            total += lines[i].length();
        // Typing counts characters across all lines with no breaks. A text not typed is shown
        // whole at once and counts as finished from the start.
        shown = typing ? 0 : total;
        finished = !typing;
    }

    /** One game step: types, then pages or scrolls with up and down. */
    public void update() {
        int lh = MenuScreen.lineHeight;
        boolean up = owner.keyUp, down = owner.keyDown;
        // Keys neither page nor scroll while typing. Exactly one character appears each step.
        if (shown < total) {
            shown++;
            // keep the line being typed in view
            int line = 0;
            for (int n = shown; line < lines.length - 1 && n > lines[line].length(); line++)
                n -= lines[line].length();
            if (align == 4) {
                // Scrolls so that the line being typed becomes the bottom line of the view.
                if (line >= firstLine + visibleLines)
                    firstLine = line - visibleLines + 1;
            } else {
                while (pageIndex < pages.length && line >= pages[pageIndex])
                    pageIndex++;
            }
        } else if (!finished && ++hold >= TYPE_HOLD) {
            // Only reached once typing is done. A text that was not typed starts finished, so it
            // goes straight to keys.
            finished = true;
        } else if (align == 4) {
            // Furthest scroll in pixels, with the last line at the bottom of the view. It is
            // negative when the text is shorter than the view.
            int max = (lines.length - visibleLines) * lh;
            int pos = firstLine * lh + scrollOffset;
            if (up || down) {
                // The direction is kept so that, after the key is released, scrolling runs on to a
                // whole line the same way.
                direction = down ? 1 : -1;
                pos += direction * SCROLL_STEP;
            } else if (scrollOffset != 0) {
                // a short press still moves one whole line
                pos = direction > 0 ? Math.min(pos + SCROLL_STEP, (firstLine + 1) * lh) : Math.max(pos - SCROLL_STEP, firstLine * lh);
            }
            // Clamping to max before 0 lets a text shorter than the view, whose max is negative,
            // rest at 0.
            if (pos > max)
                pos = max;
            if (pos < 0)
                pos = 0;
            firstLine = lh > 0 ? pos / lh : 0;
            scrollOffset = pos - firstLine * lh;
        } else {
            // Pages turn on a press, not a hold: a key already down in the last step is ignored,
            // so there is one page per press.
            if (down && !downHeld && pageIndex < pages.length)
                pageIndex++;
            if (up && !upHeld && pageIndex > 0)
                pageIndex--;
        }
        // Paged texts take firstLine from the page every step, while typing as well.
        if (align != 4)
            firstLine = pageIndex == 0 ? 0 : pages[pageIndex - 1];
        // These are updated while typing too, so a key held through the typing does not turn a
        // page when typing ends.
        upHeld = up;
        downHeld = down;
    }

    /** Draws the lines in view, with arrows (scrolling) or the page marker (paged). */
    public void paint(Graphics g) {
        int lh = MenuScreen.lineHeight;
        int y = measure(true);
        int first = firstLine, last;
        if (align == 4) {
            // Keeps the view from starting below the last full screen of lines.
            if (first > lines.length - visibleLines)
                first = Math.max(0, lines.length - visibleLines);
            // Drawing runs to the end of the text. The box test below drops the lines that lie
            // outside.
            last = lines.length;
            y -= scrollOffset;
        } else {
            last = pageIndex < pages.length ? pages[pageIndex] : lines.length;
        }
        // Characters typed, counted from the first line drawn. The lines above the view use up
        // their share first.
        int left = shown;
        for (int i = 0; i < first; i++)
            left -= lines[i].length();
        for (int i = first; i < last && left > 0; i++, y += lh) {
            String s = lines[i];
            // Only lines wholly inside the box are drawn, so a line half scrolled out at the top
            // or bottom is skipped.
            if (y >= boxY && y + lh <= boxY + boxHeight) {
                int free = boxWidth - owner.textWidth(s, spacing);
                // Scrolling text is drawn left-aligned. The free width lets drawText place centred
                // and right-aligned lines.
                owner.drawText(g, left < s.length() ? s.substring(0, left) : s, boxX, y, spacing, style, align == 4 ? 0 : align, free);
            }
            left -= s.length();
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(ARROW_COLOR);
        int right = boxX + boxWidth - 1;
        if (align == 4 && lines.length > visibleLines) {
            int topY = boxY + margin, bottomY = topY + visibleLines * lh;
            if (firstLine > 0 || scrollOffset > 0)
                g.fillTriangle(right - 6, topY + 4, right, topY + 4, right - 3, topY);
            if (firstLine + visibleLines < lines.length)
                g.fillTriangle(right - 6, bottomY - 5, right, bottomY - 5, right - 3, bottomY - 1);
        } else if (pages.length > 0) {
            // The marker sits on the row setText kept free below the visible lines.
            int markY = measure(true) + visibleLines * lh;
            // Counted from 1, so "2/4" is the second of four pages. pages.length + 1 adds the
            // first page.
            String mark = (pageIndex + 1) + "/" + (pages.length + 1);
            int w = owner.textWidth(mark, 0);
            int mx = boxX + ((boxWidth - w) >> 1);
            owner.drawText(g, mark, mx, markY, 0, 12, 0, 0);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(ARROW_COLOR);
            int cy = markY + (lh >> 1);
            if (pageIndex > 0)
                g.fillTriangle(mx - 10, cy + 2, mx - 4, cy + 2, mx - 7, cy - 2);
            if (pageIndex < pages.length)
                g.fillTriangle(mx + w + 3, cy - 2, mx + w + 9, cy - 2, mx + w + 6, cy + 2);
        }
    }

    /** true: absolute y of the first text line; false: height of the text as shown (page marker included). */
    public int measure(boolean first) {
        int lh = MenuScreen.lineHeight;
        if (align == 4)
            return first ? boxY + margin : Math.min(lines.length, visibleLines) * lh;
        // Paged text starts at the top margin, and its height counts the marker row.
        if (pages.length > 0)
            return first ? boxY + margin : (visibleLines + 1) * lh;
        int height = lines.length * lh;
        if (!first)
            return height;
        // Centres a text that fits: a box 40 high with two lines of 12 gives a gap of 8. The text
        // is never placed closer to the top than the margin.
        int gap = (boxHeight - height) >> 1;
        return boxY + (gap > margin ? gap : margin);
    }
}
