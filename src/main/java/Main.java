/*
 * Entry point of the midlet: the constructor creates the game canvas and makes it current.
 * pauseApp and quit only notify the application manager of the pause or destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private Display display;
    private JumperCanvas canvas;

    public Main() {
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new JumperCanvas(this);
        }
        display.setCurrent(canvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        quit();
    }

    public void exit() {
        destroyApp(true);
        quit();
    }

    public void quit() {
        notifyDestroyed();
    }

}
