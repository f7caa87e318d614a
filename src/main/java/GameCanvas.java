/*
 * Runs a small full-screen game on a 128 by 128 display from one background thread that loops
 * about ten times a second over a shared integer state. State 0 is play, 1 is the menu, 100 to 102
 * drive an SMS purchase offer, 200 is an SMS purchase dialog with its own sub-modes, 252 to 254
 * are two-second splash screens, and 255 ends the loop. Key callbacks set static flags or change
 * state. The run loop reads the flags, ticks the level, scrolls the map toward the player and
 * repaints, and paint switches on the same state to choose what to draw. The key thread hands SMS
 * work to the loop through the volatile sending flag, and settings plus the saved stage are kept
 * in a record store.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends FullCanvas implements Runnable
{
    static Random random = new Random();
    static ThievesDen midlet;
    /**
     * Written by both the key callbacks and the run loop. showScreen replaces it while a splash is
     * shown and then puts back the value it saw on entry.
     */
    static int state;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean keyUp = false;
    static boolean keyDown = false;
    static boolean keyFire = false;
    static boolean keySoftLeft = false;
    static boolean keySoftRight = false;
    static boolean keyStar = false;
    static boolean keyHash = false;
    public SoundPlayer soundPlayer;
    static MenuScreen menu;
    /**
     * Three flags saved as bytes 0 to 2 of the stored record; at startup settings[2] picks
     * backlight level 100 or 0.
     */
    static boolean settings[] = new boolean[]
    {
        true, true, true
    };
    static DirectGraphics directGraphics;
    static Graphics screenGraphics;
    static ScrollingMap board;
    static GameLevel world;
    static boolean lockView;
    /**
     * Inventory slot index 0 to 4, or -1 before anything is chosen; the star and hash keys step it
     * with wrap-around.
     */
    static byte selection = -1;
    static boolean selectionActive = false;
    /**
     * One flag per inventory slot; drawGame draws icon i at x = 18 * i for each set flag.
     */
    static boolean heldItems[] = new boolean[]
    {
        false, false, false, false, false
    };
    /**
     * -1 means nothing to show; any other value is the bonusText frame drawn next to hintText.
     */
    static byte pendingItem = -1;
    static byte symbolTotal = 0;
    static int score;
    /**
     * Byte 3 of the stored record.
     */
    static byte savedStage;
    static byte stage;
    Image image;
    String message;
    SpriteFrames hudStrip;
    SpriteFrames scoreDigits;
    SpriteFrames itemIcons;
    SpriteFrames cursorSprite;
    SpriteFrames hintText;
    static SpriteFrames bonusText;
    /**
     * Mode 2 is the only dialog mode handled. subMode 1 is the prompt, 2 success, 3 failure and 4
     * sending.
     */
    private short mode;
    private short subMode;
    /**
     * successCount counts messages sent in the current dialog and totalCount is how many are
     * needed; the dialog reports success once the two are equal.
     */
    private byte successCount;
    private byte totalCount;
    private boolean smsSent;
    // The run loop polls this without sleeping while the key thread clears it.
    volatile boolean sending;

    /**
     * Hiding the canvas mid-level clears held keys and drops to menu screen 1, the same
     * path a soft key takes during play.
     */
    protected final void hideNotify()
    {
        if (state == 0)
        {
            keyLeft = keyRight = keyUp = keyDown = keyFire = keySoftLeft = keySoftRight = keyStar = keyHash = false;

            // Marking the board preloaded makes paint in state 1 draw the scrolled game view
            // behind the pause menu instead of the static view.
            menu.loadScreen(1);
            board.preloaded = true;
            board.loadResources();
            state = 1;
        }
    }

    protected final void showNotify()
    {
    }

    /**
     * Clears inventory, selection, pending bonus and score, then rebuilds the tile set and the
     * level; the callers set stage beforehand when they change it.
     */
    static void resetGame()
    {
        selection = -1;
        selectionActive = false;
        heldItems = new boolean[]
        {
            false, false, false, false, false
        };
        pendingItem = -1;
        symbolTotal = 0;
        score = 0;
        board.loadTileSet();
        world.loadLevel();
    }

    /**
     * Reads six sprite sets one after another from one resource, so the order of these
     * constructors must match the order of the data. Any exception is swallowed and leaves the
     * later fields null.
     */
    private void loadResources()
    {
        try
        {
            InputStream inputstream = getClass().getResourceAsStream("/i");
            // The first two bytes form a little-endian 16-bit count of bytes to skip, low byte
            // first; bytes 0x10 then 0x02 skip 0x0210 = 528 bytes.
            inputstream.skip(inputstream.read() + (inputstream.read() << 8));
            hudStrip = new SpriteFrames(inputstream);
            scoreDigits = new SpriteFrames(inputstream);
            itemIcons = new SpriteFrames(inputstream);
            cursorSprite = new SpriteFrames(inputstream);
            hintText = new SpriteFrames(inputstream);
            hintText.setPosition(103, 113);
            bonusText = new SpriteFrames(inputstream);
            inputstream.close();
        }
        catch (Exception exception) { }
    }

    /**
     * Starts in menu state 1 with two messages required per purchase dialog; the menu, board and
     * level are built later by run.
     */
    public GameCanvas()
    {
        mode = -1;
        subMode = -1;
        successCount = 0;
        totalCount = 2;
        sending = false;
        state = 1;
        loadResources();
        soundPlayer = new SoundPlayer();
    }

    public final void startThread()
    {
        // All loading beyond the sprites happens on this thread, so paint must tolerate null board
        // and world until run has created them.
        new Thread(this).start();
        System.gc();
    }

    /**
     * Resetting successCount makes each new dialog count its messages from zero.
     */
    public final void setMode(short s, short s1)
    {
        successCount = 0;
        mode = s;
        subMode = s1;
    }

    /**
     * Draws three yellow rectangles, each one pixel further out on every side than the last. For
     * (2, 10, 118, 110) they are (1, 9, 120, 112), (0, 8, 122, 114) and (-1, 7, 124, 116), so the
     * frame sits around the given box.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0xffff00);
        for (int ring = 0; ring < 3; ring++)
        {
            width += 2;
            height += 2;
            x--;
            y--;
            g.drawRect(x, y, width, height);
        }
    }

    /**
     * Opens an sms connection to the number, builds a text message addressed to the same URL and
     * sends it. Returns true only when both the send and the close succeed; if the connection
     * never opened it returns false.
     */
    private static boolean sendSms(String s, String s1)
    {
        MessageConnection messageconnection = null;
        boolean flag = true;
        try
        {
            String s2;
            TextMessage textmessage;
            (textmessage = (TextMessage)(messageconnection = (MessageConnection)Connector.open(s2 = (new StringBuffer()).append("sms://").append(s).toString())).newMessage("text")).setAddress(s2);
            textmessage.setPayloadText(s1);
            messageconnection.send(textmessage);
        }
        catch (Throwable throwable)
        {
            flag = false;
        }
        if (messageconnection != null)
        {
            try
            {
                messageconnection.close();
                return flag;
            }
            catch (Exception exception)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Loads settings, shows the loading splash, then creates the menu, board and level before
     * entering the loop; any exception escaping the loop ends the application.
     */
    public final void run()
    {
        try
        {
            persistSettings(true);
            showScreen(4);
            System.gc();
            menu = new MenuScreen(this);
            menu.loadScreen(0);
            board = new ScrollingMap();
            board.loadResources();
            // Backlight is set once here from the third setting.
            DeviceControl.setLights(0, settings[2] ? 100 : 0);
            world = new GameLevel(this);
            do
            {
                if (state == 255)
                {
                    break;
                }
                // While sending is set no frame is ticked or timed; each pass tries the send that
                // matches the current state.
                if (sending)
                {
                    try
                    {
                        // State 200 with subMode 4 is entered from the left soft key in
                        // keyPressed. This branch leaves sending set; once subMode moves to 1, 2
                        // or 3 the condition fails, so nothing further is sent until keyPressed
                        // acts again.
                        if (state == 200 && subMode == 4)
                        {
                            // The message carries the progress, so with totalCount 2 the first
                            // send reports 1/2 and the second 2/2.
                            smsSent = sendSms("12345678", (new StringBuffer()).append("GK 0000 TDE-5 \u73A9\u6F5C\u9F99\u8C0D\u5F71\u8D2D\u4E70\u6C38\u4E45\u5173\u53E3\u6743\u9650(").append(successCount + 1).append("/").append(totalCount).append(") S40 6").toString());
                            // A failed send shows the failure screen (3). Once totalCount messages
                            // succeed the dialog shows success (2); otherwise it returns to the
                            // prompt (1), which then shows the progress so far.
                            subMode = 3;
                            if (smsSent)
                            {
                                successCount++;
                                smsSent = false;
                                subMode = (short)(successCount >= totalCount ? 2 : 1);
                            }
                            repaint();
                        }
                        // State 101 is entered when the offer screen's left soft key sets sending.
                        if (state == 101)
                        {
                            boolean flag = sendSms("12345678", "GK 0000 TDE-5 \u73A9\u6F5C\u9F99\u8C0D\u5F71\u8D2D\u4E70\u4E3B\u89D2\u751F\u547D S40 6");
                            System.out.println((new StringBuffer()).append("ok::").append(flag).toString());
                            if (flag)
                            {
                                // On success play resumes: state 0 is set before showScreen so
                                // that value is restored after the two-second message, then the
                                // level is rebuilt.
                                sending = false;
                                state = 0;
                                showScreen(1);
                                resetGame();
                            }
                            else
                            {
                                state = 102;
                                sending = false;
                                repaint();
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        System.out.println((new StringBuffer()).append("runn:::").append(exception.toString()).toString());
                    }
                }
                else
                {
                    // Frames are paced to 100 ms; a frame that took 30 ms sleeps 70 ms, and one
                    // over 100 ms does not sleep.
                    long frameStart = System.currentTimeMillis();
                    switch (state)
                    {
                        // A soft key during play skips the tick and goes to the pause menu below.
                        case 0:
                            if (world == null)
                            {
                                return;
                            }
                            if (!keySoftLeft && !keySoftRight)
                            {
                                if (keyStar)
                                {
                                    // When the first entry of world.state is 7 the break leaves
                                    // the whole case, so tick, scrolling and repaint are all
                                    // skipped for that frame.
                                    if (world.state[0] == 7)
                                    {
                                        break;
                                    }
                                    // The post-increment test passes on the third held frame
                                    // (counter 0 and 1 fail, 2 passes and resets), so selection
                                    // moves about every 300 ms; star and hash share the counter.
                                    if ((frameCounter++) > 1)
                                    {
                                        frameCounter = 0;
                                        // Example with slots 0 and 3 held and selectionActive set:
                                        // from 0, stepping down gives -1, wraps to 4, 4 is
                                        // skipped, and 3 is selected.
                                        selection--;
                                        boolean inRange = selection >= 0;
                                        while (true)
                                        {
                                            if (inRange)
                                            {
                                                // When selectionActive is set, slots not held are
                                                // skipped. When it is not, every slot 0 to 4 can be
                                                // selected.
                                                if ((!heldItems[selection]) & (selectionActive))
                                                {
                                                    selection--;
                                                    inRange = selection >= 0;
                                                    continue;
                                                }
                                                break;
                                            }
                                            // Wrap around to the last slot
                                            selection = 4;
                                            inRange = true;
                                        }
                                    }
                                }
                                if (keyHash)
                                {
                                    if (world.state[0] == 7)
                                    {
                                        break;
                                    }
                                    if ((frameCounter++) > 1)
                                    {
                                        frameCounter = 0;
                                        selection++;
                                        boolean inRange = selection <= 4;
                                        while (true)
                                        {
                                            if (inRange)
                                            {
                                                if ((!heldItems[selection]) & (selectionActive))
                                                {
                                                    selection++;
                                                    inRange = selection <= 4;
                                                    continue;
                                                }
                                                break;
                                            }
                                            // Wrap around to the first slot
                                            selection = 0;
                                            inRange = true;
                                        }
                                    }
                                }
                                // tick may change state, for example by leaving play; the view is
                                // then left as it is for this frame.
                                world.tick();
                                if (state != 0)
                                {
                                    break;
                                }
                                centerBoard();
                                repaint();
                                serviceRepaints();
                                break;
                            }
                            menu.loadScreen(1);
                            board.preloaded = true;
                            board.loadResources();
                            state = 1;
                            break;
                        // menu.update returns an action code: 999 saves and exits, 1 resumes play
                        // and 100 opens the purchase offer. Breaking to checkStage skips the stage
                        // test.
                        case 1:
                            checkStage:
                            {
                                switch (menu.screenId)
                                {
                                    case 0:
                                        switch (menu.update())
                                        {
                                            case 999:
                                            {
                                                persistSettings(false);
                                                ThievesDen.exitApp();
                                                break;
                                            }
                                        }
                                        break checkStage;

                                    case 1:
                                    {
                                        switch (menu.update())
                                        {
                                            case 1:
                                            {
                                                state = 0;
                                                break;
                                            }

                                            // The back key on the pause menu opens the life
                                            // purchase offer.
                                            case 100:
                                            {
                                                state = 100;
                                                break;
                                            }

                                            case 999:
                                            {
                                                persistSettings(false);
                                                ThievesDen.exitApp();
                                                break;
                                            }
                                        }
                                        break;
                                    }

                                    // On the stage select screen update is called only once, in
                                    // the test below.
                                    case 5:
                                        break;

                                    default:
                                    {
                                        menu.update();
                                        break checkStage;
                                    }
                                }
                                // The menu may have switched to the stage select screen
                                byte chosenStage;
                                // A positive return from the stage select screen is the chosen
                                // stage.
                                if (menu.screenId == 5 && (chosenStage = (byte)menu.update()) > 0)
                                {
                                    stage = chosenStage;
                                    // Board layers are released before resetGame reloads the tile
                                    // set for the new stage.
                                    board.releaseLayers();
                                    resetGame();
                                    state = 0;
                                    soundPlayer.stop();
                                }
                            }
                            repaint();
                            serviceRepaints();
                            break;
                    }
                    System.gc();
                    int delay = 100 - (int)(System.currentTimeMillis() - frameStart);
                    if (delay > 0)
                    {
                        try
                        {
                            Thread.sleep(delay);
                        }
                        catch (Exception exception1) { }
                    }
                }
            }
            while (true);
        }
        catch (Exception exception2)
        {
            exception2.printStackTrace();
        }
        ThievesDen.exitApp();
    }

    /**
     * Shows splash screen 0 to 5 for two seconds and blocks the calling thread, including the key
     * thread when called from keyPressed. Screens 0, 3 and 4 load an image, 1, 2 and 5 show a text
     * box; state 253 is only the loading screen, 252 only screen 0, and 254 all others.
     */
    public final void showScreen(int screen)
    {
        try
        {
            int previousState = state;
            String imageName = null;
            state = 254;
            switch (screen)
            {
                case 0:
                    imageName = "wd.png";
                    state = 252;
                    soundPlayer.playSound(12, 1);
                    break;

                case 1:
                    message = "\u518D\u6765\u4E00\u6B21";
                    soundPlayer.playSound(14, 1);
                    break;

                case 2:
                    message = "\u8FC7\u5173";
                    soundPlayer.playSound(13, 1);
                    break;

                case 3:
                    imageName = "wd.png";
                    soundPlayer.playSound(15, 1);
                    break;

                case 4:
                    imageName = "l.png";
                    state = 253;
                    break;

                case 5:
                    message = "\u6E38\u620F\u7ED3\u675F";
                    break;

                default:
                    break;
            }
            if (imageName != null)
            {
                image = Image.createImage((new StringBuffer()).append("/").append(imageName).toString());
            }
            try
            {
                repaint();
                serviceRepaints();
                Thread.sleep(2000L);
            }
            catch (Exception exception) { }
            // Dropping the image and message frees them before state goes back.
            image = null;
            message = null;
            System.gc();
            state = previousState;
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    /**
     * Draws the status bar in the 16 rows below the 112-row play area: two strip frames, held item
     * icons, the selection cursor, any pending bonus and the score.
     */
    private void drawGame()
    {
        hudStrip.setFrame(0);
        hudStrip.setPosition(0, 112);
        hudStrip.draw();
        hudStrip.setFrame(1);
        hudStrip.setPosition(hudStrip.frameWidths[1], 112);
        hudStrip.draw();
        for (int i = 0; i < 5; i++)
        {
            if (heldItems[i])
            {
                itemIcons.setFrame(i);
                itemIcons.setPosition(18 * i, 113);
                itemIcons.draw();
            }
        }

        if (selectionActive)
        {
            // Cursor x positions come from a fixed table per slot, not from the 18-pixel icon
            // spacing.
            switch (selection)
            {
                case 0:
                    cursorSprite.setPosition(7, 119);
                    break;
                case 1:
                    cursorSprite.setPosition(23, 119);
                    break;
                case 2:
                    cursorSprite.setPosition(38, 119);
                    break;
                case 3:
                    cursorSprite.setPosition(54, 119);
                    break;
                case 4:
                    cursorSprite.setPosition(77, 119);
                    break;
            }
            cursorSprite.draw();
        }
        if (pendingItem != -1)
        {
            hintText.draw();
            bonusText.setFrame(pendingItem);
            bonusText.setPosition(104, 115);
            bonusText.draw();
        }
        drawScore(119, 120, score);
    }

    /**
     * Only the top 112 rows are cleared; in play the status rows are redrawn by drawGame.
     * directGraphics is refreshed from each Graphics passed in.
     */
    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 128, 112);
        directGraphics = DirectUtils.getDirectGraphics(g);
        screenGraphics = g;
        switch (state)
        {
            case 0:
                // board and world are null until run has finished loading, so nothing is drawn in
                // play before then.
                if ((board == null) | (world == null))
                {
                    return;
                }
                board.drawScrolledView();
                world.render();
                drawGame();
                break;
            case 1:
                if (board.preloaded)
                {
                    board.drawScrolledView();
                }
                else
                {
                    ScrollingMap.drawView();
                    world.updateSpawns();
                }
                menu.paint(g);
                break;

            case 252:
            case 253:
            case 254:
                if ((image != null) | (message != null))
                {
                    if (message != null)
                    {
                        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                        int width = font.stringWidth(message);
                        int height = font.getHeight();
                        // Centres a box on the play area's middle (64, 56). For text 40 wide and
                        // 16 high: left 41, right 85, top 46, bottom 65.
                        int left = 64 - (width >> 1) - 3;
                        int right = 64 + (width >> 1) + 1;
                        int top = 56 - (height >> 1) - 2;
                        int bottom = 56 + (height >> 1) + 1;
                        int xs[] =
                        {
                            left, right, right, left
                        };
                        int ys[] =
                        {
                            top, top, bottom, bottom
                        };
                        g.setFont(font);
                        g.setColor(255, 0, 0);
                        // The colour is ARGB with alpha 0x80, so the grey fill is half transparent
                        // over what is behind it.
                        directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0x806e6e6e);
                        g.setColor(0xffffff);
                        g.drawLine(xs[0], ys[0], xs[1], ys[1]);
                        g.drawLine(xs[1], ys[1], xs[2], ys[2]);
                        g.drawLine(xs[2], ys[2], xs[3], ys[3]);
                        g.drawLine(xs[3], ys[3], xs[0], ys[0]);
                        g.setColor(0xffffff);
                        g.drawString(message, 64 - (width >> 1), 56 - (height >> 1), 0);
                    }
                    else
                    {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        // Only the loading screen fills the whole 128 by 128 display white before
                        // drawing its image.
                        if (state == 253)
                        {
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, 128, 128);
                        }
                        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;

            case 100:
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 112);
                g.setColor(0xffffff);
                g.drawString("\u53D1\u77ED\u4FE1\u8D2D\u4E70\u6E38\u620F", 20, 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u4E3B\u89D2\u751F\u547D,2\u5143\u94B13", 20, 40, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u6761\u547D!", 20, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u53D1\u9001", 2, 92, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u8FD4\u56DE", 86, 92, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 101:
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 112);
                g.setColor(0xffffff);
                g.drawString("\u6B63\u5728\u53D1\u9001", 20, 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u8BF7\u7A0D\u540E!", 20, 50, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 102:
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 112);
                g.setColor(0xffffff);
                g.drawString("\u77ED\u4FE1\u53D1\u9001\u5931\u8D25,", 20, 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u8BF7\u8FD4\u56DE!", 20, 50, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u8FD4\u56DE", 86, 82, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 103:
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 112);
                g.setColor(0xffffff);
                g.drawString("\u77ED\u4FE1\u53D1\u9001\u6210\u529F", 20, 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 30, 62, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // The dialog box and its three-ring frame are drawn first, then the text for the
            // current subMode.
            case 200:
            {
                g.setColor(0);
                g.fillRect(2, 10, 119, 111);
                drawFrame(g, 2, 10, 118, 110);
                switch (subMode)
                {
                    case 1:
                    {
                        switch (mode)
                        {
                            case 2:
                                g.drawString((new StringBuffer()).append("\u53D1\u77ED\u4FE1\u6C38\u4E45\u8D2D\u4E70\u7B2C").append(stage + 1).append("\u5173").toString(), 8, 15, 0);
                                // The price shown is totalCount times one, in the same units as
                                // the text.
                                g.drawString((new StringBuffer()).append("\u8D44\u8D39:").append(totalCount * 1).append("\u5143,").append("\u52062\u6761 ").toString(), 8, 35, 0);
                                g.drawString("\u77ED\u4FE1\u53D1\u9001 ", 8, 55, 0);
                                if (successCount > 0)
                                {
                                    g.drawString((new StringBuffer()).append("(").append(successCount).append("\u6761\u6210\u529F/\u5171").append(totalCount).append("\u6761)").toString(), 15, 75, 0);
                                }
                                break;
                        }
                        g.drawString("\u53D1\u9001", 10, 105, 0);
                        g.drawString("\u8FD4\u56DE", 82, 105, 0);
                        break;
                    }

                    case 2:
                    {
                        g.drawString("\u53D1\u9001\u77ED\u4FE1\u6210\u529F!", 20, 50, 0);
                        g.drawString("\u8FD4\u56DE\u6E38\u620F", 65, 105, 0);
                        break;
                    }

                    case 3:
                    {
                        g.drawString("\u53D1\u9001\u77ED\u4FE1\u5931\u8D25", 20, 50, 0);
                        g.drawString("\u8FD4\u56DE", 80, 105, 0);
                        break;
                    }

                    case 4:
                    {
                        g.drawString("\u6B63\u5728\u53D1\u9001\u77ED\u4FE1", 20, 50, 0);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws one or two digits from the scoreDigits frames. For example, 37 draws frame 3 at x, then
     * frame 7 at x plus the digit width plus 1.
     */
    private void drawScore(int x, int y, int value)
    {
        if (value >= 10)
        {
            scoreDigits.setFrame(value / 10);
            scoreDigits.setPosition(x, y);
            scoreDigits.draw();
            scoreDigits.setFrame(value % 10);
            x += scoreDigits.width + 1;
        }
        else
        {
            scoreDigits.setFrame(value);
        }
        scoreDigits.setPosition(x, y);
        scoreDigits.draw();
    }

    /**
     * Routes keys by state. Dialog and offer screens act directly on soft keys; in every other
     * state keys feed the unlock sequence and set the held-key flags.
     */
    public final void keyPressed(int i)
    {
        if (state == 200)
        {
            // -7 and -22 act as back here; what back does depends on subMode.
            if (i == -7 || i == -22)
            {
                switch (mode)
                {
                    case 2:
                    {
                        switch (subMode)
                        {
                            // Leaving the prompt abandons the purchase: main menu, game over
                            // message, full reset.
                            case 1:
                            {
                                sending = false;
                                menu.loadScreen(0);
                                board.loadResources();
                                state = 1;
                                persistSettings(false);
                                showScreen(5);
                                resetGame();
                                return;
                            }

                            // After a completed purchase the current stage is saved as savedStage,
                            // then play moves on to the next stage; the level is rebuilt before
                            // and after the two-second message.
                            case 2:
                            {
                                sending = false;
                                menu.loadScreen(0);
                                board.loadResources();
                                state = 1;
                                savedStage = stage;
                                persistSettings(false);
                                stage++;
                                resetGame();
                                showScreen(2);
                                resetGame();
                                return;
                            }

                            case 3:
                            {
                                subMode = 1;
                                repaint();
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            // Send is accepted only from the prompt, so presses while subMode is 4, 2 or 3 are
            // ignored.
            if ((i == -6 || i == -21) && subMode == 1)
            {
                switch (mode)
                {
                    case 2:
                    {
                        sending = true;
                        subMode = 4;
                        repaint();
                        break;
                    }
                }
                repaint();
                return;
            }
        }
        else
        if (state == 100)
        {
            // Sending is handed to the run loop, which shows state 101 while it tries.
            if (i == -6)
            {
                sending = true;
                state = 101;
                return;
            }
            // Declining returns to the main menu with the game over message and a reset.
            if (i == -7)
            {
                menu.loadScreen(0);
                board.loadResources();
                state = 1;
                persistSettings(false);
                showScreen(5);
                resetGame();
                return;
            }
        }
        else
        if (state == 102)
        {
            if (i == -7)
            {
                state = 100;
                repaint();
                return;
            }
        }
        else
        {
            if (!cheatUnlocked)
            {
                // A matching key advances the index; any other key sets it back to 0, even one
                // that equals the first code. Once all codes are matched in a row the flag stays
                // set.
                if (cheatCode[cheatIndex] == i)
                {
                    cheatIndex++;
                    if (cheatIndex == cheatCode.length)
                    {
                        cheatUnlocked = true;
                    }
                }
                else
                {
                    cheatIndex = 0;
                }
            }
            // The keypad doubles the direction keys, and 1 and 3 set two flags each for diagonals.
            if (i == -3 || i == KEY_NUM4)
            {
                keyLeft = true;
            }
            if (i == -4 || i == KEY_NUM6)
            {
                keyRight = true;
            }
            if (i == -1 || i == KEY_NUM2)
            {
                keyUp = true;
            }
            if (i == -2 || i == KEY_NUM8)
            {
                keyDown = true;
            }
            if (i == KEY_NUM1)
            {
                keyLeft = keyUp = true;
            }
            if (i == KEY_NUM3)
            {
                keyRight = keyUp = true;
            }
            if (i == KEY_NUM5)
            {
                keyFire = true;
            }
            if (i == -6)
            {
                keySoftLeft = true;
            }
            if (i == -7)
            {
                keySoftRight = true;
            }
            if (i == KEY_STAR)
            {
                keyStar = true;
            }
            if (i == KEY_POUND)
            {
                keyHash = true;
            }
        }
    }

    /**
     * Clears flags in every state, whereas keyPressed sets them only outside states 100, 102 and
     * 200.
     */
    public final void keyReleased(int i)
    {
        if (i == -3 || i == KEY_NUM4)
        {
            keyLeft = false;
        }
        if (i == -4 || i == KEY_NUM6)
        {
            keyRight = false;
        }
        if (i == -1 || i == KEY_NUM2)
        {
            keyUp = false;
        }
        if (i == -2 || i == KEY_NUM8)
        {
            keyDown = false;
        }
        if (i == KEY_NUM1)
        {
            keyLeft = keyUp = false;
        }
        if (i == KEY_NUM3)
        {
            keyRight = keyUp = false;
        }
        if (i == KEY_NUM5)
        {
            keyFire = false;
        }
        if (i == -6)
        {
            keySoftLeft = false;
        }
        if (i == -7)
        {
            keySoftRight = false;
        }
        if (i == KEY_STAR)
        {
            keyStar = false;
        }
        if (i == KEY_POUND)
        {
            keyHash = false;
        }
    }

    /**
     * Scrolls so the point 8 pixels into the player, at xPos and yPos, moves toward screen
     * position (64, 56), calling one scroll step per unit of direction shifted right by one. An
     * offset of 10 gives 5 steps right, -3 gives 2 steps left, 1 gives none and -1 gives one step
     * left.
     */
    private static void centerBoard()
    {
        // With lockView set the view stays where it is.
        if (!lockView)
        {
            int direction;
            // Scroll horizontally toward the player.
            if ((direction = (world.xPos[0] - ScrollingMap.scrollX) + 8 - 64) != 0)
            {
                if (direction > 0)
                {
                    for (int d = direction >> 1; d > 0; d--)
                    {
                        board.scrollRight();
                    }
                }
                else
                {
                    for (int d = direction >> 1; d < 0; d++)
                    {
                        board.scrollLeft();
                    }
                }
            }
            // Scroll vertically toward the player.
            if ((direction = (world.yPos[0] - ScrollingMap.scrollY) + 8 - 56) != 0)
            {
                if (direction > 0)
                {
                    for (int d = direction >> 1; d > 0; d--)
                    {
                        board.scrollDown();
                    }
                }
                else
                {
                    for (int d = direction >> 1; d < 0; d++)
                    {
                        board.scrollUp();
                    }
                }
            }
        }
    }

    /**
     * Record 1 of the ThievesDen store holds four bytes: the three settings flags as 0 or 1, then
     * savedStage. Loading from an empty store writes the current defaults first. Saving adds the
     * record the first time and overwrites record 1 after that. Only RecordStoreException is
     * caught.
     */
    static void persistSettings(boolean load)
    {
        try
        {
            RecordStore recordstore;
            int i = (recordstore = RecordStore.openRecordStore("ThievesDen", true)).getNumRecords();
            int j;
            if (load)
            {
                // if the count of data's in RM = 0.
                if (i == 0)
                {
                    persistSettings(false);
                }
                else
                {
                    byte abyte0[] = recordstore.getRecord(1);
                    settings[0] = abyte0[0] == 1;
                    settings[1] = abyte0[1] == 1;
                    settings[2] = abyte0[2] == 1;
                    // With cheatUnlocked set the loaded stage is replaced by 0.
                    savedStage = cheatUnlocked ? 0 : abyte0[3];
                }
            }
            else
            {
                j = 0;
                byte abyte1[];
                (abyte1 = new byte[4])[j++] = (byte)(settings[0] ? 1 : 0);
                abyte1[j++] = (byte)(settings[1] ? 1 : 0);
                abyte1[j++] = (byte)(settings[2] ? 1 : 0);
                abyte1[j++] = savedStage;
                if (i == 0)
                {
                    recordstore.addRecord(abyte1, 0, abyte1.length);
                }
                else
                {
                    recordstore.setRecord(1, abyte1, 0, abyte1.length);
                }
            }
            recordstore.closeRecordStore();
            System.gc();
        }
        catch (RecordStoreException _ex) { }
    }

    /**
     * Number of cheatCode entries matched so far in a row.
     */
    int cheatIndex = 0;
    /**
     * Counts frames while star or hash is held to slow down selection movement.
     */
    int frameCounter;
    /**
     * Compared in order against the key codes passed to keyPressed.
     */
    int cheatCode[] =
    {
        42, 57, 49, 49
    };
    /**
     * Once set it stays set and makes persistSettings load savedStage as 0.
     */
    public static boolean cheatUnlocked = false;

}
