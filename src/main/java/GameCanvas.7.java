import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Main game screen. The per-hero arrays below are indexed by a member's slot (0 to 2), not by the
 * member's position in partyList. Convert with getMember(i).slot.
 */
public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {
	static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
	static byte netState;
	static HttpRequester downloader = new HttpRequester();
	static final byte DEFAULT_STATE = 17;

	Menu forumMenu;
	int actionCount = 10;

	byte[][] tileData;
	public int scrollY2;
	public boolean busy2;
	int deltaStat1;
	int deltaStat2;
	int deltaStat3;
	int deltaStat4;
	int deltaStat6;
	int deltaStat5;
	int deltaStat7;
	int deltaStat8;
	int deltaStat9;
	String[] helpLines;

	public int activeIndex = 0;
	static int ITEM_LIMIT = 256;
	static int selectedCategory;
	byte itemCount;
	byte turnFlag;
	static int[][] itemCounts2;
	static int[] itemIds;
	static int[] itemCounts;
	byte itemCategory = 1;
	int[][] equipItems = new int[3][7]; // Equipment items [hero][slot0-6]
	int[][] itemAmounts = new int[3][7];
	int[][] assignments;
	static String[][] equipNames = new String[3][7]; // Names of equipped items
	static int[] currentHp = new int[3]; // Current HP
	static int[] maxHp = new int[3]; // Max HP
	static int[] mp = new int[3]; // Current MP
	static int[] maxMp = new int[3]; // Max MP
	static int[] speed = new int[3];
	int[] attack = new int[3];
	int[] agility2 = new int[3];
	public int[] hitBonus = new int[3];
	public int[] dodgeBonus = new int[3];
	public int[] attack3 = new int[3];
	public int[] agility = new int[3];
	public int[] resistBonus = new int[3];
	public int[] rangeBonus = new int[3];
	public int battleRound;
	public int actionCounter;
	public int dayCount = -1;
	public boolean dirty = false;
	public String[] labels;
	public static int alpha = 255;
	public static int red = 221;
	public static int green = 168;
	public static int blue = 73;
	static final String[] menuItems = { "新的历程", "旧的回忆", "游戏帮助", "制 作 群", "关于游戏", "退出游戏" };
	static final String magicLabel = "魔防";
	static byte screenState;
	static Image numberImage;
	Image[][] frameImages;
	static ResourceLoader resourceLoader;
	static final byte KEY_ACTION = 79;
	static final byte KEY_UP = 38;
	byte subState;
	byte facing;
	byte returnState;
	boolean inBattle;
	public boolean confirming;
	public int[] actorOrder; // Attack order

	public int selectedIndex;
	public int anchorY;
	public ObjectList animQueue;
	public boolean battleMode;
	public byte[][] itemPrices;
	static Unit player;
	static ObjectList partyList = new ObjectList(3);
	static boolean actionOne;
	static boolean actionTwo;
	static boolean actionFour;
	static boolean actionThree;
	static boolean flagEvent;
	boolean canAct;
	int activeEntityId;
	boolean autosaveDone;
	public static Random random = new Random();
	public static String[] itemNames;
	Menu dialogMenu;
	Menu helpMenu;
	Menu cheatMenu;
	Menu bottomMenu;
	Menu actionMenu;
	Menu dialogMenu2;
	Menu confirmMenu2;
	Menu battleMenu2;
	Menu commandMenu;
	Menu bottomMenu2;
	Menu skillMenu;
	Menu dialogPanel;
	Menu confirmMenu;
	Menu endMenu;
	static String[] skillNames;
	public static int[] cooldowns2 = new int[GameCanvas.optionNames.length];
	public static int phase;
	public String gameTitle; // Current task
	public String[] commandLabels;
	public int messageCount;
	public boolean effectActive;
	public static byte[] barValues = new byte[4];
	public boolean paused2;
	public int stepCount2;
	public boolean[] actedFlags;
	int backgroundMusicId;

	/**
	 * Only a living active entity is restored. The player's own unit and any other unit use
	 * different restore calls, and both are given the player's id. It ends in phase 5 with state
	 * 11, the same pair a successful retreat sets.
	 */
	private void restoreAfterBattle() {
		resetBattle();
		if (findEntityById(activeEntityId).alive) {
			if (findEntityById(activeEntityId).id == player.id) {
				findEntityById(activeEntityId).restoreSelf(player.id);
			} else {
				findEntityById(activeEntityId).restoreOther(player.id);
			}
		}
		System.gc();
		phase = 5;
		screenState = 11;
	}

	/**
	 * Any key release clears all four action flags and the event flag, not only the one for the
	 * released key.
	 */
	public void keyReleased(int i) {
		actionThree = false;
		actionTwo = false;
		actionFour = false;
		actionOne = false;
		flagEvent = false;
		if (screenState == 75) {
			effectActive = false;
		} else if (screenState == 11) {
			player.actionState = 1;
		}
	}

	public void redraw() {
		animQueue.clear();
	}

	public Unit getMember(int idx) {
		Unit p = (Unit) (Unit) partyList.get(idx);
		return p;
	}

	/**
	 * The first pass counts matches so the result array is sized exactly, and the second pass
	 * fills it. Both assignments and itemCounts2 are replaced on every call, and only row
	 * [category] is filled, so rows from earlier calls are lost. With no match, each row holds a
	 * single -1 that callers read as "nothing here".
	 */
	public String[] listItemsByCategory(int category) {
		int count = 0; // Items held in this category
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0) {
				// Column itemCategory of the item table (1 unless changed) decides which category
				// an item is in.
				if (readGridA(i, itemCategory) == category) {
					count++;
				}
			}
		}
		String[] s = new String[count];
		if (count != 0) {
			assignments = new int[7][count];
			itemCounts2 = new int[7][count];
		} else {
			assignments = new int[7][1];
			itemCounts2 = new int[7][1];
			for (int i = 0; i < 7; i++) {
				assignments[i][0] = -1;
				itemCounts2[i][0] = -1;
			}
		}
		int j = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0) {
				if (readGridA(i, itemCategory) == category) {
					s[j] = itemNames[i];
					assignments[category][j] = i;
					itemCounts2[category][j] = (byte) itemCounts[i];
					j++;
				}
			}
		}
		return s;
	}

	/**
	 * Equips itemId into slot category of hero v1, or unequips that slot when calc is false. When
	 * show is true, only deltaStat1..9 get the net change. A slot value of -1 means empty. Item
	 * columns 5 to 13 feed the stats, and columns 14 and 15 feed resistBonus and rangeBonus.
	 */
	public void applyEquipment(int v1, int itemId, int category, boolean calc, boolean show) {
		if (show) {
			// Preview only: compute the stat changes without touching the hero
			deltaStat1 = maxHp[v1];
			deltaStat2 = maxMp[v1];
			deltaStat3 = speed[v1];
			deltaStat4 = attack[v1];
			deltaStat6 = agility2[v1];
			deltaStat5 = attack3[v1];
			deltaStat7 = agility[v1];
			deltaStat8 = hitBonus[v1];
			deltaStat9 = dodgeBonus[v1];
			itemAmounts[v1][category] = equipItems[v1][category];
			if (calc) {
				if (itemAmounts[v1][category] != -1) {
					deltaStat1 = deltaStat1 - readGridA(itemAmounts[v1][category], 5);
					deltaStat2 = deltaStat2 - readGridA(itemAmounts[v1][category], 6);
					deltaStat4 = deltaStat4 - readGridA(itemAmounts[v1][category], 7);
					deltaStat6 = deltaStat6 - readGridA(itemAmounts[v1][category], 8);
					deltaStat5 = deltaStat5 - readGridA(itemAmounts[v1][category], 9);
					deltaStat7 = deltaStat7 - readGridA(itemAmounts[v1][category], 10);
					deltaStat8 = deltaStat8 - readGridA(itemAmounts[v1][category], 11);
					deltaStat9 = deltaStat9 - readGridA(itemAmounts[v1][category], 12);
					deltaStat3 = deltaStat3 - readGridA(itemAmounts[v1][category], 13);
					// The id is replaced only after the old item's values are subtracted, because
					// readGridA reads through this field.
					itemAmounts[v1][category] = itemId;
					deltaStat1 = deltaStat1 + readGridA(itemAmounts[v1][category], 5);
					deltaStat2 = deltaStat2 + readGridA(itemAmounts[v1][category], 6);
					deltaStat4 = deltaStat4 + readGridA(itemAmounts[v1][category], 7);
					deltaStat6 = deltaStat6 + readGridA(itemAmounts[v1][category], 8);
					deltaStat5 = deltaStat5 + readGridA(itemAmounts[v1][category], 9);
					deltaStat7 = deltaStat7 + readGridA(itemAmounts[v1][category], 10);
					deltaStat8 = deltaStat8 + readGridA(itemAmounts[v1][category], 11);
					deltaStat9 = deltaStat9 + readGridA(itemAmounts[v1][category], 12);
					deltaStat3 = deltaStat3 + readGridA(itemAmounts[v1][category], 13);
				} else {
					itemAmounts[v1][category] = itemId;
					deltaStat1 = deltaStat1 + readGridA(itemAmounts[v1][category], 5);
					deltaStat2 = deltaStat2 + readGridA(itemAmounts[v1][category], 6);
					deltaStat4 = deltaStat4 + readGridA(itemAmounts[v1][category], 7);
					deltaStat6 = deltaStat6 + readGridA(itemAmounts[v1][category], 8);
					deltaStat5 = deltaStat5 + readGridA(itemAmounts[v1][category], 9);
					deltaStat7 = deltaStat7 + readGridA(itemAmounts[v1][category], 10);
					deltaStat8 = deltaStat8 + readGridA(itemAmounts[v1][category], 11);
					deltaStat9 = deltaStat9 + readGridA(itemAmounts[v1][category], 12);
					deltaStat3 = deltaStat3 + readGridA(itemAmounts[v1][category], 13);
				}
			} else {
				if (itemAmounts[v1][category] != -1) {
					deltaStat1 = deltaStat1 - readGridA(itemAmounts[v1][category], 5);
					deltaStat2 = deltaStat2 - readGridA(itemAmounts[v1][category], 6);
					deltaStat4 = deltaStat4 - readGridA(itemAmounts[v1][category], 7);
					deltaStat6 = deltaStat6 - readGridA(itemAmounts[v1][category], 8);
					deltaStat5 = deltaStat5 - readGridA(itemAmounts[v1][category], 9);
					deltaStat7 = deltaStat7 - readGridA(itemAmounts[v1][category], 10);
					deltaStat8 = deltaStat8 - readGridA(itemAmounts[v1][category], 11);
					deltaStat9 = deltaStat9 - readGridA(itemAmounts[v1][category], 12);
					deltaStat3 = deltaStat3 - readGridA(itemAmounts[v1][category], 13);
				} else {
					// There is nothing to remove, so every delta ends at 0.
					deltaStat1 = maxHp[v1];
					deltaStat2 = maxMp[v1];
					deltaStat3 = speed[v1];
					deltaStat4 = attack[v1];
					deltaStat6 = agility2[v1];
					deltaStat5 = attack3[v1];
					deltaStat7 = agility[v1];
					deltaStat8 = hitBonus[v1];
					deltaStat9 = dodgeBonus[v1];
				}
			}
			deltaStat1 = deltaStat1 - maxHp[v1];
			deltaStat2 = deltaStat2 - maxMp[v1];
			deltaStat3 = deltaStat3 - speed[v1];
			deltaStat4 = deltaStat4 - attack[v1];
			deltaStat6 = deltaStat6 - agility2[v1];
			deltaStat5 = deltaStat5 - attack3[v1];
			deltaStat7 = deltaStat7 - agility[v1];
			deltaStat8 = deltaStat8 - hitBonus[v1];
			deltaStat9 = deltaStat9 - dodgeBonus[v1];
			return;
		} else if (calc) {
			if (equipItems[v1][category] != -1) {
				maxHp[v1] = maxHp[v1] - readGridA(equipItems[v1][category], 5);
				maxMp[v1] = maxMp[v1] - readGridA(equipItems[v1][category], 6);
				attack[v1] = attack[v1] - readGridA(equipItems[v1][category], 7);
				agility2[v1] = agility2[v1] - readGridA(equipItems[v1][category], 8);
				attack3[v1] = attack3[v1] - readGridA(equipItems[v1][category], 9);
				agility[v1] = agility[v1] - readGridA(equipItems[v1][category], 10);
				hitBonus[v1] = hitBonus[v1] - readGridA(equipItems[v1][category], 11);
				dodgeBonus[v1] = dodgeBonus[v1] - readGridA(equipItems[v1][category], 12);
				speed[v1] = speed[v1] - readGridA(equipItems[v1][category], 13);
				// Slot 0 sets resistBonus from its column 14, so taking it off clears both
				// bonuses.
				if (category == 0) {
					resistBonus[v1] = 0;
					rangeBonus[v1] = 0;
				} else {
					// Another slot's column 15 counts toward rangeBonus only when its column 14
					// equals slot 0's or is 0. Removal uses the same test so adding and removing
					// stay balanced.
					int i = readGridA(equipItems[v1][category], 14);
					if ((equipItems[v1][0] != -1 && i == readGridA(equipItems[v1][0], 14)) || i == 0)
						rangeBonus[v1] -= readGridA(equipItems[v1][category], 15);
				}

				// The old item returns to the inventory before the slot is overwritten, then the
				// new one is taken out.
				giveReward(equipItems[v1][category], false, 1);
				equipItems[v1][category] = itemId;
				equipNames[v1][category] = itemNames[itemId];
				removeItem(itemId, false);
				maxHp[v1] = maxHp[v1] + readGridA(equipItems[v1][category], 5);
				maxMp[v1] = maxMp[v1] + readGridA(equipItems[v1][category], 6);
				attack[v1] = attack[v1] + readGridA(equipItems[v1][category], 7);
				agility2[v1] = agility2[v1] + readGridA(equipItems[v1][category], 8);
				attack3[v1] = attack3[v1] + readGridA(equipItems[v1][category], 9);
				agility[v1] = agility[v1] + readGridA(equipItems[v1][category], 10);
				hitBonus[v1] = hitBonus[v1] + readGridA(equipItems[v1][category], 11);
				dodgeBonus[v1] = dodgeBonus[v1] + readGridA(equipItems[v1][category], 12);
				speed[v1] = speed[v1] + readGridA(equipItems[v1][category], 13);
				// Equipping slot 0 recomputes rangeBonus over all seven slots, because the value
				// the others must match may have changed.
				if (category == 0) {
					resistBonus[v1] = readGridA(equipItems[v1][category], 14);
					rangeBonus[v1] = 0;
					for (int i = 0; i < 7; i++) {
						if (equipItems[v1][i] != -1) {
							int i2 = readGridA(equipItems[v1][i], 14);
							if (i2 == resistBonus[v1] || i2 == 0) {
								rangeBonus[v1] += readGridA(equipItems[v1][i], 15);
							}
						}
					}
				} else {
					int i2 = readGridA(equipItems[v1][category], 14);
					if ((equipItems[v1][0] == -1 || readGridA(equipItems[v1][0], 14) != i2) && i2 != 0) {
						return;
					}
					rangeBonus[v1] += readGridA(equipItems[v1][category], 15);
				}
				return;
			}
			equipItems[v1][category] = itemId;
			equipNames[v1][category] = itemNames[itemId];
			removeItem(itemId, false);
			maxHp[v1] = maxHp[v1] + readGridA(equipItems[v1][category], 5);
			maxMp[v1] = maxMp[v1] + readGridA(equipItems[v1][category], 6);
			attack[v1] = attack[v1] + readGridA(equipItems[v1][category], 7);
			agility2[v1] = agility2[v1] + readGridA(equipItems[v1][category], 8);
			attack3[v1] = attack3[v1] + readGridA(equipItems[v1][category], 9);
			agility[v1] = agility[v1] + readGridA(equipItems[v1][category], 10);
			hitBonus[v1] = hitBonus[v1] + readGridA(equipItems[v1][category], 11);
			dodgeBonus[v1] = dodgeBonus[v1] + readGridA(equipItems[v1][category], 12);
			speed[v1] = speed[v1] + readGridA(equipItems[v1][category], 13);
			// Same full recount as the swap path, for an empty slot 0.
			if (category == 0) {
				resistBonus[v1] = readGridA(equipItems[v1][category], 14);
				rangeBonus[v1] = 0;
				for (int i = 0; i < 7; i++) {
					if (equipItems[v1][i] != -1) {
						int k = readGridA(equipItems[v1][i], 14);
						if (k == resistBonus[v1] || k == 0) {
							rangeBonus[v1] += readGridA(equipItems[v1][i], 15);
						}
					}
				}
				return;
			}
			int j = readGridA(equipItems[v1][category], 14);
			if ((equipItems[v1][0] == -1 || readGridA(equipItems[v1][0], 14) != j) && j != 0) {
				return;
			}
			rangeBonus[v1] += readGridA(equipItems[v1][category], 15);
			return;
		} else if (equipItems[v1][category] != -1) {
			maxHp[v1] = maxHp[v1] - readGridA(equipItems[v1][category], 5);
			maxMp[v1] = maxMp[v1] - readGridA(equipItems[v1][category], 6);
			attack[v1] = attack[v1] - readGridA(equipItems[v1][category], 7);
			agility2[v1] = agility2[v1] - readGridA(equipItems[v1][category], 8);
			attack3[v1] = attack3[v1] - readGridA(equipItems[v1][category], 9);
			agility[v1] = agility[v1] - readGridA(equipItems[v1][category], 10);
			hitBonus[v1] = hitBonus[v1] - readGridA(equipItems[v1][category], 11);
			dodgeBonus[v1] = dodgeBonus[v1] - readGridA(equipItems[v1][category], 12);
			speed[v1] = speed[v1] - readGridA(equipItems[v1][category], 13);
			if (category == 0) {
				resistBonus[v1] = 0;
				rangeBonus[v1] = 0;
			} else {
				int i = readGridA(equipItems[v1][category], 14);
				if ((equipItems[v1][0] != -1 && i == readGridA(equipItems[v1][0], 14)) || i == 0)
					rangeBonus[v1] -= readGridA(equipItems[v1][category], 15);
			}

			// The id is cleared last, because giveReward still needs it.
			equipNames[v1][category] = null;
			giveReward(equipItems[v1][category], false, 1);
			equipItems[v1][category] = -1;
		}
	}

	/**
	 * Previews the highlighted entry. When turnFlag is one past the list, an extra -1 entry is
	 * added so the empty choice can be selected, which previews unequipping. The reallocation
	 * zeroes every other row.
	 */
	public void equipSelectedHero() {
		scrollY2 = 46;
		helpLines = listItemsByCategory(selectedCategory);
		if (turnFlag >= itemCount && assignments[selectedCategory].length == turnFlag) {
			assignments = new int[7][turnFlag + 1];
			assignments[selectedCategory][turnFlag] = -1;
		}
		int v1 = getMember(activeIndex).slot;
		// An id previews a swap, and -1 previews taking the current item off.
		if (assignments[selectedCategory][turnFlag] != -1) {
			applyEquipment(v1, assignments[selectedCategory][turnFlag], selectedCategory, true, true);
		} else {
			applyEquipment(v1, assignments[selectedCategory][turnFlag], selectedCategory, false, true);
		}
	}

	/**
	 * Menus are matched by identity, so each field must hold the Menu being shown. Several cases
	 * set a field to null to release its menu.
	 */
	public void handleAction(Object target, int index, int choice) {
		if ((Menu) target == commandMenu) {
			if (choice == 0) {
				screenState = returnState;
				canAct = true;
				commandMenu = null;
				System.gc();
				if (battleMode) {
					if (dialogPanel != null) {
						dialogPanel.refresh();
					}
				} else if (screenState == 32 && selectedIndex < 0) {
					skillMenu.refresh();
				} else if (screenState != 22) {
					if (screenState == 23) {
						bottomMenu2.refresh();
					} else if (screenState == 19 && inBattle && selectedIndex < 0) {
						confirming = false;
					}
				}
			}
		} else if ((Menu) target == actionMenu) {
			switch (choice) {
				case 0:
					screenState = 20;
					helpLines = listItemsByCategory(selectedCategory);
					break;
				case 1: {
					hasFlyable();
					showListMenu();
					break;
				}
				case 2:
					openSkillMenu(0, 0);
					break;
				case 3:
					if (gameTitle != null)
						showMessage(gameTitle, 1000);
					else
						showMessage("当前没有任务", 1000);
					break;
				case 4:
					facing = 16;
					subState = 16;
					openSystemMenu();
					break;
			}
		} else if ((Menu) target == dialogMenu2) {
			switch (choice) {
				case 0:
					showProgressMenu();
					break;
				case 1:
					showMainMenu(1);
					break;
				case 2:
					showForumMenu();
					break;
				case 3:
					showColorMenu();
					break;
				case 4:
					screenState = -1;
					actionMenu = null;
					leaveScene(0);
					break;
			}
		} else if ((Menu) target == helpMenu) {
			// Saving and loading are allowed only when dayCount is -1. Menu choice 0 maps to
			// record 1.
			if (dayCount == -1) {
				saveGame(choice + 1, 0);
			} else {
				showMessage("对不起，你现在还不能存储", 40000);
			}
		} else if ((Menu) target == dialogMenu) {
			if (dayCount != -1) {
				showMessage("对不起，你现在还不能读挡", 40000);
			} else {
				autosaveDone = loadRecord(choice + 1, 0, "sm2_2");
				if (autosaveDone) {
					dialogMenu = null;
					startGame(autosaveDone, choice + 1);
				}
			}
		} else if ((Menu) target == forumMenu) {
			// This branch reads the menu's own selection rather than choice.
			switch (forumMenu.getSelectedIndex()) {
				case 0:
					netState = 1;
					downloader.request(new StringBuffer().append(serverUrl).append("c=getNotify&j=").append("24").toString().trim());
					screenState = 11;
					break;
				case 1:
					netState = 3;
					downloader.request(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("24").append("&type=0&rc=5&page=1").toString().trim());
					screenState = 11;
					break;
				case 2:
					showPostForm();
					break;
				case 3:
					netState = 3;
					downloader.request(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("24").append("&type=1&rc=5&page=1").toString().trim());
					screenState = 11;
					break;
			}
		} else if ((Menu) target == cheatMenu) {
			switch (choice) {
				case 5:
					alpha = 133;
					red = 0;
					green = 0;
					blue = 0;
					break;
			}
		} else if ((Menu) target == battleMenu2) {
			switch (choice) {
				case 0:
					pickNextUnit();
					break;
				case 1:
					openSkillMenu(actorOrder[0], 1);
					break;
				case 2: {
					canAct = true;
					actedFlags[actorOrder[0]] = true;
					finishAction();
					releaseResources();
				}
					break;
				case 3:
					boolean flyable = hasFlyable();
					actedFlags[actorOrder[0]] = false;
					if (!flyable) {
						showMessage("没有任何物品", 1500);
						screenState = 19;
						break;
					}
					// The second frame set is dropped and collected before the number image is
					// loaded, so both are not held at once.
					frameImages[1] = null;
					System.gc();
					if (numberImage == null) {
						numberImage = resourceLoader.loadImage("/num.i");
					}
					showListMenu();
					break;
				case 4:
					// Retreat succeeds about half the time unless retreat is blocked
					if (Math.abs(random.nextInt() % 100) <= 50 && !busy2) {
						canAct = false;
						resetBattle();
						stepCount2 = 0;
						redraw();
						System.gc();
						phase = 5;
						screenState = 11;
					} else {
						if (!busy2)
							showMessage("撤退失败！", 500);
						else
							showMessage("不能撤退", 500);
						// A failed retreat still ends the actor's action through setPhase(3) and
						// finishAction.
						actedFlags[actorOrder[0]] = false;
						setPhase(3);
						finishAction();

						releaseResources();
						canAct = true;
						screenState = 19;
					}
					break;
			}
		} else if ((Menu) target == confirmMenu) {
			// The confirm choice is stored in cooldowns2[2] before both confirm menus are
			// released.
			cooldowns2[2] = choice;
			screenState = 11;
			setPhase(3);
			confirmMenu = null;
			endMenu = null;

		} else if ((Menu) target == bottomMenu2) {
			// An entry is usable only while still held, where -1 marks a used-up entry, and only
			// if its column 1 type is not 16.
			if (itemIds[bottomMenu2.getSelectedIndex()] >= 0
					&& itemCounts[itemIds[bottomMenu2.getSelectedIndex()]] > 0
					&& readGridA(itemIds[bottomMenu2.getSelectedIndex()], 1) != 16) {
				showTargetMenu();
			}
		} else if ((Menu) target == bottomMenu) {
			int tmp = getMember(bottomMenu.getSelectedIndex()).slot;
			// facing holds the state that opened this target menu, as set in showTargetMenu. 37
			// means a skill chosen in skillMenu.
			if (facing == 37) {
				byte d = itemPrices[getMember(activeIndex).slot][skillMenu.getSelectedIndex()];
				int id = readGridB(d, 4);
				int type = getMember(activeIndex).slot;
				// MP must be strictly greater than the column 2 cost, so equal MP fails. Healing
				// is column 3 plus the caster's attack3, capped at maxHp: 30 + 12 gives 42. Column
				// 4 = 0 heals one target and 1 heals the whole party. Any other value changes
				// nothing and leaves the menu open.
				if (id == 0 && mp[type] > readGridB(d, 2)) {
					currentHp[tmp] = currentHp[tmp] + readGridB(d, 3) + attack3[type];
					if (currentHp[tmp] > maxHp[tmp])
						currentHp[tmp] = maxHp[tmp];
					mp[type] -= readGridB(d, 2);
					if (bottomMenu != null) {
						bottomMenu = null;
						System.gc();
					}

					screenState = facing;
				} else if (id == 1 && mp[type] > readGridB(d, 2)) {
					for (int i = 0; i < partyList.size(); i++) {
						tmp = getMember(i).slot;

						currentHp[tmp] = currentHp[tmp] + readGridB(d, 3) + attack3[type];
						if (currentHp[tmp] > maxHp[tmp])
							currentHp[tmp] = maxHp[tmp];
					}
					mp[type] -= readGridB(d, 2);
					if (bottomMenu != null) {
						bottomMenu = null;
						System.gc();
					}

					screenState = facing;
				}
			} else {
				int p = itemIds[bottomMenu2.getSelectedIndex()];
				if (p >= 0) {
					Unit pl = getMember(tmp);
					// Flying members cannot take items during battle. Only types above 6, other
					// than 16, apply here.
					if ((!pl.flying || !inBattle) && readGridA(p, 1) > 6 && readGridA(p, 1) != 16) {
						if (readGridA(p, 1) == 7) {
							addHp(tmp, p);
							addMp(tmp, p);
						} else if (readGridA(p, 1) == 8)
							pl.burnTurns = 0;
						else if (readGridA(p, 1) == 9)
							pl.poisonTurns = 0;
						else if (readGridA(p, 1) == 10) {
							// Types 10 to 14 clear the first status if it is active, otherwise
							// they set the paired status for 3 turns.
							if (pl.sleepTurns > 0)
								pl.sleepTurns = 0;
							else
								pl.stunTurns = 3;
						} else if (readGridA(p, 1) == 11) {
							if (pl.confuseTurns > 0)
								pl.confuseTurns = 0;
							else
								pl.paralyzeTurns = 3;
						} else if (readGridA(p, 1) == 12) {
							if (pl.blindTurns > 0)
								pl.blindTurns = 0;
							else
								pl.silenceTurns = 3;
						} else if (readGridA(p, 1) == 13) {
							if (pl.frozenTurns > 0)
								pl.frozenTurns = 0;
							else
								pl.berserkTurns = 3;
						} else if (readGridA(p, 1) == 14) {
							if (pl.curseTurns > 0)
								pl.curseTurns = 0;
							else
								pl.chargeTurns = 3;
						} else if (readGridA(p, 1) == 15) { // Item: Total Healing
							pl.burnTurns = 0;
							pl.poisonTurns = 0;
							pl.sleepTurns = 0;
							pl.frozenTurns = 0;
							pl.curseTurns = 0;
							pl.confuseTurns = 0;
							pl.blindTurns = 0;
						} else if (readGridA(p, 1) == 17) {
							actionCount++;
						}
						// A used-up entry becomes -1 so the check in bottomMenu2 rejects it, and
						// the labels are rebuilt.
						if (--itemCounts[p] <= 0) {
							itemCounts[p] = 0;
							itemIds[bottomMenu2.getSelectedIndex()] = -1;
							bottomMenu2.labels = availableNames();
							bottomMenu2.counts = itemCounts;
						}
					}
				}
				if (bottomMenu != null) {
					bottomMenu = null;
					System.gc();
				}
				screenState = 23;
			}
		}
	}

	/**
	 * Opens the party target list. The current state is kept in facing so handleAction can return
	 * to it.
	 */
	public void showTargetMenu() {
		labels = new String[partyList.size()];
		Unit p = null;
		for (int i = 0; i < partyList.size(); i++) {
			p = getMember(i);
			labels[i] = p.displayName;
			p = null;
		}
		bottomMenu = new Menu(null, labels, 0, 0, partyList.size(), 1, 63);
		bottomMenu.lineHeight = 20;
		bottomMenu.width = 63;
		bottomMenu.x = originX + 50;
		bottomMenu.layout();
		bottomMenu.show();
		bottomMenu.y -= 30;
		facing = screenState;
		screenState = 22;
	}

	/**
	 * i is a party index converted to a slot. The result is capped at maxHp, but nothing stops it
	 * dropping below 0 if column 5 is negative.
	 */
	public void addHp(int i, int id) {
		int tmp = getMember(i).slot;
		currentHp[tmp] = currentHp[tmp] + readGridA(id, 5);
		if (currentHp[tmp] > maxHp[tmp])
			currentHp[tmp] = maxHp[tmp];
	}

	/**
	 * Same as addHp, using column 6 and capped at maxMp.
	 */
	public void addMp(int i, int id) {
		int tmp = getMember(i).slot;
		mp[tmp] = mp[tmp] + readGridA(id, 6);
		if (mp[tmp] > maxMp[tmp])
			mp[tmp] = maxMp[tmp];
	}

}
