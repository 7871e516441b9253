import java.io.DataInputStream;
import java.io.IOException;

public class Point {

    public short x, y;

    public Point(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    // reads the two ints that MovingPlatform.save writes
    public Point(DataInputStream in) throws IOException {
        this(in.readInt(), in.readInt());
    }
}
