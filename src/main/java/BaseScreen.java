import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of the game screen: a full-screen Canvas that records the screen size and holds the
 * drawing helpers and constants GameCanvas uses without qualification.
 */
public abstract class BaseScreen extends Canvas {
	// Screen size, read once by the constructor. GameCanvas falls back to 176x204 when both are 0.
	static int screenWidth;
	static int screenHeight;
	// The same size for the instance code (isOnScreen, scrollView, the message boxes). Declared
	// here so that they are not Displayable's package-private fields of the same names.
	int width;
	int height;
	// Offset of the centred 128x128 play area; GameCanvas's constructor sets them.
	int xShift;
	int yShift;
	// Left edge of the screen layout (the loading bar, the party picker).
	int originX;

	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// Transforms for drawImageAnchored/drawImage: mirrored left-right, upside down, and both.
	static final int FLIP_X = Sprite.TRANS_MIRROR;
	static final int FLIP_Y = Sprite.TRANS_MIRROR_ROT180;
	static final int FLIP_XY = Sprite.TRANS_ROT180;
	// The battle effects' "facing the other way" transform.
	static final int mirrorTransform = Sprite.TRANS_MIRROR;

	public BaseScreen() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		width = screenWidth;
		height = screenHeight;
	}

	/**
	 * Draws the whole image with its top-left corner at x, y.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the whole image transformed (a Sprite.TRANS_ value: 0, mirrorTransform, FLIP_*),
	 * with the top-left corner of the result at x, y.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImageAt(Graphics g, Image img, int x, int y) {
		drawImage(g, img, x, y);
	}

	/**
	 * The map background layer, top-left at x, y.
	 */
	public static void drawBackImage(Graphics g, Image img, int x, int y) {
		drawImage(g, img, x, y);
	}

	public static void drawImageAnchored(Graphics g, Image img, int x, int y, int transform) {
		drawImage(g, img, x, y, transform);
	}

	/**
	 * Draws text with a digit-strip font, left to right from x, y (top-left). The strip holds
	 * equal glyphs of glyphW pixels, the full image height, in this order:
	 *
	 *   index  0..9  10  11  12  13
	 *   char   0..9  /   +   -   =
	 *
	 * so /num.i (glyphW 6) is 84 pixels wide and /bnum.i (glyphW 9) 126 pixels wide. Any other
	 * character leaves a blank glyphW gap. mode is 0 at every call (left-aligned at x).
	 */
	public static void drawNumberText(Graphics g, Image digits, String text, int x, int y, int glyphW, int mode) {
		int h = digits.getHeight();
		for (int i = 0; i < text.length(); i++) {
			int index = "0123456789/+-=".indexOf(text.charAt(i));
			if (index >= 0) {
				g.drawRegion(digits, index * glyphW, 0, glyphW, h, Sprite.TRANS_NONE, x + i * glyphW, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Fills a rectangle with argb. Unless opaque is set, the alpha byte blends the colour over
	 * what is already drawn: rows of GameCanvas.pixelBuffer (screenWidth x screenHeight/4 ints)
	 * are filled with the colour and drawn with drawRGB, a strip at a time. With opaque set the
	 * alpha byte is ignored.
	 */
	public static void fillColorRect(Graphics g, int argb, int x, int y, int w, int h, boolean opaque) {
		if (opaque) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		int[] buffer = GameCanvas.pixelBuffer;
		int rows = buffer.length / w;
		if (rows > h) {
			rows = h;
		}
		for (int i = 0; i < w * rows; i++) {
			buffer[i] = argb;
		}
		for (int top = 0; top < h; top += rows) {
			int n = rows;
			if (top + n > h) {
				n = h - top;
			}
			g.drawRGB(buffer, 0, w, x, y + top, w, n, true);
		}
	}

	/**
	 * Cuts img into w x h frames, row by row from the top-left. count is the number of frames to
	 * keep; -1 keeps every whole frame ((width / w) * (height / h)).
	 */
	public static Image[] splitFrames(Image img, int w, int h, int count) {
		int columns = img.getWidth() / w;
		if (count < 0) {
			count = columns * (img.getHeight() / h);
		}
		Image[] frames = new Image[count];
		for (int i = 0; i < count; i++) {
			frames[i] = Image.createImage(img, (i % columns) * w, (i / columns) * h, w, h, Sprite.TRANS_NONE);
		}
		return frames;
	}
}
