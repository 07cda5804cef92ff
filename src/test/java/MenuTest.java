import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In-game menu (right soft key on the map, state 16: 装备 道具 技能 主线 系统) and the shop ('{',
 * states 24/25), on the new game of start.s: heroes 0..2 in party order, their start equipment,
 * skills (N lines), potions (O lines), 200 gold and the quest title ('r').
 */
public class MenuTest {
	static GameCanvas game;

	@BeforeClass
	public static void startNewGame() throws Exception {
		game = GameDriver.newGame(new File("target/home-menu"));
		waitForMap();
	}

	/** Every test ends back on the map; after a failure the back key closes what is open. */
	@After
	public void backToMap() {
		for (int i = 0; i < 4 && GameCanvas.screenState != 11; i++) {
			GameDriver.press(GameDriver.SOFT_LEFT);
		}
		waitForMap();
	}

	@Test
	public void equipSwapsUnequipsAndRestoresStats() {
		game.runCommand("O3,false,1"); // 钢剑 (attack 21) into the bag; hero 0 wears 青铜剑 (item 2, attack 16)
		int[] start = stats(0);
		openMenu(0);
		assertEquals(20, GameCanvas.screenState);
		assertEquals(0, GameCanvas.selectedCategory); // 武器
		GameDriver.press(GameDriver.SELECT);
		assertEquals(21, GameCanvas.screenState);
		assertArrayEquals(new String[] { "钢剑" }, game.categoryItemNames);
		assertEquals(5, game.attackDelta); // the preview: attack 16 -> 21

		GameDriver.press(GameDriver.SELECT); // equip 钢剑: the old sword goes back to the bag
		assertEquals(20, GameCanvas.screenState);
		assertEquals(start[2] + 5, game.attack[0]);
		assertEquals(3, game.equipItems[0][0]);
		assertEquals("钢剑", GameCanvas.equipNames[0][0]);
		assertEquals(0, GameCanvas.itemCounts[3]);
		assertEquals(1, GameCanvas.itemCounts[2]);

		GameDriver.press(GameDriver.SELECT);
		GameDriver.press(GameDriver.DOWN); // past the one owned weapon: the unequip row
		GameDriver.press(GameDriver.SELECT);
		assertEquals(start[2] - 16, game.attack[0]);
		assertEquals(-1, game.equipItems[0][0]);
		assertNull(GameCanvas.equipNames[0][0]);
		assertEquals(1, GameCanvas.itemCounts[3]);

		GameDriver.press(GameDriver.SELECT);
		assertArrayEquals(new String[] { "青铜剑", "钢剑" }, game.categoryItemNames);
		GameDriver.press(GameDriver.SELECT); // 青铜剑 back on: every stat as before
		assertArrayEquals(start, stats(0));
		assertEquals(2, game.equipItems[0][0]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(16, GameCanvas.screenState);
		GameDriver.press(GameDriver.SOFT_LEFT);
	}

	@Test
	public void potionHealsAndIsUsedUpOnlyUsableItemsWork() {
		game.runCommand("O149,false,1"); // 村长的信: type 16, listed but not usable
		game.runCommand("O167,false,1"); // 行囊: carry limit +1
		GameCanvas.itemCounts[150] = 2; // 金创药, restores 50 HP
		GameCanvas.itemCounts[151] = 1; // 魔法水
		GameCanvas.currentHp[1] = 100;
		int limit = game.actionCount;
		openMenu(1);
		assertEquals(23, GameCanvas.screenState);
		assertEquals(149, GameCanvas.itemIds[game.itemListMenu.getSelectedIndex()]);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(23, GameCanvas.screenState);

		GameDriver.press(GameDriver.DOWN); // 金创药
		useOn(1);
		assertEquals(150, GameCanvas.currentHp[1]);
		assertEquals(1, GameCanvas.itemCounts[150]);
		useOn(1);
		assertEquals(200, GameCanvas.currentHp[1]);
		assertEquals(0, GameCanvas.itemCounts[150]);
		assertArrayEquals(new String[] { "村长的信", "魔法水", "行囊" }, game.itemListMenu.items);

		selectItem(game.itemListMenu, 167);
		useOn(0);
		assertEquals(limit + 1, game.actionCount);
		// The raised limit holds for items found as well as bought.
		game.runCommand("O150,false," + (limit + 1));
		assertEquals(limit + 1, GameCanvas.itemCounts[150]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(16, GameCanvas.screenState);
		GameDriver.press(GameDriver.SOFT_LEFT);
	}

	@Test
	public void healSkillsHealForMpAndNeedEnoughMp() {
		GameCanvas.currentHp[1] = 100;
		GameCanvas.mp[0] = 20;
		openMenu(2);
		assertEquals(37, GameCanvas.screenState);
		assertArrayEquals(new String[] { "恢复术", "投斧" }, game.skillMenu.items); // hero 0: skills 0 and 5
		GameDriver.press(GameDriver.SELECT);
		assertEquals(22, GameCanvas.screenState);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT); // 恢复术 on hero 1: power 30 + caster's magic attack, 5 MP
		assertEquals(37, GameCanvas.screenState);
		assertEquals(100 + 30 + game.magicPower[0], GameCanvas.currentHp[1]);
		assertEquals(15, GameCanvas.mp[0]);

		GameDriver.press(GameDriver.DOWN); // 投斧 is no heal: no target list
		GameDriver.press(GameDriver.SELECT);
		assertEquals(37, GameCanvas.screenState);
		GameDriver.press(GameDriver.UP);
		GameCanvas.mp[0] = 5; // MP must be more than the cost
		GameDriver.press(GameDriver.SELECT);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(22, GameCanvas.screenState);
		assertEquals(5, GameCanvas.mp[0]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(37, GameCanvas.screenState);

		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.SOFT_RIGHT); // hero 2: 群体恢复 heals the whole party, 12 MP
		assertEquals("群体恢复", game.skillMenu.items[0]);
		int mp2 = GameCanvas.mp[2];
		for (int i = 0; i < 3; i++) {
			GameCanvas.currentHp[i] = 100;
		}
		GameDriver.press(GameDriver.SELECT);
		GameDriver.press(GameDriver.SELECT);
		for (int i = 0; i < 3; i++) {
			assertEquals(100 + 25 + game.magicPower[2], GameCanvas.currentHp[i]);
		}
		assertEquals(mp2 - 12, GameCanvas.mp[2]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(16, GameCanvas.screenState);
		GameDriver.press(GameDriver.SOFT_LEFT);
	}

	@Test
	public void mainQuestTabShowsTheQuestTitle() {
		openMenu(3);
		assertEquals(14, GameCanvas.screenState);
		assertArrayEquals(new String[] { "击败村里的强盗" }, game.labels); // start.s: r击败村里的强盗
		GameDriver.waitForState(16);
		GameDriver.press(GameDriver.SOFT_LEFT);
	}

	@Test
	public void systemMenuExitReturnsToTheTitleAndANewGameStarts() {
		openMenu(4);
		assertEquals(18, GameCanvas.screenState);
		for (int i = 0; i < 4; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.SELECT); // 退出游戏
		GameDriver.waitForState(101);
		assertNull(game.battleMenu);
		GameDriver.newGameFromTitle();
		waitForMap();
		assertEquals(2, game.equipItems[0][0]);
	}

	@Test
	public void shopBuysWithinGoldAndCarryLimitAndSellsForHalf() {
		int limit = game.actionCount;
		game.gold = 50;
		GameCanvas.itemCounts[150] = limit - 1; // 金创药, price 20
		GameCanvas.itemCounts[151] = 1; // 魔法水, price 30
		game.runCommand("ffalse,10,10"); // no random encounter on the way
		GameDriver.walk(GameDriver.DOWN, 176); // row 11, below the wall block
		GameDriver.walk(GameDriver.LEFT, 0); // to the left wall
		GameDriver.walk(GameDriver.UP, 48); // row 3
		GameDriver.walk(GameDriver.RIGHT, 999); // into the 商人 at tile (4,3)
		talkToMerchantAndChoose(1); // 买药品
		assertEquals(24, GameCanvas.screenState);
		assertEquals(150, GameCanvas.itemIds[game.itemMenu.getSelectedIndex()]);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(30, game.gold);
		assertEquals(limit, GameCanvas.itemCounts[150]);
		GameDriver.press(GameDriver.SELECT); // at the carry limit: refused
		assertEquals(30, game.gold);
		assertEquals(limit, GameCanvas.itemCounts[150]);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(0, game.gold);
		assertEquals(2, GameCanvas.itemCounts[151]);
		GameDriver.press(GameDriver.SELECT); // no gold left: refused
		assertEquals(0, game.gold);
		assertEquals(2, GameCanvas.itemCounts[151]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		waitForMap();

		GameCanvas.itemCounts[3] = 1; // 钢剑, a weapon: another kind than 魔法水
		talkToMerchantAndChoose(2); // 卖东西
		assertEquals(25, GameCanvas.screenState);
		selectItem(game.itemMenu, 151);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(15, game.gold);
		assertEquals(1, GameCanvas.itemCounts[151]);
		GameDriver.press(GameDriver.SELECT); // the last one: the row leaves the list
		assertEquals(30, game.gold);
		assertEquals(0, GameCanvas.itemCounts[151]);
		assertArrayEquals(new String[] { "钢剑", "金创药" }, game.itemMenu.items); // the rest stay
		selectItem(game.itemMenu, 3);
		GameDriver.press(GameDriver.SELECT); // and can still be sold
		assertEquals(0, GameCanvas.itemCounts[3]);
		assertArrayEquals(new String[] { "金创药" }, game.itemMenu.items);
		GameDriver.press(GameDriver.SOFT_LEFT);
	}

	/** Talks to the merchant the player faces: his greeting, then row i of the prompt 需要什么？. */
	static void talkToMerchantAndChoose(int row) {
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(12);
		assertEquals("商人", game.pendingName);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(76);
		assertArrayEquals(new String[] { "买装备", "买药品", "卖东西" }, game.confirmMenu.items);
		for (int i = 0; i < row; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor("the shop", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 24 || GameCanvas.screenState == 25;
			}
		});
	}

	/** From the map: the right soft key, then tab 0..4 of 装备 道具 技能 主线 系统. */
	static void openMenu(int tab) {
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(16);
		for (int i = 0; i < tab; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		GameDriver.press(GameDriver.SELECT);
	}

	/** The item list's selected item on party member i: the target list (22), then back to 23. */
	static void useOn(int member) {
		GameDriver.press(GameDriver.SELECT);
		assertEquals(22, GameCanvas.screenState);
		for (int i = 0; i < member; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.SELECT);
		assertEquals(23, GameCanvas.screenState);
	}

	/** Moves an item list (row i = item itemIds[i]) down to the row of item id. */
	static void selectItem(Menu menu, int id) {
		for (int i = 0; i < 30 && GameCanvas.itemIds[menu.getSelectedIndex()] != id; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(id, GameCanvas.itemIds[menu.getSelectedIndex()]);
	}

	/** Hero t's nine equipment stats, in applyEquipment's column order 5..13. */
	static int[] stats(int t) {
		return new int[] { GameCanvas.maxHp[t], GameCanvas.maxMp[t], game.attack[t], game.physDefense[t], game.magicPower[t],
				game.magicDefense[t], game.critRate[t], game.magicCritRate[t], GameCanvas.speed[t] };
	}

	static void waitForMap() {
		GameDriver.waitFor("the map with no script running", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 11 && GameCanvas.phase == 5 && !game.disabled
						&& AppMidlet.display.getCurrent() == game;
			}
		});
	}
}
