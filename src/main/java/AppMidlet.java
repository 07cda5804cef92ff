/*
 * Entry point that creates one GameCanvas and its Display in the constructor and publishes them,
 * with itself, through static fields so other code can read descriptor properties, show alerts and
 * quit. startApp puts the canvas on screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppMidlet extends MIDlet {
	public static GameCanvas mainScreen;
	public static Display display;
	public static AppMidlet instance;

	public AppMidlet() {
		instance = this;
		mainScreen = new GameCanvas();
		display = Display.getDisplay(this);
	}

	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(mainScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}

	public static void showAlert(String title, String text, Image image, AlertType type) {
		// When the alert is dismissed, the display returns to whatever screen was current before
		// it.
		display.setCurrent(new Alert(title, text, image, type));
	}
	
	// Releases the main screen's active resource, if any, before quitting.
	public static void shutdown() {
		if (AppMidlet.mainScreen.mapLoader != null)
			AppMidlet.mainScreen.mapLoader.release();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// After this, getProperty and shutdown throw NullPointerException.
		instance = null;
	}
}
