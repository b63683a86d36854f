/*
 * Holds the shared machinery for a family of menu and board screens. It covers a bitmap font and
 * an inverted string table behind every text helper, a one-row "< item >" selector with marquee
 * scrolling, and music switching. It also has board queries over per-tile arrays, combat stat
 * assembly, text descriptions, and packing of game state into the values array. loadFont and
 * loadStrings must run before any getString, drawText, wrapText or width call, and setupList must
 * run before setItem, updateScroll or drawList. Board arrays such as slots, occupied, types, posX
 * and posY are indexed by tile number 0 to 40, and most tables are static, so every screen
 * instance shares them. The list helpers and drawScrollingText both use tickCount, scrollPos and
 * scrollStep, so they share a single marquee state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends GameState
{
    /**
     * drawList shows its arrows only when the low three bits are 4 to 7, so they blink over an
     * eight-tick cycle.
     */
    public static int stateTicks;
    protected static int spacing;
    /**
     * When false, playMusic starts nothing and leaves selected at NONE_SELECTED.
     */
    public boolean soundEnabled;
    /**
     * Index into sounds of the track now playing, or NONE_SELECTED; stopMusic stops and clears it.
     */
    public int selected;
    public static final int NONE_SELECTED = -1;
    /**
     * Indexed by the music index passed to playMusic.
     */
    protected MenuData[] sounds;

    /**
     * Vertical strip of glyphs; drawText draws the whole strip shifted up by the glyph's offset,
     * with the clip limiting it to one line.
     */
    private Image fontImage;

    /**
     * Palette-swapped copy of the strip, used by drawText for styles 12 and 20 (styles 0 to 4 are
     * raised by 16, so style 4 also lands here).
     */
    private Image fontImageAlt;
    /**
     * Advance width per low byte of a character code; 256 entries, zero for codes the font file
     * does not list.
     */
    private byte glyphWidths[];
    /**
     * Row offset of each glyph in the strip; 8000 pushes the strip far above the clipped line, so
     * nothing from the strip shows for space, tab and icon codes.
     */
    private short glyphOffsets[];
    /**
     * Read from the font data; used as glyph row height, clip height and list item height.
     */
    public static byte lineHeight;
    protected int counter;
    protected static String languages[] = { "en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT" };

    /**
     * Start position in textData of each of the 217 zero-terminated strings.
     */
    private int stringOffsets[];
    /**
     * Shared reader; getString moves its position, so reads interleaved with other uses of it must
     * reposition first.
     */
    private DataReader textData;

    /**
     * Searched by findIndexOf, which writes the match position into index.
     */
    protected int[] ids;
    protected int index;
    public static int mode;
    protected static int returnScreen;

    /**
     * writeStats saves focus in tile slot 41 only for categories 2 and 3, and describe adds an HP
     * line for category 4 on screen 44.
     */
    protected static int category;
    protected int prevCategory;
/**
 * Column of square icons, each as tall as the image is wide; drawText draws codes 245 and up from
 * it when it is loaded.
 */
