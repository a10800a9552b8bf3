/*
 * Loads a packed little-endian sprite resource into piece size tables, animation records that
 * place pieces, sequence records that place animations, palettes and encoded pixel data. It then
 * draws pieces either from cached Images or by decoding pixels into the shared static pixelBuffer.
 * Flip bits pass down the chain drawSequenceFrame, drawAnimation, drawPiece, drawFrame and are
 * XOR-combined at each level. Text drawing first lays characters out into the static charX/charY
 * arrays, then draws each glyph through GameScreen.pakFont as an outline plus a fill. load must
 * run first, and cachePalette needs the pixel data that release discards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteFont {

    // -- Sprite format reader fields --

    int frameCount;
    /**
     * Allocated only when bit value 2 of the header flags is set, otherwise left null; buildImages
     * reads these as source coordinates.
     */
    byte[] offsetX;
    byte[] offsetY;
    /**
     * A width byte of -1 (255 unsigned) marks a piece stored with six extra bytes instead of a
     * height; drawFrame skips such pieces and their height stays 0.
     */
    byte[] widths;
    byte[] heights;

    /**
     * Per animation: how many 4-byte piece records it uses and where they begin in frameData. Each
     * record holds the piece index, signed x offset, signed y offset and flip bits.
     */
    byte[] frameCounts;
    short[] frameStarts;
    byte[] frameData;       // 4 bytes per sub-frame entry

    /**
     * Per sequence: record count and first record index into sequenceData. In each 5-byte record,
     * byte 0 is an animation index, bytes 2 and 3 are signed x/y offsets and byte 4 holds flip
     * bits; byte 1 is not read here.
     */
    byte[] sequenceLengths;
    short[] sequenceStarts;
    byte[] sequenceData;    // 5 bytes per sequence frame

    /**
     * Sixteen slots are allocated, but load fills only the first paletteCount of them.
     */
    int[][] palettes;       // [paletteIndex][colorIndex] = 0xAARRGGBB
    int paletteCount;
    /**
     * Selects both the palette used for decoding and the imageCache row used for drawing; the text
     * drawers also use it to pick their starting color.
     */
    int paletteIndex;

    /**
     * Set during palette loading when any color has its top bit clear, which makes that color
     * fully transparent.
     */
    boolean hasAlpha;
    short pixelFormat;      // 0x27F1=8-bit RLE, 0x1600=4-bit, 0x0400=2-bit, 0x0200=1-bit, 0x5602=raw byte
    byte[] pixelData;
    /**
     * Stored as short but always read with & 0xFFFF, so offsets up to 65535 work even though they
     * print as negative shorts.
     */
    short[] dataOffsets;    // offset into pixelData per frame, -1 if not loaded

    Image[][] imageCache;   // [paletteIndex][frameIndex]

    // -- Text layout fields --

    static int[] pixelBuffer;
    /**
     * Results of the most recent layout or measure call; because they are static, every call
     * overwrites them for all instances.
     */
    static int textWidth;
    static int textHeight;

    /**
     * Scratch positions shared by all layout and draw methods, with room for at most 100 drawable
     * characters per layout.
     */
    static int[] charX = new int[100];
    static int[] charY = new int[100];
    static byte[] charIds = new byte[100];

    /**
     * Indexed first by GameScreen.difficulty and then by the byte's unsigned value; layoutText
     * stores the mapped id in charIds.
     */
    byte[][] charMaps;      // [difficulty][charCode] = fontCharId
    short[] metrics;        // [letterSpacing, lineSpacing, lineHeight, spaceWidth]

    /**
     * Indexed by the two flip bits: 1 mirrors horizontally, 2 mirrors vertically (MIRROR_ROT180),
     * and 3 does both, which equals ROT180.
     */
    static int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    /**
     * Substring range read by the three single-line drawers; -1 means the start or the end of the
     * whole string.
     */
    static int lineStart = -1;
    static int lineEnd = -1;

    /**
     * Set on the Graphics by drawTextWithFont; glyphs themselves are drawn through
     * GameScreen.pakFont.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // ===========================================
    // SPRITE LOADING
    // ===========================================

    final void load(byte[] d, int offset, int startFrame, int endFrame) {
        // Reads the resource strictly in order with pos as the cursor, and every multi-byte value
        // is little-endian. Any exception, such as one caused by truncated data, is swallowed,
        // which leaves the fields filled only as far as parsing got.
        try {
            System.gc();

            int pos = offset;
            // The first two header bytes are skipped and not used.
            pos++; // byte[0]
            pos++; // byte[1]
            // Flag bit value 2 enables the per-piece offset bytes, and bit 0x1000000 enables the
            // palette and pixel section.
            int flags = (d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8)
                      + ((d[pos + 2] & 0xFF) << 16) + ((d[pos + 3] & 0xFF) << 24);
            pos += 4;
            frameCount = (d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8);
            pos += 2;

            // An endFrame of -1 means the load runs through the last piece.
            if (endFrame == -1) {
                endFrame = frameCount - 1;
            }

            // sub-frame dimension table
            if (frameCount > 0) {
                if ((flags & 2) != 0) {
                    offsetX = new byte[frameCount];
                    offsetY = new byte[frameCount];
                }
                widths = new byte[frameCount];
                heights = new byte[frameCount];

                // Each piece record is optional x and y bytes, then width, then height. With flag
                // 2 set, a normal record is 4 bytes; a width of 0xFF instead consumes 7 bytes
                // after the offsets.
                for (int i = 0; i < frameCount; i++) {
                    if ((flags & 2) != 0) {
                        offsetX[i] = d[pos++];
                        offsetY[i] = d[pos++];
                    }
                    widths[i] = d[pos++];
                    if (widths[i] == -1) {
                        pos += 6;
                    } else {
                        heights[i] = d[pos++];
                    }
                }
            }

            // sub-frame compositor data
            int frameDataSize = (d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (frameDataSize > 0) {
                frameData = new byte[frameDataSize << 2];
                System.arraycopy(d, pos, frameData, 0, frameData.length);
                pos += frameData.length;
            }

            // animation frame index
            int animFrameCount = (d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (animFrameCount > 0) {
                frameCounts = new byte[animFrameCount];
                frameStarts = new short[animFrameCount];
                for (int i = 0; i < animFrameCount; i++) {
                    frameCounts[i] = d[pos++];
                    pos++; // reserved byte
                    frameStarts[i] = (short) ((d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8));
                    pos += 2;
                }
                // Skips a second 4-byte-per-animation table that is not kept; for example, 5
                // animations skip 20 bytes.
                pos += animFrameCount << 2;
            }

            // sequence data
            int seqDataSize = (d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (seqDataSize > 0) {
                // The size counts 5-byte records, so a size of 4 copies 20 bytes.
                sequenceData = new byte[seqDataSize * 5];
                System.arraycopy(d, pos, sequenceData, 0, sequenceData.length);
                pos += sequenceData.length;
            }

            // animation sequence index
            int animIndexSize = (d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (animIndexSize > 0) {
                sequenceLengths = new byte[animIndexSize];
                sequenceStarts = new short[animIndexSize];
                for (int i = 0; i < animIndexSize; i++) {
                    sequenceLengths[i] = d[pos++];
                    pos++; // reserved byte
                    sequenceStarts[i] = (short) ((d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8));
                    pos += 2;
                }
            }

            // Without pieces there are no pixels, so parsing ends after the index tables.
            if (frameCount <= 0) {
                System.gc();
                return;
            }

            // Without the pixel flag, no palette or pixel data follows, and palettes, pixelData
            // and dataOffsets stay null, so decodePixels returns null.
            if ((flags & 0x1000000) == 0) {
                return;
            }

            // pixel data + palette
            short magic = (short) ((d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8));
            pos += 2;
            paletteCount = d[pos++] & 0xFF;

            int colorCount = d[pos++] & 0xFF;
            // A stored count of 0 stands for 256 colors, since one byte cannot hold 256.
            if (colorCount == 0) {
                colorCount = 256;
            }

            palettes = new int[16][];
            for (int p = 0; p < paletteCount; p++) {
                palettes[p] = new int[colorCount];
                if (magic == 0x5515) {
                    for (int c = 0; c < colorCount; c++) {
                        int color = (d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8);
                        pos += 2;
                        int alpha = 0xFF000000;
                        if ((color & 0x8000) != 0x8000) {
                            alpha = 0x00000000;
                            hasAlpha = true;
                        }
                        // Expands 1-5-5-5 color to ARGB by moving each 5-bit channel to the top of
                        // its byte. For example, 0xFC00 gives opaque red 0xFFF80000 and 0x001F
                        // gives 0x000000F8 with zero alpha.
                        palettes[p][c] = alpha | (color & 0x7C00) << 9 | (color & 0x03E0) << 6 | (color & 0x001F) << 3;
                    }
                }
            }

            // pixel format, then per-frame pixel data
            pixelFormat = (short) ((d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8));
            pos += 2;

            // Works in two passes over the same length-prefixed blocks. The first pass only walks
            // the blocks to give every piece in startFrame..endFrame a packed offset and every
            // other piece -1; the second pass copies just the kept blocks.
            if (frameCount > 0) {
                dataOffsets = new short[frameCount];
                int relOffset = 0;
                int loadPos = pos;
                int i = 0;

                while (i < startFrame) {
                    int len = (d[loadPos] & 0xFF) + ((d[loadPos + 1] & 0xFF) << 8);
                    loadPos += 2 + len;
                    dataOffsets[i++] = -1;
                }
                // With block lengths 10, 20 and 30 and startFrame = endFrame = 1, the offsets
                // become -1, 0, -1 and pixelData is 20 bytes.
                while (i <= endFrame) {
                    int len = (d[loadPos] & 0xFF) + ((d[loadPos + 1] & 0xFF) << 8);
                    loadPos += 2;
                    dataOffsets[i++] = (short) relOffset;
                    loadPos += len;
                    relOffset += len;
                }
                while (i < frameCount) {
                    dataOffsets[i++] = -1;
                }

                pixelData = new byte[relOffset];
                for (i = 0; i < frameCount; i++) {
                    int len = (d[pos] & 0xFF) + ((d[pos + 1] & 0xFF) << 8);
                    pos += 2;
                    // Skipped pieces still advance pos by their length, so the following blocks
                    // stay aligned.
                    if (dataOffsets[i] != -1) {
                        System.arraycopy(d, pos, pixelData, dataOffsets[i] & 0xFFFF, len);
                    }
                    pos += len;
                }
            }

            System.gc();
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds cache row 0 by taking each piece's rectangle from img at offsetX/offsetY with that
     * piece's width and height, via pixelBuffer, and creating an alpha-enabled Image from it. It
     * replaces any existing cache and needs the offset arrays to be allocated.
     */
    final void buildImages(Image img) {
        imageCache = new Image[1][frameCount];
        for (int i = 0; i < frameCount; i++) {
            GameScreen.getRGB(img, pixelBuffer, 0, widths[i], offsetX[i], offsetY[i], widths[i], heights[i]);
            imageCache[0][i] = Image.createRGBImage(pixelBuffer, widths[i], heights[i], true);
        }
    }

    /**
     * Fills cache row pal for pieces start..end, where -1 as the end means the last piece. When
     * paletteIdx is 0 or more, it shares that row's Image references without decoding anything.
     * Otherwise it decodes each piece with palette pal.
     */
    final void cachePalette(int pal, int start, int end, int paletteIdx) {
        if (frameCount == 0) {
            return;
        }

        if (end == -1) {
            end = frameCount - 1;
        }

        if (imageCache == null) {
            // The row count is paletteCount, so pal and paletteIdx must be below it.
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[pal] == null) {
            imageCache[pal] = new Image[frameCount];
        }

        boolean transparent;
        if (paletteIdx >= 0) {
            for (int frame = start; frame <= end; frame++) {
                imageCache[pal][frame] = imageCache[paletteIdx][frame];
            }
        } else {
            // decodePixels reads the palette from paletteIndex, so it is switched to pal
            // temporarily and restored afterwards.
            int savedPal = paletteIndex;
            paletteIndex = pal;
            System.gc();

            for (int frame = start; frame <= end; frame++) {
                // Empty pieces (width 255) and pieces with a zero dimension are left null in the
                // cache. drawFrame then skips or decodes them at draw time.
                if (widths[frame] != -1) {
                    int w = widths[frame] & 0xFF;
                    int h = heights[frame] & 0xFF;
                    if (w != 0 && h != 0) {
                        transparent = false;
                        // Returns the shared pixelBuffer, so each Image has to be built before the
                        // next piece is decoded into it. After release, this returns null and no
                        // Images are made.
                        int[] pixels = decodePixels(frame, 0);
                        if (pixels != null) {
                            int count = w * h;
                            for (int k = 0; k < count; k++) {
                                // Alpha processing is turned on only when some pixel is not fully
                                // opaque.
                                if ((pixels[k] & 0xFF000000) != 0xFF000000) {
                                    transparent = true;
                                    break;
                                }
                            }
                            imageCache[pal][frame] = Image.createRGBImage(pixels, w, h, transparent);
                        }
                    }
                }
            }

            System.gc();
            paletteIndex = savedPal;
        }

        System.gc();
    }

    /**
     * Drops the decoding data. From then on, only pieces already in imageCache are drawn, because
     * drawFrame's decode fallback returns nothing.
     */
    final void release() {
        palettes = null;
        pixelData = null;
        dataOffsets = null;
        System.gc();
    }

    // ===========================================
    // METRICS / BOUNDS
    // ===========================================

    final int getSequenceLength(int index) {
        // The count is masked, so a stored byte of 200 reads as 200 instead of -56.
        return sequenceLengths[index] & 0xFF;
    }

    public final int measureText(byte[] utf8) {
        // If decoding fails, s is null and the measured width is 0.
        String s = decodeUtf8(utf8);
        return measureString(s);
    }

    private static int measureString(String s) {
        int totalWidth = 0;
        if (s != null) {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                // Sums pakFont glyph widths only; it applies none of the spacing values in
                // metrics.
                totalWidth += GameScreen.pakFont.charWidth(s.charAt(i));
            }
        }
        return totalWidth;
    }

    final int getWidth(int index) {
        return widths[index] & 0xFF;
    }

    final int getHeight(int index) {
        return heights[index] & 0xFF;
    }

    final int getFrameX(int group, int frame) {
        // Each piece record is 4 bytes, so group start 3 with frame 2 reads bytes 20..23. Byte 1
        // is the signed x offset.
        int idx = (frameStarts[group] + frame) << 2;
        return frameData[idx + 1];
    }

    final int getFrameY(int group, int frame) {
        int idx = (frameStarts[group] + frame) << 2;
        return frameData[idx + 2];
    }

    final int getFrameWidth(int group, int frame) {
        int idx = (frameStarts[group] + frame) << 2;
        // Byte 0 of the record is the piece index; the returned size is that piece's size.
        int sub = frameData[idx] & 0xFF;
        return widths[sub] & 0xFF;
    }

    final int getFrameHeight(int group, int frame) {
        int idx = (frameStarts[group] + frame) << 2;
        int sub = frameData[idx] & 0xFF;
        return heights[sub] & 0xFF;
    }

    final int getSequenceValue(int group, int frame) {
        // Returns byte 0 of the sequence record, which drawSequenceFrame uses as an animation
        // index.
        int idx = (sequenceStarts[group] + frame) * 5;
        return sequenceData[idx] & 0xFF;
    }

    /**
     * Writes the union of all piece rectangles of animation group into box as left, top, right,
     * bottom, moved to baseX/baseY and mirrored by flip; box is also used as scratch. Piece 0 is
     * always read. For example, pieces (0,0,10,10) and (-5,2,3,20) give minX -5, w 15, h 20. With
     * baseX 100 and no flip the result spans x 95..110; with flip 1 it spans 90..105.
     */
    final void computeBounds(int[] box, int group, int baseX, int baseY, int flip) {
        setFrameBounds(box, group, 0);
        int count = frameCounts[group] & 0xFF;
        int minX = box[0];
        int minY = box[1];
        int w = box[2] - box[0];
        int h = box[3] - box[1];

        for (int i = 1; i < count; i++) {
            setFrameBounds(box, group, i);
            if (box[0] < minX) {
                w += minX - box[0];
                minX = box[0];
            }
            if (box[1] < minY) {
                h += minY - box[1];
                minY = box[1];
            }
            if (box[2] > minX + w) {
                w = box[2] - minX;
            }
            if (box[3] > minY + h) {
                h = box[3] - minY;
            }
        }

        // When mirrored, the union's right edge, minX + w, becomes its left edge measured back
        // from the base point.
        int x = (flip & 1) != 0 ? baseX - (minX + w) : baseX + minX;
        int y = (flip & 2) != 0 ? baseY - (minY + h) : baseY + minY;
        box[0] = x;
        box[1] = y;
        box[2] = box[0] + w;
        box[3] = box[1] + h;
    }

    private void setFrameBounds(int[] box, int group, int frame) {
        box[0] = getFrameX(group, frame);
        box[1] = getFrameY(group, frame);
        box[2] = box[0] + getFrameWidth(group, frame);
        box[3] = box[1] + getFrameHeight(group, frame);
    }

    // ===========================================
    // FRAME DRAWING
    // ===========================================

    final void drawSequenceFrame(Graphics g, int group, int frame, int dx, int dy, int flip) {
        // The record's offsets are mirrored the same way as the flip, and its own flip bits are
        // XORed in, so a mirrored record under a mirrored sequence draws unmirrored.
        int idx = (sequenceStarts[group] + frame) * 5;
        drawAnimation(g, sequenceData[idx] & 0xFF,
            (flip & 1) != 0 ? dx - sequenceData[idx + 2] : dx + sequenceData[idx + 2],
            (flip & 2) != 0 ? dy - sequenceData[idx + 3] : dy + sequenceData[idx + 3],
            flip ^ sequenceData[idx + 4] & 0xF);
    }

    final void drawAnimation(Graphics g, int animIdx, int dx, int dy, int flip) {
        // Pieces are drawn in record order, so later records paint over earlier ones.
        int count = frameCounts[animIdx] & 0xFF;
        for (int i = 0; i < count; i++) {
            drawPiece(g, animIdx, i, dx, dy, flip);
        }
    }

    private void drawPiece(Graphics g, int animIdx, int frame, int dx, int dy, int flip) {
        // Uses the piece index from byte 0, the signed x and y offsets from bytes 1 and 2, and the
        // flip bits from byte 3.
        int idx = (frameStarts[animIdx] + frame) << 2;
        int pieceFlip = frameData[idx + 3] & 0xFF;
        int pieceIdx = frameData[idx] & 0xFF;
        // When mirrored, the piece's far edge is placed at the mirrored offset. For example, width
        // 10 and offset 4 at dx 100 span 104..114 unmirrored and 86..96 mirrored.
        drawFrame(g, pieceIdx,
            (flip & 1) != 0 ? dx - ((widths[pieceIdx] & 0xFF) + frameData[idx + 1]) : dx + frameData[idx + 1],
            (flip & 2) != 0 ? dy - ((heights[pieceIdx] & 0xFF) + frameData[idx + 2]) : dy + frameData[idx + 2],
            flip ^ pieceFlip & 0xF);
    }

    // Draw a single sub-frame
    final void drawFrame(Graphics g, int frame, int dx, int dy, int flip) {
        int w = widths[frame] & 0xFF;
        int h = heights[frame] & 0xFF;
        // A width of 255 marks a piece without pixels.
        if (w == 255) {
            return;
        }

        Image img = null;
        if (imageCache != null && imageCache[paletteIndex] != null) {
            img = imageCache[paletteIndex][frame];
        }

        // Falls back to decoding every time the piece is drawn, using the font-wide hasAlpha flag
        // instead of a per-piece transparency check.
        if (img == null) {
            int[] pixels = decodePixels(frame, 0);
            if (pixels == null) {
                return;
            }
            drawPixels(g, pixels, dx, dy, w, h, flip, hasAlpha);
            return;
        }

        // flip must be 0..3, because it indexes the four-entry transforms table.
        GameScreen.drawClippedImage(g, img, 0, 0, w, h, transforms[flip], dx, dy, 0);
    }

    // ===========================================
    // PIXEL DECODING
    // ===========================================

    private int[] decodePixels(int frame, int bufferOffset) {
        // Writes w*h ARGB values into the shared pixelBuffer starting at bufferOffset and returns
        // that same array. The caller must use the result before the next decode, and pixelBuffer
        // must be large enough. An unrecognised pixelFormat leaves the buffer unchanged.
        if (pixelData == null || dataOffsets == null) {
            return null;
        }

        int w = widths[frame] & 0xFF;
        int h = heights[frame] & 0xFF;
        int[] buf = pixelBuffer;
        int[] pal = palettes[paletteIndex];
        if (pal == null) {
            return null;
        }

        byte[] data = pixelData;
        int src = dataOffsets[frame] & 0xFFFF;
        int dst = bufferOffset;
        int end = bufferOffset + w * h;

        if (pixelFormat == 0x27F1) {
            // 8-bit RLE
            while (dst < end) {
                int b = data[src++] & 0xFF;
                // Bytes of 128 and above start a run of (b - 128) copies of the next byte's color,
                // and smaller bytes are a single palette index. For example, 0x83 0x05 gives three
                // pixels of pal[5].
                if (b > 127) {
                    int color = pal[data[src++] & 0xFF];
                    for (int i = b - 128; i > 0; i--) {
                        buf[dst++] = color;
                    }
                } else {
                    buf[dst++] = pal[b];
                }
            }
        } else if (pixelFormat == 0x1600) {
            // 4-bit
            while (dst < end) {
                // Packed formats store the leftmost pixel in the high bits of each byte.
                buf[dst++] = pal[data[src] >> 4 & 0xF];
                buf[dst++] = pal[data[src] & 0xF];
                src++;
            }
        } else if (pixelFormat == 0x0400) {
            // 2-bit
            while (dst < end) {
                buf[dst++] = pal[data[src] >> 6 & 0x3];
                buf[dst++] = pal[data[src] >> 4 & 0x3];
                buf[dst++] = pal[data[src] >> 2 & 0x3];
                buf[dst++] = pal[data[src] & 0x3];
                src++;
            }
        } else if (pixelFormat == 0x0200) {
            // 1-bit
            while (dst < end) {
                buf[dst++] = pal[data[src] >> 7 & 0x1];
                buf[dst++] = pal[data[src] >> 6 & 0x1];
                buf[dst++] = pal[data[src] >> 5 & 0x1];
                buf[dst++] = pal[data[src] >> 4 & 0x1];
                buf[dst++] = pal[data[src] >> 3 & 0x1];
                buf[dst++] = pal[data[src] >> 2 & 0x1];
                buf[dst++] = pal[data[src] >> 1 & 0x1];
                buf[dst++] = pal[data[src] & 0x1];
                src++;
            }
        } else if (pixelFormat == 0x5602) {
            // 8-bit raw
            while (dst < end) {
                buf[dst++] = pal[data[src++] & 0xFF];
            }
        }

        return buf;
    }

    /**
     * Decodes the same formats as decodePixels but stores the palette indices themselves. It never
     * reads palettes or paletteIndex.
     */
    final int[] decodeIndices(int frame, int bufferOffset) {
        if (pixelData == null || dataOffsets == null) {
            return null;
        }

        int w = widths[frame] & 0xFF;
        int h = heights[frame] & 0xFF;
        int[] buf = pixelBuffer;
        byte[] data = pixelData;
        int src = dataOffsets[frame] & 0xFFFF;
        int dst = bufferOffset;
        int end = bufferOffset + w * h;

        if (pixelFormat == 0x27F1) {
            while (dst < end) {
                int b = data[src++] & 0xFF;
                if (b > 127) {
                    int color = data[src++] & 0xFF;
                    for (int i = b - 128; i > 0; i--) {
                        buf[dst++] = color;
                    }
                } else {
                    buf[dst++] = b;
                }
            }
        } else if (pixelFormat == 0x1600) {
            while (dst < end) {
                buf[dst++] = data[src] >> 4 & 0xF;
                buf[dst++] = data[src] & 0xF;
                src++;
            }
        } else if (pixelFormat == 0x0400) {
            while (dst < end) {
                buf[dst++] = data[src] >> 6 & 0x3;
                buf[dst++] = data[src] >> 4 & 0x3;
                buf[dst++] = data[src] >> 2 & 0x3;
                buf[dst++] = data[src] & 0x3;
                src++;
            }
        } else if (pixelFormat == 0x0200) {
            while (dst < end) {
                buf[dst++] = data[src] >> 7 & 0x1;
                buf[dst++] = data[src] >> 6 & 0x1;
                buf[dst++] = data[src] >> 5 & 0x1;
                buf[dst++] = data[src] >> 4 & 0x1;
                buf[dst++] = data[src] >> 3 & 0x1;
                buf[dst++] = data[src] >> 2 & 0x1;
                buf[dst++] = data[src] >> 1 & 0x1;
                buf[dst++] = data[src] & 0x1;
                src++;
            }
        } else if (pixelFormat == 0x5602) {
            while (dst < end) {
                buf[dst++] = data[src++] & 0xFF;
            }
        }

        return buf;
    }

    /**
     * Flips the pixels in place, so the caller's buffer (pixelBuffer from drawFrame) is changed.
     */
    private static void drawPixels(Graphics g, int[] pixels, int dx, int dy, int w, int h, int flip, boolean alpha) {
        int i;
        if ((flip & 2) != 0) {
            // flip vertically using the space after the last row as temp buffer
            int offset = 0;
            i = 0;
            int tempStart = w * h;
            for (int half = h / 2; i < half; i++) {
                System.arraycopy(pixels, offset, pixels, tempStart, w);
                System.arraycopy(pixels, tempStart - (i + 1) * w, pixels, offset, w);
                System.arraycopy(pixels, tempStart, pixels, tempStart - (i + 1) * w, w);
                offset += w;
            }
        }

        if ((flip & 1) != 0) {
            // flip horizontally
            int left = 0;
            int right = w - 1;
            for (int row = 0; row < h; row++) {
                int half = w / 2;
                for (i = 0; i < half; i++) {
                    int tmp = pixels[left];
                    pixels[left] = pixels[right];
                    pixels[right] = tmp;
                    left++;
                    right--;
                }
                // After half swaps, left has moved half places into the row, so adding w - half
                // reaches the next row's start. With w = 5, left goes from 2 to 5 and right
                // becomes 9.
                left += w - half;
                right = left + w - 1;
            }
        }

        GameScreen.drawClippedRGB(g, pixels, 0, w, dx, dy, w, h, alpha);
    }

    // ===========================================
    // TEXT LAYOUT
    // ===========================================

    final void layoutText(byte[] text, int start, int end) {
        // Lays out bytes start..end-1 by measuring curX per line and stacking lines by lineSpacing
        // plus lineHeight. Bytes above 32 are glyphs mapped through charMaps, 32 adds spaceWidth,
        // 10 starts a new line, and 12 also skips the byte after it; other control bytes are
        // ignored.
        textWidth = 0;
        textHeight = 0;
        int curX = 0;
        int charIdx = 0;

        for (int i = start; i < end; i++) {
            int ch = text[i] & 0xFF;
            if (ch > 32) {
                // The mapping row follows GameScreen.difficulty, so the same bytes can produce
                // different glyphs.
                int fontChar = charMaps[GameScreen.difficulty][ch] & 0xFF;
                charX[charIdx] = curX;
                charY[charIdx] = textHeight;
                charIds[charIdx++] = (byte) fontChar;
                curX += GameScreen.pakFont.charWidth((char) fontChar);
            } else if (ch == 32) {
                curX += metrics[3];
            } else if (ch == 10) {
                if (curX > textWidth) {
                    textWidth = curX;
                }
                curX = 0;
                textHeight += metrics[1] + metrics[2];
            } else if (ch == 12) {
                i++;
            }
        }

        if (curX > textWidth) {
            textWidth = curX;
        }
        // One letterSpacing is removed from the widest line, but only when something was measured,
        // so empty text keeps width 0.
        if (textWidth > 0) {
            textWidth -= metrics[0];
        }
        // The final line adds lineHeight plus 6. Two lines therefore give (lineSpacing +
        // lineHeight) + lineHeight + 6.
        textHeight += metrics[2] + 6;
    }

    /**
     * Follows the same layout rules as layoutText, but on a String and without charMaps, so it
     * records only positions and no charIds.
     */
    private void measureLine(String s, int start, int end) {
        textWidth = 0;
        textHeight = 0;
        int curX = 0;
        int charIdx = 0;

        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch == ' ') {
                curX += metrics[3];
            } else if (ch == '\n') {
                if (curX > textWidth) {
                    textWidth = curX;
                }
                curX = 0;
                textHeight += metrics[1] + metrics[2];
            } else if (ch == '\f') {
                // A form feed and the code character after it take up no space, which matches how
                // the draw loops consume them.
                i++;
            } else {
                charX[charIdx] = curX;
                charY[charIdx] = textHeight;
                charIdx++;
                curX += GameScreen.pakFont.charWidth(ch);
            }
        }

        if (curX > textWidth) {
            textWidth = curX;
        }
        if (textWidth > 0) {
            textWidth -= metrics[0];
        }
        textHeight += metrics[2] + 6;
    }

    /**
     * Applies the same rules as measureLine; drawTextLine uses it for its positions.
     */
    private void measureSpan(String s, int start, int end) {
        textWidth = 0;
        textHeight = 0;
        int curX = 0;
        int charIdx = 0;

        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch == ' ') {
                curX += metrics[3];
            } else if (ch == '\n') {
                if (curX > textWidth) {
                    textWidth = curX;
                }
                curX = 0;
                textHeight += metrics[1] + metrics[2];
            } else if (ch == '\f') {
                i++;
            } else {
                charX[charIdx] = curX;
                charY[charIdx] = textHeight;
                charIdx++;
                curX += GameScreen.pakFont.charWidth(ch);
            }
        }

        if (curX > textWidth) {
            textWidth = curX;
        }
        if (textWidth > 0) {
            textWidth -= metrics[0];
        }
        textHeight += metrics[2] + 6;
    }

    /**
     * Applies the same rules as measureSpan, but each glyph advances one extra pixel, so ten
     * glyphs come out ten pixels wider.
     */
    private void measureSpanPadded(String s, int start, int end) {
        textWidth = 0;
        textHeight = 0;
        int curX = 0;
        int charIdx = 0;

        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch == ' ') {
                curX += metrics[3];
            } else if (ch == '\n') {
                if (curX > textWidth) {
                    textWidth = curX;
                }
                curX = 0;
                textHeight += metrics[1] + metrics[2];
            } else if (ch == '\f') {
                i++;
            } else {
                charX[charIdx] = curX;
                charY[charIdx] = textHeight;
                charIdx++;
                curX += GameScreen.pakFont.charWidth(ch) + 1;
            }
        }

        if (curX > textWidth) {
            textWidth = curX;
        }
        if (textWidth > 0) {
            textWidth -= metrics[0];
        }
        textHeight += metrics[2] + 6;
    }

    /**
     * Draws the lineStart..lineEnd range of s at x/y adjusted by the anchor's horizontal and
     * vertical bits, using positions from measureSpan.
     */
    private void drawTextLine(Graphics g, String s, int x, int y, int anchor) {
        int start = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : s.length();
        // charIdx in the loop below must stay in step with the measuring pass. Both skip exactly
        // spaces, newlines and each form feed together with its following character.
        measureSpan(s, start, end);

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
        }

        int charIdx = 0;
        int textColor;
        // The starting color depends on paletteIndex. A form feed followed by '1' switches the
        // rest of the line to 0xFCD06F, and any other code character resets it to white.
        if (paletteIndex == 1) {
            textColor = 0xF8B830;
        } else if (paletteIndex == 2) {
            textColor = 0x989898;
        } else {
            textColor = 0xFFFFFF;
        }

        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\f') {
                i++;
                if (s.charAt(i) == '1') {
                    textColor = 0xFCD06F;
                } else {
                    textColor = 0xFFFFFF;
                }
            } else if (s.charAt(i) == '\n' || s.charAt(i) == ' ') {
                // skip
            } else {
                char ch = s.charAt(i);
                GameScreen.pakFont.setColor(textColor);
                // When GameScreen.screenState is 36 and highlightOn is set, the outline becomes
                // black and the fill becomes 0x333333.
                if (GameScreen.screenState == 36 && GameScreen.highlightOn) {
                    GameScreen.pakFont.setColor(0);
                }
                // Four copies at (-1,+1), (+1,+1), (0,0) and (0,+2) surround the fill position
                // (0,+1), forming a one-pixel outline drawn beneath it.
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx] - 1, y + charY[charIdx] + 1);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx] + 1, y + charY[charIdx] + 1);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx]);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx] + 2);
                GameScreen.pakFont.setColor(textColor);
                if (GameScreen.screenState == 36 && GameScreen.highlightOn) {
                    GameScreen.pakFont.setColor(0x333333);
                }
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx] + 1);
                charIdx++;
            }
        }
    }

    // ===========================================
    // DRAW TEXT (multiline, basic color)
    // ===========================================

    final void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Works like drawTextLine, but takes its positions from measureLine; drawWrapped calls it
        // once per line.
        int start = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : s.length();
        measureLine(s, start, end);

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
        }

        int charIdx = 0;
        int textColor;
        if (paletteIndex == 1) {
            textColor = 0xF8B830;
        } else if (paletteIndex == 2) {
            textColor = 0x989898;
        } else {
            textColor = 0xFFFFFF;
        }

        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\f') {
                i++;
                if (s.charAt(i) == '1') {
                    textColor = 0xFCD06F;
                } else {
                    textColor = 0xFFFFFF;
                }
            } else if (s.charAt(i) == '\n' || s.charAt(i) == ' ') {
                // skip
            } else {
                char ch = s.charAt(i);
                GameScreen.pakFont.setColor(textColor);
                if (GameScreen.screenState == 36 && GameScreen.highlightOn) {
                    GameScreen.pakFont.setColor(0);
                }
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx] - 1, y + charY[charIdx] + 1);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx] + 1, y + charY[charIdx] + 1);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx]);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx] + 2);
                GameScreen.pakFont.setColor(textColor);
                if (GameScreen.screenState == 36 && GameScreen.highlightOn) {
                    GameScreen.pakFont.setColor(0x333333);
                }
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx] + 1);
                charIdx++;
            }
        }
    }

    // ===========================================
    // DRAW TEXT WITH FONT OBJECT
    // ===========================================

    final void drawTextWithFont(Graphics g, String s, int x, int y, int anchor) {
        // Takes its positions from measureSpanPadded, so glyphs sit one pixel further apart.
        // Drawing still goes through pakFont after the system font has been set on g.
        int start = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : s.length();
        measureSpanPadded(s, start, end);

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
        }

        int charIdx = 0;
        g.setFont(font);

        int textColor;
        if (paletteIndex == 1) {
            textColor = 0xF8B830;
        } else if (paletteIndex == 2) {
            textColor = 0x989898;
        } else {
            textColor = 0xFFFFFF;
        }

        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\f') {
                i++;
                if (s.charAt(i) == '1') {
                    textColor = 0xFCD06F;
                } else {
                    textColor = 0xFFFFFF;
                }
            } else if (s.charAt(i) == '\n' || s.charAt(i) == ' ') {
                // skip
            } else {
                char ch = s.charAt(i);
                GameScreen.pakFont.setColor(textColor);
                if (GameScreen.screenState == 36 && GameScreen.highlightOn) {
                    GameScreen.pakFont.setColor(0);
                }
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx] - 1, y + charY[charIdx] + 1);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx] + 1, y + charY[charIdx] + 1);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx]);
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx] + 2);
                GameScreen.pakFont.setColor(textColor);
                if (GameScreen.screenState == 36 && GameScreen.highlightOn) {
                    GameScreen.pakFont.setColor(0x333333);
                }
                GameScreen.pakFont.drawChar(g, ch, x + charX[charIdx], y + charY[charIdx] + 1);
                charIdx++;
            }
        }
    }

    // ===========================================
    // DRAW WRAPPED TEXT
    // ===========================================

    final void drawWrapped(Graphics g, byte[] utf8, int x, int y, int anchor) {
        // Splits the text at each newline, then draws each line through drawText using
        // lineStart/lineEnd. The block's vertical anchor is applied once here, and each line is
        // drawn with TOP plus the caller's horizontal anchor. A failed decode or any exception
        // draws nothing.
        try {
            String text = decodeUtf8(utf8);

            int lineCount = 0;
            int len = text.length();
            // Holds at most 100 line ends, counting the final one appended after the loop.
            int[] lineEnds = new int[100];
            for (int i = 0; i < len; i++) {
                if (text.charAt(i) == '\n') {
                    lineEnds[lineCount++] = i;
                }
            }
            lineEnds[lineCount++] = len;

            int lineH = metrics[2];
            lineH -= 3;
            short lineSpacing = metrics[1];
            // For example, with lineHeight 15, lineSpacing 2 and three lines, lineH is 12 and
            // totalH is 36 + 4 = 40.
            int totalH = lineH * lineCount + lineSpacing * (lineCount - 1);

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= totalH;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= totalH >> 1;
            }

            int flags = Graphics.TOP | anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
            for (int cnt = 0; cnt < lineCount; cnt++) {
                // The +1 steps past the newline so it is not part of the next line.
                lineStart = cnt > 0 ? lineEnds[cnt - 1] + 1 : 0;
                lineEnd = lineEnds[cnt];
                // Each line steps down by lineH + lineSpacing + 4. In the example above that is 18
                // pixels, giving rows at 0, 18 and 36.
                drawText(g, text, x, y + cnt * (lineH + lineSpacing) + cnt * 4, flags);
            }

            // Restores the whole-string default, so later single-line calls draw their full text
            // again.
            lineStart = -1;
            lineEnd = -1;
        } catch (Exception ignore) {
        }
    }

    /**
     * Does the same as drawWrapped, but draws each line through drawTextLine and steps 3 extra
     * pixels per line instead of 4.
     */
    final void drawWrappedShadow(Graphics g, byte[] utf8, int x, int y, int anchor) {
        try {
            String text = decodeUtf8(utf8);

            int lineCount = 0;
            int len = text.length();
            int[] lineEnds = new int[100];
            for (int i = 0; i < len; i++) {
                if (text.charAt(i) == '\n') {
                    lineEnds[lineCount++] = i;
                }
            }
            lineEnds[lineCount++] = len;

            int lineH = metrics[2];
            lineH -= 3;
            short lineSpacing = metrics[1];
            int totalH = lineH * lineCount + lineSpacing * (lineCount - 1);

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= totalH;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= totalH >> 1;
            }

            int flags = Graphics.TOP | anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
            for (int cnt = 0; cnt < lineCount; cnt++) {
                lineStart = cnt > 0 ? lineEnds[cnt - 1] + 1 : 0;
                lineEnd = lineEnds[cnt];
                drawTextLine(g, text, x, y + cnt * (lineH + lineSpacing) + cnt * 3, flags);
            }

            lineStart = -1;
            lineEnd = -1;
        } catch (Exception ignore) {
        }
    }

    // ===========================================
    // UTF-8
    // ===========================================

    private static String decodeUtf8(byte[] utf8) {
        String result = null;
        try {
            // Any exception, including one thrown for a null array, is caught, and null is
            // returned.
            result = new String(utf8, "UTF-8");
        } catch (Exception ignore) {
        }
        return result;
    }
}
