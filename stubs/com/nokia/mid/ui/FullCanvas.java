/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a canvas that takes the whole
 * screen, here a plain MIDP 2 Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
