import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An object of the level drawn from a SpriteSheet. The level-file record is the sheet id, x, y,
 * repeats and animState; the saved-game record (save, load with editor set) adds ticks.
 */
public class Sprite2 {

    PenfoldGame game;
    byte id;                    // SpriteSheet.id of its sheet
    SpriteSheet sheet;
    public short x, y;
    short w, h;                 // frame size
    byte repeats = 1;           // copies drawn side by side
    byte animState;
    int frame;
    int ticks;
    boolean dirty;
    Point anchor;               // the sheet's point for the current sequence (feet/centre)
    Point offset;               // the point the camera centres on
    boolean paused;             // shows frame 0

    public Sprite2(PenfoldGame game) {
        this.game = game;
    }

    public void load(DataInputStream in, boolean editor) throws IOException {
        id = in.readByte();
        x = in.readShort();
        y = in.readShort();
        repeats = in.readByte();
        animState = in.readByte();
        if (editor) {
            ticks = in.readInt();
        }
        // a copy, so each object animates alone
        sheet = Sprite.findAnimation(id).copy();
        w = sheet.frameWidths[sheet.sequences[0][0]];
        h = (short) sheet.image.getHeight();
        offset = new Point(w / 2, h / 2);
        setAnim(animState);
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeByte(id);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(repeats);
        out.writeByte(animState);
        out.writeInt(ticks);
    }

    public final void setAnim(int anim) {
        animState = (byte) anim;
        frame = 0;
        anchor = sheet.points[animState % sheet.points.length];
    }

    public void update() {
        ticks++;
    }

    public void paint(Graphics g) {
        // only the last copy drawn (updateMode 0) steps the frame
        int f = frame;
        for (int i = repeats - 1; i >= 0; i--) {
            int gx = x + i * w;
            frame = sheet.drawFrame(g, gx - Level.cameraX, y - Level.cameraY, gx, y, f, animState, paused, i);
        }
    }

    public final Rect[] hitboxes() {
        return sheet.hitboxes[animState % sheet.hitboxes.length];
    }

    // true when a hitbox of each overlaps
    public final boolean touches(Sprite2 s) {
        Rect[] mine = hitboxes();
        Rect[] theirs = s.hitboxes();
        for (int i = 0; i < mine.length; i++) {
            for (int j = 0; j < theirs.length; j++) {
                Rect a = mine[i];
                Rect b = theirs[j];
                if (x + a.x < s.x + b.x + b.w && s.x + b.x < x + a.x + a.w
                        && y + a.y < s.y + b.y + b.h && s.y + b.y < y + a.y + a.h) {
                    return true;
                }
            }
        }
        return false;
    }
}
