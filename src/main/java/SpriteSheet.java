/*
 * Holds one strip image cut into frames of varying width, plus animation sequences of frame
 * indices with per-sequence hitboxes and points, all read from a stream by load. drawFrame picks a
 * frame index from a sequence and clips the graphics to that frame's width. It shifts the strip
 * left by the widths of all earlier frames, then advances the animation on its tick counter and
 * returns the new frame number for the caller to keep.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public int tickCounter = 0;
    public byte id;
    public int frameDelay;
    public byte[][] sequences;
    public Rect[][] hitboxes;
    Point[] points;
    byte[] spare;
    byte[] frameWidths;
    byte[] frameOffsets;
    String imagePath;
    Image image;

    public final SpriteSheet copy() {
        // The arrays and image are shared by reference; only tickCounter and the scalar fields
        // belong to each copy, so each copy times its animation separately.
        SpriteSheet s = new SpriteSheet();
        s.id = id;
        s.hitboxes = hitboxes;
        s.points = points;
        s.spare = spare;
        s.sequences = sequences;
        s.frameWidths = frameWidths;
        s.frameOffsets = frameOffsets;
        s.frameDelay = frameDelay;
        s.tickCounter = tickCounter;
        s.imagePath = imagePath;
        s.image = image;
        return s;
    }

    public final int drawFrame(Graphics g, int dx, int dy, int gx, int gy, int frame, byte anim, boolean paused, int updateMode) {
        // Out-of-range inputs wrap: with 3 sequences, anim 4 selects sequence 1.
        anim = (byte) (anim % sequences.length);
        frame = frame % sequences[anim].length;
        byte index = sequences[anim][frame];
        int width = frameWidths[index];
        int right = gx + width;
        int height = image.getHeight();
        int bottom = gy + height;

        // gx and gy are world coordinates tested against the camera rectangle, while dx and dy are
        // the screen position to draw at.
        boolean visible = (gx < Level.cameraX + GameCanvas.screenWidth) && (right >= Level.cameraX) && (gy < Level.cameraY + GameCanvas.screenHeight) && (bottom >= Level.cameraY);

        if (visible) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(dx, dy, width, height);
            g.drawImage(image, dx - offsetOf(index), dy, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        // Only mode 0 advances the animation. The frame moves on once every frameDelay calls and
        // wraps to 0 after the last frame, and pausing resets it to 0.
        if (updateMode == 0) {
            tickCounter++;
            tickCounter %= frameDelay;
            if (paused) {
                frame = 0;
            } else if ((tickCounter == 0)) {
                if (frame < sequences[anim].length - 1) {
                    frame += 1;
                } else {
                    frame = 0;
                }
            }
        }
        return frame;
    }

    public final int offsetOf(int index) {
        // Widths 8, 12 and 10 give an offset of 20 for index 2.
        int offset = 0;
        for (int k = 0; k < index; k++) {
            offset += frameWidths[k];
        }
        return offset;
    }

    public final void load(DataInputStream d) {
        try {
            id = d.readByte();
            imagePath = d.readUTF();
            image = Image.createImage("/" + imagePath);
            frameDelay = d.readInt();
            byte count = d.readByte();
            if (count > 0) {
                frameWidths = new byte[count];
                frameOffsets = new byte[count];
                for (int i = 0; i < count; i++) {
                    frameWidths[i] = d.readByte();
                    if (i > 0) {
                        // Each offset adds the frame's own width to the previous offset, so widths
                        // 8, 12 and 10 give 0, 12 and 22.
                        frameOffsets[i] = (byte) (frameOffsets[i - 1] + frameWidths[i]);
                    } else {
                        frameOffsets[i] = 0;
                    }
                }
            }
            count = d.readByte();
            if (count > 0) {
                sequences = new byte[count][];
                points = new Point[count];
                hitboxes = new Rect[count][];
                // Each sequence is stored as a point (two ints), a byte count of hitboxes each
                // given as four ints narrowed to short, then a byte length followed by the frame
                // indices.
                for (int i = 0; i < count; i++) {
                    points[i] = new Point(d.readInt(), d.readInt());
                    byte b = d.readByte();
                    hitboxes[i] = new Rect[b];
                    for (int j = 0; j < b; j++) {
                        hitboxes[i][j] = new Rect();
                        hitboxes[i][j].x = (short) d.readInt();
                        hitboxes[i][j].y = (short) d.readInt();
                        hitboxes[i][j].w = (short) d.readInt();
                        hitboxes[i][j].h = (short) d.readInt();
                    }
                    b = d.readByte();
                    sequences[i] = new byte[b];
                    d.readFully(sequences[i]);
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
