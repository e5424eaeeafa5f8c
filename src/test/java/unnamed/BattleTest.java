/*
 * Plays one battle of stage 5 through tests that run in name order, each starting where the last
 * one stopped. The class set-up unlocks five stages, opens stage 5, goes to the battle map and
 * places one general, whose unit is kept in a static field for later tests. Each test first writes
 * game state directly through reflection, such as gold, ingots, morale, flags or levels. It then
 * presses keys as a player would and checks the fields and the saved record. Most tests end by
 * waiting for screen 1, so the next one starts on the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On the battle map of stage 5: inspiring a general, the base's popup, class change, the beast
 * skills, auto-fight and the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
	/**
	 * The unit at index 0 of the game's units array, read once after deploying; tests a, b and g
	 * read or change it, so it must stay first in that array.
	 */
	private static Object unit;

	@BeforeClass
	public static void battleOfStageFive() throws Exception
	{
		Emulator.start();
		Player.continueWithStages(5);
		Player.openStage(5);
		Player.toBattle();
		// deployOne returns false when nothing could be placed; without a unit at index 0 the read
		// below and every test using it fail.
		assertTrue(Player.deployOne());
		unit = ((Object[]) Emulator.get(Player.game(), "units"))[0];
	}

	/**
	 * Casts the field's value to Integer, so it serves only int fields of the shared unit.
	 */
	private static int unitInt(String field) throws Exception
	{
		return ((Integer) Emulator.get(unit, field)).intValue();
	}

	/**
	 * Moves the cursor onto unit 0, presses 5 and waits for screen 18, from which the tests pick
	 * entries with 5.
	 */
	private static void openUnitPopup() throws Exception
	{
		Player.cursorToUnit(0);
		Player.press(53);
		Player.waitScreen(18);
	}

	@Test
	public void a_inspiringAGeneralCostsGoldAndRaisesHisInspireLevel() throws Exception
	{
		// A known gold amount of 1000, so the charge can be checked exactly at the end.
		Emulator.set("GameScreen.gold", Integer.valueOf(1000));
		openUnitPopup();
		// The first 5 picks inspire and opens a choice dialog; the second confirms and leads to
		// screen 24, which is given 8 frames before the third 5 returns to the map.
		Player.press(53);
		assertTrue(Player.gameFlag("dialogChoice"));
		Player.press(53);
		Player.waitScreen(24);
		Emulator.frames(8);
		Player.press(53);
		Player.waitScreen(1);
		// The level rises some frames after the return, so this polls for up to 10 s for
		// promotionLevel 1.
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return unitInt("promotionLevel") == 1;
			}
		}, 10000);
		Object general = Emulator.get(unit, "stats");
		// The charge is twice the general's cost, taken with a shift: with a cost of 150, gold
		// falls from 1000 to 700.
		assertEquals(1000 - (((Integer) Emulator.get(general, "cost")).intValue() << 1), Emulator.getInt("GameScreen.gold"));
	}

	@Test
	public void b_inspiringStopsAtLevelThreeWithoutTheInspirePack() throws Exception
	{
		// Level 3 is set directly, so the next inspire is refused with a notice instead of
		// charging gold.
		Emulator.set(unit, "promotionLevel", Integer.valueOf(3));
		openUnitPopup();
		Player.press(53);
		assertEquals("\u5df2\u8fbe\u5230\u6700\u9ad8\u6fc0\u52b1\u7b49\u7ea7\u3002", Player.dialog());
		Player.closeNotices();
		Player.waitScreen(1);
	}

	/**
	 * Moves the cursor to the nearest tile with code 2 beside the road, opens screen 18 there,
	 * steps down item times and picks that entry; the tests use 0 to upgrade, 1 to repair and 2 to
	 * exchange.
	 */
	private static void openBasePopup(int item) throws Exception
	{
		Player.cursorTo(2);
		Player.press(53);
		Player.waitScreen(18);
		for (int i = 0; i < item; i++) Player.press(-2);
		Player.press(53);
	}

	@Test
	public void c_theBaseIsUpgradedAndRepairedForIngots() throws Exception
	{
		Emulator.set("GameScreen.ingot", Integer.valueOf(2000));
		openBasePopup(0);
		// This 5 confirms the upgrade: level 2 costs 500 ingots (2000 to 1500) and raises the
		// maximum health to 80.
		Player.press(53);
		assertEquals(2, Player.gameInt("baseLevel"));
		assertEquals(80, Player.gameInt("baseMaxHealth"));
		assertEquals(1500, Emulator.getInt("GameScreen.ingot"));
		// Health drops to 10 first, so the repair has something to fill: it restores 80 for 300
		// ingots (1500 to 1200).
		Emulator.set(Player.game(), "baseHealth", Integer.valueOf(10));
		openBasePopup(1);
		Player.press(53);
		assertEquals(80, Player.gameInt("baseHealth"));
		assertEquals(1200, Emulator.getInt("GameScreen.ingot"));
	}

	@Test
	public void d_ingotsAreExchangedForGoldAndSavedAtOnce() throws Exception
	{
		// With 30 ingots the amount starts at 30, so a step down can be seen; taking it to 20
		// leaves 10 ingots and adds 200 gold, 10 gold per ingot.
		Emulator.set("GameScreen.ingot", Integer.valueOf(30));
		int gold = Emulator.getInt("GameScreen.gold");
		openBasePopup(2);
		Player.waitScreen(38);
		Emulator.frames(10);
		// the page reads the held key every other frame: up takes 10 off the amount
		for (int i = 0; i < 5 && ((Integer) Emulator.get(Player.panel(), "exchangeAmount")).intValue() == 30; i++) Emulator.hold(-1);
		int amount = ((Integer) Emulator.get(Player.panel(), "exchangeAmount")).intValue();
		assertTrue(amount < 30);
		// Holds the left soft key, up to five times, until the page leaves screen 38, which
		// carries out the exchange.
		for (int i = 0; i < 5 && Player.screen() == 38; i++) Emulator.hold(-6);
		assertEquals(30 - amount, Emulator.getInt("GameScreen.ingot"));
		assertEquals(gold + amount * 10, Emulator.getInt("GameScreen.gold"));
		// The record keeps the ingot count from byte 369 up; comparing that one signed byte alone
		// holds while the count is under 128, as 30 minus the amount is.
		byte[] record = Emulator.savedRecord();
		assertEquals(30 - amount, record[369]);
		// Closes the notice, then the right soft key leaves screen 18 for the map.
		Player.closeNotices();
		Player.waitScreen(18);
		Player.press(-7);
		Player.waitScreen(1);
	}

	@Test
	public void e_upgradeAndExchangeAreRefusedInEndlessMode() throws Exception
	{
		// With endless mode set directly, upgrade and exchange both give the same refusal notice
		// instead of acting.
		Emulator.set(Player.game(), "endlessMode", Boolean.TRUE);
		openBasePopup(0);
		assertEquals("\u6311\u6218\u6a21\u5f0f\u4e2d\u53ea\u652f\u6301\u5bf9\u5927\u672c\u8425\u8fdb\u884c\u4fee\u590d", Player.dialog());
		Player.closeNotices();
		openBasePopup(2);
		assertEquals("\u6311\u6218\u6a21\u5f0f\u4e2d\u53ea\u652f\u6301\u5bf9\u5927\u672c\u8425\u8fdb\u884c\u4fee\u590d", Player.dialog());
		Player.closeNotices();
		// Endless mode is cleared again so later tests run in the normal mode.
		Emulator.set(Player.game(), "endlessMode", Boolean.FALSE);
		Player.waitScreen(1);
	}

	@Test
	public void f_theBeastSkillNeedsItsJadeAndMorale() throws Exception
	{
		// This is the game's own array, so setting element 0 unlocks the first skill in place.
		boolean[] unlocked = (boolean[]) Emulator.get(Player.game(), "skillUnlocked");
		unlocked[0] = true;
		// At 29 morale, key 1 leaves the screen on 1. At 30 the skill runs through screen 16 and
		// back to 1, uses all 30 morale and sets freezeTicks.
		Emulator.set("GameScreen.morale", Integer.valueOf(29));
		Player.press(49);
		assertEquals(1, Player.screen());
		Emulator.set("GameScreen.morale", Integer.valueOf(30));
		Player.press(49);
		Player.waitScreen(16);
		Player.waitScreen(1);
		assertEquals(0, Emulator.getInt("GameScreen.morale"));
		assertTrue(Player.gameInt("freezeTicks") > 0);
		// a tap on the second icon fires the second skill
		unlocked[1] = true;
		// 50 morale, then a tap at (100, 290) on the second icon; moraleType 1 shows which skill
		// ran.
		Emulator.set("GameScreen.morale", Integer.valueOf(50));
		Emulator.tap(100, 290);
		Player.waitScreen(16);
		assertEquals(1, Player.gameInt("moraleType"));
		Player.waitScreen(1);
	}

	@Test
	public void g_aGeneralChangesClassAtLevelFifteen() throws Exception
	{
		// Level 14 and 13999 exp are set directly; after key 42 starts the waves, the test waits
		// up to two minutes for screen 26, where class changes.
		Object general = Emulator.get(unit, "stats");
		Emulator.set(general, "level", Integer.valueOf(14));
		Emulator.set(general, "exp", Integer.valueOf(13999));
		int range = unitInt("range");
		Player.press(42);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return Player.screen() == 26;
			}
		}, 120000);
		// Screen 26 gets 10 frames before it takes the 5 that confirms; the class change must
		// leave level 15 and range one higher.
		Emulator.frames(10);
		Player.press(53);
		Player.waitScreen(1);
		assertEquals(15, ((Integer) Emulator.get(general, "level")).intValue());
		assertEquals(range + 1, unitInt("range"));
	}

	@Test
	public void h_autoFightKeepsTheShortFrameDelayUntilItIsSwitchedOff() throws Exception
	{
		// Stops the fast-frame thread first, which would otherwise keep writing 1 into frameDelay
		// and hide the 30 and 100 read here. Treasure 39 is marked owned directly before key 0
		// switches auto-fight on.
		Emulator.slow();
		((boolean[]) Emulator.get(Player.game(), "ownedTreasure"))[39] = true;
		Player.press(48);
		assertTrue(Player.gameFlag("autoFight"));
		// The game sets frameDelay each frame, so four separate frames must each still show 30;
		// the second key 0 switches auto-fight off and brings back 100.
		for (int i = 0; i < 4; i++)
		{
			Emulator.frames(1);
			assertEquals(30, Emulator.getInt("GameData.frameDelay"));
		}
		Player.press(48);
		assertEquals(100, Emulator.getInt("GameData.frameDelay"));
		// Fast frames start again for the pause-menu test.
		Emulator.fast();
	}

	@Test
	public void i_thePauseMenuResumesOpensPagesAndReturnsToTheMainMenu() throws Exception
	{
		// The left soft key opens the pause menu (screen 3), and 5 on its first item resumes.
		Player.press(-6);
		Player.waitScreen(3);
		Emulator.frames(10);
		Player.press(53);
		Player.waitScreen(1);
		assertTrue(!Player.gameFlag("paused"));
		Player.press(-6);
		Player.waitScreen(3);
		Emulator.frames(10);
		// After each return the menu keeps its cursor, so one more down reaches the next item:
		// screen 10, then states 4 and 3, then the main-menu entry.
		Player.press(-2);
		Player.press(53);
		Player.waitScreen(10);
		Player.press(-7);
		Player.waitScreen(3);
		Emulator.frames(10);
		Player.press(-2);
		Player.press(-2);
		Player.press(53);
		Player.waitState(4);
		Player.press(-7);
		Player.waitState(6);
		Player.press(-2);
		Player.press(53);
		Player.waitState(3);
		Player.press(-7);
		Player.waitState(6);
		Player.press(-2);
		Player.press(53);
		// The confirmation notice; the second 5 accepts it, and state 2 is the main menu.
		assertEquals("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", Player.dialog());
		Player.press(53);
		Player.waitState(2);
	}
}
