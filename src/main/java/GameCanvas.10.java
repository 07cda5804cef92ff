import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Battle screen driven by runState codes. currentHp, maxHp, mp, cooldown and experience are
 * indexed by a unit's statIndex, while damage, damageDealt and offsetX/offsetY are indexed by a
 * unit's position in allyUnits or enemies.
 */
public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {

  static final String readLabel = "读取";
  static final String receivingLabel = "正在接收数据...";
  static final byte STATE_INTRO = 17;
  static int tag;
  int difficult2 = 1;
  byte[][] screenMapCanbot;
  static int ITEM_LIMIT = 256;
  byte turnFlag;
  static int[] itemCounts;
  int[] cooldown = new int[3];
  int[] experience = new int[3];
  static int[] currentHp = new int[3];
  static int[] maxHp = new int[3];
  static int[] mp = new int[3];
  int[] attack = new int[3];
  public int[] attack3 = new int[3];
  public int[] effectType = new int[3];
  public int[] rangeBonus = new int[3];
  public int savedY;
  public int savedX;
  public boolean flagged;
  public String[] infoLines;
  static final String[] menuItems = { "新的历程", "旧的回忆", "游戏帮助", "制 作 群",
    "关于游戏", "退出游戏" };
  static final String[] actionLabels = { "攻击", "魔法", "防御", "物品", "逃跑" };
  static final String magicLabel = "魔防";
  static final String attributeLabel = "特属";
  static byte screenState;
  static ResourceLoader audio;
  static ResourceLoader resourceLoader;
  static final byte STATE_TITLE = 21;
  static final byte dataOffset = 24;
  static final byte KEY_UP3 = 79;
  static final byte KEY_UP4 = 38;
  byte facing;
  Image mapImage;
  static int currentAction;
  boolean ended;
  boolean battleOver2;
  static boolean playerTurn;
  boolean attackerIsEnemy;
  boolean isPaused;
  static boolean escaped;
  boolean effectActive2;
  boolean multiTarget;
  int[] damageDealt;
  int[] damage;
  int animationId;
  public int[] actorOrder;
  public int[] attackQueue;
  public int[] magicSlots;
  public int[] attackCounts;
  public int actionCount2;
  public int attackCount;
  public int selectedIndex;
  public int actorIndex;
  public static int[] cooldowns;
  public int[] playerCooldown;
  public final int[] offsetX;
  public final int[] offsetY;
  public int anchorY;
  public int effectX;
  public int animationTime;
  public boolean battleMode;
  public int delayTicks;
  public boolean hasReward;
  public String[] rewardMessages;
  public String[] eventMessages;
  static ObjectList partyList = new ObjectList(3);
  static Unit[] allyUnits;
  static Unit[] enemies;
  static boolean busy;
  int animFrame2;
  boolean canAct;
  int activeEntityId;
  static Image[] effectImages = new Image[3];
  public static Random random = new Random();
  public static String[] itemNames;
  Menu mainMenu;
  Menu commandMenu;
  static String[] skillNames;
  public String[] commandLabels;
  public int messageCount;
  public int stepCount2;
  public int anchorX;
  public boolean autoTargeting;
  public boolean[] actedFlags2;
  boolean allMode;
  public byte abilityType;
  int backgroundMusicId;

  /**
   * Runs one battle state: 52/53 resolve an ally's action, 54/55 an enemy's, 57 and 60 end the
   * battle, and 61/62 play the hit. States may call runState recursively, so every field written
   * before such a call is already set when the nested state runs.
   */
  public void runState(int state) {
    // Every state starts with no pending action. The animation frame is kept while an effect
    // animation is active so that it is not restarted.
    currentAction = -1;
    if (!this.effectActive2) {
      this.animFrame2 = 0;
    }
    switch (state) {
      case 51:
        busy = false;
        break;

      case 52:
        this.ended = false;

        allyUnits[this.actorOrder[0]].counter = 0;
        // While an effect animation runs, state 58 clears effectActive2 and starts 53 instead.
        if (!this.effectActive2) {
          startAction(53);
        }
        break;

      case 53: {
        this.animationTime = 0x88000000;
        this.battleOver2 = false;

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
              int id = allyUnits[i].statIndex;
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
                    allyUnits[i].fearTimer = 0;
                    break;
                  case 7:
                    if (allyUnits[i].hasteTimer > 0) {
                      allyUnits[i].hasteTimer = 0;
                    } else {
                      allyUnits[i].hasteDuration = 3;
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
                    allyUnits[i].skillCooldown = 0;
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

                        if (allyUnits[this.actorOrder[0]].confuseDuration > 0) {
                          allyUnits[this.actorOrder[0]].confuseDuration = 0;
                        } else {
                          allyUnits[this.actorOrder[0]].confuseTimer = 6;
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
                // effectType 10 gives a rangeBonus percent chance to set actionFlag 2 on the
                // target. For example, a rangeBonus of 30 gives a 30% chance.
                if (this.effectType[this.actorOrder[0]] == 10
                    && Math.abs(random.nextInt()
                    % 100) < this.rangeBonus[this.actorOrder[0]]) {
                  GameCanvas.enemies[this.selectedIndex].actionFlag = 2;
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
                          GameCanvas.enemies[this.selectedIndex].actionFlag = 2;
                        }

                        break;
                    }

                    break;
                  case 32:
                    if (Math.abs(random.nextInt()) % 100 > 20) {
                      GameCanvas.enemies[this.selectedIndex].hasteTimer = 3;
                    }
                    break;
                  case 30:
                    // A 49% chance, and only when skillCooldown is zero. For example, attack3 40
                    // gives 10 bonus damage, 20 with hasteDuration, or 5 with hasteTimer. Then
                    // skillCooldown 5 blocks reapplication.
                    if (Math.abs(random.nextInt()) % 100 > 50
                        && GameCanvas.enemies[this.selectedIndex].skillCooldown == 0) {
                      GameCanvas.enemies[this.selectedIndex].bonusDamage = this.attack3[this.actorOrder[0]]
                          / 4;

                      if (allyUnits[this.actorOrder[0]].hasteDuration > 0) {
                        GameCanvas.enemies[this.selectedIndex].bonusDamage = GameCanvas.enemies[this.selectedIndex].bonusDamage
                            * 2;
                      } else if (allyUnits[this.actorOrder[0]].hasteTimer > 0) {
                        GameCanvas.enemies[this.selectedIndex].bonusDamage = Math.abs(GameCanvas.enemies[this.selectedIndex].bonusDamage
                            / 2);
                      }

                      GameCanvas.enemies[this.selectedIndex].skillCooldown = 5;
                    }
                    break;
                  case 31:
                    if (Math.abs(random.nextInt()) % 100 > 75) {
                      GameCanvas.enemies[this.selectedIndex].fearTimer = 3;
                    }
                    break;
                }

              }

              // damage is indexed by enemy position, so it must be filled for every enemy that
              // allMode can reach.
              GameCanvas.enemies[this.selectedIndex].hp -= damage[this.selectedIndex];
              if (GameCanvas.enemies[this.selectedIndex].hp <= 0) {
                GameCanvas.enemies[this.selectedIndex].dead = true;
                // attackCounts[0] holds the number of live enemies, and slots 1..count+1 hold
                // their indices.
                this.attackCounts[0]--;
                // The last enemy is down: state 60 settles the victory, and return skips the turn
                // bookkeeping below.
                if (this.attackCounts[0] <= 0) {
                  spawnParticles(Unit.baseX
                      + this.offsetX[this.selectedIndex]
                      + GameCanvas.enemies[this.selectedIndex].width
                      / 2,
                      Unit.baseY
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
                spawnParticles(Unit.baseX
                    + this.offsetX[this.selectedIndex]
                    + GameCanvas.enemies[this.selectedIndex].width / 2,
                    Unit.baseY
                    + this.offsetY[this.selectedIndex]
                    + GameCanvas.enemies[this.selectedIndex].height / 2,
                    40, 20, 1, 1, true);

                int j = -1;
                // The count was already decremented, so the old last slot is count+1. For example,
                // slots [0,1,2] with 1 removed become [0,2,-1].
                for (s = 1; s <= this.attackCounts[0] + 1; s++) {
                  if (this.attackCounts[s] == this.selectedIndex) {
                    j = s;
                    break;
                  }
                }
                if (j >= 0) {
                  for (s = j; s < this.attackCounts[0] + 1; s++) {
                    this.attackCounts[s] = this.attackCounts[s + 1];
                  }

                }
                this.attackCounts[this.attackCounts[0] + 1] = -1;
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
          cooldowns[allyUnits[this.actorOrder[0]].statIndex] = 0;

          runState(62);
        }
        // One actor has used its turn. selectedIndex -1 means no target is chosen.
        this.actionCount2--;
        this.selectedIndex = -1;
        for (int i = 0; i < allyUnits.length; i++) {
          if (!allyUnits[i].dead) {
            this.actedFlags2[i] = true;
          }
        }
        this.autoTargeting = false;
        busy = false;
        if (this.effectActive2) {
          this.effectActive2 = false;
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
            m = allyUnits[this.actorIndex].statIndex;

            // damageDealt is indexed by array position, but hp is indexed by statIndex.
            currentHp[m] = currentHp[m] - this.damageDealt[this.actorIndex];
            s = 0;

            if (currentHp[m] <= 0) {
              currentHp[m] = 0;
              allyUnits[this.actorIndex].dead = true;

              // magicSlots[0] holds the number of live allies, and slots 1..count+1 hold their
              // indices. The layout mirrors attackCounts.
              this.magicSlots[0]--;
              // busy is held while the fallen ally's resources are released.
              busy = true;
              releaseResources();
              busy = false;
              // No ally is left. State 60 sees magicSlots[0] equal to 0 and takes the defeat path.
              if (this.magicSlots[0] <= 0) {
                this.magicSlots[0] = 0;
                runState(60);
                return;
              }
              s = 1;
              // drop the fallen ally from the turn order
              int j = -1;
              // The inclusive bound matches actionCount2 being the last index of actorOrder.
              for (int k = 0; k <= this.actionCount2; k++) {
                if (this.actorOrder[k] == this.actorIndex) {
                  j = k;
                  break;
                }
              }

              if (j >= 0) {
                for (int k = j; k < this.actionCount2; k++) {
                  this.actorOrder[k] = this.actorOrder[k + 1];
                }

                this.actorOrder[this.actionCount2] = -1;
                this.actionCount2--;
              }
              int k = -1;
              for (j = 1; j <= this.magicSlots[0] + 1; j++) {
                if (this.magicSlots[j] == this.actorIndex) {
                  k = j;
                  break;
                }
              }
              if (k >= 0) {
                for (j = k; j < this.magicSlots[0] + 1; j++) {
                  this.magicSlots[j] = this.magicSlots[j + 1];
                }
              }
              this.magicSlots[this.magicSlots[0] + 1] = -1;

            }
            if (!this.allMode) {
              break;
            }
          }
        }
        if (currentHp[m] >= 0 || s != 0) {
          GameCanvas.enemies[this.attackQueue[0]].ready = false;
          this.playerCooldown[this.attackQueue[0]] = 0;
          runState(61);
        }
        for (int i = 0; i < allyUnits.length; i++) {
          if (!allyUnits[i].dead) {
            // Here actedFlags2 is indexed by statIndex, whereas state 53 uses the array position.
            this.actedFlags2[allyUnits[i].statIndex] = true;
          }
        }
        this.actorIndex = -1;
        busy = false;
        break;
      }

      case 57:
        this.hasReward = true;
        redraw();
        // At least one ally is alive. Play the active entity's portrait resource, or restart the
        // level if there is none.
        if (this.magicSlots[0] > 0) {

          if (this.activeEntityId >= 0
              && findEntityById(this.activeEntityId).portrait != null) {
            playResource(audio, findEntityById(this.activeEntityId).portrait);
          } else {
            restartLevel();
          }

          screenState = 11;
        } else {
          playResource(resourceLoader, "/end.s");
        }
        // Both outcomes reset the battle and return to screen state 11.
        resetBattle();

        this.stepCount2 = 0;
        setPhase(3);
        screenState = 11;
        busy = false;
        break;

      case 58:
        this.effectActive2 = false;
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
        this.canAct = false;
        this.battleMode = true;
        // Rewards are given only on victory, that is, when some ally is still alive.
        if (this.magicSlots[0] > 0) {

          playFightMusic(0, 1);
          int totalCooldown = 0;

          for (int i = 0; i < GameCanvas.enemies.length; i++) {
            // Sums column 1 of each enemy's grid row, including enemies already dead. The sum
            // drives both gold and experience. For example, a sum of 30 gives 15 gold and 45
            // experience.
            totalCooldown += readGridC(GameCanvas.enemies[i].statIndex, 1);
          }
          int partyExp = totalCooldown;
          // One reward line plus one line per party member. This assumes allyUnits is no longer
          // than partyList.
          this.rewardMessages = new String[partyList.size() + 1];
          // usually gold, sometimes an item dropped by a random enemy
          if (Math.abs(random.nextInt()) % 10 != 1) {
            // The gold message shows the amount multiplied by difficult2.
            addGold(partyExp / 2, false);
            this.rewardMessages[0] = new StringBuffer().append("得到金币：")
                .append(partyExp / 2 * this.difficult2).toString();
          } else {
            int v = pickRandomCard(GameCanvas.enemies[Math.abs(random.nextInt()
                % GameCanvas.enemies.length)].statIndex);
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
          ObjectList messages = new ObjectList(10);

          int s = 0;
          for (int i = 0; i < allyUnits.length; i++) {
            s = allyUnits[i].statIndex;
            // A value of 20 in experience[s] stops further gain. Experience is accumulated in
            // cooldown[s].
            if (this.experience[s] < 20) {
              this.cooldown[s] = this.cooldown[s] + partyExp * 3 / 2;
            }
            int lex = this.experience[s];
            // At most one level-up per battle, even if the gain covers several thresholds.
            if (this.cooldown[s] >= getAttackValue(s)) {
              if (!allyUnits[i].promoted) {
                levelUpUnit(s);
              } else {
                // Promoted units level through the index stored under "zhuan" plus the stat index.
                levelUpUnit(lookupValue(new StringBuffer().append("zhuan")
                    .append(s).toString()));
              }
            }
            String s3 = "";
            // lex holds the value before the level-up, so a message appears only when it actually
            // rose.
            if (lex < this.experience[s]) {
              if (allyUnits.length > 1) {
                s3 = new StringBuffer().append(allyUnits[i].name).append(" ")
                    .toString();
              }
              messages.add(new StringBuffer().append(s3).append("升级至：")
                  .append(this.experience[s]).toString());

            }

          }

          // The display time doubles when there are level-up messages to show.
          this.delayTicks = 50;
          if (messages.size() > 0) {
            this.eventMessages = new String[messages.size()];
            for (int i = 0; i < messages.size(); i++) {
              this.eventMessages[i] = (String) messages.get(i);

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
      if (enemies[this.selectedIndex].fearTimer != 0) {
        enemies[this.selectedIndex].fearTimer = 0;
      }

      switch (this.effectType[this.actorOrder[0]]) {
        case 1:
          // rangeBonus is a percent chance. The value "abs(nextInt % 100)" falls in 0..99, so a
          // bonus of 25 passes 25% of the time.
          if (enemies[this.selectedIndex].skillCooldown == 0
              && Math.abs(random.nextInt()
              % 100) < this.rangeBonus[this.actorOrder[0]]) {
            enemies[this.selectedIndex].bonusDamage = this.attack3[this.actorOrder[0]]
                / 4;
            if (allyUnits[this.actorOrder[0]].hasteDuration > 0) {
              enemies[this.selectedIndex].bonusDamage = enemies[this.selectedIndex].bonusDamage
                  * 2;
            } else if (allyUnits[this.actorOrder[0]].hasteTimer > 0) {
              enemies[this.selectedIndex].bonusDamage = Math.abs(enemies[this.selectedIndex].bonusDamage
                  / 2);
            }

            enemies[this.selectedIndex].skillCooldown = 5;
          }
          break;
        case 2:
          // The chance is 1 in (100 / rangeBonus); for example, 25 gives 1 in 4. rangeBonus must
          // be from 1 to 100, or the modulo divides by zero.
          if (Math.abs(random.nextInt()
              % (100 / this.rangeBonus[this.actorOrder[0]])) == 0) {
            currentHp[allyUnits[this.actorOrder[0]].statIndex] = currentHp[allyUnits[this.actorOrder[0]].statIndex]
                + this.attack[this.actorOrder[0]] / 2;

            if (currentHp[allyUnits[this.actorOrder[0]].statIndex] >= maxHp[allyUnits[this.actorOrder[0]].statIndex]) {
              currentHp[allyUnits[this.actorOrder[0]].statIndex] = maxHp[allyUnits[this.actorOrder[0]].statIndex];
            }

          }

          break;

        case 3:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            enemies[this.selectedIndex].fearTimer = 3;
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
            if (enemies[this.selectedIndex].hasteDuration > 0) {
              enemies[this.selectedIndex].hasteDuration = 0;
            } else {
              enemies[this.selectedIndex].hasteTimer = 3;
            }
          }

          break;

        case 11:
          if (Math.abs(random.nextInt() % 100) < this.rangeBonus[this.actorOrder[0]]) {
            // The player side sets actionFlag 1, while the enemy side sets 2.
            enemies[this.selectedIndex].actionFlag = 1;
          }
          break;
      }

    } else {
      if (allyUnits[this.actorIndex].fearTimer > 0) {
        allyUnits[this.actorIndex].fearTimer = 0;
      }
      switch (enemies[this.attackQueue[0]].skillType) {
        case 1:
          if (allyUnits[this.actorIndex].skillCooldown == 0 && Math.abs(random.nextInt()
              % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            allyUnits[this.actorIndex].bonusDamage = enemies[this.attackQueue[0]].power / 4;
            allyUnits[this.actorIndex].skillCooldown = 5;
          }

          break;

        case 3:
          if (allyUnits[this.actorIndex].fearTimer == 0 && Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            allyUnits[this.actorIndex].fearTimer = 3;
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
            if (allyUnits[this.actorIndex].hasteDuration > 0) {
              allyUnits[this.actorIndex].hasteDuration = 0;
            }

            allyUnits[this.actorIndex].hasteTimer = 3;
          }

          break;

        case 11:
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            allyUnits[this.actorIndex].actionFlag = 2;
          }

          break;

        case 9:
          if (Math.abs(random.nextInt() % (100 / enemies[this.attackQueue[0]].chance)) == 0) {
            // Drains a quarter of the enemy's atkBonus from mp.
            mp[allyUnits[this.actorIndex].statIndex] -= enemies[this.attackQueue[0]].atkBonus / 4;

          }
          // The clamp runs whether or not the drain hit, so mp never stays negative.
          if (mp[allyUnits[this.actorIndex].statIndex] < 0) {
            mp[allyUnits[this.actorIndex].statIndex] = 0;
          }
          break;
      }

    }

  }
}
