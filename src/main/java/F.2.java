/*
 * Runs a MIDP game screen as a state machine over the int field state. A Runnable thread loops in
 * run, and each state either waits, sleeps or requests a repaint; paintState draws the screen for
 * the current state and keyPressed moves between states. The key thread and the run loop both
 * write state, so a key can end a timed wait in waitFrames early. Levels are entered through
 * startLevel, which shows state 15 while it frees cached images and builds a new E. The static
 * text helpers split strings on '^', wrap them to the width I.I_2 and draw glyphs by clipping a
 * single font strip image.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Combines the per-instance screen logic with static font helpers. drawLines relies on charHeight,
 * which only the constructor sets from fontImage.
 */
public final class F extends I implements Runnable
{

    /**
     * Gives every field its start value, loads the startup images and reads record "DMMAX". Its
     * first byte becomes unlockedLevels and its second is copied into B.I. The initial state 1 is
     * shown for up to 2000 ms by run and then replaced by nextState 2.
     */
    public F(GameMIDlet gamemidlet)
    {
        state = STATE_INIT;
        previousState = STATE_INIT;
        pendingAction = 3;
        menuScreen = 0;
        random = new Random();
        menuIndex = 0;
        menuCount = 6;
        ready = false;
        playing = true;
        laughPlayed = false;
        message = "";
        nextState = 2;
        running = false;
        sleepTime = 0;
        started = false;
        level = null;
        helpPage = 0;
        panels = new Image[3];
        animIndex = 0;
        animFrames = (new int[] {
            0, 1, 2, 1
        });
        alpha = 0;
        alphaStep = 16;
        pending = null;
        cheat = false;
        stopped = false;
        midlet = gamemidlet;
        copyrightLines = wrapText(copyrightTexts[0]);
        splashImage = G.Z("splash");
        checkImage = G.Z("ck");
        // fontImage is static, so only the first instance loads it. Glyphs sit in one row, which
        // is why the image height serves as the line height.
        if(fontImage == null)
        {
            fontImage = G.Z("fnt");
            charHeight = (short)fontImage.getHeight();
        }
        I();
        byte savedMax[] = E.I("DMMAX", 1);
        // Stays 1 when the record is missing or empty, replacing the static initial value 5.
        unlockedLevels = 1;
        if(savedMax != null && savedMax.length != 0)
        {
            unlockedLevels = savedMax[0];
            B.I = savedMax[1];
        }
        // Built only after unlockedLevels is known; L gets this screen as its argument.
        level = new L(this);
        decoImage = G.Z("decos");
        D.I("theme");
    }

    /**
     * Sets state 15 and forces one synchronous paint, so the loading dialog is on screen before
     * the slow work starts. It then drops cached images and either builds a new E for level i or,
     * when restart is true, keeps the game and resets level to L.F_2 and L.J_2. ready turns true
     * only at the end, and run and paintState treat state 15 as loading until then.
     */
    public final void startLevel(int i, boolean restart, boolean fromSave)
    {
        currentLevel = i;
        ready = false;
        playing = false;
        // Releasing the old game before collection lets its memory be reclaimed before the next E
        // is created.
        if(!restart)
            game = null;
        // Entering a level above the highest unlocked raises the count by one. For example,
        // unlocked 3 and i = 4 gives 4, which is then passed to E.I.
        if(i > unlockedLevels)
        {
            unlockedLevels++;
            E.I(unlockedLevels);
        }
        // With game null or ready false, this paint shows the "loading level" dialog of state 15.
        state = STATE_LOADING;
        repaint();
        serviceRepaints();
        System.gc();
        // These images are reloaded lazily by paintState when the splash, menu or end screens are
        // drawn again.
        banner = null;
        panels[0] = null;
        panels[1] = null;
        panels[2] = null;
        splashImage = null;
        checkImage = null;
        staticImage = null;
        menuImage = null;
        System.gc();
        // A restart keeps the existing E and only repositions level. This is the path taken after
        // a lost life.
        if(!restart)
        {
            game = new E(this, currentLevel, restart, fromSave);
        } else
        {
            level.x = L.F_2;
            level.y = L.J_2;
            level.Z();
        }
        System.gc();
        ready = true;
    }

    /**
     * Clears stopped before starting, because run leaves its loop as soon as stopped is true and
     * then clears running.
     */
    public final void startThread()
    {
        stopped = false;
        thread = new Thread(this);
        thread.start();
    }

    // Waits while the state is unchanged, at most timeout ms (0 = no limit), then switches to next if it is not negative
    private void waitFrames(int waitState, long startTime, long timeout, int next)
    {
        // elapsed counts from the caller's frame start, so painting time done before the call
        // counts toward the timeout.
        for(long elapsed = 0L; state == waitState && (timeout == 0L || elapsed <= timeout);)
        {
            if(state == waitState && elapsed <= timeout)
                try
                {
                    Thread.yield();
                }
                catch(Exception e) { }
            elapsed = System.currentTimeMillis() - startTime;
        }

        // The next state is applied even when a key already changed state. A key on screen 2 sets
        // 0, but this then sets 17, which returns to 0 after 300 ms.
        if(next >= 0)
            state = next;
    }

