package unnamed;

/**
 * Constant tables shared by the classes that implement this interface.
 */
public interface GameTables {
	/** drawRegion transform for each flag byte of a script frame */
	int[] SCRIPT_TRANS = { javax.microedition.lcdui.game.Sprite.TRANS_NONE,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90 };
	/** x of the bottom bar places: lives, power-ups 0, 1, 2 and the score */
	int[] columnX = { 4, 34, 64, 94, 124 };
	/** open sides of tile types 0-5: 1 left, 2 top, 4 right, 8 bottom */
	int[] maskBits = { 10, 5, 3, 9, 12, 6 };
	/** timer length in ticks for levels 0-9 */
	int[] SPAWN_TIMES = { 1200, 1100, 1000, 900, 800, 700, 600, 500, 400, 300 };
	/** score to pass each of levels 0-8 */
	int[] LEVEL_SCORES = { 10000, 25000, 45000, 70000, 100000, 135000, 175000, 220000, 270000 };
	/** Sprite kinds shown when power-up 0, 1 or 2 is used */
	byte[] bonusKinds = { 43, 44, 45 };
}
