/*
 * MIDlet entry point. startApp publishes the instance in a static field for tests and other code,
 * builds the game canvas on the first start only, so a resume keeps the running game, and shows
 * it. quit ends the MIDlet through notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MonkeyMIDlet extends MIDlet {
    public static MonkeyMIDlet instance = null;
    private StoneGameCanvas canvas = null;

    protected void startApp() {
        instance = this;
        if (this.canvas == null) {
            this.canvas = new StoneGameCanvas(this);
        }

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
