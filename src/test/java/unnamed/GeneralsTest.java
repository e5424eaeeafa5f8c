/*
 * Starting on the preparation screen (8) of stage 5, tests in name order cover recruiting, an
 * undiscovered card, general info, the treasure shop and equipping treasures. They share one game
 * and rely on each other's end screen: b taps a card on the general list a leaves open. Flags are
 * changed by writing into the game's own boolean arrays, so no setter is needed. Money is set
 * directly before each purchase so prices can be checked exactly.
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
 * The general list and general info, recruiting, the treasure shop and equipping treasures from
 * the warehouse, all from the preparation screen of stage 5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GeneralsTest
{
	@BeforeClass
	public static void preparationOfStageFive() throws Exception
	{
		Emulator.start();
		Player.continueWithStages(5);
		Player.openStage(5);
		Player.waitScreen(8);
	}

	/**
	 * Returns the game's array itself, so writing an element changes the game's flag.
	 */
	private static boolean[] flags(String name) throws Exception
	{
		return (boolean[]) Emulator.get(Player.game(), name);
	}

	/**
	 * Opens a preparation item: 0 general list, 1 treasure shop, 2 warehouse.
	 */
	private static void prepare(int item) throws Exception
	{
		// Steps down until menuCursor equals item, then opens it; item is 0 for the general list,
		// 1 for the shop and 2 for the warehouse.
		Player.waitScreen(8);
		while (((Integer) Emulator.get(Player.panel(), "menuCursor")).intValue() != item) Player.press(-2);
		Player.press(53);
	}

	/**
	 * Taps a card of the first page of the general list twice: selects, then opens it.
	 */
	private static void openCard(int cell) throws Exception
	{
		// Cards lie three to a row, 68 px apart from x 50 and 87 px apart from y 60: cell 3 is at
		// (50, 147), cell 8 at (186, 234).
		Emulator.tap(50 + 68 * (cell % 3), 60 + 87 * (cell / 3));
		Emulator.tap(50 + 68 * (cell % 3), 60 + 87 * (cell / 3));
	}

	@Test
	public void a_recruitingADiscoveredGeneralCostsHisPriceAndNeedsTheIngots() throws Exception
	{
		// General 3 is made discovered and not yet recruited, so 5 on his card offers recruiting.
		flags("recruitable")[3] = true;
		flags("recruited")[3] = false;
		prepare(0);
		Player.waitScreen(10);
		// 5 ingots cannot pay: a notice appears and the flag stays false.
		Emulator.set("GameScreen.ingot", Integer.valueOf(5));
		openCard(3);
		Player.press(53);
		assertEquals("\u5143\u5b9d\u4e0d\u8db3", Player.dialog());
		assertFalse(flags("recruited")[3]);
		Player.closeNotices();
		// With 2000 ingots the recruit goes through, and exactly recruitPrices[3] is taken.
		Emulator.set("GameScreen.ingot", Integer.valueOf(2000));
		openCard(3);
		Player.press(53);
		assertTrue(flags("recruited")[3]);
		assertEquals(2000 - ((int[]) Emulator.get("UnitTable.recruitPrices"))[3], Emulator.getInt("GameScreen.ingot"));
		Player.closeNotices();
	}

	@Test
	public void b_anUndiscoveredGeneralIsNotShown() throws Exception
	{
		// Neither discovered nor recruited: tapping the card gives a notice instead of opening it.
		flags("recruitable")[8] = false;
		flags("recruited")[8] = false;
		openCard(8);
		assertEquals("\u5c1a\u672a\u53d1\u73b0\u8be5\u6b66\u5c06", Player.dialog());
		Player.closeNotices();
	}

	@Test
	public void c_aRecruitedGeneralOpensHisInfoWithSkillsAndTreasureSlots() throws Exception
	{
		// General 0 opens screen 11; the tap at (166, 175) switches infoMode to 4, and two right
		// soft presses go back.
		openCard(0);
		Player.waitScreen(11);
		Emulator.tap(166, 175);
		assertEquals(4, ((Integer) Emulator.get(Player.panel(), "infoMode")).intValue());
		Player.press(-7);
		Player.waitScreen(10);
		Player.press(-7);
	}

	@Test
	public void d_theTreasureShopSellsForIngotsAndRefusesWithoutThem() throws Exception
	{
		prepare(1);
		Player.waitScreen(4);
		// One ingot short of treasure 0 first: two presses of 5 bring the notice and no ownership.
		int price = ((int[]) Emulator.get("UnitTable.treasurePrices"))[0];
		Emulator.set("GameScreen.ingot", Integer.valueOf(price - 1));
		Player.press(53);
		Player.press(53);
		assertEquals("\u5143\u5b9d\u4e0d\u8db3", Player.dialog());
		assertFalse(flags("ownedTreasure")[0]);
		Player.closeNotices();
		// With the price plus 10, the same two presses buy it and exactly 10 ingots remain.
		Emulator.set("GameScreen.ingot", Integer.valueOf(price + 10));
		Player.press(53);
		Player.press(53);
		assertTrue(flags("ownedTreasure")[0]);
		assertEquals(10, Emulator.getInt("GameScreen.ingot"));
		Player.closeNotices();
		Player.press(-7);
	}

	@Test
	public void e_treasuresAreEquippedOnlyByTheirClassAndComeOffAgain() throws Exception
	{
		// treasure 0 is an infantry treasure: the lord (0) is refused, 乐进 (3, infantry) takes it
		prepare(0);
		Player.waitScreen(10);
		openCard(0);
		Player.waitScreen(11);
		// On screen 11, right then the left soft key opens screen 17 for the treasure; 5 tries to
		// equip it.
		Player.press(-4);
		Player.press(-6);
		Player.waitScreen(17);
		Player.press(53);
		assertEquals("\u6b65\u5175\u7c7b\u804c\u4e1a\u4e13\u5c5e\u88c5\u5907", Player.dialog());
		Player.closeNotices();
		Player.press(-7);
		Player.waitScreen(11);
		Player.press(-7);
		Player.waitScreen(10);
		// General 3 takes the treasure: his equipSlot1 becomes 0 and equippedTreasure[0] is set.
		openCard(3);
		Player.waitScreen(11);
		Player.press(-4);
		Player.press(-6);
		Player.waitScreen(17);
		Player.press(53);
		Object general = ((Object[]) Emulator.get(Player.game(), "generals"))[3];
		assertEquals(0, ((Integer) Emulator.get(general, "equipSlot1")).intValue());
		assertTrue(flags("equippedTreasure")[0]);
		Player.closeNotices();
		Player.waitScreen(11);
		Player.press(-4);
		Player.press(-6);
		Player.waitScreen(17);
		// Key 0 on screen 17 takes it off again: slot -1, flag cleared.
		Player.press(48);
		assertEquals(-1, ((Integer) Emulator.get(general, "equipSlot1")).intValue());
		assertFalse(flags("equippedTreasure")[0]);
	}
}
