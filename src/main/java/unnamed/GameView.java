/*
 * Runs the game on a MIDP GameCanvas. A loop on its own thread latches key bits, advances either
 * the menu or the board, and repaints about every 75 ms. The board is a 10 by 6 grid of tiles
 * between five slot icons per side, and each row has one countdown timer on each side. When the
 * board changes, paths are traced from every left row with a running timer through the tile
 * connections; leaving the right edge in a row whose right timer runs scores a match, marks the
 * path for refilling and animates the cursor along it. Static drawing lives in a back buffer that
 * redrawAll paints fully and redrawCells updates per cell, and saveGame and loadGame share one
 * fixed 291-byte layout.
 */
package unnamed;

import com.tordetix.lover.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 画布游戏主界面
 */
public class GameView extends GameCanvas implements Runnable, GameTables {
	/** 当前帧开始的时间(毫秒) */
	private long frameStart;
	/**
	 * Off-screen image with the grid, bottom bar and slot icons; drawBoard brings it up to date
	 * through redrawCells and copies it to the screen before drawing overlays.
	 */
	private Image backBuffer;
	/**
	 * Floating notice sprite; each new notice replaces the previous one, and while null nothing is
	 * drawn or updated.
	 */
	private Sprite messageBox; // 提示消息框
	/** 当前游戏的运行时长，以tick为单位 */
	public long elapsedTicks;
	/** 本帧锁存的按键状态 */
	private static long keyState;

	private Sprite elf;
	private Sprite cursor;
	/**
	 * Cue chosen during the current tick, -1 for none; tickFrame clears it before the update and
	 * plays it afterwards, and the turn handlers only set it when no cue is set yet.
	 */
	private int soundCue = -1;
	/** 游戏菜单管理 **/
	public MenuScreen menu;
	/** 两侧各5个槽位的图标顺序 */
	public byte[] slotOrder = new byte[10];
	/** 新计时的初始时长,随游戏进行而缩短 */
	private int spawnTicks;
	/** 两侧各槽位的剩余时间, 0~9 为左侧, 10~19 为右侧 */
	private int[] cellTimers = new int[20];
	/** 盘面上各格的方块类型(0~5) */
	private byte[][] gridValues = new byte[10][6];
	/** 各格的状态标记,用于显示 */
	private byte[][] cellFlags = new byte[10][6];
	/** 各对槽位之间的得分 */
	public int[][] scoreGrid = new int[5][5];
	/**
	 * Set whenever tiles, timers or the cursor change; refreshCells then retraces all paths once,
	 * so frames where nothing moved skip the tracing.
	 */
	private boolean dirty = true;
	/** 匹配成功的次数 */
	public int matchCount;
	/**
	 * 生命值,左侧计时到时扣除,小于0时游戏结束
	 */
	public byte lives;
	/** 当前动画帧 编号 */
	public long frameCount;
	/** 旋转方块的次数,从下次得分中扣除 */
	public int turnCount;
	/** 当前游戏等级 */
	private byte level;
	/** 难度,决定旋转方块时的取值 */
	public static byte difficulty = 0;
	/**
	 * 本局在排行榜中的名次(1~10),0 为未上榜
	 */
	public byte highRank;
	private static Random random = new Random(System.currentTimeMillis());
	/** 按键状态,每个键占两位 */
	private static long inputBits;
	/** 按键状态保持不变的帧数,用于长按连续移动 */
	private int stillFrames;
	private long prevKeyState;

	/**
	 * Frame index last painted into backBuffer for each cell, so redrawCells skips cells whose
	 * frame did not change.
	 */
	private byte[][] drawnCache = new byte[10][6];
	public static AnimationScript sprites;
	/** 当前实得的分数 */
	public long score;
	/** 路径前进的步数 */
	public int comboCount = 0;
	/**
	 * The board is 170 by 170 pixels at (3,1) with 17-pixel cells, and the bottom bar starts at y
	 * 171.
	 */
	public static int canvasWidth = 176, canvasHeight = 204;
	/** 是否显示字符 */
	public static boolean showLabels;
	/**
	 * Ten best scores, highest first; recordScore inserts into it.
	 */
	public static long[] highScores = new long[10];
	private int cursorCol, cursorRow, nextRow, nextCol;
	/**
	 * Next path step packed as entry side in bits 16 to 23, row in bits 8 to 15 and column in bits
	 * 0 to 7, the form nextCellOf reads.
	 */
	private int pendingCell;
	/**
	 * drawHeader labels each icon with the single character at index icon*5 of this string.
	 */
	public static String labelText = "\u9759\u4e0a\u5b98\u5b81\u9759\u5c9a\u674e\u5c9a  \u4e3d\u738b\u4e3d\u4e3d \u5a1c\u4e0a\u5b98\u5a1c \u6885\u674e\u6885  \u6770\u9648\u6770  \u8f89\u5f20\u8f89  \u5cf0\u674e\u5cf0  \u521a\u8d75\u521a  \u660e\u9648\u5c0f\u660e ";
	/** 是否开启音效 */
	public static boolean soundOn = true;
	/**
	 * Charges of the three bonuses, used by the star, 0 and pound keys; awards stop raising a
	 * count once it reaches 9.
	 */
	public byte[] powerUps = new byte[3];
	/**
	 * Set true before each tickFrame; run repaints only if it is still true afterwards, so code
	 * run during the tick can clear it to skip a repaint.
	 */
	public boolean redrawNeeded;

