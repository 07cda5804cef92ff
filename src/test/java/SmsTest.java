import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMS shop job: the left soft key on the map runs /10.s, whose 短信装备 entry opens the shop
 * (state 26); confirming an offer runs /1.s, whose '\' line sends the SMS through the stand-in.
 */
public class SmsTest {
	static GameCanvas game;
	static final int OFFER = 226; // 传说武器1, the first offer of the equipment shop

	@BeforeClass
	public static void startGame() throws Exception {
		game = GameDriver.newGame(new File("target/home-sms"));
		GameDriver.waitFor("the channel script qd.s", new GameDriver.Condition() {
			public boolean holds() {
				return game.loadedPack != null;
			}
		});
		waitForScriptEnd(11);
	}

	@Test
	public void unpaidOfferGivesNothing() {
		int count = GameCanvas.itemCounts[OFFER];
		int sends = game.smsSendCount;
		buyFirstEquipmentOffer();
		int notice = game.firstNoticeTimer;
		leaveShop();
		// The '\' line ran (its message text and number) and sendSms failed: no reward, and the
		// label of a successful send (chooseLabel) is not taken.
		assertEquals("RPG001qd00100000", game.fallbackLabel);
		assertEquals("fake", game.statusText);
		assertEquals(count, GameCanvas.itemCounts[OFFER]);
		assertEquals(sends, game.smsSendCount);
		assertEquals(0, notice);
	}

	@Test
	public void paidOfferGivesTheItem() {
		int count = GameCanvas.itemCounts[OFFER];
		int sends = game.smsSendCount;
		org.microemu.cldc.sms.Connection.paid = true;
		try {
			buyFirstEquipmentOffer();
		} finally {
			org.microemu.cldc.sms.Connection.paid = false;
		}
		int notice = game.firstNoticeTimer;
		leaveShop();
		assertEquals(count + 1, GameCanvas.itemCounts[OFFER]);
		assertEquals(sends + 1, game.smsSendCount);
		assertTrue("购买成功 is shown", notice > 0);
	}

	/** From the map: left soft key, 短信装备 in /10.s's prompt, then the first offer. */
	static void buyFirstEquipmentOffer() {
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(76);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		waitForScriptEnd(26);
		assertEquals(1, game.shopListMenu.mode);
		assertEquals("传说武器1", game.shopListMenu.items[0]);
		game.fallbackLabel = null;
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor("the offer's script", new GameDriver.Condition() {
			public boolean holds() {
				return game.fallbackLabel != null && GameCanvas.phase == 5;
			}
		});
	}

	static void leaveShop() {
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(11);
	}

	static void waitForScriptEnd(final int state) {
		GameDriver.waitFor("state " + state + " with its script ended", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.screenState == state && GameCanvas.phase == 5 && !game.disabled;
			}
		});
	}
}
