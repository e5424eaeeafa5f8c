/*
 * Stand-in for the QQ community and ranking client. Those services are not reachable here, so
 * the pages are not opened.
 */
package unnamed;

public class QqNet
{
	public void openCommunity(int page)
	{
		Logger.log("QqNet", "no community service");
	}

	public void openRanking(int page)
	{
		Logger.log("QqNet", "no ranking service");
	}
}
