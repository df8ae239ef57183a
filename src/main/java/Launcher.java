import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the full-screen Screen and starts its game loop.
 */
public class Launcher extends MIDlet {
    static int counter;
    private Screen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new Screen(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
