package unnamed;

import static org.junit.Assert.assertTrue;

import com.tordetix.lover.GameMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the game in MicroEmulator's headless phone, once for the whole suite, and presses its keys
 * with the codes that phone sends.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

	public static synchronized GameView game() throws Exception {
		if (GameMIDlet.game == null) {
			if (list() != null)
				launch();
			else {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
						GameMIDlet.class.getName() });
				// The phone's MIDlet list, shown once the game quits, offers the game again.
				Launcher.addMIDletEntry(new MIDletEntry("Lover", GameMIDlet.class));
			}
			waitForTitle();
		}
		return GameMIDlet.game;
	}

	/** Takes the title menu's quit entry and waits for the phone's MIDlet list. */
	public static void quit() throws Exception {
		title();
		choose("menuIndex", 7);
		waitFor(() -> list() != null, "the phone's MIDlet list");
	}

	/** Starts the game from the phone's MIDlet list, as its select key does. */
	public static void launch() throws Exception {
		((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(List.SELECT_COMMAND, list());
	}

	public static GameView restart() throws Exception {
		quit();
		launch();
		waitForTitle();
		return GameMIDlet.game;
	}

	/** The phone's MIDlet list, or null while the game runs. */
	private static Displayable list() throws Exception {
		MIDlet current = MIDletBridge.getCurrentMIDlet();
		return current instanceof Launcher ? (Displayable) get(current, "menuList") : null;
	}

	private static void waitForTitle() throws Exception {
		waitFor(() -> GameMIDlet.game != null && GameMIDlet.game.menu.state == 2, "the title menu");
	}

	/** Brings the game back to the title menu with an empty state stack. */
	public static MenuScreen title() throws Exception {
		GameView g = game();
		MenuScreen menu = g.menu;
		if (menu.state != 2 || GameMIDlet.display.getCurrent() != g) {
			pause(true);
			GameMIDlet.display.setCurrent(g);
			menu.openScreen((byte) 2);
			Arrays.fill(menu.stateStack, (byte) 0);
			pause(false);
		}
		return menu;
	}

	/** Moves a menu's selection down to an entry and takes it. */
	public static void choose(String selection, int entry) throws Exception {
		while (num(game().menu, selection) != entry)
			press(DOWN);
		press(FIRE);
	}

	/** Starts a new game from the title menu and keeps the elf away while a test sets the board. */
	public static GameView newGame() throws Exception {
		title();
		choose("menuIndex", 1);
		GameView g = game();
		pause(true);
		Sprite elf = (Sprite) get(g, "elf");
		set(elf, "state", 2);
		set(elf, "moveTicks", 0);
		elf.setIdleDelay();
		return g;
	}

	/** Presses and releases a key, then lets the game read it. */
	public static void press(int key) throws Exception {
		GameView g = game();
		g.keyPressed(key);
		g.keyReleased(key);
		long end = g.frameCount + 2;
		waitFor(() -> g.frameCount >= end || GameMIDlet.game != g, "a key");
	}

	/** Stops or restarts the game's own loop; while it is stopped a test may change its state. */
	public static void pause(boolean paused) throws Exception {
		GameMIDlet.instance.paused = paused;
		Thread.sleep(100);
	}

	public static void waitFor(Callable<Boolean> condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	public static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	public static long num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).longValue();
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}
}
