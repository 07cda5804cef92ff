import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battle (state 19): the bandit's 'D' fight of m1.pak/talk.s, random encounters of enter.s
 * ('e2,5,6', loadStage(null)), the five commands, victory and defeat. Rule tests stop the enemies'
 * gauges (gaugeSpeed 0) so that only the party acts.
 */
public class BattleTest {
	static final int ATTACK = 0, MAGIC = 1, DEFEND = 2, ITEM = 3, FLEE = 4;
	static GameCanvas game;

	@BeforeClass
	public static void startNewGame() throws Exception {
		game = GameDriver.newGame(new File("target/home-battle"));
		game.runCommand("ffalse,10,10"); // no random encounter unless a test asks for one
	}

	/** Every test ends on the map: a battle left open is won, a defeat starts a new game. */
	@After
	public void backToMap() {
		if (GameCanvas.enemies != null && GameCanvas.screenState == 19 && !game.battleMode) {
			waitForBattle();
			endBattle();
		}
		if (GameCanvas.screenState == 101) {
			GameDriver.newGameFromTitle();
		}
		GameDriver.waitForState(11);
		game.runCommand("ffalse,10,10");
	}

	@Test
	public void scriptedFightRefusesFleeAndIsWonByAttacking() {
		GameDriver.walk(GameDriver.DOWN, 176); // to column 12, right of the wall block, up to row 3
		GameDriver.walk(GameCanvas.player.posX < 192 ? GameDriver.RIGHT : GameDriver.LEFT, 192);
		GameDriver.walk(GameDriver.UP, 48);
		GameDriver.walk(GameDriver.LEFT, 0); // into the bandit
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(12); // 站住！…
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(76); // 要和强盗战斗吗？ 战斗 / 离开
		GameDriver.press(GameDriver.SELECT);
		waitForBattle();
		assertEquals(1, GameCanvas.enemies.length);
		assertEquals("强盗", GameCanvas.enemies[0].name);
		awaitTurn();
		command(FLEE); // refused in a 'D' fight (scriptedBattle); the rest of talk.s waits for the end
		assertEquals("不能撤退", message());
		GameDriver.pause(1000);
		assertEquals(19, GameCanvas.screenState);
		assertEquals(0, game.lookupValue("b1"));
		int gold = game.gold;
		int items = itemTotal();
		int[] exp = (int[]) game.memberExp.clone();
		int level = game.memberLevel[0];
		int maxHp = GameCanvas.maxHp[0];
		game.memberExp[0] = game.getExpToNextLevel(0) - 90; // the swordsman levels up on this fight

		winByAttacking();
		if (game.rewardMessages[0].startsWith("得到金币")) { // g.spr row 3 cell 1 = 60: gold 30
			assertEquals("得到金币：30", game.rewardMessages[0]);
			assertEquals(gold + 30, game.gold);
		} else { // or one item in ten
			assertTrue(game.rewardMessages[0].startsWith("得到："));
			assertEquals(items + 1, itemTotal());
		}
		assertEquals("剑士 经验：+90", game.rewardMessages[1]);
		for (int i = 1; i < 3; i++) {
			assertEquals(exp[i] + 90, game.memberExp[i]);
			assertEquals(level, game.memberLevel[i]);
		}
		assertEquals(level + 1, game.memberLevel[0]);
		assertTrue(GameCanvas.maxHp[0] > maxHp);
		assertEquals(GameCanvas.maxHp[0], GameCanvas.currentHp[0]);
		assertArrayEquals(new String[] { "剑士 升级至：" + (level + 1) }, game.eventMessages);
		waitForMessage("强盗落荒而逃！"); // the rest of talk.s
		assertEquals(1, game.lookupValue("b1"));
		assertEquals(-1, game.findEntityIdByName("强盗"));
		assertFalse(game.inBattle);
		assertNull(GameCanvas.enemies);
	}

	@Test
	public void defeatRunsEndScriptAndReturnsToTheTitle() {
		game.runCommand("Dtrue,商人,true"); // a fight with the merchant, whose sheet the map needs again
		waitForBattle();
		for (int i = 0; i < 3; i++) {
			GameCanvas.currentHp[i] = 1;
		}
		// No key: the enemies act while the command ring waits.
		GameDriver.waitFor("战斗失败", new GameDriver.Condition() {
			public boolean holds() {
				return game.dialogPanel != null && "战斗失败".equals(game.dialogPanel.items[0]);
			}
		});
		assertFalse(game.hasReward);
		waitForMessage("你们被打败了……"); // /end.s; its '20' goes to the title
		GameDriver.waitForState(101);
	}

