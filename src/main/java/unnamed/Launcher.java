/*
 * Constructing a launcher creates a Random and a Splash, keeping neither.
 */
package unnamed;

import java.util.Random;

public final class Launcher {

    public Launcher() {
        new Random();
        new Splash();
    }
}
