/*
 * Each numbered block from GameScreen.readBytes is walked field by field through
 * MapCodec.get().readArray, checking every decoded array's type and length, then cross-checking
 * values across fields (skill rows against the mana table, item ids against type ranges, market
 * ids against bag tabs, city cells against names). The shared bs and the call order carry the
 * reading position: each block call swaps in a new block, and the field calls after it must match
 * the block's stored field order exactly. The second test only checks minimum sizes of the text
 * tables.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

import main.GameScreen;

/** Reads every block of "/2" through MapCodec in the order the program reads it. */
public class DataTest {

    /**
     * The block currently being read; block replaces it and every field call reads from it, so no
     * block may be interleaved with another.
     */
    private byte[] bs;

    /** The next field: its type, and its length (n >= 0 exact, n < 0 at least -n). */
    private Object field(Class type, int n) {
        // Offset 0 is passed every time, yet the type checks expect each call to yield the next
        // field of bs, so skipping or reordering a field call breaks every later check in that
        // block.
        Object o = MapCodec.get().readArray(bs, 0);
        assertTrue("field of type " + o.getClass().getSimpleName() + ", not " + type.getSimpleName(),
            type.isInstance(o));
        int len = Array.getLength(o);
        // For example, n = 45 demands exactly 45 entries, n = -60 demands at least 60, and n = -1
        // just demands a non-empty array.
        assertTrue(type.getSimpleName() + " of " + len + ", want " + n, n >= 0 ? len == n : len >= -n);
        return o;
    }

    private Object block(int n, Class type, int len) {
        bs = GameScreen.readBytes(n);
        return field(type, len);
    }

    /** Each row of a table is at least min long (empty rows allowed where empty0). */
    private static void rows(Object table, int min, boolean empty0) {
        // With empty0 set, a row of length 0 also passes, so rows(values, 6, true) accepts lengths
        // 0 or at least 6.
        for (int i = 0; i < Array.getLength(table); i++) {
            int len = Array.getLength(Array.get(table, i));
            assertTrue("row " + i + " has " + len, len >= min || empty0 && len == 0);
        }
    }

