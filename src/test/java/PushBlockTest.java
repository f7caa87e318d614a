/*
 * Pushes the block onto the switch and back off, checking that the gate cells at x 523 open and
 * close with the switch's frame and timer. Then it pushes the block into the pit and checks where
 * it lands. slot looks up an item by kind among the item slots, which begin at index 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PushBlockTest
{
    static int slot(int kind)
    {
        for (int i = 3; i < 3 + GameLevel.itemCount; i++)
        {
            if (Phone.world().kinds[i] == kind)
            {
                return i;
            }
        }
        // Fails with the kind in the message instead of returning an index, so a missing item
        // stops the test at once.
        throw new AssertionError("no item of kind " + kind);
    }

    @Test
    public void blockOnTheSwitchOpensTheGateAndOffItClosesIt()
    {
        Phone.start();
        Phone.startStage();
        assertEquals(1, ScrollingMap.getTileType(523, 120));
        Phone.hill();
        Phone.toPit();
        Phone.throwSword();
        Phone.crossPitAndPush();
        GameLevel world = Phone.world();
        assertEquals(472, world.xPos[slot(8)]);
        // Waits for the kind-10 item's timer to reach 36 while the block sits at x 472; by then
        // the kind-9 item shows frame 1 and both gate cells read type 0.
        Phone.waitFor(() -> world.stateTimer[slot(10)] == 36);
        assertEquals(1, world.frame[slot(9)]);
        assertEquals(0, ScrollingMap.getTileType(523, 104));
        assertEquals(0, ScrollingMap.getTileType(523, 132));

        // Over the block and back: pushed left off the switch, the gate closes.
        Phone.jumpRight(() -> world.xPos[0] >= 488);
        pushLeft();
        // One push moves the block 16 px, from 472 to 456.
        assertEquals(456, world.xPos[slot(8)]);
        Phone.waitFor(() -> world.stateTimer[slot(10)] == 0);
        assertEquals(0, world.frame[slot(9)]);
        assertEquals(1, ScrollingMap.getTileType(523, 104));
        assertEquals(1, ScrollingMap.getTileType(523, 132));

        // Into the pit, landing while the player rises in a jump: it snaps to the floor and marks
        // its cells.
        while (world.xPos[slot(8)] > 408)
        {
            // At 16 px per push, three pushes take the block from 456 through 440 and 424 to 408,
            // where the loop stops.
            pushLeft();
        }
        // One more push sends it over the edge; UP is held until the block has passed y 112 in
        // state 0, so the jump overlaps its landing.
        Phone.hold(Phone.LEFT, () -> world.state[0] == 4);
        Phone.hold(Phone.UP, () -> world.yPos[slot(8)] > 112 && world.state[slot(8)] == 0);
        Phone.waitFor(Phone::standing);
        assertEquals(128, world.yPos[slot(8)]);
        // The cell under the landed block now reads type 7 instead of an open cell.
        assertEquals(7, ScrollingMap.getTileType(392, 136));
    }

    /**
     * Holding left until the push state and then waiting to stand makes each call exactly one
     * push.
     */
    static void pushLeft()
    {
        Phone.hold(Phone.LEFT, () -> Phone.world().state[0] == 4);
        Phone.waitFor(Phone::standing);
    }
}
