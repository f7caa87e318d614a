// Stand-in for the Nokia UI API's Sound, which no registry serves: a sound device with no audio.
// It plays nothing, but reports SOUND_STOPPED to its listener as the device does: on stop(), and,
// from another thread, once a play has run its course (10 ms per clip byte and loop).
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private SoundListener listener;
    // Counts plays and stops, so a play that was stopped or replaced reports nothing.
    private int plays;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
    }

    public void setGain(int gain)
    {
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public synchronized void play(int loop)
    {
        final int play = ++plays;
        final long duration = 10L * data.length * loop;
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(duration);
                }
                catch (InterruptedException e)
                {
                }
                synchronized (Sound.this)
                {
                    if (play != plays)
                    {
                        return;
                    }
                    plays++;
                }
                report();
            }
        }.start();
    }

    public void stop()
    {
        synchronized (this)
        {
            plays++;
        }
        report();
    }

    private void report()
    {
        if (listener != null)
        {
            listener.soundStateChanged(this, SOUND_STOPPED);
        }
    }
}