	private int stepCounter = 0;// 光标在两格之间移动的剩余帧数

	/**
	 * backBuffer and sprites must exist before startNewGame, since redrawAll draws sprite frames
	 * into the buffer.
	 */
	public GameView() {
		super(false);
		setFullScreenMode(true);
		resetInputState();
		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		sprites = new AnimationScript("/g");
		MidiStore.loadSettings();
		menu = new MenuScreen(this);
		menu.pushState((byte) 1);
		elf = new Sprite(this, (byte) 1, sprites);
		cursor = new Sprite(this, (byte) 0, sprites);

		startNewGame();
		setFullScreenMode(true);
	}

	/**
	 * 重置键盘状态
	 */
	public void resetInputState() {
		// Both the latched and the live bits are cleared, so no press from before the reset is
		// seen.
		keyState = inputBits = 0;
	}

	/**
	 * Draws five icons per side, each 34 pixels (two rows) tall, the left column at x 3 and the
	 * right at x 139, then frame 20 beside both board edges on every row. Only redrawAll calls it,
	 * so all of this lands in the back buffer.
	 */
	private void drawHeader(Graphics g) {
		int x = 3, y = 1, xOffset = -2;
		for (int i = 0; i < 10; i++) {
			if (i == 5) {
				x += 136;
				y = 1;
				xOffset = 20;
			}
			sprites.drawFrame(g, 22 + slotOrder[i], x, y, 0);
			if (showLabels) {
				// If the label string is too short for an icon, substring throws here and the
				// catch lets the remaining icons still be drawn.
				try {
					MenuScreen.drawText(g, labelText.substring(
							slotOrder[i] * 5, slotOrder[i] * 5 + 1), 1, 0, x
							+ xOffset, y + 17 - 1, MenuScreen.fontHeight,
							MenuScreen.fontHeight, i < 5 ? 0x663300
									: 0xFFFFFF,
							i < 5 ? 0xFFFF33 : 0x0099FF, -1);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			y += 34;
		}
		int xs = 29, xe = 131, ys = 1;
		for (int i = 0; i < 10; i++) {
			sprites.drawFrame(g, 20, xs, ys, 0);
			sprites.drawFrame(g, 20, xe, ys, 0);
			ys += 17;
		}
		sprites.unloadImages(22);
	}

	private void drawBoard(Graphics g) {
		redrawCells(backBuffer.getGraphics());
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		int x = 3, y = 1, xOffset = 26;
		// Icon i covers rows 2i and 2i+1, whose timer marks are drawn 17 pixels apart; on the
		// right, i from 5 to 9 reaches timers 10 to 19.
		for (int i = 0; i < 10; i++) {
			if (i == 5) {
				x += 136;
				y = 1;
				xOffset = -8;
			}
			drawCellOverlay(g, (i << 1), x, y, xOffset);
			drawCellOverlay(g, (i << 1) + 1, x, y + 17, xOffset);
			y += 34;
		}

		// Adding 100 to a two-digit field makes drawNumber print a leading zero, so 3 lives shows
		// as 03; below 0 lives the count is hidden.
		if (lives >= 0)
			drawNumber(g, lives + 100, 2, columnX[0], 191);
		for (int i = 0; i < 3; i++)
			drawNumber(g, powerUps[i], 1, columnX[i + 1], 191);
		// Adding 1000000 likewise pads to six digits: a score of 2530 shows as 002530.
		drawNumber(g, score + 1000000L, 6, columnX[4], 191);
		elf.draw(g);
		if (messageBox != null)
			messageBox.draw(g);
		cursor.draw(g);
	}

	/**
	 * Blinks the timer mark of a slot, faster as its time runs out
	 */
	private void drawCellOverlay(Graphics g, final int index, final int xpos,
			final int ypos, final int xOffset) {
		if (cellTimers[index] == 0)
			return;
		// The mark is hidden one tick in every warningTime, which falls with the time left: 40
		// ticks gives 7, 8 ticks gives 3, and 112 or more is capped at 16. Using index as the
		// phase keeps rows from blinking together.
		int warningTime = cellTimers[index] / 8 + 2;
		if (warningTime > 16)
			warningTime = 16;
		if (elapsedTicks % warningTime != index % warningTime)
			sprites.drawFrame(g, 21, xpos + xOffset, ypos, 0);
	}

	public void drawCursor(Graphics g) {
		// Interpolates between the two cells: stepCounter 3 places it on (cursorRow, cursorCol), 0
		// on the next cell; for columns 5 and 4 with stepCounter 2 the offset is (10 + 4) * 17 / 3
		// = 79 pixels, between 85 and 68. Counts 2 and 3 use frame 21, counts 0 and 1 frame 20.
		int dX = (cursorCol * stepCounter + nextCol * (3 - stepCounter)) * 17
				/ 3;
		int dY = (cursorRow * stepCounter + nextRow * (3 - stepCounter)) * 17
				/ 3;
		sprites.drawFrame(g, 20 + (stepCounter >> 1 & 1), 3 + 34 + dX,
				1 + dY, 0);
	}

	/**
	 * Draws an integer the specified digit width, right-justified towards the
	 * x-coordinate specified
	 * 
	 * @param digits
	 *            Width of the number to be displayed
	 */
	public static void drawNumber(Graphics g, long num, final int digits,
			final int xpos, final int ypos) {
		// Digit frames start at 46, and every digit is spaced by the width of frame 46 plus one
		// pixel.
		int xSpacing = sprites.getFrameWidth(46, 0) + 1;
		for (int count = digits - 1; count >= 0; count--) {
			// Digits go from the rightmost position leftwards; once num reaches zero the rest are
			// left blank, but the rightmost always prints, so 0 shows as one digit.
			if (count == digits - 1 || (num >= 1))
				sprites.drawFrame(g, 46 + (int) (num % 10), xpos
						+ count * xSpacing, ypos, 0);
			num /= 10;
		}
	}

	public void drawCellMarks(Graphics g) {
		// Cells flagged 2 are overdrawn with their plain frame for three ticks in every ten, which
		// makes them flash.
		if (frameCount % 10 < 3) {
			// Draw marks that indicate matched cells
			int ypos = 1;
			for (int row = 0; row < 10; row++) {
				int xpos = 3 + 34;
				for (int col = 0; col < 6; col++) {
					if (cellFlags[row][col] == 2) {
						sprites.drawFrame(g, 1
								+ gridValues[row][col], xpos, ypos, 0);
					}
					xpos += 17;
				}
				ypos += 17;
			}
		}
	}

	private void refreshCells() {
		// Flags must be zeroed first because tracePath only enters cells at 0 and markPath stops
		// at cells already at 2.
		if (dirty) {
			for (int i = 0; i < 10; i++)
				for (int j = 0; j < 6; j++) {
					cellFlags[i][j] = 0;
				}
			for (int i = 0; i < 10; i++) {
				if (cellTimers[i] > 0) {
					// Entry is side 1 (left) of column 0 in row i.
					tracePath(0x10000 + (i << 8), i);
				}
			}
			dirty = false;
		}

	}

	private void updateTick() {
		elapsedTicks++;
		// A press changes keyState twice (press bit, then held bit only), so stillFrames first
		// exceeds 3 on the sixth tick of a hold.
		if (prevKeyState == keyState)
			stillFrames++;
		else
			stillFrames = 0;
		prevKeyState = keyState;
		// Any expiry spawns new timers; a left expiry also plays cue 4 and costs a life, and
		// dropping below zero records the score and returns before input is handled.
		for (int i = cellTimers.length - 1; i >= 0; i--) {
			if (cellTimers[i] > 0) {
				cellTimers[i]--;
				if (cellTimers[i] == 0) {
					spawnCells();
					if (i < 10) {
						soundCue = 4;
						lives--;
						if (lives < 0) {
							recordScore();
							return;
						}
					}
				}
			}
		}
		elf.update();
		cursor.update();
		if (messageBox != null)
			messageBox.update();

		// 0 上, 1 下, 2 左, 3 右, 4 确定
		if ((isKeyHeld(0) || ((stillFrames > 3) && isAnyKeyHeld(0)))
				&& cursor.moveUp())
			dirty = true;
		if ((isKeyHeld(1) || ((stillFrames > 3) && isAnyKeyHeld(1)))
				&& cursor.moveDown())
			dirty = true;
		if ((isKeyHeld(2) || ((stillFrames > 3) && isAnyKeyHeld(2)))
				&& cursor.moveLeft())
			dirty = true;
		if ((isKeyHeld(3) || ((stillFrames > 3) && isAnyKeyHeld(3)))
				&& cursor.moveRight())
			dirty = true;
		// Indices above 4 come from keyToSlot: 22 is star, 11 is the 0 key, 21 is pound.
		if (isKeyHeld(4))
			turnCell(cursor.row, cursor.col);
		if (isKeyHeld(22))
			useBonus(0);
		if (isKeyHeld(11))
			useBonus(1);
		if (isKeyHeld(21))
			useBonus(2);
	}

	/**
	 * saves the player's score if they get past lives limit
	 */
	private void recordScore() {
		// save the highest score
		int index = 9;
		// Scans up from the bottom past entries below score; after the increment index is the
		// insert position, behind equal scores. With 900, 800 at the top and a score of 850 it
		// inserts at 1; a score not above the last entry yields 10 and leaves the table alone.
		while (index >= 0 && highScores[index] < score)
			index--;
		if (++index < 10) { // Check whether the high score table has changed
			// Shifts lower entries down one place, dropping the last; position 9 is simply
			// overwritten.
			if (index < 9)
				System.arraycopy(highScores, index, highScores, index + 1, 9
						- index);
			highScores[index] = score;
			MidiStore.saveSettings();
		}
		if (index < 10)
			highRank = (byte) (index + 1);
		else
			highRank = 0;
		menu.openScreen((byte) 6);
		menu.pushState((byte) 11);
	}

	/**
	 * Steps through the tile at the packed position: if its maskBits entry lacks the entry side, 0
	 * ends the path. Otherwise exit = d ^ mask, and swapping bit pairs gives the side by which the
	 * neighbour is entered: exit 4 becomes 1 and moves right, 8 becomes 2 and moves down, 1
	 * becomes 4 and moves left, 2 becomes 8 and moves up. A mask of 5 entered from side 1 exits at
	 * 4, entering the right neighbour through side 1.
	 */
	private int nextCellOf(int cp) {
		int d = (cp >> 16) & 0xff;
		int r = (cp >> 8) & 0xff;
		int c = (cp & 0xff);
		if (r <= 9 && c <= 5) {
			if ((maskBits[gridValues[r][c]] & d) == 0)
				return 0;
			int exit = d ^ (maskBits[gridValues[r][c]]);
			d = (exit & 3) << 2 | (exit & 12) >> 2;
			switch (d) {
			case 1:
				c++;
				break;
			case 2:
				r++;
				break;
			case 4:
				c--;
				break;
			case 8:
				r--;
				break;
			}
			return (d << 16) + (r << 8) + c;
		}
		return 0;
	}

	private long readBigEndian(byte[] source, int offset, int length) {
		long value = 0;
		while (length > 0) {
			// Most significant byte first; the 0xff mask stops sign extension, so bytes 0x01, 0xFF
			// give 511.
			value = (value << 8) + (source[offset++] & 0xff);
			length--;
		}
		return value;
	}

	/**
	 * Outlines the cell at (row, col) in red
	 */
	public void drawSelection(Graphics g, int row, int col) {
		g.setColor(0xff0000);
		// Cell origin is x 37 + col*17, y 1 + row*17, here inset one pixel to a 15-pixel square.
		g.drawRect(3 + 34 + col * 17 + 1,
				1 + row * 17 + 1, 15,
				15);
	}

	/**
	 * Every flag is set to 2 so randomizeCells fills every cell, and spawnTicks is set before
	 * spawnCells uses and shortens it; redrawAll comes last so the buffer and drawnCache match the
	 * new grid.
	 */
	public void startNewGame() {
		shuffleSlots();
		for (int i = cellTimers.length - 1; i >= 0; i--)
			cellTimers[i] = 0;
		for (int a = gridValues.length - 1; a >= 0; a--) {
			for (int b = gridValues[a].length - 1; b >= 0; b--) {
				cellFlags[a][b] = 2;
			}
		}

		matchCount = 0;
		turnCount = 0;
		comboCount = 0;
		lives = 3;
		powerUps[0] = 1;
		powerUps[1] = 2;
		powerUps[2] = 3;
		level = 0;
		spawnTicks = SPAWN_TIMES[level];
		score = 0;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				scoreGrid[i][j] = 0;
		spawnCells();
		randomizeCells();
		elapsedTicks = 0;
		redrawAll(backBuffer.getGraphics());
	}

	/**
	 * Builds a random permutation of icons 0 to 4 in slots 0 to 4 and of icons 5 to 9 in slots 5
	 * to 9. Each placement draws r from 1 to 5 and steps j cyclically to the r-th empty slot
	 * ahead; the short-circuit makes r count down only on empty slots.
	 */
	private void shuffleSlots() {
		for (int i = slotOrder.length - 1; i >= 0; i--)
			slotOrder[i] = -1;
		int j = 0, r;
		for (int i = 4; i >= 0; i--) {
			r = randomRange(1, 5);
			do
				j++;
			while (slotOrder[j % 5] != -1 || (--r) != 0);
			slotOrder[j % 5] = (byte) i;
		}
		for (int i = 9; i >= 5; i--) {
			r = randomRange(1, 5);
			do
				j++;
			while (slotOrder[5 + j % 5] != -1 || (--r) != 0);
			slotOrder[5 + j % 5] = (byte) i;
		}
	}

	/**
	 * Generates new random values for the cells marked as cleared
	 */
	public void randomizeCells() {
		for (int i = gridValues.length - 1; i >= 0; i--) {
			for (int j = gridValues[i].length - 1; j >= 0; j--) {
				// Only cells flagged 2 get a new type, and they return to flag 0.
				if (cellFlags[i][j] == 2) {
					gridValues[i][j] = (byte) randomRange(0, 5);
					cellFlags[i][j] = 0;
				}
			}
		}
		dirty = true;
	}

	public boolean isKeyHeld(int keyIndex) {
		// Tests the low bit of the key's pair, set by keyPressed and cleared by latchInput after
		// each copy, so it is true only on the first tick after a press, even if the key was
		// released before that tick.
		return (keyState & (1L << (keyIndex << 1))) == (1L << (keyIndex << 1));
	}

	public boolean isAnyKeyHeld(int keyIndex) {
		// True while the key is down, and for one tick after a tap that ended before the latch.
		return (keyState & (3L << (keyIndex << 1))) != 0;
	}

	/**
	 * Turns the cell at (row, col) by a random amount
	 * 
	 * @param row
	 * @param col
	 */
	public void bumpCell(int row, int col) {
		// Adds 1 to 5, keeps three bits and reduces modulo 6; checked for each type 0 to 5, the
		// result always differs from the old type, e.g. 4 + 3 = 7 gives 1 and 5 + 5 = 10 & 7 = 2.
		gridValues[row][col] = (byte) ((gridValues[row][col] + randomRange(1, 5)) & 7);
		gridValues[row][col] %= 6;
		dirty = true;
		if (soundCue == -1)
			soundCue = 1;

	}

	/**
	 * Handles application responding to key press events
	 * 
	 * @param key
	 */
	public synchronized void keyPressed(int key) {
		key = GameMIDlet.minisoyoKeyConvert(key);
		// A key is mapped both as a game action (indices 0 to 4) and as a keypad key (9 to 22), so
		// one key can set bits in both ranges.
		int action = keyToAction(key);// transform the key to ACTION
		if (action >= 0)
			inputBits |= (3L << (action << 1));// Set both bits of the key
		key = keyToSlot(key);
		if (key >= 0)
			inputBits |= (3L << (key << 1));

	}

	public synchronized void keyReleased(int key) {
		key = GameMIDlet.minisoyoKeyConvert(key);
		int action = keyToAction(key);
		if (action >= 0) {
			// Only the held bit is cleared, so a press released before the next latch still
			// registers for one tick.
			inputBits &= ~(2L << (action << 1));// Clear the upper bit
		}
		key = keyToSlot(key);
		if (key >= 0) {
			inputBits &= ~(2L << (key << 1));
		}
	}

	/**
	 * Transforms game key to a generic numbered action
	 */
	private int keyToAction(int key) {
		try {
			int gameKey = GameMIDlet.minisoyoGameAction(key);
			if (gameKey == Canvas.UP)
				return 0;
			else if (gameKey == Canvas.DOWN)
				return 1;
			else if (gameKey == Canvas.LEFT)
				return 2;
			else if (gameKey == Canvas.RIGHT)
				return 3;
			else if (gameKey == Canvas.FIRE)
				return 4;
			else
				return -1;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Each index k uses bits 2k and 2k+1, so index 22 needs bits 44 and 45 of the long.
	 */
	private static int keyToSlot(int key) {
		switch (key) {
		case -22:
		case 22: // 软键
			return 9;
		case -21:
		case 21: // 软键
			return 10;
		case Canvas.KEY_POUND:
			return 21;
		case Canvas.KEY_STAR:
			return 22;
		default:
			if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
				return 11 + (key - Canvas.KEY_NUM0);
			return -1;
		}
	}

	/**
	 * 沿方块的连接关系标记相连的格子
	 * 
	 * @param cp
	 */
	private void markPath(int cp) {
		// Marks each cell 2 whose tile accepts the side it is entered from, stopping at a cell
		// already at 2 or at a tile that does not connect.
		int r = (cp >> 8) & 0xff;
		int c = (cp & 0xff);
		if (r < 10 && c < 6) {
			if ((cellFlags[r][c] & 2) == 0) {

				int nxt = nextCellOf(cp);
				if (nxt != 0) {
					cellFlags[r][c] = 2;
					markPath(nxt);
				}
			}
		}
	}

	/**
	 * Walks forward marking cells 1; the flag-0 test stops it at cells already on a path, which
	 * also ends loops. Column 6 means the path left the right edge in row r.
	 */
	private void tracePath(int cp, int slotIdx) {

		int r = (cp >> 8) & 0xff;
		int c = (cp & 0xff);
		if (r < 10 && c <= 6) {
			if (c == 6) { // 路径到达右侧
				// Both timers stop, and the right timer's remaining time is added to scoreGrid at
				// (left icon, right icon), two rows per icon.
				if (cellTimers[r + 10] > 0) { // 匹配成功
					matchCount++;
					int timeLeft = cellTimers[r + 10];
					scoreGrid[slotIdx / 2][r / 2] += timeLeft;
					cellTimers[r + 10] = 0;
					cellTimers[slotIdx] = 0;

					// Restarting at column 5, entering through side 4, makes markPath walk the same
					// path back from its right end and mark each cell 2 for refilling.
					pendingCell = r << 8 | 5 | 0x40000;
					markPath(pendingCell); // 激活待匹配路径
					// stepCounter 0 makes the advanceCursor call take its first step at once,
					// putting the cursor on column 5 of row r.
					stepCounter = 0;
					advanceCursor();
					//消除
					score += 2500 + timeLeft - turnCount + comboCount * 10;
					// Several levels can be crossed at once; each resets spawnTicks from
					// SPAWN_TIMES.
					while (level < 9
							&& score > LEVEL_SCORES[level]) {
						level++;
						spawnTicks = SPAWN_TIMES[level];
					}
					turnCount = 0;
					// s runs from 0 to 100; bands 0-2, 3-8, 9-17 and 18-29 give a life or a charge
					// of bonus 0, 1 or 2, and a band whose count is full falls to the next, so s
					// of 1 with 99 lives gives bonus 0.
					int s = randomRange(0, 100);
					if (s < 3 && lives < 99) {
						lives++;
						messageBox = new Sprite(this, (byte) 21, sprites);
						messageBox.setMove(37, 1 + slotIdx * 17,
								columnX[0], 171, 30);
						messageBox.visible = true;
					} else if (s < 9 && powerUps[0] < 9) {
						powerUps[0]++;
						messageBox = new Sprite(this, bonusKinds[0], sprites);
						messageBox.setMove(37, 1 + slotIdx * 17,
								columnX[1], 171, 30);
						messageBox.visible = true;
					} else if (s < 18 && powerUps[1] < 9) {
						powerUps[1]++;
						messageBox = new Sprite(this, bonusKinds[1], sprites);
						messageBox.color = 0xffffff;
						messageBox.setMove(37, 1 + slotIdx * 17,
								columnX[2], 171, 30);
						messageBox.visible = true;
					} else if (s < 30 && powerUps[2] < 9) {
						powerUps[2]++;
						messageBox = new Sprite(this, bonusKinds[2], sprites);
						messageBox.color = 0xffffff;
						messageBox.setMove(37, 1 + slotIdx * 17,
								columnX[3], 171, 30);
						messageBox.visible = true;
					}
					menu.pushState((byte) 8);
				} else { // 右侧没有等待匹配的计时
					// With no waiting right timer the path is still marked back from its right
					// end, and state 12 is pushed without scoring.
					pendingCell = r << 8 | 5 | 0x40000;
					markPath(pendingCell); // 激活待匹配路径
					menu.pushState((byte) 12);
				}
			} else if (cellFlags[r][c] == 0) {
				int nxt = nextCellOf(cp);
				if (nxt != 0) { // 存在下一步
					cellFlags[r][c] = 1;
					tracePath(nxt, slotIdx);
				}
			}

		}
	}

	public void loadGame() {
		try {
			byte[] buff = MidiStore.loadFile("SAVE");
			// saveGame writes the same 291-byte layout: level, difficulty, ticks (8), lives,
			// matches (4 each), score (8), turns, combo (4 each), three power-ups, spawn
			// ticks (4), 25 scores (4 each), 10 slot icons, 20 timers (4 each) and 60 tile types.
			// Both methods must change together.
			if (buff == null || buff.length != 291)
				return;
			int i = 0;
			level = buff[i++];
			difficulty = buff[i++];
			elapsedTicks = readBigEndian(buff, i, 8);
			i += 8;
			lives = (byte) readBigEndian(buff, i, 4);
			i += 4;
			matchCount = (int) readBigEndian(buff, i, 4);
			i += 4;
			score = readBigEndian(buff, i, 8);
			i += 8;
			turnCount = (int) readBigEndian(buff, i, 4);
			i += 4;
			comboCount = (int) readBigEndian(buff, i, 4);
			i += 4;
			powerUps[0] = buff[i++];
			powerUps[1] = buff[i++];
			powerUps[2] = buff[i++];
			spawnTicks = (int) readBigEndian(buff, i, 4);
			i += 4;
			for (int j = 0; j < 5; j++)
				for (int k = 0; k < 5; k++) {
					scoreGrid[j][k] = (int) readBigEndian(buff, i, 4);
					i += 4;
				}
			System.arraycopy(buff, i, slotOrder, 0, 10);

			i += 10;
			for (int j = 0; j < 20; j++) {
				cellTimers[j] = (int) readBigEndian(buff, i, 4);
				i += 4;
			}
			for (int j = 0; j < 10; j++) {
				System.arraycopy(buff, i, gridValues[j], 0, 6);
				i += 6;
			}
			// Flags are cleared and every cell cache invalidated; dirty makes the next tick
			// retrace all paths.
			for (int row = 0; row < gridValues.length; row++)
				for (int col = 0; col < gridValues[row].length; col++) {
					drawnCache[row][col] = (byte) 0xff;
					cellFlags[row][col] = 0;
				}
			redrawAll(backBuffer.getGraphics());
			dirty = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Outside play, the menu state's track plays when sound is on; with no track wanted only a
	 * looping track is stopped, so one-shot cues finish. While the menu is active only it updates;
	 * otherwise index 10 (a soft key) pushes state 5 and skips the tick.
	 */
	private void tickFrame() {
		int soundIndex = -1; // background music to play, -1 for none
		if (!menu.isPlaying()&&soundOn)
			soundIndex = menu.getStateTrack();
		MidiStore music = MenuScreen.music;
		if (soundIndex == -1 && music.track != -1
				&& MidiStore.isLoopTrack(music.track))
			music.stopPlayer();
		if (soundIndex != -1 && music.track != soundIndex)
			music.play(soundIndex);
		soundCue = -1;
		if (!menu.isPlaying()) {
			menu.update();
			return;
		}
		if (isKeyHeld(10)) {
			menu.pushState((byte) 5);
			return;
		}
		// updateTick runs before refreshCells so this tick's moves and turns are traced on the
		// same tick.
		updateTick();
		refreshCells();
		if (soundCue != -1&&soundOn)
			music.play(soundCue);

	}

	/**
	 * Takes one path step every three calls: when stepCounter drops below 1 it counts a combo step
	 * and shifts the cursor pair one cell along pendingCell. When the path ends it refills the
	 * marked cells, spawns timers and returns true.
	 */
	public boolean advanceCursor() {
		stepCounter--;

		if (stepCounter < 1) {
			comboCount++;
			stepCounter = 3;
			int nxt = nextCellOf(pendingCell);
			if (nxt == 0) {
				randomizeCells();
				spawnCells();
				return true;
			}
			cursorCol = pendingCell & 255;
			cursorRow = pendingCell >> 8 & 255;
			pendingCell = nxt;

			nextCol = pendingCell & 255;
			nextRow = pendingCell >> 8 & 255;
		}
		return false;
	}

	/**
	 * Model body of main paint routine for the game
	 * 
	 * @param g
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setFont(MenuScreen.font);
		try {
			if (menu.isPlaying() || !menu.hasBackScreen())
				drawBoard(g);
			if (menu != null && !menu.isPlaying())
				menu.paint(g);
		}catch(Throwable e){}

	}

	/**
	 * Tops up each side to level + 1 running timers, so level 0 keeps one per side and level 9 all
	 * ten. Each new timer skips a random 0 to 9 free slots cyclically; while fewer than ten run, a
	 * free slot exists. spawnTicks then shrinks by 10 percent, never below 25: 100, 90, 81, 72.
	 */
	private void spawnCells() {
		int cellCount = 0, index, selection;
		for (index = 0; index < 10; index++)
			if (cellTimers[index] != 0)
				cellCount++;
		while (cellCount <= level) {
			selection = randomRange(0, 9);
			while (cellTimers[index % 10] != 0 || (--selection >= 0))
				index++;
			cellTimers[index % 10] = spawnTicks;
			cellCount++;
		}
		cellCount = 0;
		for (index = 10; index < 20; index++)
			if (cellTimers[index] != 0)
				cellCount++;
		while (cellCount <= level) {
			selection = randomRange(0, 9);
			while (cellTimers[10 + index % 10] != 0 || (--selection >= 0))
				index++;
			cellTimers[10 + index % 10] = spawnTicks;
			cellCount++;
		}
		dirty = true;
		spawnTicks = spawnTicks * 90 / 100;

		if (spawnTicks < 25)
			spawnTicks = 25;
	}

	/**
	 * Repaints the whole back buffer, filling drawnCache for every cell and drawing the slot icons
	 * via drawHeader.
	 */
	private void redrawAll(Graphics g) {
		int y = 171;
		g.setFont(MenuScreen.font);
		g.setColor(0xEA69C9);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0xFFD2FD);
		g.fillRect(3, 1, 170, 170);
		g.setColor(0xFF8000);
		g.fillRect(0, y, canvasWidth, canvasHeight - y);
		sprites.drawFrame(g, 20, columnX[0], y, 0);
		sprites.drawFrame(g, bonusKinds[0], columnX[1], y, 0);
		sprites.drawFrame(g, bonusKinds[1], columnX[2], y, 0);
		sprites.drawFrame(g, bonusKinds[2], columnX[3], y, 0);
		sprites.drawFrame(g, 57, 0, canvasHeight
				- sprites.getFrameHeight(57, 0), 0);
		y -= 17;
		for (int row = gridValues.length - 1; row >= 0; row--) {
			int x = 122;
			for (int col = gridValues[row].length - 1; col >= 0; col--) {
				// Frame is 1 + type + 6 * flag, so flags 0, 1 and 2 use frames 1-6, 7-12 and
				// 13-18; type 3 with flag 1 is frame 10.
				drawnCache[row][col] = (byte) (1 + gridValues[row][col] + cellFlags[row][col]
						* 6);
				sprites.drawFrame(g, drawnCache[row][col], x, y, 0);
				x -= 17;
			}
			y -= 17;
		}
		drawHeader(g);
	}

	/**
	 * Returns a random integer between minValue and maxValue inclusive
	 * 
	 * @param minValue
	 * @param maxValue
	 * @return the random value
	 */
	public static int randomRange(int minValue, int maxValue) {
		int limit = maxValue - minValue + 1;
		// The absolute value of nextInt() modulo the width gives minValue to maxValue inclusive.
		int choice = random.nextInt() % limit;
		if (choice < 0)
			choice = -choice;
		return minValue + choice;
	}

	private synchronized void latchInput() {
		// Keeping only the odd bit of each pair leaves held keys, so each press appears in
		// isKeyHeld for one tick; synchronization keeps key events from falling between copy and
		// mask.
		keyState = inputBits;
		// 清除本帧的按下位,只保留按住位
		inputBits &= 0xaaaaaaaaaaaaaaaaL;
	}

	private void turnCell(int row, int col) {
		// At difficulty 0 types cycle 5, 4, 3, 2, 1, 0, 5; otherwise 0 wraps to 1 and 2 jumps to
		// 5, giving two separate cycles, 5-4-3-2 and 1-0.
		gridValues[row][col]--;
		if (difficulty == 0) {
			if (gridValues[row][col] < 0)
				gridValues[row][col] = 5;
		} else {
			if (gridValues[row][col] < 0)
				gridValues[row][col] = 1;
			else if (gridValues[row][col] == 1)
				gridValues[row][col] = 5;
		}
		dirty = true;
		turnCount++;
		if (soundCue == -1)
			soundCue = 1;
	}

	/**
	 * Loops until GameMIDlet.game is null, then quits; while paused it only sleeps 75 ms per pass.
	 * Each frame latches input, ticks, paints synchronously through serviceRepaints and sleeps out
	 * the rest of 75 ms; an overrun or a clock running backwards only yields 1 ms. Any Throwable
	 * in a frame is swallowed so the loop continues.
	 */
	public void run() {
		while (GameMIDlet.game != null) {
			try {
				if (GameMIDlet.instance.paused) {
					try {
						Thread.sleep(75);
						continue;
					} catch (Exception e) {
						continue;
					}
				}
				frameStart = System.currentTimeMillis();
				// Force regular garbage collection
				if (frameCount % 10 == 0)
					System.gc();
				latchInput();

				redrawNeeded = true;
				tickFrame();
				if (redrawNeeded) {
					repaint();
					serviceRepaints();
				}

				frameCount++;
				long time = System.currentTimeMillis() - frameStart;
				try {
					// Finish if drawing time took longer than the frame period
					if (time < 0 || time >= 75)
						Thread.sleep(1);
					else {
						while ((System.currentTimeMillis() - frameStart) < 75) {
							try {
								Thread.sleep(75 - System.currentTimeMillis()
										+ frameStart);
							} catch (Exception e) {
							}
						}
					}
				} catch (InterruptedException e) {
				}
			} catch (Throwable e) {// 避免出现无法处理的异常
			}
		}
		try {
			GameMIDlet.instance.quit();
		} catch (Exception ex) {
		}
	}

	public void saveGame() {
		byte[] buff = new byte[291];
		int i = 0;
		// Numbers are written big-endian in the order loadGame reads them.
		buff[i++] = level;
		buff[i++] = difficulty;
		writeBigEndian(elapsedTicks, buff, i, 8);
		i += 8;
		writeBigEndian(lives, buff, i, 4);
		i += 4;
		writeBigEndian(matchCount, buff, i, 4);
		i += 4;
		writeBigEndian(score, buff, i, 8);
		i += 8;
		writeBigEndian(turnCount, buff, i, 4);
		i += 4;
		writeBigEndian(comboCount, buff, i, 4);
		i += 4;
		buff[i++] = powerUps[0];
		buff[i++] = powerUps[1];
		buff[i++] = powerUps[2];
		writeBigEndian(spawnTicks, buff, i, 4);
		i += 4;
		for (int j = 0; j < 5; j++)
			for (int k = 0; k < 5; k++) {
				writeBigEndian(scoreGrid[j][k], buff, i, 4);
				i += 4;
			}
		System.arraycopy(slotOrder, 0, buff, i, 10);

		i += 10;
		for (int j = 0; j < 20; j++) {
			writeBigEndian(cellTimers[j], buff, i, 4);
			i += 4;
		}
		for (int j = 0; j < 10; j++) {
			System.arraycopy(gridValues[j], 0, buff, i, 6);
			i += 6;
		}
		try {
			// The saved notice appears only when saveFile does not throw.
			MidiStore.saveFile("SAVE", buff, 0, buff.length);
			messageBox = new Sprite(this, (byte) 2,
					"游戏已保存.");
			messageBox.color = 0xffffff;
			messageBox.setMove(canvasWidth / 2, canvasHeight / 2,
					canvasWidth / 2, canvasHeight / 3, 30);
			messageBox.visible = true;
		} catch (Exception e) {
		}
	}

	private void writeBigEndian(long value, byte[] writeBuffer, int offset,
			int writeSize) {
		// Fills from the end, so 258 in four bytes becomes 00 00 01 02; higher bytes are dropped.
		while (writeSize > 0) {
			writeSize--;
			writeBuffer[offset + writeSize] = (byte) value;
			value >>= 8;
		}
	}

	public void toggleLabels() {
		// Labels live in the back buffer, so a full redrawAll is needed.
		showLabels = !showLabels;
		redrawAll(backBuffer.getGraphics());
	}
	public void toggleSound(){
		soundOn=!soundOn;
		MidiStore.saveSettings();
		messageBox = new Sprite(this, (byte) 2,
				"声效已"+(soundOn?"开":"关"));
		messageBox.color = 0xffffff;
		messageBox.setMove(canvasWidth / 2, canvasHeight / 2,
				canvasWidth / 2, canvasHeight / 3, 30);
		messageBox.visible = true;
	}
	private void redrawCells(Graphics g) {
		int y = 154;
		g.setFont(MenuScreen.font);
		for (int row = gridValues.length - 1; row >= 0; row--) {
			int x = 122;
			for (int col = gridValues[row].length - 1; col >= 0; col--) {
				int toDraw = (gridValues[row][col]) + cellFlags[row][col] * 6
						+ 1;
				// only cells whose image changed are drawn again
				if (drawnCache[row][col] != toDraw) {
					sprites.drawFrame(g, toDraw, x, y, 0);
					drawnCache[row][col] = (byte) toDraw;
					// When an edge cell is repainted, frame 20 is redrawn 8 pixels outside it.
					if (col == 0)
						sprites.drawFrame(g, 20, x + -8, y, 0);
					else if (col == 5)
						sprites.drawFrame(g, 20, x + 8, y, 0);
				}
				x -= 17;
			}
			y -= 17;
		}
	}

	private void useBonus(int type) {
		// Bonus 0 adds 600 ticks, about 45 seconds, to each running timer; bonus 1 changes the
		// rightmost tile of rows whose right timer is idle, type 1 to 0 and 4 or 5 to 2 or 3;
		// bonus 2 calls setIdleDelay on the elf sprite.
		if (powerUps[type] > 0) {
			powerUps[type]--;
			messageBox = new Sprite(this, bonusKinds[type], sprites);
			messageBox.color = 0x00ff00;
			messageBox.setMove(columnX[type + 1], 171, columnX[type + 1], 154,
					20);
			messageBox.visible = true;
			switch (type) {
			case 0: {
				for (int r = cellTimers.length - 1; r >= 0; r--) {
					if (cellTimers[r] > 0)
						cellTimers[r] += 600;
				}
			}
				break;
			case 1: {
				for (int i = 0; i < 10; i++) {
					if (cellTimers[i + 10] == 0) {
						if (gridValues[i][5] == 1) {
							gridValues[i][5] = 0;
						} else if (gridValues[i][5] == 4
								|| gridValues[i][5] == 5) {
							gridValues[i][5] -= 2;
						}
					}
				}
			}
				break;
			case 2:
				elf.setIdleDelay();
				break;
			}
		}
	}
}
