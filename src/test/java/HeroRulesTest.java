/*
 * Checks the hero's movement rules on level 1 by calling his handleKey and update directly while
 * the game thread is parked, so the test steps each frame itself and positions come out exact.
 * Each test places him with put, feeds one game action through keyed, then steps with
 * stepUntilStanding until he is standing again. It then compares his x, y, vx or mode with the map
 * in the class comment, where a pixel y is the row times 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The hero's rules the play jobs rest on, stepped frame by frame on level 1 with the game
 * thread parked:
 *  0 ########################
 *  2 #.E...............F....#
 *  3 ##################T#####   T ladder top, H ladder
 *  6 #..F.......Z......H....#
 *  7 #####T##################
 * 10 #P...H.............F...#
 * 11 ########################
 */
public class HeroRulesTest extends Handset {

    /**
     * These are MIDP Canvas game-action values, passed straight to handleKey rather than pressed
     * as keys; KEY_NUM3 is the code of '3', which starts a long jump.
     */
    static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, KEY_NUM3 = 51;

    Object hero;

    @Before
    public void setUp() throws Exception {
        play(1);
        // Parking right after the level starts means update runs only when the test calls it, so
        // no frame slips in between steps.
        park();
        hero = hero();
    }

    @After
    public void tearDown() throws Exception {
        stop();
    }

    void keyed(int key) throws Exception {
        call(hero, "handleKey", key);
    }

    // steps until he stands again (at most 60 frames) and returns the highest point (least y)
    int stepUntilStanding() throws Exception {
        int top = getInt(hero, "y");
        for (int i = 0; i < 60; i++) {
            call(hero, "update");
            top = Math.min(top, getInt(hero, "y"));
            // Mode 4 is standing; the 60-frame cap turns a hero who never lands into a failure
            // instead of a hang.
            if (getInt(hero, "mode") == 4) {
                return top;
            }
        }
        throw new AssertionError("still moving");
    }

    @Test
    public void wallsStopHim() throws Exception {
        put(hero, 12, 80);
        keyed(LEFT);
        stepUntilStanding();
        assertEquals(8, getInt(hero, "x"));
        assertEquals(0, getInt(hero, "vx"));
    }

    @Test
    public void theCeilingStopsAJumpAndTheFloorALanding() throws Exception {
        put(hero, 100, 16);
        keyed(UP);
        assertEquals(1, getInt(hero, "mode"));
        // Starting at y 16 (row 2), the jump stops with his top at 8, just under the wall of row
        // 0, and he lands back on 16.
        assertEquals("head against row 0", 8, stepUntilStanding());
        assertEquals(16, getInt(hero, "y"));
    }

    @Test
    public void withNothingUnderHimHeFallsAndLands() throws Exception {
        put(hero, 60, 34);
        call(hero, "update");
        assertEquals(3, getInt(hero, "mode"));
        stepUntilStanding();
        assertEquals(6 * 8, getInt(hero, "y"));
    }

    @Test
    public void upClimbsALadderToItsTopAndDownClimbsBack() throws Exception {
        put(hero, 41, 80);
        keyed(UP);
        assertEquals(2, getInt(hero, "mode"));
        stepUntilStanding();
        // The ladder's foot is at x 41 on row 10; climbing ends at 7 * 8 - 8 = 48, standing on the
        // ladder top in row 7, and climbing down brings him back to 80.
        assertEquals("on the ladder top", 7 * 8 - 8, getInt(hero, "y"));
        keyed(DOWN);
        assertEquals(2, getInt(hero, "mode"));
        stepUntilStanding();
        assertEquals(80, getInt(hero, "y"));
        put(hero, 60, 80);
        keyed(DOWN);
        assertEquals("no ladder: down does nothing", 4, getInt(hero, "mode"));
    }

    @Test
    public void longJumpsOnlyFromStanding() throws Exception {
        put(hero, 60, 80);
        keyed(KEY_NUM3);
        // From standing, KEY_NUM3 sets vx to 3 and carries him past x 80. Once he is walking
        // (RIGHT gives vx 2), the same key leaves mode 0 and vx 2 unchanged.
        assertEquals(3, getInt(hero, "vx"));
        stepUntilStanding();
        assertTrue(getInt(hero, "x") > 80);
        keyed(RIGHT);
        keyed(KEY_NUM3);
        assertEquals("walking: no long jump", 0, getInt(hero, "mode"));
        assertEquals(2, getInt(hero, "vx"));
    }
}
