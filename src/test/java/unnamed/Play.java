package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import com.se.base.Painter;
import com.se.game.GameData;

/**
 * Plays the running game from a test inside the MIDlet's class loader (see EmuRunner): raw
 * MicroEmulator key codes in, game state and drawn frames out.
 */
public final class Play
{
	/** The running MainMid, set by EmuRunner (the emulator's own classes are not visible here). */
	static Object midlet;

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

	public static GameCanvas canvas() throws Exception
	{
		return (GameCanvas) get(midlet, "gameCanvas");
	}

	public static Object get(Object target, String field) throws Exception
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		while (true)
		{
			try
			{
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target instanceof Class ? null : target);
			}
			catch (NoSuchFieldException e)
			{
				c = c.getSuperclass();
				if (c == null)
				{
					throw e;
				}
			}
		}
	}

	public static int num(Object target, String field) throws Exception
	{
		return ((Number) get(target, field)).intValue();
	}

	/** Presses and releases a key, each once the game has taken the one before (however slow its frames). */
	public static void press(int keyCode) throws Exception
	{
		canvas().keyPressed(keyCode);
		taken("keyPending");
		canvas().keyReleased(keyCode);
		taken("keyReleasedCode");
	}

	private static void taken(String field) throws Exception
	{
		long end = System.currentTimeMillis() + 1500;
		while (num(canvas(), field) != 125 && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		Thread.sleep(120);
	}

	public static void hold(int keyCode, long ms) throws Exception
	{
		canvas().keyPressed(keyCode);
		Thread.sleep(ms);
		canvas().keyReleased(keyCode);
		Thread.sleep(200);
	}

	/** Holds a key until the condition holds, however slow the frames; fails after timeoutMs. */
	public static void holdUntil(int keyCode, String what, long timeoutMs, Callable<Boolean> condition) throws Exception
	{
		canvas().keyPressed(keyCode);
		try
		{
			waitFor(what, timeoutMs, condition);
		}
		finally
		{
			canvas().keyReleased(keyCode);
			taken("keyReleasedCode");
		}
	}

	/** Waits until the condition holds; fails after timeoutMs. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Waits until GameScreen shows the given stage. */
	public static void waitStage(final int stage) throws Exception
	{
		waitFor("stage " + stage, 10000, new Callable<Boolean>() {
			public Boolean call() { return GameScreen.currentStage == stage; }
		});
	}

	/** Waits until a (byte, int or boolean) field of target holds value. */
	public static void waitField(final Object target, final String field, final Object value, long timeoutMs) throws Exception
	{
		waitFor(field + " = " + value, timeoutMs, new Callable<Boolean>() {
			public Boolean call() throws Exception { return String.valueOf(get(target, field)).equals(String.valueOf(value)); }
		});
	}

	/** Logo, sound question answered with the given key, intro and loading: ends on the blinking prompt. */
	public static GameState start(int soundKey) throws Exception
	{
		waitFor("sound question", 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception { return GameState.menuController != null && GameState.menuController.ready; }
		});
		press(soundKey);
		waitFor("title", 30000, new Callable<Boolean>() {
			public Boolean call() throws Exception { return GameController.state == 2; }
		});
		waitField(title(), "state", 4, 10000);
		return title();
	}

	/** From the logo to a new game (title entry 0): ends with the hero standing on the start scene's floor. */
	public static void newGame() throws Exception
	{
		start(OK);
		press(FIRE);
		waitField(title(), "state", 5, 3000);
		press(OK);
		waitFor("the field", 20000, new Callable<Boolean>() {
			public Boolean call() { return GameController.state == 3 && GameScreen.hero != null
					&& GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) == 287; }
		});
	}

	public static GameState title() throws Exception
	{
		return ((GameController) get(canvas(), "controller")).titleMenu;
	}

	/** Draws one frame of the running game into a 240x320 image. */
	public static Image frame() throws Exception
	{
		Image img = Image.createImage(240, 320);
		Painter p = new Painter();
		p.bind(img.getGraphics(), 240, 320);
		p.setFont(GameCanvas.defaultFont);
		((GameController) get(canvas(), "controller")).render(p);
		return img;
	}
}
