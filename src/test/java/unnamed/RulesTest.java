/*
 * Tests the rules that the jobs rest on: channels across the board, tile turns, timers and lives,
 * the high score table, size checks on stored data, MidiStore's file table, the key mapping and
 * frame sizes. Most tests stop the game loop and then set fields or call private methods through
 * Phone's reflection helpers. The shared game must run again after each test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.tordetix.lover.GameMIDlet;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
	/**
	 * Several tests end with the loop paused. Without this, the next test's key presses would wait
	 * for frames that never come and time out.
	 */
	@After
	public void resume() throws Exception {
		pause(false);
	}

	@Test
	public void channelToARowWithoutARightTimerBlinksAndIsRedealt() throws Exception {
		GameView g = newGame();
		byte[][] grid = (byte[][]) get(g, "gridValues");
		int[] timers = (int[]) get(g, "cellTimers");
		for (byte[] row : grid)
			Arrays.fill(row, (byte) 0);
		// Row 0 turns down into row 1 through two corners and leaves on the right of row 1.
		grid[0][0] = 1;
		// The path goes through (0,0) type 1 (left and right), then (0,1) type 3 (left and
		// bottom), then (1,1) type 5 (top and right), then row 1's type-1 tiles out of the right
		// edge. Row 1's right timer, index 11, is 0.
		grid[0][1] = 3;
		grid[1][1] = 5;
		Arrays.fill(grid[1], 2, 6, (byte) 1);
		Arrays.fill(timers, 0);
		timers[0] = timers[10] = 500;
		set(g, "dirty", true);
		pause(false);
		waitFor(() -> g.menu.state == 12, "the wrong connection");
		byte[][] flags = (byte[][]) get(g, "cellFlags");
		// State 12 marks both ends of the wrong channel with flag 2: (0,0) and (1,5).
		assertEquals(2, flags[0][0]);
		assertEquals(2, flags[1][5]);
		waitFor(() -> g.menu.state == 0, "the board again");
		assertEquals(0, flags[1][5]);
		assertEquals(0, g.matchCount);
		assertEquals(0, g.score);
		// Afterwards there is no match and no score, and row 0's right timer still runs.
		assertTrue(timers[10] > 0);
	}

	@Test
	public void tilesTurnByPlayMode() throws Exception {
		GameView g = game();
		pause(true);
		byte[][] grid = (byte[][]) get(g, "gridValues");
		GameView.difficulty = 0;
		// In mode 0 a turn wraps downward: 0 becomes 5, then 4 and so on down to 0.
		assertArrayEquals(new byte[] { 5, 4, 3, 2, 1, 0 }, turns(g, grid, 0, 6));
		GameView.difficulty = 1;
		// In mode 1, types 0 and 1 swap with each other, and 2 to 5 cycle among themselves as 5,
		// 4, 3, 2.
		assertArrayEquals(new byte[] { 1, 0 }, turns(g, grid, 0, 2));
		assertArrayEquals(new byte[] { 5, 4, 3, 2 }, turns(g, grid, 2, 4));
	}

	private static byte[] turns(GameView g, byte[][] grid, int from, int count) throws Exception {
		grid[4][3] = (byte) from;
		byte[] seen = new byte[count];
		for (int i = 0; i < count; i++) {
			call(g, "turnCell", 4, 3);
			seen[i] = grid[4][3];
		}
		return seen;
	}

	@Test
	public void leftTimersRunningOutCostLivesAndTheLastEndsTheGame() throws Exception {
		GameView g = newGame();
		int[] timers = (int[]) get(g, "cellTimers");
		Arrays.fill(timers, 0);
		// Index 3 is a left timer and 12 a right one. Lives must read exactly 2 after the first
		// loss.
		timers[3] = timers[12] = 1;
		pause(false);
		waitFor(() -> g.lives < 3, "a lost life");
		pause(true);
		assertEquals(2, g.lives);
		Arrays.fill(timers, 0);
		timers[4] = 1;
		g.lives = 0;
		g.score = 500;
		// With lives at 0, the next loss ends the game. A score of 500 ties two entries and goes
		// below them, at rank 4 (index 3).
		GameView.highScores = new long[] { 900, 500, 500, 0, 0, 0, 0, 0, 0, 0 };
		pause(false);
		waitFor(() -> g.menu.state == 11, "the pairing chart");
		assertEquals(4, g.highRank);
		assertArrayEquals(new long[] { 900, 500, 500, 500, 0, 0, 0, 0, 0, 0 }, GameView.highScores);
		press(FIRE);
		// FIRE leaves the chart (state 11) for state 6, and FIRE again returns to the title, with
		// lives back at 3.
		assertEquals(6, g.menu.state);
		press(FIRE);
		assertEquals(2, g.menu.state);
		assertEquals(3, g.lives);
	}

	@Test
	public void highScoresShiftDownOrLeaveALowScoreOut() throws Exception {
		GameView g = game();
		pause(true);
		long[] table = { 1000, 900, 800, 700, 600, 500, 400, 300, 200, 100 };
		GameView.highScores = table.clone();
		g.score = 50;
		call(g, "recordScore");
		// highRank 0 means the score was left out. A rank r counts from 1, so 950 gets rank 2 at
		// index 1, and the last entry drops off.
		assertEquals(0, g.highRank);
		assertArrayEquals(table, GameView.highScores);
		g.score = 950;
		call(g, "recordScore");
		assertEquals(2, g.highRank);
		assertArrayEquals(new long[] { 1000, 950, 900, 800, 700, 600, 500, 400, 300, 200 }, GameView.highScores);
	}

	@Test
	public void savedDataOfTheWrongSizeIsIgnored() throws Exception {
		GameView g = game();
		pause(true);
		g.score = 77;
		// One byte short of the 291 a save needs, so loading leaves the score at 77.
		MidiStore.saveFile("SAVE", new byte[290], 0, 290);
		g.loadGame();
		assertEquals(77, g.score);
		GameView.difficulty = 1;
		MidiStore.saveFile("init", new byte[10], 0, 10);
		MidiStore.loadSettings();
		assertEquals(1, GameView.difficulty);
	}

	@Test
	public void fileTableShadowsResourcesKeepsNamesApartAndRewritesInPlace() throws Exception {
		game();
		assertArrayEquals(MidiStore.readResource("/g0.png"), MidiStore.loadFile("/g0.png"));
		MidiStore.saveFile("/g0.png", new byte[] { 1, 2, 3 }, 0, 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, MidiStore.loadFile("/g0.png"));
		MidiStore.saveFile("/ab", new byte[] { 4 }, 0, 1);
		MidiStore.saveFile("/cd", new byte[] { 5, 6 }, 0, 2);
		int records = records();
		// Writes bytes 1 to 2 of the array into the record that "/ab" already has, so the count
		// stays the same and "/cd" stays as it was.
		MidiStore.saveFile("/ab", new byte[] { 7, 8, 9 }, 1, 2);
		assertEquals(records, records());
		assertArrayEquals(new byte[] { 8, 9 }, MidiStore.loadFile("/ab"));
		assertArrayEquals(new byte[] { 5, 6 }, MidiStore.loadFile("/cd"));
		assertNull(MidiStore.loadFile("/none"));
	}

	/**
	 * Opens "fs" without creating it and closes it again after reading the count.
	 */
	private static int records() throws Exception {
		RecordStore store = RecordStore.openRecordStore("fs", false);
		int n = store.getNumRecords();
		store.closeRecordStore();
		return n;
	}

	@Test
	public void phoneKeysMapToGameActions() {
		// The codes -1 to -7 are the phone's arrow, fire and soft keys. Soft keys map to action 0,
		// and the digits 2, 8, 4, 6 and 5 act as arrows and fire.
		int[] keys = { -1, -2, -3, -4, -5, -6, -7, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5 };
		int[] actions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, 0, 0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
		for (int i = 0; i < keys.length; i++)
			assertEquals("key " + keys[i], actions[i], GameMIDlet.minisoyoGameAction(GameMIDlet.minisoyoKeyConvert(keys[i])));
		// Going from an action to a key code and back must give the same action.
		for (int action : new int[] { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D })
			assertEquals(action, GameMIDlet.minisoyoGameAction(GameMIDlet.minisoyoKeyCode(action)));
	}

	@Test
	public void spriteScriptSizesFitTheScreen() {
		AnimationScript script = new AnimationScript("/g");
		// Each row is frame, width and height in the "/g" script, and frame 58 is past the last
		// frame, with width 0.
		int[][] sizes = { { 0, 17, 17 }, { 20, 8, 17 }, { 22, 26, 34 }, { 35, 176, 204 }, { 37, 40, 16 }, { 38, 30, 12 }, { 41, 8, 6 }, { 45, 17, 17 }, { 46, 7, 11 }, { 57, 176, 13 } };
		for (int[] s : sizes)
			assertArrayEquals("frame " + s[0], s, new int[] { s[0], script.getFrameWidth(s[0], 0), script.getFrameHeight(s[0], 0) });
		assertEquals(0, script.getFrameWidth(58, 0));
		// The score starts at x = 124, and six digits of frame 46, each 7 wide plus a 1-pixel gap,
		// end at 124 + 6 × 8 = 172, which must fit the canvas.
		assertTrue(GameTables.columnX[4] + 6 * (script.getFrameWidth(46, 0) + 1) <= GameView.canvasWidth);
	}
}
