/*
 * Stand-in for the billing SDK's network activation request. No activation server is reachable
 * here, so a request never succeeds.
 */
package unnamed;

import java.util.Hashtable;

public class SmsChannel
{
	public static boolean success;

	public boolean alreadyActive;

	private Hashtable params = new Hashtable();

	private String message = "";

	public void clearParams()
	{
		params.clear();
	}

	public void addParam(String key, String value)
	{
		params.put(key, value);
	}

	public void send()
	{
		success = false;
		message = "\u6fc0\u6d3b\u5931\u8d25";
	}

	public String getMessage()
	{
		return message;
	}
}
