/*
 * Runs a game's screen flow as an integer state machine shared by a background loop thread and the
 * key and paint callbacks. run() advances timed screens and paces play at 100 ms per frame,
 * keyPressed() moves between menu, level, pause and end states, and I(Graphics) draws whichever
 * state is current. A level starts through B(), which paints a load screen, builds or resets the
 * game objects and raises the saved highest level. Text uses a bitmap font: wrap() breaks
 * '^'-separated text into lines that fit the width, and drawString/drawLines blit each glyph
 * through a clip window. Z() must be called to start the loop thread.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that Z() can run the loop in run() on its own thread.
 */
public final class F extends I implements Runnable {

	// ==== Fonts ====
	public static byte spaceWidth = 6;       // space character width
    /**
     * Loaded once from "fnt" by the constructor or lazily by drawString; each glyph is a
     * horizontal slice of this strip, located through the offsets in I.J.
     */
    public static Image fontImage;           // font bitmap image
    /**
     * drawLines spaces rows by this height and drawString clips each glyph to it; only the
     * constructor sets it, so an instance must exist before glyphs are drawn at full height.
     */
    public static short fontHeight;          // font character height

    /**
     * Strip for drawSmallText, loaded in the static initialiser; its glyphs are fixed 4 px cells
     * starting at character code 32.
     */
    public static Image smallFont = G.Z("sfnt"); // small font image

    public static Object lock = new Object();

    // ==== Application State ====
    GameMIDlet midlet;
    /**
     * Images loaded lazily by the painter are kept once read; splashImage is also drawn behind the
     * menu and the transition screen.
     */
    Image splashImage, iconImage, logoImage, staticImage, menuImage;
    /**
     * Wrapped once in the constructor and redrawn unchanged on every paint of state 1.
     */
    Vector creditLines;                      // wrapped credit text for state 1
    /**
     * Chooses the sign of level.C in loseLife.
     */
    Random random = new Random();

    /**
     * Mutable application state variables:
     *   state        — current display state (paint/key handling use this)
     *   prevState    — state before pause (for resume)
     *   nextState    — next state to transition to (after the licence screen)
     *   menuMode     — current menu variant (0=main, 3=levels, 32-35 sub-screens)
     *   menuIndex    — highlighted item index in main menu
     *   menuCount    — total menu items
     */
    int state = 1;          // initial display state
    /**
     * Written by pause() and by the in-game pause key; resume() restores state from it.
     */
    int prevState = 1;      // state to return to after pause
    /**
     * Read by run()'s state 1 timer: 2 leads to the splash, while the menu's exit item sets 16 so
     * the licence screen is followed by shutdown.
     */
    int nextState = 2;      // next state after the licence screen
    /**
     * Sub-screen of state 0; keyPressed and the painter switch on it, and any value other than 3,
     * 32, 33, 34 and 35 is handled as the main menu.
     */
    int menuMode = 0;       // main menu mode
    int menuIndex = 0;      // selected menu item
    /**
     * Must equal menuLabels.length, because menuIndex wraps modulo this value and then indexes
     * menuLabels.
     */
    int menuCount = 6;      // number of menu items

    // Menu label strings
    static final String[] menuLabels = {"<play>", "<continue>", "<ooh help!>", "<credits>", "<sound>", "<exit>"};

    // Help pages, one shown at a time
    static final String[][] helpPages = {{"^Controls", "", "4, Left Arrow - run left", "6, Right Arrow - run right",
            "2, Up Arrow - jump/climb ladder", "8, Down Arrow - climb ladder", "1 - Long Jump Left",
            "3 - Long Jump Right", "Right soft key - Pause Game"},
            {"^Notes", "", "Left and Right have 2 speeds", "Stop, and Run!", "Press opposite direction", "to stop",
            "Any level completed", "can be replayed from", "the resume game menu"},
            {"^Penfold's Peril", "", "DM HQ has been sabotaged", "by the Baron and Penfold has",
            "been turned into a Zombie.", "You must work your way through", "the 8 Levels of DM HQ to",
            "reach the Exit where there", "is a Potion to cure", "Penfold."},
            {"", "On each level there are Fuel", "cells to power up the exit doors.", "Collect all the fuel cells to",
            "move from one Level to the next.", "Beware Zombie Penfold and Mad", "Jock McPosty and his evil twin",
            "Madder Jock McPosty as well as", "various hazards on the way.", "", "Good Luck!"}};
    /**
     * Index into helpPages, advanced on the help screen and wrapped modulo the page count.
     */
    byte helpPage = 0;                       // current help page

    /**
     * game — reference to the current game engine
     * Set to null when not playing (level select menu, game over, etc.)
     * Created by B() → new E(...)
     * playing — true when actively playing a level
     */
    public static E game;
    /**
     * Cleared by B() and loseLife, set by resumeLevel.
     */
    public boolean playing = true;

    /**
     * Set by B(); a key on the level-complete screen compares it with 8 to choose between the next
     * level and the ending.
     */
    public int currentLevel;                 // current level number (1-based)

    // Credits text shown in state 1
    static final String[] creditTexts = {
            "Based on the Northwind Media TV programme DangerMouse^$2003^Brookfield Studios^Productions Ltd^Licensed by Northwind Media Licensing Worldwide^+",
            "DangerMouse^$1981^Brookfield Studios^Prod Ltd^Licensed by Northwind Media Licensing Worldwide^+"
    };

    // Messages shown after losing a life
    static final String[] loseMessages = {"Good Grief!^+^Penfold could do^better than that!^+^",
            "Cor Chief!^+^Be Careful!^+^", "You Fiend!^+^Im only doing this because Im allergic to sudden death^+^"};

    // ==== Level System ====
    /**
     * level — the level (L instance), created in the constructor
     * B() calls L.Z() to reset it when a level is retried
     */
    public L level = null;

    /**
     * Checked once per frame in state 3: 6 runs resumeLevel, 5 runs loseLife, and both set it back
     * to 3 so each request is applied only once.
     */
    int pendingAction = 3;
    /**
     * Loaded from the "DMMAX" record in the constructor and raised by one in B() when a higher
     * level starts; the level-select screen lists levels 1 to this value.
     */
    static int maxLevel = 5;                 // highest level reached

