/*
 * Moves the hero one step per game frame and handles what follows from it. handleKey turns a key
 * into a new mode and velocity. update applies that motion against the layout grid through tileAt,
 * then checks fuel cells, deadly contacts and the exit. Horizontal motion goes through moveX,
 * vertical motion through fall, climbStep or the dying branch, and each snaps him to tile edges
 * when he meets something. Results leave through shared state: game.nextAction, game.state and
 * game.message, the level's actor list and the zombie's frozen flag.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The hero, PenfoldGame.player; one update per 100 ms frame. mode: 0 walking, 1 jumping, 2
 * climbing, 3 falling, 4 standing, 5 dying. Layout codes: 0 air, 4 ladder, 5 ladder top (stands
 * like floor, climbable down); any other non-zero code is solid.
 */
public class Game extends Sprite2 {

    static int lives;
    static short startX, startY;    // from his record in the level file

    /**
     * Pixels per frame. A jump rises 5+4+3+2+1 = 15 pixels before gravity turns it, just under two
     * 8-pixel tiles.
     */
    static final int WALK = 2, RUN = 4, CLIMB = 2, JUMP = -5, LONG_JUMP = 3, FALL_MAX = 6;

    /**
     * Starts standing, so he does not fall or animate before a key is pressed.
     */
    int mode = 4;
    int phase;
    byte vx, vy;
    long timer;
    boolean timing;                 // set for 2 s after a lost life: not hurt, flashing
    int countdown;
    /**
     * Pickup.update opens the exit once this reaches the level's specialCount.
     */
    int fuelCollected;
    int state;                      // 1 while at the shut exit, so its message shows once
    boolean visible = true;
    boolean flashing;
    int flashCount;
    /**
     * Set at the first deadly contact so that contact is handled only once.
     */
    boolean dying;

    public Game(PenfoldGame game) {
        super(game);
    }

    /**
     * With editor set this is a saved game and restores his motion. Otherwise it is a fresh level,
     * and his record's x and y become the start point.
     */
    public final void load(DataInputStream in, boolean editor) throws IOException {
        super.load(in, editor);
        if (editor) {
            mode = in.readByte();
            vx = in.readByte();
            vy = in.readByte();
            fuelCollected = in.readByte();
        } else {
            startX = x;
            startY = y;
            fuelCollected = 0;
            mode = 4;
            vx = vy = 0;
            dying = false;
            visible = true;
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeByte(mode);
        out.writeByte(vx);
        out.writeByte(vy);
        out.writeByte(fuelCollected);
    }

    // back at the start point; the game thread then runs restartAfterLoss
    public final void resetPosition() {
        mode = 0;
        vx = vy = 0;
        dying = false;
        visible = true;
        state = 0;
        setAnim(0);
        game.nextAction = 6;
    }

    /**
     * Walking against the current direction stops him, walking the same way doubles his speed, and
     * from standing or climbing he starts walking. For example, RIGHT gives vx 2, RIGHT again 4,
     * and LEFT then stops him.
     */
    public final void handleKey(int key) {
        // nothing steers him in the air or while dying
        if (mode == 1 || mode == 3 || mode == 5) {
            return;
        }
        int cx = x + w / 2;
        switch (key) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                int dir = (key == Canvas.LEFT) ? -1 : 1;
                if (mode == 0 && vx * dir < 0) {
                    // the opposite direction stops
                    vx = 0;
                    mode = 4;
                } else if (mode == 0) {
                    vx = (byte) (dir * RUN);
                } else {
                    vx = (byte) (dir * WALK);
                    mode = 0;
                }
                break;
            case Canvas.UP:
                // A ladder cell at his lowest pixel row means climb; anything else, even a wall,
                // means a plain jump.
                if (ladder(tileAt(cx, y + h - 1))) {
                    climb(-CLIMB);
                } else {
                    vy = JUMP;
                    mode = 1;
                }
                break;
            case Canvas.DOWN:
                // A ladder or ladder top just below his feet, or a ladder cell he already stands
                // in.
                if (ladder(tileAt(cx, y + h)) || tileAt(cx, y + h - 1) == 4) {
                    climb(CLIMB);
                }
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                // long jumps only from standing
                if (mode == 4) {
                    vx = (byte) ((key == Canvas.KEY_NUM1) ? -LONG_JUMP : LONG_JUMP);
                    vy = JUMP;
                    mode = 1;
                }
                break;
        }
    }

