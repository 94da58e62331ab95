/*
 * Runs every non-gameplay screen as a small state machine keyed by the byte state, where state 0
 * means the game itself is running. update() reads keys from the GameView and changes state, and
 * paint() draws whichever screen state selects. Screens are entered through pushState, which
 * stores the current state in stateStack, or through openScreen, which does not; goBack pops the
 * stack. Each of these calls releaseStateImages before setState, so the sprite images of the
 * screen being left are unloaded while state still names it. Redraws are requested only when a key
 * changes something or the state changes, and profile text entry goes through a MIDP TextBox whose
 * commands come back to commandAction.
 */
package unnamed;

import com.tordetix.lover.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Implements CommandListener so the profile TextBox reports its OK and cancel commands here.
 */
public class MenuScreen implements GameTables, CommandListener {

	/**
	 * Title menu items. updateTitleMenu switches on these indices, so reordering them needs that
	 * switch changed too. Index 0 is reachable only when minMenuIndex is 0.
	 */
	private static final String[] mainMenuItems = { "读取进度", "真爱红娘", "高分排行", "游戏选项", "人物属性", "游戏帮助", "关于游戏", "退出游戏" };
	/**
	 * In-game menu items. Entries 2 and 3 are blank because drawSettings replaces them with sound
	 * and name toggle labels that follow the current settings.
	 */
	private static final String[] settingsItems = { "继续牵线", "保存进度", "", "", "配对状态", "游戏帮助", "返回主菜单" };
	public static Font font;
	public static int fontHeight; // height of small font

	static {
		// Face 0 and style 0 are the MIDP system face and plain style. Every drawing method here
		// uses this font to measure and centre text.
		font = Font.getFont(0, 0, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
	}
	public static MidiStore music = new MidiStore();
	/**
	 * Index of the splash image shown by the loading screen: -1 before loading starts, then 32 to
	 * 34, then above 34 once all three have been shown.
	 */
	private byte loadProgress = -1;
	/**
	 * Lowest selectable title-menu index. It is -1 until the title menu is first entered, then 0
	 * when a save exists and 1 otherwise.
	 */
	private int minMenuIndex = -1;
	/**
	 * Screens to return to, filled from index 0 upward, with 0 marking an empty slot. A pushed
	 * state 0 looks empty, but goBack falls back to index 0, so it is still restored.
	 */
	public byte stateStack[] = new byte[4]; // can push at most this number of
											// states
	private int menuIndex, settingsIndex;
	private int scrollOffset, linesPerPage;
	public GameView game = GameMIDlet.game;
	public byte state;
	/**
	 * paint sets this to the state it drew. update compares it with state to request a redraw, and
	 * setState resets it to -1 to force one.
	 */
	private int lastState = -1;
	private String description;
	private String wrappedLines[];
	/**
	 * scrollY and scrollMax are pixel offsets into the profile description. slotIndex picks one of
	 * ten profile slots, and fieldIndex picks which of three profile fields is highlighted or
	 * being edited.
	 */
	private int scrollY, scrollMax, slotIndex, fieldIndex;
	/**
	 * Set once a description is confirmed in the TextBox; saveDescription writes only while it is
	 * set.
	 */
	private boolean dirty;
	private String helpLines[];
	private Command cancelCommand;
	private Command okCommand;
	public TextBox inputBox;
	private int optionIndex;
	/**
	 * Largest value in scoreGrid. The value -1 asks drawScoreChart to recompute it, and
	 * drawMatchResult reuses whatever value drawScoreChart left.
	 */
	public int maxValue;
	private int confirmIndex;
	/**
	 * Element 0 is the title row, not a choice, so confirmIndex ranges only over the two entries
	 * after it.
	 */
	private String confirmItems[] = { "清除排行榜", "是", "否" };
	private int frameTimer;

	public MenuScreen(GameView gameScreen) {
		cancelCommand = new Command("取消", Command.CANCEL, 1);
		okCommand = new Command("确认", Command.OK, 1);
		// Replaces the value the field initializer took from GameMIDlet.game.
		game = gameScreen;
	}

	/**
	 * creates a string exactly maxLength characters long by either padding or
	 * truncating.
	 */
	private String fitString(String strg, int maxLength) {
		// Characters below 32, such as newlines, are dropped before measuring, so they never count
		// towards maxLength. For example, "ab" with maxLength 4 becomes "ab" plus two spaces, and
		// "abcdef" becomes "abcd".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < strg.length(); i++) {
			char c = strg.charAt(i);
			if (c >= 32) {
				buf.append(c);
			}
		}
		if (buf.length() <= maxLength) {
			for (int i = buf.length(); i < maxLength; i++) {
				buf.append(' ');
			}
		} else {
			buf.setLength(maxLength);
		}
		return buf.toString();
	}

