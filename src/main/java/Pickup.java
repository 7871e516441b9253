import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level's exit door (on level 8 the exit with the potion). It opens once the hero has
 * collected all the level's fuel cells. Its sheet holds sequence 0 shut and 1 open.
 */
public class Pickup {

    byte id;
    short x, y;
    boolean open;
    SpriteSheet sheet;

    public Pickup() {
    }

    public final void load(DataInputStream in, boolean editor) throws IOException {
        id = in.readByte();
        x = in.readShort();
        y = in.readShort();
        if (editor) {
            open = in.readBoolean();
        }
        sheet = Sprite.findAnimation(id);
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(id);
        out.writeShort(x);
        out.writeShort(y);
        out.writeBoolean(open);
    }

    public final boolean isAt(int px, int py) {
        return px >= x && px < x + sheet.frameWidths[0] && py >= y && py < y + sheet.image.getHeight();
    }

    public final void update() {
        if (Level.game.player.fuelCollected >= PenfoldGame.world.specialCount) {
            open = true;
        }
    }

    public final void paint(Graphics g) {
        sheet.drawFrame(g, x - Level.cameraX, y - Level.cameraY, x, y, 0, (byte) (open ? 1 : 0), false, 1);
    }
}