    /**
     * Makes one pass per loop for the current state. Most cases end with continue. Only 12 and 13
     * break out to the animation step after the switch.
     */
    public final void run()
    {
        running = true;
        do
        {
            if(stopped)
                break;
            long frameStart = System.currentTimeMillis();
            switch(state)
            {
            case 1: // '\001'
                repaint();
                serviceRepaints();
                // nextState is 2 at startup, or 16 after the exit menu entry, so this screen is
                // shown once more before the MIDlet is destroyed.
                waitFrames(state, frameStart, 2000L, nextState);
                continue;

            // The splash screen stays for up to 5 s, then passes through 17 to the menu.
            case 2: // '\002'
                repaint();
                serviceRepaints();
                waitFrames(state, frameStart, 5000L, 17);
                continue;

            // Draws the splash with the static image for 300 ms and then switches to the menu. The
            // second paint draws the menu at once, since state 0 does not repaint in run.
            case 17: // '\021'
                repaint();
                serviceRepaints();
                waitFrames(state, frameStart, 300L, 0);
                repaint();
                serviceRepaints();
                continue;

            // After leaving a game, the "saving" dialog stays for 300 ms before the menu appears;
            // any key shortens this.
            case 18: // '\022'
                repaint();
                serviceRepaints();
                waitFrames(state, frameStart, 300L, 0);
                repaint();
                serviceRepaints();
                continue;

            // Play frames run only once game exists. pendingAction 6 or 5 runs finishRespawn or
            // loseLife first, and both reset it to 3, so each runs for one frame only.
            case 3: // '\003'
                if(game != null)
                {
                    if(pendingAction == 6)
                        finishRespawn();
                    else
                    if(pendingAction == 5)
                        loseLife();
                    game.Z();
                    repaint();
                    serviceRepaints();
                    long elapsed = System.currentTimeMillis() - frameStart;
                    // Short frames are padded to 100 ms, and elapsed then counts as exactly 100.
                    // For example, 30 ms of work sleeps 70 and subtracts 100; a 140 ms frame
                    // subtracts 140.
                    if(elapsed < 100L)
                    {
                        long remaining = 100L - elapsed;
                        try
                        {
                            Thread.sleep(remaining);
                        }
                        catch(InterruptedException e) { }
                        elapsed = 100L;
                    }
                    // level.E_2 counts down in ms and clears level.A at zero. After keyPressed
                    // sets 2000 in state 5, that lasts about 20 frames at 100 ms, while level.G
                    // drops by one per frame.
                    level.E_2 -= elapsed;
                    L player = level;
                    player.G--;
                    if(level.E_2 <= 0L)
                        level.A = false;
                }
                else
                {
                    Thread.yield();
                }
                continue;

            // Calls destroyApp and then notifyDestroyed, ignoring any exception. The loop keeps
            // cycling this case until stopped is set.
            case 16: // '\020'
                try
                {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                }
                catch(Exception e) { }
                continue;

            // Nothing is drawn until startLevel has set ready. A key then moves to state 3.
            case 15: // '\017'
                if(game != null && ready)
                {
                    D.Z();
                    repaint();
                    serviceRepaints();
                }
                continue;

            // Idles at 200 ms per pass and collects garbage, leaving painting to key events.
            case 20: // '\024'
                System.gc();
                try
                {
                    Thread.sleep(200L);
                }
                catch(Exception e) { }
                continue;

            // While paused, calls D.Z each pass and sleeps 200 ms, so the game does not advance.
            case 11: // '\013'
                D.Z();
                System.gc();
                try
                {
                    Thread.sleep(200L);
                }
                catch(Exception e) { }
                continue;

            // Reaches the repaint and animation step after the switch without changing anything
            // else.
            case 12: // '\f'
                break;

            // alpha rises by 16 per pass. After 16 passes it reaches 256, and paintState then
            // swaps the fade for the final dialog.
            case 13: // '\r'
                alpha += alphaStep;
                break;

            // With no lives left, the life-lost screen is replaced by the lose screen on the next
            // pass.
            case 5: // '\005'
                if(L.Z < 1)
                {
                    state = 12;
                    continue;
                }
                repaint();
                serviceRepaints();
                continue;

            case 9: // '\t'
                repaint();
                serviceRepaints();
                continue;

            case 6: // '\006'
                repaint();
                serviceRepaints();
                continue;

            // The menu is not painted here. keyPressed repaints it after each key, so the loop
            // just sleeps 50 ms.
            case 0: // '\0'
                try
                {
                    Thread.sleep(50L);
                }
                catch(Exception e) { }
                continue;

            default:
                continue;
            }
            // Only the lose and win screens get here and advance the animation
            repaint();
            serviceRepaints();
            animIndex = (animIndex + 1) % animFrames.length;
        } while(true);
        running = false;
    }

    /**
     * Fills a box inset by x on every side, draws its border, centres the wrapped text on screen
     * and puts soft-key labels in the bottom corners. With x = 10, the box starts at (10, 10) and
     * is I.I_2 - 20 wide.
     */
    public final void drawDialog(Graphics g, int x, int color, String s, String soft1, String soft2)
    {
        // When I.C is set, the two labels trade corners.
        if(I.C)
        {
            String s1 = soft1;
            soft1 = soft2;
            soft2 = s1;
        }
        g.setClip(0, 0, I.I_2, I.Z);
        g.setColor(color);
        g.fillRect(x, x, I.I_2 - x * 2, I.Z - x * 2);
        // The fill uses color as given, while the border forces the top byte to 0xff. STR_COLOR
        // 0x7fff4040 gives a 0xffff4040 border.
        g.setColor(0xff000000 | color);
        g.drawRect(x, x, I.I_2 - x * 2, I.Z - x * 2);
        // The text is centred on the whole screen by drawLines, not inside the box.
        Vector text = wrapText(s);
        drawLines(g, text);
        g.setClip(0, 0, I.I_2, I.Z);
        if(soft1 != null)
        {
            // The first label is drawn at x 0 on the last text line.
            int y = I.Z - fontImage.getHeight();
            int vx = 0;
            drawText(g, vx, y, soft1);
        }
        // The second label is right-aligned using its measured width.
        if(soft2 != null)
        {
            int width = textWidth(soft2);
            int y = I.Z - fontImage.getHeight();
            int vx = I.I_2 - width - 0;
            drawText(g, vx, y, soft2);
        }
    }

