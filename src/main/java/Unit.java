/*
 * loadData must run first: it stores the BattleScreen in world and fills every static table from
 * UnitData.bin. create then writes the ability bits into data[7] and builds the unit, and the
 * constructor derives hp, attack, speed, action points, damage, armor, morale and attack range
 * from those tables and the stats array before adding the unit to world.units. On each frame,
 * update walks a moving unit through path in pixel steps, and paintUnit draws any floating damage
 * numbers and then the animation frame. computeReach and markReach flood the move map, findPath
 * follows it back, the range methods scan Manhattan diamonds, and resolveAttack applies a hit.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A battle unit: a sprite whose grid cell is cellX/cellY, with stats derived from the
 * static tables that loadData fills.
 */
public final class Unit extends SpriteAnimation
{

    byte aiType;

    public static final byte STATE_IDLE       = 0;
    public static final byte STATE_MOVING     = 1;
    public static final byte STATE_ATTACKING  = 2;
    public static final byte STATE_WAITING    = 3;
    public static final byte STATE_RETREATING = 4;

    public static final byte FLAG_ENGAGED = 0x10;
    public static final byte FLAG_HIDDEN = 0x08;

    /**
     * Cells to walk, each a byte[2] of {x, y}; update consumes them from pathIndex onward and sets
     * this field to null once the last one is reached.
     */
    public Vector path;
    /**
     * Shared BattleScreen set by loadData; the constructor, update and the reach and range methods
     * all read it, so loadData must run before any unit is built.
     */
    public static BattleScreen world;
    public byte moveCost;
    public byte defense;

    public byte direction;
    public byte side;
    /**
     * One of the STATE_ values; update acts only on MOVING and ATTACKING, and the value also picks
     * the animation sequence.
     */
    public byte mode;
    public static final byte DIR_UP = 0;
    public static final byte DIR_DOWN = 1;
    public static final byte DIR_LEFT = 2;
    public static final byte DIR_RIGHT = 3;
    /**
     * Index of the next path step; it rises only when the sprite lands exactly on a step, and it
     * is reset to 0 on arrival.
     */
    public byte pathIndex;
    public int stepCounter;

    public byte aiSteps;

    static byte maxAiSteps = 5;

    byte sightRange = 6;

    /**
     * Two bytes, the minimum and then the maximum Manhattan distance, which findTargets passes on
     * to findUnitsInRange.
     */
    byte[] attackRange;

    public static final byte TERRAIN_PLAIN = 0;
    public static final byte TERRAIN_ROAD  = 1;

    String name2;

    byte typeIndex;

    int maxHp;

    int hp;

    int armor;

    int damage;
    int morale;

    int maxActionPoints;
    int actionPoints;

    int baseSpeed;
    int speed;

    int maxAttack;

    /**
     * resolveAttack drains attack as well as hp, with maxAttack as the upper cap, so attack acts
     * as a second pool rather than a fixed stat.
     */
    int attack;

    public static final byte MOVE_FOOT  = 0;

    public static final byte MOVE_HORSE = 1;

    public static final byte MOVE_SCOUT = 7;

    public static final byte MOVE_WATER = 5;

    public static final byte MOVE_SIEGE  = 3;

    public static final byte MOVE_WHEEL = 2;

    public static final byte MOVE_SHIP = 4;

    public static final byte MOVE_MAGIC  = 6;

    /**
     * Descriptor read by position: [1] unit type (row in unitStats, sprite set and index into
     * stats), [2] row in unitMods and the stats fallback, [3] row in unitBonuses, [4] row in
     * unitRanges, [5] variant for the animation and the terrain row, [7] ability bits written by
     * create.
     */
    byte[] data;

    /**
     * Eight attribute values; the calc methods scale by stats[i] / 60, so 60 leaves a value as it
     * is and 30 halves it. [4] feeds armor and hit rate, [5] morale, [6] action points and [7]
     * speed.
     */
    byte[] stats;

    byte flashFrames = 9;

    int hpGain;
    int attackGain;


    byte[] buffs;

    public static final byte UNIT_INFANTRY = 0;

    public static final byte UNIT_CAVALRY = 1;


    public static final byte UNIT_ARCHER = 2;

    public static final byte UNIT_MAGE = 3;
    public static final byte UNIT_SIEGE = 3;

    /**
     * For each tile kind, three rows of three bytes, read first from the data file.
     */
    public static byte[][][] unitTiles;

