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
        if (game == null) {
            game = new GameScreen();
            display.setCurrent(game);
            (new Thread(game)).start();
            return;
        } else {
            display.setCurrent(game);
            return;
        }
    }

    public final void pauseApp() {
        GameScreen.flipped = true;
        GameScreen.isDemo = true;
    }

    public final void destroyApp(boolean flag) {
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

    static {
        game = null;
        display = null;
    }
}
