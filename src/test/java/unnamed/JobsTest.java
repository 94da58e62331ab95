/*
 * Tests each job of the game through the one running MIDlet that Phone starts, so they all share
 * its screens, static settings and the "fs" record store. Each test starts at the title menu. Most
 * tests either press keys and wait for the frames that follow, or stop the game loop with
 * pause(true), set private fields by reflection, and start it again. The asserts check menu state
 * numbers, game fields and the bytes that MidiStore wrote.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.tordetix.lover.GameMIDlet;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job the game does, driven by the phone's keys. */
public class JobsTest {
	/**
	 * Runs before each test: title() launches the game if an earlier test quit it, and otherwise
	 * resets the menu to state 2 with an empty state stack.
	 */
	@Before
	public void atTitle() throws Exception {
		title();
	}

	@Test
	public void startShowsTheSplashFramesThenTheTitleMenu() throws Exception {
		// Quitting and launching again makes the game pass through its splash state 1 once more,
		// which the already running game has left behind.
		quit();
		launch();
		Set<Integer> splash = new TreeSet<Integer>();
		// waitFor polls every 10 ms, so the set holds each loadProgress value seen while in state
		// 1, and the assert needs 32, 33 and 34 among them.
		waitFor(() -> {
			MenuScreen menu = GameMIDlet.game.menu;
			if (menu.state == 1)
				splash.add((int) num(menu, "loadProgress"));
			return menu.state == 2;
		}, "the title menu");
		assertTrue(splash.toString(), splash.containsAll(Arrays.asList(32, 33, 34)));
		assertSame(GameMIDlet.game, GameMIDlet.display.getCurrent());
	}

