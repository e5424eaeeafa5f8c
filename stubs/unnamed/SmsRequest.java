/*
 * Stand-in for the billing SDK's menu overlay. With no billing service there is no overlay to
 * show.
 */
package unnamed;

public class SmsRequest
{
	public SmsRequest(GameCallback callback)
	{
	}

	public void enter()
	{
	}

	public void leave()
	{
	}

	public void draw()
	{
	}
}
