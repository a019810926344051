/*
 * Runs one tactical battle on a diamond-projected tile map: it loads a level's terrain and spawns,
 * reads keys in the player's phase, plans enemy moves, scripts per-level story and reinforcements,
 * and saves or restores the battle in a record store. Each frame paint adds 50 to gameTime, runs
 * updateMission, then updateUnitState or updateBattleStep, then updateEffects, while update draws
 * the map and bottom panel. The methods share one state machine (screenState, turnPhase,
 * battleStep, beatBackStep, subState), the unit Vector, the cursor cell and m_MoveList, a grid
 * reused for move, attack and skill ranges.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Extends LoadingScreen; graphics, display, setProgress and drawProgress come from the superclass
 * chain, while the map, the unit sprites and the lookup tables read by the static helpers are
 * static here.
 */
public class BattleScreen
  extends LoadingScreen
{
  /**
   * The map view covers the top 176 by 162 pixels; the info panel is drawn from y = PANEL_OFFSET
   * down, and targetViewY centres on half of 162.
   */
  public static final int SCREEN_WIDTH = 176;
  public static final int PANEL_OFFSET = 162;
  public static final int POPUP_TOP = 48;
  public static final byte TURN_PLAYER = 0;
  public static final byte TURN_ENEMY = 1;
  /**
   * TURN_PLAYER or TURN_ENEMY; handleNextTurn flips it when one side has no unfinished unit left,
   * and passes the same value to showBanner, so 0 and 1 pick the two phase banners.
   */
  public byte turnPhase;
  /**
   * 0 while fighting, 1 after a won level other than level 8 (paint then loads the next level), 2
   * after a loss or the level-8 win (paint returns to the main menu once the banner expires).
   * updateMission stops checking win and loss once it reaches 2.
   */
  public byte m_MissionResult;
  public static final byte TILE_W = 24;
  public static final byte TILE_H = 12;
  /**
   * Chooses what update draws and which handler keyPressed calls; STATE_LOADING only shows
   * progress, STATE_SCROLLING is an active story dialogue.
   */
  public byte screenState;
  public static final byte STATE_LOADING = 0;
  public static final byte STATE_BATTLE = 1;
  public static final byte STATE_WAITING = 2;
  public static final byte STATE_MENU = 3;
  public static final byte STATE_SCROLLING = 4;
  /**
   * Values of battleStep. Several numbers match the AI_STEP constants below, because the player
   * and enemy phases reuse the same field with different handlers.
   */
  public static final byte STEP_MENU = 0;
  public static final byte STEP_NEXT_UNIT = 11;
  public static final byte STEP_CHOOSE = 1;
  public static final byte STEP_ATTACKING = 3;
  public static final byte STEP_SKILL = 4;
  public static final byte STEP_ITEM = 5;
  public static final byte STEP_TARGET = 6;
  public static final byte STEP_MOVE = 7;
  public static final byte STEP_CANCEL = 8;
  public static final byte STEP_BEAT_BACK = 12;
  public static final byte STEP_WAIT = 9;
  public static final byte STEP_END = 10;
  /**
   * Current step of the turn state machine; read by handleBattleKey and updateUnitState in the
   * player phase and by updateBattleStep in the enemy phase.
   */
  public byte battleStep;
  /**
   * Enemy sub-phase inside STEP_MOVE: 0 waits and then shows the reach, 1 waits and then starts
   * the walk, 2 is set once the path has started.
   */
  public byte subState;
  /**
   * Counterattack sequence run by handleBeatBack, entered from updateEffects after a hit effect
   * finishes.
   */
  public byte beatBackStep;
  public static final byte BEATBACK_CHECK = 0;
  public static final byte BEATBACK_SHOW_RANGE = 1;
  public static final byte BEATBACK_ATTACK = 2;
  public static final byte BEATBACK_END = 3;
  static final byte AI_STEP_MENU = 0;
  static final byte AI_STEP_NEXT_UNIT = 11;
  static final byte AI_STEP_ATTACKING = 3;
  static final byte AI_STEP_SKILL = 4;
  static final byte AI_STEP_ITEM = 5;
  static final byte AI_STEP_TARGET = 6;
  static final byte AI_STEP_MOVE = 7;
  static final byte AI_STEP_CANCEL = 8;
  static final byte AI_STEP_WAIT = 9;
  static final byte AI_STEP_END = 10;
  public SpriteAnimation m_mapBg;
  public SpriteAnimation m_effectAni;
  public SpriteAnimation m_cmdMenuAni;
  public SpriteAnimation m_pPanelAni;
  public SpriteAnimation m_pCursorAni;
  /**
   * Indexed by unit.data[1] in changeScreen; init loads the three entries in the order of the
   * UNIT_ constants.
   */
  public static SpriteAnimation[] m_UnitAniArr;
  public static final byte UNIT_CLOSE = 0;
  public static final byte UNIT_LONG = 1;
  public static final byte UNIT_SPECIAL = 2;
  /**
   * Pixel offset of the map origin on screen, zero or negative once the map is scrolled;
   * scrollViewTo eases it toward targetViewX and targetViewY each frame, and drawMap derives the
   * visible tiles from it.
   */
  private int viewX;
  private int viewY;
  /**
   * Cursor cell in map coordinates, x indexing columns and y rows of mapData and m_MoveList.
   */
  public int cursorTargetX;
  public int cursorTargetY;
  /**
   * Destination cell chosen by findAttackTarget for the enemy unit; copied to the cursor when the
   * walk starts in updateBattleStep.
   */
  public int aiTargetX;
  public int aiTargetY;
  /**
   * Start cell of the last player move, kept so that soft-right in handleBattleKey can return the
   * unit there while moveUndoable is set.
   */
  public byte moveStartX;
  public byte moveStartY;
  public boolean moveUndoable;
  /**
   * Number of m_MoveList steps spent by the last move; each step costs 20 action points, and the
   * undo refunds costMoving * 20.
   */
  public byte costMoving;
  /**
   * Set by showBanner; while true keyPressed drops input and paint skips unit updates until more
   * than 200 units of gameTime have passed.
   */
  public boolean messageShown = false;
  String bannerText;
  /**
   * Map size in cells as read from the map file; diagCols and diagRows are both derived from
   * mapHeight as mapHeight * 2 - 1 screen columns and rows.
   */
  public byte mapWidth;
  public byte mapHeight;
  public byte diagCols;
  public byte diagRows;
  /**
   * mapWidth - 1, shared by the static coordinate conversions screenCol, mapX and mapY.
   */
  static byte mapMaxX;
  static byte mapMaxY;
  /**
   * Terrain values below this are drawn in drawMap's ground pass, values at or above it in the
   * later pass together with units; findAttackTarget only considers cells whose value is at most
   * this. loadMap sets 15 or 41 depending on the tile set.
   */
  public static byte terrain_max;
  public static byte fogPlane;
  /**
   * True while the command menu for activeUnit is open; handleBattleKey then routes navigation to
   * commandIndex or skillIndex instead of the cursor.
   */
  boolean showPanel;
  /**
   * Screen position where drawMap last drew the cursor; drawMap runs earlier in the same update,
   * so drawCommandMenu reads this frame's value.
   */
  int cursorScreenX;
  int cursorScreenY;
  boolean skillMenuOpen;
  boolean skillAttack;
  /**
   * Terrain values indexed [y][x]; static and read as BattleScreen.mapData.
   */
  public static byte[][] mapData;
  /**
   * Range grid the size of mapData; drawMap outlines each cell above zero. For movement, the value
   * at the start cell minus the value at the destination is taken as the number of steps spent.
   */
  byte[][] m_MoveList;
  public byte[][] highlightMap;
  /**
   * Units on the map; updateEffects rebuilds it every frame with sortUnitsByPriority so drawMap
   * can walk it from the far end and draw back to front.
   */
  public Vector units;
  /**
   * Running hit effect animations; each finished one triggers the counterattack check in
   * updateEffects.
   */
  public Vector pendingEffects;
  public Vector eventList;
  /**
   * Wrapped lines of the current story text, shown two at a time from menuScroll.
   */
  public Vector menuLines;
  public Unit moveUnit;
  public Unit hoverUnit;
  /**
   * The unit whose action is being chosen or carried out; handleNextTurn replaces it with the next
   * unfinished unit of the same side.
   */
  public Unit activeUnit;
  /**
   * Candidates during STEP_TARGET; targetIndex selects one and the cursor follows it.
   */
  public Unit[] attackTargets;
  /**
   * attackerUnit and targetUnit describe the current exchange; handleBeatBack swaps them for a
   * counterattack and clears both when it ends.
   */
  public Unit attackerUnit;
  public Unit targetUnit;
  public Unit pendingTarget;
  public Unit[] unitPool;
  public boolean viewClamped = false;
  int mapPixelWidth;
  int mapPixelHeight;
  /**
   * Only its length of six is used, as the capacity of the scratch buffer in buildMoveOptions.
   */
  static byte[] actionOptions = {0, 1, 2, 3, 4, 5};
  /**
   * CMD_ values offered to activeUnit with CMD_END always last; commandIndex indexes it.
   */
  byte[] commandOptions;
  static final byte CMD_MOVE = 0;
  static final byte CMD_ATTACK = 1;
  static final byte CMD_SKILL = 2;
  static final byte CMD_EQUIP = 3;
  static final byte CMD_UPGRADE = 4;
  static final byte CMD_END = 5;
  byte[] skillOptions;
  static final byte SKILL_HEAVY_STRIKE = 0;
  static final byte SKILL_FIERCE_STRIKE = 1;
  static final byte SKILL_SATELLITE = 2;
  static final byte SKILL_PRECISION = 3;
  static final byte SKILL_ARMOR_20 = 4;
  static final byte SKILL_SPEED_UP = 5;
  static final byte SKILL_ARMOR_40 = 6;
  static final byte SKILL_CONFUSE = 7;
  static final byte SKILL_AREA_BUFF = 8;
  static final byte SKILL_AREA_SHIELD = 9;
  static final byte SKILL_STRIKE = 10;
  /**
   * Action point thresholds in buildMoveOptions: a command is offered only when points are
   * strictly greater, entry 0 for move, 1 for attack, 3 for equip.
   */
  static final byte[] ACTION_COSTS = {20, 40, 40, 30};
  /**
   * Indexed by CMD_ value, so the order must follow CMD_MOVE through CMD_END.
   */
  String[] commandNames = {GameCanvas.readString(0), GameCanvas.readString(10), GameCanvas.readString(20),
          GameCanvas.readString(30), "\u5347\u7ea7", GameCanvas.readString(40)};
  /**
   * Indexed by the skill code held in skillOptions; the eight entries cover codes 0 to 7.
   */
  String[] skillNames = {"\u91cd\u51fb \u653b\u51fb+15%", "\u731b\u51fb \u653b\u51fb+25%", "\u536b\u661f\u5b9a\u4f4d",
          "\u7cbe\u786e\u5236\u5bfc", "\u673a\u4f53\u673a\u7532+20%", "\u653b\u51fb\u9632\u5fa1\u901f\u5ea6+15%",
          "\u673a\u4f53\u673a\u7532+40%", "\u4f7f\u654c\u4eba\u6df7\u4e71"};
  /**
   * Indexed by unit.data[0] in blit, drawNormalPanel and drawScrollPanel, and by the speaker
   * column of m_missionSet.
   */
  String[] roleNames = {"\u5bd2\u67ab", "\u7f57\u683c", "\u98ce\u6708", "\u5170\u7279", "\u8389\u5a1c", "\u53f6\u6b46",
          "\u8d39\u96c5", "\u532a\u5175", "\u532a\u5175", "\u532a\u5175"};
  /**
   * Game clock advanced by 50 on every paint; markTime records when a timed step began, so a wait
   * of more than 100 ends on the third frame after the mark and more than 200 on the fifth.
   */
  long gameTime;
  long markTime;
  byte commandIndex;
  byte skillIndex;
  byte targetIndex;
  private static final byte RANGE_MOVE = 0;
  private static final byte RANGE_ATTACK = 1;
  private static final byte RANGE_SKILL = 2;
  /**
   * RANGE_MOVE, RANGE_ATTACK or RANGE_SKILL; drawRangeTile picks the outline colour from it.
   */
  byte rangeColor;
  /**
   * One row per unit type, passed to Unit.create; the first value of each row equals its row
   * index. Player spawns use rows 0 to 6 in order and enemySpawns name rows 7 to 9.
   */
  static byte[][] unitInfo = {{0, 1, 1, 1, 0, 1, 10, 1}, {1, 0, 2, 0, 0, 2, 10, 0}, {2, 0, 2, 0, 0, 2, 10, 1},
          {3, 1, 2, 0, 0, 1, 10, 0}, {4, 0, 4, 0, 0, 0, 10, 0}, {5, 1, 0, 0, 0, 0, 10, 2}, {6, 1, 1, 0, 0, 0, 10, 0},
          {7, 0, 2, 0, 0, 3, 0, 0}, {8, 1, 3, 0, 0, 0, 0, 0}, {9, 0, 4, 0, 0, 0, 0, 1}};
  /**
   * Passed to Unit.create together with the unitInfo row of the same type index.
   */
  public static byte[][] hitRates = {{95, 90, 90, 90, 95, 90, 95, 90}, {100, 100, 100, 100, 100, 100, 100, 100},
          {90, 60, 60, 90, 100, 80, 95, 75}, {70, 80, 80, 80, 90, 95, 90, 90}, {65, 70, 70, 80, 85, 95, 90, 85},
          {70, 95, 80, 80, 80, 70, 80, 95}, {70, 95, 80, 80, 80, 70, 80, 90}, {60, 85, 95, 80, 75, 65, 75, 100},
          {70, 85, 95, 80, 75, 65, 80, 95}, {100, 100, 100, 100, 100, 100, 100, 100},
          {100, 100, 100, 100, 100, 100, 100, 100}, {100, 100, 100, 100, 100, 100, 100, 100},
          {100, 100, 100, 100, 100, 100, 100, 100}, {100, 100, 100, 100, 100, 100, 100, 100}};
  public static int[][][] effectColors = {new int[0][], {{204, 0, 0}}, {{24, 20, 200}}};
  byte statusByte;
  /**
   * Starts at 1 and rises when the enemy side ends its phase; updateMission keys story and
   * reinforcement events to it.
   */
  byte turnNumber = 1;
  /**
   * True while a story dialogue runs; handleScrollKey clears it and updateMission then returns to
   * STATE_BATTLE.
   */
  boolean storyActive = false;
  /**
   * Index in menuLines of the first line shown; advances in steps of two.
   */
  int menuScroll;
  /**
   * Row of m_missionSet for the current speaker.
   */
  byte missionIndex;
  /**
   * Story flags: [0] turn-one story, [1] story at eventTurns[0], [2] victory story, [3] to [5] the
   * level-8 stories at eventTurns[1] to [3]. They are saved and reset to true when a level starts
   * or data is cleared.
   */
  boolean[] eventPending = {true, true, true, true, true, true};
  byte menuChoice;
  public static final byte MENU_CONTINUE = 0;
  public static final byte MENU_SAVE = 1;
  public static final byte MENU_SETTINGS = 2;
  public static final byte MENU_MAIN = 3;
  public String[] menuTexts = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
          "\u56de\u4e3b\u83dc\u5355"};
  /**
   * Speaker table for the current story: column 0 is a role number looked up with findUnitAt mode
   * 2, column 1 the menuScroll value at which the next row takes over. updateMission sets it to
   * null when a story ends.
   */
  static byte[][] m_missionSet;
  GameMenuScreen menu;
  final String saveName = "pandora";
  /**
   * Map rows read by loadGame; loadMap uses them instead of the map file when newGame is false.
   */
  byte[][] savedMap;
  /**
   * Text and remaining frames of the save result popup; keyPressed ignores keys while popupTimer
   * is above zero.
   */
  static String popupText = "";
  final byte MENU_W = 107;
  final byte MENU_H = 30;
  static final byte POPUP_TICKS = 10;
  static byte popupTimer = 0;
  String lastError = "normal";
  final byte ROW_HEIGHT = 12;
  /**
   * The first character of each name is shown as the level number and the rest as its title;
   * indexed by currentLevel - 1.
   */
  static final String[] LEVEL_NAMES = {"\u4e00\u5760\u673a", "\u4e8c\u8425\u6551", "\u4e09\u5077\u88ad", "\u56db\u64a4\u9000",
          "\u4e94\u8ffd\u51fb", "\u516d\u53cd\u653b", "\u4e03\u5947\u88ad", "\u516b\u7ec8\u7ae0"};
  //我方出生点：每3个为 x, y, 朝向
  final byte[][] playerSpawns = {{5, 10, 0, 8, 11, 0, 7, 10, 0}, {8, 6, 3, 7, 7, 3, 7, 4, 3, 10, 4, 3, 10, 8, 3},
          {2, 6, 1, 2, 2, 2, 2, 10, 1, 2, 12, 0, 1, 3, 2, 0, 2, 2, 0, 10, 0},
          {9, 3, 2, 12, 4, 2, 7, 1, 2, 6, 1, 2, 12, 1, 2, 9, 1, 2, 4, 1, 2},
          {2, 5, 2, 2, 8, 1, 4, 0, 2, 2, 3, 1, 2, 0, 2, 0, 8, 1, 3, 12, 0},
          {4, 6, 2, 12, 7, 2, 8, 3, 2, 12, 4, 2, 12, 1, 2, 8, 1, 2, 6, 1, 2},
          {10, 3, 2, 12, 5, 2, 9, 4, 2, 12, 3, 2, 11, 1, 2, 7, 1, 2, 2, 1, 2},
          {12, 7, 2, 7, 3, 2, 13, 10, 3, 3, 5, 2, 14, 6, 2, 14, 9, 3, 13, 1, 2}};
  //敌方出生点：每5个为 类型, x, y, 朝向, AI类型
  final byte[][] enemySpawns = {{7, 5, 7, 2, 0, 8, 7, 3, 2, 1, 8, 7, 6, 2, 1},
          {7, 3, 3, 3, 0, 8, 3, 7, 3, 1, 7, 5, 4, 1, 2, 8, 5, 7, 1, 3, 8, 3, 11, 3, 1},
          {7, 4, 6, 3, 0, 8, 6, 1, 2, 1, 7, 10, 1, 2, 2, 7, 6, 10, 0, 3, 8, 10, 10, 3, 0, 9, 10, 5, 3, 1, 7, 8, 7,
          0, 2}, {7, 1, 6, 1, 0, 7, 6, 11, 0, 1, 9, 9, 10, 0, 2},
          {7, 3, 2, 2, 0, 9, 5, 7, 3, 1, 7, 7, 7, 2, 2, 8, 7, 9, 3, 3, 7, 9, 11, 1, 0, 8, 9, 2, 2, 1, 8, 11, 3, 3,
          2, 8, 10, 6, 2, 3, 9, 11, 9, 3, 1},
          {7, 6, 5, 0, 0, 7, 4, 8, 0, 1, 8, 6, 11, 0, 2, 8, 9, 11, 0, 3, 7, 2, 9, 1, 0, 9, 11, 11, 0, 1},
          {7, 0, 5, 1, 0, 9, 1, 10, 0, 1, 8, 3, 7, 0, 2, 7, 3, 10, 0, 3, 8, 9, 11, 0, 0, 8, 5, 7, 0, 1, 7, 6, 5,
          0, 2, 9, 7, 9, 0, 3, 7, 9, 7, 0, 1},
          {7, 4, 9, 0, 0, 8, 10, 9, 0, 1, 8, 10, 12, 1, 2, 9, 7, 13, 0, 3, 7, 9, 7, 2, 0, 9, 9, 10, 0, 1}};
  /**
   * One-based level number, 1 to 8.
   */
  static byte currentLevel = 1;
  /**
   * When true, init loads unit data and loadMap reads terrain from the file and spawns units; when
   * false the terrain comes from savedMap and the units from loadGame.
   */
  static boolean newGame = false;
  /**
   * Frame counter wrapping from 20 back to 0; the next level loads only on a frame where it equals
   * TICK_PERIOD.
   */
  int tick = 0;
  final int TICK_PERIOD = 20;

  public BattleScreen() {}

  /**
   * Types: 0 player phase, 1 enemy phase, 3 mission won, 4 mission failed; any value other than 0,
   * 3 and 4 gets the enemy-phase text. markTime starts the display time that paint checks.
   */
  public void showBanner(byte bannerType)
  {
    markTime = gameTime;
    bannerText = bannerType == 0 ? "\u6211\u519b\u884c\u52a8\u5f00\u59cb" : "\u654c\u519b\u884c\u52a8\u5f00\u59cb";
    if (bannerType == 3) {
      bannerText = "\u4efb\u52a1\u5b8c\u6210\uff01\uff01\uff01";
      m_MissionResult = 1;
      // The final level has no next level, so its win is stored as 2 and paint returns to the main
      // menu.
      if (currentLevel == 8) {
        m_MissionResult = 2;
      }
    } else if (bannerType == 4) {
      bannerText = "\u4efb\u52a1\u5931\u8d25\uff01\uff01\uff01";
      m_MissionResult = 2;
    }
    messageShown = true;
  }

  /**
   * Dispatches keys by screenState; input is dropped while the save popup or a banner is showing.
   */
  public void keyPressed(int keyCode)
  {
    if (popupTimer > 0) {
      return;
    }
    if (messageShown) {
      return;
    }
    switch (screenState)
    {
      case STATE_BATTLE:
        handleBattleKey(keyCode);
        break;
      case STATE_MENU:
        handleMenuKey(keyCode);
        break;
      case STATE_SCROLLING:
        handleScrollKey(keyCode);
        break;
      default:
        break;
    }
  }

  /**
   * Story dialogue input: soft-right skips the rest, soft-left or fire advances two lines, and the
   * dialogue ends once fewer than three lines remain from menuScroll. Example with five lines: 0
   * goes to 2, 2 goes to 4, and at 4 the test 4 < 3 fails and the story closes.
   */
  public void handleScrollKey(int keyCode) {
    switch (keyCode)
    {
    case GameCanvas.keySoftRight:
      storyActive = false;
      break;
    case GameCanvas.keySoftLeft:
    case GameCanvas.keyFire:
      if (menuScroll < menuLines.size() - 2) {
        // Pages only turn after the view has settled on the speaker; earlier presses are ignored.
        if (viewClamped) {
          menuScroll += 2;
          // When the new first line is where the next speaker starts, move to that speaker's row
          // and put the cursor on their unit; if no such unit is on the map the exception is
          // ignored and the cursor stays put.
          if (menuScroll == m_missionSet[missionIndex][1] && missionIndex < m_missionSet.length - 1) {
            missionIndex++;
            try
            {
              Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
              moveCursorTo(speaker.cellX, speaker.cellY);
            }
            catch (Exception localException) {}
          }
        }
        break;
      }
      storyActive = false;
      break;
    default:
      break;
    }
  }

  /**
   * menuChoice is passed through GameCanvas.wrapIndex with a count of four before the key is
   * examined, so a confirm key acts on the updated choice.
   */
  public void handleMenuKey(int keyCode) {
    menuChoice = (byte) GameCanvas.wrapIndex(keyCode, menuChoice, 4, false, true, 1);
    switch (keyCode)
    {
    case GameCanvas.keySoftRight:
      screenState = STATE_BATTLE;
      break;
    case GameCanvas.keySoftLeft:
    case GameCanvas.keyFire:
      switch (menuChoice)
      {
      case MENU_CONTINUE:
        screenState = STATE_BATTLE;
        break;
      case MENU_SAVE:
        saveGame();
        break;
      // Hands the display to the menu screen's settings page, preselecting entry 0 when sound is
      // on and 1 otherwise.
      case MENU_SETTINGS:
        display.controlTrack(GameCanvas.currentTrack, (byte) 3);
        display.ready = true;
        display.menuScreen.settingIndex = GameMenuScreen.soundOn ? (byte) 0 : (byte) 1;
        display.currentScreen = display.menuScreen;
        display.menuScreen.state = 1;
        break;
      case MENU_MAIN:
        // Leaves the battle for the main menu; changeScreen case 0 clears the battle data.
        changeScreen((byte) 0);
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  //存档：关卡、回合、剧情标记、地图、单位、光标
  public void saveGame()
  {
    // The store is deleted and recreated so the battle is its only record; loadGame reads record
    // 1, the first id a new store hands out. A missing store makes the delete throw, which is
    // ignored.
    try
    {
      RecordStore.deleteRecordStore("pandora");
    }
    catch (Exception localException) {}
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("pandora", true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      // Record layout, read back in this exact order by loadGame: level, turn, six event flags,
      // map rows and columns, each map row, unit count, per-unit fields, then cursor pixel
      // position and cell. Counts are single bytes read back signed, so they round-trip only up to
      // 127.
      out.writeByte(currentLevel);
      out.writeByte(turnNumber);
      for (int i = 0; i < eventPending.length; i++) {
        out.writeBoolean(eventPending[i]);
      }
      out.writeByte(mapData.length);
      out.writeByte(mapData[0].length);
      for (int i = 0; i < mapData.length; i++) {
        out.write(mapData[i]);
      }
      out.writeByte(units.size());
      System.out.println("\u5355\u4f4d\u957f\u5ea6\uff1a " + units.size());
      for (int i = 0; i < units.size(); i++) {
        Unit unit = (Unit) units.elementAt(i);
        // Per unit: mode, cell, then speed, hp, attack and action points as ints, facing, finished
        // flag, side, AI type, type index, and the data array with its length first.
        out.writeByte(unit.mode);
        out.writeByte(unit.cellX);
        out.writeByte(unit.cellY);
        out.writeInt(unit.speed);
        out.writeInt(unit.hp);
        out.writeInt(unit.attack);
        out.writeInt(unit.actionPoints);
        out.writeByte(unit.direction);
        out.writeBoolean(unit.finished);
        out.writeByte(unit.side);
        out.writeByte(unit.aiType);
        out.writeByte(unit.typeIndex);
        out.writeByte(unit.data.length);
        for (int j = 0; j < unit.data.length; j++) {
          out.writeByte(unit.data[j]);
        }
      }
      // Cursor pixel position and cell go last; loadGame restores the cursor sprite and the
      // hovered unit from them.
      out.writeInt(m_pCursorAni.pixelX);
      out.writeInt(m_pCursorAni.pixelY);
      out.writeInt(cursorTargetX);
      out.writeInt(cursorTargetY);
      byte[] bytes = stream.toByteArray();
      out.close();
      stream.close();
      // The record is added only after every field is written, so a failure while writing leaves
      // the new store empty rather than holding part of a record.
      store.addRecord(bytes, 0, bytes.length);
      popupText = "\u6e38\u620f\u4fdd\u5b58\u6210\u529f\uff01";
      popupTimer = POPUP_TICKS;
      store.closeRecordStore();
    }
    catch (Exception localException)
    {
      // Any failure shows the failure popup; closing is still attempted, and a null store from a
      // failed open just throws into the empty catch.
      popupText = "\u6e38\u620f\u4fdd\u5b58\u5931\u8d25\uff01";
      popupTimer = POPUP_TICKS;
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
  }

  /**
   * Reads the record written by saveGame back into the fields and returns the saved level, or -1
   * on any failure; it does not set currentLevel itself.
   */
  public byte loadGame()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("pandora", false);
      ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
      DataInputStream in = new DataInputStream(stream);
      byte savedLevel = in.readByte();
      turnNumber = in.readByte();
      for (int i = 0; i < eventPending.length; i++) {
        eventPending[i] = in.readBoolean();
      }
      // Dimension expressions are evaluated left to right, so the first byte read, the saved row
      // count, becomes the outer length and matches mapData[height][width].
      savedMap = new byte[in.readByte()][in.readByte()];
      for (int i = 0; i < savedMap.length; i++) {
        in.read(savedMap[i]);
      }
      byte unitCount = in.readByte();
      System.out.println("\u5355\u4f4d\u957f\u5ea6\uff1a " + unitCount);
      units = new Vector();
      // Unit type data is loaded before the units are recreated with Unit.create.
      Unit.loadData(this);
      for (int i = 0; i < unitCount; i++) {
        byte savedState = in.readByte();
        byte cellX = in.readByte();
        byte cellY = in.readByte();
        int mp = in.readInt();
        int hp = in.readInt();
        int attack = in.readInt();
        int actionPoints = in.readInt();
        byte facing = in.readByte();
        boolean finished = in.readBoolean();
        byte side = in.readByte();
        byte aiType = in.readByte();
        byte typeIndex = in.readByte();
        byte[] data = new byte[in.readByte()];
        for (int j = 0; j < data.length; j++) {
          data[j] = in.readByte();
        }
        // Each unit is recreated from its type tables and saved cell, facing, side and AI type,
        // then its saved stats, finished flag, data array and mode overwrite the values create
        // gave it.
        Unit unit = Unit.create(unitInfo[typeIndex], hitRates[typeIndex], cellX, cellY, facing, side, aiType,
                typeIndex);
        unit.speed = mp;
        unit.hp = hp;
        unit.attack = attack;
        unit.actionPoints = actionPoints;
        unit.finished = finished;
        unit.data = data;
        unit.mode = savedState;
      }
      // A fresh cursor sprite is made here; init only creates one when the field is null, so the
      // restored pixel position survives it.
      m_pCursorAni = new SpriteAnimation("cousor", false, 1);
      m_pCursorAni.pixelX = in.readInt();
      m_pCursorAni.pixelY = in.readInt();
      // The saved cursor cell puts the cursor back and finds the hovered unit.
      hoverUnit = findUnitAt(cursorTargetX = in.readInt(), cursorTargetY = in.readInt(), (byte) -1, (byte) 1);
      in.close();
      stream.close();
      store.closeRecordStore();
      return savedLevel;
    }
    catch (Exception localException)
    {
      // On failure the trace is printed and -1 returned; fields read before the failure keep their
      // new values.
      localException.printStackTrace();
      try { store.closeRecordStore(); } catch (Exception e) {}
      return -1;
    }
  }

  /**
   * Player input in STATE_BATTLE; keys during the enemy phase are ignored. An open command panel
   * takes the keys first, and the skill submenu inside it before that; otherwise keys act on
   * battleStep. Any exception drops the key press.
   */
  public void handleBattleKey(int keyCode)
  {
    try {
      if (turnPhase != TURN_PLAYER) {
        return;
      }
      if (showPanel) {
        // With the skill submenu open, navigation moves skillIndex over skillOptions, soft-right
        // closes only the submenu and confirm starts targeting for the chosen skill.
        if (skillMenuOpen) {
          skillIndex = (byte) GameCanvas.wrapIndex(keyCode, skillIndex, skillOptions.length, true, true, 1);
          switch (keyCode)
          {
          case GameCanvas.keySoftRight:
            skillMenuOpen = false;
            return;
          case GameCanvas.keySoftLeft:
          case GameCanvas.keyFire:
          case 53:
            selectTargetOptions(skillOptions[skillIndex]);
            return;
          default:
            return;
          }
        }
        commandIndex = (byte) GameCanvas.wrapIndex(keyCode, commandIndex, commandOptions.length, true, true, 1);
        switch (keyCode) {
        // Closing the panel right after a move undoes that move: the unit returns to its start
        // cell, the cursor follows, costMoving * 20 points come back (two steps refund 40) and the
        // move range is shown again.
        case GameCanvas.keySoftRight:
          showPanel = false;
          if (moveUndoable) {
            activeUnit.setCell(moveStartX, moveStartY);
            activeUnit.cellX = moveStartX;
            activeUnit.cellY = moveStartY;
            moveCursorTo(moveStartX, moveStartY);
            activeUnit.actionPoints += costMoving * 20;
            recalcMoveCost(activeUnit);
            battleStep = STEP_MOVE;
            rangeColor = RANGE_MOVE;
            moveUndoable = false;
          }
          return;
        case GameCanvas.keySoftLeft:
        case GameCanvas.keyFire:
        case 53:
          setActionState(commandOptions[commandIndex]);
          return;
        default:
          return;
        }
      }
      switch (keyCode)
      {
      case GameCanvas.keySoftRight:
        // Soft-right without a panel: from STEP_MENU it opens the pause menu; from target or move
        // selection it clears the range and returns to STEP_NEXT_UNIT, which updateUnitState turns
        // back into STEP_MENU for the unit under the cursor.
        switch (battleStep)
        {
        case STEP_MENU:
          menuChoice = 0;
          screenState = STATE_MENU;
          display.controlTrack(GameCanvas.currentTrack, (byte) 3);
          return;
        case STEP_TARGET:
          fillMoveCost(m_MoveList, 0);
          moveCursorTo(activeUnit.cellX, activeUnit.cellY);
          battleStep = STEP_NEXT_UNIT;
          return;
        case STEP_MOVE:
          fillMoveCost(m_MoveList, 0);
          battleStep = STEP_NEXT_UNIT;
          return;
        default:
          return;
        }
      case GameCanvas.keySoftLeft:
      case GameCanvas.keyFire:
      case 53:
        switch (battleStep)
        {
        case STEP_MENU:
          // Only a player unit that has not finished (mode 0) and is alive can be selected; the
          // panel opens only once the view has stopped scrolling, so a press during scrolling
          // selects the unit without showing the menu.
          if (hoverUnit != null && hoverUnit.side == 0 && hoverUnit.mode == 0 && hoverUnit.hp > 0)
          {
            activeUnit = hoverUnit;
            commandOptions = buildMoveOptions(activeUnit);
            skillAttack = false;
            if (viewClamped) {
              showPanel = true;
            }
            commandIndex = 0;
            skillMenuOpen = false;
          }
          return;
        case STEP_TARGET:
          // A chosen target is attacked at once; after a skill attack the attacker's speed drops
          // to 0, which removes the skill command from buildMoveOptions until handleNextTurn
          // restores baseSpeed.
          System.out.println("\u6280\u80fd\u653b\u51fb\uff1a " + skillAttack);
          targetUnit = attackTargets[targetIndex];
          attackerUnit = activeUnit;
          performAttack(attackerUnit, targetUnit);
          battleStep = STEP_ATTACKING;
          if (skillAttack) {
            attackerUnit.speed = 0;
          }
          System.out.println("\u653b\u51fb\u5b8c\u6bd5");
          return;
        case STEP_MOVE:
          // Cells holding 0 are outside the reach, so a press there is ignored.
          if (m_MoveList[cursorTargetY][cursorTargetX] == 0) {
            return;
          }
          moveUnit = activeUnit;
          moveUnit.path = moveUnit.findPath(moveUnit.cellX, moveUnit.cellY, cursorTargetX, cursorTargetY);
          moveUnit.setMode((byte) 1);
          moveUnit.mode = 1;
          moveStartX = moveUnit.cellX;
          moveStartY = moveUnit.cellY;
          // Steps spent are the reach value at the start minus the value at the destination; for
          // example 5 at the start and 3 at the target costs 2 steps, 40 action points.
          costMoving = (byte) (m_MoveList[moveUnit.cellY][moveUnit.cellX] - m_MoveList[cursorTargetY][cursorTargetX]);
          moveUnit.actionPoints = moveUnit.actionPoints - costMoving * 20;
          moveUndoable = true;
          return;
        default:
          return;
        }
      default:
        // Other keys cycle through attack targets during target selection and move the cursor
        // otherwise.
        switch (battleStep) {
        case STEP_TARGET:
          targetIndex = (byte) GameCanvas.wrapIndex(keyCode, targetIndex, attackTargets.length, true, true, 1);
          moveCursorTo(attackTargets[targetIndex].cellX, attackTargets[targetIndex].cellY);
          return;
        default:
          moveCursor(keyCode);
          return;
        }
      }
    }
    catch (Exception localException) {
      return;
    }
  }

  /**
   * Shared by player attacks, enemy attacks and counterattacks: turns the attacker toward the
   * target, puts it in mode 2, resolves the hit and clears the range grid.
   */
  public void performAttack(Unit attacker, Unit target) {
    attacker.direction = Unit.pickFacing(attacker, target.cellX, target.cellY);
    attacker.setMode((byte) 2);
    attacker.mode = 2;
    Unit.resolveAttack(attacker, target);
    m_pCursorAni.setCell(attacker.cellX, attacker.cellY);
    fillMoveCost(m_MoveList, 0);
  }

  /**
   * Moves the cursor one cell within 0..mapWidth-1 and 0..mapHeight-1, then refreshes hoverUnit; a
   * key pushing past an edge leaves the cell unchanged.
   */
  public void moveCursor(int keyCode)
  {
    switch (keyCode)
    {
    case GameCanvas.keyRight:
      if (cursorTargetX < mapWidth - 1) {
        cursorTargetX++;
      }
      break;
    case GameCanvas.keyLeft:
      if (cursorTargetX > 0) {
        cursorTargetX--;
      }
      break;
    case GameCanvas.keyDown:
      if (cursorTargetY < mapHeight - 1) {
        cursorTargetY++;
      }
      break;
    case GameCanvas.keyUp:
      if (cursorTargetY > 0) {
        cursorTargetY--;
      }
      break;
    default:
      break;
    }
    m_pCursorAni.setCell((byte) cursorTargetX, (byte) cursorTargetY);
    hoverUnit = findUnitAt(cursorTargetX, cursorTargetY, (byte) -1, (byte) 1);
  }

  public void keyReleased(int keyCode) {}

  /**
   * Counts popupTimer down once per call, never below zero, and draws the popup while it stays
   * above zero, so a timer of 10 is drawn on nine calls. It runs only from update in STATE_MENU,
   * so the countdown pauses in other states.
   */
  public void drawMessage()
  {
    popupTimer = --popupTimer < 0 ? (byte) 0 : popupTimer;
    if (popupTimer > 0) {
      GameMenuScreen.drawPanel(graphics, (LoadingScreen.SCREEN_WIDTH - MENU_W) / 2 - 7,
              (GameCanvas.screenHeight - MENU_H) / 2, MENU_W, MENU_H, true);
      display.graphics.setColor(16777215);
      // Anchor 33 combines Graphics.HCENTER (1) and Graphics.BOTTOM (32), centring the text on the
      // screen's middle.
      display.graphics.drawString(popupText, LoadingScreen.SCREEN_WIDTH / 2, GameCanvas.screenHeight / 2 + 3, 33);
    }
  }

  /**
   * Draws one frame: a progress bar while loading, otherwise the map, the bottom panel chosen by
   * state and selection, the banner, and in STATE_MENU the pause menu and save popup on top.
   */
  public void update()
  {
    switch (screenState)
    {
    case STATE_LOADING:
      drawProgress();
      break;
    case STATE_BATTLE:
    case STATE_MENU:
    case STATE_SCROLLING:
      try
      {
        // Music control is skipped while the pause menu is open; levels 1-3, 4-6 and 7-8 each use
        // their own track.
        if (screenState != STATE_MENU) {
          if (currentLevel > 0 && currentLevel <= 3) {
            display.controlTrack((byte) 1, (byte) 2);
          }
          else if (currentLevel >= 4 && currentLevel <= 6) {
            display.controlTrack((byte) 2, (byte) 2);
          }
          else if (currentLevel >= 7 && currentLevel <= 8) {
            display.controlTrack((byte) 5, (byte) 2);
          }
        }
        drawMap();
        graphics.setColor(6118481);
        graphics.fillRect(0, PANEL_OFFSET, SCREEN_WIDTH, LoadingScreen.SCREEN_HEIGHT - PANEL_OFFSET - 1);
        graphics.setColor(13553355);
        graphics.drawRect(0, PANEL_OFFSET, SCREEN_WIDTH, LoadingScreen.SCREEN_HEIGHT - PANEL_OFFSET);
        // Panel priority: story dialogue, then stats of the hovered unit when no menu is open,
        // then the command menu, then the level and turn summary.
        if (screenState == STATE_SCROLLING) {
          drawScrollPanel();
        } else if (hoverUnit != null && !showPanel) {
          drawNormalPanel();
        } else if (showPanel) {
          drawCommandMenu();
          drawActionPanel();
        } else {
          drawNextTurnPanel();
        }
        if (messageShown) {
          GameMenuScreen.drawPanel(graphics, 0, 81, 176, 20, true);
          graphics.setColor(16777215);
          graphics.drawString(bannerText, 40, 84, 0);
        }
        if (screenState == STATE_MENU) {
          drawMenuOptions();
          drawMessage();
        }
        break;
      }
      catch (Exception localException) {
        // Drawing errors are kept in lastError and end the frame early instead of propagating.
        lastError = localException.toString();
        localException.printStackTrace();
        break;
      }
    default:
      break;
    }
  }

  /**
   * Draws the portrait frame and name tab for a role index; the tab width is the name length times
   * the width of one sample character plus a margin of about ten pixels.
   */
  public void blit(int index)
  {
    graphics.setColor(4737096);
    graphics.fillRect(35, 172, GameCanvas.screenWidth - 35, 22);
    graphics.fillRect(roleNames[index].length() * GameCanvas.smallFont.charWidth('\u98ce') + 11, 194,
            GameCanvas.screenWidth, 10);
    graphics.setColor(0);
    graphics.drawRect(3, 163, 28, 28);
    graphics.drawLine(34, 163, 34, 194);
    graphics.setColor(0);
    graphics.drawRect(-1, 194, roleNames[index].length() * GameCanvas.smallFont.charWidth('\u98ce') + 10,
            GameCanvas.smallFont.getHeight() + 10);
    graphics.setColor(16777215);
    graphics.drawRect(-1, 195, roleNames[index].length() * GameCanvas.smallFont.charWidth('\u98ce') + 9,
            GameCanvas.smallFont.getHeight() + 10);
    graphics.setColor(16777215);
    graphics.drawString(roleNames[index], 3, 198, 0);
  }

  /**
   * Shows the current speaker's portrait and name plus two lines from menuScroll, 18 pixels apart
   * starting at y 172; a line past the end of menuLines is skipped.
   */
  public void drawScrollPanel()
  {
    int lineCount = 2;
    blit(m_missionSet[missionIndex][0]);
    m_pPanelAni.drawParts(graphics, 4, 164, m_missionSet[missionIndex][0]);
    graphics.setColor(16777215);
    for (int i = 0; i < lineCount; i++) {
      if (i + menuScroll < menuLines.size()) {
        graphics.drawString((String) menuLines.elementAt(i + menuScroll), 46, 160 + i * 18 + 12, 0);
      }
    }
  }

  /**
   * Four buttons 27 pixels apart; the last drawButton argument is true for every button except the
   * selected one.
   */
  public void drawMenuOptions()
  {
    GameMenuScreen.drawPanel(graphics, (LoadingScreen.SCREEN_WIDTH - 90) / 2, 20, 90, 120, true);
    for (int i = 0; i < 4; i++) {
      GameMenuScreen.drawButton(graphics, (LoadingScreen.SCREEN_WIDTH - 80) / 2, 25 + i * 27, 80, 25, menuChoice != i);
      graphics.setColor(16777215);
      graphics.drawString(menuTexts[i], (LoadingScreen.SCREEN_WIDTH - 80) / 2 + 3 + 7, 32 + i * 27, 0);
    }
  }

  /**
   * Shows the portrait of the hovered unit with the name of the highlighted command, or of the
   * highlighted skill while the submenu is open.
   */
  public void drawActionPanel()
  {
    blit(hoverUnit.data[0]);
    m_pPanelAni.drawParts(graphics, 4, 164, hoverUnit.data[0]);
    graphics.setColor(16777215);
    if (skillMenuOpen) {
      graphics.drawString(skillNames[skillOptions[skillIndex]], 45, 172, 0);
    }
    else {
      graphics.drawString(commandNames[commandOptions[commandIndex]], 45, 172, 0);
    }
  }

  /**
   * Shown when nothing is hovered and no menu is open. For level 1 it prints the first character
   * of LEVEL_NAMES[0] as the number and the remaining characters as the title, then the turn
   * count.
   */
  public void drawNextTurnPanel()
  {
    graphics.setColor(4737096);
    graphics.fillRect(2, 177, GameCanvas.screenWidth, 30);
    graphics.setColor(6710886);
    graphics.fillRect(15, 167, GameCanvas.screenWidth - 30, LoadingScreen.SCREEN_HEIGHT - 162 - 15);
    graphics.setColor(0);
    graphics.drawRect(14, 168, GameCanvas.screenWidth - 29, LoadingScreen.SCREEN_HEIGHT - 162 - 15);
    graphics.drawRect(13, 168, GameCanvas.screenWidth - 27, LoadingScreen.SCREEN_HEIGHT - 162 - 15);
    graphics.setColor(16777215);
    graphics.drawLine(13, 167, 13 + GameCanvas.screenWidth - 28, 167);
    graphics.setColor(16777215);
    graphics.drawString("\u7b2c " + LEVEL_NAMES[currentLevel - 1].substring(0, 1) + " \u5173  "
            + LEVEL_NAMES[currentLevel - 1].substring(1, LEVEL_NAMES[currentLevel - 1].length()), 40, 171, 0);
    graphics.drawString("\u56de\u5408 " + turnNumber, 60, 190, 0);
  }

  /**
   * Stat sheet of hoverUnit: damage and armor on the left, then attack, hp, speed and action
   * points as numbers and as bars drawn from each current value against its maximum or base value.
   */
  public void drawNormalPanel()
  {
    graphics.setColor(5787959);
    graphics.drawRect(0, 162, 40, 31);
    graphics.drawRect(0, 193, 81, LoadingScreen.SCREEN_HEIGHT);
    graphics.drawLine(0, LoadingScreen.SCREEN_HEIGHT - 1, 176, LoadingScreen.SCREEN_HEIGHT - 1);
    graphics.setColor(13553355);
    graphics.drawLine(40, 162, 40, 193);
    graphics.drawLine(0, 194, 80, 194);
    graphics.drawLine(80, 195, 80, LoadingScreen.SCREEN_HEIGHT - 2);
    m_pPanelAni.drawParts(graphics, 4, 164, hoverUnit.data[0]);
    GameCanvas.drawNumber(graphics, hoverUnit.damage, 68, 167, LoadingScreen.numberSprite, false);
    GameCanvas.drawNumber(graphics, hoverUnit.armor, 68, 181, LoadingScreen.numberSprite, false);
    GameCanvas.drawNumber(graphics, hoverUnit.attack, 166, 165, LoadingScreen.numberSprite, false);
    GameCanvas.drawNumber(graphics, hoverUnit.hp, 166, 178, LoadingScreen.numberSprite, false);
    GameCanvas.drawNumber(graphics, hoverUnit.speed, 166, 191, LoadingScreen.numberSprite, false);
    GameCanvas.drawNumber(graphics, hoverUnit.actionPoints, 166, 204, LoadingScreen.numberSprite, false);
    // Icon drawing failures are ignored so the rest of the panel still appears.
    try {
      LoadingScreen.infoIconSprite.drawParts(graphics, 43, 166, 0);
      LoadingScreen.infoIconSprite.drawParts(graphics, 43, 180, 1);
      for (int i = 0; i < 4; i++) {
        LoadingScreen.infoIconSprite.drawParts(graphics, 85, 163 + i * 13, i + 2);
      }
    } catch (Exception localException) {}
    GameMenuScreen.drawStatBar(graphics, 102, 167, hoverUnit.maxAttack, hoverUnit.attack, 50, 0);
    GameMenuScreen.drawStatBar(graphics, 102, 179, hoverUnit.maxHp, hoverUnit.hp, 50, 1);
    GameMenuScreen.drawStatBar(graphics, 102, 191, hoverUnit.baseSpeed, hoverUnit.speed, 50, 2);
    GameMenuScreen.drawStatBar(graphics, 102, 203, hoverUnit.maxActionPoints, hoverUnit.actionPoints, 50, 3);
    graphics.setColor(16777215);
    graphics.drawString(roleNames[hoverUnit.data[0]], 20, 201, 0);
  }

  //指令菜单跟随光标，靠近屏幕边缘时改为横排
  public void drawCommandMenu()
  {
    // Default layout is a vertical column 20 pixels right of and 30 above the cursor with 12-pixel
    // steps; the checks below shift it and may switch it to a horizontal row with 13-pixel steps.
    int menuX = cursorScreenX + 20;
    int menuY = cursorScreenY - 30;
    int skillX = menuX + 14;
    int skillY = menuY;
    int stepX = 0;
    int stepY = 12;
    System.out.println(cursorScreenX + "&&&&&&&&" + cursorScreenY);
    // Near the right edge the menu moves 65 pixels left; a cursor at x 120 puts it at 75 instead
    // of 140.
    if (cursorScreenX >= 104) {
      menuX -= 65;
    }
    // Near the bottom or top it becomes horizontal, 35 pixels further left and 30 higher or 60
    // lower; when the right and bottom checks both hold, their shifts add up.
    if (cursorScreenY >= 100) {
      menuX -= 35;
      menuY -= 30;
      stepX = 13;
      stepY = 0;
    }
    if (cursorScreenY <= 48) {
      menuX -= 35;
      menuY += 60;
      stepX = 13;
      stepY = 0;
    }
    // In the horizontal layout the skill row sits 14 pixels below the command row instead of 14
    // pixels to its right.
    if (stepX == 13) {
      skillX = menuX;
      skillY = menuY + 14;
    }
    for (int i = 0; i < commandOptions.length; i++) {
      m_cmdMenuAni.drawParts(graphics, menuX + i * stepX, menuY + i * stepY, commandOptions[i]);
    }
    graphics.setColor(16711680);
    // The highlight frame sits 13 pixels above the icon position of the entry at commandIndex.
    graphics.drawRect(menuX + commandIndex * stepX, menuY - 13 + commandIndex * stepY, 12, 12);
    if (skillMenuOpen) {
      for (int i = 0; i < skillOptions.length; i++) {
        // Skill icons use frames offset by 4 from the skill code in the same command menu sprite.
        m_cmdMenuAni.drawParts(graphics, skillX + i * stepX, skillY + i * stepY, skillOptions[i] + 4);
      }
      graphics.setColor(16711680);
      graphics.drawRect(skillX + skillIndex * stepX, skillY - 13 + skillIndex * stepY, 12, 12);
    }
  }

  /**
   * Loads the battle's sprites and map while reporting progress, then enters STATE_BATTLE. The
   * cursor and unit list are only created when absent, so state restored by loadGame beforehand is
   * kept.
   */
  public void init()
  {
    System.gc();
    setProgress(0);
    if (newGame) {
      Unit.loadData(this);
    }
    if (m_pCursorAni == null) {
      m_pCursorAni = new SpriteAnimation("cousor", false, 1);
    }
    setProgress(10);
    m_UnitAniArr = new SpriteAnimation[3];
    m_UnitAniArr[0] = new SpriteAnimation("UnitClose", true, 2);
    setProgress(15);
    m_UnitAniArr[1] = new SpriteAnimation("UnitLong", true, 2);
    setProgress(20);
    m_UnitAniArr[2] = new SpriteAnimation("UnitSpecial", true, 2);
    setProgress(25);
    m_cmdMenuAni = new SpriteAnimation("CommandMenu", false, 1);
    setProgress(30);
    m_pPanelAni = new SpriteAnimation("RoleFace", false, 1);
    setProgress(35);
    LoadingScreen.numberSprite = new SpriteAnimation("LitterNumber", false, 1);
    setProgress(40);
    if (units == null) {
      units = new Vector();
    }
    pendingEffects = new Vector();
    m_effectAni = new SpriteAnimation("Effect", true, 1);
    // cellPos gets a fresh two-byte array before loadMap and spawnUnits place the cursor.
    m_pCursorAni.cellPos = new byte[2];
    loadMap(currentLevel);
    setProgress(50);
    LoadingScreen.infoIconSprite = new SpriteAnimation("InfoIcon", false, 1);
    setProgress(100);
    screenState = STATE_BATTLE;
  }

  /**
   * Creates all units for a level from its spawn tables after emptying the unit list, then puts
   * the cursor on cell (7, 7).
   */
  public void spawnUnits(byte levelNo)
  {
    units.removeAllElements();
    m_pCursorAni.setCell((byte) cursorTargetX, (byte) cursorTargetY);
    // Player entries are triples of x, y and facing, and the n-th triple is role n. Example: level
    // 1 starts {5, 10, 0, ...}, so role 0 stands at (5, 10) facing 0; players get side 0 and AI
    // type 1.
    for (int i = 0; i < playerSpawns[levelNo - 1].length; i += 3) {
      Unit.create(unitInfo[i / 3], hitRates[i / 3], playerSpawns[levelNo - 1][i], playerSpawns[levelNo - 1][i + 1],
              playerSpawns[levelNo - 1][i + 2], (byte) 0, (byte) 1, (byte) (i / 3));
    }
    // Enemy entries are groups of five. Example: level 1 starts {7, 5, 7, 2, 0}, a type-7 unit at
    // (5, 7) facing 2 with AI type 0, on side 1.
    for (int i = 0; i < enemySpawns[levelNo - 1].length; i += 5) {
      Unit.create(unitInfo[enemySpawns[levelNo - 1][i]], hitRates[enemySpawns[levelNo - 1][i]],
              enemySpawns[levelNo - 1][i + 1], enemySpawns[levelNo - 1][i + 2], enemySpawns[levelNo - 1][i + 3],
              (byte) 1, enemySpawns[levelNo - 1][i + 4], enemySpawns[levelNo - 1][i]);
    }
    moveCursorTo((byte) 7, (byte) 7);
  }

  //地图坐标与斜向屏幕行列的换算
  public static byte screenCol(byte cellX, byte cellY) {
    // Screen column of a cell. Example with mapMaxX 13: cell (3, 5) maps to column 13 + 3 - 5 =
    // 11, and screenRow gives row 8.
    return (byte) (mapMaxX + cellX - cellY);
  }

  public static byte screenRow(byte cellX, byte cellY) {
    // Screen row is x + y, so a larger sum is nearer the viewer; sortUnitsByPriority and drawMap
    // rely on this depth order.
    return (byte) (cellX + cellY);
  }

  /**
   * Inverse of screenCol and screenRow. col + row equals 2x + mapMaxX, so its parity must match
   * mapMaxX; screen cells of the other parity fall between tiles and give -1. Example: column 11,
   * row 8 with mapMaxX 13 gives (8 + 11 - 13) / 2 = 3.
   */
  public static byte mapX(int col, int row) {
    byte x = (byte) ((row + col - mapMaxX) / 2);
    if ((mapMaxX & 1) == 1) {
      if ((col & 1) == (row & 1)) {
        return -1;
      }
    } else if ((col & 1) != (row & 1)) {
      return -1;
    }
    if (x >= 0 && x <= mapMaxX) {
      return x;
    }
    return -1;
  }

  /**
   * row - col equals 2y - mapMaxX, so y is (row - col + mapMaxX) / 2; column 11, row 8 gives (8 -
   * 11 + 13) / 2 = 5. Results outside 0..mapMaxX give -1, and drawMap tests both coordinates.
   */
  public static byte mapY(int col, int row) {
    byte y = (byte) ((row - col + mapMaxX) / 2);
    if (y >= 0 && y <= mapMaxX) {
      return y;
    }
    return -1;
  }

  /**
   * Loads a level's map file: tile set, width and height, then the terrain rows or, for a restored
   * game, savedMap. Example: height 14 gives 27 diagonal rows and columns and a 648 by 324 pixel
   * map.
   */
  public void loadMap(byte levelNo) {
    currentLevel = levelNo;
    DataInputStream stream = GameCanvas.openResource("map" + levelNo + ".bin");
    try {
      byte tileSet = stream.readByte();
      m_mapBg = new SpriteAnimation("MapBlock" + tileSet, false, 1);
      if (tileSet == 1) {
        terrain_max = 15;
      } else {
        terrain_max = 41;
      }
      if (tileSet == 1) {
        fogPlane = 21;
      } else {
        fogPlane = 46;
      }
      mapWidth = stream.readByte();
      mapHeight = stream.readByte();
      diagCols = (byte) (mapHeight * 2 - 1);
      diagRows = (byte) (mapHeight * 2 - 1);
      mapMaxX = (byte) (mapWidth - 1);
      mapPixelWidth = diagCols * 24;
      mapPixelHeight = diagRows * 12;
      mapData = new byte[mapHeight][mapWidth];
      m_MoveList = new byte[mapHeight][mapWidth];
      for (int i = 0; i < mapHeight; i++) {
        // For a restored game the whole saved map replaces mapData on the first pass and the loop
        // stops, so the file's terrain rows are not read.
        if (!newGame) {
          mapData = savedMap;
          break;
        }
        stream.readFully(mapData[i]);
        // On level 8 every terrain value 0 becomes 1.
        for (int j = 0; levelNo == 8 && j < mapData[i].length; j++) {
          if (mapData[i][j] == 0) {
            mapData[i][j] = 1;
          }
        }
      }
      if (newGame) {
        spawnUnits(currentLevel);
      }
      stream.close();
      // Tracks from the previous screen are released before this level's music starts.
      display.releaseTracks();
      if (currentLevel > 0 && currentLevel <= 3) {
        display.controlTrack((byte) 1, (byte) 1);
      } else if (currentLevel >= 4 && currentLevel <= 6) {
        display.controlTrack((byte) 2, (byte) 1);
      } else if (currentLevel >= 7 && currentLevel <= 8) {
        display.controlTrack((byte) 5, (byte) 1);
      }
      // Only later levels switch to STATE_BATTLE here; for level 1 init does it after loading.
      if (currentLevel > 1) {
        screenState = STATE_BATTLE;
      }
      return;
    } catch (IOException localException) {}
  }

  /**
   * Per-level script run every frame from paint. In STATE_BATTLE it may start a story, sometimes
   * adding units, start the victory story, or show the win or loss banner; the tail then leaves a
   * finished story and clears that event's flag. Every start requires STATE_BATTLE, so an event
   * cannot restart while its story is on screen.
   */
  public void updateMission()
  {
    // Turns of the scripted events for this level; a case sets only the entries its level uses and
    // the rest stay 0.
    byte[] eventTurns = {0, 0, 0, 0};
    // currentLevel - 1 picks the case, so case 0 is level 1.
    switch (currentLevel - 1)
    {
      case 0:
        eventTurns[0] = 2;
        if (screenState == STATE_BATTLE) {
          // Starting a story: set storyActive, wrap the text to 150 pixels, enter STATE_SCROLLING
          // and put the cursor on the first speaker's unit. Every later story start repeats this
          // pattern.
          if (turnNumber == 1 && eventPending[0]) {
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(50), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          // Reinforcements appear on the same frame their story starts.
          if (turnNumber == eventTurns[0] && eventPending[1]) {
            Unit.create(unitInfo[3], hitRates[3], (byte) 2, (byte) 11, (byte) 1, (byte) 0, (byte) 1, (byte) 3);
            Unit.create(unitInfo[4], hitRates[4], (byte) 0, (byte) 8, (byte) 1, (byte) 0, (byte) 1, (byte) 4);
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(1570), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          // From turn 2, while the mission is not over, the level is won when side 1 has no unit
          // left and lost when side 0 has none; a pending victory story runs before the win
          // banner.
          if (turnNumber > 1 && m_MissionResult < 2) {
            if (findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
              if (eventPending[2]) {
                // On level 1 the victory sequence runs in a separate MissionEventThread instead of
                // a dialogue.
                new MissionEventThread(this).start();
                return;
              }
              // A level-8 win sets m_MissionResult to 2 through showBanner, which stops these
              // checks on later frames.
              showBanner((byte) 3);
            }
            if (findUnitAt(0, 0, (byte) 0, (byte) 3) == null) {
              showBanner((byte) 4);
            }
          }
        }
        break;

      case 1:
        eventTurns[0] = 2;
        if (screenState == STATE_BATTLE) {
          if (turnNumber == 1 && eventPending[0]) {
            Unit.create(unitInfo[5], hitRates[5], (byte) 0, (byte) 4, (byte) 1, (byte) 0, (byte) 1, (byte) 5);
            Unit.create(unitInfo[6], hitRates[6], (byte) 0, (byte) 7, (byte) 1, (byte) 0, (byte) 1, (byte) 6);
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(2703), 150, GameCanvas.smallFont, true);
            System.out.println("\u957f\u5ea6\uff1a" + menuLines.size());
            for (int i = 0; i < menuLines.size(); i++) {
              System.out.println(((String) menuLines.elementAt(i)).toString());
            }
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber == eventTurns[0] && eventPending[1]) {
            Unit.create(unitInfo[7], hitRates[7], (byte) 5, (byte) 9, (byte) 2, (byte) 1, (byte) 1, (byte) 7);
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(3094), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber > 1 && m_MissionResult < 2) {
            if (findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
              if (eventPending[2]) {
                storyActive = true;
                menuLines = GameMenuScreen.wrapText(GameCanvas.readString(3350), 150, GameCanvas.smallFont, true);
                screenState = STATE_SCROLLING;
                Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
                moveCursorTo(speaker.cellX, speaker.cellY);
                // The victory story also switches the music through controlTrack.
                display.controlTrack((byte) 1, (byte) 5);
                display.controlTrack((byte) 4, (byte) 1);
                display.controlTrack((byte) 4, (byte) 2);
                return;
              }
              showBanner((byte) 3);
            }
            if (findUnitAt(0, 0, (byte) 0, (byte) 3) == null) {
              showBanner((byte) 4);
            }
          }
        }
        break;

      case 2:
        if (screenState == STATE_BATTLE) {
          if (turnNumber == 1 && eventPending[0]) {
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(4410), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber > 1 && m_MissionResult < 2) {
            if (findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
              if (eventPending[2]) {
                storyActive = true;
                menuLines = GameMenuScreen.wrapText(GameCanvas.readString(5011), 150, GameCanvas.smallFont, true);
                screenState = STATE_SCROLLING;
                Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
                moveCursorTo(speaker.cellX, speaker.cellY);
                display.controlTrack((byte) 1, (byte) 5);
                display.controlTrack((byte) 4, (byte) 1);
                display.controlTrack((byte) 4, (byte) 2);
                return;
              }
              showBanner((byte) 3);
            }
            if (findUnitAt(0, 0, (byte) 0, (byte) 3) == null) {
              showBanner((byte) 4);
            }
          }
        }
        break;

      case 3:
        eventTurns[0] = 2;
        if (screenState == STATE_BATTLE) {
          if (turnNumber == 1 && eventPending[0]) {
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(5979), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber == eventTurns[0] && eventPending[1]) {
            Unit.create(unitInfo[8], hitRates[8], (byte) 3, (byte) 10, (byte) 0, (byte) 1, (byte) 1, (byte) 8);
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(10300), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber > 1 && m_MissionResult < 2) {
            if (findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
              if (eventPending[2]) {
                storyActive = true;
                menuLines = GameMenuScreen.wrapText(GameCanvas.readString(6332), 150, GameCanvas.smallFont, true);
                screenState = STATE_SCROLLING;
                Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
                moveCursorTo(speaker.cellX, speaker.cellY);
                display.controlTrack((byte) 1, (byte) 5);
                display.controlTrack((byte) 4, (byte) 1);
                display.controlTrack((byte) 4, (byte) 2);
                return;
              }
              showBanner((byte) 3);
            }
            if (findUnitAt(0, 0, (byte) 0, (byte) 3) == null) {
              showBanner((byte) 4);
            }
          }
        }
        break;

      case 4:
        if (screenState == STATE_BATTLE) {
          if (turnNumber == 1 && eventPending[0]) {
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(6720), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber > 1 && m_MissionResult < 2) {
            if (findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
              if (eventPending[2]) {
                storyActive = true;
                menuLines = GameMenuScreen.wrapText(GameCanvas.readString(7042), 150, GameCanvas.smallFont, true);
                screenState = STATE_SCROLLING;
                Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
                moveCursorTo(speaker.cellX, speaker.cellY);
                display.controlTrack((byte) 1, (byte) 5);
                display.controlTrack((byte) 4, (byte) 1);
                display.controlTrack((byte) 4, (byte) 2);
                return;
              }
              showBanner((byte) 3);
            }
            if (findUnitAt(0, 0, (byte) 0, (byte) 3) == null) {
              showBanner((byte) 4);
            }
          }
        }
        break;

      case 5:
        if (screenState == STATE_BATTLE) {
          if (turnNumber == 1 && eventPending[0]) {
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(7466), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber > 1 && m_MissionResult < 2) {
            if (findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
              if (eventPending[2]) {
                storyActive = true;
                menuLines = GameMenuScreen.wrapText(GameCanvas.readString(7864), 150, GameCanvas.smallFont, true);
                screenState = STATE_SCROLLING;
                Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
                moveCursorTo(speaker.cellX, speaker.cellY);
                display.controlTrack((byte) 1, (byte) 5);
                display.controlTrack((byte) 4, (byte) 1);
                display.controlTrack((byte) 4, (byte) 2);
                return;
              }
              showBanner((byte) 3);
            }
            if (findUnitAt(0, 0, (byte) 0, (byte) 3) == null) {
              showBanner((byte) 4);
            }
          }
        }
        break;

      case 6:
        if (screenState == STATE_BATTLE) {
          if (turnNumber == 1 && eventPending[0]) {
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(8312), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber > 1 && m_MissionResult < 2) {
            if (findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
              if (eventPending[2]) {
                storyActive = true;
                menuLines = GameMenuScreen.wrapText(GameCanvas.readString(8883), 150, GameCanvas.smallFont, true);
                screenState = STATE_SCROLLING;
                Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
                moveCursorTo(speaker.cellX, speaker.cellY);
                display.controlTrack((byte) 1, (byte) 5);
                display.controlTrack((byte) 4, (byte) 1);
                display.controlTrack((byte) 4, (byte) 2);
                return;
              }
              showBanner((byte) 3);
            }
            if (findUnitAt(0, 0, (byte) 0, (byte) 3) == null) {
              showBanner((byte) 4);
            }
          }
        }
        break;

      // Level 8 has four scripted turns, 2, 4, 6 and 8, each adding one enemy with a story; the
      // turns differ, so the order of the checks below does not matter.
      case 7:
        eventTurns[0] = 2;
        eventTurns[1] = 4;
        eventTurns[2] = 6;
        eventTurns[3] = 8;
        if (screenState == STATE_BATTLE) {
          if (turnNumber == 1 && eventPending[0]) {
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(10153), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber == eventTurns[0] && eventPending[1]) {
            Unit.create(unitInfo[7], hitRates[7], (byte) 7, (byte) 10, (byte) 2, (byte) 1, (byte) 1, (byte) 7);
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(10300), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber == eventTurns[3] && eventPending[5]) {
            Unit.create(unitInfo[8], hitRates[8], (byte) 11, (byte) 12, (byte) 2, (byte) 1, (byte) 1, (byte) 8);
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(10711), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber == eventTurns[1] && eventPending[3]) {
            Unit.create(unitInfo[9], hitRates[9], (byte) 7, (byte) 11, (byte) 2, (byte) 1, (byte) 1, (byte) 9);
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(10367), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber == eventTurns[2] && eventPending[4]) {
            Unit.create(unitInfo[8], hitRates[8], (byte) 5, (byte) 11, (byte) 2, (byte) 1, (byte) 1, (byte) 8);
            storyActive = true;
            menuLines = GameMenuScreen.wrapText(GameCanvas.readString(10500), 150, GameCanvas.smallFont, true);
            screenState = STATE_SCROLLING;
            Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
            moveCursorTo(speaker.cellX, speaker.cellY);
            return;
          }
          if (turnNumber > 1 && m_MissionResult < 2) {
            if (findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
              if (eventPending[2]) {
                storyActive = true;
                menuLines = GameMenuScreen.wrapText(GameCanvas.readString(10883), 150, GameCanvas.smallFont, true);
                screenState = STATE_SCROLLING;
                Unit speaker = findUnitAt(-1, -1, m_missionSet[missionIndex][0], (byte) 2);
                moveCursorTo(speaker.cellX, speaker.cellY);
                display.controlTrack((byte) 1, (byte) 5);
                display.controlTrack((byte) 4, (byte) 1);
                display.controlTrack((byte) 4, (byte) 2);
                return;
              }
              showBanner((byte) 3);
            }
            if (findUnitAt(0, 0, (byte) 0, (byte) 3) == null) {
              showBanner((byte) 4);
            }
          }
        }
        break;

      default:
        break;
    }
    // Runs after any case while a story is on screen; once handleScrollKey has cleared storyActive
    // it returns to battle, drops the text and speaker table, clears the flag for the current
    // turn's event and shows the player-phase banner.
    if (screenState == STATE_SCROLLING)
    {
      if (!storyActive)
      {
        screenState = STATE_BATTLE;
        menuLines = null;
        m_missionSet = null;
        missionIndex = 0;
        menuScroll = 0;
        // Turn 1 is tested first, so on turn 1 only the opening flag is cleared. Example: on level
        // 8 turn 4 matches eventTurns[1] and clears eventPending[3]; on levels whose eventTurns
        // stay 0 no later turn matches.
        if (turnNumber == 1) {
          eventPending[0] = false;
        } else if (turnNumber == eventTurns[0]) {
          eventPending[1] = false;
        } else if (turnNumber == eventTurns[1]) {
          eventPending[3] = false;
        } else if (turnNumber == eventTurns[2]) {
          eventPending[4] = false;
        } else if (turnNumber == eventTurns[3]) {
          eventPending[5] = false;
        }
        showBanner((byte) 0);
      }
      // The victory flag is cleared in the same call whenever a story is on screen after turn 1
      // with no enemy left, so the next frame in STATE_BATTLE shows the win banner instead of
      // repeating the story.
      if (turnNumber > 1 && m_MissionResult < 2 && findUnitAt(0, 0, (byte) 1, (byte) 3) == null) {
        eventPending[2] = false;
      }
    }
  }

  /**
   * Per-frame logic. The story script runs first so a state it sets applies to this frame. While a
   * banner shows units do not act; otherwise the phase picks updateUnitState or updateBattleStep,
   * then effects advance and units are resorted.
   */
  public void paint()
  {
    try
    {
      gameTime += 50L;
      updateMission();
      switch (screenState)
      {
      case STATE_BATTLE:
      case STATE_SCROLLING:
        updateView();
        // tick cycles through 0..20, so any value recurs every 21 frames.
        tick = ++tick > 20 ? 0 : tick;
        if (messageShown) {
          // A banner lasts more than 200 units of gameTime, until the fifth frame after
          // showBanner.
          if (gameTime - markTime > 200L) {
            messageShown = false;
            bannerText = null;
            // A final result returns to the main menu and its music once the banner ends.
            if (m_MissionResult == 2) {
              changeScreen((byte) 0);
              display.releaseTracks();
              display.controlTrack((byte) 0, (byte) 1);
            }
          }
          // After a normal win the next level loads on a frame where tick equals TICK_PERIOD: a
          // ProgressBarLoader thread starts, and turn, phase, result and event flags are reset for
          // the new level.
          if (m_MissionResult == 1) {
            if (tick == TICK_PERIOD)
            {
              setProgress(0);
              screenState = STATE_LOADING;
              new ProgressBarLoader(this).start();
              messageShown = false;
              bannerText = null;
              m_MissionResult = 0;
              turnNumber = 1;
              turnPhase = TURN_PLAYER;
              for (int i = 0; i < eventPending.length; i++) {
                eventPending[i] = true;
              }
            }
          }
          break;
        }
        // In the player phase updateUnitState follows up on steps set by the keys; in the enemy
        // phase updateBattleStep runs the AI.
        if (turnPhase == TURN_PLAYER) {
          updateUnitState();
        }
        else {
          updateBattleStep();
        }
        updateEffects();
        return;
      default:
        return;
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return;
    }
  }

  /**
   * Advances every unit, then each effect; a finished effect ends the hit on targetUnit. A dead
   * target is removed and the exchange ends; a hit on the active unit is already the
   * counterattack, so that ends too; any other hit leads to the counterattack check.
   */
  public void updateEffects()
  {
    for (int i = 0; i < units.size(); i++) {
      ((Unit) units.elementAt(i)).update();
    }
    for (int i = 0; i < pendingEffects.size(); i++) {
      SpriteAnimation effect = (SpriteAnimation) pendingEffects.elementAt(i);
      if (effect.finished) {
        targetUnit.flashFrames = 0;
        pendingEffects.removeElementAt(i);
        if (targetUnit.hp <= 0) {
          units.removeElement(targetUnit);
          attackerUnit = null;
          targetUnit = null;
          beatBackStep = BEATBACK_END;
          battleStep = STEP_BEAT_BACK;
        } else {
          if (targetUnit == activeUnit) {
            beatBackStep = BEATBACK_END;
          } else {
            beatBackStep = BEATBACK_CHECK;
          }
          battleStep = STEP_BEAT_BACK;
        }
      } else {
        effect.advanceFrame(effect.sequence);
      }
    }
    // units is replaced by a freshly sorted Vector every frame.
    units = sortUnitsByPriority();
  }

  /**
   * handleBeatBack calls it in the player phase to end the phase once every player unit has
   * finished.
   */
  public boolean noUnitsOfSide(byte side)
  {
    // Also true when the side has no units at all. mode 3 marks a unit done for this phase.
    for (int i = 0; i < units.size(); i++) {
      Unit unit = (Unit) units.elementAt(i);
      if (unit.side == side && unit.mode != 3) {
        return false;
      }
    }
    return true;
  }

  /**
   * Player-phase follow-up, skipped while the command panel is open. STEP_NEXT_UNIT prepares the
   * player unit under the cursor: one that can only end its turn is finished automatically,
   * otherwise its commands are rebuilt and the step returns to STEP_MENU.
   */
  public void updateUnitState()
  {
    if (!showPanel) {
      switch (battleStep) {
      case STEP_CANCEL:
        activeUnit = null;
        break;
      case STEP_NEXT_UNIT:
        hoverUnit = findUnitAt(cursorTargetX, cursorTargetY, (byte) -1, (byte) 1);
        if (hoverUnit != null && hoverUnit.side == 0) {
          activeUnit = hoverUnit;
          commandOptions = buildMoveOptions(activeUnit);
          if (commandOptions.length == 1) {
            handleNextTurn();
            showPanel = false;
            battleStep = STEP_NEXT_UNIT;
            break;
          }
          skillMenuOpen = false;
          if (hoverUnit.actionPoints == hoverUnit.maxActionPoints) {
            showPanel = false;
          }
          commandIndex = 0;
          // After a skill attack the skill submenu reopens at its first entry.
          if (skillAttack) {
            skillIndex = 0;
            skillMenuOpen = true;
            skillAttack = false;
          }
          battleStep = STEP_MENU;
        }
        break;
      case STEP_BEAT_BACK:
        handleBeatBack();
        break;
      default:
        break;
      }
    }
  }

  /**
   * Terrain values 41 to 46 become 33; every other cell is left as it is.
   */
  public void unmarkRevealed(byte x, byte y)
  {
    if (mapData[y][x] > 40 && mapData[y][x] < 47) {
      mapData[y][x] = 33;
    }
  }

  /**
   * Counterattack sequence after a hit. CHECK swaps roles so the unit just hit attacks activeUnit
   * if it is in range; SHOW_RANGE outlines the counterattacker's reach; ATTACK strikes after a
   * delay; END clears the exchange and picks the next step for the phase.
   */
  public void handleBeatBack()
  {
    System.out.println("m_b_BeatBack" + beatBackStep);
    switch (beatBackStep) {
    case BEATBACK_CHECK:
      {
        attackerUnit = targetUnit;
        targetUnit = activeUnit;
        Unit[] inRange = attackerUnit.findTargets(attackerUnit.cellX, attackerUnit.cellY, (byte) 0);
        // Units whose data[1] is 2 do not counter, the same value buildMoveOptions excludes from
        // CMD_ATTACK; the method returns without changing beatBackStep.
        if (attackerUnit.data[1] == 2) {
          return;
        }
        for (int i = 0; i < inRange.length; i++)
        {
          if (inRange[i] == targetUnit) {
            markTime = gameTime;
            beatBackStep = BEATBACK_SHOW_RANGE;
            return;
          }
        }
        beatBackStep = BEATBACK_END;
        break;
      }
    case BEATBACK_SHOW_RANGE:
      fillMoveCost(m_MoveList, 0);
      Unit.markRadius(m_MoveList, attackerUnit.cellX, attackerUnit.cellY, attackerUnit.attackRange[1],
              attackerUnit.attackRange[0]);
      markTime = gameTime;
      rangeColor = RANGE_ATTACK;
      beatBackStep = BEATBACK_ATTACK;
      break;
    case BEATBACK_ATTACK:
      // The counterattack waits more than 100 units, the third frame after SHOW_RANGE; its effect
      // then reaches updateEffects with activeUnit as target, which ends the sequence, so only one
      // counter happens per exchange.
      if (gameTime - markTime > 100L) {
        performAttack(attackerUnit, targetUnit);
        battleStep = STEP_ATTACKING;
        return;
      }
      break;
    case BEATBACK_END:
      attackerUnit = null;
      targetUnit = null;
      // In the player phase control returns to the command step and the phase ends when no player
      // unit is unfinished; in the enemy phase the AI moves on with STEP_NEXT_UNIT.
      if (turnPhase == TURN_PLAYER) {
        battleStep = STEP_MENU;
        if (noUnitsOfSide((byte) 0)) {
          handleNextTurn();
        }
        break;
      }
      battleStep = STEP_NEXT_UNIT;
      break;
    default:
      break;
    }
  }

  /**
   * Enemy-phase driver, one step per frame. STEP_MENU starts an attack when findAttackTarget found
   * a target, STEP_TARGET strikes after a pause, STEP_MOVE shows the reach and starts the walk in
   * timed sub-steps, STEP_BEAT_BACK hands over to handleBeatBack, and STEP_NEXT_UNIT finishes or
   * plans activeUnit.
   */
  public void updateBattleStep()
  {
    if (battleStep == STEP_MENU) {
      if (targetUnit != null) {
        fillMoveCost(m_MoveList, 0);
        Unit.markRadius(m_MoveList, activeUnit.cellX, activeUnit.cellY, activeUnit.attackRange[1],
                activeUnit.attackRange[0]);
        markTime = gameTime;
        rangeColor = RANGE_ATTACK;
        battleStep = STEP_TARGET;
      }
      else if (pendingTarget == null && activeUnit.aiType == 0) {
        // With no target, a unit with AI type 0 and no pending target finishes where it stands.
        fillMoveCost(m_MoveList, 0);
        activeUnit.setMode((byte) 3);
        battleStep = STEP_NEXT_UNIT;
      }
      return;
    }
    if (battleStep == STEP_TARGET) {
      if (gameTime - markTime > 100L) {
        attackerUnit = activeUnit;
        performAttack(attackerUnit, targetUnit);
        battleStep = STEP_ATTACKING;
        return;
      }
    } else {
      if (battleStep == STEP_MOVE) {
        // Each sub-step waits more than 200 units, the fifth frame after its mark.
        if (subState == 0 && gameTime - markTime > 200L) {
          recalcMoveCost(activeUnit);
          rangeColor = RANGE_MOVE;
          markTime = gameTime;
          subState = 1;
          return;
        }
        if (subState == 1) {
          if (gameTime - markTime > 200L) {
            cursorTargetX = aiTargetX;
            cursorTargetY = aiTargetY;
            moveUnit = activeUnit;
            moveUnit.path = moveUnit.findPath(moveUnit.cellX, moveUnit.cellY, cursorTargetX, cursorTargetY);
            moveUnit.setMode((byte) 1);
            moveUnit.mode = 1;
            // Same step cost as for the player: reach at the start minus reach at the destination,
            // 20 action points per step.
            costMoving = (byte) (m_MoveList[moveUnit.cellY][moveUnit.cellX] - m_MoveList[cursorTargetY][cursorTargetX]);
            moveUnit.actionPoints = moveUnit.actionPoints - costMoving * 20;
            // gameTime is set back to the mark time of this sub-step.
            gameTime = markTime;
            subState = 2;
            return;
          }
          if (subState == 2) {}
        }
        return;
      }
      if (battleStep == STEP_BEAT_BACK) {
        handleBeatBack();
      } else if (battleStep == STEP_NEXT_UNIT) {
        // A dead active unit ends its turn at once.
        if (activeUnit.hp <= 0) {
          handleNextTurn();
        }
        // aiSteps counts planning rounds; past Unit.maxAiSteps, or below 20 action points, the
        // cost of one step, the unit is marked finished and the next unit is chosen.
        activeUnit.aiSteps++;
        if (activeUnit.aiSteps > Unit.maxAiSteps) {
          activeUnit.mode = 3;
        }
        if (activeUnit.actionPoints < 20) {
          activeUnit.mode = 3;
        }
        if (activeUnit.mode == 3) {
          activeUnit.aiSteps = 0;
          handleNextTurn();
        }
        // Only units not on side 0 are planned by findAttackTarget.
        if (activeUnit.side != 0) {
          findAttackTarget(activeUnit);
        }
      }
    }
  }

  //敌方AI：在可移动范围内选择攻击对象或最佳落点
  public void findAttackTarget(Unit unit)
  {
    // Clears the grid and fills it with the unit's reach, then scans every reachable cell whose
    // terrain is at most terrain_max.
    fillMoveCost(m_MoveList, 0);
    rangeColor = RANGE_MOVE;
    unit.computeReach(m_MoveList);
    int bestScore = -10000;
    int rows = m_MoveList.length;
    for (int y = 0; y < rows; y++) {
      int cols = m_MoveList[y].length;
      for (int x = 0; x < cols; x++) {
        Unit occupant = findUnitAt(x, y, (byte) -1, (byte) 1);
        if (m_MoveList[y][x] > 0 && BattleScreen.mapData[y][x] <= terrain_max) {
          // At its own cell a unit with a target in range attacks without moving, and an AI type 0
          // unit with none stays put and stops scanning that row.
          if (occupant == unit) {
            scorePosition(occupant, x, y, null, null);
            Unit[] targets = unit.findTargets(unit.cellX, unit.cellY, (byte) 0);
            if (targets.length > 0) {
              targetUnit = targets[0];
              aiTargetX = x;
              aiTargetY = y;
              battleStep = STEP_MENU;
            }
            if (targets.length == 0 && unit.aiType == 0) {
              targetUnit = null;
              battleStep = STEP_MENU;
              break;
            }
          } else {
            // Any other reachable cell becomes the walk destination when its score beats the best
            // so far; the strict comparison keeps the first cell found on a tie, scanning row by
            // row.
            int score;
            if ((score = scorePosition(unit, x, y, null, null)) > bestScore) {
              attackerUnit = null;
              pendingTarget = null;
              bestScore = score;
              aiTargetX = x;
              aiTargetY = y;
              battleStep = STEP_MOVE;
              subState = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Scores a cell: AI type 0 gets a flat 1000; type 1 gets 100 per target attackable from the
   * cell, or else 20 per unit returned by findUnitsInRange with arguments attackRange[0] and 6.
   * Example: two targets give 200; none but three nearby give 60. Other AI types score 0.
   */
  public int scorePosition(Unit unit, int x, int y, Unit attacker, Unit defender)
  {
    int score = 0;
    switch (unit.aiType) {
    case 0:
      score = 1000;
      break;
    case 1:
      {
        Unit[] targets = unit.findTargets((byte) x, (byte) y, (byte) 0);
        if (targets.length > 0) {
          score += targets.length * 100;
          break;
        }
        score += unit.findUnitsInRange((byte) x, (byte) y, unit.attackRange[0], 6, (byte) 0).length * 20;
        break;
      }
    default:
      break;
    }
    return score;
  }

  /**
   * The view follows a walking unit when there is one, otherwise the cursor.
   */
  public final void updateView()
  {
    if (moveUnit == null) {
      scrollViewTo(m_pCursorAni.pixelX, m_pCursorAni.pixelY);
      return;
    }
    scrollViewTo(moveUnit.pixelX, moveUnit.pixelY);
  }

  //视图每帧向目标移动一半距离，X最多24，Y最多12
  public final void scrollViewTo(int x, int y)
  {
    // viewClamped stays true only when the view was already on target on both axes at the start of
    // the call; handleBattleKey and handleScrollKey wait for it.
    viewClamped = true;
    int targetX = targetViewX(x);
    int targetY = targetViewY(y);
    int dx = targetX - viewX;
    int dy = targetY - viewY;
    if (dx != 0) {
      // Example: dx 50 gives a step of 25, capped to 24; dx 3 gives 1; dx -1 gives 0, raised to
      // -1, so the view always reaches the target exactly.
      int step = dx / 2;
      if (dx < 0) {
        if (step > -1) {
          step = -1;
        } else if (step < -24) {
          step = -24;
        }
      } else if (step < 1) {
        step = 1;
      } else if (step > 24) {
        step = 24;
      }
      viewX += step;
      viewClamped = false;
    }
    if (dy != 0) {
      int step = dy / 2;
      if (dy < 0) {
        if (step > -1) {
          step = -1;
        } else if (step < -12) {
          step = -12;
        }
      } else if (step < 1) {
        step = 1;
      } else if (step > 12) {
        step = 12;
      }
      viewY += step;
      viewClamped = false;
    }
  }

  /**
   * Returns the offset that centres pixel x, clamped so the map edges stay on screen; a map
   * narrower than 176 is centred instead. Example with a 648-pixel map: x 100 gives 88 - 100 =
   * -12, and x 20 gives 68, clamped to 0.
   */
  public final int targetViewX(int x)
  {
    int width = 176;
    int offset;
    if (mapPixelWidth > width) {
      if ((offset = width / 2 - x) > 0) {
        offset = 0;
      } else if (offset < width - mapPixelWidth) {
        offset = width - mapPixelWidth;
      }
    } else {
      offset = (width - mapPixelWidth) / 2;
    }
    return offset;
  }

  /**
   * Same for y over the 162-pixel map area, except that any offset above -12 snaps to 0. Example:
   * y 90 gives -9, which becomes 0; y 120 gives -39.
   */
  public final int targetViewY(int y)
  {
    int offset;
    if (mapPixelHeight > 162) {
      if ((offset = 81 - y) > -12) {
        offset = 0;
      } else if (offset < 162 - mapPixelHeight) {
        offset = 162 - mapPixelHeight;
      }
    } else {
      offset = (162 - mapPixelHeight) / 2;
    }
    return offset;
  }

  /**
   * Selection sort that empties units into a new Vector ordered by screen row x + y descending,
   * ties by larger screen column first, so the last element is the farthest unit. It takes
   * quadratic time on every frame.
   */
  public Vector sortUnitsByPriority()
  {
    Vector sorted = new Vector();
    int index = 0;
    int sum = 0;
    int column = 0;
    while (units.size() != 0) {
      int best = 0;
      int bestSum = 0;
      byte bestCol = 99;
      for (int i = 0; i < units.size(); i++) {
        SpriteAnimation sprite = (Unit) units.elementAt(i);
        if (bestSum < sprite.cellY + sprite.cellX) {
          best = i;
          bestSum = sprite.cellY + sprite.cellX;
          bestCol = screenCol(sprite.cellX, sprite.cellY);
        } else if (bestSum == sprite.cellY + sprite.cellX && bestCol < screenCol(sprite.cellX, sprite.cellY)) {
          best = i;
          bestSum = sprite.cellY + sprite.cellX;
          bestCol = screenCol(sprite.cellX, sprite.cellY);
        }
      }
      sorted.addElement(units.elementAt(best));
      units.removeElementAt(best);
    }
    return sorted;
  }

  /**
   * Draws the visible part of the map in two passes: ground tiles first, then row by row the
   * cursor, range outlines, tall terrain, units and effects, so nearer objects cover farther ones.
   */
  public void drawMap()
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, LoadingScreen.SCREEN_WIDTH, LoadingScreen.SCREEN_HEIGHT);
    int firstRow;
    // Visible diagonal rows and columns follow from the view offset. Example: viewX -50 and viewY
    // -30 give firstCol 2 and firstRow 2, with startX -2 and tileY -6, the screen positions of
    // those tiles (2 * 24 - 50 and 2 * 12 - 30).
    if ((firstRow = -viewY / 12) < 0) {
      firstRow = 0;
    }
    int firstCol = -viewX / 24;
    int lastCol = (176 - viewX - 1 + 24) / 24;
    int lastRow;
    if ((lastRow = (162 - viewY + 12) / 12) >= diagRows) {
      lastRow = diagRows - 1;
    }
    int startX;
    if (viewX < 0) {
      startX = viewX % 24;
    } else {
      startX = viewX;
    }
    int tileY;
    if (viewY < 0) {
      tileY = viewY % 12;
    } else {
      tileY = viewY;
    }
    int spriteY = tileY;
    //地面层
    for (int row = firstRow; row <= lastRow; row++) {
      int drawX = startX;
      for (int col = firstCol; col <= lastCol; col++) {
        byte x = mapX(col, row);
        byte y = mapY(col, row);
        // Ground pass: values below terrain_max draw frame value - 1; 24 draws frame 0 and other
        // tall values draw frame 1 as ground under the tall tile drawn later.
        if (x != -1 && y != -1) {
          if (BattleScreen.mapData[y][x] < terrain_max) {
            m_mapBg.drawParts(graphics, drawX, tileY, BattleScreen.mapData[y][x] - 1);
          } else if (BattleScreen.mapData[y][x] == 24) {
            m_mapBg.drawParts(graphics, drawX, tileY, 0);
          } else {
            m_mapBg.drawParts(graphics, drawX, tileY, 1);
          }
        }
        drawX += 24;
      }
      tileY += 12;
    }
    //光标、范围、高层地形、单位与特效，按行由远及近绘制
    int unitIndex = units.size() - 1;
    // Both lists are walked from their far end, since units is sorted nearest first; an index
    // drops once its object is drawn or the scan has passed its cell.
    int effectIndex = pendingEffects.size() - 1;
    // The extra row lets objects on the row just below the last visible one be drawn.
    for (int row = firstRow; row <= lastRow + 1; row++) {
      int drawX = startX;
      for (int col = firstCol; col <= lastCol; col++) {
        Unit unit = null;
        SpriteAnimation effect = null;
        if (unitIndex >= 0) {
          unit = (Unit) units.elementAt(unitIndex);
        }
        if (effectIndex >= 0) {
          effect = (SpriteAnimation) pendingEffects.elementAt(effectIndex);
        }
        byte x = mapX(col, row);
        byte y = mapY(col, row);
        // The cursor's screen position is stored for drawCommandMenu.
        if (x == cursorTargetX && y == cursorTargetY) {
          m_pCursorAni.drawParts(graphics, drawX, spriteY, 0);
          cursorScreenX = drawX;
          cursorScreenY = spriteY;
        }
        if (x != -1 && y != -1) {
          if (m_MoveList[y][x] > 0) {
            drawRangeTile(drawX, spriteY, rangeColor);
          }
          if (BattleScreen.mapData[y][x] >= terrain_max) {
            m_mapBg.drawParts(graphics, drawX, spriteY, BattleScreen.mapData[y][x] - 1);
          }
        }
        if (unit != null && screenRow(unit.cellX, unit.cellY) == row && screenCol(unit.cellX, unit.cellY) == col) {
          // A walking unit (mode 1) draws itself from its own pixel position and the view offset
          // instead of the tile position.
          if (unit.mode != 1) {
            unit.paintUnit(graphics, drawX, spriteY);
          } else {
            unit.render(graphics, viewX, viewY);
          }
          unitIndex--;
        } else if (unit != null
                && (row > unit.cellX + unit.cellY || row == unit.cellX + unit.cellY && col > screenCol(unit.cellX, unit.cellY))) {
          unitIndex--;
        }
        if (effect != null && screenRow(effect.cellX, effect.cellY) == row && screenCol(effect.cellX, effect.cellY) == col) {
          effect.drawParts(graphics, drawX, spriteY, effect.currentFrame);
          effectIndex--;
        } else if (effect != null
                && (row > effect.cellX + effect.cellY || row == effect.cellX + effect.cellY && col > screenCol(effect.cellX, effect.cellY))) {
          effectIndex--;
        }
        drawX += 24;
      }
      spriteY += 12;
    }
  }

  /**
   * Outlines a 48 by 24 diamond centred on (x, y), in blue for movement, red for attacks and green
   * for skills.
   */
  public void drawRangeTile(int x, int y, int color)
  {
    switch (color) {
    case RANGE_MOVE:
      graphics.setColor(255);
      break;
    case RANGE_ATTACK:
      graphics.setColor(16711680);
      break;
    case RANGE_SKILL:
      graphics.setColor(65280);
      break;
    default:
      break;
    }
    graphics.drawLine(x - 24, y, x, y - 12);
    graphics.drawLine(x - 24, y, x, y + 12);
    graphics.drawLine(x, y + 12, x + 24, y);
    graphics.drawLine(x, y - 12, x + 24, y);
  }

  //mode 1：按坐标（key为阵营，-1不限）；0：该阵营未行动完的单位；2：按角色编号；3：该阵营任意单位
  public final Unit findUnitAt(int x, int y, byte key, byte mode)
  {
    // Returns the first match in list order, which after sorting is the nearest unit; x and y
    // matter only for mode 1, and null means no match.
    for (int i = 0; i < units.size(); i++)
    {
      Unit unit = (Unit) units.elementAt(i);
      if (mode == 1 && x == unit.cellX && y == unit.cellY && (key == -1 || unit.side == key)) {
        return unit;
      }
      if (mode == 0 && unit.side == key && unit.mode != 3) {
        return unit;
      }
      if (mode == 2 && unit.data[0] == key) {
        return unit;
      }
      if (mode == 3 && unit.side == key) {
        return unit;
      }
    }
    return null;
  }

  /**
   * Rebuilds the move range of a unit from an empty grid.
   */
  public void recalcMoveCost(Unit unit)
  {
    fillMoveCost(m_MoveList, 0);
    unit.computeReach(m_MoveList);
  }

  /**
   * Fills exactly mapHeight by mapWidth cells, so the grid must be at least that large.
   */
  public final void fillMoveCost(byte[] [] map, int value)
  {
    for (int y = 0; y < mapHeight; y++) {
      for (int x = 0; x < mapWidth; x++) {
        map[y][x] = (byte) value;
      }
    }
  }

  /**
   * Builds the command list: move above 20 action points, attack above 40 with a target in range
   * unless data[1] is 2, skill when skills exist and speed remains, equip above 30, and END always
   * last. Example: 40 points with a target gives {MOVE, EQUIP, END}. CMD_UPGRADE is never added
   * here.
   */
  public final byte[] buildMoveOptions(Unit unit)
  {
    byte count = 0;
    byte[] options = new byte[actionOptions.length];
    if (unit.actionPoints > ACTION_COSTS[0]) {
      options[count++] = CMD_MOVE;
    }
    if (unit.actionPoints > ACTION_COSTS[1] && unit.findTargets(unit.cellX, unit.cellY, (byte) 0).length > 0
            && unit.data[1] != 2) {
      options[count++] = CMD_ATTACK;
    }
    // Reads activeUnit's speed; every caller passes activeUnit as unit.
    if (buildSkillOptions(unit).length > 0 && activeUnit.speed > 0) {
      options[count++] = CMD_SKILL;
    }
    if (unit.actionPoints > ACTION_COSTS[3]) {
      options[count++] = CMD_EQUIP;
    }
    byte size = (byte) (count + 1);
    options[count] = CMD_END;
    byte[] result = new byte[size];
    System.arraycopy(options, 0, result, 0, size);
    return result;
  }

  /**
   * Collects element 3 of each weapon row for the unit's data[1], keeping at most three; five rows
   * yield the first three codes.
   */
  public final byte[] buildSkillOptions(Unit unit)
  {
    byte count = 0;
    byte[] skills = new byte[Unit.unitWeapons[unit.data[1]].length];
    for (int i = 0; i < Unit.unitWeapons[unit.data[1]].length; i++) {
      if (count + 1 < 4) {
        skills[count++] = Unit.unitWeapons[unit.data[1]][i][3];
      }
    }
    byte[] result = new byte[count];
    System.arraycopy(skills, 0, result, 0, count);
    return result;
  }

  /**
   * Carries out a chosen command. Move shows the reach; attack marks the attack range and puts the
   * cursor on the first target; skill opens the submenu; equip and upgrade leave for menu screens;
   * end finishes the unit and, if a player unit is active again, rebuilds its commands.
   */
  public void setActionState(byte command)
  {
    switch (command) {
    case CMD_MOVE:
      recalcMoveCost(activeUnit);
      battleStep = STEP_MOVE;
      showPanel = false;
      rangeColor = RANGE_MOVE;
      break;
    case CMD_ATTACK:
      fillMoveCost(m_MoveList, 0);
      battleStep = STEP_TARGET;
      attackTargets = activeUnit.findTargets(activeUnit.cellX, activeUnit.cellY, (byte) 0);
      Unit.markRadius(m_MoveList, activeUnit.cellX, activeUnit.cellY, activeUnit.attackRange[1],
              activeUnit.attackRange[0]);
      showPanel = false;
      targetIndex = 0;
      rangeColor = RANGE_ATTACK;
      // The attack command is only offered when a target exists, so attackTargets[0] is present.
      cursorTargetX = attackTargets[0].cellX;
      cursorTargetY = attackTargets[0].cellY;
      break;
    case CMD_SKILL:
      skillIndex = 0;
      skillMenuOpen = true;
      skillOptions = buildSkillOptions(activeUnit);
      break;
    case CMD_EQUIP:
      changeScreen((byte) 7);
      break;
    case CMD_UPGRADE:
      changeScreen((byte) 8);
      break;
    case CMD_END:
      handleNextTurn();
      if (activeUnit != null && turnPhase == TURN_PLAYER) {
        commandOptions = buildMoveOptions(activeUnit);
        showPanel = false;
        commandIndex = 0;
        break;
      }
      showPanel = false;
      break;
    default:
      break;
    }
  }

  /**
   * Sets up targeting for a skill. Offensive skills use the attack range and the targets from
   * findTargets; support skills take units from findUnitsInRange with arguments 0, 2 and 1 and a
   * radius-2 green outline. skillAttack is set so the next attack clears speed and the skill menu
   * reopens afterwards.
   */
  public void selectTargetOptions(byte skill)
  {
    try {
      switch (skill) {
      case SKILL_HEAVY_STRIKE:
      case SKILL_FIERCE_STRIKE:
      case SKILL_SATELLITE:
      case SKILL_PRECISION:
      case SKILL_CONFUSE:
      case SKILL_STRIKE:
        fillMoveCost(m_MoveList, 0);
        battleStep = STEP_TARGET;
        attackTargets = activeUnit.findTargets(activeUnit.cellX, activeUnit.cellY, (byte) 0);
        Unit.markRadius(m_MoveList, activeUnit.cellX, activeUnit.cellY, activeUnit.attackRange[1],
                activeUnit.attackRange[0]);
        showPanel = false;
        skillMenuOpen = false;
        targetIndex = 0;
        rangeColor = RANGE_ATTACK;
        cursorTargetX = attackTargets[0].cellX;
        cursorTargetY = attackTargets[0].cellY;
        break;
      case SKILL_ARMOR_20:
      case SKILL_SPEED_UP:
      case SKILL_ARMOR_40:
      case SKILL_AREA_BUFF:
      case SKILL_AREA_SHIELD:
        fillMoveCost(m_MoveList, 0);
        battleStep = STEP_TARGET;
        attackTargets = activeUnit.findUnitsInRange(activeUnit.cellX, activeUnit.cellY, 0, 2, (byte) 1);
        Unit.markRadius(m_MoveList, activeUnit.cellX, activeUnit.cellY, (byte) 2, (byte) 0);
        showPanel = false;
        skillMenuOpen = false;
        targetIndex = 0;
        rangeColor = RANGE_SKILL;
        cursorTargetX = attackTargets[0].cellX;
        cursorTargetY = attackTargets[0].cellY;
        break;
      default:
        break;
      }
      skillAttack = true;
    }
    catch (Exception localException) {}
  }

  /**
   * Finishes activeUnit and moves to the next unfinished unit of its side. When none is left, the
   * phase flips, a banner shows, the turn counter rises after the enemy side, and the units of the
   * side that just finished are refreshed before the first unit of the new phase is selected.
   */
  public void handleNextTurn()
  {
    activeUnit.setMode((byte) 3);
    moveUndoable = false;
    commandIndex = 0;
    skillIndex = 0;
    fillMoveCost(m_MoveList, 0);
    byte side = activeUnit.side;
    activeUnit = null;
    activeUnit = findUnitAt(0, 0, side, (byte) 0);
    if (activeUnit != null)
    {
      moveCursorTo(activeUnit.cellX, activeUnit.cellY);
    }
    else {
      turnPhase = side == 0 ? TURN_ENEMY : TURN_PLAYER;
      showBanner(turnPhase);
      if (side == 1) {
        turnNumber++;
      }
      int healedCount = 0;
      int chargedCount = 0;
      //新回合：恢复行动力和技能值，生命与攻击按20%回复
      for (int i = 0; i < units.size(); i++) {
        Unit unit = (Unit) units.elementAt(i);
        if (unit.side == side) {
          unit.setMode((byte) 0);
          unit.actionPoints = Unit.calcActionPoints(unit.data, unit.stats);
          // 20 % of current hp, capped at maxHp: hp 50 of 60 gains 10 to reach 60, hp 55 gains 11,
          // cut to 5. Attack follows the same rule with maxAttack.
          int hpGain = unit.hp * 20 / 100;
          if (unit.hp + hpGain > unit.maxHp) {
            hpGain = unit.maxHp - unit.hp;
          }
          unit.hp += hpGain;
          int attackGain = unit.attack * 20 / 100;
          if (unit.attack + attackGain > unit.maxAttack) {
            attackGain = unit.maxAttack - unit.attack;
          }
          unit.attack += attackGain;
          // The applied gains are stored on the unit.
          unit.hpGain = hpGain;
          unit.attackGain = attackGain;
          unit.actionPoints = unit.maxActionPoints;
          unit.speed = unit.baseSpeed;
          unit.flashFrames = 0;
        }
      }
      activeUnit = findUnitAt(0, 0, turnPhase, (byte) 0);
      if (activeUnit != null) {
        moveCursorTo(activeUnit.cellX, activeUnit.cellY);
      }
      // The player phase waits for input at STEP_MENU; the enemy phase starts planning with
      // STEP_NEXT_UNIT.
      battleStep = turnPhase == TURN_PLAYER ? STEP_MENU : STEP_NEXT_UNIT;
    }
  }

  /**
   * Queues a hit effect on targetUnit's cell and moves the cursor there; updateEffects advances it
   * and starts the counterattack check when it ends.
   */
  public void spawnEffect(Unit attacker)
  {
    SpriteAnimation target = targetUnit;
    m_pCursorAni.setCell(target.cellX, target.cellY);
    SpriteAnimation effect = new SpriteAnimation(m_effectAni);
    // The condition reduces to skillAttack with data[1] equal to 2, which uses sequence 12 plus
    // the skill index.
    if (skillAttack && (attacker.data[1] == 2 || !skillAttack))
    {
      effect.sequence = (byte) (12 + skillIndex);
      effect.setSequence(effect.sequence);
    }
    else {
      // Otherwise the sequence is data[1] * 5 + data[5], so data[1] 1 and data[5] 2 give 7; skill
      // attacks by data[1] 1 units with data[0] below 7 use 11 for the first skill and 17 for the
      // others.
      effect.setSequence((byte) (attacker.data[1] * 5 + attacker.data[5]));
      if (skillAttack && attacker.data[1] == 1 && attacker.data[0] < 7) {
        if (skillIndex == 0) {
          effect.setSequence((byte) 11);
        } else {
          effect.setSequence((byte) 17);
        }
      }
    }
    effect.cellX = target.cellX;
    effect.cellY = target.cellY;
    pendingEffects.addElement(effect);
  }

  /**
   * Sets the cursor cell and the hovered unit; a failure, such as a cursor sprite not yet created,
   * is ignored.
   */
  public void moveCursorTo(byte x, byte y) {
    try {
      cursorTargetX = x;
      cursorTargetY = y;
      m_pCursorAni.setCell((byte) cursorTargetX, (byte) cursorTargetY);
      hoverUnit = findUnitAt(cursorTargetX, cursorTargetY, (byte) -1, (byte) 1);
    } catch (Exception localException) {}
  }

  /**
   * Hands the display to the menu screen and prepares one of its pages while updating progress: 0
   * main menu with battle data cleared, 6 build menu, 7 equipment for activeUnit, 8 upgrade for
   * activeUnit. menu.state is 9 while loading and the page number afterwards.
   */
  public void changeScreen(byte screen)
  {
    setProgress(0);
    menu.state = 9;
    display.currentScreen = display.menuScreen;
    switch (screen)
    {
    case 0:
      GameAppBase.probeRecordStore();
      screenState = STATE_LOADING;
      clearData();
      setProgress(10);
      menu.coverImage = GameCanvas.loadImage("cover");
      setProgress(40);
      menu.mainMenu = new SpriteAnimation("MainMenu", false, 1);
      setProgress(80);
      menu.mainMenuFlags = menu.buildMainMenuFlags();
      display.controlTrack((byte) 0, (byte) 1);
      break;
    case 6:
      clearData();
      setProgress(30);
      menu.arrowIcons = new SpriteAnimation("Arrow", false, 1);
      setProgress(50);
      menu.slotIcons = new SpriteAnimation("BuildIco", false, 1);
      setProgress(70);
      GameMenuScreen.cursorIcons = new SpriteAnimation("MenuEquip", true, 1);
      menu.optionIcons = new SpriteAnimation("RoleAttribute", false, 1);
      setProgress(90);
      menu.menuState = 10;
      break;
    case 7:
      GameMenuScreen.cursorIcons = new SpriteAnimation("MenuEquip", true, 1);
      // loadoutSlots is a copy of the unit's data, while loadout refers to the unit's own array.
      menu.loadoutSlots = new byte[activeUnit.data.length];
      System.arraycopy(activeUnit.data, 0, menu.loadoutSlots, 0, activeUnit.data.length);
      m_UnitAniArr[activeUnit.data[1]].setSequence((byte) (1 + menu.loadoutSlots[5] * 16));
      menu.slotChoices = menu.buildChoices(menu.loadoutSlots, activeUnit.stats, 0);
      menu.loadout = activeUnit.data;
      menu.itemStats = activeUnit.stats;
      menu.editedUnit = activeUnit;
      break;
    case 8:
      menu.loadout = activeUnit.data;
      menu.itemStats = activeUnit.stats;
      menu.menuState = 8;
      menu.optionIcons = new SpriteAnimation("RoleAttribute", false, 1);
      break;
    default:
      break;
    }
    setProgress(100);
    menu.state = screen;
  }

  /**
   * Drops battle sprites and units, resets turn, result, banner and event flags, then requests
   * garbage collection.
   */
  public void clearData()
  {
    m_pCursorAni = null;
    m_cmdMenuAni = null;
    units = null;
    pendingEffects = null;
    m_effectAni = null;
    LoadingScreen.infoIconSprite = null;
    showPanel = false;
    turnNumber = 1;
    eventPending[0] = true;
    m_MissionResult = 0;
    messageShown = false;
    bannerText = null;
    turnPhase = TURN_PLAYER;
    for (int i = 0; i < eventPending.length; i++) {
      eventPending[i] = true;
    }
    System.gc();
  }
}
