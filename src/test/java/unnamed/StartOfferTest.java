package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A build that offers the activation when the tutorial starts: declined, the game goes back to
 * the main menu with stages 1 to 3 left to try once each.
 */
public class StartOfferTest
{
	@Test
	public void theOfferAtTheTutorialStartIsRefusedAndLeadsBackToTheMenu() throws Exception
	{
		Emulator.start();
		Emulator.toTitle();
		Emulator.set("GameMain.startPromptEnabled", Boolean.TRUE);
		Emulator.key(53);
		Emulator.fast();
		Emulator.frames(10);
		Player.press(53);
		Player.waitScreen(6);
		Player.press(-5);
		Player.press(-7);
		Player.waitState(17);
		assertEquals(0, ((Number) Emulator.get("GameMain.smsIndex")).intValue());
		Player.press(-7);
		Player.waitState(2);
		assertFalse(((Boolean) Emulator.get("GameMain.activatedGame")).booleanValue());
		assertEquals(4, Emulator.getInt("GameScreen.unlockedStage"));
	}
}
