/*
 * Loads sixteen sound clips from one resource when constructed and plays them through a single
 * Sound object. A request interrupts the current clip only when its priority is higher, and
 * soundStateChanged clears the idle flag and priority when playback reports state 1. Flags in
 * GameCanvas.settings switch sound (index 0) and vibration (index 1) on or off.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

public final class SoundPlayer implements SoundListener {
    /**
     * Set to 1 when nothing plays and 0 once play starts; it is volatile because the listener
     * callback also writes it.
     */
    private volatile int idle = 1;
    private Sound player;
    private volatile int currentPriority = 0;
    static byte[][] soundData = new byte[16][];
    /**
     * Byte length of each clip, in resource order; loadSounds sizes each buffer from these values.
     */
    final int[] durations = { 60, 34, 40, 34, 19, 28, 19, 88, 31, 50, 36, 49,
            229, 56, 34, 77 };
    byte[] priorities = { 12, 11, 9, 9, 10, 10, 10, 10, 8, 6, 12, 7, 14, 14, 14,
            14 };

    public final void soundStateChanged(Sound sound, int soundState) {
        if (sound == this.player && soundState == 1) {
            this.idle = 1;
            this.currentPriority = 0;
        }
    }

    public final void stop() {
        this.player.stop();
        this.currentPriority = 0;
    }

    public final void playSound(int sound, int loops) {
        if (!GameCanvas.settings[0])
            return;
        if (priorities[sound] == 14 && idle != 1) // priority-14 sounds only
                                                      // start when nothing plays
            return;
        // Equal priority never interrupts: while sound 4 (priority 10) plays, sound 5 (also 10) is
        // ignored, but sound 0 (12) stops it and replaces it.
        if (priorities[sound] > currentPriority) {
            try {
                if (idle == 0) {
                    player.stop();
                }
                // The one Sound object is reused, and any exception is swallowed, which leaves
                // idle and currentPriority unchanged.
                this.player.init(soundData[sound], 1);
                this.player.setGain(255);
                this.player.play(loops);
                this.idle = 0;
                this.currentPriority = this.priorities[sound];
            } catch (Exception ex) {
            }
        }
    }

    static void vibrate(int intensity, long duration) {
        if (!GameCanvas.settings[1])
            return;
        try {
            DeviceControl.startVibra(intensity, duration);
        } catch (Exception ex) {
        }
    }

    private void loadSounds() {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/s");
            // Clips sit back to back in "/s", so the order and lengths must match that resource
            // exactly.
            for (int i = 0; i < soundData.length; i++) {
                soundData[i] = new byte[durations[i]];
                stream.read(soundData[i]);
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    public SoundPlayer() {
        loadSounds();
        // loadSounds must run first, because clip 0 gives player its first data so that stop and
        // playSound find it non-null.
        player = new Sound(soundData[0], 1);
        this.player.setSoundListener(this);
        currentPriority = 0;
    }
}
