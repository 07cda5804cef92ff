import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

// Script loading and the command interpreter: each script line is dispatched by its first
// character to the game's menus, battles, maps and records.
public class GameCanvas extends BaseScreen
  implements Runnable, CommandListener, BattleListener, Updatable {
    String loadedPack;
    long timestamp;
    String statusText;
    String fallbackLabel;
    int hitMessageTimer;
    static int roleIndex;
    int pendingItem;
    int difficulty2 = 1;
    byte subState;
    int scriptTicks;
    int sceneTicks;
    byte[][] byteGrid;
    public boolean busy2;
    int[][] itemSlots = new int[16][4];
    byte turnFlag;
    static int[] itemCounts;
    int[] cooldown = new int[3];
    int[] baseStats = new int[3];
    static int[] maxHp = new int[3];
    static int[] maxMp = new int[3];
    static int[] speed = new int[3];
    int[] attack = new int[3];
    int[] agility2 = new int[3];
    public int[] hitBonus = new int[3];
    public int[] dodgeBonus = new int[3];
    public int[] attack3 = new int[3];
    public int[] agility = new int[3];
    public int tileTypeSolidA;
    public int tileTypeBlockA;
    public int tileTypeBlockB;
    public int tileTypeBlockC;
    public int tileTypeBlockD;
    public int tileTypeHazardA;
    public int tileTypeHazardB;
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
    public int battleRound;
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
    public int frameOffset;
    public int dragOffset;
    public int actionFlag;
    public int actionCounter;
    public int tileTypeStairA;
    public int tileTypeStairB;
    public int tileTypeStairC;
    public int tileTypeStairD;
    public int viewX;
    public int menuIndex2;
    public int viewZ;
    public int dayCount = -1;
    public int hourCount = 0;
    public String nextScript;
    public boolean overlayEnabled;
    public static byte digitBase = 48;
    static byte[] scratchBytes;
    static final String[] battleCommands = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String specialLabel = "\u7279\u5c5e";
    static byte screenState;
    public static GameSystem gameSystem;
    static Image numberImage2;
    Image bgImage;
    String backgroundPath;
    int sceneCounter;
    Image[][] frameImages;
    static ResourceLoader audio;
    static ResourceLoader resourceLoader;
    static byte loadMode;
    static final byte ENTRY_LIMIT = 21;
    static final byte KEY_UP = 38;
    byte facing;
    Image background;
    static int currentAction;
    public int[] sceneArgs;
    public int effectX;
    public boolean paused;
    static Actor player;
    static ObjectList actorList = new ObjectList(120);
    static ObjectList partyList = new ObjectList(3);
    int activeEntityId;
    int frameTick;
    String mapName;
    String playerName;
    public static Random random = new Random();
    int pageIndex;
    public static String[] itemNames;
    boolean flagFight;
    boolean flagMove;
    boolean clearBackground;
    int targetIndex;
    private static int scriptPos;
    private static ObjectList dialogs;
    /**
     * Script variable values, kept in step with varNames. Most commands reach them by name; a few
     * use fixed indexes (117, 119).
     */
    public static int[] cooldowns2 = new int[GameCanvas.varNames.length];
    public static int phase;
    public static String defaultRecordName;
    public String gameTitle;
    public String[] commandLabels;
    public int[] lineTimes;
    public String[] storyLines;
    public String[] prizeNames;
    public int[][] gridData;
    public int[] bonusSlots;
    public Image overlayImage2;
    public int shakeLimit;
    public int shakeCount;
    boolean ready;
    public int frameCounter;
    public int effectMode;
    public int effectCount;
    public Image[] animFrames;
    public boolean paused2;
    public int pace;
    public int encounterChance;
    public boolean disabled;
    public int menuIndex;
    public boolean finishedFlag;
    public byte animMode;
    public int animLevel;
    public String[] mapNames;
    public int[] mapIndexes;
    ListMenu commandMenuA;
    ListMenu commandMenuB;
    byte stageCount;

    /**
     * Runs the variable script to completion before play starts. The loop ends only when a command
     * sets phase 5 (';' or resetDialogs), so a script without one keeps it running.
     */
    public void initGame() {
        dialogs = new ObjectList(150);
        // Clears every script variable so values from an earlier run do not carry into /var.s.
        for (int i = 0; i < cooldowns2.length; i++) {
            cooldowns2[i] = 0;
        }
        loadScript(resourceLoader, "/var.s");
        phase = 3;
        while (phase != 5) {
            advanceScript();
        }
    }

    private void addDialog(String text) {
        dialogs.add(text);
    }

    /**
     * Ends the current script (phase 5), drops its lines and resets frameCounter to 0.
     */
    private void resetDialogs() {
        setPhase(5);
        dialogs.clear();
        frameCounter = 0;
        System.gc();
    }

    /**
     * Reads a script into dialogs, one trimmed non-empty line per entry, and records in
     * frameCounter where the first '4' or 'I' line sits. Returns false for a null or blank path.
     */
    private boolean loadScript(ResourceLoader loader, String scriptPath) {
        frameCounter = 0;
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
        String text = new StringBuffer().append(loader.readText(scriptPath)).append('\r').toString();

        String line;
        int lineStart = 0;
        // Execution restarts at the first line, and the previous script's lines are discarded.
        scriptPos = 0;
        dialogs.clear();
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
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && frameCounter == 0) {
                        // This is an index into dialogs, not a file line number. Because 0 also
                        // means "unset", a '4' or 'I' at index 0 leaves the marker open, and the
                        // next such line takes it.
                        frameCounter = dialogs.size();
                    }

                    dialogs.add(line);
                }
            }
        }

        // If there is no '4' or 'I' line, the marker points one past the last stored line.
        if (frameCounter == 0) {
            frameCounter = dialogs.size();
        }
        phase = 3;
        return true;
    }

    /**
     * name must be known. An unknown name gives index -1, and the array store throws.
     */
    private void setVariable(String name, int value) {
        cooldowns2[findDataIndex(name)] = value;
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
                setMapSize(getIntArgument(s, 1), getIntArgument(s, 2));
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
                // Mode 0 is gold, 1 is loyalty, 2 is experience; any other mode does nothing. For
                // mode 2, argument 2 decides whether a message is shown.
                int mode = getIntArgument(s, 3);
                if (mode == 0) {
                    addGold(getIntArgument(s, 1), getBoolArgument(s, 2));
                    return;
                }
                if (mode == 1) {
                    addLoyalty(getIntArgument(s, 1), getBoolArgument(s, 2));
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
                        Actor unit = (Actor) partyList.get(index);
                        int unitType = unit.roleId;
                        cooldown[unitType] = cooldown[unitType] + exp;
                        // This check runs once per award, so a single large award causes at most
                        // one levelUpUnit call per unit.
                        if (cooldown[unitType] >= getAttackValue(unitType)) {
                            if (!unit.reborn) {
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
                // Chained scripts are looked up in audio first; loadScript falls back to
                // resourceLoader.
                loadScript(audio, getArgument(s, 1));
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
                    numberImage2 = null;
                } else {
                    dayCount = getIntArgument(s, 1);
                    setVariable("time1", 1);
                    // The digit image is loaded once and kept while the timer runs.
                    if (numberImage2 == null) {
                        numberImage2 = resourceLoader.loadImage("/bnum.i");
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
                // target name must exist, or the stores below index varNames with -1 and throw.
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
                            result = left % right;
                            break;
                    }
                    setVariable(GameCanvas.varNames[targetVar], result);
                } else {
                    // With no operator, the right side is copied from a variable when the name is
                    // known and parsed as a literal otherwise.
                    String rhs = expr.substring(eqIndex + 1, expr.length()).trim();
                    if (findDataIndex(rhs) >= 0) {
                        setVariable(GameCanvas.varNames[targetVar], lookupValue(rhs));
                    } else {
                        setVariable(GameCanvas.varNames[targetVar], parseInt(rhs));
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
                        if (((String) dialogs.get(pos)).compareTo("a") == 0) {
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
                showEvent(getIntArgument(s, 1), getIntArgument(s, 2), getIntArgument(s, 3));
                return;

            case 62: // '>'
                player.setDirection(parseDirection(getArgument(s, 1).toLowerCase()));
                // All 16 slots take the same direction as the player.
                for (int index = 0; index < 16; index++) {
                    itemSlots[index][2] = parseDirection(getArgument(s, 1).toLowerCase());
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
                findEntityById(index).classId = (byte) parseDirection(getArgument(s, 2).toLowerCase());
                return;
            }

            case 66: // 'B'
                targetIndex = getIntArgument(s, 1);
                if (!getBoolArgument(s, 4)) {
                    targetIndex = partyList.size() - 1 + targetIndex;
                }
                selectSkill(parseDirection(getArgument(s, 2).toLowerCase()), getIntArgument(s, 3));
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
                busy2 = getBoolArgument(s, 1);
                busy2 = true;
                // Argument 3 forces a fresh lookup by name. Otherwise an existing activeEntityId
                // is reused and argument 2 is not consulted.
                if (getBoolArgument(s, 3)) {
                    activeEntityId = -1;
                }

                if (activeEntityId == -1) {
                    activeEntityId = findSpriteIdByName(getArgument(s, 2));
                }

                // A non-zero variable 117 shows a message before the stage loads.
                if (cooldowns2[117] != 0) {
                    showMessage("\u60A8\u4F7F\u7528\u7684\u662F\u76D7\u7248,\u8BF7\u5230\u5B98\u65B9\u4E0B\u8F7D\u6B63\u7248\u6E38\u620F", 2000);
                }

                loadStage(null);
                return;

            case 69: // 'E'
                restartLevel();
                return;

            case 70: // 'F'
                // finishedFlag records whether the game was paused, and the pause is lifted before
                // the skill runs. The target is fixed at index 0.
                finishedFlag = paused;
                if (finishedFlag) {
                    paused = false;
                }
                targetIndex = 0;
                selectSkill(parseDirection(getArgument(s, 1).toLowerCase()), getIntArgument(s, 2));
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
                giveReward(getIntArgument(s, 1), getBoolArgument(s, 2), getIntArgument(s, 3));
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
                agility2[index] += getIntArgument(s, 7);
                attack3[index] += getIntArgument(s, 8);
                agility[index] += getIntArgument(s, 9);
                hitBonus[index] += getIntArgument(s, 10);
                dodgeBonus[index] += getIntArgument(s, 11);
                // The new rank is copied into "zhuan<index>", which '5' reads when levelling up
                // reborn units.
                setVariable(new StringBuffer().append("zhuan").append(index).toString(), findEntityById(index).rank);
                return;
            }

            case 85: // 'U'
                saveGame(getIntArgument(s, 1), getIntArgument(s, 2));
                return;

            case 86: // 'V'
                restoreItemStats();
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
                removeEntity(findSpriteIdByName(getArgument(s, 1)));
                return;

            case 89: // 'Y'
                targetIndex = findSpriteIdByName(getArgument(s, 1));
                selectSkill(parseDirection(getArgument(s, 2).toLowerCase()), getIntArgument(s, 3));
                return;

            case 91: { // '['
                String varName = getArgument(s, 1);
                if (findDataIndex(varName) == -1) {
                    return;
                }

                // The result lies in 0..n-1, where n is argument 2 (n=6 gives 0 to 5). The
                // remainder is taken before Math.abs, so a negative draw still lands in range. n
                // must not be 0, or the remainder throws. Unknown variable names are ignored.
                cooldowns2[findDataIndex(varName)] = Math.abs(random.nextInt() % getIntArgument(s, 2));
                return;
            }

            case 94: { // '^'
                int id = getIntArgument(s, 1);
                String name = getArgument(s, 2);
                int xPos = getIntArgument(s, 3);
                int yPos = getIntArgument(s, 4);
                int width = getIntArgument(s, 5);
                int height = getIntArgument(s, 6);
                loadFaceImage(getLayerGraphics(id, getIntArgument(s, 7)), name, xPos, yPos, width, height);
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
                setSlotEquipped(getIntArgument(s, 1), getBoolArgument(s, 2));
                return;

            case 101: { // 'e'
                int count = getIntArgument(s, 1);
                // The count values follow from argument 2. A count of 0 gives an empty array; a
                // negative count throws.
                sceneArgs = new int[count];
                for (int i = 0; i < count; i++) {
                    sceneArgs[i] = getIntArgument(s, i + 2);
                }

                return;
            }

            case 102: { // 'f'
                boolean flag = getBoolArgument(s, 1);
                pace = getIntArgument(s, 2);
                encounterChance = getIntArgument(s, 3);
                if (flag) {
                    paused = true;
                } else {
                    paused = false;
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
                                    if (countRoll < 55) {
                                        // The remaining kinds cap the stored stack at 3.
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 178;
                                    } else
                                    if (countRoll < 70) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 173;
                                    } else
                                    if (countRoll < 78) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 174;
                                    } else
                                    if (countRoll < 86) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 175;
                                    } else
                                    if (countRoll < 93) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 176;
                                    } else
                                    if (countRoll < 100) {
                                        if (count > 3) {
                                            gridData[i][1] = 3;
                                        }
                                        gridData[i][0] = 177;
                                    }
                                    prizeNames[i] = new StringBuffer().append(itemNames[gridData[i][0]]).append("*").append(count).toString();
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
                                            gridData[i][0] = 142;
                                            break;
                                    }
                                }
                            }

                        }
                        // Each gridData row is [item id, count], and prizeNames holds the matching
                        // display text.
                        commandMenuA = new ListMenu("\u53EF\u83B7\u5F97\u5956\u54C1\u5217\u8868", prizeNames, 6, 30, 6, 1, 88);
                        commandMenuA.init();
                        commandMenuA.open();
                        return;

                    case 0: // '\0'
                        screenState = 40;
                        animMode = 5;
                        // This is a fixed catalogue of 71 entries mapped to item ids: 0→167,
                        // 1→170, 2-7→173-178, 8-56→100-148, 57-63→226-232, 64-70→234-240. It skips
                        // 233, as the prize roll does.
                        mapNames = new String[71];
                        mapIndexes = new int[71];
                        for (int i = 0; i < 71; i++) {
                            if (i == 0) {
                                mapNames[i] = itemNames[167];
                                mapIndexes[i] = 167;
                            } else if (i == 1) {
                                mapNames[i] = itemNames[170];
                                mapIndexes[i] = 170;
                            } else if (i > 1 && i < 8) {
                                mapNames[i] = itemNames[i + 171];
                                mapIndexes[i] = 171 + i;
                            } else if (i > 7 && i < 57) {
                                mapNames[i] = itemNames[i + 92];
                                mapIndexes[i] = i + 92;
                            } else if (i > 56 && i < 64) {
                                mapNames[i] = itemNames[i + 169];
                                mapIndexes[i] = i + 169;
                            } else {
                                mapNames[i] = itemNames[i + 170];
                                mapIndexes[i] = i + 170;
                            }
                        }

                        commandMenuB = new ListMenu("\u5956\u54C1\u8BF4\u660E\u5217\u8868", mapNames, 5, 30, 6, 1, 88);
                        commandMenuB.init();
                        commandMenuB.open();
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
                    loadScript(audio, new StringBuffer().append("").append(getArgument(s, 2)).toString());
                    setPhase(3);
                } else {
                    setPhase(3);
                    loadScript(audio, new StringBuffer().append("").append(getArgument(s, 3)).toString());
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
                    showStatMenu(getIntArgument(s, 2), getIntArgument(s, 3), getIntArgument(s, 4), getIntArgument(s, 5));
                } else if (getIntArgument(s, 1) == 2) {
                    initRole(0, 6, 17, 17, 1, getArgument(s, 6));
                } else if (getIntArgument(s, 1) == 3) {
                    initRole(7, 15, 0, 2, 2, getArgument(s, 6));
                } else if (getIntArgument(s, 1) == 4) {
                    initRole(0, 0, 0, 0, 3, getArgument(s, 6));
                } else if (getIntArgument(s, 1) == 5) {
                } else {
                    showStatMenuFiltered(getIntArgument(s, 2), getIntArgument(s, 3), getIntArgument(s, 4), getIntArgument(s, 5));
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
                if (player.action == 0) {
                    openMainMenu();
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
                // Argument 13 sets battleRound, between the ice and sand tile types.
                battleRound = getIntArgument(s, 13);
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
                frameOffset = getIntArgument(s, 13);
                dragOffset = getIntArgument(s, 14);
                actionFlag = getIntArgument(s, 15);
                actionCounter = getIntArgument(s, 16);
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
                ((Actor) actorList.get(pos)).classId = (byte) parseDirection(getArgument(s, 2).toLowerCase());
                ((Actor) actorList.get(pos)).order = getIntArgument(s, 3);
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
                        // Every reward first counts the send in stageCount and saves settings.
                        switch (getIntArgument(s, 1)) {
                            case 1: // '\001'
                                stageCount++;
                                saveSettings();
                                hitMessageTimer = 10;
                                // Grants one of pendingItem; option 2 grants four.
                                itemCounts[pendingItem]++;
                                break;

                            case 2: // '\002'
                                stageCount++;
                                saveSettings();
                                hitMessageTimer = 10;
                                itemCounts[pendingItem] += 4;
                                break;

                            case 3: // '\003'
                                stageCount++;
                                saveSettings();
                                hitMessageTimer = 10;
                                // Teaches skill pendingItem to roleIndex.
                                learnSkill((byte) roleIndex, (byte) pendingItem, false);
                                break;

                            case 4: // '\004'
                                stageCount++;
                                saveSettings();
                                // Sets script variable 119 and raises difficulty2 to 2.
                                cooldowns2[119] = 1;
                                difficulty2 = 2;
                                showMessage(messages[5], 2000);
                                break;

                            case 5: { // '\005'
                                stageCount++;
                                saveSettings();
                                restoreItemStats();
                                int unitRole = 0;
                                if (activeEntityId != -1) {
                                    unitRole = ((Actor) actorList.get(activeEntityId)).roleId;
                                }
                                // The map is reset to 7x5 and the level restarted only when the
                                // active entity has role 51. With no active entity, the role
                                // counts as 0.
                                if (unitRole == 51) {
                                    setMapSize(7, 5);
                                    restartLevel();
                                }
                                break;
                            }

                            case 6: // '\006'
                                stageCount++;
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
                                            } else if (countRoll < 55) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 178;
                                            } else if (countRoll < 70) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 173;
                                            } else if (countRoll < 78) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 174;
                                            } else if (countRoll < 86) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 175;
                                            } else if (countRoll < 93) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 176;
                                            } else if (countRoll < 100) {
                                                if (count > 3) {
                                                    gridData[i][1] = 3;
                                                }
                                                gridData[i][0] = 177;
                                            }
                                            prizeNames[i] = new StringBuffer().append(itemNames[gridData[i][0]]).append("*").append(count).toString();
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
                                                    gridData[i][0] = 142;
                                                    break;
                                            }
                                        }
                                    }
                                }
                                commandMenuA = new ListMenu("\u6309\u4EFB\u610F\u952E\u505C\u6B62\u9009\u6846", prizeNames, 6, 30, 6, 1, 88);
                                commandMenuA.init();
                                commandMenuA.open();
                                screenState = 40;
                                break;

                            case 7: { // '\007'
                                stageCount++;
                                saveSettings();
                                // Successful sends are counted in "duanxin" and saved to record 1
                                // before the message appears, so the first success shows different
                                // text from later ones.
                                int smsCount = lookupValue("duanxin");
                                smsCount++;
                                setVariable("duanxin", smsCount);
                                saveToRecord(1, 0);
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

                overlayEnabled = getBoolArgument(s, 3);
                if (overlayEnabled) {
                    frameTick = 0;
                    // A new screen-sized image is created each time the flag is set.
                    overlayImage2 = Image.createImage(screenWidth, screenHeight);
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
}
