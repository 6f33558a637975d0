// Stand-in for the Nokia UI API's FullCanvas, written for this project on top of MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen, soft keys included. */
public abstract class FullCanvas extends Canvas {

    /**
     * addCommand is not overridden here, unlike Nokia's FullCanvas, where it throws
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
