/*
 * Drives the forum menu against a local ForumServer. The tests read the notice, post a message,
 * page through the post list, and then check the blank-field warning and a refused connection.
 * Both tests share the static game and url. Each step starts on the map through openForum, waits
 * on the game state or the current Displayable with GameDriver.waitFor, and ends with waitForMap
 * so that the next step starts from the map. ForumServer.posts is counted before and after each
 * send to see whether exactly one post reached the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forum job (官方论坛) against the stand-in ForumServer on 127.0.0.1. game.jad is the driver's; the
 * test points GameCanvas.serverUrl at the stand-in's port after showForumMenu has read Forum-URL.
 */
public class ForumTest {
	static GameCanvas game;
	static String url;

	@BeforeClass
	public static void startGameAndServer() throws Exception {
		// The value of ForumServer.start(0) becomes the port in the URL, so the server listens on
		// a port the system picks rather than a fixed one.
		url = "http://127.0.0.1:" + ForumServer.start(0) + "/jhxq/RC?";
		game = GameDriver.newGame(new File("target/home-forum"));
		// Both tests begin with keys pressed on the map, so setup blocks until the map is showing,
		// its pack is loaded and phase 5 is reached.
		GameDriver.waitFor("the map's scripts (enter.s, qd.s) to end", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 11 && game.loadedPack != null && GameCanvas.phase == 5;
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		ForumServer.stop();
	}

	@Test
	public void readsTheNoticePostsAndPages() throws Exception {
		openForum(url, 0); // 游戏告示
		GameDriver.waitFor("the notice", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 14 && ForumServer.notice.equals(join(game.labels));
			}
		});
		GameDriver.press(GameDriver.SELECT);

		openForum(url, 2); // 发表言论
		Form post = waitForForm(null);
		game.nameField.setString("小明");
		// The '&page=9' inside the text shows that the whole string arrives as one message value,
		// which the check on the last post compares in full.
		game.contentField.setString("你好 世界&page=9"); // sent as the msg value, not a parameter
		int before = ForumServer.posts.size();
		game.commandAction(game.sendCommand, post);
		GameDriver.waitFor("消息发送成功！", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 14 && "消息发送成功！".equals(join(game.labels));
			}
		});
		assertEquals(before + 1, ForumServer.posts.size());
		assertEquals("你好 世界&page=9", ((String[]) ForumServer.posts.lastElement())[1]);
		waitForMap();

		// Four more posts make the list longer than the five a page holds.
		for (int i = 1; i <= 4; i++) {
			// With five posts listed newest first, the game's post is the fifth, and at three
			// items per post (name, text, separator) it fills items 12 and 13.
			ForumServer.posts.addElement(new String[] { "路人" + i, "第" + i + "条" });
		}
		openForum(url, 1); // 游戏论坛: newest first, so the game's post is the fifth
		Form page1 = waitForForm(null);
		assertEquals("小明\n", line(page1, 12));
		assertEquals("你好 世界&page=9\n", line(page1, 13));
		game.commandAction(game.nextPageCommand, page1);
		Form page2 = waitForForm(page1);
		assertTrue(GameCanvas.downloader.url, GameCanvas.downloader.url.endsWith("c=getMSG&j=24&type=0&rc=5&page=2"));
		assertEquals("管理员\n", line(page2, 0));
		game.commandAction(game.backCommand, page2);
		waitForMap();
	}

	@Test
	public void blankFieldWarnsAndRefusedConnectionFails() throws Exception {
		openForum(url, 2);
		Form post = waitForForm(null);
		game.nameField.setString("小明");
		// Whitespace-only content counts as blank, so the send shows the warning Alert instead of
		// posting.
		game.contentField.setString("   ");
		int before = ForumServer.posts.size();
		game.commandAction(game.sendCommand, post);
		GameDriver.waitFor("the warning", new GameDriver.Condition() {
			public boolean holds() {
				return AppMidlet.display.getCurrent() instanceof Alert;
			}
		});
		assertEquals("请将内容填写完整！", ((Alert) AppMidlet.display.getCurrent()).getString());
		// The pause gives a send that should not happen time to reach the server before the count
		// is compared.
		GameDriver.pause(500);
		assertEquals(before, ForumServer.posts.size());
		game.commandAction(game.backCommand, post);
		waitForMap();

		// Opening and then closing a socket on port 0 leaves a port with no listener, so the
		// game's connection to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		openForum("http://127.0.0.1:" + closed.getLocalPort() + "/jhxq/RC?", 0);
		GameDriver.waitFor("连接失败", new GameDriver.Condition() {
			public boolean holds() {
				return game.connectFailed && GameCanvas.screenState == 14
						&& "连接失败，请重试或改变游戏设置的连接方式！".equals(join(game.labels));
			}
		});
		GameDriver.press(GameDriver.SELECT);
		waitForMap();
	}

	/** From the map: right soft key, tab 系统, 官方论坛, then the forum entry. */
	static void openForum(String serverUrl, int entry) {
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(16);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(18);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitForState(17);
		// This is set only after state 17 is reached, because the forum menu reads its own URL
		// when it opens and would replace an earlier value.
		GameCanvas.serverUrl = serverUrl;
		for (int i = 0; i < entry; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.SELECT);
	}

	static void waitForMap() {
		GameDriver.waitFor("the map", new GameDriver.Condition() {
			public boolean holds() {
				// State 11 alone is not enough: a Form or Alert can still be current over the
				// canvas.
				return GameCanvas.screenState == 11 && AppMidlet.display.getCurrent() == game;
			}
		});
	}

	static Form waitForForm(final Form old) {
		GameDriver.waitFor("a new form", new GameDriver.Condition() {
			public boolean holds() {
				Displayable d = AppMidlet.display.getCurrent();
				// Comparing with old makes the wait for the next page skip the Form that is
				// already showing.
				return d instanceof Form && d != old;
			}
		});
		return (Form) AppMidlet.display.getCurrent();
	}

	/** Item i of the list Form (lines and separators alternate: name, text, separator, ...). */
	static String line(Form form, int i) {
		return ((StringItem) form.get(i)).getText();
	}

	static String join(String[] lines) {
		StringBuffer sb = new StringBuffer();
		// A null labels array joins to an empty string, so a wait on message text stays false
		// instead of throwing.
		for (int i = 0; lines != null && i < lines.length; i++) {
			sb.append(lines[i]);
		}
		return sb.toString();
	}
}