    public static final byte KIND_GRASS    = 0;

    public static final byte KIND_FOREST   = 1;

    public static final byte KIND_HILL     = 2;

    public static final byte KIND_WATER    = 3;
    public static final byte KIND_ROAD     = 4;

    public static final byte KIND_CITY     = 5;
    public static final byte KIND_FORT     = 6;
    public static final byte KIND_BRIDGE   = 7;

    public static final byte KIND_MOUNTAIN = 6;

    /**
     * Seven columns per unit type: hp, attack, damage, armor, morale, speed and action points, in
     * the order the calc methods read them.
     */
    public static byte[][] unitStats;

    public static byte[][] unitCosts;

    public static final byte ELEM_FIRE  = 0;

    public static final byte ELEM_WATER = 1;

    public static final byte ELEM_WOOD  = 2;

    public static final byte ELEM_EARTH = 3;

    public static final byte ELEM_METAL = 4;

    public static final byte ELEM_LIGHT = 5;

    public static final byte ELEM_DARK  = 6;

    public static final byte ELEM_NONE  = 7;
    /**
     * Rows per unit type in unitTerrain: type 0 uses rows 0..4, type 1 rows 5..9 and type 2 rows
     * 10..12.
     */
    public static final byte BLOCK_SIZES[] = { 5, 5, 3 };

    /**
     * The row used is blockOffset(type) + variant; column 0 adds to damage, and columns 2 and 3
     * give the attack range.
     */
    public static byte[][] unitTerrain;

    public static final byte RANGE_NEAR = 0;

    public static final byte RANGE_MID = 1;

    public static final byte RANGE_FAR = 2;

    public static final byte RANGE_LONG = 3;

    public static final byte RANGE_SIEGE = 4;

    /**
     * For each unit type, a count read from the file and then that many four-byte entries.
     */
    public static byte[][][] unitWeapons;

    public static final byte SIDE_RED = 0;

    public static final byte SIDE_BLUE = 1;

    public static final byte SIDE_GREEN = 2;

    public static final byte SIDE_YELLOW = 3;

    public static final byte SIDE_WHITE = 4;

    public static final byte SIDE_BLACK = 5;

    public static final byte SIDE_GRAY = 6;
    public static final byte SIDE_NEUTRAL = 7;

    /**
     * Indexed by data[2]: column 0 adds to armor, column 1 adds to attack and column 2 sets the
     * hit rate in resolveAttack.
     */
    public static byte[][] unitMods;

    public static final byte RARITY_COMMON = 0;

    public static final byte RARITY_UNCOMMON = 1;

    public static final byte RARITY_RARE = 2;

    public static final byte RARITY_EPIC = 3;

    public static final byte RARITY_LEGEND = 4;

    /**
     * Indexed by data[3]; column 1 is added to both speed and action points.
     */
    public static byte[][] unitBonuses;

    public static final byte LEVEL_1 = 0;

    public static final byte LEVEL_2 = 1;

    public static final byte LEVEL_3 = 2;

    public static final byte LEVEL_4 = 3;

    public static final byte LEVEL_5 = 4;

    /**
     * Indexed by data[4]; column 1 is added to morale.
     */
    public static byte[][] unitRanges;

    public static final byte AI_IDLE = 0;

    public static final byte AI_PATROL = 1;

    public static final byte AI_ATTACK = 2;

    public static final byte AI_DEFEND = 3;

    public static final byte AI_RETREAT = 4;

    public static final byte AI_SUPPORT = 5;

    public static final byte AI_SCOUT = 6;

    public static final byte AI_GUARD = 7;

    public static final byte AI_ESCORT = 8;

    public static byte[][] unitBaseStats;

    /**
     * Has the same row count as unitBaseStats and is read after it; the constructor falls back to
     * row data[2] of this table when stats is null.
     */
    public static byte[][] unitBaseStatsAlt;

    public static byte[][] unitMoves;

    /**
     * Seven rows, one per ability bit: column 0 is a minimum for stats[type], columns 1 and 2 are
     * a stat index and its minimum, and columns 3 and 4 are another such pair; a minimum of 0
     * drops that test.
     */
    public static byte[][] abilityTable;

    public static final byte ATTR_STR = 0;

    public static final byte ATTR_AGI = 1;

    public static final byte ATTR_INT = 2;

    public static final byte ATTR_VIT = 3;

    public static final byte ATTR_LUK = 4;

