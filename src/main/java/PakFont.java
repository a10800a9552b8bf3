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

    public PakFont(String s) {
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
        loadFont(s);
    }

    // Layout: char count (16-bit LE), cell size, bits per pixel, then per glyph:
    // char code (16-bit LE), advance, packed pixel bits.
    private boolean loadFont(String s) {
        if (s.charAt(0) != '/') {
            s = "/" + s;
        }
        try {
            InputStream inputstream;
            if ((inputstream = "".getClass().getResourceAsStream(s)) == null) {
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
            charCount |= i << 8;
            chars = new char[charCount];
            advances = new byte[charCount];
            glyphData = new byte[charCount][];
            cellSize = inputstream.read();
            if (cellSize == -1) {
                return false;
            }
            pixelBuffer = new int[cellSize * cellSize * 2];
            depthMode = inputstream.read();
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
            byte abyte0[] = new byte[2];
            int j = 0;
            for (int k = 0; k < charCount; k++) {
                if ((j = inputstream.read(abyte0, 0, 2)) == -1) {
                    return false;
                }
                chars[k] = (char) ((abyte0[0] & 0xff) | ((abyte0[1] & 0xff) << 8));
                if ((j = inputstream.read()) == -1) {
                    return false;
                }
                advances[k] = (byte) j;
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

    public final void setColor(int i) {
        color = 0xff000000 | i;
    }

    public final int drawChar(Graphics g, char c, int i, int j) {
        return drawCharImpl(g, c, i, j, true);
    }

    private int drawCharImpl(Graphics g, char c, int i, int j, boolean flag) {
        int k;
        if ((k = findIndex(c)) == -1) {
            return 0;
        }
        decodeGlyph(k, pixelBuffer);
        int l = advances[k];
        int i1 = 0;
        if (depthMode == 2 && !shadowEnabled) {
            i1 = 1;
        }
        if (flag) {
            g.drawRGB(pixelBuffer, 0, l, i - i1, j, l, cellSize, true);
        } else {
            try {
                g.drawImage(Image.createRGBImage(pixelBuffer, l, cellSize, true), i - i1, j, 0);
            } catch (Exception exception) { }
        }
        return l - (i1 * 2);
    }

    public final int charWidth(char c) {
        int i;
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
    private void decodeGlyph(int i, int ai[]) {
        int j = cellSize * advances[i];
        if (ai == null) {
            ai = new int[j];
        }
        for (int k = 0; k < j; k++) {
            int l = k >> rowShift;
            int i1 = (k & colMask) << bitShift;
            if (((glyphData[i][l] >> i1) & pixelMask) == 1) {
                ai[k] = 0xf000000 | color;
            } else {
                if (shadowEnabled && ((glyphData[i][l] >> i1) & pixelMask) == 2) {
                    ai[k] = 0xf000000 | shadowColor;
                } else {
                    ai[k] = 0;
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
