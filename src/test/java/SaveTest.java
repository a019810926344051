/*
 * JUnit tests drive a Game through key presses and check the battle's pause menu, saving to and
 * loading from a record store, the settings and equipment screens reached from the battle, and the
 * rules for which items a slot offers. BattleScreen and GameMenuScreen keep static state (map
 * data, current level, the new-game flag, the popup, the sound flag) that outlives a test. Tests
 * that save delete the store first so the record read back is the only one. Other tests put the
 * shared values back before they end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Pause menu, save and continue, settings from the game, and the equipment screen. */
public class SaveTest
{
    /**
     * Key codes handed to Game.press; RIGHT_SOFT opens and closes the pause menu.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    /**
     * Opens the pause menu, which must put the battle in state 3, steps DOWN until menuChoice is
     * the wanted entry and confirms with FIRE. Below, 1 saves, 2 opens settings and 3 leaves to
     * the main menu; a choice the menu never reaches would loop forever.
     */
    static void pauseChoose(Game game, int choice)
    {
        BattleScreen b = game.battle();
        game.press(RIGHT_SOFT);
        assertEquals(3, b.screenState);
        while (b.menuChoice != choice) game.press(DOWN);
        game.press(FIRE);
    }

    @Test
    public void pauseMenuWrapsAndContinueOrRightSoftKeyResumes()
    {
        Game game = BattleTest.levelOne();
        BattleScreen b = game.battle();
        game.press(RIGHT_SOFT);
        assertEquals(3, b.screenState);
        assertEquals(0, b.menuChoice);
        // UP from entry 0 wraps to 3 and DOWN from 3 wraps back to 0, so the menu has four
        // entries.
        game.press(UP);
        assertEquals(3, b.menuChoice);
        game.press(DOWN);
        assertEquals(0, b.menuChoice);
        // FIRE on entry 0 continues, putting the battle back in state 1, as does opening and
        // closing with the soft key.
        game.press(FIRE);
        assertEquals(1, b.screenState);
        game.press(RIGHT_SOFT);
        game.press(RIGHT_SOFT);
        assertEquals(1, b.screenState);
    }

    @Test
    public void saveWritesTheRecordFieldForFieldAndShowsThePopup() throws Exception
    {
        // Deleting first leaves the store holding only the record this save writes, so it is
        // record 1.
        Game.deleteStore("pandora");
        Game game = BattleTest.levelOne();
        BattleScreen b = game.battle();
        // Changed hp and attack and the cursor at (6, 9) are values the record must carry, not
        // level defaults.
        Unit unit = game.unitAt(5, 10);
        unit.hp = 33;
        unit.attack = 7;
        game.cursorTo(6, 9);
        pauseChoose(game, 1);
        assertEquals("\u6e38\u620f\u4fdd\u5b58\u6210\u529f\uff01", BattleScreen.popupText);
        // A positive timer shows the save message is still on screen.
        assertTrue(BattleScreen.popupTimer > 0);

        RecordStore store = RecordStore.openRecordStore("pandora", false);
        // Fields are read back in write order: two bytes, six event flags, map size, the 15 by 15
        // map row by row, unit count, each unit's fields, then cursor pixels and cell.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(1, in.readByte());
        assertEquals(1, in.readByte());
        for (int i = 0; i < 6; i++) assertEquals(b.eventPending[i], in.readBoolean());
        assertEquals(15, in.readByte());
        assertEquals(15, in.readByte());
        for (int y = 0; y < 15; y++)
            for (int x = 0; x < 15; x++) assertEquals(BattleScreen.mapData[y][x], in.readByte());
        assertEquals(b.units.size(), in.readByte());
        for (int i = 0; i < b.units.size(); i++)
        {
            Unit u = (Unit) b.units.elementAt(i);
            assertEquals(u.mode, in.readByte());
            assertEquals(u.cellX, in.readByte());
            assertEquals(u.cellY, in.readByte());
            assertEquals(u.speed, in.readInt());
            assertEquals(u.hp, in.readInt());
            assertEquals(u.attack, in.readInt());
            assertEquals(u.actionPoints, in.readInt());
            assertEquals(u.direction, in.readByte());
            assertEquals(u.finished, in.readBoolean());
            assertEquals(u.side, in.readByte());
            assertEquals(u.aiType, in.readByte());
            assertEquals(u.typeIndex, in.readByte());
            // Each unit's data array is stored behind a one-byte length.
            byte[] data = new byte[in.readByte()];
            in.readFully(data);
            assertArrayEquals(u.data, data);
        }
        assertEquals(b.m_pCursorAni.pixelX, in.readInt());
        assertEquals(b.m_pCursorAni.pixelY, in.readInt());
        // The last two ints are the cell set by cursorTo(6, 9); read() giving -1 shows nothing
        // follows.
        assertEquals(6, in.readInt());
        assertEquals(9, in.readInt());
        assertEquals(-1, in.read());
    }

