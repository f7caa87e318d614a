import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ThievesDen in MicroEmulator without a window (RMS in memory) and presses keys through the
 * emulator's display, which hands them to the canvas on its event thread as the phone does. Each
 * test class runs in a JVM of its own, since the game keeps its state in statics. The walks below
 * follow the level in tools/MakeResources.java.
 */
public class Phone
{
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int FIRE = 53, STAR = 42, HASH = 35, JUMP_RIGHT = 51;

    /** Starts the MIDlet and waits for the main menu behind the start logo. */
    static void start()
    {
        Headless.main(new String[] {"--appclassloader", "system", "ThievesDen"});
        waitFor(() -> GameCanvas.state == 253);
        waitFor(() -> GameCanvas.world != null && GameCanvas.state == 1);
    }

    static void press(int key)
    {
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess().keyPressed(key);
    }

    static void release(int key)
    {
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess().keyReleased(key);
    }

    static void tap(int key)
    {
        press(key);
        release(key);
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, BooleanSupplier until)
    {
        press(key);
        try
        {
            waitFor(until);
        }
        finally
        {
            release(key);
        }
    }

    static void ticks(int ticks)
    {
        int end = GameCanvas.world.frameCounter + ticks;
        waitFor(() -> GameCanvas.world.frameCounter >= end);
    }

    /** Holds a key for a number of game ticks. */
    static void hold(int key, int ticks)
    {
        int end = GameCanvas.world.frameCounter + ticks;
        hold(key, () -> GameCanvas.world.frameCounter >= end);
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out in state " + GameCanvas.state + ", menu screen "
                        + (GameCanvas.menu == null ? -1 : GameCanvas.menu.screenId) + ", player at "
                        + (GameCanvas.world == null ? "-" : world().xPos[0] + "," + world().yPos[0]));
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

    /** Moves the menu selection to a row and confirms it until the condition holds. */
    static void choose(int row, BooleanSupplier until)
    {
        while (GameCanvas.menu.selectedIndex != row)
        {
            int index = GameCanvas.menu.selectedIndex;
            hold(index < row ? DOWN : UP, () -> GameCanvas.menu.selectedIndex != index);
        }
        hold(SOFT_LEFT, until);
    }

    /** From the main menu: Start, then the stage the stage select offers first. */
    static void startStage()
    {
        choose(0, () -> GameCanvas.menu.screenId == 5);
        hold(SOFT_LEFT, () -> GameCanvas.state == 0);
        ticks(2);
    }

    /** A private field of the canvas, such as the purchase dialog's subMode. */
    static int canvasField(String name)
    {
        return field(GameCanvas.menu.game, name);
    }

    /** A private numeric field of one of the game's objects. */
    static int field(Object owner, String name)
    {
        try
        {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(owner)).intValue();
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static GameLevel world()
    {
        return GameCanvas.world;
    }

    static boolean standing()
    {
        return world().state[0] == 2;
    }

    /** Walks until the player stands with x at or past the given x. */
    static void walkTo(int x)
    {
        int start = world().xPos[0];
        hold(x < start ? LEFT : RIGHT, () -> x < start ? world().xPos[0] <= x : world().xPos[0] >= x);
        waitFor(Phone::standing);
    }

    static void jumpRight(BooleanSupplier until)
    {
        hold(JUMP_RIGHT, until);
        waitFor(Phone::standing);
    }

    /** Uses the chosen tool and waits until the player stands again. */
    static void use()
    {
        hold(FIRE, () -> world().state[0] == 7);
        waitFor(Phone::standing);
        ticks(1);
    }

    static void select(int tool)
    {
        hold(HASH, () -> GameCanvas.selection == tool);
    }

    /** From the spawn: down the ledge to the left, the wall tools, both breakable walls and the
     * symbol behind them. */
    static void leftRoom()
    {
        walkTo(72);
        use();
        walkTo(56);
        use();
        walkTo(64);
        walkTo(56);
        use();
        walkTo(8);
    }

    /** From the floor left of the ledge: onto the ledge, up the right-hand stairs, across the
     * platform and its symbol, and down the left-hand stairs on its far side. */
    static void hill()
    {
        walkTo(120);
        jumpRight(() -> world().yPos[0] == 96 && world().xPos[0] >= 144);
        hold(RIGHT, () -> world().state[0] == 3);
        waitFor(Phone::standing);
        walkTo(172);
        hold(UP, () -> standing() && world().yPos[0] == 96);
        walkTo(220);
        hold(DOWN, () -> standing() && world().yPos[0] == 112);
    }

    /** Along the floor to the creature's pit, picking up the tools on the way. */
    static void toPit()
    {
        walkTo(328);
    }

    static void throwSword()
    {
        select(4);
        use();
        waitFor(() -> world().state[23] == 6);
    }

    /** Into the pit, out on its right and on to the pushable block, which goes onto the switch. */
    static void crossPitAndPush()
    {
        walkTo(392);
        jumpRight(() -> world().yPos[0] == 112 && world().xPos[0] > 400);
        walkTo(440);
        hold(RIGHT, () -> world().state[0] == 4);
        waitFor(Phone::standing);
    }

    /** Over the block, through the open gate to the symbol and the alarm behind it. */
    static void toAlarm()
    {
        jumpRight(() -> world().xPos[0] >= 488);
        hold(RIGHT, () -> GameCanvas.state != 0);
    }

    /** Plays the stage from the spawn to the alarm. */
    static void playStage()
    {
        leftRoom();
        hill();
        toPit();
        throwSword();
        crossPitAndPush();
        toAlarm();
    }
}
