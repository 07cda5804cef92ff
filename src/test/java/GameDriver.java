import java.io.File;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator inside the test JVM, as the README's headless start does, and
 * plays it through the device's key codes. Each test class runs in its own JVM (see the pom), so
 * every class starts one fresh game.
 */
public class GameDriver {

	static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

	/** Starts AppMidlet on the project's device, with record stores kept under home. */
	public static GameCanvas start(File home) throws Exception {
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "file", "--logCallLocation", "false", "--device", "device/device.xml",
				"--appclassloader", "system", "--propertiesjad", new File("game.jad").getAbsolutePath(), "AppMidlet" });
		waitFor("the game screen", new Condition() {
			public boolean holds() {
				return AppMidlet.mainScreen != null && AppMidlet.mainScreen.isShown();
			}
		});
		return AppMidlet.mainScreen;
	}

	/** Starts the game, answers the sound prompt "否", starts a new game and skips the intro. */
	public static GameCanvas newGame(File home) throws Exception {
		GameCanvas game = start(home);
		waitForState(103);
		press(SOFT_LEFT);
		waitForState(101);
		newGameFromTitle();
		return game;
	}

	/** On the title: starts a new game (新的历程), skips the intro, waits for the map's scripts. */
	public static void newGameFromTitle() {
		press(SELECT);
		skipIntro();
		waitFor("the map's scripts", new Condition() {
			public boolean holds() {
				return GameCanvas.phase == 5;
			}
		});
	}

	/** Skips the intro (state 10) once its script has run: a key before that is lost. */
	public static void skipIntro() {
		waitFor("the intro's script", new Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 10 && GameCanvas.phase == 5;
			}
		});
		press(SELECT);
		waitForState(11);
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits up to 20 s for the condition; fails the test with what was awaited. */
	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screenState "
						+ (AppMidlet.mainScreen == null ? "-" : "" + GameCanvas.screenState) + ")");
			}
			pause(20);
		}
	}

	public static void waitForState(final int state) {
		waitFor("screen state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.screenState == state;
			}
		});
	}

	/** Presses and releases one key, then lets a few frames run. */
	public static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		pause(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		pause(200);
	}

	/** Holds a key down for ms milliseconds. */
	public static void hold(int keyCode, int ms) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		pause(ms);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		pause(200);
	}

	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Holds the key until the player reaches to (x or y), stops, or a battle starts. */
	static void walk(int key, int to) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		int last = -1;
		for (int i = 0, still = 0; i < 1000 && still < 10 && GameCanvas.screenState == 11; i++) {
			int c = key == LEFT || key == RIGHT ? GameCanvas.player.posX : GameCanvas.player.posY;
			if (key == RIGHT || key == DOWN ? c >= to : c <= to) {
				break;
			}
			still = c == last ? still + 1 : 0;
			last = c;
			pause(20);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		pause(200);
	}

	/** Writes what the device's screen shows now as a PNG. */
	public static void screenshot(String path) throws Exception {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		ImageIO.write((java.awt.image.RenderedImage) image.getImage(), "png", new File(path));
	}
}
