/*
 * Holds tone sounds built from resources that are read through one scratch buffer of bufferSize
 * bytes. Any exception while loading or playing turns sound off until setEnabled is called again.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

public final class SoundPlayer {
    private Sound[] sounds;
    private byte[] buffer;
    private boolean enabled;

    public SoundPlayer(int maxSounds, int bufferSize, GameView gameView) {
        buffer = new byte[bufferSize];
        sounds = new Sound[maxSounds];
    }

    /**
     * Any nonzero state turns sound on, so a soundMode of 7 enables it.
     */
    public final void setEnabled(int state) {
        if (state == 0)
            enabled = false;
        else
            enabled = true;
    }

    public final void loadSound(int id, String resource, int format) {
        DataInputStream dis = null;
        try {
            byte[] dataBuffer;
            int read;
            dis = new DataInputStream(getClass().getResourceAsStream(resource));
            // A single read fills at most the buffer, and the copy below keeps just the bytes that
            // were read.
            read = dis.read(buffer);
            dataBuffer = new byte[read];
            System.arraycopy(buffer, 0, dataBuffer, 0, dataBuffer.length);
            sounds[id] = new Sound(dataBuffer, Sound.FORMAT_TONE);
            dis.close();
        } catch (Exception e) {
            try { dis.close(); } catch (Exception e2) {}
            enabled = false;
        }
    }

    public final void playSound(int id) {
        if (enabled) {
            try {
                // play(1) plays the tone once.
                sounds[id].play(1);
            } catch (Exception e) {
                enabled = false;
            }
        }
    }

    public final void stopSound(int id) {
        if (enabled) {
            try {
                sounds[id].stop();
            } catch (Exception e) {
                enabled = false;
            }
        }
    }
}
