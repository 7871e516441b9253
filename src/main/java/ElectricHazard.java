/*
 * Draws a flickering two-pixel line hazard that hangs below the sprite and costs the player a life
 * on contact. load derives the line's top center and bottom from the sprite box and its saved
 * length in tiles. While the player is in range, update alternates 500 ms flashes with off periods
 * taken in turn from flashDurations. paint draws the line in a random color only while flashing
 * and runs the collision test there, so a hit registers only on painted frames.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ElectricHazard extends Sprite2 {
    byte length;
    boolean flashing;
    static final int[] flashColors = new int[]{0xFF88FF, 0xFF00FF, 0xBB00BB, 0x9900FF, 0xAA88FF, 0xCCAAFF};
    byte flashIndex = 0;
    static final long[] flashDurations = new long[]{500, 1000, 750, 750, 1500};
    long flashEnd;
    long nextFlash;
    byte sway;
    int centerX;
    int centerY;
    int bottom;

    public ElectricHazard(PenfoldGame g) {
        super(g);
        animState = 0;
    }

    public final void save(DataOutputStream d) throws IOException {
        super.save(d);
        d.writeByte(length);
    }

    public final void load(DataInputStream d, boolean editor) throws IOException {
        super.load(d, editor);

        length = d.readByte();
        // centerX sits one pixel left of the box center because paint draws a second line at
        // centerX + 1. With y 32, h 16, length 3 and a tile height of 16, centerY is 40 and bottom
        // is 88.
        centerX = x + (w / 2) - 1;
        centerY = y + (h / 2);

        bottom = centerY + (length * Level.tileHeight);
        if (repeats <= 0) {
            repeats = 1;
        }
    }

    public final void paint(Graphics g) {
        if (flashing) {
            int flash = Math.abs(game.random.nextInt() % flashColors.length);
            // The clip is reset to the whole screen so the line is not cut off by a clip left over
            // from earlier drawing.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(flashColors[flash]);
            int fx = centerX - Level.cameraX;
            int fy = centerY - Level.cameraY;
            int fy2 = bottom - Level.cameraY;
            g.drawLine(fx, fy, fx + sway, fy2);
            g.drawLine(fx + 1, fy, fx + 1 + sway, fy2);
            // Contact is tested while drawing, and costs a life only once the level is ready and
            // the player is not already dying.
            if (touchesLine() && game.levelReady && !game.player.dying) {
                game.loseLife();
            }
        }

        super.paint(g);

    }

    public final boolean touchesLine() {
        Game player = game.player;
        short px = player.x;
        short py = player.y;
        Rect boxes[] = player.hitboxes();
        for (int i = 0; i < boxes.length; i++) {
            Rect rect = boxes[i];
            int bx = px + rect.x;
            int by = py + rect.y;
            // The line counts as touched only while sway is zero, and only when a hitbox's top
            // lies between centerY and bottom and its horizontal span covers centerX.
            if ((centerY <= by && by <= bottom) && sway == 0 && (bx <= centerX && centerX <= bx + rect.w)) {
                return true;
            }
        }
        return false;
    }

    public final void update() {
        Game player = game.player;
        // If close enough to the player, flicker the lightning...
        if (player != null) {
            ticks++;
            // Range test: the horizontal distance from x must be under tileWidth times h, and the
            // player's y must lie strictly between the hazard's top and bottom. Outside this range
            // the flash state is left as it was.
            if ((Math.abs(player.x - x) < (Level.tileWidth * h)) && (player.y - y > 0) && (player.y < bottom)) {
                if (player.paused) {
                    flashing = false;
                } else {
                    long ms = System.currentTimeMillis();
                    if (flashing) {
                        long d = flashEnd - System.currentTimeMillis();
                        if (d < 0) {
                            flashing = false;
                            // The off period cycles through 500, 1000, 750, 750 and 1500 ms, then
                            // wraps back to the first.
                            nextFlash = ms + flashDurations[flashIndex];
                            flashIndex += 1;
                            flashIndex %= flashDurations.length;
                        }
                    } else {
                        if (ms > nextFlash) {
                            flashing = true;
                            flashEnd = ms + 500;
                            sway = 0;
                        }
                    }
                }
            }
        }
    }
}
