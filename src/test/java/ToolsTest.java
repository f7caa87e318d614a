import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolsTest
{
    // Colours of the breakable wall, breakable floor and cracked tiles in tools/MakeResources.java.
    static final int WALL = 0x965, FLOOR = 0xB75, CRACKED = 0xA86;

    /** The foreground tile number of the cell under world point (x, y). */
    static int tile(int x, int y)
    {
        int i = (((y + 8) >> 3) * ScrollingMap.tilesAcross + ((x + 8) >> 3)) << 1;
        return ScrollingMap.mapData[1][i + 1] & 255 | (ScrollingMap.mapData[1][i] & 1) << 8;
    }

    /** How many pixels of the scrolling ring show a colour, once the view has settled. */
    static int drawn(int colour)
    {
        Phone.ticks(8);
        int count = 0;
        for (short pixel : ScrollingMap.pixelBuffer)
        {
            count += pixel == colour ? 1 : 0;
        }
        return count;
    }

    /** Uses the chosen tool on the block whose top-left cell is at (x, y): it is used up, and
     * the block's colour gives way to another in all four cells. */
    static void hit(int x, int y, int tool, int from, int to, int tileAfter)
    {
        int fromBefore = drawn(from), toBefore = drawn(to);
        assertEquals(tool, GameCanvas.selection);
        Phone.use();
        assertFalse(GameCanvas.heldItems[tool]);
        assertEquals(tileAfter, tile(x, y));
        assertEquals(fromBefore - 4 * 64, drawn(from));
        assertEquals(toBefore + 4 * 64, drawn(to));
    }

    @Test
    public void pickUpChooseAndUseEveryTool()
    {
        Phone.start();
        Phone.startStage();
        // Wall tools: high power (3) breaks a wall block at once, low power (2) cracks it first.
        Phone.walkTo(72);
        assertTrue(GameCanvas.heldItems[2] && GameCanvas.heldItems[3]);
        Phone.hold(Phone.STAR, () -> GameCanvas.selection == 2);
        Phone.hold(Phone.HASH, () -> GameCanvas.selection == 3);
        assertEquals(6, ScrollingMap.getTileType(56, 120));
        hit(56, 120, 3, WALL, 0x113, 0);
        assertEquals(0, ScrollingMap.getTileType(56, 120));
        Phone.walkTo(56);
        hit(40, 120, 2, WALL, CRACKED, 5);
        assertEquals(6, ScrollingMap.getTileType(40, 120));
        Phone.walkTo(64);
        Phone.walkTo(56);
        hit(40, 120, 2, CRACKED, 0x113, 0);
        assertEquals(0, ScrollingMap.getTileType(40, 120));

        // Floor tools: low power (0) takes two hits, high power (1) one.
        Phone.hill();
        Phone.walkTo(264);
        hit(280, 136, 0, FLOOR, CRACKED, 1);
        Phone.hold(Phone.LEFT, () -> GameCanvas.heldItems[0]);
        Phone.walkTo(264);
        hit(280, 136, 0, CRACKED, 0x113, 0);
        Phone.walkTo(280);
        Phone.jumpRight(() -> GameCanvas.heldItems[1]);
        Phone.walkTo(296);
        hit(312, 136, 1, FLOOR, 0x113, 0);

        // The sword flies and kills the creature in the pit.
        Phone.walkTo(312);
        Phone.jumpRight(() -> GameCanvas.heldItems[4]);
        Phone.walkTo(328);
        Phone.use();
        assertFalse(GameCanvas.heldItems[4]);
        Phone.waitFor(() -> Phone.world().state[23] == 6);
        Phone.waitFor(() -> GameLevel.creatureCount == 0);
    }
}