    public static final byte ATTR_DEX = 5;

    public static final byte ATTR_SPD = 6;

    public static final byte ATTR_END = 7;
    /**
     * Bit i marks ability i; the seven bits add up to at most 127, which fits the byte in data[7].
     */
    public static final byte ABILITY_BITS[] = { 1, 2, 4, 8, 16, 32, 64 };

    public static final byte TEAM_0 = 0;

    public static final byte TEAM_1 = 1;

    public static final byte TEAM_2 = 2;

    public static final byte TEAM_3 = 3;

    public static final byte TEAM_4 = 4;

    public static final byte TEAM_5 = 5;

    public static final byte TEAM_6 = 6;
    public static final byte TEAM_7 = 7;

    public Unit(SpriteAnimation loader, byte[] data, byte[] stats, byte cellX,
                 byte cellY, String name2)
    {
        super(loader);
        this.data = data;
        aiSteps = 0;
        // A null stats array falls back to the unitBaseStatsAlt row chosen by data[2].
        if (stats == null)
            this.stats = unitBaseStatsAlt[this.data[2]];
        else
            this.stats = stats;
        // setMode reads data[5] and direction, so data must be stored first; direction is still 0
        // at this point, and create sets it afterwards.
        setMode((byte) 0);
        cellPos = new byte[2];
        super.setCell(cellX, cellY);
        this.cellX = cellX;
        this.cellY = cellY;
        this.name2 = name2;
        // The calc methods get the caller's data but this.stats, so the fallback row applies to
        // them as well.
        hp = calcMaxHp(data, this.stats);
        attack = calcAttack(data, this.stats);
        speed = calcSpeed(data, this.stats);
        actionPoints = calcActionPoints(data, this.stats);
        damage = calcDamage(data, this.stats);
        armor = calcArmor(data, this.stats);
        morale = calcMorale(data, this.stats);
        attackRange = calcAttackRange(data, this.stats);
        // The max values are copied from the values just computed, so a new unit starts at full
        // strength.
        baseSpeed = speed;
        maxHp = hp;
        maxAttack = attack;
        maxActionPoints = actionPoints;
        // Registers the unit in the world list; removeFromWorld is the inverse.
        world.units.addElement(this);
    }

    public void update()
    {
        switch (mode)
        {
        case STATE_MOVING:
            // Past the last step: go idle, snap cellX/cellY from the pixel position, clear the
            // move state and hand control back to the battle.
            if (pathIndex >= path.size())
            {
                mode = 0;
                setMode((byte) 0);
                // Screen tiles are 24 px wide and 12 px high; pixel (48, 36) gives tile (2, 3),
                // which mapX and mapY turn back into a map cell.
                byte tileX = (byte) (pixelX / 24);
                byte tileY = (byte) (pixelY / 12);
                cellX = BattleScreen.mapX(tileX, tileY);
                cellY = BattleScreen.mapY(tileX, tileY);
                path = null;
                // Resets the battle's move state and moves its step counter to 11 once the walk is
                // over.
                world.moveUnit = null;
                world.battleStep = 11;
                world.fillMoveCost(world.m_MoveList, 0);
                pathIndex = 0;
                break;
            }
            byte step[] = (byte[]) path.elementAt(pathIndex);
            // Target pixels for the step: y is (x + y) * 12, so cell (3, 2) gives 60, and x is
            // screenCol times 24.
            int targetY = (step[1] + step[0]) * 12;
            int targetX = BattleScreen.screenCol(step[0], step[1]) * 24;
            direction = pickFacing(this, step[0], step[1]);
            if (++stepCounter >= 1)
                stepCounter = 0;
            // The sprite moves 8 px a frame across and 4 px up or down; targets are multiples of
            // 24 and 12, so from a grid-aligned start it lands on them exactly.
            if (targetX < pixelX)
                pixelX -= 8;
            else
            if (targetX > pixelX)
                pixelX += 8;
            if (targetY < pixelY)
                pixelY -= 4;
            else
            if (targetY > pixelY)
                pixelY += 4;
            // Only an exact landing records the new cell, calls unmarkRevealed for it and advances
            // to the next step.
            if (pixelX == targetX && pixelY == targetY)
            {
                cellX = step[0];
                cellY = step[1];
                world.unmarkRevealed(cellX, cellY);
                pathIndex++;
            }
            break;

        case STATE_ATTACKING:
            // Waits for the animation's finished flag, which setMode clears, before going idle and
            // spawning the effect.
            if (finished)
            {
                setMode((byte) 0);
                world.spawnEffect(this);
            }
            break;
        }
        // Runs in every mode, which keeps the sprite position in step with pixelX/pixelY.
        super.setPosition(pixelX, pixelY);
    }