    @Test
    public void loadGameWithNoStoreGivesMinusOne()
    {
        Game.deleteStore("pandora");
        // With no store, loadGame reports -1 rather than loading anything.
        assertEquals(-1, new Game().battle().loadGame());
    }

    @Test
    public void settingsFromTheGameReturnToThePauseMenu()
    {
        Game game = BattleTest.levelOne();
        BattleScreen b = game.battle();
        pauseChoose(game, 2);
        // Settings swap the current screen to the menu in state 1; FIRE or RIGHT_SOFT there return
        // to the paused battle.
        assertSame(game.canvas.menuScreen, game.canvas.currentScreen);
        assertEquals(1, game.canvas.menuScreen.state);
        game.press(FIRE);
        assertSame(b, game.canvas.currentScreen);
        assertEquals(3, b.screenState);
        game.press(FIRE);
        assertEquals(1, game.canvas.menuScreen.state);
        game.press(RIGHT_SOFT);
        assertSame(b, game.canvas.currentScreen);
        assertEquals(3, b.screenState);
        // soundOn is static and shared with other tests, so it is set back to true.
        GameMenuScreen.soundOn = true;
    }

    @Test
    public void continueAfterARestartRestoresTheSavedBattle() throws Exception
    {
        Game.deleteStore("pandora");
        Game game = BattleTest.levelOne();
        BattleScreen b = game.battle();
        BattleScreen.newGame = true;
        // With newGame set, loadMap(2) and one frame start level 2 afresh.
        b.loadMap((byte) 2);
        game.frame();
        game.skipDialogue();
        Unit unit = game.unitAt(8, 6);
        BattleTest.openPanel(game, unit);
        // Command 5 puts the unit at (8, 6) in mode 3, which the loaded battle must keep.
        BattleTest.command(game, 5);
        Unit moved = game.unitAt(7, 7);
        BattleTest.place(moved, 9, 9);
        moved.hp = 21;
        moved.attack = 4;
        moved.speed = 0;
        moved.actionPoints = 33;
        moved.data[5] = 3;
        game.cursorTo(9, 9);
        b.turnNumber = 3;
        // The map and unit count are kept to compare with what loading rebuilds.
        byte[][] map = BattleScreen.mapData;
        int units = b.units.size();
        pauseChoose(game, 1);
        // Quitting after the save opens the main menu with mainMenuFlags[1] set to 1.
        pauseChoose(game, 3);
        assertSame(game.canvas.menuScreen, game.canvas.currentScreen);
        assertEquals(1, game.canvas.menuScreen.mainMenuFlags[1]);

        // Resetting the level to 1 and building a new Game means level 2, turn 3 and the moved
        // unit can only come from the record.
        BattleScreen.currentLevel = 1;
        game = new Game().toMainMenu();
        b = game.battle();
        // Main menu choice 1 continues from the save.
        MenuTest.choose(game, 1);
        assertSame(b, game.canvas.currentScreen);
        assertEquals(2, BattleScreen.currentLevel);
        assertEquals(3, b.turnNumber);
        assertFalse(b.eventPending[0]);
        assertEquals(units, b.units.size());
        for (int y = 0; y < 15; y++) assertArrayEquals(map[y], BattleScreen.mapData[y]);
        assertEquals(3, game.unitAt(8, 6).mode);
        Unit back = game.unitAt(9, 9);
        assertEquals(21, back.hp);
        assertEquals(4, back.attack);
        assertEquals(0, back.speed);
        assertEquals(33, back.actionPoints);
        assertEquals(0, back.side);
        assertEquals(3, back.data[5]);
        // The cursor target and hover unit come back from the saved cell (9, 9).
        assertEquals(9, b.cursorTargetX);
        assertSame(back, b.hoverUnit);
        // Three frames later the loaded battle is in state 1.
        game.frames(3);
        assertEquals(1, b.screenState);
        Game.deleteStore("pandora");
    }

    @Test
    public void eventEnemiesKeepTheirTypeThroughSaveAndLoad()
    {
        Game.deleteStore("pandora");
        Game game = BattleTest.levelOne();
        BattleScreen b = game.battle();
        // level, turn, cell and type of an enemy that an event brings
        int[][] events = {{2, 2, 5, 9, 7}, {4, 2, 3, 10, 8}, {8, 4, 7, 11, 9}};
        for (int[] event : events) {
            BattleScreen.newGame = true;
            // Every event flag set and state 1 let the event for that level and turn bring its
            // enemy on the next frame.
            java.util.Arrays.fill(b.eventPending, true);
            b.screenState = 1;
            b.loadMap((byte) event[0]);
            b.turnNumber = (byte) event[1];
            game.frame();
            Unit arrived = game.unitAt(event[2], event[3]);
            assertEquals(event[4], arrived.typeIndex);
            int damage = arrived.damage;
            // Saving and loading in place must keep typeIndex and damage; assertSame checks that
            // stats is the hitRates entry for the type, rebuilt from typeIndex.
            b.saveGame();
            b.loadGame();
            Unit loaded = game.unitAt(event[2], event[3]);
            assertEquals(event[4], loaded.typeIndex);
            assertEquals(damage, loaded.damage);
            assertSame(BattleScreen.hitRates[event[4]], loaded.stats);
        }
        Game.deleteStore("pandora");
    }

