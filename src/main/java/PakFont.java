/*
 * Loads a packed bitmap font from a resource and draws its glyphs as ARGB pixels. loadFont fills
 * parallel per-glyph tables (chars, advances, glyphData). Each draw binary-searches chars for an
 * index, unpacks that glyph's bits into the shared pixelBuffer using the current color and shadow
 * settings, and blits the buffer. A glyph is cellSize pixels tall and advance pixels wide, stored
 * row by row.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PakFont {

    public PakFont() {
        cellSize = 0;
        color = 0xff000000;
        shadowColor = 0xff000000;
        shadowEnabled = true;
        charCount = 0;
        chars = null;
        pixelBuffer = null;
        advances = null;
        glyphData = null;
        depthMode = 1;
        rowShift = 0;
        colMask = 0;
        pixelMask = 0;
        bitShift = 0;
    }

    /**
     * The load result is dropped; a missing resource leaves charCount at 0, so every lookup
     * returns -1 and nothing is drawn.
     */
    public PakFont(String path) {
        cellSize = 0;
        color = 0xff000000;
        shadowColor = 0xff000000;
        shadowEnabled = true;
        charCount = 0;
        chars = null;
        pixelBuffer = null;
        advances = null;
        glyphData = null;
        depthMode = 1;
        rowShift = 0;
        colMask = 0;
        pixelMask = 0;
        bitShift = 0;
        loadFont(path);
    }

    // Layout: char count (16-bit LE), cell size, bits per pixel, then per glyph:
    // char code (16-bit LE), advance, packed pixel bits.
    private boolean loadFont(String path) {
        // Class.getResourceAsStream resolves a relative name against the class's package, here
        // java.lang through String, so the leading slash keeps the path at the jar root.
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        try {
            InputStream inputstream;
            if ((inputstream = "".getClass().getResourceAsStream(path)) == null) {
                return false;
            }
            int i = 0;
            if ((i = inputstream.read()) == -1) {
                return false;
            }
            charCount = i;
            if ((i = inputstream.read()) == -1) {
                return false;
            }
            // Little-endian count: bytes 0x2C then 0x01 give 44 + 256 = 300 glyphs.
            charCount |= i << 8;
            chars = new char[charCount];
            advances = new byte[charCount];
            glyphData = new byte[charCount][];
            cellSize = inputstream.read();
            if (cellSize == -1) {
                return false;
            }
            // Sized for glyphs up to twice as wide as tall, since decodeGlyph writes cellSize *
            // advance entries.
            pixelBuffer = new int[cellSize * cellSize * 2];
            depthMode = inputstream.read();
            // depthMode 1 packs eight 1-bit pixels per byte (shift 3, mask 1); depthMode 2 packs
            // four 2-bit pixels per byte (shift 2, mask 3, bit offset doubled).
            rowShift = 4 - depthMode;
            if (depthMode == 1) {
                colMask = 7;
                pixelMask = 1;
                bitShift = 0;
            } else {
                colMask = 3;
                pixelMask = 3;
                bitShift = 1;
            }
            byte code[] = new byte[2];
            int j = 0;
            for (int k = 0; k < charCount; k++) {
                if ((j = inputstream.read(code, 0, 2)) == -1) {
                    return false;
                }
                chars[k] = (char) ((code[0] & 0xff) | ((code[1] & 0xff) << 8));
                if ((j = inputstream.read()) == -1) {
                    return false;
                }
                advances[k] = (byte) j;
                // Bytes per glyph: with advance 6 and cellSize 10, 1-bit gives 1 + (60 >> 3) = 8
                // bytes and 2-bit gives 1 + (60 >> 2) = 16.
                j = 1 + ((advances[k] * cellSize) >> rowShift);
                glyphData[k] = new byte[j];
                if ((j = inputstream.read(glyphData[k], 0, j)) == -1) {
                    return false;
                }
            }
            inputstream.close();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public final void setColor(int rgb) {
        // Forces full opacity so pixels decoded from color are never see-through.
        color = 0xff000000 | rgb;
    }

    public final int drawChar(Graphics g, char c, int x, int y) {
        return drawCharImpl(g, c, x, y, true);
    }

    private int drawCharImpl(Graphics g, char c, int x, int y, boolean useRGB) {
        int index;
        if ((index = findIndex(c)) == -1) {
            return 0;
        }
        decodeGlyph(index, pixelBuffer);
        int width = advances[index];
        int inset = 0;
        // 2-bit glyphs drawn without shadow move one pixel left and report two pixels less, so
        // advance 8 returns 6.
        if (depthMode == 2 && !shadowEnabled) {
            inset = 1;
        }
        if (useRGB) {
            // Scanline length equals the glyph width, matching the row-major layout decodeGlyph
            // produces; alpha is honored so unset pixels stay transparent.
            g.drawRGB(pixelBuffer, 0, width, x - inset, y, width, cellSize, true);
        } else {
            try {
                g.drawImage(Image.createRGBImage(pixelBuffer, width, cellSize, true), x - inset, y, 0);
            } catch (Exception exception) { }
        }
        return width - (inset * 2);
    }

    public final int charWidth(char c) {
        int i;
        // Returns the stored advance, not the inset-adjusted width that drawChar returns.
        return (i = findIndex(c)) == -1 ? 0 : advances[i];
    }

    // Binary search over the sorted character table.
    private int findIndex(char c) {
        int i = 0;
        int j = charCount - 1;
        int k = 0;
        do {
            if (i > j) {
                break;
            }
            k = (i + j) >> 1;
            if (chars[k] == c) {
                return k;
            }
            if (chars[k] < c) {
                i = k + 1;
            } else {
                j = k - 1;
            }
        } while (true);
        return -1;
    }

    // Unpacks glyph bits: value 1 is the main color, value 2 the shadow color.
    private void decodeGlyph(int i, int pixels[]) {
        int j = cellSize * advances[i];
        if (pixels == null) {
            pixels = new int[j];
        }
        for (int k = 0; k < j; k++) {
            // Pixel k sits in byte k >> rowShift at bit offset (k & colMask) << bitShift; in 2-bit
            // mode pixel 5 is byte 1, bits 2-3.
            int byteIndex = k >> rowShift;
            int shift = (k & colMask) << bitShift;
            if (((glyphData[i][byteIndex] >> shift) & pixelMask) == 1) {
                pixels[k] = 0xf000000 | color;
            } else {
                // Value 0, value 3, and value 2 with shadow off all leave the pixel fully
                // transparent.
                if (shadowEnabled && ((glyphData[i][byteIndex] >> shift) & pixelMask) == 2) {
                    pixels[k] = 0xf000000 | shadowColor;
                } else {
                    pixels[k] = 0;
                }
            }
        }
    }

    public int cellSize;
    public int color;
    public int shadowColor;
    public boolean shadowEnabled;
    private int charCount;
    private char chars[];
    private int pixelBuffer[];
    private byte advances[];
    private byte glyphData[][];
    private int depthMode;
    private int rowShift;
    private int colMask;
    private int pixelMask;
    private int bitShift;
}
