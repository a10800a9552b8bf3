import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs each test inside MicroEmulator, the game's host: Headless starts GloftDRVR, and the MIDlet class
 * loader that the host made for it loads the test class too, beside the game's classes, so that the test
 * calls them as the game does. Host.Stopped exits the game first, for tests that drive the font and sprite
 * classes themselves. The tests reach the host only through this class's static members.
 */
public class Host extends BlockJUnit4ClassRunner {

    /**
     * The host's message text for a URL request, matched as a prefix.
     */
    private static final String ASKS = "MIDlet requests that the device handle the following URL: ";

    /** The URLs that the MIDlet asked the host to handle since the test began. */
    public static final Vector asked = new Vector();

    static {
        // Registered once for the JVM. createTest clears asked for each test instead.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.startsWith(ASKS)) {
                    asked.addElement(text.substring(ASKS.length()));
                }
            }
        });
    }

    private final boolean stopped;

    public Host(Class<?> test) throws InitializationError {
        this(test, false);
    }

    Host(Class<?> test, boolean stopped) throws InitializationError {
        super(test);
        this.stopped = stopped;
    }

    /** Starts GloftDRVR as Headless does, with these JAD lines as its properties, and returns it. */
    public static MIDlet start(String jad) throws Exception {
        // The test classes' location becomes the game's class path, so one MIDlet loader holds the
        // tests and the game.
        String tests = Host.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        File file = File.createTempFile("GloftDRVR", ".jad");
        // The JAD only has to live as long as this JVM.
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(jad);
        writer.close();
        Headless.main(new String[] {"--quiet", "--appclasspath", tests, "--propertiesjad", file.getPath(), "GloftDRVR"});
        // the tests' MIDlet class loader hands them this Host, not a copy of their own
        ((MIDletClassLoader) MIDletResourceLoader.classLoader).disableClassPreporcessing(Host.class);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Exits the MIDlet as the host does; true when it is destroyed and the host is back at its launcher. */
    public static boolean exit(MIDlet midlet) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // The MIDlet counts as exited only when the host has returned to its launcher.
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    protected Object createTest() throws Exception {
        // Every test gets a freshly started game; Stopped exits it but keeps using the MIDlet
        // loader.
        MIDlet game = start("");
        if (stopped) {
            exit(game);
        }
        // Cleared after start and any exit, so that only URLs asked during the test body count.
        asked.clear();
        // The instance comes from the MIDlet loader, so its statics, such as GameScreen.pakFont,
        // are the game's own.
        return MIDletResourceLoader.classLoader.loadClass(getTestClass().getName()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // The method is looked up again by name. JUnit's Method belongs to the other
                    // loader's copy of the class, and reflection rejects an instance of a
                    // different Class.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Unwrapped, so that JUnit reports the assertion failure itself.
                    throw e.getCause();
                }
            }
        };
    }

    public static final class Stopped extends Host {

        public Stopped(Class<?> test) throws InitializationError {
            super(test, true);
        }
    }
}
