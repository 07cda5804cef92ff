import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's menu and list window: a grid of text entries (rows x cols, usually one column) in
 * a GameCanvas.drawWindow frame, with a framed cursor, a scrolling view of visibleRows rows and an
 * optional title line. Confirming an entry calls GameCanvas.handleAction(menu, key, entry);
 * the back key and every other screen change are left to the canvas.
 *
 * Item lists (counts set) show extra columns: the item list the count, the shop price and count
 * (half the price when selling), the SMS list price and count, or in mode 3 (skills) the icon of
 * the member who would learn the skill. Row i of such a list is item GameCanvas.itemIds[i].
 */
public class Menu {
	// Inner margin between the window frame and the rows.
	static final int PAD = 4;
	// Left offset of an entry's text in a one-column menu.
	static final int TEXT_X = 10;

	private static Random random = new Random();

	public String[] items;
	public int count;
	public int selectedIndex;
	public int x;
	public int y;
	public int width;
	// Row pitch in pixels.
	public int lineHeight;
	// Column pitch in pixels of a menu with several columns (the 1 x 5 tab bar); 0 splits width.
	public int columnWidth;
	public int visibleRows;
	// Vertical scroll of the rows in pixels (auto-scrolling text starts below 0 again).
	public int scrollY;
	// A menu placed by layout()/reset() is centred vertically in 0..maxY.
	public int maxY;
	// The load menu shows its placeholder text when this entry is selected; -1 is no entry.
	public int emptyIndex = -1;
	public boolean showBorder = true;
	public boolean showCursor = true;
	public boolean autoScroll;
	// Set by the skill menus; nothing here depends on it.
	public boolean selectable;
	// Item columns: counts by item id; countMode shop buying, filteredMode shop selling.
	public int[] counts;
	public boolean countMode;
	public boolean filteredMode;
	// Kind of list: 3 = skills, 1/2 = SMS shop items, 0 = any other.
	public int mode;
	// The kind and quality ranges of a selling list, kept for the canvas to rebuild the list.
	public int minKind;
	public int maxKind;
	public int minValue;
	public int maxValue;

	private String title;
	private int cols;
	private boolean centered;
	// The y that layout()/reset() last gave the menu; a y the caller set is left alone.
	private int placedY;

	public Menu(String title, String[] items, int x, int y, int rows, int cols, int width) {
		this.title = title;
		this.items = items;
		this.count = items == null ? 0 : items.length;
		this.x = x;
		this.y = y;
		this.visibleRows = rows;
		this.cols = cols;
		this.width = width;
		this.lineHeight = BaseScreen.font.getHeight() + 4;
		this.maxY = BaseScreen.screenHeight;
	}

	/**
	 * Sizes the window: wide enough for the title and every entry (a multi-column menu for its
	 * columns), centred horizontally after center(), and, when the caller gave no y, centred
	 * vertically in 0..maxY.
	 */
	public void layout() {
		Font f = BaseScreen.font;
		int w;
		if (cols > 1) {
			w = cols * cellWidth() + 2 * PAD;
			if (w > width) {
				width = w;
			}
		} else if (items != null) {
			for (int i = 0; i < items.length; i++) {
				w = f.stringWidth(items[i]) + TEXT_X + 2 * PAD;
				if (w > width) {
					width = w;
				}
			}
		}
		if (title != null) {
			w = f.stringWidth(title) + 4 * PAD;
			if (w > width) {
				width = w;
			}
		}
		if (centered) {
			x = (BaseScreen.screenWidth - width) / 2;
		}
		place();
	}

	// Centres the window horizontally; takes effect in layout(), after any width change.
	public void center() {
		centered = true;
	}

	// Back to the first entry and the top of the list; a menu layout() placed is placed again
	// for its current number of rows.
	public void reset() {
		selectedIndex = 0;
		scrollY = 0;
		place();
	}

	// Gives the menu the cursor and brings the selection into view.
	public void activate() {
		showCursor = true;
		refresh();
	}

	// Scrolls the selection into view and has the canvas paint again.
	public void refresh() {
		if (showCursor) {
			showSelection();
		}
		AppMidlet.mainScreen.repaint();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		int h = 2 * PAD + visibleRows * lineHeight;
		if (title != null) {
			h += lineHeight;
		}
		return h;
	}

	/**
	 * Up 1 / down 6 move within a column, left 2 / right 5 within a row; both wrap. They do
	 * nothing while the cursor is hidden. Confirm (20 or the '5' key 53) reports the selected
	 * entry to the canvas.
	 */
	public void handleKey(int key) {
		count = items == null ? 0 : items.length;
		switch (key) {
			case 1:
			case 6:
				if (showCursor && count > 0) {
					int col = selectedIndex % cols;
					int next = selectedIndex + (key == 1 ? -cols : cols);
					if (next < 0) {
						next = (count - 1 - col) / cols * cols + col;
					} else if (next >= count) {
						next = col;
					}
					selectedIndex = next;
					showSelection();
				}
				break;
			case 2:
			case 5:
				if (showCursor && cols > 1 && count > 0) {
					int rowStart = selectedIndex / cols * cols;
					int rowEnd = rowStart + cols;
					if (rowEnd > count) {
						rowEnd = count;
					}
					int next = selectedIndex + (key == 2 ? -1 : 1);
					if (next < rowStart) {
						next = rowEnd - 1;
					} else if (next >= rowEnd) {
						next = rowStart;
					}
					selectedIndex = next;
				}
				break;
			case 20:
			case Canvas.KEY_NUM5:
				AppMidlet.mainScreen.handleAction(this, key, selectedIndex);
				break;
			default:
				break;
		}
	}

