import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable{

	long startTime;
	byte[][] layerData;
	//光标矩形：x, y, 宽, 高
    int[][] cursorRects = new int[16][4];
	//筛选结果的下标缓冲
static int[] filteredIndices;
	//物品数量
static int[] itemCounts;
    public int uniqueItemCount;
public String[] formattedLines;
	//窗口底色的 ARGB 分量
    public static int windowAlpha = 255;
    public static int windowRed = 221;
    public static int windowGreen = 168;
    public static int windowBlue = 73;
    /**
     * With alpha 255 the product overflows int and the value goes negative, but the bits still
     * hold 0xAARRGGBB, which is what Graphics.setColor(int) reads.
     */
    public static int windowColor = GameCanvas.windowAlpha * 16777216 + GameCanvas.windowRed * 65536 + GameCanvas.windowGreen * 256 + GameCanvas.windowBlue;
static byte[] currentItemData;
	static byte[] armData;
	static byte[] skillData;
	//表格的行宽与单元宽
	static byte defaultItemSize = 24;
	static byte cellStride = 2;
	static byte rowStrideB = 16;
	static byte rowStrideC = 6;
	static final String[] colorMenuLabels = {"\u900f\u660e\uff1a", "\u7ea2\uff1a", "\u7eff\uff1a", "\u84dd\uff1a",
			"\u97f3\u91cf\uff1a", "\u6062\u590d\u9ed8\u8ba4\u503c"};
	static final String[] progressLabels = {"\u8fdb\u5ea6\u4e00", "\u8fdb\u5ea6\u4e8c", "\u8fdb\u5ea6\u4e09"};
	static final String[] battleCommands = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
	static final String specialAttrLabel = "\u7279\u5c5e";
	static byte state;
static Image[] images;
	static Image numberImage;
static Image bubble;
	static ResourceLoader resourceLoader2;
	static ResourceLoader resources;
	static int volumeBarColor = 0;
	static int accentColor = 9389824;
static final byte defaultItemPrice = 24;
static final byte max = 25;
	static final byte no = 38;
byte previousState;
public boolean targetChosen;
public int[] turnOrder;
public int remainingActors;
public int selectedTarget;
public static int[] pendingActions;
public int turnIndex;
	public ObjectList effects;
public byte[][] unitSkills;
public byte[] skillCounts;
static Unit cursorUnit;
static ObjectList units = new ObjectList(3);
static Unit[] partyUnits;
static Unit[] enemyUnits;
	int tileWidth;
	int tileHeight;
	static boolean busy;
	public static Random random = new Random();
	public static String[] itemNames;
	Menu slotMenu;
	Menu progressMenu;
	Menu colorMenu;
	Menu listMenu;
	Menu skillMenu;
	Menu optionMenu;
	Menu messageMenu;
	Menu itemMenu;
	static String[] messageLines;
	//当前执行到的脚本行
	private static int scriptLine;
private static ObjectList scriptLines;
	public static int variableCount = GameCanvas.variableNames.length;
public static int[] variableValues = new int[GameCanvas.variableNames.length];
public static int phase;
public int cursorCol;
public int cursorRow;
public int cursorWidth;
public int cursorHeight;
public int[] selectionList;
public int scriptDelay;
	//音量等设置值
public static byte[] barValues = new byte[4];
public boolean active;
public boolean[] hasActed;
public boolean[] awaitingInput;
	boolean targetAll;
	int stepCount;
	/**
	 * 解析文本指令字符串，返回方向编码
	 * 方向约定：1=下, 2=左, 3=上, 4=右
	 */
	public int parseDirection(String directionStr) {
		// Matching is case-sensitive, and any other string means down.
		int direction = 1; // 默认向下移动
		if (directionStr.compareTo("u") == 0) {
			direction = 3; // 上
		} else if (directionStr.compareTo("d") == 0) {
			direction = 1; // 下
		} else if (directionStr.compareTo("l") == 0) {
			direction = 2; // 左
		} else if (directionStr.compareTo("r") == 0) {
			direction = 4; // 右
		}
		return direction;
	}

	/**
	 * 判断条件表达式
	 * 支持以 <, =, >, !, ], [ 为比较运算符的单个条件
	 */
	public final boolean evalCondition(String expression) {
		String lineBuffer = "";
		boolean result = false;
		// The operator is picked by its order in this list, not by where it appears in the
		// expression, so an expression should hold a single operator character. "]" tests >= and
		// "[" tests <=.
		String[] ops = {"<", "=", ">", "!", "]", "["};
		int opIndex = 0;
		int opPos = 0;
		for (int i = 0; i < ops.length; i++) {
			opPos = expression.indexOf(ops[i]);
			if (opPos >= 0) {
				opIndex = i;
				break;
			}
		}
		// 没有运算符时无法截取操作数
		if (opPos < 0) {
			return false;
		}
		// An unknown name on the left reads as 0.
		int leftOperand = lookupValue(expression.substring(0, opPos));
		String rightOperand1 = expression.substring(opPos + 1, expression.length());
		// A right side that names no variable, or names one whose value is 0, falls through to a
		// numeric parse. A string that is not a number also gives 0.
		int rightOperand = lookupValue(rightOperand1);
		if (lookupValue(rightOperand1) == 0) {
			rightOperand = parseInt(expression.substring(opPos + 1, expression.length()));
		}
		switch (opIndex) {
		case 0:
			if (leftOperand < rightOperand) {
				result = true;
			}
			break;
		case 1:

			if (leftOperand == rightOperand) {
				result = true;
			}
			break;
		case 2:
			if (leftOperand > rightOperand) {
				result = true;
			}
			break;
		case 3:
			if (leftOperand != rightOperand) {
				result = true;
			}
			break;

		case 4:
			if (leftOperand >= rightOperand) {
				result = true;
			}
			break;
		case 5:
			if (leftOperand <= rightOperand) {
				result = true;
			}
			break;
		default:
			result = true;
			break;
		}
		return result;
	}
	/**
	 * 判断复合条件表达式
	 * 支持以 && 或 || 连接的两个条件
	 */
	public final boolean evalCompound(String expression) {
		int andPos = expression.indexOf("&&");
		int orPos = expression.indexOf("||");
		boolean result = false;
		String firstCond = "";
		String secondCond = "";
		// Only one connective is handled, and "&&" wins if both are present. A connective at
		// position 0 is ignored.
		if (andPos > 0 || orPos > 0) {
			int opPos = andPos > 0 ? andPos : orPos;
			// opPos - 1 drops the character just before the connective, which must therefore be a
			// space: "a<1 && b=2" gives "a<1" and "b=2".
			firstCond = expression.substring(0, opPos - 1).trim();
			secondCond = expression.substring(opPos + 2, expression.length()).trim();
		}
		if (andPos > 0) {
			result = evalCondition(firstCond) && evalCondition(secondCond);
		} else if (orPos > 0) {
			result = evalCondition(firstCond) || evalCondition(secondCond);
		} else {
			result = evalCondition(expression);
		}
		return result;
	}
	/**
	 * 在脚本中按标签查找并跳转到对应行
	 */
	public final void selectEntry(String label) {
		for (int i = 0; i < scriptLines.size(); i++) {
			String str1 = ((String) scriptLines.get(i)).toLowerCase();
			label = label.toLowerCase();
			// A label matches a whole line followed by ":", ignoring case. An unknown label leaves
			// scriptLine unchanged.
			if (str1.compareTo(label + ":") == 0) {
				scriptLine = i;
				break;
			}
		}
	}
	/**
	 * 在变量名列表中按名称查找索引
	 */
	public final int findDataIndex(String name) {
		for (int i = 0; i < variableCount; i++) {
			if (variableNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * 根据变量名返回对应的整数值
	 */
	public final int lookupValue(String name) {
		for (int i = 0; i < variableCount; i++) {
			if (variableNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return variableValues[i];
			}
		}
		return 0;
	}
	/**
	 * 从指令字符串的第 index 个参数提取子串
	 */
	public final String getArgument(String instruction, int index) {
		if (index == 9)
			startTime = System.currentTimeMillis();
		try {
			// The first character of the instruction is skipped. A trailing delimiter is added so
			// the last field is ended like the others. Fields are 1-based: "m3,abc" with index 2
			// gives "abc".
			String newString = new String(instruction.substring(1, instruction.length()).trim());
			if (newString.length() <= 0) {
				return null;
			} else {
				String delimiter = ",";

				newString = newString + delimiter;
				newString = splitField(newString, index, delimiter);
			}
			return newString;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * 将指令第 index 个参数解析为布尔值 ("true"为true)
	 */
	public final boolean getBoolArgument(String instruction, int index) {
		try {
			// A null argument throws here and yields false. The match ignores case.
			if (getArgument(instruction, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * 将指令第 index 个参数解析为整数
	 * 优先级：1) 尝试在变量表中查找；2) 若不在表中则直接解析为数字
	 */
	public final int getIntArgument(String instruction, int index) {
		try {
			String text = getArgument(instruction, index);
			text = text.trim();
			// findDataIndex is needed because lookupValue cannot tell an unknown name from a
			// variable holding 0.
			if (findDataIndex(text) >= 0) {
				return lookupValue(text);
			}
			return parseInt(getArgument(instruction, index));
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * 推进剧情脚本：读取下一行脚本进行处理
	 * 仅在阶段 3 时执行，脚本结束时切换到阶段 5
	 */
	public final void advanceScript() {
		if (phase == 3) {
			if (scriptLine < scriptLines.size()) {
				showDialogLine((String) scriptLines.get(scriptLine));
				scriptLine++;
			} else {
				// After the last line the script is cleared and the phase moves to 5, so later
				// calls do nothing until phase 3 is set again.
				phase = 5;
				scriptLines.clear();
				scriptDelay = 0;
				System.gc();
			}
		}
	}

	public void setPhase(int phase) {
		GameCanvas.phase = phase;
	}

public static String splitField(String source, int index, String delimiter) {
		int startIndex = findFieldStart(source, index, delimiter);
		int endIndex = findFieldEnd(source, index, delimiter);

		return new String(source.substring(startIndex, endIndex));
	}
	/**
	 * Returns the offset just past the (index-1)th delimiter, or -1 if there are fewer. For
	 * "a,b,c," and index 3 it returns 4.
	 */
	public static int findFieldStart(String text, int index, String delimiter) {
		if (index == 1) {
			return 0;
		} else {
			int lastIndex = 0;
			int delimiterCounter = 1;
			do {
				int pos = text.indexOf(delimiter, lastIndex);
				delimiterCounter++;
				if (pos == -1)
					return -1;
				lastIndex = pos + delimiter.length();
			} while (delimiterCounter != index);
			return lastIndex;
		}
	}

	/**
	 * Returns the offset of the index-th delimiter, or the text length when there are fewer.
	 */
	public static int findFieldEnd(String text, int index, String delimiter) {
		int currentIndex = 0;
		int delimiterCounter = 0;
		int result;

		while (true) {
			result = text.indexOf(delimiter, currentIndex);
			delimiterCounter++;
			if (result == -1)
				return text.length();
			if (delimiterCounter == index)
				return result;
			else
				currentIndex = result + delimiter.length();
		}
	}
	/**
	 * Null, non-numeric and out-of-range text all give 0.
	 */
	public static int parseInt(String text) {
		Integer newInteger = null;
		int result = 0;
		try {
			newInteger = Integer.valueOf(text);
			result = newInteger.intValue();
		} catch (Exception ex1) {
		}

		return result;
	}

	public static String decodeUtf8(byte[] row, int offset, int len) {
		char[] chars = new char[2 * len];
		int count = 0;

		int index = 0;
		while (index < len) {
			try {
				char ch;
				// Lead bytes 110xxxxx take two bytes and 1110xxxx three. Any lead byte with bit 5
				// set is treated as a three-byte sequence.
				if ((row[index + offset] & 128) != 0) {
					if ((row[index + offset] & 32) != 0) {
						ch = (char) ((char) ((char) ((row[index + offset] & 15) << 12) + ((char) (row[(index + 1) + offset] & 63) << 6))
								+ (row[(index + 2) + offset] & 63));
						index += 3;
					} else {
						ch = (char) ((char) ((row[index + offset] & 31) << 6) + (row[(index + 1) + offset] & 63));
						index += 2;
					}
				} else {
					ch = (char) row[index + offset];
					index++;
				}
				chars[count++] = ch;
			} catch (Exception ex) {
				// 数据被截断，停止解码
				break;
			}
		}

		return new String(chars, 1, count);
	}

	/**
	 * Big-endian. The masks stop sign extension, so {0,0,1,2} gives 258.
	 */
	public static int readInt32(byte[] bytes) {
		return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
	}
	private void resetUnit(Unit unit) {

	}
	public void updateUnitDirection(Unit unit) {
		// unit.speed must be nonzero. A diagonal facing (5 to 8) is set only when the remaining
		// steps on one axis are between 1 and speed. Straight moves leave the facing unchanged.
		int dx = Math.abs(unit.x - unit.targetX);

		int step = unit.speed;

		int stepsX = dx / step;
		int stepsY = Math.abs(unit.y - unit.targetY) / unit.speed;
		if ((stepsX <= unit.speed && stepsX > 0) || (stepsY <= unit.speed && stepsY > 0)) {
			if (unit.x > unit.targetX && unit.y > unit.targetY) {
				unit.setDirection(5);
			} else if (unit.x < unit.targetX && unit.y < unit.targetY) {
				unit.setDirection(8);
			} else if (unit.y > unit.targetY && unit.x < unit.targetX) {
				unit.setDirection(6);
			} else if (unit.y < unit.targetY && unit.x > unit.targetX) {
				unit.setDirection(7);
			}
		}
	}

	public int findUnitById(int id) {
		for (int i = 0; i < units.size(); ++i) {
			if (((Unit) units.get(i)).id != id)
				continue;
			return i;
		}
		return -1;
	}

	public static void drawWindow(Graphics g, int x, int y, int w, int h, boolean fill) {
		if (fill) {
			if (w < 8)
				w = 8;
			if (h < 16)
				h = 16;
			// Rebuilt from the four components on each filled draw, so edits to windowAlpha,
			// windowRed, windowGreen or windowBlue show up without touching windowColor.
			windowColor = windowAlpha * 0x1000000 + windowRed * 65536 + windowGreen * 256 + windowBlue;

			g.setColor(windowColor);
			g.fillRect(x + 3, y + 3, w - 6, h - 3);
		}
		g.setClip(x - 3, y, w - 4, h);
		int i = 0;
		// One extra tile covers the remainder of w. The clip trims the overhang.
		int columns = w / images[1].getWidth() + 1;
		while (i < columns) {
			drawImage(g, images[1], x + images[1].getWidth() * i + 4, y);
			drawImage(g, images[7], x + images[1].getWidth() * i + 4, y + h - images[7].getHeight());
			i++;
		}
		if (w > 8 && h > 8) {
			g.setClip(x, y + 3, w, h - 6);
			i = 0;
			int rows = h / images[3].getHeight() + 1;
			while (i < rows) {
				drawImage(g, images[3], x, y + images[3].getHeight() * i);
				drawImage(g, images[5], x + w - images[5].getWidth(), y + images[5].getHeight() * i);
				i++;
			}
		}
		if (w > 8 && h > 8) {
			// The clip is left at full screen after the corners are drawn.
			g.setClip(0, 0, screenWidth, screenHeight);
			drawImage(g, images[0], x, y);
			drawImage(g, images[2], x + w - images[2].getWidth(), y);
			drawImage(g, images[6], x, y + h - images[6].getHeight());
			drawImage(g, images[8], x + w - images[8].getWidth(), y + h - images[8].getHeight());
		}
	}

	/**
	 * Fields ending in '|' alternate between the two arrays: "a|b|c|d|" fills target1 with {a,c}
	 * and target2 with {b,d}. Text after the last '|' is dropped, and each array must hold half
	 * the field count.
	 */
	private void loadTextPair(String resourceName, int capacity, String[] target1, String[] target2) {
		String text = null;
		// The second loader takes priority, and the primary loader is used only when it has no
		// such text.
		if (resourceLoader2 != null)
			text = resourceLoader2.getText(resourceName);
		if (text == null)
			text = resources.getText(resourceName);
		int parts = 0;
		int j = 0;
		for (int i2 = 0; i2 < text.length(); i2++) {
			if (text.charAt(i2) == '|') {
				if (parts % 2 == 0) {
					target1[parts / 2] = new String(text.substring(j, i2));
				} else {
					target2[parts / 2] = new String(text.substring(j, i2));
				}
				parts++;
				j = i2 + 1;
			}
		}
	}

	public static int readGridA(int row, int col) {
		// Each cell is a signed 16-bit big-endian value, and the first cell of the table is
		// skipped. Rows here are 16 cells: readGridA(1,2) reads from byte 1*16*2 + 2*2 + 2 = 38.
		int p = row * GameCanvas.rowStrideB * GameCanvas.cellStride + col * GameCanvas.cellStride + 1 * GameCanvas.cellStride;
		return GameCanvas.armData[p] << 8 | GameCanvas.armData[p + 1] & 0xFF;
	}

	public static int readGridB(int row, int col) {
		// Same layout with rows of 6 cells.
		int p = row * GameCanvas.rowStrideC * GameCanvas.cellStride + col * GameCanvas.cellStride + GameCanvas.cellStride;
		return GameCanvas.skillData[p] << 8 | GameCanvas.skillData[p + 1] & 0xFF;
	}

	public static int readGridC(int row, int col) {
		// Same layout with rows of defaultItemSize (24) cells.
		int p = row * defaultItemSize * GameCanvas.cellStride + col * GameCanvas.cellStride + GameCanvas.cellStride;
		return GameCanvas.currentItemData[p] << 8 | GameCanvas.currentItemData[p + 1] & 0xFF;
	}

	public void clearActedFlags(boolean party) {
		if (party) {
			// When column 4 of the chosen skill's row is 1, the selection is cleared on every
			// party unit, not just the target.
			if (readGridB(unitSkills[partyUnits[turnOrder[0]].characterIndex][skillMenu.getSelectedIndex()], 4) == 1) {
				for (int i = 0; i < partyUnits.length; i++) {
					partyUnits[i].selected = false;
				}
			} else {
				partyUnits[selectedTarget].selected = false;
			}
		} else if (targetAll) {
			for (int i = 0; i < enemyUnits.length; i++) {
				enemyUnits[i].selected = false;
			}
		} else {
			enemyUnits[selectedTarget].selected = false;
		}
		// -1 means no target, which pickNextUnit tests for.
		selectedTarget = -1;
	}

	public void pickNextUnit() {
		busy = true;
		awaitingInput[turnOrder[0]] = false;
		// busy is reset only on this path.
		if (selectedTarget == -1) {
			boolean flag = true;
			int i = 0;
			// Wraps around the enemy list. If no enemy is alive this never ends.
			while (flag) {
				if (!enemyUnits[i].dead) {
					enemyUnits[i].selected = true;
					selectedTarget = i;
					flag = false;
				} else {
					i++;
					if ((i) > (enemyUnits.length - 1))
						i = 0;
				}
			}
			targetChosen = true;
			busy = false;
		}
	}

	public void resetCursor() {
		int x = 0;
		int y = 0;
		x = cursorCol * tileWidth;
		y = cursorRow * tileHeight;
		for (int i = 0; i < cursorRects.length; i++) {
			cursorRects[i][0] = x;
			cursorRects[i][1] = y;
			cursorRects[i][2] = cursorWidth;
			cursorRects[i][3] = cursorHeight;
		}
		cursorUnit.x = x;
		cursorUnit.y = y;

		repaint();
	}

	public void showProgressMenu() {
		progressMenu = new Menu(null, progressLabels, 0, 0, 3, 1, 60);
		progressMenu.reset();
		progressMenu.center();
		progressMenu.layout();
		state = 78;
	}
	public void showMainMenu(int mode) {
		slotMenu = new Menu(null, progressLabels, 0, 0, 3, 1, 60);
		slotMenu.reset();
		slotMenu.center();
		slotMenu.layout();

		if (mode == 0) {

			state = 77;

		} else {

			state = 79;
		}
	}

	public void showColorMenu() {
		colorMenu = new Menu(null, colorMenuLabels, 0, 0, 6, 1, 76);
		refreshMenuLabels();
		colorMenu.reset();
		colorMenu.center();
		colorMenu.width = 115;
		colorMenu.layout();
		state = 75;
	}

	public void showMessage(String msg, String[] opts, int vDiv, int width) {
		messageLines = wrapText(msg, screenWidth - 20);
		// Slot 2 is reset to -1 so a stale choice is not read before the player picks.
		variableValues[2] = -1;
		messageMenu = null;
		optionMenu = null;
		messageMenu = new Menu(null, messageLines, 0, 0, 1, 1, 20);
		// vDiv must be nonzero.
		messageMenu.y = screenHeight / vDiv;
		messageMenu.center();
		messageMenu.width = width + 30;
		messageMenu.layout();
		messageMenu.framed = false;

		// The options overlap the bottom of the message box by 3px.
		optionMenu = new Menu(null, opts, (screenWidth - messageMenu.getWidth()) / 2, messageMenu.y + messageMenu.getHeight() - 3, vDiv, 1, 20);
		optionMenu.width = width;

		optionMenu.layout();

		setPhase(4);
		state = 76;
	}

	public void drawColorPalette(Graphics g, int x, int y) {
		int startX = x;
		int startY = y;
		int position = 0;
		for (int row = 0; row < 4; row++) {
			int px = x;
			int py = y + row * 20;
			// 32 swatches of 2px each make a 64px row. The marker sits at value/8*2 - 2, so 255
			// puts it at 60.
			for (int col = 0; col < 255; col = col + 8) {
				switch (row) {
				case 0:
					g.setColor(255 - col, 255 - col, 255 - col);
					position = windowAlpha;
					break;
				case 1:
					g.setColor(col, 0, 0);
					position = windowRed;
					break;
				case 2:
					g.setColor(0, col, 0);
					position = windowGreen;
					break;
				case 3:
					g.setColor(0, 0, col);
					position = windowBlue;
					break;
				}
				g.fillRect(px, py, 2, 8);
				px = px + 2;
			}

			g.drawImage(bubble, x + position / 8 * 2 - 2, py - 2, 16 | 4);
		}

		g.setColor(volumeBarColor);

		// A setting of 100 fills the full 64px, and 50 fills 32px.
		g.fillRect(x, y + 80, barValues[2] * 64 / 100, 6);

	}

	public void moveSelection(Unit[] list, int key) {
		if (selectedTarget >= 0) {
			switch (key) {
			// Keys 50 and 56 are the character codes for '2' and '8'.
			case 1:
			case 50:
				list[selectedTarget].selected = false;
				int i = 1;

				// Steps back with wraparound to the next living unit. It needs at least one living
				// unit to stop, and a lone survivor is reselected.
				while (i != 0) {
					selectedTarget--;
					if (selectedTarget < 0) {
						selectedTarget = list.length - 1;
					}
					if (!list[selectedTarget].dead) {
						list[selectedTarget].selected = true;
						i = 0;
					}

				}
				break;
			case 6:
			case 56:
				list[selectedTarget].selected = false;
				i = 1;

				while (i != 0) {
					selectedTarget++;
					if ((selectedTarget) > (list.length - 1)) {
						selectedTarget = 0;
					}
					if (!list[selectedTarget].dead) {
						list[selectedTarget].selected = true;
						i = 0;
					}

				}
				break;
			}
		}
	}

	public void spawnParticles(int x, int y, int count, int range, int mode, int duration, boolean scatter) {
		String[] particleFiles;
		if (scatter) {
			particleFiles = new String[]{"/h1.i", "/h2.i"};
		} else {
			particleFiles = new String[]{"/b1.i", "/b2.i", "/b3.i"};
		}

		ImageCache particleCache = null;
		if (mode == 0) {
			// Math.abs of a remainder gives an index from 0 to length-1.
			int i1 = Math.abs(random.nextInt() % particleFiles.length);

			Image particleImage = resources.getImage(particleFiles[i1]);
			particleCache = new ImageCache(particleImage, count, duration);
			particleCache.setFrames(0, 4);
		} else {
			Image[] particleImages = new Image[particleFiles.length];
			for (int i = 0; i < particleImages.length; i++) {
				particleImages[i] = resources.getImage(particleFiles[i]);
			}

			particleCache = new ImageCache(particleImages, count, duration);
			particleCache.setFrames(2, 2);
		}

		int spread = 20;
		for (int i = 0; i < count; i++) {
			int particleX = 0;
			int particleY = 0;
			int particleVelocity = 0;
			if (!scatter) {
				// The offsets run from -19 to 19. range must be nonzero, or the remainder throws.
				particleX = random.nextInt() % spread;
				// 只向上飘
				particleY = -1 * Math.abs(random.nextInt() % spread);
				particleVelocity = Math.abs(random.nextInt() % range);
			} else {
				particleX = random.nextInt() % spread;
				particleY = random.nextInt() % spread;
				particleVelocity = Math.abs(random.nextInt() % range);
			}

			particleCache.setParticle(i, x, y, particleX, particleY, particleVelocity);
		}
		effects.add(particleCache);
	}

	public void finishAction() {
		partyUnits[turnOrder[0]].selected = false;
		hasActed[partyUnits[turnOrder[0]].characterIndex] = true;
		pendingActions[partyUnits[turnOrder[0]].characterIndex] = 0;

		hitTarget(1);
		remainingActors--;
	}

	public String[] getSkillNames(int index, int side) {
		int unitId = 0;
		if (side == 0) {
			unitId = ((Unit) units.get(index)).characterIndex;
		} else {
			unitId = partyUnits[index].characterIndex;
		}
		String[] names = null;
		// The stored count is the highest skill index, so there are count+1 names. A negative
		// count returns null.
		byte skillLevel = skillCounts[unitId];
		if (skillLevel >= 0) {
			names = new String[skillLevel + 1];
			for (int i = 0; i < skillLevel + 1; i++) {
				names[i] = optionNames[unitSkills[unitId][i]];
			}
		}

		return names;
	}

	public void openSkillMenu(int index, int side) {

		awaitingInput[index] = false;
		String[] names = getSkillNames(index, side);

		// A side other than 0 or 1 only clears the input flag.
		if (side == 1) {
			skillMenu = new Menu(null, names, 20, screenHeight - 93, 4, 1, 74);
			skillMenu.layout();
			skillMenu.framed = true;
			skillMenu.selectable = true;

			state = 32;
		}

		if (side == 0) {
			skillMenu = new Menu(null, names, 20, screenHeight - 93, 5, 1, 74);
			skillMenu.layout();
			skillMenu.framed = true;
			skillMenu.selectable = true;
			skillMenu.visibleRows = 5;
			skillMenu.y = 55;
			state = 37;
		}

	}

	public String[] filterUnitNames(int side, int maxSide, int minQuality, int maxQuality) {
		String[] names = null;
		int i = 0;
		int count = 0;
		// filteredIndices must be at least as long as itemCounts. Both column ranges are
		// inclusive.
		for (; i < itemCounts.length; i++) {
			filteredIndices[i] = -1;

			if (readGridA(i, 1) >= side && readGridA(i, 1) <= maxSide) {
				if (readGridA(i, 2) >= minQuality && readGridA(i, 2) <= maxQuality) {
					filteredIndices[count] = i;
					count++;
				}
			}
		}
		names = new String[count];
		for (int i3 = 0; i3 < names.length; i3++) {

			names[i3] = itemNames[filteredIndices[i3]];
		}
		return names;
	}
	public void showStatMenu(int side, int maxSide, int minQuality, int maxQuality) {
		if (numberImage == null) {
			numberImage = resources.getImage("/num.i");
		}
		itemMenu = new Menu(null, filterUnitNames(side, maxSide, minQuality, maxQuality), 0, 0, 5, 1, 88);
		itemMenu.width = screenWidth - 20;
		itemMenu.lineHeight = 20;
		itemMenu.layout();
		itemMenu.visibleRows = 6;

		itemMenu.reset();

		itemMenu.counts = itemCounts;
		itemMenu.countMode = true;
		itemMenu.y += 16;
		// The caller's state is kept so that closing the menu can return to it.
		previousState = state;
		state = 24;
	}
	public void showStatMenuFiltered(int side, int maxSide, int minQuality, int maxQuality) {
		if (numberImage == null) {
			numberImage = resources.getImage("/num.i");
		}
		itemMenu = new Menu(null, filterActiveUnitNames(side, maxSide, minQuality, maxQuality), 0, 0, 5, 1, 88);
		itemMenu.width = screenWidth - 20;
		itemMenu.lineHeight = 20;
		itemMenu.minValue = minQuality;
		itemMenu.maxValue = maxQuality;
		itemMenu.layout();
		itemMenu.visibleRows = 6;

		itemMenu.reset();

		itemMenu.counts = itemCounts;
		itemMenu.filteredMode = true;
		itemMenu.y += 16;
		previousState = state;
		state = 25;
	}
	public void showListMenu() {
		listMenu = new Menu(null, availableNames(), 0, 0, 6, 1, 88);
		listMenu.width = 95;
		listMenu.lineHeight = 20;

		listMenu.counts = itemCounts;
		listMenu.layout();
		listMenu.visibleRows = 4;

		listMenu.reset();
		listMenu.y += 10;
		previousState = state;
		state = 23;
	}
	public String[] filterActiveUnitNames(int side, int maxSide, int minQuality, int maxQuality) {
		String[] names = null;
		int i = 0;
		int count = 0;
		for (; i < itemCounts.length; i++) {
			filteredIndices[i] = -1;

			if (readGridA(i, 1) >= side && readGridA(i, 1) <= maxSide) {
				if (readGridA(i, 2) >= minQuality && readGridA(i, 2) <= maxQuality) {
					// Only items with a positive count are listed.
					if (itemCounts[i] > 0) {

						if (itemCounts[i] > 0) {
							filteredIndices[count] = i;
							count++;
						}
					}
				}
			}
		}
		names = new String[count];
		for (int i3 = 0; i3 < count; i3++) {

			names[i3] = itemNames[filteredIndices[i3]];
		}
		return names;
	}

}
