/*
 * Checks the rules the battle code rests on, using the level 1 map as a new game loads it. It
 * covers story wrapping and the mission table that wrapping fills, terrain cost and reach marking,
 * path finding, attack resolution, ability bits, command thresholds, the enemy palette patch,
 * screen-to-map conversion and view scrolling. Most tests call level() first, because the static
 * map, unit tables and mission set are filled only by that load. Random parts such as damage
 * spread and ability rolls are checked by bounds over many runs, not by exact values.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the battle jobs rest on, on the level 1 map as "new game" loads it. */
public class BattleRulesTest
{
    /**
     * Plays into level 1 through BattleTest.levelOne and returns its battle screen; tests that
     * ignore the result still need the static state it fills.
     */
    static BattleScreen level()
    {
        return BattleTest.levelOne().battle();
    }

    @Test
    public void storyTableKeepsSpeakersPadsToEvenLinesAndBreaksOnHash()
    {
        // Wrapping story text also rebuilds m_missionSet: each '&' plus letter opens an entry, '#'
        // breaks a line, and each entry is padded to an even line count.
        Vector lines = GameMenuScreen.wrapText("&Ba#b#c#&Dd#&He##f#", 150, GameCanvas.smallFont, true);
        assertEquals(8, lines.size());
        // The first speaker has three lines a, b, c, so a single-space line at index 3 pads it to
        // four.
        assertEquals(" ", lines.elementAt(3));
        assertEquals(3, BattleScreen.m_missionSet.length);
        // Each row pairs the speaker letter's distance from 'A' (B→1, D→3, H→7) with the line
        // count reached when that entry ends (4, 6, 8).
        assertArrayEquals(new byte[] {1, 4}, BattleScreen.m_missionSet[0]);
        assertArrayEquals(new byte[] {3, 6}, BattleScreen.m_missionSet[1]);
        assertArrayEquals(new byte[] {7, 8}, BattleScreen.m_missionSet[2]);
        // The doubled '#' after e yields no empty line: e and f sit at 6 and 7, so the third entry
        // ends at 8.
        assertEquals("e", lines.elementAt(6));
        assertEquals("f", lines.elementAt(7));

        // Forty copies of one character with no break must still be split into several lines, each
        // no wider than 130 pixels although 150 was asked for.
        StringBuffer longLine = new StringBuffer();
        for (int i = 0; i < 40; i++) longLine.append('\u5bbd');
        Vector wrapped = GameMenuScreen.wrapText(longLine.toString(), 150, GameCanvas.smallFont, false);
        assertTrue(wrapped.size() > 1);
        for (int i = 0; i < wrapped.size(); i++)
            assertTrue(GameCanvas.smallFont.stringWidth((String) wrapped.elementAt(i)) <= 130);
    }

    @Test
    public void terrainCostBlocksWallsOffMapAndOccupiedCells()
    {
        BattleScreen b = level();
        // Arguments are x then y: an open cell costs 1, a wall 1000, and a cell off the 15x15 map
        // 10000.
        assertEquals(1, Unit.terrainCost(0, 0, (byte) 0, (byte) 0));
        assertEquals(1, Unit.terrainCost(11, 11, (byte) 0, (byte) 0));
        assertEquals(1000, Unit.terrainCost(4, 12, (byte) 0, (byte) 0));
        assertEquals(10000, Unit.terrainCost(-1, 3, (byte) 0, (byte) 0));
        assertEquals(10000, Unit.terrainCost(3, 15, (byte) 0, (byte) 0));
        // (8,11) holds a unit on level 1, so an occupied cell costs the same 1000 as a wall.
        assertEquals(1000, Unit.terrainCost(8, 11, (byte) 0, (byte) 0));

        // The grid is indexed [y][x]; markReach writes the points left on arrival, starting with 6
        // at (5,10) and losing one per step.
        byte[][] reach = new byte[15][15];
        Unit.markReach(reach, 5, 10, 6, -1, (byte) 1, (byte) 0, false);
        assertEquals(6, reach[10][5]);
        assertEquals(5, reach[11][5]);
        assertEquals(0, reach[12][5]);
        // (5,13) is reached only by going round the wall at (5,12), so it is left with 1, not the
        // 3 a straight line would leave.
        assertEquals(1, reach[13][5]);
        assertEquals(0, reach[13][4]);
        // Cells holding units, such as (7,10) and (8,11), stay unmarked.
        assertEquals(0, reach[10][7]);
        assertEquals(0, reach[11][8]);
        // (0,10) is five steps west of the start, so 6 − 5 leaves 1.
        assertEquals(1, reach[10][0]);
    }

