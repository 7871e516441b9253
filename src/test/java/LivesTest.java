/*
 * Checks how lives are lost while the real game thread runs whole levels: touching the zombie, a
 * cable on level 8, and three kinds of danger on level 7. It also covers the respawn after a loss
 * and game over at the last life. Most tests let frames pass and poll with waitFor, while the
 * cable-drawing and per-danger tests park the game thread and call the objects' own methods.
 * Sounds are counted from the printed "Playing" lines, and lives are read from the static field of
 * Game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Losing lives, respawn and game over, on the shipped level files. */
public class LivesTest extends Handset {

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void touchingTheZombieCostsALife() throws Exception {
        play(1);
        Object zombie = get(world(), "zombie");
        // Putting the hero on the zombie's own x and y makes them touch on the next frame.
        put(hero(), getInt(zombie, "x"), getInt(zombie, "y"));
        waitFor("thrown up", new Check() {
            public boolean ok() throws Exception {
                return getInt(hero(), "mode") == 5;
            }
        });
        // play(level) starts from the all-levels select, which gives ten lives, so one touch
        // leaves 9.
        assertEquals(9, getInt(cls("Game"), "lives"));
        assertEquals(1, plays("goodgrief"));
        assertTrue(flag(zombie, "frozen"));
        assertTrue(getInt(hero(), "vy") < 0);
        // Once he has been thrown up, state 5 follows, and by then he has fallen below y 96, past
        // the bottom wall of row 11.
        waitState(5);
        assertTrue(getInt(hero(), "y") > 12 * 8);
    }

    @Test
    public void aKeyRespawnsTheHeroFlashingWithTheLevelAsItWas() throws Exception {
        play(1);
        final Object hero = hero();
        int startX = getInt(hero, "x"), startY = getInt(hero, "y");
        // Collecting cell 1 before dying shows that a respawn keeps the cells already taken: the
        // list stays at 2 and fuelCollected stays at 1.
        Object cell = element(world(), "actors", 1);
        put(hero, getInt(cell, "x") - 1, getInt(cell, "y") - 2);
        frames(2);
        Object zombie = get(world(), "zombie");
        put(hero, getInt(zombie, "x"), getInt(zombie, "y"));
        waitState(5);
        key('5');
        waitLoaded();
        // On the loading screen after the key, he is already back at the position he started the
        // level from.
        assertEquals(startX, getInt(hero, "x"));
        assertEquals(startY, getInt(hero, "y"));
        key('5');
        waitState(3);
        frames(2);
        assertTrue(flag(hero, "timing") && flag(hero, "flashing"));
        assertFalse(flag(zombie, "frozen"));
        assertEquals(2, plays("theme"));
        assertEquals(2, size(world(), "actors"));
        assertEquals(1, getInt(hero, "fuelCollected"));
        // not hurt while flashing, for about 2 s
        put(hero, getInt(zombie, "x"), getInt(zombie, "y"));
        frames(3);
        assertFalse(flag(hero, "dying"));
        // He is still standing on the zombie, so waiting first for timing to clear and then for
        // dying shows that only the flashing kept him safe.
        waitFor("the end of flashing", new Check() {
            public boolean ok() throws Exception {
                return !flag(hero, "timing");
            }
        });
        waitFor("hurt again", new Check() {
            public boolean ok() throws Exception {
                return flag(hero, "dying");
            }
        });
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        play(1);
        set(cls("Game"), "lives", 1);
        Object zombie = get(world(), "zombie");
        put(hero(), getInt(zombie, "x"), getInt(zombie, "y"));
        waitState(12);
        frames(5);
        assertEquals(1, plays("laugh"));
        assertEquals(0, getInt(cls("Game"), "lives"));
        key('5');
        // '5' does not leave the game-over state, while -7 goes back to the menu; selecting item 0
        // and '1' then loads a new game.
        assertEquals(12, state());
        key(-7);
        waitState(0);
        select(0);
        key('1');
        waitLoaded();
    }

    @Test
    public void aCableStrikesAWalkingHeroButNotOneStandingStill() throws Exception {
        play(8);
        Object cable = element(world(), "hazards", 0);
        // He is put 14 pixels left of the cable on row 2. Standing still there for 30 frames, no
        // bolt flashes and the ten lives stay; once -4 makes him walk, the strike comes.
        put(hero(), getInt(cable, "x") - 14, 16);
        frames(30);
        assertFalse(flag(cable, "flashing"));
        assertEquals(10, getInt(cls("Game"), "lives"));
        key(-4);
        waitFor("struck", new Check() {
            public boolean ok() throws Exception {
                return getInt(hero(), "mode") == 5;
            }
        });
        assertEquals(9, getInt(cls("Game"), "lives"));
    }

    @Test
    public void aCableHurtsAndIsDrawnOnlyAlongItsBolt() throws Exception {
        play(8);
        park();
        Object cable = element(world(), "hazards", 0);
        int centerX = getInt(cable, "centerX");
        put(hero(), centerX - 3, 16);
        // touchesLine tests him against the line hanging from the cable's centre; at y 32, in the
        // room below the bolt's end, it no longer touches.
        assertTrue((Boolean) call(cable, "touchesLine"));
        // in the room under the bolt's end
        put(hero(), centerX - 3, 32);
        assertFalse((Boolean) call(cable, "touchesLine"));

        put(hero(), centerX - 15, 16);
        set(cable, "flashing", Boolean.TRUE);
        // the bolt hangs from the cable's middle, where touchesLine looks
        int bolt = pixel(render(world(), game()), centerX - getInt(cls("Level"), "cameraX"), 17);
        // The pixel at the cable's centre, moved into screen x by cameraX, at y 17 must be one of
        // the flash colours; the hero stands 15 pixels away so he does not cover it.
        int[] colours = (int[]) get(cable, "flashColors");
        boolean lit = false;
        for (int i = 0; i < colours.length; i++) {
            lit |= colours[i] == bolt;
        }
        assertTrue(Integer.toHexString(bolt), lit);
    }

    @Test
    public void eachDangerHurtsOnceAndLivesNeverGoBelowZero() throws Exception {
        play(7);
        park();
        Object hero = hero();
        // One of each kind on level 7: the zombie, the first enemy and the first trigger. The hero
        // is put on the bottom row of each, at its y plus h minus 8.
        Object[] dangers = {get(world(), "zombie"), element(world(), "enemies", 0), element(world(), "triggers", 0)};
        for (int i = 0; i < dangers.length; i++) {
            set(hero, "dying", Boolean.FALSE);
            set(game(), "nextAction", 3);
            put(hero, getInt(dangers[i], "x"), getInt(dangers[i], "y") + getInt(dangers[i], "h") - 8);
            call(hero, "update");
            assertTrue(flag(hero, "dying"));
            // nextAction 5 marks a life lost; setting it back to 3 and updating again shows that a
            // hero who is already dying asks for nothing more.
            assertEquals(5, getInt(game(), "nextAction"));
            // already dying: no second loss
            set(game(), "nextAction", 3);
            call(hero, "update");
            assertEquals(3, getInt(game(), "nextAction"));
        }
        set(cls("Game"), "lives", 0);
        // Calling loseLife at zero lives leaves them at 0, and no goodgrief has played in this
        // test, from this call or from the updates above.
        call(game(), "loseLife");
        assertEquals(0, getInt(cls("Game"), "lives"));
        assertEquals(0, plays("goodgrief"));
    }
}
