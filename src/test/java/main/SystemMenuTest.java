/*
 * Checks each system-menu action on one game that boot starts once, by pressing keys through Play
 * and reading or setting game fields by reflection. Every test starts at the idle hub, and toHub
 * presses -7 after each test until it reaches screen 30 with the hub menu closed, so a test may
 * end on any screen. The helpers write private fields, call private methods by name and argument
 * count, and read the shown pet. Other helpers join the popup or scroll lines into one string.
 * Tests that change heroes, pets, money or flags restore them, because the next test uses the same
 * game.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Creature;
import unnamed.GameData;
import unnamed.GameUtil;
import unnamed.ImageDraw;
import unnamed.ScreenPanel;

/** The system menu (screen 104, sub-screen 99) and the screens it opens, from the hub's F1. */
public class SystemMenuTest {
    /**
     * Set once in boot and shared by every test, so any state one test leaves behind is what the
     * next one sees.
     */
    static GameScreen g;
    static ScreenPanel p;
    static ImageDraw hub;

    @BeforeClass
    public static void boot() throws Exception {
        g = Play.newGame();
        p = g.townView;
        hub = g.hub;
    }

    /** Back to the idle hub with -7, whatever screen a test left. */
    @After
    public void toHub() throws Exception {
        // Both conditions are needed, because screen 30 with the hub menu still open is not the
        // idle hub; the eight-press cap stops the loop, and the assertion below then fails instead
        // of looping forever.
        for (int i = 0; i < 8 && !(g.screenId == 30 && hub.menuIndex == 0); i++) {
            Play.key(-7);
        }
        assertEquals(30, g.screenId);
    }

    /** F1 from the hub, then the arrows to (col, row). */
    static void menu(int col, int row) throws Exception {
        Play.key(-6);
        Play.moveTo(col, row);
    }