    @Test
    public void findPathStartsAtTheUnitAndEndsAtTheTarget()
    {
        BattleScreen b = level();
        // The archer at (5,10) has its move costs recalculated before its path is searched.
        Unit unit = b.findUnitAt(5, 10, (byte) -1, (byte) 1);
        b.recalcMoveCost(unit);
        Vector path = unit.findPath(5, 10, 5, 13);
        // Six cells, both ends included, make five steps: the detour round the wall, matching the
        // 1 markReach left at (5,13).
        assertEquals(6, path.size());
        assertArrayEquals(new byte[] {5, 10}, (byte[]) path.elementAt(0));
        assertArrayEquals(new byte[] {5, 13}, (byte[]) path.elementAt(5));
        // Each step goes to an edge neighbour, and no path cell holds a map value of 22 or more.
        for (int i = 1; i < path.size(); i++)
        {
            byte[] a = (byte[]) path.elementAt(i - 1), c = (byte[]) path.elementAt(i);
            assertEquals(1, Math.abs(a[0] - c[0]) + Math.abs(a[1] - c[1]));
            assertTrue(BattleScreen.mapData[c[1]][c[0]] < 22);
        }
    }

    @Test
    public void markRadiusMarksTheRingClippedToTheMap()
    {
        level();
        byte[][] reach = new byte[15][15];
        // The last argument is the inner bound: with 1 only the centre is left out, so distances 1
        // and 2 give 4 + 8 = 12 cells.
        Unit.markRadius(reach, 7, 7, (byte) 2, (byte) 1);
        assertEquals(12, marked(reach));
        assertEquals(0, reach[7][7]);
        // (7,5) is at distance 2 and takes the mark 127; (6,5) is at 1 + 2 = 3 and stays 0.
        assertEquals(127, reach[5][7]);
        assertEquals(0, reach[5][6]);
        reach = new byte[15][15];
        // At the corner, with distances 2 to 3, only the quarter inside the map counts: 3 cells at
        // distance 2 plus 4 at distance 3 give 7.
        Unit.markRadius(reach, 0, 0, (byte) 3, (byte) 2);
        assertEquals(7, marked(reach));
    }

    /**
     * Counts the non-zero cells of a reach grid.
     */
    static int marked(byte[][] reach)
    {
        int n = 0;
        for (int y = 0; y < reach.length; y++)
            for (int x = 0; x < reach[y].length; x++)
                if (reach[y][x] != 0) n++;
        return n;
    }

