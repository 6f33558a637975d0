/*
 * One game is booted once, and its GameScreen, town ScreenPanel and hub are shared by every test,
 * so each test restores what it changes: hero HP, story flags, chapter, added pets, the open menu.
 * NAME_ASCENDING runs the tests in name order, which puts returnToTitle last, since it drives key
 * presses out to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.GameScreen;
import main.Play;

/** The rules the system menu's jobs rest on, and the return to the title (last: it ends the game). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyRulesTest {
    static GameScreen g;
    static ScreenPanel p;
    static ImageDraw hub;

    @BeforeClass
    public static void boot() throws Exception {
        g = Play.newGame();
        p = g.townView;
        hub = g.hub;
    }

    @Test
    public void moveCursorSkipsEmptySlots() {
        // Both the null and the default-constructed Creature are passed over; the cursor wraps
        // from b forward to a and from a backward to b.
        Creature a = hub.pets[0], b = hub.pets[1];
        Creature[] list = {a, null, new Creature(), b};
        p.moveCursor(0, list);
        assertSame(a, p.selectedPet);
        p.moveCursor(1, list);
        assertSame(b, p.selectedPet);
        p.moveCursor(1, list);
        assertSame(a, p.selectedPet);
        p.moveCursor(-1, list);
        assertSame(b, p.selectedPet);
        // When a list has no selectable entry, selectedPet ends up null.
        p.moveCursor(1, new Creature[] {null, new Creature()});
        assertNull(p.selectedPet);
    }

    @Test
    public void equipAddsAndRemovesBonusesWithoutHealing() {
        Creature h = hub.heroes[0];
        p.addItem(54, 1);
        short i = 0;
        // Finds the bag 3 slot holding item 54 with a non-zero count.
        while (p.items[3][i][0] != 54 || p.items[3][i][1] == 0) {
            i++;
        }
        // Sets attrs[10] to half of attrs[11], so equipping and unequipping must leave it
        // unchanged rather than refill it.
        int atk = h.attrs[31], hp = h.attrs[10] = h.attrs[11] / 2;
        p.equipItem(h, 3, i);
        assertEquals(atk + 120, h.attrs[31]);
        assertEquals(hp, h.attrs[10]);
        // Slot -1 unequips: attrs[31] returns to its old value and attrs[21] reads -1.
        p.equipItem(h, 3, (short) -1);
        assertEquals(atk, h.attrs[31]);
        assertEquals(-1, h.attrs[21]);
        assertEquals(hp, h.attrs[10]);
        // Refills attrs[10] for later tests that share this hero.
        h.attrs[10] = h.attrs[11];
    }

    @Test
    public void fusionCostGrowsWithRarityAndLevel() throws Exception {
        // Called through reflection with a null receiver, so it is a static method.
        Method m = ScreenPanel.class.getDeclaredMethod("fusionCost", Creature.class);
        m.setAccessible(true);
        Creature c = new Creature();
        c.attrs[13] = 2;
        c.attrs[17] = 6;
        // attrs[13] = 2 with attrs[17] = 6 must cost 368; attrs[13] = 0 with attrs[17] = 1 must
        // cost 126.
        assertEquals(8 * 6 + 2 * 160, ((Integer) m.invoke(null, c)).intValue());
        c.attrs[13] = 0;
        c.attrs[17] = 1;
        assertEquals(6 + 120, ((Integer) m.invoke(null, c)).intValue());
    }

    @Test
    public void removePetKeepsTheListPacked() {
        hub.addPet(1, 1, 0, 0);
        hub.addPet(2, 1, 0, 0);
        int n = hub.petCount;
        Creature last = hub.pets[n - 1], fighting = hub.battleSlots[0];
        // Removing the second-to-last pet moves the last into its slot and clears the tail;
        // battleSlots is not touched.
        p.removePet(n - 2);
        assertEquals(n - 1, hub.petCount);
        assertSame(last, hub.pets[n - 2]);
        assertNull(hub.pets[n - 1]);
        assertSame(fighting, hub.battleSlots[0]);
        // Removes the pet just moved to n - 2, leaving petCount at n - 2.
        p.removePet(n - 2);
    }

    @Test
    public void journalPercentages() throws Exception {
        byte chapter = GameData.chapter;
        int n = GameData.sideStories.length;
        byte[] flags = GameData.sideStoryFlags;
        GameData.chapter = 3;
        GameData.sideStoryFlags = new byte[n];
        GameData.sideStoryFlags[0] = 2;
        GameData.sideStoryFlags[1] = 1;
        try {
            p.openJournal(0);
            // Integer division: with 10 story texts the expected percent is 20.
            assertEquals(2 * 100 / GameData.storyTexts.length, ((Byte) Play.get(p, "percent")).intValue());
            p.openJournal(1);
            // With n side stories the expected percent is 100 / (n - 8) truncated, so n = 18 gives
            // 10.
            assertEquals(100 / (n - 8), ((Byte) Play.get(p, "percent")).intValue());
            assertEquals(2, GameData.storyFlags.length);
            assertEquals(1, GameData.storyFlags[0]);
        } finally {
            GameData.chapter = chapter;
            GameData.sideStoryFlags = flags;
            // Runs even when an assertion fails, so later tests see the saved chapter and flags
            // and no open menu.
            hub.closeMenu();
        }
    }

    /** System menu 系统, 主菜单: back to the title menu. */
    @Test(timeout = 30000)
    public void returnToTitle() throws Exception {
        Play.waitScreen(30, 5000);
        Play.key(-6);
        // These loops end only when the cursor reaches column 4, row 3; the 30000 timeout bounds
        // them otherwise.
        while (GameUtil.col != 4) {
            Play.key(-4);
        }
        while (GameUtil.row != 3) {
            Play.key(-2);
        }
        // -5 then -7 must lead to screen 99; another -5 leads to 97, and a last -5 must reach
        // screen 60 within the wait.
        Play.keys(-5, -7);
        assertEquals(99, g.screen);
        Play.key(-5);
        assertEquals(97, g.screen);
        Play.key(-5);
        Play.waitScreen(60, 10000);
    }
}
