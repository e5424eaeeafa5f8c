/*
 * Stand-in for the network challenge client. There is no challenge server here: a request is
 * answered, on the client's own thread, with a connection error, which the player info page
 * shows with its retry.
 */
package unnamed;

public class NetChallenge
{
	public static class User
	{
		public String nickname;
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
					try
					{
						Thread.sleep(300);
					} catch (InterruptedException e)
					{
					}
					Logger.log("NetChallenge", "request " + request + ": no server");
					ScreenPainter.detailState = 2;
					page.loadPlayerInfo(2);
				}
			}.start();
		}
	}

	public static class Session
	{
		public int state;
		public User user;
		public Result result = new Result();
		public Requester requester;
	}

	public final Session net = new Session();
}
