/*
 * MIDlet entry point that creates one Game screen at construction, then shows it and calls
 * startGame each time the platform starts the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
	
    private Game screen;
    /**
     * Field initializers run before the constructor body, so display is set before Game receives
     * it.
     */
    private Display display = Display.getDisplay(this);

    static {
        System.gc();
    }

    public Main() {
        screen = new Game(this, display);
    }

    public final void startApp() {
        display.setCurrent(screen);
        screen.startGame();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
