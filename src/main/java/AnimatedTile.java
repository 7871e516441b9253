/**
 * One animated cell of the item layer. frame indexes the sprite's tileanimations entry.
 */
public class AnimatedTile {

    short column, row;
    byte frame;

    public AnimatedTile(short column, short row) {
        this.column = column;
        this.row = row;
    }

    // steps one frame, wrapping at frames
    public final void update(short frames) {
        frame++;
        if (frame >= frames) {
            frame = 0;
        }
    }
}