    public void render(Graphics graphics, int dx, int dy)
    {
        paintUnit(graphics, pixelX + dx, pixelY + dy);
    }

    /**
     * Returns 0..3 chosen by the larger axis difference. The four tests overlap where tx equals
     * cellX or ty equals cellY, and a later match overrides an earlier one. From (2,2),
     * target (5,3) gives 1 and (2,2) itself gives 2.
     */
    public static byte pickFacing(Unit unit, byte tx, byte ty)
    {
        // The four tests together cover every pair of cells, so this starting value is always
        // replaced.
        byte facing = unit.direction;
        if (unit.cellX <= tx && unit.cellY <= ty)
            if (tx - unit.cellX > ty - unit.cellY)
                facing = 1;
            else
                facing = 2;
        if (unit.cellX > tx && unit.cellY > ty)
            if (unit.cellX - tx > unit.cellY - ty)
                facing = 3;
            else
                facing = 0;
        if (unit.cellX >= tx && unit.cellY <= ty)
            if (unit.cellX - tx > ty - unit.cellY)
                facing = 3;
            else
                facing = 2;
        if (unit.cellX <= tx && unit.cellY > ty)
            if (tx - unit.cellX > unit.cellY - ty)
                facing = 1;
            else
                facing = 0;
        return facing;
    }

    // Builds the path from (targetX, targetY) to (x, y) by following the neighbour
    // with the highest value in the move cost map.
    public final Vector findPath(int targetX, int targetY, int x, int y)
    {
        try
        {
            Vector result = null;
            byte step[] = {
                (byte) x, (byte) y
            };
            // Base case: the walk has reached the target, which becomes the first element of the
            // result.
            if (targetX == x && targetY == y)
            {
                Vector single;
                (single = new Vector()).addElement(step);
                return single;
            }
            // Neighbours outside the map stay 0, so any in-map neighbour with a higher value wins
            // over them.
            byte up = 0;
            byte down = 0;
            byte left = 0;
            byte right = 0;
            if (y > 0)
                up = world.m_MoveList[y - 1][x];
            if (y < world.mapHeight - 1)
                down = world.m_MoveList[y + 1][x];
            if (x > 0)
                left = world.m_MoveList[y][x - 1];
            if (x < world.mapWidth - 1)
                right = world.m_MoveList[y][x + 1];
            int max;
            // Ties go to up, then down, then left, then right. The recursion depth equals the path
            // length.
            if ((max = Math.max(Math.max(up, down), Math.max(left, right))) == up)
                result = findPath(targetX, targetY, x, y - 1);
            else
            if (max == down)
                result = findPath(targetX, targetY, x, y + 1);
            else
            if (max == left)
                result = findPath(targetX, targetY, x - 1, y);
            else
            if (max == right)
                result = findPath(targetX, targetY, x + 1, y);
            // Appending after the recursive call puts the target first and (x, y) last: going to
            // target (0, 0) from (0, 2) gives (0,0), (0,1), (0,2).
            result.addElement(step);
            return result;
        }
        catch (Exception ex)
        {
            // Any exception is printed and the method returns null, so callers never get a partial
            // path.
            System.out.println("erro");
            ex.printStackTrace();
        }
        return null;
    }

    public final void removeFromWorld()
    {
        world.units.removeElement(this);
    }

    public void setMode(byte mode)
    {
        finished = false;
        this.mode = mode;
        // Mode 1, direction 3 and variant 2 give 4 + 3 + 32 = 39; encodeState uses the same
        // layout.
        super.setSequence((byte) (this.mode * 4 + direction + data[5] * 16));
    }

    /**
     * Each mode takes four slots, one per direction, and each variant takes sixteen, so a variant
     * holds four modes.
     */
    public static byte encodeState(byte mode, byte direction, byte variant)
    {
        return (byte) (mode * 4 + direction + variant * 16);
    }

