/**
 * On a separate thread, switches the battle into its scrolling story state: wraps text 1745 into
 * 150 px lines, moves the cursor to the unit found for the current mission's first entry, then
 * sends three track commands to the display.
 */
class MissionEventThread extends Thread
{

    private final BattleScreen battle;

    MissionEventThread(BattleScreen battle)
    {
        this.battle = battle;
    }

    public void run()
    {
        battle.storyActive = true;
        battle.menuLines = GameMenuScreen.wrapText(GameCanvas.readString(1745), 150, GameCanvas.smallFont, true);
        battle.screenState = BattleScreen.STATE_SCROLLING;
        SpriteAnimation unit = battle.findUnitAt(-1, -1, BattleScreen.m_missionSet[battle.missionIndex][0], (byte)2);
        battle.moveCursorTo(unit.cellX, unit.cellY);
        battle.display.controlTrack((byte) 1, (byte) 5);
        battle.display.controlTrack((byte) 4, (byte) 1);
        battle.display.controlTrack((byte) 4, (byte) 2);
    }
}
