/*
 * Tests SpriteFont's text path, which takes glyphs from the static GameScreen.pakFont and spacing
 * from metrics: measuring, layout through char maps and the \n and \f escapes, anchoring, palette
 * colours, wrapped and shadowed drawing, and a highlight style. The constructor installs bits1.pak
 * in that shared static before each test, since JUnit builds a new instance per test method. Tests
 * also set GameScreen.difficulty, screenState and highlightOn before calling the text code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Stopped.class)
public class TextTest {

    // bits1.pak: 'A' a 2x3 block, 'B' 3 wide; letter spacing 1, line spacing 2, line height 8, space 4
    private final SpriteFont text = new SpriteFont();

    public TextTest() {
        GameScreen.pakFont = new PakFont("/bits1.pak");
        text.metrics = new short[] {1, 2, 8, 4};
    }

    @Test
    public void measureAndLayoutFollowTheFontAndTheCharMaps() {
        // The measured 7 equals the font widths 2 + 3 + 2 of A, B and A.
        assertEquals(7, text.measureText("ABA".getBytes()));

        // 'x' has no entry in either map and yields no glyph, so the 'a' after it becomes the
        // first entry.
        text.charMaps = new byte[2][256];
        text.charMaps[0]['a'] = 'B';
        text.charMaps[1]['a'] = 'A';
        text.charMaps[1]['b'] = 'B';
        GameScreen.difficulty = 1;
        text.layoutText("xa b\nb\f1a".getBytes(), 1, 9);
        String laid = "";
        for (int i = 0; i < 4; i++) {
            laid += (char) SpriteFont.charIds[i] + "" + SpriteFont.charX[i] + "," + SpriteFont.charY[i] + " ";
        }
        // The line after \n starts at y 10, the line height 8 plus line spacing 2.
        assertEquals("A0,0 B6,0 B0,10 A3,10 8x24", laid + SpriteFont.textWidth + "x" + SpriteFont.textHeight);
    }

    @Test
    public void drawTextPlacesByItsAnchorsAndColoursByPaletteAndEscape() {
        // palette index, text, anchor, x, y: where and in what colour the first pixel lands
        Object[][] cases = {
            {0, "AB", Graphics.TOP | Graphics.LEFT, 8, 8, "w:8,8"},
            {0, "AB", Graphics.BOTTOM | Graphics.RIGHT, 12, 22, "w:8,8"},
            {1, "AB", Graphics.VCENTER | Graphics.HCENTER, 10, 15, "f8b830:8,8"},
            {2, "AB", 0, 8, 8, "989898:8,8"},
            {2, "\f1A", 0, 8, 8, "fcd06f:8,8"}};
        for (int i = 0; i < cases.length; i++) {
            text.paletteIndex = ((Integer) cases[i][0]).intValue();
            Image image = Fixture.image(0);
            text.drawText(image.getGraphics(), (String) cases[i][1], ((Integer) cases[i][3]).intValue(),
                ((Integer) cases[i][4]).intValue(), ((Integer) cases[i][2]).intValue());
            // The trailing space makes the match cover the whole first entry, so a coordinate such
            // as 8,80 cannot pass.
            assertTrue(Fixture.drawn(image, 0).startsWith(cases[i][5] + " "));
        }
    }

    @Test
    public void wrappedShadowedAndFontTextDrawTheSameCharactersLineByLine() {
        Image lines = Fixture.image(0);
        Image shadowLines = Fixture.image(0);
        Image wrapped = Fixture.image(0);
        Image shadowed = Fixture.image(0);
        Image font = Fixture.image(0);
        text.drawText(lines.getGraphics(), "A", 8, 4, 0);
        text.drawText(lines.getGraphics(), "AB", 8, 15, 0);
        text.drawText(shadowLines.getGraphics(), "A", 8, 4, 0);
        text.drawText(shadowLines.getGraphics(), "AB", 8, 14, 0);
        text.drawWrapped(wrapped.getGraphics(), "A\nAB".getBytes(), 8, 4, 0);
        text.drawWrappedShadow(shadowed.getGraphics(), "A\nAB".getBytes(), 8, 4, 0);
        text.drawTextWithFont(font.getGraphics(), "A", 8, 4, 0);
        assertEquals(Fixture.drawn(lines, 0), Fixture.drawn(wrapped, 0));
        assertEquals(Fixture.drawn(shadowLines, 0), Fixture.drawn(shadowed, 0));
        assertTrue(Fixture.drawn(lines, 0).startsWith(Fixture.drawn(font, 0)));
    }

    @Test
    public void highlightedTextOnScreen36IsDarkOverABlackOutline() {
        // On screen 36 with highlight on, text is drawn in dark grey 333333 inside a black
        // outline, visible against white.
        GameScreen.screenState = 36;
        GameScreen.highlightOn = true;
        Image image = Fixture.image(0xFFFFFF);
        text.drawText(image.getGraphics(), "A", 8, 8, 0);
        assertTrue(Fixture.drawn(image, 0xFFFFFF).startsWith("k:8,8 k:9,8 k:7,9 333333:8,9 333333:9,9 k:10,9 "));
    }
}
