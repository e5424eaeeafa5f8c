/*
 * Loses stage 5 in tests a and b and leaves by a different exit of the defeat page each time,
 * checking the ingots saved. Tests run in name order on one game: a ends on stage select, b on the
 * main menu, so c continues to stage select before losing again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Losing a stage: the base falls to the enemies that walk the road, and both ways out of the
 * defeat page save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest
{
	@BeforeClass
	public static void gameAtStageFive() throws Exception
	{
		Emulator.start();
		Player.continueWithStages(5);
	}

	/**
	 * loseTheBattle starts the waves with base health 2; the assert confirms the base really fell.
	 */
	private static void loseStageFive() throws Exception
	{
		Player.openStage(5);
		Player.toBattle();
		Player.loseTheBattle();
		assertTrue(Player.gameInt("baseHealth") <= 0);
	}

	/**
	 * Ingots are stored as three little-endian bytes from byte 369: bytes 0xD2, 0x04, 0x00 give
	 * 1234.
	 */
	private static int savedIngot() throws Exception
	{
		byte[] record = Emulator.savedRecord();
		return (record[369] & 0xff) | (record[370] & 0xff) << 8 | (record[371] & 0xff) << 16;
	}

	@Test
	public void a_theBaseFallsAndRetrySaves() throws Exception
	{
		loseStageFive();
		// Set after the defeat, so a record holding 1234 proves this exit saved.
		Emulator.set("GameScreen.ingot", Integer.valueOf(1234));
		Player.press(53);
		assertEquals(1234, savedIngot());
		Player.waitScreen(12);
	}

	@Test
	public void b_mainMenuFromDefeatAsksThenSaves() throws Exception
	{
		loseStageFive();
		Emulator.set("GameScreen.ingot", Integer.valueOf(4321));
		Player.press(-2);
		Player.press(53);
		assertEquals("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", Player.dialog());
		// Checked while the confirmation is still open: the save happens on the menu choice,
		// before it is accepted.
		assertEquals(4321, savedIngot());
		Player.press(53);
		Player.waitState(2);
	}

	@Test
	public void c_skippingTheLostStageStaysBehindItsPurchaseCheck() throws Exception
	{
		Player.continueGame();
		loseStageFive();
		// The right soft key gives no dialog, and unlockedStage stays at 5.
		Player.press(-7);
		assertNull(Player.dialog());
		assertEquals(5, Emulator.getInt("GameScreen.unlockedStage"));
	}
}