    // Centred text in a fixed-width font strip whose glyphs start at character 32
    public final void drawSmallText(Graphics g, Image font, String s, int y)
    {
        int blockWidth = 4;
        int length = s.length();
        int nspaces = 0;
        for(int i = 0; i < length; i++)
            if(s.charAt(i) == ' ')
                nspaces++;

        // Letters take 4 px and spaces 2 px, and the remaining width is halved to centre the line.
        // "ab c" is 3 × 4 + 2 = 14 px wide, so it starts at (I.I_2 - 14) / 2.
        int vx = I.I_2 - ((length - nspaces) * blockWidth + nspaces * 2);
        vx /= 2;
        int height = font.getHeight();
        for(int j = 0; j < length; j++)
        {
            char c = Character.toUpperCase(s.charAt(j));
            g.setClip(vx, y, blockWidth, height);
            if(c != ' ')
            {
                // The strip is shifted left by (c - 32) × 4, so glyph c falls inside the clip. 'A'
                // (65) shifts by 132. Letters are uppercased first, so lowercase input uses the
                // same glyphs.
                g.drawImage(font, vx - ((c - 32) * blockWidth), y, 20);
                vx += blockWidth;
            } else
            {
                vx += 2;
            }
        }

    }

    /**
     * Draws the screen for the current state. Images that startLevel released are reloaded here
     * when their screen returns.
     */
    public final void paintState(Graphics g)
    {
        switch(state)
        {
        case 1: // '\001'
            g.setColor(0);
            g.fillRect(0, 0, I.I_2, I.Z);
            if(iconImage == null)
                iconImage = G.Z("dmicon");
            g.drawImage(iconImage, 4, 5, 20);
            drawLines(g, copyrightLines);
            int smy = 110;
            drawSmallText(g, smallFont, "www.fremantlemedia.com/licensing", smy);
            break;

        case 2: // '\002'
            if(splashImage != null)
                g.drawImage(splashImage, 0, 0, 20);
            if(checkImage != null)
                g.drawImage(checkImage, 51, 75, 20);
            break;

        // Splash with the static image in the same 51,75 spot where the menu icon cell is drawn.
        case 17: // '\021'
            if(splashImage == null)
                splashImage = G.Z("splash");
            g.setClip(0, 0, I.I_2, I.Z);
            g.drawImage(splashImage, 0, 0, 20);
            if(staticImage == null)
                staticImage = G.Z("static");
            g.drawImage(staticImage, 51, 75, 20);
            break;

        // The game may be half released while saving, so its drawing is guarded and errors are
        // ignored.
        case 18: // '\022'
            if(game != null)
                try
                {
                    game.I(g, this);
                }
                catch(Exception e) { }
            drawDialog(g, 10, STR_COLOR, "saving", null, null);
            break;

        // Draws the game beneath the current message with a "resume" label; keyPressed accepts -7
        // to return to play.
        case 20: // '\024'
            game.I(g, this);
            drawDialog(g, 10, STR_COLOR, message, null, "resume");
            break;

        // Main menu and its sub-screens, chosen by menuScreen. Any exception while drawing is
        // swallowed, so a missing image leaves the screen partly drawn.
        case 0: // '\0'
        {
            g.setClip(0, 0, I.I_2, I.Z);
            if(splashImage == null)
                splashImage = G.Z("splash");
            if(menuImage == null)
                menuImage = G.Z("menu");
            String soft1 = null;
            String soft2 = null;
            String caption = null;
            try
            {
                if(splashImage != null)
                    g.drawImage(splashImage, 0, 0, 20);
                if(menuImage != null)
                {
                    // menuImage is a row of 24 × 22 cells. Clipping to one cell and shifting left
                    // by menuIndex × 24 shows cell menuIndex, so index 2 draws the image at x 3.
                    int ix = 51;
                    int iw = 24;
                    int iy = 75;
                    int ih = 22;
                    g.setClip(ix, iy, iw, ih);
                    int ox = ix - menuIndex * iw;
                    int oy = iy;
                    g.drawImage(menuImage, ox, oy, 20);
                }
                int lineHeight = fontImage.getHeight();
                // menuScreen 0 is the main list, 32 credits, 33 sound, 3 and 34 level lists, and
                // 35 help.
                switch(menuScreen)
                {
                // B.I 0 means off; the sound keys in keyPressed flip it between 0 and 1.
                case 33: // '!'
                    caption = "Sound is on";
                    soft1 = "back";
                    soft2 = "change";
                    if(B.I == 0)
                        caption = "Sound is off";
                    break;

                // The main list shows the label for menuIndex centred at y 110, with "ok" bottom
                // left.
                default:
                    int mx = -1;
                    int my = 110;
                    String prompt = menuLabels[menuIndex];
                    drawText(g, mx, my, prompt);
                    drawText(g, 0, I.Z - lineHeight, "ok");
                    break;

                case 32: // ' '
                    drawSmallText(g, smallFont, "support@studionine.example", I.Z - smallFont.getHeight());
                    // '^' marks line breaks for wrapText. The caption is drawn by drawDialog after
                    // the switch.
                    caption = "Design: Studio Nine^www,studionine,example^+^Artist: Alex^+^Sound: Alex^+^Lead Dev: Robin^+^Character:^Fremantle/^Cosgrove Hall^+^press any key";
                    break;

                // Both list screens show "level 1" up to unlockedLevels, starting two lines down.
                // Screen 34 still lists only unlocked levels, although its keys accept all 8.
                case 3: // '\003'
                case 34: // '"'
                {
                    g.setClip(0, 0, I.I_2, I.Z);
                    g.setColor(0);
                    g.fillRect(0, 0, I.I_2, I.Z);
                    Font.getFont(64, 0, 8);
                    drawText(g, -1, 0, "levels achieved");
                    int ly = lineHeight * 2;
                    // Lists "level 1" up to "level n" for n = unlockedLevels, one per line.
                    for(int i = 0; i < unlockedLevels; i++)
                    {
                        drawText(g, -1, ly, (new StringBuffer()).append("level").append(i + 1).toString());
                        ly += lineHeight;
                    }

                    ly += lineHeight;
                    drawText(g, -1, ly, (new StringBuffer()).append("press key 1 to ").append(unlockedLevels).toString());
                    soft1 = "back";
                    String soft = soft1;
                    int sx = I.I_2 - textWidth(soft) - 0;
                    int sy = I.Z - lineHeight;
                    drawText(g, sx, sy, soft);
                    break;
                }

                // Shows page helpPage of helpTexts in the small font, one line per entry, with
                // "next" at left and "back" at right.
                case 35: // '#'
                {
                    g.setClip(0, 0, I.I_2, I.Z);
                    g.setColor(0);
                    g.fillRect(0, 0, I.I_2, I.Z);
                    g.setColor(0xffff00);
                    String lines[] = helpTexts[helpPage];
                    int sy = 0;
                    int lw = smallFont.getHeight() + 2;
                    for(int j = 0; j < lines.length; j++)
                    {
                        String line = lines[j];
                        // A leading '^' is stripped, so it is not drawn.
                        if(line.length() > 0 && line.charAt(0) == '^')
                            line = line.substring(1, line.length());
                        drawSmallText(g, smallFont, line, sy);
                        sy += lw;
                    }

                    String soft = "next";
                    int soft2x = 0;
                    int soft2y = I.Z - lineHeight;
                    drawText(g, soft2x, soft2y, soft);
                    soft1 = "back";
                    soft = soft1;
                    int soft1x = I.I_2 - textWidth(soft) - 0;
                    int soft1y = I.Z - lineHeight;
                    drawText(g, soft1x, soft1y, soft);
                    break;
                }
                }
                // Only the credits and sound screens set caption, so only they get a dialog over
                // the menu.
                if(caption != null)
                    drawDialog(g, 10, STR_COLOR, caption, soft1, soft2);
            }
            catch(Exception e) { }
            break;
        }

        // Play HUD on the bottom 11 px. At left are a 12 px icon and L.Z; at right is game.L_2 -
        // level.S, the count state 15 labels as fuel cells to collect.
        case 3: // '\003'
            if(game != null)
            {
                game.I(g, this);
                // x is the y position here.
                int south = 5;
                int x = I.Z - 11;
                g.setClip(south, x, 12, 11);
                g.drawImage(decoImage, south, x, 20);
                drawText(g, south + 12, x, Integer.toString(L.Z));
                // The second icon is a 6 px wide clip, shifted 12 px left in decoImage to pick the
                // next cell.
                x = I.I_2 - 18 - 0;
                int y = I.Z - 11;
                g.setClip(x, y, 6, 11);
                g.drawImage(decoImage, x - 12, y, 20);
                drawText(g, x + 6, y, Integer.toString(game.L_2 - level.S));
            } else
            {
                drawDialog(g, 10, STR_COLOR, "loading", null, null);
            }
            break;

        // The game stays visible under the pause dialog. Its labels map to -6 (resume) and -7
        // (exit) in keyPressed.
        case 11: // '\013'
            if(game != null)
                game.I(g, this);
            drawDialog(g, 10, STR_COLOR, "paused", "resume", "exit");
            break;

        // Life-lost screen. Any key restarts the level or, with no lives, moves to the lose
        // screen.
        case 5: // '\005'
            game.I(g, this);
            // The message is picked by lives left modulo 3, so 2 lives gives the third message.
            String message = deathMessages[L.Z % deathMessages.length];
            drawLines(g, wrapText((new StringBuffer()).append(message).append("lives ").append(L.Z).append("^+^").append("press any key").append("^").toString()));
            break;

        // showMessage frees the game the first time it runs. From here only -7 leads back, through
        // state 18.
        case 12: // '\f'
        {
            String caption = "+^+^+^+^+^+^You Lose+^+DangerMouse^The World is Mine!";
            showMessage(g, caption, "menu", 0);
            break;
        }

        // The level-complete text shows currentLevel + 1 as the next level number.
        case 6: // '\006'
            game.I(g, this);
            drawLines(g, wrapText((new StringBuffer()).append("well done!^+^lives ").append(L.Z).append("^+^").append("press any key").append("^+^").append("next level").append(currentLevel + 1).toString()));
            break;

        // While alpha is below 256, the message is drawn with alpha in the top byte; alpha 128
        // gives 0x80000000. Once alpha reaches 256, the final dialog with "menu" is shown.
        case 13: // '\r'
            if(alpha < 256)
            {
                String caption = "+^+^+^+^+^+^Curses+^+DangerMouse^This isnt over!^The World will be Mine!";
                showMessage(g, caption, null, alpha << 24);
            } else
            {
                drawDialog(g, 0, STR_COLOR, "Congratulations!+^+you saved penfold!^+^Thanks for playing^+^Look out for more exciting titles from^+^Studio Nine", null, "menu");
            }
            break;

        // Level intro. The number to collect comes first, then a line chosen by game.K; values
        // outside 4–8 get the jump hint.
        case 15: // '\017'
            if(game != null && ready)
            {
                game.I(g, this);
                String caption = (new StringBuffer()).append(game.L_2 - level.S).append(" fuel cells+^to collect").append("^+^+^+^+").append("press any key").toString();
                switch(game.K)
                {
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                    caption = (new StringBuffer()).append(caption).append("^+^beware the custard!").toString();
                    break;

                case 7: // '\007'
                    caption = (new StringBuffer()).append(caption).append("^+^beware the slime!").toString();
                    break;

                case 8: // '\b'
                    caption = (new StringBuffer()).append(caption).append("^+^beware the power cables!").toString();
                    break;

                default:
                    caption = (new StringBuffer()).append(caption).append("^+^Hint: Use 1 and 3^+^to Jump Left^+^or Right from standing").toString();
                    break;
                }
                drawDialog(g, 10, STR_COLOR, caption, null, null);
            } else
            {
                drawDialog(g, 10, STR_COLOR, (new StringBuffer()).append("loading level ").append(currentLevel).toString(), null, null);
            }
            break;

        // Plain "loading level" text on black.
        case 9: // '\t'
            g.setColor(0);
            g.fillRect(0, 0, I.I_2, I.Z);
            drawLines(g, wrapText("loading level"));
            break;
        }
    }

