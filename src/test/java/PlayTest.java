/*
 * Plays levels through the running MIDlet from choosing one to its end. It covers the Play item
 * and the all-levels select, the loading screen, drawing and the camera, the hero's moves,
 * walkers, fuel cells, the exit and the end of level 8. Tests read and set the game's fields by
 * reflection and check pixels of the 96 by 65 image that render draws. Two tests use file RMS so
 * that the level unlocked by finishing level 1 is seen after a restart, and others call the text
 * wrapping and the sprite sheet loader directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Playing a level from the menu to its end, on the shipped level files. */
public class PlayTest extends Handset {

    /**
     * These are RGB colours expected at chosen screen points; pixel masks off alpha, so only the
     * low 24 bits are compared.
     */
    static final int WHITE = 0xffffff, CYAN = 0x00ffff, ZOMBIE = 0x80a080, WALL = 0x445588, LADDER = 0xaa7722,
            LIGHT_ON = 0xffff44, LIGHT_OFF = 0x664400, LIFE_ICON = 0xff4040, EXIT_SHUT = 0xc00000;

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void playShowsLevelsAchievedAndStartsOne() throws Exception {
        toMenu(false);
        select(0);
        // With empty stores only level 1 is open: '2' leaves the level list where it is, and -7
        // goes back to the menu. -5 on Play followed by '1' then starts level 1 with four lives.
        assertEquals(3, getInt(game(), "subScreen"));
        assertEquals(1, getInt(cls("PenfoldGame"), "maxLevel"));
        key('2');
        assertEquals(0, state());
        assertEquals(3, getInt(game(), "subScreen"));
        key(-7);
        assertEquals(0, getInt(game(), "subScreen"));
        key(-5);
        key('1');
        waitLoaded();
        assertEquals(1, getInt(game(), "currentLevel"));
        assertEquals(4, getInt(cls("Game"), "lives"));
    }

    @Test
    public void starOnHelpOpensAllLevelsWithTenLives() throws Exception {
        toMenu(false);
        select(2);
        // '*' on the help pages opens the all-levels select, subScreen 34, where a digit starts
        // that level with ten lives.
        key('*');
        assertEquals(34, getInt(game(), "subScreen"));
        key('8');
        waitLoaded();
        assertEquals(8, getInt(world(), "levelIndex"));
        assertEquals(10, getInt(cls("Game"), "lives"));
    }

    @Test
    public void loadingScreenCountsFuelCellsThenAnyKeyPlays() throws Exception {
        toMenu(false);
        select(0);
        key('1');
        waitLoaded();
        // specialCount minus fuelCollected is the number of cells still to collect, which is three
        // at the start of level 1.
        assertEquals(3, getInt(world(), "specialCount") - getInt(hero(), "fuelCollected"));
        key(-1);
        waitState(3);
    }

    @Test
    public void levelDrawsAndTheCameraFollowsTheHero() throws Exception {
        play(1);
        int[] px = render();
        // The expected colours are for the hero, a fuel cell, the zombie, a wall, a ladder and the
        // life icon, with the camera where the level starts.
        assertEquals(WHITE, pixel(px, 11, 52));
        assertEquals(CYAN, pixel(px, 27, 21));
        assertEquals(ZOMBIE, pixel(px, 91, 20));
        assertEquals(WALL, pixel(px, 50, 60));
        assertEquals(LADDER, pixel(px, 43, 40));
        assertEquals(LIFE_ICON, pixel(px, 6, 55));
        boolean on = false, off = false;
        Object zombie = get(world(), "zombie");
        int frame = getInt(zombie, "frame");
        boolean stepped = false;
        // The game keeps running between ten renders, long enough for the light to show both its
        // on and off colours and for the zombie's frame to change at least once.
        for (int i = 0; i < 10; i++) {
            int light = pixel(render(), 67, 36);
            on |= light == LIGHT_ON;
            off |= light == LIGHT_OFF;
            stepped |= getInt(zombie, "frame") != frame;
        }
        assertTrue("the light animates", on && off);
        assertTrue("sprites animate", stepped);

        // near the exit, top left: the camera stops at the map's edges
        put(hero(), 40, 16);
        frames(2);
        // Near the exit at the top left the camera stops at 0,0. At x 170 it stops at 24 * 8 - 96
        // = 96: the map's 192 pixels less the 96-pixel screen.
        assertEquals(0, getInt(cls("Level"), "cameraX"));
        assertEquals(0, getInt(cls("Level"), "cameraY"));
        px = render();
        assertEquals(WHITE, pixel(px, 42, 19));
        assertEquals(EXIT_SHUT, pixel(px, 18, 19));
        put(hero(), 170, 16);
        frames(2);
        assertEquals(24 * 8 - 96, getInt(cls("Level"), "cameraX"));
    }

    @Test
    public void heroWalksRunsStopsAndJumps() throws Exception {
        play(1);
        final Object hero = hero();
        int x = getInt(hero, "x");
        // -4 walks at vx 2, '6' runs at vx 4 and -3 brings him to standing mode 4. '2' then jumps
        // straight up, rising more than 10 pixels, and he lands on the same x and y.
        key(-4);
        frames(3);
        assertEquals(2, getInt(hero, "vx"));
        assertTrue(getInt(hero, "x") > x);
        key('6');
        frames(1);
        assertEquals(4, getInt(hero, "vx"));
        key(-3);
        frames(1);
        assertEquals(4, getInt(hero, "mode"));
        x = getInt(hero, "x");
        final int y = getInt(hero, "y");
        key('2');
        waitFor("the jump's top", new Check() {
            public boolean ok() throws Exception {
                return getInt(hero, "y") < y - 10;
            }
        });
        waitFor("landing", new Check() {
            public boolean ok() throws Exception {
                return getInt(hero, "mode") == 4;
            }
        });
        assertEquals(y, getInt(hero, "y"));
        assertEquals(x, getInt(hero, "x"));
    }

