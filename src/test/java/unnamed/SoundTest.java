package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Sound chosen on at the splash: each scene starts its music or stops it, and keys play their
 * effects, through SoundPlayer and the canvas's single current sound.
 */
public class SoundTest
{
	private static Object playing() throws Exception
	{
		Object sound = Emulator.get("GameCanvas.currentSound");
		return sound == null ? null : Emulator.get(sound, "player");
	}

	private static int playingState() throws Exception
	{
		return ((javax.microedition.media.Player) playing()).getState();
	}

	@Test
	public void scenesStartAndStopTheirMusicAndVolumeZeroPlaysNothing() throws Exception
	{
		Emulator.start();
		Emulator.toTitle(true);
		assertEquals(30, Emulator.getInt("GameCanvas.soundLevel"));
		Emulator.set("GameScreen.unlockedStage", Integer.valueOf(5));
		Emulator.key(53);
		Emulator.fast();
		assertEquals(javax.microedition.media.Player.STARTED, playingState());
		Object menuMusic = playing();
		Player.continueGame();
		Emulator.frames(5);
		// the stage select plays its own music in place of the menu's
		assertEquals(javax.microedition.media.Player.STARTED, playingState());
		assertEquals(false, playing() == menuMusic);
		Player.press(53);
		Player.waitScreen(9);
		assertNull(playing());
		Player.waitScreen(6);
		Player.press(-5);
		Player.press(-7);
		Player.waitScreen(8);
		Player.closeNotices();
		assertEquals(javax.microedition.media.Player.STARTED, playingState());
		// volume 0, as the settings page sets it: back on stage select no music starts
		Emulator.set("GameCanvas.soundLevel", Integer.valueOf(0));
		Emulator.call(Emulator.get("GameCanvas.currentSound"), "applyVolume");
		Player.press(-7);
		Player.press(53);
		Player.waitScreen(12);
		Emulator.frames(5);
		assertEquals(false, playing() != null && playingState() == javax.microedition.media.Player.STARTED);
	}
}
