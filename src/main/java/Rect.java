/**
 * A hitbox in pixels, its x and y measured from its sprite's position.
 */
public class Rect {

    public short x, y, w, h;
}
