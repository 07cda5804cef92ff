import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the battle screen. paintBattle draws one frame of the fight and moves to the next state
 * once the current effect's frame limit has passed.
 */
public class GameCanvas extends BaseScreen
        implements Runnable, CommandListener, BattleListener, Updatable {

    static final String loadLabel = "\u8bfb\u53d6";
    static final String receivingLabel = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
    static int frameCount;
    byte[][] rawData;
    /**
     * A value of 5 means no floating number. Any lower value starts the count in paintBattle.
     */
    public int activeSlot = 5;
    public int activeTarget;
    static int shadowColor = 256;
    byte turnFlag;
    static boolean highlightMode;
    /**
     * This is indexed by target slot in the loops below, so no target or ally array may hold more
     * than three units.
     */
    boolean[] playerHurt = new boolean[3];
    public int animFrame;
    public boolean paused2;
    static final String[] actionLabels = {"攻击", "魔法", "防御", "物品", "逃跑"};
    static final String specialLabel = "\u7279\u5c5e";
    Image[][] frameImages;
    static ResourceLoader resourceLoader;
    /**
     * The colours are 0xRRGGBB for Graphics.setColor, so 16711680 is 0xFF0000.
     */
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorGreen = 65280;
    static final byte KEY_UP = 38;
    byte phaseFlag;
    Image cachedImage;
    boolean ended;
    boolean battleOver2;
    static boolean playerTurn;
    boolean attackerIsEnemy;
    boolean isPaused;
    static boolean escaped;
    boolean effectActive2;
    boolean flag2;
    int[] damageDealt;
    int[] damage;
    int animationId;
    public int[] actorOrder;
    public int[] attackQueue;
    public int selectedIndex;
    public int actorIndex;
    /**
     * These hold one entry per slot. A lone ally is drawn on slot 1's row, so both arrays need at
     * least two entries.
     */
    public final int[] offsetX;
    public final int[] offsetY;
    public int anchorX;
    public int anchorY;
    public int offsetDx;
    public int offsetDy;
    public int effectX;
    public int fadeCounter;
    public ObjectList animQueue;
    int[] enemyXs;
    int[] enemyYs;
    static Unit player;
    static Unit[] allyUnits;
    static Unit[] enemies;
    int animFrame3;
    static Image[] effectImages = new Image[3];
    static Image numberImage3;
    int enemyListIndex;
    public static Random random = new Random();
    public int hitCount2;
    public boolean autoTargeting2;
    public boolean autoTargeting;
    boolean flag3;

    /**
     * The draw order is backdrop, enemies, allies, effect, floating number, then queued particles.
     * Several branches read or temporarily clamp animFrame3. A few hold it back by one while
     * fadeCounter lasts.
     */
    public void paintBattle(Graphics g) {
        g.setFont(font);
        // The effect section below runs under the same condition. The screen is blacked out first
        // so the effect plays on an empty backdrop.
        if (effectActive2 || attackerIsEnemy) {
            g.setColor(colorBlack);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (battleOver2) {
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
                if (this.flag3) {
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
                if (this.flag3) {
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
                if ((autoTargeting || t != this.selectedIndex) && enemies[t].label > 0) {
                    enemies[t].draw(g, offsetX[t], offsetY[t]);
                }
            }
            if (flag2) {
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
                                if (this.animFrame3 == 1 && !autoTargeting) {
                                    targets[t].setAction(3);
                                }
                                int unitColor = colorGreen;
                                if (playerHurt[t]) {
                                    unitColor = colorRed;
                                }
                                drawColoredText(g, damageTexts[t], textX + offsetX[t] + 5,
                                        textY + offsetY[t] - 5 - this.animFrame3 * 2, 0, unitColor);
                            }
                        }
                        break;
                    default:
                        if (this.animFrame3 == 1 && !autoTargeting) {
                            targets[this.selectedIndex].setAction(3);
                        }
                        if (playerHurt[this.selectedIndex]) {
                            textColor = colorRed;
                        }
                        drawColoredText(g, damageTexts[this.selectedIndex], textX + offsetX[this.selectedIndex] + 5,
                                textY + offsetY[this.selectedIndex] - 5 - this.animFrame3 * 2, 0, textColor);
                        break;
                }
            } else {
                if (this.animFrame3 == 1) {
                    enemies[this.selectedIndex].setAction(3);
                }
                int textColor = colorGreen;
                if (highlightMode) {
                    int hurtColor = colorRed;
                    drawColoredText(g, new StringBuffer().append(" - ").append(damage[this.selectedIndex]).toString(),
                            Unit.enemyBaseX + offsetX[this.selectedIndex] + 5,
                            Unit.enemyBaseY + offsetY[this.selectedIndex] - this.animFrame3 * 2, 0, hurtColor);
                } else {
                    drawColoredText(g, new StringBuffer().append(" - ").append(damage[this.selectedIndex]).toString(),
                            Unit.enemyBaseX + offsetX[this.selectedIndex] + 5,
                            Unit.enemyBaseY + offsetY[this.selectedIndex] - this.animFrame3 * 2, 0, textColor);
                }
            }
        } else if (playerTurn && this.animFrame3 >= 6) {
            if (highlightMode) {
                if (this.animFrame3 == 7) {
                    g.setColor(colorRed);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (this.animFrame3 == 8) {
                    g.setColor(colorWhite);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            for (int t = 0; t < enemies.length; t++) {
                if (t != attackQueue[0] && enemies[t].label > 0) {
                    enemies[t].draw(g, offsetX[t], offsetY[t]);
                } else {
                    if (this.animFrame3 == 8) {
                        // The attacker's pose is 1 at frame 8. It is reset to 0 at frame 9, where
                        // fadeCounter is also cleared.
                        enemies[attackQueue[0]].pose = 1;
                    }
                    // While fadeCounter is above zero, each paint that sees frame 6 steps the
                    // frame back to 5 and spends one count. The decrement is kept, because
                    // savedFrame is taken after it. The lunge therefore waits at the anchor for
                    // fadeCounter extra ticks before moving.
                    if (this.animFrame3 == 6 && fadeCounter > 0) {
                        this.animFrame3--;
                        fadeCounter--;
                    }
                    // The position is clamped to frame 7 so the lunge stops at its farthest point.
                    // The real frame is put back afterwards, so the checks for frames 8 and 9 and
                    // any later logic still see the true count.
                    int savedFrame = this.animFrame3;
                    if (this.animFrame3 >= 7) {
                        this.animFrame3 = 7;
                    }
                    int bob = 0;
                    enemies[attackQueue[0]].bobOffset = bob;
                    // Each frame past 5 moves 26 px right and 13 px down, plus a third of
                    // offsetDx/offsetDy. For example, at frame 7 with offsetDx 30: anchorX + 52 +
                    // 20.
                    enemies[attackQueue[0]]
                            .draw(g, anchorX + (this.animFrame3 - 5) * 26 + (this.animFrame3 - 5) * offsetDx / 3,
                            anchorY + (this.animFrame3 - 5) * 13 + (this.animFrame3 - 5) * offsetDy / 3 + bob);
                    this.animFrame3 = savedFrame;
                    if (this.animFrame3 == 9) {
                        enemies[attackQueue[0]].pose = 0;
                        fadeCounter = 0;
                    }
                }
            }
        } else {
            for (int t = 0; t < enemies.length; t++) {
                if (enemies[t].label > 0) {
                    enemies[t].draw(g, offsetX[t], offsetY[t]);
                }
            }
        }
        if (ended) {
            if (highlightMode) {
                // In highlightMode the screen flashes red at frame 5 and white at frame 6. That
                // full-screen fill covers everything drawn before it.
                if (this.animFrame3 == 5) {
                    g.setColor(colorRed);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (this.animFrame3 == 6) {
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
                            allyUnits[t].deadImage = resourceLoader.getImage(new StringBuffer().append("/").append(allyUnits[t].tileData + 1).append(".i")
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
                    if (this.animFrame3 == 4 && fadeCounter > 0) {
                        this.animFrame3--;
                        fadeCounter--;
                    }
                    int savedFrame = this.animFrame3;
                    if (this.animFrame3 >= 5) {
                        this.animFrame3 = 5;
                    }
                    int bob = 0;
                    allyUnits[actorOrder[0]].bobOffset = bob;
                    // The acting ally moves 11 px left and 6 px up per frame, plus a fifth of
                    // offsetDx/offsetDy. At the frame-5 clamp with offsetDx 50: x = anchorX - 55 -
                    // 50.
                    allyUnits[actorOrder[0]]
                            .draw(g, anchorX - this.animFrame3 * 11 - this.animFrame3 * offsetDx / 5,
                            anchorY - this.animFrame3 * 6 - this.animFrame3 * offsetDy / 5 + bob);
                    this.animFrame3 = savedFrame;
                    // fadeCounter is cleared when the ally lunge reaches its clamp frame.
                    if (this.animFrame3 == 5) {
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
                        if (allyUnits[t].background) {
                            Unit unit = allyUnits[t];
                            StringBuffer buffer = new StringBuffer();
                            Unit owner = player;
                            unit.deadImage = loadImage(buffer.append("/useplay").append("/").append(allyUnits[t].tileData + 1).append("z.i")
                                    .toString());
                        } else {
                            Unit unit = allyUnits[t];
                            StringBuffer buffer = new StringBuffer();
                            Unit owner = player;
                            unit.deadImage = loadImage(buffer.append("/useplay").append("/").append(allyUnits[t].tileData + 1).append(".i")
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
                        if (allyUnits[t].background) {
                            Unit unit = allyUnits[t];
                            StringBuffer buffer = new StringBuffer();
                            Unit owner = player;
                            unit.deadImage = loadImage(buffer.append("/useplay").append("/").append(allyUnits[t].tileData + 1).append("z.i")
                                    .toString());
                        } else {
                            Unit unit = allyUnits[t];
                            StringBuffer buffer = new StringBuffer();
                            Unit owner = player;
                            unit.deadImage = loadImage(buffer.append("/useplay").append("/").append(allyUnits[t].tileData + 1).append(".i")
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
                                if (this.animFrame3 == 1) {
                                    allyUnits[t].setAction(3);
                                }
                                int unitColor = colorGreen;
                                if (playerHurt[t]) {
                                    unitColor = colorRed;
                                }
                                if (allyUnits.length > 1) {
                                    drawColoredText(g, new StringBuffer().append("-").append(damageDealt[t]).toString(), Unit.allyBaseX + offsetX[t],
                                            Unit.allyBaseY + offsetY[t] - numberImage3.getHeight() - this.animFrame3 * 2, 0, unitColor);
                                } else {
                                    drawColoredText(g, new StringBuffer().append("-").append(damageDealt[t]).toString(), Unit.allyBaseX + offsetX[t],
                                            Unit.allyBaseY + offsetY[t + 1] - numberImage3.getHeight() - this.animFrame3 * 2, 0, unitColor);
                                }
                            }
                        }
                        break;
                    default:
                        if (this.animFrame3 == 1) {
                            allyUnits[this.actorIndex].setAction(3);
                        }
                        if (playerHurt[this.actorIndex]) {
                            textColor = colorRed;
                        }
                        // The ally's number shows for frames 0 to 4. From frame 5, if the
                        // attacking enemy was hurt, its lastDamage shows instead.
                        if (this.animFrame3 < 5) {
                            if (allyUnits.length > 1) {
                                drawColoredText(g, new StringBuffer().append("-").append(damageDealt[this.actorIndex]).toString(),
                                        Unit.allyBaseX + offsetX[this.actorIndex], Unit.allyBaseY + offsetY[this.actorIndex] - numberImage3.getHeight() - this.animFrame3 * 2, 0, textColor);
                            } else {
                                drawColoredText(g, new StringBuffer().append("-").append(damageDealt[this.actorIndex]).toString(),
                                        Unit.allyBaseX + offsetX[this.actorIndex], Unit.allyBaseY + offsetY[this.actorIndex + 1] - numberImage3.getHeight() - this.animFrame3 * 2, 0,
                                        textColor);
                            }
                        }
                        if (enemies[attackQueue[0]].hurtCount > 0 && this.animFrame3 >= 5) {
                            drawColoredText(g, new StringBuffer().append(" - ").append(enemies[attackQueue[0]].lastDamage).toString(),
                                    Unit.enemyBaseX + offsetX[attackQueue[0]] + 5, Unit.enemyBaseY + offsetY[attackQueue[0]] - this.animFrame3 * 2, 0, colorGreen);
                        }
                        break;
                }
            } else {
                if (highlightMode) {
                    textColor = colorRed;
                }
                if (this.animFrame3 == 1) {
                    allyUnits[this.actorIndex].setAction(3);
                }
                if (this.animFrame3 < 5) {
                    if (allyUnits.length > 1) {
                        drawColoredText(g, new StringBuffer().append("-").append(damageDealt[this.actorIndex]).toString(), Unit.allyBaseX + offsetX[this.actorIndex],
                                Unit.allyBaseY + offsetY[this.actorIndex] - numberImage3.getHeight() - this.animFrame3 * 2, 0, textColor);
                    } else {
                        drawColoredText(g, new StringBuffer().append("-").append(damageDealt[this.actorIndex]).toString(), Unit.allyBaseX + offsetX[this.actorIndex],
                                Unit.allyBaseY + offsetY[this.actorIndex + 1] - numberImage3.getHeight() - this.animFrame3 * 2, 0, textColor);
                    }
                }
                if (enemies[attackQueue[0]].hurtCount > 0 && this.animFrame3 >= 5) {
                    drawColoredText(g, new StringBuffer().append(" - ").append(enemies[attackQueue[0]].lastDamage).toString(), Unit.enemyBaseX + offsetX[attackQueue[0]] + 5,
                            Unit.enemyBaseY + offsetY[attackQueue[0]] - this.animFrame3 * 2, 0, colorGreen);
                }
            }
        }
        if (effectActive2 || attackerIsEnemy) {
            if (effectActive2) {
                if (this.animFrame3 == 0) {
                    // The acting ally's poses run 1 at frame 0, 2 at frame 1, and back to 0 at
                    // frame 6.
                    allyUnits[actorOrder[0]].pose = 1;
                }
                if (this.animFrame3 == 1) {
                    allyUnits[actorOrder[0]].pose = 2;
                }
                if (this.animFrame3 == 6) {
                    allyUnits[actorOrder[0]].pose = 0;
                }
            } else {
                // An enemy attacker takes pose 1 at frame 3 and returns to 0 at frame 6.
                if (this.animFrame3 == 3) {
                    enemies[attackQueue[0]].pose = 1;
                }
                if (this.animFrame3 == 6) {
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
            drawColoredText(g, battleTitles[animationId], screenWidth / 2 - battleTitles[animationId].length() * 20 / 2, 5, colorBlack, colorWhite);
            switch (animationId) {
                case 0:
                    if (this.animFrame3 == 1) {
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
                            } else if (effectActive2) {
                                int row = this.selectedIndex;
                                if (allyUnits.length == 1) {
                                    row = 1;
                                }
                                stepX = (Unit.allyBaseX + offsetX[this.selectedIndex] - startX) / 10;
                                stepY = (Unit.allyBaseY + offsetY[row] - startY) / 10;
                            }
                            particles.setParticle(n, startX, startY, stepX, stepY, 15);
                        }
                        animQueue.add(particles);
                    }
                    if (this.animFrame3 > 16) {
                        runState(nextState);
                    }
                    break;
                case 1:
                    {
                        // step cycles 0, 1, 2, 3, lifting the images 0, 8, 16 and 24 px off the
                        // unit's feet.
                        int step = (this.animFrame3 - 1) % 4;
                        for (int n = 0; n < 6; n++) {
                            int frame = Math.abs(random.nextInt() % 3);
                            int spread = 0;
                            for (int t = 0; t < allyUnits.length; t++) {
                                if (!allyUnits[t].dead) {
                                    // The horizontal jitter is taken modulo roleIndex minus the
                                    // image width. That difference must not be zero, or the modulo
                                    // throws ArithmeticException.
                                    int shift = Math.abs(random.nextInt() % (allyUnits[t].roleIndex - effectImages[frame].getWidth()));
                                    drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[t] + shift,
                                            Unit.allyBaseY + offsetY[t] + allyUnits[t].height - effectImages[frame].getHeight() - step * 8);
                                }
                            }
                        }
                        if (this.animFrame3 > 20) {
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
                        animQueue.add(particles);
                        if (this.animFrame3 > 10) {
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
                        if (this.animFrame3 == 4) {
                            int count = 5;
                            ImageCache particles = new ImageCache(effectImages[0], count, 1);
                            for (int n = 0; n < count; n++) {
                                // The burst always starts from slot 0's offsets, 30 px above the
                                // base, whatever the target. Horizontal speed is 10 to 19 px in
                                // the given direction, and vertical speed is 5 to 14 px.
                                particles.setParticle(n, baseX + offsetX[0], baseY + offsetY[0] - 30, direction * (Math.abs(random.nextInt() % 10) + 10),
                                        Math.abs(random.nextInt() % 10) + 5, 10);
                            }
                            animQueue.add(particles);
                        }
                        if (this.animFrame3 > 13) {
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
                        drawImage(g, effectImages[frames[this.animFrame3 % frames.length]], baseX + offsetX[target], baseY + offsetY[target]);
                        if (this.animFrame3 > 22) {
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
                        if (this.animFrame3 % 2 == 0) {
                            transform = 0;
                        } else {
                            transform = GameCanvas.mirrorTransform;
                        }
                        if (this.animFrame3 <= 4) {
                            drawImage(g, effectImages[0], baseX + offsetX[source], baseY + offsetY[source], transform);
                        } else if (!attackerIsEnemy) {
                            // After frame 4 the image leaves the anchor at 16 px per frame. For
                            // example, at frame 6 with direction 1 and offsetDx 40: anchorX - 32 -
                            // 16 = anchorX - 48.
                            drawImage(g, effectImages[0], anchorX - direction * (this.animFrame3 - 4) * 16 - (this.animFrame3 - 4) * offsetDx / 5,
                                    anchorY - direction * (this.animFrame3 - 5) - (this.animFrame3 - 5) * offsetDy / 6 + 15, transform);
                        } else {
                            drawImage(g, effectImages[0], anchorX - direction * (this.animFrame3 - 4) * 16 - (this.animFrame3 - 4) * offsetDx / 5,
                                    anchorY - direction * (this.animFrame3 - 5) - (this.animFrame3 - 5) * offsetDy / 6 + 15, transform);
                        }
                        if (this.animFrame3 > 9) {
                            runState(nextState);
                        }
                        break;
                    }
                case 6:
                    if (effectActive2) {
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
                    if (this.animFrame3 > 16) {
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
                        if (this.animFrame3 < 15) {
                            rise = -this.animFrame3 * 5;
                        } else {
                            rise = (this.animFrame3 - 30) * 5;
                        }
                        if (attackerIsEnemy) {
                            baseX = Unit.allyBaseX;
                            baseY = Unit.allyBaseY + 80;
                            // Enemy side mirrors this around -80. It starts at -80, reaches -10 at
                            // frame 14, is -5 at frame 15 and is back at -80 by frame 30.
                            if (this.animFrame3 < 15) {
                                rise = this.animFrame3 * 5 - 80;
                            } else {
                                rise = -((this.animFrame3 - 30) * 5) - 80;
                            }
                        }
                        int frame = 1;
                        // Image 0 shows on frames 1, 4, 7, ... (every third frame), and image 1 on
                        // all the others.
                        if ((this.animFrame3 - 1) % 3 == 0) {
                            frame = 0;
                        }
                        drawImage(g, frameImages[0][frame], baseX, baseY - 40 + rise);
                        if (this.animFrame3 > 30) {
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
                        drawImage(g, effectImages[frames[this.animFrame3 % frames.length]], baseX + offsetX[target] + pathX[this.animFrame3 % pathX.length] - 10,
                                baseY + offsetY[target] + pathY[this.animFrame3 % pathX.length] - 40);
                        if (this.animFrame3 > 18) {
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
                        drawImage(g, effectImages[0], this.animFrame3 * speed + baseX + offsetX[target] + startShift, this.animFrame3 * 9 + offsetY[target], transform);
                        if (this.animFrame3 > 10) {
                            runState(nextState);
                        }
                        break;
                    }
                case 10:
                    {
                        // The end check comes before spawning, so no new particles are added once
                        // the effect is over.
                        if (this.animFrame3 > 15) {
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
                        animQueue.add(particles);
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
                        int step = (this.animFrame3 - 1) % 4;
                        for (int n = 0; n < 6; n++) {
                            int frame = Math.abs(random.nextInt() % 3);
                            int spread = 0;
                            if (!allyUnits[this.selectedIndex].dead) {
                                int shift = Math.abs(random.nextInt() % (allyUnits[this.selectedIndex].roleIndex - effectImages[frame].getWidth()));
                                drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[this.selectedIndex] + shift,
                                        Unit.allyBaseY + offsetY[row] + allyUnits[this.selectedIndex].height - effectImages[frame].getHeight() - step * 8);
                            }
                        }
                        if (this.animFrame3 > 20) {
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
                        int step = (this.animFrame3 - 1) % 4;
                        for (int n = 0; n < 6; n++) {
                            int frame = Math.abs(random.nextInt() % 3);
                            for (int t = 0; t < allyUnits.length; t++) {
                                if (!allyUnits[t].dead) {
                                    drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[t], Unit.allyBaseY + offsetY[t]);
                                }
                            }
                        }
                        if (this.animFrame3 > 20) {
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
                        drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[this.selectedIndex] + shakeX[this.animFrame3 % 8],
                                Unit.allyBaseY - 10 + offsetY[row] + shakeY[this.animFrame3 % 8]);
                        if (this.animFrame3 > 20) {
                            runState(nextState);
                        }
                        break;
                    }
                case 29:
                case 30:
                    {
                        int step = (this.animFrame3 - 1) % 4;
                        for (int n = 0; n < 6; n++) {
                            int frame = Math.abs(random.nextInt() % 3);
                            int[] shakeX = {-5, -5, 0, 0, 5, 5, 0, 0};
                            int[] shakeY = {0, 0, -3, -3, 0, 0, 3, 3};
                            for (int t = 0; t < allyUnits.length; t++) {
                                if (!allyUnits[t].dead) {
                                    drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[t] + shakeX[this.animFrame3 % 8],
                                            Unit.allyBaseY - 10 + offsetY[t] + shakeX[this.animFrame3 % 8]);
                                }
                            }
                        }
                        if (this.animFrame3 > 20) {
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
                        drawImage(g, effectImages[frame], baseX + offsetX[target] + shakeX[this.animFrame3 % 8], baseY + offsetY[target] - 10 + shakeX[this.animFrame3 % 8]);
                        if (this.animFrame3 > 22) {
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
                        drawImage(g, effectImages[frame], this.animFrame3 * speed + baseX + offsetX[1] + startShift, this.animFrame3 * 9 + offsetY[1], transform);
                        if (this.animFrame3 > 10) {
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
                        if (this.animFrame3 < 5) {
                            frame = 0;
                        } else if (this.animFrame3 < 8) {
                            frame = 1;
                        } else if (this.animFrame3 < 11) {
                            frame = 2;
                        } else {
                            frame = 3;
                        }
                        drawImage(g, effectImages[frame], baseX + offsetX[target] + 10, baseY + offsetY[target] - 18);
                        if (this.animFrame3 > 16) {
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
                        int step = (this.animFrame3 - 1) % 3;
                        int frame = 0;
                        // The schedule is image 0 until frame 5, 1 until 8 and 2 until 11. It then
                        // cycles 3, 4, 3, 2 in two-frame steps up to frame 30. From 31 until the
                        // end after frame 35, image 0 shows again.
                        if (this.animFrame3 < 5) {
                            frame = 0;
                        } else if (this.animFrame3 < 8) {
                            frame = 1;
                        } else if (this.animFrame3 < 11) {
                            frame = 2;
                        } else if (this.animFrame3 < 13) {
                            frame = 3;
                        } else if (this.animFrame3 < 15) {
                            frame = 4;
                        } else if (this.animFrame3 < 17) {
                            frame = 3;
                        } else if (this.animFrame3 < 19) {
                            frame = 2;
                        } else if (this.animFrame3 < 21) {
                            frame = 3;
                        } else if (this.animFrame3 < 23) {
                            frame = 4;
                        } else if (this.animFrame3 < 25) {
                            frame = 3;
                        } else if (this.animFrame3 < 27) {
                            frame = 2;
                        } else if (this.animFrame3 < 29) {
                            frame = 3;
                        } else if (this.animFrame3 < 31) {
                            frame = 4;
                        }
                        drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[this.selectedIndex] + 2, Unit.allyBaseY - 20 + offsetY[row]);
                        if (this.animFrame3 > 35) {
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
                        drawImage(g, effectImages[this.animFrame3 % 2], this.animFrame3 * speed + baseX + offsetX[target] + startShift, this.animFrame3 * 9 + offsetY[target], transform);
                        if (this.animFrame3 > 10) {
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
                        if (this.animFrame3 > 22) {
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
                        if (this.animFrame3 < 5) {
                            frame = 0;
                        } else if (this.animFrame3 < 8) {
                            frame = 1;
                        } else if (this.animFrame3 < 11) {
                            frame = 2;
                        } else if (this.animFrame3 < 13) {
                            frame = 3;
                        }
                        drawImage(g, effectImages[frame], baseX + offsetX[target] + 5, baseY + offsetY[target] - 25);
                        if (this.animFrame3 > 15) {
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
                        drawImage(g, effectImages[this.animFrame3 / 2 % frames], baseX + offsetX[target] + 3, baseY + offsetY[target] - 25);
                        if (this.animFrame3 > 15) {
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
                                drawImage(g, effectImages[this.animFrame3 / 2 % frames], baseX + offsetX[t] + 3, baseY + offsetY[t] - 25);
                            }
                        }
                        if (this.animFrame3 > 15) {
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
                        int step = (this.animFrame3 - 1) % 3;
                        int frame = Math.abs(random.nextInt() % 3);
                        drawImage(g, effectImages[frame], Unit.allyBaseX + offsetX[this.selectedIndex] + 5, Unit.allyBaseY + 25 + offsetY[row]);
                        if (this.animFrame3 > 20) {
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
                        if (this.animFrame3 < 5) {
                            frame = 0;
                        } else if (this.animFrame3 < 8) {
                            frame = 1;
                        } else if (this.animFrame3 < 11) {
                            frame = 2;
                        } else {
                            frame = this.animFrame3 % 2 + 3;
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
                        if (this.animFrame3 > 18) {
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
                        if (this.animFrame3 % 2 == 0) {
                            transform = 0;
                            frame = 0;
                        } else {
                            transform = 0;
                            frame = 1;
                        }
                        if (this.animFrame3 > 9) {
                            frame = 2;
                        }
                        if (this.animFrame3 <= 4) {
                            drawImage(g, effectImages[frame], baseX + offsetX[source], baseY + offsetY[source], transform);
                        } else if (this.animFrame3 <= 9) {
                            if (!attackerIsEnemy) {
                                drawImage(g, effectImages[frame], anchorX - direction * (this.animFrame3 - 4) * 16 - (this.animFrame3 - 4) * offsetDx / 5,
                                        anchorY - direction * (this.animFrame3 - 5) - (this.animFrame3 - 5) * offsetDy / 6 + 15, transform);
                            } else {
                                drawImage(g, effectImages[frame], anchorX - direction * (this.animFrame3 - 4) * 16 - (this.animFrame3 - 4) * offsetDx / 5,
                                        anchorY - direction * (this.animFrame3 - 5) - (this.animFrame3 - 5) * offsetDy / 6 + 15, transform);
                            }
                        } else if (!attackerIsEnemy) {
                            // After frame 9 the image parks where the frame-10 formula would put
                            // it (6 steps across, 5 down) and switches to image 2.
                            drawImage(g, effectImages[frame], anchorX - direction * 6 * 16 - 6 * offsetDx / 5, anchorY - direction * 5 - 5 * offsetDy / 6 + 15, transform);
                        } else {
                            drawImage(g, effectImages[frame], anchorX - direction * 6 * 16 - 6 * offsetDx / 5, anchorY - direction * 5 - 5 * offsetDy / 6 + 15, transform);
                        }
                        if (this.animFrame3 > 13) {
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
                        drawImage(g, effectImages[this.animFrame3 % 4], baseX + offsetX[target] + 5, baseY + offsetY[target] - 18);
                        if (this.animFrame3 > 18) {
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
                        if (this.animFrame3 < 5) {
                            frame = 2;
                        } else if (this.animFrame3 < 8) {
                            frame = 1;
                        } else if (this.animFrame3 < 11) {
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
                        if (this.animFrame3 > 11) {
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
                        drawImage(g, effectImages[this.animFrame3 % 2], baseX + offsetX[target] + 5, baseY + offsetY[target] - 18);
                        if (this.animFrame3 > 18) {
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
            if (animQueue.get(n) != null) {
                ((ImageCache) animQueue.get(n)).draw(g);
            }
        }
    }
}
