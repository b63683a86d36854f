import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game's screens: a full screen canvas that runs the game loop on its own
 * thread (runStep, then paint), turns key events into the key flags, and holds the
 * resource loaders and the saved ints.
 */
public abstract class GameState extends Canvas implements Runnable {

    public static int screenId;
    public static int screenWidth;
    public static int screenHeight;

    /** Milliseconds per game step. */
    static int tickMillis = 40;

    // Key flags, true for the game step after their key is pressed
    public boolean keyUp, keyDown, keyLeft, keyRight, keyUpLeft, keyUpRight, keyDownLeft, keyDownRight;
    public boolean okKey, selectKey, fireKey, cancelKey, anyKey, mapKey, extraKey;

    /** The saved ints, kept in the record store. */
    public int[] values = new int[166];

    /** False while a screen is being switched: nothing is painted then. */
    protected boolean ready;
    protected String version;
    protected boolean altText;
    protected MIDlet midlet;
    protected EffectPlayer transitionEffect;

    private final Random rand = new Random();
    private final Object lock = new Object();
    private boolean running;

    private static final String STORE = "save";
    private static final short[] SINE = new short[64];

    static {
        // The table holds one quarter period, scaled by 256: 64 entries of pi/128 each reach just
        // short of the peak, whose 256 is supplied by wave.
        for (int i = 0; i < 64; i++)
            SINE[i] = (short) (Math.sin(i * Math.PI / 128) * 256);
    }

