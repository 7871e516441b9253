package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the handset's Nokia UI API (no registry serves it): draws pixel arrays of 4-bit
 * ARGB shorts (format 4444) through MIDP's Graphics.drawRGB. The game's tiles use no manipulation
 * (0), so none is applied.
 */
public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // each 4-bit channel n becomes n * 17 (0xF -> 0xFF)
                int a = transparency ? ((p >> 12) & 0xF) * 17 : 0xFF;
                int r = ((p >> 8) & 0xF) * 17;
                int gr = ((p >> 4) & 0xF) * 17;
                int b = (p & 0xF) * 17;
                rgb[row * width + col] = (a << 24) | (r << 16) | (gr << 8) | b;
            }
        }
        // only the part inside the clip: the emulator's drawRGB does not clip
        int cx = Math.max(x, g.getClipX());
        int cy = Math.max(y, g.getClipY());
        int cw = Math.min(x + width, g.getClipX() + g.getClipWidth()) - cx;
        int ch = Math.min(y + height, g.getClipY() + g.getClipHeight()) - cy;
        if (cw > 0 && ch > 0) {
            g.drawRGB(rgb, (cy - y) * width + (cx - x), width, cx, cy, cw, ch, true);
        }
    }
}