    public void paintUnit(Graphics graphics, int x, int y)
    {
        // hpGain and attackGain hold the negated losses from resolveAttack. The numbers rise 2 px
        // per frame, the second 10 px above the first, and stop once flashFrames reaches 8. The
        // initial value of 9 keeps them hidden.
        if (flashFrames < 8)
        {
            int firstY = y - 30 - flashFrames * 2;
            GameCanvas.drawNumber(graphics, hpGain, x, firstY, LoadingScreen.numberSprite, true);
            int secondY = y - 30 - 10 - flashFrames * 2;
            GameCanvas.drawNumber(graphics, attackGain, x, secondY, LoadingScreen.numberSprite, true);
            flashFrames++;
        }
        // Setting sequence directly on every paint picks up direction changes without going
        // through setMode, so finished is not cleared here.
        sequence = encodeState(mode, direction, data[5]);
        super.drawFrame(graphics, x, y);
    }

    public static final Unit create(byte[] data, byte[] stats, byte cellX, byte cellY,
                                     byte direction, byte imageIndex, byte aiType, byte typeIndex)
    {
        // This must run before the constructor, because calcActionPoints reads data[7] through hasAbility.
        // It also writes into the caller's data array.
        data[7] = computeAbilities(data, stats);
        // The sprite template comes from m_UnitAniArr by unit type, and the name is a fixed
        // string.
        Unit unit = new Unit(BattleScreen.m_UnitAniArr[data[1]], data, stats, cellX, cellY, "\u54C8\u54C8");
        unit.buffs = new byte[7];
        unit.imageIndex = imageIndex;
        unit.direction = direction;
        // The team is taken from imageIndex; findUnitsInRange compares it to tell enemies from
        // allies.
        unit.side = imageIndex;
        unit.aiType = aiType;
        unit.typeIndex = typeIndex;
        return unit;
    }

    public final void computeReach(byte reach[][])
    {
        // Move points are actionPoints/20 + 1, so 60 gives 4. The -1 lets the first step go in all
        // four directions.
        markReach(reach, cellX, cellY, (byte) (actionPoints / 20 + 1), -1, data[1], side, 
                false);
    }

    // Spreads the remaining move points over the reach map; skipDir is the direction the step came from.
    public static final boolean markReach(byte reach[][], int x, int y, int remaining, int skipDir, byte unitType, byte unitSide, boolean checkUnits)
    {
        // A cell is entered again only with more points than it already holds, so it keeps its
        // best value and the recursion ends. With 3 points on open ground the start holds 3, its
        // neighbours 2 and the next ring 1.
        if (remaining > reach[y][x])
        {
            reach[y][x] = (byte) remaining;
            // With checkUnits set, reaching a cell with no unit returns true at once, and that
            // true passes up through every branch to stop the search; with checkUnits unset the
            // method always returns false.
            if (checkUnits && world.findUnitAt(x, y, (byte) -1, (byte) 1) == null)
                return true;
            int costUp;
            // terrainCost does the out-of-map check, and its 10000 or 1000 makes any remaining
            // count below 1000 negative, so reach is never indexed off the map or past a blocked
            // cell. The codes 1, 2, 4 and 8 block up, down, left and right, and each call passes
            // the code opposite to its step so the child does not step straight back.
            if (skipDir != 1 && (costUp = remaining - terrainCost(x, y - 1, unitType, unitSide)) >= 0 && markReach(reach, x, y - 1, costUp, 2, unitType, unitSide, checkUnits) && checkUnits)
                return true;
            int costDown;
            if (skipDir != 2 && (costDown = remaining - terrainCost(x, y + 1, unitType, unitSide)) >= 0 && markReach(reach, x, y + 1, costDown, 1, unitType, unitSide, checkUnits) && checkUnits)
                return true;
            int costLeft;
            if (skipDir != 4 && (costLeft = remaining - terrainCost(x - 1, y, unitType, unitSide)) >= 0 && markReach(reach, x - 1, y, costLeft, 8, unitType, unitSide, checkUnits) && checkUnits)
                return true;
            int costRight;
            return skipDir != 8 && (costRight = remaining - terrainCost(x + 1, y, unitType, unitSide)) >= 0 && markReach(reach, x + 1, y, costRight, 4, unitType, unitSide, checkUnits) && checkUnits;
        }
        return false;
    }

