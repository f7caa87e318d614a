import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ThievesDen in MicroEmulator without a window (RMS in memory) and presses keys through the
 * emulator's display, which hands them to the canvas on its event thread as the phone does.
 * Each test class runs in a JVM of its own, since the game keeps its state in statics.
 */
public class Phone
{
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int FIRE = 53, STAR = 42, HASH = 35, JUMP_RIGHT = 51;

    /** Starts the MIDlet and waits for the main menu behind the start logo. */
    static void start()
    {
        Headless.main(new String[] {"--appclassloader", "system", "ThievesDen"});
        waitFor(() -> GameCanvas.state == 253, 10000);
        waitFor(() -> GameCanvas.world != null && GameCanvas.state == 1, 10000);
    }

    static void press(int key)
    {
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess().keyPressed(key);
    }

    static void release(int key)
    {
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess().keyReleased(key);
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, BooleanSupplier until)
    {
        press(key);
        try
        {
            waitFor(until, 20000);
        }
        finally
        {
            release(key);
        }
    }

    /** Holds a key for a number of game ticks. */
    static void hold(int key, int ticks)
    {
        int end = GameCanvas.world.frameCounter + ticks;
        hold(key, () -> GameCanvas.world.frameCounter >= end);
    }

    static void ticks(int ticks)
    {
        int end = GameCanvas.world.frameCounter + ticks;
        waitFor(() -> GameCanvas.world.frameCounter >= end, 20000);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
