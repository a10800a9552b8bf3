/*
 * MIDlet entry point that builds one GameScreen on the first start, shows it and runs it on its
 * own thread; on destroy it deactivates the screen and opens the store URL if an app property
 * supplied one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDRVR extends MIDlet {

    public GloftDRVR() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // Only the first start creates the screen and thread; later resumes just show the same
        // screen again.
        if (game == null) {
            game = new GameScreen();
            display.setCurrent(game);
            (new Thread(game)).start();
        } else {
            display.setCurrent(game);
        }
    }

    public final void pauseApp() {
        GameScreen.paused = true;
        GameScreen.isDemo = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameScreen.deactivate();
        }
        if (Loader.storeUrl != null) {
            try {
                platformRequest(Loader.storeUrl);
            } catch (Exception exception) { }
        }
        notifyDestroyed();
    }

    static GloftDRVR instance;
    static GameScreen game;
    static Display display;
}
