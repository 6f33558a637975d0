package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared static state and helpers: the global cursor (col, row, top, page) moved by the keys,
 * the wrapped popup and screen texts, the record store, resources and sprite sheets.
 */
public final class GameUtil {
    public static Graphics graphics; // set by every paint
    public static DirectGraphics directGraphics;

    public static int keyCode; // last key sent to the screens (2/4/6/8 already -1/-3/-4/-2)
    public static byte col; // horizontal cursor or current tab
    public static byte row; // vertical cursor or selected index
    public static byte top; // first visible list entry, or the bag page
    public static byte page; // page of a moveGrid grid
    public static byte subMode = -1; // creature panel focus: -1 side menu, 0 page, 1 replacement
    public static int cols = 5;
    public static int rows = 3;
    /**
     * Must stay rows * cols, since nothing here recomputes it.
     */
    public static int pageSize = 15; // rows * cols

    public static short frameCounter;
    public static byte redraw; // 1: screen texts must be rebuilt this frame
    public static int idleTicks; // frames counted once each frame
    public static int timer; // frames the current popup text has shown

    public static StringBuffer[] popupLines = new StringBuffer[0]; // popup lines (setText mode 1)
    public static int listIndex; // first popup line drawn
    public static int lineWidth; // widest popup line
    public static int popupX; // x of the centred popup block
    public static StringBuffer[] buffer = new StringBuffer[0]; // screen text lines (mode 0)
    public static int offset; // first screen text line drawn by drawPanel
    public static int popupWidth = 156; // popup wrap width
    public static int tipWidth = 150; // tip wrap width
    public static int messageLines = 2; // lines in the message box

    public static int[] clipSave = new int[4];
    public static String savedText;
    public static String savedName;
    public static int savedIndex = -1;

    public static String[] elementNames = {"金", "木", "水", "火", "土"};
    public static int[] rarityColors = {0xFFFFFF, 0x40E040, 0x40A0FF, 0xD070FF, 0xFFA020};

    private static final int LINE = 16;
    // #0 default text colour, #1 fire, #2 earth, #3 wood, #4 water
    private static final int[] COLORS = {10370331, 0xE00000, 0xB07000, 0x008C00, 0x0050E0};
    /**
     * Picked by the colour argument of drawValue and drawSlash, 0-3.
     */
    private static final int[] DIGIT_COLORS = {0xFFFFFF, 0xFF4040, 0x40FF40, 0xFFFF80};
    // game transform codes (4 mirror, 2 rotate 180, 1 rotate 90, combined) as Sprite.TRANS_*
    private static final int[] TRANS = {0, 5, 3, 6, 2, 7, 1, 4};
    private static final Random RANDOM = new Random();
    /**
     * Store 0 is "save" and 1 is "sms". Each stays open between calls until closed by mode 3 or 4.
     */
    private static final RecordStore[] STORES = new RecordStore[2];
    private static byte[] cursors = new byte[12]; // saved row, col, top; 4 deep
    private static int saved;
    private static int bufferWidth, scrollTicks;
    private static short lastFrame;

    public static void moveTab(int cols, int rows, int a, int b, int c) {
        byte old = col;
        // Left and right take precedence over up and down. A count of 0 turns that direction off.
        if ((keyCode == -3 || keyCode == -4) && cols > 0) {
            col = (byte)wrap(col + (keyCode == -3 ? -1 : 1), cols);
        } else if ((keyCode == -1 || keyCode == -2) && rows > 0) {
            row = (byte)wrap(row + (keyCode == -1 ? -1 : 1), rows);
        }
        // A new tab starts on its first row.
        if (col != old) {
            row = 0;
        }
    }

    // row is the absolute index, top keeps it among the visible entries
    public static void moveList(int count, int visible) {
        if (count > 0 && (keyCode == -1 || keyCode == -2)) {
            // With count 10 and visible 4, up from row 0 gives row 9 and top 6.
            row = (byte)wrap(row + (keyCode == -1 ? -1 : 1), count);
            // After wrapping from the end back to 0, top follows the cursor up.
            if (row < top) {
                top = row;
            } else if (row >= top + visible) {
                top = (byte)(row - visible + 1);
            }
        }
    }