    public final void update() {
        flashing = timing;
        flashCount++;
        if (mode == 5) {
            // thrown up, he falls off the map through the tiles
            dying = true;
            PenfoldGame.world.zombie.frozen = true;
            x += vx;
            y += vy;
            gravity();
            if (y > Level.mapRows * Level.tileHeight) {
                visible = false;
                game.state = 5;
            }
            return;
        }
        // Ladder codes are non-zero, so they hold him up just like floor in the check below.
        if (mode == 2) {
            climbStep();
        } else {
            moveX();
            if (mode == 1 || mode == 3) {
                fall();
            } else if (tileAt(x, y + h) == 0 && tileAt(x + w - 1, y + h) == 0) {
                // no floor or ladder under him
                mode = 3;
                vy = 0;
            }
        }
        paused = (mode == 4);
        // Sequence 2 climbs, 1 faces left, 0 faces right; standing keeps the last facing.
        int anim = (mode == 2) ? 2 : (vx < 0) ? 1 : (vx > 0) ? 0 : animState;
        if (anim != animState) {
            setAnim(anim);
        }

        Level world = PenfoldGame.world;
        // Walks backwards so removing a collected cell does not skip the next one.
        for (int i = world.actors.size() - 1; i >= 0; i--) {
            Actor a = (Actor) world.actors.elementAt(i);
            if (a.type == 4 && touches(a)) {
                world.actors.removeElementAt(i);
                fuelCollected++;
                game.sounds.play("pickup");
            }
        }
        if (!timing && !dying && (touches(world.zombie) || touchesAny(world.enemies) || touchesAny(world.triggers))) {
            dying = true;
            world.zombie.frozen = true;
            game.nextAction = 5;
            return;
        }
        // Tested at his anchor point, which for hero's point {3, 7} is x+3, y+7.
        Pickup exit = world.findItemAt(x + anchor.x, y + anchor.y);
        if (exit == null) {
            state = 0;
        } else if (exit.open) {
            if (game.currentLevel == 8) {
                game.showWin();
            } else {
                game.state = 6;
            }
        } else if (state == 0) {
            // shut: say once per arrival how many fuel cells are still to collect
            state = 1;
            // With specialCount 3 and 1 cell collected, the message starts "2 fuel cells".
            game.message = new StringBuffer().append(world.specialCount - fuelCollected).append(" fuel cells+^to collect").toString();
            game.state = 20;
        }
    }

    private boolean touchesAny(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            if (touches((Sprite2) v.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    // layout code at a pixel; outside the map counts as solid
    static int tileAt(int px, int py) {
        if (px < 0 || py < 0 || px >= Level.mapColumns * Level.tileWidth || py >= Level.mapRows * Level.tileHeight) {
            return 1;
        }
        // Column-major: with 8-pixel tiles and 12 rows, pixel (20, 30) reads entry 2*12 + 3 = 27.
        return TileMap.tiles[(px / Level.tileWidth) * Level.mapRows + py / Level.tileHeight];
    }

    static boolean solid(int t) {
        // Ladders and ladder tops never block sideways motion or a rising head.
        return t != 0 && !ladder(t);
    }

    static boolean ladder(int t) {
        return t == 4 || t == 5;
    }

    private void gravity() {
        // Capping the fall at 6 pixels keeps it under an 8-pixel tile, so fall cannot jump his
        // feet past a floor row.
        if (vy < FALL_MAX) {
            vy++;
        }
    }

    private void climb(int dir) {
        // centred on the ladder's column
        x = (short) ((x + w / 2) / Level.tileWidth * Level.tileWidth + (Level.tileWidth - w) / 2);
        vx = 0;
        vy = (byte) dir;
        mode = 2;
    }

    private void climbStep() {
        int ny = y + vy;
        int feet = ny + h - 1;
        int t = tileAt(x + w / 2, feet);
        if (ladder(t)) {
            y = (short) ny;
        } else if (vy < 0) {
            // out at the top: stands on the ladder top
            y = (short) ((feet / Level.tileHeight + 1) * Level.tileHeight - h);
            mode = 4;
        } else if (t == 0) {
            y = (short) ny;
            vy = 0;
            mode = 3;
        } else {
            // down on the floor
            y = (short) (feet / Level.tileHeight * Level.tileHeight - h);
            mode = 4;
        }
    }

    private void moveX() {
        if (vx == 0) {
            return;
        }
        int nx = x + vx;
        int edge = (vx > 0) ? nx + w - 1 : nx;
        if (solid(tileAt(edge, y)) || solid(tileAt(edge, y + h - 1))) {
            // walls stop him
            nx = (vx > 0) ? edge / Level.tileWidth * Level.tileWidth - w : (edge / Level.tileWidth + 1) * Level.tileWidth;
            vx = 0;
            if (mode == 0) {
                mode = 4;
            }
        }
        x = (short) nx;
    }

    private void fall() {
        int ny = y + vy;
        if (vy < 0) {
            if (solid(tileAt(x, ny)) || solid(tileAt(x + w - 1, ny))) {
                // head against the ceiling
                ny = (ny / Level.tileHeight + 1) * Level.tileHeight;
                vy = 0;
            }
        } else {
            int feet = ny + h - 1;
            // Lands only when his feet enter a new tile row whose cell under either foot is
            // non-zero. From y 70, h 8 and vy 3, feet pass from row 9 into row 10, giving y = 72.
            if (feet / Level.tileHeight != (y + h - 1) / Level.tileHeight
                    && (tileAt(x, feet) != 0 || tileAt(x + w - 1, feet) != 0)) {
                // lands on floor or ladder
                y = (short) (feet / Level.tileHeight * Level.tileHeight - h);
                vx = vy = 0;
                mode = 4;
                return;
            }
        }
        y = (short) ny;
        gravity();
    }
}
