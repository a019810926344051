/*
 * Runs the game's front-end menus: the opening logo sequence, the main menu, sound settings, help
 * pages, a message list, an equipment shop and a unit loadout editor. The inherited state field
 * drives both halves of each frame: keyPressed sends keys to a handler for that state, and update
 * draws the matching screen. The intro runs LOGO_SHOW, then LOGO_FADE, then TITLE_SHOW, counting
 * frames in spare before showMainMenu. Shop and loadout handlers share cursor fields (cursorPos,
 * cursorCategory, cursorSlot, cursorRow) with the paint methods that read them. setMenuMode hands
 * control back to display.gameModel, and the sound choice is kept in a record store through
 * saveOptions and loadOptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameMenuScreen extends LoadingScreen
{
  /**
   * Number of messages shown per page by paintMessageList; page p starts at entry PAGE_SIZE * p.
   */
  final static int PAGE_SIZE = 6;
  final static int SLOT_COUNT = 4;

  final static byte POS_TOP = 0;
  final static byte POS_RIGHT = 1;
  final static byte POS_BOTTOM = 2;
  final static byte POS_LEFT = 3;

  /**
   * Intro state numbers, kept apart from the small state numbers (0 to 9) that update and
   * keyPressed also switch on.
   */
  final static byte LOGO_SHOW = 20;
  final static byte LOGO_FADE = 21;
  final static byte TITLE_SHOW = 22;

  final static int TITLE_Y = 65;
  final static int LIST_Y = 100;
  final static int LINE_HEIGHT = 19;

  final static byte ICON_SIZE = 16;
  final static byte TAB_ARMOR_LIGHT = 0;
  final static byte TAB_ARMOR_HEAVY = 0;
  final static byte TAB_ARMOR_ENERGY = 3;
  final static byte TAB_CORE_MAX = 11;
  final static byte TAB_NEURAL = 2;

  final static byte KIND_WEAPON_BASE = 0;
  final static byte KIND_WEAPON_A = 1;
  final static byte KIND_WEAPON_B = 2;
  final static byte KIND_WEAPON_C = 4;
  final static byte KIND_WEAPON_D = 5;
  final static byte KIND_WEAPON_E = 3;
  final static byte KIND_WEAPON_F = 6;
  final static byte KIND_WEAPON_G = 7;
  final static byte KIND_WEAPON_H = 8;
  final static byte KIND_WEAPON_I = 9;

  /**
   * Shop page shown by paintShop and handled by handleMenuKey: 0 buy, 1 sell, 2 and 3 the unit
   * lists, STATE_DETAIL the four-tile hub; confirming on the hub copies cursorPos into this field.
   */
  byte menuState = 0;
  final static byte STATE_DETAIL = 10;

  final static byte TAB_0 = 0;
  final static byte TAB_1 = 1;
  final static byte TAB_2 = 2;
  final static byte TAB_3 = 3;

  final static byte KIND_0 = 0;
  final static byte KIND_1 = 1;
  final static byte KIND_2 = 2;
  final static byte KIND_3 = 3;


  /**
   * Intro images loaded by enterState and set to null when TITLE_SHOW finishes.
   */
  Image monternetLogo;
  Image bboxLogo;
  Image logoS40;
  /**
   * Set to true when a saved game is continued and to false for a new game.
   */
  static boolean inGame=false;

  public SpriteAnimation mainMenu;
  public SpriteAnimation slotIcons;
  /**
   * menuIndex is a position in mainMenuFlags; pageIndex is shared by the help pages and the
   * message list.
   */
  private byte menuIndex;
  private byte pageIndex;
  private byte listIndex;
  private byte[] selectedLevels;
  /**
   * Slogan revealed in LOGO_SHOW; enterState sets it only when GameCanvas.digitalRed is true, and
   * LOGO_SHOW sets it back to null when it ends.
   */
  String hintText=null;
  Image coverImage;
  public SpriteAnimation arrowIcons;
  public SpriteAnimation optionIcons;
  public static SpriteAnimation cursorIcons;
  /**
   * Action ids of the visible main-menu entries in display order, from buildMainMenuFlags;
   * handleMainKey acts on the id stored at menuIndex, not on the position.
   */
  byte[] mainMenuFlags;
  /**
   * Drawn by TITLE_SHOW on every frame and set to null when that state finishes, so TITLE_SHOW
   * depends on it still being present.
   */
  String[] copyrightLines=
  {
   "示例游戏","工作室","版 权 所 有","www.studio.example" };

  /**
   * Each inner array is one help page; paintHelp draws its lines one below another, and
   * handleHelpKey cycles pageIndex through the pages.
   */
  String[][] helpPages =
  {
    {
      "游戏描述：",
      "本游戏是一款以机器",
      "人战争为题材的战棋",
      "类游戏。游戏中扮演",
      "寒枫带领的作战小队",
      "，与叛军展开激战。"
    },
    {
      "游戏规则：",
      "游戏为回合制战棋游",
      "戏，游戏分关卡进行",
      "，每关都有不同的任",
      "务，完成任务进入下",
      "一关。"
    },
    {
      "操作说明：",
      "方向键/2/4/6/8键：",
      "移动光标",
      "左功能键/数字5键",
      "/中心键：",
      "确定 ",
      "右功能键：",
      "取消"
    },
    {
      "操作说明：",
      "在游戏场景中，",
      "右功能键暂停游戏，",
      "呼出游戏功能菜单。",
    },
    {
      "客服信息：",
      "客服电话：",
      "010- 00000000",
      "",
      "客服EMAIL：",
      "help@studio.example"
    },
    {
      "关于：",
      "示例游戏工作室",
      "精品发行",
      "",
      "更多娱乐：",
      "www.studio.example",
      "游戏版本：" + GameCanvas.version
    }
  };


  /**
   * Strings paged by paintMessageList in state 5.
   */
  Vector messageList;
  /**
   * Pixel width of hintText, measured each LOGO_SHOW frame so the reveal clip can grow in sixths
   * of it.
   */
  int hintWidth = 0;

  /**
   * Set by enterState and cleared by showMainMenu.
   */
  boolean needsRedraw = true;


  /**
   * Spent when buying at the full price and raised by half the price (rounded down) when selling.
   */
  int credits;


  // Item ownership counts
  byte[][] ownedItems =
  {
     {1, 0, 1, 1, 1},
     {0, 0, 0, 0, 0},
     {1, 1, 0, 1, 1},
     {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
  };

  // Item names by category
  String[][] itemCategoryNames =
  {
         {"轻型装甲", "军用装甲", "重型装甲", "合金装甲", "能量装甲"},
      {"初级核心", "中级核心", "高级核心", "特级核心", "完美核心"},
      {"初级神经", "中级神经", "高级神经", "特级神经", "终极神经"},
      {"合金军刀", "高能军刀", "军用光刀", "粒子光刀", "#110光刀"},
      {"军用步枪", "高能光枪", "军用导弹", "核子飞弹","轨道光炮"},
      {"电波干扰","电磁干扰","粒子干扰"},

  };

  byte[] categoryOffsets =
  {
    0, 5, 10
  };

  /**
   * Indexed by loadout[1] in paintSelectEquip, with the same order as CAT_NEAR, CAT_GUN and
   * CAT_SPECIAL.
   */
  static String[] categoryNames =
  {
    "近程系", "枪械系", "特殊系"
  };

  /**
   * loadout and itemStats are bound together to one row of itemLoadoutTable and itemStatTable when
   * a unit is confirmed in shop page 2; loadout[7] holds the ability bits.
   */
  public byte[] loadout;
  public byte[] itemStats;
  /**
   * Name row for the slot being edited, set by buildChoices as a side effect; paintSelectEquip
   * indexes it with slotChoices entries.
   */
  String[] itemNames;

  /**
   * Differences between the preview loadout and the current loadout, computed in handleLoadoutKey
   * sub-state 1 and drawn by paintSelectEquip.
   */
  int deltaArmor;
  int deltaDamage;
  int deltaMorale;
  int deltaActionPoints;
  int deltaSpeed;
  int deltaAttack;

  public final static byte CAT_NEAR = 0; // 近身类
  public final static byte CAT_GUN = 1; // 枪类
  public final static byte CAT_SPECIAL = 2;

  public final static byte CAT_EXTRA = 3; // 附加类.

  /**
   * slotChoices holds candidate item indices for the slot at cursorPos. In loadoutSlots, entry 1
   * is the unit category and entries 2 to 5 are the four equipped items.
   */
  byte[] slotChoices;
  byte[] loadoutSlots;

  /**
   * 0 while picking one of the four slots, 1 while picking an item for it.
   */
  byte subState;
  byte choiceIndex;
  /**
   * Four-way cursor reused by the shop hub, the shop sub-menu routing and the loadout slot picker;
   * each of those layouts has positions 0 to 3.
   */
  byte cursorPos;

  /**
   * Arguments to setMenuMode; that method also accepts 2, which handleTabKey passes to go straight
   * back to battle.
   */
  public final static byte MODE_SINGLE = 0;
  public final static byte MODE_MULTI = 1;

  /**
   * Receives the edited loadout in setMenuMode's multi mode, so it must be assigned before that
   * mode is used.
   */
  Unit editedUnit;

  /**
   * cursorCategory is the item row in buy/sell or the unit row on pages 2 and 3; cursorSlot is the
   * position in slotItems or pickList, or the column (0 or 1) in handleTabKey.
   */
  byte cursorCategory;
  byte cursorSlot;

  /**
   * Row within the handleTabKey columns: 7 ability rows in column 0 and 8 stat rows in column 1,
   * matching paintLoadout's two loops.
   */
  byte cursorRow;
  /**
   * When true, handleMenuKey routes keys by cursorPos instead of menuState, and paintShop draws an
   * overlay.
   */
  boolean inSubMenu = false;
  byte[] slotItems;
  byte[] pickList;

  /**
   * Seven ability labels; paintLoadout draws label i in white when loadout[7] has
   * Unit.ABILITY_BITS[i] set, otherwise in black.
   */
  String[] statNames =
  {
    "灵活", "行动", "两段", "格斗", "反击", "再生", "感应"
  };

  /**
   * One row per shop unit: entry 0 is the panel frame drawn for it, entry 1 its category (0 to 2),
   * and entry 7 the ability bits recomputed when the row is confirmed; the row count bounds
   * cursorCategory on shop pages 2 and 3.
   */
  byte[][] itemLoadoutTable =
  {
    {0, 1, 1, 1, 0, 1, 0, 0},
    {1, 0, 2, 0, 0, 2, 0, 0},
    {2, 0, 2, 0, 0, 3, 0, 0},
    {3, 0, 2, 0, 0, 4, 0, 0},
    {4, 0, 4, 0, 0, 0, 0, 0},
    {5, 0, 0, 0, 0, 0, 0, 0},
    {6, 0, 1, 0, 0, 0, 0, 0},
    {7, 0, 2, 0, 0, 3, 0, 0},
    {8, 0, 3, 0, 0, 0, 0, 0},
    {9, 0, 4, 0, 0, 0, 0, 0},
  };

  /**
   * Eight stat values per unit row, paired by index with itemLoadoutTable rows; paintLoadout draws
   * each one against Unit.unitBaseStats for the same row.
   */
  byte[][] itemStatTable =
  {
    {95, 90, 90, 90, 95, 90, 95, 90},
    {100, 100, 100, 100, 100, 100, 100, 100},
    {90, 60, 60, 90, 100, 80, 95, 75},
    {70, 80, 80, 80, 90, 95, 90, 90},
    {65, 70, 70, 80, 85, 95, 90, 85},
    {70, 95, 80, 80, 80, 70, 80, 95},
    {70, 95, 80, 80, 80, 70, 80, 90},
    {60, 85, 95, 80, 75, 65, 75, 100},
    {70, 85, 95, 80, 75, 65, 80, 95},
    {100, 100, 100, 100, 100, 100, 100, 100},
    {100, 100, 100, 100, 100, 100, 100, 100},
    {100, 100, 100, 100, 100, 100, 100, 100},
    {100, 100, 100, 100, 100, 100, 100, 100},
    {100, 100, 100, 100, 100, 100, 100, 100}

  };

  /**
   * Colour pairs for drawStatBar: barType b uses entry 2b for the outer fill and 2b + 1 for the
   * inner fill, so barType 1 gives 0x9DC9E3 and 0x1A9BDD.
   */
  public static int[] colorPalette =
  {
    0xFFCCCC, 0xFF0000, 0x9DC9E3, 0x1A9BDD, 0xE4F7C8, 0xFFFF08, 0xBC97FC, 0x4D04E3
  };

  /**
   * Read back by loadOptions at construction and written by saveOptions.
   */
  static boolean soundOn = true;
  BattleScreen session;
  /**
   * Highlighted sound option: 0 is the first entry of soundOptions (on) and 1 the second (off).
   */
  byte settingIndex = 0;
  final String[] soundOptions =
  {"开　　启", "关　　闭"};
  /**
   * Record store holding one record with the sound flag.
   */
  String recordStoreName = "GoGoGoOptions";

  public GameMenuScreen()
  {
    // The constructor reads display.gameModel once; every later call through session goes to this
    // same object.
    session = display.gameModel;

    selectedLevels = new byte[3];
    // Runs before anything reads soundOn, so a stored choice replaces the default true; with no
    // store, the default stays.
    loadOptions();
    display.controlTrack((byte) 0, (byte) 1);
  }


  public void paint()
  {

  }

  public void keyPressed(int mappedKey)
  {
    // States 1 and 2 share the sound handler; the intro states (20 to 22) and any other value
    // ignore keys.
    switch (state)
    {
      case 0:
        handleMainKey(mappedKey);
        break;
      case 1:
      case 2:
        handleSoundKey(mappedKey);
        break;
      case 4:
        handleHelpKey(mappedKey);
        break;
      case 5:
        handleBackKey(mappedKey);
        break;
      case 6:
        handleMenuKey(mappedKey);
        break;
      case 7:
        handleLoadoutKey(mappedKey);
        break;
      case 8:
        handleTabKey(mappedKey);
        break;
    }
  }

/**称为装备商店*/
  public void handleMenuKey(int mappedKey)
  {
    // The value -1 stands for "no sub-menu open", so the outer switch picks between the overlay
    // handlers and the page handlers under menuState.
    switch (inSubMenu ? cursorPos : -1) {
    case 0: // 买/卖.
    case 1:
    	switch (mappedKey)
		{
    	case -7:
      	inSubMenu = false;
        break;

    	case -6:
      	case -5:
      	// Buying uses Unit.unitTerrain[item][6] as the price and only goes ahead when credits
      	// cover it; for example, credits 500 and price 300 leave 200 and add one to the owned
      	// count, while a shortfall just closes the overlay.
      	if (cursorPos == 0) {
        // Buy selected

          if (credits >= Unit.unitTerrain[slotItems[cursorSlot]][6]) {
            ownedItems[cursorCategory][slotItems[cursorSlot]]++;
            credits -= Unit.unitTerrain[slotItems[cursorSlot]][6];
          }
          inSubMenu = false;
          break;
        }

        // Sell selected
        if (slotItems.length > 0) {
          ownedItems[cursorCategory][slotItems[cursorSlot]]--;
          credits += Unit.unitTerrain[slotItems[cursorSlot]][6] / 2;
          cursorSlot = 0;
          slotItems = listOwnedItems(cursorCategory,false);
        }
      inSubMenu = false;
      break;

      }
      break;

    // With the loadout overlay open (cursorPos 2), navigation uses the same two-column handler as
    // state 8.
    case 2:
      handleTabKey(mappedKey);
      break;
    case 3:
      // Category picker: cursorSlot moves within the two entries of pickList, and confirming
      // writes the chosen category into entry 1 of the current unit row.
      cursorSlot = (byte) GameCanvas.wrapIndex(mappedKey, cursorSlot, pickList.length, true, false, 1);

      switch (mappedKey) {
      case -7: // Escape
        cursorSlot = 0;
        inSubMenu = false;
        break;
      case -6: // Confirm

      case -5:

        itemLoadoutTable[cursorCategory][1] = pickList[cursorSlot];
        inSubMenu = false;
        break;
      }
      break;


    case -1:
    switch(menuState)
    {
      // Buy page. Left and right keys cycle through slotItems, and the cursor icon sequence is
      // category * 5 + item, so category 2, item 3 gives 13. Up and down keys cycle the four
      // categories and list every item, because includeAll is true.
      case 0:
        switch (mappedKey) {
        case -4:
        case -3:
          cursorSlot = (byte) GameCanvas.wrapIndex(mappedKey, cursorSlot, slotItems.length, true, false, 1);

          cursorIcons.setSequence((byte) (cursorCategory * 5 + slotItems[cursorSlot]));
          break;
        case -2:
        case -1:
          cursorCategory = (byte) GameCanvas.wrapIndex(mappedKey, cursorCategory, 4, false, true,1);

          slotItems = listOwnedItems(cursorCategory, true);
          cursorSlot = 0;
          cursorIcons.setSequence((byte) (cursorCategory * 5));
          break;
        case -7: // Back
          cursorSlot = 0;
          cursorCategory = 0;
          menuState = STATE_DETAIL;
          break;
        case -6: // Select
        case -5:
          inSubMenu = true;
          break;
          }
          break;
      // Sell page: it lists only owned items, so slotItems can be empty; that is why left and
      // right are ignored when the list is empty.
      case 1:
        switch (mappedKey) {
        case -4:
        case -3:
          {
          if (slotItems.length > 0) {
            cursorSlot = (byte) GameCanvas.wrapIndex(mappedKey, cursorSlot, slotItems.length, true, false, 1);
            cursorIcons.setSequence((byte) (cursorCategory * 5 +
                                            slotItems[cursorSlot]));
          }
          }
          break;
        case -2:
        case -1:
          cursorCategory = (byte) GameCanvas.wrapIndex(mappedKey, cursorCategory, 4, false, true,1);
          slotItems = listOwnedItems(cursorCategory,false);
          cursorSlot = 0;
          cursorIcons.setSequence((byte) (cursorCategory * 5));
          break;
        case -7: // Back
          cursorSlot = 0;
          cursorCategory = 0;
          menuState = STATE_DETAIL;
          break;
        case -6: // Select
        case -5:
          inSubMenu = true;
          break;
          }
          break;

        case 2:
        case 3:
        // The wrap runs before the key switch on every key, so arrow keys move through all
        // itemLoadoutTable rows, including on page 3.
        cursorCategory = (byte) GameCanvas.wrapIndex(mappedKey, cursorCategory, itemLoadoutTable.length,false,true,1);


        switch (mappedKey) {
          case -7: // Back
        	  cursorSlot = 0;
	          cursorCategory = 0;
	          menuState = STATE_DETAIL;
         break;
       case -6: // Confirm
       case -5:

        	// On page 3, confirming opens the category picker: all unit animations switch to
        	// sequence 1, and pickList gets the two categories the row does not already have.
        	if (menuState == 3) {
				inSubMenu = true;
				for (int i = 0; i < BattleScreen.m_UnitAniArr.length; i++) {
					BattleScreen.m_UnitAniArr[i].setSequence((byte) 1);
				}
				pickList = listOtherCategories(itemLoadoutTable[cursorCategory]);
				break;
			}

      // On page 2, the row's tables become the current loadout, and the ability bits are
      // recomputed into loadout[7] before the overlay, drawn by paintLoadout, opens.
      itemStats = itemStatTable[cursorCategory];
      loadout = itemLoadoutTable[cursorCategory];
      loadout[7] = Unit.computeAbilities(loadout, itemStats);
      inSubMenu = true;
        break;
      }
      break;
       // Hub tiles in paintShop sit at 0 top right, 1 bottom right, 2 bottom left and 3 top left.
       // So -4 moves right, -3 left, -2 down and -1 up. The paired if statements cannot both fire,
       // because the first one's target is never the second one's source.
       case STATE_DETAIL:
       switch(mappedKey)
      {
       case -6:
       case -5:
         switch (cursorPos) {
          case 0: // Buy
            // Only buy and sell rebuild slotItems here; pages 2 and 3 use cursorCategory as a row
            // of itemLoadoutTable instead.
            cursorIcons.setSequence((byte) (cursorCategory * 5));
            slotItems = listOwnedItems(cursorCategory, true);

            break;
          case 1: // Sell
            slotItems = listOwnedItems(cursorCategory,false);
            break;
          }
          menuState = cursorPos;
          break;
       case -4:
         if (cursorPos == 3)
           cursorPos = 0;
         if (cursorPos == 2)
           cursorPos = 1;
         break;
       case -3:
         if (cursorPos == 0)
           cursorPos = 3;
         if (cursorPos == 1)
           cursorPos = 2;
         break;
       case -2:
         if (cursorPos == 0)
           cursorPos = 1;
         if (cursorPos == 3)
           cursorPos = 2;
         break;
       case -1:
         if (cursorPos == 1)
           cursorPos = 0;
         if (cursorPos == 2)
           cursorPos = 3;
         break;
          default:
          break;
      }
      break;
         default : break;
          }
          break;

      }
    }

  public void handleTabKey(int keyCode)
  {
    switch (keyCode)
    {

      case -7: // Escape
              // Escape means different things by state: in the standalone loadout view (state 8)
              // it returns to battle through setMenuMode(2), and inside the shop it closes the
              // overlay.
              if(state==8)
          setMenuMode((byte) 2);
              else if(state==6)
                inSubMenu = false;
          break;


      case -4:
      case -3:
        // Left and right toggle between the ability column and the stat column; cursorRow resets
        // so it never points past the 7 rows of column 0.
        cursorSlot = (byte) GameCanvas.wrapIndex(keyCode, cursorSlot, 2, true, false,1);
        cursorRow = 0;
        break;
      case -2:
      case -1:
        cursorRow = (byte) GameCanvas.wrapIndex(keyCode, cursorRow, cursorSlot == 0 ? 7 : 8 , false, true,1);
        break;
    }
  }

  public void handleLoadoutKey(int keyCode)
  {
    // Loadout slot markers in paintSelectEquip sit at 0 top right, 1 top left, 2 bottom left and 3
    // bottom right, which gives the same direction codes as the shop hub: -4 right, -3 left, -2
    // down, -1 up.
    switch (subState)
    {
      case 0:
        switch (keyCode)
        {
          case -4:
            if (cursorPos == 1)
              cursorPos = 0;
            if (cursorPos == 2)
              cursorPos = 3;
            break;
          case -3:
            if (cursorPos == 0)
              cursorPos = 1;
            if (cursorPos == 3)
              cursorPos = 2;
            break;
          case -2:
            if (cursorPos == 0)
              cursorPos = 3;
            if (cursorPos == 1)
              cursorPos = 2;

            break;
          case -1:
            if (cursorPos == 3)
              cursorPos = 0;
            if (cursorPos == 2)
              cursorPos = 1;
            break;
          case -7: // Escape
            setMenuMode(MODE_MULTI);
            break;
          case -6: // Confirm
          case -5:
            subState = 1;
            choiceIndex = 0;
            break;

        }
        // Rebuilt after every key in sub-state 0, so the list, itemNames and the cursor icon
        // sequence always match the slot under cursorPos when sub-state 1 begins.
        slotChoices = buildChoices(loadoutSlots, itemStats, cursorPos);
        break;
      case 1:
        // Sub-state 1: the highlight moves through the candidates, and the stat deltas are
        // recomputed each time for the highlighted one.
        choiceIndex = (byte) GameCanvas.wrapIndex(keyCode, choiceIndex, slotChoices.length,true,true, 1);

        // preview of the loadout with the highlighted choice fitted
        byte[] preview = new byte[loadoutSlots.length];
        System.arraycopy(loadoutSlots, 0, preview, 0, preview.length);

        // An empty candidate list makes the index fail; the preview then stays an exact copy of
        // the loadout, so every delta below works out to 0.
        try
        {
          preview[2 + cursorPos] = slotChoices[choiceIndex];
        }
        catch (Exception e)
        {}

        // Each delta is the stat with the preview minus the current stat; for example, armor 40
        // now and 46 with the candidate gives +6.
        deltaArmor = Unit.calcArmor(preview, itemStats) -
          Unit.calcArmor(loadoutSlots, itemStats);
        deltaDamage = Unit.calcDamage(preview, itemStats) -
          Unit.calcDamage(loadoutSlots, itemStats);
        deltaMorale = Unit.calcMorale(preview, itemStats) -
          Unit.calcMorale(loadoutSlots, itemStats);
        deltaActionPoints = Unit.calcActionPoints(preview, itemStats) -
          Unit.calcActionPoints(loadoutSlots, itemStats);
        deltaSpeed = Unit.calcSpeed(preview, itemStats) -
          Unit.calcSpeed(loadoutSlots, itemStats);
        deltaAttack = Unit.calcAttack(preview, itemStats) -
          Unit.calcAttack(loadoutSlots, itemStats);

        switch (keyCode)
        {
          case -7: // Escape
            choiceIndex = 0;
            subState = 0;
            break;
          case -6: // Confirm
          case -5:
            // Swap rather than overwrite, so the item taken off stays in the choice list. The
            // rebuild then drops the newly fitted item, because buildChoices skips whatever the
            // slot holds. With no choice there is nothing to swap in.
            if (slotChoices.length == 0)
              break;
            byte i = loadoutSlots[2 + cursorPos];
            loadoutSlots[2 + cursorPos] = slotChoices[choiceIndex];
            slotChoices[choiceIndex] = i;
            slotChoices = buildChoices(loadoutSlots, itemStats, cursorPos);
            break;

        }
        break;

    }
  }

  /**
   * Only Escape is handled; it returns to the main menu.
   */
  public void handleBackKey(int keyCode)
  {
    switch (keyCode)
    {
      case -7: // Escape
      {
        state=0;
      }
      break;


    }
  }

  public void handleHelpKey(int keyCode)
  {
    switch (keyCode)
    {
      case -7: // Escape
        state = 0;
        break;
      case -6:
      case -5:
      // Paging wraps in both directions: with six pages, Next from page index 5 goes to 0, and
      // Last from 0 goes to 5.
      case -2:  // Next
        if (++pageIndex == helpPages.length)
          pageIndex = 0;
        break;
      case -1 : //Last
        if(--pageIndex == -1)
          pageIndex = (byte)(helpPages.length - 1);
        break;
    }
  }

  public void keyReleased(int i)
  {}

  private void handleSoundKey(int i)
  {
    switch(i)
    {
      case -6:
      case -5:
      case 53:
        // Option 0 means sound on. Nothing is written to the record store here; the main menu's
        // Exit entry calls saveOptions.
        soundOn = settingIndex == 0;
        // falls through to leave the settings

      case -7:
        // If display.ready is set, the settings screen was opened from the game, so control goes
        // back to the game model's menu state; otherwise it returns to the main menu.
        if (display.ready == true)
        {
          display.ready = false;
          display.gameModel.screenState = BattleScreen.STATE_MENU;
          display.currentScreen = display.gameModel;
        }
        else
          state = 0;
        break;
      case -2:
        // Up and down toggle between the two options.
        if (++settingIndex > 1)
          settingIndex = 0;
        break;
      case -1:
        if (--settingIndex < 0)
          settingIndex = 1;
        break;
    }
  }

  private void handleMainKey(int i)
  {
    // Every key goes through the wrap first, so arrow keys move the selection even though the
    // switch below reacts only to confirm.
    menuIndex = (byte) GameCanvas.wrapIndex(i, menuIndex, mainMenuFlags.length,false, true,1);

    switch (i)
    {
      case -6:
      case -5:
        // The switch reads an action id, not a position: without a store the list is {0, 2, 3, 5},
        // so position 1 opens Options.
        switch (mainMenuFlags[menuIndex])
        {

            case 0:// New game
              // New game: level 1 is set before setMenuMode starts the session.
              BattleScreen.newGame = true;
              display.controlTrack((byte)0,(byte)5);
              inGame = false;

              BattleScreen.currentLevel=1;
              setMenuMode(MODE_SINGLE);
            break;
            case 1://Saved game
              BattleScreen.newGame = false;
              display.controlTrack((byte)0,(byte)5);
              inGame = true;

              // The session is initialised before loadGame, and the level it returns becomes the
              // current level.
              session.init();
              BattleScreen.currentLevel = display.gameModel.loadGame();
              setMenuMode(MODE_SINGLE);
              return;
            case 2://Options
              System.out.println("游戏设置");
              settingIndex = soundOn ? (byte)0 : (byte)1;
              display.controlTrack((byte)0, (byte)3);
              state = 1;
              break;
            case 3://Help
              display.controlTrack((byte)0, (byte)3);
              state = 4;
              pageIndex = 0;
              break;
             case 5://Exit
              // Exit saves the sound option, and spare = -1 tells the state 0 branch of update to
              // set display.exitRequested on the next frame.
              saveOptions();
              spare = -1;
            default:
            break;
          }
          break;
        default:
        break;
      }
    }

  public void enterState(byte stateId)
  {
    needsRedraw = true;
    // The title logo is loaded on every call, because TITLE_SHOW draws it whichever state is
    // entered.
    logoS40 = GameCanvas.loadImage("LOGO_S40");
    // The LOGO_SHOW and LOGO_FADE frames draw these images and hintText, so those states rely on
    // digitalRed being set.
    if (GameCanvas.digitalRed)
    {
      monternetLogo = GameCanvas.loadImage("monternet");

      bboxLogo = GameCanvas.loadImage("bbox50");
      hintText="移 动 互 连  无 限 可 能";
    }
    switch (stateId)
    {
      // TITLE_SHOW starts spare at -4, so it runs 12 frames before reaching 8; the default path
      // starts LOGO_SHOW at 0 and runs 16 frames.
      case TITLE_SHOW: // Title logo with copyright lines
        this.spare = -4;
        this.state = TITLE_SHOW;
        break;
      default: // Operator logo with slogan
        this.spare = 0;
        this.state = LOGO_SHOW;
        break;
    }
  }

  public void showMainMenu()
  {

    // Resets the main menu cursor and state, then loads the cover image and the menu sprite that
    // paintMainMenu draws.
    needsRedraw = false;
    spare = 0;
    menuIndex = 0;
    state = 0;

     coverImage = GameCanvas.loadImage("cover");
    mainMenu = new SpriteAnimation("MainMenu", false, 1);
    mainMenuFlags = buildMainMenuFlags();
  }

  public void update()
  {
    switch (state)
    {
      case 0:
        // State 0 paints the menu and then checks the exit request, so the last frame is drawn
        // before display.exitRequested is set.
        display.controlTrack((byte)0,(byte)2);
        paintMainMenu();
        if (spare == -1)
    {
      display.exitRequested = true;
      return;
    }
        break;
      case 9:
      	drawProgress();
        break;

    case 1:
      paintSoundSettings();
      break;
    case 4: // Help
      paintHelp();
      break;

  case 5:
    paintMessageList();
    break;
    case 6: // Shop menu
    paintShop();
    break;
  case 7 :
    paintSelectEquip();
    break;
  case 8:
    paintLoadout();
    break;

  case LOGO_SHOW: // White background, operator logo and slogan revealed step by step
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, LoadingScreen.SCREEN_WIDTH,LoadingScreen.SCREEN_HEIGHT);
     // The operator logo is centred horizontally and drawn 10 pixels above the vertical centre.
     display.drawImageClipped(HALF_WIDTH - monternetLogo.getWidth() / 2,HALF_HEIGHT - monternetLogo.getHeight() / 2 - 10, monternetLogo.getWidth(), monternetLogo.getHeight(), 0, 0, monternetLogo);


    graphics.setColor(255,0,0);
    graphics.setFont(Font.getFont(0, 0,Font.SIZE_SMALL));
    hintWidth = graphics.getFont().stringWidth(hintText);
    // The clip width grows by a sixth of the slogan per frame, for example 60 px at spare 3 when
    // hintWidth is 120; from spare 6 on, the whole slogan shows until spare reaches 16.
    graphics.setClip(HALF_WIDTH - hintWidth / 2,0, spare * hintWidth / 6, SCREEN_HEIGHT);
    graphics.drawString(hintText, HALF_WIDTH,HALF_HEIGHT + monternetLogo.getHeight() / 2 + 8 - 10, Graphics.TOP | Graphics.HCENTER);
    // Restores the full clip so later drawing on the same Graphics is not cut.
    graphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    if (++spare == 16)
    {
      hintText=null;
      spare = -6;
      state = LOGO_FADE;
    }
    break;

  case LOGO_FADE:
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, LoadingScreen.SCREEN_WIDTH,LoadingScreen.SCREEN_HEIGHT);
    display.drawImageClipped(0,0, bboxLogo.getWidth(), bboxLogo.getHeight(), 0, 0, bboxLogo);
    // spare runs from -6 to -2 here, so the grey level steps 60, 50, 40, 30, 20 (capped at 255);
    // the increment that reaches -1 starts TITLE_SHOW.
    int brightness = Math.min(255, Math.abs(spare) * 10);
    graphics.setColor(brightness, brightness, brightness);
    graphics.setFont(Font.getFont(0, 0,Font.SIZE_SMALL));
    if (++spare == -1)
      enterState(TITLE_SHOW);
    break;

  case TITLE_SHOW:
    graphics.setColor(0);
    graphics.fillRect(0, 0, LoadingScreen.SCREEN_WIDTH,LoadingScreen.SCREEN_HEIGHT);
    display.drawImageClipped(HALF_WIDTH - logoS40.getWidth() / 2,TITLE_Y, logoS40.getWidth(), logoS40.getHeight(), 0, 0, logoS40);
    display.graphics.setColor(0x0FFFFFFF);
    display.graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
    // Each line's position comes from its index, so drawing from the last line to the first gives
    // the same picture.
    for (int i = copyrightLines.length - 1; i >= 0; i--)
      display.graphics.drawString(copyrightLines[i], HALF_WIDTH,
                                  LIST_Y + i * LINE_HEIGHT, Graphics.HCENTER |
                                  Graphics.TOP);
    if (++spare == 8)
    {
      copyrightLines = null; //回收
      bboxLogo = null;
      logoS40 = null;
      monternetLogo = null;
      display.menuScreen.showMainMenu();
    }
    break;
    }
  }


  public void paintHelp()
  {
    drawBackground(graphics);
    drawGrid(graphics);
    graphics.setColor(0xFFFFFF);

    for (int i = 0; i < helpPages[pageIndex].length; i++)
    {
      // Lines step down by the font height plus 2 pixels; anchor 20 is Graphics.TOP |
      // Graphics.LEFT.
      display.graphics.drawString(helpPages[pageIndex][i], 20, 25 + i * (display.charHeight + 2),20);
    }


    // Page counter such as "2/6", centred one line above the bottom edge.
    display.graphics.drawString(String.valueOf(pageIndex + 1)+"/"+helpPages.length , GameCanvas.screenWidth / 2,GameCanvas.screenHeight - display.charHeight ,
                                Graphics.BOTTOM | Graphics.HCENTER);
    drawSoftKeys(graphics, "翻页", "返回");
  }
  private void paintMessageList() {
      drawBackground(graphics);
      drawGrid(graphics);
      int pageSize = (byte) PAGE_SIZE;

      graphics.setColor(0xFFFFFF);
      // The size test stops at the end of the list: with 8 messages on page 1, only entries 6 and
      // 7 are drawn.
      for (int i = 0; i < pageSize && messageList.size() >= i + pageSize * pageIndex + 1; i++)
      {
          graphics.drawString((String) messageList.elementAt(i+PAGE_SIZE*pageIndex), 14, 15+i*20, 0);
    }
      drawSoftKeys(graphics, null , "返回");
  }




