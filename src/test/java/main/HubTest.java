/*
 * Plays one game session, started once for the class and kept in the static game, to check the
 * hub: the state a new game starts with, how the tutorials end, what its keys and taps open,
 * pausing, text popups and paged messages. Keys and taps go through the canvas's own handlers with
 * short sleeps, and the helpers poll the game's fields until the expected screen shows or a
 * timeout throws. Every test shares the session, so the tests that leave the hub come back to the
 * idle hub before they end and whichever test runs next finds it there.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Creature;
import unnamed.GameUtil;
import unnamed.ImageDraw;

/** The in-game hub (screen 102, running as screenId 30): loading, its keys, tutorials, pause, popups. */
public class HubTest {

    static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        // newGame returns only once the hub shows with no script running, no hub menu open and the
        // tutorial field at 2.
        game = Play.newGame();
    }

    /**
     * Idle means screenId 30, no hub menu (menuIndex 0) and no text popup (textTimer 0); tests
     * wait for this before pressing a key so that a popup or an open menu does not take the key
     * instead.
     */
    static void idle() throws InterruptedException {
        Play.waitFor(() -> game.screenId == 30 && game.hub.menuIndex == 0 && game.textTimer == 0, 10000);
    }

    /**
     * Waits up to 3 s for both the screen id and its sub-screen; for example expect(104, 99) is
     * the system menu that -6 opens.
     */
    static void expect(final int screenId, final int screen) throws InterruptedException {
        Play.waitFor(() -> game.screenId == screenId && game.screen == screen, 3000);
    }

    /**
     * The 150 ms between press and release matches Play.key, so the game's frame loop sees the
     * pointer held for a few frames.
     */
    static void tap(int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        Thread.sleep(150);
        game.pointerReleased(x, y);
    }

    @Test(timeout = 30000)
    public void newGameLoadsTheHubWithItsParty() throws Exception {
        ImageDraw hub = game.hub;
        assertNotNull(GameScreen.tipLines);
        assertEquals(1, hub.loadStage);
        assertNotNull(game.cityNames[hub.currentCity]);
        assertEquals(5000, game.money);
        // hero 1 fights, the heroine has not joined
        assertEquals(1, hub.heroes[0].battleState);
        assertTrue(hub.heroes[1].battleState != 1);
        // Slot 1 of the battle line, not slot 0, holds the first hero.
        assertEquals(hub.heroes[0], hub.battleSlots[1]);
        // The inner loop runs j only below i, so each pair of pets is compared once: three pets
        // give the pairs (1,0), (2,0) and (2,1); pair turns true if any pair shares attrs[16].
        boolean pair = false;
        boolean old = false;
        for (int i = 0; i < hub.petCount; i++) {
            Creature p = hub.pets[i];
            old |= p.attrs[24] > 70;
            for (int j = 0; j < i; j++) {
                pair |= hub.pets[j].attrs[16] == p.attrs[16];
            }
        }
        assertTrue("two pets of one element", pair);
        assertTrue("a pet with lifespan over 70", old);
    }

    @Test(timeout = 30000)
    public void tutorialsRanOnceToTheirEnd() throws Exception {
        idle();
        // tutorial is private to the hub, so it is read by reflection; 2 is the value newGame also
        // waits for.
        assertEquals(2, ((Byte) Play.get(game.hub, "tutorial")).byteValue());
        assertEquals(-2, game.scriptId);
        // 洛书 opened the buildings, then upgraded the smithy for 50 灵气
        assertEquals(1, game.townView.buildingLevels[0]);
        for (int i = 1; i < 5; i++) {
            assertEquals(0, game.townView.buildingLevels[i]);
        }
        assertEquals(9950, game.spirit);
        // Half a second later no script has started again, so the tutorials do not run a second
        // time.
        Thread.sleep(500);
        assertEquals(-2, game.scriptId);
    }

    @Test(timeout = 60000)
    public void hubKeysOpenTheirScreensAndComeBack() throws Exception {
        idle();
        Play.key(-6);
        expect(104, 99);
        Play.key(-7);
        idle();
        // Key 1 opens sub-screen 101 with column 0 and a second press of 1 closes it; key 3 opens
        // the same sub-screen with column 1 and needs -7 to close.
        Play.key(49);
        expect(104, 101);
        assertEquals(0, GameUtil.col);
        Play.key(49);
        idle();
        Play.key(51);
        expect(104, 101);
        assertEquals(1, GameUtil.col);
        Play.key(-7);
        idle();
        // Key 0 both opens the map (109) and closes it; key 9 opens the mall (105), which closes
        // on -7.
        Play.key(48);
        Play.waitScreen(109, 3000);
        Play.key(48);
        idle();
        Play.key(57);
        Play.waitScreen(105, 3000);
        Play.key(-7);
        idle();
        // the soft keys' corners, tapped
        tap(5, 200);
        expect(104, 99);
        // The bottom-right corner closes the system menu as -7 would.
        tap(170, 200);
        idle();
    }

    @Test(timeout = 60000)
    public void shopkeeperMenuBuysSellsOrLeaves() throws Exception {
        idle();
        Play.key(53);
        assertEquals(5, game.hub.menuIndex);
        // The first entry is picked by the city modulo 4, so city 5 shows shopNames[1]; the other
        // two entries are fixed.
        assertArrayEquals(new String[] {game.townView.shopNames[game.hub.currentCity % 4], "卖出", "离开"},
            GameScreen.menuItems);
        assertNotNull(GameScreen.tipLines);
        Play.key(-2);
        assertEquals(1, game.menuSel);
        // The cursor wraps: from row 1, two presses up go 1 to 0 to 2.
        Play.keys(-1, -1);
        assertEquals(2, game.menuSel);
        // Confirming on row 2 leaves the menu, and menuItems is set back to null.
        Play.key(-5);
        idle();
        assertEquals(null, GameScreen.menuItems);
        Play.keys(53, -5);
        // Entry 0 opens sub-screen 18 and entry 1 opens sub-screen 19.
        expect(104, 18);
        Play.key(-7);
        idle();
        Play.keys(53, -2, -5);
        expect(104, 19);
        Play.key(-7);
        idle();
        // a tap anywhere is key 0 while the menu shows, and 0 leaves it
        Play.key(53);
        tap(88, 100);
        idle();
    }

    @Test(timeout = 30000)
    public void pauseHoldsUntilZeroExceptOnTheMall() throws Exception {
        idle();
        // hideNotify is the canvas call made when it is hidden; on the hub it sets the private
        // paused flag.
        game.hideNotify();
        assertTrue((Boolean) Play.get(game, "paused"));
        // "游戏暂停 / 按0键继续" in the middle of the beige screen
        Image shot = Image.createImage(176, 208);
        game.paint(shot.getGraphics());
        // Reads a 176 by 40 band starting at row 85 and counts pixels that differ from the
        // background colour 0xFFDD87, with the alpha byte masked off; more than 50 such pixels
        // means text was drawn there.
        int[] px = new int[176 * 40];
        shot.getRGB(px, 0, 176, 0, 85, 176, 40);
        int text = 0;
        for (int i = 0; i < px.length; i++) {
            text += (px[i] & 0xFFFFFF) != 0xFFDD87 ? 1 : 0;
        }
        assertTrue(text > 50);
        // While paused, -6 and key 1 change nothing: the game stays paused on screenId 30, and
        // only key 0 resumes it.
        Play.keys(-6, 49);
        assertTrue((Boolean) Play.get(game, "paused"));
        assertEquals(30, game.screenId);
        Play.key(48);
        assertFalse((Boolean) Play.get(game, "paused"));
        idle();
        Play.key(57);
        Play.waitScreen(105, 3000);
        // In the mall, hideNotify leaves paused false.
        game.hideNotify();
        assertFalse((Boolean) Play.get(game, "paused"));
        Play.key(-7);
        idle();
    }

    @Test(timeout = 30000)
    public void popupsTimeOutOrCloseOnConfirm() throws Exception {
        idle();
        for (int kind = 0; kind < 3; kind++) {
            // Kinds 0 to 2 each start a timer that counts down to 0 on its own within 6 s.
            game.showText("测试", kind);
            assertTrue(game.textTimer > 0);
            Play.waitFor(() -> game.textTimer == 0, 6000);
        }
        // kind 3 stays until confirmed; the confirm goes no further than the popup
        game.showText("测试", 3);
        Thread.sleep(3000);
        assertTrue(game.textTimer > 0);
        // The confirm closes the popup and the hub still shows with no menu open, so the key
        // reached nothing else.
        Play.key(-5);
        assertEquals(0, game.textTimer);
        assertEquals(30, game.screenId);
        assertEquals(0, game.hub.menuIndex);
    }

    @Test(timeout = 30000)
    public void messageBoxPagesByTwoLines() throws Exception {
        idle();
        // The text is split into popupLines, which must hold at least five lines for the paging to
        // be tested across several pages.
        game.showTip("河图包含了全部四十五种妖兽的信息，妖兽分为金、木、水、火、土五系，已经捕获到的妖兽高亮显示，其他妖兽还没有捕获。");
        int n = GameUtil.popupLines.length;
        assertTrue(n >= 5);
        int presses = 0;
        // Each confirm moves listIndex on by two lines; with n = 5 the pages start at 0, 2 and 4,
        // so the loop ends after (5 + 1) / 2 = 3 presses.
        while (((Byte) Play.get(game, "messageActive")).byteValue() > 0) {
            assertEquals(2 * presses, GameUtil.listIndex);
            Play.key(-5);
            presses++;
        }
        assertEquals((n + 1) / 2, presses);
        assertEquals(30, game.screenId);
    }
}
