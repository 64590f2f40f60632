import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameScreen, makes it current, and starts
 * and pauses its loop through start and stop.
 */
public final class DOTC extends MIDlet {
    static DOTC instance;
    private GameScreen screen;

    protected final void startApp() {
        if (screen == null) {
            // Set before the screen exists, since its constructor may start the loading task.
            instance = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
        }
        screen.start();
    }

    protected final void pauseApp() {
        screen.stop();
    }

    protected final void destroyApp(boolean unconditional) {
        screen.stop();
    }

    static final void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
