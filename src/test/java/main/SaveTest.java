/*
 * Saves through the system menu, changes the game without saving, and checks that Continue from
 * the title menu brings back each saved value, that a continued game starts no tutorial, and that
 * New game clears the save while keeping purchases. Both tests share one game session and reach
 * the title through Play.toTitle.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameUtil;

/** Save from the system menu (tab 4 row 1), Continue from the title menu, New game over a save. */
public class SaveTest {

    static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Play.newGame();
    }

    // saves, sees "保存成功" and ends back in the system menu
    static void save() throws Exception {
        // save waits for the idle hub, picks tab 4 row 1 of the system menu, sees hub menu 17 with
        // the success text, then waits until the system menu shows again with the hub menu closed.
        Play.waitFor(() -> game.screenId == 30 && game.hub.menuIndex == 0 && game.textTimer == 0, 10000);
        Play.systemMenu(1);
        Play.waitFor(() -> game.hub.menuIndex == 17, 3000);
        assertEquals("保存成功", Play.get(game, "textLine"));
        Play.waitFor(() -> game.screenId == 104 && game.screen == 99 && game.hub.menuIndex == 0, 5000);
    }

    @Test(timeout = 90000)
    public void continueRestoresTheSavedGame() throws Exception {
        game.money = 4321;
        game.spirit = 1234;
        game.townView.items[1][0] = new short[] {12, 3, -1};
        game.townView.flags[7] = 1;
        game.townView.buildingLevels[2] = 3;
        game.mall.purchaseCounts[3] = 2;
        game.hub.pets[1].attrs[17] = 9;
        int pets = game.hub.petCount;
        save();
        // After a save, the first byte of record 2 is 1; after New game it is -1.
        assertEquals(1, GameUtil.record(2, null, 1)[0]);
        // played on without saving
        game.money = 1;
        game.spirit = 1;
        game.townView.items[1][0] = new short[2];
        game.townView.flags[7] = 0;
        game.townView.buildingLevels[2] = 0;
        game.mall.purchaseCounts[3] = 0;
        game.hub.pets[1].attrs[17] = 1;
        Play.toTitle();
        Play.continueGame();
        assertEquals(4321, game.money);
        assertEquals(1234, game.spirit);
        assertArrayEquals(new short[] {12, 3, -1}, game.townView.items[1][0]);
        assertEquals(1, game.townView.flags[7]);
        assertEquals(3, game.townView.buildingLevels[2]);
        assertEquals(2, game.mall.purchaseCounts[3]);
        assertEquals(pets, game.hub.petCount);
        assertEquals(9, game.hub.pets[1].attrs[17]);
        // The first hero is back in battle state 1 after loading.
        assertEquals(1, game.hub.heroes[0].battleState);
        // a continued game gets no tutorial
        Thread.sleep(1000);
        assertTrue(game.scriptId < 0);
        assertEquals(0, game.hub.menuIndex);
    }

    @Test(timeout = 150000)
    public void newGameOverASaveWipesAllButPurchases() throws Exception {
        game.money = 777;
        game.townView.flags[5] = 1;
        game.mall.purchaseCounts[5] = 1;
        save();
        // The count is zeroed in memory after the save, yet New game shows 1, so the purchase
        // comes back from storage.
        game.mall.purchaseCounts[5] = 0;
        Play.toTitle();
        Play.newGame();
        assertEquals(-1, GameUtil.record(2, null, 1)[0]);
        // 5000 is the starting money of a new game, as HubTest also checks.
        assertEquals(5000, game.money);
        assertEquals(0, game.townView.flags[5]);
        assertEquals(1, game.mall.purchaseCounts[5]);
        // record 2 missing: the title menu's load step 4 locks Continue
        game.titleMenu.nextStatus(4);
        assertTrue(game.noSave);
    }
}
