class MissionEventThread extends Thread
{

    private final BattleScreen battle;

    MissionEventThread(BattleScreen battle)
    {
        this.battle = battle;
    }

    /**
     * Opens the menu with text 1745 wrapped to 150 px and moves the cursor to the unit named by
     * the current mission's first entry. It then issues three track commands in this order.
     */
    public void run()
    {
        battle.storyActive = true;
        battle.menuLines = GameMenuScreen.wrapText(GameCanvas.readString(1745), 150, GameCanvas.smallFont, true);
        battle.screenState = 4;
        SpriteAnimation unit = battle.findUnitAt(-1, -1, BattleScreen.m_missionSet[battle.missionIndex][0], (byte)2);
        battle.moveCursorTo(unit.alignment, unit.blendMode);
        GameCanvas display = battle.display;
        GameCanvas display1 = battle.display;
        display.controlTrack((byte) 1, (byte) 5);
        GameCanvas display2 = battle.display;
        GameCanvas display3 = battle.display;
        display2.controlTrack((byte) 4, (byte) 1);
        GameCanvas display4 = battle.display;
        GameCanvas display5 = battle.display;
        display4.controlTrack((byte) 4, (byte) 2);
    }
}
