/*
 * Opens the settings screen from main menu row 1, plays a sound and switches the first setting
 * off. It checks the row labels, the sound player going idle and the stored record, then confirms
 * the fourth row and leaves. record opens, reads and closes the store on each call, so each call
 * sees the last write.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest
{
    static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("ThievesDen", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void toggleIsStoredAndReadBackAndSoundOffStopsTheSound() throws Exception
    {
        Phone.start();
        assertArrayEquals(new byte[] {1, 1, 1, 0}, record());
        Phone.choose(1, () -> GameCanvas.menu.screenId == 2 && GameCanvas.menu.itemCount == 4);

        GameCanvas canvas = GameCanvas.menu.game;
        // A sound started here keeps the player busy, so idle reads 0 until the toggle stops it.
        canvas.soundPlayer.playSound(12, 1);
        assertEquals(0, Phone.field(canvas.soundPlayer, "idle"));

        Phone.hold(Phone.SOFT_LEFT, () -> !GameCanvas.settings[0]);
        // The rows are relabelled after the sound stops, and a paint keeps each setting's state.
        Phone.waitFor(() -> "声音  关".equals(MenuScreen.items[1]));
        // Clearing screenGraphics and waiting until it is set again forces a fresh paint before
        // the labels are read.
        GameCanvas.screenGraphics = null;
        Phone.waitFor(() -> GameCanvas.screenGraphics != null);
        assertEquals("声音  关", MenuScreen.items[1]);
        assertEquals("声音  开", MenuScreen.items[2]);
        assertEquals(1, Phone.field(canvas.soundPlayer, "idle"));
        assertArrayEquals(new byte[] {0, 1, 1, 0}, record());
        // Setting the field to true in memory and reloading with persistSettings(true) proves the
        // value comes from the stored 0.
        GameCanvas.settings[0] = true;
        GameCanvas.persistSettings(true);
        assertFalse(GameCanvas.settings[0]);

        // The fourth row is not a setting.
        Phone.hold(Phone.DOWN, () -> GameCanvas.menu.selectedIndex == 3);
        // Confirming the fourth row only runs the menu's action timer; the settings array stays as
        // it was.
        Phone.hold(Phone.SOFT_LEFT, () -> GameCanvas.menu.actionTimer == 10);
        assertArrayEquals(new boolean[] {false, true, true}, GameCanvas.settings);
        Phone.hold(Phone.SOFT_RIGHT, () -> GameCanvas.menu.screenId == 0);
    }
}
