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
		Object controller = Emulator.get("GameCanvas.controller");
		int first = ((Integer) Emulator.get(controller, "selIndex")).intValue();
		Emulator.key(-4);
		int second = ((Integer) Emulator.get(controller, "selIndex")).intValue();
		assertNotEquals(first, second);
		Emulator.key(-3);
		assertEquals(first, ((Integer) Emulator.get(controller, "selIndex")).intValue());
		// a tap a few frames after a drag is recorded
		Emulator.display().pointerPressed(120, 200);
		Emulator.display().pointerDragged(180, 200);
		Emulator.display().pointerReleased(180, 200);
		Emulator.frames(10);
		Emulator.tap(5, 5);
		assertEquals(5, Emulator.getInt("GameCanvas.tapX"));
	}
}