public void paintSelectEquip() {

    int i;
    int[] unitMarks;
    drawBackground(graphics);

    drawPanel(graphics, 16, 14, 145, 56, false);
    drawGrid(graphics);

    // Four x, y, width, height groups for the slot frames; the frame at cursorPos is outlined in
    // blue, the rest in grey.
    byte[] boxSizes =
    {
    46, 74, 40, 43,
    19, 78, 22, 22,
    19, 109, 22, 22,
    46, 126, 39, 17
    };

    for (i = 0; i < 4; i++) {
    	graphics.setColor(0);
        graphics.fillRect(boxSizes[i * 4], boxSizes[i * 4 + 1],boxSizes[i * 4 + 2], boxSizes[i * 4 + 3]);
      if (cursorPos == i) {
      	graphics.setColor(0xFF);
      } else {
      	graphics.setColor(0xCFCFCF);
      }

      graphics.drawRect(boxSizes[i * 4], boxSizes[i * 4 + 1],boxSizes[i * 4 + 2], boxSizes[i * 4 + 3]);
    }

    // Draws the unit animation for the category in loadoutSlots[1].
    BattleScreen.m_UnitAniArr[loadoutSlots[1]].drawFrame(graphics, 39,58);

    display.drawOutlinedText(categoryNames[loadout[1]],GameCanvas.screenWidth / 2, 50, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF ,0);
    graphics.setColor(0xBFBEB6);
    graphics.drawString("适合装备", 100, 78, 0);


    byte rows = 2;
    int rowStart = 0;

    // Two-row window that keeps choiceIndex in the last visible row: choiceIndex 4 gives skipCount
    // 3, so entries 3 and 4 show, with 4 highlighted.
    byte skipCount = choiceIndex > rows - 1 ? (byte)(choiceIndex - rows +
      1) : 0;

    if (slotChoices.length < rows)
      rows = (byte) slotChoices.length;

    for (i = 0; i < rows; i++) {
    	graphics.setColor(0);
      if (i + skipCount == choiceIndex) {
      	graphics.fillRect(95, 98 + i * 20, 65, 20);
      	graphics.setColor(0xFFFFFF);
      }

      try {
		graphics.drawString(itemNames[slotChoices[i + skipCount]], 100,
				100 + i * 20, 0);
      } catch (Exception e) {
      }
    }

    unitMarks = new int[]{66,97,31,92,31,126,66,135};

    // Slots other than the cursor one are drawn as still icons at slot value plus 0, 5, 10, or 15
    // + category * 5. The cursor slot uses the animated sequence that buildChoices set with the
    // same numbering.
    if (cursorPos != 0) {
      cursorIcons.drawParts(graphics,unitMarks[0],unitMarks[1],loadoutSlots[2]);
    }
    if (cursorPos != 1) {
      cursorIcons.drawParts(graphics,unitMarks[2],unitMarks[3],loadoutSlots[3] + 5);
    }
    if (cursorPos != 2) {
      cursorIcons.drawParts(graphics,unitMarks[4],unitMarks[5],loadoutSlots[4] + 10);
    }
    if (cursorPos != 3) {
      cursorIcons.drawParts(graphics,unitMarks[6],unitMarks[7],loadoutSlots[5] + 15 + loadoutSlots[1] * 5);
    }
    cursorIcons.drawFrame(graphics, unitMarks[cursorPos * 2],unitMarks[cursorPos * 2 + 1]);
    // Two rows of stat icons, each followed by the matching delta: damage, armor and attack, then
    // morale, speed and action points.
    infoIconSprite.drawParts(graphics, 20, 149, 0);
    infoIconSprite.drawParts(graphics, 68, 149, 1);
    infoIconSprite.drawParts(graphics, 114, 149, 2);

    infoIconSprite.drawParts(graphics, 20, 166, 6);
    infoIconSprite.drawParts(graphics, 68, 166, 4);
    infoIconSprite.drawParts(graphics, 114, 166, 5);

    display.drawNumber(graphics, deltaDamage, 39, 151, numberSprite, true);
    display.drawNumber(graphics, deltaArmor, 87, 151, numberSprite,true);
    display.drawNumber(graphics, deltaAttack, 133, 151, numberSprite, true);


    display.drawNumber(graphics, deltaMorale, 39, 168, numberSprite,true);
    display.drawNumber(graphics, deltaSpeed, 87, 168, numberSprite, true);
    display.drawNumber(graphics, deltaActionPoints, 133, 168, numberSprite, true);



    if (subState == 0) {
      drawSoftKeys(graphics, "更换", "完成");
    }
    else {
      drawSoftKeys(graphics, "装备", "返回");

    }
  }

  public void paintLoadout() {
    int xPos;
    byte[] boxSizes;
    int y;

    graphics.setColor(0);
    graphics.fillRect(0, 0, LoadingScreen.SCREEN_WIDTH,LoadingScreen.SCREEN_HEIGHT);

    drawGrid(graphics);

    drawPanel(graphics, 7, 3, 44, 44, true);
    drawPanel(graphics, 64, 3, 95, 44, true);
    drawPanel(graphics, 3, 56, 28, 98, true);
    drawPanel(graphics, 81, 56, 94, 116, true);

    session.m_pPanelAni.drawParts(graphics, 13, 10, loadout[0]);

    // x, y offset pairs for the seven ability boxes (50 is added to y); the last pair places the
    // seventh box at the left.
    boxSizes = new byte[]
    {
    40, 5, 40, 26,
    40, 47, 40, 68,
    40, 89, 40, 110,
    2, 110,
    };

    for (int i = 0; i < 7; i++) {
      drawPanel(graphics, boxSizes[i * 2], 50 + boxSizes[i * 2 + 1], 37, 19,true);
      if (i == cursorRow && cursorSlot == 0) {
      	graphics.setColor(0xFF0000);
      	graphics.drawRect(boxSizes[i * 2], 50 + boxSizes[i * 2 + 1], 37,19);
      }
      graphics.setColor(((loadout[7] & Unit.ABILITY_BITS[i]) != 0) ? 0xFFFFFF :0);
      graphics.drawString(statNames[i], boxSizes[i * 2],
                                 50 + boxSizes[i * 2 + 1], 0);
    }



    xPos = 87;
    y = 61;
    // Eight stat rows, 14 pixels apart: an icon, a bar of the unit's value against the base value,
    // the value, numberSprite part 10, and the base value.
    for (int i = 0; i < 8; i++) {
      optionIcons.drawParts(graphics, xPos, y + i * 14, i);

      if (i == cursorRow && cursorSlot == 1) {
      	graphics.setColor(0xFF0000);
      	graphics.drawRect(xPos, y + i * 14, 12, 12);
      }


      drawStatBar(graphics, xPos + 16, y + i * 14,
                  Unit.unitBaseStats[cursorCategory][i],(int) itemStats[i], 40, 1);
      display.drawNumber(graphics, (int) itemStats[i], 144, 59 + i * 14,
                         numberSprite, false);
      numberSprite.drawParts(graphics, 150, 59 + i * 14, 10);
      display.drawNumber(graphics, Unit.unitBaseStats[cursorCategory][i],171, 59 + i * 14,numberSprite, false);
    }
    drawSoftKeys(graphics, "确定", "返回");
  }

  public void paintShop() {

    graphics.setColor(0);
    graphics.fillRect(0, 0, LoadingScreen.SCREEN_WIDTH, LoadingScreen.SCREEN_HEIGHT);
    drawGrid(graphics);

    byte[] boxSizes;

    switch (menuState) {
    case 0:
    case 1:

      // One x, y, width, height group per buy/sell category, giving the highlighted panel; the
      // black fill is inset by 3 pixels on each side.
      boxSizes = new byte[]
      {
          62, 42, 45, 45,
          70, 50, 28, 28,
          70, 50, 28, 28,
          59, 49, 51, 32
      };

      drawPanel(graphics, 12, 12, 152, 20, true);
      drawPanel(graphics, 25, 88, 125, 56, true);

      drawPanel(graphics, 37, 156, 100, 20, true);


      drawPanel(graphics, 
                     boxSizes[cursorCategory*4], boxSizes[cursorCategory*4+1],boxSizes[cursorCategory*4+2], boxSizes[cursorCategory*4+3], true);

       graphics.setColor(0);
       graphics.fillRect(3 + boxSizes[cursorCategory*4],3 + boxSizes[cursorCategory*4+1],boxSizes[cursorCategory*4+2]-6,boxSizes[cursorCategory*4+3]-6);

      // The cursor icon is centred in the box with >>1 halves: category 0 puts it at (62 + 22, 42
      // + 22) = (84, 64).
      if (slotItems.length > 0)
        cursorIcons.drawFrame(graphics, boxSizes[cursorCategory*4] + (boxSizes[cursorCategory*4+2]>>1), boxSizes[cursorCategory*4+1] + (boxSizes[cursorCategory*4+3]>>1)); // Cursors

      arrowIcons.drawParts(graphics, 159, 98, 2);
      arrowIcons.drawParts(graphics, 3, 98, 3);

      if (menuState == 0) // Buying
        drawSoftKeys(graphics, "购买", "返回");
      else
        drawSoftKeys(graphics, "卖出", "返回");

      break;
    case 2:
    case 3:
      drawPanel(graphics, 12, 12, 152, 20, true); // Top panel

      // Entries 0 to 5 are x, y pairs for three rows; 6 and 7 size the icon panel (35 by 35); 8
      // and 9 size the panel 47 pixels to its right (100 by 36).
      boxSizes = new byte[]
      {
          12, 5, 12, 47,
          12, 89, 35, 35,
          100, 36
      };

      byte rows = 3;
      int rowStart = 0;
      // Three-row window over the unit table that keeps cursorCategory in the bottom row:
      // cursorCategory 5 gives skipCount 3, so rows 3 to 5 show.
      byte skipCount = cursorCategory > rows - 1 ? (byte)(cursorCategory - rows + 1) : 0;

      if (itemLoadoutTable.length < rows)
        rows = (byte) itemLoadoutTable.length;

      for (int i = 0; i < rows; i++) {

        drawPanel(graphics, boxSizes[i * 2], 50 + boxSizes[i * 2 + 1], boxSizes[6],boxSizes[7], true);
        drawPanel(graphics, boxSizes[i * 2] + 47,50 + boxSizes[i * 2 + 1], boxSizes[8], boxSizes[9], true);

        session.m_pPanelAni.drawParts(graphics,boxSizes[i * 2], 50 + boxSizes[i * 2 + 1], itemLoadoutTable[i + skipCount][0]);

        if (i + skipCount == cursorCategory) {
        	graphics.setColor(0xFF0000);
        	graphics.drawRect(boxSizes[i * 2], 50 + boxSizes[i * 2 + 1], 150, 40);
        }
      }

      arrowIcons.drawParts(graphics, 74, 35, 0);
      arrowIcons.drawParts(graphics, 74, 192, 1);
      drawSoftKeys(graphics, "确定", "返回");

      break;

    case 10:
      drawPanel(graphics, 2, 2, 120, 20,true);
      boxSizes = new byte[]
      {
          95, 25,
          107, 87,
          12,87,
          26,25,
      };

      // Hub tiles at the positions that handleMenuKey's direction logic assumes; each shows
      // slotIcons frame i, with a red outline on the cursor tile.
      for (int i = 0; i < 4; i++) {
        drawPanel(graphics, boxSizes[i * 2], boxSizes[i * 2 + 1], 53, 53, true);
        slotIcons.drawParts(graphics, boxSizes[i * 2] + 2,
                                 boxSizes[i * 2 + 1] + 2, i);

        if (cursorPos == i) {
          graphics.setColor(0xFF0000);
          graphics.drawRect(boxSizes[i * 2], boxSizes[i * 2 + 1], 53, 53);
        }

      }

      drawPanel(graphics, 0, LoadingScreen.SCREEN_HEIGHT - 60, LoadingScreen.SCREEN_WIDTH,60, true);

      graphics.setColor(0x484848);

      graphics.fillRect(0, LoadingScreen.SCREEN_HEIGHT - 32, LoadingScreen.SCREEN_WIDTH, 28);
      drawSoftKeys(graphics, "进入", "返回");

      break;


    }

    if (inSubMenu) {
      switch (menuState) {
      case 0: // Buy
      	drawPanel(graphics, 20, 80, 145, 90, true);
        break;
      case 1: // Sell
      	drawPanel(graphics, 20, 80, 145, 90, true);
        break;

      // Two-choice category picker over pickList: the highlighted unit is drawn animated, and the
      // other one still, as part 0.
      case 3:

      	drawPanel(graphics, 11, 62, 160, 90, true);
        for (int i = 0; i < 2; i++) {
          graphics.setColor(0);
          graphics.fillRect(35 + i * 50, 70, 45, 50);

          if (i == cursorSlot) {
          	graphics.setColor(0xFF0000);
          	graphics.drawRect(35 + i * 50, 70, 45, 50);
            BattleScreen.m_UnitAniArr[pickList[i]].drawFrame(graphics,
                35 + 22 + i * 50, 70 + 25);
          }
          else {
            BattleScreen.m_UnitAniArr[pickList[i]].drawParts(graphics,
                35 + 22 + i * 50, 70 + 25, 0);
          }
        }

        break;

      // The loadout overlay repaints the whole screen with paintLoadout on top of the list.
      case 2:
        paintLoadout();
        break;
      }

    drawSoftKeys(graphics, "确定", "返回");
    }

  }

  /**
   * Returns the indices of items that could go into slot pos (the cursorPos values 0 to 3,
   * matching sel[2] to sel[5]). An item qualifies when it is owned, is not already fitted, and
   * passes a stat check against a per-item threshold. Example: owned {1, 0, 1, 1, 1} with item 0
   * fitted, and every check passing, gives {2, 3, 4}. Each case also sets itemNames and the cursor
   * icon sequence, which paintSelectEquip relies on.
   */
  public byte[] buildChoices(byte[] sel, byte[] stats, int pos) {
    int count = 0;
    byte[] result = null;

    switch (pos) {
      case KIND_0:
        result = new byte[ownedItems[TAB_0].length];
      cursorIcons.setSequence((byte) sel[2]);
      itemNames = itemCategoryNames[TAB_0];


      for (byte i = 0; i < ownedItems[0].length; i++) {

        // The first slot compares stat 4 with Unit.unitMods[i][5]; the second and third both
        // compare stat 6, against unitBonuses and unitRanges respectively.
        if (ownedItems[TAB_0][i] > 0 && stats[4] > Unit.unitMods[i][5] &&
            sel[2] != i) {
          result[count++] = i;
        }
      }
      break;
      case KIND_1:

        cursorIcons.setSequence((byte) (sel[3] + 5));
        itemNames = itemCategoryNames[TAB_1];

        result = new byte[ownedItems[1].length];

        for (byte i = 0; i < ownedItems[1].length; i++) {
          if (ownedItems[1][i] > 0 && stats[6] > Unit.unitBonuses[i][2] &&
              sel[3] != i) {
            result[count++] = i;
          }
        }
        break;
      case KIND_3:
        // The fourth slot covers the unit category's own block of items, starting at blockOffset,
        // and compares stat 0, 1 or 2 (by category 0, 1 or 2) with unitTerrain[offset + i][5].
        result = new byte[Unit.BLOCK_SIZES[sel[1]]];
        itemNames = itemCategoryNames[3 + display.gameModel.hoverUnit.data[1]];

        BattleScreen.m_UnitAniArr[sel[1]].setSequence((byte) (1+ sel[5] * 16));
        cursorIcons.setSequence((byte) (sel[5] + 5 * sel[1]+15));

        byte offset = Unit.blockOffset(sel[1]);
        for (byte i = 0; i < Unit.BLOCK_SIZES[sel[1]]; i++) {
          if (ownedItems[TAB_3][offset + i] > 0) {
            if (sel[1] == 0 && stats[0] > Unit.unitTerrain[offset+i][5] && sel[5] != i) {
              result[count++] = i;
            }
            else if (sel[1] == 1 && stats[1] > Unit.unitTerrain[offset+i][5] && sel[5] != i) {
              result[count++] = i;
            }
            else if (sel[1] == 2 && stats[2] > Unit.unitTerrain[offset+i][5] && sel[5] != i) {
              result[count++] = i;
            }
          }
        }
        break;
      case KIND_2:
      result = new byte[ownedItems[2].length];
      itemNames = itemCategoryNames[2];
      cursorIcons.setSequence((byte) (sel[4] + 10));



      for (byte i = 0; i < ownedItems[2].length; i++) {

        if (ownedItems[2][i] > 0 && stats[6] > Unit.unitRanges[i][2] &&
            sel[4] != i) {
          result[count++] = i;
        }
      }

      break;

    }

    // Trims the scratch array to the number of matches; no match gives an empty array.
    byte[] choices = new byte[count];
    System.arraycopy(result, 0, choices, 0, count);

    return choices;
  }

  /**
   * Returns item indices in order: only those with a count above zero, or all of them when
   * includeAll is set; row {1, 0, 1, 1, 1} gives {0, 2, 3, 4}, or {0, 1, 2, 3, 4} with includeAll.
   */
  public byte[] listOwnedItems(byte category,boolean includeAll) {
    byte[] slotsTemp = new byte[ownedItems[category].length];
    int count = 0;
    for (byte i = 0; i < ownedItems[category].length; i++) {
      if (ownedItems[category][i] > 0 || includeAll) {
        slotsTemp[count++] = i;
      }
    }

    byte[] slots = new byte[count];
    System.arraycopy(slotsTemp, 0, slots, 0, count);
    return slots;
  }

  /**
   * Returns the two categories out of 0 to 2 that differ from unit[1], for example {0, 2} when
   * unit[1] is 1; unit[1] must be 0, 1 or 2 to fit the two-entry result.
   */
  public byte[] listOtherCategories(byte[] unit) {
    byte[] slots = new byte[2];
    int count = 0;

    for (byte i = 0; i < 3; i++) {
      if (i != unit[1])
        slots[count++] = i;
    }
    return slots;
  }

  /**
   * Draws a frame size pixels wide, then two coloured fills whose width is p2 * size / p1 - 1; for
   * example, p1 100, p2 90 and size 40 fill 35 pixels. p1 must not be zero.
   */
  public static void drawStatBar(Graphics g, int x, int y, int p1, int p2,
                                 int size, int barType) {
    // Draw an empty progress bar.
    g.setColor(0x585236);
    g.fillRect(x, y, size, 6);
    g.setColor(0);
    g.drawLine(x, y, x + size, y);
    g.drawLine(x, y, x, y + 6);
    g.setColor(0xA5A897);
    g.drawLine(x + 1, y + 6, x + size - 1, y + 6);
    g.drawLine(x + size, y, x + size, y + 6);

    g.setColor(colorPalette[barType * 2]);
    g.fillRect(x + 1, y + 1, p2 * size / p1 - 1, 5);

    g.setColor(colorPalette[barType * 2 + 1]);
    g.fillRect(x + 1, y + 2, p2 * size / p1 - 1, 4);
  }