    // ---- Resources ----
    Image bgImage;                           // background image for the end screens
    /**
     * Three arm frames drawn over bgImage by drawMessage, picked through animSeq.
     */
    Image[] armImages = new Image[3];        // arm frame images
    /**
     * Drawn through small clip windows in the HUD, so separate regions of this one image appear as
     * separate icons.
     */
    static Image decosImage;                 // HUD icons (fuel cell + life count)

    // ---- Threading ----
    /**
     * thread — the game main loop thread
     * Runs run() which drives the state machine and renders frames
     */
    public Thread thread;
    /**
     * run() sets threadRunning on entry and clears it after the loop ends; setting stopRequested
     * ends the loop after its current pass.
     */
    boolean threadRunning = false;
    public boolean stopRequested = false;

    // ---- Input ----
    public static boolean keyDown = false;
    boolean starToggle = false;              // toggled by the * key on the menu

    // ---- Timing / Animation ----
    int animFrame = 0;                       // current animation frame index
    /**
     * Ping-pong order so the arm swings back instead of jumping from frame 2 to 0; run() steps
     * animFrame through it in states 12 and 13.
     */
    int[] animSeq = {0, 1, 2, 1};            // arm sway animation frames
    /**
     * Grows by curseStep on each loop pass in state 13 and goes into the top byte of the message
     * colour; at 16 per pass it reaches 256 after 16 passes, when the painter switches to the
     * closing panel.
     */
    int curseFade = 0;                       // ending fade alpha (state 13)
    int curseStep = 16;                      // fade speed

    static final int[] colors = {16711680, 65280, 255, 16776960, 16711935, 65535}; // unused
    Vector spareLines = null;                // unused

    // ---- Helpers ----
    public boolean messageShown = false;     // true after laugh sound played

    public static boolean flagO = false;     // unused
    public static boolean flagP = false;     // unused
    public boolean flagLower = false;        // unused
    /**
     * False while B() builds a level and after loseLife or resumeLevel; the state 15 fuel panel is
     * shown only once it is true.
     */
    public boolean gameReady = false;        // game instance initialized flag
    /**
     * Shown in a panel in state 20; key -7 there returns to play.
     */
    public String statusText = "";           // status text shown in state 20
    public int spareValue = 0;               // unused


    /**
     * Game Canvas for F
     */
    public F(GameMIDlet midlet) {
        // MIDlet is stored locally to be able to destroy the app & canvas
        this.midlet = midlet;
        // Only the first credit text is wrapped, and only here, so the licence screen does not
        // re-measure glyphs on every paint.
        this.creditLines = F.wrap(creditTexts[0]);

        /* Splash screen and logo images */
        this.splashImage = G.Z(I.A);
        this.logoImage = G.Z("ck");

        // Load the font image and its height
        if (fontImage == null) {
            // Loaded only if no earlier instance has set the shared static image; the height comes
            // from the whole strip because every glyph shares one row.
            fontImage = G.Z("fnt");
            fontHeight = (short) fontImage.getHeight();
        }
        I();
        // Get the maximum level achieved            
        byte[] saved = E.I("DMMAX", 1);
        // Stays 1 when no record or an empty record comes back, so level 1 is always selectable.
        this.maxLevel = 1;

        if (saved != null && saved.length != 0) {
            // Byte 0 is the highest level reached; byte 1 goes into B.I, the value the sound
            // screen reports as on or off.
            this.maxLevel = saved[0];
            B.I = saved[1];
        }

        /* Construct the level instance */
        this.level = new L(this);
        decosImage = G.Z("decos");
        // The same call the sound screen makes when sound is switched back on.
        I.S.I("theme");
    }

    /*
     * Prepares the game and loads the given level
     */
    public final void B(int level, boolean retry, boolean fromSave) {
        // With retry false the game object is dropped and rebuilt for this level; with retry true
        // it is kept and only the level is reset. fromSave is passed on to the E constructor.
        this.currentLevel = level;
        this.gameReady = false;
        this.playing = false;

        if (!retry) {
            /* drop the current game */
            game = null;
        }

        // Raised by exactly one, not to currentLevel: with maxLevel 3, starting level 6 stores 4,
        // and E.I receives the new value.
        if (this.currentLevel > this.maxLevel) {
            ++this.maxLevel;
            E.I(this.maxLevel);
        }

        // State 15 is painted synchronously before the slow construction below, so the "loading
        // level N" panel is on screen while gameReady is false.
        this.state = 15;
        this.repaint();
        this.serviceRepaints();
        // game was set to null above, so the collections before and after construction can reclaim
        // the previous game's objects.
        System.gc();
        System.gc();


        if (!retry) {
            game = new E(this, this.currentLevel, retry, fromSave);
        } else {
            // Retry keeps the existing game and lives, puts the level back at the L.F_2/L.J_2
            // position and then calls level.Z().
            this.level.x = L.F_2;
            this.level.y = L.J_2;

            this.level.Z();
        }

        System.gc();
        // Set last, so run() and the painter only move to the fuel-cell panel after the game
        // object exists.
        this.gameReady = true;

    }