	@Test
	public void titleMenuOffersLoadingOnlyWithASavedGame() throws Exception {
		MenuScreen menu = title();
		// The game may still have the store open, checking for a saved game, just after it starts.
		pause(true);
		try {
			// "fs" is the store that holds MidiStore's files, "SAVE" among them. Deleting it
			// clears any save, and a missing store is fine.
			RecordStore.deleteRecordStore("fs");
		} catch (RecordStoreNotFoundException e) {
		}
		// With no save, the down key passes entries 1 to 7 and skips entry 0.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), cycleTitle(menu));
		// 291 bytes is the length that saving writes, as savedGameLoadsFromTheTitleMenu asserts.
		MidiStore.saveFile("SAVE", new byte[291], 0, 291);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), cycleTitle(menu));
	}

	/** Opens the title menu as a new start does and lists the entries that the down key passes. */
	private static java.util.List<Integer> cycleTitle(MenuScreen menu) throws Exception {
		pause(true);
		set(menu, "minMenuIndex", -1);
		menu.openScreen((byte) 2);
		pause(false);
		Set<Integer> seen = new TreeSet<Integer>();
		int first = (int) num(menu, "menuIndex");
		// Records the index, then moves down until the index wraps back to the first one seen.
		// With a save the list is 0 to 7.
		do {
			seen.add((int) num(menu, "menuIndex"));
			press(DOWN);
		} while (num(menu, "menuIndex") != first);
		// Going up from the first entry must wrap to 7, the last entry.
		press(UP);
		assertEquals(7, num(menu, "menuIndex"));
		return new java.util.ArrayList<Integer>(seen);
	}

	@Test
	public void playMovesTheCursorTurnsATileAndScoresAMatch() throws Exception {
		GameView g = newGame();
		// In play mode 0 a turn lowers a tile type by one, so FIRE will turn the 2 at row 0,
		// column 2 into a 1.
		GameView.difficulty = 0;
		byte[][] grid = (byte[][]) get(g, "gridValues");
		int[] timers = (int[]) get(g, "cellTimers");
		for (byte[] row : grid)
			Arrays.fill(row, (byte) 0);
		// Type 1 is open left and right (mask 5), so a row of 1s joins both edges. The 2 at column
		// 2 (mask 3, left and top) breaks it.
		Arrays.fill(grid[0], (byte) 1);
		grid[0][2] = 2;
		Arrays.fill(timers, 0);
		// Index r is row r's left timer and 10 + r its right one, so row 0 gets a running timer at
		// both ends and all others stop.
		timers[0] = timers[10] = 500;
		// A match worth more than 2500 takes 9999 past LEVEL_SCORES[0] = 10000, so the level must
		// become 1.
		g.score = 9999;
		Sprite cursor = (Sprite) get(g, "cursor");
		cursor.row = 1;
		// From row 1, column 3, UP then LEFT puts the cursor on the broken tile at (0, 2).
		cursor.col = 3;
		pause(false);
		press(UP);
		press(LEFT);
		assertEquals(0, cursor.row);
		assertEquals(2, cursor.col);
		press(FIRE);
		// State 8 runs while the match is walked, and state 0 returns when it ends.
		waitFor(() -> g.menu.state == 8, "the match walk");
		waitFor(() -> g.menu.state == 0, "the end of the match walk");
		assertEquals(1, g.matchCount);
		assertTrue(g.score > 9999 + 2500);
		assertEquals(1, num(g, "level"));
		assertTrue(g.scoreGrid[0][0] > 0);
		assertArrayEquals(new byte[6], ((byte[][]) get(g, "cellFlags"))[0]);
		// After the match, timers for rows 0 to 9 are running again.
		assertTrue(Arrays.stream(timers, 0, 10).sum() > 0);
	}

	@Test
	public void elfTurnsATile() throws Exception {
		GameView g = newGame();
		// Zeroed timers keep a life from being lost while the test waits.
		Arrays.fill((int[]) get(g, "cellTimers"), 0);
		byte[][] grid = (byte[][]) get(g, "gridValues");
		byte[][] before = new byte[10][];
		for (int r = 0; r < 10; r++)
			before[r] = grid[r].clone();
		((Sprite) get(g, "elf")).delay = 0;
		pause(false);
		waitFor(() -> !Arrays.deepEquals(before, grid), "the elf");
	}

	@Test
	public void powerUpsAddTimeTurnRightEdgeTilesAndKeepTheElfAway() throws Exception {
		GameView g = newGame();
		byte[][] grid = (byte[][]) get(g, "gridValues");
		int[] timers = (int[]) get(g, "cellTimers");
		Arrays.fill(timers, 0);
		// Both of row 0's timers are at 100, so the assert after the star key shows that time was
		// added.
		timers[0] = timers[10] = 100;
		grid[0][5] = 1;
		grid[3][5] = 1;
		grid[4][5] = 4;
		grid[5][5] = 5;
		Sprite elf = (Sprite) get(g, "elf");
		elf.delay = 0;
		pause(false);
		press(Canvas.KEY_STAR);
		assertTrue(timers[0] > 600 && timers[10] > 600);
		press(Canvas.KEY_NUM0);
		// After one press of 0, row 0 stays 1 while rows 3, 4 and 5 of the right column become 0,
		// 2 and 3.
		assertArrayEquals(new byte[] { 1, 0, 2, 3 }, new byte[] { grid[0][5], grid[3][5], grid[4][5], grid[5][5] });
		press(Canvas.KEY_POUND);
		// The pound key sets a long elf delay, and the three presses leave the power-up counts at
		// 0, 1 and 2.
		assertTrue(elf.delay > 150);
		assertArrayEquals(new byte[] { 0, 1, 2 }, g.powerUps);
	}

	@Test
	public void inGameMenuTogglesSoundAndNamesAndOpensOnPause() throws Exception {
		GameView g = newGame();
		pause(false);
		boolean sound = GameView.soundOn, names = GameView.showLabels;
		press(SOFT_L);
		assertEquals(5, g.menu.state);
		// Entry 2 of the in-game menu toggles sound, closes the menu, and stores the flag in bit 0
		// of init's first byte.
		choose("settingsIndex", 2);
		assertEquals(0, g.menu.state);
		assertEquals(!sound, GameView.soundOn);
		assertEquals(!sound, (MidiStore.loadFile("init")[0] & 1) != 0);
		// Called directly, as the platform calls it when the MIDlet is interrupted, and it must
		// open the in-game menu (state 5).
		GameMIDlet.instance.pauseApp();
		assertEquals(5, g.menu.state);
		GameMIDlet.instance.startApp();
		choose("settingsIndex", 3);
		assertEquals(!names, GameView.showLabels);
		press(SOFT_L);
		choose("settingsIndex", 0);
		assertEquals(0, g.menu.state);
		press(SOFT_L);
		// Entry 6 leaves play for the title menu (state 2).
		choose("settingsIndex", 6);
		assertEquals(2, g.menu.state);
	}

	@Test
	public void savedGameLoadsFromTheTitleMenu() throws Exception {
		GameView g = newGame();
		byte[][] grid = (byte[][]) get(g, "gridValues");
		Arrays.fill((int[]) get(g, "cellTimers"), 0);
		for (int r = 0; r < 10; r++)
			for (int c = 0; c < 6; c++)
				grid[r][c] = (byte) ((r + c) % 6);
		g.score = 12345;
		g.lives = 2;
		pause(false);
		press(SOFT_L);
		choose("settingsIndex", 1);
		// Entry 1 of the in-game menu writes the save, 291 bytes long.
		assertEquals(291, MidiStore.loadFile("SAVE").length);
		pause(true);
		g.score = 0;
		g.lives = 3;
		for (byte[] row : grid)
			Arrays.fill(row, (byte) 5);
		pause(false);
		press(SOFT_L);
		choose("settingsIndex", 6);
		// With a save, the title menu opens on entry 0, so FIRE loads it.
		assertEquals(0, num(g.menu, "menuIndex"));
		press(FIRE);
		assertEquals(0, g.menu.state);
		assertEquals(12345, g.score);
		assertEquals(2, g.lives);
		assertEquals(3, grid[1][2]);
	}

	@Test
	public void highScoresClearAfterYes() throws Exception {
		MenuScreen menu = title();
		GameView.highScores[0] = 777;
		choose("menuIndex", 2);
		assertEquals(9, menu.state);
		// State 9 shows the table. SOFT_R asks for confirmation (state 13), where entry 1 keeps
		// the scores and entry 0 clears them.
		press(SOFT_R);
		assertEquals(13, menu.state);
		choose("confirmIndex", 1);
		assertEquals(9, menu.state);
		assertEquals(777, GameView.highScores[0]);
		press(SOFT_R);
		choose("confirmIndex", 0);
		assertEquals(0, GameView.highScores[0]);
		// init byte 102 holds part of the stored high scores and reads 0 after clearing.
		assertEquals(0, MidiStore.loadFile("init")[102]);
		press(SOFT_L);
		assertEquals(2, menu.state);
	}

	@Test
	public void optionsToggleSoundNamesAndPlayModeAndKeepThem() throws Exception {
		MenuScreen menu = title();
		byte mode = GameView.difficulty;
		boolean names = GameView.showLabels;
		choose("menuIndex", 3);
		assertEquals(14, menu.state);
		// Option 1 toggles names and option 2 the play mode. Both are written to init, mode in
		// byte 1 and names in bit 1 of byte 0.
		choose("optionIndex", 1);
		choose("optionIndex", 2);
		assertEquals(mode ^ 1, GameView.difficulty);
		byte[] init = MidiStore.loadFile("init");
		assertEquals(mode ^ 1, init[1]);
		assertEquals(!names, (init[0] & 2) != 0);
		press(SOFT_L);
		assertEquals(2, menu.state);
	}

	@Test
	public void profilesAreEditedInATextBoxAndKept() throws Exception {
		MenuScreen menu = title();
		choose("menuIndex", 4);
		assertEquals(10, menu.state);
		edit(menu, 0, "\u963f\u660e");
		edit(menu, 1, "\u5c0f");
		edit(menu, 2, "hello");
		// Fields 0 and 1 go into labelText. The assert fixes the order and padding of the first
		// five characters.
		assertEquals("\u5c0f\u963f\u660e  ", GameView.labelText.substring(0, 5));
		// init holds labelText's first 50 characters after one leading byte.
		assertEquals(GameView.labelText.substring(0, 50), MidiStore.bytesToString(MidiStore.loadFile("init")).substring(1, 51));
		press(SOFT_L);
		assertEquals(2, menu.state);
		// Field 2 is not kept in init but in its own file, "/D0.txt".
		assertEquals("hello", MidiStore.bytesToString(MidiStore.loadFile("/D0.txt")));
	}

	/** Opens the TextBox of a profile field and answers it with the OK command. */
	private static void edit(MenuScreen menu, int field, String text) throws Exception {
		choose("fieldIndex", field);
		TextBox box = menu.inputBox;
		waitFor(() -> GameMIDlet.display.getCurrent() == box, "the TextBox");
		box.setString(text);
		// Sends the menu's own OK command, as the phone's OK key would, and then waits for the
		// canvas to be shown again.
		menu.commandAction((Command) get(menu, "okCommand"), box);
		waitFor(() -> GameMIDlet.display.getCurrent() == GameMIDlet.game, "the game again");
	}

	@Test
	public void helpAndAboutScrollAPageAtATime() throws Exception {
		MenuScreen menu = title();
		choose("menuIndex", 5);
		assertEquals(3, menu.state);
		long page = num(menu, "linesPerPage");
		press(DOWN);
		// One DOWN press scrolls by a whole page of linesPerPage lines, and UP scrolls back to 0.
		assertEquals(page, num(menu, "scrollOffset"));
		press(UP);
		assertEquals(0, num(menu, "scrollOffset"));
		press(SOFT_L);
		choose("menuIndex", 6);
		// Entry 6 opens state 4, and SOFT_L goes back to the title menu.
		assertEquals(4, menu.state);
		press(SOFT_L);
		assertEquals(2, menu.state);
	}

	@Test
	public void musicPlaysPerScreenAndCuesInPlay() throws Exception {
		GameView.soundOn = true;
		MidiStore music = MenuScreen.music;
		waitFor(() -> music.track == 3 && get(music, "player") != null, "the menu music");
		// A track with no resource leaves no player; the next request still plays.
		pause(true);
		music.stopPlayer();
		// With the loop paused, only the request for track 7 is pending, and pending returns to -1
		// once it has been handled.
		music.play(7);
		waitFor(() -> num(music, "pending") == -1, "the request for a missing track");
		pause(false);
		waitFor(() -> music.track == 3 && get(music, "player") != null, "the menu music again");
		GameView g = newGame();
		Arrays.fill((int[]) get(g, "cellTimers"), 0);
		((int[]) get(g, "cellTimers"))[0] = 1;
		pause(false);
		waitFor(() -> music.track == 4 && get(music, "player") != null
				&& ((Player) get(music, "player")).getState() == Player.STARTED, "the cue for a lost life");
	}

	@Test
	public void quitEndsTheMIDlet() throws Exception {
		quit();
		// After quitting, GameMIDlet.game is null, so the next test's title() launches the game
		// again from the phone's list.
		assertNull(GameMIDlet.game);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}

	@Test
	public void settingsNamesAndHighScoresLoadOnTheNextStart() throws Exception {
		title();
		String names = GameView.labelText;
		// Each value is set here and then changed back before the restart, so only a reload from
		// the store can bring these values back.
		GameView.soundOn = false;
		GameView.showLabels = true;
		GameView.difficulty = 1;
		GameView.labelText = "ABCDE" + names.substring(5);
		GameView.highScores[0] = 4242;
		MidiStore.saveSettings();
		GameView.soundOn = true;
		GameView.showLabels = false;
		GameView.difficulty = 0;
		GameView.labelText = names;
		GameView.highScores[0] = 0;
		restart();
		assertFalse(GameView.soundOn);
		assertTrue(GameView.showLabels);
		assertEquals(1, GameView.difficulty);
		assertEquals("ABCDE", GameView.labelText.substring(0, 5));
		assertEquals(4242, GameView.highScores[0]);
	}
}