	@Test
	public void defendRaisesDefenceAndCritDoublesDamage() {
		randomEncounter(true);
		awaitTurn();
		int ally = game.actorOrder[0];
		Unit enemy = GameCanvas.enemies[0];
		int[] stats = { game.physDefense[ally], game.attack[ally], game.critRate[ally] };
		enemy.physDefense = 40;
		enemy.attackStat = 100;
		game.attack[ally] = 100;
		game.physDefense[ally] = 40;

		// The acting ally's attack (calcDamage 0): 100 at 100..105 % less the target's defence 40
		// at 95..100 %, doubled by a crit; critRate (g.spr cell 11) 100 makes every hit one.
		game.critRate[ally] = 100;
		game.selectedIndex = 0;
		game.calcDamage(0, 0);
		game.selectedIndex = -1;
		assertTrue(GameCanvas.highlightMode);
		assertBetween(120, 134, game.damage[0]);

		// An enemy's hit on the defending ally (calcDamage 1, with actorIndex and attackQueue[0]
		// as startAction(54) sets them): 100..101 less 40 at 95..100 %, half again when
		// defending. Crit rate 1 doubles one hit in 100 (highlightMode), 100 every hit.
		command(DEFEND);
		assertTrue(game.defendFlags[ally]);
		enemy.critRate = 1;
		game.attackQueue[0] = 0;
		game.actorIndex = ally;
		game.calcDamage(1, ally);
		assertBetween(40, 44, game.damageDealt[ally] / (GameCanvas.highlightMode ? 2 : 1));
		game.defendFlags[ally] = false;
		game.calcDamage(1, ally);
		assertBetween(60, 63, game.damageDealt[ally] / (GameCanvas.highlightMode ? 2 : 1));
		enemy.critRate = 100;
		game.calcDamage(1, ally);
		assertTrue(GameCanvas.highlightMode);
		assertBetween(120, 126, game.damageDealt[ally]);
		game.attackQueue[0] = -1;
		game.actorIndex = -1;
		game.physDefense[ally] = stats[0];
		game.attack[ally] = stats[1];
		game.critRate[ally] = stats[2];
	}

	@Test
	public void magicChecksItsCostsAndPays() {
		game.runCommand("N0,2,false"); // 血劫 (type 43: 6 MP and 10 HP) for the swordsman
		randomEncounter(true);
		awaitTurnOf(0); // his skills: 恢复术 (type 0, 5 MP), 投斧 (type 72, 8 HP), 血劫
		GameCanvas.mp[0] = 4;
		command(MAGIC);
		assertEquals(32, GameCanvas.screenState);
		GameDriver.press(GameDriver.SELECT);
		assertEquals("法力不足，无法使用此技能！", message());
		GameCanvas.currentHp[0] = 7;
		messageClosed(); // which puts the list back on its first skill
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals("生命不足，无法使用此技能！", message());
		GameCanvas.mp[0] = 20;
		GameCanvas.currentHp[0] = 9;
		messageClosed();
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.SELECT);
		assertEquals("生命不足或法力不足，无法使用此技能！", message());
		assertEquals(32, GameCanvas.screenState);
		assertEquals(-1, game.selectedIndex);