    /*
     * Game loop thread start
     */
    public final void Z() {
        // Start Game Loop Thread
        stopRequested = false;  // signal loop to continue
        // Call only once any earlier loop has ended (threadRunning false); clearing stopRequested
        // above would otherwise leave both loops running on the same state.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /* Game FSM Display state timer.  waitState = state, startTime = start time, timeout = timeout, afterState = next state */
    private void J(int waitState, long startTime, long timeout, int afterState) {
        // Busy-waits, yielding each pass, while state still equals waitState. It stops when
        // another thread changes state or once more than timeout ms have passed since startTime; a
        // timeout of 0 waits only for the change. afterState, if not negative, is assigned either
        // way, so a key that sets state 0 on the splash is still followed by 17.
        long elapsed = 0L;

        while (this.state == waitState) {
            if (this.state == waitState && elapsed <= timeout) {
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }

            // Measured from startTime, the start of the current run() pass, so the repaint done
            // before the call counts toward the timeout.
            elapsed = System.currentTimeMillis() - startTime;
            if (timeout != 0L && elapsed > timeout) {
                break;
            }
        }
        if (afterState >= 0) {
            this.state = afterState;
        }
    }

    /**
     * Core game loop — runs in a separate thread.
     *
     * Drives all state transitions and frame rendering:
     *   Loop while !stopRequested:
     *     Switch on 'state':
     *       State 0  = Main menu (sleep cycle)
     *       State 1  = Licence screen
     *       State 2  = Splash screen
     *       State 3  = In-game: game.Z() + repaint, enforce 10 FPS
     *       State 5  = Lost a life
     *       State 6  = Level complete
     *       State 9  = Loading level
     *       State 11 = Paused
     *       State 12 = Game over (press key)
     *       State 13 = Fading curses
     *       State 15 = Load screen
     *       State 16 = Exit
     *       State 17 = Transition (static)
     *       State 18 = Saving (game save)
     *       State 20 = Status message display
     */
    public final void run() {
        // Each pass handles the current state once and loops; states without a case spin straight
        // round, and only state 3 paces itself to a frame time.
        threadRunning = true;

        while (!stopRequested) {
            // Start time shared by the J timers and the state 3 frame pacing.
            long frameStart = System.currentTimeMillis();

            switch (this.state) {
                case 0:
                    // Main Menu
                    try {
                        // Just sleep until the user does something
                        Thread.sleep(50L);
                    } catch (Exception e) {
                        ;
                    }
                    break;

                case 1:
                    // Licence screen
                    this.repaint();
                    // keyPressed has no case for state 1, so the 2 s wait always runs out before
                    // moving to nextState.
                    this.serviceRepaints();
                    // 2 seconds timer
                    this.J(this.state, frameStart, 2000L, this.nextState);
                    break;

                case 2:
                    // Splash screen on startup or reset
                    this.repaint();
                    // Held for up to 5 s; J then assigns 17 whether the wait timed out or a key
                    // had already set state 0, so the static transition shows before the menu
                    // either way.
                    this.serviceRepaints();

                    // 5 seconds timer
                    this.J(this.state, frameStart, 5000L, 17);
                    break;

                case 5:
                    // Lost a life - game over when no lives are left
                    if (L.Z < 1) {
                        // With L.Z below 1 the death screen is skipped and game over follows at
                        // once.
                        this.state = 12;
                    } else {
                        this.repaint();
                        this.serviceRepaints();
                    }
                    break;

                // States 5, 6, 9, 12, 13 and 15 repaint on every pass with no sleep, so their rate
                // is set by how long serviceRepaints takes.
                case 6:
                    // Level complete
                    this.repaint();
                    this.serviceRepaints();
                    break;

                case 9:
                    // Loading
                    this.repaint();
                    this.serviceRepaints();
                    break;

                // I.S.Z(), the call the sound screen makes when switching off, repeats every 200
                // ms while paused.
                case 11:
                    // Paused
                    I.S.Z();
                    System.gc();
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                        ;
                    }
                    break;

                case 12:
                    // GAME OVER wait for player to press a key
                    this.repaint();
                    this.serviceRepaints();
                    // animFrame advances once per repaint, so the arm speed follows the paint
                    // rate; the index 0 to 3 maps through animSeq.
                    this.animFrame = (this.animFrame + 1) % this.animSeq.length;
                    break;

                // curseFade keeps rising past 256; the painter only checks whether it is below
                // 256.
                case 13:
                    // GAME COMPLETED
                    this.curseFade += this.curseStep;
                    this.repaint();
                    this.serviceRepaints();
                    this.animFrame = (this.animFrame + 1) % this.animSeq.length;
                    break;

                case 15:
                    // Load screen
                    if (this.game != null && this.gameReady) {
                        // Repaints only once B() has finished; until then the panel B() painted
                        // stays up.
                        I.S.Z();
                        this.repaint();
                        this.serviceRepaints();
                    }
                    break;

                case 16:
                    // Exit the application
                    try {
                        // Reached after the licence screen when the menu's exit item set nextState
                        // to 16; exceptions from the shutdown calls are ignored.
                        this.midlet.destroyApp(false);
                        this.midlet.notifyDestroyed();
                    } catch (Exception e) {
                        ;
                    }
                    break;

                case 17:
                    // Transition between screens on startup, levels and reset / new game
                    this.repaint();
                    this.serviceRepaints();
                    // Shows the static image for 300 ms, or until a key changes state, then
                    // returns to the main menu; every menu move enters this state.
                    this.J(this.state, frameStart, 300L, 0);
                    this.repaint();
                    this.serviceRepaints();
                    break;

                case 3: {
                    // Playing the game
                    if (this.game != null) {
                        // Apply a pending lose-life or resume action
                        if (this.pendingAction == 6) {
                            // The pending action runs before the frame so the level fields it sets
                            // are in place when game.Z() advances.
                            this.resumeLevel();
                        } else if (this.pendingAction == 5) {
                            this.loseLife();
                        }

                        {
                            // Advance the game one frame and draw it
                            this.game.Z();
                            this.repaint();
                            this.serviceRepaints();
                        }

                        {
                            // Pads each frame to 100 ms: with 30 ms of work it sleeps 70 and
                            // counts 100; with 130 ms it does not sleep and counts 130, so
                            // level.E_2 drops by the real frame length.
                            long elapsed = System.currentTimeMillis() - frameStart;

                            // GAMEPLAY - FPS enforcement (100ms target)
                            if (elapsed < 100L) {
                                elapsed = 100L - elapsed;
                                try {
                                    Thread.sleep(elapsed);
                                } catch (InterruptedException e) {
                                }
                                elapsed = 100L;
                            }
                            // E_2 counts down in ms and G in frames; after a retry sets E_2 to
                            // 2000, A is cleared after about 20 frames at the 100 ms pace.
                            this.level.E_2 -= elapsed;
                            this.level.G--;
                            if (this.level.E_2 <= 0L) {
                                this.level.A = false;
                            }
                        }
                    } else {
                        // Without a game object the loop only yields, spinning until B() assigns
                        // one.
                        Thread.yield();
                    }

                    break;
                }
                // Saving screen: drawn, held 300 ms, then the main menu; a key in state 18 goes to
                // the menu straight away.
                case 18:
                    this.repaint();
                    this.serviceRepaints();
                    this.J(this.state, frameStart, 300L, 0);
                    this.repaint();
                    this.serviceRepaints();
                    break;

                // The loop idles while the painter shows statusText; only key -7 leaves, back to
                // play.
                case 20:
                    System.gc();
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                        ;
                    }
                    break;

                default:
                    break;
            }
        }
        threadRunning = false;
    }

    /*
     * Draw a panel dialog with optional left/right softkey labels.
     * The outline is drawn with the colour made opaque.
     */
    public final void drawPanel(Graphics graphics, int margin, int color, String text, String left, String right) {
        // When I.F is set, the two soft-key labels trade sides before drawing.
        if (I.F) {
            String temp = left;
            left = right;
            right = temp;
        }

        graphics.setClip(0, 0, I.I_2, I.Z);
        graphics.setColor(color);
        // Fills the rectangle inset by margin on each side, so margin 10 leaves a 10 px border;
        // the outline uses the same colour with its top byte forced to 0xFF.
        graphics.fillRect(margin, margin, I.I_2 - margin * 2, I.Z - margin * 2);
        graphics.setColor(color | 0xFF000000);
        graphics.drawRect(margin, margin, I.I_2 - margin * 2, I.Z - margin * 2);

        // The text is wrapped and centred over the whole screen, not within the panel's inset.
        Vector verticalText = wrap(text);
        drawLines(graphics, verticalText);

        // Reset because drawLines leaves the clip on the last glyph cell.
        graphics.setClip(0, 0, I.I_2, I.Z);

        if (left != null) {
            // Labels sit on the bottom text row, the left one at x 0 and the right one ending at
            // the right edge.
            drawString(graphics, 0, I.Z - fontImage.getHeight(), left);
        }

        if (right != null) {
            drawString(graphics, I.I_2 - textWidth(right) - 0, I.Z - fontImage.getHeight(), right);
        }
    }

    /*
     * Renders text in the small font (4px wide chars),
     * centred horizontally on a single line.
     */
    public final void drawSmallText(Graphics graphics, Image imgCharSet, String text, int yPos) {
        // Lays out one unwrapped line in the small font: other characters take 4 px and spaces 2
        // px, so "ab c" is 3*4 + 2 = 14 px wide and starts at (I.I_2 - 14)/2.
        int glyphWidth = 4;
        int nLen = text.length();
        int nSpaces = 0;

        for (int nIdx = 0; nIdx < nLen; ++nIdx) {
            if (text.charAt(nIdx) == ' ') {
                ++nSpaces;
            }
        }

        int textWidth = (nLen - nSpaces) * glyphWidth + nSpaces * 2; // add on the space widths
        int xPos = (I.I_2 - textWidth) / 2;
        int h = imgCharSet.getHeight();

        for (int nIdx = 0; nIdx < nLen; ++nIdx) {

            graphics.setClip(xPos, yPos, glyphWidth, h);
            // Each character is uppercased and found at x offset (code - 32) * 4 in the strip; 'A'
            // (65) sits at 132, so the strip is drawn 132 px left of xPos behind a 4 px clip.
            char nCh = Character.toUpperCase(text.charAt(nIdx));
            if (nCh != ' ') {
                graphics.drawImage(imgCharSet, xPos - (nCh - 32) * glyphWidth, yPos, 20);
                xPos += glyphWidth;
            } else {
                xPos += 2;
            }
        }
    }
    /**
     * Main render method — called from the superclass paint.
     * Draws the current game state (menu, splash, game view, etc.) to Graphics g
     *
     * Display States:
     *   0=Menu, 1=Licence, 2=Splash, 3=Playing,
     *   5=Lost a life, 6=Level complete, 9=Loading, 11=Paused,
     *   12=GameOver, 13=Ending, 15=Load, 17=Transition, 18=Saving, 20=Status
     */
    public final void I(Graphics graphics) {
        // The three labels feed the shared panel drawn after the menu sub-screen switch; only
        // sub-screens that set mainText get that panel.
        String leftText = null;
        String rightText = null;
        String mainText = null;

        switch (state) {
            case 0: // Main menu
                graphics.setClip(0, 0, I.I_2, I.Z);

                if (splashImage == null) {
                    splashImage = G.Z("splash");
                }

                if (menuImage == null) {
                    menuImage = G.Z("menu");
                }

                try {
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, 0, 0, 20);
                    }

                    if (menuImage != null) {
                        // The menu strip holds one 39 px cell per item; shifting it left by
                        // menuIndex*39 behind a 39x36 clip at x 42 shows the selected cell, e.g.
                        // index 2 draws the strip at x -36.
                        graphics.setClip(42, I.C, 39, 36);
                        graphics.drawImage(menuImage, 42 - menuIndex * 39, I.C, 20);
                    }
                    // Shadows the static field with the height read straight from the image.
                    int fontHeight = fontImage.getHeight();

                    switch (menuMode) {
                        case 3:
                        case 34:
                            graphics.setClip(0, 0, I.I_2, I.Z);
                            graphics.setColor(0x000000);
                            graphics.fillRect(0, 0, I.I_2, I.Z);
                            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            drawString(graphics, -1, 0, "levels achieved");
                            int y = fontHeight * 2;

                            // Lists levels 1 to maxLevel, one per row under a blank row.
                            for (int n = 0; n < maxLevel; ++n) {
                                drawString(graphics, -1, y, new StringBuffer().append("level").append(n + 1).toString());
                                y += fontHeight;
                            }

                            drawString(graphics, -1, y + fontHeight, new StringBuffer().append("press key 1 to ").append(maxLevel).toString());
                            drawString(graphics, I.I_2 - textWidth("back") - 0, I.Z - fontHeight, "back");
                            break;
                        case 32: // Credits
                            mainText = "Design: Brightleaf^www,brightleaf,example^+^Artist: Alex^+^Sound: Alex^+^Lead Dev: Robin^+^Character:^Northwind/^Brookfield Studios^+^press any key";
                            // Drawn with the small font on the bottom row, outside the wrapped
                            // panel text.
                            drawSmallText(graphics, smallFont, "support@brightleaf.example", I.Z - smallFont.getHeight());
                            break;

                        case 33:
                            // sound menu
                            mainText = "Sound is on";
                            leftText = "back";
                            rightText = "change";

                            // B.I equal to 0 reads as off; any other value as on.
                            if (B.I == 0) {
                                mainText = "Sound is off";
                            }
                            break;

                        case 35: // Help menu
                            graphics.setClip(0, 0, I.I_2, I.Z);
                            graphics.setColor(0x000000);
                            graphics.fillRect(0, 0, I.I_2, I.Z);
                            graphics.setColor(0xFFFF00);

                            {
                                String[] helpText = helpPages[helpPage];
                                int lineY = 0;
                                int lineStep = smallFont.getHeight() + 2;

                                for (int n = 0; n < helpText.length; ++n) {
                                    String line = helpText[n];

                                    // A leading '^' is stripped; unlike wrap(), these lines are
                                    // drawn exactly as given, one per row and without wrapping.
                                    if (line.length() > 0 && line.charAt(0) == '^') {
                                        line = line.substring(1, line.length());
                                    }

                                    drawSmallText(graphics, smallFont, line, lineY);
                                    lineY += lineStep;
                                }
                                mainText = null;
                            }

                            drawString(graphics, 0, I.Z - fontHeight, "next");
                            drawString(graphics, I.I_2 - textWidth("back") - 0, I.Z - fontHeight, "back");


                            break;

                        default:
                            drawString(graphics, -1, I.B_2, menuLabels[menuIndex]);
                            drawString(graphics, 0, I.Z - fontHeight, "ok");
                            break;
                    }

                    // Panel for sub-screens that show text
                    if (mainText != null) {
                        // 0x7FFF4040 is the colour every panel in this class uses; its outline
                        // becomes 0xFFFF4040.
                        drawPanel(graphics, 10, 0x7FFF4040, mainText, leftText, rightText);
                    }
                } catch (Exception e) {
                }
                break;

            case 1: // Licence screen on startup
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, I.I_2, I.Z);

                if (iconImage == null) {
                    iconImage = G.Z("dmicon");
                }

                graphics.drawImage(iconImage, 4, 5, 20);
                drawLines(graphics, creditLines);
                drawSmallText(graphics, smallFont, "www.northwindmedia.example/licensing", I.D);
                break;

            case 2: // Splash screen on startup
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 0, 0, 20);
                }

                if (logoImage != null) {
                    graphics.drawImage(logoImage, 42, I.C, 20);
                }
                break;

            case 3: { // In game - draw the level
                // Draw the level and the HUD
                if (this.game != null) {
                    this.game.I(graphics, this);
                    // Left HUD: a 12x11 clip shows the first icon cell of decosImage with L.Z
                    // beside it.
                    String hudText = Integer.toString(L.Z);
                    int m = 5;
                    int n = I.Z - 11;
                    graphics.setClip(m, n, 12, 11);
                    graphics.drawImage(decosImage, m, n, 20);
                    drawString(graphics, m + 12, n, hudText);


                    // Shows game.L_2 minus level.S, the count the load screen calls fuel cells to
                    // collect; the 6 px clip at m with the image shifted left 12 exposes the
                    // strip's columns 12 to 17.
                    hudText = Integer.toString(this.game.L_2 - level.S);
                    m = I.I_2 - 18 - 0;
                    graphics.setClip(m, n, 6, 11);
                    graphics.drawImage(decosImage, m - 12, n, 20);
                    drawString(graphics, m + 6, n, hudText);
                } else {
                    this.drawPanel(graphics, 10, 0x7FFF4040, "loading", null, null);
                }
                break;
            }

            case 5: // Level Death... Not game over
                this.game.I(graphics, this);
                // The message is picked by remaining lives modulo 3, so the same count always
                // gives the same text; 4 lives picks the second message.
                String tempText = this.loseMessages[L.Z % this.loseMessages.length];
                tempText = new StringBuffer().append(tempText).append("lives ").append(L.Z).append("^+^").append("press any key").append("^").toString();
                // wrap() lowercases everything, so capitals in these strings are not drawn as
                // capitals.
                drawLines(graphics, wrap(tempText));
                break;

            case 6: // Level complete
                this.game.I(graphics, this);
                tempText = "well done!^+^lives " + L.Z;
                drawLines(graphics, wrap(tempText += "^+^press any key^+^next level" + (this.currentLevel + 1)));
                break;

            case 9: // Loading Level
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, I.I_2, I.Z);
                drawLines(graphics, wrap("loading level"));
                break;

            case 11: // Pause menu

                if (game != null) {
                    game.I(graphics, this);
                }

                drawPanel(graphics, 10, 0x7FFF4040, "paused", "resume", "exit");
                break;

            case 12: // End (Game Over)
                // drawMessage also releases the game and plays the laugh once; colour 0 gives a
                // black fill and outline.
                drawMessage(graphics, "+^+^+^+^+^+^You Lose+^+DangerMouse^The World is Mine!", "menu", 0);
                break;

            case 13: { // Ending
                // Below 256, curseFade goes into the top byte of the message colour; from 256 on
                // the closing panel replaces it, with the menu label on the right.
                if (this.curseFade < 256) {
                    tempText = "+^+^+^+^+^+^Curses+^+DangerMouse^This isnt over!^The World will be Mine!";
                    this.drawMessage(graphics, tempText, null, this.curseFade << 24);
                    break;
                } else {
                    leftText = "Congratulations!+^+you saved penfold!^+^Thanks for playing^+^Look out for more exciting titles from^+^Brightleaf";
                    this.drawPanel(graphics, 0, 0x7FFF4040, leftText, null, "menu");
                    break;
                }
            }

            case 15: // Show loading
                if (this.game != null && this.gameReady) {

                    this.game.I(graphics, this);

                    // Shown once gameReady is set; the hint line depends on game.K: 4 to 6, 7 and
                    // 8 name hazards, and any other value gives the jump hint.
                    tempText = "" + (this.game.L_2 - this.level.S) + " fuel cells+^to collect";
                    tempText = tempText + "^+^+^+^+press any key";
                    switch (game.K) {
                        case 4:
                        case 5:
                        case 6:
                            tempText = tempText + "^+^beware the custard!";
                            break;
                        case 7:
                            tempText = tempText + "^+^beware the slime!";
                            break;
                        case 8:
                            tempText = tempText + "^+^beware the power cables!";
                            break;
                        default:
                            tempText = tempText + "^+^Hint: Use 1 and 3^+^to Jump Left^+^or Right from standing";
                            break;
                    }

                    this.drawPanel(graphics, 10, 0x7FFF4040, tempText, null, null);
                } else {
                    // Before B() finishes only the level number is shown; B() paints this
                    // synchronously.
                    tempText = "loading level " + this.currentLevel;
                    this.drawPanel(graphics, 10, 0x7FFF4040, tempText, null, null);
                }
                break;

            case 17: // Transition - static screen
                if (splashImage == null) {
                    splashImage = G.Z("splash");
                }
                graphics.setClip(0, 0, I.I_2, I.Z);
                graphics.drawImage(splashImage, 0, 0, 20);

                if (staticImage == null) {
                    staticImage = G.Z("static");
                }
                graphics.drawImage(staticImage, 42, I.C, 20);
                break;

            case 18: // Saving
                if (this.game != null) {
                    try {
                        // The pause-exit path reaches this state after game.C() and game.I() have
                        // been called; any exception from drawing the game is ignored so the
                        // saving panel still appears.
                        this.game.I(graphics, this);
                    } catch (Exception e) {
                    }
                }

                tempText = "saving";
                this.drawPanel(graphics, 10, 0x7FFF4040, tempText, null, null);
                break;

            case 20: // Display message onscreen
                this.game.I(graphics, this);
                tempText = statusText;
                this.drawPanel(graphics, 10, 0x7FFF4040, tempText, null, "resume");
                break;


            default:
                break;
        }

    }

    /**
     * Shared end-screen painter for states 12 and 13: the first paint plays the laugh once
     * (messageShown stays true until key -7 leaves), disposes of the game via game.I() and nulls
     * it, then draws the panel and, on top, bgImage centred at y 10 with the current arm frame at
     * y 11. Exceptions are printed and the frame is left as drawn.
     */
    public final void drawMessage(Graphics g, String text, String rightLabel, int color) {
        try {
            if (!this.messageShown) {
                I.S.I();
                I.S.I("laugh");
                this.messageShown = true;
            }
            if(game != null) {
                game.I();
                game = null;
            }
            System.gc();
            this.drawPanel(g, 0, color, text, null, rightLabel);
            g.setClip(0, 0, I.I_2, I.Z);
            // bgImage also serves as the load flag for the arm images, which are read in the same
            // block.
            if(this.bgImage == null) {
                System.gc();
                this.bgImage = G.Z("bgr");
                this.armImages[0] = G.Z("arm1");
                this.armImages[1] = G.Z("arm2");
                this.armImages[2] = G.Z("arm3");
            }

            int frame = this.animSeq[this.animFrame];
            int x = (I.I_2 - this.bgImage.getWidth()) / 2;
            g.drawImage(this.bgImage, x, 10, 20);
            g.drawImage(this.armImages[frame], x, 11, 20);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void showCurses() {
        this.gameReady = false;
        // Entering state 13 starts the fade that run() drives through curseFade.
        this.state = 13;
    }

    /**
     * Reached through pendingAction 5 inside a state 3 frame: sets level.O to 5, I_2 to 1, B to -9
     * and C to 1 or -1, then takes one life and plays "goodgrief" only if at least one remains.
     */
    public final void loseLife() {
        this.gameReady = false;
        this.playing = false;
        this.level.O = 5;
        this.level.I_2 = 1;

        // nextInt() % 2 is -1, 0 or 1, and abs makes it 0 or 1, so C is 1 or -1 with roughly even
        // odds.
        this.level.C = (byte) (Math.abs(this.random.nextInt() % 2) == 0 ? 1 : -1);
        this.level.B = -9;

        if (L.Z >= 1) {
            L.Z--;
            I.S.I("goodgrief");
        }

        this.pendingAction = 3;
    }

    /**
     * Undoes loseLife's settings: C and B go to 0, and level.O becomes 4 if it was 0 and 3
     * otherwise, so the 5 left by loseLife becomes 3; the theme restarts.
     */
    public final void resumeLevel() {
        this.gameReady = false;
        this.playing = true;
        this.level.C = 0;
        this.level.B = 0;

        if (this.level.O == 0) {
            this.level.O = 4;
        } else {
            this.level.O = 3;
        }
        this.game.E.Q = false;
        I.S.I("theme");
        this.pendingAction = 3;
    }

    // key hit event
    protected final void keyPressed(int action) {
        // Runs on the event thread and mostly just changes state, menuMode or menuIndex for run()
        // to act on. Digit keys arrive as their character codes, 49 for '1' up to 57 for '9', and
        // 42 is '*'.
        switch (this.state) {
            case 0:
                // Key 42 flips starToggle whichever sub-screen is showing.
                if (action == 42) {
                    this.starToggle = !this.starToggle;
                }

                switch (this.menuMode) {
                    case 3:
                        if (action == -7) {
                            this.menuMode = 0;
                        } else {
                            // Scan a digit num for the selected level
                            int act = action - 49;
                            if (act >= 0 && act < this.maxLevel) {
                                if (this.level != null) {
                                    // A level started here gets 4 lives, one from the all-levels
                                    // screen gets 10, and continue gets 3.
                                    L.Z = 4;
                                }

                                this.B(act + 1, false, false);
                            }
                        }
                        break;
                    case 32:
                        this.menuMode = 0;
                        break;
                    case 33:
                        switch (action) {
                            case -7:
                            case -5:
                            case 53:
                                // Keys -7, -5 and 53 ('5') toggle B.I between 0 and 1, starting or
                                // stopping the sound; -6 goes back to the main menu.
                                if (B.I == 0) {
                                    B.I = 1;
                                    I.S.I("theme");
                                } else {
                                    B.I = 0;
                                    I.S.Z();
                                }
                                break;
                            case -6:
                                this.menuMode = 0;
                                break;
                        }

                        // Runs after every key on this screen, including keys that change nothing.
                        E.I(this.maxLevel);

                        break;
                    case 34:
                        // Level select with all levels open
                        if (action == -7) {
                            this.menuMode = 0;
                        } else {
                            if (this.level != null) {
                                L.Z = 10;
                            }

                            L.Z = 10;
                            // Scan a digit num for the selected level
                            int levelIndex = action - 49;
                            // Accepts '1' to '8' regardless of maxLevel; B() then raises maxLevel
                            // by one if the chosen level is above it.
                            if (levelIndex >= 0 && levelIndex < 8) {
                                this.B(levelIndex + 1, false, false);
                            }
                        }
                        break;
                    case 35: // Help
                        switch (action) {
                            case -7:
                                this.menuMode = 0;
                                break;
                            case 42:
                                // '*' on the help screen opens the all-levels select, menuMode 34.
                                this.menuMode = 34;
                                break;
                            default:
                                // Any other key shows the next page, wrapping from the last to the
                                // first: page 3 plus 1 is 4, and 4 % 4 is 0.
                                ++this.helpPage;
                                this.helpPage = (byte) (this.helpPage % F.helpPages.length);
                        }
                        break;
                    default:
                        switch (action) {
                            case -7:
                            case -6:
                            case -5:
                            case 53:
                                switch (menuIndex) {
                                    case 0:
                                        this.menuMode = 3;
                                        break;
                                    case 1:
                                        // Continue reads the "DM" record: with none it starts
                                        // level 1, otherwise byte 0 is the level and fromSave is
                                        // true.
                                        byte[] saved = E.I("DM", 1);
                                        if (this.level != null) {
                                            L.Z = 3;
                                        }
                                        if (saved == null) {
                                            this.B(1, false, false);
                                        } else {
                                            this.B(saved[0], false, true);
                                        }
                                        break;
                                    case 2:
                                        this.menuMode = 35;

                                        break;
                                    case 3:
                                        this.menuMode = 32;
                                        break;
                                    case 4:
                                        this.menuMode = 33;
                                        break;
                                    case 5:
                                        // Show the licence screen, then exit
                                        this.nextState = 16;
                                        this.state = 1;
                                        break;
                                }
                                break;
                            case -4:
                            case -1:
                            case 50:
                            case 54:
                                // Every move goes through the 300 ms static transition; the first
                                // key group steps forward and the second back, wrapping so forward
                                // from 5 gives 0 and back from 0 gives menuCount - 1, which is 5.
                                this.state = 17;
                                ++this.menuIndex;
                                this.menuIndex = this.menuIndex % this.menuCount;
                                break;
                            case -3:
                            case -2:
                            case 52:
                            case 56:
                                this.state = 17;
                                --this.menuIndex;
                                if (this.menuIndex < 0) {
                                    this.menuIndex = this.menuCount - 1;
                                }
                                break;
                        }
                }

                // Repainted synchronously so the change shows even while run() sleeps in state 0.
                this.repaint();
                this.serviceRepaints();
                break;
            case 2:
                // Any key skips the splash to the menu.
                this.state = 0;
                break;
            case 3: {
                // Game in play: right soft key pauses, other keys go to the level
                if (action == -7) {
                    // -7 pauses and records 11 as prevState, so a later showNotify leaves the game
                    // paused.
                    this.prevState = 11;
                    this.state = 11;
                    this.repaint();
                    return;
                }

                // Keys 49 and 51 ('1', '3') and -1001/-1002 reach level.I as raw codes; all others
                // are converted with getGameAction first.
                if (action != 49 && action != 51 && action != -1001 && action != -1002) {
                    action = getGameAction(action);
                }

                this.level.I(action);
                break;
            }
            case 5:
                // Lost a life: retry the level if lives remain
                if (this.level != null) {
                    // With lives left a retry is armed: E_2 at 2000 ms, G at 100 and A true count
                    // down in run() state 3, and B() reuses the game object; with none, game over.
                    if (L.Z > 0) {
                        this.level.E_2 = 2000L;
                        this.level.A = true;
                        this.level.G = 100;
                        this.B(this.currentLevel, true, false);
                    } else {
                        this.state = 12;
                    }
                }
                break;
            // Levels 1 to 7 lead to the next level; finishing level 8 or higher starts the ending.
            case 6:
                // Level complete
                if (this.currentLevel < 8) {
                    // Load next level
                    this.B(this.currentLevel + 1, false, false);
                } else {
                    // No more
                    this.state = 13;
                }
                break;
            case 11:
                // Paused - left soft key resumes, right soft key exits
                if (action == -6) {
                    // -6 resumes play directly in state 3 rather than through prevState.
                    this.state = 3;
                    break;
                } else if (action == -7) {
                    try {
                        // -7 leaves the game: game.C() and game.I() run with errors ignored, the
                        // menu cursor moves to the exit item, and the saving screen runs for 300
                        // ms before the menu.
                        this.game.C();
                        this.game.I();
                        System.gc();
                    } catch (Exception e) {
                    }

                    this.menuIndex = this.menuCount - 1;
                    this.state = 18;
                    this.menuMode = 0;
                    break;
                } else {
                    break;
                }
            case 12:
            case 13:
                // End key pressed - game over or story end
                if (action == -7) {
                    // Only -7 leaves the end screens; the game is released if still present and
                    // messageShown is cleared so the laugh plays at the next game over.
                    if (this.game != null) {
                        this.game.I();
                    }

                    I.S.I();
                    System.gc();
                    this.state = 18;
                    this.menuMode = 0;
                    this.messageShown = false;
                }
                break;
            case 15:
                // Any key on the load screen starts play; if game is still null, run() state 3
                // only yields until B() assigns it.
                this.state = 3;
                break;
            case 18:
                // Saving, return to menu
                this.state = 0;
                break;
            case 20:
                if (action == -7) {
                    this.state = 3;
                }
                break;
        }

    }

    // Key released
    protected final void keyReleased(int keyCode) {
        // Any release clears the shared keyDown flag.
        keyDown = false;
    }

    protected final void showNotify() {
        // Showing and hiding the canvas map onto resume() and pause(), so being hidden always
        // lands in state 11.
        resume();
    }

    protected final void hideNotify() {
        pause();
    }

    /*
     * Pauses, remembering the state to return to.
     */
    public final void pause() {
        // prevState is saved only when not already paused, so a second pause cannot replace the
        // state to return to with 11.
        if (this.state != 11) {
            this.prevState = this.state;
            this.state = 11;
        }

    }

    public final void resume() {
        // Does nothing unless paused; after the in-game pause key prevState is 11, so the game
        // stays paused until -6.
        if (this.state == 11) {
            this.state = this.prevState;
        }

    }

    /*
     * Splits a string by a separator char into a list.
     */
    public static final Vector split(String text, char sep) {
        // Splits on every sep, keeping empty parts between adjacent separators but dropping a
        // trailing empty part: "a^^b" gives a, empty, b; "a^" gives only a; an empty string gives
        // an empty Vector.
        Vector parts = new Vector();
        String part = "";
        int n = 0;

        while (n < text.length()) {
            char nChar = text.charAt(n);
            if (nChar != sep) {
                part = new StringBuffer().append(part).append(nChar).toString();
            } else {
                parts.addElement(part);
                part = "";
            }

            ++n;
        }

        if (part.length() != 0) {
            parts.addElement(part);
        }

        return parts;
    }

    /*
     * Splits a multi-lined text and produces lines that fit the screen width
     */
    public static final Vector wrap(String text) {
        // Lowercase everything before measuring and drawing
        text = text.toLowerCase();
        // Lowercases, splits into paragraphs on '^' and word-wraps each with wrapLines; an empty
        // paragraph produces no line, because wrapLines returns nothing for no words.
        Vector light_lines = new Vector();
        // Split text into paragraphs on '^'
        Vector brightness = F.split(text, '^');
        // Wrap each paragraph into screen-wide lines
        for (int i = 0; i < brightness.size(); i++) {

            Vector row = F.wrapLines(split((String) brightness.elementAt(i), ' '));
            for (int j = 0; j < row.size(); j++) {
                light_lines.addElement((String) row.elementAt(j));
            }
        }

        return light_lines;
    }

    /*
     * Splits a text into lines that fit the screen width
     */
    public static final Vector wrapLines(Vector words) {
        // Greedy fill: a word joins the current line unless the line already has width and width +
        // spaceWidth + word width + 1 reaches I.I_2; the first word on a line is always placed,
        // even if wider. If I.I_2 were 128, w 100 takes a 20 px word (127) but breaks before a 21
        // px one (128).
        Vector lines = new Vector();
        String line = "";
        int w = 0;

        for (int k = 0; k < words.size(); ++k) {
            String word = (String) words.elementAt(k);
            int wordWidth = F.textWidth(word);
            // word wrap width - check for overflow
            if (w != 0 && w + F.spaceWidth + wordWidth + 1 >= I.I_2) {
                lines.addElement(line);
                line = word;
                w = F.textWidth(word);
            } else {
                // A space is added only once the line holds text, so lines never start with one; w
                // grows by spaceWidth to match.
                if (line != "") {
                    line = new StringBuffer().append(line).append(" ").toString();
                    w += F.spaceWidth;
                }

                line = new StringBuffer().append(line).append(word).toString();
                w += wordWidth + 1;
            }
        }

        if (line.length() != 0) {
            lines.addElement(line);
        }

        return lines;
    }

    // Measures width in pixels of a string using the tables
    public static final int textWidth(String text) {
        // Sums charWidth over each character after I.I maps it to a glyph index; an empty string
        // measures 0.
        int width = 0;
        int n;

        for (n = 0; n < text.length(); ++n) {
            width += F.charWidth(I.I(text.charAt(n)));
        }

        return width;
    }

    // Measures a glyph's width in pixels from the tables
    public static final int charWidth(int glyph) {
        // A glyph of -1 from I.I is a space of spaceWidth px; any other glyph is as wide as the
        // gap between its start offset in I.J and the next entry, so I.J needs one more entry than
        // there are glyphs.
        return glyph == -1 ? F.spaceWidth : I.J[(glyph + 1)] - I.J[glyph];
    }

    public static final void drawLines(Graphics g, Vector lines) {
        // Centres the block vertically: with fontHeight 10 and 3 lines on a 100 px height, top is
        // (100 - 30)/2 = 35; taller blocks start at 0. Each line is centred horizontally by
        // passing x = -1.
        int top = Math.max(0, (I.Z - fontHeight * lines.size()) / 2);

        for (int n = 0; n < lines.size(); ++n) {
            F.drawString(g, -1, fontHeight * n + top, (String) lines.elementAt(n));
        }

    }

    public static final void drawString(Graphics g, int x, int y, String t) {
        if (fontImage == null) {
            fontImage = G.Z("fnt");
        }

        int width = F.textWidth(t);

        // x of -1 centres the string, clamped so text wider than the screen starts at 0.
        if (x == -1) {
            x = Math.max(0, (I.I_2 - width) / 2);
        }

        for (int n = 0; n < t.length(); ++n) {
            int glyph = I.I(t.charAt(n));
            int w = F.charWidth(glyph);

            if (glyph != -1) {
                // Each glyph is drawn by clipping to its w by fontHeight cell and shifting the
                // whole strip left by the glyph's start offset; spaces only advance x. The clip
                // stays on the last cell, so callers that draw more set their own clip first.
                g.setClip(x, y, w, fontHeight);
                g.drawImage(fontImage, x - I.J[glyph], y, 20);
            }

            x += w;
        }
    }

}
