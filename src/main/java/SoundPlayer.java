/*
 * Plays registered sounds through the Nokia Sound API, holding one Sound at a time in clip.
 * register stores each key's source, format, queue flag and loop count. play loads the sound on
 * demand through createSound, which also copies that entry's loop count and queue flag into the
 * shared fields. When the flag is false, canPlay turns false and the player listens for the stop
 * event, so later play calls are ignored until soundStateChanged releases the clip and re-enables
 * playback.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class SoundPlayer implements SoundListener {

    /**
     * Global switch checked by play; zero mutes all playback.
     */
    static byte soundEnabled = 1;
    Hashtable registry = new Hashtable();
    String currentName = "";
    Sound clip;
    boolean canPlay = true;
    int loops = 1;

    public SoundPlayer() {
    }

    // register(key, data, format, queue, loops):
    public final void register(String key, String resource, int format, boolean queue, int loops) {
        if (loops == -1) {
            loops = 0;
        }
        Object[] info = new Object[]{resource, new Integer(format), new Boolean(queue), new Integer(loops)};
        registry.put(key, info);
    }

    // play(key):
    //
    // Play the sound indicated by key.

    // We try to only load the needed Sound objects and to
    // free the not needed ones.
    public final void play(String name) {
        if ((soundEnabled != 0) && canPlay) {
            // The clip is rebuilt only for a different key or after it was dropped; replaying the
            // current key reuses the loaded Sound.
            if (currentName == null || !currentName.equals(name) || clip == null) {
                try {
                    if (clip != null) {
                        clip.stop();
                        clip.release();
                        clip = null;
                    }
                    clip = createSound(name);
                    currentName = name;
                } catch (Exception ex) {
                }
            }

            try {
                // A call for a sound that is still playing does nothing, so the sound is not
                // restarted.
                if (clip != null && clip.getState() != Sound.SOUND_PLAYING) {
                    System.out.println("Playing " + name + " " + loops);
                    clip.play(loops);
                }
            } catch (Exception ex) {
            }
        }
    }

    public final Sound createSound(String name) {
        Sound snd = clip;
        try {
            Object[] info = (Object[]) registry.get(name);
            byte[] data = null;

            // The entry's source may be a resource path, which is read fully into memory, or a
            // byte array used as it is.
            if (info[0] instanceof String) {
                InputStream is = getClass().getResourceAsStream((String) info[0]);
                DataInputStream dis = new DataInputStream(is);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bytes);
                try {
                    // Copy bytes until the end of the stream is reached
                    while (true) {
                        int i = dis.readByte();
                        dos.write(i);
                    }

                } catch (IOException ex) {
                    data = bytes.toByteArray();
                    dos.close();
                    dis.close();
                }
            } else {
                data = (byte[]) info[0];
            }

            if (snd == null) {
                snd = new Sound(data, ((Integer) info[1]).intValue());
                snd.setGain(128);
            } else {
                // An existing Sound is stopped and reinitialized in place. The "run" key uses the
                // tone form of init instead of the loaded data.
                snd.stop();
                if (name.equals("run")) {
                    snd.init(262, 10L);
                } else {
                    snd.init(data, ((Integer) info[1]).intValue());
                }
                snd.setGain(128);
            }

            // The entry's loop count replaces the shared loops field that play passes to
            // Sound.play.
            loops = ((Integer) info[3]).intValue();
            canPlay = ((Boolean) info[2]).booleanValue();
            if (!canPlay) {
                snd.setSoundListener(this);
            }
        } catch (Exception ex) {
        }
        return snd;
    }

    // release(): release Sound objects, free memory
    public final void release() {
        if (clip != null) {
            try {
                clip.stop();
                clip.release();
                clip = null;
            } catch (Exception ex) {
            }
        }
    }

    public final void stop() {
        // Stops the current sound without releasing it.
        try {
            if (clip != null) {
                clip.stop();
            }
        } catch (Exception ex) {
        }
    }

    public final void soundStateChanged(Sound sgn, int ev) {
        // Only the stop event is handled: the clip is released and currentName cleared so the next
        // play reloads it, and canPlay is restored.
        if (ev == Sound.SOUND_STOPPED) {
            try {
                sgn.stop();
                sgn.release();
                currentName = null;
                clip = null;
                canPlay = true;
            } catch (Exception ex) {
            }
        }
    }

    public final static byte[] tableA = {2, 74, 58, (byte) 128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, (byte) 212, 18, 114, 0, 0};
    public final static byte[] tableB = {2, 74, 58, (byte) 128, 64, 0, (byte) 243, 72, 34, (byte) 195, 76, 53, 2, (byte) 172, 34, (byte) 192, 0};
    public final static byte[] tableC = {2, 74, 58, 77, (byte) 201, (byte) 213, (byte) 184, 4, 0, 9, 32, (byte) 194, 48, 43, 0, 0};
}
