/*
 * Drives the game in the emulator through its activation and shop offers, and checks the flags,
 * ingots and stages they leave. The class setup starts one emulator session with four stages
 * continued. Every test runs in that same session, in name order a to e, so each one starts where
 * the previous test left the game, and e runs after c has set the activation. The helpers read
 * GameMain's SMS fields through Emulator, select a stage by moving the panel's selection, and
 * either send from an offer page or back out of it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The purchase checks behind the billing stand-in, which never answers paid. To reach what lies
 * behind the activation, the test answers the SDK's callback as paid itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest
{
	/**
	 * This is set once in setup and shared by the helpers and by test c, which calls its
	 * onSmsResult directly.
	 */
	private static Object controller;

	@BeforeClass
	public static void gameWithStageFourUnlocked() throws Exception
	{
		Emulator.start();
		Player.continueWithStages(4);
		controller = Emulator.get("GameCanvas.controller");
	}

	private static int sms(String field) throws Exception
	{
		// This narrows any boxed Number to an int, so a GameMain field of any numeric type can be
		// read by its name.
		return ((Number) Emulator.get("GameMain." + field)).intValue();
	}

	private static boolean activated() throws Exception
	{
		return ((Boolean) Emulator.get("GameMain.activatedGame")).booleanValue();
	}

	/**
	 * Stage n sits at selectedIndex n - 1. The loops press -3 while the index is above that and -4
	 * while it is below. From index 0 with n = 4, three presses of -4 reach index 3, and then 53
	 * confirms.
	 */
	private static void selectStage(int n) throws Exception
	{
		Player.waitScreen(12);
		Player.claimDailyGift();
		while (((Integer) Emulator.get(Player.panel(), "selectedIndex")).intValue() > n - 1) Player.press(-3);
		while (((Integer) Emulator.get(Player.panel(), "selectedIndex")).intValue() < n - 1) Player.press(-4);
		Player.press(53);
	}

	/**
	 * On an SMS offer page: waits until its text is shown, sends, and waits for the answer.
	 */
	private static void sendAndWaitForTheAnswer() throws Exception
	{
		Player.waitState(17);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				// Sending waits for all three of these: the controller's ui is visible, the dialog
				// is shown, and either an SMS index is set or pendingMode is 1.
				return ((Boolean) Emulator.call(Emulator.get(controller, "ui"), "isVisible")).booleanValue() && ((Boolean) Emulator.get("ScreenPainter.dialogShown")).booleanValue() && (sms("smsIndex") != 0 || Emulator.getInt("ScreenPainter.pendingMode") == 1);
			}
		}, 30000);
		Player.press(-6);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				// Status 3 marks the answer. The sender answers on its own thread about 300 ms
				// after the send, well within the 5000 limit.
				return sms("smsStatus") == 3;
			}
		}, 5000);
	}

	private static void backOutOfTheOffer() throws Exception
	{
		Player.press(-7);
		// The first -7 must bring the status back to 0. The second -7 then leaves the page, and
		// the game returns to state 6.
		assertEquals(0, sms("smsStatus"));
		Player.press(-7);
		Player.waitState(6);
	}

	@Test
	public void b_stageFourAsksForActivationWhichTheStandInRefuses() throws Exception
	{
		selectStage(4);
		sendAndWaitForTheAnswer();
		// The sender's answer is -1, so the game stays unactivated.
		assertFalse(activated());
		backOutOfTheOffer();
		Player.continueFromTally();
		// The refused offer unlocks nothing beyond stage 4.
		assertEquals(4, Emulator.getInt("GameScreen.unlockedStage"));
	}

	@Test
	public void a_stageOneIsReplayedOnceWithoutActivationAndItsShopIsClosed() throws Exception
	{
		selectStage(1);
		Player.waitScreen(6);
		assertTrue(((Boolean) Emulator.get("GameMain.hasReward1")).booleanValue());
		Player.press(-5);
		Player.press(-7);
		Player.toBattle();
		Player.press(-7);
		assertEquals("\u76ee\u524d\u5c1a\u672a\u89e3\u9501\u3002", Player.dialog());
		Player.closeNotices();
		Player.quitToMainMenu();
		Player.continueGame();
		// Picking stage 1 a second time stops at offer state 17 with smsIndex 0, instead of
		// reaching screen 6 as the first pick did.
		selectStage(1);
		Player.waitState(17);
		assertEquals(0, sms("smsIndex"));
		backOutOfTheOffer();
		Player.continueFromTally();
	}

	@Test
	public void c_anActivationAnsweredPaidUnlocksTheGame() throws Exception
	{
		// The ingot count is taken before the offer, so that the grant can be checked as a
		// difference. For example, 200 before means 700 after.
		int ingot = Emulator.getInt("GameScreen.ingot");
		selectStage(4);
		Player.waitState(17);
		// the SDK answers paid for both messages: code of the test, not of the stand-in
		Emulator.call(controller, "onSmsResult", Integer.valueOf(1));
		Emulator.call(controller, "onSmsResult", Integer.valueOf(1));
		assertTrue(activated());
		assertEquals(ingot + 500, Emulator.getInt("GameScreen.ingot"));
		assertTrue(((boolean[]) Emulator.get(Player.game(), "recruited"))[15]);
		Player.press(-6);
		Player.waitState(6);
		Player.continueFromTally();
	}

	@Test
	public void d_theShopOpensButItsOffersAreRefusedByTheStandIn() throws Exception
	{
		Player.openStage(4);
		Player.toBattle();
		// For offer k the loop presses -2 k times before 53, so smsIndex must equal k. For
		// example, offer 2 gets two presses and smsIndex 2.
		for (int offer = 1; offer <= 3; offer++)
		{
			Player.press(-7);
			Player.waitScreen(27);
			Emulator.frames(12);
			for (int i = 0; i < offer; i++) Player.press(-2);
			Player.press(53);
			assertEquals(offer, sms("smsIndex"));
			sendAndWaitForTheAnswer();
			backOutOfTheOffer();
			Player.waitScreen(27);
			Player.press(-7);
			Player.waitScreen(1);
		}
		assertFalse(((Boolean) Emulator.get("GameMain.activatedJili")).booleanValue());
		assertFalse(((Boolean) Emulator.get("GameMain.activatedFullCourage")).booleanValue());
	}

	@Test
	public void e_withActivationALostStageIsSkippedForIngots() throws Exception
	{
		// This sets 300 ingots. The skip leaves 100, so it costs 200.
		Emulator.set("GameScreen.ingot", Integer.valueOf(300));
		Player.loseTheBattle();
		Player.press(-7);
		assertTrue(Player.gameFlag("dialogChoice"));
		Player.press(53);
		assertEquals(5, Emulator.getInt("GameScreen.unlockedStage"));
		assertEquals(100, Emulator.getInt("GameScreen.ingot"));
		// Byte 293 of the saved record holds the unlocked stage, the same offset TutorialTest
		// checks.
		assertEquals(5, Emulator.savedRecord()[293]);
	}
}
