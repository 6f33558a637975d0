package unnamed;

/** Receives a screen's request to move on; GameScreen implements it. */
public interface Listener {

    /** The title has finished: go on to the title menu (101). */
    void showOptions(int i);
}