    @Test
    public void attackSplitsDamageBetweenShieldAndHpWithinTheirBounds()
    {
        BattleScreen b = level();
        Unit attacker = b.findUnitAt(5, 10, (byte) -1, (byte) 1);
        Unit defender = b.findUnitAt(5, 7, (byte) -1, (byte) 1);
        // The expected share taken from the defender's attack value is the attacker's type
        // modifier times the defender's stats[4], over 66, capped at 100 percent.
        int hitRate = Math.min(100, Unit.unitMods[attacker.data[2]][2] * defender.stats[4] / 66);
        // Damage has a random spread, so twenty rounds check bounds: the total loss in hpGain plus
        // attackGain stays within 95–105% of damage minus armor, and attack takes hitRate percent
        // of it, rounded down.
        for (int i = 0; i < 20; i++)
        {
            // Both values are refilled each round, so the defender is never worn down.
            defender.hp = defender.maxHp;
            defender.attack = defender.maxAttack;
            Unit.resolveAttack(attacker, defender);
            int base = -defender.hpGain - defender.attackGain;
            assertTrue(base >= (attacker.damage - defender.armor) * 95 / 100);
            assertTrue(base <= (attacker.damage - defender.armor) * 105 / 100);
            assertEquals(base * hitRate / 100, -defender.attackGain);
        }
        // Each resolveAttack costs the attacker 40 action points, so twenty rounds cost 800.
        assertEquals(attacker.maxActionPoints - 800, attacker.actionPoints);

        // With only 3 left in attack, the loss stops at what is there: attack ends at 0 and
        // attackGain records −3.
        defender.attack = 3;
        defender.hp = defender.maxHp;
        Unit.resolveAttack(attacker, defender);
        assertEquals(0, defender.attack);
        assertEquals(-3, defender.attackGain);

        // With damage at 0 and both values one below their maximum, both end exactly at their
        // maximum, never above it.
        int damage = attacker.damage;
        attacker.damage = 0;
        defender.hp = defender.maxHp - 1;
        defender.attack = defender.maxAttack - 1;
        Unit.resolveAttack(attacker, defender);
        assertEquals(defender.maxHp, defender.hp);
        assertEquals(defender.maxAttack, defender.attack);
        attacker.damage = damage;
    }

    @Test
    public void abilitiesFollowTheThresholdsAndAbilityFourAddsActionPoints()
    {
        level();
        // computeAbilities compares the eight bytes of the second array with thresholds and
        // returns a bit set: all 100 sets seven bits (127), and all 60 sets none.
        byte[] data = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] high = {100, 100, 100, 100, 100, 100, 100, 100};
        byte[] low = {60, 60, 60, 60, 60, 60, 60, 60};
        assertEquals(127, Unit.computeAbilities(data, high));
        assertEquals(0, Unit.computeAbilities(data, low));
        // This mix sets bits 0, 4, 5 and 6; the test does not fix which byte feeds which bit.
        byte[] some = {95, 89, 95, 89, 60, 90, 95, 100};
        assertEquals(1 | 16 | 32 | 64, Unit.computeAbilities(data, some));

