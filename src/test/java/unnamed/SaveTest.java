package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The save record: written by the game, kept in the record store's files, and read back when
 * the player continues after starting again.
 */
public class SaveTest
{
	@Test
	public void continueAfterAQuitRestoresStageIngotsGeneralsAndTreasures() throws Exception
	{
		File home = Files.createTempDirectory("save").toFile();
		Emulator.start(home);
		Player.continueWithStages(5);
		Player.openStage(5);
		Player.toBattle();
		// what the player has come to own, then a save: the exchange of 10 ingots
		((boolean[]) Emulator.get(Player.game(), "recruited"))[3] = true;
		((boolean[]) Emulator.get(Player.game(), "ownedTreasure"))[5] = true;
		Emulator.set("GameScreen.ingot", Integer.valueOf(10));
		Player.cursorTo(2);
		Player.press(53);
		Player.waitScreen(18);
		Player.press(-2);
		Player.press(-2);
		Player.press(53);
		Player.waitScreen(38);
		Emulator.frames(10);
		for (int i = 0; i < 5 && Player.screen() == 38; i++) Emulator.hold(-6);
		assertEquals(0, Emulator.getInt("GameScreen.ingot"));

		Emulator.restart();
		Emulator.toTitle();
		Emulator.key(53);
		Emulator.fast();
		Player.continueGame();
		assertEquals(5, Emulator.getInt("GameScreen.unlockedStage"));
		assertEquals(0, Emulator.getInt("GameScreen.ingot"));
		assertTrue(((boolean[]) Emulator.get(Player.game(), "recruited"))[3]);
		assertTrue(((boolean[]) Emulator.get(Player.game(), "ownedTreasure"))[5]);
	}
}
