/*
 * Tests pausing, saving and continuing through the Handset helpers: pause from a key and from
 * hiding the display, saving on exit and on close, continuing from the saved record, and a
 * byte-level save and load round trip for each object kind. Each test starts a level with play,
 * sends keys and steps frames, then reads game fields by reflection and compares them. tearDown
 * stops the handset after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Pausing, saving and continuing a game. */
public class SaveTest extends Handset {

    /**
     * Runs after every test, failing ones included, so a running game does not carry into the next
     * test.
     */
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /**
     * Holds the first key for the given number of frames, then sends the second key and steps one
     * frame so it takes effect before the caller reads positions.
     */
    static void walkRight(int frames) throws Exception {
        key(-4);
        frames(frames);
        key(-3);
        frames(1);
    }

    /**
     * Calls Level's static readRecord by reflection; the tests read a null result as nothing saved
     * in that record.
     */
    static byte[] record(String store, int n) throws Exception {
        return (byte[]) call(cls("Level"), "readRecord", store, n);
    }

    @Test
    public void rightSoftKeyPausesAndLeftResumes() throws Exception {
        play(1);
        call(sounds(), "play", "theme");
        key(-7);
        waitState(11);
        frames(3);
        assertFalse(playing("theme"));
        int x = getInt(hero(), "x");
        key(-4);
        frames(3);
        assertEquals("still while paused", x, getInt(hero(), "x"));
        // hidden and shown again, it stays paused
        access().pauseApp();
        access().startApp();
        assertEquals(11, state());
        key(-6);
        waitState(3);
        key(-4);
        frames(3);
        // After resuming, the same key held for three frames gives the hero a speed of 2, so input
        // is live again.
        assertEquals(2, getInt(hero(), "vx"));
    }

    @Test
    public void hidingTheGamePausesItAndShowingReturnsToTheScreenLeft() throws Exception {
        play(1);
        access().pauseApp();
        assertEquals(11, state());
        access().startApp();
        frames(3);
        assertEquals(3, state());

        // Putting a Form on the display hides the game canvas, as another screen taking over
        // would; showing the game again must bring back state 3.
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("call"));
        frames(3);
        assertEquals(11, state());
        display.setCurrent((javax.microedition.lcdui.Displayable) game());
        frames(3);
        assertEquals(3, state());
    }

    @Test
    public void exitFromPauseSavesAndLeavesTheCursorOnExit() throws Exception {
        play(2);
        key(-7);
        waitState(11);
        key(-7);
        waitState(18);
        // The game passes through state 18 before reaching 0, and by then the first byte of record
        // 1 holds the level played, 2.
        waitState(0);
        assertEquals(5, getInt(game(), "menuIndex"));
        assertEquals(2, record("DM", 1)[0]);
        assertNotNull(record("DM", 2));
    }

    @Test
    public void continueResumesTheSavedLevelWithThreeLives() throws Exception {
        play(8);
        Object cell = element(world(), "actors", 0);
        // Places the hero just left of and above the first actor so the walk reaches it; after
        // continuing, the checks expect one fuel collected and one actor fewer than specialCount.
        put(hero(), getInt(cell, "x") - 1, getInt(cell, "y") - 2);
        frames(3);
        walkRight(4);
        key(-7);
        waitState(11);
        // These values are taken while paused and must match exactly after the reload.
        int x = getInt(hero(), "x"), y = getInt(hero(), "y");
        int walkerX = getInt(element(world(), "triggers", 0), "x");
        int cables = size(world(), "hazards");
        key(-7);
        waitState(0);

        select(1);
        waitLoaded();
        assertEquals(8, getInt(world(), "levelIndex"));
        assertEquals(3, getInt(cls("Game"), "lives"));
        assertEquals(x, getInt(hero(), "x"));
        assertEquals(y, getInt(hero(), "y"));
        assertEquals(1, getInt(hero(), "fuelCollected"));
        assertEquals(getInt(world(), "specialCount") - 1, size(world(), "actors"));
        assertEquals(walkerX, getInt(element(world(), "triggers", 0), "x"));
        assertEquals(cables, size(world(), "hazards"));
        key('5');
        waitState(3);

        // play goes on to the level's end
        collectAll();
        Object exit = element(world(), "items", 0);
        frames(2);
        // The first item is the level's exit here; standing one pixel right of it should move the
        // game on to state 13.
        put(hero(), getInt(exit, "x") + 1, getInt(exit, "y"));
        waitState(13);
    }

    @Test
    public void continueWithNoSavedGameStartsLevelOne() throws Exception {
        toMenu(false);
        assertNull(record("DM", 1));
        select(1);
        waitLoaded();
        assertEquals(1, getInt(game(), "currentLevel"));
        assertEquals(3, getInt(cls("Game"), "lives"));
    }

    @Test
    public void closingDuringALevelSavesItForContinue() throws Exception {
        clearStores();
        // stop acts as closing the game, and the x read before it must come back when continuing
        // from the menu.
        play(2, true);
        walkRight(5);
        int x = getInt(hero(), "x");
        stop();

        toMenu(true);
        select(1);
        waitLoaded();
        assertEquals(2, getInt(game(), "currentLevel"));
        assertEquals(x, getInt(hero(), "x"));
    }

    static byte[] saved(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Pickup objects write through write and others through save, both into a DataOutputStream
        // over a byte array.
        call(o, o.getClass().getName().equals("Pickup") ? "write" : "save", new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void everyObjectKindReadsBackExactlyWhatItSaved() throws Exception {
        play(8);
        walkRight(3);
        park();
        Object[] objects = {hero(), get(world(), "zombie"), element(world(), "triggers", 0), element(world(), "hazards", 0),
            element(world(), "items", 0)};
        for (int i = 0; i < objects.length; i++) {
            Class<?> c = objects[i].getClass();
            byte[] bytes = saved(objects[i]);
            // Pickup is built with no arguments, the other kinds with the game as their
            // PenfoldGame argument.
            Object copy = c.getName().equals("Pickup") ? c.newInstance() : c.getConstructor(cls("PenfoldGame")).newInstance(game());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            call(copy, "load", in, Boolean.TRUE);
            // Zero bytes left means load read all that was saved, and re-saving the copy must give
            // the same bytes.
            assertEquals(c.getName() + " read it all", 0, in.available());
            assertArrayEquals(c.getName(), bytes, saved(copy));
        }
    }
}