        // data[7] holds the ability bits, and 16 is bit 4, so ability 4 is present and ability 3
        // absent.
        data[7] = 16;
        assertTrue(Unit.hasAbility(data, (byte) 4));
        assertFalse(Unit.hasAbility(data, (byte) 3));
        // Ability 4 adds exactly 10 to calcActionPoints.
        int withBonus = Unit.calcActionPoints(data, low);
        data[7] = 0;
        assertEquals(withBonus - 10, Unit.calcActionPoints(data, low));
        // With bit 0 set, ability 0 succeeds about half the time, so 1000 checks must land between
        // 400 and 600.
        data[7] = 1;
        int hits = 0;
        for (int i = 0; i < 1000; i++) if (Unit.hasAbility(data, (byte) 0)) hits++;
        assertTrue(hits > 400 && hits < 600);
    }

    @Test
    public void moveNeedsMoreThanTwentyAndAttackMoreThanFortyPoints()
    {
        BattleScreen b = level();
        // buildMoveOptions lists command ids: move (0) needs more than 20 action points, and
        // attack (1) more than 40.
        Unit archer = b.findUnitAt(5, 10, (byte) -1, (byte) 1);
        b.activeUnit = archer;
        archer.actionPoints = 20;
        assertEquals(-1, BattleTest.indexOf(b.buildMoveOptions(archer), 0));
        archer.actionPoints = 21;
        assertEquals(0, b.buildMoveOptions(archer)[0]);
        archer.actionPoints = 40;
        assertEquals(-1, BattleTest.indexOf(b.buildMoveOptions(archer), 1));
        archer.actionPoints = 41;
        assertEquals(1, b.buildMoveOptions(archer)[1]);
        // With both speed and action points at 0, only command 5 remains, the end command
        // BattleTest.endPlayerPhase uses.
        archer.speed = 0;
        archer.actionPoints = 0;
        assertArrayEquals(new byte[] {5}, b.buildMoveOptions(archer));
    }

    @Test
    public void enemyCopyOfAUnitImageHasItsRedSwappedForBlue() throws Exception
    {
        level();
        // patchPng with 2 rewrites the raw PNG bytes in place for the enemy copy, and the result
        // must still decode at the original width.
        byte[] png = GameCanvas.readPngBytes("UnitClose");
        GameCanvas.patchPng(png, 2);
        Image image = Image.createImage(png, 0, png.length);
        assertEquals(Image.createImage("/UnitClose.png").getWidth(), image.getWidth());
        // Walks the chunks after the 8-byte signature: a 4-byte length, then type plus data, then
        // a CRC-32 over type and data that must still match after patching.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
        boolean blue = false, red = false;
        while (true)
        {
            int length = in.readInt();
            byte[] typeAndData = new byte[4 + length];
            in.readFully(typeAndData);
            CRC32 crc = new CRC32();
            crc.update(typeAndData);
            assertEquals(crc.getValue(), in.readInt() & 0xffffffffL);
            // Palette entries are three bytes each; the patched palette must hold 24,20,200 and no
            // entry equal to 204,0,0.
            if (new String(typeAndData, 0, 4).equals("PLTE"))
                for (int i = 4; i < typeAndData.length; i += 3)
                {
                    int r = typeAndData[i] & 255, g = typeAndData[i + 1] & 255, c = typeAndData[i + 2] & 255;
                    red |= r == 204 && g == 0 && c == 0;
                    blue |= r == 24 && g == 20 && c == 200;
                }
            if (new String(typeAndData, 0, 4).equals("IEND")) break;
        }
        assertTrue(blue);
        assertFalse(red);
    }

    @Test
    public void mapCellsAndDiagonalScreenCellsInvertEachOther()
    {
        level();
        // Every map cell converted to its diagonal screen column and row and back returns the same
        // x and y.
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 15; y++)
            {
                byte col = BattleScreen.screenCol((byte) x, (byte) y), row = BattleScreen.screenRow((byte) x, (byte) y);
                assertEquals(x, BattleScreen.mapX(col, row));
                assertEquals(y, BattleScreen.mapY(col, row));
            }
        // Screen positions outside the map diamond give −1, such as column 14 row 1, the origin,
        // and row 30 for mapY.
        assertEquals(-1, BattleScreen.mapX(14, 1));
        assertEquals(-1, BattleScreen.mapX(0, 0));
        assertEquals(-1, BattleScreen.mapY(0, 30));
    }

    @Test
    public void viewScrollsHalfTheGapWithinOneTileAFrame()
    {
        BattleScreen b = level();
        // These are the offsets scrollViewTo heads for; points near the top left give 0.
        int targetX = b.targetViewX(700), targetY = b.targetViewY(300);
        assertEquals(176 - 29 * 24, targetX);
        assertEquals(162 - 29 * 12, targetY);
        assertEquals(0, b.targetViewX(10));
        assertEquals(0, b.targetViewY(90));
        // Each step moves half the remaining gap, at least 1 and at most one tile (24 across, 12
        // down). A gap of −100 moves −24, and a gap of −1 still moves −1. viewClamped is true only
        // on a frame that did not move.
        for (int i = 0; i < 60; i++)
        {
            int x = Game.intField(b, "viewX"), y = Game.intField(b, "viewY");
            b.scrollViewTo(700, 300);
            int dx = Game.intField(b, "viewX") - x, dy = Game.intField(b, "viewY") - y;
            int gapX = targetX - x, gapY = targetY - y;
            assertEquals(gapX == 0 ? 0 : Math.max(-24, Math.min(-1, gapX / 2)), dx);
            assertEquals(gapY == 0 ? 0 : Math.max(-12, Math.min(-1, gapY / 2)), dy);
            assertEquals(dx == 0 && dy == 0, b.viewClamped);
        }
        assertEquals(targetX, Game.intField(b, "viewX"));
        // Heading back to (0,0), one frame moves a full tile, 24 and 12, the other way.
        b.scrollViewTo(0, 0);
        assertEquals(targetX + 24, Game.intField(b, "viewX"));
        assertEquals(targetY + 12, Game.intField(b, "viewY"));
    }
}
