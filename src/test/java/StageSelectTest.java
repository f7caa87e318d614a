/*
 * Before the key sequence, the stage select in mode 1 lists only stage 1, at items[1]. Once *, 9,
 * 1, 1 sets cheatUnlocked, it lists ten stages, the last at items[10].
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest
{
    @Test
    public void listsTheBoughtStagesOrAllTenAfterTheKeySequence()
    {
        Phone.start();
        Phone.choose(0, () -> GameCanvas.menu.screenId == 5 && GameCanvas.menu.mode == 1);
        assertEquals(1, GameCanvas.menu.itemCount);
        assertEquals("第1关", MenuScreen.items[1]);

        Phone.hold(Phone.SOFT_RIGHT, () -> GameCanvas.menu.screenId == 0);
        for (int key : new int[] {42, 57, 49, 49})
        {
            Phone.tap(key);
        }
        Phone.waitFor(() -> GameCanvas.cheatUnlocked);
        Phone.choose(0, () -> GameCanvas.menu.screenId == 5 && GameCanvas.menu.itemCount == 10);
        assertEquals("第10关", MenuScreen.items[10]);
    }
}
