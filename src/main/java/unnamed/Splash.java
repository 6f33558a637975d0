package unnamed;

/** Made once at start-up by Launcher; it holds nothing. */
public final class Splash {

    /**
     * Constructing a Splash sets no state, so it can be made at any time.
     */
    public Splash() {
    }
}
