import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {
    Menu statusMenu;
    long timeStamp;
    String listTitle;
    int secondNoticeTimer;
    int firstNoticeTimer;
    static int globalIndex;
    Menu listMenu;
    static final String[] resourcePaths = {"/b.s", "/a.s"};
    byte[][] tileData;
    public int scrollY2;
    int deltaStat1;
    int deltaStat2;
    int deltaStat3;
    int deltaStat4;
    int deltaStat6;
    int deltaStat5;
    int deltaStat7;
    int deltaStat8;
    int deltaStat9;
    String[] categoryItemNames;
    int gold;
    public int activeIndex = 0;
    static int selectedCategory;
    static int selectedSubIndex;
    byte itemCount;
    byte listScroll;
    byte selectedItem;
    static int[][] itemCounts;
    static int[] menuItemIds;
    int[][] equipDescIndex;
    /**
     * One row per party member (3), one column per entry of equipSlotNames (7).
     */
    static String[][] equippedNames = new String[3][7];
    String[] rankTitles = {"\u65e0", "\u730e\u4eba", "\u9ad8\u7ea7\u730e\u4eba", "\u4f20\u8bf4"};
    int[] experience = new int[3];
    int[] strength = new int[3];
    int[] rank = new int[3];
    int[] level = new int[3];
    static int[] hp = new int[3];
    static int[] maxHp = new int[3];
    static int[] mp = new int[3];
    static int[] maxMp = new int[3];
    static int[] attack = new int[3];
    int[] defense = new int[3];
    int[] magicDefense = new int[3];
    public int[] luck = new int[3];
    public int[] evasion = new int[3];
    public int[] magic = new int[3];
    public int[] agility = new int[3];
    public int actorIndex2;
    public int battleTarget;
    public int dayCount = -1;
    public int hourCount = 0;
    public boolean running;
    ImageCache messageBox;
    ImageCache bottomLayer;
    public boolean cacheEnabled;
    public int keyCombo = 1;
    static final String[] equipSlotNames = {"\u6b66\u5668", "\u5934\u76d4", "\u80f8\u7532", "\u62a4\u624b", "\u9774\u5b50",
            "\u9879\u94fe", "\u6212\u6307"};
    static final String[] yesNoNames = {"\u5426", "\u662f"};
    static final String[] actionLabels = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String NO_ITEMS_TEXT = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
    static final String EXCLUSIVE_TEXT = "\u7279\u5c5e";
    static byte screenState;
    public static int frameDelay;
    static Image numberImage2;
    static Image numberImage;
    static Image adImage;
    Image bgImage;
    Image backgroundImage2;
    Image background3;
    Image background2;
    Image backgroundImage;
    Image[] labelImages;
    Image[][] frameImages;
    int frameCount;
    static ResourceLoader resourceLoader;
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
    byte subState;
    byte menuMode;
    boolean inBattle;
    Image background;
    Image[] bannerFrames;
    public final int[] slotX;
    public final int[] slotY;
    /**
     * Maps banner i to its current position in the 15-slot ring used by the command bar.
     */
    public final int[] slotOrder;
    int moveCooldown;
    public int cursor;
    public boolean confirming;
    public int animTick;
    public int commandIndex;
    public ObjectList animQueue;
    public boolean battleMode;
    public byte[][] skillSlots;
    static Unit player;
    static ObjectList actorList = new ObjectList(120);
    static ObjectList partyList = new ObjectList(3);
    public static int cameraX;
    public static int cameraY;
    int tileWidth;
    int tileHeight;
    int frameTick;
    public static Random random = new Random();
    int tickCounter;
    public static String[] itemDescriptions;
    public static String[] skillDescriptions;
    boolean flagFight;
    boolean flagMove;
    int flashTimer;
    Menu dialogMenu;
    Menu helpMenu;
    Menu waitMenu;
    Menu popupMenu;
    Menu actionMenu;
    Menu dialogMenu2;
    Menu messageMenu;
    Menu commandMenu;
    Menu itemMenu;
    Menu skillMenu;
    Menu optionMenu;
    Menu loadMenu;
    Menu dialogPanel;
    Menu sceneMenu;
    Menu sceneInfoMenu;
    Menu shopMenu;
    static String[] dialogLines;
    String pendingName;
    boolean nameHidden;
    int blinkCounter2;
    int limitTime;
    int elapsedTime;
    int firstLineIndex;
    boolean clearBackground;
    static String[] skillNames;
    String overlayText;
    private static int progress;
    private static ObjectList progressList;
    /**
     * Sized from flagTable so each flag has a matching entry.
     */
    public static int[] cooldowns2 = new int[GameCanvas.flagTable.length];
    public int selectedIndex;
    public byte animState;
    public boolean hasMessage;
    public int lineIndex;
    public int drawDelay;
    public String[] storyLines;
    public int[] bonusSlots;
    public Image overlayImage2;
    public int lineChunk;
    public int charOffset;
    public int messageCount;
    public int scrollLine;
    public int frameCounter;
    public int effectMode;
    public int effectCount;
    public Image[] animFrames;
    public static byte[] keyBuffer = new byte[4];
    public boolean waiting;
    public int blinkCounter;
    public byte actionType;
    public byte animMode;
    public int[] mapIndexes;
    Menu commandMenuA;
    Menu commandMenuB;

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
                        animQueue.add(fp);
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
                        animQueue.add(fri);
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
                                if (numberImage2 == null) {
                                    numberImage2 = resourceLoader.loadImage("/bnum.i");
                                }
                                // Clock text. dayCount 5 and hourCount 73 give "05/07/3" followed
                                // by a random digit. hourCount 123 gives "05/12/3" followed by a
                                // random digit. The last digit changes on every paint.
                                drawNumberText(g, numberImage2, ds + dayCount + "/" + ms + (hourCount / 10) + "/" + (hourCount % 10) + Math.abs(random.nextInt() % 10), screenWidth / 2 - 36, 30, 9, 0);
                            }

                            // order actors by depth so that nearer ones are drawn last
                            int[] elements = new int[actorList.size()];
                            int[] index = new int[actorList.size()];

                            for (int j = 0; j < elements.length; j++) {
                                // The sort key is the actor's bottom edge plus its depth bias.
                                // Actors lower on screen, or with a larger depth, sort later and
                                // so are drawn on top.
                                elements[j] = ((Unit) actorList.get(j)).posY + ((Unit) actorList.get(j)).height + ((Unit) actorList.get(j)).depth;
                                index[j] = j;
                            }
                            int msa = 0;
                            int temp2 = 0;
                            // This is a selection sort on the keys, ascending. index[] is swapped
                            // in step with elements[] so each key still points back to its actor.
                            // It is O(n²) in the actor count. It is not stable, so actors with
                            // equal keys may swap draw order between frames. px is reused here as
                            // the position of the minimum.
                            for (int j = 0; j < actorList.size() - 1; j++) {
                                msa = elements[j];
                                temp2 = index[j];
                                px = j;
                                for (int k = j + 1; k < actorList.size(); k++) {
                                    if (elements[k] < msa) {
                                        msa = elements[k];
                                        temp2 = index[k];
                                        px = k;
                                    }
                                }
                                elements[px] = elements[j];
                                elements[j] = msa;
                                index[px] = index[j];
                                index[j] = temp2;
                            }

                            // An actorIndex2 of 0 or more shows only that entity's card in place
                            // of all actors.
                            if (actorIndex2 > -1) {
                                findEntityById(actorIndex2).drawCard(g, backgroundImage, true, 9, 40);
                            } else {
                                for (int i2 = 0; i2 < index.length; i2++) {
                                    Unit obj = (Unit) actorList.get(index[i2]);

                                    // 地图中该对象若不可见,将略过其渲染行为
                                    if (!obj.visible) {
                                        continue;
                                    }

                                    // Only actors that overlap the view get their animation
                                    // advanced. Off-screen actors keep their frame until they come
                                    // back into view.
                                    if (collidesWithView(obj)) {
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
                                int cx = player.x + player.width / 2 - 32;
                                int cy = player.y + player.height / 2 - 32;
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
                            ((ImageCache) animQueue.get(i)).draw(g);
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
                    int y2 = 0;
                    if (subState != 19) {
                        // subState 19 leaves out the full-screen window so the scene behind stays
                        // visible.
                        drawWindow(g, x, y2, screenWidth, screenHeight, true);
                    }
                    if (screenState == 16) {
                        actionMenu.draw(g);
                    } else if (subState != 19) {
                        drawWindow(g, x + 3, y2 + 176, screenWidth - 6, 28, true);
                    }
                    if (screenState != 23 && screenState != 22 && screenState != 24 && screenState != 25 && screenState != 40) {
                        // Party portraits sit 18 px apart. The active one gets a frame 2 px larger
                        // on each side.
                        for (int i = 0; i < frameImages[1].length; i++) {
                            if (i == activeIndex) {
                                drawWindow(g, x + 7 + i * 18 - 2, y2 + 7 - 2, frameImages[1][i].getWidth() + 4, frameImages[1][i].getHeight() + 4, false);
                            }
                            drawImageAt(g, frameImages[1][i], x + 7 + i * 18, y2 + 7);
                        }
                        drawColoredText(g, ((Unit) partyList.get(activeIndex)).name, x + 70, y2 + 7, colorBlack, colorHighlight);
                    }
                    if (screenState == 16) {
                        drawWindow(g, x + 2, y2 + 25, screenWidth - 4, y2 - 6 + 156, true);
                        int memberIndex = ((Unit) partyList.get(activeIndex)).partyIndex;
                        // Each stat label is cut from the one strip labelImages[2] through a 27x13
                        // clip. The image is shifted up so the wanted 13-px row falls inside the
                        // clip. For example, clip y2+70 with image y2+70 shows rows 0..12. Clip
                        // y2+90 with image y2+77 shows rows 13..25, and clip y2+110 with image
                        // y2+84 shows rows 26..38.
                        g.setClip(x + 7, y2 + 70, 27, 13);
                        drawImageAt(g, labelImages[2], x + 7, y2 + 70);
                        g.setClip(x + 7, y2 + 90, 27, 13);
                        drawImageAt(g, labelImages[2], x + 7, y2 + 77);
                        g.setClip(x + 7, y2 + 110, 27, 13);
                        drawImageAt(g, labelImages[2], x + 7, y2 + 84);
                        g.setClip(x + 7, y2 + 130, 27, 13);
                        drawImageAt(g, labelImages[2], x + 7, y2 + 91);
                        g.setClip(x + 7, y2 + 150, 27, 13);
                        drawImageAt(g, labelImages[2], x + 7, y2 + 98);
                        g.setClip(x + 7, y2 + 50, 27, 13);
                        drawImageAt(g, labelImages[2], x + 7, y2 + 30 - 45);
                        g.setClip(x + 7, y2 + 30, 27, 13);
                        drawImageAt(g, labelImages[2], x + 7, y2 + 30 - 78);
                        g.setClip(x + (screenWidth >> 1) + 7, y2 + 30, 27, 13);
                        drawImageAt(g, labelImages[2], x + (screenWidth >> 1) + 7, y2 + 30 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, y2 + 50, 27, 13);
                        drawImageAt(g, labelImages[2], x + (screenWidth >> 1) + 7, y2 + 37 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, y2 + 70, 27, 13);
                        drawImageAt(g, labelImages[2], x + (screenWidth >> 1) + 7, y2 + 44 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, y2 + 90, 27, 13);
                        drawImageAt(g, labelImages[2], x + (screenWidth >> 1) + 7, y2 + 51 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, y2 + 110, 27, 13);
                        drawImageAt(g, labelImages[2], x + (screenWidth >> 1) + 7, y2 + 58 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, y2 + 130, 27, 13);
                        drawImageAt(g, labelImages[2], x + (screenWidth >> 1) + 7, y2 + 65 - 91);
                        g.setClip(x + (screenWidth >> 1) + 7, y2 + 150, 27, 13);
                        drawImageAt(g, labelImages[2], x + (screenWidth >> 1) + 7, y2 + 72 - 91);
                        // Restores the full-screen clip so later drawing is not cut to the last
                        // label.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The rank value indexes rankTitles, so it must stay in 0..3.
                        drawColoredText(g, rankTitles[rank[memberIndex]], x + 40, y2 + 30 - 2, 0, colorHighlight);
                        drawNumberText(g, numberImage, gold + "", x + 40, y2 + 33 + 20, 6, 0);
                        drawNumberText(g, numberImage, level[memberIndex] + "", x + 40, y2 + 33 + 40, 6, 0);
                        drawNumberText(g, numberImage, experience[memberIndex] + "/" + expToNextLevel(memberIndex), x + 40, y2 + 33 + 60, 6, 0);
                        drawNumberText(g, numberImage, hp[memberIndex] + "/" + maxHp[memberIndex], x + 40, y2 + 33 + 80, 6, 0);
                        drawNumberText(g, numberImage, mp[memberIndex] + "/" + maxMp[memberIndex], x + 40, y2 + 33 + 100, 6, 0);
                        drawNumberText(g, numberImage, attack[memberIndex] + "", x + 40, y2 + 33 + 120, 6, 0);
                        drawNumberText(g, numberImage, strength[memberIndex] + "", x + (screenWidth >> 1) + 40, y2 + 33, 6, 0);
                        drawNumberText(g, numberImage, defense[memberIndex] + "", x + (screenWidth >> 1) + 40, y2 + 33 + 20, 6, 0);
                        drawNumberText(g, numberImage, magic[memberIndex] + "", x + (screenWidth >> 1) + 40, y2 + 33 + 40, 6, 0);
                        drawNumberText(g, numberImage, magicDefense[memberIndex] + "", x + (screenWidth >> 1) + 40, y2 + 33 + 60, 6, 0);
                        drawNumberText(g, numberImage, agility[memberIndex] + "", x + (screenWidth >> 1) + 40, y2 + 33 + 80, 6, 0);
                        drawNumberText(g, numberImage, luck[memberIndex] + "", x + (screenWidth >> 1) + 40, y2 + 33 + 100, 6, 0);
                        drawNumberText(g, numberImage, evasion[memberIndex] + "", x + (screenWidth >> 1) + 40, y2 + 33 + 120, 6, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (screenState == 20 || screenState == 21) {
                        drawWindow(g, x + 2, y2 + 25, screenWidth >> 1, y2 - 6 + 156, true);
                        drawWindow(g, x + (screenWidth >> 1) + 2, y2 + 25, (screenWidth >> 1) - 4, y2 - 6 + 156, true);
                        int memberIndex = ((Unit) partyList.get(activeIndex)).partyIndex;
                        if (screenState == 20) {
                            drawWindow(g, x + 2, y2 + 25, screenWidth >> 1, y2 - 6 + 156, true);
                            // The highlight is drawn only when frameTick % 3 == 0, so it blinks.
                            // Rows are 20 px apart.
                            if (frameTick % 3 == 0) {
                                drawWindow(g, x + 5, y2 + 26 + 20 * selectedCategory, (screenWidth >> 1) - 8, 25, true);
                            }
                            for (int i = 0; i < equipSlotNames.length; i++) {
                                drawColoredText(g, equipSlotNames[i], x + 6, y2 + 30 + i * 20, colorBlack, colorWhite);
                                if (equippedNames[memberIndex][i] == null) {
                                    drawColoredText(g, "\u7a7a", x + 15 + equipSlotNames[i].length() * 20, y2 + 30 + i * 20, colorBlack, colorWhite);
                                } else {
                                    int color = GameCanvas.colorGreen;
                                    // Equipped names are nudged by 4 px per character of
                                    // difference from 5. A 3-character name gets pad 2, so it
                                    // moves 8 px.
                                    int pad = Math.abs(equippedNames[memberIndex][i].length() - 5);
                                    drawColoredText(g, equippedNames[memberIndex][i], x + equipSlotNames[i].length() * 16 + pad * 4, y2 + 30 + i * 20, colorBlack, color);
                                }
                            }
                        }
                        if (categoryItemNames != null) {
                            // itemCount is a byte, so it matches the list length only up to 127
                            // entries.
                            itemCount = (byte) categoryItemNames.length;
                        }
                        drawWindow(g, x + (screenWidth >> 1) + 5, y2 + 26, (screenWidth >> 1) - 8, 25, true);
                        drawColoredText(g, equipSlotNames[selectedCategory], x + (screenWidth >> 1) + 10, y2 + 30, colorBlack, colorWhite);
                        if (screenState == 21) {
                            if (frameTick % 3 == 0) {
                                drawWindow(g, x + (screenWidth >> 1) + 5, y2 + 48 + 20 * selectedSubIndex, (screenWidth >> 1) - 8, 25, false);
                            }
                            // -1 in equipDescIndex means the item has no description to scroll.
                            if (equipDescIndex[selectedCategory][selectedItem] != -1) {
                                g.setClip(x + 7, y2 + 180, screenWidth - 12, 20);
                                // Description marquee. Text moves 3 px left per paint at an
                                // assumed 12 px per character. Once its right end passes x+7 it
                                // restarts at 46. A 10-character text (120 px) takes 53 paints to
                                // go from 46 past -113.
                                drawColoredText(g, itemDescriptions[equipDescIndex[selectedCategory][selectedItem]], x + 7 + scrollY2, y2 + 183, 0, colorWhite);
                                if (scrollY2 + itemDescriptions[equipDescIndex[selectedCategory][selectedItem]].length() * 12 > x + 7) {
                                    scrollY2 -= 3;
                                } else {
                                    scrollY2 = 46;
                                }
                            }
                            drawWindow(g, x + 2, y2 + 25, screenWidth >> 1, y2 - 6 + 156, true);
                            // clipRect with the same rectangle as setClip intersects it with
                            // itself, so the clip stays that rectangle.
                            g.setClip(x + 7, y2 + 30, 26, 13);
                            g.clipRect(x + 7, y2 + 30, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 30 - 26);
                            g.setClip(x + 7, y2 + 45, 26, 13);
                            g.clipRect(x + 7, y2 + 45, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 45 - 39);
                            g.setClip(x + 7, y2 + 60, 26, 13);
                            g.clipRect(x + 7, y2 + 60, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 60 - 52);
                            g.setClip(x + 7, y2 + 75, 26, 13);
                            g.clipRect(x + 7, y2 + 75, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 75 - 104);
                            g.setClip(x + 7, y2 + 90, 26, 13);
                            g.clipRect(x + 7, y2 + 90, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 90 - 117);
                            g.setClip(x + 7, y2 + 105, 26, 13);
                            g.clipRect(x + 7, y2 + 105, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 105 - 130);
                            g.setClip(x + 7, y2 + 120, 26, 13);
                            g.clipRect(x + 7, y2 + 120, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 120 - 143);
                            g.setClip(x + 7, y2 + 135, 26, 13);
                            g.clipRect(x + 7, y2 + 135, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 135 - 156);
                            g.setClip(x + 7, y2 + 150, 26, 13);
                            g.clipRect(x + 7, y2 + 150, 26, 13);
                            drawImageAt(g, labelImages[2], x + 7, y2 + 150 - 169);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.clipRect(0, 0, screenWidth, screenHeight);
                            String blank = " ";
                            // The sign is "=" for no change. For example, maxHp 120 with
                            // deltaStat1 -15 draws "120-15". deltaStat1..9 pair with maxHp, maxMp,
                            // attack, defense, magic, magicDefense, agility, luck, evasion. That
                            // means deltaStat5 goes with magic and deltaStat6 with magicDefense.
                            String sign1 = deltaStat1 > 0 ? "+" : deltaStat1 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, maxHp[memberIndex] + sign1 + Math.abs(deltaStat1), x + 35, y2 + 33, 6, 0);
                            String sign2 = deltaStat2 > 0 ? "+" : deltaStat2 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, maxMp[memberIndex] + sign2 + Math.abs(deltaStat2), x + 35, y2 + 33 + 15, 6, 0);
                            String sign3 = deltaStat3 > 0 ? "+" : deltaStat3 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, attack[memberIndex] + sign3 + Math.abs(deltaStat3), x + 35, y2 + 33 + 30, 6, 0);
                            String sign4 = deltaStat4 > 0 ? "+" : deltaStat4 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, defense[memberIndex] + sign4 + Math.abs(deltaStat4), x + 35, y2 + 33 + 45, 6, 0);
                            String sign5 = deltaStat5 > 0 ? "+" : deltaStat5 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, magic[memberIndex] + sign5 + Math.abs(deltaStat5), x + 35, y2 + 33 + 60, 6, 0);
                            String sign6 = deltaStat6 > 0 ? "+" : deltaStat6 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, magicDefense[memberIndex] + sign6 + Math.abs(deltaStat6), x + 35, y2 + 33 + 75, 6, 0);
                            String sign7 = deltaStat7 > 0 ? "+" : deltaStat7 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, agility[memberIndex] + sign7 + Math.abs(deltaStat7), x + 35, y2 + 33 + 90, 6, 0);
                            String sign8 = deltaStat8 > 0 ? "+" : deltaStat8 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, luck[memberIndex] + sign8 + Math.abs(deltaStat8), x + 35, y2 + 33 + 105, 6, 0);
                            String sign9 = deltaStat9 > 0 ? "+" : deltaStat9 == 0 ? "=" : "-";
                            drawNumberText(g, numberImage, evasion[memberIndex] + sign9 + Math.abs(deltaStat9), x + 35, y2 + 33 + 120, 6, 0);
                        }
                        if (categoryItemNames != null) {
                            // At most 6 rows show, 20 px apart, starting at listScroll. For
                            // example, with 9 items and listScroll 4, rows 4..8 show. With
                            // listScroll 2, rows 2..7 show. itemCounts[selectedCategory] must have
                            // an entry for each shown row.
                            if (itemCount - listScroll < 6) {
                                for (int row = listScroll; row < itemCount; row++) {
                                    drawColoredText(g, categoryItemNames[row], x + (screenWidth >> 1) + 10, y2 + 52 + 20 * (row - listScroll), colorBlack, GameCanvas.colorGreen);
                                    drawColoredText(g, "x" + itemCounts[selectedCategory][row], x + (screenWidth >> 1) + 65, y2 + 52 + 20 * (row - listScroll), colorBlack, GameCanvas.colorGreen);
                                }
                            } else {
                                for (int row = listScroll; row < listScroll + 6; row++) {
                                    drawColoredText(g, categoryItemNames[row], x + (screenWidth >> 1) + 10, y2 + 52 + 20 * (row - listScroll), colorBlack, GameCanvas.colorGreen);
                                    drawColoredText(g, "x" + itemCounts[selectedCategory][row], x + (screenWidth >> 1) + 65, y2 + 52 + 20 * (row - listScroll), colorBlack, GameCanvas.colorGreen);
                                }
                            }
                        }
                    }
                    if (shopMenu != null) {
                        GameCanvas.drawColoredText(g, "金币", x + 16, y2 + 6, 0, colorWhite);
                        BaseScreen.drawNumberText(g, numberImage, "" + gold, x + 56, y2 + 11, 6, 0);
                        int selected = shopMenu.getSelected();
                        int itemId = menuItemIds[selected];
                        // An id of -1 means the row holds no item. The cannot-afford warning
                        // appears only in state 24.
                        if (screenState == 24 && itemId != -1 && itemPrice(itemId, 3) > gold) {
                            drawColoredText(g, "\u4f60\u4e70\u4e0d\u8d77\u5b83", x + screenWidth / 2 + 16, y2 + 6, 0, colorRed);
                        }
                        drawWindow(g, 4, shopMenu.y - 26, shopMenu.getWidth() + 3, 26, true);
                        // Only ids above 0 have a description. 0 and -1 show none.
                        if (menuItemIds[shopMenu.getSelected()] > 0) {
                            g.setClip(x + 7, y2 + 180, screenWidth - 12, 20);
                            drawColoredText(g, itemDescriptions[menuItemIds[shopMenu.getSelected()]], x + 7 + scrollY2, y2 + 183, 0, colorWhite);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // The shop and list marquees restart at 16 rather than 46.
                            if (scrollY2 + itemDescriptions[menuItemIds[shopMenu.getSelected()]].length() * 12 > x + 7) {
                                scrollY2 -= 3;
                            } else {
                                scrollY2 = 16;
                            }
                        }
                        drawColoredText(g, menuLabels[0], x + 2 + 16, y2 + shopMenu.y - 26 + 4, 0, colorWhite);
                        // The middle heading is menuLabels[1] in state 24 and menuLabels[2] in
                        // state 25. The headings sit at thirds of the menu width.
                        if (screenState == 24) {
                            drawColoredText(g, menuLabels[1], x + 2 + shopMenu.getWidth() / 3 + 9 + 16, y2 + shopMenu.y - 26 + 4, 0, colorWhite);
                        } else if (screenState == 25) {
                            drawColoredText(g, menuLabels[2], x + 2 + shopMenu.getWidth() / 3 + 9 + 16, y2 + shopMenu.y - 26 + 4, 0, colorWhite);
                        }
                        drawColoredText(g, menuLabels[3], x + 2 + shopMenu.getWidth() / 3 * 2 + 9 + 16, y2 + shopMenu.y - 26 + 4, 0, colorWhite);
                        shopMenu.draw(g);
                    }
                    if (itemMenu != null) {
                        paintButtons(g);
                        if (menuItemIds[itemMenu.getSelected()] > 0 && screenState != 22) {
                            g.setClip(x + 7, y2 + 180, screenWidth - 12, 20);
                            drawColoredText(g, itemDescriptions[menuItemIds[itemMenu.getSelected()]], x + 7 + scrollY2, y2 + 183, 0, colorWhite);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (scrollY2 + itemDescriptions[menuItemIds[itemMenu.getSelected()]].length() * 12 > x + 7) {
                                scrollY2 -= 3;
                            } else {
                                scrollY2 = 46;
                            }
                        }
                    }
                    if (skillMenu != null) {
                        drawWindow(g, 3, skillMenu.y - 26, skillMenu.getWidth() + 4, 26, true);
                        drawColoredText(g, "\u6280\u80fd\u680f", 9, skillMenu.y - 26 + 4, 0, colorWhite);
                        skillMenu.draw(g);
                        // skillSlots has one row per partyIndex. -1 marks an empty slot.
                        if (skillSlots[((Unit) partyList.get(activeIndex)).partyIndex][skillMenu.getSelected()] != -1) {
                            String desc = skillDescriptions[skillSlots[((Unit) partyList.get(activeIndex)).partyIndex][skillMenu.getSelected()]];
                            g.setClip(x + 7, y2 + 180, screenWidth - 12, 20);
                            drawColoredText(g, desc, x + 7 + scrollY2, y2 + 183, 0, colorWhite);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (scrollY2 + desc.length() * 12 > x + 7) {
                                scrollY2 -= 3;
                            } else {
                                scrollY2 = 46;
                            }
                        }
                    }
                    if (popupMenu != null) {
                        popupMenu.draw(g);
                    }
                }
                break;
            case 26:
                if (listMenu != null) {
                    int x = 0;
                    int y2 = 0;
                    drawWindow(g, 0, 0, screenWidth, screenHeight, true);
                    g.setColor(colorWhite);
                    g.drawString(listTitle, x + 16, y2 + 6, 0);
                    drawWindow(g, 4, listMenu.y - 26, listMenu.getWidth() + 3, 26, true);
                    // In mode 3 the list holds skills, indexed directly by the selection.
                    // Otherwise it holds items, looked up through menuItemIds.
                    if (listMenu.mode != 3) {
                        if (menuItemIds[listMenu.getSelected()] > 0) {
                            g.setClip(x + 7, y2 + 180, screenWidth - 12, 20);
                            drawColoredText(g, itemDescriptions[menuItemIds[listMenu.getSelected()]], x + 7 + scrollY2, y2 + 183, 0, colorWhite);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (scrollY2 + itemDescriptions[menuItemIds[listMenu.getSelected()]].length() * 12 > x + 7) {
                                scrollY2 -= 3;
                            } else {
                                scrollY2 = 16;
                            }
                        }
                        drawColoredText(g, menuLabels[3], x + 2 + listMenu.getWidth() / 3 * 2 + 9 + 10, y2 + listMenu.y - 26 + 4, 0, colorWhite);
                    } else {
                        g.setClip(x + 7, y2 + 180, screenWidth - 12, 20);
                        drawColoredText(g, skillDescriptions[listMenu.getSelected()], x + 7 + scrollY2, y2 + 183, 0, colorWhite);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (scrollY2 + skillDescriptions[listMenu.getSelected()].length() * 12 > x + 7) {
                            scrollY2 -= 3;
                        } else {
                            scrollY2 = 16;
                        }
                        drawColoredText(g, menuLabels[4], x + 2 + listMenu.getWidth() / 3 * 2 + 9 + 10, y2 + listMenu.y - 26 + 4, 0, colorWhite);
                    }
                    drawColoredText(g, menuLabels[0], x + 2 + 16, y2 + listMenu.y - 26 + 4, 0, colorWhite);
                    drawColoredText(g, menuLabels[1], x + 2 + listMenu.getWidth() / 3 + 9 + 10, y2 + listMenu.y - 26 + 4, 0, colorWhite);
                    listMenu.draw(g);
                    // Each notice counts down once per paint. It is centred assuming 20 px per
                    // character, so a 4-character notice starts at screenWidth/2 - 40.
                    if (firstNoticeTimer > 0) {
                        firstNoticeTimer--;
                        drawColoredText(g, menuLabels[5], screenWidth / 2 - menuLabels[5].length() * 20 / 2, screenHeight / 2, 0, colorWhite);
                    }
                    if (secondNoticeTimer > 0) {
                        secondNoticeTimer--;
                        drawColoredText(g, menuLabels[6], screenWidth / 2 - menuLabels[6].length() * 20 / 2, screenHeight / 2, 0, colorWhite);
                    }
                }
                break;
            case 40:
                if (animMode == 5) {
                    commandMenuB.draw(g);
                    g.setClip(7, 180, screenWidth - 12, 20);
                    GameCanvas.drawColoredText(g, itemDescriptions[mapIndexes[commandMenuB.getSelected()]], 7 + scrollY2, 183, 0, GameCanvas.colorGreen);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (scrollY2 + itemDescriptions[mapIndexes[commandMenuB.getSelected()]].length() * 12 > 7) {
                        scrollY2 -= 3;
                    } else {
                        scrollY2 = 16;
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
                // frameCounter is the total for the loading bar, and this guard keeps the division
                // below from dividing by zero. For example, progress 30 of 60 gives a 57-px bar,
                // capped at 115. The bar fill shows only while progressList exists; the frame
                // always shows.
                if (frameCounter <= 0) {
                    return;
                }
                g.setColor(0xFFDC00);
                int barX = 6;
                int wd = GameCanvas.progress * 115 / frameCounter;
                if (wd > 115) {
                    wd = 115;
                }
                if (progressList != null) {
                    g.fillRect(originX + 6, originY + screenHeight / 2, wd, 12);
                }
                drawWindow(g, originX + 4, originY + screenHeight / 2, 120, 13, false);
                break;
            }
            case 12: {
                int id = findSpriteIdByName(pendingName);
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
                    int idx = 0 * enemy.portraitFrame;
                    // Clamps the portrait index to the last image available.
                    if (idx >= enemy.portraits.length) {
                        idx = enemy.portraits.length - 1;
                    }
                    drawImageAt(g, enemy.portraits[idx], 6, screenHeight - 76);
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

                drawImageAt(g, adImage, screenWidth - adImage.getWidth(), screenHeight - 22 + blinkCounter2);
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
                if (statusMenu != null) {
                    statusMenu.draw(g);
                }
                break;
            case 18:
            case 78:
            case 79:
                if (dialogMenu2 != null) {
                    dialogMenu2.draw(g);
                }
                if (helpMenu != null) {
                    helpMenu.draw(g);
                }
                if (dialogMenu != null) {
                    dialogMenu.draw(g);
                }
                // Plays the sound on roughly 1 paint in 100, and only while cooldowns2[117] is
                // above 0. cooldowns2 therefore needs at least 118 entries.
                if (cooldowns2[117] > 0 && Math.abs(random.nextInt()) % 100 == 0) {
                    playSound(resourceLoader, resourcePaths[1]);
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
                    // current action's label is drawn over the cursor slot, bobbing with animTick
                    // % 5.
                    if (moveCooldown == 0) {
                        for (int i = 0; i < 5; i++) {
                            g.drawImage(bannerFrames[i], slotX[slotOrder[i]], slotY[slotOrder[i]], 0);
                        }
                        drawWindow(g, slotX[slotOrder[cursor]] - (measureWidth(GameCanvas.actionLabels[cursor], font) + 4) / 2 + 7, slotY[slotOrder[cursor]] - 20 + animTick % 5, measureWidth(GameCanvas.actionLabels[cursor], font) + 4, 23, true);
                        drawColoredText(g, GameCanvas.actionLabels[cursor], slotX[slotOrder[cursor]] - measureWidth(GameCanvas.actionLabels[cursor], font) / 2 + 7, slotY[slotOrder[cursor]] - 17 + animTick % 5, 0, colorWhite);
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

                if (itemMenu != null) {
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
                waitMenu.draw(g);
                // The palette likewise waits two paints after drawDelay is reset.
                if (drawDelay <= 1) {
                    drawDelay++;
                    break;
                }
                drawColorPalette(g, screenWidth / 2 - 10, screenHeight / 2 - 57);
                break;
            case 76:
                sceneMenu.draw(g);
                sceneInfoMenu.draw(g);
                if (cooldowns2[117] > 0 && Math.abs(random.nextInt()) % 100 == 0) {
                    playSound(resourceLoader, resourcePaths[1]);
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
                if (overlayImage2 == null) {
                    break;
                }
                Graphics g2 = overlayImage2.getGraphics();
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
                                g.drawImage(overlayImage2, 0, 0, 20);
                                break;
                            }
                            blinkCounter = 0;
                            this.scrollLine++;
                        }
                        g2.setColor(0);
                        g2.fillRect(0, 0, screenWidth, screenHeight);
                        g2.setColor(colorRed);
                        g2.setFont(font);
                        g2.setClip(0, 90 + storyOffsetY, screenWidth, screenHeight - 90);
                        lineChunk = bonusSlots[lineIndex - 1] / 8;
                        charOffset = bonusSlots[lineIndex - 1] % 8;
                        if (lineChunk >= 0 && charOffset >= 0) {
                            for (int j = this.scrollLine; j <= lineChunk - 1; j++) {
                                GameCanvas.drawColoredText(g2, "" + storyLines[lineIndex - 1].substring(j * 8, j * 8 + 8), 20 + storyOffsetX, 90 + (j - this.scrollLine) * 18 + storyOffsetY, 150, colorWhite);
                            }
                            GameCanvas.drawColoredText(g2, "" + storyLines[lineIndex - 1].substring(lineChunk * 8, lineChunk * 8 + charOffset + 1), 20 + storyOffsetX, 90 + (lineChunk - this.scrollLine) * 18 + storyOffsetY, 150, colorWhite);
                        }
                        frameTick = 0;
                        // Reveals one more character per paint. The story screen's speed is
                        // therefore tied to the repaint rate.
                        bonusSlots[lineIndex - 1]++;
                    }
                    if (overlayImage2 != null) {
                        g.drawImage(overlayImage2, 0, 0, 20);
                        if (lineIndex <= storyLines.length && bonusSlots[lineIndex - 1] < storyLines[lineIndex - 1].length() - 1) {
                            for (int j = 0; j < 2; j++) {
                                if (j == 1) {
                                    int s3 = 0;
                                    if (lineChunk > 0) {
                                        s3 = lineChunk * 8;
                                    }
                                    GameCanvas.drawColoredText(g2, "" + storyLines[lineIndex - 1].substring(s3, lineChunk * 8 + charOffset + 1), 20 + storyOffsetX, 90 + (lineChunk - this.scrollLine) * 18 + storyOffsetY, 150, colorWhite);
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
                g.drawImage(backgroundImage2, 0, 0, 20);
                String dstr = loadMenu.items[loadMenu.getSelected()];
                int strw = measureWidth(dstr, font);
                int strloc_x = (screenWidth - strw) / 2;
                // The slot at emptyIndex shows the red placeholder instead of its own text.
                if (loadMenu.getSelected() == loadMenu.emptyIndex) {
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
                if (background2 != null) {
                    g.drawImage(background2, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }
            case 102: {
                // Loaded the first time state 102 is painted, then reused.
                if (background3 == null) {
                    background3 = loadImage("/ff.i");
                }
                g.drawImage(background3, 0, 0, 20);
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
}
