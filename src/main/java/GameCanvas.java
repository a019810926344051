/*
 * Runs the game as a canvas whose own thread, about every 150 ms, repaints the active screen and
 * then calls its paint step, while raw key codes are normalised to one set of constants and
 * forwarded to that screen. The constructor publishes itself and the owning MIDlet in static
 * fields, which the static resource helpers and releaseTracks rely on, and chooses the first menu
 * state from an application property. During paint the canvas lends its Graphics to the active
 * screen and calls update, clearing the reference afterwards. It also drives six MIDI players by
 * track id, reads length-prefixed UTF-8 strings and PNG bytes from the jar, recolours PNG palettes
 * and draws digit sprites.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends Canvas implements Runnable, CommandListener
{
    static boolean debugMode;
    static boolean noFullScreen;
    /**
     * When true, mapKey uses the alternate table, which accepts each code with either sign.
     */
    static boolean alternateKeys;
    static GameCanvas instance;
    /**
     * Target frame length in milliseconds used by run.
     */
    static final int frameDelay = 150;
    final boolean useAltMode;
    final boolean frozen;
    static final byte defaultVolume = 20;
    /**
     * Applied only by controlTrack command 4; values outside 0 to 100 mute the player instead of
     * setting a level.
     */
    byte volume;
    Player menuPlayer;
    Player playbackPlayer;
    Player cityPlayer;
    Player overPlayer;
    Player victoryPlayer;
    Player outdoorPlayer;
    static final byte stateRunning = 1;
    static final byte stateOver = 2;
    static final byte stateMenu = 3;
    static final byte stateWin = 4;
    static final byte stateLoad = 5;
    static final byte stateMax = 12;
    /**
     * Normalised key codes that mapKey returns and that screens receive.
     */
    static final int keyNone = 0;
    static final int keySoftLeft = -6;
    static final int keySoftRight = -7;
    static final int keyFire = -5;
    static final int keyUp = -1;
    static final int keyDown = -2;
    static final int keyLeft = -3;
    static final int keyRight = -4;
    /**
     * Set by the constructor; openResource and readPngBytes resolve resources through its class,
     * so a canvas must exist before they are called.
     */
    static GameAppBase app;
    static boolean digitalRed;
    /**
     * Replaced by the constructor with the MIDlet-Version property when that is present.
     */
    static String version = "Ver 1.0";
    public Image image;
    public Graphics graphics;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public LoadingScreen currentScreen;
    Thread thread;
    /**
     * Together with resumeTimestamp, keeps running time across pauses: stopThread saves how long
     * the loop has run and startThread backdates resumeTimestamp by that amount.
     */
    private long elapsedTime;
    private long resumeTimestamp;
    private long lastTimestamp;
    private long frameTime;
    private int xOffset;
    private int yOffset;
    /**
     * Fixed by the constructor to 176 by 220, not read from the device; repaint, clipping and the
     * footer use these values.
     */
    static int screenHeight;
    static int screenWidth;
    BattleScreen gameModel;
    GameMenuScreen menuScreen;
    static final String emptyString = "";
    Command backCommand;
    Command selectCommand;
    /**
     * Set by hideNotify; showNotify restarts the loop only while it is true.
     */
    boolean paused;
    private static Random random = new Random();
    /**
     * Checked by refresh after each repaint, so the app ends only at a frame boundary.
     */
    boolean exitRequested;
    Font textFont;
    byte charWidth;
    byte charHeight;
    boolean dirty;
    boolean ready;
    static final byte TRACK_MENU = 0;
    static final byte TRACK_PLAYBACK = 1;
    static final byte TRACK_CITY = 2;
    static final byte TRACK_OVER = 3;
    static final byte TRACK_VICTORY = 4;
    static final byte TRACK_OUTDOOR = 5;
    /**
     * Last track id passed to controlTrack with any command; hideNotify stops this track.
     */
    static byte currentTrack = 0;
    
    /**
     * Takes the magnitude of a random int modulo the range size and adds minimum; for 0 and 100
     * the size is 101, so results run from 0 to 100 inclusive.
     */
    public static int randomRange(int minimum, int maximum)
    {
        int randomValue = random.nextInt();
        if (randomValue < 0)
        {
            randomValue = -randomValue;
        }
        return randomValue % (maximum + 1 - minimum) + minimum;
    }
    
    /**
     * With 101 equally likely values from randomRange(0, 100), chance(50) is true for 50 of them,
     * chance(0) never and chance(101) always.
     */
    public static boolean chance(int percentage)
    {
        return randomRange(0, 100) < percentage;
    }
    
    protected GameCanvas(GameAppBase appBase)
    {
        super();
        useAltMode = false;
        frozen = false;
        volume = defaultVolume;
        lastTimestamp = -1;
        frameTime = 0;
        xOffset = 0;
        yOffset = 0;
        paused = false;
        exitRequested = false;
        dirty = false;
        // Skipped only when noFullScreen was set before construction.
        if (!noFullScreen)
        {
            setFullScreenMode(true);
        }
        // Published before anything else runs, since the static helpers read app and releaseTracks
        // reads instance.
        app = appBase;
        instance = this;
        try
        {
            // Keeps the existing label when the property is absent.
            String versionProperty = app.getAppProperty("MIDlet-Version");
            if (versionProperty != null)
            {
                version = "Ver " + versionProperty;
            }
        }
        catch (Exception exception)
        {
            version = "Ver 1.0";
        }
        loadFont();
        screenHeight = 220;
        screenWidth = 176;
        gameModel = new BattleScreen();
        menuScreen = new GameMenuScreen();
        gameModel.menu = menuScreen;
        try
        {
            // A missing property yields null, so equals throws and the catch turns the flag off;
            // only the exact value 1 turns it on.
            String defineProperty = app.getAppProperty("DigitalRed-Define-1");
            if (defineProperty.equals("1"))digitalRed = true;
        }
        catch (Exception exception)
        {
            digitalRed = false;
        }
        // The flag picks the logo state or the title state, and the menu screen is shown first
        // either way.
        if (digitalRed)menuScreen.enterState(GameMenuScreen.LOGO_SHOW);
        else menuScreen.enterState(GameMenuScreen.TITLE_SHOW);
        currentScreen = menuScreen;
    }
    
    /**
     * Restarts the loop only after hideNotify; a battle in the player's turn is switched to its
     * menu state on return.
     */
    protected void showNotify()
    {
        if (paused)
        {
            startThread();
            try
            {
                if (currentScreen.equals(gameModel))
                {
                    if (gameModel.screenState == BattleScreen.STATE_BATTLE && gameModel.turnPhase == BattleScreen.TURN_PLAYER)
                    {
                        gameModel.screenState = BattleScreen.STATE_MENU;
                    }
                }
                paused = false;
            }
            catch (Exception exception)
            {
            }
        }
    }
    
    /**
     * Stops the loop, saving elapsed time, and sends command 3 (stop) to the last used track; the
     * players stay allocated.
     */
    protected void hideNotify()
    {
        paused = true;
        stopThread();
        controlTrack(currentTrack, (byte) 3);
    }
    
    /**
     * The Graphics is lent only for this call, with the small system font set before update; both
     * references return to null afterwards, which is why drawImageClipped checks for null.
     */
    protected void paint(Graphics graphics)
    {
        this.graphics = graphics;
        currentScreen.graphics = graphics;
        currentScreen.graphics.setFont(smallFont);
        currentScreen.update();
        this.graphics = null;
        currentScreen.graphics = null;
    }
    
    /**
     * After 5000 ms of play and a pause, resuming at time T stores T minus 5000, so the running
     * time continues. A new thread replaces the field, and any old thread exits at its next loop
     * check.
     */
    public void startThread()
    {
        resumeTimestamp = System.currentTimeMillis() - elapsedTime;
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Clearing thread makes run exit at its next check; a frame already in progress still
     * finishes.
     */
    public void stopThread()
    {
        elapsedTime = System.currentTimeMillis() - resumeTimestamp;
        thread = null;
    }
    
    public void requestExit()
    {
        exitRequested = true;
    }
    
    /**
     * serviceRepaints blocks until paint has finished, so the screen's update completes before the
     * exit check; on exit the loop is stopped before the MIDlet reports itself destroyed.
     */
    public void refresh()
    {
        if (currentScreen == null) return;
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
        if (exitRequested)
        {
            stopThread();
            app.notifyDestroyed();
        }
    }
    
    /**
     * Draws the width by height area of image that starts at imageX, imageY onto screen position
     * x, y by shifting the whole image and clipping to the target rectangle, then restores the
     * full-screen clip.
     */
    public void drawImageClipped(int x, int y, int width, int height,
                                 int imageX, int imageY, Image image)
    {
        if (image != null && graphics != null)
        {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - imageX, y - imageY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }
    
    /**
     * Measures one character of the small system font; both sizes are stored as bytes.
     */
    public void loadFont()
    {
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        charWidth = (byte) textFont.charWidth('\u5bbd');
        charHeight = (byte) textFont.getHeight();
    }
    
    /**
     * Draws the text four times in bottomColor, shifted one pixel left, right, up and down, then
     * once in topColor over them, giving a one-pixel outline; graphics is not null-checked, so
     * call it only during paint.
     */
    public void drawOutlinedText(String text, int x, int y, int anchor,
                                 int topColor, int bottomColor)
    {
        graphics.setColor(bottomColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(topColor);
        graphics.drawString(text, x, y, anchor);
    }
    
    public void drawSprite(int x, int y, int width, int height, int srcX,
                           int srcY, int transform, Image image, Graphics graphics, int clipWidth, int clipHeight, int anchor) {}
    
    /**
     * Prefixes a slash so the path resolves from the jar root; on an exception it logs and returns
     * null.
     */
    public static final DataInputStream openResource(String resourcePath)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(
                    app.getClass().getResourceAsStream(
                            "/" + resourcePath));
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            System.out.println("load " + resourcePath + " erro ! ! !");
        }
        return stream;
    }
    
    /**
     * Draws black labels in the bottom-left and bottom-right corners of the fixed screen; like
     * drawOutlinedText, it needs paint to be in progress.
     */
    public void drawFooter(String leftText, String rightText)
    {
        graphics.setColor(0);

        graphics.drawString(leftText, 0, screenHeight,
                Graphics.LEFT | Graphics.BOTTOM);

        graphics.drawString(rightText, screenWidth,
                screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        // Command.OK goes to the left soft key; every other command type goes to the
        // right one.
        if (command.getCommandType() == Command.OK)
        {
            currentScreen.keyPressed(keySoftLeft);
        }
        else
        {
            currentScreen.keyPressed(keySoftRight);
        }
    }
    
    /**
     * Codes that mapKey does not recognise reach the screen unchanged.
     */
    protected void keyPressed(int keyCode)
    {
        currentScreen.keyPressed(mapKey(keyCode));
    }
    
    protected void keyReleased(int keyCode)
    {
        currentScreen.keyReleased(mapKey(keyCode));
    }
    
    /**
     * Maps soft keys, fire and the four directions onto the key constants. The default table takes
     * the usual negative codes plus the keypad digit codes 50, 52, 53, 54 and 56; the alternate
     * table uses other numbers, so -6 is soft-left normally but down in alternate mode.
     */
    private int mapKey(int keyCode)
    {
        if (alternateKeys)
        {
            switch (keyCode)
            {
                case -22:
                case 22:
                    return keySoftLeft;
                    
                case -21:
                case 21:
                    return keySoftRight;
                    
                case -20:
                case 20:
                case 53:
                    return keyFire;
                    
                case -6:
                case 6:
                case 56:
                    return keyDown;
                    
                case -5:
                case 5:
                case 54:
                    return keyRight;
                    
                case -2:
                case 2:
                case 52:
                    return keyLeft;
                    
                case -1:
                case 1:
                case 50:
                    return keyUp;
                    
                default:
                    return keyCode;
            }
        }
        else
        {
            switch (keyCode)
            {
                case -7:
                    return keySoftRight;
                    
                case -6:
                    return keySoftLeft;
                    
                case -5:
                case 53:
                    return keyFire;
                    
                case -4:
                case 54:
                    return keyRight;
                    
                case -3:
                case 52:
                    return keyLeft;
                    
                case -2:
                case 56:
                    return keyDown;
                    
                case -1:
                case 50:
                    return keyUp;
                    
                default:
                    return keyCode;
            }
        }
    }
    
    /**
     * Moves currentIndex by the parameter named screenWidth in both axes and wraps past either
     * end. With maxIndex 9 and a step of 3, keyDown from 7 gives 10, which wraps to 0, and keyUp
     * from 1 gives -2, which wraps to 8. A direction whose axis flag is false leaves the index
     * unchanged.
     */
    public static int wrapIndex(int direction, int currentIndex, int maxIndex,
                                boolean wrapHorizontal, boolean wrapVertical, int screenWidth)
    {
        if (wrapVertical)
        {
            switch (direction)
            {
                case keyDown:
                    if ((currentIndex += screenWidth) >= maxIndex)
                    {
                        currentIndex = 0;
                    }
                    break;
                    
                case keyUp:
                    if ((currentIndex -= screenWidth) < 0)
                    {
                        currentIndex = maxIndex - 1;
                    }
                    break;
            }
        }
        if (wrapHorizontal)
        {
            switch (direction)
            {
                case keyRight:
                    if ((currentIndex += screenWidth) >= maxIndex)
                    {
                        currentIndex = 0;
                    }
                    break;
                    
                case keyLeft:
                    if ((currentIndex -= screenWidth) < 0)
                    {
                        currentIndex = maxIndex - 1;
                    }
                    break;
            }
        }
        return currentIndex;
    }
    
    /**
     * Loops while this thread is still the one stored in thread; each frame repaints, calls the
     * screen's paint step, then waits out the rest of the 150 ms, for example 110 ms after a 40 ms
     * frame, or only yields when the frame overran.
     */
    public void run()
    {
        Thread currentThread = Thread.currentThread();
        try
        {
            while (currentThread == thread)
            {
                long startTime = System.currentTimeMillis();
                refresh();
                if (currentScreen != null)
                {
                    // Runs after serviceRepaints has returned, when the screen's graphics
                    // reference has already been cleared.
                    currentScreen.paint();
                }
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < frameDelay)
                {
                    synchronized (this)
                    {
                        // This class never calls notify, so this acts as a timed sleep.
                        wait(frameDelay - elapsed);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
        }
        catch (InterruptedException interruptedException)
        {
        }
    }
    
    /**
     * Closes track ids 0 to 4 through instance; because controlTrack records every id it receives,
     * currentTrack is 4 afterwards.
     */
    public void releaseTracks()
    {
        for (int i = 0; i < 5; i++)
        {
            instance.controlTrack((byte) i, (byte) 5);
        }
    }
    
    /**
     * Commands by number: 1 creates and prefetches the track's player if it is absent, 2 starts it
     * when sound is on, 3 stops it, 4 applies volume and 5 closes it and clears its field. The id
     * is stored in currentTrack before anything else, even for close. Any exception is swallowed,
     * so a failed load leaves the player null.
     */
    public void controlTrack(byte trackId, byte command)
    {
        InputStream stream = null;
        Player player = null;
        currentTrack = trackId;
        switch (trackId)
        {
            case 0:
                player = menuPlayer;
                break;
                
            case 1:
                player = playbackPlayer;
                break;
                
            case 2:
                player = cityPlayer;
                break;
                
            case 3:
                player = overPlayer;
                break;
                
            case 4:
                player = victoryPlayer;
                break;
                
            case 5:
                player = outdoorPlayer;
                break;
        }
        try
        {
            switch (command)
            {
                case 2:
                    if (player != null)
                    {
                        if (GameMenuScreen.soundOn)player.start();
                    }
                    break;
                    
                case 3:
                    if (player != null)
                        player.stop();
                    break;
                    
                case 1:
                    // Creation is skipped for an existing player, so repeating command 1 does
                    // nothing.
                    if (player == null)
                    {
                        switch (trackId)
                        {
                            case 0:
                                stream = getClass().getResourceAsStream("/menu.mid");
                                menuPlayer = Manager.createPlayer(stream, "audio/midi");
                                menuPlayer.realize();
                                menuPlayer.prefetch();
                                // Only the menu and playback tracks loop indefinitely; the others
                                // play once per start.
                                menuPlayer.setLoopCount(-1);
                                break;
                                
                            case 1:
                                stream = getClass().getResourceAsStream("/playback.mid");
                                playbackPlayer = Manager.createPlayer(stream, "audio/midi");
                                playbackPlayer.realize();
                                playbackPlayer.prefetch();
                                playbackPlayer.setLoopCount(-1);
                                break;
                                
                            case 2:
                                stream = getClass().getResourceAsStream("/city.mid");
                                cityPlayer = Manager.createPlayer(stream, "audio/midi");
                                cityPlayer.realize();
                                cityPlayer.prefetch();
                                break;
                                
                            case 3:
                                stream = getClass().getResourceAsStream("/over.mid");
                                overPlayer = Manager.createPlayer(stream, "audio/midi");
                                overPlayer.realize();
                                overPlayer.prefetch();
                                break;
                                
                            case 4:
                                stream = getClass().getResourceAsStream("/vectory.mid");
                                victoryPlayer = Manager.createPlayer(stream, "audio/midi");
                                victoryPlayer.realize();
                                victoryPlayer.prefetch();
                                break;
                                
                            case 5:
                                stream = getClass().getResourceAsStream("/outdoor.mid");
                                outdoorPlayer = Manager.createPlayer(stream, "audio/midi");
                                outdoorPlayer.realize();
                                outdoorPlayer.prefetch();
                                break;
                        }
                        stream.close();
                    }
                    break;
                    
                case 5:
                    if (player != null)
                    {
                        player.close();
                        switch (trackId)
                        {
                            case 0:
                                menuPlayer = null;
                                break;
                                
                            case 1:
                                playbackPlayer = null;
                                break;
                                
                            case 2:
                                cityPlayer = null;
                                break;
                                
                            case 3:
                                overPlayer = null;
                                break;
                                
                            case 4:
                                victoryPlayer = null;
                                break;
                                
                            case 5:
                                outdoorPlayer = null;
                                break;
                        }
                    }
                    // Runs even when the player was already null.
                    System.gc();
                    break;
                    
                case 4:
                    if (player != null)
                    {
                        VolumeControl volumeControl =
                                (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                        if (volume < 0 || volume > 100)
                        {
                            volumeControl.setMute(true);
                        }
                        else
                        {
                            volumeControl.setMute(false);
                            volumeControl.setLevel(volume);
                        }
                    }
                    break;
            }
        }
        catch (Exception exception)
        {
        }
    }
    
    /**
     * String.bin holds records made of a 4-byte big-endian length followed by that many UTF-8
     * bytes, and offset is the position of a record's length. With offset 10 and a length of 6,
     * bytes 14 to 19 are decoded. Returns null on any failure.
     */
    public static String readString(int offset)
    {
        DataInputStream stream = null;
        byte[] buffer = null;
        String result = null;
        try
        {
            stream = openResource("String.bin");
            stream.skipBytes(offset);
            buffer = new byte[stream.readInt()];
            stream.readFully(buffer, 0, buffer.length);
            result = new String(buffer, 0, buffer.length, "UTF-8");
            stream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }
    
    // Recolours the palette (PLTE chunk) of PNG data in place and rewrites the chunk's CRC.
    public static final void patchPng(byte[] data, int colorMode)
    {
        int dataLen = data.length;
        // Used when no chunk type matches; otherwise it becomes the start of the length field,
        // four bytes before the match.
        int start = 33;
        // Matches the first three bytes of the chunk type.
        for (int idx = 0; idx < dataLen - 3; idx++)
        {
            if (data[idx] == 80 && data[idx + 1] == 76 && data[idx + 2] == 84)
            {
                start = idx - 4;
                break;
            }
        }
        // Big-endian length of the chunk data; each palette entry is three bytes, so the loop
        // below steps by 3.
        int len = (data[start] & 255) << 24 | (data[start + 1] & 255) << 16 |
                  (data[start + 2] & 255) << 8 | data[start + 3] & 255;
        start += 4;
        // The CRC starts from all ones and covers the four type bytes and then the data bytes, as
        // PNG chunk CRCs do.
        int crc = -1;
        for (int j = 0; j < 4; j++)
        {
            crc = crcUpdate(data[start + j], crc);
        }
        start += 4;
        int end = start + len;
        for (int n = start; n < end; n += 3)
        {
            int r = data[n] & 255;
            int g = data[n + 1] & 255;
            int b = data[n + 2] & 255;
            if (colorMode == 0)
            {
                // Mode 0 turns every entry into the mean of its channels, except an entry exactly
                // equal to 244, 244, 230; for 30, 60, 90 the gray is 60.
                if (r != 244 || g != 244 || b != 230)
                {
                    byte gray = (byte) ((r + g + b) / 3);
                    r = gray;
                    g = gray;
                    b = gray;
                    data[n] = (byte) r;
                    data[n + 1] = (byte) g;
                    data[n + 2] = (byte) b;
                }
            }
            else if (colorMode != 1)
            {
                // Modes above 1 swap an entry matching a row of effectColors[1] for the same row
                // of effectColors[colorMode]; unmatched entries stay. Mode 1 leaves the palette as
                // it is.
                int[][] srcPalette = BattleScreen.effectColors[1];
                int[][] dstPalette = BattleScreen.effectColors[colorMode];
                for (int k = 0; k < srcPalette.length; k++)
                {
                    if (srcPalette[k][0] == r && srcPalette[k][1] == g && srcPalette[k][2] == b)
                    {
                        data[n] = (byte) dstPalette[k][0];
                        data[n + 1] = (byte) dstPalette[k][1];
                        data[n + 2] = (byte) dstPalette[k][2];
                        break;
                    }
                }
            }
            // The CRC uses the bytes as written, after any change.
            crc = crcUpdate(data[n], crc);
            crc = crcUpdate(data[n + 1], crc);
            crc = crcUpdate(data[n + 2], crc);
        }
        int off = ~crc;
        // The CRC field comes right after the palette data; the final complement is written
        // big-endian.
        start += len;
        data[start] = (byte) (off >> 24);
        data[start + 1] = (byte) (off >> 16);
        data[start + 2] = (byte) (off >> 8);
        data[start + 3] = (byte) off;
    }
    
    /**
     * Feeds one byte into a reflected CRC, low bit first: the byte is xored into the low eight
     * bits, then for each of eight bits the value shifts right and is xored with the constant
     * whenever the bit shifted out was set. Callers start from -1 and complement the final value.
     */
    public static final int crcUpdate(byte data, int crc)
    {
        int val = crc ^ data & 255;
        for (int k = 0; k < 8; k++)
        {
            if ((val & 1) != 0)
            {
                val = val >>> 1 ^ -306674912;
            }
            else
            {
                val = val >>> 1;
            }
        }
        return val;
    }
    
    /**
     * Copies the named resource, with the .png suffix added, into a byte array one byte at a time;
     * returns null if it cannot be read.
     */
    public static final byte[] readPngBytes(String resourceName)
    {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        byte[] result = null;
        try
        {
            inputStream = app.getClass()
                    .getResourceAsStream("/" + resourceName + ".png");
            outputStream = new ByteArrayOutputStream();
            int value;
            while ((value = inputStream.read()) != -1)
            {
                outputStream.write(value);
            }
            result = outputStream.toByteArray();
            outputStream.close();
            inputStream.close();
        }
        catch (Exception ignore)
        {
        }
        return result;
    }
    
    /**
     * Returns null instead of throwing when loading fails with an IOException.
     */
    public static final Image loadImage(String resourceName)
    {
        Image image = null;
        try
        {
            image = Image.createImage("/" + resourceName + ".png");
        }
        catch (IOException ignore)
        {
        }
        return image;
    }
    
    /**
     * Digits are drawn as frames 0 to 9 of spriteAtlas, spaced by regions[2] plus one pixel.
     */
    public static void drawNumber(Graphics graphics, int number, int x, int y,
                                  SpriteAnimation spriteAtlas, boolean hasSpacing)
    {
        int absValue;
        int digitCount;
        int temp;
        int spacing;
        absValue = Math.abs(number);
        temp = absValue;
        digitCount = 1;
        spacing = spriteAtlas.regions[2] + 1;
        // Counts digits: 0 gives 1, and 345 divides to 34, 3 and 0, raising the count to 3.
        while (temp > 0)
        {
            if ((temp /= 10) > 0) digitCount++;
        }
        temp = absValue;
        // Right-aligned: the last digit goes at x and each earlier one a spacing further left; no
        // sign is drawn.
        if (!hasSpacing)
        {
            for (int i = 0; i <= digitCount - 1; i++)
            {
                spriteAtlas.drawParts(graphics, x - i * spacing, y, temp % 10);
                temp /= 10;
            }
        }
        else
        {
            // A sign frame goes at x, 12 for zero or positive and 11 for negative, then the digits
            // run left to right from two spacings after x; for -45, the 4 lands at x plus 2
            // spacings and the 5 at x plus 3.
            spriteAtlas.drawParts(graphics, x, y, number >= 0 ? 12 : 11);
            for (int i = digitCount - 1; i >= 0; i--)
            {
                spriteAtlas.drawParts(graphics, x + (i + 2) * spacing, y, temp % 10);
                temp /= 10;
            }
        }
    }
}
