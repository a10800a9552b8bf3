/*
 * Checks how SpriteFont loads and decodes pixels: five pixel formats holding the same indices, one
 * frame range loaded from inside a larger array, cached palette images that outlive release(), and
 * frames cut from a sheet image when a sprite carries no pixels of its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Stopped.class)
public class SpriteTest {

    @Test
    public void eachPixelFormatDecodesToItsIndicesAndColours() {
        // indices 2 3 1 0 0 1 3 2, and 1 0 1 1 0 0 1 0 in 1 bit; colour 0, black, lacks bit 15 (and
        // MicroEmulator's drawRGB writes it as black, so the frame is drawn on black)
        int[] formats = {0x27F1, 0x1600, 0x0400, 0x0200, 0x5602};
        // Each row encodes the indices in the format at the same position in formats.
        byte[][] data = {{2, 3, 1, (byte) 0x82, 0, 1, 3, 2}, {0x23, 0x10, 0x01, 0x32}, {(byte) 0xB4, 0x1E},
                         {(byte) 0xB2}, {2, 3, 1, 0, 0, 1, 3, 2}};
        for (int f = 0; f < formats.length; f++) {
            SpriteFont sprite = Fixture.load(Fixture.sprite(new int[] {8, 1},
                new int[][] {{0, Fixture.RED, Fixture.GREEN, Fixture.BLUE}}, formats[f], new byte[][] {data[f]}));
            // Only the 1-bit format carries the other index pattern.
            boolean bit = formats[f] == 0x0200;
            String indices = bit ? "10110010" : "23100132";
            int[] decoded = sprite.decodeIndices(0, 0);
            for (int i = 0; i < 8; i++) {
                assertEquals(indices.charAt(i) - '0', decoded[i]);
            }
            // Palette colour 0 lacks the opaque bit, so it loads as 0 and makes hasAlpha true.
            assertEquals(0, sprite.palettes[0][0]);
            assertTrue(sprite.hasAlpha);
            Image image = Fixture.image(0);
            sprite.drawFrame(image.getGraphics(), 0, 4, 4, 0);
            // Index 0 stays transparent, so indices 2 3 1 0 0 1 3 2 from x 4 give g b r, a gap of
            // two, then r b g up to x 11.
            assertEquals(bit ? "r:4,4 r:6,4 r:7,4 r:10,4" : "g:4,4 b:5,4 r:6,4 r:9,4 b:10,4 g:11,4",
                Fixture.drawn(image, 0));
        }
    }

    @Test
    public void aFrameRangeLoadsOnlyThatRangesPixels() {
        // Three frames, 1x1, 2x1 and 1x1; packed shifts the data by 3, so load must honour its
        // offset, and asking for frames 1 to 1 keeps only frame 1.
        byte[] data = Fixture.sprite(new int[] {1, 1, 2, 1, 1, 1}, Fixture.OPAQUE, 0x5602, new byte[][] {{1}, {2, 3}, {1}});
        byte[] packed = new byte[data.length + 3];
        System.arraycopy(data, 0, packed, 3, data.length);
        SpriteFont sprite = new SpriteFont();
        sprite.load(packed, 3, 1, 1);
        SpriteFont.pixelBuffer = new int[64];
        // Frames left out get offset -1, and pixelData holds just frame 1's two bytes, starting at
        // 0.
        assertArrayEquals(new short[] {-1, 0, -1}, sprite.dataOffsets);
        assertArrayEquals(new byte[] {2, 3}, sprite.pixelData);
        // Every colour in OPAQUE has the opaque bit, so no alpha.
        assertFalse(sprite.hasAlpha);
        Image image = Fixture.image(0xFFFFFF);
        sprite.drawFrame(image.getGraphics(), 1, 4, 4, 0);
        assertEquals("g:4,4 b:5,4", Fixture.drawn(image, 0xFFFFFF));
    }

    @Test
    public void cachePaletteDecodesOrCopiesAndOutlivesRelease() {
        // Two palettes over one 2x1 frame with indices 0 and 1; only pixel 5,4 shows, red under
        // palette 0 and green under palette 1.
        SpriteFont sprite = Fixture.load(Fixture.sprite(new int[] {2, 1},
            new int[][] {{0, Fixture.RED}, {0, Fixture.GREEN}}, 0x5602, new byte[][] {{0, 1}}));
        sprite.cachePalette(0, 0, -1, -1);
        sprite.cachePalette(1, 0, -1, -1);
        // release() drops palettes, pixelData and dataOffsets, so the draws below can come only
        // from imageCache.
        sprite.release();
        assertTrue(sprite.palettes == null && sprite.pixelData == null && sprite.dataOffsets == null);
        for (int p = 0; p < 2; p++) {
            sprite.paletteIndex = p;
            Image image = Fixture.image(0xFFFFFF);
            sprite.drawFrame(image.getGraphics(), 0, 4, 4, 0);
            assertEquals(p == 0 ? "r:5,4" : "g:5,4", Fixture.drawn(image, 0xFFFFFF));
        }
        // With 0 as the last argument, palette 1's image for frame 0 becomes the same object as
        // palette 0's.
        sprite.cachePalette(1, 0, -1, 0);
        assertSame(sprite.imageCache[0][0], sprite.imageCache[1][0]);
    }

    @Test
    public void buildImagesCutsTheFramesOutOfASheet() {
        // flag 2: each frame's place in a sheet; no flag 0x1000000: no pixels of its own
        SpriteFont sprite = Fixture.load(Fixture.sprite(2, new int[] {1, 0, 2, 1, 0, 0, 1, 1}, new int[0], new int[0],
            new int[0], Fixture.OPAQUE, 0, new byte[2][0]));
        // Frame 0 is 2x1 at 1,0 in the sheet and frame 1 is 1x1 at 0,0, so the r g b sheet gives g
        // b for frame 0 and r for frame 1.
        sprite.buildImages(Image.createRGBImage(new int[] {0xFFF80000, 0xFF00F800, 0xFF0000F8}, 3, 1, false));
        Image image = Fixture.image(0xFFFFFF);
        sprite.drawFrame(image.getGraphics(), 0, 4, 4, 0);
        sprite.drawFrame(image.getGraphics(), 1, 4, 6, 0);
        assertEquals("g:4,4 b:5,4 r:4,6", Fixture.drawn(image, 0xFFFFFF));
    }
}
