import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable, CommandListener, GameConstants, ScreenConstants {

	byte mode2;
	static int ITEM_LIMIT = 256;
	static int[] itemIds;
	static int[] itemCounts;
	public int actorIndex2;
	public final int maxLevel;
	public int currentPage;

	static int[] xOffsets = { 82, 61, 103, 83 };
	static int[] yOffsets = { 37, 60, 59, 82 };
	static byte[] gridDataA;
	static byte[] armData;
	static byte[] scratchBytes;
	static final String[] menuItems = { "新的历程", "旧的回忆", "游戏帮助", "制 作 群", "关于游戏", "退出游戏" };

	static byte screenState;

	private Thread gameThread;
	public static int frameDelay;
	public static SoundPlayer gameSystem;
	static Image[] borderImages;
	static Image adImage;
	Image backgroundImage2;
	Image background3;
	Image fontImage;
	Image logoImage;
	Image panelImage;
	Image background2;
	int menuChoice;
	Image[] cursorImages;
	Image[][] frameImages;
	static ResourceLoader audio;
	static ResourceLoader resourceLoader;
	byte subState;
	byte facing;
	byte selectedIndex2;
	byte returnState;
	boolean running;
	boolean inBattle;

	public final int[] slotX;
	public final int[] slotY;
	public final int[] slotOrder;
	int[] damageDealt;
	public int actionCount2;
	public int attackCount;
	public int selectedIndex;
	public int actorIndex;
	public byte mode;
	public final int[] offsetX;
	public final int[] offsetY;
	public int fadeCounter;

	public ObjectList animQueue;
	int[] enemyXs;
	int[] enemyYs;
	public boolean battleMode;
	public int delayTicks;
	public boolean hasReward;
	public byte[][] itemPrices;
	public byte[] levelBytes;
	public boolean paused;
	static ObjectList partyList = new ObjectList(3);
	byte difficulty;
	static boolean busy;
	boolean canAct;
	int frameTick;
	String mapName;
	String currentMapName;
	public static Random random = new Random();
	int scrollX;
	int scrollY;
	public static String[] itemNames;
	public static String[] itemDescriptions;
	public static String[] pieceNames;
	public static String[] pieceAliases;
	public static String[] skillNames2;
	public static String[] skillAliases;
	boolean flagFight;
	boolean flagMove;
	int flashTimer;
	boolean actionPending;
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
	Menu optionMenu;
	Menu loadMenu;
	Menu dialogPanel;
	Menu confirmMenu;
	Menu endMenu;
	Menu battleMenu;
	static String[] dialogLines;
	String pendingName;
	boolean nameHidden;
	int blinkCounter2;
	int limitTime;
	int elapsedTime;
	final int startValue;
	int firstLineIndex;
	boolean clearBackground;
	int actionId;
	int actionStep;
	int actionSteps;
	int targetIndex;
	static String[] skillNames;
	int pendingShakeX;
	int pendingShakeY;
	int shakeStep;
	String overlayText;
	byte encounterCount;

	public static final byte STATE_MAP = 3;
	public static final byte STATE_BATTLE = 4;
	public static final byte STATE_DIALOG = 5;
	private static int loadState;
	private static ObjectList dialogs;
	public static int lastChoice = 0;
	public static String[] resourceNames = { "s", "gs", "dialog", "lr", "say1", "cwz", "spr", "b1", "b2", "b3", "b4",
			"b5", "b6", "b7", "b8", "b9", "b10", "b11", "b12", "b13", "b14", "b15", "b16", "b17", "b18",
			"b19", "b20", "b21", "b22", "b23", "b24", "b25", "fz1", "fz2", "fz3", "fz4", "fz5", "fz4", "fz5",
			"chuansong", "ssss", "ssss", "ssss", "ssss", "bomb", "stone1", "stone2", "stone3", "stone4", "boss2",
			"boss1", "love", "role1", "R0sm", "R1sm", "R2sm", "R1zz", "R2zz", "R1", "R2", "b26", "b27", "b28",
			"b29", "b30", "b31", "b32", "b33", "b34", "b35", "b36", "b37", "b38", "b39", "b40", "b41",
			"b42", "b43", "b44", "b45", "b46", "b47", "b48", "b49", "b50", "b51", "b52", "b53", "b54",
			"b55", "b56", "b57", "b58", "b59", "b60", "SwR0", "SwR1", "SwR2", "Fly0", "Fly1", "Fly2", "R0zz",
			"time1", "zhuan0", "zhuan1", "zhuan2", "gs2", "s2", "bx1", "bx2", "bx3", "bx4", "bx5", "bx6", "bx7",
			"bx8", "fpj2", "fpj1", "fpj", "moneyfb", "bx9", "bx10", "zhuanbiao1", "langfeng1s",
			"langfeng2s", "langfeng3s", "langfeng1", "langfeng2", "langfeng3", "langfeng4", "langfeng5",
			"langfeng6", "lekeda1", "lekeda2", "lekeda3", "lekeda4", "lekeda1s", "lekeda2s",
			"lekeda3s", "rw1", "rw2", "rw3", "yasl", "zzhi", "key1", "key2", "tlmen", "tlmen1", "tljg",
			"sd2jg0", "tljg", "sd2jg1", "sd2jg2", "sd1jg0", "sd1jg1", "sd1jg2", "lvguan1", "lvguan2", "lvguan3",
			"lvguan4", "rongyu", "mofa1", "mofa2", "mofa3", "mofa4", "mofa5", "mofa6", "tiaojian1",
			"tiaojian2", "tiaojian3", "tiaojian4", "box1", "box2", "box3", "box4", "box5", "bx1",
			"bx2", "bx3", "bx4", "bx5", "bx6", "bx7", "bx8", "bx9", "bx10", "bx11", "bx12", "bx13",
			"bx14", "bx15", "bx16", "bx17", "bx18", "bx19", "bx20", "tljg1", "tljg2", "tjg1",
			"tjg2", "lf1", "c1box", "c1box1", "c1box2", "c2box", "c2box1", "c2box2", "c2box3", "c2box4",
			"c2boxj4", "c2boxj0", "c2b1", "c2b2", "c2bs4", "c2bs41", "boxss", "boxss1", "c1money", "c1b2",
			"c1b3", "c1b5", "c1b6", "c1bj1", "c1bj2", "s4box", "s5box", "s5box1", "s6box", "s6box1",
			"s7box", "s8box", "x0box", "x0box1", "x0box2", "x2box", "x5box", "xebox", "xebox1", "xbox",
			"xbox1", "c1box", "t1box", "t2box", "ta2box", "ta3box", "sdbox", "z1box", "z1box1", "z2box",
			"z4box", "z5box", "z5box1", "duanxin" };

	/**
	 * Static initializers run in textual order, so resourceNames must stay declared above this
	 * line. Duplicate names still take their own row in cooldowns2.
	 */
	public static int dataRows = resourceNames.length;
	public static int[] cooldowns2 = new int[dataRows];
	public static int phase;
	public static String defaultRecordName;
	public int cursorCol;
	public int cursorRow;
	public int hitCount2;
	public int originY;
	public String gameTitle;
	public byte animState;
	public boolean hasMessage;
	public String[] commandLabels;
	public int[] lineTimes;
	public int lineIndex;
	public static Image[] faceImages;
	public int introDelay;
	public String[] storyLines;
	public String[] choiceTexts;
	public int[][] gridData;
	public int[] bonusSlots;
	public Image overlayImage2;
	public int lineChunk;
	public int charOffset;
	public int messageCount;
	public int scrollLine;
	public int shakeLimit;
	public int shakeCount;
	boolean ready;
	public int stepCount;
	public int frameCounter;
	public int effectMode;
	public int effectCount;
	public Image[] animFrames;
	public boolean effectActive;
	public int effectStep;
	// settings record: [0] sound on, [2] volume, [3] sound flag
	public static byte[] barValues = new byte[4];
	public boolean paused2;
	public int pace;
	public int encounterChance;
	public int stepCount2;
	public int blinkCounter;
	public boolean disabled;
	public int menuIndex;
	public boolean autoTargeting;
	public boolean[] actedFlags2;
	public boolean[] actedFlags;
	boolean allMode;
	public boolean finishedFlag;
	public boolean fromRecord;
	public boolean needsInit;
	public static boolean sceneLoaded;
	public byte abilityType;
	public byte animMode;
	public int animLevel;
	public String[] mapNames;
	public int[] mapIndexes;
	Menu commandMenuA;
	Menu commandMenuB;
	public static Sprite sprite;
	public static int tickCounter = 0;
	public static int[] pixelBuffer;
	byte soundFlag;
	int battleMusicId;
	int backgroundMusicId;
	int tempCount;
	int idleCount;
	String noticeText;

	public int nextRandom() {
		return Math.abs(random.nextInt());
	}

	public GameCanvas() {

		this.maxLevel = 2;
		this.currentPage = 0;
		this.cursorImages = new Image[4];
		this.frameImages = new Image[3][1];
		this.running = true;
		this.inBattle = false;
		// slotX and slotY pair by index into 15 positions. slotOrder picks every third of them.
		this.slotX = new int[] { 32, 22, 13, 7, 6, 9, 17, 27, 37, 47, 55, 58, 57, 51, 42 };
		this.slotY = new int[] { 135, 137, 144, 153, 163, 174, 182, 187, 187, 182, 174, 163, 153, 144, 137 };
		this.slotOrder = new int[] { 0, 3, 6, 9, 12 };
		this.damageDealt = new int[3];
		this.actionCount2 = -1;
		this.attackCount = -1;
		this.selectedIndex = -1;
		this.actorIndex = -1;
		this.mode = 0;
		this.offsetX = new int[] { 0, 0, 0 };
		// Three rows 32 px apart, one for each index 0 to 2.
		this.offsetY = new int[] { -32, 0, 32 };
		this.fadeCounter = 0;

		this.animQueue = new ObjectList(20);
		this.enemyXs = new int[12];
		this.enemyYs = new int[12];
		this.battleMode = false;
		this.delayTicks = 0;
		this.hasReward = true;
		this.itemPrices = new byte[3][30];
		this.levelBytes = new byte[3];
		this.paused = false;
		this.difficulty = 2;
		this.mapName = null;
		this.currentMapName = new String(" ");
		this.startValue = 2;
		this.firstLineIndex = 0;
		this.encounterCount = 1;
		this.gameTitle = "";
		this.hasMessage = false;
		this.lineChunk = 0;
		this.charOffset = 0;
		this.paused2 = true;
		this.menuIndex = 0;
		this.actedFlags = new boolean[3];
		this.allMode = false;
		this.tempCount = 0;
		this.idleCount = 0;
		this.setFullScreenMode(true);
		// Both sizes are zero only when the screen size is unknown. The fallback must be set
		// before the shifts and pixelBuffer below use it.
		if (screenWidth == 0 && screenHeight == 0) {
			this.setFullScreenMode(true);
			screenWidth = 176;
			screenHeight = 204;
		}
		// centre the 128x128 play area on the screen
		xShift = (screenWidth - 128) / 2;
		// With the 176x204 fallback this gives xShift 24 and yShift 38.
		yShift = (screenHeight - 128) / 2;
		// One int per pixel for a quarter of the screen rows. At 176x204 that is 176 * 51 = 8976
		// ints.
		GameCanvas.pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
		try {
			RecordStore store = RecordStore.openRecordStore("SET", true);
			// A new record store numbers its first record 1, so the settings always live in record
			// 1. saveSettings overwrites it with setRecord(1, ...), which needs the record to
			// exist already.
			if (store.getNumRecords() > 0) {
				// This replaces barValues with the stored array, so its length is whatever was
				// saved.
				GameCanvas.barValues = store.getRecord(1);
			} else {
				// First run defaults: [0] and [1] are 1, volume 40, sound flag 1. They are written
				// at once so that record 1 exists.
				GameCanvas.barValues[1] = (GameCanvas.barValues[0] = 1);
				GameCanvas.barValues[2] = 40;
				soundFlag = GameCanvas.barValues[3] = 1;
				store.addRecord(GameCanvas.barValues, 0, GameCanvas.barValues.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		// The offset arrays are static, so each construction shifts them again. They start
		// relative to the 128x128 play area.
		for (int i = 0; i < GameCanvas.xOffsets.length; i++) {
			GameCanvas.xOffsets[i] += xShift;
			GameCanvas.yOffsets[i] += yShift;
		}
		GameCanvas.frameDelay = 90;

		// The game thread starts before loadResources runs, and screenState becomes 103 only at
		// the end of loading.
		this.gameThread = new Thread(this);
		this.gameThread.start();
		this.loadResources();
	}

	/**
	 * Clears running while hidden. In state 11 it drops back to the main menu. Otherwise, if
	 * selectedIndex2 is negative, it opens a one-entry resume menu in state 38 and keeps the old
	 * state in returnState.
	 */
	protected void hideNotify() {
		this.running = false;
		if (GameCanvas.screenState == 11) {
			final byte state = GameCanvas.screenState;
			this.facing = state;
			this.subState = state;
			this.abilityType = state;
			this.showMainMenu();
			GameCanvas.gameSystem.stop();
		} else if (this.selectedIndex2 < 0) {
			this.returnState = GameCanvas.screenState;
			// 19 makes showNotify restart the fight music on return.
			this.abilityType = 19;
			final String[] continueLabels = {"继续游戏"};
			this.commandMenu = new Menu(null, continueLabels, 20, 100, 1, 1, 70);
			this.commandMenu.open();
			this.canAct = false;
			final Menu commandMenu = null;
			GameCanvas.screenState = 38;
			GameCanvas.gameSystem.stop();
		}
	}

	protected void showNotify() {
		// Music restarts only for states 11 to 99, and abilityType picks the track: 11 plays
		// background music, 19 plays fight music.
		if (GameCanvas.screenState > 10 && GameCanvas.screenState < 100) {
			if (this.abilityType == 11) {
				this.playBackgroundMusic(this.backgroundMusicId);
			} else if (this.abilityType == 19) {
				this.playFightMusic(this.battleMusicId, -1);
			}
			this.repaint();
		}
		this.running = true;
	}

	/**
	 * Turning sound on always resets the volume to 40, not to the last value. Turning it off
	 * stores volume 0. Both results are saved.
	 */
	public void setSoundOption(final boolean on) {
		if (on) {
			GameCanvas.barValues[0] = 1;
			GameCanvas.barValues[2] = 40;
			GameCanvas.gameSystem.setVolume(GameCanvas.barValues[2]);
			this.playBackgroundMusic(this.battleMusicId);
		} else {
			GameCanvas.barValues[0] = 0;
			GameCanvas.gameSystem.stop();
			GameCanvas.barValues[2] = 0;
			GameCanvas.gameSystem.setVolume(GameCanvas.barValues[2]);
		}
		this.saveSettings();
	}

	private void saveSettings() {
		// soundFlag is copied in so that it is saved with the rest. Write failures are ignored.
		GameCanvas.barValues[3] = this.soundFlag;
		try {
			final RecordStore store = RecordStore.openRecordStore("SET", true);
			store.setRecord(1, GameCanvas.barValues, 0, GameCanvas.barValues.length);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads three tables from ma.pak. Each table begins with a 16-bit count that sizes its name
	 * and alias arrays before the paired text file fills them.
	 */
	public void loadResources() {
		GameCanvas.audio = new ResourceLoader("/ma.pak");
		this.background2 = this.loadImage("/8me8.i");
		GameCanvas.armData = GameCanvas.audio.readFile("/g.arm");
		// entry counts are stored as big-endian 16-bit values at the start of each table
		GameCanvas.ITEM_LIMIT = ((GameCanvas.armData[0] << 8 | (GameCanvas.armData[1] & 0xFF)));
		GameCanvas.itemNames = new String[GameCanvas.ITEM_LIMIT];
		GameCanvas.itemDescriptions = new String[GameCanvas.ITEM_LIMIT];
		this.loadTextPair("/g.ars", GameCanvas.ITEM_LIMIT, GameCanvas.itemNames, GameCanvas.itemDescriptions);
		GameCanvas.itemCounts = new int[GameCanvas.ITEM_LIMIT];
		GameCanvas.itemIds = new int[GameCanvas.ITEM_LIMIT];
		GameCanvas.gridDataA = GameCanvas.audio.readFile("/g.spr");
		final int spriteCount = GameCanvas.gridDataA[0] << 8 | (GameCanvas.gridDataA[1] & 0xFF);
		GameCanvas.pieceNames = new String[spriteCount];
		GameCanvas.pieceAliases = new String[spriteCount];
		this.loadTextPair("/g.sps", spriteCount, GameCanvas.pieceNames, GameCanvas.pieceAliases);
		GameCanvas.scratchBytes = GameCanvas.audio.readFile("/g.ski");
		final int skillCount = GameCanvas.scratchBytes[0] << 8 | (GameCanvas.scratchBytes[1] & 0xFF);
		GameCanvas.skillNames2 = new String[skillCount];
		GameCanvas.skillAliases = new String[skillCount];
		this.loadTextPair("/g.sks", skillCount, GameCanvas.skillNames2, GameCanvas.skillAliases);
		this.repaint();
		// The player is only fetched once and is reused across screens.
		if (GameCanvas.gameSystem == null) {
			GameCanvas.gameSystem = SoundPlayer.getInstance();
		}
		GameCanvas.screenState = 103;
		this.actorIndex2 = -1;
	}

	/**
	 * Returns null if the image cannot be read, so callers must allow for null.
	 */
	public Image loadImage(final String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException ex) {
		}
		return image;
	}

	public void initMenu() {
		// The loading image is dropped and collected before the menu images are loaded, to keep
		// memory low.
		this.background2 = null;
		System.gc();
		if (GameCanvas.gameSystem == null) {
			this.playBackgroundMusic(0);
		}
		this.backgroundImage2 = this.loadImage("/me.i");
		try {
			// Splits the border image into 8x8 tiles. If loading fails, borderImages keeps its
			// previous value.
			GameCanvas.borderImages = splitImage(Image.createImage("/r.i"), 8, 8, -1);
		} catch (IOException ex) {
		}
		this.loadMenu = new Menu(null, GameCanvas.menuItems, 0, 0, 6, 1, 76);
		this.loadMenu.scrollY = 10;
		this.menuChoice = 0;
		GameCanvas.screenState = 101;
		System.gc();
	}

	public void startGame(final boolean fromRecord, final int rowIndex) {
		// busy stays set and screenState stays -1 while the menu images are freed and co.pak is
		// opened.
		GameCanvas.busy = true;
		GameCanvas.screenState = -1;
		this.backgroundImage2 = null;
		this.background3 = null;
		GameCanvas.adImage = null;
		this.fontImage = null;
		this.logoImage = null;
		this.panelImage = null;
		this.loadMenu = null;
		System.gc();
		GameCanvas.resourceLoader = new ResourceLoader("/co.pak");
		if (fromRecord) {
			this.startGame2(fromRecord, rowIndex);
		} else {
			// New game: room for 90 dialog entries and a full-screen overlay, then the main script
			// starts in phase 3 and state 10.
			GameCanvas.dialogs = new ObjectList(90);
			this.frameTick = 0;
			this.overlayImage2 = Image.createImage(screenWidth, screenHeight);
			loadScript(GameCanvas.resourceLoader, "/main.s");
			setPhase(3);
			GameCanvas.screenState = 10;
		}
		GameCanvas.busy = false;
	}
}
