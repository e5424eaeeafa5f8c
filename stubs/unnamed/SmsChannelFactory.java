/*
 * Stand-in for the billing SDK's sender factory.
 */
package unnamed;

public class SmsChannelFactory
{
	public static SmsSender create(GameCallback callback, int channel)
	{
		return new SmsSender(callback);
	}
}
