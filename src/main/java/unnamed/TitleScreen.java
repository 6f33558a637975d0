package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameScreen;

/**
 * Screen 100: the opening logo in its two colours, faded in (Transition type 1), held about a
 * second and faded out (type 2); then, or at any key, it asks the owner for the title menu.
 */
public final class TitleScreen extends Widget {

    private GameScreen game;
    private int[] colors; // logo, background
    private int phase; // 0 fading in, 1 held, 2 fading out, 3 finished
    private int ticks;
    // The fade's 20 strips cover 220 rows, and MicroEmulator's drawRGB does not clip them.
    private Image buffer;

    public TitleScreen(GameScreen game, int[] colors, int w, int h) {
        super(w, h);
        this.game = game;
        this.colors = colors;
    }

    public void init() {
        // The buffer's width follows the screen but its height stays 220, whatever screenHeight
        // is.
        buffer = Image.createImage(screenWidth, 220);
        phase = 0;
        // The fade-in must be configured here, before the first paint, because paint in phase 0
        // runs it at once.
        game.transition.configure(0, 1);
    }

    public int nextStatus(int frame) {
        // The title has no loading phase: end it at once.
        return -2;
    }

    protected void handleKey(int keyCode) {
        // Key -128 is ignored; any other key skips to phase 3, so the next update leaves the
        // screen.
        if (keyCode != -128) {
            phase = 3;
        }
    }

    protected void paint(Graphics screen) {
        Graphics g = buffer.getGraphics();
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;
        g.setColor(colors[1]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // In phase 3 only the background is painted, so the last frame before leaving is blank.
        if (phase < 3) {
            drawLogo(g, cx, cy);
        }
        // A true result from drawTransition moves the phase on; until then the same fade keeps
        // drawing each frame.
        if (phase == 0 && game.transition.drawTransition(g, (byte) 1, 0, 0, screenWidth, screenHeight)) {
            phase = 1;
        } else if (phase == 2 && game.transition.drawTransition(g, (byte) 2, 0, 0, screenWidth, screenHeight)) {
            phase = 3;
        }
        screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLogo(Graphics g, int cx, int cy) {
        // A ring holding a triangle over a bar.
        g.setColor(colors[0]);
        g.fillArc(cx - 32, cy - 40, 64, 64, 0, 360);
        g.setColor(colors[1]);
        g.fillArc(cx - 27, cy - 35, 54, 54, 0, 360);
        g.setColor(colors[0]);
        g.fillTriangle(cx, cy - 28, cx - 18, cy + 8, cx + 18, cy + 8);
        g.fillRect(cx - 40, cy + 32, 80, 4);
    }

    protected boolean update() {
        // The hold ends on the 17th update in phase 1. The fade-out is configured before the phase
        // changes, so the next paint finds it ready.
        if (phase == 1 && ++ticks > 16) {
            game.transition.configure(0, 2);
            phase = 2;
        } else if (phase == 3) {
            // Returning true after asking the owner for the title menu ends this screen's updates.
            owner.showOptions(0);
            return true;
        }
        return false;
    }

    public void release() {
        // Frees the transition's buffers and this screen's buffer; paint must not run after this.
        game.transition.clearBuffers();
        buffer = null;
    }
}
