/*
 * Plays a new game's first three story stages in one emulator session. Setup enters the game from
 * the main menu. The tests then run in name order a to c, and each opens the stage the previous
 * test unlocked. Each test checks the value playStage returns and the script step reached, then
 * what the win leaves behind: unlocked stage, ingots, the saved record, recruits and treasures.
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
 * A new game played from story mode: the tutorials of the first three stages, the victory that
 * unlocks the next stage, and the subjugation offered after stage 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest
{
	@BeforeClass
	public static void newGame() throws Exception
	{
		Emulator.start();
		Emulator.toMainMenu();
		Emulator.fast();
		Emulator.frames(10);
		Player.press(53);
	}

	@Test
	public void a_firstStageTutorialRunsToItsEndAndTheWinUnlocksStageTwoAndIsSaved() throws Exception
	{
		int ingot = Emulator.getInt("GameScreen.ingot");
		assertEquals(14, Player.playStage(3));
		assertEquals(21, Player.gameInt("scriptStep"));
		Player.continueFromTally();
		assertEquals(2, Emulator.getInt("GameScreen.unlockedStage"));
		assertTrue(Emulator.getInt("GameScreen.ingot") > ingot);
		byte[] record = Emulator.savedRecord();
		// Byte 293 of the saved record stores the unlocked stage.
		assertEquals(2, record[293]);
		// The ingot count is stored little-endian in bytes 369 to 371, and each byte is masked
		// with 0xff to drop its sign. For example, bytes 0x2C, 0x01, 0x00 read as 300.
		assertEquals(Emulator.getInt("GameScreen.ingot"), (record[369] & 0xff) | (record[370] & 0xff) << 8 | (record[371] & 0xff) << 16);
	}

	@Test
	public void b_secondStageTutorialThenSubjugationRefusesWithoutIngotsAndRecruitsWithThem() throws Exception
	{
		Player.openStage(2);
		assertEquals(39, Player.playStage(4));
		assertEquals(35, Player.gameInt("scriptStep"));
		boolean[] recruited = (boolean[]) Emulator.get(Player.game(), "recruited");
		// With only 10 ingots the recruit is refused with a dialog, and recruited[3] stays false.
		Emulator.set("GameScreen.ingot", Integer.valueOf(10));
		Player.press(-6);
		assertEquals("\u5143\u5b9d\u4e0d\u8db3", Player.dialog());
		assertFalse(recruited[3]);
		Player.closeNotices();
		Emulator.set("GameScreen.ingot", Integer.valueOf(1000));
		Player.press(-6);
		assertTrue(recruited[3]);
		// With 1000 ingots the recruit succeeds, and exactly the price at recruitPrices[3] is
		// taken.
		assertEquals(1000 - ((int[]) Emulator.get("UnitTable.recruitPrices"))[3], Emulator.getInt("GameScreen.ingot"));
		Player.closeNotices();
		Player.continueFromTally();
		assertEquals(3, Emulator.getInt("GameScreen.unlockedStage"));
	}

	@Test
	public void c_thirdStageTutorialTeachesTheBeastSkill() throws Exception
	{
		Player.openStage(3);
		assertEquals(14, Player.playStage(4));
		assertEquals(14, Player.gameInt("scriptStep"));
		assertTrue(((boolean[]) Emulator.get(Player.game(), "ownedTreasure"))[35]);
		// the first clear offers the activation, which the stand-in leaves unpaid
		assertTrue(Player.offersDeclined > 0);
		assertFalse(((Boolean) Emulator.get("GameMain.activatedGame")).booleanValue());
		// Clearing stage 3 unlocks stage 4, but nothing beyond it, since the game is not
		// activated.
		assertEquals(4, Emulator.getInt("GameScreen.unlockedStage"));
	}
}
