/*
 * Writes a record whose last byte is 10 and reloads it, so the saved stage becomes 10. It plays
 * that stage to its end, checks the finishing picture and then the return to the main menu with no
 * map behind it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameCompleteTest
{
    @Test
    public void endingTheBoughtLastStageShowsTheGameCompletePicture() throws Exception
    {
        Phone.start();
        RecordStore store = RecordStore.openRecordStore("ThievesDen", false);
        // Offset 0 and length 4 overwrite the whole record; persistSettings(true) then reads it
        // back into savedStage.
        store.setRecord(1, new byte[] {1, 1, 1, 10}, 0, 4);
        store.closeRecordStore();
        GameCanvas.persistSettings(true);
        assertEquals(10, GameCanvas.savedStage);

        Phone.startStage();
        assertEquals(10, GameCanvas.stage);
        Phone.playStage();
        assertEquals(254, GameCanvas.state);
        Phone.waitFor(() -> GameCanvas.menu.game.image != null);
        Phone.waitFor(() -> GameCanvas.state == 1);
        assertEquals(0, GameCanvas.menu.screenId);
        assertFalse(GameCanvas.board.preloaded);
    }
}
