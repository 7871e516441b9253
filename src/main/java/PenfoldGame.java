/*
 * Runs the game as a numeric state machine on a J2ME canvas: a game thread in run loops on
 * `state`, pacing frames, updating the world and requesting repaints, while renderScreen draws
 * whatever the current state shows and keyPressed moves between states on user input. The states
 * used are 0 menu (with subScreen picking a page), 1 credits, 2 splash, 3 play, 5 life lost, 6
 * level done, 11 pause, 12 game over, 13 win, 15 loading, 16 exit, 17 static transition, 18 saving
 * and 20 message. startLevel frees menu images and builds a Level into the static `world`, which
 * the loop, painting and key handling all share, and levelReady tells the loading screen when that
 * build is finished. All text comes from bitmap font strips: wrapText and wrapWords turn
 * '^'-separated paragraphs into lines that fit the screen width, and drawText clips one glyph at a
 * time out of the strip image.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PenfoldGame extends GameCanvas implements Runnable {
   
    /**
     * Pixel width of a space in the main font, used by charWidth for unknown characters and by
     * wrapWords between words; drawSpacedText hides it with its own local value of 2.
     */
    public static byte spaceWidth = 3;
    /**
     * Main font strip, shared by every instance; the constructor loads it only when it is still
     * null and takes fontHeight from its height.
     */
    public static Image fontImage ;
    
    /**
     * Small font strip, loaded when the class initialises; drawSpacedText and drawTextBlock treat
     * every glyph in it as 4 pixels wide.
     */
    public static javax.microedition.lcdui.Image smallFont = Sprite.loadImage("sfnt");

    /**
     * Highest level unlocked. The constructor reads it from the "DMMAX" record, startLevel raises
     * it by one and saves it when a higher level starts, and the level-select page accepts keys 1
     * to maxLevel.
     */
    static int maxLevel = 5;

    /**
     * Line height of the main font, used to space wrapped dialog lines and menu rows.
     */
    public static short fontHeight;
     
    GameMIDlet midlet;
    // volatile: the game thread's loop polls state and levelReady that key events set
    volatile int state = 1;
    /**
     * State that resumeGame restores when leaving the pause state 11.
     */
    int previousState = 1;
    
    /**
     * run checks this once per play frame: 6 calls restartAfterLoss and 5 calls loseLife, and both
     * reset it to 3, so each request is acted on once.
     */
    int nextAction = 3;
    
    /**
     * Selects the menu page drawn in state 0: 3 is level select, 34 is level select with all eight
     * levels open, 32 credits, 33 sound, 35 controls help; any other value shows the main item
     * carousel.
     */
    int subScreen = 0;
    Random random = new Random();
    Image dmIcon;
    Image splashImage;
    Image checkerImage;
    Image staticImage;
    Image menuImage;
    /**
     * Index into menuItems; it also selects the 24-pixel cell of menuImage drawn as the item's
     * icon.
     */
    int menuIndex = 0;
    /**
     * Read from the static menuItems array, which is set up before instance fields, so the count
     * is six.
     */
    int menuCount = menuItems.length;
    
    /**
     * The level being played, or null when none is loaded; run and renderScreen test for null in
     * several states because startLevel and drawMenu drop it.
     */
    public static Level world;
    public Thread thread;
    public static Object lock = new Object();
    
    /**
     * HUD icon strip: the life icon sits in its first 12 pixels and the fuel icon in the 6 pixels
     * after, each picked out by a clip in renderScreen.
     */
    static Image decosImage;
   
    /**
     * Set true only at the end of startLevel once the Level exists; state 15 shows the fuel-cell
     * briefing only when this is true and world is not null.
     */
    public volatile boolean levelReady = false;
    public boolean active = true;
    /**
     * Lets drawMenu play its laugh once per game-over or win screen; leaving those screens by key
     * resets it.
     */
    public boolean soundsLoaded = false;
    /**
     * Text shown in the state 20 message dialog.
     */
    public String message = "";
    
    /**
     * Life-lost captions, picked by remaining lives modulo the array length; '^' marks a line
     * break for wrapText.
     */
    static final String[] deathMessages = {
    	"Good Grief!^+^Penfold could do^better than that!^+^",
        "Cor Chief!^+^Be Careful!^+^",
        "You Fiend!^+^Im only doing this because Im allergic to sudden death^+^",
    };
    
    /**
     * Page of creditLines shown in state 1; run sets it to 1 for the second half of the credits
     * and back to 0 afterwards.
     */
    public static byte creditPage = 0;
    /**
     * Two credit pages, drawn line by line by drawTextBlock in the small font.
     */
    static final String[][] creditLines = {
        {"","Based on the","FremantleMedia","TV programme","DangerMouse","","$2003","Cosgrove Hall","Productions Ltd"},
        {"","Licensed by","FremantleMedia","Licensing Worldwide","","","","www.fremantlemedia.com","/licensing"}
    };
    /**
     * Main menu labels; keyPressed acts on menuIndex in this order: 0 level select, 1 continue
     * from save, 2 help, 3 credits, 4 sound, 5 exit.
     */
    static final String[] menuItems = {"<play>","<continue>","<ooh help!>","<credits>","<sound>","<exit>",};
    
    /**
     * Help pages shown one at a time on subScreen 35; drawTextBlock removes a leading '^' from a
     * line before drawing it.
     */
    static final String[][] controlsLines = { {"^Controls","","4, Left Arrow - run left", "6, Right Arrow - " ,"run right",  "2, Up Arrow -", "jump/climb ladder"},
    										 {"8, Down Arrow - " , "climb ladder", "1 - Long Jump Left", "3 - Long Jump Right","Right soft key -" ,"Pause Game"},
    										 {"^Notes","","Left and Right","have 2 speeds","Stop, and Run!","Press opposite","dir to stop"},
    										 {"Any level completed","can be replayed from","the play game menu"},
    										 {"^Penfold's Peril","", "DM HQ has been sabotaged","by the Baron and Penfold", "has been turned ","into a Zombie.","You must work your way", "through the 8 Levels"},
    										 {"of DM HQ to reach", "the Exit where there", "is a Potion to cure", "Penfold."},
    										 {"","On each level there are", "Fuel cells to power up", "the exit doors.", "Collect all the fuel", "cells to move from one", "Level to the next.","Beware Zombie Penfold"},
    										 {"and Mad Jock McPosty","and his evil twin Madder", "Jock McPosty as well as", "various hazards", "on the way.","", "Good Luck!"},
                                           };

    /**
     * Lines drawmenu shows below the background image in state 12.
     */
    static final  String[] gameOverLines =   {
       "You Lose DangerMouse",
                                                "The World is Mine!",
                                        };

    /**
     * Lines shown while the state 13 screen fades in, before the congratulations dialog replaces
     * them.
     */
    static final  String[] winLines =        {"Curses DangerMouse",
                                             "This isnt over!",
                                             "", 
                                              "The World will be Mine!"
                                            };
    /**
     * Current help page; keyPressed advances it modulo the page count, so after the last of the
     * eight pages it returns to 0.
     */
    byte controlsPage =0;
 
   
    /**
     * State entered after the credits: 2 (splash) at start-up, or 16 (exit) once the menu's exit
     * item has been chosen, so quitting shows the credits first.
     */
    int introState = 2;
    /**
     * True while run's loop is executing.
     */
    boolean running = false;
   
   
    public int spare = 0;
    public static boolean soundAllowed = false;
    public static boolean fastMode = false;
    public boolean spareFlag = false;
    
 
    /**
     * Level number of the level being played, starting at 1.
     */
    public int currentLevel;
    /**
     * The player object, created once in the constructor and reused for every level.
     */
    public Game player=null;

    /**
     * Background for the game-over and win screens, loaded on demand by drawMenu and dropped by
     * startLevel.
     */
    Image backgroundImage;
    /**
     * Cleared with the other images in startLevel to free memory before a level is built.
     */
    Image [] animFrames = new Image[3];
    /**
     * Advanced modulo frameSequence.length in states 12 and 13, so it cycles 0, 1, 2, 3, 0.
     */
    int frameIndex = 0;
    /**
     * Ping-pong order of three frames: 0, 1, 2, 1.
     */
    int[] frameSequence = { 0, 1, 2, 1 };
    /**
     * Rises by fadeStep each pass of state 13; once it reaches 256 the win screen switches to its
     * dialog.
     */
    int fadeLevel = 0;
    int fadeStep = 16;
    static final int[] palette = {
        0xff0000, 0x00ff00, 0x0000ff,
        0xffff00, 0xff00ff, 0x00ffff,
    };

    Vector queue = null;
    /**
     * Toggled by the star key on any menu page.
     */
    boolean showInfo = false;
    /**
     * Setting this ends run's loop after the current pass; startThread clears it before starting a
     * new thread.
     */
    public boolean stopped = false;

    
    /**
     * Cleared whenever any key is released.
     */
    public static boolean keyHeld = false;
    
    /**
     * Loads splash and checker images and, when not yet loaded, the main font; restores maxLevel
     * and the sound setting from the "DMMAX" record, creates the player and starts the theme tune.
     */
    public PenfoldGame(GameMIDlet home)
    {
    
        midlet = home;
       
        splashImage = Sprite.loadImage("splash");
        checkerImage = Sprite.loadImage("ck");
        
        if(fontImage == null)
        {
            fontImage = Sprite.loadImage("fnt");
            fontHeight = (short)fontImage.getHeight();
        }
        
        loadSounds();
        //check max level
        byte[] levelArray = Level.readRecord("DMMAX", 1);
        // Default when there is no record: only level 1 is open.
        maxLevel = 1;

        if (levelArray != null)
        {
            // An empty record leaves the default; otherwise byte 0 is the max level and byte 1 the
            // sound flag.
            if(levelArray.length != 0)
            {
                maxLevel = levelArray[0];
                SoundPlayer.soundEnabled = levelArray[1];
            }
       }
        
        // Created after the record is read, with this canvas passed in so the player can reach it.
        player = new Game(this);
        
        decosImage = Sprite.loadImage("decos");
        
          
        sounds.play("theme");
    }
  
   
   /**
    * Moves to the loading state and builds level `level`; with continuing true the current world
    * is kept and only the player is put back at the start point, which is how a lost life resumes.
    * isSave is passed on to Level so the continue menu item can restore a saved game.
    */
   public final void startLevel(int level, boolean continuing, boolean isSave)
   {
       currentLevel = level;
       // Cleared first so the loading screen shows "loading level n" rather than a briefing for
       // the old world.
       levelReady = false;
       active = false;

       // Dropping the old level before the garbage collection calls below lets its memory be
       // reclaimed before the new one is built.
       if(!continuing)
       {
           world = null;
       }

       // Example: with maxLevel 3, finishing level 3 starts level 4, so maxLevel becomes 4 and is
       // saved.
       if(level > maxLevel)
       {
           maxLevel = maxLevel + 1;
           Level.saveMax(maxLevel);
       }
       
       // The loading dialog is painted synchronously here, before the slow work below, so it is on
       // screen while the level loads.
       state = 15;
       repaint();
       serviceRepaints();
       System.gc();
       
       // These are reloaded lazily by renderScreen and drawMenu when menu or end screens return.
       backgroundImage = null;
       animFrames[0] = null;
       animFrames[1] = null;
       animFrames[2] = null;

       splashImage = null;
       checkerImage = null;
       staticImage = null;
       menuImage = null;
       System.gc();
      
       if (!continuing)
       {
          world = new Level(this, currentLevel,continuing,isSave);

       }
       else
       {
          // Continuing path: the world stays as it is and only the player is moved to the start
          // point.
          player.x=Game.startX;
          player.y=Game.startY;
          player.resetPosition();

       }
       
       System.gc();
       // Set last, so the loop and the loading screen see a finished world.
       levelReady = true;
   }

   /**
    * Clears stopped and starts a new thread executing run; the volatile state and levelReady
    * fields are what that thread and key events share.
    */
   public final void startThread() {
        stopped = false;
        thread = new Thread(this);
        thread.start();
    }
   
   /**
    * Yields while state still equals target, until length milliseconds have passed since frameTime
    * (length 0 means wait only for a state change). Afterwards next, when not negative, is
    * assigned whether the wait ended by timeout or because a key changed the state.
    */
   private void waitForState(int target, long frameTime, long length, int next)
   {
       long count = 0;
       
       // Elapsed time is measured from the caller's frameTime, not from entry, so two calls in one
       // pass share one clock.
       while (state == target)
       {
           if(state == target && count <= length)
           {
              try { Thread.yield();} catch(Exception e) { ;}
           }
           
           count = System.currentTimeMillis()-frameTime;
           // A length of 0 disables the timeout.
           if(length != 0 && count > length)
           {
               break;
           }
       }
       
       // A negative next leaves whatever state a key handler set.
       if (next >=0)
       {
           state = next;
       }
   }
   
    /**
     * Each pass records frameTime, then acts on the current state; menu and message states only
     * sleep because their drawing is driven by key events.
     */
    public final void run()
    {
        running = true;
        
        while (!stopped)
        {
            final long frameTime = System.currentTimeMillis();
                switch (state)
                {
//****************************************************************			
                    case 0: //menu

                    	// drawing is driven by key events
                        try {Thread.sleep(50);}catch (Exception e){;}
                        break;

//****************************************************************
                    case 1: //credits
                        
                        // Credits run on one clock: page 0 is shown until 1500 ms after frameTime.
                        repaint();    
                        serviceRepaints();
                        waitForState(state, frameTime, 1500, 1);
                                           //show next
                        creditPage=1;
                        repaint();
                        serviceRepaints();
                        // Page 1 then holds until 3000 ms after the same frameTime, about 1500 ms
                        // more, before moving to introState: splash at start-up or exit after the
                        // menu's exit item.
                        waitForState(state, frameTime, 3000, introState);
                        creditPage=0;
                        break;
//****************************************************************
                    case 2: //splash screen
                        
                        repaint();
                        serviceRepaints();
                        // The splash holds up to 5 seconds, then goes to the static screen (17),
                        // which leads to the menu.
                        waitForState(state, frameTime, 5000, 17);
                        break;
//****************************************************************
                    case 3: //game
                        
                        // world is null while startLevel is rebuilding it, so the frame is
                        // skipped.
                        if (world != null)
                        {
                            // Pending life-loss or restart requests are handled before the world
                            // updates, so this frame already reflects them.
                            if(nextAction == 6)
                            {
                                restartAfterLoss();
                            }
                            else if( nextAction == 5)
                            {
                                loseLife();
                            }
                            
                            world.updateObjects();

                            repaint();
                            serviceRepaints();
                            // Frames are paced to 100 ms: a frame that took 30 ms sleeps 70 ms and
                            // counts as 100; a slower frame counts its real time.
                            long diff = (System.currentTimeMillis() - frameTime);
                            // if the frame was too fast, sleep out the rest
                            if (diff < 100)
                            {
                                long time = 100-diff;
                                diff = 100;
                                try
                                {
                                    Thread.sleep(time);
                                }
                                catch (InterruptedException e) {;}
                            }

                            // timer counts down in milliseconds and countdown in frames;
                            // keyPressed in state 5 sets them to 2000 and 100, and timing ends
                            // when timer reaches zero.
                            player.timer = player.timer - diff;
                            player.countdown--;
                            if(player.timer <= 0)
                            {
                                player.timing = false;
                            }
                        }
                        // otherwise need to give someone else a go
                        else
                        {
                            Thread.yield();
                        }


                        break;
                     case 5:
                         // With no lives left the state becomes game over, and continue skips this
                         // pass's repaint so the next pass draws state 12.
                         if (Game.lives < 1)
                         {
                            state = 12;
                            
                            continue;
                         }
                         repaint();
                         serviceRepaints();
                         break;
                     case 6:
                         repaint();
                         serviceRepaints();
                         break;
                        
//****************************************************************
                    case 9://initialise next level(no loading screen)

                        repaint();
                        serviceRepaints();
                        break;
//****************************************************************
                    case 11://pause game

                        // While paused, sound is stopped and the loop sleeps 200 ms per pass; only
                        // keys leave this state.
                        sounds.stop();
                        System.gc();
                        try {Thread.sleep(200);}catch (Exception e){;}
                        break;
                        
//****************************************************************
                    case 12:     // game over
                    	
                        repaint();
                        serviceRepaints();
                        // Advances the animation step for the game-over screen each pass.
                        frameIndex = (frameIndex + 1) % frameSequence.length;
                        break;
//****************************************************************
                    case 13: //game complete
               
                        // Each pass brightens the fade by fadeStep before redrawing the win
                        // screen.
                        fadeLevel += fadeStep;
                        repaint();
                        serviceRepaints();
                        
                        frameIndex = (frameIndex + 1) % frameSequence.length;
                        break;
//****************************************************************
                    case 15: //loading level first time.

                        // Until the level is built nothing is repainted, so the loading dialog
                        // painted by startLevel stays up.
                        if (world != null && levelReady)
                        {
                        	 sounds.stop();
                            repaint();
                            serviceRepaints();

                        }
                        
                        break;
//****************************************************************
                    case 16://exit

                        try
                        {
                            // Shuts the MIDlet down; any exception from these calls is ignored.
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                           
                        }    
                        catch (Exception e){;}
                        
                        break;

//****************************************************************
                    case 17://static

                        repaint();
                        serviceRepaints();

                        // The static screen shows for 300 ms and then the menu; a key press during
                        // it also ends the wait.
                        waitForState(state, frameTime, 300, 0);

                         repaint();
                        serviceRepaints();

                        break;
//*****************************************************************
                    case 18://saving
                         repaint();
                        serviceRepaints();

                        // Same timing as the static screen: about 300 ms of the saving dialog,
                        // then the menu.
                        waitForState(state, frameTime, 300, 0);

                         repaint();
                        serviceRepaints();

                        break;
//*****************************************************************
                        
                    case 20://message
                        // Draw and Await user input.
                        
                        System.gc();
                        // The message stays up until keyPressed sees the key that resumes play.
                        try {Thread.sleep(200);}catch (Exception e){;}
                         break;
                }
            
        }
        running = false;
    }
    
    /**
     * Draws a filled, outlined box inset by margin on every side, the wrapped text centred inside
     * it, and the soft-key labels at the bottom corners. On a 128-pixel-wide screen a margin of 2
     * gives a box 124 pixels wide starting at x 2.
     */
    public final void drawDialog(Graphics g, int margin, int colour, String text, String leftButton,String rightButton)
    {
    	// The two soft-key labels change sides whenever GameCanvas.softKeysSwapped is set.
    	if (GameCanvas.softKeysSwapped)
    	{ // swap left and right
    		String tmp = leftButton;
    		leftButton = rightButton;
    		rightButton = tmp;
    	}
        
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        //background rectangle
        g.setColor(colour);
        
        g.fillRect(margin, margin, GameCanvas.screenWidth-(margin*2), GameCanvas.screenHeight-(margin*2));
        
        g.setColor( colour | 0xff000000);
        //outline border
        
        g.drawRect( margin,margin, GameCanvas.screenWidth-(margin*2), GameCanvas.screenHeight-(margin*2));
        
        
        // Text is lowercased and split on '^' and spaces by wrapText before drawing.
        Vector lines = wrapText(text);
        
        drawLines(g,lines);
       
        
        // drawLines leaves the clip on the last glyph, so it is reset before the labels are drawn.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(leftButton != null)
        {
            // Labels go on the bottom font row: the left one flush left, the right one flush right
            // by its measured width.
            drawText(g,0,screenHeight-fontImage.getHeight(),leftButton);
        }
        
        if(rightButton != null)
        {
             drawText(g,(screenWidth-textWidth( rightButton)),screenHeight-fontImage.getHeight(),rightButton);
        }

    }
    
    /**
     * Draws one line in the small font, centred horizontally at height spaceY, counting 4 pixels
     * per glyph and 2 per space. Example: "AB C" is 3 × 4 + 2 = 14 pixels, so on a 128-pixel
     * screen it starts at x 57.
     */
    public final void drawSpacedText(Graphics g, Image font, String toDraw, int spaceY)
    {
   
                final int fontWidth = 4;
                
                int spaceWidth = 2;
                
     
                int spaceCount = 0;
               
                for (int i=0; i < toDraw.length(); ++i)
                {
                    if (toDraw.charAt(i) == ' ')
                    {
                        ++spaceCount;
                    }

                }

                // The width is computed before drawing so the starting x can centre the string.
                int realWidth = ((toDraw.length()-spaceCount)* fontWidth) + (spaceCount * spaceWidth);

                int spaceX = (screenWidth - realWidth)/2;
                
                int spaceHeight = font.getHeight();
                

                for (int i = 0; i < toDraw.length(); i++)
                {

                    //Clip the string so it doesnt render
                    //anywhere else
                    g.setClip(spaceX,spaceY,fontWidth,spaceHeight);
                    char c;

                    // Uppercased because the strip is indexed from character code 32 in steps of 4
                    // pixels, so 'A' (65) sits 132 pixels in.
                    c = Character.toUpperCase(toDraw.charAt(i));

                    if (c != ' ')
                    {

                         //Jump to the character offset inside the image data
                         g.drawImage(font, (spaceX)-(((c-32)) * fontWidth), spaceY, Graphics.TOP | Graphics.LEFT);
                         spaceX= spaceX + fontWidth;
                    }
                    else
                    {
                        spaceX += spaceWidth;
                    }

                }//CLOSE FOR LOOP

   
    
    }
    
    /**
     * Draws the screen for the current state; the states that show a level paint the world first
     * and overlay a dialog or HUD on it.
     */
    public final void renderScreen(Graphics g)
    {
        switch (state)
        {

//********************************************************************
            case 0://menu
            {
                int y;

                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                
                // startLevel clears these images, so they are reloaded when the menu is shown
                // again.
                if (splashImage == null)
                {
                    splashImage = Sprite.loadImage("splash");
                }   
                
                if (menuImage == null)
                {
                    menuImage = Sprite.loadImage("menu");
                }   
                
                String message = null;
                String okButton = null;
                String backButton = null;
                
                try
                {
                    if (splashImage != null)
                    {
                        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    //menu item icon
                    if (menuImage != null)
                    {
                        // The icon is a 24 × 22 window at (34, 33); shifting the strip left by
                        // menuIndex × 24 puts the right cell in it, e.g. index 2 draws the strip
                        // at x −14.
                        g.setClip(34,33,24,22);
                        g.drawImage(menuImage, 34- (menuIndex * 24), 33, Graphics.TOP | Graphics.LEFT);
                    }
                    
                     y = fontImage.getHeight();
                    
                    switch (subScreen)
                    {
                        // Both level-select pages draw the same text; they differ only in which
                        // keys keyPressed accepts.
                        case 3:
                        case 34:
                                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                g.setColor(0);
                                g.fillRect(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                Font.getFont( Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
                                
                                //show levels
                                drawText(g,-1,0, "levels achieved");
                                y = fontHeight * 2;
                                // Shows the range of open levels, from 1 up to maxLevel.
                                String levelString = "1 ,, "+maxLevel;
                                drawText(g,-1,y, levelString);
                                y += fontHeight * 2 + fontHeight;
                                
                                levelString = "press key 1 to "+maxLevel;
                                drawText(g,-1,y, levelString);
                                
                                drawText(g,(screenWidth-textWidth( "back")),screenHeight-fontImage.getHeight(),"back");
                                break;
                        case 32:
                                message = "Design:Northfield^Artist: Sam^Sound: Sam^Lead Dev:Alex^Character:^Fremantle/^Cosgrove Hall^+^press any key";
                                drawSpacedText(g,smallFont, "support@northfield.example", screenHeight-smallFont.getHeight());
                                break;

                        // Shows the current setting with "back" and "change" as the soft-key
                        // labels.
                        case 33:
                                message = "Sound is on";
                                backButton = "back";
                                okButton = "change";
                                if(SoundPlayer.soundEnabled ==0)
                                {
                                    message = "Sound is off";
                                }
                                break;

                        case 35:g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                g.setColor(0);
                                g.fillRect(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                   //set to controls page
                                g.setColor(0xffff00);
                                // The current help page is drawn from the top of the screen in the
                                // small font, with "next" and "back" labels below.
                                drawTextBlock(g,controlsLines[controlsPage],0);
                                drawText(g,0,screenHeight-fontImage.getHeight(),"next");
                                drawText(g,(screenWidth-textWidth( "back")),screenHeight-fontImage.getHeight(),"back");
                                break;

                         default:

                                // The main carousel shows only the selected item, centred at
                                // bottomMargin, with "ok" on the left soft key.
                                drawText(g,-1,bottomMargin,menuItems[menuIndex]);
                             
                                drawText(g,0,screenHeight-fontImage.getHeight(),"ok");
                            
                                break;
                    }
                    //Draw a dialog box with the message and the soft key labels
                    
                    if (message !=null)
                    {
                        // Pages that set message get a dialog; back goes on the left and ok on the
                        // right unless the soft keys are swapped.
                        drawDialog(g,2,2147434560,message,backButton,okButton);
                    }

                }
                catch(Exception e){}
            }
           break;
                
//********************************************************************
            case 1:     // credits
                
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if(dmIcon == null)
                {
                     dmIcon = Sprite.loadImage("dmicon");
                
                }

                g.drawImage(dmIcon, 4, 5, Graphics.TOP | Graphics.LEFT);

                drawTextBlock(g,creditLines[creditPage],0);      
                
                break;
//********************************************************************
            case 2: //splash screen

                if (splashImage != null)
                {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (checkerImage != null)
                {    
                     g.drawImage(checkerImage, 34, 33, Graphics.TOP | Graphics.LEFT);
                }
                break;

//********************************************************************
            case 3:     // game main screen

                if (world != null)
                {
                    world.paint(g,this);
                
                    //Draw lives and remaining fuel cells
                    final int lifex = 5;
                    // The HUD takes the bottom 11 pixels: lives on the left, fuel cells still
                    // needed on the right.
                    final int lifey = GameCanvas.screenHeight - 11;
                    g.setClip(lifex, lifey,12,11);
                    // Clip 12 wide shows only the life icon from the left of decosImage.
                    g.drawImage(decosImage, lifex, lifey, Graphics.TOP | Graphics.LEFT);
                    drawText(g,lifex+12, lifey, Integer.toString(Game.lives));
                    
                    final int fuelx = screenWidth - 18;
                    final int fuely = lifey;
                    g.setClip(fuelx,fuely,6,11);
                    // Drawing the strip 12 pixels left inside a 6-pixel clip shows its second
                    // icon.
                    g.drawImage(decosImage, fuelx-12, fuely, Graphics.TOP | Graphics.LEFT);
                    // Remaining cells, e.g. 10 on the level with 3 collected shows 7.
                    drawText(g,fuelx+6, fuely, Integer.toString(world.specialCount-player.fuelCollected) );
                }
                else
                {
                    drawDialog(g,2,2147434560,"loading",null,null);
                }

                
                break;

         case 5:

             world.paint(g,this);
             
             // loseLife has already taken a life, so with 2 left the third caption (index 2) is
             // chosen.
             String lifeMessage = deathMessages[(Game.lives % deathMessages.length)];
             lifeMessage = lifeMessage + "lives "+ Game.lives+  "^+^"+ "press any key"+ "^";

             Vector lines = wrapText(lifeMessage);

             drawLines(g,lines);
                            
                break;
         case 6:
                world.paint(g,this);        
                              
                String effectMessage =  "well done!^+^";
                effectMessage   += "lives "+ Game.lives+  "^+^";
                effectMessage   += "press any key"+ "^+^";
                // Announces the number of the level the next key press will start.
                effectMessage   += "next level"+( currentLevel + 1);
                drawLines(g,wrapText(effectMessage));
              
                break;

//********************************************************************
           
            case 9://map load
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                drawLines(g,wrapText("loading level"));
                
                
                break;
//********************************************************************
            case 11://pause game

                if (world != null)
                {
                    world.paint(g,this);
                }
               
                 drawDialog(g,2, 2147434560,"paused","resume","exit");
               
                break;
//********************************************************************
            case 12: // game over

                drawMenu(g,gameOverLines,"menu",0);     
                
                break;

//********************************************************************
            case 13://game complete - fade in, then congratulations
           
                if(fadeLevel < 256)
                {
                    // fadeLevel rises by fadeStep (16) each run-loop pass, so this screen lasts
                    // 16 passes before the dialog below takes over. setColor ignores the top byte,
                    // so fadeLevel << 24 clears to black at every step.
                    drawMenu(g,winLines,null,fadeLevel << 24);
                }
                else
                {
                    // After the fade, the screen is replaced by a dialog whose right label is
                    // "menu".
                    drawDialog(g,0,2147434560,"Congratulations!+^+you saved penfold!",null,"menu");
                }
                
                break;

//********************************************************************                       
            case 15: //loading screen

                if (world != null && levelReady)
                {
                	 world.paint(g,this);
                	 int itemCount = world.specialCount - player.fuelCollected;  // fuel cells still to collect
                	 String objText = new StringBuffer().append(itemCount).append(" fuel cells+^to collect").append("^+^+^+^+").append("press any key").toString();
                    // The briefing's last line depends on levelIndex: 4 to 6, 7 and 8 add a hazard
                    // warning, and every other level adds the long-jump hint.
                    switch (world.levelIndex)
                    {
                        case 4:
                        case 5:
                        case 6:
                        	objText = new StringBuffer().append(objText).append("^+^beware the custard!").toString();
                            break;
                        case 7:
                        	objText = new StringBuffer().append(objText).append("^+^beware the slime!").toString();
                            break;
                        case 8:
                        	objText = new StringBuffer().append(objText).append("^+^beware the power cables!").toString();
                            break;
                    
                        default:
                        	objText = new StringBuffer().append(objText).append("^+^Hint: Use 1 and 3^+^to Jump Left^+^or Right from standing").toString();
                            break;

                    }
                   
                    drawDialog(g, 2,2147434560, objText,null,null);
                    
                }
                else
                {
                    // Shown until startLevel sets levelReady.
                    String str = new StringBuffer().append("loading level ").append(currentLevel).toString();
                    drawDialog(g, 2,2147434560, str,null,null);
                       
                }
            
                break;
//********************************************************************
            case 17://static

                if (splashImage == null)
                {
                    splashImage = Sprite.loadImage("splash");
                }   

                g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
                
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (staticImage == null)
                {
                    staticImage = Sprite.loadImage("static");
                }    

                // The static image is drawn where the menu icon and splash checker also sit, over
                // the splash.
                g.drawImage(staticImage, 34, 33, Graphics.TOP | Graphics.LEFT);
                
                break;
//********************************************************************       
            case 18://save
                if (world != null)
                {
                 try
                  {
                	 // Paint errors are ignored because the world may already have been cleared by
                	 // the exit-from-pause handler.
                	 world.paint(g,this);  
                  }catch (Exception e){;}
                 
                }
                 drawDialog(g,2, 2147434560,"saving",null,null);
                 
                 break;
             case 20://game message

                 // Shows message over the paused world with "resume" as the right label.
                 world.paint(g,this);
                 drawDialog(g,2,2147434560,message,null,"resume");
                    
                     break;
        }
    }
   
   /**
    * Draws an end screen: the first call after a game plays the laugh, any world is cleared and
    * dropped, the screen is filled with bgrColour, the background image is centred at y 2, and
    * lines follow below it.
    */
   public final void drawMenu(Graphics g,String[] lines,String rightButton,int bgrColour)
   {    

        try
        {
            // soundsLoaded stays true until a key leaves state 12 or 13, so the laugh plays once
            // though this runs every frame.
            if (soundsLoaded == false)
             {
                sounds.release();
                
                sounds.play("laugh");
                soundsLoaded = true;
              }

            // The level is finished with here, so its memory is freed for the background image.
            if(world != null)
            {
                world.clear(); 
                world = null;
            }
            
            System.gc();
        
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            //Clear display
            g.setColor(bgrColour);
            g.fillRect(0, 0, screenWidth, screenHeight);
         
         
            if (backgroundImage == null)
            {
                System.gc();
                backgroundImage = Sprite.loadImage("bgr");
            }
          
            // Horizontal centring, e.g. a 100-pixel image on a 128-pixel screen sits at x 14.
            int x =(GameCanvas.screenWidth-backgroundImage.getWidth())/2;
          
            g.drawImage(backgroundImage, x, 2, Graphics.TOP | Graphics.LEFT);
         
            // Text begins 2 pixels below the image's bottom edge.
            drawTextBlock(g,lines,backgroundImage.getHeight()+2);
            
            if (rightButton != null)
            {
                drawText(g,(screenWidth-textWidth( rightButton)),screenHeight-fontImage.getHeight(),rightButton);
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
   }
    
    //simple force menu without waiting to be pushed
    public final void showWin()
    {
       // Clears levelReady before switching to the win state, so no loading briefing can draw for
       // the old world.
       levelReady = false;

       //result
       state = 13;
    }

    /**
     * Starts a death sequence: the player goes to mode 5, phase 1, with a random sideways
     * direction and an upward speed of 9; a life is taken and a sound played when any remain.
     */
    public final void loseLife()
    {
        levelReady = false;
        active = false;
        
        player.mode=5;
        player.phase=1;
        // nextInt() % 2 is −1, 0 or 1, so its absolute value is 0 or 1 and the direction is +1 or
        // −1 with about even odds.
        player.vx = (byte)((Math.abs(random.nextInt() % 2) == 0)? 1 : -1);
        player.vy = -9;
        // The guard stops lives going below zero; state 5 later sends zero lives to game over.
        if (Game.lives >= 1)
        {
             Game.lives--;
             sounds.play("goodgrief");
        }
       
        nextAction = 3;
    }
    
    /**
     * Puts play back in motion: stops the player, sets its mode from 0 to 4 or any other mode to
     * 3, unfreezes the zombie and restarts the theme.
     */
    public final void restartAfterLoss()
    {
        levelReady = true;
        active = true;
        
        player.vx = 0;
        player.vy = 0;
        
        if (player.mode == 0)
        {
           player.mode=4;
        }
        else
        {
           player.mode=3;
        }
        
        world.zombie.frozen=false;
        
         sounds.play("theme");
        nextAction = 3;
    }
    /**
     * Acts on a key according to the current state; menu handling ends with a synchronous repaint
     * because run does not paint in the menu state.
     */
    protected final void keyPressed(int keyCode)
    {
        // soft keys: -6 and -7 (right soft key pauses), fire: -5, directions: -1 to -4
        switch (state)
        {
            case 0: //menu

                if (keyCode == Canvas.KEY_STAR)
                {
                    showInfo = !showInfo;
                }
         
                switch(subScreen)
                {
                // Level select: -7 goes back; keys 1 to maxLevel start that level with 4 lives.
                case 3:
                        //levels 
                        if(keyCode==-7)
                        {
                            subScreen = 0;
                            break;
                        }
                        // KEY_NUM1 is the code for '1', so key '3' gives 2 and starts level 3;
                        // non-digit keys fall outside the range and do nothing.
                        int level = keyCode-Canvas.KEY_NUM1;
                       if(level >= 0 && level < maxLevel)
                       {
                           if(player!= null)
                           {
                            Game.lives =  4;
                           }
                           
                            startLevel(level+1,false,false);//time to start game
                       }
                        
                        break;
                case 32:

                                subScreen = 0;
                                break;

                case 33:
                        switch(keyCode) 
                        {
                            case -5:
                            case -7:
                            case Canvas.KEY_NUM5:
                                          // Fire, the right soft key or 5 toggle sound; turning it
                                          // on also starts the theme.
                                          if(SoundPlayer.soundEnabled ==0)
                                          {
                                              SoundPlayer.soundEnabled =1;
                                              sounds.play("theme");
                                          }
                                          else
                                          {
                                              SoundPlayer.soundEnabled=0;
                                              sounds.stop();
                                              
                                          }
                                   
                                          break;
                            case -6: subScreen = 0;
                                           
                                          break;
                        }
                        // saveMax runs after any key on this page, including a sound toggle; the
                        // constructor reads the sound flag from byte 1 of the same record.
                        Level.saveMax(maxLevel);
                        break;
                        
                // Reached only with the star key from the help pages: any of levels 1 to 8 can be
                // started here, with 10 lives, whatever maxLevel is.
                case 34:
                        if(keyCode == -7)
                        {
                            subScreen = 0;
                            break;
                        }
                        
                           if(player!= null)
                           {
                            Game.lives = 10;
                           }
                           Game.lives = 10;
                        
                        level = keyCode-Canvas.KEY_NUM1;
                       if(level >= 0 && level < 8)
                       {
                            startLevel(level+1,false,false);//time to start game
                       }
                       
                        break;

                case 35:
                        switch(keyCode) 
                        {
                            case -7:
                                          subScreen = 0;
                                          break;
                            case Canvas.KEY_STAR: // level select with all levels open
                                          subScreen = 34;
                                          break;
                                
                            default:
                                          controlsPage++;
                            
                                          // Wraps after the last page, e.g. page 7 of 8 goes back
                                          // to 0.
                                          controlsPage = (byte)(controlsPage % controlsLines.length);
                                          
                        }
                         
                       
                        break;

                default:
                        switch(keyCode) 
                        {
                            case -7:
                            case -6:
                            case -5:
                                  case  Canvas.KEY_NUM5:
                                      switch(menuIndex)
                                      {
                                              case 0:  subScreen = 3;//select level
                                                          break;
                                              // Continue reads the "DM" record and starts at the
                                              // level in its first byte with isSave true; with no
                                              // record a new game starts at level 1.
                                              case 1:  byte[] levelArray = Level.readRecord("DM",1);
                                                          // start level and restore from the saved record
                                                          if(player!= null)
                                                           {
                                                            Game.lives = 3;
                                                            
                                                           }
                                                          
                                                          if(levelArray != null)
                                                          {
                                                              startLevel(levelArray[0],false,true);
                                                          }
                                                          else
                                                          {
                                                              startLevel(1,false,false);
                                                          }
                                                          break;
                                              case 2:
                                              			  subScreen =35;
                                                          //show some simple instructions
                                                          break;
                                              case 3:  subScreen = 32;
                                                         //show credits
                                                         break;
                                              case 4:  subScreen = 33;
                                                         break;
                                              case 5:
                                                        // Exit shows the credits first, and run then goes to
                                                        // state 16 because introState is set.
                                                        introState = 16;
                                                        // show the credits, then exit
                                                        state = 1;//logo
                                                        break;
                                   }
                                   break;

                          // Moving through the menu passes through the static screen (17) for
                          // about 300 ms; the index wraps, e.g. from 5 to 0.
                          case -4 :  case -1  :
                          case Canvas.KEY_NUM2 :  case Canvas.KEY_NUM6  :
                                        //force image to  repaint
                                        state = 17;
                                        menuIndex = (menuIndex + 1)  % menuCount;
                                        break;
                          case -3 :  case -2  :  
                          case Canvas.KEY_NUM4 :  case Canvas.KEY_NUM8  :
                                        state =17;
                                        // Moving back from 0 wraps to the last item.
                                        menuIndex -=1 ;
                                        if(menuIndex <0)   
                                        {
                                            menuIndex = menuCount -1;
                                        }
                                        break;
                    }
                    break;
                }
              
                repaint();
                serviceRepaints();
                break;
//****************************************************************
            case 2: //splash screen
                // Skips the splash; run's pending wait then sets the static screen before the
                // menu.
                state =  0;
                break;
//****************************************************************
            case 3://action

                // Pausing from this key records the pause itself as previousState, so a hide and
                // show keep it paused. -6 in state 11 returns to 3 explicitly.
                if(keyCode ==-7)
                {
                    // Recording 11 as previousState keeps the game paused if the canvas is hidden
                    // and shown again.
                    previousState = 11;
                    state = 11;
                    repaint();
                    break;
                }

                // The long-jump keys 1 and 3 and the codes -1001 and -1002 reach the player as raw
                // codes; other keys become game actions.
                int specialKey = keyCode;
                
                // long jump keys and the codes -1001/-1002 are passed on unmapped
                if (specialKey != Canvas.KEY_NUM1 && specialKey != Canvas.KEY_NUM3 && specialKey != -1001 && specialKey != -1002)
                {
                    specialKey = getGameAction(keyCode);
                }

                player.handleKey(specialKey);
                
                break;
//********************************************************************
            case 5:
                
                // Any key after a lost life restarts the same level: the player gets 2000 ms and
                // 100 frames of timing, and the world is kept because continuing is true.
                if(player != null)
                {
                    if(Game.lives > 0) 
                    {
                       //continue
                         player.timer = 2000;
                         player.timing = true;
                         player.countdown = 100;  
                        
                       startLevel(currentLevel,true, false);
                    }
                    else
                    {
                        state = 12; 
                    }

                }
                
                break;
//****************************************************************
            case 6://level advance
           
                // Levels run from 1 to 8; after level 8 the win screen follows.
                if (currentLevel < 8)
                {
                   startLevel(currentLevel+1,false,false);
                }
                else
                {
                    state = 13;//show end 
                }
                break;
//********************************************************************
            case 11: //resume or exit pause

                // -6 resumes play; -7 saves, clears the level and goes to the saving screen, which
                // returns to the menu with the exit item selected.
                if (keyCode == -6)
                {
                  //return from pause to game
                    state = 3;
                    break;
                }
                else  if (keyCode == -7)
                {
                    //exit game
                    try
                    {
                        // Errors while saving or clearing are ignored so the screen change below
                        // still happens.
                        world.saveGame();
                        world.clear();  
                        System.gc();
                    }
                    catch (Exception e){;}
                    

                    menuIndex = menuCount - 1;//exit
                    state = 18; // saving
                    subScreen = 0; //sub 0

                  }   
                        
               break;
//********************************************************************
            case 12:    // game over

                // Only the right soft key leaves game over; it frees the level and sounds and goes
                // to the menu through the saving screen.
                if(keyCode !=-7)
                {
                     break;

                }
              
                if(world != null)
                 {
                    world.clear(); 
                 }
            
                 sounds.release();
                 
                 System.gc();

                //return to menu
                state = 18;
                subScreen = 0; //sub 0
                soundsLoaded=false;
                
               break;

//********************************************************************
            case 13:    // completed game
               
                // Same exit as game over: only -7 frees the level and sounds and returns to the
                // menu.
                if(keyCode !=-7)
                {
                     break;

                }
              
                if(world != null)
                 {
                    world.clear(); 
                 }
            
                 sounds.release();
                 
                 System.gc();

                //return to menu
                state = 18;
                subScreen = 0; //sub 0
                soundsLoaded=false;
                break;
//********************************************************************
            case 15://loading  
                //any key starts the level

                state = 3;
                break;
//********************************************************************
           
            case 18: // saving
                // Any key ends the saving screen early and returns to the menu.
                state = 0; //return to main menu
                break;
//********************************************************************                
            case 20: //resume game from message                
                
                // Only the right soft key resumes play from a message.
                if (keyCode ==-7)
                    {
                        state = 3;
    
                    }
                 break;
//********************************************************************                
            
        }
      
    }
    
    protected final void keyReleased(int keyCode)
    {
        PenfoldGame.keyHeld = false;
    }
     protected final void showNotify()
     {
          // The canvas being shown again resumes from a pause, and being hidden pauses, through
          // the two methods below.
          resumeGame();
    }

    protected final void hideNotify()
    {
         pauseGame();
    }
    
    public final void pauseGame()
    {
        
        // A pause while already paused keeps the original previousState, so resuming does not
        // return to state 11.
        if (state != 11)
       {
            previousState = state;
            
            state = 11;
       }
    }
    
   public final void resumeGame()
    {
        if (state == 11)
        {
             // Only leaves the pause state; in any other state nothing changes.
             state = previousState;
        }
        
    }
    
    //existing string methods for KVM
   
    //returns a vector of strings split by character
    public static final Vector splitString(String stringToSplit, char charToSplitBy)
    {
        // Splits on every separator, so adjacent separators give an empty string, while a trailing
        // separator adds nothing; "a^^b^" gives "a", "", "b", and an empty input gives an empty
        // vector.
        Vector outVector = new Vector();
        String tempString = "";
        char c;

        for(int i = 0; i < stringToSplit.length(); i++)
        {
            c = stringToSplit.charAt(i);

            if(c != charToSplitBy)
            {
                tempString += c;
            }
            else
            {
                outVector.addElement(tempString);
                tempString = "";
            }
        }

        if(tempString.length() != 0)
        {
            outVector.addElement(tempString);
        }

        return outVector;
    }
   
    //return a vector of strings split by character, which may be longer

    //that the max size of the message box
    public static final Vector wrapText(String inString)
    {
        // All dialog text is lowercased before it is measured and drawn.
        inString = inString.toLowerCase();
        Vector outputVector = new Vector();
        // Each '^' ends a paragraph and each paragraph is wrapped on its own, so "a^b" gives at
        // least two lines.
        Vector paragraphs = PenfoldGame.splitString(inString, '^');
        Vector lines;

        for(int i = 0; i < paragraphs.size(); i++)
        {
            lines = splitString((String) paragraphs.elementAt(i), ' ');
            lines = wrapWords(lines);

            for(int j = 0; j < lines.size(); j++)
            {
                outputVector.addElement(lines.elementAt(j));
            }
        }
        return outputVector;
    }

    // returns a vector of lines, which are each less that the size of the message box
    public static final Vector wrapWords(Vector stringVector)
    {
        // Greedy fill: words join the current line until the next one would not fit, then a new
        // line starts with that word.
        int currentWidth = 0;
        int wordWidth;
        String word;
        String lineString = "";
        Vector lineVector = new Vector();

        for(int i = 0; i < stringVector.size(); i++)
        {
            word = (String) stringVector.elementAt(i);
            wordWidth = textWidth(word);
            
            // A break happens when space, word and one pixel would reach screenWidth, but not
            // before a line's first word, so an overlong word gets a line of its own. Example:
            // width 128, line at 100, word of 25: 100 + 3 + 25 + 1 = 129, so the word starts a new
            // line.
            if((currentWidth != 0) && ((currentWidth + spaceWidth + wordWidth + 1) >= screenWidth))
            {
               lineVector.addElement(lineString);
               lineString = word;
               currentWidth = textWidth(word);
            }
            else
            {
                if(lineString != "")
                {
                   lineString += " ";
                   currentWidth += spaceWidth;
                }
               lineString += word;
               // Each word adds its width plus 1 (and a space its spaceWidth), but a line started by
               // a wrap starts at the bare word width.
               currentWidth += wordWidth + 1;
            }
        }
        // The last partial line is added unless it is empty.
        if(lineString.length() != 0)
        {
            lineVector.addElement(lineString);
        }

        return lineVector;
    }


// Return the on-screen width of any string
    public static final int textWidth(String stringToWidth)
    {
        // Sums the glyph widths of each character; characters whose index is -1 count as a space.
        int c;
        int width = 0;
        
        for(int i = 0; i < stringToWidth.length(); i++)
        {
            c = charToIndex(stringToWidth.charAt(i));
            width += charWidth(c);
        }

        return width;
    }

//Determine the width of an individual character by investigating its position in the character offsets array
    public static final int charWidth(int c)
    {
        // Index -1 is a space or unmapped character; other widths are the gap between neighbouring
        // entries in charOffsets, e.g. offsets 10 and 15 give 5 pixels, so the table needs one
        // entry past the last glyph.
        if(c == -1)
        {
            return spaceWidth;
        }
        return (GameCanvas.charOffsets[c + 1] - GameCanvas.charOffsets[c]);
    }

// Draw a set of lines, each centred horizontally on the screen
    public static final void drawLines(Graphics g, Vector lineVector)
    {
        String lineString;
        // Centres the block vertically, e.g. a 160-pixel screen, 10-pixel font and 4 lines start
        // at y 60; a block taller than the screen starts at 0 and runs off the bottom.
        int y = (screenHeight - (fontHeight * lineVector.size())) / 2;
        
        y = Math.max(0, y);
        
        for(int i = 0; i < lineVector.size(); i++)
        {
            lineString = (String) lineVector.elementAt(i);
            
            drawText(g, -1, y + (fontHeight * i), lineString);
        }
    }

// Draw a string onto the screen
    public static final void drawText(Graphics g, int x, int y, String string)
    {
        int charNum;

        // Loads the font on first use if no other code has loaded it yet.
        if (fontImage == null)
        {
         fontImage = Sprite.loadImage("fnt");
        }

        //Determine the width of the string, for x centering purposes	
        int width = textWidth(string);
        
        //If we are centering this screen along the x axis   
        if(x == -1)
        {
            // x of -1 asks for horizontal centring, clamped to 0 when the text is wider than the
            // screen.
            x = (screenWidth - width) / 2;
            x = Math.max(0, x);
        }
        for(int i = 0; i < string.length(); i++)
        {
            charNum = charToIndex(string.charAt(i));
            width = charWidth(charNum);
            
            // Spaces and unmapped characters advance x without drawing.
            if(charNum != -1)
            {
                //Clip the string so it doesnt render
                //anywhere else
                g.setClip(x, y, width, fontHeight);
                //Jump to the character offset inside the image data
                g.drawImage(fontImage, x - charOffsets[charNum], y, Graphics.TOP | Graphics.LEFT);
            }
            x += width;
        }
    }

// Draw centred lines in the small font; a leading '^' is dropped
public final void drawTextBlock(Graphics gc, String[] text, int startY)
{   
	// Draws each line centred, from startY downward, taking 4 pixels per character for centring,
	// advancing 4 per glyph and 2 per space.
	final int fontWidth = 4;
	int fontHeight = PenfoldGame.smallFont.getHeight();
	   char c;
	   int y = startY;
	   for (int j = 0; j < text.length; j++)
	   { 
		   String line = text[j];
		   // A leading '^' is removed before the line is measured, so it takes no width.
		   if (line.length() >0 && line.charAt(0) == '^')
		   {
			  line = line.substring(1,line.length());
		   }
	   int x = ((GameCanvas.screenWidth - (line.length() * fontWidth))/2);
	      
	      for (int i = 0; i < line.length(); i++)
	      {
	         
	         //Clip the string so it doesnt render
	         //anywhere else
	         gc.setClip(x,y,fontWidth,fontHeight);
	         
	         // Uppercased because the small strip is indexed from code 32 at 4 pixels per glyph.
	         c = Character.toUpperCase(line.charAt(i));
	         
	         if (c != ' ')
	         {
	            
	            //Jump to the character offset inside the image data
	            gc.drawImage((PenfoldGame.smallFont), (x)-(((c-32)) * fontWidth), y, Graphics.TOP | Graphics.LEFT);
	            x = x + fontWidth;
	         }
	         else
	         {
	            x+= 2;// spaceWidth;
	         }
	      }
	     
	      // Lines sit 2 pixels apart, e.g. a 6-pixel font gives rows 8 pixels apart.
	      y = y + fontHeight + 2; 
	     
	   }

	  
	}
}
