/**
 * On a separate thread, marks a new game and loads the map numbered currentLevel + 1.
 */
class ProgressBarLoader extends Thread
{

    private final BattleScreen battle;

    ProgressBarLoader(BattleScreen battle)
    {
        this.battle = battle;
    }

    public void run()
    {
        BattleScreen.newGame = true;
        battle.loadMap((byte)(BattleScreen.currentLevel + 1));
    }
}
