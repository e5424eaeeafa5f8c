/*
 * Writes trace lines to standard output. Each overload ends in log(String) or log(tag, text),
 * which puts the tag in brackets before the text.
 */
package unnamed;

/**
 * Writes the program's trace lines to standard output.
 */
public class Logger
{
	private static final String[] levelNames = { "DEBUG", "INFO", "WARN", "ERROR" };

	public static void log(String text)
	{
		System.out.println(text);
	}

	public static void log(String tag, String text)
	{
		System.out.println("[" + tag + "] " + text);
	}

	public static void log(String text, byte level)
	{
		log(levelName(level), text);
	}

	public static void log(int value)
	{
		log(Integer.toString(value));
	}

	public static void log(Exception e)
	{
		log("Exception", e.toString());
	}

	/**
	 * Levels 0 to 3 get names; any other level prints as its number, so level 7 logs as "[7]
	 * text".
	 */
	public static String levelName(byte level)
	{
		return level >= 0 && level < levelNames.length ? levelNames[level] : Integer.toString(level);
	}
}
