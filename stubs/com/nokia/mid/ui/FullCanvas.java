package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's Nokia UI API class (no registry serves it): a Canvas in full-screen
 * mode. Like the handsets, it reports the number keys 2, 4, 6, 8 and 5 as the game actions UP,
 * LEFT, RIGHT, DOWN and FIRE; other keys get the emulator's own mapping.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return UP;
            case KEY_NUM4: return LEFT;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM8: return DOWN;
            case KEY_NUM5: return FIRE;
        }
        return super.getGameAction(keyCode);
    }
}
