import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Enemies and other actors of a level. type 3 is the level's zombie (deadly to touch, kept
 * in Level.zombie), type 4 a fuel cell (counted in Level.specialCount).
 */
public class Actor extends Sprite2 {

    byte type;
    boolean frozen;     // shows a still frame

    public Actor(PenfoldGame game) {
        super(game);
    }

    public final void load(DataInputStream in, boolean editor) throws IOException {
        super.load(in, editor);
        type = in.readByte();
        if (editor) {
            frozen = in.readBoolean();
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeByte(type);
        out.writeBoolean(frozen);
    }

    public final void paint(Graphics g) {
        paused = frozen;
        super.paint(g);
    }
}