    // left/right step in reading order, up/down by a row; pages follow, the ends wrap
    public static void moveGrid(int pages, int cols, int rows) {
        // rows 0 counts as one row, so a single strip still moves.
        int size = cols * Math.max(rows, 1);
        int d = step(cols);
        // This guard keeps wrap from dividing by zero when there are no cells.
        if (d != 0 && pages * size > 0) {
            // With 5 x 3 cells and 2 pages, right from page 0 row 2 col 4 goes to page 1 row 0 col
            // 0. Up from page 0 row 0 col 2 wraps to page 1 row 2 col 2.
            int i = wrap(page * size + row * cols + col + d, pages * size);
            page = (byte)(i / size);
            row = (byte)(i % size / cols);
            col = (byte)(i % cols);
        }
    }

    // row is the absolute cell over all pages, top its page
    public static void moveCountedGrid(int pages, int rows, int cols) {
        int size = rows * cols;
        int d = step(cols);
        if (d != 0 && pages * size > 0) {
            // The absolute cell is kept in a byte, so pages * size must stay below 128.
            row = (byte)wrap(row + d, pages * size);
            top = (byte)(row / size);
        }
    }

    private static int step(int cols) {
        // In the flat cell index, up and down move by a whole row of cols.
        return keyCode == -3 ? -1 : keyCode == -4 ? 1 : keyCode == -1 ? -cols : keyCode == -2 ? cols : 0;
    }

    private static int wrap(int v, int n) {
        // Java's % keeps the sign of v, so wrap(-1, 5) is 4. n must be positive.
        return (v % n + n) % n;
    }

    public static void saveCursor() {
        // Only the 4 newest entries are kept. A fifth save shifts the other three down over the
        // oldest.
        if (saved == 4) {
            System.arraycopy(cursors, 3, cursors, 0, 9);
            saved--;
        }
        cursors[saved * 3] = row;
        cursors[saved * 3 + 1] = col;
        cursors[saved * 3 + 2] = top;
        saved++;
    }

    public static void restoreCursor() {
        // With nothing saved the cursor stays as it is.
        if (saved > 0) {
            saved--;
            row = cursors[saved * 3];
            col = cursors[saved * 3 + 1];
            top = cursors[saved * 3 + 2];
        }
    }

    public static void reset() {
        // Also empties the saved-cursor stack and asks for the texts to be rebuilt.
        row = col = top = page = 0;
        saved = 0;
        redraw = 1;
    }

    public static int randomRange(int n) {
        // Gives 0 to n-1. n must be positive.
        return RANDOM.nextInt(n);
    }

    // next value from cur toward target, 1/factor of the distance but at least 1
    public static int easeTo(int cur, int target, int factor) {
        int d = target - cur;
        // easeTo(0, 10, 4) steps to 2, and easeTo(9, 10, 4) still steps 1, so the target is
        // reached without passing it. factor must not be 0.
        return cur + (d / factor != 0 ? d / factor : d > 0 ? 1 : d < 0 ? -1 : 0);
    }

