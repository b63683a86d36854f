/*
 * Creates the game screen on the first start, gives it this MIDlet and its version, initializes
 * it, shows it and starts its loop thread; later starts show it again, while pause and destroy are
 * passed on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game screen, shows it and runs its loop. */
public final class GameMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after every resume, so this check keeps the screen and its loop
        // thread from being created twice.
        if (screen == null) {
            screen = new GameScreen();
            screen.setMidlet(this);
            screen.version = getAppProperty("MIDlet-Version");
            screen.initialize();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.refresh();
        }
    }

    protected void pauseApp() {
        screen.onBack();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stopMusic();
    }
}
