class BattleScreen$2 extends Thread
{

    private final BattleScreen battle;

    BattleScreen$2(BattleScreen battle)
    {
        this.battle = battle;
    }

    public void run()
    {
        // The flag is set before loading starts, so it is already true while loadMap runs.
        BattleScreen.mapLoaded = true;
        battle.loadMap((byte)(BattleScreen.chapter + 1));
    }
}