private void paintSoundSettings() {
	drawBackground(graphics);
	drawGrid(graphics);
	drawPanel(graphics, (LoadingScreen.SCREEN_WIDTH-90)/2,(GameCanvas.screenHeight - 100)/2,
                        90, 100,true);
	// Option buttons are six characters wide, centred, and placed 30 pixels apart from y 78.
	int buttonWidth = display.charWidth * 6;
	int startY = 78;

	display.graphics.setColor(0xFFFFFF);
        display.drawOutlinedText("声音设置", GameCanvas.screenWidth / 2, startY - 50, Graphics.BOTTOM | Graphics.HCENTER,0xFFFFFF, 0);

	for(int i=0;i<soundOptions.length;i++)
	{
		
		// drawButton gets true for the options that are not selected, so the selected one uses the
		// other shading.
		drawButton(graphics, (LoadingScreen.SCREEN_WIDTH - buttonWidth)/2, startY + i * 30, buttonWidth, 25, settingIndex != i);
		graphics.setColor(0xFFFFFF);
		display.drawOutlinedText(soundOptions[i], (LoadingScreen.SCREEN_WIDTH - buttonWidth)/2 + 6 + 7, startY + 8 + i * 30,0, 0xFFFFFF, 0);
	}
	drawSoftKeys(graphics, "确定", "返回");
}

