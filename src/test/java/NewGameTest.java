import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * New game (title, intro, heroes, first map), walking, talking with a choice, the event tile of
 * m1.pak, and the rules of the script interpreter. The first test starts the game the others use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = GameDriver.start(new File("target/home-maptest"));
	}

	@Test
	public void a_newGameRunsTheIntroThenSetsUpTheHeroesOnTheFirstMap() {
		GameDriver.waitForState(103);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(101);
		GameDriver.press(GameDriver.SELECT); // 新的历程
		GameDriver.waitFor("main.s run", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 10 && GameCanvas.phase == 5;
			}
		});
		// main.s: the timed lines ('b') and the story text ('`')
		assertArrayEquals(new String[] { "a", "b" }, game.commandLabels);
		assertEquals(40, game.lineTimes[1]);
		assertEquals("三位少年拿起武器，踏上了守护家园的旅程。", game.storyLines[1]);
		GameDriver.press(GameDriver.SELECT); // skips the intro
		waitForMap();

		// start.s → m1.pak's enter.s: the map, the player at tile (3,11) facing down, the two NPCs
		assertEquals(20, game.columns);
		assertEquals(16, game.mapHeight);
		assertEquals(48, GameCanvas.player.posX);
		assertEquals(176, GameCanvas.player.posY);
		assertEquals(1, GameCanvas.player.direction);
		assertEquals("商人", actorAt(64, 48).name);
		assertEquals("/talk.s", actorAt(160, 48).script);
		// the three heroes: g.spr rows 0..2 (speed and gauge are not levelled), 13 level-ups, the
		// start equipment, and start.s's gold and potions
		assertEquals(3, GameCanvas.partyList.size());
		assertEquals("法师", ((Unit) GameCanvas.partyList.elementAt(1)).name);
		assertArrayEquals(new int[] { 6, 5, 5 }, GameCanvas.speed);
		assertArrayEquals(new int[] { 100, 100, 100 }, GameCanvas.magic);
		assertArrayEquals(new int[] { 14, 14, 14 }, game.memberLevel);
		assertTrue("levelled up from g.spr's 40 HP", GameCanvas.maxHp[0] > 40 * 2);
		assertArrayEquals(new int[] { 2, 41, 61, 71, 81, 93, 91 }, game.equipItems[0]);
		assertArrayEquals(new int[] { 12, 41, 61, 71, 81, 93, 91 }, game.equipItems[1]);
		assertArrayEquals(new int[] { 22, 31, 51, 71, 81, 94, 90 }, game.equipItems[2]);
		assertEquals(GameCanvas.itemNames[22], GameCanvas.equipNames[2][0]);
		assertEquals(200, game.gold);
		assertEquals(3, GameCanvas.itemCounts[150]);
		assertEquals("击败村里的强盗", game.gameTitle);
	}

	@Test
	public void b_directionKeysWalkAndABlockedTileStopsThePlayer() {
		place(5, 6); // left of the 3x3 block at columns 8..10, rows 6..8
		final Unit p = GameCanvas.player;
		int camera = GameCanvas.cameraX;
		walk(GameDriver.RIGHT, null);
		assertEquals(4, p.direction);
		assertEquals(96, p.posY);
		int stop = p.posX;
		int feetRight = stop + p.boxOffsetX + p.boxWidth;
		assertTrue("walked right and stopped at column 8: " + stop, feetRight > 128 - 16 && feetRight <= 128);
		// the camera follows past the screen's middle
		assertTrue(GameCanvas.cameraX < camera);
		assertEquals(p.posX + GameCanvas.cameraX, p.screenX);
		// the keypad digits walk too: 2 is up
		walk('2', new GameDriver.Condition() {
			public boolean holds() {
				return p.posY < 96;
			}
		});
		assertEquals(3, p.direction);
		assertEquals(stop, p.posX);
	}

	@Test
	public void c_talkingToTheBanditAndDecliningTheFightTakesTheOtherBranch() {
		place(8, 3); // left of the 强盗 at tile (10,3)
		walk(GameDriver.RIGHT, null); // bumps into it: it becomes the active entity
		assertEquals(actorAt(160, 48).entityId, game.activeEntityId);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(12);
		assertEquals("强盗", game.pendingName);
		assertTrue(GameCanvas.dialogLines[0].startsWith("站住！"));
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(76);
		assertArrayEquals(new String[] { "战斗", "离开" }, game.confirmMenu.items);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor("the bandit's second line", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 12 && GameCanvas.dialogLines[0].startsWith("哼");
			}
		});
		assertEquals(1, game.lookupValue("dialog"));
		GameDriver.press(GameDriver.SELECT);
		waitForMap();
		assertEquals(0, game.lookupValue("b1")); // not fought
	}

	@Test
	public void d_steppingOnTheEventTileRunsItsScript() {
		int potions = GameCanvas.itemCounts[160];
		place(12, 11); // the feet two tiles left of the chest tile (14,12)
		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 14;
			}
		});
		assertEquals("你发现了一个宝箱！", game.labels[0]);
		GameDriver.press(GameDriver.SELECT);
		waitForMap(); // the item's message closes by itself
		assertEquals(potions + 1, GameCanvas.itemCounts[160]);
		assertEquals(1, game.lookupValue("b2"));
	}

	@Test
	public void e_conditionsCompareVariablesAndJoinTwoWithAndOr() {
		game.runCommand("8b3=2");
		game.runCommand("8b4=5");
		assertTrue(game.evalCondition("b3=2"));
		assertTrue(game.evalCondition("B3<b4")); // names ignore case; the right side may be a variable
		assertTrue(game.evalCondition("b4>4"));
		assertTrue(game.evalCondition("b3!3"));
		assertTrue(game.evalCondition("b3]2")); // >=
		assertFalse(game.evalCondition("b4[4")); // <=
		assertTrue(game.evalCondition("nosuch=0")); // an unknown name reads 0
		assertFalse(game.evalCondition("b3")); // no operator
		assertTrue(game.evalCompound("b3=2 && b4=5"));
		assertFalse(game.evalCompound("b3=2 && b4=6"));
		assertTrue(game.evalCompound("b3=1 || b4=5"));
		assertFalse(game.evalCompound("b3=1 || b4=6"));
	}

	@Test
	public void f_scriptsJumpToLabelsSkipFalseBlocksAndSetVariables() throws Exception {
		play(new String[] { "8b10=7", "8b11=b10*3", "8b11=b11-1", "8b12=b11%6", "8b13=b11/0", "8b14=b10",
				"9b10=7 && b11=20,Skip", "8b15=1", "skip:", "Zunknown", "9b10=1", "8b16=1", "a", ":end",
				"8b17=1", "END:", "8b18=1", ";", "8b19=1" });
		assertEquals(20, game.lookupValue("b11"));
		assertEquals(2, game.lookupValue("b12"));
		assertEquals(0, game.lookupValue("b13")); // division by zero stores 0
		assertEquals(7, game.lookupValue("b14"));
		assertEquals(0, game.lookupValue("b15")); // jumped over
		assertEquals(0, game.lookupValue("b16")); // a false '9' without a label skips to 'a'
		assertEquals(0, game.lookupValue("b17")); // ':' jumps
		assertEquals(1, game.lookupValue("b18")); // the unknown command did not stop the script
		assertEquals(0, game.lookupValue("b19")); // ';' ends it

		int cameraX = GameCanvas.cameraX;
		play(new String[] { "=32,0,2", "8b22=1" }); // '=' scrolls the camera, then the script goes on
		assertEquals(cameraX - 32, GameCanvas.cameraX);
		assertEquals(1, game.lookupValue("b22"));
		play(new String[] { "=-32,0,2" });
		assertEquals(cameraX, GameCanvas.cameraX);

		run(new String[] { "~" }); // the system menu; its back key returns to the map
		GameDriver.waitForState(18);
		GameDriver.press(GameDriver.SOFT_LEFT);
		waitForMap();
		run(new String[] { "k0" }); // the prize catalogue; any key but up and down closes it (/8.s)
		GameDriver.waitFor("the catalogue", new GameDriver.Condition() {
			public boolean holds() {
				// the k0 line has built it and ended; a key before that loses /8.s to its scriptPos++
				return GameCanvas.screenState == 40 && GameCanvas.phase == 5;
			}
		});
		GameDriver.press(GameDriver.SELECT);
		waitForMap();
	}

	@Test
	public void g_integerAndBooleanArguments() {
		game.runCommand("8b20=9");
		String line = "x12, b20,abc,,true, TRUE,True";
		assertEquals(12, game.getIntArgument(line, 1));
		assertEquals(9, game.getIntArgument(line, 2)); // a variable, looked up trimmed
		assertEquals(0, game.getIntArgument(line, 3)); // not a number
		assertEquals(0, game.getIntArgument(line, 4)); // empty
		assertEquals(0, game.getIntArgument(line, 9)); // missing
		assertEquals(0, game.getIntArgument("x1, 3", 2)); // numbers are not trimmed
		assertTrue(game.getBoolArgument(line, 5));
		assertFalse(game.getBoolArgument(line, 6)); // not trimmed
		assertTrue(game.getBoolArgument(line, 7)); // case ignored
		assertFalse(game.getBoolArgument(line, 3));
		assertFalse(game.getBoolArgument(line, 9));
	}

	@Test
	public void h_thePrizeRollListsTheKindsAndCountsItStores() {
		// Rolls for this thread, three prizes over and over: tier 60, count 5, item roll 10 (a
		// 行囊, stack capped at 4); tier 60, count 5, item roll 50 (a 178, capped at 3); tier 10,
		// set 6, count 1 (the tier-2 piece, one above tier 1's 142).
		final Thread test = Thread.currentThread();
		final Random real = GameCanvas.random;
		GameCanvas.random = new Random() {
			final int[] rolls = { 60, 95, 10, 60, 95, 50, 10, 0, 6, 0 };
			int next;

			public int nextInt() {
				return Thread.currentThread() != test ? real.nextInt() : rolls[next++ % rolls.length];
			}
		};
		try {
			game.runCommand("k2");
			game.runCommand("k1");
		} finally {
			GameCanvas.random = real;
		}
		assertEquals(40, GameCanvas.screenState);
		assertArrayEquals(new int[] { 167, 4 }, game.gridData[0]);
		assertEquals(GameCanvas.itemNames[167] + "*4", game.prizeNames[0]);
		assertArrayEquals(new int[] { 178, 3 }, game.gridData[1]);
		assertEquals(GameCanvas.itemNames[178] + "*3", game.prizeNames[1]);
		assertArrayEquals(new int[] { 143, 1 }, game.gridData[2]);
		GameDriver.press(GameDriver.SELECT);
		waitForMap();
		game.runCommand("k2");
	}

	/** Puts the player at tile (c, r) with the game's own '0' command, the camera following. */
	static void place(int c, int r) {
		game.encounterSteps = 0; // keeps the walks below the random encounters of enter.s ('f')
		try {
			play(new String[] { "0" + c + "," + r });
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Holds the key until the condition holds or the player has stood still for five frames. */
	static void walk(int key, final GameDriver.Condition until) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		try {
			GameDriver.waitFor("the walk's end", new GameDriver.Condition() {
				int x = -1, y, frame;

				public boolean holds() {
					Unit p = GameCanvas.player;
					if (p.posX != x || p.posY != y) {
						x = p.posX;
						y = p.posY;
						frame = game.frameCount;
					}
					return until != null ? until.holds() : game.frameCount - frame >= 5;
				}
			});
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			GameDriver.pause(200);
		}
	}

	/** Runs the lines as a script on the game's thread, one a frame, until it ends. */
	static void play(String[] lines) throws Exception {
		run(lines);
		waitForMap();
	}

	/** Starts the lines as a script on the game's thread, from the map. */
	static void run(String[] lines) throws Exception {
		waitForMap();
		Vector script = (Vector) field("dialogs").get(null);
		script.removeAllElements();
		for (int i = 0; i < lines.length; i++) {
			script.addElement(lines[i]);
		}
		field("scriptPos").setInt(null, 0);
		GameCanvas.phase = 3;
	}

	static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Unit actorAt(int x, int y) {
		for (int i = 0; i < GameCanvas.actorList.size(); i++) {
			Unit u = (Unit) GameCanvas.actorList.elementAt(i);
			if (u.posX == x && u.posY == y) {
				return u;
			}
		}
		throw new AssertionError("no actor at " + x + "," + y);
	}

	static void waitForMap() {
		GameDriver.waitFor("the map with no script running", new GameDriver.Condition() {
			public boolean holds() {
				// /qd.s runs on the map's first idle frame (it sets loadedPack)
				return GameCanvas.screenState == 11 && GameCanvas.phase == 5 && !game.disabled && game.loadedPack != null;
			}
		});
	}
}
