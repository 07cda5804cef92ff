import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that runs its own frame loop on a thread. The byte `state` selects the per-frame logic:
 * values -1 to 99 run gameplay, and 100 to 102 run the menu screens.
 */
public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {

    String loadedPack;
    String pendingText;
    static final String[] scriptFiles = {
            "/b.s",
            "/a.s"
    };
    int[][] cache2 = new int[16][4];
    public int actorIndex2;
    public int dayCount = -1;
    public int hourCount = 0;
    public int scrollOffset = 0;
    public String nextScript;
    public boolean skipIntro;
    ImageCache messageBox;
    ImageCache bottomLayer;
    public boolean paused2;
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
    public static int frameDelay;
    public static Display display;
    Image background2;
    int frameCounter;
    static ResourceLoader mainLoader;
    static ResourceLoader scriptLoader;
    byte subState;
    byte lastSubState;
    boolean running;
    public int extraValue;
    public ObjectList effects;
    public boolean showingResult;
    public int resultTimer;
    public boolean hasReward;
    public String[] rewardMessages;
    public String[] eventMessages;
    public boolean paused;
    static Unit player;
    static ObjectList enemies = new ObjectList(120);
    static ObjectList followers = new ObjectList(3);
    public static int cameraX;
    public static int cameraY;
    static boolean scrolling;
    boolean autoAdvance;
    int activeEntityId;
    int stepCount;
    public static Random random = new Random();
    boolean actionPending;
    Menu cheatMenu;
    Menu actionMenu;
    Menu menuObject3;
    Menu optionMenu;
    Menu resultMenu;
    int cache;
    int waitDuration;
    int waitElapsed;
    boolean waiting;
    int actionId;
    int actionStep;
    int actionSteps;
    int targetIndex;
    int scrollRemainingX;
    int scrollRemainingY;
    int scrollStep;
    /**
     * One slot per entry of flagNames. Indexes 118 and 252 are read below, so flagNames needs at
     * least 253 entries.
     */
    public static int[] cooldowns2 = new int[GameCanvas.flagNames.length];
    public static int phase;
    public boolean hasMessage;
    public String[] scriptLines;
    public int[] scriptLineTimes;
    public int scriptLineIndex;
    public String[] choiceTexts;
    public int[][] gridData;
    public Image overlayImage2;
    public int messageCount;
    public int scrollLine;
    public boolean effectActive;
    public int effectStep;
    public static byte[] soundSettings = new byte[4];
    public boolean enabled;
    public boolean finishedFlag;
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
                if (paused2) {
                    if (messageBox != null) {
                        ServiceMode = false;
                        messageBox.draw();
                    }
                    if (layerMode == 2 && bottomLayer != null) {
                        ServiceMode = true;
                        bottomLayer.drawOverlay();
                    }
                }

                // Taken after the paused-layer drawing, so those draws are not counted against the
                // frame budget.
                long timeStart = System.currentTimeMillis();
                if (state >= -1 && state < 100) {
                    frameCounter++;
                    advanceScript();
                    stepCount++;
                    if (tickTimerEnabled) {
                        timerTicks++;
                    }
                    switch (state) {
                        case 10:
                            // A script line fires only when stepCount equals its time exactly.
                            // Times must therefore be positive and strictly increasing. If two
                            // lines share a time, the second is never reached.
                            if (stepCount > 0 && scriptLineIndex < scriptLines.length) {
                                if (stepCount == scriptLineTimes[scriptLineIndex]) {
                                    onResourceLoaded(scriptLines[scriptLineIndex], mainLoader);
                                    scriptLineIndex++;
                                    messageCount = 0;
                                    scrollLine = 0;
                                }
                            } else if (stepCount > scriptLineTimes[scriptLines.length - 1] + 15 && scriptLineIndex >= scriptLines.length) {
                                scriptLineIndex = 0;
                                messageCount = 0;
                                scrollLine = 0;
                                background2 = null;
                                overlayImage2 = null;
                                hasMessage = false;
                                scrolling = true;
                                System.gc();
                                if (skipIntro == true) {
                                    scrolling = false;
                                    leaveScene(0);
                                } else {
                                    startGame2(false, 1);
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
                                        stepEntity(target, target.direction);
                                    }
                                } else {
                                    paused = finishedFlag;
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
                            if (cooldowns2[118] > 0) {
                                if (cooldowns2[252] > 0) {
                                    loadScript(scriptLoader, scriptFiles[1]);
                                }
                            }

                            // Index 0 of enemies is skipped.
                            for (int j3 = 1; j3 < enemies.size(); j3++) {
                                Unit le = (Unit) enemies.get(j3);
                                if (le.moveInterval > 0) {
                                    // Wandering entities update only on even frames.
                                    if (frameCounter % 2 == 0) {
                                        byte byte1 = le.direction;
                                        le.turnTo(byte1);
                                        // Every direction in the list that passes trySpriteMove
                                        // takes a step, so an entity can step more than once in a
                                        // frame. The original facing is restored afterwards.
                                        for (int j5 = 0; j5 < le.directions.length; j5++) {
                                            le.turnTo(le.directions[j5]);
                                            if (trySpriteMove(le) == true) {
                                                le.moving = true;
                                                stepEntity(le, le.direction);
                                                if (phase == 5 && subState == 12) {
                                                    activeEntityId = -1;
                                                    subState = 11;
                                                }
                                                le.moving = false;
                                            }
                                        }
                                        le.setDirection(byte1);
                                        le.moveCounter++;
                                        le.animFrame++;
                                        // With moveInterval 3, the counter resets on every fourth
                                        // update. Because updates happen on even frames only, that
                                        // is every eighth frame.
                                        if (le.moveCounter > le.moveInterval) {
                                            le.moveCounter = 0;
                                            le.turnTo(byte1);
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
                                    applyRandomTurn(le, 10);
                                    updateRole(le);
                                }
                            }


                            // Follower n reads history row n*4: follower 1 uses row 4, follower 2
                            // row 8 and follower 3 row 12. cache2 has 16 rows, so only three
                            // followers after index 0 fit.
                            int k1 = 1;
                            for (int l1 = 1; l1 < followers.size(); l1++) {
                                Unit le_0 = (Unit) followers.get(l1);
                                le_0.posX = cache2[(k1) * 4][0];
                                le_0.posY = cache2[(k1) * 4][1];
                                le_0.direction = (byte) cache2[(k1) * 4][2];
                                // While the player or the follower is in state 5, or the player is
                                // mounted, both the recorded and previous action become 0. No
                                // animation change fires then.
                                if (player.state == 5 || le_0.state == 5 || player.mounted) {
                                    cache2[(k1) * 4][3] = 0;
                                    le_0.prevAction = 0;
                                }

                                le_0.action = (byte) cache2[(k1) * 4][3];
                                if (le_0.action != le_0.prevAction) {
                                    logEvent("SwR" + l1, le_0.action);
                                    if (l1 == followers.size() - 1 && le_0.action < 3) {
                                    }
                                    le_0.updateAnimation(1);
                                }

                                le_0.drawX = le_0.posX;
                                le_0.drawY = le_0.posY;

                                // The 4-pixel left shift for unmounted followers applies only when
                                // facingMode is 2.
                                int i1 = 0;
                                if (!le_0.mounted) {
                                    i1 += 4;
                                }

                                if (le_0.facingMode == 2) {
                                    le_0.drawX = le_0.posX - i1;
                                    le_0.drawY = le_0.posY;
                                }

                                // Followers always show the player's animation frame.
                                le_0.animFrame = player.animFrame;

                                k1++;
                            }

                            // dayCount -1 disables the countdown. Each dayCount unit lasts 600
                            // frames, and the script loads on frame dayCount*600 + hourCount + 1.
                            // dayCount 2 with hourCount 0 fires on frame 1201.
                            if (dayCount != -1) {
                                if (hourCount == 0 && dayCount == 0) {
                                    dayCount = -1;
                                    hourCount = 0;
                                    scrollOffset = 0;

                                    logEvent("time1", 0);
                                    loadScript(scriptLoader, nextScript);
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
                            // The compare uses the value before the increment, so cache cycles 0,
                            // 1, 2, 3, 4, 0.
                            if (cache++ > 3) {
                                cache = 0;
                            }
                            break;
                        case 14:
                            // Waiting time is counted as frameDelay per frame, not by the clock. A
                            // waitDuration of 0 or less never ends the wait here.
                            waitElapsed += frameDelay;
                            if (waitDuration > 0 && waitElapsed >= waitDuration) {
                                waiting = false;
                                waitElapsed = 0;
                                menuObject3 = null;
                                System.gc();
                                setPhase(3);
                                state = 11;
                                // subState 16 resumes state 16 with a reset action menu instead of
                                // gameplay state 11.
                                if (subState == 16) {
                                    state = subState;
                                    actionMenu.reset();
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
                                state = 11;
                            }
                            break;
                        case 40:
                            if (fireworkType == 3) {
                                fireworkMenu.spawn(6);
                            } else if (fireworkType == 2) {
                                if (fireworkAlpha > 0) {
                                    // fireworkAlpha must stay between 1 and 10 so the divisor
                                    // stays between 10 and 1. At 10 a spawn happens every frame;
                                    // at 1, every tenth frame.
                                    if (stepCount % (11 - fireworkAlpha) == 0) {
                                        fireworkMenu.spawn(6);
                                        // Values 51 to 99 of the 0 to 99 range pass, so roughly
                                        // half of the spawns lower fireworkAlpha.
                                        if (Math.abs(random.nextInt()) % 100 > 50) {
                                            fireworkAlpha--;
                                        }
                                    }
                                } else {
                                    fireworkAlpha = 0;
                                    fireworkType = 1;
                                }
                            }
                            break;
                        case 39:
                            // stepCount gets a second increment here, so it advances by two per
                            // frame in this state.
                            stepCount++;
                            if (messageCount % 10 == 0) {
                                // Outside 11 to 30 the timer only counts down. Inside that range
                                // each value also picks the effect frame.
                                // findEntityById(actorIndex2) must keep returning the same entity.
                                if (findEntityById(actorIndex2).effectTimer > 30 || findEntityById(actorIndex2).effectTimer <= 10) {
                                    findEntityById(actorIndex2).effectTimer--;
                                } else {
                                    switch (findEntityById(actorIndex2).effectTimer) {
                                        case 11:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 3;
                                            break;
                                        case 12:
                                        case 13:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 2;
                                            break;
                                        case 14:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 1;
                                            break;
                                        case 15:
                                        case 16:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 2;
                                            break;
                                        case 17:
                                        case 18:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 1;
                                            break;
                                        case 19:
                                        case 20:
                                        case 21:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 2;
                                            break;
                                        case 22:
                                        case 23:
                                        case 24:
                                        case 25:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 1;
                                            break;
                                        case 26:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 0;
                                            break;
                                        case 27:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 1;
                                            break;
                                        case 28:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 0;
                                            break;
                                        case 29:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 1;
                                            break;
                                        case 30:
                                            findEntityById(actorIndex2).effectTimer--;
                                            findEntityById(actorIndex2).effectFrame = 0;
                                            break;
                                    }
                                }
                            }
                    }
                    for (int j6 = 0; j6 < effects.size(); j6++) {
                        if (((ImageCache) effects.get(j6)).finished) {
                            effects.remove(j6);
                        } else {
                            ((ImageCache) effects.get(j6)).update();
                        }
                    }

                    // State 9 is excluded from automatic advance. Manual mode refreshes the screen
                    // instead.
                    if (autoAdvance == true && state != 9) {
                        advance();
                    }
                    if (autoAdvance == false) {
                        refreshScreen();
                    }
                    // resultTimer falls by one per frame. With both rewards and events, rewards
                    // show at 100 and events at 50. Otherwise rewards, or the failure text when
                    // there is no reward, show at 50. At 0 the screen switches.
                    if (showingResult) {
                        updateResult();
                        if (hasReward) {
                            if (eventMessages != null) {
                                if (resultTimer == 100) {
                                    resultMenu = createMessageMenu(rewardMessages);
                                } else if (resultTimer == 50) {
                                    resultMenu = createMessageMenu(eventMessages);
                                }
                            } else if (resultTimer == 50) {
                                resultMenu = createMessageMenu(rewardMessages);
                            }
                        } else if (resultTimer == 50) {
                            String[] ss = new String[1];
                            ss[0] = "\u6218\u6597\u5931\u8d25";
                            resultMenu = createMessageMenu(ss);
                        }
                        if (resultTimer == 0) {
                            switchScreen(57);
                        }
                        resultTimer--;
                    }
                } else {
                    switch (state) {
                        case 100:
                            stepCount++;
                            // The menu is built once, on the 25th frame of state 100.
                            if (stepCount == 25) {
                                initMenu();
                            }
                            repaint();
                            break;
                        case 101:
                            stepCount++;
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
                            alpha += effectStep;
                            if (alpha > 255) {
                                alpha = 255;
                            }
                            if (alpha < 0) {
                                alpha = 0;
                            }
                            break;

                        case 1:
                            red += effectStep;
                            if (red > 255) {
                                red = 255;
                            }
                            if (red < 0) {
                                red = 0;
                            }
                            break;

                        case 2:
                            green += effectStep;
                            if (green > 255) {
                                green = 255;
                            }
                            if (green < 0) {
                                green = 0;
                            }
                            break;

                        case 3:
                            blue += effectStep;
                            if (blue > 255) {
                                blue = 255;
                            }
                            if (blue < 0) {
                                blue = 0;
                            }
                            break;

                        case 4:
                            // Integer halving means a step of 1 changes nothing and a step of 5
                            // adds 2. Volume is clamped to 0 to 100.
                            soundSettings[2] += effectStep / 2;
                            if (soundSettings[2] > 100) {
                                soundSettings[2] = 100;
                            }
                            if (soundSettings[2] < 0) {
                                soundSettings[2] = 0;
                            }
                            // Reaching volume 0 while sound is on turns sound off. Any change
                            // while sound is off turns it back on before the volume is applied.
                            if (soundSettings[0] == 1 && soundSettings[2] == 0) {
                                setSoundOption(false);
                            } else if (soundSettings[0] == 0) {
                                setSoundOption(true);
                            } else {
                                display.setVolume(soundSettings[2]);
                            }
                            break;
                    }
                    color = (alpha * 0x1000000) + (red * 0x10000) + (green * 256) + blue;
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
    private void onStateEvent(int startId, int count) {
        gridData = null;
        choiceTexts = null;
        fireworkMenu = null;
        state = 11;
        if (startId >= 167 && startId <= 178) {
            giveReward(startId, false, count);
        } else {
            for (int i = 0; i < count; i++) {
                giveReward(startId + i, false, 1);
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
        int i1 = 0;
        ObjectList vector = new ObjectList(90);

        for (int j1 = 1; j1 < s.length(); j1++) {
            l += font.charWidth(s.charAt(j1));
            if (l >= i || s.charAt(j1) == '\n') {
                k = j1;

                vector.add(new String(s.substring(j, k)));
                j = j1;
                if (s.charAt(j1) == '\n') {
                    j++;
                }

                i1++;
                l = 0;
            }
        }

        // Appends the text after the last cut. An empty string yields an empty array.
        if (k < s.length()) {
            if (s.charAt(k) == '\n') {
                k++;
            }
            vector.add(new String(s.substring(k, s.length())));
        }

        String as[] = new String[vector.size()];
        for (int k1 = 0; k1 < vector.size(); k1++) {
            as[k1] = (String) vector.get(k1);
        }

        return as;
    }
}