public void onExit() {
}

  private void paintMainMenu() {
    display.graphics.setColor(0);
    display.graphics.fillRect(0, 0, LoadingScreen.SCREEN_WIDTH, LoadingScreen.SCREEN_HEIGHT);
    display.graphics.setColor(0xFFFFFF);

    if (coverImage != null)
      graphics.drawImage(coverImage, 0, 6, 0);

    if (mainMenu != null)
      for (int i = 0; i < mainMenuFlags.length; i++) {
        int j = mainMenuFlags[i];
        // Entry j uses sprite part j normally and part j + 6 when highlighted.
        mainMenu.drawParts(graphics, 6, 140 + 14 * i,
                                  menuIndex == i ? j + 6 : j);
      }

    display.drawOutlinedText(GameCanvas.version, GameCanvas.screenWidth, GameCanvas.screenHeight,Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 0);
  }

  /**
   * Builds the action ids in display order through a six-byte scratch array: {0, 1, 2, 3, 5} when
   * a store is available, else {0, 2, 3, 5}.
   */
  public byte[] buildMainMenuFlags() {
    byte[] menuFlags = new byte[6];
    int count = 0;
    menuFlags[count++] = (byte) 0;
// Continue saved game
    if (GameAppBase.storeAvailable)
      menuFlags[count++] = (byte) 1;
    menuFlags[count++] = (byte) 2;
    menuFlags[count++] = (byte) 3;
    menuFlags[count++] = (byte) 5;
    byte[] result = new byte[count];
    System.arraycopy(menuFlags, 0, result, 0, count);
    return result;
  }

