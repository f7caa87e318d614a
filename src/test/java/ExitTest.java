/*
 * Clears the second setting, then confirms main menu row 4. It waits until the emulator no longer
 * holds this MIDlet and reads the settings record that was stored.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitSavesTheSettingsAndDestroysTheMidlet() throws Exception
    {
        Phone.start();
        GameCanvas.settings[1] = false;
        Phone.hold(Phone.DOWN, () -> GameCanvas.menu.selectedIndex == 4);
        // Exit takes the MIDlet away, so the key is not released.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet);

        RecordStore store = RecordStore.openRecordStore("ThievesDen", false);
        // The first three bytes follow the settings array, so the cleared second setting reads 0;
        // the last byte is the saved stage, still 0.
        assertArrayEquals(new byte[] {1, 0, 1, 0}, store.getRecord(1));
    }
}
