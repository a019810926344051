/*
 * Plays the battle screen with key presses and frames from the main menu's new game. It checks
 * loading, the opening dialogue, cursor and view, moving with undo, attacks and skills, the
 * handover to the enemy phase, reinforcements and victory, defeat and the last level. Three
 * helpers drive the game: openPanel confirms on a unit, command presses RIGHT until the wanted id
 * is highlighted and confirms, and finishAttack runs frames until the attack is over.
 * BattleRulesTest reuses levelOne and indexOf.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The battle jobs, played with keys from "new game" on the main menu. */
public class BattleTest
{
    /**
     * Negative codes as the device sends them for the arrows, the fire key and the right soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    /**
     * Counts the units of one side; side 0 is the player's, whose units endPlayerPhase ends, and
     * side 1 the enemy's.
     */
    static int count(BattleScreen b, int side)
    {
        int n = 0;
        for (int i = 0; i < b.units.size(); i++)
            if (((Unit) b.units.elementAt(i)).side == side) n++;
        return n;
    }

    /** Level 1 after its opening dialogue and banner. */
    static Game levelOne()
    {
        Game game = new Game().newGame();
        game.skipDialogue();
        return game;
    }

    /** Puts the cursor on the unit and opens its command panel. */
    static void openPanel(Game game, Unit unit)
    {
        game.cursorTo(unit.cellX, unit.cellY);
        game.settle();
        game.press(FIRE);
        assertTrue(game.battle().showPanel);
    }

    static void command(Game game, int command)
    {
        BattleScreen b = game.battle();
        while (b.commandOptions[b.commandIndex] != command) game.press(RIGHT);
        game.press(FIRE);
    }

    static void place(Unit unit, int x, int y)
    {
        // Writes both setCell and the public cell fields, which the tests read back.
        unit.setCell((byte) x, (byte) y);
        unit.cellX = (byte) x;
        unit.cellY = (byte) y;
    }

    /** Frames until the attack, its effect and any counter are over. */
    static void finishAttack(Game game)
    {
        BattleScreen b = game.battle();
        // Allows up to 100 frames and stops once battleStep is back to 0 and no effect is queued.
        for (int i = 0; i < 100 && (b.battleStep != 0 || b.pendingEffects.size() > 0); i++) game.frame();
        assertEquals(0, b.battleStep);
    }

    @Test
    public void newGameShowsLoadingThenLevelOne()
    {
        // After the FIRE frame, loading has finished: progress is 100 and the map is 15x15 with
        // three units a side. Turn 1 has begun, and screen state 4 holds the opening dialogue.
        Game game = new Game().newGame();
        BattleScreen b = game.battle();
        assertSame(b, game.canvas.currentScreen);
        assertEquals(100, b.progress);
        assertEquals(1, BattleScreen.currentLevel);
        assertEquals(15, b.mapWidth);
        assertEquals(15, BattleScreen.mapData.length);
        assertEquals(3, count(b, 0));
        assertEquals(3, count(b, 1));
        assertEquals(1, b.turnNumber);
        assertEquals(4, b.screenState);
    }

    @Test
    public void dialoguePagesHandsOverAndEndsWithTheBanner()
    {
        Game game = new Game().newGame();
        BattleScreen b = game.battle();
        assertEquals(4, b.screenState);
        // The first entry names speaker 0; the cursor is already heading to that speaker's unit,
        // looked up by id with 2 as the last argument.
        assertEquals(0, BattleScreen.m_missionSet[0][0]);
        Unit first = b.findUnitAt(-1, -1, (byte) 0, (byte) 2);
        assertEquals(first.cellX, b.cursorTargetX);
        game.settle();
        // FIRE turns the page: menuScroll advances by 2, missionIndex becomes 1, and the cursor
        // moves to the next speaker's unit.
        game.press(FIRE);
        assertEquals(2, b.menuScroll);
        assertEquals(1, b.missionIndex);
        Unit second = b.findUnitAt(-1, -1, BattleScreen.m_missionSet[1][0], (byte) 2);
        assertEquals(second.cellX, b.cursorTargetX);
        assertEquals(second.cellY, b.cursorTargetY);
        game.settle();
        // The right soft key skips the rest. One frame later, state 1 shows the banner and the
        // first event flag is cleared; ten frames later the banner is gone.
        game.press(RIGHT_SOFT);
        game.frame();
        assertEquals(1, b.screenState);
        assertTrue(b.messageShown);
        assertFalse(b.eventPending[0]);
        game.frames(10);
        assertFalse(b.messageShown);
    }

