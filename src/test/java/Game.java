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