protected Image iconImage;
protected Image overlayImage;
protected EffectPlayer panel;
protected static boolean expertMode;

    /**
     * Per-side byte values, packed into one int by writeStats and looked up by owner in
     * createMove.
     */
    protected static byte[] factions;
    /**
     * Side index compared with unit owners and occupied bytes throughout the board helpers.
     */
    protected static byte playerSide;

    protected static boolean humanTurn;
    protected static byte[] sideControl;
    /**
     * Per-side gold; countOf divides the player's share by a troop price.
     */
    protected static int[] gold;
    protected static int[] castleTiles;
    /**
     * Each entry links two tiles, one in the low byte and one in the next byte; collectTargets
     * reads it as an undirected neighbour list.
     */
    protected static short[] pairs;

    /**
     * posX and posY give tile coordinates for distance.
     */
    protected static short[] posX;
    protected static short[] posY;
    /**
     * Per-tile type codes; chooseBest tests 11, the range 4 to 9 and matchKinds, and
     * collectTargets tests 0.
     */
    protected static byte[] types;
    /**
     * Three byte fields per kind, read by createMove into stats 5, 4 and 22, with the third byte
     * also shown by describe.
     */
    protected static int[] statBits;
    /**
     * Three byte fields per kind; both describe and createMove multiply the first by 3.
     */
    protected static int[] mods;
    /**
     * Four byte-wide percentages per kind where 100 means no change; describe skips 100 entries
     * and createMove scales modFactors by them.
     */
    protected static int[] modifiers;
    /**
     * Category of each kind; createMove uses it to pick the weights cell and several special
     * cases.
     */
    protected static byte[] kinds;
    /**
     * Only the low 24 bits are the price; countOf and describe mask off the top byte.
     */
    public static int[] prices;
    /**
     * Indexed by (kinds[a] << 2) + kinds[b]; the low byte serves the forward direction and the
     * next byte the reverse.
     */
    protected static short[] weights;
    protected static int[] factionColors;
    protected static byte[] alignments;
    protected static byte[] difficulties;
    protected static short[] startGold;
    protected static byte[] tributeTurns;
    /**
     * Score per item id, used by resolveChoices to rank a unit's items.
     */
    public static short[] strengthTable;
    /**
     * Eight tile types, each enabled when the matching low bit of values[12] is set; chooseBest
     * goal 4 uses them.
     */
    protected static byte[] matchKinds;

    /**
     * Two entries, one per side; createMove uses index 0 when forward and 1 otherwise.
     */
    protected Unit[] candidates;
    /**
     * A locked side with several items has its choice made automatically by resolveChoices.
     */
    protected boolean[] locked;
    /**
     * Chosen item id per side, or -1 while still open.
     */
    protected byte[] chosen;
    /**
     * Per-side existing combatant; when present, createMove copies its first four stats instead of
     * rebuilding them.
     */
    protected Combatant[] moves;
    /**
     * Best tile per goal from chooseBest, -1 when no tile qualified.
     */
    protected byte[] nearestTiles;
    /**
     * Distance of each tile in nearestTiles, starting at 54 so only closer tiles or coin-flip ties
     * win.
     */
    protected int[] nearestDists;
    /**
     * Unit on each tile, or null; writeStats saves tiles 0 to 40 from here.
     */
    protected Unit[] slots;
    protected Unit focus;
    /**
     * Owning side byte per tile; writeStats packs four per saved int.
     */
    protected byte[] occupied;
    /**
     * Set by collectTargets to the subject tile.
     */
    protected byte fromTile;
    /**
     * Saved into values[165] by writeStats.
     */
    public byte toTile;
    protected byte[] targetTiles;
    protected Unit target;
    /**
     * Twelve bits, one per hint already shown; writeStats stores it in the low 12 bits of
     * values[8].
     */
    protected int usedMask;
    public boolean hintsOn;
    /**
     * symbol and variant are icon numbers 0 to 5 (variant -1 means only symbol is shown), drawn as
     * character 245 plus the number.
     */
    protected int symbol;
    protected int variant;
    protected static int count;
    public static int activeIndex;
    /**
     * Bits 0 to 21 flag pending dialogs; showPending serves the lowest set bit.
     */
    protected int pendingMask;
    /**
     * writeStats saves 16 minus each offset, X in the low half and Y in the high half of
     * values[7].
     */
    protected int offsetX;
    protected int offsetY;

    private int listX;
    protected int listY;
    private int listWidth;
    protected int listHeight;
    /**
     * Rows that fit in listHeight after reserving two item heights; setupList uses it only to
     * place scrollOffset.
     */
    private int visibleCount;
    protected int selectedRow;
    private int scrollOffset;
    /**
     * Baseline y of the single drawn row, centred in the list area.
     */
    private int textY;
    private int lineH;
    private int listSpacing;
    private int styleFlags;
    private int gap;
    private int alignment;
    private int itemHeight;
    /**
     * Frames since the marquee last started or reversed; scrolling waits until it passes
     * SCROLL_DELAY.
     */
    private int tickCount;
    /**
     * Signed pixels per frame; its sign flips at each end of the marquee travel.
     */
    private int scrollStep;
    /**
     * Pen offset of the marquee, running from 0 down to minus the overflow width.
     */
    private int scrollPos;
    /**
     * Reset value for scrollStep whenever the selection changes.
     */
    private int SCROLL_STEP_INIT = 2;
    private int SCROLL_DELAY = 12;
    /**
     * Full unclipped width of each item, used to decide whether it needs the marquee.
     */
    private int textWidths[];
    /**
     * Left x of each item, computed from its ellipsised width and the alignment.
     */
    private int textX[];
    protected String items[];

    /**
     * Builds the glyph tables from the data asset: the first byte is the space width, the second
     * is the line height, and each later record is a character code followed by its width. Records
     * end at a byte of -1, and each record's glyph sits lineHeight pixels below the previous one
     * in the strip.
     */
    protected final void loadFont()
    {
        fontImage = loadImage("FS1");
        fontImageAlt = loadPalettedImage("FS1", "FS2", 0, null);
        DataReader dr = openData("FS");
        // The loop also leaves i at 256, so the i != -1 guard of the record loop holds on entry.
        glyphWidths = new byte[256];
        glyphOffsets = new short[256];
        int i = 0;
        for( ; i < 256; i++ )
            glyphWidths[i] = 0;

        // Tab shares the space's width and also draws nothing from the strip.
        glyphWidths[32] = dr.readByte();
        glyphOffsets[32] = 8000;
        glyphWidths[9] = glyphWidths[32];
        glyphOffsets[9] = 8000;
        lineHeight = dr.readByte();
        int accumY = 0;
        // Example: the third record gets offset 2 * lineHeight. Because ch & 0xff is never -1,
        // only a -1 code byte ends the loop, so code 255 cannot be defined.
        for( byte ch; i != -1 && (ch = dr.readByte()) != -1; accumY += lineHeight )
        {
            i = ch & 0xff;
            glyphWidths[i] = dr.readByte();
            glyphOffsets[i] = (short)accumY;
        }

        // icon glyphs are drawn from the icon image, not the font strip
        for( char chc = '\u00f5'; chc < '\374'; chc++ )
        {
            // The range 245 to 251 gets a fixed advance of 11, matching the icon codes drawText
            // and getDescription produce as 245 plus an index.
            glyphWidths[chc] = 11;
            glyphOffsets[chc] = 8000;
        }
    }

    /**
     * Records where each of the first 217 strings starts by scanning past zero bytes; the data
     * must contain at least 217 terminators or the scan runs off the array.
     */
    protected final void loadStrings(boolean russianStrings)
    {
        stringOffsets = new int[217];
        textData = openData("T_EN");
        byte blob[] = textData.data;
        int pos = 0;
        for( int idx = 0; idx <= 216; idx++ )
        {
            // Each offset points at the first byte after the previous string's zero.
            stringOffsets[idx] = pos;
            while( blob[pos++] != 0 );
        }
        return;
    }

    /**
     * Reads string idx from its recorded offset, undoing the storage inversion byte by byte until
     * the zero terminator; idx must be 0 to 216.
     */
    public final String getString(int idx)
    {
        DataReader dr = textData;
        dr.position = stringOffsets[idx];

        String result = "";
        int c;
        // characters are stored inverted (255 - code) and zero terminated
        do
        {
            if( (c = dr.data[dr.position++] & 0xff) != 0 )
            {
                // Example: a stored byte of 190 becomes 65, the character 'A'.
                c = 255 - c;
                result += (char)c;
            }
        } while( c != 0 );
        return result;
    }

    /**
     * Draws text one glyph at a time at x and y using the font strip, or icons for codes 245 and
     * up. align 1 moves the start right by half of width and align 2 by all of it; the text width
     * is not subtracted. An empty string draws nothing.
     */
    public final void drawText(Graphics g, String text, int x, int y, int charSpacing, int style, int align, int width)
    {
        int len;
        if( (len = text.length()) <= 0 )
            return;
        if( align == 1 )
            x += width >> 1;
        else
        if( align == 2 )
            x += width;
        int iconW = iconImage != null ? iconImage.getWidth() : 0;
        Image src = fontImage;
        byte h = lineHeight;
        byte[] widths = glyphWidths;
        short[] offsets = glyphOffsets;
        // Styles 0 to 4 are shifted into 16 to 20, so style 4 becomes 20 and picks the alternate
        // image below.
        if( style <= 4 )
            style += 16;
        if( style == 12 || style == 20)
          src = fontImageAlt;

        // Clips to one text line spanning the screen, so only the glyph row moved to y is visible.
        g.setClip( 0, y, screenWidth, h );
        int i = 0;
        while( i < len )
        {
            int code = text.charAt(i) & 0xff;
            // Icons are used only when iconImage is loaded; otherwise these codes fall back to
            // their font entries.
            if( code >= 245 && iconW != 0 )
            {
                g.setClip( x, y, iconW, iconW );
                // Example: code 247 shifts the icon column up by 2 * iconW, bringing the third
                // icon into the iconW square clip.
                g.drawImage( iconImage, x, y - iconW * (code - 245), 20 );
                g.setClip( x, y, screenWidth, h );
            } else
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the strip's top-left sits at x and
                // y minus the glyph offset.
                g.drawImage( src, x, y - offsets[code], 20 );
            }
            // Advances by the glyph width plus spacing; code 255 and unlisted codes advance by
            // zero apart from spacing.
            x += widths[code] + charSpacing;
            i++;
        }
        return;
    }

    /**
     * Splits str into lines no wider than maxWidth, breaking only at spaces and at the
     * two-character marker backslash-N. A word wider than maxWidth stays whole on its line. The
     * first pass counts lines to size the array and the second builds them with the same rules, so
     * a change to one pass must be mirrored in the other or rows go missing or overflow.
     */
    public final String[] wrapText(String str, int maxWidth, int charSpacing)
    {
        byte widths[] = glyphWidths;
        int len = str.length();
        int curX = 0;
        // cutAt remembers the last space seen and cutX the pen position there; -1 means no break
        // point on this line yet.
        int cutAt = -1;
        int cutX = 0;
        int lines = 0;
        boolean wrapped = false;
        char charVal = '\0';
        int glyphWidth = 0;
        // first pass counts the lines
        for( int i = 0; i < len; )
        {
            charVal = str.charAt(i);
            glyphWidth = widths[charVal & 0xff];
            if( charVal == ' ' )
            {
                // Once a second space is met with the line already too wide, the scan rewinds to
                // the earlier space and ends the line there.
                if( cutAt != -1 )
                {
                    if( curX > maxWidth )
                    {
                        wrapped = true;
                        i = cutAt;
                        curX = cutX;
                        cutAt = -1;
                    } else
                    {
                        cutAt = i;
                        cutX = curX;
                    }
                } else
                {
                    cutAt = i;
                    cutX = curX;
                }
            } else
            if( i == len - 1 )
            {
                // The last character closes the final line, first rewinding to the last space if
                // adding it would overflow.
                if( cutAt != -1 && curX + glyphWidth > maxWidth )
                {
                    wrapped = true;
                    i = cutAt;
                    curX = cutX;
                    cutAt = -1;
                }
            } else
            if( charVal == '\\' && i < len - 1 && str.charAt(i + 1) == 'N' )
            {
                // A backslash-N ends the line at once; i++ skips the N so neither marker character
                // is counted.
                if( curX > maxWidth && cutAt != -1 )
                {
                    wrapped = true;
                    i = cutAt;
                    curX = cutX;
                    cutAt = -1;
                } else
                {
                    wrapped = true;
                    i++;
                    cutAt = -1;
                }
            }
            // Any wrap or the last character counts a line and resets the pen. Example with widths
            // 4, spacing 0 and maxWidth 10 on "ab cd": at 'd' the pen is 16 and 16+4 > 10, so the
            // scan rewinds to the space and counts "ab"; then "cd" is counted at the end, giving
            // 2.
            if( !wrapped && i != len - 1 )
                curX += glyphWidth;
            else
            {
                lines++;
                wrapped = false;
                curX = 0;
            }
            curX += charSpacing;
            i++;
        }

        // second pass builds the lines
        String result[] = new String[lines];
        // lineStart is the string index where the current line began; lineText is cut relative to
        // it when rewinding.
        int lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        int spaceAt = -1;
        int spaceX = 0;
        int row = 0;
        String lineText = "";
        boolean haveCut = false;
        for( int j = 0; j < len; j++ )
        {
            char ch = str.charAt(j);
            int curW = widths[ch & 0xff];
            if( ch == ' ' )
            {
                if( spaceAt != -1 )
                {
                    if( lineWidth > maxWidth )
                    {
                        // Drops everything from the remembered space on; the loop's j++ then
                        // resumes just after that space.
                        haveCut = true;
                        nextStart = spaceAt + 1;
                        j = spaceAt;
                        lineWidth = spaceX;
                        spaceAt = -1;
                        // Keeps characters lineStart through spaceAt - 1. In the "ab cd" example,
                        // j is 2 and lineStart 0, so the line becomes "ab".
                        lineText = lineText.substring(0, (j - 1) - lineStart + 1);
                    } else
                    {
                        spaceAt = j;
                        spaceX = lineWidth;
                    }
                } else
                {
                    spaceAt = j;
                    spaceX = lineWidth;
                }
            } else
            if( j == len - 1 )
            {
                if( spaceAt != -1 && lineWidth + curW > maxWidth )
                {
                    haveCut = true;
                    nextStart = spaceAt + 1;
                    j = spaceAt;
                    lineWidth = spaceX;
                    spaceAt = -1;
                    lineText = lineText.substring(0, (j - 1) - lineStart + 1);
                }
            } else
            if( ch == '\\' && j < len - 1 && str.charAt(j + 1) == 'N' )
            {
                if( lineWidth > maxWidth && spaceAt != -1 )
                {
                    haveCut = true;
                    nextStart = spaceAt + 1;
                    j = spaceAt;
                    lineWidth = spaceX;
                    spaceAt = -1;
                    lineText = lineText.substring(0, (j - 1) - lineStart + 1);
                } else
                {
                    // Stores the text before the backslash and starts the next line after the N.
                    haveCut = true;
                    nextStart = j + 2;
                    j++;
                    spaceAt = -1;
                }
            }
            // Characters are appended until a cut or the last character, when the line is stored
            // and the next row starts.
            if( !haveCut && j != len - 1 )
            {
                lineText += ch;
                lineWidth += curW;
            } else
            {
                // After a cut the current character belongs to the next line; only on a plain end
                // is it appended here.
                if( !haveCut )
                    lineText += ch;
                result[row] = lineText;
                row++;
                lineWidth = 0;
                haveCut = false;
                lineStart = nextStart;
                lineText = "";
            }
            lineWidth += charSpacing;
        }

        return result;
    }

    /**
     * Sums the advance widths plus spacing between characters, with no spacing after the last.
     * Example: widths 4 and 5 with spacing 1 give 10. An empty string gives -charSpacing.
     */
    public final int textWidth(String str, int charSpacing)
    {
        int len = 0;
        int renderWidth = 0;
        len = str.length();
        renderWidth = (len - 1) * charSpacing;
        for( int i = 0; i < len; i++ )
        {
            char c = str.charAt(i);
            renderWidth += glyphWidths[c & 0xff];
        }

        return renderWidth;
    }

    /**
     * Returns the widest non-empty entry measured by textWidth, or 0 for an empty array; null
     * entries are skipped.
     */
    protected final int maxWidth(String lines[], int charSpacing, boolean trimCruft)
    {
        int maxWidth = 0;
        int curIndex = 0;
        do
        {
            if( curIndex >= lines.length )
                break;
            if( lines[curIndex] != null && lines[curIndex] != "" )
            {
                int width = textWidth(lines[curIndex], charSpacing);
                if( width > maxWidth )
                    maxWidth = width;
            }
            curIndex++;
        } while( true );
        return maxWidth;
    }

    /**
     * Returns the characters that start at or right of 0 when the pen begins at x, stopping before
     * the first whose full advance no longer fits in width. Example with widths 4 and spacing 0:
     * "abcd" from x -6 and width 8 skips a and b and returns "cd".
     */
    private String clipText(String text, int x, int charSpacing, int style, int width)
    {
        String result = "";
        int len;
        if( (len = text.length()) <= 0 )
            return "";
        int i = 0;
        do
        {
            if( i >= len )
                break;
            char c = text.charAt(i);
            int advance = glyphWidths[c & 0xff] + charSpacing;
            // Characters left of the screen edge are dropped without using up width.
            if( x >= 0 )
            {
                width -= advance;
                if( width < 0 )
                    return result;
                result = result + c;
            }
            x += advance;
            i++;
        } while( true );
        return result;
    }

    /**
     * Returns the pen x of the first character starting at or right of 0, matching where
     * clipText's output must be drawn; 0 if none does. In the clipText example it returns 2.
     */
    private int charOffset(String text, int x, int charSpacing, int style)
    {
        int len;
        if( (len = text.length()) <= 0 )
            return 0;
        int i = 0;
        do
        {
            if( i >= len )
                break;
            char c = text.charAt(i);
            int advance = glyphWidths[c & 0xff] + charSpacing;
            if( x >= 0 )
                return x;
            x += advance;
            i++;
        } while( true );
        return 0;
    }

    /**
     * Stops the current track, if any, and marks nothing as playing.
     */
    public final void stopMusic()
    {
        if( selected != NONE_SELECTED )
        {
            sounds[selected].stop();
            selected = NONE_SELECTED;
        }
    }

    /**
     * Switches to track index, doing nothing when it is already selected. NONE_SELECTED only
     * stops. With sound disabled the track is stopped but nothing starts.
     */
    public final void playMusic(int index)
    {
        if( index == selected )
          return;
        stopMusic();
        if( selected == NONE_SELECTED )
        {
            if( index != NONE_SELECTED )
            {
                if( soundEnabled )
                {
                    selected = index;
                    // Tracks 0 and 4 upward are passed -1 and tracks 1 to 3 are passed 3.
                    sounds[index].play(index == 0 || index >= 4 ? -1 : 3);
                }
            }
        }
    }

    /**
     * Returns the distance between two tiles' coordinates, rounded to the nearest integer and
     * divided by 16.
     */
    protected static int distance(int index1, int index2)
    {
        int dx = posX[index1] - posX[index2];
        int dy = posY[index1] - posY[index2];
        // dx now holds the squared distance, which the root loop reduces to the remainder.
        dx = dx * dx + dy * dy;
        // integer square root
        int result = 0;
        // Starting at 4^8, the loop can produce roots up to 511 only, so larger squared distances
        // give capped results.
        int bit = 0x10000;
        do
        {
            int acc = result + bit;
            result >>= 1;
            if( acc <= dx )
            {
                dx -= acc;
                result += bit;
            }
            bit >>= 2;
        } while( bit != 0 );
        // The remainder exceeds the root only when the square lies past the midpoint to the next
        // square, so this rounds to nearest.
        if( result < dx )
            ++result;
        // Example: offsets 30 and 40 give 2500, whose root is 50 with zero remainder, and 50 >> 4
        // is 3.
        result >>= 4;
        return result;
    }

    /**
     * Replaces only the first occurrence of needle. Example: "a<V>b" with "X" gives "aXb"; text
     * without needle comes back unchanged.
     */
    protected static String replaceFirst(String text, String needle, String replacement)
    {
        int start;
        if( (start = text.indexOf(needle)) != -1 )
        {
            String result = text.substring(0, start) + replacement;
            int resumeAt;
            // Skips appending when needle ends the text.
            if( (resumeAt = start + needle.length()) < text.length() )
                result += text.substring(resumeAt);
            return result;
        } else
        {
            return text;
        }
    }

    /**
     * Called by showPending with the dialog index, an optional title, the question text and a flag
     * set only for index 20.
     */
    public abstract void showDialog(int i, String s, String s1, boolean flag);

    /**
     * Run by showPending for pending bit 21 instead of opening a dialog.
     */
    protected abstract void onEnter();

    /**
     * Opens the dialog for the lowest set bit of pendingMask among bits 0 to 21. Bit 21 instead
     * calls onEnter and is cleared; the other bits are left set here.
     */
    protected final void showPending()
    {
        activeIndex = NONE_SELECTED;
        for( int i = 0; i < 22; i++ )
          if( (pendingMask & 1 << i) != 0 )
          {
              activeIndex = i;
              break;
          }

        if( activeIndex == 21 )
        {
            onEnter();
            // 0x200000 is bit 21, and it is known to be set, so subtracting clears it.
            pendingMask -= 0x200000;
            return;
        }
        if( activeIndex == NONE_SELECTED )
            return;
        String title = null;
        String question = null;
        // Dialog text is built on the human's turn, and always for index 20; otherwise title and
        // question stay null.
        if( (humanTurn) || activeIndex == 20 )
        {
            String encoded = getString(103 + activeIndex);
            // Dialog strings hold an optional title before '*'; a '*' at position 0 means no
            // title. Without any '*', substring(0, -1) throws, so these strings need one.
            int starAt = encoded.indexOf('*');
            question = encoded.substring(starAt + 1);
            title = starAt == 0 ? null : encoded.substring(0, starAt);
            // Outside mode 33, or in expert mode, only the text before the first backslash is
            // kept.
            if( activeIndex == 20 && (mode != 33 || expertMode) )
                question = question.substring(0, question.indexOf('\\'));
            boolean buildDynamic = true;
            // Index 12 appends a line from string 138, with <V> replaced by the part of string 59
            // before its '*'.
            if( activeIndex == 12 )
            {
                String phoenixText = getString(59);
                String phoenixName = phoenixText.substring(0, phoenixText.indexOf('*'));
                question = question + "\\N" + replaceFirst(getString(138), "<V>", phoenixName);
            } else
            if( activeIndex == 19 )
            {
                // Index 19's question holds two alternatives split by '#'.
                int hashAt = question.indexOf('#');
                // Bit 26 plus playerSide of values[12] selects the second alternative, which gets
                // no description appended.
                if( (values[12] & 1 << 26 + playerSide) != 0 )
                {
                    question = question.substring(hashAt + 1);
                    buildDynamic = false;
                } else
                {
                    question = question.substring(0, hashAt);
                }
            }
            // Adds the screen-specific description from getDescription.
            if( buildDynamic )
                question = question + getDescription(activeIndex, false);
        }
        showDialog(activeIndex, title, question, activeIndex == 20);
    }

    /**
     * Builds extra dialog text for an item and may set symbol, variant and iconImage as a side
     * effect. On screen 44 a switch maps item indices to a group; elsewhere the index itself is
     * the group, except 9 to 11, which get none. A group's text comes from strings 159 and 182
     * plus the group number.
     */
    protected final String getDescription(int selectedIndex, boolean suppressSubmenu)
    {
        // Screen 44 starts with no group so that only the switch below assigns one.
        int miniGame = screenId != 44 && selectedIndex != 11 && selectedIndex != 9 && selectedIndex != 10 ? selectedIndex : -1;
        String result = "";
        if( screenId == 44 )
        {
            switch( selectedIndex )
            {
            case 0:
              if( hintsOn )
              {
                  // pick a hint that was not shown since the mask was last reset
                  if( usedMask == 4095 )
                      usedMask = 0;
                  // All twelve hints shown resets the mask, so the retry loop below always finds a
                  // free bit.
                  int pick;
                  do
                    pick = random(12);
                  while( (usedMask & 1 << pick) != 0 );
                  // Adding the bit equals setting it, since the loop picked an unset one.
                  usedMask += 1 << pick;
                  // The huge width stops wrapText from breaking at spaces, so string 39 is split
                  // only at its backslash-N markers, one hint per row; it must have at least
                  // twelve rows.
                  result = getString(41) + ":\\N" + wrapText(getString(39), 8000000, 0)[pick];
              }
              break;

            case 1:
            case 2:
            case 17:
            case 102:
            case 105:
              miniGame = 6;
              break;

            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 100:
              miniGame = 3;
              break;

            case 6:
            case 12:
            case 103:
              miniGame = 4;
              break;

            case 9:
            case 10:
            case 11:
              miniGame = 1;
              break;

            case 19:
              miniGame = 5;
              break;

            case 20:
              // Only in mode 49, with the second string chosen by count / 10.
              if( mode == 49 )
                  result = getString(148) + ":\\N" + getString(150 + count / 10);
              break;

            case 27:
            case 111:
              miniGame = 7;
              break;

            case 101:
              result = "\\N\373 2000";
              iconImage = loadImage("BSSM");
              break;

            case 104:
            case 106:
            case 107:
            case 108:
            case 109:
              // These entries get group 7 only when called with suppressSubmenu.
              if( suppressSubmenu )
                miniGame = 7;
              break;

            default:
              break;
            }
            // On screen 44 every call with suppressSubmenu adds 4 to values[6], whatever the
            // index.
            if( suppressSubmenu )
                values[6] += 4;
        }
        if( miniGame != -1 )
        {
            // Group text has a <V> placeholder that may be filled with icon characters below.
            result = getString(miniGame + 159) + "\\N" + getString(miniGame + 182);
            String itemIconName = "";
            // Group 2 shows two different random icons, symbol then variant, separated by a space.
            if( miniGame == 2 )
            {
                variant = random(6);
                do
                  symbol = random(6);
                while( symbol == variant );
                itemIconName = (char)(245 + symbol) + " " + (char)(245 + variant);
            } else
            if( miniGame == 3 )
            {
                // On screen 44 each index has a fixed icon pair; index 100 shows one random icon.
                if( screenId == 44 )
                {
                    switch( selectedIndex )
                    {
                    case 3:
                      symbol = 5;
                      variant = 0;
                      break;

                    case 4:
                      symbol = 3;
                      variant = 1;
                      break;

                    case 5:
                      symbol = 3;
                      variant = 2;
                      break;

                    case 7:
                      symbol = 0;
                      variant = 3;
                      break;

                    case 8:
                      symbol = 5;
                      variant = 4;
                      break;

                    case 100:
                      symbol = random(6);
                      variant = -1;
                      break;
                    }
                } else
                if( miniGame == 3 && mode == 35 )
                {
                    // Mode 35 shows one random icon with no variant.
                    symbol = random(6);
                    variant = -1;
                } else
                if( symbol == -1 )
                {
                    // Otherwise symbol of -1 means no pair yet, so two different random icons are
                    // drawn; an existing pair is reused.
                    symbol = random(6);
                    do
                      variant = random(6);
                    while( variant == symbol );
                }
                // Group 3 shows the variant icon when there is one, else the symbol.
                itemIconName = itemIconName + (char)(245 + (variant != -1 ? variant : symbol));
            }
            // Icons load and <V> is filled off screen 44, or on screen 44 during the human turn,
            // for groups 2, 3 and 7 only.
            boolean rebuildLabel = (screenId != 44 || (humanTurn)) && (miniGame == 2 || miniGame == 3 || miniGame == 7);
            if( rebuildLabel )
            {
                // Group 3 with a variant takes "UNSM"; the other cases take "BSSM".
                iconImage = loadImage(miniGame != 3 || variant == -1 ? "BSSM" : "UNSM");
                if( itemIconName != "" )
                  result = replaceFirst(result, "<V>", itemIconName);
            }
        }

        // On screen 44, text gets two leading line breaks except for indices 27, 111 and 101.
        if( result != "" )
          result = (screenId != 44 || (selectedIndex == 27) || (selectedIndex == 111) || (selectedIndex == 101) ? "" : "\\N\\N") + result;
        return result;
    }

    /**
     * Lists the tiles reachable from subjectSlot through pairs, optionally including the tile
     * itself first. During an AI turn with a context unit, some neighbours are filtered out. The
     * array holds eight entries, so a tile plus its neighbours must fit in eight.
     */
    protected final byte[] collectTargets(int subjectSlot, boolean forward, Unit context)
    {
        fromTile = (byte)subjectSlot;
        int targets[] = new int[8];
        int found = 0;
        if( forward )
        {
            // The subject tile counts unless it holds the player's unit and context.merge returns
            // non-zero; if it does not count, the first neighbour overwrites entry 0.
            if( (humanTurn) || context == null || slots[subjectSlot] == null || slots[subjectSlot].owner != playerSide || context.merge(slots[subjectSlot], true) == 0 )
                found++;
            targets[0] = subjectSlot;
        }
        for( int p = 0; p < pairs.length; p++ )
        {
            boolean add = false;
            // Either byte of a pair may name the subject; the other byte is the neighbour.
            if( (pairs[p] & 0xff) == subjectSlot )
            {
                targets[found] = pairs[p] >> 8 & 0xff;
                add = true;
            } else
            if( (pairs[p] >> 8 & 0xff) == subjectSlot )
            {
                targets[found] = pairs[p] & 0xff;
                add = true;
            }
            // Filtering applies only when it is not the human's turn and a context is given.
            if( add && !(humanTurn) && context != null )
            {
                int t = targets[found];
                if( slots[t] != null && slots[t].owner == playerSide && context.merge(slots[t], true) != 0 )
                    add = false;
                else
                if( types[t] == 0 )
                {
                    // On type 0 tiles, a context carrying item 24 keeps the tile only if it holds
                    // a unit of another side, not owner -1, whose power doubled exceeds the
                    // context's power; without item 24 the tile stays.
                    for( int i = 0; i < context.itemIds.length; i++ )
                      if( context.itemIds[i] == 24 )
                      {
                          add = slots[t] != null && slots[t].owner != playerSide && slots[t].owner != -1 && context.power() < slots[t].power() << 1;
                          break;
                      }
                }
            }
            if( add )
                found++;
        }

        // Copies only the counted entries into an exactly sized array.
        byte result[] = new byte[found];
        for( int i = 0; i < found; i++ )
          result[i] = (byte)targets[i];

        return result;
    }

    /**
     * For each of six goals, finds the nearest of tiles 0 to 40 from slot that meets the goal.
     * Results go into nearestTiles and nearestDists, with ties going to a coin flip. Goals: 0
     * enemy unit, 1 type 11 not held by the player, 2 empty tile not held by the player, 3 type 11
     * held by the player, 4 enabled match type, 5 own unit the subject merges with.
     */
    protected final void chooseBest(byte slot)
    {
        byte i = 0;
        do
        {
            if( i >= 6 )
                break;
            // 54 is the cut-off distance; a goal with no closer tile keeps -1.
            nearestDists[i] = 54;
            nearestTiles[i] = -1;
            i++;
        } while( true );
        i = 0;
        do
        {
            if( i >= 41 )
                break;
            for( byte goal = 0; goal < 6; goal++ )
            {
                int op = 0;
                // Goal 4 is tested only when the subject tile is empty or its unit has at least 14
                // totalHeads.
                if( goal == 4 && (slots[slot] == null || slots[slot].totalHeads >= 14) && types[i] != -1 )
                {
                    for( byte bit = 0; bit < 8; bit++ )
                      if( types[i] == matchKinds[bit] && (values[12] & 1 << bit) != 0 )
                      {
                          // A matching tile is rejected only when it holds the player's unit and
                          // either the subject is empty or the merge returns non-zero.
                          op = slots[i] != null && slots[i].owner == playerSide && (slots[slot] == null || slots[i].owner != playerSide || slots[i].merge(slots[slot], true) != 0) ? 0 : 1;
                          break;
                      }

                }
                // Goal 2 accepts types 4 to 9 only on a 30 percent roll per tile, so results vary
                // between calls; the roll happens only after the earlier terms pass.
                boolean condition = (goal == 0 && slots[i] != null && slots[i].owner != playerSide && slots[i].owner != -1) || (goal == 1 && types[i] == 11 && occupied[i] != playerSide) || (goal == 2 && occupied[i] != playerSide && slots[i] == null && (types[i] < 4 || types[i] > 9 || random(100) < 30)) || (goal == 4 && op != 0) || (goal == 5 && slots[slot] != null && slots[i] != null && slots[i].owner == playerSide && slots[slot].merge(slots[i], true) == 0) || (goal == 3 && types[i] == 11 && occupied[i] == playerSide);
                if( condition )
                {
                    int dist = distance(i, slot);
                    // Equal distances replace the stored tile half of the time.
                    if( dist < nearestDists[goal] || dist == nearestDists[goal] && random(100) < 50 )
                    {
                        nearestDists[goal] = dist;
                        nearestTiles[goal] = i;
                    }
                }
            }

            i++;
        } while( true );
    }

    /**
     * Returns how many of troop the player can buy with current gold, capped at 5. Example: 230
     * gold at price 50 gives 4. A zero price makes the division throw.
     */
    protected static int countOf(int troop)
    {
        int result;
        if( (result = gold[playerSide] / (prices[troop] & 0xffffff)) > 5 )
            result = 5;
        return result;
    }

    /**
     * Fills the open choices of the two candidates. A unit with one item gets that item. When a
     * locked unit has several, it takes its strongest item if that item's strengthTable score is
     * at least the other side's strongest, else its weakest. Unlocked units with several items
     * stay at -1.
     */
    protected final void resolveChoices()
    {
        byte weakest[] = new byte[2];
        byte strongest[] = new byte[2];
        // Rankings are computed only when either side is locked; an already chosen side ranks as
        // its chosen item.
        if( locked[0] | locked[1] )
        {
            for( int i = 0; i < 2; i++ )
            {
                // The first item seeds both extremes before the scan from index 1.
                strongest[i] = chosen[i] != -1 ? chosen[i] : candidates[i].itemIds[0];
                weakest[i] = strongest[i];
            }

            for( int i = 0; i < 2; i++ )
              if( chosen[i] == -1 )
              {
                  for( int j = 1; j < candidates[i].itemIds.length; j++ )
                  {
                      short score;
                      if( (score = strengthTable[candidates[i].itemIds[j]]) > strengthTable[strongest[i]] )
                          strongest[i] = candidates[i].itemIds[j];
                      if( score < strengthTable[weakest[i]] )
                          weakest[i] = candidates[i].itemIds[j];
                  }

              }

        }
        // i + 1 & 1 parses as (i + 1) & 1, the other side: 0 gives 1 and 1 gives 0.
        for( int i = 0; i < 2; i++ )
          if( chosen[i] == -1 )
              if( candidates[i].itemIds.length == 1 )
                  chosen[i] = candidates[i].itemIds[0];
              else
              if( locked[i] )
                  if( strengthTable[strongest[i]] >= strengthTable[strongest[i + 1 & 1]] )
                      chosen[i] = strongest[i];
                  else
                      chosen[i] = weakest[i];
    }

    /**
     * Builds the text block for a kind, using \N line breaks and tabs for drawText and wrapText.
     * Kinds 100 and up are places described by the text after '*' in string 75 plus kind minus
     * 100. Other kinds get a screen-specific header, stats from mods and statBits, modifier lines
     * and a closing description.
     */
    protected final String describe(int kind)
    {
        String result;
        if( kind >= 100 )
        {
            String placeText = getString(75 + kind - 100);
            result = placeText.substring(placeText.indexOf('*') + 1);
        } else
        {
            // Screen 32 shows the difficulty label, screen 43 the price and other screens the type
            // name.
            if( screenId == 32 )
                result = getString(18) + ": " + getString(18 + difficulties[kind]);
            else
            if( screenId != 43 )
            {
                // String 32 holds three names split by '*' and '#': kinds 0 to 5 take the first, 6
                // to 13 the second, and 14 upward the third.
                String typeNames = getString(32);
                int starAt = typeNames.indexOf('*');
                int hashAt = typeNames.indexOf('#');
                int lo;
                int hi;
                if( kind < 6 )
                {
                    lo = 0;
                    hi = starAt;
                } else
                if( kind < 14 )
                {
                    lo = starAt + 1;
                    hi = hashAt;
                } else
                {
                    lo = hashAt + 1;
                    hi = typeNames.length();
                }
                result = getString(31) + ": " + typeNames.substring(lo, hi);
            } else
            {
                // Price entries for this screen are indexed from kind 14.
                int troop = kind - 14;
                result = getString(97) + ": ";
                // Character 251 is drawn as an icon when iconImage is loaded.
                result = result + "\373 " + (prices[troop] & 0xffffff);
            }
            result = result + "\\N";
            // Kinds 0 to 5 add an alignment line, a tribute line on screens 32 and 44, and a
            // starting gold line on screen 32.
            if( kind < 6 )
            {
                result = result + getString(26) + ": " + getString(45 + alignments[kind]) + "\\N";
                if( screenId == 32 || screenId == 44 )
                {
                    String tributeText = getString(121);
                    result = result + tributeText.substring(0, tributeText.indexOf('*')) + ": " + getString(96) + " " + tributeTurns[kind] + "\\N";
                }
                if( screenId == 32 )
                    result = result + getString(49) + ": " + '\373' + " " + startGold[kind] + "\\N";
            }
            // Reads target.hp, so target must be set on screen 42 in mode 33 and on screen 44 in
            // category 4.
            if( kind >= 6 && (screenId == 42 && mode == 33 || screenId == 44 && category == 4) )
                result = result + getString(125) + ": " + target.hp + "\\N";
            // Codes 247 to 250 are icon characters; tabs draw as space width because loadFont
            // gives tab the space's width.
            result = result + "\\N\367:\t" + ((mods[kind] & 0xff) * 3) + "\t";
            result = result + "\371:\t" + (mods[kind] >> 8 & 0xff) + " ";
            result = result + "\370:\t" + (mods[kind] >> 16 & 0xff) + "\t";
            result = result + "\372:\t" + (statBits[kind] >> 16 & 0xff) + "\\N";
            result = result + "\\N" + getString(33) + ":\\N";
            // String 91 has three parts split by '*' and '#'; alignment 1 uses the middle part and
            // other alignments except 2 use the last.
            if( screenId == 32 && alignments[kind] != 2 )
            {
                String troubleText = getString(91);
                int starAt = troubleText.indexOf('*');
                int hashAt = troubleText.indexOf('#');
                result = result + "- " + troubleText.substring(0, starAt) + " " + troubleText.substring((alignments[kind] != 1 ? hashAt : starAt) + 1, alignments[kind] != 1 ? troubleText.length() : hashAt) + "\\N";
            }
            for( int n = 0; n < 4; n++ )
            {
                int t;
                // Each byte of modifiers is a percentage, and 100 means no effect, so it is
                // skipped.
                if( (t = modifiers[kind] >> (n << 3) & 0xff) == 100 )
                    continue;
                String effectList = getString(87 + n);
                int iStar = effectList.indexOf('*');
                String line = "- ";
                // The first two modifiers pick the text before '*' below 100 or between '*' and
                // '#' above it, then show the distance from 100. Example: 80 shows the first text
                // and 20%.
                if( n < 2 )
                {
                    int iPound = effectList.indexOf('#');
                    line += effectList.substring(t < 100 ? 0 : iStar + 1, t < 100 ? iStar : iPound) + ' ' + effectList.substring(iPound + 1) + ": " + Math.abs(100 - t) + '%';
                } else
                {
                    // The last two show the text after '*' at 0, else the text before it with the
                    // excess over 100. Example: 130 shows 30%.
                    line += t == 0 ? effectList.substring(iStar + 1) : effectList.substring(0, iStar) + ": " + (t - 100) + '%';
                }
                result = result + line + "\\N";
            }

            String details = getString(50 + kind);
            result = result + details.substring(details.indexOf('*') + 1);
        }
        return result;
    }

    /**
     * Builds a Combatant's 23-entry stat array for attackerKind facing defenderKind. Entries 19 to
     * 21 come from mods and 0 to 3 from a fresh build or the side's existing move. Entries 4, 5
     * and 22 come from statBits and 6 to 11 from a 2 by 3 percent matrix. The matrix starts at
     * 100, is changed by kind-specific cases, the weights table, modifiers and the health tier,
     * and is copied row by row into stats.
     */
    protected final Combatant createMove(int attackerKind, int defenderKind, boolean forward, boolean randomEverything)
    {
        // Defaults for entries the kind switch may override; entries 19 to 22 are always
        // overwritten below.
        int stats[] = {
            100, 50, 50, 50, 10, 10, 100, 100, 100, 100,
            100, 100, 0, 0, 0, 200, 300, 300, 400, 100,
            50, 50, 50
        };
        // Side 0 is used when forward, side 1 otherwise, for both candidates and moves.
        int side = forward ? 0 : 1;
        int healthTier = 2;
        byte faction = -1;
        if( mode == 33 )
        {
            // Only in mode 33; hp 0 to 33 gives tier 1, 34 to 67 tier 2 and 68 to 101 tier 3, and
            // other modes stay at tier 2.
            healthTier = candidates[side].hp / 34 + 1;
            if( attackerKind >= 6 && (faction = candidates[side].owner) != -1 )
              faction = factions[faction];
        }
        // Entry 19 is the first mods byte times 3; entries 20 and 21 are the next bytes unscaled.
        for( byte i = 0; i <= 2; i++ )
          stats[i + 19] = (mods[attackerKind] >> (i << 3) & 0xff) * (i != 0 ? 1 : 3);

        // A fresh move starts entries 0 to 2 from 19 to 21, cut to 80 percent at tier 1, with
        // entry 3 set to zero.
        if( moves[side] == null )
        {
            for( byte s = 0; s < 3; s++ )
              stats[s + 0] = stats[s + 19] * (healthTier != 1 ? 100 : 80) / 100;

            // An existing move carries its current first four values forward.
            stats[3] = 0;
        } else
        {
            for( byte s = 0; s <= 3; s++ )
              stats[s] = moves[side].get(s);

        }
        stats[5] = statBits[attackerKind] & 0xff;
        stats[4] = statBits[attackerKind] >> 8 & 0xff;
        stats[22] = statBits[attackerKind] >> 16 & 0xff;
        // Row 0 and row 1 of the percent matrix become stats 6 to 8 and 9 to 11.
        int modFactors[][] = new int[2][3];
        for( int i = 0; i < 2; i++ )
          for( int j = 0; j < 3; j++ )
            modFactors[i][j] = 100;

        // A side factor other than 100 replaces the first two columns of its row after the switch.
        int sideFactors[] = new int[2];
        for( byte s = 0; s < 2; s++ )
          sideFactors[s] = 100;

        switch( attackerKind )
        {
        case 11:
          stats[15] <<= 1;
          switch( kinds[defenderKind] )
          {
          case 34:
            sideFactors[0] = 300;
            break;

          case 17:
          case 33:
            sideFactors[0] = 30;
            break;
          }
          break;

        case 18:
          if( defenderKind < 6 )
            sideFactors[0] = 125;
          break;

        case 6:
          stats[14] = 45;
          break;

        case 7:
          stats[14] = 22;
          break;

        case 15:
          stats[14] = 38;
          stats[13] = 23;
          break;

        case 3:
          stats[12] = 30;
          break;

        case 21:
          stats[12] = 25;
          break;

        case 4:
          stats[13] = 12;
          break;

        case 13:
          stats[16] = 0;
          stats[17] = 0;
          break;

        case 20:
          stats[15] <<= 1;
          break;

        // The halving applies only to freshly built stats, not to values copied from an existing
        // move.
        case 10:
          if( moves[side] == null )
          {
            stats[1] >>= 1;
            stats[2] >>= 1;
          }
          break;

        case 19:
          if( defenderKind == 14 )
            modFactors[0][0] = 160;
          if( kinds[defenderKind] == 34 || kinds[defenderKind] == 18 )
            sideFactors[1] = 40;
          break;

        case 16:
          if( kinds[defenderKind] == 34 )
            for( byte s = 0; s <= 1; s++ )
              modFactors[0][s] = 30;
          break;

        case 17:
          if( kinds[defenderKind] == 33 )
            for( byte s = 0; s <= 1; s++ )
              modFactors[0][s] = 30;
          break;

        case 14:
          if( kinds[defenderKind] == 18 )
            modFactors[1][0] = 47;
          break;

        case 22:
          if( kinds[defenderKind] == 18 || kinds[defenderKind] == 17 )
          {
            sideFactors[0] = 70;
            sideFactors[1] = 70;
          }
          break;
        }
        // Runs before the weights and modifiers, so those scale the overridden values.
        for( int sm = 0; sm < 2; sm++ )
          if( sideFactors[sm] != 100 )
          {
            for( byte s = 0; s <= 1; s++ )
                modFactors[sm][s] = sideFactors[sm];

          }
        // The direction swaps the roles in the index, and the reverse direction reads the second
        // byte.
        int weightA = weights[(kinds[forward ? attackerKind : defenderKind] << 2) + kinds[forward ? defenderKind : attackerKind]] >> (!forward ? 8 : 0) & 0xff;
        // The weight scales only column 0 of row 0.
        for( int s = 0; s < 1; s++ )
          modFactors[0][s] = (modFactors[0][s] * weightA) / 100;

        // Modifier bytes 0 and 1 scale row 1 and bytes 2 and 3 scale row 0, columns 0 and 1 each.
        for( int i = 0; i <= 1; i++ )
        {
            modFactors[1][i] = (modFactors[1][i] * (modifiers[attackerKind] >> i * 8 & 0xff)) / 100;
            modFactors[0][i] = (modFactors[0][i] * (modifiers[attackerKind] >> 16 + i * 8 & 0xff)) / 100;
        }

        // Tier 3 adds a fifth to all of row 0. Example: 100 times weight 150 gives 150, a modifier
        // of 80 gives 120, and tier 3 gives 144.
        if( healthTier == 3 )
        {
            for( int i = 0; i <= 2; i++ )
              modFactors[0][i] += modFactors[0][i] / 5;

        }
        for( int s = 0; s < 6; s++ )
          stats[s + 6] = modFactors[s / 3][s % 3];

        return new Combatant(forward, attackerKind, stats, faction);
    }

    /**
     * Writes the game state into values and then saves it, except in mode 49, which writes
     * nothing. Sides 0 to 3 pack their faction and control bytes into one int each, one byte per
     * side. Tiles 0 to 40 store units in three-int records from values[39] and occupancy bytes
     * from values[24].
     */
    protected final void writeStats()
    {
        if( mode == 49 )
            return;
        int order = 0;
        int sideFlags = 0;
        byte i = 0;
        do
        {
            if( i >= 4 )
                break;
            // Side i lands in byte i; both sources must fit in a byte.
            order += (factions[i] & 0xff) << (i << 3);
            sideFlags += sideControl[i] << (i << 3);
            values[i + 20] = castleTiles[i];
            values[i + 35] = gold[i];
            i++;
        } while( true );

        // Without board occupancy, the side data above is left in values but saveValues is not
        // called.
        if( occupied == null )
          return;
        // Example: offsetX of -4 stores 20 in the low half.
        values[7] = -offsetX + 16 + ((-offsetY + 16) << 16);
        values[10] = count;
        values[11] = playerSide;
        // Keeps bits 12 and up and replaces the low 12 bits with the hint mask.
        values[8] = (values[8] & ~0xfff) + usedMask;
        values[17] = pendingMask;
        values[18] = order;
        values[19] = sideFlags;
        int packed = 0;
        i = 0;
        do
        {
            if( i >= 42 )
                break;
            // Record 41 holds focus only in categories 2 and 3 and is otherwise marked empty; it
            // uses values[162] to [164], and toTile follows at 165.
            if( i == 41 )
            {
                writeUnitData(category != 2 && category != 3 ? null : focus, i);
                values[165] = toTile;
            } else
            {
                writeUnitData(slots[i], i);
                // four occupancy bytes are packed into each saved int
                int shift = (i & 3) << 3;
                packed += (occupied[i] & 0xff) << shift;
                // Every fourth tile flushes a full int; tile 40 flushes the last one holding just
                // its own byte, so tiles 0 to 40 fill values[24] to [34].
                if( shift == 24 || i == 40 )
                {
                    values[24 + (i >> 2)] = packed;
                    packed = 0;
                }
            }
            i++;
        } while( true );
        // Saves only after every field is written, so an early return above skips it.
        saveValues();
    }

    /**
     * Encodes a unit into the three ints starting at 39 + idx * 3. The first holds kind, hp, owner
     * and rest, one byte each; hp and rest are not masked, so values above 255 spill into higher
     * bits. The next ints hold the item count followed by one byte per item.
     */
    protected final void writeUnitData(Unit slot, int idx)
    {
        int o = 39 + idx * 3;
        if( slot != null )
        {
            values[o] = (slot.kind & 0xff) + (slot.hp << 8) + ((slot.owner & 0xff) << 16) + (slot.rest << 24);
            // The low byte of the second int is the item count.
            int stats = slot.itemIds.length;
            o++;
            byte shift = 8;
            byte i = 0;
            do
            {
                if( i >= slot.itemIds.length )
                    break;
                // Each item byte holds its head count in 3 bits and its id in the upper 5, so
                // counts above 7 or ids above 31 spill into the next byte.
                stats += (slot.headCounts[i] << shift) + (slot.itemIds[i] << (shift + 3));
                // The second int takes items 0 to 2 and the third takes the rest from bit 0. Only
                // seven items fit the three-int record; more write into the next tile's record.
                if( i == 2 || i == slot.itemIds.length - 1 )
                {
                    values[o] = stats;
                    stats = 0;
                    shift = 0;
                    o++;
                } else
                {
                    shift += 8;
                }
                i++;
            } while( true );
        } else
        {
            // An empty tile writes just this marker; its other two ints keep their old contents.
            values[o] = 0x40000000;
        }
    }

    /**
     * Returns true, doing nothing, when the rectangle is fully off screen or outside the band set
     * by minY. Otherwise it sets the clip, through out when given or directly on g, and returns
     * false. A negative minY limits the bottom to screenHeight + minY; a positive one cuts off
     * rows above minY.
     */
    protected final boolean clipTo(Graphics g, int x, int y, int w, int h, int minY, ClipRegion out)
    {
        if( x <= screenWidth && y <= screenHeight && x + w >= 0 && y + h >= 0 && y + h >= minY && y <= screenHeight + minY )
        {
            if( minY < 0 )
            {
                int over = (screenHeight + minY) - y;
                if( h > over )
                  h = over;
            } else
            if( minY > 0 && y < minY )
            {
                // Example: minY 20, y 10 and h 30 give h 21 starting at y 20.
                h -= (minY - y) - 1;
                y = minY;
            }
            // ClipRegion receives corner coordinates, while setClip receives width and height.
            if( out != null )
              out.setRegion(g, x, y, x + w, y + h);
            else
              g.setClip(x, y, w, h);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Draws one line centred within a 3-pixel margin on each side, or, when it is wider, as a
     * marquee that pauses, slides and bounces. Each call advances the marquee one step, so it must
     * be called once per frame.
     */
    protected final void drawScrollingText(Graphics g, int y, String text, int style, int baseX)
    {
        int fullW = textWidth(text, 0);
        int x = 0;
        int clipW = screenWidth - 6;
        if( fullW > clipW )
        {
            // Waits SCROLL_DELAY frames after a start or a reversal before moving.
            if( tickCount++ > SCROLL_DELAY )
            {
                scrollPos -= scrollStep;
                // Reverses once the whole overflow has been shown or the start is reached.
                // Example: width 150 in a 120-pixel area reverses below -31.
                if( (scrollStep > 0 && scrollPos < -(fullW - clipW + 1)) || (scrollStep < 0 && scrollPos > 0) )
                {
                    scrollStep = -scrollStep;
                    tickCount = 0;
                }
            }
            // Draws only the visible characters, starting where the first of them falls.
            x = 3 + charOffset(text, scrollPos, 0, style);
            text = clipText(text, scrollPos, 0, style, clipW);
        } else
        {
            x = 3 + (clipW - fullW >> 1);
        }
        drawText(g, text, x, y, 0, style, 0, 0);
    }

    /**
     * Draws optional one-pixel lines at topLineY and bottomLineY and an optional three-pixel
     * screen border; -10000 skips each of them.
     */
    public final void drawFrame(Graphics g, int border, int topLineY, int bottomLineY)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(7824128);
        if( topLineY != -10000 )
            g.fillRect(0, topLineY, screenWidth, 1);
        if( bottomLineY != -10000 )
            g.fillRect(0, bottomLineY, screenWidth, 1);
        if( border == -10000 )
            return;
        int width = screenWidth;
        int height = screenHeight;
        int colors[] = { 0, 10983680, 0 };
        g.setClip(0, 0, screenWidth, screenHeight);
        // Ring i is inset i pixels on all four edges, and the middle ring uses the second colour.
        for( int i = 0; i < 3; i++ )
        {
            g.setColor(colors[i]);
            g.fillRect(0, i, width, 1);
            g.fillRect(0, screenHeight - 1 - i, width, 1);
            g.fillRect(i, 0, 1, height);
            g.fillRect(screenWidth - 1 - i, 0, 1, height);
        }
    }

    /**
     * Draws a 5-pixel X at x and y: first a black outline from offset diagonals and end caps, then
     * the coloured strokes on top.
     */
    protected static void drawCross(Graphics g, int x, int y, int w, int color, int frame)
    {
        int crossSize = 5;

        g.setColor(0x0);

        g.drawLine(x - 1, y, x + crossSize - 2, y + crossSize);
        g.drawLine(x + 2, y, x + crossSize + 1, y + crossSize);
        g.drawLine(x + 2, y + crossSize, x + crossSize + 1, y);
        g.drawLine(x - 1, y + crossSize, x + crossSize - 2, y);
        g.drawLine(x, y - 1, x + 1, y - 1);
        g.drawLine(x + crossSize - 1, y - 1, x + crossSize, y - 1);
        g.drawLine(x, y + crossSize + 1, x + 1, y + crossSize + 1);
        g.drawLine(x + crossSize - 1, y + crossSize + 1, x + crossSize, y + crossSize + 1);
        g.setColor(color);

        g.drawLine(x + 1, y, x + crossSize, y + crossSize);
        g.drawLine(x, y, x + crossSize - 1, y + crossSize);
        g.drawLine(x + 1, y + crossSize, x + crossSize, y);
        g.drawLine(x, y + crossSize, x + crossSize - 1, y);

    }

    /**
     * Sets up a one-row selector that shows only the selected label between "<" and ">". It
     * reserves room for both arrow markers, records each label's full width and start x, and
     * resets the marquee. It must run before setItem, updateScroll and drawList, which index
     * textWidths and textX by row.
     */
    public final void setupList(int x, int y, int w, int h, String labels[], int aBand, int aDefH, int aFrameA, int aFrameB, int aSpan,
                                 int sel, int stepPx)
    {
        listX = x;
        listY = y;
        listWidth = w;
        listHeight = h;
        listSpacing = 0;
        styleFlags = 0;
        gap = 2;
        items = labels;
        alignment = 1;
        textX = null;
        textWidths = null;
        // The area is narrowed by the widths of "< " and " >" so the arrows drawn by drawList sit
        // outside it.
        listX += textWidth("< ", listSpacing);
        listWidth = listWidth - textWidth("< ", listSpacing) - textWidth(" >", listSpacing);
        itemHeight = lineHeight;
        lineH = itemHeight;
        textWidth("W", listSpacing);
        scrollStep = SCROLL_STEP_INIT;
        scrollPos = 0;
        tickCount = 0;
        selectedRow = sel;
        visibleCount = 0;
        scrollOffset = 0;
        textWidths = new int[items.length];
        textX = new int[items.length];
        // Example: height 60 and item height 10 give (60 - 20) / 10 = 4 rows; with five items, 4 +
        // 1 equals 5, so all five count.
        visibleCount = listHeight - (itemHeight << 1);
        visibleCount /= lineH;
        visibleCount = visibleCount < items.length ? visibleCount : items.length;
        if( visibleCount + 1 == items.length )
            visibleCount = items.length;
        textY = listY + ((listHeight - visibleCount * lineH) + gap >> 1);
        // This second assignment decides textY: one line centred in the list height.
        textY = listY + (listHeight - lineH >> 1);
        for( int i = 0; i < items.length; i++ )
        {
            String s = items[i];
            String e = "...";
            int elipW = textWidth(e, listSpacing);
            int sw = textWidths[i] = textWidth(s, listSpacing);
            // Labels too wide get "..." only for computing their x; the stored label stays whole
            // and is marquee-scrolled when drawn.
            if( sw >= listWidth )
              s = clipText(s, 0, listSpacing, styleFlags, listWidth - elipW) + e;
            if( alignment == 1 )
              textX[i] = listX + (listWidth - textWidth(s, listSpacing) >> 1);
            else
            if( alignment == 2 )
              textX[i] = listX + listWidth - textWidth(s, listSpacing);
            else
              textX[i] = listX;
        }

        // An out-of-range selection falls back to the first row.
        if( selectedRow < 0 || selectedRow >= items.length )
            selectedRow = 0;
        if( selectedRow >= visibleCount )
        {
            scrollOffset = selectedRow;
            if( scrollOffset + visibleCount >= items.length )
                scrollOffset = items.length - visibleCount;
        }
    }

    /**
     * Replaces one label and recomputes its width and x by the same rules as setupList.
     */
    public final void setItem(int idx, String s)
    {
        if( idx > items.length )
            return;
        items[idx] = s;
        String e = "...";
        int elipW = textWidth(e, listSpacing);
        int sw = textWidths[idx] = textWidth(s, listSpacing);
        if( sw >= listWidth )
            s = clipText(s, 0, listSpacing, styleFlags, listWidth - elipW) + e;
        if( alignment == 1 )
          textX[idx] = listX + (listWidth - textWidth(s, listSpacing) >> 1);
        else
        if( alignment == 2 )
          textX[idx] = listX + listWidth - textWidth(s, listSpacing);
        else
          textX[idx] = listX;
    }

    /**
     * Moves the selection on up or down with wrap-around and restarts the marquee, then advances
     * the marquee of a label wider than the list. It must be called once per frame.
     */
    public final void updateScroll()
    {
        if( keyUp || keyDown )
        {
            selectedRow += keyUp ? -1 : 1;
            // Runs before wrap-around, so during the callback selectedRow can be -1 or
            // items.length.
            onListMoved();
            tickCount = 0;
            scrollPos = 0;
            scrollStep = SCROLL_STEP_INIT;
            if( selectedRow < 0 )
                selectedRow = items.length - 1;
            if( selectedRow >= items.length )
                selectedRow = 0;
        }
        // Only labels wider than the area scroll; the bounds mirror drawScrollingText.
        if( textWidths[selectedRow] > listWidth )
          if( tickCount++ > SCROLL_DELAY )
          {
              scrollPos -= scrollStep;
              if( (scrollStep > 0 && scrollPos < -(textWidths[selectedRow] - listWidth + 1)) || (scrollStep < 0 && scrollPos > 0) )
              {
                  scrollStep = -scrollStep;
                  tickCount = 0;
              }
          }
    }

    /**
     * Draws a highlight band across the screen, the selected label clipped to the list area at its
     * marquee position, and blinking arrows.
     */
    public final void drawList(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The band is the item height plus 2 pixels above and below.
        int h = itemHeight + 2 * 2;
        // Centres the band on the list area vertically.
        int hoverY = listY - ((h - listHeight) >> 1);
        g.setColor(0x152B17);
        g.fillRect(0, hoverY, screenWidth, h);
        g.setColor(0x656B0F);
        g.fillRect(0, hoverY, screenWidth, 1);
        g.fillRect(0, hoverY + h, screenWidth, 1);
        String s = items[selectedRow];
        int clipoffset = 0;
        // A wide label starts at its marquee offset and keeps one pixel inside the area.
        if( textWidths[selectedRow] > listWidth )
        {
            clipoffset = charOffset(s, scrollPos, listSpacing, styleFlags);
            s = clipText(s, scrollPos, listSpacing, styleFlags, listWidth - 1);
        }
        drawText(g, s, textX[selectedRow] + clipoffset, textY, listSpacing, styleFlags, 0, 0);
        // At the first or last row the arrow style gains 4; with styleFlags 0 that is style 4,
        // which drawText turns into 20 and draws with the alternate font.
        if( (stateTicks & 0x7) > 3 )
            drawText(g, "<", listX - textWidth("< ", listSpacing), textY, 0, styleFlags + (selectedRow != 0 ? 0 : 4), 0, 0);
        if( (stateTicks & 0x7) > 3 )
            drawText(g, ">", listX + listWidth + textWidth(" ", listSpacing), textY, 0, styleFlags + (selectedRow != items.length - 1 ? 0 : 4), 0, 0);
    }

    /**
     * Sets index to the first position of id in ids, or to 0 when it is absent.
     */
    protected final void findIndexOf(int id)
    {
        for( int i = 0; i < ids.length; i++ )
          if( ids[i] == id )
          {
            index = i;
            return;
          }
        index = 0;
    }
}
