import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One music track (a MIDI file), played through the phone's media player.
 * A phone without sound leaves it silent; the game goes on.
 */
public final class MenuData {

    private final byte[] data;
    private Player player;

    public MenuData(byte[] data) {
        this.data = data;
    }

    /** Plays the track from its start, loops times (-1: until stopped). */
    public void play(int loops) {
        try {
            // The player is created and realized once, then reused by later plays.
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                player.realize();
            }
            player.setLoopCount(loops);
            // Rewinds so that a replay after stop starts at the beginning.
            player.setMediaTime(0);
            player.start();
        } catch (Throwable t) {
            if (player != null)
                player.close();
            player = null;
        }
    }

    public void stop() {
        try {
            if (player != null)
                player.stop();
        } catch (Throwable t) {
            // A player whose stop fails is dropped; the next play creates a fresh one.
            player.close();
            player = null;
        }
    }
}
