import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {

    String sceneName;
    int postCount;
    static Image[] iconImages;
    static final String buildNumber = "24";
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static final String forumClosedMessage = "论坛正在维护中，暂时不能发言！";
    static final String downloadPrompt = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";  //下载提示
    static final String disconnectingMessage = "正在断开网络.";  //断开网络
    static final String downloadProgressLabel = "下载进度：";  //下载进度
    static final String downloadDoneMessage = "下载完成，保存数据！";  //下载完成
    static final String connectFailedMessage = "连接失败，请重试或改变游戏设置的连接方式！";  //连接失败
    static final String deleteDownloadedScene = "删除已下载场景";
    static final String storageFullMessage = "存储器满，下载失败，请清理存储器文件后重试！";  //存储器满消息
    static final String[] postLabels = {"作者名字：", "发言内容："};
    static final String readLabel = "读取";
    static final String forumTitleSuffix = " 游戏论坛";//论坛标题
    /**
     * Four entries. Code that indexes this menu must stay within 0..3.
     */
    static final String[] forumMenuItems = {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};  //论坛菜单
    static final String backLabel = "返回";
    static final String sendLabel = "发送";
    static final String nextPageLabel = "下一页";
    static final String prevPageLabel = "上一页";
    static final String fillAllMessage = "请将内容填写完整！";//填写所有消息
    static final String warningTitle = "注意";//警告标题
    static final String sendingMessage = "正在发送消息...";//发送消息
    static final String sendSuccessMessage = "消息发送成功！";//发送成功
    static final String receivingLabel = "正在接收数据...";//接收数据
    /**
     * Holds one of the STATE_ values below, 0..3.
     */
    static byte netState;
    static final byte STATE_IDLE = 0;
    static final byte STATE_CONNECTING = 1;
    static final byte STATE_DOWNLOADING = 2;
    static final byte STATE_DONE = 3;
    int pageIndex = 0;
    /**
     * A single static requester shared by all instances of this class.
     */
    static HttpRequester downloader = new HttpRequester();///http请求
    boolean connectFailed;
    Command backCommand = new Command(backLabel, Command.BACK, 0);//返回命令
    Command sendCommand = new Command(sendLabel, Command.OK, 0);//发送命令
    Command nextPageCommand = new Command(nextPageLabel, Command.OK, 0);//下一页命令
    Command prevPageCommand = new Command(prevPageLabel, Command.OK, 0);//上一页命令
    TextField nameField;//名称栏
    TextField contentField;//内容栏
    Command confirmCommand;
    Command cancelCommand;
    Command helpCommand;
    Command exitCommand;
    static final byte DEFAULT_STATE = 17;
    Menu menu;
    static Image titleImage;
    long startTime;
    long now;
    String authorName;
    String postText;
    String pageText;
    String responseText;
    String requestText;
    String sceneDataPath = "/c.s";
    static Image[] sceneFrames;
    int listTop;
    int listCount;
    static int shopIndex;
    static int roleIndex;
    int pendingItem;
    Menu subMenu;
    int actionCount = 10;
    int difficulty = 1;
    byte layer;
    static final String piracyWarning = "您使用的是盗版,请到官方下载正版游戏";
    static final String[] dataFiles = {"/b.s", "/a.s"};
    int mapWidth;
    int mapHeight;
    static Image[] tileImages;
    int cursorX;
    int cursorY;
    int tileId;
    int gridCount;
    int activeX;
    int activeY;
    int scrollX;
    int scrollY;
    int frameIndex;
    int frameTick;
    int stepCount;
    int turnCount;
    int gridX;
    int gridY;
    int spawnIndex;
    public int[] xPositions;
    public int[] yPositions;
    int actorX;
    int actorY;
    byte[][] tileData;
    byte[][] frameData;
    public int scrollOffset;
    public int visibleRows = 5;
    public int selectedRow;
    /**
     * One cycle is 0, 1, 2, 1 and then repeats, so the middle frame shows twice per cycle. An
     * index into this array must stay within 0..3.
     */
    public static final int[] frameSequence = {0, 1, 2, 1};
    public static boolean busy;//占线
    int mapRow;
    int mapCol;
    int subIndex;
    int selectedItem;
    int interactionRadius;
    int entryPointY;
    byte itemCount;
    int itemOffset;
    int itemIndex;
    String[] textLines;
    /**
     * The per-hero arrays below are sized with a literal 3, not with this constant. Changing
     * PARTY_SIZE alone leaves them at length 3.
     */
    public static final byte PARTY_SIZE = 3;
    int partyCount;
    public int activeTarget = 0;
    static int bufferSize = 256;
    /**
     * 16 rows of 4 ints, all zero until written.
     */
    int[][] slotTable = new int[16][4];
    static int viewWidth;
    static int viewHeight;
    byte currentMode;
    byte subMode;
    byte selectedSlot;
    static int[][] levelTable;
    static int[] expTable;
    static int[] priceTable;
    byte speedStep = 1;
    byte scrollStep = 2;
    /**
     * equipIds, equipLevels and equipNames use a literal 7 for their second dimension, and
     * categoryNames has 7 entries. All of these must change together with this constant.
     */
    public static final int EQUIP_SLOTS = 7;
    /**
     * The first index is the hero (0..2) and the second is the equipment slot (0..6).
     */
    int[][] equipIds = new int[3][7];
    int[][] equipLevels = new int[3][7];
    int[][] equipStats;
    /**
     * This is static and shared by every instance, unlike equipIds and equipLevels, which each
     * instance holds.
     */
    static String[][] equipNames = new String[3][7];
    /**
     * Index 0 is "none". The three named ranks sit at 1..3.
     */
    String[] rankNames = {"无", "猎人", "高级猎人", "传说"};
    int[] heroHp = new int[3];
    int[] heroMp = new int[3];
    int[] heroMaxHp = new int[3];
    int[] heroMaxMp = new int[3];
    int[] heroLevel = new int[3];
    static int[] baseHp = new int[3];
    static int[] baseMp = new int[3];
    static int[] baseAgility = new int[3];
    static int[] baseAttack = new int[3];
    static int[] baseDefense = new int[3];
    static int[] baseMagic = new int[3];
    int[] heroExp = new int[3];
    int[] heroNextExp = new int[3];
    public int[] bonusHp = new int[3];
    public int[] bonusMp = new int[3];
    public int[] bonusAgility = new int[3];
    public int[] bonusAttack = new int[3];
    public int[] bonusDefense = new int[3];
    public int[] bonusMagic = new int[3];
    static boolean night;
    boolean[] heroAlive = new boolean[3];
    public int battleTurn;
    public int effectHp;
    public int effectMp;
    public int effectAgility;
    public int effectAttack;
    public int effectDefense;
    public int enemyHp;
    public int enemyMp;
    public int enemyAgility;
    public int enemyPhysAttack;
    public int enemyPhysDefense;
    public int enemyMagicAttack;
    public int enemyMagicDefense;
    public int enemyPhysCrit;
    public int enemyMagicCrit;
    public int enemyLevel;
    public int buffHp;
    public int buffMp;
    public int buffAgility;
    public int buffPhysAttack;
    public int buffPhysDefense;
    public int buffMagicAttack;
    public int buffMagicDefense;
    public int buffTurns;
    public int gainHp;
    public int gainMp;
    public int gainAgility;
    public int gainPhysAttack;
    public int gainPhysDefense;
    public int gainMagicAttack;
    public int gainMagicDefense;
    public int gainPhysCrit;
    public int gainMagicCrit;
    public int equipHp;
    public int equipMp;
    public int equipAgility;
    public int equipPhysAttack;
    public int equipPhysDefense;
    public int equipMagicAttack;
    public int equipMagicDefense;
    public int shownDamage;
    public int shownHeal;
    public int shownCrit;
    public int shownMiss;
    public int targetIndex;
    public int targetCount;
    public int targetType;
    /**
     * Starts at -1, below every valid array index.
     */
    public int selectedSkill = -1;
    public int skillIndex = 0;
    public int skillOffset = 0;
    public String messageText;
    public boolean messageShown;
    public boolean inputLocked = false;
    public int[] effectTurnCounts;
    public int[] effectValues;
    Effect attackEffect;
    Effect hitEffect;
    public boolean menuOpen;
    public boolean dialogOpen;
    public int lastTop = 1;
    public int rowsPerPage = 9;
    public int menuCursor;
    public static String[] itemNames;
    public int rewardCount;
    boolean saved;
    /**
     * This is a blank final, so every constructor must assign it exactly once. The same holds for
     * slotX, slotY, slotOrder, offsetX and offsetY.
     */
    public final int displayWidth;
    /**
     * The initialiser of textColor reads these fields through the class name, so it compiles even
     * if placed above them. Placed there, it would read the default 0 for each and give 0. Keep
     * these four declared before textColor.
     */
    public static int textAlpha = 255;
    public static int textRed = 221;
    public static int textGreen = 168;
    public static int textBlue = 73;
    /**
     * Built once, when the class is initialised, from the four fields above. Changing textRed or
     * the others later does not update it. The sum wraps in int arithmetic: 255*16777216 overflows
     * to the top byte 0xFF, and 221*65536 + 168*256 + 73 = 0xDDA849, so the stored value is
     * 0xFFDDA849 (-2250679 as a signed int).
     */
    public static int textColor = GameCanvas.textAlpha * 16777216 + GameCanvas.textRed * 65536 + GameCanvas.textGreen * 256 + GameCanvas.textBlue;
    public int textOffset;
    static int[] SCORE_OFFSETS = {82, 61, 103, 83};
    static int[] TIME_OFFSETS = {37, 60, 59, 82};
    /**
     * ASCII code of '0'. Adding a digit 0..9 gives that digit's character code, e.g. 48 + 7 = 55
     * for '7'.
     */
    public static byte digitZero = 48;
    static byte[] gridDataA;
    static byte[] armData;
    static byte[] skillTableData;
    static byte rowStrideA = 24;
    static byte cellStride = 2;
    static byte blockSize = 16;
    static byte blockStride = 6;
    static final String[] infoTexts = {
        "\n        - 按键说明 -\n \n" +
        "移动：\n" +
        "    方向键 或 2,4,6,8\n\n" +
        "游戏菜单：\n" +
        "    右功能键\n\n" +
        "取消及增值服务：\n" +
        "    左功能键\n\n" +
        "确定：\n" +
        "    左功能键\n\n" +
        "对话和攻击敌人：\n" +
        "    数字键 5\n\n",

        "\n" +
        "制作人：张三\n\n" +
        "项目经理:DevTeam\n\n" +
        "策划:李四，王五\n\n" +
        "程序:DevTeam，王五\n\n" +
        "数值:DevTeam，王五\n\n" +
        "美术：赵六, 孙七,周八\n\n" +
        "测试：吴九，郑十\n\n",

        "\n版本号：2.0.0修正版\n示例工作室\nExampleSoft版权所有\nwww.game.example\n 游戏论坛：\nwww.game.example/nbbs\n手机论坛:\nwww.game.example"};
    static final String goldLabel = "金币";
    static final String honorLabel = "荣誉值";
    static final String savedMessage = "游戏已保存";
    static final String noSaveMessage = "没有存档";
    static final String noRecordMessage = "没有记录";
    static final String[] menuItems = {"新的历程", "旧的回忆", "游戏帮助", "制 作 群", "关于游戏", "退出游戏"};
    static final String[] menuTitles = {"装备", "道具", "技能", "主线", "系统"};
    static final String[] mainMenuItems = {"保存游戏", "继续上次", "官方论坛", "游戏设置", "退出游戏"};
    static final String[] categoryNames = {"武器", "头盔", "胸甲", "护手", "靴子", "项链", "戒指"};
    static final String[] colorLabels = {"透明：", "红：", "绿：", "蓝：", "音量：", "恢复默认值"};
    /**
     * Three entries, indexed 0..2.
     */
    static final String[] progressLabels = {"进度一", "进度二", "进度三"};
    /**
     * Index 0 is "no" and index 1 is "yes", so a 0/1 flag can index this array directly.
     */
    static final String[] yesNoNames = {"否", "是"};
    /**
     * Five entries, indexed 0..4.
     */
    static final String[] actionLabels = {"攻击", "魔法", "防御", "物品", "逃跑"};
    /**
     * The order is the reverse of yesNoNames: index 0 is "on" and index 1 is "off".
     */
    static final String[] toggleLabels = {"开", "关"};
    static final String noItemMessage = "没有任何物品";
    static final String noSkillMessage = "没有任何技能";
    static final String bombMessage = "该死！炸弹放光了！";
    static final String equipUseLabel = "装备使用";
    static final String successLabel = "成功";
    static final String failLabel = "失败";
    static final String levelRequirement = "等级要求：";
    static final String mpShortMessage = "法力不足，无法使用此技能！";
    static final String hpShortMessage = "生命不足，无法使用此技能！";
    static final String hpMpShortMessage = "生命不足或法力不足，无法使用此技能！";
    static final String expLabel = "经验：";
    static final String levelUpToLabel = "升级至：";
    static final String goldGainLabel = "得到金币：";
    static final String gainLabel = "得到：";
    static final String upgradeLabel = "提升";
    static final String loseLabel = "失去：";
    static final String colonLabel = "：";
    static final String masterLabel = "掌握：";
    static final String retreatFailMessage = "撤退失败！";
    static final String cannotRetreatMessage = "不能撤退";
    static final String battleLostMessage = "战斗失败";
    static final String[] shopHeaders = {"名称", "购买价", "出售价", "数量", "学习者", "购买成功", "已经拥有", "使用成功", "法力不够"};
    /**
     * The nine entries are in the same order as the single labels from hpLabel to magicCritLabel
     * and the gain fields from gainHp to gainMagicCrit. Keep all three in step.
     */
    static final String[] attributeNames = {"生命", "魔法", "敏捷", "物伤", "物防", "魔伤", "魔防", "物爆", "魔爆"};
    static final String hpLabel = "生命";
    static final String mpLabel = "魔法";
    static final String agilityLabel = "敏捷";
    static final String physAttackLabel = "物伤";
    static final String physDefenseLabel = "物防";
    static final String magicAttackLabel = "魔伤";
    static final String magicDefenseLabel = "魔防";
    static final String physCritLabel = "物爆";
    static final String magicCritLabel = "魔爆";
    static final String attributeLabel = "特属";
    static final String specialChanceLabel = "特属机率";
    static final String magicResourcePath = "/magie";
    static byte loadStep;
    private Thread thread;
    public static int tickCount;
    public static GameController controller;
    static final String[] skillNames = {"恢复术", "群体恢复", "血劫", "火雨术",
            "紫焰阵", "投斧", "圣光神箭", "火焰旋风",
            "小旋风", "大火球", "血雨术", "召魂术",
            "暗黑分身", "解毒术", "群体解毒", "清醒术",
            "群体清醒术", "加速", "群体加速", "物防",
            "群体物防", "物攻", "群体物攻", "魔防",
            "群体魔防", "魔攻", "群体魔攻", "守护祝福",
            "安神祝福", "守护之光", "光明之力",
            "圣光之理", "神圣之刃", "生命偷取",
            "黑暗盟约", "黑血之刃", "破釜沉舟",
            "死神之镰", "威慑", "怒吼", "破甲", "碎甲",
            "狂野之心", "破血狂攻", "狂啸魔斧",
            "群魔乱舞", "无双一击", "心灵震击",
            "誓死反噬", "残月暴杀", "睡眠术", "巫毒术",
            "降攻术", "魔法抑制", "迟缓", "腐蚀术",
            "魔法穿透"};

    // Resources
    static Image[] borderImages;
    static Image clockDigitsImage;
    static Image numberImage;
    static Image overlayImage;
    static Image hudImage;
    Image bgImage;
    Image menuBackground;//背景图像
    Image infoBackground;//背景
    Image tintImage;
    Image fontImage;
    Image logoImage;
    Image panelImage;
    Image splashImage;//背景
    Image backImage;
    Image backgroundImage;
    String backgroundPath;
    String mapImageName;
    int currentIndex;
    Image[] cursorImages;
    Image[][] frameImages;
    int frameCount;
    static ResourceLoader mapLoader;
    static ResourceLoader resourceLoader;
    static ResourceLoader cacheLoader;
    static byte cacheCount;
    static byte cacheSize = 20;
    /**
     * The array sizes are read from cacheSize through the class name. Declaring these arrays above
     * cacheSize would still compile but would create zero-length arrays, so the declaration order
     * matters.
     */
    static String[] cacheKeys = new String[GameCanvas.cacheSize];
    /**
     * This array runs parallel to cacheKeys, one row per key, 20 rows of length 1 each. Both
     * arrays are sized once, so changing cacheSize after class initialisation does not resize
     * them.
     */
    static Image[][] cacheImages = new Image[GameCanvas.cacheSize][1];
    /**
     * These direction codes are not in screen order (DOWN=1, LEFT=2, UP=3, RIGHT=4), so no code
     * may assume neighbouring values mean neighbouring directions. The codes 1..8 are all
     * distinct.
     */
    static final byte UP = 3;//方向
    static final byte DOWN = 1;
    static final byte LEFT = 2;
    static final byte RIGHT = 4;
    static final byte FIRE = 5;
    static final byte SPECIAL = 6;
    static final byte SKIP = 7;
    static final byte MENU = 8;

    /**
     * Colours here carry only RGB bits with a zero top byte, unlike textColor, which carries 0xFF
     * in its top byte.
     */
    static int c_red = 0x00ff0000;//红色
    static int c_white = 0x00ffffff;//白色
    static int c_black = 0x00000000;//黑色
    static int c_grey = 0x008f4700;
    /**
     * Starts at 0, the same value as c_black.
     */
    static int c_HighLight = 0;//高亮
    static int c_green = 0x0000ff00;//绿色

    /**
     * Each of these must fit in a signed byte (-128..127). A value of 128 or more would not
     * compile without a cast.
     */
    static final byte CODE_100 = 100;
    static final byte CODE_101 = 101;
    static final byte CODE_102 = 102;
    static final byte CODE_103 = 103;
    static final byte CODE_9 = 9;
    static final byte CODE_10 = 10;
    static final byte CODE_11 = 11;
    static final byte CODE_12 = 12;
    static final byte CODE_14 = 14;
    static final byte CODE_15 = 15;
    static final byte CODE_16 = 16;
    static final byte codeB = 18;
    static final byte CODE_19 = 19;
    static final byte CODE_20 = 20;
    static final byte CODE_21 = 21;
    static final byte CODE_22 = 22;
    static final byte CODE_23 = 23;
    static final byte CODE_24 = 24;
    static final byte CODE_25 = 25;
    static final byte CODE_26 = 26;
    static final byte CODE_75 = 75;
    static final byte CODE_76 = 76;
    static final byte CODE_77 = 77;
    static final byte capacity = 78;
    static final byte KEY_ACTION = 79;
    static final byte CODE_32 = 32;
    static final byte CODE_37 = 37;
    static final byte KEY_UP = 38;
    static final byte KEY_RIGHT = 39;
    static final byte CODE_40 = 40;
    byte guCaseH;
    byte selectedSlot2;
    byte actionType;
    byte attackType;
    boolean inBattle;
    boolean battleOver;
    Image shadowImage;
    Image[] bannerFrames;
    public final int[] slotX;
    public final int[] slotY;
    public final int[] slotOrder;
    int moveCooldown;
    public boolean pendingSwap;
    public int cursor;
    public boolean confirming;
    public int selectCount;
    static final byte CODE_51 = 51;
    static final byte CODE_52 = 52;
    static final byte CODE_53 = 53;
    static final byte KEY_LEFT = 54;
    static final byte CODE_55 = 55;
    static final byte CODE_57 = 57;
    static final byte CODE_58 = 58;
    static final byte CODE_59 = 59;
    static final byte CODE_60 = 60;
    static final byte KEY_DOWN = 61;
    static final byte CODE_62 = 62;
    static int animTick;
    boolean ended;
    boolean showingDamageNumbers;
    static boolean soundOn;
    boolean moving;
    boolean attackerIsEnemy;
    static boolean nightMode;
    boolean allySkillActive;
    boolean multiTarget;
    int baseDamage;
    int defenseValue;
    int attackPower;
    int defenseReduction2;
    int[] damageDealt;
    int[] hitTimes;
    int animationId;
    public int[] actorOrder;
    public int[] attackQueue;
    public int[] livingAllies;
    public int[] livingEnemies;
    public int actorOrderLast;
    public int attackCount;
    public int selectedIndex;
    public int actorIndex;
    public static int[] cooldowns;
    public int[] enemyCooldowns;
    public byte turnMode;
    public final int[] offsetX;
    public final int[] offsetY;
    public int anchorX;
    public int anchorY;
    public int offsetDx;
    public int offsetDy;
    public int effectX;
    public int effectY;
    public int fadeCounter;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public int hitCount;
    public int animationTime;
    public Vector animQueue;
    int[] enemyXs;
    int[] enemyYs;
    public boolean battleStarted;
    public int delayTicks;
    public boolean mobsPaused;
    public String[] rewardMessages;
    public String[] eventMessages;
    static final int DISPLAY_LINES = 30;
    public byte[][] itemPrices;
    public byte[] levelBytes;
    public boolean encountersEnabled;//暂停
    Image mapImage;
    static Unit player;
    static Vector actorList = new Vector(120);
    static Vector pendingEvents = new Vector(3);
    static Unit[] allyUnits;
    static Unit[] enemies;
    byte targetKind;
    public static int cameraX;
    public static int cameraY;
    String currentName;
    String[] prizeCatalogNames;
    int[] tileIds;
    byte[] mapBytes;
    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    int viewCols;
    int viewRows;
    static boolean bgmPlaying;//背景音乐播放
    static boolean helpShown;
    static boolean autoSaveOn;//自动保存
    static boolean isTest;
    static boolean demoMode;
    static boolean flagEvent;
    static boolean skipIntro;
    int waitTicks;
    boolean flipped;
    int scrollX2;
    int offsetX2;
    boolean blockedFlag;
    static Image[] effectImages = new Image[3];
    static Image sceneBackground;
    static Image[] sceneImages;
    int startRow;
    int activeEntityId;
    String musicName;
    int entityCounter;
    String playerName;
    String currentMapName;
    String bgName;
    int remaining;
    boolean autosaveDone;
    int lastX;
    int lastY;
    int animFrame;
    int spaceCount;
    int spawnW;
    int spawnH;
    byte heroClass;
    public static Random random = new Random();


	byte mode2;
	static int ITEM_LIMIT = 256;
	static int[] itemIds;
	static int[] itemCounts;
	public int zoneEntityId;
	public final int maxLevel;
	public int currentPage;

	static int[] xOffsets = { 82, 61, 103, 83 };
	static int[] yOffsets = { 37, 60, 59, 82 };

	static byte screenState;

	private Thread gameThread;
	public static int frameDelay;
	public static SoundPlayer gameSystem;
	static Image adImage;
	int menuChoice;
	byte subState;
	byte menuReturnState;
	byte selectedIndex2;
	byte returnState;
	volatile boolean running;

	public byte mode;

	public boolean battleMode;
	public boolean hasReward;
	static Vector partyList = new Vector(3);
	boolean canAct;
	String mapName;
	public static String[] itemDescriptions;
	public static String[] pieceNames;
	public static String[] pieceAliases;
	public static String[] loadedSkillNames;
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
	Menu systemMenu;
	Menu confirmMenu2;
	Menu battleCommandMenu;
	Menu commandMenu;
	Menu itemListMenu;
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
	int adImageOffsetY;
	int limitTime;
	int elapsedTime;
	final int startValue;
	int firstLineIndex;
	boolean clearBackground;
	int actionId;
	int actionStep;
	int actionSteps;
	int pendingShakeX;
	int pendingShakeY;
	int shakeStep;
	String overlayText;
	int encounterCount;

	public static final byte STATE_MAP = 3;
	public static final byte STATE_BATTLE = 4;
	public static final byte STATE_DIALOG = 5;
	private static int loadState;
	private static Vector dialogs;
	public static int lastChoice = 0;
	public static String[] scriptVarNames = { "s", "gs", "dialog", "lr", "say1", "cwz", "spr", "b1", "b2", "b3", "b4",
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
	 * Static initializers run in textual order, so scriptVarNames must stay declared above this
	 * line. Duplicate names still take their own row in scriptVarValues.
	 */
	public static int dataRows = scriptVarNames.length;
	public static int[] scriptVarValues = new int[dataRows];
	public static int phase;
	public static String defaultRecordName;
	public int startCol;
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
	public Image storyBuffer;
	public int lineChunk;
	public int charOffset;
	public int messageCount;
	public int scrollLine;
	public int shakeLimit;
	public int shakeCount;
	boolean ready;
	public int loadingLineCount;
	public int effectMode;
	public int effectCount;
	public Image[] animFrames;
	public boolean effectActive;
	public int effectStep;
	// settings record: [0] sound on, [2] volume, [3] sound flag
	public static byte[] barValues = new byte[4];
	public boolean particleStepEnabled;
	public int pace;
	public int encounterChance;
	public int encounterSteps;
	public int blinkCounter;
	public boolean disabled;
	public int menuIndex;
	public boolean autoTargeting;
	public boolean[] canStartTurn;
	public boolean[] defendFlags;
	boolean allMode;
	public boolean savedEncountersEnabled;
	public boolean fromRecord;
	public boolean needsInit;
	public static boolean sceneLoaded;
	public byte resumeMusicState;
	public byte animMode;
	public int animLevel;
	public int[] prizeCatalogItemIds;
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
		this.actorOrderLast = -1;
		this.attackCount = -1;
		this.selectedIndex = -1;
		this.actorIndex = -1;
		this.mode = 0;
		this.offsetX = new int[] { 0, 0, 0 };
		// Three rows 32 px apart, one for each index 0 to 2.
		this.offsetY = new int[] { -32, 0, 32 };
		this.fadeCounter = 0;

		this.animQueue = new Vector(20);
		this.enemyXs = new int[12];
		this.enemyYs = new int[12];
		this.battleMode = false;
		this.delayTicks = 0;
		this.hasReward = true;
		this.skillTable = new byte[3][30];
		this.skillCounts = new byte[3];
		this.encountersEnabled = false;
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
		this.particleStepEnabled = true;
		this.menuIndex = 0;
		this.defendFlags = new boolean[3];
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
		this.displayWidth = screenWidth;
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
				soundFlag = GameCanvas.barValues[3];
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
			this.menuReturnState = state;
			this.subState = state;
			this.resumeMusicState = state;
			this.showMainMenu();
			GameCanvas.gameSystem.stop();
		} else if (this.selectedIndex2 < 0) {
			this.returnState = GameCanvas.screenState;
			// 19 makes showNotify restart the fight music on return.
			this.resumeMusicState = 19;
			this.commandMenu = new Menu(null, new String[] {"继续游戏"}, 20, 100, 1, 1, 70);
			this.commandMenu.activate();
			this.canAct = false;
			GameCanvas.screenState = 38;
			GameCanvas.gameSystem.stop();
		}
	}

	protected void showNotify() {
		// Music restarts only for states 11 to 99, and resumeMusicState picks the track: 11 plays
		// background music, 19 plays fight music.
		if (GameCanvas.screenState > 10 && GameCanvas.screenState < 100) {
			if (this.resumeMusicState == 11) {
				this.playBackgroundMusic(this.backgroundMusicId);
			} else if (this.resumeMusicState == 19) {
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
			this.playBackgroundMusic(this.backgroundMusicId);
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
		GameCanvas.mapLoader = new ResourceLoader("/ma.pak");
		this.splashImage = this.loadImage("/8me8.i");
		GameCanvas.armData = GameCanvas.mapLoader.readFile("/g.arm");
		// entry counts are stored as big-endian 16-bit values at the start of each table
		GameCanvas.ITEM_LIMIT = ((GameCanvas.armData[0] << 8 | (GameCanvas.armData[1] & 0xFF)));
		GameCanvas.itemNames = new String[GameCanvas.ITEM_LIMIT];
		GameCanvas.itemDescriptions = new String[GameCanvas.ITEM_LIMIT];
		this.loadTextPair("/g.ars", GameCanvas.ITEM_LIMIT, GameCanvas.itemNames, GameCanvas.itemDescriptions);
		GameCanvas.itemCounts = new int[GameCanvas.ITEM_LIMIT];
		GameCanvas.itemIds = new int[GameCanvas.ITEM_LIMIT];
		GameCanvas.gridDataA = GameCanvas.mapLoader.readFile("/g.spr");
		final int spriteCount = GameCanvas.gridDataA[0] << 8 | (GameCanvas.gridDataA[1] & 0xFF);
		GameCanvas.pieceNames = new String[spriteCount];
		GameCanvas.pieceAliases = new String[spriteCount];
		this.loadTextPair("/g.sps", spriteCount, GameCanvas.pieceNames, GameCanvas.pieceAliases);
		GameCanvas.skillTableData = GameCanvas.mapLoader.readFile("/g.ski");
		final int skillCount = GameCanvas.skillTableData[0] << 8 | (GameCanvas.skillTableData[1] & 0xFF);
		GameCanvas.loadedSkillNames = new String[skillCount];
		GameCanvas.skillDescriptions = new String[skillCount];
		this.loadTextPair("/g.sks", skillCount, GameCanvas.loadedSkillNames, GameCanvas.skillDescriptions);
		this.repaint();
		// The player is only fetched once and is reused across screens.
		if (GameCanvas.gameSystem == null) {
			GameCanvas.gameSystem = SoundPlayer.getInstance();
		}
		GameCanvas.screenState = 103;
		this.zoneEntityId = -1;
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
		this.splashImage = null;
		System.gc();
		if (GameCanvas.gameSystem == null) {
			this.playBackgroundMusic(0);
		}
		this.menuBackground = this.loadImage("/me.i");
		try {
			// Splits the border image into 8x8 tiles. If loading fails, borderImages keeps its
			// previous value.
			GameCanvas.borderImages = splitFrames(Image.createImage("/r.i"), 8, 8, -1);
		} catch (IOException ex) {
		}
		this.loadMenu = new Menu(null, GameCanvas.menuItems, 0, 0, 6, 1, 76);
		this.loadMenu.scrollY = 10;
		// 旧的回忆 shows 没有存档 while no slot of "sm2_2" holds a game.
		if (!this.loadRecord(1, 0, "sm2_2") && !this.loadRecord(2, 0, "sm2_2") && !this.loadRecord(3, 0, "sm2_2")) {
			this.loadMenu.emptyIndex = 1;
		}
		this.menuChoice = 0;
		GameCanvas.screenState = 101;
		System.gc();
	}

	public void startGame(final boolean fromRecord, final int rowIndex) {
		// busy stays set and screenState stays -1 while the menu images are freed and co.pak is
		// opened.
		GameCanvas.busy = true;
		GameCanvas.screenState = -1;
		this.menuBackground = null;
		this.infoBackground = null;
		GameCanvas.adImage = null;
		this.fontImage = null;
		this.logoImage = null;
		this.panelImage = null;
		this.loadMenu = null;
		System.gc();
		GameCanvas.resourceLoader = new ResourceLoader("/co.pak");
		// Room for 90 dialog entries, which initPartyAndStart's look at the "sm2" store clears too.
		GameCanvas.dialogs = new Vector(90);
		if (fromRecord) {
			this.initPartyAndStart(fromRecord, rowIndex);
		} else {
			// New game: a full-screen overlay, then the main script starts in phase 3 and state
			// 10.
			this.frameTick = 0;
			this.storyBuffer = Image.createImage(screenWidth, screenHeight);
			loadScript(GameCanvas.resourceLoader, "/main.s");
			setPhase(3);
			GameCanvas.screenState = 10;
		}
		GameCanvas.busy = false;
	}


    String loadedPack;
    String pendingText;
    static final String[] scriptFiles = {
            "/b.s",
            "/a.s"
    };
    int[][] cache2 = new int[16][4];
    public int dayCount = -1;
    public int hourCount = 0;
    public String nextScript;
    ImageCache messageBox;
    ImageCache bottomLayer;
    public boolean ServiceMode;
    public int layerMode = 1;
    public int timerTicks;
    boolean tickTimerEnabled;
    public static int alpha = 255;
    public static int red = 221;
    public static int green = 168;
    public static int blue = 73;
    public static int color = (GameCanvas.alpha * 0x1000000) + (GameCanvas.red * 0x10000) + (GameCanvas.green * 256) + GameCanvas.blue;
    static byte[] saveData;
    static final String[] battleCommands = {
            "\u653b\u51fb",
            "\u9b54\u6cd5",
            "\u9632\u5fa1",
            "\u7269\u54c1",
            "\u9003\u8dd1"
    };
    static final String titleText = "\u9b54\u9632";
    static byte state;
    public static SoundPlayer display;
    static ResourceLoader mainLoader;
    static ResourceLoader scriptLoader;
    byte lastSubState;
    public int extraValue;
    public Vector effects;
    public boolean showingResult;
    public int resultTimer;
    static Vector followers = new Vector(3);
    static boolean scrolling;
    boolean autoAdvance;
    Menu menuObject3;
    Menu resultMenu;
    int cache;
    int waitDuration;
    int waitElapsed;
    boolean waiting;
    int scrollRemainingX;
    int scrollRemainingY;
    /**
     * One slot per entry of scriptVarNames. Indexes 118 and 252 are read below, so scriptVarNames needs at
     * least 253 entries.
     */
    public String[] scriptLines;
    public int[] scriptLineTimes;
    public int scriptLineIndex;
    public static byte[] soundSettings = new byte[4];
    public boolean enabled;
    public byte fireworkType;
    public int fireworkAlpha;
    Menu fireworkMenu;

    /**
     * While running is set, each pass of the outer loop is one frame, padded to frameDelay
     * milliseconds by the wait at the bottom.
     */
    public void run() {
        while (true) {
            if (running) {
                // ServiceMode is set to false before the message box draws and to true before the
                // overlay draws. The overlay draws only in layerMode 2.
                if (particleStepEnabled) {
                    if (messageBox != null) {
                        ServiceMode = false;
                        messageBox.draw();
                    }
                    if (layerMode == 2 && bottomLayer != null) {
                        ServiceMode = true;
                        bottomLayer.drawOverlay();
                    }
                }

                // Taken after the particle-layer steps, so those steps are not counted against the
                // frame budget.
                long timeStart = System.currentTimeMillis();
                if (screenState >= -1 && screenState < 100) {
                    frameCount++;
                    advanceScript();
                    frameTick++;
                    if (tickTimerEnabled) {
                        timerTicks++;
                    }
                    switch (screenState) {
                        case 10:
                            // A script line fires only when frameTick equals its time exactly.
                            // Times must therefore be positive and strictly increasing. If two
                            // lines share a time, the second is never reached.
                            if (frameTick > 0 && lineIndex < commandLabels.length) {
                                if (frameTick == lineTimes[lineIndex]) {
                                    onResourceLoaded(commandLabels[lineIndex], resourceLoader);
                                    lineIndex++;
                                    messageCount = 0;
                                    scrollLine = 0;
                                }
                            } else if (frameTick > lineTimes[commandLabels.length - 1] + 15 && lineIndex >= commandLabels.length) {
                                lineIndex = 0;
                                messageCount = 0;
                                scrollLine = 0;
                                splashImage = null;
                                storyBuffer = null;
                                hasMessage = false;
                                scrolling = true;
                                System.gc();
                                if (skipIntro == true) {
                                    scrolling = false;
                                    leaveScene(0);
                                } else {
                                    initPartyAndStart(false, 1);
                                }
                            }
                            break;
                        case 11:
                            // Loads the pack only while none is loaded. The phase is set again
                            // only if loading produced a pack.
                            if (loadedPack == null && phase == 5) {
                                loadScript(new ResourceLoader("/qd.pak"), "/qd.s");
                                if (loadedPack != null) {
                                    setPhase(5);
                                }
                            }

                            if (actionPending == true) {
                                // The post-increment lets actionSteps + 1 steps run. With
                                // actionStep starting at 0 and actionSteps at 3, four frames move,
                                // and the fifth ends the action.
                                if (actionStep++ <= actionSteps) {
                                    // Target 0 is the player. Any other value is an id looked up
                                    // with findEntityById.
                                    if (targetIndex == 0) {
                                        movePlayer(actionId);
                                    } else {
                                        Unit target = findEntityById(targetIndex);
                                        target.setDirection(actionId);
                                        moveUnit(target, target.direction);
                                    }
                                } else {
                                    encountersEnabled = savedEncountersEnabled;
                                    actionPending = false;
                                    phase = 3;
                                    // Marks that no target is pending once the action ends.
                                    targetIndex = -1;
                                }
                            } else {
                                updateUnitState(player);
                            }

                            // Runs the second script on every frame while both flags stay
                            // positive.
                            if (scriptVarValues[118] > 0) {
                                if (scriptVarValues[252] > 0) {
                                    loadScript(mapLoader, scriptFiles[1]);
                                }
                            }

                            // Index 0 of enemies is skipped.
                            for (int i = 1; i < actorList.size(); i++) {
                                Unit le = (Unit) actorList.elementAt(i);
                                if (le.moveInterval > 0) {
                                    // Wandering entities update only on even frames.
                                    if (frameCount % 2 == 0) {
                                        byte savedDirection = le.direction;
                                        le.turnTo(savedDirection);
                                        // Every direction in the list that passes trySpriteMove
                                        // takes a step, so an entity can step more than once in a
                                        // frame. The original facing is restored afterwards.
                                        for (int j = 0; j < le.directions.length; j++) {
                                            le.turnTo(le.directions[j]);
                                            if (trySpriteMove(le) == true) {
                                                le.moving = true;
                                                moveUnit(le, le.direction);
                                                if (phase == 5 && subState == 12) {
                                                    activeEntityId = -1;
                                                    subState = 11;
                                                }
                                                le.moving = false;
                                            }
                                        }
                                        le.setDirection(savedDirection);
                                        le.moveCounter++;
                                        le.animFrame++;
                                        // With moveInterval 3, the counter resets on every fourth
                                        // update. Because updates happen on even frames only, that
                                        // is every eighth frame.
                                        if (le.moveCounter > le.moveInterval) {
                                            le.moveCounter = 0;
                                            le.turnTo(savedDirection);
                                        }
                                    }
                                }
                                if (le.inactive) {
                                    continue;
                                }

                                if (le.moving && le.life > 0) {
                                    if (le.inactive) {
                                        continue;
                                    }
                                    randomTurn(le, 10);
                                    updateRole(le);
                                }
                            }


                            // Follower n reads history row n*4: follower 1 uses row 4, follower 2
                            // row 8 and follower 3 row 12. moveHistory has 16 rows, so only three
                            // followers after index 0 fit.
                            int followerNum = 1;
                            for (int member = 1; member < partyList.size(); member++) {
                                Unit follower = (Unit) partyList.elementAt(member);
                                follower.posX = moveHistory[(followerNum) * 4][0];
                                follower.posY = moveHistory[(followerNum) * 4][1];
                                follower.direction = (byte) moveHistory[(followerNum) * 4][2];
                                // While the player or the follower is in state 5, or the player is
                                // mounted, both the recorded and previous action become 0. No
                                // animation change fires then.
                                if (player.state == 5 || follower.state == 5 || player.mounted) {
                                    moveHistory[(followerNum) * 4][3] = 0;
                                    follower.prevMoveMode = 0;
                                }

                                follower.moveMode = (byte) moveHistory[(followerNum) * 4][3];
                                if (follower.moveMode != follower.prevMoveMode) {
                                    setVariable("SwR" + member, follower.moveMode);
                                    if (member == partyList.size() - 1 && follower.moveMode < 3) {
                                    }
                                    follower.updateAnimation(1);
                                }

                                follower.drawX = follower.posX;
                                follower.drawY = follower.posY;

                                // The 4-pixel left shift for unmounted followers applies only when
                                // facingMode is 2.
                                int shiftX = 0;
                                if (!follower.mounted) {
                                    shiftX += 4;
                                }

                                if (follower.facingMode == 2) {
                                    follower.drawX = follower.posX - shiftX;
                                    follower.drawY = follower.posY;
                                }

                                // Followers always show the player's animation frame.
                                follower.animFrame = player.animFrame;

                                followerNum++;
                            }

                            // dayCount -1 disables the countdown. Each dayCount unit lasts 600
                            // frames, and the script loads on frame dayCount*600 + hourCount + 1.
                            // dayCount 2 with hourCount 0 fires on frame 1201.
                            if (dayCount != -1) {
                                if (hourCount == 0 && dayCount == 0) {
                                    dayCount = -1;
                                    hourCount = 0;
                                    scrollOffset = 0;

                                    setVariable("time1", 0);
                                    loadScript(mapLoader, nextScript);
                                } else {
                                    hourCount--;
                                    if (hourCount < 0) {
                                        dayCount--;
                                        hourCount = 599;
                                    }

                                }

                            }

                            break;
                        case 12:
                            // The compare uses the value before the increment, so adImageOffsetY cycles 0,
                            // 1, 2, 3, 4, 0.
                            if (adImageOffsetY++ > 3) {
                                adImageOffsetY = 0;
                            }
                            break;
                        case 14:
                            // Waiting time is counted as frameDelay per frame, not by the clock. A
                            // waitDuration of 0 or less never ends the wait here.
                            elapsedTime += frameDelay;
                            if (limitTime > 0 && elapsedTime >= limitTime) {
                                waiting = false;
                                elapsedTime = 0;
                                messageMenu = null;
                                System.gc();
                                setPhase(3);
                                screenState = 11;
                                // subState 16 resumes state 16 with a reset action menu instead of
                                // gameplay state 11.
                                if (subState == 16) {
                                    screenState = subState;
                                    battleMenu.reset();
                                }
                            }
                            break;
                        case 15:
                            // The camera moves against the remaining distance by scrollStep per
                            // frame. Each remaining distance must be a multiple of scrollStep to
                            // reach exactly zero and end the scroll.
                            if (scrollRemainingX > 0) {
                                scrollRemainingX -= scrollStep;
                                cameraX -= scrollStep;
                            }
                            if (scrollRemainingX < 0) {
                                scrollRemainingX += scrollStep;
                                cameraX += scrollStep;
                            }
                            if (scrollRemainingY > 0) {
                                scrollRemainingY -= scrollStep;
                                cameraY -= scrollStep;
                            }
                            if (scrollRemainingY < 0) {
                                scrollRemainingY += scrollStep;
                                cameraY += scrollStep;
                            }
                            if (scrollRemainingX == 0 && scrollRemainingY == 0) {
                                scrolling = false;
                                setPhase(3);
                                screenState = 11;
                            }
                            break;
                        case 40:
                            if (animMode == 3) {
                                commandMenuA.spawn(6);
                            } else if (animMode == 2) {
                                if (animLevel > 0) {
                                    // animLevel must stay between 1 and 10 so the divisor
                                    // stays between 10 and 1. At 10 a spawn happens every frame;
                                    // at 1, every tenth frame.
                                    if (frameTick % (11 - animLevel) == 0) {
                                        commandMenuA.spawn(6);
                                        // Values 51 to 99 of the 0 to 99 range pass, so roughly
                                        // half of the spawns lower animLevel.
                                        if (Math.abs(random.nextInt()) % 100 > 50) {
                                            animLevel--;
                                        }
                                    }
                                } else {
                                    animLevel = 0;
                                    animMode = 1;
                                }
                            }
                            break;
                        case 39:
                            // frameTick gets a second increment here, so it advances by two per
                            // frame in this state.
                            frameTick++;
                            if (messageCount % 10 == 0) {
                                // Outside 11 to 30 the timer only counts down. Inside that range
                                // each value also picks the effect frame.
                                // findEntityById(zoneEntityId) must keep returning the same entity.
                                if (findEntityById(zoneEntityId).effectTimer > 30 || findEntityById(zoneEntityId).effectTimer <= 10) {
                                    findEntityById(zoneEntityId).effectTimer--;
                                } else {
                                    switch (findEntityById(zoneEntityId).effectTimer) {
                                        case 11:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 3;
                                            break;
                                        case 12:
                                        case 13:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 2;
                                            break;
                                        case 14:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 1;
                                            break;
                                        case 15:
                                        case 16:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 2;
                                            break;
                                        case 17:
                                        case 18:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 1;
                                            break;
                                        case 19:
                                        case 20:
                                        case 21:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 2;
                                            break;
                                        case 22:
                                        case 23:
                                        case 24:
                                        case 25:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 1;
                                            break;
                                        case 26:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 0;
                                            break;
                                        case 27:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 1;
                                            break;
                                        case 28:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 0;
                                            break;
                                        case 29:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 1;
                                            break;
                                        case 30:
                                            findEntityById(zoneEntityId).effectTimer--;
                                            findEntityById(zoneEntityId).effectFrame = 0;
                                            break;
                                    }
                                }
                            }
                    }
                    for (int i = 0; i < animQueue.size(); i++) {
                        if (((ImageCache) animQueue.elementAt(i)).finished) {
                            animQueue.removeElementAt(i--);
                        } else {
                            ((ImageCache) animQueue.elementAt(i)).update();
                        }
                    }

                    // State 9 is excluded from automatic advance. Manual mode refreshes the screen
                    // instead.
                    if (autoAdvance == true && screenState != 9) {
                        advance();
                    }
                    if (autoAdvance == false) {
                        refreshScreen();
                    }
                    // resultTimer falls by one per frame. With both rewards and events, rewards
                    // show at 100 and events at 50. Otherwise rewards, or the failure text when
                    // there is no reward, show at 50. At 0 the screen switches.
                    if (battleMode) {
                        updateResult();
                        if (hasReward) {
                            if (eventMessages != null) {
                                if (delayTicks == 100) {
                                    dialogPanel = createMenu(rewardMessages);
                                } else if (delayTicks == 50) {
                                    dialogPanel = createMenu(eventMessages);
                                }
                            } else if (delayTicks == 50) {
                                dialogPanel = createMenu(rewardMessages);
                            }
                        } else if (delayTicks == 50) {
                            dialogPanel = createMenu(new String[] {"\u6218\u6597\u5931\u8d25"});
                        }
                        if (delayTicks == 0) {
                            runState(57);
                        }
                        delayTicks--;
                    }
                } else {
                    switch (screenState) {
                        case 100:
                            frameTick++;
                            // The menu is built once, on the 25th frame of state 100.
                            if (frameTick == 25) {
                                initMenu();
                            }
                            repaint();
                            break;
                        case 101:
                            frameTick++;
                            repaint();
                            break;
                        case 102:
                            optionMenu.update();
                            repaint();
                    }
                }

                // The selected cheat row picks the channel to adjust. Color channels are clamped
                // to 0 to 255.
                if (effectActive) {
                    switch (cheatMenu.selectedIndex) {
                        case 0:
                            windowAlpha += effectStep;
                            if (windowAlpha > 255) {
                                windowAlpha = 255;
                            }
                            if (windowAlpha < 0) {
                                windowAlpha = 0;
                            }
                            break;

                        case 1:
                            windowRed += effectStep;
                            if (windowRed > 255) {
                                windowRed = 255;
                            }
                            if (windowRed < 0) {
                                windowRed = 0;
                            }
                            break;

                        case 2:
                            windowGreen += effectStep;
                            if (windowGreen > 255) {
                                windowGreen = 255;
                            }
                            if (windowGreen < 0) {
                                windowGreen = 0;
                            }
                            break;

                        case 3:
                            windowBlue += effectStep;
                            if (windowBlue > 255) {
                                windowBlue = 255;
                            }
                            if (windowBlue < 0) {
                                windowBlue = 0;
                            }
                            break;

                        case 4:
                            // Integer halving means a step of 1 changes nothing and a step of 5
                            // adds 2. Volume is clamped to 0 to 100.
                            barValues[2] += effectStep / 2;
                            if (barValues[2] > 100) {
                                barValues[2] = 100;
                            }
                            if (barValues[2] < 0) {
                                barValues[2] = 0;
                            }
                            // Reaching volume 0 while sound is on turns sound off. Any change
                            // while sound is off turns it back on before the volume is applied.
                            if (barValues[0] == 1 && barValues[2] == 0) {
                                setSoundOption(false);
                            } else if (barValues[0] == 0) {
                                setSoundOption(true);
                            } else {
                                gameSystem.setVolume(barValues[2]);
                            }
                            break;
                    }
                    windowColor = (windowAlpha * 0x1000000) + (windowRed * 0x10000) + (windowGreen * 256) + windowBlue;
                }
                // Yields the thread until frameDelay milliseconds have passed since timeStart.
                do {
                    if (System.currentTimeMillis() - timeStart < frameDelay) {
                        Thread.yield();
                    } else {
                        break;
                    }
                }
                while (true);
            }
        }
    }

    /**
     * Ids 167 to 178 are granted as one reward with the whole count. Any other id grants count
     * consecutive ids once each: startId 100 with count 3 gives 100, 101 and 102.
     */
    private void finishStage(int startId, int count) {
        gridData = null;
        choiceTexts = null;
        commandMenuA = null;
        screenState = 11;
        if (startId >= 167 && startId <= 178) {
            grantItem(startId, false, count);
        } else {
            for (int i = 0; i < count; i++) {
                grantItem(startId + i, false, 1);
            }
        }

        showMessage("\u606D\u559C\u4E2D\u5956", 0);
        setPhase(3);
    }

    /**
     * Sum of per-character widths. An empty string gives 0.
     */
    public static int measureWidth(String text, Font font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }

        return width;
    }

    /**
     * Anchored at the top-left corner of x, y.
     */
    public static void drawColoredText(Graphics g, String text, int x, int y, int width, int color) {
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cuts a line when the running width reaches i pixels or at a newline. The newline goes into
     * neither piece. Uses the shared font field.
     */
    public static String[] wrapText(String s, int i) {
        int j = 0;
        int k = 0;
        int l = 0;
        Vector vector = new Vector(90);

        for (int pos = 0; pos < s.length(); pos++) {
            l += font.charWidth(s.charAt(pos));
            if (l >= i || s.charAt(pos) == '\n') {
                k = pos;

                vector.addElement(new String(s.substring(j, k)));
                j = pos;
                if (s.charAt(pos) == '\n') {
                    j++;
                }

                // The character at the cut starts the next line, unless it is the newline.
                l = j > pos ? 0 : font.charWidth(s.charAt(pos));
            }
        }

        // Appends the text after the last cut. An empty string yields an empty array.
        if (k < s.length()) {
            if (s.charAt(k) == '\n') {
                k++;
            }
            vector.addElement(new String(s.substring(k, s.length())));
        }

        String as[] = new String[vector.size()];
        for (int idx = 0; idx < vector.size(); idx++) {
            as[idx] = (String) vector.elementAt(idx);
        }

        return as;
    }


    int saveSlot;
    long lastTick;
    String inputText;
    int goldMultiplier = 1;
    int gold;
    /**
     * 16 rows of 4 shorts. The sm2_2 layout stores them row by row as 64 shorts after the
     * character blocks.
     */
    int[][] moveHistory = new int[16][4];
    byte equipListIndex;
    /**
     * Three characters by seven equipment entries. A value of -1 means the entry is empty and its
     * equipNames entry stays null.
     */
    int[][] equipItems = new int[3][7];
    int[][] previewEquipItems = new int[3][7];
    int[] memberExp = new int[3];
    int[] lastLevelExp = new int[3];
    int[] attack2 = new int[3];
    int[] hp = new int[3];
    int[] memberLevel = new int[3];
    static int[] currentHp = new int[3];
    static int[] maxHp = new int[3];
    static int[] mp = new int[3];
    static int[] maxMp = new int[3];
    static int[] speed = new int[3];
    static int[] magic = new int[3];
    int[] attack = new int[3];
    int[] physDefense = new int[3];
    public int[] critRate = new int[3];
    public int[] magicCritRate = new int[3];
    public int[] magicPower = new int[3];
    public int[] magicDefense = new int[3];
    public int[] resistBonus = new int[3];
    public int[] rangeBonus = new int[3];
    public int tileTypeRoadF;
    static final String emptyMessage="\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";

    String tipText;

    Image background;
    static int currentAction;
    String displayText;
    int spawnX;
    int spawnY;
    //all events flag
    public static int flagCount = scriptVarNames.length;
    /**
     * Sized from scriptVarNames so that saveGame's flagCount loop writes every entry and a reload can
     * restore all of them.
     */

    /**
     * Resets party and item state, then either restores a "sm2_2" record (when fromRecord is set)
     * or builds a new game or an "sm2" continue game and runs a start script.
     */
    public void initPartyAndStart(boolean fromRecord, int recordIndex) {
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
                this.previewEquipItems[idx][sub] = -1;
                equipNames[idx][sub] = null;
            }
            this.honor[idx] = 0;
            this.honorRank[idx] = 0;
            gold = 0;
            this.memberExp[idx] = 0;
            this.lastLevelExp[idx] = 0;
            // Experience is set to 1 here, so on the new-game path the "< 13" checks below always
            // pass.
            this.memberLevel[idx] = 1;
            this.defendFlags[idx] = false;
            // Base stats come from columns 2 to 14 of this character's row, and column 6 is not
            // read.
            currentHp[idx] = readGridC(idx, 2);
            maxHp[idx] = currentHp[idx];
            mp[idx] = readGridC(idx, 3);
            maxMp[idx] = mp[idx];
            speed[idx] = readGridC(idx, 4);
            magic[idx] = readGridC(idx, 5);
            this.attack[idx] = readGridC(idx, 7);
            this.physDefense[idx] = readGridC(idx, 8);
            this.magicPower[idx] = readGridC(idx, 9);
            this.magicDefense[idx] = readGridC(idx, 10);
            this.critRate[idx] = readGridC(idx, 11);
            this.magicCritRate[idx] = readGridC(idx, 12);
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
        initGame();
        // This path reads "sm2_2" and returns without running either start script.
        if (fromRecord) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("sm2_2", true);
                // An empty store only sets phase 3 and closes it.
                if (store.getNumRecords() > 0) {
                    // Phase is 5 while the record is read and is set to 3 only after every field
                    // has been read.
                    phase = 5;
                    dialogs.removeAllElements();
                    loadingLineCount = 0;
                    System.gc();
                    this.displayText = " ";
                    refreshScreen();
                    // Record IDs in RMS start at 1. saveGame fills IDs 1 to 3.
                    DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordIndex)));
                    // The count is what saveGame wrote as flagCount. A larger count would index
                    // past scriptVarValues.
                    short count = dataIn.readShort();
                    for (int idx = 0; idx < count; idx++) {
                        scriptVarValues[idx] = dataIn.readInt();
                    }
                    // A nonzero flag 119 raises goldMultiplier to 2 for this session.
                    if (scriptVarValues[119] != 0) {
                        this.goldMultiplier = 2;
                    }
                    cameraX = dataIn.readShort();
                    cameraY = dataIn.readShort();
                    player.posX = dataIn.readShort();
                    player.posY = dataIn.readShort();
                    player.screenX = dataIn.readShort();
                    player.screenY = dataIn.readShort();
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
                    player.moveMode = dataIn.readByte();
                    player.flying = dataIn.readBoolean();
                    this.savedCameraX = cameraX;
                    this.savedCameraY = cameraY;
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
                    if (player.isLarge && player.moveMode == 2) {
                        if (player.moveMode == 2) {
                            player.images = loadImages(null, new StringBuffer().append("/useplay").append("/r0Waterzzz.i").toString(), player.imageWidth, player.imageHeight);
                        }
                    }
                    // Flying replaces every earlier choice with a 40x40 sprite.
                    if (player.flying) {
                        player.images = loadImages(null, new StringBuffer().append("/useplay").append("/fly.i").toString(), 40, 40);
                    }
                    this.gameTitle = dataIn.readUTF();
                    // The length prefix is one byte read as signed. saveGame writes it from the
                    // length of getBytes() and then writes getBytes().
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
                            this.skillTable[idx][sub] = dataIn.readByte();
                        }
                        this.skillCounts[idx] = dataIn.readByte();
                        for (int sub = 0; sub < 7; sub++) {
                            this.equipItems[idx][sub] = dataIn.readInt();
                            this.previewEquipItems[idx][sub] = dataIn.readInt();
                            // Names are looked up by id, so every stored id other than -1 must be
                            // a valid index into itemNames.
                            if (this.equipItems[idx][sub] != -1) {
                                equipNames[idx][sub] = itemNames[this.equipItems[idx][sub]];
                            }
                        }
                        this.honor[idx] = dataIn.readInt();
                        this.honorRank[idx] = dataIn.readInt();
                        this.critRate[idx] = dataIn.readInt();
                        this.magicCritRate[idx] = dataIn.readInt();
                        this.magicPower[idx] = dataIn.readInt();
                        this.magicDefense[idx] = dataIn.readInt();
                        this.resistBonus[idx] = dataIn.readInt();
                        this.rangeBonus[idx] = dataIn.readInt();
                        this.memberExp[idx] = dataIn.readInt();
                        this.lastLevelExp[idx] = dataIn.readInt();
                        this.memberLevel[idx] = dataIn.readByte();
                        currentHp[idx] = dataIn.readInt();
                        maxHp[idx] = dataIn.readInt();
                        mp[idx] = dataIn.readInt();
                        maxMp[idx] = dataIn.readInt();
                        speed[idx] = dataIn.readInt();
                        magic[idx] = dataIn.readInt();
                        this.attack[idx] = dataIn.readInt();
                        this.physDefense[idx] = dataIn.readInt();
                    }
                    for (int idx = 0; idx < 16; idx++) {
                        for (int sub = 0; sub < 4; sub++) {
                            this.moveHistory[idx][sub] = dataIn.readShort();
                        }
                    }
                    // The spawn rectangle and heroClass start out as the restored player position,
                    // size and direction.
                    this.spawnX = player.posX;
                    this.spawnY = player.posY;
                    this.savedScreenX = player.screenX;
                    this.savedScreenY = player.screenY;
                    this.savedFacing = player.direction;
                    scriptPos = 0;
                    dialogs.addElement(new StringBuffer().append("M").append(this.playerName).toString());
                    dialogs.addElement(new StringBuffer().append("6").append(sceneTag).toString());
                    dataIn.close();
                    store.closeRecordStore();
                    System.gc();
                    phase = 3;
                    return;
                }
                phase = 3;
                store.closeRecordStore();
                return;
            } catch (Exception ex) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
                return;
            }
        }
        // New game: every itemPrices and levelBytes entry is set to -1, each character is levelled
        // up, and the fixed starting equipment is applied.
        if (!loaded) {
            for (int idx = 0; idx < 3; idx++) {
                for (int sub = 0; sub < 30; sub++) {
                    this.skillTable[idx][sub] = -1;
                }
                this.skillCounts[idx] = -1;
            }
            // Experience was set to 1 above, so each character always receives 13 levelUpUnit
            // calls here.
            if (this.memberLevel[0] < 13) {
                for (int idx = 0; idx < 13; idx++) {
                    levelUpUnit(0);
                }
            }
            if (this.memberLevel[1] < 13) {
                for (int idx = 0; idx < 13; idx++) {
                    levelUpUnit(1);
                }
            }
            if (this.memberLevel[2] < 13) {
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
            loadScript(resourceLoader, "/start.s");
        } else {
            loadScript(resourceLoader, "/start1.s");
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
            dialogs.removeAllElements();
            loadingLineCount = 0;
            System.gc();
            this.displayText = " ";
            refreshScreen();
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(saveSlot)));
            short count = dataIn.readShort();
            for (int i = 0; i < count; i++) {
                scriptVarValues[i] = dataIn.readInt();
            }
            // Flag 119 is cleared, so records from this store never raise goldMultiplier.
            if (scriptVarValues[119] != 0) {
                scriptVarValues[119] = 0;
            }
            cameraX = dataIn.readShort();
            cameraY = dataIn.readShort();
            player.posX = dataIn.readShort();
            player.posY = dataIn.readShort();
            player.screenX = dataIn.readShort();
            player.screenY = dataIn.readShort();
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
            byte[] mapNameBytes = new byte[dataIn.readByte()];
            dataIn.read(mapNameBytes);
            gold = dataIn.readInt();
            // Gold read from this store is capped at 10000.
            if (gold > 10000) {
                gold = 10000;
            }
            this.actionCount = dataIn.readInt();
            // Exactly 250 ints are read. The 19 entries from 160 to 178 are discarded and keep the
            // caller's values, which initPartyAndStart has just set to 0.
            for (int i = 0; i < 250; i++) {
                if (i >= 160 && i <= 178) {
                    dataIn.readInt();
                } else {
                    itemCounts[i] = dataIn.readInt();
                }
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 30; j++) {
                    this.skillTable[i][j] = dataIn.readByte();
                }
                this.skillCounts[i] = dataIn.readByte();
                for (int j = 0; j < 7; j++) {
                    this.equipItems[i][j] = dataIn.readInt();
                    this.previewEquipItems[i][j] = dataIn.readInt();
                    if (this.equipItems[i][j] != -1) {
                        equipNames[i][j] = itemNames[this.equipItems[i][j]];
                    }
                }
                // All seven entries are passed to addItemBonus, including those whose id is -1.
                for (int j = 0; j < 7; j++) {
                    addItemBonus(i, this.equipItems[i][j], j, 1);
                }
                this.honor[i] = dataIn.readInt();
                // The stored value is read and then replaced with 20.
                this.honor[i] = 20;
                this.honorRank[i] = dataIn.readInt();
                int hitBonusValue = dataIn.readInt();
                int dodgeBonusValue = dataIn.readInt();
                int attack3Value = dataIn.readInt();
                int agilityValue = dataIn.readInt();
                int resistValue = dataIn.readInt();
                int rangeValue = dataIn.readInt();
                // The stored memberExp is skipped, and it is set to 0 below.
                dataIn.readInt();
                int hpMaxValue = dataIn.readInt();
                this.memberLevel[i] = dataIn.readByte();
                // A stored memberLevel above 16 is reset. For example, a stored value of 20 becomes
                // 0 followed by 16 levelUpUnit calls. The eight stat ints are then read and
                // dropped so the stream stays aligned, and the earlier bonus values are not
                // applied.
                if (this.memberLevel[i] > 16) {
                    this.memberLevel[i] = 0;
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
                    this.critRate[i] = hitBonusValue;
                    this.magicCritRate[i] = dodgeBonusValue;
                    this.magicPower[i] = attack3Value;
                    this.magicDefense[i] = agilityValue;
                    this.resistBonus[i] = resistValue;
                    this.rangeBonus[i] = rangeValue;
                    this.memberExp[i] = 0;
                    this.lastLevelExp[i] = hpMaxValue;
                    currentHp[i] = dataIn.readInt();
                    maxHp[i] = dataIn.readInt();
                    mp[i] = dataIn.readInt();
                    maxMp[i] = dataIn.readInt();
                    speed[i] = dataIn.readInt();
                    magic[i] = dataIn.readInt();
                    this.attack[i] = dataIn.readInt();
                    this.physDefense[i] = dataIn.readInt();
                }
                // Fills column i of moveHistory with 16 shorts, so only columns 0 to 2 come from
                // this layout.
                for (int j = 0; j < 16; j++) {
                    this.moveHistory[j][i] = dataIn.readShort();
                }
            }
            scriptPos = 0;
            dataIn.close();
            store.closeRecordStore();
            System.gc();
            phase = 3;
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the full sm2_2 layout into record slot (1 to 3) of "sm2_2" when variant is 0, or of
     * "sm2_2e" otherwise. The reader in initPartyAndStart expects exactly this field order.
     */
    public void saveGame(int slot, int variant) {
        RecordStore targetStore = null;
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
                dataOut.writeInt(scriptVarValues[i]);
            }
            dataOut.writeShort(cameraX);
            dataOut.writeShort(cameraY);
            dataOut.writeShort(player.posX);
            dataOut.writeShort(player.posY);
            dataOut.writeShort(player.screenX);
            dataOut.writeShort(player.screenY);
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
            // kind and isFlying exist only in this layout. initPartyAndStart reads them, and loadGame's
            // layout has no such fields.
            dataOut.writeByte(player.moveMode);
            dataOut.writeBoolean(player.flying);
            dataOut.writeUTF(this.gameTitle);
            // The length prefix is one byte taken from the byte count, and the reader allocates
            // exactly that many bytes for the name.
            dataOut.writeByte(this.playerName.getBytes().length);
            dataOut.write(this.playerName.getBytes());
            dataOut.writeByte(this.currentName.getBytes().length);
            dataOut.write(this.currentName.getBytes());
            dataOut.writeInt(gold);
            dataOut.writeInt(this.actionCount);
            for (int i = 0; i < itemCounts.length; i++) {
                dataOut.writeInt(itemCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 30; j++) {
                    dataOut.writeByte(this.skillTable[i][j]);
                }
                dataOut.writeByte(this.skillCounts[i]);
                for (int j = 0; j < 7; j++) {
                    dataOut.writeInt(this.equipItems[i][j]);
                    dataOut.writeInt(this.previewEquipItems[i][j]);
                }
                dataOut.writeInt(this.honor[i]);
                dataOut.writeInt(this.honorRank[i]);
                dataOut.writeInt(this.critRate[i]);
                dataOut.writeInt(this.magicCritRate[i]);
                dataOut.writeInt(this.magicPower[i]);
                dataOut.writeInt(this.magicDefense[i]);
                dataOut.writeInt(this.resistBonus[i]);
                dataOut.writeInt(this.rangeBonus[i]);
                dataOut.writeInt(this.memberExp[i]);
                dataOut.writeInt(this.lastLevelExp[i]);
                dataOut.writeByte(this.memberLevel[i]);
                dataOut.writeInt(currentHp[i]);
                dataOut.writeInt(maxHp[i]);
                dataOut.writeInt(mp[i]);
                dataOut.writeInt(maxMp[i]);
                dataOut.writeInt(speed[i]);
                dataOut.writeInt(magic[i]);
                dataOut.writeInt(this.attack[i]);
                dataOut.writeInt(this.physDefense[i]);
            }
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 4; j++) {
                    dataOut.writeShort(this.moveHistory[i][j]);
                }
            }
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
            // The message and the autosave flag are set only once the write has gone through.
            showMessage("游戏已保存",0);
            autosaveDone=true;
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                targetStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }




	String mapFile;
	int tileSheetColumns;
	public boolean altMode = false;
	public boolean cacheEnabled;
	static byte[] clearActionTextBytes;
	static int defaultColor = 9389824;
	String[] tileScriptNames;
	static boolean actionOne;
	static boolean actionFour;
	static boolean actionTwo;
	static boolean actionThree;
	int readPos;


	/**
	 * Empties the actor and party lists and resets the image cache. The old arrays are nulled
	 * before System.gc so their images can be freed before the new arrays are allocated. Resetting
	 * cacheCount to 0 is the only way free cache entries come back.
	 */
	public static void clearCaches() {
		GameCanvas.actorList.removeAllElements();
		GameCanvas.partyList.removeAllElements();

		GameCanvas.cacheKeys = null;
		GameCanvas.cacheImages = null;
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
				GameCanvas.cacheImages[GameCanvas.cacheCount] = splitFrames(resourceLoader.loadImage(texturePath), maxWidth, screenWidth, -1);
			} else {
				try {
					GameCanvas.cacheImages[GameCanvas.cacheCount] = splitFrames(Image.createImage(texturePath), maxWidth, screenWidth, -1);
				} catch (IOException ex) {
				}
			}
			// The count advances even when loading failed, so the key stays reserved and the null
			// entry is reloaded below on the next request.
			++GameCanvas.cacheCount;
			return GameCanvas.cacheImages[GameCanvas.cacheCount - 1];
		}
		if (GameCanvas.cacheImages[textureIndex] == null) {
			// A released image comes back from where it was first read: the JAR when no loader is
			// given (a map NPC whose sheet the battle released, as Unit.loadSheet asks for it).
			GameCanvas.cacheImages[textureIndex] = splitFrames((resourceLoader != null ? resourceLoader : new ResourceLoader("")).loadImage(texturePath), maxWidth, screenWidth, -1);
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
	 * Maps a member's level to the amount levelUpUnit subtracts from memberExp and stores in
	 * lastLevelExp. Levels 0..2 give fixed 20/40/60. From 3 on it scales the current lastLevelExp
	 * with integer division. For example, level 4 and lastLevelExp 60 give 60*190/105 = 108. A level
	 * of 30 or more, or negative, gives lastLevelExp*102/100.
	 */
	public int getExpToNextLevel(final int n) {

		if (memberLevel[n] == 0) {
			return 20;
		}
		if (memberLevel[n] == 1) {
			return 40;
		}
		if (memberLevel[n] == 2) {
			return 60;
		}
		if (memberLevel[n] > 2 && memberLevel[n] < 7) {
			return this.lastLevelExp[n] * (200 - (memberLevel[n] - 3) * 10) / 105;
		}
		if (memberLevel[n] >= 7 && memberLevel[n] <= 10) {
			return this.lastLevelExp[n] * (175 - (memberLevel[n] - 6) * 8) / 105;
		}
		if (memberLevel[n] >= 11 && memberLevel[n] < 20) {
			return this.lastLevelExp[n] * (155 - (memberLevel[n] - 10) * 5) / 102;
		}
		if (memberLevel[n] >= 20 && memberLevel[n] < 30) {
			return this.lastLevelExp[n] * (130 - (memberLevel[n] - 19) * 2) / 105;
		}

		return this.lastLevelExp[n] * 102 / 100;
	}

	/**
	 * Values 0..2 select both the member and the growth table. Values 3..8 pick a table and map to
	 * member (n-3)/2: 3,4 go to 0, 5,6 to 1, 7,8 to 2.
	 */
	public void levelUpUnit(final int n) {
		int growthTable = n;
		int heroIndex = n;

		// values above 2 select a growth table; the unit index is derived from them
		if (n > 2) {
			heroIndex = (n - 3) / 2;
		}

		// Both getExpToNextLevel calls see the level before the increment below. memberExp is
		// clamped so it never goes negative.
		memberExp[heroIndex] = memberExp[heroIndex] - getExpToNextLevel(heroIndex);
		if (memberExp[heroIndex] < 0) {
			memberExp[heroIndex] = 0;
		}
		lastLevelExp[heroIndex] = getExpToNextLevel(heroIndex);
		++memberLevel[heroIndex];
		final int[] array = new int[7];
		final int lvl = 1;
		switch (growthTable) {
			case 0: {
				array[0] = 100 + 16 / lvl;
				array[1] = 100 + 16 / lvl;
				array[2] = 100 + 16 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 16 / lvl;
				break;
			}
			case 1: {
				array[0] = 100 + 16 / lvl;
				array[1] = 100 + 20 / lvl;
				array[2] = 100 + 12 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 16 / lvl;
				array[5] = 100 + 16 / lvl;
				break;
			}
			case 2: {
				array[0] = 100 + 17 / lvl;
				array[1] = 100 + 12 / lvl;
				array[2] = 100 + 16 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 16 / lvl;
				break;
			}
			case 3: {
				array[0] = 100 + 20 / lvl;
				array[1] = 100 + 20 / lvl;
				array[2] = 100 + 16 / lvl;
				array[3] = 100 + 20 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 16 / lvl;
				break;
			}
			case 4: {
				array[0] = 100 + 18 / lvl;
				array[1] = 100 + 18 / lvl;
				array[2] = 100 + 21 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 18 / lvl;
				array[5] = 100 + 16 / lvl;
				break;
			}
			case 5: {
				array[0] = 100 + 17 / lvl;
				array[1] = 100 + 20 / lvl;
				array[2] = 100 + 12 / lvl;
				array[3] = 100 + 17 / lvl;
				array[4] = 100 + 22 / lvl;
				array[5] = 100 + 18 / lvl;
				break;
			}
			case 6: {
				array[0] = 100 + 18 / lvl;
				array[1] = 100 + 20 / lvl;
				array[2] = 100 + 12 / lvl;
				array[3] = 100 + 18 / lvl;
				array[4] = 100 + 20 / lvl;
				array[5] = 100 + 21 / lvl;
				break;
			}
			case 7: {
				array[0] = 100 + 21 / lvl;
				array[1] = 100 + 12 / lvl;
				array[2] = 100 + 20 / lvl;
				array[3] = 100 + 20 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 17 / lvl;
				break;
			}
			case 8: {
				array[0] = 100 + 18 / lvl;
				array[1] = 100 + 16 / lvl;
				array[2] = 100 + 21 / lvl;
				array[3] = 100 + 16 / lvl;
				array[4] = 100 + 14 / lvl;
				array[5] = 100 + 19 / lvl;
				break;
			}
			default: {
				break;
			}
		}
		// remove equipment bonuses before scaling the base stats
		for (int i = 0; i < 7; ++i) {
			this.addItemBonus(heroIndex, equipItems[heroIndex][i], i, -1);
		}

		// Each stat becomes stat*array[k]/divisor. For example, table 0 with maxHp 200 gives
		// 200*116/100 = 232 at most levels, and 200*116/105 = 220 when memberLevel is 15..19. From
		// 31 the tables are replaced by flat factors.
		int divisor = 100;
		if (this.memberLevel[heroIndex] > 14 && this.memberLevel[heroIndex] <= 19) {
			divisor = 105;
		}
		else if (this.memberLevel[heroIndex] > 19 && this.memberLevel[heroIndex] <= 24) {
			divisor = 110;
		}
		else if (this.memberLevel[heroIndex] > 24 && this.memberLevel[heroIndex] <= 30) {
			divisor = 120;
		}
		else if (this.memberLevel[heroIndex] > 30 && this.memberLevel[heroIndex] <= 50) {
			array[0] = 101;
			array[1] = 101;
			array[2] = 101;
			array[3] = 101;
			array[4] = 101;
			array[5] = 101;
		}
		else if (this.memberLevel[heroIndex] >= 50 && this.memberLevel[heroIndex] < 70) {
			array[0] = 108;
			array[1] = 108;
			array[2] = 108;
			array[3] = 108;
			array[4] = 108;
			array[5] = 108;
			divisor = 105;
		}
		else if (this.memberLevel[heroIndex] >= 70 && this.memberLevel[heroIndex] < 90) {
			array[0] = 108;
			array[1] = 108;
			array[2] = 108;
			array[3] = 108;
			array[4] = 108;
			array[5] = 108;
			divisor = 106;
		}
		else if (this.memberLevel[heroIndex] >= 90 && this.memberLevel[heroIndex] < 120) {
			array[0] = 121;
			array[1] = 121;
			array[2] = 121;
			array[3] = 121;
			array[4] = 121;
			array[5] = 121;
			divisor = 120;
		}
		else if (this.memberLevel[heroIndex] >= 120) {
			array[0] = 201;
			array[1] = 201;
			array[2] = 201;
			array[3] = 201;
			array[4] = 201;
			array[5] = 201;
			divisor = 200;
		}
		GameCanvas.maxHp[heroIndex] = GameCanvas.maxHp[heroIndex] * array[0] / divisor;
		GameCanvas.maxMp[heroIndex] = GameCanvas.maxMp[heroIndex] * array[1] / divisor;
		this.attack[heroIndex] = this.attack[heroIndex] * array[2] / divisor;
		this.physDefense[heroIndex] = this.physDefense[heroIndex] * array[3] / divisor;
		this.magicPower[heroIndex] = this.magicPower[heroIndex] * array[4] / divisor;
		this.magicDefense[heroIndex] = this.magicDefense[heroIndex] * array[5] / divisor;
		// re-apply equipment bonuses
		for (int j = 0; j < 7; ++j) {
			this.addItemBonus(heroIndex, this.equipItems[heroIndex][j], j, 1);
		}
		// HP and MP are refilled only after the bonuses are re-applied, so the refill includes
		// equipment.
		GameCanvas.currentHp[heroIndex] = GameCanvas.maxHp[heroIndex];
		GameCanvas.mp[heroIndex] = GameCanvas.maxMp[heroIndex];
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
		clearMapImage();
		clearCaches();
		GameCanvas.mapLoader = null;
		System.gc();
		this.currentMapName = mapName;
		GameCanvas.mapLoader = new ResourceLoader(mapName);
		this.setPhase(3);
		return true;
	}

	/**
	 * Tile index at the camera's left edge, for example |cameraX| 50 with 16-pixel tiles gives 3.
	 * Zero or negative tile sizes give 0.
	 */
	public final int getFirstTileX() {
		if (this.tileWidth <= 0) {
			return 0;
		}
		return Math.abs(GameCanvas.cameraX) / this.tileWidth;
	}

	public final int getFirstTileY() {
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
	 * Reads from the raw map bytes: a 4-byte header, then two bytes per cell in row order. byteOffset is 0
	 * for the tile byte and 1 for the frame byte. For example, 20 columns with n=3, row=2, byteOffset=1
	 * gives (40+3)*2+1+4 = 91.
	 */
	public final int getTileByte(final int n, final int row, final int byteOffset) {
		return Math.abs(this.mapBytes[(this.columns * row + n) * 2 + byteOffset + 4]);
	}

	/**
	 * Map layout: columns, height, tile width and tile height as signed bytes, then a tile byte
	 * and a frame byte per cell, row by row. After that comes an entry count, and for each entry a
	 * big-endian 16-bit id, a length byte and that many name bytes.
	 */
	public void loadMapData() {
		this.readPos = 0;
		this.mapBytes = GameCanvas.mapLoader.readFile(this.mapFile);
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
		this.tileScriptNames = new String[readByte];
		this.tileIds = new int[readByte];
		int entryIndex = 0;
		for (int i = 0; i < readByte; i++) {
			// Operands are read left to right, so the first byte is the high one. It is
			// sign-extended, so ids of 0x8000 and above become negative.
			final int tileId = this.readByte() << 8 | (this.readByte() & 0xFF);
			final byte nameLength = this.readByte();
			this.tileIds[entryIndex] = tileId;
			final String s = new String(this.mapBytes, this.readPos, nameLength);
			this.readPos += nameLength;
			this.tileScriptNames[entryIndex] = s;
			entryIndex++;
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
		this.animQueue.removeAllElements();
		actionThree = false;
		actionTwo = false;
		actionFour = false;
		actionOne = false;
		flagEvent = false;
		this.flagMove = false;
		this.actionPending = false;
		this.ready = false;
		this.flagFight = false;
		this.encountersEnabled = false;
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
		this.tileScriptNames = null;
		this.entityCounter = 0;
		GameCanvas.player.reset();

		GameCanvas.actorList.addElement(GameCanvas.player);
		GameCanvas.partyList.addElement(GameCanvas.player);
		this.mapFile = mapFile;
		this.readPos = 0;
		this.mapBytes = GameCanvas.mapLoader.readFile(mapFile);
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
		this.tileScriptNames = new String[readByte];
		this.tileIds = new int[readByte];
		int entryIndex = 0;
		for (int i = 0; i < readByte; i++) {
			final int tileId = this.readByte() << 8 | (this.readByte() & 0xFF);
			final byte nameLength = this.readByte();
			this.tileIds[entryIndex] = tileId;
			final String s = new String(this.mapBytes, this.readPos, nameLength);
			this.readPos += nameLength;
			this.tileScriptNames[entryIndex] = s;
			entryIndex++;
		}

		this.bgName = backgroundPath;
		this.loadMapImage(backgroundPath);
		// mapImage must load here; a null image fails at getWidth.
		this.tileSheetColumns = this.mapImage.getWidth() / this.tileWidth;

		this.viewCols = screenWidth / this.tileWidth;
		this.viewRows = screenHeight / this.tileHeight;

		this.scrollY = 0;
		this.scrollX = 0;
		this.setPhase(3);
		if (this.lookupValue("R0sm") == 2) {
			if (!this.altMode) {
				GameCanvas.player.setState(2);
			}
			else {
				GameCanvas.player.setState(3);
			}
		}
		if (this.lookupValue("Fly0") == 2) {
			GameCanvas.player.setState(11);
		}
		if (this.lookupValue("SwR0") > 0) {
			GameCanvas.player.moveMode = (byte)this.lookupValue("SwR0");
			GameCanvas.player.setState(1);
		}
		if (this.lookupValue("R1") == 2) {
			// The follower spawns on the player's tile, and findEntityById(1) relies on that
			// spawn.
			this.spawnEntity(1, 7, GameCanvas.player.posX / this.tileWidth, GameCanvas.player.posY / this.tileHeight, true, true, GameCanvas.pieceNames[1], null);

			if (this.lookupValue("R1zz") == 2) {
				this.findEntityById(1).isLarge = true;
			}
			if (this.lookupValue("R1sm") == 2 && !this.altMode) {
				this.findEntityById(1).setState(2);
			}
			else {
				this.findEntityById(1).setState(3);
			}
			if (this.lookupValue("SwR0") > 0) {
				this.findEntityById(1).moveMode = (byte)this.lookupValue("SwR0");
				this.findEntityById(1).setState(1);
			}
			if (this.lookupValue("Fly1") == 2) {
				this.findEntityById(1).setState(11);
			}
		}
		if (this.lookupValue("R2") == 2) {
			this.spawnEntity(2, 7, GameCanvas.player.posX / this.tileWidth, GameCanvas.player.posY / this.tileHeight, true, true, GameCanvas.pieceNames[2], null);
			if (this.lookupValue("R2zz") == 2) {
				this.findEntityById(2).isLarge = true;
			}
			if (this.lookupValue("R2sm") == 2 && !this.altMode) {
				this.findEntityById(2).setState(2);
			}
			else {
				this.findEntityById(2).setState(3);
			}
			if (this.lookupValue("SwR0") > 0) {
				this.findEntityById(2).moveMode = (byte)this.lookupValue("SwR0");
				this.findEntityById(2).setState(1);
			}
			if (this.lookupValue("Fly2") == 2) {
				this.findEntityById(2).setState(11);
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
		this.mapImage = GameCanvas.mapLoader.loadImage(imageName);
		System.gc();
	}

	/**
	 * Returns the first index whose id matches and whose name is non-null, or -1. tileIds must
	 * already be loaded.
	 */
	public int findTileIndex(final int n) {
		for (int i = 0; i < this.tileIds.length; ++i) {
			if (n == this.tileIds[i] && this.tileScriptNames[i] != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns true only for key codes KEY_NUM5 and 20.
	 */
	public static boolean isConfirmKey(final int keyCode) {
		if (keyCode != KEY_NUM5 && keyCode != 20) {
			return false;
		}
		return true;
	}


    static final String label = "读取";
    Menu detailMenu;
    String currentText;
    int cooldown2;
    Menu shopListMenu;
    static Image[] mapImages;
    int timerValue;
    public int descriptionScrollX;
    public boolean scriptedBattle;     // 为 true 时不能撤退
    String[] helpLines;
    public int activeIndex = 0;
    static int selectedCategory; // 道具菜单当前选中大类
    static int selectedSubIndex;
    byte listScroll;    // 道具菜单滚动偏移量
    int[][] assignments;
    public int markerValue;
    public boolean cleanupOnAttackEnd = false;
    public int keyCombo = 1;
    public static byte digitBase = 48;
    static byte[] tileTypeMap;
    static final String magicLabel = "魔防";
    static ResourceLoader eventLoader;
    static final byte dataOffset = 24;
    public byte[][] skillTable;
    String[] eventScripts;
    int probedTile;
    int stepCounter;
    Menu popupMenu;
    Menu shopMenu;
    int messageOffset;
    public int battleCounter;

    public void keyPressed(int keyCode) {
        if (busy) {
            return;
        }

        // '*' 键循环切换 1~2
        if (keyCode == KEY_STAR && (keyCombo++ >= 2 || keyCombo == 0)) {
            keyCombo = 1;
        }

        switch (screenState) {
          case 10:
                if (keyCode != 5 && keyCode != 20 && (keyCode != KEY_NUM5 || battleOver)) {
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
              switch (keyCode) {
                case 20:
                case KEY_NUM5:
                  if (phase == 5) {
                      System.gc();
                      // An entity responds only outside battle, when not blocked, with a nonzero
                      // id and at least one event. It turns to match the player's direction when
                      // facesPlayer is set.
                      if (!blockedFlag && findEntityById(activeEntityId) != null && !inBattle &&
                          activeEntityId != 0 && findEntityById(activeEntityId).eventCount > 0) {
                          if (findEntityById(activeEntityId).facesPlayer) {
                              findEntityById(activeEntityId).turnTo(player.direction);
                          }
                          if (findEntityById(activeEntityId).script != null) {
                              loadScript(mapLoader,
                                findEntityById(activeEntityId).script);
                          }
                          setPhase(3);
                      }
                      // Only cursor indices inside the columns × mapHeight grid are looked up as
                      // event tiles.
                      if (probedTile >= 0 && probedTile < columns * mapHeight) {
                          int tileIndex = findTileIndex(probedTile);
                          if (tileIndex > -1) {
                              subState = screenState;
                              // screenState is parked at -1 while the tile script runs, so keys
                              // arriving meanwhile fall to the default branch. The saved value in
                              // subState is then put back.
                              screenState = -1;
                              loadScript(mapLoader, new StringBuffer().append("/").append(tileScriptNames[tileIndex]).toString());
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
                  loadScript(resourceLoader, "/10.s");
                  break;

                case 22:  // 状态
                  System.gc();
                  if (disabled) {
                      break;
                  }
                  cursorImages[0] = loadImage(new StringBuffer().append("/useplay").append("/role.i").toString());
                  frameImages[0] = splitFrames(cursorImages[0], 16, 15, -1);
                  frameImages[1] = new Image[partyList.size()];
                  for (int member = 0; member < frameImages[1].length; member++) {
                      // Each party member's portrait is the frame indexed by roleId, so every
                      // roleId must be below the number of 16×15 frames cut from role.i.
                      frameImages[1][member] = frameImages[0][getMember(member).typeIndex];
                  }
                  cursorImages[2] = resourceLoader.loadImage("/st.i");
                  // numberImage is static and shared with the item menu, so it is loaded only if
                  // not already present.
                  if (numberImage == null) {
                      numberImage = resourceLoader.loadImage("/num.i");
                  }
                  battleMenu = new Menu(null, menuTitles, 0, screenHeight - 33, 1, 5, 88);
                  battleMenu.columnWidth = 32;
                  battleMenu.lineHeight = 20;
                  battleMenu.refresh();
                  battleMenu.layout();
                  // subState keeps the map state so that closing this screen, or a popup over it,
                  // can return there.
                  subState = screenState;
                  screenState = 16;
                  break;

                case 1:
                case KEY_NUM2:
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
                case KEY_NUM4:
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
                case KEY_NUM6:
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
                case KEY_NUM8:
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
              if (!isConfirmKey(keyCode) && keyCode != 6 && keyCode != KEY_NUM8) {
                  break;
              }
              // Each press advances the dialog by two lines. Once past the end, the speaker's
              // talkState is reset and control returns to the map.
              firstLineIndex += 2;
              if (firstLineIndex >= dialogLines.length) {
                  subState = 12;
                  int actor = findEntityIdByName(this.pendingName);
                  if (actor != -1) {
                      ((Unit) actorList.elementAt(actor)).talkState = 0;
                  }
                  screenState = 11;
                  setPhase(3);
              }
              break;

          case 14:
              if (skillMenu != null) {
                  skillMenu.refresh();
              }
              if (subState == 16 && battleMenu != null) {
                  battleMenu.refresh();
              }
              messageMenu = null;
              messageOffset = 0;
              System.gc();
              screenState = subState;
              // If neither menu that could have opened the popup still exists, the map state is
              // used instead of the saved one.
              if (systemMenu == null && battleMenu == null) {
                  screenState = 11;
              }
              // The phase goes last: the game thread may run the next script line at once.
              setPhase(3);
              break;

          case 16:
              battleMenu.handleKey(keyCode);
              if (keyCode == 22) {
                  activeIndex++;
                  if (activeIndex >= partyList.size()) {
                      activeIndex = 0;
                  }
                  break;
              }
              if (keyCode == 21) {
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
                  drawDelay = 0;
                  screenState = 11;
              }
              break;

          case 17:
              // Key codes 50, 2 and 52 fold into 1, and 5, 56 and 54 fold into 6, so the menu
              // receives only these two navigation codes.
              if (keyCode == KEY_NUM2 || keyCode == 2 || keyCode == KEY_NUM4) {
                  keyCode = 1;
              }
              if (keyCode == 5 || keyCode == KEY_NUM8 || keyCode == KEY_NUM6) {
                  keyCode = 6;
              }
              forumMenu.handleKey(keyCode);
              if (keyCode == 21) {
                  forumMenu = null;
                  drawDelay = 0;
                  System.gc();
                  systemMenu.refresh();
                  screenState = 18;
              }
              break;

          case 18:
              systemMenu.handleKey(keyCode);
              if (keyCode == 21) {
                  systemMenu = null;
                  System.gc();
                  if (battleMenu != null) {
                      battleMenu.refresh();
                  }
                  // menuReturnState holds the state this sub-menu was opened from.
                  screenState = this.menuReturnState;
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
                moveSelection(enemies, keyCode);
                if (selectedIndex != -1 && confirming) {
                    switch (keyCode) {
                        case 20:
                        case 22:
                        case KEY_NUM5:
                            busy = true;
                            handled = true;
                            enemies[selectedIndex].selected = false;
                            resetLayout();
                            System.gc();
                            startAction(52);
                            canAct = true;
                            break;
                        case 21:
                            clearTargetSelection(autoTargeting);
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
                    switch (keyCode) {
                    case 2:
                    case KEY_NUM4:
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
                    case KEY_NUM6:
                        if (moveCooldown == 0) {
                            cursor++;
                            if (cursor > 4) {
                                cursor = 0;
                            }
                            moveCooldown += 3;
                        }
                        break;
                    case 20:
                    case KEY_NUM5:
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
                            defendFlags[actorOrder[0]] = true;
                            finishAction();
                            releaseResources();
                            break;
                        case 3://物品
                            {
                            boolean hasItems = hasUsableItems();
                            defendFlags[actorOrder[0]] = false;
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
                              numberImage = resourceLoader.loadImage("/num.i");
                            }
                            showListMenu();
                            break;
                            }
                        case 4:// 逃跑
                            // abs(nextInt() % 100) lies in 0..99, and the test passes for 0..50,
                            // giving 51 in 100. Retreat is never allowed while scriptedBattle is set.
                            if (Math.abs(random.nextInt() % 100) <= 50 && !scriptedBattle) {
                                canAct = false;
                                resetFightState();
                                encounterSteps = 0;
                                resetBattle();
                                System.gc();
                                phase = 5;
                                screenState = 11;
                                break;
                            }
                            if (!scriptedBattle) {
                                showMessage("撤退失败！", 500);
                            }
                            else {
                                showMessage("不能撤退", 500);
                            }
                            // A failed retreat still ends this actor's turn through finishAction,
                            // the same way defending does. The phase stays: in a scripted fight
                            // the rest of the script waits for the end of the battle. canAct is
                            // set first: the game thread may start the next ally's turn as soon as
                            // finishAction has passed it on.
                            defendFlags[actorOrder[0]] = false;
                            canAct = true;
                            finishAction();
                            releaseResources();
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
              switch (keyCode) {
                case 1:
                case KEY_NUM2:
                    // The seven categories wrap from 0 to 6. Left and right keys change the party
                    // member shown and also wrap.
                    selectedCategory--;
                    if (selectedCategory < 0) {
                        selectedCategory = 6;
                        if (selectedCategory == -1) {
                            selectedCategory = 0;
                        }
                    }
                    categoryItemNames = listItemsByCategory(selectedCategory);
                    break;
                case 2:
                case KEY_NUM4:
                    categoryItemNames = listItemsByCategory(selectedCategory);
                    activeIndex--;
                    if (activeIndex < 0) {
                        activeIndex = partyList.size() - 1;
                    }
                    break;
                case 5:
                case 22:
                case KEY_NUM6:
                    categoryItemNames = listItemsByCategory(selectedCategory);
                    activeIndex++;
                    if (activeIndex >= partyList.size()) {
                        activeIndex = 0;
                    }
                    break;
                case 6:
                case KEY_NUM8:
                    selectedCategory++;
                    if (selectedCategory >= 7) {
                        selectedCategory = 0;
                    }
                    categoryItemNames = listItemsByCategory(selectedCategory);
                    break;
                case 20:
                case KEY_NUM5:
                    previewSelectedEquipment();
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
              switch (keyCode) {
              case 2:
              case KEY_NUM4:
                activeIndex--;
                if (activeIndex < 0) {
                    activeIndex = partyList.size() - 1;
                }
                previewSelectedEquipment();
                break;
              case 5:
              case 22:
              case KEY_NUM6:
                activeIndex++;
                if (activeIndex >= partyList.size()) {
                    activeIndex = 0;
                }
                previewSelectedEquipment();
                break;
              case 1:
              case KEY_NUM2:
                // equipListIndex is the absolute position in the list, kept within 0..itemCount, while
                // selectedSubIndex tracks the on-screen row.
                equipListIndex--;
                if (equipListIndex < 0) {
                    equipListIndex = 0;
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
                previewSelectedEquipment();
                break;
              case 6:
              case KEY_NUM8:
                equipListIndex++;
                if (equipListIndex > itemCount) {
                    equipListIndex = itemCount;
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
                    equipListIndex = 0;
                }
                previewSelectedEquipment();
                break;
              case 20:
              case KEY_NUM5:
                  {
                  if ((equipListIndex >= itemCount) &&
                      (assignments[selectedCategory].length == equipListIndex)) {
                    assignments = new int[7][equipListIndex + 1];
                    assignments[selectedCategory][equipListIndex] = -1;
                  }
                  int roleId = ((Unit) partyList.elementAt(activeIndex)).typeIndex;
                  // 穿上或卸下装备
                  if (assignments[selectedCategory][equipListIndex] != -1) {
                      applyEquipment(roleId, assignments[selectedCategory][equipListIndex],
                                      selectedCategory, true, false);
                      applyEquipment(roleId, assignments[selectedCategory][equipListIndex],
                                      selectedCategory, true, true);
                  }
                  else {
                      applyEquipment(roleId, assignments[selectedCategory][equipListIndex],
                                     selectedCategory, false, false);
                      applyEquipment(roleId, assignments[selectedCategory][equipListIndex],
                                     selectedCategory, false, true);
                  }
                  // After a change the list is rebuilt and the cursor returns to the top before
                  // going back to the category screen.
                  categoryItemNames = listItemsByCategory(selectedCategory);
                  equipListIndex = 0;
                  selectedSubIndex = 0;
                  listScroll = 0;
                  screenState = 20;
                  break;
                  }
              case 21://中止键
                  equipListIndex = 0;
                  selectedSubIndex = 0;
                  listScroll = 0;
                  screenState = 20;
                  break;
              default:
                  break;
              }
              break;
          case 22:
              bottomMenu.handleKey(keyCode);
              if (keyCode == 21) { //中止键
                  if (bottomMenu != null) {
                      bottomMenu = null;
                  }
                  screenState = this.menuReturnState;
              }
              repaint();
              break;
          case 23:
              itemListMenu.handleKey(keyCode);
              if ((keyCode == 1) || (keyCode == 6)) {
                  descriptionScrollX = 46;
              }
              if (keyCode == 21) {
                  if (itemListMenu != null) {
                      itemListMenu = null;
                  }
                  System.gc();
                  drawDelay = 0;
                  screenState = subState;
                  if (screenState == 19) {

                  }
                  // The status screen needs frameImages[1] rebuilt, because the item path clears
                  // it before opening the list.
                  if (screenState == 16) {
                      frameImages[1] = new Image[partyList.size()];
                      for (int member = 0; member < frameImages[1].length; member++) {
                        frameImages[1][member] = frameImages[0][getMember(member).typeIndex];
                      }
                      battleMenu.refresh();
                  }
                  return;
              }
              break;
          case 24:
          case 25: {
              itemMenu.handleKey(keyCode);
              // Cancel closes the shop and returns to the map.
              descriptionScrollX = 46;
              if ((keyCode == 21) && (itemMenu != null)) {
                  screenState = 11;
                  itemMenu = null;
                  System.gc();
              }
              if ((keyCode == 20) || (keyCode == 5) ||
                  (keyCode == 22)) {
                  int selected = itemMenu.getSelectedIndex();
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
                          itemIds[selected] = -1;
                          itemMenu.items = filterOwnedItemNames(itemMenu.minKind,
                              itemMenu.maxKind, itemMenu.minValue,
                              itemMenu.maxValue);
                          itemMenu.counts = itemCounts;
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
              if (shopListMenu != null) {
                  shopListMenu.handleKey(keyCode);
              }
              descriptionScrollX = 46;
              if ((keyCode == 21) && (shopListMenu != null)) {
                  screenState = 11; shopListMenu = null;
              }
              if ((keyCode == KEY_NUM6) || (keyCode == 5)) {
                  // Left and right keys cycle the party member, and roleIndex follows that
                  // member's roleId.
                  shopIndex++;
                  if (shopIndex > partyList.size() - 1) {
                      shopIndex = 0;
                  }
                  roleIndex = ((Unit) partyList.elementAt(shopIndex)).typeIndex;
              }
              else if ((keyCode == KEY_NUM4) || (keyCode == 2)) {
                  shopIndex--;
                  if (shopIndex < 0) {
                      shopIndex = partyList.size() - 1;
                  }
                  roleIndex = ((Unit) partyList.elementAt(shopIndex)).typeIndex;
              }
              if ((keyCode == 20) || (keyCode == 5) ||
                  (keyCode == 22)) {
                  if (shopListMenu.mode == 3) {
                      pendingItem = shopListMenu.getSelectedIndex();
                      boolean notLearned = true;
                      // For type 3 the script runs only when the chosen entry is absent from all
                      // 30 skill slots of the current role. Otherwise secondNoticeTimer is set to 10
                      // instead.
                      for (int slot = 0; slot < 30; slot++) {
                          if (skillTable[roleIndex][slot] == pendingItem) {
                              notLearned = false;
                          }
                      }
                      if (notLearned == true) {
                          loadScript(resourceLoader, new StringBuffer().append("/").append(shopListMenu.mode).append(".s").
                            toString());
                      }
                      else {
                          secondNoticeTimer = 10;
                      }
                  }
                  else {
                      int selected = shopListMenu.getSelectedIndex();
                      // Other menu types map the row through itemIds before running the script
                      // named after the menu type, for example "/2.s".
                      pendingItem = itemIds[selected];
                      loadScript(resourceLoader, new StringBuffer().append("/").append(shopListMenu.mode).append(".s").
                            toString());
                  }
              }
              break;
          }
          case 32: {
              skillMenu.handleKey(keyCode);
              Unit[] targets = enemies;

              if (keyCode == 21) {
                  // Cancel steps back one level. With a target chosen it returns to the skill
                  // list. Without one it closes the list and goes back to the battle commands in
                  // state 19.
                  if (selectedIndex != -1) {
                      clearTargetSelection(autoTargeting);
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
              } else if (isConfirmKey(keyCode)
                      && skillTable[allyUnits[actorOrder[0]].typeIndex][skillMenu.getSelectedIndex()] >= 0) {
                  animationId = skillTable[allyUnits[actorOrder[0]].typeIndex][skillMenu.getSelectedIndex()];
                  int roleId = allyUnits[actorOrder[0]].typeIndex;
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
                  moveSelection(targets, keyCode);
              }
              if (selectedIndex != -1 && isConfirmKey(keyCode)) {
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
                      mp[allyUnits[actorOrder[0]].typeIndex] -= readGridB(animationId, 2);
                  }

                  if (readGridB(animationId, 1) > 41) {
                      currentHp[allyUnits[actorOrder[0]].typeIndex] -= readGridB(animationId, 5);
                  }
                  skillMenu = null;
                  resetLayout();
                  System.gc();
                  busy = false;
              }
              break;
          }
          case 37: {
            skillMenu.handleKey(keyCode);
            descriptionScrollX = 46;
            // The entry is read before any key is handled, so it always refers to the current
            // member and row.
            byte cost = skillTable[((Unit) partyList.elementAt(activeIndex)).typeIndex][skillMenu.getSelectedIndex()];

            if (keyCode == 22) {
                activeIndex++;
                if (activeIndex >= partyList.size()) {
                    activeIndex = 0;
                }
                openSkillMenu(activeIndex, 0);
                break;
            }
            if (keyCode == 21) {
                activeIndex = 0;
                skillMenu = null;
                System.gc();
                battleMenu.refresh();
                screenState = 16;
                break;
            }
            // Only a table entry of 0 or 1 for the selected row opens the target menu.
            if (isConfirmKey(keyCode) && ((cost == 0 || cost == 1))) {
                showTargetMenu();
            }
            break;
          }

          case 38:
              commandMenu.handleKey(keyCode);
              break;

          case 39:
              // This state waits only for the entity's hp to reach zero. It then sets state 13 on
              // that entity, drops the cached map images and returns to the map.
              if (findEntityById(zoneEntityId).effectTimer <= 0) {
                  findEntityById(zoneEntityId).setState(13);
                  zoneEntityId = -1;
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
                  prizeCatalogNames = null;
                  battleMenu = null;
              }
              // Keys other than 1 and 6 close both menus in modes 4 and 5 and run "/8.s". Keys 1
              // and 6 go to whichever menu is active.
              if ((keyCode != 1) && (keyCode != 6)) {
                  if ((animMode != 5) && (animMode != 4)) break;
                  commandMenuB = null;
                  animMode = 0;
                  prizeCatalogNames = null;
                  prizeCatalogItemIds = null;
                  commandMenuA = null;
                  loadScript(resourceLoader, "/8.s");
                  break;
              }

              if (animMode == 5)
              {
                  commandMenuB.handleKey(keyCode);
              }
              if (animMode == 4)
              {
                  commandMenuA.handleKey(keyCode);
              }
              break;

          case 75:
              cheatMenu.handleKey(keyCode);
              // Keys 2 and 5 start the effect moving in steps of -8 or +8.
              if (keyCode == 2) {
                  effectActive = true;
                  effectStep = -8;
              }
              if (keyCode == 5) {
                  effectActive = true;
                  effectStep = 8;
              }
              if (keyCode == 21) {
                  cheatMenu = null;
                  drawDelay = 0;
                  System.gc();
                  systemMenu.refresh();
                  screenState = 18;
              }
              break;

          case 76:
              confirmMenu.handleKey(keyCode);
              if (keyCode == 21) {
                  phase = 5;
                  confirmMenu = null;
                  System.gc();
                  screenState = 11;
              }
              break;

          case 77:
              dialogMenu.handleKey(keyCode);
              if (keyCode == 21) {
                  dialogMenu = null;
                  System.gc();
                  screenState = 101;
              }
              break;

          case 78:
              helpMenu.handleKey(keyCode);
              if (keyCode == 21) {
                  helpMenu = null;
                  System.gc();
                  screenState = 18;
              }
              break;

          case 79:
              dialogMenu.handleKey(keyCode);
              if (keyCode == 21) {
                  dialogMenu = null;
                  System.gc();
                  screenState = 18;
              }
              break;

          case 101://选单
              if ((keyCode == KEY_NUM2) || (keyCode == 2) || (keyCode == KEY_NUM4))
              {

                keyCode = 1;
              }
              if ((keyCode == 5) || (keyCode == KEY_NUM8) || (keyCode == KEY_NUM6))
              {
                keyCode = 6;
              }
              loadMenu.handleKey(keyCode);
              menuChoice = loadMenu.getSelectedIndex();
              switch (keyCode) {
              case 22:
              case KEY_NUM5:
              case 20:
                switch (menuChoice) {
                // Choices 0, 1 and 5 are continue, main menu and quit. Choices 2 to 4 show
                // infoTexts entries 0 to 2, wrapped to screenWidth - 30, in an 8-row scrolling
                // view in state 102.
                case 0://继续
                  startGame(false, 1);
                  break;
                case 1:
                    showLoadMenu(0);
                    break;
                case 2:
                case 3:
                case 4:
                    {
                    optionMenu = new Menu(null, wrapText(infoTexts[menuChoice - 2], screenWidth - 30), 0x0C, 0x27, 8, 1, screenWidth);
                    optionMenu.showCursor = false;
                    optionMenu.showBorder = false;
                    optionMenu.autoScroll = true;
                    screenState = 102;
                    break;
                    }
                case 5:    //结束游戏
                  AppMidlet.shutdown();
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
              optionMenu.handleKey(keyCode);
              if (keyCode == 21) {
                  screenState = 101;
              }
              repaint();
              break;

          case 103: // 设置
              // Key 22 passes true and every other key passes false. Either way the settings
              // screen then moves to state 100.
              if (keyCode == 22) {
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




	Menu forumMenu;

	int maxHpDelta;
	int maxMpDelta;
	int speedDelta;
	int attackDelta;
	int physDefenseDelta;
	int magicPowerDelta;
	int magicDefenseDelta;
	int critRateDelta;
	int magicCritRateDelta;

	static int[][] categoryItemCounts;
	byte itemCategory = 1;
	public int tileTypeIceD;
	public int tileTypeRoadH;
	public boolean dirty = false;
	public String[] labels;


	/**
	 * Only a living active entity is restored. The player's own unit and any other unit use
	 * different restore calls, and both are given the player's id. It ends in phase 5 with state
	 * 11, the same pair a successful retreat sets.
	 */
	private void restoreAfterBattle() {
		resetBattle();
		if (findEntityById(activeEntityId).alive) {
			if (findEntityById(activeEntityId).entityId == player.entityId) {
				findEntityById(activeEntityId).restoreSelf(player.entityId);
			} else {
				findEntityById(activeEntityId).restoreOther(player.entityId);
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

	public void clearAnimations() {
		animQueue.removeAllElements();
	}

	public Unit getMember(int idx) {
		return (Unit) partyList.elementAt(idx);
	}

	/**
	 * The first pass counts matches so the result array is sized exactly, and the second pass
	 * fills it. Both assignments and categoryItemCounts are replaced on every call, and only row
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
			categoryItemCounts = new int[7][count];
		} else {
			assignments = new int[7][1];
			categoryItemCounts = new int[7][1];
			for (int i = 0; i < 7; i++) {
				assignments[i][0] = -1;
				categoryItemCounts[i][0] = -1;
			}
		}
		int j = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0) {
				if (readGridA(i, itemCategory) == category) {
					s[j] = itemNames[i];
					assignments[category][j] = i;
					categoryItemCounts[category][j] = (byte) itemCounts[i];
					j++;
				}
			}
		}
		return s;
	}

	/**
	 * Equips itemId into slot category of hero heroIndex, or unequips that slot when calc is false. When
	 * show is true, only maxHpDelta..9 get the net change. A slot value of -1 means empty. Item
	 * columns 5 to 13 feed the stats, and columns 14 and 15 feed resistBonus and rangeBonus.
	 */
	public void applyEquipment(int heroIndex, int itemId, int category, boolean calc, boolean show) {
		if (show) {
			// Preview only: compute the stat changes without touching the hero
			maxHpDelta = maxHp[heroIndex];
			maxMpDelta = maxMp[heroIndex];
			speedDelta = speed[heroIndex];
			attackDelta = attack[heroIndex];
			physDefenseDelta = physDefense[heroIndex];
			magicPowerDelta = magicPower[heroIndex];
			magicDefenseDelta = magicDefense[heroIndex];
			critRateDelta = critRate[heroIndex];
			magicCritRateDelta = magicCritRate[heroIndex];
			previewEquipItems[heroIndex][category] = equipItems[heroIndex][category];
			if (calc) {
				if (previewEquipItems[heroIndex][category] != -1) {
					maxHpDelta = maxHpDelta - readGridA(previewEquipItems[heroIndex][category], 5);
					maxMpDelta = maxMpDelta - readGridA(previewEquipItems[heroIndex][category], 6);
					attackDelta = attackDelta - readGridA(previewEquipItems[heroIndex][category], 7);
					physDefenseDelta = physDefenseDelta - readGridA(previewEquipItems[heroIndex][category], 8);
					magicPowerDelta = magicPowerDelta - readGridA(previewEquipItems[heroIndex][category], 9);
					magicDefenseDelta = magicDefenseDelta - readGridA(previewEquipItems[heroIndex][category], 10);
					critRateDelta = critRateDelta - readGridA(previewEquipItems[heroIndex][category], 11);
					magicCritRateDelta = magicCritRateDelta - readGridA(previewEquipItems[heroIndex][category], 12);
					speedDelta = speedDelta - readGridA(previewEquipItems[heroIndex][category], 13);
					// The id is replaced only after the old item's values are subtracted, because
					// readGridA reads through this field.
					previewEquipItems[heroIndex][category] = itemId;
					maxHpDelta = maxHpDelta + readGridA(previewEquipItems[heroIndex][category], 5);
					maxMpDelta = maxMpDelta + readGridA(previewEquipItems[heroIndex][category], 6);
					attackDelta = attackDelta + readGridA(previewEquipItems[heroIndex][category], 7);
					physDefenseDelta = physDefenseDelta + readGridA(previewEquipItems[heroIndex][category], 8);
					magicPowerDelta = magicPowerDelta + readGridA(previewEquipItems[heroIndex][category], 9);
					magicDefenseDelta = magicDefenseDelta + readGridA(previewEquipItems[heroIndex][category], 10);
					critRateDelta = critRateDelta + readGridA(previewEquipItems[heroIndex][category], 11);
					magicCritRateDelta = magicCritRateDelta + readGridA(previewEquipItems[heroIndex][category], 12);
					speedDelta = speedDelta + readGridA(previewEquipItems[heroIndex][category], 13);
				} else {
					previewEquipItems[heroIndex][category] = itemId;
					maxHpDelta = maxHpDelta + readGridA(previewEquipItems[heroIndex][category], 5);
					maxMpDelta = maxMpDelta + readGridA(previewEquipItems[heroIndex][category], 6);
					attackDelta = attackDelta + readGridA(previewEquipItems[heroIndex][category], 7);
					physDefenseDelta = physDefenseDelta + readGridA(previewEquipItems[heroIndex][category], 8);
					magicPowerDelta = magicPowerDelta + readGridA(previewEquipItems[heroIndex][category], 9);
					magicDefenseDelta = magicDefenseDelta + readGridA(previewEquipItems[heroIndex][category], 10);
					critRateDelta = critRateDelta + readGridA(previewEquipItems[heroIndex][category], 11);
					magicCritRateDelta = magicCritRateDelta + readGridA(previewEquipItems[heroIndex][category], 12);
					speedDelta = speedDelta + readGridA(previewEquipItems[heroIndex][category], 13);
				}
			} else {
				if (previewEquipItems[heroIndex][category] != -1) {
					maxHpDelta = maxHpDelta - readGridA(previewEquipItems[heroIndex][category], 5);
					maxMpDelta = maxMpDelta - readGridA(previewEquipItems[heroIndex][category], 6);
					attackDelta = attackDelta - readGridA(previewEquipItems[heroIndex][category], 7);
					physDefenseDelta = physDefenseDelta - readGridA(previewEquipItems[heroIndex][category], 8);
					magicPowerDelta = magicPowerDelta - readGridA(previewEquipItems[heroIndex][category], 9);
					magicDefenseDelta = magicDefenseDelta - readGridA(previewEquipItems[heroIndex][category], 10);
					critRateDelta = critRateDelta - readGridA(previewEquipItems[heroIndex][category], 11);
					magicCritRateDelta = magicCritRateDelta - readGridA(previewEquipItems[heroIndex][category], 12);
					speedDelta = speedDelta - readGridA(previewEquipItems[heroIndex][category], 13);
				} else {
					// There is nothing to remove, so every delta ends at 0.
					maxHpDelta = maxHp[heroIndex];
					maxMpDelta = maxMp[heroIndex];
					speedDelta = speed[heroIndex];
					attackDelta = attack[heroIndex];
					physDefenseDelta = physDefense[heroIndex];
					magicPowerDelta = magicPower[heroIndex];
					magicDefenseDelta = magicDefense[heroIndex];
					critRateDelta = critRate[heroIndex];
					magicCritRateDelta = magicCritRate[heroIndex];
				}
			}
			maxHpDelta = maxHpDelta - maxHp[heroIndex];
			maxMpDelta = maxMpDelta - maxMp[heroIndex];
			speedDelta = speedDelta - speed[heroIndex];
			attackDelta = attackDelta - attack[heroIndex];
			physDefenseDelta = physDefenseDelta - physDefense[heroIndex];
			magicPowerDelta = magicPowerDelta - magicPower[heroIndex];
			magicDefenseDelta = magicDefenseDelta - magicDefense[heroIndex];
			critRateDelta = critRateDelta - critRate[heroIndex];
			magicCritRateDelta = magicCritRateDelta - magicCritRate[heroIndex];
			return;
		} else if (calc) {
			if (equipItems[heroIndex][category] != -1) {
				maxHp[heroIndex] = maxHp[heroIndex] - readGridA(equipItems[heroIndex][category], 5);
				maxMp[heroIndex] = maxMp[heroIndex] - readGridA(equipItems[heroIndex][category], 6);
				attack[heroIndex] = attack[heroIndex] - readGridA(equipItems[heroIndex][category], 7);
				physDefense[heroIndex] = physDefense[heroIndex] - readGridA(equipItems[heroIndex][category], 8);
				magicPower[heroIndex] = magicPower[heroIndex] - readGridA(equipItems[heroIndex][category], 9);
				magicDefense[heroIndex] = magicDefense[heroIndex] - readGridA(equipItems[heroIndex][category], 10);
				critRate[heroIndex] = critRate[heroIndex] - readGridA(equipItems[heroIndex][category], 11);
				magicCritRate[heroIndex] = magicCritRate[heroIndex] - readGridA(equipItems[heroIndex][category], 12);
				speed[heroIndex] = speed[heroIndex] - readGridA(equipItems[heroIndex][category], 13);
				// Slot 0 sets resistBonus from its column 14, so taking it off clears both
				// bonuses.
				if (category == 0) {
					resistBonus[heroIndex] = 0;
					rangeBonus[heroIndex] = 0;
				} else {
					// Another slot's column 15 counts toward rangeBonus only when its column 14
					// equals slot 0's or is 0. Removal uses the same test so adding and removing
					// stay balanced.
					int i = readGridA(equipItems[heroIndex][category], 14);
					if ((equipItems[heroIndex][0] != -1 && i == readGridA(equipItems[heroIndex][0], 14)) || i == 0)
						rangeBonus[heroIndex] -= readGridA(equipItems[heroIndex][category], 15);
				}

				// The old item returns to the inventory before the slot is overwritten, then the
				// new one is taken out.
				grantItem(equipItems[heroIndex][category], false, 1);
				equipItems[heroIndex][category] = itemId;
				equipNames[heroIndex][category] = itemNames[itemId];
				removeItem(itemId, false);
				maxHp[heroIndex] = maxHp[heroIndex] + readGridA(equipItems[heroIndex][category], 5);
				maxMp[heroIndex] = maxMp[heroIndex] + readGridA(equipItems[heroIndex][category], 6);
				attack[heroIndex] = attack[heroIndex] + readGridA(equipItems[heroIndex][category], 7);
				physDefense[heroIndex] = physDefense[heroIndex] + readGridA(equipItems[heroIndex][category], 8);
				magicPower[heroIndex] = magicPower[heroIndex] + readGridA(equipItems[heroIndex][category], 9);
				magicDefense[heroIndex] = magicDefense[heroIndex] + readGridA(equipItems[heroIndex][category], 10);
				critRate[heroIndex] = critRate[heroIndex] + readGridA(equipItems[heroIndex][category], 11);
				magicCritRate[heroIndex] = magicCritRate[heroIndex] + readGridA(equipItems[heroIndex][category], 12);
				speed[heroIndex] = speed[heroIndex] + readGridA(equipItems[heroIndex][category], 13);
				// Equipping slot 0 recomputes rangeBonus over all seven slots, because the value
				// the others must match may have changed.
				if (category == 0) {
					resistBonus[heroIndex] = readGridA(equipItems[heroIndex][category], 14);
					rangeBonus[heroIndex] = 0;
					for (int i = 0; i < 7; i++) {
						if (equipItems[heroIndex][i] != -1) {
							int i2 = readGridA(equipItems[heroIndex][i], 14);
							if (i2 == resistBonus[heroIndex] || i2 == 0) {
								rangeBonus[heroIndex] += readGridA(equipItems[heroIndex][i], 15);
							}
						}
					}
				} else {
					int i2 = readGridA(equipItems[heroIndex][category], 14);
					if ((equipItems[heroIndex][0] == -1 || readGridA(equipItems[heroIndex][0], 14) != i2) && i2 != 0) {
						return;
					}
					rangeBonus[heroIndex] += readGridA(equipItems[heroIndex][category], 15);
				}
				return;
			}
			equipItems[heroIndex][category] = itemId;
			equipNames[heroIndex][category] = itemNames[itemId];
			removeItem(itemId, false);
			maxHp[heroIndex] = maxHp[heroIndex] + readGridA(equipItems[heroIndex][category], 5);
			maxMp[heroIndex] = maxMp[heroIndex] + readGridA(equipItems[heroIndex][category], 6);
			attack[heroIndex] = attack[heroIndex] + readGridA(equipItems[heroIndex][category], 7);
			physDefense[heroIndex] = physDefense[heroIndex] + readGridA(equipItems[heroIndex][category], 8);
			magicPower[heroIndex] = magicPower[heroIndex] + readGridA(equipItems[heroIndex][category], 9);
			magicDefense[heroIndex] = magicDefense[heroIndex] + readGridA(equipItems[heroIndex][category], 10);
			critRate[heroIndex] = critRate[heroIndex] + readGridA(equipItems[heroIndex][category], 11);
			magicCritRate[heroIndex] = magicCritRate[heroIndex] + readGridA(equipItems[heroIndex][category], 12);
			speed[heroIndex] = speed[heroIndex] + readGridA(equipItems[heroIndex][category], 13);
			// Same full recount as the swap path, for an empty slot 0.
			if (category == 0) {
				resistBonus[heroIndex] = readGridA(equipItems[heroIndex][category], 14);
				rangeBonus[heroIndex] = 0;
				for (int i = 0; i < 7; i++) {
					if (equipItems[heroIndex][i] != -1) {
						int k = readGridA(equipItems[heroIndex][i], 14);
						if (k == resistBonus[heroIndex] || k == 0) {
							rangeBonus[heroIndex] += readGridA(equipItems[heroIndex][i], 15);
						}
					}
				}
				return;
			}
			int j = readGridA(equipItems[heroIndex][category], 14);
			if ((equipItems[heroIndex][0] == -1 || readGridA(equipItems[heroIndex][0], 14) != j) && j != 0) {
				return;
			}
			rangeBonus[heroIndex] += readGridA(equipItems[heroIndex][category], 15);
			return;
		} else if (equipItems[heroIndex][category] != -1) {
			maxHp[heroIndex] = maxHp[heroIndex] - readGridA(equipItems[heroIndex][category], 5);
			maxMp[heroIndex] = maxMp[heroIndex] - readGridA(equipItems[heroIndex][category], 6);
			attack[heroIndex] = attack[heroIndex] - readGridA(equipItems[heroIndex][category], 7);
			physDefense[heroIndex] = physDefense[heroIndex] - readGridA(equipItems[heroIndex][category], 8);
			magicPower[heroIndex] = magicPower[heroIndex] - readGridA(equipItems[heroIndex][category], 9);
			magicDefense[heroIndex] = magicDefense[heroIndex] - readGridA(equipItems[heroIndex][category], 10);
			critRate[heroIndex] = critRate[heroIndex] - readGridA(equipItems[heroIndex][category], 11);
			magicCritRate[heroIndex] = magicCritRate[heroIndex] - readGridA(equipItems[heroIndex][category], 12);
			speed[heroIndex] = speed[heroIndex] - readGridA(equipItems[heroIndex][category], 13);
			if (category == 0) {
				resistBonus[heroIndex] = 0;
				rangeBonus[heroIndex] = 0;
			} else {
				int i = readGridA(equipItems[heroIndex][category], 14);
				if ((equipItems[heroIndex][0] != -1 && i == readGridA(equipItems[heroIndex][0], 14)) || i == 0)
					rangeBonus[heroIndex] -= readGridA(equipItems[heroIndex][category], 15);
			}

			// The id is cleared last, because giveReward still needs it.
			equipNames[heroIndex][category] = null;
			grantItem(equipItems[heroIndex][category], false, 1);
			equipItems[heroIndex][category] = -1;
		}
	}

	/**
	 * Previews the highlighted entry. When equipListIndex is one past the list, an extra -1 entry is
	 * added so the empty choice can be selected, which previews unequipping. The reallocation
	 * zeroes every other row.
	 */
	public void previewSelectedEquipment() {
		descriptionScrollX = 46;
		categoryItemNames = listItemsByCategory(selectedCategory);
		if (equipListIndex >= itemCount && assignments[selectedCategory].length == equipListIndex) {
			assignments = new int[7][equipListIndex + 1];
			assignments[selectedCategory][equipListIndex] = -1;
		}
		int heroIndex = getMember(activeIndex).typeIndex;
		// An id previews a swap, and -1 previews taking the current item off.
		if (assignments[selectedCategory][equipListIndex] != -1) {
			applyEquipment(heroIndex, assignments[selectedCategory][equipListIndex], selectedCategory, true, true);
		} else {
			applyEquipment(heroIndex, assignments[selectedCategory][equipListIndex], selectedCategory, false, true);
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
						itemListMenu.refresh();
					} else if (screenState == 19 && inBattle && selectedIndex < 0) {
						confirming = false;
					}
				}
			}
		} else if ((Menu) target == battleMenu) {
			switch (choice) {
				case 0:
					screenState = 20;
					categoryItemNames = listItemsByCategory(selectedCategory);
					break;
				case 1: {
					hasUsableItems();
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
					menuReturnState = 16;
					subState = 16;
					showMainMenu();
					break;
			}
		} else if ((Menu) target == systemMenu) {
			switch (choice) {
				case 0:
					showProgressMenu();
					break;
				case 1:
					showLoadMenu(1);
					break;
				case 2:
					showForumMenu();
					break;
				case 3:
					showColorMenu();
					break;
				case 4:
					screenState = -1;
					battleMenu = null;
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
					windowAlpha = 133;
					windowRed = 0;
					windowGreen = 0;
					windowBlue = 0;
					break;
			}
		} else if ((Menu) target == battleCommandMenu) {
			switch (choice) {
				case 0:
					pickNextUnit();
					break;
				case 1:
					openSkillMenu(actorOrder[0], 1);
					break;
				case 2: {
					canAct = true;
					defendFlags[actorOrder[0]] = true;
					finishAction();
					releaseResources();
				}
					break;
				case 3:
					boolean flyable = hasUsableItems();
					defendFlags[actorOrder[0]] = false;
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
					if (Math.abs(random.nextInt() % 100) <= 50 && !scriptedBattle) {
						canAct = false;
						resetBattle();
						encounterSteps = 0;
						clearAnimations();
						System.gc();
						phase = 5;
						screenState = 11;
					} else {
						if (!scriptedBattle)
							showMessage("撤退失败！", 500);
						else
							showMessage("不能撤退", 500);
						// A failed retreat still ends the actor's action through setPhase(3) and
						// finishAction.
						defendFlags[actorOrder[0]] = false;
						setPhase(3);
						finishAction();

						releaseResources();
						canAct = true;
						screenState = 19;
					}
					break;
			}
		} else if ((Menu) target == confirmMenu) {
			// The confirm choice is stored in scriptVarValues[2] before both confirm menus are
			// released.
			scriptVarValues[2] = choice;
			screenState = 11;
			confirmMenu = null;
			endMenu = null;
			setPhase(3);

		} else if ((Menu) target == itemListMenu) {
			// An entry is usable only while still held, where -1 marks a used-up entry, and only
			// if its column 1 type is not 16.
			if (itemIds[itemListMenu.getSelectedIndex()] >= 0
					&& itemCounts[itemIds[itemListMenu.getSelectedIndex()]] > 0
					&& readGridA(itemIds[itemListMenu.getSelectedIndex()], 1) != 16) {
				showTargetMenu();
			}
		} else if ((Menu) target == bottomMenu) {
			int tmp = getMember(bottomMenu.getSelectedIndex()).typeIndex;
			// menuReturnState holds the state that opened this target menu, as set in
			// showTargetMenu. 37 means a skill chosen in skillMenu.
			if (menuReturnState == 37) {
				byte d = skillTable[getMember(activeIndex).typeIndex][skillMenu.getSelectedIndex()];
				int id = readGridB(d, 4);
				int type = getMember(activeIndex).typeIndex;
				// MP must be strictly greater than the column 2 cost, so equal MP fails. Healing
				// is column 3 plus the caster's magicPower, capped at maxHp: 30 + 12 gives 42. Column
				// 4 = 0 heals one target and 1 heals the whole party. Any other value changes
				// nothing and leaves the menu open.
				if (id == 0 && mp[type] > readGridB(d, 2)) {
					currentHp[tmp] = currentHp[tmp] + readGridB(d, 3) + magicPower[type];
					if (currentHp[tmp] > maxHp[tmp])
						currentHp[tmp] = maxHp[tmp];
					mp[type] -= readGridB(d, 2);
					if (bottomMenu != null) {
						bottomMenu = null;
						System.gc();
					}

					screenState = menuReturnState;
				} else if (id == 1 && mp[type] > readGridB(d, 2)) {
					for (int i = 0; i < partyList.size(); i++) {
						tmp = getMember(i).typeIndex;

						currentHp[tmp] = currentHp[tmp] + readGridB(d, 3) + magicPower[type];
						if (currentHp[tmp] > maxHp[tmp])
							currentHp[tmp] = maxHp[tmp];
					}
					mp[type] -= readGridB(d, 2);
					if (bottomMenu != null) {
						bottomMenu = null;
						System.gc();
					}

					screenState = menuReturnState;
				}
			} else {
				int p = itemIds[itemListMenu.getSelectedIndex()];
				if (p >= 0) {
					Unit pl = getMember(bottomMenu.getSelectedIndex());
					// Flying members cannot take items during battle. Only types above 6, other
					// than 16, apply here.
					if ((!pl.flying || !inBattle) && readGridA(p, 1) > 6 && readGridA(p, 1) != 16) {
						if (readGridA(p, 1) == 7) {
							addHp(bottomMenu.getSelectedIndex(), p);
							addMp(bottomMenu.getSelectedIndex(), p);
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
						// A used-up entry becomes -1 so the check in itemListMenu rejects it, and
						// the labels are rebuilt.
						if (--itemCounts[p] <= 0) {
							itemCounts[p] = 0;
							itemIds[itemListMenu.getSelectedIndex()] = -1;
							itemListMenu.items = availableNames();
							itemListMenu.counts = itemCounts;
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
	 * Opens the party target list. The current state is kept in menuReturnState so handleAction
	 * can return to it.
	 */
	public void showTargetMenu() {
		labels = new String[partyList.size()];
		for (int i = 0; i < partyList.size(); i++) {
			labels[i] = getMember(i).name;
		}
		bottomMenu = new Menu(null, labels, 0, 0, partyList.size(), 1, 63);
		bottomMenu.lineHeight = 20;
		bottomMenu.width = 63;
		bottomMenu.x = originX + 50;
		bottomMenu.layout();
		bottomMenu.activate();
		bottomMenu.y -= 30;
		menuReturnState = screenState;
		screenState = 22;
	}

	/**
	 * i is a party index converted to a slot. The result is capped at maxHp, but nothing stops it
	 * dropping below 0 if column 5 is negative.
	 */
	public void addHp(int i, int id) {
		int tmp = getMember(i).typeIndex;
		currentHp[tmp] = currentHp[tmp] + readGridA(id, 5);
		if (currentHp[tmp] > maxHp[tmp])
			currentHp[tmp] = maxHp[tmp];
	}

	/**
	 * Same as addHp, using column 6 and capped at maxMp.
	 */
	public void addMp(int i, int id) {
		int tmp = getMember(i).typeIndex;
		mp[tmp] = mp[tmp] + readGridA(id, 6);
		if (mp[tmp] > maxMp[tmp])
			mp[tmp] = maxMp[tmp];
	}



    int actionFrame;
    String statusText;
    /**
     * Static and sized for three character types, so HP values persist across GameCanvas
     * instances.
     */
    static boolean highlightMode;
    boolean[] critFlags = new boolean[3];
    static boolean playerTurn;
    static boolean escaped;
    int defenseReduction;
    int[] damage;

    /**
     * Fills damageDealt[slot] when category is 1, otherwise damage[slot]. Category 1 is an enemy
     * hitting an ally. Otherwise, with allySkillActive set, an ally's skill is resolved by the
     * column-1 code of animationId; without it, an ally's normal attack. The result is left in the
     * slot array and is not returned.
     */
    public void calcDamage(int category, int actorId) {
        if (category == 1) {
            if (attackerIsEnemy) {
                this.actorIndex = actorId;

                // The roll gives 95 to 100 percent of the stat, for example magicDefense 40 gives 38 to
                // 40.
                defenseValue = magicDefense[allyUnits[this.actorIndex].typeIndex] * (95 + Math.abs(random.nextInt()) % 6) / 100;
                if (this.defendFlags[allyUnits[this.actorIndex].typeIndex]) {
                    // A unit flagged in defendFlags gets half again its defence, for example 40
                    // becomes 60.
                    defenseValue += defenseValue / 2;
                }

                // Slow is tested before silence, so a unit with both counts as slowed: defence is
                // halved, never doubled.
                if (allyUnits[this.actorIndex].slowTurns == 0 && allyUnits[this.actorIndex].silenceTurns == 0) {
                    damageDealt[this.actorIndex] = GameCanvas.readGridB(this.animationId, 3) - defenseValue;
                } else if (allyUnits[this.actorIndex].slowTurns > 0) {
                    damageDealt[this.actorIndex] = GameCanvas.readGridB(this.animationId, 3) - defenseValue / 2;
                } else if (allyUnits[this.actorIndex].silenceTurns > 0) {
                    damageDealt[this.actorIndex] = GameCanvas.readGridB(this.animationId, 3) - defenseValue * 2;
                }

                // Protect and weaken on the attacking enemy scale its magicPower, which is added
                // to the damage. Protect wins when both are set.
                if (enemies[this.attackQueue[0]].protectTurns == 0 && enemies[this.attackQueue[0]].weakenTurns == 0) {
                    damageDealt[this.actorIndex] += enemies[this.attackQueue[0]].magicPower + 0;
                } else if (enemies[this.attackQueue[0]].protectTurns > 0) {
                    damageDealt[this.actorIndex] += enemies[this.attackQueue[0]].magicPower / 2 + 0;
                } else if (enemies[this.attackQueue[0]].weakenTurns > 0) {
                    damageDealt[this.actorIndex] += enemies[this.attackQueue[0]].magicPower * 2 + 0;
                }

                this.critFlags[this.actorIndex] = false;
                // magicCritRate must be 1 to 100. Zero, or any value above 100, makes the divisor
                // 0 and throws ArithmeticException. A rate of 20 gives 100 / 20 = 5, a one-in-five
                // chance of doubling.
                if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].magicCritRate)) == 0) {
                    damageDealt[this.actorIndex] <<= 1;
                    this.critFlags[this.actorIndex] = true;
                    System.out.println("敌人魔法双倍");
                }

                // The clamp comes after the crit, so a doubled negative value still ends at 0.
                if (damageDealt[this.actorIndex] < 0) {
                    damageDealt[this.actorIndex] = 0;
                }
            } else {
                defenseValue = physDefense[allyUnits[this.actorIndex].typeIndex] * (95 + Math.abs(random.nextInt()) % 6) / 100;
                if (this.defendFlags[allyUnits[this.actorIndex].typeIndex]) {
                    defenseValue += defenseValue / 2;
                }

                // Only 100 or 101 percent. With integer division any stat under 100 is unchanged,
                // for example 50 * 101 / 100 = 50.
                this.attackPower = enemies[this.attackQueue[0]].attackStat * (100 + Math.abs(random.nextInt()) % 2) / 100;
                this.damageDealt[this.actorIndex] = this.attackPower - this.defenseValue;

                // A blocked hit still deals 1 to attackPower / 10, at least 1. For example
                // attackPower 35 gives 1 to 3.
                if (this.damageDealt[this.actorIndex] <= 0) {
                    int deltaRange;

                    deltaRange = this.attackPower / 10;
                    if (deltaRange == 0) {
                        deltaRange = 1;
                    }

                    this.damageDealt[this.actorIndex] = (Math.abs(random.nextInt() % deltaRange) + 1) + 0;
                }

                highlightMode = false;
                // These modifiers run after the floor, so halving a floored 1 can leave 0.
                if (enemies[this.attackQueue[0]].armorTurns > 0) {
                    this.damageDealt[this.actorIndex] >>= 1;
                } else if (enemies[this.attackQueue[0]].vulnerableTurns > 0) {
                    this.damageDealt[this.actorIndex] <<= 1;
                }

                // Barrier on the target adds a quarter, for example 20 becomes 25. Dispel halves
                // instead, and barrier is checked first.
                if (allyUnits[this.actorIndex].barrierTurns > 0) {
                    this.damageDealt[this.actorIndex] += Math.abs(this.damageDealt[this.actorIndex] / 4) + 0;
                } else if (allyUnits[this.actorIndex].dispelTurns > 0) {
                    this.damageDealt[this.actorIndex] >>= 1;
                }

                // critRate has the same 1-to-100 precondition as magicCritRate above.
                if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].critRate)) == 0) {
                    this.damageDealt[this.actorIndex] <<= 1;
                    highlightMode = true;
                    System.out.println("敌人物理双倍");
                }
            }
        } else if (this.allySkillActive) {
            this.selectedIndex = actorId;

            // Column 1 of the grid row picks the formula: these three codes, codes above 71, or
            // everything else (where code 46 also heals the caster).
            if ((GameCanvas.readGridB(this.animationId, 1) == 2) ||
                    (GameCanvas.readGridB(this.animationId, 1) == 43) ||
                    (GameCanvas.readGridB(this.animationId, 1) == 3)) {

                //  魔法伤害计算
                if (allyUnits[this.actorOrder[0]].protectTurns == 0 && allyUnits[this.actorOrder[0]].weakenTurns == 0) {
                    // Skill power from column 3 plus the caster's attack at 100 to 105 percent.
                    // For example power 10 and attack 40 give 50 to 52. Protect halves only the
                    // attack part; weaken doubles it.
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack[allyUnits[this.actorOrder[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100) + 0;
                } else if (allyUnits[this.actorOrder[0]].protectTurns > 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack[allyUnits[this.actorOrder[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100 / 2) + 0;
                } else if (allyUnits[this.actorOrder[0]].weakenTurns > 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack[allyUnits[this.actorOrder[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100 * 2) + 0;
                }

                if (enemies[selectedIndex].slowTurns == 0 && enemies[selectedIndex].silenceTurns == 0) {
                    this.damage[actorId] -= enemies[selectedIndex].defense;
                } else if (enemies[selectedIndex].slowTurns > 0) {
                    this.damage[actorId] -= enemies[selectedIndex].defense / 2;
                } else if (enemies[selectedIndex].silenceTurns > 0) {
                    this.damage[actorId] -= enemies[selectedIndex].defense * 2;
                }

                if (this.damage[actorId] < 0) {
                    this.damage[actorId] = 0;
                }

                this.critFlags[actorId] = false;
                // magicCritRate of the caster's type must be 1 to 100, or the divisor becomes 0.
                if (Math.abs(random.nextInt() % (100 / this.magicCritRate[allyUnits[this.actorOrder[0]].typeIndex])) == 0) {
                    this.damage[actorId] <<= 1;
                    this.critFlags[actorId] = true;
                    System.out.println("魔法双倍");
                }

            } else if (GameCanvas.readGridB(this.animationId, 1) > 71) {
                //  物理伤害计算
                if (allyUnits[this.actorOrder[0]].armorTurns == 0 && allyUnits[this.actorOrder[0]].vulnerableTurns == 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack[allyUnits[this.actorOrder[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100) + 0;
                } else if (allyUnits[this.actorOrder[0]].armorTurns > 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack[allyUnits[this.actorOrder[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100 / 2) + 0;
                } else if (allyUnits[this.actorOrder[0]].vulnerableTurns > 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack[allyUnits[this.actorOrder[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100 * 2) + 0;
                }

                //  敌人防御
                this.defenseReduction = enemies[this.selectedIndex].physDefense * (95 + Math.abs(random.nextInt()) % 6) / 100;
                this.damage[actorId] -= this.defenseReduction;
                if (this.damage[actorId] <= 0) {
                    // The floor range comes from the skill's attack before the defence was taken off.
                    this.damage[actorId] = (Math.abs(random.nextInt() % ((this.damage[actorId] + this.defenseReduction) / 10 + 1)) + 1) + 0;
                }
                if (enemies[selectedIndex].barrierTurns > 0) {
                    this.damage[actorId] += Math.abs(this.damage[actorId] / 4) + 0;
                } else if (enemies[selectedIndex].dispelTurns > 0) {
                    this.damage[actorId] >>= 1;
                }
                critFlags[actorId] = false;

                // Every code not in this list may double on a roll above 80, that is 19 chances in
                // 100.
                if (GameCanvas.readGridB(this.animationId, 1) != 76 && GameCanvas.readGridB(this.animationId, 1) != 71 && GameCanvas.readGridB(this.animationId, 1) != 3 && GameCanvas.readGridB(this.animationId, 1) != 45 && GameCanvas.readGridB(this.animationId, 1) != 46) {
                    //  物理双倍攻击率
                    if (Math.abs(random.nextInt()) % 100 > 80) {
                        this.damage[actorId] <<= 1;
                        critFlags[actorId] = true;
                        System.out.println("物理双倍");
                    }
                } else {
                    // This switch keys on animationId itself, not on the column-1 code tested
                    // above.
                    switch (animationId) {
                        case 46:
                            // Cut to 70 percent, for example 50 becomes 35. On a roll above 70 (29
                            // in 100) it is then multiplied by 7, so 35 becomes 245.
                            this.damage[actorId] = this.damage[actorId] * 7 / 10;
                            if (Math.abs(random.nextInt()) % 100 > 70) {
                                this.damage[actorId] = this.damage[actorId] * 7;
                                critFlags[actorId] = true;
                                System.out.println("物理双倍");
                            }
                            break;
                        case 47:
                            this.damage[actorId] = this.damage[actorId] * 3 / 10;
                            break;
                        default:
                            break;
                    }
                }

            } else {
                if (allyUnits[this.actorOrder[0]].protectTurns == 0 && allyUnits[this.actorOrder[0]].weakenTurns == 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.magicPower[allyUnits[this.actorOrder[0]].typeIndex]);
                } else if (allyUnits[this.actorOrder[0]].protectTurns > 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.magicPower[allyUnits[this.actorOrder[0]].typeIndex] / 2);
                } else if (allyUnits[this.actorOrder[0]].weakenTurns > 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.magicPower[allyUnits[this.actorOrder[0]].typeIndex] * 2);
                }

                //  敌人防御
                if (enemies[actorId].slowTurns == 0 && enemies[actorId].silenceTurns == 0) {
                    this.damage[actorId] -= enemies[actorId].defense;
                } else if (enemies[actorId].slowTurns > 0) {
                    this.damage[actorId] -= enemies[actorId].defense / 2;
                } else if (enemies[actorId].silenceTurns > 0) {
                    this.damage[actorId] -= enemies[actorId].defense * 2;
                }

                if (this.damage[actorId] < 0) {
                    this.damage[actorId] = 0;
                }
                critFlags[actorId] = false;

                if (Math.abs(random.nextInt() % (100 / this.magicCritRate[allyUnits[this.actorOrder[0]].typeIndex])) == 0) {
                    this.damage[actorId] <<= 1;
                    critFlags[actorId] = true;
                    System.out.println("魔法双倍");
                }
                if (GameCanvas.readGridB(this.animationId, 1) == 46) {    //  魔防吸收
                    switch (animationId) {
                        case 33:
                            // Heals the caster by half the damage dealt, capped at maxHp.
                            currentHp[allyUnits[this.actorOrder[0]].typeIndex] += this.damage[actorId] / 2;
                            if (currentHp[allyUnits[this.actorOrder[0]].typeIndex] > maxHp[allyUnits[this.actorOrder[0]].typeIndex]) {
                                currentHp[allyUnits[this.actorOrder[0]].typeIndex] = maxHp[allyUnits[this.actorOrder[0]].typeIndex];
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // A skill with zero power deals nothing, whatever the stats or crit roll gave.
            if (GameCanvas.readGridB(this.animationId, 3) == 0) {
                this.damage[actorId] = 0;
            }

        } else {
            //  普通攻击
            this.baseDamage = this.attack[allyUnits[this.actorOrder[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100;
            // The target's physDefense is rolled at 95 to 100 percent.
            this.defenseReduction = enemies[this.selectedIndex].physDefense * (95 + Math.abs(random.nextInt()) % 6) / 100;
            this.damage[this.selectedIndex] = this.baseDamage - this.defenseReduction;

            // The attacker's armor or vulnerable state scales the raw difference before the floor
            // below. The floor therefore always ends at 1 or more, for example baseDamage 50 gives
            // 1 to 6.
            if (allyUnits[this.actorOrder[0]].armorTurns > 0) {
                this.damage[this.selectedIndex] >>= 1;
            } else if (allyUnits[this.actorOrder[0]].vulnerableTurns > 0) {
                this.damage[this.selectedIndex] <<= 1;
            }

            if (this.damage[this.selectedIndex] <= 0) {
                this.damage[this.selectedIndex] = Math.abs(random.nextInt() % (this.baseDamage / 10 + 1)) + 1;
            }

            if (enemies[this.selectedIndex].barrierTurns > 0) {
                this.damage[this.selectedIndex] += Math.abs(this.damage[this.selectedIndex] / 4);
            } else if (enemies[this.selectedIndex].dispelTurns > 0) {
                // Dispel halving runs after the floor, so a floored 1 can end at 0.
                this.damage[this.selectedIndex] >>= 1;
            }

            highlightMode = false;
            // critRate of the attacker's type must be 1 to 100, or the divisor is 0.
            if (Math.abs(random.nextInt() % (100 / this.critRate[allyUnits[this.actorOrder[0]].typeIndex])) == 0) {
                this.damage[this.selectedIndex] <<= 1;
                highlightMode = true;
                System.out.println("物理双倍");
            }
        }
    }

    /**
     * Works out damage for the action, then replaces effectImages with its frames. frameImages
     * must already be allocated for the cases that write frameImages[0].
     */
    public void loadMagicImages(int actionType, boolean selfOnly) {
        // Created on first use only. It serves the default case below.
        if (cacheLoader == null) {
            cacheLoader = new ResourceLoader("/oe.pak");
        }

        // A self-targeted skill stores its value in the caster's own slot. Enemies are not
        // touched.
        if (selfOnly) {
            if (allyUnits[this.actorOrder[0]].protectTurns == 0 && allyUnits[this.actorOrder[0]].weakenTurns == 0) {
                this.damage[this.actorOrder[0]] = GameCanvas.readGridB(this.animationId, 3) + this.magicPower[allyUnits[this.actorOrder[0]].typeIndex];
            } else if (allyUnits[this.actorOrder[0]].protectTurns > 0) {
                this.damage[this.actorOrder[0]] = GameCanvas.readGridB(this.animationId, 3) + this.magicPower[allyUnits[this.actorOrder[0]].typeIndex] / 2;
            } else if (allyUnits[this.actorOrder[0]].weakenTurns > 0) {
                this.damage[this.actorOrder[0]] = GameCanvas.readGridB(this.animationId, 3) + this.magicPower[allyUnits[this.actorOrder[0]].typeIndex] * 2;
            }

            if (GameCanvas.readGridB(this.animationId, 3) == 0) {
                this.damage[this.actorOrder[0]] = 0;
            }
        } else {
            if (this.attackerIsEnemy) {
                // Category 1 routes calcDamage to the enemy-attacks-ally branch.
                int temp = 1;
                // Column 4 equal to 1 hits every living unit on the opposing side. Dead units are
                // skipped, so their slots keep earlier values.
                if (GameCanvas.readGridB(actionType, 4) == 1) {
                    for (int i = 0; i < allyUnits.length; i++) {
                        if (!allyUnits[i].dead) {
                            this.calcDamage(temp, i);
                        }
                    }
                } else {
                    this.calcDamage(temp, this.actorIndex);
                }
            } else if (GameCanvas.readGridB(actionType, 4) == 1) {
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].dead) {
                        this.calcDamage(0, i);
                    }
                }
            } else {
                this.calcDamage(0, this.selectedIndex);
            }
        }

        // 按动作载入特效图片
        switch (actionType) {
            case 0:
                // The old array is dropped before new images load, so its images can be reclaimed
                // first.
                effectImages = null;
                effectImages = new Image[2];
                effectImages[0] = this.loadImage("/magie/mg01.i");
                effectImages[1] = this.loadImage("/magie/mg02.i");
                animationTime = -2013200640;
                break;
            case 1:
                effectImages = null;
                effectImages = new Image[3];
                effectImages[0] = loadImage("/magie/mg00.i");
                effectImages[1] = loadImage("/magie/mg01.i");
                effectImages[2] = loadImage("/magie/mg02.i");
                break;
            case 2:
                effectImages = null;
                effectImages = new Image[2];
                effectImages[0] = this.loadImage("/magie/mgg0.i");
                // Splitting at the full width and height gives a single frame.
                frameImages[0] = splitFrames(effectImages[0], effectImages[0].getWidth(), effectImages[0].getHeight(), -1);
                animationTime = -1996488960;
                break;
            case 3:
                effectImages = null;
                effectImages = new Image[1];
                if (allySkillActive) {
                    effectImages[0] = this.loadImage("/magie/mg42.i");
                } else {
                    effectImages[0] = this.loadImage("/magie/mg42a.i");
                }
                animationTime = -1996553985;
                break;
            case 4:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/mg4.i"), 44, 28, -1);
                animationTime = -2013265665;
                break;
            case 5:
                effectImages = new Image[2];
                effectImages[0] = this.loadImage("/magie/mg6.i");
                animationTime = -1275068416;
                break;
            case 6:
                effectImages = null;
                effectImages = new Image[1];
                effectImages[0] = this.loadImage("/magie/mg7.i");
                if (allySkillActive) {
                    for (int i = 0; i < this.enemyXs.length; i++) {
                        this.enemyXs[i] = 6 * i;
                    }
                } else {
                    for (int i = 0; i < this.enemyXs.length; i++) {
                        this.enemyXs[i] = -6 * i;
                    }
                }
                animationTime = -2013200640;
                break;
            case 7:
                effectImages = null;
                effectImages = new Image[1];
                effectImages[0] = this.loadImage("/magie/mg15.i");
                // A strip three frames wide, for example 90 pixels gives 30-pixel frames.
                frameImages[0] = splitFrames(effectImages[0], effectImages[0].getWidth() / 3, effectImages[0].getHeight(), -1);
                animationTime = -2013265665;
                break;
            case 8:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/mg13.i"), 32, 32, -1);
                animationTime = -2013265665;
                break;
            case 9:
                effectImages = null;
                effectImages = new Image[1];
                effectImages[0] = loadImage("/magie/mg9.i");
                animationTime = -2013265665;
                break;
            case 10:
                effectImages = null;
                effectImages = new Image[2];
                if (allySkillActive) {
                    effectImages[0] = this.loadImage("/magie/mg81.i");
                    effectImages[1] = this.loadImage("/magie/mg82.i");
                } else {
                    effectImages[0] = this.loadImage("/magie/mg81a.i");
                    effectImages[1] = this.loadImage("/magie/mg82a.i");
                }
                animationTime = -2013265665;
                break;
            case 11:
                effectImages = null;
                effectImages = new Image[3];
                // Loaded in reverse, so index 0 holds mgg3 and index 2 holds mgg1.
                effectImages[2] = this.loadImage("/magie/mgg1.i");
                effectImages[1] = this.loadImage("/magie/mgg2.i");
                effectImages[0] = this.loadImage("/magie/mgg3.i");
                animationTime = -2013265665;
                break;
            case 12:
                effectImages = null;
                effectImages = new Image[1];
                if (allySkillActive) {
                    effectImages[0] = this.loadImage("/magie/mg12.i");
                } else if (this.attackerIsEnemy) {
                    effectImages[0] = enemies[this.attackQueue[0]].images[1];
                }
                animationTime = -2013265665;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                effectImages = null;
                effectImages = new Image[3];
                effectImages[0] = this.loadImage("/magie/mg00a.i");
                effectImages[1] = this.loadImage("/magie/mg01a.i");
                effectImages[2] = this.loadImage("/magie/mg02a.i");
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/shengguang.i"), 23, 26, -1);
                break;
            case 32:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/guangmjian.i"), 60, 40, -1);
                break;
            case 33:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/mfxs.i"), 20, 20, -1);
                break;
            case 34:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/hamy.i"), 25, 24, -1);
                break;
            case 35:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/heianjian.i"), 60, 40, -1);
                break;
            case 36:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/daoguang2.i"), 30, 40, -1);
                break;
            case 37:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/ssld2.i"), 40, 40, -1);
                break;
            case 38:
            case 39:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/podan.i"), 19, 25, -1);
                break;
            case 40:
            case 41:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/pojia.i"), 25, 32, -1);
                break;
            case 42:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/kuangye.i"), 22, 13, -1);
                break;
            case 43:
            case 45:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/daoguang2.i"), 30, 40, -1);
                break;
            case 44:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/diufu.i"), 36, 24, -1);
                break;
            case 46:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/huohua2.i"), 40, 40, -1);
                break;
            case 47:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/huohua.i"), 40, 40, -1);
                break;
            case 48:
            case 49:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/jianguang.i"), 29, 45, -1);
                break;
            case 50:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/huangwu.i"), 35, 32, -1);
                break;
            case 51:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/lvwu.i"), 35, 32, -1);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
                effectImages = null;
                effectImages = splitFrames(loadImage("/magie/hongwu.i"), 35, 32, -1);
                break;
            default:
                effectImages = null;
                this.effectImages = new Image[4];
                // The fallback images come from the packed resource file, not from separate files.
                effectImages[0] = cacheLoader.loadImage("/mg00a.i");
                effectImages[1] = cacheLoader.loadImage("/mg01a.i");
                effectImages[2] = cacheLoader.loadImage("/mg02a.i");
                effectImages[3] = cacheLoader.loadImage("/mg5.i");
                break;
        }

        // Asks the VM to reclaim the images dropped above before the effect plays.
        System.gc();
    }

    /**
     * Sets up the battle step named by actionType: targets, damage, screen anchors and effect
     * images. Codes without a case only record currentAction.
     */
    public void startAction(int actionType) {
        // Flushes any pending repaint before the battle state is changed.
        this.refreshScreen();
        currentAction = actionType;
        actionFrame = 0;
        this.canAct = true;
        switch (currentAction) {
            case 52:
                this.allMode = false;
                this.ended = true;
                // animationId -1 marks a move with no skill row. Damage is computed as a
                // category-0 hit on the selected enemy.
                this.animationId = -1;
                calcDamage(0, this.selectedIndex);
                anchorX = this.offsetX[this.actorOrder[0]];
                // The 35 and 26 pixel offsets place the attacker's end point next to the target.
                this.offsetDx = this.offsetX[this.selectedIndex] + 35;
                if (allyUnits.length > 1) {
                    anchorY = this.offsetY[this.actorOrder[0]];
                    this.offsetDy = this.offsetY[this.actorOrder[0]] - this.offsetY[this.selectedIndex] - 26;
                } else {
                    // With a single ally its sprite sits at the second row position, so offsetY is
                    // read one slot down. For example an ally in slot 0 uses offsetY[1].
                    anchorY = this.offsetY[this.actorOrder[0] + 1];
                    this.offsetDy = this.offsetY[this.actorOrder[0] + 1] - this.offsetY[this.selectedIndex] - 26;
                }
                allyUnits[this.actorOrder[0]].actionState = 1;
                break;
            case 53:
                showingDamageNumbers = true;
                break;
            case 54:
                this.allMode = false;
                showingDamageNumbers = false;
                ended = false;
                releaseResources();

                for (int i = 0; i < allyUnits.length; i++) {
                    allyUnits[i].acted = false;
                }

                screenState = 19;

                playerTurn = true;

                // livingAllies[0] holds a count, and entries 1 to that count hold candidate ally
                // slots. For example {2, 0, 2} picks slot 0 or slot 2. A count of 0 throws
                // ArithmeticException.
                this.actorIndex = livingAllies[Math.abs(random.nextInt() % livingAllies[0]) + 1];

                // Must follow the pick above, since calcDamage reads actorIndex.
                calcDamage(1, actorIndex);

                anchorX = this.offsetX[this.attackQueue[0]];
                anchorY = this.offsetY[this.attackQueue[0]];
                this.offsetDx = this.offsetX[this.actorIndex] + 25;
                if (allyUnits.length > 1) {
                    this.offsetDy = this.offsetY[this.actorIndex] - this.offsetY[this.attackQueue[0]] - 4 * 12;
                } else {
                    this.offsetDy = this.offsetY[this.actorIndex + 1] - this.offsetY[this.attackQueue[0]] - 4 * 12;
                }
                break;
            case 55: // 逃跑
                escaped = true;
                break;
            case 58:
                allySkillActive = true;
                // The effect starts at the caster's centre. The travel distance runs from caster
                // to target.
                anchorX = this.effectX = Unit.allyBaseX + offsetX[this.actorOrder[0]];
                this.offsetDx = this.offsetX[this.actorOrder[0]] - this.offsetX[this.selectedIndex];
                if (allyUnits.length > 1) {
                    anchorY = this.effectY = Unit.allyBaseY - 5 + this.offsetY[this.actorOrder[0]];
                    this.offsetDy = this.offsetY[this.actorOrder[0]] - this.offsetY[this.selectedIndex];
                } else {
                    anchorY = this.effectY = Unit.allyBaseY - 5 + this.offsetY[this.actorOrder[0] + 1];
                    this.offsetDy = this.offsetY[this.actorOrder[0] + 1] - this.offsetY[this.selectedIndex];
                }
                System.gc();
                break;
            case 59:  //敌人攻击动作动画
                this.attackerIsEnemy = true;

                this.releaseResources();
                screenState = 19;
                // Every acted flag is cleared first. Only a hit on all living allies sets them
                // again below.
                for (int i = 0; i < allyUnits.length; i++) {
                    allyUnits[i].acted = false;
                }
                this.animationId = enemies[attackQueue[0]].actionType;

                if (GameCanvas.readGridB(animationId, 4) == 1) {
                    this.allMode = true;
                    for (int j = 0; j < allyUnits.length; j++) {
                        if (!allyUnits[j].dead) allyUnits[j].acted = true;
                    }
                } else {
                    this.allMode = false;
                }

                // Picked before the offsets and before loadMagicImages, which both read
                // actorIndex.
                actorIndex = livingAllies[Math.abs(random.nextInt() % livingAllies[0]) + 1];

                effectX = anchorX = Unit.enemyBaseX + this.offsetX[this.attackQueue[0]];
                // A lone enemy is drawn at the second row position, so offsetY is read one slot
                // down.
                if (enemies.length > 1) {
                    effectY = anchorY = Unit.enemyBaseY - 5 + this.offsetY[this.attackQueue[0]];
                    this.offsetDy = this.offsetY[this.attackQueue[0]] - this.offsetY[this.actorIndex];
                } else {
                    effectY = anchorY = Unit.enemyBaseY - 5 + this.offsetY[this.attackQueue[0] + 1];
                    this.offsetDy = this.offsetY[this.attackQueue[0] + 1] - this.offsetY[this.actorIndex];
                }
                this.offsetDx = this.offsetX[this.attackQueue[0]] - this.offsetX[this.actorIndex];

                // Needs animationId, allMode and actorIndex set above. It also computes the
                // damage.
                this.loadMagicImages(animationId, false);

                // Codes below 72 cost MP from column 2. Codes above 41 also use up stock from
                // column 5, so codes 42 to 71 pay both.
                if (GameCanvas.readGridB(animationId, 1) < 72) {
                    enemies[attackQueue[0]].mp -= GameCanvas.readGridB(animationId, 2);
                }

                if (GameCanvas.readGridB(animationId, 1) > 41) {
                    enemies[attackQueue[0]].hp -= GameCanvas.readGridB(animationId, 5);
                }
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Forces a synchronous repaint so the screen matches the state before it changes.
     */
    public void refreshScreen() {
        this.repaint();
        this.serviceRepaints();
    }


    String infoText;


    /**
     * Indexed by ally slot, not by position in allyUnits. This is the amount added to an ally's
     * gauge on each advance.
     */
    /**
     * Indexed by ally slot. This is the value at which an ally's gauge counts as full.
     */

    boolean allyAttacking;







    /**
     * Ally gauges, indexed by slot like speed and magic.
     */

    /**
     * Enemy gauges, indexed by position in enemies, not by slot.
     */















    /**
     * Runs one frame: fills gauges, picks who acts next, then steps the current action state. It
     * always ends with a screen refresh.
     */
    public void advance()

    {

        // 不在行动动画状态时才推进计时
        if (currentAction != 53 && currentAction != 52 && currentAction != 58 && currentAction != 59 && currentAction != 54 && currentAction != 55)
        {

            // 角色计时
            for (int i = 0; i < allyUnits.length; i++)
            {
                Unit temp = allyUnits[i];
                int speedTemp = temp.typeIndex;
                if (!temp.dead)
                {
                    // A full gauge is not filled again until something else resets it, so each
                    // unit is queued at most once per fill.
                    if (cooldowns[speedTemp] < magic[speedTemp])
                    {

                        // Slow is checked before haste, so a unit with both counts as slowed. With
                        // speed 6 the gain is 6, or 3 when slowed, or 12 with haste. Integer
                        // division means a slowed speed of 1 adds nothing.
                        if (allyUnits[i].slowTurns == 0 && allyUnits[i].hasteTurns == 0)
                        {
                            cooldowns[speedTemp] += speed[speedTemp];
                        }
                        else if (allyUnits[i].slowTurns > 0)
                        {
                            cooldowns[speedTemp] += (speed[speedTemp] / 2);
                        }
                        else if (allyUnits[i].hasteTurns > 0)
                        {
                            cooldowns[speedTemp] += (speed[speedTemp] * 2);
                        }

                        if (cooldowns[speedTemp] >= magic[speedTemp])
                        {

                            // Clamps the gauge so it never goes past the max.
                            cooldowns[speedTemp] = magic[speedTemp];

                            // Pre-increment means actorOrderLast points at the last filled entry, so
                            // -1 means the queue is empty.
                            if (allyUnits[i].stunTurns == 0 && allyUnits[i].sleepTurns == 0)
                            {
                                actorOrder[++actorOrderLast] = i;
                            }
                            else
                            {

                                if (allyUnits[i].stunTurns != 0)
                                {
                                    allyUnits[i].stunTurns -= 1;
                                }
                                if (allyUnits[i].sleepTurns != 0)
                                {
                                    allyUnits[i].sleepTurns -= 1;
                                }

                                // A stunned or asleep unit loses this turn and its gauge starts
                                // over from 0.
                                cooldowns[speedTemp] = 0;
                            }

                            // Status counters drop by one each time the gauge fills, not on every
                            // frame. Faster units therefore lose their effects sooner in real
                            // time.
                            if (allyUnits[i].slowTurns > 0)
                            {
                                allyUnits[i].slowTurns -= 1;
                            }

                            if (allyUnits[i].hasteTurns > 0)
                            {
                                allyUnits[i].hasteTurns -= 1;
                            }

                            if (allyUnits[i].shieldTurns > 0)
                            {
                                allyUnits[i].shieldTurns -= 1;
                            }

                            if (allyUnits[i].attackBuffTurns > 0)
                            {
                                allyUnits[i].attackBuffTurns -= 1;
                            }

                            if (allyUnits[i].defenseBuffTurns > 0)
                            {
                                allyUnits[i].defenseBuffTurns -= 1;
                            }

                            if (allyUnits[i].attackDebuffTurns > 0)
                            {
                                allyUnits[i].attackDebuffTurns -= 1;
                            }

                            if (allyUnits[i].defenseDebuffTurns > 0)
                            {
                                allyUnits[i].defenseDebuffTurns -= 1;
                            }

                            if (allyUnits[i].poisonTurns > 0)
                            {
                                allyUnits[i].poisonTurns -= 1;
                            }

                            if (allyUnits[i].silenceTurns > 0)
                            {
                                allyUnits[i].silenceTurns -= 1;
                            }

                            if (allyUnits[i].reflectTurns > 0)
                            {
                                allyUnits[i].reflectTurns -= 1;
                            }

                        }
                    }
                }
            }
            // 敌人计时
            for (int i = 0; i < enemies.length; i++)
            {

                Unit temp = enemies[i];

                if (!temp.dead)
                {

                    if (this.enemyCooldowns[i] < temp.gaugeMax)
                    {

                        // Haste does not speed up an enemy's gauge, yet the enemy's hasteTurns
                        // still counts down below.
                        if (enemies[i].slowTurns == 0)
                        {
                            enemyCooldowns[i] += enemies[i].gaugeSpeed;
                        }
                        else
                        {
                            enemyCooldowns[i] += (enemies[i].gaugeSpeed / 2);
                        }

                        if (enemyCooldowns[i] >= temp.gaugeMax)
                        {

                            enemyCooldowns[i] = temp.gaugeMax;

                            if (enemies[i].sleepTurns == 0 && enemies[i].stunTurns == 0)
                            {
                                // Same queue rule as actorOrder: attackCount is the index of the
                                // last entry, and -1 means empty.
                                attackQueue[++attackCount] = i;
                            }
                            else
                            {

                                if (enemies[i].sleepTurns > 0)
                                {
                                    enemies[i].sleepTurns -= 1;
                                }
                                if (enemies[i].stunTurns > 0)
                                {
                                    enemies[i].stunTurns -= 1;
                                }

                                enemyCooldowns[i] = 0;
                            }

                            if (enemies[i].slowTurns > 0)
                            {
                                enemies[i].slowTurns -= 1;
                            }

                            if (enemies[i].hasteTurns > 0)
                            {
                                enemies[i].hasteTurns -= 1;
                            }

                            if (enemies[i].shieldTurns > 0)
                            {
                                enemies[i].shieldTurns -= 1;
                            }

                            if (enemies[i].attackBuffTurns > 0)
                            {
                                enemies[i].attackBuffTurns -= 1;
                            }

                            if (enemies[i].defenseBuffTurns > 0)
                            {
                                enemies[i].defenseBuffTurns -= 1;
                            }

                            if (enemies[i].attackDebuffTurns > 0)
                            {
                                enemies[i].attackDebuffTurns -= 1;
                            }

                            if (enemies[i].defenseDebuffTurns > 0)
                            {
                                enemies[i].defenseDebuffTurns -= 1;
                            }

                            if (enemies[i].poisonTurns > 0)
                            {
                                enemies[i].poisonTurns -= 1;
                            }

                            if (enemies[i].silenceTurns > 0)
                            {
                                enemies[i].silenceTurns -= 1;
                            }

                            if (enemies[i].reflectTurns > 0)
                            {
                                enemies[i].reflectTurns -= 1;
                            }

                        }

                    }

                }

            }

            // An ally turn starts only when no enemy is queued.
            if (this.attackCount < 0)
            {
                if (this.actorOrder[0] >= 0)
                {
                    // The flag is cleared at once, so later frames do not start the same ally's
                    // turn again.
                    if (this.canStartTurn[allyUnits[this.actorOrder[0]].typeIndex])
                    {
                        if (allyUnits[this.actorOrder[0]].sleepTurns == 0 && allyUnits[this.actorOrder[0]].stunTurns == 0)
                        {
                            this.canAct = false;
                            this.canStartTurn[allyUnits[this.actorOrder[0]].typeIndex] = false;
                            allyUnits[this.actorOrder[0]].acting = true;
                            // 加载我方战斗界面图像
                            loadFightImages(allyUnits[this.actorOrder[0]].typeIndex);
                        }
                        else
                        {

                            // The ally was put to sleep or stunned after joining the queue, so the
                            // turn is used up here.
                            if (allyUnits[this.actorOrder[0]].sleepTurns != 0)
                            {
                                allyUnits[this.actorOrder[0]].sleepTurns -= 1;
                            }
                            if (allyUnits[this.actorOrder[0]].stunTurns != 0)
                            {
                                allyUnits[this.actorOrder[0]].stunTurns -= 1;
                            }
                            this.finishAction();

                        }
                    }
                }
            }

            if (this.attackCount >= 0)
            {

                // Clears the acted flags before the enemy moves, passing the current autoTargeting
                // mode.
                if (this.selectedIndex != -1)
                {
                    this.clearTargetSelection(this.autoTargeting);
                }
                // 加载敌方战斗动画

                if (Math.abs(random.nextInt() % 100) >= 70 && enemies[attackQueue[0]].specialSkill != 0)
                {
                    startAction(59);
                }
                else
                {
                    startAction(54);
                }

            }

        }

        // Frame counter for the current state. Thresholds such as == 5 or > 8 below are counted in
        // calls to advance.
        this.actionFrame++;
        switch (currentAction)
        {

        case 51:
            runState(51);
            break;

        case 52:

            // The hit lands at frame 5 and the state moves on after frame 8.
            if (this.actionFrame == 5)
            {
                allyUnits[actorOrder[0]].pose = 2;
                useSkill(0);
            }

            if (this.actionFrame > 8)
            {
                runState(52);
            }
            break;

        case 53:

            // The wait is longer when a skill effect is present: frame 10 instead of frame 5.
            if (this.allyUnits[this.actorOrder[0]].skillEffect > 0)
            {

                if (this.actionFrame == 10)
                {
                    runState(53);
                }

            }
            else
            {

                if (this.actionFrame == 5)
                {
                    runState(53);
                }

            }
            break;

        case 54:
            // The enemy hit lands at frame 8 and the state moves on after frame 11.
            if (this.actionFrame == 8)
            {
                useSkill(1);
            }
            if (this.actionFrame > 11)
            {
                runState(54);
            }
            break;

        case 55:

            if (this.enemies[this.attackQueue[0]].skillEffect > 0)
            {

                if (this.actionFrame == 10)
                {
                    runState(55);
                }

            }
            else
            {

                if (this.actionFrame == 5)
                {
                    runState(55);
                }

            }

            break;

        case 57:

            runState(57);

            break;

        default:
            break;
        }
        if (this.allySkillActive || this.attackerIsEnemy)
        {
            // 58 ends the effect for an attacking ally and 59 for an attacking enemy.
            int an = 58;
            if (this.attackerIsEnemy)
            {
                an = 59;
            }
            switch (this.animationId)
            {
            case 10:
                // Four new particles are queued on every frame until frame 15.
                if (this.actionFrame > 15)
                {
                    runState(an);
                }
                else
                {

                    int len = 4;
                    ImageCache im = new ImageCache(effectImages, len, 1);
                    // mul negates the fourth particle argument when an ally attacks.
                    int mul = -1;
                    if (this.attackerIsEnemy)
                        mul = 1;
                    for (int i = 0; i < len; i++)
                    {
                        im.setParticle(i, Math.abs(random.nextInt() % effectImages.length), -20, mul * 15, 15, 15);

                    }
                    this.animQueue.addElement(im);
                }
                break;
            case 11:
                if (this.actionFrame > 10)
                {
                    runState(an);
                }
                else
                {
                    int len = 1;
                    int x = Unit.enemyBaseX;
                    int y = Unit.enemyBaseY;
                    // The target position comes from the attacked side: the selected enemy when an
                    // ally attacks, the acting ally when an enemy attacks.
                    int tx = this.selectedIndex;
                    if (this.attackerIsEnemy)
                    {

                        x = Unit.allyBaseX;
                        y = Unit.allyBaseY;
                        tx = this.actorIndex;
                        if (this.allyUnits.length == 1)
                        {
                            // With a single ally, offset index 1 is used instead of actorIndex.
                            tx = 1;
                        }
                    }
                    // Picks 0..2, which covers the three effectImages entries.
                    ImageCache im = new ImageCache(effectImages[Math.abs(random.nextInt() % 3)], len, 1);
                    for (int i = 0; i < len; i++)
                    {
                        im.setParticle(
                                i,
                                x + offsetX[(tx)] + Math.abs(random.nextInt() % 30),
                                y + offsetY[(tx)] + Math.abs(random.nextInt() % 30), 0, -4, 10);

                    }
                    this.animQueue.addElement(im);
                }
                break;
            case 12:
                // This burst is spawned only once, on the first frame of the state.
                if (actionFrame == 1)
                {
                    int len = 20;
                    ImageCache im = new ImageCache(effectImages[0], len, 1);
                    int x = Unit.allyBaseX;
                    int y = Unit.allyBaseY;
                    int tx = this.selectedIndex;
                    int mul = -1;
                    if (this.attackerIsEnemy)
                    {
                        x = Unit.enemyBaseX;
                        y = Unit.enemyBaseY;
                        tx = this.actorIndex;
                        if (this.allyUnits.length == 1)
                        {
                            tx = 1;
                        }
                        mul = 1;
                    }
                    for (int i = 0; i < len; i++)
                    {
                        im.setParticle(i, x + offsetX[(tx)], y + offsetY[(tx)],
                                mul * ((Math.abs(random.nextInt() % 4) + 4) * 3), random.nextInt() % 1, 20);
                    }
                    this.animQueue.addElement(im);
                }

                if (this.actionFrame > 10)
                {
                    runState(an);
                }
                break;
            default:
                break;
            }
        }

        // 调用窗体刷新
        this.refreshScreen();
    }



  static final byte STATE_INTRO = 17;
  static int tag;
  int difficult2 = 1;
  byte[][] screenMapCanbot;
  public int[] effectType = new int[3];
  public int savedY;
  public int savedX;
  public boolean flagged;
  public String[] infoLines;
  static final byte STATE_TITLE = 21;
  static final byte KEY_UP3 = 79;
  static final byte KEY_UP4 = 38;
  boolean isPaused;
  Menu mainMenu;

  /**
   * Runs one battle state: 52/53 resolve an ally's action, 54/55 an enemy's, 57 and 60 end the
   * battle, and 61/62 play the hit. States may call runState recursively, so every field written
   * before such a call is already set when the nested state runs.
   */
  public void runState(int state) {
    // Every state starts with no pending action. The animation frame is kept while an effect
    // animation is active so that it is not restarted.
    currentAction = -1;
    if (!this.allySkillActive) {
      this.actionFrame = 0;
    }
    switch (state) {
      case 51:
        busy = false;
        break;

      case 52:
        this.ended = false;

        allyUnits[this.actorOrder[0]].counter = 0;
        // While an effect animation runs, state 58 clears allySkillActive and starts 53 instead.
        if (!this.allySkillActive) {
          startAction(53);
        }
        break;

      case 53: {
        this.animationTime = 0x88000000;
        this.showingDamageNumbers = false;

        this.multiTarget = false;
        // Set to 1 when this action kills an enemy, so the hit in state 62 still plays after the
        // target's hp has dropped to zero or below.
        int e = 0;
        Unit[] t = GameCanvas.enemies;
        int b = this.selectedIndex;
        // autoTargeting aims the action at allies (heals and status changes) instead of enemies.
        if (this.autoTargeting) {
          t = allyUnits;
          for (int i = 0; i < allyUnits.length; i++) {
            if (!allyUnits[i].dead) {
              // Grid column 4 equal to zero means a single target. The loop jumps to selectedIndex
              // at the first live ally and stops after applying the effect once.
              if (readGridB(this.animationId, 4) == 0) {
                i = this.selectedIndex;
              }
              int id = allyUnits[i].typeIndex;
              // Grid column 1 equal to zero marks a heal. It adds the caster's damage entry and is
              // capped at maxHp.
              if (readGridB(this.animationId, 1) == 0) {
                // healing skill
                currentHp[id] = currentHp[id]
                    + damage[this.actorOrder[0]];
                if (currentHp[id] > maxHp[id]) {
                  currentHp[id] = maxHp[id];
                }
                if (readGridB(this.animationId, 4) == 0) {
                  break;
                }
              } else {
                switch (readGridB(this.animationId, 1)) {
                  default:
                    break;

                  case 83:
                  case 6:
                    // The same skill toggles the state. A running timer is cleared; otherwise a
                    // duration of 3 is applied.
                    if (allyUnits[i].sleepTimer > 0) {
                      allyUnits[i].sleepTimer = 0;
                    } else {
                      allyUnits[i].sleepDuration = 3;

                      // Skills 28 and 30 give a longer sleep of 4; skills 27 and 28 do the same
                      // for confusion.
                      if (this.animationId > 20) {
                        switch (this.animationId) {
                          case 28:
                          case 30:
                            allyUnits[i].sleepDuration = 4;
                            break;
                        }
                      }

                    }
                    break;
                  case 82:
                  case 9:
                    if (allyUnits[i].confuseTimer > 0) {
                      allyUnits[i].confuseTimer = 0;
                    } else {
                      allyUnits[i].confuseDuration = 3;

                      if (this.animationId > 20) {
                        switch (this.animationId) {
                          case 27:
                          case 28:
                            allyUnits[i].confuseDuration = 4;
                            break;
                        }
                      }

                    }
                    break;
                  case 8:
                    if (allyUnits[i].silenceTimer > 0) {
                      allyUnits[i].silenceTimer = 0;
                    } else {
                      allyUnits[i].silenceDuration = 3;
                    }
                    break;
                  case 10:
                    if (allyUnits[i].poisonTimer > 0) {
                      allyUnits[i].poisonTimer = 0;
                    } else {
                      allyUnits[i].poisonDuration = 3;
                    }
                    break;
                  case 17:
                    allyUnits[i].sleepTurns = 0;
                    break;
                  case 7:
                    if (allyUnits[i].protectTurns > 0) {
                      allyUnits[i].protectTurns = 0;
                    } else {
                      allyUnits[i].weakenTurns = 3;
                    }
                    break;
                  case 81:
                    // Skill 42 acts on the caster, actorOrder[0], not on target i. Skill 34 under
                    // case 71 does the same.
                    switch (this.animationId) {
                      case 42:
                        if (allyUnits[this.actorOrder[0]].silenceTimer > 0) {
                          allyUnits[this.actorOrder[0]].silenceTimer = 0;
                        } else {
                          allyUnits[this.actorOrder[0]].silenceDuration = 3;
                        }

                        if (allyUnits[this.actorOrder[0]].sleepTimer > 0) {
                          allyUnits[this.actorOrder[0]].sleepTimer = 0;
                        } else {
                          allyUnits[this.actorOrder[0]].sleepDuration = 3;
                        }
                        break;
                    }

                    break;
                  case 16:
                    allyUnits[i].poisonTurns = 0;
                    break;
                  case 71:
                    switch (this.animationId) {
                      case 34:
                        if (allyUnits[this.actorOrder[0]].silenceTimer > 0) {
                          allyUnits[this.actorOrder[0]].silenceTimer = 0;
                        } else {
                          allyUnits[this.actorOrder[0]].silenceDuration = 6;
                        }

                        if (allyUnits[this.actorOrder[0]].sleepTimer > 0) {
                          allyUnits[this.actorOrder[0]].sleepTimer = 0;
                        } else {
                          allyUnits[this.actorOrder[0]].sleepDuration = 6;
                        }

                        if (allyUnits[this.actorOrder[0]].confuseTimer > 0) {
                          allyUnits[this.actorOrder[0]].confuseTimer = 0;
                        } else {
                          allyUnits[this.actorOrder[0]].confuseDuration = 6;
                        }

                        break;
                    }

                    break;
                }
                if (readGridB(this.animationId, 4) == 0) {
                  break;
                }
              }
            }
          }

        } else {
          for (int i = 0; i < GameCanvas.enemies.length; i++) {
            if (!GameCanvas.enemies[i].dead) {
              // In allMode every live enemy is hit in turn. Otherwise the loop stops after the
              // first live enemy and only selectedIndex is hit.
              if (this.allMode) {
                this.selectedIndex = i;
              }
              if (this.animationId >= 0) {
                // effectType 10 gives a rangeBonus percent chance to set tileTypeRoadG 2 on the
                // target. For example, a rangeBonus of 30 gives a 30% chance.
                if (this.resistBonus[this.actorOrder[0]] == 10
                    && Math.abs(random.nextInt()
                    % 100) < this.rangeBonus[this.actorOrder[0]]) {
                  GameCanvas.enemies[this.selectedIndex].stunTurns = 2;
                }

                switch (readGridB(this.animationId, 1)) {
                  default:
                    break;
                  case 29:
                    // A value of "% 100 > 20" passes for 21..99, a 79% chance. The same test is
                    // used for the status cases below.
                    if (Math.abs(random.nextInt()) % 100 > 20) {
                      GameCanvas.enemies[this.selectedIndex].silenceTimer = 3;
                    }
                    break;
                  case 26:
                  case 83:
                    if (Math.abs(random.nextInt()) % 100 > 20) {
                      GameCanvas.enemies[this.selectedIndex].sleepTimer = 3;
                    }
                    break;
                  case 27:
                  case 82:
                    if (Math.abs(random.nextInt()) % 100 > 20) {
                      GameCanvas.enemies[this.selectedIndex].confuseTimer = 3;
                    }
                    break;
                  case 28:
                    if (Math.abs(random.nextInt()) % 100 > 20) {
                      GameCanvas.enemies[this.selectedIndex].poisonTimer = 3;
                    }
                    break;
                  case 46:
                  case 71:
                  case 76:
                  case 3:
                  case 45:
                    switch (this.animationId) {
                      case 37:
                        // A 9% chance (91..99). Setting hp to -1 guarantees the death check below
                        // even if the damage taken is zero.
                        if (Math.abs(random.nextInt()) % 100 > 90) {
                          GameCanvas.enemies[this.selectedIndex].hp = -1;
                        }

                        break;
                      case 47:
                        // A 29% chance (71..99).
                        if (Math.abs(random.nextInt()) % 100 > 70) {
                          GameCanvas.enemies[this.selectedIndex].stunTurns = 2;
                        }

                        break;
                    }

                    break;
                  case 32:
                    if (Math.abs(random.nextInt()) % 100 > 20) {
                      GameCanvas.enemies[this.selectedIndex].protectTurns = 3;
                    }
                    break;
                  case 30:
                    // A 49% chance, and only when skillCooldown is zero. For example, magicPower 40
                    // gives 10 bonus damage, 20 with hasteDuration, or 5 with hasteTimer. Then
                    // skillCooldown 5 blocks reapplication.
                    if (Math.abs(random.nextInt()) % 100 > 50
                        && GameCanvas.enemies[this.selectedIndex].poisonTurns == 0) {
                      GameCanvas.enemies[this.selectedIndex].poisonDamage = this.magicPower[this.actorOrder[0]]
                          / 4;

                      if (allyUnits[this.actorOrder[0]].weakenTurns > 0) {
                        GameCanvas.enemies[this.selectedIndex].poisonDamage = GameCanvas.enemies[this.selectedIndex].poisonDamage
                            * 2;
                      } else if (allyUnits[this.actorOrder[0]].protectTurns > 0) {
                        GameCanvas.enemies[this.selectedIndex].poisonDamage = Math.abs(GameCanvas.enemies[this.selectedIndex].poisonDamage
                            / 2);
                      }

                      GameCanvas.enemies[this.selectedIndex].poisonTurns = 5;
                    }
                    break;
                  case 31:
                    if (Math.abs(random.nextInt()) % 100 > 75) {
                      GameCanvas.enemies[this.selectedIndex].sleepTurns = 3;
                    }
                    break;
                }

              }

              // damage is indexed by enemy position, so it must be filled for every enemy that
              // allMode can reach.
              GameCanvas.enemies[this.selectedIndex].hp -= damage[this.selectedIndex];
              if (GameCanvas.enemies[this.selectedIndex].hp <= 0) {
                GameCanvas.enemies[this.selectedIndex].dead = true;
                // livingEnemies[0] holds the number of live enemies, and slots 1..count+1 hold
                // their indices.
                this.livingEnemies[0]--;
                // The last enemy is down: state 60 settles the victory, and return skips the turn
                // bookkeeping below.
                if (this.livingEnemies[0] <= 0) {
                  spawnParticles(Unit.enemyBaseX
                      + this.offsetX[this.selectedIndex]
                      + GameCanvas.enemies[this.selectedIndex].width
                      / 2,
                      Unit.enemyBaseY
                      + this.offsetY[this.selectedIndex]
                      + GameCanvas.enemies[this.selectedIndex].height
                      / 2, 40, 20, 1, 1, true);
                  runState(60);
                  return;
                }
                // drop the dead enemy from the attack queue
                int s = -1;
                // The bound is inclusive: attackCount is the index of the last queued entry, not a
                // count. For example, queue [2,0,1] with attackCount 2 becomes [2,1,-1] with
                // attackCount 1 after removing 0.
                for (int j = 0; j <= this.attackCount; j++) {
                  if (this.attackQueue[j] == this.selectedIndex) {
                    s = j;
                    break;
                  }
                }

                if (s >= 0) {
                  for (int j = s; j < this.attackCount; j++) {
                    this.attackQueue[j] = this.attackQueue[j + 1];
                  }

                  this.attackQueue[this.attackCount] = -1;
                  this.attackCount--;
                }
                spawnParticles(Unit.enemyBaseX
                    + this.offsetX[this.selectedIndex]
                    + GameCanvas.enemies[this.selectedIndex].width / 2,
                    Unit.enemyBaseY
                    + this.offsetY[this.selectedIndex]
                    + GameCanvas.enemies[this.selectedIndex].height / 2,
                    40, 20, 1, 1, true);

                int j = -1;
                // The count was already decremented, so the old last slot is count+1. For example,
                // slots [0,1,2] with 1 removed become [0,2,-1].
                for (s = 1; s <= this.livingEnemies[0] + 1; s++) {
                  if (this.livingEnemies[s] == this.selectedIndex) {
                    j = s;
                    break;
                  }
                }
                if (j >= 0) {
                  for (s = j; s < this.livingEnemies[0] + 1; s++) {
                    this.livingEnemies[s] = this.livingEnemies[s + 1];
                  }

                }
                this.livingEnemies[this.livingEnemies[0] + 1] = -1;
                e = 1;
              }

              if (!this.allMode) {
                break;
              }
            }
          }
        }
        // t and b were captured before allMode rewrote selectedIndex, so this checks the target
        // that was originally chosen.
        if (t[b].hp > 0 || e != 0) {
          allyUnits[this.actorOrder[0]].ready = false;
          cooldowns[allyUnits[this.actorOrder[0]].typeIndex] = 0;

          runState(62);
        }
        // One actor has used its turn. selectedIndex -1 means no target is chosen.
        this.actorOrderLast--;
        this.selectedIndex = -1;
        for (int i = 0; i < allyUnits.length; i++) {
          if (!allyUnits[i].dead) {
            this.canStartTurn[allyUnits[i].typeIndex] = true;
          }
        }
        this.autoTargeting = false;
        busy = false;
        if (this.allySkillActive) {
          this.allySkillActive = false;
        }

        break;
      }

      case 54:
        // Frees memory before the enemy turn loads its resources.
        System.gc();

        playerTurn = false;

        startAction(55);
        break;

      case 55: {
        this.animationTime = 0x88000000;
        // A negative blinkTimer on the acting enemy, attackQueue[0], is reset to 0 before it
        // attacks.
        if (GameCanvas.enemies[this.attackQueue[0]].blinkTimer < 0) {
          GameCanvas.enemies[this.attackQueue[0]].blinkTimer = 0;
        }
        this.isPaused = false;
        escaped = false;
        int m = 0;
        int s = 0;
        for (int i = 0; i < allyUnits.length; i++) {
          if (!allyUnits[i].dead) {
            // Without allMode, only actorIndex takes damage, and the loop stops after it.
            if (!this.allMode) {
              i = this.actorIndex;
            }
            this.actorIndex = i;
            m = allyUnits[this.actorIndex].typeIndex;

            // damageDealt is indexed by array position, but hp is indexed by statIndex.
            currentHp[m] = currentHp[m] - this.damageDealt[this.actorIndex];
            s = 0;

            if (currentHp[m] <= 0) {
              currentHp[m] = 0;
              allyUnits[this.actorIndex].dead = true;

              // livingAllies[0] holds the number of live allies, and slots 1..count+1 hold their
              // indices. The layout mirrors livingEnemies.
              this.livingAllies[0]--;
              // busy is held while the fallen ally's resources are released.
              busy = true;
              releaseResources();
              busy = false;
              // No ally is left. State 60 sees livingAllies[0] equal to 0 and takes the defeat path.
              if (this.livingAllies[0] <= 0) {
                this.livingAllies[0] = 0;
                runState(60);
                return;
              }
              s = 1;
              // drop the fallen ally from the turn order
              int j = -1;
              // The inclusive bound matches actorOrderLast being the last index of actorOrder.
              for (int k = 0; k <= this.actorOrderLast; k++) {
                if (this.actorOrder[k] == this.actorIndex) {
                  j = k;
                  break;
                }
              }

              if (j >= 0) {
                for (int k = j; k < this.actorOrderLast; k++) {
                  this.actorOrder[k] = this.actorOrder[k + 1];
                }

                this.actorOrder[this.actorOrderLast] = -1;
                this.actorOrderLast--;
              }
              int k = -1;
              for (j = 1; j <= this.livingAllies[0] + 1; j++) {
                if (this.livingAllies[j] == this.actorIndex) {
                  k = j;
                  break;
                }
              }
              if (k >= 0) {
                for (j = k; j < this.livingAllies[0] + 1; j++) {
                  this.livingAllies[j] = this.livingAllies[j + 1];
                }
              }
              this.livingAllies[this.livingAllies[0] + 1] = -1;

            }
            if (!this.allMode) {
              break;
            }
          }
        }
        if (currentHp[m] >= 0 || s != 0) {
          GameCanvas.enemies[this.attackQueue[0]].ready = false;
          this.enemyCooldowns[this.attackQueue[0]] = 0;
          runState(61);
        }
        for (int i = 0; i < allyUnits.length; i++) {
          if (!allyUnits[i].dead) {
            // canStartTurn is indexed by statIndex, as in state 53.
            this.canStartTurn[allyUnits[i].typeIndex] = true;
          }
        }
        this.actorIndex = -1;
        busy = false;
        break;
      }

      case 57:
        this.hasReward = true;
        this.battleMode = false;
        clearAnimations();
        // At least one ally is alive. Play the active entity's portrait resource, or restart the
        // level if there is none.
        if (this.livingAllies[0] > 0) {

          if (this.activeEntityId >= 0
              && findEntityById(this.activeEntityId).portrait != null) {
            loadScript(mapLoader, findEntityById(this.activeEntityId).portrait);
          } else {
            removeActiveEntity();
          }

          screenState = 11;
        } else {
          loadScript(resourceLoader, "/end.s");
        }
        // Both outcomes reset the battle and return to screen state 11.
        resetFightState();
        resetBattle();

        this.encounterSteps = 0;
        setPhase(3);
        screenState = 11;
        busy = false;
        break;

      case 58:
        this.allySkillActive = false;
        this.multiTarget = true;
        // Drops the effect images before the action resolves so the memory can be reclaimed by the
        // gc call.
        for (int i = 0; i < effectImages.length; i++) {
          effectImages[i] = null;
        }

        System.gc();

        startAction(53);
        break;

      case 59:
        this.attackerIsEnemy = false;
        this.isPaused = true;
        for (int i = 0; i < effectImages.length; i++) {
          effectImages[i] = null;
        }

        // Live allies lose their ready flag before the enemy action starts.
        for (int i = 0; i < allyUnits.length; i++) {
          if (!allyUnits[i].dead) {
            allyUnits[i].ready = false;
          }
        }

        System.gc();

        startAction(55);
        break;

      case 60:
        busy = true;
        autoAdvance = false;
        this.canAct = false;
        this.battleMode = true;
        // Rewards are given only on victory, that is, when some ally is still alive.
        if (this.livingAllies[0] > 0) {

          playFightMusic(0, 1);
          int totalCooldown = 0;

          for (int i = 0; i < GameCanvas.enemies.length; i++) {
            // Sums column 1 of each enemy's grid row, including enemies already dead. The sum
            // drives both gold and experience. For example, a sum of 30 gives 15 gold and 45
            // experience.
            totalCooldown += readGridC(GameCanvas.enemies[i].typeIndex, 1);
          }
          int partyExp = totalCooldown;
          // One reward line plus one line per party member. This assumes allyUnits is no longer
          // than partyList.
          this.rewardMessages = new String[partyList.size() + 1];
          // usually gold, sometimes an item dropped by a random enemy
          if (Math.abs(random.nextInt()) % 10 != 1) {
            // The gold message shows the amount multiplied by goldMultiplier.
            addGold(partyExp / 2, false);
            this.rewardMessages[0] = new StringBuffer().append("得到金币：")
                .append(partyExp / 2 * this.goldMultiplier).toString();
          } else {
            int v = pickRandomCard(GameCanvas.enemies[Math.abs(random.nextInt()
                % GameCanvas.enemies.length)].typeIndex);
            itemCounts[v]++;
            this.rewardMessages[0] = new StringBuffer().append("得到：")
                .append(itemNames[v]).toString();
          }
          // A lone ally gets a message without its name.
          if (allyUnits.length == 1) {
            this.rewardMessages[1] = new StringBuffer().append("经验：+")
                .append(partyExp * 3 / 2).toString();
          } else {
            for (int i = 0; i < allyUnits.length; i++) {
              this.rewardMessages[i + 1] = new StringBuffer()
                  .append(allyUnits[i].name).append(" ").append("经验：")
                  .append("+").append(partyExp * 3 / 2).toString();
            }
          }
          Vector messages = new Vector(10);

          int s = 0;
          for (int i = 0; i < allyUnits.length; i++) {
            s = allyUnits[i].typeIndex;
            // A value of 20 in memberLevel[s] stops further gain. Experience is accumulated in
            // memberExp[s].
            if (this.memberLevel[s] < 20) {
              this.memberExp[s] = this.memberExp[s] + partyExp * 3 / 2;
            }
            int lex = this.memberLevel[s];
            // At most one level-up per battle, even if the gain covers several thresholds.
            if (this.memberExp[s] >= getExpToNextLevel(s)) {
              if (!allyUnits[i].isLarge) {
                levelUpUnit(s);
              } else {
                // Promoted units level through the index stored under "zhuan" plus the stat index.
                levelUpUnit(lookupValue(new StringBuffer().append("zhuan")
                    .append(s).toString()));
              }
            }
            String namePrefix = "";
            // lex holds the value before the level-up, so a message appears only when it actually
            // rose.
            if (lex < this.memberLevel[s]) {
              if (allyUnits.length > 1) {
                namePrefix = new StringBuffer().append(allyUnits[i].name).append(" ")
                    .toString();
              }
              messages.addElement(new StringBuffer().append(namePrefix).append("升级至：")
                  .append(this.memberLevel[s]).toString());

            }

          }

          // The display time doubles when there are level-up messages to show.
          this.delayTicks = 50;
          if (messages.size() > 0) {
            this.eventMessages = new String[messages.size()];
            for (int i = 0; i < messages.size(); i++) {
              this.eventMessages[i] = (String) messages.elementAt(i);

            }
            this.delayTicks = 100;
          }
        } else {
          // On defeat no reward screen is shown.
          this.hasReward = false;
          this.delayTicks = 50;
        }

        busy = false;
        break;

      case 61:
        hitTarget(0);
        break;

      case 62:
        hitTarget(1);
        break;
    }
    // Also runs after each nested runState, so one transition can trigger several collections.
    System.gc();
  }

  /**
   * Applies the attacker's on-hit effect. With side 0 an ally, actorOrder[0], hits
   * enemies[selectedIndex]; with any other side the enemy attackQueue[0] hits
   * allyUnits[actorIndex].
   */
  public void useSkill(int side) {
    if (side == 0) {
      // Any hit breaks fear before the new effect is rolled.
      if (enemies[this.selectedIndex].sleepTurns != 0) {
        enemies[this.selectedIndex].sleepTurns = 0;
      }

      switch (this.resistBonus[this.actorOrder[0]]) {
        case 1:
          // rangeBonus is a percent chance. The value "abs(nextInt % 100)" falls in 0..99, so a
          // bonus of 25 passes 25% of the time.
          if (enemies[this.selectedIndex].poisonTurns == 0
              && Math.abs(random.nextInt()
              % 100) < this.rangeBonus[this.actorOrder[0]]) {
            enemies[this.selectedIndex].poisonDamage = this.magicPower[this.actorOrder[0]]
                / 4;
            if (allyUnits[this.actorOrder[0]].weakenTurns > 0) {
              enemies[this.selectedIndex].poisonDamage = enemies[this.selectedIndex].poisonDamage
                  * 2;
            } else if (allyUnits[this.actorOrder[0]].protectTurns > 0) {
              enemies[this.selectedIndex].poisonDamage = Math.abs(enemies[this.selectedIndex].poisonDamage
                  / 2);
            }

            enemies[this.selectedIndex].poisonTurns = 5;
          }
          break;
        case 2:
          // The chance is 1 in (100 / rangeBonus); for example, 25 gives 1 in 4. rangeBonus must
          // be from 1 to 100, or the modulo divides by zero.
          if (Math.abs(random.nextInt()
              % (100 / this.rangeBonus[this.actorOrder[0]])) == 0) {
            currentHp[allyUnits[this.actorOrder[0]].typeIndex] = currentHp[allyUnits[this.actorOrder[0]].typeIndex]
                + this.attack[this.actorOrder[0]] / 2;

            if (currentHp[allyUnits[this.actorOrder[0]].typeIndex] >= maxHp[allyUnits[this.actorOrder[0]].typeIndex]) {
              currentHp[allyUnits[this.actorOrder[0]].typeIndex] = maxHp[allyUnits[this.actorOrder[0]].typeIndex];
            }

          }

          break;

        case 3:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            enemies[this.selectedIndex].sleepTurns = 3;
          }

          break;

        case 4:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            // Here an existing duration is cancelled instead of applying the timer.
            if (enemies[this.selectedIndex].silenceDuration > 0) {
              enemies[this.selectedIndex].silenceDuration = 0;
            } else {
              enemies[this.selectedIndex].silenceTimer = 3;
            }
          }

          break;

        case 5:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            if (enemies[this.selectedIndex].confuseDuration > 0) {
              enemies[this.selectedIndex].confuseDuration = 0;
            } else {
              enemies[this.selectedIndex].confuseTimer = 3;
            }
          }

          break;

        case 6:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            if (enemies[this.selectedIndex].poisonDuration > 0) {
              enemies[this.selectedIndex].poisonDuration = 0;
            } else {
              enemies[this.selectedIndex].poisonTimer = 3;
            }
          }

          break;

        case 7:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            if (enemies[this.selectedIndex].sleepDuration > 0) {
              enemies[this.selectedIndex].sleepDuration = 0;
            } else {
              enemies[this.selectedIndex].sleepTimer = 3;
            }

          }

          break;

        case 8:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            if (enemies[this.selectedIndex].weakenTurns > 0) {
              enemies[this.selectedIndex].weakenTurns = 0;
            } else {
              enemies[this.selectedIndex].protectTurns = 3;
            }
          }

          break;

        case 11:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            // The player side sets tileTypeRoadG 1, while the enemy side sets 2.
            enemies[this.selectedIndex].stunTurns = 1;
          }
          break;
      }

    } else {
      if (allyUnits[this.actorIndex].sleepTurns > 0) {
        allyUnits[this.actorIndex].sleepTurns = 0;
      }
      switch (enemies[this.attackQueue[0]].skillType) {
        case 1:
          if (allyUnits[this.actorIndex].poisonTurns == 0 && Math.abs(random.nextInt()
              % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            allyUnits[this.actorIndex].poisonDamage = enemies[this.attackQueue[0]].power / 4;
            allyUnits[this.actorIndex].poisonTurns = 5;
          }

          break;

        case 3:
          if (allyUnits[this.actorIndex].sleepTurns == 0 && Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            allyUnits[this.actorIndex].sleepTurns = 3;
          }

          break;

        case 4:
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            if (allyUnits[this.actorIndex].silenceDuration > 0) {
              allyUnits[this.actorIndex].silenceDuration = 0;
            } else {
              allyUnits[this.actorIndex].silenceTimer = 3;
            }
          }

          break;

        case 5:
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            if (allyUnits[this.actorIndex].confuseDuration > 0) {
              allyUnits[this.actorIndex].confuseDuration = 0;
            } else {
              allyUnits[this.actorIndex].confuseTimer = 3;
            }
          }

          break;

        case 6:
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            if (allyUnits[this.actorIndex].poisonDuration > 0) {
              allyUnits[this.actorIndex].poisonDuration = 0;
            } else {
              allyUnits[this.actorIndex].poisonTimer = 3;
            }
          }

          break;

        case 7:
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            if (allyUnits[this.actorIndex].sleepDuration > 0) {
              allyUnits[this.actorIndex].sleepDuration = 0;
            } else {
              allyUnits[this.actorIndex].sleepTimer = 3;
            }
          }

          break;

        case 8:
          // Even when hasteDuration is cleared, hasteTimer is still set to 3.
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            if (allyUnits[this.actorIndex].weakenTurns > 0) {
              allyUnits[this.actorIndex].weakenTurns = 0;
            }

            allyUnits[this.actorIndex].protectTurns = 3;
          }

          break;

        case 11:
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            allyUnits[this.actorIndex].stunTurns = 2;
          }

          break;

        case 9:
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            // Drains a quarter of the enemy's atkBonus from mp.
            mp[allyUnits[this.actorIndex].typeIndex] -= enemies[this.attackQueue[0]].atkBonus / 4;

          }
          // The clamp runs whether or not the drain hit, so mp never stays negative.
          if (mp[allyUnits[this.actorIndex].typeIndex] < 0) {
            mp[allyUnits[this.actorIndex].typeIndex] = 0;
          }
          break;
      }

    }

  }


    static final String LOAD_TEXT = "\u8bfb\u53d6";
    static final String RECEIVING_TEXT = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
    static int loadProgress;
    static final String[] resourcePaths = {"/b.s", "/a.s"};
    int tileOffsetX;
    int tileOffsetY;

    public int activeSlot = 5;


    static final String[] BATTLE_COMMANDS = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String MAGIC_DEFENSE_TEXT = "\u9b54\u9632";
    static ResourceLoader battlePack;
    /**
     * Every cache entry holds a single image row, and the key and image share the same index.
     */
    static int themeColor = 9389824;
    static final byte MENU_ITEM_HEIGHT = 38;
    byte battlePhase;
    public boolean turnDone;
    static Image battleHpImage;
    int tick;
    Menu itemMenu;

    public void hitTarget(int side)
    {
        if (side == 0)
        {
            if (enemies[attackQueue[0]].poisonTurns > 0)
            {
                if (enemies[attackQueue[0]].poisonDamage == 0 || enemies[attackQueue[0]].poisonDamage == 1)
                {
                    enemies[attackQueue[0]].poisonDamage = 2;
                }
                else
                {
                    // Poison grows by half of itself each tick, rounded down; a value of 0 or 1
                    // restarts at 2. Example: 2, 3, 4, 6, 9, 13.
                    enemies[attackQueue[0]].poisonDamage += enemies[attackQueue[0]].poisonDamage / 2;
                }

                enemies[attackQueue[0]].hp -= enemies[attackQueue[0]].poisonDamage;
                --enemies[attackQueue[0]].poisonTurns;

                if (enemies[attackQueue[0]].hp <= 0)
                {
                    enemies[attackQueue[0]].dead = true;
                    livingEnemies[0]--;

                    // livingEnemies[0] holds the number of living enemies. When it hits zero the
                    // battle ends through runState(60), and the queue shift below is skipped.
                    if (livingEnemies[0] <= 0)
                    {
                        spawnParticles(Unit.enemyBaseX + offsetX[attackQueue[0]] + enemies[attackQueue[0]].width / 2, Unit.enemyBaseY + offsetY[attackQueue[0]] + enemies[attackQueue[0]].height / 2, 40, 20, 1, 1, true);
                        runState(60);
                        return;
                    }

                    spawnParticles(Unit.enemyBaseX + offsetX[attackQueue[0]] + enemies[attackQueue[0]].width / 2, Unit.enemyBaseY + offsetY[attackQueue[0]] + enemies[attackQueue[0]].height / 2, 40, 20, 1, 1, true);

                    // As in runState 53: the slain enemy's slot is dropped, the later slots move
                    // down, and the freed last slot is marked -1.
                    for (int j = 1, k = 1; j <= livingEnemies[0]; j++, k++) {
                        if (livingEnemies[k] == attackQueue[0]) {
                            k++;
                        }
                        livingEnemies[j] = livingEnemies[k];
                    }
                    livingEnemies[livingEnemies[0] + 1] = -1;
                }
            }

            // Shifts the queue left by one, so the array needs at least attackCount + 2 entries.
            // The freed tail slot is marked -1.
            for (int i = 0; i < attackCount; i++)
            {
                attackQueue[i] = attackQueue[i + 1];
            }

            attackQueue[attackCount] = -1;
            attackCount--;
        }
        else
        {
            if (allyUnits[actorOrder[0]].poisonTurns > 0)
            {
                activeTarget = actorOrder[0];
                activeSlot = 0;

                if (allyUnits[actorOrder[0]].poisonDamage == 0 || allyUnits[actorOrder[0]].poisonDamage == 1)
                {
                    allyUnits[actorOrder[0]].poisonDamage = 2;
                }
                else
                {
                    allyUnits[actorOrder[0]].poisonDamage += allyUnits[actorOrder[0]].poisonDamage / 2;
                }

                // Ally HP lives in currentHp, indexed by the unit's slot, not by its position in
                // allyUnits.
                currentHp[allyUnits[actorOrder[0]].typeIndex] -= allyUnits[actorOrder[0]].poisonDamage;
                --allyUnits[actorOrder[0]].poisonTurns;

                if (currentHp[allyUnits[actorOrder[0]].typeIndex] <= 0)
                {
                    // Clamped to zero so the HP shown never goes negative.
                    currentHp[allyUnits[actorOrder[0]].typeIndex] = 0;
                    allyUnits[actorOrder[0]].dead = true;
                    // busy is held around releaseResources, which runs System.gc().
                    busy = true;
                    releaseResources();
                    busy = false;
                    livingAllies[0]--;

                    if (livingAllies[0] <= 0)
                    {
                        runState(60);
                        return;
                    }
                    else
                    {
                        livingAllies[allyUnits[actorOrder[0]].typeIndex + 1] = -1;

                        // Moves each -1 hole one place toward the end. Example: {2, -1, 5} becomes
                        // {2, 5, -1}, so the living entries stay packed after the count in
                        // livingAllies[0].
                        for (int i = 0; i < livingAllies[0] + 1; i++)
                        {
                            if (livingAllies[i] == -1 && i != livingAllies.length)
                            {
                                livingAllies[i] = livingAllies[i + 1];
                                livingAllies[i + 1] = -1;
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < actorOrderLast; i++)
            {
                actorOrder[i] = actorOrder[i + 1];
            }

            actorOrder[actorOrderLast] = -1;
        }
    }

    public void playBackgroundMusic(int id)
    {

        backgroundMusicId = id;
        // Both ids are set, so a later reset can go back to this track. -1 is passed as the play
        // count.
        battleMusicId = id;
        if (gameSystem != null)
        {
            gameSystem.play("/bg_" + id + ".mid", -1);
        }
    }

    public void playFightMusic(int id, int times)
    {
        // Only battleMusicId changes, so backgroundMusicId still names the track to resume after
        // battle.
        battleMusicId = id;
        if (gameSystem != null)
        {
            gameSystem.play("/ft_" + id + ".mid", times);
        }
    }

    public void releaseResources()
    {
        confirmMenu = null;
        bottomMenu = null;
        confirmMenu2 = null;

        resetLayout();

        System.gc();
    }

    /**
     * Called where a battle turn moves on or the battle ends: the skill and item lists that the
     * battle pass draws are closed.
     */
    private void resetLayout() {
        skillMenu = null;
        itemListMenu = null;
    }

    public void releaseImage(String s) {
        int idx = -1;

        for(int i = 0; i < cacheSize; ++i) {
            // Matches the key exactly. Only the first cacheSize keys are searched, and s must not
            // be null.
            if(s.compareTo(cacheKeys[i]) == 0) {
                idx = i;
                break;
            }
        }

        if(idx != -1 && cacheImages[idx] != null) {
            // Drops the whole image row, but the key stays in cacheKeys.
            cacheImages[idx] = null;
            
            System.gc();
        }

    }

    public void resetBattle() {
        busy = true;
        autoAdvance = false;

        int i;
        // Enemy images are released while enemies is still set, since it is cleared further down.
        for(i = 0; i < enemies.length; ++i) {
            releaseImage(enemies[i].imagePath);
        }

        // Fallen allies get up with 1 HP: the next battle counts every member as alive.
        resetUnitStates();
        for(i = 0; i < allyUnits.length; ++i) {
            allyUnits[i].setState(8);
            // The frame sheet is loaded only once, and only if some ally has rank above 2. If
            // loading fails, sceneImages stays null and a later reset tries again.
            if(allyUnits[i].rank > 2 && sceneImages == null) {
                try {
                    sceneImages = splitFrames(loadImage("/useplay/wu.i"), 35, 32, -1);
                } catch (Exception e) {
                    ;
                }
            }
        }

        battlePack = null;
        mapImages = null;
        backgroundImage = null;
        numberImage = null;
        battleHpImage = null;
        scriptedBattle = false;
        turnCount = 0;
        turnDone = false;
        battlePhase = 0;
        this.particleStepEnabled = true;
        skillMenu = null;
        resetLayout();
        confirmMenu = null;
        actorOrder = null;
        attackQueue = null;
        livingAllies = null;
        livingEnemies = null;
        canStartTurn = null;
        eventMessages = null;
        this.defendFlags[2] = this.defendFlags[1] = this.defendFlags[0] = false;
        actorOrderLast = -1;
        attackCount = -1;
        selectedIndex = -1;
        actorIndex = -1;
        mode = 0;
        enemies = null;
        allyUnits = null;
        System.gc();
        playBackgroundMusic(backgroundMusicId);
        // The map image comes back from the map pack if it was dropped.
        if (this.mapImage == null) {
            this.mapImage = mapLoader.loadImage(mapImageName);
        }
        pauseEntities();
        loadMapData();
        busy = false;
        System.out.println("runtimes6" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
    }

    public void resetUnitStates() {
        int count = 0;

        // Every party member is revived with at least 1 HP. HP that is already positive is kept.
        for(int i = 0; i < partyList.size(); ++i) {
            ((Unit)partyList.elementAt(i)).dead = false;
            int slot = ((Unit)partyList.elementAt(i)).typeIndex;
            if(currentHp[slot] <= 0) {
                currentHp[slot] = 1;
            }
        }

    }

    public void removeActiveEntity() {
        removeEntity(activeEntityId);
    }

    public void updateUnitState(Unit unit) {
        switch(unit.state) {
            case 1:
                // Only one direction is taken per tick, checked in this order. With no action set,
                // the unit goes back to state 0.
                if (actionOne) {
                    movePlayer(UP);
                } else if (actionFour) {
                    movePlayer(DOWN);

                    if (scriptVarValues[117] > 0) {
                        scriptVarValues[117]--;
                        // While scriptVarValues[117] is above zero, each move DOWN or LEFT
                        // counts it down and has a 1 in 100 chance to play a sound.
                        if (Math.abs(random.nextInt()) % 100 == 0) {
                            loadScript(resourceLoader, resourcePaths[1]);
                        }
                    }

                } else if (actionTwo) {
                    movePlayer(LEFT);

                    if (scriptVarValues[117] > 0) {
                        scriptVarValues[117]--;
                        if (Math.abs(random.nextInt()) % 100 == 0) {
                            loadScript(resourceLoader, resourcePaths[1]);
                        }
                    }
                } else if (actionThree) {
                    movePlayer(RIGHT);
                } else {
                    unit.setState(0);
                }


            // Case 1 has no return, so it runs on into this shared break.
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            default:
                break;
            case 5:
                // Because the test is >= 0, a timer of 0 still runs one spin tick before the state
                // changes.
                if (unit.timer >= 0) {
                    --unit.timer;
                    // Adding 3 steps step % 4 backwards, so the unit faces a new way each tick.
                    // Example: from step 0 the remainders go 3, 2, 1, 0.
                    unit.step += 3;
                    if (unit.step % 4 == 1) {
                        unit.setDirection(UP);
                    } else if (unit.step % 4 == 2) {
                        unit.setDirection(LEFT);
                    } else if (unit.step % 4 == 3) {
                        unit.setDirection(RIGHT);
                    } else if (unit.step % 4 == 0) {
                        unit.setDirection(DOWN);
                    }

                    if (unit.timer <= 0) {
                        unit.setState(2);
                    }

                    return;
                }

                unit.setState(2);
                return;
            case 6:
                if (unit.timer >= 0) {
                    --unit.timer;
                    unit.step += 3;
                    if (unit.step % 4 == 0) {
                        unit.setDirection(UP);
                    } else if (unit.step % 4 == 1) {
                        unit.setDirection(LEFT);
                    } else if (unit.step % 4 == 2) {
                        unit.setDirection(RIGHT);
                    } else if (unit.step % 4 == 3) {
                        unit.setDirection(DOWN);
                    }

                    if (unit.timer <= 0) {
                        unit.setState(3);
                    }

                    return;
                }

                unit.setState(3);
                return;
            case 10:
                unit.setState(1);
                return;
        }

    }  //处理角色状态

    public void updateUnitAnimation(Unit unit) {
        // Only units in slots 1 and 2 are animated here. Other slots are left alone.
        switch(unit.typeIndex) {
            case 1:
            case 2:
                if(unit.state == 5) {
                    // Unlike updateUnitState, the test here is > 0, so a zero timer ends the spin
                    // at once.
                    if(unit.timer > 0) {
                        --unit.timer;
                        unit.step += 3;
                        if(unit.step % 4 == 0) {
                            unit.setDirection(UP);
                        } else if(unit.step % 4 == 1) {
                            unit.setDirection(LEFT);
                        } else if(unit.step % 4 == 2) {
                            unit.setDirection(RIGHT);
                        } else if(unit.step % 4 == 3) {
                            unit.setDirection(DOWN);
                        }

                        if(unit.timer <= 0) {
                            unit.setState(2);
                        }

                        return;
                    }

                    unit.setState(2);
                    return;
                }

                if(unit.state == 6) {
                    if(unit.timer > 0) {
                        --unit.timer;
                        unit.step += 3;
                        if(unit.step % 4 == 0) {
                            unit.setDirection(UP);
                        } else if(unit.step % 4 == 1) {
                            unit.setDirection(LEFT);
                        } else if(unit.step % 4 == 2) {
                            unit.setDirection(RIGHT);
                        } else if(unit.step % 4 == 3) {
                            unit.setDirection(DOWN);
                        }

                        if(unit.timer <= 0) {
                            unit.setState(3);
                        }

                        return;
                    }

                    unit.setState(3);
                    return;
                }

                if(unit.state == 10 && unit.timer > 0) {
                    
                    if(unit.timer <= 0) {
                        unit.setState(1);
                    }

                    unit.setState(1);
                    return;
                }
        }

    }

    //绘制一层背景
    public void drawScreen(Graphics graphics) {
        // The division happens before the shift. With tileWidth 16 and cameraX -40: -40/16 = -2,
        // shifted gives -32, abs gives 32, so drawX = -8, the camera's offset inside one tile.
        int drawX = cameraX + Math.abs(cameraX / tileWidth << 4);
        int drawY = cameraY + Math.abs(cameraY / tileHeight << 4);
        byte shakeX;
        byte shakeY;
        // drawScreen and drawMap both advance shakeCount, so a frame that draws both uses up two
        // shake steps.
        if(ready && shakeCount < shakeLimit) {
            // Java's % keeps the sign of its left operand, so each shake offset is -1, 0 or 1.
            shakeX = (byte)(random.nextInt() % 2);
            shakeY = (byte)(random.nextInt() % 2);
            ++shakeCount;
        } else {
            shakeY = 0;
            shakeX = 0;
        }

        drawBackImage(graphics, backImage, drawX + shakeX, drawY + shakeY);
    }

    //绘制地图
    public void drawMap(Graphics graphics) {
        // An arithmetic shift of the negated camera gives the first tile in view. The camera stays
        // at zero or below while scrolling.
        tileOffsetX = -cameraX >> 4;
        tileOffsetY = -cameraY >> 4;
        int shakeX;
        int shakeY;
        if(ready && shakeCount < shakeLimit) {
            shakeX = random.nextInt() % 2;
            shakeY = random.nextInt() % 2;
            ++shakeCount;
        } else {
            shakeY = 0;
            shakeX = 0;
        }

        // Covers 14 rows by 12 columns from the bottom-right toward the top-left. Cells outside
        // the map are skipped by the bounds check.
        for(int row = tileOffsetY + 13; row >= tileOffsetY; --row) { //从下往上绘制
            for(int col = tileOffsetX + 11; col >= tileOffsetX; --col) { //从右往左绘制
                if(row < mapHeight && col < columns && row >= 0 && col >= 0) {
                    tileId = tileData[col][row]; //获取地图id

                    if(tileId != 0) {
                        // Ids start at 1, and 0 means an empty cell. Example: with tileSheetColumns =
                        // 8, tileId 10 reads the sheet cell at column 1, row 1, i.e. source (16,
                        // 16). Anchor 20 is TOP | LEFT.
                        graphics.drawRegion(mapImage, (tileId - 1) % tileSheetColumns << 4, (tileId - 1) / tileSheetColumns << 4, tileWidth, tileHeight, 0, (col << 4) + cameraX + shakeX, (row << 4) + cameraY + shakeY, 20);
                    }
                }
            }
        }

    }





    Menu statusMenu;
    long timeStamp;
    String listTitle;
    int secondNoticeTimer;
    int firstNoticeTimer;
    static int globalIndex;
    Menu listMenu;
    String[] categoryItemNames;
    static int[] menuItemIds;
    int[][] equipDescIndex;
    /**
     * One row per party member (3), one column per entry of equipSlotNames (7).
     */
    static String[][] equippedNames = new String[3][7];
    String[] rankTitles = {"\u65e0", "\u730e\u4eba", "\u9ad8\u7ea7\u730e\u4eba", "\u4f20\u8bf4"};
    int[] strength = new int[3];
    int[] rank = new int[3];
    int[] level = new int[3];
    int[] defense = new int[3];
    public int[] luck = new int[3];
    public int[] evasion = new int[3];
    public int battleTarget;
    static final String[] equipSlotNames = {"\u6b66\u5668", "\u5934\u76d4", "\u80f8\u7532", "\u62a4\u624b", "\u9774\u5b50",
            "\u9879\u94fe", "\u6212\u6307"};
    static final String NO_ITEMS_TEXT = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
    static final String EXCLUSIVE_TEXT = "\u7279\u5c5e";
    Image[] labelImages;
    /**
     * Colours are 0xRRGGBB values. colorHighlight starts equal to black.
     */
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorHighlight = 0;
    static int colorGreen = 65280;
    static final byte STATE_79 = 79;
    static final byte STATE_38 = 38;
    byte menuMode;
    /**
     * Maps banner i to its current position in the 15-slot ring used by the command bar.
     */
    public int commandIndex;
    public byte[][] skillSlots;
    public static String[] skillDescriptions;
    Menu waitMenu;
    Menu messageMenu;
    Menu sceneMenu;
    Menu sceneInfoMenu;
    private static int progress;
    private static Vector progressList;
    /**
     * Sized from scriptVarNames so each flag has a matching entry.
     */
    public int drawDelay;
    public static byte[] keyBuffer = new byte[4];

    /**
     * Paints in four passes, each switching on screenState. A single state can draw in several
     * passes, so earlier passes lie underneath. For example, state 12 draws the map in the first
     * pass and its dialog box in the third.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 18:
            case 39:
            case 40:
            case 75:
            case 76:
            case 78:
            case 79:
                // New effect particles are queued only on frames where frameCount is a multiple of
                // 8. frameCount is not advanced in this method.
                if (effectMode > 0 && frameCount % 8 == 0) {
                    int msb = 0;
                    int dd = 0;
                    if (effectMode == 1) {
                        ImageCache fp = new ImageCache(animFrames, effectCount, 0);
                        for (int e = 0; e < effectCount; e++) {
                            // The remainder is taken before Math.abs, so the result stays in
                            // 0..screenWidth-1. Math.abs(Integer.MIN_VALUE) would stay negative,
                            // but a remainder never reaches that value.
                            msb = Math.abs(random.nextInt() % screenWidth);
                            dd = Math.abs(random.nextInt() % 4);
                            // One draw in four starts the particle up to 63 px left of the screen,
                            // and one in four up to 63 px right of it. The other half start on
                            // screen.
                            if (dd == 0) {
                                msb = -1 * (Math.abs(random.nextInt() % 64));
                            } else if (dd == 3) {
                                msb = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            // The third value passed here falls in -59..-1, and the fourth in
                            // -3..-1.
                            fp.add(e, msb, (random.nextInt() % 30) - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, screenHeight / 2);
                        }
                        animQueue.addElement(fp);
                    } else if (effectMode == 2) {
                        ImageCache fri = new ImageCache(animFrames, effectCount, 0);
                        for (int e = 0; e < effectCount; e++) {
                            msb = Math.abs(random.nextInt() % screenWidth);
                            dd = Math.abs(random.nextInt() % 4);
                            if (dd == 0) {
                                msb = -1 * (Math.abs(random.nextInt() % 64));
                            } else if (dd == 3) {
                                msb = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            // In this mode the third value is in -29..0, the fourth in -2..2, and
                            // the fifth alternates 4 and 3 by particle parity.
                            fri.add(e, msb, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - e % 2, screenHeight / 2);
                        }
                        animQueue.addElement(fri);
                    }
                }
                // Map and actor layers are skipped entirely while state 9 (loading) is active, or
                // while the tile size is still zero.
                if ((GameCanvas.screenState != 23 && GameCanvas.screenState != 22) || subState == 16) {
                    try {
                        if (tileWidth != 0 && tileHeight != 0 && GameCanvas.screenState != 9) {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            drawMap(g);

                            int px = 0;
                            if (flagMove) {
                                // flashTimer counts 1..32 and then resets to 0, a 32-frame cycle.
                                // Particles spawn once per cycle, when it reaches 10. px is still
                                // 0 at this point.
                                if (flashTimer++ > 30) {
                                    flashTimer = 0;
                                }
                                if (flashTimer == 10) {
                                    spawnParticles(random.nextInt() % 30 + screenWidth / 2, random.nextInt() % 30 + screenHeight / 2 - 20, 50, 40, px, px, false);
                                }
                            }
                            // A dayCount of -1, the initial value, hides the clock.
                            if (dayCount != -1) {
                                String ds = "";
                                String ms = "";
                                String unusedText = "";
                                if (dayCount < 10) {
                                    ds = "0";
                                }
                                if (hourCount < 100) {
                                    ms = "0";
                                }
                                // Loaded on first use and kept in a static field for later paints.
                                if (clockDigitsImage == null) {
                                    clockDigitsImage = resourceLoader.loadImage("/bnum.i");
                                }
                                // Clock text. dayCount 5 and hourCount 73 give "05/07/3" followed
                                // by a random digit. hourCount 123 gives "05/12/3" followed by a
                                // random digit. The last digit changes on every paint.
                                drawNumberText(g, clockDigitsImage, ds + dayCount + "/" + ms + (hourCount / 10) + "/" + (hourCount % 10) + Math.abs(random.nextInt() % 10), screenWidth / 2 - 36, 30, 9, 0);
                            }

                            // order actors by depth so that nearer ones are drawn last
                            int[] elements = new int[actorList.size()];
                            int[] index = new int[actorList.size()];

                            for (int j = 0; j < elements.length; j++) {
                                // The sort key is the actor's bottom edge plus its depth bias.
                                // Actors lower on screen, or with a larger depth, sort later and
                                // so are drawn on top.
                                elements[j] = ((Unit) actorList.elementAt(j)).posY + ((Unit) actorList.elementAt(j)).height + ((Unit) actorList.elementAt(j)).depth;
                                index[j] = j;
                            }
                            int msa = 0;
                            int minActor = 0;
                            // This is a selection sort on the keys, ascending. index[] is swapped
                            // in step with elements[] so each key still points back to its actor.
                            // It is O(n²) in the actor count. It is not stable, so actors with
                            // equal keys may swap draw order between frames. px is reused here as
                            // the position of the minimum.
                            for (int j = 0; j < actorList.size() - 1; j++) {
                                msa = elements[j];
                                minActor = index[j];
                                px = j;
                                for (int k = j + 1; k < actorList.size(); k++) {
                                    if (elements[k] < msa) {
                                        msa = elements[k];
                                        minActor = index[k];
                                        px = k;
                                    }
                                }
                                elements[px] = elements[j];
                                elements[j] = msa;
                                index[px] = index[j];
                                index[j] = minActor;
                            }

                            // A zoneEntityId of 0 or more shows only that entity's card in place
                            // of all actors.
                            if (zoneEntityId > -1) {
                                findEntityById(zoneEntityId).drawCard(g, backgroundImage, true, 9, 40);
                            } else {
                                for (int i = 0; i < index.length; i++) {
                                    Unit obj = (Unit) actorList.elementAt(index[i]);

                                    // 地图中该对象若不可见,将略过其渲染行为
                                    if (!obj.visible) {
                                        continue;
                                    }

                                    // Only actors that overlap the view get their animation
                                    // advanced. Off-screen actors keep their frame until they come
                                    // back into view.
                                    if (isOnScreen(obj)) {
                                        updateUnitAnimation(obj);
                                        obj.draw(g, cameraX, cameraY);
                                    }
                                }
                            }

                            if (cacheEnabled) {
                                if (messageBox != null) {
                                    messageBox.draw(g, keyCombo);
                                }
                                if (keyCombo == 2 && bottomLayer != null) {
                                    bottomLayer.drawAt(0, 0);
                                }
                            }
                            // darken everything except a 64x64 square around the player
                            if (flagFight) {
                                // (cx, cy) is the top-left of a 64x64 window centred on the
                                // player. For example, x 100 with width 16 gives cx = 76. The four
                                // fills black out everything around it. The bottom and right fills
                                // use the full screen size, which overruns the screen and is cut
                                // by the clip.
                                int cx = player.screenX + player.width / 2 - 32;
                                int cy = player.screenY + player.height / 2 - 32;
                                g.setColor(0);
                                // 上
                                g.fillRect(0, 0, screenWidth, cy);
                                // 下
                                g.fillRect(0, cy + 64, screenWidth, screenHeight);
                                // 左
                                g.fillRect(0, cy, cx, 64);
                                // 右
                                g.fillRect(cx + 64, cy, screenWidth, screenHeight);

                                // 左上
                                drawImageAt(g, bgImage, cx, cy);
                                // 右上
                                drawImageAnchored(g, bgImage, cx + (64 - bgImage.getWidth()), cy, FLIP_X);
                                // 右下
                                drawImageAnchored(g, bgImage, cx + (64 - bgImage.getWidth()), cy + (64 - bgImage.getHeight()), FLIP_XY);
                                // 左下
                                drawImageAnchored(g, bgImage, cx, cy + (64 - bgImage.getHeight()), FLIP_Y);
                            }
                        }

                        // Queued effects draw over the map and actors. Any exception in this block
                        // ends the map layers for this frame only; the overlay text below is still
                        // drawn.
                        for (int i = 0; i < animQueue.size(); i++) {
                            ((ImageCache) animQueue.elementAt(i)).draw(g);
                        }
                    } catch (Exception ee) {
                    }
                    if (overlayText != null) {
                        GameCanvas.drawColoredText(g, overlayText, 2, 2, 0, 0xFFFF00);
                    }
                }
                break;
            default:
                break;
        }
        switch (screenState) {
            case 16:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 37:
                if (screenState != 19 && screenState != 32 && screenState != 38) {
                    int x = 0;
                    int windowY = 0;
                    if (subState != 19) {
                        // subState 19 leaves out the full-screen window so the scene behind stays
                        // visible.
                        drawWindow(g, x, windowY, screenWidth, screenHeight, true);
                    }
                    if (screenState == 16) {
                        battleMenu.draw(g);
                    } else if (subState != 19) {
                        drawWindow(g, x + 3, windowY + 176, screenWidth - 6, 28, true);
                    }
                    if (screenState != 23 && screenState != 22 && screenState != 24 && screenState != 25 && screenState != 40) {
                        // Party portraits sit 18 px apart. The active one gets a frame 2 px larger
                        // on each side.
                        for (int i = 0; i < frameImages[1].length; i++) {
                            if (i == activeIndex) {
                                drawWindow(g, x + 7 + i * 18 - 2, windowY + 7 - 2, frameImages[1][i].getWidth() + 4, frameImages[1][i].getHeight() + 4, false);
                            }
                            drawImageAt(g, frameImages[1][i], x + 7 + i * 18, windowY + 7);
                        }
                        drawColoredText(g, ((Unit) partyList.elementAt(activeIndex)).name, x + 70, windowY + 7, colorBlack, colorHighlight);
                    }
                    if (screenState == 16) {
                        drawWindow(g, x + 2, windowY + 25, screenWidth - 4, windowY - 6 + 156, true);
                        int memberIndex = ((Unit) partyList.elementAt(activeIndex)).typeIndex;
                        // Each stat label is cut from the one strip labelImages[2] through a 27x13
                        // clip. The image is shifted up so the wanted 13-px row falls inside the
                        // clip. For example, clip windowY+70 with image windowY+70 shows rows 0..12. Clip
                        // windowY+90 with image windowY+77 shows rows 13..25, and clip windowY+110 with image
                        // windowY+84 shows rows 26..38.
                        g.setClip(x + 7, windowY + 70, 27, 13);
                        drawImageAt(g, cursorImages[2], x + 7, windowY + 70);
                        g.setClip(x + 7, windowY + 90, 27, 13);
                        drawImageAt(g, cursorImages[2], x + 7, windowY + 77);
                        g.setClip(x + 7, windowY + 110, 27, 13);
                        drawImageAt(g, cursorImages[2], x + 7, windowY + 84);
                        g.setClip(x + 7, windowY + 130, 27, 13);
                        drawImageAt(g, cursorImages[2], x + 7, windowY + 91);
                        g.setClip(x + 7, windowY + 150, 27, 13);
                        drawImageAt(g, cursorImages[2], x + 7, windowY + 98);
                        g.setClip(x + 7, windowY + 50, 27, 13);
                        drawImageAt(g, cursorImages[2], x + 7, windowY + 30 - 45);
                        g.setClip(x + 7, windowY + 30, 27, 13);
                        drawImageAt(g, cursorImages[2], x + 7, windowY + 30 - 78);
                        g.setClip(x + (screenWidth >> 1) + 7, windowY + 30, 27, 13);
                        drawImageAt(g, cursorImages[2], x + (screenWidth >> 1) + 7, windowY + 30 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, windowY + 50, 27, 13);
                        drawImageAt(g, cursorImages[2], x + (screenWidth >> 1) + 7, windowY + 37 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, windowY + 70, 27, 13);
                        drawImageAt(g, cursorImages[2], x + (screenWidth >> 1) + 7, windowY + 44 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, windowY + 90, 27, 13);
                        drawImageAt(g, cursorImages[2], x + (screenWidth >> 1) + 7, windowY + 51 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, windowY + 110, 27, 13);
                        drawImageAt(g, cursorImages[2], x + (screenWidth >> 1) + 7, windowY + 58 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, windowY + 130, 27, 13);
                        drawImageAt(g, cursorImages[2], x + (screenWidth >> 1) + 7, windowY + 65 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, windowY + 150, 27, 13);
                        drawImageAt(g, cursorImages[2], x + (screenWidth >> 1) + 7, windowY + 72 - 91);
                        // Restores the full-screen clip so later drawing is not cut to the last
                        // label.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The rank value indexes rankTitles, so it must stay in 0..3.
                        drawColoredText(g, rankTitles[honorRank[memberIndex]], x + 40, windowY + 30 - 2, 0, colorHighlight);
                        drawNumberText(g, numberImage, gold + "", x + 40, windowY + 33 + 20, 6, 0);
                        drawNumberText(g, numberImage, memberLevel[memberIndex] + "", x + 40, windowY + 33 + 40, 6, 0);
                        drawNumberText(g, numberImage, memberExp[memberIndex] + "/" + getExpToNextLevel(memberIndex), x + 40, windowY + 33 + 60, 6, 0);
                        drawNumberText(g, numberImage, currentHp[memberIndex] + "/" + maxHp[memberIndex], x + 40, windowY + 33 + 80, 6, 0);
                        drawNumberText(g, numberImage, mp[memberIndex] + "/" + maxMp[memberIndex], x + 40, windowY + 33 + 100, 6, 0);
                        drawNumberText(g, numberImage, speed[memberIndex] + "", x + 40, windowY + 33 + 120, 6, 0);
                        drawNumberText(g, numberImage, magic[memberIndex] + "", x + (screenWidth >> 1) + 40, windowY + 33, 6, 0);
                        drawNumberText(g, numberImage, attack[memberIndex] + "", x + (screenWidth >> 1) + 40, windowY + 33 + 20, 6, 0);
                        drawNumberText(g, numberImage, magicPower[memberIndex] + "", x + (screenWidth >> 1) + 40, windowY + 33 + 40, 6, 0);
                        drawNumberText(g, numberImage, physDefense[memberIndex] + "", x + (screenWidth >> 1) + 40, windowY + 33 + 60, 6, 0);
                        drawNumberText(g, numberImage, magicDefense[memberIndex] + "", x + (screenWidth >> 1) + 40, windowY + 33 + 80, 6, 0);
                        drawNumberText(g, numberImage, critRate[memberIndex] + "", x + (screenWidth >> 1) + 40, windowY + 33 + 100, 6, 0);
                        drawNumberText(g, numberImage, magicCritRate[memberIndex] + "", x + (screenWidth >> 1) + 40, windowY + 33 + 120, 6, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (screenState == 20 || screenState == 21) {
                        drawWindow(g, x + 2, windowY + 25, screenWidth >> 1, windowY - 6 + 156, true);
                        drawWindow(g, x + (screenWidth >> 1) + 2, windowY + 25, (screenWidth >> 1) - 4, windowY - 6 + 156, true);
                        int memberIndex = ((Unit) partyList.elementAt(activeIndex)).typeIndex;
                        if (screenState == 20) {
                            drawWindow(g, x + 2, windowY + 25, screenWidth >> 1, windowY - 6 + 156, true);
                            // The highlight is drawn only when frameTick % 3 == 0, so it blinks.
                            // Rows are 20 px apart.
                            if (frameTick % 3 == 0) {
                                drawWindow(g, x + 5, windowY + 26 + 20 * selectedCategory, (screenWidth >> 1) - 8, 25, true);
                            }
                            for (int i = 0; i < equipSlotNames.length; i++) {
                                drawColoredText(g, equipSlotNames[i], x + 6, windowY + 30 + i * 20, colorBlack, colorWhite);
                                if (equipNames[memberIndex][i] == null) {
                                    drawColoredText(g, "\u7a7a", x + 15 + equipSlotNames[i].length() * 20, windowY + 30 + i * 20, colorBlack, colorWhite);
                                } else {
                                    int color = GameCanvas.colorGreen;
                                    // Equipped names are nudged by 4 px per character of
                                    // difference from 5. A 3-character name gets pad 2, so it
                                    // moves 8 px.
                                    int pad = Math.abs(equipNames[memberIndex][i].length() - 5);
                                    drawColoredText(g, equipNames[memberIndex][i], x + equipSlotNames[i].length() * 16 + pad * 4, windowY + 30 + i * 20, colorBlack, color);
                                }
                            }
                        }
                        if (categoryItemNames != null) {
                            // itemCount is a byte, so it matches the list length only up to 127
                            // entries.
                            itemCount = (byte) categoryItemNames.length;
                        }
                        drawWindow(g, x + (screenWidth >> 1) + 5, windowY + 26, (screenWidth >> 1) - 8, 25, true);
                        drawColoredText(g, equipSlotNames[selectedCategory], x + (screenWidth >> 1) + 10, windowY + 30, colorBlack, colorWhite);
                        if (screenState == 21) {
                            if (frameTick % 3 == 0) {
                                drawWindow(g, x + (screenWidth >> 1) + 5, windowY + 48 + 20 * selectedSubIndex, (screenWidth >> 1) - 8, 25, false);
                            }
                            // -1 in equipDescIndex means the item has no description to scroll.
                            if (assignments[selectedCategory][equipListIndex] != -1) {
                                g.setClip(x + 7, windowY + 180, screenWidth - 12, 20);
                                // Description marquee. Text moves 3 px left per paint at an
                                // assumed 12 px per character. Once its right end passes x+7 it
                                // restarts at 46. A 10-character text (120 px) takes 53 paints to
                                // go from 46 past -113.
                                drawColoredText(g, itemDescriptions[assignments[selectedCategory][equipListIndex]], x + 7 + descriptionScrollX, windowY + 183, 0, colorWhite);
                                if (descriptionScrollX + itemDescriptions[assignments[selectedCategory][equipListIndex]].length() * 12 > x + 7) {
                                    descriptionScrollX -= 3;
                                } else {
                                    descriptionScrollX = 46;
                                }
                            }
                            drawWindow(g, x + 2, windowY + 25, screenWidth >> 1, windowY - 6 + 156, true);
                            // clipRect with the same rectangle as setClip intersects it with
                            // itself, so the clip stays that rectangle.
                            g.setClip(x + 7, windowY + 30, 26, 13);
                            g.clipRect(x + 7, windowY + 30, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 30 - 26);
                            g.setClip(x + 7, windowY + 45, 26, 13);
                            g.clipRect(x + 7, windowY + 45, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 45 - 39);
                            g.setClip(x + 7, windowY + 60, 26, 13);
                            g.clipRect(x + 7, windowY + 60, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 60 - 52);
                            g.setClip(x + 7, windowY + 75, 26, 13);
                            g.clipRect(x + 7, windowY + 75, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 75 - 104);
                            g.setClip(x + 7, windowY + 90, 26, 13);
                            g.clipRect(x + 7, windowY + 90, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 90 - 117);
                            g.setClip(x + 7, windowY + 105, 26, 13);
                            g.clipRect(x + 7, windowY + 105, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 105 - 130);
                            g.setClip(x + 7, windowY + 120, 26, 13);
                            g.clipRect(x + 7, windowY + 120, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 120 - 143);
                            g.setClip(x + 7, windowY + 135, 26, 13);
                            g.clipRect(x + 7, windowY + 135, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 135 - 156);
                            g.setClip(x + 7, windowY + 150, 26, 13);
                            g.clipRect(x + 7, windowY + 150, 26, 13);
                            drawImageAt(g, cursorImages[2], x + 7, windowY + 150 - 169);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.clipRect(0, 0, screenWidth, screenHeight);
                            String blank = " ";
                            // The sign is "=" for no change. For example, maxHp 120 with
                            // maxHpDelta -15 draws "120-15".
                            String maxHpSign = maxHpDelta > 0 ? "+" : maxHpDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, maxHp[memberIndex] + maxHpSign + Math.abs(maxHpDelta), x + 35, windowY + 33, 6, 0);
                            String maxMpSign = maxMpDelta > 0 ? "+" : maxMpDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, maxMp[memberIndex] + maxMpSign + Math.abs(maxMpDelta), x + 35, windowY + 33 + 15, 6, 0);
                            String speedSign = speedDelta > 0 ? "+" : speedDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, speed[memberIndex] + speedSign + Math.abs(speedDelta), x + 35, windowY + 33 + 30, 6, 0);
                            String attackSign = attackDelta > 0 ? "+" : attackDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, attack[memberIndex] + attackSign + Math.abs(attackDelta), x + 35, windowY + 33 + 45, 6, 0);
                            String magicPowerSign = magicPowerDelta > 0 ? "+" : magicPowerDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, magicPower[memberIndex] + magicPowerSign + Math.abs(magicPowerDelta), x + 35, windowY + 33 + 60, 6, 0);
                            String physDefenseSign = physDefenseDelta > 0 ? "+" : physDefenseDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, physDefense[memberIndex] + physDefenseSign + Math.abs(physDefenseDelta), x + 35, windowY + 33 + 75, 6, 0);
                            String magicDefenseSign = magicDefenseDelta > 0 ? "+" : magicDefenseDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, magicDefense[memberIndex] + magicDefenseSign + Math.abs(magicDefenseDelta), x + 35, windowY + 33 + 90, 6, 0);
                            String critRateSign = critRateDelta > 0 ? "+" : critRateDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, critRate[memberIndex] + critRateSign + Math.abs(critRateDelta), x + 35, windowY + 33 + 105, 6, 0);
                            String magicCritRateSign = magicCritRateDelta > 0 ? "+" : magicCritRateDelta == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, magicCritRate[memberIndex] + magicCritRateSign + Math.abs(magicCritRateDelta), x + 35, windowY + 33 + 120, 6, 0);
                        }
                        if (categoryItemNames != null) {
                            // At most 6 rows show, 20 px apart, starting at listScroll. For
                            // example, with 9 items and listScroll 4, rows 4..8 show. With
                            // listScroll 2, rows 2..7 show. itemCounts[selectedCategory] must have
                            // an entry for each shown row.
                            if (itemCount - listScroll < 6) {
                                for (int row = listScroll; row < itemCount; row++) {
                                    drawColoredText(g, categoryItemNames[row], x + (screenWidth >> 1) + 10, windowY + 52 + 20 * (row - listScroll), colorBlack, GameCanvas.colorGreen);
                                    drawColoredText(g, "x" + categoryItemCounts[selectedCategory][row], x + (screenWidth >> 1) + 65, windowY + 52 + 20 * (row - listScroll), colorBlack, GameCanvas.colorGreen);
                                }
                            } else {
                                for (int row = listScroll; row < listScroll + 6; row++) {
                                    drawColoredText(g, categoryItemNames[row], x + (screenWidth >> 1) + 10, windowY + 52 + 20 * (row - listScroll), colorBlack, GameCanvas.colorGreen);
                                    drawColoredText(g, "x" + categoryItemCounts[selectedCategory][row], x + (screenWidth >> 1) + 65, windowY + 52 + 20 * (row - listScroll), colorBlack, GameCanvas.colorGreen);
                                }
                            }
                        }
                    }
                    if (itemMenu != null) {
                        GameCanvas.drawColoredText(g, "金币", x + 16, windowY + 6, 0, colorWhite);
                        BaseScreen.drawNumberText(g, numberImage, "" + gold, x + 56, windowY + 11, 6, 0);
                        int selected = itemMenu.getSelectedIndex();
                        int itemId = itemIds[selected];
                        // An id of -1 means the row holds no item. The cannot-afford warning
                        // appears only in state 24.
                        if (screenState == 24 && itemId != -1 && readGridA(itemId, 3) > gold) {
                            drawColoredText(g, "\u4f60\u4e70\u4e0d\u8d77\u5b83", x + screenWidth / 2 + 16, windowY + 6, 0, colorRed);
                        }
                        drawWindow(g, 4, itemMenu.y - 26, itemMenu.getWidth() + 3, 26, true);
                        // Only ids above 0 have a description. 0 and -1 show none.
                        if (itemIds[itemMenu.getSelectedIndex()] > 0) {
                            g.setClip(x + 7, windowY + 180, screenWidth - 12, 20);
                            drawColoredText(g, itemDescriptions[itemIds[itemMenu.getSelectedIndex()]], x + 7 + descriptionScrollX, windowY + 183, 0, colorWhite);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // The shop and list marquees restart at 16 rather than 46.
                            if (descriptionScrollX + itemDescriptions[itemIds[itemMenu.getSelectedIndex()]].length() * 12 > x + 7) {
                                descriptionScrollX -= 3;
                            } else {
                                descriptionScrollX = 16;
                            }
                        }
                        drawColoredText(g, shopHeaders[0], x + 2 + 16, windowY + itemMenu.y - 26 + 4, 0, colorWhite);
                        // The middle heading is shopHeaders[1] in state 24 and shopHeaders[2] in
                        // state 25. The headings sit at thirds of the menu width.
                        if (screenState == 24) {
                            drawColoredText(g, shopHeaders[1], x + 2 + itemMenu.getWidth() / 3 + 9 + 16, windowY + itemMenu.y - 26 + 4, 0, colorWhite);
                        } else if (screenState == 25) {
                            drawColoredText(g, shopHeaders[2], x + 2 + itemMenu.getWidth() / 3 + 9 + 16, windowY + itemMenu.y - 26 + 4, 0, colorWhite);
                        }
                        drawColoredText(g, shopHeaders[3], x + 2 + itemMenu.getWidth() / 3 * 2 + 9 + 16, windowY + itemMenu.y - 26 + 4, 0, colorWhite);
                        itemMenu.draw(g);
                    }
                    if (itemListMenu != null) {
                        paintButtons(g);
                        if (itemIds[itemListMenu.getSelectedIndex()] > 0 && screenState != 22) {
                            g.setClip(x + 7, windowY + 180, screenWidth - 12, 20);
                            drawColoredText(g, itemDescriptions[itemIds[itemListMenu.getSelectedIndex()]], x + 7 + descriptionScrollX, windowY + 183, 0, colorWhite);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (descriptionScrollX + itemDescriptions[itemIds[itemListMenu.getSelectedIndex()]].length() * 12 > x + 7) {
                                descriptionScrollX -= 3;
                            } else {
                                descriptionScrollX = 46;
                            }
                        }
                    }
                    if (skillMenu != null) {
                        drawWindow(g, 3, skillMenu.y - 26, skillMenu.getWidth() + 4, 26, true);
                        drawColoredText(g, "\u6280\u80fd\u680f", 9, skillMenu.y - 26 + 4, 0, colorWhite);
                        skillMenu.draw(g);
                        // skillSlots has one row per partyIndex. -1 marks an empty slot.
                        if (skillTable[((Unit) partyList.elementAt(activeIndex)).typeIndex][skillMenu.getSelectedIndex()] != -1) {
                            String desc = skillDescriptions[skillTable[((Unit) partyList.elementAt(activeIndex)).typeIndex][skillMenu.getSelectedIndex()]];
                            g.setClip(x + 7, windowY + 180, screenWidth - 12, 20);
                            drawColoredText(g, desc, x + 7 + descriptionScrollX, windowY + 183, 0, colorWhite);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (descriptionScrollX + desc.length() * 12 > x + 7) {
                                descriptionScrollX -= 3;
                            } else {
                                descriptionScrollX = 46;
                            }
                        }
                    }
                    if (bottomMenu != null) {
                        bottomMenu.draw(g);
                    }
                }
                break;
            case 26:
                if (shopListMenu != null) {
                    int x = 0;
                    int windowY = 0;
                    drawWindow(g, 0, 0, screenWidth, screenHeight, true);
                    g.setColor(colorWhite);
                    g.drawString(roleName, x + 16, windowY + 6, 0);
                    drawWindow(g, 4, shopListMenu.y - 26, shopListMenu.getWidth() + 3, 26, true);
                    // In mode 3 the list holds skills, indexed directly by the selection.
                    // Otherwise it holds items, looked up through itemIds.
                    if (shopListMenu.mode != 3) {
                        if (itemIds[shopListMenu.getSelectedIndex()] > 0) {
                            g.setClip(x + 7, windowY + 180, screenWidth - 12, 20);
                            drawColoredText(g, itemDescriptions[itemIds[shopListMenu.getSelectedIndex()]], x + 7 + descriptionScrollX, windowY + 183, 0, colorWhite);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (descriptionScrollX + itemDescriptions[itemIds[shopListMenu.getSelectedIndex()]].length() * 12 > x + 7) {
                                descriptionScrollX -= 3;
                            } else {
                                descriptionScrollX = 16;
                            }
                        }
                        drawColoredText(g, shopHeaders[3], x + 2 + shopListMenu.getWidth() / 3 * 2 + 9 + 10, windowY + shopListMenu.y - 26 + 4, 0, colorWhite);
                    } else {
                        g.setClip(x + 7, windowY + 180, screenWidth - 12, 20);
                        drawColoredText(g, skillDescriptions[shopListMenu.getSelectedIndex()], x + 7 + descriptionScrollX, windowY + 183, 0, colorWhite);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (descriptionScrollX + skillDescriptions[shopListMenu.getSelectedIndex()].length() * 12 > x + 7) {
                            descriptionScrollX -= 3;
                        } else {
                            descriptionScrollX = 16;
                        }
                        drawColoredText(g, shopHeaders[4], x + 2 + shopListMenu.getWidth() / 3 * 2 + 9 + 10, windowY + shopListMenu.y - 26 + 4, 0, colorWhite);
                    }
                    drawColoredText(g, shopHeaders[0], x + 2 + 16, windowY + shopListMenu.y - 26 + 4, 0, colorWhite);
                    drawColoredText(g, shopHeaders[1], x + 2 + shopListMenu.getWidth() / 3 + 9 + 10, windowY + shopListMenu.y - 26 + 4, 0, colorWhite);
                    shopListMenu.draw(g);
                    // Each notice counts down once per paint. It is centred assuming 20 px per
                    // character, so a 4-character notice starts at screenWidth/2 - 40.
                    if (firstNoticeTimer > 0) {
                        firstNoticeTimer--;
                        drawColoredText(g, shopHeaders[5], screenWidth / 2 - shopHeaders[5].length() * 20 / 2, screenHeight / 2, 0, colorWhite);
                    }
                    if (secondNoticeTimer > 0) {
                        secondNoticeTimer--;
                        drawColoredText(g, shopHeaders[6], screenWidth / 2 - shopHeaders[6].length() * 20 / 2, screenHeight / 2, 0, colorWhite);
                    }
                }
                break;
            case 40:
                if (animMode == 5) {
                    commandMenuB.draw(g);
                    g.setClip(7, 180, screenWidth - 12, 20);
                    GameCanvas.drawColoredText(g, itemDescriptions[prizeCatalogItemIds[commandMenuB.getSelectedIndex()]], 7 + descriptionScrollX, 183, 0, GameCanvas.colorGreen);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (descriptionScrollX + itemDescriptions[prizeCatalogItemIds[commandMenuB.getSelectedIndex()]].length() * 12 > 7) {
                        descriptionScrollX -= 3;
                    } else {
                        descriptionScrollX = 16;
                    }
                }
                if (animMode <= 4 && animMode > 0) {
                    commandMenuA.draw(g);
                }
                break;
            default:
                break;
        }
        switch (screenState) {
            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // loadingLineCount is the total for the loading bar, and this guard keeps the division
                // below from dividing by zero. For example, progress 30 of 60 gives a 57-px bar,
                // capped at 115. The bar fill shows only while progressList exists; the frame
                // always shows.
                if (loadingLineCount <= 0) {
                    return;
                }
                g.setColor(0xFFDC00);
                int barX = 6;
                int wd = GameCanvas.scriptPos * 115 / loadingLineCount;
                if (wd > 115) {
                    wd = 115;
                }
                if (dialogs != null) {
                    g.fillRect(originX + 6, originY + screenHeight / 2, wd, 12);
                }
                drawWindow(g, originX + 4, originY + screenHeight / 2, 120, 13, false);
                break;
            }
            case 12: {
                int id = findEntityIdByName(pendingName);
                int chw = 0;
                // An id of -1 means no portrait. chw stays 0, so the name starts at x 11.
                if (id != -1) {
                    Unit enemy = null;
                    if (id >= 0) {
                        enemy = findEntityById(id);
                        chw = enemy.width;
                    }
                    drawWindow(g, 1, screenHeight - 56, screenWidth - 4, 45, true);
                    drawWindow(g, 1, screenHeight - 80, measureWidth(pendingName, font) + chw + 14, 25, true);
                    g.setClip(6, screenHeight - 76, enemy.width, 18);
                    int idx = enemy.portraitFrame;
                    // Clamps the portrait index to the last image available.
                    if (idx >= enemy.images.length) {
                        idx = enemy.images.length - 1;
                    }
                    drawImageAt(g, enemy.images[idx], 6, screenHeight - 76);
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    drawWindow(g, 1, screenHeight - 56, screenWidth - 4, 45, true);
                    drawWindow(g, 1, screenHeight - 80, measureWidth(pendingName, font) + chw + 14, 25, true);
                }

                if (nameHidden) {
                    drawColoredText(g, "?????", 8 + chw + 3, screenHeight - 75, colorWhite, 0);
                } else {
                    drawColoredText(g, pendingName, 8 + chw + 3, screenHeight - 75, colorWhite, 0);
                }

                int count = 0;
                // Shows at most two dialog lines from firstLineIndex, 18 px apart.
                for (int j = firstLineIndex; j < dialogLines.length; j++) {
                    drawColoredText(g, dialogLines[j], 9, screenHeight - 67 + 17 + (j - firstLineIndex) * 18, 0, colorWhite);
                    if (++count >= 2) {
                        break;
                    }
                }

                drawImageAt(g, adImage, screenWidth - adImage.getWidth(), screenHeight - 22 + adImageOffsetY);
                break;
            }
            case 14:
                if (messageMenu != null) {
                    if (clearBackground) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (GameCanvas.skillNames.length > 0) {
                        messageMenu.draw(g);
                        // The continue marker shows only when there is no time limit and more than
                        // two entries. It bobs with frameTick % 3.
                        if (this.limitTime <= 0 && messageMenu.count > 2) {
                            drawImageAt(g, adImage, messageMenu.x + messageMenu.getWidth() - 10, messageMenu.y + messageMenu.getHeight() - 18 + frameTick % 3);
                        }
                    }
                }
                break;
            case 17:
                if (forumMenu != null) {
                    forumMenu.draw(g);
                }
                break;
            case 18:
            case 78:
            case 79:
                if (systemMenu != null) {
                    systemMenu.draw(g);
                }
                if (helpMenu != null) {
                    helpMenu.draw(g);
                }
                if (dialogMenu != null) {
                    dialogMenu.draw(g);
                }
                // Plays the sound on roughly 1 paint in 100, and only while scriptVarValues[117] is
                // above 0. scriptVarValues therefore needs at least 118 entries.
                if (scriptVarValues[117] > 0 && Math.abs(random.nextInt()) % 100 == 0) {
                    loadScript(resourceLoader, resourcePaths[1]);
                }
                break;
            case 19:
            case 23:
            case 32:
            case 38:
                if (screenState != 19 && screenState != 32 && screenState != 38 && (subState != 19 || screenState != 23 && screenState != 22)) {
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (backgroundImage != null) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(backgroundImage, 0, 0, 20);
                }
                drawWindow(g, 0, 136, screenWidth, screenHeight - 136, true);
                paintBattle(g);
                if (battleMode && dialogPanel != null) {
                    dialogPanel.draw(g);
                }

                // 命令栏
                if (inBattle && background != null) {
                    // In MIDP an anchor of 0 is treated as TOP | LEFT.
                    g.drawImage(background, 26, screenHeight - 40 - 24 + 15, 0);
                    // Command bar. With moveCooldown at 0 the five banners stand still and the
                    // current action's label is drawn over the cursor slot, bobbing with
                    // actionFrame % 5.
                    if (moveCooldown == 0) {
                        for (int i = 0; i < 5; i++) {
                            g.drawImage(bannerFrames[i], slotX[slotOrder[i]], slotY[slotOrder[i]], 0);
                        }
                        drawWindow(g, slotX[slotOrder[cursor]] - (measureWidth(GameCanvas.actionLabels[cursor], font) + 4) / 2 + 7, slotY[slotOrder[cursor]] - 20 + actionFrame % 5, measureWidth(GameCanvas.actionLabels[cursor], font) + 4, 23, true);
                        drawColoredText(g, GameCanvas.actionLabels[cursor], slotX[slotOrder[cursor]] - measureWidth(GameCanvas.actionLabels[cursor], font) / 2 + 7, slotY[slotOrder[cursor]] - 17 + actionFrame % 5, 0, colorWhite);
                    }
                    // A positive moveCooldown moves each banner one slot back per paint around a
                    // ring of 15 positions (0..14), wrapping 0 to 14. A negative value moves them
                    // forward. A turn lasts |moveCooldown| paints. slotX and slotY need 15
                    // entries.
                    if (moveCooldown > 0) {
                        for (int i = 0; i < 5; i++) {
                            slotOrder[i] = slotOrder[i] - 1;
                            if (slotOrder[i] < 0) {
                                slotOrder[i] = 14;
                            }
                            g.drawImage(bannerFrames[i], slotX[slotOrder[i]], slotY[slotOrder[i]], 0);
                        }
                        moveCooldown--;
                    }
                    if (moveCooldown < 0) {
                        for (int i = 0; i < 5; i++) {
                            slotOrder[i] = slotOrder[i] + 1;
                            if (slotOrder[i] > 14) {
                                slotOrder[i] = 0;
                            }
                            g.drawImage(bannerFrames[i], slotX[slotOrder[i]], slotY[slotOrder[i]], 0);
                        }
                        moveCooldown++;
                    }
                }

                if (skillMenu != null) {
                    skillMenu.draw(g);
                }

                if (itemListMenu != null) {
                    // Buttons are held back for the first two paints after drawDelay is reset, and
                    // drawn from the third on.
                    if (drawDelay <= 1) {
                        drawDelay++;
                    } else {
                        paintButtons(g);
                    }
                }
                if (messageMenu != null) {
                    messageMenu.draw(g);
                    // The message closes on its own once the summed frameDelay reaches limitTime.
                    // On close, subState 19 in battle clears confirming, and subState 32 resets
                    // the skill menu.
                    elapsedTime += GameCanvas.frameDelay;
                    if (elapsedTime >= limitTime) {
                        elapsedTime = 0;
                        messageMenu = null;
                        System.gc();
                        if (subState == 19 && inBattle) {
                            confirming = false;
                        }
                        if (subState == 32 && skillMenu != null) {
                            skillMenu.reset();
                        }
                    }
                }

                if (commandMenu != null) {
                    commandMenu.draw(g);
                }
                break;
            case 75:
                cheatMenu.draw(g);
                // The palette likewise waits two paints after drawDelay is reset.
                if (drawDelay <= 1) {
                    drawDelay++;
                    break;
                }
                drawColorPalette(g, screenWidth / 2 - 10, screenHeight / 2 - 57);
                break;
            case 76:
                confirmMenu.draw(g);
                endMenu.draw(g);
                if (scriptVarValues[117] > 0 && Math.abs(random.nextInt()) % 100 == 0) {
                    loadScript(resourceLoader, resourcePaths[1]);
                }
                break;
            default:
                break;
        }
        switch (screenState) {
            case 10: {
                int storyOffsetX = 10;
                int storyOffsetY = -30;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (storyBuffer == null) {
                    break;
                }
                Graphics overlayGraphics = storyBuffer.getGraphics();
                if (hasMessage) {
                    // Typewriter text. bonusSlots[lineIndex - 1] counts the characters revealed so
                    // far of story line lineIndex, which is 1-based. The text wraps every 8
                    // characters, so lineChunk is the row and charOffset the column. For example,
                    // a count of 19 gives row 2, column 3. Rows before 2 are drawn in full, then
                    // characters 16..19 of row 2.
                    if (storyLines != null && lineIndex <= storyLines.length && storyLines[lineIndex - 1] != null && bonusSlots[lineIndex - 1] < storyLines[lineIndex - 1].length()) {
                        lineChunk = bonusSlots[lineIndex - 1] / 8;
                        charOffset = bonusSlots[lineIndex - 1] % 8;
                        // Once more than 5 rows are on screen, the start of each new row holds for
                        // 7 frames, then scrolls the block up one row. The early break skips the
                        // character advance at the end of this block, so nothing new is revealed
                        // during the hold.
                        if (lineChunk > 4 && charOffset == 0) {
                            if (blinkCounter < 7) {
                                blinkCounter++;
                                frameTick = 0;
                                g.drawImage(storyBuffer, 0, 0, 20);
                                break;
                            }
                            blinkCounter = 0;
                            this.scrollLine++;
                        }
                        overlayGraphics.setColor(0);
                        overlayGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        overlayGraphics.setColor(colorRed);
                        overlayGraphics.setFont(font);
                        overlayGraphics.setClip(0, 90 + storyOffsetY, screenWidth, screenHeight - 90);
                        lineChunk = bonusSlots[lineIndex - 1] / 8;
                        charOffset = bonusSlots[lineIndex - 1] % 8;
                        if (lineChunk >= 0 && charOffset >= 0) {
                            for (int j = this.scrollLine; j <= lineChunk - 1; j++) {
                                GameCanvas.drawColoredText(overlayGraphics, "" + storyLines[lineIndex - 1].substring(j * 8, j * 8 + 8), 20 + storyOffsetX, 90 + (j - this.scrollLine) * 18 + storyOffsetY, 150, colorWhite);
                            }
                            GameCanvas.drawColoredText(overlayGraphics, "" + storyLines[lineIndex - 1].substring(lineChunk * 8, lineChunk * 8 + charOffset + 1), 20 + storyOffsetX, 90 + (lineChunk - this.scrollLine) * 18 + storyOffsetY, 150, colorWhite);
                        }
                        frameTick = 0;
                        // Reveals one more character per paint. The story screen's speed is
                        // therefore tied to the repaint rate.
                        bonusSlots[lineIndex - 1]++;
                    }
                    if (storyBuffer != null) {
                        g.drawImage(storyBuffer, 0, 0, 20);
                        if (lineIndex <= storyLines.length && bonusSlots[lineIndex - 1] < storyLines[lineIndex - 1].length() - 1) {
                            for (int j = 0; j < 2; j++) {
                                if (j == 1) {
                                    int rowStart = 0;
                                    if (lineChunk > 0) {
                                        rowStart = lineChunk * 8;
                                    }
                                    GameCanvas.drawColoredText(overlayGraphics, "" + storyLines[lineIndex - 1].substring(rowStart, lineChunk * 8 + charOffset + 1), 20 + storyOffsetX, 90 + (lineChunk - this.scrollLine) * 18 + storyOffsetY, 150, colorWhite);
                                }
                            }
                        }
                    }
                    if (bonusSlots[lineIndex - 1] >= storyLines[lineIndex - 1].length()) {
                        messageCount++;
                        if (messageCount >= 20 * lineIndex) {
                            // fade the screen in to white
                            if (animState > -10 && animState < 0) {
                                animState = -1;
                            } else {
                                animState += 8;
                            }
                            // animState is a byte, so each += 8 wraps past 127. Alpha runs 0, 8, …
                            // 120, then -128 (alpha 0x80) up to -8 (alpha 0xF8). After that the
                            // (-10, 0) test pins it at -1. -1 << 24 | 0xFFFFFF gives 0xFFFFFFFF,
                            // which is opaque white, and it stays there.
                            BaseScreen.fillColorRect(g, animState << 24 | 0x00ffffff, 0, 0, screenWidth, screenHeight, false);
                            break;
                        }
                        frameTick = 0;
                    }
                }
                break;
            }
            case 77:
            case 101: {
                g.drawImage(menuBackground, 0, 0, 20);
                String dstr = loadMenu.items[loadMenu.getSelectedIndex()];
                int strw = measureWidth(dstr, font);
                int strloc_x = (screenWidth - strw) / 2;
                // The slot at emptyIndex shows the red placeholder instead of its own text.
                if (loadMenu.getSelectedIndex() == loadMenu.emptyIndex) {
                    GameCanvas.drawColoredText(g, "没有存档", strloc_x, 178, colorBlack, colorRed);
                } else {
                    GameCanvas.drawColoredText(g, dstr, strloc_x, 178, colorBlack, colorHighlight);
                }
                if (dialogMenu != null) {
                    dialogMenu.draw(g);
                }
                break;
            }
            case 100: {
                g.setColor(colorWhite);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (splashImage != null) {
                    g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }
            case 102: {
                // Loaded the first time state 102 is painted, then reused.
                if (infoBackground == null) {
                    infoBackground = loadImage("/ff.i");
                }
                g.drawImage(infoBackground, 0, 0, 20);
                optionMenu.draw(g);
                break;
            }
            case 103: {
                g.setColor(colorBlack);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The prompt is centred. yesNoNames[0] sits at the bottom-left and yesNoNames[1]
                // at the bottom-right.
                drawColoredText(g, "是否开启声音", (screenWidth - measureWidth("是否开启声音", font)) >> 1, (screenHeight - 20) >> 1, 0, colorWhite);
                drawColoredText(g, yesNoNames[0], 0, screenHeight - 20, 0, colorWhite);
                drawColoredText(g, yesNoNames[1], screenWidth - 20, screenHeight - 20, 0, colorWhite);
                break;
            }
            default:
                break;
        }
    }


    static final String loadLabel = "\u8bfb\u53d6";
    byte[][] rawData;
    /**
     * A value of 5 means no floating number. Any lower value starts the count in paintBattle.
     */
    static int shadowColor = 256;
    /**
     * This is indexed by target slot in the loops below, so no target or ally array may hold more
     * than three units.
     */
    boolean[] playerHurt = new boolean[3];
    static final String specialLabel = "\u7279\u5c5e";
    /**
     * The colours are 0xRRGGBB for Graphics.setColor, so 16711680 is 0xFF0000.
     */
    byte phaseFlag;
    Image cachedImage;
    boolean flag2;
    /**
     * These hold one entry per slot. A lone ally is drawn on slot 1's row, so both arrays need at
     * least two entries.
     */
    int animFrame3;
    int enemyListIndex;
    public boolean autoTargeting2;
    boolean flag3;

    /**
     * The draw order is backdrop, enemies, allies, effect, floating number, then queued particles.
     * Several branches read or temporarily clamp actionFrame. A few hold it back by one while
     * fadeCounter lasts.
     */
    public void paintBattle(Graphics g) {
        g.setFont(font);
        // The effect section below runs under the same condition. The screen is blacked out first
        // so the effect plays on an empty backdrop.
        if (allySkillActive || attackerIsEnemy) {
            g.setColor(colorBlack);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (showingDamageNumbers) {
            Unit[] targets;
            if (autoTargeting) {
                targets = GameCanvas.allyUnits;
            } else {
                targets = enemies;
            }
            // Only the entries for the targets being hit get text. The others stay null and are
            // never drawn.
            String[] damageTexts = new String[targets.length];
            int textX = Unit.enemyBaseX;
            int textY = Unit.enemyBaseY;
            if (autoTargeting) {
                if (this.allMode) {
                    for (int t = 0; t < targets.length; t++) {
                        // Healing shows the acting ally's single value over every ally, not a
                        // per-target amount.
                        damageTexts[t] = new StringBuffer().append("+").append(damage[actorOrder[0]]).toString();
                    }
                } else {
                    damageTexts[this.selectedIndex] = new StringBuffer().append("+").append(damage[actorOrder[0]]).toString();
                }
                Unit target = targets[this.selectedIndex];
                textX = Unit.allyBaseX - 10;
                textY = Unit.enemyBaseY;
            } else {
                if (this.allMode) {
                    for (int t = 0; t < targets.length; t++) {
                        damageTexts[t] = new StringBuffer().append("-").append(damage[t]).toString();
                    }
                } else {
                    damageTexts[this.selectedIndex] = new StringBuffer().append("-").append(damage[this.selectedIndex]).toString();
                }
                // With an enemy target, the selected enemy is drawn first, even if its label is 0.
                // The loop below then skips it so it is not drawn twice.
                enemies[this.selectedIndex].draw(g, offsetX[this.selectedIndex], offsetY[this.selectedIndex]);
            }
            for (int t = 0; t < enemies.length; t++) {
                // Only enemies with a positive label are drawn in this pass.
                if ((autoTargeting || t != this.selectedIndex) && enemies[t].hp > 0) {
                    enemies[t].draw(g, offsetX[t], offsetY[t]);
                }
            }
            if (multiTarget) {
                int textColor = colorGreen;
                switch (animationId) {
                    case 1:
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                    case 32:
                    case 36:
                    case 45:
                    case 49:
                        // effects that hit every target
                        for (int t = 0; t < targets.length; t++) {
                            if (!targets[t].dead) {
                                // setAction(3) is triggered only on frame 1, so the reaction
                                // starts once per hit. Allies being healed do not get it.
                                if (this.actionFrame == 1 && !autoTargeting) {
                                    targets[t].setState(3);
                                }
                                int unitColor = colorGreen;
                                if (critFlags[t]) {
                                    unitColor = colorRed;
                                }
                                drawColoredText(g, damageTexts[t], textX + offsetX[t] + 5,
                                        textY + offsetY[t] - 5 - this.actionFrame * 2, 0, unitColor);
                            }
                        }
                        break;
                    default:
                        if (this.actionFrame == 1 && !autoTargeting) {
                            targets[this.selectedIndex].setState(3);
                        }
                        if (critFlags[this.selectedIndex]) {
                            textColor = colorRed;
                        }
                        drawColoredText(g, damageTexts[this.selectedIndex], textX + offsetX[this.selectedIndex] + 5,
                                textY + offsetY[this.selectedIndex] - 5 - this.actionFrame * 2, 0, textColor);
                        break;
                }
            } else {
                if (this.actionFrame == 1) {
                    enemies[this.selectedIndex].setState(3);
                }
                int textColor = colorGreen;
                if (highlightMode) {
                    int hurtColor = colorRed;
                    drawColoredText(g, new StringBuffer().append(" - ").append(damage[this.selectedIndex]).toString(),
                            Unit.enemyBaseX + offsetX[this.selectedIndex] + 5,
                            Unit.enemyBaseY + offsetY[this.selectedIndex] - this.actionFrame * 2, 0, hurtColor);
                } else {
                    drawColoredText(g, new StringBuffer().append(" - ").append(damage[this.selectedIndex]).toString(),
                            Unit.enemyBaseX + offsetX[this.selectedIndex] + 5,
                            Unit.enemyBaseY + offsetY[this.selectedIndex] - this.actionFrame * 2, 0, textColor);
                }
            }
        } else if (playerTurn && this.actionFrame >= 6) {
            if (highlightMode) {
                if (this.actionFrame == 7) {
                    g.setColor(colorRed);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (this.actionFrame == 8) {
                    g.setColor(colorWhite);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            for (int t = 0; t < enemies.length; t++) {
                if (t != attackQueue[0] && enemies[t].hp > 0) {
                    enemies[t].draw(g, offsetX[t], offsetY[t]);
                } else {
                    if (this.actionFrame == 8) {
                        // The attacker's pose is 1 at frame 8. It is reset to 0 at frame 9, where
                        // fadeCounter is also cleared.
                        enemies[attackQueue[0]].pose = 1;
                    }
                    // While fadeCounter is above zero, each paint that sees frame 6 steps the
                    // frame back to 5 and spends one count. The decrement is kept, because
                    // savedFrame is taken after it. The lunge therefore waits at the anchor for
                    // fadeCounter extra ticks before moving.
                    if (this.actionFrame == 6 && fadeCounter > 0) {
                        this.actionFrame--;
                        fadeCounter--;
                    }
                    // The position is clamped to frame 7 so the lunge stops at its farthest point.
                    // The real frame is put back afterwards, so the checks for frames 8 and 9 and
                    // any later logic still see the true count.
                    int savedFrame = this.actionFrame;
                    if (this.actionFrame >= 7) {
                        this.actionFrame = 7;
                    }
                    int bob = 0;
                    enemies[attackQueue[0]].bobOffset = bob;
                    // Each frame past 5 moves 26 px right and 13 px down, plus a third of
                    // offsetDx/offsetDy. For example, at frame 7 with offsetDx 30: anchorX + 52 +
                    // 20.
                    enemies[attackQueue[0]]
                            .draw(g, anchorX + (this.actionFrame - 5) * 26 + (this.actionFrame - 5) * offsetDx / 3,
                            anchorY + (this.actionFrame - 5) * 13 + (this.actionFrame - 5) * offsetDy / 3 + bob);
                    this.actionFrame = savedFrame;
                    if (this.actionFrame == 9) {
                        enemies[attackQueue[0]].pose = 0;
                        fadeCounter = 0;
                    }
                }
            }
        } else {
            for (int t = 0; t < enemies.length; t++) {
                if (enemies[t].hp > 0) {
                    enemies[t].draw(g, offsetX[t], offsetY[t]);
                }
            }
        }
        if (ended) {
            if (highlightMode) {
                // In highlightMode the screen flashes red at frame 5 and white at frame 6. That
                // full-screen fill covers everything drawn before it.
                if (this.actionFrame == 5) {
                    g.setColor(colorRed);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (this.actionFrame == 6) {
                    g.setColor(colorWhite);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            for (int t = 0; t < allyUnits.length; t++) {
                if (t != actorOrder[0]) {
                    if (!allyUnits[t].dead) {
                        // a single ally stands on the next row
                        if (allyUnits.length > 1) {
                            allyUnits[t].draw(g, offsetX[t], offsetY[t]);
                        } else {
                            // With a single ally, slot t+1 is used, so offsetX/offsetY need at
                            // least two entries.
                            allyUnits[t].draw(g, offsetX[t], offsetY[t + 1]);
                        }
                    } else {
                        // The corpse image is loaded once and cached on the unit. This branch asks
                        // resourceLoader for "/" + (tileData + 1) + ".i", so tileData 2 gives
                        // "/3.i". Whichever branch loads the image first keeps it.
                        if (allyUnits[t].deadImage == null) {
                            allyUnits[t].deadImage = resourceLoader.loadImage(new StringBuffer().append("/").append(allyUnits[t].typeIndex + 1).append(".i")
                                    .toString());
                        }
                        if (allyUnits.length > 1) {
                            drawImage(g, allyUnits[t].deadImage, Unit.allyBaseX + offsetX[t], Unit.allyBaseY + offsetY[t] + 15);
                        } else {
                            drawImage(g, allyUnits[t].deadImage, Unit.allyBaseX + offsetX[t], Unit.allyBaseY + offsetY[t + 1] + 15);
                        }
                    }
                } else {
                    // This is the same hold as the enemy lunge. Frame 4 is stepped back to 3 once
                    // per paint until fadeCounter runs out.
                    if (this.actionFrame == 4 && fadeCounter > 0) {
                        this.actionFrame--;
                        fadeCounter--;
                    }
                    int savedFrame = this.actionFrame;
                    if (this.actionFrame >= 5) {
                        this.actionFrame = 5;
                    }
                    int bob = 0;
                    allyUnits[actorOrder[0]].bobOffset = bob;
                    // The acting ally moves 11 px left and 6 px up per frame, plus a fifth of
                    // offsetDx/offsetDy. At the frame-5 clamp with offsetDx 50: x = anchorX - 55 -
                    // 50.
                    allyUnits[actorOrder[0]]
                            .draw(g, anchorX - this.actionFrame * 11 - this.actionFrame * offsetDx / 5,
                            anchorY - this.actionFrame * 6 - this.actionFrame * offsetDy / 5 + bob);
                    this.actionFrame = savedFrame;
                    // fadeCounter is cleared when the ally lunge reaches its clamp frame.
                    if (this.actionFrame == 5) {
                        fadeCounter = 0;
                    }
                }
            }
        } else if (!escaped) {
            for (int t = 0; t < allyUnits.length; t++) {
                if (!allyUnits[t].dead) {
                    if (allyUnits.length > 1) {
                        allyUnits[t].draw(g, offsetX[t], offsetY[t]);
                    } else {
                        allyUnits[t].draw(g, offsetX[t], offsetY[t + 1]);
                    }
                } else {
                    // The path here is "/useplay/" + (tileData + 1), ending "z.i" when background
                    // is set and ".i" otherwise. So tileData 0 with background gives
                    // "/useplay/1z.i". The result is cached on the unit and never reloaded.
                    if (allyUnits[t].deadImage == null) {
                        if (allyUnits[t].isLarge) {
                            Unit unit = allyUnits[t];
                            StringBuffer buffer = new StringBuffer();
                            Unit owner = player;
                            unit.deadImage = loadImage(buffer.append("/useplay").append("/").append(allyUnits[t].typeIndex + 1).append("z.i")
                                    .toString());
                        } else {
                            Unit unit = allyUnits[t];
                            StringBuffer buffer = new StringBuffer();
                            Unit owner = player;
                            unit.deadImage = loadImage(buffer.append("/useplay").append("/").append(allyUnits[t].typeIndex + 1).append(".i")
                                    .toString());
                        }
                    }
                    if (allyUnits.length > 1) {
                        drawImage(g, allyUnits[t].deadImage, Unit.allyBaseX + offsetX[t], Unit.allyBaseY + offsetY[t] + 15);
                    } else {
                        drawImage(g, allyUnits[t].deadImage, Unit.allyBaseX + offsetX[t], Unit.allyBaseY + offsetY[t + 1] + 15);
                    }
                }
            }
        } else {
            for (int t = 0; t < allyUnits.length; t++) {
                if (!allyUnits[t].dead) {
                    if (allyUnits.length > 1) {
                        allyUnits[t].draw(g, offsetX[t], offsetY[t]);
                    } else {
                        allyUnits[t].draw(g, offsetX[t], offsetY[t + 1]);
                    }
                } else {
                    if (allyUnits[t].deadImage == null) {
                        if (allyUnits[t].isLarge) {
                            Unit unit = allyUnits[t];
                            StringBuffer buffer = new StringBuffer();
                            Unit owner = player;
                            unit.deadImage = loadImage(buffer.append("/useplay").append("/").append(allyUnits[t].typeIndex + 1).append("z.i")
                                    .toString());
                        } else {
                            Unit unit = allyUnits[t];
                            StringBuffer buffer = new StringBuffer();
                            Unit owner = player;
                            unit.deadImage = loadImage(buffer.append("/useplay").append("/").append(allyUnits[t].typeIndex + 1).append(".i")
                                    .toString());
                        }
                    }
                    if (allyUnits.length > 1) {
                        drawImage(g, allyUnits[t].deadImage, Unit.allyBaseX + offsetX[t], Unit.allyBaseY + offsetY[t] + 15);
                    } else {
                        drawImage(g, allyUnits[t].deadImage, Unit.allyBaseX + offsetX[t], Unit.allyBaseY + offsetY[t + 1] + 15);
                    }
                }
            }
            int textColor = colorGreen;
            if (isPaused) {
                switch (animationId) {
                    // These ids show a number over every living ally. Any other id shows one
                    // number, over actorIndex only.
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                        for (int t = 0; t < allyUnits.length; t++) {
                            if (!allyUnits[t].dead) {
                                if (this.actionFrame == 1) {
                                    allyUnits[t].setState(3);
                                }
                                int unitColor = colorGreen;
                                if (critFlags[t]) {
                                    unitColor = colorRed;
                                }
                                if (allyUnits.length > 1) {
                                    drawColoredText(g, new StringBuffer().append("-").append(damageDealt[t]).toString(), Unit.allyBaseX + offsetX[t],
                                            Unit.allyBaseY + offsetY[t] - battleHpImage.getHeight() - this.actionFrame * 2, 0, unitColor);
                                } else {
                                    drawColoredText(g, new StringBuffer().append("-").append(damageDealt[t]).toString(), Unit.allyBaseX + offsetX[t],
                                            Unit.allyBaseY + offsetY[t + 1] - battleHpImage.getHeight() - this.actionFrame * 2, 0, unitColor);
                                }
                            }
                        }
                        break;
                    default:
                        if (this.actionFrame == 1) {
                            allyUnits[this.actorIndex].setState(3);
                        }
                        if (critFlags[this.actorIndex]) {
                            textColor = colorRed;
                        }
                        // The ally's number shows for frames 0 to 4. From frame 5, if the
                        // attacking enemy was hurt, its lastDamage shows instead.
                        if (this.actionFrame < 5) {
                            if (allyUnits.length > 1) {
                                drawColoredText(g, new StringBuffer().append("-").append(damageDealt[this.actorIndex]).toString(),
                                        Unit.allyBaseX + offsetX[this.actorIndex], Unit.allyBaseY + offsetY[this.actorIndex] - battleHpImage.getHeight() - this.actionFrame * 2, 0, textColor);
                            } else {
                                drawColoredText(g, new StringBuffer().append("-").append(damageDealt[this.actorIndex]).toString(),
                                        Unit.allyBaseX + offsetX[this.actorIndex], Unit.allyBaseY + offsetY[this.actorIndex + 1] - battleHpImage.getHeight() - this.actionFrame * 2, 0,
                                        textColor);
                            }
                        }
                        if (enemies[attackQueue[0]].hurtCount > 0 && this.actionFrame >= 5) {
                            drawColoredText(g, new StringBuffer().append(" - ").append(enemies[attackQueue[0]].lastDamage).toString(),
                                    Unit.enemyBaseX + offsetX[attackQueue[0]] + 5, Unit.enemyBaseY + offsetY[attackQueue[0]] - this.actionFrame * 2, 0, colorGreen);
                        }
                        break;
                }
            } else {
                if (highlightMode) {
                    textColor = colorRed;
                }
                if (this.actionFrame == 1) {
                    allyUnits[this.actorIndex].setState(3);
                }
                if (this.actionFrame < 5) {
                    if (allyUnits.length > 1) {
                        drawColoredText(g, new StringBuffer().append("-").append(damageDealt[this.actorIndex]).toString(), Unit.allyBaseX + offsetX[this.actorIndex],
                                Unit.allyBaseY + offsetY[this.actorIndex] - battleHpImage.getHeight() - this.actionFrame * 2, 0, textColor);
                    } else {
                        drawColoredText(g, new StringBuffer().append("-").append(damageDealt[this.actorIndex]).toString(), Unit.allyBaseX + offsetX[this.actorIndex],
                                Unit.allyBaseY + offsetY[this.actorIndex + 1] - battleHpImage.getHeight() - this.actionFrame * 2, 0, textColor);
                    }
                }
                if (enemies[attackQueue[0]].hurtCount > 0 && this.actionFrame >= 5) {
                    drawColoredText(g, new StringBuffer().append(" - ").append(enemies[attackQueue[0]].lastDamage).toString(), Unit.enemyBaseX + offsetX[attackQueue[0]] + 5,
                            Unit.enemyBaseY + offsetY[attackQueue[0]] - this.actionFrame * 2, 0, colorGreen);
                }
            }
        }
        if (allySkillActive || attackerIsEnemy) {
            if (allySkillActive) {
                if (this.actionFrame == 0) {
                    // The acting ally's poses run 1 at frame 0, 2 at frame 1, and back to 0 at
                    // frame 6.
                    allyUnits[actorOrder[0]].pose = 1;
                }
                if (this.actionFrame == 1) {
                    allyUnits[actorOrder[0]].pose = 2;
                }
                if (this.actionFrame == 6) {
                    allyUnits[actorOrder[0]].pose = 0;
                }
            } else {
                // An enemy attacker takes pose 1 at frame 3 and returns to 0 at frame 6.
                if (this.actionFrame == 3) {
                    enemies[attackQueue[0]].pose = 1;
                }
                if (this.actionFrame == 6) {
                    enemies[attackQueue[0]].pose = 0;
                }
            }
            // This is the state handed to runState when the effect's last frame has passed.
            // Ally-side effects continue with 58 and enemy-side effects with 59. If both flags are
            // set, attackerIsEnemy wins.
            int nextState = 58;
            if (attackerIsEnemy) {
                nextState = 59;
            }
            // The title is centred on the assumption that each character is 20 px wide. A
            // 4-character title on a 240 px screen starts at 120 - 40 = 80. battleTitles needs an
            // entry for every animationId that reaches this point.
            drawColoredText(g, skillNames[animationId], screenWidth / 2 - skillNames[animationId].length() * 20 / 2, 5, colorBlack, colorWhite);
            switch (animationId) {
                case 0:
                    if (this.actionFrame == 1) {
                        int count = 30;
                        ImageCache particles = new ImageCache(effectImages, count, 1);
                        for (int n = 0; n < count; n++) {
                            // The start points are spread over the whole screen (0 to width-1
                            // after Math.abs). Each step is a tenth of the distance to the target,
                            // so after ten steps a particle is within a few pixels of it, because
                            // the integer division truncates.
                            int startX = Math.abs(random.nextInt() % screenWidth);
                            int startY = Math.abs(random.nextInt() % screenHeight);
                            int stepX = 0;
                            int stepY = 0;
                            if (attackerIsEnemy) {
                                stepX = (Unit.enemyBaseX + offsetX[this.actorIndex] - startX) / 10;
                                stepY = (Unit.enemyBaseY + offsetY[this.actorIndex] - startY) / 10;
                            } else if (allySkillActive) {
                                int row = this.selectedIndex;
                                if (allyUnits.length == 1) {
                                    row = 1;
                                }
                                stepX = (Unit.allyBaseX + offsetX[this.selectedIndex] - startX) / 10;
                                stepY = (Unit.allyBaseY + offsetY[row] - startY) / 10;
                            }
                            particles.setParticle(n, startX, startY, stepX, stepY, 15);
                        }
                        animQueue.addElement(particles);
                    }
                    if (this.actionFrame > 16) {
                        runState(nextState);
                    }
                    break;
                case 1:
                    {
                        // step cycles 0, 1, 2, 3, lifting the images 0, 8, 16 and 24 px off the
                        // unit's feet.
                        int step = (this.actionFrame - 1) % 4;
                        for (int n = 0; n < 6; n++) {
                            int frame = Math.abs(random.nextInt() % 3);
                            int spread = 0;
                            for (int t = 0; t < allyUnits.length; t++) {
                                if (!allyUnits[t].dead) {
                                    // The horizontal jitter is taken modulo roleIndex minus the
                                    // image width. That difference must not be zero, or the modulo
                                    // throws ArithmeticException.
                                    int shift = Math.abs(random.nextInt() % (allyUnits[t].width - effectImages[frame].getWidth()));
                                    drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[t] + shift,
                                            Unit.allyBaseY + offsetY[t] + allyUnits[t].height - effectImages[frame].getHeight() - step * 8);
                                }
                            }
                        }
                        if (this.actionFrame > 20) {
                            runState(nextState);
                        }
                        break;
                    }
                case 2:
                    {
                        int baseX = Unit.enemyBaseX;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            target = this.actorIndex;
                        }
                        int count = 1;
                        ImageCache particles = new ImageCache(frameImages[0][0], count, 1);
                        for (int n = 0; n < count; n++) {
                            // A new one-particle cache is queued on every paint of this effect,
                            // not only on the first frame. random.nextInt() % 15 adds -14 to 14 px
                            // of horizontal jitter.
                            particles.setParticle(n, baseX + offsetX[target] + random.nextInt() % 15, 0, 0, 15, 10);
                        }
                        animQueue.addElement(particles);
                        if (this.actionFrame > 10) {
                            runState(nextState);
                        }
                        break;
                    }
                case 3:
                    {
                        int baseX = Unit.allyBaseX;
                        int baseY = Unit.allyBaseY;
                        int direction = -1;
                        if (attackerIsEnemy) {
                            baseX = Unit.enemyBaseX;
                            baseY = Unit.enemyBaseY;
                            direction = 1;
                        }
                        if (this.actionFrame == 4) {
                            int count = 5;
                            ImageCache particles = new ImageCache(effectImages[0], count, 1);
                            for (int n = 0; n < count; n++) {
                                // The burst always starts from slot 0's offsets, 30 px above the
                                // base, whatever the target. Horizontal speed is 10 to 19 px in
                                // the given direction, and vertical speed is 5 to 14 px.
                                particles.setParticle(n, baseX + offsetX[0], baseY + offsetY[0] - 30, direction * (Math.abs(random.nextInt() % 10) + 10),
                                        Math.abs(random.nextInt() % 10) + 5, 10);
                            }
                            animQueue.addElement(particles);
                        }
                        if (this.actionFrame > 13) {
                            runState(nextState);
                        }
                        break;
                    }
                case 4:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            target = this.actorIndex;
                            if (allyUnits.length == 1) {
                                target = 1;
                            }
                        }
                        // The images play 0 to 4 and back again in an 8-frame cycle, so
                        // effectImages needs at least five entries for this effect.
                        int[] frames = {0, 1, 2, 3, 4, 3, 2, 1};
                        drawImage(g, effectImages[frames[this.actionFrame % frames.length]], baseX + offsetX[target], baseY + offsetY[target]);
                        if (this.actionFrame > 22) {
                            runState(nextState);
                        }
                        break;
                    }
                case 5:
                    {
                        int baseX = Unit.allyBaseX;
                        int baseY = Unit.allyBaseY;
                        int source = actorOrder[0];
                        int direction = 1;
                        if (attackerIsEnemy) {
                            baseX = Unit.enemyBaseX + 15;
                            baseY = Unit.enemyBaseY;
                            source = attackQueue[0];
                            direction = -1;
                        }
                        int transform;
                        // Odd frames draw the image mirrored, so it flickers as it flies.
                        if (this.actionFrame % 2 == 0) {
                            transform = 0;
                        } else {
                            transform = GameCanvas.mirrorTransform;
                        }
                        if (this.actionFrame <= 4) {
                            drawImage(g, effectImages[0], baseX + offsetX[source], baseY + offsetY[source], transform);
                        } else if (!attackerIsEnemy) {
                            // After frame 4 the image leaves the anchor at 16 px per frame. For
                            // example, at frame 6 with direction 1 and offsetDx 40: anchorX - 32 -
                            // 16 = anchorX - 48.
                            drawImage(g, effectImages[0], anchorX - direction * (this.actionFrame - 4) * 16 - (this.actionFrame - 4) * offsetDx / 5,
                                    anchorY - direction * (this.actionFrame - 5) - (this.actionFrame - 5) * offsetDy / 6 + 15, transform);
                        } else {
                            drawImage(g, effectImages[0], anchorX - direction * (this.actionFrame - 4) * 16 - (this.actionFrame - 4) * offsetDx / 5,
                                    anchorY - direction * (this.actionFrame - 5) - (this.actionFrame - 5) * offsetDy / 6 + 15, transform);
                        }
                        if (this.actionFrame > 9) {
                            runState(nextState);
                        }
                        break;
                    }
                case 6:
                    if (allySkillActive) {
                        // shift the trail one step and zigzag its y offsets
                        for (int n = enemyXs.length - 1; n > 0; n--) {
                            enemyXs[n] = enemyXs[n - 1] - n * 2;
                            if (n != 1 && n % 2 == 1) {
                                enemyYs[n] = n * 4;
                            }
                            if (n != 0 && n % 2 == 0) {
                                enemyYs[n] = -enemyYs[n - 1];
                            }
                        }
                        enemyXs[0] = enemyXs[0] - 10;
                        for (int n = 0; n < enemyXs.length; n++) {
                            int step = 1;
                            int shiftX = 0;
                            int shiftY = 0;
                            drawImage(g, effectImages[0], anchorX + enemyXs[n] + shiftX, offsetY[2] + 20 + enemyYs[n]);
                        }
                    }
                    if (attackerIsEnemy) {
                        int firstY = enemyYs[0];
                        for (int n = enemyXs.length - 1; n > 0; n--) {
                            enemyXs[n] = enemyXs[n - 1] + n * 2;
                            if (n != 1 && n % 2 == 1) {
                                enemyYs[n] = n * 4;
                            }
                            if (n != 0 && n % 2 == 0) {
                                enemyYs[n] = -enemyYs[n - 1];
                            }
                        }
                        enemyXs[0] = enemyXs[0] + 10;
                        for (int n = 0; n < enemyXs.length; n++) {
                            int step = 1;
                            int shiftX = 0;
                            int shiftY = 0;
                            drawImage(g, effectImages[0], anchorX + enemyXs[n] + shiftX, offsetY[2] + 20 + enemyYs[n], GameCanvas.mirrorTransform);
                        }
                    }
                    if (this.actionFrame > 16) {
                        runState(nextState);
                    }
                    break;
                case 7:
                    {
                        int baseX = Unit.enemyBaseX;
                        int baseY = Unit.enemyBaseY + 50;
                        int shift = 0;
                        int rise;
                        // Ally side: the effect rises 5 px per frame up to -70 at frame 14. From
                        // frame 15 it uses (frame - 30) * 5, which gives -75 and climbs back to 0
                        // at frame 30. The image goes up and returns.
                        if (this.actionFrame < 15) {
                            rise = -this.actionFrame * 5;
                        } else {
                            rise = (this.actionFrame - 30) * 5;
                        }
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 80;
                            // Enemy side mirrors this around -80. It starts at -80, reaches -10 at
                            // frame 14, is -5 at frame 15 and is back at -80 by frame 30.
                            if (this.actionFrame < 15) {
                                rise = this.actionFrame * 5 - 80;
                            } else {
                                rise = -((this.actionFrame - 30) * 5) - 80;
                            }
                        }
                        int frame = 1;
                        // Image 0 shows on frames 1, 4, 7, ... (every third frame), and image 1 on
                        // all the others.
                        if ((this.actionFrame - 1) % 3 == 0) {
                            frame = 0;
                        }
                        drawImage(g, frameImages[0][frame], baseX, baseY - 40 + rise);
                        if (this.actionFrame > 30) {
                            runState(nextState);
                        }
                        break;
                    }
                case 8:
                    {
                        // Both tables are indexed with pathX.length, so they must stay the same
                        // length (15 points). The image traces a closed loop around the target.
                        int[] pathX = {16, 11, 6, 4, 3, 5, 8, 13, 18, 23, 27, 29, 28, 25, 21};
                        int[] pathY = {17, 19, 22, 26, 31, 37, 41, 43, 43, 41, 37, 31, 26, 22, 18};
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 5;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 5;
                            target = this.actorIndex;
                            if (allyUnits.length == 1) {
                                target = 1;
                            }
                        }
                        int[] frames = {0, 1, 2, 1};
                        drawImage(g, effectImages[frames[this.actionFrame % frames.length]], baseX + offsetX[target] + pathX[this.actionFrame % pathX.length] - 10,
                                baseY + offsetY[target] + pathY[this.actionFrame % pathX.length] - 40);
                        if (this.actionFrame > 18) {
                            runState(nextState);
                        }
                        break;
                    }
                case 9:
                    {
                        int baseX = Unit.enemyBaseX;
                        int baseY = Unit.enemyBaseY;
                        int target = this.selectedIndex;
                        int speed = -15;
                        int transform = 0;
                        int startShift = 80;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            int allyY = Unit.allyBaseY;
                            transform = GameCanvas.mirrorTransform;
                            speed = 15;
                            target = this.actorIndex;
                            if (allyUnits.length == 1) {
                                target = 1;
                            }
                            startShift = -80;
                        }
                        // The image starts 80 px to the right and moves 15 px left and 9 px down
                        // per frame. By frame 10 it is 70 px left of the target. An enemy attacker
                        // reverses and mirrors it.
                        drawImage(g, effectImages[0], this.actionFrame * speed + baseX + offsetX[target] + startShift, this.actionFrame * 9 + offsetY[target], transform);
                        if (this.actionFrame > 10) {
                            runState(nextState);
                        }
                        break;
                    }
                case 10:
                    {
                        // The end check comes before spawning, so no new particles are added once
                        // the effect is over.
                        if (this.actionFrame > 15) {
                            runState(nextState);
                            break;
                        }
                        int count = 4;
                        int direction = -1;
                        if (attackerIsEnemy) {
                            direction = 1;
                        }
                        ImageCache particles = new ImageCache(effectImages, count, 1);
                        for (int n = 0; n < count; n++) {
                            // Four particles enter from 20 px above a random column on every frame
                            // and move diagonally 15 px per step.
                            particles.setParticle(n, Math.abs(random.nextInt() % screenWidth), -20, direction * 15, 15, 15);
                        }
                        animQueue.addElement(particles);
                        System.gc();
                        break;
                    }
                case 13:
                case 15:
                case 17:
                case 19:
                case 21:
                case 23:
                case 25:
                    {
                        int row = this.selectedIndex;
                        if (allyUnits.length == 1) {
                            row = 1;
                        }
                        int step = (this.actionFrame - 1) % 4;
                        for (int n = 0; n < 6; n++) {
                            int frame = Math.abs(random.nextInt() % 3);
                            int spread = 0;
                            if (!allyUnits[this.selectedIndex].dead) {
                                int shift = Math.abs(random.nextInt() % (allyUnits[this.selectedIndex].width - effectImages[frame].getWidth()));
                                drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[this.selectedIndex] + shift,
                                        Unit.allyBaseY + offsetY[row] + allyUnits[this.selectedIndex].height - effectImages[frame].getHeight() - step * 8);
                            }
                        }
                        if (this.actionFrame > 20) {
                            runState(nextState);
                        }
                        break;
                    }
                case 14:
                case 16:
                case 18:
                case 20:
                case 22:
                case 24:
                case 26:
                    {
                        int step = (this.actionFrame - 1) % 4;
                        for (int n = 0; n < 6; n++) {
                            int frame = Math.abs(random.nextInt() % 3);
                            for (int t = 0; t < allyUnits.length; t++) {
                                if (!allyUnits[t].dead) {
                                    drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[t], Unit.allyBaseY + offsetY[t]);
                                }
                            }
                        }
                        if (this.actionFrame > 20) {
                            runState(nextState);
                        }
                        break;
                    }
                case 27:
                case 28:
                    {
                        int row = this.selectedIndex;
                        if (allyUnits.length == 1) {
                            row = 1;
                        }
                        int frame = Math.abs(random.nextInt() % 3);
                        int spread = 0;
                        int[] shakeX = {-5, -5, 0, 0, 5, 5, 0, 0};
                        int[] shakeY = {0, 0, -3, -3, 0, 0, 3, 3};
                        // The shake repeats every 8 frames: x moves -5, 0, +5, 0 and y moves -3,
                        // 0, +3, 0 between them, each held two frames.
                        drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[this.selectedIndex] + shakeX[this.actionFrame % 8],
                                Unit.allyBaseY - 10 + offsetY[row] + shakeY[this.actionFrame % 8]);
                        if (this.actionFrame > 20) {
                            runState(nextState);
                        }
                        break;
                    }
                case 29:
                case 30:
                    {
                        int step = (this.actionFrame - 1) % 4;
                        for (int n = 0; n < 6; n++) {
                            int frame = Math.abs(random.nextInt() % 3);
                            int[] shakeX = {-5, -5, 0, 0, 5, 5, 0, 0};
                            int[] shakeY = {0, 0, -3, -3, 0, 0, 3, 3};
                            for (int t = 0; t < allyUnits.length; t++) {
                                if (!allyUnits[t].dead) {
                                    drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[t] + shakeX[this.actionFrame % 8],
                                            Unit.allyBaseY - 10 + offsetY[t] + shakeY[this.actionFrame % 8]);
                                }
                            }
                        }
                        if (this.actionFrame > 20) {
                            runState(nextState);
                        }
                        break;
                    }
                case 31:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        int[] shakeX = {-5, -5, 0, 0, 5, 5, 0, 0};
                        int[] shakeY = {0, 0, -3, -3, 0, 0, 3, 3};
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            target = this.actorIndex;
                            if (enemies.length == 1) {
                                target = 1;
                            }
                        }
                        int frame = Math.abs(random.nextInt() % 3);
                        drawImage(g, effectImages[frame], baseX + offsetX[target] + shakeX[this.actionFrame % 8], baseY + offsetY[target] - 10 + shakeY[this.actionFrame % 8]);
                        if (this.actionFrame > 22) {
                            runState(nextState);
                        }
                        break;
                    }
                case 32:
                    {
                        int baseX = Unit.enemyBaseX;
                        int baseY = Unit.enemyBaseY;
                        int target = this.selectedIndex;
                        int speed = -15;
                        int transform = 0;
                        int startShift = 80;
                        int frame = Math.abs(random.nextInt() % 2);
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            int allyY = Unit.allyBaseY;
                            int mirror = GameCanvas.mirrorTransform;
                            speed = 15;
                            int actor = this.actorIndex;
                            if (enemies.length == 1) {
                                int single = 1;
                            }
                            startShift = -80;
                        }
                        // This projectile always follows slot 1's offsets rather than the selected
                        // target.
                        drawImage(g, effectImages[frame], this.actionFrame * speed + baseX + offsetX[1] + startShift, this.actionFrame * 9 + offsetY[1], transform);
                        if (this.actionFrame > 10) {
                            runState(nextState);
                        }
                        break;
                    }
                case 33:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            target = this.actorIndex;
                            if (enemies.length == 1) {
                                target = 1;
                            }
                        }
                        int spread = 0;
                        int frame;
                        if (this.actionFrame < 5) {
                            frame = 0;
                        } else if (this.actionFrame < 8) {
                            frame = 1;
                        } else if (this.actionFrame < 11) {
                            frame = 2;
                        } else {
                            frame = 3;
                        }
                        drawImage(g, effectImages[frame], baseX + offsetX[target] + 10, baseY + offsetY[target] - 18);
                        if (this.actionFrame > 16) {
                            runState(nextState);
                        }
                        break;
                    }
                case 34:
                    {
                        int row = actorOrder[0];
                        if (allyUnits.length == 1) {
                            row = 1;
                        }
                        int step = (this.actionFrame - 1) % 3;
                        int frame = 0;
                        // The schedule is image 0 until frame 5, 1 until 8 and 2 until 11. It then
                        // cycles 3, 4, 3, 2 in two-frame steps up to frame 30. From 31 until the
                        // end after frame 35, image 0 shows again.
                        if (this.actionFrame < 5) {
                            frame = 0;
                        } else if (this.actionFrame < 8) {
                            frame = 1;
                        } else if (this.actionFrame < 11) {
                            frame = 2;
                        } else if (this.actionFrame < 13) {
                            frame = 3;
                        } else if (this.actionFrame < 15) {
                            frame = 4;
                        } else if (this.actionFrame < 17) {
                            frame = 3;
                        } else if (this.actionFrame < 19) {
                            frame = 2;
                        } else if (this.actionFrame < 21) {
                            frame = 3;
                        } else if (this.actionFrame < 23) {
                            frame = 4;
                        } else if (this.actionFrame < 25) {
                            frame = 3;
                        } else if (this.actionFrame < 27) {
                            frame = 2;
                        } else if (this.actionFrame < 29) {
                            frame = 3;
                        } else if (this.actionFrame < 31) {
                            frame = 4;
                        }
                        drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[this.selectedIndex] + 2, Unit.allyBaseY - 20 + offsetY[row]);
                        if (this.actionFrame > 35) {
                            runState(nextState);
                        }
                        break;
                    }
                case 35:
                    {
                        int baseX = Unit.enemyBaseX;
                        int baseY = Unit.enemyBaseY;
                        int target = this.selectedIndex;
                        int speed = -15;
                        int transform = 0;
                        int startShift = 80;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            int allyY = Unit.allyBaseY;
                            transform = GameCanvas.mirrorTransform;
                            speed = 15;
                            target = this.actorIndex;
                            if (allyUnits.length == 1) {
                                target = 1;
                            }
                            startShift = -80;
                        }
                        drawImage(g, effectImages[this.actionFrame % 2], this.actionFrame * speed + baseX + offsetX[target] + startShift, this.actionFrame * 9 + offsetY[target], transform);
                        if (this.actionFrame > 10) {
                            runState(nextState);
                        }
                        break;
                    }
                case 36:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            int actor = this.actorIndex;
                            if (enemies.length == 1) {
                                int single = 1;
                            }
                        }
                        // Only images 3 and 4 are used here, so effectImages needs at least five
                        // entries.
                        int frame = Math.abs(random.nextInt() % 2);
                        for (int t = 0; t < enemies.length; t++) {
                            if (!enemies[t].dead) {
                                drawImage(g, effectImages[frame + 3], baseX + offsetX[t] + 2, baseY + offsetY[t] - 20);
                            }
                        }
                        if (this.actionFrame > 22) {
                            runState(nextState);
                        }
                        break;
                    }
                case 37:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            target = this.actorIndex;
                            if (enemies.length == 1) {
                                target = 1;
                            }
                        }
                        int frame = 0;
                        if (this.actionFrame < 5) {
                            frame = 0;
                        } else if (this.actionFrame < 8) {
                            frame = 1;
                        } else if (this.actionFrame < 11) {
                            frame = 2;
                        } else if (this.actionFrame < 13) {
                            frame = 3;
                        }
                        drawImage(g, effectImages[frame], baseX + offsetX[target] + 5, baseY + offsetY[target] - 25);
                        if (this.actionFrame > 15) {
                            runState(nextState);
                        }
                        break;
                    }
                case 38:
                case 40:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            target = this.actorIndex;
                            if (enemies.length == 1) {
                                target = 1;
                            }
                        }
                        int frames = 4;
                        // Effect 38 cycles three images and 40 cycles four. Dividing by 2 holds
                        // each image for two frames, so frame 7 shows image 3 % 3 = 0 for effect
                        // 38.
                        if (animationId == 38 || animationId == 39) {
                            frames = 3;
                        }
                        drawImage(g, effectImages[this.actionFrame / 2 % frames], baseX + offsetX[target] + 3, baseY + offsetY[target] - 25);
                        if (this.actionFrame > 15) {
                            runState(nextState);
                        }
                        break;
                    }
                case 39:
                case 41:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                        }
                        int frames = 4;
                        // This uses the same image count rule as 38/40: three images for 39 and
                        // four for 41. Every living enemy gets the effect.
                        if (animationId == 38 || animationId == 39) {
                            frames = 3;
                        }
                        for (int t = 0; t < enemies.length; t++) {
                            if (!enemies[t].dead) {
                                drawImage(g, effectImages[this.actionFrame / 2 % frames], baseX + offsetX[t] + 3, baseY + offsetY[t] - 25);
                            }
                        }
                        if (this.actionFrame > 15) {
                            runState(nextState);
                        }
                        break;
                    }
                case 42:
                    {
                        int row = actorOrder[0];
                        if (allyUnits.length == 1) {
                            row = 1;
                        }
                        int step = (this.actionFrame - 1) % 3;
                        int frame = Math.abs(random.nextInt() % 3);
                        drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[this.selectedIndex] + 5, Unit.allyBaseY + 25 + offsetY[row]);
                        if (this.actionFrame > 20) {
                            runState(nextState);
                        }
                        break;
                    }
                case 43:
                case 45:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        // -1 hits every living enemy
                        if (animationId == 45) {
                            target = -1;
                        }
                        // An enemy attacker overwrites target with actorIndex. The all-enemy sweep
                        // (-1) therefore only happens when an ally attacks.
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            target = this.actorIndex;
                            if (enemies.length == 1) {
                                target = 1;
                            }
                        }
                        int spread = 0;
                        int frame;
                        if (this.actionFrame < 5) {
                            frame = 0;
                        } else if (this.actionFrame < 8) {
                            frame = 1;
                        } else if (this.actionFrame < 11) {
                            frame = 2;
                        } else {
                            frame = this.actionFrame % 2 + 3;
                        }
                        for (int t = 0; t < enemies.length; t++) {
                            if (!enemies[t].dead) {
                                if (target == -1 || target == t) {
                                    drawImage(g, effectImages[frame], baseX + offsetX[t] + 10, baseY + offsetY[t] - 18);
                                }
                                // With a single target, the loop stops once that target has been
                                // reached, whether or not it was drawn.
                                if (target == t) {
                                    break;
                                }
                            }
                        }
                        if (this.actionFrame > 18) {
                            runState(nextState);
                        }
                        break;
                    }
                case 44:
                    {
                        int baseX = Unit.allyBaseX;
                        int baseY = Unit.allyBaseY;
                        int source = actorOrder[0];
                        int direction = 1;
                        int spread = 0;
                        if (attackerIsEnemy) {
                            baseX = Unit.enemyBaseX + 15;
                            baseY = Unit.enemyBaseY;
                            source = attackQueue[0];
                            direction = -1;
                        }
                        int transform;
                        int frame;
                        // Images 0 and 1 alternate each frame. transform stays 0 on both branches,
                        // so nothing is mirrored.
                        if (this.actionFrame % 2 == 0) {
                            transform = 0;
                            frame = 0;
                        } else {
                            transform = 0;
                            frame = 1;
                        }
                        if (this.actionFrame > 9) {
                            frame = 2;
                        }
                        if (this.actionFrame <= 4) {
                            drawImage(g, effectImages[frame], baseX + offsetX[source], baseY + offsetY[source], transform);
                        } else if (this.actionFrame <= 9) {
                            if (!attackerIsEnemy) {
                                drawImage(g, effectImages[frame], anchorX - direction * (this.actionFrame - 4) * 16 - (this.actionFrame - 4) * offsetDx / 5,
                                        anchorY - direction * (this.actionFrame - 5) - (this.actionFrame - 5) * offsetDy / 6 + 15, transform);
                            } else {
                                drawImage(g, effectImages[frame], anchorX - direction * (this.actionFrame - 4) * 16 - (this.actionFrame - 4) * offsetDx / 5,
                                        anchorY - direction * (this.actionFrame - 5) - (this.actionFrame - 5) * offsetDy / 6 + 15, transform);
                            }
                        } else if (!attackerIsEnemy) {
                            // After frame 9 the image parks where the frame-10 formula would put
                            // it (6 steps across, 5 down) and switches to image 2.
                            drawImage(g, effectImages[frame], anchorX - direction * 6 * 16 - 6 * offsetDx / 5, anchorY - direction * 5 - 5 * offsetDy / 6 + 15, transform);
                        } else {
                            drawImage(g, effectImages[frame], anchorX - direction * 6 * 16 - 6 * offsetDx / 5, anchorY - direction * 5 - 5 * offsetDy / 6 + 15, transform);
                        }
                        if (this.actionFrame > 13) {
                            runState(nextState);
                        }
                        break;
                    }
                case 46:
                case 47:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            target = this.actorIndex;
                            if (enemies.length == 1) {
                                target = 1;
                            }
                        }
                        // This effect cycles four images, one per frame.
                        drawImage(g, effectImages[this.actionFrame % 4], baseX + offsetX[target] + 5, baseY + offsetY[target] - 18);
                        if (this.actionFrame > 18) {
                            runState(nextState);
                        }
                        break;
                    }
                case 48:
                case 49:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 10;
                        int target = this.selectedIndex;
                        // -1 hits every living enemy
                        if (animationId == 49) {
                            target = -1;
                        }
                        // An enemy attacker replaces the -1 here as well, so the sweep over every
                        // enemy is only for ally attacks.
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 10;
                            target = this.actorIndex;
                            if (enemies.length == 1) {
                                target = 1;
                            }
                        }
                        // The images play in reverse, 2 then 1 then 0. Frame 11, the last before
                        // the effect ends, keeps the initial 0.
                        int frame = 0;
                        if (this.actionFrame < 5) {
                            frame = 2;
                        } else if (this.actionFrame < 8) {
                            frame = 1;
                        } else if (this.actionFrame < 11) {
                            frame = 0;
                        }
                        for (int t = 0; t < enemies.length; t++) {
                            if (!enemies[t].dead) {
                                if (target == -1 || target == t) {
                                    drawImage(g, effectImages[frame], baseX + offsetX[t] + 10, baseY + offsetY[t] - 18);
                                }
                                if (target == t) {
                                    break;
                                }
                            }
                        }
                        if (this.actionFrame > 11) {
                            runState(nextState);
                        }
                        break;
                    }
                default:
                    {
                        int baseX = Unit.enemyBaseX - 5;
                        int baseY = Unit.enemyBaseY + 15;
                        int target = this.selectedIndex;
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 15;
                            target = this.actorIndex;
                            if (enemies.length == 1) {
                                target = 1;
                            }
                        }
                        drawImage(g, effectImages[this.actionFrame % 2], baseX + offsetX[target] + 5, baseY + offsetY[target] - 18);
                        if (this.actionFrame > 18) {
                            runState(nextState);
                        }
                        break;
                    }
            }
        }
        // activeSlot counts from its reset value up to 5 and then stops drawing. Setting it to 0
        // shows the number for five paints, rising 2 px each (-2 to -10 px).
        if (activeSlot < 5) {
            activeSlot++;
            drawColoredText(g, new StringBuffer().append(" - ").append(allyUnits[activeTarget].lastDamage).toString(), Unit.allyBaseX + offsetX[activeTarget] + 5,
                    Unit.allyBaseY + offsetY[activeTarget] - activeSlot * 2, 0, colorGreen);
        }
        // Queued particles are drawn last so they cover units and text. Null entries are skipped,
        // and every non-null entry must be an ImageCache.
        for (int n = 0; n < animQueue.size(); n++) {
            if (animQueue.elementAt(n) != null) {
                ((ImageCache) animQueue.elementAt(n)).draw(g);
            }
        }
    }


    static final byte kindDefault = 2;
    Menu gameMenu;
    String currentLabel;
    String fallbackLabel;
    String resourcePath = "/c.s";
    int pendingTicks;
    /**
     * Movement history of 16 entries, newest at index 0; each row holds posX, posY, direction and
     * moveMode after a player step.
     */
    public int tileTypeSolidA;
    public int tileTypeBlockA;
    public int tileTypeBlockB;
    public int tileTypeBlockC;
    public int tileTypeBlockD;
    public int tileTypeHazardB;
    public int tileTypeHazardA;
    public int tileTypeHazardC;
    public int tileTypeHazardD;
    public int tileTypeHazardE;
    public int tileTypeWaterA;
    public int tileTypeWaterB;
    public int tileTypeWaterC;
    public int tileTypeWaterD;
    public int tileTypeIceA;
    public int tileTypeIceB;
    public int tileTypeIceC;
    public int tileTypeSandA;
    public int tileTypeSandB;
    public int tileTypeSandC;
    public int tileTypeSandD;
    public int tileTypeSandE;
    public int tileTypeGrassA;
    public int tileTypeGrassB;
    public int tileTypeGrassC;
    public int tileTypeGrassD;
    public int tileTypeGrassE;
    public int tileTypeGrassF;
    public int tileTypeGrassG;
    public int tileTypeGrassH;
    public int tileTypeRoadA;
    public int tileTypeRoadB;
    public int tileTypeRoadC;
    public int tileTypeRoadD;
    public int tileTypeRoadE;
    public int tileTypeRoadG;
    public int tileTypeStairA;
    public int tileTypeStairB;
    public int tileTypeStairC;
    public int tileTypeStairD;
    static final byte code18 = 18;
    static final byte code38 = 38;
    static final byte code39 = 39;
    static final byte code61 = 61;
    static int statusTimer;
    public int cursorPos;
    public int cursorTop;
    /**
     * Shared by every instance; the actor at index 0 is always collision-checked, even when its
     * ignoreCollision is set.
     */
    static Vector trainMembers = new Vector(3);
    int lastTile;
    public boolean wasMoved;

    /**
     * listType 0 searches trainMembers and any other value searches actorList. Returns the index
     * of the first unit with this spriteId, or -1 if none matches.
     */
    public int indexOfSprite(int spriteId, int listType) {
        Vector v = GameCanvas.actorList;

        if (listType == 0) {
            v = GameCanvas.partyList;
        }
        for (int i = 0; i < v.size(); i++) {
            if (spriteId == ((Unit) v.elementAt(i)).typeIndex) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the entityId, not the list index, of the first actor whose name matches exactly; -1
     * when none does.
     */
    public int findEntityIdByName(String name) {
        for (int i = 0; i < actorList.size(); i++) {
            if (name.compareTo(((Unit) actorList.elementAt(i)).name) == 0) {
                return ((Unit) actorList.elementAt(i)).entityId;
            }
        }

        return -1;
    }

    /**
     * index must lie within actorList or get() fails.
     */
    public String spriteNameAt(int index) {
        return ((Unit) actorList.elementAt(index)).name;
    }

    //移动功能
    public void movePlayer(int direction) {
        GameCanvas.player.setDirection(direction);
        int tileIndex = tileIndexAt(GameCanvas.player.posX + GameCanvas.player.boxOffsetX + GameCanvas.player.boxWidth / 2, GameCanvas.player.posY + GameCanvas.player.boxY + GameCanvas.player.boxHeight / 2);
        int scriptIndex = findTileIndex(tileIndex);

        // The script for a map tile fires only once on entering that tile, because lastTile blocks
        // repeats while standing on it. It fires only in phase 5, and for a noClip player only
        // when the tile is not walkable. Firing moves the game to phase 3 and restarts the
        // encounter step count.
        if ((scriptIndex != -1) && (lastTile != tileIndex) && (phase == 5) && ((!GameCanvas.player.noClip) || ((GameCanvas.player.noClip) && (!isWalkable(tileIndex))))) {
            encounterSteps = 0;
            loadScript(mapLoader, new StringBuffer().append("/").append(tileScriptNames[scriptIndex]).toString());
            phase = 3;
        }
        lastTile = tileIndex;
        GameCanvas.player.lastInput = direction;
        int entityId = -1;
        frameTick = 0;

        // Only sprite ids 0 to 2 count steps, and only when not in noClip.
        if (((GameCanvas.player.typeIndex == 0) || (GameCanvas.player.typeIndex == 1) || (GameCanvas.player.typeIndex == 2)) && (!GameCanvas.player.noClip)) {
            GameCanvas.player.stepCounter++;
        }
        // On a terrain block, nudgeAroundObstacle may slide the player sideways. entityId stays -1
        // unless activeEntityId was set nonzero during the move attempt.
        if (trySpriteMove(GameCanvas.player)) {
            // The camera numbers directions 1 up, 2 right, 3 down, 4 left.
            scrollByDirection((GameCanvas.player.direction + 1) % 4 + 1);
        } else {
            nudgeAroundObstacle(direction);

            if (activeEntityId != 0) {
                entityId = activeEntityId;
            }
        }
        // The direction is applied again because the sideways scroll may have changed how the
        // sprite faces.
        GameCanvas.player.setDirection(GameCanvas.player.direction);
        activeEntityId = entityId;

        // Shifts the history down one row before the newest position goes in, so the oldest row is
        // dropped.
        for (int i = moveHistory.length - 1; i > 0; i--) {
            moveHistory[i][0] = moveHistory[(i - 1)][0];
            moveHistory[i][1] = moveHistory[(i - 1)][1];
            moveHistory[i][2] = moveHistory[(i - 1)][2];
            moveHistory[i][3] = moveHistory[(i - 1)][3];
        }
        moveHistory[0][0] = GameCanvas.player.posX;
        moveHistory[0][1] = GameCanvas.player.posY;
        moveHistory[0][2] = GameCanvas.player.direction;
        moveHistory[0][3] = GameCanvas.player.moveMode;
        encounterSteps++;

        // Encounters roll only after more than pace*3 steps on a free move: not blocked by an
        // actor, not restricted, not noClip, and moveMode 0. For example, pace 5 needs at least 16
        // steps.
        if ((encountersEnabled) && (encounterSteps > pace * 3) && (activeEntityId == -1) && (!GameCanvas.player.restrictedMove) && (!GameCanvas.player.noClip) && (GameCanvas.player.moveMode == 0)) {
            // The roll is 0..99, so encounterChance 30 gives about a 30% chance per step once
            // eligible.
            if (encounterChance > Math.abs(random.nextInt() % 100)) {
                loadStage(null);
            } else {
                // A failed roll takes back part of the step count, and that part shrinks as
                // encounterCount grows. For example, encounterSteps 40 with encounterCount 2 loses
                // 40*3/4/2 = 15 and drops to 25. encounterCount starts at 1 and only grows, so the
                // divisor is never zero.
                encounterSteps -= encounterSteps * 3 / 4 / encounterCount;
                encounterCount = encounterCount + 1;
            }
        }
    }

    //移动功能 地形系统
    public int adjustBlockCount(int tileIndex, int blockCount) {
        if (GameCanvas.player.moveMode == 3) {
            // Each tile takes two bytes after a 4-byte header, and the first of the pair is the
            // tile type; tile 10 reads mapBytes[24]. The bytes are signed, so a type code above
            // 127 must be stored in these int fields as its negative byte value.
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
                return blockCount - 1;
            }
        } else if (GameCanvas.player.moveMode == 2) {
            // The values held in tileTypeRoadE, tileTypeRoadF, tileTypeRoadG and tileTypeRoadH are matched
            // as tile codes alongside the road codes.
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadH)) {
                return blockCount - 1;
            }
        } else if (GameCanvas.player.moveMode == 1) {
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadH)) {
                return blockCount;
            }
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
                return blockCount;
            }
            return blockCount - 1;
        }
        return blockCount;
    }

    public int pollFrameTimer() {
        now = System.currentTimeMillis();

        // 与上次计时相隔不足 50 毫秒时加载资源
        if (now - startTime < 50L) {
            loadScript(resourceLoader, resourcePath);
        }
        now = 0L;
        startTime = now;

        return (int) now;
    }

    public String chooseLabel() {
        if (pollFrameTimer() > 0) {
            currentLabel = statusText;
        } else {
            currentLabel = fallbackLabel;
        }
        return currentLabel;
    }

    //移动辅助系统
    public void nudgeAroundObstacle(int dir) {
        if (!blockedFlag) {
            return;
        }
        int tileLeftX = GameCanvas.player.posX + GameCanvas.player.boxOffsetX;
        int tileTopY = GameCanvas.player.posY + GameCanvas.player.boxY;
        int midTileX = tileLeftX + (GameCanvas.player.boxWidth >> 1);
        int midTileY = tileTopY + (GameCanvas.player.boxHeight >> 1);
        int tileRightX = tileLeftX + GameCanvas.player.boxWidth;
        int tileBottomY = tileTopY + GameCanvas.player.boxHeight;

        switch (dir) {
            case DOWN:
                if (isWalkable(tileIndexAt(midTileX, tileBottomY + (GameCanvas.player.speed << 1)))) {
                    // Snaps the box centre to the left edge of its tile column. For example,
                    // tileWidth 16 and midTileX 37 give 32; a box left edge left of that scrolls
                    // 2, otherwise 4.
                    int leftExact = midTileX / tileWidth * tileWidth;
                    int dx = GameCanvas.player.posX + GameCanvas.player.boxOffsetX - leftExact;
                    if (dx < 0) {
                        scrollByDirection(2);
                    } else {
                        scrollByDirection(4);
                    }
                } else if ((isWalkable(tileIndexAt(midTileX + GameCanvas.player.speed, tileBottomY + (GameCanvas.player.speed << 1)))) && (isWalkable(tileIndexAt(midTileX + GameCanvas.player.speed, tileBottomY)))) {
                    scrollByDirection(2);
                } else if ((isWalkable(tileIndexAt(midTileX - GameCanvas.player.speed, tileBottomY + (GameCanvas.player.speed << 1)))) && (isWalkable(tileIndexAt(midTileX - GameCanvas.player.speed, tileBottomY)))) {
                    scrollByDirection(4);
                }
                break;
            case LEFT:
                if (isWalkable(tileIndexAt(tileLeftX - GameCanvas.player.speed, midTileY))) {
                    // Uses the top of the row above the centre row. For example, tileHeight 16 and
                    // midTileY 40 give 16.
                    int topExact = (midTileY / tileHeight - 1) * tileHeight;
                    int dy = GameCanvas.player.posY - topExact;
                    if (dy < 0) {
                        scrollByDirection(3);
                    } else {
                        scrollByDirection(1);
                    }
                } else if ((isWalkable(tileIndexAt(tileLeftX - GameCanvas.player.speed, midTileY + GameCanvas.player.speed))) && (isWalkable(tileIndexAt(tileLeftX, midTileY + GameCanvas.player.speed)))) {
                    scrollByDirection(3);
                } else if ((isWalkable(tileIndexAt(tileLeftX - GameCanvas.player.speed, midTileY - GameCanvas.player.speed))) && (isWalkable(tileIndexAt(tileLeftX, midTileY - GameCanvas.player.speed)))) {
                    scrollByDirection(1);
                }
                break;
            case UP:
                if (isWalkable(tileIndexAt(midTileX, tileTopY - GameCanvas.player.speed))) {
                    int leftExact = midTileX / tileWidth * tileWidth;
                    int dx = GameCanvas.player.posX + GameCanvas.player.boxOffsetX - leftExact;
                    if (dx < 0) {
                        scrollByDirection(2);
                    } else {
                        scrollByDirection(4);
                    }
                } else if ((isWalkable(tileIndexAt(midTileX + GameCanvas.player.speed, tileTopY - GameCanvas.player.speed))) && (isWalkable(tileIndexAt(midTileX + GameCanvas.player.speed, tileTopY)))) {
                    scrollByDirection(2);
                } else if ((isWalkable(tileIndexAt(midTileX - GameCanvas.player.speed, tileTopY - GameCanvas.player.speed))) && (isWalkable(tileIndexAt(midTileX - GameCanvas.player.speed, tileTopY)))) {
                    scrollByDirection(4);
                }
                break;
            case RIGHT:
                if (isWalkable(tileIndexAt(tileRightX + GameCanvas.player.speed, midTileY))) {
                    int topExact = (midTileY / tileHeight - 1) * tileHeight;
                    int dy = GameCanvas.player.posY - topExact;
                    if (dy < 0) {
                        scrollByDirection(3);
                    } else {
                        scrollByDirection(1);
                    }
                } else if ((isWalkable(tileIndexAt(tileRightX + GameCanvas.player.speed, midTileY + GameCanvas.player.speed))) && (isWalkable(tileIndexAt(tileRightX, midTileY + GameCanvas.player.speed)))) {
                    scrollByDirection(3);
                } else if ((isWalkable(tileIndexAt(tileRightX + GameCanvas.player.speed, midTileY - GameCanvas.player.speed))) && (isWalkable(tileIndexAt(tileRightX, midTileY - GameCanvas.player.speed)))) {
                    scrollByDirection(1);
                }
                break;
        }
    }


    //协助移动系统
    public boolean isTilePassable(int tileIndex) {
        if (GameCanvas.player.restrictedMove) {
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeWaterA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeWaterB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeWaterC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeWaterD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeIceA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeIceB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeIceC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeIceD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
                return false;
            }
        } else if (GameCanvas.player.moveMode > 0) {
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSolidA)) {
                return false;
            }
            if (GameCanvas.player.moveMode == 3) {
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
                    return true;
                }
            } else if (GameCanvas.player.moveMode == 2) {
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadH)) {
                    return true;
                }
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
                    return true;
                }
                return false;
            }
            if (GameCanvas.player.moveMode == 1) {
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadH)) {
                    return true;
                }
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
                    return false;
                }
                return true;
            }
        } else if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSolidA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
            return false;
        }
        return true;
    }

    //单位移动系统
    public boolean trySpriteMove(Unit sprite) {
        if (sprite.entityId == 0) {
            probedTile = -1;
        }
        // Cleared each try so that nudgeAroundObstacle only reacts to the terrain result of this
        // attempt.
        blockedFlag = false;
        int checkX = sprite.posX + sprite.boxOffsetX;
        int checkY = sprite.posY + sprite.boxY;
        int viewX = sprite.posX;
        int viewY = sprite.posY;

        switch (sprite.direction) {
            case DOWN:
                checkY += sprite.speed;
                viewY += sprite.speed;
                break;
            case LEFT:
                checkX -= sprite.speed;
                viewX -= sprite.speed;
                break;
            case UP:
                checkY -= sprite.speed;
                viewY -= sprite.speed;
                break;
            case RIGHT:
                checkX += sprite.speed;
                viewX += sprite.speed;
                break;
        }
        // The whole box must stay strictly inside the map; a position touching the far edge is
        // rejected.
        if ((checkX >= 0) && (checkY >= 0) && (checkX + sprite.boxWidth < columns * tileWidth) && (checkY + sprite.boxHeight < mapHeight * tileHeight)) {
            int occupiedTiles = 0;
            int extraBlocks = 0;

            if (sprite.noClip) {
                return true;
            }
            if ((sprite.entityId == 0) && (sprite.moveMode > 0)) {
                // One count per sample point. moveMode drops only if all nine points are proper
                // terrain for it.
                extraBlocks = 9;
            }
            // Nine points are sampled: top-centre, bottom-centre, both side midpoints, the four
            // corners, then the centre. For the player, probedTile keeps the last tile probed,
            // which is the blocking tile when the move fails.
            occupiedTiles = tileIndexAt(checkX + (sprite.boxWidth >> 1), checkY);
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            // Returning here on the first closed tile leaves extraBlocks unfinished, so moveMode
            // cannot change on a blocked step.
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndexAt(checkX + (sprite.boxWidth >> 1), checkY + sprite.boxHeight);
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndexAt(checkX, checkY + (sprite.boxHeight >> 1));
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndexAt(checkX + sprite.boxWidth, checkY + (sprite.boxHeight >> 1));
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndexAt(checkX, checkY);
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndexAt(checkX + sprite.boxWidth, checkY);
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndexAt(checkX + sprite.boxWidth, checkY + sprite.boxHeight);
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndexAt(checkX, checkY + sprite.boxHeight);
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndexAt(checkX + (sprite.boxWidth >> 1), checkY + (sprite.boxHeight >> 1));
            if (sprite.entityId == 0) {
                probedTile = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            // 九个采样点都在当前模式的地形上时，模式计数减一
            if ((sprite.entityId == 0) && (sprite.moveMode > 0) && (extraBlocks == 0)) {
                sprite.moveMode--;
                // The new mode is written to "SwR0" before the state change, keeping the stored
                // variable in step with the sprite.
                setVariable("SwR0", sprite.moveMode);
                sprite.setState(1);
            }
            boolean canMove = true;

            for (int i = 0; i < actorList.size(); i++) {
                Unit withSprite = (Unit) actorList.elementAt(i);

                // Actors marked ignoreCollision are skipped, except the one at index 0.
                if ((!withSprite.ignoreCollision) || (i <= 0)) {
                    if (!withSprite.equals(sprite)) {
                        if (isOnScreen((Unit) actorList.elementAt(i))) {
                            // The moving box's four corners and its centre are tested against the
                            // other actor, so an actor smaller than the box can slip between the
                            // corners.
                            if (withSprite.contains(checkX, checkY)) {
                                canMove = false;
                            } else if (withSprite.contains(checkX + sprite.boxWidth, checkY)) {
                                canMove = false;
                            } else if (withSprite.contains(checkX, checkY + sprite.boxHeight)) {
                                canMove = false;
                            } else if (withSprite.contains(checkX + sprite.boxWidth, checkY + sprite.boxHeight)) {
                                canMove = false;
                            } else if (withSprite.contains(checkX + sprite.boxWidth / 2, checkY + sprite.boxHeight / 2)) {
                                canMove = false;
                            }
                            if (!canMove) {
                                // A non-player sprite that runs into actor 0 starts its own
                                // trigger. This needs touchTrigger, a positive status, phase 5 and
                                // no battle. The trigger path loads only if the player's status is
                                // positive, but the phase still moves to 3.
                                if ((!sprite.equals(GameCanvas.player)) && (i == 0) && (sprite.touchTrigger) && (sprite.status > 0) && (phase == 5) && (!inBattle)) {
                                    activeEntityId = sprite.entityId;
                                    if (GameCanvas.player.status > 0) {
                                        loadScript(mapLoader, sprite.triggerPath);
                                    }
                                    setPhase(3);
                                }
                                // When the player bumps an interactive actor, that actor turns to
                                // face the player's direction and its trigger runs under the same
                                // phase and status rules.
                                if (sprite.equals(GameCanvas.player)) {
                                    activeEntityId = withSprite.entityId;
                                    if ((findEntityById(activeEntityId) != null) && (phase == 5) && (!inBattle) && (findEntityById(activeEntityId).interactive)) {
                                        findEntityById(activeEntityId).turnTo(GameCanvas.player.direction);
                                        if (GameCanvas.player.status > 0) {
                                            loadScript(mapLoader, findEntityById(activeEntityId).triggerPath);
                                        }
                                        setPhase(3);
                                    }
                                }
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }

        // Off the map, the player is treated as touching no actor.
        if (sprite.entityId == 0) {
            activeEntityId = -1;
        }
        return false;
    }

    /**
     * colorLabels is static, so writing slot 4 changes that label for every instance. cheatMenu
     * must already exist.
     */
    public void refreshMenuLabels() {
        String emptyLabel = toggleLabels[0];

        if ((barValues[0] == 0)) {
            emptyLabel = toggleLabels[1];
        }
        colorLabels[4] = ("音量：");
        cheatMenu.items[4] = (colorLabels[4]);
    }


	long dayTime;
	int maxItemCount = 10;
	int goldRate = 1;
	byte sceneMode;
	int[] honor = new int[3];
	int[] honorRank = new int[3];
	static int[] currentMp = new int[3];
	public int[] magicAttack = new int[3];
	public int tileTypeSolidB;
	public int tileTypeSolidC;
	public int tileTypeSolidD;
	public int tileTypeEventA;
	public int tileTypeEventB;
	public int activeEvent = -1;
	public int eventStep = 0;
	public int eventTimer = 0;
	public boolean sceneReset = false;
	static byte[] dataBytes;
	byte menuLevel;
	byte battleCursor;
	public boolean fightLoaded;
	public int[] unitIds;
	public int overlayColor;
	public byte[] skillCounts;
	byte layerCount;
	String[] tileEvents;
	static boolean eventActive;
	static Image hpImage;
	int enterTimer;
	int savedCameraX;
	int savedCameraY;
	int savedScreenX;
	int savedScreenY;
	byte savedFacing;
	int delayTime;
	int dialogPage;
	boolean messageClosed;
	int id;
	int eventType;
	int eventValue;
	int eventDuration;
	byte loadPhase;
	private static int lastLoadedIndex;
	private static Vector effectList;
	public static int[] varValues = new int[GameCanvas.scriptVarNames.length];
	public int startFacing;
	public int startMoveMode;
	public String[] menuTexts;
	public boolean sceneChanged;
	public int extraEnemyCount;
	public boolean keepProgress;
	public static boolean battleEnded;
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
		case DOWN:
			unit.setDirection(DOWN);
			break;
		case LEFT:
			unit.setDirection(LEFT);
			break;
		case UP:
			unit.setDirection(UP);
			break;
		case RIGHT:
			unit.setDirection(RIGHT);
			break;
		default:
			break;
		}
	}

	public void moveUnit(Unit unit, byte direction) {
		switch (direction) {
		case DOWN:
			unit.posY += unit.speed;
			break;
		case LEFT:
			unit.posX -= unit.speed;
			break;
		case UP:
			unit.posY -= unit.speed;
			break;
		case RIGHT:
			unit.posX += unit.speed;
			break;
		default:
			break;
		}
		// advance the walk animation once per tile-eighth
		if (frameTick % (8 / unit.speed) == 0) {
			// With step 2 this fires every 4th frameTick. A step above 8 makes the divisor 0.
			unit.animFrame++;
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
			if (!isTilePassable(index)) {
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
			return (Unit) actorList.elementAt(index);
		} catch (Exception ex) {
			return null;
		}
	}

	public int indexOfEntity(int id) {
		for (int i = 0; i < actorList.size(); i++) {
			if (((Unit) actorList.elementAt(i)).entityId == id) {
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
			if (scrollView(direction, player.speed)) {
				player.advance(direction);
			} else {
				player.moveWithin(direction, 0, 0, width, height);
			}
		} else {
			player.moveWithin(direction, 0, 0, width, height);
		}
	}

	public void placePlayerAt(int cols, int rows) {
		this.startCol = cols;
		this.startRow = rows;
		// Facing and action are captured before player.reset() and the replayed walk below, which
		// both move the player.
		startFacing = player.direction;
		startMoveMode = player.moveMode;
		resetPlayerToStart();
		cameraY = 0;
		cameraX = 0;
		player.reset();
		// Replays movement one step at a time from the reset position. With posX 0, 5 columns of
		// 16 pixels and step 4, this makes 20 calls, so camera and player end as if walked there.
		for (int x = player.posX; x < cols * tileWidth; x = x + player.speed) {
			scrollByDirection(2);
		}
		for (int y = player.posY; y < rows * tileHeight; y = y + player.speed) {
			scrollByDirection(3);
		}
	}

	public void showBattleMessage(String name, String text, boolean flag, int layer, int action) {
		player.animFrame = 1;
		firstLineIndex = 0;
		pendingName = name;
		nameHidden = flag;
		int index = findEntityIdByName(pendingName);
		dialogLines = wrapText(text, this.width - 20 - 20);
		if (index != -1) {
			setFaceImage(index, layer, action);
		}
		screenState = 12;
		setPhase(4);
	}

	public void showMessage(String text, int delay) {
		player.animFrame = 1;
		// The previous screen state is saved before being overwritten, so the message can return
		// to it.
		subState = screenState;
		limitTime = delay;
		elapsedTime = 0;
		messageClosed = false;
		labels = wrapText(text, width - 40 - 20);
		// Centred vertically at 17 pixels per line: 4 lines on a 320-high screen start at y 126.
		messageMenu = new Menu(null, labels, 8, (height - labels.length * 17) / 2, labels.length, 1, width - 26);
		messageMenu.showCursor = false;
		screenState = 14;
		setPhase(4);
	}

	public void startScriptedWalk(int id, int cells) {
		this.actionId = id;
		actionStep = 0;
		int step = findEntityById(targetIndex).speed;
		if (targetIndex != 0) {
			findEntityById(targetIndex).direction = (byte) id;
		}
		// Number of movement ticks to cover the cells. With tileWidth 16, step 4 and 2 cells this
		// is 7, counting down to 0 over 8 ticks. targetIndex must name an existing entity, or the
		// step lookup fails.
		actionSteps = (cells * (tileWidth / step)) - 1;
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
			tileScriptNames = null;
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
			animQueue.removeAllElements();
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

	public void addGold(int amount, boolean display) {
		// goldRate scales both the gain and the shown amount: 50 with rate 2 adds 100.
		gold += amount * goldMultiplier;
		if (display) {
			showMessage("得到：" + String.valueOf(amount * goldMultiplier) + " "
					+ "金币", 800);
		}
	}

	public void addHonor(int i, boolean display) {
		// Stores honor[0] + i, which equals honor[0] after the loop below adds i.
		setVariable("rongyu", honor[0] + i);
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
		unit.setDirection(action);
		unit.visible = true;
		unit.tracked = tracked;
		unit.ignoreCollision = hidden;
		unit.name = name;
		unit.script = dialog;
		unit.posX = col * tileWidth;
		unit.posY = row * tileHeight;
		// keep a restored player from being spawned on top of
		if (fromRecord && (unit.contains(spawnX + player.boxOffsetX, spawnY + player.boxY)
				|| unit.contains(spawnX + player.boxOffsetX, spawnY + player.boxY + player.boxHeight)
				|| unit.contains(spawnX + player.boxOffsetX + player.boxWidth, spawnY + player.boxY + player.boxHeight)
				|| unit.contains(spawnX + player.boxOffsetX + player.boxWidth, spawnY + player.boxY))) {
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
					setVariable("R1", 1);
				}
			} else if (id == 2 && lookupValue("R2") == 0) {
				setVariable("R2", 1);
			}
		}
		unit.setDirection(action);
		actorList.addElement(unit);
		if (unit.tracked) {
			partyList.addElement(unit);
		}
		setPhase(3);
		return unit;
	}

	public void scrollCamera(int type, int value, int duration) {
		eventActive = true;
		this.scrollRemainingX = type;
		this.scrollRemainingY = value;
		this.scrollStep = (byte) duration;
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
			tileScriptNames[index] = null;
		}
	}

	public void pauseEntities() {
		for (int i = 0; i < actorList.size(); i++) {
			((Unit) actorList.elementAt(i)).pause();
		}
		System.gc();
	}

	public void releaseEntities() {
		for (int i = 0; i < actorList.size(); i++) {
			((Unit) actorList.elementAt(i)).release();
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
		tileData = null;
		frameData = null;
		tileScriptNames = null;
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
		animQueue.removeAllElements();
		animQueue.removeAllElements();
		try { 
			battleHpImage = resourceLoader.loadImage("/hp.i");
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
					enemies[enemyIndex] = new Unit(target.typeIndex, enemyId);
					enemyIndex++;
					enemyId--;
					continue;
				}
				enemies[enemyIndex] = new Unit(unitIds[0], enemyId);
				enemyIndex++;
				enemyId--;
			}
		} else {
			// No target entity means a random encounter. Solo and not scriptedBattle gives 1 enemy two
			// times in three and 2 otherwise; with a party or scriptedBattle the count is 2 or 3, with 2
			// twice as likely.
			int lastId;
			if (partyList.size() <= 1 && !scriptedBattle) {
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
		canStartTurn = new boolean[3];
		for (int i = 0; i < 3; i++) {
			cooldowns[i] = 0;
			canStartTurn[i] = true;
		}
		// Slot i takes the party member whose typeId is i, falling back to list position i.
		// allyUnits therefore lines up with the per-type stat arrays such as currentHp.
		for (int i = 0; i < partySize; i++) {
			int slot = i;
			for (int member = 0; member < partySize; member++) {
				if (i == ((Unit) partyList.elementAt(member)).typeIndex) {
					slot = member;
					break;
				}
			}
			allyUnits[i] = (Unit) partyList.elementAt(slot);
			actorOrder[i] = -1;
			allyUnits[i].enabled = false;
			allyUnits[i].setState(7);
		}
		enemyCooldowns = new int[enemies.length];
		for (int i = 0; i < enemies.length; i++) {
			attackQueue[i] = -1;
			enemyCooldowns[i] = 0;
			enemies[i].enabled = false;
		}
		// Element 0 holds the count and the rest are indexes. A party of 2 gives {2, 0, 1};
		// livingEnemies below follows the same layout for enemies.
		livingAllies = new int[partySize + 1];
		for (int i = 0; i < livingAllies.length; i++) {
			if (i == 0) {
				livingAllies[i] = partySize;
			} else {
				livingAllies[i] = i - 1;
			}
			// A set statusFlag revives that ally with at least 1 HP at battle start.
			if (i < allyUnits.length && allyUnits[i].statusFlag) {
				allyUnits[i].statusFlag = false;
				if (currentHp[i] <= 0) {
					currentHp[i] = 1;
				}
			}
		}
		livingEnemies = new int[enemies.length + 1];
		for (int i = 0; i < livingEnemies.length; i++) {
			if (i == 0) {
				livingEnemies[i] = enemies.length;
			} else {
				livingEnemies[i] = i - 1;
			}
		}

		if (scriptedBattle) {
			playFightMusic(2, -1);
		} else {
			playFightMusic(1, -1);
		}
		autoAdvance = true;
		startAction(-1);
	}

	/**
	 * Called every frame while the battle result shows. run() builds the result box itself at
	 * timer 100 and 50, so there is nothing more to update here.
	 */
	private void updateResult() {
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
				&& activeEntityId >= 0 && (findEntityById(activeEntityId)).script != null) {
			entityCounter--;
		}
		activeEntityId = -1;
		int index = indexOfEntity(entityId);
		if (index < 0) {
			return;
		}
		actorList.removeElementAt(index);
		for (int i = 0; i < actorList.size(); i++) {
			if (((Unit) actorList.elementAt(i)).entityId > index) {
				((Unit) actorList.elementAt(i)).entityId--;
			}
		}
	}

	/**
	 * Full heal, indexed by each member's typeId rather than list position.
	 */
	public void healParty() {
		for (int i = 0; i < partyList.size(); i++) {
			int slot = ((Unit) partyList.elementAt(i)).typeIndex;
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
				loadScript(resourceLoader, "/zj.s");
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
				// Counts are capped at actionCount, but the message still reports the requested
				// amount.
				if (itemCounts[randomItem] > actionCount) {
					itemCounts[randomItem] = actionCount;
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
				if (itemCounts[itemId] > actionCount) {
					itemCounts[itemId] = actionCount;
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
		physDefense[ptr] += count * readGridA(itemId, 8);
		magicPower[ptr] += count * readGridA(itemId, 9);
		magicDefense[ptr] += count * readGridA(itemId, 10);
		critRate[ptr] += count * readGridA(itemId, 11);
		magicCritRate[ptr] += count * readGridA(itemId, 12);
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
		tileTypeRoadE = -1;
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
		tileTypeRoadG = -1;
		tileTypeRoadH = -1;
		tileTypeIceD = -1;
		tileTypeRoadF = -1;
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
			setVariable("R1", 2);
		}
		// Second half of the join flag: 1 (set by spawnEntity) becomes 2 here, so the 0 to 1 step
		// in spawnEntity happens at most once per flag.
		if (lookupValue("R2") == 1) {
			setVariable("R2", 2);
		}
		// Music is picked from scriptVarValues[107] and restarted only when it differs from the current
		// track.
		if (scriptVarValues[107] == 0) {
			musicId = 2;
		} else if (scriptVarValues[107] != 211 && scriptVarValues[107] != 251) {
			musicId = 0;
		} else {
			musicId = 4;
		}
		if (musicId != backgroundMusicId) {
			playBackgroundMusic(musicId);
		}
		screenState = 11;
	}


    long timestamp;
    int hitMessageTimer;
    int scriptTicks;
    int sceneTicks;
    byte[][] byteGrid;
    int[] baseStats = new int[3];
    public int viewX;
    public int menuIndex2;
    public int viewZ;
    public boolean overlayEnabled;
    int sceneCounter;
    static byte loadMode;
    static final byte ENTRY_LIMIT = 21;
    public int[] sceneArgs;
    private static int scriptPos;
    /**
     * Script variable values, kept in step with scriptVarNames. Most commands reach them by name; a few
     * use fixed indexes (117, 119).
     */
    public String[] prizeNames;
    byte smsSendCount;

    /**
     * Runs the variable script to completion before play starts. The loop ends only when a command
     * sets phase 5 (';' or resetDialogs), so a script without one keeps it running.
     */
    public void initGame() {
        dialogs = new Vector(150);
        // Clears every script variable so values from an earlier run do not carry into /var.s.
        for (int i = 0; i < scriptVarValues.length; i++) {
            scriptVarValues[i] = 0;
        }
        loadScript(resourceLoader, "/var.s");
        phase = 3;
        while (phase != 5) {
            advanceScript();
        }
    }

    /**
     * Script command 'p' stores viewX, menuIndex2 and viewZ before this call. Nothing reads those
     * values, so there is no view to rebuild.
     */
    private void resetView() {
    }

    /**
     * Called before /zj.s runs after a won lottery roll. The script itself opens the prize list,
     * so nothing has to be prepared here.
     */
    private void prepareReward() {
    }

    private void addDialog(String text) {
        dialogs.addElement(text);
    }

    /**
     * Ends the current script (phase 5), drops its lines and resets loadingLineCount to 0.
     */
    private void resetDialogs() {
        setPhase(5);
        dialogs.removeAllElements();
        loadingLineCount = 0;
        System.gc();
    }

    /**
     * Reads a script into dialogs, one trimmed non-empty line per entry, and records in
     * loadingLineCount where the first '4' or 'I' line sits. Returns false for a null or blank path.
     */
    private boolean loadScript(ResourceLoader loader, String scriptPath) {
        loadingLineCount = 0;
        // A path the given loader does not list is read from resourceLoader instead.
        if (loader.indexOf(scriptPath) < 0) {
            loader = resourceLoader;
        }

        // Phase 4 marks loading. It stays at 4 when the path is blank and false is returned, and
        // becomes 3 only after a full parse.
        phase = 4;
        if (scriptPath == null) {
            return false;
        }
        if (scriptPath.trim().length() <= 0) {
            return false;
        }

        // Any non-blank path becomes the default record name before the text is read.
        GameCanvas.defaultRecordName = scriptPath;
        // A trailing '\r' is appended so the last line is still stored when the file does not end
        // with a line break.
        String text = new StringBuffer().append(loader.getText(scriptPath)).append('\r').toString();

        String line;
        int lineStart = 0;
        // Execution restarts at the first line, and the previous script's lines are discarded.
        scriptPos = 0;
        dialogs.removeAllElements();
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\r') {
                line = new String(text.substring(lineStart, pos).trim());
                // lineStart is set to the '\r' itself, so every later line starts with it (and
                // with any '\n'); the trim above removes both.
                lineStart = pos;
                // Blank lines are dropped. Indexes in dialogs therefore count only non-empty
                // lines, and runCommand never receives an empty string.
                if (line.trim().length() > 0) {
                    // remember where the first '4' or 'I' command starts
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && loadingLineCount == 0) {
                        // This is an index into dialogs, not a file line number. Because 0 also
                        // means "unset", a '4' or 'I' at index 0 leaves the marker open, and the
                        // next such line takes it.
                        loadingLineCount = dialogs.size();
                    }

                    dialogs.addElement(line);
                }
            }
        }

        // If there is no '4' or 'I' line, the marker points one past the last stored line.
        if (loadingLineCount == 0) {
            loadingLineCount = dialogs.size();
        }
        phase = 3;
        return true;
    }

    /**
     * name must be known. An unknown name gives index -1, and the array store throws.
     */
    private void setVariable(String name, int value) {
        scriptVarValues[findDataIndex(name)] = value;
    }

    public final void runCommand(String s) {
        // Lines ending in ':' are jump labels. selectEntry finds them, and they do nothing when
        // stepped over.
        if (s.charAt(s.length() - 1) == ':') {
            return;
        }

        // s must be non-empty. Its first character selects the command, and getArgument and
        // getIntArgument read the rest by position.
        switch (s.charAt(0)) {
            default:
                // Unknown command characters are reported and ignored, and the script continues.
                System.out.println("CER");
                return;

            case 97: // 'a'
            // 'a' ends a conditional block (see '9'). Both are markers with no effect of their
            // own.
            case 105: // 'i'
                return;

            case 48: // '0'
                placePlayerAt(getIntArgument(s, 1), getIntArgument(s, 2));
                return;

            case 49: { // '1'
                boolean enabled = false;
                // Only the value 1 enables it; any other number leaves it off.
                if (getIntArgument(s, 3) == 1) {
                    enabled = true;
                }
                showBattleMessage(getArgument(s, 1), getArgument(s, 2), enabled, getIntArgument(s, 4), getIntArgument(s, 5));
                return;
            }

            case 50: // '2'
                leaveScene(getIntArgument(s, 1));
                return;

            case 51: // '3'
                enterLevel(getArgument(s, 1), getArgument(s, 2));
                // The background path is stored after enterLevel has run.
                backgroundPath = getArgument(s, 3);
                return;

            case 52: { // '4'
                int id = getIntArgument(s, 2);
                showMessage(getArgument(s, 1), id);
                clearBackground = getBoolArgument(s, 3);
                return;
            }

            case 53: { // '5'
                // Mode 0 is gold, 1 is honor, 2 is experience; any other mode does nothing. For
                // mode 2, argument 2 decides whether a message is shown.
                int mode = getIntArgument(s, 3);
                if (mode == 0) {
                    addGold(getIntArgument(s, 1), getBoolArgument(s, 2));
                    return;
                }
                if (mode == 1) {
                    addHonor(getIntArgument(s, 1), getBoolArgument(s, 2));
                    return;
                }
                if (mode == 2) {
                    // Experience goes to every party member and is keyed by roleId, which must
                    // therefore be 0 to 2.
                    int exp = getIntArgument(s, 1);
                    if (getBoolArgument(s, 2)) {
                        showMessage(new StringBuffer().append("\u83B7\u5F97\u7ECF\u9A8C\uFF1A").append(exp).toString(), 2000);
                    }
                    for (int index = 0; index < partyList.size(); index++) {
                        Unit unit = (Unit) partyList.elementAt(index);
                        int unitType = unit.typeIndex;
                        memberExp[unitType] = memberExp[unitType] + exp;
                        // This check runs once per award, so a single large award causes at most
                        // one levelUpUnit call per unit.
                        if (memberExp[unitType] >= getExpToNextLevel(unitType)) {
                            if (!unit.isLarge) {
                                levelUpUnit(unitType);
                            } else {
                                // Reborn units level up with the value stored in "zhuan<roleId>"
                                // instead of their role id.
                                levelUpUnit(lookupValue(new StringBuffer().append("zhuan").append(unitType).toString()));
                            }
                        }
                    }
                }
                return;
            }

            case 54: // '6'
                // The current map name is saved before the new script replaces the dialog lines.
                playerName = mapName;
                phase = 5;
                // Chained scripts are looked up in mapLoader first; loadScript falls back to
                // resourceLoader.
                loadScript(mapLoader, getArgument(s, 1));
                // Overrides the 0 that loadScript has just set.
                GameCanvas.scriptPos = -1;
                return;

            case 55: // '7'
                // Argument 0 stops the timer and frees its digit image. Any other value starts it
                // with that day count.
                if (getIntArgument(s, 1) == 0) {
                    dayCount = -1;
                    hourCount = 0;
                    setVariable("time1", 0);
                    clockDigitsImage = null;
                } else {
                    dayCount = getIntArgument(s, 1);
                    setVariable("time1", 1);
                    // The digit image is loaded once and kept while the timer runs.
                    if (clockDigitsImage == null) {
                        clockDigitsImage = resourceLoader.loadImage("/bnum.i");
                    }
                }
                // The follow-up script name is stored in both branches.
                nextScript = getArgument(s, 2);
                return;

            case 56: { // '8'
                String[] operators = {
                    "+", "-", "*", "/", "%"
                };
                // The form is "8name=expr", and everything after the leading '8' is parsed. The
                // target name must exist, or the stores below index scriptVarNames with -1 and throw.
                String expr = s.substring(1, s.length());
                int targetVar = findDataIndex(splitField(expr, 1, "=").trim());

                int eqIndex = expr.indexOf(61);
                int opPos = 0;
                int opIndex = -1;
                // Only one operator is used, and it is chosen by list order, not by position: "+"
                // is searched before "-" across the whole text. In "8x=a-b+c" the split is at '+',
                // so the left operand is "a-b".
                for (int i = 0; i < operators.length; i++) {
                    opPos = expr.indexOf(operators[i]);
                    if (opPos >= 0) {
                        opIndex = i;
                        break;
                    }
                }

                if (opIndex >= 0) {
                    String leftText = expr.substring(eqIndex + 1, opPos).trim();
                    String rightText = expr.substring(opPos + 1, expr.length()).trim();
                    // Each operand is tried as a variable first. A value of 0 counts as not found,
                    // and the text is then parsed as a number. With hp holding 12, "8hp=hp+5"
                    // stores 17.
                    int left = lookupValue(leftText);
                    if (left == 0) {
                        left = parseInt(leftText);
                    }
                    int right = lookupValue(rightText);
                    if (right == 0) {
                        right = parseInt(rightText);
                    }
                    int result = 0;
                    switch (opIndex) {
                        case 0:
                            result = left + right;
                            break;
                        case 1:
                            result = left - right;
                            break;
                        case 2:
                            result = left * right;
                            break;
                        case 3:
                            // Division by zero only logs a message; result stays 0 and 0 is
                            // stored.
                            if (right != 0) {
                                result = left / right;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (right != 0) {
                                result = left % right;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                    }
                    setVariable(GameCanvas.scriptVarNames[targetVar], result);
                } else {
                    // With no operator, the right side is copied from a variable when the name is
                    // known and parsed as a literal otherwise.
                    String rhs = expr.substring(eqIndex + 1, expr.length()).trim();
                    if (findDataIndex(rhs) >= 0) {
                        setVariable(GameCanvas.scriptVarNames[targetVar], lookupValue(rhs));
                    } else {
                        setVariable(GameCanvas.scriptVarNames[targetVar], parseInt(rhs));
                    }
                }
                return;
            }

            case 57: // '9'
                // "9cond,label". A true condition jumps to the label. A false condition with a
                // label given falls through to the next line. A false condition with no label
                // skips ahead to the next "a" line.
                if (evalCompound(getArgument(s, 1))) {
                    selectEntry(getArgument(s, 2));
                } else if (getArgument(s, 2).length() > 0) {
                } else {
                    // skip ahead to the next "a" line
                    for (int pos = GameCanvas.scriptPos; pos < dialogs.size(); pos++) {
                        // scriptPos stops on the "a" line itself, not after it. If no "a" follows,
                        // it runs to the end of dialogs.
                        if (((String) dialogs.elementAt(pos)).compareTo("a") == 0) {
                            return;
                        }
                        GameCanvas.scriptPos++;
                    }
                }
                return;

            case 58: // ':'
                selectEntry(getArgument(s, 1));
                return;

            case 59: // ';'
                phase = 5;
                // Moving the position past the last line, together with phase 5, stops both this
                // script and the initGame loop.
                GameCanvas.scriptPos = dialogs.size();
                return;

            case 60: // '<'
                spawnEntity(getIntArgument(s, 1), parseDirection(getArgument(s, 2).toLowerCase()), getIntArgument(s, 3), getIntArgument(s, 4), getBoolArgument(s, 5), getBoolArgument(s, 6), getArgument(s, 7), getArgument(s, 8));
                return;

            case 61: // '='
                scrollCamera(getIntArgument(s, 1), getIntArgument(s, 2), getIntArgument(s, 3));
                return;

            case 62: // '>'
                player.setDirection(parseDirection(getArgument(s, 1).toLowerCase()));
                // All 16 slots take the same direction as the player.
                for (int index = 0; index < 16; index++) {
                    moveHistory[index][2] = parseDirection(getArgument(s, 1).toLowerCase());
                }

                return;

            case 63: // '?'
                setTileFlag(getIntArgument(s, 1), getIntArgument(s, 2), getIntArgument(s, 3), getIntArgument(s, 4), getIntArgument(s, 5));
                return;

            case 64: { // '@'
                int index = getIntArgument(s, 1);
                if (!getBoolArgument(s, 2)) {
                    // Relative addressing: when the flag is false, the index counts from the last
                    // party slot. With 3 party members an argument of 1 gives 3. 'A', 'B', 'C',
                    // 'K', 'L' and 'c' use the same rule.
                    index = partyList.size() - 1 + index;
                }
                removeEntity(index);
                return;
            }

            case 65: { // 'A'
                int index = getIntArgument(s, 1);
                if (!getBoolArgument(s, 3)) {
                    index = partyList.size() - 1 + index;
                }
                findEntityById(index).direction = (byte) parseDirection(getArgument(s, 2).toLowerCase());
                return;
            }

            case 66: // 'B'
                targetIndex = getIntArgument(s, 1);
                if (!getBoolArgument(s, 4)) {
                    targetIndex = partyList.size() - 1 + targetIndex;
                }
                startScriptedWalk(parseDirection(getArgument(s, 2).toLowerCase()), getIntArgument(s, 3));
                return;

            case 67: { // 'C'
                int index = getIntArgument(s, 1);
                if (!getBoolArgument(s, 3)) {
                    index = partyList.size() - 1 + index;
                }
                findEntityById(index).visible = getBoolArgument(s, 2);
                return;
            }

            case 68: // 'D'
                scriptedBattle = getBoolArgument(s, 1);
                scriptedBattle = true;
                // Argument 3 forces a fresh lookup by name. Otherwise an existing activeEntityId
                // is reused and argument 2 is not consulted.
                if (getBoolArgument(s, 3)) {
                    activeEntityId = -1;
                }

                if (activeEntityId == -1) {
                    activeEntityId = findEntityIdByName(getArgument(s, 2));
                }

                // A non-zero variable 117 shows a message before the stage loads.
                if (scriptVarValues[117] != 0) {
                    showMessage("\u60A8\u4F7F\u7528\u7684\u662F\u76D7\u7248,\u8BF7\u5230\u5B98\u65B9\u4E0B\u8F7D\u6B63\u7248\u6E38\u620F", 2000);
                }

                loadStage(null);
                return;

            case 69: // 'E'
                removeActiveEntity();
                return;

            case 70: // 'F'
                // savedEncountersEnabled records whether random encounters were on, and they are
                // off while the walk runs. The target is fixed at index 0.
                savedEncountersEnabled = encountersEnabled;
                if (savedEncountersEnabled) {
                    encountersEnabled = false;
                }
                targetIndex = 0;
                startScriptedWalk(parseDirection(getArgument(s, 1).toLowerCase()), getIntArgument(s, 2));
                return;

            case 72: // 'H'
                enterScene(getArgument(s, 1), getBoolArgument(s, 2));
                return;

            case 73: // 'I'
                updateScene();
                return;

            case 75: { // 'K'
                int index = getIntArgument(s, 1);
                if (!getBoolArgument(s, 3)) {
                    index = partyList.size() - 1 + index;
                }
                findEntityById(index).faceName = getArgument(s, 2);
                return;
            }

            case 76: { // 'L'
                int index = getIntArgument(s, 1);
                if (!getBoolArgument(s, 3)) {
                    index = partyList.size() - 1 + index;
                }
                findEntityById(index).titleText = getArgument(s, 2).trim();
                return;
            }

            case 77: // 'M'
                loadMap(getArgument(s, 1));
                return;

            case 78: // 'N'
                learnSkill((byte) getIntArgument(s, 1), (byte) getIntArgument(s, 2), getBoolArgument(s, 3));
                return;

            case 79: // 'O'
                grantItem(getIntArgument(s, 1), getBoolArgument(s, 2), getIntArgument(s, 3));
                return;

            case 80: // 'P'
                flagFight = getBoolArgument(s, 1);
                // The image is loaded again on every 'P' command.
                bgImage = resourceLoader.loadImage("/mk.i");
                return;

            case 83: // 'S'
                clearTile(getIntArgument(s, 1), getIntArgument(s, 2));
                return;

            case 84: { // 'T'
                int index = getIntArgument(s, 1);
                // index addresses both an entity and the three-slot stat arrays, so it must be 0,
                // 1 or 2. Arguments 3 to 11 are added to the current stats, not assigned.
                findEntityById(index).rank = getIntArgument(s, 2);
                maxHp[index] += getIntArgument(s, 3);
                maxMp[index] += getIntArgument(s, 4);
                speed[index] += getIntArgument(s, 5);
                attack[index] += getIntArgument(s, 6);
                physDefense[index] += getIntArgument(s, 7);
                magicPower[index] += getIntArgument(s, 8);
                magicDefense[index] += getIntArgument(s, 9);
                critRate[index] += getIntArgument(s, 10);
                magicCritRate[index] += getIntArgument(s, 11);
                // The new rank is copied into "zhuan<index>", which '5' reads when levelling up
                // reborn units.
                setVariable(new StringBuffer().append("zhuan").append(index).toString(), findEntityById(index).rank);
                return;
            }

            case 85: // 'U'
                saveGame(getIntArgument(s, 1), getIntArgument(s, 2));
                return;

            case 86: // 'V'
                healParty();
                return;

            case 87: { // 'W'
                int delay = getIntArgument(s, 1);
                // A wait of zero or less defaults to 1000.
                if (delay <= 0) {
                    delay = 1000;
                }
                showMessage("", delay);
                return;
            }

            case 88: // 'X'
                removeEntity(findEntityIdByName(getArgument(s, 1)));
                return;

            case 89: // 'Y'
                targetIndex = findEntityIdByName(getArgument(s, 1));
                startScriptedWalk(parseDirection(getArgument(s, 2).toLowerCase()), getIntArgument(s, 3));
                return;

            case 91: { // '['
                String varName = getArgument(s, 1);
                if (findDataIndex(varName) == -1) {
                    return;
                }

                // The result lies in 0..n-1, where n is argument 2 (n=6 gives 0 to 5). The
                // remainder is taken before Math.abs, so a negative draw still lands in range. n
                // must not be 0, or the remainder throws. Unknown variable names are ignored.
                scriptVarValues[findDataIndex(varName)] = Math.abs(random.nextInt() % getIntArgument(s, 2));
                return;
            }

            case 94: { // '^'
                int id = getIntArgument(s, 1);
                String name = getArgument(s, 2);
                int xPos = getIntArgument(s, 3);
                int yPos = getIntArgument(s, 4);
                int width = getIntArgument(s, 5);
                int height = getIntArgument(s, 6);
                loadFaceImage(indexOfSprite(id, getIntArgument(s, 7)), name, xPos, yPos, width, height);
                return;
            }

            case 98: { // 'b'
                int count = getIntArgument(s, 1);
                if (count > 0) {
                    // Labels and times alternate from argument 2: with count 2 the layout is
                    // label, time, label, time in arguments 2 to 5. A count of 0 or less keeps the
                    // previous arrays.
                    commandLabels = new String[count];
                    lineTimes = new int[count];
                    int offset = 0;
                    for (int index = 0; index < commandLabels.length; index++) {
                        commandLabels[index] = getArgument(s, offset + 2);
                        lineTimes[index] = getIntArgument(s, offset + 3);
                        offset += 2;
                    }

                }
                return;
            }

            case 99: { // 'c'
                int index = getIntArgument(s, 1);
                if (!getBoolArgument(s, 3)) {
                    index = partyList.size() - 1 + index;
                }
                findEntityById(index).group = getIntArgument(s, 2);
                return;
            }

            case 100: // 'd'
                setInParty(getIntArgument(s, 1), getBoolArgument(s, 2));
                return;

            case 101: { // 'e'
                int count = getIntArgument(s, 1);
                // The count values follow from argument 2. A count of 0 gives an empty array; a
                // negative count throws.
                unitIds = new int[count];
                for (int i = 0; i < count; i++) {
                    unitIds[i] = getIntArgument(s, i + 2);
                }

                return;
            }

            case 102: { // 'f'
                boolean flag = getBoolArgument(s, 1);
                pace = getIntArgument(s, 2);
                encounterChance = getIntArgument(s, 3);
                if (flag) {
                    encountersEnabled = true;
                } else {
                    encountersEnabled = false;
                }
                return;
            }

            case 103: // 'g'
                spawnEntityAt(getIntArgument(s, 1), parseDirection(getArgument(s, 2).toLowerCase()), getIntArgument(s, 3), getIntArgument(s, 4), getIntArgument(s, 5), getIntArgument(s, 6), getArgument(s, 7));
                return;

            case 104: // 'h'
                setFlagEnabled(getIntArgument(s, 1), getBoolArgument(s, 2));
                return;

            case 106: // 'j'
                // Argument 1 is passed for all four values.
                spawnParticles(getIntArgument(s, 1), getIntArgument(s, 1), getIntArgument(s, 1), getIntArgument(s, 1), 0, 0, false);
                return;

            case 107: // 'k'
                switch (getIntArgument(s, 1)) {
                    default:
                        return;

                    case 1: // '\001'
                        screenState = 40;
                        animMode = 4;
                        // The list is rolled only while both arrays are null, so reopening it
                        // shows the same prizes until command k2 clears them.
                        if (prizeNames == null && gridData == null) {
                            prizeNames = new String[36];
                            gridData = new int[36][2];
                            for (int i = 0; i < 36; i++) {
                                // tier picks the prize kind: 51-99 (49%) consumables, 31-50 (20%)
                                // tier-1 set pieces, 20-30 (11%) single items, 0-19 (20%) tier-2
                                // set pieces.
                                int tier = Math.abs(random.nextInt()) % 100;
                                // countRoll sets the stack size: 0-29 gives one (30%), 30-54 two,
                                // 55-74 three, 75-89 four, 90-97 five, 98-99 six (2%).
                                int countRoll = Math.abs(random.nextInt()) % 100;
                                int count;
                                if (countRoll < 30) {
                                    count = 1;
                                } else
                                if (countRoll < 55) {
                                    count = 2;
                                } else
                                if (countRoll < 75) {
                                    count = 3;
                                } else
                                if (countRoll < 90) {
                                    count = 4;
                                } else
                                if (countRoll < 98) {
                                    count = 5;
                                } else {
                                    count = 6;
                                }
                                gridData[i][1] = count;
                                if (tier > 50) {
                                    int itemRoll = Math.abs(random.nextInt()) % 100;
                                    if (itemRoll < 20) {
                                        // The first two item kinds cap the stored stack at 4.
                                        if (count > 4) {
                                            gridData[i][1] = 4;
                                        }
                                        gridData[i][0] = 167;
                                    } else
                                    if (itemRoll < 40) {
                                        if (count > 4) {
                                            gridData[i][1] = 4;
                                        }
                                        gridData[i][0] = 170;
                                    } else
                                    if (itemRoll < 55) {
                                        // The remaining kinds cap the stored stack at 3.
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 178;
                                    } else
                                    if (itemRoll < 70) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 173;
                                    } else
                                    if (itemRoll < 78) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 174;
                                    } else
                                    if (itemRoll < 86) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 175;
                                    } else
                                    if (itemRoll < 93) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 176;
                                    } else
                                    if (itemRoll < 100) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 177;
                                    }
                                    prizeNames[i] = new StringBuffer().append(itemNames[gridData[i][0]]).append("*").append(gridData[i][1]).toString();
                                    continue;
                                }
                                if (tier > 30) {
                                    int setIndex = Math.abs(random.nextInt()) % 7;
                                    // Tier-1 set pieces come in stacks of 1 to 3, with ids
                                    // stepping by 7 from 100.
                                    int setCount = Math.abs(random.nextInt()) % 3 + 1;
                                    gridData[i][1] = setCount;
                                    switch (setIndex) {
                                        case 0: // '\0'
                                            prizeNames[i] = new StringBuffer().append("\u55DC\u8840\u5957\u88C51*").append(setCount).toString();
                                            gridData[i][0] = 100;
                                            break;

                                        case 1: // '\001'
                                            prizeNames[i] = new StringBuffer().append("\u5B89\u7720\u5957\u88C51*").append(setCount).toString();
                                            gridData[i][0] = 107;
                                            break;

                                        case 2: // '\002'
                                            prizeNames[i] = new StringBuffer().append("\u8FDF\u949D\u5957\u88C51*").append(setCount).toString();
                                            gridData[i][0] = 114;
                                            break;

                                        case 3: // '\003'
                                            prizeNames[i] = new StringBuffer().append("\u55DC\u8840\u5957\u88C51*").append(setCount).toString();
                                            gridData[i][0] = 121;
                                            break;

                                        case 4: // '\004'
                                            prizeNames[i] = new StringBuffer().append("\u7834\u7532\u5957\u88C51*").append(setCount).toString();
                                            gridData[i][0] = 128;
                                            break;

                                        case 5: // '\005'
                                            prizeNames[i] = new StringBuffer().append("\u6E83\u529F\u5957\u88C51*").append(setCount).toString();
                                            gridData[i][0] = 135;
                                            break;

                                        case 6: // '\006'
                                            prizeNames[i] = new StringBuffer().append("\u7834\u9B54\u5957\u88C51*").append(setCount).toString();
                                            gridData[i][0] = 142;
                                            break;
                                    }
                                } else
                                if (tier > 19) {
                                    int itemIndex = Math.abs(random.nextInt()) % 7;
                                    int variant = Math.abs(random.nextInt()) % 2;
                                    gridData[i][1] = 1;
                                    // Ids run 226-232 for variant 0 and 233-239 for variant 1. Ids
                                    // above 232 move up by one, so 233 is never produced and
                                    // variant 1 covers 234-240. Example: itemIndex 0 with variant
                                    // 1 gives 233, which becomes 234.
                                    gridData[i][0] = 226 + itemIndex + 7 * variant;
                                    if (gridData[i][0] > 232) {
                                        gridData[i][0]++;
                                    }
                                    prizeNames[i] = itemNames[gridData[i][0]];
                                } else {
                                    int setIndex = Math.abs(random.nextInt()) % 7;
                                    // Tier-2 set pieces come in stacks of 1 to 4, with ids one
                                    // above the matching tier-1 id.
                                    int setCount = Math.abs(random.nextInt()) % 4 + 1;
                                    gridData[i][1] = setCount;
                                    switch (setIndex) {
                                        case 0: // '\0'
                                            prizeNames[i] = new StringBuffer().append("\u55DC\u8840\u5957\u88C52*").append(setCount).toString();
                                            gridData[i][0] = 101;
                                            break;

                                        case 1: // '\001'
                                            prizeNames[i] = new StringBuffer().append("\u5B89\u7720\u5957\u88C52*").append(setCount).toString();
                                            gridData[i][0] = 108;
                                            break;

                                        case 2: // '\002'
                                            prizeNames[i] = new StringBuffer().append("\u8FDF\u949D\u5957\u88C52*").append(setCount).toString();
                                            gridData[i][0] = 115;
                                            break;

                                        case 3: // '\003'
                                            prizeNames[i] = new StringBuffer().append("\u55DC\u8840\u5957\u88C52*").append(setCount).toString();
                                            gridData[i][0] = 122;
                                            break;

                                        case 4: // '\004'
                                            prizeNames[i] = new StringBuffer().append("\u7834\u7532\u5957\u88C52*").append(setCount).toString();
                                            gridData[i][0] = 129;
                                            break;

                                        case 5: // '\005'
                                            prizeNames[i] = new StringBuffer().append("\u6E83\u529F\u5957\u88C52*").append(setCount).toString();
                                            gridData[i][0] = 136;
                                            break;

                                        case 6: // '\006'
                                            prizeNames[i] = new StringBuffer().append("\u7834\u9B54\u5957\u88C52*").append(setCount).toString();
                                            gridData[i][0] = 143;
                                            break;
                                    }
                                }
                            }

                        }
                        // Each gridData row is [item id, count], and prizeNames holds the matching
                        // display text.
                        commandMenuA = new Menu("\u53EF\u83B7\u5F97\u5956\u54C1\u5217\u8868", prizeNames, 6, 30, 6, 1, 88);
                        commandMenuA.layout();
                        commandMenuA.activate();
                        return;

                    case 0: // '\0'
                        screenState = 40;
                        animMode = 5;
                        // This is a fixed catalogue of 71 entries mapped to item ids: 0→167,
                        // 1→170, 2-7→173-178, 8-56→100-148, 57-63→226-232, 64-70→234-240. It skips
                        // 233, as the prize roll does.
                        prizeCatalogNames = new String[71];
                        prizeCatalogItemIds = new int[71];
                        for (int i = 0; i < 71; i++) {
                            if (i == 0) {
                                prizeCatalogNames[i] = itemNames[167];
                                prizeCatalogItemIds[i] = 167;
                            } else if (i == 1) {
                                prizeCatalogNames[i] = itemNames[170];
                                prizeCatalogItemIds[i] = 170;
                            } else if (i > 1 && i < 8) {
                                prizeCatalogNames[i] = itemNames[i + 171];
                                prizeCatalogItemIds[i] = 171 + i;
                            } else if (i > 7 && i < 57) {
                                prizeCatalogNames[i] = itemNames[i + 92];
                                prizeCatalogItemIds[i] = i + 92;
                            } else if (i > 56 && i < 64) {
                                prizeCatalogNames[i] = itemNames[i + 169];
                                prizeCatalogItemIds[i] = i + 169;
                            } else {
                                prizeCatalogNames[i] = itemNames[i + 170];
                                prizeCatalogItemIds[i] = i + 170;
                            }
                        }

                        commandMenuB = new Menu("\u5956\u54C1\u8BF4\u660E\u5217\u8868", prizeCatalogNames, 5, 30, 6, 1, 88);
                        commandMenuB.layout();
                        commandMenuB.activate();
                        return;

                    case 2: // '\002'
                        // Clearing both arrays makes the next k1, or reward option 6, roll a fresh
                        // prize list.
                        prizeNames = null;
                        gridData = null;
                        return;
                }

            case 108: // 'l'
                if (trySpendGold(getIntArgument(s, 1), getIntArgument(s, 4))) {
                    // On success, setPhase(3) runs after loading, so a blank script name still
                    // ends in phase 3. On failure it runs first, so a blank name leaves
                    // loadScript's phase 4 in place.
                    loadScript(mapLoader, new StringBuffer().append("").append(getArgument(s, 2)).toString());
                    setPhase(3);
                } else {
                    setPhase(3);
                    loadScript(mapLoader, new StringBuffer().append("").append(getArgument(s, 3)).toString());
                }
                return;

            case 109: // 'm'
                removeItem(getIntArgument(s, 1), getBoolArgument(s, 2));
                return;

            case 110: // 'n'
                shakeLimit = getIntArgument(s, 1);
                shakeCount = 0;
                ready = true;
                return;

            case 111: // 'o'
                // Skipped while the player is locked.
                if (!player.locked) {
                    reloadScene(getIntArgument(s, 1));
                }
                return;

            case 112: // 'p'
                viewX = getIntArgument(s, 1);
                menuIndex2 = getIntArgument(s, 2);
                viewZ = getIntArgument(s, 3);
                resetView();
                return;

            case 120: // 'x'
                backgroundPath = getArgument(s, 1);
                return;

            case 121: // 'y'
                // Only frame set 0 is released.
                frameImages[0] = null;
                System.gc();
                disabled = false;
                return;

            case 122: // 'z'
                menuIndex = getIntArgument(s, 1);
                return;

            case 123: // '{'
                // Mode 0 opens the stat menu, and any unlisted mode opens the filtered one. Modes
                // 2 to 4 set up a role from fixed values and argument 6; mode 5 does nothing.
                if (getIntArgument(s, 1) == 0) {
                    showItemMenu(getIntArgument(s, 2), getIntArgument(s, 3), getIntArgument(s, 4), getIntArgument(s, 5));
                } else if (getIntArgument(s, 1) == 2) {
                    initRole(0, 6, 17, 17, 1, getArgument(s, 6));
                } else if (getIntArgument(s, 1) == 3) {
                    initRole(7, 15, 0, 2, 2, getArgument(s, 6));
                } else if (getIntArgument(s, 1) == 4) {
                    initRole(0, 0, 0, 0, 3, getArgument(s, 6));
                } else if (getIntArgument(s, 1) == 5) {
                } else {
                    showOwnedItemMenu(getIntArgument(s, 2), getIntArgument(s, 3), getIntArgument(s, 4), getIntArgument(s, 5));
                }
                return;

            case 124: { // '|'
                int count = getIntArgument(s, 2);
                // Labels start at argument 4, after the title, the count and the option in
                // argument 3.
                String[] labels = new String[count];
                for (int j = 0; j < count; j++) {
                    labels[j] = getArgument(s, j + 4);
                }

                showMessage(getArgument(s, 1), labels, count, getIntArgument(s, 3));
                return;
            }

            case 125: // '}'
                enterZone(getIntArgument(s, 1), getArgument(s, 2), getIntArgument(s, 3));
                return;

            case 126: // '~'
                // The main menu opens only when the player's action is 0.
                if (player.moveMode == 0) {
                    menuReturnState = subState = 11;
                    showMainMenu();
                }
                return;

            // 8364 is the euro sign. A line starting with it sets the solid and block tile types.
            case 8364: 
                tileTypeSolidA = getIntArgument(s, 1);
                tileTypeBlockA = getIntArgument(s, 2);
                tileTypeBlockB = getIntArgument(s, 3);
                tileTypeBlockC = getIntArgument(s, 4);
                tileTypeBlockD = getIntArgument(s, 5);
                return;

            case 127: // DEL
                tileTypeHazardA = getIntArgument(s, 1);
                tileTypeHazardB = getIntArgument(s, 2);
                tileTypeHazardC = getIntArgument(s, 3);
                tileTypeHazardD = getIntArgument(s, 4);
                tileTypeHazardE = getIntArgument(s, 5);
                tileTypeWaterA = getIntArgument(s, 6);
                tileTypeWaterB = getIntArgument(s, 7);
                tileTypeWaterC = getIntArgument(s, 8);
                tileTypeWaterD = getIntArgument(s, 9);
                tileTypeIceA = getIntArgument(s, 10);
                tileTypeIceB = getIntArgument(s, 11);
                tileTypeIceC = getIntArgument(s, 12);
                // Argument 13 sets tileTypeIceD, between the ice and sand tile types.
                tileTypeIceD = getIntArgument(s, 13);
                tileTypeSandA = getIntArgument(s, 14);
                tileTypeSandB = getIntArgument(s, 15);
                tileTypeSandC = getIntArgument(s, 16);
                tileTypeSandD = getIntArgument(s, 17);
                tileTypeSandE = getIntArgument(s, 18);
                return;

            case 118: // 'v'
                tileTypeStairA = getIntArgument(s, 1);
                tileTypeStairB = getIntArgument(s, 2);
                tileTypeStairC = getIntArgument(s, 3);
                tileTypeStairD = getIntArgument(s, 4);
                return;

            case 117: // 'u'
                tileTypeGrassA = getIntArgument(s, 1);
                tileTypeGrassB = getIntArgument(s, 2);
                tileTypeGrassC = getIntArgument(s, 3);
                tileTypeGrassD = getIntArgument(s, 4);
                tileTypeGrassE = getIntArgument(s, 5);
                tileTypeGrassF = getIntArgument(s, 6);
                tileTypeGrassG = getIntArgument(s, 7);
                tileTypeGrassH = getIntArgument(s, 8);
                tileTypeRoadA = getIntArgument(s, 9);
                tileTypeRoadB = getIntArgument(s, 10);
                tileTypeRoadC = getIntArgument(s, 11);
                tileTypeRoadD = getIntArgument(s, 12);
                // Arguments 13 to 16 set offset and action fields, not tile types.
                tileTypeRoadE = getIntArgument(s, 13);
                tileTypeRoadF = getIntArgument(s, 14);
                tileTypeRoadG = getIntArgument(s, 15);
                tileTypeRoadH = getIntArgument(s, 16);
                return;

            case 113: // 'q'
                effectMode = getIntArgument(s, 1);
                // Mode 1 loads one frame pair and any other positive value loads the snow pair.
                // Zero or negative keeps animFrames as it was.
                if (effectMode > 0) {
                    if (effectMode == 1) {
                        animFrames = new Image[2];
                        animFrames[0] = resourceLoader.loadImage("/mg81.i");
                        animFrames[1] = resourceLoader.loadImage("/mg82.i");
                        effectCount = 30;
                    } else {
                        animFrames = new Image[2];
                        animFrames[0] = resourceLoader.loadImage("/snow1.i");
                        animFrames[1] = resourceLoader.loadImage("/snow2.i");
                        effectCount = 30;
                    }
                }
                return;

            case 115: // 's'
                flagMove = true;
                return;

            case 116: { // 't'
                int index = getIntArgument(s, 1);
                // Always relative, unlike the flagged commands. With 2 party members, index 1
                // reads actorList entry 2.
                int pos = partyList.size() - 1 + index;
                ((Unit) actorList.elementAt(pos)).direction = (byte) parseDirection(getArgument(s, 2).toLowerCase());
                ((Unit) actorList.elementAt(pos)).partyOrder = getIntArgument(s, 3);
                return;
            }

            case 114: // 'r'
                gameTitle = getArgument(s, 1);
                return;

            case 119: // 'w'
                applyEquipment(getIntArgument(s, 1), getIntArgument(s, 2), getIntArgument(s, 3), getBoolArgument(s, 4), getBoolArgument(s, 5));
                return;

            case 92: // '\\'
                // When argument 10 is 0, a message is sent. Any other value only stores argument
                // 11 as loadedPack for later sends and clears disabled.
                if (getIntArgument(s, 10) == 0) {
                    // fallbackLabel keeps the same body as the send below, with arguments 4 and 5
                    // appended.
                    fallbackLabel = new StringBuffer().append(getArgument(s, 2)).append("00").append(getArgument(s, 1)).append(getArgument(s, 3)).append(loadedPack).append(getArgument(s, 6)).append(getArgument(s, 4)).append(getArgument(s, 5)).toString();
                    statusText = getArgument(s, 9);
                    // The first parameter is arguments 4 and 5 joined. The second is arg2 + "00" +
                    // arg1 + arg3 + loadedPack + arg6, so loadedPack comes from an earlier call
                    // with a non-zero argument 10. Argument 8 is passed third.
                    if (sendSms(new StringBuffer().append(getArgument(s, 4)).append(getArgument(s, 5)).toString(), new StringBuffer().append(getArgument(s, 2)).append("00").append(getArgument(s, 1)).append(getArgument(s, 3)).append(loadedPack).append(getArgument(s, 6)).toString(), getArgument(s, 8))) {
                        // Argument 1 both picks the reward and is embedded in the message body.
                        // Every reward first counts the send in smsSendCount and saves settings.
                        switch (getIntArgument(s, 1)) {
                            case 1: // '\001'
                                smsSendCount++;
                                saveSettings();
                                firstNoticeTimer = 10;
                                // Grants one of pendingItem; option 2 grants four.
                                itemCounts[pendingItem]++;
                                break;

                            case 2: // '\002'
                                smsSendCount++;
                                saveSettings();
                                firstNoticeTimer = 10;
                                itemCounts[pendingItem] += 4;
                                break;

                            case 3: // '\003'
                                smsSendCount++;
                                saveSettings();
                                firstNoticeTimer = 10;
                                // Teaches skill pendingItem to roleIndex.
                                learnSkill((byte) roleIndex, (byte) pendingItem, false);
                                break;

                            case 4: // '\004'
                                smsSendCount++;
                                saveSettings();
                                // Sets script variable 119 and raises goldMultiplier to 2.
                                scriptVarValues[119] = 1;
                                goldMultiplier = 2;
                                showMessage(shopHeaders[5], 2000);
                                break;

                            case 5: { // '\005'
                                smsSendCount++;
                                saveSettings();
                                healParty();
                                int unitRole = 0;
                                if (activeEntityId != -1) {
                                    unitRole = ((Unit) actorList.elementAt(activeEntityId)).typeIndex;
                                }
                                // The map is reset to 7x5 and the level restarted only when the
                                // active entity has role 51. With no active entity, the role
                                // counts as 0.
                                if (unitRole == 51) {
                                    placePlayerAt(7, 5);
                                    removeActiveEntity();
                                }
                                break;
                            }

                            case 6: // '\006'
                                smsSendCount++;
                                saveSettings();
                                screenState = 40;
                                animLevel = 10;
                                animMode = 3;
                                // Here either array being null forces a new roll, whereas k1 needs
                                // both to be null.
                                if (prizeNames == null || gridData == null) {
                                    prizeNames = new String[36];
                                    gridData = new int[36][2];
                                    for (int i = 0; i < 36; i++) {
                                        int tier = Math.abs(random.nextInt()) % 100;
                                        int countRoll = Math.abs(random.nextInt()) % 100;
                                        int count;
                                        if (countRoll < 30) {
                                            count = 1;
                                        } else if (countRoll < 55) {
                                            count = 2;
                                        } else if (countRoll < 75) {
                                            count = 3;
                                        } else if (countRoll < 90) {
                                            count = 4;
                                        } else if (countRoll < 98) {
                                            count = 5;
                                        } else {
                                            count = 6;
                                        }

                                        gridData[i][1] = count;
                                        if (tier > 50) {
                                            int itemRoll = Math.abs(random.nextInt()) % 100;
                                            if (itemRoll < 20) {
                                                if (count > 4) {
                                                    gridData[i][1] = 4;
                                                }
                                                gridData[i][0] = 167;
                                            } else if (itemRoll < 40) {
                                                if (count > 4) {
                                                    gridData[i][1] = 4;
                                                }
                                                gridData[i][0] = 170;
                                            } else if (itemRoll < 55) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 178;
                                            } else if (itemRoll < 70) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 173;
                                            } else if (itemRoll < 78) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 174;
                                            } else if (itemRoll < 86) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 175;
                                            } else if (itemRoll < 93) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 176;
                                            } else if (itemRoll < 100) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 177;
                                            }
                                            prizeNames[i] = new StringBuffer().append(itemNames[gridData[i][0]]).append("*").append(gridData[i][1]).toString();
                                            continue;
                                        }
                                        if (tier > 30) {
                                            int setIndex = Math.abs(random.nextInt()) % 7;
                                            int setCount = Math.abs(random.nextInt()) % 3 + 1;
                                            gridData[i][1] = setCount;
                                            switch (setIndex) {
                                                case 0: // '\0'
                                                    prizeNames[i] = new StringBuffer().append("\u55DC\u8840\u5957\u88C51*").append(setCount).toString();
                                                    gridData[i][0] = 100;
                                                    break;

                                                case 1: // '\001'
                                                    prizeNames[i] = new StringBuffer().append("\u5B89\u7720\u5957\u88C51*").append(setCount).toString();
                                                    gridData[i][0] = 107;
                                                    break;

                                                case 2: // '\002'
                                                    prizeNames[i] = new StringBuffer().append("\u8FDF\u949D\u5957\u88C51*").append(setCount).toString();
                                                    gridData[i][0] = 114;
                                                    break;

                                                case 3: // '\003'
                                                    prizeNames[i] = new StringBuffer().append("\u55DC\u8840\u5957\u88C51*").append(setCount).toString();
                                                    gridData[i][0] = 121;
                                                    break;

                                                case 4: // '\004'
                                                    prizeNames[i] = new StringBuffer().append("\u7834\u7532\u5957\u88C51*").append(setCount).toString();
                                                    gridData[i][0] = 128;
                                                    break;

                                                case 5: // '\005'
                                                    prizeNames[i] = new StringBuffer().append("\u6E83\u529F\u5957\u88C51*").append(setCount).toString();
                                                    gridData[i][0] = 135;
                                                    break;

                                                case 6: // '\006'
                                                    prizeNames[i] = new StringBuffer().append("\u7834\u9B54\u5957\u88C51*").append(setCount).toString();
                                                    gridData[i][0] = 142;
                                                    break;
                                            }
                                        } else if (tier > 19) {
                                            int itemIndex = Math.abs(random.nextInt()) % 7;
                                            int variant = Math.abs(random.nextInt()) % 2;
                                            gridData[i][1] = 1;
                                            gridData[i][0] = 226 + itemIndex + 7 * variant;
                                            if (gridData[i][0] > 232) {
                                                gridData[i][0]++;
                                            }
                                            prizeNames[i] = itemNames[gridData[i][0]];
                                        } else {
                                            int setIndex = Math.abs(random.nextInt()) % 7;
                                            int setCount = Math.abs(random.nextInt()) % 4 + 1;
                                            gridData[i][1] = setCount;
                                            switch (setIndex) {
                                                case 0: // '\0'
                                                    prizeNames[i] = new StringBuffer().append("\u55DC\u8840\u5957\u88C52*").append(setCount).toString();
                                                    gridData[i][0] = 101;
                                                    break;

                                                case 1: // '\001'
                                                    prizeNames[i] = new StringBuffer().append("\u5B89\u7720\u5957\u88C52*").append(setCount).toString();
                                                    gridData[i][0] = 108;
                                                    break;

                                                case 2: // '\002'
                                                    prizeNames[i] = new StringBuffer().append("\u8FDF\u949D\u5957\u88C52*").append(setCount).toString();
                                                    gridData[i][0] = 115;
                                                    break;

                                                case 3: // '\003'
                                                    prizeNames[i] = new StringBuffer().append("\u55DC\u8840\u5957\u88C52*").append(setCount).toString();
                                                    gridData[i][0] = 122;
                                                    break;

                                                case 4: // '\004'
                                                    prizeNames[i] = new StringBuffer().append("\u7834\u7532\u5957\u88C52*").append(setCount).toString();
                                                    gridData[i][0] = 129;
                                                    break;

                                                case 5: // '\005'
                                                    prizeNames[i] = new StringBuffer().append("\u6E83\u529F\u5957\u88C52*").append(setCount).toString();
                                                    gridData[i][0] = 136;
                                                    break;

                                                case 6: // '\006'
                                                    prizeNames[i] = new StringBuffer().append("\u7834\u9B54\u5957\u88C52*").append(setCount).toString();
                                                    gridData[i][0] = 143;
                                                    break;
                                            }
                                        }
                                    }
                                }
                                commandMenuA = new Menu("\u6309\u4EFB\u610F\u952E\u505C\u6B62\u9009\u6846", prizeNames, 6, 30, 6, 1, 88);
                                commandMenuA.layout();
                                commandMenuA.activate();
                                screenState = 40;
                                break;

                            case 7: { // '\007'
                                smsSendCount++;
                                saveSettings();
                                // Successful sends are counted in "duanxin" and saved to record 1
                                // before the message appears, so the first success shows different
                                // text from later ones.
                                int smsCount = lookupValue("duanxin");
                                smsCount++;
                                setVariable("duanxin", smsCount);
                                saveGame(1, 0);
                                if (smsCount > 1) {
                                    showMessage("\u611F\u8C22\u60A8\u652F\u6301\uff0c\u795D\u4F60\u73A9\u7684\u6109\u5FEB", 2000);
                                } else {
                                    showMessage("\u7B2C\u4E00\u6761\u77ED\u4FE1\u53D1\u9001\u6210\u529F,\u8BB0\u5F55\u5B58\u50A8\u5728\u7B2C1\u4E2A\u4F4D\u7F6E", 2000);
                                }
                                break;
                            }
                        }
                        // The status label is chosen again after any successful send.
                        statusText = chooseLabel();
                    } else {
                        switch (getIntArgument(s, 1)) {
                            // Only option 5 has a failure path, which leaves the scene through
                            // leaveScene(0).
                            case 5: // '\005'
                                leaveScene(0);
                                break;
                        }
                    }
                } else {
                    loadedPack = getArgument(s, 11);
                    disabled = false;
                }
                return;

            case 96: { // '`'
                int count = getIntArgument(s, 1);
                storyLines = new String[count];
                bonusSlots = new int[count];

                for (int i = 0; i < count; i++) {
                    storyLines[i] = getArgument(s, i + 2);
                }

                overlayEnabled = getBoolArgument(s, count + 2);
                if (overlayEnabled) {
                    frameTick = 0;
                    // A new screen-sized image is created each time the flag is set.
                    storyBuffer = Image.createImage(screenWidth, screenHeight);
                    setPhase(3);
                    screenState = 10;
                }
                return;
            }

            case 95: // '_'
                gameSystem.refresh();
                return;
        }
    }


	byte[][] layerData;
	//光标矩形：x, y, 宽, 高
    int[][] cursorRects = new int[16][4];
	//筛选结果的下标缓冲
static int[] filteredIndices;
	//物品数量
    public int uniqueItemCount;
public String[] formattedLines;
	//窗口底色的 ARGB 分量
    public static int windowAlpha = 255;
    public static int windowRed = 221;
    public static int windowGreen = 168;
    public static int windowBlue = 73;
    /**
     * With alpha 255 the product overflows int and the value goes negative, but the bits still
     * hold 0xAARRGGBB, which is what Graphics.setColor(int) reads.
     */
    public static int windowColor = GameCanvas.windowAlpha * 16777216 + GameCanvas.windowRed * 65536 + GameCanvas.windowGreen * 256 + GameCanvas.windowBlue;
static byte[] currentItemData;
	static byte[] skillData;
	//表格的行宽与单元宽
	static byte defaultItemSize = 24;
	static byte rowStrideB = 16;
	static byte rowStrideC = 6;
	static final String[] colorMenuLabels = {"\u900f\u660e\uff1a", "\u7ea2\uff1a", "\u7eff\uff1a", "\u84dd\uff1a",
			"\u97f3\u91cf\uff1a", "\u6062\u590d\u9ed8\u8ba4\u503c"};
	static final String specialAttrLabel = "\u7279\u5c5e";
static Image[] images;
static Image bubble;
	static ResourceLoader resourceLoader2;
	static ResourceLoader resources;
	static int volumeBarColor = 0;
	static int accentColor = 9389824;
static final byte defaultItemPrice = 24;
static final byte max = 25;
	static final byte no = 38;
byte previousState;
public boolean targetChosen;
public int[] turnOrder;
public int remainingActors;
public int selectedTarget;
public static int[] pendingActions;
public int turnIndex;
public byte[][] unitSkills;
static Unit cursorUnit;
static Vector units = new Vector(3);
static Unit[] partyUnits;
static Unit[] enemyUnits;
	Menu slotMenu;
	Menu progressMenu;
	Menu colorMenu;
	static String[] messageLines;
	//当前执行到的脚本行
	private static int scriptLine;
	public static int variableCount = GameCanvas.scriptVarNames.length;
public static int[] variableValues = new int[GameCanvas.scriptVarNames.length];
public int cursorWidth;
public int cursorHeight;
public int[] selectionList;
public int scriptDelay;
	//音量等设置值
public boolean active;
public boolean[] hasActed;
public boolean[] awaitingInput;
	boolean targetAll;
	/**
	 * 解析文本指令字符串，返回方向编码
	 * 方向约定：1=下, 2=左, 3=上, 4=右
	 */
	public int parseDirection(String directionStr) {
		// Matching is case-sensitive, and any other string means down.
		int direction = DOWN; // 默认向下移动
		if (directionStr.compareTo("u") == 0) {
			direction = UP; // 上
		} else if (directionStr.compareTo("d") == 0) {
			direction = DOWN; // 下
		} else if (directionStr.compareTo("l") == 0) {
			direction = LEFT; // 左
		} else if (directionStr.compareTo("r") == 0) {
			direction = RIGHT; // 右
		}
		return direction;
	}

	/**
	 * 判断条件表达式
	 * 支持以 <, =, >, !, ], [ 为比较运算符的单个条件
	 */
	public final boolean evalCondition(String expression) {
		String lineBuffer = "";
		boolean result = false;
		// The operator is picked by its order in this list, not by where it appears in the
		// expression, so an expression should hold a single operator character. "]" tests >= and
		// "[" tests <=.
		String[] ops = {"<", "=", ">", "!", "]", "["};
		int opIndex = 0;
		int opPos = 0;
		for (int i = 0; i < ops.length; i++) {
			opPos = expression.indexOf(ops[i]);
			if (opPos >= 0) {
				opIndex = i;
				break;
			}
		}
		// 没有运算符时无法截取操作数
		if (opPos < 0) {
			return false;
		}
		// An unknown name on the left reads as 0.
		int leftOperand = lookupValue(expression.substring(0, opPos));
		String rightText = expression.substring(opPos + 1, expression.length());
		// A right side that names no variable, or names one whose value is 0, falls through to a
		// numeric parse. A string that is not a number also gives 0.
		int rightOperand = lookupValue(rightText);
		if (lookupValue(rightText) == 0) {
			rightOperand = parseInt(expression.substring(opPos + 1, expression.length()));
		}
		switch (opIndex) {
		case 0:
			if (leftOperand < rightOperand) {
				result = true;
			}
			break;
		case 1:

			if (leftOperand == rightOperand) {
				result = true;
			}
			break;
		case 2:
			if (leftOperand > rightOperand) {
				result = true;
			}
			break;
		case 3:
			if (leftOperand != rightOperand) {
				result = true;
			}
			break;

		case 4:
			if (leftOperand >= rightOperand) {
				result = true;
			}
			break;
		case 5:
			if (leftOperand <= rightOperand) {
				result = true;
			}
			break;
		default:
			result = true;
			break;
		}
		return result;
	}
	/**
	 * 判断复合条件表达式
	 * 支持以 && 或 || 连接的两个条件
	 */
	public final boolean evalCompound(String expression) {
		int andPos = expression.indexOf("&&");
		int orPos = expression.indexOf("||");
		boolean result = false;
		String firstCond = "";
		String secondCond = "";
		// Only one connective is handled, and "&&" wins if both are present. A connective at
		// position 0 is ignored.
		if (andPos > 0 || orPos > 0) {
			int opPos = andPos > 0 ? andPos : orPos;
			// opPos - 1 drops the character just before the connective, which must therefore be a
			// space: "a<1 && b=2" gives "a<1" and "b=2".
			firstCond = expression.substring(0, opPos - 1).trim();
			secondCond = expression.substring(opPos + 2, expression.length()).trim();
		}
		if (andPos > 0) {
			result = evalCondition(firstCond) && evalCondition(secondCond);
		} else if (orPos > 0) {
			result = evalCondition(firstCond) || evalCondition(secondCond);
		} else {
			result = evalCondition(expression);
		}
		return result;
	}
	/**
	 * 在脚本中按标签查找并跳转到对应行
	 */
	public final void selectEntry(String label) {
		for (int i = 0; i < dialogs.size(); i++) {
			String line = ((String) dialogs.elementAt(i)).toLowerCase();
			label = label.toLowerCase();
			// A label matches a whole line followed by ":", ignoring case. An unknown label leaves
			// scriptLine unchanged.
			if (line.compareTo(label + ":") == 0) {
				scriptPos = i;
				break;
			}
		}
	}
	/**
	 * 在变量名列表中按名称查找索引
	 */
	public final int findDataIndex(String name) {
		for (int i = 0; i < variableCount; i++) {
			if (scriptVarNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * 根据变量名返回对应的整数值
	 */
	public final int lookupValue(String name) {
		for (int i = 0; i < variableCount; i++) {
			if (scriptVarNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return scriptVarValues[i];
			}
		}
		return 0;
	}
	/**
	 * 从指令字符串的第 index 个参数提取子串
	 */
	public final String getArgument(String instruction, int index) {
		if (index == 9)
			startTime = System.currentTimeMillis();
		try {
			// The first character of the instruction is skipped. A trailing delimiter is added so
			// the last field is ended like the others. Fields are 1-based: "m3,abc" with index 2
			// gives "abc".
			String newString = new String(instruction.substring(1, instruction.length()).trim());
			if (newString.length() <= 0) {
				return null;
			} else {
				String delimiter = ",";

				newString = newString + delimiter;
				newString = splitField(newString, index, delimiter);
			}
			return newString;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * 将指令第 index 个参数解析为布尔值 ("true"为true)
	 */
	public final boolean getBoolArgument(String instruction, int index) {
		try {
			// A null argument throws here and yields false. The match ignores case.
			if (getArgument(instruction, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * 将指令第 index 个参数解析为整数
	 * 优先级：1) 尝试在变量表中查找；2) 若不在表中则直接解析为数字
	 */
	public final int getIntArgument(String instruction, int index) {
		try {
			String text = getArgument(instruction, index);
			text = text.trim();
			// findDataIndex is needed because lookupValue cannot tell an unknown name from a
			// variable holding 0.
			if (findDataIndex(text) >= 0) {
				return lookupValue(text);
			}
			return parseInt(getArgument(instruction, index));
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * 推进剧情脚本：读取下一行脚本进行处理
	 * 仅在阶段 3 时执行，脚本结束时切换到阶段 5
	 */
	public final void advanceScript() {
		if (phase == 3) {
			if (scriptPos < dialogs.size()) {
				runCommand((String) dialogs.elementAt(scriptPos));
				scriptPos++;
			} else {
				// After the last line the script is cleared and the phase moves to 5, so later
				// calls do nothing until phase 3 is set again.
				phase = 5;
				dialogs.removeAllElements();
				loadingLineCount = 0;
				System.gc();
			}
		}
	}

	public void setPhase(int phase) {
		GameCanvas.phase = phase;
	}

public static String splitField(String source, int index, String delimiter) {
		int startIndex = findFieldStart(source, index, delimiter);
		int endIndex = findFieldEnd(source, index, delimiter);

		return new String(source.substring(startIndex, endIndex));
	}
	/**
	 * Returns the offset just past the (index-1)th delimiter, or -1 if there are fewer. For
	 * "a,b,c," and index 3 it returns 4.
	 */
	public static int findFieldStart(String text, int index, String delimiter) {
		if (index == 1) {
			return 0;
		} else {
			int lastIndex = 0;
			int delimiterCounter = 1;
			do {
				int pos = text.indexOf(delimiter, lastIndex);
				delimiterCounter++;
				if (pos == -1)
					return -1;
				lastIndex = pos + delimiter.length();
			} while (delimiterCounter != index);
			return lastIndex;
		}
	}

	/**
	 * Returns the offset of the index-th delimiter, or the text length when there are fewer.
	 */
	public static int findFieldEnd(String text, int index, String delimiter) {
		int currentIndex = 0;
		int delimiterCounter = 0;
		int result;

		while (true) {
			result = text.indexOf(delimiter, currentIndex);
			delimiterCounter++;
			if (result == -1)
				return text.length();
			if (delimiterCounter == index)
				return result;
			else
				currentIndex = result + delimiter.length();
		}
	}
	/**
	 * Null, non-numeric and out-of-range text all give 0.
	 */
	public static int parseInt(String text) {
		int result = 0;
		try {
			result = Integer.valueOf(text).intValue();
		} catch (Exception e) {
		}

		return result;
	}

	public static String decodeUtf8(byte[] row, int offset, int len) {
		char[] chars = new char[2 * len];
		int count = 0;

		int index = 0;
		while (index < len) {
			try {
				char ch;
				// Lead bytes 110xxxxx take two bytes and 1110xxxx three. Any lead byte with bit 5
				// set is treated as a three-byte sequence.
				if ((row[index + offset] & 128) != 0) {
					if ((row[index + offset] & 32) != 0) {
						ch = (char) ((char) ((char) ((row[index + offset] & 15) << 12) + ((char) (row[(index + 1) + offset] & 63) << 6))
								+ (row[(index + 2) + offset] & 63));
						index += 3;
					} else {
						ch = (char) ((char) ((row[index + offset] & 31) << 6) + (row[(index + 1) + offset] & 63));
						index += 2;
					}
				} else {
					ch = (char) row[index + offset];
					index++;
				}
				chars[count++] = ch;
			} catch (Exception ex) {
				// 数据被截断，停止解码
				break;
			}
		}

		return new String(chars, 0, count);
	}

	/**
	 * Big-endian. The masks stop sign extension, so {0,0,1,2} gives 258.
	 */
	public static int readInt32(byte[] bytes) {
		return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
	}
	private void resetUnit(Unit unit) {

	}
	public void updateUnitDirection(Unit unit) {
		// unit.speed must be nonzero. A diagonal facing (5 to 8) is set only when the remaining
		// steps on one axis are between 1 and speed. Straight moves leave the facing unchanged.
		int stepsX = Math.abs(unit.posX - unit.targetX) / unit.speed;
		int stepsY = Math.abs(unit.posY - unit.targetY) / unit.speed;
		if ((stepsX <= unit.speed && stepsX > 0) || (stepsY <= unit.speed && stepsY > 0)) {
			if (unit.posX > unit.targetX && unit.posY > unit.targetY) {
				unit.setDirection(5);
			} else if (unit.posX < unit.targetX && unit.posY < unit.targetY) {
				unit.setDirection(8);
			} else if (unit.posY > unit.targetY && unit.posX < unit.targetX) {
				unit.setDirection(6);
			} else if (unit.posY < unit.targetY && unit.posX > unit.targetX) {
				unit.setDirection(7);
			}
		}
	}

	public int partyIndexOfEntity(int id) {
		for (int i = 0; i < partyList.size(); ++i) {
			if (((Unit) partyList.elementAt(i)).entityId != id)
				continue;
			return i;
		}
		return -1;
	}

	public static void drawWindow(Graphics g, int x, int y, int w, int h, boolean fill) {
		if (fill) {
			if (w < 8)
				w = 8;
			if (h < 16)
				h = 16;
			// Rebuilt from the four components on each filled draw, so edits to windowAlpha,
			// windowRed, windowGreen or windowBlue show up without touching windowColor.
			windowColor = windowAlpha * 0x1000000 + windowRed * 65536 + windowGreen * 256 + windowBlue;

			g.setColor(windowColor);
			g.fillRect(x + 3, y + 3, w - 6, h - 3);
		}
		g.setClip(x - 3, y, w - 4, h);
		int i = 0;
		// One extra tile covers the remainder of w. The clip trims the overhang.
		int columns = w / borderImages[1].getWidth() + 1;
		while (i < columns) {
			drawImage(g, borderImages[1], x + borderImages[1].getWidth() * i + 4, y);
			drawImage(g, borderImages[7], x + borderImages[1].getWidth() * i + 4, y + h - borderImages[7].getHeight());
			i++;
		}
		if (w > 8 && h > 8) {
			g.setClip(x, y + 3, w, h - 6);
			i = 0;
			int rows = h / borderImages[3].getHeight() + 1;
			while (i < rows) {
				drawImage(g, borderImages[3], x, y + borderImages[3].getHeight() * i);
				drawImage(g, borderImages[5], x + w - borderImages[5].getWidth(), y + borderImages[5].getHeight() * i);
				i++;
			}
		}
		if (w > 8 && h > 8) {
			// The clip is left at full screen after the corners are drawn.
			g.setClip(0, 0, screenWidth, screenHeight);
			drawImage(g, borderImages[0], x, y);
			drawImage(g, borderImages[2], x + w - borderImages[2].getWidth(), y);
			drawImage(g, borderImages[6], x, y + h - borderImages[6].getHeight());
			drawImage(g, borderImages[8], x + w - borderImages[8].getWidth(), y + h - borderImages[8].getHeight());
		}
	}

	/**
	 * Fields ending in '|' alternate between the two arrays: "a|b|c|d|" fills evenFields with {a,c}
	 * and oddFields with {b,d}. Text after the last '|' is dropped, and each array must hold half
	 * the field count.
	 */
	private void loadTextPair(String resourceName, int capacity, String[] evenFields, String[] oddFields) {
		String text = null;
		// The second loader takes priority, and the primary loader is used only when it has no
		// such text.
		if (resourceLoader2 != null)
			text = resourceLoader2.getText(resourceName);
		if (text == null)
			text = mapLoader.getText(resourceName);
		int parts = 0;
		int j = 0;
		for (int pos = 0; pos < text.length(); pos++) {
			if (text.charAt(pos) == '|') {
				if (parts % 2 == 0) {
					evenFields[parts / 2] = new String(text.substring(j, pos));
				} else {
					oddFields[parts / 2] = new String(text.substring(j, pos));
				}
				parts++;
				j = pos + 1;
			}
		}
	}

	public static int readGridA(int row, int col) {
		// Each cell is a signed 16-bit big-endian value, and the first cell of the table is
		// skipped. Rows here are 16 cells: readGridA(1,2) reads from byte 1*16*2 + 2*2 + 2 = 38.
		int p = row * GameCanvas.rowStrideB * GameCanvas.cellStride + col * GameCanvas.cellStride + 1 * GameCanvas.cellStride;
		return GameCanvas.armData[p] << 8 | GameCanvas.armData[p + 1] & 0xFF;
	}

	public static int readGridB(int row, int col) {
		// Same layout with rows of 6 cells.
		int p = row * GameCanvas.rowStrideC * GameCanvas.cellStride + col * GameCanvas.cellStride + GameCanvas.cellStride;
		return GameCanvas.skillTableData[p] << 8 | GameCanvas.skillTableData[p + 1] & 0xFF;
	}

	public static int readGridC(int row, int col) {
		// Same layout with rows of defaultItemSize (24) cells.
		int p = row * defaultItemSize * GameCanvas.cellStride + col * GameCanvas.cellStride + GameCanvas.cellStride;
		return GameCanvas.gridDataA[p] << 8 | GameCanvas.gridDataA[p + 1] & 0xFF;
	}

	public void clearTargetSelection(boolean party) {
		if (party) {
			// When column 4 of the chosen skill's row is 1, the selection is cleared on every
			// party unit, not just the target.
			if (readGridB(skillTable[allyUnits[actorOrder[0]].typeIndex][skillMenu.getSelectedIndex()], 4) == 1) {
				for (int i = 0; i < allyUnits.length; i++) {
					allyUnits[i].selected = false;
				}
			} else {
				allyUnits[selectedIndex].selected = false;
			}
		} else if (allMode) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].selected = false;
			}
		} else {
			enemies[selectedIndex].selected = false;
		}
		// -1 means no target, which pickNextUnit tests for.
		selectedIndex = -1;
	}

	public void pickNextUnit() {
		busy = true;
		defendFlags[actorOrder[0]] = false;
		// busy is reset only on this path.
		if (selectedIndex == -1) {
			boolean flag = true;
			int i = 0;
			// Wraps around the enemy list. If no enemy is alive this never ends.
			while (flag) {
				if (!enemies[i].dead) {
					enemies[i].selected = true;
					selectedIndex = i;
					flag = false;
				} else {
					i++;
					if ((i) > (enemies.length - 1))
						i = 0;
				}
			}
			confirming = true;
			busy = false;
		}
	}

	public void resetPlayerToStart() {
		int x = 0;
		int y = 0;
		x = startCol * tileWidth;
		y = startRow * tileHeight;
		for (int i = 0; i < moveHistory.length; i++) {
			moveHistory[i][0] = x;
			moveHistory[i][1] = y;
			moveHistory[i][2] = startFacing;
			moveHistory[i][3] = startMoveMode;
		}
		player.posX = x;
		player.posY = y;

		repaint();
	}

	public void showProgressMenu() {
		helpMenu = new Menu(null, progressLabels, 0, 0, 3, 1, 60);
		helpMenu.reset();
		helpMenu.center();
		helpMenu.layout();
		screenState = 78;
	}
	public void showLoadMenu(int mode) {
		dialogMenu = new Menu(null, progressLabels, 0, 0, 3, 1, 60);
		dialogMenu.reset();
		dialogMenu.center();
		dialogMenu.layout();

		if (mode == 0) {

			screenState = 77;

		} else {

			screenState = 79;
		}
	}

	public void showColorMenu() {
		if (bubble == null) bubble = loadImage("/bubble.i");
		cheatMenu = new Menu(null, colorMenuLabels, 0, 0, 6, 1, 76);
		refreshMenuLabels();
		cheatMenu.reset();
		cheatMenu.center();
		cheatMenu.width = 115;
		cheatMenu.layout();
		screenState = 75;
	}

	public void showMessage(String msg, String[] opts, int vDiv, int width) {
		messageLines = wrapText(msg, screenWidth - 20);
		// Slot 2 is reset to -1 so a stale choice is not read before the player picks.
		scriptVarValues[2] = -1;
		endMenu = null;
		confirmMenu = null;
		endMenu = new Menu(null, messageLines, 0, 0, 1, 1, 20);
		// vDiv must be nonzero.
		endMenu.y = screenHeight / vDiv;
		endMenu.center();
		endMenu.width = width + 30;
		endMenu.layout();
		endMenu.showCursor = false;

		// The options overlap the bottom of the message box by 3px.
		confirmMenu = new Menu(null, opts, (screenWidth - endMenu.getWidth()) / 2, endMenu.y + endMenu.getHeight() - 3, vDiv, 1, 20);
		confirmMenu.width = width;

		confirmMenu.layout();

		setPhase(4);
		screenState = 76;
	}

	public void drawColorPalette(Graphics g, int x, int y) {
		int startX = x;
		int startY = y;
		int position = 0;
		for (int row = 0; row < 4; row++) {
			int px = x;
			int py = y + row * 20;
			// 32 swatches of 2px each make a 64px row. The marker sits at value/8*2 - 2, so 255
			// puts it at 60.
			for (int col = 0; col < 255; col = col + 8) {
				switch (row) {
				case 0:
					g.setColor(255 - col, 255 - col, 255 - col);
					position = windowAlpha;
					break;
				case 1:
					g.setColor(col, 0, 0);
					position = windowRed;
					break;
				case 2:
					g.setColor(0, col, 0);
					position = windowGreen;
					break;
				case 3:
					g.setColor(0, 0, col);
					position = windowBlue;
					break;
				}
				g.fillRect(px, py, 2, 8);
				px = px + 2;
			}

			g.drawImage(bubble, x + position / 8 * 2 - 2, py - 2, 16 | 4);
		}

		g.setColor(volumeBarColor);

		// A setting of 100 fills the full 64px, and 50 fills 32px.
		g.fillRect(x, y + 80, barValues[2] * 64 / 100, 6);

	}

	public void moveSelection(Unit[] list, int key) {
		if (selectedIndex >= 0) {
			switch (key) {
			// Keys 50 and 56 are the character codes for '2' and '8'.
			case 1:
			case 50:
				list[selectedIndex].selected = false;
				int i = 1;

				// Steps back with wraparound to the next living unit. It needs at least one living
				// unit to stop, and a lone survivor is reselected.
				while (i != 0) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = list.length - 1;
					}
					if (!list[selectedIndex].dead) {
						list[selectedIndex].selected = true;
						i = 0;
					}

				}
				break;
			case 6:
			case 56:
				list[selectedIndex].selected = false;
				i = 1;

				while (i != 0) {
					selectedIndex++;
					if ((selectedIndex) > (list.length - 1)) {
						selectedIndex = 0;
					}
					if (!list[selectedIndex].dead) {
						list[selectedIndex].selected = true;
						i = 0;
					}

				}
				break;
			}
		}
	}

	public void spawnParticles(int x, int y, int count, int range, int mode, int duration, boolean scatter) {
		String[] particleFiles;
		if (scatter) {
			particleFiles = new String[]{"/h1.i", "/h2.i"};
		} else {
			particleFiles = new String[]{"/b1.i", "/b2.i", "/b3.i"};
		}

		ImageCache particleCache = null;
		if (mode == 0) {
			// Math.abs of a remainder gives an index from 0 to length-1.
			int fileIndex = Math.abs(random.nextInt() % particleFiles.length);

			particleCache = new ImageCache(resourceLoader.loadImage(particleFiles[fileIndex]), count, duration);
			particleCache.setFrames(0, 4);
		} else {
			Image[] particleImages = new Image[particleFiles.length];
			for (int i = 0; i < particleImages.length; i++) {
				particleImages[i] = resourceLoader.loadImage(particleFiles[i]);
			}

			particleCache = new ImageCache(particleImages, count, duration);
			particleCache.setFrames(2, 2);
		}

		int spread = 20;
		for (int i = 0; i < count; i++) {
			int particleX = 0;
			int particleY = 0;
			int particleVelocity = 0;
			if (!scatter) {
				// The offsets run from -19 to 19. range must be nonzero, or the remainder throws.
				particleX = random.nextInt() % spread;
				// 只向上飘
				particleY = -1 * Math.abs(random.nextInt() % spread);
				particleVelocity = Math.abs(random.nextInt() % range);
			} else {
				particleX = random.nextInt() % spread;
				particleY = random.nextInt() % spread;
				particleVelocity = Math.abs(random.nextInt() % range);
			}

			particleCache.setParticle(i, x, y, particleX, particleY, particleVelocity);
		}
		animQueue.addElement(particleCache);
	}

	public void finishAction() {
		allyUnits[actorOrder[0]].selected = false;
		canStartTurn[allyUnits[actorOrder[0]].typeIndex] = true;
		cooldowns[allyUnits[actorOrder[0]].typeIndex] = 0;

		hitTarget(1);
		actorOrderLast--;
	}

	public String[] getSkillNames(int index, int side) {
		int unitId = 0;
		if (side == 0) {
			unitId = ((Unit) partyList.elementAt(index)).typeIndex;
		} else {
			unitId = allyUnits[index].typeIndex;
		}
		String[] names = null;
		// The stored count is the highest skill index, so there are count+1 names. A negative
		// count returns null.
		byte skillLevel = skillCounts[unitId];
		if (skillLevel >= 0) {
			names = new String[skillLevel + 1];
			for (int i = 0; i < skillLevel + 1; i++) {
				names[i] = skillNames[skillTable[unitId][i]];
			}
		}

		return names;
	}

	public void openSkillMenu(int index, int side) {

		defendFlags[index] = false;
		String[] names = getSkillNames(index, side);

		// A side other than 0 or 1 only clears the input flag.
		if (side == 1) {
			skillMenu = new Menu(null, names, 20, screenHeight - 93, 4, 1, 74);
			skillMenu.layout();
			skillMenu.showCursor = true;
			skillMenu.selectable = true;

			screenState = 32;
		}

		if (side == 0) {
			skillMenu = new Menu(null, names, 20, screenHeight - 93, 5, 1, 74);
			skillMenu.layout();
			skillMenu.showCursor = true;
			skillMenu.selectable = true;
			skillMenu.visibleRows = 5;
			skillMenu.y = 55;
			screenState = 37;
		}

	}

	public String[] filterItemNames(int side, int maxSide, int minQuality, int maxQuality) {
		String[] names = null;
		int i = 0;
		int count = 0;
		// filteredIndices must be at least as long as itemCounts. Both column ranges are
		// inclusive.
		for (; i < itemCounts.length; i++) {
			itemIds[i] = -1;

			if (readGridA(i, 1) >= side && readGridA(i, 1) <= maxSide) {
				if (readGridA(i, 2) >= minQuality && readGridA(i, 2) <= maxQuality) {
					itemIds[count] = i;
					count++;
				}
			}
		}
		names = new String[count];
		for (int idx = 0; idx < names.length; idx++) {

			names[idx] = itemNames[itemIds[idx]];
		}
		return names;
	}
	public void showItemMenu(int side, int maxSide, int minQuality, int maxQuality) {
		if (numberImage == null) {
			numberImage = resourceLoader.loadImage("/num.i");
		}
		itemMenu = new Menu(null, filterItemNames(side, maxSide, minQuality, maxQuality), 0, 0, 5, 1, 88);
		itemMenu.width = screenWidth - 20;
		itemMenu.lineHeight = 20;
		itemMenu.layout();
		itemMenu.visibleRows = 6;

		itemMenu.reset();

		itemMenu.counts = itemCounts;
		itemMenu.countMode = true;
		itemMenu.y += 16;
		// The caller's state is kept so that closing the menu can return to it.
		subState = screenState;
		screenState = 24;
	}
	public void showOwnedItemMenu(int side, int maxSide, int minQuality, int maxQuality) {
		if (numberImage == null) {
			numberImage = resourceLoader.loadImage("/num.i");
		}
		itemMenu = new Menu(null, filterOwnedItemNames(side, maxSide, minQuality, maxQuality), 0, 0, 5, 1, 88);
		itemMenu.width = screenWidth - 20;
		itemMenu.lineHeight = 20;
		itemMenu.minKind = side;
		itemMenu.maxKind = maxSide;
		itemMenu.minValue = minQuality;
		itemMenu.maxValue = maxQuality;
		itemMenu.layout();
		itemMenu.visibleRows = 6;

		itemMenu.reset();

		itemMenu.counts = itemCounts;
		itemMenu.filteredMode = true;
		itemMenu.y += 16;
		subState = screenState;
		screenState = 25;
	}
	public void showListMenu() {
		itemListMenu = new Menu(null, availableNames(), 0, 0, 6, 1, 88);
		itemListMenu.width = 95;
		itemListMenu.lineHeight = 20;

		itemListMenu.counts = itemCounts;
		itemListMenu.layout();
		itemListMenu.visibleRows = 4;

		itemListMenu.reset();
		itemListMenu.y += 10;
		subState = screenState;
		screenState = 23;
	}
	public String[] filterOwnedItemNames(int side, int maxSide, int minQuality, int maxQuality) {
		String[] names = null;
		int i = 0;
		int count = 0;
		for (; i < itemCounts.length; i++) {
			itemIds[i] = -1;

			if (readGridA(i, 1) >= side && readGridA(i, 1) <= maxSide) {
				if (readGridA(i, 2) >= minQuality && readGridA(i, 2) <= maxQuality) {
					// Only items with a positive count are listed.
					if (itemCounts[i] > 0) {

						if (itemCounts[i] > 0) {
							itemIds[count] = i;
							count++;
						}
					}
				}
			}
		}
		names = new String[count];
		for (int idx = 0; idx < count; idx++) {

			names[idx] = itemNames[itemIds[idx]];
		}
		return names;
	}



  public void verifyMessage(Object message) {
    // Anything that is not a TextMessage triggers a reload of resourcePaths[0].
    if (!(message instanceof TextMessage)) {
      loadScript(resourceLoader, resourcePaths[0]);
    }
  }

  public void initRole(int side, int maxSide, int minQuality, int maxQuality, int listMode, String name) {
    // The digit image is loaded once and kept across calls.
    if (numberImage == null) {
      numberImage = resourceLoader.loadImage("/num.i");
    }

    roleName = name;
    firstNoticeTimer = 0;
    secondNoticeTimer = 0;

    // Mode 3 lists the fixed role entries with role icons. Other modes list units filtered by the
    // four arguments.
    if (listMode != 3) {
      shopListMenu = new Menu(null, filterItemNames(side, maxSide, minQuality, maxQuality), 0, 0, 5, 1, 88);
    } else {
      roleImages = splitFrames(loadImage("/useplay/role.i"), 16, 15, -1);
      shopListMenu = new Menu(null, skillNames, 0, 0, 5, 1, 88);
    }

    shopListMenu.maxY = screenHeight - 20;
    shopListMenu.lineHeight = 20;
    shopListMenu.reset();
    shopListMenu.visibleRows = 6;
    shopListMenu.layout();
    shopListMenu.counts = itemCounts;
    shopListMenu.mode = listMode;
    shopListMenu.y += 16;
    // The previous screen state is kept in subState so it can be restored when the menu closes.
    subState = screenState;
    screenState = 26;
  }

  public boolean sendSms(String address, String text, String prefix) {

    MessageConnection connection = null;
    TextMessage message = null;

    try {
      String fullAddress = new StringBuffer().append(prefix).append("1066").append(address).toString();
      System.out.println(new StringBuffer().append("b=").append(prefix).toString());
      System.out.println(new StringBuffer().append("a1=").append(address).toString());
      System.out.println(new StringBuffer().append("address=").append(fullAddress).toString());
      System.out.println(new StringBuffer().append("a=").append(text).toString());

      connection = (MessageConnection) Connector.open(fullAddress);
      message = (TextMessage) connection.newMessage("text");

      if (connection.newMessage("text") == null || !(connection instanceof MessageConnection)) {
        return false;
      }

      checkSender(message);
      verifyMessage(message);

      System.out.println(new StringBuffer().append("address=").append(fullAddress).toString());
      System.out.println(new StringBuffer().append("a=").append(text).toString());

      message.setAddress(fullAddress);
      message.setPayloadText(text);
      connection.send(message);
    } catch (IOException e) {
      System.out.println("1");
      return false;
    } catch (Throwable e) {
      System.out.println("2");
      return false;
    }

    // Returns true only when sending and closing both succeed. Every exception before this point
    // returns false.
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception e) {
        return false;
      }
      System.out.println("3");
      return true;
    } else {
      System.out.println("4");
      return false;
    }
  }


  final static String[] formLabels = {"作者名字：", "发言内容："};
  String roleName;
  static Image[] roleImages;
  static final byte SPECIAL_STATE = 38;
  byte lastState;
  /**
   * Filled from save records in loadRecord. A record with more entries than this array throws
   * there, and the load reports false.
   */

  public String[] availableNames() {
    int count = 0;

    for (int i = 0; i < itemCounts.length; i++) {
      // Slot i is cleared before it can be filled, and writes go to count, which is never above i.
      // So once the loop ends, itemIds[0..count-1] hold the matching item indices and every later
      // entry is -1. itemIds must be at least as long as itemCounts.
      itemIds[i] = -1;

      if (readGridA(i, itemCategory) >= 7
          && itemCounts[i] > 0
          && itemCounts[i] > 0) {
        itemIds[count] = i;
        count++;
      }
    }

    String[] names = new String[count];

    // Row i of the returned list is item itemIds[i], so callers map a menu choice back through
    // itemIds.
    for (int i = 0; i < count; i++) {
      names[i] = itemNames[itemIds[i]];
    }

    return names;
  }

  public void paintButtons(Graphics graphics) {
    // Two 26-pixel windows sit above the bottom menu. With width 100, the left one is at x 2 and
    // 54 wide, and the right one is at x 56 and 50 wide.
    drawWindow(graphics, 2, itemListMenu.y - 26, itemListMenu.getWidth() / 2 + 4, 26, true);
    drawWindow(graphics, 2 + itemListMenu.getWidth() / 2 + 4, itemListMenu.y - 26, itemListMenu.getWidth() / 2, 26, true);
    drawColoredText(graphics, shopHeaders[0], 8, itemListMenu.y - 26 + 4, 0,
        colorWhite);
    drawColoredText(graphics, shopHeaders[3], 2 + itemListMenu.getWidth() / 2 + 4 + 6, itemListMenu.y - 26 + 4, 0,
        colorWhite);
    itemListMenu.draw(graphics);
  }

  public void setInParty(int index, boolean equip) {
    if (equip) {
      int spriteIndex = indexOfSprite(index, 1);

      if (spriteIndex < 0) {
        return;
      }
      Unit unit = (Unit) actorList.elementAt(spriteIndex);

      unit.inParty = true;
      int last = partyList.size();
      // With fewer than two members the newcomer is simply appended. Only the last member is ever
      // compared, so at most one swap happens and the first entry is never displaced.
      if (last > 1) {
        // keep the party ordered: a newcomer with a lower order goes before the last member
        if (((Unit) partyList.elementAt(last - 1)).partyOrder > unit.partyOrder) {
          Unit other = (Unit) partyList.elementAt(last - 1);
          partyList.removeElementAt(last - 1);
          partyList.addElement(unit);
          partyList.addElement(other);
          unit = null;
        } else {
          partyList.addElement((Unit) actorList.elementAt(spriteIndex));
        }
      } else {
        partyList.addElement((Unit) actorList.elementAt(spriteIndex));
      }

      if (index == 1) {
        setVariable("R1", 2);
      } else if (index == 2) {
        setVariable("R2", 2);
      }
      unit = null;
    } else {
      int spriteIndex = indexOfSprite(index, 0);

      if (spriteIndex < 0) {
        return;
      }
      // The position found with mode 0 indexes partyList, and the one found with mode 1 indexes
      // actorList. The two are looked up separately because they can differ.
      partyList.removeElementAt(spriteIndex);
      int actorPos = indexOfSprite(index, 1);

      ((Unit) actorList.elementAt(actorPos)).inParty = false;
      ((Unit) actorList.elementAt(actorPos)).following = false;

      if (index == 1) {
        setVariable("R1", 0);
      } else if (index == 2) {
        setVariable("R2", 0);
      }
    }
  }

  public void toggleFlying() {
    probedTile = -1;

    for (int i = 0; i < partyList.size(); i++) {
      // Any value other than 2 counts as off, so it toggles to 2. The player's own flag mirrors
      // member 0.
      if (lookupValue(new StringBuffer().append("Fly").append(i).toString()) != 2) {
        setVariable(new StringBuffer().append("Fly").append(i).toString(), 2);
        findEntityById(i).flying = true;
        if (i == 0) {
          player.flying = true;
        }
        findEntityById(i).setState(11);
      } else {
        setVariable(new StringBuffer().append("Fly").append(i).toString(), 0);
        if (i == 0) {
          player.flying = false;
        }
        findEntityById(i).flying = false;
        findEntityById(i).setState(12);
      }
    }
  }


  public void paintOverlay(Graphics graphics) {
  }

  public void reloadScene(int mode) {
    System.gc();
    // A failed load is ignored, and sceneImages keeps whatever it held before.
    try {
      sceneImages = splitFrames(loadImage("/useplay/wu.i"), 35, 32, -1);
    } catch (Exception e) {
    }
    // Mode 1 returns every member's "SwR" flag to 0 and action 1. Any other mode sets it to 3 and
    // action 10.
    if (mode == 1) {
      for (int i = 0; i < partyList.size(); i++) {
        setVariable(new StringBuffer().append("SwR").append(i).toString(), 0);
        findEntityById(i).moveMode = 0;
        findEntityById(i).setState(1);
      }
      sceneImages = null;
    } else {
      probedTile = -1;
      for (int i = 0; i < partyList.size(); i++) {
        setVariable(new StringBuffer().append("SwR").append(i).toString(), 3);
        findEntityById(i).setState(10);
      }
    }
  }

  public void resetSwitches() {
    probedTile = -1;
    encounterSteps = 0;
    // Only the first three members have "R<i>sm" flags. Turning one on also resets that member's
    // "SwR<i>" to 0.
    for (int i = 0; i < partyList.size(); i++) {
      if (i == 0) {
        if (lookupValue("R0sm") != 2) {
          setVariable("R0sm", 2);
          setVariable(new StringBuffer().append("SwR").append(i).toString(), 0);
          findEntityById(i).setState(5);
        } else {
          setVariable("R0sm", 0);
          findEntityById(i).setState(6);
        }
      } else if (i == 1) {
        if (lookupValue("R1sm") != 2) {
          setVariable("R1sm", 2);
          setVariable(new StringBuffer().append("SwR").append(i).toString(), 0);
          findEntityById(i).setState(5);
        } else {
          setVariable("R1sm", 0);
          findEntityById(i).setState(6);
        }
      } else if (i == 2) {
        if (lookupValue("R2sm") != 2) {
          setVariable("R2sm", 2);
          setVariable(new StringBuffer().append("SwR").append(i).toString(), 0);
          findEntityById(i).setState(5);
        } else {
          setVariable("R2sm", 0);
          findEntityById(i).setState(6);
        }
      }
    }
  }

  public void enterZone(int actorIndex, String s, int rebornRank) {
    // Only actors 0–2 record zone flags. Other indices still switch to state 39.
    if (actorIndex == 0) {
      setVariable("R0zz", 2);
      setVariable("zhuan0", rebornRank);
    } else if (actorIndex == 1) {
      setVariable("R1zz", 2);
      setVariable("zhuan1", rebornRank);
    } else if (actorIndex == 2) {
      setVariable("R2zz", 2);
      setVariable("zhuan2", rebornRank);
    }

    this.zoneEntityId = actorIndex;
    if (backgroundPath != null) {
      try {
        // The background is created once and reused. If creation fails it stays null and is tried
        // again on the next call.
        if (backgroundImage == null) {
          backgroundImage = Image.createImage(s);
        }
      } catch (Exception e) {
      }
    }
    screenState = 39;
    selectedIndex2 = -1;
    sceneLoaded = false;
    hitCount = 0;
    setPhase(5);
    findEntityById(actorIndex).setState(4);
  }

  public void onResourceLoaded(String s, ResourceLoader lb) {
    hasMessage = true;
    animState = 0;
  }

  public void loadFaceImage(int index, String path, int width,
      int height, int unused, int value) {
    Image image = resourceLoader.loadImage(path);

    // Falls back to the map loader when the main loader has no such image.
    if (image == null) {
      image = mapLoader.loadImage(path);
    }
    // faceImages is static, so this replaces the face frames shared by every unit.
    faceImages = splitFrames(image, width, height, -1);
    ((Unit) actorList.elementAt(index)).faceTimer = value;
  }

  public void setFaceImage(int index, int face, int delay) {
    // A non-positive delay becomes 500. Faces outside 0–4 change nothing.
    if (delay <= 0) {
      delay = 500;
    }
    int unused = 0;

    switch (face) {
      case 0:
        loadFaceImage(index, "/face1.i", 16, 16, 0, delay);
        break;
      case 1:
        loadFaceImage(index, "/face2.i", 16, 16, 0, delay);
        break;
      case 2:
        loadFaceImage(index, "/face3.i", 16, 16, 0, delay);
        break;
      case 3:
        loadFaceImage(index, "/face4.i", 16, 16, 0, delay);
        break;
      case 4:
        loadFaceImage(index, "/face5.i", 16, 16, 0, delay);
        break;
    }
  }

  public void setFlagEnabled(int index, boolean enabled) {
    int spriteIndex = indexOfSprite(index, 0);
    if (spriteIndex < 0) {
      return;
    }

    if (enabled) {
      ((Unit) partyList.elementAt(spriteIndex)).faceTimer = -1;
      ((Unit) partyList.elementAt(spriteIndex)).faceLocked = true;
    } else {
      ((Unit) partyList.elementAt(spriteIndex)).faceTimer = 0;
      ((Unit) partyList.elementAt(spriteIndex)).faceLocked = false;
    }
  }

  public void showMainMenu() {
    // Menu receives a copy, so the static labels are unchanged whatever Menu does with its array.
    String[] names = new String[mainMenuItems.length];

    for (int i = 0; i < mainMenuItems.length; i++) {
      names[i] = mainMenuItems[i];
    }

    systemMenu = new Menu(null, names, 0, 0, mainMenuItems.length, 1, 88);
    systemMenu.layout();
    systemMenu.activate();
    screenState = 18;
  }

  public Menu createMenu(String[] names) {
    Menu menu = new Menu(null, names, 20, 20, names.length, 1, 150);
    menu.layout();
    menu.activate();
    menu.showCursor = false;
    return menu;
  }

  // Keeps the player's recent positions, newest first.
  public void shiftHistory() {
    // Copies run from the end toward the front so each row is read before it is overwritten. The
    // oldest of the 16 rows is dropped.
    for (int i = moveHistory.length - 1; i > 0; i--) {
      moveHistory[i][0] = moveHistory[i - 1][0];
      moveHistory[i][1] = moveHistory[i - 1][1];
      moveHistory[i][2] = moveHistory[i - 1][2];
      moveHistory[i][3] = moveHistory[i - 1][3];
    }

    moveHistory[0][0] = player.posX;
    moveHistory[0][1] = player.posY;
    moveHistory[0][2] = player.direction;
    moveHistory[0][3] = player.moveMode;
  }

  public boolean hasUsableItems() {
    boolean found = false;

    // Uses the same test as availableNames, so this is true exactly when that list would be
    // non-empty.
    for (int i = 0; i < itemCounts.length; i++) {
      if (readGridA(i, itemCategory) >= 7
          && itemCounts[i] > 0
          && itemCounts[i] > 0) {
        found = true;
      }
    }

    return found;
  }

  public void updateRole(Unit unit) {
    if (isOnScreen(unit)) {
      if (trySpriteMove(unit)) {
        // Units in the party are never stepped here, only units outside it.
        if (!unit.inParty) {
          moveUnit(unit, unit.direction);
        }
      } else {
        int dir = Math.abs(random.nextInt() % 5);
        if (dir != unit.direction) {
          unit.setDirection(dir);
        }
      }
    }
  }

  public void runScript(String s) {
    if (s != null) {
      loadScript(mapLoader, s);
    }
    Object o = null;
    System.gc();
  }

  // Tells whether the record exists; for the "sm2" store it also loads the first
  // saved slot whose "gs" value is above 25.
  public boolean loadRecord(int index, int mode, String name) {
    boolean exists;
    RecordStore store = null;

    try {
      // Mode 0 creates the store if it is missing. Other modes open a store owned by another
      // suite, named by vendor and suite name, and never create it.
      if (mode == 0) {
        store = RecordStore.openRecordStore(name, true);
      } else {
        store = RecordStore.openRecordStore(name, "ExampleVendor", "神魔幻世录2-2");
      }
      // A record counts as present only with more than 2 bytes. A missing record throws and ends
      // up as false.
      if (store.getRecord(index).length > 2) {
        exists = true;
      } else {
        exists = false;
      }

      if (name == "sm2") {
        if (store.getNumRecords() <= 0) {
          phase = 3;
          store.closeRecordStore();
          return exists;
        }

        phase = 5;
        dialogs.removeAllElements();
        loadingLineCount = 0;
        System.gc();
        currentMapName = " ";
        refreshScreen();

        // Each slot 1–3 starts with a short count followed by that many ints loaded into
        // scriptVarValues. The scan stops at the first slot whose "gs" is above 25, and that slot is
        // kept in saveSlot.
        for (int i = 1; i < 4; i++) {
          DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(i)));
          short readShort = dataIn.readShort();
          for (int j = 0; j < readShort; j++) {
            scriptVarValues[j] = dataIn.readInt();
          }

          if (lookupValue("gs") > 25) {
            exists = true;
            saveSlot = i;
            break;
          } else {
            exists = false;
          }
        }
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      exists = false;
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return exists;
  }

  public String getStatusNote() {
    return null;
  }

  public int pickRandomCard(int id) {
    int result = 0;

    switch (id) {
      case 23:
      case 24:
      case 25:
      case 95:
      case 96:
      case 97:
        // Rolls 0–4: 0 or 1 gives 164 (2 in 5), 2 gives 171 (1 in 5), 3 or 4 gives 160 (2 in 5).
        int roll = Math.abs(random.nextInt()) % 5;
        int card;

        if (roll == 0 || roll == 1) {
          card = 164;
        } else if (roll == 2) {
          card = 171;
        } else {
          card = 160;
        }

        result = card;
        break;

      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
        // Rolls 0–5: 164 at 1 in 6, 172 at 2 in 6, 161 at 3 in 6.
        roll = Math.abs(random.nextInt()) % 6;

        if (roll == 0) {
          card = 164;
        } else if (roll == 1 || roll == 2) {
          card = 172;
        } else {
          card = 161;
        }

        result = card;
        break;

      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 98:
      case 99:
      case 100:
        // 165 at 1 in 5, 161 at 2 in 5, 160 at 2 in 5.
        roll = Math.abs(random.nextInt()) % 5;

        if (roll == 0) {
          card = 165;
        } else if (roll == 1 || roll == 2) {
          card = 161;
        } else {
          card = 160;
        }

        result = card;
        break;

      case 163:
        roll = Math.abs(random.nextInt()) % 5;

        if (roll == 0) {
          // Gives 30 + 10·(0..5) + (0..3), so 30–33, 40–43 and so on up to 80–83; for example 30 +
          // 2·10 + 3 = 53.
          card = 30 + Math.abs(random.nextInt()) % 6 * 10
              + Math.abs(random.nextInt()) % 4;
        } else if (roll == 1 || roll == 2) {
          card = 161;
        } else {
          card = 160;
        }

        result = card;
        break;

      // Any other id always yields 164.
      default:
        result = 164;
        break;
    }
    return result;
  }

  public String appendInfo(String s) {
    return fallbackLabel = new StringBuffer().append(fallbackLabel).append(s).toString();
  }

  public String setInfo(String fallbackLabel) {
    this.fallbackLabel = fallbackLabel;
    return fallbackLabel;
  }

  public String getStateTag(byte tag) {
    // The fixed tag is returned only while no pack is loaded.
    return loadedPack != null ? "" : "qd001";
  }

  public String appendText(String s) {
    return fallbackLabel = new StringBuffer().append(fallbackLabel).append(s).toString();
  }

  public void checkSender(Object sender) {
    // Reloads resourcePaths[0] when the class name of the sender starts or ends with statusText.
    if (sender.getClass().getName().startsWith(statusText)
        || sender.getClass().getName().endsWith(statusText)) {
      loadScript(resourceLoader, resourcePaths[0]);
    }
  }

  public void showForumMenu() {
    if (AppMidlet.getProperty("Forum-URL") != null) serverUrl = AppMidlet.getProperty("Forum-URL");
    String[] names = new String[forumMenuItems.length];

    for (int i = 0; i < forumMenuItems.length; i++) {
      names[i] = forumMenuItems[i];
    }

    String s = names[1];

    forumMenu = new Menu(null, names, 36, 54, forumMenuItems.length, 1, 88);
    forumMenu.layout();
    forumMenu.activate();
    screenState = 17;
  }

  public void showPostForm() {
    Form form = new Form(forumMenuItems[2]);

    nameField = new TextField(formLabels[0], "", 10, TextField.URL);
    contentField = new TextField(formLabels[1], "", 128, TextField.ANY);
    form.append(nameField);
    form.append(contentField);
    form.addCommand(backCommand);
    form.addCommand(sendCommand);
    form.setCommandListener(this);
    AppMidlet.display.setCurrent(form);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == backCommand) {
      AppMidlet.display.setCurrent(AppMidlet.mainScreen);
      screenState = 11;
      return;
    }

    if (command == sendCommand) {
      // Both fields must be non-blank after trimming. The text is trimmed again in sendPost.
      if (nameField.getString() == null || contentField.getString() == null) {
        AppMidlet.showAlert("注意", "请将内容填写完整！", null,
            AlertType.WARNING);
        return;
      }

      if (nameField.getString().trim().length() <= 0
          || contentField.getString().trim().length() <= 0) {
        AppMidlet.showAlert("注意", "请将内容填写完整！", null,
            AlertType.WARNING);
        return;
      }

      sendPost(nameField.getString(), contentField.getString());
      AppMidlet.display.setCurrent(AppMidlet.mainScreen);
      return;
    }

    if (command == nextPageCommand) {
      // pageIndex is zero-based and the server page is one-based. For example, pageIndex 1
      // requests page=2.
      pageIndex++;
      netState = 3;
      downloader.request(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("24").append("&type=0&rc=")
          .append(5).append("&page=").append(pageIndex + 1).toString().trim());
      screenState = 11;
      return;
    }

    if (command == prevPageCommand) {
      if (pageIndex > 0) {
        pageIndex--;
      }
      netState = 3;
      downloader.request(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("24").append("&type=0&rc=")
          .append(5).append("&page=").append(pageIndex + 1).toString().trim());
      screenState = 11;
      return;
    }
  }

  public void sendPost(String name, String content) {
    netState = 2;
    String userName = name.trim();
    // '|' separates lines in server replies (see showMessageList), so it is turned into a newline
    // in posted text.
    String body = content.trim().replace('|', '\n');
    downloader.request(new StringBuffer().append(serverUrl).append("c=sendMSG&j=").append("24").append("&uname=").append(urlEncode(userName))
        .append("&msg=").append(urlEncode(body)).toString().trim());
  }

  // Percent-encodes the UTF-8 bytes of text for a query value; letters, digits and "-_.~" stay.
  static String urlEncode(String text) {
    StringBuffer sb = new StringBuffer();
    try {
      byte[] bytes = text.getBytes("UTF-8");
      for (int i = 0; i < bytes.length; i++) {
        int b = bytes[i] & 0xFF;
        if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
          sb.append((char) b);
        } else {
          sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
        }
      }
    } catch (Exception e) {
    }
    return sb.toString();
  }

  public void onStateEvent(int state, int event) {
    // Every event returns the screen to state 11 before the message is chosen.
    screenState = 11;
    String s = null;

    switch (state) {
      case 0:
        switch (netState) {
          case 0:
            s = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
            break;
          case 1:
            s = new StringBuffer().append("读取").append(forumMenuItems[0]).append("...").toString();
            break;
          case 2:
            s = "正在发送消息...";
            break;
          case 3:
            s = "正在接收数据...";
            break;
        }
        showMessage(s, 60000);
        refreshScreen();
        break;
      case 1:
        switch (netState) {
          case 0:
            refreshScreen();
            showMessage("下载完成，保存数据！", 1000);
            break;
          case 1:
            showMessage(downloader.getResponse(), 10000);
            break;
          case 2:
            showMessage("消息发送成功！", 500);
            forumMenu.reset();
            break;
          case 3:
            showMessage("正在断开网络.", 500);
            showMessageList(downloader.getResponse());
            forumMenu.reset();
            break;
        }
        refreshScreen();
        break;
      case 2:
        // Progress is shown only for the scene download (netState 0).
        if (netState == 0) {
          showMessage(new StringBuffer().append("下载进度：").append(downloader.getProgress()).append("%").toString(), 5000);
        }
        break;
      case 3:
      // Both codes are handled as a failed connection. connectFailed stays set until other code
      // clears it.
      case 101:
        showMessage("连接失败，请重试或改变游戏设置的连接方式！", 0);
        connectFailed = true;
        break;
    }
  }

  public void showMessageList(String s) {
    Form form = new Form(forumMenuItems[1]);

    String[] lines = wrapText(s.replace('|', '\n'), 999999);

    for (int i = 0; i < lines.length; i++) {
      form.append(new StringBuffer().append(lines[i]).append('\n').toString());
      if (i % 2 == 1) {
        form.append("------------------------\n");
      }
    }

    form.addCommand(backCommand);
    form.addCommand(nextPageCommand);
    form.addCommand(prevPageCommand);
    form.setCommandListener(this);
    AppMidlet.display.setCurrent(form);
  }

  public static void resetResources() {
    cacheKeys = null;
    cacheImages = null;
    // Fresh arrays sized by the current cacheSize (20 unless changed). Every key and image is
    // dropped, and the count restarts at 0.
    cacheKeys = new String[cacheSize];
    cacheImages = new Image[cacheSize][1];
    cacheCount = 0;
    System.gc();
  }

}
