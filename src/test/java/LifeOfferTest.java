/*
 * Tests the life offer reached from the pause menu, first declined and then bought. openOffer
 * starts a stage, walks to x 120, pauses with the left soft key and backs out with the right one
 * until state 100. It runs twice because the declined path ends on the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class LifeOfferTest
{
    static void openOffer()
    {
        Phone.startStage();
        Phone.walkTo(120);
        Phone.hold(Phone.SOFT_LEFT, () -> GameCanvas.state == 1);
        Phone.hold(Phone.SOFT_RIGHT, () -> GameCanvas.state == 100);
    }

    @Test
    public void backFromThePauseMenuOffersALife()
    {
        Phone.start();
        openOffer();
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameCanvas.state == 102);
        // Confirming the offer has sent one message through the emulator's connection by the time
        // state 102 shows.
        assertEquals(1, Connection.messages.size());
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameCanvas.state == 100);
        // Declined: game over and the main menu.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameCanvas.state == 254);
        Phone.waitFor(() -> GameCanvas.state == 1 && Phone.world().xPos[0] == 144);
        assertEquals(0, GameCanvas.menu.screenId);

        // Bought: play goes on with the level reset.
        openOffer();
        // The connection is told to accept before the second confirm, so this attempt buys the
        // life and a second message is counted.
        Connection.accept(true);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameCanvas.state == 254);
        Phone.waitFor(() -> GameCanvas.state == 0 && Phone.world().xPos[0] == 144);
        assertEquals(2, Connection.messages.size());
    }
}
