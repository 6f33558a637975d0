/*
 * Opens the city map from the hub's key 0 and from the system menu, and checks how its cursor
 * moves between cells and where each way out leads. One game, started once for the class, is
 * shared; after each test the @After method presses -7 until the hub shows, and private map fields
 * are read by reflection.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameData;
import unnamed.GameUtil;

/** The city map (109) from the hub's key 0 and from the system menu (tab 1, row 2). */
public class MapTest {

    static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Play.newGame();
    }

    @After
    public void backToHub() throws Exception {
        // At most three -7 presses, then the test fails if the hub is not back, so the next test
        // does not start elsewhere.
        for (int i = 0; i < 3 && game.screenId != 30; i++) {
            Play.key(-7);
        }
        assertEquals(30, game.screenId);
    }

    static int cell() throws Exception {
        return ((Byte) Play.get(game.mapScreen, "currentCell")).intValue();
    }

    static void open(int key) throws Exception {
        Play.key(key);
        Play.waitScreen(109, 3000);
        // The map's sub-screen is -12 on both ways in.
        assertEquals(-12, game.screen);
    }

    // 2/4/6/8 follow the links of block 3 (-1: none, the cursor stays); F2 and 0 go back to the hub
    @Test(timeout = 60000)
    public void hubMapFollowsLinks() throws Exception {
        open(48);
        assertEquals(0, ((Byte) Play.get(game.mapScreen, "currentGroup")).intValue());
        assertEquals(0, cell());
        // Traced from cell 0: 8 goes to 3, 6 to 4, 2 to 1, 4 to 0; the second 4 and the last 2
        // leave the cursor on 0.
        int[] keys = {56, 54, 50, 52, 52, 50};
        int[] cells = {3, 4, 1, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            Play.key(keys[i]);
            assertEquals(cells[i], cell());
        }
        Play.key(-7);
        Play.waitScreen(30, 3000);
        open(48);
        Play.key(48);
        Play.waitScreen(30, 3000);
    }

    // F2 goes back to the system menu, which still has its sheets to draw; 0 goes to the hub
    @Test(timeout = 60000)
    public void systemMenuMapReturnsToMenu() throws Exception {
        Play.key(-6);
        Play.waitScreen(104, 3000);
        while (GameUtil.col != 1) {
            Play.key(-3);
        }
        while (GameUtil.row != 2) {
            Play.key(-2);
        }
        open(-5);
        Play.key(-7);
        Play.waitScreen(104, 3000);
        assertEquals(99, game.screen);
        // The sprite at index 97 is still loaded when the system menu comes back.
        assertNotNull(GameData.spriteImages[97]);
        open(-5);
        Play.key(48);
        Play.waitScreen(30, 3000);
    }

    @Test(timeout = 60000)
    public void cityInNoGroupIsUnknownArea() throws Exception {
        String[] names = game.cityNames;
        // The first ten names are copied into an eleven-slot array whose last name is "?", and
        // city 10 becomes current; the names are restored once the map is open.
        game.cityNames = new String[11];
        System.arraycopy(names, 0, game.cityNames, 0, 10);
        game.cityNames[10] = "?";
        game.hub.currentCity = 10;
        open(48);
        game.cityNames = names;
        assertEquals(-1, ((Byte) Play.get(game.mapScreen, "currentGroup")).intValue());
        Thread.sleep(300);
        // The city goes back to 0 before leaving so the hub and the next test see a real city.
        game.hub.currentCity = 0;
        Play.key(48);
        Play.waitScreen(30, 3000);
    }
}
