/*
 * Drives the menu through real key presses on the running MIDlet: the start sequence of credits,
 * splash and static screen, stepping through the menu items, and the help, credits, sound and exit
 * items. Each step waits for a game state, or reads subScreen, menuIndex and controlsPage by
 * reflection. The sound test uses file RMS, so the setting made in one run is read back after a
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the menu and its jobs, as GameMIDlet runs in the Headless host. */
public class MenuTest extends Handset {

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void startShowsCreditsSplashStaticThenMenu() throws Exception {
        // Straight after start the game is in state 1 on credit page 0 with the theme playing. It
        // then moves to page 1, the splash (2), the static screen (17) and the menu (0).
        start(false);
        assertEquals(1, state());
        assertEquals(0, getInt(cls("PenfoldGame"), "creditPage"));
        assertTrue("theme asked for", playing("theme"));
        waitFor("credits page 2", new Check() {
            public boolean ok() throws Exception {
                return getInt(cls("PenfoldGame"), "creditPage") == 1;
            }
        });
        waitState(2);
        waitState(17);
        waitState(0);
        assertEquals(0, getInt(game(), "subScreen"));
    }

    @Test
    public void menuStepsThroughSixItemsWithWrapAround() throws Exception {
        toMenu(false);
        int[] forward = {-4, -1, '2', '6'};
        int[] back = {-3, -2, '4', '8'};
        for (int i = 0; i < forward.length; i++) {
            // Each menu step shows the static screen before coming back to state 0, so state 17 is
            // already there when the key has been handled.
            key(forward[i]);
            assertEquals(17, state());
            waitState(0);
            assertEquals(i + 1, getInt(game(), "menuIndex"));
        }
        for (int i = 0; i < back.length; i++) {
            key(back[i]);
            waitState(0);
            assertEquals(3 - i, getInt(game(), "menuIndex"));
        }
        // From index 0, -3 wraps back to the last item, 5, and -4 from 5 wraps to 0, so there are
        // six items.
        key(-3);
        waitState(0);
        assertEquals(5, getInt(game(), "menuIndex"));
        key(-4);
        waitState(0);
        assertEquals(0, getInt(game(), "menuIndex"));
    }

    @Test
    public void helpPagesStepAndWrapThenBack() throws Exception {
        toMenu(false);
        select(2);
        assertEquals(35, getInt(game(), "subScreen"));
        // Each of these eight keys steps one help page forward, so after the eighth the page index
        // wraps from 7 back to 0.
        int[] keys = {'5', -5, -6, -1, '0', '9', '3', -4};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals((i + 1) % 8, getInt(game(), "controlsPage"));
        }
        key(-7);
        assertEquals(0, getInt(game(), "subScreen"));
    }

    @Test
    public void creditsShowUntilAnyKey() throws Exception {
        toMenu(false);
        select(3);
        assertEquals(32, getInt(game(), "subScreen"));
        key('7');
        assertEquals(0, getInt(game(), "subScreen"));
    }

    @Test
    public void soundTogglesThemeAndIsKeptForTheNextStart() throws Exception {
        // Clearing the stores first makes soundEnabled start at 1 whatever an earlier run saved;
        // the first -7 then turns it and the theme off.
        clearStores();
        toMenu(true);
        select(4);
        assertEquals(33, getInt(game(), "subScreen"));
        key(-7);
        assertEquals(0, getInt(cls("SoundPlayer"), "soundEnabled"));
        assertFalse(playing("theme"));
        key(-7);
        assertEquals(1, getInt(cls("SoundPlayer"), "soundEnabled"));
        assertTrue(playing("theme"));
        key('5');
        key(-6);
        assertEquals(0, getInt(game(), "subScreen"));
        stop();

        start(true);
        // The restart reads 0 from the file store, so the setting in force when the sound screen
        // was left outlives the MIDlet.
        assertEquals(0, getInt(cls("SoundPlayer"), "soundEnabled"));
        assertFalse(playing("theme"));
    }

    @Test
    public void exitShowsCreditsThenDestroysTheMidlet() throws Exception {
        toMenu(false);
        final Object game = game();
        select(5);
        // Exit goes back to the credits state 1 first; after that the MIDlet is destroyed and the
        // game object's stopped flag is set.
        assertEquals(1, state());
        waitFor("the MIDlet destroyed", new Check() {
            public boolean ok() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertTrue(flag(game, "stopped"));
    }
}