    @Test
    public void cursorMovesCellByCellAndTheViewFollows()
    {
        Game game = levelOne();
        BattleScreen b = game.battle();
        // At (0,0) the view is at the top, with viewY 0, and each arrow press moves the target by
        // one cell.
        game.cursorTo(0, 0);
        game.settle();
        assertEquals(0, Game.intField(b, "viewY"));
        game.press(RIGHT);
        assertEquals(1, b.cursorTargetX);
        assertEquals(0, b.cursorTargetY);
        game.press(DOWN);
        assertEquals(1, b.cursorTargetY);
        // At the far corner the view has scrolled, so viewY is negative.
        game.cursorTo(14, 14);
        game.settle();
        assertTrue(Game.intField(b, "viewY") < 0);
        // hoverUnit is null on an empty cell and becomes the unit as soon as the cursor target
        // reaches its cell.
        assertNull(b.hoverUnit);
        Unit unit = (Unit) b.units.elementAt(0);
        game.cursorTo(unit.cellX, unit.cellY);
        assertSame(unit, b.hoverUnit);
    }

    @Test
    public void moveWalksRoundTheWallAndUndoesOnce()
    {
        Game game = levelOne();
        BattleScreen b = game.battle();
        Unit unit = game.unitAt(5, 10);
        openPanel(game, unit);
        command(game, 0);
        // Move (0) sets battleStep 7 and range colour 0, and m_MoveList matches markReach: the
        // wall at (5,12) is 0 and (5,13) is reachable.
        assertEquals(7, b.battleStep);
        assertEquals(0, b.rangeColor);
        assertEquals(0, b.m_MoveList[12][5]);
        assertTrue(b.m_MoveList[13][5] > 0);
        game.cursorTo(5, 13);
        game.press(FIRE);
        Vector path = unit.path;
        assertArrayEquals(new byte[] {5, 10}, (byte[]) path.firstElement());
        assertArrayEquals(new byte[] {5, 13}, (byte[]) path.lastElement());
        for (int i = 0; i < path.size(); i++)
            assertTrue(BattleScreen.mapData[((byte[]) path.elementAt(i))[1]][((byte[]) path.elementAt(i))[0]] <= BattleScreen.fogPlane);
        // Mode 0 means the walk is over; up to 60 frames are allowed.
        for (int i = 0; i < 60 && unit.mode != 0; i++) game.frame();
        assertEquals(5, unit.cellX);
        assertEquals(13, unit.cellY);
        // Each step costs 20 action points, so this six-cell path of five steps costs 100.
        assertEquals(unit.maxActionPoints - 20 * (path.size() - 1), unit.actionPoints);

        // Reopening the panel and pressing the right soft key undoes the move, back to (5,10) with
        // full points.
        openPanel(game, unit);
        game.press(RIGHT_SOFT);
        assertEquals(5, unit.cellX);
        assertEquals(10, unit.cellY);
        assertEquals(unit.maxActionPoints, unit.actionPoints);
        // Only one undo is kept: closing and reopening the panel and pressing again leaves the
        // unit and its points as they are.
        game.press(RIGHT_SOFT);
        openPanel(game, unit);
        game.press(RIGHT_SOFT);
        assertEquals(10, unit.cellY);
        assertEquals(unit.maxActionPoints, unit.actionPoints);
    }

