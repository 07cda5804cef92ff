import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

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
    public boolean busy;//占线
    int mapRow;
    int mapCol;
    int subIndex;
    int selectedItem;
    int interactionRadius;
    int entryPointY;
    int itemCount;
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
    public String[] itemNames;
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
    static byte[] scratchBytes;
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
    static Image numberImage2;
    static Image numberImage;
    static Image overlayImage;
    static Image hudImage;
    Image bgImage;
    Image backgroundImage2;//背景图像
    Image background3;//背景
    Image tintImage;
    Image fontImage;
    Image logoImage;
    Image panelImage;
    Image background2;//背景
    Image backImage;
    Image backgroundImage;
    String backgroundPath;
    String mapImageName;
    int currentIndex;
    Image[] cursorImages;
    Image[][] frameImages;
    int frameCount;
    static ResourceLoader audio;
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
    boolean battleOver2;
    static boolean soundOn;
    boolean moving;
    boolean attackerIsEnemy;
    static boolean nightMode;
    boolean effectActive2;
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
    public int[] magicSlots;
    public int[] attackCounts;
    public int actionCount2;
    public int attackCount;
    public int[] cooldowns2;
    public int selectedIndex;
    public int actorIndex;
    public static int[] cooldowns;
    public int[] playerCooldown;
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
    public ObjectList animQueue;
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
    public boolean paused;//暂停
    Image mapImage;
    static Unit player;
    static ObjectList actorList = new ObjectList(120);
    static ObjectList pendingEvents = new ObjectList(3);
    static Unit[] allyUnits;
    static Unit[] enemies;
    byte targetKind;
    public static int cameraX;
    public static int cameraY;
    String currentName;
    String[] mapNames;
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
    int cursorRow;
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
}