		GameCanvas.currentHp[0] = 100;
		messageClosed();
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.SELECT); // the first confirm picks the first enemy,
		assertEquals(0, game.selectedIndex);
		int hp = GameCanvas.enemies[0].hp;
		GameDriver.press(GameDriver.SELECT); // the second casts and pays both costs
		assertEquals(14, GameCanvas.mp[0]);
		assertEquals(90, GameCanvas.currentHp[0]);
		awaitTurn(); // after the effect
		assertTrue(GameCanvas.enemies[0].hp < hp);
	}

	@Test
	public void lifeStealHealsAndDarkPactGuardsTheCaster() {
		game.runCommand("N0,33,false"); // 生命偷取 (type 46: 10 MP, 5 HP; heals by half the damage)
		game.runCommand("N0,34,false"); // 黑暗盟约 (type 71: 20 HP; guards the caster)
		randomEncounter(true);
		for (int i = 0; i < GameCanvas.enemies.length; i++) {
			GameCanvas.enemies[i].hp = 9999;
			GameCanvas.enemies[i].defense = 0;
		}
		awaitTurnOf(0);
		GameCanvas.currentHp[0] = 50;
		GameCanvas.mp[0] = 20;
		castOnFirstTarget(33);
		awaitTurn();
		assertTrue("healed after paying 5 HP: " + GameCanvas.currentHp[0], GameCanvas.currentHp[0] > 45);

		awaitTurnOf(0);
		Unit caster = GameCanvas.allyUnits[game.actorOrder[0]];
		castOnFirstTarget(34);
		awaitTurn();
		assertEquals(6, caster.confuseDuration); // protection, as for sleep and silence
		assertEquals(0, caster.confuseTimer);
		assertEquals(6, caster.sleepDuration);
	}

	@Test
	public void aPartyWithoutTheMageUsesEachMembersOwnSlot() {
		game.runCommand("d1,false"); // party: swordsman, priest (slot 2 at position 1)
		randomEncounter(true);
		for (int i = 0; i < GameCanvas.enemies.length; i++) {
			GameCanvas.enemies[i].hp = 9999;
		}
		awaitTurnOf(2);
		command(ATTACK);
		GameDriver.press(GameDriver.SELECT);
		// The attack's end flags every member standing, by slot, so the priest's turn comes again:
		// the next turn is his, or his flag waits for his gauge.
		awaitTurn();
		assertTrue(game.canStartTurn[2] || GameCanvas.allyUnits[game.actorOrder[0]].typeIndex == 2);

		GameCanvas.currentHp[2] = 10;
		int potions = GameCanvas.itemCounts[150];
		command(ITEM);
		MenuTest.selectItem(game.itemListMenu, 150); // 金创药 (+50 HP)
		GameDriver.press(GameDriver.SELECT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT); // on the priest, the second in the list
		assertEquals(60, GameCanvas.currentHp[2]);
		assertEquals(potions - 1, GameCanvas.itemCounts[150]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		backToMap();
		game.runCommand("d1,true");
		assertEquals(3, GameCanvas.partyList.size());
	}

	@Test
	public void poisonThatFellsAnEnemyDropsItFromTheLivingList() {
		randomEncounter(true);
		Unit first = GameCanvas.enemies[0];
		first.hp = 1;
		first.poisonTurns = 2; // one goes as its gauge fills, the other ticks at its turn's end
		first.gaugeSpeed = 100;
		GameDriver.waitFor("the poisoned enemy to fall and its turn to end", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.enemies[0].dead && game.attackQueue[0] != 0;
			}
		});
		first.gaugeSpeed = 0;
		for (int i = 1; i < GameCanvas.enemies.length; i++) {
			assertEquals("living enemy slot " + i, i, game.livingEnemies[i]);
		}
		assertEquals(-1, game.livingEnemies[GameCanvas.enemies.length]);
	}

	@Test
	public void itemHealsAnAllyOrIsRefusedWithoutItems() {
		randomEncounter(true);
		awaitTurnOf(0);
		GameCanvas.currentHp[0] = 10;
		int potions = GameCanvas.itemCounts[150];
		command(ITEM);
		assertEquals(23, GameCanvas.screenState);
		GameDriver.press(GameDriver.SELECT); // 金创药 (+50 HP)
		assertEquals(22, GameCanvas.screenState);
		GameDriver.press(GameDriver.SELECT); // on the swordsman
		assertEquals(60, GameCanvas.currentHp[0]);
		assertEquals(potions - 1, GameCanvas.itemCounts[150]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(19, GameCanvas.screenState);

		int[] counts = (int[]) GameCanvas.itemCounts.clone();
		java.util.Arrays.fill(GameCanvas.itemCounts, 0);
		command(ITEM);
		assertEquals("没有任何物品", message());
		assertEquals(19, GameCanvas.screenState);
		System.arraycopy(counts, 0, GameCanvas.itemCounts, 0, counts.length);

		command(ITEM);
		assertEquals(23, GameCanvas.screenState);
		GameCanvas.enemies[0].gaugeSpeed = 100; // the enemy's turn comes while the list is open
		GameDriver.waitForState(19);
		assertNull("the enemy's turn closes the item list", game.itemListMenu);
		GameCanvas.enemies[0].gaugeSpeed = 0;
	}

	@Test
	public void fleeFailsOrSucceedsByItsRoll() {
		randomEncounter(true);
		awaitTurn();
		int ally = game.actorOrder[0];
		roll(51); // flee succeeds on 0..50
		command(FLEE);
		assertEquals("撤退失败！", message());
		assertEquals(19, GameCanvas.screenState);
		assertTrue("the turn is used", GameCanvas.cooldowns[ally] < GameCanvas.magic[ally]);
		awaitTurn();
		Unit fallen = GameCanvas.allyUnits[(game.actorOrder[0] + 1) % 3]; // as runState 55 leaves it
		fallen.dead = true;
		GameCanvas.currentHp[fallen.typeIndex] = 0;
		roll(50);
		command(FLEE);
		GameDriver.waitForState(11);
		assertFalse(game.inBattle);
		assertNull(GameCanvas.enemies);
		assertEquals(0, game.encounterSteps);
		assertFalse("a fallen ally gets up after the battle", fallen.dead);
		assertEquals(1, GameCanvas.currentHp[fallen.typeIndex]);
	}

	/** Walks with the encounter rate at 100 % ('f') until a random battle starts. */
	static void randomEncounter(boolean freeze) {
		game.runCommand("ftrue,1,100");
		for (int i = 0; i < 10 && GameCanvas.screenState == 11; i++) {
			GameDriver.walk(i % 2 == 0 ? GameDriver.RIGHT : GameDriver.LEFT, i % 2 == 0 ? 999 : 0);
		}
		waitForBattle();
		game.runCommand("ffalse,10,10");
		assertFalse(game.scriptedBattle);
		for (int i = 0; freeze && i < GameCanvas.enemies.length; i++) {
			GameCanvas.enemies[i].gaugeSpeed = 0;
		}
	}

	/** Waits until the battle's setup (loadStage) has made every enemy: screenState 19 comes first. */
	static void waitForBattle() {
		GameDriver.waitFor("the battle's setup", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 19 && game.livingEnemies != null;
			}
		});
	}

	/** Waits for an ally's command ring; false once the battle is decided or left. */
	static boolean awaitTurn() {
		GameDriver.waitFor("an ally's turn or the end of the battle", new GameDriver.Condition() {
			public boolean holds() {
				return game.battleMode || GameCanvas.screenState != 19 && GameCanvas.screenState != 14
						|| GameCanvas.screenState == 19 && game.inBattle && !game.canAct && !game.confirming;
			}
		});
		return GameCanvas.screenState == 19 && !game.battleMode;
	}

	/** The other allies defend until it is hero typeIndex's turn. */
	static void awaitTurnOf(int typeIndex) {
		while (awaitTurn() && GameCanvas.allyUnits[game.actorOrder[0]].typeIndex != typeIndex) {
			command(DEFEND);
		}
	}

	/** Magic: the acting ally's skill id, then its first target, then the cast. */
	static void castOnFirstTarget(int id) {
		command(MAGIC);
		byte[] skills = game.skillTable[GameCanvas.allyUnits[game.actorOrder[0]].typeIndex];
		for (int i = 0; i < 30 && skills[game.skillMenu.getSelectedIndex()] != id; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.SELECT);
		GameDriver.press(GameDriver.SELECT);
	}

	/** Turns the ring to the command and confirms it, after any message has closed. */
	static void command(int c) {
		messageClosed();
		for (int i = 0; i < 10 && game.cursor != c; i++) {
			GameDriver.waitFor("the ring to stop", new GameDriver.Condition() {
				public boolean holds() {
					return game.moveCooldown == 0;
				}
			});
			GameDriver.press(GameDriver.RIGHT);
		}
		assertEquals(c, game.cursor);
		GameDriver.press(GameDriver.SELECT);
	}

	/**
	 * Attacks the first enemy standing on every turn until the result shows. The target is
	 * confirmed while every enemy's gauge is below a third, so that no enemy's turn takes the
	 * target back between the two keys.
	 */
	static void winByAttacking() {
		for (int turns = 0; awaitTurn(); turns++) {
			assertTrue("no victory after 30 attacks", turns < 30);
			GameDriver.waitFor("the enemies' gauges to run low", new GameDriver.Condition() {
				public boolean holds() {
					for (int i = 0; GameCanvas.enemies != null && i < GameCanvas.enemies.length; i++) {
						if (!GameCanvas.enemies[i].dead && game.enemyCooldowns[i] * 3 > GameCanvas.enemies[i].gaugeMax) {
							return false;
						}
					}
					return true;
				}
			});
			if (awaitTurn()) {
				command(ATTACK);
				GameDriver.press(GameDriver.SELECT);
			}
		}
		assertTrue(game.hasReward);
	}

	/** Wins the battle: every enemy down to 1 HP, then attacked. */
	static void endBattle() {
		for (int i = 0; i < GameCanvas.enemies.length; i++) {
			GameCanvas.enemies[i].hp = 1;
		}
		winByAttacking();
	}

	/** The next roll of the game's Random (the flee's, with the enemies stopped) returns value. */
	static void roll(final int value) {
		final Random real = GameCanvas.random;
		GameCanvas.random = new Random() {
			public int nextInt() {
				GameCanvas.random = real;
				return value;
			}
		};
	}

	static void waitForMessage(final String text) {
		GameDriver.waitFor(text, new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 14 && text.equals(message());
			}
		});
	}

	static void messageClosed() {
		GameDriver.waitFor("the message to close", new GameDriver.Condition() {
			public boolean holds() {
				return game.messageMenu == null;
			}
		});
	}

	/** The text of the last showMessage, its wrapped lines joined. */
	static String message() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; game.labels != null && i < game.labels.length; i++) {
			b.append(game.labels[i]);
		}
		return b.toString();
	}

	static int itemTotal() {
		int n = 0;
		for (int i = 0; i < GameCanvas.itemCounts.length; i++) {
			n += GameCanvas.itemCounts[i];
		}
		return n;
	}

	static void assertBetween(int low, int high, int value) {
		assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
	}
}