    // Wraps to width px; keeps the markup in the lines: "#0".."#4" colour, "#中" centre,
    // "#回" breaks the line. Markup is not measured.
    public static StringBuffer[] wrapText(String s, int width) {
        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        String centre = "", colour = "";
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '#' as the last character is kept as ordinary text.
            if (c == '#' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == '回') {
                    v.addElement(line);
                    // The next line keeps the colour but not the centring.
                    line = new StringBuffer(colour);
                    centre = "";
                    w = 0;
                } else {
                    line.append('#').append(c);
                    if (c == '中') {
                        centre = "#中";
                    } else {
                        colour = "#" + c;
                    }
                }
                continue;
            }
            // The w > 0 test puts a character wider than the width alone on a line instead of
            // breaking forever. Each continued line repeats the centre and colour markup, because
            // drawLine reads markup per line.
            if (w > 0 && w + BitmapFont.charWidth(c) > width) {
                v.addElement(line);
                line = new StringBuffer(centre).append(colour);
                w = 0;
            }
            line.append(c);
            w += BitmapFont.charWidth(c);
        }
        // A final line with no visible characters is dropped, and empty text gives no lines. Blank
        // lines made by "#回" are kept.
        if (w > 0) {
            v.addElement(line);
        }
        StringBuffer[] lines = new StringBuffer[v.size()];
        v.copyInto(lines);
        return lines;
    }

    // mode 0: the screen text (buffer, scrolled); mode 1: the popup text (popupLines, centred)
    public static void setText(String text, int width, int mode) {
        StringBuffer[] lines = wrapText(text, width);
        if (mode == 0) {
            buffer = lines;
            bufferWidth = width;
            // New screen text starts at its first line and restarts the scroll timer.
            offset = scrollTicks = 0;
        } else {
            popupLines = lines;
            lineWidth = 0;
            for (int i = 0; i < lines.length; i++) {
                // The width is measured without markup, as drawLine measures it.
                lineWidth = Math.max(lineWidth, BitmapFont.stringWidth(plain(lines[i].toString())));
            }
            // The popup block is centred on the 176 px screen width.
            popupX = (176 - lineWidth) / 2;
        }
    }

    public static void setScrollText(String text, int width, int mode) {
        setText(text, width, mode);
    }

    // closes the popup text
    public static void closePopup() {
        popupLines = new StringBuffer[0];
        listIndex = 0;
    }

    public static void drawFont(int x, int y, int n) {
        drawLines(popupLines, listIndex, n, x, y, LINE, lineWidth);
        timer++;
    }

    public static void drawList(StringBuffer[] lines, int y, int n) {
        drawLines(lines, listIndex, n, popupX, y, LINE, lineWidth);
    }

    public static void drawPanel(int x, int y, int n) {
        drawLines(buffer, offset, n, x, y, LINE, bufferWidth);
        frameDone();
    }

    // n lines in a box h high at (x, y); a longer text steps a line every 30 frames
    public static void drawScrollText(int h, int x, int y, int n) {
        // With 5 lines shown 3 at a time, the first line steps 0, 1, 2 every 30 frames, then
        // starts again at 0.
        int first = buffer.length > n ? scrollTicks++ / 30 % (buffer.length - n + 1) : 0;
        // Line spacing shrinks so n lines fit in h: h 40 with 3 lines gives 13 px.
        drawLines(buffer, first, n, x, y, Math.min(LINE, h / n), bufferWidth);
        frameDone();
    }

    // Once a frame, after the screen text is drawn: it is rebuilt only when a key sets redraw again.
    private static void frameDone() {
        redraw = 0;
        // Several panels drawn in one frame add only one idle tick.
        if (lastFrame != frameCounter) {
            lastFrame = frameCounter;
            idleTicks++;
        }
    }

    // box with the wrapped question, yOffset from the screen centre; the caller draws Yes/No
    public static void showConfirm(String text, int margin, int yOffset) {
        // The text wraps two margins in from each side. Margin 8 gives a 160 px box with 144 px
        // text.
        StringBuffer[] lines = wrapText(text, 176 - 4 * margin);
        // 104 is half of the 208 px screen height.
        int y = 104 + yOffset;
        // 16 px a line plus 12, so two lines make a 44 px box.
        drawBox(false, margin, y, 176 - 2 * margin, lines.length * LINE + 12);
        drawLines(lines, 0, lines.length, margin * 2, y + 6, LINE, 176 - 4 * margin);
    }

    private static void drawLines(StringBuffer[] lines, int from, int n, int x, int y, int sp, int w) {
        for (int i = from; i < lines.length && i < from + n; i++) {
            drawLine(lines[i].toString(), x, y + (i - from) * sp, w);
        }
    }

    private static void drawLine(String s, int x, int y, int w) {
        // A centred line shifts by half its free width, measured without markup.
        if (s.indexOf("#中") >= 0) {
            x += (w - BitmapFont.stringWidth(plain(s))) / 2;
        }
        int c = COLORS[0];
        for (int i = 0; i < s.length();) {
            if (s.charAt(i) == '#' && i + 1 < s.length()) {
                // Only "#0" to "#4" change colour. "#中" and any other markup are skipped.
                int m = s.charAt(i + 1) - '0';
                if (m >= 0 && m <= 4) {
                    c = COLORS[m];
                }
                i += 2;
            } else {
                // Each run up to the next '#' is drawn with one colour.
                int j = s.indexOf('#', i + 1);
                String part = s.substring(i, j < 0 ? s.length() : j);
                graphics.setColor(c);
                BitmapFont.drawString(graphics, part, x, y, 20);
                x += BitmapFont.stringWidth(part);
                i += part.length();
            }
        }
    }

    // the text without its "#x" markup
    private static String plain(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '#' && i + 1 < s.length()) {
                // The character after '#' is skipped, the same rule wrapText and drawLine use, so
                // a final '#' is kept.
                i++;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    public static void drawStyledText(int shade, String s, int x, int y, int anchor) {
        BitmapFont.drawShadedString(graphics, plain(s), x, y, anchor, shade);
    }

    // text in the current colour, cut to w px
    public static void drawStringWidth(Graphics g, String s, int x, int y, int anchor, int w) {
        while (BitmapFont.stringWidth(s) > w) {
            s = s.substring(0, s.length() - 1);
        }
        BitmapFont.drawString(g, s, x, y, anchor);
    }

    // digits 7 px apart; align 1: x is the right edge, 0: the left edge
    public static void drawValue(int value, int x, int y, int align, int colour) {
        String s = String.valueOf(value);
        if (align == 1) {
            // Right-aligned, 125 at x 100 starts at x 79.
            x -= s.length() * 7;
        }
        for (int i = 0; i < s.length(); i++) {
            // The digits are spaced a fixed 7 px apart, not by font width.
            BitmapFont.drawColoredString(graphics, s.substring(i, i + 1), x + i * 7, y, 20, 0xFFFFFF, DIGIT_COLORS[colour]);
        }
    }

    public static void drawSlash(int x, int y, int colour) {
        BitmapFont.drawColoredString(graphics, "/", x, y, 20, 0xFFFFFF, DIGIT_COLORS[colour]);
    }

    public static void drawBox(boolean selected, int x, int y, int w, int h) {
        graphics.setColor(selected ? 0xFFF4C8 : 0xF0DCA0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(selected ? 0xEC0030 : 0x8C5A2B);
        // The border is drawn at w - 1 and h - 1 so it stays inside the w x h box.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawBox(int x, int y, int w, int h) {
        drawBox(false, x, y, w, h);
    }

    // the band behind the loading tips; x and w may reach past the screen sides
    public static void drawTipBand(boolean selected, int x, int w) {
        drawBox(selected, x, 44, w, 96);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void resetClip() {
        graphics.setClip(0, 0, 176, 208);
    }

    public static void drawImageRegion(Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform, Graphics g) {
        // transform is the game code 0-7, which TRANS maps to the platform value.
        g.drawRegion(img, sx, sy, w, h, TRANS[transform], x, y, anchor);
    }

    // frame of a sheet: its {x, y, w, h} region drawn at (x + dx, y + dy)
    public static void drawCreature(Graphics g, Image img, short[][] frameRects, short[][] offsets, int frame, int x, int y, int transform) {
        short[] r = frameRects[frame];
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets place the frame's top-left
        // corner.
        g.drawRegion(img, r[0], r[1], r[2], r[3], TRANS[transform], x + offsets[frame][0], y + offsets[frame][1], 20);
    }

    // sheet n from "/s/n.png" and its frame table "/s/n.txt", once
    public static void loadResource(int n) {
        // The image is checked to see whether the sheet is loaded, and it is set last, after the
        // frame tables.
        if (GameData.spriteImages[n] == null) {
            short[][][] t = readSheet("/s/" + n + ".txt");
            GameData.spriteFrames[n] = t[0];
            GameData.spriteOffsets[n] = t[1];
            GameData.spriteFlags[n] = new byte[t[0].length];
            GameData.frames[n] = t[2];
            GameData.spriteImages[n] = loadImage("/s/" + n + ".png");
        }
    }

    // the UI sheet and the sheets drawn with no load of their own (loading bar, cursor, bars, hero 0)
    public static void loadCommonSheets(int sheet) {
        loadResource(sheet);
        loadResource(14);
        loadResource(126);
        loadResource(128);
        loadHeroSprite(0);
    }

    public static void loadHeroSprite(int hero) {
        // All heroes share one frame table, read only once. Each call loads that hero's image
        // again.
        if (GameData.animData == null) {
            short[][][] t = readSheet("/s/hero.txt");
            CharacterUtil.frames = t[0];
            CharacterUtil.offsets = t[1];
            GameData.animData = new short[][][] {t[2]};
        }
        GameData.heroSprites[hero] = loadImage("/s/hero" + hero + ".png");
    }

    // "F x y w h dx dy" and "A f t f t ..." lines: {rects, offsets, anims}
    private static short[][][] readSheet(String path) {
        String[] lines = split(readText(path), '\n');
        Vector frameLines = new Vector(), animLines = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] p = split(lines[i].trim(), ' ');
            // A blank line splits into no pieces and is skipped. Any tag other than "F" is treated
            // as an animation line.
            if (p.length > 0) {
                // The first piece is the tag. The rest must parse as shorts, or Short.parseShort
                // throws.
                short[] v = new short[p.length - 1];
                for (int j = 0; j < v.length; j++) {
                    v[j] = Short.parseShort(p[j + 1]);
                }
                (p[0].equals("F") ? frameLines : animLines).addElement(v);
            }
        }
        short[][][] t = {new short[frameLines.size()][], new short[frameLines.size()][], new short[animLines.size()][]};
        for (int i = 0; i < t[0].length; i++) {
            short[] v = (short[])frameLines.elementAt(i);
            // Every "F" line needs at least six numbers.
            t[0][i] = new short[] {v[0], v[1], v[2], v[3]};
            t[1][i] = new short[] {v[4], v[5]};
        }
        animLines.copyInto(t[2]);
        return t;
    }

    public static void loadAll() {
        BitmapFont.loadFont("/font.bin");
    }

    // null when the image is missing
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            // Any failure to create the image gives null.
            return null;
        }
    }

    // "/name.txt", one entry per line
    public static String[] readTexts(String name) {
        String[] lines = split(readText("/" + name + ".txt"), '\n');
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
        }
        return lines;
    }

    static String readText(String path) {
        try {
            InputStream in = GameUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // Any failure, a missing resource included, is thrown with only the path as its
            // message.
            throw new RuntimeException(path);
        }
    }

    // the pieces between the separators (none after a final one)
    private static String[] split(String s, char sep) {
        Vector v = new Vector();
        // split("a,,b,", ',') gives "a", "" and "b". A trailing "\r" stays in the piece, and
        // callers trim it.
        for (int i = 0, j; i < s.length(); i = j + 1) {
            j = s.indexOf(sep, i);
            if (j < 0) {
                j = s.length();
            }
            v.addElement(s.substring(i, j));
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    // Save slot id: 1 read (nothing stored: -1 first), 2 write, 3 erase all, 4 close.
    public static byte[] record(int id, byte[] data, int mode) {
        byte[] b = store(0, id, data, mode);
        // An empty record, or a read that fails, gives five -1 bytes.
        return b == null && mode == 1 ? new byte[] {-1, -1, -1, -1, -1} : b;
    }

    // the purchase counters, kept by a new game: 0 open, 1 read (data when none), 2 write, 4 close
    public static byte[] recordObject(byte[] data, int mode) {
        byte[] b = store(1, 1, data, mode);
        // Whenever the store gives null, including after a write or a close, the caller's own data
        // comes back.
        return b == null ? data : b;
    }

    // record id of store s ("save" or "sms"); record ids exist up to id, empty = nothing stored
    private static byte[] store(int s, int id, byte[] data, int mode) {
        try {
            RecordStore rs = STORES[s];
            // Modes 3 and 4 both close the store, and mode 3 also deletes it with every record.
            if (mode >= 3) {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                STORES[s] = null;
                if (mode == 3) {
                    RecordStore.deleteRecordStore(s == 0 ? "save" : "sms");
                }
                return null;
            }
            if (rs == null) {
                rs = STORES[s] = RecordStore.openRecordStore(s == 0 ? "save" : "sms", true);
            }
            // Record ids start at 1, so empty records are added up to id before it is set or read.
            // For a new store with id 3, records 1-3 are created.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(null, 0, 0);
            }
            if (mode == 2) {
                rs.setRecord(id, data, 0, data.length);
            } else if (mode == 1 && rs.getRecordSize(id) > 0) {
                return rs.getRecord(id);
            }
        } catch (Exception e) {
            // Errors are printed and give null, so callers see them as nothing stored.
            e.printStackTrace();
        }
        return null;
    }

    // big-endian, two bytes a short
    public static byte[] encodeShorts(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            // High byte first, so 0x1234 is stored as 0x12, 0x34.
            b[i * 2] = (byte)(s[i] >> 8);
            b[i * 2 + 1] = (byte)s[i];
        }
        return b;
    }

    public static short[] decodeShorts(byte[] b) {
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            // & 255 stops the low byte from sign-extending. The high byte keeps its sign, so -2
            // round-trips through FF FE. An odd last byte is ignored.
            s[i] = (short)(b[i * 2] << 8 | b[i * 2 + 1] & 255);
        }
        return s;
    }
}
