import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends BaseScreen implements Runnable,
		CommandListener, BattleListener, Updatable {
	static Image[] sceneFrames;
	long dayTime;
	int maxItemCount = 10;
	int goldRate = 1;
	byte sceneMode;
	public static Image[] mapImages;
	public byte[][] tileData;
	public byte[][] frameData;
	public boolean busy2;
	int gold;
	static int[] itemCounts;
	int[] honor = new int[3];
	int[] honorRank = new int[3];
	static int[] currentHp = new int[3];
	static int[] maxHp = new int[3];
	static int[] currentMp = new int[3];
	static int[] maxMp = new int[3];
	static int[] speed = new int[3];
	int[] attack = new int[3];
	int[] defense = new int[3];
	public int[] hitBonus = new int[3];
	public int[] dodgeBonus = new int[3];
	public int[] magicAttack = new int[3];
	public int[] magicDefense = new int[3];
	public int tileTypeGrassA;
	public int tileTypeGrassB;
	public int tileTypeGrassC;
	public int tileTypeGrassD;
	public int tileTypeGrassE;
	public int tileTypeGrassF;
	public int tileTypeGrassG;
	public int tileTypeGrassH;
	public int tileTypeIceA;
	public int tileTypeIceB;
	public int tileTypeIceC;
	public int tileTypeSandA;
	public int tileTypeSandB;
	public int tileTypeSandC;
	public int tileTypeSandD;
	public int tileTypeSandE;
	public int tileTypeWaterA;
	public int tileTypeWaterB;
	public int tileTypeWaterC;
	public int tileTypeWaterD;
	public int tileTypeBlockA;
	public int tileTypeBlockB;
	public int tileTypeBlockC;
	public int tileTypeBlockD;
	public int tileTypeHazardA;
	public int tileTypeHazardB;
	public int tileTypeHazardC;
	public int tileTypeHazardD;
	public int tileTypeHazardE;
	public int tileTypeRoadA;
	public int tileTypeRoadB;
	public int tileTypeRoadC;
	public int tileTypeRoadD;
	public int tileTypeStairA;
	public int tileTypeStairB;
	public int tileTypeStairC;
	public int tileTypeStairD;
	public int tileTypeSolidA;
	public int tileTypeSolidB;
	public int tileTypeSolidC;
	public int tileTypeSolidD;
	public int tileTypeEventA;
	public int tileTypeEventB;
	public int activeEvent = -1;
	public int eventStep = 0;
	public int eventTimer = 0;
	public boolean sceneReset = false;
	public String[] textLines;
	static byte[] dataBytes;
	static final String[] battleCommands = { "攻击", "魔法", "防御", "物品", "逃跑" };
	static final String specialLabel = "特属";
	static byte screenState;
	public static GameSystem gameSystem;
	Image backImage;
	Image backgroundImage;
	String backgroundPath;
	static ResourceLoader resourceLoader;
	static ResourceLoader cacheLoader;
	byte subState;
	byte menuLevel;
	byte battleCursor;
	boolean inBattle;
	Image background;
	Image[] bannerFrames;
	public final int[] slotOrder;
	public boolean fightLoaded;
	public int cursor;
	public boolean confirming;
	int[] damage;
	public int[] actorOrder;
	public int[] attackQueue;
	public int[] magicSlots;
	public int[] attackCounts;
	public int[] unitIds;
	public static int[] cooldowns;
	public int[] playerCooldown;
	public int selectedSkill;
	public int hitCount;
	public int overlayColor;
	public ObjectList animQueue;
	public byte[][] skillTable;
	public byte[] skillCounts;
	Image mapImage;
	static Unit player;
	static ObjectList actorList = new ObjectList(120);
	static ObjectList partyList = new ObjectList(3);
	static Unit[] allyUnits;
	static Unit[] enemies;
	byte layerCount;
	public static int cameraX;
	public static int cameraY;
	String[] tileEvents;
	int[] tileIds;
	byte[] mapBytes;
	int columns;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	static boolean eventActive;
	boolean busy;
	int activeEntityId;
	static Image hpImage;
	int enterTimer;
	String currentMapName;
	int entityCounter;
	int savedCameraX;
	int savedCameraY;
	int spawnX;
	int spawnY;
	int savedScreenX;
	int savedScreenY;
	byte savedFacing;
	public static Random random = new Random();
	int tick;
	public static String[] itemNames;
	boolean actionPending;
	Menu confirmMenu;
	Menu messageMenu;
	static String[] dialogLines;
	String pendingName;
	boolean nameHidden;
	int delayTime;
	int elapsedTime;
	int dialogPage;
	boolean messageClosed;
	int id;
	int actionSteps;
	int actionCounter;
	int targetIndex;
	static String[] labels;
	int eventType;
	int eventValue;
	int eventDuration;
	String overlayText;
	byte loadPhase;
	private static int lastLoadedIndex;
	private static ObjectList effectList;
	public static int[] varValues = new int[GameCanvas.varNames.length];
	public int cursorCol;
	public int cursorRow;
	public int startFacing;
	public int startActionId;
	public String[] menuTexts;
	public int frameTick;
	public boolean sceneChanged;
	public int extraEnemyCount;
	public boolean[] actedFlags;
	public boolean fromRecord;
	public boolean keepProgress;
	public static boolean battleEnded;
	public static Sprite sprite;
	public static int effectStep = 0;
	byte upgradeLevel;
	int musicId;
	int currentMusicId;

	public void randomTurn(Unit unit, int chance) {
		int dir = 0;
		// Turns with probability about 1 in chance; the zero-remainder test holds for negative
		// values too. chance 1 always turns and 0 throws. dir is 1 to 4, otherwise 0 for no turn.
		if (random.nextInt() % chance == 0) {
			dir = Math.abs(random.nextInt() % 4) + 1;
		}
		switch (dir) {
		case 1:
			unit.setAction(1);
			break;
		case 2:
			unit.setAction(2);
			break;
		case 3:
			unit.setAction(3);
			break;
		case 4:
			unit.setAction(4);
			break;
		default:
			break;
		}
	}

	public void moveUnit(Unit unit, byte direction) {
		switch (direction) {
		case 1:
			unit.posY += unit.step;
			break;
		case 2:
			unit.posX -= unit.step;
			break;
		case 3:
			unit.posY -= unit.step;
			break;
		case 4:
			unit.posX += unit.step;
			break;
		default:
			break;
		}
		// advance the walk animation once per tile-eighth
		if (frameTick % (8 / unit.step) == 0) {
			// With step 2 this fires every 4th frameTick. A step above 8 makes the divisor 0.
			unit.frame++;
		}
	}

	public boolean isWalkable(int index) {
		try {
			// mapBytes has a 4-byte header and then 2 bytes per tile, one per layer. A zero first
			// byte, or a negative byte in any layer, blocks the tile. Any exception, including an
			// index past the map, counts as walkable.
			if (mapBytes[index * 2 + 4] == 0) {
				return false;
			}
			for (int layer = 0; layer < layerCount; layer++) {
				if (mapBytes[index * 2 + layer + 4] < 0) {
					return false;
				}
			}
			if (!checkTile(index)) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return true;
		}
	}

	public int tileIndexAt(int x, int y) {
		// Row-major tile index. With 16-pixel tiles and 20 columns, point (40, 35) is row 2,
		// column 2, giving 42.
		return y / tileHeight * columns + x / tileWidth;
	}

	public boolean isOnScreen(Unit unit) {
		if (unit.posX + unit.width > Math.abs(cameraX) && unit.posY + unit.height > Math.abs(cameraY)
				&& unit.posX < Math.abs(cameraX) + width
				&& unit.posY < Math.abs(cameraY) + height) {
			return true;
		}
		return false;
	}

	public boolean isInDirection(int direction) {
		int centerX = player.screenX + player.width / 2;
		int centerY = player.screenY + player.height / 2;
		int halfWidth = width / 2;
		int halfHeight = height / 2;
		if (direction == 2) {
			if (centerX < halfWidth) {
				return false;
			}
			return true;
		}
		if (direction == 4) {
			if (centerX > halfWidth) {
				return false;
			}
			return true;
		}
		if (direction == 3) {
			if (centerY < halfHeight) {
				return false;
			}
			return true;
		}
		if (direction == 1) {
			if (centerY > halfHeight) {
				return false;
			}
			return true;
		}
		return true;
	}

	public Unit findEntityById(int id) {
		try { 
			int index = indexOfEntity(id);
			if (index < 0) {
				return null;
			}
			return (Unit) actorList.get(index);
		} catch (Exception ex) {
			return null;
		}
	}

	public int indexOfEntity(int id) {
		for (int i = 0; i < actorList.size(); i++) {
			if (((Unit) actorList.get(i)).activeId == id) {
				return i;
			}
		}
		return -1;
	}

	public boolean scrollView(int direction, int amount) {
		int delta = amount;
		switch (direction) {
		case 1:
			if (cameraY < 0) {
				cameraY = cameraY + amount;
				return true;
			}
			return false;
		case 2:
			// Equivalent to cameraX > width - map pixel width. With a 240-wide screen and a
			// 480-wide map, scrolling stops once cameraX reaches -240. Camera offsets stay at or
			// below 0, which is why isOnScreen uses their absolute value.
			if ((cameraX - amount) > width - (columns * tileWidth) - amount) {
				cameraX = cameraX - amount;
				return true;
			}
			return false;
		case 3:
			if ((cameraY - amount) > height - (mapHeight * tileHeight) - amount) {
				cameraY = cameraY - amount;
				return true;
			}
			return false;
		case 4:
			if (cameraX < 0) {
				cameraX = cameraX + amount;
				return true;
			}
			return false;
		// An unknown direction reports success without moving the camera.
		default:
			return true;
		}
	}

	private void scrollByDirection(int direction) { 
		// The camera scrolls only when the player's centre is past the middle of the screen in
		// that direction and the map still has room. Otherwise the player moves within the screen
		// bounds.
		if (isInDirection(direction)) {
			if (scrollView(direction, player.step)) {
				player.advance(direction);
			} else {
				player.moveWithin(direction, 0, 0, width, height);
			}
		} else {
			player.moveWithin(direction, 0, 0, width, height);
		}
	}

	public void setMapSize(int cols, int rows) {
		this.cursorCol = cols;
		this.cursorRow = rows;
		// Facing and action are captured before player.reset() and the replayed walk below, which
		// both move the player.
		startFacing = player.direction;
		startActionId = player.action;
		resetCursor();
		cameraY = 0;
		cameraX = 0;
		player.reset();
		// Replays movement one step at a time from the reset position. With posX 0, 5 columns of
		// 16 pixels and step 4, this makes 20 calls, so camera and player end as if walked there.
		for (int x = player.posX; x < cols * tileWidth; x = x + player.step) {
			scrollByDirection(2);
		}
		for (int y = player.posY; y < rows * tileHeight; y = y + player.step) {
			scrollByDirection(3);
		}
	}

	public void showBattleMessage(String name, String text, boolean flag, int layer, int action) {
		player.frame = 1;
		dialogPage = 0;
		pendingName = name;
		nameHidden = flag;
		int index = findSpriteIdByName(pendingName);
		dialogLines = wrapText(text, this.width - 20 - 20);
		if (index != -1) {
			setFaceImage(index, layer, action);
		}
		screenState = 12;
		setPhase(4);
	}

	public void showMessage(String text, int delay) {
		player.frame = 1;
		// The previous screen state is saved before being overwritten, so the message can return
		// to it.
		subState = screenState;
		delayTime = delay;
		elapsedTime = 0;
		messageClosed = false;
		labels = wrapText(text, width - 40 - 20);
		// Centred vertically at 17 pixels per line: 4 lines on a 320-high screen start at y 126.
		messageMenu = new Menu(null, labels, 8, (height - labels.length * 17) / 2, labels.length, 1, width - 26);
		messageMenu.cancelable = false;
		screenState = 14;
		setPhase(4);
	}

	public void selectSkill(int id, int cells) {
		this.id = id;
		actionSteps = 0;
		int step = findEntityById(targetIndex).step;
		if (targetIndex != 0) {
			findEntityById(targetIndex).direction = (byte) id;
		}
		// Number of movement ticks to cover the cells. With tileWidth 16, step 4 and 2 cells this
		// is 7, counting down to 0 over 8 ticks. targetIndex must name an existing entity, or the
		// step lookup fails.
		actionCounter = (cells * (tileWidth / step)) - 1;
		actionPending = true;
		setPhase(4);
	}

	public void leaveScene(int depth) {
		if (depth == 0 || depth == 1) {
			activeEvent = -1;
			eventStep = 0;
			eventTimer = 0;
			currentMapName = " ";
			mapImage = null;
			tileEvents = null;
			confirmMenu = null;
			overlayText = null;
			// References are dropped before System.gc() so the map images can be reclaimed. Depth
			// 0 returns to the menu and discards progress, depth 1 keeps it, and any other depth
			// restores the field after battle.
			clearCaches();
			mapBytes = null;
			sprite = null;
			backImage = null;
			System.gc();
			effectList.clear();
			lastLoadedIndex = -1;
			effectStep = 0;

			if (depth == 0) {
				if (gameSystem != null) {
					gameSystem.release();
				}
				keepProgress = false;
				initMenu();
			} else {
				keepProgress = true;
			}
		} else {
			restoreAfterBattle();
		}
	}

	public boolean trySpendGold(int cost, int i) {
		// Gold is left untouched when the cost cannot be paid.
		if (gold < cost) {
			return false;
		}
		gold -= cost;
		return true;
	}

	public void addGold(int gold2, boolean display) {
		// goldRate scales both the gain and the shown amount: 50 with rate 2 adds 100.
		gold += gold2 * goldRate;
		if (display) {
			showMessage("得到：" + String.valueOf(gold2 * goldRate) + " "
					+ "金币", 800);
		}
	}

	public void addLoyalty(int i, boolean display) {
		// Stores honor[0] + i, which equals honor[0] after the loop below adds i.
		setValue("rongyu", honor[0] + i);
		for (int ii = 0; ii < partyList.size(); ii++) {
			honor[ii] += i;
			// Rank advances at most one step per call: thresholds 0, 500 (only when "lr" is 3) and
			// 5000. A single call that jumps from 0 to 6000 reaches only rank 1.
			if (honor[ii] > 0 && honorRank[ii] == 0) {
				honorRank[ii] = 1;
			} else if (honor[ii] > 500 && honorRank[ii] == 1 && lookupValue("lr") == 3) {
				honorRank[ii] = 2;
			} else if (honor[ii] > 5000 && honorRank[ii] == 2) {
				honorRank[ii] = 3;
			}
		}
		if (display) {
			showMessage("提升" + String.valueOf(i) + "荣誉值", 800);
		}
	}

	public void spawnEntityAt(int id, int action, int col, int row, int offsetX, int offsetY,
			String name) {
		Unit unit = spawnEntity(id, action, col, row, false, false, name, null);
		unit.posX = unit.posX + offsetX;
		unit.posY = unit.posY + offsetY;
		unit.positioned = true;
	}

	public Unit spawnEntity(int id, int action, int col, int row, boolean tracked,
			boolean hidden, String name, String dialog) {
		entityCounter++;
		setPhase(4);
		Unit unit = new Unit(id, entityCounter);
		unit.setAction(action);
		unit.visible = true;
		unit.tracked = tracked;
		unit.hidden = hidden;
		unit.name = name;
		unit.label = dialog;
		unit.posX = col * tileWidth;
		unit.posY = row * tileHeight;
		// keep a restored player from being spawned on top of
		if (fromRecord && (unit.contains(spawnX + player.boxX, spawnY + player.boxY)
				|| unit.contains(spawnX + player.boxX, spawnY + player.boxY + player.boxHeight)
				|| unit.contains(spawnX + player.boxX + player.boxWidth, spawnY + player.boxY + player.boxHeight)
				|| unit.contains(spawnX + player.boxX + player.boxWidth, spawnY + player.boxY))) {
			// First tries one tile below; if that is rejected, the unit ends one tile above its
			// original row.
			unit.posY = unit.posY + tileHeight;
			if (!trySpriteMove(unit)) {
				unit.posY = unit.posY - (2 * tileHeight);
			} else if (!trySpriteMove(unit)) {
				unit.posX = unit.posX + tileWidth;
			} else if (!trySpriteMove(unit)) {
				unit.posX = unit.posX - (2 * tileWidth);
			}
		}

		// A value of 1 in R1 or R2 means the member joined since the last scene update;
		// updateScene moves 1 to 2, so this only ever marks a first join.
		if (id == 0x40 || id == 0x56 || id == 0x57 || id == 0x5a) {
			unit.jumpOffset = -40;
		}
		if (tracked) {
			if (id == 1) {
				if (lookupValue("R1") == 0) {
					setValue("R1", 1);
				}
			} else if (id == 2 && lookupValue("R2") == 0) {
				setValue("R2", 1);
			}
		}
		unit.setAction(action);
		actorList.add(unit);
		if (unit.tracked) {
			partyList.add(unit);
		}
		setPhase(3);
		return unit;
	}

	public void showEvent(int type, int value, int duration) {
		eventActive = true;
		this.eventType = type;
		this.eventValue = value;
		this.eventDuration = duration;
		screenState = 15;
		setPhase(4);
	}

	public void setTileFlag(int layer, int col, int row, int value, int mode) {
		int index = row * columns + col;
		if (mode == 0) {
			mapBytes[index * 2 + layer + 4] = (byte) value;
		} else {
			// Any mode other than 0 makes a negative (blocking) byte positive again, reopening the
			// tile for isWalkable. -128 stays -128 after abs and the byte cast.
			mapBytes[index * 2 + layer + 4] = (byte) Math.abs(mapBytes[index * 2 + layer + 4]);
		}
	}

	public void clearTile(int col, int row) {
		int index = findTileIndex(row * columns + col);
		if (index >= 0) {
			tileEvents[index] = null;
		}
	}

	public void pauseEntities() {
		for (int i = 0; i < actorList.count; i++) {
			((Unit) actorList.get(i)).pause();
		}
		System.gc();
	}

	public void releaseEntities() {
		for (int i = 0; i < actorList.count; i++) {
			((Unit) actorList.get(i)).release();
		}
		System.gc();
	}

	public void loadStage(String mapName) {
		// Map data and entity images are released before the battle images load, so both sets are
		// never held at once.
		backImage = null;
		mapImage = null;
		sceneFrames = null;
		loadPhase = 1;
		mapBytes = null;
		tileData = (byte[][]) null;
		frameData = (byte[][]) null;
		tileEvents = null;
		tileIds = null;
		releaseEntities();
		resetResources();
		System.gc();
		if (cacheLoader == null) {
			cacheLoader = new ResourceLoader("/bg.pak");
		}
		if (backgroundPath != null) {
			try {
				// Loaded once and kept. A failed load leaves it null without stopping the battle
				// setup.
				if (backgroundImage == null) {
					backgroundImage = Image.createImage(backgroundPath);
				}
			} catch (Exception exception) {
			}
		}
		// The loader is used for this one image and then dropped, so the next call creates it
		// again.
		mapImages = splitFrames(cacheLoader.loadImage("/buff.i"), 13, 14, -1);
		cacheLoader = null;
		System.gc();
		screenState = 19;
		battleCursor = -1;
		battleEnded = false;
		hitCount = 0;
		setPhase(5);
		effectList.clear();
		animQueue.clear();
		try { 
			hpImage = resourceLoader.loadImage("/hp.i");
		} catch (Exception exception) {
		}
		// semi-transparent black
		overlayColor = 0x88000000;
		int enemyIndex = 0;
		Unit target = findEntityById(activeEntityId);
		if (target != null) {
			// Enemies get ids -1, -2, ... so they never collide with the positive entity ids. The
			// first is the engaged entity's type and the rest are unitIds[0], for extraEnemyCount
			// + 1 enemies in all.
			int lastId = -1 * (extraEnemyCount + 1);
			enemies = new Unit[-1 * lastId];
			int enemyId = -1;
			while (enemyId >= lastId) {
				if (enemyId == -1) {
					enemies[enemyIndex] = new Unit(target.typeId, enemyId);
					enemyIndex++;
					enemyId--;
					continue;
				}
				enemies[enemyIndex] = new Unit(unitIds[0], enemyId);
				enemyIndex++;
				enemyId--;
			}
		} else {
			// No target entity means a random encounter. Solo and not busy2 gives 1 enemy two
			// times in three and 2 otherwise; with a party or busy2 the count is 2 or 3, with 2
			// twice as likely.
			int lastId;
			if (partyList.size() <= 1 && !busy2) {
				lastId = -1 * (Math.abs(random.nextInt() % 3) + 1);
				if (lastId == -3) {
					lastId = -1;
				}
			} else {
				lastId = -1 * (Math.abs(random.nextInt() % 3) + 1);
				if (lastId == -1) {
					lastId = -2;
				}
			}
			enemies = new Unit[-1 * lastId];
			for (int enemyId = -1; enemyId >= lastId; enemyId--) {
				int type = Math.abs(random.nextInt() % unitIds.length);
				enemies[enemyIndex] = new Unit(unitIds[type], enemyId);
				enemyIndex++;
			}
		}
		int partySize = partyList.size();
		actorOrder = new int[partySize];
		damage = new int[3];
		allyUnits = new Unit[partySize];
		attackQueue = new int[enemies.length];
		// Cooldowns and acted flags always have 3 slots, whatever the party size.
		cooldowns = new int[3];
		actedFlags = new boolean[3];
		for (int i = 0; i < 3; i++) {
			cooldowns[i] = 0;
			actedFlags[i] = true;
		}
		// Slot i takes the party member whose typeId is i, falling back to list position i.
		// allyUnits therefore lines up with the per-type stat arrays such as currentHp.
		for (int i = 0; i < partySize; i++) {
			int slot = i;
			for (int member = 0; member < partySize; member++) {
				if (i == ((Unit) partyList.get(member)).typeId) {
					slot = member;
					break;
				}
			}
			allyUnits[i] = (Unit) partyList.get(slot);
			actorOrder[i] = -1;
			allyUnits[i].enabled = false;
			allyUnits[i].setStatus(7);
		}
		playerCooldown = new int[enemies.length];
		for (int i = 0; i < enemies.length; i++) {
			attackQueue[i] = -1;
			playerCooldown[i] = 0;
			enemies[i].enabled = false;
		}
		// Element 0 holds the count and the rest are indexes. A party of 2 gives {2, 0, 1};
		// attackCounts below follows the same layout for enemies.
		magicSlots = new int[partySize + 1];
		for (int i = 0; i < magicSlots.length; i++) {
			if (i == 0) {
				magicSlots[i] = partySize;
			} else {
				magicSlots[i] = i - 1;
			}
			// A set statusFlag revives that ally with at least 1 HP at battle start.
			if (i < allyUnits.length && allyUnits[i].statusFlag) {
				allyUnits[i].statusFlag = false;
				if (currentHp[i] <= 0) {
					currentHp[i] = 1;
				}
			}
		}
		attackCounts = new int[enemies.length + 1];
		for (int i = 0; i < attackCounts.length; i++) {
			if (i == 0) {
				attackCounts[i] = enemies.length;
			} else {
				attackCounts[i] = i - 1;
			}
		}

		if (busy2) {
			playFightMusic(2, -1);
		} else {
			playFightMusic(1, -1);
		}
		startAction(-1);
	}

	public void resetFightState() {
		bannerFrames = null;
		background = null;
		inBattle = false;
		cursor = 0;
		slotOrder[0] = 0;
		slotOrder[1] = 3;
		slotOrder[2] = 6;
		slotOrder[3] = 9;
		slotOrder[4] = 12;
	}

	public void loadFightImages(int r) {
		if (bannerFrames == null) {
			bannerFrames = splitFrames(resourceLoader.loadImage("/fight.i"), 20, 20, -1);
		}
		fightLoaded = true;
		if (background == null) {
			background = resourceLoader.loadImage("/zdtb.i");
		}
		inBattle = true;
		confirming = false;
		busy = false;
	}

	public void removeEntity(int entityId) {
		// The counter is kept only in battle when the active entity has no label; activeEntityId
		// is cleared either way.
		if (screenState != 19 || screenState == 19
				&& activeEntityId >= 0 && (findEntityById(activeEntityId)).label != null) {
			entityCounter--;
		}
		activeEntityId = -1;
		int index = indexOfEntity(entityId);
		if (index < 0) {
			return;
		}
		actorList.remove(index);
		for (int i = 0; i < actorList.size(); i++) {
			if (((Unit) actorList.get(i)).activeId > index) {
				((Unit) actorList.get(i)).activeId--;
			}
		}
	}

	/**
	 * Full heal, indexed by each member's typeId rather than list position.
	 */
	public void restoreItemStats() {
		for (int i = 0; i < partyList.size(); i++) {
			int slot = ((Unit) partyList.get(i)).typeId;
			currentHp[slot] = maxHp[slot];
			currentMp[slot] = maxMp[slot];
		}
	}

	public void learnSkill(byte group, byte skillId, boolean flag) {
		byte row = group;
		int count = skillCounts[row];
		boolean isNew = true;
		// A skillId equal to an unfilled slot's value counts as already known. New skills are
		// written at skillCounts + 1, so slot 0 is never written here. The message is shown even
		// when nothing was added.
		for (int i = 0; i < 30; i++) {
			if (skillTable[row][i] == skillId) {
				isNew = false;
			}
		}
		if (isNew) {
			count++;
			if (count < skillTable[row].length) {
				skillTable[row][count] = skillId;
				skillCounts[row]++;
			}
		}
		if (flag) {
			showMessage("掌握：" + skillNames[skillId], 1000);
		}
	}

	public void grantItem(int itemId, boolean display, int amount) {
		if (itemId == 888) {
			// the chance of the special reward doubles with each upgrade level
			int chance = 2 * (2 << upgradeLevel);
			System.out.println("zjjl" + upgradeLevel);
			System.out.println("shu=" + chance);
			if (nextRandom() % 1000 < chance) {
				upgradeLevel = 1;
				prepareReward();
				runScript(resourceLoader, "/zj.s");
			} else {
				addGold(888, true);
			}
		} else if (itemId == 666) {
			if (amount <= 0) {
				amount = 1;
			}
			// Picks one of 100, 107, ..., 142 when nextRandom() is non-negative; the bounds check
			// below skips ids past itemCounts.
			int randomItem = 100 + 7 * (nextRandom() % 7);
			if (randomItem >= 0 && randomItem < itemCounts.length) {
				itemCounts[randomItem] += amount;
				// Counts are capped at maxItemCount, but the message still reports the requested
				// amount.
				if (itemCounts[randomItem] > maxItemCount) {
					itemCounts[randomItem] = maxItemCount;
				}
				if (display) {
					showMessage("得到：" + itemNames[randomItem] + " x " + amount, 1000);
				}
			}
		} else {
			if (amount <= 0) {
				amount = 1;
			}
			if (itemId >= 0 && itemId < itemCounts.length) {
				itemCounts[itemId] += amount;
				if (itemCounts[itemId] > maxItemCount) {
					itemCounts[itemId] = maxItemCount;
				}
				if (display) {
					showMessage("得到：" + itemNames[itemId] + " x " + amount, 1000);
				}
			}
		}
	}

	public void removeItem(int itemId, boolean flag) {
		if (itemId >= 0 && itemId < itemCounts.length) {
			// The count never drops below 0. The loss message is shown even when the count was
			// already 0.
			itemCounts[itemId] = itemCounts[itemId] - 1;
			if (itemCounts[itemId] <= 0) {
				itemCounts[itemId] = 0;
			}
			if (flag) {
				showMessage("失去：" + itemNames[itemId], 1000);
			}
		}
	}

	public void addItemBonus(int ptr, int itemId, int amount, int count) {
		if (itemId < 0 || itemId >= itemCounts.length)
			return;
		// Columns 5 to 13 of the item row hold the stat bonuses. A negative count takes a bonus
		// back off.
		maxHp[ptr] += count * readGridA(itemId, 5);
		maxMp[ptr] += count * readGridA(itemId, 6);
		attack[ptr] += count * readGridA(itemId, 7);
		defense[ptr] += count * readGridA(itemId, 8);
		magicAttack[ptr] += count * readGridA(itemId, 9);
		magicDefense[ptr] += count * readGridA(itemId, 10);
		hitBonus[ptr] += count * readGridA(itemId, 11);
		dodgeBonus[ptr] += count * readGridA(itemId, 12);
		speed[ptr] += count * readGridA(itemId, 13);
	}

	public void enterScene(String mapName, boolean reset) {
		screenState = 9;
		eventActive = false;
		sceneReset = reset;
		// Every tile type is cleared to -1 so no tile matches a type until the new map sets them.
		tileTypeBlockC = -1;
		tileTypeBlockB = -1;
		tileTypeBlockA = -1;
		tileTypeWaterD = -1;
		tileTypeWaterC = -1;
		tileTypeWaterB = -1;
		tileTypeWaterA = -1;
		tileTypeSandE = -1;
		tileTypeSandD = -1;
		tileTypeSandC = -1;
		tileTypeSandB = -1;
		tileTypeSandA = -1;
		tileTypeIceC = -1;
		tileTypeGrassE = -1;
		tileTypeGrassD = -1;
		tileTypeGrassC = -1;
		tileTypeGrassB = -1;
		tileTypeIceB = -1;
		tileTypeIceA = -1;
		tileTypeGrassH = -1;
		tileTypeGrassA = -1;
		tileTypeGrassF = -1;
		tileTypeGrassG = -1;
		tileTypeSolidB = -1;
		tileTypeSolidA = -1;
		tileTypeStairD = -1;
		tileTypeStairA = -1;
		tileTypeStairB = -1;
		tileTypeStairC = -1;
		tileTypeRoadD = -1;
		tileTypeRoadC = -1;
		tileTypeRoadB = -1;
		tileTypeHazardD = -1;
		tileTypeHazardE = -1;
		tileTypeRoadA = -1;
		tileTypeHazardC = -1;
		tileTypeHazardB = -1;
		tileTypeHazardA = -1;
		tileTypeBlockD = -1;
		tileTypeSolidD = -1;
		tileTypeEventA = -1;
		tileTypeEventB = -1;
		tileTypeSolidC = -1;
		if (player != null) {
			player.mode = 7;
		}
		overlayText = mapName;
		enterTimer = 0;
		sceneChanged = true;
	}

	public void updateScene() {
		// A restored position is applied only once, then fromRecord is cleared.
		if (fromRecord) {
			fromRecord = false;
			cameraX = savedCameraX;
			cameraY = savedCameraY;
			player.posX = spawnX;
			player.posY = spawnY;
			player.screenX = savedScreenX;
			player.screenY = savedScreenY;
			player.direction = savedFacing;
		}
		if (lookupValue("R1") == 1) {
			setValue("R1", 2);
		}
		// Second half of the join flag: 1 (set by spawnEntity) becomes 2 here, so the 0 to 1 step
		// in spawnEntity happens at most once per flag.
		if (lookupValue("R2") == 1) {
			setValue("R2", 2);
		}
		// Music is picked from varValues[107] and restarted only when it differs from the current
		// track.
		if (varValues[107] == 0) {
			musicId = 2;
		} else if (varValues[107] != 211 && varValues[107] != 251) {
			musicId = 0;
		} else {
			musicId = 4;
		}
		if (musicId != currentMusicId) {
			playMusic(musicId);
		}
		screenState = 11;
	}
}
