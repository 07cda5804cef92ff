import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Runs the battle loop. Allies fill gauges per slot, enemies per index, and once a gauge fills the
 * unit joins a queue. Queued enemies always act before queued allies.
 */
public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {

    String infoText;

    byte[][] tileData;

    /**
     * Indexed by ally slot, not by position in allyUnits. This is the amount added to an ally's
     * gauge on each advance.
     */
    static int[] speed = new int[3];
    /**
     * Indexed by ally slot. This is the value at which an ally's gauge counts as full.
     */
    static int[] magic = new int[3];
    static final String[] actionLabels = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final byte KEY_UP = (byte) 0x26;
    byte facing;
    static int currentAction;

    boolean attackerIsEnemy;
    boolean allyAttacking;
    int animationId;

    public int[] actorOrder;

    public int[] attackQueue;

    public int actionCount2;

    public int attackCount;

    public int selectedIndex;

    public int actorIndex;

    /**
     * Ally gauges, indexed by slot like speed and magic.
     */
    public static int[] cooldowns;  //计时器

    /**
     * Enemy gauges, indexed by position in enemies, not by slot.
     */
    public int[] playerCooldown; //计时器

    public final int[] offsetX;

    public final int[] offsetY;

    public ObjectList animQueue;

    static Unit[] allyUnits;

    static Unit[] enemies;

    int animFrame2;

    boolean canAct;

    static Image[] effectImages = new Image[3];

    int animFrame;

    public static Random random = new Random();

    public boolean paused2;

    public boolean autoTargeting;

    public boolean[] actedFlags2;

    boolean allMode;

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
                int speedTemp = temp.slot;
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

                            // Pre-increment means actionCount2 points at the last filled entry, so
                            // -1 means the queue is empty.
                            if (allyUnits[i].stunTurns == 0 && allyUnits[i].sleepTurns == 0)
                            {
                                actorOrder[++actionCount2] = i;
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

                    if (this.playerCooldown[i] < temp.gaugeMax)
                    {

                        // Haste does not speed up an enemy's gauge, yet the enemy's hasteTurns
                        // still counts down below.
                        if (enemies[i].slowTurns == 0)
                        {
                            playerCooldown[i] += enemies[i].gaugeSpeed;
                        }
                        else
                        {
                            playerCooldown[i] += (enemies[i].gaugeSpeed / 2);
                        }

                        if (playerCooldown[i] >= temp.gaugeMax)
                        {

                            playerCooldown[i] = temp.gaugeMax;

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

                                playerCooldown[i] = 0;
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
                    if (this.actedFlags2[allyUnits[this.actorOrder[0]].slot])
                    {
                        if (allyUnits[this.actorOrder[0]].sleepTurns == 0 && allyUnits[this.actorOrder[0]].stunTurns == 0)
                        {
                            this.canAct = false;
                            this.actedFlags2[allyUnits[this.actorOrder[0]].slot] = false;
                            allyUnits[this.actorOrder[0]].acting = true;
                            // 加载我方战斗界面图像
                            loadFightImages(allyUnits[this.actorOrder[0]].slot);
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
                    this.clearActedFlags(this.autoTargeting);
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
        this.animFrame2++;
        switch (currentAction)
        {

        case 51:
            runState(51);
            break;

        case 52:

            // The hit lands at frame 5 and the state moves on after frame 8.
            if (this.animFrame2 == 5)
            {
                allyUnits[actorOrder[0]].pose = 2;
                useSkill(0);
            }

            if (this.animFrame2 > 8)
            {
                runState(52);
            }
            break;

        case 53:

            // The wait is longer when a skill effect is present: frame 10 instead of frame 5.
            if (this.allyUnits[this.actorOrder[0]].skillEffect > 0)
            {

                if (this.animFrame2 == 10)
                {
                    runState(53);
                }

            }
            else
            {

                if (this.animFrame2 == 5)
                {
                    runState(53);
                }

            }
            break;

        case 54:
            // The enemy hit lands at frame 8 and the state moves on after frame 11.
            if (this.animFrame2 == 8)
            {
                useSkill(1);
            }
            if (this.animFrame2 > 11)
            {
                runState(54);
            }
            break;

        case 55:

            if (this.enemies[this.attackQueue[0]].skillEffect > 0)
            {

                if (this.animFrame2 == 10)
                {
                    runState(55);
                }

            }
            else
            {

                if (this.animFrame2 == 5)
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
        if (this.allyAttacking || this.attackerIsEnemy)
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
                if (this.animFrame2 > 15)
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
                        im.setParticle(i, Math.abs(random.nextInt() % elementCount), -20, mul * 15, 15, 15);

                    }
                    this.animQueue.add(im);
                }
                break;
            case 11:
                if (this.animFrame2 > 10)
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
                    int tranVal = Math.abs(random.nextInt() % 3);
                    ImageCache im = new ImageCache(effectImages[tranVal], len, 1);
                    for (int i = 0; i < len; i++)
                    {
                        im.setParticle(
                                i,
                                x + offsetX[(tx)] + Math.abs(random.nextInt() % 30),
                                y + offsetY[(tx)] + Math.abs(random.nextInt() % 30), 0, -4, 10);

                    }
                    this.animQueue.add(im);
                }
                break;
            case 12:
                // This burst is spawned only once, on the first frame of the state.
                if (animFrame2 == 1)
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
                        y = Unit.allyBaseY;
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
                    this.animQueue.add(im);
                }

                if (this.animFrame2 > 10)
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

}
