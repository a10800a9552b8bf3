import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Images to draw into and read back, and sprites in SpriteFont's layout, for the tests. */
final class Fixture {

    // 0x5515 colours (bit 15: opaque) and the colours that they load as, with the marks that drawn() gives them
    static final int BLACK = 0x8000, RED = 0xFC00, GREEN = 0x83E0, BLUE = 0x801F;
    /**
     * One palette in which indices 0 to 3 are black, red, green and blue.
     */
    static final int[][] OPAQUE = {{BLACK, RED, GREEN, BLUE}};
    /**
     * 5-bit channels load shifted up by 3, so a full red channel becomes 0xF80000. White is the
     * background of most images.
     */
    private static final int[] COLOURS = {0x000000, 0xF80000, 0x00F800, 0x0000F8, 0xFFFFFF};
    /**
     * One mark per entry of COLOURS, in the same order.
     */
    private static final String MARKS = "krgbw";

    static Image image(int background) {
        // 24x24, the size that drawn() reads back.
        Image image = Image.createImage(24, 24);
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 24, 24);
        return image;
    }

    /** The pixels that differ from the background, in rows: "r:4,5" is a red pixel at x 4, y 5. */
    static String drawn(Image image, int background) {
        int[] rgb = new int[24 * 24];
        image.getRGB(rgb, 0, 24, 0, 0, 24, 24);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped, so only the colour is compared.
            int colour = rgb[i] & 0xFFFFFF;
            if (colour != background) {
                int mark = 0;
                while (mark < COLOURS.length && COLOURS[mark] != colour) {
                    mark++;
                }
                s.append(s.length() > 0 ? " " : "");
                // A colour outside COLOURS is written in hex, as some tests expect ("f8b830").
                s.append(mark < COLOURS.length ? MARKS.substring(mark, mark + 1) : Integer.toHexString(colour));
                // The pixel's index in the 24-wide image gives its x and y.
                s.append(":" + i % 24 + "," + i / 24);
            }
        }
        return s.toString();
    }

    /**
     * A sprite: flags, then each frame's size (with flag 2, its x and y in a sheet first), pieces (frame,
     * x, y, flip), animation frames (piece count, first piece), one sequence (animation frame, time, x,
     * y, flip), and with flag 0x1000000 the palettes, the pixel format and each frame's pixel data.
     */
    static byte[] sprite(int flags, int[] frames, int[] pieces, int[] animations, int[] sequence,
                         int[][] palettes, int format, byte[][] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x03DF, 2);
        write(out, flags, 4);
        write(out, data.length, 2);
        write(out, frames, 1);
        // The counts are entries, and pieces holds four ints for each entry.
        write(out, pieces.length / 4, 2);
        write(out, pieces, 1);
        write(out, animations.length / 2, 2);
        // Two-byte entries: piece count, then first piece.
        write(out, animations, 2);
        // Zero bytes, four for each animation frame (two ints each, written two bytes at a time).
        write(out, new int[animations.length * 2], 1);
        write(out, sequence.length / 5, 2);
        write(out, sequence, 1);
        write(out, sequence.length > 0 ? 1 : 0, 2);
        // Only with a sequence: one table entry holding its length in entries, then three zero
        // bytes.
        write(out, sequence.length > 0 ? new int[] {sequence.length / 5, 0, 0, 0} : new int[0], 1);
        write(out, 0x5515, 2);
        write(out, palettes.length, 1);
        // Every palette is taken to be as long as the first.
        write(out, palettes[0].length, 1);
        for (int p = 0; p < palettes.length; p++) {
            write(out, palettes[p], 2);
        }
        write(out, format, 2);
        for (int i = 0; i < data.length; i++) {
            // Each frame's pixel data follows a two-byte length.
            write(out, data[i].length, 2);
            out.write(data[i], 0, data[i].length);
        }
        return out.toByteArray();
    }

    /** A sprite of frames alone, with its pixels. */
    static byte[] sprite(int[] frames, int[][] palettes, int format, byte[][] data) {
        // Flag 0x1000000 so that the frames carry pixel data.
        return sprite(0x1000000, frames, new int[0], new int[0], new int[0], palettes, format, data);
    }

    static SpriteFont load(byte[] data) {
        SpriteFont sprite = new SpriteFont();
        sprite.load(data, 0, 0, -1);
        // 64 ints covers these tests' frames, for example 8x1 needs 8 * (1 + 1) = 16. This
        // replaces the buffer shared by every sprite.
        SpriteFont.pixelBuffer = new int[64];
        return sprite;
    }

    private static void write(ByteArrayOutputStream out, int[] values, int size) {
        for (int i = 0; i < values.length; i++) {
            write(out, values[i], size);
        }
    }

    private static void write(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            // Little-endian. write() keeps the low 8 bits, so -1 and -3 go out as 0xFF and 0xFD.
            out.write(value >> (8 * i));
        }
    }
}
