/*
 * Plays the stage to the alarm, which opens the purchase dialog in state 200, and lets the
 * connection accept sends. Each confirm sends one of two parts. After both are sent, the stage is
 * stored as bought and the stage select lists two rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class StagePurchaseAcceptedTest
{
    @Test
    public void twoAcceptedMessagesBuyTheStage() throws Exception
    {
        Phone.start();
        Phone.startStage();
        Phone.playStage();
        assertEquals(200, GameCanvas.state);
        Connection.accept(true);

        Phone.tap(Phone.SOFT_LEFT);
        // The first confirm counts one success and keeps subMode 1 so the second part can be sent;
        // the second confirm moves it to 2.
        Phone.waitFor(() -> Phone.canvasField("successCount") == 1);
        assertEquals(1, Phone.canvasField("subMode"));
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.canvasField("subMode") == 2);
        assertEquals(2, Connection.messages.size());
        assertTrue(((String) Connection.messages.elementAt(0)).endsWith("(1/2) S40 6"));
        assertTrue(((String) Connection.messages.elementAt(1)).endsWith("(2/2) S40 6"));

        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameCanvas.state == 254 && GameCanvas.menu.game.message != null);
        Phone.waitFor(() -> GameCanvas.state == 1);
        // savedStage and the record's last byte both become 1, and that is why the next stage
        // select shows two rows.
        assertEquals(1, GameCanvas.savedStage);
        RecordStore store = RecordStore.openRecordStore("ThievesDen", false);
        assertEquals(1, store.getRecord(1)[3]);
        Phone.choose(0, () -> GameCanvas.menu.screenId == 5 && GameCanvas.menu.itemCount == 2);
    }
}
