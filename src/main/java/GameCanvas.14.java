import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Play screen that runs player movement on the tile map, terrain and actor collision, map-tile
 * scripts and random encounters.
 */
public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, TitledCallback {

    static final String label = "读取";
    static final byte kindDefault = 2;
    Menu gameMenu;
    long startTime;
    long now;
    String currentLabel;
    String statusText;
    String fallbackLabel;
    String resourcePath = "/c.s";
    byte mode2;
    int pendingTicks;
    byte[][] tileData;
    byte[][] frameData;
    /**
     * Movement history of 16 entries, newest at index 0; each row holds posX, posY, direction and
     * moveMode after a player step.
     */
    int[][] itemSlots = new int[16][4];
    static int[] maxHp = new int[3];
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
    public static byte digitZero = 48;
    static byte[] scratchBytes;
    static final String[] colorLabels = {"\u900f\u660e\uff1a", "\u7ea2\uff1a", "\u7eff\uff1a", "\u84dd\uff1a",
            "\u97f3\u91cf\uff1a", "\u6062\u590d\u9ed8\u8ba4\u503c"};
    static final String[] battleCommands = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String[] toggleLabels = {"\u5f00", "\u5173"};
    static final String specialLabel = "\u7279\u5c5e";
    Image cachedImage;
    String messageText;
    static Channel audio;
    static Channel resourceLoader;
    static final byte code18 = 18;
    static final byte code38 = 38;
    static final byte code39 = 39;
    byte subState;
    boolean inBattle;
    static final byte code61 = 61;
    static int statusTimer;
    public int cursorPos;
    public static int globalIndex;
    public int cursorTop;
    public boolean paused;
    static Unit player;
    /**
     * Shared by every instance; the actor at index 0 is always collision-checked, even when its
     * ignoreCollision is set.
     */
    static ObjectList actorList = new ObjectList(120);
    static ObjectList trainMembers = new ObjectList(3);
    static Unit[] allyUnits;
    String[] mapNames2;
    byte[] mapBytes;
    int columns;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int activeEntityId;
    int cursorIndex;
    boolean blockedFlag;
    int lastTile;
    int spawnX;
    int spawnY;
    public static Random random = new Random();
    Menu cheatMenu;
    byte encounterCount;
    public static int phase;
    public int stepCount;
    public static byte[] barValues = new byte[4];
    public int pace;
    public int encounterChance;
    public int stepCount2;
    public boolean wasMoved;

    /**
     * listType 0 searches trainMembers and any other value searches actorList. Returns the index
     * of the first unit with this spriteId, or -1 if none matches.
     */
    public int indexOfSprite(int spriteId, int listType) {
        int result = -1;
        ObjectList v = GameCanvas.actorList;

        if (listType == 0) {
            v = GameCanvas.trainMembers;
        }
        for (int i = 0; i < v.size(); i++) {
            if (spriteId == ((Unit) v.get(i)).spriteId) {
                return i;
            }
        }

        return result;
    }

    /**
     * Returns the entityId, not the list index, of the first actor whose name matches exactly; -1
     * when none does.
     */
    public int findSpriteIdByName(String name) {
        int result = -1;

        for (int i = 0; i < actorList.size(); i++) {
            if (name.compareTo(((Unit) actorList.get(i)).name) == 0) {
                return ((Unit) actorList.get(i)).entityId;
            }
        }

        return result;
    }

    /**
     * index must lie within actorList or get() fails.
     */
    public String spriteNameAt(int index) {
        return ((Unit) actorList.get(index)).name;
    }

    //移动功能
    public void movePlayer(int direction) {
        GameCanvas.player.setDirection(direction);
        int tileIndex = tileIndex(GameCanvas.player.posX + GameCanvas.player.boxOffsetX + GameCanvas.player.boxWidth / 2, GameCanvas.player.posY + GameCanvas.player.boxOffsetY + GameCanvas.player.boxHeight / 2);
        int tileIndex2 = findTileIndex(tileIndex);

        // The script for a map tile fires only once on entering that tile, because lastTile blocks
        // repeats while standing on it. It fires only in phase 5, and for a noClip player only
        // when the tile is not walkable. Firing moves the game to phase 3 and restarts the
        // encounter step count.
        if ((tileIndex2 != -1) && (lastTile != tileIndex) && (phase == 5) && ((!GameCanvas.player.noClip) || ((GameCanvas.player.noClip) && (!isWalkable(tileIndex))))) {
            stepCount2 = 0;
            loadResource(audio, new StringBuffer().append("/").append(mapNames2[tileIndex2]).toString());
            phase = 3;
        }
        lastTile = tileIndex;
        GameCanvas.player.lastInput = direction;
        int entityId = -1;
        stepCount = 0;

        // Only sprite ids 0 to 2 count steps, and only when not in noClip.
        if (((GameCanvas.player.spriteId == 0) || (GameCanvas.player.spriteId == 1) || (GameCanvas.player.spriteId == 2)) && (!GameCanvas.player.noClip)) {
            GameCanvas.player.stepCounter++;
        }
        // On a terrain block, nudgeAroundObstacle may slide the player sideways. entityId stays -1
        // unless activeEntityId was set nonzero during the move attempt.
        if (trySpriteMove(GameCanvas.player)) {
            scrollByDirection(GameCanvas.player.direction);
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
        for (int i = itemSlots.length - 1; i > 0; i--) {
            itemSlots[i][0] = itemSlots[(i - 1)][0];
            itemSlots[i][1] = itemSlots[(i - 1)][1];
            itemSlots[i][2] = itemSlots[(i - 1)][2];
            itemSlots[i][3] = itemSlots[(i - 1)][3];
        }
        itemSlots[0][0] = GameCanvas.player.posX;
        itemSlots[0][1] = GameCanvas.player.posY;
        itemSlots[0][2] = GameCanvas.player.direction;
        itemSlots[0][3] = GameCanvas.player.moveMode;
        stepCount2++;

        // Encounters roll only after more than pace*3 steps on a free move: not blocked by an
        // actor, not restricted, not noClip, and moveMode 0. For example, pace 5 needs at least 16
        // steps.
        if ((paused) && (stepCount2 > pace * 3) && (activeEntityId == -1) && (!GameCanvas.player.restrictedMove) && (!GameCanvas.player.noClip) && (GameCanvas.player.moveMode == 0)) {
            // The roll is 0..99, so encounterChance 30 gives about a 30% chance per step once
            // eligible.
            if (encounterChance > Math.abs(random.nextInt() % 100)) {
                loadStage(null);
            } else {
                // A failed roll takes back part of the step count, and that part shrinks as
                // encounterCount grows. For example, stepCount2 40 with encounterCount 2 loses
                // 40*3/4/2 = 15 and drops to 25. encounterCount must be nonzero here, or the
                // integer division throws.
                stepCount2 -= stepCount2 * 3 / 4 / encounterCount;
                encounterCount = (byte) (encounterCount + 1);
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
            // The values held in frameOffset, dragOffset, actionFlag and actionCounter are matched
            // as tile codes alongside the road codes.
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == frameOffset) || (mapBytes[((tileIndex << 1) + 4)] == dragOffset) || (mapBytes[((tileIndex << 1) + 4)] == actionFlag) || (mapBytes[((tileIndex << 1) + 4)] == actionCounter)) {
                return blockCount - 1;
            }
        } else if (GameCanvas.player.moveMode == 1) {
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == frameOffset) || (mapBytes[((tileIndex << 1) + 4)] == dragOffset) || (mapBytes[((tileIndex << 1) + 4)] == actionFlag) || (mapBytes[((tileIndex << 1) + 4)] == actionCounter)) {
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
            loadResource(resourceLoader, resourcePath);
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
        int tileTopY = GameCanvas.player.posY + GameCanvas.player.boxOffsetY;
        int midTileX = tileLeftX + (GameCanvas.player.boxWidth >> 1);
        int midTileY = tileTopY + (GameCanvas.player.boxHeight >> 1);
        int tileRightX = tileLeftX + GameCanvas.player.boxWidth;
        int tileBottomY = tileTopY + GameCanvas.player.boxHeight;

        switch (dir) {
            case 1:
                if (isWalkable(tileIndex(midTileX, tileBottomY + (GameCanvas.player.speed << 1)))) {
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
                } else if ((isWalkable(tileIndex(midTileX + GameCanvas.player.speed, tileBottomY + (GameCanvas.player.speed << 1)))) && (isWalkable(tileIndex(midTileX + GameCanvas.player.speed, tileBottomY)))) {
                    scrollByDirection(2);
                } else if ((isWalkable(tileIndex(midTileX - GameCanvas.player.speed, tileBottomY + (GameCanvas.player.speed << 1)))) && (isWalkable(tileIndex(midTileX - GameCanvas.player.speed, tileBottomY)))) {
                    scrollByDirection(4);
                }
                break;
            case 2:
                if (isWalkable(tileIndex(tileLeftX - GameCanvas.player.speed, midTileY))) {
                    // Uses the top of the row above the centre row. For example, tileHeight 16 and
                    // midTileY 40 give 16.
                    int topExact = (midTileY / tileHeight - 1) * tileHeight;
                    int dy = GameCanvas.player.posY - topExact;
                    if (dy < 0) {
                        scrollByDirection(3);
                    } else {
                        scrollByDirection(1);
                    }
                } else if ((isWalkable(tileIndex(tileLeftX - GameCanvas.player.speed, midTileY + GameCanvas.player.speed))) && (isWalkable(tileIndex(tileLeftX, midTileY + GameCanvas.player.speed)))) {
                    scrollByDirection(3);
                } else if ((isWalkable(tileIndex(tileLeftX - GameCanvas.player.speed, midTileY - GameCanvas.player.speed))) && (isWalkable(tileIndex(tileLeftX, midTileY - GameCanvas.player.speed)))) {
                    scrollByDirection(1);
                }
                break;
            case 3:
                if (isWalkable(tileIndex(midTileX, tileTopY - GameCanvas.player.speed))) {
                    int leftExact = midTileX / tileWidth * tileWidth;
                    int dx = GameCanvas.player.posX + GameCanvas.player.boxOffsetX - leftExact;
                    if (dx < 0) {
                        scrollByDirection(2);
                    } else {
                        scrollByDirection(4);
                    }
                } else if ((isWalkable(tileIndex(midTileX + GameCanvas.player.speed, tileTopY - GameCanvas.player.speed))) && (isWalkable(tileIndex(midTileX + GameCanvas.player.speed, tileTopY)))) {
                    scrollByDirection(2);
                } else if ((isWalkable(tileIndex(midTileX - GameCanvas.player.speed, tileTopY - GameCanvas.player.speed))) && (isWalkable(tileIndex(midTileX - GameCanvas.player.speed, tileTopY)))) {
                    scrollByDirection(4);
                }
                break;
            case 4:
                if (isWalkable(tileIndex(tileRightX + GameCanvas.player.speed, midTileY))) {
                    int topExact = (midTileY / tileHeight - 1) * tileHeight;
                    int dy = GameCanvas.player.posY - topExact;
                    if (dy < 0) {
                        scrollByDirection(3);
                    } else {
                        scrollByDirection(1);
                    }
                } else if ((isWalkable(tileIndex(tileRightX + GameCanvas.player.speed, midTileY + GameCanvas.player.speed))) && (isWalkable(tileIndex(tileRightX, midTileY + GameCanvas.player.speed)))) {
                    scrollByDirection(3);
                } else if ((isWalkable(tileIndex(tileRightX + GameCanvas.player.speed, midTileY - GameCanvas.player.speed))) && (isWalkable(tileIndex(tileRightX, midTileY - GameCanvas.player.speed)))) {
                    scrollByDirection(1);
                }
                break;
        }
    }


    //协助移动系统
    public boolean isTilePassable(int tileIndex) {
        if (GameCanvas.player.restrictedMove) {
            if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeHazardB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeWaterA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeWaterB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeWaterC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeWaterD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == frameOffset) || (mapBytes[((tileIndex << 1) + 4)] == dragOffset) || (mapBytes[((tileIndex << 1) + 4)] == actionFlag) || (mapBytes[((tileIndex << 1) + 4)] == actionCounter) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeIceA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeIceB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeIceC) || (mapBytes[((tileIndex << 1) + 4)] == battleRound) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSandE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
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
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == frameOffset) || (mapBytes[((tileIndex << 1) + 4)] == dragOffset) || (mapBytes[((tileIndex << 1) + 4)] == actionFlag) || (mapBytes[((tileIndex << 1) + 4)] == actionCounter)) {
                    return true;
                }
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
                    return true;
                }
                return false;
            }
            if (GameCanvas.player.moveMode == 1) {
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == frameOffset) || (mapBytes[((tileIndex << 1) + 4)] == dragOffset) || (mapBytes[((tileIndex << 1) + 4)] == actionFlag) || (mapBytes[((tileIndex << 1) + 4)] == actionCounter)) {
                    return true;
                }
                if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
                    return false;
                }
                return true;
            }
        } else if ((mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeBlockD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeSolidA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassD) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassE) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassF) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassG) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeGrassH) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeRoadD) || (mapBytes[((tileIndex << 1) + 4)] == frameOffset) || (mapBytes[((tileIndex << 1) + 4)] == dragOffset) || (mapBytes[((tileIndex << 1) + 4)] == actionFlag) || (mapBytes[((tileIndex << 1) + 4)] == actionCounter) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairA) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairB) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairC) || (mapBytes[((tileIndex << 1) + 4)] == tileTypeStairD)) {
            return false;
        }
        return true;
    }

    //单位移动系统
    public boolean trySpriteMove(Unit sprite) {
        if (sprite.entityId == 0) {
            cursorIndex = -1;
        }
        // Cleared each try so that nudgeAroundObstacle only reacts to the terrain result of this
        // attempt.
        blockedFlag = false;
        int checkX = sprite.posX + sprite.boxOffsetX;
        int checkY = sprite.posY + sprite.boxOffsetY;
        int viewX = sprite.posX;
        int viewY = sprite.posY;

        switch (sprite.direction) {
            case 1:
                if (sprite.entityId == 0) {
                    checkY -= sprite.speed;
                    viewY -= sprite.speed;
                } else {
                    checkY += sprite.speed;
                    viewY += sprite.speed;
                }
                break;
            case 2:
                if (sprite.entityId == 0) {
                    checkX += sprite.speed;
                    viewX += sprite.speed;
                } else {
                    checkX -= sprite.speed;
                    viewX -= sprite.speed;
                }
                break;
            case 3:
                if (sprite.entityId == 0) {
                    checkY += sprite.speed;
                    viewY += sprite.speed;
                } else {
                    checkY -= sprite.speed;
                    viewY -= sprite.speed;
                }
                break;
            case 4:
                if (sprite.entityId == 0) {
                    checkX -= sprite.speed;
                    viewX -= sprite.speed;
                } else {
                    checkX += sprite.speed;
                    viewX += sprite.speed;
                }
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
            // corners, then the centre. For the player, cursorIndex keeps the last tile probed,
            // which is the blocking tile when the move fails.
            occupiedTiles = tileIndex(checkX + (sprite.boxWidth >> 1), checkY);
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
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
            occupiedTiles = tileIndex(checkX + (sprite.boxWidth >> 1), checkY + sprite.boxHeight);
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndex(checkX, checkY + (sprite.boxHeight >> 1));
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndex(checkX + sprite.boxWidth, checkY + (sprite.boxHeight >> 1));
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndex(checkX, checkY);
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndex(checkX + sprite.boxWidth, checkY);
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndex(checkX + sprite.boxWidth, checkY + sprite.boxHeight);
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndex(checkX, checkY + sprite.boxHeight);
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
            }
            if (!isWalkable(occupiedTiles)) {
                blockedFlag = true;
                return false;
            }
            if (extraBlocks > 0) {
                extraBlocks = adjustBlockCount(occupiedTiles, extraBlocks);
            }
            occupiedTiles = tileIndex(checkX + (sprite.boxWidth >> 1), checkY + (sprite.boxHeight >> 1));
            if (sprite.entityId == 0) {
                cursorIndex = occupiedTiles;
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
                sprite.changeState(1);
            }
            boolean canMove = true;

            for (int i = 0; i < actorList.size(); i++) {
                Unit withSprite = (Unit) actorList.get(i);

                // Actors marked ignoreCollision are skipped, except the one at index 0.
                if ((!withSprite.ignoreCollision) || (i <= 0)) {
                    if (!withSprite.equals(sprite)) {
                        if (collidesWithView((Unit) actorList.get(i))) {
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
                                        loadResource(audio, sprite.triggerPath);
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
                                            loadResource(audio, findEntityById(activeEntityId).triggerPath);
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
}
