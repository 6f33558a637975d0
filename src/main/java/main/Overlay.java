package main;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Background music: track n is "/music/n.mid", played in a loop.
public class Overlay {
    public int track = -1;
    private Player player;

    // Plays track n (keeps it if it already plays); the result is "playing".
    public boolean play(int n) {
        // A repeat call for the current track keeps it. After a failed start the player is null,
        // so the same track is tried again.
        if (n != track || player == null) {
            stop();
            track = n;
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer("/music/").append(n).append(".mid").toString()), "audio/midi");
                player.setLoopCount(-1);
                player.start();
            } catch (Throwable t) {
                // no audio device: the game goes on silently
                player = null;
            }
        }
        return true;
    }

    // Stops the music.
    public boolean stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
        // Always false, while play always returns true, so a caller can keep the result as its
        // "playing" flag.
        return false;
    }

    // Restarts the track if it stopped while it should play.
    public void tick(boolean playing) {
        if (playing && player != null && player.getState() != Player.STARTED) {
            try {
                player.start();
            } catch (Throwable t) {
                // With no player, tick does nothing until play builds a new one.
                player = null;
            }
        }
    }
}
