/*
 * Draws text in a bitmap font that loadFont reads from a resource into static arrays. The drawing
 * methods first fill rowColors with one colour per pixel row: a flat colour or a top-to-bottom
 * gradient. They then measure the string, shift x and y for the anchor, and have renderText build
 * an ARGB buffer from the glyph bits. blit draws that buffer as an image. Every method reads the
 * state loadFont sets, and each buffer is built from whatever rowColors holds when renderText
 * runs.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private static byte cellHeight;
    private static int glyphCount;
    private static short[] glyphCodes;
    private static byte[] glyphBits;
    private static int bytesPerGlyph;
    /**
     * Masks for bits 7 down to 0 of a byte, so a glyph's leftmost pixel is the high bit of its
     * first byte in each row.
     */
    private static char[] bitMasks;
    private static int alphaMask;
    private static int[] rowColors;
    private static int[] colorGrid;

    static {
        // Index k % 8 picks the bit for column k within byte k / 8 of a glyph row.
        bitMasks = new char[] {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
        alphaMask = -16777216;
        rowColors = new int[0];
        // Eight palette entries, which drawShadedString indexes in pairs.
        colorGrid = new int[] {0xE06000, 0x902000, 0xC04000, 0x901030, 0x704010, 0xFFE080, 0x208020, 0x000000};
    }

    public static void drawString(Graphics graphics, String string, int x, int y, int anchor) {
        final int color;
        int stringWidth;
        color = graphics.getColor();
        alphaMask = -16777216;
        // Every row gets the same opaque graphics colour, so the text is drawn flat.
        for (int i = 0; i < BitmapFont.cellHeight; ++i) {
            BitmapFont.rowColors[i] = (alphaMask | color);
        }
        stringWidth = stringWidth(string);
        final int cellHeight;
        cellHeight = BitmapFont.cellHeight;
        // Only HCENTER, RIGHT and BOTTOM move the origin. Any other anchor is drawn from the
        // top-left, so VCENTER and BASELINE place the text as TOP would.
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= stringWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= stringWidth;
        }
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= cellHeight;
        }
        blit(graphics, renderText(string, stringWidth, cellHeight), x, y, stringWidth, cellHeight);
    }

    // Drawn as an image, which keeps the clip, the translation and the alpha on every host
    // (MicroEmulator's drawRGB ignores all three and throws past the screen's edge).
    private static void blit(Graphics graphics, int[] pixels, int x, int y, int w, int h) {
        // An empty string measures 0 pixels wide, and createRGBImage rejects a zero width, so
        // nothing is drawn.
        if (w > 0) {
            graphics.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the text with each pixel row interpolated from startColor (top) to endColor (bottom).
    private static void drawGradient(final Graphics graphics, final String s, int x, int y, final int startColor, final int endColor, final int alpha, final int anchor) {
        int stringWidth;
        int cellHeight;
        int startRed;
        int endRed;
        int startGreen;
        int endGreen;
        alphaMask = -16777216;
        for (int i = 0; i < BitmapFont.cellHeight; ++i) {
            startRed = (startColor & 0xFF0000);
            endRed = (endColor & 0xFF0000);
            startGreen = (startColor & 0xFF00);
            endGreen = (endColor & 0xFF00);
            // Each channel is interpolated from start at row 0 to end at row cellHeight - 1 while
            // still in its own byte position, then masked back into that byte. With cellHeight 12,
            // red runs from 0xE00000 to 0x900000: row 0 gives 0xE00000 and row 11 gives 0xE00000 +
            // 11 * (-0x500000) / 11 = 0x900000.
            BitmapFont.rowColors[i] = ((alphaMask | (startRed + i * (endRed - startRed) / (BitmapFont.cellHeight - 1) & 0xFF0000)) | (startGreen + i * (endGreen - startGreen) / (BitmapFont.cellHeight - 1) & 0xFF00) | ((startColor & 0xFF) + i * ((endColor & 0xFF) - (startColor & 0xFF)) / (BitmapFont.cellHeight - 1) & 0xFF));
        }
        stringWidth = stringWidth(s);
        cellHeight = BitmapFont.cellHeight;
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= stringWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= stringWidth;
        }
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= cellHeight;
        }
        blit(graphics, renderText(s, stringWidth, cellHeight), x, y, stringWidth, cellHeight);
    }

    // shade selects a pair of palette entries: shade / 8 for the top color, shade % 8 for the bottom color.
    public static void drawShadedString(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int shade) {
        // Values outside 0..63 draw nothing. For example, shade 21 uses colorGrid[2] 0xC04000 at
        // the top and colorGrid[5] 0xFFE080 at the bottom.
        if (shade >= 0 && shade < 64) {
            drawGradient(graphics, s, x, y, BitmapFont.colorGrid[shade / 8], BitmapFont.colorGrid[shade % 8], 255, anchor);
        }
    }

    public static void drawColoredString(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int startColor, final int endColor) {
        drawGradient(graphics, s, x, y, startColor, endColor, 255, anchor);
    }

    // Renders the string into an ARGB pixel buffer; characters below 0x80 take half the cell width.
    private static int[] renderText(final String s, final int width, final int height) {
        int rowStart;
        int narrowCount = 0;
        // Pixels left unset stay 0, which is fully transparent once blit draws the buffer with
        // alpha.
        final int[] pixels = new int[width * height];
        int xOffset;
        for (int length = s.length(), i = 0; i < length; ++i) {
            int glyphOffset;
            if (s.charAt(i) < 128) {
                glyphOffset = findGlyphOffset(s.charAt(i));
                // Each earlier narrow character gives back half a cell of x. With cellHeight 12
                // and "aあb", the x offsets are 0, 12 - 6 = 6 and 24 - 6 = 18, and stringWidth
                // gives 24.
                xOffset = i * BitmapFont.cellHeight - narrowCount * BitmapFont.cellHeight / 2;
                ++narrowCount;
                if (glyphOffset != -1) {
                    // Only rows 0 to cellHeight - 2 are read, so the bottom row of every cell
                    // stays transparent. A narrow glyph reads only its first cellHeight / 2 bits
                    // per row.
                    for (int j = 0; j < BitmapFont.cellHeight - 1; ++j) {
                        rowStart = j * width + xOffset;
                        for (int k = 0; k < BitmapFont.cellHeight / 2; ++k) {
                            // A glyph row takes bytesPerGlyph / cellHeight bytes. With cellHeight
                            // 12 that is 2, so row j starts at byte 2 * j of the glyph, and column
                            // k is in byte k / 8.
                            if ((BitmapFont.glyphBits[glyphOffset + (j * BitmapFont.bytesPerGlyph / BitmapFont.cellHeight + k / 8)] & BitmapFont.bitMasks[k % 8]) != 0x0) {
                                pixels[rowStart + k] = BitmapFont.rowColors[j];
                            }
                        }
                    }
                }
            } else if ((glyphOffset = findGlyphOffset(s.charAt(i))) != -1) {
                xOffset = i * BitmapFont.cellHeight - narrowCount * BitmapFont.cellHeight / 2;
                for (int l = 0; l < BitmapFont.cellHeight - 1; ++l) {
                    rowStart = l * width + xOffset;
                    // Wide glyphs read cellHeight - 1 columns, so the last column of the cell
                    // stays empty.
                    for (int k = 0; k < BitmapFont.cellHeight - 1; ++k) {
                        if ((BitmapFont.glyphBits[glyphOffset + (l * BitmapFont.bytesPerGlyph / BitmapFont.cellHeight + k / 8)] & BitmapFont.bitMasks[k % 8]) != 0x0) {
                            pixels[rowStart + k] = BitmapFont.rowColors[l];
                        }
                    }
                }
            }
        }
        return pixels;
    }

    // Binary search over the sorted glyph codes; returns the byte offset of the glyph bitmap or -1.
    private static int findGlyphOffset(final int code) {
        int low = 0;
        // glyphCodes must be sorted in ascending unsigned order for this search to find a code.
        int high = BitmapFont.glyphCount - 1;
        if (BitmapFont.glyphCount == 0) {
            return -1;
        }
        while (low <= high) {
            final int midCode;
            final int mid = (low + high) / 2;
            // The mask reads each stored short as unsigned, so codes above 0x7FFF compare
            // correctly with char values.
            if ((midCode = (BitmapFont.glyphCodes[mid] & 0xFFFF)) == code) {
                return mid * BitmapFont.bytesPerGlyph;
            }
            if (code < midCode) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return -1;
    }

    public static int charWidth(final char c) {
        if (c < '\u0080') {
            return BitmapFont.cellHeight / 2;
        }
        return BitmapFont.cellHeight;
    }

    /**
     * Width sums half a cell for each character below 0x80 and a full cell for any other. With
     * cellHeight 12, "Hi" is 12 pixels wide.
     */
    public static int stringWidth(final String s) {
        int n = 0;
        for (int length = s.length(), i = 0; i < length; ++i) {
            if (s.charAt(i) < '\u0080') {
                n += BitmapFont.cellHeight / 2;
            } else {
                n += BitmapFont.cellHeight;
            }
        }
        return n;
    }

    public static void loadFont(final String path) {
        try {
            final DataInputStream dataInputStream;
            // The resource holds a cellHeight byte, a glyph count short, that many code shorts,
            // and then the glyph bitmaps. Fields already read stay set when a later read fails,
            // because the catch only prints the exception.
            BitmapFont.cellHeight = (dataInputStream = new DataInputStream(BitmapFont.class.getResourceAsStream(path))).readByte();
            BitmapFont.glyphCodes = new short[BitmapFont.glyphCount = dataInputStream.readShort()];
            for (int i = 0; i < BitmapFont.glyphCount; ++i) {
                BitmapFont.glyphCodes[i] = dataInputStream.readShort();
            }
            // Each row is rounded up to whole bytes. Height 12 gives (12 + 7) / 8 = 2 bytes per
            // row and 24 bytes per glyph.
            BitmapFont.bytesPerGlyph = (BitmapFont.cellHeight + 7) / 8 * BitmapFont.cellHeight;
            // rowColors is sized here, so the drawing methods, which write cellHeight entries,
            // need loadFont to have run first.
            BitmapFont.rowColors = new int[BitmapFont.cellHeight];
            dataInputStream.readFully(BitmapFont.glyphBits = new byte[BitmapFont.glyphCount * BitmapFont.bytesPerGlyph]);
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
