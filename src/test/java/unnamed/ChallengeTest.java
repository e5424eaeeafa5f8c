/*
 * Tests, in name order, an endless run and its result page, the player info page and the
 * full-courage event of stage 15, in a game set up once. Set-up enters stage 1 and goes back to
 * the main menu, then continues. At stage select it moves to index 3, whose opening leads to state
 * 17. There it calls the controller's onSmsResult twice with 1, leaves with the left soft key and
 * continues from the tally. The controller object is read once and shared by the set-up and
 * openChallengeMenu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With the game activated (the test answers the SDK as paid): the challenge menu's endless run
 * and its result page, the player info page, and the full-courage event of stage 15.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
	/**
	 * Read from GameCanvas once: its selectedItem drives menu stepping and its onSmsResult method
	 * is called directly.
	 */
	private static Object controller;

	@BeforeClass
	public static void activatedGame() throws Exception
	{
		Emulator.start();
		Player.continueWithStages(4);
		controller = Emulator.get("GameCanvas.controller");
		// a stage is opened first, so that the tally shown after the offer has a map behind it
		Player.openStage(1);
		Player.toBattle();
		Player.quitToMainMenu();
		Player.continueGame();
		Player.claimDailyGift();
		while (((Integer) Emulator.get(Player.panel(), "selectedIndex")).intValue() != 3) Player.press(-4);
		// 5 opens the stage at index 3, which leads to the purchase state 17.
		Player.press(53);
		Player.waitState(17);
		// onSmsResult is invoked by reflection with 1, twice in a row.
		Emulator.call(controller, "onSmsResult", Integer.valueOf(1));
		Emulator.call(controller, "onSmsResult", Integer.valueOf(1));
		Player.press(-6);
		Player.continueFromTally();
		toMainMenu();
	}

	/**
	 * Claims the gift if it is offered, then right soft and 5 reach state 2, the main menu.
	 */
	private static void toMainMenu() throws Exception
	{
		Player.claimDailyGift();
		Player.press(-7);
		Player.press(53);
		Player.waitState(2);
	}

	/**
	 * Steps the main menu right, 9 frames apart, until item 1 is selected, then opens it and gives
	 * screen 28 12 frames before the tests press keys.
	 */
	private static void openChallengeMenu() throws Exception
	{
		Emulator.frames(10);
		while (((Integer) Emulator.get(controller, "selectedItem")).intValue() != 1)
		{
			Player.press(-4);
			Emulator.frames(9);
		}
		Player.press(53);
		Player.waitScreen(28);
		Emulator.frames(12);
	}

	@Test
	public void a_anEndlessRunEndsOnItsResultPageWhoseRestartSavesTheBest() throws Exception
	{
		openChallengeMenu();
		// 5 on the first item starts the run: screen 2 with endlessMode on.
		Player.press(53);
		Player.waitScreen(2);
		assertTrue(Player.gameFlag("endlessMode"));
		Player.closeNotices();
		Emulator.frames(10);
		Player.press(-7);
		Player.waitScreen(1);
		int ingot = Emulator.getInt("GameScreen.ingot");
		// Base health 2, so the first enemy that arrives ends the run; the test waits up to four
		// minutes for state 35, the result page.
		Emulator.set(Player.game(), "baseHealth", Integer.valueOf(2));
		Player.press(42);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return Player.state() == 35;
			}
		}, 240000);
		Emulator.frames(15);
		// the reward: rounds + served generals + unlocked stage + 10
		assertTrue(Emulator.getInt("GameScreen.ingot") >= ingot + 10);
		// roundCounter 3 is set before restart, so the best saved must be 3, both in endlessBest
		// and in byte 294 of the record.
		Emulator.set(Player.game(), "roundCounter", Integer.valueOf(3));
		Player.press(53);
		assertEquals(3, Emulator.getInt("GameScreen.endlessBest"));
		assertEquals(3, Emulator.savedRecord()[294]);
		// Restart leads back through state 6 to screen 2, where test b begins.
		Player.waitState(6);
		Player.waitScreen(2);
	}

	@Test
	public void b_playerInfoShowsThePlayerOfThisPhone() throws Exception
	{
		// Leaves the deploy menu and the run for the main menu. Two downs in the challenge menu
		// open screen 37, where detailState must be 1.
		Emulator.frames(10);
		Player.press(-7);
		Player.waitScreen(1);
		Player.quitToMainMenu();
		openChallengeMenu();
		Player.press(-2);
		Player.press(-2);
		Player.press(53);
		Player.waitScreen(37);
		assertEquals(1, Emulator.getInt("ScreenPainter.detailState"));
		Player.press(-7);
		Player.waitState(2);
	}

	@Test
	public void c_stageFifteenSummonsFullCourageWhenTheBaseIsHit() throws Exception
	{
		// Stage 15 is unlocked directly; base health is set to 40, then the test waits up to 10 s
		// for fullCourageActive.
		Emulator.set("GameScreen.unlockedStage", Integer.valueOf(15));
		Player.continueGame();
		Player.openStage(15);
		Player.toBattle();
		Emulator.set(Player.game(), "baseHealth", Integer.valueOf(40));
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return ((Boolean) Emulator.get("GameScreen.fullCourageActive")).booleanValue();
			}
		}, 10000);
		// 5 is pressed up to ten times until fcDone; three frames after the notices close, morale
		// must be 100.
		for (int i = 0; i < 10 && !((Boolean) Emulator.get("GameScreen.fcDone")).booleanValue(); i++) Player.press(53);
		Player.closeNotices();
		Emulator.frames(3);
		assertEquals(100, Emulator.getInt("GameScreen.morale"));
	}
}
