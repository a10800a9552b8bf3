/*
 * Loads a bitmap font and a sprite from the resources, then plays sequence 0 of the sprite at the
 * centre of the canvas with a title below it, redrawn by the loop in run(). The constructor must
 * finish before run() starts, since it creates the sprite, sizes the shared SpriteFont.pixelBuffer
 * and sets running. The static flags are shared: deactivate() ends the loop, frames hold while
 * paused is true, and showNotify() clears paused.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable {

    GameScreen() {
        pakFont = new PakFont("/font.pak");
        sprite = new SpriteFont();
        // The whole resource is loaded from offset 0; SpriteTest's range load shows that the last
        // two arguments select the frames.
        sprite.load(readResource("/drvr.spr"), 0, 0, -1);
        // pixelBuffer is static and shared by every SpriteFont, so it is sized for the largest
        // frame: a 3x2 frame needs 3 * (2 + 1) = 9 ints.
        int size = 0;
        for (int i = 0; i < sprite.frameCount; i++) {
            // drawPixels flips through the row after the frame
            size = Math.max(size, sprite.getWidth(i) * (sprite.getHeight(i) + 1));
        }
        SpriteFont.pixelBuffer = new int[size];
        // The line height comes from the font's cell height, so the title's lines fit its glyphs.
        sprite.metrics = new short[] {1, 2, (short) pakFont.cellSize, 4};
        // Builds palette 0's frame images once, so later draws take the cached path.
        sprite.cachePalette(0, 0, -1, -1);
        running = true;
    }

    /**
     * Any exception, including the NullPointerException from an absent resource, makes this return
     * null.
     */
    private byte[] readResource(String s) {
        try {
            InputStream inputstream = getClass().getResourceAsStream(s);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int i;
            while ((i = inputstream.read()) != -1) {
                bytes.write(i);
            }
            inputstream.close();
            return bytes.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Each pass advances frame modulo sequence 0's length (length 4 gives 0, 1, 2, 3, 0) and
     * sleeps FRAME_TIME; an interrupt only cuts a sleep short, and only running going false ends
     * the loop.
     */
    public final void run() {
        while (running) {
            if (!paused) {
                frame = (frame + 1) % sprite.getSequenceLength(0);
            }
            repaint();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException exception) { }
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        sprite.drawSequenceFrame(g, 0, frame, getWidth() >> 1, getHeight() >> 1, 0);
        // The title's top sits two font cells above the bottom edge: y 300 on a 320-pixel screen
        // with 10-pixel cells.
        sprite.drawWrapped(g, TITLE, getWidth() >> 1, getHeight() - 2 * pakFont.cellSize, Graphics.HCENTER | Graphics.TOP);
    }

    protected final void showNotify() {
        paused = false;
    }

    /**
     * Static, so it stops the loop of whichever GameScreen is running.
     */
    static void deactivate() {
        running = false;
    }

    static void getRGB(Image img, int[] buf, int offset, int scan, int x, int y, int w, int h) {
        img.getRGB(buf, offset, scan, x, y, w, h);
    }

    static void drawClippedImage(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
    }

    static void drawClippedRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
    }

    /**
     * SpriteFont's text calls draw with this font, so it must be set before any text is measured
     * or drawn.
     */
    static PakFont pakFont;
    static int difficulty;
    static int screenState;
    static boolean highlightOn;
    static boolean paused;
    static boolean isDemo;
    private static boolean running;
    private static final int FRAME_TIME = 100;
    private static final byte TITLE[] = {'D', 'R', 'I', 'V', 'E', 'R'};
    private SpriteFont sprite;
    private int frame;
}
