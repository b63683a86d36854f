import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frames read from a data file: cut-outs of a sprite sheet (UT, BU) or, where
 * no image is given, shapes made of convex polygons (MAP: frame 0 is the whole map,
 * frame t + 1 is region t). The file starts with the frame count (short) and each
 * frame's byte position (int). A sprite frame is its rectangle in the sheet (x, y,
 * width, height as shorts); a shape frame is its polygon count (unsigned byte), its
 * top left corner (shorts), then per polygon two reserved bytes, the point count (short)
 * and the points (shorts, map pixels).
 */
public final class ClipRegion {

    public GameScreen owner;
    public DataReader reader;
    public int[] offsets;
    /** Per frame scale of the shape frames, 256 = 1:1. */
    public int[] scales;

    private Image image;
    private int[][] rects;
    private short[][][] shapes;
    private int clipX1, clipY1, clipX2, clipY2;

    public ClipRegion(GameScreen owner) {
        this.owner = owner;
        // Until setRegion is called, the clip runs from 0,0 to Short.MAX_VALUE both ways, so
        // drawSprite is not held to any smaller area.
        clipX2 = clipY2 = Short.MAX_VALUE;
    }

    public void load(String name, Image img) {
        image = img;
        reader = owner.openData(name);
        int count = reader.readShort();
        offsets = new int[count];
        scales = new int[count];
        rects = new int[count][4];
        shapes = new short[count][][];
        for (int i = 0; i < count; i++)
            offsets[i] = reader.readInt();
        for (int i = 0; i < count; i++) {
            scales[i] = 256;
            reader.position = offsets[i];
            if (img != null) {
                for (int k = 0; k < 4; k++)
                    rects[i][k] = reader.readShort();
                continue;
            }
            // Shape frame: the polygon count comes first. The two corner shorts are read past and
            // not kept, because the box is rebuilt from the points.
            int n = reader.readUnsigned();
            reader.readShort();
            reader.readShort();
            // The bounds start inverted so that the first point sets all four.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            shapes[i] = new short[n][];
            for (int s = 0; s < n; s++) {
                // The polygon's two reserved bytes.
                reader.readUnsigned();
                reader.skip();
                // The points are stored x, y, x, y, so the array is twice the point count long.
                // Even indices are x and odd indices are y.
                short[] p = shapes[i][s] = new short[reader.readShort() * 2];
                for (int k = 0; k < p.length; k++) {
                    p[k] = reader.readShort();
                    if ((k & 1) == 0) {
                        minX = Math.min(minX, p[k]);
                        maxX = Math.max(maxX, p[k]);
                    } else {
                        minY = Math.min(minY, p[k]);
                        maxY = Math.max(maxY, p[k]);
                    }
                }
            }
            // A shape's rectangle is the bounding box of all its polygons in map pixels. For
            // example, x from 10 to 40 gives rects[i][0] = 10 and a width of 30.
            rects[i][0] = minX;
            rects[i][1] = minY;
            rects[i][2] = maxX - minX;
            rects[i][3] = maxY - minY;
        }
    }

    public int widthOf(int frame) {
        return rects[frame][2];
    }

    public int heightOf(int frame) {
        return rects[frame][3];
    }

    /** Sets the clip (corners, right and bottom excluded) that the next frames are drawn in. */
    public void setRegion(Graphics g, int x1, int y1, int x2, int y2) {
        clipX1 = x1;
        clipY1 = y1;
        clipX2 = x2;
        clipY2 = y2;
        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Draws a frame at (x, y). A sprite's top left corner goes there; a shape's points are
     * moved by (x, y). The top byte of color picks how a shape is drawn: 0 its outline,
     * 1 filled, 2 filled with a darker outline; the rest is its colour.
     */
    public void drawSprite(Graphics g, int x, int y, int frame, int color) {
        // The region's clip is set again on every draw, because clipRect below only narrows it and
        // the previous frame's narrowing must not carry over.
        g.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
        if (image != null) {
            int[] r = rects[frame];
            g.clipRect(x, y, r[2], r[3]);
            // The whole sheet is drawn shifted so that only the frame's cut-out falls inside the
            // clip. For example, a frame at (32, 16) drawn at (100, 50) puts the sheet at (68,
            // 34).
            g.drawImage(image, x - r[0], y - r[1], Graphics.TOP | Graphics.LEFT);
            return;
        }
        int mode = color >>> 24;
        int rgb = color & 0xffffff;
        int scale = scales[frame];
        for (int s = 0; s < shapes[frame].length; s++) {
            short[] p = shapes[frame][s];
            int n = p.length >> 1;
            int[] px = new int[n];
            int[] py = new int[n];
            for (int k = 0; k < n; k++) {
                // The scale is fixed point with 8 fraction bits. A point at 40 with scale 128
                // lands 20 px from (x, y).
                px[k] = x + (p[k * 2] * scale >> 8);
                py[k] = y + (p[k * 2 + 1] * scale >> 8);
            }
            if (mode != 0) {
                g.setColor(rgb);
                // This is a fan from point 0, which covers the polygon only because the polygons
                // are convex. It draws n - 2 triangles, so fewer than 3 points give no fill.
                for (int k = 1; k < n - 1; k++)
                    g.fillTriangle(px[0], py[0], px[k], py[k], px[k + 1], py[k + 1]);
            }
            if (mode != 1) {
                // Shifting halves each channel, and the mask stops a channel's low bit from
                // running into the next one. For example, 0xff8040 becomes 0x7f4020.
                g.setColor(mode == 2 ? (rgb >> 1) & 0x7f7f7f : rgb);
                for (int k = 0; k < n; k++)
                    g.drawLine(px[k], py[k], px[(k + 1) % n], py[(k + 1) % n]);
            }
        }
    }

    /** Whether the map point (x, y) lies in region tile (frame tile + 1). */
    public boolean contains(int tile, int x, int y) {
        short[][] polys = shapes[tile + 1];
        for (int s = 0; s < polys.length; s++) {
            short[] p = polys[s];
            boolean in = false;
            // Even-odd rule: every edge crossed by the ray from (x, y) to the right flips in. j
            // starts at the last point so that the closing edge is tested too. The division runs
            // only when the edge's two y values lie on different sides of y, so its divisor is
            // never 0. The point counts as inside if any one polygon holds it.
            for (int i = 0, j = p.length - 2; i < p.length; j = i, i += 2)
                if ((p[i + 1] > y) != (p[j + 1] > y)
                        && x < (p[j] - p[i]) * (y - p[i + 1]) / (p[j + 1] - p[i + 1]) + p[i])
                    in = !in;
            if (in)
                return true;
        }
        return false;
    }
}
