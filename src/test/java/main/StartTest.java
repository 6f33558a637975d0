package main;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator without a window: the title (100) hands over to 101. */
public class StartTest {

    @Test(timeout = 60000)
    public void titleHandsOverToTitleMenu() throws Exception {
        // The system class loader keeps Sword.midlet the same class the test sees.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208",
            "--propertiesjad", "sword.jad", "main.Sword"});
        // Polls until the MIDlet exists and has set a displayable; only the 60 s test timeout
        // bounds this loop.
        while (Sword.midlet == null || Display.getDisplay(Sword.midlet).getCurrent() == null) {
            Thread.sleep(20);
        }
        GameScreen game = (GameScreen) Display.getDisplay(Sword.midlet).getCurrent();
        assertEquals(100, game.screenId);
        assertEquals("更多游戏", Sword.midlet.getAppProperty("GameCenterName"));
        // Screen 100 gets at most 15 s; on timeout the loop ends and the assertion below reports
        // the stuck screen id.
        long end = System.currentTimeMillis() + 15000;
        while (game.screenId == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(101, game.screenId);
    }
}
