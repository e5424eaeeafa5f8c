/*
 * Stand-in for the billing SDK's platform flags: this platform is not limited and sends through
 * the sender, not SmsDispatch.
 */
package unnamed;

public class Platform
{
	public static boolean isLimited = false;

	public static boolean useDispatch = false;
}
