/*
 * Entry point: the first startApp creates the one GameCanvas, starts its loop thread and shows it,
 * later calls do nothing more, and exitApp is the shutdown path the canvas uses.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ThievesDen extends MIDlet
{
    private static ThievesDen instance = null;
    private GameCanvas canvas;

    protected void startApp()
    {
        System.gc();

        // Guards against a second canvas and thread when the platform calls startApp again after a
        // pause.
        if (instance == null)
        {
            instance = this;
            GameCanvas.midlet = this;
            System.gc();
            canvas = new GameCanvas();
            canvas.startThread();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
        notifyPaused();
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public static void exitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
