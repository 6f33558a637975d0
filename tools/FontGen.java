import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;

// Builds font.bin for unnamed.BitmapFont from a PCF bitmap font (e.g. Debian xfonts-wqy).
// java tools/FontGen.java <font.pcf> <cellHeight> <out> <file or dir to scan for characters>...
// font.bin was made (apt-get install xfonts-wqy) with:
// java tools/FontGen.java /usr/share/fonts/X11/misc/wenquanyi_9pt.pcf 12 src/main/resources/font.bin src/main/java src/main/resources stubs
// Glyphs: printable ASCII, GB2312 rows 1-3 and 16-55 (level 1), and every non-ASCII character of the scanned text files.
// Layout: byte cellHeight, short count, count x short code (ascending), then per glyph
// cellHeight rows of (cellHeight+7)/8 bytes, MSB = left column.
public class FontGen {
    static ByteBuffer buf;
    static int[][] toc;
    static int fmt;

    // positions buf after the format word of the table, in the table's byte order
    static ByteBuffer table(int type) {
        // A TOC entry is {type, format, size, offset}. Null means the font has no such table.
        for (int[] t : toc) if (t[0] == type) {
            // The format word itself is always little-endian; its bit 4 selects big-endian for the
            // rest of the table.
            buf.order(ByteOrder.LITTLE_ENDIAN).position(t[3]);
            fmt = buf.getInt();
            return buf.order((fmt & 4) != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        }
        return null;
    }

    public static void main(String[] a) throws Exception {
        buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(a[0]))).order(ByteOrder.LITTLE_ENDIAN);
        // The table count is at byte 4, followed by 16-byte TOC entries from byte 8.
        int n = buf.getInt(4);
        toc = new int[n][4];
        for (int i = 0; i < n; i++) for (int j = 0; j < 4; j++) toc[i][j] = buf.getInt(8 + i * 16 + j * 4);
        int h = Integer.parseInt(a[1]);
        // metrics: {left, right, width, ascent, descent}
        ByteBuffer b = table(4);
        // Flag 0x100 means compressed metrics: a short count, then unsigned bytes offset by 128.
        // Otherwise there is an int count and shorts, and each metric is followed by an attributes
        // short that is skipped below.
        int mc = (fmt & 0x100) != 0 ? b.getShort() : b.getInt();
        int[][] met = new int[mc][5];
        for (int i = 0; i < mc; i++) {
            for (int j = 0; j < 5; j++) met[i][j] = (fmt & 0x100) != 0 ? (b.get() & 255) - 128 : b.getShort();
            if ((fmt & 0x100) == 0) b.getShort();
        }
        // bitmaps
        b = table(8);
        int bfmt = fmt, gc = b.getInt();
        int[] offs = new int[gc];
        for (int i = 0; i < gc; i++) offs[i] = b.getInt();
        // Skips the four bitmap-size ints.
        b.position(b.position() + 16);
        // Each bitmap row is padded to 1, 2, 4 or 8 bytes. Bit 8 says the leftmost pixel is the
        // high bit.
        int data = b.position(), pad = 1 << (bfmt & 3);
        boolean msbBit = (bfmt & 8) != 0;
        // encodings
        b = table(0x20);
        // PCF order is the column range, then the row range, then the default character, which is
        // skipped.
        int min2 = b.getShort(), max2 = b.getShort(), min1 = b.getShort(), max1 = b.getShort();
        b.getShort();
        int idx = b.position();
        // wanted characters
        TreeSet<Integer> want = new TreeSet<>();
        for (int c = 0x20; c < 0x7f; c++) want.add(c);
        // Takes rows 1-3 and 16-55, columns 1-94. Row 55 ends at column 89, and codes GB2312
        // cannot decode (U+FFFD) are left out.
        for (int r = 1; r < 56; r++) if (r < 4 || r > 15) for (int c = 1; c < 95; c++) {
            String s = new String(new byte[] {(byte) (0xa0 + r), (byte) (0xa0 + c)}, "GB2312");
            if (s.charAt(0) != 0xfffd && !(r == 55 && c > 89)) want.add((int) s.charAt(0));
        }
        for (int i = 3; i < a.length; i++) scan(new File(a[i]), want);
        ByteArrayOutputStream codes = new ByteArrayOutputStream(), bits = new ByteArrayOutputStream();
        int bpr = (h + 7) / 8, count = 0;
        for (int c : want) {
            int g = glyph(c, b, idx, min1, max1, min2, max2);
            // U+2015 borrows the U+2014 glyph when the font has none for it.
            if (g < 0 && c == 0x2015) g = glyph(0x2014, b, idx, min1, max1, min2, max2);
            if (g < 0) {
                if (c >= 0x80) System.err.println("missing U+" + Integer.toHexString(c) + " " + (char) c);
                continue;
            }
            // BitmapFont draws rows 0..h-2 and columns 0..h-2 (h/2-1 below 0x80); the baseline sits
            // one row above the last drawn row, a glyph that would not fit is moved up or left
            int[] m = met[g];
            // stride rounds the bytes per row up to the padding: width 11 with pad 4 needs 2 bytes
            // but is stored as 4.
            int w = m[1] - m[0], rows = m[3] + m[4], stride = ((w + 7) / 8 + pad - 1) / pad * pad;
            // With cell 12, lastX is column 5 below 0x80 and column 10 otherwise. The values 99
            // and -99 seed the minimum and maximums.
            int lastX = (c < 0x80 ? h / 2 : h - 1) - 1, x0 = 99, x1 = -99, y1 = -99;
            Vector<int[]> px = new Vector<>();
            for (int y = 0; y < rows; y++) for (int x = 0; x < w; x++) {
                int v = buf.get(data + offs[g] + y * stride + x / 8) & 255;
                if ((msbBit ? v >> (7 - x % 8) : v >> (x % 8)) % 2 == 0) continue;
                // The row just above the baseline lands on h-3: with h 12 and ascent 10, y 9 maps
                // to row 9.
                int cx = m[0] + x, cy = y - m[3] + h - 2;
                px.add(new int[] {cx, cy});
                x0 = Math.min(x0, cx);
                x1 = Math.max(x1, cx);
                y1 = Math.max(y1, cy);
            }
            // sx moves left just enough for the rightmost pixel to land on lastX, but never past
            // the leftmost pixel. sy moves up until the lowest pixel is on row h-2. For example,
            // x0 1, x1 7 and lastX 5 give sx 1.
            int sx = Math.max(0, Math.min(x0, x1 - lastX)), sy = Math.max(0, y1 - h + 2);
            byte[] cell = new byte[bpr * h];
            for (int[] p : px) {
                int cx = p[0] - sx, cy = p[1] - sy;
                // Pixels still outside the cell after the shift are dropped.
                if (cx >= 0 && cx < h && cy >= 0 && cy < h) cell[cy * bpr + cx / 8] |= 0x80 >> (cx % 8);
            }
            // Codes are written high byte first, in ascending order because want is a TreeSet.
            codes.write(c >> 8);
            codes.write(c);
            bits.write(cell);
            count++;
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(a[2]));
        out.writeByte(h);
        out.writeShort(count);
        codes.writeTo(out);
        bits.writeTo(out);
        out.close();
        System.out.println(count + " glyphs, cell " + h);
    }

    static int glyph(int c, ByteBuffer b, int idx, int min1, int max1, int min2, int max2) {
        int b1 = c >> 8, b2 = c & 255;
        if (b1 < min1 || b1 > max1 || b2 < min2 || b2 > max2) return -1;
        // The index is row-major over the encoding ranges; 0xffff marks a code without a glyph.
        int g = b.getShort(idx + 2 * ((b1 - min1) * (max2 - min2 + 1) + b2 - min2)) & 0xffff;
        return g == 0xffff ? -1 : g;
    }

    // adds every non-ASCII character of the text files under f (and \\uXXXX escapes)
    static void scan(File f, Set<Integer> want) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) scan(c, want);
            return;
        }
        String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        // Files that are not valid UTF-8 or contain a NUL are skipped as binary.
        if (s.indexOf(0xfffd) >= 0 || s.indexOf(0) >= 0) return;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (c == '\\' && s.startsWith("u", i + 1) && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}"))
                c = Integer.parseInt(s.substring(i + 2, i + 6), 16);
            // Surrogate halves are left out, so a character outside the 16-bit range gets no code
            // in font.bin.
            if (c >= 0x80 && (c < 0xd800 || c > 0xdfff)) want.add(c);
        }
    }
}
