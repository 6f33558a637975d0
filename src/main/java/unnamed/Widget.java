/*
 * Base for screens that are driven one frame at a time through tick and draw. A screen is either
 * in a progress phase started by setup, where tick counts progress up to total and asks nextStatus
 * at each step, or idle, where tick passes lastKey to handleKey and then calls update. draw shows
 * a percentage ring during an animated phase and otherwise delegates to paint. The first tick only
 * calls init.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    protected int total;
    private int progress;
    private byte stepSize;

    protected int status;

    private int left;
    private int top;
    private int arcWidth;
    private int arcHeight;

    private boolean animated;
    private boolean firstFrame;
    private int message;

    protected int screenWidth;
    protected int screenHeight;

    protected Listener owner;
    public Graphics graphics;
    public int lastKey;

    public Widget(int w, int h) {
        progress = -1;
        stepSize = 20;
        arcWidth = 30;
        arcHeight = 30;
        firstFrame = true;
        // -128 means no pending key; clearKey restores it only while the given key is still the
        // stored one, so a newer key is kept.
        lastKey = -128;
        screenWidth = w;
        screenHeight = h;
    }

    public abstract void init();

    public abstract int nextStatus(int frame);

    protected abstract void handleKey(int keyCode);

    protected abstract void paint(Graphics g);

    protected abstract boolean update();

    public abstract void release();

    public final void attach(Listener listener) {
        owner = listener;
    }

    public final void clearKey(int keyCode) {
        if (lastKey == keyCode) lastKey = -128;
    }

    public final void draw(Graphics g) {
        // Progress ring is drawn only while a progress phase is active and setup() asked for
        // animation.
        if (total == 0 || !animated) {
            paint(g);
        } else {
            drawProgress(g, left, top, arcWidth, arcHeight);
        }
    }

    public final void setup(int message, boolean animate) {
        progress = -1;
        // A new phase is not paused, whatever status the last one left.
        status = 0;
        total = stepSize;
        left = (screenWidth - arcWidth) / 2;
        top = screenHeight - arcHeight - 20;
        this.message = message;
        animated = animate;
    }

    public void drawProgress(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawArc(x, y, w, h, 0, 360);
        // This needs a non-zero total, which draw guarantees; the fill starts at 90 degrees and
        // sweeps 360*progress/total, so progress 5 of 20 fills 90 degrees and prints 25 %.
        int prog = progress < 0 ? 0 : progress;
        g.fillArc(x, y, w, h, 90, 360 * prog / total);
        g.drawString((100 * (progress < 0 ? 0 : progress)) / total + " %",
                x + 2, y - 5, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void tick() {
        if (firstFrame) {
            firstFrame = false;
            init();
            return;
        }
        if (total != 0) {
            // progress is -1 on the first tick of a phase, so nextStatus first sees 0; with total
            // 20 it is called for 0 through 20 before total drops to 0.
            if (progress != -1) {
                status = nextStatus(progress);
                if (progress >= total || status == -2) {
                    progress = total;
                    total = 0;
                    status = 0;
                }
            }
            // Status 3 holds progress in place, so nextStatus keeps getting the same value until
            // it returns something else.
            if (status == 3 || status == -2) return;
            progress++;
        } else {
            handleKey(lastKey);
            update();
        }
    }
}