    @Test
    public void attackCyclesTargetsStrikesBackAndRemovesTheFallen()
    {
        Game game = levelOne();
        BattleScreen b = game.battle();
        // The unit at (8,11) has no attack (1) in its options; the soft key closes its panel.
        openPanel(game, game.unitAt(8, 11));
        assertEquals(-1, indexOf(b.commandOptions, 1));
        game.press(RIGHT_SOFT);

        Unit archer = game.unitAt(5, 10);
        Unit gunner = game.unitAt(7, 6);
        Unit brawler = game.unitAt(5, 7);
        // With the gunner at (6,8), both it and the brawler at (5,7), three steps away, are
        // targets. The adjacent (5,9) is not inside the attack range.
        place(gunner, 6, 8);
        openPanel(game, archer);
        command(game, 1);
        assertEquals(6, b.battleStep);
        assertEquals(1, b.rangeColor);
        assertEquals(2, b.attackTargets.length);
        assertTrue(b.m_MoveList[7][5] > 0);
        assertEquals(0, b.m_MoveList[9][5]);
        Unit first = b.attackTargets[0];
        // RIGHT cycles through the targets and moves the cursor onto each; with two targets, a
        // second press wraps back to the first.
        game.press(RIGHT);
        assertNotSame(first, b.attackTargets[b.targetIndex]);
        assertEquals(b.attackTargets[b.targetIndex].cellX, b.cursorTargetX);
        game.press(RIGHT);
        assertSame(first, b.attackTargets[b.targetIndex]);
        // Makes sure the gunner is the one struck.
        if (first != gunner) game.press(RIGHT);

        game.press(FIRE);
        // Firing sets the archer to mode 2, applies the damage at once and costs 40 action points;
        // the hit effect is queued within 30 frames.
        assertEquals(2, archer.mode);
        assertTrue(gunner.hp < gunner.maxHp);
        assertTrue(gunner.attack < gunner.maxAttack);
        assertEquals(archer.maxActionPoints - 40, archer.actionPoints);
        for (int i = 0; i < 30 && b.pendingEffects.size() == 0; i++) game.frame();
        assertEquals(1, b.pendingEffects.size());
        finishAttack(game);
        // After the counter, the archer is hurt too.
        assertTrue(gunner.flashFrames < 9);
        assertTrue(archer.hp < archer.maxHp);

        // With the brawler at 1 hp, a second attack removes it from units.
        brawler.hp = 1;
        openPanel(game, archer);
        command(game, 1);
        while (b.attackTargets[b.targetIndex] != brawler) game.press(RIGHT);
        game.press(FIRE);
        finishAttack(game);
        assertFalse(b.units.contains(brawler));
    }

    static int indexOf(byte[] values, int value)
    {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }

    @Test
    public void skillsListByNameTargetAndEmptyMp()
    {
        Game game = levelOne();
        BattleScreen b = game.battle();
        Unit archer = game.unitAt(5, 10);
        // The archer starts with speed above 0, and using a skill sets it to 0.
        assertTrue(archer.speed > 0);
        openPanel(game, archer);
        // Skills (2) open the skill menu with the archer's ids 3 and 5; the first aims at enemies
        // with range colour 1.
        command(game, 2);
        assertTrue(b.skillMenuOpen);
        assertArrayEquals(new byte[] {3, 5}, b.skillOptions);
        game.press(FIRE);
        assertEquals(6, b.battleStep);
        assertEquals(1, b.rangeColor);
        assertEquals(1, b.attackTargets[0].side);
        game.press(FIRE);
        assertEquals(0, archer.speed);
        finishAttack(game);

        Unit brawler = game.unitAt(7, 10);
        openPanel(game, brawler);
        command(game, 2);
        // The brawler's ids are 0 and 4. The second aims at its own side with range colour 2,
        // within two cells of (7,10).
        assertArrayEquals(new byte[] {0, 4}, b.skillOptions);
        game.press(RIGHT);
        assertTrue(b.skillNames[b.skillOptions[b.skillIndex]].length() > 0);
        game.press(FIRE);
        assertEquals(2, b.rangeColor);
        for (int i = 0; i < b.attackTargets.length; i++)
        {
            assertEquals(0, b.attackTargets[i].side);
            assertTrue(Math.abs(b.attackTargets[i].cellX - 7) + Math.abs(b.attackTargets[i].cellY - 10) <= 2);
        }
        game.press(FIRE);
        assertEquals(0, brawler.speed);
    }

    /** Ends every player unit with "end", as a player does. */
    static void endPlayerPhase(Game game)
    {
        // Runs while it is the player's phase. Each pass takes the unit findUnitAt returns for
        // these arguments and gives it end (5). Afterwards that unit is in mode 3, or the enemy
        // phase has begun.
        BattleScreen b = game.battle();
        while (b.turnPhase == 0)
        {
            Unit unit = b.findUnitAt(0, 0, (byte) 0, (byte) 0);
            openPanel(game, unit);
            command(game, 5);
            assertTrue(unit.mode == 3 || b.turnPhase == 1);
        }
    }

    @Test
    public void endThenTheEnemyActsAndTheNextTurnRecovers()
    {
        Game game = levelOne();
        BattleScreen b = game.battle();
        // When the enemy phase starts, the wounded archer recovers: hp 30 becomes 36 (hpGain 6),
        // attack 20 becomes 24, and action points return to their maximum.
        Unit wounded = game.unitAt(5, 10);
        wounded.hp = 30;
        wounded.attack = 20;
        Unit enemy = game.unitAt(7, 6);
        int[] cell = {enemy.cellX, enemy.cellY};
        endPlayerPhase(game);
        assertEquals(1, b.turnPhase);
        assertEquals("\u654c\u519b\u884c\u52a8\u5f00\u59cb", b.bannerText);
        assertEquals(36, wounded.hp);
        assertEquals(24, wounded.attack);
        assertEquals(6, wounded.hpGain);
        assertTrue(wounded.flashFrames < 8);
        assertEquals(wounded.maxActionPoints, wounded.actionPoints);
        // Up to 600 frames let the enemy act. Its phase ends with turn 2 begun, the enemy moved,
        // and its action points and speed restored.
        for (int i = 0; i < 600 && b.turnPhase == 1; i++) game.frame();
        assertEquals(0, b.turnPhase);
        assertEquals(2, b.turnNumber);
        assertTrue(enemy.cellX != cell[0] || enemy.cellY != cell[1]);
        assertEquals(enemy.maxActionPoints, enemy.actionPoints);
        assertEquals(enemy.baseSpeed, enemy.speed);
    }