    /**
     * Any unit blocks a cell whatever its side, and so does a cell whose mapData exceeds fogPlane;
     * every other in-map cell costs 1.
     */
    public static final int terrainCost(int x, int y, byte unitType, byte unitSide)
    {
        if (x < 0 || y < 0 || x >= world.mapWidth || y >= world.mapHeight)
            return 10000;
        Unit unit;
        if ((unit = world.findUnitAt(x, y, (byte) -1, (byte) 1)) != null)
            return 1000;
        if (BattleScreen.mapData[y][x] > BattleScreen.fogPlane)
            return 1000;
        return 1;
    }

    /**
     * Writes 127, the largest byte value, into every cell whose Manhattan distance from (x, y)
     * lies between minRange and radius, clipped to the map; radius 2 with minRange 1 marks 12
     * cells.
     */
    public static final void markRadius(byte reach[][], int x, int y, byte radius, byte minRange)
    {
        byte rad = radius;
        byte minDist = minRange;
        int minX;
        if ((minX = x - rad) < 0)
            minX = 0;
        int minY;
        if ((minY = y - rad) < 0)
            minY = 0;
        int maxX;
        if ((maxX = x + rad) >= world.mapWidth)
            maxX = world.mapWidth - 1;
        int maxY;
        if ((maxY = y + rad) >= world.mapHeight)
            maxY = world.mapHeight - 1;
        for (int row = minY; row <= maxY; row++)
        {
            for (int col = minX; col <= maxX; col++)
            {
                int dist = Math.abs(row - y) + Math.abs(col - x);
                if (dist >= minDist && dist <= rad)
                    reach[row][col] = 127;
            }

        }

        // Then prints the whole map to standard output, one comma-separated row per line.
        for (int row = 0; row < reach.length; row++)
        {
            for (int col = 0; col < reach[row].length; col++)
                System.out.print(reach[row][col] + ",");

            System.out.println();
        }

    }

    public static final void loadData(BattleScreen battleScreen)
    {
        world = battleScreen;
        try
        {
            // The sections must be read in this order. Each count is a single signed byte, so a
            // section can hold at most 127 rows.
            DataInputStream stream = new DataInputStream(GameCanvas.openResource("UnitData.bin"));
            byte unitTileCount = stream.readByte();
            unitTiles = new byte[unitTileCount][3][3];
            for (int i = 0; i < unitTileCount; i++)
            {
                for (int j = 0; j < unitTiles[i].length; j++)
                    stream.readFully(unitTiles[i][j]);

            }

            // unitCount sizes unitStats, unitCosts and unitWeapons alike.
            byte unitCount = stream.readByte();
            unitStats = new byte[unitCount][7];
            for (int i = 0; i < unitCount; i++)
                stream.readFully(unitStats[i]);

            unitCosts = new byte[unitCount][6];
            for (int i = 0; i < unitCount; i++)
                stream.readFully(unitCosts[i]);

            byte terrainCount = stream.readByte();
            // The row count and then the row length, one byte each, followed by the rows.
            unitTerrain = new byte[terrainCount][stream.readByte()];
            for (int i = 0; i < terrainCount; i++)
                stream.readFully(unitTerrain[i]);

            unitWeapons = new byte[unitCount][][];
            for (int i = 0; i < unitCount; i++)
            {
                byte weaponCount = stream.readByte();
                unitWeapons[i] = new byte[weaponCount][4];
                for (int j = 0; j < weaponCount; j++)
                    stream.readFully(unitWeapons[i][j]);

            }

            byte modCount = stream.readByte();
            unitMods = new byte[modCount][7];
            for (int i = 0; i < modCount; i++)
                stream.readFully(unitMods[i]);

            byte bonusCount = stream.readByte();
            unitBonuses = new byte[bonusCount][4];
            for (int i = 0; i < bonusCount; i++)
                stream.readFully(unitBonuses[i]);

            byte rangeCount = stream.readByte();
            unitRanges = new byte[rangeCount][4];
            for (int i = 0; i < rangeCount; i++)
                stream.readFully(unitRanges[i]);

            byte baseStatCount = stream.readByte();
            unitBaseStats = new byte[baseStatCount][8];
            unitBaseStatsAlt = new byte[baseStatCount][8];
            for (int i = 0; i < baseStatCount; i++)
                stream.readFully(unitBaseStats[i]);

            for (int i = 0; i < baseStatCount; i++)
                stream.readFully(unitBaseStatsAlt[i]);

            byte moveCount = stream.readByte();
            unitMoves = new byte[moveCount][8];
            for (int i = 0; i < moveCount; i++)
                stream.readFully(unitMoves[i]);

            // Always seven rows, one per ability bit, with a width read from the file.
            abilityTable = new byte[7][stream.readByte()];
            for (int i = 0; i < abilityTable.length; i++)
                stream.readFully(abilityTable[i]);

            stream.close();
        }
        catch (IOException ex)
        {
            // Only IOException is caught; tables read before the failure keep their new contents,
            // and world is already set.
            ex.printStackTrace();
        }
    }

