import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Battle screen. Per-character stats (attack, agility, hitBonus, dodgeBonus, attack3, currentHp,
 * maxHp, actedFlags) are indexed by a unit's typeIndex. The damage, damageDealt and critFlags
 * arrays and the offsetX and offsetY positions are indexed by battle slot.
 */
public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {
    int animFrame2;
    static final String label = "读取";
    static final String receivingLabel = "正在接收数据...";
    boolean canAct;
    String statusText;
    static Image[] effectImages = new Image[3];
    int animFrame;
    Image[][] frameImages;
    byte turnFlag;
    /**
     * Static and sized for three character types, so HP values persist across GameCanvas
     * instances.
     */
    static int[] currentHp = new int[3];
    static int[] maxHp = new int[3];
    int[] attack = new int[3];
    int[] agility2 = new int[3];
    public int[] hitBonus = new int[3];
    public int[] dodgeBonus = new int[3];
    public int[] attack3 = new int[3];
    public int[] agility = new int[3];
    static boolean highlightMode;
    boolean[] critFlags = new boolean[3];
    public boolean battleOver;
    static final String[] actionLabels = {
        "攻击", "魔法", "防御", "物品", "逃跑"
    };
    static final String magicLabel = "魔防";
    static byte screenState;
    static ResourceLoader cacheLoader;
    static final byte dataOffset = 24;
    static final byte KEY_UP = 38;
    public static Random random = new Random();
    byte facing;
    static int currentAction;
    boolean ended;
    boolean battleOver2;
    static boolean playerTurn;
    boolean attackerIsEnemy;
    static boolean escaped;
    boolean effectActive2;
    int baseDamage;
    int defenseValue;
    int attackPower;
    int defenseReduction;
    int[] damageDealt;
    int[] damage;
    int animationId;
    public int[] actorOrder;
    public int[] attackQueue;
    public int[] magicSlots;
    public int selectedIndex;
    public int actorIndex;
    public final int[] offsetX;
    public final int[] offsetY;
    public int anchorX;
    public int anchorY;
    public int offsetDx;
    public int offsetDy;
    public int effectX;
    public int effectY;
    public int animationTime;
    int[] enemyXs;
    static Unit[] allyUnits;
    static Unit[] enemies;
    Menu battleMenu;
    public boolean paused2;
    public int blinkCounter;
    public boolean[] actedFlags;
    boolean allMode;

    /**
     * Fills damageDealt[slot] when category is 1, otherwise damage[slot]. Category 1 is an enemy
     * hitting an ally. Otherwise, with effectActive2 set, an ally's skill is resolved by the
     * column-1 code of animationId; without it, an ally's normal attack. The result is left in the
     * slot array and is not returned.
     */
    public void calcDamage(int category, int actorId) {
        if (category == 1) {
            if (attackerIsEnemy) {
                this.actorIndex = actorId;

                // The roll gives 95 to 100 percent of the stat, for example agility 40 gives 38 to
                // 40.
                defenseValue = agility[allyUnits[this.actorIndex].typeIndex] * (95 + Math.abs(random.nextInt()) % 6) / 100;
                if (this.actedFlags[allyUnits[this.actorIndex].typeIndex]) {
                    // A unit flagged in actedFlags gets half again its defence, for example 40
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

                // Protect and weaken on the attacking enemy scale its defenseBonus, which is added
                // to the damage. Protect wins when both are set.
                if (enemies[this.attackQueue[0]].protectTurns == 0 && enemies[this.attackQueue[0]].weakenTurns == 0) {
                    damageDealt[this.actorIndex] += enemies[this.attackQueue[0]].defenseBonus + 0;
                } else if (enemies[this.attackQueue[0]].protectTurns > 0) {
                    damageDealt[this.actorIndex] += enemies[this.attackQueue[0]].defenseBonus / 2 + 0;
                } else if (enemies[this.attackQueue[0]].weakenTurns > 0) {
                    damageDealt[this.actorIndex] += enemies[this.attackQueue[0]].defenseBonus * 2 + 0;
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
                defenseValue = agility2[allyUnits[this.actorIndex].typeIndex] * (95 + Math.abs(random.nextInt()) % 6) / 100;
                if (this.actedFlags[allyUnits[this.actorIndex].typeIndex]) {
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
        } else if (this.effectActive2) {
            this.selectedIndex = actorId;

            // Column 1 of the grid row picks the formula: these four codes, codes above 71, or
            // everything else.
            if ((GameCanvas.readGridB(this.animationId, 1) == 2) ||
                    (GameCanvas.readGridB(this.animationId, 1) == 43) ||
                    (GameCanvas.readGridB(this.animationId, 1) == 46) ||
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
                // dodgeBonus of the caster's type must be 1 to 100, or the divisor becomes 0.
                if (Math.abs(random.nextInt() % (100 / this.dodgeBonus[allyUnits[this.actorOrder[0]].typeIndex])) == 0) {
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
                this.defenseReduction = enemies[this.selectedIndex].attack3 * (95 + Math.abs(random.nextInt()) % 6) / 100;
                this.damage[actorId] -= this.defenseReduction;
                if (this.damage[actorId] <= 0) {
                    // baseDamage is not assigned in this branch, so the floor range comes from the
                    // value last stored by a normal attack.
                    this.damage[actorId] = (Math.abs(random.nextInt() % (baseDamage / 10 + 1)) + 1) + 0;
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
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack3[allyUnits[this.actorOrder[0]].typeIndex]);
                } else if (allyUnits[this.actorOrder[0]].protectTurns > 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack3[allyUnits[this.actorOrder[0]].typeIndex] / 2);
                } else if (allyUnits[this.actorOrder[0]].weakenTurns > 0) {
                    this.damage[actorId] = GameCanvas.readGridB(this.animationId, 3) + (this.attack3[allyUnits[this.actorOrder[0]].typeIndex] * 2);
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

                if (Math.abs(random.nextInt() % (100 / this.dodgeBonus[allyUnits[this.actorOrder[0]].typeIndex])) == 0) {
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
            // The target's attack3 serves as its defence, rolled at 95 to 100 percent.
            this.defenseReduction = enemies[this.selectedIndex].attack3 * (95 + Math.abs(random.nextInt()) % 6) / 100;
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
            // hitBonus of the attacker's type must be 1 to 100, or the divisor is 0.
            if (Math.abs(random.nextInt() % (100 / this.hitBonus[allyUnits[this.actorOrder[0]].typeIndex])) == 0) {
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
                this.damage[this.actorOrder[0]] = GameCanvas.readGridB(this.animationId, 3) + this.attack3[allyUnits[this.actorOrder[0]].typeIndex];
            } else if (allyUnits[this.actorOrder[0]].protectTurns > 0) {
                this.damage[this.actorOrder[0]] = GameCanvas.readGridB(this.animationId, 3) + this.attack3[allyUnits[this.actorOrder[0]].typeIndex] / 2;
            } else if (allyUnits[this.actorOrder[0]].weakenTurns > 0) {
                this.damage[this.actorOrder[0]] = GameCanvas.readGridB(this.animationId, 3) + this.attack3[allyUnits[this.actorOrder[0]].typeIndex] * 2;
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
                int temp = 0;
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].dead) {
                        this.calcDamage(temp, i);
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
                if (effectActive2) {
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
                if (effectActive2) {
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
                if (effectActive2) {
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
                if (effectActive2) {
                    effectImages[0] = this.loadImage("/magie/mg12.i");
                } else if (this.attackerIsEnemy) {
                    effectImages[0] = enemies[this.attackQueue[0]].sprites[1];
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
                effectImages[0] = cacheLoader.loadResource("/mg00a.i");
                effectImages[1] = cacheLoader.loadResource("/mg01a.i");
                effectImages[2] = cacheLoader.loadResource("/mg02a.i");
                effectImages[3] = cacheLoader.loadResource("/mg5.i");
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
        animFrame2 = 0;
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
                battleOver2 = true;
                break;
            case 54:
                this.allMode = false;
                battleOver2 = false;
                ended = false;
                releaseResources();

                for (int i = 0; i < allyUnits.length; i++) {
                    allyUnits[i].acted = false;
                }

                screenState = 19;

                playerTurn = true;

                // magicSlots[0] holds a count, and entries 1 to that count hold candidate ally
                // slots. For example {2, 0, 2} picks slot 0 or slot 2. A count of 0 throws
                // ArithmeticException.
                this.actorIndex = magicSlots[Math.abs(random.nextInt() % magicSlots[0]) + 1];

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
                effectActive2 = true;
                // The effect starts at the caster's centre. The travel distance runs from caster
                // to target.
                anchorX = this.effectX = Unit.centerX + offsetX[this.actorOrder[0]];
                this.offsetDx = this.offsetX[this.actorOrder[0]] - this.offsetX[this.selectedIndex];
                if (allyUnits.length > 1) {
                    anchorY = this.effectY = Unit.centerY - 5 + this.offsetY[this.actorOrder[0]];
                    this.offsetDy = this.offsetY[this.actorOrder[0]] - this.offsetY[this.selectedIndex];
                } else {
                    anchorY = this.effectY = Unit.centerY - 5 + this.offsetY[this.actorOrder[0] + 1];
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
                actorIndex = magicSlots[Math.abs(random.nextInt() % magicSlots[0]) + 1];

                effectX = anchorX = Unit.originX + this.offsetX[this.attackQueue[0]];
                // A lone enemy is drawn at the second row position, so offsetY is read one slot
                // down.
                if (enemies.length > 1) {
                    effectY = anchorY = Unit.originY - 5 + this.offsetY[this.attackQueue[0]];
                    this.offsetDy = this.offsetY[this.attackQueue[0]] - this.offsetY[this.actorIndex];
                } else {
                    effectY = anchorY = Unit.originY - 5 + this.offsetY[this.attackQueue[0] + 1];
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
                    enemies[attackQueue[0]].stock -= GameCanvas.readGridB(animationId, 5);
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
}
