/*
 * Phone.start already waits through the logo, so the canvas is checked directly on menu screen 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsWithLogoThenMainMenu()
    {
        Phone.start();
        assertEquals(1, GameCanvas.state);
        assertEquals(0, GameCanvas.menu.screenId);
    }
}
