// Stand-in for the Nokia UI API's DirectGraphics, written for this project on top of MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Nokia drawing extras, drawn with the MIDP 2.0 Graphics it wraps. */
public final class DirectGraphics {

    /**
     * Has no drawing methods, unlike Nokia's DirectGraphics interface, which declares them.
     */
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }
}
