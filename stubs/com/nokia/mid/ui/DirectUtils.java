package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the handset's Nokia UI API class (no registry serves it): hands out a
 * DirectGraphics that draws onto a MIDP Graphics.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
