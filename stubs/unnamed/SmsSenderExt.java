/*
 * Stand-in for the billing SDK's extended sender, used where the platform sends through
 * SmsDispatch. It only builds the message; nothing is sent or paid.
 */
package unnamed;

public class SmsSenderExt extends SmsSender
{
	public SmsSenderExt(GameCallback callback)
	{
		super(callback);
	}

	/**
	 * The number and text of a payment message.
	 */
	public static String[] buildMessage(int messages, String item, String channel)
	{
		return new String[] { "", item + channel + messages };
	}
}
