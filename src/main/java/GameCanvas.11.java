import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable
{
    static Image[] sceneImages;
    static final String LOAD_TEXT = "\u8bfb\u53d6";
    static final String RECEIVING_TEXT = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
    static int loadProgress;
    static final String[] resourcePaths = {"/b.s", "/a.s"};
    static Image[] mapImages;
    int tileOffsetX;
    int tileOffsetY;
    int tileId;
    int frameCount2;
    byte[][] tileData;

    public int activeSlot = 5;
    public int activeTarget; //当前正在受攻击的人

    public boolean busy2;

    static final String[] BATTLE_COMMANDS = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String MAGIC_DEFENSE_TEXT = "\u9b54\u9632";
    static Image numberImage;
    Image backImage;
    Image backgroundImage;
    String mapImageName;
    static ResourcePack audio;
    static ResourcePack resourceLoader;
    static ResourcePack battlePack;
    static byte cacheSize;
    /**
     * Every cache entry holds a single image row, and the key and image share the same index.
     */
    static String[] cacheKeys = new String[GameCanvas.cacheCapacity];
    static Image[][] cacheImages = new Image[GameCanvas.cacheCapacity][1];
    static int themeColor = 9389824;
    static final byte MENU_ITEM_HEIGHT = 38;
    byte menuCursor;
    byte battlePhase;
    public final int[] offsetX;
    public final int[] offsetY;
    public int turnCount;
    public boolean turnDone;
    public String[] eventMessages;
    Image mapImage;
    static UnitList partyList = new UnitList(3);
    static Unit[] allyUnits;
    static Unit[] enemies;
    public static int cameraX;
    public static int cameraY;
    int columns;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    static boolean actionOne;
    static boolean actionFour;
    static boolean actionTwo;
    static boolean actionThree;
    static boolean busy;
    int activeEntityId;
    static Image numberImage3;
    public static Random random = new Random();
    int tick;
    GameMenu confirmMenu2;
    GameMenu mainMenu;
    GameMenu itemMenu;
    GameMenu bottomMenu;
    GameMenu confirmMenu;
    GameMenu skillMenu;
    public static int[] cooldowns2 = new int[GameCanvas.itemNames.length];
    public int shakeLimit;
    public int shakeCount;
    boolean ready;
    public boolean paused2;
    public boolean[] actedFlags2;
    public boolean[] actedFlags;
    int battleMusicId;
    int backgroundMusicId;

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
                    attackCounts[0]--;

                    // attackCounts[0] holds the number of living enemies. When it hits zero the
                    // battle ends through runState(60), and the queue shift below is skipped.
                    if (attackCounts[0] <= 0)
                    {
                        spawnParticles(Unit.originX + offsetX[attackQueue[0]] + enemies[attackQueue[0]].width / 2, Unit.originY + offsetY[attackQueue[0]] + enemies[attackQueue[0]].height / 2, 40, 20, 1, 1, true);
                        runState(60);
                        return;
                    }

                    spawnParticles(Unit.originX + offsetX[attackQueue[0]] + enemies[attackQueue[0]].width / 2, Unit.originY + offsetY[attackQueue[0]] + enemies[attackQueue[0]].height / 2, 40, 20, 1, 1, true);

                    attackCounts[attackCounts[0] + 1] = -1;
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
                currentHp[allyUnits[actorOrder[0]].slot] -= allyUnits[actorOrder[0]].poisonDamage;
                --allyUnits[actorOrder[0]].poisonTurns;

                if (currentHp[allyUnits[actorOrder[0]].slot] <= 0)
                {
                    // Clamped to zero so the HP shown never goes negative.
                    currentHp[allyUnits[actorOrder[0]].slot] = 0;
                    allyUnits[actorOrder[0]].dead = true;
                    // busy is held around releaseResources, which runs System.gc().
                    busy = true;
                    releaseResources();
                    busy = false;
                    magicSlots[0]--;

                    if (magicSlots[0] <= 0)
                    {
                        runState(60);
                        return;
                    }
                    else
                    {
                        magicSlots[allyUnits[actorOrder[0]].slot + 1] = -1;

                        // Moves each -1 hole one place toward the end. Example: {2, -1, 5} becomes
                        // {2, 5, -1}, so the living entries stay packed after the count in
                        // magicSlots[0].
                        for (int i = 0; i < magicSlots[0] + 1; i++)
                        {
                            if (magicSlots[i] == -1 && i != magicSlots.length)
                            {
                                magicSlots[i] = magicSlots[i + 1];
                                magicSlots[i + 1] = -1;
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < actionCount2; i++)
            {
                actorOrder[i] = actorOrder[i + 1];
            }

            actorOrder[actionCount2] = -1;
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

        int i;
        // Enemy images are released while enemies is still set, since it is cleared further down.
        for(i = 0; i < enemies.length; ++i) {
            releaseImage(enemies[i].imageName);
        }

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
        numberImage3 = null;
        busy2 = false;
        turnCount = 0;
        turnDone = false;
        battlePhase = 0;
        this.paused2 = true;
        skillMenu = null;
        resetLayout();
        confirmMenu = null;
        actorOrder = null;
        attackQueue = null;
        magicSlots = null;
        attackCounts = null;
        actedFlags2 = null;
        eventMessages = null;
        this.actedFlags[2] = this.actedFlags[1] = this.actedFlags[0] = false;
        actionCount2 = -1;
        attackCount = -1;
        selectedIndex = -1;
        actorIndex = -1;
        mode = 0;
        enemies = null;
        allyUnits = null;
        System.gc();
        playBackgroundMusic(backgroundMusicId);
        // The map image comes back from the audio pack if it was dropped.
        if (this.mapImage == null) {
            this.mapImage = audio.getImage(mapImageName);
        }
        pauseEntities();
        loadMapHeader();
        busy = false;
        System.out.println("runtimes6" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
    }

    public void resetUnitStates() {
        int count = 0;

        // Every party member is revived with at least 1 HP. HP that is already positive is kept.
        for(int i = 0; i < partyList.size(); ++i) {
            ((Unit)partyList.get(i)).dead = false;
            int slot = ((Unit)partyList.get(i)).slot;
            if(currentHp[slot] <= 0) {
                currentHp[slot] = 1;
            }
        }

    }

    public void restartLevel() {
        removeEntity(activeEntityId);
    }

    public void updateUnitState(Unit unit) {
        switch(unit.state) {
            case 1:
                // Only one direction is taken per tick, checked in this order. With no action set,
                // the unit goes back to state 0.
                if (actionOne) {
                    movePlayer(3);
                } else if (actionFour) {
                    movePlayer(1);

                    if (cooldowns2[117] > 0) {
                        cooldowns2[117]--;
                        // While cooldowns2[117] is above zero, each move in direction 1 or 2
                        // counts it down and has a 1 in 100 chance to play a sound.
                        if (Math.abs(random.nextInt()) % 100 == 0) {
                            playSound(resourceLoader, resourcePaths[1]);
                        }
                    }

                } else if (actionTwo) {
                    movePlayer(2);

                    if (cooldowns2[117] > 0) {
                        cooldowns2[117]--;
                        if (Math.abs(random.nextInt()) % 100 == 0) {
                            playSound(resourceLoader, resourcePaths[1]);
                        }
                    }
                } else if (actionThree) {
                    movePlayer(4);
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
                        unit.setDirection(3);
                    } else if (unit.step % 4 == 2) {
                        unit.setDirection(2);
                    } else if (unit.step % 4 == 3) {
                        unit.setDirection(4);
                    } else if (unit.step % 4 == 0) {
                        unit.setDirection(1);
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
                        unit.setDirection(3);
                    } else if (unit.step % 4 == 1) {
                        unit.setDirection(2);
                    } else if (unit.step % 4 == 2) {
                        unit.setDirection(4);
                    } else if (unit.step % 4 == 3) {
                        unit.setDirection(1);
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
        switch(unit.slot) {
            case 1:
            case 2:
                if(unit.state == 5) {
                    // Unlike updateUnitState, the test here is > 0, so a zero timer ends the spin
                    // at once.
                    if(unit.timer > 0) {
                        --unit.timer;
                        unit.step += 3;
                        if(unit.step % 4 == 0) {
                            unit.setDirection(3);
                        } else if(unit.step % 4 == 1) {
                            unit.setDirection(2);
                        } else if(unit.step % 4 == 2) {
                            unit.setDirection(4);
                        } else if(unit.step % 4 == 3) {
                            unit.setDirection(1);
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
                            unit.setDirection(3);
                        } else if(unit.step % 4 == 1) {
                            unit.setDirection(2);
                        } else if(unit.step % 4 == 2) {
                            unit.setDirection(4);
                        } else if(unit.step % 4 == 3) {
                            unit.setDirection(1);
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
            byte nextY = (byte)(random.nextInt() % 2);
            shakeY = nextY;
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
                        // Ids start at 1, and 0 means an empty cell. Example: with frameCount2 =
                        // 8, tileId 10 reads the sheet cell at column 1, row 1, i.e. source (16,
                        // 16). Anchor 20 is TOP | LEFT.
                        graphics.drawRegion(mapImage, (tileId - 1) % frameCount2 << 4, (tileId - 1) / frameCount2 << 4, tileWidth, tileHeight, 0, (col << 4) + cameraX + shakeX, (row << 4) + cameraY + shakeY, 20);
                    }
                }
            }
        }

    }

    static int ITEM_LIMIT = 256;
    static int[] currentHp = new int[3];


    public int[] actorOrder;
    public int[] attackQueue,magicSlots;
    public int[]  attackCounts;
    public int actionCount2,attackCount,selectedIndex,actorIndex;
    public byte mode;
    public static SoundPlayer gameSystem;
}
