package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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

	private static String[] arguments;

	/**
	 * Starts the MIDlet with an in-memory record store.
	 */
	public static void start() throws Exception
	{
		start(new String[] { "--rms", "memory" });
	}

	/**
	 * Starts the MIDlet with its record store kept in files under home, so that a restart reads
	 * it back.
	 */
	public static void start(File home) throws Exception
	{
		System.setProperty("user.home", home.getPath());
		start(new String[] { "--rms", "file" });
	}

	private static void start(String[] rms) throws Exception
	{
		arguments = new String[] { rms[0], rms[1], "--appclasspath", "target/classes", "--resizableDevice", "240", "320", "st.STA" };
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(arguments);
		waitFor(new Condition()
		{
			public boolean met()
			{
				return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before;
			}
		}, 10000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/**
	 * Ends the MIDlet as its exit does, then starts it again on the same record store.
	 */
	public static void restart() throws Exception
	{
		MIDletBridge.getCurrentMIDlet().notifyDestroyed();
		Thread.sleep(1000);
		start(new String[] { arguments[0], arguments[1] });
	}

	/**
	 * The game's save record as the record store holds it.
	 */
	public static byte[] savedRecord() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("SanGuoTD_v3_v10", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/**
	 * Shortens the frame delay to a tick of the loop's 10 ms sleep, so that waves pass quickly:
	 * the game sets GameData.frameDelay every frame, and this keeps setting it back.
	 */
	public static void fast() throws Exception
	{
		booster = new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						set("GameData.frameDelay", Integer.valueOf(1));
						Thread.sleep(1);
					}
				} catch (Exception e)
				{
				}
			}
		};
		booster.setDaemon(true);
		booster.start();
	}

	/**
	 * Stops fast(): the game's own frame delays apply again.
	 */
	public static void slow() throws Exception
	{
		booster.interrupt();
		booster.join();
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

	public static DisplayAccess display()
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

	/**
	 * Holds a key down for two frames, for screens that read the held key.
	 */
	public static void hold(int code) throws Exception
	{
		display().keyPressed(code);
		frames(2);
		display().keyReleased(code);
		frames(2);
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
	 * From the splash, choosing sound off, to the controller's title page after loading.
	 */
	public static void toTitle() throws Exception
	{
		toTitle(false);
	}

	/**
	 * From the splash, choosing sound on (left soft key) or off (right soft key), to the
	 * controller's title page after loading.
	 */
	public static void toTitle(boolean soundOn) throws Exception
	{
		waitFor(new Condition()
		{
			public boolean met()
			{
				return current() != null && current().getClass().getName().endsWith("SplashCanvas");
			}
		}, 10000);
		Thread.sleep(2200);
		display().keyPressed(soundOn ? -6 : -7);
		waitFor(new Condition()
		{
			public boolean met() throws Exception
			{
				return current().getClass().getName().endsWith("GameCanvas") && getInt("GameMain.state") == 0;
			}
		}, 20000);
	}

	/**
	 * From the splash to the controller's main menu.
	 */
	public static void toMainMenu() throws Exception
	{
		toTitle();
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
