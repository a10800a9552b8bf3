/*
 * Checks PakFont's glyph widths and the pixels drawChar sets in the chosen colour, for a 1-bit
 * font and for a 2-bit font with and without its shadow, and that a missing file yields zero
 * widths and draws nothing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Stopped.class)
public class PakFontTest {

    // MicroEmulator's drawRGB writes a glyph's empty pixels as black, so the glyphs are drawn on black

    @Test
    public void readsAndDrawsAOneBitFont() {
        // Without a leading slash the name resolves against the default package of the test
        // classes, so it finds the same resource as "/bits1.pak".
        PakFont font = new PakFont("bits1.pak");
        assertEquals(2, font.charWidth('A'));
        assertEquals(3, font.charWidth('B'));
        assertEquals(0, font.charWidth('Z'));
        Image image = Fixture.image(0);
        font.setColor(0xF80000);
        // drawChar returns the glyph's advance, here B's width of 3.
        assertEquals(3, font.drawChar(image.getGraphics(), 'B', 4, 4));
        assertEquals("r:4,4 r:6,4 r:5,5 r:4,6 r:6,6", Fixture.drawn(image, 0));

        PakFont none = new PakFont("/none.pak");
        assertEquals(0, none.charWidth('A'));
        assertEquals(0, none.drawChar(image.getGraphics(), 'A', 4, 4));
    }

    @Test
    public void drawsTheShadowOfATwoBitFontOnlyWhenEnabled() {
        PakFont font = new PakFont("/bits2.pak");
        font.setColor(0xF80000);
        font.shadowColor = 0xFF00F800;
        Image image = Fixture.image(0);
        assertEquals(3, font.drawChar(image.getGraphics(), 'C', 4, 4));
        assertEquals("r:4,4 g:5,4 g:4,5 r:5,5 r:6,6", Fixture.drawn(image, 0));

        // With the shadow off, 'C' advances 1 instead of 3 and only the red pixels remain, one
        // column further left.
        font.shadowEnabled = false;
        image = Fixture.image(0);
        assertEquals(1, font.drawChar(image.getGraphics(), 'C', 4, 4));
        assertEquals("r:3,4 r:4,5 r:5,6", Fixture.drawn(image, 0));
    }
}
