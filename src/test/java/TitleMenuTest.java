/*
 * Checks the main menu drawn over the title scene. There is no preloaded map, but there is a
 * background sprite and a filled scrolling ring. World entry 77 animates and entry 78 or 79
 * becomes visible. The selection then moves down twice and up once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class TitleMenuTest
{
    @Test
    public void mainMenuOverTheTitleSceneMovesItsSelection()
    {
        Phone.start();
        assertEquals(0, GameCanvas.menu.screenId);
        assertFalse(GameCanvas.board.preloaded);
        assertNotNull(GameCanvas.board.backgroundSprite);
        // The background tiles fill the ring the title draws.
        assertFalse(ScrollingMap.pixelBuffer[0] == 0);
        // The walkers and the animation move on each paint.
        int frame = GameCanvas.world.frame[77];
        // Compares against the frame read before, so any change shows the scene advancing while
        // the menu waits.
        Phone.waitFor(() -> GameCanvas.world.frame[77] != frame);
        Phone.waitFor(() -> GameCanvas.world.visible[78] || GameCanvas.world.visible[79]);

        Phone.hold(Phone.DOWN, () -> GameCanvas.menu.selectedIndex == 1);
        Phone.hold(Phone.DOWN, () -> GameCanvas.menu.selectedIndex == 2);
        Phone.hold(Phone.UP, () -> GameCanvas.menu.selectedIndex == 1);
    }
}