    @Test
    public void equipmentScreenFitsAnItemAndTheBattleGoesOn()
    {
        Game game = BattleTest.levelOne();
        BattleScreen b = game.battle();
        GameMenuScreen menu = game.canvas.menuScreen;
        Unit archer = game.unitAt(5, 10);
        BattleTest.openPanel(game, archer);
        // Command 3 opens the equipment screen (menu state 7) holding the archer's data as
        // loadoutSlots.
        BattleTest.command(game, 3);
        assertSame(menu, game.canvas.currentScreen);
        assertEquals(7, menu.state);
        assertArrayEquals(archer.data, menu.loadoutSlots);
        byte[] fitted = menu.loadoutSlots.clone();
        // LEFT reaches a slot with no choices, so two FIRE presses change nothing.
        game.press(LEFT);
        assertArrayEquals(new byte[] {}, menu.slotChoices);
        game.press(FIRE);
        game.press(FIRE);
        assertArrayEquals(fitted, menu.loadoutSlots);
        game.press(RIGHT_SOFT);
        // RIGHT then DOWN reach cursor position 3, the slot stored at loadoutSlots[5], which
        // offers items 0, 2 and 3.
        game.press(RIGHT);
        game.press(DOWN);
        assertEquals(3, menu.cursorPos);
        assertArrayEquals(new byte[] {0, 2, 3}, menu.slotChoices);
        game.press(FIRE);
        game.press(DOWN);
        assertEquals(1, menu.choiceIndex);
        // A positive deltaDamage previews the gain from item 2 before it is fitted.
        assertTrue(menu.deltaDamage > 0);
        game.press(FIRE);
        assertEquals(2, menu.loadoutSlots[5]);
        // The item fitted before, 1, now stands among the choices in place of 2.
        assertArrayEquals(new byte[] {0, 1, 3}, menu.slotChoices);
        // Two soft keys close the list and the screen; the battle resumes with the archer's data
        // changed and the panel still open, and command 5 then ends its turn.
        game.press(RIGHT_SOFT);
        game.press(RIGHT_SOFT);
        assertSame(b, game.canvas.currentScreen);
        assertEquals(1, b.screenState);
        assertEquals(2, archer.data[5]);
        assertTrue(b.showPanel);
        BattleTest.command(game, 5);
        assertEquals(3, archer.mode);
    }

    @Test
    public void choicesAreOwnedUnfittedAndNeedTheStatStrictlyAboveTheRequirement()
    {
        Game game = BattleTest.levelOne();
        GameMenuScreen menu = game.canvas.menuScreen;
        BattleTest.openPanel(game, game.unitAt(5, 10));
        BattleTest.command(game, 3);
        // sel is the fitted loadout and stats the unit's stats; buildChoices lists owned items for
        // a slot that are not fitted and whose stat is strictly above the requirement.
        byte[] sel = {0, 1, 1, 0, 0, 1, 10, 0};
        byte[] stats = {90, 90, 90, 90, 80, 90, 80, 90};
        assertArrayEquals(new byte[] {0, 2}, menu.buildChoices(sel, stats, 0));
        assertArrayEquals(new byte[] {}, menu.buildChoices(sel, stats, 1));
        assertArrayEquals(new byte[] {1}, menu.buildChoices(sel, stats, 2));
        assertArrayEquals(new byte[] {0, 2, 3}, menu.buildChoices(sel, stats, 3));
        // Raising stats[1] from 90 to 96 lets item 4 into slot 3's choices.
        stats[1] = 96;
        assertArrayEquals(new byte[] {0, 2, 3, 4}, menu.buildChoices(sel, stats, 3));
        // Clearing ownedItems[3][5 + 2] drops item 2 from slot 3, so ownership of item i there
        // sits at index 5 + i.
        menu.ownedItems[3][5 + 2] = 0;
        assertArrayEquals(new byte[] {0, 3, 4}, menu.buildChoices(sel, stats, 3));

        // With false, only owned items are listed; with true, group 1 lists all five items 0 to 4
        // although it owns none.
        assertArrayEquals(new byte[] {0, 2, 3, 4}, menu.listOwnedItems((byte) 0, false));
        assertArrayEquals(new byte[] {}, menu.listOwnedItems((byte) 1, false));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, menu.listOwnedItems((byte) 1, true));
    }
}
