import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

    public static PenfoldGame game;
    public static Display display = null;

    public GameMIDlet() {}

    //startApp - called when the midlet is started
    public final void startApp() {
        // startApp runs again after every pause. These guards keep one Display and one game, and
        // the thread is started only once.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (game == null) {
            game = new PenfoldGame(this);
            game.startThread();
        }
        // Shown already (startApp after pauseApp): setCurrent would not show it again, and the
        // emulator even hides it afterwards, so the game returns to its screen directly.
        if (display.getCurrent() == game) {
            game.resumeGame();
        } else {
            display.setCurrent(game);
        }
    }
    
    //shutdown: cleanup
    public final void shutdown() {
        // Sounds are released and the stop flag is set before the current level is saved.
        if (game != null) {

            game.sounds.release();
            game.stopped = true;
            
            if ( game.world != null ) {
            	game.world.saveGame();
            } 

        }
    }
    
    //pauseApp() - when mobile device suspends the application
    public final void pauseApp() {
        if(game != null) {
            game.pauseGame();
        }
        notifyPaused();
    }
    
    //destroyApp() - when device terminates the application
    public final void destroyApp(boolean unconditional) {
        shutdown();
        notifyDestroyed();
    }
}
