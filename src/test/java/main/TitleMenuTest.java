/*
 * Tests each title-menu item on one running MIDlet, with RecommendScreen as the title menu's
 * sub-state machine. NAME_ASCENDING sorts names as strings, so r10 runs first because '0' sorts
 * before 'L', followed by r1 to r9, and the exit test runs last. boot copies System.err into a
 * buffer so that r1 can check loading printed no exception. It also puts a proxy in front of the
 * emulator host that records each platformRequest URL and notifyDestroyed in asked and then
 * forwards the call. Helpers move the cursor, open rows of the system menu's tab 4, go back to the
 * title, and wait for an idle hub.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import unnamed.BitmapFont;
import unnamed.GameData;
import unnamed.GameUtil;
import unnamed.RecommendScreen;

/** The title menu's jobs (screen 101). Exit ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    /** What the MIDlet asked of the host: "platformRequest url" and "notifyDestroyed". */
    static final Vector asked = new Vector();
    /**
     * Collects everything written to System.err from boot onwards; bootErr keeps the part written
     * up to the title menu.
     */
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    static GameScreen game;
    static RecommendScreen rs;
    static String bootErr;

    @BeforeClass
    public static void boot() throws Exception {
        // Each byte goes to the real stream and to the buffer, and autoflush keeps the console
        // output as it was.
        final PrintStream out = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                err.write(b);
            }
        }, true));
        game = Play.start();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // The proxy implements only the MicroEmulator interface and passes every call and result
        // on to the real host, so the MIDlet behaves as before while its requests are recorded.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(host.getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    if (m.getName().equals("platformRequest")) {
                        asked.addElement("platformRequest " + a[0]);
                    } else if (m.getName().equals("notifyDestroyed")) {
                        asked.addElement("notifyDestroyed");
                    }
                    return m.invoke(host, a);
                }
            }));
        Play.toTitleMenu();
        rs = game.titleMenu;
        // Decoded as UTF-8, the encoding the buffer was filled in by the PrintStream.
        bootErr = err.toString("UTF-8");
    }

    /**
     * subState is private, so it is read by reflection and unboxed from Integer.
     */
    static int subState() throws Exception {
        return ((Integer) Play.get(rs, "subState")).intValue();
    }

    /** Moves the title menu to item col and confirms it. */
    static void choose(int col) throws Exception {
        // Each -4 moves one item right; the check fails if the screen leaves 60 or if seven
        // presses, the item count checked in r1, do not reach col.
        for (int i = 0; GameUtil.col != col; i++) {
            assertTrue(game.screenId == 60 && i < 7);
            Play.key(-4);
        }
        Play.key(-5);
    }

    static void waitSystemMenu() throws Exception {
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return game.screenId == 104 && game.screen == 99 && game.hub.menuIndex == 0;
            }
        }, 10000);
    }

    /** System menu (-6 in the hub), tab 4 (系统), row r, confirm. */
    static void systemMenu(int r) throws Exception {
        // Opens with -6 only when the system menu is not already shown, so r3 can save with row 1
        // and then call backToTitle from the same menu.
        if (game.screenId != 104) {
            Play.key(-6);
            waitSystemMenu();
        }
        // These loops have no press limit and rely on the test timeout to stop them.
        while (GameUtil.col != 4) {
            Play.key(-4);
        }
        while (GameUtil.row != r) {
            Play.key(-2);
        }
        Play.key(-5);
    }

    /** From the hub: 主菜单, 是; the title loads again. */
    static void backToTitle() throws Exception {
        // Row 3 opens confirm screen 97, and -5 confirms, which reloads the title.
        systemMenu(3);
        assertEquals(97, game.screen);
        Play.key(-5);
        Play.toTitleMenu();
        assertEquals(0, subState());
    }

    static void waitHub() throws Exception {
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                try {
                    // Idle means screen 30 with no script running, the hub menu closed, tutorial
                    // byte 2 and total 0.
                    return game.screenId == 30 && game.scriptId < 0 && game.hub.menuIndex == 0
                        && ((Byte) Play.get(game.hub, "tutorial")).byteValue() == 2
                        && Play.get(game.hub, "total").equals(0);
                } catch (Exception e) {
                    // holds cannot throw checked exceptions, so reflection failures are wrapped.
                    throw new RuntimeException(e);
                }
            }
        }, 120000);
    }

    static boolean saveExists() {
        // A -1 in the first element of the record means no save.
        return GameUtil.record(2, null, 1)[0] != -1;
    }

    @Test(timeout = 20000)
    public void r1LoadingRunsEveryStep() throws Exception {
        assertTrue((Boolean) Play.get(rs, "animated"));
        assertEquals(0, ((Integer) Play.get(rs, "total")).intValue());
        // bootErr is also the failure message, so a failure prints what loading wrote.
        assertFalse(bootErr, bootErr.contains("Exception"));
        assertNotNull(((Object[]) Play.get(rs, "detailImages"))[0]);
        assertEquals(7, GameScreen.menuItems.length);
        // The last of the seven items is the label stored at menuLabels[5].
        assertEquals(game.menuLabels[5], GameScreen.menuItems[6]);
        assertNotNull(Play.get(rs, "background"));
        assertNotNull(GameData.skillData);
        assertNotNull(Play.get(rs, "arrowImage"));
        assertNotNull(Play.get(rs, "barImage"));
    }

    @Test(timeout = 20000)
    public void r2SoundPromptOnOrOff() throws Exception {
        // Runs once with -6, expecting sound on, and once with -7, expecting it off. Clearing
        // returningFromMenu makes showMainMenu show the prompt in sub-state 1, which -5 does not
        // close.
        for (int k : new int[] {-6, -7}) {
            java.lang.reflect.Field f = RecommendScreen.class.getDeclaredField("returningFromMenu");
            f.setAccessible(true);
            f.setBoolean(rs, false);
            rs.showMainMenu();
            assertEquals(1, subState());
            Play.key(-5);
            assertEquals(1, subState());
            Play.key(k);
            Play.waitFor(new Play.Condition() {
                public boolean holds() {
                    try {
                        return subState() == 0;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, 10000);
            assertEquals(60, game.screenId);
            assertEquals(k == -6, game.soundOn);
        }
    }

    @Test(timeout = 170000)
    public void r3r4ContinueAndNewGameWithAndWithoutSave() throws Exception {
        // The run starts with no save, so Continue only shows a message, and New game skips the
        // confirmation screen 20.
        assertTrue(game.noSave);
        choose(0);
        assertEquals("没有存档", Play.get(game, "textLine"));
        assertEquals(60, game.screenId);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return game.textTimer == 0;
            }
        }, 10000);
        // no save: New game starts at once
        choose(1);
        assertTrue(game.screenId != 20);
        waitHub();
        // Row 1 of tab 4 saves; saveExists confirms this, and money is recorded to compare after
        // Continue.
        systemMenu(1);
        waitSystemMenu();
        assertTrue(saveExists());
        int money = game.money;
        backToTitle();
        assertFalse(game.noSave);
        // with a save: Continue enters the saved game
        choose(0);
        waitHub();
        assertEquals(money, game.money);
        backToTitle();
        // New game asks first; 否 keeps the save and returns to the menu
        choose(1);
        assertEquals(20, game.screenId);
        assertEquals("存储将消除，确定吗?", game.confirmText);
        assertEquals("否", GameScreen.menuItems[1]);
        // -7 answers no, which keeps the save; a later -6 on screen 20 answers yes, which wipes
        // it.
        Play.key(-7);
        assertEquals(60, game.screenId);
        assertEquals(0, subState());
        assertTrue(saveExists());
        // 是 wipes the save and starts a new game
        choose(1);
        assertEquals(20, game.screenId);
        Play.key(-6);
        assertFalse(saveExists());
        assertTrue(game.screenId != 60);
        waitHub();
        backToTitle();
        assertTrue(game.noSave);
    }

    @Test(timeout = 20000)
    public void r5GameCenterOpensItsUrl() throws Exception {
        // The item label comes from the jad property GameCenterName, and the first recorded
        // request carries the GameCenterUrl property.
        assertEquals(Sword.midlet.getAppProperty("GameCenterName"), GameScreen.menuItems[2]);
        asked.removeAllElements();
        choose(2);
        assertEquals("platformRequest " + Sword.midlet.getAppProperty("GameCenterUrl"), asked.elementAt(0));
        assertEquals(60, game.screenId);
    }

    @Test(timeout = 20000)
    public void r6SoundItemToggles() throws Exception {
        // 开/关 is drawn from x = 100, right of the label centred at 88
        assertTrue(88 + BitmapFont.stringWidth(GameScreen.menuItems[3]) / 2 <= 100);
        boolean on = game.soundOn;
        choose(3);
        assertEquals(!on, game.soundOn);
        assertEquals(on ? "声音：关" : "声音：开", GameData.menuLabels[4][2]);
        Play.key(-5);
        assertEquals(on, game.soundOn);
        assertEquals(on ? "声音：开" : "声音：关", GameData.menuLabels[4][2]);
    }

    @Test(timeout = 20000)
    public void r7HelpPagesWrapAtBothEnds() throws Exception {
        choose(4);
        assertEquals(3, subState());
        // Pages are the popup lines rounded up in nines: 20 lines give (20 + 8) / 9 = 3.
        int pages = ((Integer) Play.get(rs, "pageCount")).intValue();
        assertEquals((GameUtil.popupLines.length + 8) / 9, pages);
        assertTrue(pages > 1);
        // -2 goes to page 1, two -1 presses pass page 0 and wrap to the last page, and -4 from
        // there wraps to page 0.
        Play.key(-2);
        assertEquals((byte) 1, Play.get(rs, "pageIndex"));
        Play.keys(-1, -1);
        assertEquals((byte) (pages - 1), Play.get(rs, "pageIndex"));
        Play.key(-4);
        assertEquals((byte) 0, Play.get(rs, "pageIndex"));
        Play.key(-7);
        assertEquals(0, subState());
    }

    @Test(timeout = 20000)
    public void r8AboutPages() throws Exception {
        choose(5);
        assertEquals(4, subState());
        // About uses sub-state 4, and its first popup line must not be empty.
        assertTrue(GameUtil.popupLines[0].toString().length() > 0);
        Play.key(-4);
        assertEquals((byte) 1, Play.get(rs, "pageIndex"));
        Play.key(-7);
        assertEquals(0, subState());
    }

    @Test(timeout = 20000)
    public void r9ExitEndsTheMidlet() throws Exception {
        asked.removeAllElements();
        // Item 6 is Exit, so the proxy must see notifyDestroyed and the MIDlet's destroyed field
        // must be true.
        choose(6);
        assertTrue(asked.contains("notifyDestroyed"));
        assertTrue((Boolean) Play.get(Sword.midlet, "destroyed"));
    }

    @Test(timeout = 20000)
    public void r10RecommendationPages() throws Exception {
        // This test runs first, straight after boot, where -7 opens the recommendation pages.
        Play.key(-7);
        assertTrue((Boolean) Play.get(rs, "detailMode"));
        Play.key(-4);
        assertEquals(1, Play.get(rs, "detailIndex"));
        Play.key('3');
        assertEquals(2, Play.get(rs, "detailIndex"));
        // -2 from page 2 wraps to 0, -3 from 0 wraps to 2, and '1' from 2 gives 0.
        Play.key(-2);
        assertEquals(0, Play.get(rs, "detailIndex"));
        Play.key(-3);
        assertEquals(2, Play.get(rs, "detailIndex"));
        Play.key('1');
        assertEquals(0, Play.get(rs, "detailIndex"));
        // the bar runs out after 46 frames and turns the page
        long t = System.currentTimeMillis();
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                try {
                    return Play.get(rs, "detailIndex").equals(1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 10000);
        // Over two seconds must pass before the page turns on its own.
        assertTrue(System.currentTimeMillis() - t > 2000);
        // '3' moves from page 1 to page 2, where -5 sends exactly one request, for the Tj1Ur3
        // property's value.
        Play.key('3');
        asked.removeAllElements();
        Play.key(-5);
        assertEquals("platformRequest " + Sword.midlet.getAppProperty("Tj1Ur3"), asked.elementAt(0));
        assertEquals(1, asked.size());
        // -7 leaves detail mode and goes back to title screen 60.
        Play.key(-7);
        assertFalse((Boolean) Play.get(rs, "detailMode"));
        assertEquals(60, game.screenId);
    }
}
