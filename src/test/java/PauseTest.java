/*
 * Unlocks every stage and starts the first one offered, stage 10. It pauses and continues at the
 * same x, then pauses again, opens the stage select from the pause menu's second row and starts
 * stage 9 at the spawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void pauseMenuContinuesOrStartsAnotherStage()
    {
        Phone.start();
        // The MIDP key codes for *, 9, 1 and 1; this sequence makes the stage select list all ten
        // stages.
        for (int key : new int[] {42, 57, 49, 49})
        {
            Phone.tap(key);
        }
        Phone.startStage();
        assertEquals(10, GameCanvas.stage);
        Phone.walkTo(120);

        Phone.hold(Phone.SOFT_LEFT, () -> GameCanvas.state == 1);
        assertEquals(1, GameCanvas.menu.screenId);
        // Over the map, with the pause menu's own title.
        assertTrue(GameCanvas.board.preloaded);
        assertEquals("PAUSE", MenuScreen.items[0]);
        Phone.choose(0, () -> GameCanvas.state == 0);
        assertEquals(120, Phone.world().xPos[0]);

        Phone.hold(Phone.SOFT_RIGHT, () -> GameCanvas.state == 1);
        Phone.choose(1, () -> GameCanvas.menu.screenId == 5 && GameCanvas.menu.itemCount == 10);
        // Stepping up to selection 8 picks stage 9, which lies below the stage 10 that was started
        // first.
        Phone.hold(Phone.UP, () -> GameCanvas.menu.selectedIndex == 8);
        Phone.hold(Phone.SOFT_LEFT, () -> GameCanvas.state == 0);
        assertEquals(9, GameCanvas.stage);
        assertEquals(144, Phone.world().xPos[0]);
    }
}
