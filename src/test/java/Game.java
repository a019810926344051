import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Test helper: boots MicroEmulator's device in-process and drives the game frame by frame. */
class Game
{
    final GameAppBase app;
    final GameCanvas canvas;
    final Image screen = Image.createImage(176, 220);

    static
    {
        if (DeviceFactory.getDevice() == null) Headless.main(new String[0]);
    }

    /** A fresh MIDlet and canvas, as startApp builds them, without the frame thread. */
    Game()
    {
        // A fresh start begins with no save popup pending; an earlier test's popup would block keys.
        BattleScreen.popupTimer = 0;
        app = new GameAppBase();
        canvas = new GameCanvas(app);
    }

    /** One frame of GameCanvas.run: paint, then the screen's own step. */
    void frame()
    {
        canvas.paint(screen.getGraphics());
        if (canvas.currentScreen != null) canvas.currentScreen.paint();
    }

    void frames(int n)
    {
        for (int i = 0; i < n; i++) frame();
    }

    /** A key as the device sends it, then one frame. */
    void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        frame();
    }

    /** Runs frames until the main menu shows. */
    Game toMainMenu()
    {
        for (int i = 0; i < 40 && canvas.menuScreen.state != 0; i++) frame();
        return this;
    }

    /** Reads a private field, for state the game keeps to itself. */
    static int intField(Object owner, String name)
    {
        try
        {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(owner)).intValue();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    BattleScreen battle()
    {
        return canvas.gameModel;
    }

    /** "new game" on the main menu: level 1 loads and its first frame runs. */
    Game newGame()
    {
        toMainMenu();
        press(-5);
        return this;
    }

    /** Frames until the view stops scrolling, so panel and dialogue keys are taken. */
    void settle()
    {
        frame();
        for (int i = 0; i < 60 && !battle().viewClamped; i++) frame();
    }

    /** Skips the open dialogue and waits out the banner that follows. */
    void skipDialogue()
    {
        settle();
        if (battle().screenState == 4) press(-7);
        for (int i = 0; i < 60 && (battle().messageShown || battle().screenState == 4); i++) frame();
    }

    /** Moves the map cursor with arrow keys. */
    void cursorTo(int x, int y)
    {
        BattleScreen b = battle();
        for (int i = 0; i < 60 && (b.cursorTargetX != x || b.cursorTargetY != y); i++)
            press(b.cursorTargetX < x ? -4 : b.cursorTargetX > x ? -3 : b.cursorTargetY < y ? -2 : -1);
        if (b.cursorTargetX != x || b.cursorTargetY != y)
            throw new AssertionError("cursor stuck at " + b.cursorTargetX + "," + b.cursorTargetY + " in state " + b.screenState + " step " + b.battleStep + " phase " + b.turnPhase + " banner " + b.messageShown);
    }

    Unit unitAt(int x, int y)
    {
        return battle().findUnitAt(x, y, (byte) -1, (byte) 1);
    }

    static void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception missing)
        {
        }
    }
}
