/*
 * Drives the running game inside the host and checks what shows: the canvas animates with red
 * sprite pixels and white text, pausing freezes it and starting resumes it, and exiting ends every
 * GameScreen.run thread. A second start with a URL-BS property checks that exiting makes the
 * MIDlet ask the host to open that URL. The screen is read by painting the game canvas into an
 * offscreen image on the display's event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.class)
public class GameTest {

    @Test
    public void startShowsTheGameScreenAnimatingTheSpriteAndText() throws Exception {
        // Every title letter must have a glyph of nonzero width in the loaded font.
        assertTrue(moves());
        for (char c : "DRIVER".toCharArray()) {
            assertTrue(GameScreen.pakFont.charWidth(c) > 0);
        }
        int[] screen = screen();
        // Sorting lets binarySearch find the opaque red and white ARGB values anywhere on the
        // screen.
        Arrays.sort(screen);
        assertTrue(Arrays.binarySearch(screen, 0xFFF80000) >= 0);
        assertTrue(Arrays.binarySearch(screen, 0xFFFFFFFF) >= 0);
    }

    @Test
    public void pauseHoldsTheFrameAndResumeMovesItAgain() throws Exception {
        moves();
        GloftDRVR.instance.pauseApp();
        // While paused the frame counter holds, so successive paints stay identical.
        assertFalse(moves());
        GloftDRVR.instance.startApp();
        assertTrue(moves());
        assertSame(GloftDRVR.game, Display.getDisplay(GloftDRVR.instance).getCurrent());
    }

    @Test
    public void exitEndsTheLoopAndOpensTheStoreUrlOfTheProperties() throws Exception {
        moves();
        Vector loops = new Vector();
        // The loop threads are found by a stack frame in GameScreen.run, since the test holds no
        // reference to them.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.asList(thread.getValue()).toString().contains("GameScreen.run(")) {
                loops.addElement(thread.getKey());
            }
        }
        assertFalse(loops.isEmpty());
        assertTrue(Host.exit(GloftDRVR.instance));
        // Each join waits at most a second, after which the thread must be dead.
        for (int i = 0; i < loops.size(); i++) {
            ((Thread) loops.get(i)).join(1000);
            assertFalse(((Thread) loops.get(i)).isAlive());
        }

        assertTrue(Host.exit(Host.start("URL-BS: http://store.example/drvr\n")));
        // The request reaches Host.asked through the host's message listener, so it is polled up
        // to 100 times, 20 ms apart.
        for (int i = 0; i < 100 && Host.asked.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList("http://store.example/drvr"), Host.asked);
    }

    // Whether the screen changes within a few frame times
    private static boolean moves() throws Exception {
        // One FRAME_TIME of wait, then up to 20 snapshots 30 ms apart, about six frame times in
        // all.
        Thread.sleep(100);
        int[] first = screen();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            if (!Arrays.equals(first, screen())) {
                return true;
            }
        }
        return false;
    }

    // The game screen, painted on the host's event thread between its own repaints
    private static int[] screen() throws Exception {
        final Image image = Image.createImage(GloftDRVR.game.getWidth(), GloftDRVR.game.getHeight());
        final int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Taking the lock before callSerially keeps the notify from landing before wait: the
        // runnable's synchronized block cannot enter until wait releases the lock.
        synchronized (rgb) {
            Display.getDisplay(GloftDRVR.instance).callSerially(new Runnable() {
                public void run() {
                    GloftDRVR.game.paint(image.getGraphics());
                    synchronized (rgb) {
                        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                        rgb.notify();
                    }
                }
            });
            rgb.wait();
        }
        return rgb;
    }
}
