package main;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test driver: runs the MIDlet in MicroEmulator without a window (records in memory) and
 * presses keys on the game canvas as a user would.
 */
public final class Play {

    public interface Condition {
        boolean holds();
    }

    public static GameScreen game;

    /** Starts the MIDlet once per test JVM and returns its canvas. */
    public static synchronized GameScreen start() throws Exception {
        // Only the first call boots the emulator; later calls and other test classes reuse the
        // same canvas. It is synchronized so two callers cannot boot twice.
        if (game == null) {
            // The system class loader keeps Sword.midlet the same class the test sees.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "176", "208", "--propertiesjad", "sword.jad", "main.Sword"});
            waitFor(new Condition() {
                public boolean holds() {
                    return Sword.midlet != null && Display.getDisplay(Sword.midlet).getCurrent() != null;
                }
            }, 30000);
            game = (GameScreen) Display.getDisplay(Sword.midlet).getCurrent();
        }
        return game;
    }

    /** Presses and releases one key (a few frames each, as a person would). */
    public static void key(int code) throws InterruptedException {
        game.keyPressed(code);
        Thread.sleep(150);
        game.keyReleased(code);
        // The second sleep lets the release be handled before the next press starts.
        Thread.sleep(150);
    }

    public static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    public static void waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // The timeout names the current screen and script, so a hang shows where the game
                // stopped.
                throw new AssertionError("timed out waiting; screenId " + game.screenId + ", screen " + game.screen
                    + ", script " + game.scriptId);
            }
            // Polls every 30 ms.
            Thread.sleep(30);
        }
    }

    public static void waitScreen(final int screenId, long millis) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return game.screenId == screenId;
            }
        }, millis);
    }

    /** Reads a field that the screens keep to themselves. */
    public static Object get(Object owner, String name) throws Exception {
        // Walks up the superclasses, because the field may be declared in a parent class.
        // NoSuchFieldException is rethrown only after the top class is tried.
        for (Class c = owner.getClass();; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Title (100) to the title menu (screenId 60); the first visit's sound prompt gets F2 (off). */
    public static GameScreen toTitleMenu() throws Exception {
        start();
        waitScreen(60, 30000);
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    // total reaching 0 is waited for before subState is read.
                    return ((Integer) get(game.titleMenu, "total")).intValue() == 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 10000);
        // subState 1 is the first visit's sound prompt, which -7 answers.
        if (((Integer) get(game.titleMenu, "subState")).intValue() == 1) {
            key(-7);
        }
        return game;
    }

    /** From the title menu: New game, through loading and both tutorials, to the idle hub. */
    public static GameScreen newGame() throws Exception {
        toTitleMenu();
        // -4 raises the column until New game at column 1 is selected.
        while (unnamed.GameUtil.col != 1) {
            key(-4);
        }
        key(-5);
        // If screenId 20 shows after New game, -6 answers it before loading goes on.
        if (game.screenId == 20) {
            key(-6);
        }
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    // 120 s covers the loading and both tutorials. The hub is idle only once the
                    // script ends and tutorial reaches 2.
                    return game.screenId == 30 && game.scriptId < 0 && game.hub.menuIndex == 0
                        && ((Byte) get(game.hub, "tutorial")).byteValue() == 2;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 120000);
        return game;
    }

    // system menu (4, row), from the hub or the menu itself
    public static void systemMenu(int row) throws Exception {
        if (game.screenId == 30) {
            key(-6);
        }
        moveTo(4, row);
        key(-5);
    }

    /** In the system menu: the arrows to (col, row). */
    public static void moveTo(int col, int row) throws Exception {
        // Arrow moves only mean anything in the system menu (screen 99), so any other screen fails
        // at once.
        if (game.screen != 99) {
            throw new AssertionError("not in the system menu: screen " + game.screen);
        }
        while (unnamed.GameUtil.col != col) {
            // -4 raises the column and -3 lowers it; -2 raises the row and -1 lowers it.
            key(unnamed.GameUtil.col < col ? -4 : -3);
        }
        while (unnamed.GameUtil.row != row) {
            key(unnamed.GameUtil.row < row ? -2 : -1);
        }
    }

    // "返回主菜单？" confirmed: the title menu loads again
    public static void toTitle() throws Exception {
        systemMenu(3);
        // -6 confirms the "return to main menu" prompt.
        key(-6);
        toTitleMenu();
    }

    // Continue from the title menu, through loading to the hub
    public static void continueGame() throws Exception {
        if (game.noSave) {
            // Without a save, Continue would never reach the hub, so this fails at once instead of
            // after 20 s.
            throw new AssertionError("no save to continue");
        }
        while (unnamed.GameUtil.col != 0) {
            key(-3);
        }
        key(-5);
        waitFor(() -> {
            try {
                // The hub counts as loaded at loadStage 1 with total 0.
                return game.screenId == 30 && game.hub != null && game.hub.loadStage == 1
                    && ((Integer) get(game.hub, "total")).intValue() == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 20000);
    }
}
