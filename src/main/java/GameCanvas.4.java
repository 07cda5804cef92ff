import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen. Its save code writes and reads two record layouts: "sm2_2" (saveGame, and
 * startGame2 when fromRecord is set) and "sm2" (loadGame). The field order in each writer and its
 * reader must stay identical, because DataInputStream reads fields by position.
 */
public class GameCanvas extends BaseScreen implements Runnable, CommandListener, ScreenListener, Updatable {
    int saveSlot;
    static Downloader downloader = new Downloader();
    long lastTick;
    String inputText;
    static int tickCount;
    int actionCount = 10;
    int difficulty2 = 1;
    byte mode2;
    byte[][] frameData;
    int gold;
    /**
     * 16 rows of 4 shorts. The sm2_2 layout stores them row by row as 64 shorts after the
     * character blocks.
     */
    int[][] itemSlots = new int[16][4];
    byte turnFlag;
    static int[] itemIds;
    static int[] itemCounts;
    /**
     * Three characters by seven equipment entries. A value of -1 means the entry is empty and its
     * equipNames entry stays null.
     */
    int[][] equipItems = new int[3][7];
    int[][] itemAmounts = new int[3][7];
    static String[][] equipNames = new String[3][7];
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
    static byte[] scratchBytes;
    static final String[] actionLabels=new String[]{"\u653b\u51fb","\u9b54\u6cd5","\u9632\u5fa1","\u7269\u54c1","\u9003\u8dd1"};
    static final String emptyMessage="\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";

    static Image adImage;
    String tipText;

    static ResourceLoader resourceLoader;
    static final byte KEY_ACTION = 79;
    static final byte KEY_UP = 38;
    static final byte KEY_RIGHT = 39;
    byte facing;
    Image background;
    static final byte KEY_LEFT = 54;
    static final byte KEY_DOWN = 61;
    static int currentAction;
    public byte[][] itemPrices;
    public byte[] levelBytes;
    static Unit player;
    public static int cameraX;
    public static int cameraY;
    String currentName;
    String playerName;
    String displayText;
    boolean autosaveDone;
    int lastX;
    int animFrame;
    int spawnX;
    int spawnY;
    int spawnW;
    int spawnH;
    byte heroClass;
    int scrollY;
    public static String[] itemNames;
    int firstLineIndex;
    private static int loadState;
    private static ObjectList dialogs;
    //all events flag
    public static int flagCount = flagNames.length;
    /**
     * Sized from flagNames so that saveGame's flagCount loop writes every entry and a reload can
     * restore all of them.
     */
    public static int[] cooldowns2 = new int[flagNames.length];
    public static int phase;
    public String gameTitle;
    public int[] bonusSlots;
    public int frameCounter;
    public static byte[] barValues=new byte[4];
    public boolean paused2;
    public boolean[] actedFlags;
    public boolean fromRecord;
    public boolean needsInit;

