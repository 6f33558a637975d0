package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the "/2" data: a UTF-8 text of numbered blocks ("@n note" lines). A block is a run of
 * fields, each a header ":Kd note" (kind B byte, S short, T text; d array depth 1-3) followed by
 * its lines. Depth 1: numbers on any lines, or one string per line. Depth 2: one row per line,
 * numbers split by spaces, strings by '|'. Depth 3: one line per entry, rows split by ','. Blank
 * lines are skipped; no text line starts with ':' or '@'.
 * Every read method returns the next field of the block, typed by its header.
 */
public final class MapCodec {
    // Read mode; the callers always set 2, the only mode there is.
    public static int mode;
    private static MapCodec codec;
    private byte[] block;
    private String text;
    private int pos;

    public static MapCodec get() {
        if (codec == null) {
            codec = new MapCodec();
        }
        return codec;
    }

    /** Returns the bytes of block n of the resource. */
    public byte[] read(String res, int n) {
        try {
            String s = GameUtil.readText(res);
            // The trailing space keeps "@1" from matching "@12". The block starts after the end of
            // its header line.
            int start = s.indexOf('\n', s.indexOf(new StringBuffer("@").append(n).append(' ').toString())) + 1;
            // Searching from start - 1 lets an empty block end at its own header's newline. end +
            // 1 keeps the last line's newline, and the final block runs to the end of the text.
            int end = s.indexOf("\n@", start - 1);
            return s.substring(start, end < 0 ? s.length() : end + 1).getBytes("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public <T> T readByte(byte[] b, int off) { return next(b, off); }
    public <T> T readShort(byte[] b, int off) { return next(b, off); }
    public <T> T readInt(byte[] b, int off) { return next(b, off); }
    public <T> T readArray(byte[] b, int off) { return next(b, off); }
    public <T> T readLists(byte[] b, int off) { return next(b, off); }
    public <T> T decode(byte[] b, int off) { return next(b, off); }
    public <T> T readString(byte[] b) { return next(b, 0); }
    public <T> T readByteList(byte[] b) { return next(b, 0); }
    public <T> T decodeTable(byte[] b) { return next(b, 0); }

    /** The next field of block b; a new block starts again at its first field. */
    private <T> T next(byte[] b, int off) {
        // The block is known by array identity. The same array continues from pos, and off is then
        // ignored; any other array restarts at off, so reading two blocks alternately restarts
        // each every time.
        if (b != block) {
            block = b;
            try {
                // Every Java platform must support UTF-8, so this catch is not reached.
                text = new String(b, "UTF-8");
            } catch (IOException e) {
            }
            pos = off;
        }
        String head = line();
        char kind = head.charAt(1);
        int depth = head.charAt(2) - '0';
        Vector lines = new Vector();
        // A field ends where a line starts with ':'; pos always sits at a line start here.
        while (pos < text.length() && text.charAt(pos) != ':') {
            String s = line();
            if (s.length() > 0) {
                lines.addElement(s);
            }
        }
        int n = lines.size();
        if (depth == 1) {
            if (kind == 'T') {
                String[] a = new String[n];
                lines.copyInto(a);
                return (T) a;
            }
            StringBuffer all = new StringBuffer();
            // Lines are joined with spaces, so a depth-1 number list may wrap across lines.
            for (int i = 0; i < n; i++) {
                all.append(lines.elementAt(i)).append(' ');
            }
            return (T) items(all.toString(), kind);
        }
        Object[] a = array(n, kind, depth);
        for (int i = 0; i < n; i++) {
            String s = (String) lines.elementAt(i);
            if (depth == 2) {
                a[i] = items(s, kind);
            } else {
                String[] parts = split(s, ',');
                Object[] rows = array(parts.length, kind, 2);
                for (int j = 0; j < parts.length; j++) {
                    rows[j] = items(parts[j], kind);
                }
                a[i] = rows;
            }
        }
        return (T) a;
    }

    private String line() {
        int end = text.indexOf('\n', pos);
        if (end < 0) {
            end = text.length();
        }
        String s = text.substring(pos, end).trim();
        pos = end + 1;
        return s;
    }

    private static Object[] array(int n, char kind, int depth) {
        if (depth == 3) {
            return kind == 'B' ? new byte[n][][] : new short[n][][];
        }
        return kind == 'T' ? new String[n][] : kind == 'B' ? new byte[n][] : new short[n][];
    }

    /** One row: numbers split by spaces as byte[] or short[], or strings split by '|'. */
    private static Object items(String s, char kind) {
        String[] t = split(s, kind == 'T' ? '|' : ' ');
        if (kind == 'T') {
            return t;
        }
        byte[] bs = new byte[t.length];
        short[] ss = new short[t.length];
        for (int i = 0; i < t.length; i++) {
            // Each number is parsed as an int and narrowed: "300" gives short 300 and, for kind B,
            // byte 44.
            ss[i] = (short) Integer.parseInt(t[i]);
            bs[i] = (byte) ss[i];
        }
        return kind == 'B' ? bs : ss;
    }

    /** Splits at c, dropping empty parts. */
    private static String[] split(String s, char c) {
        Vector v = new Vector();
        // i <= length includes the part after the last separator. Empty parts are dropped, so "1
        // 2 " gives {"1", "2"}.
        for (int i = 0, j; i <= s.length(); i = j + 1) {
            j = s.indexOf(c, i);
            if (j < 0) {
                j = s.length();
            }
            String p = s.substring(i, j).trim();
            if (p.length() > 0) {
                v.addElement(p);
            }
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
