// Stand-in for the Nokia UI API's DirectUtils, written for this project on top of MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Has no createImage methods, unlike Nokia's DirectUtils.
 */
public final class DirectUtils {

    /** A DirectGraphics that draws on g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
