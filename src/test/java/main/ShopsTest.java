/*
 * Plays the bag, the town shop, the market and the buildings' crafting, skill and talent screens
 * through their keys, and checks money, spirit and bag contents after each action. The bag is the
 * townView panel p: items[tab][slot] is a short array of id, count and a third value the tests set
 * to 0 or -1 for equipping. Tests that change the bag, pets or buildings put the old values back
 * and end at the hub through back(), since the session is shared; private members are reached by
 * reflection.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameUtil;
import unnamed.ScreenPanel;

/** The bag, the town shop, the market and the 洛书 buildings, played from the hub. */
public class ShopsTest {

    static GameScreen game;
    static ScreenPanel p;

    @BeforeClass
    public static void boot() throws Exception {
        game = Play.newGame();
        // townView is the panel that holds the bag, building levels and the crafting grid.
        p = game.townView;
    }

    static void hub() throws Exception {
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return game.screenId == 30 && game.hub.menuIndex == 0;
            }
        }, 5000);
    }

    /** System menu from the hub: the entry at (tab, row), confirmed. */
    static void menu(int tab, int row) throws Exception {
        // The arrows only move right and down here, counting on GameUtil.col and row to reach the
        // wanted tab and row.
        hub();
        Play.key(-6);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return game.screenId == 104 && game.screen == 99;
            }
        }, 5000);
        while (GameUtil.col != tab) {
            Play.key(-4);
        }
        while (GameUtil.row != row) {
            Play.key(-2);
        }
        Play.key(-5);
    }

    /** -7 until the hub shows. */
    static void back() throws Exception {
        // Any text is closed first; then up to eight -7 presses, after which hub() fails unless
        // the hub shows.
        dismiss();
        for (int i = 0; i < 8 && game.screenId != 30; i++) {
            Play.key(-7);
        }
        hub();
    }

    static String text() throws Exception {
        return (String) Play.get(game, "textLine");
    }

    /** Closes a shown text as the user would (a confirm key). */
    static void dismiss() throws Exception {
        if (game.textTimer > 0) {
            Play.key(-5);
        }
    }

    static int count(int tab, int id) {
        int n = 0;
        // Only slots with a count above 0 are added, so an empty slot whose id happens to match
        // counts nothing.
        for (int i = 0; i < p.items[tab].length; i++) {
            if (p.items[tab][i][0] == id && p.items[tab][i][1] > 0) {
                n += p.items[tab][i][1];
            }
        }
        return n;
    }

    static int quantity() throws Exception {
        // quantity is the private short shown when choosing how many to buy or sell.
        return ((Short) Play.get(p, "quantity")).intValue();
    }

    /** The bag's own addItem (package-private), for setting up a test. */
    static int add(int id, int n) throws Exception {
        // addItem is package-private in another package, so it is made accessible by reflection;
        // its Byte result is 1 when everything fit and -1 otherwise.
        java.lang.reflect.Method m = ScreenPanel.class.getDeclaredMethod("addItem", new Class[] {int.class, int.class});
        m.setAccessible(true);
        return ((Byte) m.invoke(p, new Object[] {new Integer(id), new Integer(n)})).intValue();
    }

    static int slot(int tab, int id) {
        for (int i = 0; i < p.items[tab].length; i++) {
            // The first slot holding at least one of the item, or -1; the tests press right that
            // many times from the first cell.
            if (p.items[tab][i][0] == id && p.items[tab][i][1] > 0) {
                return i;
            }
        }
        return -1;
    }

    static void waitScreen(final int screen) throws Exception {
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                // Waits on the sub-screen game.screen, not on screenId as Play.waitScreen does.
                return game.screen == screen;
            }
        }, 5000);
    }

    @Test(timeout = 60000)
    public void bagUsesConsumable() throws Exception {
        add(1, 3);
        for (int i = 0; i < 4; i++) {
            // attrs[10] is set to 1 on all four battle slots before the bag opens.
            game.hub.battleSlots[i].attrs[10] = 1;
        }
        menu(3, 0);
        assertEquals(36, game.screen);
        Play.key(-4);
        assertEquals(1, GameUtil.col);
        Play.key(-3);
        assertEquals(0, GameUtil.col);
        Play.keys(-5, -1);
        assertEquals(1, GameUtil.top);
        Play.key(-2);
        assertEquals(0, GameUtil.top);
        for (int i = slot(0, 1); i > 0; i--) {
            Play.key(-4);
        }
        Play.key(-5);
        assertEquals(46, game.screen);
        // One use takes one of the item, 3 down to 2, and the bag screen 36 shows again.
        Play.key(-5);
        assertEquals(2, count(0, 1));
        waitScreen(36);
        back();
    }

    @Test(timeout = 60000)
    public void buyFromTownShop() throws Exception {
        hub();
        Play.key(53);
        assertEquals("神兵阁", GameScreen.menuItems[0]);
        Play.key(-5);
        assertEquals(18, game.screen);
        Play.key(-3);
        assertEquals(1, GameUtil.page);
        Play.keys(-4, -4);
        assertEquals(0, GameUtil.page);
        Play.key(-5);
        assertEquals(1, quantity());
        // From 1, one press left wraps to the most that fits, 99 less what is held, so the stack
        // never passes 99; two presses right then go from that maximum to 1 and on to 2.
        Play.keys(-1, -2, -3);
        assertEquals(99 - count(1, 11), quantity());
        Play.keys(-4, -4);
        assertEquals(2, quantity());
        int money = game.money;
        int held = count(1, 11);
        Play.key(-5);
        assertEquals("得到:青钢剑2个", text());
        // Two swords cost 500, so 250 each.
        assertEquals(money - 500, game.money);
        assertEquals(held + 2, count(1, 11));
        dismiss();
        Play.keys(-5, -3);
        // The maximum now counts the two just bought: 99 - (held + 2) = 97 - held.
        assertEquals(97 - held, quantity());
        game.money = 10;
        // With 10 money the purchase is refused, nothing is charged and the shop stays open.
        Play.key(-5);
        assertEquals("您的钱不够！", text());
        assertEquals(10, game.money);
        assertEquals(18, game.screen);
        game.money = money;
        dismiss();
        back();
    }

    @Test(timeout = 60000)
    public void sellAndEquippedRefusal() throws Exception {
        add(3, 3);
        add(10, 1);
        short[] sword = p.items[1][slot(1, 10)];
        // A third value of 0 marks the sword as equipped; it goes back to -1 at the end together
        // with the first hero's attrs[18].
        sword[2] = 0;
        hub();
        Play.keys(53, -2, -5);
        assertEquals(19, game.screen);
        assertEquals(0, GameUtil.col);
        Play.key(-5);
        for (int i = slot(0, 3); i > 0; i--) {
            Play.key(-4);
        }
        int money = game.money;
        // Quantity 1 raised to 2 sells two for 12, so 6 each, and one stays in the bag.
        Play.keys(-5, -4, -5);
        assertEquals("得到金钱:12", text());
        assertEquals(money + 12, game.money);
        assertEquals(1, count(0, 3));
        dismiss();
        Play.keys(-7, -4, -5);
        for (int i = slot(1, 10); i > 0; i--) {
            Play.key(-4);
        }
        Play.key(-5);
        assertEquals("已经装备，不能卖出", text());
        dismiss();
        // With three held, the quantity wraps down from 1 to 2.
        sword[1] = 3;
        Play.keys(-5, -3);
        assertEquals(2, quantity());
        Play.key(-7);
        sword[1] = 1;
        sword[2] = -1;
        game.hub.heroes[0].attrs[18] = -1;
        back();
    }

    @Test(timeout = 60000)
    public void buyInMarket() throws Exception {
        menu(4, 0);
        assertEquals(23, game.screen);
        Play.keys(-2, -5);
        assertEquals(22, game.screen);
        assertEquals(1, GameUtil.col);
        int money = game.money;
        int held = count(1, 14);
        Play.keys(-5, -5, -5);
        assertEquals("得到:紫电剑1个", text());
        // Three confirms buy one sword at 700.
        assertEquals(money - 700, game.money);
        assertEquals(held + 1, count(1, 14));
        back();
    }

    @Test(timeout = 60000)
    public void upgradeBuilding() throws Exception {
        byte[] levels = p.buildingLevels;
        menu(2, 3);
        assertEquals(41, game.screen);
        // Up from column 0 wraps to building 3.
        Play.key(-1);
        assertEquals(3, GameUtil.col);
        int spirit = game.spirit;
        int level = levels[3];
        Play.keys(-5, -2, -5);
        assertEquals(1, ((Byte) Play.get(p, "confirming")).intValue());
        Play.key(-5);
        assertEquals(level + 1, levels[3]);
        // The next level costs (level + 1) * 50 spirit, so level 0 to 1 costs 50, the same as the
        // tutorial's smithy upgrade.
        assertEquals(spirit - (level + 1) * 50, game.spirit);
        // With only 10 spirit the upgrade is refused and both level and spirit stay as they were.
        game.spirit = 10;
        Play.keys(-5, -5);
        dismiss();
        assertEquals(level + 1, levels[3]);
        assertEquals(10, game.spirit);
        // At level 4 the confirm opens no confirmation.
        levels[3] = 4;
        Play.key(-5);
        assertEquals(0, ((Byte) Play.get(p, "confirming")).intValue());
        Play.keys(-7, -4);
        // A level of -1 makes the building refuse to open.
        levels[4] = -1;
        Play.key(-5);
        assertEquals("建筑未开放", text());
        dismiss();
        levels[3] = 0;
        levels[4] = 0;
        game.spirit = spirit;
        back();
    }

    @Test(timeout = 60000)
    public void craftAtSmithy() throws Exception {
        menu(2, 3);
        Play.keys(-5, -5);
        // Building 0's crafting grid always has 16 cells.
        assertEquals(16, ((byte[]) Play.get(p, "gridItems")).length);
        int money = game.money;
        int spirit = game.spirit;
        int held = count(1, 11);
        Play.keys(-4, -5, -5);
        // Crafting item 11 costs 125 money and 12 spirit.
        assertEquals(money - 125, game.money);
        assertEquals(spirit - 12, game.spirit);
        assertEquals(held + 1, count(1, 11));
        // an empty cell past the recipes crafts nothing; frames go on while confirm is held
        Play.key(-1);
        game.keyPressed(-5);
        short frame = GameUtil.frameCounter;
        Thread.sleep(150);
        assertTrue(frame != GameUtil.frameCounter);
        game.keyReleased(-5);
        assertEquals(0, ((Byte) Play.get(p, "confirming")).intValue());
        // a full bag takes nothing and costs nothing
        short[][] tab1 = (short[][]) p.items[1].clone();
        for (int i = 0; i < tab1.length; i++) {
            p.items[1][i] = new short[] {10, 1, -1};
        }
        Play.keys(-2, -5, -5);
        // With tab 1 full the craft gives the full-bag text and money stays at its value after the
        // first craft.
        assertEquals("#中背包已满#回", Play.get(game, "sayText"));
        assertEquals(money - 125, game.money);
        p.items[1] = tab1;
        back();
    }

    @Test(timeout = 60000)
    public void teachPetSkill() throws Exception {
        unnamed.Creature pet = game.hub.pets[0];
        byte[] old = (byte[]) pet.skills[0].clone();
        // skills[0][3] is set to -2 for this test and the whole row is restored at the end.
        pet.skills[0][3] = -2;
        menu(2, 3);
        Play.keys(-4, -5, -5);
        assertEquals(pet, p.selectedPet);
        int money = game.money;
        int spirit = game.spirit;
        Play.keys(-5, -4, -5, -5, -5);
        // Teaching writes skill 5 into skills[0][1] and costs 100 money and 10 spirit.
        assertEquals(5, pet.skills[0][1]);
        assertEquals(money - 100, game.money);
        assertEquals(spirit - 10, game.spirit);
        Play.keys(-4, -5, -5, -5);
        assertEquals("已学会该技能，不能重复学习！", text());
        dismiss();
        Play.keys(-7, -4, -4, -4, -5);
        // The slot reached by these moves refuses to take a skill.
        assertEquals("该位置不能学习魔法！", text());
        dismiss();
        pet.skills[0] = old;
        back();
    }

    @Test(timeout = 60000)
    public void changePetTalent() throws Exception {
        unnamed.Creature pet = game.hub.pets[0];
        byte[] old = (byte[]) pet.talents.clone();
        menu(2, 3);
        Play.keys(-4, -4, -5, -5);
        int money = game.money;
        int spirit = game.spirit;
        Play.keys(-5, -4, -3, -5, -5, -5);
        // The new talent is 0 in talents[0], for the same 100 money and 10 spirit.
        assertEquals(0, pet.talents[0]);
        assertEquals(money - 100, game.money);
        assertEquals(spirit - 10, game.spirit);
        Play.keys(-4, -5, -5, -5);
        assertEquals("已拥有该天赋，不能重复学习！", text());
        dismiss();
        pet.talents = old;
        // After the old talents are put back, applyTalents and recalc run again on the pet.
        pet.applyTalents();
        pet.recalc();
        back();
    }

    @Test(timeout = 10000)
    public void addItemStacksTo99AndRefusesFullBag() throws Exception {
        // Tab 0 gets emptied rows (id 0, count 0) and tab 1 full rows, so adds in tab 0 have room
        // and adds in tab 1 have none.
        short[][] tab0 = (short[][]) p.items[0].clone();
        short[][] tab1 = (short[][]) p.items[1].clone();
        for (int i = 0; i < tab0.length; i++) {
            p.items[0][i] = new short[2];
            p.items[1][i] = new short[] {10, 1, -1};
        }
        // 98 fit and return 1; adding 2 more fills the stack to 99, returns -1 and sets the
        // items-full text.
        assertEquals(1, add(7, 98));
        assertEquals(98, count(0, 7));
        assertEquals(-1, add(7, 2));
        assertEquals(99, count(0, 7));
        assertEquals("#中道具已满#回", Play.get(game, "sayText"));
        // Item 19 goes to the full tab 1, returns -1 and sets the bag-full text.
        assertEquals(-1, add(19, 1));
        assertEquals("#中背包已满#回", Play.get(game, "sayText"));
        p.items[0] = tab0;
        p.items[1] = tab1;
    }

    static byte[] grid(int building, int level) throws Exception {
        // The level is set only for the buildGrid call and put back before gridItems is read,
        // which holds the grid buildGrid produced.
        byte old = p.buildingLevels[building];
        p.buildingLevels[building] = (byte) level;
        java.lang.reflect.Method m = ScreenPanel.class.getDeclaredMethod("buildGrid", new Class[] {byte.class});
        m.setAccessible(true);
        m.invoke(p, new Object[] {new Byte((byte) building)});
        p.buildingLevels[building] = old;
        return (byte[]) Play.get(p, "gridItems");
    }

    @Test(timeout = 10000)
    public void craftGridPerBuildingAndLevel() throws Exception {
        // Building 0 at level 0 lists eight recipes, building 3 at level 1 lists 50 to 53,
        // building 4 at level 2 lists 0 to 6, and at level 4 building 4 lists ten.
        assertEquals("[10, 11, 20, 21, 30, 31, 40, 41]", java.util.Arrays.toString(grid(0, 0)));
        assertEquals("[50, 51, 52, 53]", java.util.Arrays.toString(grid(3, 1)));
        assertEquals("[0, 1, 2, 3, 4, 5, 6]", java.util.Arrays.toString(grid(4, 2)));
        assertEquals(10, grid(4, 4).length);
    }
}
