import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Save, load and settings. A restart needs a new JVM: main() below is a first run,
 * played in a child JVM on the same home folder (answers 否 to the sound prompt, looks at the
 * title with nothing saved, starts a game, saves it in slot 2 through the system menu and prints
 * what it saved); the test JVM is the second run on that home.
 */
public class SaveTest {
	static final File HOME = new File("target/home-save");
	static GameCanvas game;
	static Properties firstRun = new Properties();
	static byte[] settingsAtRestart;

	@BeforeClass
	public static void playAFirstRunThenRestart() throws Exception {
		delete(HOME);
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "SaveTest").redirectErrorStream(true)
				.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"));
		StringBuffer log = new StringBuffer();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			log.append(line).append('\n');
			if (line.startsWith("FIRSTRUN ")) {
				int eq = line.indexOf('=');
				firstRun.setProperty(line.substring(9, eq), line.substring(eq + 1));
			}
		}
		assertEquals("the first run failed:\n" + log, 0, child.waitFor());
		game = GameDriver.start(HOME);
		GameDriver.waitForState(103);
		settingsAtRestart = (byte[]) GameCanvas.barValues.clone();
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(101);
	}

	@Test
	public void soundChoiceIsKeptAcrossARestart() throws Exception {
		// First run answered 否: sound off and volume 0, read back from "SET" before the prompt.
		assertEquals(0, settingsAtRestart[0]);
		assertEquals(0, settingsAtRestart[2]);
		// The second answer saves "SET" again, with the sound flag the record brought.
		assertEquals(1, settingsAtRestart[3]);
		RecordStore store = RecordStore.openRecordStore("SET", false);
		assertEquals(1, store.getRecord(1)[3]);
		store.closeRecordStore();
	}

	@Test
	public void slotMenuShowsNoSaveWhenEmptyAndAnEmptySlotLoadsNothing() {
		// The slot menu over the title (77) draws the red 没有存档 under it when the title's selected
		// entry is loadMenu.emptyIndex: so with nothing saved (first run) ...
		assertEquals("true", firstRun.getProperty("noSaveShown"));
		// ... and with slot 2 saved, 旧的回忆.
		toTitle();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(77, GameCanvas.screenState);
		assertFalse(game.loadMenu.getSelectedIndex() == game.loadMenu.emptyIndex);
		// Slot 1 holds the one-byte placeholder of the first save: nothing is loaded.
		GameDriver.press(GameDriver.SELECT);
		assertEquals(77, GameCanvas.screenState);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(101, GameCanvas.screenState);
		GameDriver.press(GameDriver.UP);
	}

	@Test
	public void savedGameComesBackFromTheTitleAndFromTheSystemMenu() throws Exception {
		// Loaded from the title straight after the restart (no game played in this JVM yet).
		toTitle();
		loadFromTitle();
		assertEquals(firstRun.getProperty("saved"), describe());

		// Another game state, then 继续上次 slot 2 brings the saved one back.
		GameDriver.hold(GameDriver.UP, 500);
		game.gold = 1;
		GameCanvas.itemCounts[150] = 0;
		game.equipItems[0][0] = -1;
		game.runCommand("8b2=0");
		game.honor[0] = 0;
		openSystemMenu();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(79, GameCanvas.screenState);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		waitForMap();
		assertEquals(firstRun.getProperty("saved"), describe());

		// While a countdown runs (cmd '7') saving is refused.
		game.runCommand("730,/end.s");
		openSystemMenu();
		GameDriver.press(GameDriver.SELECT);
		GameDriver.press(GameDriver.SELECT);
		assertEquals("对不起，你现在还不能存储", GameCanvas.screenState == 14 ? join(game.labels) : "");
		game.runCommand("70,/end.s");
		GameDriver.press(GameDriver.SELECT);
		assertEquals(78, GameCanvas.screenState);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.press(GameDriver.SOFT_LEFT);
		waitForMap();
	}

	@Test
	public void colourSlidersChangeEveryWindow() throws Exception {
		toMap();
		openSystemMenu();
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.SELECT); // 游戏设置
		assertEquals(75, GameCanvas.screenState);
		GameDriver.press(GameDriver.DOWN); // 红
		GameDriver.hold(GameDriver.LEFT, 800);
		int red = GameCanvas.windowRed;
		assertTrue("red went down from 221: " + red, red < 221);
		GameDriver.pause(300);
		assertEquals("the slider stops when the key is released", red, GameCanvas.windowRed);
		Menu settings = game.cheatMenu;
		assertPixel(rgb(red, 168, 73), settings.x + settings.width - 20, settings.y + settings.getHeight() - 12);
		// The palette is painted past the slider markers (bubble): second swatch of the red row.
		assertPixel(rgb(8, 0, 0), BaseScreen.screenWidth / 2 - 10 + 2, BaseScreen.screenHeight / 2 - 57 + 23);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(18, GameCanvas.screenState);
		Menu system = game.systemMenu;
		assertPixel(rgb(red, 168, 73), system.x + system.width - 20, system.y + system.getHeight() - 12);

		// 恢复默认值 gives (133, 0, 0, 0).
		GameDriver.press(GameDriver.SELECT);
		GameDriver.press(GameDriver.UP); // 恢复默认值, the last row
		GameDriver.press(GameDriver.SELECT);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertPixel(rgb(0, 0, 0), system.x + system.width - 20, system.y + system.getHeight() - 12);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.press(GameDriver.SOFT_LEFT);
		waitForMap();
	}

	// ---- first run, in the child JVM

	public static void main(String[] args) {
		try {
			firstRun();
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	static void firstRun() throws Exception {
		game = GameDriver.start(HOME);
		GameDriver.waitForState(103);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(101);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(77);
		report("noSaveShown", "" + (game.loadMenu.getSelectedIndex() == game.loadMenu.emptyIndex));
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.skipIntro();
		waitForMap();
		// A game unlike a new one: more gold, honour, an item, a variable, another place.
		game.runCommand("550,false,0");
		game.runCommand("5300,false,1");
		game.runCommand("O152,false,2");
		game.runCommand("8b2=1");
		GameDriver.hold(GameDriver.DOWN, 600);
		GameDriver.hold(GameDriver.RIGHT, 600);
		openSystemMenu();
		GameDriver.press(GameDriver.SELECT);
		assertEquals(78, GameCanvas.screenState);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals("游戏已保存", join(game.labels));
		RecordStore store = RecordStore.openRecordStore("sm2_2", false);
		assertEquals(3, store.getNumRecords());
		assertEquals(1, store.getRecordSize(1));
		assertEquals(1, store.getRecordSize(3));
		store.closeRecordStore();
		report("saved", describe());
	}

	static void report(String key, String value) {
		System.out.println("FIRSTRUN " + key + "=" + value);
	}

	/** What a load must bring back: place, camera, gold, items, equipment, honour, a variable. */
	static String describe() {
		Unit p = GameCanvas.player;
		StringBuffer sb = new StringBuffer();
		sb.append("pos ").append(p.posX).append(',').append(p.posY).append(" screen ").append(p.screenX).append(',')
				.append(p.screenY).append(" facing ").append(p.direction).append(" camera ").append(GameCanvas.cameraX)
				.append(',').append(GameCanvas.cameraY).append(" gold ").append(game.gold).append(" b2 ")
				.append(game.lookupValue("b2")).append(" honour ").append(game.honor[0]).append('/')
				.append(game.honorRank[0]).append(" items");
		for (int i = 0; i < GameCanvas.itemCounts.length; i++) {
			if (GameCanvas.itemCounts[i] != 0) {
				sb.append(' ').append(i).append('x').append(GameCanvas.itemCounts[i]);
			}
		}
		sb.append(" equipment");
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 7; j++) {
				sb.append(' ').append(game.equipItems[i][j]);
			}
		}
		return sb.toString();
	}

	// ---- moving between screens

	static void waitForMap() {
		GameDriver.waitFor("the map with no script running", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 11 && GameCanvas.phase == 5 && AppMidlet.display.getCurrent() == game;
			}
		});
	}

	/** From the map: right soft key, tab 系统 (left of the first tab). */
	static void openSystemMenu() {
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(16);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(18);
	}

	/** From the map, 系统 / 退出游戏; from the title, nothing. */
	static void toTitle() {
		if (GameCanvas.screenState != 101) {
			openSystemMenu();
			GameDriver.press(GameDriver.UP);
			GameDriver.press(GameDriver.SELECT);
			GameDriver.waitForState(101);
		}
	}

	static void toMap() {
		if (GameCanvas.screenState == 101) {
			loadFromTitle();
		}
	}

	/** 旧的回忆, slot 2. */
	static void loadFromTitle() {
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(77);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		waitForMap();
	}

	/** The screen pixel at x, y (RGB) becomes expected within a second (frames keep painting). */
	static void assertPixel(int expected, int x, int y) {
		long end = System.currentTimeMillis() + 1000;
		while (pixel(x, y) != expected && System.currentTimeMillis() < end) {
			GameDriver.pause(20);
		}
		assertEquals("pixel " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(pixel(x, y)));
	}

	static int pixel(int x, int y) {
		J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	static int rgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	static String join(String[] lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; lines != null && i < lines.length; i++) {
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
