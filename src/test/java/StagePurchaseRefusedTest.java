/*
 * Plays the stage to the purchase dialog without letting the send be accepted, so subMode goes to
 * 3 after one message. Back returns to the dialog with no success counted. A second back ends the
 * game, leaving nothing bought.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class StagePurchaseRefusedTest
{
    @Test
    public void refusedSendShowsTheFailureScreenAndBackEndsTheGame() throws Exception
    {
        Phone.start();
        Phone.startStage();
        Phone.playStage();
        assertEquals(200, GameCanvas.state);
        assertEquals(1, Phone.canvasField("subMode"));

        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Connection.messages.size() == 1);
        Phone.waitFor(() -> Phone.canvasField("subMode") == 3);

        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.canvasField("subMode") == 1);
        assertEquals(200, GameCanvas.state);
        assertEquals(0, Phone.canvasField("successCount"));

        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameCanvas.state == 254 && GameCanvas.menu.game.message != null);
        Phone.waitFor(() -> GameCanvas.state == 1 && Phone.world().xPos[0] == 144);
        assertEquals(0, GameCanvas.menu.screenId);
        // The score is back at 3 and savedStage is still 0, so the refused purchase has changed
        // nothing.
        assertEquals(3, GameCanvas.score);
        assertEquals(0, GameCanvas.savedStage);
    }
}
