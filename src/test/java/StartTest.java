import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start job: loading, the sound prompt, the splash, the title menu and its help and exit entries. */
public class StartTest {

	@Test
	public void reachesTheTitleMenuShowsHelpAndExits() throws Exception {
		GameCanvas game = GameDriver.start(new File("target/home-start"));
		GameDriver.waitForState(103);
		// The right soft key answers "是" (sound on); the answer is kept in the "SET" store.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		RecordStore settings = RecordStore.openRecordStore("SET", false);
		assertEquals(1, settings.getRecord(1)[0]);
		settings.closeRecordStore();
		GameDriver.waitForState(101);
		assertArrayEquals(new String[] { "新的历程", "旧的回忆", "游戏帮助", "制 作 群", "关于游戏", "退出游戏" }, game.loadMenu.items);

		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(102, GameCanvas.screenState);
		assertEquals(game.wrapText(GameCanvas.infoTexts[0], BaseScreen.screenWidth - 30)[0], game.optionMenu.items[0]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(101, GameCanvas.screenState);

		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		assertEquals(5, game.loadMenu.getSelectedIndex());
		GameDriver.press(GameDriver.SELECT);
		assertNull("the MIDlet was shut down", AppMidlet.instance);
	}
}
