import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {
	long startTime;
	String mapFile;
	int actionCount = 10;
	int frameCount2;
	byte[][] tileData;
	byte[][] frameData;
	int gold;
	int[][] itemSlots = new int[16][4];
	byte turnFlag;
	static int[] itemCounts;
	int[][] equipItems = new int[3][7];
	int[][] itemAmounts = new int[3][7];
	int[] cooldown = new int[3];
	int[] hpMax = new int[3];
	int[] attack2 = new int[3];
	int[] hp = new int[3];
	int[] experience = new int[3];
	static int[] currentHp = new int[3];
	static int[] maxHp = new int[3];
	static int[] mp = new int[3];
	static int[] maxMp = new int[3];
	static int[] speed = new int[3];
	static int[] magic = new int[3];
	int[] attack = new int[3];
	int[] agility2 = new int[3];
	public int[] hitBonus = new int[3];
	public int[] dodgeBonus = new int[3];
	public int[] attack3 = new int[3];
	public int[] agility = new int[3];
	public int[] resistBonus = new int[3];
	public int[] rangeBonus = new int[3];
	public int dragOffset;
	public boolean altMode = false;
	ImageCache messageBox;
	ImageCache bottomLayer;
	public boolean cacheEnabled;
	static byte[] clearActionTextBytes;
	static final String[] menuItems = new String[] { "\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9", "\u5236 \u4f5c \u7fa4", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
	static final String[] actionLabels = new String[] { "\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1" };
	static final String attributeLabel = "\u7279\u5c5e";
	Image bgImage;
	String mapImageName;
	static ResourceLoader audio;
	static byte cacheCount;
	static byte cacheSize = 20;
	static String[] cacheKeys = new String[GameCanvas.cacheSize];
	static Image[][] cacheImages = new Image[GameCanvas.cacheSize][1];
	static int defaultColor = 9389824;
	static final byte KEY_UP = 38;
	byte facing;
	Image background;
	static int currentAction;
	public int effectX;
	public ObjectList animQueue;
	public byte[][] itemPrices;
	public byte[] levelBytes;
	public boolean paused;
	Image mapImage;
	static Unit player;
	static ObjectList actorList = new ObjectList(120);
	static ObjectList partyList = new ObjectList(3);
	public static int cameraX;
	public static int cameraY;
	String currentName;
	String[] mapNames2;
	int[] tileIds;
	byte[] mapBytes;
	int columns;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	int viewCols;
	int viewRows;
	static boolean actionOne;
	static boolean actionFour;
	static boolean actionTwo;
	static boolean actionThree;
	static boolean flagEvent;
	int readPos;
	String mapName;
	String bgName;
	String playerName;
	String currentMapName;
	int entityCounter;
	int scrollX;
	int scrollY;
	boolean flagFight;
	boolean flagMove;
	int flashTimer;
	boolean actionPending;
	int firstLineIndex;
	public static int dataRows = GameCanvas.valueNames.length;
	public static int[] cooldowns2 = new int[GameCanvas.valueNames.length];
	public static String defaultRecordName;
	public int hitCount2;
	public String gameTitle;
	public static Image[] faceImages;
	public int[] bonusSlots;
	boolean ready;
	public int effectMode;
	public Image[] animFrames;
	public boolean paused2;
	public boolean disabled;
	public int menuIndex;
	public static Sprite sprite;

	/**
	 * Writes the whole game state into record id slot of one of two stores, picked by storeType: 0
	 * or anything else. The write order below is the record format, so a reader must use the same
	 * order and widths. Any exception is printed and the save is dropped.
	 */
	public void saveGame(int slot, int storeType) {
		try {
			RecordStore store;
			// Opening with create set and closing at once makes sure the store exists before the
			// state is serialized.
			if (storeType == 0) {
				store = RecordStore.openRecordStore("sm2_2", true, 0, false);
			} else {
				store = RecordStore.openRecordStore("sm2_2e", true, 1, false);
			}
			store.closeRecordStore();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			// The count goes first so a reader knows how many ints follow. It must stay equal to
			// cooldowns2.length.
			out.writeShort(dataRows);
			for (int i = 0; i < dataRows; i++) {
				out.writeInt(cooldowns2[i]);
			}
			// Camera and position values are written as shorts, so only values in -32768..32767
			// survive a save.
			out.writeShort(cameraX);
			out.writeShort(cameraY);
			out.writeShort(player.posX);
			out.writeShort(player.posY);
			out.writeShort(player.direction);
			out.writeShort(player.animFrame);
			out.writeInt(player.targetX);
			out.writeInt(player.targetY);
			out.writeInt(player.stepX);
			out.writeInt(player.stepY);
			out.writeInt(player.moveTimer);
			out.writeInt(player.moveCount);
			out.writeByte(player.layer);
			out.writeInt(player.speed);
			out.writeInt(player.actionDelay);
			out.writeBoolean(player.asleep);
			out.writeBoolean(player.visible);
			out.writeByte(player.weaponType);
			out.writeBoolean(player.active);
			out.writeUTF(gameTitle);
			// Names are written as a one-byte character count followed by default-encoding bytes,
			// unlike the title, which uses writeUTF.
			out.writeByte(playerName.length());
			out.write(playerName.getBytes());
			out.writeByte(currentName.length());
			out.write(currentName.getBytes());
			out.writeInt(gold);
			out.writeInt(actionCount);
			for (int i = 0; i < itemCounts.length; i++) {
				out.writeInt(itemCounts[i]);
			}
			// Each of the three party members writes 30 price bytes, a level byte, seven
			// equip/amount int pairs, then the stats, in this order.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 30; j++) {
					out.writeByte(itemPrices[i][j]);
				}
				out.writeByte(levelBytes[i]);
				for (int j = 0; j < 7; j++) {
					out.writeInt(equipItems[i][j]);
					out.writeInt(itemAmounts[i][j]);
				}
				out.writeInt(attack2[i]);
				out.writeInt(hp[i]);
				out.writeInt(hitBonus[i]);
				out.writeInt(dodgeBonus[i]);
				out.writeInt(attack3[i]);
				out.writeInt(agility[i]);
				out.writeInt(resistBonus[i]);
				out.writeInt(rangeBonus[i]);
				out.writeInt(cooldown[i]);
				out.writeInt(hpMax[i]);
				// Written as a single byte, so only the low 8 bits of experience are kept.
				out.writeByte(experience[i]);
				out.writeInt(currentHp[i]);
				out.writeInt(maxHp[i]);
				out.writeInt(mp[i]);
				out.writeInt(maxMp[i]);
				out.writeInt(speed[i]);
				out.writeInt(magic[i]);
				out.writeInt(attack[i]);
				out.writeInt(agility2[i]);
			}
			for (int i = 0; i < 16; i++) {
				for (int j = 0; j < 4; j++) {
					out.writeShort(itemSlots[i][j]);
				}
			}
			RecordStore saveStore;
			if (storeType == 0) {
				saveStore = RecordStore.openRecordStore("sm2_2", true, 0, false);
			} else {
				saveStore = RecordStore.openRecordStore("sm2_2e", true, 1, false);
			}
			byte[] data = stream.toByteArray();
			// RMS record ids start at 1. Once three records exist, slot (1..3) is overwritten in
			// place.
			if (saveStore.getNumRecords() > 2) {
				saveStore.setRecord(slot, data, 0, data.length);
			} else {
				// first save: create all three slots, the unused ones as one-byte placeholders
				for (int i = 1; i < 4; i++) {
					if (i == slot) {
						saveStore.addRecord(data, 0, data.length);
					} else {
						saveStore.addRecord(new byte[1], 0, 1);
					}
				}
			}
			saveStore.closeRecordStore();
			stream.close();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Empties the actor and party lists and resets the image cache. The old arrays are nulled
	 * before System.gc so their images can be freed before the new arrays are allocated. Resetting
	 * cacheCount to 0 is the only way free cache entries come back.
	 */
	public static void clearCaches() {
		GameCanvas.actorList.clear();
		GameCanvas.partyList.clear();

		GameCanvas.cacheKeys = null;
		GameCanvas.cacheImages = (Image[][]) null;
		System.gc();
		GameCanvas.cacheKeys = new String[cacheSize];
		GameCanvas.cacheImages = new Image[cacheSize][1];
		GameCanvas.cacheCount = 0;
	}

	/**
	 * Returns the frames for texturePath from a fixed cache of cacheSize (20) entries keyed by
	 * path. On a miss it loads and splits the image. A null resourceLoader means Image.createImage
	 * is used instead; an IOException then leaves the entry null.
	 */
	public static Image[] loadImages(final ResourceLoader resourceLoader, final String texturePath, final int maxWidth, final int screenWidth) {
		// -460552 is only a not-found marker for the search below.
		int textureIndex = -460552;
		for (int i = 0; i < GameCanvas.cacheCount; ++i) {
			if (texturePath.compareTo(GameCanvas.cacheKeys[i]) == 0) {
				textureIndex = i;
				break;
			}
		}
		if (textureIndex == -460552) {
			GameCanvas.cacheKeys[GameCanvas.cacheCount] = texturePath;
			if (resourceLoader != null) {
				GameCanvas.cacheImages[GameCanvas.cacheCount] = createFrames(resourceLoader.loadImage(texturePath), maxWidth, screenWidth, -1);
			} else {
				try {
					GameCanvas.cacheImages[GameCanvas.cacheCount] = createFrames(Image.createImage(texturePath), maxWidth, screenWidth, -1);
				} catch (IOException ex) {
				}
			}
			// The count advances even when loading failed, so the key stays reserved and the null
			// entry is reloaded below on the next request.
			++GameCanvas.cacheCount;
			return GameCanvas.cacheImages[GameCanvas.cacheCount - 1];
		}
		if (GameCanvas.cacheImages[textureIndex] == null) {
			GameCanvas.cacheImages[textureIndex] = createFrames(resourceLoader.loadImage(texturePath), maxWidth, screenWidth, -1);
		}
		return GameCanvas.cacheImages[textureIndex];
	}

	public int parseNameInt(final String s) {
		return parseInt(s);
	}

	public String intToText(final int n) {
		return String.valueOf(n);
	}

	/**
	 * Maps a member's experience value to the amount levelUpUnit subtracts from cooldown and
	 * stores in hpMax. Values 0..2 give fixed 20/40/60. From 3 on it scales the current hpMax with
	 * integer division. For example, experience 4 and hpMax 60 give 60*190/105 = 108. Experience
	 * of 30 or more, or negative, gives hpMax*102/100.
	 */
	public int getAttackValue(final int n) {

		if (experience[n] == 0) {
			return 20;
		}
		if (experience[n] == 1) {
			return 40;
		}
		if (experience[n] == 2) {
			return 60;
		}
		if (experience[n] > 2 && experience[n] < 7) {
			return this.hpMax[n] * (200 - (experience[n] - 3) * 10) / 105;
		}
		if (experience[n] >= 7 && experience[n] <= 10) {
			return this.hpMax[n] * (175 - (experience[n] - 6) * 8) / 105;
		}
		if (experience[n] >= 11 && experience[n] < 20) {
			return this.hpMax[n] * (155 - (experience[n] - 10) * 5) / 102;
		}
		if (experience[n] >= 20 && experience[n] < 30) {
			return this.hpMax[n] * (130 - (experience[n] - 19) * 2) / 105;
		}

		return this.hpMax[n] * 102 / 100;
	}

	/**
	 * Values 0..2 select both the member and the growth table. Values 3..8 pick a table and map to
	 * member (n-3)/2: 3,4 go to 0, 5,6 to 1, 7,8 to 2.
	 */
	public void levelUpUnit(final int n) {
		int n2 = 0;
		int n3 = n;
		int n4 = n;

		// values above 2 select a growth table; the unit index is derived from them
		if (n > 2) {
			n4 = (n - 3) / 2;
		}

		// Both getAttackValue calls see the experience before the increment below. The cooldown is
		// clamped so it never goes negative.
		cooldown[n4] = cooldown[n4] - getAttackValue(n4);
		if (cooldown[n4] < 0) {
			cooldown[n4] = 0;
		}
		hpMax[n4] = getAttackValue(n4);
		++experience[n4];
		final int[] array = new int[7];
		final int lvl = 1;
		switch (n3) {
			case 0 -> {
				array[0] = 100 + 16 / lvl;
				array[1] = 100 + 16 / lvl;
				array[2] = 100 + 16 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 16 / lvl;
			}
			case 1 -> {
				array[0] = 100 + 16 / lvl;
				array[1] = 100 + 20 / lvl;
				array[2] = 100 + 12 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 16 / lvl;
				array[5] = 100 + 16 / lvl;
			}
			case 2 -> {
				array[0] = 100 + 17 / lvl;
				array[1] = 100 + 12 / lvl;
				array[2] = 100 + 16 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 16 / lvl;
			}
			case 3 -> {
				array[0] = 100 + 20 / lvl;
				array[1] = 100 + 20 / lvl;
				array[2] = 100 + 16 / lvl;
				array[3] = 100 + 20 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 16 / lvl;
			}
			case 4 -> {
				array[0] = 100 + 18 / lvl;
				array[1] = 100 + 18 / lvl;
				array[2] = 100 + 21 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 18 / lvl;
				array[5] = 100 + 16 / lvl;
			}
			case 5 -> {
				array[0] = 100 + 17 / lvl;
				array[1] = 100 + 20 / lvl;
				array[2] = 100 + 12 / lvl;
				array[3] = 100 + 17 / lvl;
				array[4] = 100 + 22 / lvl;
				array[5] = 100 + 18 / lvl;
			}
			case 6 -> {
				array[0] = 100 + 18 / lvl;
				array[1] = 100 + 20 / lvl;
				array[2] = 100 + 12 / lvl;
				array[3] = 100 + 18 / lvl;
				array[4] = 100 + 20 / lvl;
				array[5] = 100 + 21 / lvl;
			}
			case 7 -> {
				array[0] = 100 + 21 / lvl;
				array[1] = 100 + 12 / lvl;
				array[2] = 100 + 20 / lvl;
				array[3] = 100 + 20 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 17 / lvl;
			}
			case 8 -> {
				array[0] = 100 + 18 / lvl;
				array[1] = 100 + 16 / lvl;
				array[2] = 100 + 21 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 19 / lvl;
			}
			default -> {
			}
		}
		// remove equipment bonuses before scaling the base stats
		for (int i = 0; i < 7; ++i) {
			this.addItemBonus(n4, equipItems[n4][i], i, -1);
		}

		// Each stat becomes stat*array[k]/n8. For example, table 0 with maxHp 200 gives
		// 200*116/100 = 232 at most levels, and 200*116/105 = 220 when experience is 15..19. From
		// 31 the tables are replaced by flat factors.
		int n8 = 100;
		if (this.experience[n4] > 14 && this.experience[n4] <= 19) {
			n8 = 105;
		}
		else if (this.experience[n4] > 20 && this.experience[n4] <= 24) {
			n8 = 110;
		}
		else if (this.experience[n4] > 24 && this.experience[n4] <= 30) {
			n8 = 120;
		}
		else if (this.experience[n4] > 30 && this.experience[n4] <= 50) {
			array[0] = 101;
			array[1] = 101;
			array[2] = 101;
			array[3] = 101;
			array[4] = 101;
			array[5] = 101;
		}
		else if (this.experience[n4] >= 50 && this.experience[n4] < 70) {
			array[0] = 108;
			array[1] = 108;
			array[2] = 108;
			array[3] = 108;
			array[4] = 108;
			array[5] = 108;
			n8 = 105;
		}
		else if (this.experience[n4] >= 70 && this.experience[n4] < 90) {
			array[0] = 108;
			array[1] = 108;
			array[2] = 108;
			array[3] = 108;
			array[4] = 108;
			array[5] = 108;
			n8 = 106;
		}
		else if (this.experience[n4] >= 90 && this.experience[n4] < 120) {
			array[0] = 121;
			array[1] = 121;
			array[2] = 121;
			array[3] = 121;
			array[4] = 121;
			array[5] = 121;
			n8 = 120;
		}
		else if (this.experience[n4] >= 120) {
			array[0] = 201;
			array[1] = 201;
			array[2] = 201;
			array[3] = 201;
			array[4] = 201;
			array[5] = 201;
			n8 = 200;
		}
		GameCanvas.maxHp[n4] = GameCanvas.maxHp[n4] * array[0] / n8;
		GameCanvas.maxMp[n4] = GameCanvas.maxMp[n4] * array[1] / n8;
		this.attack[n4] = this.attack[n4] * array[2] / n8;
		this.agility2[n4] = this.agility2[n4] * array[3] / n8;
		this.attack3[n4] = this.attack3[n4] * array[4] / n8;
		this.agility[n4] = this.agility[n4] * array[5] / n8;
		// re-apply equipment bonuses
		for (int j = 0; j < 7; ++j) {
			this.addItemBonus(n4, this.equipItems[n4][j], j, 1);
		}
		// HP and MP are refilled only after the bonuses are re-applied, so the refill includes
		// equipment.
		GameCanvas.currentHp[n4] = GameCanvas.maxHp[n4];
		GameCanvas.mp[n4] = GameCanvas.maxMp[n4];
	}

	/**
	 * Does nothing when mapName is already current. Otherwise it frees the map image, caches and
	 * resource loader before building a new loader for mapName. The old loader is nulled before
	 * System.gc so both never live at once. currentMapName must be non-null. Always returns true.
	 */
	public boolean loadMap(final String mapName) {
		this.mapName = mapName;
		if (this.currentMapName.compareTo(mapName) == 0) {
			return true;
		}
		final boolean playMusic = true;
		clearMapImage();
		clearCaches();
		GameCanvas.audio = null;
		System.gc();
		this.currentMapName = mapName;
		GameCanvas.audio = new ResourceLoader(mapName);
		this.setPhase(3);
		return playMusic;
	}

	/**
	 * Tile index at the camera's left edge, for example |cameraX| 50 with 16-pixel tiles gives 3.
	 * Zero or negative tile sizes give 0.
	 */
	public final int getScaleX() {
		if (this.tileWidth <= 0) {
			return 0;
		}
		return Math.abs(GameCanvas.cameraX) / this.tileWidth;
	}

	public final int getScaleY() {
		if (this.tileHeight <= 0) {
			return 0;
		}
		return Math.abs(GameCanvas.cameraY) / this.tileHeight;
	}

	/**
	 * One extra column is drawn unless the map's right edge lines up with the screen edge. In that
	 * case a partial tile may be visible. For example, 240/16 gives 15 columns, otherwise 16.
	 */
	public final int getViewCols() {
		if (this.columns * this.tileWidth + GameCanvas.cameraX == screenWidth) {
			return this.viewCols;
		}
		return this.viewCols + 1;
	}

	public final int getViewRows() {
		if (this.mapHeight * this.tileHeight + GameCanvas.cameraY == screenHeight) {
			return this.viewRows;
		}
		return this.viewRows + 1;
	}

	/**
	 * Reads from the raw map bytes: a 4-byte header, then two bytes per cell in row order. n3 is 0
	 * for the tile byte and 1 for the frame byte. For example, 20 columns with n=3, n2=2, n3=1
	 * gives (40+3)*2+1+4 = 91.
	 */
	public final int getTileByte(final int n, final int n2, final int n3) {
		return Math.abs(this.mapBytes[(this.columns * n2 + n) * 2 + n3 + 4]);
	}

	/**
	 * Map layout: columns, height, tile width and tile height as signed bytes, then a tile byte
	 * and a frame byte per cell, row by row. After that comes an entry count, and for each entry a
	 * big-endian 16-bit id, a length byte and that many name bytes.
	 */
	public void loadMapData() {
		this.readPos = 0;
		this.mapBytes = GameCanvas.audio.loadBytes(this.mapFile);
		this.columns = this.readByte();
		this.mapHeight = this.readByte();
		this.tileWidth = this.readByte();
		this.tileHeight = this.readByte();
		this.tileData = new byte[this.columns][this.mapHeight];
		this.frameData = new byte[this.columns][this.mapHeight];
		for (int row = 0; row < this.mapHeight; row++) {
			for (int col = 0; col < this.columns; col++) {
				this.tileData[col][row] = (byte) Math.abs(this.mapBytes[this.readPos]);
				++this.readPos;
				this.frameData[col][row] = (byte) Math.abs(this.mapBytes[this.readPos]);
				++this.readPos;
			}
		}
		final byte readByte = this.readByte();
		this.mapNames2 = new String[readByte];
		this.tileIds = new int[readByte];
		int n4 = 0;
		for (int n3 = 0; n3 < readByte; n3++) {
			// Operands are read left to right, so the first byte is the high one. It is
			// sign-extended, so ids of 0x8000 and above become negative.
			final int n5 = this.readByte() << 8 | (this.readByte() & 0xFF);
			final byte readByte2 = this.readByte();
			this.tileIds[n4] = n5;
			final String s = new String(this.mapBytes, this.readPos, readByte2);
			this.readPos += readByte2;
			this.mapNames2[n4] = s;
			n4++;
		}
	}

	public byte readByte() {
		final byte n = this.mapBytes[this.readPos];
		++this.readPos;
		return n;
	}

	/**
	 * Resets per-level state and rebuilds the lists with the player first. It parses the map in
	 * the same layout as loadMapData, then restores followers 1 and 2 from stored flags, where a
	 * value of 2 means set. tileWidth and tileHeight must be read before the divisions below.
	 */
	public boolean enterLevel(final String mapFile, final String backgroundPath) {

		this.setPhase(4);

		if (messageBox != null) {
			messageBox = null;
		}
		if (bottomLayer != null) {
			bottomLayer = null;
		}
		// The message and bottom caches are recreated only when cacheEnabled. Otherwise they stay
		// null.
		if (cacheEnabled) {
			if (messageBox == null) {
				messageBox = new ImageCache(20);
			}
			if (bottomLayer == null) {
				bottomLayer = new ImageCache(10);
			}
		}
		System.gc();

		// clearCaches empties actorList and partyList, so the player must be added only after
		// this.
		clearCaches();
		GameCanvas.sprite = null;
		this.disabled = true;
		this.animQueue.clear();
		actionThree = false;
		actionTwo = false;
		actionFour = false;
		actionOne = false;
		flagEvent = false;
		this.flagMove = false;
		this.actionPending = false;
		this.ready = false;
		this.flagFight = false;
		this.paused = false;
		// The chained assignment zeroes flashTimer, cameraX and cameraY.
		GameCanvas.cameraY = (GameCanvas.cameraX = (this.flashTimer = 0));
		this.effectMode = 0;
		this.menuIndex = 0;
		this.bgImage = null;
		faceImages = null;
		this.animFrames = null;
		this.mapBytes = null;
		System.gc();
		this.currentName = defaultRecordName;
		this.mapNames2 = null;
		this.entityCounter = 0;
		GameCanvas.player.reset();

		GameCanvas.actorList.add(GameCanvas.player);
		GameCanvas.partyList.add(GameCanvas.player);
		this.mapFile = mapFile;
		this.readPos = 0;
		this.mapBytes = GameCanvas.audio.loadBytes(mapFile);
		this.columns = this.readByte();
		this.mapHeight = this.readByte();
		this.tileWidth = this.readByte();
		this.tileHeight = this.readByte();
		this.tileData = new byte[this.columns][this.mapHeight];
		this.frameData = new byte[this.columns][this.mapHeight];
		for (int row = 0; row < this.mapHeight; row++) {
			for (int col = 0; col < this.columns; col++) {
				this.tileData[col][row] = (byte) Math.abs(this.mapBytes[this.readPos]);
				++this.readPos;
				this.frameData[col][row] = (byte) Math.abs(this.mapBytes[this.readPos]);
				++this.readPos;
			}
		}
		final byte readByte = this.readByte();
		this.mapNames2 = new String[readByte];
		this.tileIds = new int[readByte];
		int n5 = 0;
		for (int n3 = 0; n3 < readByte; n3++) {
			final int n6 = this.readByte() << 8 | (this.readByte() & 0xFF);
			final byte readByte2 = this.readByte();
			this.tileIds[n5] = n6;
			final String s = new String(this.mapBytes, this.readPos, readByte2);
			this.readPos += readByte2;
			this.mapNames2[n5] = s;
			n5++;
		}

		this.bgName = backgroundPath;
		this.loadMapImage(backgroundPath);
		// mapImage must load here; a null image fails at getWidth.
		this.frameCount2 = this.mapImage.getWidth() / this.tileWidth;

		this.viewCols = screenWidth / this.tileWidth;
		this.viewRows = screenHeight / this.tileHeight;

		this.scrollY = 0;
		this.scrollX = 0;
		this.setPhase(3);
		if (this.lookupValue("R0sm") == 2) {
			if (!this.altMode) {
				GameCanvas.player.setMode(2);
			}
			else {
				GameCanvas.player.setMode(3);
			}
		}
		if (this.lookupValue("Fly0") == 2) {
			GameCanvas.player.setMode(11);
		}
		if (this.lookupValue("SwR0") > 0) {
			GameCanvas.player.weaponType = (byte)this.lookupValue("SwR0");
			GameCanvas.player.setMode(1);
		}
		if (this.lookupValue("R1") == 2) {
			// The follower spawns on the player's tile, and findEntityById(1) relies on that
			// spawn.
			this.spawnEntity(1, 7, GameCanvas.player.posX / this.tileWidth, GameCanvas.player.posY / this.tileHeight, true, true, null, null);

			if (this.lookupValue("R1zz") == 2) {
				this.findEntityById(1).asleep = true;
			}
			if (this.lookupValue("R1sm") == 2 && !this.altMode) {
				final Unit follower = this.findEntityById(1);
				this.findEntityById(1);
				follower.setMode(2);
			}
			else {
				final Unit follower = this.findEntityById(1);
				this.findEntityById(1);
				follower.setMode(3);
			}
			if (this.lookupValue("SwR0") > 0) {
				this.findEntityById(1).weaponType = (byte)this.lookupValue("SwR0");
				this.findEntityById(1).setMode(1);
			}
			if (this.lookupValue("Fly1") == 2) {
				this.findEntityById(1).setMode(11);
			}
		}
		if (this.lookupValue("R2") == 2) {
			this.spawnEntity(2, 7, GameCanvas.player.posX / this.tileWidth, GameCanvas.player.posY / this.tileHeight, true, true, null, null);
			if (this.lookupValue("R2zz") == 2) {
				this.findEntityById(2).asleep = true;
			}
			if (this.lookupValue("R2sm") == 2 && !this.altMode) {
				final Unit follower = this.findEntityById(2);
				this.findEntityById(2);
				follower.setMode(2);
			}
			else {
				final Unit follower = this.findEntityById(2);
				this.findEntityById(2);
				follower.setMode(3);
			}
			if (this.lookupValue("SwR0") > 0) {
				this.findEntityById(2).weaponType = (byte)this.lookupValue("SwR0");
				this.findEntityById(2).setMode(1);
			}
			if (this.lookupValue("Fly2") == 2) {
				this.findEntityById(2).setMode(11);
			}
		}

		return true;
	}

	public void clearMapImage() {
		this.mapImage = null;
		System.gc();
	}

	public void loadMapImage(final String imageName) {
		this.clearMapImage();
		this.mapImageName = imageName;
		this.mapImage = GameCanvas.audio.loadImage(imageName);
		System.gc();
	}

	/**
	 * Returns the first index whose id matches and whose name is non-null, or -1. tileIds must
	 * already be loaded.
	 */
	public int findTileIndex(final int n) {
		for (int i = 0; i < this.tileIds.length; ++i) {
			if (n == this.tileIds[i] && this.mapNames2[i] != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns true only for key codes 53 (Canvas.KEY_NUM5) and 20.
	 */
	public static boolean isConfirmKey(final int keyCode) {
		if (keyCode != 53 && keyCode != 20) {
			return false;
		}
		return true;
	}
}
