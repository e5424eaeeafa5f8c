package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The daily gift: on a new day, after a stage's result, stage select offers it until it is
 * claimed; claiming adds 20 ingots and saves the day.
 */
public class DailyGiftTest
{
	private static void loseStageFiveAndRetry() throws Exception
	{
		Player.openStage(5);
		Player.toBattle();
		Player.loseTheBattle();
		Player.press(53);
		Player.waitScreen(12);
		Emulator.frames(6);
	}

	@Test
	public void isOfferedAfterAResultUntilClaimedOnce() throws Exception
	{
		Emulator.start();
		Player.continueWithStages(5);
		int ingot = Emulator.getInt("GameScreen.ingot");
		loseStageFiveAndRetry();
		assertEquals(38, Player.state());
		Player.press(-7);
		Player.waitState(6);
		assertEquals(ingot, Emulator.getInt("GameScreen.ingot"));
		loseStageFiveAndRetry();
		assertEquals(38, Player.state());
		Player.press(53);
		assertEquals(ingot + 20, Emulator.getInt("GameScreen.ingot"));
		int today = Emulator.getInt("GameMain.today");
		byte[] record = Emulator.savedRecord();
		assertEquals(today, (record[373] & 0xff) | (record[374] & 0xff) << 8);
		Player.press(53);
		Player.waitState(6);
		loseStageFiveAndRetry();
		assertEquals(6, Player.state());
	}
}