    /**
     * Resets party and item state, then either restores a "sm2_2" record (when fromRecord is set)
     * or builds a new game or an "sm2" continue game and runs a start script.
     */
    public void startGame2(boolean fromRecord, int recordIndex) {
        downloader.attach(this);
        this.fromRecord = fromRecord;
        // Music starts only when needsInit is false, and needsInit is then cleared.
        if (!needsInit) {
            playBackgroundMusic(1);
        }
        needsInit = false;
        // The result chooses between a fresh party and loadGame further down, and picks the start
        // script at the end.
        boolean loaded = loadRecord(1, 0, "sm2");
        player = new Unit(0, 0);
        player.alive = true;
        for (int idx = 0; idx < 3; idx++) {
            for (int sub = 0; sub < 7; sub++) {
                this.equipItems[idx][sub] = -1;
                this.itemAmounts[idx][sub] = -1;
                equipNames[idx][sub] = null;
            }
            this.attack2[idx] = 0;
            this.hp[idx] = 0;
            gold = 0;
            this.cooldown[idx] = 0;
            this.hpMax[idx] = 0;
            // Experience is set to 1 here, so on the new-game path the "< 13" checks below always
            // pass.
            this.experience[idx] = 1;
            this.actedFlags[idx] = false;
            // Base stats come from columns 2 to 14 of this character's row, and column 6 is not
            // read.
            currentHp[idx] = readGridC(idx, 2);
            maxHp[idx] = currentHp[idx];
            mp[idx] = readGridC(idx, 3);
            maxMp[idx] = mp[idx];
            speed[idx] = readGridC(idx, 4);
            magic[idx] = readGridC(idx, 5);
            this.attack[idx] = readGridC(idx, 7);
            this.agility2[idx] = readGridC(idx, 8);
            this.attack3[idx] = readGridC(idx, 9);
            this.agility[idx] = readGridC(idx, 10);
            this.hitBonus[idx] = readGridC(idx, 11);
            this.dodgeBonus[idx] = readGridC(idx, 12);
            this.resistBonus[idx] = readGridC(idx, 13);
            this.rangeBonus[idx] = readGridC(idx, 14);
            for (int sub = 0; sub < 7; sub++) {
                this.equipItems[idx][sub] = -1;
            }
        }
        if (adImage == null) {
            adImage = loadImage("/ad.i");
        }
        cameraY = 0;
        cameraX = 0;
        // Cleared before any record is read, so entries a record does not fill stay at 0 and -1.
        for (int idx = 0; idx < itemCounts.length; idx++) {
            itemCounts[idx] = 0;
            itemIds[idx] = -1;
        }
        initView();
        // This path reads "sm2_2" and returns without running either start script.
        if (fromRecord) {
            try {
                RecordStore store = RecordStore.openRecordStore("sm2_2", true);
                // An empty store only sets phase 3 and closes it.
                if (store.getNumRecords() > 0) {
                    // Phase is 5 while the record is read and is set to 3 only after every field
                    // has been read.
                    phase = 5;
                    dialogs.clear();
                    frameCounter = 0;
                    System.gc();
                    this.displayText = " ";
                    refreshScreen();
                    // Record IDs in RMS start at 1. saveGame fills IDs 1 to 3.
                    byte[] record = store.getRecord(recordIndex);
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    DataInputStream dataIn = new DataInputStream(stream);
                    // The count is what saveGame wrote as flagCount. A larger count would index
                    // past cooldowns2.
                    short count = dataIn.readShort();
                    for (int idx = 0; idx < count; idx++) {
                        cooldowns2[idx] = dataIn.readInt();
                    }
                    // A nonzero flag 119 raises difficulty2 to 2 for this session.
                    if (cooldowns2[119] != 0) {
                        this.difficulty2 = 2;
                    }
                    cameraX = dataIn.readShort();
                    cameraY = dataIn.readShort();
                    player.posX = dataIn.readShort();
                    player.posY = dataIn.readShort();
                    player.width = dataIn.readShort();
                    player.height = dataIn.readShort();
                    player.hp = dataIn.readInt();
                    player.mp = dataIn.readInt();
                    player.exp = dataIn.readInt();
                    player.level = dataIn.readInt();
                    player.imageWidth = dataIn.readInt();
                    player.imageHeight = dataIn.readInt();
                    player.direction = dataIn.readByte();
                    player.defense = dataIn.readInt();
                    player.stateCode = dataIn.readInt();
                    player.isLarge = dataIn.readBoolean();
                    player.isSmall = dataIn.readBoolean();
                    player.kind = dataIn.readByte();
                    player.isFlying = dataIn.readBoolean();
                    this.lastX = cameraX;
                    this.animFrame = cameraY;
                    // Sprite choice: isLarge alone gives r0zz at the stored image size, and
                    // isSmall gives a 16x16 sprite, with the "zz" variant when also large. The
                    // assignments below replace this one, so the last matching one wins.
                    if (player.isLarge || player.isSmall) {
                        if (!player.isSmall) {
                            player.imagePath = new StringBuffer().append("/useplay").append("/r0zz.i").toString();
                            player.images = loadImages(null, player.imagePath, player.imageWidth, player.imageHeight);
                        } else if (player.isSmall) {
                            if (player.isLarge) {
                                player.images = loadImages(null, new StringBuffer().append("/useplay").append("/r0Smallzz.i").toString(), 16, 16);
                            } else {
                                player.images = loadImages(null, new StringBuffer().append("/useplay").append("/r0Small.i").toString(), 16, 16);
                            }
                        }
                    }
                    // Large with kind 2 switches to the water sprite at the stored size.
                    if (player.isLarge && player.kind == 2) {
                        if (player.kind == 2) {
                            player.images = loadImages(null, new StringBuffer().append("/useplay").append("/r0Waterzzz.i").toString(), player.imageWidth, player.imageHeight);
                        }
                    }
                    // Flying replaces every earlier choice with a 40x40 sprite.
                    if (player.isFlying) {
                        player.images = loadImages(null, new StringBuffer().append("/useplay").append("/fly.i").toString(), 40, 40);
                    }
                    this.gameTitle = dataIn.readUTF();
                    // The length prefix is one byte read as signed. saveGame writes it from
                    // String.length() and then writes getBytes().
                    byte[] playerNameBytes = new byte[dataIn.readByte()];
                    dataIn.read(playerNameBytes);
                    this.playerName = new String(playerNameBytes);
                    byte[] mapNameBytes = new byte[dataIn.readByte()];
                    dataIn.read(mapNameBytes);
                    // This is the currentName that saveGame wrote, and it is queued below as
                    // sceneTag.
                    String sceneTag = new String(mapNameBytes);
                    gold = dataIn.readInt();
                    this.actionCount = dataIn.readInt();
                    for (int idx = 0; idx < itemCounts.length; idx++) {
                        itemCounts[idx] = dataIn.readInt();
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        for (int sub = 0; sub < 30; sub++) {
                            this.itemPrices[idx][sub] = dataIn.readByte();
                        }
                        this.levelBytes[idx] = dataIn.readByte();
                        for (int sub = 0; sub < 7; sub++) {
                            this.equipItems[idx][sub] = dataIn.readInt();
                            this.itemAmounts[idx][sub] = dataIn.readInt();
                            // Names are looked up by id, so every stored id other than -1 must be
                            // a valid index into itemNames.
                            if (this.equipItems[idx][sub] != -1) {
                                equipNames[idx][sub] = itemNames[this.equipItems[idx][sub]];
                            }
                        }
                        this.attack2[idx] = dataIn.readInt();
                        this.hp[idx] = dataIn.readInt();
                        this.hitBonus[idx] = dataIn.readInt();
                        this.dodgeBonus[idx] = dataIn.readInt();
                        this.attack3[idx] = dataIn.readInt();
                        this.agility[idx] = dataIn.readInt();
                        this.resistBonus[idx] = dataIn.readInt();
                        this.rangeBonus[idx] = dataIn.readInt();
                        this.cooldown[idx] = dataIn.readInt();
                        this.hpMax[idx] = dataIn.readInt();
                        this.experience[idx] = dataIn.readByte();
                        currentHp[idx] = dataIn.readInt();
                        maxHp[idx] = dataIn.readInt();
                        mp[idx] = dataIn.readInt();
                        maxMp[idx] = dataIn.readInt();
                        speed[idx] = dataIn.readInt();
                        magic[idx] = dataIn.readInt();
                        this.attack[idx] = dataIn.readInt();
                        this.agility2[idx] = dataIn.readInt();
                    }
                    for (int idx = 0; idx < 16; idx++) {
                        for (int sub = 0; sub < 4; sub++) {
                            this.itemSlots[idx][sub] = dataIn.readShort();
                        }
                    }
                    // The spawn rectangle and heroClass start out as the restored player position,
                    // size and direction.
                    this.spawnX = player.posX;
                    this.spawnY = player.posY;
                    this.spawnW = player.width;
                    this.spawnH = player.height;
                    this.heroClass = player.direction;
                    loadState = 0;
                    dialogs.add(new StringBuffer().append("M").append(this.playerName).toString());
                    dialogs.add(new StringBuffer().append("6").append(sceneTag).toString());
                    dataIn.close();
                    Object placeholder1 = null;
                    Object placeholder2 = null;
                    store.closeRecordStore();
                    Object placeholder3 = null;
                    System.gc();
                    phase = 3;
                    return;
                }
                phase = 3;
                store.closeRecordStore();
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // New game: every itemPrices and levelBytes entry is set to -1, each character is levelled
        // up, and the fixed starting equipment is applied.
        if (!loaded) {
            for (int idx = 0; idx < 3; idx++) {
                for (int sub = 0; sub < 30; sub++) {
                    this.itemPrices[idx][sub] = -1;
                }
                this.levelBytes[idx] = -1;
            }
            // Experience was set to 1 above, so each character always receives 13 levelUpUnit
            // calls here.
            if (this.experience[0] < 13) {
                for (int idx = 0; idx < 13; idx++) {
                    levelUpUnit(0);
                }
            }
            if (this.experience[1] < 13) {
                for (int idx = 0; idx < 13; idx++) {
                    levelUpUnit(1);
                }
            }
            if (this.experience[2] < 13) {
                for (int idx = 0; idx < 13; idx++) {
                    levelUpUnit(2);
                }
            }
            applyEquipment(0, 2, 0, true, false);
            applyEquipment(0, 41, 1, true, false);
            applyEquipment(0, 61, 2, true, false);
            applyEquipment(0, 71, 3, true, false);
            applyEquipment(0, 81, 4, true, false);
            applyEquipment(0, 93, 5, true, false);
            applyEquipment(0, 91, 6, true, false);
            applyEquipment(1, 12, 0, true, false);
            applyEquipment(1, 41, 1, true, false);
            applyEquipment(1, 61, 2, true, false);
            applyEquipment(1, 71, 3, true, false);
            applyEquipment(1, 81, 4, true, false);
            applyEquipment(1, 93, 5, true, false);
            applyEquipment(1, 91, 6, true, false);
            applyEquipment(2, 22, 0, true, false);
            applyEquipment(2, 31, 1, true, false);
            applyEquipment(2, 51, 2, true, false);
            applyEquipment(2, 71, 3, true, false);
            applyEquipment(2, 81, 4, true, false);
            applyEquipment(2, 94, 5, true, false);
            applyEquipment(2, 90, 6, true, false);
        } else {
            loadGame();
        }
        // start.s runs for a new game, and start1.s runs when an "sm2" record was found.
        if (!loaded) {
            onResourceLoaded(resourceLoader, "/start.s");
        } else {
            onResourceLoaded(resourceLoader, "/start1.s");
        }
    }

    /**
     * Reads record saveSlot from "sm2". Unlike sm2_2, this layout has no kind or flying fields,
     * stores 16 slot shorts inside each character block, and some stored values are read only to
     * advance the stream.
     */
    public void loadGame(){
        try {
            RecordStore store = RecordStore.openRecordStore("sm2", true);
            if (store.getNumRecords() <= 0) {
                phase = 3;
                store.closeRecordStore();
                return;
            }
            phase = 5;
            dialogs.clear();
            frameCounter = 0;
            System.gc();
            this.displayText = " ";
            refreshScreen();
            byte[] record = store.getRecord(saveSlot);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(stream);
            short count = dataIn.readShort();
            for (int i = 0; i < count; i++) {
                cooldowns2[i] = dataIn.readInt();
            }
            // Flag 119 is cleared, so records from this store never raise difficulty2.
            if (cooldowns2[119] != 0) {
                cooldowns2[119] = 0;
            }
            cameraX = dataIn.readShort();
            cameraY = dataIn.readShort();
            player.posX = dataIn.readShort();
            player.posY = dataIn.readShort();
            player.width = dataIn.readShort();
            player.height = dataIn.readShort();
            player.hp = dataIn.readInt();
            player.mp = dataIn.readInt();
            player.exp = dataIn.readInt();
            player.level = dataIn.readInt();
            player.imageWidth = dataIn.readInt();
            player.imageHeight = dataIn.readInt();
            player.direction = dataIn.readByte();
            player.defense = dataIn.readInt();
            player.stateCode = dataIn.readInt();
            player.isLarge = dataIn.readBoolean();
            player.isSmall = dataIn.readBoolean();
            if (player.isLarge || player.isSmall) {
                if (!player.isSmall) {
                    player.imagePath = new StringBuffer().append("/useplay").append("/r0zz.i").toString();
                    player.images = loadImages(null, player.imagePath, player.imageWidth, player.imageHeight);
                } else if (player.isSmall) {
                    if (player.isLarge) {
                        player.images = loadImages(null, new StringBuffer().append("/useplay").append("/r0Smallzz.i").toString(), 16, 16);
                    } else {
                        player.images = loadImages(null, new StringBuffer().append("/useplay").append("/r0Small.i").toString(), 16, 16);
                    }
                }
            }
            this.gameTitle = dataIn.readUTF();
            // The player name bytes are read only to keep the stream position and are not kept.
            byte[] bs = new byte[dataIn.readByte()];
            dataIn.read(bs);
            byte[] bs2 = new byte[dataIn.readByte()];
            dataIn.read(bs2);
            String string = new String(bs2);
            gold = dataIn.readInt();
            // Gold read from this store is capped at 10000.
            if (gold > 10000) {
                gold = 10000;
            }
            this.actionCount = dataIn.readInt();
            // Exactly 250 ints are read. The 19 entries from 160 to 178 are discarded and keep the
            // caller's values, which startGame2 has just set to 0.
            for (int i = 0; i < 250; i++) {
                if (i >= 160 && i <= 178) {
                    dataIn.readInt();
                } else {
                    itemCounts[i] = dataIn.readInt();
                }
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 30; j++) {
                    this.itemPrices[i][j] = dataIn.readByte();
                }
                this.levelBytes[i] = dataIn.readByte();
                for (int j = 0; j < 7; j++) {
                    this.equipItems[i][j] = dataIn.readInt();
                    this.itemAmounts[i][j] = dataIn.readInt();
                    if (this.equipItems[i][j] != -1) {
                        equipNames[i][j] = itemNames[this.equipItems[i][j]];
                    }
                }
                // All seven entries are passed to addItemBonus, including those whose id is -1.
                for (int j = 0; j < 7; j++) {
                    addItemBonus(i, this.equipItems[i][j], j, 1);
                }
                this.attack2[i] = dataIn.readInt();
                // The stored value is read and then replaced with 20.
                this.attack2[i] = 20;
                this.hp[i] = dataIn.readInt();
                int hitBonusValue = dataIn.readInt();
                int dodgeBonusValue = dataIn.readInt();
                int attack3Value = dataIn.readInt();
                int agilityValue = dataIn.readInt();
                int resistValue = dataIn.readInt();
                int rangeValue = dataIn.readInt();
                // The stored cooldown is skipped, and it is set to 0 below.
                dataIn.readInt();
                int hpMaxValue = dataIn.readInt();
                this.experience[i] = dataIn.readByte();
                // A stored experience above 16 is reset. For example, a stored value of 20 becomes
                // 0 followed by 16 levelUpUnit calls. The eight stat ints are then read and
                // dropped so the stream stays aligned, and the earlier bonus values are not
                // applied.
                if (this.experience[i] > 16) {
                    this.experience[i] = 0;
                    for (int j = 0; j < 16; j++) {
                        levelUpUnit(i);
                    }
                    dataIn.readInt();
                    dataIn.readInt();
                    dataIn.readInt();
                    dataIn.readInt();
                    dataIn.readInt();
                    dataIn.readInt();
                    dataIn.readInt();
                    dataIn.readInt();
                } else {
                    this.hitBonus[i] = hitBonusValue;
                    this.dodgeBonus[i] = dodgeBonusValue;
                    this.attack3[i] = attack3Value;
                    this.agility[i] = agilityValue;
                    this.resistBonus[i] = resistValue;
                    this.rangeBonus[i] = rangeValue;
                    this.cooldown[i] = 0;
                    this.hpMax[i] = hpMaxValue;
                    currentHp[i] = dataIn.readInt();
                    maxHp[i] = dataIn.readInt();
                    mp[i] = dataIn.readInt();
                    maxMp[i] = dataIn.readInt();
                    speed[i] = dataIn.readInt();
                    magic[i] = dataIn.readInt();
                    this.attack[i] = dataIn.readInt();
                    this.agility2[i] = dataIn.readInt();
                }
                // Fills column i of itemSlots with 16 shorts, so only columns 0 to 2 come from
                // this layout.
                for (int j = 0; j < 16; j++) {
                    this.itemSlots[j][i] = dataIn.readShort();
                }
            }
            loadState = 0;
            dataIn.close();
            Object placeholder1 = null;
            Object placeholder2 = null;
            store.closeRecordStore();
            Object placeholder3 = null;
            System.gc();
            phase = 3;
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the full sm2_2 layout into record slot (1 to 3) of "sm2_2" when variant is 0, or of
     * "sm2_2e" otherwise. The reader in startGame2 expects exactly this field order.
     */
    public void saveGame(int slot, int variant) {
        try {
            RecordStore probeStore;
            if (variant == 0) {
                // Opening with createIfNecessary creates the store before the real write. Authmode
                // 0 is private and 1 allows any suite, and the final false keeps other suites from
                // writing.
                probeStore = RecordStore.openRecordStore("sm2_2", true, 0, false);
            } else {
                probeStore = RecordStore.openRecordStore("sm2_2e", true, 1, false);
            }
            probeStore.closeRecordStore();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            // The flag count goes first as a short so the reader knows how many ints follow.
            dataOut.writeShort(flagCount);
            for (int i = 0; i < flagCount; i++) {
                dataOut.writeInt(cooldowns2[i]);
            }
            dataOut.writeShort(cameraX);
            dataOut.writeShort(cameraY);
            dataOut.writeShort(player.posX);
            dataOut.writeShort(player.posY);
            dataOut.writeShort(player.width);
            dataOut.writeShort(player.height);
            dataOut.writeInt(player.hp);
            dataOut.writeInt(player.mp);
            dataOut.writeInt(player.exp);
            dataOut.writeInt(player.level);
            dataOut.writeInt(player.imageWidth);
            dataOut.writeInt(player.imageHeight);
            dataOut.writeByte(player.direction);
            dataOut.writeInt(player.defense);
            dataOut.writeInt(player.stateCode);
            dataOut.writeBoolean(player.isLarge);
            dataOut.writeBoolean(player.isSmall);
            // kind and isFlying exist only in this layout. startGame2 reads them, and loadGame's
            // layout has no such fields.
            dataOut.writeByte(player.kind);
            dataOut.writeBoolean(player.isFlying);
            dataOut.writeUTF(this.gameTitle);
            // The length prefix is one byte taken from the char count, and the reader allocates
            // exactly that many bytes for the name.
            dataOut.writeByte(this.playerName.length());
            dataOut.write(this.playerName.getBytes());
            dataOut.writeByte(this.currentName.length());
            dataOut.write(this.currentName.getBytes());
            dataOut.writeInt(gold);
            dataOut.writeInt(this.actionCount);
            for (int i = 0; i < itemCounts.length; i++) {
                dataOut.writeInt(itemCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 30; j++) {
                    dataOut.writeByte(this.itemPrices[i][j]);
                }
                dataOut.writeByte(this.levelBytes[i]);
                for (int j = 0; j < 7; j++) {
                    dataOut.writeInt(this.equipItems[i][j]);
                    dataOut.writeInt(this.itemAmounts[i][j]);
                }
                dataOut.writeInt(this.attack2[i]);
                dataOut.writeInt(this.hp[i]);
                dataOut.writeInt(this.hitBonus[i]);
                dataOut.writeInt(this.dodgeBonus[i]);
                dataOut.writeInt(this.attack3[i]);
                dataOut.writeInt(this.agility[i]);
                dataOut.writeInt(this.resistBonus[i]);
                dataOut.writeInt(this.rangeBonus[i]);
                dataOut.writeInt(this.cooldown[i]);
                dataOut.writeInt(this.hpMax[i]);
                dataOut.writeByte(this.experience[i]);
                dataOut.writeInt(currentHp[i]);
                dataOut.writeInt(maxHp[i]);
                dataOut.writeInt(mp[i]);
                dataOut.writeInt(maxMp[i]);
                dataOut.writeInt(speed[i]);
                dataOut.writeInt(magic[i]);
                dataOut.writeInt(this.attack[i]);
                dataOut.writeInt(this.agility2[i]);
            }
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 4; j++) {
                    dataOut.writeShort(this.itemSlots[i][j]);
                }
            }
            RecordStore targetStore;
            if (variant == 0) {
                targetStore = RecordStore.openRecordStore("sm2_2", true, 0, false);
            } else {
                targetStore = RecordStore.openRecordStore("sm2_2e", true, 1, false);
            }
            byte[] data = out.toByteArray();
            // With three or more records the slot is overwritten in place. Otherwise IDs 1 to 3
            // are added in order, and the slot gets the data while the others get one zero byte.
            // For example, slot 2 gives records 1 and 3 a single byte and record 2 the save.
            if (targetStore.getNumRecords() > 2) {
                targetStore.setRecord(slot, data, 0, data.length);
            } else {
                for (int i = 1; i < 4; i++) {
                    if (i == slot) {
                        targetStore.addRecord(data, 0, data.length);
                    } else {
                        targetStore.addRecord(new byte[1], 0, 1);
                    }
                }
            }
            targetStore.closeRecordStore();
            out.close();
            dataOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This message and the autosave flag are set whether or not the write above threw.
        showMessage("游戏已保存",0);
        autosaveDone=true;
    }


}