    public final Unit[] findTargets(int x, int y, byte filter)
    {
        // attackRange holds the min and max range taken from calcAttackRange.
        return findUnitsInRange(x, y, attackRange[0], attackRange[1], filter);
    }

    // filter: 0 = enemies, 1 = allies, 2 = any unit
    public final Unit[] findUnitsInRange(int centerX, int centerY, int minRange, int maxRange, byte filter)
    {
        try
        {
            // Scans the map-clipped square around the centre in row-major order and keeps cells
            // whose Manhattan distance lies in minRange..maxRange; centre (5, 5) with range 1..2
            // yields 12 candidate cells.
            Vector found = new Vector();
            int minX;
            if ((minX = centerX - maxRange) < 0)
                minX = 0;
            int minY;
            if ((minY = centerY - maxRange) < 0)
                minY = 0;
            int maxX;
            if ((maxX = centerX + maxRange) >= world.mapWidth)
                maxX = world.mapWidth - 1;
            int maxY;
            if ((maxY = centerY + maxRange) >= world.mapHeight)
                maxY = world.mapHeight - 1;
            for (int row = minY; row <= maxY; row++)
            {
                for (int col = minX; col <= maxX; col++)
                {
                    int dist;
                    if ((dist = Math.abs(row - centerY) + Math.abs(col - centerX)) < minRange || dist > maxRange)
                        continue;
                    Unit unit;
                    // A filter-0 cell with no unit falls through to the other branch, where the
                    // filter 1 and 2 tests fail, so nothing is added.
                    if (filter == 0 && (unit = world.findUnitAt(col, row, (byte) -1, (byte) 1)) != null)
                    {
                        if (unit.side != side)
                            found.addElement(unit);
                    } else
                    {
                        Unit ally;
                        if (filter == 1 && (ally = world.findUnitAt(col, row, (byte) -1, (byte) 1)) != null && ally.side == side)
                            found.addElement(ally);
                        Unit anyUnit;
                        if (filter == 2 && (anyUnit = world.findUnitAt(col, row, (byte) -1, (byte) 1)) != null)
                            found.addElement(anyUnit);
                    }
                }

            }

            // An empty array means no match; null is returned only after an exception.
            Unit units[] = new Unit[found.size()];
            found.copyInto(units);
            return units;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * hp is ten times column 0 with no attribute scaling, so 12 gives 120.
     */
    public static int calcMaxHp(byte data[], byte stats[])
    {
        return unitStats[data[1]][0] * 10;
    }

    /**
     * Ten times column 1 plus the unitMods bonus, also unscaled; 8 and 5 give 85.
     */
    public static int calcAttack(byte data[], byte stats[])
    {
        return unitStats[data[1]][1] * 10 + unitMods[data[2]][1];
    }

    /**
     * Base plus bonus, scaled by stats[7] / 60 with integer division: (8 + 2) * 45 / 60 gives 7.
     */
    public static int calcSpeed(byte data[], byte stats[])
    {
        return (unitStats[data[1]][5] + unitBonuses[data[3]][1]) * stats[7] / 60;
    }

    /**
     * The attribute used is stats[type], so each unit type draws on a different stat. Column 2 at
     * 5 and terrain column 0 at 3 give (50 + 30) * 60 / 60 = 80.
     */
    public static int calcDamage(byte data[], byte stats[])
    {
        return (unitStats[data[1]][2] * 10 + unitTerrain[blockOffset(data[1]) + data[5]][0] * 10) * stats[data[1]] / 60;
    }

    /**
     * Scaled by stats[4], the same attribute that resolveAttack uses for the defender's hit rate.
     */
    public static int calcArmor(byte data[], byte stats[])
    {
        return (unitStats[data[1]][3] + unitMods[data[2]][0]) * stats[4] / 60;
    }

    public static int calcMorale(byte data[], byte stats[])
    {
        return (unitStats[data[1]][4] + unitRanges[data[4]][1]) * stats[5] / 60;
    }

    public static int calcActionPoints(byte data[], byte stats[])
    {
        int bonus = 0;
        // hasAbility always honours ability 4, so it adds a flat 10 before scaling: (50 + 5 + 10)
        // * 60 / 60 = 65, which computeReach turns into 65 / 20 + 1 = 4 move points.
        if (hasAbility(data, (byte) 4))
            bonus = 10;
        return (unitStats[data[1]][6] + unitBonuses[data[3]][1] + bonus) * stats[6] / 60;
    }

    /**
     * Reads the same terrain row as calcDamage; column 2 is the minimum and column 3 the maximum
     * range.
     */
    public static byte[] calcAttackRange(byte data[], byte stats[])
    {
        byte cell[] = new byte[2];
        cell[0] = unitTerrain[blockOffset(data[1]) + data[5]][2];
        cell[1] = unitTerrain[blockOffset(data[1]) + data[5]][3];
        return cell;
    }

    public static void resolveAttack(Unit attacker, Unit defender)
    {
        int extra = 0;
        // extra is 0, so the last factor is 1; the random 95..105 percent spread is applied with
        // integer division.
        int base = (attacker.damage - defender.armor) * GameCanvas.randomRange(95, 105) / 100 * (1 + extra / 100);
        // Hit rate in percent, from the attacker's unitMods column 2 and the defender's stats[4],
        // capped at 100.
        int hitRate = unitMods[attacker.data[2]][2] * defender.stats[4] / 66;
        if (hitRate > 100)
            hitRate = 100;
        if (GameCanvas.debugMode)
            base = 600;
        // The hit is split: dealt comes out of attack, at most what the defender has, and the rest
        // comes out of hp. Damage 100, armor 40, a roll of 100 and hit rate 50 give base 60, dealt
        // 30 and hpLoss 30.
        int dealt = base * hitRate / 100;
        if (defender.attack < dealt)
            dealt = defender.attack;
        int hpLoss = base - dealt;
        // These caps act when the subtraction would raise hp or attack past its maximum, as
        // happens when armor exceeds damage and base goes negative. No cap applies below zero.
        if (defender.hp - hpLoss > defender.maxHp)
            hpLoss = defender.hp - defender.maxHp;
        if (defender.attack - dealt > defender.maxAttack)
            dealt = defender.attack - defender.maxAttack;
        System.out.println(hpLoss + "|" + dealt);
        defender.hp -= hpLoss;
        defender.attack -= dealt;
        defender.hpGain = -hpLoss;
        defender.attackGain = -dealt;
        // Each attack costs the attacker 40 action points, whatever the result.
        attacker.actionPoints -= 40;
    }

    /**
     * Sums BLOCK_SIZES up to index type: 0 gives 0, 1 gives 5, 2 gives 10, and any other value
     * runs through the whole array and gives 13.
     */
    public static byte blockOffset(byte type)
    {
        int offset = 0;
        for (int i = 0; i < BLOCK_SIZES.length && i != type; i++)
            offset += BLOCK_SIZES[i];

        return (byte)offset;
    }

    public static byte computeAbilities(byte data[], byte stats[])
    {
        byte abilities = 0;
        // Each row can require up to three stat minimums, and every non-zero one must hold for its
        // bit to be added. Each bit is added at most once, so the sum equals a bitwise OR.
        for (int i = 0; i < abilityTable.length; i++)
            if ((abilityTable[i][0] == 0 || stats[data[1]] >= abilityTable[i][0]) && (abilityTable[i][2] == 0 || stats[abilityTable[i][1]] >= abilityTable[i][2]) && (abilityTable[i][4] == 0 || stats[abilityTable[i][3]] >= abilityTable[i][4]))
                abilities += ABILITY_BITS[i];

        return abilities;
    }

    // Abilities 0 and 6 only trigger by chance.
    public static boolean hasAbility(byte data[], byte ability)
    {
        // The mask leaves either 0 or the single bit, and 0 falls through to false. Ability 0
        // succeeds half the time and ability 6 one time in five, rolled afresh on each call, so
        // two calls for the same unit can disagree.
        switch (data[7] & ABILITY_BITS[ability])
        {
        case 2 :
        case 4 :
        case 8 :
        case 16 :
        case 32 :
            return true;

        case 1 :
            if (GameCanvas.chance(50))
                return true;
            break;

        case 64 :
            if (GameCanvas.chance(20))
                return true;
            break;
        }
        return false;
    }
}
