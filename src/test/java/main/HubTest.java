package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HubTest {

    @Test(timeout = 180000)
    public void newGameReachesHub() throws Exception {
        GameScreen game = Play.newGame();
        assertEquals(30, game.screenId);
    }
}