    /**
     * Shared by the lose and fade screens. The first call after laughPlayed is cleared calls D.I()
     * and D.I("laugh"), releases and nulls the game, then draws the dialog and centres the banner
     * at y 10. Exceptions are printed, not thrown.
     */
    public final void showMessage(Graphics g, String text, String soft2, int color)
    {
        try
        {
            // laughPlayed is cleared again only when the lose or fade screen is left with -7.
            if(!laughPlayed)
            {
                D.I();
                D.I("laugh");
                laughPlayed = true;
            }
            // Ending screens no longer need the game. After this call game is null and state 3
            // would show "loading".
            if(game != null)
            {
                game.I();
                game = null;
            }
            System.gc();
            drawDialog(g, 0, color, text, null, soft2);
            g.setClip(0, 0, I.I_2, I.Z);
            // The banner is loaded once and kept until startLevel clears it.
            if(banner == null)
            {
                System.gc();
                banner = G.Z("bgr");
            }
            int x = (I.I_2 - banner.getWidth()) / 2;
            g.drawImage(banner, x, 10, 20);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Enters the fade screen; run then raises alpha on each pass.
     */
    public final void showCurses()
    {
        ready = false;
        state = 13;
    }

    /**
     * Puts level into its falling state and takes one life. run calls it when pendingAction is 5.
     */
    public final void loseLife()
    {
        ready = false;
        playing = false;
        level.O = 5;
        level.I_2 = 1;
        // nextInt() % 2 is -1, 0 or 1, and its absolute value is 0 or 1. A nonzero value gives
        // direction -1, otherwise 1.
        level.C = (byte)(Math.abs(random.nextInt() % 2) != 0 ? -1 : 1);
        level.B = -9;
        // Lives never drop below 0 here; at 0 only the state fields change.
        if(L.Z >= 1)
        {
            L.Z--;
            D.I("goodgrief");
        }
        // Resetting pendingAction to 3 stops run from calling this again on the next frame.
        pendingAction = 3;
    }

    /**
     * Ends the respawn: movement is zeroed and level.O becomes 4 if it was 0, otherwise 3. run
     * calls it when pendingAction is 6.
     */
    public final void finishRespawn()
    {
        ready = false;
        playing = true;
        level.C = 0;
        level.B = 0;
        if(level.O == 0)
            level.O = 4;
        else
            level.O = 3;
        game.E.Q = false;
        D.I("theme");
        pendingAction = 3;
    }

    /**
     * Handles key codes for each state. Negative codes are device keys, and 48–57 are the digit
     * keys '0'–'9'.
     */
    protected final void keyPressed(int i)
    {
        // Local copy used for wrap-around and for selecting the last menu entry.
        int theMenuCount = menuCount;
        switch(state)
        {
        case 1: // '\001'
            break;

        case 2: // '\002'
            state = 0;
            break;

        case 3: // '\003'
            // -7 pauses, as the help text's right soft key describes. previousState is also set to
            // 11, so a later showNotify keeps the game paused until -6.
            if(i == -7)
            {
                previousState = 11;
                state = 11;
                repaint();
                break;
            }
            int action = i;
            // Keys 1, 3 and the codes -1001 / -1002 are passed on without game action mapping
            if(i != 49 && i != 51 && i != -1001 && i != -1002)
                action = getGameAction(i);
            level.I(action);
            break;

        case 9: // '\t'
            break;

        // With lives left, the same level restarts with restart true: game is kept and level is
        // repositioned. Otherwise the lose screen follows.
        case 5: // '\005'
            if(level != null)
                if(L.Z > 0)
                {
                    level.E_2 = 2000L;
                    level.A = true;
                    level.G = 100;
                    startLevel(currentLevel, true, false);
                } else
                {
                    state = 12;
                }
            break;

        case 6: // '\006'
            // Completing a level before 8 loads the next one; level 8 goes to the win screen.
            if(currentLevel < 8)
                startLevel(currentLevel + 1, false, false);
            else
                state = 13;
            break;

        // Only -7 leaves the end screens. It releases the game, calls D.I() and goes through the
        // "saving" screen back to the main menu.
        case 12: // '\f'
        case 13: // '\r'
            if(i == -7)
            {
                if(game != null)
                    game.I();
                D.I();
                System.gc();
                state = 18;
                menuScreen = 0;
                laughPlayed = false;
            }
            break;

        // -6 returns straight to play.
        case 11: // '\013'
            if(i == -6)
            {
                state = 3;
                break;
            }
            // -7 calls game.C and then game.I, selects the last menu entry (exit) and leaves
            // through state 18.
            if(i == -7)
            {
                try
                {
                    game.C();
                    game.I();
                    System.gc();
                }
                catch(Exception e) { }
                // Points the menu at its last entry, exit.
                menuIndex = theMenuCount - 1;
                state = 18;
                menuScreen = 0;
            }
            break;

        case 17: // '\021'
            break;

        // Any key cuts the "saving" screen short.
        case 18: // '\022'
            state = 0;
            break;

        case 20: // '\024'
            if(i == -7)
                state = 3;
            break;

        case 15: // '\017'
            state = 3;
            break;

        // Menu keys. After any key the menu is repainted below, since run does not paint state 0.
        case 0: // '\0'
            // '*' toggles cheat on every menu screen, before the screen-specific handling.
            if(i == 42)
                cheat = !cheat;
            switch(menuScreen)
            {
            default:
                switch(i)
                {
                case -6: // '\uFFFA'
                case -7: // '\uFFF9'
                case -5: // '\uFFFB'
                case 53: // '5'
                    // -6, -7, -5 and '5' all select the highlighted entry.
                    switch(menuIndex)
                    {
                    case 0: // '\0'
                        menuScreen = 3;
                        break;

                    case 1: // '\001'
                        // Reads record "DM". Its first byte is the level to resume; lives are set
                        // to 3 when level exists. Without a record, play starts fresh at level 1.
                        byte saved[] = E.I("DM", 1);
                        if(level != null)
                            L.Z = 3;
                        if(saved != null)
                            startLevel(saved[0], false, true);
                        else
                            startLevel(1, false, false);
                        break;

                    case 2: // '\002'
                        menuScreen = 35;
                        break;

                    case 5: // '\005'
                        nextState = 16;
                        state = 1;
                        break;

                    case 4: // '\004'
                        menuScreen = 33;
                        break;

                    case 3: // '\003'
                        menuScreen = 32;
                        break;

                    default:
                        break;
                    }
                    break;

                // Moves back one entry with wrap-around, so 0 goes to 5. State 17 shows the static
                // frame for 300 ms before the menu returns.
                case -3: // '\uFFFD'
                case -2: // '\uFFFE'
                case 52: // '4'
                case 56: // '8'
                    state = 17;
                    menuIndex--;
                    if(menuIndex < 0)
                        menuIndex = theMenuCount - 1;
                    break;

                // Moves forward one entry modulo menuCount, so 5 goes to 0.
                case -4: // '\uFFFC'
                case -1: // '\uFFFF'
                case 50: // '2'
                case 54: // '6'
                    state = 17;
                    menuIndex++;
                    menuIndex %= theMenuCount;
                    break;
                }
                break;

            // Level select. -7 goes back; digit keys start a level with 4 lives.
            case 3: // '\003'
            {
                if(i == -7)
                {
                    menuScreen = 0;
                    break;
                }
                // '1' is 49, so '3' gives chosen 2 and starts level 3, but only when
                // unlockedLevels is at least 3.
                int chosen = i - 49;
                if(chosen >= 0 && chosen < unlockedLevels)
                {
                    if(level != null)
                        L.Z = 4;
                    startLevel(chosen + 1, false, false);
                }
                break;
            }

            // Level select reached with '*' on the help screens: any of the 8 levels, 10 lives
            case 34: // '"'
            {
                if(i == -7)
                {
                    menuScreen = 0;
                    break;
                }
                if(level != null)
                    L.Z = 10;
                L.Z = 10;
                int chosen = i - 49;
                if(chosen >= 0 && chosen < 8)
                    startLevel(chosen + 1, false, false);
                break;
            }

            // -7 goes back and '*' opens the full level list. Any other key turns the page with
            // wrap-around, so with 4 pages page 3 goes to 0.
            case 35: // '#'
                switch(i)
                {
                case -7: // '\uFFF9'
                    menuScreen = 0;
                    break;

                case 42: // '*'
                    menuScreen = 34;
                    break;

                default:
                    helpPage++;
                    helpPage %= helpTexts.length;
                    break;
                }
                break;

            case 32: // ' '
                menuScreen = 0;
                break;

            // -5, '5' and -7 flip B.I, calling D.I("theme") when it becomes 1 and D.Z when it
            // becomes 0. -6 goes back.
            case 33: // '!'
                switch(i)
                {
                default:
                    break;

                case -5: // '\uFFFB'
                case 53: // '5'
                case -7: // '\uFFF9'
                    if(B.I == 0)
                    {
                        B.I = 1;
                        D.I("theme");
                    } else
                    {
                        B.I = 0;
                        D.Z();
                    }
                    break;

                case -6: // '\uFFFA'
                    menuScreen = 0;
                    break;
                }
                // Called after every key on the sound screen, including keys that change nothing.
                E.I(unlockedLevels);
                break;
            }
            // Runs after every menu key, so the new screen or index is visible at once.
            repaint();
            serviceRepaints();
            break;
        }
    }

    /**
     * Only clears the static keyHeld flag; releases are not routed by state.
     */
    protected final void keyReleased(int i)
    {
        keyHeld = false;
    }

    protected final void showNotify()
    {
        resume();
    }

    protected final void hideNotify()
    {
        pause();
    }

    /**
     * Records the interrupted state only once, so repeated calls keep the original state to return
     * to.
     */
    public final void pause()
    {
        if(state != 11)
        {
            previousState = state;
            state = 11;
        }
    }

    /**
     * Returns only from state 11, so a resume in any other state does nothing.
     */
    public final void resume()
    {
        if(state == 11)
            state = previousState;
    }

    /**
     * Splits on separator and keeps empty tokens between adjacent separators. "a^^b" gives "a",
     * "", "b"; a trailing separator adds nothing, and an empty string gives an empty Vector.
     */
    public static final Vector splitText(String strSrc, char separator)
    {
        String strToken = "";
        Vector vParsed = new Vector();
        for(int i = 0; i < strSrc.length(); i++)
        {
            char c = strSrc.charAt(i);
            if(c != separator)
            {
                strToken = (new StringBuffer()).append(strToken).append(c).toString();
                continue;
            }
            vParsed.addElement(strToken);
            strToken = "";
        }

        // Keeps the text after the last separator.
        if(strToken.length() != 0)
            vParsed.addElement(strToken);
        return vParsed;
    }

    // '^' starts a new line; each line is then wrapped at word boundaries to the screen width
    public static final Vector wrapText(String text)
    {
        // All wrapped text is lowercased, so dialogs and drawLines never show uppercase letters.
        text = text.toLowerCase();
        Vector lines = new Vector();
        Vector paragraphs = splitText(text, '^');
        for(int i = 0; i < paragraphs.size(); i++)
        {
            Vector words = splitText((String)paragraphs.elementAt(i), ' ');
            Vector paragraphLines = wrapWords(words);
            for(int j = 0; j < paragraphLines.size(); j++)
                lines.addElement((String)paragraphLines.elementAt(j));

        }

        return lines;
    }

    /**
     * Fills lines greedily by width. A word wider than the screen still gets a line of its own,
     * because the break check needs a non-empty current line.
     */
    public static final Vector wrapWords(Vector words)
    {
        Vector lines = new Vector();
        String currentLine = "";
        int currentLen = 0;
        for(int i = 0; i < words.size(); i++)
        {
            String word = (String)words.elementAt(i);
            int wordLen = textWidth(word);
            // Breaks when the line plus a space and the word reaches the width. With I.I_2 = 128,
            // currentLen 100, spaceWidth 6 and a 21 px word: 100 + 6 + 21 + 1 = 128, so the word
            // starts a new line.
            if(currentLen != 0 && currentLen + spaceWidth + wordLen + 1 >= I.I_2)
            {
                lines.addElement(currentLine);
                currentLine = word;
                currentLen = textWidth(word);
            } else
            {
                // The first word on a line gets no leading space.
                if(currentLine != "")
                {
                    currentLine = (new StringBuffer()).append(currentLine).append(" ").toString();
                    currentLen += spaceWidth;
                }
                currentLine = (new StringBuffer()).append(currentLine).append(word).toString();
                // currentLen adds each word plus 1, and spaceWidth for the space before it.
                currentLen += wordLen + 1;
            }
        }

        // Adds the last partial line; an empty word list returns no lines.
        if(currentLine.length() != 0)
            lines.addElement(currentLine);
        return lines;
    }

    /**
     * Sums charWidth over the glyph indices that I.I gives for each character.
     */
    public static final int textWidth(String text)
    {
        int width = 0;
        for(int i = 0; i < text.length(); i++)
            width += charWidth(I.I(text.charAt(i)));

        return width;
    }

    // Glyph widths come from the offset table; unknown characters count as a space
    public static final int charWidth(int c)
    {
        // I.B_2 holds each glyph's start x in the strip, so the width is the next start minus this
        // one; starts 10 and 16 give 6.
        if(c != -1)
            return I.B_2[c + 1] - I.B_2[c];
        else
            return spaceWidth;
    }

    /**
     * Centres the block vertically and each line horizontally.
     */
    public static final void drawLines(Graphics graphics, Vector lines)
    {
        // With I.Z 160, charHeight 10 and 4 lines, y starts at 60. A block taller than the screen
        // starts at 0 and runs off the bottom.
        int y = Math.max(0, (I.Z - charHeight * lines.size()) / 2);
        for(int i = 0; i < lines.size(); i++)
        {
            int x = -1;
            drawText(graphics, x, y + charHeight * i, (String)lines.elementAt(i));
        }

    }

    // An x of -1 centres the text horizontally
    public static final void drawText(Graphics graphics, int x, int y, String text)
    {
        // Loaded here if no instance has loaded it yet.
        if(fontImage == null)
            fontImage = G.Z("fnt");
        int w = textWidth(text);
        if(x == -1)
            x = Math.max(0, (I.I_2 - w) / 2);
        for(int i = 0; i < text.length(); i++)
        {
            // Unknown characters (-1) draw nothing but still advance by spaceWidth.
            int c = I.I(text.charAt(i));
            int w2 = charWidth(c);
            if(c != -1)
            {
                graphics.setClip(x, y, w2, charHeight);
                // Shifting the strip left by the glyph start puts that glyph inside the clip just
                // set.
                graphics.drawImage(fontImage, x - I.B_2[c], y, 20);
            }
            x += w2;
        }

    }

    /**
     * Dialog colour; fills use it unchanged, and drawDialog forces the border's top byte to 0xff.
     */
    public static final int STR_COLOR = 0x7fff4040;
    public static final int STATE_INIT = 1;
    public static final int STATE_LOADING = 15;
    static final String deathMessages[] = {
        "Good Grief!^+^Penfold could do^better than that!^+^", "Cor Chief!^+^Be Careful!^+^", "You Fiend!^+^Im only doing this because Im allergic to sudden death^+^"
    };
    static final String copyrightTexts[] = {
        "Based on the FremantleMedia TV programme DangerMouse^$2003^Cosgrove Hall^Productions Ltd^Licensed by FremantleMedia Licensing Worldwide^+", "DangerMouse^$1981^Cosgrove Hall^Prod Ltd^Licensed by FremantleMedia Licensing Worldwide^+"
    };
    GameMIDlet midlet;
    int state;
    int previousState;
    /**
     * 3 means nothing pending; run calls loseLife on 5 and finishRespawn on 6.
     */
    int pendingAction;
    /**
     * Selects the menu sub-screen while state is 0.
     */
    int menuScreen;
    Random random;
    Image iconImage;
    /**
     * Width of a space, of any character without a glyph and of the gap wrapWords adds between
     * words.
     */
    public static byte spaceWidth = 6;
    public static Image fontImage;
    public static short charHeight;
    /**
     * Loaded when the class is initialised, before any constructor runs.
     */
    public static Image smallFont = G.Z("sfnt");
    static Image decoImage;
    Vector copyrightLines;
    Image splashImage;
    Image checkImage;
    Image staticImage;
    Image menuImage;
    /**
     * Index into menuLabels and into the 24 px cells of menuImage.
     */
    int menuIndex;
    /**
     * Must match the six menuLabels entries for wrap-around to reach each one.
     */
    int menuCount;
    static final String menuLabels[] = {
        "<play>", "<continue>", "<ooh help!>", "<credits>", "<sound>", "<exit>"
    };
    static final String helpTexts[][] = {
        {
            "^Controls", "", "4, Left Arrow - run left", "6, Right Arrow - run right", "2, Up Arrow - jump/climb ladder", "8, Down Arrow - climb ladder", "1 - Long Jump Left", "3 - Long Jump Right", "Right soft key - Pause Game"
        }, {
            "^Notes", "", "Left and Right have 2 speeds", "Stop, and Run!", "Press opposite direction", "to stop", "Any level completed", "can be replayed from", "the play game menu"
        }, {
            "^Penfold's Peril", "", "DM HQ has been sabotaged", "by the Baron and Penfold has", "been turned into a Zombie.", "You must work your way through", "the 8 Levels of DM HQ to", "reach the Exit where there", "is a Potion to cure", "Penfold."
        }, {
            "", "On each level there are Fuel", "cells to power up the exit doors.", "Collect all the fuel cells to", "move from one Level to the next.", "Beware Zombie Penfold and Mad", "Jock McPosty and his evil twin", "Madder Jock McPosty as well as", "various hazards on the way.", "", "Good Luck!"
        }
    };
    /**
     * Index into helpTexts, wrapped by its length.
     */
    byte helpPage;
    /**
     * State that state 1 moves to after its 2000 ms wait.
     */
    int nextState;
    boolean running;
    public static boolean loaded = false;
    public static boolean exiting = false;
    public Thread thread;
    public boolean started;
    public int currentLevel;
    /**
     * Static, so a game released by showMessage or the pause exit is gone for any instance.
     */
    public static E game = null;
    public L level;
    Image banner;
    Image panels[];
    int animIndex;
    /**
     * Frames 0, 1, 2, 1 repeat; animIndex steps through these four on each pass of states 12 and
     * 13.
     */
    int animFrames[];
    /**
     * Fade level for state 13, raised by alphaStep per pass and shifted into the colour's top
     * byte.
     */
    int alpha;
    int alphaStep;
    static final int colors[] = {
        0xff0000, 65280, 255, 0xffff00, 0xff00ff, 65535
    };
    Vector pending;
    boolean cheat;
    public boolean stopped;
    public int sleepTime;
    public boolean ready;
    public boolean playing;
    /**
     * Highest level reachable from level select; startLevel raises it by one when a higher level
     * is entered.
     */
    static int unlockedLevels = 5;
    public static Object lock = new Object();
    public static boolean keyHeld = false;
    /**
     * Guards the one-time D.I calls in showMessage; the end screens reset it on exit.
     */
    public boolean laughPlayed;
    public String message;

}
