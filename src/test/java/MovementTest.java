import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovementTest
{
    static void assertAt(int x, int y)
    {
        assertEquals(x, Phone.world().xPos[0]);
        assertEquals(y, Phone.world().yPos[0]);
    }

    @Test
    public void walkJumpFallAndClimbBothStairs()
    {
        Phone.start();
        Phone.startStage();
        assertAt(144, 96);

        // Off the ledge to the left: a fall onto the floor 16 px lower.
        Phone.hold(Phone.LEFT, () -> Phone.world().state[0] == 3);
        assertEquals(120, Phone.world().xPos[0]);
        Phone.waitFor(Phone::standing);
        assertEquals(112, Phone.world().yPos[0]);

        // The ledge stops the walk; a jump lands on it.
        Phone.hold(Phone.RIGHT, 4);
        assertEquals(120, Phone.world().xPos[0]);
        Phone.jumpRight(() -> Phone.world().yPos[0] == 96 && Phone.world().xPos[0] >= 144);
        assertEquals(96, Phone.world().yPos[0]);

        // Off its right side, then up the stairs that rise to the right (state 6) and down the far
        // ones (state 5), back up those and down the first.
        Phone.hold(Phone.RIGHT, () -> Phone.world().state[0] == 3);
        Phone.waitFor(Phone::standing);
        Phone.walkTo(172);
        Phone.hold(Phone.UP, () -> Phone.world().state[0] == 6);
        Phone.hold(Phone.UP, Phone::standing);
        assertAt(192, 96);
        Phone.walkTo(220);
        Phone.hold(Phone.DOWN, () -> Phone.world().state[0] == 5);
        Phone.hold(Phone.DOWN, Phone::standing);
        assertAt(240, 112);
        Phone.hold(Phone.UP, () -> Phone.world().state[0] == 5);
        Phone.hold(Phone.UP, Phone::standing);
        assertAt(224, 96);
        Phone.walkTo(196);
        Phone.hold(Phone.DOWN, () -> Phone.world().state[0] == 6);
        Phone.hold(Phone.DOWN, Phone::standing);
        assertAt(176, 112);

        // Past the map's right and bottom edges is rock.
        assertEquals(1, ScrollingMap.getTileType(ScrollingMap.mapWidth + 8, 120));
        assertEquals(1, ScrollingMap.getTileType(16, ScrollingMap.mapHeight + 8));
    }
}