/**
 * Fills the rectangle, outlines it, then redraws the top and right edges; flag swaps which of the
 * two edge colours goes on the outline and which on those edges.
 */
public static void drawPanel(Graphics g, int x, int y, int width, int height,boolean flag) {

	g.setColor(0x5D5C51);
	g.fillRect(x, y, width, height);

	g.setColor(flag ? 0x2C2D2D:0xD3D4CF);
	g.drawRect(x, y, width, height);

	g.setColor(flag ?0xD3D4CF :0x2C2D2D);
	g.drawLine(x, y, x + width, y);
	g.drawLine(x + width, y, x + width, y + height);


  }

  /**
   * Clears to black and draws one panel inset 9 pixels from the left and 8 from the top.
   */
  public static void drawBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    drawPanel(graphics, 9, 8, SCREEN_WIDTH - 18,SCREEN_HEIGHT - 22, true);
  }

  public static void drawGrid(Graphics graphics)
  {
    graphics.setColor(0x5D6B61);

    for (int x = 0; x < SCREEN_WIDTH; x += 7)
      graphics.drawLine(x + 4, 4, x + 4, SCREEN_HEIGHT - 5 - 3);
    for (int y = 0; y < SCREEN_HEIGHT; y += 7)
      graphics.drawLine(4, y + 4, SCREEN_WIDTH - 4, y + 4);
  }



 public static void drawSoftKeys(Graphics graphics, String s1, String s2)
 {
	// When alternateKeys is set the labels are swapped; a null label leaves its button out.
	if(GameCanvas.alternateKeys){
	  	String temp=s1;
		s1=s2;
		s2=temp;
	  }
	if(s1!=null)
	{
    drawButton(graphics, 5, LoadingScreen.SCREEN_HEIGHT - 28, 40, 25,true);
	graphics.setColor(0xFFFFFF);
    graphics.drawString(s1, 12, LoadingScreen.SCREEN_HEIGHT - 25 + 4, 0);
  }
	if(s2!=null)
	{
    drawButton(graphics, LoadingScreen.SCREEN_WIDTH - 45, LoadingScreen.SCREEN_HEIGHT - 28, 40, 25,true);
	graphics.setColor(0xFFFFFF);
    graphics.drawString(s2, LoadingScreen.SCREEN_WIDTH - 42 + 4, LoadingScreen.SCREEN_HEIGHT - 25 + 4, 0);
  }
	
}
  /**
   * Three overlapping fills; shapeFlag swaps the light and dark colours of the first two.
   */
  public static void drawButton(Graphics graphics, int startX, int startY, int width, int height, boolean shapeFlag)
  {
     
	graphics.setColor(shapeFlag ? 0xD3D4CF:0x333333);
    graphics.fillRect(startX + 1, startY + 1 ,width - 1, height -1);

    graphics.setColor(shapeFlag ? 0x333333:0xD3D4CF);
    graphics.fillRect(startX + 1, startY + 3, width - 2, height - 2);

	graphics.setColor(0x656565);
    graphics.fillRect(startX + 2, startY + 3, width - 3, height - 3);
  }
  
  public void saveOptions()
  {
    RecordStore rs = null;
    try
    {
      // The store is deleted first so that the new store holds a single record; a failed delete,
      // such as no store existing yet, is ignored.
      RecordStore.deleteRecordStore(recordStoreName);
    }
    catch (Exception e)
    {}
    try
    {
      // In a freshly created record store the first record gets ID 1, which is the record
      // loadOptions reads.
      rs = RecordStore.openRecordStore(recordStoreName, true);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bo);
      dos.writeBoolean(soundOn);
      byte[] data = bo.toByteArray();
      rs.addRecord(data, 0, data.length);
      dos.close();
      bo.close();
      rs.closeRecordStore();
    }
    catch (Exception e)
    {}
  }

  public void loadOptions()
{
    RecordStore rs = null;
      // Any failure, including a missing store, leaves soundOn at its current value.
      try
      {
        // if exist, Open RecordStore
        rs = RecordStore.openRecordStore(recordStoreName, false);
        ByteArrayInputStream byteStream = null;
        DataInputStream dis = null;

        byteStream = new ByteArrayInputStream(rs.getRecord(1));
        dis = new DataInputStream(byteStream);
        soundOn = dis.readBoolean();
        dis.close();
        byteStream.close();
        rs.closeRecordStore();
      }
      catch (Exception e)
      {
      }
  }

  public static Vector wrapText(String msg, int screenWidth, Font f,
                                  boolean isStoryFormat)
  {
    // Leaves a 20-pixel margin: lines wrap once the width in characters would exceed screenWidth -
    // 20.
    screenWidth -= 20;

    Vector textLines = new Vector();
    int currentWidth = 0;
    StringBuffer line = new StringBuffer();
    byte[][] tempTable = null;
    byte missionCount = -1;

    // Story format keeps up to 30 entries in the table: [0] is the entry's letter code and [1] a
    // running line count.
    if (isStoryFormat)
      tempTable = new byte[30][2]; // up to 30 table entries

    for (int i = 0, length = msg.length(); i < length; i++) {
      char currentChar = msg.charAt(i);

      // '#' forces a break, but only when the line has text, so '##' gives no blank line.
      if (currentChar == '#') { // Newline character
        if (line.length() != 0) {
          // In story format a '&' entry must come before any line is emitted, because the counter
          // indexes tempTable[missionCount].
          if (isStoryFormat)
            tempTable[missionCount][1]++;
          textLines.addElement(line.toString());
          line = null;
          line = new StringBuffer();
          currentWidth = 0;
        }
      }
      else if (!isStoryFormat || currentChar != '&') { // Add letter to line
        int charWidth = f.charWidth(currentChar);
        // A character that would overflow the line starts the next line, so no line is ever wider
        // than the limit.
        if (currentWidth + charWidth > screenWidth) {
          if (isStoryFormat)
            tempTable[missionCount][1]++;
          textLines.addElement(line.toString());
          line = null;
          line = new StringBuffer();
          line.append(currentChar);
          currentWidth = charWidth;
        }
        else {
          line.append(currentChar);
          currentWidth += charWidth;
        }
      }
      else { // Story mode - create table of contents.
        // Story marker '&' takes the next character as a letter code ('A' gives 0). Before a new
        // entry starts, an odd line count for the previous entry gets a blank line, making it
        // even. The new entry then starts from the previous running total: 3 lines become 4, and
        // an entry with 2 more lines ends at 6.
        i++;
        if (missionCount != -1 && (tempTable[missionCount][1] & 1) != 0) {
          tempTable[missionCount][1]++;
          textLines.addElement(" ");
        }
        missionCount++;

        currentChar = msg.charAt(i);
        tempTable[missionCount][0] = (byte) (currentChar - 65); // 'A'==0.
        if (missionCount != 0) {
          tempTable[missionCount][1] +=
              tempTable[missionCount - 1][1];
        }
      }
    }
    // The trailing partial line is added without touching the story table.
    if (line.length() != 0)
      textLines.addElement(line.toString());
    if (isStoryFormat) {
      // Publishes the entries 0 through missionCount as BattleScreen.m_missionSet.
      BattleScreen.m_missionSet = new byte[missionCount + 1][2];
      System.arraycopy(tempTable, 0, BattleScreen.m_missionSet, 0, missionCount + 1);
    }
    return textLines;
  }

  public static String[] wrapLines(String msg)
  {
    // Wraps to the full screen width with the small font and no story table, then copies the
    // Vector into an array.
    Vector messages = wrapText(msg, SCREEN_WIDTH,GameCanvas.smallFont, false);

    String[] lines = new String[messages.size()];

    for (int i = 0; i < lines.length; i++) {
      lines[i] = (String) messages.elementAt(i);
    }
    return lines;
  }

  /**
   * Every mode hands the screen back to the game model with screenState 0 first. After that,
   * single mode frees the menu images, and multi mode copies the loadout results into editedUnit,
   * sharing the loadoutSlots array.
   */
  public void setMenuMode(byte menuMode) {
    // Resets the progress display before handing over, so the loading view starts from zero.
    setProgress(0);
    session.screenState = BattleScreen.STATE_LOADING;
    display.currentScreen = display.gameModel;
    switch (menuMode) {
      case MODE_SINGLE:
        coverImage = null;
        mainMenu = null;
        // Single mode drops the cover and menu sprite, then initialises the session.
        session.init();
        break;
      case MODE_MULTI:
        cursorPos = 0;
        editedUnit.data = loadoutSlots;
        // The stats are computed from loadout and itemStats, the tables of the unit row picked in
        // the shop, while the unit's data becomes loadoutSlots itself.
        editedUnit.hp = Unit.calcMaxHp(loadout, itemStats);
        editedUnit.attack = Unit.calcAttack(loadout, itemStats);
        editedUnit.speed = Unit.calcSpeed(loadout, itemStats);
        editedUnit.actionPoints = Unit.calcActionPoints(loadout, itemStats);
        session.screenState = BattleScreen.STATE_BATTLE;
       break;

       case 2:
         // Mode 2, used by Escape in state 8, returns to battle without changing any unit.
         session.screenState = BattleScreen.STATE_BATTLE;
         break;


    }
  }
}