	// One frame of an auto-scrolling text: the rows move up a pixel; once the last row has left
	// the top they come in again from below.
	public void update() {
		if (!autoScroll) {
			return;
		}
		scrollY++;
		int rows = ((items == null ? 0 : items.length) + cols - 1) / cols;
		if (scrollY > rows * lineHeight) {
			scrollY = -visibleRows * lineHeight;
		}
	}

	// One step of the prize roulette: the cursor jumps 1..steps entries on, round the list.
	public void spawn(int steps) {
		count = items == null ? 0 : items.length;
		if (count == 0) {
			return;
		}
		selectedIndex = (selectedIndex + 1 + Math.abs(random.nextInt() % steps)) % count;
		showSelection();
	}

	public void draw(Graphics g) {
		count = items == null ? 0 : items.length;
		// The canvas may replace items with a shorter list.
		if (selectedIndex >= count && count > 0) {
			selectedIndex = count - 1;
		}
		Font f = BaseScreen.font;
		g.setFont(f);
		if (showBorder) {
			GameCanvas.drawWindow(g, x, y, width, getHeight(), true);
		}
		int top = y + PAD;
		if (title != null) {
			GameCanvas.drawColoredText(g, title, x + (width - f.stringWidth(title)) / 2, top + (lineHeight - f.getHeight()) / 2, 0, GameCanvas.colorWhite);
			top += lineHeight;
		}
		int cellW = cellWidth();
		int viewH = visibleRows * lineHeight;
		if (showCursor && count > 0) {
			int cy = top + selectedIndex / cols * lineHeight - scrollY;
			if (cy >= top && cy + lineHeight <= top + viewH) {
				GameCanvas.drawWindow(g, x + PAD + selectedIndex % cols * cellW, cy, cellW, lineHeight, false);
			}
		}
		g.setClip(x + PAD, top, width - 2 * PAD, viewH);
		int rows = (count + cols - 1) / cols;
		int first = scrollY > 0 ? scrollY / lineHeight : 0;
		for (int r = first; r < rows && r <= first + visibleRows; r++) {
			int ry = top + r * lineHeight - scrollY;
			int ty = ry + (lineHeight - f.getHeight()) / 2;
			for (int c = 0; c < cols; c++) {
				int i = r * cols + c;
				if (i >= count) {
					break;
				}
				int tx;
				if (cols > 1) {
					tx = x + PAD + c * cellW + (cellW - f.stringWidth(items[i])) / 2;
				} else {
					tx = x + TEXT_X;
				}
				GameCanvas.drawColoredText(g, items[i], tx, ty, 0, GameCanvas.colorWhite);
				if (cols == 1) {
					drawColumns(g, i, ry);
				}
			}
		}
		g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
	}

	// The extra columns of item and skill lists, placed under the headers the canvas draws.
	private void drawColumns(Graphics g, int row, int ry) {
		if (mode == 3) {
			// The learner is the party member chosen with left/right (GameCanvas.roleIndex).
			if (row == selectedIndex) {
				Image icon = GameCanvas.roleImages[GameCanvas.roleIndex];
				g.drawImage(icon, x + width / 3 * 2 + 19, ry + (lineHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		if (counts == null) {
			return;
		}
		int id = GameCanvas.itemIds[row];
		Image digits = GameCanvas.numberImage;
		int dy = ry + (lineHeight - digits.getHeight()) / 2;
		if (countMode || filteredMode || mode != 0) {
			int price = GameCanvas.readGridA(id, 3);
			if (filteredMode) {
				price = price / 2;
			}
			int offset = mode != 0 ? 19 : 25;
			BaseScreen.drawNumberText(g, digits, "" + price, x + width / 3 + offset, dy, 6, 0);
			BaseScreen.drawNumberText(g, digits, "" + counts[id], x + width / 3 * 2 + offset, dy, 6, 0);
		} else {
			BaseScreen.drawNumberText(g, digits, "" + counts[id], x + width / 2 + 12, dy, 6, 0);
		}
	}

	private int cellWidth() {
		if (cols == 1) {
			return width - 2 * PAD;
		}
		if (columnWidth > 0) {
			return columnWidth;
		}
		return (width - 2 * PAD) / cols;
	}

	// Keeps the selected row inside the visibleRows rows shown.
	private void showSelection() {
		int rowTop = selectedIndex / cols * lineHeight;
		if (rowTop < scrollY) {
			scrollY = rowTop;
		} else if (rowTop + lineHeight > scrollY + visibleRows * lineHeight) {
			scrollY = rowTop + lineHeight - visibleRows * lineHeight;
		}
	}

	private void place() {
		if (y == placedY) {
			y = (maxY - getHeight()) / 2;
			placedY = y;
		}
	}
}