    @Test
    public void turnTwoBringsReinforcementsAndVictoryLoadsLevelTwo() throws Exception
    {
        Game game = levelOne();
        BattleScreen b = game.battle();
        endPlayerPhase(game);
        // Turn 2 opens a dialogue (state 4), adds units with ids 3 and 4, and the mission table
        // now starts with speaker 3.
        for (int i = 0; i < 600 && b.screenState != 4; i++) game.frame();
        assertEquals(2, b.turnNumber);
        assertNotNull(b.findUnitAt(-1, -1, (byte) 3, (byte) 2));
        assertNotNull(b.findUnitAt(-1, -1, (byte) 4, (byte) 2));
        assertEquals(3, BattleScreen.m_missionSet[0][0]);
        game.skipDialogue();

        // Removing every enemy wins the mission; the sleeps between frames leave time for work
        // done outside the frame calls.
        for (int i = b.units.size() - 1; i >= 0; i--)
            if (((Unit) b.units.elementAt(i)).side == 1) b.units.removeElementAt(i);
        for (int i = 0; i < 50 && b.screenState != 4; i++)
        {
            game.frame();
            Thread.sleep(20);
        }
        assertEquals(4, b.screenState);
        game.settle();
        // Skipping the dialogue sets m_MissionResult to 1 with its banner text. Level 2 then loads
        // at turn 1 with seven player units and five enemies.
        game.press(RIGHT_SOFT);
        for (int i = 0; i < 10 && b.m_MissionResult != 1; i++) game.frame();
        assertEquals("\u4efb\u52a1\u5b8c\u6210\uff01\uff01\uff01", b.bannerText);
        for (int i = 0; i < 200 && !(BattleScreen.currentLevel == 2 && b.screenState == 4); i++)
        {
            game.frame();
            Thread.sleep(10);
        }
        assertEquals(2, BattleScreen.currentLevel);
        assertEquals(1, b.turnNumber);
        assertEquals(7, count(b, 0));
        assertEquals(5, count(b, 1));
    }

    @Test
    public void losingEveryUnitFailsTheMissionAndShowsTheMainMenu()
    {
        Game game = levelOne();
        BattleScreen b = game.battle();
        // Turn 3 is set first. With every player unit gone, the next frame shows the failure
        // banner, and within 20 frames the main menu returns in state 0.
        b.turnNumber = 3;
        for (int i = b.units.size() - 1; i >= 0; i--)
            if (((Unit) b.units.elementAt(i)).side == 0) b.units.removeElementAt(i);
        game.frame();
        assertEquals("\u4efb\u52a1\u5931\u8d25\uff01\uff01\uff01", b.bannerText);
        for (int i = 0; i < 20 && game.canvas.currentScreen == b; i++) game.frame();
        assertSame(game.canvas.menuScreen, game.canvas.currentScreen);
        assertEquals(0, game.canvas.menuScreen.state);
    }

    @Test
    public void winningTheLastLevelReturnsToTheMainMenu()
    {
        Game game = levelOne();
        BattleScreen b = game.battle();
        // Sets newGame and calls loadMap for level 8 directly, as ProgressBarLoader does.
        BattleScreen.newGame = true;
        b.loadMap((byte) 8);
        assertEquals(8, BattleScreen.currentLevel);
        game.frame();
        game.skipDialogue();
        // Winning level 8 leads back to the main menu, not to another level.
        b.turnNumber = 3;
        for (int i = b.units.size() - 1; i >= 0; i--)
            if (((Unit) b.units.elementAt(i)).side == 1) b.units.removeElementAt(i);
        game.frame();
        game.skipDialogue();
        for (int i = 0; i < 30 && game.canvas.currentScreen == b; i++) game.frame();
        assertSame(game.canvas.menuScreen, game.canvas.currentScreen);
        assertEquals(0, game.canvas.menuScreen.state);
    }
}
