import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's Headless host, as the handset would, and reaches into the
 * running game. Its classes live in MicroEmulator's MIDlet class loader, so their fields and
 * methods are reached by name.
 */
public class Handset {

    public interface Check {
        boolean ok() throws Exception;
    }

    public static MIDlet midlet;

    // the record stores of file RMS, kept across starts
    static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

    // what the game prints: SoundPlayer prints "Playing <name>" for each sound it plays
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    /** How many times a sound has been played since the game started. */
    public static int plays(String name) {
        String s;
        synchronized (printed) {
            s = printed.toString();
        }
        int n = 0;
        for (int i = s.indexOf("Playing " + name + " "); i >= 0; i = s.indexOf("Playing " + name + " ", i + 1)) {
            n++;
        }
        return n;
    }

    /** Starts the game; fileRms keeps the record stores across starts, as on a handset. */
    public static void start(boolean fileRms) throws Exception {
        synchronized (printed) {
            printed.reset();
        }
        Headless.main(fileRms ? new String[] {"--rms", "file", "GameMIDlet"} : new String[] {"GameMIDlet"});
        waitFor("the game starts", new Check() {
            public boolean ok() throws Exception {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet.getClass().getName().equals("GameMIDlet") && game() != null;
            }
        });
    }

    /** Starts the game and skips the intro to the main menu. */
    public static void toMenu(boolean fileRms) throws Exception {
        start(fileRms);
        waitState(2);
        // the static screen (state 17) shows for 300 ms, or not at all when the key comes as the
        // splash begins
        key('5');
        waitState(0);
    }

    /** From the main menu, steps to a menu item and selects it. */
    public static void select(int item) throws Exception {
        while (getInt(game(), "menuIndex") != item) {
            key(-4);
            waitState(0);
        }
        key(-5);
    }

    /** Starts a level through the all-levels select of the help pages, and plays it. */
    public static void play(int level) throws Exception {
        play(level, false);
    }

    public static void play(int level, boolean fileRms) throws Exception {
        toMenu(fileRms);
        select(2);
        key('*');
        key('0' + level);
        waitLoaded();
        key('5');
        waitState(3);
    }

    /** Waits for the loading screen of a loaded level. */
    public static void waitLoaded() throws Exception {
        waitFor("a level loaded", new Check() {
            public boolean ok() throws Exception {
                return state() == 15 && flag(game(), "levelReady");
            }
        });
    }

    /** Parks the game thread (the pause state), so a test can step the objects itself. */
    public static void park() throws Exception {
        set(game(), "state", 11);
        Thread.sleep(300);
    }

    /** Draws the game's screen into an image, as the display does, and returns its pixels. */
    public static int[] render() throws Exception {
        return render(game());
    }

    /** Draws into an image with the painter's paint(Graphics, rest...) and returns its pixels. */
    public static int[] render(Object painter, Object... rest) throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(96, 65);
        Object[] args = new Object[rest.length + 1];
        args[0] = img.getGraphics();
        System.arraycopy(rest, 0, args, 1, rest.length);
        call(painter, "paint", args);
        int[] px = new int[96 * 65];
        img.getRGB(px, 0, 96, 0, 0, 96, 65);
        return px;
    }

    public static int pixel(int[] px, int x, int y) {
        return px[y * 96 + x] & 0xffffff;
    }

    public static void put(Object sprite, int x, int y) throws Exception {
        set(sprite, "x", x);
        set(sprite, "y", y);
    }

    /** Puts the hero at each fuel cell left in turn, until he has collected them all. */
    public static void collectAll() throws Exception {
        while (size(world(), "actors") > 0) {
            final int left = size(world(), "actors");
            Object cell = element(world(), "actors", 0);
            put(hero(), getInt(cell, "x") - 1, getInt(cell, "y") - 2);
            waitFor("a cell collected", new Check() {
                public boolean ok() throws Exception {
                    return size(world(), "actors") < left;
                }
            });
        }
    }

    public static Object element(Object world, String list, int i) throws Exception {
        return ((java.util.Vector<?>) get(world, list)).elementAt(i);
    }

    public static int size(Object world, String list) throws Exception {
        return ((java.util.Vector<?>) get(world, list)).size();
    }

    public static void stop() throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            access().destroyApp(true);
        }
    }

    public static void clearStores() {
        delete(STORES);
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    public static MIDletAccess access() {
        return MIDletBridge.getMIDletContext(midlet).getMIDletAccess();
    }

    public static Object game() throws Exception {
        return get(cls("GameMIDlet"), "game");
    }

    public static Object hero() throws Exception {
        return get(game(), "player");
    }

    /** The game's SoundPlayer. */
    public static Object sounds() throws Exception {
        return get(cls("GameCanvas"), "sounds");
    }

    // the clip of the SoundPlayer is the named sound, playing
    public static boolean playing(String name) throws Exception {
        Object clip = get(sounds(), "clip");
        return name.equals(get(sounds(), "currentName")) && clip != null
                && ((Integer) call(clip, "getState")).intValue() == getInt(clip.getClass(), "SOUND_PLAYING");
    }

    public static Object world() throws Exception {
        return get(cls("PenfoldGame"), "world");
    }

    public static int state() throws Exception {
        return ((Integer) get(game(), "state")).intValue();
    }

    public static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** Presses and releases a key through the emulator's display, and waits till it is handled. */
    public static void key(int code) throws Exception {
        access().getDisplayAccess().keyPressed(code);
        access().getDisplayAccess().keyReleased(code);
        final boolean[] handled = {false};
        access().getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                handled[0] = true;
            }
        });
        waitFor("key " + code + " handled", new Check() {
            public boolean ok() {
                return handled[0];
            }
        });
    }

    public static void waitState(final int s) throws Exception {
        waitFor("state " + s, new Check() {
            public boolean ok() throws Exception {
                return state() == s;
            }
        });
    }

    public static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Number of game frames (100 ms each) to let pass. */
    public static void frames(int n) throws Exception {
        Thread.sleep(100L * n);
    }

    // a field of an object, or a static one of a Class
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static boolean flag(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        Class<?> t = f.getType();
        if (value instanceof Integer && t != int.class) {
            int v = ((Integer) value).intValue();
            value = (t == short.class) ? (Object) Short.valueOf((short) v) : t == byte.class ? (Object) Byte.valueOf((byte) v) : (Object) Long.valueOf(v);
        }
        f.set(target instanceof Class ? null : target, value);
    }

    static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
