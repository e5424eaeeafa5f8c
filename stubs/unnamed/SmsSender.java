/*
 * Stand-in for the operator SMS billing SDK's sender. No billing service is reachable here, so
 * every payment is answered as failed: nothing is ever paid.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class SmsSender
{
	private GameCallback callback;

	public SmsSender(GameCallback callback)
	{
		this.callback = callback;
	}

	public void attach(MIDlet midlet)
	{
	}

	/**
	 * 0: payments are counted messages sent through sendPayment.
	 */
	public int getType()
	{
		return 0;
	}

	public void sendPayment(int messages, String item, String channel)
	{
		refuse("payment " + item + "/" + channel + " x" + messages);
	}

	public void sendSms(String number, String text)
	{
		refuse("sms " + number);
	}

	/**
	 * Answers like the SDK does, after the send, on its own thread: the message was not sent.
	 */
	private void refuse(final String what)
	{
		Logger.log("SmsSender", "no billing service: " + what + " not sent");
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
				callback.onSmsResult(-1);
			}
		}.start();
	}
}
