package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameUtil;
import unnamed.Progress;
import unnamed.ShopScreen;

/** The SMS mall (105) from the hub's key 9, with the billing stand-in unpaid unless a test says so. */
public class MallTest {

    static GameScreen game;
    static ShopScreen shop;

    @BeforeClass
    public static void boot() throws Exception {
        game = Play.newGame();
        shop = game.mall;
    }

    @Before
    public void atHub() throws Exception {
        textClosed();
        // Purchases and the billing answer are reset before each test, so nothing carries over
        // from the previous one.
        Arrays.fill(shop.purchaseCounts, (byte) 0);
        Progress.setAnswerForTest(false);
        assertEquals(30, game.screenId);
    }

    @After
    public void leave() throws Exception {
        Progress.setAnswerForTest(false);
        // At most four F2 presses back out of nested mall screens.
        for (int i = 0; i < 4 && game.screenId != 30; i++) {
            Play.key(-7);
        }
        // Sound is switched off again so later tests start without music.
        game.soundOn = false;
    }

    static int get(String field) throws Exception {
        return ((Number) Play.get(shop, field)).intValue();
    }

    static boolean music() {
        try {
            return ((Boolean) Play.get(game, "musicPlaying")).booleanValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object text() throws Exception {
        return Play.get(game, "textLine");
    }

    static void openMall() throws Exception {
        Play.key(57);
        Play.waitScreen(105, 3000);
        // The mall always opens on category 6.
        assertEquals(6, get("category"));
    }

    // a confirm key closes a text popup (the key goes no further)
    static void textClosed() throws Exception {
        if (game.textTimer != 0) {
            Play.key(-5);
        }
        assertEquals(0, game.textTimer);
    }

    static int count(int id) {
        int n = 0;
        // Sums the quantities of one item id over every tab of the bag.
        for (int c = 0; c < game.townView.items.length; c++) {
            for (int i = 0; i < game.townView.items[c].length; i++) {
                if (game.townView.items[c][i][0] == id) {
                    n += game.townView.items[c][i][1];
                }
            }
        }
        return n;
    }

    // The list wraps both ways; F2 in a category goes to the category list, then to the
    // hub, whose music (sound switched on) stops in the mall and plays again on return
    @Test(timeout = 60000)
    public void browseAndLeave() throws Exception {
        game.soundOn = true;
        game.music.track = 3;
        openMall();
        assertFalse(music());
        // Seven downs from 0 come back to 0, so the list has seven entries; one up from 0 wraps to
        // 6.
        Play.keys(-2, -2, -2, -2, -2, -2, -2);
        assertEquals(0, get("cursor"));
        Play.key(-1);
        assertEquals(6, get("cursor"));
        Play.keys(-5, -7);
        // Category -1 is the category list; a second F2 leaves for the hub.
        assertEquals(-1, get("category"));
        Play.key(-7);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return game.screenId == 30 && music();
            }
        }, 3000);
    }

    // the hub's offers need the unlock (item 5); without it the mall stays shut
    @Test(timeout = 60000)
    public void lockedWithoutUnlock() throws Exception {
        java.lang.reflect.Method m = ShopScreen.class.getDeclaredMethod("selectItem", int.class, boolean.class);
        m.setAccessible(true);
        // selectItem(2, true) is called directly, without opening the mall, so screenId stays 30.
        m.invoke(shop, 2, true);
        assertEquals("该功能尚未开启", text());
        assertEquals(30, game.screenId);
    }

    // Unpaid: a two-message item asks first, one-message item sends at once; both fail
    @Test(timeout = 60000)
    public void unpaidPurchaseFails() throws Exception {
        int money = game.money;
        openMall();
        Play.key(-6);
        // The first entry sends at once and fails to state 3. The second asks first (state 1), and
        // only a second -6 sends.
        assertEquals(3, get("state"));
        Play.keys(-7, -2, -6);
        assertEquals(1, get("state"));
        Play.key(-6);
        assertEquals(3, get("state"));
        assertEquals(money, game.money);
        // Failed sends leave indices 1, 10 and 25 unchanged.
        assertEquals(0, shop.purchaseCounts[1] + shop.purchaseCounts[10] + shop.purchaseCounts[25]);
        Play.keys(-7, -7);
        Play.waitScreen(30, 3000);
    }

    // Paid: each message counts and costs; at smsLimits the item is granted, the game saved,
    // and the mall returns to the hub; the total stays at 127; a capped item is refused
    @Test(timeout = 60000)
    public void paidPurchaseGrants() throws Exception {
        Progress.setAnswerForTest(true);
        int money = game.money;
        // Each paid message adds 2 to index 25. Starting at 124, the first message gives 126; the
        // second would give 128 and is capped at 127.
        shop.purchaseCounts[25] = 124;
        openMall();
        Play.keys(-2, -6, -6);
        assertEquals(1, get("state"));
        assertEquals(1, shop.purchaseCounts[1]);
        assertEquals(126, shop.purchaseCounts[25]);
        Play.key(-6);
        Play.waitScreen(30, 3000);
        // The two-message item's grant adds 15000 money, sets index 0 and clears its message count
        // at index 1.
        assertEquals(money + 15000, game.money);
        assertEquals(1, shop.purchaseCounts[0]);
        assertEquals(0, shop.purchaseCounts[1]);
        assertEquals(127, shop.purchaseCounts[25]);
        byte[] saved = GameUtil.recordObject(new byte[0], 1);
        GameUtil.recordObject(null, 4);
        // The saved record holds the capped 127 as well.
        assertEquals(127, saved[25]);
        openMall();
        Play.key(-6);
        Play.waitScreen(30, 3000);
        // The one-message entry counts at index 10 after a single -6.
        assertEquals(1, shop.purchaseCounts[10]);
        assertEquals(127, shop.purchaseCounts[25]);
        assertEquals("购买成功！ 自动保存游戏。新游戏后此计费点不用再次购买。", text());
        textClosed();
        // gift pack 8 (ten of item 2 among its items); then played on unsaved: Continue brings
        // back the money and the bag that the grants saved
        openMall();
        // Five downs reach gift pack 8, which is claimed with -5 rather than -6.
        Play.keys(-2, -2, -2, -2, -2, -5);
        Play.waitScreen(30, 3000);
        int raised = game.money;
        int bag = count(2);
        // The money change is never saved, so Continue restoring the old amount shows the grants
        // saved the game.
        game.money = 1;
        textClosed();
        Play.toTitle();
        Play.continueGame();
        assertEquals(raised, game.money);
        assertEquals(bag, count(2));
        openMall();
        Play.key(-6);
        assertEquals("已购买过，不能再次购买。", text());
        // A repeat purchase is refused, and the mall returns to state 0.
        assertEquals(0, get("state"));
    }

    // Each gift pack needs its amount spent (6: 10, 7: 6, 8: 4, 9: 16); the first 4 yuan come from
    // paid messages
    @Test(timeout = 90000)
    public void giftPacksNeedAmountSpent() throws Exception {
        Progress.setAnswerForTest(true);
        openMall();
        // Two paid messages make 2 x 2 = 4 spent before the packs are tried.
        Play.keys(-2, -6, -6, -6);
        Play.waitScreen(30, 3000);
        Progress.setAnswerForTest(false);
        assertEquals(4, shop.purchaseCounts[25]);
        // All three arrays are indexed by g = pack - 6. The id -1 marks pack 6, which grants a pet
        // instead of an item.
        int[] need = {10, 6, 4, 16};
        int[] id = {-1, 36, 2, 18};
        int[] order = {2, 0, 1, 3};
        for (int k = 0; k < 4; k++) {
            int g = order[k];
            int before = g == 0 ? game.hub.petCount : count(id[g]);
            openMall();
            // 3 + g downs reach pack 6 + g.
            for (int i = 0; i < 3 + g; i++) {
                Play.key(-2);
            }
            // One short of the need is refused; the exact need is granted.
            shop.purchaseCounts[25] = (byte) (need[g] - 1);
            Play.key(-5);
            assertEquals("消费金额不够，暂时不能领取。", text());
            shop.purchaseCounts[25] = (byte) need[g];
            textClosed();
            Play.key(-5);
            Play.waitScreen(30, 3000);
            // The claimed flag for pack 6 + g sits at index (6 + g) * 2; for example, pack 8 uses
            // index 16.
            assertEquals(1, shop.purchaseCounts[(6 + g) * 2]);
            // Pack 8 grants ten of item 2; the others grant one.
            assertEquals(before + (g == 2 ? 10 : 1), g == 0 ? game.hub.petCount : count(id[g]));
        }
    }
}