    @Test
    public void walkersPatrolAndTakeLadders() throws Exception {
        play(2);
        park();
        Object walker = element(world(), "triggers", 0);
        int y = getInt(walker, "y");
        int minX = 999, maxX = 0, minY = y, maxY = y;
        // 3000 updates with the game parked let the walker cover its whole patrol: its x must span
        // columns 1 to 26, and its y must move more than a row above and below where it began.
        for (int i = 0; i < 3000; i++) {
            call(walker, "update");
            minX = Math.min(minX, getInt(walker, "x"));
            maxX = Math.max(maxX, getInt(walker, "x"));
            minY = Math.min(minY, getInt(walker, "y"));
            maxY = Math.max(maxY, getInt(walker, "y"));
        }
        // its floor runs from column 1 to 26; ladders lead up and down from it
        assertTrue(minX <= 10 && maxX >= 26 * 8);
        assertTrue("climbs up", minY < y - 8);
        assertTrue("climbs down", maxY > y + 8);
    }

    @Test
    public void touchingAFuelCellCollectsIt() throws Exception {
        play(1);
        Object cell = element(world(), "actors", 1);
        // Put 2 pixels right of and above cell 1, he overlaps it. Three frames later it is gone
        // from actors, counted in fuelCollected, and no longer drawn at its screen point.
        put(hero(), getInt(cell, "x") + 2, getInt(cell, "y") - 2);
        frames(3);
        assertEquals(2, size(world(), "actors"));
        assertEquals(1, getInt(hero(), "fuelCollected"));
        assertTrue("a new clip, not the released theme", playing("pickup"));
        assertFalse("drawn no more", CYAN == pixel(render(), 27, 21));
    }

    @Test
    public void exitSaysWhatIsLeftThenOpensEndsTheLevelAndUnlocksTheNext() throws Exception {
        clearStores();
        play(1, true);
        final Object hero = hero();
        // x 17, y 16 is at the exit. With cells left the game shows state 20 with the number still
        // to collect; after -7 it stays in play for frames while he is still there.
        put(hero, 17, 16);
        waitState(20);
        assertEquals("3 fuel cells+^to collect", get(game(), "message"));
        key(-7);
        waitState(3);
        frames(3);
        assertEquals("once per arrival", 3, state());
        // collectAll puts him on each cell in turn. Back at the exit, state 6 ends the level, and
        // '5' loads level 2 and raises maxLevel to 2, which the file store keeps across the
        // restart.
        collectAll();
        put(hero, 17, 16);
        waitState(6);
        key('5');
        waitLoaded();
        assertEquals(2, getInt(game(), "currentLevel"));
        assertEquals(2, getInt(cls("PenfoldGame"), "maxLevel"));
        stop();

        toMenu(true);
        select(0);
        assertEquals(2, getInt(cls("PenfoldGame"), "maxLevel"));
        key('2');
        waitLoaded();
    }

    @Test
    public void messageLinesFitTheScreen() throws Exception {
        start(false);
        // wrapText of a long list of words must give several lines, and textWidth must find each
        // one narrower than the 96-pixel screen.
        Vector<?> lines = (Vector<?>) call(cls("PenfoldGame"), "wrapText", "a b c d e f g h i j k l m n o p");
        assertTrue(lines.size() > 1);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue((String) lines.elementAt(i), ((Integer) call(cls("PenfoldGame"), "textWidth", lines.elementAt(i))).intValue() < 96);
        }
    }

    @Test
    public void spriteSheetsReadAlikeFromAStreamThatGivesAByteAtATime() throws Exception {
        start(false);
        // This stream returns at most one byte per read, and each sheet loaded from it must have
        // the same sequences as the sheet the game loaded. The stream must also end right after
        // the last sheet.
        InputStream slow = new FilterInputStream(getClass().getResourceAsStream("/animations")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        DataInputStream in = new DataInputStream(slow);
        Object[] sheets = (Object[]) get(cls("Sprite"), "animations");
        assertEquals(sheets.length, in.readInt());
        for (int i = 0; i < sheets.length; i++) {
            Object sheet = cls("SpriteSheet").newInstance();
            call(sheet, "load", in);
            assertArrayEquals((byte[][]) get(sheets[i], "sequences"), (byte[][]) get(sheet, "sequences"));
        }
        assertEquals(-1, in.read());
    }

    @Test
    public void endingLevelEightShowsTheGameCompleteScreens() throws Exception {
        play(8);
        set(hero(), "fuelCollected", getInt(world(), "specialCount"));
        // With fuelCollected set to the level's count, the exit (the first item) opens by itself.
        // Stepping one pixel into it leads to state 13, where fadeLevel reaching 256 shows the
        // congratulations; '5' leaves the state as it is and -7 returns to the menu.
        final Object exit = element(world(), "items", 0);
        waitFor("the exit open", new Check() {
            public boolean ok() throws Exception {
                return flag(exit, "open");
            }
        });
        put(hero(), getInt(exit, "x") + 1, getInt(exit, "y"));
        waitState(13);
        waitFor("congratulations", new Check() {
            public boolean ok() throws Exception {
                return getInt(game(), "fadeLevel") >= 256;
            }
        });
        key('5');
        assertEquals(13, state());
        key(-7);
        waitState(0);
    }
}
