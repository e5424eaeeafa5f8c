/*
 * Stand-in for the billing SDK's platform SMS dispatcher. There is no SMS service here, so
 * nothing is sent.
 */
package unnamed;

public class SmsDispatch
{
	public static void send(String number, String text)
	{
		Logger.log("SmsDispatch", "no SMS service: message to " + number + " not sent");
	}
}
