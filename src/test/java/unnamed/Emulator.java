package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs st.STA in a headless MicroEmulator (240x320) and drives it as a player does: keys and taps
 * on the current screen. The MIDlet's classes live in the emulator's MIDlet class loader, so the
 * game's state is read and written through reflection on the classes loaded there. Each test class
 * runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public class Emulator
{
	private static ClassLoader loader;

	private static Thread booster;

	/**
	 * Starts the MIDlet with an in-memory record store, or with the given file store directory.
	 */
	public static void start() throws Exception
	{
		Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "--resizableDevice", "240", "320", "st.STA" });
		waitFor(new Condition()
		{
			public boolean met()
			{
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		}, 10000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	public interface Condition
	{
		boolean met() throws Exception;
	}

	public static void waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.met())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	public static Class type(String name) throws Exception
	{
		return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
	}

	private static Field field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * A static field: get("GameScreen.ingot").
	 */
	public static Object get(String path) throws Exception
	{
		int dot = path.lastIndexOf('.');
		return field(type(path.substring(0, dot)), path.substring(dot + 1)).get(null);
	}

	public static int getInt(String path) throws Exception
	{
		return ((Number) get(path)).intValue();
	}

	public static void set(String path, Object value) throws Exception
	{
		int dot = path.lastIndexOf('.');
		field(type(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
	}

	/**
	 * An instance field: get(game, "screen").
	 */
	public static Object get(Object o, String name) throws Exception
	{
		Class c = o.getClass();
		while (true)
		{
			try
			{
				return field(c, name).get(o);
			} catch (NoSuchFieldException e)
			{
				c = c.getSuperclass();
				if (c == null) throw e;
			}
		}
	}

	public static void set(Object o, String name, Object value) throws Exception
	{
		field(o.getClass(), name).set(o, value);
	}

	public static Object call(Object o, String name, Object... args) throws Exception
	{
		for (Method m : (o instanceof Class ? (Class) o : o.getClass()).getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(o instanceof Class ? null : o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static Displayable current()
	{
		return display().getCurrent();
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Presses and releases a key (MIDP codes: -6 left soft, -7 right soft, -5 fire, 48..57 digits)
	 * and waits until the game has seen it.
	 */
	public static void key(int code) throws Exception
	{
		display().keyPressed(code);
		display().keyReleased(code);
		frames(3);
	}

	public static void tap(int x, int y) throws Exception
	{
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		frames(3);
	}

	/**
	 * Waits for n more frames of the game loop.
	 */
	public static void frames(final int n) throws Exception
	{
		final int start = getInt("GameCanvas.idleFrames");
		waitFor(new Condition()
		{
			public boolean met() throws Exception
			{
				int now = getInt("GameCanvas.idleFrames");
				return now >= start + n || now < start && now >= n;
			}
		}, 60000);
	}

	/**
	 * From the splash (sound off) to the controller's main menu.
	 */
	public static void toMainMenu() throws Exception
	{
		waitFor(new Condition()
		{
			public boolean met()
			{
				return current() != null && current().getClass().getName().endsWith("SplashCanvas");
			}
		}, 10000);
		Thread.sleep(2200);
		display().keyPressed(-7);
		waitFor(new Condition()
		{
			public boolean met() throws Exception
			{
				return current().getClass().getName().endsWith("GameCanvas") && getInt("GameMain.state") == 0;
			}
		}, 20000);
		key(53);
		waitFor(new Condition()
		{
			public boolean met() throws Exception
			{
				return getInt("GameMain.state") == 2;
			}
		}, 5000);
	}
}
