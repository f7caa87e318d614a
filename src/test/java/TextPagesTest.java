/*
 * Opens the help page (row 2, 67 items) and the about page (row 3, 6 items), both in mode 2. It
 * scrolls each one and returns with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextPagesTest
{
    @Test
    public void helpAndAboutScrollAndGoBackToTheMenu()
    {
        Phone.start();
        Phone.choose(2, () -> GameCanvas.menu.screenId == 3 && GameCanvas.menu.itemCount == 67);
        assertEquals(2, GameCanvas.menu.mode);
        // Holds down until scrollTarget reaches -6 * 10, six steps of 10, then up until it is back
        // at 0; the about page only goes to -10.
        Phone.hold(Phone.DOWN, () -> GameCanvas.menu.scrollTarget == -6 * 10);
        Phone.hold(Phone.UP, () -> GameCanvas.menu.scrollTarget == 0);
        Phone.hold(Phone.SOFT_RIGHT, () -> GameCanvas.menu.screenId == 0);

        Phone.choose(3, () -> GameCanvas.menu.screenId == 4 && GameCanvas.menu.itemCount == 6);
        assertEquals(2, GameCanvas.menu.mode);
        Phone.hold(Phone.DOWN, () -> GameCanvas.menu.scrollTarget == -10);
        Phone.hold(Phone.SOFT_RIGHT, () -> GameCanvas.menu.screenId == 0);
    }
}
