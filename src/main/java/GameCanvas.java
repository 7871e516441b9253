/*
 * Base for the game's full-screen canvas: paint is final and synchronized and hands each repaint
 * to the subclass's renderScreen, while static fields hold the screen size, a soft-key flag and
 * one SoundPlayer shared by all instances. loadSounds registers the music and effects on that
 * player, and charToIndex turns a character into a font index.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends FullCanvas {

    public static int screenWidth = 96;
    public static int screenHeight = 65;
    /**
     * Both margins are computed once at class initialisation from the initial height of 65, giving
     * 58 and 60; later changes to screenHeight do not move them.
     */
    public static final int bottomMargin = screenHeight - 7;
    public static final int viewBottom = screenHeight - 5;
    public static boolean softKeysSwapped = false;

    protected final synchronized void paint(Graphics g) {
        renderScreen(g);
    }
    
    protected abstract void renderScreen(Graphics g);
    
    static short[] charOffsets = {
        0, 8, 15, 22, 29, 35, 40,
        47, 54, 59, 65, 72, 79, 87,
        94, 101,108, 115, 123, 129,
        135, 143, 150, 159, 166, 172, 178,
        181, 184, 190, 197, 202, 207, 213,
        219, 225, 231, 237,
        244, 250, 257, 265,
        273,281,288,295,
        302
    };
    
   static SoundPlayer sounds = new SoundPlayer();
    
    public final void loadSounds( ) {
        // music
        sounds.register("theme","/dm.ott",1,true, -1);

        // fx
        sounds.register("goodgrief","/gg.ott",1,true, 1);
        sounds.register("pickup","/aha.ott",1,true, 1);

        sounds.register("laugh","/sl.ott",1,true, 1);

    }

    /**
     * Lowercase letters map to 0-25 and digits to 29-38 (for example '7' gives 36), the nine
     * listed symbols get fixed slots, and uppercase or any other character gives -1.
     */
    public static final int charToIndex(char c) {
        int i = -1;
        if ('a' <= c && c <= 'z') {
            i = c - 'a';
        }
        else if ('0' <= c && c <= '9') {
            i = (c - '0') + 29;
        }
        else if (c == ',') {
            i = 26;
        }
        else if (c == '!') {
            i = 27;
        }
        else if (c == '/') {
            i = 28;
        }
        else if (c == '$') {
            i = 39;
        }
        else if (c == '#') {
            i = 43;
        }
        else if (c == '*') {
            i = 44;
        }
        else if (c == '<') {
            i = 41;
        }
        else if (c == '>') {
            i = 42;
        }
        else if (c == '%') {
            i = 40;
        }
        return i;
    }
    
    
}
