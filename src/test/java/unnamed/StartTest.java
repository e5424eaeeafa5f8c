package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The start: splash, sound choice, intro, loading, then the controller's main menu.
 */
public class StartTest
{
	@Test
	public void startsToTheMainMenuWhoseItemsMoveWithLeftAndRight() throws Exception
	{
		Emulator.start();
		Emulator.toMainMenu();
		assertEquals(0, Emulator.getInt("GameCanvas.soundLevel"));
		Object controller = Emulator.get("GameCanvas.keyMapper");
		int first = ((Integer) Emulator.get(controller, "selIndex")).intValue();
		Emulator.key(-4);
		int second = ((Integer) Emulator.get(controller, "selIndex")).intValue();
		assertNotEquals(first, second);
		Emulator.key(-3);
		assertEquals(first, ((Integer) Emulator.get(controller, "selIndex")).intValue());
	}
}