	/**
	 * Unloads the sprite sets that belong to the current state, so callers must run it before
	 * changing state. Help, about and all unlisted states hold no images here.
	 */
	public void releaseStateImages() {
		if (state == 1) {
			game.sprites.unloadImages(32);
			game.sprites.unloadImages(33);
			game.sprites.unloadImages(34);
		} else if (state == 2) {
			game.sprites.unloadImages(35);
		} else if ((state == 3) || (state == 4)) {
		} else if (state == 10) {
			game.sprites.unloadImages(56);
		} else if (state == 6) {
			game.sprites.unloadImages(36);
		}
		System.gc();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			GameMIDlet.display.setCurrent(game);
		} else if (c == okCommand) {
			// labelText holds ten 5-character slots. Position 0 of a slot is the one-character
			// field edited as field 1, and positions 1 to 4 hold the name edited as field 0.
			String strg = inputBox.getString().trim();
			switch (fieldIndex) {
			case 0: {
				StringBuffer labels = new StringBuffer();
				// Padding to exactly 4 characters keeps every later slot at its 5-character
				// offset. An empty entry becomes four spaces, so charAt(0) below always exists.
				strg = fitString(strg, 4);
				// The slot is rebuilt from the text before it, the new characters and the text
				// after it. Slot 9 is the last slot, so nothing follows it.
				if (slotIndex > 0) {
					labels.append(game.labelText.substring(0, slotIndex * 5));
				}
				labels.append(strg.charAt(0));
				labels.append(strg);
				if (slotIndex < 9) {
					labels.append(game.labelText.substring(slotIndex * 5 + 5));
				}
				game.labelText = labels.toString();
				MidiStore.saveSettings();
				break;
			}
			case 1: {
				StringBuffer labels = new StringBuffer();
				if (slotIndex > 0) {
					labels.append(game.labelText.substring(0, slotIndex * 5));
				}
				labels.append(fitString(strg, 1));
				// Skips only the one replaced character, so the slot's four name characters and
				// all later slots are kept.
				labels.append(game.labelText.substring(slotIndex * 5 + 1));
				game.labelText = labels.toString();
				MidiStore.saveSettings();
				break;
			}
			case 2:
				// Clearing wrappedLines makes drawProfile rewrap the new text on its next paint.
				description = strg;
				wrappedLines = null;
				dirty = true;
				break;
			}
			inputBox = null;
			GameMIDlet.display.setCurrent(game);
		}
	}

	/**
	 * Records the drawn state first, so update can tell whether the next frame needs a redraw.
	 * State 0, state 7 and any other unlisted state draw nothing here.
	 */
	public void paint(Graphics g) {
		lastState = state;
		switch (state) {
		case 1:
			drawLoading(g);
			break;
		case 2:
			drawTitleMenu(g);
			break;
		case 3:
			drawHelp(g);
			break;
		case 4:
			drawHelp(g);
			break;
		case 5:
			drawSettings(g);
			break;
		case 6:
			drawMatchResult(g);
			break;
		case 8:
			game.drawCursor(g);
			break;
		case 9:
			drawRanking(g);
			break;
		case 10:
			drawProfile(g);
			break;
		case 11:
			drawScoreChart(g);
			break;
		case 12:
			game.drawCellMarks(g);
			break;
		case 13:
			drawConfirm(g);
			break;
		case 14:
			drawOptions(g);
			break;
		}
	}

	/**
	 * Draws the right button, the left button or both, each as frame 37 with a label frame centred
	 * on it; a null label skips that side. A left label of "返回" uses frame 39 and any other text
	 * uses frame 40; the text itself is never drawn.
	 */
	private void drawCommandButton(Graphics g, String labelR, String labelL) {
		if (labelR != null) {
			int buttonX = game.canvasWidth - game.sprites.getFrameWidth(37, 0);
			int buttonY = game.canvasHeight - game.sprites.getFrameHeight(37, 0);
			game.sprites.drawFrame(g, 37, buttonX, buttonY, 0);
			// The centring offset is half the size difference; for example, a background 40 wide
			// and a label 24 wide put the label 8 pixels in.
			buttonX += (game.sprites.getFrameWidth(37, 0) - game.sprites.getFrameWidth(38, 0)) / 2;
			buttonY += (game.sprites.getFrameHeight(37, 0) - game.sprites.getFrameHeight(38, 0)) / 2;
			game.sprites.drawFrame(g, 38, buttonX, buttonY, 0);
		}
		if (labelL != null) {
			int spriteId = 40;
			if (labelL.equals("返回")) {
				spriteId = 39;
			}
			int buttonX = 0;
			int buttonY = game.canvasHeight - game.sprites.getFrameHeight(37, 0);
			game.sprites.drawFrame(g, 37, buttonX, buttonY, 0);
			buttonX += (game.sprites.getFrameWidth(37, 0) - game.sprites.getFrameWidth(spriteId, 0)) / 2;
			buttonY += (game.sprites.getFrameHeight(37, 0) - game.sprites.getFrameHeight(spriteId, 0)) / 2;
			game.sprites.drawFrame(g, spriteId, buttonX, buttonY, 0);
		}
	}

	/**
	 * The box is four rows of fontHeight+4 each: a title row and three options. The highlight is
	 * drawn one row below the title plus optionIndex rows.
	 */
	private void drawOptions(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, game.canvasWidth, game.canvasHeight);
		int width = font.stringWidth("返回主菜单") + 20;
		int ys = fontHeight + 4;
		int height = ys * 4;
		int left = (game.canvasWidth - width) / 2;
		int top = (game.canvasHeight - height) / 2;
		g.setColor(0xf9a4d9);
		g.fillRect(left, top, width, height);
		g.setColor(0xffd2fd);
		g.fillRect(left, top, width, ys);
		g.setColor(0xdd1299);
		g.fillRect(left, top + ys + ys * optionIndex, width, ys);
		g.setColor(0);
		g.drawString("游戏选项", left + width / 2, top + 2, g.HCENTER | g.TOP);
		for (int i = 0; i < 3; i++) {
			String label = null;
			if (i == 0) {
				// Each label is chosen from the current setting, so it changes on the next redraw
				// after the option toggles.
				label = GameView.soundOn ? "关闭声音" : "打开声音";
			} else if (i == 1) {
				label = GameView.showLabels ? "隐藏名称" : "显示名称";
			} else if (i == 2) {
				label = (GameView.difficulty == 0) ? "=>智慧型" : "=>休闲型";
			}
			top += ys;
			g.drawString(label, left + width / 2, top + 2, g.HCENTER | g.TOP);
		}
		g.setColor(0xffff);
		g.drawString("返回", 1, game.canvasHeight - 1, g.LEFT | g.BOTTOM);
		g.drawString("执行", game.canvasWidth - 1, game.canvasHeight - 1, g.RIGHT | g.BOTTOM);
	}

	/**
	 * The width comes from the title text. The highlight skips the title row, so confirmIndex 0
	 * lights confirmItems[1].
	 */
	private void drawConfirm(Graphics g) {
		int width = font.stringWidth(confirmItems[0]) + 20;
		int ys = fontHeight + 4;
		int height = ys * confirmItems.length;
		int left = (game.canvasWidth - width) / 2;
		int top = (game.canvasHeight - height) / 2;
		g.setColor(0xf9a4d9);
		g.fillRect(left, top, width, height);
		g.setColor(0xffd2fd);
		g.fillRect(left, top, width, ys);
		g.setColor(0xdd1299);
		g.fillRect(left, top + ys + ys * confirmIndex, width, ys);
		g.setColor(0);
		for (int i = 0; i < confirmItems.length; i++) {
			g.drawString(confirmItems[i], left + width / 2, top + 2, g.HCENTER | g.TOP);
			top += ys;
		}
	}

	private void drawScoreChart(Graphics g) {
		// The max scan runs only while maxValue is -1, as set on entering state 11, so it happens
		// once per visit.
		if (maxValue < 0) {
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 5; x++) {
					if (game.scoreGrid[y][x] > maxValue) {
						maxValue = game.scoreGrid[y][x];
					}
				}
			}
		}
		// Lines run from x 37 to x 139. Grid row y starts at height 18 + 34y on the left, and
		// column x ends at 18 + 34x on the right.
		int xs = 37;
		int xe = 139;
		int ys = 18;
		if (maxValue > 0) {
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 5; x++) {
					if (game.scoreGrid[y][x] > 0) {
						// Scales a count to 0..255 against the maximum. For example, count 3 with
						// maxValue 6 gives 127, so the two outer lines are (63,0,192) and the
						// centre line is (127,0,128); the top count draws a pure red centre.
						int score = (game.scoreGrid[y][x] * 255) / maxValue;
						g.setColor(score >> 1, 0, 255 - (score >> 1));
						g.drawLine(xs, ys + (y * 34) - 1, xe, ys + (x * 17 * 2) - 1);
						g.drawLine(xs, ys + (y * 34) + 1, xe, ys + (x * 17 * 2) + 1);
						g.setColor(score, 0, 255 - score);
						g.drawLine(xs, ys + (y * 34), xe, ys + (x * 17 * 2));
					}
				}
			}
		} else {
			// Drawn when no pair has a positive count. Passing a zero size makes drawText fit the
			// 0x3344 background box to the text.
			String str = "没有匹配!";
			int strw = font.charsWidth(str.toCharArray(), 0, str.length());
			drawText(g, str, 0, 0, (game.canvasWidth - strw) >> 1, game.canvasHeight / 3, 0, 0, 0xff00, 0x3344, 0);
		}
	}

	/**
	 * Shows the pair whose scoreGrid count equals maxValue, using the value drawScoreChart left,
	 * drawn over background frame 36.
	 */
	private void drawMatchResult(Graphics g) {
		game.sprites.drawFrame(g, 36, 0, 0, 0);
		if (maxValue > 0) {
			byte boy = 0, girl = 0;
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 5; x++) {
					if (game.scoreGrid[y][x] == maxValue) {
						girl = game.slotOrder[y];
						boy = game.slotOrder[x + 5];
						// This break leaves only the inner loop, so the outer loop keeps going.
						// The pair shown is the first matching column of the last row that holds
						// maxValue.
						break;
					}
				}
			}
			// Portrait frames are 22 plus the slot number, the same mapping drawProfile uses.
			game.sprites.drawFrame(g, 22 + boy, 85, 112, 0);
			game.sprites.drawFrame(g, 22 + girl, 65, 118, 0);
			if (game.highRank > 0) {
				String str = "恭喜你!";
				int strw = font.charsWidth(str.toCharArray(), 0, str.length());
				// 0xffffffff is -1 as an int, so no background box is filled. Subtraction binds
				// tighter than >>, so the x is (canvasWidth - strw) / 2.
				drawText(g, str, 0, 0, game.canvasWidth - strw >> 1, 12, 0, 0, 0xFF00, 0xffffffff, 0);
				str = "你成为牵线第" + game.highRank + "人咯!";
				strw = font.charsWidth(str.toCharArray(), 0, str.length());
				drawText(g, str, 0, 0, game.canvasWidth - strw >> 1, 12 + fontHeight + 2, 0, 0, 0xFF00, 0xffffffff, 0);
			} else {
				String str = "还需努力哦!";
				int strw = font.charsWidth(str.toCharArray(), 0, str.length());
				drawText(g, str, 0, 0, game.canvasWidth - strw >> 1, 12, 0, 0, 0xFF00, 0xffffffff, 0);
				str = "你还没有进入排名呢!";
				strw = font.charsWidth(str.toCharArray(), 0, str.length());
				drawText(g, str, 0, 0, game.canvasWidth - strw >> 1, 12 + fontHeight + 2, 0, 0, 0xFF00, 0xffffffff, 0);
			}
			// Names come from characters 1 to 4 of the slot, trimmed of their padding spaces.
			String name = game.labelText.substring(girl * 5 + 1, girl * 5 + 5).trim();
			drawText(g, name, 0, 0, 55 - (font.charsWidth(name.toCharArray(), 0, name.length()) / 2), 97, 0, 0, 0xFF00, 0xffffffff, 0);
			name = game.labelText.substring(boy * 5 + 1, boy * 5 + 5).trim();
			drawText(g, name, 0, 0, game.canvasWidth - 55 - (font.charsWidth(name.toCharArray(), 0, name.length()) / 2), 97, 0, 0, 0xFF00, 0xffffffff, 0);
			String str = "成为绝配情侣";
			int strw = font.charsWidth(str.toCharArray(), 0, str.length());
			drawText(g, str, 0, 0, game.canvasWidth - strw >> 1, 162, 0, 0, 0xFF00, 0xffffffff, 0);
		} else {
			String str = "没有匹配";
			int strw = font.charsWidth(str.toCharArray(), 0, str.length());
			drawText(g, str, 0, 0, game.canvasWidth - strw >> 1, 162, 0, 0, 0xFF00, 0xffffffff, 0);
		}
	}

	private void drawRanking(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, game.canvasWidth, game.canvasHeight);
		int cw = game.sprites.getFrameWidth(46, 0);
		int ch = game.sprites.getFrameHeight(46, 0);
		// The board is ten rows, each the height of frame 46 plus 2, under a title bar. The width
		// is 13 frame widths plus 9 pixels.
		int width = cw * 13 + 9;
		int ys = ch + 2;
		int height = fontHeight + 4 + ys * 10 + 4;
		int left = (game.canvasWidth - width) / 2;
		int top = (game.canvasHeight - height) / 2;
		g.setColor(0x99ff99);
		g.fillRect(left, top, width, fontHeight + 4);
		g.setColor(0x533d00);
		g.drawString("高分排行", left + width / 2, top + 2, g.HCENTER | g.TOP);
		g.setColor(0xcccccc);
		g.fillRect(left, top + fontHeight + 4, width, height - (fontHeight + 4));
		// Row i shows rank i+1 beside highScores[i].
		for (int i = 9; i >= 0; i--) {
			//draw rank numbers
			game.drawNumber(g, i + 1, 2, left + cw, top + fontHeight + 4 + i * ys);
			//draw high scores
			game.drawNumber(g, game.highScores[i], 7, left + 4 * cw, top + fontHeight + 4 + i * ys);
		}
		g.setColor(0xffff);
		g.drawString("返回", 1, game.canvasHeight - 1, g.LEFT | g.BOTTOM);
		g.drawString("清除", game.canvasWidth - 1, game.canvasHeight - 1, g.RIGHT | g.BOTTOM);
	}

	/**
	 * Serves both states 3 and 4; only the title differs, and setState has already built helpLines
	 * for whichever one is active.
	 */
	private void drawHelp(Graphics g) {
		g.setColor(0xC9B376);
		g.fillRect(0, 0, game.canvasWidth, game.canvasHeight);
		g.setColor(0);
		g.drawLine(0, 21, game.canvasWidth, 21);
		int width = font.stringWidth("游戏帮助");
		int x = (game.canvasWidth - width) / 2;
		int y = (20 - fontHeight) / 2;
		g.setColor(0x533D00);
		g.drawString(state == 3 ? "游戏帮助" : "关于游戏", x, y, g.LEFT | g.TOP);
		int lineHeight = fontHeight + 2;
		// scrollOffset counts lines, so it is converted to pixels here. The list fills the space
		// between the rule at y 21 and the top of the button frame.
		drawScrollList(g, 0, 22, game.canvasWidth, game.canvasHeight - 22 - game.sprites.getFrameHeight(37, 0), 0x737E84, 0xEEEEEE, 0, helpLines, scrollOffset * lineHeight, lineHeight);
		drawCommandButton(g, null, "返回");
	}

	private void drawLoading(Graphics g) {
		g.setColor(loadProgress == 3 ? 0 : 0xffffff);
		g.fillRect(0, 0, game.canvasWidth, game.canvasHeight);
		// While loadProgress is 32 to 34, that sprite is shown centred and then unloaded right
		// after drawing; otherwise a loading message is drawn.
		if ((loadProgress >= 32) && (loadProgress <= 34)) {
			game.sprites.drawFrame(g, loadProgress,
					(game.canvasWidth - game.sprites.getFrameWidth(loadProgress, 0)) / 2,
					(game.canvasHeight - game.sprites.getFrameHeight(loadProgress, 0)) / 2, 0);
			game.sprites.unloadImages(loadProgress);
		} else {
			g.setColor(0xff3333);
			String string = "正在载入，请稍候...";
			int width = font.stringWidth(string);
			int x = (game.canvasWidth - width) / 2;
			int y = (game.canvasHeight - fontHeight) / 2;
			g.drawString(string, x, y - 10, g.LEFT | g.TOP);
		}
	}

	private void drawTitleMenu(Graphics g) {
		game.sprites.drawFrame(g, 35, 0, 0, 0);
		g.setColor(0xffffff);
		// Only the currently selected menu item is drawn, at the fixed position 58,169 over title
		// image 35.
		drawText(g, mainMenuItems[menuIndex], 0, 0, 58, 169, 0, 0, 0xffff, -1, 0);
	}

	/**
	 * The profile screen for slotIndex shows a portrait, a name box, a one-character box and the
	 * scrolling description. The field matching fieldIndex gets background 0x336699.
	 */
	private void drawProfile(Graphics g) {
		int lineHeight = fontHeight + 2;
		game.sprites.drawFrame(g, 56, 0, 0, 0);
		game.sprites.drawFrame(g, 22 + slotIndex, 20, 9, 0);
		// Wrapping happens once per description; loadDescription and commandAction clear
		// wrappedLines to force a rewrap.
		if (wrappedLines == null) {
			wrappedLines = wrapLines(description, font, 110);
			// The description scrolls in 76-pixel pages, and scrollMax is how far it may scroll
			// while keeping the last line visible. For example, 10 lines with fontHeight 12 give
			// 140 - 76 + 12 = 76.
			scrollMax = wrappedLines.length * lineHeight - 76 + fontHeight;
			if (scrollMax < 0) {
				scrollMax = 0;
			}
		}
		drawText(g, game.labelText.substring(slotIndex * 5 + 1, slotIndex * 5 + 5), 1, 1, 93, 10, lineHeight * 4 - 6, lineHeight,
				0xff00, fieldIndex == 0 ? 0x336699 : 0, -1);
		drawText(g, game.labelText.substring(slotIndex * 5, slotIndex * 5 + 1), 1, 1, 93, 33, lineHeight, lineHeight, 0xff00,
				fieldIndex == 1 ? 0x336699 : 0, -1);
		drawScrollList(g, 34, 71, 110, 114, fieldIndex == 2 ? 0x336699 : -1, 0xff00, 0, wrappedLines, scrollY, lineHeight);
	}

	private void drawSettings(Graphics g) {
		// Uses the same box layout as drawOptions, but with eight rows: a title plus seven items.
		int width = font.stringWidth("返回主菜单") + 20;
		int ys = fontHeight + 4;
		int height = ys * (settingsItems.length + 1);
		int left = (game.canvasWidth - width) / 2;
		int top = (game.canvasHeight - height) / 2;
		g.setColor(0xf9a4d9);
		g.fillRect(left, top, width, height);
		g.setColor(0xffd2fd);
		g.fillRect(left, top, width, ys);
		g.setColor(0xdd1299);
		g.fillRect(left, top + ys + ys * settingsIndex, width, ys);
		g.setColor(0);
		g.drawString("菜  单", left + width / 2, top + 2, g.HCENTER | g.TOP);
		for (int i = 0; i < settingsItems.length; i++) {
			String label = settingsItems[i];
			if (i == 2) {
				label = GameView.soundOn ? "关闭声音" : "打开声音";
			} else if (i == 3) {
				label = GameView.showLabels ? "隐藏名称" : "显示名称";
			}
			top += ys;
			g.drawString(label, left + width / 2, top + 2, g.HCENTER | g.TOP);
		}
	}

	/**
	 * word-wraps the specified text so that no line is wider than the given
	 * width when drawn using the specified font.
	 */
	private static String[] wrapLines(String text, Font font, int lineWidth) {
		Vector breaks = new Vector();
		int lineStart = 0, usedWidth = 0, length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				// A preceding '\r' is dropped too, so "\r\n" line endings wrap the same as "\n".
				if ((i > 0) && (text.charAt(i - 1) == '\r')) {
					breaks.addElement(text.substring(lineStart, i - 1));
				} else {
					breaks.addElement(text.substring(lineStart, i));
				}
				lineStart = i + 1;
				usedWidth = 0;
			} else {
				int charWidth = font.charWidth(c);
				// usedWidth is the pixel width of the current line. The usedWidth != 0 test keeps at
				// least one character on every line, so a glyph wider than lineWidth still goes on its
				// own line instead of producing empty lines.
				if ((usedWidth != 0) && ((usedWidth + charWidth) > lineWidth)) {
					// punctuation may not start a line, so the character before it moves down too
					if (",.?:\"!;，。？：“”！；".indexOf(c) >= 0) {
						// Example with 12-pixel characters and lineWidth 110: nine characters use
						// 108 pixels, and the tenth would reach 120, so the line breaks. If the
						// tenth is '，', the index steps back one, so the ninth character starts
						// the new line and usedWidth starts at 24.
						i--;
						charWidth += font.charWidth(text.charAt(i));
					}
					breaks.addElement(text.substring(lineStart, i));
					lineStart = i;
					usedWidth = charWidth;
				} else {
					usedWidth += charWidth;
				}
			}
		}
		// Text that ends with '\n' leaves usedWidth at 0, so no trailing empty line is added.
		if (usedWidth > 0) {
			// Flushes the last line when it has any width.
			breaks.addElement(text.substring(lineStart));
		}
		String lines[] = new String[breaks.size()];
		breaks.copyInto(lines);
		return lines;
	}

	/**
	 * Returns false for states 5, 8, 11 and 12, and true for every other state.
	 */
	public boolean hasBackScreen() {
		return (state != 8) && (state != 11) && (state != 5) && (state != 12);
	}

	public int getStateTrack() {
		// Loading and any unlisted state give -1. Title, help, about, in-game menu, ranking,
		// profile and options share 3. Match result and score chart give 6, state 8 gives 5 and
		// state 12 gives 2.
		switch (state) {
			case 1:
				return -1;
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 10:
			case 14:
				return 3;
			case 6:
				return 6;
			case 8:
				return 5;
			case 11:
				return 6;
			case 12:
				return 2;
			default:
				return -1;
		}
	}

	private void setState(byte s) {
		state = s;
		// Resetting lastState makes the next update request a redraw; the branches below then
		// prepare data for the entered state.
		lastState = -1;
		if (s == 1) {
			// nothing to prepare for the loading screen
		} else if (s == 2) {
			// The save-file lookup runs only on the first visit, and any exception counts as no
			// save.
			if (minMenuIndex == -1) {
				minMenuIndex = 1;
				try {
					if (MidiStore.loadFile("SAVE") != null) {
						--minMenuIndex;
					}
				} catch (Exception e) {
				}
			}
		} else if (s == 3) {
			scrollOffset = 0;
			// Lines per help page; for example, canvasHeight 208 and fontHeight 12 give 173 / 14 =
			// 12. Because scrollOffset moves by whole pages from 0, paging up lands exactly on 0.
			linesPerPage = (game.canvasHeight - 35) / (fontHeight + 2);
			// The text is wrapped 20 pixels narrower than the screen. Its trailing '\n' adds no
			// empty line.
			helpLines = wrapLines("游戏简介：" + "\n" + "本游戏是一个爱情配对游戏。爱情不需要语言表达，而是直接用心的交流。" + "\n" + "你需要将所有有爱的需求的心相连，使他们成为一对，最终配对次数最高的一对男女将成为最终的恋人。" + "\n" + "\n" + "游戏规则：" + "\n" + "当某个男孩或女孩的心跳了出来，这是他们在表达爱的需求，你需要用通道将他们心相连，连通后，男孩的心将飞向女孩，就成功的撮合一对了。心跳加速的时候提示你时间就快到了，你要在有限的时间内撮合更多的恋人！游戏中可以使用道具来助你完成任务。" + "\n" + "延时道具：增加心跳时间50%；" + "\n" + "避嫌道具：自动将没有跳动的心的男孩最近的通道状态改为竖直状态；" + "\n" + "拖延精灵道具：使精灵15秒内不出现。" + "\n" + "\n" + "按键说明：" + "\n" + "左软键：返回或游戏中呼出内部菜单" + "\n" + "右软键：确认" + "\n" + "方向键或者[2/8/4/6]键：控制上下左右移动" + "\n" + "5键：改变光标所在通道状态或确定" + "\n" + "*键：使用延时道具" + "\n" + "0键：使用避嫌道具" + "\n" + "#键：使用拖延精灵道具" + "\n" + "\n" + "客服信息：" + "\n" + "客服电话：010-00000000" + "\n" + "客服EMAIL：" + "\n" + "support @mail.example" + "\n", font, game.canvasWidth - 20);
		} else if (s == 4) {
			scrollOffset = 0;
			linesPerPage = (game.canvasHeight - 35) / (fontHeight + 2);
			helpLines = wrapLines(("示例公司代理发行" + "\n" + "发行商网站：" + "\n" + "http://www.publisher.example" + "\n" + "客服电话：" + "\n" + "010-00000000" + "\n" + "客服EMAIL：" + "\n" + "support@mail.example"), font, game.canvasWidth - 20);
		} else if (s == 11) {
			// Forces drawScoreChart to recompute the maximum.
			maxValue = -1;
		} else if (s == 12) {
			frameTimer = 30; // updates this state stays up for
		}
	}

	public boolean isPlaying() {
		return state == 0;
	}

	public void loadDescription() {
		wrappedLines = null;
		byte data[] = null;
		//load and convert profile description
		try {
			// Reads this slot's description from "/D<slot>.txt" through MidiStore. A missing file
			// or an exception falls back to a default text.
			data = MidiStore.loadFile("/D" + slotIndex + ".txt");
		} catch (Exception e) {
		}
		if (data != null) {
			description = MidiStore.bytesToString(data);
		} else {
			description = "无信息";
		}
	}

	public void update() {
		// Each handler clears game.redrawNeeded when no key acted. The check after the switch
		// turns it back on whenever the state has changed since paint.
		switch (state) {
			case 1:
				updateLoading();
				break;
			case 2:
				updateTitleMenu();
				break;
			case 3:
				updateScrolling();
				break;
			case 4:
				updateScrolling();
				break;
			case 5:
				updateSettings();
				break;
			case 6:
				updateMatchResult();
				break;
			case 8:
				// When advanceCursor reports true, the screen returns to the stacked state.
				if (game.advanceCursor()) {
					goBack();
				}
				break;
			case 9:
				updateRanking();
				break;
			case 10:
				updateProfile();
				break;
			case 11:
				updateScoreChart();
				break;
			case 12:
				// With frameTimer set to 30 by setState, the cells are randomized and the screen
				// is left on the 31st update.
				frameTimer--;
				if (frameTimer < 0) {
					game.randomizeCells();
					goBack();
				}
				break;
			case 13:
				updateConfirm();
				break;
			case 14:
				updateOptions();
				break;
		}
		if (lastState != state) {
			game.redrawNeeded = true;
		}
	}

	private void updateOptions() {
		// Key codes 0 and 2 move the highlight up, 1 and 3 move it down, 4 and 9 select, and 10
		// leaves. The index wraps over the three options.
		if (game.isKeyHeld(2) || game.isKeyHeld(0)) {
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = 2;
			}
		} else if (game.isKeyHeld(3) || game.isKeyHeld(1)) {
			optionIndex++;
			if (optionIndex >= 3) {
				optionIndex = 0;
			}
		} else if (game.isKeyHeld(4) || game.isKeyHeld(9)) {
			switch (optionIndex) {
			case 0:
				GameView.soundOn = !GameView.soundOn;
				break;
			case 1:
				GameView.showLabels = !GameView.showLabels;
				break;
			case 2:
				// XOR with 1 flips the value between 0 and 1.
				GameView.difficulty ^= 1;
			}
			MidiStore.saveSettings();
		} else if (game.isKeyHeld(10)) {
			goBack();
		} else {
			game.redrawNeeded = false;
		}
	}

	private void updateConfirm() {
		// confirmIndex wraps over the two choices, since confirmItems.length - 2 is 1.
		if (game.isKeyHeld(2) || game.isKeyHeld(0)) {
			confirmIndex--;
			if (confirmIndex < 0) {
				confirmIndex = confirmItems.length - 2;
			}
		} else if (game.isKeyHeld(3) || game.isKeyHeld(1)) {
			confirmIndex++;
			if (confirmIndex >= confirmItems.length - 1) {
				confirmIndex = 0;
			}
		} else if (game.isKeyHeld(4) || game.isKeyHeld(9)) {
			// Index 0 is the first choice under the title: it zeroes all ten high scores and saves
			// them. Either choice then returns.
			if (confirmIndex == 0) {
				for (int i = 0; i < 10; i++) {
					game.highScores[i] = 0;
				}
				MidiStore.saveSettings();
			}
			goBack();
		} else {
			game.redrawNeeded = false;
		}
	}

	private void updateScoreChart() {
		if (game.isKeyHeld(4) || game.isKeyHeld(9)) {
			goBack();
		} else {
			game.redrawNeeded = false;
		}
	}

	private void updateMatchResult() {
		if (game.isKeyHeld(4) || game.isKeyHeld(9)) {
			// Selecting starts a new game and opens the title menu without pushing, so this screen
			// is not returned to.
			game.startNewGame();
			openScreen((byte) 2);
		} else {
			game.redrawNeeded = false;
		}
	}

	private void updateRanking() {
		// Keys 4 and 10 return, and key 9 stacks the clear-scores confirmation on top of the
		// ranking.
		if (game.isKeyHeld(4) || game.isKeyHeld(10)) {
			goBack();
		} else if (game.isKeyHeld(9)) {
			pushState((byte) 13);
		} else {
			game.redrawNeeded = false;
		}
	}

	/**
	 * updates the scrolling help and about screens
	 */
	private void updateScrolling() {
		// Scrolling moves by a whole page. Paging down stops once the next page would start past
		// the last line.
		if (game.isKeyHeld(0)) {
			if (scrollOffset > 0) {
				scrollOffset -= linesPerPage;
			}
		} else if (game.isKeyHeld(1)) {
			if (scrollOffset + linesPerPage < helpLines.length) {
				scrollOffset += linesPerPage;
			}
		} else if (game.isKeyHeld(10)) {
			goBack();
		} else {
			game.redrawNeeded = false;
		}
	}

	private void updateLoading() {
		long start = System.currentTimeMillis();
		// Each update advances one splash image: -1 becomes 32, and 32 to 34 each wait until 1200
		// ms have passed since this update began, then unload the image and advance. At 35 the
		// music is released and the title menu opens. The 50 ms sleeps block the calling thread
		// for the whole wait.
		if (loadProgress == -1) {
			loadProgress = 32;
			// Resetting lastState forces the new image to be painted.
			lastState = -1;
		} else if ((loadProgress >= 32) && (loadProgress <= 34)) {
			while (System.currentTimeMillis() - start < 1200) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}
			game.sprites.unloadImages(loadProgress);
			loadProgress++;
			lastState = -1;
		} else if (loadProgress > 34) {
			music.release();
			openScreen((byte) 2);
		}
	}

	private void updateTitleMenu() {
		if (game.isKeyHeld(2) || game.isKeyHeld(0)) {
			menuIndex--;
			// The menu index wraps between minMenuIndex and the last item, so the first item is
			// skipped when no save exists.
			if (menuIndex < minMenuIndex) {
				menuIndex = mainMenuItems.length - 1;
			}
		} else if (game.isKeyHeld(3) || game.isKeyHeld(1)) {
			menuIndex++;
			if (menuIndex >= mainMenuItems.length) {
				menuIndex = minMenuIndex;
			}
		} else if (game.isKeyHeld(4) || game.isKeyHeld(9)) {
			switch (menuIndex) {
			case 0: //read progress
				// Load and new game both use openScreen, not pushState, so gameplay leaves nothing
				// on the stack to return to.
				game.loadGame();
				openScreen((byte) 0);
				break;
			case 1: //new game
				game.startNewGame();
				openScreen((byte) 0);
				break;
			case 2: //high score
				pushState((byte) 9);
				break;
			case 3: //options
				pushState((byte) 14);
				break;
			case 4: //edit profile
				// Profile editing always starts at slot 0 and loads that slot's description before
				// the screen is pushed.
				slotIndex = 0;
				//load and convert profile description
				loadDescription();
				pushState((byte) 10);
				break;
			case 5: //help
				pushState((byte) 3);
				break;
			case 6: //about
				pushState((byte) 4);
				break;
			case 7: //quit
				// Quitting stops the music and clears the MIDlet's static game reference; no state
				// change is made here.
				music.stopPlayer();
				GameMIDlet.game = null;
				game.redrawNeeded = false;
				break;
			}
		} else {
			game.redrawNeeded = false;
		}
	}

	private void updateProfile() {
		if (game.isKeyHeld(4) || game.isKeyHeld(9)) {
			// Opens a TextBox for the highlighted field, prefilled with its current text. Input is
			// limited to 4 characters for the name, 1 for the single-character field and 120 for
			// the description.
			switch (fieldIndex) {
			case 0:
				inputBox = new TextBox("请输入姓名", game.labelText.substring(slotIndex * 5 + 1, slotIndex * 5 + 5).trim(), 4, 0);
				break;
			case 1:
				inputBox = new TextBox("请输入昵称", game.labelText.substring(slotIndex * 5, slotIndex * 5 + 1).trim(), 1, 0);
				break;
			case 2:
				inputBox = new TextBox("请输入描述", description, 120, 0);
				break;
			}
			inputBox.addCommand(cancelCommand);
			inputBox.addCommand(okCommand);
			inputBox.setCommandListener(this);
			GameMIDlet.display.setCurrent(inputBox);
		} else if (game.isKeyHeld(10)) {
			// Saves the description before leaving the profile screen.
			saveDescription();
			goBack();
		} else if (game.isKeyHeld(1)) {
			// In the description field, down first pages through the text in 76-pixel steps. It
			// moves to the next field only once scrollY reaches scrollMax.
			if ((fieldIndex == 2) && (scrollY < scrollMax)) {
				scrollY += 76;
				if (scrollY > scrollMax) {
					scrollY = scrollMax;
				}
			} else {
				scrollY = 0;
				fieldIndex++;
				fieldIndex %= 3;
			}
		} else if (game.isKeyHeld(0)) {
			if ((fieldIndex == 2) && (scrollY > 0)) {
				scrollY -= 76;
				if (scrollY < 0) {
					scrollY = 0;
				}
			} else {
				scrollY = 0;
				// Adding 2 modulo 3 steps back one field without going negative; for example, 0
				// becomes 2.
				fieldIndex += 2;
				fieldIndex %= 3;
			}
		} else if (game.isKeyHeld(2)) {
			// Each slot change saves the old description first, because saveDescription writes to
			// whatever slotIndex holds.
			saveDescription();
			// Adding 9 modulo 10 steps back one slot with wrap-around; for example, slot 0 becomes
			// 9.
			slotIndex += 9;
			slotIndex %= 10;
			loadDescription();
		} else if (game.isKeyHeld(3)) {
			saveDescription();
			slotIndex += 1;
			slotIndex %= 10;
			loadDescription();
		} else {
			game.redrawNeeded = false;
		}
	}

	private void updateSettings() {
		if (game.isKeyHeld(2) || game.isKeyHeld(0)) {
			settingsIndex--;
			if (settingsIndex < 0) {
				settingsIndex = settingsItems.length - 1;
			}
		} else if (game.isKeyHeld(3) || game.isKeyHeld(1)) {
			settingsIndex++;
			if (settingsIndex >= settingsItems.length) {
				settingsIndex = 0;
			}
		} else if (game.isKeyHeld(4) || game.isKeyHeld(9)) {
			// Items 4 and 6 use openScreen, so they do not stack the menu.
			switch (settingsIndex) {
			case 0: //resume play
				goBack();
				break;
			case 1: //save game
				game.saveGame();
				// A save now exists, so the title menu's first item becomes selectable.
				minMenuIndex = 0;
				goBack();
				break;
			case 2: //toggle sound
				game.toggleSound();
				goBack();
				break;
			case 3: //toggle name display
				game.toggleLabels();
				MidiStore.saveSettings();
				goBack();
				break;
			case 4: //pairing status
				openScreen((byte) 11);
				break;
			case 5: //help
				pushState((byte) 3);
				break;
			case 6: //main menu
				openScreen((byte) 2);
				break;
			}
		} else if (game.isKeyHeld(10)) {
			// Key 10 resumes play directly.
			openScreen((byte) 0);
		} else {
			game.redrawNeeded = false;
		}
	}

	private void goBack() {
		int i;
		// Scans down from the top for the newest non-zero entry, stopping at index 0 even if that
		// entry is 0. For example, stack {2,9,0,0} returns to 9 and leaves {2,0,0,0}, and an
		// all-zero stack returns to state 0.
		for (i = stateStack.length - 1; (i > 0) && (stateStack[i] == 0); i--) {
		}
		releaseStateImages();
		setState(stateStack[i]);
		stateStack[i] = 0;
	}

	public void pushState(byte state) {
		int i;
		// The current state goes into the first slot above the highest non-zero one. From state 2
		// with an empty stack, i ends at -1, so the store goes to index 0. When index 3 is already
		// in use, nothing happens and the state stays as it is.
		for (i = stateStack.length - 1; (i >= 0) && (stateStack[i] == 0); i--) {
		}
		i++;
		if (i < stateStack.length) {
			stateStack[i] = this.state;
			releaseStateImages();
			setState(state);
		}
	}

	private void saveDescription() {
		// Write errors are ignored, and the file name comes from the current slotIndex.
		if (dirty) {
			try {
				byte data[] = MidiStore.stringToBytes(description);
				MidiStore.saveFile("/D" + slotIndex + ".txt", data, 0, data.length);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws a scrolling list, clipping it to the prescribed region (that is
	 * the area that scrolls).
	 * 
	 * @param viewX
	 *            left pixel of region to draw in
	 * @param viewY
	 *            top pixel of region to draw in
	 * @param width
	 *            width of region to draw in
	 * @param height
	 *            height of region to draw in
	 * @param background
	 *            RGB color to clear the box with, or -1 to not clear it
	 * @param foreground
	 *            RGB text color, or -1 to keep the current color
	 * @param shadow
	 *            RGB shadow color, or -1 to draw no shadow
	 * @param lines
	 *            text to scroll through
	 * @param scrollY
	 *            position to scroll to, in pixels.
	 * @param lineHeight
	 *            height of a line in pixels
	 * 
	 */
	public static void drawScrollList(Graphics g, int viewX, int viewY, int width, int height, int background, int foreground, int shadow, String lines[], int scrollY, int lineHeight) {
		// Saves the caller's clip so it can be restored at the end.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(viewX, viewY, width, height);
		if (background >= 0) {
			g.setColor(background);
			g.fillRect(viewX, viewY, width, height);
		}
		int line = scrollY / lineHeight;
		int bottomY = viewY + height;
		int drawY;
		if (shadow >= 0) {
			drawY = viewY - scrollY + line * lineHeight + 1; //shadow sits one pixel below the text
			g.setColor(shadow);
			//draw shadow
			viewX += 2;
			while ((line < lines.length) && (drawY <= bottomY)) {
				g.drawString(lines[line], viewX, drawY, g.LEFT | g.TOP);
				drawY += lineHeight;
				line++;
			}
			viewX -= 2;
			// Resets line so the text pass starts at the same first line as the shadow pass.
			line = scrollY / lineHeight;
		}
		drawY = viewY - scrollY + line * lineHeight;
		if (foreground >= 0) {
			g.setColor(foreground);
		}
		//draw text
		viewX += 1;
		while ((line < lines.length) && (drawY < bottomY)) {
			g.drawString(lines[line], viewX, drawY, g.LEFT | g.TOP);
			drawY += lineHeight;
			line++;
		}
		viewX -= 1;
		//draw scroll indicators
		if (scrollY > 0) {
			GameView.sprites.drawFrame(g, 41, viewX + width - GameView.sprites.getFrameWidth(41, 0), viewY, 0);
		}
		// The down arrow shows when lines remain or the last drawn line runs past the bottom.
		if ((line < lines.length) || (drawY > bottomY)) {
			GameView.sprites.drawFrame(g, 42, viewX + width - GameView.sprites.getFrameWidth(42, 0), bottomY - GameView.sprites.getFrameHeight(42, 0), 0);
		}
		//restore clip
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Enters a state without touching stateStack. setState runs before menuIndex is set, so a
	 * first visit to the title menu already has minMenuIndex computed.
	 */
	public void openScreen(byte nextState) {
		releaseStateImages();
		game.resetInputState();
		setState(nextState);
		menuIndex = minMenuIndex;
	}

	/**
	 * drawText method
	 * 
	 * @param g
	 *            Graphics object to draw to
	 * @param text
	 *            text to draw
	 * @param borderThickness
	 *            horizontal offset of the text from the box
	 * @param padding
	 *            vertical offset of the text from the box
	 * @param alignX
	 *            left of the box
	 * @param alignY
	 *            top of the box
	 * @param alignW
	 *            width of the box and clip, or 0 to size the box to the text
	 * @param alignH
	 *            height of the box and clip, or 0 to size the box to the text
	 * @param textColor
	 *            color of text, or -1 to keep the current color
	 * @param bgColor
	 *            color of inside of text box, or -1 for none
	 * @param shadowColor
	 *            color of shadow of text, or -1 for none
	 */
	public static void drawText(Graphics g, String text, int borderThickness, int padding, int alignX, int alignY, int alignW, int alignH, int textColor, int bgColor, int shadowColor) {
		int w = 0, h = 0;
		int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		//text position is the box position moved by the offsets
		int textX = borderThickness + alignX;
		int textY = padding + alignY;
		// A zero or negative size fits the box to the text and leaves the clip unchanged;
		// otherwise the box and the clip take the given size.
		if ((alignW <= 0) || (alignH <= 0)) {
			w = font.charsWidth(text.toCharArray(), 0, text.length());
			h = fontHeight;
		} else {
			w = alignW;
			h = alignH;
			g.setClip(alignX, alignY, alignW, alignH);
		}
		if (bgColor >= 0) {
			g.setColor(bgColor);
			g.fillRect(alignX, alignY, w, h);
		}
		if (shadowColor >= 0) {
			g.setColor(shadowColor);
			g.drawString(text, textX + 1, textY + 1, g.LEFT | g.TOP);
		}
		if (textColor >= 0) {
			g.setColor(textColor);
		}
		g.drawString(text, textX, textY, g.LEFT | g.TOP);
		// Restores the caller's clip. With empty text and no given size, w is 0, so the restore is
		// skipped; no clip was set in that case.
		if ((w > 0) && (h > 0)) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
