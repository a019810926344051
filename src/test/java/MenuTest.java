/*
 * Drives the title and main menu with key presses. It covers the start sequence with and without
 * the splash define, the entries shown with and without the save store, stored sound settings,
 * help paging, keypad digits and alternate keys, plus the wrapIndex and randomRange helpers.
 * Record stores and static flags such as soundOn and alternateKeys outlast one test, so tests that
 * change them set them back.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest
{
    /**
     * LEFT_SOFT, −6, joins the codes BattleTest uses.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The main menu of a fresh start, with or without the save record store. */
    static Game menuGame(boolean saved) throws Exception
    {
        // The save store is deleted first; when saved is true an empty store is created, and its
        // presence alone is enough for continue (1) to show.
        Game.deleteStore("pandora");
        if (saved) RecordStore.openRecordStore("pandora", true).closeRecordStore();
        return new Game().toMainMenu();
    }

    @Test
    public void startShowsTitleThenMainMenu() throws Exception
    {
        Game.deleteStore("pandora");
        Game game = new Game();
        GameMenuScreen menu = game.canvas.menuScreen;
        assertEquals(GameMenuScreen.TITLE_SHOW, menu.state);
        game.frame();
        assertEquals(4, menu.copyrightLines.length);
        game.toMainMenu();
        assertEquals(0, menu.state);
        assertNotNull(menu.coverImage);
        assertNotNull(menu.mainMenu);
        // Entry ids without a save are 0, 2, 3 and 5.
        assertArrayEquals(new byte[] {0, 2, 3, 5}, menu.mainMenuFlags);
        assertTrue(GameCanvas.version.startsWith("Ver "));
    }

    @Test
    public void operatorBuildOpensWithSplashFadeThenTitle() throws Exception
    {
        // Adds the define key to the emulator's private jad attributes for this one Game build
        // only; the finally removes it so later tests start without it.
        java.lang.reflect.Field jadField = org.microemu.app.Common.class.getDeclaredField("jad");
        jadField.setAccessible(true);
        java.util.jar.Attributes jad = ((java.util.jar.Manifest) jadField.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes();
        jad.putValue("DigitalRed-Define-1", "1");
        Game game;
        try
        {
            game = new Game();
        }
        finally
        {
            jad.remove(new java.util.jar.Attributes.Name("DigitalRed-Define-1"));
        }
        GameMenuScreen menu = game.canvas.menuScreen;
        // With the key, digitalRed is set and the menu opens in LOGO_SHOW with the logo loaded.
        assertTrue(GameCanvas.digitalRed);
        assertEquals(GameMenuScreen.LOGO_SHOW, menu.state);
        assertNotNull(menu.monternetLogo);
        // After six frames the hint is drawn. By frame 16 the hint is cleared and LOGO_FADE runs
        // for five frames, then the title for twelve before the menu, with the logo released.
        game.frames(6);
        assertTrue(menu.hintWidth > 0);
        assertEquals(6, menu.spare); // the reveal is full from here and held until 16
        game.frames(10);
        assertNull(menu.hintText);
        assertEquals(GameMenuScreen.LOGO_FADE, menu.state);
        game.frames(5);
        assertEquals(GameMenuScreen.TITLE_SHOW, menu.state);
        game.frames(12);
        assertEquals(0, menu.state);
        assertNotNull(menu.coverImage);
        assertNull(menu.monternetLogo);
        // A Game built without the key sets digitalRed back to false.
        new Game();
        assertFalse(GameCanvas.digitalRed);
    }

    @Test
    public void mainMenuHighlightWrapsAndContinueNeedsSave() throws Exception
    {
        Game game = menuGame(false);
        GameMenuScreen menu = game.canvas.menuScreen;
        // UP from the first entry wraps to the last, exit (5), and DOWN wraps back to 0.
        game.press(UP);
        assertEquals(5, menu.mainMenuFlags[Game.intField(menu, "menuIndex")]);
        game.press(DOWN);
        assertEquals(0, menu.mainMenuFlags[Game.intField(menu, "menuIndex")]);
        // buildMainMenuFlags recomputes the entries from storeAvailable.
        assertFalse(GameAppBase.storeAvailable);
        assertArrayEquals(new byte[] {0, 2, 3, 5}, menu.buildMainMenuFlags());

        // With a save store, continue (1) joins the list.
        menu = menuGame(true).canvas.menuScreen;
        assertTrue(GameAppBase.storeAvailable);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 5}, menu.mainMenuFlags);
        Game.deleteStore("pandora");
    }

    /** Moves the highlight to the entry with this id and confirms it. */
    static void choose(Game game, int entryId)
    {
        GameMenuScreen menu = game.canvas.menuScreen;
        while (menu.mainMenuFlags[Game.intField(menu, "menuIndex")] != entryId) game.press(DOWN);
        game.press(FIRE);
    }

    @Test
    public void settingsStoreTheChoiceAndSoundOffStartsNoTrack() throws Exception
    {
        // With the options store removed and soundOn set, the menu track is playing after one
        // frame.
        Game.deleteStore("GoGoGoOptions");
        GameMenuScreen.soundOn = true;
        Game game = menuGame(false);
        GameMenuScreen menu = game.canvas.menuScreen;
        game.frame();
        assertEquals(Player.STARTED, game.canvas.menuPlayer.getState());
        // Settings (2) opens state 1 at index 0; DOWN, DOWN, UP lands on 1, and FIRE there turns
        // sound off and returns to the menu.
        choose(game, 2);
        assertEquals(1, menu.state);
        assertEquals(0, menu.settingIndex);
        game.press(DOWN);
        game.press(DOWN);
        game.press(UP);
        assertEquals(1, menu.settingIndex);
        game.press(FIRE);
        assertFalse(GameMenuScreen.soundOn);
        assertEquals(0, menu.state);
        // Exit (5) sets exitRequested.
        choose(game, 5);
        assertTrue(game.canvas.exitRequested);

        // A new Game reads back the stored choice: soundOn is false again, though it was just set
        // true, and the track is not started.
        GameMenuScreen.soundOn = true;
        game = new Game().toMainMenu();
        game.frame();
        assertFalse(GameMenuScreen.soundOn);
        assertNotEquals(Player.STARTED, game.canvas.menuPlayer.getState());
        Game.deleteStore("GoGoGoOptions");
        GameMenuScreen.soundOn = true;
    }

    @Test
    public void helpPagesWrapBothWaysAndRightSoftKeyReturns() throws Exception
    {
        Game game = menuGame(false);
        GameMenuScreen menu = game.canvas.menuScreen;
        // Help (3) has six pages: UP from page 0 wraps to 5, DOWN wraps back to 0, and FIRE also
        // turns forward.
        choose(game, 3);
        assertEquals(4, menu.state);
        assertEquals(6, menu.helpPages.length);
        game.press(UP);
        assertEquals(5, Game.intField(menu, "pageIndex"));
        game.press(DOWN);
        assertEquals(0, Game.intField(menu, "pageIndex"));
        game.press(FIRE);
        assertEquals(1, Game.intField(menu, "pageIndex"));
        game.press(RIGHT_SOFT);
        assertEquals(0, menu.state);
    }

    @Test
    public void keypadDigitsAreDirectionsAndFire()
    {
        Game game = new Game().toMainMenu();
        GameMenuScreen menu = game.canvas.menuScreen;
        // Keypad '8' moves down and '2' moves up. The second '2' wraps to the last entry, exit,
        // which '5' then confirms.
        game.press('8');
        assertEquals(1, Game.intField(menu, "menuIndex"));
        game.press('2');
        assertEquals(0, Game.intField(menu, "menuIndex"));
        game.press('2');
        game.press('5');
        assertTrue(game.canvas.exitRequested);
    }

    @Test
    public void alternateKeysRemapSoftKeysAndDirections()
    {
        Game game = new Game().toMainMenu();
        // With alternateKeys, −6 moves down and −20 confirms, so settings opens from index 1.
        GameCanvas.alternateKeys = true;
        try
        {
            game.press(-6);
            assertEquals(1, Game.intField(game.canvas.menuScreen, "menuIndex"));
            game.press(-20);
            assertEquals(1, game.canvas.menuScreen.state);
        }
        finally
        {
            GameCanvas.alternateKeys = false;
        }
    }

    @Test
    public void wrapIndexJumpsToTheFarEndOnlyOnEnabledAxes()
    {
        // On an enabled axis a move by step that would leave the range jumps to the far end: 10 +
        // 4 past 12 gives 0, and 2 − 4 gives 11. Other moves go by step, as 10 − 4 gives 6, and
        // keys off the enabled axes leave the index.
        assertEquals(0, GameCanvas.wrapIndex(DOWN, 10, 12, false, true, 4));
        assertEquals(11, GameCanvas.wrapIndex(UP, 2, 12, false, true, 4));
        assertEquals(6, GameCanvas.wrapIndex(UP, 10, 12, false, true, 4));
        assertEquals(3, GameCanvas.wrapIndex(RIGHT, 3, 12, false, true, 4));
        assertEquals(0, GameCanvas.wrapIndex(RIGHT, 4, 5, true, false, 1));
        assertEquals(4, GameCanvas.wrapIndex(LEFT, 0, 5, true, false, 1));
        assertEquals(2, GameCanvas.wrapIndex(DOWN, 2, 5, true, false, 1));
        assertEquals(2, GameCanvas.wrapIndex(FIRE, 2, 5, true, true, 1));
    }

    @Test
    public void randomRangeStaysWithinAndReachesBothEnds()
    {
        // Two thousand draws must stay within 3 to 5 inclusive and hit both ends.
        boolean low = false, high = false;
        for (int i = 0; i < 2000; i++)
        {
            int value = GameCanvas.randomRange(3, 5);
            assertTrue(value >= 3 && value <= 5);
            low |= value == 3;
            high |= value == 5;
        }
        assertTrue(low && high);
    }
}
