/*
 * Base for screens driven by the shared GameCanvas: subclasses supply update, paint and key
 * handling and draw through graphics. setProgress stores a 0..100 percentage and asks the display
 * to refresh, and drawProgress then clears the screen to black and draws a red bar scaled by that
 * percentage, with a caption.
 */
import javax.microedition.lcdui.Graphics;

abstract class LoadingScreen
{

    GameCanvas display;
    Graphics graphics;
    byte state;
    int spare;
    int progress;
    public static SpriteAnimation infoIconSprite;
    public static SpriteAnimation numberSprite;
    static int SCREEN_WIDTH;
    static int SCREEN_HEIGHT;
    static int HALF_WIDTH;
    static int HALF_HEIGHT;
    int pendingChar;

    public LoadingScreen()
    {
        display = GameCanvas.instance;
        pendingChar = 0;
    }

    public abstract void update();

    public abstract void paint();

    public abstract void keyPressed(int i);

    public abstract void keyReleased(int i);

    public int takeChar()
    {
        int ch = pendingChar;
        pendingChar = 0;
        return ch;
    }

    public final void setProgress(int progress)
    {
        this.progress = progress;
        display.refresh();
    }

    public void drawProgress()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int barHeight;
        // One eighteenth of the screen height, but at least 12 px: a height of 180 gives 10, which
        // is raised to 12.
        if ((barHeight = SCREEN_HEIGHT / 18) < 12)
            barHeight = 12;
        int barY = SCREEN_HEIGHT / 2 + 1;
        graphics.setColor(0xd60000);
        // On a 240 px wide screen, progress 50 gives 50 * 234 / 100 = 117 px of bar.
        graphics.fillRect(2, barY + 1, progress * (SCREEN_WIDTH - 6) / 100, barHeight - 2);
        graphics.setColor(0xd60000);
        graphics.fillRect(2, barY + 2, progress * (SCREEN_WIDTH - 6) / 100, barHeight - 4);
        graphics.setColor(0xffffff);
        graphics.drawString("\u8BFB\u53D6\u4E2D...", 69, 122, 0);
    }

    /**
     * Runs once when the class loads, so later changes to the GameCanvas screen size are not
     * picked up.
     */
    static 
    {
        SCREEN_WIDTH = GameCanvas.screenWidth;
        SCREEN_HEIGHT = GameCanvas.screenHeight;
        HALF_WIDTH = SCREEN_WIDTH / 2;
        HALF_HEIGHT = SCREEN_HEIGHT / 2;
    }
}
