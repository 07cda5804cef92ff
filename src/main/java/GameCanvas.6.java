import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {

    static final String label = "读取";
    Menu detailMenu;
    String currentText;
    int cooldown2;
    static int shopIndex;
    static int roleIndex;
    int pendingItem;
    Menu dialogMenu3;
    int actionCount = 10;     // 每种道具的最大持有数
    static Image[] mapImages;
    int timerValue;
    byte[][] tileData;
    public int scrollY2;
    public boolean busy2;     // 为 true 时不能撤退
    String[] helpLines;
    int gold;
    public int activeIndex = 0;
    static int selectedCategory; // 道具菜单当前选中大类
    static int selectedSubIndex;
    byte itemCount;
    byte listScroll;    // 道具菜单滚动偏移量
    byte turnFlag;
    static int[] itemIds;
    static int[] itemCounts;
    int[][] assignments;
    static int[] currentHp = new int[3];
    static int[] mp = new int[3];
    public int actorIndex2;
    public int markerValue;
    public boolean battleOver;
    public boolean cleanupOnAttackEnd = false;
    public int keyCombo = 1;
    public static byte digitBase = 48;
    static byte[] tileTypeMap;
    static final String[] menuTitles = {"装备", "道具", "技能", "主线", "系统"};
    static final String[] actionLabels = {"攻击", "魔法", "防御", "物品", "逃跑"};
    static final String magicLabel = "魔防";
    static byte screenState;
    static Image numberImage;
    static Image overlayImage;
    Image backgroundImage;
    int menuChoice;
    Image[] cursorImages;
    Image[][] frameImages;
    static ResourceLoader eventLoader;
    static ResourceLoader resourceLoader;
    static ResourceLoader cacheLoader;
    static int defaultColor = 9389824;
    static final byte dataOffset = 24;
    static final byte capacity = 78;
    static final byte KEY_ACTION = 79;
    static final byte KEY_UP = 38;
    byte subState;
    byte facing;
    boolean inBattle;
    int moveCooldown;
    public int cursor;
    public boolean confirming;
    int animationId;
    public int[] actorOrder;
    public int selectedIndex;
    public boolean battleMode;
    public int delayTicks;
    public byte[][] skillTable;
    static Unit player;
    static ObjectList actorList = new ObjectList(120);
    static ObjectList partyList = new ObjectList(3);
    static Unit[] allyUnits;
    static Unit[] enemies;
    String[] eventScripts;
    int columns;
    int mapHeight;
    static boolean actionOne;
    static boolean actionFour;
    static boolean actionTwo;
    static boolean actionThree;
    static boolean busy;           // 按键处理中
    boolean canAct;
    int activeEntityId;
    int cursorIndex;
    boolean blockedFlag;
    int frameTick;
    public static Random random = new Random();
    int stepCounter;
    boolean actionPending;
    Menu dialogMenu;
    Menu helpMenu;
    Menu cheatMenu;
    Menu bottomMenu;
    Menu battleMenu;
    Menu dialogMenu2;
    Menu popupMenu;
    Menu commandMenu;
    Menu bottomMenu2;
    Menu skillMenu;
    Menu optionMenu;
    Menu loadMenu;
    Menu confirmMenu;
    Menu shopMenu;
    static String[] dialogLines;
    String pendingName;
    int messageOffset;
    int firstLineIndex;
    public static int phase;
    public String[] commandLabels;
    public int[] lineTimes;
    public int lineIndex;
    public int introDelay;
    public String[] textLines;
    public int[][] gridData;
    public boolean effectActive;
    public int effectStep;
    public int battleCounter;
    public boolean disabled;
    public boolean autoTargeting;
    public boolean[] actedFlags;
    boolean allMode;
    public byte animMode;
    public String[] mapNames;
    public int[] mapIndexes;
    Menu commandMenuA;
    Menu commandMenuB;

    public void keyPressed(int menuSelect) {
        if (busy) {
            return;
        }

        // '*' 键循环切换 1~2
        if (menuSelect == 42 && (keyCombo++ > 2 || keyCombo == 0)) {
            keyCombo = 1;
        }

        switch (screenState) {
          case 10:
                if (menuSelect != 5 && menuSelect != 20 && (menuSelect != 53 || battleOver)) {
                    break;
                }
                // A confirm key skips the scrolling text by jumping the clock to 16 ticks past the
                // last line's time and marking every line shown. Key 53 works only while
                // battleOver is false.
                frameTick = lineTimes[commandLabels.length - 1] + 16;
                lineIndex = commandLabels.length;
                break;

          case 11:
              // While an action is pending, every key on the map is dropped, including the menu
              // keys.
              if (actionPending) {
                  return;
              }
              switch (menuSelect) {
                case 20:
                case 53:
                  if (phase == 5) {
                      System.gc();
                      // An entity responds only outside battle, when not blocked, with a nonzero
                      // id and at least one event. It turns to match the player's direction when
                      // facesPlayer is set.
                      if (!blockedFlag && findEntityById(activeEntityId) != null && !inBattle &&
                          activeEntityId != 0 && findEntityById(activeEntityId).eventCount > 0) {
                          if (findEntityById(activeEntityId).facesPlayer) {
                              findEntityById(activeEntityId).faceTo(player.direction);
                          }
                          if (findEntityById(activeEntityId).script != null) {
                              runScript(eventLoader,
                                findEntityById(activeEntityId).script);
                          }
                          setPhase(3);
                      }
                      // Only cursor indices inside the columns × mapHeight grid are looked up as
                      // event tiles.
                      if (cursorIndex >= 0 && cursorIndex < columns * mapHeight) {
                          int tileIndex = findTileIndex(cursorIndex);
                          if (tileIndex > -1) {
                              subState = screenState;
                              // screenState is parked at -1 while the tile script runs, so keys
                              // arriving meanwhile fall to the default branch. The saved value in
                              // subState is then put back.
                              screenState = -1;
                              runScript(eventLoader, new StringBuffer().append("/").append(eventScripts[tileIndex]).toString());
                              screenState = subState;
                              setPhase(3);
                          }
                      }
                  }
                  break;

                case 21:
                  System.gc();
                  if (disabled) {
                      break;
                  }
                  runScript(resourceLoader, "/10.s");
                  break;

                case 22:  // 状态
                  System.gc();
                  if (disabled) {
                      break;
                  }
                  cursorImages[0] = loadImage(new StringBuffer().append("/useplay").append("/role.i").toString());
                  frameImages[0] = splitImage(cursorImages[0], 16, 15, -1);
                  frameImages[1] = new Image[partyList.size()];
                  for (int member = 0; member < frameImages[1].length; member++) {
                      // Each party member's portrait is the frame indexed by roleId, so every
                      // roleId must be below the number of 16×15 frames cut from role.i.
                      frameImages[1][member] = frameImages[0][getMember(member).roleId];
                  }
                  cursorImages[2] = resourceLoader.getImage("/st.i");
                  // numberImage is static and shared with the item menu, so it is loaded only if
                  // not already present.
                  if (numberImage == null) {
                      numberImage = resourceLoader.getImage("/num.i");
                  }
                  battleMenu = new Menu(null, menuTitles, 0, screenHeight - 33, 1, 5, 88);
                  battleMenu.itemHeight = 32;
                  battleMenu.itemSpacing = 20;
                  battleMenu.refresh();
                  battleMenu.layout();
                  // subState keeps the map state so that closing this screen, or a popup over it,
                  // can return there.
                  subState = screenState;
                  screenState = 16;
                  break;

                case 1:
                case 50:
                  if (disabled) {
                      break;
                  }

                  // Movement keys are taken only while the player is in state 0 or 1. They raise
                  // one direction flag and put the player into state 1.
                  if (player.state != 1 && player.state != 0) {
                      break;
                  }
                  actionOne = true;
                  player.setState(1);
                  break;

                case 2:
                case 52:
                  if (disabled) {
                      break;
                  }

                  if (player.state != 1 && player.state != 0) {
                      break;
                  }
                  actionTwo = true;
                  player.setState(1);
                  break;

                case 5:
                case 54:
                  if (disabled) {
                      break;
                  }

                  if (player.state != 1 && player.state != 0) {
                      break;
                  }
                  actionThree = true;
                  player.setState(1);
                  break;

                case 6:
                case 56:
                  if (disabled) {
                      break;
                  }

                  if (player.state != 1 && player.state != 0) {
                      break;
                  }
                  actionFour = true;
                  player.setState(1);
                  break;

                default:
                  break;
              }
              break;

          case 12:  // 对话翻页
              if (!isConfirmKey(menuSelect) && menuSelect != 6 && menuSelect != 56) {
                  break;
              }
              // Each press advances the dialog by two lines. Once past the end, the speaker's
              // talkState is reset and control returns to the map.
              firstLineIndex += 2;
              if (firstLineIndex >= dialogLines.length) {
                  subState = 12;
                  int actor = findActorByName(this.pendingName);
                  if (actor != -1) {
                      ((Unit) actorList.get(actor)).talkState = 0;
                  }
                  setPhase(3);
                  screenState = 11;
              }
              break;

          case 14:
              if (skillMenu != null) {
                  skillMenu.refresh();
              }
              if (subState == 16 && battleMenu != null) {
                  battleMenu.refresh();
              }
              popupMenu = null;
              messageOffset = 0;
              setPhase(3);
              System.gc();
              screenState = subState;
              // If neither menu that could have opened the popup still exists, the map state is
              // used instead of the saved one.
              if (dialogMenu2 == null && battleMenu == null) {
                  screenState = 11;
              }
              break;

          case 16:
              battleMenu.handleKey(menuSelect);
              if (menuSelect == 22) {
                  activeIndex++;
                  if (activeIndex >= partyList.size()) {
                      activeIndex = 0;
                  }
                  break;
              }
              if (menuSelect == 21) {
                  // Leaving the status screen drops all its images and the menu before returning
                  // to the map.
                  for (int i = 0; i < frameImages.length; i++) {
                      frameImages[i] = null;
                  }
                  for (int i = 0; i < this.cursorImages.length; i++) {
                      this.cursorImages[i] = null;
                  }
                  numberImage = null;
                  overlayImage = null;
                  battleMenu = null;
                  activeIndex = 0;
                  System.gc();
                  introDelay = 0;
                  screenState = 11;
              }
              break;

          case 17:
              // Key codes 50, 2 and 52 fold into 1, and 5, 56 and 54 fold into 6, so the menu
              // receives only these two navigation codes.
              if (menuSelect == 50 || menuSelect == 2 || menuSelect == 52) {
                  menuSelect = 1;
              }
              if (menuSelect == 5 || menuSelect == 56 || menuSelect == 54) {
                  menuSelect = 6;
              }
              detailMenu.handleKey(menuSelect);
              if (menuSelect == 21) {
                  detailMenu = null;
                  introDelay = 0;
                  System.gc();
                  dialogMenu2.refresh();
                  screenState = 18;
              }
              break;

          case 18:
              dialogMenu2.handleKey(menuSelect);
              if (menuSelect == 21) {
                  dialogMenu2 = null;
                  System.gc();
                  if (battleMenu != null) {
                      battleMenu.refresh();
                  }
                  // facing holds the state this sub-menu was opened from.
                  screenState = this.facing;
              }
              break;

          case 19: // 战斗行动
            if (!canAct) {

                if (battleMode) {
                    delayTicks = 0;
                    break;
                }
                boolean handled = false;
                busy = true;
                moveSelection(enemies, menuSelect);
                if (selectedIndex != -1 && confirming) {
                    switch (menuSelect) {
                        case 20:
                        case 22:
                        case 53:
                            busy = true;
                            handled = true;
                            enemies[selectedIndex].selected = false;
                            resetLayout();
                            System.gc();
                            startAction(52);
                            canAct = true;
                            break;
                        case 21:
                            clearActedFlags(autoTargeting);
                            confirming = false;
                            break;
                        default:
                            break;
                    }
                }

                // A confirmed target breaks out here before the final busy = false. busy therefore
                // stays true, and keyPressed keeps returning at the top until busy is cleared
                // again.
                if (handled) {
                    break;
                }
                if (inBattle && !confirming) {
                    switch (menuSelect) {
                    case 2:
                    case 52:
                        // The cursor moves only when moveCooldown is zero and wraps over the five
                        // battle commands, 0 to 4.
                        if (moveCooldown == 0) {
                            cursor--;
                            if (cursor < 0) {
                                cursor = 4;
                            }
                            moveCooldown -= 3;
                        }
                        break;
                    case 5:
                    case 54:
                        if (moveCooldown == 0) {
                            cursor++;
                            if (cursor > 4) {
                                cursor = 0;
                            }
                            moveCooldown += 3;
                        }
                        break;
                    case 20:
                    case 53:
                        // "攻击"=0, "魔法"=1, "防御"=2, "物品"=3, "逃跑"=4
                        switch (cursor) {
                        case 0://攻击
                            pickNextUnit();
                            break;
                        case 1://魔法
                            openSkillMenu(actorOrder[0], 1);
                            break;
                        case 2://防御
                            canAct = true;
                            actedFlags[actorOrder[0]] = true;
                            finishAction();
                            releaseResources();
                            break;
                        case 3://物品
                            {
                            boolean hasItems = hasFlyable();
                            actedFlags[actorOrder[0]] = false;
                            // With no items the turn is not used and the command menu stays open.
                            if (!hasItems) {
                                showMessage("没有任何物品", 1500);
                                screenState = 19;
                                break;
                            }
                            // The portrait array is released to free memory for the item list and
                            // rebuilt when the list closes.
                            frameImages[1] = null;
                            System.gc();
                            if (numberImage == null) {
                              numberImage = resourceLoader.getImage("/num.i");
                            }
                            showListMenu();
                            break;
                            }
                        case 4:// 逃跑
                            // abs(nextInt() % 100) lies in 0..99, and the test passes for 0..50,
                            // giving 51 in 100. Retreat is never allowed while busy2 is set.
                            if (Math.abs(random.nextInt() % 100) <= 50 && !busy2) {
                                canAct = false;
                                endBattle();
                                battleCounter = 0;
                                resetBattle();
                                System.gc();
                                phase = 5;
                                screenState = 11;
                                break;
                            }
                            if (!busy2) {
                                showMessage("撤退失败！", 500);
                            }
                            else {
                                showMessage("不能撤退", 500);
                            }
                            // A failed retreat still ends this actor's turn through finishAction,
                            // the same way defending does.
                            actedFlags[actorOrder[0]] = false;
                            setPhase(3);
                            finishAction();
                            releaseResources();
                            canAct = true;
                            screenState = 19;
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                }
                busy = false;
            }
            break;

          case 20:  // 道具菜单 第一层
              switch (menuSelect) {
                case 1:
                case 50:
                    // The seven categories wrap from 0 to 6. Left and right keys change the party
                    // member shown and also wrap.
                    selectedCategory--;
                    if (selectedCategory < 0) {
                        selectedCategory = 6;
                        if (selectedCategory == -1) {
                            selectedCategory = 0;
                        }
                    }
                    helpLines = listItemsByCategory(selectedCategory);
                    break;
                case 2:
                case 52:
                    helpLines = listItemsByCategory(selectedCategory);
                    activeIndex--;
                    if (activeIndex < 0) {
                        activeIndex = partyList.size() - 1;
                    }
                    break;
                case 5:
                case 22:
                case 54:
                    helpLines = listItemsByCategory(selectedCategory);
                    activeIndex++;
                    if (activeIndex >= partyList.size()) {
                        activeIndex = 0;
                    }
                    break;
                case 6:
                case 56:
                    selectedCategory++;
                    if (selectedCategory >= 7) {
                        selectedCategory = 0;
                    }
                    helpLines = listItemsByCategory(selectedCategory);
                    break;
                case 20:
                case 53:
                    equipSelectedHero();
                    screenState = 21;
                    break;
                case 21://中止键
                    screenState = 16;
                    break;
                default:
                    break;
                }
                break;

          case 21:
              switch (menuSelect) {
              case 2:
              case 52:
                activeIndex--;
                if (activeIndex < 0) {
                    activeIndex = partyList.size() - 1;
                }
                equipSelectedHero();
                break;
              case 5:
              case 22:
              case 54:
                activeIndex++;
                if (activeIndex >= partyList.size()) {
                    activeIndex = 0;
                }
                equipSelectedHero();
                break;
              case 1:
              case 50:
                // turnFlag is the absolute position in the list, kept within 0..itemCount, while
                // selectedSubIndex tracks the on-screen row.
                turnFlag--;
                if (turnFlag < 0) {
                    turnFlag = 0;
                }
                selectedSubIndex--;
                if (selectedSubIndex < 0) {
                    // The list shows 6 rows per page. selectedSubIndex is the row within the page
                    // and listScroll the page start. Moving up from row 0 of the page at 6 gives
                    // listScroll 0 and row 5. Moving up from the first page clamps both to 0.
                    listScroll = (byte)(listScroll - 6);
                    selectedSubIndex = 5;
                    if (listScroll < 0) {
                        selectedSubIndex = 0;
                        listScroll = 0;
                    }
                }
                equipSelectedHero();
                break;
              case 6:
              case 56:
                turnFlag++;
                if (turnFlag > itemCount) {
                    turnFlag = itemCount;
                    if (itemCount < itemCount % 6) {
                        itemCount++;
                    }
                }
                else {
                    selectedSubIndex++;
                }
                if (selectedSubIndex >= 6) {
                    selectedSubIndex = 0;
                    listScroll = (byte)(listScroll + 6);
                }
                if (itemCount == 0) {
                    itemCount = 0;
                    turnFlag = 0;
                }
                equipSelectedHero();
                break;
              case 20:
              case 53:
                  {
                  if ((turnFlag >= itemCount) &&
                      (assignments[selectedCategory].length == turnFlag)) {
                    assignments = new int[7][turnFlag + 1];
                    assignments[selectedCategory][turnFlag] = -1;
                  }
                  int roleId = ((Unit) partyList.get(activeIndex)).roleId;
                  // 穿上或卸下装备
                  if (assignments[selectedCategory][turnFlag] != -1) {
                      applyEquipment(roleId, assignments[selectedCategory][turnFlag],
                                      selectedCategory, true, false);
                      applyEquipment(roleId, assignments[selectedCategory][turnFlag],
                                      selectedCategory, true, true);
                  }
                  else {
                      applyEquipment(roleId, assignments[selectedCategory][turnFlag],
                                     selectedCategory, false, false);
                      applyEquipment(roleId, assignments[selectedCategory][turnFlag],
                                     selectedCategory, false, true);
                  }
                  // After a change the list is rebuilt and the cursor returns to the top before
                  // going back to the category screen.
                  helpLines = listItemsByCategory(selectedCategory);
                  turnFlag = 0;
                  selectedSubIndex = 0;
                  listScroll = 0;
                  screenState = 20;
                  break;
                  }
              case 21://中止键
                  turnFlag = 0;
                  selectedSubIndex = 0;
                  listScroll = 0;
                  screenState = 20;
                  break;
              default:
                  break;
              }
              break;
          case 22:
              bottomMenu.handleKey(menuSelect);
              if (menuSelect == 21) { //中止键
                  if (bottomMenu != null) {
                      bottomMenu = null;
                  }
                  screenState = this.facing;
              }
              repaint();
              break;
          case 23:
              bottomMenu2.handleKey(menuSelect);
              if ((menuSelect == 1) || (menuSelect == 6)) {
                  scrollY2 = 46;
              }
              if (menuSelect == 21) {
                  if (bottomMenu2 != null) {
                      bottomMenu2 = null;
                  }
                  System.gc();
                  introDelay = 0;
                  screenState = subState;
                  if (screenState == 19) {

                  }
                  // The status screen needs frameImages[1] rebuilt, because the item path clears
                  // it before opening the list.
                  if (screenState == 16) {
                      frameImages[1] = new Image[partyList.size()];
                      for (int member = 0; member < frameImages[1].length; member++) {
                        frameImages[1][member] = frameImages[0][getMember(member).roleId];
                      }
                      battleMenu.refresh();
                  }
                  return;
              }
              break;
          case 24:
          case 25: {
              shopMenu.handleKey(menuSelect);
              // Cancel closes the shop and returns to the map.
              scrollY2 = 46;
              if ((menuSelect == 21) && (shopMenu != null)) {
                  screenState = 11;
                  shopMenu = null;
                  System.gc();
              }
              if ((menuSelect == 20) || (menuSelect == 5) ||
                  (menuSelect == 22)) {
                  int selected = shopMenu.getSelectedIndex();
                  int itemId = itemIds[selected];
                  // State 25 is the selling side and any other state here buys. The confirm keys
                  // are 20, 5 and 22.
                  if (screenState != 25) {
                      // Column 3 of the grid row is the price. A purchase needs enough gold and
                      // fewer than actionCount, which is 10, of that item already held.
                      if ((readGridA(itemId, 3) <= gold) &&
                          (itemCounts[itemId] < actionCount)) {
                          itemCounts[itemId]++;
                          gold -= readGridA(itemId, 3);
                      }
                  }
                  else if ((itemId != -1) && (itemCounts[itemId] > 0)) {
                      itemCounts[itemId]--;
                      if (itemCounts[itemId] <= 0) {
                          itemIds[itemId] = -1;
                          shopMenu.items = filterActiveUnitNames(readGridA(itemId, 1),
                              readGridA(itemId, 1), shopMenu.visibleRows,
                              shopMenu.visibleColumns);
                          shopMenu.counts = itemCounts;
                      }
                      // Selling returns half the price with integer division, so a price of 25
                      // gives 12 gold.
                      gold += readGridA(itemId, 3) / 2;
                  }
              }
              repaint();
              break;
          }
          case 26: {
              if (dialogMenu3 != null) {
                  dialogMenu3.handleKey(menuSelect);
              }
              scrollY2 = 46;
              if ((menuSelect == 21) && (dialogMenu3 != null)) {
                  screenState = 11; dialogMenu3 = null;
              }
              if ((menuSelect == 54) || (menuSelect == 5)) {
                  // Left and right keys cycle the party member, and roleIndex follows that
                  // member's roleId.
                  shopIndex++;
                  if (shopIndex > partyList.size() - 1) {
                      shopIndex = 0;
                  }
                  roleIndex = ((Unit) partyList.get(shopIndex)).roleId;
              }
              else if ((menuSelect == 52) || (menuSelect == 2)) {
                  shopIndex--;
                  if (shopIndex < 0) {
                      shopIndex = partyList.size() - 1;
                  }
                  roleIndex = ((Unit) partyList.get(shopIndex)).roleId;
              }
              if ((menuSelect == 20) || (menuSelect == 5) ||
                  (menuSelect == 22)) {
                  if (dialogMenu3.type == 3) {
                      pendingItem = dialogMenu3.getSelectedIndex();
                      boolean notLearned = true;
                      // For type 3 the script runs only when the chosen entry is absent from all
                      // 30 skill slots of the current role. Otherwise cooldown2 is set to 10
                      // instead.
                      for (int slot = 0; slot < 30; slot++) {
                          if (skillTable[roleIndex][slot] == pendingItem) {
                              notLearned = false;
                          }
                      }
                      if (notLearned == true) {
                          runScript(resourceLoader, new StringBuffer().append("/").append(dialogMenu3.type).append(".s").
                            toString());
                      }
                      else {
                          cooldown2 = 10;
                      }
                  }
                  else {
                      int selected = dialogMenu3.getSelectedIndex();
                      // Other menu types map the row through itemIds before running the script
                      // named after the menu type, for example "/2.s".
                      pendingItem = itemIds[selected];
                      runScript(resourceLoader, new StringBuffer().append("/").append(dialogMenu3.type).append(".s").
                            toString());
                  }
              }
              break;
          }
          case 32: {
              skillMenu.handleKey(menuSelect);
              Unit[] targets = enemies;

              if (menuSelect == 21) {
                  // Cancel steps back one level. With a target chosen it returns to the skill
                  // list. Without one it closes the list and goes back to the battle commands in
                  // state 19.
                  if (selectedIndex != -1) {
                      clearActedFlags(autoTargeting);
                      skillMenu.showCursor = true;
                      skillMenu.refresh();
                      allMode = false;
                      autoTargeting = false;
                      screenState = 32;
                  }
                  else {
                      skillMenu = null;
                      confirming = false;
                      screenState = 19;
                  }
                  System.gc();
              } else if (isConfirmKey(menuSelect)
                      && skillTable[allyUnits[actorOrder[0]].roleId][skillMenu.getSelectedIndex()] >= 0) {
                  animationId = skillTable[allyUnits[actorOrder[0]].roleId][skillMenu.getSelectedIndex()];
                  int roleId = allyUnits[actorOrder[0]].roleId;
                  // Column 1 of the skill row picks the cost rule. Types below 42 need MP ≥ column
                  // 2. Types 42–71 need both HP ≥ column 5 and MP ≥ column 2. Types above 71 need
                  // only HP ≥ column 5.
                  if (mp[roleId] < readGridB(animationId, 2) && readGridB(animationId, 1) < 42) {
                      showMessage("法力不足，无法使用此技能！", 500);
                      skillMenu.refresh();
                      screenState = 32;
                  } else if (readGridB(animationId, 1) < 72 && readGridB(animationId, 1) > 41
                          && (currentHp[roleId] < readGridB(animationId, 5) || mp[roleId] < readGridB(animationId, 2))) {
                      showMessage("生命不足或法力不足，无法使用此技能！", 500);
                      skillMenu.refresh();
                      screenState = 32;
                  } else if (readGridB(animationId, 1) > 71 && currentHp[roleId] < readGridB(animationId, 5)) {
                      showMessage("生命不足，无法使用此技能！", 500);
                      skillMenu.refresh();
                      screenState = 32;
                  } else {
                      busy = true;
                      // selectedIndex of -1 means no target has been chosen yet. The first confirm
                      // only highlights the first living target, starting from index 0, and
                      // returns. A later confirm, handled below, commits the skill.
                      if (selectedIndex == -1) {
                          boolean searching = true;
                          int i = 0;
                          while (searching) {
                              int skillType = readGridB(animationId, 1);
                              // 不在以下区间的技能作用于己方
                              if ((0 >= skillType || skillType >= 6) && (25 >= skillType || skillType >= 36)
                                      && (41 >= skillType || skillType >= 47) && (54 >= skillType || skillType >= 66)
                                      && (71 >= skillType || skillType >= 77) && (81 >= skillType || skillType >= 87)) {
                                  targets = allyUnits;
                                  autoTargeting = true;
                                  allyUnits[actorOrder[0]].selected = false;
                              }
                              if (!targets[i].dead) {
                                  // Column 4 equal to 1 makes the skill hit every unit in the
                                  // target array, so all of them are highlighted and cursor
                                  // movement is skipped below.
                                  if (readGridB(animationId, 4) == 1) {
                                      allMode = true;
                                  }
                                  else {
                                      allMode = false;
                                  }
                                  if (allMode) {
                                      for (int t = 0; t < targets.length; t++) {
                                          targets[t].selected = true;
                                      }
                                  }
                                  else {
                                      targets[i].selected = true;
                                  }
                                  selectedIndex = i;
                                  searching = false;
                                  continue;
                              }
                              i++;
                              if (i > targets.length - 1) {
                                  i = 0;
                              }
                          }
                          skillMenu.showCursor = false;
                          skillMenu.refresh();
                          refreshScreen();
                          busy = false;
                          return;
                      }
                  }
              }

              if (autoTargeting) {
                  targets = allyUnits;
              }
              if (!allMode) {
                  moveSelection(targets, menuSelect);
              }
              if (selectedIndex != -1 && isConfirmKey(menuSelect)) {
                  busy = true;
                  for (int t = 0; t < targets.length; t++) {
                      targets[t].selected = false;
                  }
                  screenState = 19;
                  startAction(58);
                  canAct = true;
                  loadMagicImages(animationId, autoTargeting);

                  // Deduction mirrors the checks above. Types below 72 pay MP and types above 41
                  // pay HP, so types 42–71 pay both. For example, type 50 with column 2 = 8 and
                  // column 5 = 20 costs 8 MP and 20 HP.
                  if (readGridB(animationId, 1) < 72) {
                      mp[allyUnits[actorOrder[0]].roleId] -= readGridB(animationId, 2);
                  }

                  if (readGridB(animationId, 1) > 41) {
                      currentHp[allyUnits[actorOrder[0]].roleId] -= readGridB(animationId, 5);
                  }
                  skillMenu = null;
                  resetLayout();
                  System.gc();
                  busy = false;
              }
              break;
          }
          case 37: {
            skillMenu.handleKey(menuSelect);
            scrollY2 = 46;
            // The entry is read before any key is handled, so it always refers to the current
            // member and row.
            byte cost = skillTable[((Unit) partyList.get(activeIndex)).roleId][skillMenu.getSelectedIndex()];

            if (menuSelect == 22) {
                activeIndex++;
                if (activeIndex >= partyList.size()) {
                    activeIndex = 0;
                }
                openSkillMenu(activeIndex, 0);
                break;
            }
            if (menuSelect == 21) {
                activeIndex = 0;
                skillMenu = null;
                System.gc();
                battleMenu.refresh();
                screenState = 16;
                break;
            }
            // Only a table entry of 0 or 1 for the selected row opens the target menu.
            if (isConfirmKey(menuSelect) && ((cost == 0 || cost == 1))) {
                showTargetMenu();
            }
            break;
          }

          case 38:
              commandMenu.handleKey(menuSelect);
              break;

          case 39:
              // This state waits only for the entity's hp to reach zero. It then sets state 13 on
              // that entity, drops the cached map images and returns to the map.
              if (findEntityById(actorIndex2).hp <= 0) {
                  findEntityById(actorIndex2).setState(13);
                  actorIndex2 = -1;
                  cacheLoader = null;
                  mapImages = null;
                  backgroundImage = null;
                  screenState = 11;
              }
              break;

          case 40:
              // Modes 1 and 3 are one-shot transitions consumed on the next key, whichever key it
              // is.
              if (animMode == 1) {
                  animMode = 0;
                  finishStage(gridData[commandMenuA.getSelectedIndex()][0], gridData[commandMenuA.getSelectedIndex()][1]);
              }
              if (animMode == 3) {
                  animMode = 2;
                  mapNames = null;
                  battleMenu = null;
              }
              // Keys other than 1 and 6 close both menus in modes 4 and 5 and run "/8.s". Keys 1
              // and 6 go to whichever menu is active.
              if ((menuSelect != 1) && (menuSelect != 6)) {
                  if ((animMode != 5) && (animMode != 4)) break;
                  commandMenuB = null;
                  animMode = 0;
                  mapNames = null;
                  mapIndexes = null;
                  commandMenuA = null;
                  runScript(resourceLoader, "/8.s");
                  break;
              }

              if (animMode == 5)
              {
                  commandMenuB.handleKey(menuSelect);
              }
              if (animMode == 4)
              {
                  commandMenuA.handleKey(menuSelect);
              }
              break;

          case 75:
              cheatMenu.handleKey(menuSelect);
              // Keys 2 and 5 start the effect moving in steps of -8 or +8.
              if (menuSelect == 2) {
                  effectActive = true;
                  effectStep = -8;
              }
              if (menuSelect == 5) {
                  effectActive = true;
                  effectStep = 8;
              }
              if (menuSelect == 21) {
                  cheatMenu = null;
                  introDelay = 0;
                  System.gc();
                  dialogMenu2.refresh();
                  screenState = 18;
              }
              break;

          case 76:
              confirmMenu.handleKey(menuSelect);
              if (menuSelect == 21) {
                  phase = 5;
                  confirmMenu = null;
                  System.gc();
                  screenState = 11;
              }
              break;

          case 77:
              dialogMenu.handleKey(menuSelect);
              if (menuSelect == 21) {
                  dialogMenu = null;
                  System.gc();
                  screenState = 101;
              }
              break;

          case 78:
              helpMenu.handleKey(menuSelect);
              if (menuSelect == 21) {
                  helpMenu = null;
                  System.gc();
                  screenState = 18;
              }
              break;

          case 79:
              dialogMenu.handleKey(menuSelect);
              if (menuSelect == 21) {
                  dialogMenu = null;
                  System.gc();
                  screenState = 18;
              }
              break;

          case 101://选单
              if ((menuSelect == 50) || (menuSelect == 2) || (menuSelect == 52))
              {

                menuSelect = 1;
              }
              if ((menuSelect == 5) || (menuSelect == 56) || (menuSelect == 54))
              {
                menuSelect = 6;
              }
              loadMenu.handleKey(menuSelect);
              menuChoice = loadMenu.getSelectedIndex();
              switch (menuSelect) {
              case 22:
              case 53:
              case 20:
                switch (menuChoice) {
                // Choices 0, 1 and 5 are continue, main menu and quit. Choices 2 to 4 show
                // infoTexts entries 0 to 2, wrapped to screenWidth - 30, in an 8-row scrolling
                // view in state 102.
                case 0://继续
                  startGame(false, 1);
                  break;
                case 1:
                    showMainMenu(0);
                    break;
                case 2:
                case 3:
                case 4:
                    {
                    String[] arrayOfString = wrapText(infoTexts[menuChoice - 2], screenWidth - 30);
                    optionMenu = new Menu(null, arrayOfString, 0x0C, 0x27, 8, 1, screenWidth);
                    optionMenu.showCursor = false;
                    optionMenu.showBorder = false;
                    optionMenu.autoScroll = true;
                    screenState = 102;
                    break;
                    }
                case 5:    //结束游戏
                  midlet.quit();
                  break;
                default:
                  break;
                }
                // serviceRepaints forces the paint to finish before the handler returns.
                repaint();
                serviceRepaints();
                break;
              case 21:
                  screenState = 101;
                  break;
              default:
                  break;
            }
            break;

          case 102:
              optionMenu.handleKey(menuSelect);
              if (menuSelect == 21) {
                  screenState = 101;
              }
              repaint();
              break;

          case 103: // 设置
              // Key 22 passes true and every other key passes false. Either way the settings
              // screen then moves to state 100.
              if (menuSelect == 22) {
                  setSoundOption(true);
              }
              else {
                  setSoundOption(false);
              }
              screenState = 100;
              break;

          default:
              break;
        }


    }


}