    /** The bottom text that a key press gave. */
    static String said(int key) throws Exception {
        set(g, "textLine", null);
        // textLine was cleared just before, so a key that shows no message returns null rather
        // than an earlier message.
        Play.key(key);
        String s = (String) Play.get(g, "textLine");
        // The wait lets the message run out before the caller's next step, so the next check
        // starts with no message on screen.
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return g.textTimer == 0;
            }
        }, 5000);
        return s;
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * A Class argument selects a static call with a null target. The first declared method with a
     * matching name and argument count is used, so overloads with the same count are not told
     * apart, and boxed arguments are unboxed by Method.invoke.
     */
    static Object call(Object o, String name, Object... args) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o instanceof Class ? null : o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The status and pet screens set this creature, and the tests compare it by identity with
     * entries of heroes and pets.
     */
    static Object pet() throws Exception {
        return p.selectedPet;
    }

    /** A new pet of monster m, through the hub's own call; its notice is let go. */
    static void addPet(int m) throws Exception {
        hub.addPet(m, 1, 0, 0);
        hub.overlay = null;
        Thread.sleep(100);
        g.textTimer = 0;
    }

    /**
     * Finds c by identity among the first petCount pets, or returns -1.
     */
    static int index(Object c) {
        for (int i = 0; i < hub.petCount; i++) {
            if (hub.pets[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Joining the lines lets a tip that wraps over several lines be compared as one string.
     */
    static String tip() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < GameUtil.popupLines.length; i++) {
            b.append(GameUtil.popupLines[i]);
        }
        return b.toString();
    }

    /**
     * Same joining as tip, but over GameUtil.buffer, which holds the collection screen's scrolling
     * text.
     */
    static String scroll() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < GameUtil.buffer.length; i++) {
            b.append(GameUtil.buffer[i]);
        }
        return b.toString();
    }

    @Test(timeout = 60000)
    public void menuMovesAndCloses() throws Exception {
        menu(1, 2);
        assertEquals(104, g.screenId);
        assertEquals("地图", GameData.menuLabels[1][2]);
        // Each -4 moves the cursor one tab right, here from column 1 to 2.
        Play.key(-4);
        assertEquals(2, GameUtil.col);
        Play.key(-7);
        assertEquals(30, g.screenId);
    }

    @Test(timeout = 60000)
    public void statusOfHeroAndPets() throws Exception {
        // Tab 0 row 1 has no heroine yet, so confirming gives only a refusal, and -1 moves up to
        // the hero's row.
        menu(0, 1);
        assertEquals("女主角还未进队，无法查看！", said(-5));
        Play.keys(-1, -5);
        assertEquals(2, g.screen);
        assertSame(hub.heroes[0], pet());
        // The second value of each of the first four bars must be positive once the hero's status
        // is shown.
        int[][] bars = (int[][]) Play.get(p, "barValues");
        for (int i = 0; i < 4; i++) {
            assertTrue(bars[i][1] > 0);
        }
        Play.key(-7);
        // Three rows down is a battle slot with no pet, which gives a refusal; one row up holds
        // pets[0] and opens screen 45.
        Play.keys(-2, -2, -2);
        assertEquals("此位置无妖兽参战，无法查看", said(-5));
        Play.keys(-1, -5);
        assertEquals(45, g.screen);
        assertSame(hub.pets[0], pet());
        Play.key(-7);
        Play.moveTo(2, 0);
        Play.key(-5);
        int i = index(pet());
        // -4 shows the next pet and wraps modulo petCount, and -3 goes back: with 3 pets and i =
        // 2, -4 shows pets[0].
        Play.key(-4);
        assertSame(hub.pets[(i + 1) % hub.petCount], pet());
        Play.key(-3);
        assertSame(hub.pets[i], pet());
        Play.key(-7);
        int n = hub.petCount;
        // A count of zero forces the empty-list message, and the finally block puts the count back
        // so later tests still have their pets.
        hub.petCount = 0;
        try {
            assertEquals("没有妖兽", said(-5));
        } finally {
            hub.petCount = n;
        }
    }

    /** Full pet list (tab 2 row 0) at pet c, side tab t. */
    static void openPet(Creature c, int t) throws Exception {
        // Steps right through the list until c is shown, failing after ten presses, then presses
        // -2 until the side tab index equals t.
        menu(2, 0);
        Play.key(-5);
        for (int i = 0; pet() != c; i++) {
            assertTrue(i < 10);
            Play.key(-4);
        }
        while (((Byte) Play.get(p, "menuIndex")).byteValue() != t) {
            Play.key(-2);
        }
    }

    @Test(timeout = 60000)
    public void equipWeaponAndAccessory() throws Exception {
        Creature h = hub.heroes[0];
        int w = 10;
        // Searches from item id 10 for the first item of type 1 whose template has 0 in its first
        // field; ids from 10 index equipTemplates at w - 10, so w = 13 uses template 3.
        while (GameData.itemTypes[w] != 1 || GameData.equipTemplates[w - 10][0] != 0) {
            w++;
        }
        call(p, "addItem", w, 1);
        call(p, "addItem", 50, 2);
        int patk = h.attrs[31], hp = h.attrs[10];
        menu(0, 0);
        // The path of keys reaches the weapon in the hero's equipment; the final confirm fills
        // equipment slot attrs[18].
        Play.keys(-5, -2, -2, -5, -5, -4);
        Play.key(-5);
        assertTrue(h.attrs[18] >= 0);
        short[] t = GameData.equipTemplates[w - 10];
        // Attack rises by t[2] * 100 + t[3]: with t[2] = 1 and t[3] = 5 that is 105, while
        // attrs[10] stays the same.
        assertEquals(patk + t[2] * 100 + t[3], h.attrs[31]);
        assertEquals(hp, h.attrs[10]);
        // Two more confirms take the weapon off again, setting slot 18 back to -1 and restoring
        // the attack.
        Play.keys(-5, -5);
        assertEquals(-1, h.attrs[18]);
        assertEquals(patk, h.attrs[31]);
        // These keys put item 50 into slot attrs[21]; the second copy then cannot also go into
        // slot 41.
        Play.keys(-4, -5, -4, -5);
        assertTrue(h.attrs[21] >= 0);
        Play.keys(-2, -5, -4);
        assertEquals("已装备该饰品，不能再次装备。", said(-5));
        assertEquals(-1, h.attrs[41]);
        Play.keys(-1, -5, -5);
        assertEquals(-1, h.attrs[21]);
    }

    @Test(timeout = 60000)
    public void castHealOutsideBattle() throws Exception {
        Creature h = hub.heroes[0];
        int mp = h.attrs[8];
        // A skill id of 0 is refused, then id 15 is tried with zero mana and then zero hit points,
        // giving a different refusal for each.
        h.skills[0][0] = 0;
        h.select();
        menu(0, 0);
        Play.keys(-5, -2, -5);
        assertEquals("无法使用", said(-5));
        h.skills[0][0] = 15;
        h.attrs[8] = 0;
        assertEquals("法力值不够", said(-5));
        h.attrs[8] = mp;
        h.attrs[10] = 0;
        assertEquals("已经死亡", said(-5));
        // One hit point leaves room for the heal to raise it; screen 46 opens, and the next
        // confirm casts the heal.
        h.attrs[10] = 1;
        Play.key(-5);
        assertEquals(46, g.screen);
        Play.key(-5);
        assertTrue(h.attrs[10] > 1);
        assertTrue(h.attrs[8] < mp);
        Play.key(-7);
        assertEquals(2, g.screen);
        // The skill slot goes back to -1, and hit points and mana are set back to attrs[11] and
        // attrs[9].
        h.skills[0][0] = -1;
        h.attrs[10] = h.attrs[11];
        h.attrs[8] = h.attrs[9];
    }

    @Test(timeout = 60000)
    public void joinAndLeaveBattle() throws Exception {
        Creature c = hub.pets[0];
        // Side tab 2 toggles battle: pets[0] starts in battle, the first confirm removes it and
        // relabels the item, and the second confirm puts it back into battleSlots[0].
        openPet(c, 2);
        assertEquals(c.name + "已脱离战斗序列。", said(-5));
        assertEquals(0, c.battleState);
        assertEquals("参战", ((String[]) Play.get(p, "menuLabels"))[2]);
        assertEquals(c.name + "已加入战斗序列。", said(-5));
        assertEquals(1, c.battleState);
        assertSame(c, hub.battleSlots[0]);
    }

    @Test(timeout = 60000)
    public void feedSameElementPet() throws Exception {
        Creature c = hub.pets[0];
        int n = hub.petCount, life = c.attrs[24];
        // The new pet goes in at index n, so row n of the feed list is the only one expected to be
        // accepted.
        addPet(1);
        openPet(c, 3);
        // Tab 3 opens list screen 103; the first pick is c itself and is refused.
        Play.key(-5);
        assertEquals(103, g.screen);
        Play.key(-5);
        assertEquals("不能喂食自己", tip());
        Play.key(-5);
        // Skips rows whose attrs[16] equals c's, so the pick lands on a pet with a different value
        // and is refused.
        while (hub.pets[GameUtil.row].attrs[16] == c.attrs[16]) {
            Play.key(-2);
        }
        Play.key(-5);
        assertEquals("属性不同的妖兽，不可喂食", tip());
        Play.key(-5);
        for (int i = 0; i < 12 && GameUtil.row != n; i++) {
            Play.key(-2);
        }
        Play.key(-5);
        set(g, "textLine", null);
        Play.key(-5);
        // Feeding adds 5 to life, the eaten pet leaves the list so the count is n again and
        // pets[n] is null, and the screen returns to 45.
        assertEquals("当前寿命增加5", Play.get(g, "textLine"));
        assertEquals(life + 5, c.attrs[24]);
        assertEquals(n, hub.petCount);
        assertNull(hub.pets[n]);
        assertEquals(45, g.screen);
    }

    @Test(timeout = 60000)
    public void rideAPet() throws Exception {
        // Searches backwards from the last pet for a rideable one; the loop assumes the list has
        // at least one.
        int i = hub.petCount - 1;
        while (!hub.pets[i].rideable) {
            i--;
        }
        Creature c = hub.pets[i], h = hub.heroes[0];
        int hpMax = h.attrs[11];
        openPet(c, 4);
        Play.keys(-5, -5);
        assertTrue(((Boolean) Play.get(p, "mountPreview")).booleanValue());
        assertEquals("已骑乘“" + c.name + "”", said(-5));
        assertSame(c, h.mount);
        assertTrue(h.attrs[11] > hpMax);
        // The mount is cleared and the mounts refreshed, so the hero's raised maximum hit points
        // do not carry into later tests.
        h.setMount(null);
        hub.refreshMounts();
    }

    @Test(timeout = 60000)
    public void fusePets() throws Exception {
        Creature c = hub.pets[0];
        int n = hub.petCount, life = c.attrs[24];
        // Pets of monster 0 and monster 1 are added at n and n + 1; row n is refused and row n + 1
        // is accepted.
        hub.addPet(0, 1, 0, 0);
        addPet(1);
        menu(2, 1);
        Play.keys(-5, -5);
        assertEquals(1, g.phase);
        // A life of exactly 70 is refused, and choosing c a second time is refused too.
        c.attrs[24] = 70;
        assertEquals("寿命大于70，才能融合", said(-5));
        c.attrs[24] = life;
        Play.keys(-5, -5);
        assertEquals("已经被选中，请选择其他怪", said(-5));
        while (GameUtil.row != n) {
            Play.key(-2);
        }
        assertEquals("圣兽无法被融合", said(-5));
        Play.keys(-2, -5);
        assertEquals(4, g.phase);
        Creature f = g.battleView.fusionPet;
        // The fused pet's life is c's life less 70: 100 gives 30.
        assertEquals(life - 70, f.attrs[24]);
        Play.keys(-5, -7);
        // fusionCost is static, so it is called through the class with f as its argument.
        int money = g.money, cost = ((Integer) call(ScreenPanel.class, "fusionCost", f)).intValue();
        // One coin short means nothing is spent and both added pets remain, n + 2 in all.
        g.money = cost - 1;
        Play.key(-5);
        assertEquals(cost - 1, g.money);
        assertEquals(n + 2, hub.petCount);
        // The pause and the cleared textTimer get rid of the refusal message before the next try.
        Thread.sleep(2000);
        g.textTimer = 0;
        g.money = money;
        // With the money restored, the cost is taken, the result becomes pets[0], and two pets are
        // used up for one new one, leaving n + 1.
        Play.key(-5);
        assertEquals(money - cost, g.money);
        assertSame(f, hub.pets[0]);
        assertEquals(n + 1, hub.petCount);
        assertEquals(99, g.screen);
        assertTrue(((Boolean) Play.get(p, "fusionOpen")).booleanValue());
        Play.key(-5);
        // Removes the pet still left at index n.
        p.removePet(n);
    }

    @Test(timeout = 60000)
    public void fuseInheritingASkill() throws Exception {
        int n = hub.petCount;
        hub.addPet(2, 1, 3, 0);
        addPet(1);
        Creature c = hub.pets[n], h = hub.heroes[0];
        // Mounting the hero on the first of the two fused pets lets the test see that fusion
        // clears the mount.
        h.setMount(c);
        hub.refreshMounts();
        int spirit = g.spirit;
        menu(2, 1);
        Play.keys(-5, -5);
        while (GameUtil.row != n) {
            Play.key(-2);
        }
        Play.keys(-5, -5);
        while (GameUtil.row != n + 1) {
            Play.key(-2);
        }
        // Four confirms reach phase 7, and the confirm after that completes the fusion.
        Play.keys(-5, -5, -5, -5);
        assertEquals(7, g.phase);
        Play.key(-5);
        // the result says "获得 9 灵气" for a rarity-3 pet, and the hero rides no more
        assertEquals(spirit + 9, g.spirit);
        assertNull(h.mount);
        assertEquals(0, hub.pets[n].riderIndex);
        Play.key(-5);
        p.removePet(n);
    }

    @Test(timeout = 60000)
    public void journalTabs() throws Exception {
        // Key codes 49 and 51 are the characters '1' and '3', which open the journal at column 0
        // and move it to column 1.
        Play.key(49);
        assertEquals(101, g.screen);
        assertEquals(0, GameUtil.col);
        Play.key(51);
        assertEquals(1, GameUtil.col);
        Play.key(-7);
        assertEquals(30, g.screenId);
        // Opened from the system menu, the journal starts at column 1, -3 moves back to 0, and -7
        // returns to screen 99 instead of the hub.
        menu(1, 1);
        Play.key(-5);
        assertEquals(1, GameUtil.col);
        Play.key(-3);
        assertEquals(0, GameUtil.col);
        Play.key(-7);
        assertEquals(99, g.screen);
    }

    @Test(timeout = 60000)
    public void monsterCollection() throws Exception {
        // Raising flag 10 puts monster 10 into the collection; its name starts the text on the
        // second row, and the flag is cleared at the end.
        p.flags[10] = 1;
        menu(2, 2);
        Play.keys(-5, -4);
        assertEquals(40, g.screen);
        assertEquals("木系-已捕捉：11%", scroll());
        Play.keys(-5, -2);
        assertTrue(scroll().startsWith(GameScreen.monsterNames[10]));
        Play.keys(-7, -7);
        assertEquals(99, g.screen);
        p.flags[10] = 0;
    }

    @Test(timeout = 60000)
    public void helpSoundAndMap() throws Exception {
        menu(1, 3);
        Play.key(-5);
        assertEquals(98, g.screen);
        Play.key(-7);
        // twice to the map and back: help still has the hub background it draws on
        for (int i = 0; i < 2; i++) {
            Play.moveTo(1, 2);
            Play.key(-5);
            assertEquals(-12, g.screen);
            Play.key(-7);
            assertEquals(99, g.screen);
        }
        Play.moveTo(1, 3);
        Play.key(-5);
        assertEquals(98, g.screen);
        // Paints once into an off-screen image the size of the device, so help draws over the hub
        // background after the two trips to the map.
        g.paint(Image.createImage(176, 208).getGraphics());
        Play.key(-7);
        Play.moveTo(4, 2);
        // Confirming the sound row changes its label to the sound text, and a second confirm gives
        // back the first label.
        String label = GameData.menuLabels[4][2];
        Play.key(-5);
        assertNotEquals(label, GameData.menuLabels[4][2]);
        assertTrue(GameData.menuLabels[4][2].matches("声音：[开关]"));
        Play.key(-5);
        assertEquals(label, GameData.menuLabels[4][2]);
    }
}
