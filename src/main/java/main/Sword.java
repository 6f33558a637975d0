package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: builds the game canvas once and shows it. */
public final class Sword extends MIDlet {

    public static MIDlet midlet;

    private GameScreen game;

    protected void startApp() {
        // startApp runs again after every pause. Only the first call builds the canvas and sets
        // midlet.
        if (game == null) {
            midlet = this;
            game = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
        // Same as leaving the canvas: pause the game and stop the music.
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        game.stopMusic();
    }
}
