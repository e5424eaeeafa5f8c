/*
 * Stand-in for the network challenge client. There is no challenge server here: the user is the
 * player on this phone, with no profile from a server, and a request for the user is answered
 * with that player, on the client's own thread.
 */
package unnamed;

public class NetChallenge
{
	public static class User
	{
		public String nickname = "";
		public int age;
		public int gender;
		public int maxScore;
	}

	public static class Result
	{
		public int score;
	}

	public static class Requester
	{
		private ScreenPainter page;

		public Requester(ScreenPainter page)
		{
			this.page = page;
		}

		public void send(final int request)
		{
			new Thread()
			{
				public void run()
				{
					Logger.log("NetChallenge", "request " + request + ": answered on this phone");
					ScreenPainter.detailState = 1;
					page.loadPlayerInfo(1);
				}
			}.start();
		}
	}

	public static class Session
	{
		public int state;
		public User user = new User();
		public Result result = new Result();
		public Requester requester;
	}

	public final Session net = new Session();
}