    protected GameState() {
        // Full screen mode is set before the size is read, so screenWidth and screenHeight hold
        // the whole screen.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The cast means every subclass must be a GameScreen.
        transitionEffect = new EffectPlayer((GameScreen) this);
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // RMS record ids start at 1; the saved ints live in the store's only record, 1.
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                // Four bytes per int, high byte first; the first byte is left unmasked to carry
                // the sign. A shorter record leaves the remaining ints at 0.
                for (int i = 0; i < values.length && i * 4 + 3 < data.length; i++)
                    values[i] = (data[i * 4] << 24) | ((data[i * 4 + 1] & 0xff) << 16) | ((data[i * 4 + 2] & 0xff) << 8) | (data[i * 4 + 3] & 0xff);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // no saved game yet
        }
    }

    public abstract void runStep();

    public abstract void render(Graphics g);

    /** The game loop; ends with exitGame. */
    public void run() {
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            // Step and clearing share the key lock, so a key pressed during a step sets its flag
            // after the clearing and is seen by the next step.
            synchronized (lock) {
                runStep();
                consumeInput();
            }
            repaint();
            serviceRepaints();
            // Sleeps what remains of the tick: a 15 ms step with 40 ms ticks sleeps 25 ms. An
            // overrun still sleeps 1 ms.
            long rest = tickMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    protected final void paint(Graphics g) {
        // Holding the lock keeps render from seeing a half-run step.
        synchronized (lock) {
            if (ready)
                render(g);
        }
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * A key sets its flag for the next game step: left soft = fire, right soft = cancel,
     * FIRE = ok, 5 = select, arrows (and 2 4 6 8), 1 3 7 9 the diagonals, 0 = map (the
     * overview map), * = extra (details); every key also sets anyKey. A held key repeats.
     */
    protected void keyPressed(int keyCode) {
        // Keys arrive on the event thread, while steps run on the loop thread.
        synchronized (lock) {
            switch (keyCode) {
            case -1: case KEY_NUM2: keyUp = true; break;
            case -2: case KEY_NUM8: keyDown = true; break;
            case -3: case KEY_NUM4: keyLeft = true; break;
            case -4: case KEY_NUM6: keyRight = true; break;
            case KEY_NUM1: keyUpLeft = true; break;
            case KEY_NUM3: keyUpRight = true; break;
            case KEY_NUM7: keyDownLeft = true; break;
            case KEY_NUM9: keyDownRight = true; break;
            case -5: okKey = true; break;
            case KEY_NUM5: selectKey = true; break;
            case -6: fireKey = true; break;
            case -7: cancelKey = true; break;
            case KEY_NUM0: mapKey = true; break;
            case KEY_STAR: extraKey = true; break;
            }
            // Set for every key, including keys that have no flag of their own.
            anyKey = true;
        }
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /** Clears the key flags, so that a key is acted on once. */
    public final void consumeInput() {
        keyUp = keyDown = keyLeft = keyRight = false;
        keyUpLeft = keyUpRight = keyDownLeft = keyDownRight = false;
        okKey = selectKey = fireKey = cancelKey = anyKey = mapKey = extraKey = false;
    }

    /** A random number in [0, n). */
    public final int random(int n) {
        // Zero or negative n gives 0, as nextInt would throw.
        return n > 0 ? rand.nextInt(n) : 0;
    }

    /** A sine wave in 8.8 fixed point, one period every 256 steps of phase. */
    public final int wave(int phase) {
        // Masking wraps any phase into one period: -1 becomes 255.
        phase &= 255;
        int q = phase & 63;
        // The second quarter mirrors the first; q is 0 there only at phase 64, the peak, which the
        // table lacks. Phase 80 gives SINE[48].
        int v = (phase & 64) == 0 ? SINE[q] : (q == 0 ? 256 : SINE[64 - q]);
        // The second half repeats the first, negated: phase 192 gives -256.
        return phase < 128 ? v : -v;
    }

    private InputStream resource(String name) {
        return getClass().getResourceAsStream("/" + name);
    }

    private byte[] readResource(String name) {
        try {
            InputStream in = resource(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The image NAME.png, or null when there is none. */
    public final Image loadImage(String name) {
        byte[] data = readResource(name + ".png");
        try {
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The paletted image NAME.png drawn with palette number index of the file PALETTE
     * (RGB triples, as many as the image's own palette holds); colors, where given,
     * replace the first entries.
     */
    public final Image loadPalettedImage(String name, String palette, int index, int[] colors) {
        byte[] png = readResource(name + ".png");
        byte[] pal = readResource(palette);
        if (png == null || pal == null)
            return loadImage(name);
        // PNG chunks start after the 8-byte signature; each is length, type, data and CRC, hence
        // len + 12 to the next.
        for (int pos = 8; pos + 12 <= png.length; ) {
            int len = ((png[pos] & 0xff) << 24) | ((png[pos + 1] & 0xff) << 16) | ((png[pos + 2] & 0xff) << 8) | (png[pos + 3] & 0xff);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // The palette file holds palettes of len bytes each: with 16 colors (len 48),
                // palette 2 starts at byte 96.
                System.arraycopy(pal, index * len, png, pos + 8, Math.min(len, pal.length - index * len));
                // colors are 0xRRGGBB; each fills one 3-byte entry, only as many as the chunk
                // holds.
                for (int i = 0; colors != null && i < colors.length && i * 3 + 2 < len; i++) {
                    png[pos + 8 + i * 3] = (byte) (colors[i] >> 16);
                    png[pos + 9 + i * 3] = (byte) (colors[i] >> 8);
                    png[pos + 10 + i * 3] = (byte) colors[i];
                }
                // The chunk's CRC covers type and data, so it must be rewritten after the palette
                // changes; it is stored high byte first.
                int crc = crc(png, pos + 4, len + 4);
                for (int i = 0; i < 4; i++)
                    png[pos + 8 + len + i] = (byte) (crc >> (24 - 8 * i));
                break;
            }
            pos += len + 12;
        }
        return Image.createImage(png, 0, png.length);
    }

    private static int crc(byte[] data, int off, int len) {
        // CRC-32 as PNG defines it: reflected polynomial, start all ones, result inverted. -(c &
        // 1) is all ones only when the low bit is set.
        int c = -1;
        for (int i = off; i < off + len; i++) {
            c ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++)
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
        }
        return ~c;
    }

    /** The data file NAME. */
    public final DataReader openData(String name) {
        return new DataReader(readResource(name));
    }

    /** The music track NAME.mid. */
    public final MenuData openMusic(String name) {
        return new MenuData(readResource(name + ".mid"));
    }

    /** Writes the saved ints to the record store. */
    public final void saveValues() {
        // Same layout the constructor reads: 166 ints make 664 bytes.
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            data[i * 4] = (byte) (values[i] >> 24);
            data[i * 4 + 1] = (byte) (values[i] >> 16);
            data[i * 4 + 2] = (byte) (values[i] >> 8);
            data[i * 4 + 3] = (byte) values[i];
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record, which gets id 1; later saves overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            // the phone has no room: the game goes on unsaved
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    /** Ends the game loop and the MIDlet. */
    public final void exitGame() {
        // The loop ends after the current step's sleep.
        running = false;
        midlet.notifyDestroyed();
    }

    /** Paints the current screen again, after the phone gave the display back. */
    protected final void refreshScreen() {
        repaint();
    }

    /** Called when a list moves to another row: shows the new row at once. */
    protected final void onListMoved() {
        repaint();
    }
}
