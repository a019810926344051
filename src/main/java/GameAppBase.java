/*
 * MIDlet entry point: construction checks whether the saved record store already exists, the first
 * startApp builds the game canvas, shows it and starts its loop thread, and any command ends the
 * app.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameAppBase extends MIDlet implements CommandListener
{
    public GameCanvas gameCanvas;
    static boolean storeAvailable;
    
    public GameAppBase()
    {
        probeRecordStore();
    }
    
    protected void pauseApp()
    {
    }
    
    protected void startApp() throws MIDletStateChangeException
    {
        Displayable currentDisplay = Display.getDisplay(this).getCurrent();
        // Null only on the first start; later starts re-show the current screen instead of
        // building a second canvas.
        if (currentDisplay == null)
        {
            gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startThread();
        }
        else
        {
            Display.getDisplay(this).setCurrent(currentDisplay);
        }
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        notifyDestroyed();
    }
    
    public static void probeRecordStore()
    {
        RecordStore store = null;
        try
        {
            // With create set to false the open fails unless the store already exists, so the flag
            // records existing data without creating any.
            store = RecordStore.openRecordStore("pandora", false);
            store.closeRecordStore();
            storeAvailable = true;
        }
        catch (Exception exception)
        {
            storeAvailable = false;
        }
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        gameCanvas = null;
    }
}
