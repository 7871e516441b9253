/*
 * Moves a platform back and forth between two saved points, either vertically or horizontally.
 * load picks the axis from the coordinate the endpoints share and clamps the position into range.
 * On the vertical axis, update steps along y and reverses at the bounds. On the horizontal axis it
 * reads the tiles under the platform each tick and either follows tiles 4 and 5 vertically, jumps
 * onto such a column, or slides along x; waiting, forward and waitTimer carry that state across
 * ticks.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MovingPlatform extends Sprite2 {

    int axis;
    short minPos;
    short maxPos;

    byte platformType;

    byte speed = 1;     // Pixels moved per update
    byte step = 1;

    Point startPoint;
    Point endPoint;

    public byte direction = 1;
    boolean waiting = false;
    boolean forward = true;
    int waitTimer = 0;

    public MovingPlatform(PenfoldGame g) {
        super(g);
    }

    public final void save(DataOutputStream d) throws IOException {
        super.save(d);
        d.writeByte(platformType);
        d.writeByte(speed);
        d.writeByte(step);
        d.writeInt(startPoint.x);
        d.writeInt(startPoint.y);
        d.writeInt(endPoint.x);
        d.writeInt(endPoint.y);

        d.writeByte(axis);
        d.writeByte(direction);
        d.writeShort(minPos);
        d.writeShort(maxPos);
        d.writeBoolean(waiting);
        d.writeBoolean(forward);
        d.writeInt(waitTimer);
    }

    // Load saved level data
    public final void load(DataInputStream d, boolean editor) throws IOException {
        super.load(d, editor);
        platformType = d.readByte();
        speed = d.readByte();
        step = d.readByte();
        startPoint = new Point(d);
        endPoint = new Point(d);
        // Outside the editor only the endpoints are read and the runtime state is derived from
        // them; in the editor the state written by save is read back as well.
        if (!editor) {
            // A shared x means vertical travel between the two y values, so with start (40,16) and
            // end (40,96) a platform at y 120 is clamped to 96. Endpoints sharing neither
            // coordinate leave axis and bounds unchanged.
            if (startPoint.x == endPoint.x) {
                axis = 0;
                startPoint.x = endPoint.x = x;
                minPos = startPoint.y;
                maxPos = endPoint.y;
                if (y < minPos) {
                    y = minPos;
                } else if (y > maxPos) {
                    y = maxPos;
                }
            } else if (startPoint.y == endPoint.y) {
                axis = 1;
                startPoint.y = endPoint.y = y;
                minPos = startPoint.x;
                maxPos = endPoint.x;
                if (x < minPos) {
                    x = minPos;
                } else if (x > maxPos) {
                    x = maxPos;
                }
            }
        } else {
            axis = d.readByte();
            direction = d.readByte();
            minPos = d.readShort();
            maxPos = d.readShort();
            waiting = d.readBoolean();
            forward = d.readBoolean();
            waitTimer = d.readInt();
        }
        dirty = false;
        setAnim(animState);
    }

    public final void update() {

        ticks++;

        if (waitTimer > 0) {
            waitTimer--;
        }
        if (axis == 0) {
            // Moving Up or Down
            y += (direction * step);
            // The overshooting step is kept: with maxPos 50 and step 2, y reaches 52 before the
            // reversal brings it back to 50.
            if (y < minPos || y > maxPos) {
                direction = (byte) -direction;
                animState = 2;
                setAnim(animState);
                ticks = 0;
            }
        } else {
            // Tiles are stored column by column, so idx is col times mapRows plus row. Here row is
            // the cell below the anchor point, held to the last map row, and t2 is the cell the
            // anchor itself is in.
            int col = (anchor.x + x) / Level.tileWidth;
            int row = Math.min(((anchor.y + y) / Level.tileHeight) + 1, Level.mapRows - 1);
            int idx = (col * Level.mapRows) + row;
            byte t = TileMap.tiles[idx];
            byte t2 = -1;

            if (row > 0) {
                t2 = TileMap.tiles[idx - 1];
            }

            if (t == 4) {
                turnIfBlocked(col, row);
            } else if (t == 5 || t2 == 4) {
                // Once a vertical excursion has drifted more than a tile from the start y, forward
                // flips so the platform heads back.
                if (waiting && Math.abs(y - startPoint.y) > Level.tileHeight) {
                    forward = !forward;
                    y += (forward ? this.speed : -this.speed);
                } else {
                    // Jumps happen at random, roughly one tick in tileWidth / speed (about 1 in 16
                    // with tile width 16 and speed 1), and only when the platform is not waiting
                    // and the cool-down has run out.
                    if (!waiting && waitTimer == 0 && Math.abs(game.random.nextInt() % (Level.tileWidth / this.speed)) == 0) {
                        if (t2 == 4) {
                            y -= Level.tileHeight / 2;
                        }
                        jumpToCell(col, row);
                    } else {
                        moveHorizontal();
                    }
                }
            } else if (Math.abs(y - startPoint.y) > Level.tileHeight) {
                forward = !forward;
                y += (forward ? this.speed : -this.speed);
            } else {
                moveHorizontal();
            }
        }
    }

    public final void turnIfBlocked(int col, int row) {
        // Probes one speed step ahead; if that cell is tile 0 it falls back to the cell just below
        // the current y. The platform moves only when the probed tile is 4 or 5, and otherwise
        // just flips forward for this tick.
        short newY = (short) (y + (forward ? speed : -speed));
        col = (anchor.x + x) / Level.tileWidth;
        row = ((anchor.y + newY) / Level.tileHeight);
        int idx = (col * Level.mapRows) + row;
        byte t = TileMap.tiles[idx];

        if (t == 0) {
            row = (anchor.y + y + 1) / Level.tileHeight;
            idx = (col * Level.mapRows) + row;
            t = TileMap.tiles[idx];
        }

        // Reverse unless the tile at the new position is 4 or 5
        if (t != 5 && t != 4) {
            forward = !forward;
        } else {
            y = newY;
        }
    }

    public final void jumpToCell(int col, int row) {
        waiting = true;
        int idx = (col * Level.mapRows) + row + 1;
        forward = row < Level.mapRows - 1 && TileMap.tiles[idx] == 4;
        // Centers the anchor in the column: with tile width 16 and col 3, x is 56 minus anchor.x.
        x = (short) (((Level.tileWidth * ((col * 2) + 1)) / 2) - anchor.x);
        y += (forward ? Level.tileHeight / 2 : -Level.tileHeight / 2);
        animState = 2;
        ticks = 0;
    }

    public final void moveHorizontal() {
        if (waiting) {
            // Wait for three blocks before checking again.
            waitTimer = ((Level.tileWidth * 3) / speed);
            waiting = false;
            animState = (byte) ((direction == -1) ? 1 : 0);
        }
        x += direction * speed;
        y = startPoint.y;
        if (x < minPos || x > maxPos) {
            direction = (byte) -direction;
            animState = (animState == 0) ? (byte) 1 : (byte) 0;
            setAnim(animState);
            ticks = 0;
        }
    }
}
