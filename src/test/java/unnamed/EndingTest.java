package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stage 30 won: the tally saves, the ending is shown, and the game goes back to the main menu.
 */
public class EndingTest
{
	@Test
	public void theLastStageWonShowsTheEndingThenTheMainMenu() throws Exception
	{
		Emulator.start();
		Player.continueWithStages(30);
		Player.openStage(30);
		Player.toBattle();
		// straight to the last wave, with a base that holds
		Emulator.set(Player.game(), "waveNumber", Integer.valueOf(((Object[]) Emulator.get("UnitTable.waveEnemies")).length - 1));
		Emulator.set(Player.game(), "baseHealth", Integer.valueOf(1000));
		assertEquals(14, Player.playStage(3));
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				return ((Integer) Emulator.get(Player.panel(), "selectedIndex")).intValue() >= 3;
			}
		}, 30000);
		Player.press(-7);
		Player.waitScreen(22);
		assertEquals(30, Emulator.savedRecord()[293]);
		Player.waitState(2);
	}
}
