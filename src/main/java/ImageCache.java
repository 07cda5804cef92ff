import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A particle effect: a fixed number of particles that each move by (dx, dy) per step for a
 * number of steps (their life), drawn with one or more frame images centred on their position.
 * finished is set once every particle's life has run out. Battle effects, weather and map
 * sparkles are made of these.
 */
public class ImageCache {
	// The Graphics of the latest draw(Graphics...) call; drawAt paints on it.
	static Graphics graphics;

	Image[] frames;
	int frameCount;
	// Steps per frame change in mode 1.
	int frameDelay = 1;
	// 0: each particle keeps one frame (particle index % frameCount).
	// 1: all particles show the same frame, which advances every frameDelay steps.
	int mode;
	int step;
	int[] x;
	int[] y;
	int[] dx;
	int[] dy;
	int[] life;
	public boolean finished;

	/**
	 * count particles without images; each is drawn as a 2x2 dot in the current colour.
	 */
	public ImageCache(int count) {
		x = new int[count];
		y = new int[count];
		dx = new int[count];
		dy = new int[count];
		life = new int[count];
	}

	public ImageCache(Image image, int count, int mode) {
		this(count);
		frames = new Image[] { image };
		frameCount = 1;
		this.mode = mode;
	}

	public ImageCache(Image[] images, int count, int mode) {
		this(count);
		frames = images;
		frameCount = images.length;
		this.mode = mode;
	}

	/**
	 * Particle i starts at x, y, moves by dx, dy each step and lives for life steps.
	 */
	public void setParticle(int i, int x, int y, int dx, int dy, int life) {
		this.x[i] = x;
		this.y[i] = y;
		this.dx[i] = dx;
		this.dy[i] = dy;
		this.life[i] = life;
	}

	/**
	 * The weather code's name for setParticle.
	 */
	public void add(int i, int x, int y, int dx, int dy, int life) {
		setParticle(i, x, y, dx, dy, life);
	}

	/**
	 * Uses count frames, changing every delay steps in mode 1. Built from one image, that image
	 * is first cut into count frames of equal width (a horizontal strip).
	 */
	public void setFrames(int delay, int count) {
		if (frames.length == 1 && count > 1) {
			frames = BaseScreen.splitFrames(frames[0], frames[0].getWidth() / count, frames[0].getHeight(), count);
		}
		frameCount = count;
		frameDelay = delay;
	}

	/**
	 * One step: every live particle moves and loses one step of life.
	 */
	public void update() {
		boolean alive = false;
		for (int i = 0; i < life.length; i++) {
			if (life[i] > 0) {
				x[i] += dx[i];
				y[i] += dy[i];
				life[i]--;
				if (life[i] > 0) {
					alive = true;
				}
			}
		}
		step++;
		finished = !alive;
	}

	/**
	 * Draws the live particles; the run loop moves the queued effects with update().
	 */
	public void draw(Graphics g) {
		graphics = g;
		paint(g, 0, 0);
	}

	/**
	 * Draws the live particles without moving them; draw() moves them. mode is the caller's
	 * keyCombo and does not change the drawing.
	 */
	public void draw(Graphics g, int mode) {
		graphics = g;
		paint(g, 0, 0);
	}

	/**
	 * Draws the live particles shifted by x, y on the Graphics of the latest draw(Graphics...)
	 * call, without moving them; drawOverlay() moves them.
	 */
	public void drawAt(int x, int y) {
		if (graphics != null) {
			paint(graphics, x, y);
		}
	}

	/**
	 * The run loop's step for a layer drawn by draw(Graphics,int).
	 */
	public void draw() {
		update();
	}

	/**
	 * The run loop's step for a layer drawn by drawAt.
	 */
	public void drawOverlay() {
		update();
	}

	private void paint(Graphics g, int offsetX, int offsetY) {
		int delay = frameDelay;
		if (delay < 1) {
			delay = 1;
		}
		for (int i = 0; i < life.length; i++) {
			if (life[i] <= 0) {
				continue;
			}
			if (frames == null) {
				g.fillRect(x[i] + offsetX, y[i] + offsetY, 2, 2);
				continue;
			}
			int frame;
			if (mode == 0) {
				frame = i % frameCount;
			} else {
				frame = step / delay % frameCount;
			}
			g.drawImage(frames[frame], x[i] + offsetX, y[i] + offsetY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