    @Test
    public void everyBlockHasTheFieldsTheCodeReads() {
        // Blocks 0, 1, 2 and 12 must decode to empty byte arrays.
        for (int n : new int[] {0, 1, 2, 12}) {
            assertEquals(0, GameScreen.readBytes(n).length);
        }
        // loadAllData: block 4, the 45 monsters
        block(4, byte[].class, 45);
        field(byte[][].class, 45);
        field(byte[].class, -1);
        field(byte[].class, 45);
        // Each of the 45 reward entries needs a first row of exactly 5 and a second row of exactly
        // 3.
        short[][][] reward = (short[][][]) field(short[][][].class, 45);
        for (int i = 0; i < 45; i++) {
            assertTrue(reward[i][0].length == 5 && reward[i][1].length == 3);
        }
        field(String[].class, 45);
        field(byte[][].class, 45);
        // 5: skills 0-57
        byte[][] skills = (byte[][]) block(5, byte[][].class, 58);
        rows(skills, 7, false);
        short[][] values = (short[][]) field(short[][].class, 58);
        rows(values, 6, true);
        field(String[].class, 58);
        // The checks at 66 require each skill's column 6 to be below the row count of this table,
        // so it is used as a row number here.
        short[][] mana = (short[][]) field(short[][].class, -1);
        rows(mana, 3, false);
        for (int s = 0; s < 58; s++) {
            assertTrue(skills[s][6] < mana.length);
        }
        String[] templates = (String[]) field(String[].class, 58);
        for (int s = 0; s < 58; s++) {
            // A template passes if it has no 'b', or if indexOf('a') is below indexOf('b'); a
            // template with 'b' but no 'a' also passes, since indexOf gives -1.
            assertTrue(templates[s], templates[s].indexOf('b') < 0 || templates[s].indexOf('a') < templates[s].indexOf('b'));
        }
        field(byte[].class, -1);
        field(byte[].class, -1);
        field(byte[].class, -1);
        // 6: items 0-59
        block(6, byte[].class, -1);
        short[] prices = (short[]) field(short[].class, -60);
        field(byte[].class, -1);
        byte[] types = (byte[]) field(byte[].class, -60);
        for (int i = 0; i < 60; i++) {
            assertTrue(prices[i] >= 10);
            // Item types follow id ranges: 0-9 give 0, 10-29 give 1, 30-39 give 11, 40-49 give 12,
            // 50-59 give 3; id 35 must be 11.
            assertEquals(i < 10 ? 0 : i < 30 ? 1 : i < 40 ? 11 : i < 50 ? 12 : 3, types[i]);
        }
        short[][] equip = (short[][]) field(short[][].class, 50);
        // Only the first and last rows of each range are sampled: rows 0 and 19 need at least 6
        // entries, rows 20 and 39 at least 4.
        rows(new Object[] {equip[0], equip[19]}, 6, false);
        rows(new Object[] {equip[20], equip[39]}, 4, false);
        field(String[].class, -60);
        field(String[].class, -60);
        field(String[].class, -5);
        field(String[].class, -4);
        // 7: the new-game party
        rows(block(7, short[][].class, 2), 5, false);
        field(byte[].class, -1);
        field(String[].class, 2);
        byte[] pets = (byte[]) field(byte[].class, -1);
        for (int i = 0; i < pets.length; i++) {
            // Every starting pet id must index one of the 45 monsters of block 4.
            assertTrue(pets[i] >= 0 && pets[i] < 45);
        }
        // 8: system menu 5 x 4, 4 bag tabs, 2 journal tabs
        block(8, String[].class, 5);
        String[][] labels = (String[][]) field(String[][].class, 5);
        rows(labels, 4, false);
        assertTrue(labels[4][2].startsWith("声音"));
        field(String[].class, 4);
        field(String[].class, -2);
        // 9
        block(9, String[].class, -1);
        field(String[].class, -5);
        field(byte[].class, -1);
        // 10: story {title, text}; at least 9 side stories
        String[][] story = (String[][]) block(10, String[][].class, -1);
        rows(story, 2, false);
        // The second story table needs at least 9 rows of at least 2 entries.
        rows(field(String[][].class, -9), 2, false);
        // 11: shops and market, 4 each; market ids live in bag t
        block(11, short[][][].class, -1);
        field(byte[][].class, -1);
        field(byte[][].class, -1);
        byte[][] stock = (byte[][]) field(byte[][].class, 4);
        field(String[].class, 4);
        byte[][] market = (byte[][]) field(byte[][].class, 4);
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < market[t].length; i++) {
                int id = market[t][i];
                // Market ids must sit in the bag tab their range picks: 0-9 tab 0, 10-29 tab 1,
                // 30-49 tab 2, 50 and up tab 3; id 45 belongs in market[2].
                assertEquals(t, id < 10 ? 0 : id < 30 ? 1 : id < 50 ? 2 : 3);
            }
            for (int i = 0; i < stock[t].length; i++) {
                assertTrue(stock[t][i] >= 0 && stock[t][i] < 60);
            }
        }
        // 13: talents 0-13
        block(13, String[].class, -14);
        field(String[].class, -14);
        field(byte[].class, -1);
        field(byte[].class, -1);
        field(byte[].class, -1);
        // 14: SMS mall, items 0-9, at least 7 categories
        rows(block(14, String[][].class, 10), 3, false);
        // Each layout entry is later checked to be one of the 10 mall items of the first table.
        byte[][] layout = (byte[][]) field(byte[][].class, -7);
        rows(field(String[][].class, -4), 2, false);
        field(byte[].class, 10);
        field(byte[].class, 10);
        for (int c = 0; c < layout.length; c++) {
            for (int i = 0; i < layout[c].length; i++) {
                assertTrue(layout[c][i] >= 0 && layout[c][i] < 10);
            }
        }
        // MapScreen: block 3, groups of city ids and a row per city; a name per city
        byte[][] groups = (byte[][]) block(3, byte[][].class, -1);
        byte[][] cells = (byte[][]) field(byte[][].class, -1);
        // There must be at least one cityname text per cell row.
        assertTrue(GameUtil.readTexts("cityname").length >= cells.length);
        for (int g = 0; g < groups.length; g++) {
            for (int i = 0; i < groups[g].length; i++) {
                assertTrue(groups[g][i] < cells.length);
            }
        }
        for (int c = 0; c < cells.length; c++) {
            // From column 2 on, each entry is -1 or a cell row index; columns 0 and 1 are not
            // checked.
            for (int k = 2; k < cells[c].length; k++) {
                assertTrue(cells[c][k] >= -1 && cells[c][k] < cells.length);
            }
        }
        // ScreenPanel reads block 10 again from its first field
        bs = GameScreen.readBytes(10);
        assertEquals(story.length, ((String[][]) MapCodec.get().decodeTable(bs)).length);
    }

    @Test
    public void textTablesHoldWhatTheScreensIndex() {
        assertTrue(GameUtil.readTexts("text").length >= 6);
        // At least one monster name is needed for each of the 45 monsters.
        assertTrue(GameUtil.readTexts("monname").length >= 45);
        assertTrue(GameUtil.readTexts("tips").length >= 1);
        // The help and about tables each hold exactly one entry.
        assertEquals(1, GameUtil.readTexts("help").length);
        assertEquals(1, GameUtil.readTexts("about").length);
    }
}
