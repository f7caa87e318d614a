/*
 * Walks over the hill to the creature's pit and holds right into it. Once the overlay clears, it
 * checks that the level restarts at the spawn (144, 96) with score 3 and no tool selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreatureTouchTest
{
    @Test
    public void touchingTheCreatureShowsRetryAndRestartsTheLevel()
    {
        Phone.start();
        Phone.startStage();
        Phone.hill();
        Phone.toPit();
        // Right is held until state 254 and a canvas message appear together, so the key is
        // released before the restart begins.
        Phone.hold(Phone.RIGHT, () -> GameCanvas.state == 254 && GameCanvas.menu.game.message != null);
        // The level starts again once the overlay is gone.
        Phone.waitFor(() -> GameCanvas.state == 0 && GameCanvas.menu.game.message == null);
        Phone.waitFor(() -> Phone.world().xPos[0] == 144);
        assertEquals(96, Phone.world().yPos[0]);
        assertEquals(3, GameCanvas.score);
        assertEquals(-1, GameCanvas.selection);
    }
}
